/*
 * Wraps one query string; a list of these forms the queries field of PowerBIQueryRequest.
 */
package ixlalix.mcpserveragrota.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PowerBIQuery {
    private String query;
}
