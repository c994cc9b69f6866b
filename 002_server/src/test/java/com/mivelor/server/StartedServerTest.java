package com.mivelor.server;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The whole server started on a free port, called over HTTP. The tests that extend this share one started
 * server, unless they add properties of their own.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"maxquery.session-token=test-token", "maxquery.native-network-token=native-token"})
public abstract class StartedServerTest {

    // This is the same path the @DynamicPropertySource below registered.
    @Value("${maxquery.data.dir}")
    protected Path dataDir;

    @LocalServerPort
    protected int port;

    @Autowired
    protected ConnectionService connectionService;

    @Autowired
    protected QueryService queryService;

    protected final ObjectMapper mapper = new ObjectMapper();

    // This runs before the context starts. Each started context gets a new temp directory, and
    // tests that share a context also share it.
    @DynamicPropertySource
    static void dataDir(DynamicPropertyRegistry registry) throws Exception {
        Path dir = Files.createTempDirectory("maxquery-test");
        registry.add("maxquery.data.dir", dir::toString);
    }

    protected HttpRequest.Builder request(String path) {
        // Every request carries the token set in the properties. Without it, guarded paths answer
        // 401.
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("X-Session-Token", "test-token");
    }

    protected HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected HttpResponse<String> get(String path) throws Exception {
        return send(request(path).GET());
    }

    protected HttpResponse<String> postJson(String path, String json) throws Exception {
        return send(json("POST", path, json));
    }

    /** A request with a JSON body: a String is sent as it is, any other object is written as JSON. */
    protected HttpRequest.Builder json(String method, String path, Object body) throws Exception {
        // A null body becomes a request with no body, as used by calls like plan/pause.
        String text = body == null || body instanceof String ? (String) body : mapper.writeValueAsString(body);
        return request(path).header("Content-Type", "application/json").method(method,
                text == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(text));
    }

    /** The answer to the request, read as JSON. */
    protected JsonNode call(HttpRequest.Builder request) throws Exception {
        // The body has to be JSON. An empty or non-JSON answer fails here.
        return mapper.readTree(send(request).body());
    }

    protected JsonNode call(String method, String path, Object body) throws Exception {
        return call(json(method, path, body));
    }

    /** Saves a connection named mc to the MaxCompute stand-in on the port, then runs the statements in the project. */
    protected String maxComputeConnection(int standInPort, String project, String... statements) throws Exception {
        // "/api" is appended to the endpoint. If the response has no data.id, asText gives an
        // empty id.
        String id = call("POST", "/api/v1/connections", Map.of("name", "mc", "endpoint", "http://127.0.0.1:" + standInPort
                + "/api", "project", project, "accessKeyId", "ak", "accessKeySecret", "sk")).path("data").path("id").asText();
        for (String statement : statements) {
            sql(id, project, statement);
        }
        return id;
    }

    protected QueryResultDTO sql(String connectionId, String project, String statement) {
        return result(connectionService.getClient(connectionId), project, statement);
    }

    /** Runs the statement, waits for its instance to end and reads its result. */
    protected QueryResultDTO result(Odps odps, String project, String statement) {
        // submitSQL returns an instance id, and the wait below blocks until that instance ends.
        String instanceId = queryService.submitSQL(odps, statement, project);
        try {
            odps.instances().get(project, instanceId).waitForSuccess();
        } catch (OdpsException e) {
            // the result call below reports the failure
        }
        return queryService.getQueryResult(odps, instanceId);
    }

    /** A PNG of the colour with a white top quarter. */
    protected static byte[] png(int rgb, int width, int height) throws Exception {
        // TYPE_INT_RGB has no alpha, so the top byte of rgb is ignored.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The white band is rows below height / 4 in integer division. Height 8 makes rows 0 and 1
        // white, and a height under 4 gives no white rows.
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) img.setRGB(x, y, y < height / 4 ? 0xffffff : rgb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
