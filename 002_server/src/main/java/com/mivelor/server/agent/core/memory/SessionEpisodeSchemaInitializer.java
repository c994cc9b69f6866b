/*
 * Runs the SDK session-episode schema setup against the dataSource bean at startup; the
 * @PostConstruct override adds only the lifecycle hook and delegates unchanged to the base class.
 */
package com.mivelor.server.agent.core.memory;

import jakarta.annotation.PostConstruct;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SessionEpisodeSchemaInitializer
        extends com.aliyun.odps.agentic.memory.index.SessionEpisodeSchemaInitializer {

    public SessionEpisodeSchemaInitializer(
            @Qualifier("dataSource") DataSource datasource) {
        super(datasource);
    }

    @Override
    @PostConstruct
    public void initializeSchema() {
        super.initializeSchema();
    }
}
