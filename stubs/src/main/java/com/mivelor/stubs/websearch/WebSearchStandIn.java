/*
 * Stand-in for the public web-search MCP endpoint that the agent's webSearch tool calls (no web
 * search can be had here). It is not a search engine over the web: it indexes the text, markdown
 * and HTML files of one local folder and answers each request from that index.
 *
 * - POST /mcp, JSON-RPC "tools/call" of "web_search" with {objective, search_queries}: the files
 *   ranked by how many of the query words they hold (title words count double), as MCP text
 *   content listing title, URL and a snippet around the first hit; no match gives an empty list.
 *   Any other method or tool is a JSON-RPC error.
 * - GET /pages/<file>: the indexed file itself, so the result URLs can be read with webFetch.
 *
 * Start (from the project root; the port defaults to 18084), then run the server with
 * -Dmaxquery.websearch.mcp-url=http://127.0.0.1:<port>/mcp:
 *   mvn -B -q -pl stubs compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
 *   java -cp stubs/target/classes:$(cat stubs/target/classpath.txt) com.mivelor.stubs.websearch.WebSearchStandIn [port] [folder]
 */
package com.mivelor.stubs.websearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

public final class WebSearchStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    private record Page(String file, String title, String text) {
    }

    private final HttpServer server;
    private final Path folder;

    private WebSearchStandIn(HttpServer server, Path folder) {
        this.server = server;
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18084;
        Path folder = Path.of(args.length > 1 ? args[1] : ".");
        WebSearchStandIn standIn = start(port, folder);
        System.out.println("Web search stand-in on http://127.0.0.1:" + standIn.port() + "/mcp, pages from " + folder);
    }

    /** Starts on the loopback address; port 0 picks a free one. */
    public static WebSearchStandIn start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        WebSearchStandIn standIn = new WebSearchStandIn(server, folder.toAbsolutePath().normalize());
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/pages/")) {
                Path file = folder.resolve(path.substring(7)).normalize();
                if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain", "not found");
                } else {
                    send(exchange, 200, file.toString().endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8",
                            Files.readString(file));
                }
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod()) || !path.equals("/mcp")) {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
            JsonNode request = JSON.readTree(exchange.getRequestBody());
            ObjectNode reply = JSON.createObjectNode().put("jsonrpc", "2.0");
            reply.set("id", request.path("id"));
            JsonNode params = request.path("params");
            // Only a "tools/call" of "web_search" is answered, so "initialize", "tools/list" and
            // every other request get the -32601 error here, unlike an MCP server, which answers
            // the "initialize" handshake and lists its tools. A client that opens a session before
            // calling the tool stops at that first error.
            if (!"tools/call".equals(request.path("method").asText()) || !"web_search".equals(params.path("name").asText())) {
                reply.putObject("error").put("code", -32601).put("message", "unknown method or tool");
            } else {
                String text = search(params.path("arguments"), "http://127.0.0.1:" + port() + "/pages/");
                reply.putObject("result").putArray("content").addObject().put("type", "text").put("text", text);
            }
            send(exchange, 200, "application/json", JSON.writeValueAsString(reply));
        }
    }

    private String search(JsonNode arguments, String baseUrl) throws IOException {
        Set<String> words = new LinkedHashSet<>();
        List<String> queries = new ArrayList<>();
        arguments.path("search_queries").forEach(q -> queries.add(q.asText()));
        queries.add(arguments.path("objective").asText(""));
        for (String q : queries) {
            for (String w : q.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (w.length() > 1) words.add(w);
            }
        }
        List<Page> pages = index();
        record Hit(Page page, int score) {
        }
        List<Hit> hits = new ArrayList<>();
        for (Page page : pages) {
            String title = page.title().toLowerCase(Locale.ROOT);
            String text = page.text().toLowerCase(Locale.ROOT);
            int score = 0;
            for (String w : words) {
                if (title.contains(w)) score += 2;
                if (text.contains(w)) score += 1;
            }
            if (score > 0) hits.add(new Hit(page, score));
        }
        hits.sort(Comparator.comparingInt(Hit::score).reversed());
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (Hit hit : hits.subList(0, Math.min(5, hits.size()))) {
            out.append(++n).append(". ").append(hit.page().title()).append('\n')
                    .append("   URL: ").append(baseUrl).append(hit.page().file()).append('\n')
                    .append("   ").append(snippet(hit.page().text(), words)).append("\n\n");
        }
        return n == 0 ? "No results." : out.toString().trim();
    }

    private List<Page> index() throws IOException {
        List<Page> pages = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path f : files.sorted().toList()) {
                String name = f.getFileName().toString();
                if (!Files.isRegularFile(f) || !name.matches(".*\\.(md|txt|html?)$")) continue;
                String raw = Files.readString(f);
                String text = raw.replaceAll("(?s)<script.*?</script>|<[^>]+>", " ").replaceAll("\\s+", " ").trim();
                String title = raw.lines().map(l -> l.replaceAll("<[^>]+>|^#+\\s*", "").trim())
                        .filter(l -> !l.isEmpty()).findFirst().orElse(name);
                pages.add(new Page(name, title, text));
            }
        }
        return pages;
    }

    private static String snippet(String text, Set<String> words) {
        String lower = text.toLowerCase(Locale.ROOT);
        int at = words.stream().mapToInt(lower::indexOf).filter(i -> i >= 0).min().orElse(0);
        int from = Math.max(0, at - 60);
        return (from > 0 ? "…" : "") + text.substring(from, Math.min(text.length(), from + 240));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
