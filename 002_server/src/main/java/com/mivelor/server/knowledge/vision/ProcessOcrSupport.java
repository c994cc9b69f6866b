/*
 * Hands a list of images to an external OCR command in one process run and maps its line-per-image
 * JSON output back onto the input order. The helper's stdout goes to a temporary file, which is
 * read only after the process exits with code 0. That file is deleted whether the batch succeeds,
 * times out or fails.
 */
package com.mivelor.server.knowledge.vision;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs an OCR helper process over a batch of images. The image paths follow the command as
 * arguments; the helper prints one JSON object per line: {"image", "text", "confidence", "error"}.
 * An image the helper does not answer gets an error result.
 */
public final class ProcessOcrSupport {

    private static final ObjectMapper JSON = new ObjectMapper();
    /** Per image, on top of a fixed start-up allowance. */
    private static final long SECONDS_PER_IMAGE = 20;

    private ProcessOcrSupport() {}

    public static List<OcrProvider.OcrResult> runBatch(List<String> command, List<Path> images) throws Exception {
        // An empty batch returns at once without starting the helper.
        if (images.isEmpty()) return List.of();
        List<String> cmd = new ArrayList<>(command);
        images.forEach(p -> cmd.add(p.toAbsolutePath().toString()));
        // Output goes to a file rather than a pipe, so the helper cannot stall on a full pipe
        // while this thread only waits.
        Path out = Files.createTempFile("ocr-out", ".jsonl");
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(false)
                    .redirectOutput(out.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // The wait grows with the batch: 3 images allow 30 + 20 × 3 = 90 seconds, and on
            // expiry the helper is killed and the whole batch fails.
            if (!process.waitFor(30 + SECONDS_PER_IMAGE * images.size(), TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IllegalStateException("OCR helper timed out");
            }
            if (process.exitValue() != 0) {
                throw new IllegalStateException("OCR helper exited with " + process.exitValue());
            }
            Map<Path, OcrProvider.OcrResult> byImage = new HashMap<>();
            for (String line : Files.readAllLines(out)) {
                if (line.isBlank()) continue;
                JsonNode node = JSON.readTree(line);
                // Results are keyed by absolute path, so a relative path printed by the helper is
                // resolved against this process's working directory before matching; a repeated
                // image keeps its last line.
                Path image = Path.of(node.path("image").asText()).toAbsolutePath();
                byImage.put(image, new OcrProvider.OcrResult(image, node.path("text").asText(""),
                        node.hasNonNull("confidence") ? node.get("confidence").asDouble() : null,
                        node.hasNonNull("error") ? node.get("error").asText() : null));
            }
            List<OcrProvider.OcrResult> results = new ArrayList<>();
            // Output follows the input list order and carries the caller's own Path object rather
            // than the absolute one used for matching.
            for (Path image : images) {
                OcrProvider.OcrResult r = byImage.get(image.toAbsolutePath());
                results.add(r != null ? new OcrProvider.OcrResult(image, r.text(), r.confidence(), r.error())
                        : new OcrProvider.OcrResult(image, null, null, "no OCR result"));
            }
            return results;
        } finally {
            Files.deleteIfExists(out);
        }
    }
}
