/*
 * Blur step for the image-grade pipeline, working on row-major float planes for red, green, blue,
 * a mask and alpha, indexed y*width+x. It filters the mask×alpha weights and the weighted colors
 * with the same kernel, divides one by the other, and blends the result into each channel by the
 * mask. Bright pixels get extra weight in the numerator through highlightGain. The mode "gaussian"
 * selects a separable Gaussian, any other mode a disc kernel, and supportRadius reports the
 * kernel's reach.
 */
package com.mivelor.server.aigc;

final class ImageGradeBlur implements ImageGradeOperationRegistry.Prepared {
    private final String mode;
    private final int radius;
    private final double highlightGain;

    ImageGradeBlur(String mode, int radius, double highlightGain) {
        this.mode = mode;
        this.radius = radius;
        this.highlightGain = highlightGain;
    }

    @Override
    public boolean spatial() {
        return true;
    }

    @Override
    public int supportRadius() {
        return radius;
    }

    @Override
    public void apply(double[] rgb) {
    }

    @Override
    public void apply(float[] red, float[] green, float[] blue, float[] mask, float[] alpha,
                      int width, int height) {
        // A radius of 0 leaves every plane unchanged.
        if (radius == 0) {
            return;
        }
        // Normalized blur weighted by mask and alpha, with bright pixels boosted in the numerator.
        float[] weight = new float[red.length];
        float[] numeratorWeight = new float[red.length];
        for (int index = 0; index < weight.length; index++) {
            weight[index] = mask[index] * alpha[index];
            // Luminance uses the Rec. 709 weights. The highlight ramp is 0 at luminance 0.7 and 1
            // at 1.0 and is then smoothed by h²(3−2h). For example, luminance 0.85 gives h = 0.5,
            // smoothstep 0.5, and with gain 2 a numerator weight of w·2.
            double luminance = 0.2126 * red[index] + 0.7152 * green[index] + 0.0722 * blue[index];
            double highlight = Math.max(0, Math.min(1, (luminance - 0.7) / 0.3));
            numeratorWeight[index] = (float) (weight[index]
                    * (1 + this.highlightGain * highlight * highlight * (3 - 2 * highlight)));
        }
        // The denominator uses the unboosted weights, so boosted bright neighbours pull the ratio
        // above a plain weighted mean.
        float[] denominator = filter(weight, width, height);
        for (float[] channel : new float[][] { red, green, blue }) {
            for (int index = 0; index < channel.length; index++) {
                // weight is reused as scratch space; this is only correct because the denominator
                // was filtered from it first.
                weight[index] = channel[index] * numeratorWeight[index];
            }
            float[] numerator = filter(weight, width, height);
            for (int index = 0; index < channel.length; index++) {
                // Pixels outside the mask, fully transparent, or with no weighted neighbours keep
                // their value, which also avoids dividing by zero.
                if (mask[index] <= 0 || alpha[index] <= 0 || denominator[index] <= 0) {
                    continue;
                }
                double result = (double) numerator[index] / denominator[index];
                // The result is blended by the mask: a mask of 1 replaces the pixel, 0.5 moves it
                // halfway.
                channel[index] = (float) (channel[index] + mask[index] * (result - channel[index]));
            }
        }
    }

    private float[] filter(float[] source, int width, int height) {
        return "gaussian".equals(this.mode)
                ? gaussian(source, width, height, this.radius)
                : disc(source, width, height, this.radius);
    }

    /**
     * sigma is radius/3, so the taps cover ±3 sigma; radius 3 gives sigma 1 and 7 taps normalized
     * to sum 1. The blur runs horizontally and then vertically, clamping to edge pixels at the
     * borders.
     */
    static float[] gaussian(float[] source, int width, int height, int radius) {
        if (radius == 0) {
            return source.clone();
        }
        double[] kernel = new double[radius * 2 + 1];
        double sigma = radius / 3.0;
        double sum = 0;
        for (int offset = -radius; offset <= radius; offset++) {
            double value = Math.exp(-offset * offset / (2 * sigma * sigma));
            kernel[offset + radius] = value;
            sum += value;
        }
        for (int index = 0; index < kernel.length; index++) {
            kernel[index] /= sum;
        }

        float[] horizontal = new float[source.length];
        float[] result = new float[source.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double value = 0;
                for (int offset = -radius; offset <= radius; offset++) {
                    int sourceX = Math.max(0, Math.min(width - 1, x + offset));
                    value += source[y * width + sourceX] * kernel[offset + radius];
                }
                horizontal[y * width + x] = (float) value;
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double value = 0;
                for (int offset = -radius; offset <= radius; offset++) {
                    int sourceY = Math.max(0, Math.min(height - 1, y + offset));
                    value += horizontal[sourceY * width + x] * kernel[offset + radius];
                }
                result[y * width + x] = (float) value;
            }
        }
        return result;
    }

    static float[] disc(float[] source, int width, int height, int radius) {
        // Per-row prefix sums so each disc row span is summed in constant time.
        int stride = width + 1;
        // The leading zero column in each row, from stride = width + 1, lets a span from left to
        // right be read as integral[right+1] − integral[left].
        double[] integral = new double[stride * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                integral[y * stride + x + 1] = integral[y * stride + x]
                        + source[y * width + x];
            }
        }
        // Half-width per row offset is floor(sqrt(r² − o²)). For r = 2 the spans are 0, 1, 2, 1, 0
        // and the area is 1+3+5+3+1 = 13, the divisor for every pixel.
        int[] spans = new int[radius * 2 + 1];
        int area = 0;
        for (int offset = -radius; offset <= radius; offset++) {
            int span = (int) Math.floor(Math.sqrt(radius * radius - offset * offset));
            spans[offset + radius] = span;
            area += 2 * span + 1;
        }
        float[] result = new float[source.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double value = 0;
                for (int offset = -radius; offset <= radius; offset++) {
                    int sourceY = Math.max(0, Math.min(height - 1, y + offset));
                    int span = spans[offset + radius];
                    int left = x - span;
                    int right = x + span;
                    value += integral[sourceY * stride + Math.min(width - 1, right) + 1]
                            - integral[sourceY * stride + Math.max(0, left)];
                    // Columns past either edge are counted as copies of the edge pixel, matching
                    // the clamped rows and keeping the fixed area divisor correct at borders.
                    if (left < 0) {
                        value += (double) -left * source[sourceY * width];
                    }
                    if (right >= width) {
                        value += (double) (right - width + 1) * source[sourceY * width + width - 1];
                    }
                }
                result[y * width + x] = (float) (value / area);
            }
        }
        return result;
    }
}
