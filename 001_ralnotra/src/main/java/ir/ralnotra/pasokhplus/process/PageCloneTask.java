/*
 * Fills one Page with deep copies of another page's answer groups, group, code box and picture
 * boxes. It runs as a Runnable so the copy can happen on its own thread; mother is only read.
 */
package ir.ralnotra.pasokhplus.process;

import ir.ralnotra.pasokhplus.util.AppLogger;

final class PageCloneTask implements Runnable {
    final Page me;
    final Page mother;

    PageCloneTask(Page me, Page mother) {
        this.me = me;
        this.mother = mother;
    }

    @Override
    public final void run() {
        AppLogger.info("process.PasokhPage", "cloningThread start");
        OptionGroup[] pasokhs = mother.answerBoxes;
        OptionGroup[] copies = new OptionGroup[pasokhs.length];
        for (int counter = 0; counter < pasokhs.length; counter++) {
            copies[counter] = pasokhs[counter].copy();
        }
        // The copies are assigned only once every group has been copied, so answerBoxes never
        // holds a partly filled array.
        me.answerBoxes = copies;
        // Requires mother's group and codeBox to be non-null.
        me.group = mother.group.copy();
        me.codeBox = mother.codeBox.copy();
        me.picBoxes = OptionBase.copyAll(mother.picBoxes);
        AppLogger.info("process.PasokhPage", "cloningThread end");
    }
}
