/*
 * A full-screen Canvas with an empty paint, whose pressKey and releaseKey let other code push key
 * events into the Canvas key handlers; fullScreen is read as each instance is built.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
{

    public static boolean fullScreen = true;

    public GameCanvas()
    {
        setFullScreenMode(fullScreen);
    }

    public void paint(Graphics g)
    {
    }

    // forwards to Canvas.keyPressed
    public final void pressKey(int keyCode)
    {
        keyPressed(keyCode);

    }

    // forwards to Canvas.keyReleased
    public final void releaseKey(int keyCode)
    {
        keyReleased(keyCode);
    }
}
