package com.mivelor.server.udf.storage;

/**
 * Dependency row scoped to a draft.
 *
 * @param id              auto-generated, {@code null} for new rows
 * @param draftId         owning draft id
 * @param kind            dependency kind, e.g. {@code PYTHON_WHEEL}
 * @param filePath        on-disk path
 * @param sha256          hex-encoded hash
 * @param sizeBytes       total byte size
 * @param bytecodeMajor   JVM bytecode major version, may be {@code null}
 * @param pythonTag       Python tag of a wheel
 * @param platformTag     platform tag of a wheel
 * @param packageName     package name
 * @param packageVersion  package version
 * @param usage           usage marker, e.g. {@code SERVER} or {@code BOTH}
 * @param source          free-form origin marker
 * @param addedAt         epoch ms
 */
public record UdfDependencyEntity(
        Long id,
        String draftId,
        String kind,
        String filePath,
        String sha256,
        long sizeBytes,
        Integer bytecodeMajor,
        String pythonTag,
        String platformTag,
        String packageName,
        String packageVersion,
        String usage,
        String source,
        long addedAt) {
}
