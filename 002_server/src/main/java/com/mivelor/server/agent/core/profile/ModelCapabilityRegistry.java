package com.mivelor.server.agent.core.profile;

import org.springframework.stereotype.Component;

/**
 * Server-side {@code @Component} wiring for the shared model capability
 * registry, so consumers injecting {@code ModelCapabilityRegistry}
 * resolve a bean.
 */
@Component
public class ModelCapabilityRegistry
    extends com.aliyun.odps.agentic.config.ModelCapabilityRegistry {
}
