package com.mivelor.server.agent.core.citation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * SQL heuristic provenance extractor. Parses a SQL statement (best-effort:
 * JSqlParser, with a regex FROM fallback) to recover:
 *   - the physical tables it touches
 *   - the partition columns of those tables that appear in WHERE clauses
 *   - the exact WHERE predicate text restricted to partition columns (partition
 *     filter pushdown evidence)
 *
 * Partition knowledge is supplied by the caller. Failures degrade to a
 * partial/empty Provenance rather than throwing.
 */
@Component
public class SqlProvenanceExtractor {

    private static final Logger log = LoggerFactory.getLogger(SqlProvenanceExtractor.class);

    /** Fallback table capture: FROM <ident> with optional quotes/backticks/db.schema prefix. */
    private static final Pattern FROM_TABLE = Pattern.compile(
            "(?is)\\bfrom\\s+([`\\w.\"]+)");

    /**
     * Lists may be empty but are never null when built here; partitionPredicate is null when no
     * partition conjunct was found.
     */
    public record Provenance(List<String> tables,
                             List<String> partitionColumns,
                             String partitionPredicate) {
        public static final Provenance EMPTY = new Provenance(List.of(), List.of(), null);

        /**
         * Partition columns alone do not make a Provenance non-empty, since they are only filled
         * alongside a predicate.
         */
        public boolean isEmpty() {
            return (tables == null || tables.isEmpty())
                    && (partitionPredicate == null || partitionPredicate.isBlank());
        }

        /**
         * Omits empty fields so callers serialize only the evidence actually recovered; the map
         * keeps insertion order.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            if (tables != null && !tables.isEmpty()) m.put("tables", tables);
            if (partitionColumns != null && !partitionColumns.isEmpty()) m.put("partitionColumns", partitionColumns);
            if (partitionPredicate != null && !partitionPredicate.isBlank()) m.put("partitionPredicate", partitionPredicate);
            return m;
        }
    }

    /**
     * Extract heuristic SQL provenance from a SQL statement.
     *
     * <p>
     * Parses best-effort; on any parse failure falls back to a regex FROM clause.
     * Tries JSqlParser via {@link TablesNamesFinder}, then a regex for simple FROM clauses.
     *
     * @param sql                 SQL statement to analyze
     * @param knownPartitionedTables known partition columns per table (case-insensitive):
     *                            table name -> partition column names, used to scope
     *                            partitionColumns/partitionPredicate (partition filter pushdown evidence)
     * @return {@link Provenance} object containing extracted tables and partition predicates
     */
    public Provenance extract(String sql, Map<String, List<String>> knownPartitionedTables) {
        if (sql == null || sql.isBlank()) {
            return Provenance.EMPTY;
        }

        // Stays null on parse failure, which later selects the regex-only path.
        Statement stmt = null;
        try {
            stmt = CCJSqlParserUtil.parse(sql);
        } catch (Exception parseEx) {
            log.debug("[Provenance] parse failed, fallback to regex table: {}", parseEx.getMessage());
        }

        // Tables are extracted before the null check so even unparseable SQL reports at least the
        // first FROM target.
        List<String> tables = extractTables(sql, stmt);

        if (stmt == null) {
            // Regex-only best effort: no predicate/partition analysis possible.
            return new Provenance(tables, List.of(), null);
        }

        Set<String> partitionCols = resolvePartitionColumns(tables, knownPartitionedTables);
        List<String> usedPartitionCols = new ArrayList<>();
        String partitionPredicate = null;

        // Predicate collection covers only SELECT statements; DML and DDL yield tables without
        // partition evidence.
        if (!partitionCols.isEmpty() && stmt instanceof Select select) {
            List<String> predicates = new ArrayList<>();
            collectPartitionPredicates(select, partitionCols, predicates, usedPartitionCols);
            if (!predicates.isEmpty()) {
                // Conjuncts are rejoined with AND, e.g. "dt = '1'" and "region = 'x'" become "dt =
                // '1' AND region = 'x'".
                partitionPredicate = String.join(" AND ", predicates);
            }
        }

        return new Provenance(tables, usedPartitionCols, partitionPredicate);
    }

    /**
     * Extract tables from statement and regex fallback.
     *
     * <p>First tries using JSqlParser TablesNamesFinder, then falls back to regex FROM clause.
     *
     * @param sql   original SQL
     * @param stmt  parsed SQL statement (may be null)
     * @return list of table names extracted
     */
    private List<String> extractTables(String sql, Statement stmt) {
        Set<String> tables = new LinkedHashSet<>();
        try {
            // A parsed statement is re-rendered so the finder works on normalized text; otherwise
            // the raw SQL is tried.
            Set<String> found = TablesNamesFinder.findTables(stmt != null ? stmt.toString() : sql);
            for (String t : found) {
                String cleaned = stripQuotes(t);
                if (!cleaned.isBlank()) tables.add(cleaned);
            }
        } catch (Exception e) {
            log.debug("[Provenance] TablesNamesFinder failed: {}", e.getMessage());
        }
        if (tables.isEmpty()) {
            Matcher m = FROM_TABLE.matcher(sql);
            if (m.find()) {
                String cleaned = stripQuotes(m.group(1));
                if (!cleaned.isBlank()) tables.add(cleaned);
            }
        }
        // The LinkedHashSet drops duplicates while keeping first-seen order.
        return new ArrayList<>(tables);
    }

    /**
     * Resolve partition columns for queried tables.
     *
     * <p>Matches extracted tables with known partitioned tables to collect relevant partition columns.
     *
     * @param tables                list of extracted table names
     * @param knownPartitionedTables map of table name -> partition column names
     * @return set of partition columns found
     */
    private Set<String> resolvePartitionColumns(List<String> tables,
                                                Map<String, List<String>> knownPartitionedTables) {
        Set<String> cols = new LinkedHashSet<>();
        if (knownPartitionedTables == null || knownPartitionedTables.isEmpty() || tables == null) {
            return cols;
        }
        for (String t : tables) {
            String tTail = tailSegment(t);
            for (Map.Entry<String, List<String>> entry : knownPartitionedTables.entrySet()) {
                String key = entry.getKey();
                if (key == null || entry.getValue() == null) continue;
                // A full-name match or a last-segment match both count, so "db.orders" matches a
                // key "orders" and the reverse. Same-named tables in different schemas therefore
                // share partition columns.
                if (t.equalsIgnoreCase(key) || tTail.equalsIgnoreCase(tailSegment(key))) {
                    for (String pc : entry.getValue()) {
                        if (pc != null && !pc.isBlank()) {
                            // Lower-casing here must match columnsIn, which also lower-cases, or
                            // contains() would miss.
                            cols.add(pc.toLowerCase(Locale.ROOT));
                        }
                    }
                }
            }
        }
        return cols;
    }

    /**
     * Collect partition-column predicates from SELECT statement.
     *
     * <p>Walks through all conjuncts in the WHERE clause to find predicates involving partition columns,
     * and collects their text representations.
     *
     * @param select          SQL SELECT statement
     * @param partitionCols   set of partition column names
     * @param predicates      output list for collected predicate texts
     * @param usedPartitionCols output list for unique partition columns used in predicates
     */
    private void collectPartitionPredicates(Select select,
                                            Set<String> partitionCols,
                                            List<String> predicates,
                                            List<String> usedPartitionCols) {
        if (select instanceof PlainSelect plain) {
            Expression where = plain.getWhere();
            if (where == null) return;
            List<Expression> conjuncts = new ArrayList<>();
            flattenAnd(where, conjuncts);
            // Only top-level AND conjuncts are examined; an OR containing a partition column is
            // kept whole as one predicate.
            for (Expression conjunct : conjuncts) {
                Set<String> refCols = columnsIn(conjunct);
                boolean touchesPartition = false;
                for (String c : refCols) {
                    if (partitionCols.contains(c)) {
                        touchesPartition = true;
                        // usedPartitionCols keeps first-use order and stays duplicate-free across
                        // set-operation branches.
                        if (!usedPartitionCols.contains(c)) usedPartitionCols.add(c);
                    }
                }
                if (touchesPartition) {
                    String text = conjunct.toString().trim();
                    // Identical predicate text from several UNION branches is recorded once.
                    if (!text.isBlank() && !predicates.contains(text)) {
                        predicates.add(text);
                    }
                }
            }
        } else if (select instanceof SetOperationList setOp) {
            if (setOp.getSelects() != null) {
                for (Select sub : setOp.getSelects()) {
                    collectPartitionPredicates(sub, partitionCols, predicates, usedPartitionCols);
                }
            }
        }
    }

    /**
     * Flatten nested AND expressions.
     *
     * <p>Recursively unpacks nested AND clauses in WHERE expression.
     *
     * @param expr    expression to flatten
     * @param out     output list for flattened conjuncts
     */
    private void flattenAnd(Expression expr, List<Expression> out) {
        if (expr instanceof AndExpression and) {
            flattenAnd(and.getLeftExpression(), out);
            flattenAnd(and.getRightExpression(), out);
        } else {
            out.add(expr);
        }
    }

    /**
     * Extract all column references from expression.
     *
     * <p>Uses visitor pattern to walk expression tree and collect all column names.
     *
     * @param expr    expression to walk
     * @return set of column names referenced in expression
     */
    private Set<String> columnsIn(Expression expr) {
        Set<String> cols = new LinkedHashSet<>();
        try {
            expr.accept(new ExpressionVisitorAdapter<Void>() {
                @Override
                public <S> Void visit(Column column, S context) {
                    if (column.getColumnName() != null) {
                        // Only the bare column name is kept, so "t.dt" and "dt" are treated the
                        // same.
                        cols.add(stripQuotes(column.getColumnName()).toLowerCase(Locale.ROOT));
                    }
                    return null;
                }
            }, null);
        } catch (Exception e) {
            log.debug("[Provenance] column walk failed: {}", e.getMessage());
        }
        return cols;
    }

    /**
     * Extract tail segment of qualified name.
     *
     * <p>Takes the substring after the rightmost dot, or the whole string if no dot found.
     *
     * @param name  qualified name (possibly with db.schema.table prefix)
     * @return tail segment
     */
    private String tailSegment(String name) {
        String cleaned = stripQuotes(name);
        int dot = cleaned.lastIndexOf('.');
        // A trailing dot returns the whole name, e.g. "a.b." stays "a.b." rather than "".
        return dot >= 0 && dot < cleaned.length() - 1 ? cleaned.substring(dot + 1) : cleaned;
    }

    /**
     * Strip quotes from identifier.
     *
     * <p>Removes backticks and double quotes from identifier string and trims it.
     *
     * @param s  identifier with potential quotes
     * @return unquoted identifier, or an empty string for null
     */
    private String stripQuotes(String s) {
        if (s == null) return "";
        return s.replace("`", "").replace("\"", "").trim();
    }
}
