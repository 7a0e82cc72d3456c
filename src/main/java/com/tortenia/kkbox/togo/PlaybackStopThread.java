/*
 * Thread body that stops playback. It resets the player and the playlist, re-inits the owner's
 * screen, then clears that screen's pending flag last.
 */
package com.tortenia.kkbox.togo;

final class PlaybackStopThread extends Thread {
    private final TogoCommandListener owner;

    PlaybackStopThread(TogoCommandListener owner) {
        this.owner = owner;
    }

    public final void run() {
        TogoPlayer.reset();
        ArrayPlaylist.reset();
        TogoCommandListener.getScreen(this.owner).init();
        PlayerController.setPending(TogoCommandListener.getScreen(this.owner), false);
    }
}
