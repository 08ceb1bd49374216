import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point that shows the main game canvas.
 */
public class DVCHelixMidlet extends MIDlet {
    /** Display of this MIDlet. */
    public Display display;
    /** The main game canvas. */
    public MainGameCanvas canvas;

    /** Maintains state so that loading happens only once. */
    public boolean initialized = false;

    /**
     * Shows the single canvas, creating it and loading its assets on first use.
     */
    public final void showCanvas() {
        // The canvas is created only once; later calls just bring the existing one back to the
        // front.
        if (null == canvas) {
            display = Display.getDisplay(this);
            canvas = new MainGameCanvas(this);
            // The canvas is made current before its assets load, so it is already on screen while
            // loading runs.
            display.setCurrent(canvas);
            canvas.loadResources();
        } else {
            display.setCurrent(canvas);
        }
    }

    /**
     * Releases the sound players.
     */
    public final void destroyApp(boolean unconditional) {
        // The players array is only null when the canvas never set it; then there is nothing to
        // release.
        if (null != MainGameCanvas.players) {
            for (int i = 0; i < MainGameCanvas.players.length; i++) {
                // Each player is deallocated before it is closed, and its slot is cleared so a
                // second destroy call skips nothing but still indexes every slot.
                MainGameCanvas.players[i].deallocate();
                MainGameCanvas.players[i].close();
                MainGameCanvas.players[i] = null;
            }
        }
    }

    /**
     * Does nothing.
     */
    public final void pauseApp() {
    }

    /**
     * Initializes the key mapping only once and shows the canvas.
     */
    public final void initOnce() {
        if (initialized) {
            return;
        }
        // The flag is set before the work starts, so a startApp that arrives again, even during
        // setup, does not run it twice.
        initialized = true;
        KeyMapper.initDisplay(this);
        showCanvas();
    }

    /**
     * Restores suspended sound and initializes the application.
     */
    public final void startApp() {
        // Sound is restarted only when it was marked suspended; the flag is cleared first so the
        // restart runs once.
        if (PlayerRegistry.soundSuspended) {
            PlayerRegistry.soundSuspended = false;
            try {
                PlayerRegistry.startTimer();
            } catch (MediaException e) {
                System.err.println("MediaException on resuming sound in showNotify.");
            }
        }
        // initOnce runs on every startApp, but its own flag limits the key mapping and canvas
        // setup to the first call.
        initOnce();
    }
}
