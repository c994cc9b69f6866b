/*
 * Diffs two plan snapshot maps by step id. Each snapshot's steps list is first indexed by id.
 * Steps found only in the new snapshot are added, steps found only in the old one are removed, and
 * steps in both whose description, tool or args differ are reported as modified with both
 * versions. The result is an ordered map with added, removed and modified lists plus a goalChanged
 * flag.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Compares two plan snapshots (ExecutionPlan.toMap) step by step id.
 */
public final class PlanDiffCalculator {

    private PlanDiffCalculator() {
    }

    public static Map<String, Object> computeDiff(Map<String, Object> before, Map<String, Object> after) {
        Map<String, Map<String, Object>> beforeSteps = stepsById(before);
        Map<String, Map<String, Object>> afterSteps = stepsById(after);
        List<Map<String, Object>> added = new ArrayList<>();
        List<Map<String, Object>> removed = new ArrayList<>();
        List<Map<String, Object>> modified = new ArrayList<>();
        // Iterating the new steps keeps added and modified in the new plan's order. A change to
        // status or to any field other than the three compared here does not count as a
        // modification.
        for (Map.Entry<String, Map<String, Object>> e : afterSteps.entrySet()) {
            Map<String, Object> old = beforeSteps.get(e.getKey());
            if (old == null) {
                added.add(e.getValue());
            } else if (!Objects.equals(old.get("description"), e.getValue().get("description"))
                    || !Objects.equals(old.get("tool"), e.getValue().get("tool"))
                    || !Objects.equals(old.get("args"), e.getValue().get("args"))) {
                Map<String, Object> change = new LinkedHashMap<>();
                change.put("id", e.getKey());
                change.put("before", old);
                change.put("after", e.getValue());
                modified.add(change);
            }
        }
        // A second pass over the old steps finds the removals, in the old plan's order.
        for (Map.Entry<String, Map<String, Object>> e : beforeSteps.entrySet()) {
            if (!afterSteps.containsKey(e.getKey())) {
                removed.add(e.getValue());
            }
        }
        Map<String, Object> diff = new LinkedHashMap<>();
        diff.put("added", added);
        diff.put("removed", removed);
        diff.put("modified", modified);
        // A null snapshot counts as having a null goal, so two null snapshots give goalChanged
        // false.
        diff.put("goalChanged", !Objects.equals(before != null ? before.get("goal") : null,
                after != null ? after.get("goal") : null));
        return diff;
    }

    private static Map<String, Map<String, Object>> stepsById(Map<String, Object> snapshot) {
        Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
        // A missing snapshot, or a steps value that isn't a list, yields an empty index, so every
        // step on the other side is reported as added or removed.
        if (snapshot != null && snapshot.get("steps") instanceof List<?> steps) {
            int i = 0;
            for (Object s : steps) {
                if (s instanceof Map<?, ?> m) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> step = (Map<String, Object>) m;
                    Object id = step.get("id");
                    // A step without an id is keyed by its position, so the third entry becomes
                    // "#2". The counter also advances for entries that aren't maps. When two steps
                    // share an id, only the last one is kept.
                    byId.put(id != null ? String.valueOf(id) : "#" + i, step);
                }
                i++;
            }
        }
        return byId;
    }
}
