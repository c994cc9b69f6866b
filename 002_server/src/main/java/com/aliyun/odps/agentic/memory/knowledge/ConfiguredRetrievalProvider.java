/*
 * Decides from the current AI connection settings whether knowledge retrieval can be used and, if
 * so, builds a DashScopeRetrievalClient for it. The settings supplier is read on each capability()
 * and client() call, so changed settings take effect without rebuilding the provider. client()
 * runs the capability checks first, then hands the current model-operation runner to each new
 * client.
 */
package com.aliyun.odps.agentic.memory.knowledge;

import com.aliyun.odps.agentic.config.AgentAdvancedSettings;
import com.aliyun.odps.agentic.operation.ModelOperationRunner;

import java.net.URI;
import java.util.function.Supplier;

/**
 * Retrieval from the AI connection settings, read on every call: the embedding service is
 * reached at the host of the configured endpoint with its key.
 */
public class ConfiguredRetrievalProvider implements KnowledgeRetrievalProvider {

    /** The AI connection: built-in AI or an endpoint with its key. */
    public record ConnectionSettings(boolean builtin, String url, String apiKey) {
    }

    private final Supplier<ConnectionSettings> settings;
    private final AgentAdvancedSettings advanced;
    /**
     * Replaceable through setModelOperations; only clients built afterwards get the new runner.
     */
    private ModelOperationRunner modelOperations = new ModelOperationRunner();

    public ConfiguredRetrievalProvider(Supplier<ConnectionSettings> settings, AgentAdvancedSettings advanced) {
        this.settings = settings;
        this.advanced = advanced;
    }

    public void setModelOperations(ModelOperationRunner modelOperations) {
        this.modelOperations = modelOperations;
    }

    public AgentAdvancedSettings advancedSettings() {
        return advanced;
    }

    @Override
    public Capability capability() {
        ConnectionSettings s = settings.get();
        // Checks run in order and the first failing one gives the reason: no settings, then
        // built-in mode, then a blank key, then a blank URL.
        if (s == null) return Capability.unavailable("AI 未配置");
        if (s.builtin()) return Capability.unavailable("内置 AI 模式不提供检索服务");
        if (s.apiKey() == null || s.apiKey().isBlank()) return Capability.unavailable("未配置 API Key");
        if (s.url() == null || s.url().isBlank()) return Capability.unavailable("未配置接口地址");
        return Capability.ok();
    }

    @Override
    public DashScopeRetrievalClient client() {
        Capability capability = capability();
        if (!capability.available()) throw new IllegalStateException(capability.reason());
        ConnectionSettings s = settings.get();
        URI uri = URI.create(s.url().trim());
        DashScopeRetrievalClient client = new DashScopeRetrievalClient(s.apiKey(),
                uri.getScheme() + "://" + uri.getRawAuthority());
        client.setModelOperations(modelOperations);
        return client;
    }
}
