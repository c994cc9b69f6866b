/*
 * Converts images of any layout into plain sRGB images with 8 or 16 bits per channel, and reads or
 * writes single pixels and whole rows as RGBA values. Two layouts are recognised for direct array
 * access: packed int sRGB images and interleaved byte or unsigned-short sRGB images. Each accessor
 * first checks for one of these layouts and indexes the backing array itself, and falls back to
 * the color model for anything else. Pixel values move between the methods as float arrays of red,
 * green, blue and alpha in the range 0 to 1.
 */
package com.mivelor.server.aigc;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

final class ImageGradeColorPipeline {

    /**
     * Lookup from a 16-bit sample to the nearest 8-bit value, used by readArgb8Row so the 16-bit
     * path needs no float math per sample.
     */
    private static final int[] SIXTEEN_TO_EIGHT = new int[65536];

    static {
        for (int i = 0; i < SIXTEEN_TO_EIGHT.length; i++) {
            // Rounds rather than truncates, so 65535 maps to 255, 257 maps to 1 and 32768 maps to
            // 128.
            SIXTEEN_TO_EIGHT[i] = channel(i / 65535.0f, 255);
        }
    }

    private ImageGradeColorPipeline() {
    }

    /**
     * Takes the largest component size, alpha included, so an 8-bit color image with a 16-bit
     * alpha counts as 16-bit; a model with no components gives 0.
     */
    static int bitDepth(BufferedImage image) {
        int bits = 0;
        for (int bitSize : image.getColorModel().getComponentSize()) {
            bits = Math.max(bits, bitSize);
        }
        return bits;
    }

    static BufferedImage toSrgb(BufferedImage image) {
        // Anything deeper than 8 bits becomes 16 bits per channel, so precision is kept without
        // carrying odd sizes such as 10 or 12 bits forward.
        int targetBits = bitDepth(image) > 8 ? 16 : 8;
        boolean hasAlpha = image.getColorModel().hasAlpha();
        BufferedImage result = createSrgb(image.getWidth(), image.getHeight(), targetBits, hasAlpha);

        // The fast copy succeeds only for the packed and interleaved sRGB layouts; every other
        // layout goes through the per-pixel conversion below.
        if (copySrgbPixels(image, result))
            return result;
        ColorModel sourceModel = image.getColorModel();
        ColorSpace sourceSpace = sourceModel.getColorSpace();
        int colorBands = sourceModel.getNumColorComponents();
        float[] output = new float[4];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                Object source = image.getRaster().getDataElements(x, y, null);
                float[] normalized = sourceModel.getNormalizedComponents(source, null, 0);
                // Normalized components list the color values first and alpha after them, so the
                // copy keeps only the color part for the color space conversion.
                float[] colorValues = Arrays.copyOf(normalized, colorBands);
                // Values already in sRGB with at least three components skip toRGB;
                // single-component sRGB still goes through toRGB to get three values.
                float[] rgb = sourceSpace.isCS_sRGB() && colorBands >= 3 ? colorValues
                        : sourceSpace.toRGB(colorValues);
                output[0] = clamp(rgb[0]);
                // The index is capped at the last element so an array shorter than three never
                // reads past its end.
                output[1] = clamp(rgb[Math.min(1, rgb.length - 1)]);
                output[2] = clamp(rgb[Math.min(2, rgb.length - 1)]);
                // Alpha sits right after the color components in the normalized array.
                output[3] = hasAlpha ? clamp(normalized[colorBands]) : 1f;
                writeSrgb(result, x, y, output);
            }
        }

        return result;
    }

    /**
     * True exactly when readSrgb, readArgb8Row and writeSrgb can index the backing array directly
     * instead of going through the color model.
     */
    static boolean canUseDirectly(BufferedImage image) {
        return packedSrgbType(image) != 0 || isInterleavedSrgb(image);
    }

    static BufferedImage copy(BufferedImage source) {
        // copyData with null allocates a new raster, so pixel edits on the result do not reach the
        // source; the color model object is shared.
        WritableRaster raster = source.copyData(null);
        return new BufferedImage(source.getColorModel(), raster, source.isAlphaPremultiplied(), null);
    }

    static BufferedImage createSrgb(int width, int height, int bits, boolean alpha) {
        // Up to 8 bits uses the standard packed int types, which packedSrgbType recognises as the
        // fast path.
        if (bits <= 8) {
            return new BufferedImage(width, height,
                    alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        }
        int bands = alpha ? 4 : 3;
        int[] componentBits = new int[bands];
        Arrays.fill(componentBits, 16);
        // Non-premultiplied 16-bit sRGB with one interleaved unsigned short per band; this
        // combination passes isInterleavedSrgb, so later reads and writes on the result are
        // direct.
        ColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                componentBits, alpha, false,
                alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        // Pixel stride equals the band count here, which copySrgbPixels relies on when it steps
        // through the target by bands.
        WritableRaster raster = Raster.createInterleavedRaster(
                DataBuffer.TYPE_USHORT, width, height, bands, null);
        return new BufferedImage(colorModel, raster, false, null);
    }

    /**
     * Fills output with red, green, blue and alpha in 0 to 1; alpha is 1 when the image has none,
     * and gray images repeat their one value into all three color slots.
     */
    static void readSrgb(BufferedImage image, int x, int y, float[] output) {
        int packedType = packedSrgbType(image);
        if (packedType != 0) {
            // Direct array indexing would not fail on a bad x, it would read a neighbouring row,
            // so coordinates are checked explicitly.
            checkCoordinates(image, x, y);
            Raster raster = image.getRaster();
            int[] data = ((DataBufferInt) raster.getDataBuffer()).getData();
            int value = data[packedOffset(raster, x, y)];
            // TYPE_INT_BGR keeps red in the low byte and blue at bit 16, the reverse of RGB and
            // ARGB.
            int red = packedType == BufferedImage.TYPE_INT_BGR ? 0 : 16;
            int blue = packedType == BufferedImage.TYPE_INT_BGR ? 16 : 0;
            output[0] = (value >>> red & 0xff) / 255f;
            output[1] = (value >>> 8 & 0xff) / 255f;
            output[2] = (value >>> blue & 0xff) / 255f;
            // Only ARGB carries alpha in the top byte; the other packed types leave it unused, so
            // they read as opaque.
            output[3] = packedType == BufferedImage.TYPE_INT_ARGB ? (value >>> 24) / 255f : 1f;
            return;
        }
        if (isInterleavedSrgb(image)) {
            checkCoordinates(image, x, y);
            Raster raster = image.getRaster();
            if (raster.getDataBuffer() instanceof DataBufferUShort buffer) {
                short[] data = buffer.getData();
                for (int c = 0; c < 3; c++)
                    output[c] = (data[componentOffset(raster, x, y, c)] & 0xffff) / 65535f;
                output[3] = image.getColorModel().hasAlpha()
                        ? (data[componentOffset(raster, x, y, 3)] & 0xffff) / 65535f
                        : 1f;
            } else {
                byte[] data = ((DataBufferByte) raster.getDataBuffer()).getData();
                for (int c = 0; c < 3; c++)
                    output[c] = (data[componentOffset(raster, x, y, c)] & 0xff) / 255f;
                output[3] = image.getColorModel().hasAlpha()
                        ? (data[componentOffset(raster, x, y, 3)] & 0xff) / 255f
                        : 1f;
            }
            return;
        }
        // Generic path: components are taken as normalized by the model in its own color space.
        ColorModel model = image.getColorModel();
        int colorBands = model.getNumColorComponents();
        Object source = image.getRaster().getDataElements(x, y, null);
        float[] normalized = model.getNormalizedComponents(source, null, 0);
        if (colorBands == 1) {
            output[0] = normalized[0];
            output[1] = normalized[0];
            output[2] = normalized[0];
        } else {
            output[0] = normalized[0];
            output[1] = normalized[1];
            output[2] = normalized[2];
        }
        output[3] = model.hasAlpha() ? normalized[colorBands] : 1f;
    }

    /**
     * Packs one row into 0xAARRGGBB ints in output, which must hold at least the image width.
     */
    static void readArgb8Row(BufferedImage image, int y, int[] output) {
        int width = image.getWidth();
        // Checking x = 0 validates only the row; the loops below stay within the width on their
        // own.
        checkCoordinates(image, 0, y);
        if (output.length < width)
            throw new ArrayIndexOutOfBoundsException("Row buffer too small");
        Raster raster = image.getRaster();
        int packedType = packedSrgbType(image);
        if (packedType != 0) {
            int[] data = ((DataBufferInt) raster.getDataBuffer()).getData();
            int source = packedOffset(raster, 0, y);
            for (int x = 0; x < width; x++) {
                int value = data[source + x];
                if (packedType == BufferedImage.TYPE_INT_BGR)
                    value = (value & 0xff) << 16 | (value & 0xff00) | (value >>> 16 & 0xff);
                output[x] = packedType == BufferedImage.TYPE_INT_ARGB
                        ? value
                        : 0xff000000 | (value & 0x00ffffff);
            }
            return;
        }
        if (!isInterleavedSrgb(image)) {
            // Layouts without direct access fall back to a readSrgb call per pixel, then repack
            // the floats to 8 bits.
            float[] pixel = new float[4];
            for (int x = 0; x < width; x++) {
                readSrgb(image, x, y, pixel);
                output[x] = channel(pixel[3], 255) << 24
                        | channel(pixel[0], 255) << 16
                        | channel(pixel[1], 255) << 8
                        | channel(pixel[2], 255);
            }
            return;
        }
        // Offsets are computed once for pixel 0 of the row; each later pixel lies a whole pixel
        // stride further on.
        int stride = ((PixelInterleavedSampleModel) raster.getSampleModel()).getPixelStride();
        boolean alpha = image.getColorModel().hasAlpha();
        int redOffset = componentOffset(raster, 0, y, 0);
        int greenOffset = componentOffset(raster, 0, y, 1);
        int blueOffset = componentOffset(raster, 0, y, 2);
        // Without alpha the offset is never read, so 0 is just a placeholder.
        int alphaOffset = alpha ? componentOffset(raster, 0, y, 3) : 0;
        if (raster.getDataBuffer() instanceof DataBufferUShort buffer) {
            short[] data = buffer.getData();
            for (int x = 0, s = 0; x < width; x++, s += stride) {
                // 16-bit samples go through the lookup table, giving the same rounding as
                // channel(value, 255).
                int a = alpha ? SIXTEEN_TO_EIGHT[data[alphaOffset + s] & 0xffff] : 255;
                output[x] = a << 24
                        | SIXTEEN_TO_EIGHT[data[redOffset + s] & 0xffff] << 16
                        | SIXTEEN_TO_EIGHT[data[greenOffset + s] & 0xffff] << 8
                        | SIXTEEN_TO_EIGHT[data[blueOffset + s] & 0xffff];
            }
            return;
        }
        byte[] data = ((DataBufferByte) raster.getDataBuffer()).getData();
        for (int x = 0, s = 0; x < width; x++, s += stride) {
            int a = alpha ? data[alphaOffset + s] & 0xff : 255;
            output[x] = a << 24
                    | (data[redOffset + s] & 0xff) << 16
                    | (data[greenOffset + s] & 0xff) << 8
                    | (data[blueOffset + s] & 0xff);
        }
    }

    /**
     * Takes components as red, green, blue and alpha in 0 to 1; out-of-range values are clamped by
     * channel before they are stored.
     */
    static void writeSrgb(BufferedImage image, int x, int y, float[] components) {
        int packedType = packedSrgbType(image);
        if (packedType != 0) {
            checkCoordinates(image, x, y);
            int red = packedType == BufferedImage.TYPE_INT_BGR ? 0 : 16;
            int blue = packedType == BufferedImage.TYPE_INT_BGR ? 16 : 0;
            int value = channel(components[0], 255) << red
                    | channel(components[1], 255) << 8
                    | channel(components[2], 255) << blue;
            // RGB and BGR have no alpha byte, so components[3] is dropped for them.
            if (packedType == BufferedImage.TYPE_INT_ARGB)
                value |= channel(components[3], 255) << 24;
            Raster raster = image.getRaster();
            ((DataBufferInt) raster.getDataBuffer()).getData()[packedOffset(raster, x, y)] = value;
            return;
        }
        if (isInterleavedSrgb(image)) {
            checkCoordinates(image, x, y);
            Raster raster = image.getRaster();
            // Band count is 3 or 4, and components[3] is alpha when there are four, matching the
            // RGBA order of the input.
            int bands = image.getColorModel().getNumComponents();
            if (raster.getDataBuffer() instanceof DataBufferUShort buffer) {
                short[] data = buffer.getData();
                for (int c = 0; c < bands; c++)
                    data[componentOffset(raster, x, y, c)] = (short) channel(components[c], 65535);
            } else {
                byte[] data = ((DataBufferByte) raster.getDataBuffer()).getData();
                for (int c = 0; c < bands; c++)
                    data[componentOffset(raster, x, y, c)] = (byte) channel(components[c], 255);
            }
            return;
        }
        // Other layouts up to 8 bits go through setRGB, which leaves conversion into the model's
        // own format to the image.
        if (bitDepth(image) <= 8) {
            int alpha = image.getColorModel().hasAlpha() ? channel(components[3], 255) : 255;
            image.setRGB(x, y, alpha << 24
                    | channel(components[0], 255) << 16
                    | channel(components[1], 255) << 8
                    | channel(components[2], 255));
            return;
        }

        ColorModel model = image.getColorModel();
        // Builds one sample per raster band at 16-bit scale: gray plus alpha takes two values,
        // color with alpha takes four and color without alpha takes three.
        int[] pixel = model.hasAlpha() && model.getNumColorComponents() == 1
                ? new int[]{channel(components[0], 65535), channel(components[3], 65535)}
                : model.hasAlpha()
                ? new int[]{channel(components[0], 65535), channel(components[1], 65535),
                channel(components[2], 65535), channel(components[3], 65535)}
                : new int[]{channel(components[0], 65535), channel(components[1], 65535),
                channel(components[2], 65535)};
        image.getRaster().setPixel(x, y, pixel);
    }

    /**
     * Returns the image type for packed int sRGB layouts with one int per pixel and one bank, else
     * 0; 0 is TYPE_CUSTOM and never one of the accepted types, so it can serve as the no-match
     * value.
     */
    private static int packedSrgbType(BufferedImage image) {
        int type = image.getType();
        if (type != BufferedImage.TYPE_INT_RGB
                && type != BufferedImage.TYPE_INT_ARGB
                && type != BufferedImage.TYPE_INT_BGR) {
            return 0;
        }
        Raster raster = image.getRaster();
        ColorModel colorModel = image.getColorModel();
        // Exact class checks exclude subclasses, whose layout or conversion could differ from what
        // the direct code assumes.
        if (colorModel.getClass() == DirectColorModel.class
                && colorModel.getColorSpace().isCS_sRGB()
                && !colorModel.isAlphaPremultiplied()
                && raster.getSampleModel().getClass() == SinglePixelPackedSampleModel.class
                && raster.getDataBuffer() instanceof DataBufferInt
                && raster.getDataBuffer().getNumBanks() == 1)
            return type;
        return 0;
    }

    /**
     * Accepts only non-premultiplied three-color sRGB with one bank and no buffer offset, where
     * every band is exactly the size of the buffer's element type.
     */
    private static boolean isInterleavedSrgb(BufferedImage image) {
        ColorModel model = image.getColorModel();
        Raster raster = image.getRaster();
        if (model.getClass() != ComponentColorModel.class
                || !model.getColorSpace().isCS_sRGB()
                || model.isAlphaPremultiplied()
                || model.getNumColorComponents() != 3
                || raster.getSampleModel().getClass() != PixelInterleavedSampleModel.class
                || raster.getNumBands() != model.getNumComponents()
                || raster.getDataBuffer().getNumBanks() != 1
                || raster.getDataBuffer().getOffset() != 0)
            return false;
        int bits;
        if (raster.getDataBuffer() instanceof DataBufferUShort)
            bits = 16;
        else if (raster.getDataBuffer() instanceof DataBufferByte)
            bits = 8;
        else
            return false;
        // A byte buffer holding, say, 4-bit components would not index as 0 to 255 values, so each
        // component size must match the buffer's element size.
        for (int c = 0; c < model.getNumComponents(); c++)
            if (model.getComponentSize(c) != bits)
                return false;
        return true;
    }

    private static void checkCoordinates(BufferedImage image, int x, int y) {
        if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight())
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds");
    }

    /**
     * Converts image coordinates into sample model coordinates by removing the raster translation,
     * which is non-zero for sub-image rasters, then adds the buffer's own offset.
     */
    private static int packedOffset(Raster raster, int x, int y) {
        SinglePixelPackedSampleModel sampleModel = (SinglePixelPackedSampleModel) raster.getSampleModel();
        return raster.getDataBuffer().getOffset()
                + sampleModel.getOffset(x - raster.getSampleModelTranslateX(),
                y - raster.getSampleModelTranslateY());
    }

    /**
     * Same as packedOffset, but for one band of an interleaved pixel.
     */
    private static int componentOffset(Raster raster, int x, int y, int band) {
        PixelInterleavedSampleModel sampleModel = (PixelInterleavedSampleModel) raster.getSampleModel();
        return raster.getDataBuffer().getOffset()
                + sampleModel.getOffset(x - raster.getSampleModelTranslateX(),
                y - raster.getSampleModelTranslateY(),
                band);
    }

    /**
     * Returns false without writing anything when the source layout has no direct copy; target
     * must be a fresh createSrgb result of matching depth and alpha.
     */
    private static boolean copySrgbPixels(BufferedImage source, BufferedImage target) {
        int packedType = packedSrgbType(source);
        Raster sourceRaster = source.getRaster();
        Raster targetRaster = target.getRaster();
        int width = source.getWidth();
        int height = source.getHeight();
        if (packedType != 0) {
            int[] input = ((DataBufferInt) sourceRaster.getDataBuffer()).getData();
            int[] output = ((DataBufferInt) targetRaster.getDataBuffer()).getData();
            for (int y = 0; y < height; y++) {
                int inputOffset = packedOffset(sourceRaster, 0, y);
                int outputOffset = packedOffset(targetRaster, 0, y);
                if (packedType == BufferedImage.TYPE_INT_ARGB) {
                    // ARGB to ARGB needs no change, so whole rows are copied in bulk.
                    System.arraycopy(input, inputOffset, output, outputOffset, width);
                } else {
                    for (int x = 0; x < width; x++) {
                        int value = input[inputOffset + x];
                        output[outputOffset + x] = packedType == BufferedImage.TYPE_INT_BGR
                                ? (value & 0xff) << 16 | (value & 0xff00) | (value >>> 16 & 0xff)
                                : value & 0x00ffffff;
                    }
                }
            }
            return true;
        }
        if (!isInterleavedSrgb(source))
            return false;
        PixelInterleavedSampleModel sampleModel = (PixelInterleavedSampleModel) sourceRaster.getSampleModel();
        int stride = sampleModel.getPixelStride();
        int bands = source.getColorModel().getNumComponents();
        // A 16-bit source always gets a 16-bit target from toSrgb, since its bit depth is above 8.
        if (sourceRaster.getDataBuffer() instanceof DataBufferUShort sourceBuffer) {
            short[] input = sourceBuffer.getData();
            short[] output = ((DataBufferUShort) targetRaster.getDataBuffer()).getData();
            for (int y = 0; y < height; y++) {
                for (int c = 0; c < bands; c++) {
                    int inputOffset = componentOffset(sourceRaster, 0, y, c);
                    int outputOffset = componentOffset(targetRaster, 0, y, c);
                    for (int x = 0; x < width; x++)
                        output[outputOffset + x * bands] = input[inputOffset + x * stride];
                }
            }
        } else {
            byte[] input = ((DataBufferByte) sourceRaster.getDataBuffer()).getData();
            // An 8-bit interleaved source gets a packed int target, so each band is ORed into
            // place in turn; this relies on the new target starting as all zeros.
            int[] output = ((DataBufferInt) targetRaster.getDataBuffer()).getData();
            for (int y = 0; y < height; y++) {
                for (int c = 0; c < bands; c++) {
                    int inputOffset = componentOffset(sourceRaster, 0, y, c);
                    int outputOffset = packedOffset(targetRaster, 0, y);
                    // Band 0 (red) shifts by 16, band 1 by 8, band 2 by 0 and alpha by 24, giving
                    // 0xAARRGGBB.
                    int shift = c == 3 ? 24 : (2 - c) * 8;
                    for (int x = 0; x < width; x++)
                        output[outputOffset + x] |= (input[inputOffset + x * stride] & 0xff) << shift;
                }
            }
        }
        return true;
    }

    /**
     * Clamps first and then rounds, so 0.5 at scale 255 gives 128, 1.2 gives 255 and NaN gives 0.
     */
    private static int channel(float value, int scale) {
        return Math.round(clamp(value) * scale);
    }

    /**
     * Restricts a value to 0 to 1; NaN passes through unchanged.
     */
    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
