package com.aliyun.odps.agentic.memory.knowledge;

/** Gives the knowledge base its embedding and rerank client, when retrieval is set up. */
public interface KnowledgeRetrievalProvider {

    /** Whether retrieval can be used now, and why not. */
    record Capability(boolean available, String reason) {
        /**
         * Reason is null when retrieval is available.
         */
        public static Capability ok() {
            return new Capability(true, null);
        }

        public static Capability unavailable(String reason) {
            return new Capability(false, reason);
        }
    }

    /**
     * Reason tells why retrieval cannot be used now.
     */
    Capability capability();

    DashScopeRetrievalClient client();
}
