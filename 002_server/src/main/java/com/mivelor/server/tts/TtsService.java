/*
 * Turns text into audio in two HTTP round trips: a JSON POST to a DashScope multimodal-generation
 * endpoint built from the configured base URL, then a GET of the audio URL found in that reply,
 * whose bytes are returned. A static helper separately shortens a PCM WAV to a time limit by
 * cutting its data chunk and rewriting the header lengths. The only state kept between calls is
 * one shared ObjectMapper.
 */
package com.mivelor.server.tts;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.imagegen.DashScopeHttp;

/**
 * 语音合成：调用 DashScope 多模态生成接口，下载返回的音频，统一交回 WAV 字节。
 */
@Service
public class TtsService {

    private static final int CONNECT_TIMEOUT = 15_000;
    private static final int READ_TIMEOUT = 120_000;
    /**
     * Passed to downloadBytes as the cap for a single download: 64 × 1024 × 1024 = 67,108,864
     * bytes.
     */
    private static final long MAX_AUDIO_BYTES = 64L * 1024 * 1024;

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Only apiUrl and apiKey are read from config; model, voice and instruction come from the
     * arguments. Blank or null text fails with IllegalArgumentException before any network call.
     */
    public byte[] synthesizeToWav(TtsConfig config, String model, String voice,
                                  String instruction, String text) throws Exception {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("text is required");
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("text", text);
        input.put("voice", voice);
        if (instruction != null && !instruction.isBlank()) input.put("instructions", instruction);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("input", input);

        String url = DashScopeHttp.deriveBase(config.getApiUrl())
                + "/api/v1/services/aigc/multimodal-generation/generation";
        HttpURLConnection conn = DashScopeHttp.openConnection(url, "POST", config.getApiKey(), null,
                CONNECT_TIMEOUT, READ_TIMEOUT);
        JsonNode root;
        try {
            // The body is written first; getResponseCode then completes the exchange, and any
            // status other than 200 throws with the error text read from the connection.
            conn.getOutputStream().write(objectMapper.writeValueAsBytes(body));
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IllegalStateException("TTS failed: HTTP " + code + " " + DashScopeHttp.readError(conn));
            }
            root = objectMapper.readTree(DashScopeHttp.readAll(conn));
        } finally {
            conn.disconnect();
        }
        // path().asText("") yields "" when any level of output.audio.url is absent, so one isEmpty
        // check covers every missing case.
        String audioUrl = root.path("output").path("audio").path("url").asText("");
        if (audioUrl.isEmpty()) throw new IllegalStateException("TTS response has no audio url");
        HttpURLConnection dl = DashScopeHttp.openConnection(audioUrl, "GET", null, null,
                CONNECT_TIMEOUT, READ_TIMEOUT);
        try {
            if (dl.getResponseCode() != 200) {
                throw new IllegalStateException("TTS audio download failed: HTTP " + dl.getResponseCode());
            }
            return DashScopeHttp.downloadBytes(dl, MAX_AUDIO_BYTES);
        } finally {
            dl.disconnect();
        }
    }

    /**
     * 把 PCM WAV 截到最多 seconds 秒（按块对齐），重写 RIFF/data 长度；不是可解析的 WAV 或本就不长时原样返回。
     */
    public static byte[] trimWavToSeconds(byte[] wav, double seconds) {
        if (wav == null || wav.length < 12 || !"RIFF".equals(new String(wav, 0, 4, StandardCharsets.US_ASCII))
                || !"WAVE".equals(new String(wav, 8, 4, StandardCharsets.US_ASCII))) {
            return wav;
        }
        ByteBuffer bb = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0;
        int blockAlign = 1;
        int pos = 12;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4, StandardCharsets.US_ASCII);
            int size = bb.getInt(pos + 4);
            // The fmt body starts at pos + 8, so byteRate sits at body offset 8 and blockAlign at
            // offset 12; a blockAlign of 0 is lifted to 1 so the modulo below never divides by
            // zero.
            if ("fmt ".equals(id) && size >= 16) {
                byteRate = bb.getInt(pos + 16);
                blockAlign = Math.max(1, bb.getShort(pos + 20));
            } else if ("data".equals(id)) {
                // A negative size, as 0xFFFFFFFF reads when signed, counts as running to the
                // array's end; either way available never exceeds the bytes actually present.
                int available = Math.min(size < 0 ? Integer.MAX_VALUE : size, wav.length - pos - 8);
                if (byteRate <= 0) return wav;
                // Bytes kept are byteRate × seconds rounded down to a whole block: byteRate 48000,
                // blockAlign 2 and seconds 0.33333 give 15999, less 15999 % 2 = 1, so 15998.
                long limit = (long) (byteRate * seconds);
                limit -= limit % blockAlign;
                if (limit >= available) return wav;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(wav, 0, pos + 8);
                out.write(wav, pos + 8, (int) limit);
                byte[] result = out.toByteArray();
                ByteBuffer rb = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN);
                // The RIFF size counts everything after the first 8 bytes; the data chunk's size
                // field gets the new byte count. Chunks after data are not copied.
                rb.putInt(4, result.length - 8);
                rb.putInt(pos + 4, (int) limit);
                return result;
            }
            // Chunks are padded to even length, so a chunk of size 3 moves pos by 8 + 3 + 1 = 12.
            pos += 8 + size + (size & 1);
        }
        return wav;
    }
}
