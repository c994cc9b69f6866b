/*
 * Drives a CSV import into a MaxComputeStandIn project. A multipart upload returns a file id and a
 * sample, the preview reads the file, and an import task creates a new table and is polled until
 * it ends. A second upload holds a quoted field with a line break inside it. The rows read back
 * from its table must keep that break inside one value.
 */
package com.mivelor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mivelor.server.StartedServerTest;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;

import java.net.http.HttpRequest;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ImportControllerTest extends StartedServerTest {

    @Test
    void uploadsPreviewsAndImportsACsvIntoANewTable() throws Exception {
        MaxComputeStandIn maxCompute = MaxComputeStandIn.start(0, Files.createTempDirectory("mc-import"));
        try {
            String connectionId = maxComputeConnection(maxCompute.port(), "sales");

            String boundary = "----import-test";
            // The multipart body is built by hand: CRLF separates the part headers from the
            // content, each boundary is prefixed by two dashes, and the closing boundary is
            // followed by two more.
            String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"cities.csv\"\r\n"
                    + "Content-Type: text/csv\r\n\r\ncity,amount\nHangzhou,12\nBeijing,7\r\n--" + boundary + "--\r\n";
            JsonNode upload = mapper.readTree(send(request("/api/v1/import/upload")
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofString(multipart))).body()).path("data");
            assertThat(upload.path("sample").toString()).contains("Hangzhou");
            String fileId = upload.path("fileId").asText();
            assertThat(get("/api/v1/import/preview/" + fileId).body()).contains("Beijing");

            String task = "{\"fileId\":\"" + fileId + "\",\"fileName\":\"cities.csv\",\"fileType\":\"csv\","
                    + "\"targetProject\":\"sales\",\"targetTable\":\"city_amounts\",\"importMode\":\"new_table\","
                    + "\"ddl\":\"CREATE TABLE city_amounts (city STRING, amount BIGINT)\",\"connectionId\":\"" + connectionId + "\"}";
            // The task carries the DDL for the new table and the connection id. It finishes after
            // the POST returns, which is why its status is polled below.
            String taskId = call("POST", "/api/v1/import/tasks", task).path("data").path("id").asText();
            JsonNode status = null;
            // Polls up to 100 times, 200 ms apart, which is about 20 seconds, and stops on
            // completed or failed. If the assertion fails, it prints the whole status node.
            for (int i = 0; i < 100; i++) {
                status = call("GET", "/api/v1/import/tasks/" + taskId, null).path("data");
                if (status.path("status").asText().matches("completed|failed")) break;
                Thread.sleep(200);
            }
            assertThat(status.path("status").asText()).as(status.toString()).isEqualTo("completed");

            String notes = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.csv\"\r\n"
                    + "Content-Type: text/csv\r\n\r\ncity,note\nHangzhou,\"west\nlake\"\nBeijing,wall\r\n--" + boundary + "--\r\n";
            String notesId = mapper.readTree(send(request("/api/v1/import/upload")
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofString(notes))).body()).path("data").path("fileId").asText();
            // The second task reuses the first one's JSON, with the file id, file name, table and
            // second column swapped by string replace. Its DDL becomes CREATE TABLE city_notes
            // (city STRING, note STRING).
            String notesTask = call("POST", "/api/v1/import/tasks", task.replace(fileId, notesId).replace("cities.csv", "notes.csv")
                    .replace("city_amounts", "city_notes").replace("amount BIGINT", "note STRING")).path("data").path("id").asText();
            // This poll stops on the same statuses but asserts nothing; the preview below checks
            // the result instead.
            for (int i = 0; i < 100 && !call("GET", "/api/v1/import/tasks/" + notesTask, null).path("data")
                    .path("status").asText().matches("completed|failed"); i++) {
                Thread.sleep(200);
            }
            JsonNode rows = call(request("/api/v1/tables/city_notes/preview?project=sales").header("X-Connection-Id", connectionId))
                    .path("data").path("rows");
            // findValuesAsText collects every note field in the rows. Getting back exactly
            // west\nlake and wall shows the quoted field was not split into extra rows.
            assertThat(rows.findValuesAsText("note")).containsExactlyInAnyOrder("west\nlake", "wall");
        } finally {
            maxCompute.stop();
        }
    }
}
