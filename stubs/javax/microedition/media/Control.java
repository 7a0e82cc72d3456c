/*
 * Stand-in for the phone's media player (JSR-135, Mobile Media API): the emulated phone
 * (MicroEmulator 2.0.4) lacks a working one, so this class is put before MicroEmulator's own
 * javax.microedition.media classes on the classpath and shadows them.
 */
package javax.microedition.media;

/**
 * A control object that adjusts some function of a {@link Player}, such as its volume. This
 * interface only marks such objects; the functions are declared by its sub-interfaces.
 */
public interface Control {
}
