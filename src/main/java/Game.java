import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Class which handles all the game logic and user interface.
 * Update/processing and paint provide main actions.
 * Uses a double buffered graphics.
 */
public class Game extends Canvas
  implements Runnable {
  
  public static final int
    // block and interface colors
    COLOR_WHITE  = 0xEEEEEE,
    COLOR_BLACK  = 0x000000,
    COLOR_ORANGE = 0x944400,
    COLOR_YELLOW = 0x99991C,
    COLOR_GRAY   = 0x555555,
    COLOR_PURPLE = 0x550099,
    COLOR_TEAL   = 0x006C6C,
    COLOR_AQUA   = 0x009999,
    COLOR_GREEN  = 0x099909,
    COLOR_BLUE   = 0x082C94,
    COLOR_RED    = 0x990066,
    
    // Other colors
    COLOR_FIELD  = 0x1A1A4D,
    COLOR_SHADOW = 0x101010,
    COLOR_WINDOW = 0xE7DFE7,
    
    // grid division of playing field
    NUMBER_COLUMNS = 10,
    NUMBER_ROWS = 23;
  
  
  // use getKeyCode() from Canvas class for these.
  private final int
    KEY_DOWN,
    KEY_FIRE,
    KEY_LEFT,
    KEY_RIGHT,
    KEY_UP;
  
  // finest event granularity in millis for the game engine
  private static final long
    LOCK_INTERVAL     = 500L,  // time to wait before locking piece in place after landing
    KEY_INTERVAL_MAX  = 250L,  // initial key delay period before key starts repeating
    KEY_INTERVAL_MIN  =   1L;  // granularity between repeated keys, on system time slice
  
  // Alignment constants
  private static final int
    TOP_LEFT  = Graphics.TOP | Graphics.LEFT,
    TOP_RIGHT = Graphics.TOP | Graphics.RIGHT;
  
  // menu choice integers
  private static final int
    MENU_RESUME  = 0,
    MENU_RESTART = 1,
    MENU_LEVEL   = 2,
    MENU_EXIT    = 3;
  
  // scoring
  private static final int
    MAX_SCORE = 999999;
  
  // screen drawing dimensions and fields.
  private final int
    WIDTH  = getWidth(),
    HEIGHT = getHeight(),
    CELL_WIDTH = (WIDTH < HEIGHT) ? WIDTH / 20 : HEIGHT / 20,
    
    FIELD_CENTER = WIDTH / 3,
    FIELD_WIDTH  = CELL_WIDTH * NUMBER_COLUMNS,
    FIELD_HEIGHT = CELL_WIDTH * (NUMBER_ROWS - 3),  // don't need to paint top 3 rows
    FIELD_TOP  = HEIGHT/2 - (FIELD_HEIGHT)/2 - CELL_WIDTH,
    FIELD_LEFT = FIELD_CENTER - (FIELD_WIDTH)/2,
    
    NEXTPIECE_TOP  = (FIELD_TOP + CELL_WIDTH * 16),
    NEXTPIECE_LEFT = (WIDTH - FIELD_LEFT - CELL_WIDTH * 7),
    
    FONT_SIZE = (WIDTH < 128) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
  private final Font
    FONT_MEDIUM = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
  /**
   * The window is five font lines tall: four choices plus half a line of margin at the top and
   * bottom.
   */
  private final int
    WINDOW_WIDTH   = 98,
    WINDOW_HEIGHT  = FONT_MEDIUM.getHeight() * 5,
    WINDOW_TOP     = HEIGHT/2 - (WINDOW_HEIGHT)/2 -1,
    WINDOW_LEFT    = WIDTH/2 - (WINDOW_WIDTH)/2;
  
  // instance fields
  private MIDlet midlet;
  
  private Image bufferImage;
  private Graphics bufferGraphics;
  private int[][] cells;
  private int score, lines, level, topScore, levelSelect;
  private boolean bonus;
  
  // bag piece system
  private int[] pieceBag;
  private int pieceBagAmount;
  
  private Piece fieldPiece, nextPiece, ghostPiece;
  
  private long eventTime, eventInterval;
  private int dropDistance;    // number of cell rows dropped during current cycle
  private int keyPushed;
  private long keyActionTime, keyInterval;
  
  // game state fields
  private boolean
    paintRequired, paintFieldRequired, paintScoreRequired, pieceDropping,
    pieceLocking, piecePlayable, pieceRotated, pieceCanKick, paused;
  private int menuChoice, state, frame;
  
  ///////////////////////////// Methods ///////////////////////////////////
  
  /** Constructs a new Game player.
   ** @param midlet The parent midlet to notify when exiting.
   */
  public Game (MIDlet midlet) {
    this.midlet = midlet;
    bufferImage = Image.createImage(WIDTH,HEIGHT);
    bufferGraphics  = bufferImage.getGraphics();
    
    cells = new int[NUMBER_COLUMNS][NUMBER_ROWS];
    
    // A missing score store starts the top score at 1000. A missing level store starts at level 1.
    if ((topScore = openRecord("topScore")) == 0) {
      topScore = 1000;
    }
    if ((levelSelect = openRecord("levelSelect")) == 0) {
      levelSelect = 1;
    }
    
    // LCDUI 'Game API' constants for key events
    KEY_DOWN  = getKeyCode(DOWN);
    KEY_FIRE  = getKeyCode(FIRE);
    KEY_LEFT  = getKeyCode(LEFT);
    KEY_RIGHT = getKeyCode(RIGHT);
    KEY_UP    = getKeyCode(UP);
    
    score = 0;
    lines = 0;
    level = levelSelect;
    bonus = false;
    
    eventTime     = System.currentTimeMillis();
    // The first piece is spawned LOCK_INTERVAL after start, because no piece is dropping yet.
    eventInterval = LOCK_INTERVAL;
    keyActionTime = 0L;
    keyInterval = 0L;
    dropDistance = 0;
    
    // initialize game state flags
    paintRequired       = true;
    paintFieldRequired  = true;
    paintScoreRequired  = true;
    pieceDropping       = false;
    pieceLocking        = true;
    piecePlayable       = true;
    pieceRotated        = false;
    pieceCanKick        = true;
    paused          = false;
    menuChoice      = MENU_RESUME;
    state           = State.PLAYING;
    frame           = 0;
    
    pieceBag = new int[Piece.NUMBER_TYPES];
    pieceBagAmount = 0;
    nextPiece = generatedStartPiece();
    
    // The loop thread is started last, so it only sees fully initialized fields.
    new Thread(this).start();
  }
  
  /** LCDUI key press event. */
  public void keyPressed (int key) {
    // release any previously pressed key
    keyReleased(keyPushed);
    // remember new key
    keyPushed = key;
  }
  
  /** LCDUI key release event. */
  public void keyReleased (int key) {
    if (key == keyPushed) {
      keyPushed = 0;
      keyActionTime = 0;
      keyInterval = 0;
      if (pieceDropping) {
        // Rotation is re-armed only while a piece is falling. During the lock pause the next piece
        // turns once per press until spawn.
        pieceRotated = false;
      }
    }
  }
  
  /**  LCDUI method to paint screen */
  public void paint (Graphics g) {
    switch (state) {
      case State.PLAYING:
        paintPlay(g);
        break;
      
      case State.OVER:
        paintOver(g);
        break;
      
      case State.MENU:
        paintMenu(g);
        break;
    }
  }
  
  /** Runnable implementation; the game loop.
   **/
  public void run () {
    while (true) {
      // While hidden, input, updates and painting all stop. The thread keeps sleeping 1 ms per
      // pass.
      if (!paused) {
        processInput();
        update();
        if (paintRequired) {
          repaint();
          serviceRepaints();
          paintRequired = false;
        }
      }
      try {
        Thread.sleep(1L);
      } catch (InterruptedException ie){}
    }
  }
  
  /**  Notification that the canvas is hidden. Pauses the game loop.
   */
  public void hideNotify () {
    paused = true;
  }
  
  /**  Notification to MIDlet that it resumes, or will be started
   **/
  public void showNotify () {
    // Coming back from hidden always opens the menu, so play does not resume without the player.
    if (paused)
      enterMenu();
    paused = false;
  }
  
  /** Puts game in menu screen.  **/
  public void enterMenu () {
    state = State.MENU;
    menuChoice = MENU_RESUME;
  }
  
  /**  State dependant update method.
   */
  private void update () {
    switch (state) {
      case State.PLAYING:
        updatePlay();
        break;
      
      case State.OVER:
        updateOver();
        break;
      
      case State.MENU:
        updateMenu();
        break;
    }
  }
  
  /** Updates game piece positions on screen, and fields after eventInterval
   ** has elapsed.
   */
  private void updatePlay () {
    long time = System.currentTimeMillis()-eventTime;
    if (time >= eventInterval) {
      int numberCompletedRows;
      eventInterval = 0;
      
      if (pieceDropping) {
        if (piecePlayable) {
          if (pieceLocking) {
            lockPiece();
          }
          else {
            dropPiece(time);
          }
        }
        else {
          // The overlapping piece is still written into cells, so the game over animation shows
          // it.
          state = State.OVER;
          frame = 0;
          lockPiece();
          // top score can be saved here
          saveRecord("topScore",topScore);
        }
      }
      else {
        // This branch runs LOCK_INTERVAL after lockPiece. During that pause paintCompletedRows
        // shows the full rows in white. Only then are the rows removed and the next piece spawned.
        numberCompletedRows = numberCompletedRows();
        if (numberCompletedRows > 0) {
          deleteCompletedRows();
          // lines was already raised in lockPiece. Level rises by one every 10 lines above the
          // selected start level, capped at 10.
          level = levelSelect + lines / 10;	// level increase with lines
          if (level > 10)
            level = 10;
          // bonus records whether this clear was 4 rows, for lockPiece to use on the next lock.
          if (numberCompletedRows ==4)
            bonus = true;
          else
            bonus = false;
          paintFieldRequired = true;
        }
        createPiece();
        updateGhost();
        nextPiece = generatedPiece();
        dropPiece(0);
        pieceDropping = true;
        pieceLocking = fieldPieceLanded();
        // A freshly spawned piece that overlaps locked cells is not playable. The next timed event
        // turns this into game over.
        piecePlayable = pieceValid(fieldPiece);
        pieceCanKick = true;
        paintRequired = true;
        paintScoreRequired = true;
      }
    }
  }
  
  /** Updates game over display.
   */
  private void updateOver () {
    long t = System.currentTimeMillis();
    // frame advances every eventInterval, which paintOver sets to 50 ms, and stops at NUMBER_ROWS.
    // Keys pressed during the animation are discarded, so only a press after it ends can restart.
    if (t - eventTime >= eventInterval && frame < NUMBER_ROWS) {
      frame++;
      keyPushed = 0;
      paintRequired = true;
      eventTime = t;
    }
  }
  
  private void updateMenu () {
    paintRequired = true;
  }
  
  private void processInput () {
    switch (state) {
      case State.PLAYING:
        processPlayInput();
        break;
      
      case State.OVER:
        processOverInput();
        break;
      
      case State.MENU:
        processMenuInput();
        break;
    }
  }
  
  /**  Process user input during game play mode. Key events modify only one
   * game action at a time.
   */
  private void processPlayInput () {
    if (piecePlayable == false)
      return;
    
    long time = System.currentTimeMillis();
    if (time - keyActionTime >= keyInterval) {
      if (keyPushed == KEY_LEFT) {
        if (pieceDropping) {
          shiftPieceLeft();
          updateGhost();
        }
        keyActionTime = time;
        // The first action on a key waits KEY_INTERVAL_MAX (250 ms) before repeating. After that
        // it repeats every KEY_INTERVAL_MIN. keyReleased sets the interval back to 0.
        updateKeyInterval();
      }
      if (keyPushed == KEY_RIGHT) {
        if (pieceDropping) {
          shiftPieceRight();
          updateGhost();
        }
        keyActionTime = time;
        updateKeyInterval();
      }
      if (keyPushed == KEY_DOWN) {
        if (pieceDropping) {
          // Soft drop pushes the cycle start back by one level interval, so the next dropPiece
          // sees one more row of elapsed fall. At level 2 (500 ms), holding down for 3 repeats
          // adds 1500 ms. Each repeat adds level to the score. At level 10 the interval is 0, so
          // only the score changes.
          eventTime -= getLevelInterval();
          // A zero interval makes the next updatePlay run at once, instead of waiting out a lock
          // delay.
          eventInterval = 0;
          score += level;
          keyActionTime = time;
          keyInterval = KEY_INTERVAL_MIN;
        }
      }
      // pieceRotated allows one rotation per key press. It is cleared on release or on lock, so
      // holding the key does not keep spinning the piece.
      if (keyPushed == KEY_UP && !pieceRotated) {
        if (pieceDropping) {
          rotatePieceClockwise();
          updateGhost();
        } else {
          // Between lock and spawn the next piece can be turned. Resetting eventTime restarts the
          // lock delay, which postpones the spawn.
          nextPiece = nextPiece.rotatedClockwise();
          eventTime = time;
        }
        pieceRotated = true;
      }
      if (keyPushed == KEY_FIRE && !pieceRotated) {
        if (pieceDropping) {
          rotatePieceCounter();
          updateGhost();
        } else {
          nextPiece = nextPiece.rotatedCounter();
          eventTime = time;
        }
        pieceRotated = true;
      }
    }
  }
  
  /** Processes user input when state is game over.
   */
  private void processOverInput () {
    if (keyPushed != 0 && frame == NUMBER_ROWS) {
      restart();
    }
  }
  
  /** Processes user input when in menu mode.
   */
  private void processMenuInput () {
    if (menuChoice == MENU_LEVEL) {
      boolean change = false;
      if (keyPushed == KEY_LEFT) {
        if (levelSelect > 1) {
          levelSelect--;
          change = true;
        }
      }
      if (keyPushed == KEY_RIGHT) {
        if (levelSelect < 10) {
          levelSelect++;
          change = true;
        }
      }
      // The new start level is saved at once and applied to the running game.
      if (change) {
        saveRecord("levelSelect",levelSelect);
        level = levelSelect + lines / 10;
        if (level > 10)
          level = 10;
      }
    }
    if (keyPushed == KEY_DOWN) {
      switch (menuChoice) {
        case MENU_RESUME:
          menuChoice = MENU_RESTART;
          break;
        
        case MENU_RESTART:
          menuChoice = MENU_LEVEL;
          break;
        
        case MENU_LEVEL:
          menuChoice = MENU_EXIT;
          break;
        
        case MENU_EXIT:
          menuChoice = MENU_RESUME;
          break;
      }
    }
    if (keyPushed == KEY_UP) {
      switch (menuChoice) {
        case MENU_RESUME:
          menuChoice = MENU_EXIT;
          break;
        
        case MENU_RESTART:
          menuChoice = MENU_RESUME;
          break;
        
        case MENU_LEVEL:
          menuChoice = MENU_RESTART;
          break;
        
        case MENU_EXIT:
          menuChoice = MENU_LEVEL;
          break;
      }
    }
    if (keyPushed == KEY_FIRE) {
      switch (menuChoice) {
        case MENU_RESUME:
          resume();
          break;
        
        case MENU_RESTART:
          restart();
          break;
        
        case MENU_EXIT:
          midlet.notifyDestroyed();
          break;
      }
    }
    // The key is consumed on every pass, so a held key acts only once in the menu.
    keyPushed = 0;
    paintRequired = true;
    paintFieldRequired = true;
    paintScoreRequired = true;
  }
  
  /** Usually called after a key action, sets the delay
   ** period before a key repeats itself.
   */
  private void updateKeyInterval () {
    if (keyInterval == 0) {
      keyInterval = KEY_INTERVAL_MAX;
    } else {
      keyInterval = KEY_INTERVAL_MIN;
    }
  }
  
  /** Shifts fieldPiece left by one cell width unit.
   ** Valid space for piece is verified before moving piece.
   */
  private void shiftPieceLeft () {
    Piece shiftPiece = fieldPiece.shiftedLeft();
    if (pieceValid(shiftPiece)) {
      setFieldPiece(shiftPiece);
    }
  }
  
  /** Shifts fieldPiece right by one cell width at a time.
   */
  private void shiftPieceRight () {
    Piece shiftPiece = fieldPiece.shiftedRight();
    if (pieceValid(shiftPiece)) {
      setFieldPiece(shiftPiece);
    }
  }
  
  /** Forces shift down of fieldPiece.
   */
  private void shiftPieceDown () {
    Piece shiftPiece = fieldPiece.shiftedDown(1);
    if (pieceValid(shiftPiece)) {
      setFieldPiece(shiftPiece);
    }
  }
  
  /** Rotates fieldPiece clockwise, kicking it off walls when it is blocked.
   */
  private void rotatePieceClockwise() {
    Piece rotPiece  = fieldPiece.rotatedClockwise();
    Piece leftPiece = rotPiece.shiftedLeft();
    Piece rightPiece= rotPiece.shiftedRight();
    Piece iPiece    = rotPiece.shiftedDown(-2); // used for the I piece
    int pieceType   = rotPiece.getType();       // kick rules based on rotated type
    
    if (pieceValid(rotPiece)) {
      setFieldPiece(rotPiece);
    }
    else if (pieceValid(rightPiece) && pieceLeftViolation(rotPiece)) {
      setFieldPiece(rightPiece);
    }
    else if (pieceValid(leftPiece) && pieceRightViolation(rotPiece)) {
      setFieldPiece(leftPiece);
    }
    else if (pieceType == Piece.TYPE_I && pieceCanKick) {
      int rotFrame = rotPiece.getFrame();
      if (rotFrame == 1 || rotFrame == 3) {
        // try the raised piece shifted to either side
        Piece leftIPiece  = iPiece.shiftedLeft();
        Piece rightIPiece = iPiece.shiftedRight();
        if (pieceValid(rightIPiece)) {
          setFieldPiece(rightIPiece);
          pieceCanKick = false;
        }
        else if (pieceValid(leftIPiece)) {
          setFieldPiece(leftIPiece);
          pieceCanKick = false;
        }
      }
    }
  }
  
  private void rotatePieceCounter() {
    Piece rotPiece  = fieldPiece.rotatedCounter();
    Piece leftPiece = rotPiece.shiftedLeft();
    Piece rightPiece= rotPiece.shiftedRight();
    Piece iPiece    = rotPiece.shiftedDown(-2); // used for the I piece
    int pieceType   = rotPiece.getType();       // kick rules based on rotated type
    
    if (pieceValid(rotPiece)) {
      setFieldPiece(rotPiece);
    }
    else if (pieceValid(leftPiece) && pieceRightViolation(rotPiece)) {
      setFieldPiece(leftPiece);
    }
    else if (pieceValid(rightPiece) && pieceLeftViolation(rotPiece)) {
      setFieldPiece(rightPiece);
    }
    else if (pieceType == Piece.TYPE_I && pieceCanKick) {
      int rotFrame = rotPiece.getFrame();
      if (rotFrame == 1 || rotFrame == 3) {
        // try the raised piece shifted to either side
        Piece leftIPiece  = iPiece.shiftedLeft();
        Piece rightIPiece = iPiece.shiftedRight();
        if (pieceValid(leftIPiece)) {
          setFieldPiece(leftIPiece);
          pieceCanKick = false;
        }
        else if (pieceValid(rightIPiece)) {
          setFieldPiece(rightIPiece);
          pieceCanKick = false;
        }
      }
    }
  }
  
  /** Sets the fieldPiece animated object and handles related state conditions.
   */
  private void setFieldPiece (Piece p) {
    fieldPiece = p;
    // Every accepted move or rotation of a landed piece restarts the LOCK_INTERVAL timer, so a
    // piece that keeps moving along the floor delays its own lock. Leaving the floor clears the
    // lock and restarts gravity from now.
    if (fieldPieceLanded()) {
      pieceLocking = true;
      eventTime = System.currentTimeMillis();
      eventInterval = LOCK_INTERVAL;
      dropDistance = 0;
    } else if (pieceLocking) {
      pieceLocking = false;
      eventTime = System.currentTimeMillis();
      eventInterval = 0;
      dropDistance = 0;
    }
    paintRequired = true;
  }
  
  /** Leaves the menu and continues the game, or returns to the game over
   ** screen when no piece is playable.
   */
  private void resume () {
    eventTime = System.currentTimeMillis();
    dropDistance = 0;
    // Passing the current piece again re-checks whether it is landed. This restarts either the
    // lock delay or gravity from now, so time spent in the menu is not counted.
    setFieldPiece(fieldPiece);
    paintRequired = true;
    paintScoreRequired = true;
    paintFieldRequired = true;
    if (piecePlayable) {
      state = State.PLAYING;
    }
    else {
      state = State.OVER;
      // A game that was already over returns straight to the final status screen, skipping the
      // animation.
      frame = NUMBER_ROWS;
    }
  }
  
  /** Restarts current game.
   */
  private void restart () {
    state = State.PLAYING;
    
    cells = new int[NUMBER_COLUMNS][NUMBER_ROWS];
    
    score = 0;
    lines = 0;
    level = levelSelect;
    bonus = false;
    
    eventTime     = System.currentTimeMillis();
    eventInterval = LOCK_INTERVAL;
    keyActionTime = 0L;
    keyInterval = 0L;
    dropDistance = 0;
    
    pieceDropping       = false;
    pieceLocking        = true;
    piecePlayable       = true;
    pieceRotated        = false;
    pieceCanKick        = true;
    paintRequired       = true;
    paintFieldRequired  = true;
    paintScoreRequired  = true;
    
    pieceBagAmount = 0;
    nextPiece = generatedStartPiece();
  }
  
  /** Lock current field piece into place and update related/dependant fields.
   */
  private void lockPiece () {
    int numberCompletedRows, points;
    pieceLocking = false;
    pieceDropping = false;
    pieceRotated = false;
    writeToField(fieldPiece);
    numberCompletedRows = numberCompletedRows();
    // Points scale with level: 2 rows at level 5 give 100 * 5 = 500. bonus still holds the
    // previous clear here, because updatePlay sets it only after the lock delay. So two 4-row
    // clears in a row at level 3 give 1200 * 3 * 2 = 7200.
    points = points(numberCompletedRows) * level;
    // bonus
    if (numberCompletedRows == 4 && bonus == true)
      points *= 2;
    lines += numberCompletedRows;
    score += points;
    // The score is capped at MAX_SCORE so it fits the score display.
    if (score >MAX_SCORE)
      score = MAX_SCORE;
    if (score > topScore)
      topScore = score;
    eventTime = System.currentTimeMillis();
    dropDistance = 0;
    eventInterval = LOCK_INTERVAL;
    // Setting the interval to KEY_INTERVAL_MIN lets a key still held after the lock keep repeating
    // fast onto the next piece.
    keyInterval = KEY_INTERVAL_MIN;
    paintRequired = true;
    paintScoreRequired = true;
  }
  
  /** Prepares a new piece for game use from nextPiece.
   */
  private void createPiece () {
    fieldPiece = new Piece(nextPiece);
    eventTime = System.currentTimeMillis();
    dropDistance = 0;
    setFieldPiece(fieldPiece);
  }
  
  /** Drops fieldPiece with respect to currentTime to keep gravity
   * consistant. Run only during gameplay.
   */
  private void dropPiece (long currentTime) {
    int falldistance,r,d;
    falldistance = NUMBER_ROWS; // one full column
    r = getLevelInterval();
    // falldistance is the total number of rows the piece should have fallen since eventTime.
    // Example: level 2 (500 ms), 1300 ms elapsed gives 2 rows. With an interval of 0 (level 10, or
    // any level outside 1..9 here) it stays NUMBER_ROWS, so the piece falls straight to its
    // landing row.
    if (r > 0)
      falldistance = ((int) currentTime) / r;
    r = landDistance(fieldPiece);
    // dropDistance holds the rows already dropped in this cycle, so d is only the increment. Both
    // must be reset together with eventTime, or d goes negative or repeats rows.
    d = falldistance - dropDistance;
    if (d > r)  // stops dropping when landed
      d = r;
    if (d > 0) {
      setFieldPiece(fieldPiece.shiftedDown(d));
      dropDistance += d;
    }
  }
  
  private void updateGhost() {
    int falldistance = landDistance(fieldPiece);
    ghostPiece = fieldPiece.shiftedDown(falldistance);
  }
  
  /** Writes piece's cells into static play field.
   **/
  private void writeToField (Piece p) {
    for (int i = 0; i < Piece.NUMBER_BLOCKS; i++) {
      Block b = p.getBlock(i);
      int x = b.column;
      int y = b.row;
      cells[x][y] = p.getColor();
    }
  }
  
  /** Checks all cells and clears lines of cells if complete
   * Only run if new pieces have locked in place
   */
  private void deleteCompletedRows () {
    // Rows are scanned top to bottom. Deleting row i moves row i-1, already found incomplete, into
    // it, so skipping over the shifted row is harmless, and any number of full rows is cleared in
    // one pass.
    for (int i = 3; i < NUMBER_ROWS; i++) {
      if (completedRow(i)) {
        deleteRow(i);
      }
    }
  }
  
  /** Deletes a full cell row by shifting down all rows above into place.
   */
  private void deleteRow (int row) {
    for (int i = row; i > 0; i--) {
      for (int x = 0; x < NUMBER_COLUMNS; x++) {
        // Rows above the cleared one move down by one. Row 0 keeps its contents.
        cells[x][i] = cells[x][i-1];
      }
    }
  }
  
  /** Paint current state of game field and piece animations. Uses backbuffer to
   * first paint background, playing field contents, score box, and then
   * paints animated squares last.
   */
  private void paintPlay(Graphics graphic) {
    if (paintFieldRequired) {
      paintBackground();
      paintField();
      paintFieldContents();
      paintFieldRequired = false;
      // A full repaint restarts the timed interval, so time spent repainting does not count toward
      // drop or lock.
      eventTime = System.currentTimeMillis();
    }
    if (paintScoreRequired) {
      paintScoreBackground();
      paintScore();
      paintNextPiece();
      paintScoreRequired = false;
    }
    if (pieceDropping == true) {
      // paint shadow when level 1, before fieldPiece
      if (level==1) {
        // The ghost is painted before the piece so the piece covers any cells where the two
        // overlap.
        paintPieceArea(ghostPiece,0x444444);
      }
      paintFieldPiece();
    }
    else if (pieceLocking == false) { // piece has just locked in place
      paintLockedFieldPiece();
      paintCompletedRows();
    }
    // Only the falling piece and ghost change between frames. After the swap they are painted over
    // with the field color in the back buffer, so the next frame can draw them at their new
    // position without repainting the whole field.
    swapBuffers(graphic);
    // clear any previous fieldPiece by painting over in background color
    if (pieceDropping == true) {
      // clear shadow when level 1
      if (level==1) {
        paintPieceArea(ghostPiece,COLOR_FIELD);
      }
      // clear fieldPiece
      if (piecePlayable == true) {
        // An unplayable piece is left in the buffer, so it stays visible on the game over screen.
        paintPieceArea(fieldPiece,COLOR_FIELD);
      }
    }
  }
  
  /** Paints house blocks going into game over state.
   */
  private void paintOver (Graphics g) {
    eventInterval = 50L;
    // Each frame reveals one row, from the bottom (frame 1, row 22) up to row 0 (frame 23). The
    // row below is cleared only inside the walls, so the blocks appear to drop away.
    int y = NUMBER_ROWS - frame;
    if (y < NUMBER_ROWS) {
      int drawY = fieldPositionY(y);
      for (int x = 0; x < NUMBER_COLUMNS; x++) {
        int drawX = fieldPositionX(x);
        int color = cells[x][y];
        if (y>2 && color > 0) {
          paintDropBlockAt(drawX,drawY,color);
        }
        // only clear inside walls
        if (y > 1 && y < NUMBER_ROWS-1) {
          paintSquareAt(drawX,drawY+CELL_WIDTH,COLOR_FIELD);
        }
      }
    }
    if (frame == NUMBER_ROWS) {
      paintStatus();
    }
    swapBuffers(g);
  }
  
  private void paintMenu (Graphics g) {
    if (piecePlayable == true) {
      // draw over old playField in framebuffer
      paintFieldPiece();
    }
    paintWindow();
    paintChoices();
    swapBuffers(g);
  }
  
  /**************** Specific draw methods *********************************/
  
  private void paintBackground () {
    bufferGraphics.setColor(getLevelColor());
    bufferGraphics.fillRect(0,0,WIDTH,HEIGHT);
  }
  
  /** Paints main play field and its outline.
   */
  private void paintField () {
    bufferGraphics.setColor(COLOR_FIELD);
    bufferGraphics.fillRect(FIELD_LEFT,FIELD_TOP+CELL_WIDTH,FIELD_WIDTH,FIELD_HEIGHT);
    bufferGraphics.setColor(COLOR_TEAL);
    bufferGraphics.drawRect(FIELD_LEFT - 1, FIELD_TOP - 1 + CELL_WIDTH, FIELD_WIDTH + 1, FIELD_HEIGHT + 1);
  }
  
  /** Paints main playing field cell contents.
   */
  private void paintFieldContents () {
    for (int i = 0; i < NUMBER_COLUMNS; i++) {
      for (int j = 3; j < NUMBER_ROWS; j++) {
        paintFieldCell(i,j);
      }
    }
  }
  
  /** Paints one box of the playing field if it is occupied.
   */
  private void paintFieldCell (int x, int y) {
    int color = cells[x][y];
    if (color > 0) {
      paintBlockAt(fieldPositionX(x),fieldPositionY(y),color);
    }
  }
  
  /** Paints only the rotating, dropping field piece.
   */
  private void paintFieldPiece () {
    Block b;
    int x, y, color;
    int drawX, drawY;
    color = fieldPiece.getColor();
    for (int i = 0; i < Piece.NUMBER_BLOCKS; i++) {
      b = fieldPiece.getBlock(i);
      x = b.column;
      y = b.row;
      if (y > 2) {
        drawX = fieldPositionX(x);
        drawY = fieldPositionY(y);
        paintDropBlockAt(drawX,drawY,color);
      }
    }
  }
  
  private void paintLockedFieldPiece () {
    Block b;
    int x, y, color;
    int drawX, drawY;
    color = fieldPiece.getColor();
    for (int i = 0; i < Piece.NUMBER_BLOCKS; i++) {
      b = fieldPiece.getBlock(i);
      x = b.column;
      y = b.row;
      if (y > 2) {
        drawX = fieldPositionX(x);
        drawY = fieldPositionY(y);
        paintBlockAt(drawX,drawY,color);
      }
    }
  }
  
  /** Paints a single color over the area of a piece, block by block.
   */
  private void paintPieceArea (Piece p, int color) {
    Block b;
    int x, y;
    int drawX, drawY;
    for (int i = 0; i < Piece.NUMBER_BLOCKS; i++) {
      b = p.getBlock(i);
      x = b.column;
      y = b.row;
      if (y > 2) {
        drawX = fieldPositionX(x);
        drawY = fieldPositionY(y);
        paintSquareAt(drawX,drawY,color);
      }
    }
  }
  
  /** Nextpiece is drawn inside the score area, below the "Next" label.
   */
  private void paintNextPiece () {
    Block b;
    int x, y, color;
    int drawX, drawY;
    color = nextPiece.getColor();
    for (int i = 0; i < Piece.NUMBER_BLOCKS; i++) {
      b = nextPiece.getBlock(i);
      x = b.column;
      y = b.row;
      drawX = infoPositionX(x);
      drawY = infoPositionY(y);
      paintDropBlockAt(drawX,drawY,color);
    }
  }
  
  /** Paints over all completed rows.
   */
  private void paintCompletedRows () {
    Graphics g = bufferGraphics;
    // Only rows holding the just-locked piece can have become complete, so only those are checked.
    // A row shared by several blocks is filled more than once.
    for (int i = 0; i < Piece.NUMBER_BLOCKS; i++) {
      Block b = fieldPiece.getBlock(i);
      int y = b.row;
      if (completedRow(y)) {
        int drawX = fieldPositionX(0);
        int drawY = fieldPositionY(y);
        g.setColor(COLOR_WHITE);
        g.fillRect(drawX,drawY,FIELD_WIDTH,CELL_WIDTH);
      }
    }
  }
  
  /**  Generic block graphic.
   */
  private void paintBlockAt (int x, int y, int color) {
    Graphics g = bufferGraphics;
    g.setColor(color);
    g.fillRect(x,y,CELL_WIDTH,CELL_WIDTH);
    int shadow = CELL_WIDTH-2;
    // Adding 0x555555 raises each color channel by 0x55. For channels up to 0xAA there is no carry
    // into the next channel: 0x990066 becomes 0xEE55BB.
    g.setColor(color+COLOR_GRAY);
    g.drawLine(x,y,x+shadow,y);
    g.drawLine(x,y,x,y+shadow);
  }
  
  /** Drop block includes a shadow, for rotating, falling blocks.
   */
  private void paintDropBlockAt (int x, int y, int color) {
    Graphics g = bufferGraphics;
    g.setColor(color+COLOR_GRAY);
    g.fillRect(x,y,CELL_WIDTH,CELL_WIDTH);
    int shadow = CELL_WIDTH-2;
    g.setColor(color);
    g.drawLine(x,y,x+shadow,y);
    g.drawLine(x,y,x,y+shadow);
  }
  
  /** Generic piece square without shadow border.
   */
  private void paintSquareAt (int x, int y, int color) {
    Graphics g = bufferGraphics;
    g.setColor(color);
    g.fillRect(x,y,CELL_WIDTH,CELL_WIDTH);
  }
  
  /** Paints menu choices, in bold letters, centered on display, and drawn
   ** only in menu screen.
   */
  private void paintChoices() {
    Graphics g = bufferGraphics;
    Font f = FONT_MEDIUM;
    g.setFont(f);
    int h = f.getHeight();
    int x = WIDTH/2;
    int y = WINDOW_TOP + h/2;
    String s;
    
    g.setColor(COLOR_GRAY);
    if (menuChoice == MENU_RESUME)
      g.setColor(COLOR_RED);
    g.drawString("Resume", x, y, Graphics.TOP|Graphics.HCENTER);
    g.setColor(COLOR_GRAY);
    if (menuChoice == MENU_RESTART)
      g.setColor(COLOR_RED);
    g.drawString("Restart", x, y + 1*h, Graphics.TOP|Graphics.HCENTER);
    s = "Level";
    g.setColor(COLOR_GRAY);
    if (menuChoice == MENU_LEVEL) {
      g.setColor(COLOR_RED);
      s += " " + levelSelect;
    }
    g.drawString(s, x, y + 2*h, Graphics.TOP|Graphics.HCENTER);
    g.setColor(COLOR_GRAY);
    if (menuChoice == MENU_EXIT)
      g.setColor(COLOR_RED);
    g.drawString("Exit", x, y + 3*h, Graphics.TOP|Graphics.HCENTER);
  }
  
  /** Paints scoring and status text outside main game area.
   */
  private void paintScore() {
    Graphics g = bufferGraphics;
    int x = WIDTH - FIELD_LEFT;
    int y = FIELD_TOP + CELL_WIDTH;
    int dy = 6*CELL_WIDTH;
    Font f = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,FONT_SIZE);
    
    g.setFont(f);
    int h = f.getHeight();
    g.setColor(0xDD00AA);
    g.drawString("Score", x, y, TOP_RIGHT);
    g.drawString(score + "", x, y + h, TOP_RIGHT);
    // The lines count is shown only on screens at least 100 pixels tall.
    if (HEIGHT >= 100) {
      g.setColor(0x9900DD);
      g.drawString("Lines", x, y + dy, TOP_RIGHT);
      g.drawString(lines + "", x, y + dy + h, TOP_RIGHT);
    }
    y = NEXTPIECE_TOP - h;
    g.setColor(0x777777);
    g.drawString("Next", x, y, TOP_RIGHT);
  }
  
  private void paintStatus() {
    Graphics g = bufferGraphics;
    paintBackground();
    paintField();
    paintScoreBackground();
    paintScore();
    paintNextPiece();
    
    Font f = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    g.setFont(f);
    int h = f.getHeight();
    int color = fieldPiece.getColor();
    int x = FIELD_LEFT + FIELD_WIDTH/2;
    int y = FIELD_TOP + 6 * CELL_WIDTH;
    
    String s;
    s = "Grade: " + getGrade();
    g.setColor(color);
    g.drawString(s, x, y, Graphics.TOP|Graphics.HCENTER);
    g.setColor(color + COLOR_GRAY);
    g.drawString(s, x+1, y+1, Graphics.TOP|Graphics.HCENTER);
    y += h;
    g.setColor(COLOR_WHITE);
    g.drawString("Top: " + topScore, x, y, Graphics.TOP|Graphics.HCENTER);
  }
  
  private void paintScoreBackground() {
    Graphics g = bufferGraphics;
    int x = FIELD_LEFT + FIELD_WIDTH+1;
    int y = 0;
    int w = WIDTH-x;
    int h = HEIGHT;
    
    g.setColor(getLevelColor());
    g.fillRect(x,y,w,h);
  }
  
  /** Paints menu-mode black bordered window with a shadow.
   */
  private void paintWindow() {
    Graphics g = bufferGraphics;
    int x = WINDOW_LEFT;
    int y = WINDOW_TOP;
    int w = WINDOW_WIDTH;
    int h = WINDOW_HEIGHT;
    
    g.setColor(COLOR_WINDOW);
    g.fillRect(x,y,w,h);
    g.setColor(COLOR_BLACK);
    g.drawRect(x,y,w,h);
    g.setColor(COLOR_SHADOW);
    g.drawLine(x+1,y+h+1,x+w+1,y+h+1);
    g.drawLine(x+w+1,y+1,x+w+1,y+h+1);
  }
  
  private void swapBuffers (Graphics g) {
    g.drawImage(bufferImage,0,0,TOP_LEFT);
  }
  
  /***** Domain methods *****/
  
  /** Number of rows completed, usually 0-4 and updated after cells modified.
   */
  private int numberCompletedRows() {
    int count = 0;
    for (int i = 3; i < NUMBER_ROWS; i++) {
      if (completedRow(i))
        count++;
    }
    return count;
  }
  
  /** Used for drawing the game, Translates from array number to screen pixel
   ** offset.
   **/
  private int fieldPositionX(int i) {
    return FIELD_LEFT + i * CELL_WIDTH;
  }
  
  private int fieldPositionY(int i) {
    // Rows 0 to 2 are hidden spawn rows. Row 3 is drawn at FIELD_TOP + CELL_WIDTH, where the field
    // fill starts. Example: a 240x320 screen gives CELL_WIDTH 12, FIELD_HEIGHT 240 and FIELD_TOP
    // 28, so rows 3..22 cover y 40..279.
    return FIELD_TOP + (i-2) * CELL_WIDTH;
  }
  
  /** Conversions for drawing the next piece.
   */
  private int infoPositionX(int i) {
    return NEXTPIECE_LEFT + i * CELL_WIDTH;
  }
  
  private int infoPositionY(int i) {
    return NEXTPIECE_TOP + i * CELL_WIDTH;
  }
  
  /** Number of rows the piece can fall before landing.
   */
  private int landDistance(Piece p) {
    int result, distanceMin;
    Block b;
    int x, y;
    distanceMin = NUMBER_ROWS;	// max height of 1 column
    for (int c = 0; c < Piece.NUMBER_BLOCKS; c++) {
      b = p.getBlock(c);
      x = b.column;
      y = b.row+1; // test starts at one row below piece
      for (result = 0; cellValid(x, y + result); result++) {
      }
      if (result < distanceMin)
        distanceMin = result;
    }
    return distanceMin;
  }
  
  private int points(int rows) {
    int result = 0;
    switch (rows) {
      case 1:
        result = 40;
        break;
      
      case 2:
        result = 100;
        break;
      
      case 3:
        result = 300;
        break;
      
      case 4:
        result = 1200;
        break;
    }
    return result;
  }
  
  private boolean fieldPieceLanded () {
    Piece piece = fieldPiece.shiftedDown(1);
    return !pieceValid(piece);
  }
  
  /** Verifies if cells[x][y] is inside the field and empty.
   */
  private boolean cellValid (int x, int y) {
    if (insideField(x, y) == false)
      return false;
    if (cells[x][y] != 0)
      return false;
    return true;
  }
  
  /** True if Piece p's block positions are valid.
   */
  private boolean pieceValid (Piece p) {
    Block b;
    int x, y;
    for (int i = 0; i < Piece.NUMBER_BLOCKS; i++) {
      b = p.getBlock(i);
      x = b.column;
      y = b.row;
      if (cellValid(x, y) == false) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * True if piece p collides only in its leftmost column, so that
   * shifting it right may free it.
   */
  private boolean pieceLeftViolation (Piece p) {
    Block b;
    int x, y;
    boolean clip = false;
    int left = leftMostColumn(p);
    for (int i = 0; i < Piece.NUMBER_BLOCKS; i++) {
      b = p.getBlock(i);
      x = b.column;
      y = b.row;
      if (cellValid(x,y) == false) {
        // make sure only clip by one
        if (x > left)
          return false;
        else
          clip = true;
      }
    }
    return clip;
  }
  
  private boolean pieceRightViolation (Piece p) {
    Block b;
    int x, y;
    boolean clip = false;
    int right = rightMostColumn(p);
    for (int i = 0; i < Piece.NUMBER_BLOCKS; i++) {
      b = p.getBlock(i);
      x = b.column;
      y = b.row;
      if (cellValid(x,y) == false) {
        // make sure only clip by one
        if (x < right)
          return false;
        else
          clip = true;
      }
    }
    return clip;
  }
  
  private int leftMostColumn(Piece p) {
    int left = NUMBER_COLUMNS;
    Block b;
    int x;
    for (int i = 0; i < Piece.NUMBER_BLOCKS; i++) {
      b = p.getBlock(i);
      x = b.column;
      if (x < left)
        left = x;
    }
    return left;
  }
  
  private int rightMostColumn(Piece p) {
    int right = 0;
    Block b;
    int x;
    for (int i = 0; i < Piece.NUMBER_BLOCKS; i++) {
      b = p.getBlock(i);
      x = b.column;
      if (x > right)
        right = x;
    }
    return right;
  }
  
  /** Verifies x,y are within the field grid.
   */
  private boolean insideField (int x, int y) {
    if (x < 0 || x >= NUMBER_COLUMNS) {
      return false;
    }
    if (y < 0 || y >= NUMBER_ROWS) {
      return false;
    }
    return true;
  }
  
  private boolean completedRow (int y) {
    for (int x = 0; x < NUMBER_COLUMNS; x++) {
      if (cells[x][y] == 0)
        return false;
    }
    return true;
  }
  
  private int getLevelColor() {
    int color = 0;
    // background color depends on level
    switch (level) {
      case 1:
        color = 0xCCCCCC;
        break;
      
      case 2:
        color = 0xDDBBCC;
        break;
      
      case 3:
        color = 0xAADDAA;
        break;
      
      case 4:
        color = 0x99CCCC;
        break;
      
      case 5:
        color = 0xAA88EE;
        break;
      
      case 6:
        color = 0xCCBB99;
        break;
      
      case 7:
        color = 0x888888;
        break;
      
      case 8:
        color = 0x3F3F7F;
        break;
      
      case 9:
        color = 0x333350;
        break;
      
      default:
        color = COLOR_BLACK;
        break;
    }
    return color;
  }
  
  /**
   * Milliseconds per row of fall. Level 10 and any level outside 1..9 give 0, which dropPiece
   * treats as an instant drop.
   */
  private int getLevelInterval() {
    int interval = 0;
    switch (level) {
      case 1:
        interval = 1000;
        break;
      
      case 2:
        interval = 500;
        break;
      
      case 3:
        interval = 250;
        break;
      
      case 4:
        interval = 100;
        break;
      
      case 5:
        interval = 50;
        break;
      
      case 6:
        interval = 25;
        break;
      
      case 7:
        interval = 10;
        break;
      
      case 8:
        interval = 5;
        break;
      
      case 9:
        interval = 2;
        break;
      
      case 10:
        interval = 0;
        break;
    }
    return interval;
  }
  
  /**   Returns the grade depending on score.
   **/
  private int getGrade() {
    int g = 9;
    // The grade falls by one each time the score doubles past 1000, and never goes below 1. Below
    // 1000 it is 9, 5000 gives 6, and 128000 or more gives 1.
    for (int i = 1000; score >= i && g > 1; g--, i += i) {
    }
    return g;
  }
  
  /**   Takes the next piece from the shuffled bag, refilling it when empty.
   **/
  private Piece generatedPiece () {
    if (pieceBagAmount == 0) {
      initPieceBag();
      pieceBagAmount = Piece.NUMBER_TYPES;
    }
    // Pieces are taken from the end of the bag. A refill happens only once all NUMBER_TYPES pieces
    // have been dealt.
    int type = pieceBag[pieceBagAmount-1];
    Piece p = new Piece(type);
    pieceBagAmount--;
    return p;
  }
  
  /** First piece is drawn again while it is a Z or an S.
   **/
  private Piece generatedStartPiece () {
    Piece p = generatedPiece();
    int t = p.getType();
    // Redraws also use up bag entries and may refill the bag. The S and Z pieces are never the
    // first piece.
    while (t == Piece.TYPE_Z || t == Piece.TYPE_S) {
      p = generatedPiece();
      t = p.getType();
    }
    return p;
  }
  
  /** Randomly fills pieceBag array with seven
   ** tetrimino type integers.
   **/
  private void initPieceBag() {
    for (int i = 0; i < Piece.NUMBER_TYPES; i++) {
      pieceBag[i] = -1;
    }
    int r;
    for (int i = 0; i < Piece.NUMBER_TYPES; i++) {
      // The bag is filled by probing forward from a random slot, wrapping to 0, until a free slot
      // is found. The result holds each type exactly once. r must be within 0..NUMBER_TYPES-1 to
      // index the bag.
      r = Util.getRandomInt(0, Piece.NUMBER_TYPES);
      while (pieceBag[r] != -1) {
        r++;
        if (r == Piece.NUMBER_TYPES)
          r = 0;
      }
      pieceBag[r] = i;
    }
  }
  
  private void saveRecord(String name, int record) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      try {
        // Each store holds a single record with id 1, kept as decimal text. Storage failures are
        // ignored.
        byte[] data = (record + "").getBytes();
        if (store.getNumRecords() == 0)
          store.addRecord(data, 0, data.length);
        else
          store.setRecord(1, data, 0, data.length);
      }
      finally {
        store.closeRecordStore();
      }
    }
    catch (RecordStoreException x) {
    }
  }
  
  /**
   * Returns 0 when the store is missing or cannot be read. Callers treat 0 as unset, so a stored 0
   * cannot be told apart from no record.
   */
  public int openRecord(String name) {
    String snum;
    int result = 0;
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
        byte[] data = store.getRecord(1);
        snum = new String(data);
        result = Integer.parseInt(snum);
      }
      finally {
        store.closeRecordStore();
      }
    }
    catch (RecordStoreException x) {
    }
    return result;
  }
  
}
// end Game.java
