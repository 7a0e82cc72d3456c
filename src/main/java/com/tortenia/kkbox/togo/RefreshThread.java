/*
 * Thread body that reloads the screen's current song into that same screen.
 */
package com.tortenia.kkbox.togo;

final class RefreshThread extends Thread {
    private final TogoCommandListener controller;

    RefreshThread(TogoCommandListener controller) {
        this.controller = controller;
    }

    public final void run() {
        TogoCommandListener.getScreen(this.controller).loadSong(PlayerController.getCurrentSongOf(TogoCommandListener.getScreen(this.controller)));
    }
}
