/*
 * Plays a sound held in memory through an MMAPI Player built from the bytes, using the content
 * type from MediaUtil.detectMimeType. Each instance listens to its own player and keeps a state
 * code: 0 for started, 1 for stopped or loaded, 3 for closed or released. It passes that code to
 * owner on every event. The static currentPlayer is shared by all instances, and play stops and
 * deallocates it before starting another player, so starting one instance stops the one started
 * before. The constructor runs load, which the other methods depend on.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * <p>
 * Plays a sound held in memory.
 * </p>
 */
public final class SoundPlayer implements PlayerListener {
    private Player player;

    /**
     * The bytes are kept so that play can rebuild the player through createPlayer when none
     * exists.
     */
    private byte[] data = null;

    public SynthPlayer owner;

    /** Playback volume, 255 by default. */
    public int volume = 255;

    /**
     * A loopCount of -1 loops forever, as MMAPI setLoopCount defines. When tone is nonzero, play
     * calls Manager.playTone with tone as the note, tonePitch as the duration in milliseconds and
     * 100 as the volume, and it does not touch player.
     */
    private int state = 3, loopCount = 1, tone = 0, tonePitch;

    static {
        // Tone frequencies paired with note numbers.
        int[][] piano = {
            {28, 21}, {31, 23}, {33, 24}, {37, 26}, {41, 28}, {44, 29}, {49, 31}, {55, 33}, {62, 35},
            {65, 36}, {73, 38}, {82, 40}, {87, 41}, {98, 43}, {110, 45}, {123, 47}, {131, 48}, {147, 50}, {165, 52},
            {175, 53}, {196, 55}, {220, 57}, {247, 59}, {262, 60}, {294, 62}, {330, 64}, {349, 65}, {392, 67},
            {440, 69}, {494, 71}, {523, 72}, {587, 74}, {659, 76}, {698, 77}, {784, 79}, {880, 81}, {988, 83},
            {1047, 84}, {1175, 86}, {1319, 88}, {1397, 89}, {1568, 91}, {1760, 93}, {1976, 95}, {2093, 96},
            {2349, 98}, {2637, 100}, {2793, 101}, {3136, 103}, {3520, 105}, {3951, 107}, {4186, 108},
        };
    }

    /**
     * Holds the last player started by any instance; play compares it with its own player to
     * decide whether to stop the previous one.
     */
    public static Player currentPlayer;

    /**
     * Constructs a player for the given sound data.
     * 
     * @param fileData encoded sound data
     */
    public SoundPlayer(final byte[] fileData, final int smplRate) {
        load(fileData, smplRate);
    }

    /**
     * Creates and realizes a player for the loaded data.
     */
    private void createPlayer() {
        // On failure the exception is only printed and player keeps its old value. After load,
        // that is the closed previous player, which play then does not start.
        try {
            String mimeType = MediaUtil.detectMimeType(data);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            player = Manager.createPlayer(stream, mimeType);
            player.addPlayerListener(this);
            player.realize();
            player.setLoopCount(1);
            stream.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Loads new sound data and creates its player.
     */
    public final void load(final byte[] fileData, final int smplRate)
            throws IllegalArgumentException {
        data = fileData;
        // A player made by an earlier load is released before it is replaced.
        if (null != player)
            player.close();
        createPlayer();
        // The state is set to 1 even when creating the player failed.
        state = 1;
    }

    /**
     * Rewinds the player and plays it the given number of times; 0 loops forever.
     */
    public final synchronized void playLooped(final int loops)
            throws IllegalArgumentException {
        try {
            if (player != null && player.getMediaTime() != 0) {
                player.setMediaTime(0);
            }
        } catch (MediaException e) {
            System.out.println(e.toString());
        } catch (final Exception ex) {
            System.out.println(ex.toString());
        }
        // playLooped(0) stores -1 (loop forever), while playLooped(3) stores 3.
        loopCount = (0 == loops) ? -1 : loops;
        play();
    }

    /**
     * Begins the player.
     */
    public final synchronized void play() {
        try {
            if (tone != 0) {
                Manager.playTone(tone, tonePitch, 100);
            } else {
                if (player == null) {
                    createPlayer();
                }
                // When a different player was started last, it is stopped and deallocated if it is
                // not closed, and this player is prefetched before it starts.
                if ((currentPlayer != null) && (currentPlayer != player)) {
                    if (currentPlayer.getState() != Player.CLOSED) {
                        currentPlayer.stop();
                        currentPlayer.deallocate();
                    }
                    player.prefetch();
                }
                // MMAPI does not allow setLoopCount on a started player, so the count is applied
                // only before start.
                if ((player.getState() != Player.STARTED)
                        && (player.getState() != Player.CLOSED)) {
                    player.setLoopCount(loopCount);
                }
                if (player.getState() != Player.CLOSED) {
                    player.start();
                }
                // currentPlayer is set even when this player is closed and did not start.
                currentPlayer = player;
                state = 0;
            }
        } catch (MediaException e) {
            System.out.println(e.toString());
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Stop the current player.
     */
    public final synchronized void pause() {
        try {
            if ((tone == 0) && (player != null)
                    && (player.getState() != Player.CLOSED)) {
                player.stop();
                // The state is updated at once instead of waiting for the STOPPED event.
                state = 1;
            }
        } catch (MediaException e) {
            System.out.println(e.toString());
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Stops and deallocates the player.
     */
    public final void close() {
        try {
            if ((tone == 0) && (player != null)
                    && (player.getState() != Player.CLOSED)) {
                player.stop();
            }
        } catch (MediaException e) {
            System.out.println(e.toString());
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        try {
            // The player is deallocated rather than closed, so a later play can start the same
            // player again.
            player.deallocate();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        state = 3;
    }

    /**
     * Handles events from the phone.
     */
    public final void playerUpdate(final Player player, final String event,
            final Object data) {
        if (event == PlayerListener.STARTED) {
            state = 0;
        } else if ((event == PlayerListener.STOPPED) || (event == PlayerListener.END_OF_MEDIA)) {
            state = 1;
        } else if (event == PlayerListener.CLOSED) {
            state = 3;
        }
        // The owner receives the state after every event, including events that leave it
        // unchanged.
        if (null != owner) {
            owner.notifyListeners(this, state);
        }
    }
}
