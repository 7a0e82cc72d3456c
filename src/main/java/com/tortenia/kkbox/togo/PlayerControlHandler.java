/*
 * Maps taps on the player's text images to playback actions, after giving the base handler the
 * first chance. Play start fires the list screen; resume and pause both toggle play; previous and
 * next step the song through KKTogoApp.
 */
package com.tortenia.kkbox.togo;

import javax.microedition.lcdui.Image;

final class PlayerControlHandler extends CommandHandler {
    private final TogoListScreen screen;

    PlayerControlHandler(TogoListScreen screen) {
        this.screen = screen;
    }

    public final boolean handleImageAction(Image image) {
        if (super.handleImageAction(image)) {
            return true;
        }

        // The base handler's true result wins, so an image it handles never reaches these checks.
        if (image.equals(TogoConstants.playStartText)) {
            this.screen.onFire();
            return true;
        } else if (image.equals(TogoConstants.playResumeText)) {
            KKTogoApp.togglePlay();
            return true;
        } else if (image.equals(TogoConstants.playPauseText)) {
            KKTogoApp.togglePlay();
            return true;
        } else if (image.equals(TogoConstants.playPrevText)) {
            KKTogoApp.playPreviousSong();
            return true;
        } else if (image.equals(TogoConstants.playNextText)) {
            KKTogoApp.playNextSong();
            return true;
        } else {
            // false tells the caller the image was not a playback control.
            return false;
        }
    }
}
