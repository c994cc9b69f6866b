package com.mivelor.server.aigc;

import static org.assertj.core.api.Assertions.assertThat;

import com.aliyun.odps.Odps;
import com.mivelor.server.StartedServerTest;
import com.mivelor.server.tts.TtsConfig;
import com.mivelor.server.tts.TtsService;
import com.mivelor.server.workspace.WorkspaceService;
import com.mivelor.stubs.maxcompute.MaxComputeStandIn;
import com.mivelor.stubs.media.MediaStandIn;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AigcStudioJobsTest extends StartedServerTest {

    private static final String API = "/api/v1/aigc";
    /**
     * Started once when the class loads, on a free port, and shared by all tests; stopped after
     * them.
     */
    private static final MediaStandIn MEDIA = MediaStandIn.start(0);

    @Autowired
    AigcConfigService configService;
    @Autowired
    TtsService ttsService;
    @Autowired
    WorkspaceService workspaceService;

    @AfterAll
    static void stop() {
        MEDIA.stop();
    }

    /**
     * Saved before every test, so a test that changes the config through the API does not affect
     * the next one.
     */
    @BeforeEach
    void configure() {
        AigcConfig cfg = new AigcConfig();
        cfg.setApiUrl(MEDIA.baseUrl());
        cfg.setApiKey("sk-test");
        cfg.setEnabled(true);
        configService.save(cfg);
    }

    /**
     * A WAV file has RIFF at byte 0 and WAVE at byte 8, and its standard header is 44 bytes, so a
     * file must be longer than that to hold any audio.
     */
    private static boolean isWav(byte[] b) {
        return b.length > 44 && new String(b, 0, 4).equals("RIFF") && new String(b, 8, 4).equals("WAVE");
    }

    /** multipart/form-data with one file part and plain fields. */
    private JsonNode upload(String path, String part, byte[] file, String fileName, Map<String, String> fields) throws Exception {
        // The nanoTime suffix gives each request its own boundary.
        String boundary = "b" + System.nanoTime();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            // Each plain field is its own part, written before the file part.
            out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n"
                    + f.getValue() + "\r\n").getBytes());
        }
        out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
        out.writeBytes(file);
        // The closing boundary ends in two dashes, which marks the end of the multipart body.
        out.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes());
        // The response body is parsed as JSON so callers can read its data node.
        return mapper.readTree(send(request(API + path)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()))).body());
    }

    @Test
    void pipelineTaskGeneratesAndComposesTheSegmentsToTheEnd() throws Exception {
        String id = call("POST", API + "/project", "{\"type\":\"video\",\"title\":\"Run\"}").path("data").path("id").asText();
        // One segment with text and a prompt makes up the whole document the pipeline works on.
        call("PUT", API + "/project/" + id, "{\"id\":\"" + id + "\",\"type\":\"video\",\"documentVersion\":0,"
                + "\"segments\":[{\"id\":\"seg1\",\"text\":\"The sun rises.\",\"prompt\":\"sunrise\"}],"
                + "\"characters\":[],\"environments\":[]}");
        // Portraits and environments are skipped, so only the single segment is generated.
        String taskId = call("POST", API + "/pipeline/tasks", "{\"projectId\":\"" + id + "\",\"config\":{\"parallelism\":1,"
                + "\"failPolicy\":\"skip\",\"skipPortraits\":true,\"skipEnvironments\":true}}").path("data").path("taskId").asText();
        JsonNode task = null;
        // Polls every 200 ms for up to 150 rounds, about 30 seconds, until the task reports
        // COMPLETED.
        for (int i = 0; i < 150 && (task == null || !"COMPLETED".equals(task.path("status").asText())); i++) {
            Thread.sleep(200);
            task = call("GET", API + "/pipeline/tasks/" + taskId, null).path("data");
        }
        assertThat(task.path("status").asText()).isEqualTo("COMPLETED");
        // Task completion is checked apart from the items, so each item must also have succeeded.
        assertThat(task.path("items")).allMatch(item -> "SUCCEEDED".equals(item.path("status").asText()));
    }

    @Test
    void corpusIngestJobRunsToTheEnd() throws Exception {
        String id = call("POST", API + "/project", "{\"type\":\"slides\",\"title\":\"Corpus\"}").path("data").path("id").asText();
        // One blue PNG and the pasted text go in a single multipart request, and the relPaths
        // field names the file.
        String jobId = upload("/corpus/ingest", "files", png(0x2050d0, 64, 48), "chart.png", Map.of("projectId", id,
                "target", "slides", "relPaths", "chart.png", "pastedText", "Report\n\nSales grew. Costs fell.\n"))
                .path("data").path("jobId").asText();
        JsonNode job = null;
        // Keeps polling while no status has been read yet or the job is still PENDING or RUNNING,
        // for up to 100 rounds of 100 ms.
        for (int i = 0; i < 100 && (job == null || "RUNNING".equals(job.path("status").asText())
                || "PENDING".equals(job.path("status").asText())); i++) {
            Thread.sleep(100);
            job = call("GET", API + "/corpus/job/" + jobId, null).path("data");
        }
        assertThat(job.path("status").asText()).isEqualTo("SUCCEEDED");
        // The caption must mention the image's colour; the job JSON is attached to the failure
        // message.
        assertThat(job.findValuesAsText("caption")).as(job.toString()).anyMatch(c -> c.contains("blue"));
    }

    @Test
    void visionRecognizeAnswersFromTheImage() throws Exception {
        // Images are written straight into the workspace, and the endpoint receives only their
        // workspace-relative paths.
        Files.createDirectories(workspaceService.resolveWorkspacePath("vision"));
        Files.write(workspaceService.resolveWorkspacePath("vision/red.png"), png(0xd03030, 40, 30));
        Files.write(workspaceService.resolveWorkspacePath("vision/green.png"), png(0x40a040, 30, 60));
        String red = call("POST", API + "/vision-recognize", Map.of("imagePath", "vision/red.png")).path("data").path("text").asText();
        String green = call("POST", API + "/vision-recognize", Map.of("imagePath", "vision/green.png", "question", "What is it?"))
                .path("data").path("text").asText();
        // Each answer must name its own image's size and colour and not the other's, so a fixed
        // reply would fail.
        assertThat(red).contains("40x30", "red").doesNotContain("green");
        assertThat(green).contains("30x60", "green").doesNotContain("red");
    }

    @Test
    void slidesAreStructuredPreviewedExportedAndImportedBack() throws Exception {
        // Two sentences of source text give two slides.
        assertThat(call("POST", API + "/slides/structure", "{\"sourceText\":\"Sales grew. Costs fell.\"}").path("data").path("slides"))
                .hasSize(2);
        String id = call("POST", API + "/project", "{\"type\":\"slides\",\"title\":\"Deck\"}").path("data").path("id").asText();
        call("PUT", API + "/project/" + id, "{\"id\":\"" + id + "\",\"type\":\"slides\",\"documentVersion\":0,"
                + "\"slideSettings\":{\"aspect\":\"16:9\"},\"slides\":[{\"id\":\"s1\",\"elements\":[{\"id\":\"t1\","
                + "\"type\":\"text\",\"text\":\"Sales grew\",\"x\":0.1,\"y\":0.1,\"w\":0.8,\"h\":0.3}]}]}");
        // The preview yields one image per slide.
        assertThat(call("POST", API + "/slides/preview", "{\"projectId\":\"" + id + "\"}").path("data").path("images")).hasSize(1);
        // The export is binary, so it is fetched with a raw HttpClient rather than the JSON
        // helper.
        byte[] pptx = HttpClient.newHttpClient().send(json("POST", API + "/slides/export?format=pptx",
                "{\"projectId\":\"" + id + "\"}").build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        // PK is the ZIP signature, and a pptx file is a ZIP archive.
        assertThat(new String(pptx, 0, 2)).isEqualTo("PK");
        JsonNode imported = upload("/slides/import-pptx", "file", pptx, "deck.pptx", Map.of("projectId", id, "mode", "append"));
        // Append mode keeps the existing slide and adds the imported one, giving two.
        assertThat(imported.path("data").path("project").path("slides").size()).isEqualTo(2);
    }

    @Test
    void imageIsGradedWithAnAdjustmentAndAFilmLutAndExported() throws Exception {
        String id = call("POST", API + "/project", "{\"type\":\"image-grade\",\"title\":\"Grade\"}").path("data").path("id").asText();
        String grade = "/image-grade/projects/" + id;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(32, 24, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Red is x × 8 and green is y × 10, topping out at 248 and 230, so neither spills past 255
        // into the next channel; blue stays at 90.
        for (int x = 0; x < 32; x++) for (int y = 0; y < 24; y++) img.setRGB(x, y, (x * 8) << 16 | (y * 10) << 8 | 90);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        // Each change must name the current version: the upload names 0, the graph 1 and the
        // export 2, so each successful write raises it by one.
        upload(grade + "/original", "file", png.toByteArray(), "src.png", Map.of("expectedVersion", "0"));
        String adjustments = "{\"exposure\":0.5,\"contrast\":10,\"highlights\":0,\"shadows\":0,\"whites\":0,\"blacks\":0,"
                + "\"saturation\":20,\"temperature\":5,\"tint\":0}";
        // The graph holds two operations, global adjustments and a film display LUT, and the
        // export must keep both.
        call("POST", API + grade + "/graph", "{\"expectedVersion\":1,\"editGraph\":{\"schemaVersion\":2,\"operations\":["
                + "{\"operationId\":\"global-adjustments\",\"type\":\"adjustments\",\"parameters\":" + adjustments + "},"
                + "{\"operationId\":\"film\",\"type\":\"displayLut\",\"parameters\":{\"assetId\":\"kodak-gold-200-v1\","
                + "\"strength\":1,\"interpolation\":\"tetrahedral\"}}],\"masks\":[]}}");
        JsonNode exported = call("POST", API + grade + "/export", "{\"expectedVersion\":2,\"format\":\"png\"}");
        JsonNode last = exported.path("data").path("imageGrade").path("lastExport");
        // The exported image keeps the source width of 32.
        assertThat(last.path("width").asInt()).isEqualTo(32);
        assertThat(exported.path("data").path("imageGrade").path("canonical").path("editGraph").path("operations")).hasSize(2);
    }

    @Test
    void videoProjectIsCreatedAndItsTextSegmented() throws Exception {
        JsonNode project = call("POST", API + "/project", "{\"type\":\"video\",\"title\":\"Demo\"}");
        assertThat(project.path("data").path("id").asText()).startsWith("aigc_video_");
        JsonNode result = call("POST", API + "/segment-text", "{\"sourceText\":\"The sun rises. A girl runs. They sail away.\"}");
        // Three sentences give three segments, one sentence each.
        assertThat(result.path("data").path("segments")).hasSize(3);
        assertThat(result.path("data").path("segments").path(1).path("text").asText()).isEqualTo("A girl runs.");
    }

    @Test
    void musicIsGeneratedAsAudioInTheProject() throws Exception {
        JsonNode r = call("POST", API + "/generate-music", "{\"projectId\":\"p1\",\"segmentId\":\"seg1\",\"prompt\":\"calm piano\","
                + "\"lyrics\":\"la la\",\"format\":\"wav\"}").path("data");
        assertThat(r.path("duration").asDouble()).isPositive();
        // localPath is relative to the workspace, so it is resolved there before the bytes are
        // read.
        assertThat(isWav(Files.readAllBytes(workspaceService.resolveWorkspacePath(r.path("localPath").asText())))).isTrue();
    }

    @Test
    void ttsSamplesAreTrimmedAndConcatenatedWithFfmpeg() throws Exception {
        // Forty repetitions make a long text, so the trimmed length below does not follow the
        // text.
        String a = call("POST", API + "/tts/sample", "{\"projectId\":\"p2\",\"relativePath\":\"audio/a.wav\",\"voice\":\"Cherry\","
                + "\"text\":\"" + "la ".repeat(40) + "\"}").path("data").path("localPath").asText();
        String b = call("POST", API + "/tts/sample", "{\"projectId\":\"p2\",\"relativePath\":\"audio/b.wav\",\"voice\":\"Cherry\","
                + "\"text\":\"two two\",\"full\":true}").path("data").path("localPath").asText();
        byte[] sample = Files.readAllBytes(workspaceService.resolveWorkspacePath(a));
        assertThat(isWav(sample)).isTrue();
        // 44 + 5 × 32000 = 160044 bytes: the WAV header plus a fixed amount of audio data.
        assertThat(sample.length).isEqualTo(44 + 5 * 32000);
        String out = call("POST", API + "/audio/concat", "{\"projectId\":\"p2\",\"versionPaths\":[\"" + a + "\",\"" + b + "\"]}")
                .path("data").path("finalAudioPath").asText();
        long parts = sample.length + Files.size(workspaceService.resolveWorkspacePath(b));
        // The joined file must be no more than 100 bytes short of the two inputs combined.
        assertThat(Files.size(workspaceService.resolveWorkspacePath(out))).isGreaterThan(parts - 100);
    }

    @Test
    void voiceIsClonedAndListed() throws Exception {
        TtsConfig cfg = new TtsConfig();
        cfg.setApiUrl(MEDIA.baseUrl());
        byte[] sample = ttsService.synthesizeToWav(cfg, "qwen3-tts-flash", "Cherry", null, "sample voice");
        JsonNode clone = upload("/voice/upload", "file", sample, "me.wav", Map.of("name", "Narrator")).path("data");
        assertThat(clone.path("voiceId").asText()).startsWith("cosyvoice-v3-flash-mvq-");
        JsonNode list = call("GET", API + "/voice/list", null).path("data");
        // The listing must include the clone under the name given at upload.
        assertThat(list.findValuesAsText("name")).contains("Narrator");
    }

    @Test
    void artifactsAreArchivedToMaxCompute() throws Exception {
        MaxComputeStandIn mc = MaxComputeStandIn.start(0, Files.createTempDirectory("mc-archive"));
        try {
            String conn = maxComputeConnection(mc.port(), "arc");
            call("PUT", API + "/config", "{\"apiUrl\":\"" + MEDIA.baseUrl() + "\",\"archiveEnabled\":true,\"archiveConnId\":\""
                    + conn + "\",\"archiveProject\":\"arc\"}");
            // Generates one music file for the archive import to pick up.
            call("POST", API + "/generate-music", "{\"projectId\":\"p3\",\"segmentId\":\"s\",\"prompt\":\"tune\",\"format\":\"wav\"}");
            call("POST", API + "/archive/import", "{}");
            JsonNode status = null;
            // Polls for up to 100 rounds of 100 ms until the import state reads COMPLETED.
            for (int i = 0; i < 100 && (status == null || !"COMPLETED".equals(status.path("state").asText())); i++) {
                Thread.sleep(100);
                status = call("GET", API + "/archive/import/status", null).path("data");
            }
            assertThat(status.path("failed").asInt()).isZero();
            assertThat(status.path("done").asInt()).isPositive();
            // Reads the archive table back through the same connection to confirm rows were
            // written.
            Odps odps = connectionService.getClient(conn);
            assertThat(result(odps, "arc", "SELECT file_size FROM aigc_artifact_archive WHERE artifact IS NOT NULL").getRows()).isNotEmpty();
            // The generated music is a manual row, named and typed by its local file.
            assertThat(result(odps, "arc",
                    "SELECT artifact_name, mime_type FROM aigc_artifact_archive WHERE source = 'manual'").getRows())
                    .singleElement().satisfies(row -> assertThat(row).containsEntry("mime_type", "audio/wav")
                            .hasEntrySatisfying("artifact_name", n -> assertThat(n.toString()).endsWith(".wav")));
        } finally {
            mc.stop();
        }
    }
}
