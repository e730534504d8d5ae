/*
 * Forwards the MIDP life cycle to GameCanvas: the host calls startApp, pauseApp and destroyApp,
 * and each passes the call on to static GameCanvas methods. When its loop ends, the game thread
 * calls exit, which saves before it ends the MIDlet. The constructor records the single instance
 * that exit and getInstance rely on.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts (MIDlet-1 in the manifest). It only hands the life cycle to
 * GameCanvas, which runs the game on its own thread.
 */
public final class GloftDITW extends MIDlet {
    private static GloftDITW instance;

    public GloftDITW() {
        // Set once when the host constructs the MIDlet; exit and getInstance assume it is non-null
        // from then on.
        instance = this;
    }

    /**
     * The running MIDlet, for Display.getDisplay, getAppProperty and vibrate.
     */
    public static GloftDITW getInstance() {
        return instance;
    }

    /**
     * The first start creates the canvas; its constructor makes it current and starts the game
     * thread. A start after pauseApp only makes the canvas current again.
     */
    public void startApp() {
        if (GameCanvas.instance == null)
            new GameCanvas();
        else
            GameCanvas.instance.bindDisplay();
    }

    public void pauseApp() {
        GameCanvas.pauseGame();
    }

    /**
     * Stops sound and writes the save.
     */
    public void destroyApp(boolean unconditional) {
        GameCanvas.shutdownGame();
    }

    /**
     * Called by the game thread when its loop has ended. The host does not call destroyApp after
     * notifyDestroyed, so the save is written here first.
     */
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
