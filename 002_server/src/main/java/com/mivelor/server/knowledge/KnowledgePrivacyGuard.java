package com.mivelor.server.knowledge;

import com.mivelor.server.filebrowser.LocalPathGuard;

import org.springframework.stereotype.Component;

/** Max Query privacy policy for local knowledge-base files. */
@Component
public class KnowledgePrivacyGuard extends com.aliyun.odps.agentic.memory.knowledge.KnowledgePrivacyGuard {

    public KnowledgePrivacyGuard() {
        // Any path that LocalPathGuard flags as sensitive for AI is treated as private.
        super(LocalPathGuard::isSensitiveForAiPath);
    }
}
