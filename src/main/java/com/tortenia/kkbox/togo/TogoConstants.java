/*
 * Shared constants for the togo package. These are control-text images that ImageAssets loads
 * once, when the interface is first initialized, and a list of card-root path prefixes. Classes
 * that implement it use them without qualification.
 */
package com.tortenia.kkbox.togo;

import javax.microedition.lcdui.Image;

public interface TogoConstants {
    Image settingText = ImageAssets.getImage("setting_text");
    Image infoText = ImageAssets.getImage("info_text");
    Image lyricText = ImageAssets.getImage("lyric_text");
    Image albumText = ImageAssets.getImage("album_text");
    Image playPrevText = ImageAssets.getImage("play_prev_text");
    Image playNextText = ImageAssets.getImage("play_next_text");
    Image playPauseText = ImageAssets.getImage("play_pause_text");
    Image playStartText = ImageAssets.getImage("play_start_text");
    Image playResumeText = ImageAssets.getImage("play_resume_text");
    /**
     * Four path prefixes kept in this fixed order.
     */
    String[] cardRoots = new String[]{"e:/", "Ms/", "tflash/", "Card/"};
}
