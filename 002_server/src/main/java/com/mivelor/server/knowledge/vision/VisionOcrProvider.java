/*
 * Provides OCR on macOS by writing a bundled Swift script to disk and running it with the swift
 * command for each batch. Availability is checked once and cached: the check fails off macOS, when
 * the script cannot be extracted, or when swift --version does not exit with 0. Each batch
 * extracts the script again before handing it, with the images, to the shared batch runner.
 */
package com.mivelor.server.knowledge.vision;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

/**
 * macOS OCR through the system Vision framework: the helper script /ocr/vision-ocr.swift is
 * extracted to workDir and run with the system swift, in the batch protocol of ProcessOcrSupport.
 */
public final class VisionOcrProvider implements OcrProvider {

    private static final String RESOURCE = "/ocr/vision-ocr.swift";

    private final Path workDir;
    /**
     * Set once by probe and read without a lock afterwards; volatile makes the stored result
     * visible to every thread.
     */
    private volatile OcrCapability capability;

    public VisionOcrProvider(Path workDir) {
        this.workDir = workDir;
    }

    @Override
    public String name() {
        return "vision";
    }

    @Override
    public OcrCapability probe() {
        // Double-checked locking: the unlocked read returns a cached answer, and the synchronized
        // block lets doProbe run at most once even when the first calls race; a failed probe is
        // cached as well.
        OcrCapability c = capability;
        if (c != null) return c;
        synchronized (this) {
            if (capability == null) {
                capability = doProbe();
            }
            return capability;
        }
    }

    @Override
    public List<OcrResult> ocr(List<Path> images) throws Exception {
        // Provisioning on every call rewrites the script, so a deleted or altered copy in workDir
        // is replaced before the run; the script path is the argument that precedes the image
        // paths.
        return ProcessOcrSupport.runBatch(List.of("swift", provision().toString()), images);
    }

    private OcrCapability doProbe() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
            return new OcrCapability(false, "非 macOS");
        }
        try {
            provision();
            // Only the exit code matters here; the version output is merged with stderr and
            // discarded.
            Process p = new ProcessBuilder("swift", "--version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return p.waitFor() == 0 ? new OcrCapability(true, null) : new OcrCapability(false, "swift 不可用");
        } catch (Exception e) {
            return new OcrCapability(false, "helper 不可用: " + e.getMessage());
        }
    }

    private Path provision() throws Exception {
        Files.createDirectories(workDir);
        Path target = workDir.resolve("vision-ocr.swift");
        try (InputStream in = VisionOcrProvider.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("OCR 脚本资源缺失");
            }
            atomicCopy(in, target);
        }
        return target;
    }

    /** SHA-256 of a classpath resource in hex, or null when the resource is missing or unreadable. */
    public static String hashResource(String resource) {
        try (InputStream in = VisionOcrProvider.class.getResourceAsStream(resource)) {
            if (in == null) return null;
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
        } catch (Exception e) {
            return null;
        }
    }

    /** Copies to a temp file beside target, then moves it over target in one step. */
    public static void atomicCopy(InputStream in, Path target) throws Exception {
        // The temp file is made in the target's own directory so the final move stays on one file
        // system, where an atomic move is possible.
        Path tmp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        try {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move this finds nothing; after a failed copy or move it removes
            // the leftover temp file.
            Files.deleteIfExists(tmp);
        }
    }
}
