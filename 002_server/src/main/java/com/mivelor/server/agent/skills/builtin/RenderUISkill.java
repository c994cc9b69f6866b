/*
 * Validates a model-supplied UI spec and returns it as the data of a successful skill result. The
 * spec arrives as a map or as a JSON string that is parsed first. Each component's type must be in
 * a fixed set, and HtmlBlock markup is size-capped. The result data carries a copy of the spec
 * with string keys and the normalized component list, plus an optional title and the waitForInput
 * flag. When waiting, it also carries the session id from the agent context.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * renderUI: checks a UI spec {title?, layout?, components: [{type, props}]} and hands it to the
 * front end as a render_ui card. With waitForInput (Form / Confirmation) the run waits for the
 * user's answer under a pending confirmation whose id the card carries.
 */
public class RenderUISkill implements Skill {

    /**
     * Exact, case-sensitive whitelist: a type of "chart", or a missing type read as the empty
     * string, fails the whole call.
     */
    private static final Set<String> TYPES = Set.of(
            "Chart", "MetricCard", "Table", "Form", "Confirmation", "HtmlBlock", "Mermaid", "Markdown");
    /**
     * The limit is measured in UTF-8 bytes, not chars, so 30,000 three-byte CJK characters count
     * as 90,000 bytes and are rejected.
     */
    private static final int MAX_HTML_BYTES = 64 * 1024;
    private static final ObjectMapper JSON = new ObjectMapper();

    @Override
    public String getName() {
        return "renderUI";
    }

    @Override
    public String getDescription() {
        return "Render UI components (Chart, MetricCard, Table, Form, Confirmation, HtmlBlock, Mermaid, Markdown)";
    }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[]{
                new SkillParameter("spec", "object", "UI spec: {title?, layout?, components: [{type, props}]}", true),
                SkillParameter.string("title", "Card header title", false),
                SkillParameter.bool("waitForInput", "Wait for the user to submit a Form/Confirmation", false),
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        Object rawSpec = args != null ? args.get("spec") : null;
        // Only a non-blank string is parsed; a blank string stays a String and is rejected by the
        // map check below.
        if (rawSpec instanceof String text && !text.isBlank()) {
            try {
                rawSpec = JSON.readValue(text, Map.class);
            } catch (Exception e) {
                return SkillResult.failure("spec is not valid JSON: " + e.getMessage());
            }
        }
        if (!(rawSpec instanceof Map<?, ?> specMap)) {
            return SkillResult.failure("spec is required: {title?, layout?, components: [{type, props}]}");
        }
        // asRowList decides which list entries count as components; when it yields nothing the
        // call fails just below.
        List<Map<String, Object>> components = SkillArgUtils.asRowList(specMap.get("components"));
        if (components.isEmpty()) {
            return SkillResult.failure("spec.components must hold at least one {type, props} component");
        }
        for (Map<String, Object> component : components) {
            String type = SkillArgUtils.asString(component.get("type"), "");
            if (!TYPES.contains(type)) {
                return SkillResult.failure("Unknown component type '" + type + "'; allowed: " + TYPES);
            }
            // Only checked when props is a map; a null html becomes the text "null" and passes.
            if ("HtmlBlock".equals(type) && component.get("props") instanceof Map<?, ?> props
                    && String.valueOf(props.get("html")).getBytes(StandardCharsets.UTF_8).length > MAX_HTML_BYTES) {
                return SkillResult.failure("HtmlBlock html exceeds 64KB");
            }
        }
        Map<String, Object> spec = new LinkedHashMap<>();
        // Copying keeps the spec's key order and lets the components entry be replaced by the
        // normalized list without changing the caller's map.
        specMap.forEach((k, v) -> spec.put(String.valueOf(k), v));
        spec.put("components", components);
        // The explicit title argument wins over spec.title; with neither, title is null and
        // vizTitle is left out of the data.
        String title = SkillArgUtils.asString(args.get("title"), SkillArgUtils.asString(spec.get("title"), null));
        boolean waitForInput = SkillArgUtils.asBoolean(args.get("waitForInput"), false);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("spec", spec);
        if (title != null) data.put("vizTitle", title);
        data.put("waitForInput", waitForInput);
        // the confirmation id under which the answer comes back is added when the run waits for it
        if (waitForInput && context != null) {
            data.put("sessionId", context.getSessionId());
        }
        // Example: title 'Sales', two components, waiting gives "Rendered UI card 'Sales' with 2
        // component(s); waiting for user input".
        return SkillResult.success("Rendered UI card" + (title != null ? " '" + title + "'" : "")
                + " with " + components.size() + " component(s)" + (waitForInput ? "; waiting for user input" : ""), data);
    }
}
