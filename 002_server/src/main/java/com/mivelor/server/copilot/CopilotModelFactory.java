/*
 * Builds the Model for one run from the active AI configuration. snapshot() captures the request
 * defaults once, and limits() turns the context length, kept in thousands, into a token window and
 * an output cap. fromSnapshot() routes either through the built-in client or through an
 * OpenAI-compatible provider. It marks the model image-capable only when the vision resolver says
 * the effective model can send images. withReasoningOutputBudget() may then raise the output cap
 * for one model family at the top effort tiers.
 */
package com.mivelor.server.copilot;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.aliyun.odps.agentic.config.AgentAdvancedSettings;
import com.aliyun.odps.agentic.config.ModelCapabilityRegistry;
import com.aliyun.odps.agentic.config.ModelVisionCapabilityResolver;
import com.aliyun.odps.agentic.llm.Model;
import com.aliyun.odps.agentic.llm.ModelLimit;
import com.aliyun.odps.agentic.llm.provider.OpenAICompatible;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Builds request-scoped models, limits and reasoning output budgets. */
@Component
public class CopilotModelFactory {

  /**
   * Ceiling for the raised reasoning budget; it is still limited to a quarter of the context
   * window.
   */
  private static final int HIGH_REASONING_OUTPUT_TOKENS = 48_000;

  private final AgentAdvancedConfig advancedConfig;
  /**
   * Upper bound on output tokens for normal runs, 20000 unless the property sets it.
   */
  private final int maxOutputTokens;

  /**
   * Injected through a setter; while null, every model is built as text-only.
   */
  private ModelVisionCapabilityResolver vision;
  private BuiltinMaxComputeLLMClient builtin;

  @Autowired
  void configureBuiltin(BuiltinMaxComputeLLMClient builtin) {
    this.builtin = builtin;
  }

  /** Without a resolver, models are text-only. */
  @Autowired
  void configureVision(ModelVisionCapabilityResolver vision) {
    this.vision = vision;
  }

  public CopilotModelFactory(
      AgentAdvancedConfig advancedConfig,
      @Value("${maxquery.copilot.model.max-output-tokens:20000}") int maxOutputTokens) {
    this.advancedConfig = advancedConfig;
    this.maxOutputTokens = maxOutputTokens;
  }

  public int maxOutputTokens() {
    return maxOutputTokens;
  }

  /** Coherent configuration and request defaults observed by one run. */
  public record Snapshot(
      AIConfigSnapshot aiConfig,
      int contextLength,
      String reasoningProfile,
      String fixedReasoningDepth,
      String reasoningCapabilityMode) {}

  /** Snapshot configuration and request defaults for one run. */
  public Snapshot snapshot(AIConfigSnapshot aiConfig) {
    AgentAdvancedSettings.RequestDefaults defaults = advancedConfig.requestDefaults();
    return new Snapshot(
        aiConfig,
        defaults.contextLengthTokens() / 1_000,
        defaults.reasoningProfile(),
        defaults.fixedReasoningDepth(),
        defaults.reasoningCapabilityMode());
  }

  /**
   * Builds the configured model for the current run.
   *
   * <p>A model override replaces only the model name; credentials and the
   * provider URL stay those of the configuration.
   */
  public Model fromSnapshot(AIConfigSnapshot snap) {
    return fromSnapshot(snap, null);
  }

  public Model fromSnapshot(AIConfigSnapshot snap, String modelOverride) {
    return fromSnapshot(snapshot(snap), modelOverride, 0);
  }

  /**
   * A context override of 0 means the snapshot's length is used.
   */
  public Model fromSnapshot(Snapshot snap, String modelOverride, int contextLengthOverride) {
    if (snap.aiConfig() == null) {
      throw new IllegalStateException("Active AI configuration is unavailable");
    }
    String modelName =
        modelOverride == null || modelOverride.isEmpty() ? snap.aiConfig().modelName() : modelOverride;
    ModelLimit limit = limits(snap, contextLengthOverride);
    if (snap.aiConfig().useBuiltinAI()) {
      if (builtin == null) {
        throw new IllegalStateException("MaxCompute built-in AI is unavailable");
      }
      // No connection is passed, so the built-in model is resolved by name and limit alone.
      Model model = builtin.builtinModelForConnection(null, modelName, limit);
      AIConfigSnapshot ai = snap.aiConfig();
      // A copy that differs only in the model name lets the vision check judge the model actually
      // used, including an override.
      AIConfigSnapshot effective = new AIConfigSnapshot(
          ai.originalApiUrl(), ai.normalizedApiUrl(), ai.apiKey(), modelName,
          ai.loadedAt(), ai.useBuiltinAI());
      return new Model(
          model.id(), model.route(), model.limit(),
          vision != null && vision.known(effective).canSendImages()
              ? Model.InputCapabilities.WITH_IMAGE
              : Model.InputCapabilities.TEXT_ONLY);
    }
    Model model =
        OpenAICompatible.configure("dashscope", snap.aiConfig().normalizedApiUrl(), snap.aiConfig().apiKey())
            .model(modelName, limit);
    AIConfigSnapshot ai = snap.aiConfig();
    AIConfigSnapshot effective = new AIConfigSnapshot(
        ai.originalApiUrl(), ai.normalizedApiUrl(), ai.apiKey(), modelName,
        ai.loadedAt(), ai.useBuiltinAI());
    return new Model(
        model.id(), model.route(), model.limit(),
        vision != null && vision.known(effective).canSendImages()
            ? Model.InputCapabilities.WITH_IMAGE
            : Model.InputCapabilities.TEXT_ONLY);
  }

  public ModelLimit limits(Snapshot snap, int contextLengthOverride) {
    validateContextLength(contextLengthOverride);
    int contextLength = contextLengthOverride == 0 ? snap.contextLength() : contextLengthOverride;
    // multiplyExact throws on overflow. A length of 0 or below gives fewer than 4 tokens and is
    // rejected on the next line.
    int contextTokens = Math.multiplyExact(contextLength, 1_000);
    if (contextTokens < 4) throw new IllegalStateException("Invalid active context window");
    // Output is the smaller of the configured cap and a quarter of the window: 128 gives
    // min(20000, 32000) = 20000, while 32 gives 8000.
    int output = Math.max(1, Math.min(maxOutputTokens, contextTokens / 4));
    return new ModelLimit(contextTokens, null, output);
  }

  /**
   * For DeepSeek V4.1 models without a thinking budget, raises this run's
   * output budget when the provider effort is at its top tier ({@code max} or
   * {@code xhigh}) and supported. Returns a new model and leaves the shared
   * configuration untouched.
   */
  public Model withReasoningOutputBudget(Model model, String providerEffort) {
    if (model == null || model.limit() == null || providerEffort == null) return model;
    // The match ignores case and accepts any API id containing the family name.
    if (!model.apiId().toLowerCase(Locale.ROOT).contains("deepseek-v4.1")) {
      return model;
    }
    var controls =
        ModelCapabilityRegistry.controls(model.providerId(), model.apiId());
    boolean highestEffort = "max".equals(providerEffort) || "xhigh".equals(providerEffort);
    // The model is left unchanged when the provider exposes a thinking budget, when the effort is
    // not top tier, or when it is not among the listed efforts.
    if (controls.thinkingBudget()
        || !highestEffort
        || !controls.efforts().contains(providerEffort)) {
      return model;
    }
    // For example, a 200000-token window gives min(48000, 50000) = 48000, and a 128000 window
    // gives 32000.
    int output = Math.max(
        1,
        Math.min(HIGH_REASONING_OUTPUT_TOKENS, model.limit().context() / 4));
    Integer current = model.limit().output();
    // This never lowers an existing cap that is already at or above the new value.
    if (current != null && current >= output) return model;
    // Only the output cap changes; the context, input limit and input capabilities are carried
    // over.
    return new Model(
        model.id(),
        model.route(),
        new ModelLimit(model.limit().context(), model.limit().input(), output),
        model.inputCaps());
  }

  static void validateContextLength(int value) {
    AgentAdvancedSettings.Bound bound = AgentAdvancedConfig.BOUND_CONTEXT_LENGTH;
    // Zero means no override and is always accepted; any other value must lie within the inclusive
    // bound.
    if (value != 0 && (value < bound.min() || value > bound.max())) {
      throw new IllegalArgumentException("Context length is outside the supported range");
    }
  }
}
