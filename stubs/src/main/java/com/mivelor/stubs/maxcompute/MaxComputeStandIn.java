package com.mivelor.stubs.maxcompute;

/*
 * Stand-in for the MaxCompute service, for local runs and tests only: a small HTTP server that answers
 * the REST calls odps-sdk-core makes (projects, whoami, schemas, tables, partitions, SQL instances and
 * their status, results and result schemas (the instance tunnel's download session), logview, functions,
 * resources, the table tunnel, the storage API's write
 * sessions and blob reads) and the MaxCompute OpenAPI
 * calls (ListProjects, ListMaxAgentQuotaUsage, counted from the SQL it ran). SQL runs on SQLite, one database file per project under
 * the data directory; any signature is accepted. Start: java -cp <stubs jar and deps>
 * com.mivelor.stubs.maxcompute.MaxComputeStandIn [port, default 18080] [data dir]; table previews are
 * Arrow streams, so on Java 25 both sides need --add-opens=java.base/java.nio=ALL-UNNAMED
 * --sun-misc-unsafe-memory-access=allow -Dio.netty.tryReflectionSetAccessible=true.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class MaxComputeStandIn {
    private final HttpServer server;
    final OdpsCatalog catalog;

    private MaxComputeStandIn(HttpServer server, OdpsCatalog catalog) {
        this.server = server;
        this.catalog = catalog;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path dir = Path.of(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/maxcompute-standin");
        MaxComputeStandIn standIn = start(port, dir);
        System.out.println("MaxCompute stand-in on http://127.0.0.1:" + standIn.port() + "/api, data in " + dir);
    }

    /** Starts on the loopback address; port 0 picks a free one. */
    public static MaxComputeStandIn start(int port, Path dataDir) throws IOException {
        Files.createDirectories(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        MaxComputeStandIn standIn = new MaxComputeStandIn(server, new OdpsCatalog(dataDir));
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        catalog.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Nothing here checks a signature or credential, so any request gets through; the
            // service rejects a request whose signature does not verify.
            Request request = new Request(exchange);
            Response response;
            try {
                response = route(request);
            } catch (OdpsCatalog.NotFound e) {
                response = error(request, 404, "NoSuchObject", e.getMessage());
            } catch (Exception e) {
                response = error(request, 400, "InvalidArgument", String.valueOf(e.getMessage()));
            }
            if (response == null) {
                System.err.println("stand-in: no answer for " + exchange.getRequestMethod() + " "
                        + exchange.getRequestURI());
                response = error(request, 404, "NoSuchObject", "Unknown call " + request.path);
            }
            response.send(exchange);
        }
    }

    private Response route(Request request) throws Exception {
        String path = request.path;
        if (path.equals("/api/logview/host")) {
            return Response.text(200, "http://" + request.header("Host"));
        }
        if (path.startsWith("/logview")) {
            // the page a logview link opens: the instance's state, its SQL and its result
            OdpsCatalog.Instance instance = catalog.instance(request.query.getOrDefault("i", ""));
            return Response.text(200, "Instance " + instance.id + "\nProject " + instance.project + "\nStatus "
                    + instance.status + " / " + instance.taskStatus + "\n\n" + instance.sql + "\n\n" + instance.result);
        }
        if (path.equals("/api/v1/projects")) {
            // OpenAPI ListProjects: the projects are the databases made so far, one page
            List<String> projects = new ArrayList<>();
            // Paging parameters in the query are ignored, so every project comes back in one page;
            // the service's ListProjects pages its list.
            try (var files = Files.list(catalog.dataDir)) {
                files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".db")).sorted()
                        .forEach(f -> projects.add("{\"name\":" + OdpsRestApi.json(f.substring(0, f.length() - 3)) + "}"));
            }
            return openApi("\"data\":{\"projects\":[" + String.join(",", projects) + "]}");
        }
        if (path.equals("/api/v1/maxAgent/quotaUsage")) {
            // OpenAPI ListMaxAgentQuotaUsage: pay-as-you-go, one row a project that ran SQL, one credit for
            // each statement (SET aside) of its finished SQL tasks; cost tasks run nothing and are free
            Map<String, Double> used = new java.util.TreeMap<>();
            for (OdpsCatalog.Instance instance : catalog.instances.values()) {
                if (!"Success".equals(instance.taskStatus) || instance.cost) continue;
                double statements = OdpsCatalog.splitStatements(instance.sql).stream()
                        .filter(st -> !st.toUpperCase(java.util.Locale.ROOT).startsWith("SET ")).count();
                used.merge(instance.project, statements, Double::sum);
            }
            List<String> rows = new ArrayList<>();
            used.forEach((project, credits) -> rows.add("{\"odpsSpecCode\":\"MaxAgentPostStandard\",\"usedCredits\":"
                    + credits + "}"));
            return openApi("\"data\":[" + String.join(",", rows) + "]");
        }
        if (path.equals("/api/storage/v2")) {
            return StorageApi.handle(catalog, request);
        }
        if (path.startsWith("/api/")) {
            path = path.substring(4);
        }
        return OdpsRestApi.handle(this, request, path);
    }

    /** The REST calls get the service's XML error, the tunnel and storage API calls its JSON one. */
    private static Response error(Request request, int status, String code, String message) {
        return request.path.startsWith("/api/") && !request.path.startsWith("/api/storage/")
                ? Response.error(status, code, message)
                : Response.json(status, "{\"Code\":\"" + code + "\",\"Message\":" + OdpsRestApi.json(message) + "}");
    }

    private static Response openApi(String fields) {
        String requestId = java.util.UUID.randomUUID().toString();
        return Response.json(200, "{\"requestId\":\"" + requestId + "\"," + fields + "}")
                .header("x-acs-request-id", requestId);
    }

    /** One parsed HTTP call. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                    query.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                this.body = in.readAllBytes();
            }
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        static String decode(String value) {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        }
    }

    /** One HTTP answer. */
    static final class Response {
        final int status;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            if (contentType != null) headers.put("Content-Type", contentType);
        }

        static Response xml(int status, String xml) {
            return new Response(status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml)
                    .getBytes(StandardCharsets.UTF_8), "application/xml");
        }

        static Response json(int status, String json) {
            return new Response(status, json.getBytes(StandardCharsets.UTF_8), "application/json");
        }

        static Response text(int status, String text) {
            return new Response(status, text.getBytes(StandardCharsets.UTF_8), "text/plain");
        }

        static Response error(int status, String code, String message) {
            return xml(status, "<Error><Code>" + code + "</Code><Message>" + Xml.escape(message)
                    + "</Message><RequestId>" + java.util.UUID.randomUUID() + "</RequestId></Error>");
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        void send(HttpExchange exchange) throws IOException {
            // metadata the SDK reads from headers: owner and times (now, unless the call set its own)
            String now = OdpsRestApi.httpDate(System.currentTimeMillis());
            headers.putIfAbsent("x-odps-owner", OdpsRestApi.OWNER);
            headers.putIfAbsent("x-odps-creation-time", now);
            headers.putIfAbsent("Last-Modified", now);
            headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            exchange.getResponseHeaders().set("x-odps-request-id", java.util.UUID.randomUUID().toString());
            boolean empty = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(status, empty ? -1 : body.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }
}
