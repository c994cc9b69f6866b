package com.mivelor.server.secrets;

/**
 * One named secret. {@code valueEnc} is the encrypted value; it is decrypted
 * only server-side by {@link SecretService}.
 */
public record SecretEntity(
    String id, String name, SecretKind kind, String valueEnc, long createdAt, long updatedAt) {}
