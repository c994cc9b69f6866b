package com.mivelor.server.imagegen;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.stubs.media.MediaStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ImageGenControllerTest {

    private static final MediaStandIn MEDIA = MediaStandIn.start(0);
    private static final ObjectMapper JSON = new ObjectMapper();

    @LocalServerPort
    int port;

    @DynamicPropertySource
    static void dataDir(DynamicPropertyRegistry registry) throws Exception {
        Path dir = Files.createTempDirectory("imagegen-test");
        registry.add("maxquery.data.dir", dir::toString);
    }

    @AfterAll
    static void stop() {
        MEDIA.stop();
    }

    private JsonNode call(String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/image-gen" + path))
                .header("Content-Type", "application/json");
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return JSON.readTree(HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body()).path("data");
    }

    @BeforeEach
    void configure() throws Exception {
        call("PUT", "/config", "{\"apiUrl\":\"" + MEDIA.baseUrl() + "\",\"apiKey\":\"sk-test\",\"model\":\"qwen-image\","
                + "\"editModel\":\"qwen-image-edit\",\"videoModel\":\"wan2.5-i2v\",\"enabled\":true}");
    }

    @Test
    void generatesAnImageAndEditsIt() throws Exception {
        JsonNode gen = call("POST", "/generate", "{\"prompt\":\"a red lighthouse\",\"sessionId\":\"s1\"}");
        assertThat(gen.path("success").asBoolean()).isTrue();
        String path = gen.path("localPath").asText();

        JsonNode edit = call("POST", "/edit", "{\"imagePath\":\"" + path + "\",\"instruction\":\"add a moon\",\"sessionId\":\"s1\"}");
        assertThat(edit.path("success").asBoolean()).isTrue();
        assertThat(edit.path("localPath").asText()).contains("img-edit-").endsWith(".png");
    }

    @Test
    void videoTaskPollsToAStoredMp4() throws Exception {
        String image = call("POST", "/generate", "{\"prompt\":\"a beach\",\"sessionId\":\"s2\"}").path("localPath").asText();
        String taskId = call("POST", "/video", "{\"imagePath\":\"" + image + "\",\"instruction\":\"waves\",\"sessionId\":\"s2\"}")
                .path("taskId").asText();
        JsonNode status = null;
        for (int i = 0; i < 50 && (status == null || !"SUCCEEDED".equals(status.path("status").asText())); i++) {
            Thread.sleep(200);
            status = call("GET", "/video/status?taskId=" + taskId, null);
        }
        assertThat(status.path("status").asText()).isEqualTo("SUCCEEDED");
        assertThat(status.path("localPath").asText()).endsWith(".mp4");
    }
}
