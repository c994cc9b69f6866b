/*
 * Exposes the agent's streaming endpoints under /api/agent and hands every request, with its path,
 * query and body values unchanged, to the injected AgentController, which builds the SseEmitter or
 * ResponseEntity that is returned. No state is kept here beyond that delegate. Behaviour changes
 * therefore belong in AgentController, while these methods fix only URLs, HTTP methods and
 * declared media types.
 */
package com.mivelor.server.agent;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Agent AI 相关的所有 SSE / 流式端点。
 *
 * 与 REST 同步端点剩余在 {@link AgentController}。
 */
@RestController
@RequestMapping("/api/agent")
public class AgentSseController {

    /**
     * The single collaborator; every endpoint below is a one-call forward to it, and the
     * HttpServletResponse is passed along as received.
     */
    private final AgentController delegate;

    public AgentSseController(AgentController delegate) {
        this.delegate = delegate;
    }

    // ==================== 会话索引 SSE ====================

    @GetMapping(value = "/sessions/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter streamSessionIndex(HttpServletResponse httpResponse) {
        return delegate.streamSessionIndex(httpResponse);
    }

    // ==================== 会话详情 SSE ====================

    @GetMapping(value = "/sessions/{id}/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public ResponseEntity<SseEmitter> streamSessionDetail(@PathVariable String id, HttpServletResponse httpResponse) {
        return delegate.streamSessionDetail(id, httpResponse);
    }

    // ==================== SSE 端点 ====================

    @GetMapping(value = "/chat", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter chat(
            @RequestParam String sessionId,
            @RequestParam String message,
            HttpServletResponse httpResponse) {
        return delegate.chat(sessionId, message, httpResponse);
    }

    /**
     * Unlike the streaming endpoints, this one declares no produces type and answers with the JSON
     * map that executeAccepted wraps in a ResponseEntity.
     */
    @PostMapping("/execute")
    public ResponseEntity<Map<String, Object>> execute(@RequestBody Map<String, Object> request) {
        return delegate.executeAccepted(request);
    }

    /**
     * since defaults to 0 when the query parameter is absent; a non-numeric value fails request
     * binding before the delegate is ever called.
     */
    @GetMapping(value = "/sessions/{id}/runtime-events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter runtimeEvents(
            @PathVariable String id,
            @RequestParam(defaultValue = "0") int since,
            HttpServletResponse httpResponse) {
        return delegate.runtimeEvents(id, since, httpResponse);
    }

    // ==================== Skill API ====================

    @PostMapping(value = "/skills/invoke", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter invokeSkillBySlash(@RequestBody Map<String, Object> request, HttpServletResponse httpResponse) {
        // The whole JSON body is forwarded as an untyped map, so checking which keys are present
        // is left to the delegate.
        return delegate.invokeSkillBySlash(request, httpResponse);
    }

    // ==================== Plan API ====================

    /** 触发 re-plan（SSE 流式返回）。 */
    @PostMapping("/sessions/{id}/plan/replan")
    public SseEmitter replan(
            @PathVariable String id,
            @RequestBody(required = false) Map<String, Object> body) {
        // The body is optional, so a request without one reaches the delegate with body == null.
        // This mapping has no produces attribute; returning an SseEmitter still makes Spring MVC
        // answer as an event stream.
        return delegate.replan(id, body);
    }
}
