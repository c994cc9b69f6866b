/*
 * Classifies SQL identifiers as keywords, built-in functions, CTE names, table aliases, SELECT
 * aliases or known columns, so callers can tell when a name used as a table is really something
 * else. At Spring start-up, init fills the function sets from a classpath JSON resource plus fixed
 * window and aggregate names; after that the sets are only read. Callers build a
 * ClassificationContext for each statement with buildContext, which combines column names from the
 * supplied schemas with CTE names and aliases taken from the JSqlParser AST. They then pass that
 * context to classify or to the boolean helpers built on it. All lookups compare upper-case names
 * with backticks and double quotes removed, so context sets must hold names in that form.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jsqlparser.JSQLParserException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * SQL 标识符分类器
 *
 * <p>集中管理SQL标识符的分类判断逻辑。
 * 用于区分函数名、列名、表别名、CTE名称等，防止误判。</p>
 *
 * <p>内置函数名从 supported-functions.json 加载。</p>
 *
 */
@Component
public class SqlIdentifierClassifier {

    private static final Logger log = LoggerFactory.getLogger(SqlIdentifierClassifier.class);

    /**
     * 内置函数名集合（从 supported-functions.json 加载）
     * 使用大写存储，查询时自动转换
     */
    private final Set<String> builtInFunctions = ConcurrentHashMap.newKeySet();

    /**
     * 表值函数名集合（来自 tableFunctions 分类），不视为误判的表名
     */
    private final Set<String> tableValuedFunctions = ConcurrentHashMap.newKeySet();

    /**
     * 窗口函数集合
     */
    private static final Set<String> WINDOW_FUNCTIONS = Set.of(
        "ROW_NUMBER", "RANK", "DENSE_RANK", "NTILE", "LAG", "LEAD",
        "FIRST_VALUE", "LAST_VALUE", "PERCENT_RANK", "CUME_DIST",
        "NTH_VALUE"
    );

    /**
     * 聚合函数集合
     */
    private static final Set<String> AGGREGATE_FUNCTIONS = Set.of(
        "COUNT", "SUM", "AVG", "MAX", "MIN",
        "STDDEV", "STDDEV_SAMP", "STDDEV_POP",
        "VARIANCE", "VAR_SAMP", "VAR_POP",
        "COLLECT_LIST", "COLLECT_SET", "APPROX_DISTINCT",
        "PERCENTILE", "MEDIAN"
    );

    /**
     * SQL 关键字集合（不应被分类为标识符）
     */
    private static final Set<String> SQL_KEYWORDS = Set.of(
        "SELECT", "FROM", "WHERE", "JOIN", "LEFT", "RIGHT",
        "INNER", "OUTER", "ON", "AND", "OR", "NOT", "IN",
        "EXISTS", "BETWEEN", "LIKE", "GROUP", "BY", "HAVING",
        "ORDER", "ASC", "DESC", "LIMIT", "UNION", "INTERSECT",
        "EXCEPT", "ALL", "DISTINCT", "CASE", "WHEN", "THEN",
        "ELSE", "END", "IF", "NULLIF", "COALESCE", "AS",
        "WITH", "RECURSIVE", "INSERT", "UPDATE", "DELETE",
        "INTO", "VALUES", "SET", "CREATE", "ALTER", "DROP",
        "TABLE", "INDEX", "VIEW", "PRIMARY", "KEY",
        "FOREIGN", "REFERENCES", "CONSTRAINT", "TRUE", "FALSE",
        "NULL", "IS", "ISNULL", "ISNOTNULL"
    );

    /**
     * Runs once after Spring constructs the bean, so the function sets are filled before any
     * classify call made through the container.
     */
    @PostConstruct
    public void init() {
        loadBuiltInFunctions();
        log.info("[SqlIdentifierClassifier] Loaded {} built-in functions", builtInFunctions.size());
    }

    /**
     * 从 supported-functions.json 加载内置函数列表
     */
    @SuppressWarnings("unchecked")
    private void loadBuiltInFunctions() {
        try {
            // The path is relative to the classpath root; a missing or malformed file raises an
            // IOException before the loop below starts, which sends control to the fallback
            // branch.
            ClassPathResource resource = new ClassPathResource("maxcompute-rules/supported-functions.json");
            ObjectMapper mapper = new ObjectMapper();
            // The top-level JSON object maps each category to a list of objects whose name field
            // holds a function name; category values that are not lists, and list entries that are
            // not objects, are ignored.
            Map<String, Object> json = mapper.readValue(resource.getInputStream(), Map.class);

            for (Map.Entry<String, Object> entry : json.entrySet()) {
                // 跳过 _meta 字段
                if ("_meta".equals(entry.getKey())) {
                    continue;
                }
                // Names in the tableFunctions category go into both sets, so classify reports them
                // as FUNCTION while isMisclassifiedAsTable still lets them stand where a table is
                // expected.
                boolean isTableFunctionCategory = "tableFunctions".equals(entry.getKey());
                // 每个分类是一个函数列表
                if (entry.getValue() instanceof java.util.List<?> functions) {
                    for (Object func : functions) {
                        if (func instanceof Map<?, ?> funcMap) {
                            // Entries with no name field add nothing.
                            Object name = funcMap.get("name");
                            if (name != null) {
                                // Names are stored upper-case so they match normalizeIdentifier
                                // output; for example, a JSON name row_number is stored as
                                // ROW_NUMBER.
                                String upper = ((String) name).toUpperCase();
                                builtInFunctions.add(upper);
                                if (isTableFunctionCategory) {
                                    tableValuedFunctions.add(upper);
                                }
                            }
                        }
                    }
                }
            }

            // 添加窗口函数和聚合函数
            builtInFunctions.addAll(WINDOW_FUNCTIONS);
            // These names are added after the JSON so they are present even if the file omits
            // them; a name that is already present is simply kept once.
            builtInFunctions.addAll(AGGREGATE_FUNCTIONS);
        } catch (IOException e) {
            // Only I/O failures are handled here; after one, the function set holds just the fixed
            // window and aggregate names and tableValuedFunctions stays empty.
            log.warn("[SqlIdentifierClassifier] Failed to load supported-functions.json: {}", e.getMessage());
            // 加载失败时，至少使用硬编码的窗口函数和聚合函数
            builtInFunctions.addAll(WINDOW_FUNCTIONS);
            builtInFunctions.addAll(AGGREGATE_FUNCTIONS);
        }
    }

    /**
     * 标识符类型枚举
     */
    public enum IdentifierType {
        /**
         * 内置函数名（如 ROW_NUMBER, SUM 等）
         */
        FUNCTION,

        /**
         * 列名或字段名
         */
        COLUMN,

        /**
         * 表别名（FROM/JOIN 后的别名）
         */
        TABLE_ALIAS,

        /**
         * CTE 名称（WITH 子句定义）
         */
        CTE_NAME,

        /**
         * SELECT 列表别名
         */
        SELECT_ALIAS,

        /**
         * SQL 关键字
         */
        SQL_KEYWORD,

        /**
         * 未知类型
         */
        UNKNOWN
    }

    /**
     * 分类上下文，用于精确判断标识符类型
     */
    public static class ClassificationContext {
        /**
         * All four sets are looked up with normalized upper-case names, and buildContext fills
         * them that way; a setter may store null, which classify treats like an empty set.
         */
        private Set<String> tableAliases = new HashSet<>();
        private Set<String> cteNames = new HashSet<>();
        private Set<String> selectAliases = new HashSet<>();
        private Set<String> knownColumnNames = new HashSet<>();
        /**
         * Stays false unless it is set, and while it is false classify never returns COLUMN, even
         * for a known column name.
         */
        private boolean hasKnownTables = false;

        public Set<String> getTableAliases() {
            return tableAliases;
        }

        public void setTableAliases(Set<String> tableAliases) {
            this.tableAliases = tableAliases;
        }

        public Set<String> getCteNames() {
            return cteNames;
        }

        public void setCteNames(Set<String> cteNames) {
            this.cteNames = cteNames;
        }

        public Set<String> getSelectAliases() {
            return selectAliases;
        }

        public void setSelectAliases(Set<String> selectAliases) {
            this.selectAliases = selectAliases;
        }

        public Set<String> getKnownColumnNames() {
            return knownColumnNames;
        }

        public void setKnownColumnNames(Set<String> knownColumnNames) {
            this.knownColumnNames = knownColumnNames;
        }

        public boolean hasKnownTables() {
            return hasKnownTables;
        }

        public void setHasKnownTables(boolean hasKnownTables) {
            this.hasKnownTables = hasKnownTables;
        }
    }

    /**
     * 分类一个标识符
     *
     * <p>分类优先级：</p>
     * <ol>
     *   <li>SQL 关键字</li>
     *   <li>内置函数（从 supported-functions.json 加载）</li>
     *   <li>CTE 名称（在上下文中）</li>
     *   <li>表别名</li>
     *   <li>SELECT 别名</li>
     *   <li>已知列名</li>
     *   <li>未知（可能是表名或其他）</li>
     * </ol>
     *
     * @param identifier 标识符字符串
     * @param context    分类上下文（可选，null 时仅基于关键字和内置函数分类）
     * @return 标识符类型
     */
    public IdentifierType classify(String identifier, ClassificationContext context) {
        // Null and blank input return here and never reach normalizeIdentifier, which would throw
        // on null.
        if (identifier == null || identifier.isBlank()) {
            return IdentifierType.UNKNOWN;
        }

        // Backticks and double quotes are removed anywhere in the string and the result is
        // upper-cased with Locale.ROOT, so `order_id` and "Order_Id" both become ORDER_ID.
        String upper = normalizeIdentifier(identifier);

        // 1. SQL 关键字检查
        if (SQL_KEYWORDS.contains(upper)) {
            // Keywords are checked before functions: IF, NULLIF and COALESCE are in the keyword
            // set, so they come back as SQL_KEYWORD even if the JSON lists them as functions.
            return IdentifierType.SQL_KEYWORD;
        }

        // 2. 内置函数检查
        if (builtInFunctions.contains(upper)) {
            return IdentifierType.FUNCTION;
        }

        // 3. 基于上下文进一步分类
        if (context != null) {
            // 3.1 CTE 名称检查
            if (context.getCteNames() != null && context.getCteNames().contains(upper)) {
                // The context checks run in the order CTE, table alias, SELECT alias, column, and
                // a name found in several sets takes the first match; for example, a CTE name also
                // used as a table alias is reported as CTE_NAME.
                return IdentifierType.CTE_NAME;
            }

            // 3.2 表别名检查
            if (context.getTableAliases() != null && context.getTableAliases().contains(upper)) {
                return IdentifierType.TABLE_ALIAS;
            }

            // 3.3 SELECT 别名检查
            if (context.getSelectAliases() != null && context.getSelectAliases().contains(upper)) {
                return IdentifierType.SELECT_ALIAS;
            }

            // 3.4 已知列名检查（只有在已知表上下文时才判断为列名）
            if (context.getKnownColumnNames() != null && context.getKnownColumnNames().contains(upper)) {
                // 只有在有已知表时，才可以安全地认为它是列名
                if (context.hasKnownTables()) {
                    // Needs both a known column name and hasKnownTables; a column name seen with
                    // no matching real table falls through to UNKNOWN.
                    return IdentifierType.COLUMN;
                }
            }
        }

        // UNKNOWN covers real table names and unknown columns; when context is null, it also
        // covers any name that is neither a keyword nor a function.
        return IdentifierType.UNKNOWN;
    }

    /**
     * 判断一个标识符是否可能被误判为表名
     *
     * <ul>
     *   <li>表值函数：返回 false</li>
     *   <li>SQL 关键字、内置函数、CTE 名称、表别名、SELECT 别名：返回 true</li>
     *   <li>其他情况：返回 false（未知标识符可能是真实表名）</li>
     * </ul>
     *
     * @param identifier 标识符字符串
     * @param context    分类上下文
     * @return true 表示该标识符可能被误判为表名
     */
    public boolean isMisclassifiedAsTable(String identifier, ClassificationContext context) {
        // Table-valued functions are checked before classify, which would report them as FUNCTION
        // and so count them as misclassified. A null identifier skips this check, and classify
        // then returns UNKNOWN, which gives false.
        if (identifier != null && tableValuedFunctions.contains(normalizeIdentifier(identifier))) {
            return false;
        }
        IdentifierType type = classify(identifier, context);
        // UNKNOWN and COLUMN both give false, so a name that is only a known column is not
        // reported here; isColumnNameClash covers that case.
        return type == IdentifierType.FUNCTION
            || type == IdentifierType.TABLE_ALIAS
            || type == IdentifierType.CTE_NAME
            || type == IdentifierType.SELECT_ALIAS
            || type == IdentifierType.SQL_KEYWORD;
    }

    /**
     * 判断一个标识符是否是已知列名
     *
     * @param identifier 标识符字符串
     * @param context    分类上下文
     * @return true 表示该标识符是列名
     */
    public boolean isColumnNameClash(String identifier, ClassificationContext context) {
        // True only when classify reaches the column step: the name is not a keyword, function,
        // CTE name or alias, it is a known column, and hasKnownTables is set.
        IdentifierType type = classify(identifier, context);
        return type == IdentifierType.COLUMN;
    }

    /**
     * 获取分类结果的简短描述
     *
     * @param identifier 标识符字符串
     * @param context    分类上下文
     * @return 分类描述
     */
    public String getClassificationDescription(String identifier, ClassificationContext context) {
        IdentifierType type = classify(identifier, context);
        // The switch expression over the enum has no default, so adding an IdentifierType constant
        // without a matching case here stops compilation.
        return switch (type) {
            case FUNCTION -> "内置函数名";
            case COLUMN -> "已知列名";
            case TABLE_ALIAS -> "表别名";
            case CTE_NAME -> "CTE 名称";
            case SELECT_ALIAS -> "SELECT 列别名";
            case SQL_KEYWORD -> "SQL 关键字";
            case UNKNOWN -> "未知标识符";
        };
    }

    /**
     * 检查标识符是否是内置函数
     *
     * @param identifier 标识符字符串
     * @return true 表示是内置函数
     */
    public boolean isBuiltInFunction(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return false;
        }
        // Keywords are not checked first, unlike in classify, so a name in both the keyword and
        // function sets is reported here as a built-in function.
        return builtInFunctions.contains(normalizeIdentifier(identifier));
    }

    /**
     * 获取所有内置函数
     *
     * @return 内置函数集合的只读视图
     */
    public Set<String> getBuiltInFunctions() {
        // A read-only view over the live set rather than a copy: callers cannot change it, but
        // they see its current contents.
        return java.util.Collections.unmodifiableSet(builtInFunctions);
    }

    /**
     * 从 SQL 和已知表结构构建分类上下文
     *
     * <p>提供两种方式：
     * <ul>
     *   <li>传入完整 SQL：解析 WITH 子句和 FROM/JOIN 子句构建上下文</li>
     *   <li>仅传入已知表结构：构建基础上下文（只包含已知列名）</li>
     * </ul>
     *
     * @param sql          要解析的 SQL 语句（可选，null 时只构建基础上下文）
     * @param knownSchemas 已知的表结构
     * @return 分类上下文
     */
    public ClassificationContext buildContext(String sql, Map<String, AgentContext.TableSchema> knownSchemas) {
        // This base context holds only known columns, with no aliases and hasKnownTables false; it
        // is returned only when sql is blank or parsing fails, because the AST overload builds its
        // own.
        ClassificationContext context = buildBaseContext(knownSchemas);

        // 如果提供了 SQL，尝试解析
        if (sql != null && !sql.isBlank()) {
            try {
                // Leading SET statements and one trailing semicolon are removed first; for
                // example, "SET a=1; SELECT x FROM t;" is parsed as "SELECT x FROM t".
                net.sf.jsqlparser.statement.Statement stmt = net.sf.jsqlparser.parser.CCJSqlParserUtil.parse(extractMainSql(sql));
                return buildContext(stmt, knownSchemas);
            } catch (JSQLParserException e) {
                // Parse errors are logged at debug level and swallowed; the returned context then
                // cannot yield COLUMN, because hasKnownTables stays false.
                log.debug("[SqlIdentifierClassifier] Failed to parse SQL for context building: {}", e.getMessage());
                // SQL 解析失败时，返回基础上下文
            }
        }

        return context;
    }

    /**
     * 从已解析的 AST 构建分类上下文
     *
     * <p>从 WITH 子句提取 CTE 名称，从 FROM/JOIN 提取表别名，从 SELECT 列表提取列别名，
     * 并结合调用方提供的已知 schema 判断是否存在真实表语境。</p>
     *
     * @param stmt         已解析的 AST
     * @param knownSchemas 已知的表结构
     * @return 分类上下文
     */
    public ClassificationContext buildContext(net.sf.jsqlparser.statement.Statement stmt,
                                              Map<String, AgentContext.TableSchema> knownSchemas) {
        ClassificationContext context = buildBaseContext(knownSchemas);

        // A null statement gives only the base context, the same result as a failed parse.
        if (stmt == null) {
            return context;
        }

        // CTE names stay lower-case here for the table-name subtraction below, and a separate
        // upper-cased copy is stored for the context lookups.
        Set<String> cteNamesLower = extractCteNames(stmt);
        context.setCteNames(toUppercaseSet(cteNamesLower));
        // Only the alias names are used; the alias-to-table values from extractTableAliases are
        // dropped.
        context.setTableAliases(toUppercaseSet(extractTableAliases(stmt).keySet()));
        context.setSelectAliases(toUppercaseSet(extractSelectAliases(stmt)));

        Set<String> referencedTablesLower = extractTableNames(stmt);
        // CTE names are removed so that a CTE named like a schema key does not count as a real
        // table; with WITH orders AS (SELECT 1) SELECT * FROM orders and schema key orders, orders
        // is removed and gives no match.
        referencedTablesLower.removeAll(cteNamesLower);
        // True when at least one referenced non-CTE table name matches a schema key.
        context.setHasKnownTables(hasKnownRealTableContext(referencedTablesLower, knownSchemas));

        return context;
    }

    /**
     * 生成修正建议，说明标识符的实际分类并指导补 FROM/CTE/alias。
     */
    public String buildMisclassificationSuggestion(String identifier, ClassificationContext context) {
        String description = getClassificationDescription(identifier, context);
        // Embeds the identifier exactly as passed, not normalized, so the caller's quotes and case
        // appear in the message.
        return "不要把该标识符当表名；'" + identifier + "' 实际上是" + description
            + "，应补齐真实 FROM / CTE / alias 关系并重写 SQL。";
    }

    /**
     * 从已知表结构构建基础上下文（不解析 SQL）
     */
    private ClassificationContext buildBaseContext(Map<String, AgentContext.TableSchema> knownSchemas) {
        ClassificationContext context = new ClassificationContext();
        // Null schemas are treated as an empty map, which gives an empty column set.
        Map<String, AgentContext.TableSchema> normalizedSchemas = knownSchemas != null ? knownSchemas : Map.of();

        Set<String> knownColumnNames = new HashSet<>();
        for (AgentContext.TableSchema schema : normalizedSchemas.values()) {
            // A schema with null columns is skipped entirely, so its partition columns are not
            // collected either.
            if (schema == null || schema.getColumns() == null) {
                continue;
            }
            for (String col : schema.getColumns().keySet()) {
                // Column and partition names are normalized the same way as identifiers in
                // classify, so the lookups match.
                knownColumnNames.add(normalizeIdentifier(col));
            }
            if (schema.getPartitionColumns() != null) {
                for (String partitionCol : schema.getPartitionColumns()) {
                    knownColumnNames.add(normalizeIdentifier(partitionCol));
                }
            }
        }
        context.setKnownColumnNames(knownColumnNames);

        return context;
    }

    /**
     * Returns false when either input is null or empty; otherwise it lower-cases the schema keys
     * and looks for any exact match with the already lower-cased referenced names.
     */
    private boolean hasKnownRealTableContext(Set<String> referencedTablesLower, Map<String, AgentContext.TableSchema> knownSchemas) {
        if (referencedTablesLower == null || referencedTablesLower.isEmpty()
                || knownSchemas == null || knownSchemas.isEmpty()) {
            return false;
        }

        Set<String> knownTableNames = new HashSet<>();
        for (String tableName : knownSchemas.keySet()) {
            knownTableNames.add(tableName.toLowerCase(Locale.ROOT));
        }
        return referencedTablesLower.stream().anyMatch(knownTableNames::contains);
    }

    /**
     * 从 SQL 语句提取 CTE 名称
     */
    private Set<String> extractCteNames(net.sf.jsqlparser.statement.Statement stmt) {
        Set<String> cteNames = new HashSet<>();

        try {
            // Only a Select can carry a WITH list here; other statement kinds give an empty set.
            if (stmt instanceof net.sf.jsqlparser.statement.select.Select select) {
                List<net.sf.jsqlparser.statement.select.WithItem<?>> withItems = select.getWithItemsList();
                if (withItems != null) {
                    for (net.sf.jsqlparser.statement.select.WithItem<?> item : withItems) {
                        if (item.getAlias() != null && item.getAlias().getName() != null) {
                            cteNames.add(item.getAlias().getName().toLowerCase(Locale.ROOT));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure partway through the WITH list keeps the names collected so far and logs at
            // debug level.
            log.debug("[SqlIdentifierClassifier] Failed to extract CTE names: {}", e.getMessage());
        }

        return cteNames;
    }

    /**
     * 从 SQL 语句提取表名
     */
    private Set<String> extractTableNames(net.sf.jsqlparser.statement.Statement stmt) {
        try {
            // Table names come from re-parsing the statement's printed SQL, not from walking the
            // given AST; any failure returns an empty set, which makes hasKnownTables false.
            Set<String> tables = net.sf.jsqlparser.util.TablesNamesFinder.findTables(stmt.toString());
            Set<String> normalizedTables = new HashSet<>();
            for (String table : tables) {
                normalizedTables.add(table.toLowerCase(Locale.ROOT));
            }
            return normalizedTables;
        } catch (Exception e) {
            log.debug("[SqlIdentifierClassifier] Failed to extract table names: {}", e.getMessage());
            return java.util.Collections.emptySet();
        }
    }

    /**
     * 从 AST 提取表别名到真实表名的映射
     */
    private Map<String, String> extractTableAliases(net.sf.jsqlparser.statement.Statement stmt) {
        Map<String, String> aliases = new HashMap<>();

        try {
            if (stmt instanceof net.sf.jsqlparser.statement.select.Select select) {
                // Keys are lower-case alias names; values are the lower-case table name, or the
                // marker __subquery__ for a parenthesized subquery.
                extractAliasesFromSelect(select, aliases);
            }
        } catch (Exception e) {
            log.debug("[SqlIdentifierClassifier] Failed to extract table aliases: {}", e.getMessage());
        }

        return aliases;
    }

    /**
     * 从 SELECT 语句提取别名
     */
    private void extractAliasesFromSelect(net.sf.jsqlparser.statement.select.Select select,
                                          Map<String, String> aliases) {
        net.sf.jsqlparser.statement.select.PlainSelect plainSelect = null;
        if (select instanceof net.sf.jsqlparser.statement.select.PlainSelect) {
            plainSelect = (net.sf.jsqlparser.statement.select.PlainSelect) select;
        } else if (select instanceof net.sf.jsqlparser.statement.select.SetOperationList setOp) {
            // For a set operation such as UNION, only the first branch is inspected, so aliases in
            // later branches are not collected.
            if (!setOp.getSelects().isEmpty()
                    && setOp.getSelects().get(0) instanceof net.sf.jsqlparser.statement.select.PlainSelect) {
                plainSelect = (net.sf.jsqlparser.statement.select.PlainSelect) setOp.getSelects().get(0);
            }
        }

        // Other Select shapes, including a set operation whose first branch is not a PlainSelect,
        // yield no aliases.
        if (plainSelect == null) {
            return;
        }

        // FROM 子句
        net.sf.jsqlparser.statement.select.FromItem fromItem = plainSelect.getFromItem();
        // Only the top-level FROM item and JOINs of this one select are read; aliases inside
        // nested subqueries are not collected.
        if (fromItem instanceof net.sf.jsqlparser.schema.Table table) {
            // A table with no alias adds nothing, so a bare table name never becomes a
            // TABLE_ALIAS.
            if (table.getAlias() != null && table.getAlias().getName() != null) {
                aliases.put(table.getAlias().getName().toLowerCase(Locale.ROOT),
                    table.getName().toLowerCase(Locale.ROOT));
            }
        } else if (fromItem instanceof net.sf.jsqlparser.statement.select.ParenthesedSelect) {
            // 子查询别名
            if (fromItem.getAlias() != null && fromItem.getAlias().getName() != null) {
                // A subquery alias is recorded with a marker value because there is no single
                // table behind it.
                aliases.put(fromItem.getAlias().getName().toLowerCase(Locale.ROOT), "__subquery__");
            }
        }

        // JOIN 子句
        if (plainSelect.getJoins() == null) {
            return;
        }

        // Join items follow the same rules as the FROM item; a later alias with the same name
        // replaces the earlier map entry, which leaves the key set unchanged.
        for (net.sf.jsqlparser.statement.select.Join join : plainSelect.getJoins()) {
            net.sf.jsqlparser.statement.select.FromItem joinItem = join.getFromItem();
            if (joinItem instanceof net.sf.jsqlparser.schema.Table joinTable) {
                if (joinTable.getAlias() != null && joinTable.getAlias().getName() != null) {
                    aliases.put(joinTable.getAlias().getName().toLowerCase(Locale.ROOT),
                        joinTable.getName().toLowerCase(Locale.ROOT));
                }
            } else if (joinItem instanceof net.sf.jsqlparser.statement.select.ParenthesedSelect) {
                if (joinItem.getAlias() != null && joinItem.getAlias().getName() != null) {
                    aliases.put(joinItem.getAlias().getName().toLowerCase(Locale.ROOT), "__subquery__");
                }
            }
        }
    }

    /**
     * 从 AST 提取 SELECT 列表中的别名
     */
    private Set<String> extractSelectAliases(net.sf.jsqlparser.statement.Statement stmt) {
        Set<String> aliases = new HashSet<>();

        try {
            if (stmt instanceof net.sf.jsqlparser.statement.select.Select select) {
                collectSelectAliases(select, aliases);
            }
        } catch (Exception e) {
            log.debug("[SqlIdentifierClassifier] Failed to extract SELECT aliases: {}", e.getMessage());
        }

        return aliases;
    }

    private void collectSelectAliases(net.sf.jsqlparser.statement.select.Select select, Set<String> aliases) {
        if (select == null) {
            return;
        }

        if (select instanceof net.sf.jsqlparser.statement.select.PlainSelect plainSelect) {
            collectSelectAliasesFromPlainSelect(plainSelect, aliases);
            return;
        }

        if (select instanceof net.sf.jsqlparser.statement.select.SetOperationList setOp) {
            // Unlike table aliases, SELECT aliases are gathered from every branch of a set
            // operation, recursing into nested set operations.
            for (net.sf.jsqlparser.statement.select.Select child : setOp.getSelects()) {
                collectSelectAliases(child, aliases);
            }
        }
    }

    private void collectSelectAliasesFromPlainSelect(net.sf.jsqlparser.statement.select.PlainSelect select,
                                                     Set<String> aliases) {
        if (select.getSelectItems() == null) {
            return;
        }

        for (net.sf.jsqlparser.statement.select.SelectItem<?> item : select.getSelectItems()) {
            // Select items with no alias, such as plain column references, add nothing.
            if (item.getAlias() != null && item.getAlias().getName() != null) {
                aliases.add(item.getAlias().getName().toLowerCase(Locale.ROOT));
            }
        }
    }

    private Set<String> toUppercaseSet(Collection<String> values) {
        Set<String> normalized = new HashSet<>();
        // Null input gives an empty set; each value gets the same quote stripping and upper-casing
        // as identifiers in classify.
        if (values == null) {
            return normalized;
        }
        for (String value : values) {
            normalized.add(normalizeIdentifier(value));
        }
        return normalized;
    }

    /**
     * 从 SQL 语句提取主语句
     */
    private String extractMainSql(String sql) {
        // Only one trailing semicolon is removed, and that happens before the SET loop, so the
        // text handed to the parser does not end in a separator.
        String cleaned = sql.trim();

        // 移除末尾分号
        if (cleaned.endsWith(";")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }

        // 移除开头的 SET 语句
        while (cleaned.toUpperCase(Locale.ROOT).startsWith("SET ")) {
            // Each pass drops one leading statement that starts with "SET " (with a space) up to
            // its first semicolon. A SET with no semicolon after it, or with its semicolon as the
            // last character, stops the loop and is returned as it is.
            int semicolonIdx = cleaned.indexOf(';');
            if (semicolonIdx < 0 || semicolonIdx >= cleaned.length() - 1) {
                break;
            }
            cleaned = cleaned.substring(semicolonIdx + 1).trim();
        }

        return cleaned;
    }

    /**
     * 标准化标识符：移除引号，转大写
     */
    private String normalizeIdentifier(String identifier) {
        // 移除反引号和双引号
        return identifier.replace("`", "").replace("\"", "").trim().toUpperCase(Locale.ROOT);
    }
}
