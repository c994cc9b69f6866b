/*
 * Copies legacy registered Python wheels from udf_dependency into the project resource pool each
 * time the bean starts. runOnStartup wraps migrate, which loads the joined legacy rows through
 * readLegacyRows and hands each one to migrateRow. migrateRow places the wheel file with relocate
 * (and also copyTo for BOTH rows), then writes the pool row and the draft link. The file helpers
 * return where the file ended up, or null, so a missing or unmovable wheel still gets a pool entry
 * with a null path. Failures are logged and swallowed both per row and for the whole run.
 */
package com.mivelor.server.udf.storage;

import com.mivelor.server.udf.register.WheelResourceNaming;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Startup migration that promotes every legacy registered wheel
 * ({@code udf_dependency.kind='PYTHON_WHEEL' AND usage IN ('SERVER','BOTH')}) into the
 * resource-pool tables ({@code udf_project_resource} + {@code udf_draft_resource_ref}).
 *
 * <p>For each legacy row:
 * <ol>
 *   <li>Move the wheel file into the project's server wheels directory.</li>
 *   <li>If {@code usage='BOTH'}, also copy it into the project's debug wheels directory.</li>
 *   <li>Upsert into {@code udf_project_resource}.</li>
 *   <li>INSERT-OR-IGNORE into {@code udf_draft_resource_ref} linking the draft to the
 *       resource.</li>
 * </ol>
 *
 * <p>The legacy {@code udf_dependency} rows are left untouched.
 */
@Component
public class UdfDependencyMigration {

    private static final Logger log = LoggerFactory.getLogger(UdfDependencyMigration.class);

    /**
     * Used only for the raw join in readLegacyRows; all writes go through resourceRepo and
     * refRepo.
     */
    private final JdbcTemplate jt;
    private final UdfDependencyRepository depRepo;
    private final UdfProjectResourceRepository resourceRepo;
    private final UdfDraftResourceRefRepository refRepo;
    private final UdfDraftRepository draftRepo;
    /**
     * Supplies the per-connection, per-project server and debug wheel directories that serve as
     * move and copy targets.
     */
    private final UdfFileSystemLayout layout;

    public UdfDependencyMigration(@Qualifier("udfJdbcTemplate") JdbcTemplate jt,
                                  UdfDependencyRepository depRepo,
                                  UdfProjectResourceRepository resourceRepo,
                                  UdfDraftResourceRefRepository refRepo,
                                  UdfDraftRepository draftRepo,
                                  UdfFileSystemLayout layout) {
        this.jt = jt;
        this.depRepo = depRepo;
        this.resourceRepo = resourceRepo;
        this.refRepo = refRepo;
        this.draftRepo = draftRepo;
        this.layout = layout;
    }

    /**
     * Run at bean initialization.
     *
     * <p>Failures are logged but <em>not</em> rethrown — a migration error must not
     * prevent the application from starting.
     */
    @PostConstruct
    public void runOnStartup() {
        try {
            migrate();
        } catch (RuntimeException e) {
            log.warn("UDF dependency → resource pool migration failed; continuing", e);
        }
    }

    /** Run the migration. Rows that fail are logged and skipped. */
    public void migrate() {
        // Rows arrive oldest first by added_at. When two rows carry the same file name for one
        // project, the later row finds the earlier file already at the target and records that
        // path.
        List<LegacyRow> rows = readLegacyRows();
        int migrated = 0;
        for (LegacyRow row : rows) {
            // The try sits inside the loop so one failing row is logged and skipped while the rest
            // still run. migrated counts rows whose writes completed, including rows recorded
            // without a file.
            try {
                migrateRow(row);
                migrated++;
            } catch (RuntimeException e) {
                log.warn("Skipping migration of legacy dep draft={} file={}: {}",
                        row.draftId(), row.filePath(), e.toString());
            }
        }
        // Nothing is logged when no row succeeded, including when the legacy set is empty.
        if (migrated > 0) {
            log.info("UDF dependency migration: processed {} legacy wheel row(s) into resource pool", migrated);
        }
    }

    private List<LegacyRow> readLegacyRows() {
        // The inner JOIN drops dependency rows whose draft no longer exists, since connection and
        // project come only from udf_draft. pypi_spec is read directly because UdfDependencyEntity
        // has no such field, and a NULL size_bytes or added_at reads as 0 through getLong.
        return jt.query("""
                SELECT dep.draft_id      AS draft_id,
                       d.connection_id   AS connection_id,
                       d.project_name    AS project_name,
                       dep.file_path     AS file_path,
                       dep.sha256        AS sha256,
                       dep.size_bytes    AS size_bytes,
                       dep.python_tag    AS python_tag,
                       dep.platform_tag  AS platform_tag,
                       dep.package_name  AS package_name,
                       dep.package_version AS package_version,
                       dep.usage         AS usage,
                       dep.pypi_spec     AS pypi_spec,
                       dep.added_at      AS added_at
                  FROM udf_dependency dep
                  JOIN udf_draft d ON d.id = dep.draft_id
                 WHERE dep.kind = 'PYTHON_WHEEL'
                   AND dep.usage IN ('SERVER','BOTH')
                 ORDER BY dep.added_at ASC
                """,
                (rs, rowNum) -> new LegacyRow(
                        rs.getString("draft_id"),
                        rs.getString("connection_id"),
                        rs.getString("project_name"),
                        rs.getString("file_path"),
                        rs.getString("sha256"),
                        rs.getLong("size_bytes"),
                        rs.getString("python_tag"),
                        rs.getString("platform_tag"),
                        rs.getString("package_name"),
                        rs.getString("package_version"),
                        rs.getString("usage"),
                        rs.getString("pypi_spec"),
                        rs.getLong("added_at")));
    }

    private void migrateRow(LegacyRow row) {
        // Both names come from the legacy path, and the same file name is reused in the server and
        // debug directories.
        String resourceName = WheelResourceNaming.derivedName(row.filePath());
        String fileName = Path.of(row.filePath()).getFileName().toString();

        Path serverTarget = layout.projectServerWheelsDir(row.connectionId(), row.projectName())
                .resolve(fileName);
        // The move runs before the debug copy. After a successful move the original path is gone,
        // so the copy must read from moved.
        Path moved = relocate(Path.of(row.filePath()), serverTarget);
        String serverWheelPath = moved != null ? moved.toString() : null;
        String debugWheelPath = null;
        if ("BOTH".equals(row.usage())) {
            Path debugTarget = layout.projectDebugWheelsDir(row.connectionId(), row.projectName())
                    .resolve(fileName);
            // If relocate returned null, the copy falls back to the original path. If that file is
            // also missing, copyTo returns null and debugWheelPath stays null.
            Path debug = copyTo(moved != null ? moved : Path.of(row.filePath()), debugTarget);
            debugWheelPath = debug != null ? debug.toString() : null;
        }

        // One timestamp is shared by both writes. It replaces a stored added_at of 0, so a NULL
        // added_at (read as 0) gives the pool row and the link the current epoch ms.
        long now = System.currentTimeMillis();
        // The kind is fixed to PYTHON_WHEEL because readLegacyRows selects only that kind. The id
        // returned here keys the link row written next.
        long resourceId = resourceRepo.upsert(new UdfProjectResourceEntity(
                null,
                row.connectionId(),
                row.projectName(),
                resourceName,
                "PYTHON_WHEEL",
                row.packageName(),
                row.packageVersion(),
                row.pythonTag(),
                row.platformTag(),
                serverWheelPath,
                debugWheelPath,
                row.sha256(),
                row.sizeBytes(),
                row.pypiSpec(),
                null,
                row.addedAt() > 0 ? row.addedAt() : now));

        // INSERT OR IGNORE means a rerun that meets an existing link leaves it unchanged instead
        // of failing the row.
        refRepo.insert(new UdfDraftResourceRefEntity(
                null,
                row.draftId(),
                resourceId,
                row.pypiSpec(),
                row.addedAt() > 0 ? row.addedAt() : now));
    }

    /**
     * Move {@code source} → {@code target}. Returns {@code target} when the file is there
     * afterwards, or {@code null} when {@code source} is missing or the move failed.
     */
    private Path relocate(Path source, Path target) {
        try {
            if (Files.exists(target)) {
                return target; // already at new location (idempotent re-migration)
            }
            if (!Files.exists(source)) {
                log.warn("Legacy wheel missing on disk, recording pool entry without server file: {}", source);
                return null;
            }
            // Target directories are created on demand, so the layout need not have created them.
            Files.createDirectories(target.getParent());
            // REPLACE_EXISTING covers a target that appears between the existence check and the
            // move.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (IOException e) {
            log.warn("Failed to move wheel {} → {}: {}", source, target, e.toString());
            // After an IOException the target is checked again, so a file that reached it anyway
            // is still reported; otherwise the result is null.
            return Files.exists(target) ? target : null;
        }
    }

    /**
     * Same contract as relocate, except the source stays in place. A null or missing source yields
     * null without touching the target.
     */
    private Path copyTo(Path source, Path target) {
        try {
            if (Files.exists(target)) {
                return target;
            }
            if (source == null || !Files.exists(source)) {
                return null;
            }
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (IOException e) {
            log.warn("Failed to copy wheel {} → {}: {}", source, target, e.toString());
            return Files.exists(target) ? target : null;
        }
    }

    /**
     * Projection of the join: the dependency columns plus the owning draft's connection and
     * project, with pypi_spec included.
     */
    private record LegacyRow(
            String draftId,
            String connectionId,
            String projectName,
            String filePath,
            String sha256,
            long sizeBytes,
            String pythonTag,
            String platformTag,
            String packageName,
            String packageVersion,
            String usage,
            String pypiSpec,
            long addedAt) {
    }
}
