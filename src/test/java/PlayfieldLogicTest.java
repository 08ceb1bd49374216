import static org.junit.Assert.*;

import org.junit.Test;

/** The shooter's rules: where a shot lands, swapping, and what each caught icon does. */
public class PlayfieldLogicTest
{
    /**
     * A path that runs right along y=140 (rows 0-4, x 10-58), turns up and runs back left along
     * y=128 (rows 7-11), with a ball on every row: lead at row 11.
     */
    static BlockStack uPath()
    {
        // Rows 5 and 6 make the turn from y=140 up to y=128.
        BlockStackTest.board(12);
        int[][] p = MainGameCanvas.pathPoints;
        for (int r = 0; r < 5; r++)
            p[r] = new int[] {10 + 12 * r, 140};
        p[5] = new int[] {70, 140};
        p[6] = new int[] {70, 128};
        // Row 7 sits at x 58 right above row 4, so x 58 has one ball over another.
        for (int r = 7; r < 12; r++)
            p[r] = new int[] {58 - 12 * (r - 7), 128};
        BlockStack s = MainGameCanvas.lanes[0] = BlockStackTest.lane(11, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3);
        // Each ball's row gets its own flag: 10 for the first cell, up to 120 for the twelfth.
        for (int i = 0; i < s.cellCount; i++)
            MainGameCanvas.pathFlags[s.cells[i].row] = (i + 1) * 10;
        return s;
    }

    /** A shooter at x whose current ball has the given type, shot and followed until it lands. */
    static Cell shoot(int x, int type)
    {
        PlayfieldLogic board = MainGameCanvas.board;
        board.x = x;
        board.spawn();
        board.current.type = type;
        Cell shot = board.current;
        board.tick(); // a frame at the launch line
        board.lockPiece();
        // The 30-frame cap makes a shot that never lands fail the asserts instead of hanging; the
        // loop ends once the shot is no longer the current ball.
        for (int i = 0; i < 30 && board.current == shot; i++)
            board.tick();
        return shot;
    }

    @Test
    public void aShotLandsOnTheLowestBallAboveItOnTheSideItHits()
    {
        BlockStack s = uPath();
        // x 58 has row 4 below row 7; right of the ball's centre it takes the ball's place ahead.
        Cell shot = shoot(58, 5);
        // A landed shot leaves the shooter with no current ball.
        assertNull(MainGameCanvas.board.current);
        assertSame(shot, s.cursor);
        assertEquals(4, shot.row);

        s = uPath();
        // Row 4's centre is x 58, so x 57 is one pixel left of it, while x 58 itself counts as
        // right.
        shot = shoot(57, 5); // left of the centre: behind the ball
        assertSame(shot, s.cursor);
        assertEquals(3, shot.row);
    }

    @Test
    public void noSwapWhileAShotIsInFlight()
    {
        uPath();
        PlayfieldLogic board = MainGameCanvas.board;
        board.spawn();
        Cell current = board.current, next = board.next;
        board.swapNext();
        assertSame(next, board.current);
        board.lockPiece();
        // Once the shot is locked, swapping is ignored, so the first swap's result stays.
        board.swapNext();
        assertSame(next, board.current);
        assertSame(current, board.next);
    }

    /** Throws an icon of the given kind right onto the shooter and lets it be caught. */
    static void catchIcon(int kind)
    {
        BouncingSprite icon = new BouncingSprite();
        icon.kind = kind;
        icon.x = MainGameCanvas.board.x;
        icon.y = 180;
        MainGameCanvas.pendingSprites[0] = icon;
        MainGameCanvas.pendingSpriteCount = 1;
        MainGameCanvas.board.tick();
    }

    @Test
    public void eachCaughtIconAppliesItsEffect()
    {
        // Indexed by icon kind: the ball type the icon loads, or -1 where the ball keeps type 1.
        int[] ballTypes = {-1, -1, 10, -1, 8, 9, 11};
        for (int kind = 0; kind < 7; kind++)
        {
            uPath();
            // For kind 6 the slots get 13, 7, 8, 9, 10, since the modulo keeps them within 7 to
            // 13.
            for (int slot = 0; slot < 5; slot++)
                MainGameCanvas.saveData[6 + slot] = 7 + (kind + slot) % 7; // the first waits for this icon
            PlayfieldLogic board = MainGameCanvas.board;
            board.spawn();
            board.current.type = 1;
            board.tick();
            catchIcon(kind);
            assertEquals(0, MainGameCanvas.pendingSpriteCount);
            assertEquals(kind, MainGameCanvas.saveData[6]);
            assertEquals(kind, MainGameCanvas.labelKind);
            assertEquals(100, MainGameCanvas.saveData[11]);
            // Only kind 0 starts the stop timer and only kind 1 the reverse timer; every other
            // kind leaves -1.
            assertEquals(0 == kind ? 50 : -1, MainGameCanvas.stopTicks);
            assertEquals(1 == kind ? 50 : -1, MainGameCanvas.reverseTicks);
            // Only kind 3 grants guide shots, three of them.
            assertEquals(3 == kind ? 3 : 0, board.guideShots);
            assertEquals(-1 == ballTypes[kind] ? 1 : ballTypes[kind], board.current.type);
        }
    }

    @Test
    public void anIconCaughtDuringAShotChangesTheNextBallTaken()
    {
        uPath();
        PlayfieldLogic board = MainGameCanvas.board;
        board.spawn();
        board.current.type = 1;
        board.tick();
        board.lockPiece();
        catchIcon(6); // laser
        // The ball in flight keeps its type; the laser's type 11 goes to the next ball taken.
        assertEquals(1, board.current.type);
        board.takeNext();
        assertEquals(11, board.current.type);
    }
}
