/*
 * Stand-in for the DashScope realtime WebSocket that the voice relay reaches through the AIGC
 * settings' API URL (no speech model can run here). It is not a model: every event is computed
 * from what the client sent, in the OpenAI-realtime event shapes the relay reads.
 *
 * - GET /api-ws/v1/realtime?model=… upgrades to a WebSocket (RFC 6455, text frames) when it carries
 *   "Authorization: Bearer <key>"; otherwise 401. The first event is session.created.
 * - Given a key store (PKCS12, alias standin, password changeit, made at start by start.sh), it also
 *   stands in for the MaxCompute OpenAPI host: a connection that opens with TLS is the gateway's
 *   realtime WebSocket, GET /api/v1/ai/llm/realtime?model=… with the POP V3 signed handshake
 *   ("Authorization: ACS3-HMAC-SHA256 Credential=<AccessKey id>,…", x-acs-action Realtime; any
 *   signature is accepted, as by the MaxCompute stand-in), then the same events. Any other plain HTTP
 *   request is passed through to the MaxCompute stand-in's port, so the OpenAPI URL setting can point here.
 * - session.update merges the given session fields and answers session.updated with the whole session.
 * - conversation.item.create keeps a user message's text or a function_call_output; the audio of
 *   input_audio_buffer.append is counted, and input_audio_buffer.commit answers
 *   conversation.item.input_audio_transcription.completed naming the bytes received.
 * - response.create answers, from the last input:
 *   - a user line "call <tool> {json args}" naming a tool of the session: that function call
 *     (response.function_call_arguments.done);
 *   - a function_call_output: text carrying that output;
 *   - otherwise: text repeating the user's words with their count;
 *   as response.text.done (text only sessions) or response.audio_transcript.done, then response.done
 *   with usage (about four characters a token).
 *
 * Start (from the project root; the port defaults to 18083), then set the AIGC API URL to
 * http://127.0.0.1:<port>/api/v1:
 *   mvn -B -q -pl stubs compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
 *   java -cp stubs/target/classes:$(cat stubs/target/classpath.txt) com.mivelor.stubs.realtime.RealtimeStandIn [port]
 *       [key store .p12] [MaxCompute stand-in port]
 */
package com.mivelor.stubs.realtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class RealtimeStandIn implements AutoCloseable {

    public static final int DEFAULT_PORT = 18083;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final Pattern CALL_LINE = Pattern.compile("^\\s*call\\s+([\\w.\\-]+)\\s*(\\{.*})?\\s*$");

    private final ServerSocket server;
    private final SSLContext tls;
    private final int openApiPort;

    private RealtimeStandIn(ServerSocket server, SSLContext tls, int openApiPort) {
        this.server = server;
        this.tls = tls;
        this.openApiPort = openApiPort;
    }

    public static void main(String[] args) throws Exception {
        RealtimeStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                args.length > 1 ? Path.of(args[1]) : null, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("Realtime stand-in listening on http://127.0.0.1:" + standIn.port() + "/api/v1");
        // the accept loop runs on a daemon thread: keep the process alive for it
        Thread.currentThread().join();
    }

    /** Starts the stand-in on loopback; port 0 picks a free port. */
    public static RealtimeStandIn start(int port) throws IOException {
        RealtimeStandIn standIn = new RealtimeStandIn(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), null, 0);
        Thread.ofPlatform().daemon().name("realtime-stand-in").start(standIn::acceptLoop);
        return standIn;
    }

    /** Also the gateway's realtime WebSocket over TLS with the key store's key; plain HTTP passes to openApiPort. */
    public static RealtimeStandIn start(int port, Path keyStore, int openApiPort) throws Exception {
        if (keyStore == null) {
            return start(port);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        RealtimeStandIn standIn = new RealtimeStandIn(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), tls, openApiPort);
        Thread.ofPlatform().daemon().name("realtime-stand-in").start(standIn::acceptLoop);
        return standIn;
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread.ofVirtual().start(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---------------- one connection ----------------

    private static final class Conversation {
        final ObjectNode session = JSON.createObjectNode();
        String lastUserText = "";
        String lastToolOutput;
        long audioBytes;
    }

    private void serve(Socket plain) {
        try (plain) {
            InputStream in = plain.getInputStream();
            OutputStream out = plain.getOutputStream();
            int first = in.read();
            boolean signed = tls != null && first == 0x16;
            if (signed) {
                // a TLS ClientHello: the gateway's wss realtime route
                SSLSocket socket = (SSLSocket) tls.getSocketFactory()
                        .createSocket(plain, new ByteArrayInputStream(new byte[]{0x16}), true);
                socket.setUseClientMode(false);
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } else {
                in = new SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte) first}), in);
            }
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            Map<String, String> request = readRequest(in, head);
            String auth = request.getOrDefault("authorization", "");
            if (!signed && openApiPort > 0 && !request.getOrDefault("", "").startsWith("GET /api-ws/")) {
                passThrough(head.toByteArray(), in, out);
                return;
            }
            boolean accepted = signed
                    ? request.getOrDefault("", "").startsWith("GET /api/v1/ai/llm/realtime?")
                            && auth.matches("ACS3-HMAC-SHA256 Credential=[^,\\s]+,.*Signature=\\w+.*")
                            && "Realtime".equals(request.get("x-acs-action"))
                    : request.getOrDefault("", "").startsWith("GET /api-ws/v1/realtime") && auth.startsWith("Bearer ")
                            && !auth.substring(7).isBlank();
            // Any non-blank Bearer key is accepted, whereas the real service rejects an unknown
            // key.
            if (!accepted || !request.containsKey("sec-websocket-key")) {
                out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((request.get("sec-websocket-key") + WS_GUID).getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            Conversation conversation = new Conversation();
            Matcher model = Pattern.compile("[?&]model=([^& ]+)").matcher(request.get(""));
            conversation.session.put("model", model.find() ? model.group(1) : "");
            conversation.session.putArray("modalities").add("text").add("audio");
            send(out, event("session.created").set("session", conversation.session));
            DataInputStream frames = new DataInputStream(in);
            String text;
            while ((text = readText(frames, out)) != null) {
                handle(JSON.readTree(text), conversation, out);
            }
        } catch (Exception e) {
            // the connection is over
        }
    }

    private static void handle(JsonNode event, Conversation c, OutputStream out) throws IOException {
        switch (event.path("type").asText()) {
            case "session.update" -> {
                event.path("session").properties().forEach(e -> c.session.set(e.getKey(), e.getValue()));
                send(out, event("session.updated").set("session", c.session));
            }
            case "conversation.item.create" -> {
                JsonNode item = event.path("item");
                if ("function_call_output".equals(item.path("type").asText())) {
                    c.lastToolOutput = item.path("output").asText();
                } else {
                    StringBuilder sb = new StringBuilder();
                    item.path("content").forEach(part -> sb.append(part.path("text").asText("")));
                    c.lastUserText = sb.toString();
                    c.lastToolOutput = null;
                }
                send(out, event("conversation.item.created").set("item", item));
            }
            case "input_audio_buffer.append" -> c.audioBytes += Base64.getDecoder().decode(event.path("audio").asText("")).length;
            case "input_audio_buffer.commit" -> {
                c.lastUserText = "(" + c.audioBytes + " bytes of audio)";
                c.lastToolOutput = null;
                c.audioBytes = 0;
                // The real API answers a commit with input_audio_buffer.committed; this stub sends
                // only a transcription event naming the byte count.
                send(out, event("conversation.item.input_audio_transcription.completed").put("transcript", c.lastUserText));
            }
            // The event's own response options are ignored; the real API lets response.create
            // override session settings such as modalities for that one response.
            case "response.create" -> respond(c, out);
            // The real API nests the error's type and message in an error object; here message
            // sits at the top level.
            default -> send(out, event("error").put("message", "unsupported event: " + event.path("type").asText()));
        }
    }

    private static void respond(Conversation c, OutputStream out) throws IOException {
        String responseId = "resp_" + UUID.randomUUID().toString().substring(0, 8);
        send(out, event("response.created").put("response_id", responseId));
        Matcher call = CALL_LINE.matcher(c.lastUserText);
        String produced;
        if (c.lastToolOutput == null && call.matches() && declaresTool(c.session, call.group(1))) {
            produced = call.group(2) == null ? "{}" : call.group(2);
            send(out, event("response.function_call_arguments.done").put("response_id", responseId)
                    .put("call_id", "call_" + UUID.randomUUID().toString().substring(0, 8))
                    .put("name", call.group(1)).put("arguments", produced));
        } else {
            produced = c.lastToolOutput != null ? "Tool result: " + c.lastToolOutput
                    : "You said: " + c.lastUserText + " (" + c.lastUserText.trim().split("\\s+").length + " words)";
            c.lastToolOutput = null;
            boolean audio = false;
            for (JsonNode m : c.session.path("modalities")) {
                audio |= "audio".equals(m.asText().toLowerCase(Locale.ROOT));
            }
            // Only the final .done event goes out: the real API first streams deltas such as
            // response.text.delta, and with audio also sends the audio, not just its transcript.
            send(out, audio ? event("response.audio_transcript.done").put("response_id", responseId).put("transcript", produced)
                    : event("response.text.done").put("response_id", responseId).put("text", produced));
        }
        long in = (c.lastUserText.length() + 3) / 4;
        long outTokens = (produced.length() + 3) / 4;
        ObjectNode done = event("response.done");
        ObjectNode response = done.putObject("response");
        // Unlike the real response.done, no output items are listed, only id, status and usage.
        response.put("id", responseId).put("status", "completed");
        response.putObject("usage").put("input_tokens", in).put("output_tokens", outTokens).put("total_tokens", in + outTokens);
        send(out, done);
    }

    private static boolean declaresTool(JsonNode session, String name) {
        for (JsonNode tool : session.path("tools")) {
            if (name.equals(tool.path("name").asText())) {
                return true;
            }
        }
        return false;
    }

    private static ObjectNode event(String type) {
        ObjectNode node = JSON.createObjectNode();
        node.put("event_id", "event_" + UUID.randomUUID().toString().substring(0, 8));
        node.put("type", type);
        return node;
    }

    /** Sends the request head and the rest of the connection to the MaxCompute stand-in, and its answers back. */
    private void passThrough(byte[] head, InputStream in, OutputStream out) throws IOException {
        try (Socket openApi = new Socket(InetAddress.getLoopbackAddress(), openApiPort)) {
            OutputStream toOpenApi = openApi.getOutputStream();
            toOpenApi.write(head);
            Thread.ofVirtual().start(() -> {
                try {
                    in.transferTo(toOpenApi);
                    openApi.shutdownOutput();
                } catch (IOException e) {
                    // either side closed
                }
            });
            openApi.getInputStream().transferTo(out);
        }
    }

    // ---------------- HTTP upgrade and WebSocket frames ----------------

    /** Request line under key "", then the headers with lower-case names; the bytes read are copied to head. */
    private static Map<String, String> readRequest(InputStream in, ByteArrayOutputStream head) throws IOException {
        Map<String, String> request = new LinkedHashMap<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            if (b == '\n') {
                String text = line.toString(StandardCharsets.ISO_8859_1).trim();
                line.reset();
                if (text.isEmpty()) {
                    break;
                }
                int colon = text.indexOf(':');
                if (request.isEmpty()) {
                    request.put("", text);
                } else if (colon > 0) {
                    request.put(text.substring(0, colon).trim().toLowerCase(Locale.ROOT), text.substring(colon + 1).trim());
                }
            } else {
                line.write(b);
            }
        }
        return request;
    }

    /** The next whole text message; pings are answered, a close frame or end of stream gives null. */
    private static String readText(DataInputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int first = in.read();
            if (first < 0) {
                return null;
            }
            int second = in.readUnsignedByte();
            long length = second & 0x7f;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = new byte[4];
            // An unmasked client frame is read as is, although RFC 6455 has the server close the
            // connection on one.
            if ((second & 0x80) != 0) {
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            int opcode = first & 0x0f;
            if (opcode == 0x8) {
                writeFrame(out, 0x8, payload);
                return null;
            }
            if (opcode == 0x9) {
                writeFrame(out, 0xA, payload);
                continue;
            }
            if (opcode == 0x1 || opcode == 0x0) {
                message.write(payload);
                if ((first & 0x80) != 0) {
                    return message.toString(StandardCharsets.UTF_8);
                }
            }
        }
    }

    private static void send(OutputStream out, JsonNode event) throws IOException {
        writeFrame(out, 0x1, JSON.writeValueAsBytes(event));
    }

    private static synchronized void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xff);
        } else {
            frame.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) payload.length >> shift) & 0xff);
            }
        }
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
    }
}
