/*
 * Immutable record of one archived artifact. It covers project ownership, segment reference,
 * version lineage, artifact attributes, generation inputs, execution status and timing, plus the
 * artifact bytes or a local path. Callers fill a Builder through chained setters and may add extra
 * metadata key by key or from a JSON object. build() first folds those extras into extraJson, then
 * copies every Builder field into this object's final fields. Unset fields stay null, except
 * source, attempt and status, which take Builder defaults.
 */
package com.mivelor.server.aigc.archive;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 归档上下文：调用方经 Builder 装配后送入归档。
 */
public final class ArchiveContext {

    // ───── 项目归属 ─────
    public final String source;            // 默认 pipeline
    public final String projectId;
    public final String projectType;
    public final String projectTitle;
    public final String phase;
    public final String stage;
    public final String taskId;
    /**
     * Boxed so that null means "not set"; attempt below is a primitive and always has a value, 1
     * unless changed.
     */
    public final Long itemId;
    public final String refKind;
    public final String segmentId;
    public final Long segmentIndex;

    // ───── 版本 ─────
    public final String versionId;
    public final String parentVersionId;
    public final long attempt;

    // ───── 产物 ─────
    public final String artifactKind;
    public final String artifactName;
    public final String mimeType;
    public final String resolution;
    public final Double durationSec;

    // ───── 生成凭证 ─────
    public final String prompt;
    public final String model;
    public final String paramsJson;

    // ───── 执行 ─────
    public final String status;            // 默认 SUCCEEDED
    public final String errorMessage;
    public final Long startedAt;
    public final Long finishedAt;

    /**
     * JSON text. When extras were added, it holds the base object merged with those extras, as
     * built by mergeExtra.
     */
    public final String extraJson;

    // 产物字节与本地路径
    public final byte[] bytes;
    public final String localPath;

    /**
     * Private so the only way in is Builder.build(), which guarantees mergeExtra has run first.
     */
    private ArchiveContext(Builder b) {
        this.source = b.source;
        this.projectId = b.projectId;
        this.projectType = b.projectType;
        this.projectTitle = b.projectTitle;
        this.phase = b.phase;
        this.stage = b.stage;
        this.taskId = b.taskId;
        this.itemId = b.itemId;
        this.refKind = b.refKind;
        this.segmentId = b.segmentId;
        this.segmentIndex = b.segmentIndex;
        this.versionId = b.versionId;
        this.parentVersionId = b.parentVersionId;
        this.attempt = b.attempt;
        this.artifactKind = b.artifactKind;
        this.artifactName = b.artifactName;
        this.mimeType = b.mimeType;
        this.resolution = b.resolution;
        this.durationSec = b.durationSec;
        this.prompt = b.prompt;
        this.model = b.model;
        this.paramsJson = b.paramsJson;
        this.status = b.status;
        this.errorMessage = b.errorMessage;
        this.startedAt = b.startedAt;
        this.finishedAt = b.finishedAt;
        this.extraJson = b.extraJson;
        this.bytes = b.bytes;
        this.localPath = b.localPath;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * One mapper is shared by all builders, for both parsing and writing extra metadata.
         */
        private static final ObjectMapper EXTRA_MAPPER = new ObjectMapper();

        /**
         * Defaults that hold when the caller never sets them.
         */
        private String source = "pipeline";
        private String projectId, projectType, projectTitle, phase, stage, taskId;
        private Long itemId;
        private String refKind, segmentId;
        private Long segmentIndex;
        private String versionId, parentVersionId;
        private long attempt = 1;
        private String artifactKind, artifactName, mimeType, resolution;
        private Double durationSec;
        private String prompt, model, paramsJson;
        private String status = "SUCCEEDED";
        private String errorMessage;
        private Long startedAt, finishedAt;
        private String extraJson;
        private byte[] bytes;
        private String localPath;

        // 调用方可逐键注入额外元数据，build() 时合并进 extraJson
        private final Map<String, Object> extraMap = new LinkedHashMap<>();

        public Builder source(String v) {
            this.source = v;
            return this;
        }

        /**
         * Sets all three ownership fields together; passing null clears the corresponding one.
         */
        public Builder project(String id, String type, String title) {
            this.projectId = id;
            this.projectType = type;
            this.projectTitle = title;
            return this;
        }

        public Builder phase(String v) {
            this.phase = v;
            return this;
        }

        public Builder stage(String v) {
            this.stage = v;
            return this;
        }

        public Builder taskId(String v) {
            this.taskId = v;
            return this;
        }

        public Builder itemId(Long v) {
            this.itemId = v;
            return this;
        }

        /**
         * Sets kind, id and index of the referenced segment together, overwriting any earlier
         * values.
         */
        public Builder ref(String refKind, String segmentId, Long segmentIndex) {
            this.refKind = refKind;
            this.segmentId = segmentId;
            this.segmentIndex = segmentIndex;
            return this;
        }

        public Builder version(String versionId, String parentVersionId) {
            this.versionId = versionId;
            this.parentVersionId = parentVersionId;
            return this;
        }

        public Builder attempt(long v) {
            this.attempt = v;
            return this;
        }

        public Builder artifactKind(String v) {
            this.artifactKind = v;
            return this;
        }

        public Builder artifactName(String v) {
            this.artifactName = v;
            return this;
        }

        public Builder mimeType(String v) {
            this.mimeType = v;
            return this;
        }

        public Builder resolution(String v) {
            this.resolution = v;
            return this;
        }

        public Builder durationSec(Double v) {
            this.durationSec = v;
            return this;
        }

        public Builder prompt(String v) {
            this.prompt = v;
            return this;
        }

        public Builder model(String v) {
            this.model = v;
            return this;
        }

        public Builder paramsJson(String v) {
            this.paramsJson = v;
            return this;
        }

        public Builder status(String v) {
            this.status = v;
            return this;
        }

        public Builder errorMessage(String v) {
            this.errorMessage = v;
            return this;
        }

        public Builder startedAt(Long v) {
            this.startedAt = v;
            return this;
        }

        public Builder finishedAt(Long v) {
            this.finishedAt = v;
            return this;
        }

        /**
         * This value becomes the base for the merge in build(); keys added through extraPut
         * replace its same-named keys.
         */
        public Builder extraJson(String v) {
            this.extraJson = v;
            return this;
        }

        public Builder bytes(byte[] v) {
            this.bytes = v;
            return this;
        }

        public Builder localPath(String v) {
            this.localPath = v;
            return this;
        }

        /** 逐键注入额外元数据；键或值为空、或值为空白文本时跳过。build() 时合并入 extraJson（覆盖同名键）。 */
        public Builder extraPut(String key, Object value) {
            if (key == null || value == null) return this;
            // The blank check applies only to CharSequence values. JsonNode values from
            // extraPutAllJson, including blank text nodes and JSON null nodes, are kept.
            if (value instanceof CharSequence cs && cs.toString().isBlank()) return this;
            // A repeated key replaces the value but keeps its first insertion position, because
            // the map is a LinkedHashMap.
            extraMap.put(key, value);
            return this;
        }

        /** 把 JSON 对象的字段逐个经 extraPut 并入 extraMap（同名键覆盖）。 */
        public Builder extraPutAllJson(String json) {
            if (json == null || json.isBlank()) return this;
            try {
                // Values are kept as JsonNode, so mergeExtra later writes them out as the same
                // JSON structure.
                JsonNode node = EXTRA_MAPPER.readTree(json);
                // Top-level arrays or scalars are ignored without error, as is unparsable text
                // caught below.
                if (node != null && node.isObject()) {
                    node.fields().forEachRemaining(e ->
                            extraPut(e.getKey(), e.getValue()));
                }
            } catch (Exception ignore) {
                // 非 JSON 不并入
            }
            return this;
        }

        public ArchiveContext build() {
            // mergeExtra rewrites this builder's extraJson and leaves extraMap in place, so a
            // second build() produces the same merged result.
            mergeExtra();
            return new ArchiveContext(this);
        }

        /** 把 extraMap 合并写入 extraJson（以原 extraJson 的字段为底，extraMap 同名覆盖）。 */
        private void mergeExtra() {
            // With no extras, extraJson is left exactly as set, even when it is not valid JSON.
            if (extraMap.isEmpty()) return;
            // Insertion order puts the base keys first, in their original order, then keys that
            // appear only in the extras.
            Map<String, Object> merged = new LinkedHashMap<>();
            // 先放入原 extraJson 字段
            if (extraJson != null && !extraJson.isBlank()) {
                // If the base is invalid JSON or not an object, it is dropped. Example: extraJson
                // "[1]" plus extraPut("a", 1) ends as {"a":1}.
                try {
                    JsonNode base = EXTRA_MAPPER.readTree(extraJson);
                    if (base != null && base.isObject()) {
                        base.fields().forEachRemaining(e ->
                                merged.put(e.getKey(), e.getValue()));
                    }
                } catch (Exception ignore) {
                    // 原值非 JSON 则不并入
                }
            }
            // Example: base {"a":1,"b":2} with extraPut("b",3) and extraPut("c","x") merges to
            // {"a":1,"b":3,"c":"x"}.
            merged.putAll(extraMap); // extraMap 同名覆盖
            try {
                // If serialization throws, extraJson keeps the value it had before the merge.
                extraJson = EXTRA_MAPPER.writeValueAsString(merged);
            } catch (Exception ignore) {
                // 序列化失败不阻塞，保持原 extraJson
            }
        }
    }
}
