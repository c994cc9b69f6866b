package com.mivelor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.StartedServerTest;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

class BlobDownloadControllerTest extends StartedServerTest {

    @Test
    void zipsLocalBlobsInOrder() throws Exception {
        Path dir = Files.createTempDirectory("blobs");
        Files.writeString(dir.resolve("a.txt"), "alpha");
        Files.writeString(dir.resolve("b.txt"), "beta");
        String body = "{\"connectionId\":\"local-fs\",\"refs\":[\"local://" + dir.resolve("a.txt")
                + "\",\"local://" + dir.resolve("b.txt") + "\"]}";
        // The body is read as bytes because it is a ZIP archive, not text.
        HttpResponse<byte[]> r = java.net.http.HttpClient.newHttpClient().send(json("POST", "/api/v1/blob/batch-download", body).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body()))) {
            // getNextEntry returns null after the last entry, and readAllBytes reads only the
            // current entry's data, so each name pairs with its own content.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.add(e.getName() + "=" + new String(zip.readAllBytes()));
            }
        }
        // containsExactly also checks order. Each name carries a 1-based position prefix following
        // the order of refs, so a.txt becomes 1_a.txt and b.txt becomes 2_b.txt.
        assertThat(entries).containsExactly("1_a.txt=alpha", "2_b.txt=beta");
    }
}
