/*
 * Checks every piece type, lowered five rows: each clockwise turn undone by a counter turn
 * restores the cells, no turn merges blocks, and four turns return to the start cells and frame 0.
 */
import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The rules that moving and rotating a piece rest on.
 */
public class PieceTest
{
    /**
     * A sorted set of "column,row" strings makes comparison ignore block order.
     */
    private static Set<String> cells(Piece p)
    {
        Set<String> cells = new TreeSet<String>();
        for (int i = 0; i < Piece.NUMBER_BLOCKS; i++)
            cells.add(p.getBlock(i).column + "," + p.getBlock(i).row);
        return cells;
    }

    @Test
    public void rotationsKeepFourBlocksAndComeBackToWhereTheyBegan()
    {
        for (int type = 0; type < Piece.NUMBER_TYPES; type++)
        {
            Piece start = new Piece(type).shiftedDown(5);
            Piece p = start;
            for (int turn = 0; turn < 4; turn++)
            {
                assertEquals("type " + type, cells(p), cells(p.rotatedClockwise().rotatedCounter()));
                p = p.rotatedClockwise();
                // A size below NUMBER_BLOCKS means two blocks share one cell.
                assertEquals("type " + type, Piece.NUMBER_BLOCKS, cells(p).size());
            }
            assertEquals("type " + type, cells(start), cells(p));
            assertEquals(0, p.getFrame());
        }
    }
}
