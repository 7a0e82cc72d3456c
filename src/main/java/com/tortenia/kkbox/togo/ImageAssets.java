/*
 * Loads PNG resources by name from fixed per-group resource directories, keeps each one in a
 * static cache after its first load, and provides two helpers that build new images from existing
 * ones. Names are grouped in arrays, and group g is loaded from imageDirs[g]. imageCache has the
 * same shape, so a name's group and index select both its path and its cache slot. getImage finds
 * that slot by linear search and hands it to loadImage. An unknown name or a failed load shows an
 * error through KKMIDlet and then throws.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Exportable;

public final class ImageAssets implements Exportable {
    private static final String[] commonNames = {
        "logo_icon", "bg", "menu_bg","splash"
    };
    private static final String[] connectNames = {
        "connect_icon_0", "connect_icon_1", "connect_icon_2", "connect_icon_3", "loading_bg"
    };
    private static final String[] textNames = {
        "album_text", "back_text", "cancel_text", "confirm_text",
        "exit_text", "info_text", "list_text", "lyric_text",
        "option_text", "select_text", "setting_text", "text_lyrics",
        "text_playing", "text_songlist", "text_setting", "play_next_text",
        "play_prev_text", "play_start_text", "play_pause_text", "play_resume_text"
    };
    private static final String[] listNames = {
        "albumartist_name_bg", "item_icon", "item_icon_hi", "track_icon", "track_icon_hi", "now_playing", "now_playing_hi"
    };
    private static final String[] playerNames = {
        "player_default_cover", "player_bg", "player_cover_bg", "player_play",
        "player_play_hi", "player_pause", "player_pause_hi", "player_prev", "player_prev_hi",
        "player_next", "player_next_hi", "player_fast_prev_hi", "player_fast_next_hi", "progressbar_empty",
        "progressbar_full", "progressbar_nodata"
    };
    /**
     * allNames, imageDirs and imageCache are parallel by group index, so a new name group needs
     * its directory at the same position.
     */
    private static final String[][] allNames;
    private static final String[] imageDirs;
    private static final Image[][] imageCache;

    static {
        allNames = (new String[][] {
                commonNames, connectNames, textNames, listNames, playerNames
        });
        imageDirs = (new String[] {
                "/kkres/", "/kkres/connect/", "/kkres/text/", "/kkres/list/", "/kkres/player/"
        });
        // Each cache row is sized to its name group, so every name has a slot, and each slot
        // starts as null until its first load.
        imageCache = new Image[imageDirs.length][];
        for(int i = 0; i < imageDirs.length; i++)
            imageCache[i] = new Image[allNames[i].length];

    }

    private static Image loadImage(int group, int idx) {
        // A null slot means the image is not loaded yet. A failed load leaves the slot null, so
        // the next request tries again. For example, group 3, index 1 loads
        // /kkres/list/item_icon.png.
        if (imageCache[group][idx] == null) {
            String dir = imageDirs[group];
            String name = allNames[group][idx];
            try {
                imageCache[group][idx] = Image.createImage((new StringBuffer()).append(dir).append(name).append(".png").toString());
            }
            catch (Exception ex) {
                // The failure is both shown to the user and thrown, so a caller never gets null
                // back from a failed load.
                KKMIDlet.showError((new StringBuffer()).append("\u7CFB\u7D71\u8F09\u5165\u5716\u793A\u5931\u6557: ").append(name).toString());
                throw new RuntimeException((new StringBuffer()).append("\u7CFB\u7D71\u8F09\u5165\u5716\u793A\u5931\u6557: ").append(name).toString());
            }
        }
        return imageCache[group][idx];
    }

    public static Image getImage(String name) {
        if (name == null) return null;
        // The search goes group by group in declaration order and returns the first match. No name
        // appears in two groups, so the order does not change the result.
        for (int g = 0; g < allNames.length; g++) {
            for (int i = 0; i < allNames[g].length; i++) {
                if ( name.equals(allNames[g][i]) ) {
                    return loadImage(g, i);
                }
            }
        }
        // Reached only when no group holds the name.
        KKMIDlet.showError((new StringBuffer()).append("\u7CFB\u7D71\u8F09\u5165\u5716\u793A\u5931\u6557: ").append(name).toString());
        throw new RuntimeException((new StringBuffer()).append("\u7CFB\u7D71\u8F09\u5165\u5716\u793A\u5931\u6557: ").append(name).toString());
    }

    // Scales the columns to the target width first, then the rows to the target height.
    public static Image stretchImage(Image src, int targetW, int targetH) {
        int origW = src.getWidth();
        int origH = src.getHeight();
        // The source comes back unchanged only when it fits in both dimensions. Otherwise both
        // passes run, so a dimension that is already smaller than its target is stretched up.
        if (origW <= targetW && origH <= targetH) {
            return src;
        } else {
            Image img = Image.createImage(targetW, origH);
            Graphics g = img.getGraphics();

            int i;
            // Each step clips to one destination column and shifts the source so that source
            // column i*origW/targetW lands in it. For example, with origW 100, targetW 50 and i
            // 10, the source is drawn at x -10, which puts source column 20 at x 10.
            for (i = 0; i < targetW; i++) {
                g.setClip(i, 0, 1, origH);
                g.drawImage(src, i - i * origW / targetW, 0, Graphics.TOP | Graphics.LEFT);
            }

            Image result = Image.createImage(targetW, targetH);
            g = result.getGraphics();

            // The same mapping is applied to the rows of the column-scaled intermediate image.
            for (i = 0; i < targetH; i++) {
                g.setClip(0, i, targetW, 1);
                g.drawImage(img, 0, i - i * origH / targetH, Graphics.TOP | Graphics.LEFT);
            }

            return result;
        }
    }

    // Replaces every pixel matching the top-left pixel with the given color.
    public static Image replaceColor(int color, Image src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] rgb32_1 = new int[w * h];
        int[] rgb32_2 = new int[w * h];

        try {
            src.getRGB(rgb32_1, 0, w, 0, 0, w, h);
        } catch (Exception ex) {
            // Unlike getImage, this reports the failure and returns null instead of throwing.
            KKMIDlet.showError("\u7121\u6CD5\u53D6\u5F97\u5716\u7247\u4E4B RGB");
            return null;
        }

        // The top-left pixel's full ARGB value is the key. Only pixels equal to it in all four
        // channels get the new color, and every other pixel is copied.
        int transparent = rgb32_1[0];

        for (int i = 0; i < w * h; i++) {
            if (rgb32_1[i] == transparent) {
                rgb32_2[i] = color;
            } else {
                rgb32_2[i] = rgb32_1[i];
            }
        }

        // Alpha processing is on, so the alpha byte of the given color is kept. For example,
        // 0x00FFFFFF makes the matched pixels fully transparent.
        return Image.createRGBImage(rgb32_2, w, h, true);
    }

}
