import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet Main in MicroEmulator without a window, drives it with the
 * emulator's keys and commands, and reads what the screen shows from the
 * game's fields.
 */
public class GameTest {
  private Canvas game;
  private DisplayAccess display;

  /** Starts the MIDlet in a new emulator with an empty record store. */
  private void start() throws Exception {
    Headless.main(new String[] {"Main"});
    awaitGame();
  }

  /** Starts the MIDlet anew in the same emulator, as a user relaunching it. */
  private void relaunch() throws Exception {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    awaitGame();
  }

  private void awaitGame() throws Exception {
    // The game's classes come from the emulator's MIDlet class loader, so the canvas is matched by
    // class name; it must also differ from the previous canvas so a relaunch waits for the new
    // one.
    final Canvas old = game;
    await(() -> current() instanceof Canvas && current() != old
        && current().getClass().getName().equals("Game"));
    game = (Canvas) current();
    display = display();
    // Tests begin only once a piece exists and is falling.
    await(() -> get("fieldPiece") != null && (Boolean) get("pieceDropping"));
  }

  @After
  public void pauseLeftoverGame() throws Exception {
    if (game != null)
      call(game, "hideNotify");
  }

  private static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private static Displayable current() {
    return display().getCurrent();
  }

  private static void await(Callable<Boolean> condition) throws Exception {
    // Polls every 2 ms and fails after 15 seconds.
    long deadline = System.currentTimeMillis() + 15000;
    while (!condition.call()) {
      assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
      Thread.sleep(2);
    }
  }

  // ---- reflection on the classes the emulator's MIDlet class loader loaded

  private static Field field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private Object get(String name) throws Exception {
    return field(game, name).get(game);
  }

  private int getInt(String name) throws Exception {
    return (Integer) get(name);
  }

  private void set(String name, Object value) throws Exception {
    field(game, name).set(game, value);
  }

  private static Object call(Object o, String method, Object... args) throws Exception {
    // Picks the first public method with this name and argument count; argument types are not
    // compared.
    for (java.lang.reflect.Method m : o.getClass().getMethods())
      if (m.getName().equals(method) && m.getParameterCount() == args.length)
        return m.invoke(o, args);
    throw new NoSuchMethodException(method);
  }

  private Object newPiece(int type) throws Exception {
    // Loaded through the game's class loader so the object can be stored in the game's fields,
    // which expect that loader's Piece class.
    return game.getClass().getClassLoader().loadClass("Piece")
        .getConstructor(int.class).newInstance(type);
  }

  /** Blocks of a piece as {column, row} pairs, sorted. */
  private static int[][] blocks(Object piece) throws Exception {
    Object[] bs = (Object[]) field(piece, "blocks").get(piece);
    int[][] result = new int[bs.length][];
    for (int i = 0; i < bs.length; i++)
      result[i] = new int[] {field(bs[i], "column").getInt(bs[i]), field(bs[i], "row").getInt(bs[i])};
    // Sorted by column, then row: [0][0] is the leftmost column and [3][0] the rightmost.
    Arrays.sort(result, (a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);
    return result;
  }

  private int leftColumn() throws Exception {
    return blocks(get("fieldPiece"))[0][0];
  }

  private int frame() throws Exception {
    return (Integer) call(get("fieldPiece"), "getFrame");
  }

  private int[][] cells() throws Exception {
    return (int[][]) get("cells");
  }

  // ---- the host's input

  private int key(int gameAction) {
    return game.getKeyCode(gameAction);
  }

  /** Presses a key, holds it until the game shows the expected change, releases it. */
  private void hold(int gameAction, Callable<Boolean> until) throws Exception {
    display.keyPressed(key(gameAction));
    await(until);
    display.keyReleased(key(gameAction));
  }

  /** A key the menu may take without a visible change: pressed while the
   *  loop is stopped, so that the loop is seen to take it. */
  private void menuKey(int gameAction) throws Exception {
    // The key is pressed while the loop is stopped; keyPushed is then seen to hold it, and to
    // return to 0 once the resumed loop has taken it.
    pause();
    display.keyPressed(key(gameAction));
    await(() -> getInt("keyPushed") == key(gameAction));
    set("paused", false);
    await(() -> getInt("keyPushed") == 0);
    display.keyReleased(key(gameAction));
  }

  /** The command that Main added to the canvas. */
  private Command menuCommand() {
    return ((CommandUI) display.getCurrentUI().getCommandsUI().get(0)).getCommand();
  }

  private void runMenuCommand() throws Exception {
    display.commandAction(menuCommand(), game);
    await(() -> getInt("state") == State.MENU);
  }

  /** Stops the game loop as the host does when the canvas is hidden. */
  private void pause() throws Exception {
    call(game, "hideNotify");
    Thread.sleep(50); // lets a loop pass already under way finish
  }

  /** Lets the loop go on without the menu that showNotify brings up. */
  private void unpause() throws Exception {
    set("eventTime", System.currentTimeMillis());
    set("dropDistance", 0);
    set("paused", false);
  }

  // ---- one test a job

  @Test
  public void startShowsTheGameWithMenuAndAFallingPiece() throws Exception {
    start();
    assertEquals("Menu", menuCommand().getLabel());
    int type = (Integer) call(get("fieldPiece"), "getType");
    assertTrue("first piece is not S or Z", type != 4 && type != 6);
    int[] bag = ((int[]) get("pieceBag")).clone();
    Arrays.sort(bag);
    assertArrayEquals("the bag holds each piece once", new int[] {0, 1, 2, 3, 4, 5, 6}, bag);
    final int row = blocks(get("fieldPiece"))[0][1];
    await(() -> blocks(get("fieldPiece"))[0][1] > row);
  }

  @Test
  public void keysMoveAndRotateThePieceInsideTheWalls() throws Exception {
    start();
    pause();
    set("fieldPiece", newPiece(Piece.TYPE_T)); // pointing down, columns 3 to 5
    unpause();
    // The key is held only until the first change, and that change must be exactly one column.
    hold(Canvas.LEFT, () -> leftColumn() != 3);
    assertEquals(2, leftColumn());
    hold(Canvas.RIGHT, () -> leftColumn() != 2);
    assertEquals(3, leftColumn());
    display.keyPressed(key(Canvas.LEFT)); // held: the key repeats up to the wall
    await(() -> leftColumn() == 0);
    // The key is still held at the wall, so this checks that repeats stop at column 0.
    Thread.sleep(100);
    display.keyReleased(key(Canvas.LEFT));
    assertEquals(0, leftColumn());

    // UP turns clockwise (frame 0 to 1) and FIRE counterclockwise (1 to 0, then 0 to 3).
    hold(Canvas.UP, () -> frame() == 1);
    hold(Canvas.FIRE, () -> frame() == 0);
    hold(Canvas.FIRE, () -> frame() == 3);
    assertEquals(1, leftColumn()); // upright stem in column 1, nub in column 2
    hold(Canvas.LEFT, () -> leftColumn() == 0);
    // turning back to pointing down would put a block in column -1: kicked right
    hold(Canvas.UP, () -> frame() == 0);
    assertEquals(0, leftColumn());
    // The kicked piece spans columns 0 to 2.
    assertEquals(2, blocks(get("fieldPiece"))[3][0]);
  }

  @Test
  public void downDropsAndScoresThenFullRowsClearAndRaiseTheLevel() throws Exception {
    start();
    hold(Canvas.DOWN, () -> !(Boolean) get("pieceDropping")); // left alone it falls for some 19 s
    Object locked = get("fieldPiece");
    int color = (Integer) call(locked, "getColor");
    for (int[] b : blocks(locked))
      assertEquals(color, cells()[b[0]][b[1]]);
    // keyPushed returns to 0 once the loop has taken DOWN, and the drop's points are counted by
    // then.
    await(() -> getInt("keyPushed") == 0);
    assertTrue("DOWN adds points", getInt("score") > 0);

    await(() -> (Boolean) get("pieceDropping"));
    pause();
    int[][] cells = new int[Game.NUMBER_COLUMNS][Game.NUMBER_ROWS];
    // Rows 21 and 22 are full except column 9; the 7 above them marks where row 20 ends up.
    for (int c = 0; c < Game.NUMBER_COLUMNS - 1; c++)
      cells[c][21] = cells[c][22] = 1;
    cells[0][20] = 7;
    set("cells", cells);
    Object upright = call(call(newPiece(Piece.TYPE_I), "rotatedClockwise"), "shiftedDown", 17);
    for (int i = 0; i < 4; i++)
      upright = call(upright, "shiftedRight");
    set("fieldPiece", upright); // an upright I in column 9, rows 19 to 22, landed
    set("pieceLocking", true);
    set("eventInterval", 500L);
    set("score", 0);
    set("lines", 8);
    set("level", 2);
    set("levelSelect", 2);
    unpause();
    await(() -> getInt("lines") == 10);
    // Lines go from 8 to 10: two rows at level 2 give 200, and reaching 10 lines raises the level
    // to 3.
    assertEquals(100 * 2, getInt("score"));
    await(() -> cells()[0][22] == 7);
    assertEquals(0, cells()[1][22]);
    assertEquals(0, cells()[0][21]);
    assertEquals(0x009999, cells()[9][22]);
    assertEquals(0x009999, cells()[9][21]);
    assertEquals(0, cells()[9][20]);
    assertEquals(3, getInt("level"));
  }

  /** Fills the field but column 0 so that the next piece has no room. */
  private void blockTheField() throws Exception {
    pause();
    int[][] cells = new int[Game.NUMBER_COLUMNS][Game.NUMBER_ROWS];
    // Column 0 stays empty so that no row clears; rows 0 to 2 stay empty so that only the new
    // piece is blocked.
    for (int c = 1; c < Game.NUMBER_COLUMNS; c++)
      for (int r = 3; r < Game.NUMBER_ROWS; r++)
        cells[c][r] = 1;
    set("cells", cells);
    set("pieceDropping", false);
    unpause();
    await(() -> getInt("state") == State.OVER);
  }

  @Test
  public void aBlockedNewPieceEndsTheGameAndAKeyAfterTheAnimationStartsAnew() throws Exception {
    start();
    set("score", 500);
    blockTheField();
    // A press before the animation reaches NUMBER_ROWS is ignored, so this press must not start a
    // new game.
    display.keyPressed(key(Canvas.FIRE)); // during the animation: dropped
    await(() -> getInt("frame") == Game.NUMBER_ROWS);
    display.keyReleased(key(Canvas.FIRE));
    assertEquals(State.OVER, getInt("state"));
    hold(Canvas.FIRE, () -> getInt("state") == State.PLAYING);
    assertEquals(0, getInt("score"));
    for (int[] column : cells())
      for (int cell : column)
        assertEquals(0, cell);
  }

  @Test
  public void menuMovesWrapsSetsTheLevelResumesRestartsAndExits() throws Exception {
    start();
    runMenuCommand();
    assertEquals(0, getInt("menuChoice"));
    // DOWN wraps from the fourth entry to the first, and UP wraps from the first to the fourth.
    for (int choice : new int[] {1, 2, 3, 0}) {
      menuKey(Canvas.DOWN);
      assertEquals(choice, getInt("menuChoice"));
    }
    for (int choice : new int[] {3, 2}) {
      menuKey(Canvas.UP);
      assertEquals(choice, getInt("menuChoice"));
    }
    menuKey(Canvas.LEFT);
    assertEquals(1, getInt("levelSelect"));
    // Ten presses from 1 would give 11, so 10 is the highest level.
    for (int i = 0; i < 10; i++)
      menuKey(Canvas.RIGHT);
    assertEquals(10, getInt("levelSelect"));
    menuKey(Canvas.LEFT);
    assertEquals(9, getInt("levelSelect"));
    // Changing levelSelect also sets the current level.
    assertEquals(9, getInt("level"));
    menuKey(Canvas.FIRE); // on Level: stays in the menu
    assertEquals(State.MENU, getInt("state"));

    menuKey(Canvas.UP);
    menuKey(Canvas.UP);
    menuKey(Canvas.FIRE); // Resume
    assertEquals(State.PLAYING, getInt("state"));
    set("score", 77);
    runMenuCommand();
    menuKey(Canvas.DOWN);
    menuKey(Canvas.FIRE); // Restart
    assertEquals(State.PLAYING, getInt("state"));
    assertEquals(0, getInt("score"));
    assertEquals(9, getInt("level"));

    runMenuCommand();
    menuKey(Canvas.UP);
    // Exit is entry 3, reached by wrapping up from Resume.
    menuKey(Canvas.FIRE); // Exit
    await(() -> MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
  }

  @Test
  public void chosenLevelAndTopScoreAreReadBackByANewGame() throws Exception {
    start();
    runMenuCommand();
    menuKey(Canvas.DOWN);
    menuKey(Canvas.DOWN);
    menuKey(Canvas.RIGHT);
    menuKey(Canvas.RIGHT);
    menuKey(Canvas.UP);
    menuKey(Canvas.UP);
    menuKey(Canvas.FIRE);
    set("score", 4321);
    // Ending the game stores the chosen level and the top score for the relaunch to read.
    blockTheField();
    relaunch();
    assertEquals(3, getInt("levelSelect"));
    assertEquals(3, getInt("level"));
    assertEquals(4321, getInt("topScore"));
  }

  @Test
  public void hidingStopsTheLoopAndShowingBringsUpTheMenu() throws Exception {
    start();
    pause();
    int[][] before = blocks(get("fieldPiece"));
    set("eventTime", System.currentTimeMillis() - 5000); // overdue to fall five rows
    Thread.sleep(200);
    assertArrayEquals(before, blocks(get("fieldPiece")));
    call(game, "showNotify");
    assertEquals(State.MENU, getInt("state"));
    await(() -> !(Boolean) get("paused"));
  }
}
