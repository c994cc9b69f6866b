package com.mivelor.server.knowledge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks at compile time that each scenario's suggested prompts route back to that scenario within
 * its own domain, through the same matcher the agent uses. A prompt that two scenarios of one
 * domain share is blocking (it would route nowhere); one that routes elsewhere or not at all is a
 * warning.
 */
public class PromptCoverageValidator {

    public record PromptCoverageFailure(String domainId, String scenarioId, String prompt, String reason,
                                        String actualDomainId, String actualScenarioId) {
        boolean blocking() {
            return "ambiguous_exact_prompt".equals(reason);
        }
    }

    public record PromptCoverageSummary(int total, int passed, int failed, List<PromptCoverageFailure> failures,
                                        List<PromptCoverageFailure> blockingFailures,
                                        List<PromptCoverageFailure> warningFailures) {
        /** The counts and failures as the runtime index's validationSummary stores them. */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("total", total);
            map.put("passed", passed);
            map.put("failed", failed);
            map.put("blocking", blockingFailures.size());
            map.put("failures", failures.stream().map(f -> Map.of("domainId", f.domainId(), "scenarioId", f.scenarioId(),
                    "prompt", f.prompt(), "reason", f.reason())).toList());
            return map;
        }
    }

    public PromptCoverageSummary validate(List<Map<String, Object>> domains, CompiledRouteMatcher matcher) {
        List<PromptCoverageFailure> failures = new ArrayList<>();
        int total = 0;
        for (Map<String, Object> domain : domains) {
            String domainId = text(domain.get("domain"));
            for (Object playbookObj : list(domain.get("playbooks"))) {
                if (!(playbookObj instanceof Map<?, ?> playbook)) continue;
                String scenarioId = text(playbook.get("id"));
                for (Object promptObj : list(playbook.get("suggestedPrompts"))) {
                    String prompt = promptObj instanceof Map<?, ?> p
                            ? (text(p.get("text")).isBlank() ? text(p.get("prompt")) : text(p.get("text")))
                            : text(promptObj);
                    if (prompt.isBlank()) continue;
                    total++;
                    CompiledRouteMatcher.MatchOutcome outcome = matcher.matchGoal(prompt, List.of(domain));
                    String actualDomain = outcome.matched() ? text(outcome.routeMatch().domain().get("domain")) : "";
                    String actualScenario = outcome.matched() ? text(outcome.routeMatch().scenario().get("id")) : "";
                    if (domainId.equals(actualDomain) && scenarioId.equals(actualScenario)) continue;
                    String reason = outcome.matched() ? "routed_elsewhere" : text(outcome.reason());
                    failures.add(new PromptCoverageFailure(domainId, scenarioId, prompt, reason, actualDomain, actualScenario));
                }
            }
        }
        return new PromptCoverageSummary(total, total - failures.size(), failures.size(), failures,
                failures.stream().filter(PromptCoverageFailure::blocking).toList(),
                failures.stream().filter(f -> !f.blocking()).toList());
    }

    private static List<?> list(Object value) {
        return value instanceof List<?> l ? l : List.of();
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
