/*
 * Mutable in-memory state of one debug run, shared between the worker that starts the subprocess
 * and the threads that cancel or shut it down; the fields those threads change are volatile.
 */
package com.mivelor.server.udf.debug;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** 单次调试会话的运行时持有对象（非 DB 实体）。 */
public class DebugSession {
    public final String id;
    public final String draftId;
    public volatile Process process; // non-final: subprocess may start after session creation
    public volatile SseEmitter emitter;
    public volatile String status = "PENDING";
    public final long startedAt = System.currentTimeMillis();

    public DebugSession(String id, String draftId, SseEmitter emitter) {
        this.id = id; this.draftId = draftId; this.emitter = emitter;
    }
}
