/*
 * Deletes a session together with the per-session state held elsewhere: confirmation grants, the
 * fold cache, buffered events and tool-family bookkeeping. The event buffer and compaction service
 * are optional and skipped when absent.
 */
package com.mivelor.server.agent.session;

import com.mivelor.server.agent.core.compaction.MessageCompactionService;
import com.mivelor.server.agent.core.event.AgentEventBuffer;
import com.mivelor.server.agent.skills.builtin.AigcToolFamily;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 会话清理服务：删除会话时一并清除其会话级残留，
 * 包括一次性确认授权、消息折叠缓存、事件缓冲与工具族会话记录，最后删除会话本身。
 */
@Service
public class SessionPurgeService {

    private final SessionManager sessionManager;
    private final PendingConfirmationStore pendingConfirmationStore;

    /**
     * 可选依赖——未注入时跳过对应清理。
     */
    private AgentEventBuffer eventBuffer;
    private MessageCompactionService messageCompactionService;

    public SessionPurgeService(SessionManager sessionManager,
                               PendingConfirmationStore pendingConfirmationStore) {
        this.sessionManager = sessionManager;
        this.pendingConfirmationStore = pendingConfirmationStore;
    }

    /**
     * Setter injection with required=false leaves the field null when no bean exists, and purge
     * then skips that step.
     */
    @Autowired(required = false)
    void attachEventBuffer(AgentEventBuffer eventBuffer) {
        this.eventBuffer = eventBuffer;
    }

    @Autowired(required = false)
    void attachMessageCompactionService(MessageCompactionService messageCompactionService) {
        this.messageCompactionService = messageCompactionService;
    }

    /**
     * 清除会话的授权、折叠缓存、事件流与工具族记录，然后删除会话。
     *
     * @param sessionId 待清理的会话 id
     * @return {@link SessionManager#deleteSession(String)} 的结果
     */
    public boolean purge(String sessionId) {
        // Grants are cleared unconditionally, since the store is a required constructor
        // dependency.
        pendingConfirmationStore.clearSessionGrants(sessionId);
        if (messageCompactionService != null) {
            messageCompactionService.evictSessionFoldCache(sessionId);
        }
        if (eventBuffer != null) {
            // 逐出并删除该会话的事件记录
            eventBuffer.evictAndDelete(sessionId);
        }
        // 清除工具族按会话保存的记录
        AigcToolFamily.clearSessionBookkeeping(sessionId);
        // The session itself is removed last, after its residual state, and this result is
        // returned.
        return sessionManager.deleteSession(sessionId);
    }
}
