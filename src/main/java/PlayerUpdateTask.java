import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.MediaException;

/**
 * <p>
 * Timer task that restarts the registered players.
 * </p>
 */

public final class PlayerUpdateTask extends TimerTask {

    /**
     * Restarts each registered player, ignoring media errors.
     */
    public final void run() {
        // Walks the live registry vector, so changes made during the run affect the iteration.
        Vector l = PlayerRegistry.getPlayers();
        for (int i = 0; i < l.size(); i++) {
            PlayerWrapper pw = (PlayerWrapper) l.elementAt(i);
            if (pw != null) {
                try {
                    // A player that fails to restart is skipped so the rest still restart.
                    pw.restartLoop();
                } catch (MediaException me) {
                }
            }
        }
    }

}
