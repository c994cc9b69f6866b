/*
 * Checks and compiles image-grading operations, each given as a type name and a parameter map,
 * into Prepared appliers. prepare rejects unknown types, wrong keys and out-of-range numbers,
 * precomputes constants, and returns either a lambda that rewrites one linear RGB pixel in place
 * or, for detail, a spatial object that works on whole float planes. Most per-pixel operations
 * convert the caller's array to Oklab with ImageGradeGamut, edit lightness, chroma or hue there,
 * and convert back into the same array. isIdentity, recolorNoOp and effectParameters cast
 * parameter values without checking them, so they expect maps that prepare has already accepted.
 */
package com.mivelor.server.aigc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ImageGradeOperationRegistry {
  /**
   * prepare checks this set first, and every name in it has its own branch in prepare's switch.
   */
  static final Set<String> TYPES = Set.of("adjustments", "toneCurve", "hsl", "recolor", "colorTune",
      "vibrance", "colorGrading", "dehaze", "detail", "blur", "viewTransform", "displayLut");
  static final Set<String> PHASES = Set.of("global", "local", "finish");
  /**
   * Thresholds are in Oklab chroma (the hypot of a and b): colours at or below NEUTRAL_CHROMA get
   * zero selection weight, which ramps up to full at SELECTED_CHROMA.
   */
  static final double NEUTRAL_CHROMA = 0.01, SELECTED_CHROMA = 0.04;
  /**
   * CHROMA_SOFTNESS is the fade width outside chromaMin and chromaMax, MAX_CHROMA_BOUND caps both
   * bounds, and LEVEL_RANGE turns a blacks or whites percentage into a level amount, so blacks 100
   * becomes 0.20.
   */
  static final double CHROMA_SOFTNESS = 0.02, MAX_CHROMA_BOUND = 0.40, LEVEL_RANGE = 0.20;
  /**
   * Below this luminance, adjustments uses a precomputed slope instead of dividing by the pixel's
   * own tiny luminance.
   */
  static final double RATIO_LUMINANCE = 1.0 / 16384.0;

  private ImageGradeOperationRegistry() { }

  /**
   * The pixel form edits a three-element array in place. Spatial appliers also receive row-major
   * planes of width*height values, where weight is the effect strength and alpha is coverage; in
   * this file only detail overrides the planar form.
   */
  interface Prepared {
    void apply(double[] linearRgb);

    default boolean spatial() { return false; }

    default int supportRadius() { return 0; }

    default void apply(float[] red, float[] green, float[] blue, float[] weight, float[] alpha,
                       int width, int height) { }
  }

  /**
   * Maps blur to local, and detail, viewTransform and displayLut to finish; every other name,
   * including unknown ones, maps to global.
   */
  static String defaultPhase(String type) {
    return "blur".equals(type) ? "local"
        : "detail".equals(type) || "viewTransform".equals(type) || "displayLut".equals(type)
        ? "finish" : "global";
  }

  /**
   * Runs prepare only for its exceptions and discards the applier.
   */
  static void validate(String type, Map<String, Object> params) { prepare(type, params); }

  /**
   * Returns true when the parameters make the operation a no-op, and false for any unlisted type.
   */
  static boolean isIdentity(String type, Map<String, Object> p) {
    return switch (type) {
      case "adjustments" -> p.values().stream().allMatch(value -> ((Number) value).doubleValue() == 0);
      // A curve counts as identity when every point lies on the diagonal, with x equal to y.
      case "toneCurve" -> ((List<?>) p.get("points")).stream()
          .allMatch(point -> point instanceof Map<?, ?> q
              && ((Number) q.get("x")).doubleValue() == ((Number) q.get("y")).doubleValue());
      case "hsl" -> zero(p, "hueShift", "saturation", "lightness");
      // lightness is optional for colorTune, so a missing value is treated as 0.
      case "colorTune" -> zero(p, "hueShift", "chroma")
          && ((Number) p.getOrDefault("lightness", 0)).doubleValue() == 0;
      case "vibrance", "dehaze" -> zero(p, "amount");
      case "colorGrading" -> zero(p, "shadowsSaturation", "midtonesSaturation", "highlightsSaturation");
      case "detail" -> zero(p, "clarity", "sharpen", "denoise");
      case "blur" -> zero(p, "radius");
      case "viewTransform" -> ImageGradeViewTransform.isIdentity(p);
      case "displayLut" -> ImageGradeDisplayLut.isIdentity(p);
      case "recolor" -> recolorNoOp(p);
      default -> false;
    };
  }

  /**
   * Expects every listed key to be present as a Number.
   */
  private static boolean zero(Map<String, Object> p, String... keys) {
    for (String key : keys) if (((Number) p.get(key)).doubleValue() != 0) return false;
    return true;
  }

  /**
   * For hsl, drops a chromaMin of at most NEUTRAL_CHROMA because it cannot change the weight:
   * chroma at or below 0.01 is already zeroed by the neutral gate, and above it the chromaMin
   * factor is 1. For example, chromaMin 0.005 is removed, while 0.02 is kept. The copy keeps the
   * original key order.
   */
  static Map<String, Object> effectParameters(String type, Map<String, Object> params) {
    if (!"hsl".equals(type) || !(params.get("chromaMin") instanceof Number bound)
        || bound.doubleValue() > NEUTRAL_CHROMA) return params;
    Map<String, Object> value = new LinkedHashMap<>(params);
    value.remove("chromaMin");
    return value;
  }

  static Prepared prepare(String type, Map<String, Object> p) {
    if (!TYPES.contains(type)) throw new IllegalArgumentException("operation_type_unsupported");
    return switch (type) {
      case "adjustments" -> adjustments(p);
      case "toneCurve" -> toneCurve(p);
      case "hsl" -> hsl(p);
      case "colorTune" -> colorTune(p);
      case "recolor" -> recolor(p);
      case "vibrance" -> vibrance(p);
      case "colorGrading" -> colorGrading(p);
      case "dehaze" -> dehaze(p);
      case "detail" -> detail(p);
      case "blur" -> maskedBlur(p);
      case "viewTransform" -> ImageGradeViewTransform.prepare(p);
      // displayLut parameters are validated here, but the returned applier throws
      // display_lut_artifact_unavailable whenever it is called.
      case "displayLut" -> { ImageGradeDisplayLut.validate(p); yield rgb -> {
        throw new IllegalArgumentException("display_lut_artifact_unavailable");
      }; }
      // This repeats the TYPES guard above.
      default -> throw new IllegalArgumentException("operation_type_unsupported");
    };
  }

  /**
   * Exposure is in stops, and temperature and tint become per-channel stop offsets. For example,
   * temperature 100 multiplies red by 2^0.5, about 1.414, and blue by 2^-0.5, about 0.707; tint
   * 100 multiplies red and blue by 2^0.25 and green by 2^-0.5.
   */
  private static Prepared adjustments(Map<String, Object> p) {
    ImageGradeAdjustments tone = ImageGradeAdjustments.from(p);
    double exposure = Math.pow(2, tone.exposure());
    double exposureR = exposure * Math.pow(2, tone.temperature() / 200.0 + tone.tint() / 400.0);
    double exposureG = exposure * Math.pow(2, -tone.tint() / 200.0);
    double exposureB = exposure * Math.pow(2, -tone.temperature() / 200.0 + tone.tint() / 400.0);
    // Tone receives fractions, so contrast 50 becomes 0.5 and blacks 100 becomes 0.20.
    Tone contrast = new Tone(tone.contrast() / 100.0, tone.highlights() / 100.0, tone.shadows() / 100.0,
        LEVEL_RANGE * tone.blacks() / 100, LEVEL_RANGE * tone.whites() / 100);
    // gray is where black lands after toning, and neutralScale is the curve's slope just above
    // zero, which is used for near-black pixels.
    double gray = Math.max(0, contrast.luminance(0));
    double neutralScale = Math.max(0,
        (contrast.luminance(RATIO_LUMINANCE) - gray) / RATIO_LUMINANCE);
    double saturation = 1 + tone.saturation() / 100.0;
    // Each pixel is white-balanced and exposed, its Rec. 709 luminance is tone-mapped, and each
    // channel's offset from luminance is rescaled by the same ratio times saturation, which keeps
    // the channel proportions of the tone change.
    return rgb -> {
      double r = rgb[0] * exposureR, g = rgb[1] * exposureG, b = rgb[2] * exposureB;
      double luminance = .2126 * r + .7152 * g + .0722 * b;
      double target = contrast.luminance(luminance);
      // For example, luminance 0.18 mapped to 0.25 with gray 0 gives a ratio of about 1.389, so
      // the chroma offsets grow in step with brightness.
      double ratio = luminance >= RATIO_LUMINANCE
          ? Math.max(0, (target - gray) / luminance) : neutralScale;
      double scale = saturation * ratio;
      rgb[0] = target + scale * (r - luminance);
      rgb[1] = target + scale * (g - luminance);
      rgb[2] = target + scale * (b - luminance);
    };
  }

  /**
   * luminance encodes with ImageGradeTransfer, reshapes the value, and decodes with the sRGB
   * curve. When all five amounts are zero it returns the input unchanged and skips the round trip.
   */
  record Tone(double contrast, double highlights, double shadows, double blacks,
              double whites) {
    double luminance(double linear) {
      if (contrast == 0 && highlights == 0 && shadows == 0 && blacks == 0 && whites == 0) {
        return linear;
      }
      return toLinear(encoded(ImageGradeTransfer.encode(linear)));
    }

    /**
     * Negative blacks and positive whites are applied first, then the contrast S-curve and the
     * highlight and shadow cubics inside (0,1), then negative whites and positive blacks. The
     * contrast term is zero at 0, 0.5 and 1; for example, v=0.75 with contrast 0.5 gains 0.046875
     * and becomes 0.796875.
     */
    double encoded(double v) {
      v = whitesLevel(blacksLevel(v, Math.min(0, blacks)), Math.max(0, whites));
      if (v > 0 && v < 1) {
        v += contrast * v * (1 - v) * (2 * v - 1);
        double q = 1 - v;
        v += highlights * v * v * v * q + shadows * v * q * q * q;
      }
      return blacksLevel(whitesLevel(v, Math.min(0, whites)), Math.max(0, blacks));
    }

    /**
     * Inside (0,1) this adds amount*(1-v)^3, which is largest at 0 and vanishes at 1. Below 0 it
     * continues as a line with value amount and slope 1-3*amount, matching the curve at 0.
     */
    private static double blacksLevel(double v, double amount) {
      if (v >= 1) return v;
      if (v <= 0) return amount + (1 - 3 * amount) * v;
      double q = 1 - v;
      return v + amount * q * q * q;
    }

    /**
     * This adds amount*v^3 inside (0,1). Above 1 it continues linearly from 1+amount with slope
     * 1+3*amount, so value and slope are both continuous at 1.
     */
    private static double whitesLevel(double v, double amount) {
      if (v <= 0) return v;
      if (v >= 1) return 1 + amount + (1 + 3 * amount) * (v - 1);
      return v + amount * v * v * v;
    }

    private static double toLinear(double d) {
      return d <= .04045 ? d / 12.92 : Math.exp(2.4 * Math.log((d + .055) / 1.055));
    }
  }

  /**
   * The curve needs 2 to 16 points, each with exactly the keys x and y in [0,1], with x strictly
   * increasing from 0 to 1. It reshapes only Oklab L and leaves a and b unchanged.
   */
  private static Prepared toneCurve(Map<String, Object> p) {
    requireKeys(p, Set.of("points"));
    if (!(p.get("points") instanceof List<?> raw) || raw.size() < 2 || raw.size() > 16) {
      throw new IllegalArgumentException("tone_curve_invalid");
    }
    double[] input = new double[raw.size()], output = new double[raw.size()];
    for (int i = 0; i < raw.size(); i++) {
      if (!(raw.get(i) instanceof Map<?, ?> point) || !point.keySet().equals(Set.of("x", "y"))) {
        throw new IllegalArgumentException("tone_curve_invalid");
      }
      input[i] = number(point.get("x"), 0, 1, "tone_curve_invalid");
      output[i] = number(point.get("y"), 0, 1, "tone_curve_invalid");
      if (i > 0 && input[i] <= input[i - 1]) throw new IllegalArgumentException("tone_curve_invalid");
    }
    if (input[0] != 0 || input[input.length - 1] != 1) throw new IllegalArgumentException("tone_curve_invalid");
    double[] slopes = monotoneSlopes(input, output);
    return rgb -> {
      // scratch is the caller's array, so the Oklab values and the final RGB both overwrite the
      // pixel in place.
      double[] scratch = rgb;
      ImageGradeGamut.toOklabInto(rgb[0], rgb[1], rgb[2], scratch);
      ImageGradeGamut.fromOklab(interpolate(input, output, slopes, scratch[0]),
          scratch[1], scratch[2], scratch);
    };
  }

  /**
   * center and range are radians. The weight is full within range/2 of center and falls to 0 at
   * range; it is gated by the neutral chroma ramp and softened by CHROMA_SOFTNESS at both chroma
   * bounds. For example, with range 60° and a hue 40° away, t=1/3, smoothstep gives 0.259, and the
   * hue factor is 0.741.
   */
  record Selection(double center, double range, double chromaMin, double chromaMax) {
    double weight(double hue, double chroma) {
      return (1 - smoothstep(range * .5, range, angularDistance(hue, center)))
          * smoothstep(NEUTRAL_CHROMA, SELECTED_CHROMA, chroma)
          * smoothstep(chromaMin - CHROMA_SOFTNESS, chromaMin, chroma)
          * (1 - smoothstep(chromaMax, chromaMax + CHROMA_SOFTNESS, chroma));
    }

    double weightOfLinearRgb(double[] linearRgb) {
      double[] lab = ImageGradeGamut.toOklab(linearRgb[0], linearRgb[1], linearRgb[2]);
      return weight(Math.atan2(lab[2], lab[1]), Math.hypot(lab[1], lab[2]));
    }
  }

  /** Parses the hue and chroma selection shared by the hsl and recolor operations. */
  static Selection selectionOf(String type, Map<String, Object> p) {
    // hsl reads targetHue and range, while recolor reads sourceHueCenter and sourceHueRange. Range
    // must lie between 1° and 180°; a missing chromaMin means 0 and a missing chromaMax means
    // infinity, and smoothstep's degenerate case then makes both chroma factors 1.
    if (!"hsl".equals(type) && !"recolor".equals(type)) {
      throw new IllegalArgumentException("selection_operation_invalid");
    }
    double center = Math.toRadians(number(
        p.get("hsl".equals(type) ? "targetHue" : "sourceHueCenter"), 0, 360, type + "_invalid"));
    double range = Math.toRadians(number(
        p.get("hsl".equals(type) ? "range" : "sourceHueRange"), 1, 180, type + "_invalid"));
    double minimum = p.containsKey("chromaMin")
        ? number(p.get("chromaMin"), 0, MAX_CHROMA_BOUND, type + "_invalid") : 0;
    double maximum = p.containsKey("chromaMax")
        ? number(p.get("chromaMax"), 0, MAX_CHROMA_BOUND, type + "_invalid")
        : Double.POSITIVE_INFINITY;
    // Equal bounds are accepted.
    if (minimum > maximum) throw new IllegalArgumentException(type + "_invalid");
    return new Selection(center, range, minimum, maximum);
  }

  /**
   * saturation is scaled to ±1 and lightness to ±0.5 at full weight.
   */
  private static Prepared hsl(Map<String, Object> p) {
    requireKeys(p, Set.of("targetHue", "range", "hueShift", "saturation", "lightness"),
        Set.of("chromaMin", "chromaMax"));
    Selection selection = selectionOf("hsl", p);
    double shift = Math.toRadians(number(p.get("hueShift"), -180, 180, "hsl_invalid"));
    double saturation = number(p.get("saturation"), -100, 100, "hsl_invalid") / 100;
    double lightness = number(p.get("lightness"), -100, 100, "hsl_invalid") / 200;
    return rgb -> {
      // The original RGB is saved because lab overwrites rgb; unselected pixels are restored
      // exactly, without conversion rounding.
      double r = rgb[0], g = rgb[1], b = rgb[2];
      double[] lab = rgb;
      ImageGradeGamut.toOklabInto(rgb[0], rgb[1], rgb[2], lab);
      double hue = Math.atan2(lab[2], lab[1]), chroma = Math.hypot(lab[1], lab[2]);
      double weight = selection.weight(hue, chroma);
      if (weight <= 0) {
        rgb[0] = r;
        rgb[1] = g;
        rgb[2] = b;
        return;
      }
      // At saturation -100 and full weight, chroma drops to zero, and the max keeps it from going
      // negative.
      chroma *= Math.max(0, 1 + saturation * weight);
      hue += shift * weight;
      double share = lightness * weight;
      double l = lab[0];
      // L moves toward 1 or 0 in proportion to the room left; for example, share 0.25 at L 0.6
      // gives 0.6+0.25*0.4=0.7.
      l += share < 0 ? share * Math.max(0, l) : share * Math.max(0, 1 - l);
      ImageGradeGamut.fromOklab(l, chroma * Math.cos(hue), chroma * Math.sin(hue), lab);
    };
  }

  /**
   * Chroma up to 0.05 gets the full change, which fades to none at 0.28; hues near 45° are
   * shielded in proportion to skinProtection.
   */
  private static Prepared vibrance(Map<String, Object> p) {
    requireKeys(p, Set.of("amount", "skinProtection"));
    double amount = number(p.get("amount"), -100, 100, "vibrance_invalid") / 100;
    double protection = number(p.get("skinProtection"), 0, 1, "vibrance_invalid");
    return rgb -> {
      double[] lab = rgb;
      ImageGradeGamut.toOklabInto(rgb[0], rgb[1], rgb[2], lab);
      double chroma = Math.hypot(lab[1], lab[2]), hue = Math.atan2(lab[2], lab[1]);
      double low = 1 - smoothstep(.05, .28, chroma);
      double skin = skinHueWeight(hue) * protection;
      // For example, amount 0.5 on a chroma-0.03 pixel outside the skin hues scales a and b by
      // 1.5.
      double scale = Math.max(0, 1 + amount * low * (1 - skin));
      ImageGradeGamut.fromOklab(lab[0], lab[1] * scale, lab[2] * scale, lab);
    };
  }

  /**
   * balance becomes a lightness offset of up to ±0.2, and blending widens the overlap of the three
   * zones.
   */
  private static Prepared colorGrading(Map<String, Object> p) {
    Set<String> keys = Set.of("shadowsHue", "shadowsSaturation", "midtonesHue", "midtonesSaturation",
        "highlightsHue", "highlightsSaturation", "balance", "blending");
    requireKeys(p, keys);
    double shadowsHue = Math.toRadians(number(p.get("shadowsHue"), 0, 360, "color_grading_invalid"));
    double shadowsSat = number(p.get("shadowsSaturation"), 0, 100, "color_grading_invalid") / 100;
    double midtonesHue = Math.toRadians(number(p.get("midtonesHue"), 0, 360, "color_grading_invalid"));
    double midtonesSat = number(p.get("midtonesSaturation"), 0, 100, "color_grading_invalid") / 100;
    double highlightsHue = Math.toRadians(number(p.get("highlightsHue"), 0, 360, "color_grading_invalid"));
    double highlightsSat = number(p.get("highlightsSaturation"), 0, 100, "color_grading_invalid") / 100;
    double balance = number(p.get("balance"), -100, 100, "color_grading_invalid") / 500;
    double blending = number(p.get("blending"), 0, 100, "color_grading_invalid") / 100;
    return rgb -> {
      double[] lab = rgb;
      ImageGradeGamut.toOklabInto(rgb[0], rgb[1], rgb[2], lab);
      // The shifted, clamped lightness is used only to pick zone weights; lab[0] is passed back
      // unchanged.
      double l = clamp(lab[0] + balance);
      double shadows = 1 - smoothstep(.15, .55 + blending * .15, l);
      double highlights = smoothstep(.45 - blending * .15, .85, l);
      double midtones = Math.max(0, 1 - shadows - highlights);
      // At full weight and saturation, each zone pushes a and b by 0.10 toward its hue.
      lab[1] += .10 * (shadows * shadowsSat * Math.cos(shadowsHue)
          + midtones * midtonesSat * Math.cos(midtonesHue)
          + highlights * highlightsSat * Math.cos(highlightsHue));
      lab[2] += .10 * (shadows * shadowsSat * Math.sin(shadowsHue)
          + midtones * midtonesSat * Math.sin(midtonesHue)
          + highlights * highlightsSat * Math.sin(highlightsHue));
      ImageGradeGamut.fromOklab(lab[0], lab[1], lab[2], lab);
    };
  }

  private static Prepared dehaze(Map<String, Object> p) {
    requireKeys(p, Set.of("amount"));
    // amount is scaled to ±1 before ImageGradeDehaze receives it.
    return new ImageGradeDehaze(number(p.get("amount"), -100, 100, "dehaze_invalid") / 100);
  }

  private static Prepared detail(Map<String, Object> p) {
    requireKeys(p, Set.of("clarity", "sharpen", "denoise"));
    double clarity = number(p.get("clarity"), -100, 100, "detail_invalid") / 100;
    double sharpen = number(p.get("sharpen"), 0, 100, "detail_invalid") / 100;
    double denoise = number(p.get("denoise"), 0, 100, "detail_invalid") / 100;
    return new Prepared() {
      @Override
      public boolean spatial() { return true; }

      // 3 is the largest box radius used below.
      @Override
      public int supportRadius() { return 3; }

      @Override
      public void apply(double[] rgb) { }

      @Override
      public void apply(float[] red, float[] green, float[] blue, float[] weight, float[] alpha,
                        int width, int height) {
        // Dividing box means of channel*membership by box means of membership averages only
        // masked, covered pixels, so neighbours outside the mask do not pull values in.
        float[] membership = new float[red.length];
        for (int i = 0; i < membership.length; i++) membership[i] = weight[i] * alpha[i];
        float[] membershipNear = boxMean(membership, width, height, 1);
        float[] membershipFar = boxMean(membership, width, height, 3);
        float[] weighted = new float[red.length];
        // near and far are computed before any writes, so updating a channel in place does not
        // affect that channel's own means; the weighted buffer is reused for each channel.
        for (float[] channel : new float[][] { red, green, blue }) {
          for (int i = 0; i < channel.length; i++) weighted[i] = channel[i] * membership[i];
          float[] near = boxMean(weighted, width, height, 1);
          float[] far = boxMean(weighted, width, height, 3);
          for (int i = 0; i < channel.length; i++) {
            // Pixels with no weight or alpha, or with no masked neighbours, are skipped, which
            // also avoids dividing by zero.
            if (weight[i] <= 0 || alpha[i] <= 0 || membershipNear[i] <= 0
                || membershipFar[i] <= 0) continue;
            double original = channel[i], n = (double) near[i] / membershipNear[i];
            double f = (double) far[i] / membershipFar[i];
            // denoise pulls toward the radius-1 mean; clarity pushes away from the radius-3 mean
            // and sharpen away from the radius-1 mean; the result is then blended by weight.
            double v = original + denoise * (n - original);
            double target = v + clarity * .65 * (v - f) + sharpen * .55 * (v - n);
            channel[i] = blend(channel[i], target, weight[i]);
          }
        }
      }
    };
  }

  private static Prepared maskedBlur(Map<String, Object> p) {
    requireKeys(p, Set.of("mode", "radius", "highlightGain"));
    // mode must be gaussian or disc, radius a whole number from 0 to 32, and highlightGain between
    // 0 and 1.
    if (!(p.get("mode") instanceof String mode) || !Set.of("gaussian", "disc").contains(mode)) {
      throw new IllegalArgumentException("blur_mode_invalid");
    }
    double radius = number(p.get("radius"), 0, 32, "blur_radius_invalid");
    if (radius != Math.rint(radius)) throw new IllegalArgumentException("blur_radius_invalid");
    double highlight = number(p.get("highlightGain"), 0, 1, "blur_highlight_gain_invalid");
    return new ImageGradeBlur(mode, (int) radius, highlight);
  }

  /**
   * Applies a horizontal then a vertical box pass, repeating edge pixels. The divisor is always
   * 2*radius+1, and input length must equal width*height.
   */
  private static float[] boxMean(float[] input, int width, int height, int radius) {
    float[] horizontal = new float[input.length], output = new float[input.length];
    double count = 2 * radius + 1;
    for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
      double sum = 0;
      for (int dx = -radius; dx <= radius; dx++) sum += input[y * width
          + Math.max(0, Math.min(width - 1, x + dx))];
      horizontal[y * width + x] = (float) (sum / count);
    }
    for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
      double sum = 0;
      for (int dy = -radius; dy <= radius; dy++) sum += horizontal[
          Math.max(0, Math.min(height - 1, y + dy)) * width + x];
      output[y * width + x] = (float) (sum / count);
    }
    return output;
  }

  /**
   * Interior slopes are the harmonic mean of the two neighbouring secants, or 0 where they differ
   * in sign or one is flat; this keeps the curve monotone. For example, secants 1 and 3 give
   * 2/(1+1/3)=1.5. The end slopes are the end secants.
   */
  private static double[] monotoneSlopes(double[] x, double[] y) {
    int n = x.length;
    double[] slopes = new double[n], delta = new double[n - 1];
    for (int i = 0; i < n - 1; i++) delta[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]);
    slopes[0] = delta[0];
    slopes[n - 1] = delta[n - 2];
    for (int i = 1; i < n - 1; i++) {
      if (delta[i - 1] * delta[i] <= 0) slopes[i] = 0;
      else slopes[i] = 2 / (1 / delta[i - 1] + 1 / delta[i]);
    }
    return slopes;
  }

  /**
   * Uses cubic Hermite interpolation inside the points and linear extrapolation with the end
   * slopes outside them, so L values beyond [0,1] keep moving.
   */
  private static double interpolate(double[] x, double[] y, double[] m, double value) {
    int last = x.length - 1;
    if (value <= x[0]) return y[0] + m[0] * (value - x[0]);
    if (value >= x[last]) return y[last] + m[last] * (value - x[last]);
    int i = 0;
    while (i < x.length - 2 && value > x[i + 1]) i++;
    double span = x[i + 1] - x[i], t = (value - x[i]) / span;
    double t2 = t * t, t3 = t2 * t;
    return (2 * t3 - 3 * t2 + 1) * y[i] + (t3 - 2 * t2 + t) * span * m[i]
        + (-2 * t3 + 3 * t2) * y[i + 1] + (t3 - t2) * span * m[i + 1];
  }

  /**
   * The hue shift applies to every colour with no selection. chroma scales by 0 to 2, and the
   * optional lightness moves L toward 0 or 1.
   */
  private static Prepared colorTune(Map<String, Object> p) {
    requireKeys(p, Set.of("hueShift", "chroma"), Set.of("lightness"));
    double hue = Math.toRadians(number(p.get("hueShift"), -180, 180, "color_tune_invalid"));
    double chroma = 1 + number(p.get("chroma"), -1, 1, "color_tune_invalid");
    double lightness = number(p.getOrDefault("lightness", 0), -1, 1, "color_tune_invalid");
    return rgb -> {
      double[] lab = rgb;
      ImageGradeGamut.toOklabInto(rgb[0], rgb[1], rgb[2], lab);
      double a = Math.atan2(lab[2], lab[1]) + hue;
      double c = Math.hypot(lab[1], lab[2]) * chroma;
      double l = lab[0];
      l += lightness < 0 ? lightness * l : lightness * (1 - l);
      ImageGradeGamut.fromOklab(l, Math.cos(a) * c, Math.sin(a) * c, lab);
    };
  }

  private static Prepared recolor(Map<String, Object> p) {
    requireKeys(p, Set.of("sourceHueCenter", "sourceHueRange", "targetHue"),
        Set.of("chromaMin", "chromaMax"));
    Selection selection = selectionOf("recolor", p);
    double source = selection.center();
    double target = Math.toRadians(number(p.get("targetHue"), 0, 360, "recolor_invalid"));
    // The shift is wrapped into (-π, π], so source 350° and target 10° give +20° rather than
    // -340°.
    double shift = Math.atan2(Math.sin(target - source), Math.cos(target - source));
    return rgb -> {
      // As in hsl, the original RGB is kept so unselected pixels are restored exactly.
      double r = rgb[0], g = rgb[1], b = rgb[2];
      double[] lab = rgb;
      ImageGradeGamut.toOklabInto(rgb[0], rgb[1], rgb[2], lab);
      double hue = Math.atan2(lab[2], lab[1]), chroma = Math.hypot(lab[1], lab[2]);
      double weight = selection.weight(hue, chroma);
      if (weight <= 0) {
        rgb[0] = r;
        rgb[1] = g;
        rgb[2] = b;
        return;
      }
      double mapped = hue + shift * weight;
      ImageGradeGamut.fromOklab(lab[0], Math.cos(mapped) * chroma,
          Math.sin(mapped) * chroma, lab);
    };
  }

  /**
   * The operation is treated as a no-op when target and source hues coincide, whatever the range,
   * because the weighted shift is then zero.
   */
  private static boolean recolorNoOp(Map<String, Object> p) {
    double center = ((Number) p.get("sourceHueCenter")).doubleValue();
    double target = ((Number) p.get("targetHue")).doubleValue();
    return angularDistance(Math.toRadians(center), Math.toRadians(target)) == 0;
  }

  /**
   * Full weight within 20° of 45°, fading to 0 at 55°.
   */
  private static double skinHueWeight(double hue) {
    double center = Math.toRadians(45);
    return 1 - smoothstep(Math.toRadians(20), Math.toRadians(55), angularDistance(hue, center));
  }

  /**
   * Wraps the difference into [0, π].
   */
  private static double angularDistance(double a, double b) {
    return Math.abs(Math.atan2(Math.sin(a - b), Math.cos(a - b)));
  }

  private static float blend(float original, double effect, float weight) {
    return (float) (original + weight * (effect - original));
  }

  private static void requireKeys(Map<String, Object> p, Set<String> keys) {
    requireKeys(p, keys, Set.of());
  }

  /**
   * Rejects a null map, any missing required key, and any key outside required and optional, all
   * with the same error code.
   */
  private static void requireKeys(Map<String, Object> p, Set<String> required, Set<String> optional) {
    if (p == null || !p.keySet().containsAll(required)
        || !p.keySet().stream().allMatch(key -> required.contains(key) || optional.contains(key))) {
      throw new IllegalArgumentException("operation_parameters_invalid");
    }
  }

  /**
   * Non-numbers, NaN, infinities and values outside the inclusive range throw the given error.
   */
  private static double number(Object value, double min, double max, String error) {
    if (!(value instanceof Number n) || !Double.isFinite(n.doubleValue())
        || n.doubleValue() < min || n.doubleValue() > max) throw new IllegalArgumentException(error);
    return n.doubleValue();
  }

  private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }

  /**
   * When b <= a this becomes a hard step at b; with chromaMax infinite, the upper chroma factor is
   * therefore 1-0=1.
   */
  private static double smoothstep(double a, double b, double v) {
    if (b <= a) return v >= b ? 1 : 0;
    double t = clamp((v - a) / (b - a));
    return t * t * (3 - 2 * t);
  }
}
