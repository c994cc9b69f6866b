/*
 * Parses one SQL string with JSqlParser and pulls out the equality join keys between tables and
 * the aggregate expressions it uses, as a best-effort AstResult. analyze parses once, builds a
 * registry that maps each WITH name to the base tables it reads, then walks CTE bodies,
 * set-operation branches, parenthesised and FROM/JOIN subqueries recursively, with each level
 * appending into the same two result lists. Join keys are read only from ON conditions and are
 * stored as canonical undirected edges, with CTE names fanned out to their base tables. Aggregates
 * come from the SELECT list as whole expressions and from HAVING and ORDER BY as single aggregate
 * calls.
 */
package com.mivelor.server.knowledge.build.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于 JSqlParser 的 SQL AST 分析器 — 提取 JOIN 条件对和聚合表达式。
 *
 * <p>【设计说明】
 * <ul>
 *   <li>仅处理可解析的 SELECT 语句；解析失败返回空结果集（降级不抛异常）。</li>
 *   <li>大 SQL（> 65536 字符）截断后解析。</li>
 * </ul>
 */
public final class SqlAstAnalyzer {

    private static final Logger log = LoggerFactory.getLogger(SqlAstAnalyzer.class);

    /**
     * Only static methods exist, so no instance is ever created.
     */
    private SqlAstAnalyzer() {}

    /**
     * JOIN 键对：(leftTable, rightTable, leftColumn, rightColumn, joinType, lowConfidence)。
     *
     * <p><b>方向约定</b>：{@code leftTable} 字典序不大于 {@code rightTable}（即词典序更小的表名在前）。
     * 这是无向边的规范形式，而非 FROM/JOIN 字面语法的"左/右"含义。
     * 交换表顺序时列也随之交换，{@code leftColumn} 始终属于 {@code leftTable}。
     */
    public record JoinPair(String leftTable, String rightTable, String leftColumn, String rightColumn,
                           String joinType, boolean lowConfidence) {}

    /** 聚合表达式：(exprText, tableHint, alias)。 */
    public record AggregateExpr(String exprText, String tableHint, String alias) {
        /**
         * Builds an aggregate with no alias; the HAVING/ORDER BY collector uses it, since those
         * aggregates carry no alias.
         */
        public AggregateExpr(String exprText, String tableHint) { this(exprText, tableHint, null); }
    }

    /**
     * parsable is false only for null or blank input or a parse failure; any statement that parses
     * but is not a SELECT still reports true, with both lists empty.
     */
    public record AstResult(List<JoinPair> joins, List<AggregateExpr> aggregates, boolean parsable) {}

    /**
     * 解析 SQL 并提取 JOIN 键和聚合表达式。
     *
     * <p><b>契约 — joins 的"部分正确"语义</b>：
     * 遍历阶段的异常在本方法内统一捕获，意味着
     * <b>即使 parsable=true 也可能只返回部分 JOIN / 聚合</b>（遍历中途出错时保留已收集的结果）。
     * 消费方应把返回的结果当作"尽力提取"，不能假设全量。
     */
    public static AstResult analyze(String sql) {
        // Blank input never reaches the parser and is reported as unparsable.
        if (sql == null || sql.isBlank()) return new AstResult(List.of(), List.of(), false);
        // 大 SQL 截断（防止 CCJSqlParserUtil 在极端长输入上耗时过久）
        String input = sql.length() > 65536 ? sql.substring(0, 65536) : sql;
        Statement stmt;
        try {
            stmt = CCJSqlParserUtil.parse(input);
        } catch (JSQLParserException | RuntimeException e) {
            // RuntimeException is caught along with the checked parser exception, so no parser
            // failure escapes. A statement cut at the length limit that no longer parses ends here
            // as well.
            return new AstResult(List.of(), List.of(), false);
        }
        // Both lists are shared sinks that every recursive collect method appends to, so anything
        // added before a later exception stays in the result.
        List<JoinPair> joins = new ArrayList<>();
        List<AggregateExpr> aggregates = new ArrayList<>();
        try {
            if (stmt instanceof Select select) {
                // CTE 先行：把 WITH <name> AS (subquery) 解析为 name → 基表集合映射
                CteRegistry registry = buildCteRegistry(select, new CteRegistry(new LinkedHashMap<>()));
                // CTE bodies are visited before the main query, so their joins and aggregates come
                // first in the lists.
                collectFromSelect(select, joins, aggregates, registry);
            }
        } catch (Exception e) {
            // 遍历阶段的异常在此兜底，保证 AST 阶段不影响主流程 — 即使部分抽取失败也返回已收集的结果
            log.debug("[SqlAstAnalyzer] visit \u9519\u8bef\uff08\u5df2\u6355\u83b7\uff0c\u90e8\u5206\u7ed3\u679c\u53ef\u7528\uff09: {}", e.getMessage());
        }
        // Reached whether or not traversal threw, which is why parsable=true does not mean the
        // lists are complete.
        return new AstResult(joins, aggregates, true);
    }

    /** CTE 注册表：cteName (lowercase) → 该 CTE 的基表集合（递归展开） */
    private record CteRegistry(Map<String, Set<String>> nameToBaseTables) {
        /**
         * Lookups lowercase the name with Locale.ROOT to match the lowercased keys written by
         * buildCteRegistry and collectBaseTables.
         */
        boolean isCte(String name) {
            return name != null && nameToBaseTables.containsKey(name.toLowerCase(Locale.ROOT));
        }
        /**
         * Only called after isCte returned true for the same name, so in practice the lookup hits
         * an existing entry.
         */
        Set<String> resolve(String name) {
            return nameToBaseTables.getOrDefault(name == null ? "" : name.toLowerCase(Locale.ROOT), Set.of());
        }
    }

    /** 返回基于 parent 注册表的**新副本**，避免跨 select 层级的交叉污染 */
    private static CteRegistry buildCteRegistry(Select select, CteRegistry parent) {
        // Copying the parent map lets this level add or shadow names without changing the map the
        // caller still uses for sibling selects.
        Map<String, Set<String>> reg = new LinkedHashMap<>(parent.nameToBaseTables());
        List<WithItem<?>> withList = select.getWithItemsList();
        if (withList == null) return new CteRegistry(reg);
        for (WithItem<?> wi : withList) {
            // WITH items without a usable name cannot be referenced by a table name, so they are
            // left out of the registry.
            if (wi.getAlias() == null || wi.getAlias().getName() == null) continue;
            String name = wi.getAlias().getName().toLowerCase(Locale.ROOT);
            Set<String> bases = new LinkedHashSet<>();
            Select inner = wi.getSelect();
            // Bases are resolved against the map so far, so a CTE can expand an earlier sibling:
            // with a AS (FROM orders) and b AS (FROM a JOIN users), b resolves to {orders, users}.
            if (inner != null) collectBaseTables(inner, reg, bases);
            // The name is stored only after its body is resolved, so a CTE that reads from itself
            // records its own name as a plain table.
            reg.put(name, bases);
        }
        return new CteRegistry(reg);
    }

    /** 递归收集一个 Select 归结到具体基表的名字集合 */
    private static void collectBaseTables(Select s, Map<String, Set<String>> reg, Set<String> out) {
        if (s == null) return;
        // 限定作用域：该 Select 自带的 WITH 定义追加到 reg 的**子复本**，不污染上层
        Map<String, Set<String>> localReg = reg;
        List<WithItem<?>> nested = s.getWithItemsList();
        // A copy is made only when this select has its own WITH list; otherwise the caller's map
        // is read directly and never written.
        if (nested != null && !nested.isEmpty()) {
            localReg = new LinkedHashMap<>(reg);
            for (var wi : nested) {
                if (wi.getAlias() != null && wi.getAlias().getName() != null) {
                    String n = wi.getAlias().getName().toLowerCase(Locale.ROOT);
                    Set<String> bs = new LinkedHashSet<>();
                    if (wi.getSelect() != null) collectBaseTables(wi.getSelect(), localReg, bs);
                    localReg.put(n, bs);
                }
            }
        }
        // A plain select contributes its FROM item and every join's right item, whatever the join
        // type.
        if (s instanceof PlainSelect ps) {
            addFromItemBases(ps.getFromItem(), localReg, out);
            if (ps.getJoins() != null) {
                for (var j : ps.getJoins()) addFromItemBases(j.getRightItem(), localReg, out);
            }
        } else if (s instanceof ParenthesedSelect par) {
            collectBaseTables(par.getSelect(), localReg, out);
        } else if (s instanceof SetOperationList setop) {
            // Set operations contribute the union of all their branches, so a UNION over two
            // tables yields both.
            for (Select c : setop.getSelects()) collectBaseTables(c, localReg, out);
        }
    }

    /**
     * A table whose normalized name is a registered CTE is replaced by that CTE's bases; other
     * table names go in as is; a subquery is walked recursively; any other kind of FROM item adds
     * nothing.
     */
    private static void addFromItemBases(FromItem fi, Map<String, Set<String>> reg, Set<String> out) {
        if (fi instanceof Table t) {
            String n = normalizeTableName(t).toLowerCase(Locale.ROOT);
            if (reg.containsKey(n)) out.addAll(reg.get(n));
            else out.add(n);
        } else if (fi instanceof Select sub) {
            collectBaseTables(sub, reg, out);
        }
    }

    /**
     * 如果一条 JOIN 两侧任一是 CTE 名，展开到该 CTE 的基表集合并交叉扇出成多条 JoinPair
     * （跳过两侧为同一基表的组合）。
     *
     * <p><b>基数护栏</b>：双方都是 CTE 且任一 base 集合 >1 时，丢弃（避免跨 CTE×CTE 的笛卡尔爆炸）；
     * 任一侧 base 集合 >3 或为空时丢弃。
     * 任一侧 base 集合 >1 时生成的边标 lowConfidence=true。
     */
    private static List<JoinPair> expandCteAliases(JoinPair raw, CteRegistry reg) {
        boolean lIsCte = reg.isCte(raw.leftTable());
        boolean rIsCte = reg.isCte(raw.rightTable());
        // Pairs that touch no CTE pass through unchanged, keeping their original confidence flag.
        if (!lIsCte && !rIsCte) return List.of(raw);
        Set<String> ls = lIsCte ? reg.resolve(raw.leftTable())  : Set.of(raw.leftTable());
        Set<String> rs = rIsCte ? reg.resolve(raw.rightTable()) : Set.of(raw.rightTable());
        // A CTE whose body resolved to no base tables gives no usable edge, so the pair is
        // dropped.
        if (ls.isEmpty() || rs.isEmpty()) return List.of();
        // Caps fan-out at 3x3 pairs; a CTE reading four or more tables drops the pair entirely.
        if (ls.size() > 3 || rs.size() > 3) return List.of();
        // 双方都是 CTE 且任一 base 集合 >1 时禁用（避免 CTE×CTE 笛卡尔爆炸）
        if (lIsCte && rIsCte && (ls.size() > 1 || rs.size() > 1)) return List.of();
        // Example: CTE c resolves to {orders, users} and raw is (c, payments, id, order_id); two
        // edges are made, (orders, payments, id, order_id) and (payments, users, order_id, id),
        // both with lowConfidence=true.
        boolean weakConfidence = raw.lowConfidence() || ls.size() > 1 || rs.size() > 1;
        List<JoinPair> out = new ArrayList<>();
        for (String l : ls) for (String r : rs) {
            // A CTE that reads the same table as the other side would make a self edge, which is
            // skipped.
            if (l.equals(r)) continue;
            // Re-sorts after expansion because the substituted base table may order differently
            // from the CTE name; the columns are swapped with the tables so leftColumn stays with
            // leftTable.
            JoinPair sorted = l.compareTo(r) > 0
                ? new JoinPair(r, l, raw.rightColumn(), raw.leftColumn(), raw.joinType(), weakConfidence)
                : new JoinPair(l, r, raw.leftColumn(), raw.rightColumn(), raw.joinType(), weakConfidence);
            out.add(sorted);
        }
        return out;
    }

    /**
     * Handles one select level: this level's CTE bodies first, then the body itself according to
     * its select type, passing the widened registry down.
     */
    private static void collectFromSelect(Select select, List<JoinPair> joins, List<AggregateExpr> aggregates,
                                           CteRegistry registry) {
        if (select == null) return;
        // 子 Select 自己也可能带 WITH，把它追加进**子复本**，不污染兄弟作用域
        CteRegistry effectiveReg = buildCteRegistry(select, registry);
        // 递归访问本层 WITH 中各 CTE 的 SELECT
        List<WithItem<?>> withList = select.getWithItemsList();
        if (withList != null) {
            for (var withItem : withList) {
                Select inner = withItem.getSelect();
                if (inner != null) collectFromSelect(inner, joins, aggregates, effectiveReg);
            }
        }
        if (select instanceof PlainSelect ps) {
            collectFromPlainSelect(ps, joins, aggregates, effectiveReg);
        } else if (select instanceof ParenthesedSelect parenthesed) {
            Select inner = parenthesed.getSelect();
            if (inner != null) collectFromSelect(inner, joins, aggregates, effectiveReg);
        } else if (select instanceof SetOperationList setOp) {
            for (Select child : setOp.getSelects()) {
                collectFromSelect(child, joins, aggregates, effectiveReg);
            }
        }
    }

    /**
     * Extracts this level's join pairs and aggregates. The alias map built first is used both to
     * resolve column qualifiers in ON conditions and to pick table hints for aggregates.
     */
    private static void collectFromPlainSelect(PlainSelect ps, List<JoinPair> joins, List<AggregateExpr> aggregates,
                                                CteRegistry registry) {
        // 构建别名映射：别名 → 真实表名（用于 resolveTableName）
        Map<String, String> aliasMap = new HashMap<>();
        FromItem fromItem = ps.getFromItem();
        // Only a real table in FROM adds to the alias map; a FROM subquery adds nothing, so
        // qualifiers that name the subquery alias are not mapped here.
        if (fromItem instanceof Table t) {
            String tableName = normalizeTableName(t);
            // 无别名时同名映射（表名 → 表名），保证后续 EqualsTo 用表名直接查询能命中
            aliasMap.put(tableName, tableName);
            if (t.getAlias() != null && t.getAlias().getName() != null) {
                // Alias keys are lowercased; table name keys are already lowercase from
                // normalizeTableName. A repeated alias keeps the table from the last put.
                aliasMap.put(t.getAlias().getName().toLowerCase(Locale.ROOT), tableName);
            }
        }
        if (ps.getJoins() != null) {
            for (Join j : ps.getJoins()) {
                if (j.getRightItem() instanceof Table rt) {
                    String tableName = normalizeTableName(rt);
                    aliasMap.put(tableName, tableName);
                    if (rt.getAlias() != null && rt.getAlias().getName() != null) {
                        aliasMap.put(rt.getAlias().getName().toLowerCase(Locale.ROOT), tableName);
                    }
                }
            }
        }
        // 处理 JOIN 条件
        if (ps.getJoins() != null) {
            // Unqualified columns fall back to this FROM table on the left of an equality and to
            // the joined table on the right; when FROM is a subquery this is null, and an
            // unqualified left column then yields no pair.
            String leftBaseTable = (fromItem instanceof Table t1) ? normalizeTableName(t1) : null;
            for (Join j : ps.getJoins()) {
                // CROSS and APPLY joins have no key equality to extract.
                if (j.isCross() || j.isApply()) continue;
                if (!(j.getRightItem() instanceof Table rightTbl)) {
                    // 子查询形式的 rightItem：递归解析其内部 SELECT 的 JOIN
                    if (j.getRightItem() instanceof Select sub) collectFromSelect(sub, joins, aggregates, registry);
                    continue;
                }
                String right = normalizeTableName(rightTbl);
                // Joins without an explicit direction count as INNER, so a plain JOIN and an INNER
                // JOIN give the same type string.
                String joinType = inferJoinType(j);
                Collection<Expression> onExprs = j.getOnExpressions();
                // Joins with no ON expression add nothing, even though their table is already in
                // the alias map.
                if (onExprs == null || onExprs.isEmpty()) continue;
                List<JoinPair> rawPairs = new ArrayList<>();
                for (Expression on : onExprs) {
                    if (on instanceof EqualsTo eq) {
                        JoinPair p = extractEqualsToJoin(eq, leftBaseTable, right, joinType, aliasMap);
                        if (p != null) rawPairs.add(p);
                    } else {
                        // Only AND chains are searched; an OR, NOT or other condition yields no
                        // pair, even if it contains equalities.
                        scanAndExpressionForEquals(on, leftBaseTable, right, joinType, rawPairs, aliasMap);
                    }
                }
                // 对每条 raw JoinPair 做 CTE 别名展开，交叉扇出基表笛卡尔
                for (JoinPair raw : rawPairs) joins.addAll(expandCteAliases(raw, registry));
            }
        }
        // 如果 FROM 是子查询（FROM (SELECT ...)），递归自身到内部
        if (fromItem instanceof Select sub) collectFromSelect(sub, joins, aggregates, registry);
        // 提取聚合表达式（SELECT 子句）
        if (ps.getSelectItems() != null) {
            for (SelectItem<?> si : ps.getSelectItems()) {
                Expression expr = si.getExpression();
                if (expr == null) continue;
                // The whole select expression is kept, not just the aggregate call;
                // IFNULL(SUM(o.amount),0) is stored as that full text with hint orders when o maps
                // to orders.
                if (containsAggregate(expr)) {
                    String alias = (si.getAlias() != null && si.getAlias().getName() != null)
                        ? si.getAlias().getName() : null;
                    String tableHint = inferFirstTableHint(expr, aliasMap);
                    aggregates.add(new AggregateExpr(expr.toString(), tableHint, alias));
                }
            }
        }
        // HAVING/ORDER BY 中的原子聚合
        AggregateCollector atomicCollector = new AggregateCollector(aggregates, aliasMap);
        // HAVING and ORDER BY aggregates are added again even if the same call appears in the
        // SELECT list, so the list can hold duplicates.
        if (ps.getHaving() != null) ps.getHaving().accept(atomicCollector, null);
        if (ps.getOrderByElements() != null) {
            for (OrderByElement ob : ps.getOrderByElements()) {
                if (ob.getExpression() != null) ob.getExpression().accept(atomicCollector, null);
            }
        }
    }

    /** 判断表达式中是否包含聚合函数（深遍历，含 expr+1、IFNULL(SUM(x),0) 等嵌套；跳过 OVER 窗口表达式） */
    private static boolean containsAggregate(Expression expr) {
        // One-element array so the anonymous visitor can set a flag the enclosing method reads
        // back.
        final boolean[] hit = {false};
        expr.accept(new ExpressionVisitorAdapter<Void>() {
            @Override public <S> Void visit(Function fn, S context) {
                // Once an aggregate has been found, further visits stop descending.
                if (hit[0]) return null;
                String name = fn.getName() == null ? null : fn.getName().toLowerCase(Locale.ROOT);
                if (name != null && isAggFn(name)) {
                    hit[0] = true; return null;
                }
                // A non-aggregate function is descended into, so SUM nested inside COALESCE or
                // arithmetic is still found.
                return super.visit(fn, context);
            }
            // Windowed calls such as SUM(x) OVER (...) are skipped whole, so on their own they do
            // not count as aggregates.
            @Override public <S> Void visit(AnalyticExpression a, S c) { return null; }
        }, null);
        return hit[0];
    }

    /** 从表达式里挑出第一个带表前缀的 Column，按别名表解析成表名返回，无则 null */
    private static String inferFirstTableHint(Expression expr, Map<String, String> aliasMap) {
        final String[] hint = {null};
        expr.accept(new ExpressionVisitorAdapter<Void>() {
            @Override public <S> Void visit(Column col, S c) {
                // Unqualified columns are ignored because no table can be read from them; the
                // first qualified column wins.
                if (hint[0] == null && col.getTable() != null) {
                    String t = resolveTableName(col, null, aliasMap);
                    if (t != null && !t.isBlank()) hint[0] = t;
                }
                return null;
            }
            @Override public <S> Void visit(AnalyticExpression a, S c) { return null; }
        }, null);
        return hint[0];
    }

    private static String inferJoinType(Join j) {
        // 未标明 INNER/LEFT/RIGHT/FULL/OUTER 的 JOIN（如普通 JOIN、逗号连接）默认归为 INNER
        if (j.isInner()) return "INNER";
        if (j.isLeft())  return "LEFT";
        if (j.isRight()) return "RIGHT";
        if (j.isFull())  return "FULL";
        // OUTER is tested after the directional flags, so it is returned only when none of LEFT,
        // RIGHT or FULL is set.
        if (j.isOuter()) return "OUTER";
        return "INNER";
    }

    /**
     * 从 EqualsTo 条件中提取 join 键。
     * 仅处理两侧均为 Column 的最简情形（`A.col = B.col`）；
     * 含表达式（如函数调用）/ 常量 / 嵌套比较 → 返回 null。
     */
    private static JoinPair extractEqualsToJoin(EqualsTo eq, String leftTable, String rightTable, String joinType,
                                                  Map<String, String> aliasMap) {
        Expression l = eq.getLeftExpression();
        Expression r = eq.getRightExpression();
        // Example: o.user_id = u.id with o mapped to orders and u to users gives (orders, users,
        // user_id, id); written as u.id = o.user_id it is swapped into the same pair.
        if (!(l instanceof Column lc) || !(r instanceof Column rc)) return null;
        String lTable = resolveTableName(lc, leftTable, aliasMap);
        String rTable = resolveTableName(rc, rightTable, aliasMap);
        // A side resolves to null only when its column is unqualified and the fallback table for
        // that side is null.
        if (lTable == null || rTable == null) return null;
        // 规范化：左表字典序 <= 右表。swap 时列也跟着 swap（保持 left_col 对应 left_table）
        if (lTable.compareTo(rTable) > 0) {
            return new JoinPair(rTable, lTable,
                rc.getColumnName().toLowerCase(Locale.ROOT),
                lc.getColumnName().toLowerCase(Locale.ROOT),
                joinType, false);
        }
        return new JoinPair(lTable, rTable,
            lc.getColumnName().toLowerCase(Locale.ROOT),
            rc.getColumnName().toLowerCase(Locale.ROOT),
            joinType, false);
    }

    /**
     * Returns the fallback for a column with no qualifier, the aliased table for a known
     * qualifier, and otherwise the lowercased qualifier itself, so an unknown alias passes through
     * unchanged.
     */
    private static String resolveTableName(Column col, String fallbackTable, Map<String, String> aliasMap) {
        if (col == null) return fallbackTable;
        Table t = col.getTable();
        if (t == null) return fallbackTable;
        // aliasMap 键已在构造时小写；查表也用 lowercase，保证大小写混合的别名能命中
        String raw = normalizeTableName(t);
        if (raw == null) return fallbackTable;
        return aliasMap.getOrDefault(raw.toLowerCase(Locale.ROOT), raw);
    }
    /**
     * Recurses through both sides of every AND, so a = b AND c = d AND e > 1 yields pairs for the
     * two equalities and ignores the comparison.
     */
    private static void scanAndExpressionForEquals(Expression on, String leftTable, String rightTable, String joinType,
                                                     List<JoinPair> joins, Map<String, String> aliasMap) {
        if (on instanceof AndExpression andExpr) {
            scanAndExpressionForEquals(andExpr.getLeftExpression(), leftTable, rightTable, joinType, joins, aliasMap);
            scanAndExpressionForEquals(andExpr.getRightExpression(), leftTable, rightTable, joinType, joins, aliasMap);
        } else if (on instanceof EqualsTo eq) {
            JoinPair pair = extractEqualsToJoin(eq, leftTable, rightTable, joinType, aliasMap);
            if (pair != null) joins.add(pair);
        }
    }

    /**
     * Joins database, schema and table name with dots and lowercases them, e.g. Sales.dbo.Orders
     * becomes sales.dbo.orders; this exact string is what alias maps and CTE registries are keyed
     * on.
     */
    private static String normalizeTableName(Table t) {
        if (t == null) return null;
        StringBuilder sb = new StringBuilder();
        if (t.getDatabase() != null && t.getDatabase().getDatabaseName() != null) {
            sb.append(t.getDatabase().getDatabaseName()).append('.');
        }
        if (t.getSchemaName() != null) {
            sb.append(t.getSchemaName()).append('.');
        }
        sb.append(t.getName());
        return sb.toString().toLowerCase();
    }

    /**
     * Expects a name that is already lowercased; functions outside this fixed list, including
     * user-defined aggregates, are not recognized.
     */
    private static boolean isAggFn(String fn) {
        return switch (fn) {
            case "sum", "count", "avg", "min", "max", "stddev", "stddev_pop", "stddev_samp",
                 "variance", "var_pop", "var_samp",
                 "approx_count_distinct", "median", "percentile", "percentile_approx" -> true;
            default -> false;
        };
    }

    /**
     * Looks only at direct parameters: SUM(o.amount) resolves through o, while SUM(o.amount * 2)
     * returns null because its parameter is an expression rather than a column.
     */
    private static String inferTableHint(Function fn, Map<String, String> aliasMap) {
        if (fn.getParameters() == null) return null;
        for (Expression p : fn.getParameters()) {
            if (p instanceof Column c && c.getTable() != null) {
                return resolveTableName(c, null, aliasMap);
            }
        }
        return null;
    }

    /**
     * Visitor for HAVING and ORDER BY trees that records each aggregate call as its own entry
     * rather than the expression around it.
     */
    private static final class AggregateCollector
            extends ExpressionVisitorAdapter<Void> {
        private final List<AggregateExpr> sink;
        private final Map<String, String> aliasMap;
        AggregateCollector(List<AggregateExpr> sink, Map<String, String> aliasMap) {
            this.sink = sink;
            this.aliasMap = aliasMap;
        }

        /**
         * Returning after a match keeps the visitor out of the aggregate's arguments, so an
         * aggregate nested inside another is not recorded separately.
         */
        @Override public <S> Void visit(Function fn, S context) {
            String name = fn.getName() == null ? null : fn.getName().toLowerCase(Locale.ROOT);
            if (name != null && isAggFn(name)) {
                sink.add(new AggregateExpr(fn.toString(), inferTableHint(fn, aliasMap)));
                return null;
            }
            return super.visit(fn, context);
        }
        @Override public <S> Void visit(AnalyticExpression analytic, S context) {
            // 跳过 OVER 窗口表达式子树
            return null;
        }
    }
}
