package com.mivelor.server.service;

import com.aliyun.odps.OdpsException;

import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Checks a target table before an import or archive creates or fills it: the name's format, the
 * DDL's shape, and whether the table already exists in MaxCompute.
 */
@Component
public class TableValidator {

    /** MaxCompute table names: a letter first, then letters, digits or underscores, 128 at most. */
    private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,127}");

    /**
     * Group 1 is the bare table name after at most two optional dot qualifiers, each name with or
     * without backticks. A '(' must follow the name, and only whitespace may come before CREATE.
     */
    private static final Pattern CREATE_TABLE = Pattern.compile(
            "^\\s*CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(?:`?[\\w$]+`?\\.){0,2}`?([\\w$]+)`?\\s*\\(",
            Pattern.CASE_INSENSITIVE);

    private final ConnectionService connectionService;

    public TableValidator(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    public void validateTableNameFormat(String tableName) {
        if (tableName == null || !TABLE_NAME.matcher(tableName).matches()) {
            throw new IllegalArgumentException("表名不合法：须以字母开头，只含字母、数字和下划线，最长 128 个字符: " + tableName);
        }
    }

    /** The DDL must be one CREATE TABLE of the given table, with balanced parentheses. */
    public void validateDDLSyntax(String ddl, String tableName) {
        if (ddl == null || ddl.isBlank()) {
            throw new IllegalArgumentException("DDL 为空");
        }
        var m = CREATE_TABLE.matcher(ddl);
        if (!m.find()) {
            throw new IllegalArgumentException("DDL 必须是 CREATE TABLE 语句");
        }
        // Names compare case-insensitively. Locale.ROOT keeps the result independent of the server
        // locale. tableName must not be null here.
        if (!m.group(1).toLowerCase(Locale.ROOT).equals(tableName.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("DDL 的表名 " + m.group(1) + " 与目标表 " + tableName + " 不一致");
        }
        if (hasExtraStatement(ddl)) {
            throw new IllegalArgumentException("DDL 只能包含一条语句");
        }
        // The loop stops at the first ')' that closes more than was opened, so ")(" fails even
        // though its counts balance.
        int depth = 0;
        for (char ch : ddl.toCharArray()) {
            depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            if (depth < 0) {
                break;
            }
        }
        if (depth != 0) {
            throw new IllegalArgumentException("DDL 括号不匹配");
        }
    }

    /** True when a ';' outside quotes is followed by anything other than whitespace. */
    private static boolean hasExtraStatement(String ddl) {
        // 0 means outside any quote. Inside a quote a backslash skips the next char, so an escaped
        // quote does not end the string. A trailing ';' followed only by whitespace is accepted.
        char quote = 0;
        for (int i = 0; i < ddl.length(); i++) {
            char ch = ddl.charAt(i);
            if (quote != 0) {
                if (ch == '\\') {
                    i++;
                } else if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                quote = ch;
            } else if (ch == ';' && !ddl.substring(i + 1).isBlank()) {
                return true;
            }
        }
        return false;
    }

    public boolean checkTableExists(String project, String tableName, String connectionId) {
        try {
            return connectionService.getClient(connectionId).tables().exists(project, tableName);
        } catch (OdpsException e) {
            // The checked OdpsException is rethrown unchecked, and the cause is kept.
            throw new RuntimeException("检查表是否存在失败：" + e.getMessage(), e);
        }
    }
}
