/*
 * Reads a multi-digit code from a row of cells, each pairing a sample cut from the deskewed scan
 * with its option group. value is rebuilt from the groups' selected indexes, and copies duplicate
 * every cell.
 */
package ir.ralnotra.pasokhplus.process;

import com.google.gson.annotations.SerializedName;

import ir.ralnotra.pasokhplus.util.AppLogger;

public final class CodeBox {
    @SerializedName("v")
    int value = 0;

    @SerializedName("c")
    CodeCell[] cells;

    public CodeBox(Quadrilateral[] optionCells, OptionGroup[] pasokhGroups, ProcessImage deskewedScan) {
        // The lengths must match: a mismatch is only logged, cells is sized by optionCells, and a
        // shorter pasokhGroups array makes the loop below throw.
        if (optionCells.length != pasokhGroups.length) {
            AppLogger.error("process.CodeBox", "picBox.length != pasokh.length : " + optionCells.length + "!=" + pasokhGroups.length);
        }
        cells = new CodeCell[optionCells.length];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new CodeCell(new OptionBase(optionCells[i], deskewedScan), pasokhGroups[i]);
        }
        computeValue();
    }

    private CodeBox(CodeBox source) {
        value = source.value;
        cells = new CodeCell[source.cells.length];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = source.cells[i].copy();
        }
    }

    @Override
    public final Object clone() {
        return copy();
    }

    public final CodeBox copy() {
        return new CodeBox(this);
    }

    // Reads the selected digit of each cell as one decimal number; an empty cell counts as 0.
    public final void computeValue() {
        // Example: selected indexes 3, -1 and 7 build 0, then 3, then 30, then 307, so the first
        // cell is the most significant digit.
        value = 0;
        for (int i = 0; i < cells.length; i++) {
            int selectedIndex = cells[i].pasokh.firstSelectedIndex();
            if (selectedIndex == -1) {
                selectedIndex = 0;
            }
            value *= 10;
            value += selectedIndex;
        }
    }
}
