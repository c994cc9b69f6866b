/*
 * Posts one STRING column with two rows, one of them null, to the Parquet export endpoint. It
 * checks that the returned bytes look like a Parquet file holding the non-null value.
 */
package com.mivelor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.StartedServerTest;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ExportControllerTest extends StartedServerTest {

    @Test
    void exportsRowsAsParquet() throws Exception {
        HttpResponse<byte[]> r = java.net.http.HttpClient.newHttpClient().send(json("POST", "/api/v1/export/parquet", "{\"columns\":[{\"name\":\"city\",\"type\":\"STRING\"}],"
                        + "\"rows\":[{\"city\":\"Hangzhou\"},{\"city\":null}]}").build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // ISO-8859-1 maps each byte to exactly one char, so binary bytes survive and the PAR1
        // marker at both ends can be matched as text.
        String text = new String(r.body(), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertThat(text).startsWith("PAR1").endsWith("PAR1").contains("Hangzhou");
    }
}
