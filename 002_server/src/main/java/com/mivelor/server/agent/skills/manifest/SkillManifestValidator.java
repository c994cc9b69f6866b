package com.mivelor.server.agent.skills.manifest;

import org.springframework.stereotype.Component;

/**
 * MaxQuery subclass of {@link com.aliyun.odps.agentic.skill.manifest.SkillManifestValidator}.
 *
 * <p>Thin subclass that wires the SDK validator into the Spring container.
 */
@Component
public class SkillManifestValidator extends com.aliyun.odps.agentic.skill.manifest.SkillManifestValidator {
}
