/*
 * Rebuilds the completion contract from the context's task profile and publishes it in up to three
 * places. It stores the contract on the context, merges it into the session scope and saves
 * profile and contract snapshots on the session, and optionally emits a task_contract_built event.
 * Because the builder reads the context's current plan, each call reflects the plan as it stands
 * at that moment.
 */
package com.mivelor.server.agent.core.contract;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.session.SessionManager;

import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 统一刷新执行契约与任务画像快照。
 */
@Component
public class ExecutionContractRefresher {

    private static final Logger log = LoggerFactory.getLogger(ExecutionContractRefresher.class);

    private final CompletionContractBuilder completionContractBuilder;
    private final SessionManager sessionManager;

    public ExecutionContractRefresher(CompletionContractBuilder completionContractBuilder,
                                      SessionManager sessionManager) {
        this.completionContractBuilder = completionContractBuilder;
        this.sessionManager = sessionManager;
    }

    public void refresh(AgentContext context,
                        Consumer<Map<String, Object>> eventEmitter,
                        boolean emitEvent) {
        // Without a context or a task profile this is a no-op, and any contract already on the
        // context is left untouched.
        if (context == null) {
            return;
        }
        TaskProfile profile = context.getTaskProfile();
        if (profile == null) {
            return;
        }

        CompletionContract contract = completionContractBuilder.build(profile, context);
        context.setCompletionContract(contract);

        // Session persistence is skipped when there is no session id. Both the scope merge and the
        // snapshots use the same contract instance that was just set on the context.
        if (context.getSessionId() != null && sessionManager != null) {
            sessionManager.mergeCompletionContractIntoScope(context.getSessionId(), contract);
            sessionManager.applySessionMutation(context.getSessionId(), session -> {
                session.setTaskProfileSnapshot(profile.toMap());
                session.setCompletionContractSnapshot(contract.toMap());
            });
        }

        // The event payload takes fresh toMap snapshots of the contract and the profile.
        if (emitEvent && eventEmitter != null) {
            AgentEventEmitter.emit(eventEmitter, "task_contract_built",
                    Map.of(
                            "contract", contract.toMap(),
                            "profile", profile.toMap()
                    ));
        }

        log.debug("[ExecutionContractRefresher] Contract refreshed for session={}, hasPlan={}",
                context.getSessionId(), context.getPlan() != null);
    }
}
