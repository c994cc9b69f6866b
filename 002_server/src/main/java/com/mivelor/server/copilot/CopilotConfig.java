package com.mivelor.server.copilot;

import com.aliyun.odps.agentic.HarnessEngine;
import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.aliyun.odps.agentic.llm.Model;
import com.aliyun.odps.agentic.llm.SseLlmClient;
import com.aliyun.odps.agentic.permission.AsyncPermissionAsker;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.copilot.skill.BundledCodingSkillInstaller;
import com.mivelor.server.service.AIConfigService;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Constructs the process-wide {@link HarnessEngine} used by the Copilot AI helper.
 */
@Configuration
public class CopilotConfig {

  @Value("${maxquery.data.dir}")
  private String dataDir;

  private BuiltinMaxComputeLLMClient builtin;

  @Autowired
  void configureBuiltin(BuiltinMaxComputeLLMClient builtin) {
    this.builtin = builtin;
  }

  /**
   * Builds the {@link HarnessEngine} from the active AI configuration.
   *
   * @param aiConfig    service providing the active AI configuration snapshot
   * @param permissions async asker consulted for permission requests
   * @param modelFactory creates a configured model from the config snapshot
   * @param adv         advanced settings providing the step timeout
   * @throws IOException if bundled skills cannot be installed into the work-dir
   */
  @Bean
  @Lazy
  public HarnessEngine copilotEngine(
      AIConfigService aiConfig,
      AsyncPermissionAsker permissions,
      CopilotModelFactory modelFactory,
      AgentAdvancedConfig adv)
      throws IOException {
    // The model is fixed from the configuration active when this lazy bean is first built.
    AIConfigSnapshot snap = aiConfig.getActiveConfigSnapshot();
    Model model = modelFactory.fromSnapshot(snap);

    Path workDir = Path.of(dataDir);
    // Bundled skills are installed under the data directory before the engine is built; an IO
    // failure stops bean creation.
    Path codingSkillsRoot = BundledCodingSkillInstaller.install(workDir);

    // The step-timeout suppliers read the advanced setting on every call, so a change applies
    // without rebuilding the engine.
    return HarnessEngine.builder()
        .workDir(workDir)
        .llmClient(
            new CopilotRoutingLLMClient(
                new SseLlmClient(() -> java.time.Duration.ofMillis(adv.getStepTimeoutMs())),
                builtin,
                () -> java.time.Duration.ofMillis(adv.getStepTimeoutMs())))
        .model(model)
        .skillPaths(List.of(codingSkillsRoot))
        .asyncPermissionAsker(permissions)
        // Interactive confirmation has no server-side countdown.
        .permissionAskTimeout(java.time.Duration.ZERO)
        .build();
  }
}
