/*
 * Serves two text endpoints under /api/v1/text, selection translation and quick ask, and both
 * follow the same path. Each checks a loosely typed JSON map and returns ApiResponse.error instead
 * of throwing. It then builds a system prompt and LLMClient.RequestOptions, starts the call with
 * StudioSdkTextTask.runAsync, and blocks on the future through awaitResult. Translation sizes its
 * token budget from the text length, can route to a qwen-mt model with translation options, and
 * for short text asks for JSON alternatives that it parses with a fallback. Both endpoints share
 * the LLMClient, the timing fields and the error mapping: a timeout or interrupt cancels the
 * future, and any other failure reports its root-cause message.
 */
package com.mivelor.server.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.runtime.StudioSdkTextTask;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.dto.ApiResponse;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文本工具接口：选区翻译与即时问答。
 */
@RestController
@RequestMapping("/api/v1/text")
public class TextToolController {

    /**
     * Used only in the two generic failure branches; validation errors and timeouts are returned
     * without logging.
     */
    private static final Logger log = LoggerFactory.getLogger(TextToolController.class);

    // 单次翻译文本的字符上限
    private static final int MAX_CHARS = 2000;
    // max_tokens 按字符数 ×2 + 64 估算，并夹在上下限之间
    private static final int MIN_MAX_TOKENS = 256;
    /**
     * The cap is reached at 992 characters (992 × 2 + 64 = 2048). The floor applies up to 96
     * characters (96 × 2 + 64 = 256).
     */
    private static final int MAX_MAX_TOKENS = 2048;
    // 单次 LLM 调用超时
    private static final int TIMEOUT_MS = 20_000;

    /**
     * Plain-text prompt, used only for a general (non qwen-mt) model when the text is longer than
     * ALTERNATIVES_MAX_CHARS; the English one below plays the same role for target en.
     */
    private static final String SYSTEM_ZH =
        "你是专业翻译引擎。把用户输入整段翻译成简体中文。要求：" +
        "只输出译文本身；保留原文的换行、列表符号、数字与专有名词；" +
        "代码、SQL、标识符、URL 原样保留不译；不要解释、不要加引号、不要复述原文。";
    private static final String SYSTEM_EN =
        "You are a professional translation engine. Translate the user's input into English. " +
        "Output only the translation; preserve line breaks, list markers, numbers and proper " +
        "nouns; leave code, SQL, identifiers and URLs untouched; no explanations, no quotes, " +
        "no echo of the source.";

    // 候选化阈值：仅短文本（≤60 字）请求"主译 + 备选"的 JSON 输出
    private static final int ALTERNATIVES_MAX_CHARS = 60;
    /**
     * The JSON prompts are sent only when wantAlternatives is true, and their shape must match the
     * fields read back by node.path("translation") and node.path("alternatives").
     */
    private static final String SYSTEM_JSON_ZH =
        "你是专业翻译引擎。把用户输入翻译成简体中文，并给出至多 2 个不同的备选译法。" +
        "只输出 JSON，格式 {\"translation\":\"主译文\",\"alternatives\":[\"备选1\",\"备选2\"]}。" +
        "保留代码、SQL、标识符、URL 不译；不要解释、不要 Markdown 代码块。";
    private static final String SYSTEM_JSON_EN =
        "You are a professional translation engine. Translate the user's input into English " +
        "and provide up to 2 alternative renderings. Output only JSON: " +
        "{\"translation\":\"main\",\"alternatives\":[\"alt1\",\"alt2\"]}. " +
        "Leave code, SQL, identifiers and URLs untouched; no explanations, no Markdown fences.";

    /**
     * One static mapper shared by every request; it is only used to read the model's JSON reply.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final LLMClient llmClient;
    private final AgentAdvancedConfig advancedConfig;

    /**
     * Defaults to true when the property is absent; it is checked before any input validation, so
     * a disabled feature always returns the same error.
     */
    @Value("${text.translate.enabled:true}")
    private boolean enabled;

    @Value("${text.quickask.enabled:true}")
    private boolean quickAskEnabled;

    @Autowired
    public TextToolController(LLMClient llmClient, AgentAdvancedConfig advancedConfig) {
        this.llmClient = llmClient;
        this.advancedConfig = advancedConfig;
    }

    /** 等待异步任务结果；整体等待预算比单次调用超时（TIMEOUT_MS）多出 2 秒。protected 以便覆写。 */
    protected String awaitResult(CompletableFuture<String> pending)
            throws InterruptedException, ExecutionException, TimeoutException {
        // The 22 000 ms is hard-coded rather than derived from TIMEOUT_MS, so changing one does
        // not change the other. The TimeoutException reaches the callers, which cancel the future.
        return pending.get(22_000L, TimeUnit.MILLISECONDS);
    }

    @PostMapping("/translate")
    public ApiResponse<Map<String, Object>> translate(@RequestBody Map<String, Object> body) {
        if (!enabled) {
            return ApiResponse.error("翻译功能已关闭");
        }
        // The pattern match treats a non-string value, such as a number or an array, the same as a
        // missing text.
        String text = body.get("text") instanceof String s ? s : null;
        if (text == null || text.isBlank()) {
            return ApiResponse.error("text 不能为空");
        }
        // String.length counts UTF-16 units, so characters outside the Basic Multilingual Plane
        // count twice against the limit.
        if (text.length() > MAX_CHARS) {
            return ApiResponse.error("文本过长（上限 " + MAX_CHARS + " 字）");
        }
        // Trimmed and lower-cased, so " ZH " is accepted; a missing or non-string target becomes
        // "" and is rejected.
        String target = body.get("target") instanceof String s ? s.trim().toLowerCase() : "";
        if (!"zh".equals(target) && !"en".equals(target)) {
            return ApiResponse.error("target 必须是 zh 或 en");
        }
        // 源语言：显式传入 zh/en 则使用，否则 auto
        String source = body.get("source") instanceof String s ? s.trim().toLowerCase() : "auto";
        // Any other value, for example "ja", falls back to auto silently instead of producing an
        // error.
        if (!"zh".equals(source) && !"en".equals(source)) source = "auto";
        // Runs after all input checks, so malformed input is reported even when no model is
        // configured.
        if (!llmClient.isConfigured()) {
            return ApiResponse.error("未配置 AI 模型，请先在设置中配置");
        }

        // Example: 500 characters gives 500 × 2 + 64 = 1064 tokens; 30 characters gives 124, which
        // is raised to 256.
        int budget = Math.min(MAX_MAX_TOKENS,
            Math.max(MIN_MAX_TOKENS, text.length() * 2 + 64));
        // 翻译专用模型通过 modelOverride 指定
        String translateModel = advancedConfig.getTranslateModel();
        LLMClient.RequestOptions options = LLMClient.RequestOptions
            .withMaxTokensAndTimeout(budget, TIMEOUT_MS)
            .withTemperature(0.0);
        // The override is set unconditionally and is also echoed back as "model" in the response;
        // the null check on the next line shows the value may be absent.
        options.setModelOverride(translateModel);
        boolean isMt = translateModel != null && translateModel.startsWith("qwen-mt");
        if (isMt) {
            // qwen-mt 走 translation_options；source=auto 时取与目标语言相反的语言作为 source_lang
            String srcLang = "auto".equals(source)
                ? ("zh".equals(target) ? "en" : "zh") : source;
            options.setTranslationOptions(Map.of("source_lang", srcLang, "target_lang", target));
        }

        // 候选化：仅短文本且非 qwen-mt 模型
        boolean wantAlternatives = !isMt && text.length() <= ALTERNATIVES_MAX_CHARS;
        boolean zh = "zh".equals(target);
        // qwen-mt gets an empty system prompt and relies on the translation options set above.
        String system = isMt ? "" : (wantAlternatives
            ? (zh ? SYSTEM_JSON_ZH : SYSTEM_JSON_EN)
            : (zh ? SYSTEM_ZH : SYSTEM_EN));
        // 已知源语言时提示模型（通用模型分支）；auto 时不拼额外指令
        if (!isMt && !"auto".equals(source)) {
            // The hint is written in the target language's wording, so target zh appends a Chinese
            // sentence and target en an English one.
            system = system + (zh
                ? " 源语言是 " + source + "。"
                : " The source language is " + source + ".");
        }

        // 记录请求耗时
        long startedAt = System.nanoTime();
        CompletableFuture<String> pending = null;
        try {
            pending = StudioSdkTextTask.runAsync(llmClient, system, text, options);
            String raw = awaitResult(pending);
            // A null reply is treated like an empty one and produces the "no translation" error.
            String trimmed = raw == null ? "" : raw.trim();
            if (trimmed.isEmpty()) {
                return ApiResponse.error("模型未返回译文");
            }
            // 候选解析失败时整段当作译文
            String translated = trimmed;
            java.util.List<String> alternatives = java.util.List.of();
            if (wantAlternatives) {
                try {
                    // 剥离可能的 ```json 代码围栏再解析
                    String json = trimmed.replaceAll("^```(?:json)?\\s*", "")
                                         .replaceAll("\\s*```$", "");
                    com.fasterxml.jackson.databind.JsonNode node = JSON.readTree(json);
                    // A missing field gives "" here. The block is then skipped, so valid JSON
                    // without a translation field is returned verbatim as the translation.
                    String main = node.path("translation").asText("");
                    if (!main.isBlank()) {
                        translated = main.trim();
                        java.util.List<String> alts = new java.util.ArrayList<>();
                        for (com.fasterxml.jackson.databind.JsonNode a : node.path("alternatives")) {
                            String v = a.asText("").trim();
                            // Drops blanks and copies of the main translation and keeps at most
                            // two alternatives. Duplicates among the alternatives themselves are
                            // kept.
                            if (!v.isEmpty() && !v.equals(translated) && alts.size() < 2) alts.add(v);
                        }
                        alternatives = alts;
                    }
                } catch (Exception parseFail) {
                    // 解析失败 → 整段当译文
                    translated = trimmed;
                }
            }
            Map<String, Object> data = new java.util.LinkedHashMap<>();
            data.put("translated", translated);
            // The key is omitted entirely when there are no alternatives, so clients must treat it
            // as optional.
            if (!alternatives.isEmpty()) data.put("alternatives", alternatives);
            data.put("targetLang", target);
            data.put("model", translateModel);
            // Measured from before runAsync, so it covers the queueing, the model call and the
            // JSON parsing.
            data.put("elapsedMs", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt));
            return ApiResponse.ok(data);
        } catch (TimeoutException e) {
            // The future is cancelled so the abandoned task is not left running after the client
            // has been answered.
            if (pending != null) pending.cancel(true);
            return ApiResponse.error("翻译超时，请稍后重试");
        } catch (InterruptedException e) {
            // 等待被中断：取消任务并恢复中断标志
            if (pending != null) pending.cancel(true);
            // Restores the interrupt flag that get() cleared, so code further up the thread still
            // sees the interruption.
            Thread.currentThread().interrupt();
            return ApiResponse.error("翻译已中断，请重试");
        } catch (Exception e) {
            // Cancels only when the future is still pending; a task that failed on its own is
            // already done.
            if (pending != null && !pending.isDone()) pending.cancel(true);
            log.warn("[TextTool] translate failed target={} chars={}: {}",
                target, text.length(), e.toString());
            // 优先取根因消息；为空时退回异常类名
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String msg = cause.getMessage();
            return ApiResponse.error("翻译失败："
                + (msg != null && !msg.isBlank() ? msg : cause.getClass().getSimpleName()));
        }
    }

    /**
     * The question limit is checked after trimming, while the selection and context limits are
     * checked on the raw strings.
     */
    private static final int ASK_MAX_QUESTION_CHARS = 500;
    private static final int ASK_MAX_SELECTION_CHARS = 2000;
    private static final int ASK_MAX_CONTEXT_CHARS = 8000;
    // 短回答：max_tokens 压低
    private static final int ASK_MAX_TOKENS = 512;

    private static final String ASK_SYSTEM =
        "你是嵌在数据分析工作台里的快速问答助手。用户选中了一段文字并附带问题。" +
        "只根据提供的对话上下文与选区内容回答；上下文不足以回答就直说不知道，不要编造。" +
        "回答控制在 300 字以内，直接给结论，不复述问题，不加客套。" +
        "默认用简体中文回答，除非用户明确用其他语言提问。";

    /**
     * 即时问答：选中文本 + 对话上下文 + 用户问题 → 短回答，经 {@link StudioSdkTextTask} 异步执行。
     */
    @PostMapping("/ask")
    public ApiResponse<Map<String, Object>> quickAsk(@RequestBody Map<String, Object> body) {
        if (!quickAskEnabled) {
            return ApiResponse.error("临时问答功能已关闭");
        }
        String question = body.get("question") instanceof String s ? s.trim() : null;
        if (question == null || question.isEmpty()) {
            return ApiResponse.error("question 不能为空");
        }
        if (question.length() > ASK_MAX_QUESTION_CHARS) {
            return ApiResponse.error("问题过长（上限 " + ASK_MAX_QUESTION_CHARS + " 字）");
        }
        // A missing or non-string selection or context becomes "" and is simply left out of the
        // prompt.
        String selection = body.get("selection") instanceof String s ? s : "";
        if (selection.length() > ASK_MAX_SELECTION_CHARS) {
            return ApiResponse.error("选区过长（上限 " + ASK_MAX_SELECTION_CHARS + " 字）");
        }
        String context = body.get("context") instanceof String s ? s : "";
        if (context.length() > ASK_MAX_CONTEXT_CHARS) {
            return ApiResponse.error("上下文过长（上限 " + ASK_MAX_CONTEXT_CHARS + " 字）");
        }
        if (!llmClient.isConfigured()) {
            return ApiResponse.error("未配置 AI 模型，请先在设置中配置");
        }

        // Sections appear in the order context, selection, question, and blank ones are skipped. A
        // question alone yields just "问题：" followed by the question.
        StringBuilder userMessage = new StringBuilder();
        if (!context.isBlank()) {
            userMessage.append("对话上下文：\n").append(context).append("\n\n");
        }
        if (!selection.isBlank()) {
            userMessage.append("选区内容：\n").append(selection).append("\n\n");
        }
        userMessage.append("问题：").append(question);

        // 走默认 chat 模型（不传 modelOverride）；max_tokens 压低、temperature 低
        LLMClient.RequestOptions options = LLMClient.RequestOptions
            .withMaxTokensAndTimeout(ASK_MAX_TOKENS, TIMEOUT_MS)
            .withTemperature(0.2);

        // 记录请求耗时
        long startedAt = System.nanoTime();
        CompletableFuture<String> pending = null;
        try {
            pending = StudioSdkTextTask.runAsync(llmClient, ASK_SYSTEM, userMessage.toString(), options);
            String raw = awaitResult(pending);
            String answer = raw == null ? "" : raw.trim();
            if (answer.isEmpty()) {
                return ApiResponse.error("模型未返回答案");
            }
            Map<String, Object> data = new java.util.LinkedHashMap<>();
            data.put("answer", answer);
            data.put("model", llmClient.getModelName());
            data.put("elapsedMs", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt));
            return ApiResponse.ok(data);
        } catch (TimeoutException e) {
            if (pending != null) pending.cancel(true);
            return ApiResponse.error("问答超时，请稍后重试");
        } catch (InterruptedException e) {
            if (pending != null) pending.cancel(true);
            Thread.currentThread().interrupt();
            return ApiResponse.error("问答已中断，请重试");
        } catch (Exception e) {
            // Same error mapping as translate: only a still-pending task is cancelled, and the
            // root cause's message, or its class name when the message is blank, is returned.
            if (pending != null && !pending.isDone()) pending.cancel(true);
            log.warn("[TextTool] quick-ask failed questionChars={} contextChars={}: {}",
                question.length(), context.length(), e.toString());
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String msg = cause.getMessage();
            return ApiResponse.error("问答失败："
                + (msg != null && !msg.isBlank() ? msg : cause.getClass().getSimpleName()));
        }
    }
}
