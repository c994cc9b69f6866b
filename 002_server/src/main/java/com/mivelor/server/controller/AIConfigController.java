/*
 * Serves REST endpoints under /api/v1/ai-config for the AI provider settings (URL, key, model,
 * built-in flag) and for the agent's advanced tuning settings. Provider settings go through
 * AIConfigService, and every GET and POST response for them is built by toMaskedDto, so the stored
 * key only leaves the server unmasked through the reveal endpoint. Advanced settings live in
 * AgentAdvancedConfig. Saving them writes four groups in turn (core settings, retrieval models,
 * translate model, SQL timeouts), then reads every getter back to build the reply. The defaults
 * endpoint returns hard-coded values that match most of the fallbacks used when saving.
 */
package com.mivelor.server.controller;

import com.aliyun.odps.agentic.config.AgentAdvancedSettings;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.dto.AIAdvancedConfigDTO;
import com.mivelor.server.dto.AIConfigDTO;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.entity.AIConfig;
import com.mivelor.server.service.AIConfigService;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/ai-config")
public class AIConfigController {

    private final AIConfigService aiConfigService;
    private final AgentAdvancedConfig agentAdvancedConfig;

    public AIConfigController(AIConfigService aiConfigService, AgentAdvancedConfig agentAdvancedConfig) {
        this.aiConfigService = aiConfigService;
        this.agentAdvancedConfig = agentAdvancedConfig;
    }

    @GetMapping
    public ResponseEntity<ApiResponse<AIConfigDTO>> getAIConfig() {
        AIConfig config = aiConfigService.getLatestConfig();
        // When nothing has been saved yet, the call still succeeds, with null data instead of an
        // error.
        if (config == null) {
            return ResponseEntity.ok(ApiResponse.ok(null));
        }
        return ResponseEntity.ok(ApiResponse.ok(toMaskedDto(config)));
    }

    @PostMapping
    public ResponseEntity<ApiResponse<AIConfigDTO>> saveAIConfig(@RequestBody AIConfigDTO configDTO) {
        // Clients only ever receive the masked key from toMaskedDto, so the key posted back may be
        // that masked form; it goes through resolveIncomingApiKey before the entity is built.
        String apiKey = aiConfigService.resolveIncomingApiKey(configDTO.getApiKey());
        AIConfig config = new AIConfig(
                configDTO.getApiUrl(),
                apiKey,
                configDTO.getModel(),
                configDTO.isUseBuiltinAI()
        );
        AIConfig savedConfig = aiConfigService.saveConfig(config);
        // The reply is built from the entity the service returns, not from the request body.
        return ResponseEntity.ok(ApiResponse.ok(toMaskedDto(savedConfig)));
    }

    /**
     * Returns the configured API key unmasked.
     */
    @PostMapping("/reveal")
    public ResponseEntity<ApiResponse<java.util.Map<String, String>>> revealAIConfigKey() {
        // The key is wrapped in a single-entry map under "apiKey" and is not masked.
        return ResponseEntity.ok(ApiResponse.ok(
                java.util.Map.of("apiKey", aiConfigService.revealApiKey())));
    }

    private AIConfigDTO toMaskedDto(AIConfig config) {
        AIConfigDTO dto = new AIConfigDTO(
                config.getApiUrl(),
                aiConfigService.maskApiKey(config.getApiKey()),
                config.getModelName(),
                config.isUseBuiltinAI()
        );
        // apiKeySet is computed from the raw key, so the client can tell a key exists even though
        // it only sees the masked value. A null or blank key gives false.
        dto.setApiKeySet(config.getApiKey() != null && !config.getApiKey().isBlank());
        return dto;
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<ApiResponse<Void>> deleteAIConfig(@PathVariable Long id) {
        // The response data is null on success.
        aiConfigService.deleteConfig(id);
        return ResponseEntity.ok(ApiResponse.ok(null));
    }

    @GetMapping("/advanced/defaults")
    public ResponseEntity<ApiResponse<AIAdvancedConfigDTO>> getAdvancedDefaults() {
        // The constructor arguments are in the same order as in getAdvancedConfig: contextLength
        // 400, maxSteps 200, temperature 0.7, stepTimeout 600, maxParallelTools 4,
        // sessionHistorySize 5, reasoningProfile "auto", fixedReasoningDepth null,
        // reasoningCapabilityMode "auto", memoryEnabled true. translateModel is never set here.
        AIAdvancedConfigDTO dto = new AIAdvancedConfigDTO(
                400, 200,
                0.7, 600,
                4, 5,
                "auto", null,
                "auto", true);
        dto.setFastRouteEnabled(false);
        // SQL execution ceilings + retrieval model defaults
        dto.setSqlSoftTimeout(90);
        dto.setSqlMaxTimeout(600);
        dto.setEmbeddingModel("qwen3.7-text-embedding-flash");
        dto.setRerankModel("qwen3.7-text-rerank");
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    /** The allowed ranges for the tunable settings. */
    @GetMapping("/advanced/limits")
    public ResponseEntity<ApiResponse<Map<String, AgentAdvancedSettings.Bound>>> getAdvancedLimits() {
        // The ranges come from a static call on AgentAdvancedConfig, not from the injected
        // instance.
        return ResponseEntity.ok(ApiResponse.ok(AgentAdvancedConfig.limits()));
    }

    @GetMapping("/advanced")
    public ResponseEntity<ApiResponse<AIAdvancedConfigDTO>> getAdvancedConfig() {
        AIAdvancedConfigDTO dto = new AIAdvancedConfigDTO(
                agentAdvancedConfig.getContextLength(), agentAdvancedConfig.getMaxSteps(),
                agentAdvancedConfig.getTemperature(), agentAdvancedConfig.getStepTimeout(),
                agentAdvancedConfig.getMaxParallelTools(), agentAdvancedConfig.getSessionHistorySize(),
                agentAdvancedConfig.getReasoningProfile(), agentAdvancedConfig.getFixedReasoningDepth(),
                agentAdvancedConfig.getReasoningCapabilityMode(), agentAdvancedConfig.isMemoryEnabled());
        // These fields are not constructor arguments, so each one has to be copied with its own
        // setter.
        dto.setFastRouteEnabled(agentAdvancedConfig.isFastRouteEnabled());
        dto.setSqlSoftTimeout(agentAdvancedConfig.getSqlSoftTimeout());
        dto.setSqlMaxTimeout(agentAdvancedConfig.getSqlMaxTimeout());
        dto.setEmbeddingModel(agentAdvancedConfig.getEmbeddingModel());
        dto.setRerankModel(agentAdvancedConfig.getRerankModel());
        dto.setTranslateModel(agentAdvancedConfig.getTranslateModel());
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    @PostMapping("/advanced")
    public ResponseEntity<ApiResponse<AIAdvancedConfigDTO>> saveAdvancedConfig(@RequestBody AIAdvancedConfigDTO dto) {
        // Each null field falls back to the value the defaults endpoint reports. For example, a
        // body of {"maxSteps":50} saves maxSteps 50, contextLength 400 and temperature 0.7.
        // fixedReasoningDepth is passed on as given, including null. The memory and fast-route
        // flags fall back to the currently stored values rather than to true and false.
        agentAdvancedConfig.save(
                dto.getContextLength() != null ? dto.getContextLength() : 400,
                dto.getMaxSteps() != null ? dto.getMaxSteps() : 200,
                dto.getTemperature() != null ? dto.getTemperature() : 0.7,
                dto.getStepTimeout() != null ? dto.getStepTimeout() : 600,
                dto.getMaxParallelTools() != null ? dto.getMaxParallelTools() : 4,
                dto.getSessionHistorySize() != null ? dto.getSessionHistorySize() : 5,
                dto.getReasoningProfile() != null ? dto.getReasoningProfile() : "auto",
                dto.getFixedReasoningDepth(),
                dto.getReasoningCapabilityMode() != null ? dto.getReasoningCapabilityMode() : "auto",
                dto.getMemoryEnabled() != null ? dto.getMemoryEnabled() : agentAdvancedConfig.isMemoryEnabled(),
                dto.getFastRouteEnabled() != null ? dto.getFastRouteEnabled() : agentAdvancedConfig.isFastRouteEnabled());
        // The retrieval and translate model names are passed on without any null fallback.
        agentAdvancedConfig.saveRetrievalModels(dto.getEmbeddingModel(), dto.getRerankModel());
        agentAdvancedConfig.saveTranslateModel(dto.getTranslateModel());
        // A missing soft or max SQL timeout falls back to 90 or 600, the same values as the
        // defaults endpoint.
        agentAdvancedConfig.saveSqlTimeouts(
                dto.getSqlSoftTimeout() != null ? dto.getSqlSoftTimeout() : 90,
                dto.getSqlMaxTimeout() != null ? dto.getSqlMaxTimeout() : 600);
        // The reply reports the values read back from agentAdvancedConfig after all the saves, not
        // the values in the request.
        AIAdvancedConfigDTO saved = new AIAdvancedConfigDTO(
                agentAdvancedConfig.getContextLength(), agentAdvancedConfig.getMaxSteps(),
                agentAdvancedConfig.getTemperature(), agentAdvancedConfig.getStepTimeout(),
                agentAdvancedConfig.getMaxParallelTools(), agentAdvancedConfig.getSessionHistorySize(),
                agentAdvancedConfig.getReasoningProfile(), agentAdvancedConfig.getFixedReasoningDepth(),
                agentAdvancedConfig.getReasoningCapabilityMode(), agentAdvancedConfig.isMemoryEnabled());
        saved.setFastRouteEnabled(agentAdvancedConfig.isFastRouteEnabled());
        saved.setSqlSoftTimeout(agentAdvancedConfig.getSqlSoftTimeout());
        saved.setSqlMaxTimeout(agentAdvancedConfig.getSqlMaxTimeout());
        saved.setEmbeddingModel(agentAdvancedConfig.getEmbeddingModel());
        saved.setRerankModel(agentAdvancedConfig.getRerankModel());
        saved.setTranslateModel(agentAdvancedConfig.getTranslateModel());
        return ResponseEntity.ok(ApiResponse.ok(saved));
    }
}
