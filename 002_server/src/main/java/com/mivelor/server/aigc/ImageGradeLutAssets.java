/*
 * Keeps the fixed set of built-in LUT ids with display titles and loads each one's .cube bytes
 * from the class path. list parses every registered asset through ImageGradeCubeLut to report its
 * size and hash. bytes checks the id with require before opening the resource, so an unknown id
 * fails with an argument error rather than a missing-resource error.
 */
package com.mivelor.server.aigc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;

/**
 * Built-in film display LUTs, shipped as plain .cube files under aigc/luts/ on the class path.
 */
final class ImageGradeLutAssets {

    /**
     * Registry in insertion order; its keys set the order of list and are the only ids require
     * accepts.
     */
    private static final Map<String, String> TITLES = new LinkedHashMap<>();

    static {
        TITLES.put("kodak-portra-400-v1", "Kodak Portra 400");
        TITLES.put("kodak-gold-200-v1", "Kodak Gold 200");
        TITLES.put("fuji-provia-100f-v1", "Fuji Provia 100F");
        TITLES.put("kodak-ektar-100-v1", "Kodak Ektar 100");
        TITLES.put("fuji-velvia-50-v1", "Fuji Velvia 50");
        TITLES.put("kodak-tri-x-400-v1", "Kodak Tri-X 400");
        TITLES.put("night-tungsten-v1", "Night Tungsten");
    }

    private ImageGradeLutAssets() {
    }

    /**
     * Every call reads and parses every asset again, and one unreadable file makes the whole
     * listing throw.
     */
    static List<Map<String, Object>> list() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : TITLES.keySet()) {
            ImageGradeCubeLut.CubeLut lut = ImageGradeCubeLut.parse(bytes(id));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", id);
            entry.put("title", TITLES.get(id));
            entry.put("size", lut.size());
            entry.put("hash", lut.hash());
            out.add(entry);
        }
        return out;
    }

    static void require(String id) {
        if (!TITLES.containsKey(id)) throw new IllegalArgumentException("display_lut_asset_unknown");
    }

    /**
     * The resource path is built from an id that require has limited to the registry keys, e.g.
     * kodak-gold-200-v1 becomes aigc/luts/kodak-gold-200-v1.cube.
     */
    static byte[] bytes(String id) {
        require(id);
        try (InputStream in = new ClassPathResource("aigc/luts/" + id + ".cube").getInputStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            // A registered id whose file cannot be read is a packaging fault in the build, so it
            // surfaces as IllegalStateException instead of an argument error.
            throw new IllegalStateException("display_lut_asset_unavailable", e);
        }
    }
}
