/*
 * Turns ODPS failures into an ErrorDetectionResult that gives the error type, whether the agent
 * should rewrite the SQL or retry it, and a Chinese suggestion text. Input is either a
 * QueryResultDTO whose column names or first row carry an ODPS-XXXXXXX code, or a raw exception
 * message. When a code is found, buildErrorResult sets the type from the two module digits and
 * from message keywords; messages without a code are typed by keywords alone. Both paths then run
 * applyStructuralSubtypeIfNeeded, which can override the verdict when the token in a "table not
 * found" message is really a function, column or alias, as judged by the SqlIdentifierClassifier.
 * The static helpers at the end extract codes and build suggestions without an instance or a
 * classifier.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.dto.QueryResultDTO;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * ODPS 错误码检测器
 * 从 QueryResultDTO 中检测 ODPS-XXXXXX 错误码
 * 错误码格式: ODPS-{Module}{Error}{Severity}
 *   Module:   2位 - 错误所属模块
 *   Error:    4位 - 错误编号
 *   Severity: 1位 - 严重级别
 */
@Component
public class OdpsErrorDetector {

    private static final Logger log = LoggerFactory.getLogger(OdpsErrorDetector.class);

    /**
     * Classifies the quoted token from "table not found" messages. Every private use checks it for
     * null, so a detector built with a null classifier skips structural subtyping and the
     * function-name hint.
     */
    private final SqlIdentifierClassifier identifierClassifier;

    /**
     * Constructor used when a SqlIdentifierClassifier is supplied from outside; the argument is
     * stored as given.
     */
    public OdpsErrorDetector(SqlIdentifierClassifier identifierClassifier) {
        this.identifierClassifier = identifierClassifier;
    }

    /**
     * Builds and initializes its own classifier through createStandaloneClassifier, so a detector
     * made with new still has identifier classification.
     */
    public OdpsErrorDetector() {
        this.identifierClassifier = createStandaloneClassifier();
    }

    /**
     * Captures module (2 digits), error number (4 digits) and severity (1 digit). For
     * "ODPS-0123031" the groups are "01", "2303" and "1". find() is used on this pattern
     * everywhere, so the code may appear anywhere inside a longer text.
     */
    private static final Pattern ODPS_ERROR_PATTERN =
            Pattern.compile("ODPS-(\\d{2})(\\d{4})(\\d)");

    /**
     * Module "00" codes become TRANSIENT_ERROR with a retry in buildErrorResult, unless the
     * message keywords already marked them as a permission or resource error.
     */
    private static final Set<String> RETRYABLE_MODULES = Set.of("00");
    /**
     * Codes in modules "01" and "08" get code-specific suggestions and keyword-refined types. Any
     * module not listed here or in RETRYABLE_MODULES falls to SYSTEM_ERROR.
     */
    private static final Set<String> SQL_ERROR_MODULES = Set.of("01", "08");

    /**
     * 从 QueryResultDTO 中检测错误
     * 扫描 columns[].name 和 rows[0][] 中的错误模式
     *
     * @param result 查询结果对象
     * @return ErrorDetectionResult 错误检测结果
     */
    public ErrorDetectionResult detectError(QueryResultDTO result) {
        // Passes no SQL and an empty schema map, so the classification context holds only what the
        // classifier can build from those empty inputs.
        return detectError(result, null, Map.of());
    }

    public ErrorDetectionResult detectError(QueryResultDTO result,
                                            String sql,
                                            Map<String, AgentContext.TableSchema> knownSchemas) {
        // A null result means there is nothing to scan; it is reported as no error instead of
        // throwing.
        if (result == null) {
            return ErrorDetectionResult.noError();
        }

        // Built once up front and shared by whichever match is found first, so the classifier sees
        // the SQL and schemas even for errors that are embedded in the data.
        SqlIdentifierClassifier.ClassificationContext context = buildClassificationContext(sql, knownSchemas);

        // 1. 检查 columns[].name 中是否包含 ODPS-XXXXXX
        List<QueryResultDTO.ColumnInfo> columns = result.getColumns();
        if (columns != null) {
            for (QueryResultDTO.ColumnInfo col : columns) {
                if (col.getName() != null) {
                    Matcher matcher = ODPS_ERROR_PATTERN.matcher(col.getName());
                    // The first column whose name contains a code wins. Column names are checked
                    // before any row data, so a code in a header takes precedence over one in the
                    // cells.
                    if (matcher.find()) {
                        log.warn("[OdpsErrorDetector] Error detected in column name: {}", col.getName());
                        return buildErrorResult(matcher, col.getName(), "column_name", context);
                    }
                }
            }
        }

        // 2. 检查 rows[0] 中的数据是否包含错误模式
        List<Map<String, Object>> rows = result.getRows();
        if (rows != null && !rows.isEmpty()) {
            // Only the first row is inspected. Codes that appear only in later rows are not
            // detected.
            Map<String, Object> firstRow = rows.get(0);
            for (Map.Entry<String, Object> entry : firstRow.entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    // toString() lets non-string cell values such as numbers be scanned too. Null
                    // cells are skipped above.
                    String cellStr = value.toString();
                    Matcher matcher = ODPS_ERROR_PATTERN.matcher(cellStr);
                    if (matcher.find()) {
                        log.warn("[OdpsErrorDetector] Error detected in row data: {}", cellStr);
                        return buildErrorResult(matcher, cellStr, "row_data", context);
                    }
                }
            }
        }

        // Reached when no column name and no first-row cell holds an ODPS code, including the case
        // of null or empty columns and rows.
        return ErrorDetectionResult.noError();
    }

    /**
     * 从异常消息中检测错误
     *
     * @param rawMessage 错误原始消息
     * @return ErrorDetectionResult 错误检测结果
     */
    public ErrorDetectionResult detectFromMessage(String rawMessage) {
        // Convenience overload with no SQL and no known schemas, also used by detectFromException.
        return detectFromMessage(rawMessage, null, Map.of());
    }

    public ErrorDetectionResult detectFromMessage(String rawMessage,
                                                  String sql,
                                                  Map<String, AgentContext.TableSchema> knownSchemas) {
        // An absent message is still reported as a failure: type UNKNOWN with needsSqlFix set, and
        // a fixed raw message and a generic suggestion stand in for the missing text. No code
        // fields are set on this path.
        if (rawMessage == null || rawMessage.isEmpty()) {
            ErrorDetectionResult result = new ErrorDetectionResult();
            result.setHasError(true);
            result.setErrorType(ErrorType.UNKNOWN);
            result.setRawMessage("SQL 执行失败，ODPS 未返回详细错误信息");
            result.setNeedsSqlFix(true);
            result.setSuggestion("执行失败，无法获取详细错误信息。建议: 1) 检查 LogView 查看完整错误; 2) 简化 SQL 重试; 3) 检查表名和列名是否正确");
            return result;
        }

        Matcher matcher = ODPS_ERROR_PATTERN.matcher(rawMessage);
        if (matcher.find()) {
            // Only the first 100 characters are logged, to keep long server messages out of the
            // log line.
            log.info("[OdpsErrorDetector] Error detected from message: {}",
                    rawMessage.substring(0, Math.min(100, rawMessage.length())));
            return buildErrorResult(matcher, rawMessage, "instance_error",
                    buildClassificationContext(sql, knownSchemas));
        }

        ErrorDetectionResult result = new ErrorDetectionResult();
        result.setHasError(true);
        // Without a code, the type comes from keywords alone. A "connection reset" message becomes
        // TRANSIENT_ERROR (retry, no SQL fix), "permission denied" becomes PERMISSION_ERROR
        // (neither flag), and anything unmatched becomes SQL_ERROR (SQL fix).
        ErrorType refinedType = refineErrorType(rawMessage);
        result.setErrorType(refinedType);
        result.setRawMessage(rawMessage);
        result.setNeedsSqlFix(refinedType == ErrorType.SQL_ERROR || refinedType == ErrorType.UNKNOWN);
        result.setNeedsRetry(refinedType == ErrorType.TRANSIENT_ERROR);
        // Transient failures keep the same SQL and are retried. Every other type gets the
        // keyword-based SQL suggestion.
        result.setSuggestion(refinedType == ErrorType.TRANSIENT_ERROR
                ? "网络连接暂时失败；保留原 SQL，确认查询提交状态后再重试，不要通过改写 SQL 处理连接错误。"
                : generateSqlFixSuggestion(rawMessage));
        // Runs last so that a "table not found" whose token is actually a column or alias can
        // replace the type, the flags and the suggestion set above.
        applyStructuralSubtypeIfNeeded(result, rawMessage, buildClassificationContext(sql, knownSchemas));
        return result;
    }

    /**
     * 从异常对象中检测错误
     *
     * @param throwable 异常对象
     * @return ErrorDetectionResult 错误检测结果
     */
    public ErrorDetectionResult detectFromException(Throwable throwable) {
        // A null getMessage() takes the empty-message path in detectFromMessage and yields UNKNOWN
        // with needsSqlFix set.
        ErrorDetectionResult result = detectFromMessage(throwable.getMessage());
        // A message that carried an ODPS code is final. The cause chain is only examined when no
        // code was extracted.
        if (result.getFullErrorCode() != null) {
            return result;
        }

        // Walks from the throwable itself down through getCause(); the first network-type
        // exception found decides.
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            // SocketTimeoutException is not a subclass of SocketException in the JDK, so it has to
            // be tested separately, as does EOFException.
            if (cause instanceof SocketException
                    || cause instanceof SocketTimeoutException
                    || cause instanceof EOFException) {
                // Overrides whatever keyword type detectFromMessage chose. For example, a wrapped
                // SocketException under an unrelated message turns an SQL_ERROR verdict into a
                // retry with the SQL kept as is.
                result.setErrorType(ErrorType.TRANSIENT_ERROR);
                result.setNeedsSqlFix(false);
                result.setNeedsRetry(true);
                result.setSuggestion("网络连接暂时失败；保留原 SQL，确认查询提交状态后再重试，不要通过改写 SQL 处理连接错误。");
                break;
            }
        }
        return result;
    }

    /**
     * 根据正则匹配结果构建错误检测结果
     */
    private ErrorDetectionResult buildErrorResult(Matcher matcher, String rawMessage,
                                                   String source,
                                                   SqlIdentifierClassifier.ClassificationContext context) {
        // The groups come from the matcher the caller already ran on rawMessage. For
        // "ODPS-0420095" this gives module "04", error "2009" and severity "5".
        String moduleCode = matcher.group(1);
        String errorCode = matcher.group(2);
        String severity = matcher.group(3);
        // Rebuilt from the groups, so it equals the matched text: the literal prefix plus seven
        // digits.
        String fullErrorCode = "ODPS-" + moduleCode + errorCode + severity;

        ErrorDetectionResult result = new ErrorDetectionResult();
        result.setHasError(true);
        result.setFullErrorCode(fullErrorCode);
        result.setModuleCode(moduleCode);
        result.setErrorCode(errorCode);
        // Safe to parse because the group is exactly one ASCII digit, giving a severity from 0 to
        // 9.
        result.setSeverity(Integer.parseInt(severity));
        result.setRawMessage(rawMessage);
        result.setErrorSource(source);

        // Keyword checks come before the module check, so a permission or resource message stays
        // non-fixable and non-retryable whatever its module digits are. For example, "ODPS-0123031
        // ... permission denied" is a PERMISSION_ERROR, not an SQL error.
        ErrorType preRefinedType = refineErrorType(rawMessage);
        if (preRefinedType == ErrorType.PERMISSION_ERROR || preRefinedType == ErrorType.RESOURCE_ERROR) {
            result.setErrorType(preRefinedType);
            result.setNeedsSqlFix(false);
            result.setNeedsRetry(false);
            result.setSuggestion(generateSqlFixSuggestionByCode(fullErrorCode, rawMessage));
        } else if (SQL_ERROR_MODULES.contains(moduleCode)) {
            result.setSuggestion(generateSqlFixSuggestionByCode(fullErrorCode, rawMessage));
            // The message here always contains a code, so refineErrorType cannot return
            // TRANSIENT_ERROR, and permission and resource were taken by the first branch. The
            // result is SQL_ERROR with needsSqlFix set.
            ErrorType refinedType = refineErrorType(rawMessage);
            result.setErrorType(refinedType);
            result.setNeedsSqlFix(refinedType == ErrorType.SQL_ERROR);
            result.setNeedsRetry(false);
        } else if (RETRYABLE_MODULES.contains(moduleCode)) {
            // Only needsRetry is set on this branch; needsSqlFix is left as ErrorDetectionResult
            // holds it.
            result.setErrorType(ErrorType.TRANSIENT_ERROR);
            result.setNeedsRetry(true);
            result.setSuggestion("临时性错误，建议稍后重试");
        } else {
            // Neither flag is set here. Any code outside modules 00, 01 and 08, for example module
            // "04" without resource keywords, is treated as a system error.
            result.setErrorType(ErrorType.SYSTEM_ERROR);
            result.setSuggestion("系统错误，请联系管理员或查看日志");
        }
        // Runs after every branch, so a "table not found" token classified as a column, function
        // or alias turns even a system or transient verdict into a fixable SQL_ERROR.
        applyStructuralSubtypeIfNeeded(result, rawMessage, context);

        log.info("[OdpsErrorDetector] Error detected: code={}, type={}, needsSqlFix={}",
                fullErrorCode, result.getErrorType(), result.isNeedsSqlFix());

        return result;
    }

    /**
     * Maps free text to a type by keyword priority: permission, then resource, then transient
     * network, then SQL_ERROR as the default. A null message also yields SQL_ERROR.
     */
    private ErrorType refineErrorType(String rawMessage) {
        if (rawMessage == null) {
            return ErrorType.SQL_ERROR;
        }
        String lower = rawMessage.toLowerCase();
        // Matching is on the lower-cased text, so "Permission Denied" and "ACCESS DENIED" both
        // match.
        if (lower.contains("permission denied")
                || lower.contains("access denied")
                || lower.contains("authorization exception")
                || lower.contains("authorization failed")) {
            return ErrorType.PERMISSION_ERROR;
        }
        // "memory" counts only together with "exceeded". A plain "memory" mention, unlike in
        // generateSqlFixSuggestion, does not make a resource error here.
        if (lower.contains("resources exceeded")
                || lower.contains("out of quota")
                || (lower.contains("memory") && lower.contains("exceeded"))
                || lower.contains("buffer overflow")
                || lower.contains("worker oom")) {
            return ErrorType.RESOURCE_ERROR;
        }
        // Network phrases count as transient only when the text has no ODPS code. "connection
        // reset ... ODPS-0130071" therefore stays SQL_ERROR and is handled by its code.
        if (!ODPS_ERROR_PATTERN.matcher(rawMessage).find()
                && (lower.contains("connection reset")
                || lower.contains("connection refused")
                || lower.contains("broken pipe")
                || lower.contains("socket closed")
                || lower.contains("socketexception")
                || lower.contains("sockettimeoutexception")
                || lower.contains("read timed out")
                || lower.contains("connect timed out")
                || lower.contains("unexpected end of file from server"))) {
            return ErrorType.TRANSIENT_ERROR;
        }
        return ErrorType.SQL_ERROR;
    }

    /**
     * 根据特定错误码生成针对性建议
     *
     * @param fullErrorCode ODPS 错误码 (如 "ODPS-0123031")
     * @param errorMessage  原始错误消息
     * @return 针对性建议文本
     */
    private String generateSqlFixSuggestionByCode(String fullErrorCode, String errorMessage) {
        // Exact codes are checked first. For example, "ODPS-0123031" hits its own case before the
        // "ODPS-0123" prefix rule in default is ever tried.
        switch (fullErrorCode) {
            case "ODPS-0010000":
                return "系统内部错误，通常为临时性问题。建议：1) 稍后重试；2) 如包含正则相关错误，检查 RLIKE 表达式语法；3) 如持续失败请联系技术支持";

            case "ODPS-0110042":
                return "StreamTunnel 数据通道错误。建议：1) 使用 INSERT INTO/OVERWRITE 替代流式写入；2) 检查网络连接稳定性；3) 确认目标表未被锁定";

            case "ODPS-0110061":
                return "Schema Evolution 冲突，表结构在操作期间被变更。建议：1) 检查是否有并发 ALTER TABLE 操作；2) 重新 DESC table_name 获取最新结构后重试";

            case "ODPS-0121096":
                return "MetaStore 元数据并发冲突。建议：1) 避免对同一张表并发执行 DDL 操作；2) 等待 30 秒后重试；3) 检查是否有其他作业正在修改该表";

            case "ODPS-0123031":
                return "分区操作错误。建议：1) 使用 getTablePartitions 工具确认分区是否存在；2) 检查分区规格格式（如 pt=20240101）；3) 确认分区列类型匹配";

            case "ODPS-0130013":
                return "DDL 执行失败。建议：1) 检查 CREATE/ALTER/DROP 语法是否符合 MaxCompute 规范；2) 确认有操作权限；3) 检查表/列名是否合法（不使用保留字）";

            case "ODPS-0420095":
                return "Worker 内存溢出。建议：1) 减少 SELECT 列数或加 LIMIT 限制；2) 优化 JOIN 条件减少数据膨胀；3) 添加 set odps.sql.mapper.memory=4096; 增大内存配额";

            case "ODPS-1850001":
                return "MaxCompute 内部未知错误。建议：1) 简化 SQL 重试（去掉复杂嵌套）；2) 拆分为多步执行；3) 如持续失败请联系平台支持";

            default:
                // Codes beginning "ODPS-0130" that are not listed above get the message-based
                // suggestion.
                if (fullErrorCode.startsWith("ODPS-0130")) {
                    return generateSqlFixSuggestion(errorMessage);
                }
                if (fullErrorCode.startsWith("ODPS-0123")) {
                    // Within the "ODPS-0123" family, a message mentioning "timeout"
                    // (case-insensitive) gets the job-timeout advice instead of the keyword scan.
                    if (errorMessage != null && errorMessage.toLowerCase().contains("timeout")) {
                        return "作业执行超时。建议：1) 优化 SQL 减少数据量；2) 添加 set odps.sql.joiner.instances=... 调整并发度";
                    }
                    return generateSqlFixSuggestion(errorMessage);
                }
                return generateSqlFixSuggestion(errorMessage);
        }
    }

    private String extractTableNotFoundToken(String errorMessage) {
        if (errorMessage == null) {
            return null;
        }
        // Case-insensitive, and the lazy group stops at the first closing quote. The pattern is
        // compiled anew on each call.
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(
                "table not found[^']*'(.*?)'",
                java.util.regex.Pattern.CASE_INSENSITIVE
        );
        java.util.regex.Matcher matcher = pattern.matcher(errorMessage);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private SqlIdentifierClassifier.ClassificationContext buildClassificationContext(
            String sql,
            Map<String, AgentContext.TableSchema> knownSchemas) {
        // With no classifier there is no context; applyStructuralSubtypeIfNeeded also returns
        // early in that case, so the null is never handed to the classifier from here.
        if (identifierClassifier == null) {
            return null;
        }
        // A null schema map is replaced by an empty one before it reaches the classifier.
        return identifierClassifier.buildContext(sql, knownSchemas != null ? knownSchemas : Map.of());
    }

    private void applyStructuralSubtypeIfNeeded(
            ErrorDetectionResult result,
            String rawMessage,
            SqlIdentifierClassifier.ClassificationContext context) {
        // Subtyping needs a result, a message and a classifier; without any of them the result is
        // left unchanged.
        if (result == null || rawMessage == null || identifierClassifier == null) {
            return;
        }
        String lower = rawMessage.toLowerCase();
        // Only "table not found" messages can be misclassified identifiers. All other messages
        // keep the verdict already set.
        if (!lower.contains("table not found")) {
            return;
        }
        String token = extractTableNotFoundToken(rawMessage);
        // A missing or blank quoted token leaves nothing to classify, so the existing type stands.
        if (token == null || token.isBlank()) {
            return;
        }

        // Uses the context built from the caller's SQL and schemas, so aliases and CTE names
        // defined in that SQL can be recognised.
        SqlIdentifierClassifier.IdentifierType type = identifierClassifier.classify(token, context);
        // An UNKNOWN classification, or a TABLE or other type not listed below, keeps the original
        // verdict.
        if (type == SqlIdentifierClassifier.IdentifierType.UNKNOWN) {
            return;
        }
        if (type == SqlIdentifierClassifier.IdentifierType.FUNCTION
                || type == SqlIdentifierClassifier.IdentifierType.COLUMN
                || type == SqlIdentifierClassifier.IdentifierType.TABLE_ALIAS
                || type == SqlIdentifierClassifier.IdentifierType.CTE_NAME
                || type == SqlIdentifierClassifier.IdentifierType.SELECT_ALIAS) {
            // Forces a rewrite: the name was used as a table but resolves to something else. The
            // classifier's own suggestion replaces the earlier one.
            result.setErrorType(ErrorType.SQL_ERROR);
            result.setNeedsSqlFix(true);
            result.setNeedsRetry(false);
            result.setErrorSubtype("IDENTIFIER_MISCLASSIFICATION");
            result.setSuggestion(identifierClassifier.buildMisclassificationSuggestion(token, context));
        }
    }

    /**
     * 根据错误信息内容生成针对性 SQL 修复建议
     * 重点覆盖 MaxCompute 高频语法/运行时错误
     *
     * @param errorMessage 原始错误消息
     * @return 针对性的 SQL 修复建议
     */
    private String generateSqlFixSuggestion(String errorMessage) {
        // Checks run top to bottom and the first matching group returns, so the order decides the
        // advice. A message containing both "parse exception" and "table not found" gets the
        // syntax advice.
        if (errorMessage == null) {
            return "SQL 执行出错，请检查 SQL 语句";
        }
        String lowerMessage = errorMessage.toLowerCase();

        // 1) 语法错误：Parse exception / Invalid token
        if (lowerMessage.contains("parse exception") || lowerMessage.contains("invalid token")) {
            // These inner checks use the original casing, apart from the paired upper and lower
            // variants. "LIMIT" and "OFFSET" must both appear in upper case to pick the paging
            // hint.
            if (errorMessage.contains("NOW") || errorMessage.contains("now")) {
                return "SQL 语法错误：MaxCompute 不支持 NOW() 函数，请使用 GETDATE() 替代";
            }
            if (errorMessage.contains("ILIKE") || errorMessage.contains("ilike")) {
                return "SQL 语法错误：MaxCompute 不支持 ILIKE，请使用 TOLOWER(col) LIKE '%keyword%' 替代";
            }
            if (errorMessage.contains("DISTINCT ON")) {
                return "SQL 语法错误：MaxCompute 不支持 DISTINCT ON，请使用 ROW_NUMBER() OVER(PARTITION BY ... ORDER BY ...) 替代";
            }
            if (errorMessage.contains("NATURAL JOIN") || errorMessage.contains("natural join")) {
                return "SQL 语法错误：MaxCompute 不支持 NATURAL JOIN，请使用显式 JOIN ... ON 条件";
            }
            if (errorMessage.contains("LIMIT") && errorMessage.contains("OFFSET")) {
                return "SQL 语法错误：MaxCompute 不支持 LIMIT ... OFFSET，请使用 ROW_NUMBER() 窗口函数实现分页";
            }
            if (errorMessage.contains("::")) {
                return "SQL 语法错误：MaxCompute 不支持 PostgreSQL ::type 强转，请使用 CAST(expr AS type)";
            }
            if (errorMessage.contains("AUTO_INCREMENT")) {
                return "SQL 语法错误：MaxCompute 不支持 AUTO_INCREMENT，请使用 ROW_NUMBER() 或 UUID()";
            }
            // 常见根因提示（额外补充）
            return "SQL 语法错误，请检查 SQL 语法后重试。常见原因：使用了 MaxCompute 不支持的函数或语法（如 NOW/ILIKE/QUALIFY/NATURAL JOIN）";
        }

        // 2) 函数不存在：Function or view ... cannot be resolved
        if (lowerMessage.contains("function or view") && lowerMessage.contains("cannot be resolved")) {
            // Function names are matched on the upper-cased message, so "ifnull" and "IfNull" both
            // select the NVL hint. IFNULL is tested before ISNULL and both map to NVL.
            if (errorMessage.toUpperCase().contains("IFNULL")) {
                return "函数 IFNULL 不存在，MaxCompute 使用 NVL(a, b) 替代";
            }
            if (errorMessage.toUpperCase().contains("ISNULL")) {
                return "函数 ISNULL 不存在，MaxCompute 使用 NVL(a, b) 替代";
            }
            if (errorMessage.toUpperCase().contains("DATE_FORMAT")) {
                return "函数 DATE_FORMAT 不存在，MaxCompute 使用 TO_CHAR(date, 'yyyy-mm-dd') 替代";
            }
            if (errorMessage.toUpperCase().contains("STR_TO_DATE")) {
                return "函数 STR_TO_DATE 不存在，MaxCompute 使用 TO_DATE(str, 'yyyy-mm-dd') 替代";
            }
            if (errorMessage.toUpperCase().contains("GROUP_CONCAT")) {
                return "函数 GROUP_CONCAT 不存在，MaxCompute 使用 WM_CONCAT(',', col) 替代";
            }
            if (errorMessage.toUpperCase().contains("STRING_AGG")) {
                return "函数 STRING_AGG 不存在，MaxCompute 使用 WM_CONCAT(',', col) 替代";
            }
            if (errorMessage.toUpperCase().contains("CURDATE")) {
                return "函数 CURDATE 不存在，MaxCompute 使用 TO_CHAR(GETDATE(),'yyyy-mm-dd') 替代";
            }
            if (errorMessage.toUpperCase().contains("DATE_SUB")) {
                return "函数 DATE_SUB 不存在，MaxCompute 使用 DATEADD(date, -n, 'dd') 替代";
            }
            if (errorMessage.toUpperCase().contains("DATE_TRUNC")) {
                return "函数 DATE_TRUNC 不存在或语法不同，MaxCompute 使用 TRUNC(date, 'mm') 或 DATETRUNC(date, 'mm')";
            }
            return "函数不存在，请检查函数名是否为 MaxCompute 支持的内置函数。常见替代: NOW→GETDATE, IFNULL→NVL, DATE_FORMAT→TO_CHAR, GROUP_CONCAT→WM_CONCAT";
        }

        // 3) 表不存在：Table not found
        if (lowerMessage.contains("table not found")) {
            // Only a token the classifier calls FUNCTION changes the advice here. Column or alias
            // subtyping is left to applyStructuralSubtypeIfNeeded, which has the SQL context.
            String misclassifiedToken = extractTableNotFoundToken(errorMessage);
            if (misclassifiedToken != null && identifierClassifier != null) {
                // Called with a null context because this method has no SQL or schemas, so only
                // context-free knowledge of the classifier applies.
                SqlIdentifierClassifier.IdentifierType type = identifierClassifier.classify(misclassifiedToken, null);
                if (type == SqlIdentifierClassifier.IdentifierType.FUNCTION) {
                    return identifierClassifier.buildMisclassificationSuggestion(misclassifiedToken, null);
                }
            }
            return "表不存在，请先查看当前项目可用表清单或补充正确表名，不要凭命名约定猜测其他表名";
        }

        // 4) 列不存在：Column not found / invalid column reference
        if (lowerMessage.contains("column not found") || lowerMessage.contains("invalid column")
                || lowerMessage.contains("invalid column reference")) {
            // "invalid column reference" already contains "invalid column", so the second test
            // alone decides that case.
            return "字段不存在，请检查字段名是否正确。可使用 getMultiTableSchema 工具查看表结构";
        }

        // 5) 分区不存在：Partition not found / does not exist
        if (lowerMessage.contains("partition not found") || lowerMessage.contains("partition does not exist")) {
            return "分区不存在，请检查分区条件。可使用 getTablePartitions 工具查看可用分区";
        }

        // 6) 权限不足：Permission denied / Access denied / Authorization
        if (lowerMessage.contains("permission denied") || lowerMessage.contains("access denied")
                || lowerMessage.contains("authorization exception")) {
            return "权限不足，请检查是否有该表的查询权限。请联系项目管理员授权";
        }

        // 7) DATE vs DATETIME 类型冲突（附加在 type mismatch 之前，更精确）
        if (lowerMessage.contains("invalid operand type") && lowerMessage.contains("date")) {
            // Placed before the general type-mismatch group because "invalid operand type" appears
            // in both. Only messages that also mention "date" get this DATE/DATETIME advice.
            return "DATE 与 DATETIME 类型不匹配。DATE 列请用字符串比较 (WHERE dt = '2024-06-18') " +
                    "或 DATE 字面量 (WHERE dt = DATE '2024-06-18')，不要使用 TO_DATE() 函数（其返回 DATETIME 类型）";
        }

        // 8) 类型不匹配：Type mismatch / Illegal implicit type cast / Illegal type cast
        if (lowerMessage.contains("type mismatch") || lowerMessage.contains("illegal implicit type cast")
                || lowerMessage.contains("illegal type cast") || lowerMessage.contains("invalid operand type")) {
            // Also catches "invalid operand type" messages without "date", which the previous
            // check let through.
            return "数据类型不匹配，请检查字段类型或使用显式类型转换 CAST()。" +
                    "注意: MaxCompute 1.0 默认无 INT/FLOAT/VARCHAR，使用 BIGINT/DOUBLE/STRING。" +
                    "可在 SQL 前添加 set odps.sql.type.system.odps2=true; 启用扩展类型";
        }

        // 9) GROUP BY 错误
        if (lowerMessage.contains("expression not in group by key")) {
            return "GROUP BY 语法错误：SELECT 中的非聚合列必须出现在 GROUP BY 子句中";
        }

        // 10) 函数参数错误 / UDF 错误
        if (lowerMessage.contains("invalid number of arguments") || lowerMessage.contains("invalid arguments")) {
            // DATEDIFF and PERCENTILE get argument-specific advice; any other argument error gets
            // the generic text.
            if (errorMessage.toUpperCase().contains("DATEDIFF")) {
                return "DATEDIFF 参数错误：MaxCompute DATEDIFF 需要三个参数 DATEDIFF(date1, date2, 'dd')，不同于 MySQL 的两参数形式";
            }
            if (errorMessage.toUpperCase().contains("PERCENTILE")) {
                return "PERCENTILE 参数错误：MaxCompute PERCENTILE 第一参数必须是 BIGINT 类型，不接受 DECIMAL/DOUBLE。先用 CAST(col AS BIGINT) 转换";
            }
            return "函数参数错误，请检查函数的参数个数和类型是否符合要求";
        }
        if (lowerMessage.contains("user defined function exception") || lowerMessage.contains("invalid udf reference")) {
            return "自定义函数异常，请检查 UDF 定义和参数";
        }

        // 11) 运行时错误：数据溢出
        if (lowerMessage.contains("data overflow")) {
            return "数据溢出，可能是聚合函数计算结果超出数据类型范围，或除法运算除数为0";
        }

        // 12) 内存溢出
        if (lowerMessage.contains("buffer overflow") || lowerMessage.contains("memory")) {
            // Any message containing "memory" lands here if nothing above matched, which is
            // broader than the "memory" plus "exceeded" rule in refineErrorType.
            return "内存溢出，可能是 JOIN 操作中相同 Key 的数据过多。建议: 使用 MAPJOIN hint（/*+mapjoin(小表)*/），或减少数据量";
        }

        // 13) 笛卡尔积
        if (lowerMessage.contains("cartesian product")) {
            // Mentions ODPS-0130252 and describes alternatives to a cross join. The advice to name
            // the alias in the MAPJOIN hint is part of the returned text.
            return "BLOCKED: Cartesian product without MAPJOIN hint (ODPS-0130252: \"cartesian product is not allowed without mapjoin\"). "
                    + "FIX (global baseline / 窗口函数): use a window function, scalar subquery, or conditional aggregation.\n"
                    + "  - Window: compute `AVG(col) OVER () AS avg_col` in an inner CTE, then reference `avg_col` outside. "
                    + "Never put OVER() directly in WHERE/HAVING/CASE WHEN.\n"
                    + "  - Scalar: `(SELECT AVG(col) FROM t) AS baseline`.\n"
                    + "  - Conditional: combine all segments in one scan: "
                    + "`MAX(CASE WHEN id=1 THEN col END) AS target, AVG(CASE WHEN grp='x' THEN col END) AS grp_avg`. "
                    + "For real dim joins: use equi-join `ON a.key = b.key`. "
                    + "Or declare the broadcast side explicitly: `SELECT /*+ MAPJOIN(small_alias) */ ...` — either side may be hinted; "
                    + "all hinted tables combined must fit in 512MB of memory. "
                    + "The hint must name the alias whenever one exists (`FROM big b CROSS JOIN small s` needs `MAPJOIN(s)`; `MAPJOIN(small)` is ignored and still fails with ODPS-0130252).";
        }

        // 13a) JOIN ON 仅接受等值条件
        if (lowerMessage.contains("expect equality expression") && lowerMessage.contains("join condition")) {
            // Both phrases must appear, so an "expect equality expression" message without "join
            // condition" falls through to later checks.
            return "MaxCompute JOIN ON 默认只接受等值条件（a.key = b.key）；非等值需 MAPJOIN hint。 "
                    + "FIX (global baseline / 窗口函数): use a window function, scalar subquery, or conditional aggregation.\n"
                    + "  - Window: compute `AVG(col) OVER () AS avg_col` in an inner CTE, then reference `avg_col` outside. "
                    + "Never put OVER() directly in WHERE/HAVING/CASE WHEN.\n"
                    + "  - Scalar: `(SELECT AVG(col) FROM t) AS baseline`.\n"
                    + "  - Conditional: combine all segments in one scan: "
                    + "`MAX(CASE WHEN id=1 THEN col END) AS target, AVG(CASE WHEN grp='x' THEN col END) AS grp_avg`. "
                    + "For real dim joins: use equi-join `ON a.key = b.key`."
                    + "MAPJOIN hint also relaxes the equi-join requirement: "
                    + "`SELECT /*+ MAPJOIN(dim) */ ... JOIN dim ON f.a > dim.b` is accepted — "
                    + "all hinted tables combined must fit in 512MB of memory.";
        }

        // 14) UNION 语法
        if (lowerMessage.contains("illegal union operation")) {
            return "UNION 操作错误，请确保两边的列数量和类型一致。MaxCompute 最多支持 256 个 UNION ALL";
        }

        // 15) 全表扫描被禁止
        if (lowerMessage.contains("full scan") || lowerMessage.contains("specify partition predicates")) {
            return "项目禁止分区表全表扫描，请添加分区条件（如 WHERE dt='2024-01-01'）或在 SQL 前添加: set odps.sql.allow.fullscan=true;";
        }

        // 16) 作业实例数超限
        if (lowerMessage.contains("instance count exceeds limit")) {
            return "作业并发数超限，可在 SQL 前添加: set odps.sql.mapper.split.size=4096; 降低并发";
        }

        // 17) 类型系统未启用
        if (lowerMessage.contains("type is not enabled")) {
            return "数据类型未启用，请在 SQL 前添加: set odps.sql.type.system.odps2=true;";
        }

        // 18) INVALID DATETIME FORMAT
        if (lowerMessage.contains("invalid datetime") || lowerMessage.contains("format string does not match")) {
            return "日期格式错误，请使用 MaxCompute 的 Java 风格日期格式: yyyy-mm-dd hh:mi:ss（非 MySQL 的 %Y-%m-%d）";
        }

        // 19) 别名使用单引号错误
        if (lowerMessage.contains("unexpected token") && errorMessage.contains("'")) {
            // The quote test is on the original message, so any "unexpected token" error that
            // contains a single quote, for example a quoted token, gets the alias-quoting hint.
            return "语法错误，可能是列别名使用了单引号。MaxCompute 列别名请使用裸标识符（AS col_name）或双引号（AS \"col_name\"），不支持单引号";
        }

        // 20) MAPJOIN 优化
        if (lowerMessage.contains("mapjoin") && (lowerMessage.contains("too large") || lowerMessage.contains("exceed"))) {
            return "MAPJOIN 小表数据量超限（被 hint 的小表加载到内存后合计 ≤ 512MB），请减少小表数据量或改用普通 JOIN";
        }

        // 21) IN 列表超限
        if (lowerMessage.contains("in list") && lowerMessage.contains("exceed")) {
            return "IN 列表参数超过 1024 个上限，请改用 JOIN 子查询或临时表替代";
        }

        // 22) SQL 长度超限
        if (lowerMessage.contains("sql text length exceeds") || lowerMessage.contains("exceeds the limit of sql length")) {
            return "SQL 文本长度超过 2MB 限制，请拆分为多条较短的 SQL 执行";
        }

        // 23) System internal error / Fuxi job failed
        if (lowerMessage.contains("system internal error") || lowerMessage.contains("fuxi job failed")) {
            return "系统内部错误，建议稍后重试。如持续出现请联系技术支持";
        }

        // 24) 资源超限
        if (lowerMessage.contains("resources exceeded") || lowerMessage.contains("out of quota")) {
            return "资源超限，建议优化 SQL 或联系管理员增加配额";
        }

        // 25) Fetched data too large
        if (lowerMessage.contains("fetched data is larger than the rendering limitation")) {
            return "返回数据超过屏显限制(10000行)，请添加 LIMIT 限制或减少查询列数";
        }

        // 兜底建议
        String summary = truncateMessage(errorMessage, 150);
        // Fallback when no keyword matched: the message is echoed, cut to 150 characters.
        return "SQL 执行出错。错误信息: " + summary;
    }

    /**
     * 截断错误消息
     */
    private String truncateMessage(String message, int maxLength) {
        // A null message yields an empty string, so concatenating the result never prints "null".
        if (message == null) {
            return "";
        }
        if (message.length() <= maxLength) {
            return message;
        }
        // Longer text keeps its first maxLength characters plus "...". A 200-character message
        // with maxLength 150 returns 153 characters.
        return message.substring(0, maxLength) + "...";
    }

    // ==================== 静态工具方法 ====================

    /**
     * 从错误消息中提取 ODPS 错误码
     *
     * @param errorMessage 错误消息
     * @return 完整错误码 (如 "ODPS-0130013")，未找到返回 null
     */
    public static String extractErrorCode(String errorMessage) {
        // Static counterpart of the matching in detectFromMessage. It returns the first code found
        // in the text, or null.
        if (errorMessage == null) {
            return null;
        }
        Matcher matcher = ODPS_ERROR_PATTERN.matcher(errorMessage);
        if (matcher.find()) {
            // Returns only the code itself, for example "ODPS-0130013" from "FAILED:
            // ODPS-0130013:...", dropping the surrounding text.
            return "ODPS-" + matcher.group(1) + matcher.group(2) + matcher.group(3);
        }
        return null;
    }

    /**
     * 提取错误的常见原因
     *
     * @param errorMessage 错误消息
     * @return 常见原因描述
     */
    public static String getCommonCause(String errorMessage) {
        // Gives a short cause label by the same first-match keyword order, with no code handling
        // and no classifier. A null message gives "未知错误" and an unmatched one gives "SQL 执行失败".
        if (errorMessage == null) {
            return "未知错误";
        }
        String lower = errorMessage.toLowerCase();
        if (lower.contains("parse exception") || lower.contains("invalid token")) {
            return "SQL 语法错误（使用了 MaxCompute 不支持的语法或函数）";
        }
        if (lower.contains("function or view") && lower.contains("cannot be resolved")) {
            return "函数不存在（可能需要替换为 MaxCompute 等效函数）";
        }
        if (lower.contains("table not found")) {
            return "表不存在（表名错误或无权限）";
        }
        if (lower.contains("column not found") || lower.contains("invalid column")) {
            return "字段不存在（字段名拼写错误，请核对表结构）";
        }
        if (lower.contains("partition not found")) {
            return "分区不存在（分区条件错误）";
        }
        if (lower.contains("type mismatch") || lower.contains("invalid operand type")
                || lower.contains("illegal implicit type cast")) {
            return "数据类型不匹配（需要显式 CAST 或检查 DATE/DATETIME 区别）";
        }
        if (lower.contains("expression not in group by")) {
            return "GROUP BY 错误（非聚合列未包含在 GROUP BY 中）";
        }
        if (lower.contains("full scan") || lower.contains("specify partition predicates")) {
            return "全表扫描被禁止（分区表缺少分区条件）";
        }
        if (lower.contains("permission denied") || lower.contains("access denied")) {
            return "权限不足";
        }
        // As in generateSqlFixSuggestion, any mention of "memory" that reached this point is
        // labelled as an out-of-memory cause.
        if (lower.contains("buffer overflow") || lower.contains("memory")) {
            return "内存溢出（数据量过大或 JOIN 膨胀）";
        }
        return "SQL 执行失败";
    }

    /**
     * 根据 ODPS 错误码生成针对性建议
     *
     * @param errorMessage 错误消息（可为包含错误码的文本）
     * @return 针对性建议文本
     */
    public static String getSuggestion(String errorMessage) {
        // A code found anywhere in the message takes the code-based path; otherwise the message
        // keywords alone decide.
        String errorCode = extractErrorCode(errorMessage);
        if (errorCode != null) {
            return generateSqlFixSuggestionByCodeStatic(errorCode, errorMessage);
        }
        return generateSqlFixSuggestionStatic(errorMessage);
    }

    /**
     * 静态版：根据错误码生成针对性建议（供 getSuggestion 调用）
     */
    private static String generateSqlFixSuggestionByCodeStatic(String fullErrorCode, String errorMessage) {
        // Same fixed code texts as the instance version. Every other code, including the
        // "ODPS-0123" timeout case, goes straight to the short keyword scan in
        // generateSqlFixSuggestionStatic.
        switch (fullErrorCode) {
            case "ODPS-0010000":
                return "系统内部错误，通常为临时性问题。建议：1) 稍后重试；2) 如包含正则相关错误，检查 RLIKE 表达式语法；3) 如持续失败请联系技术支持";

            case "ODPS-0110042":
                return "StreamTunnel 数据通道错误。建议：1) 使用 INSERT INTO/OVERWRITE 替代流式写入；2) 检查网络连接稳定性；3) 确认目标表未被锁定";

            case "ODPS-0110061":
                return "Schema Evolution 冲突，表结构在操作期间被变更。建议：1) 检查是否有并发 ALTER TABLE 操作；2) 重新 DESC table_name 获取最新结构后重试";

            case "ODPS-0121096":
                return "MetaStore 元数据并发冲突。建议：1) 避免对同一张表并发执行 DDL 操作；2) 等待 30 秒后重试；3) 检查是否有其他作业正在修改该表";

            case "ODPS-0123031":
                return "分区操作错误。建议：1) 使用 getTablePartitions 工具确认分区是否存在；2) 检查分区规格格式（如 pt=20240101）；3) 确认分区列类型匹配";

            case "ODPS-0130013":
                return "DDL 执行失败。建议：1) 检查 CREATE/ALTER/DROP 语法是否符合 MaxCompute 规范；2) 确认有操作权限；3) 检查表/列名是否合法（不使用保留字）";

            case "ODPS-0420095":
                return "Worker 内存溢出。建议：1) 减少 SELECT 列数或加 LIMIT 限制；2) 优化 JOIN 条件减少数据膨胀；3) 添加 set odps.sql.mapper.memory=4096; 增大内存配额";

            case "ODPS-1850001":
                return "MaxCompute 内部未知错误。建议：1) 简化 SQL 重试（去掉复杂嵌套）；2) 拆分为多步执行；3) 如持续失败请联系平台支持";

            default:
                return generateSqlFixSuggestionStatic(errorMessage);
        }
    }

    /**
     * 静态版：根据错误消息内容生成建议（供 getSuggestion 调用）
     */
    private static String generateSqlFixSuggestionStatic(String errorMessage) {
        // A shorter keyword scan than generateSqlFixSuggestion, without the per-function hints or
        // identifier classification, so it works without an instance.
        if (errorMessage == null) {
            return "SQL 执行出错，请检查 SQL 语句";
        }
        String lowerMessage = errorMessage.toLowerCase();

        if (lowerMessage.contains("parse exception") || lowerMessage.contains("invalid token")) {
            return "SQL 语法错误，请检查 SQL 语法后重试。常见原因：使用了 MaxCompute 不支持的函数或语法（如 NOW/ILIKE/QUALIFY/NATURAL JOIN）";
        }
        if (lowerMessage.contains("function or view") && lowerMessage.contains("cannot be resolved")) {
            return "函数不存在，请检查函数名是否为 MaxCompute 支持的内置函数。常见替代: NOW→GETDATE, IFNULL→NVL, DATE_FORMAT→TO_CHAR, GROUP_CONCAT→WM_CONCAT";
        }
        if (lowerMessage.contains("table not found")) {
            return "表不存在，请先查看当前项目可用表清单或补充正确表名，不要凭命名约定猜测其他表名";
        }
        if (lowerMessage.contains("column not found") || lowerMessage.contains("invalid column")) {
            return "字段不存在，请检查字段名是否正确。可使用 getMultiTableSchema 工具查看表结构";
        }
        if (lowerMessage.contains("partition not found")) {
            return "分区不存在，请检查分区条件。可使用 getTablePartitions 工具查看可用分区";
        }
        if (lowerMessage.contains("permission denied") || lowerMessage.contains("access denied")) {
            return "权限不足，请检查是否有该表的查询权限。请联系项目管理员授权";
        }
        if (lowerMessage.contains("type mismatch") || lowerMessage.contains("invalid operand type")) {
            return "数据类型不匹配，请检查字段类型或使用显式类型转换 CAST()";
        }
        // Inline truncation to 150 characters plus "...", matching what
        // truncateMessage(errorMessage, 150) gives for a non-null message.
        String truncated = errorMessage.length() > 150 ? errorMessage.substring(0, 150) + "..." : errorMessage;
        return "SQL 执行出错。错误信息: " + truncated;
    }

    private static SqlIdentifierClassifier createStandaloneClassifier() {
        // Creates the classifier with new and calls init() on it before returning; the no-arg
        // constructor relies on this to obtain a classifier.
        SqlIdentifierClassifier classifier = new SqlIdentifierClassifier();
        classifier.init();
        return classifier;
    }
}
