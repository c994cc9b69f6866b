package com.mivelor.server.docsync.dto;

/** A saved doc-sync source as the API shows it; the app secret never leaves the repository. */
public record DocSyncSourceDto(String id, String type, String appId, String authMode, String name,
                               String status, String createdAt, String updatedAt) {
}
