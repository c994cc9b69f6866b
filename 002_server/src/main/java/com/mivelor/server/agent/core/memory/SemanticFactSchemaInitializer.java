/*
 * Runs the SDK semantic-fact schema setup as a Spring bean bound to the bean named dataSource,
 * through a startup hook that only delegates to the base class.
 */
package com.mivelor.server.agent.core.memory;

import jakarta.annotation.PostConstruct;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * SDK {@link com.aliyun.odps.agentic.memory.index.SemanticFactSchemaInitializer}
 * run at startup against the {@code dataSource} bean.
 */
@Component
public class SemanticFactSchemaInitializer
        extends com.aliyun.odps.agentic.memory.index.SemanticFactSchemaInitializer {

    public SemanticFactSchemaInitializer(
            @Qualifier("dataSource") DataSource datasource) {
        super(datasource);
    }

    @Override
    @PostConstruct
    public void initializeSchema() {
        super.initializeSchema();
    }
}
