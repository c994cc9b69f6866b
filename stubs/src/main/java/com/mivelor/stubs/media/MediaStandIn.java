/*
 * Stand-in for the DashScope-style media APIs the AIGC studio and image/video generation reach through the
 * API URL of aigc_config and image_gen_config (no model can run here). Every output is made from the request:
 * - POST /api/v1/services/aigc/multimodal-generation/generation: messages → a PNG with the prompt's text drawn
 *   on it (drawn over the given image for an edit); input.text → a WAV whose tones follow the text (TTS);
 * - POST .../image-generation/generation and .../video-synthesis (async): a task id; GET /api/v1/tasks/{id}
 *   answers SUCCEEDED with the image, or an MP4 made by ffmpeg whose colour comes from the prompt;
 * - POST /api/v1/services/audio/music/generation: a WAV melody from the prompt and lyrics;
 * - POST /api/v1/services/audio/tts/customization: create_voice / delete_voice / list_voice, kept in memory;
 * - GET /api/v1/uploads?action=getPolicy and POST /oss: the temporary upload the voice enrollment uses;
 * - POST /compatible-mode/v1/chat/completions: the images of the user message are decoded (size, main colours,
 *   kind; no text is read from them). A JSON template in the request (a ```json block, else the last JSON object
 *   of the system message, else of the user text) comes back filled from them, from the objects of the user's
 *   JSON and from the sentences of the user text; without a template the images are described, else the user
 *   text comes back.
 * Outputs are served from GET /files/{id}.
 * Start (from the project root; the port defaults to 18083), then set the API URL to http://127.0.0.1:<port>:
 *   mvn -B -q -pl stubs compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
 *   java -cp stubs/target/classes:$(cat stubs/target/classpath.txt) com.mivelor.stubs.media.MediaStandIn [port]
 */
package com.mivelor.stubs.media;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class MediaStandIn {

    public static final int DEFAULT_PORT = 18083;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern TEMPLATE = Pattern.compile("```json\\s*(\\{.*?})\\s*```", Pattern.DOTALL);
    private static final int RATE = 16000;

    private record Stored(String type, byte[] bytes) {
    }

    private final Map<String, Stored> files = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> tasks = new ConcurrentHashMap<>();
    private final Map<String, String> voices = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;

    private MediaStandIn() {
    }

    public static void main(String[] args) {
        MediaStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Media stand-in listening on " + s.baseUrl());
    }

    /** Starts the stand-in on loopback; port 0 picks a free port. */
    public static MediaStandIn start(int port) {
        MediaStandIn s = new MediaStandIn();
        try {
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the media stand-in on port " + port, e);
        }
        s.base = "http://127.0.0.1:" + s.server.getAddress().getPort();
        s.server.createContext("/", s::handle);
        s.server.setExecutor(Executors.newCachedThreadPool());
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] raw = ex.getRequestBody().readAllBytes();
            try {
                if (path.startsWith("/files/")) {
                    Stored f = files.get(path.substring(7));
                    if (f == null) send(ex, 404, "text/plain", "no such file".getBytes());
                    else send(ex, 200, f.type(), f.bytes());
                } else if (path.equals("/api/v1/uploads") && query != null && query.contains("action=getPolicy")) {
                    ObjectNode data = JSON.createObjectNode();
                    data.put("upload_host", base + "/oss").put("upload_dir", "stand-in/" + UUID.randomUUID())
                            .put("oss_access_key_id", "stand-in").put("signature", "stand-in").put("policy", "stand-in")
                            .put("x_oss_object_acl", "private").put("x_oss_forbid_overwrite", "true");
                    ObjectNode root = JSON.createObjectNode();
                    root.set("data", data);
                    json(ex, root);
                } else if (path.equals("/oss")) {
                    // Any non-empty body gets 200 and nothing is kept, while OSS checks the policy
                    // signature and stores the object.
                    send(ex, raw.length > 0 ? 200 : 400, "text/plain", new byte[0]);
                } else if (path.startsWith("/api/v1/tasks/")) {
                    ObjectNode task = tasks.get(path.substring("/api/v1/tasks/".length()));
                    if (task == null) error(ex, 404, "InvalidParameter", "unknown task");
                    else json(ex, task);
                } else {
                    JsonNode body = JSON.readTree(raw);
                    if (path.endsWith("/chat/completions")) json(ex, chat(body));
                    else if (path.endsWith("/multimodal-generation/generation")) json(ex, multimodal(body));
                    else if (path.endsWith("/image-generation/generation")) json(ex, task(imageOutput(body)));
                    else if (path.endsWith("/video-synthesis")) json(ex, task(videoOutput(body)));
                    else if (path.endsWith("/music/generation")) json(ex, music(body));
                    else if (path.endsWith("/tts/customization")) json(ex, customization(body));
                    else error(ex, 404, "NotFound", "No such endpoint: " + path);
                }
            } catch (Exception e) {
                error(ex, 400, "InvalidParameter", String.valueOf(e.getMessage()));
            }
        }
    }

    // ---- generation ----

    private ObjectNode multimodal(JsonNode body) throws IOException {
        JsonNode input = body.path("input");
        if (input.has("text")) {
            ObjectNode out = JSON.createObjectNode();
            out.putObject("output").putObject("audio").put("url", store("audio/wav", tones(input.path("text").asText(), 0.08)));
            return out;
        }
        ObjectNode root = JSON.createObjectNode();
        root.set("output", imageOutput(body));
        root.put("request_id", UUID.randomUUID().toString());
        return root;
    }

    /** The prompt's text drawn on an image; over the given image when the request carries one. */
    private ObjectNode imageOutput(JsonNode body) throws IOException {
        StringBuilder prompt = new StringBuilder();
        BufferedImage img = null;
        for (JsonNode m : body.path("input").path("messages")) {
            for (JsonNode c : m.path("content")) {
                if (c.has("text")) prompt.append(c.path("text").asText());
                if (c.has("image") && img == null) img = decodeImage(c.path("image").asText());
            }
        }
        if (prompt.isEmpty()) prompt.append(body.path("input").path("prompt").asText(""));
        String text = prompt.toString();
        if (img == null) {
            img = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(colour(text));
            g.fillRect(0, 0, 512, 512);
            g.dispose();
        }
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        int y = 40;
        for (int i = 0; i < text.length() && y < img.getHeight(); i += 32, y += 28) {
            g.drawString(text.substring(i, Math.min(text.length(), i + 32)), 16, y);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ObjectNode output = JSON.createObjectNode();
        ArrayNode content = output.putArray("choices").addObject().putObject("message").putArray("content");
        content.addObject().put("image", store("image/png", png.toByteArray()));
        output.put("actual_prompt", text);
        return output;
    }

    /** A two-second MP4 whose colour and tone come from the prompt, made with ffmpeg. */
    private ObjectNode videoOutput(JsonNode body) throws Exception {
        String prompt = body.path("input").path("prompt").asText("");
        Color c = colour(prompt);
        Path out = Files.createTempFile("media-stand-in-", ".mp4");
        try {
            Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
                    "-f", "lavfi", "-i", String.format("color=c=0x%02x%02x%02x:s=320x240:d=2", c.getRed(), c.getGreen(), c.getBlue()),
                    "-f", "lavfi", "-i", "sine=frequency=" + (220 + Math.floorMod(prompt.hashCode(), 440)) + ":duration=2",
                    "-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", out.toString())
                    .redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg: " + log);
            ObjectNode output = JSON.createObjectNode();
            output.put("video_url", store("video/mp4", Files.readAllBytes(out)));
            return output;
        } finally {
            Files.deleteIfExists(out);
        }
    }

    private ObjectNode music(JsonNode body) {
        JsonNode input = body.path("input");
        String text = input.path("prompt").asText("") + " " + input.path("lyrics").asText("");
        byte[] wav = tones(text, 0.12);
        ObjectNode root = JSON.createObjectNode();
        ObjectNode output = root.putObject("output");
        output.putObject("audio").put("url", store("audio/wav", wav));
        output.putObject("extra_info").put("lyrics", input.path("lyrics").asText("")).put("sample_rate", RATE).put("channels", 1);
        root.putObject("usage").put("duration", (wav.length - 44) / 2.0 / RATE);
        return root;
    }

    /** A task that already succeeded; polling it answers the output. */
    private ObjectNode task(ObjectNode output) {
        // The first poll already answers SUCCEEDED; the service reports PENDING or RUNNING until
        // the work is done, so client polling loops end on their first request here.
        String id = UUID.randomUUID().toString();
        ObjectNode done = JSON.createObjectNode();
        ObjectNode o = done.putObject("output");
        o.put("task_id", id).put("task_status", "SUCCEEDED");
        o.setAll(output);
        tasks.put(id, done);
        ObjectNode root = JSON.createObjectNode();
        root.putObject("output").put("task_id", id).put("task_status", "PENDING");
        return root;
    }

    private ObjectNode customization(JsonNode body) {
        JsonNode input = body.path("input");
        ObjectNode root = JSON.createObjectNode();
        ObjectNode output = root.putObject("output");
        switch (input.path("action").asText()) {
            case "create_voice" -> {
                // Only an empty url is refused; the recording is never fetched, while the service
                // enrolls the voice from that audio and fails on a bad one.
                if (input.path("url").asText("").isEmpty()) throw new IllegalArgumentException("url is required");
                String id = input.path("target_model").asText() + "-" + input.path("prefix").asText() + "-"
                        + UUID.randomUUID().toString().substring(0, 8);
                voices.put(id, input.path("url").asText());
                output.put("voice_id", id);
            }
            case "delete_voice" -> voices.remove(input.path("voice_id").asText());
            case "list_voice" -> {
                ArrayNode list = output.putArray("voice_list");
                voices.keySet().stream().filter(v -> v.contains("-" + input.path("prefix").asText() + "-"))
                        .skip((long) input.path("page_index").asInt() * input.path("page_size").asInt(10))
                        .limit(input.path("page_size").asInt(10)).forEach(v -> list.addObject().put("voice_id", v));
            }
            default -> throw new IllegalArgumentException("unknown action");
        }
        return root;
    }

    // ---- chat ----

    /** What the stand-in reads from one image: its size, its main colours (with their shares) and its kind. */
    private record Look(int width, int height, List<Color> colours, List<Double> shares, List<String> kinds) {
        String describe() {
            StringBuilder sb = new StringBuilder(width + "x" + height + " "
                    + (width > height ? "landscape" : width < height ? "portrait" : "square") + " image, mainly ");
            for (int i = 0; i < colours.size(); i++) {
                sb.append(i == 0 ? "" : i == 1 ? ", also " : ", ").append(name(colours.get(i))).append(" (")
                        .append(hex(colours.get(i))).append(", ").append(Math.round(shares.get(i) * 100)).append("%)");
            }
            return sb.append("; looks like ").append(kinds.get(0)).append("; no readable text").toString();
        }
    }

    /**
     * Answers from the images the user message carries, decoded (size, main colours), and from its text. A JSON
     * template in the request (a ```json block, else the last JSON object of the system message, else of the user
     * text) is filled; otherwise the images are described, or the user text comes back.
     */
    private ObjectNode chat(JsonNode body) throws IOException {
        String system = "";
        String user = "";
        List<Look> looks = new ArrayList<>();
        for (JsonNode m : body.path("messages")) {
            String text = m.path("content").isArray() ? textBlocks(m.path("content")) : m.path("content").asText("");
            if ("system".equals(m.path("role").asText())) system = text;
            if (!"user".equals(m.path("role").asText())) continue;
            user = text;
            looks.clear();
            for (JsonNode c : m.path("content")) {
                String url = c.has("image_url") ? c.path("image_url").path("url").asText() : c.path("image").asText("");
                BufferedImage img = url.startsWith("http") ? ImageIO.read(java.net.URI.create(url).toURL()) : decodeImage(url);
                if (img != null) looks.add(look(img));
            }
        }
        List<String> parts = new ArrayList<>();
        for (String s : user.split("(?<=[。！？.!?])\\s*|\\n+")) if (!s.isBlank()) parts.add(s.trim());
        if (parts.isEmpty()) parts.add(user);
        List<JsonNode> userJson = jsonValues(user);
        Matcher m = TEMPLATE.matcher(system + "\n" + user);
        JsonNode template = m.find() ? JSON.readTree(m.group(1)) : null;
        if (template == null) template = last(jsonValues(system));
        if (template == null && !looks.isEmpty()) template = last(userJson);
        List<String> described = new ArrayList<>();
        for (int i = 0; i < looks.size(); i++) described.add((looks.size() > 1 ? "Image " + (i + 1) + ": " : "") + looks.get(i).describe());
        String content;
        if (template != null) {
            List<JsonNode> records = new ArrayList<>();
            for (JsonNode v : userJson) if (v != template) collect(v, records);
            content = JSON.writeValueAsString(fill(template, null, new Context(looks, described, parts, records), 0, null));
        } else {
            content = looks.isEmpty() ? user : String.join("\n", described);
        }
        ObjectNode root = JSON.createObjectNode();
        ArrayNode choices = root.putArray("choices");
        ObjectNode choice = choices.addObject();
        choice.putObject("message").put("role", "assistant").put("content", content);
        choice.put("finish_reason", "stop");
        // Tokens are estimated, not counted by a tokenizer as the service does: half the
        // characters plus one, and 256 per image; e.g. 300 characters and one image give 150 + 1 +
        // 256 = 407.
        int in = (system.length() + user.length()) / 2 + 1 + 256 * looks.size();
        int out = content.length() / 2 + 1;
        root.putObject("usage").put("prompt_tokens", in).put("completion_tokens", out).put("total_tokens", in + out);
        return root;
    }

    private record Context(List<Look> looks, List<String> described, List<String> parts, List<JsonNode> records) {
    }

    /**
     * Fills a template by its keys: "a | b" strings take the alternative that fits the image, single words stay,
     * colour strings ("#RRGGBB") take the image's colours, "ocr" the text read (none); other strings the image's
     * description, else sentence i of the user text. An array of objects holds one element per object of the
     * request's JSON that has one of the element's keys (keeping its values, its "text" tidied), else one per
     * sentence; other arrays one element per main colour (images) or sentence.
     */
    private static JsonNode fill(JsonNode template, String key, Context ctx, int i, JsonNode record) {
        String k = key == null ? "" : key.toLowerCase(java.util.Locale.ROOT);
        if (record != null && record.has(key)) {
            JsonNode v = record.get(key);
            return "text".equals(k) && v.isTextual() ? JSON.getNodeFactory().textNode(tidy(v.asText())) : v;
        }
        if (template.isObject()) {
            ObjectNode o = JSON.createObjectNode();
            template.fields().forEachRemaining(e -> o.set(e.getKey(), fill(e.getValue(), e.getKey(), ctx, i, record)));
            return o;
        }
        if (template.isArray()) {
            ArrayNode a = JSON.createArrayNode();
            JsonNode element = template.size() > 0 ? template.get(0) : JSON.getNodeFactory().textNode("");
            List<JsonNode> matching = new ArrayList<>();
            if (element.isObject()) {
                for (JsonNode r : ctx.records()) {
                    if (java.util.stream.StreamSupport.stream(((Iterable<String>) element::fieldNames).spliterator(), false).anyMatch(r::has)) matching.add(r);
                }
            }
            boolean colours = !ctx.looks().isEmpty() && !element.isObject();
            int n = !matching.isEmpty() ? matching.size() : colours ? ctx.looks().get(0).colours().size() : ctx.parts().size();
            for (int j = 0; j < n; j++) a.add(fill(element, key, ctx, j, matching.isEmpty() ? null : matching.get(j)));
            return a;
        }
        if (!template.isTextual()) return template;
        String t = template.asText();
        Look look = ctx.looks().isEmpty() ? null : ctx.looks().get(0);
        if (t.contains("|")) {
            List<String> options = new ArrayList<>();
            for (String o : t.substring(t.lastIndexOf('：') + 1).split("\\|")) options.add(o.trim());
            for (String kind : look == null ? List.<String>of() : look.kinds()) if (options.contains(kind)) return JSON.getNodeFactory().textNode(kind);
            return JSON.getNodeFactory().textNode(options.get(0));
        }
        if (t.matches("[A-Za-z_]+")) return template;
        if (look != null && (t.startsWith("#") || k.contains("colo") || k.contains("palette"))) {
            return JSON.getNodeFactory().textNode(hex(look.colours().get(Math.min(i, look.colours().size() - 1))));
        }
        if (look != null && k.contains("ocr")) return JSON.getNodeFactory().textNode("");
        if (look != null && k.contains("subject")) {
            return JSON.getNodeFactory().textNode(name(look.colours().get(Math.min(i, look.colours().size() - 1))) + " area");
        }
        if (look != null) return JSON.getNodeFactory().textNode(String.join("\n", ctx.described()));
        return JSON.getNodeFactory().textNode(ctx.parts().get(Math.min(i, ctx.parts().size() - 1)));
    }

    /** The JSON objects and arrays standing in the text, in order (nested ones inside them not listed apart). */
    private static List<JsonNode> jsonValues(String text) {
        List<JsonNode> values = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '{' && c != '[') continue;
            try (com.fasterxml.jackson.core.JsonParser p = JSON.getFactory().createParser(text.substring(i))) {
                JsonNode v = JSON.readTree(p);
                if (v != null && v.isContainerNode() && !v.isEmpty()) {
                    values.add(v);
                    i += (int) p.currentLocation().getCharOffset() - 1;
                }
            } catch (IOException e) {
                // not JSON from here
            }
        }
        return values;
    }

    private static JsonNode last(List<JsonNode> values) {
        for (int i = values.size() - 1; i >= 0; i--) if (values.get(i).isObject()) return values.get(i);
        return null;
    }

    private static void collect(JsonNode node, List<JsonNode> out) {
        if (node.isObject()) out.add(node);
        for (JsonNode child : node) if (child.isContainerNode()) collect(child, out);
    }

    /** A text tidied as a copy edit: spaces collapsed, first letter capitalised, a closing full stop. */
    private static String tidy(String text) {
        String t = text.trim().replaceAll("\\s+", " ");
        if (t.isEmpty()) return t;
        t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
        return t.matches(".*[.!?。！？]$") ? t : t + (t.codePoints().anyMatch(c -> c > 0x2e80) ? "。" : ".");
    }

    /** Samples the image on a grid, buckets the colours (4 levels a channel) and keeps the buckets over 5%. */
    private static Look look(BufferedImage img) {
        Map<Integer, long[]> buckets = new java.util.HashMap<>();
        int step = Math.max(1, Math.max(img.getWidth(), img.getHeight()) / 128);
        long total = 0;
        for (int y = 0; y < img.getHeight(); y += step) {
            for (int x = 0; x < img.getWidth(); x += step) {
                int rgb = img.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                long[] sum = buckets.computeIfAbsent((r >> 6) << 4 | (g >> 6) << 2 | (b >> 6), q -> new long[4]);
                sum[0] += r;
                sum[1] += g;
                sum[2] += b;
                sum[3]++;
                total++;
            }
        }
        List<long[]> top = new ArrayList<>(buckets.values());
        top.sort((p, q) -> Long.compare(q[3], p[3]));
        List<Color> colours = new ArrayList<>();
        List<Double> shares = new ArrayList<>();
        double covered = 0;
        for (long[] s : top.subList(0, Math.min(3, top.size()))) {
            if (!colours.isEmpty() && s[3] < total / 20) break;
            colours.add(new Color((int) (s[0] / s[3]), (int) (s[1] / s[3]), (int) (s[2] / s[3])));
            shares.add(s[3] / (double) total);
            covered += s[3] / (double) total;
        }
        List<String> kinds = shares.get(0) > 0.9 ? List.of("background", "illustration")
                : covered > 0.85 ? List.of("illustration", "diagram") : List.of("photo", "illustration");
        return new Look(img.getWidth(), img.getHeight(), colours, shares, kinds);
    }

    private static String hex(Color c) {
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    /** The nearest of a few plain colour names. */
    private static String name(Color c) {
        String[] names = {"black", "white", "grey", "red", "orange", "yellow", "green", "cyan", "blue", "navy", "purple", "pink", "brown"};
        int[] rgb = {0x000000, 0xffffff, 0x808080, 0xd03030, 0xf09030, 0xf0e040, 0x40a040, 0x40c0d0, 0x3050d0, 0x203068, 0x8040a0, 0xf0a0c0, 0x805030};
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < rgb.length; i++) {
            double d = Math.pow(c.getRed() - (rgb[i] >> 16), 2) + Math.pow(c.getGreen() - (rgb[i] >> 8 & 0xff), 2)
                    + Math.pow(c.getBlue() - (rgb[i] & 0xff), 2);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return names[best];
    }

    private static String textBlocks(JsonNode content) {
        StringBuilder sb = new StringBuilder();
        for (JsonNode b : content) if (b.has("text")) sb.append(b.path("text").asText());
        return sb.toString();
    }

    // ---- helpers ----

    private String store(String type, byte[] bytes) {
        // Outputs stay in memory until the process ends and never expire, unlike the service's
        // result links, which are temporary.
        String id = UUID.randomUUID().toString();
        files.put(id, new Stored(type, bytes));
        return base + "/files/" + id;
    }

    private static Color colour(String text) {
        int h = text.hashCode();
        return new Color(64 + ((h >> 16) & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + (h & 0x7f));
    }

    private static BufferedImage decodeImage(String dataUrl) throws IOException {
        int comma = dataUrl.indexOf(',');
        if (!dataUrl.startsWith("data:") || comma < 0) return null;
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(dataUrl.substring(comma + 1))));
        if (src == null) return null;
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.createGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** 16 kHz mono PCM WAV: one tone per character, its pitch from the code point. */
    static byte[] tones(String text, double secondsPerChar) {
        String t = text == null || text.isBlank() ? " " : text;
        int perChar = (int) (RATE * secondsPerChar);
        int samples = perChar * t.length();
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            int cp = t.charAt(i / perChar);
            double f = Character.isWhitespace(cp) ? 0 : 200 + (cp % 600);
            b.putShort((short) (Math.sin(2 * Math.PI * f * i / RATE) * 8000));
        }
        return b.array();
    }

    private static void json(HttpExchange ex, JsonNode node) throws IOException {
        send(ex, 200, "application/json", JSON.writeValueAsBytes(node));
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        ObjectNode e = JSON.createObjectNode();
        e.put("code", code).put("message", message).put("request_id", UUID.randomUUID().toString());
        send(ex, status, "application/json", JSON.writeValueAsBytes(e));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }
}
