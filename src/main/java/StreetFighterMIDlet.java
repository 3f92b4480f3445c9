import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class StreetFighterMIDlet
extends MIDlet {
    private FightCanvas game;
    private Display display = Display.getDisplay(this);
    // true once the game has been started
    public boolean a;

    public StreetFighterMIDlet() {
        this.game = new FightCanvas(this);
        this.a = false;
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
        if (!this.a) {
            this.game.startGame();
            this.a = true;
        } else {
            this.game.resume();
            // Showing the canvas again makes MicroEmulator send it one hide first; frozen absorbs it.
            this.game.frozen = true;
        }
        this.display.setCurrent(this.game);
    }

    // Shuts the application down
    public final void a() {
        // Clearing the flag means a later startApp call would take the first-start branch again.
        this.a = false;
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
