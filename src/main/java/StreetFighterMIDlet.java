import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class StreetFighterMIDlet
extends MIDlet {
    private FightCanvas game;
    private Display display = Display.getDisplay(this);
    // true once the game has been started
    public boolean started;

    public StreetFighterMIDlet() {
        this.game = new FightCanvas(this);
        this.started = false;
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
        if (this.game == null) {
            return;
        }
        this.game.pause();
    }

    /**
     * startApp runs again after every resume, so the flag sends the first call to game.startGame()
     * and later calls to game.resume() instead.
     */
    public void startApp() {
        if (!this.started) {
            this.game.startGame();
            this.started = true;
        } else {
            this.game.resume();
            // Showing the canvas again makes MicroEmulator send it one hide first; ignoreNextHide absorbs it.
            this.game.ignoreNextHide = true;
        }
        this.display.setCurrent(this.game);
    }

    // Shuts the application down
    public final void exit() {
        // Clearing the flag means a later startApp call would take the first-start branch again.
        this.started = false;
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
