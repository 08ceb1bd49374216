import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * <p>
 * Detects audio content types and turns soft-key commands into simulated key presses.
 * </p>
 */
public final class MediaUtil {
    public static boolean soundEnabled = true;

    public static GameCanvas listener;

    /**
     * Identifies type of sound files being played.
     */
    public static final String detectMimeType(final byte[] rawFile) {
        // The magic bytes are checked from the start of the data. Data too short for a check
        // throws ArrayIndexOutOfBoundsException.
        if (rawFile[0] == 'R') {
            // RIFF contains a size header at 4-7 and format header at 8-11
            if (rawFile[8] == 'W') {
                return "audio/x-wav";
            } else if (rawFile[8] == 'Q') {
                return "audio/vnd.qcelp";
            }
        } else if (rawFile[0] == 'M' && rawFile[1] == 'T') {
            return "audio/midi";
        } else if (rawFile[0] == '#') {
            return "audio/amr";
        } else if (rawFile[0] == 'M' && rawFile[1] == 'M') {
            // skip the header whose length is stored at byte 15
            int skip = 16;
            // The header length is an unsigned byte.
            skip += rawFile[skip - 1] & 0xFF;
            if ((rawFile[skip] == 'A') && (rawFile[skip + 1] == 'T')
                    && (rawFile[skip + 2] == 'R')) {
                return "audio/adpmc";
            } else if ((rawFile[skip] == 'M') && (rawFile[skip + 1] == 'T')
                    && (rawFile[skip + 2] == 'R')) {
                return "audio/adpmc";
            } else if ((rawFile[skip] == 'M') && (rawFile[skip + 1] == 'M')
                    && (rawFile[skip + 2] == 'M')) {
                return "audio/smaf-phrase";
            }
        } else if (rawFile[0] == (byte) 0xFF) {
            return "audio/mp3";
        }
        // Anything unrecognised is treated as MIDI.
        return "audio/midi";
    }

    /**
     * Soft-key commands and the actions they trigger.
     */
    public static Command firstCommand, secondCommand;

    public static int firstAction = 2, secondAction = 1;

    public static boolean firstRun = true, ready = false;

    static {
        // Built only for side effects of construction; the objects are not kept.
        new CommandCanvas();
        new Hashtable();
        new Hashtable();
        new Hashtable();
        new Vector();
    }

    /**
     * Canvas that turns soft-key commands into simulated key presses.
     */
    private final static class CommandCanvas extends Canvas implements
            CommandListener {
        public final synchronized void commandAction(final Command cmnd,
                final Displayable scr) {
            try {
                if (cmnd == firstCommand) {
                    pressSoftKey(firstAction);
                } else if (cmnd == secondCommand) {
                    pressSoftKey(secondAction);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        public final void pressSoftKey(final int actId) {
            // The platform check runs only once; sound is turned off on the two named platforms.
            if (firstRun) {
                try {
                    final String id = System
                            .getProperty("microedition.platform");
                    if (null != id) {
                        if (id.equals("GX25") || id.equals("GX15")) {
                            soundEnabled = false;
                        }
                    }
                } catch (final Throwable t) {
                    // ignore
                }
                firstRun = false;
            }
            if (soundEnabled) {
                // The press thread reads its own actId, so a second command before the thread runs
                // does not replace the first.
                // The key press runs on its own thread so the 200 ms hold does not block the
                // command callback. Action 1 maps to key -6 and action 2 to key -7.
                final Runnable pressTask = new Runnable() {
                    public final void run() {
                        final GameCanvas target = listener;
                        if (actId == 1) {
                            target.pressKey(-6);
                            try {
                                Thread.sleep(200);
                            } catch (final InterruptedException e) {
                                e.printStackTrace();
                            }
                            target.releaseKey(-6);
                        } else if (actId == 2) {
                            target.pressKey(-7);
                            try {
                                Thread.sleep(200);
                            } catch (final InterruptedException e) {
                                e.printStackTrace();
                            }
                            target.releaseKey(-7);
                        }
                    }
                };
                (new Thread(pressTask)).start();
            }
        }

        public final void paint(final Graphics g) {
        }
    }
}
