/*
 * Checks sets of rendered CAD view images, stores them by content hash in the workspace, and
 * returns a receipt map describing them. `save` rejects the whole set before writing anything if
 * any view fails a check. `observation` later takes such a receipt and checks its identity and
 * image metadata again. It then picks the views to send and passes them through the shared image
 * preparer and budget. The result is base64 image parts followed by one text note that states, per
 * view, whether it is visible or deferred.
 */
package com.mivelor.server.aigc;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.aliyun.odps.agentic.model.MessagePart;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.multimodal.AttachmentImagePreparer;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Service;

/** Authoritative CAD render receipts and bounded visual observations. */
@Service
public final class CadSnapshotService {
  /**
   * Per-view byte cap of 1,048,576. It also sets the 3 MiB read limit for prepared images in
   * `observation`.
   */
  public static final int MAX_IMAGE_BYTES = 1024 * 1024;
  /**
   * Canonical views that every valid view set must contain.
   */
  public static final List<String> VIEWS = List.of("isometric", "front", "top");
  private static final List<String> DIAGNOSTIC_VIEWS = List.of("raking-left", "raking-right");
  /**
   * This order, not the caller's map order, fixes the order of receipt images and the default send
   * order in `observation`.
   */
  private static final List<String> ALLOWED_VIEWS =
      List.of("isometric", "front", "top", "reference", "raking-left", "raking-right");

  private final WorkspaceService workspace;
  private final AttachmentImagePreparer images;

  public CadSnapshotService(WorkspaceService workspace, AttachmentImagePreparer images) {
    this.workspace = workspace;
    this.images = images;
  }

  /**
   * A set passes only with all three canonical views, no unknown names, both raking views or
   * neither, and reference whenever raking views appear. For example, {isometric, front, top,
   * reference} passes, while {isometric, front, top, raking-left, raking-right} fails for lack of
   * reference.
   */
  private static void validateViews(Set<String> views) {
    boolean left = views.contains("raking-left"), right = views.contains("raking-right");
    if (views.size() > 6 || !views.containsAll(VIEWS) || !ALLOWED_VIEWS.containsAll(views)
        || left != right || left && !views.contains("reference")) {
      throw new IllegalArgumentException("snapshot_views_invalid");
    }
  }

  /**
   * Fixed lighting description copied into the receipt whenever the diagnostic pair is saved.
   * `Map.of` gives no defined key order.
   */
  private static Map<String, Object> lightingProvenance() {
    return Map.of(
        "neutral", Map.of(
            "views", List.of("isometric", "front", "top", "reference"),
            "environmentIntensity", 0.55, "hemisphereIntensity", 0.8,
            "keyIntensity", 2, "keyOffset", List.of(3, 5, 4), "selfShadows", false),
        "diagnostic", Map.of(
            "views", DIAGNOSTIC_VIEWS, "camera", "reference",
            "lightBasis", "camera-right", "cameraBackRatio", 0.25,
            "environmentIntensity", 0.08, "hemisphereIntensity", 0.20, "keyIntensity", 2,
            "selfShadows", true, "shadowMapSize", 1024,
            "shadowFit", "assembly-bounds"));
  }

  /**
   * Returns an unavailable receipt without touching the workspace when no views are given, using
   * `error` as the reason or snapshot_not_supplied when it is null.
   */
  public Map<String, Object> save(String projectId, String buildId, String revisionId,
      String sourceHash, String geometryHash, Map<String, byte[]> views, String error) throws Exception {
    if (views == null || views.isEmpty()) {
      return Map.of("available", false, "reason", error == null ? "snapshot_not_supplied" : error);
    }
    // Every view is checked in this first loop before the write loop, so one bad image throws
    // before any file is stored.
    validateViews(views.keySet());
    for (byte[] bytes : views.values()) {
      if (bytes == null || bytes.length == 0 || bytes.length > MAX_IMAGE_BYTES) {
        throw new IllegalArgumentException("snapshot_byte_budget");
      }
      // Decodes the image to prove it is a JPEG of exactly 768 by 768 whose first frame reads.
      // Anything else throws snapshot_format_invalid, or snapshot_image_invalid when no reader
      // recognises the bytes.
      try (var stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
        var readers = ImageIO.getImageReaders(stream);
        if (!readers.hasNext()) throw new IllegalArgumentException("snapshot_image_invalid");
        var reader = readers.next();
        try {
          reader.setInput(stream);
          if (!"JPEG".equalsIgnoreCase(reader.getFormatName()) || reader.getWidth(0) != 768
              || reader.getHeight(0) != 768 || reader.read(0) == null) {
            throw new IllegalArgumentException("snapshot_format_invalid");
          }
        } finally {
          // Releases the reader's resources even when a check throws.
          reader.dispose();
        }
      }
    }
    List<Map<String, Object>> files = new ArrayList<>();
    for (String view : ALLOWED_VIEWS) {
      if (!views.containsKey(view)) continue;
      byte[] bytes = views.get(view);
      // The file ID is the 64-character lowercase SHA-256 hex of the bytes. Two views with
      // identical bytes therefore map to the same path, and the if-absent save writes it once.
      String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
      String path = "snapshots/" + geometryHash + "/" + hash;
      workspace.saveAigcArtifactIfAbsent(projectId, path, bytes);
      files.add(Map.of("view", view, "fileId", hash, "fileName", view + ".jpg",
          "fileType", "image/jpeg", "fileSize", bytes.length, "path", path));
    }
    // Insertion order keeps receipt keys in the order they are put.
    var receipt = new java.util.LinkedHashMap<String, Object>();
    receipt.put("available", true);
    receipt.put("buildId", buildId);
    receipt.put("revisionId", revisionId);
    receipt.put("sourceHash", sourceHash);
    receipt.put("geometryArtifactHash", geometryHash);
    receipt.put("renderContract", "canonical-rest-v1");
    if (views.containsKey("reference")) receipt.put("optionalReference", true);
    // Validation guarantees raking-right is present whenever raking-left is, so one check covers
    // the pair.
    if (views.containsKey("raking-left")) {
      receipt.put("diagnosticViews", DIAGNOSTIC_VIEWS);
      receipt.put("lightingProvenance", lightingProvenance());
    }
    receipt.put("images", files);
    return receipt;
  }

  /**
   * `deferredViews` holds view names without the .jpg suffix that the shared budget held back for
   * a later step.
   */
  public record Observation(List<MessagePart> parts, List<String> deferredViews) {}

  public AttachmentImagePreparer.ImageBudget newImageBudget() { return images.newImageBudget(); }

  /**
   * Uses a fresh budget and drops the deferred list, so a caller that shares a budget across
   * observations should call `observation` directly.
   */
  public List<MessagePart> parts(String projectId, Map<String, Object> receipt, AIConfigSnapshot config)
      throws Exception {
    return observation(projectId, receipt, config, newImageBudget()).parts();
  }

  public Observation observation(String projectId, Map<String, Object> receipt,
      AIConfigSnapshot config, AttachmentImagePreparer.ImageBudget budget) throws Exception {
    // An unavailable receipt yields text only. Identity fields missing from the receipt read as
    // "not supplied".
    if (!Boolean.TRUE.equals(receipt.get("available"))) {
      return new Observation(List.of(new MessagePart.TextPart(
          "CAD visual feedback unavailable: " + receipt.get("reason")
              + ". Identity: version=" + receipt.getOrDefault("version", "not supplied")
              + ", source=" + receipt.getOrDefault("sourceHash", "not supplied")
              + ", geometry=" + receipt.getOrDefault("geometryArtifactHash", "not supplied")
              + ". Do not claim to have inspected the model's appearance.")), List.of());
    }
    String geometry = String.valueOf(receipt.get("geometryArtifactHash"));
    // The geometry hash is built into workspace paths below, so only a 64-character lowercase hex
    // value is accepted.
    if (!geometry.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("snapshot_identity_invalid");
    List<Map<String, Object>> files = new ArrayList<>();
    Map<String, Map<String, Object>> filesByView = new LinkedHashMap<>();
    Set<String> suppliedViews = new HashSet<>();
    // When images is absent or not a list, the loop is skipped. `suppliedViews` then stays empty
    // and `validateViews` throws, because the canonical views are missing.
    if (receipt.get("images") instanceof List<?> raw) for (Object o : raw) {
      if (!(o instanceof Map<?, ?> m)) throw new IllegalArgumentException("snapshot_metadata_invalid");
      String id = String.valueOf(m.get("fileId"));
      String view = String.valueOf(m.get("view"));
      if (!id.matches("[a-f0-9]{64}") || !ALLOWED_VIEWS.contains(view)
          || !(view + ".jpg").equals(m.get("fileName"))) throw new IllegalArgumentException("snapshot_metadata_invalid");
      // A view listed twice is rejected rather than overwritten.
      if (!suppliedViews.add(view)) throw new IllegalArgumentException("snapshot_views_invalid");
      filesByView.put(view, Map.of(
          "fileId", id, "fileName", m.get("fileName"), "fileType", "image/jpeg"));
    }
    validateViews(suppliedViews);
    List<String> requested = ALLOWED_VIEWS;
    // An explicit selection must hold one to four distinct strings, each a supplied view, and its
    // order is kept. For example, ["top", "front"] sends top and then front.
    if (receipt.containsKey("requestedViews")) {
      if (!(receipt.get("requestedViews") instanceof List<?> selection)
          || selection.isEmpty() || selection.size() > 4) {
        throw new IllegalArgumentException("snapshot_views_invalid");
      }
      List<String> names = new ArrayList<>();
      for (Object value : selection) {
        if (!(value instanceof String name) || !suppliedViews.contains(name) || names.contains(name)) {
          throw new IllegalArgumentException("snapshot_views_invalid");
        }
        names.add(name);
      }
      requested = List.copyOf(names);
    }
    // Without a selection, this walks `ALLOWED_VIEWS` and keeps only the views actually supplied.
    for (String view : requested) if (filesByView.containsKey(view)) files.add(filesByView.get(view));
    Path directory = workspace.resolveWorkspacePath(
        "multimodal/aigc/" + projectId + "/snapshots/" + geometry);
    // The preparer applies the config and budget and returns the images it accepted, plus notes
    // keyed by file ID for those it did not.
    var prepared = images.prepare(files, directory, config, budget);
    // A mutable copy, so each matched image is removed and attached at most once, even if two
    // files share an ID.
    var visibleImages = new java.util.ArrayList<ContentBlock.Image>(prepared.images());
    List<MessagePart> parts = new ArrayList<>();
    List<String> deferredViews = new ArrayList<>();
    StringBuilder note = new StringBuilder("CAD host-rendered visual feedback for version ")
        .append(receipt.getOrDefault("version", "not supplied")).append(", geometry ").append(geometry)
        .append(" and source ").append(receipt.get("sourceHash"))
        .append(". Static assembly and original materials; saved canonical views: isometric, front, top. Compare with the user's goal and reference images; pixels do not prove watertightness or wall thickness.\n")
        .append("Canonical views may be automatically fitted independently for each version; authored reference cameras may differ between versions. The same view name does not prove camera alignment or calibration. These pixels cannot quantify photographic depth or photo fidelity.\n");
    if (suppliedViews.contains("reference")) {
      note.append("reference.jpg is an optional, non-canonical view of the same original ")
          .append("assembly rest pose, using a custom authored camera declared by sdk.view for this ")
          .append("build. It is not a current CadScene screenshot, photo reconstruction, or proof of ")
          .append("hidden geometry.\n");
    }
    if (suppliedViews.contains("raking-left")) {
      note.append("isometric.jpg, front.jpg, top.jpg and reference.jpg use unchanged neutral lighting ")
          .append("for appearance comparison.\n")
          .append("raking-left.jpg and raking-right.jpg are non-canonical lighting diagnostics: ")
          .append("the same authored reference camera, opposing camera-right-basis grazing key lights, ")
          .append("reduced environment/fill and bounds-fitted model self-shadows. Use this pair only ")
          .append("to inspect shading cues for surface relief or seams; do not replace neutral/canonical ")
          .append("views. Diagnostic pixels cannot prove depth measurements, wall thickness, ")
          .append("watertightness or solid topology.\n");
    }
    if (receipt.containsKey("requestedViews")) {
      note.append("Explicit saved-view selection for this observation: ").append(requested)
          .append(". Other saved views are not sent in this observation.\n");
    }
    for (Map<String, Object> file : files) {
      String id = String.valueOf(file.get("fileId"));
      var image = visibleImages.stream().filter(i -> id.equals(i.fileId())).findFirst().orElse(null);
      if (image != null) {
        visibleImages.remove(image);
        // Reads the preparer's normalized file by name from the snapshot directory, with a cap of
        // three times the per-view budget.
        byte[] bytes = workspace.readFileBytes("multimodal/aigc/" + projectId + "/snapshots/"
            + geometry + "/" + Path.of(image.normalizedPath()).getFileName(), MAX_IMAGE_BYTES * 3L);
        parts.add(new MessagePart.ImagePart(
            java.util.Base64.getEncoder().encodeToString(bytes), image.mediaType()));
        note.append(file.get("fileName")).append(": attached and visible. imageId=")
            .append(id).append(".\n");
      } else {
        // Only this exact budget-exhaustion note marks a view as deferred, and the name is the
        // file name without .jpg. For example, front.jpg becomes "front". Other failures are only
        // reported in the note.
        if ("not sent — this step's shared image budget is exhausted; remaining images require a later step"
            .equals(prepared.notes().get(id))) {
          deferredViews.add(String.valueOf(file.get("fileName")).replace(".jpg", ""));
        }
        // With no note for the ID, the reason given is "image input disabled".
        note.append(file.get("fileName")).append(": NOT visible — ")
            .append(prepared.notes().getOrDefault(id, "image input disabled"))
            .append(". imageId=").append(id).append(". Inform the user; do not invent visual findings.\n");
      }
    }
    if (!deferredViews.isEmpty()) {
      note.append("Deferred saved views will be supplied at a later step: ")
          .append(deferredViews).append(". They are NOT visible in this observation.\n");
    }
    // The text note always comes last, after every attached image part.
    parts.add(new MessagePart.TextPart(note.toString()));
    // Both lists are returned as immutable copies.
    return new Observation(List.copyOf(parts), List.copyOf(deferredViews));
  }
}
