/*
 * Turns a colorize target into edit-graph operations from measured image statistics: one
 * colorGrading step lifts chroma in the tonal band that holds the median lightness, then one or
 * two HSL steps push the modelled chroma toward the target and carry the lightness change. plan
 * first resolves an optional mask, which picks the global or local phase. It then drops earlier
 * colorize operations from the source graph, splices the new ones in at the phase boundary and
 * returns the rebuilt graph together with the measurements it used.
 */
package com.mivelor.server.aigc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ImageGradeColorizePlanner {
  static final String CONTRACT = "image-grade-colorize-v1";

  private ImageGradeColorizePlanner() {}

  /**
   * Hue is degrees in [0, 360], chroma is in [0, 0.4] and lightness is in [0, 1]; NaN, infinite or
   * out-of-range values throw.
   */
  record Target(double hue, double chroma, double lightness) {
    Target {
      if (!Double.isFinite(hue) || hue < 0 || hue > 360
          || !Double.isFinite(chroma) || chroma < 0 || chroma > .4
          || !Double.isFinite(lightness) || lightness < 0 || lightness > 1) {
        throw new IllegalArgumentException("colorize_target_invalid");
      }
    }
  }

  /**
   * graph is the full rebuilt graph, additions holds only the new operations, and mask is null
   * when the edit is global.
   */
  record Plan(
      ImageGradeEditGraph graph,
      List<ImageGradeEditGraph.Operation> additions,
      ImageGradeEditGraph.Mask mask,
      Map<String, Object> measured) {}

  static Plan plan(
      Map<String, Object> analysis,
      ImageGradeEditGraph source,
      String maskId,
      String maskHash,
      Double minimum,
      Double maximum,
      Double feather,
      Target target) {
    var mask = resolveMask(source, maskId, maskHash, minimum, maximum, feather);
    var phase = mask == null ? "global" : "local";
    var oklab = ImageGradeDocumentService.map(analysis.get("oklab"));
    double currentChroma = number(oklab, "chroma.p50", 0);
    double currentLightness =
        number(oklab, "lightness.p50", number(analysis, "percentiles.p50", .5));
    double currentHue = number(oklab, "hue.meanDegrees", 0);
    // Grading saturation is 1000 times the missing chroma, capped at 100: current 0.05 and target
    // 0.12 give 70. It is zero when the image already meets the target.
    double additionalChroma = Math.max(0, target.chroma() - currentChroma);
    double saturation = Math.min(100, additionalChroma * 1_000);
    // Only the band holding the median lightness gets hue and saturation; the other two stay at
    // zero.
    var region = currentLightness >= .65
        ? "highlights"
        : currentLightness >= .35 ? "midtones" : "shadows";
    var grading = new LinkedHashMap<String, Object>();
    for (var current : List.of("shadows", "midtones", "highlights")) {
      grading.put(current + "Hue", current.equals(region) ? target.hue() : 0);
      grading.put(current + "Saturation", current.equals(region) ? saturation : 0.0d);
    }
    grading.put("balance", 0);
    grading.put("blending", 50);
    var additions = new ArrayList<ImageGradeEditGraph.Operation>();
    additions.add(new ImageGradeEditGraph.Operation(
        "colorize-grading", "colorGrading", true, grading,
        mask == null ? null : mask.maskId(), phase));
    // The model assumes grading adds saturation/1000 chroma, so grading adds at most 0.1.
    double modelChroma = currentChroma + saturation / 1_000;
    // Darkening scales against current lightness and brightening against the headroom above it;
    // the .01 floor prevents division by zero. Current 0.5 with target 0.25 gives -100, and with
    // target 0.75 gives +100.
    double lightness = target.lightness() < currentLightness
        ? clamp(200 * (target.lightness() / Math.max(.01, currentLightness) - 1), -100, 100)
        : clamp(200 * (target.lightness() - currentLightness) / Math.max(.01, 1 - currentLightness),
            -100, 100);
    // The HSL hue shift is used only when grading adds no chroma, so the hue is then moved
    // directly.
    double hueShift = saturation == 0 ? shortestDelta(target.hue(), currentHue) : 0;
    double desired = target.chroma();
    // Up to two HSL passes, each scaling the modelled chroma toward the target.
    for (int index = 0; index < 2; index++) {
      // Near-neutral input (≤ .005) cannot be scaled multiplicatively, so saturation stays 0.
      // Example: model 0.03, desired 0.12 gives 300, clamped to 100, so chroma reaches 0.06; the
      // second pass adds +100 and reaches 0.12.
      double hslSaturation = modelChroma <= .005
          ? 0
          : clamp(100 * (desired / modelChroma - 1), -100, 100);
      additions.add(new ImageGradeEditGraph.Operation(
          index == 0 ? "colorize-hsl" : "colorize-hsl-2", "hsl", true,
          Map.of("targetHue", target.hue(), "range", 120,
              "hueShift", index == 0 ? hueShift : 0d,
              "saturation", hslSaturation, "lightness", 0),
          mask == null ? null : mask.maskId(), phase));
      modelChroma *= Math.max(0, 1 + hslSaturation / 100);
      if (modelChroma >= desired - 1.0e-9) break;
    }
    // The lightness adjustment goes on the last HSL pass only.
    var terminal = additions.getLast();
    // Copied into a mutable map because the pass parameters come from the immutable Map.of.
    var finalParameters = new LinkedHashMap<>(terminal.parameters());
    finalParameters.put("lightness", lightness);
    additions.set(additions.size() - 1, new ImageGradeEditGraph.Operation(
        terminal.operationId(), terminal.type(), terminal.enabled(), finalParameters,
        terminal.maskId(), terminal.phase()));
    // Earlier colorize operations are removed so that rerunning the planner replaces them instead
    // of stacking new ones.
    var operations = new ArrayList<ImageGradeEditGraph.Operation>();
    for (var operation : source.operations()) {
      if (!"colorize-exposure".equals(operation.operationId())
          && !"colorize-grading".equals(operation.operationId())
          && !"colorize-hsl".equals(operation.operationId())
          && !"colorize-hsl-2".equals(operation.operationId())) {
        operations.add(operation);
      }
    }
    // New operations go before the first operation of a later phase. Global edits therefore
    // precede local ones, and local edits precede any other phase.
    int insertionIndex = operations.size();
    for (int index = 0; index < operations.size(); index++) {
      if (rank(operations.get(index).phase()) > rank(phase)) {
        insertionIndex = index;
        break;
      }
    }
    operations.addAll(insertionIndex, additions);
    var masks = new ArrayList<>(source.masks());
    // A reused mask is already in the list, so it is added only when no mask has its id.
    if (mask != null && masks.stream().noneMatch(item -> item.maskId().equals(mask.maskId()))) {
      masks.add(mask);
    }
    var measured = new LinkedHashMap<String, Object>();
    measured.put("currentChroma", currentChroma);
    measured.put("currentLightness", currentLightness);
    measured.put("currentHueDegrees", currentHue);
    measured.put("gradingSaturation", saturation);
    measured.put("estimatedChroma", modelChroma);
    measured.put("targetChroma", target.chroma());
    measured.put("targetLightness", target.lightness());
    measured.put("targetHueDegrees", target.hue());
    measured.put("neutralChromaInput", currentChroma < .03);
    return new Plan(
        new ImageGradeEditGraph(source.schemaVersion(), operations, masks),
        additions,
        mask,
        measured);
  }

  private static ImageGradeEditGraph.Mask resolveMask(
      ImageGradeEditGraph source,
      String maskId,
      String maskHash,
      Double minimum,
      Double maximum,
      Double feather) {
    // With no mask id, mask hash and luminance bounds are rejected; feather is ignored.
    if (maskId == null) {
      if (maskHash != null || minimum != null || maximum != null) {
        throw new IllegalArgumentException("colorize_mask_id_required");
      }
      return null;
    }
    var existing = source.masksById().get(maskId);
    if (existing != null) {
      if (maskHash != null && !maskHash.equals(existing.artifactHash())) {
        throw new IllegalArgumentException("colorize_mask_mismatch");
      }
      // Bounds may only restate an existing luminance mask exactly, with defaults 0 and 1; the
      // feather argument is ignored for existing masks.
      if (minimum != null || maximum != null) {
        if (!"luminance".equals(existing.type())) throw new IllegalArgumentException("colorize_mask_mismatch");
        double currentMin = number(existing.parameters(), "minimum", 0);
        double currentMax = number(existing.parameters(), "maximum", 1);
        if ((minimum != null && Double.compare(currentMin, minimum) != 0)
            || (maximum != null && Double.compare(currentMax, maximum) != 0)) {
          throw new IllegalArgumentException("colorize_mask_mismatch");
        }
      }
      return existing;
    }
    // An unregistered id with a hash becomes a raster mask, with feather defaulting to 0.
    if (maskHash != null) {
      return new ImageGradeEditGraph.Mask(
          maskId, "raster", Map.of(), maskHash, false, feather == null ? 0 : feather);
    }
    if (minimum == null && maximum == null) {
      throw new IllegalArgumentException(
          "colorize_mask_unavailable: raster requires both maskId and maskHash of a registered"
              + " maskArtifact; do not put the artifactHash in maskId or omit maskHash");
    }
    // A luminance mask needs at least one bound; the missing bound defaults to 0 or 1, and feather
    // defaults to .05.
    double minimumValue = minimum == null ? 0 : minimum;
    double maximumValue = maximum == null ? 1 : maximum;
    return new ImageGradeEditGraph.Mask(
        maskId, "luminance",
        Map.of("minimum", minimumValue, "maximum", maximumValue), null, false,
        feather == null ? .05 : feather);
  }

  private static int rank(String phase) {
    // A null or unknown phase ranks 2, after global and local.
    return "global".equals(phase) ? 0 : "local".equals(phase) ? 1 : 2;
  }

  // Signed hue difference in (-180, 180].
  private static double shortestDelta(double target, double current) {
    // Target 10 and current 350 give 200 % 360 - 180 = 20. Target 0 and current 180 give -180,
    // which is returned as 180.
    double value = (target - current + 540) % 360 - 180;
    return value == -180 ? 180 : value;
  }

  /**
   * Walks a dotted path through nested maps and returns the fallback when a step is not a map or
   * the leaf is not a number.
   */
  private static double number(Map<String, Object> root, String path, double fallback) {
    Object value = root;
    for (var part : path.split("\\.")) {
      if (!(value instanceof Map<?, ?> map)) return fallback;
      value = map.get(part);
    }
    return value instanceof Number number ? number.doubleValue() : fallback;
  }

  private static double clamp(double value, double minimum, double maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }
}
