/**
 * A column and row pair; the copying constructor takes another block's coordinates.
 */
public class Block
{
    public int column;
    public int row;

    public Block()
    {

    }

    public Block(Block b)
    {
        column = b.column;
        row = b.row;
    }

    public Block(int column, int row)
    {
        this.column = column;
        this.row = row;
    }
}
