package com.aliyun.odps.agentic.skill;

/** A skill an agent names, with the path it is loaded from. */
public record SkillConfig(String name, String path) {
}
