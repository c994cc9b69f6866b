/*
 * Exposes an agent tool that either creates a picture from a text prompt or changes an existing
 * session image, running synchronously. execute validates the arguments, loads the latest
 * image-generation config and stops early when no API key is set. It then hands the work to
 * ImageGenService, along with a callback that turns service progress messages into tool_progress
 * events on the AgentContext. On success it returns a text summary with a Markdown image link
 * built from the saved localPath, a structured data map and the path itself. A service error
 * becomes a failure whose prefix depends on the action.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.execution.PerActionContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.imagegen.ImageGenConfig;
import com.mivelor.server.imagegen.ImageGenConfigService;
import com.mivelor.server.imagegen.ImageGenService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI 图片生成与编辑技能（同步执行）。
 * AI image generation and editing skill (synchronous execution).
 *
 * <p>模型支持 / Models:
 * <ul>
 *   <li>文生图：qwen-image-3.0-pro / wan2.7-image-pro</li>
 *   <li>图文编辑：保存为新版本，保留原图</li>
 * </ul>
 *
 * <p>从图片生成配置读取模型参数，支持自定义分辨率和反向提示词，返回完整结果。</p>
 *
 * <p>Reads model parameters from the image generation config,
 * supports custom resolution and negative prompt, and returns the complete result.</p>
 */
public class ImageGenSkill implements Skill {

    private static final Logger log = LoggerFactory.getLogger(ImageGenSkill.class);

    private final ImageGenConfigService configService;
    private final ImageGenService imageGenService;

    public ImageGenSkill(ImageGenConfigService configService, ImageGenService imageGenService) {
        this.configService = configService;
        this.imageGenService = imageGenService;
    }

    @Override
    public String getName() {
        // This name is also written as the "tool" field of every progress payload emitted during
        // execute.
        return "image";
    }

    @Override
    public String getDescription() {
        return "Generate or edit images using AI image models (qwen-image-3.0-pro or wan2.7-image-pro). "
                + "action=generate: create an image from prompt, for posters, report covers, conceptual infographics "
                + "and visual summaries. NOT for precise data charts (use generateChart); AI-rendered numbers may be inaccurate. "
                + "action=edit: use imagePath from a prior image result and describe the change in prompt, for fixing text, "
                + "replacing backgrounds, adjusting local elements or style. Describe target regions in words "
                + "(no bounding-box/mask). Edits save a NEW version and preserve the original.";
    }

    @Override
    public SkillParameter[] getParameters() {
        // Only action and prompt are marked required here; the rule that imagePath goes with edit
        // and never with generate is enforced in execute.
        return new SkillParameter[]{
                SkillParameter.enumeration("action",
                        "generate = create a new image; edit = modify an existing image",
                        true, List.of("generate", "edit")),
                SkillParameter.string("prompt",
                        "For generate: describe layout, style, colors, text and visual elements. "
                                + "For edit: describe the change and any target region in words.",
                        true, 1300),
                SkillParameter.string("imagePath",
                        "Required for edit, omit for generate. Session-relative source image path " +
                                "(e.g. sessions/{id}/images/img-xxx.png), typically localPath from a prior image result.",
                        false),
                SkillParameter.string("title",
                        "Short title for the resulting image. Optional.", false),
                SkillParameter.string("size",
                        "Optional output resolution, e.g. 2048*2048, 2368*1728, 1728*2368, 2688*1536 or 1536*2688. "
                                + "Generate defaults to configured size; edit defaults to the input image size.",
                        false),
                SkillParameter.string("negativePrompt",
                        "Generate only: elements to avoid (qwen-image models only).", false),
                SkillParameter.bool("promptExtend",
                        "Generate only: enable prompt auto-rewriting for richer details (may increase latency). Default: false.", false),
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // A missing or non-string action becomes an empty string and fails the check below;
        // trimming means " edit " is accepted.
        String action = args.get("action") instanceof String s ? s.trim() : "";
        if (!"generate".equals(action) && !"edit".equals(action)) {
            return SkillResult.failure("action 必须为 generate 或 edit。 / action must be generate or edit.");
        }
        String prompt = args.get("prompt") instanceof String s ? s.trim() : "";
        if (prompt.isEmpty()) {
            return SkillResult.failure("prompt 参数不能为空。 / prompt is required.");
        }
        String imagePath = args.get("imagePath") instanceof String s ? s.trim() : "";
        boolean editing = "edit".equals(action);
        // imagePath is tied to the action both ways: edit needs a source path, and generate
        // rejects one instead of silently ignoring it.
        if (editing && imagePath.isEmpty()) {
            return SkillResult.failure(
                    "edit 操作必须提供 imagePath。 / imagePath is required for edit.");
        }
        if (!editing && !imagePath.isEmpty()) {
            return SkillResult.failure(
                    "提供 imagePath 时请使用 action=edit。 / Use action=edit with imagePath.");
        }

        // 从 ImageGenConfigService 读取最新配置，未配置 API Key 时直接失败
        // Read the latest config from ImageGenConfigService; fail if no API key is configured.
        ImageGenConfig config = configService.getLatest();
        // Runs before any progress event or service call, so a missing or blank key produces no
        // tool_progress events at all.
        if (config == null || config.getApiKey() == null || config.getApiKey().isBlank()) {
            return SkillResult.failure(
                    "图片生成与编辑未配置 API Key。请在「设置 → 图片生成」中配置。\n"
                            + "Image generation/editing API key not configured. Please configure in Settings > Image Generation.");
        }

        String title = args.get("title") instanceof String s ? s.trim() : "";
        // Unlike title, which falls back to "", an absent or non-string size stays null, so the
        // service receives null rather than an empty string.
        String size = args.get("size") instanceof String s ? s.trim() : null;
        // 从 AgentContext 获取 sessionId
        // 读取当前 tool_call id，挂到所有进度事件上
        // Read the current tool_call id so every progress event carries it.
        String sessionId = context != null ? context.getSessionId() : null;
        // Read once and captured by the lambda below, so every event from this call carries the
        // same id; the field is left out when the id is null.
        final String toolCallId = PerActionContext.currentToolCallId();
        // 通过 AgentContext 发结构化进度事件
        // emit structured progress events through the AgentContext
        Consumer<String> progress = msg -> {
            // Progress messages are dropped without error when there is no context or the message
            // is null.
            if (context != null && msg != null) {
                java.util.Map<String, Object> payload = new java.util.LinkedHashMap<>();
                payload.put("tool", getName());
                payload.put("message", msg);
                if (toolCallId != null) payload.put("toolCallId", toolCallId);
                context.emitEvent("tool_progress", payload);
            }
        };
        // The first progress event is sent before the blocking service call, so a listener sees
        // activity straight away.
        progress.accept(editing ? "正在准备图像编辑…" : "正在准备图片生成…");

        ImageGenService.GenResult result;
        if (editing) {
            log.info("[image] Editing image: path={}, promptLength={}, session={}",
                    imagePath, prompt.length(), sessionId);
            result = imageGenService.editImage(config, imagePath, prompt, size, sessionId, progress);
        } else {
            // 将全局风格拼接到用户 prompt 前面（如果非空且没有包含在 prompt 中）
            String style = config.getStyle();
            // The configured style is prepended for generate only; edits use the raw prompt. For
            // example, style "flat vector" with prompt "a cat" becomes "flat vector。a cat", but a
            // prompt already containing "flat vector" is left unchanged.
            if (style != null && !style.isBlank() && !prompt.contains(style)) {
                prompt = style + "。" + prompt;
            }
            // An explicit negativePrompt string overrides the config, even one that is empty after
            // trimming. The configured value is used only when the argument is absent or not a
            // string.
            String negative = args.get("negativePrompt") instanceof String s ? s.trim() : config.getNegativePrompt();
            // Only a real Boolean TRUE enables extension; a string "true" or a missing value gives
            // false.
            boolean promptExtend = Boolean.TRUE.equals(args.get("promptExtend"));
            log.info("[image] Generating image: title={}, size={}, promptLength={}, session={}",
                    title, size, prompt.length(), sessionId);
            result = imageGenService.generate(config, prompt, negative, size, sessionId, progress, promptExtend);
        }

        // The service's error text is passed through after an action-specific prefix, so the
        // caller can tell which operation failed.
        if (!result.success) {
            String prefix = editing ? "图像编辑失败: " : "图片生成失败: ";
            return SkillResult.failure(prefix + result.error);
        }

        String displayTitle = title.isEmpty() ? (editing ? "AI 编辑图片" : "AI 生成图片") : title;

        // 结构化 data 载荷
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("displayKind", "image");
        data.put("action", action);
        data.put("model", result.model);
        data.put("size", result.size);
        data.put("localPath", result.localPath);
        data.put("title", displayTitle);
        // This is the prompt actually sent to the service, so for generate it includes any
        // prepended style.
        data.put("prompt", prompt);

        // 生成 Markdown 引用，使用 localPath 通过后端代理获取图片
        String imageMarkdown = "";
        // With no usable localPath the summary carries no image link, but success is still
        // returned with the data map.
        if (result.localPath != null && !result.localPath.isBlank()) {
            // Encoding keeps the whole path in one query parameter. For example, "sessions/a
            // b/x.png" becomes "sessions%2Fa+b%2Fx.png".
            String encodedPath = java.net.URLEncoder.encode(result.localPath, java.nio.charset.StandardCharsets.UTF_8);
            imageMarkdown = "\n\n![image](/api/v1/image-gen/image?path=" + encodedPath + ")";
        }

        // For example, an untitled generate call on a model named M yields 已生成图片「AI 生成图片」（M）,
        // followed by the image link when one was built.
        String summary = (editing ? "已编辑图片「" : "已生成图片「") + displayTitle + "」（" + result.model + "）" + imageMarkdown;
        return SkillResult.success(summary, data, result.localPath);
    }
}
