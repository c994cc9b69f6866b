package com.mivelor.server.aigc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads STL and 3MF print artifacts into a triangle soup, applies the v2 mesh gate of
 * {@link CadGlbValidator} to it and measures first-surface distances along probe rays.
 */
public final class CadPrintArtifactValidator {

    /**
     * 256 MiB cap on the bytes read from the 3D model part.
     */
    private static final long MAX_3MF_MODEL_BYTES = 256L * 1024 * 1024;

    public record Inspection(String printGeometryHash, Map<String, Object> gate,
                             List<Map<String, Object>> measurements) {
    }

    private CadPrintArtifactValidator() {
    }

    public static Inspection inspect(byte[] stl, byte[] threeMf) {
        return inspect(stl, threeMf, List.of());
    }

    /** The STL is gated and measured when present, else the 3MF; the hash covers both soups. */
    public static Inspection inspect(byte[] stl, byte[] threeMf, List<Map<String, Object>> probes) {
        // At least one artifact is required.
        if (stl == null && threeMf == null) throw new IllegalArgumentException("print_artifact_absent");
        // Both soups are parsed when both are given, so a bad 3MF fails the inspection even though
        // only the STL is gated.
        double[] stlSoup = stl == null ? null : readStl(stl);
        double[] threeMfSoup = threeMf == null ? null : read3mf(threeMf);
        double[] soup = stlSoup != null ? stlSoup : threeMfSoup;
        // The gate result is copied so that "source" can be added to it.
        Map<String, Object> gate = new LinkedHashMap<>(CadGlbValidator.inspectTriangleSoup(soup));
        gate.put("source", stlSoup != null ? "stl" : "3mf");
        List<Map<String, Object>> measurements = new ArrayList<>();
        for (Map<String, Object> probe : probes == null ? List.<Map<String, Object>>of() : probes) {
            measurements.add(measure(soup, probe));
        }
        return new Inspection(geometryHash(stlSoup, threeMfSoup), gate, measurements);
    }

    private static double[] readStl(byte[] bytes) {
        if (bytes.length >= 84) {
            // Binary STL has an 80-byte header, then a little-endian uint32 triangle count; the
            // mask reads it unsigned.
            long count = ByteBuffer.wrap(bytes, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            // The file is treated as binary only when its size matches exactly. For example, 2
            // triangles need 84 + 2·50 = 184 bytes; any other size is parsed as ASCII.
            if (84 + count * 50 == bytes.length) {
                // Zero or too many triangles are rejected before the array is allocated.
                if (count == 0 || count > CadGlbValidator.MAX_TRIANGLES) throw bad("stl_triangle_count");
                ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                double[] soup = new double[(int) count * 9];
                for (int t = 0; t < count; t++) {
                    // Each 50-byte record holds 12 bytes of normal, 9 floats of vertices and 2
                    // attribute bytes.
                    int o = 84 + t * 50 + 12; // the facet normal is skipped
                    for (int i = 0; i < 9; i++) soup[t * 9 + i] = b.getFloat(o + i * 4);
                }
                return soup;
            }
        }
        String text = new String(bytes, StandardCharsets.US_ASCII).trim();
        // A binary file with a size mismatch lands here and fails unless its text starts with
        // "solid".
        if (!text.startsWith("solid")) throw bad("stl_format");
        List<Double> values = new ArrayList<>();
        for (String line : text.split("\\R")) {
            String[] parts = line.trim().split("\\s+");
            // Only "vertex x y z" lines count; facet, normal and loop lines are ignored.
            if (parts.length == 4 && "vertex".equals(parts[0])) {
                try {
                    for (int i = 1; i < 4; i++) values.add(Double.parseDouble(parts[i]));
                } catch (NumberFormatException e) {
                    throw bad("stl_vertex");
                }
            }
        }
        // Nine values make one triangle: 3 vertices × 3 coordinates.
        if (values.isEmpty() || values.size() % 9 != 0) throw bad("stl_vertex_count");
        return values.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static double[] read3mf(byte[] bytes) {
        byte[] model = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // A leading slash is stripped and case is ignored; if the entry repeats, the last
                // one wins.
                if (e.getName().replaceFirst("^/", "").equalsIgnoreCase("3D/3dmodel.model")) {
                    // Longer model parts are cut at the cap.
                    model = zip.readNBytes((int) Math.min(MAX_3MF_MODEL_BYTES, Integer.MAX_VALUE - 8));
                }
            }
        } catch (IOException e) {
            throw bad("3mf_zip");
        }
        if (model == null) throw bad("3mf_model_absent");
        try {
            var factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Any DOCTYPE makes the parse fail, which is reported as 3mf_xml.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            var doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(model));
            Map<String, Element> objects = new HashMap<>();
            NodeList list = doc.getElementsByTagNameNS("*", "object");
            for (int i = 0; i < list.getLength(); i++) {
                Element o = (Element) list.item(i);
                // On a duplicate id, the later object wins.
                objects.put(o.getAttribute("id"), o);
            }
            List<Double> soup = new ArrayList<>();
            // Only build items add geometry; objects no item reaches are ignored.
            NodeList items = doc.getElementsByTagNameNS("*", "item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                addObject(objects, item.getAttribute("objectid"), transform(item), soup, 0);
            }
            if (soup.isEmpty()) throw bad("3mf_empty");
            return soup.stream().mapToDouble(Double::doubleValue).toArray();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw bad("3mf_xml");
        }
    }

    private static void addObject(Map<String, Element> objects, String id, double[] m, List<Double> soup, int depth) {
        Element object = objects.get(id);
        // The depth limit of 16 also ends reference cycles between components.
        if (object == null || depth > 16) throw bad("3mf_object_reference");
        NodeList meshes = object.getElementsByTagNameNS("*", "mesh");
        // An object with a mesh uses only its first mesh, and its components are not visited.
        if (meshes.getLength() > 0) {
            Element mesh = (Element) meshes.item(0);
            List<double[]> vertices = new ArrayList<>();
            NodeList vs = mesh.getElementsByTagNameNS("*", "vertex");
            for (int i = 0; i < vs.getLength(); i++) {
                Element v = (Element) vs.item(i);
                double x = Double.parseDouble(v.getAttribute("x")), y = Double.parseDouble(v.getAttribute("y")),
                        z = Double.parseDouble(v.getAttribute("z"));
                // The matrix is applied to row vectors: x' = m0·x + m3·y + m6·z + m9.
                vertices.add(new double[]{m[0] * x + m[3] * y + m[6] * z + m[9],
                        m[1] * x + m[4] * y + m[7] * z + m[10], m[2] * x + m[5] * y + m[8] * z + m[11]});
            }
            NodeList ts = mesh.getElementsByTagNameNS("*", "triangle");
            // The cap covers all triangles collected so far across items and is checked before
            // appending.
            if (soup.size() / 9 + ts.getLength() > CadGlbValidator.MAX_TRIANGLES) throw bad("3mf_triangle_count");
            for (int i = 0; i < ts.getLength(); i++) {
                Element t = (Element) ts.item(i);
                for (String k : new String[]{"v1", "v2", "v3"}) {
                    int index = Integer.parseInt(t.getAttribute(k));
                    // Vertex indices are 0-based and must point into this mesh.
                    if (index < 0 || index >= vertices.size()) throw bad("3mf_vertex_index");
                    for (double c : vertices.get(index)) soup.add(c);
                }
            }
            return;
        }
        NodeList components = object.getElementsByTagNameNS("*", "component");
        for (int i = 0; i < components.getLength(); i++) {
            Element c = (Element) components.item(i);
            addObject(objects, c.getAttribute("objectid"), compose(m, transform(c)), soup, depth + 1);
        }
    }

    /** A 3MF transform is twelve numbers, a 3x4 matrix stored row by row of the 4x3 form. */
    private static double[] transform(Element e) {
        String raw = e.getAttribute("transform").trim();
        // A missing transform is the identity.
        if (raw.isEmpty()) return new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0};
        String[] parts = raw.split("\\s+");
        if (parts.length != 12) throw bad("3mf_transform");
        double[] m = new double[12];
        for (int i = 0; i < 12; i++) m[i] = Double.parseDouble(parts[i]);
        return m;
    }

    /** Applies inner first, then outer. */
    private static double[] compose(double[] outer, double[] inner) {
        double[] r = new double[12];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) {
                double v = inner[row * 3] * outer[col] + inner[row * 3 + 1] * outer[3 + col]
                        + inner[row * 3 + 2] * outer[6 + col];
                // Only the translation row, row 3, adds the outer translation.
                r[row * 3 + col] = row == 3 ? v + outer[9 + col] : v;
            }
        }
        return r;
    }

    /** Casts the probe ray against every triangle and reports the nearest hit in front of the origin. */
    private static Map<String, Object> measure(double[] soup, Map<String, Object> probe) {
        double[] o = vector(probe.get("originMm")), d = vector(probe.get("direction"));
        double length = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        if (!(length > 0)) throw new IllegalArgumentException("print_probe_direction");
        // The direction is made unit length, so the distance is in coordinate units.
        for (int i = 0; i < 3; i++) d[i] /= length;
        double best = Double.POSITIVE_INFINITY;
        // Ray and triangle are tested by Möller–Trumbore; t + 8 skips any incomplete trailing
        // triangle.
        for (int t = 0; t + 8 < soup.length; t += 9) {
            double e1x = soup[t + 3] - soup[t], e1y = soup[t + 4] - soup[t + 1], e1z = soup[t + 5] - soup[t + 2];
            double e2x = soup[t + 6] - soup[t], e2y = soup[t + 7] - soup[t + 1], e2z = soup[t + 8] - soup[t + 2];
            double px = d[1] * e2z - d[2] * e2y, py = d[2] * e2x - d[0] * e2z, pz = d[0] * e2y - d[1] * e2x;
            double det = e1x * px + e1y * py + e1z * pz;
            // Rays parallel or nearly parallel to the triangle plane are skipped.
            if (Math.abs(det) < 1e-12) continue;
            double sx = o[0] - soup[t], sy = o[1] - soup[t + 1], sz = o[2] - soup[t + 2];
            double u = (sx * px + sy * py + sz * pz) / det;
            if (u < 0 || u > 1) continue;
            double qx = sy * e1z - sz * e1y, qy = sz * e1x - sx * e1z, qz = sx * e1y - sy * e1x;
            double v = (d[0] * qx + d[1] * qy + d[2] * qz) / det;
            if (v < 0 || u + v > 1) continue;
            double dist = (e2x * qx + e2y * qy + e2z * qz) / det;
            // Hits at or behind the origin are ignored, so a ray starting on a surface reports the
            // next one.
            if (dist > 1e-9 && dist < best) best = dist;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", probe.get("id"));
        out.put("method", "first-surface-distance");
        out.put("originMm", probe.get("originMm"));
        out.put("direction", probe.get("direction"));
        out.put("status", Double.isFinite(best) ? "hit" : "miss");
        // A miss gives status "miss" and a null distance.
        out.put("distanceMm", Double.isFinite(best) ? best : null);
        return out;
    }

    private static double[] vector(Object raw) {
        // Exactly three finite numbers are required.
        if (!(raw instanceof List<?> list) || list.size() != 3) throw new IllegalArgumentException("print_probe_invalid");
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            if (!(list.get(i) instanceof Number n) || !Double.isFinite(n.doubleValue())) {
                throw new IllegalArgumentException("print_probe_invalid");
            }
            out[i] = n.doubleValue();
        }
        return out;
    }

    private static String geometryHash(double[] stl, double[] threeMf) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (double[] soup : new double[][]{stl, threeMf}) {
                // The presence byte keeps an STL-only input and a 3MF-only input with the same
                // soup from hashing alike.
                digest.update((byte) (soup == null ? 0 : 1));
                if (soup == null) continue;
                // Doubles are written big-endian, the ByteBuffer default.
                ByteBuffer b = ByteBuffer.allocate(soup.length * 8);
                for (double v : soup) b.putDouble(v);
                digest.update(b.array());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static IllegalArgumentException bad(String reason) {
        return new IllegalArgumentException("print_artifact_invalid: " + reason);
    }
}
