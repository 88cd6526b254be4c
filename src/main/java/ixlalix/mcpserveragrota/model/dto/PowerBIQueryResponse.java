/*
 * Holds the JSON answer BackIxlalix returns for a query: a status string such as "success" or
 * "error", result rows as column-to-value maps, and an error message.
 */
package ixlalix.mcpserveragrota.model.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PowerBIQueryResponse {
    private String status;
    private List<Map<String, Object>> results;
    private String error;
}
