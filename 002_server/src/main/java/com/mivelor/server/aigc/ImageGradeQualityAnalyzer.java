/*
 * Builds an ordered map of technical quality metrics from one pass over a BufferedImage. analyze
 * reads each row as 8-bit ARGB and composites it onto white. It then updates luminance, channel
 * and saturation histograms, running sums, gradient and Laplacian energy, a skin mask and a
 * 6-bit-per-channel color table. After the pass, helpers turn the histograms into percentiles,
 * clipping ratios, entropy and empty runs. oklabColors converts each occupied color bin's centroid
 * through ImageGradeGamut.toOklab for chroma, lightness and hue statistics, and returns skin hue
 * sums that analyze passes to skinMetrics. All working state is local to one call; the class holds
 * only constants.
 */
package com.mivelor.server.aigc;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ImageGradeQualityAnalyzer {
	/**
	 * Stored as analysisContract at the head of every report map.
	 */
	static final String CONTRACT = "image-grade-technical-v3";

	private static final double CHROMA_STEPS_PER_UNIT = 10000d;
	/**
	 * 4000 chroma bins of width 0.0001 cover chroma 0 to 0.4; larger chroma values are clamped
	 * into the last bin.
	 */
	private static final int CHROMA_BINS = (int) Math.round(0.4d * CHROMA_STEPS_PER_UNIT);

	/**
	 * Carries the oklab metrics together with the skin hue vector sums and skin distribution, so
	 * analyze can feed them to skinMetrics.
	 */
	private record OklabColors(Map<String, Object> metrics, double skinHueX, double skinHueY, Map<String, Object> skinDistribution) {}

	/**
	 * Lightness histograms use 1000 bins of width 0.001, clamped to the range 0 to 999.
	 */
	private static final double LIGHTNESS_STEPS_PER_UNIT = 1000d;
	/**
	 * Gives 36 hue bins covering 0 to 360 degrees.
	 */
	private static final int HUE_BIN_DEGREES = 10;

	private ImageGradeQualityAnalyzer() {}

	static Map<String, Object> analyze(BufferedImage image) {
		int width = image.getWidth(), height = image.getHeight();
		// The product is taken as long so that very large images cannot overflow int.
		long pixels = (long) width * height;
		long[] luminance = new long[256], red = new long[256], green = new long[256], blue = new long[256];
		long[] saturation = new long[256];
		// colors has 2^18 bins times 4 ints per bin; skinColors keeps one skin pixel count per
		// bin, using the same bin number.
		int[] colors = new int[1048576], skinColors = new int[262144];
		int[] row = new int[width];
		// Three row buffers rotate, so that vertical first and second differences can read the two
		// rows above without copying.
		double[] current = new double[width], previous = null, twoAgo = null, spare = new double[width], spare2 = new double[width];
		double luminanceSum = 0, luminanceSquares = 0, redSum = 0, greenSum = 0, blueSum = 0, alphaSum = 0;
		double gradientEnergy = 0, laplacianEnergy = 0, highFrequency = 0, skinHighFrequency = 0;
		long gradientCount = 0, transparent = 0, gamutBoundary = 0, skinPixelCount = 0, skinDetailCount = 0;
		double skinLuminanceSum = 0;
		double[] rowMeans = new double[height];
		for (int y = 0; y < height; y++) {
			ImageGradeColorPipeline.readArgb8Row(image, y, row);
			double rowSum = 0, left = 0, leftLeft = 0;
			boolean leftSkin = false;
			for (int x = 0; x < width; x++) {
				int pixel = row[x], alpha = pixel >>> 24 & 255, red8 = pixel >>> 16 & 255, green8 = pixel >>> 8 & 255, blue8 = pixel & 255;
				double alphaValue = alpha / 255d;
				if (alpha < 255) transparent++;
				alphaSum += alphaValue;
				// Compositing onto white happens before every measurement, so a fully transparent
				// pixel counts as pure white; this matches the reported matte.
				red8 = ImageGradeQualityAnalyzer.compositeWhite(red8, alphaValue);
				green8 = ImageGradeQualityAnalyzer.compositeWhite(green8, alphaValue);
				blue8 = ImageGradeQualityAnalyzer.compositeWhite(blue8, alphaValue);
				// Uses Rec. 709 luma weights, rounded to an 8-bit index into the luminance
				// histogram.
				int y8 = (int) Math.round(0.2126 * red8 + 0.7152 * green8 + 0.0722 * blue8);
				double lum = y8 / 255d;
				current[x] = lum;
				rowSum += lum;
				luminance[y8]++;
				red[red8]++;
				green[green8]++;
				blue[blue8]++;
				int maximum = Math.max(red8, Math.max(green8, blue8)), minimum = Math.min(red8, Math.min(green8, blue8));
				// HSV-style saturation scaled to 0 to 255, with black mapped to 0 to avoid
				// dividing by zero; for example (200,100,50) gives 150*255/200 = 191.25, which
				// rounds to bin 191.
				saturation[maximum == 0 ? 0 : (int) Math.round((maximum - minimum) * 255d / maximum)]++;
				// A pixel counts as near the gamut boundary when any channel is at 0 to 1 or 254
				// to 255.
				if (minimum <= 1 || maximum >= 254) gamutBoundary++;
				luminanceSum += lum;
				luminanceSquares += lum * lum;
				redSum += red8 / 255d;
				greenSum += green8 / 255d;
				blueSum += blue8 / 255d;
				// 6 bits per channel; each slot holds the count followed by the summed low 2 bits of r, g and b
				int bin = red8 >> 2 << 12 | green8 >> 2 << 6 | blue8 >> 2;
				// For example, red 201 contributes 50 to the bin bits and 1 to the red low-bit
				// sum; the bin's slot begins at bin*4.
				int colorIndex = bin << 2;
				colors[colorIndex]++;
				colors[colorIndex + 1] += red8 & 3;
				colors[colorIndex + 2] += green8 & 3;
				colors[colorIndex + 3] += blue8 & 3;
				// Skin detail uses only the horizontal step, and only when the left neighbour was
				// also skin.
				if (isSkin(red8, green8, blue8)) {
					if (leftSkin) {
						skinHighFrequency += Math.abs(lum - left);
						skinDetailCount++;
					}
					skinColors[bin]++;
					skinLuminanceSum += lum;
					skinPixelCount++;
				}
				// The first column is skipped entirely, so its vertical difference is never
				// counted; energies are averaged over gradientCount.
				if (x > 0) {
					double gx = lum - left, gy = previous != null ? lum - previous[x] : 0;
					gradientEnergy += gx * gx + gy * gy;
					highFrequency += Math.abs(gx) + Math.abs(gy);
					gradientCount++;
				}
				// The horizontal second difference needs two pixels to the left and the vertical
				// one needs two rows above; a term with too little context counts as 0.
				if (x > 1 || twoAgo != null) {
					double gxx = x > 1 ? lum - 2 * left + leftLeft : 0, gyy = previous != null && twoAgo != null ? lum - 2 * previous[x] + twoAgo[x] : 0;
					laplacianEnergy += gxx * gxx + gyy * gyy;
				}
				// leftSkin is reset at the start of each row, so skin detail never links the last
				// pixel of one row to the first pixel of the next.
				leftSkin = isSkin(red8, green8, blue8);
				leftLeft = left;
				left = lum;
			}
			rowMeans[y] = rowSum / width;
			// The first row recycles spare and the second recycles spare2; from then on the oldest
			// row's buffer is reused. This keeps previous and twoAgo intact while current is
			// overwritten.
			double[] recycled = twoAgo != null ? twoAgo : previous != null ? spare2 : spare;
			twoAgo = previous;
			previous = current;
			current = recycled;
		}
		double mean = luminanceSum / pixels;
		// Clamped at 0 because rounding in the sum of squares can make the difference slightly
		// negative.
		double variance = Math.max(0, luminanceSquares / pixels - mean * mean);
		double p05 = ImageGradeQualityAnalyzer.percentile(luminance, pixels, 0.05), p95 = ImageGradeQualityAnalyzer.percentile(luminance, pixels,
			0.95);
		int occupied = 0;
		for (long value : luminance) if (value > 0) occupied++;
		List<String> warnings = new ArrayList<>();
		// Clipping counts the two lowest and the two highest luminance levels as clipped.
		double shadowClip = (double) (luminance[0] + luminance[1]) / pixels, highlightClip = (double) (luminance[254] + luminance[255]) / pixels;
		if (shadowClip >= 0.01d) warnings.add("shadow_clipping");
		if (highlightClip >= 0.01d) warnings.add("highlight_clipping");
		// Flags posterized tone only for images of at least 4096 pixels, so tiny images with few
		// levels are not flagged.
		if (occupied < 64 && pixels >= 4096) warnings.add("limited_tonal_steps");
		Map<String, Object> metrics = new LinkedHashMap<>();
		metrics.put("analysisContract", CONTRACT);
		metrics.put("alphaMode", "composited");
		metrics.put("matte", "#FFFFFF");
		metrics.put("pixelCount", pixels);
		metrics.put("transparentPixelRatio", (double) transparent / pixels);
		metrics.put("meanAlpha", alphaSum / pixels);
		// The histogram arrays are placed in the map directly, so they are not copied.
		metrics.put("histograms", Map.of("luminance", luminance, "red", red, "green", green, "blue", blue));
		metrics.put("shadowClipRatio", shadowClip);
		metrics.put("highlightClipRatio", highlightClip);
		metrics.put("channelClipping",
			Map.of("red", ImageGradeQualityAnalyzer.clipping(red, pixels), "green", ImageGradeQualityAnalyzer.clipping(green, pixels), "blue",
				ImageGradeQualityAnalyzer.clipping(blue, pixels)));
		metrics.put("percentiles",
			Map.of("p01", ImageGradeQualityAnalyzer.percentile(luminance, pixels, 0.01), "p05", p05, "p50",
				ImageGradeQualityAnalyzer.percentile(luminance, pixels, 0.50), "p95", p95, "p99",
				ImageGradeQualityAnalyzer.percentile(luminance, pixels, 0.99)));
		metrics.put("tonal", Map.of("mean", mean, "standardDeviation", Math.sqrt(variance), "dynamicRange", p95 - p05, "entropy",
			ImageGradeQualityAnalyzer.entropy(luminance, pixels), "occupiedLuminanceBins", occupied, "longestEmptyRun",
			ImageGradeQualityAnalyzer.longestEmptyRun(luminance, p05, p95)));
		metrics.put("color",
			Map.of("meanRed", redSum / pixels, "meanGreen", greenSum / pixels, "meanBlue", blueSum / pixels, "redGreenCast", (redSum - greenSum) / pixels,
				"greenBlueCast", (greenSum - blueSum) / pixels, "saturationP50", ImageGradeQualityAnalyzer.percentile(saturation, pixels, 0.5),
				"saturationP95", ImageGradeQualityAnalyzer.percentile(saturation, pixels, 0.95), "gamutBoundaryRatio", (double) gamutBoundary / pixels));
		metrics.put("detail", Map.of("gradientEnergy", gradientCount == 0 ? 0 : gradientEnergy / gradientCount, "laplacianEnergy",
			pixels == 0 ? 0 : laplacianEnergy / pixels, "highFrequencyEnergy", gradientCount == 0 ? 0 : highFrequency / gradientCount));
		// Bin statistics are computed only after the pass, because every bin needs its final count
		// and low-bit sums.
		OklabColors oklab = ImageGradeQualityAnalyzer.oklabColors(colors, skinColors, pixels, skinPixelCount);
		metrics.put("oklab", oklab.metrics());
		metrics.put("skinTone",
			ImageGradeQualityAnalyzer.skinMetrics(skinPixelCount, pixels, oklab.skinHueX(), oklab.skinHueY(), skinLuminanceSum, oklab.skinDistribution(),
				skinHighFrequency, skinDetailCount));
		metrics.put("gradient", Map.of("verticalMonotonicity", ImageGradeQualityAnalyzer.monotonicity(rowMeans), "occupiedLuminanceBins", occupied,
			"longestEmptyRun", ImageGradeQualityAnalyzer.longestEmptyRun(luminance, p05, p95)));
		metrics.put("warnings", List.copyOf(warnings));
		return metrics;
	}

	private static Map<String, Object> skinMetrics(long pixels, long totalPixels, double hueX, double hueY, double luminanceSum,
		Map<String, Object> skinDistribution, double highFrequency, long detailCount) {
		// With no skin pixels, only a detected flag and a zero ratio are returned.
		if (pixels == 0) return Map.of("detected", false, "pixelRatio", 0d);
		double hue = Math.toDegrees(Math.atan2(hueY, hueX));
		if (hue < 0) hue += 360;
		Map<String, Object> metrics = new LinkedHashMap<>();
		metrics.put("detected", true);
		metrics.put("pixelRatio", (double) pixels / totalPixels);
		metrics.put("meanHueDegrees", hue);
		metrics.put("meanLuminance", luminanceSum / pixels);
		// Each skin pixel adds a unit hue vector, so this ratio runs from 0 for scattered hues to
		// 1 for a single hue.
		metrics.put("hueConcentration", Math.hypot(hueX, hueY) / pixels);
		metrics.putAll(skinDistribution);
		metrics.put("highFrequencyEnergy", detailCount == 0 ? 0d : highFrequency / detailCount);
		return metrics;
	}

	private static boolean isSkin(int red, int green, int blue) {
		// BT.601 YCbCr with a 128 offset; skin is a fixed Cb/Cr box with luma at least 40.
		double luminance = 0.299 * red + 0.587 * green + 0.114 * blue,
			blueChrominance = 128 - 0.168736 * red - 0.331264 * green + 0.5 * blue,
			redChrominance = 128 + 0.5 * red - 0.418688 * green - 0.081312 * blue;
		return luminance >= 40 && blueChrominance >= 77 && blueChrominance <= 127 && redChrominance >= 133 && redChrominance <= 173;
	}

	private static OklabColors oklabColors(int[] colors, int[] skinColors, long pixels, long skinPixels) {
		int selected = 0;
		long chromatic = 0;
		int[] chromaticSources = new int[skinColors.length];
		float[] chromaticHues = new float[chromaticSources.length];
		long[] chroma = new long[CHROMA_BINS], lightness = new long[1000], hue = new long[360 / HUE_BIN_DEGREES];
		double sumX = 0, sumY = 0, skinHueX = 0, skinHueY = 0;
		// skinColors.length equals the number of color bins, so this visits every bin once.
		for (int key = 0; key < skinColors.length; key++) {
			int i = key << 2, count = colors[i];
			if (count == 0) continue;
			// Each channel is rebuilt from its 6-bit bin value plus the mean of the dropped low
			// bits, which gives the bin's mean color.
			double[] color = ImageGradeGamut.toOklab(ImageGradeQualityAnalyzer.centroid(key >> 12, colors[i + 1], count),
				ImageGradeQualityAnalyzer.centroid(key >> 6 & 63, colors[i + 2], count), ImageGradeQualityAnalyzer.centroid(key & 63, colors[i + 3], count));
			double a = color[1], b = color[2], colorChroma = Math.sqrt(a * a + b * b);
			// Skin hue is accumulated before the achromatic cut, so skin bins with chroma up to
			// 0.01 still contribute if their chroma is above 0.
			if (skinColors[key] > 0 && colorChroma > 0) {
				skinHueX += skinColors[key] * a / colorChroma;
				skinHueY += skinColors[key] * b / colorChroma;
			}
			// Bins with chroma at or below 0.01 are treated as achromatic and excluded from every
			// hue, chroma and lightness statistic.
			if (colorChroma <= 0.01d) continue;
			double angle = Math.atan2(b, a);
			chromatic += count;
			chroma[Math.min(CHROMA_BINS - 1, (int) (colorChroma * CHROMA_STEPS_PER_UNIT))] += count;
			lightness[Math.max(0, Math.min(lightness.length - 1, (int) (color[0] * LIGHTNESS_STEPS_PER_UNIT)))] += count;
			sumX += count * a / colorChroma;
			sumY += count * b / colorChroma;
			hue[
				Math.min(hue.length - 1, (int) (ImageGradeQualityAnalyzer.positiveDegrees(angle) / HUE_BIN_DEGREES))
			] += count;
			// Stores the bin and its angle so the deviation pass can reweight them by pixel count
			// once the mean hue is known.
			chromaticSources[selected] = key;
			chromaticHues[selected++] = (float) angle;
		}
		Map<String, Object> metrics = new LinkedHashMap<>();
		metrics.put("chromaticPixelRatio", (double) chromatic / pixels);
		if (chromatic > 0) {
			metrics.put("chroma", ImageGradeQualityAnalyzer.quantiles(chroma, chromatic, CHROMA_STEPS_PER_UNIT));
			metrics.put("lightness", ImageGradeQualityAnalyzer.quantiles(lightness, chromatic, LIGHTNESS_STEPS_PER_UNIT));
			Map<String, Object> hueMetrics = new LinkedHashMap<>();
			double resultant = Math.hypot(sumX, sumY);
			if (resultant > 0) {
				double meanHue = Math.atan2(sumY, sumX);
				// 1800 bins of 0.1 degree cover angular distances from 0 to 180 degrees.
				long[] deviations = new long[1800];
				for (int index = 0; index < selected; index++) {
					double delta = chromaticHues[index] - meanHue,
						distance = Math.toDegrees(Math.abs(Math.atan2(Math.sin(delta), Math.cos(delta))));
					deviations[Math.min(deviations.length - 1, (int) (distance * 10))] += colors[chromaticSources[index] << 2];
				}
				hueMetrics.put("meanDegrees", ImageGradeQualityAnalyzer.positiveDegrees(meanHue));
				hueMetrics.put("concentration", resultant / chromatic);
				// Adding 0.5 reports the centre of the 0.1-degree bin.
				hueMetrics.put("deviationP50", (ImageGradeQualityAnalyzer.quantileIndex(deviations, chromatic, 0.5) + 0.5) / 10d);
				hueMetrics.put("deviationP90", (ImageGradeQualityAnalyzer.quantileIndex(deviations, chromatic, 0.9) + 0.5) / 10d);
			} else hueMetrics.put("concentration", 0d);
			metrics.put("hue", hueMetrics);
		}
		metrics.put("hueBinDegrees", HUE_BIN_DEGREES);
		List<Double> normalizedHue = new ArrayList<>(hue.length);
		for (long value : hue)
			normalizedHue.add(chromatic == 0 ? 0d : Math.round((double) value * 10_000 / chromatic) / 10_000d);
		metrics.put("hueHistogram", normalizedHue);
		return new OklabColors(metrics, skinHueX, skinHueY, ImageGradeQualityAnalyzer.skinDistribution(skinColors, colors, skinPixels, skinHueX, skinHueY));
	}

	private static Map<String, Object> skinDistribution(int[] skinColors, int[] colors, long skinPixels, double skinHueX, double skinHueY) {
		if (skinPixels == 0) return Map.of();
		long[] chroma = new long[CHROMA_BINS], lightness = new long[1000], deviations = new long[1800];
		double chromaSum = 0, lightnessSum = 0, meanHue = Math.atan2(skinHueY, skinHueX);
		for (int key = 0; key < skinColors.length; key++) {
			int count = skinColors[key];
			if (count == 0) continue;
			// The color comes from the centroid of every pixel in the bin, skin or not, but it is
			// weighted only by the bin's skin count.
			int i = key << 2, pixels = colors[i];
			double[] color = ImageGradeGamut.toOklab(ImageGradeQualityAnalyzer.centroid(key >> 12, colors[i + 1], pixels),
				ImageGradeQualityAnalyzer.centroid(key >> 6 & 63, colors[i + 2], pixels),
				ImageGradeQualityAnalyzer.centroid(key & 63, colors[i + 3], pixels));
			double colorChroma = Math.hypot(color[1], color[2]);
			chromaSum += colorChroma * count;
			lightnessSum += color[0] * count;
			chroma[Math.min(CHROMA_BINS - 1, (int) (colorChroma * CHROMA_STEPS_PER_UNIT))] += count;
			lightness[Math.max(0, Math.min(lightness.length - 1, (int) (color[0] * LIGHTNESS_STEPS_PER_UNIT)))] += count;
			double delta = Math.atan2(color[2], color[1]) - meanHue,
				distance = Math.toDegrees(Math.abs(Math.atan2(Math.sin(delta), Math.cos(delta))));
			deviations[Math.min(deviations.length - 1, (int) (distance * 10))] += count;
		}
		Map<String, Object> metrics = new LinkedHashMap<>();
		metrics.put("meanChroma", chromaSum / skinPixels);
		metrics.put("chromaP50", ImageGradeQualityAnalyzer.quantileValue(chroma, skinPixels, 0.5, CHROMA_STEPS_PER_UNIT));
		metrics.put("chromaP90", ImageGradeQualityAnalyzer.quantileValue(chroma, skinPixels, 0.9, CHROMA_STEPS_PER_UNIT));
		metrics.put("meanLightness", lightnessSum / skinPixels);
		metrics.put("lightnessP50", ImageGradeQualityAnalyzer.quantileValue(lightness, skinPixels, 0.5, LIGHTNESS_STEPS_PER_UNIT));
		metrics.put("lightnessP90", ImageGradeQualityAnalyzer.quantileValue(lightness, skinPixels, 0.9, LIGHTNESS_STEPS_PER_UNIT));
		metrics.put("hueDeviationP90", (ImageGradeQualityAnalyzer.quantileIndex(deviations, skinPixels, 0.9) + 0.5) / 10d);
		return metrics;
	}

	/**
	 * Converts a bin index to the centre value of that bin in units.
	 */
	private static double quantileValue(long[] bins, long pixels, double quantile, double stepsPerUnit) { return (
		ImageGradeQualityAnalyzer.quantileIndex(bins, pixels, quantile) + 0.5) / stepsPerUnit; }

	private static double positiveDegrees(double radians) {
		double degrees = Math.toDegrees(radians);
		return degrees < 0 ? degrees + 360 : degrees;
	}

	private static Map<String, Object> quantiles(long[] bins, long pixels, double stepsPerUnit) {
		Map<String, Object> values = new LinkedHashMap<>();
		// Percentages below 10 get a leading zero, so 5 becomes p05.
		for (int percentage : new int[] { 5, 25, 50, 75, 95 }) values.put(percentage < 10 ? "p0" + percentage : "p" + percentage,
			(ImageGradeQualityAnalyzer.quantileIndex(bins, pixels, percentage / 100d) + 0.5) / stepsPerUnit);
		return values;
	}

	private static int quantileIndex(long[] bins, long pixels, double quantile) {
		// Returns the first bin whose running total reaches ceil(pixels*quantile), or the last bin
		// otherwise; for example, bins {2,3,5} with 10 pixels at 0.5 give target 5 and index 1.
		long seen = 0, target = Math.max(1L, (long) Math.ceil(pixels * quantile));
		int index = 0;
		while (index < bins.length - 1 && (seen += bins[index]) < target) index++;
		return index;
	}

	private static double centroid(int key, int totalOffset, int count) {
		// For example, key 50 with a low-bit total of 3 over 2 pixels gives 201.5/255 before the
		// transfer.
		return ImageGradeTransfer.linear(((key << 2) + (double) totalOffset / count) / 255d);
	}

	/**
	 * Gives the fraction of adjacent steps that move the same way as the first-to-last change; for
	 * example, {0.1,0.3,0.2,0.5} rises overall and has 2 of 3 rising steps, which gives 0.667.
	 */
	private static double monotonicity(double[] values) {
		if (values.length < 2) return 1;
		double delta = values[values.length - 1] - values[0];
		int direction = delta >= 0 ? 1 : -1;
		int consistent = 0;
		for (int i = 1; i < values.length; i++)
			if ((values[i] - values[i - 1]) * direction >= -0.000001) consistent++;
		return (double) consistent / (values.length - 1);
	}

	private static double entropy(long[] histogram, long pixels) {
		double entropy = 0;
		for (long value : histogram)
			if (value > 0) {
				double probability = (double) value / pixels;
				// Uses base 2, so a 256-bin histogram yields at most 8 bits.
				entropy -= probability * (Math.log(probability) / Math.log(2));
			}
		return entropy;
	}

	private static int longestEmptyRun(long[] histogram, double lower, double upper) {
		// Scans only the bins between the p05 and p95 luminance, widened outward to whole levels;
		// for example, 0.2 and 0.8 scan bins 51 to 204.
		int start = Math.max(0, (int) Math.floor(lower * 255)), end = Math.min(255, (int) Math.ceil(upper * 255)), best = 0, run = 0;
		for (int i = start; i <= end; i++)
			if (histogram[i] == 0) {
				run++;
				best = Math.max(best, run);
			} else run = 0;
		return best;
	}

	private static Map<String, Object> clipping(long[] histogram, long pixels) {
		return Map.of("shadow", (double) (histogram[0] + histogram[1]) / pixels, "highlight",
			(double) (histogram[254] + histogram[255]) / pixels);
	}

	private static double percentile(long[] histogram, long pixels, double fraction) {
		// For example, 100 pixels at fraction 0.05 return the first level whose running count
		// reaches 5, scaled to 0 to 1.
		long seen = 0, target = Math.max(1, (long) Math.ceil(pixels * fraction));
		for (int value = 0; value < histogram.length; value++) {
			seen += histogram[value];
			if (seen >= target) return value / 255d;
		}
		return 1;
	}

	/**
	 * Blends over a white matte; channel 0 at alpha 0.5 gives 127.5, which rounds to 128.
	 */
	static int compositeWhite(int channel, double alpha) { return (int) Math.round(channel * alpha + 255 * (1 - alpha)); }
}
