/*
 * Draws the player screen in two modes: cover mode with background, buttons, album cover, title,
 * position and progress bar, and lyrics mode, which wraps lyric lines and highlights them by media
 * time. State is set through the setState methods and reset, and it chooses between status text
 * and song content. loadCover and loadLyrics fill the cover image and lyrics parser from local
 * files. Layout values, images and marquee offsets are static and shared by all views, while title
 * text, state and lyrics belong to each view. A volume overlay is painted last over either mode.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Song;

/**
 * 播放器頁面
 * 
 */
public final class PlayerView extends ToGoMenuScreen implements TogoConstants {

	/**
	 * 尚未選擇歌曲
	 */
	private static final int STATE_IDLE = 0;

	/**
	 * 歌曲讀入中
	 */
	private static final int STATE_LOADING_SONG = 1;

	/**
	 * 專輯封面讀入中
	 */
	private static final int STATE_LOADING_COVER = 2;

	/**
	 * 歌詞讀入中
	 */
	private static final int STATE_LOADING_LYRICS = 3;

	/**
	 * Ready to play
	 */
	private static final int STATE_READY = 4;

	/**
	 * 播放器控制 (<code>PlayerController</code>)
	 */
	private PlayerController host;

	/**
	 * Set by setLoading; other classes read it only through isLoading.
	 */
	private boolean loading;

	/**
	 * When true, paintContent ends by drawing the overlay from drawVolumeBars.
	 */
	private boolean volumeVisible;

	/**
	 * 專輯封面
	 */
	private static Image coverImage, prevCover;

	/**
	 * Text from the first full-width bracket of the title onward, plus its ellipsized form, which
	 * is drawn while secondaryTruncated is set.
	 */
	private String secondaryText, secondaryShort;

	/**
	 * Parsed lyrics of the current song, filled by loadLyrics and read row by row in paintContent.
	 */
	private LyricsParser lyrics = new LyricsParser();

	/**
	 * 最後一次找到的歌詞行
	 */
	private int currentLine = -1;

	/**
	 * true 顯示歌詞,false 顯示專輯封面
	 */
	private boolean showingLyrics = false;

	/**
	 * Song name with everything up to a full-width slash removed; titleShort is the ellipsized
	 * form drawn while titleTruncated is set.
	 */
	private String titleText, titleShort;

	private boolean titleTruncated, secondaryTruncated;

	/**
	 * File name of the last cover load, compared in loadCover so the image in prevCover can be
	 * reused.
	 */
	private String coverUrl;

	private static boolean initialized = false;

	/**
	 * The layout values below are static and computed in initLayout from ToGoMenuScreen sizes.
	 */
	private static Font font;
	private static int coverX, buttonY2, prevButtonX, nextButtonX;
	/**
	 * titleOffset and subtitleOffset are source x positions in titleImage and subtitleImage;
	 * paintContent crops a textWidth-wide window from there.
	 */
	private static int titleOffset, subtitleOffset, textY2, coverY,
			coverWidth, coverHeight;
	private static int lyricTop,
			lyricPaddingX, lyricPaddingY, lineHeight, lineBaseOffset;

	/**
	 * One of the STATE_ constants; getStatusText and paintContent use it to pick status text or
	 * song content.
	 */
	private int state;

	private static int textMargin, textWidth, fontHeight, timeLabelX,
			timeRightX, statusY, progressY;

	/**
	 * leftButtonImage, prevButtonImage and nextButtonImage hold whichever image the show setters
	 * last chose; the others are loaded in initLayout.
	 */
	private static Image tabPlayingImage, tabLyricsImage, titleImage,
			subtitleImage, playerBackground, defaultCover, pauseButton,
			pauseHighlight, playButton, playHighlight, nextButton, nextHighlight,
			prevButton, prevHighlight, fastNextHighlight, fastPrevHighlight,
			progressEmpty, progressFull, progressNoData, leftButtonImage,
			prevButtonImage, nextButtonImage;


	/**
	 * Loads images and places elements as fractions of bgWidth and bgHeight, offset from contentX
	 * and textY. It runs on every construction and on every getCoverWidth or getCoverHeight call,
	 * so each run also puts the three button slots back to their plain images.
	 */
	private static void initLayout() {
		tabPlayingImage = ImageAssets.getImage("text_playing");
		tabLyricsImage = ImageAssets.getImage("text_lyrics");
		playerBackground = ImageAssets.getImage("player_bg");
		defaultCover = ImageAssets.getImage("player_default_cover");
		pauseButton = ImageAssets.getImage("player_pause");
		pauseHighlight = ImageAssets.getImage("player_pause_hi");
		playButton = ImageAssets.getImage("player_play");
		playHighlight = ImageAssets.getImage("player_play_hi");
		prevButton = ImageAssets.getImage("player_prev");
		prevHighlight = ImageAssets.getImage("player_prev_hi");
		nextButton = ImageAssets.getImage("player_next");
		nextHighlight = ImageAssets.getImage("player_next_hi");
		fastPrevHighlight = ImageAssets.getImage("player_fast_prev_hi");
		fastNextHighlight = ImageAssets.getImage("player_fast_next_hi");
		progressEmpty = ImageAssets.getImage("progressbar_empty");
		progressFull = ImageAssets.getImage("progressbar_full");
		progressNoData = ImageAssets.getImage("progressbar_nodata");

		leftButtonImage = playButton;
		prevButtonImage = prevButton;
		nextButtonImage = nextButton;

		font = ToGoMenuScreen.menuFont;

		coverHeight = coverWidth = ToGoMenuScreen.round(ToGoMenuScreen.bgWidth * 0.542);
		coverY = ToGoMenuScreen.textY + ToGoMenuScreen.round(ToGoMenuScreen.bgHeight * 0.25);
		lyricPaddingX = ToGoMenuScreen.round(ToGoMenuScreen.bgWidth * 0.083);
		lyricPaddingY = ToGoMenuScreen.round(ToGoMenuScreen.bgHeight * 0.08);

		textMargin = ToGoMenuScreen.round(ToGoMenuScreen.bgWidth * 0.033);
		// The shift doubles the margin, leaving textMargin on both sides.
		textWidth = ToGoMenuScreen.bgWidth - (textMargin << 1);

		fontHeight = font.getHeight();

		coverX = contentX + (bgWidth / 2);
		buttonY2 = textY + ToGoMenuScreen.round(ToGoMenuScreen.bgHeight * 0.7);
		prevButtonX = contentX + ToGoMenuScreen.round(ToGoMenuScreen.bgWidth * 0.208);
		nextButtonX = contentX + ToGoMenuScreen.round(ToGoMenuScreen.bgWidth * 0.792);
		textY2 = textY + ToGoMenuScreen.round(ToGoMenuScreen.bgHeight * 0.56);
		progressY = textY + ToGoMenuScreen.round(ToGoMenuScreen.bgHeight * 0.776);
		// Centers the time labels vertically on the progress bar row.
		statusY = progressY - fontHeight / 2;
		timeLabelX = contentX + ToGoMenuScreen.round(ToGoMenuScreen.bgWidth * 0.107);
		timeRightX = contentX + ToGoMenuScreen.round(ToGoMenuScreen.bgWidth * 0.893);

		lyricTop = textY + lyricPaddingY;
		// Rows are one and a half font heights, and lineBaseOffset centers text in a row: font
		// height 16 gives rows of 24 and an offset of 4, which moves the highlight band up above
		// the text.
		lineHeight = (int) (font.getHeight() * 1.5);
		lineBaseOffset = (lineHeight - font.getHeight()) / 2;
	}

	/**
	 * Runs initLayout first so the size is computed even before any view exists.
	 */
	protected static int getCoverWidth() {
		initLayout();
		return coverWidth;
	}

	protected static int getCoverHeight() {
		initLayout();
		return coverHeight;
	}

	/**
	 * @param host
	 *            <code>PlayerController</code>
	 */
	public PlayerView(PlayerController host) {
		super(host);
		this.host = host;

		initLayout();
	}

	/**
	 * 設定歌曲名稱
	 * 
	 * @param title
	 *            歌曲名稱
	 */
	protected final void setTitle(String title) {
		int i;

		// Splits at the first full-width bracket into title and secondaryText, then drops
		// everything up to and including the first full-width slash from the title. For example
		// A／B【C】 gives title B and secondary 【C】. This method only sets the truncation flags;
		// reset clears them.
		if ((i = title.indexOf("【")) < 0) {
			titleText = title;
			secondaryText = "";
		} else {
			titleText = title.substring(0, i);
			secondaryText = title.substring(i, title.length());
		}

		if ((i = titleText.indexOf("／")) >= 0)
			titleText = titleText.substring(i + 1, titleText.length());
		int fullWidth;

		if ((fullWidth = font.stringWidth(titleText)) > textWidth) {
			titleTruncated = true;
			titleShort = ellipsize(titleText);
		}
		if ((fullWidth = font.stringWidth(secondaryText)) > textWidth) {
			secondaryTruncated = true;
			secondaryShort = ellipsize(secondaryText);
		}
	}

	/**
	 * 到本機讀取封面圖片
	 * 
	 * @see #paintContent(Graphics)
	 */
	protected final void loadCover() {
		Song current = host.getCurrentSong();
		if(current == null)
			return;
		String coverUrlValue;
		if ((coverUrlValue = current.getCoverFile()) == null
				|| coverUrlValue.length() == 0)
			return;
		// prevCover holds the image that reset moved out of coverImage; asking for the same file
		// again reuses it without reading the file.
		if (coverUrlValue.equals(coverUrl) && prevCover != null) {
			coverImage = prevCover;
			return;
		} else {
			coverUrl = coverUrlValue;
			// Dropping the old image before gc lets its memory be reclaimed before the new one is
			// decoded.
			prevCover = null;
		}
		System.gc();
		InputStream is;

		// Nothing is decoded when the file can't be opened or the host is pending; a stream that
		// did open is still closed.
		if ((is = TogoFileStorage.openInputFile(coverUrlValue)) == null
				|| host.isPending()) {
			if (is != null)
				TogoFileStorage.closeAll();
			return;
		}
		try {
			// The decoded image is stretched to the square cover size from initLayout, then the
			// screen is repainted.
			coverImage = ImageAssets.stretchImage(
					Image.createImage(is), coverWidth, coverHeight);
			KKMIDlet.repaintScreen(); // 要求立即重畫螢幕
		} catch (IOException e) {
			// The error is shown only when the host isn't pending.
			if (!host.isPending())
				host.showError("載入專輯封面失敗");
		} finally {
			TogoFileStorage.closeAll();
		}
	}

	/**
	 * 讀取歌詞
	 */
	protected final void loadLyrics() {
		Song current = host.getCurrentSong();
		if(current == null || host.isPending())
			return;
		byte[] buffer;
		String lyricUrl = current.getLyricsFile();

		// A missing or empty lyrics path is passed to the parser as null and no file is read.
		if (lyricUrl == null || lyricUrl.length() <= 0) {
			// 目前沒有歌詞可看
			lyrics.parseLyrics(null);
			return;
		}

		// Stops without parsing when the file can't be read or the host became pending during the
		// read.
		if ((buffer = TogoFileStorage.readBytes(lyricUrl)) == null
				|| host.isPending())
			return;
		try {
			// Bytes are decoded as UTF-8; any failure in decoding or parsing is shown as an error.
			String lyricsText = new String(buffer, "UTF-8");
			lyrics.parseLyrics(lyricsText);
		} catch (Exception e) {
			KKMIDlet.showError(e.toString());
		}
	}

	protected final void updateOptions() {
		// The first option offers the view not being shown: album while lyrics are visible,
		// lyrics otherwise. The second shows pause or resume.
		Image playLabel;
		Image viewLabel = showingLyrics ? albumText : lyricText;
		playLabel = PlayerController.isPlaying() ? playPauseText
				: playResumeText;
		setOptions(new Image[] { viewLabel, playLabel,
				playPrevText, playNextText, settingText });
	}

	/**
	 * 歌詞\專輯封面圖片切換
	 * 
	 * @see #updateOptions()
	 */
	protected final void toggleLyrics() {
		// The flag flips first so updateOptions offers the other view.
		showingLyrics = !showingLyrics;
		if (showingLyrics) {
			setTitleIcon(tabLyricsImage);
			updateOptions();
		} else {
			KKMIDlet.flashLight(0);
			setTitleIcon(tabPlayingImage);
			updateOptions();
		}
		KKMIDlet.repaintScreen();
	}

	/**
	 * 清除資料,回到初始狀態
	 * 
	 * @see #titleText
	 */
	protected final void reset() {
		// Clears song data for the next load; the current cover moves to prevCover so loadCover
		// can reuse it for the same file.
		leftButtonImage = playButton;
		prevCover = coverImage;
		coverImage = null;
		secondaryText = "";
		secondaryShort = "";
		titleText = "";
		titleShort = "";
		titleTruncated = false;
		secondaryTruncated = false;
		titleImage = null;
		subtitleImage = null;

		state = STATE_IDLE;

		// Leaves only the back soft key.
		setSoftKeys(null, ImageAssets.getImage("back_text"));
		System.gc();
		KKMIDlet.repaintScreen();
	}

	/**
	 * Drops characters from the end, starting with two, until head plus ... is narrower than
	 * textWidth. For a 10-character string it tries heads of 8 down to 1 characters; if none fits,
	 * or the string has two characters or fewer, the string is returned unchanged.
	 */
	private static String ellipsize(String s) {
		String head;
		for (int i = 2; i < s.length(); i++)
			if (font.stringWidth((head = s.substring(0, s.length() - i)) + "...") < textWidth)
				return head + "...";
		return s;
	}

	public final void drawTitle(Graphics g) {
		// Small screens skip the title bar.
		if (!isSmallScreen())
			super.drawTitle(g);
	}

	private void drawVolumeBars(Graphics g) {
		if (volumeVisible) {
			// Blends the dimOverlay row with alpha over every row of the background area.
			for (int i = 0; i < bgHeight; i++) {
				g.drawRGB(dimOverlay, 0, bgWidth, bgX,
						bgY + i, bgWidth, 1, true);
			}
			int volume = PlayerController
					.runQueue();
			int widthVolScreen = bgWidth / 4;
			int heightVolScreenUnit = bottomPanelY / 10 / 2;
			int widthDecrement = widthVolScreen / 10;
			int xVolScreen = bgX + (bgWidth - widthVolScreen) / 2;
			int yVolScreen = textY + heightVolScreenUnit;
			// cntTemp is the number of outlined bars from the top: volume 70 gives 3, so bars 1 to
			// 3 are outlined and 4 to 10 filled.
			int cntTemp = 10 - volume / 10;
			for (int i = 1; i <= 10; i++) {
				// Each bar is one tenth of the top width narrower than the one above it.
				int tempw = widthVolScreen - (i - 1) * widthDecrement;
				if (i > cntTemp) {
					g.setColor(0xd4, 0xd4, 0xd4);
					g.fillRect(xVolScreen, yVolScreen, tempw,
							heightVolScreenUnit);
				} else {
					g.setColor(0x57, 0x56, 0x56);
					g.drawRect(xVolScreen, yVolScreen, tempw,
							heightVolScreenUnit);
				}
				// Stepping two units leaves a gap one bar high between bars.
				yVolScreen += heightVolScreenUnit << 1;
			}
		}
	}

	/**
	 * 設定主要元件
	 */
	protected final void paintContent(Graphics g) {
		if (showingLyrics) { // 印歌詞
			if (!host.isPending()) {
				int x = contentX + lyricPaddingX,
						w = contentWidth - 2 * lyricPaddingX,
						h = bottomPanelY - 2 * lyricPaddingY;
				boolean hasLyrics;

				g.setFont(font);

				// Cover-loading and ready states go on to the lyrics. Idle, song-loading and
				// lyrics-loading states show status text centered in the lyrics area, with a
				// one-pixel shadow.
				if (state != STATE_IDLE
						&& state != STATE_LOADING_SONG
						&& state != STATE_LOADING_LYRICS) {
					// When TogoPlayer.isPlayerNull is true, nothing is drawn in the lyrics area.
					if (TogoPlayer.isPlayerNull()) {
						hasLyrics = false;
					} else if (lyrics.size() == 0) {
						x += (w / 2);
						int y = lyricTop + h / 2 - font.getHeight();
						g.setColor(200, 200, 200);
						g.drawString("這首歌目前沒有歌詞", x + 1, y + 1,
								Graphics.HCENTER | Graphics.TOP);
						g.setColor(61, 60, 60);
						g.drawString("這首歌目前沒有歌詞", x, y,
								Graphics.HCENTER | Graphics.TOP);
						hasLyrics = false;
					} else {
						hasLyrics = true;
					}
				} else {

					String str = getStatusText();

					x += (w / 2);
					int y = lyricTop + h / 2 - font.getHeight();
					g.setColor(200, 200, 200);
					g.drawString(str, x + 1, y + 1, Graphics.HCENTER
							| Graphics.TOP);
					g.setColor(61, 60, 60);
					g.drawString(str, x, y, Graphics.HCENTER | Graphics.TOP);
					hasLyrics = false;
				}
				if (hasLyrics) {

					long time;

					// A media time of -1 is treated as the start.
					if ((time = TogoPlayer.getMediaTime()) == -1)
						time = 0;
					int line;

					// Picks the first row to draw. No match and no earlier match gives row 0. No
					// match after an earlier one gives the next row, so currentLine 4 starts at 5
					// and currentLine stays 4. A match is stored in currentLine.
					if ((line = lyrics.findLineIndex(time)) == -1
							&& currentLine == -1)
						line = 0;
					else if (line == -1 && currentLine >= 0)
						line = currentLine + 1;
					else if (line >= 0)
						currentLine = line;

					if (line >= 0) {
						g.setFont(font);
						String lineText;
						// Lyric lines continue while a full font height fits above the bottom of
						// the area and lines remain.
						for (int y = lyricTop; (y + font.getHeight()) < lyricTop
								+ h && line < lyrics.size(); y += lineHeight, line++) {
							lineText = lyrics.getLineText(line);
							String strBuffer = lineText.trim(), str = new String();

							// 以空白切出單字,超過行寬時換行或截斷單字
							while (strBuffer.length() > 0
									&& y + lineHeight < lyricTop + h) {
								String strTmp;
								int pos;
								// strTmp is the next word with its trailing space, or the whole
								// rest of the line.
								if ((pos = strBuffer.indexOf(" ")) != -1)
									strTmp = strBuffer.substring(0, pos + 1);
								else
									strTmp = strBuffer;
								if (strTmp.length() == 0) {
									break;
								}
								String word = strTmp.trim();
								boolean mid = false;
								// mid marks a word that ends in a letter, a digit or common
								// punctuation; such a word moves whole to the next row instead of
								// being split, as long as it fits on one row.
								if (word.length() > 0) {
									char c = word.charAt(word.length() - 1);
									if (Character.isLowerCase(c)
											|| Character.isUpperCase(c)
											|| Character.isDigit(c)
											|| c == '.' || c == ','
											|| c == '?' || c == '\''
											|| c == '"' || c == '!'
											|| c == ';') {
										mid = true;
									}
								}

								boolean sp = false, again = false, append = true;
								int charLen = font
										.stringWidth(strTmp);
								int nameLen = font.stringWidth(str);
								// When a word overflows the row, a mid word that fits alone ends
								// the row and is tried again on the next. Otherwise characters are
								// dropped from its end until it fits or one is left. With w 100
								// and a 70-wide row, a 40-wide English word starts the next row,
								// but a 40-wide run with no such ending is cut until row plus
								// piece fits.
								while (nameLen + charLen > w) {
									sp = true;
									again = true; // longer than a line
									if (mid && charLen <= w) {
										append = false;
										break;
									}
									if (strTmp.length() <= 1) {
										append = false;
										break;
									}
									strTmp = strTmp.substring(0, strTmp
											.length() - 1);
									charLen = font.stringWidth(strTmp);
								}

								// The appended piece is a prefix of strBuffer, so it is cut from
								// the buffer; after a split, leading spaces of the rest are
								// trimmed.
								if (append) {
									if (strTmp.length() > 0) {
										if ((pos = strBuffer
												.indexOf(strTmp)) != -1)
											strBuffer = strBuffer
													.substring(pos
															+ strTmp.length());
										if (sp)
											strBuffer = strBuffer
													.trim();
									}
									str = str + strTmp;
								}
								// Words collect into str until the row is full or the lyric line
								// runs out; only then is the row drawn.
								if (!again && strBuffer.length() != 0) {
									continue;
								}
								// An active line is drawn in white on a blue band across the
								// content width, moved up by lineBaseOffset so the text is
								// centered in it.
								if (lyrics.isLineActive(line)) {
									g.setColor(88, 139, 177);
									g.fillRect(contentX, y
											- lineBaseOffset,
											contentWidth, lineHeight);
									g.setColor(255, 255, 255);
								} else {
									g.setColor(36, 35, 35);
								}

								g.drawString(str, x, y, Graphics.LEFT
										| Graphics.TOP);
								str = "";
								// A full row moves down one row inside the same lyric line; the
								// for loop moves down once the line ends.
								if (again) {
									y += lineHeight;
								}
							}
						}
					}
				}
			}
		} else {
			// Cover mode draws the background and the three button images the show setters last
			// chose.
			g.drawImage(playerBackground, contentX, textY, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(leftButtonImage,
					coverX, buttonY2, Graphics.VCENTER | Graphics.HCENTER);

			g.drawImage(prevButtonImage,
					prevButtonX, buttonY2, Graphics.VCENTER | Graphics.LEFT);
			g.drawImage(nextButtonImage,
					nextButtonX, buttonY2, Graphics.VCENTER | Graphics.RIGHT);
			if (!showingLyrics) {
				if (coverImage != null) {
					g.drawImage(coverImage, coverX,
							coverY, Graphics.HCENTER | Graphics.VCENTER);
				} else if (state != STATE_READY) {
					g.drawImage(defaultCover, coverX,
							coverY,
							Graphics.HCENTER | Graphics.VCENTER);
					String s = getStatusText();
					if (s != null) {
						int statusTextY = textY2 - fontHeight / 2;
						g.setFont(menuFont);
						g.setColor(61, 60, 60);
						g.drawString(s, coverX + 1, statusTextY + 1, Graphics.HCENTER
								| Graphics.TOP);
						g.setColor(255, 255, 255);
						g.drawString(s, coverX,
								statusTextY, Graphics.HCENTER
										| Graphics.TOP);
					}
				}
			}
			if (!(host.isPending())) {
				// Title and subtitle appear only in the ready state while the host isn't pending.
				if ((state == STATE_READY) && titleText != null && secondaryText != null) {
					int y;
					g.setColor(255, 255, 255);
					g.setFont(font);
					// A marquee image, when set, is cropped to a textWidth window at titleOffset;
					// otherwise the ellipsized or full title is drawn one font height above
					// textY2.
					if (titleImage != null) {
						y = textY2 - fontHeight;
						g.drawRegion(titleImage, titleOffset, 0,
								textWidth, fontHeight, Sprite.TRANS_NONE,
								coverX,
								y,
								Graphics.HCENTER | Graphics.TOP);
					} else {
						if (titleTruncated) {
							g.drawString(titleShort,
									coverX,
									textY2 - fontHeight,
									Graphics.HCENTER | Graphics.TOP);
						} else {
							g.drawString(titleText,
									coverX,
									textY2 - fontHeight,
									Graphics.HCENTER | Graphics.TOP);
						}
					}

					// The subtitle row starts at textY2, right below the title.
					y = textY2 + fontHeight - fontHeight;
					if (subtitleImage != null) {
						g.drawRegion(subtitleImage, subtitleOffset, 0,
								textWidth, fontHeight, Sprite.TRANS_NONE,
								coverX,
								y, Graphics.HCENTER | Graphics.TOP);
					} else {
						if (secondaryTruncated) {
							g.drawString(secondaryShort,
									coverX, y,
									Graphics.HCENTER | Graphics.TOP);
						} else {
							g.drawString(secondaryText,
									coverX, y,
									Graphics.HCENTER | Graphics.TOP);
						}
					}
				}
			}

			// Position, progress and duration are drawn only when the host isn't busy, a player
			// exists and the position text isn't null.
			if (!host.isBusy()
					&& !TogoPlayer.isPlayerNull()) {
				String positionText;
				if ((positionText = TogoPlayer.getPositionText()) != null) {
					// Small screens show only the position, centered above buttonY; larger screens
					// put it left of the bar and the duration on its right.
					if (isSmallScreen()) {
						g.setColor(0, 0, 0);
						g.drawString(positionText, bgX
								+ (bgWidth / 2), buttonY - fontHeight
								/ 2, Graphics.HCENTER | Graphics.TOP);
					} else {
						g.setColor(255, 255, 255);
						g.drawString(positionText, timeLabelX, statusY,
								Graphics.HCENTER | Graphics.TOP);
					}

					long time = TogoPlayer.getMediaTime();

					long duration = host.getDuration();

					if (time >= 0 && duration > 0L) {

						g.drawImage(progressEmpty, coverX, progressY, Graphics.HCENTER
								| Graphics.VCENTER);
						// Media time is divided from microseconds to seconds to match duration.
						time /= 1000000;
						int w = progressFull.getWidth(), h = progressFull.getHeight(), x =
								coverX - w / 2;
						// Float division keeps the fraction. For example, w 200, duration 240 and
						// time 60 give 50 pixels.
						g.drawRegion(progressFull, 0, 0,
								(int) ((float) w / duration * time), h,
								Sprite.TRANS_NONE, x, progressY, Graphics.VCENTER
										| Graphics.LEFT);
					} else {
						g.drawImage(progressNoData, coverX, progressY, Graphics.HCENTER
								| Graphics.VCENTER);
						g.setColor(54, 56, 56);
					}
					if (!isSmallScreen()) {
						g.drawString(TogoPlayer.getDurationText(),
								timeRightX, statusY,
								Graphics.HCENTER | Graphics.TOP);
					}
				}
			}

		}
		// Drawn last so the overlay covers either mode.
		drawVolumeBars(g);
	}

	/**
	 * The show setters only swap a static image that the next paintContent draws, so they affect
	 * every view.
	 */
	protected static void showFastNextButton() {
		nextButtonImage = fastNextHighlight;
	}

	protected static void showFastPrevButton() {
		prevButtonImage = fastPrevHighlight;
	}

	protected static void showPrevButton() {
		prevButtonImage = prevButton;
	}

	protected static void showNextButton() {
		nextButtonImage = nextButton;
	}

	protected static void showPrevHighlight() {

		prevButtonImage = prevHighlight;
	}

	protected static void showNextHighlight() {
		nextButtonImage = nextHighlight;
	}

	/**
	 * 設定左鍵圖標為暫停鍵,表示按下此鍵會執行暫停
	 * 
	 * @see #paintContent(Graphics)
	 */

	protected static void showPauseButton() {
		leftButtonImage = pauseButton;
	}

	/**
	 * 設定左鍵圖標為播放鍵,表示按下此鍵會執行播放
	 * 
	 * @see #paintContent(Graphics)
	 */
	protected static void showPlayButton() {
		leftButtonImage = playButton;
	}

	/**
	 * 設定左鍵圖標為暫停鍵高亮圖示
	 * 
	 * @see #paintContent(Graphics)
	 */
	protected static void showPauseHighlight() {
		leftButtonImage = pauseHighlight;
	}

	/**
	 * 設定左鍵圖標為播放鍵高亮圖示
	 * 
	 * @see #paintContent(Graphics)
	 */
	protected static void showPlayHighlight() {
		leftButtonImage = playHighlight;
	}

	protected final void setLoading(boolean b) {
		// Turning loading on starts repeating and shows a notice. Turning it off stops repeating
		// only in the ready state; otherwise repeating is left as it was.
		if ((loading = b) == true) {
			host.setRepeating(true);
			host.showNotice("歌曲載入中...請稍待");
		} else {
			if (state == STATE_READY) {
				host.setRepeating(false);
			}
		}
	}

	protected final void resetCurrentLine() {
		// Makes the next lyrics paint choose its row afresh instead of continuing after the old
		// line.
		currentLine = -1;
	}

	protected final void setVolumeVisible(boolean b) {
		volumeVisible = b;
	}

	protected final boolean isVolumeVisible() {
		return volumeVisible;
	}

	/**
	 * Ready and any unknown state give null, and cover mode then draws no status text.
	 */
	private String getStatusText() {
		switch (state) {
		case STATE_IDLE:
			return "尚未選擇歌曲";
		case STATE_LOADING_SONG:
			return "歌曲載入中...";
		case STATE_LOADING_COVER:
			return "專輯封面載入中...";
		case STATE_LOADING_LYRICS:
			return "歌詞載入中...";
		case STATE_READY:
			return null;
		}
		return null;
	}

	protected final MarqueeTask createMarqueeTask() {
		return new MarqueeTask(this);
	}

	protected final void setStateLoadingSong() {
		state = STATE_LOADING_SONG;
	}

	protected final void setStateLoadingLyrics() {
		state = STATE_LOADING_LYRICS;
	}

	protected final void setStateLoadingCover() {
		state = STATE_LOADING_COVER;
	}

	protected final void setStateReady() {
		state = STATE_READY;
	}

	/**
	 * These static accessors expose marquee offsets and images, and read instance fields of a
	 * given view, for other classes in this package.
	 */
	static int getTitleOffset() {
		return titleOffset;
	}

	static int getTextMargin() {
		return textMargin;
	}

	static int getTextWidth() {
		return textWidth;
	}

	static Image getTitleImage() {
		return titleImage;
	}

	static int setTitleOffset(int x) {
		return titleOffset = x;
	}

	static int addTitleOffset(int dx) {
		return titleOffset += dx;
	}

	static int getSubtitleOffset() {
		return subtitleOffset;
	}

	static Image getSubtitleImage() {
		return subtitleImage;
	}

	static int setSubtitleOffset(int x) {
		return subtitleOffset = x;
	}

	static int addSubtitleOffset(int dx) {
		return subtitleOffset += dx;
	}

	static boolean isTitleTruncated(PlayerView x) {
		return x.titleTruncated;
	}

	static Image setTitleImage(Image i) {
		return titleImage = i;
	}

	static String getTitleText(PlayerView x) {
		return x.titleText;
	}

	static Image renderText(String string) {
		// Renders the string in white on a 0x082842 fill, sized to the string width and one font
		// height, and returns the image produced by ImageAssets.replaceColor.
		int width = font.stringWidth(string);
		Image textImage = Image.createImage(width, fontHeight);
		final Graphics g = textImage.getGraphics();
		g.setColor(0x082842);
		g.fillRect(0, 0, width, fontHeight);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		g.drawString(string, 0, 0, Graphics.TOP | Graphics.LEFT);
		return ImageAssets.replaceColor(0x1000000, textImage);
	}

	static boolean isSecondaryTruncated(PlayerView x) {
		return x.secondaryTruncated;
	}

	static Image setSubtitleImage(Image i) {
		return subtitleImage = i;
	}

	static String getSecondaryText(PlayerView x) {
		return x.secondaryText;
	}

	static PlayerController getHost(PlayerView x) {
		return x.host;
	}

	static boolean isLoading(PlayerView x) {
		return x.loading;
	}

	static int getState(PlayerView x) {
		return x.state;
	}

	static boolean isShowingLyrics(PlayerView x) {
		return x.showingLyrics;
	}

}
