/*
 * Copies a decoded image into a fresh ARGB buffer in sRGB and returns it together with an ordered
 * receipt naming the source format, the input colour space and whether a conversion was done. sRGB
 * and grey sources are drawn straight across, and any other colour space goes through a
 * ColorConvertOp to sRGB.
 */
package com.mivelor.server.aigc;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Brings a decoded source image into sRGB (converting through its embedded ICC profile when it
 * has one) and records what was done in a receipt.
 */
final class ImageGradeInputColor {

    /**
     * Pairs the working image with its receipt; manage fills the receipt as a LinkedHashMap, so
     * keys keep insertion order.
     */
    record Managed(BufferedImage image, Map<String, Object> receipt) {
    }

    private ImageGradeInputColor() {
    }

    /**
     * The source bytes are not read here; only the decoded image's colour model chooses the path.
     */
    static Managed manage(byte[] source, String format, BufferedImage decoded) {
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("sourceFormat", format);
        ColorSpace space = decoded.getColorModel().getColorSpace();
        boolean srgb = space.isCS_sRGB();
        BufferedImage image = new BufferedImage(decoded.getWidth(), decoded.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // Grey sources take the plain draw path and are reported as gray; every other non-sRGB
        // type goes through ColorConvertOp.
        if (srgb || space.getType() == ColorSpace.TYPE_GRAY) {
            image.createGraphics().drawImage(decoded, 0, 0, null);
            receipt.put("inputColorSpace", srgb ? "sRGB" : "gray");
            receipt.put("conversion", "none");
        } else {
            new ColorConvertOp(space, ColorSpace.getInstance(ColorSpace.CS_sRGB), null).filter(decoded, image);
            // The receipt labels ICC-backed spaces icc and any other space by its numeric
            // ColorSpace type, prefixed with type-.
            receipt.put("inputColorSpace", space instanceof ICC_ColorSpace ? "icc" : "type-" + space.getType());
            receipt.put("conversion", "icc-to-sRGB");
        }
        receipt.put("workingColorSpace", "sRGB");
        return new Managed(image, receipt);
    }
}
