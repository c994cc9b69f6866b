/*
 * Detects an image format from its leading bytes. For HEIC, HEIF, WebP and TIFF it converts the
 * source to PNG by running the sips tool on temporary files; other recognised formats pass through
 * unchanged. importSource uses detectMimeType to route the input and heicCapability to check that
 * the tool exists, then validates the converted file's size and signature before returning it.
 * Unrecognised input and conversion failures surface as IllegalArgumentException carrying a reason
 * code. sourceBitDepth reads the sample depth from a PNG header or a TIFF reader and reports 8 for
 * every other format.
 */
package com.mivelor.server.aigc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.springframework.stereotype.Component;

/** Normalises HEIC/HEIF, WebP and TIFF sources into a PNG working asset using macOS sips. */
@Component
public class ImageGradeSourceImporter {

    private static final Path SIPS = Path.of("/usr/bin/sips");
    /**
     * Brand codes matched inside the ftyp box; HEIC brands are tested before these generic HEIF
     * brands.
     */
    private static final Set<String> HEIC_BRANDS = Set.of("heic", "heix", "hevc", "hevx", "heim", "heis");
    private static final Set<String> HEIF_BRANDS = Set.of("mif1", "msf1");
    private static final Set<String> SIPS_FORMATS = Set.of(
        "image/heic", "image/heif", "image/webp", "image/tiff");
    private static final int CONVERSION_TIMEOUT_SECONDS = 60;

    public record Capability(boolean available, String provider, String reason) {}

    public record Imported(
        byte[] bytes,
        String sourceMimeType,
        String workingMimeType,
        boolean converted,
        String provider,
        Map<String, Object> metadata
    ) {}

    /**
     * The tool counts as available only when os.name contains "mac" and the fixed path is an
     * executable regular file.
     */
    public Capability heicCapability() {
        boolean macOs = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).contains("mac");
        boolean available = macOs && Files.isRegularFile(SIPS) && Files.isExecutable(SIPS);
        return new Capability(
            available,
            available ? "macos-sips" : "none",
            available ? "available" : "macos_sips_unavailable"
        );
    }

    public Imported importSource(byte[] source) {
        // detectMimeType throws for unrecognised bytes, so an unknown format never reaches
        // conversion.
        String mimeType = detectMimeType(source);
        if (!SIPS_FORMATS.contains(mimeType)) {
            // Passthrough returns the same byte array with provider imageio and empty metadata.
            return new Imported(source, mimeType, mimeType, false, "imageio", Map.of());
        }
        Capability capability = heicCapability();
        // The family prefixes the error codes: heic for HEIC and HEIF, image otherwise, so a WebP
        // without the tool fails with image_import_unavailable.
        String family = mimeType.equals("image/heic") || mimeType.equals("image/heif") ? "heic" : "image";
        if (!capability.available())
            throw new IllegalArgumentException(family + "_import_unavailable");
        String extension = switch (mimeType) {
            case "image/heic" -> "heic";
            case "image/heif" -> "heif";
            case "image/webp" -> "webp";
            case "image/tiff" -> "tiff";
            default -> throw new IllegalArgumentException("image_format_unsupported");
        };
        // The paths are declared outside the try so that finally can delete whatever was created.
        Path directory = null, input = null, output = null;
        try {
            directory = Files.createTempDirectory("maxquery-image-grade-import-");
            input = directory.resolve("source." + extension);
            output = directory.resolve("working.png");
            Files.write(input, source);
            // The command is passed as an argument list with no shell, and both output streams are
            // discarded so no pipe is left for the child to fill.
            Process process = new ProcessBuilder(List.of(SIPS.toString(),
                "-s", "format", "png", input.toString(), "--out", output.toString()))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            // On timeout the process is killed and given up to 5 more seconds to exit before the
            // timeout error is thrown.
            if (!process.waitFor(CONVERSION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                process.waitFor(5, TimeUnit.SECONDS);
                throw new IllegalArgumentException(family + "_conversion_timeout");
            }
            // A non-zero exit code or a missing output file both count as a decode failure.
            if (process.exitValue() != 0 || !Files.isRegularFile(output))
                throw new IllegalArgumentException(family + "_decode_invalid");
            long size = Files.size(output);
            // Empty output and output above 201326592 bytes (192 MiB) are rejected before the file
            // is read into memory.
            if (size <= 0 || size > 201326592L)
                throw new IllegalArgumentException("image_bytes_budget");
            byte[] converted = Files.readAllBytes(output);
            // The converted bytes are detected again and must carry the PNG signature.
            if (!"image/png".equals(detectMimeType(converted)))
                throw new IllegalArgumentException(family + "_decode_invalid");
            return new Imported(converted, mimeType, "image/png", true, capability.provider(),
                Map.of("sourceMimeType", mimeType, "workingMimeType", "image/png",
                    "converted", true, "provider", capability.provider(),
                    "metadataCopied", false, "sequencePolicy", "first-frame-or-page"));
        } catch (InterruptedException exception) {
            // The interrupt flag is restored before the failure is reported.
            Thread.currentThread().interrupt();
            throw new IllegalArgumentException(family + "_conversion_interrupted", exception);
        } catch (IOException exception) {
            throw new IllegalArgumentException(family + "_decode_invalid", exception);
        } finally {
            // Files are deleted before the directory, because the directory can only be removed
            // once it is empty; each deletion error is ignored.
            if (output != null) try { Files.deleteIfExists(output); } catch (IOException ignored) {}
            if (input != null) try { Files.deleteIfExists(input); } catch (IOException ignored) {}
            if (directory != null) try { Files.deleteIfExists(directory); } catch (IOException ignored) {}
        }
    }

    public static boolean isHeic(byte[] bytes) {
        return hasBrand(bytes, HEIC_BRANDS);
    }

    private static boolean hasBrand(byte[] bytes, Set<String> brands) {
        // The ftyp marker must sit at bytes 4 to 7, as in an ISO base media file box header.
        if (bytes == null || bytes.length < 12
            || !"ftyp".equals(new String(bytes, 4, 4, StandardCharsets.US_ASCII))) return false;
        // The big-endian box size bounds the brand scan. Sizes below 12 fall back to the first 64
        // bytes, and a size of 24 checks the four-byte words at offsets 8, 12, 16 and 20.
        int size = ByteBuffer.wrap(bytes, 0, 4).getInt();
        int end = size >= 12 ? Math.min(bytes.length, size) : Math.min(bytes.length, 64);
        for (int offset = 8; offset + 4 <= end; offset += 4)
            if (brands.contains(new String(bytes, offset, 4, StandardCharsets.US_ASCII))) return true;
        return false;
    }

    /** Returns the exact PNG/TIFF sample size; other formats import as the product's 8-bit baseline. */
    public static int sourceBitDepth(byte[] bytes) {
        String mime = detectMimeType(bytes);
        // Byte 24 is the IHDR bit-depth field: 8 signature bytes, then 4 bytes each for chunk
        // length, type, width and height.
        if ("image/png".equals(mime) && bytes.length > 24) return bytes[24] & 0xFF;
        if (!"image/tiff".equals(mime)) return 8;
        try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(
            new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IllegalArgumentException("image_format_unsupported");
            ImageReader reader = readers.next();
            try {
                // The reader is told to seek forward only and ignore metadata. The depth is the
                // largest component size of the first image, so 16-bit RGB gives 16.
                reader.setInput(input, true, true);
                int depth = 0;
                for (int value : reader.getRawImageType(0).getColorModel().getComponentSize())
                    depth = Math.max(depth, value);
                return depth;
            } finally {
                reader.dispose();
            }
        } catch (IOException exception) {
            throw new IllegalArgumentException("image_decode_invalid", exception);
        }
    }

    public static String detectMimeType(byte[] bytes) {
        // HEIC brands are checked before HEIF brands, so a file listing both is reported as HEIC.
        if (isHeic(bytes)) return "image/heic";
        if (hasBrand(bytes, HEIF_BRANDS)) return "image/heif";
        // PNG file signature
        if (bytes != null && bytes.length >= 8 && ByteBuffer.wrap(bytes).getLong() == 0x89504E470D0A1A0AL)
            return "image/png";
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        if (bytes != null && bytes.length >= 2 && bytes[0] == (byte) 0xFF
            && bytes[1] == (byte) 0xD8) return "image/jpeg";
        // WebP is a RIFF container with WEBP at offset 8.
        if (bytes != null && bytes.length >= 12 && "RIFF".equals(new String(bytes, 0, 4, StandardCharsets.US_ASCII))
            && "WEBP".equals(new String(bytes, 8, 4, StandardCharsets.US_ASCII))) return "image/webp";
        // TIFF starts with II or MM, followed by 42 in the matching byte order.
        if (bytes != null && bytes.length >= 4 && ((bytes[0] == 'I' && bytes[1] == 'I' && bytes[2] == 42 && bytes[3] == 0)
            || (bytes[0] == 'M' && bytes[1] == 'M' && bytes[2] == 0 && bytes[3] == 42))) return "image/tiff";
        if (bytes != null && bytes.length >= 6) {
            String value = new String(bytes, 0, 6, StandardCharsets.US_ASCII);
            if (value.equals("GIF87a") || value.equals("GIF89a")) return "image/gif";
        }
        if (bytes != null && bytes.length >= 2 && bytes[0] == 'B' && bytes[1] == 'M') return "image/bmp";
        // Bytes that match no signature, including null or too-short input, end here.
        throw new IllegalArgumentException("image_format_unsupported");
    }
}
