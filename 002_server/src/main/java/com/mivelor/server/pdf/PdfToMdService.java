/*
 * Converts a PDF into a Markdown file under the workspace imports/ folder and writes the extracted
 * images under imports/assets/<hash>/. convert() obtains the file through PdfTextService.resolve
 * and runs its cleanup in a finally block, while convertPath() works on a file already on disk.
 * Both funnel into doConvert. Images are written during extraction, before the Markdown file name
 * is chosen and the file is written.
 */
package com.mivelor.server.pdf;

import com.mivelor.server.io.SafeFileIo;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * PDF → Markdown 物化服务。
 *
 * 复用 {@link PdfTextService#resolve} 取得本地 PDF，再委托
 * {@link PdfMarkdownExtractor} 转 MD + 抽图片；图片经 {@link SafeFileIo} 原子写入
 * {@code imports/assets/<docHash>/}，MD 写进 workspace {@code imports/}。
 */
@Service
public class PdfToMdService {

    private static final Logger log = LoggerFactory.getLogger(PdfToMdService.class);

    private final PdfTextService pdfTextService;
    private final WorkspaceService workspaceService;

    public PdfToMdService(PdfTextService pdfTextService, WorkspaceService workspaceService) {
        this.pdfTextService = pdfTextService;
        this.workspaceService = workspaceService;
    }

    /** 物化结果：MD 相对路径与名称、MD 字符数、抽出的图片、warnings。 */
    public record ConvertResult(String path, String name, int chars,
                                List<String> images, List<String> warnings) {}

    /** @param source workspace | blob（同 {@link PdfTextService#resolve}） */
    public ConvertResult convert(String source, String path, String ref) {
        PdfTextService.ResolvedPdf resolved = pdfTextService.resolve(source, path, ref);
        try {
            String base = stripPdfExt(resolved.baseName());
            return doConvert(resolved.path(), base, resolved.cacheKey());
        } finally {
            resolved.cleanup().run();
        }
    }

    /** 物化一个已落盘的 PDF。 */
    public ConvertResult convertPath(Path pdfFile, String baseName) {
        return doConvert(pdfFile, stripPdfExt(baseName), "path:" + pdfFile + "|" + versionOf(pdfFile));
    }

    private ConvertResult doConvert(Path pdfFile, String baseName, String cacheKey) {
        // 同源同版本的图片落在同一子目录（由缓存键派生）
        String assetsRel = "imports/assets/" + shortHash(cacheKey);
        try {
            // The size is checked here as well because convertPath does not go through resolve's
            // checks.
            long size = Files.size(pdfFile);
            if (size > 209715200L) {
                throw new ResponseStatusException(HttpStatus.PAYLOAD_TOO_LARGE,
                        "TOO_LARGE: " + (size / 1024 / 1024) + "MB");
            }
            // 图片按相对路径经 workspace 解析后原子落盘
            PdfMarkdownExtractor.PdfMdExtraction ex = PdfMarkdownExtractor.extract(
                    pdfFile, assetsRel, (rel, bytes) ->
                            SafeFileIo.atomicWrite(workspaceService.resolveWorkspacePath(rel), bytes));
            // The Markdown path is chosen only after extraction succeeds, so a failed conversion
            // writes no MD file.
            String mdRel = uniqueMdPath(baseName);
            workspaceService.writeFile(mdRel, ex.markdown());
            // The name is the part after the last slash, e.g. imports/report-2.md gives
            // report-2.md; chars counts the Markdown characters, not the PDF text.
            return new ConvertResult(mdRel, mdRel.substring(mdRel.lastIndexOf('/') + 1),
                    ex.markdown().length(), ex.images(), ex.warnings());
        } catch (PdfMarkdownExtractor.NoTextLayerException e) {
            // A PDF without a text layer is a 422 error here, while the text endpoint returns
            // empty text for the same file.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "NO_TEXT_LAYER: " + e.getMessage());
        } catch (ResponseStatusException e) {
            throw e;
        } catch (Exception e) {
            log.warn("[PdfToMd] convert failed for {}: {}", baseName, e.getMessage());
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "CONVERT_FAILED: " + e.getMessage());
        }
    }

    /** 进 imports/ 同名则加 -2/-3…。 */
    public String uniqueMdPath(String baseName) {
        // The characters \ / : * ? " < > | become underscores; e.g. "a/b" yields imports/a_b.md,
        // then imports/a_b-2.md and imports/a_b-3.md while the earlier names exist.
        String safe = baseName.replaceAll("[\\\\/:*?\"<>|]", "_").strip();
        if (safe.isEmpty()) safe = "converted";
        String candidate = "imports/" + safe + ".md";
        int n = 1;
        while (true) {
            try {
                Path p = workspaceService.resolveWorkspacePath(candidate);
                if (!Files.exists(p)) return candidate;
            } catch (IOException ignored) {
                // If the candidate cannot be resolved, it is returned unchanged and any error is
                // left to the later write.
                return candidate;
            }
            // n starts at 1 and is pre-incremented, so the first numbered suffix is -2.
            candidate = "imports/" + safe + "-" + (++n) + ".md";
        }
    }

    private static String stripPdfExt(String name) {
        // Drops a trailing .pdf in any letter case, e.g. Report.PDF becomes Report.
        return name.toLowerCase().endsWith(".pdf") ? name.substring(0, name.length() - 4) : name;
    }

    private static String versionOf(Path file) {
        try {
            return String.valueOf(Files.getLastModifiedTime(file).toMillis());
        } catch (IOException e) {
            return "0";
        }
    }

    /** cacheKey 的短哈希（8 hex），用作 imports/assets/<docHash>/ 子目录。 */
    private static String shortHash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(8);
            // Keeps the first 4 digest bytes as 8 lowercase hex digits; if SHA-256 is unavailable,
            // the folder name falls back to doc.
            for (int i = 0; i < 4; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            return "doc";
        }
    }
}
