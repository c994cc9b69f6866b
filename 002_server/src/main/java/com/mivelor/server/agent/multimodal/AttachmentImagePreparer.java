package com.mivelor.server.agent.multimodal;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.service.AttachmentImageNormalizer;

import org.springframework.stereotype.Component;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Turns uploaded image attachments into normalized image blocks that go inline with the user
 * message. Files that are not images get no note; images that cannot be sent get a note keyed by
 * fileId saying why. All calls of one step draw on one shared {@link ImageBudget}.
 */
@Component
public class AttachmentImagePreparer {

    /** Images one step may send inline. */
    static final int IMAGES_PER_STEP = 8;

    static final String BUDGET_EXHAUSTED_NOTE =
            "not sent — this step's shared image budget is exhausted; remaining images require a later step";

    private final AttachmentImageNormalizer normalizer;

    public AttachmentImagePreparer(AttachmentImageNormalizer normalizer) {
        this.normalizer = normalizer;
    }

    /** Where uploads are stored, one file per fileId. */
    public static Path defaultAttachmentDir() {
        return Paths.get(System.getProperty("java.io.tmpdir"), "maxquery-import");
    }

    /** Images that were prepared and notes for the images that were not. */
    public record Prepared(List<ContentBlock.Image> images, Map<String, String> notes) {
        public static final Prepared NONE = new Prepared(List.of(), Map.of());

        public boolean hasImages() {
            return !images.isEmpty();
        }
    }

    /** The number of images a step may still send. */
    public static final class ImageBudget {
        private final AtomicInteger remaining;

        /**
         * Starts at IMAGES_PER_STEP. One budget is shared by every prepare call in a step.
         */
        ImageBudget(int images) {
            this.remaining = new AtomicInteger(images);
        }

        public int remaining() {
            // reserve() can drive the counter below zero; callers see 0 instead.
            return Math.max(0, remaining.get());
        }

        /** Counts images already placed in the step against the budget. */
        public void reserve(int images) {
            // No floor here. Reserving 10 against 8 leaves -2, which remaining() reports as 0.
            remaining.addAndGet(-images);
        }

        boolean take() {
            // Decrements even when nothing is left, so a failed take pushes the counter further
            // below zero. It returns true only while a unit remained, which keeps concurrent
            // takers from overdrawing.
            return remaining.getAndDecrement() > 0;
        }
    }

    public ImageBudget newImageBudget() {
        return new ImageBudget(IMAGES_PER_STEP);
    }

    /** What is known of the configured model's image input: "inline" when a model is configured, else "". */
    public String knownCapability(AIConfigSnapshot snapshot) {
        return snapshot != null && snapshot.isValid() ? "inline" : "";
    }

    public Prepared prepare(List<Map<String, Object>> files, Path directory) {
        // A null snapshot skips the model-configured check, and a fresh budget of 8 is used for
        // this call alone.
        return prepare(files, directory, null, newImageBudget());
    }

    public Prepared prepare(List<Map<String, Object>> files, Path directory,
                            AIConfigSnapshot snapshot, ImageBudget budget) {
        if (files == null || files.isEmpty()) {
            return Prepared.NONE;
        }
        List<ContentBlock.Image> images = new ArrayList<>();
        Map<String, String> notes = new LinkedHashMap<>();
        for (Map<String, Object> file : files) {
            // A missing fileId becomes "". That fails the pattern below and gets an invalid-id
            // note.
            String fileId = String.valueOf(file.getOrDefault("fileId", ""));
            if (!isImage(file)) {
                continue;
            }
            // Only letters, digits, dot, underscore and hyphen are allowed, and ".." is rejected,
            // so resolve() below stays inside the directory.
            if (!fileId.matches("[A-Za-z0-9._-]+") || fileId.contains("..")) {
                notes.put(fileId, "not sent — invalid file id");
            } else if (snapshot != null && !snapshot.isValid()) {
                notes.put(fileId, "not sent — no model is configured for image input");
            } else if (budget.remaining() == 0) {
                notes.put(fileId, BUDGET_EXHAUSTED_NOTE);
            } else {
                AttachmentImageNormalizer.Result result = normalizer.normalize(directory.resolve(fileId), fileId);
                // The budget is taken only after normalization succeeds, so a failed image uses
                // none of it. Another call can still drain the budget between the check above and
                // this take.
                if (result.ok() && budget.take()) {
                    images.add(result.image());
                } else if (result.ok()) {
                    notes.put(fileId, BUDGET_EXHAUSTED_NOTE);
                } else {
                    // A reason such as FOO_BAR becomes "not sent — foo bar", with the detail in
                    // parentheses when present.
                    notes.put(fileId, "not sent — " + result.reason().name().toLowerCase(Locale.ROOT).replace('_', ' ')
                            + (result.detail() != null ? " (" + result.detail() + ")" : ""));
                }
            }
        }
        // Notes keep the order the files were listed in. A repeated fileId keeps only its last
        // note.
        return new Prepared(List.copyOf(images), notes);
    }

    private static boolean isImage(Map<String, Object> file) {
        // A MIME type starting with "image/" is enough; otherwise the file name's extension
        // decides, case-insensitively.
        String type = String.valueOf(file.getOrDefault("fileType", "")).toLowerCase(Locale.ROOT);
        if (type.startsWith("image/")) {
            return true;
        }
        String name = String.valueOf(file.getOrDefault("fileName", "")).toLowerCase(Locale.ROOT);
        return name.matches(".*\\.(png|jpe?g|gif|bmp|tiff?|webp|svg)$");
    }
}
