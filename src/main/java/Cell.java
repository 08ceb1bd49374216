/**
 * row and phase set the position; six phases (0-5) make one row.
 */
public final class Cell
{
    public Cell(int _type)
    {
        type = _type;
    }

    public int row;
    public int slotA;
    public int phase;
    public int type;

    public int slotB;
}
