package com.aliyun.odps.agentic.model;

import com.aliyun.odps.agentic.llm.Model;

/** One conversation of an agent; the model, when set, overrides the engine's default. */
public record Session(String id, String agent, String title, Model model) {

    /**
     * No title yet, and a null model, which leaves the engine's default in use.
     */
    public Session(String id, String agent) {
        this(id, agent, null, null);
    }

    /**
     * Records are immutable: the with-methods return a new session and leave this one unchanged.
     */
    public Session withTitle(String title) {
        return new Session(id, agent, title, model);
    }

    public Session withModel(Model model) {
        return new Session(id, agent, title, model);
    }
}
