package com.mivelor.server.docsync.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.dingtalk.DingtalkStandIn;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** DingTalk sign-in and wiki browsing against the DingTalk stand-in. */
class DingtalkBrowseJobTest extends StartedServerTest {

    private static final String API = "/api/v1/docsync/dingtalk";

    static HttpServer dingtalk;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        // Builds Sales/Reports as an empty folder beside Sales/targets.xlsx, so browsing yields
        // one workspace, then a folder and a sheet, then nothing.
        Path wiki = Files.createTempDirectory("dt-wiki");
        Files.createDirectories(wiki.resolve("Sales/Reports"));
        Files.writeString(wiki.resolve("Sales/targets.xlsx"), "x");
        dingtalk = DingtalkStandIn.start(0, wiki);
        registry.add("maxquery.docsync.dingtalk.api-base", () -> "http://127.0.0.1:" + dingtalk.getAddress().getPort());
        registry.add("maxquery.docsync.dingtalk.client-id", () -> "dt-app");
        registry.add("maxquery.docsync.dingtalk.client-secret", () -> "dt-secret");
    }

    @AfterAll
    static void stop() {
        dingtalk.stop(0);
    }

    JsonNode browse(String parentId) throws Exception {
        return call("GET", API + "/browse?parentId=" + parentId, null).path("data");
    }

    @Test
    void signedInUserBrowsesWorkspacesAndNodes() throws Exception {
        // Browsing before the OAuth callback returns the must-authorize-first message instead of
        // data.
        assertThat(get(API + "/browse").body()).contains("请先完成钉钉用户授权");
        String url = call("GET", API + "/oauth/url", null).path("data").path("url").asText();
        // Pulls the state parameter out of the URL: for ...?client_id=dt-app&state=abc&x=1 it
        // yields abc, and with no state the whole URL comes back unchanged.
        String state = url.replaceFirst(".*[?&]state=([^&]*).*", "$1");
        assertThat(get(API + "/oauth/callback?authCode=alice&state=" + state).body()).contains("alice");

        JsonNode spaces = browse("dt_root");
        assertThat(spaces.findValuesAsText("name")).containsExactly("Sales");
        JsonNode nodes = browse(spaces.get(0).path("id").asText());
        // Order matters here: the folder comes before the file, and the .xlsx file is typed sheet.
        assertThat(nodes.findValuesAsText("name")).containsExactly("Reports", "targets.xlsx");
        assertThat(nodes.findValuesAsText("nodeType")).containsExactly("folder", "sheet");
        assertThat(browse(nodes.get(0).path("id").asText())).isEmpty();
    }
}
