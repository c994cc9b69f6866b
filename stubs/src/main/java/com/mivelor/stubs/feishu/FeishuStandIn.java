/*
 * Stand-in for the Feishu open API (open.feishu.cn/open-apis) that the server's Feishu connector
 * calls, for local runs and tests only; the server reaches it through
 * maxquery.docsync.feishu.base-url = http://127.0.0.1:<port>/open-apis. Everything is served from
 * a local folder. Its files are the drive: <name>.csv is a spreadsheet (token <name>, one sheet whose
 * rows are the file's lines), <name>.md or .txt a document (one text block per line, "# " lines
 * are headings), <name>.bitable a multi-dimensional table (CSV: a header line, then one record per
 * line), any other file a plain file. Each sub-folder is a wiki space; its files and sub-folders
 * are its nodes (a sub-folder is a node with children), with the same types by extension; a node's
 * token is its path below the folder, without extension, with "~" for "/". Search finds the drive
 * and wiki documents whose name or text holds the search key. Created sheets (named after their title's
 * letters and digits) and written values are saved as CSV files. OAuth: any code is accepted and
 * signs in a user named after it. Calls:
 *   POST /open-apis/authen/v2/oauth/token, /open-apis/auth/v3/tenant_access_token/internal,
 *        /open-apis/drive/v1/metas/batch_query, /open-apis/drive/v1/export_tasks,
 *        /open-apis/sheets/v3/spreadsheets, /open-apis/suite/docs-api/search/object
 *   PUT  /open-apis/sheets/v2/spreadsheets/{token}/values
 *   GET  /open-apis/authen/v1/user_info, /open-apis/drive/v1/files (folder_token: a sub-folder),
 *        /open-apis/drive/v1/files/{token}/download, /open-apis/drive/v1/export_tasks/{ticket},
 *        /open-apis/drive/v1/export_tasks/file/{token}/download,
 *        /open-apis/wiki/v2/spaces, /open-apis/wiki/v2/spaces/{space}/nodes (parent_node_token),
 *        /open-apis/docx/v1/documents/{token}, .../blocks, .../raw_content,
 *        /open-apis/sheets/v3/spreadsheets/{token}/sheets/query,
 *        /open-apis/sheets/v2/spreadsheets/{token}/values/{range},
 *        /open-apis/bitable/v1/apps/{token}/tables, .../tables/{id}/fields, .../tables/{id}/records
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Serves part of the Feishu open API from a local folder over loopback HTTP. handle routes each
 * request by path and checks the bearer token against the user tokens issued by the OAuth call, or
 * accepts any token starting with "t-". It answers with JSON, or with raw file bytes for
 * downloads. Tokens map to files through token and findOrNull, and the users and exports maps
 * carry state between requests.
 */
public final class FeishuStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, String> SEARCH_TYPES = Map.of("docx", "1", "sheet", "3", "bitable", "8", "file", "12");

    private final Path drive;
    /** user access token → the code it was issued for */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** export ticket → the token of the exported file */
    private final Map<String, String> exports = new ConcurrentHashMap<>();

    private FeishuStandIn(Path drive) {
        this.drive = drive.toAbsolutePath().normalize();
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
        byte[] download = null;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/open-apis", "");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JsonNode body = raw.length > 0 ? JSON.readTree(raw) : JSON.createObjectNode();
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
            String[] parts = path.split("/");
            if (path.equals("/authen/v2/oauth/token")) {
                String token = "u-" + UUID.randomUUID();
                // Any authorization code is accepted, unlike Feishu, which rejects unknown or
                // already used codes.
                users.put(token, body.path("code").asText());
                out.put("access_token", token).put("refresh_token", "r-" + UUID.randomUUID())
                        .put("expires_in", 7200).put("refresh_token_expires_in", 604800);
            } else if (path.equals("/auth/v3/tenant_access_token/internal")) {
                // Feishu checks app_secret before issuing a tenant token; here the secret is
                // ignored and any app_id gets a token.
                out.put("tenant_access_token", "t-" + body.path("app_id").asText()).put("expire", 7200);
            } else if (!users.containsKey(auth) && !auth.startsWith("t-")) {
                out.put("code", 99991663).put("msg", "invalid access token");
            } else if (path.equals("/authen/v1/user_info")) {
                out.putObject("data").put("name", users.get(auth)).put("user_id", "ou_" + users.get(auth));
            } else if (path.equals("/drive/v1/files")) {
                String folder = query.get("folder_token");
                // has_more is always false and paging parameters are ignored, while Feishu list
                // calls page their results.
                ArrayNode files = out.putObject("data").put("has_more", false).putArray("files");
                for (Path file : children(folder == null || folder.isEmpty() ? drive : find(folder))) {
                    if (Files.isRegularFile(file)) {
                        files.addObject().put("token", token(file)).put("name", title(file)).put("type", type(file))
                                .put("url", "http://127.0.0.1/" + type(file) + "/" + token(file))
                                .put("modified_time", String.valueOf(Files.getLastModifiedTime(file).toMillis() / 1000));
                    }
                }
            } else if (path.matches("/drive/v1/files/[^/]+/download")) {
                download = Files.readAllBytes(find(parts[4]));
            } else if (path.equals("/drive/v1/metas/batch_query")) {
                ArrayNode metas = out.putObject("data").putArray("metas");
                for (JsonNode doc : body.path("request_docs")) {
                    Path file = findOrNull(doc.path("doc_token").asText());
                    if (file != null && type(file).equals(doc.path("doc_type").asText())) {
                        metas.addObject().put("doc_token", token(file)).put("doc_type", type(file)).put("title", title(file));
                    }
                }
            } else if (path.equals("/drive/v1/export_tasks")) {
                // Feishu runs export tasks asynchronously and converts to the requested
                // file_extension; here the job reports success at once and the download returns
                // the stored file unconverted.
                String ticket = UUID.randomUUID().toString();
                exports.put(ticket, token(find(body.path("token").asText())));
                out.putObject("data").put("ticket", ticket);
            } else if (path.matches("/drive/v1/export_tasks/file/[^/]+/download")) {
                download = Files.readAllBytes(find(exports.getOrDefault(parts[5], "")));
            } else if (path.startsWith("/drive/v1/export_tasks/")) {
                Path file = find(exports.getOrDefault(parts[4], ""));
                out.putObject("data").putObject("result").put("job_status", 0).put("file_token", parts[4])
                        .put("file_size", Files.size(file)).put("file_name", title(file));
            } else if (path.equals("/wiki/v2/spaces")) {
                ArrayNode items = out.putObject("data").put("has_more", false).putArray("items");
                for (Path space : children(drive)) {
                    if (Files.isDirectory(space)) {
                        items.addObject().put("space_id", token(space)).put("name", title(space));
                    }
                }
            } else if (path.matches("/wiki/v2/spaces/[^/]+/nodes")) {
                String parent = query.getOrDefault("parent_node_token", "");
                if (!parent.isEmpty() && !parent.startsWith(parts[4] + "~")) {
                    throw new IllegalArgumentException("node " + parent + " is not in space " + parts[4]);
                }
                ArrayNode items = out.putObject("data").put("has_more", false).putArray("items");
                for (Path node : children(find(parent.isEmpty() ? parts[4] : parent))) {
                    items.addObject().put("space_id", parts[4]).put("node_token", token(node)).put("obj_token", token(node))
                            .put("obj_type", type(node)).put("title", title(node)).put("parent_node_token", parent)
                            .put("has_child", Files.isDirectory(node));
                }
            } else if (path.startsWith("/docx/v1/documents/")) {
                Path doc = find(parts[4]);
                String text = Files.isDirectory(doc) ? "" : Files.readString(doc);
                if (path.endsWith("/raw_content")) {
                    out.putObject("data").put("content", text);
                } else if (path.endsWith("/blocks")) {
                    blocks(out.putObject("data").put("has_more", false).putArray("items"), parts[4], title(doc), text);
                } else {
                    out.putObject("data").putObject("document").put("document_id", parts[4]).put("title", title(doc))
                            .put("revision_id", 1);
                }
            } else if (path.equals("/sheets/v3/spreadsheets")) {
                String name = body.path("title").asText().replaceAll("[^A-Za-z0-9_-]+", "_").replaceAll("^_+|_+$", "");
                name = name.isEmpty() ? "sheet" : name;
                Path csv = drive.resolve(name + ".csv");
                for (int i = 2; Files.exists(csv); i++) csv = drive.resolve(name + "_" + i + ".csv");
                Files.writeString(csv, "");
                out.putObject("data").putObject("spreadsheet").put("spreadsheet_token", token(csv))
                        .put("title", body.path("title").asText()).put("url", "http://127.0.0.1/sheet/" + token(csv));
            } else if (path.endsWith("/sheets/query")) {
                List<List<String>> rows = rows(parts[4]);
                ObjectNode sheet = out.putObject("data").putArray("sheets").addObject().put("sheet_id", "s1").put("title", parts[4]);
                sheet.putObject("grid_properties").put("row_count", rows.size())
                        .put("column_count", rows.stream().mapToInt(List::size).max().orElse(0));
            } else if (path.startsWith("/sheets/v2/spreadsheets/") && parts.length == 6 && parts[5].equals("values")) {
                JsonNode range = body.path("valueRange");
                writeRows(parts[4], range.path("range").asText(), range.path("values"));
                out.putObject("data").put("spreadsheetToken", parts[4]).put("updatedRange", range.path("range").asText())
                        .put("updatedRows", range.path("values").size());
            } else if (path.startsWith("/sheets/v2/spreadsheets/") && parts.length > 6 && parts[5].equals("values")) {
                // Feishu returns only the cells inside the requested range; here the range is
                // echoed back but every row of the file is returned.
                ArrayNode values = out.putObject("data").putObject("valueRange").put("range", parts[6]).putArray("values");
                rows(parts[4]).forEach(row -> row.forEach(values.addArray()::add));
            } else if (path.startsWith("/bitable/v1/apps/")) {
                bitable(out.putObject("data").put("has_more", false), parts);
            } else if (path.equals("/suite/docs-api/search/object")) {
                search(out.putObject("data"), body);
            } else {
                out.put("code", 404).put("msg", "not found: " + path);
            }
        } catch (Exception e) {
            download = null;
            out.put("code", 400).put("msg", String.valueOf(e.getMessage()));
        }
        byte[] bytes = download != null ? download : JSON.writeValueAsBytes(out);
        exchange.getResponseHeaders().set("Content-Type", download != null ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(download != null || out.path("code").asInt() == 0 ? 200 : 400, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** One page block, then a block per non-blank line: "#".."######" headings, "- " bullets, else text. */
    private static void blocks(ArrayNode items, String token, String title, String text) {
        items.addObject().put("block_id", token).put("block_type", 1).putObject("page").set("elements", run(title));
        int i = 0;
        for (String line : text.split("\\R")) {
            if (line.isBlank()) continue;
            ObjectNode block = items.addObject().put("block_id", token + "_" + ++i).put("parent_id", token);
            String hashes = line.replaceFirst("^(#{1,6}) .*", "$1");
            if (hashes.length() < line.length()) {
                block.put("block_type", 2 + hashes.length()).putObject("heading" + hashes.length())
                        .set("elements", run(line.substring(hashes.length() + 1)));
            } else if (line.startsWith("- ")) {
                block.put("block_type", 12).putObject("bullet").set("elements", run(line.substring(2)));
            } else {
                block.put("block_type", 2).putObject("text").set("elements", run(line));
            }
        }
    }

    private static ArrayNode run(String text) {
        ArrayNode elements = JSON.createArrayNode();
        elements.addObject().putObject("text_run").put("content", text);
        return elements;
    }

    /** A .bitable file is one table: its first line names the fields, each further line is a record. */
    private void bitable(ObjectNode data, String[] parts) throws IOException {
        List<List<String>> rows = rows(parts[4]);
        List<String> header = rows.isEmpty() ? List.of() : rows.get(0);
        ArrayNode items = data.putArray("items");
        if (parts.length == 6) {
            items.addObject().put("table_id", "tbl1").put("name", parts[4]);
        } else if (!"tbl1".equals(parts[6])) {
            throw new IllegalArgumentException("no table " + parts[6]);
        } else if (parts.length > 7 && parts[7].equals("fields")) {
            for (int i = 0; i < header.size(); i++) {
                // Every field is reported as type 1 (text), whereas real bitable fields carry
                // their own types.
                items.addObject().put("field_id", "fld" + (i + 1)).put("field_name", header.get(i)).put("type", 1);
            }
        } else {
            for (int r = 1; r < rows.size(); r++) {
                ObjectNode fields = items.addObject().put("record_id", "rec" + r).putObject("fields");
                for (int i = 0; i < header.size() && i < rows.get(r).size(); i++) fields.put(header.get(i), rows.get(r).get(i));
            }
        }
        data.put("total", items.size());
    }

    /** Every drive and wiki file of the asked types whose name or text holds the search key, ignoring case. */
    private void search(ObjectNode data, JsonNode body) throws IOException {
        String key = body.path("search_key").asText("").toLowerCase(Locale.ROOT);
        List<String> types = new ArrayList<>();
        body.path("docs_types").forEach(t -> types.add(t.asText()));
        ArrayNode found = data.putArray("docs_entities");
        List<Path> files;
        try (Stream<Path> s = Files.walk(drive)) {
            files = s.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path file : files) {
            String type = SEARCH_TYPES.get(type(file));
            String text = "file".equals(type(file)) ? "" : Files.readString(file);
            if (found.size() < body.path("count").asInt(20) && (types.isEmpty() || types.contains(type))
                    && (title(file) + "\n" + text).toLowerCase(Locale.ROOT).contains(key)) {
                found.addObject().put("docs_token", token(file)).put("docs_type", type).put("title", title(file))
                        .put("url", "http://127.0.0.1/" + type(file) + "/" + token(file));
            }
        }
        data.put("has_more", false).put("total", found.size());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new java.util.HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private List<Path> children(Path folder) throws IOException {
        try (Stream<Path> s = Files.list(folder)) {
            return s.filter(p -> !p.getFileName().toString().startsWith(".")).sorted().toList();
        }
    }

    /** The file or sub-folder a token names: its path below the folder without extension, "~" for "/". */
    private Path find(String token) throws IOException {
        Path file = findOrNull(token);
        if (file == null) throw new IllegalArgumentException("no document " + token);
        return file;
    }

    private Path findOrNull(String token) throws IOException {
        Path named = drive.resolve(token.replace('~', '/')).normalize();
        if (token.isEmpty() || !named.startsWith(drive) || !Files.isDirectory(named.getParent())) return null;
        for (Path p : children(named.getParent())) {
            if (Files.isRegularFile(p) && stem(p).equals(named.getFileName().toString())) return p;
        }
        return Files.isDirectory(named) ? named : null;
    }

    private static String stem(Path p) {
        String name = p.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return Files.isDirectory(p) || dot <= 0 ? name : name.substring(0, dot);
    }

    private String token(Path p) {
        String relative = drive.relativize(p).toString().replace(java.io.File.separatorChar, '~');
        return relative.substring(0, relative.length() - p.getFileName().toString().length() + stem(p).length());
    }

    /** A plain file keeps its extension in its title, so the sync can tell its kind. */
    private static String title(Path p) {
        return "file".equals(type(p)) ? p.getFileName().toString() : stem(p);
    }

    private static String type(Path p) {
        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
        if (Files.isDirectory(p) || name.endsWith(".md") || name.endsWith(".txt")) return "docx";
        if (name.endsWith(".csv")) return "sheet";
        return name.endsWith(".bitable") ? "bitable" : "file";
    }

    private List<List<String>> rows(String token) throws IOException {
        return Files.readAllLines(find(token)).stream().filter(l -> !l.isBlank()).map(l -> List.of(l.split(",", -1))).toList();
    }

    /** Writes the values over the rows from the range's first row on (e.g. "s1!A1:C3" starts at row 1). */
    private void writeRows(String token, String range, JsonNode values) throws IOException {
        Path csv = find(token);
        List<String> lines = new ArrayList<>(Files.readAllLines(csv));
        // Only the start row is taken from the range and its columns are ignored, so values always
        // begin in the first column, unlike Feishu, which writes at the range's columns.
        int row = Integer.parseInt(range.replaceFirst("^[^!]*!?[A-Z]+(\\d+).*$", "$1")) - 1;
        for (JsonNode value : values) {
            List<String> cells = new ArrayList<>();
            value.forEach(cell -> cells.add(cell.asText()));
            while (lines.size() <= row) lines.add("");
            lines.set(row++, String.join(",", cells));
        }
        Files.write(csv, lines);
    }
}
