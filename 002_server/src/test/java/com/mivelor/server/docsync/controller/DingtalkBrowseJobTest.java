package com.mivelor.server.docsync.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.stubs.dingtalk.DingtalkStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** DingTalk sign-in and wiki browsing against the DingTalk stand-in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DingtalkBrowseJobTest {

    static HttpServer dingtalk;

    @LocalServerPort
    int port;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        Path wiki = Files.createTempDirectory("dt-wiki");
        Files.createDirectories(wiki.resolve("Sales/Reports"));
        Files.writeString(wiki.resolve("Sales/targets.xlsx"), "x");
        dingtalk = DingtalkStandIn.start(0, wiki);
        registry.add("maxquery.data.dir", Files.createTempDirectory("maxquery-dt")::toString);
        registry.add("maxquery.docsync.dingtalk.api-base", () -> "http://127.0.0.1:" + dingtalk.getAddress().getPort());
        registry.add("maxquery.docsync.dingtalk.client-id", () -> "dt-app");
        registry.add("maxquery.docsync.dingtalk.client-secret", () -> "dt-secret");
    }

    @AfterAll
    static void stop() {
        dingtalk.stop(0);
    }

    String get(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/docsync/dingtalk" + path)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    JsonNode browse(String parentId) throws Exception {
        return new ObjectMapper().readTree(get("/browse?parentId=" + parentId)).path("data");
    }

    @Test
    void signedInUserBrowsesWorkspacesAndNodes() throws Exception {
        assertThat(get("/browse")).contains("请先完成钉钉用户授权");
        assertThat(get("/oauth/callback?authCode=alice")).contains("alice");

        JsonNode spaces = browse("dt_root");
        assertThat(spaces.findValuesAsText("name")).containsExactly("Sales");
        JsonNode nodes = browse(spaces.get(0).path("id").asText());
        assertThat(nodes.findValuesAsText("name")).containsExactly("Reports", "targets.xlsx");
        assertThat(nodes.findValuesAsText("nodeType")).containsExactly("folder", "sheet");
        assertThat(browse(nodes.get(0).path("id").asText())).isEmpty();
    }
}
