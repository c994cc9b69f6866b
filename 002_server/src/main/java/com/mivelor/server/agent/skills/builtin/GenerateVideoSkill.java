/*
 * Exposes an agent tool that animates a session image into a short video. execute reads the latest
 * image generation config, validates imagePath and instruction, normalises the optional duration
 * and resolution, and hands all of it to VideoGenService together with a progress callback. That
 * callback forwards each stage message to the agent context as a tool_progress event. The returned
 * result becomes either a failure or a video payload pointing at the saved file.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.imagegen.ImageGenConfig;
import com.mivelor.server.imagegen.ImageGenConfigService;
import com.mivelor.server.imagegen.VideoGenService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image-to-video generation skill. Animates an existing session image with a camera/scene
 * description, and saves an MP4 into the session.
 *
 * <p>Uses the image generation config. This is a slow task, so progress is reported via
 * {@code tool_progress} events.
 */
public class GenerateVideoSkill implements Skill {

    private static final Logger log = LoggerFactory.getLogger(GenerateVideoSkill.class);

    private final ImageGenConfigService configService;
    private final VideoGenService videoGenService;

    public GenerateVideoSkill(ImageGenConfigService configService, VideoGenService videoGenService) {
        this.configService = configService;
        this.videoGenService = videoGenService;
    }

    @Override
    public String getName() { return "generateVideo"; }

    @Override
    public String getDescription() {
        return "Generate a short video (image-to-video) from an existing session image as the first "
                + "frame plus a camera/scene description, using AI i2v models (wan2.7-i2v or "
                + "happyhorse-1.1-i2v). Use for: turning a data-story poster into a short animated clip, "
                + "dynamic renditions of key conclusions. "
                + "This is a slow async task (~1-5 minutes). The MP4 is saved to the session's videos/ directory.";
    }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[] {
            SkillParameter.string("imagePath",
                    "Session-relative path of the first-frame image "
                            + "(e.g. localPath from a prior image result).", true),
            SkillParameter.string("instruction",
                    "Camera motion / scene description. "
                            + "Example: '镜头从全景缓慢推进至标题「存储周报」，然后下移到关键指标卡片'", true, 1300),
            SkillParameter.number("duration",
                    "Video duration in seconds (optional, model-dependent, typically 5).", false),
            SkillParameter.enumeration("resolution",
                    "Output resolution (optional).", false,
                    List.of("720P", "1080P")),
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // A missing config or blank API key stops the call before any argument is read; the
        // message is given in two languages.
        ImageGenConfig config = configService.getLatest();
        if (config == null || isBlank(config.getApiKey())) {
            return SkillResult.failure(
                    "图片生成未配置 API Key。请在「设置 → 图片生成」中配置。\n"
                    + "Image generation API key not configured. Please configure in Settings > Image Generation.");
        }

        // Any non-null value is stringified and trimmed; null or whitespace-only input becomes
        // empty and is rejected below.
        String imagePath = args.get("imagePath") != null ? String.valueOf(args.get("imagePath")).trim() : "";
        String instruction = args.get("instruction") != null ? String.valueOf(args.get("instruction")).trim() : "";
        if (imagePath.isEmpty() || instruction.isEmpty()) {
            return SkillResult.failure("imagePath 和 instruction 参数不能为空");
        }

        // Optional duration / resolution passthrough.
        Integer duration = null;
        Object d = args.get("duration");
        // duration accepts a number, truncated by intValue (7.9 gives 7), or a numeric string; an
        // unparsable string such as "five" leaves it null.
        if (d instanceof Number n) duration = n.intValue();
        else if (d instanceof String s && !s.isBlank()) {
            try { duration = Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) { /* leave null */ }
        }
        // resolution is passed through as given after trimming; null means it was not supplied.
        String resolution = args.get("resolution") != null ? String.valueOf(args.get("resolution")).trim() : null;

        // The session id is null when there is no context; it is still passed to the service and
        // logged.
        String sessionId = context != null ? context.getSessionId() : null;

        // Bridge the video generation stages onto the chat stream as tool_progress events.
        AgentContext ctx = context;
        // Null contexts and null messages are skipped, so the callback can be invoked even without
        // a context.
        Consumer<String> progress = msg -> {
            if (ctx != null && msg != null) {
                ctx.emitEvent("tool_progress", Map.of("tool", "generateVideo", "message", msg));
            }
        };
        // A first stage message goes out before the slow service call, so the client sees progress
        // at once.
        progress.accept("正在准备图生视频…");

        // Only the first 12 characters of the session id are logged; shorter ids are logged whole.
        log.info("[GenerateVideoSkill] Generating video: path={}, duration={}, resolution={}, session={}",
                imagePath, duration, resolution,
                sessionId != null ? sessionId.substring(0, Math.min(12, sessionId.length())) : "(none)");

        VideoGenService.VideoResult result =
                videoGenService.generateVideo(config, imagePath, instruction, duration, resolution, sessionId, progress);

        // The service reports failure through the result rather than by throwing; its error text
        // is appended to the message.
        if (!result.success) {
            return SkillResult.failure("视频生成失败: " + result.error);
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("displayKind", "video");
        payload.put("model", result.model);
        payload.put("localPath", result.localPath);
        payload.put("title", "AI 生成视频");
        String successMsg = "已生成视频（" + result.model + "），已保存到会话文件。";
        // localPath goes both into the payload and as the third argument to success.
        return SkillResult.success(successMsg, payload, result.localPath);
    }

    private static boolean isBlank(String s) { return s == null || s.isBlank(); }
}
