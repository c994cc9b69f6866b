package com.mivelor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.StartedServerTest;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ExportControllerTest extends StartedServerTest {

    @Test
    void exportsRowsAsParquet() throws Exception {
        HttpResponse<byte[]> r = java.net.http.HttpClient.newHttpClient().send(request("/api/v1/export/parquet")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"columns\":[{\"name\":\"city\",\"type\":\"STRING\"}],"
                        + "\"rows\":[{\"city\":\"Hangzhou\"},{\"city\":null}]}")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        String text = new String(r.body(), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertThat(text).startsWith("PAR1").endsWith("PAR1").contains("Hangzhou");
    }
}
