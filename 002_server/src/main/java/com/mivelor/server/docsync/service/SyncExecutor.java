/*
 * Runs a document-sync task in the background: it loads the task and its selected items from the
 * repository, checks for a cached, unexpired Feishu user token, then routes each item by its ID
 * prefix and object type to a handler that reads the content through FeishuConnector and writes it
 * into MaxCompute. In the default file mode, documents, sheets (as TSV), bitables (as JSONL) and
 * binary or exported files each become one row of a shared resource table, written through the
 * storage API's Arrow writer. In table mode, sheets and bitables are written as rows through
 * generated SQL INSERT statements. When the Odps client is null, the handlers skip their database
 * writes but still return a result string. Progress counts and the per-item result strings are
 * written back to the repository after each item, and the final status is success, partial or
 * failed.
 */
package com.mivelor.server.docsync.service;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.credentials.StaticCredentialProvider;
import com.aliyun.odps.storage.MaxStorageClient;
import com.aliyun.odps.storage.write.TableArrowWriter;
import com.aliyun.odps.storage.write.TableWriteSession;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.table.arrow.ArrowWriter;
import com.aliyun.odps.task.SQLTask;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.docsync.dto.SyncTaskDto;
import com.mivelor.server.docsync.repository.DocSyncRepository;
import com.mivelor.server.network.NetworkProxySettings;
import com.mivelor.server.service.ConnectionService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * 文档同步执行器。
 *
 * <p>
 * 同步策略:按业务文档类型分流。docx/doc 只保存正文文本、Markdown 或摘要，不保存原始 DOCX 包或预览
 * 图；sheet/bitable 同步为文本类内容；file 原样存入 content_blob，slides 导出为 pptx 后存入，并保留文件元数据。
 * </p>
 *
 * <p>
 * 支持 doc/wiki/sheet/bitable/file/slides。
 * </p>
 */
@Component
public class SyncExecutor {

    private static final Logger log = LoggerFactory.getLogger(SyncExecutor.class);
    /**
     * A single shared mapper reads the selection and config JSON and serializes result lists,
     * sheet rows and bitable fields.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Provides the user token, file metadata, document blocks, sheet values, bitable records and
     * file downloads that every sync path reads from.
     */
    private final FeishuConnector feishuConnector;
    private final DocSyncRepository repository;
    private final ConnectionService connectionService;

    public SyncExecutor(FeishuConnector feishuConnector,
                        DocSyncRepository repository,
                        ConnectionService connectionService) {
        this.feishuConnector = feishuConnector;
        this.repository = repository;
        this.connectionService = connectionService;
    }

    /**
     * 异步执行同步任务。
     */
    @Async
    public void executeSync(String taskId, String connectionId) {
        // Because the method is @Async, callers learn the outcome only from the task row. A
        // missing task is only logged, and its row is never updated.
        SyncTaskDto task = repository.getTask(taskId);
        if (task == null) {
            log.error("Sync task not found: {}", taskId);
            return;
        }

        // Marks the task as running with zero counts before any remote call, so a poller sees it
        // as started even if the token check fails right after.
        repository.updateTaskStatus(taskId, "running", 0, 0, null);

        int success = 0;
        int fail = 0;
        List<String> results = new ArrayList<>();

        try {
            // The token is looked up by the configured app ID. If the entry is missing or expired,
            // the whole task fails with a JSON error and no item is attempted.
            FeishuConnector.UserTokenEntry userEntry = feishuConnector.getCachedUserToken(feishuConnector.getConfigAppId());
            if (userEntry == null || userEntry.isExpired()) {
                repository.updateTaskStatus(taskId, "failed", 0, 0,
                        "{\"error\":\"请先完成飞书用户授权\"}");
                return;
            }
            String token = userEntry.accessToken;

            // An absent or empty selection leaves the list empty. The loop then runs zero times,
            // and the final status works out to "success" with 0/0 counts.
            String selectionJson = repository.getTaskSelectionJson(taskId);
            List<SelectedItem> selectedItems = new ArrayList<>();
            if (selectionJson != null && !selectionJson.isEmpty()) {
                selectedItems = parseSelection(selectionJson);
            }

            // Parse import mode from task config
            String importMode = "file";
            // Malformed config JSON is swallowed and keeps the "file" default. Any importMode
            // other than "table" also ends up on the file-mode path in syncDriveFile.
            if (task.getConfigJson() != null && !task.getConfigJson().isEmpty()) {
                try {
                    com.fasterxml.jackson.databind.JsonNode config = mapper.readTree(task.getConfigJson());
                    importMode = config.path("importMode").asText("file");
                } catch (Exception ignored) {}
            }

            // Without a connectionId the client stays null, and each handler then skips its DDL
            // and writes and returns a dry-run or empty result.
            Odps odps = null;
            if (connectionId != null) {
                odps = connectionService.getClient(connectionId);
            }

            // The prefix is sanitized once and serves as the base table name for every item. For
            // example, a null prefix gives "feishu_", which becomes "feishu" because the trailing
            // underscore is stripped.
            String prefix = sanitizeTableName(task.getTablePrefix() != null ? task.getTablePrefix() : "feishu_");

            int total = selectedItems.size();
            for (int i = 0; i < total; i++) {
                SelectedItem item = selectedItems.get(i);
                String nodeId = item.id;
                // Each item is isolated, so an exception counts as one failure recorded as
                // "FAIL:id:message" and the loop goes on. A "SKIP:" string is a normal return and
                // therefore counts as a success.
                try {
                    String result = syncNode(token, item, importMode, odps, prefix, task.getTargetProject());
                    results.add(result);
                    success++;
                } catch (Exception e) {
                    log.error("Failed to sync node {}: {}", nodeId, e.getMessage());
                    results.add("FAIL:" + nodeId + ":" + e.getMessage());
                    fail++;
                }

                // After every item, the counts and all results so far are written. A failure of
                // this write is ignored, so it never turns the item into a failure or stops the
                // loop.
                try {
                    repository.updateTaskStatus(taskId, "running", success, fail,
                            mapper.writeValueAsString(results));
                } catch (Exception ignored) {}
            }

            // Example: 3 successes and 1 failure give "partial", 0 and 2 give "failed", and 0 and
            // 0 give "success".
            String status = fail == 0 ? "success" : (success > 0 ? "partial" : "failed");
            repository.updateTaskStatus(taskId, status, success, fail,
                    mapper.writeValueAsString(results));

        } catch (Exception e) {
            // Reached for failures outside the per-item try, such as selection parsing, client
            // lookup or the final status write. The counts record how far the loop got.
            log.error("Sync execution failed for task {}: {}", taskId, e.getMessage(), e);
            // Double quotes in the message are swapped for single quotes before it goes inside the
            // hand-built JSON string. A null message becomes the text "null" through
            // String.valueOf.
            repository.updateTaskStatus(taskId, "failed", success, fail,
                    "{\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
        }
    }

    /**
     * Accepts a JSON array whose elements are bare strings or objects. A non-array root gives an
     * empty list, and elements of any other kind are skipped. A bare string becomes an item whose
     * id and name are that string with every other field empty, so its routing depends only on the
     * ID prefix.
     */
    private List<SelectedItem> parseSelection(String selectionJson) throws Exception {
        List<SelectedItem> items = new ArrayList<>();
        com.fasterxml.jackson.databind.JsonNode root = mapper.readTree(selectionJson);
        if (!root.isArray()) return items;

        for (com.fasterxml.jackson.databind.JsonNode item : root) {
            if (item.isTextual()) {
                String id = item.asText();
                items.add(new SelectedItem(id, "", "", "", "", id, ""));
            } else if (item.isObject()) {
                items.add(new SelectedItem(
                        item.path("id").asText(""),
                        item.path("token").asText(""),
                        item.path("objToken").asText(""),
                        item.path("nodeType").asText(""),
                        item.path("objType").asText(""),
                        item.path("name").asText(""),
                        item.path("sourceLocation").asText("")));
            }
        }
        return items;
    }

    /**
     * Carries one selected entry. When built by parseSelection, missing JSON fields become empty
     * strings, so the code that reads it tests for blankness rather than null.
     */
    private record SelectedItem(String id, String token, String objToken, String nodeType,
                                String objType, String name, String sourceLocation) {
    }

    /**
     * 同步单个节点。
     *
     * @param importMode "file" = 写入统一资源表 content_blob, "table" = 按类型结构化写入
     */
    private String syncNode(String token, SelectedItem item,
                            String importMode,
                            Odps odps, String prefix, String project) throws Exception {
        // The prefix of the ID decides the source. Example: "drive_abc123" with a blank token
        // field syncs file token "abc123".
        String nodeId = item.id;
        // ── 判断ID来源：drive_开头=云空间文件，wiki_node_开头=知识库节点 ──
        if (nodeId.startsWith("drive_")) {
            String fileToken = firstNonBlank(item.token, nodeId.substring("drive_".length()));
            return syncDriveFile(token, fileToken, item, importMode, odps, prefix, project);
        }

        if (nodeId.startsWith("wiki_node_")) {
            // The token is taken in order from objToken, then token, then the ID remainder. The
            // name falls back to "wiki_" plus that token. Wiki nodes always go through the
            // document path, whatever the import mode.
            String nodeToken = firstNonBlank(item.objToken, item.token, nodeId.substring("wiki_node_".length()));
            return syncWikiNode(token, nodeToken, firstNonBlank(item.name, "wiki_" + nodeToken), odps, prefix, project);
        }

        // IDs with neither prefix are reported as skipped, which executeSync counts as a success,
        // not a failure.
        return "SKIP:" + nodeId + ":unknown node type";
    }

    private String syncDriveFile(String token, String fileToken, SelectedItem item,
                                 String importMode, Odps odps, String prefix, String project) throws Exception {
        // objType is preferred over nodeType. File metadata is fetched only when both are blank,
        // and then a non-blank name from the metadata replaces the item's name or token.
        String objType = firstNonBlank(item.objType, item.nodeType);
        String name = firstNonBlank(item.name, fileToken);
        if (objType.isEmpty()) {
            Map<String, String> meta = feishuConnector.getFileMeta(token, fileToken);
            objType = meta.getOrDefault("type", "");
            name = firstNonBlank(meta.getOrDefault("name", ""), name);
        }

        // Lower-cases the type and folds "doc" into "docx", so the switches below match on
        // normalized values. For example, "DOC" becomes "docx".
        objType = normalizeObjType(objType);

        // Table mode handles only sheets and bitables. Documents, files and slides return a SKIP
        // string here and are not synced in this mode.
        if ("table".equals(importMode)) {
            return switch (objType) {
                case "sheet" -> syncSheetStructured(token, fileToken, name, odps, prefix, project);
                case "bitable" -> syncBitable(token, fileToken, name, odps, prefix, project);
                default -> "SKIP:" + fileToken + ":table import only supports sheet/bitable, got " + objType;
            };
        }

        // File mode stores documents as Markdown text, sheets as TSV, bitables as JSONL, uploaded
        // files as their raw bytes and slides as an exported pptx. Mind notes and any unknown type
        // are skipped.
        return switch (objType) {
            case "docx", "doc" -> syncDoc(token, fileToken, name, odps, prefix, project);
            case "sheet" -> syncSheetAsBlob(token, fileToken, name, odps, prefix, project);
            case "bitable" -> syncBitableAsBlob(token, fileToken, name, odps, prefix, project);
            case "file" -> syncBinaryFile(token, fileToken, name, objType, odps, prefix, project);
            case "slides" -> syncExportedFile(token, fileToken, name, objType, "pptx", odps, prefix, project);
            case "mindnote" -> "SKIP:" + fileToken + ":unsupported type " + objType;
            default -> "SKIP:" + fileToken + ":unsupported or unknown type " + objType;
        };
    }

    private String syncWikiNode(String token, String nodeToken, String name, Odps odps,
                                String prefix, String project) throws Exception {
        // A wiki node's token is passed to syncDoc as the document ID, so wiki content is fetched
        // and stored exactly like a docx.
        return syncDoc(token, nodeToken, name, odps, prefix, project);
    }

    private String normalizeObjType(String objType) {
        // A null type yields "", and unlisted types pass through lower-cased. Lower-casing with
        // Locale.ROOT keeps the matching independent of the server's default locale.
        if (objType == null) return "";
        return switch (objType.toLowerCase(java.util.Locale.ROOT)) {
            case "doc", "docx" -> "docx";
            case "sheet" -> "sheet";
            case "bitable" -> "bitable";
            case "file" -> "file";
            case "mindnote" -> "mindnote";
            case "slides" -> "slides";
            default -> objType.toLowerCase(java.util.Locale.ROOT);
        };
    }

    // ─── 工具方法 ───

    /**
     * 将表名转为 MaxCompute 合法的表名（仅允许字母、数字、下划线，不允许连续 __）
     */
    private String sanitizeTableName(String raw) {
        // Replaces every character outside [a-zA-Z0-9_] with "_", collapses runs of underscores,
        // strips one leading and one trailing underscore, then lower-cases. Example: "Team Docs!"
        // becomes "Team_Docs_" and then "team_docs". The argument must be non-null.
        String cleaned = raw.replaceAll("[^a-zA-Z0-9_]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_|_$", "")
                .toLowerCase(java.util.Locale.ROOT);
        // A name that cleans down to nothing, such as "___", falls back to a fixed default name.
        if (cleaned.isEmpty()) return "feishu_table";
        // Table name must not start with a digit
        if (Character.isDigit(cleaned.charAt(0))) cleaned = "t_" + cleaned;
        return cleaned;
    }

    /**
     * Returns the first argument that is non-null and not whitespace-only, unchanged and
     * untrimmed, or "" when there is none.
     */
    private String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.isBlank()) return value;
        }
        return "";
    }

    // ─── 二进制文件同步（原样存入 content_blob）───

    /**
     * 同步非文档类文件。
     * <ol>
     *   <li>下载文件原始字节</li>
     *   <li>计算 SHA-256 校验值</li>
     *   <li>写入 doc_id、文件名、类型、大小及 content_blob 到 MaxCompute</li>
     * </ol>
     */
    private String syncBinaryFile(String token, String fileToken, String fileName, String fileType,
                                  Odps odps, String prefix, String project) throws Exception {
        String tableName = prefix;

        // The dry run returns before the download, so no file bytes are fetched without a client.
        if (odps == null) {
            return "OK:file:dry_run:" + fileName;
        }

        // The whole file is held in memory as one byte array and is written below as a single row.
        byte[] fileBytes = feishuConnector.downloadFile(token, fileToken);
        return writeBinaryPayload(fileToken, fileName, fileType, fileBytes, "original_binary",
                odps, prefix, project);
    }

    private String syncExportedFile(String token, String fileToken, String fileName, String fileType,
                                    String fileExtension, Odps odps, String prefix, String project) throws Exception {
        // The extension is added before the dry-run check, so the dry-run result already shows the
        // final ".pptx" name.
        String exportedName = ensureExtension(fileName, "." + fileExtension);
        if (odps == null) {
            return "OK:file:dry_run:" + exportedName;
        }

        // Exporting takes two steps: the create call returns a ticket, and the download call uses
        // that ticket to fetch the exported bytes.
        String ticket = feishuConnector.createExportTask(token, fileToken, fileType, fileExtension);
        byte[] fileBytes = feishuConnector.downloadExportFile(token, fileToken, ticket);
        return writeBinaryPayload(fileToken, exportedName, fileType, fileBytes, "exported_binary",
                odps, prefix, project);
    }

    /**
     * Shared by raw downloads and exports, whose only difference is the blobKind. It ensures the
     * table exists, derives the metadata from the type and name, and writes exactly one row
     * through a storage write session.
     */
    private String writeBinaryPayload(String fileToken, String fileName, String fileType,
                                      byte[] fileBytes, String blobKind,
                                      Odps odps, String prefix, String project) throws Exception {
        String tableName = prefix;
        // CREATE TABLE IF NOT EXISTS creates the table only the first time, but it still runs one
        // SQL job per call. An existing table keeps its current schema.
        executeDDL(odps, buildDocsDDL(tableName), project);

        String mimeType = guessMimeType(fileType, fileName);
        String docType = mapDocType(fileType, fileName);
        // Plain uploaded files are tagged "attachment", and exported online types such as slides
        // are tagged "online".
        String sourceKind = "file".equalsIgnoreCase(fileType) ? "attachment" : "online";
        String sourceUrl = "https://feishu.cn/file/" + fileToken;
        String ext = fileExtension(fileName);
        String sha256 = sha256Hex(fileBytes);
        // Example: type "file", name "report.pdf" and 2048 bytes give "[file] report.pdf
        // (application/pdf, 2048 bytes)". This summary is stored as block_text in place of body
        // text.
        String summary = String.format("[%s] %s (%s, %d bytes)", fileType, fileName, mimeType, fileBytes.length);
        // The JSON is built by hand. Values that can come from input go through escapeJson, while
        // sourceKind is one of two fixed words.
        String metadataJson = String.format(
                "{\"source_kind\":\"%s\",\"source_obj_type\":\"%s\",\"doc_type\":\"%s\",\"file_ext\":\"%s\",\"blob_kind\":\"%s\"}",
                sourceKind, escapeJson(fileType), escapeJson(docType), escapeJson(ext), escapeJson(blobKind));

        // Falls back to the client's default project when none is given. The same name is used for
        // both the table identifier and the storage client.
        String projectName = (project != null && !project.isEmpty()) ? project : odps.getDefaultProject();
        TableIdentifier tableId = TableIdentifier.of(projectName, "default", tableName);

        // The storage client reuses the Odps client's endpoints, proxy settings and credentials.
        // It is closed in the finally block, and errors from closing are ignored.
        MaxStorageClient client = MaxStorageClient.builder()
                .endpoint(odps.getEndpoint())
                .tunnelEndpoint(odps.getTunnelEndpoint())
                .httpSettings(NetworkProxySettings.storageHttpSettings(odps, null))
                .credentialsProvider(new com.aliyun.odps.credentials.StaticCredentialProvider(
                        odps.getAccount().getCredentials()))
                .project(projectName)
                .build();

        try {
            // Example: token "abcdefghij" gives writer ID "file-abcdefgh". A token shorter than 8
            // characters is used whole.
            String writerId = "file-" + fileToken.substring(0, Math.min(8, fileToken.length()));
            TableWriteSession session = client.createTableWriteSessionBuilder(tableId).build();
            ArrowWriter writer = session.createWriterBuilder(writerId, 1L)
                    .withBatchBlobUploadEnabled(true)
                    .build();

            // The cast relies on the builder returning a TableArrowWriter, which is what offers
            // createVectorSchemaRoot. Any other writer type fails this item with a
            // ClassCastException.
            TableArrowWriter arrowWriter = (TableArrowWriter) writer;
            // Buffers are allocated before the setSafe calls. Every value is written at index 0,
            // so each call stores exactly one row, and try-with-resources frees the root after the
            // batch is written.
            try (VectorSchemaRoot root = arrowWriter.createVectorSchemaRoot()) {
                root.allocateNew();
                setVarChar(root, "doc_id", fileToken);
                setVarChar(root, "title", fileName);
                setVarChar(root, "source_obj_type", fileType);
                setVarChar(root, "doc_type", docType);
                setVarChar(root, "mime_type", mimeType);
                setVarChar(root, "file_ext", ext);
                setVarChar(root, "source_url", sourceUrl);
                setVarChar(root, "owner", "");
                ((IntVector) root.getVector("revision")).setSafe(0, 1);
                setVarChar(root, "blob_kind", blobKind);
                ((BigIntVector) root.getVector("blob_size")).setSafe(0, fileBytes.length);
                setVarChar(root, "blob_sha256", sha256);
                ((BigIntVector) root.getVector("char_count")).setSafe(0, 0L);
                // Binary rows keep char_count at 0 and put the metadata summary in block_text,
                // because the bytes are not text.
                setVarChar(root, "block_text", summary);
                setVarChar(root, "extract_status", "success");
                setVarChar(root, "metadata_json", metadataJson);
                ((VarBinaryVector) root.getVector("content_blob")).setSafe(0, fileBytes);
                setVarChar(root, "sync_version", "v1");
                // The row count must be set before writeBatch, or the batch would carry no rows.
                root.setRowCount(1);
                writer.writeBatch(root);
            }

            // The writer is closed before the session commits, so the batch it wrote is part of
            // the commit.
            writer.close();
            session.commit();
            log.info("Binary file synced: {} -> {} ({} bytes, sha256={})",
                    fileName, tableName, fileBytes.length, sha256.substring(0, 8));
        } finally {
            try { client.close(); } catch (Exception ignored) {}
        }

            // Example result: "OK:file:feishu:report.pdf (file, 2048B)".
            return "OK:file:" + tableName + ":" + fileName
                    + " (" + fileType + ", " + fileBytes.length + "B)";
    }

    private String ensureExtension(String fileName, String extension) {
        // The suffix check ignores case. Examples: "Deck.PPTX" is kept as is, "Deck" becomes
        // "Deck.pptx", and a blank name becomes "untitled.pptx".
        if (fileName == null || fileName.isBlank()) return "untitled" + extension;
        return fileName.toLowerCase(java.util.Locale.ROOT).endsWith(extension.toLowerCase(java.util.Locale.ROOT))
                ? fileName : fileName + extension;
    }

    private String guessMimeType(String fileType, String fileName) {
        // The file's own extension is tried first. Then the source type is tried as an extension,
        // unless it is "file". Example: "slides" has no mapping, so "Deck.pptx" is typed by its
        // extension, while "notes" with type "file" falls back to octet-stream.
        String ext = fileExtension(fileName).toLowerCase().replace(".", "");
        if (!ext.isEmpty()) {
            String mime = extToMime(ext);
            if (mime != null) return mime;
        }
        if (fileType != null && !"file".equals(fileType)) {
            String mime = extToMime(fileType.toLowerCase());
            if (mime != null) return mime;
        }
        return "application/octet-stream";
    }

    private String extToMime(String ext) {
        // Returns null for an unknown extension, so guessMimeType can move on to its next guess.
        return switch (ext) {
            case "pdf" -> "application/pdf";
            case "doc" -> "application/msword";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "ppt" -> "application/vnd.ms-powerpoint";
            case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "xls" -> "application/vnd.ms-excel";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "csv" -> "text/csv";
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "bmp" -> "image/bmp";
            case "webp" -> "image/webp";
            case "svg" -> "image/svg+xml";
            case "mp4" -> "video/mp4";
            case "mov" -> "video/quicktime";
            case "avi" -> "video/x-msvideo";
            case "mp3" -> "audio/mpeg";
            case "wav" -> "audio/wav";
            case "ogg" -> "audio/ogg";
            case "zip" -> "application/zip";
            case "rar" -> "application/vnd.rar";
            case "gz", "gzip" -> "application/gzip";
            case "json" -> "application/json";
            case "xml" -> "application/xml";
            case "txt" -> "text/plain";
            case "md" -> "text/markdown";
            case "html", "htm" -> "text/html";
            default -> null;
        };
    }

    // ─── 文档同步 ───

    private String syncDoc(String token, String docId, String docName,
                           Odps odps, String prefix, String project) throws Exception {
        // The title falls back to the passed name and the revision to 1 when the metadata response
        // lacks them. The block list is fetched separately below.
        JsonNode docResult = feishuConnector.getDocContent(token, docId);
        String title = docResult.path("data").path("document").path("title").asText(docName);
        int revision = docResult.path("data").path("document").path("revision_id").asInt(1);

        JsonNode blocksResult = feishuConnector.getDocBlocks(token, docId);
        // Only the items array of this one response is read. A missing or non-array value yields
        // no text, and the title is stored instead.
        JsonNode blocks = blocksResult.path("data").path("items");

        // Blocks are converted in their listed order, each appending its own Markdown line or
        // lines to this builder.
        StringBuilder textBuilder = new StringBuilder();
        if (blocks.isArray()) {
            for (JsonNode block : blocks) {
                extractBlockText(block, textBuilder);
            }
        }

        String tableName = prefix;

        // Without a client the text is still fetched and extracted, but only its length is
        // reported in the dry-run result.
        if (odps != null) {
            executeDDL(odps, buildDocsDDL(tableName), project);

            String sourceUrl = "https://feishu.cn/docx/" + docId;
            // Counts UTF-16 chars, not bytes. Example: a two-character Chinese text counts 2 here
            // but takes 6 UTF-8 bytes in blob_size.
            long charCount = textBuilder.length();
            // A document with no extracted text stores its title as the content, and it is marked
            // "partial" below.
            String textContent = textBuilder.length() > 0 ? textBuilder.toString() : title;
            byte[] blobBytes = textContent.getBytes(StandardCharsets.UTF_8);
            if (blobBytes.length == 0) {
                blobBytes = title.getBytes(StandardCharsets.UTF_8);
            }
            String sha256 = sha256Hex(blobBytes);
            // Counts every block in the response, including the types that extractBlockText skips.
            int blockCount = blocks.isArray() ? blocks.size() : 0;

            String projectName = (project != null && !project.isEmpty()) ? project : odps.getDefaultProject();
            TableIdentifier tableId = TableIdentifier.of(projectName, "default", tableName);

            MaxStorageClient client = MaxStorageClient.builder()
                    .endpoint(odps.getEndpoint())
                    .tunnelEndpoint(odps.getTunnelEndpoint())
                    .httpSettings(NetworkProxySettings.storageHttpSettings(odps, null))
                    .credentialsProvider(new com.aliyun.odps.credentials.StaticCredentialProvider(
                            odps.getAccount().getCredentials()))
                    .project(projectName)
                    .build();

            try {
                TableWriteSession session = client.createTableWriteSessionBuilder(tableId).build();

                // The writer ID is "docsync-" plus up to the first 8 characters of the document
                // ID.
                ArrowWriter writer = session.createWriterBuilder(
                                "docsync-" + docId.substring(0, Math.min(8, docId.length())), 1L)
                        .withBatchBlobUploadEnabled(true)
                        .build();

                TableArrowWriter arrowWriter = (TableArrowWriter) writer;
                try (VectorSchemaRoot root = arrowWriter.createVectorSchemaRoot()) {
                    root.allocateNew();

                    setVarChar(root, "doc_id", docId);
                    setVarChar(root, "title", title);
                    // The type is fixed as docx, because drive docs and wiki nodes share this
                    // path.
                    setVarChar(root, "source_obj_type", "docx");
                    setVarChar(root, "doc_type", "docx");
                    setVarChar(root, "mime_type", "text/markdown");
                    setVarChar(root, "file_ext", ".md");
                    setVarChar(root, "source_url", sourceUrl);
                    setVarChar(root, "owner", "");
                    ((IntVector) root.getVector("revision")).setSafe(0, revision);
                    // Unlike binary rows, block_text holds the same Markdown that content_blob
                    // stores as UTF-8 bytes.
                    setVarChar(root, "blob_kind", "markdown_utf8");
                    ((BigIntVector) root.getVector("blob_size")).setSafe(0, blobBytes.length);
                    setVarChar(root, "blob_sha256", sha256);
                    ((BigIntVector) root.getVector("char_count")).setSafe(0, charCount);
                    setVarChar(root, "block_text", textContent);
                    setVarChar(root, "extract_status", charCount > 0 ? "success" : "partial");
                    setVarChar(root, "metadata_json",
                            "{\"source_kind\":\"online\",\"source_obj_type\":\"docx\",\"block_count\":"
                            + blockCount + "}");
                    ((VarBinaryVector) root.getVector("content_blob")).setSafe(0, blobBytes);
                    setVarChar(root, "sync_version", "v1");
                    root.setRowCount(1);

                    writer.writeBatch(root);
                }

                writer.close();
                session.commit();
                log.info("Doc synced: {} -> {} ({} chars, {} bytes)",
                        title, tableName, charCount, blobBytes.length);
            } finally {
                try { client.close(); } catch (Exception ignored) {}
            }

            // Example result: "OK:doc:feishu:Plan (rev=5, 120 chars)".
            return "OK:doc:" + tableName + ":" + title + " (rev=" + revision + ", " + charCount + " chars)";
        }

        return "OK:doc:dry_run:" + title + " (" + textBuilder.length() + " chars)";
    }

    // ─── 表格同步 ───

    private String syncSheet(String token, String sheetToken, String sheetName,
                             Odps odps, String prefix, String project) throws Exception {
        // Writes one SQL row per sheet row into a "_sheets" table, reading at most 500 rows of
        // each worksheet.
        JsonNode metaResult = feishuConnector.getSheetMeta(token, sheetToken);
        JsonNode sheets = metaResult.path("data").path("spreadsheet").path("sheets");
        String spreadsheetTitle = metaResult.path("data").path("spreadsheet").path("title").asText(sheetName);
        // Example: prefix "feishu" gives "feishu_sheets". A prefix that already ends in "_sheets"
        // is kept as is.
        String tableName = prefix.endsWith("_sheets") ? prefix : prefix + "_sheets";

        List<String> insertedSheets = new ArrayList<>();

        if (odps != null && sheets.isArray()) {
            String ddl = String.format(
                    "CREATE TABLE IF NOT EXISTS %s "
                    + "(spreadsheet_token STRING NOT NULL COMMENT '表格token',"
                    + "spreadsheet_title STRING COMMENT '表格标题',"
                    + "sheet_id STRING NOT NULL COMMENT '工作表ID',"
                    + "sheet_title STRING COMMENT '工作表标题',"
                    + "row_index BIGINT COMMENT '行号(0=表头)',"
                    + "col_count INT COMMENT '列数',"
                    + "row_json STRING COMMENT '行数据JSON数组',"
                    + "source_url STRING COMMENT '飞书原始链接',"
                    + "total_rows INT COMMENT '该工作表总行数',"
                    + "total_cols INT COMMENT '该工作表总列数',"
                    + "sync_time DATETIME COMMENT '同步时间',"
                    + "sync_version STRING COMMENT '同步批次版本'"
                    + ") COMMENT '飞书在线表格同步表(Delta Table)' TBLPROPERTIES (\"table.format.version\"=\"2\") LIFECYCLE 365;",
                    tableName);
            executeDDL(odps, ddl, project);

            for (JsonNode sheet : sheets) {
                String sheetId = sheet.path("sheet_id").asText();
                String sheetTitle = sheet.path("title").asText("Sheet");
                // When the grid size is missing, it defaults to 100 rows and 26 columns.
                int rowCount = sheet.path("grid_properties").path("row_count").asInt(100);
                int colCount = sheet.path("grid_properties").path("column_count").asInt(26);

                int effectiveRows = Math.min(rowCount, 500);
                // Example: sheet "s1" with 30 columns and 800 rows gives "s1!A1:AD500", because
                // colLetter(30) is "AD" and the rows are capped at 500.
                String range = sheetId + "!A1:" + colLetter(colCount) + effectiveRows;

                try {
                    JsonNode valuesResult = feishuConnector.getSheetValues(token, sheetToken, range);
                    JsonNode valueRange = valuesResult.path("data").path("valueRange");
                    JsonNode values = valueRange.path("values");

                    if (values.isArray() && values.size() > 0) {
                        // Each worksheet becomes one INSERT statement with one VALUES tuple per
                        // returned row. row_index counts from 0, so the header row is stored as
                        // row 0.
                        StringBuilder insertSql = new StringBuilder();
                        insertSql.append("INSERT INTO ").append(tableName).append(" VALUES ");

                        boolean first = true;
                        int rowIdx = 0;
                        String sourceUrl = "https://feishu.cn/sheets/" + sheetToken;
                        for (JsonNode row : values) {
                            if (!first) insertSql.append(",");
                            // The row array is serialized as JSON and then escaped, so it fits
                            // inside a single-quoted SQL literal.
                            String rowJson = escapeSql(mapper.writeValueAsString(row));
                            int cols = row.isArray() ? row.size() : 0;

                            insertSql.append(String.format(
                                    "('%s','%s','%s','%s',%d,%d,'%s','%s',%d,%d,GETDATE(),'v1')",
                                    escapeSql(sheetToken), escapeSql(spreadsheetTitle),
                                    escapeSql(sheetId), escapeSql(sheetTitle),
                                    rowIdx++, cols, rowJson, escapeSql(sourceUrl),
                                    values.size(), colCount));
                            first = false;
                        }
                        insertSql.append(";");
                        executeDDL(odps, insertSql.toString(), project);
                    }

                    insertedSheets.add(sheetTitle + "(" + (values.isArray() ? values.size() : 0) + " rows)");
                } catch (Exception e) {
                    // A failing worksheet is noted in the result and the next one is still
                    // processed. The item itself still counts as a success.
                    insertedSheets.add(sheetTitle + "(error:" + e.getMessage() + ")");
                }
            }
        }

        // Example result: "OK:sheet:feishu_sheets:Sheet1(12 rows),Sheet2(0 rows)".
        return "OK:sheet:" + tableName + ":" + String.join(",", insertedSheets);
    }

    // ─── 多维表格同步 ───

    private String syncBitable(String token, String appToken, String bitableName,
                               Odps odps, String prefix, String project) throws Exception {
        // Writes one SQL row per bitable record into a "_bitable" table, with one INSERT per data
        // table. Only the records in the single listBitableRecords response are written.
        JsonNode tablesResult = feishuConnector.listBitableTables(token, appToken);
        JsonNode tables = tablesResult.path("data").path("items");
        // Example: prefix "feishu" gives "feishu_bitable". A prefix already ending in "_bitable"
        // is kept.
        String tableName = prefix.endsWith("_bitable") ? prefix : prefix + "_bitable";

        List<String> insertedTables = new ArrayList<>();

        if (odps != null && tables.isArray()) {
            String ddl = String.format(
                    "CREATE TABLE IF NOT EXISTS %s "
                    + "(app_token STRING NOT NULL COMMENT '多维表格token',"
                    + "table_id STRING NOT NULL COMMENT '数据表ID',"
                    + "table_name STRING COMMENT '数据表名称',"
                    + "record_id STRING NOT NULL COMMENT '记录ID',"
                    + "fields_json STRING COMMENT '字段值JSON',"
                    + "field_count INT COMMENT '字段数量',"
                    + "source_url STRING COMMENT '飞书原始链接',"
                    + "created_time STRING COMMENT '记录创建时间',"
                    + "modified_time STRING COMMENT '记录修改时间',"
                    + "sync_time DATETIME COMMENT '同步时间',"
                    + "sync_version STRING COMMENT '同步批次版本'"
                    + ") COMMENT '飞书多维表格同步表(Delta Table)' TBLPROPERTIES (\"table.format.version\"=\"2\") LIFECYCLE 365;",
                    tableName);
            executeDDL(odps, ddl, project);

            for (JsonNode table : tables) {
                String tableId = table.path("table_id").asText();
                String tableTitle = table.path("name").asText("Table");

                try {
                    JsonNode recordsResult = feishuConnector.listBitableRecords(token, appToken, tableId);
                    JsonNode records = recordsResult.path("data").path("items");

                    if (records.isArray() && records.size() > 0) {
                        StringBuilder insertSql = new StringBuilder();
                        insertSql.append("INSERT INTO ").append(tableName).append(" VALUES ");

                        boolean first = true;
                        String sourceUrl = "https://feishu.cn/base/" + appToken;
                        for (JsonNode record : records) {
                            if (!first) insertSql.append(",");
                            String recordId = record.path("record_id").asText();
                            JsonNode fields = record.path("fields");
                            // The fields object is stored as an escaped JSON string, and
                            // field_count is its key count when fields is an object, otherwise 0.
                            String fieldsJson = escapeSql(mapper.writeValueAsString(fields));
                            int fieldCount = fields.isObject() ? fields.size() : 0;
                            String createdTime = record.path("created_time").asText("");
                            // The modification time is read from last_modified_time. Missing times
                            // are stored as empty strings.
                            String modifiedTime = record.path("last_modified_time").asText("");

                            insertSql.append(String.format(
                                    "('%s','%s','%s','%s','%s',%d,'%s','%s','%s',GETDATE(),'v1')",
                                    escapeSql(appToken), escapeSql(tableId), escapeSql(tableTitle),
                                    escapeSql(recordId), fieldsJson, fieldCount, escapeSql(sourceUrl),
                                    escapeSql(createdTime), escapeSql(modifiedTime)));
                            first = false;
                        }
                        insertSql.append(";");
                        executeDDL(odps, insertSql.toString(), project);
                    }

                    insertedTables.add(tableTitle + "(" + (records.isArray() ? records.size() : 0) + " records)");
                } catch (Exception e) {
                    // A failure on one data table is recorded in the result and does not stop the
                    // others or fail the item.
                    insertedTables.add(tableTitle + "(error:" + e.getMessage() + ")");
                }
            }
        }

        return "OK:bitable:" + tableName + ":" + String.join(",", insertedTables);
    }

    // ─── 建表 DDL ───

    /**
     * 构建飞书文档统一资源表 DDL。
     * content_blob: MC BLOB 类型，存储主内容（文档=Markdown文本，文件=原始二进制，在线文档=导出文件）。
     */
    private String buildDocsDDL(String tableName) {
        // The writers look up vectors by these column names, so renaming a column here breaks any
        // setVarChar or getVector call that uses the old name. Because of IF NOT EXISTS, a schema
        // change never reaches an existing table.
        return String.format(
                "CREATE TABLE IF NOT EXISTS %s "
                + "(doc_id          STRING NOT NULL  COMMENT '飞书文件token',"
                + "title           STRING          COMMENT '标题/文件名',"
                + "source_obj_type STRING          COMMENT '飞书原始类型(docx/sheet/bitable/file/slides/folder)',"
                + "doc_type        STRING          COMMENT '归一化类型(docx/sheet/bitable/pdf/image/ppt/other)',"
                + "mime_type       STRING          COMMENT 'content_blob的MIME类型',"
                + "file_ext        STRING          COMMENT '文件扩展名',"
                + "source_url      STRING          COMMENT '飞书原始链接',"
                + "owner           STRING          COMMENT '文档所有者',"
                + "revision        INT             COMMENT '版本号',"
                + "blob_kind       STRING          COMMENT '内容类型(markdown_utf8/original_binary/exported_binary/none)',"
                + "blob_size       BIGINT          COMMENT 'content_blob字节数',"
                + "blob_sha256     STRING          COMMENT '内容SHA256校验值',"
                + "char_count      BIGINT          COMMENT '正文字符数(文本类有效)',"
                + "block_text      STRING          COMMENT '正文(文本类=Markdown,二进制类=元信息摘要)',"
                + "extract_status  STRING          COMMENT '提取状态(success/partial/failed/unsupported)',"
                + "metadata_json   STRING          COMMENT '额外元数据JSON',"
                + "content_blob    BLOB            COMMENT '主内容(文本=Markdown,文件=原始二进制,在线文档=导出文件)',"
                + "sync_time       DATETIME        COMMENT '同步时间',"
                + "sync_version    STRING          COMMENT '同步批次版本'"
                + ") COMMENT '飞书文档同步统一资源表' TBLPROPERTIES (\"table.format.version\"=\"2\") LIFECYCLE 365;",
                tableName);
    }

    // ─── 工具方法 ───

    private String sha256Hex(byte[] data) {
        try {
            // Produces lowercase hex, two digits per byte, 64 characters in all. "%02x" applied to
            // a negative byte such as -1 prints "ff". Any exception yields "".
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private String fileExtension(String fileName) {
        // The result keeps the dot. Examples: "a.tar.gz" gives ".gz", while "README" and ".env"
        // give "" because a dot at index 0 does not count. The name must be non-null.
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(dot) : "";
    }

    private void setVarChar(VectorSchemaRoot root, String field, String value) {
        ((VarCharVector) root.getVector(field)).setSafe(0,
                (value != null ? value : "").getBytes(StandardCharsets.UTF_8));
    }

    private String mapDocType(String sourceType) {
        // Maps a source type or extension name to a coarse category, returning "other" for null or
        // unlisted values.
        if (sourceType == null) return "other";
        return switch (sourceType.toLowerCase()) {
            case "docx", "doc" -> "docx";
            case "sheet" -> "sheet";
            case "bitable" -> "bitable";
            case "pdf" -> "pdf";
            case "ppt", "pptx", "slides" -> "ppt";
            case "jpg", "jpeg", "png", "gif", "bmp", "webp", "svg" -> "image";
            case "mp4", "mov", "avi" -> "video";
            case "mp3", "wav", "ogg" -> "audio";
            default -> "other";
        };
    }

    private String mapDocType(String sourceType, String fileName) {
        // The source type wins unless it maps to "other", and then the extension decides. Example:
        // type "file" with "notes.md" gives "docx", and "clip.mkv" gives "video" only through this
        // fallback.
        String bySourceType = mapDocType(sourceType);
        if (!"other".equals(bySourceType)) return bySourceType;

        String ext = fileExtension(fileName).toLowerCase(java.util.Locale.ROOT).replace(".", "");
        return switch (ext) {
            case "doc", "docx", "md", "txt", "rtf" -> "docx";
            case "xls", "xlsx", "csv" -> "sheet";
            case "ppt", "pptx" -> "ppt";
            case "pdf" -> "pdf";
            case "jpg", "jpeg", "png", "gif", "bmp", "webp", "svg" -> "image";
            case "mp4", "mov", "avi", "mkv", "wmv" -> "video";
            case "mp3", "wav", "ogg", "flac", "aac" -> "audio";
            default -> "other";
        };
    }

    private void executeDDL(Odps odps, String sql, String project) throws OdpsException {
        Odps execOdps = odps;
        // Runs any SQL, DDL or DML. When a different target project is given, a clone is pointed
        // at it, so the shared client's default project stays unchanged for other callers.
        if (project != null && !project.isEmpty() && !project.equals(odps.getDefaultProject())) {
            execOdps = odps.clone();
            execOdps.setDefaultProject(project);
        }
        Map<String, String> hints = new HashMap<>();
        hints.put("odps.sql.allow.fullscan", "true");
        Instance instance = SQLTask.run(execOdps, sql);
        // Blocks the sync thread until the job ends. A failed job throws, which fails the current
        // item or worksheet.
        instance.waitForSuccess();
        // Only the first 100 characters are logged, so large INSERT statements do not flood the
        // log.
        log.info("DDL/DML executed: {}", sql.length() > 100 ? sql.substring(0, 100) + "..." : sql);
    }

    // ─── 文档块文本提取 ───

    /**
     * 从飞书文档块中提取文本（保留结构），拼入 StringBuilder。
     * 支持：标题、文本段落、列表项等常见块类型。
     */
    private void extractBlockText(JsonNode block, StringBuilder sb) {
        // Each block type maps to a Markdown prefix. Example: type 4 writes "## " followed by the
        // heading2 elements and a blank line. Types not listed, such as tables and images, add
        // nothing.
        int blockType = block.path("block_type").asInt();
        switch (blockType) {
            case 2 -> { // 文本块
                JsonNode elements = block.path("text").path("elements");
                appendTextElements(elements, sb);
                sb.append("\n");
            }
            case 3 -> { sb.append("# "); appendHeading(block, 1, sb); }
            case 4 -> { sb.append("## "); appendHeading(block, 2, sb); }
            case 5 -> { sb.append("### "); appendHeading(block, 3, sb); }
            case 6 -> { sb.append("#### "); appendHeading(block, 4, sb); }
            case 7 -> { sb.append("##### "); appendHeading(block, 5, sb); }
            case 8 -> { sb.append("######  "); appendHeading(block, 6, sb); }
            // Types 9 to 11 all use six hashes, because Markdown has only six levels, but they
            // read the heading7 to heading9 fields (blockType minus 2).
            case 9, 10, 11 -> { sb.append("###### "); appendHeading(block, blockType - 2, sb); }
            case 12 -> { // 无序列表
                sb.append("- ");
                JsonNode elements = block.path("bullet").path("elements");
                appendTextElements(elements, sb);
                sb.append("\n");
            }
            case 13 -> { // 有序列表
                // Every ordered item is written as "1. " whatever its position in the list.
                sb.append("1. ");
                JsonNode elements = block.path("ordered").path("elements");
                appendTextElements(elements, sb);
                sb.append("\n");
            }
            case 14 -> { // 代码块
                sb.append("```\n");
                JsonNode elements = block.path("code").path("elements");
                appendTextElements(elements, sb);
                sb.append("\n```\n");
            }
            case 17 -> sb.append("---\n");
            default -> { /* 其他块类型（表格、图片等）跳过 */ }
        }
    }

    private void appendHeading(JsonNode block, int level, StringBuilder sb) {
        // 优先取 heading{level} 字段，缺失时回退到 heading
        JsonNode elements = block.path("heading" + level).path("elements");
        // Falls back to the generic heading field only when the level-specific one is absent. Each
        // heading ends with a blank line.
        if (elements.isMissingNode()) {
            elements = block.path("heading").path("elements");
        }
        appendTextElements(elements, sb);
        sb.append("\n\n");
    }

    private void appendTextElements(JsonNode elements, StringBuilder sb) {
        // Only text_run elements contribute text. Other element kinds inside a paragraph are
        // dropped.
        if (elements == null || !elements.isArray()) return;
        for (JsonNode el : elements) {
            JsonNode textRun = el.path("text_run");
            if (!textRun.isMissingNode()) {
                String content = textRun.path("content").asText();
                // 简单处理加粗/斜体
                JsonNode style = textRun.path("text_element_style");
                boolean bold = style.path("bold").asBoolean();
                boolean italic = style.path("italic").asBoolean();
                // The bold markers wrap the italic ones. Example: bold and italic "x" becomes
                // "***x***".
                if (bold) sb.append("**");
                if (italic) sb.append("*");
                sb.append(content);
                if (italic) sb.append("*");
                if (bold) sb.append("**");
            }
        }
    }

    private String escapeSql(String s) {
        if (s == null) return "";
        // Backslashes are doubled first, so the backslashes added later are not doubled again.
        // Example: "it's\r\n" becomes "it\'s" followed by a literal backslash-n, and the carriage
        // return is dropped. Null gives "".
        return s.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "");
    }

    private String escapeJson(String s) {
        // Escapes only backslashes and double quotes, which is enough for the short type and
        // extension values placed into hand-built JSON. Null gives "".
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String colLetter(int col) {
        // Converts a 1-based column count to spreadsheet letters. Examples: 1 gives "A", 26 gives
        // "Z" and 27 gives "AA". Zero or a negative number gives "".
        StringBuilder sb = new StringBuilder();
        while (col > 0) {
            col--;
            sb.insert(0, (char) ('A' + col % 26));
            col /= 26;
        }
        return sb.toString();
    }

    // ─── 电子表格同步（结构化模式，按列存储）───

    /**
     * 结构化同步 sheet 工作表：每个工作表最多读取 5000 行，第一行作为列名，
     * 按列名动态创建 MaxCompute 表（全部 STRING 类型），每 100 行一批 INSERT 写入。
     * 用于 importMode="table" 的场景。
     */
    private String syncSheetStructured(String token, String sheetToken, String sheetName,
                                       Odps odps, String prefix, String project) throws Exception {
        // Unlike syncSheet, this path writes real columns named after the header row and reads up
        // to 5000 rows per worksheet.
        JsonNode metaResult = feishuConnector.getSheetMeta(token, sheetToken);
        JsonNode sheets = metaResult.path("data").path("spreadsheet").path("sheets");
        // Every worksheet of every spreadsheet in table mode goes into this one table name.
        // Because of CREATE IF NOT EXISTS, the first layout created fixes the columns; the INSERT
        // names its columns, so values land in the columns of their header's name, and a worksheet
        // with a column the table lacks fails instead of filling other columns.
        String tableName = prefix;

        List<String> insertedSheets = new ArrayList<>();

        if (odps != null && sheets.isArray()) {
            for (JsonNode sheet : sheets) {
                String sheetId = sheet.path("sheet_id").asText();
                String sheetTitle = sheet.path("title").asText("Sheet");
                int rowCount = sheet.path("grid_properties").path("row_count").asInt(100);
                int colCount = sheet.path("grid_properties").path("column_count").asInt(26);

                // Capped at 5000 rows, ten times the cap used by the blob and row-JSON sheet
                // paths.
                int effectiveRows = Math.min(rowCount, 5000);
                String range = sheetId + "!A1:" + colLetter(colCount) + effectiveRows;

                try {
                    JsonNode valuesResult = feishuConnector.getSheetValues(token, sheetToken, range);
                    JsonNode values = valuesResult.path("data").path("valueRange").path("values");
                    if (values.isArray() && !values.isEmpty()) {
                        // 第一行作为表头（列名）
                        JsonNode headerRow = values.get(0);
                        // 动态检测表头实际列数（去掉尾部空列）
                        int lastNonEmpty = -1;
                        java.util.List<String> rawHeaders = new java.util.ArrayList<>();
                        for (int i = 0; i < headerRow.size(); i++) {
                            String h = headerRow.get(i).asText("");
                            rawHeaders.add(h);
                            if (!h.trim().isEmpty()) lastNonEmpty = i;
                        }
                        // A worksheet whose header row is all blank is reported and skipped before
                        // any DDL runs.
                        if (lastNonEmpty < 0) {
                            insertedSheets.add(sheetTitle + "(no headers)");
                            continue;
                        }
                        int colEnd = lastNonEmpty + 1;

                        // 构建 DDL：所有列名用内部无空格名，原始表头存入 COMMENT
                        Set<String> usedNames = new HashSet<>();
                        java.util.List<String> colNames = new java.util.ArrayList<>();
                        for (int i = 0; i < colEnd; i++) {
                            // Names are assigned left to right, so when two headers clean to the
                            // same name, the later one gets a numeric suffix.
                            String col = sanitizeColName(rawHeaders.get(i), i, usedNames);
                            usedNames.add(col);
                            colNames.add(col);
                        }

                        // Every column is STRING, and the original header text is kept as the
                        // column comment.
                        StringBuilder ddl = new StringBuilder();
                        ddl.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (\n");
                        for (int i = 0; i < colNames.size(); i++) {
                            if (i > 0) ddl.append(",\n");
                            // Single quotes are removed before escaping, so a header can never end
                            // the COMMENT literal early.
                            String comment = escapeSql(rawHeaders.get(i).replace("'", ""));
                            ddl.append("  ").append(colNames.get(i)).append(" STRING COMMENT '")
                               .append(comment).append("'");
                        }
                        ddl.append("\n) LIFECYCLE 365;");
                        executeDDL(odps, ddl.toString(), project);

                        // INSERT 数据行（每次 100 行为一个 batch）
                        int dataRows = 0;
                        // Example: 250 kept rows are written as three INSERTs of 100, 100 and 50
                        // rows.
                        final int batchSize = 100;
                        StringBuilder insertSql = null;
                        boolean batchHasRows = false;
                        for (int r = 1; r < values.size(); r++) {
                            JsonNode row = values.get(r);
                            // 跳过完全空行
                            boolean allEmpty = true;
                            // Blankness is checked only within the header's columns, so a row with
                            // values only past colEnd is skipped.
                            for (int c = 0; c < Math.min(row.size(), colEnd); c++) {
                                if (!row.get(c).asText("").trim().isEmpty()) { allEmpty = false; break; }
                            }
                            if (allEmpty) continue;

                            // A new INSERT is started only when there is a row to put in it, so a
                            // flush is never followed by an empty statement.
                            if (insertSql == null) {
                                insertSql = new StringBuilder();
                                insertSql.append("INSERT INTO ").append(tableName)
                                        .append(" (").append(String.join(", ", colNames)).append(") VALUES ");
                                batchHasRows = false;
                            }
                            if (batchHasRows) insertSql.append(",");
                            insertSql.append("(");
                            for (int c = 0; c < colEnd; c++) {
                                if (c > 0) insertSql.append(",");
                                // Cells missing from a short row are stored as empty strings, not
                                // NULL.
                                String val = (c < row.size()) ? row.get(c).asText("") : "";
                                insertSql.append("'").append(escapeSql(val)).append("'");
                            }
                            insertSql.append(")");
                            batchHasRows = true;
                            dataRows++;
                            // The counter counts only kept rows, so blank rows do not trigger a
                            // flush.
                            if (dataRows % batchSize == 0) {
                                insertSql.append(";");
                                executeDDL(odps, insertSql.toString(), project);
                                insertSql = null;
                            }
                        }
                        // When dataRows is an exact multiple of 100, insertSql is already null
                        // here and nothing more is sent.
                        if (insertSql != null && batchHasRows) {
                            insertSql.append(";");
                            executeDDL(odps, insertSql.toString(), project);
                        }

                        insertedSheets.add(sheetTitle + "(" + dataRows + " rows, " + colEnd + " cols)");
                    } else {
                        insertedSheets.add(sheetTitle + "(empty)");
                    }
                } catch (Exception e) {
                    insertedSheets.add(sheetTitle + "(error:" + e.getMessage() + ")");
                }
            }
        }
        return "OK:sheet_structured:" + tableName + ":" + String.join(",", insertedSheets);
    }

    /**
     * Words are stored in lower case, and sanitizeColName lower-cases before the lookup. A header
     * "Select" therefore becomes "select_col".
     */
    private static final Set<String> MC_RESERVED = Set.of(
            "table","column","select","from","where","insert","update","delete","create","drop","alter",
            "index","view","order","group","by","as","join","left","right","inner","outer","on","in",
            "not","and","or","like","between","is","null","true","false","limit","offset",
            "partition","if","exists","into","values","set","case","when","then","else","end",
            "union","all","distinct","having","desc","asc");

    /** 将列名清洗为 MaxCompute 合法标识符（字母/数字/下划线，不以数字开头，避免连续下划线、保留字碰撞）。 */
    private String sanitizeColName(String raw, int index, Set<String> usedNames) {
        // Example: "Unit Price ($)" becomes "unit_price", "1st" becomes "c_1st", and a header made
        // only of non-ASCII characters cleans to "" and gets a letter name such as col_a. A name
        // already in usedNames gets "_1", "_2" and so on.
        if (raw == null || raw.trim().isEmpty()) return colLetterName(index);
        String cleaned = raw.trim()
                .replaceAll("[^a-zA-Z0-9_]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_|_$", "");
        if (cleaned.isEmpty()) return colLetterName(index);
        if (Character.isDigit(cleaned.charAt(0))) cleaned = "c_" + cleaned;
        cleaned = cleaned.toLowerCase(java.util.Locale.ROOT);
        if (MC_RESERVED.contains(cleaned)) cleaned = cleaned + "_col";
        String base = cleaned;
        int suffix = 1;
        while (usedNames.contains(cleaned)) cleaned = base + "_" + suffix++;
        return cleaned;
    }

    private String colLetterName(int index) {
        StringBuilder sb = new StringBuilder();
        // Example: index 0 gives "col_a", 25 gives "col_z" and 26 gives "col_aa".
        int n = index + 1; // 1-based
        while (n > 0) { n--; sb.insert(0, (char) ('a' + (n % 26))); n /= 26; }
        return "col_" + sb;
    }

    // ─── 电子表格/多维表格 → 原始 TSV/文本存 content_blob ───

    /**
     * 将整个电子表格的所有工作表作为 TSV 文本存入 content_blob。
     * 只保存文本格式，不包含原始二进制文件。
     */
    private String syncSheetAsBlob(String token, String sheetToken, String sheetName,
                                    Odps odps, String prefix, String project) throws Exception {
        // Fetches the values even in a dry run. It writes each worksheet as a "## title" section
        // of tab-joined rows, up to 500 rows per worksheet.
        JsonNode metaResult = feishuConnector.getSheetMeta(token, sheetToken);
        JsonNode sheets = metaResult.path("data").path("spreadsheet").path("sheets");
        String title = metaResult.path("data").path("spreadsheet").path("title").asText(sheetName);

        StringBuilder content = new StringBuilder();
        int totalRows = 0;
        if (sheets.isArray()) {
            for (JsonNode sheet : sheets) {
                String sheetId = sheet.path("sheet_id").asText();
                String sheetTitle = sheet.path("title").asText("Sheet");
                int rowCount = sheet.path("grid_properties").path("row_count").asInt(100);
                int colCount = sheet.path("grid_properties").path("column_count").asInt(26);
                String range = sheetId + "!A1:" + colLetter(colCount) + Math.min(rowCount, 500);
                try {
                    JsonNode valuesResult = feishuConnector.getSheetValues(token, sheetToken, range);
                    JsonNode values = valuesResult.path("data").path("valueRange").path("values");
                    if (values.isArray()) {
                        content.append("## ").append(sheetTitle).append("\n\n");
                        for (JsonNode row : values) {
                            if (row.isArray()) {
                                List<String> cells = new ArrayList<>();
                                for (JsonNode cell : row) cells.add(cell.asText(""));
                                content.append(String.join("\t", cells)).append("\n");
                                totalRows++;
                            }
                        }
                        content.append("\n");
                    }
                } catch (Exception e) {
                    // A failing worksheet leaves an error note inside the stored text instead of
                    // failing the whole spreadsheet.
                    content.append("## ").append(sheetTitle).append("\n[error: ").append(e.getMessage()).append("]\n\n");
                }
            }
        }

        byte[] blobBytes = content.toString().getBytes(StandardCharsets.UTF_8);
        // charCount below is the builder's char length, while the summary reports the UTF-8 byte
        // size.
        String summary = String.format("[sheet] %s (%d rows, %d bytes)", title, totalRows, blobBytes.length);

        return writeBlobEntry(sheetToken, title, "sheet", "text/tab-separated-values",
                ".tsv", "sheet_text", blobBytes, summary, content.length(), odps, prefix, project);
    }

    /**
     * 将多维表格作为 JSONL 文本存入 content_blob。
     */
    private String syncBitableAsBlob(String token, String appToken, String bitableName,
                                      Odps odps, String prefix, String project) throws Exception {
        // Writes each record's fields as one JSON line under a "## table" heading. The summary and
        // title use the name passed in, not a fetched one.
        JsonNode tablesResult = feishuConnector.listBitableTables(token, appToken);
        JsonNode tables = tablesResult.path("data").path("items");

        StringBuilder content = new StringBuilder();
        int totalRecords = 0;
        if (tables.isArray()) {
            for (JsonNode table : tables) {
                String tableId = table.path("table_id").asText();
                String tableTitle = table.path("name").asText("Table");
                try {
                    JsonNode recordsResult = feishuConnector.listBitableRecords(token, appToken, tableId);
                    JsonNode records = recordsResult.path("data").path("items");
                    content.append("## ").append(tableTitle).append("\n\n");
                    if (records.isArray()) {
                        for (JsonNode record : records) {
                            // Each record's fields are serialized as one line, so every record
                            // line is a single JSON object.
                            content.append(mapper.writeValueAsString(record.path("fields"))).append("\n");
                            totalRecords++;
                        }
                    }
                    content.append("\n");
                } catch (Exception e) {
                    content.append("## ").append(tableTitle).append("\n[error: ").append(e.getMessage()).append("]\n\n");
                }
            }
        }

        byte[] blobBytes = content.toString().getBytes(StandardCharsets.UTF_8);
        String summary = String.format("[bitable] %s (%d records, %d bytes)", bitableName, totalRecords, blobBytes.length);

        return writeBlobEntry(appToken, bitableName, "bitable", "application/jsonl",
                ".jsonl", "bitable_jsonl", blobBytes, summary, content.length(), odps, prefix, project);
    }

    /** 通用：将任意文本 blob 写入 MaxCompute 统一表 */
    private String writeBlobEntry(String fileToken, String title, String objType,
                                   String mimeType, String ext, String blobKind,
                                   byte[] blobBytes, String summary, long charCount,
                                   Odps odps, String prefix, String project) throws Exception {
        // The dry run returns after the content has already been fetched and built by the caller.
        if (odps == null) {
            return "OK:" + objType + ":dry_run:" + title;
        }

        String tableName = prefix;
        executeDDL(odps, buildDocsDDL(tableName), project);

        String sha256 = sha256Hex(blobBytes);
        // The object type is used as the link's path segment, so sheets and bitables get different
        // link forms.
        String sourceUrl = "https://feishu.cn/" + objType + "/" + fileToken;

        String projectName = (project != null && !project.isEmpty()) ? project : odps.getDefaultProject();
        TableIdentifier tableId = TableIdentifier.of(projectName, "default", tableName);

        MaxStorageClient client = MaxStorageClient.builder()
                .endpoint(odps.getEndpoint())
                .tunnelEndpoint(odps.getTunnelEndpoint())
                .httpSettings(NetworkProxySettings.storageHttpSettings(odps, null))
                .credentialsProvider(new com.aliyun.odps.credentials.StaticCredentialProvider(
                        odps.getAccount().getCredentials()))
                .project(projectName)
                .build();

        try {
            TableWriteSession session = client.createTableWriteSessionBuilder(tableId).build();
            // The writer ID is "blob-" plus up to the first 8 characters of the token.
            ArrowWriter writer = session.createWriterBuilder(
                            "blob-" + fileToken.substring(0, Math.min(8, fileToken.length())), 1L)
                    .withBatchBlobUploadEnabled(true)
                    .build();

            TableArrowWriter arrowWriter = (TableArrowWriter) writer;
            try (VectorSchemaRoot root = arrowWriter.createVectorSchemaRoot()) {
                root.allocateNew();
                setVarChar(root, "doc_id", fileToken);
                setVarChar(root, "title", title);
                setVarChar(root, "source_obj_type", objType);
                // doc_type simply repeats the object type here, and metadata_json is an empty
                // object, unlike the binary and document rows.
                setVarChar(root, "doc_type", objType);
                setVarChar(root, "mime_type", mimeType);
                setVarChar(root, "file_ext", ext);
                setVarChar(root, "source_url", sourceUrl);
                setVarChar(root, "owner", "");
                ((IntVector) root.getVector("revision")).setSafe(0, 1);
                setVarChar(root, "blob_kind", blobKind);
                ((BigIntVector) root.getVector("blob_size")).setSafe(0, blobBytes.length);
                setVarChar(root, "blob_sha256", sha256);
                ((BigIntVector) root.getVector("char_count")).setSafe(0, charCount);
                setVarChar(root, "block_text", summary);
                setVarChar(root, "extract_status", "success");
                setVarChar(root, "metadata_json", "{}");
                ((VarBinaryVector) root.getVector("content_blob")).setSafe(0, blobBytes);
                setVarChar(root, "sync_version", "v1");
                root.setRowCount(1);
                writer.writeBatch(root);
            }

            writer.close();
            session.commit();
            log.info("Blob entry synced: {} -> {} ({} bytes)", title, tableName, blobBytes.length);
        } finally {
            try { client.close(); } catch (Exception ignored) {}
        }
        // Example result: "OK:sheet:feishu:Budget".
        return "OK:" + objType + ":" + tableName + ":" + title;
    }
}
