/*
 * Checks an uploaded binary glTF (GLB) model against fixed size, structure and content budgets,
 * then measures its geometry into an ordered result map. validate parses the 12-byte header and
 * exactly two chunks. It checks the JSON tree, buffer views, accessors, images, meshes, nodes and
 * scenes, then walks the default scene's node tree and feeds world-space millimetre vertices into
 * one GeometryReport. That report gathers overall and per-part bounds, signed volume and edge
 * counts. Up to 100,000 triangles it also gathers the union-find shell data that gateV2 turns into
 * a pass/fail topology verdict, and inspectTriangleSoup runs the same gate on a raw coordinate
 * array. Failed checks surface as IllegalArgumentException messages starting with "INVALID_GLB: ".
 */
package com.mivelor.server.aigc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.springframework.stereotype.Component;

/**
 * Spring bean whose only instance field is the injected mapper; per-call state lives in locals and
 * a fresh GeometryReport, and every helper is static.
 */
@Component
public final class CadGlbValidator {
    /**
     * Caps the whole file at 67,108,864 bytes; the same value bounds every declared byteLength and
     * byteOffset, so sums of two of them fit in a long.
     */
    public static final int MAX_BYTES = 64 * 1024 * 1024;
    /**
     * Counted per node instance in validate, so one mesh referenced by three nodes adds its
     * triangles three times.
     */
    public static final long MAX_TRIANGLES = 500_000;
    private static final int MAX_IMAGES = 8;
    /**
     * Budget for the summed encoded byte lengths of all image buffer views, not decoded size.
     */
    private static final long MAX_IMAGE_BYTES = 4L * 1024 * 1024;
    private static final int MAX_IMAGE_DIMENSION = 4096;
    /**
     * 4,194,304 pixels per image: 2048x2048 passes, while 4096x4096 passes the dimension cap but
     * fails here.
     */
    private static final long MAX_IMAGE_PIXELS = 4L * 1024 * 1024;
    /**
     * Summed over all images from header sizes alone, so four 2048x2048 images exactly reach the
     * limit.
     */
    private static final long MAX_TOTAL_IMAGE_PIXELS = 16L * 1024 * 1024;
    private final ObjectMapper mapper;
    /**
     * Fixed, non-axis-aligned probe direction shared by rayDistance and the RayParityIndex
     * projection.
     */
    private static final double RAY_DX = 1.0;
    private static final double RAY_DY = 0.3713906763541037;
    private static final double RAY_DZ = 0.5291289420303745;

    public CadGlbValidator(ObjectMapper mapper) { this.mapper = mapper; }

    /**
     * Returns part count, scene mesh instances, measured triangles, file size, units, bounds,
     * capped per-part bounds and the inspection block. Checks run in a fixed order because later
     * steps index arrays and read the BIN buffer using offsets and references that earlier steps
     * already bounded.
     */
    public Map<String, Object> validate(byte[] bytes) {
        // 28 bytes covers the 12-byte header plus the two 8-byte chunk headers that are read
        // before any length is trusted.
        check(bytes != null && bytes.length >= 28 && bytes.length <= MAX_BYTES, "GLB byte budget/header");
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The && chain stops at the first mismatch, so the buffer position is only relied on after
        // all three header words pass; the declared total must equal the array length exactly.
        check(b.getInt() == 0x46546C67 && b.getInt() == 2 && b.getInt() == bytes.length, "GLB2 header/length");
        int jsonLength = b.getInt();
        // After the length word, remaining counts the chunk type, JSON data and the 8-byte BIN
        // header, hence the minus 12. In a 40-byte file, for example, 24 bytes remain and
        // jsonLength may be at most 12.
        check(jsonLength > 0 && jsonLength <= 4 * 1024 * 1024 && jsonLength % 4 == 0 && jsonLength <= b.remaining() - 12 && b.getInt() == 0x4E4F534A, "JSON chunk");
        byte[] jsonBytes = new byte[jsonLength]; b.get(jsonBytes);
        int binLength = b.getInt();
        // remaining - 4 leaves only the BIN type word, so the BIN chunk must run exactly to the
        // end of the file; a third chunk or a missing BIN chunk fails. An empty BIN is allowed
        // here but later fails the buffer checks.
        check(binLength >= 0 && binLength % 4 == 0 && binLength == b.remaining() - 4 && b.getInt() == 0x004E4942, "BIN chunk/trailing chunks");
        // The slice starts at the first BIN data byte, so bufferView offsets index it directly;
        // slice() does not keep byte order, hence the second order call.
        ByteBuffer bin = b.slice().order(ByteOrder.LITTLE_ENDIAN);
        JsonNode root;
        try { root = mapper.readTree(new String(jsonBytes, StandardCharsets.UTF_8)); } catch (IOException e) { throw bad("invalid GLB JSON"); }
        check(root != null && root.isObject() && "2.0".equals(root.path("asset").path("version").asText()), "asset version");
        // Rejects nesting deeper than 64, non-finite numbers and any uri or extension key anywhere
        // in the tree before other fields are read.
        walkJson(root, 0);
        // These top-level fields may appear only as empty arrays.
        for (String f : new String[]{"animations", "skins", "cameras"}) check(!root.has(f) || root.path(f).isArray() && root.path(f).isEmpty(), f + " unsupported");
        // array() returns an empty node for a missing field, so the size check also demands that
        // buffers be present.
        JsonNode buffers = array(root, "buffers", 1); check(buffers.size() == 1, "one embedded buffer required");
        // The declared length may fall short of the BIN chunk only by padding: byteLength 1001
        // with a 1004-byte chunk passes, while 1000 fails.
        long bufferLength = integer(buffers.get(0), "byteLength", 0, MAX_BYTES); check(bufferLength <= binLength && binLength - bufferLength <= 3, "buffer length");
        // Parallel arrays indexed by bufferView number; a stride of 0 stands for tightly packed
        // data.
        JsonNode views = array(root, "bufferViews", 16384); long[] viewOffsets = new long[views.size()], viewLengths = new long[views.size()]; int[] viewStrides = new int[views.size()];
        // Each view must use buffer 0, have a non-zero length and end within the declared buffer
        // length; a given stride must be a multiple of 4 between 4 and 252.
        for (int i = 0; i < views.size(); i++) { JsonNode v = views.get(i); check(integer(v, "buffer", 0, 0) == 0, "buffer index"); viewOffsets[i] = optionalInt(v, "byteOffset", 0, MAX_BYTES); viewLengths[i] = integer(v, "byteLength", 1, MAX_BYTES); viewStrides[i] = (int) optionalInt(v, "byteStride", 0, 252); check(viewStrides[i] == 0 || viewStrides[i] >= 4 && viewStrides[i] % 4 == 0, "byteStride"); check(viewOffsets[i] + viewLengths[i] <= bufferLength, "bufferView boundary"); }
        // Runs before the accessors and returns, per material index, whether that material
        // references any texture.
        boolean[] texturedMaterials = checkImages(root, bin, viewOffsets, viewLengths);
        // componentBudget totals count times components across accessors, capping the float scan
        // below at 32 million values.
        JsonNode accessors = array(root, "accessors", 16384); Accessor[] accessorValues = new Accessor[accessors.size()]; long componentBudget = 0;
        for (int i = 0; i < accessors.size(); i++) {
            JsonNode a = accessors.get(i); check(!a.has("sparse"), "sparse accessors unsupported");
            // componentType is range-checked to 5120..5126 first; 5124 is in range but maps to -1
            // below and is rejected.
            int view = index(a, "bufferView", views.size()); int component = (int) integer(a, "componentType", 5120, 5126);
            int bytesPerComponent = component == 5123 || component == 5122 ? 2 : component == 5125 || component == 5126 ? 4 : component == 5120 || component == 5121 ? 1 : -1;
            check(bytesPerComponent > 0, "component type");
            int components = switch (a.path("type").asText()) { case "SCALAR" -> 1; case "VEC2" -> 2; case "VEC3" -> 3; case "VEC4" -> 4; default -> throw bad("accessor type"); };
            int count = (int) integer(a, "count", 1, 2_000_000);
            componentBudget += (long) count * components; check(componentBudget <= 32_000_000, "accessor scan budget");
            // Without a view stride, elements are packed back to back, e.g. 12 bytes for a float
            // VEC3.
            long off = optionalInt(a, "byteOffset", 0, MAX_BYTES); int stride = viewStrides[view] == 0 ? bytesPerComponent * components : viewStrides[view];
            // The last element's start plus one element's size must fit in the view. For a float
            // VEC3 with count 10, stride 12 and offset 0, that is 0 + 9*12 + 12 = 120 bytes. Both
            // the accessor offset and the absolute offset must be aligned to the component size.
            check(stride >= bytesPerComponent * components && off % bytesPerComponent == 0 && (viewOffsets[view] + off) % bytesPerComponent == 0 && off + (long) (count - 1) * stride + (long) bytesPerComponent * components <= viewLengths[view], "accessor boundary/alignment");
            check(!a.has("normalized") || a.get("normalized").isBoolean(), "normalized boolean required");
            // The stored offset is absolute within the BIN slice, so later reads need no view
            // lookup; it fits in an int because both parts are capped at MAX_BYTES.
            accessorValues[i] = new Accessor((int) (viewOffsets[view] + off), stride, count, component, components, a.path("normalized").asBoolean(false));
            // Reads every component of float accessors; the boundary check above keeps these reads
            // inside the view.
            if (component == 5126) for (int j = 0; j < count; j++) for (int k = 0; k < components; k++) check(Float.isFinite(bin.getFloat(accessorValues[i].offset + j * stride + k * 4)), "non-finite accessor");
        }
        JsonNode materials = array(root, "materials", 4096); JsonNode meshes = array(root, "meshes", 4096); long[] meshTriangles = new long[meshes.size()];
        // Cache of the highest index per index accessor, -1 meaning not yet scanned, so an
        // accessor shared by several primitives is scanned once.
        long[] maxIndex = new long[accessorValues.length]; Arrays.fill(maxIndex, -1);
        for (int i = 0; i < meshes.size(); i++) {
            // A mesh needs at least one primitive and may not declare morph weights.
            JsonNode mesh = meshes.get(i), primitives = array(mesh, "primitives", 4096); check(!primitives.isEmpty() && !mesh.has("weights"), "mesh primitives/morphs");
            for (JsonNode p : primitives) {
                // Mode defaults to 4 when absent, and any other mode or morph targets fail.
                check(optionalInt(p, "mode", 4, 6) == 4 && !p.has("targets"), "only triangle meshes supported");
                // A material reference is bounds-checked only when present; primitives with no
                // material are never treated as textured.
                boolean textured = p.has("material") && texturedMaterials[index(p, "material", materials.size())];
                JsonNode attrs = p.path("attributes"); check(attrs.isObject() && attrs.has("POSITION"), "POSITION required");
                int pi = ref(attrs.get("POSITION"), accessorValues.length); Accessor pos = accessorValues[pi];
                check(pos.type == 5126 && pos.components == 3, "float VEC3 POSITION required");
                check(!textured || attrs.has("TEXCOORD_0"), "textured primitive requires TEXCOORD_0");
                // Allows four attribute names, each with the POSITION count. TEXCOORD_0 needs two
                // components, either plain floats or normalized unsigned bytes or shorts, and
                // 4-byte aligned offset and stride.
                attrs.fields().forEachRemaining(e -> { check(Set.of("POSITION", "NORMAL", "TEXCOORD_0", "COLOR_0").contains(e.getKey()), "unsupported attribute"); int ai = ref(e.getValue(), accessorValues.length); Accessor a = accessorValues[ai]; check(a.count == pos.count, "attribute count mismatch"); if ("TEXCOORD_0".equals(e.getKey())) { check(a.components == 2 && ((a.type == 5126 && !a.normalized) || ((a.type == 5121 || a.type == 5123) && a.normalized)), "TEXCOORD_0 type/normalization"); check(a.offset % 4 == 0 && a.stride % 4 == 0 && optionalInt(accessors.get(ai), "byteOffset", 0, MAX_BYTES) % 4 == 0, "TEXCOORD_0 vertex alignment"); } });
                int vertexCount = pos.count;
                // Index accessors must be unsigned scalars, and their count replaces the vertex
                // count. The highest index must be below the POSITION count: with 8 positions, an
                // index of 8 fails.
                if (p.has("indices")) { int ii = index(p, "indices", accessorValues.length); Accessor ix = accessorValues[ii]; check(ix.components == 1 && (ix.type == 5121 || ix.type == 5123 || ix.type == 5125), "index type"); vertexCount = ix.count; if (maxIndex[ii] < 0) { long highest = 0; for (int j = 0; j < vertexCount; j++) { int at = ix.offset + j * ix.stride; long v = switch (ix.type) { case 5125 -> Integer.toUnsignedLong(bin.getInt(at)); case 5123 -> Short.toUnsignedInt(bin.getShort(at)); default -> Byte.toUnsignedInt(bin.get(at)); }; highest = Math.max(highest, v); } maxIndex[ii] = highest; } check(maxIndex[ii] < pos.count, "index exceeds POSITION count"); }
                // 36 indices make 12 triangles, and 35 fail; without indices the POSITION count
                // must itself be a multiple of three.
                check(vertexCount % 3 == 0, "triangle index count"); meshTriangles[i] += vertexCount / 3;
            }
        }
        // marks drives the cycle check in visit: 0 unvisited, 1 on the current path, 2 finished.
        JsonNode nodes = array(root, "nodes", 4096); int[] parentCount = new int[nodes.size()], marks = new int[nodes.size()]; long triangles = 0; int meshCount = 0;
        // Checks transform arrays for length and numeric entries so localTransform can read them
        // directly. Triangles are summed over every node with a mesh, including nodes outside any
        // scene. Each child may have only one parent and may not be its own child.
        for (int i = 0; i < nodes.size(); i++) { JsonNode n = nodes.get(i); check(!n.has("skin") && !n.has("camera") && !n.has("weights"), "unsupported node"); for (String field : new String[]{"matrix", "translation", "rotation", "scale"}) if (n.has(field)) { int expected = switch (field) { case "matrix" -> 16; case "rotation" -> 4; default -> 3; }; check(n.get(field).isArray() && n.get(field).size() == expected, "node transform"); for (JsonNode number : n.get(field)) check(number.isNumber(), "numeric transform required"); } if (n.has("mesh")) { triangles += meshTriangles[index(n, "mesh", meshes.size())]; meshCount++; } for (JsonNode c : array(n, "children", 4096)) { int child = ref(c, nodes.size()); check(child != i && ++parentCount[child] == 1, "node cycle/multiple parents"); } }
        // Starting from every node catches cycles that no scene reaches; with at most one parent
        // per node, an acyclic result is a forest.
        for (int i = 0; i < nodes.size(); i++) visit(i, nodes, marks, 0);
        // scene is optional but must be a valid index when present.
        JsonNode scenes = array(root, "scenes", 64); check(!scenes.isEmpty(), "scene required"); if (root.has("scene")) index(root, "scene", scenes.size());
        // Within one scene, roots must be distinct and have no parent.
        for (JsonNode s : scenes) { Set<Integer> roots = new HashSet<>(); for (JsonNode nr : array(s, "nodes", 4096)) { int n = ref(nr, nodes.size()); check(parentCount[n] == 0 && roots.add(n), "scene root"); } }
        // Checked against the all-nodes total, which is at least as large as what the default
        // scene will measure.
        check(meshCount > 0 && triangles > 0 && triangles <= MAX_TRIANGLES, "triangle/mesh budget");
        JsonNode defaultScene = scenes.get(root.has("scene") ? index(root, "scene", scenes.size()) : 0);
        GeometryReport geometry = new GeometryReport();
        geometry.edgeParity = triangles <= 100_000; // edge and shell topology is only tracked up to 100000 triangles
        // Arrays are sized from the all-nodes triangle total. The scene walk visits each node at
        // most once, so triId never passes that size. Each triangle starts as its own union-find
        // root.
        if (geometry.edgeParity) { geometry.shellParent = new int[(int) triangles]; geometry.triVolume = new double[(int) triangles]; geometry.gateSoup = new double[(int) triangles * 9]; for (int i = 0; i < geometry.shellParent.length; i++) geometry.shellParent[i] = i; }
        // Each root starts from the identity transform with no inherited part id.
        for (JsonNode nr : array(defaultScene, "nodes", 4096)) measureNode(ref(nr, nodes.size()), nodes, meshes, accessorValues, bin, identity(), "", geometry);
        // The default scene must place at least one mesh; otherwise the report bounds would be
        // empty.
        check(geometry.meshes > 0, "scene mesh required");
        Map<String, Object> out = new LinkedHashMap<>(); out.put("parts", geometry.parts.size()); out.put("meshes", geometry.meshes); out.put("triangles", geometry.triangles); out.put("bytes", bytes.length); out.put("units", "mm"); out.put("bounds", geometry.bounds.value());
        Map<String, Object> partBounds = new LinkedHashMap<>(); int nameChars = 0;
        // Keeps at most 64 entries and 4096 total name characters; an entry that would overflow is
        // skipped, but a later shorter name can still fit.
        for (var e : geometry.parts.entrySet()) if (partBounds.size() < 64 && nameChars + e.getKey().length() <= 4096) { partBounds.put(e.getKey(), e.getValue().value()); nameChars += e.getKey().length(); }
        // Number of parts left out of partBounds.
        out.put("partBounds", partBounds); out.put("partBoundsTruncated", geometry.parts.size() - partBounds.size());
        out.put("inspection", inspection(geometry));
        return out;
    }

    /** Applies the v2 topology/volume gate to a raw triangle soup (nine coordinates per triangle). */
    public static Map<String, Object> inspectTriangleSoup(double[] soup) {
        // Needs a non-empty array of whole triangles, nine coordinates each.
        check(soup != null && soup.length > 0 && soup.length % 9 == 0, "print_triangle_soup_shape");
        long count = soup.length / 9;
        check(count <= MAX_TRIANGLES, "print_triangle_budget");
        for (double value : soup) check(Double.isFinite(value), "print_non_finite_vertex");
        // Between 100,000 and 500,000 triangles the soup is accepted but not gated, and an unknown
        // status is returned instead.
        if (count > 100_000) {
            Map<String, Object> skipped = new LinkedHashMap<>();
            skipped.put("status", "unknown");
            skipped.put("skippedReason", "triangle_budget_100000");
            skipped.put("triangleCount", count);
            skipped.put("selfIntersection", "unknown");
            return skipped;
        }
        GeometryReport report = new GeometryReport();
        report.edgeParity = true;
        report.shellParent = new int[(int) count];
        report.triVolume = new double[(int) count];
        report.gateSoup = new double[(int) count * 9];
        for (int i = 0; i < report.shellParent.length; i++) report.shellParent[i] = i;
        // Triangles go into the gate in the given vertex order with no transform or scaling
        // applied.
        for (int t = 0; t < count; t++) { int o = t * 9; accumulateGateTriangle(report, new double[]{soup[o], soup[o + 1], soup[o + 2]}, new double[]{soup[o + 3], soup[o + 4], soup[o + 5]}, new double[]{soup[o + 6], soup[o + 7], soup[o + 8]}); }
        return gateV2(report);
    }

    private static Map<String, Object> inspection(GeometryReport report) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Summed over every measured triangle whether or not edge parity was tracked.
        result.put("signedVolumeMm3", report.volume);
        result.put("edgeParityComputed", report.edgeParity);
        if (!report.edgeParity) result.put("edgeParitySkippedReason", "triangle_budget_100000");
        Map<String, Object> shells = new LinkedHashMap<>(); int name = 0;
        // partEdges is filled only while edgeParity is on, so this loop is empty above 100,000
        // triangles.
        for (var e : report.partEdges.entrySet()) {
            // Same 64-entry and 4096-character caps as partBounds, with over-budget names skipped.
            if (shells.size() >= 64 || name + e.getKey().length() > 4096) continue; name += e.getKey().length();
            long open = 0, nonManifold = 0;
            // An edge used once is open, and more than twice is non-manifold; in a closed cube
            // every edge count is 2.
            for (int c : e.getValue().values()) { if (c == 1) open++; else if (c > 2) nonManifold++; }
            Map<String, Object> shell = new LinkedHashMap<>(); shell.put("openEdges", open); shell.put("nonManifoldEdges", nonManifold); shell.put("signedVolumeMm3", report.partVolumes.getOrDefault(e.getKey(), 0d)); shells.put(e.getKey(), shell);
        }
        result.put("shells", shells); result.put("shellsTruncated", report.partEdges.size() - shells.size());
        result.put("gateV2", report.edgeParity ? gateV2(report) : Map.of("skipped", "triangle_budget_100000"));
        List<Map<String, Object>> overlaps = new ArrayList<>();
        ArrayList<Map.Entry<String, Bounds>> entries = new ArrayList<>(report.parts.entrySet());
        // Compares each part pair once in insertion order and stops after 32 overlaps.
        for (int i = 0; i < entries.size() && overlaps.size() < 32; i++) for (int j = i + 1; j < entries.size() && overlaps.size() < 32; j++) {
            Bounds a = entries.get(i).getValue(), b = entries.get(j).getValue();
            // Per-axis overlap length: boxes spanning x 0..10 and 5..20 give dx = 5, and negative
            // values mean the boxes are apart on that axis.
            double dx = Math.min(a.max[0], b.max[0]) - Math.max(a.min[0], b.min[0]);
            double dy = Math.min(a.max[1], b.max[1]) - Math.max(a.min[1], b.min[1]);
            double dz = Math.min(a.max[2], b.max[2]) - Math.max(a.min[2], b.min[2]);
            // The boxes must overlap by more than 0.001 mm on all three axes; the reported figure
            // is box intersection volume, not solid overlap.
            if (dx > 1e-3 && dy > 1e-3 && dz > 1e-3) overlaps.add(Map.of("a", entries.get(i).getKey(), "b", entries.get(j).getKey(), "aabbOverlapMm3", dx * dy * dz));
        }
        result.put("partOverlapAabb", overlaps); result.put("overlapHeuristic", "aabb_only_not_exact_intersection");
        result.put("unverified", List.of("appearance", "wall_thickness", "exact_intersection", "assembly_watertightness(overlap of shells is allowed)", "manufacturing_tolerance"));
        return result;
    }

    /**
     * Recursive depth-first walk from one scene root. It carries the accumulated world matrix and
     * the nearest ancestor's partId, and adds every triangle to the shared report.
     */
    private static void measureNode(int index, JsonNode nodes, JsonNode meshes, Accessor[] accessors, ByteBuffer bin,
                               double[] parent, String inheritedPart, GeometryReport report) {
        JsonNode node = nodes.get(index); double[] world = multiply(parent, localTransform(node));
        // A node without a non-blank extras.partId inherits the part of its parent.
        String part = node.path("extras").path("partId").asText(""); if (part.isBlank()) part = inheritedPart;
        if (node.has("mesh")) {
            // A negative determinant means the transform mirrors geometry. Swapping the second and
            // third vertices keeps the winding, and so the volume sign and edge directions, as
            // authored.
            report.meshes++; Bounds bounds = part.isBlank() ? null : report.parts.computeIfAbsent(part, ignored -> new Bounds()); boolean mirrored = determinant3(world) < 0;
            // These direct lookups are unchecked here and rely on validate having already bounded
            // every mesh, POSITION and index reference.
            for (JsonNode primitive : meshes.get(node.get("mesh").intValue()).get("primitives")) {
                Accessor position = accessors[primitive.get("attributes").get("POSITION").intValue()];
                Accessor indices = primitive.has("indices") ? accessors[primitive.get("indices").intValue()] : null;
                int vertices = indices == null ? position.count : indices.count; report.triangles += vertices / 3;
                for (int i = 0; i + 2 < vertices; i += 3) {
                    double[] a = vertexAt(bin, position, indices, i, world);
                    double[] b = vertexAt(bin, position, indices, mirrored ? i + 2 : i + 1, world);
                    double[] c = vertexAt(bin, position, indices, mirrored ? i + 1 : i + 2, world);
                    for (double[] v : new double[][]{a, b, c}) {
                        report.bounds.include(v[0], v[1], v[2]);
                        if (bounds != null) bounds.include(v[0], v[1], v[2]);
                    }
                    // Sum of signed tetrahedra against the origin: an outward-wound closed surface
                    // gives its enclosed volume as a positive number.
                    report.volume += signedTetra(a, b, c);
                    if (report.edgeParity) {
                        // Triangles without a part are grouped under one shared name for edge and
                        // volume tallies.
                        String name = part.isBlank() ? "(unassigned)" : part;
                        report.partVolumes.merge(name, signedTetra(a, b, c), Double::sum);
                        Map<String, Integer> edges = report.partEdges.computeIfAbsent(name, ignored -> new HashMap<>());
                        edgeCount(edges, a, b); edgeCount(edges, b, c); edgeCount(edges, c, a);
                        accumulateGateTriangle(report, a, b, c);
                    }
                }
            }
        }
        // Children receive this node's world matrix and resolved part id; validate's node checks
        // keep this recursion within 128 levels.
        for (JsonNode child : array(node, "children", 4096)) measureNode(child.intValue(), nodes, meshes, accessors, bin, world, part, report);
    }

    /** v2 gate accumulation: per-triangle signed volume, degenerate triangles, and global edge topology for
        shell components, watertightness, orientation, and non-manifold vertices. */
    private static void accumulateGateTriangle(GeometryReport report, double[] a, double[] b, double[] c) {
        // Triangle ids are assigned in arrival order and index triVolume, gateSoup, shellParent
        // and triEdgeKeys.
        int t = report.triId++;
        report.triVolume[t] = signedTetra(a, b, c);
        double[] flat = {a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2]};
        System.arraycopy(flat, 0, report.gateSoup, t * 9, 9);
        // Vertices are matched by quantised position, so equal corners from different primitives
        // or meshes share edges.
        String ka = vertexKey(a), kb = vertexKey(b), kc = vertexKey(c);
        double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        double crx = uy * vz - uz * vy, cry = uz * vx - ux * vz, crz = ux * vy - uy * vx;
        // Degenerate when two corners share a key or the cross product's squared length is under
        // 1e-12, i.e. area below 5e-7.
        if (ka.equals(kb) || kb.equals(kc) || ka.equals(kc) || crx * crx + cry * cry + crz * crz < 1e-12)
            report.degenerate++;
        String[] vk = {ka, kb, kc};
        for (String k : vk) report.vertTris.computeIfAbsent(k, x -> new ArrayList<>()).add(t);
        String[] ek = new String[3];
        for (int e = 0; e < 3; e++) {
            String p = vk[e], q = vk[(e + 1) % 3];
            // The undirected edge key puts the smaller vertex key first so both neighbours of an
            // edge build the same string.
            String full = p.compareTo(q) <= 0 ? p + "|" + q : q + "|" + p;
            ek[e] = full;
            // dc[0] counts uses and dc[1] the uses that run from smaller to larger key; two
            // consistently wound neighbours traverse the edge in opposite directions, leaving
            // dc[1] at 1.
            int[] dc = report.dirEdges.computeIfAbsent(full, x -> new int[2]);
            dc[0]++;
            if (p.compareTo(q) <= 0) dc[1]++;
            List<Integer> tris = report.edgeTris.computeIfAbsent(full, x -> new ArrayList<>());
            // Joins this triangle with the first triangle already on the edge, so shells become
            // the sets of triangles linked through shared edges.
            if (!tris.isEmpty()) union(report.shellParent, t, tris.get(0));
            tris.add(t);
        }
        report.triEdgeKeys.add(ek);
    }

    /**
     * Determinant of the upper-left 3x3 of a column-major 4x4 matrix.
     */
    private static double determinant3(double[] m) {
        return m[0] * (m[5] * m[10] - m[6] * m[9]) - m[4] * (m[1] * m[10] - m[2] * m[9])
                + m[8] * (m[1] * m[6] - m[2] * m[5]);
    }

    /**
     * a · (b × c) / 6: for a=(1,0,0), b=(0,1,0) and c=(0,0,1) this is 1/6, and swapping b and c
     * flips the sign.
     */
    private static double signedTetra(double[] a, double[] b, double[] c) {
        double x = b[1] * c[2] - b[2] * c[1], y = b[2] * c[0] - b[0] * c[2], z = b[0] * c[1] - b[1] * c[0];
        return (a[0] * x + a[1] * y + a[2] * z) / 6.0;
    }

    /**
     * Per-part undirected edge tally, keyed the same way as the gate's edge keys.
     */
    private static void edgeCount(Map<String, Integer> edges, double[] a, double[] b) {
        String ka = vertexKey(a), kb = vertexKey(b); String key = ka.compareTo(kb) <= 0 ? ka + "|" + kb : kb + "|" + ka;
        edges.merge(key, 1, Integer::sum);
    }

    /**
     * Resolves an optional index, reads three little-endian floats at that vertex and applies the
     * column-major affine transform. It then multiplies by 1000, matching the "mm" units that
     * validate reports: a model-space x of 0.25 with identity becomes 250.
     */
    private static double[] vertexAt(ByteBuffer bin, Accessor position, Accessor indices, int vertex, double[] world) {
        int rawIndex = vertex;
        if (indices != null) { int at = indices.offset + vertex * indices.stride; rawIndex = switch (indices.type) { case 5125 -> bin.getInt(at); case 5123 -> Short.toUnsignedInt(bin.getShort(at)); default -> Byte.toUnsignedInt(bin.get(at)); }; }
        int at = position.offset + rawIndex * position.stride; double x = bin.getFloat(at), y = bin.getFloat(at + 4), z = bin.getFloat(at + 8);
        return new double[]{1000 * (world[0] * x + world[4] * y + world[8] * z + world[12]),
                1000 * (world[1] * x + world[5] * y + world[9] * z + world[13]),
                1000 * (world[2] * x + world[6] * y + world[10] * z + world[14])};
    }

    /**
     * Rounds each coordinate to steps of 1e-4: 1.23456 becomes 12346. Nearly equal points merge,
     * but two points straddling a rounding boundary do not.
     */
    private static String vertexKey(double[] v) { return Math.round(v[0] * 10000) + "," + Math.round(v[1] * 10000) + "," + Math.round(v[2] * 10000); }

    /**
     * Mutable accumulator for one measurement pass. bounds, parts, meshes, triangles and volume
     * are always filled. The per-part edge maps and the gate arrays and maps (shellParent,
     * triVolume, gateSoup, dirEdges, edgeTris, vertTris, triEdgeKeys) are filled only when
     * edgeParity is on.
     */
    private static final class GeometryReport { private final Bounds bounds = new Bounds(); private final Map<String, Bounds> parts = new LinkedHashMap<>(); private int meshes; private long triangles; private double volume; private boolean edgeParity; private final Map<String, Double> partVolumes = new LinkedHashMap<>(); private final Map<String, Map<String, Integer>> partEdges = new HashMap<>(); private int triId; private int[] shellParent; private double[] triVolume; private double[] gateSoup; private long degenerate; private final Map<String, int[]> dirEdges = new HashMap<>(); private final Map<String, List<Integer>> edgeTris = new HashMap<>(); private final Map<String, List<Integer>> vertTris = new HashMap<>(); private final List<String[]> triEdgeKeys = new ArrayList<>(); }

    private static double[] identity() { return new double[]{1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1}; }

    /**
     * Builds the node's column-major local matrix, either from an explicit matrix or from
     * translation times rotation times scale, with missing TRS parts defaulting to identity.
     */
    private static double[] localTransform(JsonNode node) {
        // Entries 3, 7 and 11 form the bottom row, so the matrix must be affine with no projective
        // part.
        if (node.has("matrix")) { check(!node.has("translation") && !node.has("rotation") && !node.has("scale"), "matrix and TRS are exclusive"); double[] m = new double[16]; for (int i = 0; i < 16; i++) m[i] = node.get("matrix").get(i).doubleValue(); check(m[3] == 0 && m[7] == 0 && m[11] == 0 && m[15] == 1, "affine node matrix required"); return m; }
        double x = component(node, "rotation", 0, 0), y = component(node, "rotation", 1, 0), z = component(node, "rotation", 2, 0), w = component(node, "rotation", 3, 1);
        // The quaternion length must be within 1e-4 of 1, because the matrix formula below assumes
        // a unit rotation.
        check(Math.abs(Math.hypot(Math.hypot(x, y), Math.hypot(z, w)) - 1) <= 1e-4, "unit node quaternion required");
        double sx = component(node, "scale", 0, 1), sy = component(node, "scale", 1, 1), sz = component(node, "scale", 2, 1);
        double[] m = identity();
        // Each rotation column is multiplied by its axis scale, which gives rotation times scale
        // in the upper 3x3.
        m[0] = (1 - 2 * (y * y + z * z)) * sx; m[1] = 2 * (x * y + z * w) * sx; m[2] = 2 * (x * z - y * w) * sx;
        m[4] = 2 * (x * y - z * w) * sy; m[5] = (1 - 2 * (x * x + z * z)) * sy; m[6] = 2 * (y * z + x * w) * sy;
        m[8] = 2 * (x * z + y * w) * sz; m[9] = 2 * (y * z - x * w) * sz; m[10] = (1 - 2 * (x * x + y * y)) * sz;
        for (int i = 0; i < 3; i++) m[12 + i] = component(node, "translation", i, 0);
        return m;
    }

    /**
     * Reads one entry of a transform array; validate has already checked its length and that it is
     * numeric.
     */
    private static double component(JsonNode node, String field, int i, double fallback) { return node.has(field) ? node.get(field).get(i).doubleValue() : fallback; }

    private static double[] multiply(double[] a, double[] b) {
        double[] result = new double[16];
        // Column-major product a·b, so child points are transformed locally first; every entry
        // must be finite, which stops overflow from large scales building up along deep chains.
        for (int column = 0; column < 4; column++) for (int row = 0; row < 4; row++) { for (int k = 0; k < 4; k++) result[column * 4 + row] += a[k * 4 + row] * b[column * 4 + k]; check(Double.isFinite(result[column * 4 + row]), "non-finite world transform"); }
        return result;
    }

    /**
     * Checks images, samplers, textures and material texture references, and returns which
     * materials are textured. Header-only passes over all images enforce the pixel budgets before
     * any full decode.
     */
    private boolean[] checkImages(JsonNode root, ByteBuffer bin, long[] viewOffsets, long[] viewLengths) {
        JsonNode images = array(root, "images", MAX_IMAGES), samplers = array(root, "samplers", MAX_IMAGES), textures = array(root, "textures", MAX_IMAGES);
        int[] imageViews = new int[images.size()]; long imageBytes = 0;
        for (int i = 0; i < images.size(); i++) {
            JsonNode image = images.get(i); check(image.isObject(), "image object required"); JsonNode mime = image.path("mimeType");
            check(mime.isTextual() && ("image/png".equals(mime.textValue()) || "image/jpeg".equals(mime.textValue())), "image mimeType must be png/jpeg; WebP/extensions unsupported");
            // Encoded byte totals accumulate per image, so the budget fails on the first image
            // that pushes the sum past 4 MiB.
            imageViews[i] = index(image, "bufferView", viewLengths.length); imageBytes += viewLengths[imageViews[i]]; check(imageBytes <= MAX_IMAGE_BYTES, "image bytes budget");
        }
        for (JsonNode sampler : samplers) check(sampler.isObject(), "sampler object required");
        // Each texture needs a valid image source, and a sampler only when one is given.
        for (JsonNode texture : textures) { check(texture.isObject(), "texture object required"); index(texture, "source", images.size()); if (texture.has("sampler")) index(texture, "sampler", samplers.size()); }
        JsonNode materials = array(root, "materials", 4096); boolean[] textured = new boolean[materials.size()];
        for (int i = 0; i < materials.size(); i++) {
            JsonNode material = materials.get(i); check(material.isObject(), "material object required"); JsonNode pbr = material.path("pbrMetallicRoughness");
            check(pbr.isMissingNode() || pbr.isObject(), "pbrMetallicRoughness object required");
            for (JsonNode texRef : new JsonNode[]{pbr.path("baseColorTexture"), pbr.path("metallicRoughnessTexture"), material.path("normalTexture"), material.path("occlusionTexture"), material.path("emissiveTexture")})
                if (!texRef.isMissingNode()) { check(texRef.isObject(), "material textureInfo object required"); index(texRef, "index", textures.size()); check(optionalInt(texRef, "texCoord", 0, 0) == 0, "only texCoord 0 supported"); textured[i] = true; }
        }
        byte[][] encodedImages = new byte[images.size()][];
        long totalPixels = 0;
        // Copies each image through a duplicate so the shared BIN buffer's position is untouched.
        // Header sizes are summed first, so the total-pixel budget is checked before any image is
        // fully decoded.
        for (int i = 0; i < images.size(); i++) { int view = imageViews[i]; encodedImages[i] = new byte[(int) viewLengths[view]]; bin.duplicate().position((int) viewOffsets[view]).get(encodedImages[i]); totalPixels += checkImage(encodedImages[i], images.get(i).get("mimeType").textValue(), false); check(totalPixels <= MAX_TOTAL_IMAGE_PIXELS, "total image pixels budget"); }
        // Second pass decodes every image in full, now that all header budgets have passed.
        for (int i = 0; i < images.size(); i++) checkImage(encodedImages[i], images.get(i).get("mimeType").textValue(), true);
        return textured;
    }

    /**
     * Returns the header-reported pixel count. With decodePixels it also decodes the image and
     * requires the decoded size to match the header.
     */
    private static long checkImage(byte[] bytes, String mime, boolean decodePixels) {
        boolean png = "image/png".equals(mime);
        // The leading signature bytes must match the declared mime type.
        check(png ? bytes.length >= 8 && bytes[0] == -119 && bytes[1] == 80 && bytes[2] == 78 && bytes[3] == 71 && bytes[4] == 13 && bytes[5] == 10 && bytes[6] == 26 && bytes[7] == 10 : bytes.length >= 3 && bytes[0] == -1 && bytes[1] == -40 && bytes[2] == -1, "image mimeType/signature mismatch");
        if (png) {
            ByteBuffer chunks = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN); int offset = 8; boolean ended = false;
            // Walks PNG chunks of length plus 12 bytes (length, type, data, CRC). Each length must
            // fit in what remains, and the walk must reach a zero-length terminating chunk.
            while (offset <= bytes.length - 12) { int length = chunks.getInt(offset); check(length >= 0 && length <= bytes.length - offset - 12, "invalid image data"); if (chunks.getInt(offset + 4) == 0x49454E44) { check(length == 0, "invalid image data"); ended = true; break; } offset += length + 12; }
            check(ended, "invalid image data");
        } else check(bytes.length >= 4 && bytes[bytes.length - 2] == -1 && bytes[bytes.length - 1] == -39, "invalid image data");
        try (MemoryCacheImageInputStream stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(png ? "png" : "jpeg"); check(readers.hasNext(), "image decoder unavailable");
            ImageReader reader = readers.next();
            try {
                // Any decoder warning becomes a rejection instead of being logged and ignored.
                reader.setInput(stream, true, true); reader.addIIOReadWarningListener((ignored, warning) -> { throw bad("image decode warning"); });
                // Width and height come from the header, so oversized images fail before pixel
                // memory is allocated.
                int width = reader.getWidth(0), height = reader.getHeight(0);
                check(width > 0 && height > 0 && width <= MAX_IMAGE_DIMENSION && height <= MAX_IMAGE_DIMENSION, "image dimensions budget");
                long pixels = (long) width * height; check(pixels <= MAX_IMAGE_PIXELS, "image pixels budget");
                if (decodePixels) { BufferedImage image = reader.read(0); try { check(image != null && image.getWidth() == width && image.getHeight() == height, "image decode dimensions"); } finally { if (image != null) image.flush(); } }
                return pixels;
            } finally { reader.dispose(); }
        } catch (IOException | RuntimeException e) { if (e instanceof IllegalArgumentException a && a.getMessage() != null && a.getMessage().startsWith("INVALID_GLB:")) throw a; throw bad("invalid image data"); }
    }

    /**
     * Recursive scan of the whole JSON tree; depth 0 is the root object.
     */
    private static void walkJson(JsonNode node, int depth) {
        check(depth <= 64, "JSON depth"); if (node.isNumber()) check(Double.isFinite(node.doubleValue()), "non-finite JSON");
        // Forbidden keys are rejected at any depth, including inside extras.
        if (node.isObject()) node.fields().forEachRemaining(e -> { check(!Set.of("uri", "extensions", "extensionsUsed", "extensionsRequired").contains(e.getKey()), "external URI/extensions forbidden"); walkJson(e.getValue(), depth + 1); });
        else if (node.isArray()) node.forEach(v -> walkJson(v, depth + 1));
    }

    /**
     * Depth-first cycle check. Meeting a node marked 1 means it is already on the current path,
     * while nodes marked 2 are skipped. Paths longer than 128 links also fail.
     */
    private static void visit(int node, JsonNode nodes, int[] marks, int depth) { check(depth <= 128 && marks[node] != 1, "node depth/cycle"); if (marks[node] == 2) return; marks[node] = 1; for (JsonNode c : array(nodes.get(node), "children", 4096)) visit(ref(c, nodes.size()), nodes, marks, depth + 1); marks[node] = 2; }
    /**
     * A missing field reads as an empty array; a present field, even JSON null, must be an array
     * no longer than max.
     */
    private static JsonNode array(JsonNode n, String field, int max) { JsonNode v = n.path(field); if (v.isMissingNode()) return JsonNodeFactory.instance.arrayNode(); check(v.isArray() && v.size() <= max, field + " array/budget"); return v; }
    /**
     * Requires an integral JSON number within the inclusive range; floating values such as 2.0
     * fail.
     */
    private static long integer(JsonNode n, String field, long min, long max) { JsonNode v = n.path(field); check(v.isIntegralNumber() && v.canConvertToLong() && v.longValue() >= min && v.longValue() <= max, "integer " + field); return v.longValue(); }
    /**
     * A present value must be at least 0, not at least the fallback: mode 0 is read and then
     * rejected by the caller.
     */
    private static long optionalInt(JsonNode n, String field, long fallback, long max) { return n.has(field) ? integer(n, field, 0, max) : fallback; }
    private static int index(JsonNode n, String field, int size) { return ref(n.path(field), size); }
    /**
     * Checks a JSON value as an index into a list of the given size; null or non-integral values
     * fail.
     */
    private static int ref(JsonNode n, int size) { check(n != null && n.isIntegralNumber() && n.canConvertToInt() && n.intValue() >= 0 && n.intValue() < size, "reference boundary"); return n.intValue(); }
    private static void check(boolean condition, String reason) { if (!condition) throw bad(reason); }
    /**
     * Starts with inverted infinities, so value() on a box with no points yields non-finite sizes
     * and fails. include rejects non-finite world positions.
     */
    private static final class Bounds { private final double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY}, max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY}; private void include(double x, double y, double z) { check(Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z), "non-finite world position"); min[0] = Math.min(min[0], x); max[0] = Math.max(max[0], x); min[1] = Math.min(min[1], y); max[1] = Math.max(max[1], y); min[2] = Math.min(min[2], z); max[2] = Math.max(max[2], z); } private Map<String, Object> value() { double[] size = {max[0] - min[0], max[1] - min[1], max[2] - min[2]}; for (double s : size) check(Double.isFinite(s), "non-finite bounds"); return Map.of("min", List.of(min[0], min[1], min[2]), "max", List.of(max[0], max[1], max[2]), "size", List.of(size[0], size[1], size[2])); } }
    private static IllegalArgumentException bad(String reason) { return new IllegalArgumentException("INVALID_GLB: " + reason); }

    /** Ray/triangle intersection along the fixed ray direction; returns the signed distance or NaN on a miss. */
    private static double rayDistance(double[] soup, int o, double ox, double oy, double oz) {
        // Two triangle edges from the first vertex, in the nine-coordinate layout of gateSoup.
        double ax = soup[o + 3] - soup[o], ay = soup[o + 4] - soup[o + 1], az = soup[o + 5] - soup[o + 2];
        double bx = soup[o + 6] - soup[o], by = soup[o + 7] - soup[o + 1], bz = soup[o + 8] - soup[o + 2];
        double px = RAY_DY * bz - RAY_DZ * by, py = RAY_DZ * bx - RAY_DX * bz, pz = RAY_DX * by - RAY_DY * bx;
        // A determinant near zero means the ray runs parallel to the triangle's plane.
        double det = ax * px + ay * py + az * pz; if (Math.abs(det) < 1e-12) return Double.NaN;
        double inv = 1 / det; double tx = ox - soup[o], ty = oy - soup[o + 1], tz = oz - soup[o + 2];
        // u and v are barycentric coordinates and must lie inside the triangle.
        double u = (tx * px + ty * py + tz * pz) * inv; if (u < 0 || u > 1) return Double.NaN;
        double qx = ty * az - tz * ay, qy = tz * ax - tx * az, qz = tx * ay - ty * ax;
        double v = (RAY_DX * qx + RAY_DY * qy + RAY_DZ * qz) * inv; if (v < 0 || u + v > 1) return Double.NaN;
        // Distance along the unnormalised direction; it is negative for hits behind the origin,
        // which the caller discards.
        return (bx * qx + by * qy + bz * qz) * inv;
    }

    /**
     * Sorts the distances and merges hits within a relative 1e-7 of the last counted one. A ray
     * crossing the edge shared by two triangles then counts once, and an odd count means the
     * origin is inside.
     */
    private static boolean oddCrossings(java.util.List<Double> hits) {
        hits.sort(Double::compareTo);
        int crossings = 0; double last = Double.NEGATIVE_INFINITY;
        for (double h : hits) { if (Math.abs(h - last) <= 1e-7 * Math.max(1.0, Math.abs(h))) continue; last = h; crossings++; }
        return crossings % 2 == 1;
    }

    /** Uniform-grid projection into the fixed ray basis so containment probes test only candidate triangles. */
    private static final class RayParityIndex {
        /**
         * Both basis vectors have a zero dot product with the ray direction, so every point on one
         * probe ray projects to the same (u, v) and one grid cell holds all candidate triangles.
         */
        private static final double E1X = 0.3713906763541037, E1Y = -1.0;
        private static final double E2X = 0.5291289420303745, E2Y = 0.19651355565919212, E2Z = -1.1379310344827587;
        private static final int MAX_CELLS_PER_AXIS = 1024;
        /**
         * triShell maps each triangle to its indexed shell root, or -1 when it is excluded;
         * cellStart and cellTris form a compressed list of triangles per cell.
         */
        private final double[] soup; private final int[] triShell; private final Map<Integer, Bounds> shellBounds;
        private final double minU, maxU, minV, maxV; private final int n; private final int[] cellStart, cellTris;

        /**
         * Indexes only closed shells with positive volume, and returns null when none exist so
         * callers can skip probing.
         */
        static RayParityIndex overSolidShells(GeometryReport report, Map<Integer, Double> shellVolume,
                Map<Integer, Long> shellOpen, Map<Integer, Bounds> shellBounds) {
            int[] triShell = new int[report.triId]; boolean any = false;
            for (int t = 0; t < report.triId; t++) {
                int root = find(report.shellParent, t);
                // Every root is present in shellVolume because gateV2 adds each triangle's volume
                // to its root before building the index.
                boolean solid = shellVolume.get(root) > 1e-9 && shellOpen.getOrDefault(root, 0L) == 0;
                triShell[t] = solid ? root : -1; any |= solid;
            }
            return any ? new RayParityIndex(report.gateSoup, triShell, shellBounds) : null;
        }

        private RayParityIndex(double[] soup, int[] triShell, Map<Integer, Bounds> shellBounds) {
            this.soup = soup; this.triShell = triShell; this.shellBounds = shellBounds;
            int used = 0; for (int shell : triShell) if (shell >= 0) used++;
            int[] tris = new int[used]; double[] box = new double[used * 4];
            double minU = Double.POSITIVE_INFINITY, maxU = Double.NEGATIVE_INFINITY, minV = Double.POSITIVE_INFINITY, maxV = Double.NEGATIVE_INFINITY;
            for (int t = 0, k = 0; t < triShell.length; t++) {
                if (triShell[t] < 0) continue;
                tris[k] = t; double u0 = Double.POSITIVE_INFINITY, u1 = Double.NEGATIVE_INFINITY, v0 = Double.POSITIVE_INFINITY, v1 = Double.NEGATIVE_INFINITY;
                // Projects the three corners into (u, v) to get each triangle's 2D box.
                for (int c = t * 9; c < t * 9 + 9; c += 3) { double u = projectU(soup[c], soup[c + 1]), v = projectV(soup[c], soup[c + 1], soup[c + 2]); u0 = Math.min(u0, u); u1 = Math.max(u1, u); v0 = Math.min(v0, v); v1 = Math.max(v1, v); }
                box[k * 4] = u0; box[k * 4 + 1] = u1; box[k * 4 + 2] = v0; box[k * 4 + 3] = v1;
                minU = Math.min(minU, u0); maxU = Math.max(maxU, u1); minV = Math.min(minV, v0); maxV = Math.max(maxV, v1); k++;
            }
            // Pads the grid and each triangle box by a tiny relative margin so points on a box
            // edge still land in the right cells.
            double epsilon = 1e-9 * Math.max(1, Math.max(Math.max(Math.abs(minU), Math.abs(maxU)), Math.max(Math.abs(minV), Math.abs(maxV))));
            this.minU = minU - epsilon; this.maxU = maxU + epsilon; this.minV = minV - epsilon; this.maxV = maxV + epsilon;
            for (int k = 0; k < used; k++) { box[k * 4] -= epsilon; box[k * 4 + 1] += epsilon; box[k * 4 + 2] -= epsilon; box[k * 4 + 3] += epsilon; }
            // Starts near one cell per triangle: 10,000 triangles give a 100 by 100 grid, capped
            // at 1024 per axis.
            int side = (int) Math.min(MAX_CELLS_PER_AXIS, Math.max(1, Math.ceil(Math.sqrt(used))));
            long maximumCoverage = 8L * used + 65536L;
            while (side > 1 && coverage(box, used, side) > maximumCoverage) side /= 2;
            this.n = side; this.cellStart = new int[side * side + 1];
            for (int k = 0; k < used; k++) {
                int u0 = cellU(box[k * 4]), u1 = cellU(box[k * 4 + 1]), v0 = cellV(box[k * 4 + 2]), v1 = cellV(box[k * 4 + 3]);
                // Counts entries per cell into cellStart shifted by one, and the prefix sum below
                // turns those counts into start offsets.
                for (int v = v0; v <= v1; v++) for (int u = u0; u <= u1; u++) cellStart[v * n + u + 1]++;
            }
            for (int c = 0; c < n * n; c++) cellStart[c + 1] += cellStart[c];
            // cursor holds the next free slot per cell while triangles are written in.
            this.cellTris = new int[cellStart[n * n]]; int[] cursor = Arrays.copyOf(cellStart, n * n);
            for (int k = 0; k < used; k++) {
                int u0 = cellU(box[k * 4]), u1 = cellU(box[k * 4 + 1]), v0 = cellV(box[k * 4 + 2]), v1 = cellV(box[k * 4 + 3]);
                for (int v = v0; v <= v1; v++) for (int u = u0; u <= u1; u++) cellTris[cursor[v * n + u]++] = tris[k];
            }
        }

        private static double projectU(double x, double y) { return x * E1X + y * E1Y; }
        private static double projectV(double x, double y, double z) { return x * E2X + y * E2Y + z * E2Z; }
        /**
         * Clamps to the grid so padded values at the outer edges stay inside.
         */
        private static int cell(double value, double min, double max, int n) { int c = (int) Math.floor((value - min) / ((max - min) / n)); return Math.max(0, Math.min(n - 1, c)); }
        private int cellU(double u) { return cell(u, minU, maxU, n); }
        private int cellV(double v) { return cell(v, minV, maxV, n); }
        private long coverage(double[] box, int used, int side) {
            long out = 0;
            for (int k = 0; k < used; k++) out += (long) (cell(box[k * 4 + 1], minU, maxU, side) - cell(box[k * 4], minU, maxU, side) + 1)
                    * (cell(box[k * 4 + 3], minV, maxV, side) - cell(box[k * 4 + 2], minV, maxV, side) + 1);
            return out;
        }

        /**
         * Takes the offset of a probe point in gateSoup and reports whether that point is inside
         * any indexed shell by ray parity.
         */
        boolean contains(int o) {
            double x = soup[o], y = soup[o + 1], z = soup[o + 2]; double u = projectU(x, y), v = projectV(x, y, z);
            if (u < minU || u > maxU || v < minV || v > maxV) return false;
            int c = cellV(v) * n + cellU(u);
            Map<Integer, java.util.List<Double>> hits = new HashMap<>(); java.util.Set<Integer> coplanar = new java.util.HashSet<>();
            for (int k = cellStart[c]; k < cellStart[c + 1]; k++) {
                int t = cellTris[k], shell = triShell[t];
                // A shell that has a hit on the probe's own plane cannot give a parity answer, so
                // the rest of its triangles are ignored.
                if (coplanar.contains(shell)) continue;
                Bounds b = shellBounds.get(shell);
                // Quick rejection when the probe lies outside the shell's bounding box.
                if (x < b.min[0] || x > b.max[0] || y < b.min[1] || y > b.max[1] || z < b.min[2] || z > b.max[2]) continue;
                double d = rayDistance(soup, t * 9, x, y, z); if (Double.isNaN(d)) continue;
                // Only hits ahead of the probe count; a near-zero hit discards the shell's earlier
                // hits as well.
                if (Math.abs(d) <= 1e-7) { coplanar.add(shell); hits.remove(shell); } else if (d > 1e-7) hits.computeIfAbsent(shell, ignored -> new java.util.ArrayList<>()).add(d);
            }
            for (java.util.List<Double> list : hits.values()) if (oddCrossings(list)) return true;
            return false;
        }
    }

    /**
     * Turns the accumulated edges, vertices and per-triangle volumes into counts, per-shell roles
     * and a single pass or fail status.
     */
    private static Map<String, Object> gateV2(GeometryReport r) {
        long openEdges = 0, nonManifold = 0, windingMismatch = 0;
        Map<Integer, Long> shellOpen = new HashMap<>();
        for (var e : r.dirEdges.entrySet()) {
            int[] dc = e.getValue();
            // Open edges are also counted against the shell of the first triangle using them,
            // which marks that shell as not closed.
            if (dc[0] == 1) { openEdges++; int root = find(r.shellParent, r.edgeTris.get(e.getKey()).get(0)); shellOpen.merge(root, 1L, Long::sum); }
            else if (dc[0] > 2) nonManifold++;
            else if (dc[1] != 1) windingMismatch++;
        }
        // A vertex is non-manifold when its triangles split into more than one group joined
        // through edges at that vertex: two triangles touching only at a corner form two groups.
        long nonManifoldVertices = 0;
        for (var e : r.vertTris.entrySet()) {
            List<Integer> fan = e.getValue();
            if (fan.size() < 2) continue;
            Map<Integer, Integer> local = new HashMap<>();
            for (int t : fan) local.put(t, t);
            java.util.Set<String> seen = new HashSet<>();
            for (int t : fan) for (String k : r.triEdgeKeys.get(t)) {
                if (!seen.add(k)) continue;
                // Vertex keys contain only digits, signs and commas, so splitting on the bar gives
                // back the two endpoint keys.
                String[] pq = k.split("\\|");
                if (!(pq[0].equals(e.getKey()) || pq[1].equals(e.getKey()))) continue;
                for (int u : r.edgeTris.get(k)) if (u != t && local.containsKey(u)) {
                    int ra = lfind(local, t), rb = lfind(local, u); if (ra != rb) local.put(rb, ra);
                }
            }
            java.util.Set<Integer> roots = new HashSet<>();
            for (int t : fan) roots.add(lfind(local, t));
            if (roots.size() > 1) nonManifoldVertices++;
        }
        // Per-shell aggregates keyed by union-find root. Each shell's first triangle serves as its
        // probe, and its bounds filter candidates in RayParityIndex.contains.
        Map<Integer, Long> shellTriangles = new LinkedHashMap<>(); Map<Integer, Double> shellVolume = new HashMap<>();
        Map<Integer, java.util.List<Integer>> probes = new HashMap<>(); Map<Integer, Bounds> shellBounds = new HashMap<>();
        double volume = 0;
        for (int t = 0; t < r.triId; t++) {
            int root = find(r.shellParent, t);
            shellTriangles.merge(root, 1L, Long::sum); shellVolume.merge(root, r.triVolume[t], Double::sum); volume += r.triVolume[t];
            probes.computeIfAbsent(root, ignored -> new java.util.ArrayList<>()).add(t);
            Bounds bounds = shellBounds.computeIfAbsent(root, ignored -> new Bounds());
            for (int c = 0; c < 9; c += 3) bounds.include(r.gateSoup[t * 9 + c], r.gateSoup[t * 9 + c + 1], r.gateSoup[t * 9 + c + 2]);
        }
        long invalidVolumes = 0; java.util.List<Map<String, Object>> shells = new java.util.ArrayList<>();
        RayParityIndex solidIndex = null; boolean indexed = false;
        for (var e : shellTriangles.entrySet()) {
            int root = e.getKey(); double v = shellVolume.getOrDefault(root, 0d);
            // Volumes within 1e-9 of zero are invalid; positive volumes mark solids.
            String role = v > 1e-9 ? "solid" : "invalid";
            if (v < -1e-9) {
                boolean cavity = false;
                // A negative shell counts as a cavity only when it is closed and its probe vertex
                // lies inside a solid shell. The index is built at most once, on first need.
                if (shellOpen.getOrDefault(root, 0L) == 0) {
                    if (!indexed) { solidIndex = RayParityIndex.overSolidShells(r, shellVolume, shellOpen, shellBounds); indexed = true; }
                    cavity = solidIndex != null && solidIndex.contains(probes.get(root).get(0) * 9);
                }
                role = cavity ? "cavity" : "invalid";
            }
            if ("invalid".equals(role)) invalidVolumes++;
            shells.add(Map.of("triangles", e.getValue(), "signedVolumeMm3", v,
                    "openEdges", shellOpen.getOrDefault(root, 0L), "role", role));
        }
        // Passes only with no topology defect, no invalid shell and a positive total volume;
        // self-intersection is never tested.
        boolean pass = openEdges == 0 && nonManifold == 0 && windingMismatch == 0 && r.degenerate == 0
                && nonManifoldVertices == 0 && invalidVolumes == 0 && volume > 0;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", pass ? "pass" : "fail"); out.put("triangleCount", (long) r.triId); out.put("vertexCount", (long) r.vertTris.size());
        out.put("signedVolumeMm3", volume); out.put("openEdges", openEdges); out.put("nonManifoldEdges", nonManifold);
        out.put("windingErrors", windingMismatch); out.put("degenerateTriangles", r.degenerate);
        out.put("nonManifoldVertices", nonManifoldVertices); out.put("invalidShellVolumes", invalidVolumes);
        out.put("shells", shells); out.put("selfIntersection", "unknown");
        return out;
    }

    /**
     * Union-find lookup with path halving, which shortens chains as it climbs.
     */
    private static int find(int[] parent, int x) { while (parent[x] != x) { parent[x] = parent[parent[x]]; x = parent[x]; } return x; }
    /**
     * Hangs b's root under a's root; there is no rank, so the halving in find keeps chains short.
     */
    private static void union(int[] parent, int a, int b) { int ra = find(parent, a), rb = find(parent, b); if (ra != rb) parent[rb] = ra; }
    /**
     * Same path-halving lookup as find, over a per-vertex map from triangle id to parent.
     */
    private static int lfind(Map<Integer, Integer> local, int x) { while (local.get(x) != x) { local.put(x, local.get(local.get(x))); x = local.get(x); } return x; }

    /**
     * offset is absolute within the BIN slice, and type holds the raw glTF component code.
     */
    private record Accessor(int offset, int stride, int count, int type, int components, boolean normalized) {}
}
