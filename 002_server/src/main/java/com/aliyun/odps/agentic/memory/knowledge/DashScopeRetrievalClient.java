/*
 * Sends text embedding and rerank requests as JSON POSTs to a retrieval service and turns the JSON
 * answers into float vectors or scored indexes. embed and rerank build a request body and pass it
 * to call, which wraps post in a named model operation so that its start, success or failure is
 * reported. post does the HTTP exchange and parsing. output and list read the response's "output"
 * object and its arrays, so a missing array reads as empty.
 */
package com.aliyun.odps.agentic.memory.knowledge;

import com.aliyun.odps.agentic.net.NetworkTransport;
import com.aliyun.odps.agentic.operation.ModelOperationRunner;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Text embedding and rerank calls to a DashScope-style service. */
public class DashScopeRetrievalClient {

    public static final String DEFAULT_URL = "https://dashscope.aliyuncs.com";
    static final String EMBEDDING_PATH = "/api/v1/services/embeddings/text-embedding/text-embedding";
    static final String RERANK_PATH = "/api/v1/services/rerank/text-rerank/text-rerank";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** One reranked document: its index in the input and its relevance. */
    public record RerankHit(int index, double score) {
    }

    private final String apiKey;
    private final String baseUrl;
    /**
     * Can be replaced through setModelOperations; the default runner has no store, so it records
     * nothing and only reports events to an empty listener.
     */
    private ModelOperationRunner modelOperations = new ModelOperationRunner();

    public DashScopeRetrievalClient(String apiKey) {
        this(apiKey, DEFAULT_URL);
    }

    public DashScopeRetrievalClient(String apiKey, String baseUrl) {
        this.apiKey = apiKey;
        // A null or blank base falls back to DEFAULT_URL, and trailing slashes are stripped,
        // because each path already starts with "/" and is appended directly.
        this.baseUrl = (baseUrl == null || baseUrl.isBlank() ? DEFAULT_URL : baseUrl).replaceAll("/+$", "");
    }

    public void setModelOperations(ModelOperationRunner modelOperations) {
        this.modelOperations = modelOperations;
    }

    /** One vector per text, in order; buildSide marks calls made while indexing. */
    public List<float[]> embed(List<String> texts, String model, int dimension, boolean buildSide) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("input", Map.of("texts", texts));
        // text_type tells the service whether the texts are indexed documents or search queries;
        // buildSide picks "document".
        body.put("parameters", Map.of("dimension", dimension, "text_type", buildSide ? "document" : "query"));
        Map<String, Object> response = call(EMBEDDING_PATH, body, buildSide);
        // Vectors are placed by the response's text_index rather than by arrival order, so answers
        // in any order land on their own text.
        float[][] vectors = new float[texts.size()][];
        for (Object item : list(output(response).get("embeddings"))) {
            Map<?, ?> e = (Map<?, ?>) item;
            // A missing or non-numeric text_index counts as 0, and indexes outside 0..size-1 are
            // dropped by the check below.
            int index = e.get("text_index") instanceof Number n ? n.intValue() : 0;
            List<?> values = list(e.get("embedding"));
            float[] v = new float[values.size()];
            for (int i = 0; i < v.length; i++) v[i] = ((Number) values.get(i)).floatValue();
            if (index >= 0 && index < vectors.length) vectors[index] = v;
        }
        // Every input text must have received a vector; an empty input list passes and returns an
        // empty list.
        for (float[] v : vectors) {
            if (v == null) throw new IllegalStateException("Embedding response is missing vectors");
        }
        return List.of(vectors);
    }

    /** The documents' relevance to the query, best first, at most topN. */
    public List<RerankHit> rerank(String query, List<String> documents, String model, int topN) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("input", Map.of("query", query, "documents", documents));
        body.put("parameters", Map.of("top_n", topN, "return_documents", false));
        List<RerankHit> hits = new ArrayList<>();
        // Hits keep the service's order, and each index points into the documents list as given.
        for (Object item : list(output(call(RERANK_PATH, body, false)).get("results"))) {
            Map<?, ?> r = (Map<?, ?>) item;
            hits.add(new RerankHit(((Number) r.get("index")).intValue(), ((Number) r.get("relevance_score")).doubleValue()));
        }
        return hits;
    }

    private Map<String, Object> call(String path, Map<String, Object> body, boolean buildSide) {
        // The operation name follows the path, so embedding and rerank calls are reported under
        // different names; the progress reporter is not used.
        return modelOperations.run(path.equals(RERANK_PATH) ? "knowledge.rerank" : "knowledge.embedding",
                ModelOperationRunner.Modality.TEXT, progress -> post(path, body, buildSide));
    }

    /** POSTs the JSON body to the service and returns the parsed answer. */
    protected Map<String, Object> post(String path, Map<String, Object> body, boolean buildSide) {
        try {
            // Indexing calls get a 120 s request timeout and queries 30 s. Each call builds a new
            // client through NetworkTransport, so the currently configured proxy applies.
            HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .timeout(Duration.ofSeconds(buildSide ? 120 : 30))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)))
                    .build();
            HttpResponse<String> response = NetworkTransport.httpClientBuilder()
                    .connectTimeout(Duration.ofSeconds(15)).build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
            // Any status of 400 or above becomes an exception that carries the response body.
            if (response.statusCode() >= 400) {
                throw new IllegalStateException("Retrieval request failed: HTTP " + response.statusCode() + " " + response.body());
            }
            return JSON.readValue(response.body(), new TypeReference<>() { });
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Retrieval request interrupted", e);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Retrieval request failed: " + e.getMessage(), e);
        }
    }

    private static Map<?, ?> output(Map<String, Object> response) {
        // A null response or one without an "output" object is an error, and the response is shown
        // in the message.
        if (response != null && response.get("output") instanceof Map<?, ?> out) return out;
        throw new IllegalStateException("Retrieval response has no output: " + response);
    }

    private static List<?> list(Object value) {
        // Anything that is not a list, null included, reads as an empty list.
        return value instanceof List<?> l ? l : List.of();
    }
}
