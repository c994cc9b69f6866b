/*
 * Holds one session's working state: schema and partition maps supplied by the caller, plus two
 * capped, oldest-first queues of SQL runs and charts. Every public method is synchronized on the
 * instance, so recording and snapshotting don't interleave. toSnapshot turns this state into plain
 * maps and lists, converting schemas with schemaToMap. installSnapshot reads such a map back,
 * converting schemas with schemaFromMap. It merges schemas and partitions and replaces the queues.
 */
package com.aliyun.odps.agentic.memory.index;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * What one session has learnt while it runs: the table schemas and partitions it knows, and its
 * latest SQL runs and charts (each list capped, oldest dropped first). Snapshots round-trip it.
 */
public class WorkingMemory<S> {

    /**
     * Supplied by the caller and written in place by installSnapshot; when null, schemas are
     * neither saved nor restored.
     */
    private final Map<String, S> schemas;
    private final Map<String, List<String>> partitions;
    private final int sqlCap;
    private final int chartCap;
    private final Function<S, Map<String, Object>> schemaToMap;
    private final Function<Map<String, Object>, S> schemaFromMap;
    private final Deque<Map<String, Object>> sqlRuns = new ArrayDeque<>();
    private final Deque<Map<String, Object>> charts = new ArrayDeque<>();

    public WorkingMemory(Map<String, S> schemas, Map<String, List<String>> partitions, int sqlCap, int chartCap,
                         Function<S, Map<String, Object>> schemaToMap,
                         Function<Map<String, Object>, S> schemaFromMap) {
        this.schemas = schemas;
        this.partitions = partitions;
        this.sqlCap = sqlCap;
        this.chartCap = chartCap;
        this.schemaToMap = schemaToMap;
        this.schemaFromMap = schemaFromMap;
    }

    public synchronized void recordSql(String sql, String summary, Integer rowCount, String instanceId) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("sql", sql);
        entry.put("summary", summary);
        entry.put("rowCount", rowCount);
        entry.put("instanceId", instanceId);
        entry.put("at", System.currentTimeMillis());
        add(sqlRuns, entry, sqlCap);
    }

    public synchronized void recordChart(String chartType, String summary, String artifactId) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("chartType", chartType);
        entry.put("summary", summary);
        entry.put("artifactId", artifactId);
        entry.put("at", System.currentTimeMillis());
        add(charts, entry, chartCap);
    }

    /**
     * Appends, then trims from the front until the size is within cap. A cap of zero or less keeps
     * nothing, and a cap of 2 after three adds keeps the last two.
     */
    private static void add(Deque<Map<String, Object>> list, Map<String, Object> entry, int cap) {
        list.addLast(entry);
        while (list.size() > Math.max(0, cap)) list.removeFirst();
    }

    public synchronized Map<String, Object> toSnapshot() {
        Map<String, Object> schemaMaps = new LinkedHashMap<>();
        if (schemas != null) schemas.forEach((name, schema) -> schemaMaps.put(name, schemaToMap.apply(schema)));
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("schemas", schemaMaps);
        snapshot.put("partitions", partitions == null ? Map.of() : new LinkedHashMap<>(partitions));
        // The lists are new, but each entry map in them is the same object held in the queue.
        snapshot.put("sqlRuns", new ArrayList<>(sqlRuns));
        snapshot.put("charts", new ArrayList<>(charts));
        return snapshot;
    }

    @SuppressWarnings("unchecked")
    public synchronized void installSnapshot(Map<String, Object> snapshot) {
        if (snapshot == null) return;
        // putIfAbsent lets schemas the session already knows win over saved ones.
        if (snapshot.get("schemas") instanceof Map<?, ?> saved && schemas != null) {
            saved.forEach((name, value) -> {
                if (value instanceof Map<?, ?> map) {
                    schemas.putIfAbsent(String.valueOf(name), schemaFromMap.apply((Map<String, Object>) map));
                }
            });
        }
        if (snapshot.get("partitions") instanceof Map<?, ?> saved && partitions != null) {
            saved.forEach((name, value) -> {
                if (value instanceof List<?> list) {
                    // Partition values become strings whatever their saved type.
                    partitions.putIfAbsent(String.valueOf(name), list.stream().map(String::valueOf).toList());
                }
            });
        }
        // Unlike schemas and partitions, the run and chart queues are replaced, not merged,
        // whenever the snapshot holds a list for them.
        restore(sqlRuns, snapshot.get("sqlRuns"), sqlCap);
        restore(charts, snapshot.get("charts"), chartCap);
    }

    @SuppressWarnings("unchecked")
    private static void restore(Deque<Map<String, Object>> list, Object saved, int cap) {
        // A missing or non-list value leaves the queue as it is. Otherwise the queue is cleared
        // and refilled with copied map entries, skipping other items. The cap is applied again, so
        // a longer saved list keeps only its newest entries.
        if (!(saved instanceof List<?> entries)) return;
        list.clear();
        for (Object entry : entries) {
            if (entry instanceof Map<?, ?> map) add(list, new LinkedHashMap<>((Map<String, Object>) map), cap);
        }
    }
}
