/*
 * Builds a hashed reference-style analysis from an image analysis map. It then turns the gap
 * between that reference and a current image into three graded edit-graph candidates, and compares
 * a candidate's analysis back against the reference. analyze copies selected sections, adds
 * clipping, a hue palette and a region summary, and hashes the result. match and compare read that
 * output next to a current or candidate analysis, looking values up by dotted paths that fall back
 * to defaults when a section is missing. Every adjustment passes through clamp, so a NaN or
 * infinite input aborts the call instead of producing an edit.
 */
package com.mivelor.server.aigc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.mivelor.server.aigc.ImageGradeDocumentService.map;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class ImageGradeReferenceStyle {

	/**
	 * Stamped into each analysis as analysisContract so readers can tell which layout they are
	 * holding.
	 */
	static final String CONTRACT = "image-grade-reference-v1";

	static final String COMPARISON_CONTRACT = "image-grade-reference-comparison-v1";

	/**
	 * Sorting map entries by key makes the serialized bytes, and so the hash, independent of map
	 * iteration order, which Map.of does not fix.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
		.enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);

	private ImageGradeReferenceStyle() {
	}

	/**
	 * The assetHash is stored as referenceHash. The analysisHash is put last, over every entry
	 * already present, so any key added after it would fall outside the hash.
	 */
	static Map<String, Object> analyze(Map<String, Object> assetAnalysis, String assetHash) {
		Map<String, Object> analysis = new LinkedHashMap<>();
		analysis.put("analysisContract", CONTRACT);
		analysis.put("referenceHash", assetHash);
		analysis.put("tonal", map(assetAnalysis.get("tonal")));
		analysis.put("color", map(assetAnalysis.get("color")));
		analysis.put("percentiles", map(assetAnalysis.get("percentiles")));
		analysis.put("oklab", map(assetAnalysis.get("oklab")));
		analysis.put("skinTone", map(assetAnalysis.get("skinTone")));
		analysis.put("histograms", map(assetAnalysis.get("histograms")));
		// The selection decides both whether this section is copied and which key the regions map
		// uses.
		if (assetAnalysis.get("selection") != null) {
			analysis.put("selection", map(assetAnalysis.get("selection")));
		}
		// Clipping is read from the asset's top-level ratio keys, defaulting to 0.0 when they are
		// absent.
		analysis.put("clipping", Map.of("shadow", number(assetAnalysis, "shadowClipRatio", 0.0),
				"highlight", number(assetAnalysis, "highlightClipRatio", 0.0)));

		List<Map<String, Object>> palette = palette(assetAnalysis);
		analysis.put("palette", palette);
		analysis.put("regions", Map.of((assetAnalysis.get("selection") == null ? "fullFrame" : "selection"),
				regionSummary(assetAnalysis, palette)));
		analysis.put("limitations",
				"Technical distributions only; not a photographer, lens, film or aesthetic verdict.");
		// sha256 runs before the put, so the hash covers the map without its own analysisHash
		// entry.
		analysis.put("analysisHash", sha256(analysis));
		return analysis;
	}

	/**
	 * Strength is clamped to 0.05..1.0, so 2.0 acts as 1.0 and 0 as 0.05; a non-finite strength
	 * throws reference_value_invalid.
	 */
	static Map<String, Object> match(Map<String, Object> currentAnalysis, Map<String, Object> referenceAnalysis,
			ImageGradeEditGraph currentGraph, double strength) {
		double intensity = clamp(strength, 0.05, 1.0);
		String referenceHash = String.valueOf(referenceAnalysis.get("analysisHash"));
		Map<String, Object> referenceOklab = map(referenceAnalysis.get("oklab"));
		Map<String, Object> currentOklab = map(currentAnalysis.get("oklab"));
		double referenceHue = number(referenceOklab, "hue.meanDegrees", 0.0);
		// A missing current hue falls back to the reference hue, which makes the hue distance and
		// hue shift zero.
		double currentHue = number(currentOklab, "hue.meanDegrees", referenceHue);
		double hueDistance = angleDistance(referenceHue, currentHue);
		// For example, reference hue 10 and current hue 200 give |((10-200+540)%360)-180| = 170.
		// That is over 150, so with both concentrations above 0.4 the match is rejected.
		boolean concentratedDifferentHue = hueDistance > 150.0
				&& number(referenceOklab, "hue.concentration", 0.0) > 0.4
				&& number(currentOklab, "hue.concentration", 0.0) > 0.4;
		Map<String, Object> summary = new LinkedHashMap<>();
		summary.put("analysisHash", referenceHash);
		summary.put("baselineResidual", ImageGradeResidual.evaluate(referenceAnalysis, currentAnalysis));
		summary.put("strength", intensity);
		summary.put("selection", referenceAnalysis.getOrDefault("selection",
				Map.of("kind", "fullFrame", "semanticSegmentation", false)));
		summary.put("skinHueDeltaDegrees",
				angleDistance(number(referenceAnalysis, "skinTone.meanHueDegrees", 0.0),
						number(currentAnalysis, "skinTone.meanHueDegrees", 0.0)));
		summary.put("skinChromaDelta",
				delta(referenceAnalysis, currentAnalysis, "skinTone.meanChroma"));
		summary.put("skinLightnessDelta",
				delta(referenceAnalysis, currentAnalysis, "skinTone.meanLightness"));
		summary.put("hueDeltaDegrees", hueDistance);
		summary.put("semanticMismatch", concentratedDifferentHue);
		summary.put("lightnessMeanDelta", delta(referenceOklab, currentOklab, "lightness.p50"));
		summary.put("chromaP50Delta", delta(referenceOklab, currentOklab, "chroma.p50"));
		summary.put("dynamicRangeDelta", delta(referenceAnalysis, currentAnalysis, "tonal.dynamicRange"));
		summary.put("saturationP50Delta", delta(referenceAnalysis, currentAnalysis, "color.saturationP50"));

		// A rejected result still carries the summary, but it has no candidates and skips all
		// adjustment math.
		if (concentratedDifferentHue) {
			summary.put("rejectionReason",
					"reference_semantic_mismatch: dominant hues are more than 150 degrees apart with concentrated distributions");
			return Map.of("accepted", false, "referenceHash", referenceAnalysis.get("referenceHash"),
					"analysisHash", referenceHash, "matchSummary", summary, "candidates", List.of());
		}

		Map<String, Object> currentTonal = map(currentAnalysis.get("tonal"));
		Map<String, Object> referenceTonal = map(referenceAnalysis.get("tonal"));
		Map<String, Object> currentColor = map(currentAnalysis.get("color"));
		Map<String, Object> referenceColor = map(referenceAnalysis.get("color"));
		// Exposure is the log2 ratio of the means offset by 0.02, times 0.65·intensity. Means 0.48
		// and 0.23 give log2(0.5/0.25) = 1, so 0.65 stops at full strength; the offset keeps the
		// log finite for a black image.
		double exposure = clamp(
				Math.log((number(referenceTonal, "mean", 0.5) + 0.02)
						/ (number(currentTonal, "mean", 0.5) + 0.02)) / Math.log(2.0) * 0.65 * intensity,
				-1.5, 1.5);
		// A dynamic-range gap of 0.1 becomes +8 contrast at full strength, capped at ±30.
		double contrast = clamp((number(referenceTonal, "dynamicRange", 0.5)
				- number(currentTonal, "dynamicRange", 0.5)) * 80.0 * intensity, -30.0, 30.0);
		double saturation = clamp((number(referenceColor, "saturationP50", 0.2)
				- number(currentColor, "saturationP50", 0.2)) * 100.0 * intensity, -30.0, 30.0);
		// Temperature is red gain minus blue gain. Red +0.05 and blue −0.05 give +10.
		double temperature = clamp((number(referenceColor, "meanRed", 0.5)
				- number(currentColor, "meanRed", 0.5)
				- (number(referenceColor, "meanBlue", 0.5) - number(currentColor, "meanBlue", 0.5)))
				* 100.0 * intensity, -25.0, 25.0);
		// Tint is the average red/blue change minus the green change. Red +0.02, blue +0.02 and
		// green −0.01 give (0.02+0.01)·100 = 3.
		double tint = clamp((((number(referenceColor, "meanRed", 0.5) - number(currentColor, "meanRed", 0.5))
				+ (number(referenceColor, "meanBlue", 0.5) - number(currentColor, "meanBlue", 0.5))) * 0.5
				- (number(referenceColor, "meanGreen", 0.5) - number(currentColor, "meanGreen", 0.5)))
				* 100.0 * intensity, -25.0, 25.0);
		// Only a Boolean true counts as detected; a missing or non-Boolean value leaves skin
		// protection off.
		boolean skinToneDetected = map(currentAnalysis.get("skinTone")).get("detected") instanceof Boolean detected
				&& detected;
		double maximumHueShift = skinToneDetected ? 20.0 : 45.0;
		// The signed shortest hue step is used here. Reference 350 and current 10 give
		// ((340+540)%360)-180 = −20, scaled by intensity.
		double hueShift = clamp(shortestDelta(referenceHue, currentHue) * intensity,
				-maximumHueShift, maximumHueShift);
		// The relative chroma change divides by a floor of 0.04 so near-grey images do not
		// explode. Reference 0.06 against current 0.02 gives 0.04/0.04 = 1, clamped to 0.25.
		double chromaRatioDelta = clamp((number(referenceOklab, "chroma.p50", 0.0)
				- number(currentOklab, "chroma.p50", 0.0))
				/ Math.max(0.04, number(currentOklab, "chroma.p50", 0.0)) * intensity, -0.25, 0.25);
		double lightnessDelta = clamp((lightness(referenceAnalysis) - lightness(currentAnalysis)) * intensity,
				-0.2, 0.2);
		summary.put("skinProtection", skinToneDetected);
		// The integer limits mirror maximumHueShift so callers see the bounds that were applied.
		summary.put("constraints", Map.of("maxHueShiftDegrees", skinToneDetected ? 20 : 45, "maxChromaDelta", 0.25,
				"maxLightnessDelta", 0.2, "preserveTexture", true));

		// Candidates come in fixed order of decreasing strength: full, half and 0.35. The
		// restrained one applies no hue shift at all.
		List<Map<String, Object>> candidates = new ArrayList<>();
		candidates.add(plan("Faithful reference",
				"faithful-reference; expected: closer hue, chroma and tonal distribution to the reference",
				currentGraph, exposure, contrast, saturation, temperature, tint, hueShift, chromaRatioDelta,
				lightnessDelta));
		candidates.add(plan("Soft reference",
				"soft-reference; expected: retain the color relationship with restrained contrast and protected texture",
				currentGraph, exposure * 0.5, clamp(contrast * 0.5, -10, 10), saturation * 0.5, temperature * 0.5,
				tint * 0.5, clamp(hueShift * 0.5, -15, 15), clamp(chromaRatioDelta * 0.5, -0.1, 0.1),
				clamp(lightnessDelta * 0.5, -0.1, 0.1)));
		candidates.add(plan("Restrained reference",
				"restrained-reference; expected: preserve the source character and migrate only tonal/color balance",
				currentGraph, exposure * 0.35, clamp(contrast * 0.35, -12, 12), saturation * 0.35,
				temperature * 0.35, tint * 0.35, 0.0, clamp(chromaRatioDelta * 0.35, -0.08, 0.08),
				clamp(lightnessDelta * 0.35, -0.08, 0.08)));
		return Map.of("accepted", true, "referenceHash", referenceAnalysis.get("referenceHash"),
				"analysisHash", referenceHash, "matchSummary", summary, "candidates", candidates);
	}

	/**
	 * Hue histograms are read as 36 bins of 10 degrees. A shorter list is padded with zeros and
	 * bins past 36 are ignored.
	 */
	static Map<String, Object> compare(Map<String, Object> referenceAnalysis, Map<String, Object> candidateAnalysis) {
		List<Double> referenceHistogram = histogram(map(referenceAnalysis.get("oklab")));
		List<Double> candidateHistogram = histogram(map(candidateAnalysis.get("oklab")));
		double histogramL1 = 0.0;
		List<Map<String, Object>> paletteDeltas = new ArrayList<>();
		for (int bin = 0; bin < 36; bin++) {
			double reference = bin < referenceHistogram.size() ? referenceHistogram.get(bin) : 0.0;
			double candidate = bin < candidateHistogram.size() ? candidateHistogram.get(bin) : 0.0;
			histogramL1 += Math.abs(reference - candidate);
			// Bins empty in both histograms are left out of the palette deltas.
			if (reference > 0 || candidate > 0) {
				paletteDeltas.add(Map.of("from", bin * 10, "to", bin * 10 + 10,
						"referenceShare", reference, "candidateShare", candidate,
						"delta", candidate - reference));
			}
		}
		// Map.ofEntries rejects null values, so a reference without referenceHash or analysisHash
		// makes this throw. Halving the L1 sum gives 1.0 for all weight in bin 0 against all
		// weight in bin 1.
		return Map.ofEntries(
				Map.entry("comparisonContract", COMPARISON_CONTRACT),
				Map.entry("residual", ImageGradeResidual.evaluate(referenceAnalysis, candidateAnalysis)),
				Map.entry("referenceHash", referenceAnalysis.get("referenceHash")),
				Map.entry("analysisHash", referenceAnalysis.get("analysisHash")),
				Map.entry("selection", referenceAnalysis.getOrDefault("selection",
						Map.of("kind", "fullFrame", "semanticSegmentation", false))),
				Map.entry("luminanceP50Delta", delta(referenceAnalysis, candidateAnalysis, "percentiles.p50")),
				Map.entry("skinHueDeltaDegrees",
						angleDistance(number(referenceAnalysis, "skinTone.meanHueDegrees", 0.0),
								number(candidateAnalysis, "skinTone.meanHueDegrees", 0.0))),
				Map.entry("skinChromaDelta", delta(referenceAnalysis, candidateAnalysis,
						"skinTone.meanChroma")),
				Map.entry("skinLightnessDelta", delta(referenceAnalysis, candidateAnalysis,
						"skinTone.meanLightness")),
				Map.entry("skinPixelRatioDelta", delta(referenceAnalysis, candidateAnalysis,
						"skinTone.pixelRatio")),
				Map.entry("hueHistogramDistance", histogramL1 / 2.0),
				Map.entry("dominantHueDeltaDegrees", angleDistance(number(referenceAnalysis, "oklab.hue.meanDegrees", 0.0),
						number(candidateAnalysis, "oklab.hue.meanDegrees", 0.0))),
				Map.entry("lightnessMeanDelta", delta(referenceAnalysis, candidateAnalysis, "oklab.lightness.p50")),
				Map.entry("chromaP50Delta", delta(referenceAnalysis, candidateAnalysis, "oklab.chroma.p50")),
				Map.entry("dynamicRangeDelta", delta(referenceAnalysis, candidateAnalysis, "tonal.dynamicRange")),
				Map.entry("saturationP50Delta", delta(referenceAnalysis, candidateAnalysis, "color.saturationP50")),
				Map.entry("shadowClipRatioDelta", number(referenceAnalysis, "clipping.shadow", 0.0)
						- number(candidateAnalysis, "shadowClipRatio", 0.0)),
				Map.entry("highlightClipRatioDelta", number(referenceAnalysis, "clipping.highlight", 0.0)
						- number(candidateAnalysis, "highlightClipRatio", 0.0)),
				Map.entry("paletteShareDeltas", paletteDeltas));
	}

	/**
	 * Deltas are added to the current global adjustments: exposure is clamped to ±5 and the rest
	 * to ±100. Highlights, shadows, whites and blacks are only re-clamped, never shifted.
	 */
	private static Map<String, Object> plan(String name, String reason, ImageGradeEditGraph currentGraph,
			double exposure, double contrast, double saturation, double temperature, double tint,
			double hueShift, double chromaRatioDelta, double lightnessDelta) {
		ImageGradeAdjustments global = currentGraph.globalAdjustments();
		ImageGradeAdjustments adjusted = new ImageGradeAdjustments(
				clamp(global.exposure() + exposure, -5, 5),
				clamp(global.contrast() + contrast, -100, 100),
				clamp(global.highlights(), -100, 100),
				clamp(global.shadows(), -100, 100),
				clamp(global.whites(), -100, 100),
				clamp(global.blacks(), -100, 100),
				clamp(global.saturation() + saturation, -100, 100),
				clamp(global.temperature() + temperature, -100, 100),
				clamp(global.tint() + tint, -100, 100));
		List<ImageGradeEditGraph.Operation> operations = new ArrayList<>();
		ImageGradeEditGraph graph = currentGraph.withGlobalAdjustments(adjusted);
		// Any existing global reference-color-tune is dropped, so matching again replaces the tune
		// instead of stacking another.
		for (ImageGradeEditGraph.Operation operation : graph.operations()) {
			if ("global".equals(operation.phase()) && "reference-color-tune".equals(operation.operationId())) {
				continue;
			}
			operations.add(operation);
		}
		// The tune goes right after the leading run of global-phase operations. Phases [global,
		// global, local] put it at index 2.
		int insertAt = 0;
		while (insertAt < operations.size() && "global".equals(operations.get(insertAt).phase())) {
			insertAt++;
		}
		operations.add(insertAt, new ImageGradeEditGraph.Operation("reference-color-tune", "colorTune", true,
				Map.of("hueShift", hueShift, "chroma", chromaRatioDelta, "lightness", lightnessDelta), null,
				"global"));
		// The rebuilt graph keeps the schema version and masks of the graph with the new global
		// adjustments.
		graph = new ImageGradeEditGraph(graph.schemaVersion(), operations, graph.masks());
		return Map.of("name", name, "reason", reason, "stage", "global", "editGraph", graph.toMap());
	}

	/**
	 * Nonzero bins are sorted by share descending, with the lower bin first on ties, and at most
	 * four are kept. Roles run dominant, support, then accent for the third and fourth.
	 */
	private static List<Map<String, Object>> palette(Map<String, Object> analysis) {
		Map<String, Object> oklab = map(analysis.get("oklab"));
		List<Double> histogram = histogram(oklab);
		Map<String, Object> hue = map(oklab.get("hue"));
		Map<String, Object> chroma = map(oklab.get("chroma"));
		Map<String, Object> lightness = map(oklab.get("lightness"));
		List<Map<String, Object>> bins = new ArrayList<>();
		for (int hueBin = 0; hueBin < histogram.size(); hueBin++) {
			double share = histogram.get(hueBin);
			if (share > 0) {
				bins.add(Map.of("hueBin", hueBin, "share", share));
			}
		}
		bins.sort(Comparator.comparingDouble((Map<String, Object> item)
				-> ((Number) item.get("share")).doubleValue()).reversed()
				.thenComparingInt(item -> ((Number) item.get("hueBin")).intValue()));
		List<Map<String, Object>> palette = new ArrayList<>();
		for (int index = 0; index < Math.min(4, bins.size()); index++) {
			int hueBin = ((Number) bins.get(index).get("hueBin")).intValue();
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("role", index == 0 ? "dominant" : (index == 1 ? "support" : "accent"));
			// Bin 3 maps to its centre at 35 degrees.
			entry.put("hueDegrees", hueBin * 10 + 5);
			entry.put("share", bins.get(index).get("share"));
			// Chroma and lightness are the whole-image oklab summaries, shared by every palette
			// entry rather than computed per hue.
			entry.put("chroma", chroma);
			entry.put("lightness", lightness);
			entry.put("hueConcentration", number(hue, "concentration", 0.0));
			palette.add(entry);
		}
		return palette;
	}

	private static Map<String, Object> regionSummary(Map<String, Object> analysis,
			List<Map<String, Object>> palette) {
		return Map.of(
				"luminanceP50", number(analysis, "percentiles.p50", 0.5),
				"chromaP50", number(analysis, "oklab.chroma.p50", 0.0),
				"palette", palette,
				"clipping", Map.of("shadow", number(analysis, "shadowClipRatio", 0.0),
						"highlight", number(analysis, "highlightClipRatio", 0.0)));
	}

	private static List<Double> histogram(Map<String, Object> oklab) {
		// A value that is not a list yields an empty histogram. A non-numeric element throws
		// ClassCastException.
		if (oklab.get("hueHistogram") instanceof List<?> values) {
			return values.stream().map(value -> ((Number) value).doubleValue()).toList();
		}
		return List.of();
	}

	private static double delta(Map<String, Object> leftValue, Map<String, Object> rightValue, String path) {
		return number(leftValue, path, 0.0) - number(rightValue, path, 0.0);
	}

	/**
	 * The dotted path is walked one map level at a time, e.g. "skinTone.meanChroma". The fallback
	 * is returned when a step is not a Map or the final value is not a Number.
	 */
	private static double number(Map<String, Object> value, String path, double fallback) {
		String[] parts = path.split("\\.");
		Object cursor = value;
		for (String part : parts) {
			if (!(cursor instanceof Map<?, ?> map)) {
				return fallback;
			}
			cursor = map.get(part);
		}
		return cursor instanceof Number number ? number.doubleValue() : fallback;
	}

	private static double lightness(Map<String, Object> analysis) {
		// The oklab lightness median is preferred, then the luminance percentile median, then 0.5.
		return number(analysis, "oklab.lightness.p50", number(analysis, "percentiles.p50", 0.5));
	}

	private static double shortestDelta(double target, double current) {
		// The result lies in (−180, 180]. Adding 540 keeps Java's sign-preserving % positive for
		// inputs within ±540 apart.
		double value = ((target - current + 540.0) % 360.0) - 180.0;
		// Exact opposites are reported as +180. Target 0 and current 180 give (360%360)-180 =
		// −180, which becomes 180.
		return value == -180.0 ? 180.0 : value;
	}

	private static double angleDistance(double left, double right) {
		return Math.abs(shortestDelta(left, right));
	}

	private static double clamp(double value, double minimum, double maximum) {
		// Rejecting NaN and infinity here stops a bad analysis value from reaching an edit graph.
		if (!Double.isFinite(value)) {
			throw new IllegalArgumentException("reference_value_invalid");
		}
		return Math.max(minimum, Math.min(maximum, value));
	}

	private static String sha256(Map<String, Object> analysis) {
		try {
			// The digest is rendered as lowercase hex, and checked failures are rethrown as
			// IllegalStateException.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(MAPPER.writeValueAsBytes(analysis)));
		}
		catch (NoSuchAlgorithmException | IOException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
