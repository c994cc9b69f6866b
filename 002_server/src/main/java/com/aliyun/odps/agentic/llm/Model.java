package com.aliyun.odps.agentic.llm;

/** A model reached through a route; its id is {@code provider/apiId}. */
public record Model(String id, Route route, ModelLimit limit, InputCapabilities inputCaps) {

    public enum InputCapabilities {
        TEXT_ONLY, WITH_IMAGE
    }

    /** A model with no URL of its own, served by a host client. */
    public static Model of(String providerId, String apiId, ModelLimit limit) {
        // This has no URL, transform or auth, and SseLlmClient rejects such a model, so only a
        // host client can serve it.
        return new Route(providerId, null, null, Auth.none, MessageFormat.OPENAI).model(apiId, limit);
    }

    /** The model name sent to the provider. */
    public String apiId() {
        String provider = providerId();
        // Strips the provider prefix: "p/m" with provider "p" gives "m". Ids without that prefix
        // pass through unchanged.
        return provider != null && id.startsWith(provider + "/") ? id.substring(provider.length() + 1) : id;
    }

    public String providerId() {
        return route == null ? null : route.providerId();
    }

    public boolean acceptsImages() {
        // Null capabilities count as text only.
        return inputCaps == InputCapabilities.WITH_IMAGE;
    }
}
