/*
 * Returns skill metadata from SkillRegistry over HTTP. One endpoint wraps all skill definitions
 * under a "skills" key. The other looks up one skill by name and returns its tool definition, or
 * 404 when the registry has no skill of that name.
 */
package com.mivelor.server.agent;

import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for skill metadata.
 *
 * Provides:
 * - GET  /api/agent/skills               → list all skill definitions
 * - GET  /api/agent/skills/{name}        → get a single skill's tool definition
 */
@RestController
@RequestMapping("/api/agent")
public class AgentMetadataController {

    private final SkillRegistry skillRegistry;

    public AgentMetadataController(SkillRegistry skillRegistry) {
        this.skillRegistry = skillRegistry;
    }

    @GetMapping("/skills")
    public ResponseEntity<Map<String, Object>> listSkills() {
        // The registry's definition list is returned under a single "skills" key so the response
        // is a JSON object rather than a bare array.
        return ResponseEntity.ok(Map.of("skills", skillRegistry.getSkillDefinitions()));
    }

    @GetMapping("/skills/{name}")
    public ResponseEntity<Map<String, Object>> getSkill(@PathVariable String name) {
        Skill skill = skillRegistry.getSkill(name);
        // A null from the registry means no skill has that name, and it is answered with an empty
        // 404.
        if (skill == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(skill.toToolDefinition());
    }
}
