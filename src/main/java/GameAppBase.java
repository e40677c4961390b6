/*
 * Runs the game as a MIDlet. The first start builds a GameView, shows it and starts its timer, and
 * later starts show again whatever was on screen. A pause hides the view and stops the game
 * screen's first sound player, and any command ends the app. The lifecycle calls share their state
 * through GameView fields.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameAppBase extends MIDlet implements CommandListener {

    public GameView gameCanvas;

    public GameAppBase() {
        // The version comes from the application descriptor and is stored statically in GameView
        // before any view exists.
        GameView.midletVersion = this.getAppProperty("MIDlet-Version");
    }

    protected void pauseApp() {
        gameCanvas.mapIndex = 0;
        gameCanvas.isHidden = true;
        gameCanvas.isBagOpen = true;
        // The three flags above are set on every pause. Sound stops only while the game screen is
        // the active menu and sound is enabled.
        if (gameCanvas.activeMenu != GameView.game || !GameView.soundEnabled) {
            return;
        }
        try {
            if (GameView.game.soundPlayers != null && GameView.game.soundPlayers[0] != null) {
                GameView.game.soundPlayers[0].stop();
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    protected void startApp()
            throws MIDletStateChangeException {
        Displayable current;
        // A null current screen marks the first start. On a resume gameCanvas already exists, so
        // only isHidden, which pauseApp set, is cleared.
        if ((current = Display.getDisplay(this).getCurrent()) == null) {
            gameCanvas = new GameView(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.startTimer();
        } else {
            gameCanvas.isHidden = false;
            Display.getDisplay(this).setCurrent(current);
        }
    }

    public void commandAction(Command c, Displayable d) {
        this.notifyDestroyed();
    }

    protected void destroyApp(boolean unconditional) {
        gameCanvas = null;
    }

}
