package com.mivelor.server.service.dashboard;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Turns a tile's SQL and the dashboard's filter values into the SQL that runs: {@code ${name}}
 * placeholders take the parameter values as SQL literals, and column conditions (a "conditions"
 * array, or the filters node itself when it is an array, of {@code {column, op, value|values}})
 * wrap the SQL as {@code SELECT * FROM (sql) WHERE ...}.
 */
@Component
public class FilterCompiler {

    /**
     * Names must be identifiers. Something like ${1x} does not match and is left in the SQL as
     * written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)}");
    private static final Set<String> COMPARISONS = Set.of("=", "!=", "<>", ">", ">=", "<", "<=", "LIKE");

    /** Replaces each ${name} that params holds; the others stay as they are. */
    public String substituteParams(String sql, JsonNode params) {
        if (sql == null || params == null || !params.isObject()) {
            return sql;
        }
        Matcher m = PLACEHOLDER.matcher(sql);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            JsonNode value = params.get(m.group(1));
            String replacement = value == null ? m.group() : literal(value);
            // Literals may contain '$' or '\', which appendReplacement would otherwise read as
            // group references or escapes.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The SQL with the column conditions applied; no filters or no conditions leave it unchanged. */
    public String compileEffectiveSql(String sql, JsonNode filters) {
        if (sql == null || filters == null) {
            return sql;
        }
        // An object without "conditions" yields a missing node. Iterating it gives nothing, so the
        // SQL comes back unchanged.
        JsonNode conditions = filters.isArray() ? filters : filters.path("conditions");
        List<String> predicates = new ArrayList<>();
        for (JsonNode c : conditions) {
            String predicate = predicate(c);
            if (predicate != null) {
                predicates.add(predicate);
            }
        }
        if (predicates.isEmpty()) {
            return sql;
        }
        // A subquery cannot end in ';', so trailing semicolons are cut: "SELECT 1;;" becomes
        // "SELECT 1".
        String inner = sql.strip().replaceAll(";+$", "");
        return "SELECT * FROM (\n" + inner + "\n) _filtered WHERE " + String.join(" AND ", predicates);
    }

    private static String predicate(JsonNode c) {
        String column = c.path("column").asText("");
        if (column.isBlank()) {
            return null;
        }
        // Backticks in the name are doubled so it cannot close the quoted identifier: a`b becomes
        // `a``b`.
        String col = "`" + column.replace("`", "``") + "`";
        // The op defaults to "=" and is upper-cased, so "like" works. Any op outside the cases
        // below and COMPARISONS drops the condition.
        String op = c.path("op").asText("=").trim().toUpperCase(Locale.ROOT);
        JsonNode values = c.path("values");
        JsonNode value = c.get("value");
        switch (op) {
            case "IN", "NOT IN" -> {
                // An empty list is dropped rather than emitted as "IN ()".
                if (!values.isArray() || values.isEmpty()) {
                    return null;
                }
                List<String> items = new ArrayList<>();
                values.forEach(v -> items.add(literal(v)));
                return col + " " + op + " (" + String.join(", ", items) + ")";
            }
            case "BETWEEN" -> {
                if (!values.isArray() || values.size() != 2) {
                    return null;
                }
                return col + " BETWEEN " + literal(values.get(0)) + " AND " + literal(values.get(1));
            }
            case "IS NULL", "IS NOT NULL" -> {
                return col + " " + op;
            }
            default -> {
                // A comparison with a missing or null value is dropped. IS NULL covers that case.
                if (!COMPARISONS.contains(op) || value == null || value.isNull()) {
                    return null;
                }
                return col + " " + op + " " + literal(value);
            }
        }
    }

    private static String literal(JsonNode value) {
        if (value == null || value.isNull()) {
            return "NULL";
        }
        if (value.isNumber() || value.isBoolean()) {
            return value.asText();
        }
        // Arrays become a bare comma list, so "IN (${ids})" with [1,"a"] gives IN (1, 'a').
        if (value.isArray()) {
            List<String> items = new ArrayList<>();
            value.forEach(v -> items.add(literal(v)));
            return String.join(", ", items);
        }
        String text = value.isTextual() ? value.asText() : value.toString();
        // Backslashes are escaped before quotes so the added backslashes are not doubled again:
        // it's becomes 'it\'s'. Objects are quoted as their JSON text.
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
