/*
 * Stand-in for the PyPI package index that the UDF studio's pip downloads from (no index on the
 * internet can be had here). It is a PEP 503 "simple" index over one local folder of real wheel
 * files: nothing is made up, each page lists the wheels the folder holds.
 *
 * - GET /simple/<project>/: an HTML page linking every wheel in the folder whose distribution name
 *   normalizes to <project>, each link carrying the file's sha256; none gives 404 (pip then reports
 *   "No matching distribution").
 * - GET /files/<wheel>: the wheel file itself.
 *
 * Start (from the project root; the port defaults to 18086), then run the server with
 * --maxquery.udf.python.pypi.index-url=http://127.0.0.1:<port>/simple/ --maxquery.udf.python.pypi.trusted-host=127.0.0.1:
 *   java -cp "$CP" com.mivelor.stubs.pypi.PyPiStandIn [port] [wheel folder]
 */
package com.mivelor.stubs.pypi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public final class PyPiStandIn {

    private final HttpServer server;
    private final Path folder;

    private PyPiStandIn(HttpServer server, Path folder) {
        this.server = server;
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18086;
        Path folder = Path.of(args.length > 1 ? args[1] : ".");
        PyPiStandIn standIn = start(port, folder);
        System.out.println("PyPI stand-in on http://127.0.0.1:" + standIn.port() + "/simple/, wheels from " + folder);
    }

    /** Starts on the loopback address; port 0 picks a free one. */
    public static PyPiStandIn start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        PyPiStandIn standIn = new PyPiStandIn(server, folder.toAbsolutePath().normalize());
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
            if (path.startsWith("/simple/")) {
                // An unnormalized project name is matched here directly, while PyPI answers it
                // with a redirect to the normalized URL.
                String project = normalize(path.substring("/simple/".length()).replace("/", ""));
                StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><body>\n");
                List<Path> wheels = wheels().stream()
                        .filter(w -> normalize(w.getFileName().toString().split("-")[0]).equals(project)).toList();
                for (Path w : wheels) {
                    String name = w.getFileName().toString();
                    html.append("<a href=\"/files/").append(name).append("#sha256=").append(sha256(w)).append("\">")
                            .append(name).append("</a><br>\n");
                }
                send(exchange, wheels.isEmpty() ? 404 : 200, "text/html", html.append("</body></html>\n")
                        .toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                for (Path w : wheels()) {
                    if (w.getFileName().toString().equals(name)) {
                        send(exchange, 200, "application/octet-stream", Files.readAllBytes(w));
                        return;
                    }
                }
            }
            send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** PEP 503 name normalization: runs of -, _ and . become one -, lower case. */
    private static String normalize(String name) {
        return name.replaceAll("[-_.]+", "-").toLowerCase(Locale.ROOT);
    }

    private List<Path> wheels() throws IOException {
        try (Stream<Path> s = Files.list(folder)) {
            // Only wheels are listed; the real PyPI index also lists source archives, so a project
            // with only an sdist gets 404 here.
            return s.filter(p -> p.getFileName().toString().endsWith(".whl")).sorted().toList();
        }
    }

    private static String sha256(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
