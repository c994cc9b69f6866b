/*
 * Checks the joins in a SQL query and returns a list of lint warnings, one for each join that
 * would be rejected without a MAPJOIN hint. validate trims the text down to the main statement and
 * parses it with JSqlParser. It then walks every SELECT: CTE bodies, each branch of a set
 * operation, and derived tables in FROM and JOIN positions. For each plain SELECT it reads the
 * MAPJOIN targets from that SELECT's own hint comment and checks every join against them. One
 * visited set is shared across the whole walk so that no SELECT is checked twice. The warning
 * texts are built from the constants in JoinRepairSuggestions.
 */
package com.mivelor.server.agent.core;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.OracleHint;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JoinCompatibilityValidator {

    private static final Logger log = LoggerFactory.getLogger(JoinCompatibilityValidator.class);
    /**
     * Group 1 is the raw argument list of each case-insensitive mapjoin(...) call and stops at the
     * first closing parenthesis; a hint can hold several such calls, and find() loops over all of
     * them.
     */
    private static final Pattern MAPJOIN_HINT_PATTERN =
            Pattern.compile("\\bmapjoin\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);

    /**
     * Returns an empty list for null or blank input, for SQL that fails to parse, and for any
     * statement that is not a SELECT; parse failures are only logged at debug level.
     */
    public List<MaxComputeSqlLinter.LintWarning> validate(String rawSql) {
        List<MaxComputeSqlLinter.LintWarning> warnings = new ArrayList<>();
        if (rawSql == null || rawSql.isBlank()) {
            return warnings;
        }

        String mainSql = extractMainSql(rawSql);
        Statement stmt;
        try {
            stmt = CCJSqlParserUtil.parse(mainSql);
        } catch (JSQLParserException e) {
            log.debug("[JoinCompatibilityValidator] Failed to parse SQL: {}", e.getMessage());
            return warnings;
        }
        if (stmt instanceof Select select) {
            validateSelect(select, warnings, new HashSet<>());
        }
        return warnings;
    }

    /**
     * The unwrapped select, not the wrapper, is what goes into visited, so two wrappers around the
     * same inner select are checked only once. CTE bodies are checked before the main body; the
     * order only affects the order of the warnings.
     */
    private void validateSelect(Select select, List<MaxComputeSqlLinter.LintWarning> warnings, Set<Select> visited) {
        Select effectiveSelect = unwrapSelect(select);
        if (effectiveSelect == null || visited.contains(effectiveSelect)) {
            return;
        }
        visited.add(effectiveSelect);

        List<WithItem<?>> withItems = effectiveSelect.getWithItemsList();
        if (withItems != null) {
            for (WithItem<?> item : withItems) {
                Select inner = item.getSelect();
                if (inner != null) {
                    validateSelect(inner, warnings, visited);
                }
            }
        }

        if (effectiveSelect instanceof PlainSelect plainSelect) {
            validatePlainSelect(plainSelect, warnings);
            validateFromSubqueries(plainSelect, warnings, visited);
        } else if (effectiveSelect instanceof SetOperationList setOp) {
            for (Select child : setOp.getSelects()) {
                validateSelect(child, warnings, visited);
            }
        }
    }

    /**
     * Recurses only into FROM and JOIN items that are parenthesised subqueries; plain tables need
     * no further walk.
     */
    private void validateFromSubqueries(PlainSelect select, List<MaxComputeSqlLinter.LintWarning> warnings,
            Set<Select> visited) {
        FromItem fromItem = select.getFromItem();
        if (fromItem instanceof ParenthesedSelect parenSelect) {
            validateSelect(parenSelect, warnings, visited);
        }
        if (select.getJoins() != null) {
            for (Join join : select.getJoins()) {
                FromItem joinItem = join.getFromItem();
                if (joinItem instanceof ParenthesedSelect parenSelect) {
                    validateSelect(parenSelect, warnings, visited);
                }
            }
        }
    }

    /**
     * Peels nested parenthesised selects down to the innermost body, so ((SELECT ...)) yields the
     * inner SELECT. The seen set and the self-reference check end the loop if a wrapper yields
     * itself; in that case the last reached select is returned.
     */
    private Select unwrapSelect(Select select) {
        if (select == null) return null;
        Select current = select;
        Set<Select> seen = new HashSet<>();
        while (current instanceof ParenthesedSelect parenSelect && seen.add(current)) {
            Select inner = parenSelect.getSelectBody();
            if (inner == null || inner == current) {
                inner = extractWrappedSelect(parenSelect);
            }
            if (inner == null || inner == current) break;
            current = inner;
        }
        return current;
    }

    // Reads the private "select" field when getSelectBody() does not expose the wrapped select
    private Select extractWrappedSelect(ParenthesedSelect parenSelect) {
        try {
            Field selectField = ParenthesedSelect.class.getDeclaredField("select");
            selectField.setAccessible(true);
            Object underlyingSelect = selectField.get(parenSelect);
            if (underlyingSelect instanceof Select select) return select;
        } catch (Exception e) {
            log.debug("[JoinCompatibilityValidator] Failed to extract wrapped select: {}", e.getMessage());
        }
        return null;
    }

    /**
     * The hint set is computed once per SELECT and shared by all of its joins. The left item
     * passed in is always this SELECT's FROM item, not the item of an earlier join.
     */
    private void validatePlainSelect(PlainSelect select, List<MaxComputeSqlLinter.LintWarning> warnings) {
        List<Join> joins = select.getJoins();
        if (joins == null || joins.isEmpty()) return;

        Set<String> hintTargets = extractMapjoinTargets(select.getOracleHint());
        for (Join join : joins) {
            validateJoin(join, select.getFromItem(), hintTargets, warnings);
        }
    }

    /**
     * The checks run in a fixed order and each returns after adding a warning, so a join yields at
     * most one warning: a matching hint skips every check, then CROSS JOIN, USING, missing ON,
     * degenerate ON, and finally non-equi ON.
     */
    private void validateJoin(Join join, FromItem leftItem, Set<String> hintTargets,
            List<MaxComputeSqlLinter.LintWarning> warnings) {
        if (hasApplicableMapjoinHint(join, leftItem, hintTargets)) {
            return;
        }

        if (join.isCross()) {
            warnings.add(new MaxComputeSqlLinter.LintWarning(
                    "mc.dql.cross_join_blocked", "error",
                    "BLOCKED: CROSS JOIN without MAPJOIN hint (ODPS-0130252).",
                    "BLOCKED: Cartesian product without MAPJOIN hint (ODPS-0130252: \"cartesian product is not allowed without mapjoin\")."
                            + JoinRepairSuggestions.USE_WINDOW_OR_SCALAR + JoinRepairSuggestions.USE_EQUI_JOIN
                            + JoinRepairSuggestions.ADD_MAPJOIN_FOR_CARTESIAN
            ));
            return;
        }

        // If the library throws while reading the ON clause, the result is null, so the join is
        // then handled as having no ON clause.
        Expression onExpression = extractOnExpression(join);

        // USING (col, ...) is an equi-join on the listed columns, so it needs no ON clause.
        if (onExpression == null && join.getUsingColumns() != null && !join.getUsingColumns().isEmpty()) {
            return;
        }

        if (onExpression == null) {
            warnings.add(new MaxComputeSqlLinter.LintWarning(
                    "mc.dql.join_without_on_blocked", "error",
                    "BLOCKED: JOIN without ON clause — Cartesian product without MAPJOIN hint (ODPS-0130252).",
                    "BLOCKED: Cartesian product without MAPJOIN hint (ODPS-0130252: "
                            + "\"cartesian product is not allowed without mapjoin\")."
                            + JoinRepairSuggestions.USE_WINDOW_OR_SCALAR + JoinRepairSuggestions.USE_EQUI_JOIN
                            + JoinRepairSuggestions.ADD_MAPJOIN_FOR_CARTESIAN
            ));
            return;
        }

        if (isDegenerateCondition(onExpression)) {
            warnings.add(new MaxComputeSqlLinter.LintWarning(
                    "mc.dql.join_on_constant_blocked", "error",
                    "BLOCKED: degenerate ON condition (`ON TRUE`, `ON 1=1`, `ON a.x = a.x`) is a "
                            + "Cartesian product without MAPJOIN hint (ODPS-0130071).",
                    JoinRepairSuggestions.DEGENERATE_ON_NEEDS_MAPJOIN
                            + JoinRepairSuggestions.USE_WINDOW_OR_SCALAR + JoinRepairSuggestions.USE_EQUI_JOIN
                            + JoinRepairSuggestions.ADD_MAPJOIN_FOR_CARTESIAN
            ));
            return;
        }

        if (!isValidEquiJoinCondition(onExpression)) {
            warnings.add(new MaxComputeSqlLinter.LintWarning(
                    "mc.dql.join_non_equi_blocked", "error",
                    "BLOCKED: JOIN ON non-equi or OR condition — equi-join required (ODPS-0130071).",
                    JoinRepairSuggestions.USE_WINDOW_OR_SCALAR + JoinRepairSuggestions.USE_EQUI_JOIN
                            + JoinRepairSuggestions.USE_NARROW_MAPJOIN_NON_EQUI
            ));
        }
    }

    private Expression extractOnExpression(Join join) {
        try {
            return join.getOnExpression();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A join counts as hinted if either its own item or the SELECT's FROM item is a hint target.
     * For example, with MAPJOIN(s), both FROM big b JOIN small s and FROM small s JOIN big b pass.
     */
    private boolean hasApplicableMapjoinHint(Join join, FromItem leftItem, Set<String> hintTargets) {
        if (join == null || hintTargets == null || hintTargets.isEmpty()) {
            return false;
        }
        return matchesFromItem(join.getFromItem(), hintTargets)
                || matchesFromItem(leftItem, hintTargets);
    }

    /**
     * If an alias exists, only the alias is compared and the table name is ignored: for FROM small
     * s, MAPJOIN(small) does not match. Derived tables without an alias never match.
     */
    private boolean matchesFromItem(FromItem fromItem, Set<String> hintTargets) {
        if (fromItem == null) return false;
        if (fromItem.getAlias() != null && fromItem.getAlias().getName() != null) {
            return matchesHintTarget(hintTargets, fromItem.getAlias().getName());
        }
        if (fromItem instanceof Table table) {
            return matchesHintTarget(hintTargets, table.getName());
        }
        return false;
    }

    /**
     * Tries the full normalized name first, then the part after the last dot. Table proj.dim
     * normalizes to PROJ.DIM; if that is not in the set, DIM is tried. A trailing dot, as in DIM.,
     * skips the suffix check.
     */
    private boolean matchesHintTarget(Set<String> currentHintTargets, String identifier) {
        String normalized = normalizeHintIdentifier(identifier);
        if (normalized.isEmpty()) return false;
        if (currentHintTargets.contains(normalized)) return true;
        int lastDot = normalized.lastIndexOf('.');
        return lastDot >= 0 && lastDot < normalized.length() - 1
                && currentHintTargets.contains(normalized.substring(lastDot + 1));
    }

    private boolean isDegenerateCondition(Expression expr) {
        return isConstantCondition(expr) || isSelfEquality(expr);
    }

    /**
     * Matches a column compared with itself, ignoring case, such as a.x = A.X. Unqualified columns
     * use an empty qualifier, so x = x also matches, while a.x = x does not.
     */
    private boolean isSelfEquality(Expression expr) {
        if (!(expr instanceof EqualsTo equals)) return false;
        if (!(equals.getLeftExpression() instanceof Column left)
                || !(equals.getRightExpression() instanceof Column right)) {
            return false;
        }
        return left.getColumnName() != null
                && left.getColumnName().equalsIgnoreCase(right.getColumnName())
                && columnQualifier(left).equalsIgnoreCase(columnQualifier(right));
    }

    private String columnQualifier(Column column) {
        Table table = column.getTable();
        return table != null && table.getName() != null ? table.getName() : "";
    }

    /**
     * Boolean literal nodes are recognised by their simple class name. An unqualified column named
     * TRUE or FALSE also counts as a constant. Two integer literals are constant only when they
     * are equal: 1 = 1 returns true, but 1 = 2 returns false here and is rejected later by the
     * equi-join check.
     */
    private boolean isConstantCondition(Expression expr) {
        String className = expr.getClass().getSimpleName();
        if ("BooleanValue".equals(className)) {
            return true;
        }

        if (expr instanceof Column col && col.getTable() == null) {
            String name = col.getColumnName().toUpperCase();
            if ("TRUE".equals(name) || "FALSE".equals(name)) {
                return true;
            }
        }

        if (expr instanceof EqualsTo equals) {
            Expression left = equals.getLeftExpression();
            Expression right = equals.getRightExpression();
            if (left instanceof LongValue && right instanceof LongValue) {
                return left.toString().equals(right.toString());
            }
            if (isBooleanLiteral(left) && isBooleanLiteral(right)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike isConstantCondition, this accepts a qualified column named TRUE or FALSE as well,
     * because the table is not checked.
     */
    private boolean isBooleanLiteral(Expression expr) {
        String className = expr.getClass().getSimpleName();
        if ("BooleanValue".equals(className)) {
            return true;
        }
        if (expr instanceof Column col) {
            String name = col.getColumnName().toUpperCase();
            return "TRUE".equals(name) || "FALSE".equals(name);
        }
        return false;
    }

    /**
     * Splits the condition at AND and scans each part. Any constant or boolean-literal part fails
     * the whole condition, and so does any equality whose two sides are both non-columns.
     * Equalities between a column and a literal, and non-equality parts, are tolerated. At least
     * one column-to-column equality that is not a self-equality is still required. Example: a.k =
     * b.k AND a.v > 5 gives two parts, the first sets the flag, so it passes. a.k = b.k OR a.j =
     * b.j is one OR part, so the flag stays false and it fails.
     */
    private boolean isValidEquiJoinCondition(Expression expr) {
        if (expr == null) {
            return false;
        }
        List<Expression> atoms = new ArrayList<>();
        flattenAndAtoms(expr, atoms);
        if (atoms.isEmpty()) {
            return false;
        }

        boolean hasColumnEquiJoin = false;

        for (Expression atom : atoms) {
            if (isConstantCondition(atom) || isBooleanLiteral(atom)) {
                return false;
            }

            // Non-equality atoms are tolerated; at least one column-to-column equality is required
            if (atom instanceof EqualsTo eq) {
                Expression left = eq.getLeftExpression();
                Expression right = eq.getRightExpression();
                boolean leftCol = isColumnReference(left);
                boolean rightCol = isColumnReference(right);

                if (leftCol && rightCol) {
                    if (!isSelfEquality(atom)) {
                        hasColumnEquiJoin = true;
                    }
                } else if (!(leftCol ^ rightCol)) {
                    // literal compared with literal
                    return false;
                }
            }
        }
        return hasColumnEquiJoin;
    }

    /**
     * Descends only through AND nodes and through parentheses holding a single expression, so (a.k
     * = b.k AND (a.j = b.j)) gives two parts. OR nodes and everything else are kept whole as one
     * part each.
     */
    private void flattenAndAtoms(Expression expr, List<Expression> atoms) {
        if (expr == null) return;
        if (expr instanceof AndExpression andExpr) {
            flattenAndAtoms(andExpr.getLeftExpression(), atoms);
            flattenAndAtoms(andExpr.getRightExpression(), atoms);
            return;
        }
        if (expr instanceof ParenthesedExpressionList<?> parenthesized) {
            if (parenthesized.size() == 1) {
                Object inner = parenthesized.get(0);
                if (inner instanceof Expression innerExpr) {
                    flattenAndAtoms(innerExpr, atoms);
                    return;
                }
            }
        }
        atoms.add(expr);
    }

    /**
     * Anything that is not a numeric, string or boolean literal counts as a column reference, so
     * function calls and arithmetic expressions also count as a column side.
     */
    private boolean isColumnReference(Expression expr) {
        if (expr instanceof Column) {
            return true;
        }
        if (expr instanceof LongValue || expr instanceof StringValue || expr instanceof DoubleValue) {
            return false;
        }
        String className = expr.getClass().getSimpleName();
        if ("BooleanValue".equals(className)) {
            return false;
        }
        return true;
    }

    /**
     * Each comma-separated name is added in normalized form, together with its part after the last
     * dot. For example, MAPJOIN(`db.dim`, s) yields DB.DIM, DIM and S. Empty entries are skipped.
     */
    private Set<String> extractMapjoinTargets(OracleHint hint) {
        Set<String> targets = new HashSet<>();
        if (hint == null || hint.getValue() == null) {
            return targets;
        }

        Matcher matcher = MAPJOIN_HINT_PATTERN.matcher(hint.getValue());
        while (matcher.find()) {
            for (String part : matcher.group(1).split(",")) {
                String normalized = normalizeHintIdentifier(part);
                if (normalized.isEmpty()) continue;
                targets.add(normalized);
                int lastDot = normalized.lastIndexOf('.');
                if (lastDot >= 0 && lastDot < normalized.length() - 1) {
                    targets.add(normalized.substring(lastDot + 1));
                }
            }
        }
        return targets;
    }

    /**
     * Trims, removes one pair of matching backticks or double quotes, trims again and upper-cases,
     * so both sides compare without regard to case. Null becomes an empty string.
     */
    private String normalizeHintIdentifier(String identifier) {
        if (identifier == null) return "";
        String normalized = identifier.trim();
        if ((normalized.startsWith("`") && normalized.endsWith("`"))
                || (normalized.startsWith("\"") && normalized.endsWith("\""))) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        return normalized.trim().toUpperCase();
    }

    // Strips a trailing semicolon and leading SET statements, leaving the main query
    private String extractMainSql(String sql) {
        // The trailing semicolon is removed first, so a final statement never ends in one. For SET
        // a=1; SELECT x FROM t;, the trailing semicolon goes, then everything up to the first
        // semicolon goes, leaving SELECT x FROM t. A lone SET a=1; stays as SET a=1, because no
        // semicolon remains to split on.
        String cleaned = sql.trim();
        if (cleaned.endsWith(";")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }

        while (cleaned.toUpperCase().startsWith("SET ")) {
            int semicolonIdx = cleaned.indexOf(';');
            if (semicolonIdx < 0 || semicolonIdx >= cleaned.length() - 1) break;
            cleaned = cleaned.substring(semicolonIdx + 1).trim();
        }

        return cleaned;
    }
}
