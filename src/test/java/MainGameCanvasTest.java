/*
 * Starts the real MIDlet at the main menu before each test so that MainGameCanvas's static fields
 * exist. The tests then call matchIcon and registerCombo directly and read the score, lives and
 * icon slots out of saveData.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The scoring rules of the running game: icon sets and combos. */
public class MainGameCanvasTest
{
    private Phone phone;

    @Before
    public void startPhone() throws Exception
    {
        phone = Phone.start().toMainMenu();
    }

    @After
    public void stopPhone() throws Exception
    {
        phone.stop();
    }

    @Test
    public void theFifthIconOfASetGivesALifeAnd1000PointsAndDealsANewSet()
    {
        int[] save = MainGameCanvas.saveData;
        for (int slot = 0; slot < 5; slot++)
            save[6 + slot] = 7 + slot; // waiting for icons 0-4
        save[11] = 0;
        int lives = save[5];
        // No slot waits for icon 5, so the miss leaves slot 0 unchanged.
        assertFalse(MainGameCanvas.matchIcon(5));
        assertEquals(7, save[6]);
        for (int icon = 0; icon < 4; icon++)
        {
            assertFalse(MainGameCanvas.matchIcon(icon));
            // A catch turns the waiting slot's 7 + icon into icon.
            assertEquals(icon, save[6 + icon]);
        }
        assertTrue(MainGameCanvas.matchIcon(4));
        assertEquals(lives + 1, save[5]);
        assertEquals(1000, save[11]);
        for (int slot = 0; slot < 5; slot++)
            assertTrue(7 <= save[6 + slot]);
    }

    @Test
    public void combosScoreFromTheSecondOnAndTheBestIsKept()
    {
        MainGameCanvas.saveData[11] = 0;
        MainGameCanvas.comboCount = -1;
        MainGameCanvas.bestCombo = 0;
        MainGameCanvas.registerCombo();
        // The first combo only starts the count and scores nothing.
        assertEquals(0, MainGameCanvas.saveData[11]);
        MainGameCanvas.registerCombo();
        MainGameCanvas.registerCombo();
        // The second and third combos score 40 and 60.
        assertEquals(40 + 60, MainGameCanvas.saveData[11]);
        assertEquals(2, MainGameCanvas.bestCombo);
        MainGameCanvas.comboCount = -1;
        MainGameCanvas.registerCombo();
        // Resetting comboCount starts a new run but keeps the best of 2.
        assertEquals(2, MainGameCanvas.bestCombo);
    }
}
