/*
 * Carries the agent's feature switches and numeric limits as a mutable bean with defaults set in
 * field initializers, so any property the host does not bind keeps that default. Two nested beans
 * group the run-loop and coding sub-agent settings. deepCopy gives callers a detached instance
 * they can change, for example for one session, without touching the shared one.
 */
package com.aliyun.odps.agentic.config;

/** Feature switches of the agent, bound from the host's {@code agent.*} properties. */
public class AgentFeatureSettings {

    /** Switches of the run loop that a session may override. */
    public static class RuntimeFlags {
        /**
         * The switch is on by default, and a session override sets it on its own copy.
         */
        private boolean groundingValidator = true;

        public boolean getGroundingValidator() { return groundingValidator; }
        public void setGroundingValidator(boolean groundingValidator) { this.groundingValidator = groundingValidator; }
    }

    /** Limits of coding sub-agents. */
    public static class CodingFlags {
        /**
         * These defaults apply until the host binds a value; the class itself enforces no ranges
         * on them.
         */
        private boolean enabled = true;
        private boolean autoResume = true;
        private int maxDepth = 2;
        private int maxConcurrentJobs = 3;
        private int maxGlobalJobs = 4;
        private int doomLoopThreshold = 3;
        private int eventRetentionDays = 7;

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public boolean isAutoResume() { return autoResume; }
        public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }
        public int getMaxDepth() { return maxDepth; }
        public void setMaxDepth(int maxDepth) { this.maxDepth = maxDepth; }
        public int getMaxConcurrentJobs() { return maxConcurrentJobs; }
        public void setMaxConcurrentJobs(int maxConcurrentJobs) { this.maxConcurrentJobs = maxConcurrentJobs; }
        public int getMaxGlobalJobs() { return maxGlobalJobs; }
        public void setMaxGlobalJobs(int maxGlobalJobs) { this.maxGlobalJobs = maxGlobalJobs; }
        public int getDoomLoopThreshold() { return doomLoopThreshold; }
        public void setDoomLoopThreshold(int doomLoopThreshold) { this.doomLoopThreshold = doomLoopThreshold; }
        public int getEventRetentionDays() { return eventRetentionDays; }
        public void setEventRetentionDays(int eventRetentionDays) { this.eventRetentionDays = eventRetentionDays; }
    }

    private RuntimeFlags runtime = new RuntimeFlags();
    private CodingFlags coding = new CodingFlags();
    private boolean semanticPackToolEnabled = true;
    private boolean joinFanoutGuardEnabled = true;
    private boolean partitionEnforcementEnabled = true;
    private boolean rejectionReflectionEnabled = true;
    private int partitionDefaultDays = 30;
    private int criticFailureSignalThreshold = 2;

    /** A new empty instance of the same class; subclasses return their own type. */
    protected AgentFeatureSettings newCopy() {
        // Subclasses override this so deepCopy returns their type. The new instance brings its own
        // fresh nested beans from the field initializers, and deepCopy fills those.
        return new AgentFeatureSettings();
    }

    /** A copy whose nested flags are copies too, so changing it leaves this one as it is. */
    public AgentFeatureSettings deepCopy() {
        // Values are copied field by field into the copy's own nested objects instead of sharing
        // them. A field added to this class or its nested beans keeps its default in copies unless
        // it is also copied here.
        AgentFeatureSettings copy = newCopy();
        copy.runtime.setGroundingValidator(runtime.getGroundingValidator());
        copy.coding.setEnabled(coding.isEnabled());
        copy.coding.setAutoResume(coding.isAutoResume());
        copy.coding.setMaxDepth(coding.getMaxDepth());
        copy.coding.setMaxConcurrentJobs(coding.getMaxConcurrentJobs());
        copy.coding.setMaxGlobalJobs(coding.getMaxGlobalJobs());
        copy.coding.setDoomLoopThreshold(coding.getDoomLoopThreshold());
        copy.coding.setEventRetentionDays(coding.getEventRetentionDays());
        copy.semanticPackToolEnabled = semanticPackToolEnabled;
        copy.joinFanoutGuardEnabled = joinFanoutGuardEnabled;
        copy.partitionEnforcementEnabled = partitionEnforcementEnabled;
        copy.rejectionReflectionEnabled = rejectionReflectionEnabled;
        copy.partitionDefaultDays = partitionDefaultDays;
        copy.criticFailureSignalThreshold = criticFailureSignalThreshold;
        return copy;
    }

    /**
     * This returns the live nested bean, so setters called on it change this instance and not a
     * copy.
     */
    public RuntimeFlags getRuntime() { return runtime; }
    /**
     * The passed object is stored as is; later changes to it show through this instance.
     */
    public void setRuntime(RuntimeFlags runtime) { this.runtime = runtime; }
    public CodingFlags getCoding() { return coding; }
    public void setCoding(CodingFlags coding) { this.coding = coding; }

    /**
     * This is a shortcut through the current coding bean, so it reflects a bean swapped in by
     * setCoding.
     */
    public boolean isCodingEnabled() { return coding.isEnabled(); }
    public boolean isSemanticPackToolEnabled() { return semanticPackToolEnabled; }
    public void setSemanticPackToolEnabled(boolean v) { this.semanticPackToolEnabled = v; }
    public boolean isJoinFanoutGuardEnabled() { return joinFanoutGuardEnabled; }
    public void setJoinFanoutGuardEnabled(boolean v) { this.joinFanoutGuardEnabled = v; }
    public boolean isPartitionEnforcementEnabled() { return partitionEnforcementEnabled; }
    public void setPartitionEnforcementEnabled(boolean v) { this.partitionEnforcementEnabled = v; }
    public boolean isRejectionReflectionEnabled() { return rejectionReflectionEnabled; }
    public void setRejectionReflectionEnabled(boolean v) { this.rejectionReflectionEnabled = v; }
    public int getPartitionDefaultDays() { return partitionDefaultDays; }
    public void setPartitionDefaultDays(int v) { this.partitionDefaultDays = v; }
    public int getCriticFailureSignalThreshold() { return criticFailureSignalThreshold; }
    public void setCriticFailureSignalThreshold(int v) { this.criticFailureSignalThreshold = v; }
}
