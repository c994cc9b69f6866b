/*
 * Immutable record holding one udf_registry_log row as written and read by
 * UdfRegistryLogRepository.
 */
package com.mivelor.server.udf.storage;

public record UdfRegistryLogEntity(
        String id,
        String draftId,
        String action,
        String resourceName,
        String functionName,
        String jarSha256,
        String status,
        String errorMessage,
        long occurredAt
) {}
