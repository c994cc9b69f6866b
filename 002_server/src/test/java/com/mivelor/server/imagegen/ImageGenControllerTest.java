package com.mivelor.server.imagegen;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.media.MediaStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImageGenControllerTest extends StartedServerTest {

    private static final String API = "/api/v1/image-gen";
    private static final MediaStandIn MEDIA = MediaStandIn.start(0);

    @AfterAll
    static void stop() {
        MEDIA.stop();
    }

    @BeforeEach
    void configure() throws Exception {
        call("PUT", API + "/config", "{\"apiUrl\":\"" + MEDIA.baseUrl() + "\",\"apiKey\":\"sk-test\",\"model\":\"qwen-image\","
                + "\"editModel\":\"qwen-image-edit\",\"videoModel\":\"wan2.5-i2v\",\"enabled\":true}");
    }

    @Test
    void generatesAnImageAndEditsIt() throws Exception {
        JsonNode gen = call("POST", API + "/generate", "{\"prompt\":\"a red lighthouse\",\"sessionId\":\"s1\"}").path("data");
        assertThat(gen.path("success").asBoolean()).isTrue();
        String path = gen.path("localPath").asText();

        JsonNode edit = call("POST", API + "/edit", "{\"imagePath\":\"" + path + "\",\"instruction\":\"add a moon\","
                + "\"sessionId\":\"s1\"}").path("data");
        assertThat(edit.path("success").asBoolean()).isTrue();
        // The edited image is saved as a new PNG whose name carries img-edit-.
        assertThat(edit.path("localPath").asText()).contains("img-edit-").endsWith(".png");
    }

    @Test
    void videoTaskPollsToAStoredMp4() throws Exception {
        String image = call("POST", API + "/generate", "{\"prompt\":\"a beach\",\"sessionId\":\"s2\"}").path("data").path("localPath")
                .asText();
        String taskId = call("POST", API + "/video", "{\"imagePath\":\"" + image + "\",\"instruction\":\"waves\","
                + "\"sessionId\":\"s2\"}").path("data").path("taskId").asText();
        JsonNode status = null;
        // Polls at most 50 times, 200 ms apart, for about 10 seconds in all. The null status
        // forces the first poll, and the loop stops at SUCCEEDED.
        for (int i = 0; i < 50 && (status == null || !"SUCCEEDED".equals(status.path("status").asText())); i++) {
            Thread.sleep(200);
            status = call("GET", API + "/video/status?taskId=" + taskId, null).path("data");
        }
        assertThat(status.path("status").asText()).isEqualTo("SUCCEEDED");
        assertThat(status.path("localPath").asText()).endsWith(".mp4");
    }
}
