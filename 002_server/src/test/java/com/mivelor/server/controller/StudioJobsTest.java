/*
 * Drives the studio's HTTP API against a MaxComputeStandIn started once per class on a free port
 * with a temporary data directory. Most tests first build a connection with maxComputeConnection,
 * then pass its id as the X-Connection-Id header through the four-argument call. SQL runs either
 * through sql, or through runSql, which submits, polls the status and fetches the result the way
 * the frontend does. All tests share one started server, so each MaxCompute test uses its own
 * project name. Separate tests cover a Hologres connection backed by PostgreSQL, an OSS folder
 * download against a local OssStandIn, and versioned SQL files in storage.
 */
package com.mivelor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The studio's jobs through its HTTP API, against the MaxCompute stand-in. */
class StudioJobsTest extends StartedServerTest {

    /**
     * One server for the whole class; started in startStandIn and stopped in stopStandIn.
     */
    static MaxComputeStandIn maxCompute;

    @BeforeAll
    static void startStandIn() throws Exception {
        maxCompute = MaxComputeStandIn.start(0, Files.createTempDirectory("mc-standin"));
    }

    @AfterAll
    static void stopStandIn() {
        maxCompute.stop();
    }

    /**
     * With a null connectionId no X-Connection-Id header is sent, which the connection-wide and
     * storage endpoints use.
     */
    JsonNode call(String method, String path, String connectionId, String body) throws Exception {
        return call(connectionId == null ? json(method, path, body) : json(method, path, body).header("X-Connection-Id", connectionId));
    }

    /** Tests and saves a MaxCompute connection to the stand-in, checking each step, and runs one statement in it. */
    String maxComputeConnection(String project, String ddl) throws Exception {
        // The project name is spliced into the JSON unescaped, so it must be plain identifier text
        // such as sales or web.
        String form = "{\"name\":\"mc\",\"endpoint\":\"http://127.0.0.1:" + maxCompute.port()
                + "/api\",\"project\":\"" + project + "\",\"accessKeyId\":\"ak\",\"accessKeySecret\":\"sk\"}";
        // The test endpoint reports the project back as data.name before anything is saved.
        assertThat(call("POST", "/api/v1/connections/test", null, form).path("data").path("name").asText()).isEqualTo(project);
        JsonNode saved = call("POST", "/api/v1/connections", null, form);
        assertThat(saved.path("data").path("connected").asBoolean()).isTrue();
        String id = saved.path("data").path("id").asText();
        // The ddl runs on the newly saved connection, so each test starts with its own table in
        // place.
        sql(id, project, ddl);
        return id;
    }

    @Test
    void maxComputeConnectionCatalogAndTable() throws Exception {
        String id = maxComputeConnection("sales", "CREATE TABLE orders (id BIGINT, item STRING) PARTITIONED BY (ds STRING)");
        sql(id, "sales", "INSERT INTO orders PARTITION (ds='1') VALUES (1, 'apple'), (2, 'pear')");

        assertThat(call("GET", "/api/v1/connections", null, null).path("data").findValuesAsText("id")).contains(id);
        JsonNode tables = call("GET", "/api/v1/catalog/tables?project=sales", id, null).path("data").path("tables");
        // containsExactly requires orders to be the only table in the sales project.
        assertThat(tables.findValuesAsText("name")).containsExactly("orders");

        JsonNode columns = call("GET", "/api/v1/tables/orders/columns?project=sales", id, null).path("data");
        assertThat(columns.findValuesAsText("name")).contains("id", "item", "ds");
        assertThat(call("GET", "/api/v1/tables/orders/metadata?project=sales", id, null).path("data").path("partitioned").asBoolean()).isTrue();
        assertThat(call("GET", "/api/v1/tables/orders/ddl?project=sales", id, null).path("data").path("ddl").asText()).containsIgnoringCase("orders");
        JsonNode preview = call("GET", "/api/v1/tables/orders/preview?project=sales&limit=10", id, null).path("data");
        assertThat(preview.path("rows").findValuesAsText("item")).containsExactlyInAnyOrder("apple", "pear");
        // The URL-encoded partition filter selects ds='1', which holds both rows inserted so far.
        JsonNode partition = call("GET", "/api/v1/tables/orders/preview?project=sales&partition=ds%3D%271%27", id, null).path("data");
        assertThat(partition.path("rows").findValuesAsText("item")).containsExactlyInAnyOrder("apple", "pear");

        // A second insert gives the table a second history version.
        sql(id, "sales", "INSERT INTO orders PARTITION (ds='2') VALUES (3, 'fig')");
        JsonNode versions = call("GET", "/api/v1/tables/orders/history?project=sales", id, null).path("data").path("rows");
        assertThat(versions).hasSize(2);
        // After restoring to the second history row, the fig row is gone; that only holds if
        // history lists the newest version first, so that index 1 is the state before the fig
        // insert.
        call("POST", "/api/v1/tables/orders/restore?project=sales", id, "{\"lsn\":\"" + versions.get(1).path("version").asText() + "\"}");
        assertThat(sql(id, "sales", "SELECT item FROM orders").getRows()).extracting(r -> r.get("item")).containsExactlyInAnyOrder("apple", "pear");
        // The snapshot is created after the restore, so querying it below must return the two
        // restored rows.
        call("POST", "/api/v1/tables/orders/snapshot?project=sales", id, "{\"snapshotName\":\"orders_snap_1\"}");
        assertThat(call("GET", "/api/v1/tables/orders/snapshots?project=sales", id, null).path("data").path("rows")
                .findValuesAsText("table_name")).containsExactly("orders_snap_1");
        assertThat(sql(id, "sales", "SELECT item FROM orders_snap_1").getRows()).hasSize(2);
        sql(id, "sales", "GRANT Select ON TABLE orders TO USER ALIYUN$bob@example.com");
        // After the GRANT, the ACL must list exactly that one principal.
        assertThat(call("GET", "/api/v1/tables/orders/acl?project=sales", id, null).path("data").path("entries")
                .findValuesAsText("principal")).containsExactly("ALIYUN$bob@example.com");
    }

    /** Runs SQL through the query API as the frontend does: submit, poll the status, fetch the result. */
    JsonNode runSql(String connectionId, String project, String sql) throws Exception {
        // The body is built with the mapper, so quotes in the SQL are escaped, unlike the
        // hand-built form above.
        String body = mapper.writeValueAsString(java.util.Map.of("sql", sql, "project", project));
        String instanceId = call("POST", "/api/v1/queries/execute", connectionId, body).path("data").path("instanceId").asText();
        // Polls up to 100 times, 100 ms apart (about 10 seconds), until the status starts with
        // TERMINATED; if it never does, the result is fetched anyway.
        for (int i = 0; i < 100 && !call("GET", "/api/v1/queries/" + instanceId + "/status", connectionId, null)
                .path("data").path("status").asText().startsWith("TERMINATED"); i++) {
            Thread.sleep(100);
        }
        // The instance id is added to the returned node so callers can query status, progress and
        // logs for the same run.
        return ((com.fasterxml.jackson.databind.node.ObjectNode) call("GET", "/api/v1/queries/" + instanceId + "/result",
                connectionId, null)).put("instanceId", instanceId);
    }

    @Test
    void sqlRunsWithStatusProgressLogsAndHistory() throws Exception {
        String id = maxComputeConnection("web", "CREATE TABLE visits (id BIGINT, page STRING)");
        runSql(id, "web", "INSERT INTO visits VALUES (1, 'home'), (2, 'cart')");

        JsonNode result = runSql(id, "web", "SELECT page FROM visits ORDER BY id");
        String instanceId = result.path("instanceId").asText();
        assertThat(result.path("data").path("rows").findValuesAsText("page")).containsExactly("home", "cart");
        JsonNode status = call("GET", "/api/v1/queries/" + instanceId + "/status", id, null).path("data");
        assertThat(status.path("status").asText() + "/" + status.path("terminationStatus").asText()).isEqualTo("TERMINATED/Success");
        assertThat(call("GET", "/api/v1/queries/" + instanceId + "/progress", id, null).path("data")).isNotEmpty();
        assertThat(call("GET", "/api/v1/queries/" + instanceId + "/fetch-status", id, null).path("data").path("phase").asText()).isEqualTo("DONE");
        HttpRequest logs = request("/api/v1/queries/" + instanceId + "/logs/stream").build();
        // The log stream is read line by line; its first data: line must report the two rows
        // returned, and try-with-resources closes the stream.
        try (var lines = HttpClient.newHttpClient().send(logs, HttpResponse.BodyHandlers.ofLines()).body()) {
            assertThat(lines.filter(l -> l.startsWith("data:")).findFirst().orElse("")).contains("returned 2 rows");
        }

        JsonNode failed = runSql(id, "web", "SELECT page FROM missing_table");
        // A failed statement is reported in the result body as status 500 with a message naming
        // the missing table; runSql does not throw.
        assertThat(failed.path("status").asInt()).isEqualTo(500);
        assertThat(failed.path("message").asText()).contains("missing_table");

        JsonNode history = call("GET", "/api/v1/storage/history?connectionId=" + id, null, null).path("data");
        // Exactly three entries, newest first: the failed SELECT, the SELECT, then the INSERT. The
        // CREATE run through sql by maxComputeConnection does not appear.
        assertThat(history.findValuesAsText("status")).containsExactly("failed", "success", "success");
        assertThat(history.get(1).path("sqlText").asText()).isEqualTo("SELECT page FROM visits ORDER BY id");

        // id / 2.0 is typed DOUBLE, so the first row, with id 1, gives 0.5.
        JsonNode typed = runSql(id, "web", "SELECT id, id / 2.0 AS half FROM visits ORDER BY id").path("data");
        assertThat(typed.path("columns").findValuesAsText("type")).containsExactly("BIGINT", "DOUBLE");
        assertThat(typed.path("rows").get(0).path("half").asDouble()).isEqualTo(0.5);
        sql(id, "web", "CREATE TABLE t (id BIGINT, name VARCHAR(10), note STRING, price DECIMAL(10,2))");
        sql(id, "web", "INSERT OVERWRITE TABLE t VALUES (1,'ab',' hi ',1.50),(2,'cd','x',2.25)");
        JsonNode declared = runSql(id, "web", "SELECT id, name, note, price FROM t").path("data");
        // Declared types come back as declared, including length and precision, rather than
        // widened to STRING or DOUBLE.
        assertThat(declared.path("columns").findValuesAsText("type")).containsExactly("BIGINT", "VARCHAR(10)", "STRING", "DECIMAL(10,2)");
        // The note ' hi ' keeps its leading and trailing spaces.
        assertThat(declared.path("rows").findValuesAsText("note")).containsExactly(" hi ", "x");
        assertThat(runSql(id, "web", "SELECT CAST(name AS STRING) AS s FROM t").path("data").path("rows").findValuesAsText("s")).containsExactly("ab", "cd");
        // A recursive count to 50,000,000 keeps the instance running, so fetching its result
        // straight away must report InstanceNotTerminate; it is then cancelled.
        String slow = mapper.writeValueAsString(java.util.Map.of("project", "web", "sql",
                "WITH RECURSIVE c(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM c WHERE x < 50000000) SELECT count(*) FROM c"));
        String running = call("POST", "/api/v1/queries/execute", id, slow).path("data").path("instanceId").asText();
        assertThat(call("GET", "/api/v1/queries/" + running + "/result", id, null).path("message").asText())
                .contains("InstanceNotTerminate");
        call("POST", "/api/v1/queries/" + running + "/cancel", id, null);

        // A second connection creates shop.items; the query through the web connection reaches it
        // by a project-qualified name.
        sql(maxComputeConnection("shop", "CREATE TABLE items (name STRING)"), "shop", "INSERT INTO items VALUES ('pen')");
        assertThat(runSql(id, "web", "SELECT name FROM shop.items").path("data").path("rows").findValuesAsText("name"))
                .containsExactly("pen");
    }

    @org.springframework.beans.factory.annotation.Autowired
    com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient builtinClient;

    @Test
    void creditsUsageCountsTheStatementsRun() throws Exception {
        String id = maxComputeConnection("credits", "CREATE TABLE events (id BIGINT)");
        runSql(id, "credits", "SELECT count(*) FROM events");
        // The bean's openApiUrl is saved, pointed at the MaxComputeStandIn, and restored in
        // finally, because the bean belongs to the shared started server.
        Object url = org.springframework.test.util.ReflectionTestUtils.getField(builtinClient, "openApiUrl");
        org.springframework.test.util.ReflectionTestUtils.setField(builtinClient, "openApiUrl", "http://127.0.0.1:" + maxCompute.port());
        try {
            JsonNode usage = call("GET", "/api/v1/credits/usage", id, null).path("data");
            assertThat(usage.path("groups").get(0).path("specCodes").get(0).asText()).isEqualTo("MaxAgentPostStandard");
            // Two statements ran in this connection, the CREATE and the SELECT, and usage must be
            // at least 2.
            assertThat(usage.path("usedCredits").asDouble()).isGreaterThanOrEqualTo(2);
        } finally {
            org.springframework.test.util.ReflectionTestUtils.setField(builtinClient, "openApiUrl", url);
        }
    }

    /**
     * Hologres through a PostgreSQL given as MAXQUERY_TEST_PG=host:port:user:password (default
     * 127.0.0.1:5432:postgres:postgres); outside CI the test is skipped when none answers.
     */
    @Test
    void hologresConnectionCatalogAndQuery() throws Exception {
        // The value is split on ':' into host, port, user and password, so none of the four may
        // contain a colon.
        String[] pg = System.getenv().getOrDefault("MAXQUERY_TEST_PG", "127.0.0.1:5432:postgres:postgres").split(":");
        String url = "jdbc:postgresql://" + pg[0] + ":" + pg[1] + "/postgres";
        try (var c = java.sql.DriverManager.getConnection(url, pg[2], pg[3]); var st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS holo_orders");
            st.execute("CREATE TABLE holo_orders (id INT, item TEXT)");
            st.execute("INSERT INTO holo_orders VALUES (1, 'apple'), (2, 'pear')");
        } catch (java.sql.SQLException e) {
            // Outside CI, where the CI variable is unset, a failed connection skips the test; in
            // CI the assumption holds and the exception is rethrown, so the test fails.
            org.junit.jupiter.api.Assumptions.assumeTrue(System.getenv("CI") != null, "no PostgreSQL: " + e.getMessage());
            throw e;
        }
        // The Hologres form takes the PostgreSQL user and password as accessKeyId and
        // accessKeySecret.
        String form = mapper.writeValueAsString(java.util.Map.of("name", "holo", "authType", "HOLOGRES_AK_SK", "formData",
                java.util.Map.of("host", pg[0], "port", pg[1], "database", "postgres", "accessKeyId", pg[2], "accessKeySecret", pg[3])));
        assertThat(call("POST", "/api/v1/connections/auth/test", null, form).path("success").asBoolean()).isTrue();
        String id = call("POST", "/api/v1/connections/auth", null, form).path("data").path("id").asText();

        JsonNode tables = call("GET", "/api/v1/catalog/tables?project=postgres&schema=public", id, null).path("data").path("tables");
        assertThat(tables.findValuesAsText("name")).contains("holo_orders");
        JsonNode preview = call("GET", "/api/v1/tables/holo_orders/preview?project=postgres&schema=public", id, null).path("data");
        assertThat(preview.path("rowCount").asInt()).isEqualTo(2);
        JsonNode result = runSql(id, "postgres", "SELECT item FROM holo_orders ORDER BY id");
        assertThat(result.path("data").path("rows").findValuesAsText("item")).containsExactly("apple", "pear");
        JsonNode joined = runSql(id, "postgres", "SELECT a.id, b.id FROM holo_orders a JOIN holo_orders b ON b.id = a.id + 1").path("data");
        // The self-join returns two columns named id; the second is renamed id_2. The first row
        // pairs id 1 with id 2.
        assertThat(joined.path("columns").findValuesAsText("name")).containsExactly("id", "id_2");
        assertThat(joined.path("rows").get(0).path("id").asInt() + "," + joined.path("rows").get(0).path("id_2").asInt()).isEqualTo("1,2");
    }

    @Test
    void ossFolderIsDownloaded() throws Exception {
        var oss = com.mivelor.stubs.oss.OssStandIn.start(0, "media");
        try {
            String endpoint = "http://127.0.0.1:" + oss.getAddress().getPort();
            var client = new com.aliyun.oss.OSSClientBuilder().build(endpoint, "ak", "sk");
            // Two objects sit under photos, one of them nested, and one lies outside it, so prefix
            // filtering is checked.
            client.putObject("media", "photos/a.txt", new java.io.ByteArrayInputStream("alpha".getBytes()));
            client.putObject("media", "photos/sub/b.txt", new java.io.ByteArrayInputStream("beta".getBytes()));
            client.putObject("media", "other/c.txt", new java.io.ByteArrayInputStream("gamma".getBytes()));
            client.shutdown();
            String form = mapper.writeValueAsString(java.util.Map.of("name", "oss", "authType", "OSS_AK_SK", "formData",
                    java.util.Map.of("endpoint", endpoint, "accessKeyId", "ak", "accessKeySecret", "sk", "bucket", "media")));
            String id = call("POST", "/api/v1/connections/auth", null, form).path("data").path("id").asText();

            Path target = Files.createTempDirectory("oss-download");
            String body = mapper.writeValueAsString(java.util.Map.of("connectionId", id, "bucket", "media",
                    "prefix", "photos", "targetDir", target.toString(), "confirm", true));
            // confirm is set to true, and the response carries a task id that is polled below.
            String taskId = call("POST", "/api/v1/oss/download-folder", null, body).path("data").path("taskId").asText();
            JsonNode task = null;
            // Polls up to 100 times, 100 ms apart, and stops at the first status other than
            // RUNNING; task keeps the last reply.
            for (int i = 0; i < 100; i++) {
                task = call("GET", "/api/v1/oss/download-folder/" + taskId, null, null).path("data");
                if (!"RUNNING".equals(task.path("status").asText())) break;
                Thread.sleep(100);
            }
            // Both photos objects, including the nested one, are downloaded and other/c.txt is
            // not; only file names are compared, not the directory layout.
            assertThat(task.path("doneCount").asInt()).isEqualTo(2);
            try (var files = Files.walk(target)) {
                assertThat(files.filter(Files::isRegularFile).map(f -> f.getFileName().toString())).containsExactlyInAnyOrder("a.txt", "b.txt");
            }
        } finally {
            oss.stop(0);
        }
    }

    @Test
    void sqlFilesAreSavedVersionedAndDiffed() throws Exception {
        // Saving and then snapshotting twice yields two versions, one holding each content.
        call("POST", "/api/v1/storage/files/save", null, "{\"path\":\"q/a.sql\",\"content\":\"select 1;\"}");
        call("POST", "/api/v1/storage/files/versions/snapshot", null, "{\"path\":\"q/a.sql\"}");
        call("POST", "/api/v1/storage/files/save", null, "{\"path\":\"q/a.sql\",\"content\":\"select 2;\"}");
        call("POST", "/api/v1/storage/files/versions/snapshot", null, "{\"path\":\"q/a.sql\"}");

        assertThat(call("GET", "/api/v1/storage/files/content?path=q/a.sql", null, null).path("data").asText()).isEqualTo("select 2;");
        JsonNode versions = call("GET", "/api/v1/storage/files/versions?path=q/a.sql", null, null).path("data");
        assertThat(versions).hasSize(2);
        JsonNode diff = call("GET", "/api/v1/storage/files/versions/diff?id1=" + versions.get(0).path("id").asText()
                + "&id2=" + versions.get(1).path("id").asText(), null, null).path("data");
        // Version 0 holds the newer content, so the version list is newest first and the diff puts
        // it on the left.
        assertThat(diff.path("left").path("content").asText()).isEqualTo("select 2;");
        assertThat(diff.path("right").path("content").asText()).isEqualTo("select 1;");
    }
}
