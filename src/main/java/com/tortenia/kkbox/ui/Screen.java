/*
 * GameCanvas hands key events to the active screen, which checks its modal states in priority
 * order before calling the empty hooks that subclasses override; paint draws the whole frame
 * through the renderer. showError, showNotice and loadItem create queued tasks. Each task runs on
 * a new thread when it reaches the head of the shared queue and sets this screen's popup fields
 * through the static setters. A dismissing key release calls runQueue, which executes the head
 * task, removes it and starts the next one. The loading state, held in repeating, animates through
 * a renderer task on the shared timer.
 */
package com.tortenia.kkbox.ui;

import com.tortenia.kkbox.togo.CommandHandler;
import com.tortenia.kkbox.togo.TogoConstants;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Exportable;

/**
 * Base screen. It paints through a Renderer and routes key events. Popups (error, notice, message)
 * from all screens are serialized through one static queue, so only one shows at a time.
 */
public abstract class Screen implements Exportable {
    public static boolean skipAudioCheck = false;
    private static boolean busy = false;
    /**
     * One Timer means one background thread for loading, marquee and blink tasks, so a slow task
     * delays the others.
     */
    public static final Timer timer = new Timer();
    // Pending popup tasks; only the head of the queue runs at a time
    private static Vector taskQueue = new Vector();
    /**
     * Static, so it holds only the most recently started loading task, whichever screen started
     * it.
     */
    private static TimerTask repeatTask;
    /**
     * Target of the back key and of returnToComeFrom; switchScreen sets it when moving forward.
     */
    private Screen comeFrom;
    private CommandHandler actionListener;
    private Renderer renderer;
    /**
     * Loading state: it blocks all input except back, which calls leave, and it hides list
     * content.
     */
    private boolean repeating;
    private boolean errorVisible;
    private String[] errorLines;
    private boolean noticeVisible;
    private String[] noticeLines;
    private boolean messageVisible;
    private int messageId;
    private String[] messageLines;
    private boolean optionsOpen;
    /**
     * Set on every press and cleared at the end of a release that reaches the normal path; a
     * release with no press on this screen is ignored.
     */
    private boolean keyHeld;
    /**
     * Set by any handled key repeat and cleared only after the release handlers have run, so those
     * handlers can use isDirty to tell whether the key auto-repeated.
     */
    private boolean dirty;

    /**
     * Exact, case-sensitive comparison of the device key name with each entry of SELECT_KEYS.
     */
    protected static boolean isSelectKey(String keyName) {
        for (int i = 0; i < SELECT_KEYS.length; i++) {
            if (keyName.equals(SELECT_KEYS[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same comparison against BACK_KEYS; Settings also uses it.
     */
    public static boolean isBackKey(String keyName) {
        for (int i = 0; i < BACK_KEYS.length; i++) {
            if (keyName.equals(BACK_KEYS[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty queue makes this a no-op, for example on a dismissing key with nothing queued.
     * execute runs before removal so the popup is hidden first, and the next task then runs on a
     * fresh thread.
     */
    private static void runQueue() {
        if (taskQueue.isEmpty()) {
            return;
        }
        QueuedTask current = (QueuedTask) taskQueue.firstElement();
        current.execute();
        synchronized (taskQueue) {
            taskQueue.removeElement(current);
            if (!taskQueue.isEmpty()) {
                QueuedTask next = (QueuedTask) taskQueue.firstElement();
                Thread t = new Thread(next);
                t.start();
            }
        }
    }

    /**
     * A task starts only when it is the head, meaning the queue was empty; otherwise it waits
     * until runQueue has removed everything before it. Adding and the head check share one lock,
     * so two callers cannot both start a task.
     */
    private static void enqueueTask(QueuedTask task) {
        synchronized (taskQueue) {
            taskQueue.addElement(task);
            if (taskQueue.firstElement().equals(task)) {
                Thread t = new Thread(task);
                t.start();
            }
        }
    }

    protected abstract void paintContent(Graphics graphics);

    /**
     * The settings panel covers list content but sits under the option menu and the loading
     * overlay. Error draws over message, and notice draws over both, but only when it has lines.
     */
    public final void paint(Graphics g) {
        renderer.drawBackground(g);
        renderer.drawTitle(g);
        renderer.drawStatus(g);
        renderer.drawSoftKeys(g);
        renderer.drawCursor(g);
        paintContent(g);
        Settings.paint(g);
        renderer.drawOptionMenu(g);
        renderer.drawLoading(g);
        if (messageVisible) {
            renderer.drawMessage(g, messageId, messageLines);
        }
        if (errorVisible) {
            renderer.drawError(g, errorLines);
        }
        if (noticeVisible && noticeLines != null) {
            renderer.drawNotice(g, noticeLines);
        }
    }

    protected void onLeft() {
    }

    protected void onRight() {
    }

    protected void onUp() {
    }

    protected void onDown() {
    }

    protected void onFire() {
    }

    protected void onKey49() {
    }

    protected void onKey51() {
    }

    protected void onKey55() {
    }

    protected void onKey57() {
    }

    protected void onKey56() {
    }

    protected void onKey48() {
    }

    protected void onLeftReleased() {
    }

    protected void onRightReleased() {
    }

    protected void onUpReleased() {
    }

    protected void onDownReleased() {
    }

    protected void onFireReleased() {
    }

    protected void onKey51Released() {
    }

    protected void onKey55Released() {
    }

    protected void onKey57Released() {
    }

    protected void onLeftRepeated() {
    }

    protected void onRightRepeated() {
    }

    protected void onUpRepeated() {
    }

    protected void onDownRepeated() {
    }

    protected void onFireRepeated() {
    }

    /**
     * Nothing happens when the renderer has no selected option. The menu is closed before the
     * option is handed to the listener.
     */
    private void selectOption() {
        Image img = renderer.getSelectedOption();
        if (img == null) {
            return;
        }
        optionsOpen = false;
        KKMIDlet.repaintScreen();
        if (actionListener == null) {
            showError("尚未設定 KKActionListener");
            return;
        }
        actionListener.handleImageAction(img);
    }

    /**
     * Key code 51 (Canvas.KEY_NUM3) reaches onKey51 even while busy and skips the rest. Game
     * actions and digit codes are dispatched independently, so a digit key that the device also
     * maps to a game action triggers both handlers.
     */
    protected final void onKeyPressed(int keyCode) {
        keyHeld = true;
        if (keyCode == 51) {
            onKey51();
            return;
        }
        if (isBusy()) {
            return;
        }
        // Game actions follow the Canvas constants: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
        switch (KKMIDlet.gameAction(keyCode)) {
            case 1:
                onUp();
                break;
            case 2:
                onLeft();
                break;
            case 5:
                onRight();
                break;
            case 6:
                onDown();
                break;
            case 8:
                onFire();
                break;
            default: {
                break;
            }
        }
        // Digit codes are the Canvas.KEY_NUM constants: 48 is KEY_NUM0 through 57, which is
        // KEY_NUM9.
        if (keyCode == 49) {
            onKey49();
        } else if (keyCode == 51) {
            onKey51();
        } else if (keyCode == 55) {
            onKey55();
        } else if (keyCode == 57) {
            onKey57();
        } else if (keyCode == 56) {
            onKey56();
        } else if (keyCode == 48) {
            onKey48();
        }
        KKMIDlet.repaintScreen();
    }

    /**
     * The listener decides whether the loading state may be left. On true the screen stops
     * loading, re-initializes through the subclass init, and wakes any thread waiting on its
     * monitor.
     */
    public final void leave() {
        if (actionListener == null) {
            showError("尚未設定 KKActionListener");
            return;
        }
        boolean proceed = actionListener.leave();
        if (proceed) {
            setRepeating(false);
            init();
            wakeUp();
        }
    }

    /**
     * Modes are checked in priority order: notice, error, message, loading (repeating), settings,
     * option menu, then plain keys. A release with no recorded press is ignored.
     */
    protected final void onKeyReleased(int keyCode) {
        // Key name and action are read before the keyHeld check, but they are used only after it.
        String keyName = KKMIDlet.keyName(keyCode);
        int action = KKMIDlet.gameAction(keyCode);
        if (!keyHeld) {
            return;
        }
        // Any key dismisses a notice.
        if (noticeVisible) {
            runQueue();
            return;
        }
        // Only a back key dismisses an error; other keys are swallowed.
        if (errorVisible) {
            if (isBackKey(keyName)) {
                runQueue();
            }
            return;
        }
        if (messageVisible) {
            if (actionListener == null) {
                showError("尚未設定 KKActionListener");
                return;
            }
            // For a confirm-only message, only FIRE dismisses the message and acts.
            // Otherwise select keys act and back only dismisses.
            if (actionListener.isConfirmOnly(messageId)) {
                if (action == 8) {
                    runQueue();
                    actionListener.handleMessage(messageId);
                }
                return;
            }
            if (isSelectKey(keyName)) {
                runQueue();
                actionListener.handleMessage(messageId);
                return;
            }
            if (isBackKey(keyName)) {
                runQueue();
            }
            return;
        }
        // While loading, back asks to leave and every other key is ignored.
        if (repeating) {
            if (isBackKey(keyName)) {
                leave();
            }
            return;
        }
        // The settings panel takes all keys and handles their wrapping and commits itself.
        if (Settings.isActive()) {
            Settings.handleKey(keyName, action);
            KKMIDlet.repaintScreen();
            return;
        }
        // While the option menu is open, UP and DOWN move its selection. Select or FIRE
        // acts on the selected option, and back closes the menu.
        if (optionsOpen) {
            if (isSelectKey(keyName)) {
                selectOption();
            } else if (isBackKey(keyName)) {
                optionsOpen = false;
            } else {
                switch (action) {
                    case 1:
                        renderer.moveOption(-1);
                        break;
                    case 6:
                        renderer.moveOption(1);
                        break;
                    case 8:
                        selectOption();
                        break;
                    default: {
                        break;
                    }
                }
            }
        } else if (isSelectKey(KKMIDlet.keyName(keyCode))) {
            // A select key opens the option menu only when the renderer has options.
            if (renderer.hasOptions()) {
                optionsOpen = true;
                renderer.resetOptions();
            }
        } else if (isBackKey(KKMIDlet.keyName(keyCode))) {
            // With no popup, menu or panel open, back returns to the come-from screen.
            returnToComeFrom();
        } else {
            // Only digits 51, 55 and 57 have release hooks; the other digits act on press only.
            switch (KKMIDlet.gameAction(keyCode)) {
                case 1:
                    onUpReleased();
                    break;
                case 2:
                    onLeftReleased();
                    break;
                case 5:
                    onRightReleased();
                    break;
                case 6:
                    onDownReleased();
                    break;
                case 8:
                    onFireReleased();
                    break;
                default: {
                    break;
                }
            }
            if (keyCode == 51) {
                onKey51Released();
            } else if (keyCode == 55) {
                onKey55Released();
            } else if (keyCode == 57) {
                onKey57Released();
            }
        }
        // The early returns above leave keyHeld and dirty untouched; this path clears both, dirty
        // after the release handlers.
        keyHeld = false;
        if (dirty) {
            dirty = false;
        }
        KKMIDlet.repaintScreen();
    }

    protected final void onKeyRepeated(int keyCode) {
        // Loading, popups and the settings panel swallow repeats entirely, and a repeat with no
        // recorded press is ignored.
        boolean blocked = !keyHeld || repeating || errorVisible || messageVisible || noticeVisible || Settings.isActive();
        if (blocked) {
            return;
        }
        // In the option menu, only UP and DOWN repeat; a held FIRE does not select repeatedly.
        if (optionsOpen) {
            switch (KKMIDlet.gameAction(keyCode)) {
                case 1:
                    renderer.moveOption(-1);
                    break;
                case 6:
                    renderer.moveOption(1);
                    break;
                default: {
                    break;
                }
            }
        } else {
            switch (KKMIDlet.gameAction(keyCode)) {
                case 1:
                    onUpRepeated();
                    break;
                case 2:
                    onLeftRepeated();
                    break;
                case 5:
                    onRightRepeated();
                    break;
                case 6:
                    onDownRepeated();
                    break;
                case 8:
                    onFireRepeated();
                    break;
                default: {
                    break;
                }
            }
        }
        if (!dirty) {
            dirty = true;
        }
        KKMIDlet.repaintScreen();
    }

    protected final boolean isComeFrom(Screen screen) {
        return screen == comeFrom;
    }

    protected final void setComeFrom(Screen screen) {
        comeFrom = screen;
    }

    /**
     * Goes back with forward false, so the target keeps its own come-from link. An unset link is
     * reported as a queued popup.
     */
    public void returnToComeFrom() {
        if (comeFrom == null) {
            showError("_comeFrom 未初始化");
            return;
        }
        KKMIDlet.switchScreen(false, null, comeFrom);
    }

    protected final boolean isDirty() {
        return dirty;
    }

    public final boolean isRepeating() {
        return repeating;
    }

    public final boolean isOptionsOpen() {
        return optionsOpen;
    }

    /**
     * False when no listener is set.
     */
    public final boolean isConfirmOnly(int messageId) {
        return actionListener != null && actionListener.isConfirmOnly(messageId);
    }

    /**
     * onKeyPressed checks this: true while loading, in the option menu, in the settings panel or
     * with any popup visible.
     */
    public final boolean isBusy() {
        return repeating || optionsOpen || errorVisible || messageVisible || noticeVisible || Settings.isActive();
    }

    /**
     * Setting the same value again does nothing, so the loading task is never scheduled twice.
     * Turning it on needs a renderer; the task first runs after 1 s and then every 1 s.
     */
    public final void setRepeating(boolean value) {
        if (repeating == value) {
            return;
        }
        repeating = value;
        if (repeating) {
            repeatTask = renderer.createLoadingTask();
            timer.schedule(repeatTask, 1000L, 1000L);
        } else {
            wakeUp();
            if (repeatTask != null) {
                repeatTask.cancel();
            }
        }
        KKMIDlet.repaintScreen();
    }

    /**
     * notify requires holding this screen's monitor, hence synchronized; it wakes one thread
     * waiting on the screen.
     */
    private synchronized void wakeUp() {
        notify();
    }

    protected final void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public final void setTitleIcon(Image image) {
        renderer.setTitleIcon(image);
    }

    public final void setText(String text) {
        renderer.setText(text);
    }

    public final void setSoftKeys(Image left, Image right) {
        renderer.setSoftKeys(left, right);
    }

    protected final void setActionListener(CommandHandler actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Both option images are fixed constants. The menu stays empty, and hasOptions presumably
     * false, until this runs with a listener set.
     */
    public final void loadImages() {
        if (actionListener == null) {
            showError("尚未設定 KKActionListener");
            return;
        }
        Image[] images = {TogoConstants.infoText, TogoConstants.settingText};
        renderer.setOptions(images);
    }

    /**
     * The message is not shown at once. It is queued as an error popup behind any popup already
     * showing.
     */
    public final void showError(String message) {
        // Because this only queues, it also works from the listener-missing checks above, and it
        // never interrupts a popup already showing.
        ErrorTask task = new ErrorTask(this, message);
        enqueueTask(task);
    }

    /**
     * Needs a renderer to wrap the text, whereas loadItem silently skips when none is set.
     */
    public final void showNotice(String text) {
        String[] lines = renderer.wrapText(text);
        NoticeTask task = new NoticeTask(this, lines);
        enqueueTask(task);
    }

    public final void loadItem(int messageId, String text) {
        if (renderer != null) {
            String[] lines = renderer.wrapText(text);
            LoadItemTask task = new LoadItemTask(this, messageId, lines);
            enqueueTask(task);
        }
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    public abstract void init();

    /**
     * Package-level setters that queued tasks such as LoadItemTask use to change another screen's
     * popup fields; each returns its argument.
     */
    static boolean setErrorVisible(Screen screen, boolean value) {
        screen.errorVisible = value;
        return value;
    }

    static String[] setErrorLines(Screen screen, String[] items) {
        screen.errorLines = items;
        return items;
    }

    static Renderer getRenderer(Screen screen) {
        return screen.renderer;
    }

    static boolean setNoticeVisible(Screen screen, boolean value) {
        screen.noticeVisible = value;
        return value;
    }

    static String[] setNoticeLines(Screen screen, String[] items) {
        screen.noticeLines = items;
        return items;
    }

    /**
     * Advances the queue only while the task is still its head.
     */
    static void runNextTask(QueuedTask task) {
        if (taskQueue.indexOf(task) == 0) {
            runQueue();
        }
    }

    static boolean setMessageVisible(Screen screen, boolean value) {
        screen.messageVisible = value;
        return value;
    }

    static int setMessageId(Screen screen, int value) {
        screen.messageId = value;
        return value;
    }

    static String[] setMessageLines(Screen screen, String[] items) {
        screen.messageLines = items;
        return items;
    }
}
