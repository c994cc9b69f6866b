package com.aliyun.odps.agentic.agent;

/** The provider and model an agent asks for. */
public record ModelConfig(String provider, String model) {
}
