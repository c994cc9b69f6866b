/*
 * A POI bitmap renderer that also accepts TIFF. Before any load is handed to the parent, it probes
 * the image header with ImageIO readers and rejects images whose first frame would exceed the
 * pixel or byte budget. Both loadImage overloads first clear img and return on null data. They
 * then run assertDecodeBudget and call the parent. A stream without mark support is read fully and
 * sent through the byte-array overload. configure installs a fresh instance as the IMAGE_RENDERER
 * hint on a Graphics2D.
 */
package com.mivelor.server.util;

import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.poi.sl.draw.BitmapImageRenderer;
import org.apache.poi.sl.draw.Drawable;

/**
 * POI 图片渲染的 {@link BitmapImageRenderer} 实现。
 * <p>
 * 在父类基础上额外支持 TIFF，并在加载图片前按图片头部的宽高与位深做解码预算校验，
 * 防止巨大分辨率的图片打爆堆。
 * <p>
 * 接入方式：
 * <pre>
 * ImageIoPictureRenderer.configure(graphics2d);
 * </pre>
 */
public final class ImageIoPictureRenderer extends BitmapImageRenderer {
    /** 缓存版本标识。 */
    public static final String CACHE_VERSION = "imageio-picture-tiff-v3";
    /** 解码像素上限。 */
    public static final long MAX_DECODE_PIXELS = 80_000_000L;
    /** 解码内存上限：图片像素按真实采样位深估算。 */
    public static final long MAX_DECODE_BYTES = 320_000_000L;

    /** 估算单帧 raw image 的采样位宽；读不到时按保守的 32bpp 处理。 */
    public static int bitsPerPixel(ImageReader reader, int index) {
        // Adds up the bits of every band in the raw image type, so 8-bit RGB gives 24 and 8-bit
        // RGBA gives 32. It falls back to 32 when the type is null or reading it throws, and the
        // result is never below 1.
        try {
            ImageTypeSpecifier type = reader.getRawImageType(index);
            if (type == null) return 32;
            int bits = 0;
            for (int band = 0; band < type.getNumBands(); band++) bits += type.getBitsPerBand(band);
            return Math.max(1, bits);
        } catch (IOException | RuntimeException ignored) {
            return 32;
        }
    }

    /** 覆盖：除父类支持的类型外，再开 TIFF。 */
    @Override
    public boolean canRender(String contentType) {
        // The TIFF match ignores case. Every other type is decided by the parent.
        if ("image/tiff".equalsIgnoreCase(contentType)) return true;
        return super.canRender(contentType);
    }

    /**
     * 覆盖 byte[] 入口：先读取图片头部做尺寸预校验，再交给父类加载。
     */
    @Override
    public void loadImage(byte[] data, String contentType) throws IOException {
        // Clearing img first means a null input or a rejected image leaves no earlier image
        // loaded.
        img = null;
        if (data == null) return;
        assertDecodeBudget(new ByteArrayInputStream(data));
        super.loadImage(data, contentType);
    }

    /**
     * 覆盖 InputStream 入口：在 mark 位置做尺寸预校验后 reset，再交给父类加载。
     * 不支持 mark 的流会一次性读入内存，走 byte[] 入口。
     */
    @Override
    public void loadImage(InputStream data, String contentType) throws IOException {
        img = null;
        if (data == null) return;
        if (!data.markSupported()) {
            loadImage(data.readAllBytes(), contentType);
            return;
        }
        // A mark limit of Integer.MAX_VALUE lets reset rewind past however many bytes the header
        // probe used, so the parent reads from the start.
        data.mark(Integer.MAX_VALUE);
        assertDecodeBudget(data);
        data.reset();
        super.loadImage(data, contentType);
    }

    /**
     * 用 {@link ImageIO#getImageReaders(Object)} 遍历该流能识别的 reader；
     * 第一个能读出尺寸的 reader 决定放行或拒绝，读不了的 reader 跳过。
     */
    private static void assertDecodeBudget(InputStream data) throws IOException {
        // 用 ImageInputStream 托底，以启用 mark/reset。任何 RuntimeException 也翻译成 IOException。
        try (MemoryCacheImageInputStream iis = new MemoryCacheImageInputStream(data)) {
            // Marks byte 0 so each reader can start there. reset pops the mark, so the loop marks
            // again after each reset for the next reader.
            iis.mark();
            Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
            IOException lastIo = null;
            while (it.hasNext()) {
                ImageReader reader = it.next();
                int w;
                int h;
                int bits;
                try {
                    iis.reset();
                    iis.mark();
                    reader.setInput(iis, /*seekForwardOnly*/ false, /*ignoreMetadata*/ true);
                    w = reader.getWidth(0);
                    h = reader.getHeight(0);
                    bits = bitsPerPixel(reader, 0);
                } catch (IOException e) {
                    lastIo = e;  // 该 reader 读不了头，继续尝试下一个
                    continue;
                } catch (RuntimeException e) {
                    lastIo = new IOException("ImageIO runtime exception", e);
                    continue;
                } finally {
                    // Disposing in finally frees every reader, whether or not it managed to read
                    // the header.
                    reader.dispose();
                }
                // Long math avoids int overflow. For example, 10000x8000 gives 80,000,000 pixels,
                // which at 32 bits is 320,000,000 bytes, exactly on both limits. 10000x8001
                // exceeds the pixel limit.
                long pixels = (long) w * h;
                long bytes = pixels * bits / 8L;  // 按每像素位数折算字节
                // The first reader that gets dimensions decides the result. A width or height of
                // zero or less is rejected as well.
                if (w > 0 && h > 0 && pixels <= MAX_DECODE_PIXELS && bytes <= MAX_DECODE_BYTES) {
                    return;
                }
                throw new IOException(
                        "Image dimensions exceed decode pixel budget: "
                                + w + "x" + h + "x" + bits + "bit "
                                + "(limit " + MAX_DECODE_PIXELS + "px, " + MAX_DECODE_BYTES + " bytes)");
            }
            // If ImageIO found no reader at all, lastIo is still null and the method returns
            // normally, leaving the data to the parent.
            if (lastIo != null) throw lastIo; // 所有 reader 都读不了头 → 拒绝
        } catch (RuntimeException e) {
            // RuntimeExceptions from stream setup or reader lookup are wrapped as IOException, so
            // callers handle only the checked type.
            throw new IOException("ImageIO runtime exception", e);
        }
    }

    /** 把本渲染器挂到 Graphics2D 上。 */
    public static void configure(Graphics2D graphics) {
        graphics.setRenderingHint(Drawable.IMAGE_RENDERER, new ImageIoPictureRenderer());
    }
}
