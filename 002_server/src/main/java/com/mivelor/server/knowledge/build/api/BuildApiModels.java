/*
 * Groups the request and response bodies of the semantic build endpoints as nested records and
 * enums. A draft request names the tables to read, and its response carries the generated docs
 * with scan and sampling summaries. An enhance request sends the current docs back with the scopes
 * to rework. A publish request sends the final docs and says whether to compile once they are
 * written.
 */
package com.mivelor.server.knowledge.build.api;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Request and response bodies of /api/v1/semantic/build (draft, enhance, publish).
 */
public final class BuildApiModels {

    /**
     * Holder of nested types only and never instantiated.
     */
    private BuildApiModels() {}

    /** LIGHT samples up to 20 rows per table; NONE builds the draft from metadata only. */
    public enum SamplingMode { LIGHT, NONE }

    /** Which docs an enhancement pass may rewrite; the orchestrator takes their lower-case names. */
    public enum EnhanceScope { PACK, TERMS, ENTITIES, METRICS, JOINS, VERIFIED_QUERIES, PLAYBOOKS, CAUSAL_TEMPLATES }

    public record BuildDraftRequest(
            @NotBlank String domain,
            String name,
            String description,
            String connectionId,
            String project,
            @NotEmpty List<String> selectedTables,
            SamplingMode samplingMode
    ) {}

    public record MetadataSummary(int tablesScanned, int columnsScanned, int partitionTables) {}

    public record PerTableSamplingResult(String table, boolean sampled, String mode, int rows, List<String> warnings) {}

    /**
     * Holds sampling counts next to one entry per table, each entry giving whether that table was
     * sampled, the mode used, its row count and its own warnings.
     */
    public record SamplingSummary(int tablesSampled, int tablesFailed, int totalRows, List<PerTableSamplingResult> perTable) {}

    public record BuildDraftResponse(
            String buildId,
            String domain,
            Map<String, Object> docs,
            MetadataSummary metadataSummary,
            SamplingSummary samplingSummary,
            List<String> warnings,
            List<String> generationLog,
            Map<String, Integer> counts
    ) {}

    /**
     * Carries the docs as the client holds them now and needs at least one scope; selectedTables
     * and the connection fields are optional here.
     */
    public record BuildEnhanceRequest(
            @NotBlank String buildId,
            @NotBlank String domain,
            String connectionId,
            String project,
            @NotEmpty Set<EnhanceScope> enhanceScope,
            @NotNull Map<String, Object> currentDocs,
            List<String> selectedTables
    ) {}

    /**
     * Three sets of scopes: those asked for, those enhanced, and those that fell back.
     */
    public record EnhancementSummary(Set<EnhanceScope> requested, Set<EnhanceScope> enhanced, Set<EnhanceScope> fallback) {}

    public record BuildEnhanceResponse(
            String buildId,
            String domain,
            Map<String, Object> docs,
            EnhancementSummary summary,
            List<String> warnings,
            List<String> logs,
            Map<String, Integer> counts
    ) {}

    /**
     * buildId is optional here, while domain and finalDocs are required; compileAfterPublish asks
     * for a compile after the files are written.
     */
    public record BuildPublishRequest(
            String buildId,
            @NotBlank String domain,
            @NotNull Map<String, Object> finalDocs,
            boolean compileAfterPublish
    ) {}

    /**
     * Reports what publishing did: whether files were written and which, whether a compile ran,
     * and where the runtime index and artifact are, with warnings and errors kept apart.
     */
    public record BuildPublishResponse(
            String buildId,
            String domain,
            boolean writeFiles,
            List<String> writtenFiles,
            boolean compiled,
            String runtimeIndexPath,
            String artifactReference,
            List<String> warnings,
            List<String> errors
    ) {}
}
