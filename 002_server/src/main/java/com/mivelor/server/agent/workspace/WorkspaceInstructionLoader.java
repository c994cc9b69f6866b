/*
 * Validates a user-supplied workspace directory and finds project instruction text for it. load
 * normalizes the path, requires an existing directory, and rejects it when LocalPathGuard flags
 * either the normalized path or its link-resolved real path. loadInstructions then searches that
 * directory and its parents for the first non-blank candidate file, which readBounded reads with
 * an 8 KiB cap cut at a UTF-8 character boundary.
 */
package com.mivelor.server.agent.workspace;

import com.mivelor.server.filebrowser.LocalPathGuard;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 工作空间路径校验 + 项目上下文自动加载。load(path) 对用户输入的工作空间路径做校验(存在性 + 目录 + 敏感路径 walk)
 */
@Service
public class WorkspaceInstructionLoader {

    private static final Logger log = LoggerFactory.getLogger(WorkspaceInstructionLoader.class);

    static final int MAX_FILE_BYTES = 8 * 1024;

    /**
     * Levels 0 to 2 cover the directory itself and at most two parents.
     */
    static final int MAX_ANCESTOR_LEVELS = 3;

    /**
     * Tried in this order at each level; the first readable, non-blank file wins.
     */
    private static final List<String> CANDIDATES = List.of("README.md", "readme.md", "AGENTS.md", "agents.md");

    public record WorkspaceSnapshot(String canonicalPath, String instructions) {
    }

    public WorkspaceSnapshot load(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            throw new IllegalArgumentException("workspace path is blank");
        }
        Path dir;
        try {
            // Relative input resolves against the process working directory, and path syntax
            // errors are rethrown as IllegalArgumentException.
            dir = Path.of(rawPath.trim()).toAbsolutePath().normalize();
        } catch (Exception e) {
            throw new IllegalArgumentException("workspace path is not a valid path: " + rawPath);
        }
        if (!Files.isDirectory(dir)) {
            throw new IllegalArgumentException("workspace path is not an existing directory: " + rawPath);
        }
        if (LocalPathGuard.isSensitiveForAiPath(dir.toString())) {
            throw new IllegalArgumentException("workspace path is in a sensitive location: " + rawPath);
        }
        try {
            Path realDir = dir.toRealPath();
            // The real path differs only when a link is involved; a path that cannot be resolved
            // is rejected as well.
            if (!realDir.equals(dir) && LocalPathGuard.isSensitiveForAiPath(realDir.toString())) {
                throw new IllegalArgumentException("workspace path resolves to a sensitive location: " + rawPath);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("workspace path cannot be resolved: " + rawPath);
        }
        String instructions = loadInstructions(dir);
        log.info("[Workspace] loaded workspace: path={}, instructions={} bytes", dir,
                instructions != null ? instructions.getBytes(java.nio.charset.StandardCharsets.UTF_8).length : 0);
        // The normalized path is returned, not the real path.
        return new WorkspaceSnapshot(dir.toString(), instructions);
    }

    private String loadInstructions(Path dir) {
        Path current = dir;
        for (int level = 0; level < MAX_ANCESTOR_LEVELS && current != null; level++, current = current.getParent()) {
            for (String name : CANDIDATES) {
                Path candidate = current.resolve(name);
                if (Files.isRegularFile(candidate) && Files.isReadable(candidate) && !isResolvedSensitive(candidate)) {
                    String text = readBounded(candidate);
                    if (text != null && !text.isBlank()) {
                        // Ancestor content carries its source path so its origin stays visible in
                        // the text.
                        if (level > 0) {
                            text = "[from ancestor: " + candidate + "]\n" + text;
                        }
                        return text;
                    }
                }
            }
        }
        return null;
    }

    private boolean isResolvedSensitive(Path candidate) {
        try {
            Path real = candidate.toRealPath();
            // A candidate reached without any link is accepted here; only a link target is checked
            // against LocalPathGuard.
            if (real.equals(candidate) || !LocalPathGuard.isSensitiveForAiPath(real.toString())) {
                return false;
            }
            log.warn("[Workspace] instruction candidate resolves into sensitive location, skipped: {}", candidate);
            return true;
        } catch (IOException e) {
            log.warn("[Workspace] instruction candidate cannot be resolved, skipped: {} ({})", candidate,
                    e.getMessage());
            return true;
        }
    }

    private String readBounded(Path file) {
        try {
            long total = Files.size(file);
            byte[] raw;
            try (InputStream in = Files.newInputStream(file)) {
                // Reading one byte past the cap shows whether content was cut, and Files.size
                // above supplies the total for the notice.
                raw = in.readNBytes(MAX_FILE_BYTES + 1);
            }
            int safeEnd = utf8SafeEnd(raw, Math.min(raw.length, MAX_FILE_BYTES));
            String text = new String(raw, 0, safeEnd, StandardCharsets.UTF_8);
            if (total > MAX_FILE_BYTES) {
                text += "\n[... truncated, " + total + " bytes total]";
            }
            return text;
        } catch (IOException e) {
            log.warn("[Workspace] failed to read instruction file {}: {}", file, e.getMessage());
            return null;
        }
    }

    /**
     * Returns the largest end not above limit that does not split a UTF-8 sequence. It walks back
     * over at most three continuation bytes (10xxxxxx) to a lead byte, derives the sequence
     * length, and cuts before the lead if the sequence would run past end. Example: bytes 61 E4 B8
     * AD with limit 3 give i=1, need=3, 1+3>3, so the result is 1; with limit 4 the result is 4.
     */
    static int utf8SafeEnd(byte[] raw, int limit) {
        int end = Math.min(limit, raw.length);
        if (end == 0) {
            return 0;
        }
        int i = end - 1;
        int back = 0;
        while (i > 0 && back < 3 && (raw[i] & 0xC0) == 0x80) {
            i--;
            back++;
        }
        int lead = raw[i] & 0xFF;
        // A lead that is still a continuation byte, at index 0 or after three steps back, counts
        // as length 1 and is kept.
        int need = lead < 0x80 ? 1 : lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : (lead & 0xC0) == 0xC0 ? 2 : 1;
        return (i + need > end) ? i : end;
    }
}
