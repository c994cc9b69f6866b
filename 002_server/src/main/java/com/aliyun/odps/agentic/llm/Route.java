package com.aliyun.odps.agentic.llm;

/** Where and how a provider is called: the transform that builds the body, the URL, the auth. */
public record Route(String providerId, OpenAICompatibleTransform protocol, String url, Auth auth,
                    MessageFormat format) {

    public Model model(String name, ModelLimit limit) {
        // New models start as text only, so image input must be set on the Model itself.
        return new Model(providerId + "/" + name, this, limit, Model.InputCapabilities.TEXT_ONLY);
    }
}
