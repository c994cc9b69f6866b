/*
 * Supplies embedding and rerank clients for the knowledge base, switching on the AI configuration.
 * In normal mode the parent builds everything from connection settings read from AIConfigService.
 * In builtin-AI credits mode, capability always reports ok and client returns a client whose HTTP
 * posts are redirected to the builtin MaxCompute model API. The builtin client and the
 * model-operation runner arrive by setter injection after construction.
 */
package com.mivelor.server.knowledge;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.aliyun.odps.agentic.memory.knowledge.ConfiguredRetrievalProvider;
import com.aliyun.odps.agentic.memory.knowledge.DashScopeRetrievalClient;
import com.aliyun.odps.agentic.memory.knowledge.KnowledgeRetrievalProvider;
import com.aliyun.odps.agentic.operation.ModelOperationRunner;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.entity.AIConfig;
import com.mivelor.server.service.AIConfigService;

import java.util.Map;

import org.springframework.stereotype.Component;

/** Keeps the local AI configuration switch while reusing the shared retrieval factory. */
@Component
public class RetrievalProvider extends ConfiguredRetrievalProvider {

    private static final ObjectMapper JSON = new ObjectMapper();
    private final AIConfigService config;
    private BuiltinMaxComputeLLMClient builtin;
    /**
     * The field starts as a fresh runner and is replaced when Spring injects one through
     * setModelOperations. Credits-mode clients built below then share the injected runner.
     */
    private ModelOperationRunner operations = new ModelOperationRunner();

    @org.springframework.beans.factory.annotation.Autowired
    void setBuiltin(BuiltinMaxComputeLLMClient builtin) {
        this.builtin = builtin;
    }

    public RetrievalProvider(AIConfigService config, AgentAdvancedConfig advanced) {
        // The supplier returns null when no AI configuration is stored. Otherwise it packs the
        // builtin flag, API URL and revealed key into the parent's ConnectionSettings.
        super(() -> {
            AIConfig value = config.getLatestConfig();
            return value == null ? null : new ConnectionSettings(
                    value.isUseBuiltinAI(), value.getApiUrl(), config.revealApiKey());
        }, advanced);
        this.config = config;
    }

    /**
     * Credits mode is decided from the active config snapshot, not from the latest config that the
     * supplier reads.
     */
    private boolean usesCredits() {
        AIConfigSnapshot value = config.getActiveConfigSnapshot();
        return value != null && value.useBuiltinAI();
    }

    @Override
    public KnowledgeRetrievalProvider.Capability capability() {
        return usesCredits() ? KnowledgeRetrievalProvider.Capability.ok() : super.capability();
    }

    @Override
    public DashScopeRetrievalClient client() {
        if (!usesCredits()) {
            return super.client();
        }
        // 内置 AI 模式下，检索请求改走 MaxCompute 模型接口
        DashScopeRetrievalClient client = new DashScopeRetrievalClient(null) {
            @Override protected Map<String, Object> post(String path, Map<String, Object> body, boolean buildSide) {
                // Only the embedding and rerank paths are mapped. Any other path throws
                // IllegalArgumentException before the try block, so that exception is not wrapped.
                BuiltinMaxComputeLLMClient.ModelApi api = switch (path) {
                    case "/api/v1/services/embeddings/text-embedding/text-embedding" -> BuiltinMaxComputeLLMClient.ModelApi.TEXT_EMBEDDING;
                    case "/api/v1/services/rerank/text-rerank/text-rerank" -> BuiltinMaxComputeLLMClient.ModelApi.TEXT_RERANK;
                    default -> throw new IllegalArgumentException("Unsupported MC retrieval protocol");
                };
                // try-with-resources closes the model response after its body is parsed into a
                // Map. Any failure in the call or in parsing is rethrown as IllegalStateException
                // with the cause kept.
                try (BuiltinMaxComputeLLMClient.ModelApiResponse result = RetrievalProvider.this.builtin.invokeModelApi(api, body)) {
                    return RetrievalProvider.JSON.readValue(result.body(), Map.class);
                } catch (Exception e) {
                    throw new IllegalStateException("MC Credits retrieval request failed", e);
                }
            }
        };
        client.setModelOperations(operations);
        return client;
    }

    @Override
    @org.springframework.beans.factory.annotation.Autowired
    public void setModelOperations(ModelOperationRunner operations) {
        // Keeping a local copy lets credits-mode clients use the same runner that the parent
        // received.
        super.setModelOperations(operations);
        this.operations = operations;
    }
}
