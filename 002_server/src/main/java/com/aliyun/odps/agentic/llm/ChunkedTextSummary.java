package com.aliyun.odps.agentic.llm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Summarizes a text too long for one call: the text is cut into pieces of at most
 * {@code maxChars} (at line ends where possible) and each piece is summarized together with the
 * summary so far.
 */
public final class ChunkedTextSummary {

    private ChunkedTextSummary() {
    }

    /** One piece to summarize, and the summary of the pieces before it ("" for the first). */
    public record Chunk(String text, String previousSummary) {
    }

    /**
     * Calls {@code summarize} for each piece in order; {@code validator} turns each response into its
     * summary text and throws when the response is unusable. Returns every response, the last one
     * holding the whole summary.
     */
    public static <R> List<R> run(String text, int maxChars, Function<Chunk, R> summarize,
                                  Function<R, String> validator) {
        List<R> responses = new ArrayList<>();
        String previous = "";
        // Null text counts as empty, and a maxChars below 1 counts as 1, so split always makes
        // progress.
        for (String piece : split(text == null ? "" : text, Math.max(1, maxChars))) {
            R response = summarize.apply(new Chunk(piece, previous));
            // Each piece is summarized with the validated summary of the one before it. A throw
            // from the validator ends the whole run, and no responses are returned.
            previous = validator.apply(response);
            responses.add(response);
        }
        return responses;
    }

    static List<String> split(String text, int maxChars) {
        List<String> pieces = new ArrayList<>();
        int start = 0;
        // Empty text still yields one empty piece, so summarize runs exactly once.
        while (start < text.length() || pieces.isEmpty()) {
            int end = Math.min(text.length(), start + maxChars);
            if (end < text.length()) {
                int newline = text.lastIndexOf('\n', end - 1);
                // Cut just after the last newline inside the window. Example: with maxChars 10 and
                // a newline at 6, the piece is 7 chars. A newline at start itself is skipped, and
                // the cut falls at maxChars.
                if (newline > start) end = newline + 1;
            }
            pieces.add(text.substring(start, end));
            if (end >= text.length()) break;
            start = end;
        }
        return pieces;
    }
}
