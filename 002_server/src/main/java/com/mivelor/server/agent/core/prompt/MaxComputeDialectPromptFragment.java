/*
 * Supplies the MaxCompute SQL dialect rules as two fixed prompt texts, one Chinese and one
 * English, which the static getters return unchanged. The class holds only constants and cannot be
 * instantiated. The MAPJOIN memory limit is also exposed as separate public constants whose
 * wording matches the sentence inside each rule block, so a change to that limit must be made in
 * four places.
 */
package com.mivelor.server.agent.core.prompt;

/**
 * MaxCompute (ODPS SQL) 方言关键规则的系统提示片段。
 *
 * <p>调整时同步更新两个语言版本。
 */
public final class MaxComputeDialectPromptFragment {

    /**
     * This is a text block, so indentation common to all lines is stripped and, with the closing
     * quotes on their own line, the text ends in a newline. The MAPJOIN and SKEWJOIN hint comments
     * are ordinary characters inside the string, not Java comments.
     */
    private static final String CORE_RULES_ZH = """
            ### MaxCompute 方言要点（生成 SQL 时遵守）
            **JOIN 写法**
            - 必须显式 `ON` 等值条件：`A JOIN B ON A.id = B.id`；非等值过滤放 WHERE
            - 禁止 `NATURAL JOIN`、`JOIN ... USING(col)`、`FROM a, b WHERE ...`（隐式笛卡尔）
            - 多维表 JOIN 时，小维表建议加 hint（被 hint 的小表加载到内存后合计 ≤ 512MB）：`SELECT /*+ MAPJOIN(d1, d2) */ ... FROM fact f JOIN dim d1 ... JOIN dim d2 ...`
            - 数据倾斜场景可加 `/*+ SKEWJOIN(t(col)) */`
            - 支持 `SEMI JOIN` / `ANTI JOIN`（替代 EXISTS / NOT EXISTS，效率更高）
            **分页与排序**
            - ❌ 不支持 `LIMIT N OFFSET M`；分页用窗口函数：`ROW_NUMBER() OVER (ORDER BY x) AS rn` + 外层 `WHERE rn BETWEEN ...`
            **类型与字符串**
            - ❌ 不支持 PostgreSQL `x::type`；用 `CAST(x AS type)`
            - ❌ 不支持 `ILIKE`；用 `TOLOWER(col) LIKE TOLOWER('...')` 或 `col RLIKE '(?i)...'`
            - ❌ 不支持 `SELECT DISTINCT ON (col)`；用 `ROW_NUMBER()` + `WHERE rn = 1`
            **列别名**
            - ❌ 列别名禁止单引号 `AS '名'`；用裸标识符 `AS 名` 或双引号 `AS "名"`
            - ❌ 别名禁止包含空格
            - ❌ 同一 SELECT 层不能引用刚定义的列别名（如 `SELECT a/b AS ratio, CASE WHEN ratio > 1 ...` 不合法）；需拆成内层 CTE 定义别名，外层再引用
            **数组/Map 展开**
            - 用 `LATERAL VIEW EXPLODE(arr) t AS x` 展开数组（PostgreSQL 的 LATERAL JOIN 不支持）
            **分区表**
            - 分区表查询必须在 WHERE 加分区过滤；分区值取自 `getTablePartitions`，禁止猜测
            """;

    /**
     * The English counterpart keeps the same sections and rule order as CORE_RULES_ZH, so an edit
     * to one block needs the matching edit in the other.
     */
    private static final String CORE_RULES_EN = """
            ### MaxCompute Dialect Essentials (apply when writing SQL)
            **JOIN**
            - Explicit equality `ON` required: `A JOIN B ON A.id = B.id`. Push non-equality filters into WHERE.
            - Not supported: `NATURAL JOIN`, `JOIN ... USING(col)`, `FROM a, b WHERE ...` (implicit Cartesian).
            - For multi-dim joins, hint small dim tables with `SELECT /*+ MAPJOIN(d1, d2) */ ...` (all hinted tables combined must fit in 512MB of memory).
            - For skewed keys: `/*+ SKEWJOIN(t(col)) */`.
            - `SEMI JOIN` / `ANTI JOIN` are supported and preferred over EXISTS / NOT EXISTS.
            **Pagination / Ordering**
            - `LIMIT N OFFSET M` is NOT supported. Use `ROW_NUMBER() OVER (ORDER BY x) AS rn` + outer `WHERE rn BETWEEN ...`.
            **Types / Strings**
            - `x::type` (PostgreSQL) not supported; use `CAST(x AS type)`.
            - `ILIKE` not supported; use `TOLOWER(col) LIKE TOLOWER('...')` or `col RLIKE '(?i)...'`.
            - `SELECT DISTINCT ON (col)` not supported; use `ROW_NUMBER()` + `WHERE rn = 1`.
            **Aliases**
            - Column alias must NOT be single-quoted (`AS '名'`); use bare identifier or `AS "名"`.
            - Aliases must not contain spaces.
            - Column aliases CANNOT be referenced in the same SELECT clause where they are defined (e.g. `SELECT a/b AS ratio, CASE WHEN ratio > 1 ...` is invalid); wrap in an inner CTE and reference the alias in the outer query.
            **Arrays / Maps**
            - Use `LATERAL VIEW EXPLODE(arr) t AS x` (PostgreSQL `LATERAL JOIN` is not supported).
            **Partitioned tables**
            - WHERE clause MUST include a partition predicate. Use values from `getTablePartitions`, never guess.
            """;

    /**
     * 被 MAPJOIN hint 的多张维度表在内存侧加载的建议上限。
     * 规则是这组表加在一起不能超过上限，不是单张表不能超过。
     */
    public static final String MAPJOIN_MEMORY_RULE_ZH = "被 hint 的小表加载到内存后合计 ≤ 512MB";
    /**
     * The text is identical to the parenthetical on the MAPJOIN line of CORE_RULES_EN. For
     * example, two hinted tables of 300MB each, 600MB combined, break the limit even though each
     * table alone is under 512MB.
     */
    public static final String MAPJOIN_MEMORY_RULE_EN = "all hinted tables combined must fit in 512MB of memory";

    /**
     * The private constructor leaves the static members as the only way to use the class.
     */
    private MaxComputeDialectPromptFragment() {
    }

    /**
     * 获取中文版本的 MaxCompute 方言核心规则文本。
     *
     * @return 以 "### MaxCompute ..." 开头的规则文本
     */
    public static String coreRulesZh() {
        // This returns the same immutable String on every call. The trailing newline lets the
        // caller append the next prompt section directly.
        return CORE_RULES_ZH;
    }

    /** 获取英文版本的 MaxCompute 方言核心规则文本。 */
    public static String coreRulesEn() {
        // Like coreRulesZh, this returns the shared constant, which also ends in a newline.
        return CORE_RULES_EN;
    }
}
