/*
 * Decodes mask image bytes under a pixel budget, reduces each pixel to one coverage byte equal to
 * its Rec. 709 luminance scaled by alpha, and re-encodes that as a single-channel PNG. normalize
 * runs decode, then coverage, then the PNG write, and returns the new bytes with the dimensions.
 * Every decode failure surfaces as IllegalArgumentException carrying a short code.
 */
package com.mivelor.server.aigc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Mask artifacts: PNG images whose coverage is their luminance times their alpha, kept as
 * 8-bit grey PNGs once normalized.
 */
final class ImageGradeMaskArtifactService {

    /**
     * Upper bound on width × height, checked from the header before any pixel data is read.
     */
    private static final long MAX_PIXELS = 40_000_000L;

    record Normalized(byte[] bytes, int width, int height) {
    }

    private ImageGradeMaskArtifactService() {
    }

    static BufferedImage decode(byte[] bytes) {
        if (bytes == null) throw new IllegalArgumentException("mask_decode_invalid");
        // createImageInputStream can return null, which is folded into the same invalid-input
        // error as having no reader.
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = input == null ? null : ImageIO.getImageReaders(input);
            if (readers == null || !readers.hasNext()) throw new IllegalArgumentException("mask_decode_invalid");
            ImageReader reader = readers.next();
            try {
                // Forward-only seeking and ignored metadata mean only image 0 is read and metadata
                // is skipped.
                reader.setInput(input, true, true);
                // The product is computed in long so that a header such as 70000 × 70000 (4.9
                // billion) does not overflow int before the comparison.
                if ((long) reader.getWidth(0) * reader.getHeight(0) > MAX_PIXELS) {
                    throw new IllegalArgumentException("mask_pixels_budget");
                }
                BufferedImage image = reader.read(0);
                if (image == null) throw new IllegalArgumentException("mask_decode_invalid");
                return image;
            } finally {
                // The reader is disposed whether the read succeeds or throws.
                reader.dispose();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("mask_decode_invalid", e);
        }
    }

    /** Grey image holding each pixel's coverage (luminance × alpha). */
    static BufferedImage coverage(BufferedImage source) {
        int width = source.getWidth();
        int height = source.getHeight();
        BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = source.getRGB(x, y);
                // The weights sum to 1, so luminance stays within 0..255; getRGB supplies the
                // pixel as sRGB ARGB.
                double luminance = .2126 * ((argb >>> 16) & 255) + .7152 * ((argb >>> 8) & 255) + .0722 * (argb & 255);
                // Scaling by alpha/255 then rounding: white at alpha 128 gives 255 × 128 / 255 =
                // 128, and any fully transparent pixel gives 0 whatever its colour.
                grey.getRaster().setSample(x, y, 0, (int) Math.round(luminance * ((argb >>> 24) & 255) / 255));
            }
        }
        return grey;
    }

    static Normalized normalize(byte[] bytes) {
        BufferedImage source = decode(bytes);
        BufferedImage grey = coverage(source);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The write goes to memory, so an IOException is not an input problem and is rethrown
            // as IllegalStateException.
            ImageIO.write(grey, "png", out);
            return new Normalized(out.toByteArray(), grey.getWidth(), grey.getHeight());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // Both images are flushed once the bytes exist, on success or failure alike.
            source.flush();
            grey.flush();
        }
    }
}
