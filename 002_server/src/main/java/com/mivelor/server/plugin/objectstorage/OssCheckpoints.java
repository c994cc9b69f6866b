package com.mivelor.server.plugin.objectstorage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for the OSS resumable-upload checkpoint file (UCP). The OSS SDK writes a
 * sidecar file while a multipart upload is in progress and resumes from it on retry.
 *
 * The checkpoint path is derived deterministically from the upload identity, so the
 * same upload always maps to the same file.
 */
public final class OssCheckpoints {

    /**
     * Static helpers only; never instantiated.
     */
    private OssCheckpoints() {}

    /**
     * Dedicated checkpoint directory. Anchored on {@code java.io.tmpdir} so a different JVM on
     * the same host computes the same path for the same identity.
     */
    private static final Path DIR = Paths.get(System.getProperty("java.io.tmpdir"), "maxquery-oss-checkpoints");

    /**
     * The checkpoint file path for an upload identity. {@code identity = bucket|key|sourceFile};
     * sha256 of it → {@code DIR/<hex>.ucp}, content-addressed so distinct uploads never collide.
     */
    public static Path checkpointFileFor(String bucket, String key, Path sourceFile) {
        try {
            // The source path is made absolute and normalized so "a/../b.txt" and "b.txt" from the
            // same working directory map to one checkpoint file.
            String identity = bucket + "|" + key + "|" + sourceFile.toAbsolutePath().normalize();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(identity.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            // Two lowercase hex digits per byte, giving a 64-character name for the 32-byte
            // SHA-256 digest.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return DIR.resolve(hex + ".ucp");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is mandatory in every JVM
        }
    }

    /**
     * Best-effort removal of the checkpoint for this identity; failures are ignored.
     */
    public static void deleteQuietly(String bucket, String key, Path sourceFile) {
        try {
            // Only the file for this exact bucket, key and source triple is removed; the directory
            // is left in place.
            Files.deleteIfExists(checkpointFileFor(bucket, key, sourceFile));
        } catch (Exception ignore) {
            // Ignored: cleanup is best-effort.
        }
    }
}
