/*
 * Registers the shared vision capability probe as a Spring component so that the container
 * supplies its ModelOperationRunner.
 */
package com.mivelor.server.agent.llm;

import com.aliyun.odps.agentic.operation.ModelOperationRunner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 将共享模块的视觉能力探测注册为 Spring Bean，并注入 ModelOperationRunner。
 */
@Component
public class VisionCapabilityProbe extends com.aliyun.odps.agentic.config.VisionCapabilityProbe {

    @Autowired
    @Override
    public void setModelOperations(ModelOperationRunner modelOperations) {
        super.setModelOperations(modelOperations);
    }
}
