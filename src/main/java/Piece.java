/**
 * Models a four-block piece of one of seven types, each with a fixed color and a table of rotation
 * frames that give block positions. Shifting and rotating never change the receiver. Each returns
 * a new Piece made with the copying constructor, so a caller can look at the candidate position
 * and drop it. Rotation moves each block by the gap between its cell in the target frame and in
 * the current frame, so any shift already made is kept. A new piece uses the frame-zero array
 * itself as its blocks, and later moves work on copies.
 */
public class Piece
{
    /**
     * Every frame row in the tables lists exactly this many blocks, and the copy, shift and
     * rotation loops depend on that count.
     */
    public static final int NUMBER_BLOCKS = 4;
    /**
     * Upper bound, not included, for the random type in the default constructor, so types run from
     * TYPE_I (0) through TYPE_Z (6).
     */
    public static final int NUMBER_TYPES = 7;

    public static final int TYPE_I = 0;
    public static final int TYPE_J = 1;
    public static final int TYPE_L = 2;
    public static final int TYPE_O = 3;
    public static final int TYPE_S = 4;
    public static final int TYPE_T = 5;
    public static final int TYPE_Z = 6;

    private static final Block[][] FRAMES_I = { {new Block(3, 3), new Block(4, 3), new Block(5, 3), new Block(6, 3)},
                                                {new Block(5, 2), new Block(5, 3), new Block(5, 4), new Block(5, 5)},
                                                {new Block(3, 3), new Block(4, 3), new Block(5, 3), new Block(6, 3)},
                                                {new Block(4, 2), new Block(4, 3), new Block(4, 4), new Block(4, 5)} };

    private static final Block[][] FRAMES_J = { {new Block(3, 3), new Block(4, 3), new Block(5, 3), new Block(5, 4)},
                                                {new Block(4, 2), new Block(4, 3), new Block(4, 4), new Block(3, 4)},
                                                {new Block(3, 3), new Block(3, 4), new Block(4, 4), new Block(5, 4)},
                                                {new Block(4, 2), new Block(5, 2), new Block(4, 3), new Block(4, 4)} };

    private static final Block[][] FRAMES_L = { {new Block(3, 3), new Block(4, 3), new Block(5, 3), new Block(3, 4)},
                                                {new Block(3, 2), new Block(4, 2), new Block(4, 3), new Block(4, 4)},
                                                {new Block(3, 4), new Block(4, 4), new Block(5, 4), new Block(5, 3)},
                                                {new Block(4, 2), new Block(4, 3), new Block(4, 4), new Block(5, 4)} };

    /**
     * Only one frame, so frames.length is 1. Both rotations come back to frame 0 with zero
     * offsets, leaving O where it is.
     */
    private static final Block[][] FRAMES_O = { {new Block(5, 3), new Block(4, 3), new Block(4, 4), new Block(5, 4)} };

    /**
     * S and Z have two frames, so rotating in either direction switches between them.
     */
    private static final Block[][] FRAMES_S = { {new Block(4, 3), new Block(5, 3), new Block(3, 4), new Block(4, 4)},
                                                {new Block(3, 2), new Block(3, 3), new Block(4, 3), new Block(4, 4)} };

    private static final Block[][] FRAMES_T = { {new Block(3, 3), new Block(4, 3), new Block(5, 3), new Block(4, 4)},
                                                {new Block(3, 3), new Block(4, 2), new Block(4, 3), new Block(4, 4)},
                                                {new Block(4, 3), new Block(3, 4), new Block(4, 4), new Block(5, 4)},
                                                {new Block(4, 2), new Block(4, 3), new Block(4, 4), new Block(5, 3)} };

    private static final Block[][] FRAMES_Z = { {new Block(3, 3), new Block(4, 3), new Block(4, 4), new Block(5, 4)},
                                                {new Block(5, 2), new Block(4, 3), new Block(5, 3), new Block(4, 4)} };

    private Block[] blocks;
    /**
     * The rotation table for this piece's type; copies share the same reference.
     */
    private Block[][] frames;
    /**
     * Index into frames for the orientation that blocks currently match, kept from 0 to
     * frames.length - 1.
     */
    private int rotationFrame;
    private int type;
    private int color;

    public Piece()
    {
        // Chooses a random type from TYPE_I up to, but not including, NUMBER_TYPES.
        type = Util.getRandomInt(TYPE_I, NUMBER_TYPES);
        initialise(type);
    }

    public Piece(int t)
    {
        initialise(t);
    }

    /**
     * Each block is copied, so the new piece can be moved without changing p. The frame table
     * reference is shared.
     */
    public Piece(Piece p)
    {
        blocks = new Block[NUMBER_BLOCKS];
        for (int i = 0; i < NUMBER_BLOCKS; i++)
            blocks[i] = new Block(p.blocks[i]);

        frames = p.frames;
        rotationFrame = p.rotationFrame;
        type = p.type;
        color = p.color;
    }

    public Block getBlock(int b)
    {
        // Hands out a copy, so callers cannot move this piece's block through the result.
        return new Block(blocks[b]);
    }

    public int getColor()
    {
        return color;
    }

    public int getType()
    {
        return type;
    }

    public int getFrame()
    {
        return rotationFrame;
    }

    public Piece shiftedLeft()
    {
        // Works on a copy; the receiver keeps its columns, so the shifted piece can be checked
        // before it is used.
        Piece p = new Piece(this);
        for (int i = 0; i < NUMBER_BLOCKS; i++)
            p.blocks[i].column = blocks[i].column - 1;

        return p;
    }

    public Piece shiftedRight()
    {
        Piece p = new Piece(this);
        for (int i = 0; i < NUMBER_BLOCKS; i++)
            p.blocks[i].column = blocks[i].column + 1;
        return p;
    }

    /**
     * Adds r to every row, e.g. blocks at rows 3 and 4 shifted by 2 end at rows 5 and 6.
     */
    public Piece shiftedDown(int r)
    {
        Piece p = new Piece(this);
        for (int i = 0; i < NUMBER_BLOCKS; i++)
            p.blocks[i].row = blocks[i].row + r;
        return p;
    }

    public Piece rotatedClockwise()
    {
        Piece p = new Piece(this);

        // Wraps past the last frame to 0, e.g. frame 3 of a four-frame piece goes to frame 0.
        int frame = rotationFrame + 1;
        if (frame == frames.length)
            frame = 0;

        for (int i = 0; i < NUMBER_BLOCKS; i++)
        {
            // The offset comes from the gap between the two frames, not from the frame's cell, so
            // earlier shifts are kept. T block 1 is at (4,3) in frame 0 and (4,2) in frame 1.
            // After shifting two columns right, it moves from (6,3) to (6,2).
            int c = frames[frame][i].column - frames[rotationFrame][i].column;
            int r = frames[frame][i].row - frames[rotationFrame][i].row;

            p.blocks[i].column += c;
            p.blocks[i].row += r;
        }

        // The copy's frame index moves forward with the same wrap, so the next rotation starts
        // from the frame its blocks now match.
        p.rotationFrame++;
        if (p.rotationFrame == frames.length)
            p.rotationFrame = 0;

        return p;
    }

    public Piece rotatedCounter()
    {
        Piece p = new Piece(this);

        // Steps back with a wrap, so frame 0 goes to the last frame, e.g. 3 for J or 1 for S.
        int frame = rotationFrame - 1;
        if (frame < 0)
            frame = frames.length - 1;

        for (int i = 0; i < NUMBER_BLOCKS; i++)
        {
            int c = frames[frame][i].column - frames[rotationFrame][i].column;
            int r = frames[frame][i].row - frames[rotationFrame][i].row;

            p.blocks[i].column += c;
            p.blocks[i].row += r;
        }

        p.rotationFrame--;
        if (p.rotationFrame < 0)
            p.rotationFrame = frames.length - 1;

        return p;
    }

    private void initialise(int t)
    {
        // Sets type, frame 0, the frame table, color and starting blocks for type t. The color
        // values come from Game.
        type = t;

        blocks = new Block[NUMBER_BLOCKS];
        rotationFrame = 0;

        switch (type)
        {
            case TYPE_I:
            {
                frames = FRAMES_I;
                color = Game.COLOR_AQUA;
                break;
            }

            case TYPE_J:
            {
                frames = FRAMES_J;
                color = Game.COLOR_BLUE;
                break;
            }

            case TYPE_L:
            {
                frames = FRAMES_L;
                color = Game.COLOR_ORANGE;
                break;
            }

            case TYPE_O:
            {
                frames = FRAMES_O;
                color = Game.COLOR_YELLOW;
                break;
            }

            case TYPE_S:
            {
                frames = FRAMES_S;
                color = Game.COLOR_GREEN;
                break;
            }

            case TYPE_T:
            {
                frames = FRAMES_T;
                color = Game.COLOR_PURPLE;
                break;
            }

            case TYPE_Z:
            {
                frames = FRAMES_Z;
                color = Game.COLOR_RED;
                break;
            }

            default:
            {
                frames = null;
            }
        }

        // Starts from frame 0's positions, using that array itself rather than a copy. Later moves
        // stay separate from it because each goes through the copying constructor first.
        blocks = frames[0];
    }
}
