/*
 * Turns raw key codes into MIDP game actions. With useNativeKeys set, getGameAction alone decides,
 * and 999 marks a code it rejects. Otherwise a fixed table is checked first, and only codes
 * missing from it fall through to getGameAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class KeyMapper
{

    /**
     * Fetches the Display for the MIDlet and discards it; nothing is stored.
     */
    public static final void initDisplay(MIDlet _midlet)
    {
        Display.getDisplay(_midlet);
    }

    public static boolean useNativeKeys = false;

    public static final int mapKeyCode(Canvas canvas, int i)
    {
        if (useNativeKeys)
        {
            try
            {
                return canvas.getGameAction(i);
            } catch (Exception e)
            {
                System.out.println("invalid getGameAction key");
                return 999;
            }
        }

        // Stays 999 if getGameAction throws for an unlisted code.
        int j = 999;
        int k = 0;
        // Negative codes are matched as they stand; the positive ones are the ASCII values of the
        // digits 0 to 9, '*' and '#', so 53, the '5' key, gives FIRE.
        int[][] keyMap =
        {
            {
                -1,
                Canvas.UP
            }, {
                -4,
                Canvas.RIGHT
            }, {
                -2,
                Canvas.DOWN
            }, {
                -3,
                Canvas.LEFT
            }, {
                -6,
                0
            }, {
                -7,
                0
            },
            {
                -5,
                Canvas.FIRE
            }, {
                -10,
                Canvas.FIRE
            },
            {
                49,
                0
            }, {
                50,
                Canvas.UP
            }, {
                51,
                0
            }, {
                52,
                Canvas.LEFT
            }, {
                53,
                Canvas.FIRE
            }, {
                54,
                Canvas.RIGHT
            }, {
                55,
                Canvas.GAME_A
            }, {
                56,
                Canvas.DOWN
            }, {
                57,
                Canvas.GAME_B
            }, {
                48,
                0
            }, {
                42,
                Canvas.GAME_C
            },
            {
                35,
                Canvas.GAME_D
            }
        };
        // The first matching row wins, and a row mapped to 0 returns 0 rather than falling
        // through, so keys 1, 3 and 0 and codes -6 and -7 give no action.
        for (k = 0; k < keyMap.length; k++)
            if (keyMap[k][0] == i)
                return keyMap[k][1];

        try
        {
            j = canvas.getGameAction(i);
        } catch (Exception _ex)
        {
            return j;
        }
        return j;
    }
}
