/*
 * Exposes an agent tool that turns a document into text, either writing it as a Markdown file in
 * the workspace or returning it inline. execute dispatches on action to doConvert or doExtract.
 * Both first call resolveSource, which yields a ResolvedSource holding a readable local file, its
 * detected format and a cleanup action, and both run that cleanup in a finally block. Workspace
 * paths are checked for traversal, sensitive names and symlink escape before use, while
 * object-storage refs are size-capped and downloaded to a temp file that cleanup deletes. PDF
 * conversion goes through PdfToMdService; every other conversion and every extraction goes through
 * FileTextExtractor.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.memory.knowledge.DocumentTextExtractor;
import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.filebrowser.LocalFsSourceAdapter;
import com.mivelor.server.filebrowser.OssFileSourceAdapter;
import com.mivelor.server.io.SafeFileIo;
import com.mivelor.server.knowledge.FileTextExtractor;
import com.mivelor.server.pdf.PdfToMdService;
import com.mivelor.server.plugin.objectstorage.ObjectStorageClient;
import com.mivelor.server.plugin.objectstorage.ObjectStorageModels;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * documentConvert — convert/extract docs.
 *
 * <ul>
 *   <li>{@code action=convert}: write {@code imports/<name>.md} into the workspace and return its
 *       path.</li>
 *   <li>{@code action=extract}: return the text inline (≤50k chars); nothing written.</li>
 * </ul>
 *
 * <p>Sources: workspace {@code path} (pdf routed to {@link PdfToMdService}), or an OSS
 * {@code ref}. Local computer files are refused with a redirect to localFileBrowser.
 */
@Component
public class DocumentConvertSkill implements Skill {

    private static final Logger log = LoggerFactory.getLogger(DocumentConvertSkill.class);

    public static final String TOOL_NAME = "documentConvert";
    /**
     * Upper bound on characters returned by extract. Longer text is cut to this length and a
     * marker line is appended, so the reported chars can exceed it by the marker's length.
     */
    static final int EXTRACT_CAP_CHARS = 50_000;

    /**
     * Does all extraction and every non-PDF conversion; its static extOf and SUPPORTED_EXTS also
     * decide which file names are accepted at all.
     */
    private final FileTextExtractor extractor;
    /**
     * Handles PDF conversion and also picks the unique imports/ Markdown path for non-PDF
     * conversions, so both paths share one naming scheme.
     */
    private final PdfToMdService pdfToMdService;
    private final WorkspaceService workspaceService;
    /**
     * Supplies object-storage clients by connection id when the source is an oss ref.
     */
    private final ConnectionService connectionService;

    public DocumentConvertSkill(FileTextExtractor extractor, PdfToMdService pdfToMdService,
                                WorkspaceService workspaceService, ConnectionService connectionService) {
        this.extractor = extractor;
        this.pdfToMdService = pdfToMdService;
        this.workspaceService = workspaceService;
        this.connectionService = connectionService;
    }

    @Override public String getName() { return TOOL_NAME; }

    @Override
    public String getDescription() {
        return "Convert documents to Markdown, or extract text inline. "
                + "convert → write imports/<name>.md in the workspace and return its path "
                + "(pdf: headings rebuilt, images extracted to imports/assets/); "
                + "extract → return text inline (≤50k chars), write nothing. "
                + "Source: path (workspace-relative) or ref (oss://connectionId/bucket/key). "
                + "For local computer files use localFileBrowser.readTextFile with rootId instead. "
                + "Formats: pdf/docx/doc/xlsx/xls/pptx/ppt/md/txt. Scanned PDFs fail honestly (no OCR); .doc is plain-text only.";
    }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[]{
                SkillParameter.enumeration("action",
                        "convert = write .md into workspace imports/ and return its path; extract = return text inline",
                        true, List.of("convert", "extract")),
                SkillParameter.string("path",
                        "Workspace-relative source file path (e.g. 'reports/annual.pdf'). "
                                + "Not a local absolute path: for local computer files use localFileBrowser.readTextFile with rootId. "
                                + "Mutually exclusive with ref.", false),
                SkillParameter.string("ref",
                        "OSS object ref oss://connectionId/bucket/key (alternative to path). "
                                + "local:// refs are not accepted here — read local files via fileOps.", false),
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // A missing or blank action is rejected here, so the switch below only ever sees a
        // non-null string; a string switch on null would throw.
        String action = SkillArgUtils.asString(args.get("action"), null);
        if (action == null || action.isBlank()) {
            return SkillResult.failure("action parameter is required. Use: convert, extract");
        }
        return switch (action) {
            case "convert" -> doConvert(args);
            case "extract" -> doExtract(args);
            default -> SkillResult.failure("Unknown action: " + action + ". Use: convert, extract");
        };
    }

    // ── convert: always write imports/<name>.md into the workspace ─────────

    private SkillResult doConvert(Map<String, Object> args) {
        ResolvedSource src;
        // Source errors return before the try below, so cleanup only runs once a source actually
        // exists.
        try {
            src = resolveSource(args);
        } catch (SourceException e) {
            return SkillResult.failure(e.getMessage());
        }
        try {
            // PDFs take the dedicated service, which writes the Markdown itself and reports the
            // path, so nothing is written here.
            if ("pdf".equals(src.format())) {
                PdfToMdService.ConvertResult r = pdfToMdService.convertPath(src.file(), src.baseName());
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("path", r.path());
                data.put("name", r.name());
                data.put("chars", r.chars());
                data.put("format", "pdf");
                data.put("images", r.images());
                // warnings is added only when the list is non-empty.
                if (!r.warnings().isEmpty()) data.put("warnings", r.warnings());
                return SkillResult.success("Converted " + src.displayName() + " → " + r.path()
                        + " (" + r.chars() + " chars, " + r.images().size()
                        + " images). The user can open it from the workspace file tree.", data);
            }
            // Non-pdf: extract then write md ourselves into imports/.
            DocumentTextExtractor.ExtractResult r = extractor.extract(src.file());
            if (!r.ok()) return SkillResult.failure("Extraction failed for " + src.displayName() + ": " + r.error());
            // A null text counts as empty, so a successful extraction with no text still writes an
            // empty Markdown file.
            String md = r.text() == null ? "" : r.text();
            // The last extension is stripped before a unique path is chosen, e.g. report.v2.docx
            // gives the base report.v2.
            String mdRel = pdfToMdService.uniqueMdPath(stripExt(src.baseName()));
            workspaceService.writeFile(mdRel, md);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("path", mdRel);
            // name is the segment after the last slash; with no slash, lastIndexOf gives -1 and
            // the whole string is kept.
            data.put("name", mdRel.substring(mdRel.lastIndexOf('/') + 1));
            data.put("chars", md.length());
            data.put("format", src.format());
            return SkillResult.success("Converted " + src.displayName() + " → " + mdRel
                    + " (" + md.length() + " chars). The user can open it from the workspace file tree.", data);
        } catch (Exception e) {
            // Any failure after resolution, including I/O errors from writing, becomes a failure
            // result instead of propagating.
            log.warn("[documentConvert] convert failed for {}: {}", src.displayName(), e.getMessage());
            return SkillResult.failure("Convert failed: " + e.getMessage());
        } finally {
            // Runs on success and failure alike; for oss sources it deletes the downloaded temp
            // file, for workspace sources it does nothing.
            src.cleanup().run();
        }
    }

    // ── extract: inline text, no write ─────────────────────────────────────

    private SkillResult doExtract(Map<String, Object> args) {
        ResolvedSource src;
        try {
            src = resolveSource(args);
        } catch (SourceException e) {
            return SkillResult.failure(e.getMessage());
        }
        try {
            DocumentTextExtractor.ExtractResult r = extractor.extract(src.file());
            if (!r.ok()) return SkillResult.failure("Extraction failed for " + src.displayName() + ": " + r.error());
            String text = r.text() == null ? "" : r.text();
            // Example: 60,000 chars are cut to the first 50,000 plus a newline and marker, so
            // truncated is true and chars reports the cut length including the marker.
            boolean truncated = text.length() > EXTRACT_CAP_CHARS;
            if (truncated) text = text.substring(0, EXTRACT_CAP_CHARS) + "\n[内容过长，已截断]";
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("chars", text.length());
            data.put("truncated", truncated);
            data.put("format", src.format());
            // headings is included only when the extractor returned a non-empty list.
            if (r.headings() != null && !r.headings().isEmpty()) data.put("headings", r.headings());
            return SkillResult.success(text, data);
        } catch (Exception e) {
            log.warn("[documentConvert] extract failed for {}: {}", src.displayName(), e.getMessage());
            return SkillResult.failure("Extract failed: " + e.getMessage());
        } finally {
            src.cleanup().run();
        }
    }

    // ── Source resolution ──────────────────────────────────────────────────

    /** A resolved local file ready for extraction. {@code cleanup} deletes any temp artifact. */
    private record ResolvedSource(Path file, String baseName, String format, String displayName, Runnable cleanup) {}

    /**
     * Checked exception whose message is user-facing; callers turn it into a failure result with
     * the message unchanged.
     */
    private static final class SourceException extends Exception {
        SourceException(String message) { super(message); }
    }

    /**
     * path takes precedence: when both are given, ref is ignored. A ref is accepted only in the
     * oss form; local refs get a dedicated refusal and anything else is INVALID_REF.
     */
    private ResolvedSource resolveSource(Map<String, Object> args) throws SourceException {
        String path = SkillArgUtils.asString(args.get("path"), null);
        String ref = SkillArgUtils.asString(args.get("ref"), null);
        if ((path == null || path.isBlank()) && (ref == null || ref.isBlank())) {
            throw new SourceException("path or ref is required");
        }
        if (path != null && !path.isBlank()) {
            return resolveWorkspace(path);
        }
        // Local refs are tested before oss refs so they get a message pointing to fileOps instead
        // of the generic invalid-ref error.
        if (LocalFsSourceAdapter.isLocalBlobRef(ref)) {
            throw new SourceException("local:// refs are not accepted by documentConvert — read local files via "
                    + "fileOps (its permission gate applies), or ask the user to convert from the local file browser UI.");
        }
        if (OssFileSourceAdapter.isOssBlobRef(ref)) {
            return resolveOss(ref);
        }
        throw new SourceException("INVALID_REF: ref must be oss://connectionId/bucket/key");
    }

    private ResolvedSource resolveWorkspace(String relPath) throws SourceException {
        // Workspace-only: an absolute path is a *local computer* path, not a workspace-relative one.
        if (Path.of(relPath).isAbsolute()) {
            throw new SourceException("PATH_NOT_ALLOWED: local absolute paths are not supported. "
                    + "Use localFileBrowser(action=readTextFile, rootId=<local-root>, fileName=<name>) for "
                    + "local computer files; documentConvert.path is workspace-relative only.");
        }
        // Backslashes become slashes and leading slashes are dropped so the path resolves under
        // the root, e.g. \docs\a.pdf becomes docs/a.pdf.
        String norm = relPath.replace('\\', '/').replaceAll("^/+", "");
        // This is a plain substring test, so any name containing two dots in a row is refused as
        // well.
        if (norm.contains("..")) throw new SourceException("PATH_NOT_ALLOWED: '..' is not allowed");
        Path root = Path.of(workspaceService.getWorkspaceRoot());
        Path file = root.resolve(norm).normalize();
        // Lexical containment check on the normalized path; symlinks are handled further down.
        if (!file.startsWith(root)) throw new SourceException("PATH_NOT_ALLOWED: outside workspace root");
        String filename = file.getFileName() != null ? file.getFileName().toString() : "";
        // The sensitive-name check runs on the requested name here and again on the real target
        // below.
        if (SafeFileIo.isSensitiveFilename(filename)) {
            throw new SourceException("PATH_NOT_ALLOWED: " + filename + " matches sensitive file pattern");
        }
        // Lexical normalize doesn't follow symlinks: resolve the real path and re-check containment.
        try {
            // toRealPath follows symlinks and throws NoSuchFileException when the target is
            // absent, which is how a missing source is detected; the root is resolved the same way
            // so both sides compare as real paths.
            file = file.toRealPath();
            if (!file.startsWith(root.toRealPath())) {
                throw new SourceException("PATH_NOT_ALLOWED: symlink escapes workspace root");
            }
        } catch (NoSuchFileException e) {
            // Not in the workspace; the message points to the local file browser for local files.
            throw workspaceSourceNotFound(norm);
        } catch (IOException e) {
            // Any other I/O error while resolving is reported as NOT_READABLE.
            throw new SourceException("NOT_READABLE: " + norm);
        }
        // Re-check the filename on the fully-resolved path, i.e. the object that will actually be read.
        String resolvedName = file.getFileName() != null ? file.getFileName().toString() : "";
        // Only a changed name needs rechecking, since the original was tested above; this catches
        // an innocuously named link that points at a sensitive file.
        if (!resolvedName.equals(filename) && SafeFileIo.isSensitiveFilename(resolvedName)) {
            throw new SourceException("PATH_NOT_ALLOWED: " + resolvedName + " matches sensitive file pattern");
        }
        // Directories and other non-regular files are reported as not found.
        if (!Files.isRegularFile(file)) throw workspaceSourceNotFound(norm);
        String name = file.getFileName().toString();
        // The display name is the normalized relative path, and cleanup is a no-op because the
        // workspace file is read in place.
        return new ResolvedSource(file, name, requireSupported(name), norm, () -> {});
    }

    /** A workspace-relative source that does not exist; the message also nudges toward the local
     *  file browser in case a *local* computer file was meant. */
    private static SourceException workspaceSourceNotFound(String norm) {
        return new SourceException("NOT_FOUND: " + norm
                + " (resolved as a workspace-relative path). For local computer files, use "
                + "localFileBrowser.readTextFile with rootId instead.");
    }

    private ResolvedSource resolveOss(String ref) throws SourceException {
        // The parsed array is used as connection id, bucket and key in that order; null means the
        // ref was malformed.
        String[] parts = OssFileSourceAdapter.parseOssBlobRef(ref);
        if (parts == null) throw new SourceException("INVALID_REF: malformed oss ref");
        String connectionId = parts[0], bucket = parts[1], key = parts[2];
        // The file name is the key's last segment, e.g. reports/q1/a.pdf gives a.pdf, and it fixes
        // the format before any network call.
        String name = key.contains("/") ? key.substring(key.lastIndexOf('/') + 1) : key;
        String format = requireSupported(name);
        try {
            ObjectStorageClient client = connectionService.getObjectStorageClient(connectionId);
            // Metadata is fetched first so oversized objects are refused without downloading them.
            ObjectStorageModels.ObjectMetadata meta = client.statObject(bucket, key);
            long size = meta.getSizeBytes();
            // 200 MB for office/pdf documents, 20 MB otherwise.
            long cap = isOffice(format) ? 209715200L : 20971520L;
            // Example: a 30 MB txt exceeds the 20 MB cap, while a 30 MB pdf is under the 200 MB
            // cap; sizes in the message are whole megabytes, rounded down.
            if (size > cap) {
                throw new SourceException("TOO_LARGE: " + (size / 1024 / 1024) + "MB (cap "
                        + (cap / 1024 / 1024) + "MB)");
            }
            // The temp file's name ends in the same extension as the source object.
            Path tmp = Files.createTempFile("docconv-", "." + format);
            // A zero-byte object skips the download and leaves the temp file empty; otherwise
            // bytes 0 through size-1, the whole object, are read.
            if (size > 0) {
                try (InputStream in = client.getObjectStream(bucket, key, 0L, size - 1)) {
                    // REPLACE_EXISTING is needed because createTempFile already created the file;
                    // without it Files.copy throws FileAlreadyExistsException.
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return new ResolvedSource(tmp, name, format, ref, () -> {
                try { Files.deleteIfExists(tmp); } catch (Exception ignored) {}
            });
        } catch (SourceException e) {
            // Rethrown as is so the TOO_LARGE message is not wrapped into OSS_READ_FAILED.
            throw e;
        } catch (Exception e) {
            throw new SourceException("OSS_READ_FAILED: " + e.getMessage());
        }
    }

    private static String requireSupported(String fileName) throws SourceException {
        // The extension comes from extOf; an unsupported one fails with the full supported list,
        // sorted.
        String ext = FileTextExtractor.extOf(fileName);
        if (!FileTextExtractor.SUPPORTED_EXTS.contains(ext)) {
            throw new SourceException("UNSUPPORTED_FORMAT: ." + ext + " — supported: "
                    + String.join(", ", FileTextExtractor.SUPPORTED_EXTS.stream().sorted().toList()));
        }
        return ext;
    }

    /**
     * Formats listed here get the larger download cap; any other supported format, xls and ppt
     * included, gets the smaller one.
     */
    private static boolean isOffice(String ext) {
        return switch (ext) {
            case "docx", "doc", "xlsx", "pptx", "pdf" -> true;
            default -> false;
        };
    }

    private static String stripExt(String name) {
        // i > 0 keeps names that start with a dot intact, e.g. .env stays .env while notes.md
        // becomes notes.
        int i = name.lastIndexOf('.');
        return i > 0 ? name.substring(0, i) : name;
    }
}
