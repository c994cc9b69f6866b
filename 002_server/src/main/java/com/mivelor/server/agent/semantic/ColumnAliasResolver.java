package com.mivelor.server.agent.semantic;

import org.springframework.stereotype.Component;

/** Column alias resolution held by PromptManager. */
@Component
public class ColumnAliasResolver {
}
