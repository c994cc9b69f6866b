/*
 * Defines the contract that each MaxCompute authentication method fulfils, along with the value
 * types that describe its form. A provider turns submitted form values into an Odps client and
 * pulls out a string-only map for storage. It can later rebuild a client from that map alone.
 * Fields that load their options at run time carry a DataSource naming an action, and the same
 * provider's invokeAction resolves that action. Form fields are built by a static factory followed
 * by chained setters, and Jackson leaves out their unset members when serializing.
 */
package com.mivelor.server.plugin;

import com.aliyun.odps.Odps;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * 鉴权扩展接口：每种 MaxCompute 鉴权方式（内置或插件提供）都实现此接口。
 * 前端按 {@link #getFormSchema()} 渲染表单，再把表单数据交给 {@link #createOdpsClient}。
 */
public interface AuthProviderExtension {

    String getId();

    String getDisplayName();

    String getDescription();

    String getIcon();

    int getPriority();

    boolean isAvailable();

    AuthFormSchema getFormSchema();

    Odps createOdpsClient(Map<String, Object> formData) throws AuthenticationException;

    /**
     * 需要持久化的数据，重启后交给 {@link #restoreOdpsClient}。
     */
    Map<String, String> getPersistentData(Map<String, Object> formData);

    /**
     * Receives only the string map that getPersistentData built, so any value a client needs after
     * a restart must be put there as a string.
     */
    Odps restoreOdpsClient(Map<String, String> persistentData) throws AuthenticationException;

    /**
     * 表单数据源可调用的动作（如 listAccounts）。
     */
    default List<String> getSupportedActions() {
        // A provider that does not override this offers no actions for a DataSource to call.
        return List.of();
    }

    default Object invokeAction(String action, Map<String, Object> params) {
        // Rejects every action by default, so a provider that lists names in getSupportedActions
        // must also override this to handle them.
        throw new UnsupportedOperationException("Unsupported action: " + action);
    }

    /**
     * 表单定义：字段列表，以及是否支持创建前测试连接。
     */
    record AuthFormSchema(List<FormField> fields, boolean supportsTestConnection) {
    }

    /**
     * 表单字段，静态工厂创建，链式设置。
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    final class FormField {
        /**
         * The three final members are fixed by the factory that created the field; every other
         * member stays null or false until a chained setter fills it.
         */
        private final String name;
        private final String label;
        private final String type;
        private String component;
        /**
         * This is a primitive, so Jackson's NON_NULL rule never drops it; it is always serialized,
         * as false when required() was not called.
         */
        private boolean required;
        private String placeholder;
        private String defaultValue;
        private List<SelectOption> options;
        private DataSource dataSource;
        private String groupBy;
        private List<GroupConfig> groups;
        private String itemLabelField;
        private List<String> itemValueFields;
        private String itemDescriptionField;
        private Map<String, String> itemDescriptionMapping;

        /**
         * The constructor is private, so fields come only from the five factories below, and type
         * is always one of text, password, select, custom or groupedSelect.
         */
        private FormField(String name, String label, String type) {
            this.name = name;
            this.label = label;
            this.type = type;
        }

        public static FormField text(String name, String label) {
            return new FormField(name, label, "text");
        }

        public static FormField password(String name, String label) {
            return new FormField(name, label, "password");
        }

        public static FormField select(String name, String label) {
            return new FormField(name, label, "select");
        }

        /**
         * 由前端自定义组件渲染的字段。
         */
        public static FormField custom(String name, String label, String component) {
            FormField field = new FormField(name, label, "custom");
            // component is set only here; fields from the other factories leave it null, so it is
            // left out of their JSON.
            field.component = component;
            return field;
        }

        /**
         * 分组下拉：选项来自 dataSource，按 groupBy 字段分组。
         */
        public static FormField groupedSelect(String name, String label) {
            // Sets neither dataSource nor groupBy itself; both must be chained on afterwards.
            return new FormField(name, label, "groupedSelect");
        }

        /**
         * Each chained setter mutates this instance and returns it, so a field shared between
         * schemas changes for all of them; repeated calls keep the last value.
         */
        public FormField required() {
            this.required = true;
            return this;
        }

        public FormField placeholder(String placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public FormField defaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public FormField options(List<SelectOption> options) {
            this.options = options;
            return this;
        }

        public FormField dataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public FormField groupBy(String groupBy) {
            this.groupBy = groupBy;
            return this;
        }

        public FormField groups(List<GroupConfig> groups) {
            this.groups = groups;
            return this;
        }

        public FormField itemLabelField(String itemLabelField) {
            this.itemLabelField = itemLabelField;
            return this;
        }

        public FormField itemValueFields(List<String> itemValueFields) {
            this.itemValueFields = itemValueFields;
            return this;
        }

        public FormField itemDescriptionField(String itemDescriptionField) {
            this.itemDescriptionField = itemDescriptionField;
            return this;
        }

        public FormField itemDescriptionMapping(Map<String, String> itemDescriptionMapping) {
            this.itemDescriptionMapping = itemDescriptionMapping;
            return this;
        }

        public String getName() { return name; }
        public String getLabel() { return label; }
        public String getType() { return type; }
        public String getComponent() { return component; }
        public boolean isRequired() { return required; }
        public String getPlaceholder() { return placeholder; }
        public String getDefaultValue() { return defaultValue; }
        public List<SelectOption> getOptions() { return options; }
        public DataSource getDataSource() { return dataSource; }
        public String getGroupBy() { return groupBy; }
        public List<GroupConfig> getGroups() { return groups; }
        public String getItemLabelField() { return itemLabelField; }
        public List<String> getItemValueFields() { return itemValueFields; }
        public String getItemDescriptionField() { return itemDescriptionField; }
        public Map<String, String> getItemDescriptionMapping() { return itemDescriptionMapping; }
    }

    final class SelectOption {
        private final String label;
        private final String value;

        public SelectOption(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() { return label; }
        public String getValue() { return value; }
    }

    /**
     * 选项来源：调用本 provider 的 {@link #invokeAction} 动作。
     */
    record DataSource(String type, String action) {
        /**
         * Always builds type "action"; the default invokeAction rejects every name, so the action
         * must be one the provider itself handles.
         */
        public static DataSource fromAction(String action) {
            return new DataSource("action", action);
        }
    }

    record GroupConfig(String value, String label, String desc) {
    }

    /**
     * This is a checked exception, so every caller of createOdpsClient or restoreOdpsClient must
     * catch or declare it; the two-argument form keeps the underlying failure as the cause.
     */
    class AuthenticationException extends Exception {
        public AuthenticationException(String message) {
            super(message);
        }

        public AuthenticationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
