/*
 * REST endpoints under /api/v1/skills for listing, inspecting, reloading and toggling skills, plus
 * a server-sent-events stream of loader events. The listing joins SkillRegistry's manifest views
 * with ToolActivationService's scope rules; the catalog shows only tools the main agent may call,
 * and optionally prompt skills. Each SSE client gets an id in the emitters map, and the loader's
 * event listener broadcasts to every entry. A daemon thread prunes closed writers every 15 s and
 * sends the rest a keepalive comment. A writer also leaves the map on completion, timeout, error
 * or a failed send.
 */
package com.mivelor.server.agent.skills;

import com.aliyun.odps.agentic.skill.manifest.SkillManifest;
import com.aliyun.odps.agentic.tool.ContextToolRegistry;
import com.aliyun.odps.agentic.tool.SkillParameter;
import com.mivelor.server.agent.core.tools.ToolActivationService;
import com.mivelor.server.agent.sse.SerializedSseWriter;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/api/v1/skills")
public class SkillsManagementController {

    private static final Logger log = LoggerFactory.getLogger(SkillsManagementController.class);

    private final SkillsLoader skillsLoader;
    private final SkillRegistry skillRegistry;
    private final ToolActivationService toolActivationService;
    /**
     * Keyed by a per-connection id from emitterIdSeq, so each removal callback deletes only its
     * own writer. The map is concurrent because request threads, broadcasts and the keepalive
     * thread all touch it.
     */
    private final Map<Long, SerializedSseWriter> emitters = new ConcurrentHashMap<>();
    private final AtomicLong emitterIdSeq = new AtomicLong();
    /**
     * A daemon thread, so it does not keep the JVM alive; it is stopped in shutdownKeepalive.
     */
    private final ScheduledExecutorService keepaliveExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "skills-events-keepalive");
        t.setDaemon(true);
        return t;
    });

    public SkillsManagementController(SkillsLoader skillsLoader,
                                      SkillRegistry skillRegistry,
                                      ToolActivationService toolActivationService) {
        this.skillsLoader = skillsLoader;
        this.skillRegistry = skillRegistry;
        this.toolActivationService = toolActivationService;
        // Registered at construction, so broadcasts can arrive before any client connects; with an
        // empty map they do nothing.
        skillsLoader.addEventListener(this::broadcastEvent);
        // Drop closed SSE writers so the emitters map doesn't leak, and send a
        // keepalive comment to the rest.
        keepaliveExecutor.scheduleAtFixedRate(() -> emitters.entrySet().removeIf(entry -> {
            var writer = entry.getValue();
            if (writer.isClosed()) {
                return true;
            }
            writer.sendComment("ka");
            return false;
        }), 15, 15, TimeUnit.SECONDS);
    }

    @PreDestroy
    void shutdownKeepalive() {
        keepaliveExecutor.shutdownNow();
    }

    @GetMapping
    public Map<String, Object> list() {
        // Tags child-only tools by adding agentScope=codingChild to the returned maps in place.
        // total counts manifest-backed and builtin pseudo-manifest entries alike.
        List<Map<String, Object>> manifests = skillRegistry.listManifests();
        for (Map<String, Object> view : manifests) {
            Object name = view.get("name");
            if (name != null && toolActivationService.isChildOnlyTool(String.valueOf(name))) {
                view.put("agentScope", "codingChild");
            }
        }
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("total", manifests.size());
        resp.put("skills", manifests);
        // String.valueOf renders a null directory as "null" instead of throwing.
        resp.put("userDir", String.valueOf(skillsLoader.getUserSkillsDir()));
        return resp;
    }

    /**
     * 返回 Skill 目录。
     * - 工具 Skill：仅包含主 Agent 可调用的；orchestration 工具标记 orchestration: true。
     * - Prompt Skill 仅当 {@code includePromptSkills=true} 时包含，visible 取自其启用状态。
     */
    @GetMapping("/catalog")
    public Map<String, Object> catalog(@RequestParam(defaultValue = "false") boolean includePromptSkills) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (String name : skillRegistry.getAvailableSkills()) {
            // Tools are filtered twice, first by main-agent callability and then by a registry
            // lookup, so an available name with no retrievable Skill is skipped.
            if (!toolActivationService.isMainAgentCallable(name)) {
                continue;
            }
            Skill skill = skillRegistry.getSkill(name);
            if (skill == null) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", skill.getName());
            item.put("description", skill.getDescription());
            item.put("type", "tool");
            if (skill.isOrchestration()) {
                item.put("orchestration", true);
            }
            List<Map<String, Object>> params = new ArrayList<>();
            // Parameters are flattened to name, type, description and required, with enum added
            // only when non-empty; other SkillParameter fields are not exposed.
            for (SkillParameter p : skill.getParameters()) {
                Map<String, Object> pm = new LinkedHashMap<>();
                pm.put("name", p.getName());
                pm.put("type", p.getType());
                pm.put("description", p.getDescription());
                pm.put("required", p.isRequired());
                if (p.getEnumValues() != null && !p.getEnumValues().isEmpty()) {
                    pm.put("enum", p.getEnumValues());
                }
                params.add(pm);
            }
            item.put("parameters", params);
            items.add(item);
        }

        if (includePromptSkills) {
            List<SkillManifest> promptSkills = skillsLoader.listPromptSkills();
            for (SkillManifest m : promptSkills) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("name", m.getName());
                // A prompt skill without a description falls back to its name; visible mirrors the
                // manifest's enabled flag.
                item.put("description", m.getDescription() != null ? m.getDescription() : m.getName());
                item.put("type", "prompt");
                item.put("version", m.getVersion());
                item.put("visible", m.isEnabled());
                item.put("parameters", List.of());
                items.add(item);
            }
        }

        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("total", items.size());
        resp.put("skills", items);
        return resp;
    }

    @GetMapping("/{name}")
    public Map<String, Object> get(@PathVariable String name) {
        // Looks up manifests only, so a registered skill without a manifest reports "skill not
        // found" here even though list shows it as BUILTIN. Not-found is signalled in the body,
        // not by the HTTP status.
        SkillManifest m = skillsLoader.findManifest(name);
        Map<String, Object> resp = new LinkedHashMap<>();
        if (m == null) {
            resp.put("success", false);
            resp.put("error", "skill not found: " + name);
            return resp;
        }
        resp.put("success", true);
        resp.put("manifest", m.toMetadataMap());
        resp.put("registered", skillRegistry.hasSkill(name));
        return resp;
    }

    @PostMapping("/reload")
    public Map<String, Object> reload() {
        // total is the count returned by the loader's reload.
        int total = skillsLoader.reload();
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("total", total);
        resp.put("message", "Reloaded " + total + " manifests");
        return resp;
    }

    @PostMapping("/{name}/enable")
    public Map<String, Object> enable(@PathVariable String name) {
        return setEnabled(name, true);
    }

    @PostMapping("/{name}/disable")
    public Map<String, Object> disable(@PathVariable String name) {
        return setEnabled(name, false);
    }

    private Map<String, Object> setEnabled(String name, boolean enabled) {
        // The existence check uses the manifest, so builtin skills without a manifest cannot be
        // toggled here.
        SkillManifest m = skillsLoader.findManifest(name);
        Map<String, Object> resp = new LinkedHashMap<>();
        if (m == null) {
            resp.put("success", false);
            resp.put("error", "skill not found: " + name);
            return resp;
        }
        skillsLoader.setEnabled(name, enabled);
        resp.put("success", true);
        resp.put("name", name);
        resp.put("enabled", enabled);
        return resp;
    }

    @GetMapping(path = "/events", produces = "text/event-stream")
    public SseEmitter events() {
        // A timeout of 0 means the emitter never times out on the server side; the connection ends
        // by completion, error or shutdown.
        SseEmitter emitter = new SseEmitter(0L);
        SerializedSseWriter writer = new SerializedSseWriter(emitter);
        long id = emitterIdSeq.incrementAndGet();
        // Registered before the callbacks and the hello event, so a broadcast that races with
        // setup can already reach this client.
        emitters.put(id, writer);
        // All three callbacks remove and close the writer, so every termination path frees the map
        // slot.
        emitter.onCompletion(() -> {
            emitters.remove(id);
            writer.close();
        });
        emitter.onTimeout(() -> {
            emitters.remove(id);
            writer.close();
        });
        emitter.onError(t -> {
            emitters.remove(id);
            writer.close();
        });
        // 立即发送 hello 事件；发送失败则移除该连接。
        Map<String, Object> hello = new LinkedHashMap<>();
        hello.put("type", "hello");
        hello.put("ts", System.currentTimeMillis());
        if (!writer.send(SseEmitter.event().name("hello").data(hello))) {
            emitters.remove(id);
        }
        return emitter;
    }

    private void broadcastEvent(Map<String, Object> payload) {
        // The event name is the payload's type, defaulting to skill_event; the same payload map is
        // sent to every client.
        Object type = payload.getOrDefault("type", "skill_event");
        for (Map.Entry<Long, SerializedSseWriter> entry : emitters.entrySet()) {
            if (!entry.getValue().send(SseEmitter.event()
                    .name(String.valueOf(type))
                    .data(payload))) {
                // Removing while iterating a ConcurrentHashMap entry set is allowed and does not
                // throw ConcurrentModificationException.
                emitters.remove(entry.getKey());
            }
        }
    }

    /** 获取 Skill 执行历史 */
    @GetMapping("/history")
    public Map<String, Object> executionHistory() {
        // Each record is converted with its own toMap; total is the history size at the moment of
        // the call.
        List<Map<String, Object>> records = skillRegistry.getExecutionHistory().stream()
                .map(ContextToolRegistry.SkillExecutionRecord::toMap)
                .toList();
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("total", records.size());
        resp.put("history", records);
        return resp;
    }

    /**
     * Counts writers still in the map, including closed ones the keepalive sweep has not yet
     * pruned.
     */
    public int getEmitterCount() {
        return emitters.size();
    }
}
