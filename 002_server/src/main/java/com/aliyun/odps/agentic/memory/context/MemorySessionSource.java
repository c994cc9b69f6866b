package com.aliyun.odps.agentic.memory.context;

import com.aliyun.odps.agentic.memory.index.WorkingMemory;

/** The host's session objects as memory sees them. */
public final class MemorySessionSource {

    /**
     * This class only holds the nested interfaces and is never created.
     */
    private MemorySessionSource() {
    }

    /** A live run's context, which owns the run's working memory. */
    public interface Context {
        /**
         * The wildcard leaves the schema type to the host.
         */
        WorkingMemory<?> getWorkingMemory();
    }

    /** A table schema the host knows. */
    public interface Schema {
    }

    /** A stored session. */
    public interface SessionView {
    }
}
