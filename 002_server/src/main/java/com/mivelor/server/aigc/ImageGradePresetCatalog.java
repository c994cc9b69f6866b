/*
 * Builds a fixed catalog of image grading presets, each one an edit graph made of a neutral global
 * adjustments step followed by the preset's own operations. list() turns every preset into a
 * descriptor map that holds the graph's map form and its fingerprint, while graph(presetId)
 * returns the edit graph for one id. Both go through the same private builder methods, so a
 * descriptor and the graph returned for the same id come from identical code. Every call builds
 * new graphs and nothing is cached.
 */
package com.mivelor.server.aigc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ImageGradePresetCatalog {
    /**
     * The private constructor keeps the catalog static-only, so it is never instantiated.
     */
    private ImageGradePresetCatalog() {}

    /**
     * Every call rebuilds all graphs, including the LUT asset checks in displayLut, so an
     * exception from any one builder makes the whole list call fail. The first three presets use
     * entry and the rest use scenario, which adds a category key and keeps its keys in insertion
     * order. Any id added here must also be added to the switch in graph(String).
     */
    static List<Map<String, Object>> list() {
        return List.of(
                entry("natural-v1", "Natural depth", "Neutral contrast with protected skin and restrained vibrance", natural()),
                entry("cinematic-warm-v1", "Cinematic warm", "Warm highlights, restrained shadows and a soft shoulder", cinematic()),
                entry("clean-portrait-v1", "Clean portrait", "Gentle skin-protected color and midtone separation", portrait()),
                scenario("gallery-neutral-v1", "Gallery neutral", "馆藏中性：克制对比与自然白平衡，暗部保深度不奶灰", galleryNeutral()),
                scenario("warm-documentary-v1", "Warm documentary", "暖调纪实：中间调暖色分离、层次克制", warmDocumentary()),
                scenario("night-separation-v1", "Night separation", "夜景分离：阴影冷、高光暖，保住夜色不过度提亮", nightSeparation()),
                scenario("film-v1", "Film", "胶片：S 曲线与低饱和，轻微分离色调", film()),
                scenario("cream-skin-v1", "Cream skin", "奶油肌：柔亮肤调+轻度降噪，纹理保住", creamSkin()),
                scenario("textured-skin-v1", "Textured skin", "质感肌：清晰度与纹理增强、肤色保护", texturedSkin()),
                scenario("pearl-soft-v1", "Pearl soft", "柔化高光、轻提中间调与肤色色域；按色域选色，不识别人脸、不模糊、不磨皮，保留纹理。", pearlSoft()),
                scenario("pbr-neutral-v1", "PBR Neutral", "明亮天空、商品与高反差场景的自然高光过渡", pbrNeutral()),
                scenario("kodak-portra-400-v1", "Portra 400", "柔和人像与自然肤色，适合日常人像、婚礼和肤色特写", displayLut("kodak-portra-400-v1")),
                scenario("kodak-gold-200-v1", "Gold 200", "温暖日常与旅行纪实，适合阳光、街拍和家庭照片", displayLut("kodak-gold-200-v1")),
                scenario("fuji-provia-100f-v1", "Provia 100F", "均衡自然风景，适合天空、植物和日间户外", displayLut("fuji-provia-100f-v1")),
                scenario("kodak-ektar-100-v1", "Ektar 100", "鲜艳风景与静物，适合自然细节、建筑和丰富色彩", displayLut("kodak-ektar-100-v1")),
                scenario("fuji-velvia-50-v1", "Velvia 50", "浓郁山川、植被和日出日落；人像使用需更克制", displayLut("fuji-velvia-50-v1")),
                scenario("kodak-tri-x-400-v1", "Tri-X 400", "黑白街头、纪实与人像，强调明暗层次与现场氛围", displayLut("kodak-tri-x-400-v1")),
                scenario("night-tungsten-v1", "Night tungsten", "城市夜景、钨丝灯与暖光街景，冷阴影衬托暖灯光", displayLut("night-tungsten-v1"))
        );
    }

    /**
     * A null presetId throws NullPointerException, because a Java switch on a String has no null
     * case. An id with no matching case throws IllegalArgumentException("preset_unavailable").
     */
    static ImageGradeEditGraph graph(String presetId) {
        return switch (presetId) {
            case "natural-v1" -> natural();
            case "cinematic-warm-v1" -> cinematic();
            case "clean-portrait-v1" -> portrait();
            case "gallery-neutral-v1" -> galleryNeutral();
            case "warm-documentary-v1" -> warmDocumentary();
            case "night-separation-v1" -> nightSeparation();
            case "film-v1" -> film();
            case "cream-skin-v1" -> creamSkin();
            case "textured-skin-v1" -> texturedSkin();
            case "pearl-soft-v1" -> pearlSoft();
            case "pbr-neutral-v1" -> pbrNeutral();
            // For these presets the preset id is passed on unchanged as the LUT asset id, so each
            // id must also be a valid asset id for ImageGradeLutAssets.
            case "kodak-portra-400-v1", "kodak-gold-200-v1", "fuji-provia-100f-v1",
                    "kodak-ektar-100-v1", "fuji-velvia-50-v1", "kodak-tri-x-400-v1",
                    "night-tungsten-v1" -> displayLut(presetId);
            default -> throw new IllegalArgumentException("preset_unavailable");
        };
    }

    private static Map<String, Object> scenario(
            String id, String name, String description, ImageGradeEditGraph graph
    ) {
        // A LinkedHashMap keeps the key order fixed when the payload is serialized, unlike the
        // Map.of used in entry.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("presetId", id);
        payload.put("version", 1);
        payload.put("category", "scenario");
        payload.put("name", name);
        payload.put("description", description);
        // The map form and the hash both come from the same graph instance, so graphHash always
        // describes the editGraph stored next to it.
        payload.put("editGraph", graph.toMap());
        payload.put("graphHash", graph.fingerprint());
        return payload;
    }

    /**
     * A curve from the points 0→0.03 and 1.0→0.98 lifts black slightly and lowers the white point,
     * and 0.50→0.55 lightens the midtones. The grading adds saturation 5 only to the midtones.
     */
    private static ImageGradeEditGraph galleryNeutral() {
        return graph(List.of(
                operation("gallery-curve", "toneCurve", Map.of("points", points(0, 0.03, 0.22, 0.22, 0.50, 0.55, 0.80, 0.86, 1.0, 0.98))),
                operation("gallery-vibrance", "vibrance", Map.of("amount", 10, "skinProtection", 0.80)),
                operation("gallery-grade", "colorGrading", Map.of(
                        "shadowsHue", 0, "shadowsSaturation", 0,
                        "midtonesHue", 210, "midtonesSaturation", 5,
                        "highlightsHue", 0, "highlightsSaturation", 0,
                        "balance", 0, "blending", 40))
        ));
    }

    private static ImageGradeEditGraph warmDocumentary() {
        return graph(List.of(
                operation("documentary-curve", "toneCurve", Map.of("points", points(0, 0.02, 0.25, 0.30, 0.55, 0.62, 0.82, 0.90, 1.0, 1.0))),
                operation("documentary-grade", "colorGrading", Map.of(
                        "shadowsHue", 215, "shadowsSaturation", 8,
                        "midtonesHue", 35, "midtonesSaturation", 10,
                        "highlightsHue", 42, "highlightsSaturation", 12,
                        "balance", 5, "blending", 50)),
                operation("documentary-vibrance", "vibrance", Map.of("amount", 12, "skinProtection", 0.85))
        ));
    }

    /**
     * The point 0.18→0.08 pushes dark tones down to keep the shadows deep. Vibrance is negative
     * (-4) here, so it removes saturation instead of adding it.
     */
    private static ImageGradeEditGraph nightSeparation() {
        return graph(List.of(
                operation("night-curve", "toneCurve", Map.of("points", points(0, 0.0, 0.18, 0.08, 0.45, 0.40, 0.80, 0.85, 1.0, 0.97))),
                operation("night-grade", "colorGrading", Map.of(
                        "shadowsHue", 215, "shadowsSaturation", 16,
                        "midtonesHue", 30, "midtonesSaturation", 8,
                        "highlightsHue", 45, "highlightsSaturation", 14,
                        "balance", 10, "blending", 55)),
                operation("night-vibrance", "vibrance", Map.of("amount", -4, "skinProtection", 0.80))
        ));
    }

    private static ImageGradeEditGraph film() {
        return graph(List.of(
                operation("film-curve", "toneCurve", Map.of("points", points(0, 0.03, 0.20, 0.15, 0.50, 0.55, 0.80, 0.85, 1.0, 0.97))),
                operation("film-vibrance", "vibrance", Map.of("amount", -10, "skinProtection", 0.70)),
                operation("film-grade", "colorGrading", Map.of(
                        "shadowsHue", 200, "shadowsSaturation", 10,
                        "midtonesHue", 35, "midtonesSaturation", 8,
                        "highlightsHue", 45, "highlightsSaturation", 10,
                        "balance", 0, "blending", 45))
        ));
    }

    /**
     * This graph has one operation in the "finish" stage, placed after the neutral global step.
     */
    private static ImageGradeEditGraph pbrNeutral() {
        return graph(List.of(finish("pbr-neutral-view", "viewTransform", Map.of(
                "transform", "pbrNeutral", "strength", 1))));
    }

    /**
     * require runs before the graph is built, so a problem with the asset shows up here. Every LUT
     * preset uses the same operation id "film-display-lut" and differs only in its assetId
     * parameter.
     */
    private static ImageGradeEditGraph displayLut(String assetId) {
        ImageGradeLutAssets.require(assetId);
        return graph(List.of(finish("film-display-lut", "displayLut", Map.of(
                "assetId", assetId, "strength", 1, "interpolation", "tetrahedral"))));
    }

    /**
     * The detail operation goes through finish and so runs in the "finish" stage. Its denoise of
     * 12 is the only nonzero detail value; clarity and sharpen stay at 0.
     */
    private static ImageGradeEditGraph creamSkin() {
        return graph(List.of(
                operation("cream-curve", "toneCurve", Map.of("points", points(0, 0.0, 0.22, 0.22, 0.50, 0.58, 0.80, 0.88, 1.0, 1.0))),
                operation("cream-vibrance", "vibrance", Map.of("amount", 20, "skinProtection", 0.95)),
                operation("cream-hsl", "hsl", Map.of(
                        "targetHue", 45, "range", 45, "hueShift", 0,
                        "saturation", -4, "lightness", 6)),
                finish("cream-detail", "detail", Map.of(
                        "clarity", 0, "sharpen", 0, "denoise", 12))
        ));
    }

    private static ImageGradeEditGraph texturedSkin() {
        return graph(List.of(
                operation("texture-curve", "toneCurve", Map.of("points", points(0, 0.0, 0.22, 0.20, 0.50, 0.54, 0.80, 0.84, 1.0, 1.0))),
                operation("texture-vibrance", "vibrance", Map.of("amount", 18, "skinProtection", 0.90)),
                finish("texture-detail", "detail", Map.of(
                        "clarity", 15, "sharpen", 12, "denoise", 6))
        ));
    }

    /**
     * This is the only curve with six points. It is also the only hsl operation that passes
     * chromaMin and chromaMax (0.04 and 0.16), which limit the hue selection by chroma.
     */
    private static ImageGradeEditGraph pearlSoft() {
        return graph(List.of(
                operation("pearl-curve", "toneCurve", Map.of("points", points(0, 0.0, 0.22, 0.22, 0.50, 0.54, 0.75, 0.79, 0.90, 0.92, 1.0, 0.98))),
                operation("pearl-vibrance", "vibrance", Map.of("amount", -4, "skinProtection", 0.90)),
                operation("pearl-hsl", "hsl", Map.of(
                        "targetHue", 45, "range", 35, "hueShift", 0,
                        "saturation", -2, "lightness", 4, "chromaMin", 0.04, "chromaMax", 0.16))
        ));
    }

    private static Map<String, Object> entry(
            String id, String name, String description, ImageGradeEditGraph graph
    ) {
        // Map.of produces an immutable map with no fixed iteration order. It throws
        // NullPointerException if any key or value is null, and unlike scenario it adds no
        // "category" key.
        return Map.of("presetId", id, "version", 1, "name", name, "description", description,
                "editGraph", graph.toMap(), "graphHash", graph.fingerprint());
    }

    /**
     * The int literals 0 and 1 widen to double in the varargs call, so points(0, 0, ..., 1, 1)
     * stores x and y as 0.0 and 1.0.
     */
    private static ImageGradeEditGraph natural() {
        return graph(List.of(
                operation("natural-curve", "toneCurve", Map.of("points", points(0, 0, 0.20, 0.17, 0.50, 0.52, 0.82, 0.86, 1, 1))),
                operation("natural-vibrance", "vibrance", Map.of("amount", 18, "skinProtection", 0.75))
        ));
    }

    /**
     * The shadows get hue 205 at saturation 14 and the highlights get hue 42 at saturation 18. The
     * negative vibrance then mutes the whole image while skinProtection 0.85 is passed along with
     * it.
     */
    private static ImageGradeEditGraph cinematic() {
        return graph(List.of(
                operation("cinematic-curve", "toneCurve", Map.of("points", points(0, 0.025, 0.18, 0.12, 0.52, 0.55, 0.86, 0.91, 1, 0.985))),
                operation("cinematic-grade", "colorGrading", Map.of(
                        "shadowsHue", 205, "shadowsSaturation", 14,
                        "midtonesHue", 32, "midtonesSaturation", 8,
                        "highlightsHue", 42, "highlightsSaturation", 18,
                        "balance", 8, "blending", 55)),
                operation("cinematic-vibrance", "vibrance", Map.of("amount", -8, "skinProtection", 0.85))
        ));
    }

    private static ImageGradeEditGraph portrait() {
        return graph(List.of(
                operation("portrait-curve", "toneCurve", Map.of("points", points(0, 0, 0.22, 0.20, 0.50, 0.54, 0.80, 0.84, 1, 1))),
                operation("portrait-vibrance", "vibrance", Map.of("amount", 24, "skinProtection", 0.95)),
                operation("portrait-skin", "hsl", Map.of(
                        "targetHue", 45, "range", 42, "hueShift", 0, "saturation", -6, "lightness", 8))
        ));
    }

    // Every preset starts from neutral global adjustments, followed by its own operations.
    private static ImageGradeEditGraph graph(List<ImageGradeEditGraph.Operation> professional) {
        // A mutable ArrayList is needed so that the global adjustments step can be placed first
        // and the preset's operations appended after it, in their given order.
        List<ImageGradeEditGraph.Operation> operations = new ArrayList<>();
        // The adjustments come from ImageGradeAdjustments.neutral(), so this step carries neutral
        // values rather than a look of its own.
        operations.add(new ImageGradeEditGraph.Operation(
                "global-adjustments", "adjustments", true,
                ImageGradeAdjustments.neutral().toMap(), null, "global"
        ));
        operations.addAll(professional);
        // The graph is built with 2 as its first argument and an empty list as its third argument.
        return new ImageGradeEditGraph(2, operations, List.of());
    }

    private static ImageGradeEditGraph.Operation operation(
            String id, String type, Map<String, Object> parameters
    ) {
        // Every operation built here is enabled, passes null as its fifth argument and is placed
        // in the "global" stage.
        return new ImageGradeEditGraph.Operation(id, type, true, parameters, null, "global");
    }

    private static ImageGradeEditGraph.Operation finish(
            String id, String type, Map<String, Object> parameters
    ) {
        // This is the same as operation except that the stage is "finish". It is used for view
        // transforms, display LUTs and detail steps.
        return new ImageGradeEditGraph.Operation(id, type, true, parameters, null, "finish");
    }

    // Values are consecutive x, y pairs.
    private static List<Map<String, Object>> points(double... values) {
        // The loop steps by two and reads each pair. For example, points(0, 0.03, 0.22, 0.22)
        // yields [{x:0.0,y:0.03},{x:0.22,y:0.22}]. An odd count throws
        // ArrayIndexOutOfBoundsException on the last read, and no arguments give an empty list.
        List<Map<String, Object>> points = new ArrayList<>();
        for (int index = 0; index < values.length; index += 2) {
            // The LinkedHashMap keeps "x" before "y" in each serialized point.
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("x", values[index]);
            point.put("y", values[index + 1]);
            points.add(point);
        }
        return points;
    }
}
