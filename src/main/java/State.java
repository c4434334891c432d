/**
 * Represents a Tetris state machine element.
 */

class State
{
    /**
     * State codes; each must stay distinct because they are compared by value.
     */
    public static final int PLAYING = 0;
    public static final int OVER = 1;
    public static final int MENU = 2;
}
