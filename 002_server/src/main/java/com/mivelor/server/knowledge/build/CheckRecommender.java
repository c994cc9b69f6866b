package com.mivelor.server.knowledge.build;

import com.mivelor.server.knowledge.PlaybookCheckRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks the checks a drafted playbook scenario runs: the template's default checks that the check
 * registry knows, then a time-range filter and a trend step when the tables have a time field.
 */
public class CheckRecommender {

    public record RecommendationResult(List<String> recommendedChecks) {}

    public RecommendationResult recommendByScenario(ScenarioTemplateRegistry.ScenarioTemplate template,
                                                    Set<FieldAnalyzer.FieldTrait> traits) {
        // LinkedHashSet keeps the template's order and drops duplicates. A template that already
        // lists time_range_filter does not get it twice.
        Set<String> checks = new LinkedHashSet<>();
        for (String check : template.defaultChecks()) {
            if (PlaybookCheckRegistry.isKnownCheck(check)) {
                checks.add(check);
            }
        }
        // Added only when the tables have a time field and the registry knows this check.
        if (traits.contains(FieldAnalyzer.FieldTrait.TIME) && PlaybookCheckRegistry.isKnownCheck("time_range_filter")) {
            checks.add("time_range_filter");
        }
        return new RecommendationResult(new ArrayList<>(checks));
    }
}
