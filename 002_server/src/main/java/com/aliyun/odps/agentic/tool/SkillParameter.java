/*
 * Holds one tool parameter as plain mutable fields and offers factories for the usual JSON types.
 * Every constructor ends in the five-argument one, while jsonSchema, maxLength and defaultValue
 * are set only through setters. The getters hand back whatever the fields hold at the time they
 * are called, so a setter call made later is seen by any later reader.
 */
package com.aliyun.odps.agentic.tool;

import java.util.List;
import java.util.Map;

/** A tool parameter with setters for its optional parts. */
public class SkillParameter implements ParameterSpec {

    private String name;
    private String type;
    private String description;
    /**
     * False unless a constructor or setter says otherwise.
     */
    private boolean required;
    private List<String> enumValues;
    private Map<String, Object> jsonSchema;
    private Integer maxLength;
    private Object defaultValue;

    /**
     * Optional by default, with no enum values.
     */
    public SkillParameter(String name, String type, String description) {
        this(name, type, description, false);
    }

    public SkillParameter(String name, String type, String description, boolean required) {
        this(name, type, description, required, null);
    }

    public SkillParameter(String name, String type, String description, boolean required, List<String> enumValues) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.required = required;
        // The list is stored as given, not copied.
        this.enumValues = enumValues;
    }

    public static SkillParameter string(String name, String description) {
        return new SkillParameter(name, "string", description, false);
    }

    public static SkillParameter string(String name, String description, boolean required) {
        return new SkillParameter(name, "string", description, required);
    }

    /**
     * The int is boxed and stored; the other factories leave maxLength null, so the definition
     * omits that key.
     */
    public static SkillParameter string(String name, String description, boolean required, int maxLength) {
        SkillParameter p = new SkillParameter(name, "string", description, required);
        p.setMaxLength(maxLength);
        return p;
    }

    public static SkillParameter number(String name, String description) {
        return new SkillParameter(name, "number", description, false);
    }

    public static SkillParameter number(String name, String description, boolean required) {
        return new SkillParameter(name, "number", description, required);
    }

    public static SkillParameter bool(String name, String description) {
        return new SkillParameter(name, "boolean", description, false);
    }

    public static SkillParameter bool(String name, String description, boolean required) {
        return new SkillParameter(name, "boolean", description, required);
    }

    /**
     * Enumerations are typed "string" and their values become the enum list.
     */
    public static SkillParameter enumeration(String name, String description, boolean required, List<String> values) {
        return new SkillParameter(name, "string", description, required, values);
    }

    /**
     * List.of gives an unmodifiable list and throws NullPointerException for a null value or a
     * null array.
     */
    public static SkillParameter enumeration(String name, String description, boolean required, String... values) {
        return enumeration(name, description, required, List.of(values));
    }

    @Override public String getName() { return name; }
    @Override public String getType() { return type; }
    @Override public String getDescription() { return description; }
    @Override public boolean isRequired() { return required; }
    @Override public List<String> getEnumValues() { return enumValues; }
    @Override public Map<String, Object> getJsonSchema() { return jsonSchema; }
    @Override public Integer getMaxLength() { return maxLength; }
    @Override public Object getDefaultValue() { return defaultValue; }

    public void setName(String name) { this.name = name; }
    public void setType(String type) { this.type = type; }
    public void setDescription(String description) { this.description = description; }
    public void setRequired(boolean required) { this.required = required; }
    public void setEnumValues(List<String> enumValues) { this.enumValues = enumValues; }
    /**
     * A schema set here takes the place of type, enum, maxLength and default when the definition
     * is built.
     */
    public void setJsonSchema(Map<String, Object> jsonSchema) { this.jsonSchema = jsonSchema; }
    public void setMaxLength(Integer maxLength) { this.maxLength = maxLength; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
}
