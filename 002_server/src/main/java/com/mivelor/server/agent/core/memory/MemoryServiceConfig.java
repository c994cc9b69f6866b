package com.mivelor.server.agent.core.memory;

import com.aliyun.odps.agentic.memory.context.MemoryService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Creates the long-term memory service over the studio's semantic fact store. */
@Configuration
public class MemoryServiceConfig {

    /**
     * Spring must find a SqliteSemanticMemoryStore bean to build this, or the context fails to
     * start.
     */
    @Bean
    public MemoryService memoryService(SqliteSemanticMemoryStore store) {
        return new MemoryService(store);
    }
}
