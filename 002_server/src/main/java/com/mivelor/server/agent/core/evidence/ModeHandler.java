package com.mivelor.server.agent.core.evidence;

import com.mivelor.server.agent.core.AgentContext;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * One analysis mode of the expert evidence tool: checks its parameters, builds its queries and turns
 * their results into findings. The default methods are the argument helpers the modes share.
 */
public interface ModeHandler {

    String mode();

    ModeSpec spec();

    /** Null when the parameters are usable, else the message for the agent. */
    String validateParams(Map<String, Object> params, AgentContext ctx);

    List<QuerySpec> buildQueries(Map<String, Object> params, AgentContext ctx);

    List<Finding> computeResult(List<List<Map<String, Object>>> results, Map<String, Object> params);

    /** Fills parameters the caller left out from the known table schemas; by default none. */
    default Map<String, Object> inferParams(Map<String, Object> params, Map<String, AgentContext.TableSchema> knownSchemas) {
        return params;
    }

    default boolean isBlank(Object value) {
        // A value is blank when it is null, an empty collection, or has a blank string form. A
        // non-empty collection is never blank.
        return value == null || value instanceof Collection<?> c && c.isEmpty() || String.valueOf(value).isBlank();
    }

    default String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    default String strOr(Object value, String fallback) {
        return isBlank(value) ? fallback : String.valueOf(value).trim();
    }

    /** First table of a list or of a comma-separated string. */
    default String firstTable(Object tables) {
        if (tables instanceof List<?> list) {
            return list.isEmpty() ? null : String.valueOf(list.get(0)).trim();
        }
        // Returns the text before the first comma, trimmed. For a list, the first element is
        // returned even when it is blank.
        return tables == null ? null : String.valueOf(tables).split(",")[0].trim();
    }

    /** A list or comma-separated string as "a, b"; null when empty. */
    default String joinList(Object values) {
        // Elements are trimmed and joined with ", ". A string is trimmed but not split.
        if (values instanceof Collection<?> c) {
            return c.isEmpty() ? null : c.stream().map(String::valueOf).map(String::trim).collect(Collectors.joining(", "));
        }
        return isBlank(values) ? null : String.valueOf(values).trim();
    }

    default String yesterday() {
        // Uses the server's local date minus one day, as eight digits (year, month, day) with no
        // separators.
        return LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    default double toDouble(Object value) {
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        try {
            // Null and unparseable text both give 0, so a bad value cannot be told apart from a
            // real zero.
            return value == null ? 0 : Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    default int intOr(Object value, int fallback) {
        if (value instanceof Number n) {
            // Numbers are truncated, so 2.9 becomes 2. Decimal text such as "2.9" fails integer
            // parsing and yields the fallback.
            return n.intValue();
        }
        try {
            return isBlank(value) ? fallback : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    default double doubleOr(Object value, double fallback) {
        return isBlank(value) ? fallback : toDouble(value);
    }

    default double round(double value, int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        double scale = Math.pow(10, digits);
        // Rounds half up through Math.round, so 3.14159 with 2 digits gives 3.14. NaN and
        // infinities are returned unchanged.
        return Math.round(value * scale) / scale;
    }
}
