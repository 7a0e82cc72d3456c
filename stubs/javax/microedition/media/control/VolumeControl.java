/*
 * Stand-in for the phone's media player (JSR-135, Mobile Media API): the emulated phone
 * (MicroEmulator 2.0.4) lacks a working one, so this class is put before MicroEmulator's own
 * javax.microedition.media classes on the classpath and shadows them.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The volume of a player, as a level from 0 (silence) to 100 (loudest).
 */
public interface VolumeControl extends Control {

    /**
     * Sets the volume level. A level below 0 is taken as 0 and a level above 100 as 100.
     *
     * @param level the new level
     * @return the level that was set
     */
    int setLevel(int level);

    /**
     * Gets the volume level.
     *
     * @return the level, 0 to 100
     */
    int getLevel();
}
