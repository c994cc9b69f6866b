/*
 * Measures a cropped and optionally masked part of an image and returns a nested map of tonal,
 * color, detail, Oklab and skin-tone statistics. analyze makes one pass over the region's pixels.
 * It composites each pixel onto white, weights it by the mask, and fills 256-bin histograms plus a
 * 64×64×64 RGB mass grid that keeps per-bin channel residuals. oklab then converts each occupied
 * grid bin's centroid to Oklab to build chroma, lightness, hue and skin distributions. percentile,
 * quantileIndex, entropy and the other helpers turn the weighted histograms into the reported
 * numbers, and every ratio is divided by total mask weight rather than by a pixel count.
 */
package com.mivelor.server.aigc;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ImageGradeRegionAnalyzer {
    static final String CONTRACT = "image-grade-region-v1";
    private static final int DISTRIBUTION_BINS = 1024;

    private ImageGradeRegionAnalyzer() {}

    static Map<String, Object> analyze(BufferedImage image, ImageGradeCrop crop, BufferedImage mask) {
        // Without a crop the region is the whole frame; crop.pixels turns the crop into pixel
        // bounds for this image size.
        var region = crop == null ? new ImageGradeCrop.PixelRect(0, 0, image.getWidth(), image.getHeight()) : crop.pixels(image.getWidth(), image.getHeight());
        var luma = new double[256]; var red = new double[256]; var green = new double[256]; var blue = new double[256]; var saturation = new double[256];
        // hueMass holds four doubles per 6-bit-per-channel RGB bin (64³ = 262144 bins): total
        // weight, then the weighted sums of the red, green and blue low-two-bit residuals;
        // skinMass holds only the skin weight per bin.
        var hueMass = new double[1048576]; var skinMass = new double[262144];
        double weight = 0, lumaSum = 0, lumaSquare = 0, redSum = 0, greenSum = 0, blueSum = 0, alpha = 0, transparent = 0, gamutBoundary = 0; double detailSum = 0; double detailWeight = 0; double skinDetail = 0, skinDetailWeight = 0, skinLumaSum = 0;
        // The row buffer spans the full image width, so it is indexed by absolute x rather than by
        // offset within the region.
        var rgb = new int[image.getWidth()];
        for (int y = region.y(); y < region.y() + region.height(); y++) {
            // previous, previousWeight and previousSkin describe the left neighbour and are reset
            // for each row, so detail differences never span two rows.
            ImageGradeColorPipeline.readArgb8Row(image, y, rgb); double previous = 0, previousWeight = 0; boolean previousSkin = false;
            for (int x = region.x(); x < region.x() + region.width(); x++) {
                // The mask is sampled at coordinates normalised over the whole image, not the
                // region, so a mask of any resolution lines up with the full frame; a one-pixel
                // dimension maps to 0 to avoid dividing by zero.
                double w = mask == null ? 1 : JavaImageIoImageGradeRenderEngine.sampleMask(mask, image.getWidth() <= 1 ? 0 : (double) x / (image.getWidth() - 1), image.getHeight() <= 1 ? 0 : (double) y / (image.getHeight() - 1));
                // Excluded pixels also break the neighbour chain, so no detail difference is
                // measured across a masked-out gap.
                if (w <= 1.0e-8) { previousWeight = 0; previousSkin = false; continue; }
                int pixel = rgb[x]; int a = pixel >>> 24 & 0xff; double normalizedAlpha = a / 255.0;
                // Colors are measured after compositing over white, matching the reported
                // alphaMode and matte, so a transparent pixel counts as light rather than as its
                // stored RGB.
                int r = ImageGradeQualityAnalyzer.compositeWhite(pixel >>> 16 & 0xff, normalizedAlpha), g = ImageGradeQualityAnalyzer.compositeWhite(pixel >>> 8 & 0xff, normalizedAlpha), b = ImageGradeQualityAnalyzer.compositeWhite(pixel & 0xff, normalizedAlpha);
                // Rec. 709 weights rounded to an index 0..255; for example (200,150,100) gives
                // 42.52 + 107.28 + 7.22 = 157.02, so bin 157.
                int luminance = (int) Math.round(0.2126 * r + 0.7152 * g + 0.0722 * b); double normalizedLuma = luminance / 255.0;
                weight += w; alpha += normalizedAlpha * w; if (a < 255) transparent += w; luma[luminance] += w; red[r] += w; green[g] += w; blue[b] += w;
                int maximum = Math.max(r, Math.max(g, b)), minimum = Math.min(r, Math.min(g, b));
                // Saturation is (max − min) / max scaled to 0..255, with pure black forced into
                // bin 0; (200,150,100) gives 255 × 100 / 200 = 127.5, rounded to 128.
                saturation[maximum == 0 ? 0 : (int) Math.round(255.0 * (maximum - minimum) / maximum)] += w;
                // A pixel counts toward the gamut boundary when any channel lies within one step
                // of 0 or 255.
                if (minimum <= 1 || maximum >= 254) gamutBoundary += w;
                lumaSum += normalizedLuma * w; lumaSquare += normalizedLuma * normalizedLuma * w; redSum += r / 255.0 * w; greenSum += g / 255.0 * w; blueSum += b / 255.0 * w;
                // 6 bits per channel form the bin; the dropped low 2 bits are accumulated to recover the centroid later
                int bin = r >> 2 << 12 | g >> 2 << 6 | b >> 2, offset = bin << 2; hueMass[offset] += w; hueMass[offset + 1] += (r & 3) * w; hueMass[offset + 2] += (g & 3) * w; hueMass[offset + 3] += (b & 3) * w;
                // Skin weight uses the same 6-bit bin index as hueMass, so oklab can read both
                // arrays in one loop.
                boolean skinPixel = isSkin(r, g, b); if (skinPixel) { skinMass[bin] += w; skinLumaSum += normalizedLuma * w; }
                // Horizontal luma step to the left neighbour, weighted by the smaller of the two
                // mask weights so soft mask edges contribute little; skin detail only counts pairs
                // where both pixels are skin.
                if (previousWeight > 0) { double edge = Math.min(w, previousWeight), difference = Math.abs(normalizedLuma - previous); detailSum += difference * edge; detailWeight += edge; if (skinPixel && previousSkin) { skinDetail += difference * edge; skinDetailWeight += edge; } }
                previous = normalizedLuma; previousWeight = w; previousSkin = skinPixel;
            }
        }
        // Reached when the crop is empty or the mask excludes every pixel in it; every later
        // division by weight depends on this check.
        if (weight <= 0) throw new IllegalArgumentException("reference_region_empty");
        // Variance is E[L²] − mean², clamped at 0 because rounding can push it slightly negative
        // for flat regions.
        double mean = lumaSum / weight, deviation = Math.max(0, lumaSquare / weight - mean * mean), p05 = percentile(luma, weight, 0.05), p95 = percentile(luma, weight, 0.95);
        var analysis = new LinkedHashMap<String, Object>();
        // selectedPixelRatio compares mask weight with the region's pixel area, so an unmasked
        // region reports 1.
        analysis.put("analysisContract", "image-grade-technical-v3"); analysis.put("regionAnalysisContract", CONTRACT); analysis.put("alphaMode", "composited"); analysis.put("matte", "#FFFFFF"); analysis.put("pixelCount", weight); analysis.put("selectedPixelRatio", weight / ((double) region.width() * region.height())); analysis.put("transparentPixelRatio", transparent / weight); analysis.put("meanAlpha", alpha / weight); analysis.put("histograms", Map.of("luminance", luma, "red", red, "green", green, "blue", blue));
        // Clipping counts the two extreme luma bins at each end, 0–1 for shadows and 254–255 for
        // highlights.
        analysis.put("shadowClipRatio", (luma[0] + luma[1]) / weight); analysis.put("highlightClipRatio", (luma[254] + luma[255]) / weight); analysis.put("channelClipping", Map.of("red", clipping(red, weight), "green", clipping(green, weight), "blue", clipping(blue, weight)));
        analysis.put("percentiles", Map.of("p01", percentile(luma, weight, 0.01), "p05", p05, "p50", percentile(luma, weight, 0.5), "p95", p95, "p99", percentile(luma, weight, 0.99)));
        analysis.put("tonal", Map.of("mean", mean, "standardDeviation", Math.sqrt(deviation), "dynamicRange", p95 - p05, "entropy", entropy(luma, weight), "occupiedLuminanceBins", occupied(luma)));
        analysis.put("color", Map.of("meanRed", redSum / weight, "meanGreen", greenSum / weight, "meanBlue", blueSum / weight, "redGreenCast", (redSum - greenSum) / weight, "greenBlueCast", (greenSum - blueSum) / weight, "saturationP50", percentile(saturation, weight, 0.5), "saturationP95", percentile(saturation, weight, 0.95), "gamutBoundaryRatio", gamutBoundary / weight));
        analysis.put("detail", Map.of("highFrequencyEnergy", detailWeight == 0 ? 0.0 : detailSum / detailWeight));
        var oklab = new LinkedHashMap<String, Object>(); var skin = oklab(hueMass, skinMass, weight, oklab);
        // pixelRatio × weight equals the skin weight summed in oklab, the same weights skinLumaSum
        // was built from, so this is the weighted mean normalised luma of skin pixels; the no-skin
        // map is left without it.
        if (skin.get("detected") instanceof Boolean detected && detected) skin.put("meanLuminance", skinLumaSum / (((Number) skin.get("pixelRatio")).doubleValue() * weight));
        // Added even when no skin was found, which is why oklab returns a mutable LinkedHashMap in
        // that case too.
        skin.put("highFrequencyEnergy", skinDetailWeight == 0 ? 0.0 : skinDetail / skinDetailWeight);
        analysis.put("oklab", oklab); analysis.put("skinTone", skin); analysis.put("selection", selection(crop, mask != null, region, weight));
        analysis.put("warnings", warnings(luma, weight)); return analysis;
    }

    /**
     * Fills the given map with whole-region Oklab statistics and returns a separate skin-tone map.
     * Chroma and lightness use 1024-bin histograms over 0..1, so any value at or above 1 lands in
     * the last bin.
     */
    private static Map<String, Object> oklab(double[] mass, double[] skinMass, double weight, Map<String, Object> analysis) {
        var chroma = new double[DISTRIBUTION_BINS]; var lightness = new double[DISTRIBUTION_BINS]; var skinChroma = new double[DISTRIBUTION_BINS]; var skinLight = new double[DISTRIBUTION_BINS]; var skinHue = new double[1800];
        double chromatic = 0, hueX = 0, hueY = 0, skinWeight = 0, skinX = 0, skinY = 0, skinChromaSum = 0, skinLightSum = 0; var hue = new double[36];
        var skinSamples = new ArrayList<double[]>();
        // Each bin index is unpacked into three 6-bit codes and the centroid adds the mean
        // residual: for (200,150,100) the bin is 50<<12 | 37<<6 | 25 = 207193, and green's
        // centroid is (37×4 + 2)/255 = 150/255, then ImageGradeTransfer.linear is applied before
        // converting to Oklab.
        for (int bin = 0; bin < skinMass.length; bin++) { int offset = bin << 2; double mass_ = mass[offset]; if (mass_ <= 0) continue; double r = centroid(bin >> 12, mass[offset + 1], mass_), g = centroid(bin >> 6 & 63, mass[offset + 2], mass_), b = centroid(bin & 63, mass[offset + 3], mass_); double[] lab = ImageGradeGamut.toOklab(r, g, b); double c = Math.hypot(lab[1], lab[2]); int chromaIndex = index(c, DISTRIBUTION_BINS), lightnessIndex = index(lab[0], DISTRIBUTION_BINS);
            // Skin statistics are gathered before the chroma cut below, so near-neutral skin bins
            // still count; hue is averaged as weighted unit vectors (a/c, b/c) so angles near 0°
            // and 360° do not cancel out.
            if (skinMass[bin] > 0) { skinWeight += skinMass[bin]; skinChromaSum += c * skinMass[bin]; skinLightSum += lab[0] * skinMass[bin]; skinChroma[chromaIndex] += skinMass[bin]; skinLight[lightnessIndex] += skinMass[bin]; if (c > 0) { skinX += skinMass[bin] * lab[1] / c; skinY += skinMass[bin] * lab[2] / c; } skinSamples.add(new double[]{Math.atan2(lab[2], lab[1]), skinMass[bin]}); }
            // Bins with chroma at most 0.01 are treated as achromatic and left out of the chroma,
            // lightness and hue distributions; the hue bin is the angle in 10° steps, clamped to
            // 35.
            if (c <= 0.01) continue; chromatic += mass_; chroma[chromaIndex] += mass_; lightness[lightnessIndex] += mass_; hueX += mass_ * lab[1] / c; hueY += mass_ * lab[2] / c; hue[Math.min(35, (int) (positiveDegrees(Math.atan2(lab[2], lab[1])) / 10))] += mass_;
        }
        analysis.put("chromaticPixelRatio", chromatic / weight);
        // Mean hue is the direction of the summed unit vectors and concentration is their length
        // over the chromatic weight: 1 when every hue agrees, near 0 when hues spread evenly.
        if (chromatic > 0) { analysis.put("chroma", quantiles(chroma, chromatic)); analysis.put("lightness", quantiles(lightness, chromatic)); double length = Math.hypot(hueX, hueY); double angle = Math.atan2(hueY, hueX); analysis.put("hue", Map.of("meanDegrees", positiveDegrees(angle), "concentration", length / chromatic)); } else analysis.put("hue", Map.of("concentration", 0.0));
        var histogram = new ArrayList<Double>(36); for (double value : hue) histogram.add(chromatic == 0 ? 0.0 : value / chromatic); analysis.put("hueHistogram", histogram); analysis.put("hueBinDegrees", 10);
        // The early return omits every skin field except detected and pixelRatio.
        if (skinWeight <= 0) return new LinkedHashMap<>(Map.of("detected", false, "pixelRatio", 0.0)); double skinAngle = positiveDegrees(Math.atan2(skinY, skinX));
        // deviation histogram in tenths of a degree from the mean skin hue
        double referenceAngle = Math.atan2(skinY, skinX); for (double[] sample : skinSamples) { double delta = sample[0] - referenceAngle; double degrees = Math.toDegrees(Math.abs(Math.atan2(Math.sin(delta), Math.cos(delta)))); skinHue[Math.min(skinHue.length - 1, (int) (degrees * 10))] += sample[1]; }
        // Each deviation is wrapped into −180°..180° via atan2(sin, cos) before its absolute value
        // is taken, so a 350° gap counts as 10° and falls in bin 100; hueDeviationP90 reports the
        // centre of the bin reaching 90% of skin weight, in degrees.
        var result = new LinkedHashMap<String, Object>(); result.put("detected", true); result.put("pixelRatio", skinWeight / weight); result.put("meanHueDegrees", skinAngle); result.put("hueConcentration", Math.hypot(skinX, skinY) / skinWeight); result.put("meanChroma", skinChromaSum / skinWeight); result.put("chromaP50", percentile(skinChroma, skinWeight, 0.5)); result.put("chromaP90", percentile(skinChroma, skinWeight, 0.9)); result.put("meanLightness", skinLightSum / skinWeight); result.put("lightnessP50", percentile(skinLight, skinWeight, 0.5)); result.put("lightnessP90", percentile(skinLight, skinWeight, 0.9)); result.put("hueDeviationP90", (quantileIndex(skinHue, skinWeight, 0.9) + 0.5) / 10.0); return result;
    }

    /**
     * Describes how the pixels were chosen; without a crop the reported crop is the 0,0 to 1,1
     * rectangle with role generic, and semanticSegmentation is always false.
     */
    private static Map<String, Object> selection(ImageGradeCrop crop, boolean maskApplied, ImageGradeCrop.PixelRect region, double weight) {
        var result = new LinkedHashMap<String, Object>(); result.put("kind", crop == null ? maskApplied ? "mask" : "fullFrame" : maskApplied ? "crop+mask" : "crop"); result.put("role", crop == null ? "generic" : crop.role()); result.put("crop", crop == null ? new ImageGradeCrop(0, 0, 1, 1, "generic").toMap() : crop.toMap()); result.put("masked", maskApplied); result.put("bounds", region.toMap()); result.put("pixelWeight", weight); result.put("semanticSegmentation", false); return result;
    }

    /**
     * Clipping warnings fire at 1% of weight in the extreme bins; limited_tonal_steps needs fewer
     * than 64 occupied luma bins and at least 4096 weight, so small selections never raise it.
     */
    private static List<String> warnings(double[] luma, double weight) { var result = new ArrayList<String>(); if ((luma[0] + luma[1]) / weight >= 0.01) result.add("shadow_clipping"); if ((luma[254] + luma[255]) / weight >= 0.01) result.add("highlight_clipping"); if (occupied(luma) < 64 && weight >= 4096) result.add("limited_tonal_steps"); return List.copyOf(result); }

    /**
     * Classifies skin by fixed Y, Cb and Cr ranges on the BT.601 RGB-to-YCbCr conversion,
     * requiring Y of at least 40.
     */
    private static boolean isSkin(int red, int green, int blue) { double y = 0.299 * red + 0.587 * green + 0.114 * blue, cb = 128 - 0.168736 * red - 0.331264 * green + 0.5 * blue, cr = 128 + 0.5 * red - 0.418688 * green - 0.081312 * blue; return y >= 40 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173; }

    /**
     * quantized × 4 restores the 8-bit scale and residual / mass adds the average of the dropped
     * low bits, giving the bin's mean channel value.
     */
    private static double centroid(int quantized, double residual, double mass) { return ImageGradeTransfer.linear(((quantized << 2) + residual / mass) / 255.0); }
    private static int index(double value, int bins) { return Math.max(0, Math.min(bins - 1, (int) (value * bins))); }
    private static double positiveDegrees(double radians) { double value = Math.toDegrees(radians); return value < 0 ? value + 360 : value; }
    private static int occupied(double[] hist) { int count = 0; for (double value : hist) if (value > 0) count++; return count; }
    private static Map<String, Object> quantiles(double[] hist, double weight) { var result = new LinkedHashMap<String, Object>(); for (int percent : new int[]{5, 25, 50, 75, 95}) result.put(percent < 10 ? "p0" + percent : "p" + percent, percentile(hist, weight, percent / 100.0)); return result; }
    /**
     * Returns the centre of the chosen bin as a fraction of 0..1; index 127 of 256 gives 127.5 /
     * 256 ≈ 0.498.
     */
    private static double percentile(double[] hist, double weight, double target) { return (quantileIndex(hist, weight, target) + 0.5) / hist.length; }
    /**
     * Walks the running sum until it reaches weight × target, stopping at the last bin if it never
     * does; the 1e-9 floor makes a 0 target return the first non-empty bin. With weight 100 and
     * target 0.05, the first bin whose running total reaches 5 is returned.
     */
    private static int quantileIndex(double[] hist, double weight, double target) { double seen = 0, needed = Math.max(1.0e-9, weight * target); int index = 0; while (index < hist.length - 1 && (seen += hist[index]) < needed) index++; return index; }
    /**
     * Shannon entropy in bits over the weighted histogram; 256 equally filled bins give the
     * maximum of 8.
     */
    private static double entropy(double[] hist, double weight) { double entropy = 0; for (double value : hist) if (value > 0) { double probability = value / weight; entropy -= probability * Math.log(probability) / Math.log(2); } return entropy; }
    private static Map<String, Object> clipping(double[] hist, double weight) { return Map.of("shadow", (hist[0] + hist[1]) / weight, "highlight", (hist[254] + hist[255]) / weight); }
}
