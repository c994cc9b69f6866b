package com.aliyun.odps.agentic.llm;

/** How a route authenticates: one request header, or none. */
public record Auth(String header, String value) {

    public static final Auth none = new Auth(null, null);

    public static Auth bearer(String apiKey) {
        // A null or blank key yields none, so no empty Bearer header is ever sent.
        return apiKey == null || apiKey.isBlank() ? none : new Auth("Authorization", "Bearer " + apiKey);
    }

    public boolean isNone() {
        return header == null;
    }
}
