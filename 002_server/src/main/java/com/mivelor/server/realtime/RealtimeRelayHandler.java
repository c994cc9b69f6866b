/*
 * Bridges each browser WebSocket to its own upstream realtime connection, tracked in the relays
 * map under the browser session id from connect until close. Admission checks run in order
 * (enabled, daily cap, credentials) before any upstream is opened, and a failed connect undoes the
 * registration. Upstream frames arrive on the client's callback thread and tool calls run on
 * virtual threads. Because of this, browser sends are serialized per session, and updates to the
 * daily count, which all relays share through the config repository, are serialized across the
 * whole handler.
 */
package com.mivelor.server.realtime;

import com.aliyun.core.ws.HandshakeRequest;
import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.aigc.AigcConfig;
import com.mivelor.server.aigc.AigcConfigRepository;
import com.mivelor.server.service.AIConfigService;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Relays one browser voice session to the upstream realtime model (DashScope realtime WebSocket,
 * OpenAI-realtime style events) and back.
 *
 * <p>Browser frames are forwarded upstream as they are, except {@code relay.bind_session}, which
 * names the query session that voice tools act on (also given as {@code ?sessionId=} on connect).
 * Upstream frames are forwarded to the browser as they are; on the way the relay sends the saved
 * {@link RealtimeAgentConfig} as the first {@code session.update}, runs finished function calls
 * through {@link VoiceToolGateway} and answers them upstream, records user, assistant and tool
 * turns in {@link RealtimeTurnStore}, and counts {@code response.done} usage against the daily
 * token cap. The upstream URL is the realtime path on the host of the AIGC settings' API URL,
 * with that API key; with the built-in model chosen in the AI settings it is the MaxCompute gateway's
 * realtime WebSocket instead, signed with the connection's keys ({@link PopRealtimeHandshake}).
 */
@Component
public class RealtimeRelayHandler extends TextWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(RealtimeRelayHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used when the AIGC settings carry no API URL; upstreamUrl keeps only its host.
     */
    private static final String DEFAULT_API_URL = "https://dashscope.aliyuncs.com/api/v1";
    /**
     * Tool outputs longer than this are cut for the turn store only; the model still receives the
     * full text.
     */
    private static final int DIGEST_CHARS = 300;

    private final RealtimeAgentConfigRepository configRepo;
    private final RealtimeTurnStore turnStore;
    private final VoiceToolGateway toolGateway;
    private final AigcConfigRepository aigcConfigRepository;
    private final AIConfigService aiConfigService;
    private final BuiltinMaxComputeLLMClient builtinClient;

    /**
     * Keyed by browser session id; handleTextMessage and afterConnectionClosed find the relay
     * here, while upstream callbacks hold their relay directly.
     */
    private final Map<String, Relay> relays = new ConcurrentHashMap<>();

    /** One browser connection and its upstream. */
    private final class Relay {
        final WebSocketSession browser;
        final RealtimeAgentConfig config;
        /**
         * Volatile because the browser's message thread rebinds it while tool threads read it
         * through context().
         */
        volatile String activeQuerySessionId;
        /**
         * Null until the upstream connect returns; handleTextMessage drops frames while it is
         * null.
         */
        volatile DashScopeRealtimeClient upstream;

        Relay(WebSocketSession browser, RealtimeAgentConfig config, String activeQuerySessionId) {
            this.browser = browser;
            this.config = config;
            this.activeQuerySessionId = activeQuerySessionId;
        }

        /**
         * Takes the bound query session at call time, so a later relay.bind_session does not alter
         * a tool already dispatched.
         */
        VoiceToolGateway.VoiceContext context() {
            return new VoiceToolGateway.VoiceContext(browser.getId(), activeQuerySessionId);
        }
    }

    public RealtimeRelayHandler(RealtimeAgentConfigRepository configRepo, RealtimeTurnStore turnStore,
                                VoiceToolGateway toolGateway, AigcConfigRepository aigcConfigRepository,
                                AIConfigService aiConfigService, BuiltinMaxComputeLLMClient builtinClient) {
        this.configRepo = configRepo;
        this.turnStore = turnStore;
        this.toolGateway = toolGateway;
        this.aigcConfigRepository = aigcConfigRepository;
        this.aiConfigService = aiConfigService;
        this.builtinClient = builtinClient;
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        RealtimeAgentConfig config = configRepo.findLatest();
        // With nothing saved, the default settings apply, and they still go through the enabled
        // check.
        if (config == null) {
            config = RealtimeAgentConfig.defaults();
        }
        if (!config.isEnabled()) {
            refuse(session, "disabled", "实时语音未启用，请在设置中开启");
            return;
        }
        // usedToday ignores a count saved on an earlier day, so yesterday's usage never blocks
        // today.
        if (capReached(config, usedToday())) {
            refuse(session, "daily_token_cap", "今日实时语音 token 用量已达上限");
            return;
        }
        AIConfigSnapshot ai = aiConfigService.getActiveConfigSnapshot();
        // A null snapshot counts as not built-in, which makes the AIGC API key mandatory.
        boolean builtin = ai != null && ai.useBuiltinAI();
        AigcConfig aigc = aigcConfigRepository.findLatest();
        String apiKey = aigc == null ? null : aigc.getApiKey();
        if (!builtin && (apiKey == null || apiKey.isBlank())) {
            refuse(session, "no_api_key", "未配置百炼 API Key");
            return;
        }
        String query = session.getUri() == null ? null : session.getUri().getQuery();
        // Takes the first sessionId query parameter; without one, the relay starts unbound until
        // the browser sends relay.bind_session.
        String active = query == null ? null
                : UriComponentsBuilder.newInstance().query(query).build().getQueryParams().getFirst("sessionId");
        Relay relay = new Relay(session, config, active);
        // Registered before connecting; the catch below removes it again if the upstream cannot be
        // reached.
        relays.put(session.getId(), relay);
        try {
            DashScopeRealtimeClient.Events events = new DashScopeRealtimeClient.Events() {
                @Override
                public void onMessage(String text) {
                    onUpstreamMessage(relay, text);
                }

                @Override
                public void onClosed(int code, String reason) {
                    closeBrowser(relay, CloseStatus.NORMAL.withReason("upstream closed"));
                }

                @Override
                public void onError(Throwable error) {
                    // String.valueOf turns a null message into text instead of failing, and the
                    // error event goes out before the socket closes so the browser sees why.
                    sendToBrowser(relay, errorEvent("upstream_error", String.valueOf(error.getMessage())));
                    closeBrowser(relay, CloseStatus.SERVER_ERROR);
                }
            };
            if (builtin) {
                HandshakeRequest handshake = builtinClient.realtimeHandshake(config.getModel());
                // Copied so that Host can be removed without touching the handshake's own header
                // map.
                Map<String, String> headers = new LinkedHashMap<>(handshake.getHeaders());
                // the WebSocket client sets Host itself, from the same URI
                headers.remove("Host");
                relay.upstream = DashScopeRealtimeClient.connect(handshake.getUri().toString(), headers, events);
            } else {
                // aigc is non-null here, because the non-built-in path only gets this far with a
                // non-blank key, which requires aigc.
                relay.upstream = DashScopeRealtimeClient.connect(upstreamUrl(aigc.getApiUrl(), config.getModel()), apiKey, events);
            }
        } catch (Exception e) {
            // Removed so no entry remains for a browser that never got an upstream; refuse then
            // reports the exception text and closes.
            relays.remove(session.getId());
            refuse(session, "upstream_unreachable", "无法连接实时语音服务：" + e.getMessage());
            return;
        }
        // Configures the upstream from the relay's captured settings right after connecting; later
        // changes to the saved settings do not reach a relay that is already open.
        relay.upstream.send(sessionUpdate(config).toString());
        log.info("[realtime] relay open: voiceSession={} model={}", session.getId(), config.getModel());
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
        Relay relay = relays.get(session.getId());
        if (relay == null || relay.upstream == null) {
            return;
        }
        String text = message.getPayload();
        JsonNode event = parse(text);
        // Only relay.bind_session is handled here; any other frame, including text that is not
        // JSON, goes upstream unchanged. A blank sessionId unbinds the relay.
        if (event != null && "relay.bind_session".equals(event.path("type").asText())) {
            String id = event.path("sessionId").asText("");
            relay.activeQuerySessionId = id.isBlank() ? null : id;
            return;
        }
        relay.upstream.send(text);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        // Removed first so no later browser frame can reach the relay. Closing the upstream may
        // trigger onClosed, whose closeBrowser skips a socket that is no longer open.
        Relay relay = relays.remove(session.getId());
        if (relay != null && relay.upstream != null) {
            relay.upstream.close("browser closed");
        }
    }

    // ---------------------------------------------------------------------

    private void onUpstreamMessage(Relay relay, String text) {
        // Every upstream frame reaches the browser before it is inspected, so unparsable frames
        // are still forwarded.
        sendToBrowser(relay, text);
        JsonNode event = parse(text);
        if (event == null) {
            return;
        }
        RealtimeAgentConfig config = relay.config;
        String voiceSession = relay.browser.getId();
        switch (event.path("type").asText()) {
            // Each transcript or text completion becomes one turn; missing text is stored as an
            // empty string, and the configured history limit is passed to the store.
            case "conversation.item.input_audio_transcription.completed" ->
                    turnStore.append(voiceSession, "user", event.path("transcript").asText(""),
                            null, null, null, null, config.getHistoryLimit());
            case "response.audio_transcript.done" ->
                    turnStore.append(voiceSession, "assistant", event.path("transcript").asText(""),
                            null, null, null, null, config.getHistoryLimit());
            case "response.text.done" ->
                    turnStore.append(voiceSession, "assistant", event.path("text").asText(""),
                            null, null, null, null, config.getHistoryLimit());
            case "response.function_call_arguments.done" ->
                    Thread.ofVirtual().name("realtime-tool").start(() -> runTool(relay, event));
            // A missing usage field yields 0, which countUsage ignores.
            case "response.done" -> countUsage(relay, event.path("response").path("usage").path("total_tokens").asLong(0));
            default -> { }
        }
    }

    /** Runs one finished function call through the gateway and hands the result back upstream. */
    private void runTool(Relay relay, JsonNode call) {
        String name = call.path("name").asText();
        String args = call.path("arguments").asText("");
        String output = toolGateway.dispatch(name, args, relay.context());
        ObjectNode item = MAPPER.createObjectNode();
        item.put("type", "conversation.item.create");
        ObjectNode body = item.putObject("item");
        body.put("type", "function_call_output");
        body.put("call_id", call.path("call_id").asText());
        body.put("output", output);
        // The function output must be added to the conversation before response.create asks the
        // model to continue from it.
        relay.upstream.send(item.toString());
        relay.upstream.send("{\"type\":\"response.create\"}");
        // The turn store gets a digest: a 1,000-character output is stored as its first 300
        // characters.
        turnStore.append(relay.browser.getId(), "tool", null, name, args,
                output.length() > DIGEST_CHARS ? output.substring(0, DIGEST_CHARS) : output,
                null, relay.config.getHistoryLimit());
    }

    /**
     * Synchronized on the handler so the load, add and save of the shared daily count cannot
     * interleave between relays. The cap is checked after saving, so one response can push the
     * total past the cap before the browser is closed.
     */
    private synchronized void countUsage(Relay relay, long tokens) {
        if (tokens <= 0) {
            return;
        }
        long today = LocalDate.now(ZoneId.systemDefault()).toEpochDay();
        long used = usedToday() + tokens;
        configRepo.saveDailyUsage(today, used);
        if (capReached(relay.config, used)) {
            sendToBrowser(relay, errorEvent("daily_token_cap", "今日实时语音 token 用量已达上限"));
            closeBrowser(relay, CloseStatus.POLICY_VIOLATION);
        }
    }

    /** Tokens counted today; a count from an earlier day is zero. */
    private long usedToday() {
        // usage[0] holds the epoch day of the saved count and usage[1] that day's tokens.
        long[] usage = configRepo.loadDailyUsage();
        return usage[0] == LocalDate.now(ZoneId.systemDefault()).toEpochDay() ? usage[1] : 0L;
    }

    /** A cap of 0 means no cap. */
    private static boolean capReached(RealtimeAgentConfig config, long used) {
        // Example: a cap of 50 means 50,000 tokens, reached once used is 50,000 or more; the 1000L
        // factor keeps the product in long range.
        return config.getDailyTokenCapK() > 0 && used >= config.getDailyTokenCapK() * 1000L;
    }

    /** {@code https://host/api/v1} → {@code wss://host/api-ws/v1/realtime?model=…}; http gives ws. */
    static String upstreamUrl(String apiUrl, String model) {
        URI base = URI.create(apiUrl == null || apiUrl.isBlank() ? DEFAULT_API_URL : apiUrl.trim());
        String scheme = "http".equalsIgnoreCase(base.getScheme()) ? "ws" : "wss";
        return scheme + "://" + base.getRawAuthority() + "/api-ws/v1/realtime?model="
                + java.net.URLEncoder.encode(model, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The first session.update, from the saved settings. */
    static ObjectNode sessionUpdate(RealtimeAgentConfig config) {
        ObjectNode update = MAPPER.createObjectNode();
        update.put("type", "session.update");
        ObjectNode session = update.putObject("session");
        // Any output mode other than "text", null included, asks for both text and audio.
        if ("text".equals(config.getOutputMode())) {
            session.putArray("modalities").add("text");
        } else {
            session.putArray("modalities").add("text").add("audio");
        }
        session.put("voice", config.getVoice());
        if (config.getCustomInstructions() != null && !config.getCustomInstructions().isBlank()) {
            session.put("instructions", config.getCustomInstructions());
        }
        // Without a VAD mode, no turn_detection object is sent at all, so the silence and
        // interrupt settings are ignored.
        if (config.getVadMode() != null && !config.getVadMode().isBlank()) {
            ObjectNode vad = session.putObject("turn_detection");
            vad.put("type", config.getVadMode());
            vad.put("silence_duration_ms", config.getSilenceDurationMs());
            vad.put("interrupt_response", config.isInterruptEnabled());
        }
        return update;
    }

    /**
     * The error event is sent before the close so the browser can read the refusal code.
     */
    private void refuse(WebSocketSession session, String code, String message) throws IOException {
        session.sendMessage(new TextMessage(errorEvent(code, message)));
        session.close(CloseStatus.POLICY_VIOLATION);
    }

    private static String errorEvent(String code, String message) {
        ObjectNode event = MAPPER.createObjectNode();
        event.put("type", "error");
        ObjectNode error = event.putObject("error");
        error.put("code", code);
        error.put("message", message);
        return event.toString();
    }

    private void sendToBrowser(Relay relay, String text) {
        try {
            // Locks on the session because upstream callbacks, tool threads and countUsage may
            // send at the same time, and a Spring WebSocketSession does not allow concurrent
            // sends.
            synchronized (relay.browser) {
                if (relay.browser.isOpen()) {
                    relay.browser.sendMessage(new TextMessage(text));
                }
            }
        } catch (IOException e) {
            // A failed send is logged and dropped, and the relay stays registered.
            log.debug("[realtime] browser send failed: {}", e.getMessage());
        }
    }

    private void closeBrowser(Relay relay, CloseStatus status) {
        try {
            // The isOpen check lets several paths close the same browser without a second close
            // call.
            if (relay.browser.isOpen()) {
                relay.browser.close(status);
            }
        } catch (IOException e) {
            log.debug("[realtime] browser close failed: {}", e.getMessage());
        }
    }

    private static JsonNode parse(String text) {
        try {
            return MAPPER.readTree(text);
        } catch (IOException e) {
            // Malformed JSON yields null, which every caller treats as a frame not to inspect.
            return null;
        }
    }
}
