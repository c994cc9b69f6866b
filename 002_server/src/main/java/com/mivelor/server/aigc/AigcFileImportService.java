package com.mivelor.server.aigc;

import com.mivelor.server.service.ImportService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 通用文件导入：把 ImportService 暂存的文件按扩展名分流，注入 AI 视频编辑器项目。
 *
 * <ul>
 *   <li>.pptx → 结构化页面模型（SlideImportService）</li>
 *   <li>.docx/.txt/.md → 文本写入项目 importedText</li>
 *   <li>.mp3/.wav/.mp4/.png/.jpg/.jpeg/.webp/.gif/.mov/.webm → 保存为素材，登记到项目 assets/</li>
 * </ul>
 *
 * <p>{@code baseDir()} 为受保护方法，可被覆写以指向其它暂存目录。
 */
@Service
public class AigcFileImportService {

    private static final Logger log = LoggerFactory.getLogger(AigcFileImportService.class);

    private static final Pattern FILE_ID_PATTERN = Pattern.compile("[A-Za-z0-9._-]+");

    private static final List<String> DECK_EXTS   = List.of(".pptx");
    private static final List<String> TEXT_EXTS   = List.of(".docx", ".txt", ".md");
    private static final List<String> AUDIO_EXTS  = List.of(".mp3", ".wav");
    private static final List<String> IMAGE_EXTS  = List.of(".png", ".jpg", ".jpeg", ".webp", ".gif");
    private static final List<String> VIDEO_EXTS  = List.of(".mp4", ".mov", ".webm");

    private final ImportService importService;
    private final SlideImportService slideImportService;
    private final SlideExportService slideExportService;
    private final AigcProjectService projectService;

    /**
     * 一次导入对应的项目类型。
     *
     * @param projectType  "slides" | "audio" | "video"
     * @param suggestedTitle 建议的标题（取自原文件名去扩展名，已 trim，非空）
     */
    public record ImportTarget(String projectType, String suggestedTitle) {}

    public AigcFileImportService(ImportService importService,
                                 SlideImportService slideImportService,
                                 SlideExportService slideExportService,
                                 AigcProjectService projectService) {
        this.importService = importService;
        this.slideImportService = slideImportService;
        this.slideExportService = slideExportService;
        this.projectService = projectService;
    }

    /** fileId 暂存目录（=ImportService 的暂存目录）。 */
    protected Path baseDir() {
        return Paths.get(importService.getTempStorageDir());
    }

    /**
     * 按扩展名分流并导入暂存文件到项目。
     * @param mode append | replace（仅对 pptx 导入的页面生效；为空时取 append）
     */
    public Map<String, Object> importByFileId(String projectId, String fileId, String mode) throws Exception {
        String effMode = normalizeMode(mode);
        if (fileId == null || fileId.isBlank() || !FILE_ID_PATTERN.matcher(fileId).matches()
                || fileId.contains("..")) {
            throw new IllegalArgumentException("Invalid fileId: " + fileId);
        }
        Path file = baseDir().resolve(fileId);
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("File not found for fileId: " + fileId);
        }
        String originalName = sanitizeFileName(readOriginalName(file, fileId), fileId);
        return importResolved(projectId, file, originalName, effMode, "fileId=" + fileId);
    }

    /**
     * 按磁盘路径分流并导入文件到项目。
     * 与 {@link #importByFileId} 共用同一 importResolved 管线；原始文件名取自路径的文件名部分。
     */
    public Map<String, Object> importByPath(String projectId, Path file, String mode) throws Exception {
        String effMode = normalizeMode(mode);
        if (file == null || !Files.isRegularFile(file)) {
            throw new IllegalArgumentException("File not found: " + file);
        }
        Path name = file.getFileName();
        String originalName = sanitizeFileName(name == null ? null : name.toString(), "import.bin");
        return importResolved(projectId, file, originalName, effMode, "path=" + file);
    }

    private static String normalizeMode(String mode) {
        String effMode = (mode == null || mode.isBlank()) ? "append" : mode;
        if (!"append".equals(effMode) && !"replace".equals(effMode)) {
            throw new IllegalArgumentException("mode must be append or replace, got: " + effMode);
        }
        return effMode;
    }

    /**
     * 已定位到合法文件后的统一导入管线：解析项目 → 读 bytes → 按扩展名分流持久化
     * （pptx 走结构化页面 / 文本 / 音视频图片登记素材）。
     */
    private Map<String, Object> importResolved(String projectId, Path file, String originalName,
                                               String effMode, String sourceLabel) throws Exception {
        Map<String, Object> project = projectService.get(projectId);
        if (project == null) {
            throw new IllegalArgumentException("Project not found: " + projectId);
        }
        String lower = originalName.toLowerCase();
        byte[] bytes = Files.readAllBytes(file);

        Map<String, Object> out = new LinkedHashMap<>();
        if (endsWithAny(lower, DECK_EXTS)) {
            SlideImportService.ImportResult result = slideImportService.importPptx(projectId, bytes);
            project = projectService.saveWithRetry(projectId, fresh -> {
                SlideImportService.applyImportResult(fresh, result, effMode);
                return fresh;
            }, 3);
            out.put("kind", "slides");
            out.put("imported", result.slides().size());
            out.put("skipped", result.skipped());
            if (!result.palette().isEmpty()) out.put("palette", result.palette());
            if (result.aspect() != null) out.put("aspect", result.aspect());
            out.put("outline", buildSlidesOutline(result.slides()));
        } else if (endsWithAny(lower, TEXT_EXTS)) {
            String text = lower.endsWith(".docx")
                ? SlideExportService.extractDocxText(bytes)
                : new String(bytes, StandardCharsets.UTF_8);
            project.put("importedText", text);
            projectService.saveFresh(projectId, project);
            out.put("kind", "text");
            out.put("text", text);
        } else if (endsWithAny(lower, AUDIO_EXTS)) {
            registerAsset(project, projectId, originalName, bytes, "audioAssets", "audio", out);
            projectService.saveFresh(projectId, project);
        } else if (endsWithAny(lower, IMAGE_EXTS)) {
            registerAsset(project, projectId, originalName, bytes, "imageAssets", "image", out);
            projectService.saveFresh(projectId, project);
        } else if (endsWithAny(lower, VIDEO_EXTS)) {
            registerAsset(project, projectId, originalName, bytes, "videoAssets", "video", out);
            projectService.saveFresh(projectId, project);
        } else {
            throw new IllegalArgumentException("Unsupported file type: " + originalName
                + " (supported: " + supportedExtsHint() + ")");
        }

        log.info("[AigcFileImport] project={} {} name={} kind={}", projectId, sourceLabel, originalName, out.get("kind"));
        return out;
    }

    /**
     * 把一个暂存文件映射到对应的项目类型：
     * pptx/文本/图片 → slides；音频 → audio；视频 → video；类型不支持 → null。
     * fileId 非法或文件不存在时抛 IllegalArgumentException。
     */
    public ImportTarget resolveImportTarget(String fileId) throws IOException {
        if (fileId == null || fileId.isBlank() || !FILE_ID_PATTERN.matcher(fileId).matches()
                || fileId.contains("..")) {
            throw new IllegalArgumentException("Invalid fileId: " + fileId);
        }
        Path file = baseDir().resolve(fileId);
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("File not found for fileId: " + fileId);
        }
        String originalName = sanitizeFileName(readOriginalName(file, fileId), fileId);
        return resolveTargetForName(originalName);
    }

    /** 同 resolveImportTarget 语义，按磁盘路径判定；文件不存在时抛 IllegalArgumentException。 */
    public ImportTarget resolveImportTargetByPath(Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            throw new IllegalArgumentException("File not found: " + file);
        }
        Path name = file.getFileName();
        String originalName = sanitizeFileName(name == null ? null : name.toString(), "import.bin");
        return resolveTargetForName(originalName);
    }

    private ImportTarget resolveTargetForName(String originalName) {
        String lower = originalName.toLowerCase();
        String type;
        if (endsWithAny(lower, DECK_EXTS) || endsWithAny(lower, TEXT_EXTS) || endsWithAny(lower, IMAGE_EXTS)) {
            type = "slides";
        } else if (endsWithAny(lower, AUDIO_EXTS)) {
            type = "audio";
        } else if (endsWithAny(lower, VIDEO_EXTS)) {
            type = "video";
        } else {
            return null;
        }
        return new ImportTarget(type, stripExtension(originalName));
    }

    private static boolean endsWithAny(String lower, List<String> exts) {
        for (String e : exts) if (lower.endsWith(e)) return true;
        return false;
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name).trim();
        return base.isEmpty() ? name : base;
    }

    public static String supportedExtsHint() {
        List<String> all = new ArrayList<>();
        all.addAll(DECK_EXTS); all.addAll(TEXT_EXTS); all.addAll(AUDIO_EXTS); all.addAll(IMAGE_EXTS); all.addAll(VIDEO_EXTS);
        return String.join(" ", all);
    }

    /**
     * pptx 导入后的可读大纲（从已解析的 elements 抽文本，附带备注）。总长超过 cap 时截断。
     */
    private static String buildSlidesOutline(List<Map<String, Object>> slides) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < slides.size(); i++) {
            Map<String, Object> s = slides.get(i);
            sb.append("第 ").append(i + 1).append(" 页");
            List<String> texts = new ArrayList<>();
            if (s.get("elements") instanceof List<?> els) {
                for (Object e : els) {
                    if (e instanceof Map<?, ?> m && "text".equals(String.valueOf(m.get("type")))) {
                        Object t = m.get("text");
                        if (t != null && !String.valueOf(t).isBlank()) texts.add(String.valueOf(t).trim());
                    }
                }
            }
            sb.append(texts.isEmpty() ? "（无文本）" : "：" + String.join(" | ", texts));
            if (s.get("notes") instanceof String ns && !ns.isBlank()) {
                sb.append("  [备注: ").append(ns.trim()).append(']');
            }
            sb.append('\n');
        }
        String outline = sb.toString();
        int cap = 4000;
        if (outline.length() > cap) {
            outline = outline.substring(0, cap) + "\n…（大纲已截断）";
        }
        return outline;
    }

    public void registerAsset(Map<String, Object> project, String projectId, String originalName, byte[] bytes,
                              String assetsKey, String kind, Map<String, Object> out) throws Exception {
        String rel = slideExportService.persistArtifact(projectId, "assets/" + originalName, bytes);
        List<Map<String, Object>> assets = new ArrayList<>();
        if (project.get(assetsKey) instanceof List<?> existing) {
            for (Object a : existing) if (a instanceof Map<?, ?> m) assets.add((Map<String, Object>) m);
        }
        Map<String, Object> asset = new LinkedHashMap<>();
        asset.put("name", originalName);
        asset.put("path", rel);
        asset.put("importedAt", System.currentTimeMillis());
        assets.add(asset);
        project.put(assetsKey, assets);
        out.put("kind", kind);
        out.put("assetPath", rel);
    }

    private String readOriginalName(Path file, String fileId) {
        Path meta = file.resolveSibling(file.getFileName() + ".meta");
        if (Files.isRegularFile(meta)) {
            try {
                String first = Files.readAllLines(meta, StandardCharsets.UTF_8).stream()
                    .filter(l -> !l.isBlank()).findFirst().orElse("");
                if (!first.isBlank()) return first.trim();
            } catch (IOException e) {
                log.warn("[AigcFileImport] read meta failed for {}: {}", fileId, e.getMessage());
            }
        }
        return fileId;
    }

    /**
     * 清洗原始文件名，防路径穿越（写 assets/ 时）。
     * 取最后一段 + trim，空名、"." 与 ".." 回落到 fallback。
     */
    public static String sanitizeFileName(String name, String fallback) {
        if (name == null) return fallback;
        // 截掉 NUL 字节及其后的部分
        int nullIdx = name.indexOf('\u0000');
        if (nullIdx >= 0) name = name.substring(0, nullIdx);
        String n = name.replace('\\', '/');
        int idx = n.lastIndexOf('/');
        if (idx >= 0) n = n.substring(idx + 1);
        n = n.trim();
        if (n.isEmpty() || ".".equals(n) || "..".equals(n)) return fallback;
        return n;
    }

    /**
     * 直接对 pptx 字节做结构化导入，不走 fileId 暂存解析；mode 规范到 append|replace。
     */
    public Map<String, Object> importPptxBytes(String projectId, byte[] pptxBytes, String mode) throws Exception {
        String effMode = "replace".equals(mode) ? "replace" : "append";
        SlideImportService.ImportResult result = slideImportService.importPptx(projectId, pptxBytes);
        projectService.saveWithRetry(projectId, fresh -> {
            SlideImportService.applyImportResult(fresh, result, effMode);
            return fresh;
        }, 3);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("imported", result.slides().size());
        out.put("skipped", result.skipped());
        log.info("[AigcFileImport] corpus 分流 pptx project={} imported={} skipped={}", projectId, out.get("imported"), out.get("skipped"));
        return out;
    }
}
