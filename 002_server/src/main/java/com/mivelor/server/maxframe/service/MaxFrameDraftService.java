/*
 * Manages MaxFrame notebook drafts: each draft is a database row from MaxFrameDraftRepository plus
 * a directory from MaxFrameFileSystemLayout that holds its Python source. create validates input,
 * rejects duplicate names, writes a template source and then inserts the row, removing the
 * directory if any step throws. Reads and writes go through resolveDraftRoot, which moves an older
 * directory layout to the id-based path on first access. delete moves the directory to trash
 * before deleting the row, restores it if the row delete fails, and finally revokes the draft's
 * secret grants.
 */
package com.mivelor.server.maxframe.service;

import com.mivelor.server.maxframe.storage.MaxFrameDraftEntity;
import com.mivelor.server.maxframe.storage.MaxFrameDraftRepository;
import com.mivelor.server.maxframe.storage.MaxFrameFileSystemLayout;
import com.mivelor.server.secrets.SecretService;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MaxFrameDraftService {

    private static final Logger log = LoggerFactory.getLogger(MaxFrameDraftService.class);

    private final MaxFrameDraftRepository draftRepo;
    private final MaxFrameFileSystemLayout layout;
    private final SecretService secrets;

    public MaxFrameDraftService(MaxFrameDraftRepository draftRepo,
                                MaxFrameFileSystemLayout layout,
                                SecretService secrets) {
        this.draftRepo = draftRepo;
        this.layout = layout;
        this.secrets = secrets;
    }

    /**
     * Fields for a new draft; only connectionId, projectName and name are validated, and the
     * context and output table names feed the generated template.
     */
    public record CreateInput(
            String connectionId,
            String projectName,
            String schemaName,
            String name,
            String description,
            String contextTableName,
            String contextTableProject,
            String contextTableSchema,
            String outputTableName,
            String outputTableProject,
            String outputTableSchema
    ) {}

    /**
     * Partial update: null fields keep the stored value, and the two clear flags null out a whole
     * table triple.
     */
    public record PatchInput(
            Boolean clearContextTable,
            String contextTableName,
            String contextTableProject,
            String contextTableSchema,
            Boolean clearOutputTable,
            String outputTableName,
            String outputTableProject,
            String outputTableSchema,
            String engineOrderJson,
            String sqlSettingsJson,
            String sessionSettingsJson,
            String requirementsJson,
            String image,
            String quotaName,
            String envVarsJson
    ) {
        /**
         * True when at least one settings field is non-null, so patch only rebuilds the entity
         * when settings actually change.
         */
        boolean hasSettings() {
            return engineOrderJson != null || sqlSettingsJson != null
                    || sessionSettingsJson != null || requirementsJson != null
                    || image != null || quotaName != null || envVarsJson != null;
        }
    }

    public MaxFrameDraftEntity create(CreateInput in) {
        validateCreateInput(in);
        // The duplicate check runs before any directory is created, so a rejected name leaves
        // nothing on disk.
        if (draftRepo.findByUnique(in.connectionId(), in.projectName(), in.schemaName(), in.name()).isPresent()) {
            throw new DuplicateMaxFrameDraftNameException(in.name());
        }
        String id = UUID.randomUUID().toString();
        long now = Instant.now().toEpochMilli();
        // Every new draft stores its notebook at this relative path inside the draft root.
        String sourcePath = "src/main.py";
        MaxFrameDraftEntity e = new MaxFrameDraftEntity(
                id, in.connectionId(), in.projectName(), in.schemaName(), in.name(), in.description(),
                sourcePath,
                in.contextTableName(), in.contextTableProject(), in.contextTableSchema(),
                in.outputTableName(), in.outputTableProject(), in.outputTableSchema(),
                null, null, null, null, null, null, null,
                now, now);
        Path root = layout.draftRoot(id);
        try {
            layout.ensureDraftDirectories(root);
            writeSource(layout.resolveDraftFile(root, sourcePath), pythonTemplate(in));
            // The row is inserted last, after the files exist, so a failed insert triggers the
            // cleanup below instead of leaving a row with no source.
            draftRepo.insert(e);
            return e;
        } catch (RuntimeException ex) {
            deleteTreeQuietly(root);
            throw ex;
        }
    }

    public MaxFrameDraftEntity get(String id) {
        return draftRepo.findById(id).orElseThrow(() -> new MaxFrameDraftNotFoundException(id));
    }

    public List<MaxFrameDraftEntity> list(String connectionId, String projectName) {
        return draftRepo.list(connectionId, projectName);
    }

    public String readSource(MaxFrameDraftEntity e) {
        Path src = layout.resolveDraftFile(resolveDraftRoot(e), e.sourcePath());
        try {
            // A missing source file reads as an empty string rather than an error.
            return java.nio.file.Files.exists(src) ? Files.readString(src) : "";
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to read MaxFrame source", ex);
        }
    }

    /**
     * Optimistic check: the edit applies only if the file still equals what the caller last read.
     * Both methods lock the service, so the compare and the write cannot interleave with another
     * synchronized update.
     */
    public synchronized void updateSourceIfUnchanged(String id, String original, String source) {
        MaxFrameDraftEntity e = get(id);
        if (!readSource(e).equals(original)) {
            throw new MaxFrameCellEditException(
                    "SOURCE_CHANGED_EXTERNALLY",
                    "re-read the notebook before editing");
        }
        updateSource(id, source);
    }

    public synchronized void updateSource(String id, String source) {
        MaxFrameDraftEntity e = get(id);
        Path src = layout.resolveDraftFile(resolveDraftRoot(e), e.sourcePath());
        writeSource(src, source);
        // updatedAt must strictly increase: with a stored 1000 and a clock reading 1000 (or 990),
        // the new value is 1001.
        draftRepo.update(e.withUpdatedAt(Math.max(e.updatedAt() + 1, Instant.now().toEpochMilli())));
    }

    public Path getDraftDir(String id) {
        return resolveDraftRoot(get(id));
    }

    public void patch(String id, PatchInput in) {
        MaxFrameDraftEntity e = get(id);
        long now = Instant.now().toEpochMilli();
        // A clear flag takes precedence over a supplied table name; a table name with null project
        // and schema still overwrites those two fields with null.
        if (Boolean.TRUE.equals(in.clearContextTable())) {
            e = e.withContextTable(null, null, null, now);
        } else if (in.contextTableName() != null) {
            e = e.withContextTable(in.contextTableName(), in.contextTableProject(), in.contextTableSchema(), now);
        }
        if (Boolean.TRUE.equals(in.clearOutputTable())) {
            e = e.withOutputTable(null, null, null, now);
        } else if (in.outputTableName() != null) {
            e = e.withOutputTable(in.outputTableName(), in.outputTableProject(), in.outputTableSchema(), now);
        }
        if (in.hasSettings()) {
            e = new MaxFrameDraftEntity(
                    e.id(), e.connectionId(), e.projectName(), e.schemaName(), e.name(), e.description(),
                    e.sourcePath(),
                    e.contextTableName(), e.contextTableProject(), e.contextTableSchema(),
                    e.outputTableName(), e.outputTableProject(), e.outputTableSchema(),
                    in.engineOrderJson() != null ? in.engineOrderJson() : e.engineOrderJson(),
                    in.sqlSettingsJson() != null ? in.sqlSettingsJson() : e.sqlSettingsJson(),
                    in.sessionSettingsJson() != null ? in.sessionSettingsJson() : e.sessionSettingsJson(),
                    in.requirementsJson() != null ? in.requirementsJson() : e.requirementsJson(),
                    in.image() != null ? in.image() : e.image(),
                    in.quotaName() != null ? in.quotaName() : e.quotaName(),
                    in.envVarsJson() != null ? in.envVarsJson() : e.envVarsJson(),
                    e.createdAt(), now);
        }
        // updatedAt is bumped even when no field changed.
        draftRepo.update(e.withUpdatedAt(now));
    }

    /**
     * Package-private. The order is: move the files to trash, delete the row, then revoke secrets,
     * so a database failure can still put the directory back.
     */
    void delete(String id) {
        MaxFrameDraftEntity e = get(id);
        Path root = resolveDraftRoot(e);
        // The millisecond suffix keeps repeated deletes of the same id from colliding in the trash
        // directory.
        Path trash = layout.trashEntry(id + "-" + Instant.now().toEpochMilli());
        boolean moved = false;
        try {
            Files.createDirectories(layout.trashDir());
            // A draft with no directory on disk is still deleted from the database.
            if (Files.exists(root)) {
                moveDirectory(root, trash);
                moved = true;
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to move MaxFrame draft to trash", ex);
        }
        try {
            draftRepo.delete(id);
        } catch (RuntimeException ex) {
            // Put the directory back if the database delete failed
            if (moved) {
                try {
                    Files.createDirectories(root.getParent());
                    moveDirectory(trash, root);
                } catch (IOException restoreError) {
                    ex.addSuppressed(restoreError);
                }
            }
            throw ex;
        }
        try {
            secrets.revokeAllForDraft(id);
        } catch (RuntimeException ex) {
            log.warn("Failed to revoke secret grants for deleted draft {}: {}", id, ex.toString());
        }
    }

    // Falls back to the legacy directory layout and moves it into the id-based location
    private Path resolveDraftRoot(MaxFrameDraftEntity draft) {
        Path current = layout.draftRoot(draft.id());
        if (java.nio.file.Files.exists(current)) return current;
        return layout.legacyDraftRoot(draft.connectionId(), draft.projectName(), draft.name())
                .filter(java.nio.file.Files::isDirectory)
                .map(legacy -> migrateLegacyDraft(legacy, current))
                .orElse(current);
    }

    private Path migrateLegacyDraft(Path legacy, Path current) {
        // The existence check is repeated under the lock so two concurrent callers do not both try
        // to move the same legacy directory.
        synchronized (this) {
            if (Files.exists(current)) return current;
            try {
                Files.createDirectories(current.getParent());
                moveDirectory(legacy, current);
                return current;
            } catch (IOException e) {
                throw new IllegalStateException("Failed to migrate legacy MaxFrame draft directory", e);
            }
        }
    }

    private static void moveDirectory(Path source, Path target) throws IOException {
        try {
            // The atomic move is tried first; the plain move is the fallback when the filesystem
            // cannot do it atomically.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target);
        }
    }

    private void writeSource(Path path, String source) {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, source);
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to write MaxFrame source", ex);
        }
    }

    private static void validateCreateInput(CreateInput in) {
        if (in == null) throw new IllegalArgumentException("MaxFrame draft request is required");
        requireText(in.connectionId(), "connectionId", 128);
        requireText(in.projectName(), "projectName", 256);
        requireText(in.name(), "name", 128);
    }

    /**
     * Rejects null, blank, values longer than maxLength and any ISO control character, for example
     * an embedded newline.
     */
    private static void requireText(String value, String label, int maxLength) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("MaxFrame " + label + " must not be blank");
        }
        if (value.length() > maxLength || value.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Invalid MaxFrame " + label);
        }
    }

    private static void deleteTreeQuietly(Path root) {
        if (root == null || !java.nio.file.Files.exists(root)) return;
        // Reverse path order puts children before their parent (root/src/main.py before root/src
        // before root), so each directory is empty when it is deleted. Errors are ignored so the
        // caller's original exception is the one propagated.
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try { Files.deleteIfExists(path); } catch (IOException ignored) {}
            });
        } catch (IOException ignored) {}
    }

    private String pythonTemplate(CreateInput in) {
        // Blank or missing table names fall back to placeholder names in the generated code.
        String table = firstNonBlank(in.contextTableName(), "your_source_table");
        String output = firstNonBlank(in.outputTableName(), "your_output_table");
        // Inside formatted, each %%%% produces %%, which is the Python cell marker; each table
        // name appears twice, once in the markdown and once in code.
        return """
# %%%% [markdown]
# # MaxFrame 作业说明
#
# 这个 Notebook 用于编写 MaxFrame DataFrame 作业。
#
# - 读取 ODPS 输入表 `%s`
# - 在代码块中补齐过滤、聚合、Join、排序等 DataFrame 逻辑
# - 调试时可以 `execute().fetch()` 预览少量结果
# - 生产作业建议写入输出表 `%s`

# %%%%
import maxframe.dataframe as md
from maxframe.session import new_session


session = new_session()
try:
    df = md.read_odps_table("%s")

    result = df.head(100)

    print(result.execute().fetch())

    # md.to_odps_table(result, "%s", overwrite=True).execute()
finally:
    session.destroy()
""".formatted(escape(table), escape(output), escape(table), escape(output));
    }

    private static String firstNonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static String escape(String value) {
        // Backslashes are doubled before quotes are escaped, so a"b becomes a\"b; escaping quotes
        // first would make the backslash step double the newly added escape.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
