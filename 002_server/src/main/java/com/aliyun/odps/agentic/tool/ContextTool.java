/*
 * Describes a tool by name, description and parameter specs, runs it with arguments and a host
 * context, and turns that description into a nested function definition map. The definition is
 * rebuilt from the getters on each call, and LinkedHashMaps keep its keys in insertion order.
 */
package com.aliyun.odps.agentic.tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A tool run with a host context of type C, giving a result of type R. */
public interface ContextTool<C, R> {

    String getName();

    String getDescription();

    ParameterSpec[] getParameters();

    R execute(Map<String, Object> args, C context);

    /** The tool as an OpenAI function definition: {@code {type: function, function: {name, description, parameters}}}. */
    default Map<String, Object> toToolDefinition() {
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
        ParameterSpec[] params = getParameters();
        // A null parameter array is treated as no parameters.
        for (ParameterSpec p : params == null ? new ParameterSpec[0] : params) {
            Map<String, Object> prop = new LinkedHashMap<>();
            // A parameter's own schema replaces type, enum, maxLength and default; only a missing
            // description is filled in. Its top-level entries are copied into a new map, so the
            // added description never lands in the parameter's own schema.
            if (p.getJsonSchema() != null) {
                prop.putAll(p.getJsonSchema());
                if (!prop.containsKey("description") && p.getDescription() != null) {
                    prop.put("description", p.getDescription());
                }
            } else {
                prop.put("type", p.getType());
                if (p.getDescription() != null) prop.put("description", p.getDescription());
                if (p.getEnumValues() != null && !p.getEnumValues().isEmpty()) prop.put("enum", p.getEnumValues());
                if (p.getMaxLength() != null) prop.put("maxLength", p.getMaxLength());
                if (p.getDefaultValue() != null) prop.put("default", p.getDefaultValue());
            }
            properties.put(p.getName(), prop);
            if (p.isRequired()) required.add(p.getName());
        }
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("type", "object");
        parameters.put("properties", properties);
        // The required key is left out when no parameter is required.
        if (!required.isEmpty()) parameters.put("required", required);
        Map<String, Object> function = new LinkedHashMap<>();
        function.put("name", getName());
        function.put("description", getDescription());
        function.put("parameters", parameters);
        Map<String, Object> tool = new LinkedHashMap<>();
        tool.put("type", "function");
        tool.put("function", function);
        return tool;
    }
}
