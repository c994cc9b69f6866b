/*
 * Checks a tool call's arguments before the tool runs and sorts the problems into blocking errors
 * and non-blocking warnings. validate first runs checks bound to four tool names, then a
 * time-range check on every call, then optional SDK-schema checks that only add warnings. If any
 * error exists, the errors decide the result. quickValidate repeats only the required-argument
 * checks, without format rules. validateOutput compares an output map against a
 * required/properties schema and returns warnings only. Every string argument is read through
 * extractStringArg, which turns other values into their toString form.
 */
package com.mivelor.server.agent.core;

import com.aliyun.odps.agentic.tool.SkillParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * ToolSchemaValidator - 工具输入校验。
 *
 * 职责：工具执行前的输入参数校验，以及可选的输出结构校验。
 *
 * 校验规则：
 * 1. 必填参数检查 — SQL、表名等关键参数非空
 * 2. 参数格式校验 — 表名格式、SQL 语法初步检查
 *
 * 校验失败时调用方应阻止工具执行并返回错误。
 */
@Component
public class ToolSchemaValidator {

    private static final Logger log = LoggerFactory.getLogger(ToolSchemaValidator.class);

    /**
     * SQL 非空且不全是注释检查正则
     */
    private static final Pattern EMPTY_OR_COMMENT_ONLY = Pattern.compile(
            "^\\s*((?>/\\*.*?\\*/)\\s*)*$", Pattern.DOTALL);

    /**
     * 表名格式校验正则（project.schema.table 或 schema.table 或 table）
     */
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile(
            "^[a-zA-Z_][a-zA-Z0-9_]*(\\.[a-zA-Z_][a-zA-Z0-9_]*){0,2}$");

    // ==================== 校验结果 ====================

    /**
     * 校验结果。
     *
     * 支持三种状态：
     * - pass=true：校验通过，无错误无警告
     * - pass=true + warnings：校验通过，但输入格式不标准（仅警告，不阻止）
     * - pass=false：校验失败，必填参数缺失或严重格式错误
     */
    public static class ValidationResult {
        /**
         * The pass flag is stored separately from the two lists, and the lists are kept as passed
         * in, not copied. The factories keep them consistent: fail holds only errors and warn
         * holds only warnings.
         */
        private final boolean pass;
        private final List<String> errors;
        private final List<String> warnings;

        public ValidationResult(boolean pass, List<String> errors, List<String> warnings) {
            this.pass = pass;
            this.errors = errors;
            this.warnings = warnings;
        }

        /**
         * 快速构建通过结果
         */
        public static ValidationResult pass() {
            return new ValidationResult(true, Collections.emptyList(), Collections.emptyList());
        }

        /**
         * 快速构建失败结果
         */
        public static ValidationResult fail(List<String> errors) {
            return new ValidationResult(false, errors, Collections.emptyList());
        }

        /**
         * 快速构建警告结果（通过但带警告）
         */
        public static ValidationResult warn(List<String> warnings) {
            return new ValidationResult(true, Collections.emptyList(), warnings);
        }

        public boolean isPass() {
            return pass;
        }

        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        public boolean hasWarnings() {
            return !warnings.isEmpty();
        }

        public List<String> getErrors() {
            return errors;
        }

        public List<String> getWarnings() {
            return warnings;
        }

        /**
         * 获取阻止执行的原因（第一条错误）
         */
        public String getBlockReason() {
            if (errors.isEmpty()) {
                return null;
            }
            // Only the first error is returned here; any further errors are reachable only through
            // getErrors.
            return errors.get(0);
        }
    }

    // ==================== 输入校验入口 ====================

    /**
     * 校验工具执行输入参数。
     *
     * @param toolName 工具名称
     * @param args     LLM 传入的工具参数
     * @return 校验结果，pass=false 时应阻止执行
     */
    public ValidationResult validate(String toolName, Map<String, Object> args) {
        // Runs with no SDK schema, so only the tool-specific and time-range checks apply.
        return validate(toolName, args, null);
    }

    /**
     * 校验工具执行输入参数：在必填参数/格式校验的基础上，额外按 SDK schema 做一轮检查。
     *
     * <ol>
     *   <li>executeQuery/executeSqlSnippet/getTablePartitions/getMultiTableSchema 的专属校验
     *       可拦截执行。</li>
     *   <li>SDK schema 给出的必填/类型/枚举信号：缺失、类型不匹配、枚举值越界 → 记 warnings
     *       (只警告,不阻止)。</li>
     * </ol>
     *
     * @param toolName 工具名称
     * @param args     LLM 传入的工具参数
     * @param schema   SDK schema，为 null 或空时跳过 schema 检查
     * @return 校验结果
     */
    public ValidationResult validate(String toolName, Map<String, Object> args, SkillParameter[] schema) {
        if (toolName == null || toolName.isBlank()) {
            return ValidationResult.fail(List.of("工具名称为空"));
        }

        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // 工具特定 bespoke 校验
        if ("executeQuery".equals(toolName)) {
            // Tool names match exactly and case-sensitively. Any other tool gets no
            // required-argument check, only the shared time-range and schema checks.
            validateExecuteQuery(args, errors, warnings);
        }
        if ("executeSqlSnippet".equals(toolName)) {
            validateExecuteSqlSnippet(args, errors, warnings);
        }
        if ("getTablePartitions".equals(toolName)) {
            validateTableParam(args, errors, warnings);
        }
        if ("getMultiTableSchema".equals(toolName)) {
            validateMultiTableSchema(args, errors, warnings);
        }

        // 时间范围检查
        validateTimeRangeParams(args, warnings);

        // SDK schema 派生的校验 —— 只产出警告，不会改变 pass/fail 结果
        if (schema != null && schema.length > 0) {
            // Schema warnings join the same list as the bespoke and time-range warnings. They can
            // turn a pass into a warn but never into a fail.
            validateAgainstSchema(toolName, args, schema, warnings);
        }

        // 阻止条件：必填参数缺失或严重格式错误
        if (!errors.isEmpty()) {
            log.warn("[ToolSchemaValidator] Tool '{}' blocked: {}", toolName, errors);
            // When there are errors, the result carries only the errors. Warnings gathered in the
            // same call are neither returned nor logged.
            return ValidationResult.fail(errors);
        }

        // 警告条件：输入格式不标准，但仍允许执行
        if (!warnings.isEmpty()) {
            log.info("[ToolSchemaValidator] Tool '{}' warnings: {}", toolName, warnings);
            return ValidationResult.warn(warnings);
        }

        return ValidationResult.pass();
    }

    /**
     * 已有专属必填校验的工具，schema 的通用"必填未传"警告对它们跳过。
     */
    private static final Set<String> BESPOKE_REQUIRED_TOOLS = Set.of("executeQuery", "executeSqlSnippet",
            "getTablePartitions", "getMultiTableSchema");

    /**
     * SDK schema 派生的检查。只产出警告 —— 拦截语义由上方 bespoke 校验负责。
     * 参数名大小写不敏感匹配。
     *
     * <p>{@link #BESPOKE_REQUIRED_TOOLS} 中的工具已由 bespoke 校验兜底必填，
     * 这里的通用"必填未传 → 警告"分支对它们跳过，避免同一问题双报。
     */
    private void validateAgainstSchema(String toolName, Map<String, Object> args, SkillParameter[] schema, List<String> warnings) {
        // Argument keys are lowercased once, so a schema parameter "TableName" finds an argument
        // sent as "tablename". If two argument keys differ only in case, one value is kept, and
        // which one depends on map iteration order.
        Map<String, Object> lookup = caseInsensitiveArgs(args);
        for (SkillParameter p : schema) {
            if (p == null || p.getName() == null) continue;
            String name = p.getName();
            boolean present = lookup.containsKey(name.toLowerCase(Locale.ROOT));
            Object value = present ? lookup.get(name.toLowerCase(Locale.ROOT)) : null;

            // 必填未传/为空 —— 仅警告，不阻止；BESPOKE_REQUIRED_TOOLS 中的工具跳过
            if (p.isRequired() && !BESPOKE_REQUIRED_TOOLS.contains(toolName)) {
                // A required parameter counts as missing when it is absent, null or a blank
                // string. After its warning, the type and enum checks are skipped for that
                // parameter.
                boolean missing = !present || value == null
                        || (value instanceof String s && s.isBlank());
                if (missing) {
                    warnings.add("缺少建议的必填参数 '" + name + "'（工具 " + toolName + "）");
                    continue;
                }
            }
            // Optional parameters that are absent or null produce no warnings at all.
            if (!present || value == null) continue;

            // 类型不匹配 —— 松散判定:null 跳过、string 只拦数组/对象这类明显非标量、
            // number/integer 认数字或数字字符串、boolean 认布尔或 true/false 字符串。
            String type = p.getType();
            // Type names outside the switch in inputTypeMatches, including other casings such as
            // "String", always match through its default branch.
            if (type != null && !inputTypeMatches(type, value)) {
                warnings.add("参数 '" + name + "' 类型可能不符：期望 " + type
                        + "，实际 " + value.getClass().getSimpleName());
            }

            // 枚举值校验 —— 只有值是字符串且不在 enumValues 里才报警
            List<String> enums = p.getEnumValues();
            // Only string values are compared, and case-sensitively. A numeric 3 against enum [1,
            // 2] raises nothing, while "A" against [a] warns.
            if (enums != null && !enums.isEmpty() && value instanceof String sv && !enums.contains(sv)) {
                warnings.add("参数 '" + name + "' 取值 '" + sv + "' 不在枚举 " + enums + " 内");
            }
        }
    }

    /**
     * Null keys are dropped, and a null or empty map yields an immutable empty map.
     */
    private Map<String, Object> caseInsensitiveArgs(Map<String, Object> args) {
        if (args == null || args.isEmpty()) return Collections.emptyMap();
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<String, Object> e : args.entrySet()) {
            if (e.getKey() != null) m.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        return m;
    }

    /**
     * Lenient matching. "string" accepts any non-collection value, so 42 passes. "number" accepts
     * numbers and strings such as "-3.5", but not "1e3" or "+1". "array" also accepts a plain
     * string. typeMatches below accepts none of these string forms.
     */
    private boolean inputTypeMatches(String t, Object v) {
        if (v == null) return true;
        return switch (t) {
            case "string" -> !(v instanceof List) && !(v instanceof Map) && !v.getClass().isArray();
            case "integer", "number" -> v instanceof Number
                    || (v instanceof String s && s.matches("-?\\d+(\\.\\d+)?"));
            case "boolean" -> v instanceof Boolean
                    || (v instanceof String s && ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)));
            case "array" -> v instanceof List || v.getClass().isArray() || v instanceof String;
            case "object" -> v instanceof Map;
            default -> true;
        };
    }

    // ==================== 工具特定校验 ====================

    /**
     * executeQuery 工具校验。
     *
     * 校验规则：
     * - sql 参数非空（阻止缺失）
     * - sql 不是纯注释（阻止无效 SQL）
     */
    private void validateExecuteQuery(Map<String, Object> args, List<String> errors, List<String> warnings) {
        // The sql key wins when it has text; query is read only when sql is absent or blank.
        String sql = extractStringArg(args, "sql");
        if (sql == null || sql.isBlank()) {
            // executeQuery 有别名参数 query
            sql = extractStringArg(args, "query");
        }

        if (sql == null || sql.isBlank()) {
            errors.add("SQL 参数为空");
            return;
        }

        // 检查纯注释 SQL
        if (EMPTY_OR_COMMENT_ONLY.matcher(sql).matches()) {
            errors.add("SQL 只包含注释，缺少实际查询语句");
        }
    }

    /**
     * executeSqlSnippet 工具校验。
     *
     * 校验规则：
     * - snippetId 参数非空（阻止缺失）
     * - snippetId 格式初步检查（不应包含空格等明显错误）
     */
    private void validateExecuteSqlSnippet(Map<String, Object> args, List<String> errors, List<String> warnings) {
        String snippetId = extractStringArg(args, "snippetId");

        if (snippetId == null || snippetId.isBlank()) {
            errors.add("snippetId 参数为空");
            return;
        }

        // Only the space character is checked; tabs or other whitespace in the id raise no
        // warning.
        if (snippetId.contains(" ")) {
            warnings.add("snippetId 包含空格，可能格式不标准");
        }
    }

    /**
     * getMultiTableSchema 工具校验。
     *
     * 校验规则：
     * - tables 参数非空（阻止缺失）
     * - tables 是 List<String> 或 String（能解析为列表）
     * - 每个表名格式初步检查
     *
     * 注意：LLM 可能传入 List 或 String，或者字符串数组格式
     */
    private void validateMultiTableSchema(Map<String, Object> args, List<String> errors, List<String> warnings) {
        Object tablesValue = args.get("tables");
        if (tablesValue == null) {
            errors.add("tables 参数为空");
            return;
        }

        // 如果是 String，尝试解析为列表
        List<String> tablesList = extractTablesList(tablesValue);
        // A present but empty list or a blank string gets past the null check and fails here,
        // because extractTablesList returns an empty list for both.
        if (tablesList.isEmpty()) {
            errors.add("tables 参数为空或解析失败");
            return;
        }

        // 检查表名格式
        for (String table : tablesList) {
            // A bad format is only a warning. The pattern allows one to three dot-separated
            // identifiers of letters, digits and underscores that do not start with a digit, so
            // "a.b.c.d" or "1t" warns but still runs.
            if (!TABLE_NAME_PATTERN.matcher(table).matches()) {
                warnings.add("表名格式可能不标准: " + table);
            }
        }

        log.debug("[ToolSchemaValidator] getMultiTableSchema validated {} tables: {}",
                tablesList.size(), tablesList);
    }

    /**
     * 从 Object 提取 tables 列表。
     *
     * 支持格式：
     * - List<String> / List<Object>
     * - String（单表、逗号分隔或 ["a", "b"] 形式）
     * - 对象数组
     *
     * @param value tables 参数值
     * @return tables 列表，如果解析失败返回空列表
     */
    private List<String> extractTablesList(Object value) {
        // Blank entries are dropped in every branch. A list [" a ", "b"] gives [a, b], the string
        // "a, b" gives [a, b], a bracketed string with quoted a and b gives [a, b], and "[]" gives
        // an empty list, which callers treat as missing.
        if (value == null) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>();

        // List 类型
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (Object item : list) {
                if (item instanceof String) {
                    String str = ((String) item).trim();
                    if (!str.isBlank()) {
                        result.add(str);
                    }
                } else if (item != null) {
                    // 尝试转为字符串
                    String str = item.toString().trim();
                    if (!str.isBlank()) {
                        result.add(str);
                    }
                }
            }
            return result;
        }

        // String 类型（可能是单表或逗号分隔）
        if (value instanceof String) {
            String str = ((String) value).trim();
            if (str.isBlank()) {
                return Collections.emptyList();
            }

            // 检查是否是数组格式 ["a", "b"]
            if (str.startsWith("[") && str.endsWith("]")) {
                try {
                    // 先判内含是否为空——纯 "[]" 或 "[  ]" 视为空表,不该掉进末尾的
                    // split 分支拆成空串(那样一个空 JSON 数组会被误当成有一个表在查)。
                    String inner = str.substring(1, str.length() - 1).trim();

                    // 尝试解析为 JSON 数组（手动解析，避免依赖 JSON 库）
                    // 逗号在简单表名场景下是安全的分隔符
                    if (!inner.isEmpty()) {
                        // 分隔并去引号 —— 仅剥"首尾成对"的引号
                        for (String part : inner.split(",")) {
                            String cleaned = part.trim();
                            // Only a matching pair of double quotes is stripped. "['a']" yields
                            // 'a' with its single quotes, which then fails the table-name pattern
                            // and becomes a warning.
                            if (cleaned.startsWith("\"") && cleaned.endsWith("\"")) {
                                cleaned = cleaned.substring(1, cleaned.length() - 1);
                            }
                            if (!cleaned.isBlank()) {
                                result.add(cleaned);
                            }
                        }
                    }
                    // Returning here stops a bracketed string from also being split by the plain
                    // comma branch below.
                    return result;
                } catch (Exception e) {
                    // 解析失败，降级为单表/逗号分隔
                }
            }

            // 逗号分隔（表名中有逗号应该很少见）
            for (String part : str.split(",")) {
                String cleaned = part.trim();
                if (!cleaned.isBlank()) {
                    result.add(cleaned);
                }
            }
            return result;
        }

        // 数组类型
        if (value.getClass().isArray()) {
            // Covers object arrays such as String[]; each non-null element is converted with
            // toString and trimmed.
            Object[] array = (Object[]) value;
            for (Object item : array) {
                if (item != null) {
                    String str = item.toString().trim();
                    if (!str.isBlank()) {
                        result.add(str);
                    }
                }
            }
            return result;
        }

        // 其他类型，尝试转为字符串
        String str = value.toString().trim();
        if (!str.isBlank()) {
            result.add(str);
        }
        return result;
    }

    /**
     * getTablePartitions 工具校验。
     *
     * 校验规则：
     * - table 参数非空（阻止缺失）
     * - table 名格式初步检查（支持 project.schema.table 或 schema.table 或 table）
     */
    private void validateTableParam(Map<String, Object> args, List<String> errors, List<String> warnings) {
        String table = extractStringArg(args, "table");

        // Same rule as executeQuery. A non-string table value has already been turned into its
        // toString form, so a number passes the emptiness check.
        if (table == null || table.isBlank()) {
            errors.add("table 参数为空");
            return;
        }

        // 检查表名格式
        if (!TABLE_NAME_PATTERN.matcher(table).matches()) {
            warnings.add("表名格式可能不标准: " + table + "（应为 project.schema.table 或 schema.table 或 table）");
        }
    }

    /**
     * 时间范围参数检查（通用）。
     *
     * 检查规则：
     * - startTime/endTime 格式初步检查
     * - startTime > endTime 时警告
     */
    private void validateTimeRangeParams(Map<String, Object> args, List<String> warnings) {
        String startTime = extractStringArg(args, "startTime");
        String endTime = extractStringArg(args, "endTime");

        // 格式初步检查（支持 yyyy-MM-dd、yyyy-MM-dd HH:mm:ss 或 yyyy-MM-ddTHH:mm:ss 开头）
        if (startTime != null && !DATETIME_PATTERN.matcher(startTime).matches()) {
            // matches() must cover the whole string, so both alternatives act as full matches.
            // "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-ddTHH:mm:ss" pass, while a trailing
            // zone such as Z or fractional seconds gets a warning.
            warnings.add("startTime 格式可能不标准: " + startTime);
        }
        if (endTime != null && !DATETIME_PATTERN.matcher(endTime).matches()) {
            warnings.add("endTime 格式可能不标准: " + endTime);
        }

        // startTime 大于 endTime 警告
        if (startTime != null && endTime != null) {
            // Plain string comparison, which orders zero-padded values of the same layout by time.
            // It runs even when a value already failed the format check.
            if (startTime.compareTo(endTime) > 0) {
                warnings.add("startTime 大于 endTime，时间范围可能无效");
            }
        }
    }

    /**
     * 日期时间格式检查正则
     */
    private static final Pattern DATETIME_PATTERN = Pattern.compile(
            "^\\d{4}-\\d{2}-\\d{2}(\\s\\d{2}:\\d{2}:\\d{2})?$|^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}");

    // ==================== 参数提取工具 ====================

    /**
     * 从 Map 中安全提取字符串参数。
     */
    private String extractStringArg(Map<String, Object> args, String key) {
        // A key mapped to null returns null, just like an absent key; other values come back as
        // text, e.g. the number 10 gives "10".
        if (args == null || !args.containsKey(key)) {
            return null;
        }
        Object value = args.get(key);
        if (value instanceof String) {
            return (String) value;
        }
        if (value != null) {
            return value.toString();
        }
        return null;
    }

    // ==================== 快速校验（可选调用） ====================

    /**
     * 快速校验工具名称是否可执行。
     *
     * 仅检查基本参数：
     * - executeQuery 必须有 sql 参数
     * - executeSqlSnippet 必须有 snippetId 参数
     * - getTablePartitions 必须有 table 参数
     * - getMultiTableSchema 必须有 tables 参数
     *
     * 仅用于快速前置检查，不校验参数格式。
     *
     * @param toolName 工具名称
     * @param args     LLM 传入的工具参数
     * @return 快速校验结果
     */
    public ValidationResult quickValidate(String toolName, Map<String, Object> args) {
        // Unlike validate, executeQuery here reads only sql and never the query alias, and no
        // format or time-range checks run. The first failing rule returns at once.
        if (toolName == null || toolName.isBlank()) {
            return ValidationResult.fail(List.of("工具名称为空"));
        }

        // executeQuery 必须有 sql
        if ("executeQuery".equals(toolName)) {
            String sql = extractStringArg(args, "sql");
            if (sql == null || sql.isBlank()) {
                return ValidationResult.fail(List.of("SQL 参数为空"));
            }
        }

        // executeSqlSnippet 必须有 snippetId
        if ("executeSqlSnippet".equals(toolName)) {
            String snippetId = extractStringArg(args, "snippetId");
            if (snippetId == null || snippetId.isBlank()) {
                return ValidationResult.fail(List.of("snippetId 参数为空"));
            }
        }

        // getTablePartitions 必须有 table
        if ("getTablePartitions".equals(toolName)) {
            String table = extractStringArg(args, "table");
            if (table == null || table.isBlank()) {
                return ValidationResult.fail(List.of("table 参数为空"));
            }
        }

        // getMultiTableSchema 必须有 tables
        if ("getMultiTableSchema".equals(toolName)) {
            Object tablesValue = args.get("tables");
            List<String> tablesList = extractTablesList(tablesValue);
            if (tablesList.isEmpty()) {
                return ValidationResult.fail(List.of("tables 参数为空或解析失败"));
            }
        }

        return ValidationResult.pass();
    }

    // ==================== 输出校验（预留） ====================

    /**
     * 校验工具执行输出是否符合 outputSchema 定义的结构。
     *
     * 不一致时仅返回警告（不抛异常不阻塞）。
     *
     * @param toolName     工具名称
     * @param output       工具执行返回的输出
     * @param outputSchema 工具的输出 Schema 定义
     * @return 校验结果（仅警告）
     */
    public ValidationResult validateOutput(String toolName, Map<String, Object> output,
                                            Map<String, Object> outputSchema) {
        // Expects outputSchema shaped like a JSON Schema object: a "required" list of field names
        // and a "properties" map whose entries carry a "type". An empty schema passes immediately,
        // and a null output gives one warning.
        if (outputSchema == null || outputSchema.isEmpty()) {
            return ValidationResult.pass();
        }
        if (output == null) {
            return ValidationResult.warn(List.of(toolName + ": output is null"));
        }
        List<String> warnings = new ArrayList<>();
        Object requiredObj = outputSchema.get("required");
        if (requiredObj instanceof List<?> required) {
            for (Object field : required) {
                if (!output.containsKey(field.toString())) {
                    warnings.add(toolName + ": missing required '" + field + "'");
                }
            }
        }
        Object propsObj = outputSchema.get("properties");
        if (propsObj instanceof Map<?, ?> props) {
            for (Map.Entry<?, ?> entry : props.entrySet()) {
                String fn = entry.getKey().toString();
                if (entry.getValue() instanceof Map<?, ?> fs && output.containsKey(fn)) {
                    // A property without "type" becomes the string "null" and, like any unknown
                    // type, matches. Null field values are never type-checked.
                    String expectedType = String.valueOf(fs.get("type"));
                    Object val = output.get(fn);
                    if (val != null && !typeMatches(expectedType, val)) {
                        warnings.add(toolName + ": field '" + fn + "' type mismatch");
                    }
                }
            }
        }
        return warnings.isEmpty() ? ValidationResult.pass() : ValidationResult.warn(warnings);
    }

    /**
     * Strict counterpart of inputTypeMatches: "123" is not a number, and a Java array or a string
     * is not an array.
     */
    private boolean typeMatches(String t, Object v) {
        return switch (t) {
            case "string" -> v instanceof String;
            case "integer", "number" -> v instanceof Number;
            case "boolean" -> v instanceof Boolean;
            case "array" -> v instanceof List;
            case "object" -> v instanceof Map;
            default -> true;
        };
    }
}
