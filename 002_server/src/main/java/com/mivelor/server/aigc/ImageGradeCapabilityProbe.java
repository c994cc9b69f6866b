/*
 * Checks once, when the class initialises, whether ImageIO can write and read back a 16-bit PNG
 * without losing precision, and caches the result for png16(). A 1024-pixel grey ramp is encoded
 * and then decoded. Success needs a 16-bit result with more than 256 distinct samples in the first
 * band.
 */
package com.mivelor.server.aigc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

final class ImageGradeCapabilityProbe {
    record Capability(boolean available, String reason) {}

    private static final Capability PNG16 = probePng16();

    private ImageGradeCapabilityProbe() {}

    static Capability png16() {
        return PNG16;
    }

    private static Capability probePng16() {
        BufferedImage image = null;
        BufferedImage decoded = null;
        try {
            image = ImageGradeColorPipeline.createSrgb(1024, 1, 16, false);
            for (int x = 0; x < image.getWidth(); x++) {
                // Spreads the ramp over the full range: x 0 gives 0 and x 1023 gives 65535, so a
                // lossless round trip keeps 1024 distinct values.
                int value = (int) Math.round(x * 65535d / (image.getWidth() - 1));
                image.getRaster().setPixel(x, 0, new int[]{value, value, value});
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (!ImageIO.write(image, "png", bytes)) return new Capability(false, "png_writer_unavailable");
            decoded = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
            if (decoded == null || ImageGradeColorPipeline.bitDepth(decoded) != 16) {
                return new Capability(false, "png16_roundtrip_failed");
            }
            Set<Integer> values = new HashSet<>();
            for (int x = 0; x < decoded.getWidth(); x++) values.add(decoded.getRaster().getSample(x, 0, 0));
            return values.size() > 256 ? new Capability(true, "")
                    : new Capability(false, "png16_precision_collapsed");
        } catch (Exception exception) {
            return new Capability(false, "png16_probe_failed");
        } finally {
            if (decoded != null) decoded.flush();
            if (image != null) image.flush();
        }
    }
}
