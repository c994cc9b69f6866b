/*
 * Previews and performs batch renames of files under a local root, with a journal file so an
 * interrupted run can be undone. plan derives each new name from the request mode, resolves old
 * and new paths under the root, and tags every operation with a status without touching the disk.
 * execute takes such a list and writes the journal. It then moves each non-skipped source to a
 * temporary name in its own directory, moves each temporary to its target, and deletes the
 * journal. Before any of this, execute calls recoverPendingJournals, which reads leftover
 * journals, moves files back to their old names and deletes those journals.
 */
package com.mivelor.server.filebrowser;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 批量重命名服务(含崩溃安全日志)。
 *
 * 两阶段重命名：
 * 1. 执行前写入 journal(崩溃安全恢复的前提)；
 * 2. Phase 1: src → temp(失败回滚全部)；
 * 3. Phase 2: temp → final；
 * 4. 结束后删除 journal。
 *
 * 预览无状态(不写 journal)。
 */
@Service
public class BatchRenameService {

    private static final Logger log = LoggerFactory.getLogger(BatchRenameService.class);

    /** 崩溃安全：journal 目录(默认 ${maxquery.data.dir}/local-fs-rename-journal)。 */
    @Value("${maxquery.data.dir:${user.home}/.maxquery}")
    private String dataDir;

    /**
     * When set, journalDir returns this instead of the location built from dataDir.
     */
    private Path journalDirOverride; // 由 withJournalDir 设置

    /**
     * The same instance writes journals in writeJournal and parses them in recoverPendingJournals.
     */
    private static final ObjectMapper JOURNAL_MAPPER = new ObjectMapper();

    // ==================== Journal Data Model ====================

    /** 执行前的崩溃安全日志：包含完整操作计划，执行结束后删除。 */
    record Journal(String id, String rootId, String tempPrefix,
                   List<PlanOperation> operations, long createdAt) {}

    // ==================== Request / Result ====================

    public enum Mode { REPLACE_TEXT, ADD_TEXT, FORMAT }

    /**
     * path is relative to the root and uses '/' separators; its parent part is kept and only the
     * last segment is renamed.
     */
    public record RenameItem(String path, long version) {}

    /**
     * generateNewName reads only the fields of the chosen mode; startIndex seeds the sequence
     * number, which plan advances once per item in FORMAT mode.
     */
    public record PlanRequest(
            String rootId,
            List<RenameItem> items,
            Mode mode,
            // REPLACE_TEXT
            String findText,
            String replaceText,
            boolean caseSensitive,
            // ADD_TEXT
            String addText,
            boolean isPrefix,
            // FORMAT
            String baseName,
            String format,
            int startIndex,
            int padDigits
    ) {}

    /**
     * plan gives each operation one status; RESERVED_NAME is checked last and overrides whatever
     * was set before it, and execute passes over NO_CHANGE entries.
     */
    public record PlanOperation(String oldPath, String newPath, String oldName, String newName, String status) {
        // status: OK / NO_CHANGE / PATH_REJECTED / BATCH_CONFLICT / TARGET_EXISTS / RESERVED_NAME
    }

    /**
     * canExecute is true only when errors is empty; NO_CHANGE entries add no error, so a list of
     * unchanged items can still execute.
     */
    public record PlanResponse(List<PlanOperation> operations, boolean canExecute, List<String> errors) {}

    /**
     * failed is the size of the error list, except after a Phase 1 failure, where it is the whole
     * operation count.
     */
    public record ExecuteResponse(int renamed, int failed, List<String> errors) {}

    // ==================== Preview ====================

    public PlanResponse plan(PlanRequest request) {
        // Items are walked in order, so the result keeps the request's order; execute and the
        // journal later rely on that order when they name temp files by index.
        List<PlanOperation> ops = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // Every new path is recorded, rejected and unchanged ones included, so a later item aiming
        // at the same path, e.g. a file renamed to an unchanged file's name, gets BATCH_CONFLICT.
        Set<String> newPaths = new HashSet<>();

        int index = request.startIndex();
        for (int i = 0; i < request.items().size(); i++) {
            RenameItem item = request.items().get(i);
            String oldName = Path.of(item.path()).getFileName().toString();
            String newName = generateNewName(oldName, request, index);
            // Parent is everything before the last '/': "docs/a.txt" gives "docs", while "a.txt"
            // gives "" and newPath is then just newName.
            String parent = item.path().contains("/") ? item.path().substring(0, item.path().lastIndexOf('/')) : "";
            String newPath = parent.isEmpty() ? newName : parent + "/" + newName;

            String status = "OK";
            boolean pathRejected = false;
            Path dst = null;
            // 与执行阶段一致：canonicalize 失败的条目标记为 PATH_REJECTED，
            // 目标存在性按 canonicalize 后的路径判断。
            try {
                // The old path is canonicalized only to see whether it throws; its result is
                // dropped, while dst is kept for the existence check.
                LocalPathGuard.canonicalize(LocalFsSourceAdapter.joinUnderRoot(request.rootId(), item.path()));
                dst = LocalPathGuard.canonicalize(LocalFsSourceAdapter.joinUnderRoot(request.rootId(), newPath));
            } catch (SecurityException e) {
                pathRejected = true;
                errors.add("Path rejected: " + item.path() + " → " + newPath + ": " + e.getMessage());
            }
            if (pathRejected) {
                status = "PATH_REJECTED";
            } else if (newName.equals(oldName)) {
                status = "NO_CHANGE";
            } else if (newPaths.contains(newPath)) {
                status = "BATCH_CONFLICT";
                errors.add("Duplicate target: " + newPath);
            } else if (dst != null && Files.exists(dst)) {
                status = "TARGET_EXISTS";
                errors.add("Target exists: " + newPath);
            }
            // Windows 保留名——检查 name 的 stem(含最后一个点之前的完整段)
            String stem = newName.contains(".") ? newName.substring(0, newName.lastIndexOf('.')) : newName;
            if (isWindowsReserved(stem)) {
                status = "RESERVED_NAME";
                errors.add("Reserved name (Windows): " + stem);
            }

            newPaths.add(newPath);
            ops.add(new PlanOperation(item.path(), newPath, oldName, newName, status));

            // Every entry uses up its sequence number, an unchanged one too: it already holds that
            // numbered name, so the next entry must not be given it again.
            if (request.mode() == Mode.FORMAT) {
                index++;
            }
        }

        return new PlanResponse(ops, errors.isEmpty(), errors);
    }

    // ==================== Execute ====================

    public ExecuteResponse execute(String rootId, List<PlanOperation> operations) {
        // 执行前恢复前次崩溃遗留的 journal；60 秒内修改过的 journal 可能属在途执行，保留。
        recoverPendingJournals(60000);

        // The random suffix keeps temp names of one run apart from another's; the same string
        // becomes the journal id, so recovery can rebuild each temp name as prefix-index.
        String tempPrefix = ".maxquery-rename-" + UUID.randomUUID().toString().substring(0, 8);

        // 预计算
        List<Path> tempPaths = new ArrayList<>();
        List<Path> finalPaths = new ArrayList<>();
        List<Path> srcPaths = new ArrayList<>();
        // The four lists stay parallel to operations, one slot per operation, with nulls and
        // skipped=true for NO_CHANGE or rejected entries, so index i means the same operation in
        // both phases and in the journal.
        List<Boolean> skipped = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        int renamed = 0;

        for (PlanOperation op : operations) {
            if ("NO_CHANGE".equals(op.status())) {
                tempPaths.add(null); finalPaths.add(null); srcPaths.add(null); skipped.add(true);
                continue;
            }
            try {
                // Paths are resolved again here; a SecurityException skips only this entry and
                // records an error, and the other entries still run.
                Path src = LocalPathGuard.canonicalize(LocalFsSourceAdapter.joinUnderRoot(rootId, op.oldPath()));
                Path dst = LocalPathGuard.canonicalize(LocalFsSourceAdapter.joinUnderRoot(rootId, op.newPath()));
                srcPaths.add(src); finalPaths.add(dst);
                tempPaths.add(null); // will compute in phase 1
                skipped.add(false);
            } catch (SecurityException e) {
                errors.add("Path rejected: " + op.oldPath() + " → " + op.newPath() + ": " + e.getMessage());
                tempPaths.add(null); finalPaths.add(null); srcPaths.add(null); skipped.add(true);
            }
        }

        // 预写 journal(崩溃安全)——Phase 1 开始前，无论是否真的移动了文件都写
        String journalId = writeJournal(rootId, tempPrefix, operations);

        // Phase 1: src → temp
        for (int i = 0; i < operations.size(); i++) {
            if (skipped.get(i)) continue;
            Path src = srcPaths.get(i);
            // The temp sits in the source's own directory and is named by operation index: index 3
            // becomes tempPrefix + "-3", the same name recovery computes from the journal.
            Path temp = src.getParent().resolve(tempPrefix + "-" + i);
            try {
                Files.move(src, temp);
                tempPaths.set(i, temp);
            } catch (IOException e) {
                errors.add("Phase 1 failed: " + operations.get(i).oldPath() + ": " + e.getMessage());
                // Any Phase 1 failure moves back every file already moved before returning, and
                // the response then counts every operation as failed.
                rollback(tempPaths, srcPaths);
                // 回滚后删除 journal
                deleteJournal(journalId);
                return new ExecuteResponse(0, operations.size(), errors);
            }
        }

        // Phase 2: temp → final
        for (int i = 0; i < operations.size(); i++) {
            if (skipped.get(i)) continue;
            Path temp = tempPaths.get(i);
            Path finalP = finalPaths.get(i);
            // After a completed Phase 1 both are non-null for every non-skipped entry, since Phase
            // 1 returns early on any failure.
            if (temp != null && finalP != null) {
                try {
                    // No REPLACE_EXISTING option is passed, so a move onto an existing target
                    // throws; the file is then moved back to its source name and not counted as
                    // renamed.
                    Files.move(temp, finalP);
                    renamed++;
                } catch (IOException e) {
                    errors.add("Phase 2 failed: " + operations.get(i).newPath() + ": " + e.getMessage());
                    // 尝试移回原位置，避免文件孤立在 temp 名
                    try { Files.move(temp, srcPaths.get(i)); } catch (IOException ignore) {}
                }
            }
        }

        // 执行完成——删除 journal
        deleteJournal(journalId);

        log.info("Batch rename: {} succeeded, {} failed", renamed, errors.size());
        return new ExecuteResponse(renamed, errors.size(), errors);
    }

    /** 回滚 Phase 1 的所有 temp move。 */
    private void rollback(List<Path> tempPaths, List<Path> srcPaths) {
        // Walks backwards so the latest move is undone first; null temps mark entries never moved,
        // and a failed move back is only logged, leaving that file under its temp name.
        for (int i = tempPaths.size() - 1; i >= 0; i--) {
            Path temp = tempPaths.get(i);
            if (temp != null) {
                try {
                    Files.move(temp, srcPaths.get(i));
                } catch (IOException e) {
                    log.warn("Rollback failed: {} → {}: {}", temp, srcPaths.get(i), e.getMessage());
                }
            }
        }
    }

    // ==================== Name Generation ====================

    private String generateNewName(String oldName, PlanRequest req, int index) {
        // 取 stem(最后一个点之前的完整段)和 ext(最后一个点起)
        String stem = oldName.contains(".") ? oldName.substring(0, oldName.lastIndexOf('.')) : oldName;
        // ext starts at the last dot, so "a.tar.gz" splits into "a.tar" and ".gz" and a name
        // without a dot gets an empty ext; ".bashrc" gives an empty stem, so ADD_TEXT prefix "x"
        // yields "x.bashrc".
        String ext = oldName.contains(".") ? oldName.substring(oldName.lastIndexOf('.')) : "";

        return switch (req.mode()) {
            case REPLACE_TEXT -> {
                // Case-sensitive mode uses literal String.replace; otherwise the find text is
                // quoted as a literal pattern with Unicode case folding, and quoteReplacement
                // keeps '$' or '\' in the replacement literal, so stem "Report" with find "report"
                // changes only when case-insensitive.
                String result = req.caseSensitive()
                        ? stem.replace(req.findText(), req.replaceText()) + ext
                        : Pattern.compile(Pattern.quote(req.findText()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                                .matcher(stem).replaceAll(Matcher.quoteReplacement(req.replaceText())) + ext;
                yield result;
            }
            case ADD_TEXT -> {
                String result = req.isPrefix()
                        ? req.addText() + stem + ext
                        : stem + req.addText() + ext;
                yield result;
            }
            case FORMAT -> {
                // FORMAT 模式不用 stem：以 req.baseName() 为前缀加补零序号(padDigits 不足 1 时不补零)
                String numbered = String.format("%s%0" + Math.max(1, req.padDigits()) + "d", req.baseName(), index);
                yield numbered + ext;
            }
        };
    }

    // ==================== Journal ====================

    /** 替换 journal 目录。 */
    void withJournalDir(Path dir) {
        // Takes precedence over dataDir for every later journalDir call.
        this.journalDirOverride = dir;
    }

    private Path journalDir() {
        if (journalDirOverride != null) return journalDirOverride;
        // dataDir is null only when the field was not injected; the fallback then matches the
        // property's default of user.home plus /.maxquery.
        String base = dataDir != null ? dataDir : System.getProperty("user.home", ".") + "/.maxquery";
        return Paths.get(base, "local-fs-rename-journal");
    }

    /** 写入 journal(best-effort)。返回 journal id 用于后续删除。 */
    String writeJournal(String rootId, String tempPrefix, List<PlanOperation> ops) {
        // Failures are only logged and the id is still returned, so execute goes on without a
        // journal and the later delete finds no file.
        String id = tempPrefix; // 复用 tempPrefix 作为 journal id，方便关联
        try {
            Path dir = journalDir();
            Files.createDirectories(dir);
            Journal j = new Journal(id, rootId, tempPrefix, ops, System.currentTimeMillis());
            Files.writeString(dir.resolve(id + ".json"),
                    JOURNAL_MAPPER.writeValueAsString(j),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warn("Rename journal write failed (recovery best-effort disabled): {}", e.getMessage());
        }
        return id;
    }

    private void deleteJournal(String id) {
        if (id == null) return;
        try {
            Files.deleteIfExists(journalDir().resolve(id + ".json"));
        } catch (IOException e) {
            log.debug("Rename journal delete failed: {}", e.getMessage());
        }
    }

    /**
     * 崩溃恢复：扫描未完成的 journal，把已完成的 op 从目标名回退到原名，
     * 孤立的 temp 文件移回原名；处理后删除 journal。
     */
    void recoverPendingJournals() {
        // Age 0 turns off the recency skip, so every journal in the directory is processed.
        recoverPendingJournals(0L);
    }

    /** minAgeMs>0：跳过修改时间在 minAgeMs 内的 journal(可能是在途执行，非崩溃残留)。 */
    void recoverPendingJournals(long minAgeMs) {
        Path dir = journalDir();
        // Without the directory no journal was ever written, so there is nothing to heal.
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
            for (Path journalFile : stream) {
                if (minAgeMs > 0) {
                    try {
                        // With execute's 60000, a journal modified 30 s ago is left alone and one
                        // modified 90 s ago is healed; if the time can't be read, the journal is
                        // processed.
                        if (System.currentTimeMillis() - Files.getLastModifiedTime(journalFile).toMillis() < minAgeMs) {
                            continue; // 近期 journal 可能是在途 execute，保留不动
                        }
                    } catch (IOException ignore) {}
                }
                try {
                    Journal j = JOURNAL_MAPPER.readValue(journalFile.toFile(), Journal.class);
                    int healed = 0;
                    // i must be the index in the journaled list, since temps were named by it;
                    // NO_CHANGE entries keep their slots so the indices still line up.
                    List<PlanOperation> ops = j.operations() == null ? List.of() : j.operations();
                    for (int i = 0; i < ops.size(); i++) {
                        PlanOperation op = ops.get(i);
                        if ("NO_CHANGE".equals(op.status())) continue; // execute 不处理 NO_CHANGE 的条目
                        try {
                            Path src = LocalPathGuard.canonicalize(LocalFsSourceAdapter.joinUnderRoot(j.rootId(), op.oldPath()));
                            Path dst = LocalPathGuard.canonicalize(LocalFsSourceAdapter.joinUnderRoot(j.rootId(), op.newPath()));
                            Path temp = src.getParent().resolve(j.tempPrefix() + "-" + i);
                            // Target present and source absent means the op finished Phase 2, so
                            // it is moved back; otherwise a leftover temp means it stopped after
                            // Phase 1. An op that never moved matches neither branch and is left
                            // alone.
                            if (Files.exists(dst) && !Files.exists(src)) {
                                Files.move(dst, src); healed++;   // 此 op 已完成 Phase 2 → 回退到原名
                            } else if (Files.exists(temp)) {
                                Files.move(temp, src); healed++;  // 在途 → 孤立 temp 移回 src
                            }
                        } catch (Exception e) {
                            log.warn("Journal heal op failed ({} → {}): {}", op.oldPath(), op.newPath(), e.getMessage());
                        }
                    }
                    log.info("Recovered rename journal {}: {} ops healed", j.id(), healed);
                } catch (Exception e) {
                    log.warn("Rename journal unreadable, discarding: {} ({})", journalFile.getFileName(), e.getMessage());
                } finally {
                    // The journal is deleted whether healing worked, partly failed or the file
                    // could not be parsed, so each journal gets one recovery attempt.
                    try { Files.deleteIfExists(journalFile); } catch (IOException ignore) {}
                }
            }
        } catch (IOException e) {
            log.debug("Rename journal scan failed: {}", e.getMessage());
        }
    }

    // ==================== Windows Reserved Names ====================

    private boolean isWindowsReserved(String stem) {
        // The stem is upper-cased with Locale.ROOT, so "con" and "Con" match CON; only the exact
        // stem matches, so "console" does not.
        return Set.of("CON", "PRN", "AUX", "NUL",
                "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
                "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9")
                .contains(stem.toUpperCase(Locale.ROOT));
    }
}
