/*
 * Runs static text checks over a notebook-style Python draft and returns diagnostics with codes,
 * severities and 1-based line hints. check first blanks markdown cells with pythonCellsOnly,
 * lowercases the result and tests it for substrings such as new_session(, execute(, fetch or
 * read_odps_table(; two rules also look at the draft's context and output table settings. The
 * cleanup rule instead walks the raw source line by line, using indentation to find a try whose
 * own suite calls execute and whose finally destroys a session variable. The helpers are static
 * and the only field is a compiled pattern, so calls share no mutable state.
 */
package com.mivelor.server.maxframe.service;

import com.mivelor.server.maxframe.api.dto.MaxFrameDiagnostic;
import com.mivelor.server.maxframe.storage.MaxFrameDraftEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class MaxFrameAdvisorService {
    /**
     * Captures the variable assigned from new_session(, bare or behind one dotted qualifier: "
     * sess = mf.new_session(o)" yields sess, while a.b.new_session( does not match because only
     * one qualifier is allowed.
     */
    private static final Pattern SESSION_ASSIGNMENT = Pattern.compile(
            "^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*(?:[A-Za-z_][A-Za-z0-9_]*\\.)?new_session\\s*\\(");

    /**
     * Each rule adds at most one diagnostic, in the order MF001, MF002, MF006, MF003, MF004,
     * MF005, MF007, MF008, and an empty list means no rule fired. Substring tests need the exact
     * text, so new_session ( with a space is not recognized, and text inside comments of code
     * cells does count.
     */
    public List<MaxFrameDiagnostic> check(MaxFrameDraftEntity draft, String source) {
        List<MaxFrameDiagnostic> out = new ArrayList<>();
        // Markdown and marker lines become empty but keep their place, so line numbers found in
        // codeSource point at the same lines of the original source.
        String codeSource = pythonCellsOnly(source);
        String lower = codeSource.toLowerCase(Locale.ROOT);
        if (!lower.contains("new_session(")) {
            out.add(diag("MF001", "warning", "没有发现 new_session()。MaxFrame 作业需要显式创建 session。",
                    "使用 from maxframe.session import new_session 并在 try/finally 中 destroy session。",
                    firstCodeLine(codeSource)));
        }
        // Any occurrence of execute( satisfies this rule, with or without a leading dot.
        if (!lower.contains(".execute(") && !lower.contains("execute(")) {
            out.add(diag("MF002", "error", "没有发现 execute()。MaxFrame 是懒执行,不会自动提交计算图。",
                    "在最终结果、写表或预览对象上调用 .execute()。",
                    firstLineContainingAny(lower, "result =", "read_odps_table(", "df.")));
        }
        // Works on the raw source rather than codeSource because the structural scan relies on
        // cell markers to stop at cell boundaries; it only runs when both a session and an execute
        // call appear.
        if (lower.contains("new_session(") && (lower.contains(".execute(") || lower.contains("execute("))
                && !hasExecutionProtectedByCleanupFinally(source)) {
            out.add(diag("MF006", "error", "session.destroy() 必须位于覆盖最终 execute() 的 finally 中。",
                    "把最终执行和清理放进同一个自包含代码单元: try: result.execute() / finally: session.destroy()。",
                    firstLineContainingAny(lower, ".execute(", "execute(")));
        }
        if (lower.contains(".fetch(") || lower.contains(".to_pandas(")) {
            out.add(diag("MF003", "warning", "代码会把结果拉回本地。大结果集可能导致本地内存或网络压力。",
                    "预览时先 head()/sample(),生产作业优先使用 md.to_odps_table(...).execute()。",
                    firstLineContainingAny(lower, ".fetch(", ".to_pandas(")));
        }
        // Any partitions=, partition= or filters= text anywhere in the code suppresses this, and
        // the inner test limits it to drafts that have a context table configured.
        if (lower.contains("read_odps_table(") && !lower.contains("partitions=") && !lower.contains("partition=") && !lower.contains("filters=")) {
            if (draft.contextTableName() != null) {
                out.add(diag("MF004", "warning", "read_odps_table() 未指定 partition 或 filters,分区表可能全表扫描。",
                        "在 RunBar 中选择分区,或在 read_odps_table(..., partitions=..., filters=...) 中显式限制范围。",
                        firstLineContainingAny(lower, "read_odps_table(")));
            }
        }
        // Both tests look at the whole code text, so the name and an = sign may sit on different
        // lines; the comparison is case-sensitive.
        if (codeSource.contains("ALIBABA_CLOUD_ACCESS_KEY_SECRET") && codeSource.contains("=")) {
            out.add(diag("MF005", "error", "源码里疑似硬编码 AccessKey Secret。",
                    "使用 MaxQuery 连接配置或环境变量注入,不要把密钥写入草稿。",
                    firstLineContainingAny(codeSource, "ALIBABA_CLOUD_ACCESS_KEY_SECRET")));
        }
        if (lower.contains("series.apply") || lower.contains(".apply(")) {
            out.add(diag("MF007", "info", "如果这是大规模自定义处理,优先评估 DataFrame.mf.apply_chunk()。",
                    "apply_chunk 更适合分布式批处理,可减少逐行 Python 调用开销。",
                    firstLineContainingAny(lower, "series.apply", ".apply(")));
        }
        // Carries no line because it reports on the draft's output table setting together with the
        // absence of to_odps_table( anywhere in the code.
        if (draft.outputTableName() == null && !lower.contains("to_odps_table(")) {
            out.add(diag("MF008", "info", "当前作业没有配置输出表。",
                    "生产作业建议写入 MaxCompute 表,避免只在本地 fetch 结果。",
                    null));
        }
        return out;
    }

    /**
     * Returns true when some try: has an execute call in its own suite, before any except or else,
     * and a finally: at the same indentation whose body destroys a known session variable.
     * Example: try: / result.execute() / finally: / session.destroy() at indents 0, 4, 0, 4
     * passes, because the execute line is deeper than 0, finally sits at 0, and the destroy line
     * is deeper than 0.
     */
    static boolean hasExecutionProtectedByCleanupFinally(String source) {
        // The -1 limit keeps trailing empty lines, so array indexes stay equal to 0-based source
        // lines.
        String[] lines = source.split("\\R", -1);
        Set<String> sessionVariables = findSessionVariables(lines);
        for (int i = 0; i < lines.length; i++) {
            String trimmed = lines[i].trim();
            // Only a bare try: line, optionally followed by a comment, starts a scan; one-line
            // forms like try: x() are not recognized.
            if (!isTryClause(trimmed)) {
                continue;
            }
            int tryIndent = indentation(lines[i]);
            boolean executeInTrySuite = false;
            // Turned off at the first except or else, so an execute that appears only in a handler
            // or else body does not count.
            boolean scanningTrySuite = true;
            for (int j = i + 1; j < lines.length; j++) {
                String candidate = lines[j].trim();
                // A new cell ends the statement, so a try and a finally in different cells never
                // pair up.
                if (isCellMarker(candidate)) {
                    break;
                }
                if (candidate.isEmpty() || candidate.startsWith("#")) {
                    continue;
                }
                int indent = indentation(lines[j]);
                // Deeper lines, nested blocks included, belong to the current clause body; only
                // those seen while still in the try body can set executeInTrySuite.
                if (indent > tryIndent) {
                    if (scanningTrySuite && containsExecute(candidate)) {
                        executeInTrySuite = true;
                    }
                    continue;
                }
                // A dedent below the try means the statement ended without a finally.
                if (indent < tryIndent) {
                    break;
                }
                if (isExceptOrElseClause(candidate)) {
                    scanningTrySuite = false;
                    continue;
                }
                if (isFinallyClause(candidate)) {
                    if (executeInTrySuite && finallyDestroysSession(lines, j + 1, tryIndent, sessionVariables)) {
                        return true;
                    }
                }
                // Reached for a same-indent line that is not except, else or a qualifying finally:
                // the statement is over and the outer loop moves on to the next try.
                break;
            }
        }
        return false;
    }

    /**
     * Collects in first-seen order every name assigned from new_session( on a non-comment line,
     * scanning all cells including markdown.
     */
    private static Set<String> findSessionVariables(String[] lines) {
        Set<String> variables = new LinkedHashSet<>();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#")) {
                continue;
            }
            Matcher matcher = SESSION_ASSIGNMENT.matcher(line);
            if (matcher.find()) {
                variables.add(matcher.group(1));
            }
        }
        // With no assignment found, the conventional name session is assumed so a destroy call on
        // it still counts.
        if (variables.isEmpty()) {
            variables.add("session");
        }
        return variables;
    }

    /**
     * Scans the finally body from start; the body ends at a cell marker or at the first non-blank,
     * non-comment line at or left of the try's indentation, and either yields false. Any body
     * line, nested ones included, calling var.destroy( for one of the variables, with optional
     * spaces around the dot, yields true.
     */
    private static boolean finallyDestroysSession(String[] lines, int start, int finallyIndent, Set<String> sessionVariables) {
        for (int i = start; i < lines.length; i++) {
            String trimmed = lines[i].trim();
            if (isCellMarker(trimmed)) {
                return false;
            }
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            if (indentation(lines[i]) <= finallyIndent) {
                return false;
            }
            for (String variable : sessionVariables) {
                // The \b before the quoted name keeps my_session.destroy( from matching a variable
                // called session.
                if (trimmed.matches(".*\\b" + Pattern.quote(variable) + "\\s*\\.\\s*destroy\\s*\\(.*")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean containsExecute(String line) {
        // Needs a dot or word boundary before execute, so result.execute( and execute ( match but
        // pre_execute( does not.
        return line.matches(".*(?:\\.|\\b)execute\\s*\\(.*");
    }

    private static boolean isTryClause(String line) {
        return line.matches("try\\s*:\\s*(?:#.*)?");
    }

    private static boolean isExceptOrElseClause(String line) {
        // Matches except:, except ValueError as e: and else:, each optionally followed by a
        // comment.
        return line.matches("(?:except(?:\\s+.*)?|else)\\s*:\\s*(?:#.*)?");
    }

    private static boolean isFinallyClause(String line) {
        return line.matches("finally\\s*:\\s*(?:#.*)?");
    }

    private static boolean isCellMarker(String line) {
        // Case-insensitive but exact in spacing, so #%% is not treated as a cell boundary.
        return line.toLowerCase(Locale.ROOT).startsWith("# %%");
    }

    /**
     * Counts leading width with a tab as four columns; for example "\t  x" gives 4 + 2 = 6, and
     * mixed tabs and spaces are compared only by this width.
     */
    private static int indentation(String line) {
        int width = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == ' ') {
                width++;
            } else if (ch == '\t') {
                width += 4;
            } else {
                break;
            }
        }
        return width;
    }

    static String pythonCellsOnly(String source) {
        String[] lines = source.split("\\R", -1);
        StringBuilder code = new StringBuilder(source.length());
        boolean markdown = false;
        for (int i = 0; i < lines.length; i++) {
            String marker = lines[i].trim().toLowerCase(Locale.ROOT);
            if (marker.startsWith("# %% [markdown]") || marker.startsWith("# %% markdown") || marker.startsWith("# %% [md]")) {
                markdown = true;
            } else if (marker.equals("# %%") || marker.startsWith("# %% ")) {
                markdown = false;
            } else if (!markdown) {
                code.append(lines[i]);
            }
            // One newline between lines and none after the last keeps the line count unchanged
            // while normalizing any line break to \n.
            if (i + 1 < lines.length) {
                code.append('\n');
            }
        }
        return code.toString();
    }

    /**
     * Column is always null because the rules only locate findings by line.
     */
    private static MaxFrameDiagnostic diag(String code, String severity, String message, String suggestion, Integer line) {
        return new MaxFrameDiagnostic(code, severity, message, line, null, suggestion);
    }

    /**
     * Returns the 1-based number of the first non-blank line that does not start with #, or null,
     * which leaves the diagnostic without a line.
     */
    private static Integer firstCodeLine(String source) {
        String[] lines = source.split("\\R", -1);
        for (int i = 0; i < lines.length; i++) {
            String trimmed = lines[i].trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                return i + 1;
            }
        }
        return null;
    }

    /**
     * Returns the 1-based number of the first line containing any needle, or null; matching is
     * case-sensitive, so callers pass lower together with lower-case needles.
     */
    private static Integer firstLineContainingAny(String source, String... needles) {
        List<String> allNeedles = Arrays.asList(needles);
        String[] lines = source.split("\\R", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (allNeedles.stream().anyMatch(line::contains)) {
                return i + 1;
            }
        }
        return null;
    }
}
