/**
 * row and phase set the position on the path; six phases (0-5) make one row. x and y place a
 * piece held by the shooter.
 */
public final class Cell
{
    public Cell(int _type)
    {
        type = _type;
    }

    public int row;
    public int x;
    public int phase;
    public int type;

    public int y;
}
