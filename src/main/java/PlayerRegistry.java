import java.util.Timer;
import java.util.Vector;

import javax.microedition.media.MediaException;

/**
 * Registry of the active players and of the timer that restarts them.
 */
public final class PlayerRegistry {
    /**
     * Shared by every caller through static state; the timer task iterates this same vector.
     */
    public static Vector players = new Vector();
    public static Timer timer;
    public static PlayerUpdateTask task;
    public static boolean soundSuspended = false;

    /**
     * Matches by reference, not equals. After a removal the next element shifts down to index i
     * and is skipped, so a duplicate directly behind a match stays in the list.
     */
    public static final void removePlayer(PlayerWrapper player) {
        for (int i = 0; i < players.size(); i++) {
            PlayerWrapper thisPlayer = (PlayerWrapper) players.elementAt(i);
            if (thisPlayer == player) {
                players.removeElementAt(i);
            }
        }
    }

    /**
     * Returns the live vector itself, so callers see and can change the registry.
     */
    public static final Vector getPlayers() {
        return players;
    }

    /**
     * Each call makes a new timer and task; the previous ones are only replaced, not cancelled
     * here.
     */
    public static final void startTimer() throws MediaException {
        timer = new Timer();
        task = new PlayerUpdateTask();
        // run once after a delay of two seconds
        timer.schedule(task, 2000);
    }

    /** Stops every registered player except the given one. */
    public static final void stopOthers(PlayerWrapper player) throws MediaException {
        // Every player other than this exact instance is stopped; a null argument stops all of
        // them.
        for (int i = 0; i < players.size(); i++) {
            PlayerWrapper thisPlayer = (PlayerWrapper) players.elementAt(i);
            if (thisPlayer != player)
                thisPlayer.stop();
        }
    }

}
