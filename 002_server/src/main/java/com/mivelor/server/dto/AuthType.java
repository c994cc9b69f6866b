package com.mivelor.server.dto;

/** How a connection signs in; the code is what connections.auth_type stores. */
public enum AuthType {
    AK_SK,
    STS,
    AKLESS,
    OAUTH;

    /** The type for a stored code; a missing or unknown code is the AccessKey pair, the column's default. */
    public static AuthType fromCode(String code) {
        if (code != null) {
            for (AuthType t : values()) {
                // Matching ignores case and surrounding spaces, so " oauth " gives OAUTH.
                if (t.name().equalsIgnoreCase(code.trim())) return t;
            }
        }
        return AK_SK;
    }
}
