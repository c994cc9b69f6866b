/*
 * Derives column-level lineage from compiled dbt SQL by parsing it with JSqlParser and walking
 * only the outermost SELECT list. parse passes a Select to parseSelect, which sends UNION-style
 * set operations to parseSetOperation and plain selects to parsePlainSelectColumns. Both build an
 * alias map from FROM, JOIN and WITH names and turn each select item into a ColumnLineage through
 * parseSelectItem. parseSelectItem gathers source columns by a recursive walk of the expression
 * and labels the result RAW, PASSTHROUGH, RENAME or TRANSFORMATION. Recursion is capped by
 * MAX_EXPR_DEPTH, and exceptions raised while parsing or walking are logged and turned into an
 * empty list.
 */
package com.mivelor.server.dbt.service;

import com.mivelor.server.dbt.model.ColumnLineage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DbtColumnLineageParser {

    private static final Logger log = LoggerFactory.getLogger(DbtColumnLineageParser.class);

    /**
     * 解析 compiled SQL 中的列级血缘。
     * 仅处理最外层 SELECT 列，不处理 CTE 内部列。
     * 使用 JSqlParser 解析 SQL，不支持的语法优雅降级返回空列表。
     */
    public List<ColumnLineage> parse(String compiledSql) {
        // Null or blank input returns an empty list without calling the parser.
        if (compiledSql == null || compiledSql.isBlank()) {
            return List.of();
        }

        try {
            Statement stmt = CCJSqlParserUtil.parse(compiledSql);
            // Statements that are not queries, such as INSERT or CREATE, have no select list to
            // trace, so they yield nothing.
            if (!(stmt instanceof Select select)) {
                return List.of();
            }

            return parseSelect(select);
        } catch (Exception e) {
            log.debug("Failed to parse SQL for column lineage: {}", e.getMessage());
            return List.of();
        }
    }

    private List<ColumnLineage> parseSelect(Select select) {
        // 处理 UNION 等集合操作
        if (select instanceof SetOperationList sol && !sol.getSelects().isEmpty()) {
            return parseSetOperation(sol);
        }

        // A parenthesized top-level query is unwrapped and dispatched again, so a wrapped UNION
        // still goes through the positional merge.
        if (select instanceof ParenthesedSelect wrapped) {
            return parseSelect(wrapped.getSelect());
        }

        // Anything that is neither a PlainSelect nor a set operation whose first branch is one
        // gets null here, which gives empty lineage.
        PlainSelect plainSelect = findPlainSelect(select);
        if (plainSelect == null) {
            return List.of();
        }

        return parsePlainSelectColumns(plainSelect);
    }

    private List<ColumnLineage> parsePlainSelectColumns(PlainSelect plainSelect) {
        // The alias map is built per select, so each UNION branch resolves prefixes against its
        // own FROM and JOIN clauses.
        Map<String, String> aliasToTable = buildAliasMap(plainSelect);
        List<ColumnLineage> result = new ArrayList<>();

        // Items that return null (an unqualified SELECT *) are dropped, so positions in result can
        // differ from positions in the select list; parseSetOperation merges by these result
        // positions.
        for (SelectItem<?> item : plainSelect.getSelectItems()) {
            ColumnLineage lineage = parseSelectItem(item, aliasToTable);
            if (lineage != null) {
                result.add(lineage);
            }
        }
        return result;
    }

    private List<ColumnLineage> parseSetOperation(SetOperationList sol) {
        // 逐个 branch 解析
        List<List<ColumnLineage>> branches = new ArrayList<>();
        // Branches for which findPlainSelect returns null are skipped, so branches holds only the
        // branches that parsed.
        for (Select branch : sol.getSelects()) {
            PlainSelect ps = findPlainSelect(branch);
            if (ps != null) {
                branches.add(parsePlainSelectColumns(ps));
            }
        }

        if (branches.isEmpty()) {
            return List.of();
        }

        // 合并各 branch 的来源列：取第一个 branch 的列名作为 target，
        // 按位置合并所有 branch 中对应列的来源
        List<ColumnLineage> first = branches.get(0);
        List<ColumnLineage> merged = new ArrayList<>();
        // The loop runs over the first branch's width. Example: SELECT a.id FROM a UNION SELECT
        // b.id FROM b gives id with source (a, id, a) as PASSTHROUGH; the second branch adds (b,
        // id, b), so the set grows from 1 to 2 and the label becomes TRANSFORMATION.
        for (int i = 0; i < first.size(); i++) {
            ColumnLineage base = first.get(i);
            // LinkedHashSet keeps first-seen order and drops any source equal to one already
            // present, so two branches that read the same column do not raise the count.
            LinkedHashSet<ColumnLineage.ColumnSource> sources = new LinkedHashSet<>(base.sources());

            for (int b = 1; b < branches.size(); b++) {
                List<ColumnLineage> branch = branches.get(b);
                // A shorter branch adds nothing for positions it lacks, and columns beyond the
                // first branch's width are never read.
                if (i < branch.size()) {
                    sources.addAll(branch.get(i).sources());
                }
            }

            // 合并后来源增多则视为 TRANSFORMATION
            String transformation = sources.size() > base.sources().size()
                    ? "TRANSFORMATION" : base.transformation();

            // Target name and alias always come from the first branch, matching SQL, where a union
            // takes its column names from its first select.
            merged.add(new ColumnLineage(
                    base.targetColumn(),
                    base.targetAlias(),
                    new ArrayList<>(sources),
                    transformation));
        }
        return merged;
    }

    /**
     * Shared cap for the nesting depth in findPlainSelect and collectColumnSources; deeper
     * structures stop adding results instead of growing the stack further.
     */
    private static final int MAX_EXPR_DEPTH = 200;

    private PlainSelect findPlainSelect(Select select) {
        return findPlainSelect(select, 0);
    }

    /**
     * For a set operation only its first branch is returned, and only when that branch is itself a
     * PlainSelect. Each call peels one layer of parentheses, and the search gives up with null
     * once depth passes 200.
     */
    private PlainSelect findPlainSelect(Select select, int depth) {
        if (depth > MAX_EXPR_DEPTH) return null;
        if (select instanceof PlainSelect ps) {
            return ps;
        }
        if (select instanceof SetOperationList sol && !sol.getSelects().isEmpty()) {
            Select first = sol.getSelects().get(0);
            if (first instanceof PlainSelect ps) {
                return ps;
            }
        }
        if (select instanceof ParenthesedSelect ps) {
            return findPlainSelect(ps.getSelect(), depth + 1);
        }
        return null;
    }

    /**
     * Entries are added from FROM, then each JOIN, then WITH names. A later put overwrites an
     * earlier one, so a CTE whose name equals a table name or alias maps to itself.
     */
    private Map<String, String> buildAliasMap(PlainSelect select) {
        Map<String, String> map = new HashMap<>();
        if (select.getFromItem() != null) {
            addFromItem(select.getFromItem(), map);
        }
        if (select.getJoins() != null) {
            for (Join join : select.getJoins()) {
                if (join.getFromItem() != null) {
                    addFromItem(join.getFromItem(), map);
                }
            }
        }
        // CTE
        collectCteAliases(select, map);
        return map;
    }

    private void addFromItem(FromItem fromItem, Map<String, String> map) {
        if (fromItem instanceof Table table) {
            String tableName = table.getName();
            // Example: FROM analytics.orders o registers o → analytics.orders and orders →
            // analytics.orders; without a schema both keys map to plain orders. No database or
            // catalog part is included.
            String fullName = table.getSchemaName() != null
                    ? table.getSchemaName() + "." + tableName : tableName;
            if (table.getAlias() != null) {
                map.put(table.getAlias().getName(), fullName);
            }
            // 始终注册短表名：列引用可能以表名（而非别名）作为前缀（如 customers.region）
            map.put(tableName, fullName);
        } else if (fromItem instanceof ParenthesedSelect sub) {
            // An aliased subquery maps to the marker "(subquery)" because its columns have no
            // single base table; a subquery without an alias is not registered.
            if (sub.getAlias() != null) {
                map.put(sub.getAlias().getName(), "(subquery)");
            }
        }
    }

    private void collectCteAliases(Select select, Map<String, String> map) {
        // Only WITH items attached to this PlainSelect are seen. Each CTE name maps to itself, so
        // cte.col resolves to the CTE, not to the tables inside it.
        if (select instanceof PlainSelect ps && ps.getWithItemsList() != null) {
            for (WithItem wi : ps.getWithItemsList()) {
                if (wi.getAlias() != null) {
                    map.put(wi.getAlias().getName(), wi.getAlias().getName());
                }
            }
        }
    }

    private ColumnLineage parseSelectItem(SelectItem<?> item, Map<String, String> aliasMap) {
        Expression expr = item.getExpression();

        // The second test keeps t.* out of this branch so it reaches the qualified case below; a
        // bare * has no table to attribute its columns to.
        if (expr instanceof AllColumns && !(expr instanceof AllTableColumns)) {
            // 不带表名的 SELECT * 无法确定来源
            return null;
        }
        // Example: o.* with o → analytics.orders gives target "*", alias "o" and the source
        // (analytics.orders, *, o); an unknown prefix is used as the table name itself.
        if (expr instanceof AllTableColumns atc) {
            String table = atc.getTable().getName();
            String resolved = aliasMap.getOrDefault(table, table);
            return new ColumnLineage(
                    "*", table,
                    List.of(new ColumnLineage.ColumnSource(resolved, "*", table)),
                    "PASSTHROUGH");
        }

        // The target name comes from the explicit alias first, then from the bare column name
        // (looking through CAST), and last from the expression's text as JSqlParser prints it;
        // SUM(amount) without an alias is named by that text.
        String targetName = item.getAlias() != null
                ? item.getAlias().getName()
                : extractColumnName(expr);

        if (targetName == null) {
            targetName = expr.toString();
        }

        List<ColumnLineage.ColumnSource> sources = new ArrayList<>();
        collectColumnSources(expr, aliasMap, sources, 0);

        String transformation = classifyTransformation(expr, sources, targetName);

        // targetAlias is filled only for explicit aliases, so a reader can tell a named output
        // from an inferred one.
        return new ColumnLineage(
                targetName,
                item.getAlias() != null ? item.getAlias().getName() : null,
                sources,
                transformation);
    }

    /**
     * Appends each Column reached through function arguments, binary operators, CASE, CAST and
     * parenthesized lists, in left-to-right order; any other expression type adds nothing. Repeats
     * are kept, so a + a yields two sources.
     */
    private void collectColumnSources(Expression expr, Map<String, String> aliasMap,
                                      List<ColumnLineage.ColumnSource> sources, int depth) {
        if (expr == null || depth > MAX_EXPR_DEPTH) return;

        // An unqualified column gets null for both table and alias; a prefix missing from the map
        // is kept as written as the resolved table.
        if (expr instanceof Column col) {
            String tableAlias = col.getTable() != null ? col.getTable().getName() : null;
            String resolved = tableAlias != null ? aliasMap.getOrDefault(tableAlias, tableAlias) : null;
            sources.add(new ColumnLineage.ColumnSource(resolved, col.getColumnName(), tableAlias));
        } else if (expr instanceof Function func) {
            if (func.getParameters() != null) {
                for (Expression param : func.getParameters()) {
                    collectColumnSources(param, aliasMap, sources, depth + 1);
                }
            }
        } else if (expr instanceof BinaryExpression binExpr) {
            collectColumnSources(binExpr.getLeftExpression(), aliasMap, sources, depth + 1);
            collectColumnSources(binExpr.getRightExpression(), aliasMap, sources, depth + 1);
        } else if (expr instanceof CaseExpression caseExpr) {
            if (caseExpr.getSwitchExpression() != null) {
                collectColumnSources(caseExpr.getSwitchExpression(), aliasMap, sources, depth + 1);
            }
            // WHEN conditions count as sources just like THEN results, so a column used only in a
            // condition still appears in the lineage.
            if (caseExpr.getWhenClauses() != null) {
                for (WhenClause wc : caseExpr.getWhenClauses()) {
                    collectColumnSources(wc.getWhenExpression(), aliasMap, sources, depth + 1);
                    collectColumnSources(wc.getThenExpression(), aliasMap, sources, depth + 1);
                }
            }
            if (caseExpr.getElseExpression() != null) {
                collectColumnSources(caseExpr.getElseExpression(), aliasMap, sources, depth + 1);
            }
        } else if (expr instanceof CastExpression castExpr) {
            collectColumnSources(castExpr.getLeftExpression(), aliasMap, sources, depth + 1);
        } else if (expr instanceof ParenthesedExpressionList<?> paren) {
            for (Expression inner : paren) {
                collectColumnSources(inner, aliasMap, sources, depth + 1);
            }
        }
    }

    /**
     * Decides the label from the sources already collected and the final target name, so it must
     * run after collectColumnSources.
     */
    private String classifyTransformation(Expression expr, List<ColumnLineage.ColumnSource> sources,
                                          String targetName) {
        // RAW means no column was found at all, as with a literal such as 1 or 'x'.
        if (sources.isEmpty()) {
            return "RAW";
        }
        // Example: SELECT id gives PASSTHROUGH and SELECT id AS order_id gives RENAME; the
        // comparison ignores case, so ID AS id stays PASSTHROUGH.
        if (sources.size() == 1 && expr instanceof Column col) {
            return col.getColumnName().equalsIgnoreCase(targetName) ? "PASSTHROUGH" : "RENAME";
        }
        // CAST 单列 + 列名相同 → PASSTHROUGH，相异 → RENAME
        if (expr instanceof CastExpression castExpr
                && castExpr.getLeftExpression() instanceof Column col) {
            // Example: CAST(amount AS INT) AS amount is PASSTHROUGH; the type change alone does
            // not count as a transformation.
            return col.getColumnName().equalsIgnoreCase(targetName) ? "PASSTHROUGH" : "RENAME";
        }
        // Any other expression with at least one source, such as a + b or UPPER(name) AS name, is
        // labelled TRANSFORMATION.
        return "TRANSFORMATION";
    }

    /**
     * Used only when the item has no alias; for any other expression it returns null, and the
     * caller falls back to the expression text.
     */
    private String extractColumnName(Expression expr) {
        if (expr instanceof Column col) {
            return col.getColumnName();
        }
        if (expr instanceof CastExpression castExpr) {
            return extractColumnName(castExpr.getLeftExpression());
        }
        return null;
    }
}
