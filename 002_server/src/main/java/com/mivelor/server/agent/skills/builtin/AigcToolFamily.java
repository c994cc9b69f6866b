package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The "aigc" tool (slides, audio and video projects) and the per-session delivery facts it
 * leaves for the finish step: which projects were changed in this run and whether a change is
 * still to be rendered, so the final answer can tell the user.
 *
 * <p>Not a bean yet: the aigc project services it fronts are not wired into the agent, so
 * ToolSkillRegistrar finds no instance and the tool is not offered.</p>
 */
public class AigcToolFamily implements Skill {

    /** Actions whose result is new or changed project content (slides, images, audio, video). */
    private static final Set<String> CONTENT_ACTIONS = Set.of(
            "importFile", "fillImage", "generateImage", "editSlide", "addSlide", "generateAudio",
            "generateMusic", "generateVideo", "compose", "concatAudio");

    private static final Map<String, FinishCaveat> CAVEATS = new ConcurrentHashMap<>();

    /**
     * What the final answer must say about aigc work of this run: the projects changed, whether a
     * render is still pending, and an optional detail line.
     */
    public record FinishCaveat(Set<String> changedProjects, boolean renderPending, String detail) {

        public FinishCaveat {
            changedProjects = changedProjects != null ? Set.copyOf(changedProjects) : Set.of();
        }

        public FinishCaveat merge(FinishCaveat other) {
            if (other == null || other.isEmpty()) return this;
            Set<String> projects = new LinkedHashSet<>(changedProjects);
            projects.addAll(other.changedProjects);
            return new FinishCaveat(projects, renderPending || other.renderPending,
                    other.detail != null ? other.detail : detail);
        }

        public boolean isEmpty() {
            return changedProjects.isEmpty() && !renderPending && (detail == null || detail.isBlank());
        }

        /** The reminder for the model at finish time; empty when there is nothing to say. */
        public String guidance() {
            if (isEmpty()) return "";
            return " Tell the user which aigc projects were changed (" + String.join(", ", changedProjects) + ")"
                    + (renderPending ? " and that their preview must be re-rendered before it shows the changes." : ".")
                    + (detail != null ? " " + detail : "");
        }

        /** The note appended to the final answer, in the user's language; empty when there is nothing to say. */
        public String userNotice(boolean zh) {
            if (isEmpty()) return "";
            String projects = String.join(", ", changedProjects);
            if (zh) {
                return "已修改的 AIGC 项目：" + projects + (renderPending ? "（预览需重新渲染后才会显示改动）" : "");
            }
            return "Changed AIGC projects: " + projects + (renderPending ? " (re-render the preview to see the changes)" : "");
        }
    }

    /** Takes the session's delivery facts, leaving none behind. */
    public static FinishCaveat consumeFinishCaveat(String sessionId) {
        FinishCaveat caveat = sessionId != null ? CAVEATS.remove(sessionId) : null;
        return caveat != null ? caveat : new FinishCaveat(Set.of(), false, null);
    }

    public static void clearSessionBookkeeping(String sessionId) {
        if (sessionId != null) CAVEATS.remove(sessionId);
    }

    public static boolean isContentProducingAction(String action) {
        return action != null && CONTENT_ACTIONS.contains(action);
    }

    /** The number of items (slides, images, clips) a result lists; 0 when it lists none. */
    public static int countContentItems(Object result) {
        if (!(result instanceof Map<?, ?> map)) return 0;
        for (String key : new String[]{"items", "slides", "images", "clips", "assets"}) {
            if (map.get(key) instanceof Collection<?> items) return items.size();
        }
        return map.get("itemCount") instanceof Number n ? n.intValue() : 0;
    }

    @Override
    public String getName() {
        return "aigc";
    }

    @Override
    public String getDescription() {
        return "AIGC projects: slides, audio and video";
    }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[]{
                SkillParameter.string("action", "aigc action name", true),
                new SkillParameter("params", "object", "Action-specific parameters", false),
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        return SkillResult.failure("aigc actions are not available in this build");
    }
}
