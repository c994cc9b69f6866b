/*
 * Binds the SDK working memory to studio table schemas, passing the TableSchema toMap and fromMap
 * converters so the base class can turn schemas into maps and rebuild them.
 */
package com.mivelor.server.agent.core.memory;

import com.mivelor.server.agent.core.AgentContext;

import java.util.List;
import java.util.Map;

/**
 * Studio working memory — caps and schema codecs from {@link AgentContext.TableSchema}.
 */
public class WorkingMemory extends com.aliyun.odps.agentic.memory.index.WorkingMemory<AgentContext.TableSchema> {

    public WorkingMemory(Map<String, AgentContext.TableSchema> schemas, Map<String, List<String>> partitions) {
        // The short form passes a sqlCap of 8 and a chartCap of 4 to the full constructor.
        this(schemas, partitions, 8, 4);
    }

    public WorkingMemory(Map<String, AgentContext.TableSchema> schemas,
                         Map<String, List<String>> partitions,
                         int sqlCap,
                         int chartCap) {
        super(schemas, partitions, sqlCap, chartCap,
                AgentContext.TableSchema::toMap,
                AgentContext.TableSchema::fromMap);
    }
}
