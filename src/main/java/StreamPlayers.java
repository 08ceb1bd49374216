import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Player;

/**
 * Creates players from input streams.
 */
public final class StreamPlayers {
    static {
        // Known protocols that could be used to resolve sound files.
        String[] watchedSchemes = {
            "file://", "device://"
        };

        // Mime types for wave files and tone sequences.
        String[] fileFormats = {
            "audio/x-wav", "audio/x-tone-seq"
        };

        // Note numbers paired with tone frequencies.
        int[][] notes = {
            {21, 28}, {23, 31}, {24, 33}, {26, 37}, {28, 41}, {29, 44}, {31, 49}, {33, 55}, {35, 62},
            {36, 65}, {38, 73}, {40, 82}, {41, 87}, {43, 98}, {45, 110}, {47, 123}, {48, 131}, {50, 147}, {52, 165},
            {53, 20}, {59, 247}, {60, 262}, {62, 294}, {64, 330}, {65, 349}, {67, 392}, {69, 440}, {71, 494},
            {72, 523}, {74, 587}, {76, 659}, {77, 698}, {79, 784}, {81, 880}, {83, 988}, {84, 1047}, {86, 1175},
            {91, 1568}, {93, 1760}, {95, 1976}, {96, 2093}, {98, 2349}, {100, 2637}, {101, 2793}, {103, 3136},
            {105, 3520}, {107, 3951}, {108, 4186},
        };
    }

    /**
     * This returns a player that consumes an entire stream at once rather than on-the-fly.
     * @param stream stream to read; must not be null
     * @param streamType content type of the data
     * @return a player over the bytes read from the stream
     * @throws IllegalArgumentException if the stream is null
     */
    public final static Player createPlayer(InputStream stream, String streamType)
            throws IOException, IllegalArgumentException {
        // A null stream is rejected up front rather than failing inside the read loop.
        if (stream == null) {
            throw new IllegalArgumentException("InputStream is null");
        }
        // Read the whole stream into a byte array
        byte[] buffer = new byte[1024];
        // The stream is buffered completely into memory, so the player never holds the stream
        // open.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len;
        // Reading stops on the first read that returns 0 or -1; a 2500-byte stream takes three
        // reads of 1024, 1024 and 452.
        while ((len = stream.read(buffer)) > 0) {
            bos.write(buffer, 0, len);
        }
        // The caller still owns the stream and must close it.
        return new SynthPlayer(bos.toByteArray(), streamType);
    }
}
