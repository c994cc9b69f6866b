/*
 * Record of one loop iteration, linking the model's thought, the action taken and the observation
 * it produced, with a creation-time timestamp.
 */
package com.mivelor.server.agent.core.dto;

/**
 * 智能体执行步骤
 */
public class AgentStep implements java.io.Serializable {

    /**
     * Iteration number supplied by the caller; it defaults to 0.
     */
    protected int iteration;

    protected AgentThought thought;

    protected AgentAction action;

    protected AgentObservation observation;

    /**
     * Defaults to System.currentTimeMillis at construction, so it marks object creation rather
     * than when the action ran unless setTimestamp replaces it.
     */
    protected long timestamp = System.currentTimeMillis();

    public int getIteration() {
        return iteration;
    }

    public void setIteration(int iteration) {
        this.iteration = iteration;
    }

    public AgentThought getThought() {
        return thought;
    }

    public void setThought(AgentThought thought) {
        this.thought = thought;
    }

    public AgentAction getAction() {
        return action;
    }

    public void setAction(AgentAction action) {
        this.action = action;
    }

    public AgentObservation getObservation() {
        return observation;
    }

    public void setObservation(AgentObservation observation) {
        this.observation = observation;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
