/*
 * Builds a plain-text report for a failed SQL run. The report holds the error code, the message
 * with long LogView URLs shortened, and a suggestion. It adds the matching error-code rule, up to
 * five syntax rules whose keywords appear in the message, and the columns of known tables the SQL
 * refers to. It ends with the SQL itself, folded when long. enrichErrorContext is the only public
 * entry: it calls matchRulesByError (rule lookup through ruleLoader), findReferencedTables
 * (JSqlParser AST with a substring fallback) and the text helpers, in the order the sections
 * appear.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * SQL 错误丰富器：最小侵入式增强校验错误注入
 *
 * 核心设计：
 * 1. 保持原校验错误完整性（errorCode、原始错误信息）
 * 2. 仅添加增强信息（规则、schema、示例）
 * 3. 不替换原错误描述
 */
@Component
public class SqlErrorContextEnricher {

    private static final Logger log = LoggerFactory.getLogger(SqlErrorContextEnricher.class);

    /**
     * Supplies both the single error-code rule looked up by code and the full rule list that
     * matchRulesByError scans on every call.
     */
    private final MaxComputeRuleLoader ruleLoader;
    private final SqlIdentifierClassifier sqlIdentifierClassifier;

    public SqlErrorContextEnricher(MaxComputeRuleLoader ruleLoader,
                                   SqlIdentifierClassifier sqlIdentifierClassifier) {
        this.ruleLoader = ruleLoader;
        this.sqlIdentifierClassifier = sqlIdentifierClassifier;
    }

    /**
     * 增强 SQL 错误上下文（注入到原错误后）
     *
     * @param sql 原 SQL（可选，未提供时跳过 Schema/SQL 片段）
     * @param errorCode 错误码（可能为 null）
     * @param errorMessage 原始错误信息（可能为 null）
     * @param suggestion 修复建议（可选）
     * @param context Agent 上下文（可选，用于提取已知表 Schema）
     * @return 增强后的错误上下文字符串
     */
    public String enrichErrorContext(String sql,
                                      String errorCode,
                                      String errorMessage,
                                      String suggestion,
                                      AgentContext context) {
        // Sections are appended in a fixed order: header and basic fields, error-code rule,
        // matched rules, schemas, SQL, closing instruction.
        StringBuilder enriched = new StringBuilder();

        enriched.append("SQL 执行失败\n");

        // 1. 基本错误信息（确保始终存在）
        enriched.append("错误码: ").append(errorCode != null ? errorCode : "无 (ODPS 未返回结构化错误码)").append("\n");
        // A null or blank message prints a placeholder. Only a null suggestion gets the default
        // hint, so an empty suggestion prints as an empty line after the label.
        enriched.append("错误信息: ").append(errorMessage != null && !errorMessage.isBlank() ? truncateLogViewUrls(errorMessage) : "无详细错误信息").append("\n");
        if (suggestion != null) {
            enriched.append("建议: ").append(truncateLogViewUrls(suggestion)).append("\n");
        } else {
            enriched.append("建议: 请检查 SQL 语法，验证表名和列名，或查看 LogView\n");
        }

        // 2. 错误码规则（如果存在对应规则）
        if (errorCode != null) {
            // Rule values are written through append(Object), so a missing title or suggestedFix
            // key prints as the text "null".
            Optional<Map<String, Object>> errorRule = ruleLoader.findErrorCodeRule(errorCode);
            errorRule.ifPresent(rule -> {
                enriched.append("\n📋 错误码规则参考:\n");
                enriched.append("- 标题: ").append(rule.get("title")).append("\n");
                enriched.append("- 修复: ").append(rule.get("suggestedFix")).append("\n");
            });
        }

        // 3. 匹配语法规则（根据错误信息匹配）
        List<Map<String, Object>> matchedRules = matchRulesByError(errorMessage);
        // 后处理：标准语法错误场景过滤兼容写法规则
        if (sql != null && sql.toUpperCase().contains("SYSTEM_CATALOG.INFORMATION_SCHEMA")) {
            // 过滤掉兼容写法提示规则，避免对标准语法产生误报
            matchedRules = matchedRules.stream()
                .filter(rule -> !("mc.dialect.standard_information_schema".equals(rule.get("ruleId"))))
                .collect(Collectors.toList());
        }
        // By here the list is capped at five and sorted by severity. When the SQL contains
        // SYSTEM_CATALOG.INFORMATION_SCHEMA in any letter case, the standard_information_schema
        // rule has already been dropped.
        if (!matchedRules.isEmpty()) {
            enriched.append("\n📋 可能违反的规则:\n");
            for (Map<String, Object> rule : matchedRules) {
                enriched.append("- [").append(rule.get("ruleId")).append("] ")
                        .append(rule.get("title")).append("\n");

                if (rule.get("explanation") != null) {
                    enriched.append("  说明: ").append(rule.get("explanation")).append("\n");
                }

                // rewrite and examples print only when their value is a Map; a string or list
                // value is skipped without output.
                Object rewrite = rule.get("rewrite");
                if (rewrite instanceof Map) {
                    Map<?, ?> rewriteMap = (Map<?, ?>) rewrite;
                    enriched.append("  转写: ").append(rewriteMap.get("from"))
                            .append(" → ").append(rewriteMap.get("to")).append("\n");
                }

                Object examples = rule.get("examples");
                if (examples instanceof Map) {
                    Map<?, ?> exampleMap = (Map<?, ?>) examples;
                    if (exampleMap.get("bad") != null) {
                        enriched.append("  错误写法: ").append(exampleMap.get("bad")).append("\n");
                    }
                    if (exampleMap.get("good") != null) {
                        enriched.append("  正确写法: ").append(exampleMap.get("good")).append("\n");
                    }
                }
            }
        }

        // 4. Schema 上下文（仅提供相关表的列名，不主动反馈相似列）
        if (context != null && sql != null) {
            // The schema section needs both context and sql. The table names come back lowercased
            // when the AST path succeeds, so the lookup below depends on how the map keys are
            // cased.
            Map<String, AgentContext.TableSchema> schemas = context.getKnownTableSchemas();
            if (!schemas.isEmpty()) {
                List<String> referencedTables = findReferencedTables(sql, schemas.keySet());
                if (!referencedTables.isEmpty()) {
                    enriched.append("\n📋 相关表 Schema（请严格使用以下列名）:\n");
                    for (String tableName : referencedTables) {
                        AgentContext.TableSchema schema = schemas.get(tableName);
                        // A name with no entry under that exact key is skipped rather than printed
                        // empty.
                        if (schema != null) {
                            String display = schema.getTableName() != null ? schema.getTableName() : tableName;
                            enriched.append("-- ").append(display).append("\n");
                            int totalCols = schema.getColumns().size();
                            // A one-element array is used because the lambda cannot reassign a
                            // captured local. forEach still visits every column; only output stops
                            // at the cap. For example, a 45-column table prints 30 column lines
                            // plus "仅展示前 30 列，共 45 列".
                            final int[] emitted = {0};
                            schema.getColumns().forEach((col, type) -> {
                                if (emitted[0] < MAX_COLUMNS_PER_TABLE) {
                                    // A type counts as unknown when it is null, blank or "UNKNOWN"
                                    // in any case; then a hint is printed instead of the type.
                                    boolean unknownType = type == null || type.isBlank() || "UNKNOWN".equalsIgnoreCase(type);
                                    enriched.append("  ").append(col);
                                    if (unknownType) {
                                        enriched.append("  -- 类型未知，请按业务语义判断");
                                    } else {
                                        enriched.append(" ").append(type);
                                    }
                                    enriched.append("\n");
                                    emitted[0]++;
                                }
                            });
                            if (totalCols > MAX_COLUMNS_PER_TABLE) {
                                enriched.append("  ... 仅展示前 ").append(MAX_COLUMNS_PER_TABLE).append(" 列，共 ").append(totalCols).append(" 列\n");
                            }
                            // Partition columns are listed in full, outside the 30-column cap.
                            if (!schema.getPartitionColumns().isEmpty()) {
                                enriched.append("  PARTITIONED BY: ").append(String.join(", ", schema.getPartitionColumns())).append("\n");
                            }
                        }
                    }
                }
            }
        }

        if (sql != null) {
            enriched.append("\n原始 SQL:\n").append(foldSqlIfLong(sql)).append("\n");
        }

        // 指示引言
        enriched.append("\n请根据以上错误信息和规则参考修正 SQL 后重试。");

        log.info("[SqlErrorContextEnricher] Enriched error with {} matched rules, errorCode={}",
                matchedRules.size(), errorCode);
        return enriched.toString();
    }

    /**
     * 根据错误信息匹配规则（最多返回 5 条，按严重度排序）
     */
    private List<Map<String, Object>> matchRulesByError(String errorMessage) {
        // With no message there is nothing to match against, so the rule section is left out.
        if (errorMessage == null || errorMessage.isBlank()) {
            return List.of();
        }

        // Connection, auth and similar messages yield no syntax rules, so only the error-code rule
        // and schema sections can add context.
        if (isInfrastructureError(errorMessage)) {
            log.info("[SqlErrorContextEnricher] Infrastructure error detected, skipping rule matching");
            return List.of();
        }

        // 幂等：去除重试时附加的 SQL 内容，避免规则误匹配（如 exceptkey）
        errorMessage = stripAppendedSql(errorMessage);
        // The message has already been cut before any "\nSQL: " or "\nQuery: " tail. Keywords
        // found in the echoed SQL therefore cannot match.
        String lower = errorMessage.toLowerCase();
        List<Map<String, Object>> matched = new ArrayList<>();

        // Each rule is tried by its regex word first. A hit adds it and continues, so a rule is
        // added at most once even if its ruleId keyword would also match.
        for (Map<String, Object> rule : ruleLoader.getAllRules()) {
            // 方法1：精确匹配从 pattern 中提取的函数名（如 EXCEPTKEY）
            Object pattern = rule.get("pattern");
            if (pattern instanceof Map) {
                String regex = (String) ((Map<?, ?>) pattern).get("regex");
                if (regex != null) {
                    // 从正则中提取函数名（如 "\\bexceptkey\\b" -> "exceptkey"）
                    String funcName = extractFunctionNameFromRegex(regex);
                    // Example: regex "\bexceptkey\b" yields "exceptkey", which is recompiled as a
                    // quoted whole-word pattern and searched in the lowercased message. Names
                    // shorter than four characters fall through to the ruleId check.
                    if (funcName != null && funcName.length() >= 4) {
                        Matcher m = Pattern.compile("\\b" + Pattern.quote(funcName.toLowerCase()) + "\\b").matcher(lower);
                        if (m.find()) {
                            matched.add(rule);
                            continue;
                        }
                    }
                }
            }

            // 方法2：从 ruleId 末尾提取关键词做保守匹配
            String ruleId = (String) rule.get("ruleId");
            if (ruleId != null) {
                // Example: "mc.dialect.standard_information_schema" gives the keyword
                // "standard_information_schema". Ids with fewer than three dot-separated parts, or
                // a last part under five characters, are never matched this way. Since underscores
                // are word characters, the whole keyword must appear as one token.
                String[] parts = ruleId.split("\\.");
                if (parts.length >= 3) {
                    String keyword = parts[parts.length - 1];
                    if (keyword.length() >= 5) {
                        Matcher m = Pattern.compile("\\b" + Pattern.quote(keyword) + "\\b", Pattern.CASE_INSENSITIVE).matcher(lower);
                        if (m.find()) {
                            matched.add(rule);
                        }
                    }
                }
            }
        }

        // 按严重度排序（error > warning > 其他）
        return matched.stream()
                .sorted((a, b) -> {
                    // Stream sorting of an ordered list is stable, so rules of equal severity keep
                    // the loader's order before the first five are kept.
                    int sa = severityOrder((String) a.get("severity"));
                    int sb = severityOrder((String) b.get("severity"));
                    return Integer.compare(sa, sb);
                })
                .limit(5)
                .collect(Collectors.toList());
    }

    private int severityOrder(String severity) {
        // Only exact lowercase "error" and "warning" rank ahead; null, "ERROR" or any other value
        // ranks last.
        if ("error".equals(severity)) return 0;
        if ("warning".equals(severity)) return 1;
        return 2;
    }

    /**
     * 从正则表达式中提取函数名
     * 如 "\\bexceptkey\\b" -> "exceptkey"
     */
    private String extractFunctionNameFromRegex(String regex) {
        // Matches a literal backslash followed by b, then word characters, and takes only the
        // first such word. For example, "(?i)\bnvl\b" yields "nvl", which the length check then
        // rejects. A regex with no \b yields null.
        Matcher m = Pattern.compile("\\\\b(\\w+)").matcher(regex);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * 找出 SQL 中引用的已知表（使用 SQL AST 解析，失败时降级为字符串匹配）
     */
    private List<String> findReferencedTables(String sql,
                                                Set<String> knownTables) {
        // Returns an empty list, so no schema section, when either side is missing.
        if (sql == null || sql.isBlank() || knownTables == null || knownTables.isEmpty()) {
            return Collections.emptyList();
        }

        // 使用 SQL AST 解析表名
        Set<String> extractedTables = extractTablesFromSqlAst(sql);
        // An empty set means the parse failed or found no tables. The fallback is a plain
        // substring test, so a known table "orders" is also reported for SQL mentioning
        // "orders_archive".
        if (extractedTables.isEmpty()) {
            // AST 解析失败时降级到简单匹配（保底逻辑）
            log.warn("[SqlErrorContextEnricher] AST extracted empty, fallback to simple matching");
            String sqlLower = sql.toLowerCase(Locale.ROOT);
            return knownTables.stream()
                    .filter(t -> sqlLower.contains(t.toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }

        // 筛选出同时存在于 knownTables 和 extractedTables 中的表
        Set<String> knownTablesLower = knownTables.stream()
                .map(t -> t.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());

        // The intersection is case-insensitive. Results are the lowercased AST names in HashSet
        // iteration order, not in SQL order.
        return extractedTables.stream()
                .filter(t -> knownTablesLower.contains(t.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
    }

    /**
     * 使用 SQL AST 解析从 SQL 中提取所有表名
     *
     * @param sql SQL 语句
     * @return 提取到的表名集合（小写）
     */
    private Set<String> extractTablesFromSqlAst(String sql) {
        if (sql == null || sql.isBlank()) {
            return Collections.emptySet();
        }

        // Both parse errors and runtime errors during the walk end in an empty set, which sends
        // the caller to the substring fallback.
        try {
            // 1. 预处理：提取主 SQL 语句（移除 SET 语句等前置内容）
            String cleanedSql = extractMainSql(sql);

            // 2. 使用 JSqlParser 解析 SQL
            Statement stmt = CCJSqlParserUtil.parse(cleanedSql);

            // 3. 使用 TablesNamesFinder 提取表名
            Set<String> tables = TablesNamesFinder.findTables(stmt.toString());

            // 4. 过滤掉 CTE 名称（不是实际表）
            Set<String> cteNames = extractCteNames(stmt);

            // 5. 转换为小写并过滤
            Set<String> normalizedTables = new HashSet<>();
            // Both the found names and the CTE names are lowercase here, so a WITH alias is
            // dropped whatever its original case.
            for (String table : tables) {
                String normalized = table.toLowerCase(Locale.ROOT);
                if (!cteNames.contains(normalized)) {
                    normalizedTables.add(normalized);
                }
            }

            log.debug("[SqlErrorContextEnricher] AST extracted {} tables from SQL", normalizedTables.size());
            return normalizedTables;

        } catch (JSQLParserException e) {
            // A script the parser cannot read is not an error for the report; only the table
            // section degrades.
            log.warn("[SqlErrorContextEnricher] AST parse failed: {}", e.getMessage());
            return Collections.emptySet();
        } catch (RuntimeException e) {
            // 表名提取只是辅助上下文，AST 遍历出错时不中断错误增强
            log.warn("[SqlErrorContextEnricher] AST walk failed (likely jsqlparser bug on window frame): {}", e.getMessage());
            return Collections.emptySet();
        }
    }

    /**
     * 提取主 SQL 语句
     * 移除 SET 语句等前置内容
     */
    private String extractMainSql(String sql) {
        // Only one trailing semicolon is removed; a second one before it stays.
        String cleaned = sql.trim();

        // 移除尾部分号
        if (cleaned.endsWith(";")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }

        // 移除前置的 SET 语句
        while (cleaned.toUpperCase(Locale.ROOT).startsWith("SET ")) {
            // Example: "SET a=1; SET b=2; SELECT x FROM t" becomes "SELECT x FROM t". The loop
            // stops, leaving the SET text for the parser, when no semicolon remains or it is the
            // last character. The prefix check needs "SET" followed by a space.
            int semicolonIdx = cleaned.indexOf(';');
            if (semicolonIdx < 0 || semicolonIdx >= cleaned.length() - 1) {
                break;
            }
            cleaned = cleaned.substring(semicolonIdx + 1).trim();
        }

        return cleaned;
    }

    /**
     * 提取 CTE 名称（需要从表名中排除）
     */
    private Set<String> extractCteNames(Statement stmt) {
        Set<String> cteNames = new HashSet<>();

        try {
            // Both the PlainSelect branch and the SetOperationList branch read the same WITH list.
            // Any other statement type contributes no CTE names.
            if (stmt instanceof Select) {
                Select select = (Select) stmt;
                if (select instanceof PlainSelect) {
                    PlainSelect ps = (PlainSelect) select;
                    if (ps.getWithItemsList() != null) {
                        for (WithItem item : ps.getWithItemsList()) {
                            if (item.getAlias() != null) {
                                cteNames.add(item.getAlias().getName().toLowerCase(Locale.ROOT));
                            }
                        }
                    }
                } else if ((Object) select instanceof SetOperationList) {
                    SetOperationList sol = (SetOperationList) (Object) select;
                    if (sol.getWithItemsList() != null) {
                        for (WithItem item : sol.getWithItemsList()) {
                            if (item.getAlias() != null) {
                                cteNames.add(item.getAlias().getName().toLowerCase(Locale.ROOT));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 忽略 CTE 提取失败，不影响主流程
            log.debug("[SqlErrorContextEnricher] extractCteNames failed: {}", e.getMessage());
        }

        // Any failure above only leaves the set partial or empty, which means fewer names are
        // filtered out of the table list.
        return cteNames;
    }

    // ==================== 常量 ====================

    /**
     * 单表最多展示的列数（防超大宽表撑爆上下文）
     */
    private static final int MAX_COLUMNS_PER_TABLE = 30;

    /** SQL 折叠阈值：超过此行数省略中间部分，保留首尾 */
    private static final int SQL_FOLD_THRESHOLD_LINES = 60;
    /**
     * Folding applies only above 60 lines and always keeps 30 head lines and 20 tail lines, so at
     * least 11 lines are omitted.
     */
    private static final int SQL_FOLD_HEAD_LINES = 30;
    private static final int SQL_FOLD_TAIL_LINES = 20;

    /** LogView URL 截断上限（字符数，上限越高保留的解析参数越多） */
    private static final int LOGVIEW_URL_MAX_LENGTH = 80;

    /** 基础设施错误关键词（跳过规则匹配） */
    private static final Set<String> INFRASTRUCTURE_ERROR_KEYWORDS = Set.of(
            "connection timed out", "connection refused", "connection reset",
            "authenticate", "authorization", "access denied",
            "resource not found", "project not found", "tunnel not found",
            "network error", "socket error", "ssl error",
            "service unavailable", "internal server error",
            "odps tunnel", "odps resource"
    );

    // ==================== 工具方法 ====================

    /**
     * 判断是否为基础设施错误（非 SQL 语法问题）
     */
    private boolean isInfrastructureError(String errorMessage) {
        // Any keyword appearing anywhere in the message as a substring counts, after lowercasing
        // with the root locale.
        if (errorMessage == null) return false;
        String lower = errorMessage.toLowerCase(Locale.ROOT);
        return INFRASTRUCTURE_ERROR_KEYWORDS.stream().anyMatch(lower::contains);
    }

    /**
     * 防重试规则重复匹配：若 errorMessage 已被附加 SQL 内容，
     * 只取匹配 "\nSQL: " 或 "\nQuery: " 之前的错误部分，避免 SQL 中的函数名（如 exceptkey）
     * 在重试时二次触发规则识别。
     */
    private String stripAppendedSql(String errorMessage) {
        if (errorMessage == null) return null;
        // Example: "ODPS-0130071: semantic error\nSQL: select exceptkey(a)" becomes "ODPS-0130071:
        // semantic error". The marker must follow a newline, and only the first one counts.
        Matcher m = Pattern.compile("\\n(?:SQL|Query):\\s", Pattern.CASE_INSENSITIVE).matcher(errorMessage);
        if (m.find()) {
            return errorMessage.substring(0, m.start()).trim();
        }
        return errorMessage;
    }

    /**
     * 截断错误文本中的 LogView 长 URL（保留前缀以便 LLM 识别错误类别，丢弃超长参数部分）。
     */
    private String truncateLogViewUrls(String text) {
        // A null or blank text is returned unchanged, so the caller's placeholders and labels
        // still decide what is printed.
        if (text == null || text.isBlank()) return text;
        // 匹配 http(s)://...logview... 形式的 URL
        Pattern p = Pattern.compile("https?://\\S*?logview\\S+", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        StringBuilder sb = new StringBuilder();
        // Each URL runs to the first whitespace. A 150-character URL becomes its first 80
        // characters plus "...(truncated)". quoteReplacement keeps "$" or "\" in the URL from
        // being read as group references.
        while (m.find()) {
            String url = m.group();
            String replacement = url.length() > LOGVIEW_URL_MAX_LENGTH
                    ? url.substring(0, LOGVIEW_URL_MAX_LENGTH) + "...(truncated)"
                    : url;
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * SQL 超长时折叠中间部分，保留首 N + 尾 M 行。
     */
    private String foldSqlIfLong(String sql) {
        if (sql == null) return null;
        // Splitting with limit -1 keeps trailing empty strings, so a final newline counts as one
        // more line toward the 60-line threshold.
        String[] lines = sql.split("\\r?\\n", -1);
        if (lines.length <= SQL_FOLD_THRESHOLD_LINES) {
            return sql;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SQL_FOLD_HEAD_LINES; i++) {
            sb.append(lines[i]).append("\n");
        }
        int omitted = lines.length - SQL_FOLD_HEAD_LINES - SQL_FOLD_TAIL_LINES;
        sb.append("... 中间 ").append(omitted).append(" 行省略 ...\n");
        for (int i = lines.length - SQL_FOLD_TAIL_LINES; i < lines.length; i++) {
            sb.append(lines[i]);
            // The newline is left off after the last line, matching how the unfolded SQL is
            // appended.
            if (i < lines.length - 1) sb.append("\n");
        }
        return sb.toString();
    }
}
