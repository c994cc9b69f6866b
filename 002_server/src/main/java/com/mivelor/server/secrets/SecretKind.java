package com.mivelor.server.secrets;

import java.util.Locale;

/**
 * Kind of a stored secret. SECRET values stay masked in the UI; PATH values are
 * local file paths, shown as stored. Both are injected into a granted draft's environment.
 */
public enum SecretKind {
    SECRET(true),
    PATH(false);

    private final boolean maskedInUi;

    SecretKind(boolean maskedInUi) {
        this.maskedInUi = maskedInUi;
    }

    public boolean maskedInUi() {
        return maskedInUi;
    }

    /**
     * Both kinds return true; no kind opts out of injection.
     */
    public boolean injectedIntoEnv() {
        return true;
    }

    /** Blank means SECRET; an unknown kind fails with SECRET_KIND_INVALID. */
    public static SecretKind parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return SECRET;
        }
        try {
            // Case and surrounding spaces are ignored, so " path " parses as PATH.
            return valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The message is only the code SECRET_KIND_INVALID, and the original exception is not
            // attached.
            throw new IllegalArgumentException("SECRET_KIND_INVALID");
        }
    }
}
