/*
 * One udf_ai_chat row: a draft's chat message within a session.
 */
package com.mivelor.server.udf.storage;

public record UdfAiChatEntity(
        String id, String draftId, String sessionId,
        String role, String contentJson, long createdAt) {}
