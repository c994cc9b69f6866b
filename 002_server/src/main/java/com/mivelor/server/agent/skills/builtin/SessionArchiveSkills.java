/*
 * Exposes a session's archive to the agent as one skill. `execute` first requires a session ID and
 * a workspace service, then routes on `action` to list, read or grep. Each handler reads a
 * category, which defaults to queryResult, and calls `WorkspaceService`. It wraps the reply in a
 * `SkillResult` and turns thrown exceptions into failure results instead of propagating them. The
 * helpers let callers use alternative argument keys and lenient numeric values, and the only state
 * is the injected service reference.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

/**
 * 会话归档统一工具。
 *
 * <p>通过 {@code action} 参数路由：</p>
 * <ul>
 *   <li>{@code list}  — 编目浏览</li>
 *   <li>{@code read}  — 读取归档正文</li>
 *   <li>{@code grep}  — 全文正则检索</li>
 * </ul>
 */
public final class SessionArchiveSkills {
    /**
     * The private constructor blocks instantiation, so callers obtain the skill only through the
     * `unified` factory.
     */
    private SessionArchiveSkills() {
    }

    /* ═══════════════════════════════════════════════════════════ unified ═══ */

    public static Skill unified(WorkspaceService ws) {
        // Each call builds a new skill bound to the given service; nothing is cached or shared
        // between the returned instances.
        return new SessionArchiveSkill(ws);
    }

    /**
     * Holds nothing but the service reference, so calls from any session differ only in their
     * arguments and context.
     */
    static final class SessionArchiveSkill implements Skill {
        private final WorkspaceService workspaceService;

        SessionArchiveSkill(WorkspaceService workspaceService) {
            this.workspaceService = workspaceService;
        }

        @Override
        public String getName() { return "sessionArchive"; }

        @Override
        public String getDescription() {
            return "List, read, or search session archive entries";
        }

        @Override
        public SkillParameter[] getParameters() {
            // Offset and limit are declared as strings, but `parseIntSafely` below accepts either
            // numbers or numeric text for them.
            return new SkillParameter[]{
                    SkillParameter.enumeration("action",
                            "Action: list (index), read (full entry), grep (regex search)",
                            true, List.of("list", "read", "grep")),
                    SkillParameter.enumeration("category",
                            "Archive category: queryResult (default) / message / planVersion / executionView / all",
                            false, List.of("queryResult", "message", "planVersion", "executionView", "all")),
                    SkillParameter.string("ref",
                            "For read: ref ID (e.g. qr_001) or index (e.g. '0') or 'all'",
                            false),
                    SkillParameter.string("pattern",
                            "For grep: Java regex pattern",
                            false),
                    SkillParameter.string("offset",
                            "Pagination offset (read all / list only, default 0)",
                            false),
                    SkillParameter.string("limit",
                            "Max entries to return (default: 20 for grep, unlimited for others)",
                            false)
            };
        }

        @Override
        public SkillResult execute(Map<String, Object> args, AgentContext context) {
            // The session check runs before action dispatch because every action is scoped to the
            // session ID; a null args map is still allowed through.
            if (context == null || context.getSessionId() == null) {
                return SkillResult.failure("Session ID not available");
            }
            if (workspaceService == null) {
                return SkillResult.failure("WorkspaceService not available");
            }

            // When the args map or its action entry is missing, "list" is supplied as the
            // fallback; any other unrecognised text reaches the default branch.
            String action = SkillArgUtils.asString(args != null ? args.get("action") : null, "list");
            return switch (action) {
                case "list" -> executeList(args, context);
                case "read" -> executeRead(args, context);
                case "grep" -> executeGrep(args, context);
                default -> SkillResult.failure("Unknown action: " + action + ". Use list, read, or grep.");
            };
        }

        // ═══════════ list ═══════════

        private SkillResult executeList(Map<String, Object> args, AgentContext context) {
            // Only queryResult, message, planVersion and all add keys below, so executionView or
            // any other value returns success with an empty data map.
            String category = SkillArgUtils.asString(args != null ? args.get("category") : null, "queryResult");
            String sessionId = context.getSessionId();

            try {
                // Insertion order is kept, so "all" yields queryResults, then messages, then
                // planVersions in the reply.
                Map<String, Object> data = new LinkedHashMap<>();

                if ("queryResult".equals(category) || "all".equals(category)) {
                    data.put("queryResults", workspaceService.listSessionQueryResultRefs(sessionId));
                }
                if ("message".equals(category) || "all".equals(category)) {
                    // Messages and plan versions are summarised only by a count here; their
                    // contents are reached through read or grep.
                    Map<String, Object> msgSummary = new LinkedHashMap<>();
                    msgSummary.put("count", workspaceService.countSessionMessages(sessionId));
                    data.put("messages", msgSummary);
                }
                if ("planVersion".equals(category) || "all".equals(category)) {
                    Map<String, Object> pvSummary = new LinkedHashMap<>();
                    pvSummary.put("count", workspaceService.countSessionPlanVersions(sessionId));
                    data.put("planVersions", pvSummary);
                }

                return SkillResult.success("Archive index listed", data);
            } catch (Exception e) {
                return SkillResult.failure("Failed to list archive: " + e.getMessage());
            }
        }

        // ═══════════ read ═══════════

        private SkillResult executeRead(Map<String, Object> args, AgentContext context) {
            String category = SkillArgUtils.asString(args != null ? args.get("category") : null, "queryResult");
            // A ref may be null when none of the accepted keys is present; it is passed on to the
            // service unchanged.
            String ref = resolveRef(args);
            int offset = parseIntSafely(args != null ? args.get("offset") : null, 0);
            // Offset defaults to 0 and limit to -1, the value the parameter text describes as
            // unlimited for read.
            int limit = parseIntSafely(args != null ? args.get("limit") : null, -1);

            try {
                Map<String, Object> data = workspaceService.readSessionArchive(
                        context.getSessionId(), category, ref, offset, limit);
                // A null reply from the service means no matching entry and becomes a failure that
                // names both the category and the ref tried.
                if (data == null) {
                    return SkillResult.failure(
                            "No archive entry found: category=" + category + ", ref=" + ref);
                }
                return SkillResult.success("Archive entry loaded", data);
            } catch (Exception e) {
                return SkillResult.failure("Failed to read archive: " + e.getMessage());
            }
        }

        // ═══════════ grep ═══════════

        private SkillResult executeGrep(Map<String, Object> args, AgentContext context) {
            String category = SkillArgUtils.asString(args != null ? args.get("category") : null, "queryResult");
            // The pattern is taken from pattern, query or keyword, whichever non-blank value comes
            // first, so a blank pattern still falls through to query.
            String pattern = resolvePattern(args);
            if (pattern == null || pattern.isBlank()) {
                return SkillResult.failure("Missing pattern parameter (tried pattern/query/keyword)");
            }
            // Unlike read, grep caps results at 20 when no limit is given.
            int limit = parseIntSafely(args != null ? args.get("limit") : null, 20);

            try {
                List<Map<String, Object>> hits = workspaceService.grepSessionArchive(
                        context.getSessionId(), category, pattern, limit);

                Map<String, Object> data = new LinkedHashMap<>();
                data.put("category", category);
                data.put("pattern", pattern);
                // The summary text mirrors this count, e.g. three hits give "3 matches" and none
                // gives "No matches found".
                data.put("matchCount", hits.size());
                data.put("matches", hits);

                return SkillResult.success(
                        hits.isEmpty() ? "No matches found" : hits.size() + " matches",
                        data);
            } catch (PatternSyntaxException pse) {
                return SkillResult.failure("Regex syntax error: " + pse.getDescription());
            } catch (Exception e) {
                return SkillResult.failure("Failed to search archive: " + e.getMessage());
            }
        }

        // ═══════════ helpers ═══════════

        private static String resolveRef(Map<String, Object> args) {
            if (args == null) return null;
            // List order sets priority: with both ref and path present, ref wins, and blank values
            // are skipped rather than accepted.
            for (String key : List.of("ref", "refId", "resultRef", "path")) {
                String v = SkillArgUtils.asString(args.get(key), null);
                if (v != null && !v.isBlank()) return v;
            }
            return null;
        }

        private static String resolvePattern(Map<String, Object> args) {
            if (args == null) return null;
            for (String key : List.of("pattern", "query", "keyword")) {
                String v = SkillArgUtils.asString(args.get(key), null);
                if (v != null && !v.isBlank()) return v;
            }
            return null;
        }

        private static int parseIntSafely(Object value, int defaultValue) {
            if (value == null) return defaultValue;
            // Numeric arguments are truncated by `intValue`, e.g. 2.9 becomes 2.
            if (value instanceof Number n) return n.intValue();
            // Text is trimmed first, so " 15 " parses to 15, while "abc" or "1.5" fail parsing and
            // fall back to the default.
            String s = String.valueOf(value).trim();
            if (s.isEmpty()) return defaultValue;
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }
}
