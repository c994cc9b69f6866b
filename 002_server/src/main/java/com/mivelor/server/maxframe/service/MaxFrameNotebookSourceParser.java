package com.mivelor.server.maxframe.service;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Splits a percent-format notebook into cells. A line starting with {@code # %%} opens a cell,
 * {@code # %% [markdown]} a markdown one; text before the first marker is a python cell when it is
 * not blank. A cell's lines are those after its marker (1-based, inclusive); an empty cell has
 * endLine = startLine - 1.
 */
@Component
public class MaxFrameNotebookSourceParser {

    public enum CellType { PYTHON, MARKDOWN }

    public record Cell(String id, CellType type, int startLine, int endLine, String source) {}

    public List<Cell> parse(String src) {
        // CRLF is replaced before lone CR, so a Windows line break becomes one line break and not
        // two.
        String text = (src == null ? "" : src).replace("\r\n", "\n").replace('\r', '\n');
        // The -1 limit keeps trailing empty pieces. The copy into an ArrayList is needed because
        // the result of List.of cannot be modified.
        List<String> lines = new ArrayList<>(List.of(text.split("\n", -1)));
        // The empty piece after a final line break is not a line.
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
        List<Cell> cells = new ArrayList<>();
        CellType type = CellType.PYTHON;
        int start = 1;
        boolean marked = false;
        // The loop runs one step past the last line so that the final cell is flushed at the end.
        for (int i = 0; i <= lines.size(); i++) {
            boolean end = i == lines.size();
            String line = end ? null : lines.get(i);
            if (end || isMarker(line)) {
                List<String> body = lines.subList(start - 1, i);
                String source = String.join("\n", body);
                // Marked cells are kept even when empty. Unmarked text before the first marker is
                // kept only when it holds something.
                if (marked || !source.isBlank()) {
                    // Ids count the kept cells, so adding a cell shifts the ids of every cell
                    // after it.
                    cells.add(new Cell("cell-" + (cells.size() + 1), type, start, i, source));
                }
                if (end) break;
                marked = true;
                // The first four characters are the marker. The tag check ignores case and
                // spacing, and any other tag is a python cell.
                type = line.substring(4).trim().toLowerCase().startsWith("[markdown]") ? CellType.MARKDOWN : CellType.PYTHON;
                // The body starts on the line after the marker.
                start = i + 2;
            }
        }
        return cells;
    }

    /** Python cells that hold code, in notebook order. */
    public List<Cell> runnablePythonCells(String src) {
        return parse(src).stream()
                .filter(c -> c.type() == CellType.PYTHON && !c.source().isBlank())
                .toList();
    }

    private static boolean isMarker(String line) {
        // Only a marker at column 0 counts. An indented "# %%" stays ordinary code.
        return line.startsWith("# %%");
    }
}
