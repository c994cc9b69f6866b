/*
 * Hands out HttpURLConnection objects for model API URLs: a real network connection normally, or,
 * when the active AI configuration enables builtin AI, an in-memory connection that sends the
 * request through the builtin client instead. Callers use either one the same way: set headers,
 * write the JSON body to the output stream, then read the status and body. The in-memory
 * connection buffers the body and makes the call only on the first connect, status read or body
 * read. Errors from the builtin client come back as a JSON error body with an HTTP status rather
 * than as exceptions.
 */
package com.mivelor.server.service;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.aliyun.tea.TeaException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient.ModelApi;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient.ModelApiResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class CreditModelTransport {
    private final AIConfigService config;
    private final BuiltinMaxComputeLLMClient builtin;
    private final ObjectMapper mapper = new ObjectMapper();

    public CreditModelTransport(AIConfigService config, BuiltinMaxComputeLLMClient builtin) {
        this.config = config;
        this.builtin = builtin;
    }

    /**
     * The snapshot is read on every call, so a configuration change applies to the next open; a
     * null snapshot means plain HTTP.
     */
    public boolean usesCredits() {
        AIConfigSnapshot snapshot = config.getActiveConfigSnapshot();
        return snapshot != null && snapshot.useBuiltinAI();
    }

    public HttpURLConnection open(String url, String method) throws IOException {
        if (!usesCredits()) {
            return (HttpURLConnection) URI.create(url).toURL().openConnection();
        }
        // In credit mode only POST is accepted, because connect parses the buffered body as a JSON
        // object.
        if (!"POST".equals(method)) {
            throw new IOException("Unsupported MC model method");
        }
        // Only the URL path is matched, and it must match exactly: a query string is ignored, but
        // a trailing slash makes the match fail with an IOException.
        ModelApi operation = operationFor(URI.create(url).getPath());
        return new CreditConnection(URI.create(url).toURL(), operation);
    }

    static ModelApi operationFor(String path) throws IOException {
        return switch (path) {
            case "/api/v1/services/aigc/multimodal-generation/generation" -> ModelApi.MULTIMODAL_GENERATION;
            case "/api/v1/services/audio/tts/SpeechSynthesizer" -> ModelApi.SPEECH_SYNTHESIS;
            default ->
                throw new IOException("This model protocol is not available through MC Credits: " + path);
        };
    }

    /**
     * response stays null until a connect succeeds; sse and async are set only through
     * setRequestProperty.
     */
    private final class CreditConnection extends HttpURLConnection {
        private final ModelApi operation;
        private final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
        private ModelApiResponse response;
        private boolean sse;
        private boolean async;

        CreditConnection(java.net.URL url, ModelApi operation) {
            super(url);
            this.operation = operation;
        }

        @Override
        public void setRequestProperty(String name, String value) {
            // Only these two headers are recorded; all others are dropped. The value "enable" in
            // any case sets the flag, any other value clears it, and the last call wins.
            if ("X-DashScope-SSE".equalsIgnoreCase(name)) {
                sse = "enable".equalsIgnoreCase(value);
            }
            if ("X-DashScope-Async".equalsIgnoreCase(name)) {
                async = "enable".equalsIgnoreCase(value);
            }
        }

        @Override
        public OutputStream getOutputStream() {
            // The same buffer is returned each time, so repeated writes append to one request
            // body.
            return requestBody;
        }

        @Override
        public int getResponseCode() throws IOException {
            // Reading the status makes the call if it has not happened yet.
            connect();
            return response.statusCode();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            if (response.statusCode() >= 400) {
                throw new IOException("MC model API HTTP " + response.statusCode());
            }
            return response.body();
        }

        @Override
        public InputStream getErrorStream() {
            // Unlike the other readers, this does not trigger the call, so it returns null before
            // connect.
            return response != null && response.statusCode() >= 400 ? response.body() : null;
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public void connect() throws IOException {
            // The connected flag makes later status and body reads reuse one response. A thrown
            // failure leaves the flag false, so the next call retries with the same buffered body.
            if (connected) {
                return;
            }
            if (async) {
                throw new IOException("Asynchronous generation is not available through MC Credits");
            }
            try {
                // An empty body or a non-object JSON body fails to parse and surfaces as an
                // IOException.
                Map<String, Object> body = mapper.readValue(
                        requestBody.toByteArray(), new TypeReference<Map<String, Object>>() {}
                );
                // The map is copied so the put works whatever map type Jackson returned. The SSE
                // header then overrides any "stream" value the caller sent.
                body = new java.util.LinkedHashMap<>(body);
                body.put("stream", sse);
                response = builtin.invokeModelApi(operation, body);
                translateJsonSseError();
                connected = true;
            } catch (TeaException e) {
                // A missing status defaults to 502.
                int status = e.getStatusCode() != null ? e.getStatusCode() : 502;
                java.util.LinkedHashMap<String, Object> error = new java.util.LinkedHashMap<>();
                error.put("code", e.getCode());
                error.put("message", e.getMessage());
                error.put("request_id", e.getData() == null
                        ? null
                        : e.getData().getOrDefault("RequestId", e.getData().get("requestId")));
                response = new ModelApiResponse(status, Map.of(),
                        new ByteArrayInputStream(mapper.writeValueAsBytes(error)));
                connected = true;
            } catch (Exception e) {
                throw new IOException("MC Credits model request failed", e);
            }
        }

        private void translateJsonSseError() throws IOException {
            // Header names are compared case-insensitively; a content type such as
            // "application/json; charset=utf-8" counts as JSON.
            boolean json = response.headers().entrySet().stream().anyMatch(
                    entry -> "content-type".equalsIgnoreCase(entry.getKey())
                            && entry.getValue().toLowerCase(java.util.Locale.ROOT).contains("json")
            );
            // Only a successful streaming request answered with JSON is rewritten, since a JSON
            // reply means no event stream arrived.
            if (!sse || response.statusCode() >= 400 || !json) {
                return;
            }
            byte[] bytes;
            // Read one byte past the limit so oversized bodies can be detected
            try (ModelApiResponse original = response) {
                bytes = original.body().readNBytes(65537);
            }
            String code = "unexpected_response";
            String message = "MC Credits expected an event stream but received JSON.";
            // A body of 65537 bytes was over the limit, so parsing is skipped and the default code
            // and message stay.
            if (bytes.length <= 65536) {
                try {
                    JsonNode root = mapper.readTree(bytes);
                    if (root != null) {
                        // The value is taken from errorCode, then from code, then from the
                        // default; asText returns its argument when the field is missing.
                        code = root.path("errorCode").asText(root.path("code").asText(code));
                        message = root.path("errorMsg").asText(root.path("message").asText(message));
                    }
                } catch (IOException ignored) {
                }
            }
            java.util.LinkedHashMap<String, Object> error = new java.util.LinkedHashMap<>();
            error.put("code", code);
            error.put("message", message);
            response.headers().forEach((name, value) -> {
                if ("x-acs-request-id".equalsIgnoreCase(name)) error.put("request_id", value);
            });
            // The original headers are kept, including the JSON content type, but the status
            // becomes 502 and the body is the rewritten error.
            response = new ModelApiResponse(
                    502,
                    response.headers(),
                    new ByteArrayInputStream(mapper.writeValueAsBytes(error))
            );
        }

        @Override
        public void disconnect() {
            // A disconnect before any call does nothing, and errors while closing are swallowed.
            if (response == null) {
                return;
            }
            try {
                response.close();
            } catch (IOException ignored) {
            }
        }
    }
}
