/*
 * Describes one dependency by id, SHA-256, byte size, bytecode major version and package; id and
 * major are boxed, so they may be null.
 */
package com.mivelor.server.udf.api.dto;

public record DependencyInfo(Long id, String sha256, long sizeBytes,
                             Integer bytecodeMajor, String packageName) {}
