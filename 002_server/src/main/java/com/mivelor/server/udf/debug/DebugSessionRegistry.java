/*
 * Keeps live debug sessions by id in a concurrent map so that request threads can reach a run
 * owned by a worker thread. cancel force-kills the subprocess and marks the session KILLED, and
 * the worker reads that mark to classify its result. shutdown, called by the container before the
 * bean is destroyed, records still-active sessions as killed in history, kills their processes,
 * completes their emitters and empties the map.
 */
package com.mivelor.server.udf.debug;

import com.mivelor.server.udf.storage.UdfDebugHistoryRepository;

import jakarta.annotation.PreDestroy;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class DebugSessionRegistry {

    private final Map<String, DebugSession> sessions = new ConcurrentHashMap<>();
    private final UdfDebugHistoryRepository historyRepo;

    public DebugSessionRegistry(UdfDebugHistoryRepository historyRepo) {
        this.historyRepo = historyRepo;
    }

    public void put(DebugSession s) { sessions.put(s.id, s); }

    public DebugSession get(String id) { return sessions.get(id); }

    public DebugSession remove(String id) { return sessions.remove(id); }

    public Collection<DebugSession> all() { return sessions.values(); }

    public boolean cancel(String id) {
        DebugSession s = sessions.get(id);
        if (s == null) return false;
        // Returns true for a known session even when there is no live process to kill, and the
        // status is then left unchanged.
        if (s.process != null && s.process.isAlive()) {
            s.process.destroyForcibly();
            s.status = "KILLED";
        }
        return true;
    }

    /** 是否有与指定草稿关联的运行中或待运行会话。 */
    public boolean isAnyActiveForDraft(String draftId) {
        // Linear scan over all sessions. A session counts as active while its status is still
        // PENDING or RUNNING.
        for (DebugSession s : sessions.values()) {
            if (draftId.equals(s.draftId) && ("RUNNING".equals(s.status) || "PENDING".equals(s.status))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 应用关闭钩子：把所有仍在跑的会话标 KILLED、销毁子进程、complete SSE emitter。
     */
    @PreDestroy
    public void shutdown() {
        for (DebugSession s : sessions.values()) {
            if ("RUNNING".equals(s.status) || "PENDING".equals(s.status)) {
                try {
                    // History failures are ignored so that the remaining sessions are still killed
                    // during shutdown.
                    historyRepo.markRunningKilled(s.id, "server shutdown");
                } catch (Exception ignored) {}
            }
            if (s.process != null && s.process.isAlive()) {
                s.process.destroyForcibly();
            }
            if (s.emitter != null) {
                try { s.emitter.complete(); } catch (Exception ignored) {}
            }
        }
        sessions.clear();
    }
}
