package com.mivelor.server.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads a window of lines from a text file: UTF-8 first, GBK when the bytes are not valid UTF-8,
 * refusing files larger than the caller's byte budget.
 */
public final class TextFileReadSupport {

    private TextFileReadSupport() {
    }

    /**
     * One read: either {@code error} is set, or {@code lines} holds lines
     * [{@code windowStart}, {@code windowEnd}) of {@code totalLines}.
     */
    public record ReadOutcome(String error, List<String> lines, int totalLines, int windowStart,
                              int windowEnd, int remainingLines, String encoding, String truncationNote) {

        static ReadOutcome failed(String error) {
            return new ReadOutcome(error, List.of(), 0, 0, 0, 0, null, null);
        }
    }

    public static ReadOutcome readLines(Path file, int offset, int limit, long maxBytes) {
        byte[] bytes;
        try {
            long size = Files.size(file);
            if (size > maxBytes) {
                return ReadOutcome.failed("File too large: " + size + " bytes (limit " + maxBytes + " bytes)");
            }
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            return ReadOutcome.failed("Failed to read file: " + e.getMessage());
        }
        String encoding = "UTF-8";
        String text;
        try {
            text = decode(bytes, StandardCharsets.UTF_8);
        } catch (CharacterCodingException e) {
            encoding = "GBK";
            text = new String(bytes, Charset.forName("GBK"));
        }
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        List<String> all = text.isEmpty() ? List.of() : text.lines().toList();
        int total = all.size();
        int start = Math.max(0, Math.min(offset, total));
        int end = (int) Math.min((long) start + Math.max(0, limit), total);
        int remaining = total - end;
        String note = remaining > 0
                ? "... (" + remaining + " more lines, use offset=" + end + " to continue)"
                : null;
        return new ReadOutcome(null, all.subList(start, end), total, start, end, remaining, encoding, note);
    }

    private static String decode(byte[] bytes, Charset charset) throws CharacterCodingException {
        return charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
    }
}
