/*
 * Converts values between the sRGB-encoded and linear forms using the standard sRGB curve, with
 * precomputed tables that speed up decoding of 8- and 16-bit sample values.
 */
package com.mivelor.server.aigc;

/** sRGB transfer helpers with lookup tables for 8- and 16-bit samples. */
final class ImageGradeTransfer {

    private static final double[] LINEAR_8 = table(255);
    private static final double[] LINEAR_16 = table(65535);

    private ImageGradeTransfer() {}

    static double decode(float encoded, int bitDepth) {
        // encoded is expected in the range 0 to 1 and is rounded to the nearest table index, so
        // 0.5 at 8 bits maps to index 128; any depth other than 16 uses the 8-bit table.
        if (bitDepth == 16) return LINEAR_16[Math.round(encoded * 65535)];
        return LINEAR_8[Math.round(encoded * 255)];
    }

    static double linear(double value) {
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    static double encode(double value) {
        if (value <= 0.0031308) return 12.92 * value;
        // value^(1/3) * value^(1/12) = value^(1/2.4)
        double root = Math.cbrt(value);
        // The cube root times its fourth root gives value^(1/2.4) without calling Math.pow.
        return 1.055 * root * Math.sqrt(Math.sqrt(root)) - 0.055;
    }

    private static double[] table(int maximum) {
        double[] values = new double[maximum + 1];
        for (int value = 0; value <= maximum; value++)
            values[value] = linear((float) value / maximum);
        return values;
    }
}
