package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.Screen;

import java.util.TimerTask;

final class VerifyTask extends TimerTask {
    private final PlayerController owner;

    VerifyTask(PlayerController owner) {
        this.owner = owner;
    }

    /**
     * The play is counted before the clock check, so it is recorded even if the check fails. On
     * failure leave runs and nothing is preloaded.
     */
    public final void run() {
        String songId;
        if ((songId = PlayerController.getCurrentSongOf(this.owner).getSongId()) != null) {
            MeteringRecord.recordSong(songId);
        }

        long now = System.currentTimeMillis();
        if (!LicenseManager.checkClock(now)) {
            ((Screen) this.owner).leave();
            return;
        }

        PreloadThread preload = new PreloadThread(this);
        preload.start();
    }
}
