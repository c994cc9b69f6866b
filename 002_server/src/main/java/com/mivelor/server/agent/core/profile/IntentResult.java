/*
 * Holds the outcome of intent classification: a primary intent, a set of secondary intents,
 * per-intent confidence scores, and the source of the result. The constructor copies the set and
 * map into new EnumSet and EnumMap instances, so changes to the caller's collections or to a
 * builder after build() do not reach the result. getTopScore and getSecondScore rank the score
 * values. Builder starts from an empty set, an empty map and KEYWORD_MATCH, and build() hands its
 * current fields to the constructor.
 */
package com.mivelor.server.agent.core.profile;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class IntentResult {
    private final PrimaryIntent primary;
    private final Set<PrimaryIntent> secondary;
    private final Map<PrimaryIntent, Double> confidenceScores;
    private final IntentSource source;

    /**
     * Null-safe enum-set copy: a null or empty source yields an empty set.
     * The caller's instance is never referenced directly.
     */
    private static <E extends Enum<E>> EnumSet<E> safeEnumSetCopy(
            Set<E> source, Class<E> type) {
        // Null or empty input returns a new empty set, never the caller's instance.
        if (source == null || source.isEmpty()) {
            return EnumSet.noneOf(type);
        }
        if (source instanceof EnumSet) {
            return EnumSet.copyOf(source);
        }
        // Copying into noneOf accepts any Set implementation. EnumSet rejects null elements, so a
        // source containing null throws NullPointerException here.
        EnumSet<E> result = EnumSet.noneOf(type);
        result.addAll(source);
        return result;
    }

    /**
     * Null-safe enum-map copy; same independence contract as
     * {@link #safeEnumSetCopy(Set, Class)}.
     */
    private static <K extends Enum<K>, V> EnumMap<K, V> safeEnumMapCopy(
            Map<K, V> source, Class<K> type) {
        // Null values are kept. A null key in the source makes putAll throw NullPointerException,
        // because EnumMap rejects null keys.
        EnumMap<K, V> result = new EnumMap<>(type);
        if (source != null) {
            result.putAll(source);
        }
        return result;
    }

    public IntentResult(PrimaryIntent primary, Set<PrimaryIntent> secondary,
                        Map<PrimaryIntent, Double> confidenceScores, IntentSource source) {
        this.primary = primary;
        // 拷贝传入的集合，调用方原实例的后续修改不影响本对象
        this.secondary = safeEnumSetCopy(secondary, PrimaryIntent.class);
        this.confidenceScores = safeEnumMapCopy(confidenceScores, PrimaryIntent.class);
        this.source = source;
    }

    /**
     * 获取最高分（即最大置信度）
     */
    public double getTopScore() {
        // An empty score map gives 0.0.
        return confidenceScores.values().stream().max(Double::compare).orElse(0.0);
    }

    /**
     * 获取第二名的分数（即第二大置信度）
     */
    public double getSecondScore() {
        // Sorts descending and takes the second value, so ties count: {A: 0.8, B: 0.8} gives 0.8,
        // and a single score gives 0.0.
        return confidenceScores.values().stream().sorted(Comparator.reverseOrder())
                .skip(1).findFirst().orElse(0.0);
    }

    // Getters
    public PrimaryIntent getPrimary() { return primary; }
    public Set<PrimaryIntent> getSecondary() { return secondary; }
    /**
     * Returns the internal mutable copy, so changes through it alter this result.
     */
    public Map<PrimaryIntent, Double> getConfidenceScores() { return confidenceScores; }
    public IntentSource getSource() { return source; }

    public boolean hasSecondaryIntent(PrimaryIntent intent) {
        // secondary is never null after construction; an intent not in the set returns false.
        return secondary != null && secondary.contains(intent);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private PrimaryIntent primary;
        /**
         * addSecondary writes into whatever set is installed here, including a caller's own set
         * passed to secondary(...). If secondary(null) was called, the next addSecondary throws
         * NullPointerException.
         */
        private Set<PrimaryIntent> secondary = EnumSet.noneOf(PrimaryIntent.class);
        /**
         * score() has the same behaviour: after confidenceScores(map) it writes into the caller's
         * map.
         */
        private Map<PrimaryIntent, Double> confidenceScores = new EnumMap<>(PrimaryIntent.class);
        private IntentSource source = IntentSource.KEYWORD_MATCH;

        public Builder primary(PrimaryIntent primary) {
            this.primary = primary;
            return this;
        }

        public Builder secondary(Set<PrimaryIntent> secondary) {
            this.secondary = secondary;
            return this;
        }

        public Builder addSecondary(PrimaryIntent intent) {
            this.secondary.add(intent);
            return this;
        }

        public Builder confidenceScores(Map<PrimaryIntent, Double> scores) {
            this.confidenceScores = scores;
            return this;
        }

        public Builder score(PrimaryIntent intent, double score) {
            this.confidenceScores.put(intent, score);
            return this;
        }

        public Builder source(IntentSource source) {
            this.source = source;
            return this;
        }

        public IntentResult build() {
            // build() copies the builder's collections, so one builder can build repeatedly and
            // later edits do not affect results already built.
            return new IntentResult(primary, secondary, confidenceScores, source);
        }
    }
}
