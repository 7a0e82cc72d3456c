/*
 * Thread body that restarts the player. If TogoPlayer.restart reports failure, it reloads the
 * playlist's current song.
 */
package com.tortenia.kkbox.togo;

final class RestartThread extends Thread {
    private final PlayerController owner;

    RestartThread(PlayerController owner) {
        this.owner = owner;
    }

    public final void run() {
        if (!TogoPlayer.restart()) {
            this.owner.loadSong(ArrayPlaylist.current());
        }
    }
}
