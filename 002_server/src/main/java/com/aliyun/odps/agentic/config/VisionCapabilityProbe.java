/*
 * Decides whether a configured model accepts image input by making one real chat-completions call
 * that carries a tiny inline PNG. probe runs send through the ModelOperationRunner when one has
 * been set, under the name "vision-probe" and the IMAGE modality. Without a runner it calls send
 * directly with a progress consumer that drops every detail. send builds the OpenAI-style body
 * from the snapshot's model name, URL and key, and maps the HTTP status to true, false or an
 * IllegalStateException.
 */
package com.aliyun.odps.agentic.config;

import com.aliyun.odps.agentic.net.NetworkTransport;
import com.aliyun.odps.agentic.operation.ModelOperationRunner;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.Function;

/**
 * Finds out whether a model accepts images by sending it one tiny image: an answer means yes, a
 * client error means no; a network or server failure leaves it unknown (an exception).
 */
public class VisionCapabilityProbe {

    /** A 1x1 white PNG. */
    private static final String PIXEL =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4//8/AAX+Av4N70a4AAAAAElFTkSuQmCC";
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * One client per probe instance, reused by every probe it makes; the 15-second connect timeout
     * is separate from the 60-second request timeout set in send.
     */
    private final HttpClient http = NetworkTransport.httpClientBuilder().connectTimeout(Duration.ofSeconds(15)).build();
    private ModelOperationRunner modelOperations;

    public void setModelOperations(ModelOperationRunner modelOperations) {
        this.modelOperations = modelOperations;
    }

    /** True when the model answered a message with an image in it. */
    public boolean probe(AIConfigSnapshot snap) {
        // The progress consumer handed in by the runner is ignored, because send takes only the
        // snapshot.
        Function<java.util.function.Consumer<String>, Boolean> call = progress -> send(snap);
        return modelOperations != null
                ? modelOperations.run("vision-probe", ModelOperationRunner.Modality.IMAGE, call)
                : call.apply(detail -> { });
    }

    private boolean send(AIConfigSnapshot snap) {
        // max_tokens of 8 keeps the answer short; only the status matters, since the response body
        // is discarded.
        ObjectNode body = JSON.createObjectNode().put("model", snap.modelName()).put("max_tokens", 8);
        ObjectNode message = body.putArray("messages").addObject().put("role", "user");
        var content = message.putArray("content");
        content.addObject().put("type", "text").put("text", "What color is this image? One word.");
        content.addObject().put("type", "image_url").putObject("image_url").put("url", "data:image/png;base64," + PIXEL);
        HttpRequest request = HttpRequest.newBuilder(URI.create(snap.normalizedApiUrl()))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + snap.apiKey())
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        try {
            int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            // Any 2xx counts as acceptance whatever the model answered, so 200 and 201 both return
            // true.
            if (status / 100 == 2) return true;
            // These four client errors are read as a refusal of the image content. Other statuses
            // such as 401, 429 or 500 do not settle the question and become an exception.
            if (status == 400 || status == 404 || status == 415 || status == 422) return false;
            throw new IllegalStateException("Vision probe got HTTP " + status);
        } catch (IOException e) {
            throw new IllegalStateException("Vision probe failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption after
            // it is wrapped in an unchecked exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Vision probe interrupted", e);
        }
    }
}
