package com.mivelor.server.agent.core.dto;

/**
 * The model's thought in one step: its visible text and its reasoning.
 */
public class AgentThought implements java.io.Serializable {

    /**
     * Both fields start as null and change only through their setters.
     */
    private String content;
    private String reasoning;

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getReasoning() { return reasoning; }
    public void setReasoning(String reasoning) { this.reasoning = reasoning; }
}
