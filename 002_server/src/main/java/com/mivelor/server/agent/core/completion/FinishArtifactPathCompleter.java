/*
 * Rewrites a finish summary so that a bare file name in inline code, such as `report.csv`, becomes
 * the full session path of an artifact that a successful step saved, such as
 * `sessions/abc/report.csv`. Paths come from the map results of successful steps and are indexed
 * by file name; names shared by different paths are dropped. Text outside backticks and lines
 * inside fenced code blocks are left unchanged.
 */
package com.mivelor.server.agent.core.completion;

import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.protocol.ContentBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 终止结果产物路径补全工具。 */
public final class FinishArtifactPathCompleter {

    /** 以 sessions/ 开头、带扩展名的会话产物相对路径 */
    private static final Pattern SESSION_RELATIVE_PATH = Pattern
            .compile("^sessions/[^/\\s]+(?:/[^/\\s]+)*/[^/\\s]+\\.[A-Za-z0-9]+$");
    /**
     * Matches one single-backtick span with no newline; group 1 is the text between the backticks.
     */
    private static final Pattern INLINE_CODE = Pattern.compile("`([^`\\n]+)`");

    private FinishArtifactPathCompleter() {
    }

    public static List<ContentBlock> completeInContentBlocks(final List<ContentBlock> content,
            final List<? extends AgentStep> steps) {
        if (content == null || content.isEmpty() || steps == null || steps.isEmpty()) {
            return content;
        }
        final List<ContentBlock> out = new ArrayList<>(content.size());
        boolean changed = false;
        for (final ContentBlock b : content) {
            if (b instanceof ContentBlock.Text t) {
                final String completed = FinishArtifactPathCompleter.completeBareArtifactNames(t.text(), steps);
                if (!completed.equals(t.text())) {
                    out.add(new ContentBlock.Text(completed));
                    changed = true;
                } else {
                    out.add(b);
                }
            } else {
                out.add(b);
            }
        }
        // The same list object comes back when no Text block changed, so callers can detect a
        // rewrite by reference.
        return changed ? out : content;
    }

    /** 将行内代码中的裸文件名补全为唯一对应的会话产物路径；代码块内的内容不处理。 */
    public static String completeBareArtifactNames(final String summary,
            final List<? extends AgentStep> steps) {
        if (summary == null || summary.isBlank() || summary.indexOf('`') < 0) {
            return summary;
        }
        final Map<String, String> byBasename = FinishArtifactPathCompleter
                .collectArtifactPathsByBasename(steps);
        if (byBasename.isEmpty()) {
            return summary;
        }
        // The limit of -1 keeps trailing empty strings, so joining with "\n" rebuilds the
        // untouched text exactly, including a final newline.
        final String[] lines = summary.split("\n", -1);
        boolean inFence = false;
        boolean changed = false;
        for (int i = 0; i < lines.length; i++) {
            final String line = lines[i];
            final String trimmed = line.stripLeading();
            // A line starting with three backticks, after leading spaces, opens or closes a fence
            // and is never rewritten itself.
            if (trimmed.startsWith("```")) {
                inFence = !inFence;
                continue;
            }
            if (inFence || line.indexOf('`') < 0) {
                continue;
            }
            final String rewritten = FinishArtifactPathCompleter.completeInLine(line, byBasename);
            if (!rewritten.equals(line)) {
                lines[i] = rewritten;
                changed = true;
            }
        }
        return changed ? String.join("\n", lines) : summary;
    }

    private static String completeInLine(final String line, final Map<String, String> byBasename) {
        final Matcher m = FinishArtifactPathCompleter.INLINE_CODE.matcher(line);
        final StringBuilder sb = new StringBuilder();
        while (m.find()) {
            final String token = m.group(1).trim();
            // Only tokens without a slash are looked up. A span "` report.csv `" whose trimmed
            // token maps to "sessions/a/report.csv" is rewritten without the spaces, while an
            // unknown name keeps its original span.
            final String full = token.indexOf('/') < 0 ? byBasename.get(token) : null;
            final String replacement = full != null ? "`" + full + "`" : m.group();
            // quoteReplacement stops "$" or "\" in a path or span from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static Map<String, String> collectArtifactPathsByBasename(
            final List<? extends AgentStep> steps) {
        if (steps == null || steps.isEmpty()) {
            return Map.of();
        }
        final Map<String, String> byBasename = new HashMap<>();
        final Set<String> ambiguous = new HashSet<>();
        for (final AgentStep step : steps) {
            if (step == null || step.getObservation() == null || !step.getObservation().isSuccess()) {
                continue;
            }
            if (!(step.getObservation().getResult() instanceof Map<?, ?> map)) {
                continue;
            }
            final String rel = FinishArtifactPathCompleter.firstSessionRelativePath(map);
            if (rel == null) {
                continue;
            }
            final String base = rel.substring(rel.lastIndexOf('/') + 1);
            // The first path seen for a name is kept, and a different path for the same name marks
            // it ambiguous. For example, sessions/a/x.csv and sessions/b/x.csv remove "x.csv"
            // entirely, while the same path saved twice stays.
            final String prev = byBasename.putIfAbsent(base, rel);
            if (prev != null && !prev.equals(rel)) {
                ambiguous.add(base);
            }
        }
        byBasename.keySet().removeAll(ambiguous);
        return byBasename;
    }

    private static String firstSessionRelativePath(final Map<?, ?> result) {
        // Keys are tried in this order, and the first trimmed value matching SESSION_RELATIVE_PATH
        // wins, so a non-matching "path" falls through to "savedPath". "sessions/abc/out.csv"
        // matches, but "sessions/out.csv" does not, because a folder is required.
        for (final String key : new String[] { "path", "savedPath", "outputPath" }) {
            final Object v = result.get(key);
            if (v instanceof String s) {
                final String trimmed = s.trim();
                if (!trimmed.isEmpty()
                        && FinishArtifactPathCompleter.SESSION_RELATIVE_PATH.matcher(trimmed).matches()) {
                    return trimmed;
                }
            }
        }
        return null;
    }
}
