/*
 * Exposes the background process registry to the agent as a skill named bgTask. execute reads
 * action and taskId from the arguments, sends the call to the registry's cancel, output or status,
 * and wraps the returned map in a SkillResult. Each registry miss goes through notFound, which
 * checks whether the id is a query instanceId of the current session so it can give a targeted
 * message. With no async query registry or no session id, the generic not-found text is returned.
 */
package com.mivelor.server.agent.skills.builtin.localexec;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;

import java.util.List;
import java.util.Map;

/**
 * 后台命令任务管理 Skill。
 *
 * - status  给定 taskId 返回 {@code {taskId, status, command, startedAtMs, exitCode?}}
 * - output  给定 taskId 取 stdout/stderr 尾部各 N 字符（tailChars 默认 30K），可在后台任务跑期间调用增量读
 * - cancel  kill 该任务
 *
 * <p><b>只管理 executeCommand(background=true) 启的命令</b>（{@link BackgroundProcessRegistry}）。
 * 若传入的是 executeQuery 的 SQL instanceId，not-found 时会给出相应提示。
 */
public class BgTaskSkill implements Skill {

    private final BackgroundProcessRegistry registry;
    /** 用于 not-found 时识别"误把 executeQuery instanceId 传进来"并给出正确指引（可空）。 */
    private final AsyncQueryRegistry asyncQueryRegistry;

    public BgTaskSkill(BackgroundProcessRegistry registry, AsyncQueryRegistry asyncQueryRegistry) {
        this.registry = registry;
        this.asyncQueryRegistry = asyncQueryRegistry;
    }

    @Override
    public String getName() {
        return "bgTask";
    }

    @Override
    public String getDescription() {
        // 明确边界：只管 executeCommand(background=true) 启的命令，不用于 executeQuery 的 instanceId。
        return "Inspect or control a background command started via executeCommand(background=true). "
                + "action=status (state+exitCode), output (tail of stdout/stderr), cancel (kill it). "
                + "NOT for SQL queries: executeQuery instanceIds are polled automatically and results are "
                + "injected into the conversation when ready — never poll them.";
    }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[] {
            SkillParameter.enumeration(
                "action", "status | output | cancel", true, List.of("status", "output", "cancel")),
            SkillParameter.string(
                "taskId",
                "The taskId returned by executeCommand(background=true). Do NOT pass executeQuery instanceIds here.",
                true),
            SkillParameter.number(
                "tailChars", "For action=output: max chars of tail to return (default 30000)", false)
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // "status" is passed as the fallback, and the switch's default branch also sends any
        // unrecognized action to status.
        String action = SkillArgUtils.asString(args == null ? null : args.get("action"), "status");
        String taskId = SkillArgUtils.asString(args == null ? null : args.get("taskId"), "");
        // taskId is checked before the registry, so a blank id fails with this message even when
        // the registry is missing.
        if (taskId.isBlank()) {
            return SkillResult.failure("taskId is required");
        }
        if (registry == null) {
            return SkillResult.failure("后台任务不可用（BackgroundProcessRegistry 未装配）。");
        }
        switch (action) {
            case "cancel":
                {
                    boolean hit = registry.cancel(taskId);
                    if (!hit) return notFound(taskId, context);
                    // The result map is built here rather than taken from the registry; cancel
                    // only reports whether the id was registered.
                    return SkillResult.success(
                        "已取消后台任务 " + taskId, Map.of("taskId", taskId, "cancelled", true));
                }
            case "output":
                {
                    // Only a Number is honoured, and intValue truncates it (1500.9 gives 1500).
                    // Anything else gives 0, which the registry turns into its 30000 default.
                    int tail = (args != null && args.get("tailChars") instanceof Number n) ? n.intValue() : 0;
                    Map<String, Object> out = registry.output(taskId, tail);
                    if (out == null) return notFound(taskId, context);
                    return SkillResult.success(
                        "后台任务 " + taskId + " 输出（" + out.get("status") + "）", out);
                }
            case "status":
            // Unknown actions share the status branch instead of failing.
            default:
                {
                    Map<String, Object> st = registry.status(taskId);
                    if (st == null) return notFound(taskId, context);
                    return SkillResult.success("后台任务 " + taskId + " 状态：" + st.get("status"), st);
                }
        }
    }

    /**
     * Called only after a registry miss, with the id that missed.
     */
    private SkillResult notFound(String taskId, AgentContext context) {
        // 若该 id 是当前 session 的 AsyncQueryRegistry 任务（executeQuery 的 instanceId），给出精准指引。
        String sessionId = context != null ? context.getSessionId() : null;
        if (asyncQueryRegistry != null && sessionId != null) {
            // Only the current session's query entries are scanned, and the id must equal an
            // instanceId exactly.
            for (AsyncQueryRegistry.Entry e : asyncQueryRegistry.listBySession(sessionId)) {
                if (taskId.equals(e.getInstanceId())) {
                    // The hint depends on isTerminal: a finished query reports its status, and a
                    // running one is told not to be polled.
                    String hint =
                            e.isTerminal()
                                    ? "该查询已终态（" + e.getStatus() + "），结果会自动注入对话，无需手动查询。"
                                    : "该查询仍在后台执行中，完成后结果会自动注入对话，请勿轮询等待。";
                    return SkillResult.failure(
                            taskId + " 是 executeQuery 的 SQL instanceId，不是 bgTask 管理的后台命令 taskId。"
                                    + hint);
                }
            }
        }
        // Reached when there is no async query registry, no session, or no matching instanceId.
        return SkillResult.failure(
                "未找到 taskId: "
                        + taskId
                        + "（bgTask 只管理 executeCommand(background=true) 启动的命令；"
                        + "SQL 查询结果会自动回喂，无需查询）");
    }
}
