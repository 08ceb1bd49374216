/*
 * Plays the MIDlet end to end through Phone: tests press key codes, wait on screen pixels or on
 * MainGameCanvas's public static fields, and read the "dvCode" record store. lowestBall,
 * shootAtChain and clearBoardWithCheats aim and fire the way a player would, reading the board's
 * live fields as the game thread changes them. Each test starts its own phone with edited
 * attributes or a seeded save, and the @After hook stops whichever phone is left. Tests that
 * restart within themselves stop the old phone first, because the host runs one MIDlet at a time.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Test;

/** One test for each job the game does, run through the MIDlet in MicroEmulator as a user plays it. */
public class JobsTest
{
    /**
     * Set by each test; a test that starts a second phone overwrites the field, so the hook only
     * stops the last one.
     */
    private Phone phone;

    @After
    public void stopPhone() throws Exception
    {
        // Null when a test fails before it starts a phone.
        if (null != phone)
            phone.stop();
    }

    /** The lowest ball of the leading chain on screen: the one a shot from below reaches first. */
    static Cell lowestBall()
    {
        BlockStack lane = MainGameCanvas.lanes[0];
        Cell best = null;
        // Only lane 0 is searched, and the null check covers the time before any lane exists.
        for (int i = 0; null != lane && i < lane.cellCount; i++)
        {
            Cell c = lane.cells[i];
            // Leaves out rows below 0 and the last two path points, and keeps the ball with the
            // greatest y, which is lowest on screen because y grows downward; the result is null
            // if no ball qualifies.
            if (0 <= c.row && MainGameCanvas.pathPoints.length - 2 > c.row
                    && (null == best || MainGameCanvas.pathPoints[c.row][1] > MainGameCanvas.pathPoints[best.row][1]))
                best = c;
        }
        return best;
    }

    /** Whether a thread of the game waits in a join inside the canvas's run. */
    static boolean aGameThreadJoins()
    {
        // stack[i - 1] is the frame called from stack[i], so a join frame sitting right above a
        // MainGameCanvas frame means canvas code is waiting on a thread.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (int i = 1; i < stack.length; i++)
                if ("MainGameCanvas".equals(stack[i].getClassName()) && "join".equals(stack[i - 1].getMethodName()))
                    return true;
        return false;
    }

    /** Aims at the lowest ball and shoots the current ball; returns the ball shot. */
    Cell shootAtChain() throws Exception
    {
        // Waits for both a target and a loaded ball, because either can be missing between rounds.
        Phone.waitFor("a ball to aim at", () -> null != lowestBall() && null != MainGameCanvas.board.current);
        phone.moveShooterTo(MainGameCanvas.pathPoints[lowestBall().row][0]);
        // The ball is taken before UP, because the board's current ball changes once a shot
        // leaves, as the blast wait below relies on.
        Cell shot = MainGameCanvas.board.current;
        phone.press(Phone.UP);
        return shot;
    }

    /** Clears the board with colour blasts from the # cheat. */
    void clearBoardWithCheats() throws Exception
    {
        // One minute in all; a board that never empties fails the test instead of hanging it.
        long until = System.currentTimeMillis() + 60000;
        while (0 < MainGameCanvas.laneCount)
        {
            if (System.currentTimeMillis() > until)
                throw new AssertionError("the board was not cleared");
            PlayfieldLogic board = MainGameCanvas.board;
            // Presses # until the loaded ball is type 9, the only type this loop fires.
            if (null != board.current && 9 != board.current.type && null != lowestBall())
            {
                phone.press(Phone.POUND);
                phone.press(Phone.SELECT); // # also opens the game menu: resume
            }
            // Checked again in the same pass, because the # press above may just have loaded type
            // 9.
            if (null != board.current && 9 == board.current.type && null != lowestBall())
            {
                Cell shot = shootAtChain();
                // A blast that ends the last lane leaves the shot in place: the board is clear.
                Phone.waitFor("the blast", () -> MainGameCanvas.board.current != shot || 0 == MainGameCanvas.laneCount);
            }
            // A short pause lets the game thread move on between checks.
            Thread.sleep(20);
        }
    }

    @Test
    public void startShowsTheSplashThenTheMenuFromTheDefaultSave() throws Exception
    {
        phone = Phone.start("Default-Sound: OFF");
        // Pixel (88, 110) in the splash colour shows that the splash has drawn at least once.
        Phone.waitFor("a splash frame", () -> phone.pixel(88, 110, Phone.SPLASH));
        phone.toMainMenu();
        byte[] fresh = Phone.defaultSave();
        // With Default-Sound: OFF, the first save differs from the shipped one only in byte 0, the
        // sound setting.
        fresh[0] = 0;
        assertArrayEquals(fresh, Phone.savedRecord(2));
        // Record 1 holds the MIDlet version as a UTF string, read back with readUTF.
        assertEquals("1.0.0", new DataInputStream(new ByteArrayInputStream(Phone.savedRecord(1))).readUTF());
        assertEquals(0, MainGameCanvas.saveData[0]);
    }

    @Test
    public void mainMenuSkipsHiddenRowsAndSavesTheToggles() throws Exception
    {
        phone = Phone.start().toMainMenu();
        // Hard mode and Continue are hidden without progress: down lands on the sound row.
        phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(0, MainGameCanvas.saveData[0]);
        assertEquals(0, Phone.savedRecord(2)[0]);
        // The next row down is saveData[1], and LEFT sets it to 0.
        phone.press(Phone.DOWN, Phone.LEFT);
        assertEquals(0, MainGameCanvas.saveData[1]);
        assertEquals(0, Phone.savedRecord(2)[1]);
        phone.stop();

        phone = Phone.start("Sound-Support: OFF").toMainMenu();
        // Without sound support the sound row is hidden, so the same DOWN, RIGHT reaches the
        // saveData[1] row while sound stays at 1.
        phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(1, MainGameCanvas.saveData[0]);
        assertEquals(0, MainGameCanvas.saveData[1]);
    }

    @Test
    public void newGameShowsTheStoryThenTheLevelMapThenRollsTheChainIn() throws Exception
    {
        phone = Phone.start().toMainMenu();
        phone.press(Phone.SELECT);
        Phone.waitFor("the story page", () -> phone.pixel(40, 30, Phone.STORY_PICTURE));
        phone.press(Phone.SELECT);
        Phone.waitFor("the level map", () -> phone.pixel(20, 156, Phone.MAP_START));
        phone.waitForPlay();
        // Rows grow as the chain rolls forward along the path, so a larger head row proves
        // movement.
        int head = MainGameCanvas.lanes[0].cells[0].row;
        Phone.waitFor("the chain to roll", () -> MainGameCanvas.lanes[0].cells[0].row > head);
        // saveData[2] is level progress, still 0 on the first level.
        assertEquals(0, MainGameCanvas.saveData[2]);
        // Playing must not leave canvas code waiting in a join on the startup threads.
        Phone.waitFor("the splash and loader threads to end", () -> !aGameThreadJoins());
    }

    @Test
    public void playMovesSwapsAndShootsABallIntoTheChain() throws Exception
    {
        phone = Phone.start().toMainMenu().newGame();
        PlayfieldLogic board = MainGameCanvas.board;
        int x = board.x;
        phone.moveShooterTo(x - 40);
        // moveShooterTo stops within about two pixels, so five pixels of slack is enough.
        assertTrue(board.x <= x - 35);
        Cell current = board.current, next = board.next;
        // DOWN swaps the loaded ball and the next one.
        phone.press(Phone.DOWN);
        assertSame(next, board.current);
        assertSame(current, board.next);

        Cell shot = shootAtChain();
        BlockStack lane = MainGameCanvas.lanes[0];
        // The shot counts as joined while it is the lane's cursor being inserted, or once it is
        // among the live cells.
        Phone.waitFor("the shot to join the chain", 5000,
                () -> lane.cursor == shot || Arrays.asList(lane.cells).subList(0, lane.cellCount).contains(shot));
    }

    @Test
    public void aCaughtIconTakesEffectAndFillsItsSlot() throws Exception
    {
        phone = Phone.start().toMainMenu().newGame();
        int kind = MainGameCanvas.saveData[6] - 7; // the icon the first slot of the new set waits for
        int row = lowestBall().row;
        phone.moveShooterTo(MainGameCanvas.pathPoints[row][0]);
        MainGameCanvas.spawnSprite(kind, row); // as a clear throws it
        // Keeps the shooter under the falling icon until it is caught, only moving when it is more
        // than 10 pixels off.
        while (0 < MainGameCanvas.pendingSpriteCount)
        {
            BouncingSprite icon = MainGameCanvas.pendingSprites[0];
            if (null != icon && 10 < Math.abs(icon.x - MainGameCanvas.board.x))
                phone.moveShooterTo(icon.x);
            Thread.sleep(5);
        }
        // Catching the icon the slot waited for replaces the slot's 7 + kind with kind itself.
        assertEquals(kind, MainGameCanvas.saveData[6]);
        assertTrue(0 < MainGameCanvas.labelTicks);
        if (0 == kind)
            assertTrue(0 < MainGameCanvas.stopTicks);
        // The catch itself adds at least 100 points.
        assertTrue(100 <= MainGameCanvas.saveData[11]);

        // Five icons in the air: when the first lands, the four thrown after it fly on.
        int top = 2;
        // Finds the highest path point on screen (smallest y) among the rows lowestBall also uses,
        // so the thrown icons have the longest fall.
        for (int r = 2; r < MainGameCanvas.pathPoints.length - 2; r++)
            if (MainGameCanvas.pathPoints[r][1] < MainGameCanvas.pathPoints[top][1])
                top = r;
        final int topY = MainGameCanvas.pathPoints[top][1];
        BouncingSprite[] icons = new BouncingSprite[5];
        for (int i = 0; i < 5; i++)
        {
            // The rest are thrown only after the first has fallen 40 pixels, so all five are in
            // the air at once.
            if (1 == i)
                Phone.waitFor("the first icon to fall", () -> topY + 40 < icons[0].y);
            phone.press(Phone.STAR); // the game menu holds the game while an icon is thrown
            MainGameCanvas.spawnSprite(kind, top);
            // The icon just thrown is the last in the list.
            icons[i] = MainGameCanvas.pendingSprites[MainGameCanvas.pendingSpriteCount - 1];
            phone.press(Phone.SELECT);
        }
        Phone.waitFor("the icons to land", () -> 0 == MainGameCanvas.pendingSpriteCount);
        for (int i = 0; i < 5; i++)
            assertTrue(174 < icons[i].y);
    }

    @Test
    public void aClearedBoardEndsTheLevelSavesProgressAndGoesOn() throws Exception
    {
        phone = Phone.start("Cheats: ON").toMainMenu().newGame();
        phone.press('9'); // target 3
        clearBoardWithCheats();
        // Clearing the first level raises progress to 1, both in memory and in record 2.
        Phone.waitFor("the results", () -> 1 == MainGameCanvas.saveData[2]);
        assertEquals(1, Phone.savedRecord(2)[2]);
        assertTrue(3000 <= MainGameCanvas.saveData[11]);
        // Kept to tell the next level's lane apart from this one.
        BlockStack old = MainGameCanvas.lanes[0];
        Thread.sleep(100);
        // The game menu over the results, with the canvas hidden and shown again, resumes them.
        phone.press(Phone.CLEAR);
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("call"));
        Phone.waitFor("the canvas to hide", () -> !phone.canvas.isShown());
        Thread.sleep(200);
        display.setCurrent(phone.canvas);
        Phone.waitFor("the canvas to show", () -> phone.canvas.isShown());
        phone.press(Phone.SELECT); // resume
        // The first SELECT resumes from the game menu, and the second leaves the results.
        phone.press(Phone.SELECT);
        Phone.waitFor("the next level", () -> MainGameCanvas.lanes[0] != old);
        phone.waitForPlay();
        assertEquals(1, MainGameCanvas.saveData[2]);
    }

    /** A kept save at level 16 (progress 15) with the given lives and score. */
    static byte[] saveAtLevel16(int lives, int score) throws Exception
    {
        // Save bytes are not saveData indices: bytes 11 to 14 hold the score big-endian, so 6000
        // is written as 0, 0, 23, 112.
        byte[] save = Phone.defaultSave();
        save[2] = 15;
        save[5] = (byte) lives;
        save[11] = (byte) (score >> 24);
        save[12] = (byte) (score >> 16);
        save[13] = (byte) (score >> 8);
        save[14] = (byte) score;
        return save;
    }

    @Test
    public void aChainAtTheHoleCostsALifeAndRestartsTheLevelThenEndsTheRun() throws Exception
    {
        // One life at level 16 gives one restart and then the end of the run.
        phone = Phone.startWithSave(saveAtLevel16(1, 0));
        phone.press(Phone.SELECT); // Continue
        phone.waitForPlay();
        BlockStack first = MainGameCanvas.lanes[0];
        Phone.waitFor("the round to be lost", 90000, () -> MainGameCanvas.roundLost);
        // A restart brings a new lane object and clears roundLost.
        Phone.waitFor("the restart", 10000, () -> MainGameCanvas.lanes[0] != first && !MainGameCanvas.roundLost);
        assertEquals(0, MainGameCanvas.saveData[5]);
        // Losing the round saves the lives left to byte 5 of the record.
        assertEquals(0, Phone.savedRecord(2)[5]);
        Phone.waitFor("the run to end", 90000, () -> phone.pixel(88, 54, Phone.TITLE));
        // No score to enter: a new run waits with two lives.
        assertEquals(2, MainGameCanvas.saveData[5]);
    }

    @Test
    public void aHighScoreTakesThreeLettersAtItsRank() throws Exception
    {
        // No lives left, so the first lost round ends the run with 6000 points.
        byte[] save = saveAtLevel16(0, 6000);
        phone = Phone.startWithSave(save);
        // Five score entries of five ints each: three letters, the score and the progress.
        int[] table = Arrays.copyOfRange(MainGameCanvas.saveData, 12, 37);
        phone.press(Phone.SELECT);
        phone.waitForPlay();
        Phone.waitFor("the name entry", 90000, () -> phone.pixel(35, 100, Phone.INK) && phone.pixel(87, 100, Phone.INK));
        // Letters start at index 0: DOWN, DOWN makes 2; UP wraps from 0 to letters - 1; DOWN makes
        // 1; SELECT confirms.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.SELECT);
        int letters = 36; // strings[58]
        int[] expected = new int[25];
        System.arraycopy(table, 0, expected, 0, 10);
        // The new entry goes in at rank three, after two entries of five ints; the last old entry
        // drops off.
        System.arraycopy(new int[] {2, letters - 1, 1, 6000, 15}, 0, expected, 10, 5);
        System.arraycopy(table, 10, expected, 15, 10);
        assertArrayEquals(expected, Arrays.copyOfRange(MainGameCanvas.saveData, 12, 37));
        byte[] record = Phone.savedRecord(2);
        // In the record, entries begin at byte 15 and take eight bytes each, so rank three starts
        // at byte 31.
        assertEquals(2, record[15 + 2 * 8]);
        assertEquals(letters - 1, record[15 + 2 * 8 + 1]);
        // The run's score goes back to 0 once the name is saved.
        assertEquals(0, MainGameCanvas.saveData[11]);
    }

    @Test
    public void highScoresShowAndResetAfterConfirmation() throws Exception
    {
        byte[] save = Phone.defaultSave();
        save[0] = 0;
        // Puts letter 25 in all three letters of the first entry and sets the first two bytes of
        // its score.
        save[15] = 25;
        save[16] = 25;
        save[17] = 25;
        save[18] = 0;
        save[19] = 1;
        phone = Phone.startWithSave(save);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT); // high scores
        // The first entry's row on screen before the reset, compared at the end.
        int[] seededRow = phone.band(80, 18);
        phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT); // reset scores
        phone.press(Phone.SELECT); // "no" is the first answer
        assertEquals(25, MainGameCanvas.saveData[12]);
        // SELECT asks again, RIGHT moves to the second answer and SELECT confirms.
        phone.press(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        byte[] fresh = Phone.defaultSave();
        byte[] record = Phone.savedRecord(2);
        // All 40 score bytes from 15 onward go back to the shipped ones.
        assertArrayEquals(Arrays.copyOfRange(fresh, 15, 55), Arrays.copyOfRange(record, 15, 55));
        assertEquals(0, record[0]); // the settings stay
        phone.press(Phone.UP, Phone.SELECT);
        Thread.sleep(100);
        // The redrawn row must differ from the seeded one.
        int[] resetRow = phone.band(80, 18);
        assertFalse(Arrays.equals(seededRow, resetRow));
    }

    @Test
    public void continueResumesTheSavedLevelAndHardModeOpensAfterTheLast() throws Exception
    {
        byte[] save = Phone.defaultSave();
        save[2] = 5;
        phone = Phone.startWithSave(save);
        phone.press(Phone.SELECT); // the cursor waits on Continue
        phone.waitForPlay();
        assertEquals(5, MainGameCanvas.saveData[2]);
        // Progress 5 gives lanes of 14 cells in normal mode.
        assertEquals(14, MainGameCanvas.lanes[0].maxCells);
        phone.stop();

        save[2] = 17; // every level done
        phone = Phone.startWithSave(save);
        // Progress 17 opens hard mode (saveData[3]), and the menu cursor starts on it.
        assertEquals(1, MainGameCanvas.saveData[3]);
        phone.press(Phone.SELECT); // the cursor waits on Hard mode
        phone.waitForPlay();
        assertEquals(1, MainGameCanvas.saveData[4]);
        // Hard mode at the same save gives lanes of 16 cells.
        assertEquals(16, MainGameCanvas.lanes[0].maxCells);
        phone.stop();

        // A hard game in progress: New game asked and refused leaves Continue in hard mode.
        save[2] = 5;
        save[3] = 1;
        save[4] = 1;
        phone = Phone.startWithSave(save);
        // UP, UP reaches New game; the confirmation is refused, and the final SELECT picks
        // Continue.
        phone.press(Phone.UP, Phone.UP, Phone.SELECT, Phone.SOFT_RIGHT, Phone.SELECT);
        phone.waitForPlay();
        assertEquals(1, MainGameCanvas.saveData[4]);
        // The hard flag is still 1 in memory and in the record.
        assertEquals(1, Phone.savedRecord(2)[4]);
    }

    @Test
    public void theGameMenuPausesTogglesAndLeavesAfterConfirmation() throws Exception
    {
        phone = Phone.start().toMainMenu().newGame();
        phone.press(Phone.STAR);
        assertTrue(phone.canvas.menuActive);
        phone.press(Phone.DOWN, Phone.RIGHT); // sound
        assertEquals(0, MainGameCanvas.saveData[0]);
        // A toggle in the game menu is saved at once, as it is in the main menu.
        assertEquals(0, Phone.savedRecord(2)[0]);
        phone.press(Phone.UP, Phone.SELECT); // resume
        assertFalse(phone.canvas.menuActive);

        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("call"));
        // Hiding the canvas brings the game menu up by itself.
        Phone.waitFor("the menu on hiding", () -> phone.canvas.menuActive);
        display.setCurrent(phone.canvas);
        phone.press(Phone.SELECT);
        assertFalse(phone.canvas.menuActive);

        phone.press(Phone.CLEAR);
        assertTrue(phone.canvas.menuActive);
        phone.press(Phone.UP, Phone.SELECT); // main menu, asked first
        Thread.sleep(200);
        // The title does not show yet, because leaving asks first.
        assertFalse(phone.pixel(88, 54, Phone.TITLE));
        phone.press(Phone.RIGHT, Phone.SELECT);
        Phone.waitFor("the main menu", () -> phone.pixel(88, 54, Phone.TITLE));
        // Leaving to the main menu resets lives to 2.
        assertEquals(2, MainGameCanvas.saveData[5]);
    }

    /** Which pixels of a band have the given colour. */
    static boolean[] ink(int[] band, int rgb)
    {
        boolean[] mask = new boolean[band.length];
        // Masks off the alpha byte, so only the RGB value is compared.
        for (int i = 0; i < mask.length; i++)
            mask[i] = rgb == (band[i] & 0xffffff);
        return mask;
    }

    @Test
    public void howToPlayScrollsAndAboutStartsWithTheVersion() throws Exception
    {
        phone = Phone.start("MIDlet-Version: 7.3.1").toMainMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT); // how to play
        Thread.sleep(100);
        boolean[] top = ink(phone.band(65, 105), Phone.INK);
        phone.press(Phone.DOWN);
        Thread.sleep(100);
        // DOWN scrolls the text, so the ink pattern changes, and UP brings the first pattern back.
        assertFalse(Arrays.equals(top, ink(phone.band(65, 105), Phone.INK)));
        phone.press(Phone.UP);
        Thread.sleep(100);
        assertArrayEquals(top, ink(phone.band(65, 105), Phone.INK));

        phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT); // about
        Thread.sleep(100);
        Image expected = Image.createImage(176, 20);
        Graphics g = expected.getGraphics();
        g.setFont(Font.getFont(0, 0, 0));
        g.setColor(Phone.INK);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the line is drawn at x 10 with the default
        // font, as the screen should show it.
        g.drawString("v 7.3.1", 10, 0, 20);
        int[] line = new int[176 * 20];
        expected.getRGB(line, 0, 176, 0, 0, 176, 20);
        // Only the ink mask is compared, so background pixels do not matter.
        assertArrayEquals(ink(line, Phone.INK), ink(phone.band(65, 20), Phone.INK));
    }

    @Test
    public void exitAsksFirstAndReleasesTheSoundPlayers() throws Exception
    {
        phone = Phone.start().toMainMenu().newGame(); // the chain rolls in with a sound
        Thread.sleep(1500);
        phone.press(Phone.STAR, Phone.UP, Phone.SELECT, Phone.RIGHT, Phone.SELECT); // back to the main menu
        // Copied before exit, because the game clears its own slots; the copy keeps the players to
        // check their state.
        Player[] players = MainGameCanvas.players.clone();
        phone.press(Phone.SOFT_RIGHT, Phone.SELECT); // "no"
        assertTrue(phone.running());
        phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.SELECT);
        Phone.waitFor("the exit", () -> !phone.running());
        // Each sound player is closed, and its slot in the game is null.
        for (int i = 0; i < players.length; i++)
        {
            assertEquals(Player.CLOSED, players[i].getState());
            assertNull(MainGameCanvas.players[i]);
        }

        phone = Phone.start();
        Phone.waitFor("a splash frame", () -> phone.pixel(88, 110, Phone.SPLASH));
        // CLEAR during the splash also exits.
        phone.press(Phone.CLEAR);
        Phone.waitFor("the exit from the splash", () -> !phone.running());
    }

    @Test
    public void soundEffectsPlayThroughTheirSlotsWhenSoundIsOn() throws Exception
    {
        phone = Phone.start().toMainMenu().newGame();
        final Vector started = new Vector();
        for (int i = 0; i < MainGameCanvas.sfxCount; i++)
        {
            final Integer slot = new Integer(i);
            // Records each slot that fires a STARTED event.
            MainGameCanvas.players[i].addPlayerListener(new PlayerListener()
            {
                public void playerUpdate(Player p, String event, Object data)
                {
                    if (PlayerListener.STARTED == event)
                        started.addElement(slot);
                }
            });
        }
        Cell shot = shootAtChain();
        // A shot plays the slot whose index equals the shot ball's type.
        Phone.waitFor("the shot sound", () -> started.contains(new Integer(shot.type)));
        for (int i = 0; i < MainGameCanvas.sfxCount; i++)
        {
            // Starting each slot directly must fire its STARTED event and leave the player in
            // STARTED.
            MainGameCanvas.controlPlayer(i, true);
            assertTrue(started.contains(new Integer(i)));
            assertEquals(Player.STARTED, MainGameCanvas.players[i].getState());
        }

        // Turns sound off through the game menu and resumes.
        phone.press(Phone.STAR, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.SELECT); // sound off
        started.removeAllElements();
        shootAtChain();
        Thread.sleep(300);
        // With sound off, the shot starts no player.
        assertTrue(started.isEmpty());
    }

    @Test
    public void cheatKeysWorkOnlyWhenCheatsAreOn() throws Exception
    {
        phone = Phone.start().toMainMenu().newGame();
        // Without the Cheats attribute these keys change nothing.
        phone.press('1', '0', '3');
        assertEquals(-1, MainGameCanvas.stopTicks);
        assertEquals(-1, MainGameCanvas.reverseTicks);
        assertEquals(0, MainGameCanvas.saveData[2]);
        phone.stop();

        phone = Phone.start("Cheats: ON").toMainMenu().newGame();
        PlayfieldLogic board = MainGameCanvas.board;
        phone.press(Phone.POUND, Phone.SELECT);
        // Each # press with SELECT to resume moves the loaded ball to the next type: 8, then 11.
        assertEquals(8, board.current.type);
        phone.press(Phone.POUND, Phone.SELECT);
        assertEquals(11, board.current.type);
        phone.press('1');
        assertEquals(50, MainGameCanvas.stopTicks);
        phone.press('0');
        assertEquals(50, MainGameCanvas.reverseTicks);
        // Key 0 starts reverseTicks at 50 and cancels the stop that key 1 set.
        assertEquals(-1, MainGameCanvas.stopTicks);
        phone.press('3');
        // Key 3 sets progress to 15 and goes to the level map.
        assertEquals(15, MainGameCanvas.saveData[2]);
        Phone.waitFor("the level map", () -> phone.pixel(20, 156, Phone.MAP_START));
        phone.waitForPlay();
        phone.press(Phone.STAR);
        // After the next level starts, the star press moves progress from 15 to 16.
        assertEquals(16, MainGameCanvas.saveData[2]);
    }

    @Test
    public void theSaveIsKeptAcrossRestartsButNotAcrossVersions() throws Exception
    {
        // Starts with empty files, so the first start writes the shipped save.
        Phone.wipeFileStore();
        phone = Phone.start(true).toMainMenu();
        phone.press(Phone.DOWN, Phone.RIGHT); // sound off, saved
        phone.stop();
        // Sound off survives a restart from the files.
        phone = Phone.start(true).toMainMenu();
        assertEquals(0, MainGameCanvas.saveData[0]);
        phone.stop();

        phone = Phone.start(true, "MIDlet-Version: 2.0.0").toMainMenu();
        // A new MIDlet-Version replaces the save with the shipped one (sound back on) and rewrites
        // the version in record 1.
        assertEquals(1, MainGameCanvas.saveData[0]);
        assertEquals("2.0.0", new DataInputStream(new ByteArrayInputStream(Phone.savedRecord(1))).readUTF());
    }
}
