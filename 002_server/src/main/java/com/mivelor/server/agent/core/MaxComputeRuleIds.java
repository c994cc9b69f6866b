/*
 * Defines string constants that act as stable identifiers for MaxCompute SQL checks, plus a set of
 * ODPS error code strings. The check IDs follow a dotted "mc.<category>.<snake_case>" pattern, and
 * the constants are grouped by category: ddl, dialect, dml, dql, limit, func, type and vector. The
 * class is final with a private constructor, so it cannot be instantiated or subclassed. Every
 * member is a compile-time String constant, which Java inlines into the classes that reference it,
 * so changing a value takes effect only after those classes are recompiled.
 */
package com.mivelor.server.agent.core;

/** Stable rule IDs for MaxCompute checks and ODPS error codes. */
public final class MaxComputeRuleIds {

    /**
     * The private constructor blocks instantiation, because the class holds no instance state and
     * exists only for its static constants.
     */
    private MaxComputeRuleIds() {}

    /**
     * DDL group: each value is the constant name lowercased, with the category segment turned into
     * "mc.ddl.". Only the string value is the identifier, so changing a value changes the ID while
     * code that uses the Java name keeps compiling.
     */
    public static final String MC_DDL_AUTO_INCREMENT = "mc.ddl.auto_increment";
    public static final String MC_DDL_PRIMARY_KEY = "mc.ddl.primary_key";
    public static final String MC_DDL_FOREIGN_KEY = "mc.ddl.foreign_key";
    public static final String MC_DDL_UNIQUE_CONSTRAINT = "mc.ddl.unique_constraint";
    public static final String MC_DDL_CREATE_INDEX = "mc.ddl.create_index";
    public static final String MC_DDL_ALTER_COLUMN_TYPE = "mc.ddl.alter_column_type";
    public static final String MC_DDL_DEFAULT_VALUE = "mc.ddl.default_value";
    public static final String MC_DDL_TRUNCATE_TABLE = "mc.ddl.truncate_table";
    public static final String MC_DDL_CREATE_TEMPORARY_TABLE = "mc.ddl.create_temporary_table";
    public static final String MC_DDL_PARTITION_MAX_LEVELS = "mc.ddl.partition_max_levels";
    /**
     * Numbers inside a name such as 128 or 1200 are plain text in the ID string. No code in this
     * class parses them or checks them against anything.
     */
    public static final String MC_DDL_COLUMN_NAME_MAX_128 = "mc.ddl.column_name_max_128";
    public static final String MC_DDL_MAX_COLUMNS_1200 = "mc.ddl.max_columns_1200";

    /**
     * Dialect group: each name pairs a dialect tag as written (mysql, pg, spark, hive, standard)
     * with the construct it refers to, all under the "mc.dialect." prefix.
     */
    public static final String MC_DIALECT_MYSQL_BACKTICK_QUOTE = "mc.dialect.mysql_backtick_quote";
    public static final String MC_DIALECT_MYSQL_LIMIT_COMMA = "mc.dialect.mysql_limit_comma";
    public static final String MC_DIALECT_MYSQL_ON_DUPLICATE_KEY = "mc.dialect.mysql_on_duplicate_key";
    public static final String MC_DIALECT_MYSQL_REPLACE_INTO = "mc.dialect.mysql_replace_into";
    public static final String MC_DIALECT_MYSQL_IF_FUNCTION = "mc.dialect.mysql_if_function";
    public static final String MC_DIALECT_PG_SIMILAR_TO = "mc.dialect.pg_similar_to";
    public static final String MC_DIALECT_PG_ARRAY_AGG = "mc.dialect.pg_array_agg";
    public static final String MC_DIALECT_PG_STRING_AGG = "mc.dialect.pg_string_agg";
    public static final String MC_DIALECT_PG_GENERATE_SERIES = "mc.dialect.pg_generate_series";
    public static final String MC_DIALECT_PG_LATERAL_JOIN = "mc.dialect.pg_lateral_join";
    public static final String MC_DIALECT_SPARK_COLLECT_LIST = "mc.dialect.spark_collect_list";
    public static final String MC_DIALECT_SPARK_EXPLODE = "mc.dialect.spark_explode";
    /**
     * This value differs from mc.dql.lateral_view below, so the two are separate IDs even though
     * their names overlap.
     */
    public static final String MC_DIALECT_HIVE_LATERAL_VIEW = "mc.dialect.hive_lateral_view";
    public static final String MC_DIALECT_STANDARD_BOOLEAN_LITERAL = "mc.dialect.standard_boolean_literal";
    public static final String MC_DIALECT_MYSQL_DATE_FORMAT_PATTERNS = "mc.dialect.mysql_date_format_patterns";
    public static final String MC_DIALECT_STANDARD_INFORMATION_SCHEMA = "mc.dialect.standard_information_schema";
    /**
     * This value is distinct from mc.func.group_concat further down, so the two IDs do not collide
     * in string comparisons.
     */
    public static final String MC_DIALECT_MYSQL_GROUP_CONCAT = "mc.dialect.mysql_group_concat";
    public static final String MC_DIALECT_MYSQL_AUTO_COMMIT = "mc.dialect.mysql_auto_commit";

    /**
     * DML group, under the "mc.dml." prefix.
     */
    public static final String MC_DML_INSERT_VALUES_LIMIT = "mc.dml.insert_values_limit";
    public static final String MC_DML_INSERT_OVERWRITE = "mc.dml.insert_overwrite";
    public static final String MC_DML_UPDATE_DELETE_TRANSACTIONAL = "mc.dml.update_delete_transactional";
    public static final String MC_DML_MERGE_INTO_SYNTAX = "mc.dml.merge_into_syntax";
    public static final String MC_DML_VIEW_NOT_WRITABLE = "mc.dml.view_not_writable";
    public static final String MC_DML_MULTI_INSERT_MAX_256 = "mc.dml.multi_insert_max_256";

    /**
     * DQL group, under the "mc.dql." prefix. This is the largest group in the class, with twenty
     * constants.
     */
    public static final String MC_DQL_ALIAS_SINGLE_QUOTE = "mc.dql.alias_single_quote";
    public static final String MC_DQL_NATURAL_JOIN = "mc.dql.natural_join";
    public static final String MC_DQL_USING_JOIN = "mc.dql.using_join";
    public static final String MC_DQL_CROSS_JOIN_NO_MAPJOIN = "mc.dql.cross_join_no_mapjoin";
    public static final String MC_DQL_LIMIT_OFFSET = "mc.dql.limit_offset";
    public static final String MC_DQL_ILIKE = "mc.dql.ilike";
    public static final String MC_DQL_DISTINCT_ON = "mc.dql.distinct_on";
    public static final String MC_DQL_PG_TYPE_CAST = "mc.dql.pg_type_cast";
    public static final String MC_DQL_QUALIFY = "mc.dql.qualify";
    public static final String MC_DQL_GROUPBY_NON_AGG = "mc.dql.groupby_non_agg";
    public static final String MC_DQL_SEMI_JOIN = "mc.dql.semi_join";
    public static final String MC_DQL_MAPJOIN_HINT = "mc.dql.mapjoin_hint";
    public static final String MC_DQL_SKEWJOIN_HINT = "mc.dql.skewjoin_hint";
    /**
     * This ID is separate from mc.dialect.hive_lateral_view because the two string values differ.
     */
    public static final String MC_DQL_LATERAL_VIEW = "mc.dql.lateral_view";
    public static final String MC_DQL_WINDOW_KEYWORD = "mc.dql.window_keyword";
    public static final String MC_DQL_TABLESAMPLE = "mc.dql.tablesample";
    public static final String MC_DQL_PIVOT_UNPIVOT = "mc.dql.pivot_unpivot";
    public static final String MC_DQL_CTE_RECURSIVE = "mc.dql.cte_recursive";
    public static final String MC_DQL_ALIAS_WITH_SPACE = "mc.dql.alias_with_space";
    public static final String MC_DQL_JOIN_ON_CONSTANT = "mc.dql.join_on_constant";

    /**
     * Limit group: the size, count or time suffixes (2mb, 10000, 72h and so on) appear in both the
     * constant name and its value. Here too they are only identifier text, not configurable
     * values.
     */
    public static final String MC_LIMIT_SQL_LENGTH_2MB = "mc.limit.sql_length_2mb";
    public static final String MC_LIMIT_SELECT_OUTPUT_10000 = "mc.limit.select_output_10000";
    public static final String MC_LIMIT_UNION_ALL_MAX_256 = "mc.limit.union_all_max_256";
    public static final String MC_LIMIT_MAPJOIN_MAX_128_TABLES = "mc.limit.mapjoin_max_128_tables";
    public static final String MC_LIMIT_MAPJOIN_MEMORY_512MB = "mc.limit.mapjoin_memory_512mb";
    public static final String MC_LIMIT_IN_PARAMS_1024 = "mc.limit.in_params_1024";
    public static final String MC_LIMIT_PARTITION_QUERY_MAX_10000 = "mc.limit.partition_query_max_10000";
    public static final String MC_LIMIT_PARTITION_SUBQUERY_1000 = "mc.limit.partition_subquery_1000";
    public static final String MC_LIMIT_EXECUTION_PLAN_1MB = "mc.limit.execution_plan_1mb";
    public static final String MC_LIMIT_MAX_JOB_TIME_72H = "mc.limit.max_job_time_72h";
    public static final String MC_LIMIT_CELL_MAX_8MB = "mc.limit.cell_max_8mb";
    public static final String MC_LIMIT_PARTITION_MAX_60000 = "mc.limit.partition_max_60000";

    /**
     * Function group: several values use an "a_to_b" form, naming two functions. The rest name a
     * single function or syntax form.
     */
    public static final String MC_FUNC_NOW_TO_GETDATE = "mc.func.now_to_getdate";
    public static final String MC_FUNC_CURDATE_TO_GETDATE = "mc.func.curdate_to_getdate";
    public static final String MC_FUNC_IFNULL_TO_NVL = "mc.func.ifnull_to_nvl";
    public static final String MC_FUNC_ISNULL_TO_NVL = "mc.func.isnull_to_nvl";
    public static final String MC_FUNC_DATE_FORMAT = "mc.func.date_format";
    public static final String MC_FUNC_STR_TO_DATE = "mc.func.str_to_date";
    public static final String MC_FUNC_DATE_SUB = "mc.func.date_sub";
    public static final String MC_FUNC_DATE_ADD_MYSQL = "mc.func.date_add_mysql";
    public static final String MC_FUNC_DATEDIFF_SYNTAX = "mc.func.datediff_syntax";
    public static final String MC_FUNC_DATE_TRUNC = "mc.func.date_trunc";
    public static final String MC_FUNC_JSON_EXTRACT = "mc.func.json_extract";
    public static final String MC_FUNC_JSON_ARROW = "mc.func.json_arrow";
    public static final String MC_FUNC_SUBSTRING_FROM_FOR = "mc.func.substring_from_for";
    /**
     * Shares a name stem with mc.dialect.mysql_group_concat, but the values differ, so they are
     * two IDs.
     */
    public static final String MC_FUNC_GROUP_CONCAT = "mc.func.group_concat";
    public static final String MC_FUNC_PERCENTILE_BIGINT = "mc.func.percentile_bigint";
    public static final String MC_FUNC_CONCAT_PIPE = "mc.func.concat_pipe";
    public static final String MC_FUNC_EXTRACT = "mc.func.extract";
    public static final String MC_FUNC_CURRENT_TIMESTAMP = "mc.func.current_timestamp";
    public static final String MC_FUNC_INTERVAL_SYNTAX = "mc.func.interval_syntax";
    public static final String MC_FUNC_FORMAT_PATTERN = "mc.func.format_pattern";

    /**
     * Type group, under the "mc.type." prefix. Like the function group, several values use the
     * "a_to_b" form.
     */
    public static final String MC_TYPE_INT_TO_BIGINT = "mc.type.int_to_bigint";
    public static final String MC_TYPE_FLOAT_TO_DOUBLE = "mc.type.float_to_double";
    public static final String MC_TYPE_VARCHAR_TO_STRING = "mc.type.varchar_to_string";
    public static final String MC_TYPE_TINYINT_NEEDS_ODPS2 = "mc.type.tinyint_needs_odps2";
    public static final String MC_TYPE_DATETIME_FORMAT = "mc.type.datetime_format";
    public static final String MC_TYPE_BOOLEAN_NO_ARITHMETIC = "mc.type.boolean_no_arithmetic";
    public static final String MC_TYPE_INTEGER_DIVISION = "mc.type.integer_division";
    public static final String MC_TYPE_DATE_DATETIME_COMPARISON = "mc.type.date_datetime_comparison";

    /**
     * Vector group, under the "mc.vector." prefix. It has three constants, the smallest group in
     * the class.
     */
    public static final String MC_VECTOR_NON_FLOAT_ELEMENT = "mc.vector.non_float_element";
    public static final String MC_VECTOR_DIMENSION_OUT_OF_RANGE = "mc.vector.dimension_out_of_range";
    public static final String MC_VECTOR_SEARCH_DISTANCE_ENUM_QUOTED = "mc.vector.search_distance_enum_quoted";

    /**
     * ODPS error codes use a different form from the check IDs: an uppercase "ODPS-" followed by
     * seven digits, with no "mc." prefix. Each constant name swaps the hyphen for an underscore,
     * because hyphens are not legal in Java identifiers.
     */
    public static final String ODPS_0010000 = "ODPS-0010000";
    public static final String ODPS_0110042 = "ODPS-0110042";
    public static final String ODPS_0110061 = "ODPS-0110061";
    public static final String ODPS_0121096 = "ODPS-0121096";
    public static final String ODPS_0123031 = "ODPS-0123031";
    public static final String ODPS_0123091 = "ODPS-0123091";
    public static final String ODPS_0123144 = "ODPS-0123144";
    public static final String ODPS_0130013 = "ODPS-0130013";
    public static final String ODPS_0130071 = "ODPS-0130071";
    public static final String ODPS_0130241 = "ODPS-0130241";
    public static final String ODPS_0130252 = "ODPS-0130252";
    public static final String ODPS_0420095 = "ODPS-0420095";
    /**
     * The error code constants are listed in ascending numeric order, though nothing in this class
     * depends on that order.
     */
    public static final String ODPS_1850001 = "ODPS-1850001";
}
