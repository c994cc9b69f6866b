package com.mivelor.server.secrets;

import com.mivelor.server.util.SecurityUtil;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Credential store: CRUD, per-draft grants, and plaintext resolution/injection.
 * Secret values are stored encrypted and decrypted only here, for granted
 * secrets.
 */
@Service
public class SecretService {

    private static final Logger log = LoggerFactory.getLogger(SecretService.class);

    /**
     * First character must be a letter or underscore, with at most 128 characters in total, so
     * names can serve as environment variable names.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,127}");
    private static final String MASK = "••••••••";
    /**
     * Minimum decrypted-value length eligible for output redaction, so very
     * short values do not mask incidental text.
     */
    private static final int MIN_REDACT_LENGTH = 6;

    private final SecretRepository repo;

    /** token -> draftId. */
    private final ConcurrentHashMap<String, String> draftByToken = new ConcurrentHashMap<>();
    /** draftId -> token (reverse, for revocation). */
    private final ConcurrentHashMap<String, String> tokenByDraft = new ConcurrentHashMap<>();

    public SecretService(SecretRepository repo) {
        this.repo = repo;
    }

    /** UI-facing view. Kinds masked in the UI carry a bullet mask as
     * {@code value} with {@code masked=true}; other kinds carry the decrypted
     * value. */
    public record SecretView(String id, String name, SecretKind kind, String value,
                             boolean masked, boolean grantedToDraft, long updatedAt) {}

    /** {@link #resolve} failure reasons. */
    public enum ResolveFailure { NOT_FOUND, NOT_AUTHORIZED, DECRYPT_FAILED, BAD_TOKEN }

    public record Resolution(String value, ResolveFailure failure) {
        public static Resolution ok(String value) {
            return new Resolution(value, null);
        }

        public static Resolution fail(ResolveFailure f) {
            return new Resolution(null, f);
        }

        public boolean isOk() {
            return failure == null;
        }
    }

    // ---- CRUD --------------------------------------------------------------

    public List<SecretView> list(String draftId) {
        Set<String> granted = (draftId == null || draftId.isBlank())
                ? Set.of() : repo.grantedSecretIds(draftId);
        List<SecretView> out = new ArrayList<>();
        for (SecretEntity e : repo.findAll()) {
            out.add(toView(e, granted.contains(e.id())));
        }
        return out;
    }

    public SecretView create(String name, SecretKind kind, String value, String grantToDraftId) {
        String cleanName = requireValidName(name);
        String cleanValue = normalizeValue(kind, value);
        // Checked before insert to give a clear error code; the UNIQUE constraint still rejects a
        // racing duplicate at insert time.
        if (repo.findByName(cleanName).isPresent()) {
            throw new IllegalArgumentException("SECRET_NAME_EXISTS");
        }
        long now = System.currentTimeMillis();
        SecretEntity e = new SecretEntity(UUID.randomUUID().toString(), cleanName, kind,
                SecurityUtil.encrypt(cleanValue), now, now);
        repo.insert(e);
        boolean granted = false;
        // A blank draft id is treated as no draft, so the secret is created without any grant.
        if (grantToDraftId != null && !grantToDraftId.isBlank()) {
            repo.grant(e.id(), grantToDraftId, now);
            granted = true;
        }
        log.info("Secret created: name={} kind={}", cleanName, kind);
        return toView(e, granted);
    }

    /** A {@code null} name, kind or value keeps the stored one. Switching a
     * non-PATH secret to PATH without a new value re-normalizes the stored
     * value as a path. */
    public SecretView update(String id, String name, SecretKind kind, String value, String draftIdForView) {
        SecretEntity existing = repo.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("SECRET_NOT_FOUND"));
        String cleanName = name == null ? existing.name() : requireValidName(name);
        SecretKind newKind = kind == null ? existing.kind() : kind;

        // The clash check only runs when the name actually changes, so keeping the same name never
        // conflicts with itself.
        if (!cleanName.equals(existing.name())) {
            Optional<SecretEntity> clash = repo.findByName(cleanName);
            if (clash.isPresent() && !clash.get().id().equals(id)) {
                throw new IllegalArgumentException("SECRET_NAME_EXISTS");
            }
        }
        String valueEnc = existing.valueEnc();
        // A new value is normalized with the new kind, so a value supplied while switching to PATH
        // is validated as a path.
        if (value != null) {
            valueEnc = SecurityUtil.encrypt(normalizeValue(newKind, value));
        } else if (newKind == SecretKind.PATH && existing.kind() != SecretKind.PATH) {
            // Kind switched into PATH with the value kept: re-store the existing
            // value normalized as a path; an invalid path is reported, not stored.
            valueEnc = SecurityUtil.encrypt(normalizeValue(newKind, decryptOrThrow(existing)));
        }
        SecretEntity updated = new SecretEntity(existing.id(), cleanName, newKind, valueEnc,
                existing.createdAt(), System.currentTimeMillis());
        repo.update(updated);
        log.info("Secret updated: name={} kind={} valueChanged={}", cleanName, newKind, value != null);
        boolean granted = draftIdForView != null && !draftIdForView.isBlank()
                && repo.isGranted(id, draftIdForView);
        return toView(updated, granted);
    }

    public void delete(String id) {
        // Looked up only to log the name; deleting an unknown id is silently a no-op.
        repo.findById(id).ifPresent(e -> log.info("Secret deleted: name={}", e.name()));
        repo.delete(id);
    }

    /** Returns the decrypted value of one secret. */
    public String reveal(String id) {
        SecretEntity e = repo.findById(id).orElseThrow(() -> new IllegalArgumentException("SECRET_NOT_FOUND"));
        return decryptOrThrow(e);
    }

    // ---- Grants ------------------------------------------------------------

    public void setGrant(String id, String draftId, boolean granted) {
        if (draftId == null || draftId.isBlank()) {
            throw new IllegalArgumentException("DRAFT_ID_REQUIRED");
        }
        // Fails on an unknown secret so grants are never created for ids that do not exist.
        repo.findById(id).orElseThrow(() -> new IllegalArgumentException("SECRET_NOT_FOUND"));
        if (granted) {
            repo.grant(id, draftId, System.currentTimeMillis());
        } else {
            repo.revoke(id, draftId);
        }
    }

    public void revokeAllForDraft(String draftId) {
        if (draftId != null && !draftId.isBlank()) {
            repo.revokeAllForDraft(draftId);
        }
    }

    // ---- UDF injection env + fingerprint ----------------------------------

    /**
     * Decrypted env vars for a draft's granted secrets whose kind is injected
     * into the environment. Recomputed on every call.
     */
    public Map<String, String> envFor(String draftId) {
        Map<String, String> out = new LinkedHashMap<>();
        if (draftId == null || draftId.isBlank()) return out;
        Set<String> granted = repo.grantedSecretIds(draftId);
        for (SecretEntity e : repo.findAll()) {
            if (granted.contains(e.id()) && e.kind().injectedIntoEnv()) {
                try {
                    // A value with an embedded NUL cannot be put into a process
                    // environment, so that entry is skipped.
                    String value = SecurityUtil.decrypt(e.valueEnc());
                    // Values holding a NUL are skipped here as well, for rows stored before
                    // normalizeValue rejected them.
                    if (value != null && value.indexOf('\0') < 0) {
                        out.put(e.name(), value);
                    }
                } catch (RuntimeException ex) {
                    // Damaged row must not break the whole env — skip the entry, never log the value.
                    log.warn("Skipping undecryptable entry for draft {}: name={}", draftId, e.name());
                }
            }
        }
        return out;
    }

    /**
     * One {@code name=sha256(value)} line per injected env secret, or an empty
     * string when there are none. Values are hashed, never included raw.
     */
    public String envFingerprint(String draftId) {
        // Fingerprint is built from the same filtered map as the environment, so it changes
        // exactly when an injected name or value changes.
        Map<String, String> env = envFor(draftId);
        if (env.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        env.forEach((key, value) -> sb.append(key).append('=')
                .append(SecurityUtil.sha256Hash(value)).append('\n'));
        return sb.toString();
    }

    /** Granted secrets as name+kind only (never values). */
    public List<Map<String, String>> grantedNames(String draftId) {
        List<Map<String, String>> out = new ArrayList<>();
        if (draftId == null || draftId.isBlank()) return out;
        Set<String> granted = repo.grantedSecretIds(draftId);
        for (SecretEntity e : repo.findAll()) {
            if (granted.contains(e.id())) {
                out.add(Map.of("name", e.name(), "kind", e.kind().name()));
            }
        }
        return out;
    }

    // ---- Capability token --------------------------------------------------

    /**
     * Mints a new capability token for a draft, replacing any previous one.
     */
    public synchronized String mintToken(String draftId) {
        String token = SecurityUtil.generateSecureToken(32);
        // Put on the reverse map first so the old token can be found and removed; afterwards only
        // the latest token for a draft resolves.
        String previous = tokenByDraft.put(draftId, token);
        if (previous != null) {
            draftByToken.remove(previous);
        }
        // Minting and revocation hold the service lock, so the two maps stay consistent and a
        // concurrent mint for the same draft cannot leave an older token in draftByToken.
        draftByToken.put(token, draftId);
        return token;
    }

    /** Revoke a draft's capability token. */
    public synchronized void revokeTokens(String draftId) {
        String token = tokenByDraft.remove(draftId);
        if (token != null) {
            draftByToken.remove(token);
        }
    }

    public String draftForToken(String token) {
        return token == null ? null : draftByToken.get(token);
    }

    /** Token-bound resolution. Unknown/revoked token -> BAD_TOKEN. */
    public Resolution resolveByToken(String token, String name) {
        String draftId = draftForToken(token);
        if (draftId == null) {
            return Resolution.fail(ResolveFailure.BAD_TOKEN);
        }
        return resolve(draftId, name);
    }

    /**
     * Resolve a name for a draft: found + granted -> plaintext; found but not
     * granted -> NOT_AUTHORIZED; absent or blank -> NOT_FOUND.
     */
    public Resolution resolve(String draftId, String name) {
        if (name == null || name.isBlank()) {
            return Resolution.fail(ResolveFailure.NOT_FOUND);
        }
        // The name is trimmed before lookup, so surrounding whitespace does not cause NOT_FOUND;
        // no pattern check is applied here.
        Optional<SecretEntity> found = repo.findByName(name.trim());
        if (found.isEmpty()) {
            return Resolution.fail(ResolveFailure.NOT_FOUND);
        }
        SecretEntity e = found.get();
        // The grant is checked after existence, so a caller can tell an existing but ungranted
        // name apart from an unknown one.
        if (!repo.isGranted(e.id(), draftId)) {
            return Resolution.fail(ResolveFailure.NOT_AUTHORIZED);
        }
        try {
            return Resolution.ok(SecurityUtil.decrypt(e.valueEnc()));
        } catch (RuntimeException ex) {
            // Report the failure without ever echoing the value.
            log.warn("Secret decrypt failed: name={}", e.name());
            return Resolution.fail(ResolveFailure.DECRYPT_FAILED);
        }
    }

    // ---- Output redaction --------------------------------------------------

    /**
     * Like {@link #redact}, but length-preserving: each masked character is
     * replaced 1:1, so offsets and line structure of the text stay the same.
     */
    public String redactSource(String text, String draftId) {
        if (text == null || text.isEmpty()) return text;
        return redactor(draftId, true).apply(text);
    }

    /**
     * Masks the decrypted value of every granted {@code SECRET}-kind secret in
     * {@code text} with a marker naming the secret.
     */
    public String redact(String text, String draftId) {
        if (text == null || text.isEmpty()) return text;
        return redactor(draftId, false).apply(text);
    }

    /**
     * Builds the redaction function for a draft once: granted SECRET values are
     * decrypted up front, and the returned function only searches strings.
     */
    public UnaryOperator<String> redactor(String draftId, boolean preservePositions) {
        // With no draft or no grants there is nothing to mask, so text passes through unchanged.
        if (draftId == null || draftId.isBlank()) return UnaryOperator.identity();
        Set<String> granted = repo.grantedSecretIds(draftId);
        if (granted.isEmpty()) return UnaryOperator.identity();

        Map<String, String> values = new LinkedHashMap<>();
        for (SecretEntity e : repo.findAll()) {
            if (granted.contains(e.id()) && e.kind() == SecretKind.SECRET) {
                try {
                    String value = SecurityUtil.decrypt(e.valueEnc());
                    // Short values are skipped; a 5-character value like "admin" would otherwise
                    // mask ordinary words across all output.
                    if (value == null || value.length() < MIN_REDACT_LENGTH) continue;
                    // putIfAbsent keeps the first name when two secrets share a value, so the
                    // marker shows one of them.
                    values.putIfAbsent(value, e.name());
                    // A CRLF value must also match its LF-normalized form.
                    values.putIfAbsent(
                            value.replace("\r\n", "\n").replace('\r', '\n'), e.name());
                } catch (RuntimeException ignored) {
                    // Undecryptable entry never breaks redaction — it just isn't protected here.
                }
            }
        }
        return text -> maskMatches(text, values, preservePositions);
    }

    /** One occurrence of a secret value in the text: [start, end) and the secret's name. */
    private record SecretMatch(int start, int end, String name) {}

    /** Masks every occurrence of every value. Overlapping matches are merged
     * into one span. In preserving mode every character of the span except line
     * breaks becomes a bullet; otherwise the span is replaced by a marker naming
     * the secret. */
    private static String maskMatches(String original, Map<String, String> values,
                                      boolean preservePositions) {
        if (original == null || original.isEmpty() || values.isEmpty()) return original;
        List<SecretMatch> matches = new ArrayList<>();
        values.forEach((value, name) -> {
            // Restarting the search at idx + 1 rather than the match end finds overlapping
            // occurrences too, e.g. "aaa" in "aaaa" at 0 and 1; the merge below folds them into
            // one span.
            for (int idx = original.indexOf(value); idx >= 0; idx = original.indexOf(value, idx + 1)) {
                matches.add(new SecretMatch(idx, idx + value.length(), name));
            }
        });
        if (matches.isEmpty()) return original;
        matches.sort(Comparator.comparingInt(SecretMatch::start));
        StringBuilder sb = new StringBuilder(original.length());
        int cursor = 0;
        for (int i = 0; i < matches.size(); ) {
            SecretMatch match = matches.get(i++);
            int end = match.end();
            // Matches starting inside the current span are absorbed into it.
            while (i < matches.size() && matches.get(i).start() < end) {
                end = Math.max(end, matches.get(i).end());
                i++;
            }
            sb.append(original, cursor, match.start());
            if (preservePositions) {
                for (int p = match.start(); p < end; p++) {
                    char c = original.charAt(p);
                    // Line breaks are kept so a multi-line secret leaves the line count and
                    // offsets unchanged; every other character maps 1:1 to a bullet.
                    sb.append(c != '\r' && c != '\n' ? '•' : c);
                }
            } else {
                // The merged span takes the name of its first match only, even if later matches
                // belonged to other secrets.
                sb.append("••••(SECRET:").append(match.name()).append(')');
            }
            cursor = end;
        }
        sb.append(original, cursor, original.length());
        return sb.toString();
    }

    // ---- Helpers -----------------------------------------------------------

    private SecretView toView(SecretEntity e, boolean granted) {
        String shown;
        // Masked kinds are never decrypted for the UI; for other kinds a decrypt failure shows an
        // empty value rather than failing the whole listing.
        if (e.kind().maskedInUi()) {
            shown = MASK;
        } else {
            try {
                shown = SecurityUtil.decrypt(e.valueEnc());
            } catch (RuntimeException ex) {
                shown = "";
            }
        }
        return new SecretView(e.id(), e.name(), e.kind(), shown,
                e.kind().maskedInUi(), granted, e.updatedAt());
    }

    /** A decrypt failure is reported rather than returned as an empty value. */
    private String decryptOrThrow(SecretEntity e) {
        try {
            return SecurityUtil.decrypt(e.valueEnc());
        } catch (RuntimeException ex) {
            // The cause is not chained, so the message never carries anything from the value or
            // cipher error.
            throw new IllegalStateException("SECRET_DECRYPT_FAILED");
        }
    }

    private static String requireValidName(String name) {
        String trimmed = name == null ? "" : name.trim();
        if (!NAME.matcher(trimmed).matches()) {
            throw new IllegalArgumentException("SECRET_NAME_INVALID");
        }
        return trimmed;
    }

    /** Kind-specific input normalization. */
    private String normalizeValue(SecretKind kind, String value) {
        if (value == null) {
            throw new IllegalArgumentException("SECRET_VALUE_REQUIRED");
        }
        // A NUL cannot appear in a process environment, so it is rejected for every kind.
        if (value.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("SECRET_VALUE_INVALID");
        }
        // Only PATH values are altered; other kinds are stored exactly as given, including
        // surrounding whitespace.
        if (kind != SecretKind.PATH) {
            return value;
        }
        return normalizePath(value);
    }

    /**
     * Path validation + normalization without filesystem access: strips a
     * {@code file://} prefix, expands {@code ~}, requires an absolute path and
     * normalizes it. Errors never include the value.
     */
    static String normalizePath(String raw) {
        String value = raw.trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("SECRET_VALUE_REQUIRED");
        }
        if (value.startsWith("file://")) {
            value = value.substring("file://".length());
        }
        if (value.equals("~") || value.startsWith("~/")) {
            // Only a bare "~" or "~/..." expands to the current user's home; "~other" is left as
            // is and then fails the absolute check.
            value = System.getProperty("user.home") + value.substring(1);
        }
        try {
            Path path = Path.of(value);
            if (!path.isAbsolute()) {
                throw new IllegalArgumentException("SECRET_PATH_NOT_ABSOLUTE");
            }
            // normalize() folds "." and ".." lexically, e.g. "/a/./b/../c" becomes "/a/c", without
            // touching the filesystem or resolving links.
            return path.normalize().toString();
        } catch (InvalidPathException e) {
            throw new IllegalArgumentException("SECRET_PATH_INVALID");
        }
    }
}
