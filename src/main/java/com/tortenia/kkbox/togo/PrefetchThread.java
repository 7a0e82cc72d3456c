package com.tortenia.kkbox.togo;

final class PrefetchThread extends Thread {
    private final PlayerController owner;

    PrefetchThread(PlayerController owner) {
        this.owner = owner;
    }

    /**
     * If the player cannot restart, the current playlist song is loaded again.
     */
    public final void run() {
        if (!TogoPlayer.restart()) {
            this.owner.loadSong(ArrayPlaylist.current());
        }
    }
}
