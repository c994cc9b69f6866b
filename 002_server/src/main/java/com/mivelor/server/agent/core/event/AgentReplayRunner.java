/*
 * Rebuilds content blocks from an events.jsonl file by parsing each non-blank line as a JSON map
 * and applying it in order to a SessionMaterializer. Events that carry a numeric seq must form a
 * gap-free sequence starting at 0.
 */
package com.mivelor.server.agent.core.event;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 事件重放器:读取 events.jsonl,通过 SessionMaterializer 重放生成 contentBlocks。
 * 仅依赖盘上事件流。
 */
public class AgentReplayRunner {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * One materializer per runner instance, reused across replay calls.
     */
    private final SessionMaterializer materializer = new SessionMaterializer();

    @SuppressWarnings("unchecked")
    public ReplayResult replay(Path jsonlFile) throws IOException {
        List<Map<String, Object>> blocks = new ArrayList<>();
        int expectedSeq = 0;
        int eventCount = 0;

        try (BufferedReader reader = Files.newBufferedReader(jsonlFile)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) continue;
                Map<String, Object> event = mapper.readValue(line, Map.class);
                Object seqObj = event.get("seq");
                // Events without a numeric seq are applied but not checked; for example seqs 0, 1,
                // 3 throw at the third event with "seq gap at event 2: expected 2, got 3".
                if (seqObj instanceof Number) {
                    int seq = ((Number) seqObj).intValue();
                    if (seq != expectedSeq) {
                        throw new ReplayGapException("seq gap at event " + eventCount
                                + ": expected " + expectedSeq + ", got " + seq);
                    }
                    expectedSeq = seq + 1;
                }
                materializer.apply(blocks, event);
                eventCount++;
            }
        }
        // nextSeq is one past the last numbered event, or 0 when no event carried a seq;
        // eventCount counts every applied event.
        return new ReplayResult(blocks, eventCount, expectedSeq);
    }

    public static class ReplayResult {
        public final List<Map<String, Object>> contentBlocks;
        public final int eventCount;
        public final int nextSeq;

        public ReplayResult(List<Map<String, Object>> contentBlocks, int eventCount, int nextSeq) {
            this.contentBlocks = contentBlocks;
            this.eventCount = eventCount;
            this.nextSeq = nextSeq;
        }
    }

    public static class ReplayGapException extends IOException {
        public ReplayGapException(String message) {
            super(message);
        }
    }
}
