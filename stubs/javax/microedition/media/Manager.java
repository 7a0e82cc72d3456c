/*
 * Stand-in for the phone's media player (JSR-135, Mobile Media API): the emulated phone
 * (MicroEmulator 2.0.4) lacks a working one, so this class is put before MicroEmulator's own
 * javax.microedition.media classes on the classpath and shadows them.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;

/**
 * Makes players and tells which content types they play. The players of this stand-in play
 * MPEG audio ("audio/mpeg") without making a sound: they read the frame headers to learn the
 * length of the media and then let the clock run.
 */
public final class Manager {

    /** The one content type the players play. */
    private static final String MPEG_AUDIO = "audio/mpeg";

    private Manager() {
    }

    /**
     * Lists the content types the players play. The same types are given for every protocol.
     *
     * @param protocol the protocol the media would come from, such as "file"
     * @return the content types, {"audio/mpeg"}
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] { MPEG_AUDIO };
    }

    /**
     * Makes a player for MPEG audio read from a stream. The whole stream is read here, frame by
     * frame, and the duration of the media is the sum of the frame durations given by the frame
     * headers. The stream is left open: whoever opened it closes it.
     * <p>
     * A stream without a single MPEG audio frame, or one the frame reader gives up on, still
     * gives a player, but that player's {@link Player#realize()} throws a
     * {@link MediaException}, as a phone does with media it cannot play.
     *
     * @param stream the media
     * @param type the content type of the media; only "audio/mpeg" is played
     * @return a new UNREALIZED player
     * @throws IOException if reading the stream fails
     * @throws MediaException if the content type is not "audio/mpeg"
     */
    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (!MPEG_AUDIO.equals(type)) {
            throw new MediaException("Content type not supported: " + type);
        }
        Bitstream frames = new Bitstream(stream);
        double millis = 0;
        int count = 0;
        String failure = null;
        try {
            Header header;
            while ((header = frames.readFrame()) != null) {
                millis += header.ms_per_frame();
                count++;
                frames.closeFrame();
            }
        } catch (BitstreamException e) {
            // The frame reader wraps a failure of the stream itself; that is an IOException here.
            Throwable cause = e;
            while (cause instanceof JavaLayerException) {
                cause = ((JavaLayerException) cause).getException();
            }
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            failure = "Damaged MPEG audio: " + e.getMessage();
        }
        if (failure == null && count == 0) {
            failure = "No MPEG audio frames in the stream";
        }
        // Bitstream.close() is not called, because it would close the caller's stream.
        return new StandInPlayer((long) (millis * 1000 + 0.5), failure);
    }
}
