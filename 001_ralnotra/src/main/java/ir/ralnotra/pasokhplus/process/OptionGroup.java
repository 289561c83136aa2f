/*
 * Groups the option cells of one question and grades them against a matching key group. A group is
 * cut from a grid of quadrilaterals: each cell becomes an Option that measures its own fill from
 * the source image. updateStates compares each cell with the key cell at the same index and then
 * sets the group's state from how many cells are filled. selectionMask packs the filled cells into
 * one number. copy gives deep copies so graded states can be set without touching the original.
 */
package ir.ralnotra.pasokhplus.process;

import com.google.gson.annotations.SerializedName;

import ir.ralnotra.pasokhplus.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Size;

public final class OptionGroup {
    public static final int STATE_NOTDETECTED = 1;
    public static final int STATE_CORRECT = 2;
    public static final int STATE_WRONG = 3;
    public static final int STATE_MULTICHOICE = 4;
    public static final int STATE_NOTCHOSEN = 5;
    /** Answers recorded without a key (recordAnswers). */
    public static final int STATE_SELONLY = 6;
    /**
     * Grading state set by updateStates: 1 key has no answer, 2 one correct answer,
     * 3 one wrong answer, 4 several answers, 5 no answer given.
     */
    @SerializedName("s")
    int state = 0;
    /**
     * Cells are stored row by row: cell k*w+q is grid entry p[y+k][x+q], so index order runs left
     * to right, then top to bottom.
     */
    @SerializedName("g")
    Option[] cells;

    @Override
    public final Object clone() {
        return copy();
    }

    /**
     * Used by copy and leaves cells null until the caller fills them.
     */
    OptionGroup() {

    }

    /**
     * Requires p to have at least y+h rows and x+w columns from the given origin, otherwise the
     * array access throws.
     */
    private OptionGroup(Quadrilateral[][] p, ProcessImage src, int x, int y, int w, int h) {
        DebugLog.log("process.Pasokh", "Inputs x:" + x + " y" + y + " w" + w + " h" + h);
        DebugLog.log("process.Pasokh", "Inputs image:" + src);
        int counter = 0;
        DebugLog.log("process.Pasokh", "PS 001");
        DebugLog.log("process.Pasokh", "PS 002");
        cells = new Option[w * h];
        DebugLog.log("process.Pasokh", "PS 003");
        for (int k = 0; k < h; k++) {
            for (int q = 0; q < w; q++) {
                DebugLog.log("process.Pasokh", "PS 003.5");
                cells[counter] = new Option(p[y + k][x + q], src);
                counter++;
            }
        }
        DebugLog.log("process.Pasokh", "PS 004");
    }

    OptionGroup(Quadrilateral[][] p, ProcessImage src, Size size) {
        this(p, src, 0, 0, (int) size.width, (int) size.height);
    }

    private OptionGroup(Quadrilateral[][] p, ProcessImage src, int x, int y, Size size) {
        this(p, src, x, y, (int) size.width, (int) size.height);
    }

    /**
     * Each cell is copied through copyOption. A null cell is only logged, and its slot in the copy
     * stays null.
     */
    public final OptionGroup copy() {
        OptionGroup newPasokh = new OptionGroup();
        newPasokh.state = state;

        newPasokh.cells = new Option[cells.length];
        for (int counter = 0; counter < cells.length; counter++) {
            if (cells[counter] == null)
                AppLogger.error("process.Pasokh", "Gozineh is NULL :| ");
            else
                newPasokh.cells[counter] = cells[counter].copyOption();
        }
        return newPasokh;
    }

    public final int countSelected() {
        int choosed = 0;
        for (Option option : cells)
            if (option.isFilled()) choosed++;
        return choosed;
    }

    public final int firstSelectedIndex() {
        for (int counter = 0; counter < cells.length; counter++)
            if (cells[counter].isFilled()) return counter;

        return -1;
    }

    /**
     * Bit i is set when cell i is filled, for up to 64 cells. The loop then swaps two kinds of
     * value. A lone cell at index j of 2 or more has mask 2^j, which matches value when i is j+1,
     * so it becomes j+1. Indices 0 and 1 already give 1 and 2, so a single selection ends up as
     * its 1-based position. A mask equal to some i is swapped to value instead; for example, cells
     * 0 and 1 give mask 3, which becomes 4.
     */
    public final long selectionMask() {
        long output = 0;
        long value = 1;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].isFilled()) output |= value;
            value <<= 1;
        }
        value = 0b100; // bit of the option at index 2
        for (int i = 3; i <= cells.length; i++) {
            if (output == value) {
                output = i;
                break;
            }
            if (output == i) {
                output = value;
                break;
            }
            value <<= 1;
        }

        return output;
    }

    /**
     * Requires key.cells to be at least as long as cells. Cell states follow the Option encoding:
     * 2 when both are filled, 1 key only, 3 this only, 0 neither.
     */
    public final void updateStates(OptionGroup key) {
        for (int counter = 0; counter < this.cells.length; counter++) {
            Option g = this.cells[counter];
            if (key.cells[counter].isFilled()) {
                if (g.isFilled()) g.state = 2;
                else g.state = 1;
            } else {
                if (g.isFilled()) g.state = 3;
                else g.state = 0;
            }
        }

        if (key.countSelected() == 0) {
            this.state = STATE_NOTDETECTED;
        } else {
            int countGiven = this.countSelected();

            if (countGiven == 0)
                this.state = STATE_NOTCHOSEN;
            else if (countGiven > 1)
                this.state = STATE_MULTICHOICE;
            else if (countGiven == 1) {
                int givenIndex = this.firstSelectedIndex();

                if (this.cells[givenIndex].state == 2) {
                    this.state = STATE_CORRECT;
                } else {
                    this.state = STATE_WRONG;
                }
                // The cell at givenIndex is filled, so its state can only be 2 or 3 here.
                if (this.cells[givenIndex].state == 0) {
                    AppLogger.error("process.Pasokh", "Gozine state must not be NONE");
                }
            }
        }
    }

    public final int selectedIndex() {
        return firstSelectedIndex();
    }

    public static OptionGroup[] splitIntoCells(Quadrilateral[][] p, ProcessImage image, Dimension size) {
        List<OptionGroup> list = new ArrayList<>();
        // When p has no rows, the p.length check returns before p[0] is read. The column count is
        // taken from row 0 alone. For example, a 10-row, 4-column grid with a group size of 4 wide
        // by 5 tall gives two groups, at rows 0 and 5.
        if (size.height <= 0 ||
                size.width <= 0 ||
                p.length < size.height ||
                p[0].length < size.width) return new OptionGroup[0];

        // The outer loop walks columns, so groups are listed column by column, each size.width
        // wide and size.height tall; columns or rows left over past the last whole group are
        // not part of any group.
        for (int x = 0; x + size.width <= p[0].length; x += (int) size.width) {
            for (int y = 0; y + size.height <= p.length; y += (int) size.height) {
                list.add(new OptionGroup(p, image, x, y, size));
            }
        }
        return list.toArray(new OptionGroup[list.size()]);
    }
}
