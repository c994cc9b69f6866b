package com.mivelor.server.agent.core.memory;

import com.mivelor.server.agent.core.runtime.StudioSdkSqlDatabase;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * SDK {@link com.aliyun.odps.agentic.memory.index.SqliteSemanticMemoryStore}
 * on the studio JdbcTemplate. All store logic lives in the SDK base class.
 */
@Service
@Primary
public class SqliteSemanticMemoryStore extends com.aliyun.odps.agentic.memory.index.SqliteSemanticMemoryStore {

    /**
     * Primary makes this store the one injected when several semantic memory store beans exist.
     */
    public SqliteSemanticMemoryStore(
            @Qualifier("jdbcTemplate") JdbcTemplate jdbc) {
        super(new StudioSdkSqlDatabase(jdbc));
    }
}
