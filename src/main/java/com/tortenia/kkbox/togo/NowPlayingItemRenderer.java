/*
 * Draws a track list row through TrackListView, but when owner reports the row as now playing it
 * first swaps in a now-playing icon: the highlighted icon for the selected row and the plain one
 * for other rows.
 */
package com.tortenia.kkbox.togo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class NowPlayingItemRenderer extends TrackListView {
  private Image nowPlayingImage;
  private Image nowPlayingHiImage;

  /**
   * Answers isNowPlaying for each row; it is kept apart from the screen passed to the superclass.
   */
  private final TogoListScreen owner;

  public NowPlayingItemRenderer(TogoListScreen owner, TogoListScreen screen) {
    super(screen);
    this.owner = owner;
    nowPlayingImage = ImageAssets.getImage( "now_playing" );
    nowPlayingHiImage = ImageAssets.getImage( "now_playing_hi" );
  }

  public final void drawSelectedRow( Graphics g, Image image, int line, int y )
  {
    if ( owner.isNowPlaying( line ) ) {
      image = nowPlayingHiImage;
    }

    super.drawSelectedRow( g, image, line, y );
  }

  public final void drawItem( Graphics g, Image image, int index, int y )
  {
    if ( owner.isNowPlaying( index ) ) {
      image = nowPlayingImage;
    }

    super.drawItem( g, image, index, y );
  }
}
