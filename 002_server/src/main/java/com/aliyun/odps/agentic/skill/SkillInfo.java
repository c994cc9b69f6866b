package com.aliyun.odps.agentic.skill;

/** A prompt skill found on disk: its name, description and full text. */
public record SkillInfo(String name, String description, String content) {
}
