/*
 * Turns image file references in chat history into model-ready image observations. references()
 * builds a user message with the text plus one FilePart per attachment, whose URL is the prefix
 * followed by the file id. observations() scans history for SnapshotPart markers that record what
 * was already shown, and appends a synthetic user message for project reference images not yet
 * seen. For each unresolved message it groups the files by directory, prepares them against one
 * shared ImageBudget, and inlines the prepared files as Base64 ImageParts with a note and a new
 * marker. A message is skipped on later calls once history contains the marker emitted for it.
 */
package com.mivelor.server.copilot;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.multimodal.AttachmentImagePreparer;
import com.mivelor.server.aigc.CadDocumentService;
import com.mivelor.server.copilot.api.CopilotStreamController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/** Supplies active image files to CAD model observations without storing image bytes. */
@Component
public final class CadImageInput {

  /**
   * Marks URLs and marker ids owned by this class: file URLs "cad-attachment:<fileId>", full
   * markers "cad-attachment:<messageId>" and partial markers "cad-attachment:partial:<messageId>".
   */
  private static final String PREFIX = "cad-attachment:";

  private final AttachmentImagePreparer preparer;
  private final CadDocumentService documents;
  public CadImageInput(AttachmentImagePreparer preparer, CadDocumentService documents) {
    this.preparer = preparer;
    this.documents = documents;
  }

  /** Stores only file references in persisted history; prepared bytes are model input only. */
  public static List<MessagePart> references(
      String text, List<CopilotStreamController.ImageAttachment> attachments) {
    // The text part always comes first; a null attachment list yields just that text part, and an
    // id "abc12345" becomes the URL "cad-attachment:abc12345".
    List<MessagePart> parts = new ArrayList<>();
    parts.add(new MessagePart.TextPart(text));
    if (attachments != null) {
      for (var file : attachments) {
        parts.add(
            new MessagePart.FilePart(
                PREFIX + file.fileId(), file.fileName(), file.fileType()));
      }
    }
    return parts;
  }

  /** Creates a new image budget from the preparer. */
  public AttachmentImagePreparer.ImageBudget newImageBudget() {
    return preparer.newImageBudget();
  }

  /**
   * parts holds one part list per message that produced an observation; deferred is true when any
   * image was held back because the budget ran out.
   */
  public record Observations(List<List<MessagePart>> parts, boolean deferred) {}

  public List<List<MessagePart>> observations(
      List<Message> history, AIConfigSnapshot snapshot, String projectId) throws Exception {
    // Uses a fresh budget and drops the deferred flag.
    return observations(history, snapshot, projectId, newImageBudget()).parts();
  }

  public Observations observations(
      List<Message> history,
      AIConfigSnapshot snapshot,
      String projectId,
      AttachmentImagePreparer.ImageBudget budget)
      throws Exception {
    // Every marker id is resolved. Visible gathers file ids from markers starting with the prefix,
    // including partial ones. Partial maps a message id to the files already sent for it.
    Set<String> resolved = new HashSet<>();
    Set<String> visible = new HashSet<>();
    Map<String, Set<String>> partial = new HashMap<>();
    for (Message message : history) {
      for (MessagePart part : message.parts()) {
        if (part instanceof MessagePart.SnapshotPart marker) {
          resolved.add(marker.id());
          // Attempt markers start with "cad-attachment-attempt:", not the prefix, so their files
          // never count as visible.
          if (marker.id().startsWith(PREFIX)) visible.addAll(marker.files());
          if (marker.id().startsWith(PREFIX + "partial:")) {
            partial.computeIfAbsent(marker.id().substring((PREFIX + "partial:").length()),
                ignored -> new HashSet<>()).addAll(marker.files());
          }
        }
      }
    }
    // A copy lets the synthetic reference message be appended without changing the caller's list.
    List<Message> inputs = new ArrayList<>(history);
    if (projectId != null && documents.get(projectId).get("cadReferences") instanceof List<?> references) {
      List<CopilotStreamController.ImageAttachment> files = new ArrayList<>();
      for (Object raw : references) {
        // Each reference entry must be a Map and "bytes" must be a Number, otherwise the cast
        // fails and the call throws.
        var reference = (java.util.Map<?, ?>) raw;
        String id = String.valueOf(reference.get("id"));
        if (visible.contains(id)) continue;
        // A reference already carried as a FilePart in some history message is handled through
        // that message instead.
        boolean alreadyAttached = history.stream()
            .flatMap(message -> message.parts().stream())
            .anyMatch(part -> part instanceof MessagePart.FilePart file && file.url().equals(PREFIX + id));
        if (!alreadyAttached) {
          files.add(new CopilotStreamController.ImageAttachment(
              id,
              String.valueOf(reference.get("name")),
              String.valueOf(reference.get("mimeType")),
              ((Number) reference.get("bytes")).longValue()));
        }
      }
      if (!files.isEmpty()) {
        // Hashing the sorted, concatenated ids keeps the synthetic message id identical for the
        // same set in any order, so its full marker matches on later calls; a changed set gets a
        // new id.
        String identity =
            HexFormat.of()
                .formatHex(
                    MessageDigest.getInstance("SHA-256")
                        .digest(
                            files.stream()
                                .map(CopilotStreamController.ImageAttachment::fileId)
                                .sorted()
                                .collect(java.util.stream.Collectors.joining())
                                .getBytes(StandardCharsets.UTF_8)));
        inputs.add(
            new Message(
                "project-references-" + identity,
                "cad",
                Role.USER,
                references(
                    "Persisted CAD project reference images; not a new instruction or execution request.",
                    files)));
      }
    }
    List<List<MessagePart>> observations = new ArrayList<>();
    boolean anyDeferred = false;
    for (Message message : inputs) {
      String key = PREFIX + message.id();
      if (resolved.contains(key)) continue;

      List<Map<String, Object>> files = new ArrayList<>();
      Set<String> selected = new HashSet<>();
      for (MessagePart part : message.parts()) {
        if (part instanceof MessagePart.FilePart file
            && file.url().startsWith(PREFIX)) {
          String id = file.url().substring(PREFIX.length());
          // Ids are checked before they reach any path lookup; one bad id aborts the whole call.
          if (!id.matches("[A-Za-z0-9_-]{8,128}")) {
            throw new IllegalArgumentException("Invalid image attachment id");
          }
          // Skips files already sent under this message's partial marker and duplicate ids within
          // the message.
          if (!partial.getOrDefault(message.id(), Set.of()).contains(id)
              && selected.add(id)) {
            files.add(Map.of("fileId", id,
                "fileName", file.filename(), "fileType", file.mime()));
          }
        }
      }
      if (files.isEmpty()) continue;
      // The state covers endpoint, model and, while budget remains, the preparer's capability;
      // hashing it into the attempt marker retries a message whose images all failed only after
      // one of these changes.
      String state =
          (snapshot == null
                  ? ""
                  : snapshot.normalizedApiUrl() + "|" + snapshot.modelName())
              + "|"
              + (budget.remaining() == 0 ? "" : preparer.knownCapability(snapshot));
      String attempt =
          "cad-attachment-attempt:"
              + message.id()
              + ":"
              + HexFormat.of()
                  .formatHex(
                      MessageDigest.getInstance("SHA-256")
                          .digest(state.getBytes(StandardCharsets.UTF_8)));
      if (resolved.contains(attempt)) continue;

      List<ContentBlock.Image> images = new ArrayList<>();
      java.util.Map<String, String> notes = new java.util.LinkedHashMap<>();
      java.util.Map<Path, List<Map<String, Object>>> groups = new java.util.LinkedHashMap<>();
      for (Map<String, Object> file : files) {
        String id = String.valueOf(file.get("fileId"));
        Path directory = AttachmentImagePreparer.defaultAttachmentDir();
        // Ids of 64 lowercase hex characters are project reference assets, read from the project's
        // references directory; other ids use the default attachment directory.
        if (id.matches("[a-f0-9]{64}")) {
          if (projectId == null) {
            throw new IllegalArgumentException("CAD reference project is unbound");
          }
          documents.readReference(projectId, id);
          directory = documents.referencesDirectory(projectId);
        }
        groups.computeIfAbsent(directory, ignored -> new ArrayList<>()).add(file);
      }
      for (var group : groups.entrySet()) {
        // The budget is shared by all groups and messages, so later files may receive no image.
        var prepared = preparer.prepare(group.getValue(), group.getKey(), snapshot, budget);
        images.addAll(prepared.images());
        notes.putAll(prepared.notes());
      }
      List<MessagePart> parts = new ArrayList<>();
      List<String> sentIds = new ArrayList<>();
      boolean deferred = false;
      StringBuilder note =
          new StringBuilder("Image references for user message ")
              .append(message.id())
              .append(":\n");
      for (Map<String, Object> file : files) {
        String id = String.valueOf(file.get("fileId"));
        var image =
            images.stream()
                .filter(i -> id.equals(i.fileId()))
                .findFirst()
                .orElse(null);
        if (image == null) {
          // Only this exact budget note sets deferred; any other failure, or no note at all, is
          // final for this attempt.
          deferred |= "not sent — this step's shared image budget is exhausted; remaining images require a later step".equals(notes.get(id));
          note.append(file.get("fileName"))
              .append(": NOT visible — ")
              .append(notes.getOrDefault(id, "image input disabled"))
              .append(". Tell the user; do not invent image content.\n");
          continue;
        }
        // Removing the matched image means each prepared entry is consumed once.
        images.remove(image);
        // Bytes are read here from the prepared path, so history keeps only references.
        byte[] bytes = Files.readAllBytes(Path.of(image.normalizedPath()));
        parts.add(
            new MessagePart.ImagePart(
                Base64.getEncoder().encodeToString(bytes), image.mediaType()));
        sentIds.add(id);
        note.append(file.get("fileName"))
            .append(": attached and directly visible.\n");
        if (id.matches("[a-f0-9]{64}")) {
          note.append("Immutable CAD reference asset id: ").append(id).append(".\n");
        }
      }
      parts.add(new MessagePart.TextPart(note.toString()));
      // Some sent while deferred gives a partial marker, so the rest is retried later. Some sent
      // otherwise gives the full key, so the message is done. None sent and not deferred gives an
      // attempt marker. None sent while deferred adds no marker, so the next call retries.
      if (!sentIds.isEmpty()) {
        parts.add(
            new MessagePart.SnapshotPart(
                deferred ? PREFIX + "partial:" + message.id() : key,
                List.copyOf(sentIds)));
        visible.addAll(sentIds);
      } else if (!deferred) {
        parts.add(
            new MessagePart.SnapshotPart(
                attempt,
                files.stream().map(f -> String.valueOf(f.get("fileId"))).toList()));
      }
      anyDeferred |= deferred;
      observations.add(parts);
    }
    // The deferred flag is true if any message deferred.
    return new Observations(List.copyOf(observations), anyDeferred);
  }
}
