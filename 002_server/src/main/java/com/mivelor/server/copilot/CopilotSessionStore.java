/*
 * Keeps in-memory, per-conversation state for copilot work: engine sessions with a reverse index
 * from session id to conversation, the active run handle per conversation, and draft locks limited
 * to three at once across the server. A draft lock is an identity token stored under its lock key;
 * tryAcquire claims the key and then a global permit, and release gives the permit back only when
 * it removes that same token, so permits stay matched with held locks. trackLock ties a token to a
 * conversation, and holderConversation, isRunning and untrackLock compare tokens by identity, so
 * an entry left from an earlier acquisition of the same key is not taken for the current holder.
 */
package com.mivelor.server.copilot;

import com.aliyun.odps.agentic.HarnessEngine;
import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Session;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
public class CopilotSessionStore {
  private static final Logger log = LoggerFactory.getLogger(CopilotSessionStore.class);
  private static final int MAX_CONCURRENT = 3;
  private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, String> conversationBySession = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, Object> draftLocks = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, LockRef> conversationLocks = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, CopilotRunHandle> runs = new ConcurrentHashMap<>();
  private final Semaphore globalSlots = new Semaphore(MAX_CONCURRENT);
  private final ObjectProvider<HarnessEngine> engineProvider;
  private record LockRef(String lockKey, Object token) {}

  public void beginRun(String conversationId, CopilotRunHandle run) {
    // Only one handle per conversation; a second beginRun throws and leaves the first in place.
    if (runs.putIfAbsent(conversationId, run) != null) throw new IllegalStateException("RUN_ACTIVE: conversation already has a worker");
  }
  public CopilotRunHandle currentRun(String conversationId) {
    return conversationId == null ? null : runs.get(conversationId);
  }
  /**
   * Removes only if the conversation still maps to this handle, so a finished worker cannot drop a
   * newer one.
   */
  public void finishRun(String conversationId, CopilotRunHandle run) { runs.remove(conversationId, run); }
  /**
   * Returns a snapshot copy, so later changes to runs do not show in it.
   */
  public Map<String, CopilotRunHandle> activeRuns() { return Map.copyOf(runs); }

  public CopilotSessionStore(ObjectProvider<HarnessEngine> engineProvider) {
    this.engineProvider = engineProvider;
  }

  public Session getOrCreate(String conversationId, AgentDef agent) {
    // The engine is asked only when no session exists; if it is missing the exception propagates
    // and nothing is stored. The reverse mapping is refreshed on every call.
    Session session = sessions.computeIfAbsent(conversationId, id -> {
      HarnessEngine engine = engineProvider.getIfAvailable();
      if (engine == null) throw new IllegalStateException("AI_CONFIG_MISSING");
      return engine.createSession(agent);
    });
    conversationBySession.put(session.id(), conversationId);
    return session;
  }

  public String sessionIdFor(String conversationId) {
    Session session = sessions.get(conversationId);
    return session == null ? null : session.id();
  }

  public String conversationIdFor(String sessionId) {
    return sessionId == null ? null : conversationBySession.get(sessionId);
  }

  public boolean exists(String conversationId) { return sessions.containsKey(conversationId); }

  public boolean steer(String conversationId, String text) {
    return steer(conversationId, text, null);
  }

  public boolean steer(String conversationId, String text, String messageId) {
    Session session = sessions.get(conversationId);
    if (session == null) return false;
    HarnessEngine engine = engineProvider.getIfAvailable();
    if (engine == null) return false;
    // False when there is no session or no engine; otherwise the engine's answer, using the
    // overload without an id when messageId is null.
    return messageId == null ? engine.steer(session.id(), session.agent(), text)
        : engine.steer(session.id(), session.agent(), text, messageId);
  }

  public boolean steer(String conversationId, List<MessagePart> parts, String messageId) {
    Session session = sessions.get(conversationId);
    HarnessEngine engine = engineProvider.getIfAvailable();
    return session != null && engine != null && engine.steer(session.id(), session.agent(), parts, messageId);
  }

  public void remove(String conversationId) {
    Session removed = sessions.remove(conversationId);
    if (removed == null) return;
    // The reverse entry is removed only if it still points at this conversation, and any failure
    // while clearing the message store is ignored.
    conversationBySession.remove(removed.id(), conversationId);
    HarnessEngine engine = engineProvider.getIfAvailable();
    if (engine != null) {
      try { engine.getMessageStore().clear(removed.id()); }
      catch (Exception ignored) { }
    }
  }

  public Object tryAcquire(String lockKey) {
    Object token = new Object();
    // The key is claimed first; if another token holds it, null is returned without touching the
    // permits.
    if (draftLocks.putIfAbsent(lockKey, token) != null) return null;
    // Example: with three keys held, a fourth distinct key fails here and its claim is undone,
    // again returning null.
    if (!globalSlots.tryAcquire()) {
      draftLocks.remove(lockKey, token);
      return null;
    }
    return token;
  }

  public void release(String lockKey, Object token) {
    // A null or stale token removes nothing and releases no permit, so repeated releases cannot
    // add permits.
    if (token != null && draftLocks.remove(lockKey, token)) globalSlots.release();
  }

  public void trackLock(String conversationId, String lockKey, Object token) {
    conversationLocks.put(conversationId, new LockRef(lockKey, token));
  }

  public String holderConversation(String lockKey) {
    if (lockKey == null) return null;
    Object current = draftLocks.get(lockKey);
    if (current == null) return null;
    // Linear scan over tracked conversations, matching both key and token identity.
    for (Map.Entry<String, LockRef> entry : conversationLocks.entrySet()) {
      LockRef ref = entry.getValue();
      if (lockKey.equals(ref.lockKey()) && ref.token() == current) return entry.getKey();
    }
    return null;
  }

  public void untrackLock(String conversationId, Object token) {
    if (conversationId != null && token != null) conversationLocks.computeIfPresent(conversationId,
        (key, ref) -> ref.token() == token ? null : ref);
  }

  public boolean isRunning(String conversationId) {
    LockRef ref = conversationLocks.get(conversationId);
    return ref != null && draftLocks.get(ref.lockKey()) == ref.token();
  }

  public void releaseByConversation(String conversationId) {
    LockRef ref = conversationLocks.remove(conversationId);
    if (ref != null) release(ref.lockKey(), ref.token());
  }

  public int releaseAll() {
    int count = 0;
    for (Map.Entry<String, Object> entry : draftLocks.entrySet()) {
      // Conditional removal releases one permit per lock actually removed; conversation links are
      // cleared afterwards, while run handles and sessions stay.
      if (draftLocks.remove(entry.getKey(), entry.getValue())) {
        globalSlots.release();
        count++;
      }
    }
    conversationLocks.clear();
    return count;
  }
}
