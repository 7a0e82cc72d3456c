/*
 * Stand-in for the phone's media player (JSR-135, Mobile Media API): the emulated phone
 * (MicroEmulator 2.0.4) lacks a working one, so this class is put before MicroEmulator's own
 * javax.microedition.media classes on the classpath and shadows them.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

/**
 * The player {@link Manager#createPlayer(java.io.InputStream, String)} makes. It makes no sound:
 * while it is STARTED its media time follows the wall clock, and when the media time reaches the
 * duration it stops there and reports the end of the media.
 * <p>
 * Events are queued and delivered by a thread of this player's own, started with the first
 * event; the thread ends after delivering {@link PlayerListener#CLOSED}. The same thread watches
 * for the end of the media.
 */
final class StandInPlayer implements Player, Runnable {

    /** Duration of the media, microseconds. */
    private final long duration;

    /** Why the media cannot be played, or {@code null} if it can. */
    private final String failure;

    /** Guards all fields below and wakes the event thread. */
    private final Object lock = new Object();

    /** Read without the lock by callers that spin until a state is reached. */
    private volatile int state = UNREALIZED;

    /** The media time when not STARTED; while STARTED, the media time at {@link #clockStart}. */
    private long mediaTime;

    /** Wall-clock time (milliseconds) from which a STARTED player's media time runs. */
    private long clockStart;

    /** The listeners, in the order they were added. */
    private final Vector listeners = new Vector();

    /** Events not yet delivered: each an Object[] {String name, Object data}. */
    private final Vector events = new Vector();

    /** The thread delivering the events, {@code null} until the first event. */
    private Thread eventThread;

    /** The player's volume control. */
    private final Level volume = new Level();

    /**
     * Makes an UNREALIZED player.
     *
     * @param duration the duration of the media, microseconds
     * @param failure why the media cannot be played, or {@code null} if it can
     */
    StandInPlayer(long duration, String failure) {
        this.duration = duration;
        this.failure = failure;
    }

    public void realize() throws MediaException {
        synchronized (lock) {
            checkNotClosed();
            if (state != UNREALIZED) {
                return;
            }
            if (failure != null) {
                throw new MediaException(failure);
            }
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        synchronized (lock) {
            checkNotClosed();
            if (state == UNREALIZED) {
                realize();
            }
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }
    }

    public void start() throws MediaException {
        synchronized (lock) {
            checkNotClosed();
            checkEnd();
            if (state == STARTED) {
                return;
            }
            prefetch();
            if (mediaTime >= duration) {
                mediaTime = 0;
            }
            clockStart = System.currentTimeMillis();
            state = STARTED;
            post(PlayerListener.STARTED, new Long(mediaTime));
        }
    }

    public void stop() throws MediaException {
        synchronized (lock) {
            checkNotClosed();
            checkEnd();
            if (state != STARTED) {
                return;
            }
            mediaTime = clock();
            state = PREFETCHED;
            post(PlayerListener.STOPPED, new Long(mediaTime));
        }
    }

    public void close() {
        synchronized (lock) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
            post(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        synchronized (lock) {
            checkNotClosed();
            if (state == UNREALIZED) {
                throw new IllegalStateException("Player is UNREALIZED");
            }
            checkEnd();
            mediaTime = now < 0 ? 0 : (now > duration ? duration : now);
            clockStart = System.currentTimeMillis();
            // The event thread works out again when the end will be reached.
            lock.notifyAll();
            return mediaTime;
        }
    }

    public long getMediaTime() {
        synchronized (lock) {
            checkNotClosed();
            checkEnd();
            return clock();
        }
    }

    public int getState() {
        return state;
    }

    public void addPlayerListener(PlayerListener playerListener) {
        synchronized (lock) {
            checkNotClosed();
            if (playerListener != null) {
                listeners.addElement(playerListener);
            }
        }
    }

    public Control getControl(String controlType) {
        if (controlType == null) {
            throw new IllegalArgumentException("controlType is null");
        }
        int current = state;
        if (current == UNREALIZED || current == CLOSED) {
            throw new IllegalStateException("Player is UNREALIZED or CLOSED");
        }
        if (controlType.equals("VolumeControl")
                || controlType.equals("javax.microedition.media.control.VolumeControl")) {
            return volume;
        }
        return null;
    }

    /**
     * Delivers the queued events in order and watches for the end of the media, until the
     * {@link PlayerListener#CLOSED} event has been delivered.
     */
    public void run() {
        while (true) {
            Object[] event;
            PlayerListener[] targets;
            synchronized (lock) {
                checkEnd();
                while (events.isEmpty()) {
                    long wait = 0;
                    if (state == STARTED) {
                        // Milliseconds until the media time reaches the duration, rounded up.
                        wait = (duration - clock() + 999) / 1000;
                        if (wait < 1) {
                            wait = 1;
                        }
                    }
                    try {
                        lock.wait(wait);
                    } catch (InterruptedException e) {
                        // Nothing interrupts this thread; go on waiting.
                    }
                    checkEnd();
                }
                event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
                targets = new PlayerListener[listeners.size()];
                listeners.copyInto(targets);
            }
            for (int i = 0; i < targets.length; i++) {
                targets[i].playerUpdate(this, (String) event[0], event[1]);
            }
            if (event[0] == PlayerListener.CLOSED) {
                return;
            }
        }
    }

    /** The current media time; call with the lock held. */
    private long clock() {
        if (state != STARTED) {
            return mediaTime;
        }
        long time = mediaTime + (System.currentTimeMillis() - clockStart) * 1000;
        return time < duration ? time : duration;
    }

    /**
     * Stops a STARTED player whose media time has reached the duration and queues
     * {@link PlayerListener#END_OF_MEDIA}; call with the lock held.
     */
    private void checkEnd() {
        if (state == STARTED && clock() >= duration) {
            mediaTime = duration;
            state = PREFETCHED;
            post(PlayerListener.END_OF_MEDIA, new Long(duration));
        }
    }

    /** Throws IllegalStateException if the player is CLOSED. */
    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is CLOSED");
        }
    }

    /** Queues an event and wakes the event thread, starting it first if needed; lock held. */
    private void post(String name, Object data) {
        events.addElement(new Object[] { name, data });
        if (eventThread == null) {
            eventThread = new Thread(this, "media player events");
            // A player that is never closed must not keep the virtual machine alive.
            eventThread.setDaemon(true);
            eventThread.start();
        }
        lock.notifyAll();
    }

    /** The volume control: it keeps a level and makes no sound. */
    private static final class Level implements VolumeControl {

        private int level = 100;

        public synchronized int setLevel(int newLevel) {
            level = newLevel < 0 ? 0 : (newLevel > 100 ? 100 : newLevel);
            return level;
        }

        public synchronized int getLevel() {
            return level;
        }
    }
}
