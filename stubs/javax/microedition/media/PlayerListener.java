/*
 * Stand-in for the phone's media player (JSR-135, Mobile Media API): the emulated phone
 * (MicroEmulator 2.0.4) lacks a working one, so this class is put before MicroEmulator's own
 * javax.microedition.media classes on the classpath and shadows them.
 */
package javax.microedition.media;

/**
 * Receives the events of a {@link Player}. The events of one player are delivered one after
 * the other, in the order they happened, from a thread of that player's own.
 * <p>
 * Only the events this stand-in sends are declared here.
 */
public interface PlayerListener {

    /** The player has started; the data is the media time (a {@code Long}, microseconds). */
    String STARTED = "started";

    /** The player was stopped by {@code stop()}; the data is the media time (a {@code Long}). */
    String STOPPED = "stopped";

    /**
     * The player reached the end of its media and stopped there; the data is the media time
     * (a {@code Long}).
     */
    String END_OF_MEDIA = "endOfMedia";

    /** The player was closed; the data is {@code null}. This is the player's last event. */
    String CLOSED = "closed";

    /**
     * Called for each event of a player the listener was added to.
     *
     * @param player the player the event comes from
     * @param event one of the event names above
     * @param eventData the data of the event, as each event name describes
     */
    void playerUpdate(Player player, String event, Object eventData);
}
