/*
 * Ranks skills by how many distinct words of their name and description also appear in a goal, and
 * returns the top names in rank order. Both texts go through the same tokenizer, skills sharing no
 * token are dropped, and the rest are sorted by count, highest first.
 */
package com.aliyun.odps.agentic.skill.manifest;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Picks the skills whose name and description share the most words with a goal. */
public class SkillRelevanceMatcher {

    /** At most {@code limit} names, best first; skills sharing no word with the goal are left out. */
    public Set<String> findRelevantSkillNames(List<SkillManifest> skills, String goal, int limit) {
        Set<String> goalTokens = tokens(goal);
        // No goal words, no skill list or a limit of zero or less gives an empty set without
        // scoring.
        if (goalTokens.isEmpty() || skills == null || limit <= 0) return Set.of();
        return skills.stream()
                .map(m -> Map.entry(m.getName(), overlap(goalTokens,
                        tokens(m.getName() + " " + (m.getDescription() == null ? "" : m.getDescription())))))
                .filter(e -> e.getKey() != null && e.getValue() > 0)
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                .limit(limit)
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static int overlap(Set<String> goal, Set<String> skill) {
        int n = 0;
        // Both sides are sets, so a word repeated in a description still counts once.
        for (String t : skill) if (goal.contains(t)) n++;
        return n;
    }

    /** Latin words of two or more letters, and pairs of adjacent CJK characters. */
    static Set<String> tokens(String text) {
        Set<String> out = new HashSet<>();
        if (text == null) return out;
        // Only a lowercase letter followed by a capital is split, so "readCSVFile" becomes "read
        // csvfile".
        String lower = text.replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase(Locale.ROOT);
        for (String w : lower.split("[^\\p{L}\\p{N}]+")) {
            if (w.isEmpty()) continue;
            StringBuilder latin = new StringBuilder();
            int prevCjk = -1;
            for (int i = 0; i < w.length(); ) {
                int cp = w.codePointAt(i);
                boolean cjk = Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN;
                if (cjk) {
                    // Every non-Han code point, digits included, extends the run; a Han character
                    // ends it, and runs shorter than two are dropped.
                    if (latin.length() >= 2) out.add(latin.toString());
                    latin.setLength(0);
                    // A lone Han character gives no token, while three in a row, ABC, give the
                    // pairs AB and BC.
                    if (prevCjk >= 0) out.add(new String(Character.toChars(prevCjk)) + new String(Character.toChars(cp)));
                    prevCjk = cp;
                } else {
                    latin.appendCodePoint(cp);
                    prevCjk = -1;
                }
                i += Character.charCount(cp);
            }
            if (latin.length() >= 2) out.add(latin.toString());
        }
        return out;
    }
}
