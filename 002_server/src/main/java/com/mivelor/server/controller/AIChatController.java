/*
 * Exposes two POST endpoints for model access. /test checks a configuration: with the builtin flag
 * it stores the config and sends a short prompt through the injected LLMClient. Otherwise it posts
 * a tiny chat request to the given base URL plus /chat/completions and reports the HTTP status.
 * /completions forwards the caller's request map to the endpoint of the latest stored config and
 * relays the upstream reply line by line as an event stream. Both calls run inside
 * ModelOperationRunner.runClassified with a success predicate and a debug logger for phase events,
 * and checked exceptions from the work lambdas pass through rethrowUnchecked.
 */
package com.mivelor.server.controller;

import com.aliyun.odps.agentic.operation.ModelOperationRunner;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.runtime.StudioSdkTextTask;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.dto.AIConfigDTO;
import com.mivelor.server.entity.AIConfig;
import com.mivelor.server.service.AIConfigService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * AI 聊天控制器 - 支持流式响应
 */
@RestController
@RequestMapping("/api/v1/ai-chat")
public class AIChatController {
    

        private static final Logger logger = LoggerFactory.getLogger(AIChatController.class);
    

    private final AIConfigService aiConfigService;
private final LLMClient llmClient;

    /**
     * Shared by the probe, which serialises its request body, and by the stream relay, which
     * parses data payloads that look like errors.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private ModelOperationRunner modelOperations = new ModelOperationRunner();

    @Autowired
    void setModelOperations(ModelOperationRunner modelOperations) {
        this.modelOperations = modelOperations;
    }
    
    public AIChatController(AIConfigService aiConfigService, LLMClient llmClient) {
        this.aiConfigService = aiConfigService;
this.llmClient = llmClient;
    }
    
    /**
     * 验证 API 连接
     */
    @PostMapping("/test")
    public ResponseEntity<Map<String, Object>> testConnection(@RequestBody AIConfigDTO configDTO) {
        // Every path fills success and message. Only missing parameters give HTTP 400; connection
        // failures still return 200 with success false.
        Map<String, Object> result = new HashMap<>();
        
        try {
            String apiUrl = configDTO.getApiUrl();
            String apiKey = aiConfigService.resolveIncomingApiKey(configDTO.getApiKey());
            String model = configDTO.getModel();

            // The builtin path checks only the model name; a null URL or key does not stop it.
            if (configDTO.isUseBuiltinAI()) {
                if (model == null || model.isBlank()) {
                    result.put("success", false);
                    result.put("message", "缺少模型名称");
                    return ResponseEntity.badRequest().body(result);
                }

                // The config is saved before the probe call, so it stays stored even if the probe
                // then throws.
                aiConfigService.saveConfig(new com.mivelor.server.entity.AIConfig(
                        configDTO.getApiUrl(), apiKey, model, true));
                // Limited to 5 tokens and bound to the request's connection id. Success means only
                // that the call returned without throwing; the reply text is not checked.
                StudioSdkTextTask.runMetadata(llmClient, "你是连接测试助手，请只回复 OK。", "Hi",
                        com.mivelor.server.agent.llm.LLMClient.RequestOptions.withMaxTokens(5)
                                .withConnectionId(configDTO.getConnectionId()));
                result.put("success", true);
                result.put("message", "内置 AI 服务连接正常");
                return ResponseEntity.ok(result);
            }

            // The external path needs all three values to be non-null; blank strings pass this
            // check.
            if (apiUrl == null || apiKey == null || model == null) {
                result.put("success", false);
                result.put("message", "缺少必要的配置参数");
                return ResponseEntity.badRequest().body(result);
            }

            // 构造测试请求
            String targetUrl = apiUrl.replaceFirst("/+$", "") + "/chat/completions";
            
            // The target URL has trailing slashes stripped first, so base/v1// becomes
            // base/v1/chat/completions. The body asks for at most 5 tokens with stream false, so a
            // working endpoint sends back one small JSON reply.
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("model", model);
            requestBody.put("messages", new Object[]{
                Map.of("role", "user", "content", "Hi")
            });
            requestBody.put("max_tokens", 5);
            requestBody.put("stream", false);
            
            // The work lambda performs the HTTP probe, and the predicate counts only status 200 as
            // success. The ConnectionProbe that comes back is then read below.
            ConnectionProbe probe = modelOperations.runClassified(
                    "ai-chat.connection-test",
                    ModelOperationRunner.Modality.TEXT,
                    progress -> {
                        try {
                            return probeExternalConnection(targetUrl, apiKey, requestBody);
                        } catch (Throwable e) {
                            throw rethrowUnchecked(e);
                        }
                    },
                    response -> response.responseCode() == HttpURLConnection.HTTP_OK,
                    event -> logger.debug("[AIChat][SDK] operation={} phase={} elapsedMs={}",
                            event.name(), event.phase(), event.elapsedMs()));
            
            // A status other than 200 still returns HTTP 200 to the caller, with success false and
            // a message holding the upstream code and its error body.
            if (probe.responseCode() == HttpURLConnection.HTTP_OK) {
                result.put("success", true);
                result.put("message", "API 连接正常");
                return ResponseEntity.ok(result);
            }

            result.put("success", false);
            result.put("message", "API 错误 (" + probe.responseCode() + "): " + probe.errorMessage());
            return ResponseEntity.ok(result);
            
        } catch (Exception e) {
            // If the exception chain holds an OpenAPI exception, the builtin client's error
            // payload is merged into the result. Its "error" entry becomes the message, and
            // success is forced back to false after the merge.
            if (com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient.findOpenApiException(e) != null) {
                Map<String, Object> payload = com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient
                        .frontendErrorPayload(e, "内置 AI 服务测试失败");
                result.putAll(payload);
                result.put("success", false);
                result.put("message", payload.get("error"));
                return ResponseEntity.ok(result);
            }
            // All other failures report the root-cause message, or the fallback text when there is
            // none.
            result.put("success", false);
            result.put("message", "连接失败: "
                    + com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient.messageWithRootCause(e, "未知错误"));
            return ResponseEntity.ok(result);
        }
    }

    /**
     * Carries the HTTP status and the upstream error body, which is empty on 200.
     */
    private record ConnectionProbe(int responseCode, String errorMessage) {}

    private ConnectionProbe probeExternalConnection(String targetUrl, String apiKey,
                                                    Map<String, Object> requestBody) throws Exception {
        // URI.create throws IllegalArgumentException for a malformed URL, and the caller's catch
        // block reports it as a connection failure.
        URL url = java.net.URI.create(targetUrl).toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // The probe waits at most 10 s to connect and 30 s for each read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + apiKey);

        String jsonBody = objectMapper.writeValueAsString(requestBody);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
        }

        // getResponseCode sends the request and returns 4xx/5xx codes instead of throwing, so
        // error statuses reach the branch below.
        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return new ConnectionProbe(responseCode, "");
        }

        // Error-body lines are joined without separators. If the error stream cannot be read,
        // errorMessage stays empty while the status is kept.
        StringBuilder errorMsg = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                errorMsg.append(line);
            }
        } catch (Exception ignored) {
            // Preserve the HTTP status even when the upstream has no readable error stream.
        }
        return new ConnectionProbe(responseCode, errorMsg.toString());
    }

    /**
     * 代理 AI 聊天请求 - 流式响应（不限制速度）
     */
    @PostMapping("/completions")
    public ResponseEntity<StreamingResponseBody> chatCompletions(@RequestBody Map<String, Object> request) {
        // Logs the number of messages, or 0 when the request has no messages key.
        logger.info("收到 AI 聊天请求，消息数: {}",
            request.get("messages") != null ? ((java.util.List<?>) request.get("messages")).size() : 0);

        try {
            // With no stored config the reply is HTTP 400 with an empty body.
            AIConfig config = aiConfigService.getLatestConfig();
            if (config == null) {
                logger.error("AI 配置未找到");
                return ResponseEntity.badRequest().build();
            }

            logger.info("使用 AI 配置: model={}, url={}", config.getModelName(), config.getApiUrl());

            // Trailing slashes are trimmed the same way as in the connection test.
            String targetUrl = config.getApiUrl().replaceFirst("/+$", "") + "/chat/completions";

            // Spring runs this lambda after the method returns, when it writes the body, so
            // failures during streaming never reach the outer catch. Each response starts its own
            // runClassified operation.
            StreamingResponseBody responseBody = outputStream -> modelOperations.runClassified(
                    "ai-chat.completions.stream",
                    ModelOperationRunner.Modality.TEXT,
                    progress -> {
                      try {
                        try {
                            logger.debug("开始代理请求到: {}", targetUrl);

                            // 使用 HttpURLConnection 发起流式请求
                            URL url = java.net.URI.create(targetUrl).toURL();
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                            connection.setRequestMethod("POST");
                            connection.setDoOutput(true);
                            connection.setDoInput(true);
                            // Chunked mode sends the request body in 1024-byte chunks without a
                            // Content-Length header.
                            connection.setChunkedStreamingMode(1024); // 设置分块传输
                            connection.setConnectTimeout(30000);
                            // The read timeout limits each wait for the next upstream data, not
                            // the total length of the stream.
                            connection.setReadTimeout(300000); // 5分钟超时，支持长时间流式传输

                            // 设置请求头
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setRequestProperty("Authorization", "Bearer " + config.getApiKey());

                            // 写入请求体
                            String requestBody = convertToJson(request);
                            // The caller's map is forwarded unchanged, including any stream flag
                            // it carries. convertToJson falls back to {} when serialisation fails.
                            logger.debug("请求体大小: {} bytes", requestBody.length());

                            try (OutputStream os = connection.getOutputStream()) {
                                byte[] input = requestBody.getBytes(StandardCharsets.UTF_8);
                                os.write(input, 0, input.length);
                            }

                            // 检查响应状态
                            int responseCode = connection.getResponseCode();
                            logger.info("AI API 响应状态: {}", responseCode);

                            // The client has already been sent status 200 and event-stream
                            // headers, so an upstream error status reaches it as a single data
                            // event, and returning false marks the operation as failed.
                            if (responseCode != 200) {
                                logger.error("AI API 返回错误状态: {}", responseCode);
                                String errorResponse = "data: {\"error\": \"AI API 返回状态码: " + responseCode + "\"}\n\n";
                                outputStream.write(errorResponse.getBytes(StandardCharsets.UTF_8));
                                outputStream.flush();
                                return false;
                            }

                            // 流式读取响应（不限速）
                            int lineCount = 0;
                            // An error marker only changes the lambda's result; the relay still
                            // passes every remaining line to the client.
                            boolean upstreamError = false;

                            try (BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    // readLine strips line endings, so each line is written back
                                    // with \n. Blank separator lines become a bare \n, which keeps
                                    // the event boundaries intact.
                                    lineCount++;
                                    // For example, "event: error" gives substring(6) = " error",
                                    // which trims to "error" and marks the stream as failed.
                                    if (line.startsWith("event:") && "error".equals(line.substring(6).trim())) {
                                        upstreamError = true;
                                    } else if (line.startsWith("data:")) {
                                        String payload = line.substring(5).trim();
                                        // The contains check keeps ordinary chunks from being
                                        // parsed. A payload like {"code":400} with no choices
                                        // counts as an error, while a chunk that has both code and
                                        // choices does not.
                                        if (payload.contains("\"error\"") || payload.contains("\"code\"")) {
                                            try {
                                                JsonNode event = objectMapper.readTree(payload);
                                                if (event != null && (event.hasNonNull("error")
                                                        || (event.hasNonNull("code") && !event.has("choices")))) {
                                                    upstreamError = true;
                                                }
                                            } catch (Exception ignored) {
                                                // Some non-JSON diagnostics can pass through to the client.
                                            }
                                        }
                                    }
                                    // 立即写入，不做任何缓冲或限速
                                    outputStream.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                                    outputStream.flush(); // 立即刷新，确保实时性
                                }
                            }

                            logger.info("流式响应完成，共 {} 行", lineCount);
                            // The line count is reported to the runner's progress callback.
                            progress.accept("lines=" + lineCount);
                            // The value is true only when no error marker was seen;
                            // Boolean.TRUE::equals is the success predicate.
                            return !upstreamError;

                        } catch (Exception e) {
                            logger.error("流式响应处理异常", e);
                            // Unexpected failures also become one data event written to the open
                            // stream, followed by a false result.
                            String errorResponse = "data: {\"error\": \"" + e.getMessage() + "\"}\n\n";
                            outputStream.write(errorResponse.getBytes(StandardCharsets.UTF_8));
                            outputStream.flush();
                            return false;
                        }
                      } catch (Throwable e) {
                          // This catches a Throwable thrown while the error event is being
                          // written, and rethrowUnchecked passes it on.
                          throw rethrowUnchecked(e);
                      }
                    },
                    Boolean.TRUE::equals,
                    event -> logger.debug("[AIChat][SDK] operation={} phase={} elapsedMs={}",
                            event.name(), event.phase(), event.elapsedMs()));
            
            // Event-stream content type, no-cache and keep-alive headers tell the client to read
            // the body incrementally.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_TYPE, MediaType.TEXT_EVENT_STREAM_VALUE)
                    .header(HttpHeaders.CACHE_CONTROL, "no-cache")
                    .header(HttpHeaders.CONNECTION, "keep-alive")
                    .body(responseBody);
            
        } catch (Exception e) {
            // Reached only for failures before the body exists, for example a null apiUrl in the
            // stored config.
            return ResponseEntity.internalServerError().build();
        }
    }
    
    /**
     * 将 Map 转换为 JSON 字符串
     */
    private String convertToJson(Map<String, Object> map) {
        // A new ObjectMapper is created on every call. On a serialisation error the stack trace is
        // printed and "{}" is returned.
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(map);
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Rethrows any throwable, checked or not, without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked or unchecked throwable
        // propagates unwrapped. The RuntimeException return type lets callers write "throw
        // rethrowUnchecked(e)" so the compiler sees the path end.
        throw (T) thrown;
    }

}
