/*
 * Binds one entry of the operator library JSON. Snake_case keys map to camelCase fields through
 * @JsonProperty, and keys without it must match the field name exactly. The nested classes
 * describe the primary input and output and each configuration parameter.
 */
package com.mivelor.server.mixcompute.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/** One operator of the operator library (snake_case in the library JSON). */
@Data
public class OperatorDto {
    private String id;
    @JsonProperty("name_cn")
    private String nameCn;
    @JsonProperty("udf_name")
    private String udfName;
    private String category;
    @JsonProperty("category_cn")
    private String categoryCn;
    private String description;
    private String status;
    @JsonProperty("execution_mode")
    private String executionMode;
    private String availability;
    private List<String> tags;
    @JsonProperty("sql_template")
    private String sqlTemplate;
    /**
     * Input and output share one shape: a name, a column type and a description.
     */
    @JsonProperty("primary_input")
    private InputOutput primaryInput;
    @JsonProperty("primary_output")
    private InputOutput primaryOutput;
    @JsonProperty("config_params")
    private List<OperatorParamDto> configParams;

    @Data
    public static class InputOutput {
        private String name;
        @JsonProperty("column_type")
        private String columnType;
        private String description;
    }

    @Data
    public static class OperatorParamDto {
        private String name;
        private String label;
        private String type;
        @JsonProperty("default_value")
        private Object defaultValue;
        private String ui;
        /** Either value/label maps or plain strings, which the service turns into maps. */
        private List<?> options;
    }
}
