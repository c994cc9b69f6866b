/*
 * Builds a receipt for one source edit: exact added and removed line totals plus
 * unified-diff-style hunks with up to three lines of context around each change. The diff always
 * runs on the raw text split with line terminators kept, while the text shown in each hunk comes
 * from redacted copies aligned to those raw lines, so redaction never changes which lines count as
 * changed. Deltas are walked in source order, nearby deltas are merged into one hunk, and a single
 * Preview counter shared across all hunks caps total lines and characters. Once the cap is hit,
 * building stops and the receipt's truncated flag is set.
 */
package com.mivelor.server.coding;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * Compact, redacted diff summary of one applied source edit. Hunk previews are capped in total
 * line and character count; {@code truncated} marks that the cap was hit.
 */
public record SourceEditReceipt(
        int version,
        boolean applied,
        String target,
        String language,
        int addedLines,
        int removedLines,
        List<Hunk> hunks,
        boolean truncated) {
    private static final int CONTEXT_LINES = 3;
    private static final int MAX_PREVIEW_LINES = 200;
    private static final int MAX_PREVIEW_CHARACTERS = 24000;

    public SourceEditReceipt {
        // Immutable copy; List.copyOf rejects a null list or null elements.
        hunks = List.copyOf(hunks);
    }

    public record Hunk(int oldStart, int newStart, List<Line> lines) {

        public Hunk {
            lines = List.copyOf(lines);
        }
    }

    /**
     * kind is "context", "removed" or "added"; line numbers are 1-based, oldLine is null for added
     * lines and newLine is null for removed ones.
     */
    public record Line(String kind, String text, Integer oldLine, Integer newLine) {}

    public static SourceEditReceipt of(String target, String language, String original, String modified) {
        return of(target, language, original, modified, UnaryOperator.identity());
    }

    public static SourceEditReceipt of(
            String target, String language, String original, String modified, UnaryOperator<String> redactSource) {
        // Both texts must be non-null; splitting keeps each line's terminator, so a change of LF
        // to CRLF alone counts as a changed line.
        List<String> oldLines = splitLines(Objects.requireNonNull(original, "original"));
        List<String> newLines = splitLines(Objects.requireNonNull(modified, "modified"));
        // Redaction runs on whole texts, so a mask may span lines or alter line breaks;
        // alignedPreview handles that case.
        String maskedOriginal = redactSource.apply(original);
        String maskedModified = redactSource.apply(modified);
        // When redaction changes a line's length or breaks it differently, every line of that
        // preview is masked so the preview lists still line up with the diffed lines by index.
        List<String> oldPreview =
                maskedOriginal.equals(original) ? oldLines : alignedPreview(oldLines, maskedOriginal);
        List<String> newPreview =
                maskedModified.equals(modified) ? newLines : alignedPreview(newLines, maskedModified);
        // Diffing uses the raw lines, never the masked ones.
        List<AbstractDelta<String>> deltas = DiffUtils.diff(oldLines, newLines).getDeltas();
        // The hunk walk assumes deltas in increasing source position.
        deltas.sort(Comparator.comparingInt(delta -> delta.getSource().getPosition()));

        // Totals cover every delta, including those past the preview cap, so counts stay exact
        // when truncated.
        int added = 0;
        int removed = 0;
        for (AbstractDelta<String> delta : deltas) {
            added += delta.getTarget().size();
            removed += delta.getSource().size();
        }

        List<Hunk> hunks = new ArrayList<>();
        Preview preview = new Preview();
        int first = 0;
        while (first < deltas.size() && !preview.truncated) {
            AbstractDelta<String> firstDelta = deltas.get(first);
            int start = Math.max(0, firstDelta.getSource().getPosition() - CONTEXT_LINES);
            int end = Math.min(oldLines.size(),
                    firstDelta.getSource().getPosition() + firstDelta.getSource().size() + CONTEXT_LINES);
            int last = first + 1;
            while (last < deltas.size()) {
                AbstractDelta<String> next = deltas.get(last);
                // Deltas separated by at most six unchanged lines share a hunk: after a delta at
                // 10 of size 1, end is 14, so a delta at 17 merges while one at 18 starts a new
                // hunk.
                if (next.getSource().getPosition() - CONTEXT_LINES > end) {
                    break;
                }
                end = Math.min(oldLines.size(),
                        next.getSource().getPosition() + next.getSource().size() + CONTEXT_LINES);
                last++;
            }

            int oldCursor = start;
            // Moves back from the delta's new-side position by the number of leading context
            // lines: source 10, target 12 and start 7 give 9.
            int newCursor = firstDelta.getTarget().getPosition()
                    - (firstDelta.getSource().getPosition() - start);
            int newStart = newCursor + 1;
            List<Line> lines = new ArrayList<>();
            for (int index = first; index < last && !preview.truncated; index++) {
                AbstractDelta<String> delta = deltas.get(index);
                while (oldCursor < delta.getSource().getPosition() && !preview.truncated) {
                    preview.add(lines, "context",
                            contextText(oldLines.get(oldCursor), oldPreview.get(oldCursor), newPreview.get(newCursor)),
                            oldCursor + 1, newCursor + 1);
                    oldCursor++;
                    newCursor++;
                }
                for (int line = 0; line < delta.getSource().size() && !preview.truncated; line++) {
                    preview.add(lines, "removed", oldPreview.get(oldCursor), oldCursor + 1, null);
                    oldCursor++;
                }
                for (int line = 0; line < delta.getTarget().size() && !preview.truncated; line++) {
                    preview.add(lines, "added", newPreview.get(newCursor), null, newCursor + 1);
                    newCursor++;
                }
            }
            while (oldCursor < end && !preview.truncated) {
                preview.add(lines, "context",
                        contextText(oldLines.get(oldCursor), oldPreview.get(oldCursor), newPreview.get(newCursor)),
                        oldCursor + 1, newCursor + 1);
                oldCursor++;
                newCursor++;
            }
            // A hunk can be empty when the cap was hit before its first line.
            if (!lines.isEmpty()) {
                hunks.add(new Hunk(start + 1, newStart, lines));
            }
            first = last;
        }
        return new SourceEditReceipt(1, true, target, language, added, removed, hunks, preview.truncated);
    }

    private static String contextText(String original, String oldPreview, String newPreview) {
        // Context lines are equal in the raw texts, but their redacted forms may differ; equal
        // previews are used as they are.
        if (oldPreview.equals(newPreview)) {
            return oldPreview;
        }
        StringBuilder text = new StringBuilder(original.length());
        // Each preview line has the raw line's length, so charAt is in range; a character masked
        // on either side becomes a bullet, e.g. raw "k=ab", previews "k=••" and "k=ab" give
        // "k=••".
        for (int i = 0; i < original.length(); i++) {
            char c = original.charAt(i);
            text.append(oldPreview.charAt(i) == c && newPreview.charAt(i) == c ? c : '\u2022');
        }
        return text.toString();
    }

    private static List<String> alignedPreview(List<String> lines, String masked) {
        List<String> preview = splitLines(masked);
        // A redacted preview is usable only if it has the same line count and every line keeps its
        // length.
        boolean aligned = preview.size() == lines.size();
        for (int i = 0; aligned && i < lines.size(); i++) {
            aligned = preview.get(i).length() == lines.get(i).length();
        }
        if (aligned) {
            return preview;
        }
        List<String> hidden = new ArrayList<>(lines.size());
        for (String line : lines) {
            // Masks every character except CR and LF, keeping lengths and terminators so indexes
            // still match.
            hidden.add(line.replaceAll("[^\\r\\n]", "\u2022"));
        }
        return hidden;
    }

    private static List<String> splitLines(String source) {
        // Example: "a\r\nb\rc" splits into "a\r\n", "b\r" and "c"; the empty string gives no
        // lines.
        List<String> lines = new ArrayList<>();
        int start = 0;
        for (int index = 0; index < source.length(); index++) {
            char character = source.charAt(index);
            if (character == '\n' || character == '\r') {
                if (character == '\r' && index + 1 < source.length() && source.charAt(index + 1) == '\n') {
                    // CRLF is one terminator, so the LF is skipped instead of ending a second
                    // empty line.
                    index++;
                }
                lines.add(source.substring(start, index + 1));
                start = index + 1;
            }
        }
        if (start < source.length()) {
            lines.add(source.substring(start));
        }
        return lines;
    }

    /**
     * One instance spans all hunks of a receipt, so the caps apply to the whole preview.
     */
    private static final class Preview {
        private int lineCount;
        private int characters;
        private boolean truncated;

        private void add(List<Line> lines, String kind, String text, Integer oldLine, Integer newLine) {
            // Equality suffices because characters is never allowed past its maximum; a line
            // arriving at the cap is dropped and only sets the flag.
            if (lineCount == MAX_PREVIEW_LINES || characters == MAX_PREVIEW_CHARACTERS) {
                truncated = true;
                return;
            }
            // Clips the line to the remaining character budget.
            int length = Math.min(text.length(), MAX_PREVIEW_CHARACTERS - characters);
            if (length < text.length()) {
                if (length > 0 && (Character.isHighSurrogate(text.charAt(length - 1))
                        && Character.isLowSurrogate(text.charAt(length))
                        || text.charAt(length - 1) == '\r'
                        && text.charAt(length) == '\n')) {
                    // Backs off one character so the cut never splits a surrogate pair or a CRLF:
                    // with 5 characters left, "abcd" followed by a surrogate pair keeps "abcd".
                    length--;
                }
                truncated = true;
            }
            // A clipped line is still added and flags the preview as truncated.
            lines.add(new Line(kind, text.substring(0, length), oldLine, newLine));
            characters += length;
            lineCount++;
        }
    }
}
