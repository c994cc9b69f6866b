package com.mivelor.server.agent.core.sql;

import com.mivelor.server.agent.core.SqlTextSanitizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reduces SQL to the tokens that make up its identity, so formatting, case, comments and a trailing
 * semicolon do not make two statements differ.
 */
public final class SqlNormalizer {

    /**
     * Alternatives are tried left to right: quoted strings with backslash escapes, backticked
     * names, words, numbers, two-character operators, then any single non-space character. "a<=b"
     * gives [a, <=, b].
     */
    private static final Pattern TOKEN = Pattern.compile(
            "'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"|`[^`]*`|[A-Za-z_][\\w$]*|\\d+(?:\\.\\d+)?|<=|>=|<>|!=|\\|\\||\\S");

    private SqlNormalizer() {
    }

    public static List<String> identityTokens(String sql) {
        List<String> tokens = new ArrayList<>();
        if (sql == null || sql.isBlank()) {
            return tokens;
        }
        String code = withoutComments(sql);
        Matcher m = TOKEN.matcher(code);
        while (m.find()) {
            String t = m.group();
            // Quoted literals keep their case. Everything else is lowercased and loses backticks,
            // so "SELECT `Id` FROM t;" gives [select, id, from, t].
            if (t.startsWith("'") || t.startsWith("\"")) {
                tokens.add(t);
            } else {
                // Locale.ROOT keeps lowercasing the same whatever the server's default locale is.
                tokens.add(t.replace("`", "").toLowerCase(Locale.ROOT));
            }
        }
        // Drops every trailing semicolon, not just one.
        while (!tokens.isEmpty() && ";".equals(tokens.get(tokens.size() - 1))) {
            tokens.remove(tokens.size() - 1);
        }
        return tokens;
    }

    private static String withoutComments(String sql) {
        // The masked copy must keep the original length, or its indices would not line up with
        // sql.
        String masked = new SqlTextSanitizer().sanitizePreservingLength(sql);
        StringBuilder out = new StringBuilder(sql);
        // Positions that are blank in the masked copy but not in the original are comments or
        // literal bodies; literals are put back from the original text.
        boolean inLiteral = false;
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = masked.charAt(i);
            if (!inLiteral && (c == '\'' || c == '"')) {
                inLiteral = true;
                quote = c;
            } else if (inLiteral && c == quote) {
                inLiteral = false;
            } else if (!inLiteral && c == ' ' && sql.charAt(i) != ' ') {
                out.setCharAt(i, ' ');
            }
        }
        return out.toString();
    }
}
