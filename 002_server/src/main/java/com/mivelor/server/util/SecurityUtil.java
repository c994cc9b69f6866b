package com.mivelor.server.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationListener;

/**
 * Secrets at rest: AES-256-GCM with a random key kept in {@code credential.key} under the data directory
 * ({@code maxquery.data.dir}), made on first use, so stored secrets stay readable across restarts. The text
 * form is Base64 of IV + ciphertext + tag; {@link #decrypt} throws on anything else, which is how stored
 * plaintext is told apart.
 */
public final class SecurityUtil {

    private static final String KEY_FILE = "credential.key";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Group 1 of each pattern is the prefix that "$1***" keeps, e.g. "password=abc" ->
     * "password=***". The last two have an empty group, so the whole token becomes ***.
     */
    private static final Pattern[] SECRET_PATTERNS = {
            Pattern.compile("(?i)(bearer\\s+)[A-Za-z0-9._~+/=-]+"),
            Pattern.compile("(?i)((?:api[_-]?key|access[_-]?key[_-]?(?:id|secret)|secret|token|password|signature)"
                    + "[\"']?\\s*[:=]\\s*[\"']?)[^\\s\"'&,;]+"),
            Pattern.compile("()\\bsk-[A-Za-z0-9_-]{8,}"),
            Pattern.compile("()\\bLTAI[A-Za-z0-9]{8,}"),
    };

    /**
     * ~/.maxquery is used until useKeyDirectory points elsewhere.
     */
    private static volatile Path keyDirectory = Path.of(System.getProperty("user.home"), ".maxquery");
    private static volatile SecretKeySpec key;

    private SecurityUtil() {}

    /** Points the key file at a data directory; Spring start-up does this from maxquery.data.dir. */
    public static synchronized void useKeyDirectory(Path dir) {
        // Changing the directory drops the cached key so the next call loads the key file there.
        // Values sealed under the old key then fail decrypt.
        if (!dir.equals(keyDirectory)) {
            keyDirectory = dir;
            key = null;
        }
    }

    public static String encrypt(String plaintext) {
        try {
            byte[] iv = new byte[IV_BYTES];
            // A fresh IV per call means the same plaintext encrypts differently each time.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            // Layout is IV(12) + ciphertext + tag(16): a 5-byte plaintext gives 33 bytes, 44
            // Base64 characters.
            byte[] out = new byte[IV_BYTES + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_BYTES);
            System.arraycopy(sealed, 0, out, IV_BYTES, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }

    /** The plaintext of {@link #encrypt}'s output; throws IllegalArgumentException on any other text. */
    public static String decrypt(String ciphertext) {
        byte[] in;
        try {
            in = Base64.getDecoder().decode(ciphertext);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("not an encrypted value", e);
        }
        // Anything under 28 bytes cannot hold an IV and a tag.
        if (in.length < IV_BYTES + TAG_BITS / 8) {
            throw new IllegalArgumentException("not an encrypted value");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
            return new String(cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A tag mismatch lands here, so text that merely decodes as Base64 is still reported
            // as not encrypted.
            throw new IllegalArgumentException("not an encrypted value or wrong key", e);
        }
    }

    /** First and last four characters of an AccessKey id, the rest hidden. */
    public static String maskAccessKeyId(String accessKeyId) {
        if (accessKeyId == null || accessKeyId.isEmpty()) return accessKeyId;
        // Ids of up to 8 characters are fully hidden, since the kept ends would reveal all of
        // them. "ABCDEFGHIJ" -> "ABCD****GHIJ".
        if (accessKeyId.length() <= 8) return "****";
        return accessKeyId.substring(0, 4) + "****" + accessKeyId.substring(accessKeyId.length() - 4);
    }

    /** The text with bearer tokens, API keys, AccessKeys and key=value secrets replaced by ***. */
    public static String redactSensitiveText(String text) {
        if (text == null) return null;
        String out = text;
        for (Pattern p : SECRET_PATTERNS) {
            out = p.matcher(out).replaceAll("$1***");
        }
        return out;
    }

    /** Lower-case hex SHA-256 of the UTF-8 text. */
    public static String sha256Hash(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** URL-safe random token of the given number of random bytes. */
    public static String generateSecureToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static SecretKeySpec key() {
        // The volatile field is read once into a local. The lock is taken only while no key is
        // loaded yet.
        SecretKeySpec k = key;
        if (k != null) return k;
        synchronized (SecurityUtil.class) {
            if (key == null) key = new SecretKeySpec(loadOrCreateKey(keyDirectory.resolve(KEY_FILE)), "AES");
            return key;
        }
    }

    private static byte[] loadOrCreateKey(Path file) {
        try {
            if (Files.exists(file)) {
                // An existing key file always wins; its Base64 content is the raw AES key.
                return Base64.getDecoder().decode(Files.readString(file).trim());
            }
            Files.createDirectories(file.getParent());
            byte[] fresh = new byte[32];
            RANDOM.nextBytes(fresh);
            // The temp file sits in the same directory, so the move is a rename. Its permissions
            // are narrowed before the key is written.
            Path tmp = Files.createTempFile(file.getParent(), KEY_FILE, ".tmp");
            try {
                Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
                // not a POSIX file system
            }
            Files.writeString(tmp, Base64.getEncoder().encodeToString(fresh));
            try {
                // Without REPLACE_EXISTING the move fails if another process created the key
                // first. Its key is then used so all processes share one.
                Files.move(tmp, file);
            } catch (java.nio.file.FileAlreadyExistsException raced) {
                Files.deleteIfExists(tmp);
                return Base64.getDecoder().decode(Files.readString(file).trim());
            }
            return fresh;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read or create the credential key " + file, e);
        }
    }

    /**
     * Registered in META-INF/spring.factories: sets the key directory once the context's settings are complete
     * and before any bean is made.
     */
    public static final class DataDirListener implements ApplicationListener<ApplicationPreparedEvent> {
        @Override
        public void onApplicationEvent(ApplicationPreparedEvent event) {
            String dir = event.getApplicationContext().getEnvironment().getProperty("maxquery.data.dir");
            // A missing or blank property keeps the current key directory.
            if (dir != null && !dir.isBlank()) useKeyDirectory(Path.of(dir));
        }
    }
}
