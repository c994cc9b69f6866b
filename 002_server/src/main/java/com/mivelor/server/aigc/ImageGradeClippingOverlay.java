/*
 * Produces a transparent ARGB overlay that marks pixels clipped in the chosen channel, with
 * highlights in semi-opaque red and shadows in semi-opaque blue. Each row of the frame is read as
 * 8-bit ARGB. Each channel is combined with alpha by compositeWhite, and the result is tested
 * pixel by pixel.
 */
package com.mivelor.server.aigc;

import java.awt.image.BufferedImage;

final class ImageGradeClippingOverlay {
    static final int HIGHLIGHT_ARGB = 0xC8FF4040;
    static final int SHADOW_ARGB = 0xC84080FF;

    private ImageGradeClippingOverlay() {}

    static BufferedImage render(BufferedImage frame, String channel) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        BufferedImage overlay = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[width];
        int[] out = new int[width];
        for (int y = 0; y < height; y++) {
            ImageGradeColorPipeline.readArgb8Row(frame, y, row);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                double alpha = ((pixel >>> 24) & 0xff) / 255d;
                int r = ImageGradeQualityAnalyzer.compositeWhite((pixel >>> 16) & 0xff, alpha);
                int g = ImageGradeQualityAnalyzer.compositeWhite((pixel >>> 8) & 0xff, alpha);
                int b = ImageGradeQualityAnalyzer.compositeWhite(pixel & 0xff, alpha);
                int sample = switch (channel) {
                    case "red" -> r;
                    case "green" -> g;
                    case "blue" -> b;
                    // Any channel name other than red, green or blue uses the BT.709 luma weights.
                    default -> (int) Math.round(0.2126 * r + 0.7152 * g + 0.0722 * b);
                };
                // Values of 254 or 255 count as highlight clipping and 0 or 1 as shadow clipping;
                // everything else stays fully transparent.
                out[x] = sample >= 254 ? HIGHLIGHT_ARGB : sample <= 1 ? SHADOW_ARGB : 0;
            }
            overlay.setRGB(0, y, width, 1, out, 0, width);
        }
        return overlay;
    }
}
