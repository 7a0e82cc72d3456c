/*
 * Stand-in for the phone's media player (JSR-135, Mobile Media API): the emulated phone
 * (MicroEmulator 2.0.4) lacks a working one, so this class is put before MicroEmulator's own
 * javax.microedition.media classes on the classpath and shadows them.
 */
package javax.microedition.media;

/**
 * Plays one piece of media. A player goes from UNREALIZED through REALIZED and PREFETCHED to
 * STARTED, falls back to PREFETCHED when it stops, and ends in CLOSED, after which it cannot be
 * used any more. Media times are in microseconds.
 */
public interface Player extends Controllable {

    /** The state of a player that has just been made. */
    int UNREALIZED = 100;

    /** The state after {@link #realize()}: the player knows its media. */
    int REALIZED = 200;

    /** The state after {@link #prefetch()}, and after the player stops: ready to start. */
    int PREFETCHED = 300;

    /** The state while the player plays. */
    int STARTED = 400;

    /** The state after {@link #close()}. */
    int CLOSED = 0;

    /**
     * Moves an UNREALIZED player to REALIZED; does nothing in a later state.
     *
     * @throws MediaException if the media cannot be played
     * @throws IllegalStateException if the player is CLOSED
     */
    void realize() throws MediaException;

    /**
     * Moves the player to PREFETCHED, realizing it first if needed; does nothing when it is
     * already PREFETCHED or STARTED.
     *
     * @throws MediaException if the media cannot be played
     * @throws IllegalStateException if the player is CLOSED
     */
    void prefetch() throws MediaException;

    /**
     * Starts the player, prefetching it first if needed; does nothing when it is already
     * STARTED. It goes on from its media time, or from the beginning when it is at the end of
     * its media. A {@link PlayerListener#STARTED} event follows.
     *
     * @throws MediaException if the media cannot be played
     * @throws IllegalStateException if the player is CLOSED
     */
    void start() throws MediaException;

    /**
     * Stops a STARTED player, which keeps its media time and becomes PREFETCHED; a
     * {@link PlayerListener#STOPPED} event follows. Does nothing in any other state.
     *
     * @throws MediaException if the player cannot be stopped
     * @throws IllegalStateException if the player is CLOSED
     */
    void stop() throws MediaException;

    /**
     * Closes the player: when this returns the state is CLOSED, and a
     * {@link PlayerListener#CLOSED} event follows. Does nothing on a closed player.
     */
    void close();

    /**
     * Moves the media time; a STARTED player goes on playing from there. Times before 0 are
     * taken as 0 and times past the end as the duration of the media.
     *
     * @param now the new media time, microseconds
     * @return the media time that was set
     * @throws MediaException if the media time cannot be set
     * @throws IllegalStateException if the player is UNREALIZED or CLOSED
     */
    long setMediaTime(long now) throws MediaException;

    /**
     * Gets the media time.
     *
     * @return the media time, microseconds
     * @throws IllegalStateException if the player is CLOSED
     */
    long getMediaTime();

    /**
     * Gets the state of the player.
     *
     * @return UNREALIZED, REALIZED, PREFETCHED, STARTED or CLOSED
     */
    int getState();

    /**
     * Adds a listener for the player's events. A {@code null} listener is ignored.
     *
     * @param playerListener the listener
     * @throws IllegalStateException if the player is CLOSED
     */
    void addPlayerListener(PlayerListener playerListener);
}
