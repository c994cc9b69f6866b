/*
 * Wires the agent's library components into Spring: an SQLite-backed model operation store and its
 * runner, the LLM client stack, and the plan, completion and summary helpers. The beans form a
 * dependency chain, so Spring creates the store before the runner, the builtin client before
 * llmClient, and the synchronizer before the guard, which in turn comes before the summarizer.
 * Several helpers receive the shared EventEmitterRegistry through setters after construction. The
 * completion guard is configured according to whichever optional beans are present.
 */
package com.mivelor.server.agent.config;

import com.aliyun.odps.agentic.operation.ModelOperationRunner;
import com.aliyun.odps.agentic.operation.SQLiteModelOperationStore;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.completion.CompletionGuard;
import com.mivelor.server.agent.core.completion.FinishSummarizer;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.agent.llm.FailoverLLMClient;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.llm.OpenAICompatibleClient;
import com.mivelor.server.agent.llm.RoutingLLMClient;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.network.NetworkProxyService;
import com.mivelor.server.repository.PreferenceRepository;
import com.mivelor.server.service.AIConfigService;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.workspace.WorkspaceService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AgentConfig {

    /**
     * The database file is agent-sdk-operations.db under the workspace root, and Spring invokes
     * close on it when the context shuts down.
     */
    @Bean(destroyMethod = "close")
    public SQLiteModelOperationStore sdkModelOperationStore(WorkspaceService workspaceService) {
        return new SQLiteModelOperationStore(workspaceService.getWorkspaceRootPath().resolve("agent-sdk-operations.db"));
    }

    @Bean
    public ModelOperationRunner sdkModelOperationRunner(SQLiteModelOperationStore operationStore) {
        return new ModelOperationRunner(operationStore);
    }

    /**
     * Layered outermost first: FailoverLLMClient wraps RoutingLLMClient, which receives
     * AIConfigService, the OpenAI-compatible base client and the builtin client. The HTTP version
     * string defaults to HTTP_2 when agent.llm.http-version is unset.
     */
    @Bean
    public LLMClient llmClient(AIConfigService aiConfigService,
                               AgentAdvancedConfig advancedConfig,
                               EventEmitterRegistry eventEmitterRegistry,
                               @Value("${agent.llm.http-version:HTTP_2}") String httpVersionConfig,
                               BuiltinMaxComputeLLMClient builtinClient) {
        OpenAICompatibleClient baseClient = new OpenAICompatibleClient(aiConfigService, advancedConfig, httpVersionConfig);
        // Only the base client gets the event registry here; the builtin client is constructed
        // without it.
        baseClient.setEventEmitterRegistry(eventEmitterRegistry);
        return new FailoverLLMClient(new RoutingLLMClient(aiConfigService, baseClient, builtinClient));
    }

    /**
     * Property defaults when unset: region cn-shanghai, environment production, and an empty debug
     * branch.
     */
    @Bean
    public BuiltinMaxComputeLLMClient builtinMaxComputeLLMClient(AIConfigService aiConfigService,
                                                                  ConnectionService connectionService,
                                                                  PreferenceRepository preferenceRepository,
                                                                  NetworkProxyService networkProxyService,
                                                                  @Value("${agent.llm.builtin.region-id:cn-shanghai}") String builtinRegionId,
                                                                  @Value("${agent.llm.builtin.debug-branch:}") String builtinDebugBranch,
                                                                  @Value("${agent.llm.builtin.environment:production}") String builtinEnvironment) {
        return new BuiltinMaxComputeLLMClient(aiConfigService, connectionService, preferenceRepository,
                networkProxyService, builtinRegionId, builtinDebugBranch, builtinEnvironment);
    }

    @Bean
    public PlanStepSynchronizer planStepSynchronizer(SkillRegistry skillRegistry,
                                                      EventEmitterRegistry eventEmitterRegistry) {
        // The second constructor argument is passed as null, and the event registry is attached
        // through its setter before the bean is returned.
        PlanStepSynchronizer sync = new PlanStepSynchronizer(skillRegistry, null);
        sync.setEventEmitterRegistry(eventEmitterRegistry);
        return sync;
    }

    @Bean
    public CompletionGuard completionGuard(PlanStepSynchronizer planStepSynchronizer,
                                            LLMClient llmClient,
                                            AgentAdvancedConfig advancedConfig,
                                            @Autowired(required = false) AsyncQueryRegistry asyncQueryRegistry,
                                            @Autowired(required = false) AgentRulesConfig rulesConfig,
                                            @Autowired(required = false) AgentFeatureFlags featureFlags) {
        CompletionGuard guard = new CompletionGuard(planStepSynchronizer);
        // The async registry is optional. Without it, configureAsyncRegistry is skipped entirely;
        // with it but without AgentRulesConfig, the wait falls back to 300_000 ms, which is five
        // minutes.
        if (asyncQueryRegistry != null) {
            long awaitMs = rulesConfig != null ? rulesConfig.getAsyncQueryAwaitAllMs() : 300_000L;
            guard.configureAsyncRegistry(asyncQueryRegistry, awaitMs);
        }
        // The critic is configured unconditionally with the shared llmClient bean, so the guard
        // calls through the same failover stack as the rest of the agent.
        guard.configureCritic(llmClient, advancedConfig);
        // Without feature flags the threshold setter is never called, and whatever CompletionGuard
        // holds by default stays in place.
        if (featureFlags != null) {
            guard.configureCriticFailureSignalThreshold(featureFlags.getCriticFailureSignalThreshold());
        }
        return guard;
    }

    @Bean
    public FinishSummarizer finishSummarizer(CompletionGuard completionGuard,
                                              EventEmitterRegistry eventEmitterRegistry) {
        // Built on the same guard instance that the completionGuard bean exposes, so the
        // summarizer and every other user of that bean share one guard's configuration.
        FinishSummarizer summarizer = new FinishSummarizer(completionGuard);
        summarizer.setEventEmitterRegistry(eventEmitterRegistry);
        return summarizer;
    }
}
