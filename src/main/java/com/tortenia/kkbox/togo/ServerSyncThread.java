package com.tortenia.kkbox.togo;

final class ServerSyncThread extends Thread {
    ServerSyncThread(PlayerController owner) {
    }

    /**
     * Toggles playback on this thread: it stops when playing and resumes otherwise.
     */
    public final void run() {
        if (PlayerController.isPlayingStatic()) {
            TogoPlayer.stop();
        } else {
            TogoPlayer.resume();
        }
    }
}
