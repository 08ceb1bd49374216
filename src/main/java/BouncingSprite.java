public final class BouncingSprite
{
    private final int maxY;
    private final int maxX;
    public int trailLength;
    private int horizontalStep;
    private int gravityFactor;
    public int kind;
    public int x;
    private int verticalSpeed;
    private int frameCounter;
    public int trail[][];
    public int y;

    public BouncingSprite()
    {
        verticalSpeed = -8;
        // y starts rising at speed -8, then falls with gravity up to 14 per step.
        maxY = MainGameCanvas.screenHeight;
        maxX = MainGameCanvas.screenWidth - 16;
        if (1 == MainGameCanvas.randomInt(2))
            horizontalStep = 2;
        else
            horizontalStep = -2;
        gravityFactor = 1;
        trail = new int[6][2];
    }

    public final boolean advance()
    {
        boolean flag = false;
        if (1 == (frameCounter & 1))
        {
            for (int i = trailLength; i >= 1; i--)
            {
                trail[i][0] = trail[i - 1][0];
                trail[i][1] = trail[i - 1][1];
            }

            trail[0][0] = x;
            trail[0][1] = y;
            if (5 > trailLength)
                trailLength++;
            // Reports true once the oldest trail point has moved past maxY, so the whole trail has
            // left the area.
            if (maxY < trail[trailLength][1])
                flag = true;
            if (14 > verticalSpeed)
                verticalSpeed += gravityFactor;
            y += verticalSpeed;
            if (maxY > y)
            {
                x += horizontalStep;
                // The horizontal direction flips at 10 and at maxX.
                if (maxX < x && 0 < horizontalStep || 10 > x && 0 > horizontalStep)
                    horizontalStep *= -1;
            }
            frameCounter = -1;
        }
        frameCounter++;
        return flag;
    }
}
