/*
 * Stores and recalls an owner's remembered facts through the SQLite fact store, and scores recall
 * in memory rather than in SQL. Writes and deletes go straight to the store. Recall loads the
 * owner's newest live rows and turns the query and each fact into term-count maps with vector. It
 * keeps the facts whose cosine with the query is above zero, highest first.
 */
package com.aliyun.odps.agentic.memory.context;

import com.aliyun.odps.agentic.memory.index.SqliteSemanticMemoryStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Long-term memory of facts. Recall ranks the owner's facts by the cosine of bag-of-words vectors
 * (words, and single characters and character pairs of CJK text) of the query and of each fact's
 * key and value.
 */
public class MemoryService {

    /**
     * Recall scores only this many of the owner's newest live facts, ordered by update time; older
     * facts are never candidates.
     */
    private static final int RECALL_SCAN_LIMIT = 5000;

    private final SqliteSemanticMemoryStore store;

    public MemoryService(SqliteSemanticMemoryStore store) {
        this.store = store;
    }

    /** Stores the fact under the key, replacing what the key held. */
    public void persistSemantic(String owner, String key, String value, Set<String> tags, String source) {
        // Tags are deduplicated and sorted before joining, so {b, a} is stored as "a,b"; a null or
        // empty set stores null.
        String tagText = tags == null || tags.isEmpty() ? null : String.join(",", new TreeSet<>(tags));
        store.upsert(owner, key, value, tagText, source);
    }

    /** Up to k facts that share words with the query, best first. */
    public List<SemanticMemoryEntry> recallSemantic(String owner, String query, int k) {
        Map<String, Integer> q = vector(query);
        List<SemanticMemoryEntry> hits = new ArrayList<>();
        for (Map<String, Object> row : store.listLive(owner, 0, RECALL_SCAN_LIMIT)) {
            SemanticMemoryEntry entry = entry(row, 0);
            // Key and value are joined with a space so that the key's last word and the value's
            // first word stay separate terms.
            double score = cosine(q, vector(entry.key().replace('.', ' ').replace('_', ' ') + " " + entry.value()));
            if (score > 0) hits.add(new SemanticMemoryEntry(entry.key(), entry.value(), score, entry.updatedAt()));
        }
        // The sort is stable, so facts with equal scores keep the store's newest-first order.
        hits.sort(Comparator.comparingDouble(SemanticMemoryEntry::relevanceScore).reversed());
        // A k of zero or less gives an empty list; with no more than k hits, the list is returned
        // as built.
        return hits.size() > k ? List.copyOf(hits.subList(0, Math.max(0, k))) : hits;
    }

    public List<SemanticMemoryEntry> listSemantic(String owner, int offset, int limit) {
        return store.listLive(owner, offset, limit).stream().map(row -> entry(row, 0)).toList();
    }

    /** Forgets the fact; false when the owner had no live fact under the key. */
    public boolean deleteSemantic(String owner, String key) {
        return store.softDelete(owner, key);
    }

    private static SemanticMemoryEntry entry(Map<String, Object> row, double score) {
        Object updated = row.get("updated_at");
        return new SemanticMemoryEntry(String.valueOf(row.get("fact_key")), String.valueOf(row.get("fact_value")),
                score, updated instanceof Number n ? n.longValue() : 0L);
    }

    /**
     * Counts terms: runs of non-Han letters and digits form lowercased words. Each Han character
     * counts alone, and also as a pair with the Han character before it. For example, "SQL 数据"
     * gives sql=1, 数=1, 据=1, 数据=1.
     */
    static Map<String, Integer> vector(String text) {
        Map<String, Integer> v = new HashMap<>();
        if (text == null) return v;
        String lower = text.toLowerCase(Locale.ROOT);
        StringBuilder word = new StringBuilder();
        char previousCjk = 0;
        // Running one step past the end with a space flushes the last word.
        for (int i = 0; i <= lower.length(); i++) {
            char c = i < lower.length() ? lower.charAt(i) : ' ';
            boolean cjk = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
            if (Character.isLetterOrDigit(c) && !cjk) {
                word.append(c);
            } else if (!word.isEmpty()) {
                v.merge(word.toString(), 1, Integer::sum);
                word.setLength(0);
            }
            if (cjk) {
                v.merge(String.valueOf(c), 1, Integer::sum);
                if (previousCjk != 0) v.merge("" + previousCjk + c, 1, Integer::sum);
                previousCjk = c;
            } else {
                previousCjk = 0;
            }
        }
        return v;
    }

    /**
     * Cosine of two count maps: {a=1, b=1} against {a=2} gives 2 / sqrt(2 × 4) ≈ 0.71.
     */
    private static double cosine(Map<String, Integer> a, Map<String, Integer> b) {
        double dot = 0;
        for (Map.Entry<String, Integer> e : a.entrySet()) dot += e.getValue() * b.getOrDefault(e.getKey(), 0);
        // Returning early when no term is shared also keeps an empty vector from causing a
        // division by zero.
        if (dot == 0) return 0;
        double na = a.values().stream().mapToDouble(x -> x * x).sum();
        double nb = b.values().stream().mapToDouble(x -> x * x).sum();
        return dot / Math.sqrt(na * nb);
    }
}
