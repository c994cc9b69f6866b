package com.mivelor.server.aigc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Adobe .cube 3D LUT (domain 0..1, size 2..64): parse and sample with trilinear or tetrahedral
 * interpolation. The hash is the SHA-256 of the file bytes.
 */
final class ImageGradeCubeLut {

    private static final int MAX_SIZE = 64;

    private ImageGradeCubeLut() {
    }

    /** table holds size³ RGB triples, red varying fastest. */
    record CubeLut(String hash, int size, String title, float[] table) {
    }

    /**
     * Rules: the file is read as UTF-8 text, and lines starting with # are skipped. LUT_3D_SIZE
     * must come before any data row, and there must be exactly size³ rows of three finite numbers.
     */
    static CubeLut parse(byte[] bytes) {
        if (bytes == null || bytes.length == 0) throw new IllegalArgumentException("display_lut_empty");
        String hash;
        try {
            // The hash covers the raw bytes, so editing a comment or whitespace changes it even
            // when the table is the same.
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        int size = 0;
        String title = null;
        float[] table = null;
        int count = 0;
        for (String raw : new String(bytes, StandardCharsets.UTF_8).split("\\r?\\n")) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("TITLE")) {
                // Strips one leading and one trailing double quote from the title.
                title = line.substring(5).strip().replaceAll("^\"|\"$", "");
            } else if (line.startsWith("LUT_3D_SIZE")) {
                // A size that is not an integer throws NumberFormatException rather than one of
                // the named codes.
                size = Integer.parseInt(line.substring(11).strip());
                if (size < 2 || size > MAX_SIZE) throw new IllegalArgumentException("display_lut_size_invalid");
                // Example: size 33 gives 33*33*33*3 = 107811 floats.
                table = new float[size * size * size * 3];
            } else if (line.startsWith("DOMAIN_MIN") || line.startsWith("DOMAIN_MAX")) {
                // Every listed component must equal exactly 0 for DOMAIN_MIN or 1 for DOMAIN_MAX;
                // any other domain is rejected.
                String[] v = line.substring(10).strip().split("\\s+");
                double expected = line.startsWith("DOMAIN_MIN") ? 0 : 1;
                for (String s : v) {
                    if (Double.parseDouble(s) != expected) throw new IllegalArgumentException("display_lut_domain_unsupported");
                }
            } else if (Character.isLetter(line.charAt(0))) {
                throw new IllegalArgumentException("display_lut_keyword_unsupported");
            } else {
                if (table == null) throw new IllegalArgumentException("display_lut_size_missing");
                String[] v = line.split("\\s+");
                // Checking count before writing stops a file with too many rows from overrunning
                // the table.
                if (v.length != 3 || count >= table.length) throw new IllegalArgumentException("display_lut_data_invalid");
                for (String s : v) {
                    float f = Float.parseFloat(s);
                    if (!Float.isFinite(f)) throw new IllegalArgumentException("display_lut_data_invalid");
                    table[count++] = f;
                }
            }
        }
        // Rejects files with no size line or with fewer than size³ rows.
        if (table == null || count != table.length) throw new IllegalArgumentException("display_lut_data_invalid");
        return new CubeLut(hash, size, title, table);
    }

    /** Samples the LUT at rgb (each 0..1) and writes the result back into rgb. */
    static void apply(CubeLut lut, boolean tetrahedral, double[] rgb) {
        int n = lut.size() - 1;
        double r = clamp(rgb[0]) * n, g = clamp(rgb[1]) * n, b = clamp(rgb[2]) * n;
        // The lower corner is capped at n-1 so an input of exactly 1 uses the last cell with
        // fraction 1 instead of indexing past the grid. Example: size 33, so n=32; an input of 1.0
        // gives r=32, r0=31 and fr=1.
        int r0 = Math.min((int) r, n - 1), g0 = Math.min((int) g, n - 1), b0 = Math.min((int) b, n - 1);
        double fr = r - r0, fg = g - g0, fb = b - b0;
        for (int c = 0; c < 3; c++) {
            double c000 = at(lut, r0, g0, b0, c), c111 = at(lut, r0 + 1, g0 + 1, b0 + 1, c);
            double value;
            // Picks one of six tetrahedra by the order of the three fractions. Each branch walks
            // from c000 to c111 along cube edges in that order, so it only reads four corners
            // instead of eight.
            if (tetrahedral) {
                if (fr >= fg && fg >= fb) {
                    value = c000 + fr * (at(lut, r0 + 1, g0, b0, c) - c000) + fg * (at(lut, r0 + 1, g0 + 1, b0, c) - at(lut, r0 + 1, g0, b0, c)) + fb * (c111 - at(lut, r0 + 1, g0 + 1, b0, c));
                } else if (fr >= fb && fb >= fg) {
                    value = c000 + fr * (at(lut, r0 + 1, g0, b0, c) - c000) + fb * (at(lut, r0 + 1, g0, b0 + 1, c) - at(lut, r0 + 1, g0, b0, c)) + fg * (c111 - at(lut, r0 + 1, g0, b0 + 1, c));
                } else if (fb >= fr && fr >= fg) {
                    value = c000 + fb * (at(lut, r0, g0, b0 + 1, c) - c000) + fr * (at(lut, r0 + 1, g0, b0 + 1, c) - at(lut, r0, g0, b0 + 1, c)) + fg * (c111 - at(lut, r0 + 1, g0, b0 + 1, c));
                } else if (fg >= fr && fr >= fb) {
                    value = c000 + fg * (at(lut, r0, g0 + 1, b0, c) - c000) + fr * (at(lut, r0 + 1, g0 + 1, b0, c) - at(lut, r0, g0 + 1, b0, c)) + fb * (c111 - at(lut, r0 + 1, g0 + 1, b0, c));
                } else if (fg >= fb && fb >= fr) {
                    value = c000 + fg * (at(lut, r0, g0 + 1, b0, c) - c000) + fb * (at(lut, r0, g0 + 1, b0 + 1, c) - at(lut, r0, g0 + 1, b0, c)) + fr * (c111 - at(lut, r0, g0 + 1, b0 + 1, c));
                } else {
                    value = c000 + fb * (at(lut, r0, g0, b0 + 1, c) - c000) + fg * (at(lut, r0, g0 + 1, b0 + 1, c) - at(lut, r0, g0, b0 + 1, c)) + fr * (c111 - at(lut, r0, g0 + 1, b0 + 1, c));
                }
            } else {
                double x00 = lerp(c000, at(lut, r0 + 1, g0, b0, c), fr);
                double x10 = lerp(at(lut, r0, g0 + 1, b0, c), at(lut, r0 + 1, g0 + 1, b0, c), fr);
                double x01 = lerp(at(lut, r0, g0, b0 + 1, c), at(lut, r0 + 1, g0, b0 + 1, c), fr);
                double x11 = lerp(at(lut, r0, g0 + 1, b0 + 1, c), c111, fr);
                value = lerp(lerp(x00, x10, fg), lerp(x01, x11, fg), fb);
            }
            rgb[c] = value;
        }
    }

    private static double at(CubeLut lut, int r, int g, int b, int c) {
        int s = lut.size();
        // Red varies fastest, then green, then blue, matching .cube row order. Example: size 2,
        // (r=1, g=0, b=1) gives index ((1*2+0)*2+1)*3 = 15.
        return lut.table()[((b * s + g) * s + r) * 3 + c];
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }
}
