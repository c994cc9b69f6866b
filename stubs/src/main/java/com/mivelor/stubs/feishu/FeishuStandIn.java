/*
 * Stand-in for the Feishu open API (open.feishu.cn/open-apis) that the server's Feishu connector
 * calls, for local runs and tests only; the server reaches it through
 * maxquery.docsync.feishu.base-url = http://127.0.0.1:<port>/open-apis. Its drive is a local
 * folder of CSV files: each <name>.csv is a spreadsheet with token <name> and one sheet whose rows
 * are the file's lines. OAuth: any code is accepted and signs in a user named after it. Calls:
 *   POST /open-apis/authen/v2/oauth/token, /open-apis/auth/v3/tenant_access_token/internal
 *   GET  /open-apis/authen/v1/user_info, /open-apis/drive/v1/files,
 *        /open-apis/sheets/v3/spreadsheets/{token}/sheets/query,
 *        /open-apis/sheets/v2/spreadsheets/{token}/values/{range}
 * Start: java -cp <stubs jar and deps> com.mivelor.stubs.feishu.FeishuStandIn <port> <drive folder>
 */
package com.mivelor.stubs.feishu;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class FeishuStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path drive;
    /** user access token → the code it was issued for */
    private final Map<String, String> users = new ConcurrentHashMap<>();

    private FeishuStandIn(Path drive) {
        this.drive = drive;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Feishu stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/open-apis");
    }

    /** Starts on loopback; port 0 picks a free one. */
    public static HttpServer start(int port, Path drive) throws IOException {
        FeishuStandIn standIn = new FeishuStandIn(drive);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        ObjectNode out = JSON.createObjectNode().put("code", 0).put("msg", "success");
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/open-apis", "");
            JsonNode body = "POST".equals(exchange.getRequestMethod())
                    ? JSON.readTree(exchange.getRequestBody().readAllBytes()) : JSON.createObjectNode();
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
            String[] parts = path.split("/");
            if (path.equals("/authen/v2/oauth/token")) {
                String token = "u-" + UUID.randomUUID();
                users.put(token, body.path("code").asText());
                out.put("access_token", token).put("refresh_token", "r-" + UUID.randomUUID())
                        .put("expires_in", 7200).put("refresh_token_expires_in", 604800);
            } else if (path.equals("/auth/v3/tenant_access_token/internal")) {
                out.put("tenant_access_token", "t-" + body.path("app_id").asText()).put("expire", 7200);
            } else if (!users.containsKey(auth) && !auth.startsWith("t-")) {
                out.put("code", 99991663).put("msg", "invalid access token");
            } else if (path.equals("/authen/v1/user_info")) {
                out.putObject("data").put("name", users.get(auth)).put("user_id", "ou_" + users.get(auth));
            } else if (path.equals("/drive/v1/files")) {
                ArrayNode files = out.putObject("data").putArray("files");
                for (Path csv : sheets()) {
                    String token = token(csv);
                    files.addObject().put("token", token).put("name", token).put("type", "sheet")
                            .put("url", "http://127.0.0.1/sheets/" + token);
                }
            } else if (path.endsWith("/sheets/query")) {
                List<List<String>> rows = rows(parts[4]);
                ObjectNode sheet = out.putObject("data").putArray("sheets").addObject().put("sheet_id", "s1").put("title", parts[4]);
                sheet.putObject("grid_properties").put("row_count", rows.size())
                        .put("column_count", rows.stream().mapToInt(List::size).max().orElse(0));
            } else if (path.startsWith("/sheets/v2/spreadsheets/") && parts.length > 6 && parts[5].equals("values")) {
                ArrayNode values = out.putObject("data").putObject("valueRange").put("range", parts[6]).putArray("values");
                rows(parts[4]).forEach(row -> row.forEach(values.addArray()::add));
            } else {
                out.put("code", 404).put("msg", "not found: " + path);
            }
        } catch (Exception e) {
            out.put("code", 400).put("msg", String.valueOf(e.getMessage()));
        }
        byte[] bytes = JSON.writeValueAsBytes(out);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private List<Path> sheets() throws IOException {
        try (Stream<Path> s = Files.list(drive)) {
            return s.filter(p -> p.toString().endsWith(".csv")).sorted().toList();
        }
    }

    private static String token(Path csv) {
        String name = csv.getFileName().toString();
        return name.substring(0, name.length() - ".csv".length());
    }

    private List<List<String>> rows(String token) throws IOException {
        Path csv = drive.resolve(token + ".csv").normalize();
        if (!csv.startsWith(drive) || !Files.isRegularFile(csv)) throw new IllegalArgumentException("no spreadsheet " + token);
        return Files.readAllLines(csv).stream().filter(l -> !l.isBlank()).map(l -> List.of(l.split(",", -1))).toList();
    }
}
