/*
 * Drives the running server's docsync HTTP API end to end against a FeishuStandIn server that
 * serves a temporary drive folder, and checks synced data by querying a MaxComputeStandIn through
 * the connection service. settings writes the drive files and starts both servers before the
 * Spring context is built, then points the Feishu base URL property at the FeishuStandIn port;
 * stop shuts both down after every test has run. Each test stores the app credentials and
 * completes the OAuth callback, using the state that oauthState scrapes from the authorization
 * URL, before it browses or creates a source. The sync tests then create a table-mode sync task
 * and poll it until it leaves pending and running.
 */
package com.mivelor.server.docsync.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.aliyun.odps.Odps;
import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.feishu.FeishuStandIn;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A Feishu sheet from the stand-in's drive is synced, as a table, into a MaxCompute stand-in table; the
 * stand-in's wiki is browsed and searched.
 */
class FeishuSyncJobTest extends StartedServerTest {

    /**
     * Static so that the static settings method can start these servers and stop can reach them;
     * all tests in the class share one instance of each.
     */
    static HttpServer feishu;
    static MaxComputeStandIn maxCompute;

    /**
     * Spring calls this before the application context is created, so both servers are already
     * listening when the property below is read.
     */
    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        // The tests expect sales.csv to list under root_drive as "sales", and the handbook folder
        // to appear as the only wiki space, holding a guides folder and an intro document.
        Path drive = Files.createTempDirectory("feishu-drive");
        Files.writeString(drive.resolve("sales.csv"), "region,amount\neast,120\nwest,80\n");
        Files.createDirectories(drive.resolve("handbook/guides"));
        Files.writeString(drive.resolve("handbook/intro.md"), "# Welcome\nThe revenue dashboard lives here.\n");
        Files.writeString(drive.resolve("handbook/guides/setup.md"), "Install the client.\n");
        // Port 0 lets the system pick a free port; the port actually bound is read back from the
        // returned server's address.
        feishu = FeishuStandIn.start(0, drive);
        maxCompute = MaxComputeStandIn.start(0, Files.createTempDirectory("mc-standin"));
        // The supplier reads the port when Spring asks for the value, and the base URL ends in
        // /open-apis.
        registry.add("maxquery.docsync.feishu.base-url", () -> "http://127.0.0.1:" + feishu.getAddress().getPort() + "/open-apis");
    }

    @AfterAll
    static void stop() {
        // stop(0) does not wait for exchanges that are still in progress.
        feishu.stop(0);
        maxCompute.stop();
    }

    /**
     * Takes the state query value from the authorization URL, so "...?client=x&state=ab12&next=y"
     * yields "ab12"; if the URL has no state parameter, the regex does not match and the whole URL
     * is returned.
     */
    String oauthState() throws Exception {
        String url = call("GET", "/api/v1/docsync/oauth/url", null).path("data").path("url").asText();
        return url.replaceFirst(".*[?&]state=([^&]*).*", "$1");
    }

    @Test
    void sheetSyncsIntoMaxComputeTable() throws Exception {
        String connectionId = maxComputeConnection(maxCompute.port(), "dw");
        call("PUT", "/api/v1/docsync/config/feishu", Map.of("appId", "cli_test", "appSecret", "secret"));
        // The HTML body of the callback page must name "bob", the code that was sent.
        assertThat(get("/api/v1/docsync/oauth/callback?code=bob&state=" + oauthState()).body()).contains("bob");
        JsonNode files = call("GET", "/api/v1/docsync/browse?parentId=root_drive", null).path("data");
        // containsExactly means the handbook folder must not show under root_drive, and the CSV
        // lists without its extension.
        assertThat(files.findValuesAsText("name")).containsExactly("sales");

        String sourceId = call("POST", "/api/v1/docsync/sources", Map.of("appId", "cli_test", "appSecret", "secret"))
                .path("data").path("id").asText();
        // The node id comes from the browse result; the tablePrefix is also the table name that
        // the query below reads.
        String taskId = call("POST", "/api/v1/docsync/sync-tasks?connectionId=" + connectionId, Map.of("sourceId", sourceId,
                "targetProject", "dw", "tablePrefix", "feishu_sales", "importMode", "table",
                "selectedNodes", List.of(Map.of("id", files.get(0).path("id").asText(), "token", "sales", "objType", "sheet"))))
                .path("data").path("id").asText();
        JsonNode task = call("GET", "/api/v1/docsync/sync-tasks/" + taskId, null).path("data");
        // Polls at most 100 times, 100 ms apart (about ten seconds), and stops as soon as the
        // status is neither pending nor running.
        for (int i = 0; i < 100 && List.of("pending", "running").contains(task.path("status").asText()); i++) {
            Thread.sleep(100);
            task = call("GET", "/api/v1/docsync/sync-tasks/" + taskId, null).path("data");
        }
        assertThat(task.path("status").asText()).as(task.toString()).isEqualTo("success");

        Odps odps = connectionService.getClient(connectionId);
        var result = result(odps, "dw", "SELECT region, amount FROM feishu_sales ORDER BY region");
        // Rows are sorted by region and compared as "region=amount" strings, so both the values
        // and their order must match.
        assertThat(result.getRows()).extracting(r -> r.get("region") + "=" + r.get("amount")).containsExactly("east=120", "west=80");
    }

    @Test
    void sheetRowsLandInTheColumnsOfTheirHeadersInATableMadeBeforehand() throws Exception {
        // The target table exists with its columns in the reverse of the CSV header order
        // (region,amount), so the expected rows prove that values are placed by header name and
        // not by position.
        String connectionId = maxComputeConnection(maxCompute.port(), "dw", "CREATE TABLE sales_by_hand (amount STRING, region STRING)");
        call("PUT", "/api/v1/docsync/config/feishu", Map.of("appId", "cli_test", "appSecret", "secret"));
        get("/api/v1/docsync/oauth/callback?code=bob&state=" + oauthState());
        JsonNode files = call("GET", "/api/v1/docsync/browse?parentId=root_drive", null).path("data");
        String sourceId = call("POST", "/api/v1/docsync/sources", Map.of("appId", "cli_test", "appSecret", "secret"))
                .path("data").path("id").asText();
        String taskId = call("POST", "/api/v1/docsync/sync-tasks?connectionId=" + connectionId, Map.of("sourceId", sourceId,
                "targetProject", "dw", "tablePrefix", "sales_by_hand", "importMode", "table",
                "selectedNodes", List.of(Map.of("id", files.get(0).path("id").asText(), "token", "sales", "objType", "sheet"))))
                .path("data").path("id").asText();
        JsonNode task = call("GET", "/api/v1/docsync/sync-tasks/" + taskId, null).path("data");
        for (int i = 0; i < 100 && List.of("pending", "running").contains(task.path("status").asText()); i++) {
            Thread.sleep(100);
            task = call("GET", "/api/v1/docsync/sync-tasks/" + taskId, null).path("data");
        }

        // There is no status check here; the task JSON is attached to the row assertion so that a
        // failed sync shows in its message.
        var result = result(connectionService.getClient(connectionId), "dw", "SELECT region, amount FROM sales_by_hand ORDER BY region");
        assertThat(result.getRows()).as(task.toString())
                .extracting(r -> r.get("region") + "=" + r.get("amount")).containsExactly("east=120", "west=80");
    }

    @Test
    void wikiBrowseListsNodesAndSearchFindsDocumentByWord() throws Exception {
        call("PUT", "/api/v1/docsync/config/feishu", Map.of("appId", "cli_test", "appSecret", "secret"));
        get("/api/v1/docsync/oauth/callback?code=bob&state=" + oauthState());
        // root_wiki lists the spaces, and the id of each listed node is passed back as parentId to
        // go one level deeper.
        JsonNode spaces = call("GET", "/api/v1/docsync/browse?parentId=root_wiki", null).path("data");
        assertThat(spaces.findValuesAsText("name")).containsExactly("handbook");
        JsonNode nodes = call("GET", "/api/v1/docsync/browse?parentId=" + spaces.get(0).path("id").asText(), null).path("data");
        // containsExactly also fixes the order: the guides folder comes before the intro document.
        assertThat(nodes.findValuesAsText("name")).containsExactly("guides", "intro");
        JsonNode children = call("GET", "/api/v1/docsync/browse?parentId=" + nodes.get(0).path("id").asText(), null).path("data");
        assertThat(children.findValuesAsText("name")).containsExactly("setup");

        String sourceId = call("POST", "/api/v1/docsync/sources", Map.of("appId", "cli_test", "appSecret", "secret"))
                .path("data").path("id").asText();
        // "revenue" appears only in the body of intro.md and in no file name, so the search has to
        // match document text.
        JsonNode found = call("GET", "/api/v1/docsync/sources/" + sourceId + "/search?q=revenue", null).path("data");
        assertThat(found.findValuesAsText("name")).containsExactly("intro");
    }
}
