import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and shows it.
 */
public final class RaceMidlet extends MIDlet {
    static RaceMidlet instance;
    private Game game;

    public RaceMidlet() {
        // Kept in a static so other classes can reach the MIDlet without a reference.
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every pause; the canvas is only made and started on the first
        // call.
        if (game == null) {
            game = new Game();
            game.start();
        }
        // Cleared on every resume, including after pauseApp set it.
        Game.paused = false;
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
        Game.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        Game.running = false;
    }

    /**
     * Called by HttpFetcher when the score request has ended.
     */
    void onNetworkDone() {
        Game.showServerAnswer(NetSession.fetcher);
    }

    String scoreServer() {
        // Null when the descriptor or manifest does not define ScoreServer.
        return getAppProperty("ScoreServer");
    }
}
