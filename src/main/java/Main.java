/*
 * Starts the game as a MIDlet. On first start it builds the Game screen, puts a Menu command on it
 * and shows it. It then sends that command back to the game's enterMenu through commandAction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener
{
    private static final Command COMMAND_MENU = new Command("Menu", Command.OK, 0);

    private Game game;

    private Display display;

    public void Main()
    {

    }

    public void commandAction(Command c, Displayable s)
    {
        if (c == COMMAND_MENU)
            game.enterMenu();
    }

    public void startApp()
    {
        // startApp runs again when the MIDlet resumes from a pause, so checking display keeps the
        // game from being built a second time.
        if (display == null)
            initApp();
    }

    public void pauseApp()
    {

    }

    public void destroyApp(boolean unconditional)
    {

    }

    private void initApp()
    {
        game = new Game(this);
        game.addCommand(COMMAND_MENU);
        game.setCommandListener(this);

        display = Display.getDisplay(this);
        display.setCurrent(game);
    }
}
