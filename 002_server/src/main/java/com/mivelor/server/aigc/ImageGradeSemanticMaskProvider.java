/*
 * Pluggable source of semantic masks: capability() reports availability, a reason and an edge
 * limit, and generate() returns PNG mask bytes for one target with provider and model details.
 */
package com.mivelor.server.aigc;

import java.util.Map;

/** Optional provider of target-specific semantic masks. */
public interface ImageGradeSemanticMaskProvider {
    Capability capability();

    GeneratedMask generate(byte[] source, String target, int maxEdge);

    record Capability(boolean available, String provider, String reason,
                      int maxEdge) { }

    record GeneratedMask(byte[] pngBytes, String target, String provider,
                         String modelVersion, Map<String, Object> metrics) { }
}
