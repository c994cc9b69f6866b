/*
 * Splits a user-entered table name on dots and maps it to a project, schema and table triple held
 * in the immutable TableReference. resolve chooses the mapping by segment count. One segment uses
 * the default project, two segments go through resolveTwoParts, and three or more take the last
 * three segments. A schema segment of information_schema, in any letter case, redirects the name
 * to the SYSTEM_CATALOG project. toOdpsParams then fills a missing project from the Odps client's
 * default project.
 */
package com.mivelor.server.agent.core;

import com.aliyun.odps.Odps;

import java.util.Objects;

/**
 * 表名解析器：将用户输入表名统一解析为 Project + Schema + Table 三段式。
 * 支持格式：table / schema.table / project.table / project.schema.table。
 */
public class TableNameResolver {

    public static final String INFORMATION_SCHEMA_PROJECT = "SYSTEM_CATALOG";

    /**
     * Only table must be non-null; project and schema may be null, e.g. a one-part name has no
     * schema. equals and hashCode compare all three fields case-sensitively, so "Sales" and
     * "sales" are different references.
     */
    public static final class TableReference {
        private final String project;
        private final String schema;
        private final String table;

        public TableReference(String project, String schema, String table) {
            this.project = project;
            this.schema = schema;
            this.table = Objects.requireNonNull(table, "table cannot be null");
        }

        public String getProject() {
            return project;
        }

        public String getSchema() {
            return schema;
        }

        public String getTable() {
            return table;
        }

        public boolean hasSchema() {
            return schema != null && !schema.isEmpty();
        }

        public boolean hasProject() {
            return project != null && !project.isEmpty();
        }

        public String getFullName() {
            StringBuilder sb = new StringBuilder();
            if (project != null) {
                sb.append(project).append(".");
            }
            if (schema != null) {
                sb.append(schema).append(".");
            }
            sb.append(table);
            return sb.toString();
        }

        @Override
        public String toString() {
            return String.format("TableReference{project='%s', schema='%s', table='%s'}",
                    project, schema, table);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TableReference that = (TableReference) o;
            return Objects.equals(project, that.project) &&
                    Objects.equals(schema, that.schema) &&
                    Objects.equals(table, that.table);
        }

        @Override
        public int hashCode() {
            return Objects.hash(project, schema, table);
        }
    }

    public static TableReference resolve(String input, String defaultProject) {
        return resolve(input, defaultProject, true);
    }

    public static TableReference resolve(String input, String defaultProject, boolean schemaModelEnabled) {
        if (input == null || input.isBlank()) {
            throw new IllegalArgumentException("Table name cannot be null or blank");
        }

        String trimmed = input.trim();
        // The input is trimmed first, but each segment keeps any inner spaces. Trailing empty
        // segments are dropped by split, so "p1.orders." counts as two parts.
        String[] parts = trimmed.split("\\.");

        switch (parts.length) {
            case 1:
                // If defaultProject is null the reference has no project either, and toOdpsParams
                // supplies one later.
                return new TableReference(defaultProject, null, parts[0]);

            case 2:
                return resolveTwoParts(parts, defaultProject, schemaModelEnabled);

            case 3: {
                String schema = parts[1];
                // "p1.information_schema.tables" becomes (SYSTEM_CATALOG, INFORMATION_SCHEMA,
                // tables); the first segment is discarded.
                if (isInformationSchema(schema)) {
                    return new TableReference(INFORMATION_SCHEMA_PROJECT, "INFORMATION_SCHEMA", parts[2]);
                }
                return new TableReference(parts[0], schema, parts[2]);
            }

            // Four or more segments keep only the last three, e.g. "a.b.c.d" becomes project b,
            // schema c, table d.
            default: {
                int len = parts.length;
                String lastSchema = parts[len - 2];
                if (isInformationSchema(lastSchema)) {
                    return new TableReference(INFORMATION_SCHEMA_PROJECT, "INFORMATION_SCHEMA", parts[len - 1]);
                }
                return new TableReference(parts[len - 3], lastSchema, parts[len - 1]);
            }
        }
    }

    /**
     * With defaultProject p1 and schemaModelEnabled false, "public.t" becomes (p1, null, t) and
     * "sales.t" becomes (sales, null, t). When it is true, "public.t" becomes (p1, public, t),
     * "P1.t" becomes (P1, null, t) through the case-insensitive project match, and "sales.t"
     * becomes (p1, sales, t).
     */
    private static TableReference resolveTwoParts(String[] parts, String defaultProject, boolean schemaModelEnabled) {
        String first = parts[0];
        String second = parts[1];

        if (isInformationSchema(first)) {
            return new TableReference(INFORMATION_SCHEMA_PROJECT, "INFORMATION_SCHEMA", second);
        }

        if (!schemaModelEnabled) {
            // 非 3 段式项目：默认按 project.table 解析
            // 若用户误输入 schema.table，回落到 defaultProject.table
            if (looksLikeSchemaName(first)) {
                return new TableReference(defaultProject, null, second);
            }
            return new TableReference(first, null, second);
        }

        // 3 段式项目中 schema 的识别优先级：
        // 1) 已是常见 schema 名称（default/public/information_schema）
        // 2) 明确是当前默认 project（视为 project.table）
        // 3) 其他默认按 schema.table 在默认 project 下解析
        if (looksLikeSchemaName(first)) {
            return new TableReference(defaultProject, first, second);
        }
        if (defaultProject != null && first.equalsIgnoreCase(defaultProject)) {
            return new TableReference(first, null, second);
        }
        return new TableReference(defaultProject, first, second);
    }

    /**
     * Case-insensitive test: the names default, public or information_schema, or any name ending
     * in _schema or starting with schema_. For example "sales_schema" qualifies but "sales" does
     * not.
     */
    private static boolean looksLikeSchemaName(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase();
        return "default".equals(lower)
                || "public".equals(lower)
                || "information_schema".equals(lower)
                || lower.endsWith("_schema")
                || lower.startsWith("schema_");
    }

    public static boolean isInformationSchema(String schema) {
        if (schema == null) return false;
        return "information_schema".equalsIgnoreCase(schema.trim());
    }

    /**
     * Returns {project, schema, table}. The project falls back to the client default when it is
     * null or empty; the schema is passed on unchanged and may be null.
     */
    public static String[] toOdpsParams(TableReference ref, Odps odps) {
        String project = ref.hasProject() ? ref.getProject() : odps.getDefaultProject();
        String schema = ref.getSchema();
        String table = ref.getTable();
        return new String[]{project, schema, table};
    }
}
