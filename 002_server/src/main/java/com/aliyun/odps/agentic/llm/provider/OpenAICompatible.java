package com.aliyun.odps.agentic.llm.provider;

import com.aliyun.odps.agentic.llm.Auth;
import com.aliyun.odps.agentic.llm.MessageFormat;
import com.aliyun.odps.agentic.llm.OpenAICompatibleTransform;
import com.aliyun.odps.agentic.llm.Route;

/** Routes to any OpenAI-compatible chat-completions endpoint. */
public final class OpenAICompatible {

    private OpenAICompatible() {
    }

    /** A route posting to the full chat-completions URL with a bearer key. */
    public static Route configure(String providerId, String url, String apiKey) {
        // The URL is posted to as given, so it must be the full chat-completions URL, not a base
        // URL.
        return new Route(providerId, new OpenAICompatibleTransform(providerId), url, Auth.bearer(apiKey),
                MessageFormat.OPENAI);
    }
}
