package com.aliyun.odps.agentic.memory.context;

/** One remembered fact; relevanceScore is the recall score, 0 in plain listings. */
public record SemanticMemoryEntry(String key, String value, double relevanceScore, long updatedAt) {
}
