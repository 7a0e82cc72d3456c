/*
 * Stand-in for the phone's media player (JSR-135, Mobile Media API): the emulated phone
 * (MicroEmulator 2.0.4) lacks a working one, so this class is put before MicroEmulator's own
 * javax.microedition.media classes on the classpath and shadows them.
 */
package javax.microedition.media;

/**
 * Thrown when a media operation cannot be carried out, for example when the content cannot be
 * played.
 */
public class MediaException extends Exception {

    /**
     * Makes an exception with the given reason.
     *
     * @param reason what went wrong
     */
    public MediaException(String reason) {
        super(reason);
    }
}
