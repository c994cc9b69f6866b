/*
 * Converts between linear sRGB and Oklab, and pulls out-of-range linear colours back into the unit
 * RGB cube by a binary search on a chroma scale factor that holds Oklab lightness and hue fixed.
 * map converts the clamped input once with toOklab, then calls fromOklab repeatedly with a and b
 * scaled by the trial factor and tests each result with inside. Only the last factor that tested
 * inside is applied, and a final clamp catches any remainder.
 */
package com.mivelor.server.aigc;

/**
 * Oklab conversions for linear sRGB, and gamut mapping into the RGB cube that keeps Oklab
 * lightness and hue and lowers chroma until the colour fits.
 */
final class ImageGradeGamut {

    /**
     * Number of bisection rounds in map; after 24 halvings the chroma scale factor is known to
     * within 2^-24 of the cube boundary.
     */
    private static final int MAP_STEPS = 24;

    private ImageGradeGamut() {
    }

    static double[] toOklab(double r, double g, double b) {
        double[] out = new double[3];
        toOklabInto(r, g, b, out);
        return out;
    }

    /**
     * Linear RGB goes through one 3×3 matrix to l, m, s responses, each takes a cube root, and a
     * second matrix gives L, a, b; cbrt keeps negative inputs finite and signed, so no NaN arises
     * here.
     */
    static void toOklabInto(double r, double g, double b, double[] out) {
        double l = Math.cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b);
        double m = Math.cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b);
        double s = Math.cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b);
        out[0] = 0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s;
        out[1] = 1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s;
        out[2] = 0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s;
    }

    /** Writes the linear sRGB of an Oklab colour into out. */
    static void fromOklab(double lightness, double a, double b, double[] out) {
        // Reverses toOklabInto: L, a, b back to cube-rooted l, m, s, which are cubed and sent
        // through the inverse matrix; results may fall outside [0, 1], which is what map tests.
        double l = lightness + 0.3963377774 * a + 0.2158037573 * b;
        double m = lightness - 0.1055613458 * a - 0.0638541728 * b;
        double s = lightness - 0.0894841775 * a - 1.2914855480 * b;
        l = l * l * l;
        m = m * m * m;
        s = s * s * s;
        out[0] = 4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s;
        out[1] = -1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s;
        out[2] = -0.0041960863 * l - 0.7034186147 * m + 1.7076147010 * s;
    }

    /** Maps linear rgb into [0, 1]³ in place. */
    static void map(double[] rgb) {
        // Colours already in the cube with no NaN return untouched, so in-gamut pixels keep their
        // exact values.
        if (inside(rgb)) return;
        // Negative channels are clamped to zero before conversion, so the chroma direction comes
        // only from the non-negative part of the colour.
        double[] lab = toOklab(Math.max(0, rgb[0]), Math.max(0, rgb[1]), Math.max(0, rgb[2]));
        // Lightness is limited to [0, 1], the span from black to white, so that scale factor 0
        // yields a grey for the search to fall back on.
        double lightness = Math.max(0, Math.min(1, lab[0]));
        double low = 0;
        double high = 1;
        double[] trial = new double[3];
        // Invariant: low is a scale that fits (or is assumed to, for 0) and high one that does
        // not; if half chroma fits, low becomes 0.5 and the next trial is 0.75.
        for (int i = 0; i < MAP_STEPS; i++) {
            double mid = (low + high) / 2;
            fromOklab(lightness, lab[1] * mid, lab[2] * mid, trial);
            if (inside(trial)) low = mid;
            else high = mid;
        }
        // The caller's array is overwritten using low, the largest scale seen to fit, not the last
        // mid.
        fromOklab(lightness, lab[1] * low, lab[2] * low, rgb);
        // The final clamp covers any residue outside the cube, such as when no trial fitted and
        // low stayed 0.
        for (int c = 0; c < 3; c++) rgb[c] = Math.max(0, Math.min(1, rgb[c]));
    }

    private static boolean inside(double[] rgb) {
        // NaN compares false against both bounds, so it needs its own test to count as outside.
        for (double v : rgb) if (v < 0 || v > 1 || Double.isNaN(v)) return false;
        return true;
    }
}
