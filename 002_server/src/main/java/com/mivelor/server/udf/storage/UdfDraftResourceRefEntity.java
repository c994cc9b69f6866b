package com.mivelor.server.udf.storage;

/**
 * Link between {@code udf_draft} and {@code udf_project_resource}.
 *
 * <p>Rows are also created when a legacy {@code udf_dependency} row is migrated by
 * {@link UdfDependencyMigration}.
 *
 * @param id          auto-generated, {@code null} for new rows
 * @param draftId     owning draft id
 * @param resourceId  pool resource id
 * @param pypiSpec    {@code pypi_spec} stamp of the backing resource
 * @param addedAt     epoch ms
 */
public record UdfDraftResourceRefEntity(
        Long id,
        String draftId,
        long resourceId,
        String pypiSpec,
        long addedAt) {
}
