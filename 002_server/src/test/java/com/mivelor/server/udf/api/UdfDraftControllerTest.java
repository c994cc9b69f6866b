package com.mivelor.server.udf.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.StartedServerTest;

import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** UDF drafts through /api/udf: a Java draft built into a jar, a Python draft checked. */
class UdfDraftControllerTest extends StartedServerTest {

    final ObjectMapper mapper = new ObjectMapper();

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
        var put = send(request("/api/udf/drafts/" + id).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString("{\"source\":\"x = 1\\ndef f(:\\n    pass\\n\"}")));
        assertThat(put.statusCode()).isEqualTo(200);
        JsonNode result = buildResult(id);
        assertThat(result.get("status").asText()).isEqualTo("PY_SYNTAX_ERROR");
        assertThat(result.get("diagnostics").get(0).get("line").asInt()).isEqualTo(2);
    }
}
