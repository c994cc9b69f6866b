/*
 * Checks that the validator judges each suggested prompt only against the playbooks of its own
 * domain. A prompt shared by two playbooks of one domain fails both of them as blocking. Small
 * helpers build the map shapes the validator reads.
 */
package com.mivelor.server.knowledge;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PromptCoverageValidatorTest {

    static Map<String, Object> playbook(String id, String... prompts) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", id);
        // Each prompt becomes a {text: ...} map, held in a mutable list.
        p.put("suggestedPrompts", new ArrayList<>(java.util.Arrays.stream(prompts).map(t -> Map.of("text", t)).toList()));
        return p;
    }

    static Map<String, Object> domain(String id, Map<String, Object>... playbooks) {
        // Copies into a LinkedHashMap and an ArrayList so the domain and its playbook list are
        // mutable, unlike Map.of and List.of.
        return new LinkedHashMap<>(Map.of("domain", id, "playbooks", new ArrayList<>(List.of(playbooks))));
    }

    @Test
    void promptsAreCheckedWithinTheirDomainAndOnlySharedOnesBlock() {
        PromptCoverageValidator validator = new PromptCoverageValidator();
        CompiledRouteMatcher matcher = new CompiledRouteMatcher();

        // The same drafted prompt in two domains still routes back within each domain.
        PromptCoverageValidator.PromptCoverageSummary twoDomains = validator.validate(List.of(
                domain("shop", playbook("shop_amount", "金额分析")),
                domain("mall", playbook("mall_amount", "金额分析"))), matcher);
        // Two prompts in all, one per domain, and neither fails.
        assertThat(twoDomains.total()).isEqualTo(2);
        assertThat(twoDomains.failures()).isEmpty();

        // Two scenarios of one domain sharing a prompt: it routes nowhere, which blocks the compile.
        PromptCoverageValidator.PromptCoverageSummary shared = validator.validate(List.of(
                domain("shop", playbook("shop_amount", "金额分析"), playbook("shop_trend", "金额分析"))), matcher);
        // Each of the two playbooks gets its own failure with reason ambiguous_exact_prompt, and
        // toMap counts both as blocking.
        assertThat(shared.blockingFailures()).hasSize(2)
                .allSatisfy(f -> assertThat(f.reason()).isEqualTo("ambiguous_exact_prompt"));
        assertThat(shared.toMap()).containsEntry("blocking", 2);
    }
}
