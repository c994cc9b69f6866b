package com.mivelor.server.udf.storage;

/**
 * 项目级共享资源：对应 {@code udf_project_resource} 表的一行。
 * <p>
 * 同一 (connectionId, projectName, resourceName) 唯一。
 */
public record UdfProjectResourceEntity(
        Long id,
        String connectionId,
        String projectName,
        String resourceName,
        String kind,
        String packageName,
        String packageVersion,
        String pythonTag,
        String platformTag,
        String serverWheelPath,
        String debugWheelPath,
        String sha256,
        long sizeBytes,
        String pypiSpec,
        Long uploadedAt,
        long createdAt
) {}
