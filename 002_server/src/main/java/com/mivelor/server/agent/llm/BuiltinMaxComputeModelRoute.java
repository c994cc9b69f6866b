/*
 * Builds a model whose route sends OpenAI-format chat requests, with no authentication, to a fixed
 * chat-completions path under a given endpoint, and recognises such models later by their
 * transform type. The private transform takes the parent's request body and then forces a
 * non-streaming call. It also drops the stream options and thinking budget, and gives every
 * message whose content is missing or null an empty string.
 */
package com.mivelor.server.agent.llm;

import com.aliyun.odps.agentic.llm.Auth;
import com.aliyun.odps.agentic.llm.LlmRequest;
import com.aliyun.odps.agentic.llm.MessageFormat;
import com.aliyun.odps.agentic.llm.Model;
import com.aliyun.odps.agentic.llm.ModelLimit;
import com.aliyun.odps.agentic.llm.OpenAICompatibleTransform;
import com.aliyun.odps.agentic.llm.Route;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class BuiltinMaxComputeModelRoute {
    private static final String PROVIDER_ID = "dashscope";
    private static final String API_PATH = "/api/v1/ai/llm/chat/completions";

    private BuiltinMaxComputeModelRoute() {
    }

    static Model model(String endpoint, String modelName, ModelLimit limit) {
        BuiltinTransform transform = new BuiltinTransform();
        String url = endpoint.replaceAll("/+$", "") + API_PATH;
        Route route = new Route(PROVIDER_ID, transform, url,
                Auth.none, MessageFormat.OPENAI);
        return route.model(modelName, limit);
    }

    public static boolean isBuiltinModel(Model model) {
        // The transform class is private, so only routes created by model() pass this check; a
        // null model or null route gives false.
        return model != null && model.route() != null && model.route().protocol() instanceof BuiltinTransform;
    }

    private static final class BuiltinTransform extends OpenAICompatibleTransform {

        private BuiltinTransform() {
            super(PROVIDER_ID);
        }

        @Override
        public ObjectNode buildRequestBody(LlmRequest request, String baseUrl) {
            ObjectNode body = super.buildRequestBody(request, baseUrl);
            body.put("stream", false);
            // Streaming is turned off on the line above, so the options tied to it are removed
            // from the body.
            body.remove("stream_options");
            body.remove("thinking_budget");
            // Each message is cast to ObjectNode, so this expects every element of the messages
            // array to be a JSON object.
            body.withArray("messages").forEach(message -> {
                if (!message.hasNonNull("content")) {
                    ((ObjectNode) message).put("content", "");
                }
            });
            return body;
        }
    }
}
