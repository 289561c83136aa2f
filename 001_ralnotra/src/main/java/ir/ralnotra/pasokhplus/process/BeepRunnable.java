package ir.ralnotra.pasokhplus.process;

import android.media.MediaPlayer;

import ir.ralnotra.pasokhplus.R;
import ir.ralnotra.pasokhplus.util.AppLogger;

/**
 * Plays the beep; each run creates a new MediaPlayer, which is released once the beep ends.
 */
final class BeepRunnable implements Runnable {
    final BackgroundScanner scanner;

    BeepRunnable(BackgroundScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run() {
        AppLogger.info("ScanInBackground", "play beep sound");
        MediaPlayer player = MediaPlayer.create(BackgroundScanner.context, R.raw.beep);
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
