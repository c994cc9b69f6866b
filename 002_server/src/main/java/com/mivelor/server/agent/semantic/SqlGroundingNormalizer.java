package com.mivelor.server.agent.semantic;

import org.springframework.stereotype.Component;

/** SQL grounding normalization handed to AgentEngine and the action executors. */
@Component
public class SqlGroundingNormalizer {
}
