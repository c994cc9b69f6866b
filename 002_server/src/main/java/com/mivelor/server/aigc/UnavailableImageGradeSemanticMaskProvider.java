/*
 * Reports semantic-mask segmentation as unavailable through a Capability built from false, "none",
 * the segmentation_runtime_unavailable code and 0, and rejects every generate call with an
 * IllegalStateException carrying that same code.
 */
package com.mivelor.server.aigc;

import org.springframework.stereotype.Component;

@Component
public class UnavailableImageGradeSemanticMaskProvider implements ImageGradeSemanticMaskProvider {
    @Override
    public Capability capability() {
        return new Capability(false, "none", "segmentation_runtime_unavailable", 0);
    }

    @Override
    public GeneratedMask generate(byte[] source, String target, int maxEdge) {
        throw new IllegalStateException("segmentation_runtime_unavailable");
    }
}
