/*
 * Thread body that asks TogoPlayer to prepare the next song.
 */
package com.tortenia.kkbox.togo;

final class PreloadThread extends Thread {
    PreloadThread(VerifyTask task) {
    }

    public final void run() {
        TogoPlayer.prepareNext();
    }
}
