package com.mivelor.server.aigc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.imagegen.DashScopeHttp;
import com.mivelor.server.imagegen.DashScopeUploader;

import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * DashScope 声音复刻（voice-enrollment）：参考音频上传到临时 OSS，再创建 / 删除 / 列出复刻音色。
 */
@Component
public class DashScopeVoiceEnrollmentClient {

    private static final String ENROLLMENT_MODEL = "voice-enrollment";
    private static final int CONNECT_TIMEOUT = 15_000;
    private static final int READ_TIMEOUT = 60_000;
    private static final int LIST_PAGE_SIZE = 100;

    private final ObjectMapper mapper = new ObjectMapper();

    /** 复刻失败；httpStatus 供控制器映射响应码。 */
    public static class VoiceCloneException extends RuntimeException {
        private final int httpStatus;

        public VoiceCloneException(String message, int httpStatus) {
            super(message);
            this.httpStatus = httpStatus;
        }

        public int getHttpStatus() {
            return httpStatus;
        }
    }

    /** 上传 WAV，返回 oss:// 参考音频地址。 */
    public String uploadAndGetUrl(String apiUrl, String apiKey, byte[] wav, String fileName) throws Exception {
        // A private temp directory keeps fileName as given; the file and directory are removed
        // even when the upload fails.
        Path dir = Files.createTempDirectory("voice-enroll-");
        Path file = dir.resolve(fileName);
        try {
            Files.write(file, wav);
            return DashScopeUploader.upload(mapper, apiUrl, apiKey, ENROLLMENT_MODEL, file);
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }

    public String createVoice(String apiUrl, String apiKey, String targetModel, String prefix, String referenceUrl) throws Exception {
        ObjectNode input = mapper.createObjectNode();
        input.put("action", "create_voice").put("target_model", targetModel).put("prefix", prefix).put("url", referenceUrl);
        String voiceId = call(apiUrl, apiKey, input).path("output").path("voice_id").asText("");
        // A 200 reply without a voice_id is reported as 502.
        if (voiceId.isEmpty()) throw new VoiceCloneException("声音复刻未返回 voice_id", 502);
        return voiceId;
    }

    public void deleteVoice(String apiUrl, String apiKey, String voiceId) throws Exception {
        ObjectNode input = mapper.createObjectNode();
        input.put("action", "delete_voice").put("voice_id", voiceId);
        call(apiUrl, apiKey, input);
    }

    /** 列出云端以 prefix 开头的全部音色 id（分页读完）。 */
    public Set<String> listVoiceIds(String apiUrl, String apiKey, String prefix) throws Exception {
        Set<String> ids = new LinkedHashSet<>();
        // Pages start at 0. A full page of 100 always triggers one more request, so an exact
        // multiple of 100 ends on an empty page.
        for (int page = 0; ; page++) {
            ObjectNode input = mapper.createObjectNode();
            input.put("action", "list_voice").put("prefix", prefix).put("page_index", page).put("page_size", LIST_PAGE_SIZE);
            JsonNode list = call(apiUrl, apiKey, input).path("output").path("voice_list");
            // The set drops ids repeated across pages and keeps first-seen order.
            for (JsonNode v : list) ids.add(v.path("voice_id").asText());
            if (list.size() < LIST_PAGE_SIZE) return ids;
        }
    }

    private JsonNode call(String apiUrl, String apiKey, ObjectNode input) throws Exception {
        ObjectNode body = mapper.createObjectNode();
        body.put("model", ENROLLMENT_MODEL);
        body.set("input", input);
        HttpURLConnection conn = DashScopeHttp.openConnection(
                DashScopeHttp.deriveBase(apiUrl) + "/api/v1/services/audio/tts/customization",
                "POST", apiKey, null, CONNECT_TIMEOUT, READ_TIMEOUT);
        conn.setRequestProperty("X-DashScope-OssResourceResolve", "enable");
        try {
            conn.getOutputStream().write(mapper.writeValueAsBytes(body));
            int code = conn.getResponseCode();
            if (code != 200) {
                // The upstream status is kept on the exception for the controller to map.
                throw new VoiceCloneException("声音复刻接口失败: HTTP " + code + " " + DashScopeHttp.readError(conn), code);
            }
            return mapper.readTree(DashScopeHttp.readAll(conn));
        } finally {
            conn.disconnect();
        }
    }
}
