package com.mivelor.server.openclaw;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.EnumSet;
import java.util.HexFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Owns the per-installation OpenClaw auth token persisted at
 * {@code ~/.maxquery/openclaw-token}.
 *
 * <p>On first start the manager generates a fresh 256-bit hex token with
 * {@link SecureRandom} and writes it to the file. On subsequent starts it reloads
 * the existing token so it stays the same across restarts.
 *
 * <p>The token is held in memory for constant-time comparison via
 * {@link #verify(String)} — the file is only a persistence backing store.
 */
@Component
public class OpenClawTokenManager {

    private static final Logger log = LoggerFactory.getLogger(OpenClawTokenManager.class);

    private static final SecureRandom RANDOM = new SecureRandom();

    /** 32 bytes (256 bits) of entropy, hex-encoded → 64 chars */
    private static final int TOKEN_BYTE_LENGTH = 32;

    private final Path tokenFile;

    private volatile String token;

    public OpenClawTokenManager() {
        this(Paths.get(System.getProperty("user.home"), ".maxquery", "openclaw-token"));
    }

    /** Test/override hook: lets unit tests redirect the token file to a temp directory. */
    OpenClawTokenManager(Path tokenFile) {
        this.tokenFile = tokenFile;
    }

    @PostConstruct
    void init() {
        try {
            // A failure here is only logged; the later write then fails too and the token stays in
            // memory only.
            Files.createDirectories(tokenFile.getParent());
        } catch (IOException e) {
            log.warn("[OpenClaw] Failed to create token directory {}: {}",
                tokenFile.getParent(), e.getMessage());
        }

        if (Files.exists(tokenFile)) {
            try {
                // Trimming lets a file with a trailing newline still match. A file that is empty
                // or only whitespace is treated as missing, and a new token then overwrites it.
                String existing = Files.readString(tokenFile, StandardCharsets.UTF_8).trim();
                if (!existing.isEmpty()) {
                    token = existing;
                    log.info("[OpenClaw] Loaded existing bridge token from {}", tokenFile);
                    return;
                }
            } catch (IOException e) {
                log.warn("[OpenClaw] Failed to read token file {}: {}", tokenFile, e.getMessage());
            }
        }

        String generated = generateToken();
        // The token is set before persisting, so a failed write still leaves a working in-memory
        // token; the next start then generates a different one.
        token = generated;
        try {
            writeTokenAtomically(generated);
            log.info("[OpenClaw] Generated new bridge token at {}", tokenFile);
        } catch (IOException e) {
            log.warn("[OpenClaw] Failed to persist token file {} (using in-memory only): {}",
                tokenFile, e.getMessage());
        }
    }

    /**
     * Replace the token file with {@code value}, restricted to the owning user
     * (mode 0600 on POSIX). The value is written to a temp file first and then moved
     * into place, atomically where the file system supports it.
     */
    private void writeTokenAtomically(String value) throws IOException {
        Path tmp = tokenFile.resolveSibling(tokenFile.getFileName() + ".tmp");
        try {
            // Create the temp file owner-only; file systems without POSIX attributes
            // reject the attribute with UnsupportedOperationException, so fall back to a plain create.
            FileAttribute<?> attr = PosixFilePermissions.asFileAttribute(
                EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
            try {
                // A leftover tmp file from an earlier run is removed first, since createFile fails
                // when the file already exists.
                Files.deleteIfExists(tmp);
                Files.createFile(tmp, attr);
            } catch (UnsupportedOperationException unsupported) {
                Files.deleteIfExists(tmp);
                Files.createFile(tmp);
            }
            Files.writeString(tmp, value, StandardCharsets.UTF_8,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            // Best-effort enforcement of owner-only permissions.
            try {
                // Owner-only mode is applied again after writing, in case the mode given at
                // creation was narrowed or changed.
                Files.setPosixFilePermissions(tmp, EnumSet.of(
                    PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
            } catch (UnsupportedOperationException ignored) {
                // No POSIX permissions on this file system
            }
            try {
                Files.move(tmp, tokenFile,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                // Fallback for file systems that cannot move atomically; the replace still
                // happens, just not as one step.
                Files.move(tmp, tokenFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            try {
                // After a successful move the tmp file is gone and this is a no-op. It only
                // removes the file when an earlier step threw.
                Files.deleteIfExists(tmp);
            } catch (IOException ignored) {
                // A leftover tmp file is harmless.
            }
        }
    }

    /**
     * Constant-time compare a candidate header against the in-memory token.
     * Returns {@code false} if no token has been loaded yet (server still starting)
     * or if the candidate is null.
     */
    public boolean verify(String headerValue) {
        // The token is null until init runs, so every check fails during startup.
        if (token == null || headerValue == null) {
            return false;
        }
        return constantTimeEquals(token, headerValue);
    }

    public String getToken() {
        return token;
    }

    public Path getTokenFile() {
        return tokenFile;
    }

    private static String generateToken() {
        // 32 random bytes become 64 lowercase hex characters.
        byte[] bytes = new byte[TOKEN_BYTE_LENGTH];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static boolean constantTimeEquals(String a, String b) {
        // Only the length can be learned from timing; generated tokens are always 64 hex
        // characters.
        if (a.length() != b.length()) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < a.length(); i++) {
            // Differences are OR-ed together with no early exit, so the loop time does not depend
            // on where the first mismatch is.
            diff |= a.charAt(i) ^ b.charAt(i);
        }
        return diff == 0;
    }
}
