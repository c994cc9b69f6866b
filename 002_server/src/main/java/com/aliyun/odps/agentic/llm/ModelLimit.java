package com.aliyun.odps.agentic.llm;

/** Token limits of a model: its context window, and optional input and output caps. */
public record ModelLimit(int context, Integer input, Integer output) {
}
