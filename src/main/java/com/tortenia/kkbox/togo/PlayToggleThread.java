/*
 * Thread body that toggles playback: it stops TogoPlayer when PlayerController reports playing,
 * and resumes it otherwise.
 */
package com.tortenia.kkbox.togo;

final class PlayToggleThread extends Thread {
    PlayToggleThread(PlayerController owner) {
    }

    public final void run() {
        if (PlayerController.isPlaying()) {
            TogoPlayer.stop();
        } else {
            TogoPlayer.resume();
        }
    }
}
