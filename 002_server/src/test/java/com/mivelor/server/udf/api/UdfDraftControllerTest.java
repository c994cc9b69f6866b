package com.mivelor.server.udf.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.mivelor.server.udf.deps.python.PypiConfig;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;
import com.mivelor.stubs.pypi.PyPiStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** UDF drafts through /api/udf: a Java draft built into a jar, a Python draft checked and debugged. */
class UdfDraftControllerTest extends StartedServerTest {

    static MaxComputeStandIn maxCompute;

    @Autowired
    PypiConfig pypiConfig;

    @BeforeAll
    static void startStandIn() throws Exception {
        maxCompute = MaxComputeStandIn.start(0, Files.createTempDirectory("mc-standin"));
    }

    @AfterAll
    static void stopStandIn() {
        maxCompute.stop();
    }

    String create(String name, String language) throws Exception {
        var r = postJson("/api/udf/drafts", "{\"connectionId\":\"c1\",\"projectName\":\"p1\",\"name\":\"" + name
                + "\",\"language\":\"" + language + "\",\"kind\":\"UDF\",\"typeSignature\":\"string->string\"}");
        assertThat(r.statusCode()).isEqualTo(201);
        return mapper.readTree(r.body()).get("id").asText();
    }

    JsonNode buildResult(String id) throws Exception {
        String body = postJson("/api/udf/drafts/" + id + "/build", "").body();
        String data = body.substring(body.indexOf("event:result"));
        data = data.substring(data.indexOf("data:") + 5, data.indexOf('\n', data.indexOf("data:")));
        return mapper.readTree(data);
    }

    @Test
    void javaDraftBuildsIntoAJar() throws Exception {
        JsonNode result = buildResult(create("my_upper", "JAVA"));
        assertThat(result.get("status").asText()).as(result.toString()).isEqualTo("OK");
        assertThat(Files.size(Path.of(result.get("jarPath").asText()))).isPositive();
    }

    @Test
    void pythonSyntaxErrorIsReportedWithItsLine() throws Exception {
        String id = create("py_bad", "PYTHON");
        var put = send(json("PUT", "/api/udf/drafts/" + id, "{\"source\":\"x = 1\\ndef f(:\\n    pass\\n\"}"));
        assertThat(put.statusCode()).isEqualTo(200);
        JsonNode result = buildResult(id);
        assertThat(result.get("status").asText()).isEqualTo("PY_SYNTAX_ERROR");
        assertThat(result.get("diagnostics").get(0).get("line").asInt()).isEqualTo(2);
    }

    static String connectionId;

    /** One stand-in connection with the table fruit (id, item) of two rows, made on first use. */
    synchronized String fruitConnection() throws Exception {
        if (connectionId != null) return connectionId;
        connectionId = maxComputeConnection(maxCompute.port(), "sales", "CREATE TABLE fruit (id BIGINT, item STRING)",
                "INSERT INTO fruit VALUES (1, 'apple'), (2, 'pear')");
        return connectionId;
    }

    String draftWith(String name, String language, String source) throws Exception {
        var r = postJson("/api/udf/drafts", "{\"connectionId\":\"" + fruitConnection() + "\",\"projectName\":\"sales\","
                + "\"name\":\"" + name + "\",\"language\":\"" + language + "\"}");
        String id = mapper.readTree(r.body()).get("id").asText();
        send(json("PUT", "/api/udf/drafts/" + id, java.util.Map.of("source", source)));
        return id;
    }

    /** A Java UDF whose class is the draft's default main class. */
    static String javaUpper(String mainClass) {
        return "import com.aliyun.odps.udf.UDF;\npublic class " + mainClass + " extends UDF {\n"
                + "    public String evaluate(String s) { return s.toUpperCase(); }\n}\n";
    }

    @Test
    void pythonDraftIsDebuggedOnSampledRowsOfAllColumns() throws Exception {
        String id = draftWith("py_up", "PYTHON", "from odps.udf import annotate\n@annotate('bigint,string->string')\n"
                + "class Up(object):\n    def evaluate(self, i, s):\n        return s.upper()\n");
        String events = postJson("/api/udf/drafts/" + id + "/debug", "{\"table\":\"fruit\",\"rowLimit\":5}").body();
        assertThat(events).contains("event:debug-row", "\"APPLE\"", "event:debug-done", "\"outputRows\":2");
    }

    @Test
    void javaDraftIsDebuggedByTheLocalRunnerOnSampledRows() throws Exception {
        String id = draftWith("j_up", "JAVA", "import com.aliyun.odps.udf.UDF;\npublic class JUp extends UDF {\n"
                + "    public String evaluate(Long i, String s) { return i + s.toUpperCase(); }\n}\n");
        String events = postJson("/api/udf/drafts/" + id + "/debug",
                "{\"table\":\"fruit\",\"columns\":[\"id\",\"item\"],\"rowLimit\":5}").body();
        assertThat(events).as(events).contains("\"outputRows\":[\"1APPLE\",\"2PEAR\"]", "\"status\":\"SUCCESS\"");
    }

    @Test
    void cancellingARunningJavaDebugEndsItKilled() throws Exception {
        String id = draftWith("j_slow", "JAVA", "import com.aliyun.odps.udf.UDF;\npublic class JSlow extends UDF {\n"
                + "    public String evaluate(String s) throws Exception { System.err.println(\"slow\"); Thread.sleep(60000); return s; }\n}\n");
        var stream = json("POST", "/api/udf/drafts/" + id + "/debug", "{\"table\":\"fruit\",\"columns\":[\"item\"],\"rowLimit\":5}");
        try (var lines = HttpClient.newHttpClient().send(stream.build(), HttpResponse.BodyHandlers.ofLines()).body()) {
            var it = lines.iterator();
            String session = null, line;
            while (!(line = it.next()).equals("event:stderr")) {
                if (line.startsWith("data:{\"sessionId\"")) session = mapper.readTree(line.substring(5)).get("sessionId").asText();
            }
            assertThat(send(request("/api/udf/debug/" + session).DELETE()).statusCode()).isEqualTo(204);
            while (!it.next().equals("event:result")) { }
            assertThat(mapper.readTree(it.next().substring(5)).get("status").asText()).isEqualTo("KILLED");
        }
    }

    @Test
    void javaDraftIsRegisteredListedAndUnregistered() throws Exception {
        String id = draftWith("j_reg", "JAVA", javaUpper("JReg"));
        assertThat(postJson("/api/udf/drafts/" + id + "/register", "{}").body()).contains("run Build first");
        assertThat(buildResult(id).get("status").asText()).isEqualTo("OK");
        assertThat(postJson("/api/udf/drafts/" + id + "/register", "{}").body()).contains("\"type\":\"Persisted\"");
        assertThat(postJson("/api/udf/drafts/" + id + "/register", "{}").statusCode()).isEqualTo(409);
        String functions = "/api/udf/functions?connectionId=" + connectionId;
        assertThat(get(functions).body()).contains("\"name\":\"j_reg\"", "\"resources\":[\"j_reg.jar\"]");
        assertThat(postJson("/api/udf/drafts/" + id + "/unregister", "{}").body()).contains("\"droppedFunction\":true");
        assertThat(get(functions).body()).doesNotContain("j_reg");
        assertThat(postJson("/api/udf/drafts/" + id + "/unregister", "{}").statusCode()).isEqualTo(404);
    }

    @Test
    void pythonDependencyIsAddedToTheWheelPoolListedAndRemoved() throws Exception {
        Path wheels = Files.createTempDirectory("wheels");
        String info = "tinyfmt-1.0.dist-info/";
        try (var zip = new ZipOutputStream(Files.newOutputStream(wheels.resolve("tinyfmt-1.0-py3-none-any.whl")))) {
            for (String[] e : new String[][] {{"tinyfmt/__init__.py", "def shout(s):\n    return s.upper()\n"},
                    {info + "METADATA", "Metadata-Version: 2.1\nName: tinyfmt\nVersion: 1.0\n"},
                    {info + "WHEEL", "Wheel-Version: 1.0\nRoot-Is-Purelib: true\nTag: py3-none-any\n"},
                    {info + "RECORD", "tinyfmt/__init__.py,,\n" + info + "METADATA,,\n" + info + "WHEEL,,\n" + info + "RECORD,,\n"}}) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes());
            }
        }
        PyPiStandIn index = PyPiStandIn.start(0, wheels);
        pypiConfig.setIndexUrl("http://127.0.0.1:" + index.port() + "/simple/");
        pypiConfig.setTrustedHost("127.0.0.1");
        try {
            String deps = "/api/udf/drafts/" + create("py_dep", "PYTHON") + "/dependencies";
            String events = postJson(deps, "{\"spec\":\"tinyfmt==1.0\"}").body();
            assertThat(events).as(events).contains("\"phase\":\"INSTALLING_DEBUG\"", "event:result", "\"packageName\":\"tinyfmt\"");
            assertThat(dataDir.resolve("udf/c1/p1/.wheels/server/tinyfmt-1.0-py3-none-any.whl")).exists();
            assertThat(get(deps).body()).contains("\"packageName\":\"tinyfmt\"");
            assertThat(send(request(deps + "?spec=tinyfmt==1.0").DELETE()).statusCode()).isEqualTo(204);
            assertThat(get(deps).body()).isEqualTo("[]");
            assertThat(send(request(deps + "?spec=tinyfmt==1.0").DELETE()).statusCode()).isEqualTo(404);
        } finally {
            index.stop();
        }
    }
}
