/*
 * Builds a binary region mask by flood-filling outward from up to eight positive seed points,
 * restricted to a half-open pixel rectangle and judged on Oklab color distances. A pixel joins the
 * fill when three tests pass: its color is within localTolerance of the already-selected neighbor
 * it was reached from, within tolerance of the nearest positive seed's color, and clearly closer
 * to that seed than to any negative seed. Breadth-first order, a shared visited array and a queue
 * sized to the image keep each pixel enqueued at most once. The result carries a white-on-black
 * RGB mask, a normalized bounding box and a metrics map. Empty masks and masks covering almost the
 * whole image are rejected.
 */
package com.mivelor.server.aigc;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deterministic bounded masks grown from seed points inside a rectangular area.
 */
public final class ImageGradeRasterMaskSynthesizer {
    /**
     * Written into every result's metrics as the "algorithm" entry.
     */
    static final String ALGORITHM = "edge-connected-oklab-v1";
    /**
     * A pixel is kept only if its nearest-positive distance plus this margin is still below every
     * negative-seed distance; for example, a positive distance of 0.05 against a negative distance
     * of 0.055 gives 0.06 >= 0.055, so the pixel is rejected.
     */
    private static final double NEGATIVE_MARGIN = 0.01d;

    private ImageGradeRasterMaskSynthesizer() {
    }

    /**
     * Seed position as fractions of image width and height; the compact constructor rejects NaN,
     * infinities and anything outside [0, 1].
     */
    public record Point(
            double x,
            double y
    ) {
        public Point {
            if (!Double.isFinite(x) || !Double.isFinite(y) || x < 0d || x > 1d || y < 0d || y > 1d) {
                throw new IllegalArgumentException("raster_seed_invalid");
            }
        }
    }

    /**
     * mask holds 0xffffff for selected pixels and 0 elsewhere; bbox and metrics are
     * insertion-ordered maps.
     */
    record Result(
            BufferedImage mask,
            Map<String, Object> bbox,
            Map<String, Object> metrics
    ) {
    }

    /**
     * Preconditions: a non-empty source, 1 to 8 positive seeds, 0 to 8 negative seeds, tolerance
     * in [0.005, 0.30] and localTolerance in [0.001, 0.20]; each failure throws
     * IllegalArgumentException with a fixed code.
     */
    static Result synthesize(
            BufferedImage source,
            ImageGradeCrop area,
            List<Point> selected,
            List<Point> excluded,
            double tolerance,
            double localTolerance
    ) {
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) {
            throw new IllegalArgumentException("raster_source_invalid");
        }
        if (selected == null || selected.isEmpty() || selected.size() > 8 || excluded == null || excluded.size() > 8) {
            throw new IllegalArgumentException("raster_seed_budget");
        }
        if (!Double.isFinite(tolerance) || tolerance < 0.005d || tolerance > 0.30d
                || !Double.isFinite(localTolerance) || localTolerance < 0.001d || localTolerance > 0.20d) {
            throw new IllegalArgumentException("raster_tolerance_invalid");
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int pixelCount = width * height;
        // With a null area the whole image is used. Otherwise, for example, width 100, area.x
        // 0.253 and area.width 0.247 give minX = ceil(25.3) = 26 and maxX = 50, so columns 26 to
        // 49 are searched.
        int minX = bound(area == null ? 0d : area.x(), width);
        int minY = bound(area == null ? 0d : area.y(), height);
        int maxX = bound(area == null ? 1d : area.x() + area.width(), width);
        int maxY = bound(area == null ? 1d : area.y() + area.height(), height);
        // Reads every pixel once, row-major, so index = y * width + x throughout.
        int[] pixels = source.getRGB(0, 0, width, height, null, 0, width);
        // Seed colors are sampled before any bounds check, so negative seeds may lie outside the
        // area and still veto pixels inside it.
        double[][] selectedLab = labs(pixels, width, height, selected);
        double[][] excludedLab = labs(pixels, width, height, excluded);
        // Only positive seeds must fall inside the rectangle, using the same rounding as the fill,
        // or the call fails.
        for (Point point : selected) {
            int x = coordinate(point.x(), width);
            int y = coordinate(point.y(), height);
            if (x < minX || x >= maxX || y < minY || y >= maxY) {
                throw new IllegalArgumentException("raster_seed_outside_bbox");
            }
        }
        // pixelCount slots always suffice because the visited flag stops any index from being
        // enqueued twice.
        int[] queue = new int[pixelCount];
        byte[] visited = new byte[pixelCount];
        int head = 0;
        int tail = 0;
        // Scratch buffers are reused by lab and eligible so the loop allocates nothing per pixel.
        double[] sample = new double[3];
        double[] current = new double[3];
        double[] neighbor = new double[3];
        // Two seeds on the same pixel enqueue it once. A seed that fails eligibility stays
        // unvisited, so neighbors can still reach it.
        for (Point point : selected) {
            int index = (coordinate(point.y(), height) * width) + coordinate(point.x(), width);
            if (visited[index] == 0 && eligible(index, pixels, minX, minY, maxX, maxY, width, selectedLab, excludedLab, tolerance, sample)) {
                visited[index] = 1;
                queue[tail++] = index;
            }
        }
        int[] output = new int[pixelCount];
        int selectedCount = 0;
        int boundMinX = width;
        int boundMinY = height;
        int boundMaxX = -1;
        int boundMaxY = -1;
        // Selection, count and bounding box are all updated as pixels are dequeued, so the box
        // covers exactly the white pixels.
        while (head < tail) {
            int index = queue[head++];
            int x = index % width;
            int y = index / width;
            output[index] = 0xffffff;
            selectedCount++;
            boundMinX = Math.min(boundMinX, x);
            boundMinY = Math.min(boundMinY, y);
            boundMaxX = Math.max(boundMaxX, x);
            boundMaxY = Math.max(boundMaxY, y);
            // A flood fill may touch many pixels, but at most four neighbors per cell.
            lab(pixels[index], current);
            // Directions 0 to 3 step left, right, up and down; diagonal pixels are reached only
            // through these four steps.
            for (int direction = 0; direction < 4; direction++) {
                int nextX = x + (direction == 0 ? -1 : direction == 1 ? 1 : 0);
                int nextY = y + (direction == 2 ? -1 : direction == 3 ? 1 : 0);
                if (nextX < minX || nextX >= maxX || nextY < minY || nextY >= maxY) {
                    continue;
                }
                int nextIndex = (nextY * width) + nextX;
                if (visited[nextIndex] != 0) {
                    continue;
                }
                lab(pixels[nextIndex], neighbor);
                // This compares against the current pixel rather than a seed, so a gradual
                // gradient can be followed step by step. A rejected neighbor is not marked
                // visited, so another adjacent pixel may still admit it.
                if (distance(current, neighbor) > localTolerance) {
                    continue;
                }
                // Marked visited before the global test, so a pixel that fails it is never
                // re-tested from another direction.
                visited[nextIndex] = 1;
                if (eligible(nextIndex, pixels, minX, minY, maxX, maxY, width, selectedLab, excludedLab, tolerance, sample)) {
                    queue[tail++] = nextIndex;
                }
            }
        }
        // Reached when no positive seed passes eligibility.
        if (selectedCount == 0) {
            throw new IllegalArgumentException("raster_mask_empty");
        }
        // For a 1000x1000 image, 999000 or more selected pixels count as unbounded.
        if (selectedCount >= pixelCount * 0.999d) {
            throw new IllegalArgumentException("raster_mask_unbounded");
        }
        BufferedImage mask = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        mask.setRGB(0, 0, width, height, output, 0, width);
        Map<String, Object> bbox = new LinkedHashMap<>();
        // x and y divide by size minus one while width and height divide by size. With width 101,
        // pixels 50 to 59 give x = 0.5 and width = 10/101.
        bbox.put("x", boundMinX / (double) Math.max(1, width - 1));
        bbox.put("y", boundMinY / (double) Math.max(1, height - 1));
        bbox.put("width", (boundMaxX - boundMinX + 1d) / width);
        bbox.put("height", (boundMaxY - boundMinY + 1d) / height);
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("algorithm", ALGORITHM);
        metrics.put("semanticSegmentation", false);
        metrics.put("selectedPixels", selectedCount);
        metrics.put("coverage", selectedCount / (double) pixelCount);
        metrics.put("positiveSeedCount", selected.size());
        metrics.put("negativeSeedCount", excluded.size());
        metrics.put("tolerance", tolerance);
        metrics.put("localTolerance", localTolerance);
        metrics.put("width", width);
        metrics.put("height", height);
        return new Result(mask, bbox, metrics);
    }

    /**
     * Global test for one pixel: inside the rectangle, within tolerance of the closest positive
     * seed color, and not vetoed by a negative seed. The rectangle check also covers seed pixels,
     * which bypass the neighbor bounds check.
     */
    private static boolean eligible(
            int index,
            int[] pixels,
            int minX,
            int minY,
            int maxX,
            int maxY,
            int width,
            double[][] selected,
            double[][] excluded,
            double tolerance,
            double[] sample
    ) {
        int x = index % width;
        int y = index / width;
        if (x < minX || x >= maxX || y < minY || y >= maxY) {
            return false;
        }
        lab(pixels[index], sample);
        double nearestSelected = Double.POSITIVE_INFINITY;
        for (double[] seed : selected) {
            nearestSelected = Math.min(nearestSelected, distance(sample, seed));
        }
        if (nearestSelected > tolerance) {
            return false;
        }
        for (double[] seed : excluded) {
            // Ties count against the pixel, so a color equidistant to both kinds of seed is
            // rejected.
            if (nearestSelected + NEGATIVE_MARGIN >= distance(sample, seed)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Samples each point's pixel color with the same rounding used for seed placement.
     */
    private static double[][] labs(int[] pixels, int width, int height, List<Point> points) {
        double[][] values = new double[points.size()][];
        for (int index = 0; index < points.size(); index++) {
            Point point = points.get(index);
            values[index] = lab(pixels[(coordinate(point.y(), height) * width) + coordinate(point.x(), width)], new double[3]);
        }
        return values;
    }

    /**
     * Alpha is ignored. Each 8-bit channel is scaled to [0, 1] and passed through
     * ImageGradeTransfer.decode before the Oklab conversion, and the result is written into
     * output.
     */
    private static double[] lab(int pixel, double[] output) {
        double red = ImageGradeTransfer.decode(((pixel >>> 16) & 0xff) / 255f, 8);
        double green = ImageGradeTransfer.decode(((pixel >>> 8) & 0xff) / 255f, 8);
        double blue = ImageGradeTransfer.decode((pixel & 0xff) / 255f, 8);
        ImageGradeGamut.toOklabInto(red, green, blue, output);
        return output;
    }

    /**
     * Plain Euclidean distance over L, a and b, so both tolerances are expressed in Oklab units.
     */
    private static double distance(double[] left, double[] right) {
        double lightness = left[0] - right[0];
        double a = left[1] - right[1];
        double b = left[2] - right[2];
        return Math.sqrt(lightness * lightness + a * a + b * b);
    }

    /**
     * Maps [0, 1] onto pixel indices 0 to maximum - 1. For example, 0.5 with width 100 gives 49.5,
     * which rounds to 50.
     */
    private static int coordinate(double normalized, int maximum) {
        // Math.round rounds halves up; Math.rint would pick the even neighbour
        // at exact midpoints.
        return Math.min(maximum - 1, (int) Math.round(normalized * (maximum - 1d)));
    }

    /**
     * Rounds up and clamps to [0, maximum]; the result is used as an exclusive upper or inclusive
     * lower pixel edge.
     */
    private static int bound(double normalized, int maximum) {
        int value = (int) Math.ceil(normalized * maximum);
        return Math.max(0, Math.min(maximum, value));
    }
}
