/*
 * sessionFactory must be set before the first SSE request, since handleSse creates each session
 * from it. The routes from getRouterFunction carry both requests; the sessions map is shared by
 * the SSE and message handlers, notifyClients and each SessionTransport's close. The closing flag
 * is set once at shutdown and turns away new streams and messages with 503. Outgoing messages for
 * a session leave only through its SessionTransport, which serializes them and writes to that
 * session's SSE builder.
 */
package com.mivelor.server.transport;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpServerSession;
import io.modelcontextprotocol.spec.McpServerTransport;
import io.modelcontextprotocol.spec.McpServerTransportProvider;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.RouterFunctions;
import org.springframework.web.servlet.function.ServerRequest;
import org.springframework.web.servlet.function.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * MCP server transport over Spring WebMvc: a client opens an SSE stream on the SSE path, gets an
 * {@code endpoint} event naming the message path with its {@code sessionId}, and POSTs JSON-RPC
 * messages there; replies travel back as {@code message} events on its stream. Sessions are
 * dropped when their stream ends, and all of them are closed as the application context closes,
 * before the web server waits for open requests to finish.
 */
public class ManagedWebMvcSseServerTransportProvider
        implements McpServerTransportProvider, ApplicationListener<ContextClosedEvent> {

    private static final Logger log = LoggerFactory.getLogger(ManagedWebMvcSseServerTransportProvider.class);

    private final McpJsonMapper jsonMapper;
    private final String baseUrl;
    /**
     * Appended to baseUrl in the endpoint event, so a base of "/api" and this path of
     * "/mcp/message" announce "/api/mcp/message?sessionId=…".
     */
    private final String messageEndpoint;
    private final RouterFunction<ServerResponse> routerFunction;
    private final Map<String, McpServerSession> sessions = new ConcurrentHashMap<>();
    /**
     * Set only by closeGracefully and never reset.
     */
    private final AtomicBoolean closing = new AtomicBoolean();
    /**
     * Null until the MCP server calls setSessionFactory.
     */
    private McpServerSession.Factory sessionFactory;

    public ManagedWebMvcSseServerTransportProvider(McpJsonMapper jsonMapper, String baseUrl,
                                                   String messageEndpoint, String sseEndpoint) {
        this.jsonMapper = jsonMapper;
        this.baseUrl = baseUrl;
        this.messageEndpoint = messageEndpoint;
        this.routerFunction = RouterFunctions.route()
                .GET(sseEndpoint, this::handleSse)
                .POST(messageEndpoint, this::handleMessage)
                .build();
    }

    public RouterFunction<ServerResponse> getRouterFunction() {
        return routerFunction;
    }

    @Override
    public void setSessionFactory(McpServerSession.Factory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public Mono<Void> notifyClients(String method, Object params) {
        // Every session is notified; a failing one is logged and completed empty so the others
        // still get the notification and the returned Mono succeeds.
        return Flux.fromIterable(sessions.values())
                .flatMap(s -> s.sendNotification(method, params)
                        .doOnError(e -> log.warn("[MCP] notify session {} failed: {}", s.getId(), e.getMessage()))
                        .onErrorComplete())
                .then();
    }

    @Override
    public Mono<Void> closeGracefully() {
        return Mono.defer(() -> {
            // Raised before the sessions close, so requests arriving meanwhile get 503 instead of
            // reaching a closing session.
            closing.set(true);
            // The map is cleared whether the closes succeed or fail.
            return Flux.fromIterable(sessions.values()).flatMap(McpServerSession::closeGracefully).then()
                    .doFinally(s -> sessions.clear());
        });
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        // Waits at most five seconds for the sessions to close.
        closeGracefully().block(Duration.ofSeconds(5));
    }

    private ServerResponse handleSse(ServerRequest request) {
        if (closing.get()) {
            return ServerResponse.status(HttpStatus.SERVICE_UNAVAILABLE).body("Server is shutting down");
        }
        // A random UUID per stream is the key clients must send back as the sessionId parameter.
        String sessionId = UUID.randomUUID().toString();
        return ServerResponse.sse(sse -> {
            // Registered before the session exists so a stream that ends at any point removes its
            // entry.
            sse.onComplete(() -> sessions.remove(sessionId));
            sse.onTimeout(() -> sessions.remove(sessionId));
            sse.onError(e -> sessions.remove(sessionId));
            // The session is stored before the endpoint event goes out, so a POST sent as soon as
            // the client reads it finds the session.
            McpServerSession session = sessionFactory.create(new SessionTransport(sessionId, sse));
            sessions.put(sessionId, session);
            try {
                sse.id(sessionId).event("endpoint").data(baseUrl + messageEndpoint + "?sessionId=" + sessionId);
            } catch (IOException e) {
                sessions.remove(sessionId);
                sse.error(e);
            }
        }, Duration.ZERO);
    }

    private ServerResponse handleMessage(ServerRequest request) {
        if (closing.get()) {
            return ServerResponse.status(HttpStatus.SERVICE_UNAVAILABLE).body("Server is shutting down");
        }
        // Taken from the query string that the endpoint event handed the client.
        String sessionId = request.param("sessionId").orElse(null);
        if (sessionId == null) {
            return ServerResponse.badRequest().body("Session ID missing in message endpoint");
        }
        McpServerSession session = sessions.get(sessionId);
        if (session == null) {
            return ServerResponse.status(HttpStatus.NOT_FOUND).body("Session not found: " + sessionId);
        }
        try {
            String body = request.body(String.class);
            McpSchema.JSONRPCMessage message = McpSchema.deserializeJsonRpcMessage(jsonMapper, body);
            // Blocks the request thread until the session has handled the message; failures
            // surfacing from block fall into the generic branch and give 500, while
            // IllegalArgumentException or IOException give 400.
            session.handle(message).block();
            return ServerResponse.ok().build();
        } catch (IllegalArgumentException | IOException e) {
            log.warn("[MCP] invalid message: {}", e.getMessage());
            return ServerResponse.badRequest().body("Invalid message format");
        } catch (Exception e) {
            log.error("[MCP] error handling message: {}", e.getMessage());
            return ServerResponse.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Non-static so it can reach the shared sessions map and jsonMapper.
     */
    private class SessionTransport implements McpServerTransport {

        private final String sessionId;
        private final ServerResponse.SseBuilder sse;

        SessionTransport(String sessionId, ServerResponse.SseBuilder sse) {
            this.sessionId = sessionId;
            this.sse = sse;
        }

        @Override
        public Mono<Void> sendMessage(McpSchema.JSONRPCMessage message) {
            return Mono.fromRunnable(() -> {
                try {
                    String json = jsonMapper.writeValueAsString(message);
                    // Several threads may send on one session at once; locking the builder keeps
                    // each event's id, name and data written together.
                    synchronized (sse) {
                        sse.id(sessionId).event("message").data(json);
                    }
                } catch (Exception e) {
                    log.warn("[MCP] send to session {} failed: {}", sessionId, e.getMessage());
                    // A failed write or serialization ends this session's stream with the error.
                    sse.error(e);
                }
            });
        }

        @Override
        public <T> T unmarshalFrom(Object data, TypeRef<T> typeRef) {
            return jsonMapper.convertValue(data, typeRef);
        }

        @Override
        public Mono<Void> closeGracefully() {
            // Closing happens only when the returned Mono is subscribed.
            return Mono.fromRunnable(this::close);
        }

        @Override
        public void close() {
            // Removed first so POSTs arriving during the close get 404 rather than a closing
            // session.
            sessions.remove(sessionId);
            try {
                // Completing a stream that has already ended may throw; that is only logged at
                // debug level.
                sse.complete();
            } catch (Exception e) {
                log.debug("[MCP] close session {}: {}", sessionId, e.getMessage());
            }
        }
    }
}
