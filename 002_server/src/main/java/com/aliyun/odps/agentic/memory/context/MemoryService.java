package com.aliyun.odps.agentic.memory.context;

import com.aliyun.odps.agentic.memory.index.SqliteSemanticMemoryStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Long-term memory of facts. Recall ranks the owner's facts by the cosine of hashed bag-of-words
 * vectors (FNV-1a over words, and over character pairs of CJK text) of the query and of each
 * fact's key and value.
 */
public class MemoryService {

    private static final int DIMENSIONS = 512;
    private static final int RECALL_SCAN_LIMIT = 5000;

    private final SqliteSemanticMemoryStore store;

    public MemoryService(SqliteSemanticMemoryStore store) {
        this.store = store;
    }

    /** Stores the fact under the key, replacing what the key held. */
    public void persistSemantic(String owner, String key, String value, Set<String> tags, String source) {
        String tagText = tags == null || tags.isEmpty() ? null : String.join(",", new TreeSet<>(tags));
        store.upsert(owner, key, value, tagText, source);
    }

    /** Up to k facts that share words with the query, best first. */
    public List<SemanticMemoryEntry> recallSemantic(String owner, String query, int k) {
        float[] q = vector(query);
        List<SemanticMemoryEntry> hits = new ArrayList<>();
        for (Map<String, Object> row : store.listLive(owner, 0, RECALL_SCAN_LIMIT)) {
            SemanticMemoryEntry entry = entry(row, 0);
            double score = cosine(q, vector(entry.key().replace('.', ' ').replace('_', ' ') + " " + entry.value()));
            if (score > 0) hits.add(new SemanticMemoryEntry(entry.key(), entry.value(), score, entry.updatedAt()));
        }
        hits.sort(Comparator.comparingDouble(SemanticMemoryEntry::relevanceScore).reversed());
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

    static float[] vector(String text) {
        float[] v = new float[DIMENSIONS];
        if (text == null) return v;
        String lower = text.toLowerCase(Locale.ROOT);
        StringBuilder word = new StringBuilder();
        char previousCjk = 0;
        for (int i = 0; i <= lower.length(); i++) {
            char c = i < lower.length() ? lower.charAt(i) : ' ';
            boolean cjk = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
            if (Character.isLetterOrDigit(c) && !cjk) {
                word.append(c);
            } else if (!word.isEmpty()) {
                add(v, word.toString());
                word.setLength(0);
            }
            if (cjk) {
                add(v, String.valueOf(c));
                if (previousCjk != 0) add(v, "" + previousCjk + c);
                previousCjk = c;
            } else {
                previousCjk = 0;
            }
        }
        return v;
    }

    private static void add(float[] v, String token) {
        int hash = 0x811c9dc5;
        for (byte b : token.getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xff;
            hash *= 0x01000193;
        }
        v[Math.floorMod(hash, DIMENSIONS)] += 1f;
    }

    private static double cosine(float[] a, float[] b) {
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }
}
