/*
 * Defines the rendering contract for image grading around one eight-argument render method. It
 * takes source bytes, an edit graph, a size limit, an output format, a quality, a preview tier, an
 * optional crop and mask artifacts, and returns the encoded result with its analysis. The shorter
 * overloads fill in defaults and funnel into that method. The cache hooks do nothing by default,
 * so an implementation has to supply only contract() and the full render.
 */
package com.mivelor.server.aigc;

import java.util.Map;

/**
 * Renderer boundary for image grading. The overloads without a crop, mask
 * artifacts or cache scope delegate to the full render method.
 */
public interface ImageGradeRenderEngine {
    /** Input and output size limits. */
    int MAX_SOURCE_BYTES = 100 * 1024 * 1024;
    /**
     * The render guard rejects pixel counts above this cap before it reserves any capacity.
     */
    long MAX_SOURCE_PIXELS = 40_000_000L;
    int MAX_ARTIFACT_BYTES = 192 * 1024 * 1024;
    /**
     * One render's output: encoded bytes with their MIME type and pixel size, the analysis and
     * color-management maps, the tier and tile size used, an authoritative flag and the graph
     * hash.
     */
    record Rendered(
            byte[] bytes,
            String mimeType,
            int width,
            int height,
            Map<String, Object> analysis,
            Map<String, Object> colorManagement,
            String previewTier,
            int tileSize,
            boolean authoritative,
            String graphHash
    ) { }

    /**
     * Keys cache entries by project and working generation, while invalidateCache receives only
     * the project id.
     */
    record CacheScope(String projectId, String workingGeneration) { }

    String contract();

    Rendered render(
            byte[] source,
            ImageGradeEditGraph graph,
            int maxEdge,
            String format,
            double quality,
            String previewTier,
            ImageGradeCrop crop,
            Map<String, byte[]> maskArtifacts
    );

    /** Scope-aware render; the default ignores the scope. */
    default Rendered render(byte[] source, ImageGradeEditGraph graph, int maxEdge,
                            String format, double quality, String previewTier,
                            ImageGradeCrop crop, Map<String, byte[]> maskArtifacts,
                            CacheScope scope) {
        // The scope is dropped here, so an engine that does not override this overload renders
        // every project the same way.
        return render(source, graph, maxEdge, format, quality, previewTier, crop,
                maskArtifacts);
    }

    /** Exact render-cache lookup; returns null on a miss or when caching is unsupported. */
    default Rendered renderCached(byte[] source, ImageGradeEditGraph graph, int maxEdge,
                                  String format, double quality, String previewTier,
                                  ImageGradeCrop crop, Map<String, byte[]> maskArtifacts,
                                  CacheScope scope) {
        // With this default every lookup is a miss. cacheRendered also discards results by
        // default, so caching only takes effect once both are overridden.
        return null;
    }

    /** Stores a completed render; the default does nothing. */
    default void cacheRendered(byte[] source, ImageGradeEditGraph graph, int maxEdge,
                               String format, double quality, String previewTier,
                               ImageGradeCrop crop, Map<String, byte[]> maskArtifacts,
                               CacheScope scope, Rendered rendered) { }

    /** Drops cached renders of a project; the default does nothing. */
    default void invalidateCache(String projectId) { }

    default Rendered render(
            byte[] source,
            ImageGradeEditGraph graph,
            int maxEdge,
            String format,
            double quality,
            String previewTier,
            ImageGradeCrop crop
    ) {
        // Without masks, the artifacts become an empty immutable map rather than null.
        return render(source, graph, maxEdge, format, quality, previewTier, crop, Map.of());
    }

    default Rendered render(
            byte[] source,
            ImageGradeEditGraph graph,
            int maxEdge,
            String format,
            double quality,
            String previewTier
    ) {
        // With neither crop nor masks, the crop becomes null and the masks an empty map.
        return render(source, graph, maxEdge, format, quality, previewTier, null, Map.of());
    }

    default Rendered render(
            byte[] source,
            ImageGradeAdjustments adjustments,
            int maxEdge,
            String format,
            double quality
    ) {
        // Flat adjustments are first turned into an edit graph, then the same maxEdge rule as the
        // graph overload below picks the tier.
        return render(
                source,
                ImageGradeEditGraph.fromAdjustments(adjustments),
                maxEdge,
                format,
                quality,
                maxEdge == 0 ? "full" : "fit",
                null
        );
    }

    default Rendered render(byte[] source, ImageGradeEditGraph graph, int maxEdge, String format, double quality) {
        // A maxEdge of 0 selects the "full" tier and any other value, such as 1024, selects "fit";
        // the crop is null.
        return render(source, graph, maxEdge, format, quality, maxEdge == 0 ? "full" : "fit", null);
    }
}
