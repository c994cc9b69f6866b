/*
 * Exercises citywalk end to end through the server's HTTP API against a local HappyOysterStandIn,
 * and also tests two static URL validators directly. The server is started once per class and set
 * as the JVM's https proxy, so HTTPS calls the server makes land on it. It also writes each
 * travel's recordings to a temporary directory, which the test later compares with the files
 * archived into the workspace. The end-to-end test follows the API's order: configure, test the
 * config, create a world, poll its build, enter prep, find a travel, archive it, poll versions,
 * then delete the world.
 */
package com.mivelor.server.citywalk;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.server.workspace.WorkspaceService;
import com.mivelor.stubs.citywalk.HappyOysterStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Citywalk reaches the HappyOyster stand-in as start.sh joins them: through the JVM's https proxy settings,
 * trusting the stand-in's certificate by the trust store the build gives the tests' JVM.
 */
class HappyOysterClientTest extends StartedServerTest {

    /**
     * Shared by every test in the class; created in startStandIn and stopped in stopStandIn.
     */
    static HappyOysterStandIn happyOyster;
    /**
     * Holds one subdirectory per travel id, named by that id, containing that travel's recorded
     * files.
     */
    static Path recordings;

    @Autowired
    WorkspaceService workspaceService;

    @BeforeAll
    static void startStandIn() throws Exception {
        recordings = Files.createTempDirectory("happyoyster");
        // The TLS keystore is taken from beside the JVM's trust store file, so
        // javax.net.ssl.trustStore must be set; if it is not, Path.of receives null and throws.
        happyOyster = HappyOysterStandIn.start(0, recordings,
                Path.of(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("standin-tls.p12"));
        // These proxy properties affect every HTTPS connection in the JVM, including those the
        // started server makes.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(happyOyster.port()));
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        // Cleared before stopping so that later test classes in the same JVM do not send HTTPS to
        // a closed port.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        happyOyster.stop();
    }

    @Test
    void onlyHttpsMaasGatewayHostsAreTrusted() {
        // The host is lowercased, https is added, and the path and query are dropped, leaving only
        // the origin.
        assertThat(HappyOysterClient.normalizeAppGatewayOrigin("ws-1.Maas.aliyuncs.com/api/v2?x=1"))
                .isEqualTo("https://ws-1.maas.aliyuncs.com");
        // Each of these must throw: plain http, an IP literal, a host that merely ends in
        // maas.aliyuncs.com without the dot, an explicit port, user info, and a blank string.
        for (String bad : new String[]{"http://ws-1.maas.aliyuncs.com", "https://127.0.0.1", "https://evilmaas.aliyuncs.com",
                "https://ws-1.maas.aliyuncs.com:8443", "https://u@ws-1.maas.aliyuncs.com", " "}) {
            assertThatThrownBy(() -> HappyOysterClient.normalizeAppGatewayOrigin(bad)).isInstanceOf(HappyOysterException.class);
        }
    }

    @Test
    void artifactUrlsOnPrivateAddressesAreRefused() throws Exception {
        CitywalkArtifactService.validateArtifactUri(URI.create("https://" + HappyOysterStandIn.ARTIFACT_HOST + "/artifacts/t/original.mp4"));
        // Loopback, a 10.x address, an IPv6 unique-local address and an IPv6 link-local address
        // must all be refused.
        for (String host : new String[]{"127.0.0.1", "10.1.2.3", "[fd12:3456::1]", "[fe80::1]"}) {
            assertThatThrownBy(() -> CitywalkArtifactService.validateArtifactUri(URI.create("https://" + host + "/v.mp4")))
                    .as(host).hasMessageContaining("private address");
        }
    }

    @Test
    void worldIsBuiltTravelledAndItsRecordingsArchived() throws Exception {
        String base = "/api/v1/citywalk";
        call("PUT", base + "/config", Map.of("apiUrl", "https://ws1.maas.aliyuncs.com", "apiKey", "sk-test", "enabled", true));
        assertThat(call("POST", base + "/config/test", Map.of()).path("data").path("ok").asBoolean()).isTrue();

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // A blank 320 by 180 PNG, base64-encoded, serves as the first frame image.
        ImageIO.write(new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB), "png", frame);
        String worldId = call("POST", base + "/worlds", Map.of("prompt", "harbour at dusk", "firstFrameImage",
                Map.of("base64", Base64.getEncoder().encodeToString(frame.toByteArray())))).path("data").path("data")
                .path("encryptedWorldId").asText();
        String status = "";
        // At most five polls with no pause between them; the loop ends as soon as the status reads
        // done.
        for (int i = 0; i < 5 && !status.equals("done"); i++) {
            status = call("GET", base + "/worlds/build-status?encryptedWorldId=" + worldId, null).at("/data/data/status").asText();
        }
        assertThat(status).isEqualTo("done");
        assertThat(call("GET", base + "/worlds", null).at("/data/data/items").findValuesAsText("encryptedWorldId")).contains(worldId);

        JsonNode prep = call("POST", base + "/enter-prep", Map.of("encryptedWorldId", worldId)).path("data");
        assertThat(prep.path("token").asText()).startsWith("st-");
        assertThat(prep.path("ticket").asText()).isNotBlank();
        // The first listed travel of the new world is the one archived and checked below.
        String travelId = call("GET", base + "/travels?encryptedWorldId=" + worldId, null).at("/data/data/items/0/encryptedTravelId").asText();
        call("POST", base + "/travels/archive", Map.of("encryptedWorldId", worldId, "encryptedTravelId", travelId));
        JsonNode version = null;
        // The version is polled every 100 ms, up to 50 times (about 5 seconds), until the first
        // entry reports ready.
        for (int i = 0; i < 50 && (version == null || !version.path("status").asText().equals("ready")); i++) {
            Thread.sleep(100);
            version = call("GET", base + "/versions?encryptedWorldId=" + worldId, null).at("/data/0");
        }
        // The full version node is attached as the description, so a failure shows its status and
        // videos.
        assertThat(version.path("status").asText()).as(version.toString()).isEqualTo("ready");
        assertThat(version.path("videos")).hasSize(2);
        for (JsonNode video : version.path("videos")) {
            // Each video's localPath is resolved against the workspace root and must match, byte
            // for byte, recordings/<travelId>/<fileName>.
            assertThat(workspaceService.getWorkspaceRootPath().resolve(video.path("localPath").asText()))
                    .hasSameBinaryContentAs(recordings.resolve(travelId).resolve(video.path("fileName").asText()));
        }

        call("POST", base + "/worlds/delete", Map.of("encryptedWorldId", worldId));
        // After the delete, the world's id must be gone from the listing.
        assertThat(call("GET", base + "/worlds", null).at("/data/data/items").findValuesAsText("encryptedWorldId")).doesNotContain(worldId);
    }
}
