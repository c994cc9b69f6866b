/*
 * Asks an OpenAI-style chat-completions endpoint to write a MaxCompute CREATE TABLE statement from
 * sample rows, then returns the SQL text. generateMaxComputeDDL reads the current config from
 * AIConfigService, builds the prompt and request body, and posts it through a timeout-bounded
 * RestTemplate inside ModelOperationRunner.run. Connection and 5xx failures get one retry, and any
 * other failure ends the call at once. The reply is parsed by extractDDLFromPayload, and
 * extractSQLFromResponse strips Markdown fences.
 */
package com.mivelor.server.service;

import com.aliyun.odps.agentic.operation.ModelOperationRunner;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.entity.AIConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * AI Client Service - Centralized AI API interaction
 *
 * Routes AI calls through ModelOperationRunner (SDK extension point),
 * which reports ModelOperationEvents for each operation.
 */
@Service
public class AIClientService {

    private static final Logger log = LoggerFactory.getLogger(AIClientService.class);

    /**
     * These limits apply to each attempt, so two slow attempts can take about 2 × (10 s + 60 s)
     * before the call gives up.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    /**
     * Sent as max_tokens to cap how long the model's reply can be.
     */
    private static final int MAX_TOKENS = 2048;
    /**
     * Loop bound in generateMaxComputeDDL; only transient failures use the second attempt.
     */
    private static final int MAX_ATTEMPTS = 2;  // 1 attempt + 1 retry on transient errors

    private final AIConfigService aiConfigService;
    private final RestTemplate restTemplate;
    /**
     * Used only to read the response JSON.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    // SDK wrapper; replaced through the setter when Spring provides one.
    private ModelOperationRunner modelOperations = new ModelOperationRunner();

    @Autowired
    void setModelOperations(ModelOperationRunner modelOperations) {
        this.modelOperations = modelOperations;
    }

    /**
     * The RestTemplate is built here rather than injected, so the timeouts above always apply to
     * it.
     */
    public AIClientService(AIConfigService aiConfigService) {
        this.aiConfigService = aiConfigService;
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(CONNECT_TIMEOUT_MS);
        requestFactory.setReadTimeout(READ_TIMEOUT_MS);
        this.restTemplate = new RestTemplate(requestFactory);
    }

    /**
     * Generate MaxCompute DDL from sample data
     *
     * @param fileName Source file name
     * @param sampleData Sample data (header row first; header + up to 10 rows are sent)
     * @param targetTable Table name the DDL must use
     * @return Generated DDL SQL statement
     */
    public String generateMaxComputeDDL(String fileName, List<List<Object>> sampleData, String targetTable) {
        // The config is read on each call, through AIConfigService's short-lived snapshot cache,
        // so edits take effect without a restart; with nothing saved the method fails before any
        // network call.
        AIConfig config = aiConfigService.getLatestConfig();
        if (config == null) {
            throw new RuntimeException("AI configuration not found. Please configure AI settings first.");
        }

        // Build prompt for MaxCompute DDL
        String prompt = buildMaxComputeDDLPrompt(fileName, sampleData, targetTable);

        // Prepare request body
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("model", config.getModelName());
        requestBody.put("messages", createMessages(prompt));
        requestBody.put("temperature", 0.0);  // Low temperature for technical tasks
        requestBody.put("max_tokens", MAX_TOKENS);
        // A non-streamed reply arrives as one JSON document, which extractDDLFromPayload reads in
        // a single pass.
        requestBody.put("stream", false);

        // Prepare headers
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", "application/json");
        headers.set("Authorization", "Bearer " + config.getApiKey());

        // Built once and reused unchanged by both attempts.
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(requestBody, headers);

        // Strip trailing slashes and append the chat completions path
        String apiUrl = config.getApiUrl().replaceFirst("/+$", "") + "/chat/completions";

        // Single retry on transient network/5xx errors.
        RuntimeException lastFailure = null;
        // Example: attempt 1 throws ResourceAccessException, which is logged, and attempt 2
        // returns DDL that is returned at once; if both attempts are transient failures, the loop
        // ends and lastFailure is thrown; a parse error on attempt 1 ends the loop immediately.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                // The runner receives an operation name, a modality, the work callback and an
                // event listener; whatever the callback returns is returned from this method.
                return modelOperations.run(
                        "import.generate-ddl",
                        ModelOperationRunner.Modality.TEXT,
                        progress -> {
                            try {
                                // The exchange and the parsing both run inside the callback, so
                                // they are the work the runner reports events for.
                                ResponseEntity<String> response = restTemplate.exchange(
                                        apiUrl, HttpMethod.POST, requestEntity, String.class);
                                // A non-2xx status that reaches this check becomes a plain
                                // RuntimeException, which the outer catch treats as non-transient.
                                if (!response.getStatusCode().is2xxSuccessful()) {
                                    throw new RuntimeException(
                                            "AI API returned error: " + response.getStatusCode());
                                }
                                // Parsing happens inside the same attempt, so a malformed reply is
                                // not retried.
                                return extractDDLFromPayload(response.getBody());
                            } catch (Throwable t) {
                                // Propagate checked exceptions unchanged through the operation callback
                                throw sneakyThrow(t);
                            }
                        },
                        event -> log.debug("[Import AI][SDK] operation={} phase={} elapsedMs={}",
                                event.name(), event.phase(), event.elapsedMs()));
            } catch (ResourceAccessException | HttpServerErrorException e) {
                // Only the most recent transient failure is kept; it becomes the cause of the
                // exception thrown after the loop.
                lastFailure = new RuntimeException("Failed to generate MaxCompute DDL: " + e.getMessage(), e);
                log.warn("AI DDL generation attempt {}/{} failed (transient): {}",
                        attempt, MAX_ATTEMPTS, e.getMessage());
            } catch (Exception e) {
                // Don't retry parsing / 4xx errors
                throw new RuntimeException("Failed to generate MaxCompute DDL: " + e.getMessage(), e);
            }
        }
        // This is non-null here, because the loop only runs to completion when every attempt took
        // the transient branch; any other outcome returns or throws inside the loop.
        throw lastFailure;  // all attempts failed with transient errors
    }

    /**
     * Reads choices[0].message.content; path() yields missing nodes instead of nulls, so absent
     * fields fall through to the checks. Example: {"error":{"message":"quota"}} ends as "AI
     * response has no choices: quota".
     */
    private String extractDDLFromPayload(String body) throws Exception {
        JsonNode rootNode = objectMapper.readTree(body);
        JsonNode choices = rootNode.path("choices");

        if (choices.isArray() && !choices.isEmpty()) {
            String ddlContent = choices.get(0).path("message").path("content").asText("");
            // An empty or whitespace-only answer is rejected here rather than returned as blank
            // DDL.
            if (ddlContent.isBlank()) {
                throw new RuntimeException("AI response content is empty");
            }
            return extractSQLFromResponse(ddlContent);
        }

        String apiError = rootNode.path("error").path("message").asText("");
        throw new RuntimeException("AI response has no choices" + (apiError.isEmpty() ? "" : ": " + apiError));
    }

    /**
     * Build MaxCompute DDL generation prompt
     */
    private String buildMaxComputeDDLPrompt(String fileName, List<List<Object>> sampleData, String targetTable) {
        StringBuilder prompt = new StringBuilder();

        prompt.append("You are an expert MaxCompute (ODPS) data engineer. Analyze the following sample data and generate a CREATE TABLE statement.\n\n");

        // Inject precomputed table name
        prompt.append("Source file: ").append(fileName).append("\n");
        // The target name appears three times in the prompt: here, in requirement 1 and in the
        // output template.
        prompt.append("Target table name (MUST use exactly): ").append(targetTable).append("\n\n");

        prompt.append("Sample data:\n");

        // With null or empty sample data, the prompt carries the heading and no rows.
        if (sampleData != null && !sampleData.isEmpty()) {
            // Example: 25 rows in, 11 lines out: "Header:" followed by "Row 1" through "Row 10".
            int rowsToSend = Math.min(sampleData.size(), 11); // header + up to 10 rows
            for (int i = 0; i < rowsToSend; i++) {
                List<Object> row = sampleData.get(i);
                prompt.append(i == 0 ? "Header: [" : "Row " + i + ": [");
                for (int j = 0; j < row.size(); j++) {
                    if (j > 0) prompt.append(", ");
                    Object value = row.get(j);
                    // A null is written as bare NULL without quotes, so it differs from a cell
                    // holding the text "NULL", which is quoted.
                    if (value == null) {
                        prompt.append("NULL");
                    } else {
                        // Escape backslashes and quotes in the value
                        String strValue = value.toString()
                                .replace("\\", "\\\\")
                                .replace("\"", "\\\"");
                        prompt.append("\"").append(strValue).append("\"");
                    }
                }
                prompt.append("]\n");
            }
        }

        prompt.append("\nRequirements:\n");
        prompt.append("1. Table name MUST be exactly: ").append(targetTable).append("\n");
        prompt.append("2. If the first row looks like column names, use them as-is for column definitions\n");
        prompt.append("3. Select appropriate MaxCompute types: STRING, BIGINT, DOUBLE, BOOLEAN, DATETIME, DECIMAL\n");
        prompt.append("4. Add COMMENT for table and columns based on data content\n");
        prompt.append("5. Do NOT include PARTITIONED BY or LIFECYCLE clauses\n");
        prompt.append("6. MUST end with TBLPROPERTIES('table.format.version'='2') for Append Delta Table\n");
        prompt.append("7. Return ONLY the CREATE TABLE SQL, no markdown, no explanation\n\n");

        // Output skeleton showing the model the exact shape expected.
        prompt.append("Output:\n");
        prompt.append("CREATE TABLE ").append(targetTable).append(" (\n");
        prompt.append("  ...\n");
        prompt.append(")\n");
        prompt.append("COMMENT '...'\n");
        prompt.append("TBLPROPERTIES('table.format.version'='2');\n");

        return prompt.toString();
    }

    /**
     * Create messages list
     */
    private List<Map<String, String>> createMessages(String prompt) {
        // The request holds one user message and no system message; all instructions are in the
        // prompt.
        List<Map<String, String>> messages = new ArrayList<>();
        Map<String, String> userMessage = new HashMap<>();
        userMessage.put("role", "user");
        userMessage.put("content", prompt);
        messages.add(userMessage);
        return messages;
    }

    /**
     * Extract SQL from AI response (remove markdown code blocks)
     */
    private String extractSQLFromResponse(String content) {
        // Remove ```sql and ``` markers
        if (content.trim().startsWith("```sql")) {
            // The + 6 skips the "```sql" marker. Example: "```sql\nCREATE TABLE t (...);\n```"
            // yields "CREATE TABLE t (...);". Without a closing fence, end is -1 and control falls
            // to the next check.
            int start = content.indexOf("```sql") + 6;
            int end = content.indexOf("```", start);
            if (end > start) {
                return content.substring(start, end).trim();
            }
        }

        // Remove ``` markers
        if (content.trim().startsWith("```")) {
            // This also handles a reply that opens with "```sql" but has no closing fence: end is
            // -1 again, so the trimmed content is returned.
            int start = content.indexOf("```") + 3;
            int end = content.indexOf("```", start);
            if (end > start) {
                return content.substring(start, end).trim();
            }
        }

        // A reply with no leading fence is returned trimmed.
        return content.trim();
    }

    /**
     * At the call site T is inferred as RuntimeException, so the compiler sees no checked
     * exception, and the erased cast lets the original Throwable go out unchanged. The
     * RuntimeException return type only lets callers write "throw sneakyThrow(t)"; the method
     * never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
