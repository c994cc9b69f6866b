package com.aliyun.odps.agentic.memory.knowledge;

import java.nio.file.Path;
import java.util.function.Predicate;

/** Keeps private files (as the host's rule says) out of knowledge bases. */
public class KnowledgePrivacyGuard {

    private final Predicate<String> isPrivate;

    public KnowledgePrivacyGuard(Predicate<String> isPrivate) {
        this.isPrivate = isPrivate;
    }

    public boolean isPrivate(Path path) {
        // The path is made absolute and normalized first, so "x/../y" and its relative forms meet
        // the same rule. A null path is never private.
        return path != null && isPrivate.test(path.toAbsolutePath().normalize().toString());
    }
}
