/*
 * Turns the text of one SQL file into snippet models, one per non-empty statement, in file order.
 * split walks the text once, cutting at semicolons outside quotes and gathering the `--` lines
 * seen before any statement text. extract then names each statement and derives a stable id from
 * path and position. It fills tables, partition fields and keywords with regex scans. The file's
 * mtime and size are copied onto every snippet, and updatedAt is the extraction time.
 */
package com.mivelor.server.agent.sqlknowledge;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Splits a SQL file into snippets, one per statement (split on {@code ;} outside quotes and
 * comments). The comment lines right above a statement name it (the first line) and describe it
 * (the rest); a statement without comments is named after the file and its position. Tables come
 * from FROM/JOIN/INTO/UPDATE/TABLE, partition fields from columns compared with a date literal.
 */
@Component
public class SqlSnippetExtractor {

    /**
     * Captures up to three dot-separated name parts after the keyword, e.g. "join db.sch.t" gives
     * db.sch.t; a captured word found in SQL_WORDS is dropped later by matches.
     */
    private static final Pattern TABLE = Pattern.compile(
            "\\b(?:from|join|into|update|table)\\s+([a-zA-Z_][\\w]*(?:\\.[a-zA-Z_][\\w]*){0,2})",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE_LITERAL = Pattern.compile(
            "'(?:\\d{8}|\\d{4}-\\d{2}-\\d{2})'");
    /**
     * Group 1 is the column left of the operator, e.g. "dt >= " followed by a quoted 8-digit
     * literal yields dt.
     */
    private static final Pattern DATE_COMPARISON = Pattern.compile(
            "\\b([a-zA-Z_]\\w*)\\s*(?:=|>=|<=|>|<|between)\\s*'(?:\\d{8}|\\d{4}-\\d{2}-\\d{2})'",
            Pattern.CASE_INSENSITIVE);
    /**
     * Runs of two or more letters, digits or underscores in any script, so single characters never
     * become keywords.
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}_]{2,}");
    private static final Set<String> SQL_WORDS = Set.of("select", "from", "where", "and", "or", "not", "null",
            "join", "left", "right", "inner", "outer", "on", "as", "by", "group", "order", "limit", "insert",
            "into", "overwrite", "table", "partition", "values", "case", "when", "then", "else", "end",
            "distinct", "having", "union", "all", "with", "is", "in", "like", "between", "desc", "asc");

    public List<SqlSnippetModel> extract(String filePath, String content, long mtime, long size) {
        List<SqlSnippetModel> out = new ArrayList<>();
        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1).replaceFirst("\\.sql$", "");
        for (String[] statement : split(content == null ? "" : content)) {
            String comments = statement[0].strip();
            String sql = statement[1].strip();
            if (sql.isEmpty()) {
                continue;
            }
            // order counts only emitted snippets, so skipped empty statements leave no gaps. Id
            // and name both depend on it, and inserting a statement earlier in the file shifts
            // every later id.
            int order = out.size();
            String firstLine = comments.isEmpty() ? "" : comments.lines().findFirst().orElse("").strip();
            SqlSnippetModel m = new SqlSnippetModel();
            // nameUUIDFromBytes is deterministic: the same path and order give the same id on
            // every run.
            m.setId(UUID.nameUUIDFromBytes((filePath + "#" + order).getBytes(StandardCharsets.UTF_8)).toString());
            m.setFilePath(filePath);
            m.setFileMtime(mtime);
            m.setFileSize(size);
            // Example: file a/daily.sql with no comments gives "daily" for the first snippet and
            // "daily #3" for the third.
            m.setSnippetName(firstLine.isEmpty() ? fileName + (order == 0 ? "" : " #" + (order + 1)) : firstLine);
            m.setDescription(comments.lines().skip(1).map(String::strip).reduce((a, b) -> a + "\n" + b).orElse(""));
            m.setSqlText(sql);
            m.setTables(matches(TABLE, sql));
            List<String> partitions = matches(DATE_COMPARISON, sql);
            m.setPartitionFields(partitions);
            m.setHasDateLiteral(DATE_LITERAL.matcher(sql).find());
            // The first partition field found becomes the rewrite column; with none it stays null.
            m.setRewritePolicy(partitions.isEmpty() ? null : partitions.get(0));
            m.setKeywords(keywords(m.getSnippetName() + " " + m.getDescription() + " " + fileName));
            m.setSnippetOrder(order);
            m.setUpdatedAt(System.currentTimeMillis());
            out.add(m);
        }
        return out;
    }

    /** Statements as {comment text above them, statement text}. */
    private static List<String[]> split(String content) {
        List<String[]> out = new ArrayList<>();
        StringBuilder comments = new StringBuilder();
        StringBuilder sql = new StringBuilder();
        int i = 0;
        int n = content.length();
        while (i < n) {
            char c = content.charAt(i);
            // A `--` line seen before any statement text is stored without its dashes as comment
            // text. Once statement text has started, the whole line, dashes included, stays in the
            // SQL.
            if (c == '-' && i + 1 < n && content.charAt(i + 1) == '-') {
                int eol = content.indexOf('\n', i);
                eol = eol < 0 ? n : eol;
                if (sql.toString().isBlank()) {
                    comments.append(content, i + 2, eol).append('\n');
                } else {
                    sql.append(content, i, eol);
                }
                i = eol;
            } else if (c == '\'' || c == '"' || c == '`') {
                // An unclosed quote runs to the end of the content, so everything after it ends up
                // in one statement.
                int close = content.indexOf(c, i + 1);
                close = close < 0 ? n - 1 : close;
                sql.append(content, i, close + 1);
                i = close + 1;
            } else if (c == ';') {
                // Comments gathered before a semicolon belong only to that statement and are
                // cleared for the next one.
                out.add(new String[] {comments.toString(), sql.toString()});
                comments.setLength(0);
                sql.setLength(0);
                i++;
            } else {
                sql.append(c);
                i++;
            }
        }
        // The piece after the last semicolon is always added; when it is blank, extract skips it.
        out.add(new String[] {comments.toString(), sql.toString()});
        return out;
    }

    /**
     * LinkedHashSet drops duplicates while keeping first-seen order.
     */
    private static List<String> matches(Pattern p, String sql) {
        Set<String> found = new LinkedHashSet<>();
        Matcher m = p.matcher(sql);
        while (m.find()) {
            String value = m.group(1);
            if (!SQL_WORDS.contains(value.toLowerCase(Locale.ROOT))) {
                found.add(value);
            }
        }
        return new ArrayList<>(found);
    }

    private static List<String> keywords(String text) {
        Set<String> out = new LinkedHashSet<>();
        Matcher m = WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (m.find()) {
            if (!SQL_WORDS.contains(m.group())) {
                out.add(m.group());
            }
        }
        return new ArrayList<>(out);
    }
}
