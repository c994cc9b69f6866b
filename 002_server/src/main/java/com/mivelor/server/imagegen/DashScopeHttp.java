/*
 * Static helpers for HTTP calls through HttpURLConnection. They reduce an endpoint URL to its
 * scheme, host and port, and open a connection with timeouts, a JSON content type, and an optional
 * bearer key and async header. They also read success bodies as UTF-8, error bodies without
 * throwing, and downloads with a size cap. Callers open a connection, write any body, then read it
 * with one of the readers.
 */
package com.mivelor.server.imagegen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * DashScope HTTP 公共工具：根地址推导、Bearer 连接、读响应/错误体、限长下载。
 */
public final class DashScopeHttp {

    private DashScopeHttp() {
    }

    /** 把任意百炼 URL（如 .../compatible-mode/v1 或 .../api/v1）映射回根地址 scheme://host[:port]。 */
    public static String deriveBase(String apiUrl) {
        if (apiUrl == null || apiUrl.isBlank()) {
            return "https://dashscope.aliyuncs.com";
        }
        URI uri = URI.create(apiUrl.trim());
        // A string without a scheme or host, such as host/api/v1/, is returned trimmed with its
        // trailing slashes removed.
        if (uri.getScheme() == null || uri.getHost() == null) {
            return apiUrl.trim().replaceAll("/+$", "");
        }
        // getPort returns -1 when the URL names no port, so the port part is then left out; path,
        // query and user info are dropped.
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
    }

    public static HttpURLConnection openConnection(String url, String method, String apiKey,
                                                   String asyncHeader, int connectTimeout,
                                                   int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (apiKey != null && !apiKey.isBlank()) {
            conn.setRequestProperty("Authorization", "Bearer " + apiKey);
        }
        conn.setRequestProperty("Content-Type", "application/json");
        if (asyncHeader != null) {
            conn.setRequestProperty("X-DashScope-Async", asyncHeader);
        }
        // Only POST and PUT enable output, so only those methods can have a request body written.
        if ("POST".equals(method) || "PUT".equals(method)) {
            conn.setDoOutput(true);
        }
        return conn;
    }

    public static String readAll(HttpURLConnection conn) throws IOException {
        // getInputStream throws for error statuses; callers that need that body use readError
        // instead.
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** 读错误体；读不到时返回空串，不抛异常。 */
    public static String readError(HttpURLConnection conn) {
        try (InputStream in = conn.getErrorStream()) {
            // getErrorStream returns null when there is no error body; try-with-resources accepts
            // the null and closes the stream when one exists.
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** 下载响应体，超过 maxBytes 即失败。 */
    public static byte[] downloadBytes(HttpURLConnection conn, long maxBytes) throws IOException {
        long declared = conn.getContentLengthLong();
        // Content-Length is -1 when unknown, which passes this check; the loop below still
        // enforces the cap.
        if (declared > maxBytes) {
            throw new IOException("Download too large: " + declared + " bytes");
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // Fails as soon as the running total passes maxBytes, before that chunk is stored;
                // with maxBytes 10000 and full 8192-byte reads, the second read brings the total
                // to 16384 and throws.
                if (total > maxBytes) {
                    throw new IOException("Download exceeds " + maxBytes + " bytes");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
