/*
 * Cleans up SQL text given to an agent tool and splits it into statements that can be run.
 * normalize applies three steps in a fixed order: it takes the body out of a Markdown code fence,
 * removes one pair of surrounding quotes, and then decodes literal backslash escapes such as
 * backslash-n. It records in a Result which of these steps changed the text. Every step relies on
 * one shared test, looksLikeSqlDocument, which skips leading comments and checks that the text
 * starts with a known keyword; a step keeps its rewritten text only when that test or an escape
 * check supports it. splitExecutableStatements cuts text at semicolons that lie outside quotes and
 * comments, and isNonExecutableStatement flags SET statements.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public final class SqlToolInputNormalizer {

    /**
     * Matched as a plain prefix after upper-casing, with no word boundary, so DESCRIBE counts
     * through DESC and SETPROJECT is already covered by SET.
     */
    private static final Set<String> SQL_START_KEYWORDS = Set.of(
            "SELECT",
            "WITH",
            "INSERT",
            "UPDATE",
            "DELETE",
            "CREATE",
            "ALTER",
            "DROP",
            "SET",
            "SETPROJECT",
            "DESC",
            "SHOW"
    );

    /**
     * The word boundary lets SET odps.x=1 match, while SETPROJECT does not match because T and P
     * are both word characters.
     */
    private static final Pattern NON_EXECUTABLE_PREFIX_PATTERN = Pattern.compile(
            "^SET\\b",
            Pattern.CASE_INSENSITIVE
    );

    private SqlToolInputNormalizer() {
    }

    public static Result normalize(String rawSql) {
        if (rawSql == null) {
            // A null input gives null for both SQL fields and false for every flag, so isChanged
            // reports false.
            return new Result(null, null, false, false, false);
        }

        String current = rawSql;
        boolean strippedCodeFence = false;
        boolean unwrappedQuotedString = false;
        boolean decodedEscapes = false;

        // Each step works on the previous step's output, because a fence may wrap a quoted string
        // and a quoted string may hold escaped newlines. A flag is set only when its step returned
        // different text.
        String extractedFence = extractSqlFromCodeFence(current);
        if (!Objects.equals(extractedFence, current)) {
            current = extractedFence;
            strippedCodeFence = true;
        }

        String unwrapped = unwrapQuotedSqlPayload(current);
        if (!Objects.equals(unwrapped, current)) {
            current = unwrapped;
            unwrappedQuotedString = true;
        }

        String decoded = maybeDecodeEscapedLayout(current);
        if (!Objects.equals(decoded, current)) {
            current = decoded;
            decodedEscapes = true;
        }

        // The text is stripped even when no step fired, so isChanged is true when only surrounding
        // whitespace was removed.
        String normalizedSql = current != null ? current.strip() : null;
        return new Result(rawSql, normalizedSql, strippedCodeFence, unwrappedQuotedString, decodedEscapes);
    }

    /**
     * Reads the text one character at a time and tracks whether it is inside single quotes, double
     * quotes, backticks, a line comment or a block comment. A statement ends only at a semicolon
     * outside all of these, and the semicolon is dropped. Each piece is kept only if it starts
     * with a known keyword after its leading comments, so empty and comment-only pieces disappear.
     * For example, SELECT 1; SELECT ';' gives SELECT 1 and SELECT ';'. Null or blank input gives
     * an empty unmodifiable list.
     */
    public static List<String> splitExecutableStatements(String sql) {
        if (sql == null || sql.isBlank()) {
            return List.of();
        }

        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();

        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        boolean inBacktick = false;
        boolean inLineComment = false;
        boolean inBlockComment = false;

        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            char next = i + 1 < sql.length() ? sql.charAt(i + 1) : '\0';

            // Comment text is copied through unchanged, so a semicolon or quote inside a comment
            // neither splits the text nor opens a string. The CR or LF that ends a line comment is
            // kept.
            if (inLineComment) {
                current.append(ch);
                if (ch == '\n' || ch == '\r') {
                    inLineComment = false;
                }
                continue;
            }

            if (inBlockComment) {
                current.append(ch);
                if (ch == '*' && next == '/') {
                    current.append(next);
                    i++;
                    inBlockComment = false;
                }
                continue;
            }

            // Inside single quotes a backslash is paired with the next character, so a
            // backslash-quote does not close the string.
            if (inSingleQuote && ch == '\\' && next != '\0') {
                current.append(ch).append(next);
                i++;
                continue;
            }

            // Comment openers count only outside quoted text, so -- inside a literal stays part of
            // the string.
            if (!inSingleQuote && !inDoubleQuote && !inBacktick) {
                if (ch == '-' && next == '-') {
                    current.append(ch).append(next);
                    i++;
                    inLineComment = true;
                    continue;
                }
                if (ch == '/' && next == '*') {
                    current.append(ch).append(next);
                    i++;
                    inBlockComment = true;
                    continue;
                }
            }

            if (ch == '\'' && !inDoubleQuote && !inBacktick) {
                current.append(ch);
                // Inside a quoted run, a doubled quote is an escaped quote and leaves the state
                // unchanged, so 'it''s' stays open across the pair.
                if (inSingleQuote && next == '\'') {
                    current.append(next);
                    i++;
                    continue;
                }
                inSingleQuote = !inSingleQuote;
                continue;
            }

            if (ch == '"' && !inSingleQuote && !inBacktick) {
                current.append(ch);
                if (inDoubleQuote && next == '"') {
                    current.append(next);
                    i++;
                    continue;
                }
                inDoubleQuote = !inDoubleQuote;
                continue;
            }

            if (ch == '`' && !inSingleQuote && !inDoubleQuote) {
                current.append(ch);
                inBacktick = !inBacktick;
                continue;
            }

            if (ch == ';' && !inSingleQuote && !inDoubleQuote && !inBacktick) {
                addExecutableStatement(statements, current.toString());
                current.setLength(0);
                continue;
            }

            current.append(ch);
        }

        // Flushes the text after the last semicolon, so input without a trailing semicolon still
        // yields its final statement.
        addExecutableStatement(statements, current.toString());
        return List.copyOf(statements);
    }

    /**
     * Reads only the text between the first two triple-backtick marks and discards anything around
     * them. An opening line that is exactly sql, or sql followed by a space, is treated as a
     * language tag and removed, so a fence tagged sql around SELECT 1 gives SELECT 1. The body is
     * returned if it reads as SQL, or if decoding its escapes makes it read as SQL; otherwise the
     * input comes back unchanged.
     */
    private static String extractSqlFromCodeFence(String text) {
        String trimmed = text == null ? null : text.strip();
        if (trimmed == null || !trimmed.contains("```")) {
            return text;
        }

        int fenceStart = trimmed.indexOf("```");
        int fenceEnd = trimmed.indexOf("```", fenceStart + 3);
        if (fenceStart < 0 || fenceEnd < 0) {
            return text;
        }

        String fencedBody = trimmed.substring(fenceStart + 3, fenceEnd).strip();
        if (fencedBody.isEmpty()) {
            return text;
        }

        int lineBreak = findFirstLineBreak(fencedBody);
        if (lineBreak >= 0) {
            String firstLine = fencedBody.substring(0, lineBreak).trim().toLowerCase(Locale.ROOT);
            if ("sql".equals(firstLine) || firstLine.startsWith("sql ")) {
                fencedBody = fencedBody.substring(lineBreak + 1).stripLeading();
            }
        }

        if (looksLikeSqlDocument(fencedBody)) {
            return fencedBody;
        }

        String decoded = maybeDecodeEscapedLayout(fencedBody);
        return looksLikeSqlDocument(decoded) ? decoded : text;
    }

    private static int findFirstLineBreak(String text) {
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (current == '\n' || current == '\r') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes one matching pair of outer double or single quotes. The inner text is returned as it
     * is when it reads as SQL or still holds literal escapes, and normalize then decodes those
     * escapes in its next step. Otherwise the inner text is kept only if decoding turns it into
     * SQL, so a quoted non-SQL value such as 'abc' comes back unchanged.
     */
    private static String unwrapQuotedSqlPayload(String text) {
        String trimmed = text == null ? null : text.strip();
        if (trimmed == null || trimmed.length() < 2) {
            return text;
        }

        char quote = trimmed.charAt(0);
        if ((quote != '"' && quote != '\'') || trimmed.charAt(trimmed.length() - 1) != quote) {
            return text;
        }

        String candidate = trimmed.substring(1, trimmed.length() - 1);
        if (looksLikeSqlDocument(candidate) || containsEscapedLayout(candidate)) {
            return candidate;
        }

        String decoded = maybeDecodeEscapedLayout(candidate);
        return looksLikeSqlDocument(decoded) ? decoded : text;
    }

    /**
     * Decodes escapes in up to three rounds, which covers text escaped twice:
     * backslash-backslash-n becomes backslash-n in the first round and a real newline in the
     * second. Returns early once the text reads as SQL and no escapes remain. After the loop the
     * decoded text is kept if it reads as SQL or shows escaped layout; otherwise the original is
     * returned.
     */
    private static String maybeDecodeEscapedLayout(String text) {
        if (text == null || text.isBlank() || !containsEscapedLayout(text)) {
            return text;
        }

        String current = text;
        for (int i = 0; i < 3 && containsEscapedLayout(current); i++) {
            // Text that already has real line breaks may hold backslash-n as data, for example
            // inside a string literal, so it is decoded only when the escapes sit in SQL-like
            // layout.
            boolean hasActualLineBreak = current.indexOf('\n') >= 0 || current.indexOf('\r') >= 0;
            if (hasActualLineBreak && !looksLikeEscapedLayoutStructure(current)) {
                break;
            }
            String decoded = decodeCommonEscapes(current);
            if (Objects.equals(decoded, current)) {
                break;
            }
            current = decoded;
            if (looksLikeSqlDocument(current) && !containsEscapedLayout(current)) {
                return current;
            }
        }

        if (looksLikeSqlDocument(current) || looksLikeEscapedLayoutStructure(current)) {
            return current;
        }
        return text;
    }

    private static boolean containsEscapedLayout(String text) {
        return text.contains("\\n") || text.contains("\\r") || text.contains("\\t");
    }

    /**
     * Upper-casing turns a literal backslash-n into backslash-N. The first group therefore matches
     * escaped newlines before SELECT, WITH, FROM, JOIN or a line comment, and the second group
     * matches the same words after a real newline.
     */
    private static boolean looksLikeEscapedLayoutStructure(String text) {
        String upper = text.toUpperCase(Locale.ROOT);
        return upper.startsWith("\\N")
                || upper.contains("\\NSELECT")
                || upper.contains("\\NWITH")
                || upper.contains("\\NFROM")
                || upper.contains("\\NJOIN")
                || upper.contains("\\N--")
                || upper.contains("\nSELECT")
                || upper.contains("\nWITH")
                || upper.contains("\nFROM")
                || upper.contains("\nJOIN")
                || upper.contains("\n--");
    }

    /**
     * Only a backslash followed by n, r, t, a quote or another backslash is decoded. Any other
     * backslash is copied and the next character is handled on its own, so backslash-x stays as
     * written and a trailing backslash is kept.
     */
    private static String decodeCommonEscapes(String text) {
        StringBuilder decoded = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (current == '\\' && i + 1 < text.length()) {
                char next = text.charAt(i + 1);
                switch (next) {
                    case 'n' -> {
                        decoded.append('\n');
                        i++;
                    }
                    case 'r' -> {
                        decoded.append('\r');
                        i++;
                    }
                    case 't' -> {
                        decoded.append('\t');
                        i++;
                    }
                    case '"' -> {
                        decoded.append('"');
                        i++;
                    }
                    case '\'' -> {
                        decoded.append('\'');
                        i++;
                    }
                    case '\\' -> {
                        decoded.append('\\');
                        i++;
                    }
                    default -> decoded.append(current);
                }
            } else {
                decoded.append(current);
            }
        }
        return decoded.toString();
    }

    /**
     * Any letter case is accepted, and text made only of comments or whitespace is not treated as
     * SQL.
     */
    private static boolean looksLikeSqlDocument(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }

        String remaining = stripLeadingCommentsAndWhitespace(text);

        if (remaining.isEmpty()) {
            return false;
        }

        String upper = remaining.toUpperCase(Locale.ROOT);
        return SQL_START_KEYWORDS.stream().anyMatch(upper::startsWith);
    }

    /**
     * Removes leading whitespace, line comments and block comments in a loop. A line comment with
     * no line break, or a block comment with no closing mark, takes up the rest of the text and
     * the result is an empty string.
     */
    public static String stripLeadingCommentsAndWhitespace(String text) {
        String remaining = text.stripLeading();
        while (!remaining.isEmpty()) {
            if (remaining.startsWith("--")) {
                int lineBreak = findFirstLineBreak(remaining);
                if (lineBreak < 0) {
                    return "";
                }
                // Only the first CR or LF is skipped; for a CRLF the remaining LF is then removed
                // by stripLeading.
                remaining = remaining.substring(lineBreak + 1).stripLeading();
                continue;
            }
            if (remaining.startsWith("/*")) {
                int commentEnd = remaining.indexOf("*/");
                if (commentEnd < 0) {
                    return "";
                }
                remaining = remaining.substring(commentEnd + 2).stripLeading();
                continue;
            }
            break;
        }
        return remaining;
    }

    private static void addExecutableStatement(List<String> statements, String candidate) {
        if (looksLikeSqlDocument(candidate)) {
            statements.add(candidate.strip());
        }
    }

    /**
     * True only when the statement, after its leading comments, opens with the word SET in any
     * case; null or blank input gives false.
     */
    public static boolean isNonExecutableStatement(String statement) {
        if (statement == null || statement.isBlank()) {
            return false;
        }
        String remaining = stripLeadingCommentsAndWhitespace(statement);
        return NON_EXECUTABLE_PREFIX_PATTERN.matcher(remaining).find();
    }

    public static final class Result {
        private final String originalSql;
        private final String normalizedSql;
        private final boolean strippedCodeFence;
        private final boolean unwrappedQuotedString;
        private final boolean decodedEscapes;

        private Result(String originalSql,
                       String normalizedSql,
                       boolean strippedCodeFence,
                       boolean unwrappedQuotedString,
                       boolean decodedEscapes) {
            this.originalSql = originalSql;
            this.normalizedSql = normalizedSql;
            this.strippedCodeFence = strippedCodeFence;
            this.unwrappedQuotedString = unwrappedQuotedString;
            this.decodedEscapes = decodedEscapes;
        }

        public String getOriginalSql() {
            return originalSql;
        }

        public String getNormalizedSql() {
            return normalizedSql;
        }

        public boolean isStrippedCodeFence() {
            return strippedCodeFence;
        }

        public boolean isUnwrappedQuotedString() {
            return unwrappedQuotedString;
        }

        public boolean isDecodedEscapes() {
            return decodedEscapes;
        }

        /**
         * Compares the text before and after, so trimming alone counts as a change, and a null
         * input compares equal to its null result.
         */
        public boolean isChanged() {
            return !Objects.equals(originalSql, normalizedSql);
        }
    }
}
