/*
 * Stand-in for the DingTalk open API (api.dingtalk.com) that the server's DingTalk connector calls,
 * for local runs and tests only; the server reaches it through maxquery.docsync.dingtalk.api-base.
 * Its wiki is a local folder: each top-level directory is a workspace, below it directories are
 * FOLDER nodes and files are nodes typed by extension (xlsx WORKBOOK, able AITABLE, else DOC).
 * Node ids are the base64url of the path under the root. OAuth: any auth code is accepted; the user
 * it signs in is named after the code. Calls:
 *   POST /v1.0/oauth2/userAccessToken, /v1.0/oauth2/accessToken, /v1.0/oauth2/{corpId}/token
 *   GET  /v1.0/contact/users/me, /v2.0/wiki/workspaces?operatorId, /v2.0/wiki/nodes?parentNodeId
 * Start: java -cp <stubs jar and deps> com.mivelor.stubs.dingtalk.DingtalkStandIn <port> <wiki folder>
 */
package com.mivelor.stubs.dingtalk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class DingtalkStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path root;
    /** user access token → the code it was issued for */
    private final Map<String, String> users = new ConcurrentHashMap<>();

    private DingtalkStandIn(Path root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("DingTalk stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts on loopback; port 0 picks a free one. */
    public static HttpServer start(int port, Path wikiRoot) throws IOException {
        DingtalkStandIn standIn = new DingtalkStandIn(wikiRoot);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        ObjectNode out = JSON.createObjectNode();
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonNode body = "POST".equals(exchange.getRequestMethod())
                    ? JSON.readTree(exchange.getRequestBody().readAllBytes()) : JSON.createObjectNode();
            // Any clientId gets a token, and clientSecret is never checked, unlike DingTalk, which
            // rejects an unknown app.
            if (path.equals("/v1.0/oauth2/userAccessToken")) {
                String token = "u-" + UUID.randomUUID();
                users.put(token, body.path("code").asText());
                out.put("accessToken", token).put("refreshToken", "r-" + UUID.randomUUID()).put("expireIn", 7200)
                        .put("corpId", "corp-" + body.path("clientId").asText());
            } else if (path.startsWith("/v1.0/oauth2/")) {
                out.put("accessToken", "a-" + UUID.randomUUID()).put("expireIn", 7200);
            } else if (path.equals("/v1.0/contact/users/me")) {
                String code = users.get(exchange.getRequestHeaders().getFirst("x-acs-dingtalk-access-token"));
                if (code == null) {
                    status = 401;
                    out.put("code", "InvalidAuthentication").put("message", "unknown access token");
                } else {
                    out.put("nick", code).put("unionId", "union-" + code);
                }
            } else if (path.equals("/v2.0/wiki/workspaces")) {
                // operatorId is ignored, so every caller sees every workspace, whatever that user
                // may access on DingTalk.
                ArrayNode items = out.putArray("items");
                for (Path ws : children(root)) {
                    if (!Files.isDirectory(ws)) continue;
                    String id = id(ws);
                    items.addObject().put("workspaceId", id).put("name", ws.getFileName().toString()).put("rootNodeId", id);
                }
            } else if (path.equals("/v2.0/wiki/nodes")) {
                // maxResults and nextToken are ignored, and every child comes back in one answer,
                // never paged as DingTalk pages long lists.
                Path parent = root.resolve(new String(Base64.getUrlDecoder().decode(query.get("parentNodeId")),
                        StandardCharsets.UTF_8)).normalize();
                if (!parent.startsWith(root)) throw new IllegalArgumentException("node outside the wiki");
                ArrayNode items = out.putArray("items");
                for (Path node : children(parent)) {
                    String name = node.getFileName().toString();
                    boolean dir = Files.isDirectory(node);
                    String type = dir ? "FOLDER" : name.endsWith(".xlsx") ? "WORKBOOK" : name.endsWith(".able") ? "AITABLE" : "DOC";
                    items.addObject().put("nodeId", id(node)).put("name", name).put("docType", type)
                            .put("hasChildren", dir).put("url", "http://127.0.0.1/wiki/" + id(node));
                }
            } else {
                status = 404;
                out.put("code", "NotFound").put("message", path);
            }
        } catch (Exception e) {
            status = 400;
            out.put("code", "InvalidParameter").put("message", String.valueOf(e.getMessage()));
        }
        byte[] bytes = JSON.writeValueAsBytes(out);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String id(Path p) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(root.relativize(p).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static List<Path> children(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().toList();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new java.util.HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
