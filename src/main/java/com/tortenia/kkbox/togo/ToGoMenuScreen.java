/*
 * Draws the shared chrome of the menu screens: the background, title icon, soft key labels, an
 * option menu, a loading carousel, notices, message boxes and error screens, plus text helpers for
 * truncating and wrapping. Images and fonts are static and load with the class. The first
 * constructor lays out every position once from the screen size, mostly as fractions of the
 * background image, and later instances reuse that layout. Each instance holds its own icons,
 * options and selection, and asks host for its busy, repeating or options-open state before
 * drawing. createLoadingTask resets the carousel frame and returns a CarouselTask bound to this
 * instance, and the static accessors read and set that frame.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;
import com.tortenia.kkbox.ui.Renderer;
import com.tortenia.kkbox.ui.Screen;

import unnamed.Exportable;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ToGoMenuScreen
  implements TogoConstants, Renderer, Exportable
{
  private static Font titleFont;
  public static final Font menuFont;
  protected static int contentX;
  protected static int contentWidth;
  protected static int bottomPanelY;
  protected static int iconY;
  protected static int screenWidth;
  protected static int screenHeight;
  protected static int bgX;
  protected static int bgY;
  protected static int bgWidth;
  protected static int bgHeight;
  protected static int textY;
  protected static int iconMargin;
  protected static int buttonMargin;
  protected static int buttonY;
  protected static int padding;
  private static int itemSpacing;
  private static int menuWidth;
  private static int menuHeight;
  private static int menuY;
  private static int textWrapWidth;
  private static int loadingY;
  private static int loadingTextY;
  private static Image bgImage;
  private static Image menuBgImage;
  private static Image selectTextImage;
  private static Image confirmTextImage;
  private static Image backTextImage;
  private static Image cancelTextImage;
  private static Image loadingBgImage;
  /**
   * Holds the four frames of the loading carousel; iconFrame indexes this array, so it must stay
   * in 0..3.
   */
  private static Image[] connectIcons;
  /**
   * Each strip is a single ARGB row as wide as the background, drawn row by row with alpha to tint
   * a region.
   */
  private static int[] errorOverlay;
  protected static int[] dimOverlay;
  private static int[] listOverlay;
  /**
   * Supplies the busy, repeating, options-open and confirm-only state, and shows errors.
   */
  private Screen host;
  protected String title;
  private Image titleIcon;
  private Image leftIcon;
  private Image rightIcon;
  private Image[] options;
  private int selectedOption;
  private int iconFrame;

  private static boolean layoutDone = false;

  private static void layout(int screenWidth, int screenHeight) {
    // Runs once per class load, so a screen size passed in later is ignored.
    if (layoutDone) return;

    ToGoMenuScreen.screenWidth  = screenWidth;
    ToGoMenuScreen.screenHeight = screenHeight;

    bgWidth  = bgImage.getWidth();
    bgHeight = bgImage.getHeight();

    // When the screen is no larger than the image, bgX or bgY stays 0 and the image is drawn at
    // the edge.
    if (ToGoMenuScreen.screenWidth > bgWidth) {
      bgX = (ToGoMenuScreen.screenWidth - bgWidth) / 2;
    }
    if (ToGoMenuScreen.screenHeight > bgHeight) {
      bgY = (ToGoMenuScreen.screenHeight - bgHeight) / 2;
    }

    // Positions scale from the background size through round; for example, bgWidth 240 gives
    // loadingY = bgY + round(29.52) = bgY + 30.
    loadingY  = bgY + round(bgWidth * 0.123);
    loadingTextY   = bgY + round(bgWidth * 0.771);
    iconMargin     = round(bgWidth * 0.02);
    buttonMargin    = round(bgWidth * 0.045);
    padding      = round(bgHeight * 0.015);
    itemSpacing     = round(bgHeight * 0.036);
    contentWidth    = bgWidth;
    bottomPanelY   = round(bgHeight * 0.781);
    textWrapWidth   = contentWidth - buttonMargin * 2;

    // For example, bgHeight 320 gives titleH = round(29.44) = 29, so textY is bgY + 29 and iconY
    // is bgY + 14.
    int titleH = round(bgHeight * 0.092);
    contentX    = bgX;
    textY     = bgY + titleH;
    iconY     = bgY + titleH / 2;

    // With bgHeight 320, bottomH is round(31.36) = 31 and buttonY is bgY + 305, the middle of the
    // bottom bar; menuY places the menu image just above that bar.
    int bottomH = round(bgHeight * 0.098);
    buttonY = bgY + bgHeight - bottomH / 2;

    menuWidth = menuBgImage.getWidth();
    menuHeight  = menuBgImage.getHeight();
    menuY   = bgY + bgHeight - bottomH - menuHeight;

    // The strips are built only once: translucent white for errors, and translucent black for
    // dimming and for notice boxes.
    if (errorOverlay == null) {
      errorOverlay = new int[bgWidth];
      for (int i = 0; i < errorOverlay.length; ++i) {
        errorOverlay[i] = 0x98FFFFFF;
      }
    }

    if (dimOverlay == null) {
      dimOverlay = new int[bgWidth];
      for (int i = 0; i < dimOverlay.length; ++i) {
        dimOverlay[i] = 0x66000000;
      }
    }

    if (listOverlay == null) {
      listOverlay = new int[bgWidth];
      for (int i = 0; i < listOverlay.length; ++i) {
        listOverlay[i] = 0x88000000;
      }
    }

    layoutDone = true;
  }

    /**
     * Floors val + 0.555, so fractions of .445 and above round up: 29.44 gives 29 and 29.52 gives
     * 30. Integers come back unchanged.
     */
    public static int round(double val) {
        return (int)Math.floor(val + 0.555);
    }


  static
  {
    bgImage = ImageAssets.getImage( "bg" );
    menuBgImage  = ImageAssets.getImage( "menu_bg" );
    selectTextImage = ImageAssets.getImage( "select_text" );
    confirmTextImage  = ImageAssets.getImage( "confirm_text" );
    backTextImage = ImageAssets.getImage( "back_text" );
    cancelTextImage   = ImageAssets.getImage( "cancel_text" );
    loadingBgImage  = ImageAssets.getImage( "loading_bg" );

    connectIcons = new Image[4];
    for (int i = 0; i < connectIcons.length; ++i) {
      connectIcons[i] = ImageAssets.getImage("connect_icon_" + i);
    }

    // System face, bold, large for the title and small for menus.
    titleFont   = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
    menuFont  = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
  }

  public static void takeScreenshot()
  {
    // Each call starts a new ScreenshotThread and returns at once.
    new ScreenshotThread().start();
  }

  /**
   * Relies on the laid-out bgWidth; before any instance exists bgWidth is 0, so this returns true.
   */
  public static boolean isSmallScreen() {
    return (bgWidth <= 128);
  }

  public ToGoMenuScreen(Screen host) {
    this.host = host;
    layout(KKMIDlet.getScreenWidth(), KKMIDlet.getScreenHeight());    
  }

  public final void drawBackground( Graphics g )
  {
    // The whole screen is cleared to black first so the margins around a centered background are
    // filled.
    g.setColor( 0x000000 );
    g.fillRect( 0, 0, screenWidth, screenHeight );

    if ( bgImage == null ) {
      host.showError("nokia_bg 尚未初始化");
    } else {
      g.drawImage( bgImage, bgX, bgY, Graphics.TOP | Graphics.LEFT );
    }
  }

    public void drawTitle( Graphics g )
    {
        // The title icon is hidden while the host is repeating, when drawLoading shows the loading
        // panel instead.
        if ((titleIcon == null) || host.isRepeating()) {
            return;
        }
        
        // The icon is right-aligned so its right edge sits iconMargin inside the background's
        // right edge, and it is vertically centered on the title bar.
        int x = bgX + bgWidth - iconMargin;
        g.drawImage( titleIcon, x, iconY, Graphics.RIGHT | Graphics.VCENTER );
    }

  public void drawStatus( Graphics g )
  {
  }

    public final void drawSoftKeys( Graphics g )
    {
        // Soft keys are hidden entirely while the host is busy; a missing right icon is reported
        // through host.showError on every draw.
        if (host.isBusy()) {
            return;
        }
        
        if (leftIcon != null) {
            int lx = bgX + buttonMargin;
            g.drawImage( leftIcon, lx, buttonY, Graphics.LEFT | Graphics.VCENTER );
        }

        if (rightIcon != null) {
            int rx = bgX + bgWidth - buttonMargin;
            g.drawImage( rightIcon, rx, buttonY, Graphics.RIGHT | Graphics.VCENTER );
        } else {
            host.showError("請先呼叫 setMenuIcons() 設定選單圖示");
        }
    }

  public final void drawCursor( Graphics graphics )
  {
  }

  /**
   * The option menu is drawn only while the host has it open. Row spacing is a fifth of the inner
   * menu height, e.g. menuHeight 200 and padding 5 give (200 - 20) / 5 = 36. Every highlight uses
   * the first item's height.
   */
  public final void drawOptionMenu( Graphics g )
  {
    if ( ( options == null ) || !host.isOptionsOpen() ) {
      return;
    }
    
    // The menu image is drawn at contentX, which equals bgX, and the items are centered on its
    // middle.
    g.drawImage( menuBgImage, contentX, menuY, Graphics.LEFT | Graphics.TOP );

    // indent is twice the padding, and the highlight spans the menu width minus indent on each
    // side; for example, menuWidth 200 and padding 5 give x = contentX + 10 and w = 180.
    int indent = padding * 2;
    int x   = contentX + indent;
    int w    = menuWidth - indent * 2;
    int h  = options[0].getHeight() + padding * 2;
    int step = ( menuHeight - indent * 2 ) / 5;
    int cx = bgX + menuWidth / 2;
    int y      = menuY + itemSpacing;

    for ( int i = 0; i < options.length; ++i ) {
      if ( i == selectedOption ) {
        g.setColor( 0xFFFFFF );
        g.fillRect( x, y, w, h );
      }

      g.drawImage( options[i], cx, y + padding, Graphics.HCENTER | Graphics.TOP );
      y += step;
    }

    // Select and cancel labels replace the soft keys, each drawn only where the matching soft key
    // icon is set.
    if (leftIcon != null) {
      int leftX = bgX + buttonMargin;
      g.drawImage( selectTextImage, leftX, buttonY, Graphics.LEFT | Graphics.VCENTER );
    }
    if (rightIcon != null) {
      int rightX = bgX + bgWidth - buttonMargin;
      g.drawImage( cancelTextImage, rightX, buttonY, Graphics.RIGHT | Graphics.VCENTER );
    }
  }

  public final void drawLoading( Graphics g )
  {
    if ( ! host.isRepeating() ) {
      return;
    }

    int cx = bgX + bgWidth / 2;
    g.drawImage( loadingBgImage, cx, loadingY, Graphics.HCENTER | Graphics.TOP );
    // iconFrame picks the current carousel frame; createLoadingTask starts it at 0.
    g.drawImage( connectIcons[iconFrame],
        cx, loadingTextY, Graphics.HCENTER | Graphics.VCENTER );

    int cancelX = bgX + bgWidth - buttonMargin;
    g.drawImage( cancelTextImage, cancelX, buttonY, Graphics.RIGHT | Graphics.VCENTER );
  }


  /**
   * Dims the whole background, then draws a box centered vertically, sized to the lines plus a
   * quarter of the background height.
   */
  public final void drawNotice( Graphics g, String[] lines )
  {
    if (lines == null) {
      return;
    }

    // drawRGB reuses the single strip with scan length bgWidth, one call per row.
    for (int yy = 0; yy < bgHeight; ++yy) {
      g.drawRGB( dimOverlay, 0, bgWidth, bgX, bgY + yy, bgWidth, 1, true );
    }

    int fontHeight = menuFont.getHeight();
    // Halving before multiplying drops odd remainders: font height 15 gives 21, so 4 lines need
    // 84, and bgHeight 320 makes the box 164.
    int lineHeight = fontHeight / 2 * 3;
    int linesHeight = lineHeight * lines.length;
    int boxExtra = bgHeight / 4;
    int boxH = linesHeight + boxExtra;
    int boxY = (bgY + bgHeight / 2) - boxH / 2;

    g.setColor( 0x0D1F40 );
    // The solid box is drawn first, and listOverlay then darkens it further.
    g.fillRect( bgX, boxY, bgWidth, boxH );

    for (int yy = 0; yy < boxH; ++yy) {
      g.drawRGB(listOverlay, 0, bgWidth, bgX, boxY + yy, bgWidth, 1, true);
    }

    g.setColor( 0xFFFFFF );
    // The separator lines sit one font height inside the box's top and bottom edges and run across
    // the full content width.
    int lineTopY = boxY + fontHeight;
    g.drawLine( contentX, lineTopY, contentX + contentWidth, lineTopY );
    int lineBottomY = (boxY + boxH) - fontHeight;
    g.drawLine( contentX, lineBottomY, contentX + contentWidth, lineBottomY );
    g.setColor( 0xFFFFFF );
    g.setFont( menuFont );
    
    // The lines are centered as a block on the background's middle; for example, bgHeight 320 and
    // linesHeight 84 give lineY = bgY + 118 inside a box that starts at bgY + 78.
    int lineY = (bgY + bgHeight / 2) - linesHeight / 2;
    int cx = bgX + bgWidth / 2;

    for ( int i = 0; i < lines.length; ++i ) {
      g.drawString( lines[i], cx, lineY, Graphics.TOP | Graphics.HCENTER );
      lineY += lineHeight;
    }
  }

    /**
     * When the message takes only a confirm, only a centered confirm label is drawn; otherwise
     * confirm goes left and cancel right.
     */
    public final void drawMessage(Graphics g, int messageId, String[] lines) {
        drawNotice(g, lines);
        if (host.isConfirmOnly(messageId)) {
            int cx = bgX + bgWidth / 2;
            g.drawImage(confirmTextImage, cx, buttonY, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        int leftX = bgX + buttonMargin;
        g.drawImage(confirmTextImage, leftX, buttonY, Graphics.LEFT | Graphics.VCENTER);

        int rightX = bgX + bgWidth - buttonMargin;
        g.drawImage(cancelTextImage, rightX, buttonY, Graphics.RIGHT | Graphics.VCENTER);
    }

  /**
   * Lightens the background, draws a red title, then left-aligned lines starting two title heights
   * below textY. lines must not be null.
   */
  public final void drawError(Graphics g, String[] lines)
  {
    int yy=0;
    for ( ; yy < bgHeight;) {
      g.drawRGB( errorOverlay, 0, bgWidth, bgX, bgY + yy, bgWidth, 1, true );
      yy++;
    }

    g.setColor( 0xAE0000 );
    g.setFont( titleFont );
    // The title sits half a title-font height below textY, centered on the background.
    g.drawString( "KKBOX 錯誤", bgX + bgWidth / 2, textY + titleFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP );

    int lineHeight = menuFont.getHeight() / 2 * 3;
    // For example, a title font height of 20 and a menu font height of 15 put the first line at
    // textY + 40 and step each line down by 21.
    int nextY = textY + ( titleFont.getHeight()  << 1 );
    g.setColor( 0 );
    g.setFont( menuFont );

    for ( int i = 0; i < lines.length; ++i ) {
      g.drawString( lines[i], contentX, nextY, Graphics.LEFT | Graphics.TOP );
      nextY += lineHeight;
    }

    int rightX = bgX + bgWidth - buttonMargin;
    g.drawImage( backTextImage, rightX, buttonY, Graphics.RIGHT | Graphics.VCENTER );
  }

  /**
   * Needs options set and selectedOption in range.
   */
  public final Image getSelectedOption()
  {
    return options[ selectedOption ];
  }

  /**
   * Wraps at either end without modulo: 3 options, index 2, offset +1 gives 0; index 1, offset -5
   * gives 2.
   */
  public final void moveOption( int offset )
  {
    int max = options.length - 1;
    int next = selectedOption + offset;

    if ( next < 0 ) {
      selectedOption = max;
    } else if ( next > max ) {
      selectedOption = 0;
    } else {
      selectedOption = next;
    }
  }

  protected void updateOptions() {
  }

  /**
   * The selection is reset before the hook runs, so updateOptions sees index 0.
   */
  public final void resetOptions()
  {
    selectedOption = 0;
    updateOptions();
  }

  public final boolean hasOptions()
  {
    // This depends only on the left soft key being set, not on the options array.
    return leftIcon != null;
  }

  public final void setTitleIcon(Image img) {
    titleIcon = img;
  }

  public void setText(String str) {
      title = str;
  }
  
  public final void setSoftKeys(Image left, Image right) {
    leftIcon = left;
    this.rightIcon = right;
  }

  /**
   * Releases the previous options and requests a collection before storing the new array. Passing
   * null hides the option menu.
   */
  public final void setOptions( Image[] newOptions )
  {
    if ( options != null ) {
      options = null;
      System.gc();
    }

    options = newOptions;
  }

  public static String truncate(String s, int width, Font font) {
    if (s == null) {
      return null;
    }

    // Drops characters from the end, at least two at a time, and returns the first cut whose width
    // with "..." is strictly less than width; a 5-character string tries 3, 2, then 1 kept
    // characters, and if none fits, s comes back unchanged.
    if (font.stringWidth(s) > width) {
      for (int i = 2; i < s.length(); i++) {
        String cut = s.substring(0, s.length() - i);

        if (font.stringWidth(cut + "...") < width) {
          return cut + "...";
        }
      }
    }
    return s;
  }

  private static boolean isLetter( char c )
  {
    // Counts only ASCII A to Z (65 to 90) and a to z (97 to 122); digits, punctuation and
    // non-ASCII characters such as CJK are treated as break points by wrapText.
    return ( ( c >= 65 ) && ( c <= 90 ) ) || ( ( c >= 97 ) && ( c <= 122 ) );
  }

  /**
   * Wraps to textWrapWidth in menuFont. A fitting line comes back whole. Otherwise a line breaks
   * where its width reaches the limit, moved back to the start of an ASCII word rather than
   * cutting it; a word that starts its line is cut. The end of the string always closes the last
   * line.
   */
  public final String[] wrapText( String line )
  {
    if (menuFont.stringWidth(line) <= textWrapWidth) {
      return new String[]{ line };
    }

    Vector lines = new Vector();
    boolean inWord = false;
    int startIndex = 0;
    int wordStart = 0;

    int i = 1;
    
    // i runs up to line.length() inclusive, and the measured width covers characters startIndex to
    // i - 1; once that width reaches textWrapWidth, the line ends before character i.
    for ( ; i <= line.length(); ) {
      int currentLineLength = i - startIndex;
      boolean needBreak = false;

      if (i == line.length()) {
        needBreak = true;
      } 
      else {
        char c = line.charAt(i);
        boolean isLetter = isLetter( c );
        // wordStart records where the current run of letters began.
        if (isLetter && ! inWord) {
          wordStart = i;
        }
        inWord = isLetter;
        int w = menuFont.substringWidth( line, startIndex, currentLineLength );
        if ( w >= textWrapWidth ) {
          if ( inWord ) {
            // If the letter at i ends its word, no break happens here; the next non-letter breaks
            // the line instead.
            int lookAhead = i + 1;
            if ( lookAhead < line.length() && isLetter( line.charAt( lookAhead ) ) ) {
              // break before the word instead of cutting it, unless the word starts the line
              if ( wordStart > startIndex ) {
                // Moving i back makes the next line start at the word, and the ++i below then
                // resumes scanning after its first letter.
                i = wordStart;
              }
              needBreak = true;
            }
          } 
          else {
            needBreak = true;
          }
        }
      }

      if ( needBreak ) {
        // The substring stops before i, so the character at i, such as a space, begins the next
        // line.
        lines.addElement( line.substring( startIndex, i ) );
        startIndex = i;
      }
      ++i;
    }
    

    String[] result = new String[lines.size()];

    for ( int y = 0; y < result.length; ++y ) {
      result[y] = (String)lines.elementAt( y );
    }

    return result;
  }


  public final TimerTask createLoadingTask()
  {
    // Resets the frame so that each loading run starts on the first icon.
    iconFrame = 0;
    return new CarouselTask(this);
  }

    static Image[] getConnectIcons() {
        return connectIcons;
    }

    /**
     * Gives package code access to a given instance's private iconFrame and returns the value
     * assigned.
     */
    static int setIconFrame( ToGoMenuScreen togoMenuScreen, int frame ) {
        return togoMenuScreen.iconFrame = frame;
    }

    static int getIconFrame( ToGoMenuScreen togoMenuScreen ) {
        return togoMenuScreen.iconFrame;
    }
}
