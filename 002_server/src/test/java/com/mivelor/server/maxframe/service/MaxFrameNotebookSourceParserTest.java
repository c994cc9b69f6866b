/*
 * Checks how the percent-marker parser splits a notebook source into numbered cells and which of
 * them count as runnable.
 */
package com.mivelor.server.maxframe.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.maxframe.service.MaxFrameNotebookSourceParser.Cell;
import com.mivelor.server.maxframe.service.MaxFrameNotebookSourceParser.CellType;

import java.util.List;

import org.junit.jupiter.api.Test;

class MaxFrameNotebookSourceParserTest {

    final MaxFrameNotebookSourceParser parser = new MaxFrameNotebookSourceParser();

    @Test
    void percentMarkersSplitCellsWithTheirBodyLines() {
        // The lines are: 1 import os, 2 markdown marker, 3 # Title, 4 marker, 5-6 code, 7 marker.
        // So the text before the first marker is cell-1, and the last marker opens an empty
        // cell-4.
        String src = "import os\n# %% [markdown]\n# Title\n# %%\nx = 1\ny = 2\n# %%\n";
        List<Cell> cells = parser.parse(src);
        assertThat(cells).extracting(Cell::id).containsExactly("cell-1", "cell-2", "cell-3", "cell-4");
        assertThat(cells.get(1).type()).isEqualTo(CellType.MARKDOWN);
        assertThat(cells.get(2)).isEqualTo(new Cell("cell-3", CellType.PYTHON, 5, 6, "x = 1\ny = 2"));
        assertThat(cells.get(3).source()).isEmpty();
        // The runnable cells leave out the markdown cell-2 and the empty cell-4.
        assertThat(parser.runnablePythonCells(src)).extracting(Cell::id).containsExactly("cell-1", "cell-3");
    }
}
