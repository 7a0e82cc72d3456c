/*
 * Drives the now-playing screen: key presses only move highlights or show the volume overlay,
 * while releases and held keys do the work, handing loads, restarts, seeks and play toggles to
 * worker threads. loadSong performs a load step by step and abandons it at the next check once
 * pending is set. playerUpdate reacts to player events by flipping the play/pause image, starting
 * or cancelling the progress timer, and advancing through ArrayPlaylist at end of media. The
 * progress, verify and volume-hide timer tasks each pair with a boolean that records whether the
 * task is scheduled. The volume level, volume control and playing flag are static, so every
 * instance shares them.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;
import com.tortenia.kkbox.ui.Screen;
import com.tortenia.kkbox.ui.Settings;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.Song;

public final class PlayerController extends Screen implements TogoConstants, PlayerListener  {

    /**
     * Volume in percent; the steps of 10 in volumeUp and volumeDown keep a value that starts in
     * 0..100 inside that range, and applyVolumeControl reapplies it to each new control.
     */
    private static int volumeLevel = 50;
    private static VolumeControl volumeControl;
    private static boolean playing;
    private PlayerView view;
    /**
     * Abort flag, set from other classes through setPending; loadSong checks it between steps and
     * isInputBlocked treats it as busy.
     */
    private boolean pending;
    private Song currentSong;
    private TimerTask progressTask;
    private TimerTask verifyTask;
    private TimerTask volumeHideTask;
    /**
     * Each flag is set when its task is scheduled and cleared only by the matching cancel helper,
     * so a task that has already fired still counts as scheduled until cancelled.
     */
    private boolean progressScheduled;
    private boolean verifyScheduled;
    private boolean volumeHideScheduled;

    protected static int runQueue() {
        return volumeLevel;
    }

    protected static void setVolumeLevel(int level) {
        volumeLevel = level;
    }

    /**
     * A null control is ignored and the previous one kept; a new control is set to the current
     * level, so the volume carries over from song to song.
     */
    protected static void applyVolumeControl(VolumeControl control) {
        if (control == null) {
            return;
        }
        volumeControl = control;
        volumeControl.setLevel(volumeLevel);
    }

    public PlayerController( ) {
        super();
        pending = false;
        view = new PlayerView(this);
        super.setRenderer(view);
        setActionListener(new TogoCommandListener(this));
        setTitleIcon(ImageAssets.getImage("text_playing"));
        setSoftKeys(null, ImageAssets.getImage("back_text"));
        view.updateOptions();
    }

    public final void init() {
        view.reset();
    }

    protected final Song getCurrentSong() {
        return currentSong;
    }

    protected final void paintContent(Graphics graphics) {
        view.paintContent(graphics);
    }

    /**
     * Drops the task reference and requests garbage collection only when a hide is actually
     * scheduled; otherwise nothing happens.
     */
    private void cancelVolumeHide() {
        if (volumeHideScheduled && volumeHideTask != null) {
            volumeHideTask.cancel();
            volumeHideTask = null;
            System.gc();
            volumeHideScheduled = false;
        }
    }

    private void scheduleVolumeHide() {
        // Cancelling first means each volume key event restarts the 1000 ms timeout instead of
        // stacking a second VolumeHideTask.
        cancelVolumeHide();
        volumeHideTask = new VolumeHideTask(this);
        Screen.timer.schedule(volumeHideTask, 1000L);
        volumeHideScheduled = true;
    }

    protected final void volumeUp() {
        if (volumeControl == null) {
            return;
        }
        // Example: at 95, 95 + 10 = 105 exceeds 100, so the level stays 95, but the hide timeout
        // is still restarted.
        if (volumeLevel + 10 <= 100) {
            volumeLevel = volumeLevel + 10;
            volumeControl.setLevel(volumeLevel);
        }
        scheduleVolumeHide();
    }

    protected final void volumeDown() {
        if (volumeControl == null) {
            return;
        }
        // Only a full step is taken: at 5 the level stays 5, while at 10 it drops to 0.
        if (volumeLevel >= 10) {
            volumeLevel = volumeLevel - 10;
            volumeControl.setLevel(volumeLevel);
        }
        scheduleVolumeHide();
    }

    /**
     * Left and right presses only move the highlight; previous or next runs on release.
     */
    protected final void onLeft() {
        if (isInputBlocked()) {
            return;
        }
        PlayerView.showPrevHighlight();
    }

    protected final void onRight() {
        if (isInputBlocked()) {
            return;
        }
        PlayerView.showNextHighlight();
    }

    /**
     * Up and down presses both just show the volume overlay; the level changes on release or
     * repeat.
     */
    protected final void onUp() {
        if (isInputBlocked()) {
            return;
        }
        view.setVolumeVisible(true);
    }

    protected final void onDown() {
        if (isInputBlocked()) {
            return;
        }
        view.setVolumeVisible(true);
    }

    protected final void onFire() {
        if (isInputBlocked()) {
            return;
        }
        // The highlight matches what release will do: pause while playing, play otherwise.
        if (playing) {
            PlayerView.showPauseHighlight();
            return;
        }
        PlayerView.showPlayHighlight();
    }

    /**
     * Key 1 (Canvas.KEY_NUM1 is 49) toggles lyrics without the isInputBlocked check, so it works
     * during a load or with the overlay shown.
     */
    protected final void onKey49() {
        view.toggleLyrics();
    }

    /**
     * Keys 3, 7, 9 and 0 (codes 51, 55, 57, 48) act as fire, down and up, and 0 takes a
     * screenshot.
     */
    protected final void onKey51()         { onFire();     }
    protected final void onKey51Released() { onFireReleased(); }
    protected final void onKey55()         { onDown();     }
    protected final void onKey55Released() { onDownReleased(); }
    protected final void onKey57()         { onUp();       }
    protected final void onKey57Released() { onUpReleased();   }
    protected final void onKey48()         { ToGoMenuScreen.takeScreenshot(); }

    /**
     * Input is blocked when there is no player, when the volume overlay is showing, or while a
     * load is pending.
     */
    private boolean isInputBlocked() {
        if (!TogoPlayer.isPlayerNull() && !view.isVolumeVisible() && !pending) {
            return false;
        }
        return true;
    }

    protected final boolean isPending() {
        return pending;
    }

    protected final long getDuration() {
        if (currentSong == null) {
            return -1L;
        }
        return currentSong.getDuration();
    }

    /**
     * The button image is restored and repainted before the block check, so a release never leaves
     * the pressed look on screen.
     */
    protected final void onLeftReleased() {
        PlayerView.showPrevButton();
        KKMIDlet.repaintScreen();
        if (isInputBlocked()) {
            return;
        }
        // When isDirty() holds and the current player is seekable, release goes to resumeAfterSeek
        // instead of changing song.
        if (isDirty() && TogoPlayer.isSeekable()) {
            resumeAfterSeek();
        } else {
            playPreviousSong();
        }
    }

    protected final void onRightReleased() {
        PlayerView.showNextButton();
        KKMIDlet.repaintScreen();
        if (isInputBlocked()) {
            return;
        }
        if (isDirty() && TogoPlayer.isSeekable()) {
            resumeAfterSeek();
        } else {
            playNextSong();
        }
    }

    /**
     * Unlike the other keys, up and down skip the overlay check when released or held, because the
     * press has just shown the overlay.
     */
    protected final void onUpReleased() {
        if (!TogoPlayer.isPlayerNull() && !pending) {
            volumeUp();
        }
    }

    protected final void onDownReleased() {
        if (!TogoPlayer.isPlayerNull() && !pending) {
            volumeDown();
        }
    }

    protected final void onFireReleased() {
        if (isInputBlocked()) {
            return;
        }
        togglePlay();
    }

    /**
     * Holding left or right hands an offset of -3000000 or +3000000 to SeekThread on each repeat.
     */
    protected final void onLeftRepeated() {
        if (!isInputBlocked() && !view.isVolumeVisible()) {
            seekBy(-3000000L);
        }
    }

    protected final void onRightRepeated() {
        if (!isInputBlocked() && !view.isVolumeVisible()) {
            seekBy(3000000L);
        }
    }

    protected final void onUpRepeated() {
        if (!TogoPlayer.isPlayerNull() && !pending)       volumeUp();
    }
    protected final void onDownRepeated() {
        if (!TogoPlayer.isPlayerNull() && !pending)       volumeDown();
    }
    /**
     * Holding fire restarts the current song.
     */
    protected final void onFireRepeated() {
        if (!isInputBlocked() && !view.isVolumeVisible()) {
            restartSong();
        }
    }

    /**
     * A null array is ignored; otherwise the repeating flag, which playerUpdate checks before
     * showing the loading indicator on bufferingStarted, is set before SongSelectTask goes to the
     * worker.
     */
    protected final void playSongs(int listIndex, int songIndex, Song[] songs) {
        if (songs == null) {
            return;
        }
        setRepeating(true);
        KKTogoApp.startWorker(new SongSelectTask(this, listIndex, songIndex, songs));
    }

    /**
     * currentSong is set even to null, so getDuration then returns -1. pending can be set from
     * other classes through setPending, and the checks between steps abandon the load at the next
     * one.
     */
    protected final void loadSong(Song song) {
        currentSong = song;
        if (song == null) {
            return;
        }
        // The progress and verify tasks are cancelled before the first pending check, so even an
        // abandoned load stops the old timers.
        cancelProgressTask();
        cancelVerify();
        setRepeating(true);
        if (pending) {
            return;
        }
        view.reset();
        view.setTitle(currentSong.getTitle());
        view.setStateLoadingSong();
        if (pending) {
            return;
        }
        cancelProgressTask();
        // The previous player is released before TogoPlayer.playSong is called for the new song.
        TogoPlayer.release();
        if (pending) {
            return;
        }
        TogoPlayer.playSong(this, song);
        if (pending) {
            return;
        }
        view.setStateLoadingLyrics();
        view.loadLyrics();
        if (pending) {
            return;
        }
        view.setStateLoadingCover();
        view.loadCover();
        // Only a load that passed every pending check reaches the ready state, gains the option
        // soft key and clears the repeating flag.
        view.setStateReady();
        setSoftKeys(ImageAssets.getImage("option_text"), ImageAssets.getImage("back_text"));
        setRepeating(false);
        // A completed load schedules a VerifyTask 30000 ms later unless one is already scheduled.
        if (!verifyScheduled) {
            cancelVerify();
            verifyTask = new VerifyTask(this);
            Screen.timer.schedule(verifyTask, 30000L);
            verifyScheduled = true;
        }
    }

    /**
     * A null song means the playlist is exhausted. Both players, the progress timer, the 30 s task,
     * the view and the playlist are reset, and the repeating flag is cleared.
     */
    private void startLoad(Song song) {
        if (song == null) {
            currentSong = null;
            cancelProgressTask();
            cancelVerify();
            TogoPlayer.release();
            TogoPlayer.releaseNext();
            cancelProgressTask();
            view.reset();
            ArrayPlaylist.reset();
            setRepeating(false);
            return;
        }
        // Loading runs on a LoadSongThread, so the caller returns at once with the repeating flag
        // already set.
        setRepeating(true);
        new LoadSongThread(this, song).start();
    }

    /**
     * The button image is flipped and repainted before PlayToggleThread starts, so the feedback
     * appears immediately.
     */
    public final void togglePlay() {
        // The button shows the state after the toggle: the play image while currently playing, the
        // pause image otherwise.
        if (playing) {
            PlayerView.showPlayButton();
        } else {
            PlayerView.showPauseButton();
        }
        KKMIDlet.repaintScreen();
        new PlayToggleThread(this).start();
    }

    /**
     * With repeat-one, previous and next go through restartSong instead of the playlist. A null
     * playlist result shows a message after the teardown.
     */
    public final void playPreviousSong() {
        if (Settings.isRepeatOne()) {
            restartSong();
        } else {
            Song song = ArrayPlaylist.previous();
            startLoad(song);
            if (song == null) {
                KKMIDlet.showNotice("\u5DF2\u6C92\u6709\u4E0A\u4E00\u9996\u6B4C\u66F2");
            }
        }
    }

    public final void playNextSong() {
        if (Settings.isRepeatOne()) {
            restartSong();
        } else {
            Song song = ArrayPlaylist.next();
            startLoad(song);
            if (song == null) {
                KKMIDlet.showNotice("\u5DF2\u6C92\u6709\u4E0B\u4E00\u9996\u6B4C\u66F2");
            }
        }
    }

    private void resumeAfterSeek() {
        setRepeating(true);
        new AutoAdvanceThread(this).start();
    }

    /**
     * Shared by repeat-one, end of media and a held fire key; a blocked controller ignores the
     * request.
     */
    private void restartSong() {
        if (isInputBlocked()) {
            return;
        }
        setRepeating(true);
        new RestartThread(this).start();
    }

    private void seekBy(long offset) {
        if (isInputBlocked()) {
            return;
        }
        new SeekThread(this, offset).start();
    }

    private void startProgressTask() {
        // Runs only while playing and not yet scheduled, so repeated STARTED events or resumes
        // never create a second progress task; the media time is saved before the task is created.
        if (playing && !progressScheduled) {
            TogoPlayer.saveMediaTime();
            progressTask = view.createMarqueeTask();
            // The view's marquee task runs immediately and then every 500 ms.
            Screen.timer.schedule(progressTask, 0L, 500L);
            progressScheduled = true;
        }
    }

    private void cancelProgressTask() {
        if (progressScheduled && progressTask != null) {
            progressTask.cancel();
            progressTask = null;
            System.gc();
            progressScheduled = false;
        }
    }

    private void cancelVerify() {
        if (verifyScheduled && verifyTask != null) {
            verifyTask.cancel();
            verifyTask = null;
            System.gc();
            verifyScheduled = false;
        }
    }

    protected final void onResume() {
        if (playing) {
            startProgressTask();
        }
    }

    /**
     * Leaving the screen hides the volume overlay, stops its hide timer and the progress task,
     * then repaints.
     */
    protected final void onPause() {
        view.setVolumeVisible(false);
        cancelVolumeHide();
        cancelProgressTask();
        KKMIDlet.repaintScreen();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // playing is set before startProgressTask, which returns without scheduling unless it is
        // true.
        if (event == STARTED) {
            playing = true;
            PlayerView.showPauseButton();
            startProgressTask();
            view.resetCurrentLine();
            view.updateOptions();
        } else if(event == STOPPED){
            playing = false;
            PlayerView.showPlayButton();
            cancelProgressTask();
            view.resetCurrentLine();
            view.updateOptions();
            
        } else if(event == CLOSED){
			// CLOSED leaves the button image and options unchanged, unlike STOPPED.
			playing = false;
			cancelProgressTask();
			view.resetCurrentLine();
            
        } else if(event == END_OF_MEDIA){
			// playing is cleared before advancing; with repeat-one the song restarts, otherwise
			// playNextSong loads the next entry or tears playback down at the end of the list.
			playing = false;
			if(Settings.isRepeatOne()){
				restartSong();
			}
			else{
				playNextSong();
			}
			
			view.resetCurrentLine();
            
        } else if(event == "bufferingStarted"){
			// The loading indicator is skipped while the repeating flag is set, which the load and
			// restart paths set.
			if(!isRepeating()){
				view.setLoading(true);
			}
            
        } else if(event == "bufferingStopped"){
			view.setLoading(false);
                
        } else if(event == "deviceUnavailable"){
			// Device-unavailable and error events both clear playing, show a message and log at
			// level 1 through TogoFileStorage.
			playing = false;
			showError("\u64AD\u653E\u5668\u76EE\u524D\u7121\u6CD5\u4F7F\u7528\uFF0C\u8ACB\u78BA\u8A8D\u7121\u5176\u4ED6\u88DD\u7F6E\u5728\u64AD\u653E\u97F3\u6A02\u5F8C\uFF0C\u518D\u91CD\u65B0\u9078\u53D6\u6B4C\u66F2\u3002");
			TogoFileStorage.log(1, "<error> playerUpdate(): DEVICE_UNAVAILABLE");
			
		} else if(event == "error"){
			playing = false;
			showError("\u64AD\u653E\u5668\u767C\u751F\u932F\u8AA4\uFF0C\u8ACB\u91CD\u65B0\u9078\u53D6\u6B4C\u66F2\u3002\u82E5\u767C\u751F\u540C\u6A23\u932F\u8AA4\uFF0C\u53EF\u80FD\u7531\u65BC\u6B4C\u66F2\u6A94\u6848\u640D\u6BC0\u6240\u5C0E\u81F4\uFF0C\u8ACB\u91CD\u65B0\u8207 KKBOX \u540C\u6B65\u3002");
			TogoFileStorage.log(1, "<error> playerUpdate(): ERROR");
			
		} else {
            new StringBuffer().append(event).append(": ").append(eventData).toString();
        }
    }

    /**
     * Cancels all three timer tasks and releases both the current and the next player.
     */
    public final void stopAll() {
        cancelProgressTask();
        cancelVerify();
        cancelVolumeHide();
        cancelProgressTask();
        TogoPlayer.release();
        TogoPlayer.releaseNext();
    }

    static PlayerView getView(PlayerController controller) {
        return controller.view;
    }

    static boolean isPlaying() {
        return playing;
    }

    static Song getCurrentSongOf(PlayerController controller) {
        return controller.currentSong;
    }

    /**
     * Returns the value just assigned; true makes loadSong stop at its next check and blocks
     * input.
     */
    static boolean setPending(PlayerController controller, boolean flag) {
        return controller.pending = flag;
    }

    static void cancelProgressOf(PlayerController controller) {
        controller.cancelProgressTask();
    }

    static void cancelVerifyOf(PlayerController controller) {
        controller.cancelVerify();
    }

    static void cancelVolumeHideOf(PlayerController controller) {
        controller.cancelVolumeHide();
    }
}
