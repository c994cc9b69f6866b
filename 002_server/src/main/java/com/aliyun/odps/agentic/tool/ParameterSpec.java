package com.aliyun.odps.agentic.tool;

import java.util.List;
import java.util.Map;

/** One parameter of a tool. */
public interface ParameterSpec {

    String getName();

    String getType();

    String getDescription();

    boolean isRequired();

    List<String> getEnumValues();

    /** A full JSON schema for the parameter, used in place of type, description and enum. */
    Map<String, Object> getJsonSchema();

    /**
     * Ignored when a JSON schema is given; null leaves the entry out of the definition.
     */
    Integer getMaxLength();

    Object getDefaultValue();
}
