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
 * Base screen. It paints through a Renderer and routes key events. Popups (menu, overlay, list)
 * from all screens are serialized through one static queue, so only one shows at a time.
 */
public abstract class Screen implements Exportable {
    public static boolean skipAudioCheck = false;
    private static boolean busy = false;
    public static final Timer timer = new Timer();
    // Pending popup tasks; only the head of the queue runs at a time
    private static Vector taskQueue = new Vector();
    private static TimerTask repeatTask;
    private Screen comeFrom;
    private CommandHandler actionListener;
    private Renderer renderer;
    private boolean repeating;
    private boolean menuVisible;
    private String[] menuItems;
    private boolean overlayVisible;
    private String[] overlayItems;
    private boolean listActive;
    private int listIndex;
    private String[] listItems;
    private boolean scrolling;
    private boolean keyHeld;
    private boolean dirty;

    /**
     * Exact name match against SELECT_KEYS. keyName must not be null, or equals throws.
     */
    protected static boolean isKeyOfKind(String keyName) {
        for (int i = 0; i < SELECT_KEYS.length; i++) {
            if (keyName.equals(SELECT_KEYS[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBackKey(String keyName) {
        for (int i = 0; i < BACK_KEYS.length; i++) {
            if (keyName.equals(BACK_KEYS[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dismisses the head task through execute, removes it, and starts the next one on a fresh
     * thread. An empty queue is left alone.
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
     * A thread is started only when the new task is the head, meaning the queue was empty.
     * Otherwise the task waits for runQueue.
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
     * Chrome is drawn first, then subclass content, then the settings panel. Popups come last so
     * they sit on top of everything.
     */
    public final void paint(Graphics g) {
        renderer.drawBackground(g);
        renderer.drawTitle(g);
        renderer.drawStatus(g);
        renderer.drawHud(g);
        renderer.drawCursor(g);
        paintContent(g);
        Settings.paint(g);
        renderer.drawBorder(g);
        renderer.drawFooter(g);
        if (listActive) {
            renderer.drawList(g, listIndex, listItems);
        }
        if (menuVisible) {
            renderer.drawOverlay(g, menuItems);
        }
        if (overlayVisible && overlayItems != null) {
            renderer.drawMenu(g, overlayItems);
        }
    }

    /**
     * Key hooks do nothing by default; subclasses override the ones they use.
     */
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
     * Nothing happens when the renderer has no image. The menu is closed before the image is
     * handed to the listener.
     */
    private void sendCapturedImage() {
        Image img = renderer.captureImage();
        if (img == null) {
            return;
        }
        scrolling = false;
        KKMIDlet.repaintScreen();
        if (actionListener == null) {
            showError("尚未設定 KKActionListener");
            return;
        }
        actionListener.handleImageAction(img);
    }

    /**
     * keyHeld marks a press so that the matching release and repeats are processed. Key code 51
     * reaches onKey51 even while the screen is busy.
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
        // MIDP game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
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
     * The listener decides whether to proceed. Only on true does repeating stop, init rerun, and
     * one thread waiting on this screen get woken.
     */
    public final void onSelect() {
        if (actionListener == null) {
            showError("尚未設定 KKActionListener");
            return;
        }
        boolean proceed = actionListener.startLoading();
        if (proceed) {
            setRepeating(false);
            init();
            wakeUp();
        }
    }

    /**
     * Modes are checked in priority order: overlay, menu, list popup, repeating, settings,
     * scrolling, then plain keys. A release with no recorded press is ignored.
     */
    protected final void onKeyReleased(int keyCode) {
        String keyName = KKMIDlet.keyName(keyCode);
        int action = KKMIDlet.gameAction(keyCode);
        if (!keyHeld) {
            return;
        }
        if (overlayVisible) {
            runQueue();
            return;
        }
        if (menuVisible) {
            if (isBackKey(keyName)) {
                runQueue();
            }
            return;
        }
        if (listActive) {
            if (actionListener == null) {
                showError("尚未設定 KKActionListener");
                return;
            }
            // When the listener claims this index, only FIRE dismisses the list and acts.
            // Otherwise select keys act and back only dismisses.
            if (actionListener.isHandledKey(listIndex)) {
                if (action == 8) {
                    runQueue();
                    actionListener.handleKey(listIndex);
                }
                return;
            }
            if (isKeyOfKind(keyName)) {
                runQueue();
                actionListener.handleKey(listIndex);
                return;
            }
            if (isBackKey(keyName)) {
                runQueue();
            }
            return;
        }
        if (repeating) {
            if (isBackKey(keyName)) {
                onSelect();
            }
            return;
        }
        if (Settings.isActive()) {
            Settings.handleKey(keyName, action);
            KKMIDlet.repaintScreen();
            return;
        }
        // In scrolling mode, UP lowers and DOWN raises brightness by one step. Select or FIRE
        // sends the captured image, and back leaves the mode.
        if (scrolling) {
            if (isKeyOfKind(keyName)) {
                sendCapturedImage();
            } else if (isBackKey(keyName)) {
                scrolling = false;
            } else {
                switch (action) {
                    case 1:
                        renderer.setBrightness(-1);
                        break;
                    case 6:
                        renderer.setBrightness(1);
                        break;
                    case 8:
                        sendCapturedImage();
                        break;
                    default: {
                        break;
                    }
                }
            }
        } else if (isKeyOfKind(KKMIDlet.keyName(keyCode))) {
            // A select key enters scrolling mode only when the renderer has something pending.
            if (renderer.hasPending()) {
                scrolling = true;
                renderer.clearState();
            }
        } else if (isBackKey(KKMIDlet.keyName(keyCode))) {
            returnToComeFrom();
        } else {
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
        keyHeld = false;
        if (dirty) {
            dirty = false;
        }
        KKMIDlet.repaintScreen();
    }

    /**
     * Repeats are ignored unless a press was seen and no popup, mode or settings panel is active.
     * Each handled repeat marks the screen dirty.
     */
    protected final void onKeyRepeated(int keyCode) {
        boolean blocked = !keyHeld || repeating || menuVisible || listActive || overlayVisible || Settings.isActive();
        if (blocked) {
            return;
        }
        if (scrolling) {
            switch (KKMIDlet.gameAction(keyCode)) {
                case 1:
                    renderer.setBrightness(-1);
                    break;
                case 6:
                    renderer.setBrightness(1);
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
     * Goes back with isCanvas false, so the target keeps its own come-from link. An unset link is
     * reported as a queued popup.
     */
    public void returnToComeFrom() {
        if (comeFrom == null) {
            showError("_comeFrom 未初始化");
            return;
        }
        Screen source = comeFrom;
        boolean forward = false;
        KKMIDlet.switchScreen(forward, null, source);
    }

    protected final boolean isDirty() {
        return dirty;
    }

    public final boolean isRepeating() {
        return repeating;
    }

    public final boolean isScrolling() {
        return scrolling;
    }

    public final boolean hasActionFor(int gameAction) {
        return actionListener != null && actionListener.isHandledKey(gameAction);
    }

    /**
     * True whenever some mode owns the keys. onKeyPressed then skips directional and number
     * handlers.
     */
    public final boolean isBusy() {
        return repeating || scrolling || menuVisible || listActive || overlayVisible || Settings.isActive();
    }

    /**
     * Setting the same value again does nothing. Starting schedules the renderer task every 1000
     * ms after a 1000 ms delay; stopping wakes waiters, then cancels it. repeatTask is static and
     * shared by all screens.
     */
    public final void setRepeating(boolean value) {
        if (repeating == value) {
            return;
        }
        repeating = value;
        if (repeating) {
            repeatTask = renderer.createTimerTask();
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
     * synchronized because notify needs this screen's monitor. It wakes one thread waiting on this
     * screen.
     */
    private synchronized void wakeUp() {
        notify();
    }

    protected final void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public final void setImage(Image image) {
        renderer.setImage(image);
    }

    public final void setText(String text) {
        renderer.setText(text);
    }

    public final void setImages(Image left, Image right) {
        renderer.setImages(left, right);
    }

    protected final void setActionListener(CommandHandler actionListener) {
        this.actionListener = actionListener;
    }

    public final void loadImages() {
        if (actionListener == null) {
            showError("尚未設定 KKActionListener");
            return;
        }
        Image[] images = {TogoConstants.infoText, TogoConstants.settingText};
        renderer.setFrames(images);
    }

    /**
     * The message is not shown at once. It is queued as a menu popup behind any popup already
     * showing.
     */
    public final void showError(String message) {
        NavigateTask task = new NavigateTask(this, message);
        enqueueTask(task);
    }

    public final void loadList(String text) {
        String[] items = renderer.splitItems(text);
        LoadListTask task = new LoadListTask(this, items);
        enqueueTask(task);
    }

    /**
     * Ignored while no renderer is set.
     */
    public final void loadItem(int index, String text) {
        if (renderer != null) {
            String[] items = renderer.splitItems(text);
            LoadItemTask task = new LoadItemTask(this, index, items);
            enqueueTask(task);
        }
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    public abstract void init();

    /**
     * Package-level setters for the queue tasks; each returns the value it stored.
     */
    static boolean setMenuVisible(Screen screen, boolean value) {
        screen.menuVisible = value;
        return value;
    }

    static String[] setMenuItems(Screen screen, String[] items) {
        screen.menuItems = items;
        return items;
    }

    static Renderer getRenderer(Screen screen) {
        return screen.renderer;
    }

    static boolean setOverlayVisible(Screen screen, boolean value) {
        screen.overlayVisible = value;
        return value;
    }

    static String[] setOverlayItems(Screen screen, String[] items) {
        screen.overlayItems = items;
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

    static boolean setListActive(Screen screen, boolean value) {
        screen.listActive = value;
        return value;
    }

    static int setListIndex(Screen screen, int value) {
        screen.listIndex = value;
        return value;
    }

    static String[] setListItems(Screen screen, String[] items) {
        screen.listItems = items;
        return items;
    }
}
