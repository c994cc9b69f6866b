/*
 * Registers the shared file knowledge-base service as a Spring bean, with its data directory taken
 * from the maxquery.data.dir property. It is wired with the local retrieval, extraction, chunking,
 * privacy and vision collaborators.
 */
package com.mivelor.server.knowledge;

import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.knowledge.vision.KbVisionIndexer;

import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/** Max Query adapter over the shared file knowledge-base service. */
@Service
public class KnowledgeBaseService extends com.aliyun.odps.agentic.memory.knowledge.KnowledgeBaseService {

    public KnowledgeBaseService(@Value("${maxquery.data.dir}") String dataDir,
                                RetrievalProvider provider,
                                AgentAdvancedConfig config,
                                FileTextExtractor extractor,
                                Chunker chunker,
                                KnowledgePrivacyGuard guard,
                                KbVisionIndexer visionIndexer) {
        super(dataDir, provider, config, extractor, chunker, guard);
        // The vision indexer is attached through the setter after the parent constructor has run,
        // because the parent constructor takes no indexer.
        setVisionIndexer(visionIndexer);
    }

    @Override
    @PreDestroy
    public void shutdown() {
        super.shutdown();
    }
}
