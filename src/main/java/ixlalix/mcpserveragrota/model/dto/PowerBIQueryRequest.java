/*
 * Request body holding a list of PowerBIQuery objects, with Lombok-generated accessors, equals,
 * hashCode and constructors.
 */
package ixlalix.mcpserveragrota.model.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PowerBIQueryRequest {
    private List<PowerBIQuery> queries;
}
