package com.mivelor.server.coding.agent;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AuditTrailService;
import com.mivelor.server.agent.core.ConfirmationPolicy;
import com.mivelor.server.agent.core.execution.ActionRiskClassifier;
import com.mivelor.server.agent.core.execution.ActionRiskClassifier.RiskTier;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.coding.job.CodingJob;
import com.mivelor.server.coding.job.CodingJobService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confirmation gate for tool calls of a coding child agent, honoring the
 * {@link ConfirmationPolicy} of the job's parent session:
 *
 * <ul>
 *   <li>tier not needing confirmation under the policy → auto-approved, recorded;</li>
 *   <li>a {@link PendingConfirmationStore#alwaysAllowGrantKey fingerprint} grant
 *       hits → auto-approved, no prompt;</li>
 *   <li>otherwise a confirmation is requested through the coding job and the tool
 *       call <b>blocks</b> until the user decides (or {@value #CONFIRM_TIMEOUT_SECONDS}s
 *       elapse): approved → {@code input.confirmed=true} is injected so the native
 *       skill executes; rejected/timeout → a denial result is returned to the model.
 *       A remembered approval is stored as a grant; every outcome is audited.</li>
 * </ul>
 */
public class ChildToolGate {

    private static final Logger log = LoggerFactory.getLogger(ChildToolGate.class);

    /**
     * How long a confirmation blocks before timing out.
     */
    static final long CONFIRM_TIMEOUT_SECONDS = 240;

    private final CodingJobService jobService;
    private final SessionManager sessionManager;
    private final AuditTrailService auditTrailService;

    public ChildToolGate(CodingJobService jobService,
            SessionManager sessionManager,
            AuditTrailService auditTrailService) {
        this.jobService = jobService;
        this.sessionManager = sessionManager;
        this.auditTrailService = auditTrailService;
    }

    /**
     * Evaluates a tool call. Returns {@code null} when the call may proceed
     * (injecting {@code input.confirmed=true} on user approval), or a denial
     * result map when rejected/timed out.
     */
    public Map<String, Object> evaluate(String toolId, Map<String, Object> input, AgentContext childCtx) {
        // A null tier is treated like read-only, so any tool the classifier does not recognise
        // passes without a prompt or an audit record.
        RiskTier tier = ActionRiskClassifier.classify(toolId, input);
        // Read-only calls are never prompted.
        if (tier == null || tier == RiskTier.R0_READONLY) {
            return null;
        }
        String jobId = childCtx == null ? null : childCtx.getCodingJobId();
        if (jobId == null || jobService == null) {
            // Not running under a job context: no gate.
            return null;
        }
        // The fingerprint is computed before the policy check so the same key is used for the
        // grant lookup, the payload and any new grant; a null fingerprint disables both the grant
        // lookup and the remember option.
        String fp = PendingConfirmationStore.alwaysAllowGrantKey(toolId, input);
        ConfirmationPolicy mode = resolveMode(jobId);
        // Policy auto-approval is checked before grants, so a grant is consulted only when the
        // policy would otherwise prompt.
        if (!mode.requiresConfirmation(tier)) {
            audit(jobId, toolId, tier, mode, "mode_auto_passed");
            approve(input);
            return null;
        }
        if (fp != null && jobService.hasTierGrant(jobId, fp)) {
            audit(jobId, toolId, tier, mode, "grant_hit");
            approve(input);
            return null;
        }

        // Block until the user decides or the deadline passes.
        String excerpt = contentExcerpt(input);
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("tool", toolId);
        payload.put("tier", tier.name());
        payload.put("fingerprint", fp);
        payload.put("rememberOffered", fp != null);
        payload.put("timeoutSeconds", CONFIRM_TIMEOUT_SECONDS);
        // Absolute deadline in epoch millis, computed from the same constant as the wait below, so
        // a client countdown matches the server timeout (for example, now + 240000 ms).
        payload.put("deadlineAt", System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(CONFIRM_TIMEOUT_SECONDS));
        putApprovalContent(payload, input);
        String summary = "子任务请求执行「" + tierLabel(tier) + "」操作：" + excerpt;
        boolean approved;
        boolean remember = false;
        CompletableFuture<Boolean> waiter;
        try {
            waiter = jobService.requestConfirmation(jobId, summary, payload);
        } catch (Exception e) {
            // Fail closed (denied) if the confirmation cannot be registered.
            log.warn("[ChildToolGate] Confirmation request failed: jobId={} tool={} err={}",
                    jobId, toolId, e.toString());
            return deniedResult(excerpt);
        }
        try {
            // Only an explicit TRUE approves; a null or FALSE completion counts as a rejection.
            approved = Boolean.TRUE.equals(waiter.get(CONFIRM_TIMEOUT_SECONDS, TimeUnit.SECONDS));
            // The remember flag is consumed on every completed wait, even a rejection, so a stale
            // flag cannot carry over to the next confirmation of this job.
            remember = jobService.consumeRememberFlag(jobId);
        } catch (TimeoutException te) {
            // Deadline reached: if the user's answer raced in first it wins,
            // otherwise the confirmation times out and the call is denied.
            boolean timeoutWon = jobService.timeoutConfirmation(jobId, "超过 " + CONFIRM_TIMEOUT_SECONDS + " 秒未响应");
            approved = !timeoutWon && Boolean.TRUE.equals(waiter.join());
            if (approved) {
                // The flag is consumed here only on approval, unlike the normal path.
                remember = jobService.consumeRememberFlag(jobId);
            }
            log.info("[ChildToolGate] Confirmation deadline reached: jobId={} tool={} timeoutWon={}",
                    jobId, toolId, timeoutWon);
        } catch (Exception e) {
            log.warn("[ChildToolGate] Confirmation wait failed: jobId={} tool={} err={}",
                    jobId, toolId, e.toString());
            // Interruption or an exceptional completion of the future also counts as a denial.
            approved = false;
        }
        if (approved) {
            if (remember && fp != null) {
                // A grant is stored only when the user asked to remember and a fingerprint exists,
                // so later identical calls hit the grant-hit branch above.
                jobService.grantTier(jobId, fp);
            }
            audit(jobId, toolId, tier, mode, remember ? "approved_remembered" : "approved");
            approve(input);
            return null;
        }
        audit(jobId, toolId, tier, mode, "rejected");
        return deniedResult(excerpt);
    }

    /**
     * Confirmation policy of the job's parent session, or AUTO when it cannot be resolved.
     */
    private ConfirmationPolicy resolveMode(String jobId) {
        ConfirmationPolicy policy = ConfirmationPolicy.AUTO;
        if (sessionManager != null) {
            // getJob is expected to return an Optional; a missing job or missing parent session
            // falls through to AUTO.
            String parentSessionId = jobService.getJob(jobId).map(CodingJob::parentSessionId).orElse(null);
            Session parent = parentSessionId != null ? sessionManager.getSession(parentSessionId) : null;
            if (parent != null && parent.getConfirmationPolicy() != null) {
                // The policy is stored on the session as a string and parsed on every evaluation,
                // so a change to the parent session takes effect on the next tool call.
                policy = ConfirmationPolicy.fromString(parent.getConfirmationPolicy());
            }
        }
        return policy;
    }

    private static Map<String, Object> deniedResult(String excerpt) {
        Map<String, Object> denied = new LinkedHashMap<>();
        denied.put("success", false);
        // The message tells the model not to retry the same operation, to discourage a loop of
        // repeated prompts after a denial.
        denied.put("error", "用户拒绝（或超时未决议）该风险操作：" + excerpt
                + "。请改用只读方式或向用户说明情况后收尾，不要重复调用同一操作。");
        denied.put("confirmationRejected", true);
        return denied;
    }

    private static void approve(Map<String, Object> input) {
        if (input != null) {
            // This mutates the caller's map in place; the adapter passes this same map to
            // executeSkill, which is how the native skill sees the approval.
            input.put("confirmed", true);
        }
    }

    /**
     * Attach the exact text that will be executed/applied.
     */
    private static void putApprovalContent(Map<String, Object> payload, Map<String, Object> input) {
        if (payload == null || input == null) {
            return;
        }
        // Same key order as contentExcerpt, so the approval content and the summary excerpt come
        // from the same field.
        for (String key : new String[] { "sql", "command", "path", "script", "query" }) {
            Object value = input.get(key);
            if (value instanceof String text && !text.isBlank()) {
                payload.put("approvalContentKind", key);
                payload.put("approvalContent", text.trim());
                return;
            }
        }
    }

    private static String contentExcerpt(Map<String, Object> input) {
        if (input == null) {
            return "(无参数)";
        }
        for (String k : new String[] { "sql", "command", "path", "script", "query" }) {
            Object v = input.get(k);
            if (v instanceof String s && !s.isBlank()) {
                String trimmed = s.trim();
                // The excerpt is cut at 500 characters with a marker; the full text still reaches
                // the user through approvalContent.
                return trimmed.length() > 500 ? trimmed.substring(0, 500) + "\n…(截断)" : trimmed;
            }
        }
        // With no known content key, the whole input map's toString is shown, capped the same way.
        String flat = String.valueOf(input);
        return flat.length() > 500 ? flat.substring(0, 500) + "\n…(截断)" : flat;
    }

    private static String tierLabel(RiskTier tier) {
        return switch (tier) {
            case R1_LOCAL_WRITE -> "本地写";
            case R2_REMOTE_WRITE -> "远端写入";
            case R3_DESTRUCTIVE -> "破坏性/不可逆";
            default -> tier.name();
        };
    }

    private void audit(String jobId, String toolId, RiskTier tier, ConfirmationPolicy mode, String outcome) {
        if (auditTrailService == null) {
            return;
        }
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("jobId", jobId);
        details.put("tool", toolId);
        details.put("tier", tier.name());
        details.put("mode", mode.name());
        details.put("outcome", outcome);
        // Records are keyed per job as "coding-job:<jobId>", so all gate outcomes of one job group
        // together.
        auditTrailService.record("coding-job:" + jobId, "child_tool_gate", details);
    }
}
