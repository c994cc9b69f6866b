/*
 * Stand-in for the OpenAI-compatible LLM endpoint that the server reaches through its ai_config
 * row (no model can run here). It is not a model: every answer is computed from the request.
 *
 * - POST .../chat/completions, plain JSON or SSE ("stream": true, ending in "data: [DONE]"),
 *   always with usage counts; trailing system messages (the server's per-request tail) are passed
 *   over, so "the last message" below is the last one before them:
 *   - the last message is a user message with a line "call <tool> {json args}" naming one of the
 *     request's tools: the answer is that tool call (one per such line);
 *   - the request asks for a plan (its prompt shows a "steps" example with "description" and
 *     "tool"): a JSON plan drafted from the goal of the user message, one step per "call <tool>"
 *     line naming that tool, else one step per sentence naming the listed tool closest to it;
 *   - the last message is a tool result (or the model is asked again after calling tools): the
 *     calls of the user's lines not made yet, if any; else
 *     the request's finishing tool (one named finish or complete, else a tool whose "action" may be
 *     complete or finish) called with that result (its other required fields filled from the
 *     result and their schema, an expectedVersion no result carried first read through its read
 *     action; after a failed finishing call, with the next allowed value), and
 *     text carrying the result when none is offered or a finishing call has succeeded;
 *   - otherwise: text built from the last user message (and the images it carries).
 * - POST .../embeddings (OpenAI shape) and the DashScope text-embedding and text-rerank paths:
 *   hashed bag-of-words vectors of the input, and cosine scores between them.
 *
 * Start (from the project root; the port defaults to 18081), then set the ai_config API URL to
 * http://127.0.0.1:<port>/v1:
 *   mvn -B -q -pl stubs compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
 *   java -cp stubs/target/classes:$(cat stubs/target/classpath.txt) com.mivelor.stubs.llm.LlmStandIn [port]
 */
package com.mivelor.stubs.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LlmStandIn {

    public static final int DEFAULT_PORT = 18081;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern CALL_LINE = Pattern.compile("(?m)^\\s*call\\s+([\\w.\\-]+)\\s*(\\{.*})?\\s*$");
    private static final Pattern PLAN_EXAMPLE = Pattern.compile("\"steps\"\\s*:\\s*\\[\\s*\\{\"description\"[^}]*\"tool\"");
    private static final int DASHSCOPE_DEFAULT_DIMENSION = 1024;
    private static final int OPENAI_DEFAULT_DIMENSION = 1536;

    private LlmStandIn() {
    }

    public static void main(String[] args) {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("LLM stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    /** Starts the stand-in on loopback; port 0 picks a free port. */
    public static HttpServer start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", LlmStandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the LLM stand-in on port " + port, e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendError(exchange, 405, "method_not_allowed", "Only POST is served");
                return;
            }
            JsonNode body;
            try {
                body = JSON.readTree(exchange.getRequestBody());
            } catch (IOException e) {
                sendError(exchange, 400, "invalid_request_error", "Body is not JSON: " + e.getMessage());
                return;
            }
            if (body == null || !body.isObject()) {
                sendError(exchange, 400, "invalid_request_error", "Body must be a JSON object");
            } else if (path.endsWith("/chat/completions")) {
                chat(exchange, body);
            } else if (path.endsWith("/text-embedding/text-embedding")) {
                sendJson(exchange, dashScopeEmbeddings(body));
            } else if (path.endsWith("/text-rerank/text-rerank")) {
                sendJson(exchange, dashScopeRerank(body));
            } else if (path.endsWith("/embeddings")) {
                sendJson(exchange, openAiEmbeddings(body));
            } else {
                sendError(exchange, 404, "not_found", "No such endpoint: " + path);
            }
        }
    }

    // ---- chat completions ----

    private record ToolCall(String id, String name, String arguments) {
    }

    private record Answer(String content, List<ToolCall> toolCalls) {
        String finishReason() {
            // Only "stop" or "tool_calls" can come back. max_tokens is never read, so the "length"
            // reason the OpenAI API gives for a cut-off answer never appears here.
            return toolCalls.isEmpty() ? "stop" : "tool_calls";
        }
    }

    private static void chat(HttpExchange exchange, JsonNode body) throws IOException {
        JsonNode messages = body.path("messages");
        if (!messages.isArray() || messages.isEmpty()) {
            sendError(exchange, 400, "invalid_request_error", "messages must be a non-empty array");
            return;
        }
        // tool_choice, n and temperature are never read. A call can come back even when
        // tool_choice is "none", and there is always exactly one choice, whereas the OpenAI API
        // honours all three.
        Answer answer = answer(messages, body.path("tools"));
        // The requested model name is echoed as sent, whereas the OpenAI API may report the
        // resolved model it ran.
        String model = body.path("model").asText("stand-in");
        // Counts are estimated at four characters per token, whereas the OpenAI API counts with
        // the model's tokenizer.
        int promptTokens = tokens(messages.toString()) + tokens(body.path("tools").toString());
        int completionTokens = tokens(answer.content());
        for (ToolCall call : answer.toolCalls()) {
            completionTokens += tokens(call.name()) + tokens(call.arguments());
        }
        ObjectNode usage = JSON.createObjectNode();
        usage.put("prompt_tokens", promptTokens);
        usage.put("completion_tokens", completionTokens);
        usage.put("total_tokens", promptTokens + completionTokens);
        // Cached and reasoning token counts are always 0 here, unlike the OpenAI API, which
        // reports real values.
        usage.putObject("prompt_tokens_details").put("cached_tokens", 0);
        usage.putObject("completion_tokens_details").put("reasoning_tokens", 0);
        String id = "chatcmpl-" + UUID.randomUUID();
        if (body.path("stream").asBoolean(false)) {
            stream(exchange, id, model, answer, usage);
        } else {
            ObjectNode root = envelope(id, model, "chat.completion");
            ObjectNode choice = root.putArray("choices").addObject();
            choice.put("index", 0);
            ObjectNode message = choice.putObject("message");
            message.put("role", "assistant");
            if (answer.toolCalls().isEmpty()) {
                message.put("content", answer.content());
            } else {
                message.putNull("content");
                ArrayNode calls = message.putArray("tool_calls");
                for (ToolCall call : answer.toolCalls()) {
                    ObjectNode node = calls.addObject();
                    node.put("id", call.id());
                    node.put("type", "function");
                    node.putObject("function").put("name", call.name()).put("arguments", call.arguments());
                }
            }
            choice.put("finish_reason", answer.finishReason());
            root.set("usage", usage);
            sendJson(exchange, root);
        }
    }

    private static Answer answer(JsonNode messages, JsonNode tools) {
        List<String> toolNames = new ArrayList<>();
        for (JsonNode tool : tools) {
            toolNames.add(tool.path("function").path("name").asText(""));
        }
        // A per-request system tail may follow the conversation; the last other message decides.
        int end = messages.size() - 1;
        while (end > 0 && "system".equals(messages.get(end).path("role").asText())) {
            end--;
        }
        JsonNode last = messages.get(end);
        JsonNode user = null;
        int userIndex = end;
        for (; userIndex >= 0 && user == null; userIndex--) {
            if ("user".equals(messages.get(userIndex).path("role").asText())) {
                user = messages.get(userIndex);
            }
        }
        String userText = user == null ? "" : text(user.path("content"));
        List<ToolCall> calls = new ArrayList<>();
        Matcher matcher = CALL_LINE.matcher(userText);
        while (matcher.find()) {
            if (toolNames.contains(matcher.group(1))) {
                calls.add(new ToolCall(callId(), matcher.group(1), arguments(matcher.group(2))));
            }
        }
        boolean called = false;
        for (int i = userIndex + 2; i <= end; i++) {
            called |= messages.get(i).has("tool_calls");
        }
        if ("tool".equals(last.path("role").asText()) || last != user && called) {
            return afterToolResult(messages, userIndex + 1, end, tools, calls);
        }
        if (last == user && !calls.isEmpty()) {
            return new Answer("", calls);
        }
        String system = messages.get(0).path("role").asText().equals("system") ? text(messages.get(0).path("content")) : "";
        if (last == user && PLAN_EXAMPLE.matcher(system + userText).find()) {
            return new Answer(plan(userText, system), List.of());
        }
        List<String> images = user == null ? List.of() : images(user.path("content"));
        StringBuilder reply = new StringBuilder();
        if (!images.isEmpty()) {
            reply.append("I see ").append(images.size()).append(images.size() == 1 ? " image: " : " images: ")
                    .append(String.join("; ", images)).append(". ");
        }
        reply.append("You said: ").append(userText);
        return new Answer(reply.toString(), List.of());
    }

    /** Text of a message content: a string, or the text blocks of a content array. */
    private static String text(JsonNode content) {
        if (content.isArray()) {
            StringBuilder text = new StringBuilder();
            for (JsonNode block : content) {
                if (block.has("text")) {
                    text.append(text.isEmpty() ? "" : "\n").append(block.path("text").asText());
                }
            }
            return text.toString();
        }
        return content.isNull() || content.isMissingNode() ? "" : content.asText();
    }

    /** Describes each image block: its media type and decoded size for data URLs, else its URL. */
    private static List<String> images(JsonNode content) {
        List<String> images = new ArrayList<>();
        for (JsonNode block : content.isArray() ? content : JSON.createArrayNode()) {
            if (!"image_url".equals(block.path("type").asText())) {
                continue;
            }
            String url = block.path("image_url").path("url").asText("");
            int comma = url.indexOf(',');
            if (url.startsWith("data:") && comma > 0) {
                String mediaType = url.substring(5, comma).replace(";base64", "");
                int bytes = url.length() - comma - 1;
                images.add(mediaType + ", " + (bytes * 3 / 4 - (url.endsWith("==") ? 2 : url.endsWith("=") ? 1 : 0)) + " bytes");
            } else {
                images.add(url);
            }
        }
        return images;
    }

    /**
     * After a tool result (messages from..end since the user message): the user's calls not made yet; else the
     * finishing tool with the result; else, or once a finishing call has succeeded, text carrying the result.
     */
    private static Answer afterToolResult(JsonNode messages, int from, int end, JsonNode tools, List<ToolCall> asked) {
        String result = "";
        List<JsonNode> made = new ArrayList<>();
        for (int i = from; i <= end; i++) {
            messages.get(i).path("tool_calls").forEach(call -> made.add(call.path("function")));
            if ("tool".equals(messages.get(i).path("role").asText())) result = text(messages.get(i).path("content"));
        }
        String text = "Tool result: " + result;
        if (made.size() < asked.size()) {
            return new Answer("", asked.subList(made.size(), asked.size()));
        }
        JsonNode finish = null;
        String action = null;
        for (JsonNode tool : tools) {
            JsonNode function = tool.path("function");
            if (finish == null && function.path("name").asText().matches("(?i)finish|complete")) {
                finish = function;
            }
        }
        for (JsonNode tool : tools) {
            for (JsonNode value : tool.path("function").path("parameters").path("properties").path("action").path("enum")) {
                if (finish == null && value.asText().matches("(?i)finish|complete")) {
                    finish = tool.path("function");
                    action = value.asText();
                }
            }
        }
        int tries = 0;
        for (JsonNode call : made) {
            boolean finishing = finish != null && finish.path("name").asText().equals(call.path("name").asText())
                    && (action == null || call.path("arguments").asText().contains("\"" + action + "\""));
            tries += finishing ? 1 : 0;
        }
        // A failed call's output begins with an error word or code ("Error", "revision_conflict:") or is {"success":false}.
        boolean failed = result.matches("(?s)\\s*(?:[Ee]rror\\b|[A-Za-z]+_[A-Za-z_]+:|\\{[^{]*\"(?:success\"\\s*:\\s*false|error\")).*");
        if (finish == null || tries > 0 && !failed || tries >= 3) {
            return new Answer(text, List.of());
        }
        List<JsonNode> found = new ArrayList<>();
        for (int i = from; i <= end; i++) {
            if ("tool".equals(messages.get(i).path("role").asText())) found.addAll(jsonIn(text(messages.get(i).path("content"))));
        }
        // A finishing action taking an expectedVersion that no result carried reads one first, as the tool's refusal asks.
        boolean seen = !finish.path("parameters").path("properties").has("expectedVersion");
        for (JsonNode value : found) seen |= numberField(value, "version") != null;
        for (JsonNode call : made) seen |= call.path("arguments").asText().contains("\"read\"");
        if (!seen && finish.path("parameters").path("properties").path("action").path("enum").toString().contains("\"read\"")) {
            return new Answer("", List.of(new ToolCall(callId(), finish.path("name").asText(), "{\"action\":\"read\"}")));
        }
        return new Answer("", List.of(new ToolCall(callId(), finish.path("name").asText(),
                finishArguments(finish, action, text, found, tries))));
    }

    /**
     * Fills the finishing tool's required parameters (with an action, also those its "then" requires): strings carry
     * the text, or for an enum the value at the try's place (values meaning no change or done first), numbers the
     * latest result's field ending with the same last word (e.g. expectedVersion from documentVersion), flags are true.
     */
    private static String finishArguments(JsonNode finish, String action, String text, List<JsonNode> found, int tries) {
        ObjectNode args = JSON.createObjectNode();
        JsonNode parameters = finish.path("parameters");
        JsonNode properties = parameters.path("properties");
        List<String> required = new ArrayList<>();
        parameters.path("required").forEach(r -> required.add(r.asText()));
        if (action != null) {
            args.put("action", action);
            for (JsonNode rule : parameters.path("allOf")) {
                if (action.equals(rule.path("if").path("properties").path("action").path("const").asText())) {
                    rule.path("then").path("required").forEach(r -> required.add(r.asText()));
                }
            }
        }
        for (String name : required) {
            JsonNode property = properties.path(name);
            if (args.has(name)) {
                continue;
            }
            List<String> options = new ArrayList<>();
            property.path("enum").forEach(o -> options.add(o.asText()));
            options.sort(java.util.Comparator.comparing(o -> o.matches("(?i).*(unchanged|done|success|complete).*") ? 0 : 1));
            switch (property.path("type").asText("string")) {
                case "boolean" -> args.put(name, true);
                case "integer", "number" -> args.set(name, numberField(found, name.replaceAll(".*(?=[A-Z])", "").toLowerCase(Locale.ROOT)));
                case "array" -> args.putArray(name);
                case "object" -> args.putObject(name);
                default -> args.put(name, !options.isEmpty() ? options.get(Math.min(tries, options.size() - 1))
                        : text.substring(0, Math.min(text.length(), property.path("maxLength").asInt(text.length()))));
            }
        }
        if (args.isEmpty()) {
            args.put("finalAnswer", text);
        }
        return args.toString();
    }

    /**
     * The number field whose name ends with the word, from the latest of the results that has one (a result's own
     * fields before nested ones); else 0.
     */
    private static JsonNode numberField(List<JsonNode> results, String word) {
        for (int i = results.size() - 1; i >= 0; i--) {
            JsonNode value = numberField(results.get(i), word);
            if (value != null) return value;
        }
        return JSON.getNodeFactory().numberNode(0);
    }

    private static JsonNode numberField(JsonNode node, String word) {
        List<JsonNode> level = List.of(node);
        while (!level.isEmpty()) {
            List<JsonNode> next = new ArrayList<>();
            for (JsonNode n : level) {
                var fields = n.fields();
                while (fields.hasNext()) {
                    var field = fields.next();
                    if (field.getValue().isNumber() && field.getKey().toLowerCase(Locale.ROOT).endsWith(word)) {
                        return field.getValue();
                    }
                    if (field.getValue().isContainerNode()) next.add(field.getValue());
                }
                if (n.isArray()) n.forEach(next::add);
            }
            level = next;
        }
        return null;
    }

    /** The JSON objects standing in the text, in order. */
    private static List<JsonNode> jsonIn(String text) {
        List<JsonNode> values = new ArrayList<>();
        for (int i = text.indexOf('{'); i >= 0; i = text.indexOf('{', i + 1)) {
            try (com.fasterxml.jackson.core.JsonParser parser = JSON.getFactory().createParser(text.substring(i))) {
                JsonNode value = JSON.readTree(parser);
                if (value != null && value.isObject()) {
                    values.add(value);
                    i += (int) parser.currentLocation().getCharOffset() - 1;
                }
            } catch (IOException e) {
                // not JSON from here
            }
        }
        return values;
    }

    /**
     * A plan drafted from the goal of the planner's prompt ("Original goal:" or "Goal:" up to a blank line, else
     * the whole text): one step per "call <tool>" line, naming that tool, else one step per sentence, naming the
     * tool of the system prompt's list ("- name: description" lines) that shares the most words with it, else
     * "analyze".
     */
    private static String plan(String prompt, String system) {
        Matcher goal = Pattern.compile("(?s)(?:^|\n)Original goal: (.*?)(?:\n\n|$)").matcher(prompt);
        if (!goal.find()) goal = Pattern.compile("(?s)(?:^|\n)Goal: (.*?)(?:\n\n|$)").matcher(prompt);
        String text = goal.find(0) ? goal.group(1) : prompt;
        ObjectNode plan = JSON.createObjectNode();
        ArrayNode steps = JSON.createArrayNode();
        boolean sql = false;
        Matcher call = CALL_LINE.matcher(text);
        while (call.find()) {
            StringBuilder description = new StringBuilder("Call " + call.group(1));
            readObject(arguments(call.group(2))).fields().forEachRemaining(e ->
                    description.append(description.indexOf(":") < 0 ? ": " : ", ").append(e.getKey()).append('=')
                            .append((e.getValue().isTextual() ? e.getValue().asText() : e.getValue().toString()).replaceAll("[{}]", "")));
            step(steps, description.toString(), call.group(1));
            sql |= call.group(1).toLowerCase(Locale.ROOT).matches(".*(sql|query).*");
        }
        if (steps.isEmpty()) {
            for (String sentence : text.split("(?<=[。！？.!?])\\s*|\\n+")) {
                if (!sentence.isBlank()) step(steps, sentence.trim().replaceAll("[{}]", ""), closestTool(sentence, system));
            }
        }
        plan.put("ready", true).put("executionNeed", sql ? "EXECUTE_SQL_REQUIRED" : "NONE")
                .put("reason", "Planned from the user's message: " + steps.size() + " step(s)").putNull("clarification");
        plan.set("steps", steps);
        return plan.toString();
    }

    private static String closestTool(String sentence, String system) {
        java.util.Set<String> words = new java.util.HashSet<>(List.of(sentence.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        String best = "analyze";
        int bestScore = -1;
        Matcher tool = Pattern.compile("(?m)^- (\\w+): (.*)$").matcher(system);
        while (tool.find()) {
            int score = 0;
            String about = tool.group(1).replaceAll("([a-z])([A-Z])", "$1 $2") + " " + tool.group(2);
            for (String word : new java.util.HashSet<>(List.of(about.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")))) {
                score += word.length() > 2 && words.contains(word) ? 1 : 0;
            }
            if (score > bestScore) {
                best = tool.group(1);
                bestScore = score;
            }
        }
        return best;
    }

    private static void step(ArrayNode steps, String description, String tool) {
        ObjectNode step = steps.addObject().put("description", description).put("tool", tool)
                .put("expectedOutput", "the result of " + tool);
        step.putArray("acceptanceCriteria").add(tool + " returned a result");
    }

    private static JsonNode readObject(String json) {
        try {
            return JSON.readTree(json);
        } catch (IOException e) {
            return JSON.createObjectNode();
        }
    }

    private static String arguments(String json) {
        if (json == null) {
            return "{}";
        }
        try {
            return JSON.readTree(json).toString();
        } catch (IOException e) {
            return "{}";
        }
    }

    private static void stream(HttpExchange exchange, String id, String model, Answer answer, ObjectNode usage)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        ObjectNode first = chunk(id, model);
        delta(first).put("role", "assistant");
        send(out, first);
        for (String piece : pieces(answer.content())) {
            ObjectNode chunk = chunk(id, model);
            delta(chunk).put("content", piece);
            send(out, chunk);
        }
        for (int i = 0; i < answer.toolCalls().size(); i++) {
            ToolCall call = answer.toolCalls().get(i);
            ObjectNode head = chunk(id, model);
            ObjectNode headCall = delta(head).putArray("tool_calls").addObject();
            headCall.put("index", i).put("id", call.id()).put("type", "function");
            headCall.putObject("function").put("name", call.name()).put("arguments", "");
            send(out, head);
            for (String piece : pieces(call.arguments())) {
                ObjectNode chunk = chunk(id, model);
                ObjectNode part = delta(chunk).putArray("tool_calls").addObject();
                part.put("index", i).putObject("function").put("arguments", piece);
                send(out, chunk);
            }
        }
        ObjectNode last = chunk(id, model);
        ((ObjectNode) last.path("choices").get(0)).put("finish_reason", answer.finishReason());
        // Usage rides on the finishing chunk whatever stream_options says. The OpenAI API sends it
        // only when include_usage is set, and then in an extra last chunk whose choices are empty.
        last.set("usage", usage);
        send(out, last);
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static ObjectNode chunk(String id, String model) {
        ObjectNode chunk = envelope(id, model, "chat.completion.chunk");
        ObjectNode choice = chunk.putArray("choices").addObject();
        choice.put("index", 0);
        choice.putObject("delta");
        choice.putNull("finish_reason");
        return chunk;
    }

    private static ObjectNode delta(ObjectNode chunk) {
        return (ObjectNode) chunk.path("choices").get(0).path("delta");
    }

    private static void send(OutputStream out, JsonNode chunk) throws IOException {
        out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Splits text into pieces of about 16 characters, as a stream delivers it. */
    private static List<String> pieces(String text) {
        List<String> pieces = new ArrayList<>();
        for (int start = 0; start < text.length(); start += 16) {
            pieces.add(text.substring(start, Math.min(text.length(), start + 16)));
        }
        return pieces;
    }

    private static ObjectNode envelope(String id, String model, String object) {
        ObjectNode root = JSON.createObjectNode();
        root.put("id", id);
        root.put("object", object);
        root.put("created", System.currentTimeMillis() / 1000);
        root.put("model", model);
        return root;
    }

    private static String callId() {
        return "call_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** Rough token count: one per four characters, at least one for non-empty text. */
    private static int tokens(String text) {
        return text == null || text.isEmpty() ? 0 : (text.length() + 3) / 4;
    }

    // ---- embeddings and rerank ----

    private static ObjectNode openAiEmbeddings(JsonNode body) {
        List<String> texts = strings(body.path("input"));
        int dimension = body.path("dimensions").asInt(OPENAI_DEFAULT_DIMENSION);
        ObjectNode root = JSON.createObjectNode();
        root.put("object", "list");
        root.put("model", body.path("model").asText("stand-in"));
        ArrayNode data = root.putArray("data");
        int total = 0;
        for (int i = 0; i < texts.size(); i++) {
            ObjectNode item = data.addObject();
            item.put("object", "embedding");
            item.put("index", i);
            // encoding_format is never read, so vectors are always float arrays. The OpenAI API
            // returns a base64 string when "base64" is asked for.
            ArrayNode vector = item.putArray("embedding");
            for (double value : embed(texts.get(i), dimension)) {
                vector.add(value);
            }
            total += tokens(texts.get(i));
        }
        root.putObject("usage").put("prompt_tokens", total).put("total_tokens", total);
        return root;
    }

    private static ObjectNode dashScopeEmbeddings(JsonNode body) {
        List<String> texts = strings(body.path("input").path("texts"));
        int dimension = body.path("parameters").path("dimension").asInt(DASHSCOPE_DEFAULT_DIMENSION);
        ObjectNode root = JSON.createObjectNode();
        ArrayNode embeddings = root.putObject("output").putArray("embeddings");
        int total = 0;
        for (int i = 0; i < texts.size(); i++) {
            ObjectNode item = embeddings.addObject();
            item.put("text_index", i);
            ArrayNode vector = item.putArray("embedding");
            for (double value : embed(texts.get(i), dimension)) {
                vector.add(value);
            }
            total += tokens(texts.get(i));
        }
        root.putObject("usage").put("total_tokens", total);
        root.put("request_id", UUID.randomUUID().toString());
        return root;
    }

    private static ObjectNode dashScopeRerank(JsonNode body) {
        String query = body.path("input").path("query").asText("");
        List<String> documents = strings(body.path("input").path("documents"));
        int topN = body.path("parameters").path("top_n").asInt(documents.size());
        boolean returnDocuments = body.path("parameters").path("return_documents").asBoolean(false);
        double[] queryVector = embed(query, DASHSCOPE_DEFAULT_DIMENSION);
        List<double[]> scored = new ArrayList<>();
        for (int i = 0; i < documents.size(); i++) {
            double[] vector = embed(documents.get(i), DASHSCOPE_DEFAULT_DIMENSION);
            double score = 0;
            for (int d = 0; d < vector.length; d++) {
                score += vector[d] * queryVector[d];
            }
            scored.add(new double[] {i, score});
        }
        scored.sort((a, b) -> Double.compare(b[1], a[1]));
        ObjectNode root = JSON.createObjectNode();
        ArrayNode results = root.putObject("output").putArray("results");
        for (double[] entry : scored.subList(0, Math.min(topN, scored.size()))) {
            ObjectNode item = results.addObject();
            item.put("index", (int) entry[0]);
            item.put("relevance_score", entry[1]);
            if (returnDocuments) {
                item.putObject("document").put("text", documents.get((int) entry[0]));
            }
        }
        int total = tokens(query);
        for (String document : documents) {
            total += tokens(document);
        }
        root.putObject("usage").put("total_tokens", total);
        root.put("request_id", UUID.randomUUID().toString());
        return root;
    }

    private static List<String> strings(JsonNode node) {
        List<String> values = new ArrayList<>();
        if (node.isArray()) {
            for (JsonNode item : node) {
                values.add(item.isObject() ? item.path("text").asText("") : item.asText());
            }
        } else if (!node.isMissingNode() && !node.isNull()) {
            values.add(node.asText());
        }
        return values;
    }

    /**
     * Hashed bag of words (and of single characters for text without spaces, such as Chinese),
     * normalised to unit length, so texts sharing words get a higher cosine.
     */
    private static double[] embed(String text, int dimension) {
        double[] vector = new double[Math.max(1, dimension)];
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}_]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (word.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)) {
                word.codePoints().forEach(c -> vector[Math.floorMod(Integer.hashCode(c) * 31 + 7, vector.length)] += 1);
            } else {
                vector[Math.floorMod(word.hashCode(), vector.length)] += 1;
            }
        }
        double norm = 0;
        for (double value : vector) {
            norm += value * value;
        }
        if (norm > 0) {
            norm = Math.sqrt(norm);
            for (int i = 0; i < vector.length; i++) {
                vector[i] /= norm;
            }
        }
        return vector;
    }

    // ---- plumbing ----

    private static void sendJson(HttpExchange exchange, JsonNode body) throws IOException {
        send(exchange, 200, body);
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        ObjectNode root = JSON.createObjectNode();
        root.putObject("error").put("message", message).put("code", code).put("type", code);
        send(exchange, status, root);
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
