package com.aliyun.odps.agentic.memory.knowledge;

import java.nio.file.Path;
import java.util.List;

/** Reads the text inside a document's pictures (slides, scanned pages, images) for the index. */
public interface KnowledgeVisionIndexer {

    /** A piece of text read from a picture, with where it was and the picture it came from. */
    record VisionChunk(String content, Integer pageStart, Integer pageEnd, Integer slideNo, String blockKind,
                       Path image, String imageSource) {
    }

    /** A picture file whose text could not be read, so the file cannot be indexed. */
    class VisionExtractionException extends RuntimeException {
        public VisionExtractionException(String message) {
            super(message);
        }

        public VisionExtractionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Each chunk names the image it came from and its page or slide. If a picture file's text
     * cannot be read, this throws VisionExtractionException, and the file is not indexed.
     */
    List<VisionChunk> extractVision(Path file, String ext, Path assetWorkDir);
}
