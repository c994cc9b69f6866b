/*
 * Sends chat-completion requests for text and vision tasks and turns the replies into strings,
 * JSON trees or small result records. Each public task builds its prompts and goes through chat or
 * vision into send. send checks the API key, posts the request with the configured model, and
 * returns the reply text with token usage. Structured tasks ask for JSON mode and cut the first
 * object out of the reply with parseJson. Images given as workspace paths are read from disk and
 * inlined as base64 data URLs.
 */
package com.mivelor.server.aigc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.imagegen.DashScopeHttp;
import com.mivelor.server.workspace.WorkspaceService;

import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * AIGC 的 LLM 文本与视觉助手：走 aigc_config 的 llm / vision 槽位，调用 DashScope 兼容模式
 * /compatible-mode/v1/chat/completions；结构化结果要求模型按给定 JSON 模板作答。
 */
@Service
public class AigcLlmService {

    /**
     * Timeouts in milliseconds: 15 seconds to connect and 5 minutes to read a reply.
     */
    private static final int CONNECT_TIMEOUT = 15_000;
    private static final int READ_TIMEOUT = 300_000;
    /**
     * Only exposed through getTextBudgetChars; the request methods here do not cut text to it.
     */
    private static final int TEXT_BUDGET_CHARS = 60_000;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Token counts copied from the reply's usage object; a missing field reads as 0.
     */
    public record Usage(int promptTokens, int completionTokens, int totalTokens) {
        public Map<String, Object> usageMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("promptTokens", promptTokens);
            m.put("completionTokens", completionTokens);
            m.put("totalTokens", totalTokens);
            return m;
        }
    }

    /**
     * Carries only the total token count, unlike the other result records.
     */
    public record VisionResult(String text, int totalTokens) {
    }

    public record CritiqueResult(List<Object> ops, Usage usage) {
    }

    public record CopyResult(List<Object> edits, Usage usage) {
    }

    public record ReviewResult(String verdict, String reason, Usage usage) {
    }

    private record Reply(String content, Usage usage) {
    }

    private final WorkspaceService workspaceService;

    /**
     * The workspace service is optional; without it, image paths are read as plain file system
     * paths.
     */
    public AigcLlmService(@Autowired(required = false) WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    // ===== API key =====

    /** Key 不可用时返回问题描述，可用时返回 null。 */
    public static String apiKeyProblem(AigcConfig cfg) {
        // A null config, null key or blank key is reported as not configured; only a present key
        // is checked for characters.
        if (cfg == null || cfg.getApiKey() == null || cfg.getApiKey().isBlank()) {
            return "AIGC API Key 未配置";
        }
        return isUsableApiKey(cfg.getApiKey()) ? null : "AIGC API Key 含非法字符，请重新填写";
    }

    public static void requireUsableApiKey(AigcConfig cfg) {
        String problem = apiKeyProblem(cfg);
        if (problem != null) throw new IllegalStateException(problem);
    }

    /** HTTP 头只能放可打印 ASCII。 */
    public static boolean isUsableApiKey(String key) {
        if (key == null || key.isBlank()) return false;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // Accepts only 0x21 to 0x7e, so a space, tab, newline or non-ASCII character, such as
            // a trailing newline from pasting, makes the key unusable.
            if (c < 0x21 || c > 0x7e) return false;
        }
        return true;
    }

    /** 把已有人物名单附加到原文后，供分镜沿用同名角色。 */
    public static String appendExistingCast(String text, List<String> cast) {
        if (cast == null || cast.isEmpty()) return text;
        // Names are joined with the Chinese enumeration comma, e.g. [A, B] appends a blank line
        // and the label followed by "A、B".
        return text + "\n\n已有人物：" + String.join("、", cast);
    }

    public int getTextBudgetChars() {
        return TEXT_BUDGET_CHARS;
    }

    // ===== 文本结构化 =====

    public JsonNode structureText(AigcConfig cfg, String text, Integer count, boolean thinking, boolean narration) throws Exception {
        // The template is only shown to the model; the reply is not checked against it, so callers
        // must cope with missing fields.
        String template = "{\"characters\":[{\"name\":\"\",\"description\":\"\"}],\"segments\":[{\"text\":\"\",\"prompt\":\"\""
                + (narration ? ",\"narration\":\"\"" : "") + "}]}";
        return structured(cfg, "把原文拆成视频分镜" + countHint(count) + "，每段给出原文 text 与画面提示词 prompt。", template, text);
    }

    public JsonNode structureMusicText(AigcConfig cfg, String text, Integer count, boolean thinking, boolean instrumental) throws Exception {
        String template = "{\"title\":\"\",\"style\":\"\",\"sections\":[{\"lyrics\":\"\",\"prompt\":\"\"}]}";
        return structured(cfg, "把原文整理为配乐分段" + countHint(count) + (instrumental ? "，纯器乐不写歌词" : "") + "。", template, text);
    }

    public JsonNode structureSlidesText(AigcConfig cfg, String text, Integer count, boolean thinking, String lang, String density) throws Exception {
        // Delegates with an empty image digest and no emitted callback.
        return structureSlidesText(cfg, text, count, thinking, lang, List.of(), null);
    }

    public JsonNode structureSlidesText(AigcConfig cfg, String text, Integer count, boolean thinking, String lang,
                                        List<String> imageDigest, IntConsumer emitted) throws Exception {
        String template = "{\"title\":\"\",\"slides\":[{\"title\":\"\",\"bullets\":[\"\"],\"notes\":\"\"}]}";
        // Image descriptions are appended as plain lines after the source text so the model can
        // refer to them.
        String source = imageDigest == null || imageDigest.isEmpty() ? text
                : text + "\n\n可用图片：\n" + String.join("\n", imageDigest);
        JsonNode deck = structured(cfg, "把原文整理为幻灯片" + countHint(count)
                + (lang == null || lang.isBlank() ? "" : "，语言 " + lang) + "。", template, source);
        // Reports the slide count of the parsed deck; a reply with no slides array reports 0.
        if (emitted != null) emitted.accept(deck.path("slides").size());
        return deck;
    }

    public String optimizePrompt(AigcConfig cfg, String kind, String text, String style) throws Exception {
        String sys = "你是 AIGC 提示词优化助手，把用户的" + kind + "描述改写成更具体的生成提示词"
                + (style == null || style.isBlank() ? "" : "，风格：" + style) + "。只输出提示词本身。";
        return chat(cfg, cfg.getLlmModel(), sys, text, false).content().trim();
    }

    public String rewriteSafePrompt(AigcConfig cfg, String prompt) throws Exception {
        return chat(cfg, cfg.getLlmModel(), "把下面的图像提示词改写成不含敏感内容的等价描述，只输出提示词。", prompt, false).content().trim();
    }

    public String generateDiagramSvg(AigcConfig cfg, String prompt, String ratio, Map<String, String> palette) throws Exception {
        String sys = "根据描述画一张示意图，只输出一个完整的 <svg> 元素" + (ratio == null ? "" : "，宽高比 " + ratio)
                + (palette == null || palette.isEmpty() ? "" : "，配色 " + MAPPER.writeValueAsString(palette)) + "。";
        String content = chat(cfg, cfg.getLlmModel(), sys, prompt, false).content();
        int start = content.indexOf("<svg");
        // lastIndexOf takes everything up to the final closing tag, so repeated svg elements and
        // any text between them come back as one piece.
        int end = content.lastIndexOf("</svg>");
        if (start < 0 || end < start) throw new IllegalStateException("模型未返回 SVG");
        // 6 is the length of "</svg>", so the closing tag is kept.
        return content.substring(start, end + 6);
    }

    public JsonNode generateDiagramSpec(AigcConfig cfg, String prompt) throws Exception {
        return structured(cfg, "把描述整理为示意图规格。", "{\"title\":\"\",\"nodes\":[{\"id\":\"\",\"label\":\"\"}],\"edges\":[{\"from\":\"\",\"to\":\"\"}]}", prompt);
    }

    public String interpretChartData(AigcConfig cfg, String chartType, String title, List<String> columns,
                                     List<Map<String, Object>> rows, String filterSummary) throws Exception {
        String user = "图表类型：" + chartType + "\n标题：" + title + "\n列：" + columns
                + (filterSummary == null ? "" : "\n筛选：" + filterSummary) + "\n数据：" + MAPPER.writeValueAsString(rows);
        return chat(cfg, cfg.getLlmModel(), "用简洁的中文解读这份图表数据的要点。", user, false).content().trim();
    }

    public CopyResult enhanceSlideCopy(AigcConfig cfg, String json) throws Exception {
        // JSON mode is requested and the edits array is converted to plain Java objects; a reply
        // without edits gives an empty list.
        Reply r = chat(cfg, cfg.getLlmModel(), "改写幻灯片文案，按模板输出 JSON：{\"edits\":[{\"id\":\"\",\"text\":\"\"}]}", json, true);
        return new CopyResult(list(parseJson(r.content()).path("edits")), r.usage());
    }

    // ===== 视觉 =====

    public String recognizeImage(AigcConfig cfg, String path, String question) throws Exception {
        // A null or blank question falls back to a generic describe-the-image prompt.
        return vision(cfg, question == null || question.isBlank() ? "描述这张图片。" : question, List.of(imageUrl(path)), false).content().trim();
    }

    public VisionResult recognizeImageStructured(AigcConfig cfg, String dataUrl, String prompt) throws Exception {
        Reply r = vision(cfg, prompt, List.of(dataUrl), true);
        return new VisionResult(r.content(), r.usage().totalTokens());
    }

    public CritiqueResult critiqueSlide(AigcConfig cfg, String image, List<Map<String, Object>> elements,
                                        Map<String, String> palette, String aspect) throws Exception {
        String prompt = "审阅这张 " + aspect + " 幻灯片的排版，元素：" + MAPPER.writeValueAsString(elements)
                + (palette == null ? "" : "，配色：" + MAPPER.writeValueAsString(palette))
                + "。按模板输出 JSON：{\"ops\":[{\"id\":\"\",\"op\":\"\"}]}";
        Reply r = vision(cfg, prompt, List.of(imageUrl(image)), true);
        return new CritiqueResult(list(parseJson(r.content()).path("ops")), r.usage());
    }

    public ReviewResult reviewSlidePair(AigcConfig cfg, String before, String after, List<String> optimizations,
                                        String aspect) throws Exception {
        String prompt = "比较优化前后两张 " + aspect + " 幻灯片，优化项：" + optimizations
                + "。按模板输出 JSON：{\"verdict\":\"accept\",\"reason\":\"\"}";
        Reply r = vision(cfg, prompt, List.of(imageUrl(before), imageUrl(after)), true);
        JsonNode node = parseJson(r.content());
        // A missing verdict defaults to "accept" and a missing reason to an empty string.
        return new ReviewResult(node.path("verdict").asText("accept"), node.path("reason").asText(""), r.usage());
    }

    // ===== 内部 =====

    private static String countHint(Integer count) {
        // A null, zero or negative count adds no hint, which leaves the segment count to the
        // model.
        return count != null && count > 0 ? "，共 " + count + " 段" : "";
    }

    private JsonNode structured(AigcConfig cfg, String task, String template, String text) throws Exception {
        // The template sits in a json code fence inside the system prompt; parseJson later
        // tolerates a fenced reply as well.
        String sys = task + "只输出一个 JSON 对象，结构与此模板一致：\n```json\n" + template + "\n```";
        return parseJson(chat(cfg, cfg.getLlmModel(), sys, text, true).content());
    }

    private Reply vision(AigcConfig cfg, String prompt, List<String> images, boolean json) throws Exception {
        ArrayNode content = MAPPER.createArrayNode();
        for (String url : images) {
            // Images come before the text part, in the order given; vision requests carry no
            // system message.
            content.addObject().put("type", "image_url").putObject("image_url").put("url", url);
        }
        content.addObject().put("type", "text").put("text", prompt);
        return send(cfg, cfg.getVisionModel(), null, content, json);
    }

    private Reply chat(AigcConfig cfg, String model, String system, String user, boolean json) throws Exception {
        // A null user text is sent as an empty string, so the content node is never null.
        return send(cfg, model, system, MAPPER.getNodeFactory().textNode(user == null ? "" : user), json);
    }

    private Reply send(AigcConfig cfg, String model, String system, JsonNode userContent, boolean json) throws Exception {
        // Checked on every request, so a bad key fails before any connection is opened.
        requireUsableApiKey(cfg);
        ObjectNode body = MAPPER.createObjectNode();
        // A blank or missing model name falls back to a fixed default model.
        body.put("model", model == null || model.isBlank() ? "qwen-plus" : model);
        ArrayNode messages = body.putArray("messages");
        if (system != null) messages.addObject().put("role", "system").put("content", system);
        messages.addObject().put("role", "user").set("content", userContent);
        if (json) body.putObject("response_format").put("type", "json_object");
        // The base comes from the configured API URL via deriveBase, with the compatible-mode chat
        // path appended.
        String url = DashScopeHttp.deriveBase(cfg.getApiUrl()) + "/compatible-mode/v1/chat/completions";
        HttpURLConnection conn = DashScopeHttp.openConnection(url, "POST", cfg.getApiKey(), null, CONNECT_TIMEOUT, READ_TIMEOUT);
        try {
            conn.getOutputStream().write(MAPPER.writeValueAsBytes(body));
            int code = conn.getResponseCode();
            // Any status other than 200, other 2xx codes included, is raised with the error body
            // in the message.
            if (code != 200) throw new IllegalStateException("LLM HTTP " + code + ": " + DashScopeHttp.readError(conn));
            JsonNode root = MAPPER.readTree(DashScopeHttp.readAll(conn));
            JsonNode u = root.path("usage");
            // A reply without choices gives empty content, which parseJson then rejects for the
            // JSON tasks.
            return new Reply(root.path("choices").path(0).path("message").path("content").asText(""),
                    new Usage(u.path("prompt_tokens").asInt(), u.path("completion_tokens").asInt(), u.path("total_tokens").asInt()));
        } finally {
            // Disconnects whether the request succeeds or throws.
            conn.disconnect();
        }
    }

    /** 取回复里第一个 { 到最后一个 } 之间的 JSON 对象（容忍 ```json 围栏）。 */
    private static JsonNode parseJson(String content) throws Exception {
        // Example: a fenced reply holding {"a":1} yields {"a":1}; text before the first brace or
        // after the last one is ignored.
        int start = content.indexOf('{');
        int end = content.lastIndexOf('}');
        if (start < 0 || end < start) throw new IllegalStateException("模型未返回 JSON");
        return MAPPER.readTree(content.substring(start, end + 1));
    }

    private static List<Object> list(JsonNode array) {
        List<Object> out = new ArrayList<>();
        // Iterating a missing node yields nothing, so a missing array gives an empty list.
        for (JsonNode n : array) out.add(MAPPER.convertValue(n, Object.class));
        return out;
    }

    /** data:/http 地址原样使用；工作区路径读成 data URL。 */
    private String imageUrl(String ref) throws Exception {
        if (ref == null) throw new IllegalArgumentException("image is required");
        if (ref.startsWith("data:") || ref.startsWith("http://") || ref.startsWith("https://")) return ref;
        Path p = workspaceService != null ? workspaceService.resolveWorkspacePath(ref) : Path.of(ref);
        // The MIME type is guessed from the extension only: .png gives image/png, and every other
        // file is sent as image/jpeg.
        String mime = ref.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
        return "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(p));
    }
}
