/*
 * An immutable record of a CAD build: its identifiers, source code, status, error, GLB output,
 * stats and references.
 */
package com.mivelor.server.aigc;

import java.util.List;
import java.util.Map;

public record CadBuild(
    String buildId, String hostRequestId, String sourceHash, String revisionId, long baseVersion,
    String code, String status, String error, String glb,
    Map<String, Object> stats, Map<String, Object> assembly,
    List<CadDocumentService.CadReference> references, String buildSpecHash
) {
    public CadBuild {
        // Null becomes an empty list, and List.copyOf makes references unmodifiable.
        references = references == null ? List.of() : List.copyOf(references);
    }

    public boolean terminal() {
        // Any status other than queued or running counts as terminal, null included.
        return !"queued".equals(status) && !"running".equals(status);
    }

    /**
     * Returns a copy with status, error, glb and stats replaced.
     */
    public CadBuild finish(String nextStatus, String nextError, String model, Map<String, Object> modelStats) {
        return new CadBuild(buildId, hostRequestId, sourceHash, revisionId, baseVersion, code,
            nextStatus, nextError, model, modelStats, assembly, references, buildSpecHash);
    }
}
