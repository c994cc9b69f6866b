/*
 * Copies a SemanticHintBundle into the per-run AgentContext and mirrors its map snapshot into the
 * Session through SessionManager. It also records in the session's semantic state whether the run
 * took the hint path or the generic agent path. injectHintsToContext and clearSemanticHintState
 * write and remove the same context keys, and both end by persisting the snapshot (or null), so
 * the context and the session stay in step. Session writes are skipped when there is no session
 * manager or session id, and failures are only logged.
 */
package com.mivelor.server.agent.core.session;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.knowledge.SemanticHintBundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Semantic hint 同步服务
 *
 * 负责将 SemanticHint 同步到 AgentContext 和 Session。
 */
@Component
public class SemanticHintSyncService {

    private static final Logger log = LoggerFactory.getLogger(SemanticHintSyncService.class);

    /**
     * May be null; every method that writes to the session then returns without writing.
     */
    private final SessionManager sessionManager;

    public SemanticHintSyncService(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * 将 SemanticHintBundle 注入到 AgentContext
     *
     * @param hints   SemanticHintBundle
     * @param context AgentContext
     */
    public void injectHintsToContext(SemanticHintBundle hints, AgentContext context) {
        // Null hints or a null context make the whole injection a no-op, including the session
        // snapshot write.
        if (hints == null || context == null) return;

        // The template match is the bundle's own match plus terms and table selection reasons,
        // built the same way buildTemplateMatchFromHintSnapshot does.
        context.setTemplateMatch(templateMatchOf(hints));
        // The toMap() form stored here is the form persistSemanticHintSnapshot saves to the
        // session.
        context.put("semanticHintSnapshot", hints.toMap());

        // A null table leaves any earlier hintPreferredTable entry in place; only
        // clearSemanticHintState removes it.
        if (hints.getPreferredFactTable() != null) {
            context.put("hintPreferredTable", hints.getPreferredFactTable());
        }
        // An empty or null list likewise leaves any existing verifiedQueryHints entry untouched.
        if (hints.getVerifiedQueryHints() != null && !hints.getVerifiedQueryHints().isEmpty()) {
            context.put("verifiedQueryHints", hints.getVerifiedQueryHints());
        }

        // 同步语义快照写入 Session
        persistSemanticHintSnapshot(context, hints.toMap());
    }

    /**
     * 设置 Session.semanticState（语义提示路径）
     */
    public void syncHintPathToSession(AgentContext context, SemanticHintBundle hints) {
        if (sessionManager == null || context == null || context.getSessionId() == null) return;
        try {
            // Marks the session as on the semantic hint path with the bundle's pack and scenario
            // ids; null hints throw inside the try and end as a logged warning.
            sessionManager.setSemanticState(context.getSessionId(), true,
                    "semantic_hint_path", hints.getPackId(), hints.getScenarioId());
        } catch (Exception e) {
            log.warn("[SemanticHintSync] Failed to sync hint path: {}", e.getMessage());
        }
    }

    /**
     * 设置 Session.semanticState（通用 Agent 路径）
     */
    public void syncGenericPathToSession(AgentContext context) {
        if (sessionManager == null || context == null || context.getSessionId() == null) return;
        try {
            // Same call with the flag false and null pack and scenario ids, marking the generic
            // agent path.
            sessionManager.setSemanticState(context.getSessionId(), false,
                    "generic_agent_path", null, null);
            log.debug("[SemanticHintSync] Synced generic path to session: sessionId={}",
                    context.getSessionId());
        } catch (Exception e) {
            log.warn("[SemanticHintSync] Failed to sync generic path to session: {}",
                    e.getMessage());
        }
    }

    /**
     * 清除语义提示状态
     */
    public void clearSemanticHintState(AgentContext context) {
        // Undoes injectHintsToContext: the three context keys are removed, the template match
        // becomes empty and the session snapshot is set to null.
        if (context == null) return;
        context.remove("semanticHintSnapshot");
        context.remove("hintPreferredTable");
        context.remove("verifiedQueryHints");
        // Written under the "templateMatch" key as a new empty mutable map.
        context.put("templateMatch", new LinkedHashMap<>());
        persistSemanticHintSnapshot(context, null);
    }

    /**
     * 持久化语义提示快照
     */
    public void persistSemanticHintSnapshot(AgentContext context, Map<String, Object> snapshot) {
        // A null snapshot clears the stored session snapshot; exceptions from the mutation are
        // logged and never reach the caller.
        if (sessionManager == null || context == null || context.getSessionId() == null) return;
        try {
            sessionManager.applySessionMutation(context.getSessionId(), session -> {
                session.setSemanticHintSnapshot(snapshot);
            });
        } catch (Exception e) {
            log.warn("[SemanticHintSync] Failed to persist semanticHintSnapshot: {}", e.getMessage());
        }
    }

    /**
     * 从 snapshot 派生 templateMatch
     */
    public static Map<String, Object> buildTemplateMatchFromHintSnapshot(Map<String, Object> snapshot) {
        // Returns the shared immutable empty map when there is nothing to derive, so callers must
        // not add entries to the result in that case.
        if (snapshot == null || snapshot.isEmpty()) return Collections.emptyMap();
        // Rebuilds a bundle from the stored map and applies the same enrichment used during
        // injection.
        Map<String, Object> map = templateMatchOf(SemanticHintBundle.fromMap(snapshot));
        return map.isEmpty() ? Collections.emptyMap() : map;
    }

    /**
     * isEmpty() is called directly on getTerms() and getTableSelectionReasons(), so neither may
     * return null; each key is added only when its collection is non-empty.
     */
    private static Map<String, Object> templateMatchOf(SemanticHintBundle hints) {
        Map<String, Object> templateMatch = hints.toTemplateMatch();
        if (!hints.getTerms().isEmpty()) {
            templateMatch.put("terms", hints.getTerms());
        }
        if (!hints.getTableSelectionReasons().isEmpty()) {
            templateMatch.put("tableSelectionReasons", hints.getTableSelectionReasons());
        }
        return templateMatch;
    }
}
