import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The MIDlet running in MicroEmulator's headless host inside the test JVM: started with the
 * project's attribute file (some attributes replaced), driven with key codes through its canvas,
 * and watched through its screen, its public fields and its record store.
 */
final class Phone
{
    /**
     * STAR and POUND are the character codes of '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            CLEAR = -8, STAR = 42, POUND = 35;
    /** Colours of the placeholder art, as the screen shows them. */
    static final int TITLE = 0xc86e1e, LOGO = 0xa05a1e, BOARD_FRAME = 0x281c10, STORY_PICTURE = 0x78aa5a,
            SPLASH = 0x28468c, INK = 0x441e0a, MAP_START = 0xffffff;

    final DVCHelixMidlet midlet;
    final MainGameCanvas canvas;

    private Phone(DVCHelixMidlet midlet)
    {
        this.midlet = midlet;
        this.canvas = midlet.canvas;
    }

    /** Starts the MIDlet with a record store in memory (a fresh phone). */
    static Phone start(String... attributes) throws Exception
    {
        return start(false, attributes);
    }

    /** Starts the MIDlet; with fileStore the record store is kept in files across starts. */
    static Phone start(boolean fileStore, String... attributes) throws Exception
    {
        // The attribute file is copied to a temporary JAD with the given attributes swapped in.
        File jad = File.createTempFile("midlet", ".jad");
        jad.deleteOnExit();
        try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("midlet.attributes")));
                Writer out = new FileWriter(jad))
        {
            for (String line; null != (line = in.readLine());)
            {
                for (String a : attributes)
                    if (line.startsWith(a.substring(0, a.indexOf(':') + 1)))
                        line = a;
                out.write(line + "\n");
            }
        }
        // The system class loader runs the MIDlet from the test classpath, which the tests reading
        // MainGameCanvas's statics rely on; --rms file keeps the record stores in files.
        Headless.main(fileStore
                ? new String[] {"DVCHelixMidlet", "--propertiesjad", jad.getPath(), "--usesystemclassloader", "--rms", "file"}
                : new String[] {"DVCHelixMidlet", "--propertiesjad", jad.getPath(), "--usesystemclassloader"});
        return new Phone((DVCHelixMidlet) MIDletBridge.getCurrentMIDlet());
    }

    /** Empties the record stores kept in files. */
    static void wipeFileStore()
    {
        // Each MIDlet suite keeps its record stores in a directory named suite-...
        File[] suites = Config.getConfigPath().listFiles();
        for (int i = 0; null != suites && i < suites.length; i++)
            if (suites[i].getName().startsWith("suite-"))
            {
                File[] files = suites[i].listFiles();
                for (int j = 0; null != files && j < files.length; j++)
                    files[j].delete();
            }
    }

    /** Skips the splash with the 0 key until the main menu shows. */
    Phone toMainMenu() throws Exception
    {
        long until = System.currentTimeMillis() + 20000;
        while (!pixel(88, 54, TITLE))
        {
            if (System.currentTimeMillis() > until)
                throw new AssertionError("no main menu");
            // Pressed every 50 ms for up to 20 seconds, as the splash may not take the first
            // press.
            press('0');
            Thread.sleep(50);
        }
        return this;
    }

    /** From the main menu, New game, past the story page, until the chain rolls. */
    Phone newGame() throws Exception
    {
        press(SELECT);
        waitFor("story page", () -> pixel(40, 30, STORY_PICTURE));
        press(SELECT);
        return waitForPlay();
    }

    Phone waitForPlay() throws Exception
    {
        // The board frame alone is not enough: play also needs a ball to shoot and a lane.
        waitFor("play", () -> pixel(120, 1, BOARD_FRAME) && null != MainGameCanvas.board
                && null != MainGameCanvas.board.current && 0 < MainGameCanvas.laneCount);
        return this;
    }

    void press(int key)
    {
        canvas.pressKey(key);
        canvas.releaseKey(key);
    }

    void press(int... keys)
    {
        for (int k : keys)
            press(k);
    }

    /** Holds left or right until the shooter is within 5 pixels of x. */
    void moveShooterTo(int x) throws Exception
    {
        PlayfieldLogic board = MainGameCanvas.board;
        // The direction is chosen once; after 5 seconds the key is released without failing.
        int key = x < board.x ? LEFT : RIGHT;
        canvas.pressKey(key);
        long until = System.currentTimeMillis() + 5000;
        while (key == LEFT ? board.x > x + 2 : board.x < x - 2)
        {
            if (System.currentTimeMillis() > until)
                break;
            Thread.sleep(2);
        }
        canvas.releaseKey(key);
    }

    BufferedImage screen()
    {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    /** A band of the screen, read once two reads agree (the game repaints all the time). */
    int[] band(int y, int height) throws Exception
    {
        int[] last = null;
        for (int tries = 0; tries < 100; tries++)
        {
            int[] now = screen().getRGB(0, y, 176, height, null, 0, 176);
            // On the first pass last is null and never equal, so at least two reads are made.
            if (Arrays.equals(last, now))
                return now;
            last = now;
            Thread.sleep(40);
        }
        throw new AssertionError("the screen does not settle");
    }

    boolean pixel(int x, int y, int rgb)
    {
        // Before the first frame there is no display image.
        return null != DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()
                && rgb == (screen().getRGB(x, y) & 0xffffff);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception
    {
        waitFor(what, 15000, c);
    }

    static void waitFor(String what, long ms, Condition c) throws Exception
    {
        long until = System.currentTimeMillis() + ms;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > until)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    boolean running()
    {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Ends the MIDlet as its own loop does when it quits, and waits until the host let it go. */
    void stop() throws Exception
    {
        if (running())
        {
            // Clearing the flag lets the canvas's own loop end the MIDlet.
            canvas.running = false;
            waitFor("exit", () -> !running());
        }
    }

    /** The save record as the game wrote it to "dvCode". */
    static byte[] savedRecord(int id) throws Exception
    {
        // false: the store must already exist; the game creates it on its first start.
        RecordStore rs = RecordStore.openRecordStore("dvCode", false);
        try
        {
            return rs.getRecord(id);
        }
        finally
        {
            rs.closeRecordStore();
        }
    }

    /** The 55-byte fresh save the game ships. */
    static byte[] defaultSave() throws IOException
    {
        byte[] b = new byte[55];
        DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/s60/t/d.bin"));
        in.readFully(b);
        in.close();
        return b;
    }

    /** Starts a phone whose kept save is the given one (written by a first start), at the main menu. */
    static Phone startWithSave(byte[] save, String... attributes) throws Exception
    {
        wipeFileStore();
        // The first start creates record 2, the save replaces it, and the second start loads it.
        Phone first = start(true, attributes).toMainMenu();
        RecordStore rs = RecordStore.openRecordStore("dvCode", false);
        rs.setRecord(2, save, 0, save.length);
        rs.closeRecordStore();
        first.stop();
        return start(true, attributes).toMainMenu();
    }
}
