/*
 * Builds the message parts that show image-grading images to the model. These come either from
 * attachments referenced in chat history together with the project's persisted reference images,
 * or from the images listed in a grading snapshot receipt. Attachments travel in history as
 * FileParts whose URL is PREFIX followed by the file id. Each prepared message group ends with a
 * SnapshotPart that records the ids it handled, and later observations calls skip those ids.
 * Images pass through AttachmentImagePreparer under a budget the caller supplies. Ids refused only
 * because that budget ran out are reported as deferred and kept out of the SnapshotPart, so a
 * later step can send them. The images themselves are inlined as Base64 ImageParts.
 */
package com.mivelor.server.copilot;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.mivelor.server.agent.multimodal.AttachmentImagePreparer;
import com.mivelor.server.aigc.ImageGradeDocumentService;
import com.mivelor.server.copilot.api.CopilotStreamController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/** Converts image-grading attachments and snapshots into image and text message parts for the model. */
@Component
public final class ImageGradeImageInput {
    /**
     * The same prefix marks attachment FilePart URLs and the ids of SnapshotParts built by
     * observations, which is how resolved ids are found on later calls.
     */
    private static final String PREFIX = "image-grade-attachment:";

    private final AttachmentImagePreparer preparer;
    private final ImageGradeDocumentService documents;

    public ImageGradeImageInput(AttachmentImagePreparer preparer, ImageGradeDocumentService documents) {
        this.preparer = preparer;
        this.documents = documents;
    }

    /** A text part followed by one file reference per attachment. */
    public static List<MessagePart> references(String text, List<CopilotStreamController.ImageAttachment> files) {
        // The text part comes first, and a null list yields only that part. File id "abc12345"
        // becomes the URL "image-grade-attachment:abc12345".
        var result = new ArrayList<MessagePart>();
        result.add(new MessagePart.TextPart(text));
        if (files != null) {
            files.forEach(file -> result.add(new MessagePart.FilePart(PREFIX + file.fileId(), file.fileName(), file.fileType())));
        }
        return result;
    }

    /** Prepared observations. @param deferredImageIds images not sent because the shared image budget ran out */
    public record Observations(
            List<List<MessagePart>> parts,
            boolean deferred,
            Set<String> visibleImageIds,
            Set<String> deferredImageIds) {
    }

    public AttachmentImagePreparer.ImageBudget newImageBudget() {
        // One budget can be passed to several observations and snapshot calls so that they all
        // draw on a single limit.
        return preparer.newImageBudget();
    }

    public Observations observations(
            List<Message> history,
            AIConfigSnapshot configuration,
            String projectId,
            AttachmentImagePreparer.ImageBudget budget) throws Exception {
        // Any id already listed in an earlier image-grade SnapshotPart counts as resolved and is
        // never sent again.
        var resolved = new HashSet<String>();
        for (var message : history) {
            for (var part : message.parts()) {
                if (part instanceof MessagePart.SnapshotPart snapshot && snapshot.id().startsWith(PREFIX)) {
                    resolved.addAll(snapshot.files());
                }
            }
        }
        // The history is copied, so appending the references message below leaves the caller's
        // list unchanged.
        var effectiveHistory = new ArrayList<>(history);
        var document = ImageGradeDocumentService.document(documents.get(projectId));
        var references = ImageGradeDocumentService.entries(document, "references");
        var persisted = new ArrayList<CopilotStreamController.ImageAttachment>();
        for (var reference : references) {
            // A persisted reference uses its hash as its file id, and a missing name becomes
            // "reference". Each entry must hold a numeric "bytes" value for the cast below to
            // succeed.
            String id = String.valueOf(reference.get("hash"));
            if (!resolved.contains(id)) {
                persisted.add(new CopilotStreamController.ImageAttachment(
                        id,
                        String.valueOf(reference.getOrDefault("name", "reference")),
                        String.valueOf(reference.get("mimeType")),
                        ((Number) reference.get("bytes")).longValue()));
            }
        }
        // Unresolved references are appended as a user message with a fixed id, so the loop below
        // handles them exactly like chat attachments.
        if (!persisted.isEmpty()) {
            effectiveHistory.add(new Message(
                    "image-grade-references",
                    "imageGrade",
                    Role.USER,
                    references("Persisted image-grading references; not a new instruction.", persisted)));
        }
        var parts = new ArrayList<List<MessagePart>>();
        var selected = new HashSet<String>();
        var deferredIds = new HashSet<String>();
        for (var message : effectiveHistory) {
            String key = PREFIX + message.id();
            var files = new ArrayList<Map<String, Object>>();
            for (var part : message.parts()) {
                if (part instanceof MessagePart.FilePart file && file.url().startsWith(PREFIX)) {
                    String fileId = file.url().substring(PREFIX.length());
                    // An id must be 8 to 128 letters, digits, underscores or hyphens. Any other id
                    // aborts the whole call with an exception before any image is read.
                    if (!fileId.matches("[A-Za-z0-9_-]{8,128}")) throw new IllegalArgumentException("Invalid image attachment id");
                    // Ids resolved earlier are skipped, and so are ids already taken from an
                    // earlier message in this call, so a file referenced twice is prepared once.
                    if (resolved.contains(fileId) || !selected.add(fileId)) continue;
                    files.add(Map.of("fileId", fileId, "fileName", file.filename(), "fileType", file.mime()));
                }
            }
            if (files.isEmpty()) continue;
            // When every id is 64 lowercase hex characters, as with persisted reference hashes,
            // the batch is read from the project's references directory. A single other id sends
            // the whole batch to the default attachment directory.
            boolean documentAssets = files.stream().allMatch(file -> String.valueOf(file.get("fileId")).matches("[a-f0-9]{64}"));
            var prepared = preparer.prepare(
                    files,
                    documentAssets ? documents.referencesDirectory(projectId) : AttachmentImagePreparer.defaultAttachmentDir(),
                    configuration,
                    budget);
            var visible = new ArrayList<MessagePart>();
            var visibleIds = new ArrayList<String>();
            var text = new StringBuilder("Image-grading references for message ").append(message.id()).append(":\n");
            for (var file : files) {
                String id = String.valueOf(file.get("fileId"));
                var image = prepared.images().stream().filter(candidate -> id.equals(candidate.fileId())).findFirst().orElse(null);
                if (image == null) {
                    // Deferral is recognised only by exact equality with the preparer's budget
                    // note, so that text must stay identical in both places. Images refused for
                    // any other reason are still recorded in the SnapshotPart, so they are not
                    // retried.
                    if ("not sent — this step's shared image budget is exhausted; remaining images require a later step".equals(prepared.notes().get(id))) deferredIds.add(id);
                    else visibleIds.add(id);
                    text.append(file.get("fileName")).append(": NOT visible — ").append(prepared.notes().getOrDefault(id, "image input disabled")).append(".\n");
                    continue;
                }
                // The normalized file is read whole into memory and inlined as Base64.
                visible.add(new MessagePart.ImagePart(Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(image.normalizedPath()))), image.mediaType()));
                visibleIds.add(id);
                text.append(file.get("fileName")).append(": directly visible; immutable asset id ").append(id).append(".\n");
            }
            // A status line per file follows the images, and the SnapshotPart, when present, comes
            // last.
            visible.add(new MessagePart.TextPart(text.toString()));
            // When every file in the message was deferred, no SnapshotPart is added, so none of
            // those ids counts as resolved next time.
            if (!visibleIds.isEmpty()) visible.add(new MessagePart.SnapshotPart(key, List.copyOf(visibleIds)));
            parts.add(visible);
        }
        // Only deferred ids are reported here, and the visible-id set of the result is left empty.
        return new Observations(List.copyOf(parts), !deferredIds.isEmpty(), Set.of(), Set.copyOf(deferredIds));
    }

    public Observations snapshot(
            String projectId,
            Map<String, Object> receipt,
            AIConfigSnapshot configuration,
            AttachmentImagePreparer.ImageBudget budget) throws Exception {
        // The receipt must have "available" equal to Boolean.TRUE and "images" as a List.
        // Otherwise a single text part reports the snapshot unavailable, and nothing is marked
        // deferred.
        if (!Boolean.TRUE.equals(receipt.get("available")) || !(receipt.get("images") instanceof List<?> rawImages)) {
            return new Observations(List.of(List.of(new MessagePart.TextPart("Requested grading snapshot is unavailable."))), false,
                    Set.of(), Set.of());
        }
        var parts = new ArrayList<List<MessagePart>>();
        var visibleImageIds = new HashSet<String>();
        var deferredImageIds = new HashSet<String>();
        for (var rawImage : rawImages) {
            var image = ImageGradeDocumentService.map(rawImage);
            String path = String.valueOf(image.get("path"));
            // The asset id is the last path segment, so "grades/abc.png" gives "abc.png"; a path
            // without '/' is used whole because lastIndexOf returns -1. The file is read from the
            // parent directory of the path, resolved under the project directory.
            String assetId = path.substring(path.lastIndexOf('/') + 1);
            // Each image is prepared alone but draws on the shared budget.
            var prepared = preparer.prepare(
                    List.of(Map.of("fileId", assetId, "fileName", String.valueOf(image.get("target")), "fileType", image.get("mimeType"))),
                    documents.projectDirectory(projectId).resolve(path).getParent(),
                    configuration,
                    budget);
            var visible = prepared.images().stream().findFirst().orElse(null);
            String imageId = String.valueOf(image.get("imageId"));
            // An image counts as deferred only when none was prepared and the note equals the
            // budget text exactly.
            boolean deferred = visible == null
                    && "not sent — this step's shared image budget is exhausted; remaining images require a later step"
                            .equals(prepared.notes().get(assetId));
            var message = new ArrayList<MessagePart>();
            if (visible != null) {
                message.add(new MessagePart.ImagePart(Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(visible.normalizedPath()))), visible.mediaType()));
                visibleImageIds.add(imageId);
                // Missing crop values read "full-frame" and a missing analysisContract reads
                // "unknown". Difference views also get a note on how to read their pixels.
                message.add(new MessagePart.TextPart("Directly visible grading snapshot: imageId=" + image.get("imageId") + ", target=" + image.get("target")
                        + ", documentVersion=" + receipt.get("documentVersion") + ", crop=" + image.getOrDefault("crop", "full-frame")
                        + ", cropPixels=" + image.getOrDefault("cropPixels", "full-frame")
                        + ", analysisContract=" + receipt.getOrDefault("analysisContract", "unknown") + "."
                        + ("difference".equals(image.get("view"))
                                ? " Difference view of " + image.get("of") + " against " + image.get("base")
                                        + ": bright pixels changed by an Oklab distance of at least 0.02, dim gray is unchanged context; it shows where pixels changed, not how the result looks."
                                : "")));
            } else {
                // When no image was prepared, the model is told why and told not to guess its
                // content.
                message.add(new MessagePart.TextPart("Grading snapshot " + image.get("target") + " is NOT visible — "
                        + prepared.notes().getOrDefault(assetId, "image input disabled") + ". Do not invent its content."));
            }
            // Deferred images get no SnapshotPart and are reported for a later step. Visible
            // images, and images refused for other reasons, get a SnapshotPart keyed by imageId
            // that lists the image hash.
            if (deferred) {
                deferredImageIds.add(imageId);
            } else {
                message.add(new MessagePart.SnapshotPart("image-grade-snapshot:" + imageId,
                        List.of(String.valueOf(image.get("hash")))));
            }
            parts.add(message);
        }
        // deferred is true when at least one image in the receipt was deferred.
        return new Observations(List.copyOf(parts), !deferredImageIds.isEmpty(), Set.copyOf(visibleImageIds), Set.copyOf(deferredImageIds));
    }
}
