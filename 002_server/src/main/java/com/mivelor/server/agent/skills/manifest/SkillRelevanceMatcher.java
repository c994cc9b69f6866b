package com.mivelor.server.agent.skills.manifest;

import org.springframework.stereotype.Component;

/**
 * MaxQuery subclass of {@link com.aliyun.odps.agentic.skill.manifest.SkillRelevanceMatcher}.
 *
 * <p>Thin subclass that wires the SDK matcher into the Spring container.
 */
@Component
public class SkillRelevanceMatcher extends com.aliyun.odps.agentic.skill.manifest.SkillRelevanceMatcher {
}
