/*
 * Checks how KeyMapper.mapKeyCode turns raw key codes into Canvas game actions with a null canvas.
 * Negative codes give the arrows and fire, and digits 2, 4, 5, 6 and 8 double as directions and
 * fire. Keys 7, 9, * and # map to GAME_A to GAME_D, other listed keys to 0, and a rejected code to
 * 999.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeyMapperTest
{
    @Test
    public void keyCodesMapToTheirGameActions()
    {
        int[][] table = {
            {-1, Canvas.UP}, {-2, Canvas.DOWN}, {-3, Canvas.LEFT}, {-4, Canvas.RIGHT}, {-5, Canvas.FIRE},
            {-10, Canvas.FIRE}, {-6, 0}, {-7, 0}, {48, 0}, {49, 0}, {50, Canvas.UP}, {51, 0},
            {52, Canvas.LEFT}, {53, Canvas.FIRE}, {54, Canvas.RIGHT}, {55, Canvas.GAME_A}, {56, Canvas.DOWN},
            {57, Canvas.GAME_B}, {42, Canvas.GAME_C}, {35, Canvas.GAME_D}};
        for (int i = 0; i < table.length; i++)
            assertEquals("key " + table[i][0], table[i][1], KeyMapper.mapKeyCode(null, table[i][0]));
    }

    @Test
    public void aKeyThePlatformRejectsMapsTo999()
    {
        assertEquals(999, KeyMapper.mapKeyCode(null, 77));
        // The flag is static and shared, so finally turns it off again even when the assert fails.
        KeyMapper.useNativeKeys = true;
        try
        {
            assertEquals(999, KeyMapper.mapKeyCode(null, -1));
        }
        finally
        {
            KeyMapper.useNativeKeys = false;
        }
    }
}
