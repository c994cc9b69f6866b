package com.mivelor.server.knowledge;

import org.springframework.stereotype.Component;

/**
 * Spring component exposing the library chunker.
 */
@Component
public class Chunker extends com.aliyun.odps.agentic.memory.knowledge.Chunker {
}
