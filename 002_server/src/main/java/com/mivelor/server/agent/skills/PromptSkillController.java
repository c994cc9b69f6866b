/*
 * Manages user prompt skills as directories on disk, each holding a SKILL.md, and exposes them
 * over REST. Every write endpoint validates the skill name through
 * SkillsLoader.resolveUserSkillDir and checks each derived path with resolveSkillEntry before any
 * IO. After changing files it calls skillsLoader.reload so the in-memory catalog matches the disk.
 * An update first copies the old SKILL.md into .versions, and a delete moves the whole directory
 * into .trash. Import unpacks the upload into a temporary staging directory, locates SKILL.md
 * there, copies the skill into the user directory and always removes the staging directory; export
 * writes the reverse layout. Failures come back as a map with success=false rather than an HTTP
 * error, except on export.
 */
package com.mivelor.server.agent.skills;

import com.aliyun.odps.agentic.skill.manifest.ManifestCatalog;
import com.aliyun.odps.agentic.skill.manifest.SkillManifest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Prompt skill 管理接口：新建、更新、删除、单 skill 启停、重载、导入导出。
 *
 * <p>写操作做用户输入校验与文件系统加固：
 * <ul>
 *   <li>name 经 {@link SkillsLoader#resolveUserSkillDir} 校验与归一化</li>
 *   <li>SKILL.md 与其它派生路径经 {@link SkillsLoader#requireUserSkillsPath} 复验（防越界）</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/prompt-skills")
public class PromptSkillController {
    private static final Logger log = LoggerFactory.getLogger(PromptSkillController.class);
    /**
     * Supplies the day part of trash folder names and archive file names, so same-day collisions
     * are resolved with numbered suffixes.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    // 上传文件、解压总量与导出内容的大小上限（20MB）
    private static final long MAX_ZIP_BYTES = 20L * 1024 * 1024;
    // 归档 / 各种机器文件，导出与导入时一律跳过
    private static final Set<String> EXPORT_SKIP_NAMES = Set.of("skills-visibility.json", ".DS_Store");
    /**
     * Matched against every path segment, not only the file's own directory, so anything anywhere
     * under one of these folders is skipped.
     */
    private static final Set<String> EXPORT_SKIP_DIRS = Set.of(".versions", ".trash", ".logs", "__MACOSX");

    /**
     * All name validation, path containment checks and catalog access go through this loader.
     */
    private final SkillsLoader skillsLoader;

    public PromptSkillController(SkillsLoader skillsLoader) {
        this.skillsLoader = skillsLoader;
    }

    @GetMapping
    public Map<String, Object> list() {
        ManifestCatalog.Snapshot snapshot = skillsLoader.snapshot();
        List<SkillManifest> promptSkills = snapshot.manifests().stream()
                .filter(SkillManifest::isPromptSkill)
                .toList();
        List<Map<String, Object>> items = promptSkills.stream().map(this::toDto).toList();
        // Counts only prompt skills whose source is exactly "PUBLIC", so it can differ from
        // publicDiscovered, which the snapshot computes separately.
        long publicEffective = promptSkills.stream().filter(m -> "PUBLIC".equals(m.getSource())).count();

        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("total", items.size());
        resp.put("skills", items);
        resp.put("userDir", String.valueOf(skillsLoader.getUserSkillsDir()));
        Path publicDir = skillsLoader.getPublicSkillsDir();
        // A missing public directory is sent as JSON null; String.valueOf alone would send the
        // text "null".
        resp.put("publicDir", publicDir != null ? String.valueOf(publicDir) : null);
        resp.put("publicDiscovered", snapshot.publicDiscoveredCount());
        resp.put("publicEffective", publicEffective);
        resp.put("publicShadowed", new ArrayList<>(snapshot.shadowedPublicSkillNames()));
        return resp;
    }

    @PostMapping
    public Map<String, Object> create(@RequestBody Map<String, String> body) {
        String name = body.get("name");
        String content = body.get("content");

        Map<String, Object> resp = new LinkedHashMap<>();
        // Blank or missing fields are rejected before any path is resolved, so nothing touches the
        // disk.
        if (name == null || name.isBlank()) {
            resp.put("success", false);
            resp.put("error", "缺少 name 参数");
            return resp;
        }
        if (content == null || content.isBlank()) {
            resp.put("success", false);
            resp.put("error", "缺少 content 参数");
            return resp;
        }

        try {
            // Rejected names throw IllegalArgumentException, which the catch below turns into an
            // error response.
            Path skillDir = skillsLoader.resolveUserSkillDir(name);
            // 在做任何文件 IO 前先校验全部派生路径（含 scripts/、assets/）
            Path skillFile = resolveSkillEntry(skillDir, "SKILL.md");
            Path scripts = resolveSkillEntry(skillDir, "scripts");
            Path references = resolveSkillEntry(skillDir, "references");
            Path assets = resolveSkillEntry(skillDir, "assets");
            // Existence is judged by SKILL.md rather than by the directory, so a directory left
            // without SKILL.md can be created into again.
            if (Files.exists(skillFile)) {
                resp.put("success", false);
                resp.put("error", "Skill '" + name + "' 已存在，请使用 PUT 更新");
                return resp;
            }
            // Directories are created before the file write, and reload runs only after the write
            // succeeds, so the catalog never sees a half-created skill.
            Files.createDirectories(skillDir);
            Files.createDirectories(scripts);
            Files.createDirectories(references);
            Files.createDirectories(assets);
            Files.writeString(skillFile, content, StandardCharsets.UTF_8);
            skillsLoader.reload();
            resp.put("success", true);
            resp.put("name", name);
            resp.put("path", skillDir.toString());
            log.info("[PromptSkillController] Created skill '{}' at {}", name, skillDir);
        } catch (IOException | IllegalArgumentException e) {
            resp.put("success", false);
            resp.put("error", "创建失败: " + e.getMessage());
        }
        return resp;
    }

    @PutMapping("/{name}")
    public Map<String, Object> update(@PathVariable String name, @RequestBody Map<String, String> body) {
        String content = body.get("content");
        Map<String, Object> resp = new LinkedHashMap<>();

        if (content == null || content.isBlank()) {
            resp.put("success", false);
            resp.put("error", "缺少 content 参数");
            return resp;
        }

        try {
            Path skillDir = skillsLoader.resolveUserSkillDir(name);
            Path skillFile = resolveSkillEntry(skillDir, "SKILL.md");
            // Update never creates a skill; a missing SKILL.md is reported as not existing.
            if (!Files.exists(skillFile)) {
                resp.put("success", false);
                resp.put("error", "Skill '" + name + "' 不存在");
                return resp;
            }
            // The archive step can throw, for example on a bad version string, and it runs before
            // the write, so SKILL.md stays unchanged when archiving fails.
            archiveCurrentVersion(skillDir, skillFile);
            Files.writeString(skillFile, content, StandardCharsets.UTF_8);
            skillsLoader.reload();
            resp.put("success", true);
            resp.put("name", name);
            log.info("[PromptSkillController] Updated skill '{}'", name);
        } catch (IOException | IllegalArgumentException e) {
            resp.put("success", false);
            resp.put("error", "更新失败: " + e.getMessage());
        }
        return resp;
    }

    @DeleteMapping("/{name}")
    public Map<String, Object> delete(@PathVariable String name) {
        Map<String, Object> resp = new LinkedHashMap<>();
        try {
            // name 经 resolveUserSkillDir 校验后，把整个目录移入 .trash
            Path skillDir = skillsLoader.resolveUserSkillDir(name);
            // Unlike update, this checks the directory itself, so a directory without SKILL.md can
            // still be trashed.
            if (!Files.exists(skillDir)) {
                resp.put("success", false);
                resp.put("error", "Skill '" + name + "' 不存在");
                return resp;
            }
            // The trash folder sits inside the user skills directory and is itself checked for
            // containment.
            Path trashDir = skillsLoader.requireUserSkillsPath(skillsLoader.getUserSkillsDir().resolve(".trash"));
            // The trash name is the skill name plus the date; a numbered suffix is added when
            // that path already exists, so deleting the same name twice on one day still works.
            String trashBase = name + "_" + LocalDate.now().format(DATE_FMT);
            Path target = skillsLoader.requireUserSkillsPath(trashDir.resolve(trashBase));
            // If the base name and base_1 both exist, the loop ends on base_2. Each candidate is
            // checked again before use.
            for (int n = 1; Files.exists(target); n++) {
                target = skillsLoader.requireUserSkillsPath(trashDir.resolve(trashBase + "_" + n));
            }
            // The trash folder is created lazily. Files.move is called without REPLACE_EXISTING,
            // so it depends on the loop above having found a free target.
            Files.createDirectories(trashDir);
            Files.move(skillDir, target);
            skillsLoader.reload();
            resp.put("success", true);
            resp.put("name", name);
            resp.put("trashedTo", target.toString());
            log.info("[PromptSkillController] Deleted (trashed) skill '{}' -> {}", name, target);
        } catch (IOException | IllegalArgumentException e) {
            resp.put("success", false);
            resp.put("error", "删除失败: " + e.getMessage());
        }
        return resp;
    }

    @GetMapping("/{name}/versions")
    public Map<String, Object> versions(@PathVariable String name) {
        Map<String, Object> resp = new LinkedHashMap<>();
        List<Map<String, Object>> versions = new ArrayList<>();
        try {
            // .versions is resolved through resolveSkillEntry, so a name that fails validation or
            // a path that leaves the skill directory makes the whole request fail.
            Path versionsDir = resolveSkillEntry(skillsLoader.resolveUserSkillDir(name), ".versions");
            // A skill that has never been updated has no .versions folder and gets an empty list
            // with success=true.
            if (Files.isDirectory(versionsDir)) {
                try (var stream = Files.list(versionsDir)) {
                    // Paths in one folder sort by file name, so the list is in lexicographic order
                    // of the archive names.
                    for (Path p : stream.filter(candidate -> candidate.getFileName().toString().endsWith(".md"))
                            .sorted()
                            .toList()) {
                        // Each archive file is re-checked before its size is read. One entry that
                        // fails the check aborts the listing with an error.
                        Path safeFile = resolveSkillEntry(versionsDir, p.getFileName().toString());
                        Map<String, Object> v = new LinkedHashMap<>();
                        v.put("file", p.getFileName().toString());
                        v.put("size", Files.size(safeFile));
                        versions.add(v);
                    }
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            resp.put("success", false);
            resp.put("error", "读取版本历史失败: " + e.getMessage());
            return resp;
        }
        resp.put("success", true);
        resp.put("name", name);
        resp.put("versions", versions);
        resp.put("total", versions.size());
        return resp;
    }

    @PostMapping("/{name}/session-activate")
    public Map<String, Object> sessionActivate(@PathVariable String name,
                                                @RequestParam String sessionId,
                                                @RequestParam(defaultValue = "true") boolean enabled) {
        // The name and sessionId go to the loader as given. The response only echoes the request
        // and reports success.
        skillsLoader.setSessionEnabled(sessionId, name, enabled);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("name", name);
        resp.put("sessionId", sessionId);
        resp.put("enabled", enabled);
        return resp;
    }

    @PostMapping("/{name}/toggle-visibility")
    public Map<String, Object> toggleVisibility(@PathVariable String name,
                                                 @RequestParam boolean visible) {
        // Sets the persistent enabled flag that toDto later reports as "visible".
        skillsLoader.setEnabled(name, visible);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("name", name);
        resp.put("visible", visible);
        return resp;
    }

    @PostMapping("/reload")
    public Map<String, Object> reload() {
        // total is whatever reload returns, while promptSkillCount counts only the prompt skills
        // listed afterwards, so the two can differ.
        int total = skillsLoader.reload();
        List<SkillManifest> promptSkills = skillsLoader.listPromptSkills();

        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("total", total);
        resp.put("promptSkillCount", promptSkills.size());
        return resp;
    }

    /**
     * 把一个 skill 目录打成 zip，供下载导出。
     *
     * <p>只接受用户 skill（{@link SkillsLoader#resolveUserSkillDir} 过滤非法名、路径越界）。
     * zip 内顶层即为 skill 目录名，与导入约定互逆，导出的包可直接再导入。
     */
    @GetMapping("/{name}/export")
    public ResponseEntity<byte[]> export(@PathVariable String name) {
        try {
            Path dir = skillsLoader.resolveUserSkillDir(name);
            // Answers 404 unless both the directory and its SKILL.md exist.
            if (!Files.isDirectory(dir) || !Files.exists(resolveSkillEntry(dir, "SKILL.md"))) {
                return ResponseEntity.notFound().build();
            }
            // The archive is built fully in memory; zipSkillDirectory caps the summed file sizes
            // at MAX_ZIP_BYTES.
            byte[] zip = zipSkillDirectory(dir, name);
            return ResponseEntity.ok()
                    .header("Content-Disposition", "attachment; filename=\"" + name + ".zip\"")
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .body(zip);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(403).build();
        } catch (IOException e) {
            log.warn("[PromptSkillController] export failed for '{}': {}", name, e.getMessage());
            return ResponseEntity.status(500).build();
        }
    }

    /**
     * 导入 skill zip。
     *
     * <p>zip 根直接是 SKILL.md + scripts/... 时，name 取 zip 文件名去 .zip 后缀；
     * 否则取第一个含 SKILL.md 的子目录，name 取该目录名。name 非法时导入失败。
     * 已存在时 overwrite=true 才覆盖（先删后写），否则返回 conflict。
     */
    @PostMapping("/import")
    public Map<String, Object> importSkill(@RequestParam("file") MultipartFile file,
                                            @RequestParam(value = "overwrite", defaultValue = "false") boolean overwrite) {
        Map<String, Object> resp = new LinkedHashMap<>();
        String filename = file.getOriginalFilename();
        // The extension test is case-insensitive, so "a.ZIP" is accepted.
        if (file.isEmpty() || filename == null || !filename.toLowerCase().endsWith(".zip")) {
            resp.put("success", false);
            resp.put("error", "请上传 .zip 文件");
            return resp;
        }
        // This limits only the uploaded, compressed size; extractZip applies the same limit again
        // to the decompressed bytes.
        if (file.getSize() > MAX_ZIP_BYTES) {
            resp.put("success", false);
            resp.put("error", "文件过大（上限 20MB）");
            return resp;
        }

        Path staging = null;
        try {
            // 先全量解压到 staging 临时目录，确定 name 后再落盘
            staging = Files.createTempDirectory("prompt-skill-import-");
            extractZip(file, staging);

            // Returns null both when no SKILL.md is found and when the derived name is invalid, so
            // one message covers both cases.
            SkillSource source = resolveSkillSource(staging, filename);
            if (source == null) {
                resp.put("success", false);
                resp.put("error", "zip 中未找到有效的 SKILL.md，或 skill 名称非法");
                return resp;
            }
            Path target = skillsLoader.resolveUserSkillDir(source.name());
            if (Files.exists(target)) {
                if (!overwrite) {
                    resp.put("success", false);
                    resp.put("conflict", true);
                    resp.put("name", source.name());
                    return resp;
                }
                // With overwrite=true the existing skill directory is removed before the copy.
                deleteRecursively(target);
            }
            // Ensures the user skills root exists before the first import into it.
            Files.createDirectories(target.getParent());
            copyDir(source.dir(), target);
            int total = skillsLoader.reload();

            resp.put("success", true);
            resp.put("name", source.name());
            resp.put("total", total);
            log.info("[PromptSkillController] Imported skill '{}' -> {}", source.name(), target);
        } catch (IOException | IllegalArgumentException e) {
            resp.put("success", false);
            resp.put("error", "导入失败: " + e.getMessage());
            log.warn("[PromptSkillController] import failed: {}", e.getMessage());
        } finally {
            if (staging != null) {
                deleteQuietly(staging);
            }
        }
        return resp;
    }

    // ==================== 导入解析 ====================

    /** staging 内定位到的 skill 源：目录与 skill name。 */
    private record SkillSource(Path dir, String name) {}

    /**
     * A SKILL.md at the staging root takes priority over any subdirectory.
     */
    private SkillSource resolveSkillSource(Path staging, String zipFilename) throws IOException {
        if (Files.exists(staging.resolve("SKILL.md"))) {
            // zip 内是裸 skill 文件：用 zip 文件名去 .zip 作 skill name
            String stem = zipFilename.replaceAll("(?i)\\.zip$", "");
            String name = sanitizeSkillName(stem);
            return name == null ? null : new SkillSource(staging, name);
        }
        // 找第一个含 SKILL.md 的子目录
        try (var top = Files.list(staging)) {
            // __MACOSX folders are excluded so archive metadata directories cannot be picked as
            // the skill.
            List<Path> dirs = top.filter(entry -> Files.isDirectory(entry))
                    .filter(p -> !"__MACOSX".equals(p.getFileName().toString()))
                    .toList();
            // Files.list gives no defined order, so with several candidate folders the one picked
            // depends on the listing order.
            for (Path d : dirs) {
                if (Files.exists(d.resolve("SKILL.md"))) {
                    String name = sanitizeSkillName(d.getFileName().toString());
                    // Returns on the first folder that has a SKILL.md, even when its name is
                    // invalid; later folders are not tried.
                    return name == null ? null : new SkillSource(d, name);
                }
            }
        }
        return null;
    }

    /** 用 {@link SkillsLoader#resolveUserSkillDir} 校验 name 合法性，非法返回 null。 */
    private String sanitizeSkillName(String raw) {
        // The resolved directory is thrown away; resolveUserSkillDir only serves as the validity
        // test, and the trimmed text is returned.
        if (raw == null) return null;
        String name = raw.trim();
        try {
            skillsLoader.resolveUserSkillDir(name);
            return name;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Path resolveSkillEntry(Path dir, String relative) {
        // Path.startsWith compares whole segments, so "../other/SKILL.md" normalizes outside dir
        // and throws, while a sibling such as "dir2" does not pass as inside "dir".
        Path normalized = dir.resolve(relative).toAbsolutePath().normalize();
        if (!normalized.startsWith(dir.toAbsolutePath().normalize())) {
            throw new IllegalArgumentException("路径超出 skill 目录");
        }
        // The path returned by requireUserSkillsPath is checked against the same prefix again, and
        // that returned path is the one callers use.
        Path real = skillsLoader.requireUserSkillsPath(normalized);
        if (!real.startsWith(dir.toAbsolutePath().normalize())) {
            throw new IllegalArgumentException("路径链接超出 skill 目录");
        }
        return real;
    }

    /**
     * 把 skill 目录打成 zip，条目路径加 {@code name/} 前缀、跳过归档与机器文件、设内容总量上限。
     */
    private byte[] zipSkillDirectory(Path dir, String name) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // written sums the sizes of the files added so far. With three 8MB files, the third brings
        // it to 24MB and the export fails before that entry is written.
        long written = 0;
        try (ZipOutputStream zos = new ZipOutputStream(baos);
             var walk = Files.walk(dir)) {
            List<Path> files = walk.filter(entry -> Files.isRegularFile(entry))
                    .filter(file -> !isJunkPath(dir, file))
                    .sorted()
                    .toList();
            for (Path p : files) {
                Path safeFile = resolveSkillEntry(dir, dir.relativize(p).toString());
                long size = Files.size(safeFile);
                written += size;
                if (written > MAX_ZIP_BYTES) {
                    throw new IOException("skill 内容超过 20MB 上限");
                }
                // Zip entries need forward slashes, so any platform backslash separators are
                // converted.
                String rel = dir.relativize(p).toString().replace('\\', '/');
                // The name/ prefix gives the layout that resolveSkillSource's subdirectory branch
                // expects, so an exported zip can be imported again.
                zos.putNextEntry(new ZipEntry(name + "/" + rel));
                Files.copy(safeFile, zos);
                zos.closeEntry();
            }
        }
        return baos.toByteArray();
    }

    /** 判定文件是否为应跳过的归档 / 机器文件（按文件名或任一目录段匹配）。 */
    private boolean isJunkPath(Path root, Path file) {
        // Path iteration includes the file's own name, so "a/.versions/x.md" is skipped because of
        // its .versions segment.
        if (EXPORT_SKIP_NAMES.contains(file.getFileName().toString())) return true;
        for (Path seg : root.relativize(file)) {
            if (EXPORT_SKIP_DIRS.contains(seg.toString())) return true;
        }
        return false;
    }

    /** 解压 zip 到 destRoot，严格防 zip slip（entry 规范化后必须在 destRoot 内）。 */
    private void extractZip(MultipartFile file, Path destRoot) throws IOException {
        // Entry paths are normalized against this root so "../" components are caught before
        // anything is written.
        Path destNorm = destRoot.normalize();
        long total = 0;
        try (ZipInputStream zis = new ZipInputStream(file.getInputStream())) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                Path resolved = destNorm.resolve(entry.getName()).normalize();
                // An entry such as "../../x" normalizes outside destNorm and aborts the whole
                // import with an IOException.
                if (!resolved.startsWith(destNorm)) {
                    throw new IOException("非法的 zip 条目（zip slip）: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(resolved);
                } else {
                    // Parents are created here because archives may leave out explicit directory
                    // entries.
                    Files.createDirectories(resolved.getParent());
                    try (OutputStream os = Files.newOutputStream(resolved)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = zis.read(buf)) != -1) {
                            // total counts decompressed bytes across all entries, so many small
                            // files still hit the 20MB limit together.
                            total += n;
                            if (total > MAX_ZIP_BYTES) {
                                throw new IOException("解压内容超过 20MB 上限");
                            }
                            os.write(buf, 0, n);
                        }
                    }
                }
                // Closing each entry positions the stream at the next one for getNextEntry.
                zis.closeEntry();
            }
        }
    }

    /** 把 src 目录递归复制到 dest，跳过归档文件，复用 resolveSkillEntry 校验。 */
    private void copyDir(Path src, Path dest) throws IOException {
        // The walk includes src itself; its relative path is empty, so it resolves to dest, and
        // dest gets created as a directory.
        try (var walk = Files.walk(src)) {
            for (Path p : walk.toList()) {
                // Because every path segment is checked, files under a skipped folder are each
                // skipped as well, not just the folder.
                if (isJunkPath(src, p)) continue;
                // Each destination path goes through resolveSkillEntry, so archived names cannot
                // write outside the target skill.
                Path target = resolveSkillEntry(dest, src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    // Replacing lets a copy land on files that already exist at the destination.
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void deleteRecursively(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when
            // its turn comes. Errors on single entries are swallowed and the walk continues.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                }
            });
        }
    }

    /**
     * Used for staging cleanup, where any failure must not replace the import's real result.
     */
    private void deleteQuietly(Path dir) {
        try {
            deleteRecursively(dir);
        } catch (IOException ignored) {
        }
    }

    // ==================== 版本历史辅助 ====================

    /** 把 SKILL.md 当前内容备份到 .versions/，命名为 版本号_日期.md */
    private void archiveCurrentVersion(Path skillDir, Path skillFile) throws IOException {
        // .versions is resolved before reading so an escaping path fails before any work is done.
        Path versionsDir = resolveSkillEntry(skillDir, ".versions");
        // 提取 frontmatter 中的版本号
        String currentContent = Files.readString(skillFile, StandardCharsets.UTF_8);
        String version = extractVersion(currentContent);
        // Only letters, digits, '.', '_' and '-' are allowed, starting with a letter or digit.
        // "1.2.0" passes, but "../x" throws and the update reports a failure.
        if (!version.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) {
            throw new IllegalArgumentException("非法的 skill 版本号");
        }
        // Archives are named by version and day; a numbered suffix keeps a second update on the
        // same day with the same version from overwriting the earlier archive.
        String archiveDate = LocalDate.now().format(DATE_FMT);
        // Version 1.2.0 archives as "1.2.0_" plus the day plus ".md". A second archive that day
        // becomes the same name with "_1" before ".md".
        Path archive = resolveSkillEntry(versionsDir, version + "_" + archiveDate + ".md");
        for (int n = 1; Files.exists(archive); n++) {
            archive = resolveSkillEntry(versionsDir, version + "_" + archiveDate + "_" + n + ".md");
        }
        Files.createDirectories(versionsDir);
        Files.writeString(archive, currentContent, StandardCharsets.UTF_8);
    }

    private String extractVersion(String content) {
        // Only a block opening at the very first character counts as frontmatter.
        if (content.startsWith("---")) {
            // Searching from index 3 skips the opening marker; indexOf returns -1 when there is no
            // closing "\n---", so the check below falls through to "unknown".
            int end = content.indexOf("\n---", 3);
            if (end > 0) {
                String frontmatter = content.substring(3, end);
                for (String line : frontmatter.split("\n")) {
                    // Trimming also drops a trailing '\r', so CRLF files parse like LF files.
                    String trimmed = line.trim();
                    if (trimmed.startsWith("version:")) {
                        // The first "version:" line wins and all quote characters are removed, so
                        // version: "2.1" yields 2.1.
                        return trimmed.substring("version:".length()).trim()
                                .replace("\"", "").replace("'", "");
                    }
                }
            }
        }
        // The fallback also passes the filename check in archiveCurrentVersion, so skills with no
        // version still archive.
        return "unknown";
    }

    private Map<String, Object> toDto(SkillManifest m) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("name", m.getName());
        dto.put("description", m.getDescription());
        dto.put("version", m.getVersion());
        dto.put("source", m.getSource());
        dto.put("sourcePath", m.getSourcePath());
        // The manifest's enabled flag is reported as "visible", matching the toggle-visibility
        // endpoint.
        dto.put("visible", m.isEnabled());
        dto.put("implementation", m.getImplementation());
        // requires and composedWith are left out entirely, not sent as null, when the manifest has
        // none.
        if (m.getRequires() != null) {
            dto.put("requires", m.getRequires());
        }
        if (m.getComposedWith() != null) {
            dto.put("composedWith", m.getComposedWith());
        }
        return dto;
    }
}
