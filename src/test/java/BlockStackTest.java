/*
 * Tests BlockStack's chain rules without the emulator by calling placeCursor, step, lockTarget and
 * merge on lanes built by hand. board resets the static fields of MainGameCanvas that a lane reads
 * and writes, and lane builds a chain of typed cells one row apart. Each test then checks the
 * surviving types, their rows, the score in saveData[11] and the counters. The fields are static
 * and shared across tests, so every test calls board before it builds a lane, and calls it again
 * before reusing the board within the same test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The chain's rules: insertion, matches, chain reactions, the bomb's range and merging. */
public class BlockStackTest
{
    /** A quiet board of the given length with no lane yet: no sound, no vibration, nothing paused. */
    static void board(int points)
    {
        // Every point r sits at x = 10 + 4r on the same y of 100, so the path is one flat line; 40
        // points run from x 10 to x 166.
        MainGameCanvas.pathPoints = new int[points][2];
        for (int r = 0; r < points; r++)
            MainGameCanvas.pathPoints[r] = new int[] {10 + 4 * r, 100};
        MainGameCanvas.pathFlags = new int[points];
        MainGameCanvas.pathTimers = new int[points][2];
        // Index 11 of saveData is where these tests read the score.
        MainGameCanvas.saveData = new int[37];
        MainGameCanvas.rowHeight = 12;
        MainGameCanvas.lanes = new BlockStack[3];
        MainGameCanvas.laneCount = 1;
        // These tick and level fields start at -1, the idle value that later asserts such as the
        // bomb's shakeTicks check and JobsTest's cheat test compare against.
        MainGameCanvas.stopTicks = -1;
        MainGameCanvas.reverseTicks = -1;
        MainGameCanvas.blastType = -1;
        MainGameCanvas.roundLost = false;
        MainGameCanvas.chainLevel = -1;
        MainGameCanvas.comboCount = -1;
        MainGameCanvas.bestChain = 0;
        MainGameCanvas.bestCombo = 0;
        MainGameCanvas.clearedCount = 0;
        MainGameCanvas.shakeTicks = -1;
        MainGameCanvas.pendingSprites = new BouncingSprite[5];
        MainGameCanvas.pendingSpriteCount = 0;
        MainGameCanvas.board = new PlayfieldLogic(6, 176);
    }

    /** A lane of the given ball types, the lead at row top and each next ball one row behind. */
    static BlockStack lane(int top, int... types)
    {
        BlockStack s = new BlockStack(1, MainGameCanvas.pathPoints.length - 1, 4, 1, 0);
        s.cursorTimer = 0;
        // Ten spare slots past the given balls leave room for the balls that insertion and merging
        // add.
        s.cells = new Cell[types.length + 10];
        s.cellCount = types.length;
        for (int i = 0; i < types.length; i++)
        {
            s.cells[i] = new Cell(types[i]);
            // Rows fall by one towards the back: top 20 with four types puts the balls at rows 20,
            // 19, 18 and 17.
            s.cells[i].row = top - i;
        }
        return s;
    }

    /**
     * Copies only the live cells, so spare slots beyond cellCount never show up in a comparison.
     */
    static int[] types(BlockStack s)
    {
        int[] t = new int[s.cellCount];
        for (int i = 0; i < t.length; i++)
            t[i] = s.cells[i].type;
        return t;
    }

    static void steps(BlockStack s, int n)
    {
        // Stops early once the lane is empty, so a long run such as steps(s, 200) after a full
        // clear does not step an empty lane.
        for (int i = 0; i < n && 0 < s.cellCount; i++)
            s.step(0);
    }

    @Test
    public void aPlacedBallIsInsertedAtItsIndexAndPushesTheBallsAhead()
    {
        board(40);
        BlockStack s = MainGameCanvas.lanes[0] = lane(20, 0, 1, 0, 1);
        Cell shot = new Cell(2);
        // The shot enters at index 2, whose ball sits at row 20 - 2 = 18, and the next assert
        // checks that the shot takes that row.
        s.placeCursor(shot, 2, true);
        assertEquals(18, shot.row);
        steps(s, 3);
        // The new colour 2 sits between 1 and 0, so nothing matches and 0, 1, 0, 1 becomes 0, 1,
        // 2, 0, 1.
        assertArrayEquals(new int[] {0, 1, 2, 0, 1}, types(s));
        assertSame(shot, s.cells[2]);
        assertNull(s.cursor);
        // Neighbours stay at least one row apart once the inserted ball has pushed the balls ahead
        // forward.
        for (int i = 1; i < s.cellCount; i++)
            assertTrue(s.cells[i - 1].row >= s.cells[i].row + 1);
        assertEquals(0, MainGameCanvas.saveData[11]);
    }

    @Test
    public void threeOfAColourClearAndScore()
    {
        board(40);
        // Putting a 1 at index 1 gives 2, 1, 1, 1, 3; the three 1s clear and leave 2 and 3.
        BlockStack s = MainGameCanvas.lanes[0] = lane(20, 2, 1, 1, 3);
        s.placeCursor(new Cell(1), 1, true);
        steps(s, 8);
        assertArrayEquals(new int[] {2, 3}, types(s));
        // Three balls at 10 points each give 30.
        assertEquals(30, MainGameCanvas.saveData[11]);
        assertEquals(3, MainGameCanvas.clearedCount);
        // The balls left on either side of the gap (2 and 3) differ, so no link is set.
        assertEquals(-1, s.linkIndex);
    }

    @Test
    public void aClearThatLeavesOneColourOnBothSidesPullsTheGapShutAndClearsAgain()
    {
        board(40);
        // Putting a 1 at index 1 gives 0, 1, 1, 1, 0, 0; clearing the 1s leaves a 0 ahead of the
        // gap and two 0s behind it.
        BlockStack s = MainGameCanvas.lanes[0] = lane(20, 0, 1, 1, 0, 0);
        s.placeCursor(new Cell(1), 1, true);
        steps(s, 8);
        assertArrayEquals(new int[] {0, 0, 0}, types(s));
        // The link sits at index 0, the ball just ahead of the gap, and marks that both sides have
        // the same colour.
        assertEquals(0, s.linkIndex);
        steps(s, 200);
        assertEquals(0, s.cellCount);
        // 10 a ball, and 50 more for the second clear of the chain reaction
        assertEquals(30 + 80, MainGameCanvas.saveData[11]);
        // Three balls in the first clear and three in the second.
        assertEquals(6, MainGameCanvas.clearedCount);
    }

    @Test
    public void aBombClearsUpToTwoBallsOnEachSideWithinTwoRows()
    {
        board(40);
        // Rows 20 to 14; a bomb at index 3 takes indices 1 to 5, two on each side, and leaves 0
        // and 2.
        BlockStack s = MainGameCanvas.lanes[0] = lane(20, 0, 1, 2, 3, 0, 1, 2);
        s.cursorIndex = 3;
        s.lockTarget();
        assertArrayEquals(new int[] {0, 2}, types(s));
        // Five balls at 10 points each give 50.
        assertEquals(50, MainGameCanvas.saveData[11]);
        assertEquals(-1, s.cursorIndex);
        assertEquals(4, MainGameCanvas.shakeTicks);

        // A gap behind the hit ball keeps those balls; the same colour on both sides links them.
        board(40);
        s = MainGameCanvas.lanes[0] = lane(20, 0, 5, 5, 5, 0, 1, 2);
        // Moves indices 4 to 6 back to rows 13, 12 and 11, four rows behind the hit ball at row
        // 17, beyond the bomb's two rows.
        for (int i = 4; i < 7; i++)
            s.cells[i].row -= 3;
        s.cursorIndex = 3;
        s.lockTarget();
        assertArrayEquals(new int[] {0, 0, 1, 2}, types(s));
        assertEquals(30, MainGameCanvas.saveData[11]);
        assertEquals(0, s.linkIndex);

        // A ball already past the last row (into the hole) is cleared with the rest.
        board(40);
        // On a 40-point path the last index is 39, so the lead ball at row 40 has passed the end;
        // the bomb at index 1 still takes indices 0 to 3.
        s = MainGameCanvas.lanes[0] = lane(40, 0, 1, 2, 3, 0, 1);
        s.cursorIndex = 1;
        s.lockTarget();
        assertArrayEquals(new int[] {0, 1}, types(s));
    }

    @Test
    public void mergeJoinsTheBackChainBehindTheFrontOneAndKeepsTheSpacing()
    {
        board(40);
        BlockStack[] lanes = MainGameCanvas.lanes;
        lanes[0] = lane(20, 0, 1, 2);
        lanes[0].lockTimer = 7;
        lanes[1] = lane(18, 3, 0);
        lanes[2] = lane(0, 1);
        Cell head = lanes[1].cells[0];
        // The front lane holds rows 20 to 18 and the back lane rows 18 and 17; five balls at one
        // row each fit 21 down to 17, so the front moves one row ahead while the back keeps its
        // rows.
        BlockStack.merge(lanes);
        // After the merge, slots 0 and 2 hold the same lane object.
        assertSame(lanes[2], lanes[0]);
        assertArrayEquals(new int[] {0, 1, 2, 3, 0}, types(lanes[0]));
        // The back lane's head object now follows the front lane's three balls at index 3.
        assertSame(head, lanes[0].cells[3]);
        for (int i = 0; i < 5; i++)
            assertEquals(21 - i, lanes[0].cells[i].row);
        // The merged lane keeps the front lane's lockTimer of 7.
        assertEquals(7, lanes[0].lockTimer);
    }
}
