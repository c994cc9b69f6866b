/*
 * Checks that ContextToolRegistry cuts off a tool that runs past its time limit. A subclass sets
 * the limit to 100, and the registered tool sleeps 5 seconds. executeSkill must return a failed
 * result flagged as a timeout and record exactly one history entry marked timed out.
 */
package com.aliyun.odps.agentic.tool;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ContextToolRegistryTest {

    @Test
    void aCallPastItsTimeoutFailsAndIsRecorded() {
        // The timeout hook is overridden to return 100 for every tool name, context and sandbox
        // level.
        ContextToolRegistry<Object, SkillResult, ContextTool<Object, SkillResult>> registry = new ContextToolRegistry<>() {
            @Override
            protected long executionTimeout(String name, Object context, SandboxLevel level) {
                return 100;
            }
        };
        registry.register(new ContextTool<>() {
            @Override public String getName() { return "slow"; }
            @Override public String getDescription() { return "sleeps"; }
            @Override public ParameterSpec[] getParameters() { return new ParameterSpec[0]; }
            @Override public SkillResult execute(Map<String, Object> args, Object context) {
                // If the registry interrupts the sleeping thread when time runs out, the interrupt
                // flag is restored before returning.
                try {
                    Thread.sleep(5_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return SkillResult.success("done");
            }
        });

        // Called with an empty argument map and a null context. The result comes back as a map
        // rather than a SkillResult.
        Map<String, Object> result = registry.executeSkill("slow", Map.of(), null);

        assertThat(result).containsEntry("success", false).containsEntry("timeout", true);
        assertThat(registry.getExecutionHistory()).singleElement()
                .satisfies(r -> assertThat(r.timedOut()).isTrue());
        // Closes the registry once the assertions have passed.
        registry.close();
    }
}
