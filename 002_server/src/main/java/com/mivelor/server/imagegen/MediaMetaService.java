/*
 * Reads metadata of a workspace file. It resolves the path through WorkspaceService, requires a
 * regular file, and records the path and byte size. Kind "image" adds width and height from
 * ImageIO. Any other kind runs ffprobe with JSON output and adds the duration, the container
 * format, and details of the first video stream and the first audio stream.
 */
package com.mivelor.server.imagegen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.workspace.WorkspaceService;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Service;

/**
 * 读取工作区媒体文件的元信息：图片用 ImageIO 取宽高，音视频用 ffprobe 取时长、分辨率与编码。
 */
@Service
public class MediaMetaService {

    private final WorkspaceService workspaceService;
    private final ObjectMapper mapper = new ObjectMapper();

    public MediaMetaService(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    public Map<String, Object> readMeta(String path, String kind) throws Exception {
        Path file = workspaceService.resolveWorkspacePath(path);
        if (!Files.isRegularFile(file)) throw new IllegalArgumentException("文件不存在: " + path);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("path", path);
        meta.put("sizeBytes", Files.size(file));
        if ("image".equals(kind)) {
            BufferedImage img = ImageIO.read(file.toFile());
            // ImageIO returns null when no reader handles the file; the map then holds only the
            // path and size.
            if (img != null) {
                meta.put("width", img.getWidth());
                meta.put("height", img.getHeight());
            }
            return meta;
        }
        // stderr is merged into stdout, so ffprobe's error text ends up in the failure message
        // below.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_format", "-show_streams", "-of", "json",
                file.toString()).redirectErrorStream(true).start();
        // Output is drained on another thread while waiting, so a full pipe cannot block ffprobe
        // until the timeout.
        CompletableFuture<byte[]> reading = CompletableFuture.supplyAsync(() -> {
            try {
                return p.getInputStream().readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        boolean exited = p.waitFor(30, TimeUnit.SECONDS);
        if (!exited) p.destroyForcibly();
        byte[] out = reading.join();
        // The exited check comes first because exitValue throws when the process has not ended.
        if (!exited || p.exitValue() != 0) {
            throw new IllegalStateException("ffprobe failed: " + new String(out).trim());
        }
        JsonNode root = mapper.readTree(out);
        // A missing duration reads as 0, and a missing format name as an empty string.
        meta.put("durationSec", root.path("format").path("duration").asDouble(0));
        meta.put("format", root.path("format").path("format_name").asText(""));
        for (JsonNode s : root.path("streams")) {
            String type = s.path("codec_type").asText();
            // The containsKey guards keep only the first video stream and the first audio stream;
            // later streams are ignored.
            if ("video".equals(type) && !meta.containsKey("width")) {
                meta.put("width", s.path("width").asInt());
                meta.put("height", s.path("height").asInt());
                meta.put("videoCodec", s.path("codec_name").asText());
            } else if ("audio".equals(type) && !meta.containsKey("audioCodec")) {
                meta.put("audioCodec", s.path("codec_name").asText());
                meta.put("sampleRate", s.path("sample_rate").asInt());
                meta.put("channels", s.path("channels").asInt());
            }
        }
        return meta;
    }
}
