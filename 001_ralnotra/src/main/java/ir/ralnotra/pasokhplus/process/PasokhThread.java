/*
 * Runs on its own thread and applies the transformer to the first count answer boxes of a page,
 * passing the other transformers on each call. The page's boxes are changed in place by whatever
 * transformPasokh does.
 */
package ir.ralnotra.pasokhplus.process;

import ir.ralnotra.pasokhplus.util.AppLogger;

final class PasokhThread implements Runnable {
    final Page page;
    final int count;
    final Transformer transformer;
    final Transformer[] others;

    /**
     * Stores the references as given; count decides how many leading answer boxes are handled.
     */
    PasokhThread(Page p, int c, Transformer trans, Transformer[] ts) {
        page = p;
        count = c;
        transformer = trans;
        others = ts;
    }

    @Override
    public final void run() {
        AppLogger.info("process.PasokhPage", "pasokhThread start");
        // count must not exceed page.answerBoxes.length, or the loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < count; i++) {
            transformer.transformPasokh(page.answerBoxes[i], others);
        }
        AppLogger.info("process.PasokhPage", "pasokhThread end");
    }
}
