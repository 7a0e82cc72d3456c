/*
 * Draws a scrolling list of text rows for a TogoListScreen: a title bar, up to six visible rows
 * with icons, a highlighted selected row, a proportional scroll bar and a bottom options menu. The
 * visible range, the selection and whether the marquee runs all come from the model, and this
 * class only draws them. Layout metrics are static: the first constructor computes them from
 * ToGoMenuScreen's shared metrics, and every instance reuses them. A selected row whose marquee is
 * running shows a moving window of a prerendered text image. makeMarquee builds that image,
 * package-level static accessors expose its offset, and createScrollTask hands this view to a
 * ScrollTask.
 */
package com.tortenia.kkbox.togo;

import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.tortenia.kkbox.ui.PrimaryRenderer;

public class TrackListView extends ToGoMenuScreen implements PrimaryRenderer {
    protected TogoListScreen model;
    private Image marqueeImage;
    private int marqueeOffset;
    private Image itemBgImage;
    private Image selectedIcon;

    private static Image albumBgImage;
    private static int fontHeight;
    private static Font font;
    /**
     * Guards the one-time layout setup. Once it is true, later instances reuse the first computed
     * values even if the shared metrics change.
     */
    private static boolean initialized = false;
    private static int titleY;
    private static int textWidth;
    private static int scrollBarWidth;
    private static int itemWidth;
    private static int itemHeight;
    private static int itemX;
    private static int listTop;
    private static int scrollTrackHeight;
    private static int scrollBarX;
    private static int scrollStep;
    private static int textOffsetY;
    private static int textX;
    private static int selectedTextX;
    private static int trimWidth;
    private static int marqueeWidth;
    private static int iconSize;
    private static int iconPad;
    private static int textGap;
    private static int iconX;
    private static int imageX;

    public TrackListView(TogoListScreen controller) {
        super(controller);
        model = controller;
        // ToGoMenuScreen's font and layout statics must be set before the first instance is built.
        if(!initialized) {
            font = ToGoMenuScreen.menuFont;
            fontHeight = font.getHeight();
            albumBgImage = ImageAssets.getImage("albumartist_name_bg");
            // Centers one text line vertically inside the title bar image.
            titleY = ToGoMenuScreen.textY + (albumBgImage.getHeight() / 2 - fontHeight / 2);
            int bgH = albumBgImage.getHeight();
            int leading = ToGoMenuScreen.round(ToGoMenuScreen.bgWidth * 0.016D);
            scrollBarWidth = ToGoMenuScreen.round(ToGoMenuScreen.bgWidth * 0.025D);
            // The track gets the space above the bottom panel left after the title bar height and
            // two leading gaps. Integer division into six rows can leave a few pixels unused: a
            // 200 pixel track gives 33 pixel rows.
            scrollTrackHeight = (ToGoMenuScreen.bottomPanelY - leading) - leading - bgH;
            scrollBarX = (ToGoMenuScreen.contentX + ToGoMenuScreen.contentWidth) - scrollBarWidth - leading;
            // Leaves room for two scroll bar widths and a leading gap on each side.
            itemWidth = (ToGoMenuScreen.contentWidth - scrollBarWidth * 2) - leading * 2;
            // six rows are visible at a time
            itemHeight = scrollTrackHeight / 6;
            itemX = ToGoMenuScreen.contentX + leading;
            listTop = ToGoMenuScreen.textY + bgH + leading;
            iconPad = ToGoMenuScreen.round(ToGoMenuScreen.bgWidth * 0.025D);
            textGap = ToGoMenuScreen.round(ToGoMenuScreen.bgWidth * 0.035D);
            iconSize = ToGoMenuScreen.round(ToGoMenuScreen.bgWidth * 0.15D);
            iconX = itemX + iconPad;
            imageX = itemX + textGap;
            scrollStep = ToGoMenuScreen.round(ToGoMenuScreen.bgWidth * 0.033D);
            // Centers the text in a row. With itemHeight 33 and fontHeight 16, this is 16 - 8 = 8.
            textOffsetY = itemHeight / 2 - fontHeight / 2;
            // Unselected rows start their icon after an iconPad inset. The selected row uses the
            // textGap inset instead, so its icon and text sit textGap - iconPad further right.
            textX = iconX + iconSize;
            selectedTextX = imageX + iconSize;
            // trimWidth and marqueeWidth each subtract the icon and the matching inset on both
            // sides, for unselected and selected rows respectively.
            trimWidth = itemWidth - (iconSize + 2 * iconPad);
            marqueeWidth = itemWidth - (iconSize + 2 * textGap);
            textWidth = ToGoMenuScreen.contentWidth - (2 * iconPad);
            initialized = true;
        }
    }


    public final void setIcons(Image item, Image selected) {
        itemBgImage = item;
        selectedIcon = selected;
    }

    public final void setText(String text) {
        // The title is cut to the content width minus an iconPad on each side before it is stored.
        super.setText(ToGoMenuScreen.truncate(text, textWidth, font));
    }

    public final void drawEmpty(Graphics g) {
        g.setColor(61, 60, 60);
        g.setFont(ToGoMenuScreen.menuFont);
        // The TOP anchor puts the text's top edge, not its center, at the background's vertical
        // midpoint.
        g.drawString("(\u7121\u8CC7\u6599)", ToGoMenuScreen.bgX + ToGoMenuScreen.bgWidth / 2, ToGoMenuScreen.bgY + ToGoMenuScreen.bgHeight / 2, Graphics.HCENTER | Graphics.TOP);
    }

    public final void drawStatus(Graphics g) {
        // The title bar image is drawn even when there is no title.
        g.drawImage(albumBgImage, ToGoMenuScreen.contentX, ToGoMenuScreen.textY, Graphics.TOP | Graphics.LEFT);
        if(title == null){
            return;
        }

        g.setFont(font);
        g.setColor(79, 77, 77);
        // A shadow one pixel down and right is drawn first, then white text over it. The selected
        // row text uses the same pattern.
        g.drawString(title, iconX + 1, titleY + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        g.drawString(title, iconX, titleY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawSelectedRow(Graphics g, Image image, int idx, int y) {
        // Centers the icon vertically in the row. The row fill uses the same color as the marquee
        // background, so the marquee image blends into it.
        int scaledY = y + (itemHeight - image.getHeight()) / 2;
        g.setColor(51, 140, 182);
        g.fillRect(itemX, y, itemWidth, itemHeight);
        g.drawImage(image, imageX, scaledY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawItem(Graphics g, Image src, int idx, int y) {
        // With no row icon set, nothing is drawn for the row. Otherwise the selected row draws
        // selectedIcon instead, so that icon must also be non-null.
        if (src == null) return;

        int scaledY;
        if (idx == model.getIndex()) {
            drawSelectedRow(g, selectedIcon, idx, y);
        } else {
            scaledY = y + (itemHeight - src.getHeight()) / 2;
            g.drawImage(src, iconX, scaledY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawList(Graphics g, String[] data) {
        drawStatus(g);
        int top = model.getTop();
        int bottom = model.getBottom();
        // Rows are drawn only when the model's bottom index lies inside the data. Otherwise only
        // the title bar is drawn.
        if (bottom >= data.length) {
            return;
        }
        int y = listTop;
        // The range includes bottom, and rows stack down from listTop one itemHeight apart.
        for (int i = top; i <= bottom; i++) {
            drawItem(g, itemBgImage, i, y);
            g.setColor(61, 60, 60);
            g.setFont(font);
            int textTop = y + textOffsetY;
            // Copies a marqueeWidth-wide window of the marquee image starting at marqueeOffset.
            // drawRegion rejects windows that reach outside the image, so the offset must stay
            // between 0 and the image width minus marqueeWidth.
            if (i == model.getIndex() && model.isMarqueeRunning()) {
                g.drawRegion(marqueeImage, marqueeOffset, 0, marqueeWidth, fontHeight, Sprite.TRANS_NONE, selectedTextX, textTop, Graphics.TOP | Graphics.LEFT);
            } else if (i == model.getIndex()) {
                g.setColor(79, 77, 77);
                g.drawString(data[i], selectedTextX + 1, textTop + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                g.drawString(data[i], selectedTextX, textTop, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(data[i], textX, textTop, Graphics.TOP | Graphics.LEFT);
            }
            y += itemHeight;
        }
    }

    public final void drawScrollBar(Graphics g, int itemCount) {
        // The bar is hidden when every item fits in the six visible rows.
        if (itemCount <= 6) {
            return;
        }
        g.setColor(120, 160, 174);
        g.fillRect(scrollBarX, listTop, scrollBarWidth, scrollTrackHeight);
        g.setColor(255, 255, 255);
        // The thumb covers six items' share of the track and is pushed down by the top visible
        // index. For example, a 120 pixel track with 12 items gives 10 pixels per item and a 60
        // pixel thumb, and with top 3 the thumb starts 30 pixels below listTop.
        float height = (float) scrollTrackHeight / (float) itemCount;
        float top = (float) listTop + height * (float) model.getTop();
        g.fillRect(scrollBarX, (int) top, scrollBarWidth, (int) (height * 6));
        g.setColor(96, 113, 122);
        // The outline is drawn last, so it stays on top of the thumb's edges.
        g.drawRect(scrollBarX, listTop, scrollBarWidth, scrollTrackHeight);
    }

    public final String trimText(String text) {
        // Fits text to the width an unselected row leaves for text.
        return ToGoMenuScreen.truncate(text, trimWidth, font);
    }


    /**
     * With no player, the options depend on isTrackMode (3 or 2). With a player there are
     * always 5 options, and the second is chosen by PlayerController.isPlaying.
     */
    protected final void updateOptions() {
        Image options[];
        Image playLabel;
        if (TogoPlayer.isPlayerNull()) {
            if (model.isTrackMode()) {
                options = new Image[3];
                options[0] = playStartText;
                options[1] = infoText;
                options[2] = settingText;

            } else {
                options = new Image[2];
                options[0] = infoText;
                options[1] = settingText;
            }
            setOptions(options);
        } else {
            if (PlayerController.isPlaying()) {
                playLabel = playPauseText;
            } else {
                playLabel = playResumeText;
            }
            options = new Image[5];
            options[0] = infoText;
            options[1] = playLabel;
            options[2] = playPrevText;
            options[3] = playNextText;
            options[4] = settingText;
            setOptions(options);
        }
    }

    public final void makeMarquee(String text) {
        // Each new marquee starts again from its left edge.
        marqueeOffset = 0;
        // The image is as wide as the text drawn 1 pixel in with its shadow 1 pixel further, which
        // bounds the offsets usable in drawList.
        Image image = Image.createImage(font.stringWidth(text) + 2, fontHeight);
        Graphics g = image.getGraphics();
        // The background matches the selected row fill.
        g.setColor(51, 140, 182);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setFont(font);
        g.setColor(79, 77, 77);
        g.drawString(text, 2, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        g.drawString(text, 1, 0, Graphics.TOP | Graphics.LEFT);
        // Drops the old image and asks for collection before the new image is stored, so both are
        // not held at once.
        if (marqueeImage != null) {
            marqueeImage = null;
            System.gc();
        }
        marqueeImage = image;
    }

    public final TimerTask createScrollTask() {
        // Each call creates a new task bound to this view.
        return new ScrollTask(this);
    }

    /**
     * These static accessors give package classes read and write access to a view's private
     * marquee state and to the shared layout metrics.
     */
    static int getMarqueeOffset(TrackListView listScreen) {
        return listScreen.marqueeOffset;
    }

    static int getScrollStep() {
        return scrollStep;
    }

    static int getMarqueeWidth() {
        return marqueeWidth;
    }

    static Image getMarquee(TrackListView listScreen) {
        return listScreen.marqueeImage;
    }

    /**
     * Returns the offset that was assigned.
     */
    static int setMarqueeOffset(TrackListView listScreen, int offset) {
        return listScreen.marqueeOffset = offset;
    }

    /**
     * Adds delta and returns the new offset.
     */
    static int advanceMarquee(TrackListView listScreen, int delta) {
        return listScreen.marqueeOffset += delta;
    }

    static int getListTop() {
        return listTop;
    }

    static int getItemHeight() {
        return itemHeight;
    }

    static int getItemX() {
        return itemX;
    }

    static int getItemWidth() {
        return itemWidth;
    }
}
