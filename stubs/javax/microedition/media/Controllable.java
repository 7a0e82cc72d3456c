/*
 * Stand-in for the phone's media player (JSR-135, Mobile Media API): the emulated phone
 * (MicroEmulator 2.0.4) lacks a working one, so this class is put before MicroEmulator's own
 * javax.microedition.media classes on the classpath and shadows them.
 */
package javax.microedition.media;

/**
 * An object that hands out {@link Control}s by name.
 */
public interface Controllable {

    /**
     * Gets the control of the given type.
     *
     * @param controlType the name of the control's interface; a name without a package means
     *        the package {@code javax.microedition.media.control}, so "VolumeControl" is
     *        the same as "javax.microedition.media.control.VolumeControl"
     * @return the control, or {@code null} if this object has no control of that type
     * @throws IllegalArgumentException if {@code controlType} is {@code null}
     * @throws IllegalStateException if a {@link Player} is UNREALIZED or CLOSED
     */
    Control getControl(String controlType);
}
