/*
 * Covers two CAD services without a running server. The first test creates a cad project in a
 * temporary workspace and previews a spec change against version 0. It expects a confirmation id,
 * a changed flag and a spec hash in the result. The second test builds ASCII STL meshes in memory
 * and checks that the print gate passes a closed tetrahedron and fails the same mesh with one face
 * removed. It also checks that a probe ray is measured against the closed mesh.
 */
package com.mivelor.server.aigc;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.workspace.WorkspaceService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CadJobsTest {

    @Test
    void specPreviewNormalizesTheSpecForConfirmation(@TempDir Path dir) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The workspace is a temp directory, so the project files created here are discarded after
        // the test.
        AigcProjectService projects = new AigcProjectService(new WorkspaceService(dir.toString()), mapper, null, null);
        String id = (String) projects.create("bracket", "cad").get("id");
        // A second WorkspaceService over the same directory sees the project the first one
        // created.
        CadDocumentService documents = new CadDocumentService(projects, new WorkspaceService(dir.toString()), mapper,
                new CadGlbValidator(mapper));

        Map<String, Object> preview = documents.previewSpec(id, 0, Map.of("schema", 2,
                "primaryDims", List.of(Map.of("name", "width", "axis", "x", "value", 40))));

        assertThat(preview.get("confirmationId")).isNotNull();
        assertThat(preview.get("changed")).isEqualTo(true);
        assertThat(((Map<?, ?>) preview.get("after")).containsKey("specHash")).isTrue();
    }

    @Test
    void printGatePassesAClosedMeshAndMeasuresProbes() {
        // A tetrahedron with outward winding, and the same with one face dropped.
        String[] faces = {"0 0 0|0 10 0|10 0 0", "0 0 0|10 0 0|0 0 10", "0 0 0|0 0 10|0 10 0", "10 0 0|0 10 0|0 0 10"};
        // The ray starts at (1, 1, 5) and points down. It meets the face on z = 0 at (1, 1, 0), 5
        // mm away, even though the direction vector has length 2.
        var probe = Map.<String, Object>of("id", "floor", "originMm", List.of(1.0, 1.0, 5.0), "direction", List.of(0, 0, -2));

        var closed = CadPrintArtifactValidator.inspect(stl(faces), null, List.of(probe));
        var open = CadPrintArtifactValidator.inspect(stl(faces[0], faces[1], faces[2]), null);

        assertThat(closed.gate().get("status")).isEqualTo("pass");
        assertThat(closed.measurements().get(0)).containsEntry("status", "hit").containsEntry("distanceMm", 5.0);
        assertThat(open.gate().get("status")).isEqualTo("fail");
        // Dropping a face must change the geometry hash.
        assertThat(open.printGeometryHash()).isNotEqualTo(closed.printGeometryHash());
    }

    /**
     * Each face is three space-separated vertices joined by |, and every facet gets a zero normal.
     */
    private static byte[] stl(String... faces) {
        StringBuilder out = new StringBuilder("solid t\n");
        for (String face : faces) {
            out.append("facet normal 0 0 0\nouter loop\n");
            for (String v : face.split("\\|")) out.append("vertex ").append(v).append('\n');
            out.append("endloop\nendfacet\n");
        }
        return out.append("endsolid t\n").toString().getBytes(StandardCharsets.US_ASCII);
    }
}
