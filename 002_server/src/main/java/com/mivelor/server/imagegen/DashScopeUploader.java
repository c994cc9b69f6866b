package com.mivelor.server.imagegen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 百炼临时 OSS 上传能力：先调 getPolicy 取预签名 policy，再把本地文件以 multipart/form-data
 * POST 到 OSS，拿到 oss://{upload_dir}/{file} 临时 URL。
 *
 * <p>multipart 手动拼接：普通字段在前，name="file" 部分放在最后。失败直接抛异常，调用方负责兜底。</p>
 *
 * <p>本类不持有状态，只做「本地文件 → oss:// URL」一件事。</p>
 */
public final class DashScopeUploader {

    private static final Logger log = LoggerFactory.getLogger(DashScopeUploader.class);

    // POST 大文件给大一点的读取窗口
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * The policy call is a small GET with a 15-second read window. The upload allows three minutes
     * because the server answers only after the whole body arrives.
     */
    private static final int POLICY_READ_TIMEOUT = 15000;
    private static final int UPLOAD_READ_TIMEOUT = 180000;

    private DashScopeUploader() {
    }

    /**
     * 把本地文件上传到 DashScope 临时 OSS，返回 oss://{upload_dir}/{file} URL。
     *
     * @param mapper ObjectMapper（由调用方注入）。
     * @param apiUrl 百炼 URL，内部委托 {@link DashScopeHttp#deriveBase} 映射回根地址。
     * @param apiKey Bearer Token。
     * @param model  用于取 policy 的模型名。
     * @param file   待上传的本地文件。
     * @return {@code oss://{upload_dir}/{file}} 形式的 oss 资源 URL。
     * @throws IllegalStateException policy 缺失或上传非成功状态码时抛出。
     */
    public static String upload(ObjectMapper mapper, String apiUrl, String apiKey, String model, Path file) throws Exception {
        // 1) 取上传凭证 policy
        JsonNode data = getPolicy(mapper, apiUrl, apiKey, model);
        String uploadHost = text(data, "upload_host");
        String uploadDir = text(data, "upload_dir");
        // text() turns absent fields into "", so this single check covers them.
        if (uploadHost.isEmpty() || uploadDir.isEmpty()) {
            throw new IllegalStateException("Upload policy missing upload_host/upload_dir");
        }

        // 2) OSS key 限制字符集，净化文件名避免非法 key
        String ossKey = uploadDir + "/" + safeFileName(file);

        // 3) multipart POST 到 OSS host，成功返回 200/204
        postMultipart(uploadHost, data, ossKey, file);
        log.info("[Uploader] Uploaded {} ({} bytes) for model={}", ossKey, Files.size(file), model);
        return "oss://" + ossKey;
    }

    // ===== 私有辅助 =====

    /** getPolicy：GET {rootBase}/api/v1/uploads?action=getPolicy&model=xxx，返回 data 节点。 */
    private static JsonNode getPolicy(ObjectMapper mapper, String apiUrl, String apiKey, String model)
            throws Exception {
        // The model name is URL-encoded because it is placed in the query string.
        String url = DashScopeHttp.deriveBase(apiUrl)
                + "/api/v1/uploads?action=getPolicy&model="
                + URLEncoder.encode(model, StandardCharsets.UTF_8);
        HttpURLConnection conn = null;
        try {
            conn = DashScopeHttp.openConnection(url, "GET", apiKey, null, CONNECT_TIMEOUT, POLICY_READ_TIMEOUT);
            int code = conn.getResponseCode();
            // Any status other than 200 fails, including other 2xx codes.
            if (code != 200) {
                throw new IllegalStateException("getPolicy HTTP " + code + ": " + DashScopeHttp.readError(conn));
            }
            JsonNode root = mapper.readTree(DashScopeHttp.readAll(conn));
            JsonNode data = root.path("data");
            // path() yields a missing node instead of null, so this test catches both an absent
            // and an explicit-null data field.
            if (data.isMissingNode() || data.isNull()) {
                throw new IllegalStateException("getPolicy response has no data node");
            }
            return data;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 手动拼 multipart/form-data：普通字段先写，name="file" 放最后再以流的形式灌入。
     * 用 setFixedLengthStreamingMode 流式上传，避免把整个文件缓冲到内存。
     */
    private static void postMultipart(String uploadHost, JsonNode policy, String ossKey, Path file)
            throws Exception {
        // The nanoTime hex suffix makes the boundary vary between calls.
        String boundary = "----MaxQueryBoundary" + Long.toHexString(System.nanoTime());

        byte[] textParts = buildFieldsPart(boundary, policy, ossKey, file.getFileName().toString());
        byte[] tailPart = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        long fileSize = Files.size(file);
        // The declared length must equal exactly the bytes written below: fields, file, then
        // closing boundary. Text parts are measured as UTF-8 bytes, not characters, so non-ASCII
        // values are counted correctly.
        long contentLength = textParts.length + fileSize + tailPart.length;

        HttpURLConnection conn = null;
        try {
            URL url = URI.create(uploadHost).toURL();
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(UPLOAD_READ_TIMEOUT);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Fixed-length streaming sends the body without buffering it in memory, so large files
            // do not need heap space.
            conn.setFixedLengthStreamingMode(contentLength);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(textParts);
                // The order is required because the closing boundary begins with CRLF, which ends
                // the file part's data.
                Files.copy(file, os);
                os.write(tailPart);
                os.flush();
            }
            int code = conn.getResponseCode();
            // Both 200 and 204 are accepted as success.
            if (code != 200 && code != 204) {
                throw new IllegalStateException("upload HTTP " + code + ": " + DashScopeHttp.readError(conn));
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** 构造 multipart 的非文件部分：OSS 字段表单 + file 的 Content-Disposition 头。 */
    private static byte[] buildFieldsPart(String boundary, JsonNode policy, String ossKey, String rawFileName) {
        StringBuilder sb = new StringBuilder();
        appendField(sb, boundary, "OSSAccessKeyId", text(policy, "oss_access_key_id"));
        appendField(sb, boundary, "Signature", text(policy, "signature"));
        appendField(sb, boundary, "policy", text(policy, "policy"));
        appendField(sb, boundary, "x-oss-object-acl", text(policy, "x_oss_object_acl"));
        appendField(sb, boundary, "x-oss-forbid-overwrite", text(policy, "x_oss_forbid_overwrite"));
        // The key ends with the sanitized name, and the filename header below sanitizes the same
        // raw name, so the two match.
        appendField(sb, boundary, "key", ossKey);
        // Asks storage to answer a successful form upload with status 200.
        appendField(sb, boundary, "success_action_status", "200");
        sb.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                .append(sanitize(rawFileName)).append("\"\r\n")
                .append("Content-Type: application/octet-stream\r\n\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void appendField(StringBuilder sb, String boundary, String name, String value) {
        sb.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                .append(value).append("\r\n");
    }

    private static String safeFileName(Path file) {
        return sanitize(file.getFileName().toString());
    }

    private static String sanitize(String name) {
        // OSS key 仅安全字符，文件名里非字母数字 ._- 一律替换成 _
        String cleaned = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Each disallowed character becomes one "_", so length is kept, e.g. "报告.png" becomes
        // "__.png". Only an empty name falls back to upload.bin.
        return cleaned.isEmpty() ? "upload.bin" : cleaned;
    }

    private static String text(JsonNode node, String field) {
        // Absent fields yield "" rather than null, so callers can concatenate or test isEmpty
        // directly.
        return node.path(field).asText("");
    }
}
