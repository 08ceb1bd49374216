public final class BouncingSprite
{
    private final int minY;
    private final int maxY;
    public int trailLength;
    private int horizontalStep;
    private int gravityFactor;
    public int posX;
    public int posY;
    private int verticalSpeed;
    private int frameCounter;
    public int trail[][];
    public int velocityY;

    public BouncingSprite()
    {
        verticalSpeed = -8;
        // velocityY holds the y position, posY the x and posX the power-up kind: y starts rising at
        // speed -8, then falls with gravity up to 14 per step.
        minY = MainGameCanvas.screenHeight;
        maxY = MainGameCanvas.screenWidth - 16;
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

            trail[0][0] = posY;
            trail[0][1] = velocityY;
            if (5 > trailLength)
                trailLength++;
            // Reports true once the oldest trail point has moved past minY, so the whole trail has
            // left the area.
            if (minY < trail[trailLength][1])
                flag = true;
            if (14 > verticalSpeed)
                verticalSpeed += gravityFactor;
            velocityY += verticalSpeed;
            if (minY > velocityY)
            {
                posY += horizontalStep;
                // The horizontal direction flips at 10 and at maxY.
                if (maxY < posY && 0 < horizontalStep || 10 > posY && 0 > horizontalStep)
                    horizontalStep *= -1;
            }
            frameCounter = -1;
        }
        frameCounter++;
        return flag;
    }
}
