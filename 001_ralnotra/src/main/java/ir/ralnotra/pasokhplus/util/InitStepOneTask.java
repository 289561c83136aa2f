package ir.ralnotra.pasokhplus.util;

/** Runnable that calls the OpenCV manager helper with argument 12. */
final class InitStepOneTask implements Runnable {
    @Override
    public final void run() {
        // Integer argument is passed unchanged to the helper.
        OpenCvManagerHelper.access$2200(12);
    }
}
