/*
 * Edits one cell of a stored draft notebook in a fixed order: read the source, optionally check it
 * against a caller-supplied snapshot, parse it into cells, resolve the cell reference, encode and
 * screen the new body, splice or insert it, re-parse to confirm nothing else moved, then write
 * back. Markdown cells round-trip through displaySource, which strips the leading '#', and
 * encodeBody, which restores it. When a snapshot is passed, the write goes through
 * updateSourceIfUnchanged with the source read at the start. Each edit returns line counts, a
 * fingerprint of the rebuilt text and a SourceEditReceipt built with the draft's redactor.
 */
package com.mivelor.server.maxframe.service;

import com.aliyun.odps.agentic.tool.FileReadTracker;
import com.aliyun.odps.agentic.tool.builtin.ReadTool;
import com.mivelor.server.coding.SourceEditReceipt;
import com.mivelor.server.maxframe.service.MaxFrameNotebookSourceParser.Cell;
import com.mivelor.server.maxframe.service.MaxFrameNotebookSourceParser.CellType;
import com.mivelor.server.maxframe.storage.MaxFrameDraftEntity;
import com.mivelor.server.secrets.SecretService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

/**
 * Structural editor for a MaxFrame notebook, addressed by cell id (cell-1, cell-2 ...).
 *
 * Every edit splits the source into cells, replaces or inserts one cell, re-joins, and VERIFIES that
 * no other cell changed and the cell COUNT changed only as intended. A "# %%" marker line in the new
 * source would add a cell, so any such edit is rejected: one edit = one cell body, never extra markers.
 */
@Component
public class MaxFrameNotebookCellEditor {

    /**
     * drafts supplies and persists the notebook text, parser splits text into cells, and secrets
     * provides the redactor handed to each edit receipt.
     */
    private final MaxFrameDraftService drafts;
    private final MaxFrameNotebookSourceParser parser;
    private final SecretService secrets;

    public MaxFrameNotebookCellEditor(
            MaxFrameDraftService drafts,
            MaxFrameNotebookSourceParser parser,
            SecretService secrets) {
        this.drafts = drafts;
        this.parser = parser;
        this.secrets = secrets;
    }

    /**
     * A null expectedNotebookSource skips the whole-notebook check, so the write uses plain
     * updateSource.
     */
    public CellEditResult replaceCell(String draftId, String cellRef, String newCellSource, String expectedOldSource) {
        return replaceCell(draftId, cellRef, newCellSource, expectedOldSource, null);
    }

    public String readSource(String draftId) {
        return drafts.readSource(drafts.get(draftId));
    }

    /**
     * Resolves the draft's stored relative source path against its draft directory, then makes it
     * absolute and normalized.
     */
    public Path sourcePath(String draftId) {
        return drafts.getDraftDir(draftId)
                .resolve(drafts.get(draftId).sourcePath())
                .toAbsolutePath()
                .normalize();
    }

    /**
     * Parses the text it is given rather than the stored draft; markdown cells come back with
     * their comment prefixes stripped.
     */
    public String cellSource(String source, String cellRef) {
        return displaySource(resolve(parser.parse(source), cellRef));
    }

    /** Replace one whole cell by its id. Other cells and the cell count must not change. */
    public CellEditResult replaceCell(
            String draftId,
            String cellRef,
            String newCellSource,
            String expectedOldSource,
            String expectedNotebookSource) {
        String original = readSource(draftId);
        if (expectedNotebookSource != null && !original.equals(expectedNotebookSource)) {
            throw new MaxFrameCellEditException(
                    "SOURCE_CHANGED_EXTERNALLY", "notebook changed while awaiting approval");
        }
        List<Cell> before = parser.parse(original);
        Cell target = resolve(before, cellRef);
        // Encoding runs before the marker check, so a markdown line "%%" becomes "# %%" and is
        // rejected like a literal Python marker.
        String body = encodeBody(target.type(), newCellSource);
        rejectEmbeddedMarker(body);

        // matchesExisting ignores line-ending style and trailing blank lines, and also accepts the
        // stripped display form of a markdown cell.
        if (expectedOldSource != null && !matchesExisting(target, expectedOldSource)) {
            throw new MaxFrameCellEditException(
                    "CELL_CHANGED_EXTERNALLY",
                    "cell " + target.id() + " no longer matches expectedOldSource; re-read the notebook before editing");
        }

        String rebuilt = splice(original, target, body);
        // indexOf finds the target by id in the same list it was resolved from, so targetIdx is
        // its position in the pre-edit cells.
        verifyOnlyTargetChanged(before, rebuilt, target, indexOf(before, target));

        if (expectedNotebookSource == null) {
            drafts.updateSource(draftId, rebuilt);
        } else {
            // The source read at the start is passed as the expected current state, tying the
            // write to the snapshot the caller approved.
            drafts.updateSourceIfUnchanged(draftId, original, rebuilt);
        }
        // Start and end lines describe the cell before the edit; replacedLines counts the old
        // source and newLines the encoded body.
        return new CellEditResult(target.id(), target.startLine(), target.endLine(),
                lineCount(target.source()), lineCount(body), before.size(), FileReadTracker.fingerprint(rebuilt),
                SourceEditReceipt.of(
                        target.id(), "python", original, rebuilt, secrets.redactor(draftId, true)));
    }

    /** Insert a new cell immediately AFTER the given cell id. Existing cell contents are untouched. */
    public CellEditResult insertCellAfter(String draftId, String cellRef, String type, String newCellSource) {
        return insertCellAfter(draftId, cellRef, type, newCellSource, null);
    }

    public CellEditResult insertCellAfter(
            String draftId,
            String cellRef,
            String type,
            String newCellSource,
            String expectedNotebookSource) {
        String original = readSource(draftId);
        if (expectedNotebookSource != null && !original.equals(expectedNotebookSource)) {
            throw new MaxFrameCellEditException(
                    "SOURCE_CHANGED_EXTERNALLY", "notebook changed while awaiting approval");
        }
        List<Cell> before = parser.parse(original);
        Cell anchor = resolve(before, cellRef);

        // Any type other than "markdown", ignoring case, including null, produces a Python cell.
        CellType newType =
                "markdown".equalsIgnoreCase(type) ? CellType.MARKDOWN : CellType.PYTHON;
        String body = encodeBody(newType, newCellSource);
        rejectEmbeddedMarker(body);
        String marker = newType == CellType.MARKDOWN ? "# %% [markdown]" : "# %%";

        // Uses CRLF if the notebook contains any CRLF, else CR if it contains any CR, else LF, so
        // the new lines match the file's style.
        String sep = original.contains("\r\n") ? "\r\n" : original.contains("\r") ? "\r" : "\n";
        String prefix = ReadTool.exactWindow(original, 1, anchor.endLine());
        // Everything from insertAt onward is appended unchanged after the inserted cell.
        int insertAt = prefix.length();

        // Inserted text: keep the anchor prefix exact, then add a separator, the marker, and body.
        // If text follows or the original ends with a line break, append a trailing separator.
        String insertion = (prefix.endsWith("\n") || prefix.endsWith("\r") ? "" : sep)
                + sep + marker + sep + body.replace("\n", sep);
        if (insertAt < original.length() || original.endsWith("\n") || original.endsWith("\r")) {
            insertion += sep;
        }
        // Example with LF, a prefix "x = 1" with no trailing break and body "y = 2": insertion is
        // "\n\n# %%\ny = 2", plus "\n" when text follows.
        String rebuilt = prefix + insertion + original.substring(insertAt);

        // Exactly one new cell, and every pre-existing cell untouched (mapped past the insertion).
        List<Cell> after = parser.parse(rebuilt);
        if (after.size() != before.size() + 1) {
            throw new MaxFrameCellEditException(
                    "CELL_INSERT_REJECTED",
                    "insert would change cell count from " + before.size() + " to " + after.size() + " (expected +1)");
        }
        int anchorIdx = indexOf(before, anchor);
        for (int i = 0; i < before.size(); i++) {
            // Cells up to and including the anchor keep their index; later ones shift by one. With
            // anchorIdx 1, old cell 2 is compared against new cell 3, since new index 2 is the
            // inserted cell.
            int mapped = i <= anchorIdx ? i : i + 1;
            // Only normalized contents are compared here; types of existing cells are not checked
            // on insert.
            if (!normalize(before.get(i).source()).equals(normalize(after.get(mapped).source()))) {
                throw new MaxFrameCellEditException(
                        "CELL_INSERT_REJECTED", "insert would modify existing cell " + before.get(i).id());
            }
        }
        if (expectedNotebookSource == null) {
            drafts.updateSource(draftId, rebuilt);
        } else {
            drafts.updateSourceIfUnchanged(draftId, original, rebuilt);
        }
        // The new cell's id is the one the parser assigns at anchorIdx + 1; its line range is
        // computed as starting one line after the anchor's end.
        return new CellEditResult(after.get(anchorIdx + 1).id(),
                anchor.endLine() + 1, anchor.endLine() + 1 + lineCount(body),
                0, lineCount(body), after.size(), FileReadTracker.fingerprint(rebuilt),
                SourceEditReceipt.of(
                        after.get(anchorIdx + 1).id(), "python", original, rebuilt, secrets.redactor(draftId, true)));
    }

    public Cell readCell(String draftId, String cellRef) {
        MaxFrameDraftEntity draft = drafts.get(draftId);
        return resolve(parser.parse(drafts.readSource(draft)), cellRef);
    }

    public List<Cell> listCells(String draftId) {
        MaxFrameDraftEntity draft = drafts.get(draftId);
        return parser.parse(drafts.readSource(draft));
    }

    // ---- internals ----

    private String splice(String original, Cell target, String body) {
        // Splits after each CRLF, LF, or CR not followed by LF, keeping terminators on their
        // lines; "a\r\nb\nc" gives ["a\r\n", "b\n", "c"], and -1 keeps a trailing empty piece.
        String[] lines = original.split("(?<=\\r\\n)|(?<=\\n)|(?<=\\r)(?!\\n)", -1);
        int from = Math.max(0, target.startLine() - 1);
        // An empty target source replaces no lines, so the body is placed at the cell's start
        // without removing anything.
        int count = target.source().isEmpty() ? 0 : (target.endLine() - target.startLine() + 1);
        int fromChar = 0;
        for (int i = 0; i < Math.min(from, lines.length); i++) fromChar += lines[i].length();
        int toChar = fromChar;
        for (int i = from; i < Math.min(from + count, lines.length); i++) toChar += lines[i].length();

        String sep = original.contains("\r\n") ? "\r\n" : original.contains("\r") ? "\r" : "\n";
        String replacement = body.replace("\n", sep);
        // Adds a separator when text follows or the file ended with a break, so the next line does
        // not join onto the body's last line.
        if (toChar < original.length() || original.endsWith("\n") || original.endsWith("\r")) {
            replacement += sep;
        }
        return original.substring(0, fromChar) + replacement + original.substring(toChar);
    }

    private void verifyOnlyTargetChanged(
            List<Cell> before, String rebuilt, Cell target, int targetIdx) {
        List<Cell> after = parser.parse(rebuilt);
        if (after.size() != before.size()) {
            throw new MaxFrameCellEditException(
                    "CELL_EDIT_REJECTED",
                    "edit would change cell count from "
                            + before.size()
                            + " to "
                            + after.size()
                            + "; the new source must contain exactly one cell body (no '# %%' markers)");
        }
        for (int i = 0; i < before.size(); i++) {
            if (i == targetIdx) continue;
            // Contents are compared after normalizing line endings, so CRLF versus LF alone never
            // counts as a change.
            if (!normalize(before.get(i).source()).equals(normalize(after.get(i).source()))) {
                throw new MaxFrameCellEditException(
                        "CELL_EDIT_REJECTED",
                        "edit would modify cell "
                                + before.get(i).id()
                                + " outside the requested target "
                                + target.id()
                                + " (lines "
                                + target.startLine()
                                + "-"
                                + target.endLine()
                                + ")");
            }
            // Type is checked separately because a cell can keep the same text yet be parsed with
            // a different type.
            if (before.get(i).type() != after.get(i).type()) {
                throw new MaxFrameCellEditException(
                        "CELL_EDIT_REJECTED", "edit would change the type of cell " + before.get(i).id());
            }
        }
    }

    /** Reject a new source containing a notebook cell marker line ("# %%"). */
    private static void rejectEmbeddedMarker(String body) {
        for (String line : body.split("\n", -1)) {
            // Trimming and lowercasing make "  # %% [Markdown]" match via the "# %% " prefix;
            // "#%%" without the space does not match.
            String t = line.trim().toLowerCase(Locale.ROOT);
            if (t.equals("# %%") || t.startsWith("# %% ")) {
                throw new MaxFrameCellEditException(
                        "CELL_EDIT_REJECTED",
                        "new source must not contain a notebook marker line ('# %%'); edit one cell at a time,"
                                + " or use insertCellAfter to add a cell");
            }
        }
    }

    /**
     * The view shows a markdown cell DE-commented (so the model reads clean prose, no '#' noise).
     * The stored notebook needs each markdown line to carry its leading '# '. Re-add it when writing so
     * the read view round-trips. No-op for python cells. (See {@link #displaySource}.)
     */
    private static String encodeBody(CellType type, String newCellSource) {
        // Null becomes empty and line endings become LF before encoding.
        String body = normalize(newCellSource == null ? "" : newCellSource);
        if (type != CellType.MARKDOWN) return body;
        List<String> out = new ArrayList<>();
        for (String line : body.split("\n", -1)) {
            // Empty lines become a bare "#"; "Title\n\nText" encodes to "# Title\n#\n# Text".
            out.add(line.isEmpty() ? "#" : "# " + line);
        }
        return String.join("\n", out);
    }

    /**
     * The model-facing converse of {@link #encodeBody}: a markdown cell's '#' markdown comment lines are
     * shown with the leading '#'/'# ' stripped, so the model reads clean markdown prose and edits plain
     * text (encodeBody re-adds the comment prefix on save). Python cells are returned untouched.
     */
    public static String displaySource(Cell cell) {
        if (cell.type() != CellType.MARKDOWN) return cell.source();
        List<String> out = new ArrayList<>();
        for (String line : normalize(cell.source()).split("\n", -1)) {
            // Leading whitespace is dropped only on '#' lines; other lines keep their indentation.
            String bare = line.stripLeading();
            if (!bare.startsWith("#")) {
                out.add(line);
                continue;
            }
            String text = bare.substring(1);
            // Removes one '#' and at most one following space: "#  two" gives " two", "##Heading"
            // gives "#Heading".
            out.add(text.startsWith(" ") ? text.substring(1) : text);
        }
        return String.join("\n", out);
    }

    private static boolean matchesExisting(Cell target, String expectedOldSource) {
        String actual = stripTrailingBlankLines(normalize(target.source()));
        String raw = stripTrailingBlankLines(normalize(expectedOldSource));
        // Example: a markdown cell "# Hello\n# world" fails this raw check against "Hello\nworld"
        // but matches after re-encoding below.
        if (raw.equals(actual)) return true;
        // The expected source may be the '#'-stripped display form of a markdown cell; re-encode and compare.
        return target.type() == CellType.MARKDOWN
                && stripTrailingBlankLines(encodeBody(CellType.MARKDOWN, raw)).equals(actual);
    }

    private static String stripTrailingBlankLines(String s) {
        List<String> lines = new ArrayList<>(List.of(normalize(s).split("\n", -1)));
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isBlank()) lines.remove(lines.size() - 1);
        return String.join("\n", lines);
    }

    private Cell resolve(List<Cell> cells, String cellRef) {
        if (cellRef == null || cellRef.isBlank()) {
            throw new MaxFrameCellEditException("CELL_NOT_FOUND", "cellId is required (e.g. 'cell-2')");
        }
        String ref = cellRef.trim().toLowerCase(Locale.ROOT);
        for (Cell c : cells) {
            // An exact id match, ignoring case, wins before the numeric fallback.
            if (c.id().equalsIgnoreCase(ref)) return c;
        }
        // Concatenates every digit in the reference: "Cell 3" gives 3 and cell index 2, "c1-2"
        // gives 12. A digit string too large for an int makes parseInt throw NumberFormatException
        // instead of CELL_NOT_FOUND.
        String digits = ref.replaceAll("[^0-9]", "");
        if (!digits.isEmpty()) {
            int idx = Integer.parseInt(digits);
            if (idx >= 1 && idx <= cells.size()) return cells.get(idx - 1);
        }
        throw new MaxFrameCellEditException(
                "CELL_NOT_FOUND",
                "no cell '"
                        + cellRef
                        + "' in this notebook; it has "
                        + cells.size()
                        + " cells (cell-1..cell-"
                        + cells.size()
                        + ")");
    }

    private static int indexOf(List<Cell> cells, Cell cell) {
        // Matches by id and returns -1 if absent.
        for (int i = 0; i < cells.size(); i++) if (cells.get(i).id().equals(cell.id())) return i;
        return -1;
    }

    private static int lineCount(String s) {
        // Counts LF-separated pieces including a trailing empty one, so "a\nb\n" counts 3.
        return s == null || s.isEmpty() ? 0 : s.split("\n", -1).length;
    }

    private static String normalize(String s) {
        // CRLF is replaced before lone CR; the reverse order would turn each CRLF into two line
        // breaks.
        return (s == null ? "" : s).replace("\r\n", "\n").replace('\r', '\n');
    }

    /** Result of a cell edit: the cell id, its line range, line counts and the fingerprint of the new source. */
    public record CellEditResult(
            String cellId,
            int startLine,
            int endLine,
            int replacedLines,
            int newLines,
            int cellCount,
            String sourceHash,
            SourceEditReceipt sourceEdit) {}
}
