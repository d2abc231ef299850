import javax.microedition.midlet.MIDlet;

/** The MIDlet the host starts; the game itself runs in GameEngine. */
public final class GameMidlet extends MIDlet {

    public void startApp() {
        // startApp runs again after pauseApp, so the engine is created only once.
        if (GameEngine.instance == null) {
            new GameEngine(this);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // stops the engine loop when the host ends the MIDlet
        GameEngine.running = false;
    }
}
