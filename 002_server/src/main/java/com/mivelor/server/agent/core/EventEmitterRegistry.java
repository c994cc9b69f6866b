/*
 * Routes agent events to a per-session callback, chosen by the session the calling thread is bound
 * to. Emitters live in a concurrent map keyed by session id, and a static thread-local holds each
 * thread's bound session. emit looks up the binding, then the map, and hands the event to
 * AgentEventEmitter; if either lookup fails, it logs a throttled warning instead. runWithEmitter
 * and its variants register an emitter, bind the thread, run the task and undo both in a finally
 * block, so nested scopes unwind in reverse order. A separate live set lets restore skip emitters
 * whose scope has already ended.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.event.AgentEventAppender;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventEmitterRegistry {

    private static final Logger log = LoggerFactory.getLogger(EventEmitterRegistry.class);

    /**
     * Drop warnings for the same session and event type are logged at most once within this
     * window.
     */
    private static final long DROP_WARN_INTERVAL_MS = 60_000L;
    /**
     * Upper bound on throttle entries; once it is exceeded, the whole throttle map is emptied
     * rather than trimmed.
     */
    private static final int DROP_WARN_MAX_KEYS = 1024;

    /**
     * Optional; when no appender bean exists, emitEphemeral only logs at debug level.
     */
    @Autowired(required = false)
    private AgentEventAppender eventAppender;

    private final ConcurrentHashMap<String, Consumer<Map<String, Object>>> emitters = new ConcurrentHashMap<>();
    /** 通过 {@code register} 或 {@code runWithEmitter} 作用域注册、仍存活的 emitter 身份集合。session 仍只保留
     *  最后注册者，但 restore 会检查此集合，避免恢复已注销的旧 capture。*/
    private final Set<Consumer<Map<String, Object>>> liveScopedEmitters = ConcurrentHashMap.newKeySet();

    /**
     * Keys are "sessionId|type" (or "<unbound>|type"), and values are the time the last drop
     * warning for that key was logged.
     */
    private final ConcurrentHashMap<String, Long> dropWarnLastEmitted = new ConcurrentHashMap<>();

    /**
     * Static, so the binding is per thread and shared by every instance, including those made by
     * forSingleEmitter.
     */
    private static final ThreadLocal<String> boundSessionId = new ThreadLocal<>();

    /**
     * Plain replace-or-remove of the session's emitter, with no scope to unwind. A null emitter
     * removes the mapping, and the displaced emitter leaves the live set so a pending restore will
     * not bring it back.
     */
    public void register(String sessionId, Consumer<Map<String, Object>> emitter) {
        if (sessionId == null) return;
        Consumer<Map<String, Object>> displaced = emitter != null
                ? emitters.put(sessionId, emitter)
                : emitters.remove(sessionId);
        if (displaced != null && displaced != emitter) {
            liveScopedEmitters.remove(displaced);
        }
        if (emitter != null) {
            liveScopedEmitters.add(emitter);
        }
    }

    public Consumer<Map<String, Object>> getEmitter(String sessionId) {
        return (sessionId != null) ? emitters.get(sessionId) : null;
    }

    /**
     * Like register, but returns the emitter mapped before so a later restore can reinstate it. A
     * null emitter removes the mapping and returns the removed emitter without touching the live
     * set. The displaced emitter is kept in the live set, so an outer scope can still get it back.
     */
    public Consumer<Map<String, Object>> registerAndCapture(String sessionId, Consumer<Map<String, Object>> emitter) {
        if (sessionId == null) return null;
        if (emitter == null) return emitters.remove(sessionId);
        liveScopedEmitters.add(emitter);
        return emitters.put(sessionId, emitter);
    }

    /** 结束 scoped 注册：previous 仍 live 时，仅当 session 当前仍是 mine 才恢复为 previous；
     *  否则仅当 session 当前仍是 mine 时将其移除。*/
    public void restore(String sessionId,
                        Consumer<Map<String, Object>> mine,
                        Consumer<Map<String, Object>> previous) {
        if (sessionId == null || mine == null) return;
        // Marking mine dead first means that a scope which captured mine as its previous, and ends
        // later, will not reinstate it.
        liveScopedEmitters.remove(mine);
        if (previous != null && liveScopedEmitters.contains(previous)) {
            // replace and the two-argument remove are atomic compare-and-set forms, so an emitter
            // registered meanwhile by someone else is left in place. Example: an outer scope maps
            // e1, and an inner scope maps e2 and captures e1. When the inner scope ends, e1 is
            // still live, so the session goes back to e1.
            emitters.replace(sessionId, mine, previous);
        } else if (emitters.remove(sessionId, mine)) {
            // Throttle entries are purged only when this scope actually removed the mapping.
            purgeDropWarn(sessionId);
        }
    }

    public void clear(String sessionId) {
        if (sessionId == null) return;
        Consumer<Map<String, Object>> removed = emitters.remove(sessionId);
        if (removed != null) {
            liveScopedEmitters.remove(removed);
        }
        purgeDropWarn(sessionId);
    }

    private void purgeDropWarn(String sessionId) {
        // Matches the "sessionId|" prefix that warnDropped uses when it builds its keys.
        dropWarnLastEmitted.keySet().removeIf(k -> k.startsWith(sessionId + "|"));
    }

    public void bindThread(String sessionId) {
        boundSessionId.set(sessionId);
    }

    public void unbindThread() {
        boundSessionId.remove();
    }

    public Consumer<Map<String, Object>> currentEmitter() {
        String sid = boundSessionId.get();
        // Returns null when the thread is unbound or the bound session has no emitter; emit treats
        // both cases as a drop.
        return (sid != null) ? emitters.get(sid) : null;
    }

    public void emit(String type, Object data) {
        Consumer<Map<String, Object>> emitter = currentEmitter();
        if (emitter == null) {
            warnDropped(type);
            return;
        }
        AgentEventEmitter.emit(emitter, type, data);
    }

    public void emit(String type, Map<String, Object> data) {
        Consumer<Map<String, Object>> emitter = currentEmitter();
        if (emitter == null) {
            warnDropped(type);
            return;
        }
        AgentEventEmitter.emit(emitter, type, data);
    }

    private void warnDropped(String type) {
        String sid = boundSessionId.get();
        String reason = sid == null
                ? "thread not bound to any session (caller missed runWithEmitter/wrapSupplier?)"
                : "session bound but emitter already cleared (late async callback?)";
        String key = (sid == null ? "<unbound>" : sid) + "|" + (type == null ? "<null>" : type);
        long now = System.currentTimeMillis();
        Long last = dropWarnLastEmitted.get(key);
        // Example: a drop for "s1|token" at t=0 is logged, a second at t=30s is suppressed, and a
        // third at t=61s is logged and starts a new window.
        if (last != null && now - last <= DROP_WARN_INTERVAL_MS) {
            return;
        }
        dropWarnLastEmitted.put(key, now);
        // Clearing everything bounds memory, but it also resets every window, so the next drop for
        // every key logs again.
        if (dropWarnLastEmitted.size() > DROP_WARN_MAX_KEYS) {
            dropWarnLastEmitted.clear();
        }
        log.warn("[EventEmitterRegistry] silent-drop event type={} sessionId={} reason={}", type, sid, reason);
    }

    /**
     * 委托 {@link #registerAndCapture} 注册 emitter，结束时通过 restore 回退到之前的 emitter，
     * 并恢复线程原先绑定的 session。
     */
    public <T> T runWithEmitter(String sessionId, Consumer<Map<String, Object>> emitter, Supplier<T> task) {
        // Without a session, the task runs unscoped: no emitter is registered and the thread
        // binding is left as it is.
        if (sessionId == null) return task.get();
        Consumer<Map<String, Object>> previous = registerAndCapture(sessionId, emitter);
        // The prior binding is saved so that a nested call on the same thread hands it back
        // instead of leaving the thread unbound.
        String prevBound = boundSessionId.get();
        bindThread(sessionId);
        try {
            return task.get();
        } finally {
            // The emitter is unregistered before the binding is reset, and both steps run even if
            // the task throws.
            restore(sessionId, emitter, previous);
            if (prevBound == null) unbindThread();
            else boundSessionId.set(prevBound);
        }
    }

    /**
     * Like runWithEmitter, but passes no previous emitter to restore. On exit, the session is
     * therefore left without an emitter (if it still maps to this one) instead of falling back to
     * the one it replaced.
     */
    public <T> T runWithReplacementEmitter(String sessionId,
                                           Consumer<Map<String, Object>> emitter,
                                           Supplier<T> task) {
        if (sessionId == null) return task.get();
        registerAndCapture(sessionId, emitter);
        String prevBound = boundSessionId.get();
        bindThread(sessionId);
        try {
            return task.get();
        } finally {
            restore(sessionId, emitter, null);
            if (prevBound == null) unbindThread();
            else boundSessionId.set(prevBound);
        }
    }

    public void runWithEmitter(String sessionId, Consumer<Map<String, Object>> emitter, Runnable task) {
        runWithEmitter(sessionId, emitter, () -> { task.run(); return null; });
    }

    /**
     * Binds only the thread, not an emitter. The returned supplier binds sessionId on whichever
     * thread calls it and restores that thread's earlier binding afterwards, so emit inside it
     * reaches whatever emitter the session has at that moment.
     */
    public <T> Supplier<T> wrapSupplier(String sessionId, Supplier<T> task) {
        if (sessionId == null) return task;
        return () -> {
            String prev = boundSessionId.get();
            bindThread(sessionId);
            try {
                return task.get();
            } finally {
                if (prev == null) unbindThread();
                else boundSessionId.set(prev);
            }
        };
    }

    /**
     * The same thread-binding wrapper as wrapSupplier, for a Runnable; a null sessionId returns
     * the task unwrapped.
     */
    public Runnable wrapRunnable(String sessionId, Runnable task) {
        if (sessionId == null) return task;
        return () -> {
            String prev = boundSessionId.get();
            bindThread(sessionId);
            try {
                task.run();
            } finally {
                if (prev == null) unbindThread();
                else boundSessionId.set(prev);
            }
        };
    }

    /**
     * 仅 appendEphemeral 到当前 thread binding 的 session sink，不走 emitters 回调通道
     * （emitters 未注册时也能工作）。Supplier 跑在 runWithEmitter 包裹内时 thread 已 bound，
     * 可直接使用。复用 bindThread(sessionId) 兜底场景同样适用。
     */
    public void emitEphemeral(String type, Object data) {
        String sid = boundSessionId.get();
        if (sid != null && eventAppender != null) {
            eventAppender.appendEphemeral(sid, type, data);
        } else if (log.isDebugEnabled()) {
            log.debug("[EventEmitterRegistry] emitEphemeral dropped: sid={}, appender={}, type={}",
                    sid, eventAppender != null ? "present" : "null", type);
        }
    }

    /**
     * Overriding currentEmitter makes emit ignore both the thread binding and the map, and always
     * deliver to the given emitter. The instance is created with new, outside Spring, so
     * eventAppender stays null and emitEphemeral only logs.
     */
    public static EventEmitterRegistry forSingleEmitter(Consumer<Map<String, Object>> emitter) {
        return new EventEmitterRegistry() {
            @Override
            public Consumer<Map<String, Object>> currentEmitter() {
                return emitter;
            }
        };
    }
}
