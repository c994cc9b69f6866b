/*
 * Routes tool calls from a voice model to a fixed set of handlers, which use SessionManager,
 * AgentEngine, WorkspaceService and PendingConfirmationStore, and returns each answer as a JSON
 * string with a state field. dispatch parses the arguments, picks the handler by tool name and
 * turns any thrown exception into a failed result. A goal is submitted in these steps: resolve the
 * session, check the per-text dedup ledger, append the user message, run AgentEngine.execute on a
 * daemon pool, and record a runId and accept time per session. cancel_task and inject_note compare
 * a given runId with that record. The public helpers share the same maps with other callers.
 */
package com.mivelor.server.realtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.builtin.WebSearchSkill;
import com.mivelor.server.workspace.WorkspaceService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 实时语音工具白名单网关。
 *
 * <p>执行入口只认 {@link #dispatch}，未注册工具名一律拒绝（{@code unknown_tool}）。
 * 会话状态、运行态与结果摘要都由 {@link SessionManager} / {@link AgentEngine} 推出，不读前端快照。
 *
 * <p>返回值是给语音模型的 JSON 字符串，每个返回都带 {@code state} 枚举。
 * dispatch 内的异常都包成 {@code state=failed} 的结构化结果，不向上抛。
 */
@Component
public class VoiceToolGateway {

    private static final Logger log = LoggerFactory.getLogger(VoiceToolGateway.class);
    /**
     * A single static mapper serves every thread; Jackson's ObjectMapper supports concurrent reads
     * and writes once it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** 结果摘要截断上限。 */
    private static final int MAX_RESULT_CHARS = 2000;
    /** read_artifact 单文件读取上限。 */
    private static final int MAX_ARTIFACT_CHARS = 4000;
    /** submit_goal 同 (sessionId,text) 去重窗口。 */
    private static final long IDEMPOTENT_WINDOW_MS = 5_000L;
    /** 敏感文件名模式——read_artifact 一律拒读。 */
    private static final List<String> SENSITIVE_PATTERNS = List.of(
            ".env", "credential", "secret", ".pem", ".key", "id_rsa", "id_ed25519",
            ".keystore", "token", ".p12", ".pfx", ".jks", ".crt", ".cer");

    /** 一次语音会话的上下文：语音连接键 + 当前绑定的查询会话。 */
    public record VoiceContext(String voiceSessionId, String activeQuerySessionId) {}

    /**
     * The constructor sets these four collaborators, and nothing reassigns them.
     */
    private final SessionManager sessionManager;
    private final AgentEngine agentEngine;
    private final WorkspaceService workspaceService;
    private final PendingConfirmationStore pendingConfirmationStore;
    /** 提交目标后的后台执行线程（守护线程），不阻塞调用方。 */
    private final java.util.concurrent.ExecutorService taskExecutor =
            java.util.concurrent.Executors.newCachedThreadPool(r -> {
                // The cached pool makes a new thread whenever none is idle, so each concurrent
                // submit can add one.
                Thread t = new Thread(r, "voice-tool-task");
                // Daemon threads do not keep the JVM alive, so background executions still in
                // progress do not block shutdown.
                t.setDaemon(true);
                return t;
            });
    /** 同 (sessionId,text) 去重账本：key=sessionId:sha1(text) → 上次提交时刻。 */
    private final Map<String, Long> recentSubmits = new ConcurrentHashMap<>();
    /** 各会话当前活动 runId，干预/中断工具据此校验。 */
    private final ConcurrentHashMap<String, String> activeRuns = new ConcurrentHashMap<>();
    /** 各会话最近一次受理提交的时刻。 */
    private final Map<String, Long> acceptedSubmitAt = new ConcurrentHashMap<>();
    /** 手册检索。 */
    private final ManualDocs manualDocs = new ManualDocs();

    public VoiceToolGateway(SessionManager sessionManager, AgentEngine agentEngine,
                            WorkspaceService workspaceService,
                            PendingConfirmationStore pendingConfirmationStore) {
        this.sessionManager = sessionManager;
        this.agentEngine = agentEngine;
        this.workspaceService = workspaceService;
        this.pendingConfirmationStore = pendingConfirmationStore;
    }

    /**
     * 工具白名单总入口。
     * 只认以下工具，其余一律 {@code state=failed, error=unknown_tool}。
     *
     * @param toolName 白名单工具名
     * @param argsJson 模型给的参数 JSON（可为 null/空）
     * @return 给语音模型的 JSON 字符串（含 state 枚举）
     */
    public String dispatch(String toolName, String argsJson, VoiceContext ctx) {
        long t0 = System.currentTimeMillis();
        String out;
        try {
            // Null or blank arguments become an empty object, so handlers can call path() without
            // null checks, and text() then returns null for every field.
            JsonNode args = (argsJson == null || argsJson.isBlank())
                    ? MAPPER.createObjectNode() : MAPPER.readTree(argsJson);
            // A null toolName makes the string switch throw NullPointerException, which the catch
            // below reports as internal_error.
            out = switch (toolName) {
                case "studio.create_query_session" -> createSession(args);
                case "studio.submit_goal" -> submitGoal(args, ctx);
                case "studio.get_progress" -> getProgress(args, ctx);
                case "studio.get_result_summary" -> getResultSummary(args, ctx);
                case "studio.list_sessions" -> listSessions(args);
                case "studio.switch_active_session" -> switchActive(args, ctx);
                case "studio.cancel_task" -> interruptTask(args, ctx, "cancel-by-voice", "已取消");
                case "studio.inject_note" -> injectNote(args, ctx);
                case "studio.read_artifact" -> readArtifact(args, ctx);
                case "studio.get_pending_confirmations" -> pendingConfirmations(args, ctx);
                // The manual search result is returned as is; a missing query is passed as an
                // empty string.
                case "studio.read_manual" -> manualDocs.search(args.path("query").asText(""));
                case "studio.web_search" -> webSearch(args);
                // Both screen tools fail here every time with frontend_offline and do no work.
                case "studio.read_current_tab" -> err("frontend_offline",
                        "屏幕内容读取需要前端在线，请确认 IDE 页面处于打开状态");
                case "studio.ui_action" -> err("frontend_offline",
                        "界面操作需要前端在线，请确认 IDE 页面处于打开状态");
                default -> err("unknown_tool", "白名单外工具已拒绝: " + toolName);
            };
        } catch (Exception e) {
            log.warn("[voice-tool] {} failed", toolName, e);
            // String.valueOf turns a null exception message into the text "null" instead of
            // throwing.
            out = err("internal_error", String.valueOf(e.getMessage()));
        }
        // The elapsed time includes parsing and the whole handler, but not background work started
        // by submit_goal.
        long cost = System.currentTimeMillis() - t0;
        // 超过 1s 记慢调用告警
        if (cost > 1000) {
            log.warn("[voice-tool] SLOW {} took {}ms（>1s 快回硬约束哨兵）", toolName, cost);
        }
        // Only the first 120 characters of the answer are logged, plus an ellipsis.
        log.info("[voice-tool] {} -> {} ({}ms)", toolName,
                out.length() > 120 ? out.substring(0, 120) + "…" : out, cost);
        return out;
    }

    // ==================== studio.create_query_session ====================

    private String createSession(JsonNode args) {
        String title = text(args, "title");
        if (title == null || title.isBlank()) {
            // The default title is a fixed prefix plus the local time. If that title already
            // exists, " ·2", " ·3" and so on are added: with two sessions already titled base and
            // base ·2, the loop stops at base ·3.
            String base = "语音会话 " + java.time.LocalTime.now()
                    .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"));
            java.util.Set<String> existing = new java.util.HashSet<>();
            for (Session s0 : sessionManager.listSessions()) {
                if (s0.getTitle() != null) existing.add(s0.getTitle());
            }
            title = base;
            for (int n = 2; existing.contains(title); n++) title = base + " ·" + n;
        }
        // The title is trimmed only here, so a caller-supplied title with spaces is checked as
        // nonblank before trimming.
        Session s = sessionManager.createSession("agent", title.trim());
        return okJson(Map.of("state", "effective",
                "sessionId", s.getId(),
                "title", s.getTitle() == null ? "" : s.getTitle()));
    }

    // ==================== studio.submit_goal ====================

    /**
     * 异步提交：快校验后把执行丢到后台线程，立即回 accepted，不阻塞调用方。
     */
    private String submitGoal(JsonNode args, VoiceContext ctx) {
        // Tool calls from the model always go through the dedup window.
        return submitGoal(args, ctx, false);
    }

    /**
     * 兜底触发专用：跳过去重窗口，走同一提交链路。
     */
    public String submitGoalFromFallback(String argsJson, VoiceContext ctx) {
        try {
            JsonNode args = (argsJson == null || argsJson.isBlank())
                    ? MAPPER.createObjectNode() : MAPPER.readTree(argsJson);
            return submitGoal(args, ctx, true);
        } catch (Exception e) {
            return err("bad_args", "fallback args 解析失败");
        }
    }

    private String submitGoal(JsonNode args, VoiceContext ctx, boolean skipDedup) {
        String sessionId = resolveSessionId(args, ctx);
        String text = text(args, "text");
        // sessionId is null only when the arguments carry no text sessionId and the context has no
        // active session.
        if (sessionId == null) {
            // 无绑定会话时不自行新建
            return err("no_session", "当前没有打开的会话：请用户先在屏幕上打开一个会话，不要自行新建");
        }
        if (text == null || text.isBlank()) {
            return err("bad_args", "提交内容为空");
        }
        // The id is checked against SessionManager before anything is recorded, so an unknown id
        // leaves no dedup entry and no run.
        Session s = sessionManager.getSession(sessionId);
        if (s == null) return err("session_not_found", sessionId);

        // 幂等去重：同 (sessionId,text) 在 5s 窗口内只受理一次
        if (!skipDedup) {
            // A duplicate returns an accepted projection with deduplicated=true and no runId. No
            // message is added and nothing is executed.
            String dedup = dedupSubmit(sessionId, text.trim());
            if (dedup != null) return dedup;
        }

        // The user message is appended before the background job starts, so it is in the session
        // before execution begins.
        sessionManager.addMessage(sessionId, "user", text.trim(), null);
        // 后台跑重活，调用方立即拿到回执
        taskExecutor.submit(() -> {
            try {
                agentEngine.execute(sessionId, text.trim());
            } catch (Exception e) {
                log.warn("[voice-tool] async execute failed for {}", sessionId, e);
            }
        });
        // 登记当前活动 runId 与受理时刻
        String runId = java.util.UUID.randomUUID().toString().substring(0, 8);
        activeRuns.put(sessionId, runId);
        // msSinceAcceptedSubmit reads this timestamp.
        acceptedSubmitAt.put(sessionId, System.currentTimeMillis());
        return okJson(Map.of("state", "accepted",
                "sessionId", sessionId,
                "runId", runId));
    }

    /**
     * runId 绑定守卫：干预/中断工具传了 runId 且与当前登记的活动 runId 不一致时失败
     * {@code run_mismatch}；未传或无登记则放行。
     *
     * @return 非 null = 失败结构（直接返回）；null = 放行
     */
    private String runGuard(JsonNode args, String sessionId) {
        // With no runId the guard passes, and the action applies to whatever run the session
        // currently has.
        String runId = text(args, "runId");
        if (runId == null || runId.isBlank()) return null; // 未传：按当前活动任务
        String active = activeRuns.get(sessionId);
        // Example: activeRuns holds "ab12cd34" and the model sends "ff00ee11", which fails. If no
        // run was ever recorded for the session, any runId passes.
        if (active != null && !active.equals(runId.trim())) {
            return err("run_mismatch",
                    "runId 与当前运行不匹配（任务可能已结束或被替换），请重新查询进展");
        }
        return null;
    }

    /** 幂等去重命中返回 accepted 投影，否则记账并放行（null）。 */
    public String dedupSubmit(String sessionId, String trimmedText) {
        // The key is sessionId, a colon, and the first 12 hex characters of the SHA-1 of the
        // trimmed text, so the same text in different sessions never collides.
        String idem = sessionId + ":" + sha1(trimmedText);
        long now = System.currentTimeMillis();
        // The lock makes check-then-put atomic. Two concurrent identical submits cannot both see
        // no previous entry.
        synchronized (recentSubmits) {
            Long prev = recentSubmits.get(idem);
            // A duplicate returns before the put, so the window runs from the last accepted
            // submit. Submits at 0s, 3s and 6s give accepted, deduplicated, accepted.
            if (prev != null && now - prev < IDEMPOTENT_WINDOW_MS) {
                return okJson(Map.of("state", "accepted", "deduplicated", true,
                        "sessionId", sessionId));
            }
            recentSubmits.put(idem, now);
            // Pruning runs only when the map holds more than 512 keys, and it removes entries
            // older than the window. If every key is fresh, the map stays above 512.
            if (recentSubmits.size() > 512) { // 顺手清过期项，防账本无限涨
                recentSubmits.entrySet().removeIf(e -> now - e.getValue() > IDEMPOTENT_WINDOW_MS);
            }
            return null;
        }
    }

    /** 从 args JSON 做去重预检；解析失败或缺参数时放行（null）。 */
    public String dedupSubmit(String argsJson, VoiceContext ctx) {
        JsonNode args;
        try {
            args = (argsJson == null || argsJson.isBlank())
                    ? MAPPER.createObjectNode() : MAPPER.readTree(argsJson);
        } catch (Exception e) {
            return null;
        }
        String sessionId = resolveSessionId(args, ctx);
        String text = text(args, "text");
        if (sessionId == null || text == null || text.isBlank()) return null;
        return dedupSubmit(sessionId, text.trim());
    }

    /**
     * 撤销一次去重登记，使同一语句可立即重新提交。
     */
    public void releaseSubmit(String argsJson, VoiceContext ctx) {
        // Parse errors and missing fields do nothing, and the removal uses the same key format as
        // dedupSubmit.
        try {
            JsonNode args = (argsJson == null || argsJson.isBlank())
                    ? MAPPER.createObjectNode() : MAPPER.readTree(argsJson);
            String sessionId = resolveSessionId(args, ctx);
            String text = text(args, "text");
            if (sessionId == null || text == null || text.isBlank()) return;
            synchronized (recentSubmits) {
                recentSubmits.remove(sessionId + ":" + sha1(text.trim()));
            }
        } catch (Exception ignored) { /* best-effort，不影响主链路 */ }
    }

    /** 为会话登记新的 runId 与受理时刻。 */
    public String bindRun(String sessionId) {
        // Records the same pair of values as a real submit, but queues no work and adds no
        // message.
        String runId = java.util.UUID.randomUUID().toString().substring(0, 8);
        activeRuns.put(sessionId, runId);
        acceptedSubmitAt.put(sessionId, System.currentTimeMillis());
        return runId;
    }

    /** 距上次受理提交的毫秒数；无记录返回 {@link Long#MAX_VALUE}。 */
    public long msSinceAcceptedSubmit(String sessionId) {
        Long at = acceptedSubmitAt.get(sessionId);
        // Long.MAX_VALUE makes a session that never submitted look as if its last submit was long
        // ago.
        return at == null ? Long.MAX_VALUE : System.currentTimeMillis() - at;
    }

    // ==================== studio.get_progress ====================

    private String getProgress(JsonNode args, VoiceContext ctx) {
        String sessionId = resolveSessionId(args, ctx);
        if (sessionId == null) return err("no_session", "没有聚焦的会话");
        Session s = sessionManager.getSession(sessionId);
        if (s == null) return err("session_not_found", sessionId);
        // running comes only from the engine's live loop, not from the session status field.
        boolean running = agentEngine.hasActiveLoop(sessionId);
        String note = running
                ? "任务正在运行中"
                : "该会话当前没有在跑的任务（从未提交过或已结束）——不要读成「已完成」";
        // A LinkedHashMap keeps the JSON keys in insertion order.
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("state", "effective");
        out.put("sessionId", sessionId);
        out.put("title", s.getTitle() == null ? "" : s.getTitle());
        out.put("sessionStatus", s.getStatus() == null ? "" : s.getStatus());
        out.put("running", running);
        // currentStep is left out when there is no readable execution view.
        String step = currentStepDigest(sessionId);
        if (step != null) out.put("currentStep", step);
        out.put("note", note);
        return okJson(out);
    }

    /**
     * 从 ExecutionView 拼出当前（或最近）一步的短摘，给 get_progress 用。
     * 拿不到就返回 null。
     */
    @SuppressWarnings("unchecked")
    private String currentStepDigest(String sessionId) {
        try {
            Session s = sessionManager.getSession(sessionId);
            if (s == null) return null;
            Map<String, Object> ev = s.getExecutionView();
            // The step source is the "toolCalls" list in the session's execution view. A missing,
            // empty or wrongly typed list gives null.
            if (ev == null || !(ev.get("toolCalls") instanceof List<?> tcs) || tcs.isEmpty()) return null;
            // 优先正在执行的那步，否则取最新一步
            Map<String, Object> inFlight = null, last = null;
            // Each element is scanned. The last running element becomes inFlight and the last map
            // element becomes last, so a later running step wins over an earlier one.
            for (Object o : tcs) {
                if (!(o instanceof Map)) continue;
                Map<String, Object> step = (Map<String, Object>) o;
                last = step;
                if ("running".equals(String.valueOf(step.get("status")))) inFlight = step;
            }
            Map<String, Object> cur = inFlight != null ? inFlight : last;
            if (cur == null) return null;
            // The tool name falls back from "tool" to "name" to "?". A key that is present but
            // holds null prints as "null".
            String tool = String.valueOf(cur.getOrDefault("tool", cur.getOrDefault("name", "?")));
            String hint = (cur.get("args") instanceof Map<?, ?> a) ? briefArgs((Map<String, Object>) a) : "";
            StringBuilder sb = new StringBuilder();
            sb.append(inFlight != null ? "正在执行" : "最近一步已完成");
            // Indices are zero-based. planStepIndex 2 on a running step reads as step 3, followed
            // by the tool name and a bracketed argument hint.
            Object stepIdx = cur.get("planStepIndex") != null ? cur.get("planStepIndex") : cur.get("stepIndex");
            if (stepIdx instanceof Number n) sb.append("第 ").append(n.intValue() + 1).append(" 步");
            sb.append("：").append(tool);
            if (!hint.isEmpty()) sb.append("（").append(hint).append("）");
            return sb.toString();
        } catch (Exception e) {
            // Any failure while reading the loosely typed view, such as a ClassCastException,
            // yields null, so get_progress still answers.
            return null;
        }
    }

    /** 把工具参数挤成一行短摘（只取最像"在干嘛"的字段，截断到 40 字）。 */
    private static String briefArgs(Map<String, Object> input) {
        if (input == null || input.isEmpty()) return "";
        // The first nonblank string among these keys, in this order, is used. For example, "sql"
        // wins over "path" when both are present.
        for (String k : new String[]{"sql", "query", "path", "file", "name", "title", "table", "goal", "text"}) {
            Object v = input.get(k);
            if (v instanceof String s && !s.isBlank()) {
                // Only runs of spaces collapse; tabs and newlines stay. A 55-character query
                // becomes its first 40 characters plus an ellipsis.
                String oneLine = s.replaceAll(" +", " ").trim();
                return oneLine.length() > 40 ? oneLine.substring(0, 40) + "…" : oneLine;
            }
        }
        return "";
    }

    // ==================== studio.get_result_summary ====================

    private String getResultSummary(JsonNode args, VoiceContext ctx) {
        String sessionId = resolveSessionId(args, ctx);
        if (sessionId == null) return err("no_session", "没有聚焦的会话");
        Session s = sessionManager.getSession(sessionId);
        if (s == null) return err("session_not_found", sessionId);
        // 只取本轮答复；会话已 completed 但拿不到本轮答复时如实返回 indeterminate，不拿上一轮冒充
        String lastAssistant = lastAssistantText(sessionManager.getMessages(sessionId), s.getCompletedTurnId());
        // A blank answer counts as finalizing only when the status is completed. In any other
        // status it falls through to effective with an empty summary.
        if (lastAssistant.isBlank() && "completed".equals(s.getStatus())) {
            // 超过 10s 仍拿不到则报定稿超时
            long since = finalizingSince.computeIfAbsent(sessionId, k -> System.currentTimeMillis());
            if (System.currentTimeMillis() - since > 10_000) {
                finalizingSince.remove(sessionId);
                return okJson(Map.of("state", "indeterminate", "error", "finalizing_timeout",
                        "message", "本轮答复定稿超时（可能持久化失败），请查看屏幕内容或重新提问"));
            }
            return okJson(Map.of("state", "indeterminate", "error", "finalizing",
                    "message", "本轮答复正在定稿，请 2 秒后再问或看屏幕"));
        }
        // Clearing the timer on success keeps an old start time from shortening the window of a
        // later turn.
        finalizingSince.remove(sessionId); // 已拿到本轮成品：清计时
        return okJson(Map.of("state", "effective",
                "sessionId", sessionId,
                "sessionStatus", s.getStatus() == null ? "" : s.getStatus(),
                "summary", truncate(lastAssistant, MAX_RESULT_CHARS)));
    }

    // ==================== studio.list_sessions ====================

    private String listSessions(JsonNode args) {
        // The default is 5 and the cap is 10. A negative limit makes Stream.limit throw, which
        // dispatch reports as internal_error.
        int limit = Math.min(10, intArg(args, "limit", 5));
        List<Session> all = sessionManager.listSessions();
        List<Map<String, String>> items = all.stream().limit(limit).map(s -> Map.of(
                "sessionId", s.getId(),
                "title", s.getTitle() == null ? "" : s.getTitle(),
                "status", s.getStatus() == null ? "" : s.getStatus()
        )).toList();
        return okJson(Map.of("state", "effective", "sessions", items));
    }

    // ==================== studio.switch_active_session ====================

    private String switchActive(JsonNode args, VoiceContext ctx) {
        String sessionId = text(args, "sessionId");
        String title = text(args, "title");
        // When the sessionId is missing or not a known id, the text is treated as a spoken title,
        // since models often put a title in sessionId.
        if (sessionId == null || sessionManager.getSession(sessionId) == null) {
            // 支持按会话标题/口语名切换——模型常传标题串
            Session byTitle = resolveSessionByTitle(sessionId != null ? sessionId : title);
            // title is tried on its own only when it is present and differs from the sessionId
            // already tried.
            if (byTitle == null && title != null && !title.equals(sessionId)) {
                byTitle = resolveSessionByTitle(title);
            }
            if (byTitle == null) {
                // 拿不准不绑
                return err("session_not_found", (sessionId != null ? sessionId : title)
                        + "（支持按会话标题切换，标题可口语化）");
            }
            sessionId = byTitle.getId();
        }
        // No gateway field changes; the result only reports the resolved id. A valid sessionId is
        // returned without looking at title.
        return okJson(Map.of("state", "effective", "activeQuerySessionId", sessionId));
    }

    /** 口语名归一：小写，只留中文与字母数字。 */
    private static String normalizeSpoken(String s) {
        if (s == null) return "";
        // Example: "Sales Report #2" becomes "salesreport2". Lowercasing uses the default locale.
        return s.toLowerCase().replaceAll("[^\\p{IsHan}a-z0-9]+", "");
    }

    /** 命中强度：100=归一后完全相等；60=一方包含另一方；40=二元组命中率≥0.6；否则 0。 */
    private static int scoreSessionTitle(String title, String normQuery) {
        // Example: the title "weekly sales report" against the query "salsreport". It is neither
        // equal nor contained, 8 of 9 query bigrams appear in the title, 0.89 is at least 0.6, so
        // the score is 40.
        String t = normalizeSpoken(title);
        if (t.isEmpty() || normQuery.isEmpty()) return 0;
        if (t.equals(normQuery)) return 100;
        boolean contains = t.contains(normQuery) || normQuery.contains(t);
        if (contains) return 60;
        Set<String> qb = bigrams(normQuery);
        // A one-character query has no bigrams, so it can only match by equality or containment.
        if (qb.isEmpty()) return 0;
        Set<String> tb = bigrams(t);
        long hit = qb.stream().filter(tb::contains).count();
        return (double) hit / qb.size() >= 0.6 ? 40 : 0;
    }

    /** 相邻两字组成的集合。 */
    private static Set<String> bigrams(String s) {
        Set<String> out = new HashSet<>();
        // Being a set, repeated pairs count once, both in the hit count and in the denominator.
        for (int i = 0; i + 2 <= s.length(); i++) {
            out.add(s.substring(i, i + 2));
        }
        return out;
    }

    /**
     * 按口语化标题解析会话：取得分最高者；多个同分候选时不猜，返回 null。
     */
    private Session resolveSessionByTitle(String spoken) {
        String norm = normalizeSpoken(spoken);
        if (norm.isEmpty()) return null;
        // Only scores above zero can select a session, and a higher score always replaces the best
        // and clears any earlier tie.
        Session best = null; int bestScore = 0; boolean tie = false;
        for (Session s : sessionManager.listSessions()) {
            int sc = scoreSessionTitle(s.getTitle(), norm);
            if (sc > bestScore) { best = s; bestScore = sc; tie = false; }
            else if (sc == bestScore && sc > 0 && best != null && !best.getId().equals(s.getId())) {
                tie = true; // 同等强度候选——不静默选第一个
            }
        }
        return (best != null && !tie) ? best : null;
    }

    /**
     * 按引用解析会话：先精确 id，再按 id 后缀（≥6 位且唯一），最后按标题。
     * 后缀命中多个会话时返回 null。
     */
    public Session resolveSessionRef(String ref) {
        if (ref == null || ref.isBlank()) return null;
        String r = ref.trim();
        Session exact = sessionManager.getSession(r);
        if (exact != null) return exact;
        // The suffix lookup applies only to references of at least 6 letters, digits or hyphens.
        // Shorter references go straight to title matching.
        if (r.length() >= 6 && r.matches("[0-9a-zA-Z-]+")) {
            Session hit = null;
            boolean ambiguous = false;
            for (Session s : sessionManager.listSessions()) {
                String id = s.getId();
                if (id == null || !id.endsWith(r)) continue;
                // Two different sessions ending in the same suffix stop the scan as ambiguous.
                if (hit != null && !hit.getId().equals(id)) {
                    ambiguous = true;
                    break;
                }
                hit = s;
            }
            if (!ambiguous && hit != null) return hit;
            // An ambiguous suffix returns null without trying titles; no suffix hit falls through
            // to title matching.
            if (ambiguous) return null;
        }
        return resolveSessionByTitle(r);
    }

    /** 前 5 个会话的 (title, sessionId) 候选列表 JSON；序列化失败返回 "[]"。 */
    public String sessionCandidatesJson() {
        // Takes the first five sessions in listSessions order, mapping null titles and ids to
        // empty strings, because Map.of rejects null values.
        List<Map<String, String>> items = sessionManager.listSessions().stream().limit(5L).map(s -> Map.of(
                "title", s.getTitle() == null ? "" : s.getTitle(),
                "sessionId", s.getId() == null ? "" : s.getId()
        )).toList();
        try {
            return MAPPER.writeValueAsString(items);
        } catch (Exception e) {
            return "[]";
        }
    }

    // ==================== studio.cancel_task ====================

    private String interruptTask(JsonNode args, VoiceContext ctx, String reason, String humanWord) {
        String sessionId = resolveSessionId(args, ctx);
        if (sessionId == null) return err("no_session", "没有聚焦的会话");
        // The guard runs before the interrupt, so an outdated runId cannot stop a newer run.
        String guard = runGuard(args, sessionId);
        if (guard != null) return guard;
        // wasRunning is read before the interrupt, which is sent even when nothing is running.
        // activeRuns is not cleared.
        boolean wasRunning = agentEngine.hasActiveLoop(sessionId);
        agentEngine.interrupt(sessionId, reason);
        return okJson(Map.of("state", "effective", "sessionId", sessionId,
                "action", humanWord, "wasRunning", wasRunning));
    }

    // ==================== studio.web_search ====================

    /**
     * 搜索函数，包可见以便测试替换。
     */
    static java.util.function.Function<String, String> webSearchFn = q -> {
        try {
            return WebSearchSkill.searchPlainText(q);
        } catch (Exception e) { throw new RuntimeException(e); }
    };

    private String webSearch(JsonNode args) {
        String query = args.path("query").asText("").trim();
        if (query.isEmpty()) return err("bad_args", "query 为空");
        try {
            String result = webSearchFn.apply(query);
            if (result == null || result.isBlank()) return err("no_results", "未搜到结果");
            // Results are capped at 1500 characters plus an ellipsis.
            if (result.length() > 1500) result = result.substring(0, 1500) + "…";
            return okJson(Map.of("state", "effective", "results", result));
        } catch (Exception e) {
            return err("search_failed", "搜索失败：" + e.getMessage());
        }
    }

    // ==================== studio.inject_note ====================

    private String injectNote(JsonNode args, VoiceContext ctx) {
        String sessionId = resolveSessionId(args, ctx);
        String note = text(args, "note");
        // Checks run in this order: session, run guard, then empty note. A mismatched runId is
        // reported even when the note is empty.
        if (sessionId == null) return err("no_session", "没有聚焦的会话");
        String guard = runGuard(args, sessionId);
        if (guard != null) return guard;
        if (note == null || note.isBlank()) return err("bad_args", "干预内容为空");
        // 无活跃任务时记入会话消息，返回 accepted 而非 effective
        boolean injected = agentEngine.injectMessage(sessionId, note.trim());
        if (!injected) {
            sessionManager.addMessage(sessionId, "user", note.trim(), null);
            return okJson(Map.of("state", "accepted", "sessionId", sessionId,
                    "note", "当前没有在跑的任务，已记入会话，下次执行时生效"));
        }
        return okJson(Map.of("state", "effective", "sessionId", sessionId));
    }

    // ==================== studio.read_artifact ====================

    private String readArtifact(JsonNode args, VoiceContext ctx) {
        String relPath = text(args, "path");
        if (relPath == null || relPath.isBlank()) return err("bad_args", "缺少 path");
        // maxChars can lower the 4000-character cap but not raise it. A non-integer value keeps
        // 4000, and a negative value makes truncate throw, which is reported as read_failed.
        int maxChars = Math.min(MAX_ARTIFACT_CHARS, intArg(args, "maxChars", MAX_ARTIFACT_CHARS));
        // 敏感文件名一律拒读
        String lower = relPath.toLowerCase();
        for (String pat : SENSITIVE_PATTERNS) {
            if (lower.contains(pat))
                return err("sensitive_denied", "敏感文件不允许语音读取");
        }
        try {
            Path root = workspaceService.getWorkspaceRootPath().toAbsolutePath().normalize();
            // normalize removes "..", so "../x" ends outside root and fails startsWith. An
            // absolute relPath resolves to itself and is checked the same way.
            Path target = root.resolve(relPath).toAbsolutePath().normalize();
            if (!target.startsWith(root)) return err("path_escape_denied", "路径越界");
            // 解析符号链接后再确认仍在工作区内
            Path real;
            try {
                // toRealPath follows symlinks and is compared with the root's real path, which
                // refuses a link inside the workspace that points outside it.
                real = target.toRealPath();
                if (!real.startsWith(root.toRealPath())) return err("path_escape_denied", "路径越界");
            } catch (java.nio.file.NoSuchFileException e) {
                return err("not_found", relPath);
            }
            target = real;
            // Directories and other non-regular files are reported as not_found.
            if (!Files.isRegularFile(target)) return err("not_found", relPath);
            // Bytes that are not valid UTF-8 make readString throw, and the result is read_failed.
            String content = Files.readString(target, StandardCharsets.UTF_8);
            return okJson(Map.of("state", "effective", "path", relPath,
                    "content", truncate(content, maxChars),
                    "truncated", content.length() > maxChars));
        } catch (Exception e) {
            return err("read_failed", String.valueOf(e.getMessage()));
        }
    }

    // ==================== studio.get_pending_confirmations ====================

    private String pendingConfirmations(JsonNode args, VoiceContext ctx) {
        String sessionId = resolveSessionId(args, ctx);
        if (sessionId == null) return err("no_session", "没有聚焦的会话");
        // A null list from the store is treated as having no pending items.
        List<Map<String, Object>> pending = pendingConfirmationStore.listPending(sessionId);
        boolean has = pending != null && !pending.isEmpty();
        // Types are deduplicated and sorted, so pending types sql, file and sql give "file,sql".
        String kinds = has ? pending.stream().map(pc -> String.valueOf(pc.get("type")))
                .distinct().sorted().collect(Collectors.joining(",")) : "";
        return okJson(Map.of("state", "effective", "sessionId", sessionId,
                "hasPending", has, "kinds", kinds,
                "note", has ? ("有 " + kinds + " 待确认，请到屏幕上确认（语音不可代确认）") : "没有待确认项"));
    }

    // ==================== ui_action 确认类目标识别 ====================

    private static final Pattern CONFIRM_TESTID_RE = Pattern.compile(
            "confirm|approve|permission|reject|deny|consent", Pattern.CASE_INSENSITIVE);
    /**
     * The first pattern is for control ids and the second for visible button wording. Both are
     * matched with find, so a match anywhere in the value counts.
     */
    private static final Pattern CONFIRM_TEXT_RE = Pattern.compile(
            "确认删除|确认清空|确认执行|确认提交|确认覆盖|确认移除|确认放弃|批准|驳回|审批"
                    + "|confirm (delete|clear|execute|submit|overwrite|remove|discard)",
            Pattern.CASE_INSENSITIVE);

    /** ui_action 参数里是否有 testid/name 指向确认类控件；解析失败视为否。 */
    public static boolean uiActionTargetsConfirmation(String argsJson) {
        // Null, unparseable JSON and valid JSON without a match all return false.
        if (argsJson == null) return false;
        try {
            JsonNode root = MAPPER.readTree(argsJson);
            return containsRiskyTestid(root);
        } catch (Exception e) {
            return false;
        }
    }

    /** 递归查找文本型 testid/name 字段是否命中确认类模式。 */
    private static boolean containsRiskyTestid(JsonNode node) {
        // Only text values under the keys "testid" or "name" are tested, at any depth.
        // {"target":{"testid":"btn-Approve-all"}} returns true through the case-insensitive
        // "approve".
        if (node == null) return false;
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> it = node.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                if (("testid".equals(e.getKey()) || "name".equals(e.getKey())) && e.getValue().isTextual()
                        && (CONFIRM_TESTID_RE.matcher(e.getValue().asText()).find()
                        || CONFIRM_TEXT_RE.matcher(e.getValue().asText()).find())) {
                    return true;
                }
                if (containsRiskyTestid(e.getValue())) return true;
            }
        } else if (node.isArray()) {
            for (JsonNode child : node) {
                if (containsRiskyTestid(child)) return true;
            }
        }
        return false;
    }

    // ==================== 工具函数 ====================

    private String resolveSessionId(JsonNode args, VoiceContext ctx) {
        // An explicit sessionId in the arguments wins over the context. If it is missing or blank,
        // ctx must not be null.
        String id = text(args, "sessionId");
        if (id == null || id.isBlank()) return ctx.activeQuerySessionId();
        return id.trim();
    }

    private static String text(JsonNode n, String field) {
        JsonNode v = n.path(field);
        // Non-text nodes give null, so a numeric sessionId is ignored like a missing one.
        return v.isTextual() ? v.asText() : null;
    }

    private static int intArg(JsonNode n, String field, int dflt) {
        JsonNode v = n.path(field);
        // Only integer nodes are read; "5" as a string or 5.0 falls back to the default.
        return v.isInt() ? v.asInt() : dflt;
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // The result can be one character longer than max because of the ellipsis.
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /**
     * 取指定轮次的助手文本，取不到返回空串。
     * 复用 RealtimeCoordinator.currentTurnAssistantText。
     */
    private static String lastAssistantText(List<Map<String, Object>> messages, String turnId) {
        // A missing answer for the turn becomes an empty string, which getResultSummary tests with
        // isBlank.
        String t = RealtimeCoordinator.currentTurnAssistantText(messages, turnId);
        return t == null ? "" : t;
    }

    // 各会话首次观测到「已完成但无本轮答复」的时刻，用于 10s 定稿超时判断；仅存内存。
    private final Map<String, Long> finalizingSince = new ConcurrentHashMap<>();

    private static String sha1(String s) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            // Only the first 12 hex characters of the digest go into dedup keys. If SHA-1 is
            // unavailable, String.hashCode is used instead.
            return java.util.HexFormat.of().formatHex(md.digest(s.getBytes(StandardCharsets.UTF_8))).substring(0, 12);
        } catch (Exception e) {
            return String.valueOf(s.hashCode());
        }
    }

    private static String okJson(Map<String, Object> map) {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (Exception e) {
            // A serialization failure still returns a failed state, so every answer keeps the
            // state contract.
            return "{\"state\":\"failed\",\"error\":\"serialize\"}";
        }
    }

    private static String err(String code, String msg) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("state", "failed");
        n.put("error", code);
        // A null message becomes empty, and longer messages are cut to 300 characters plus an
        // ellipsis.
        n.put("message", msg == null ? "" : truncate(msg, 300));
        return n.toString();
    }
}
