/*
 * Application entry point. The first startApp builds the engine, screen and loop objects, links
 * them through static and instance fields, starts the loop and engine, and runs the screen on its
 * own thread. Later startApp calls only show the screen that pauseApp saved. shutdown cancels any
 * open challenge, logs out when a session exists, stops the engine and ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    public static GameMIDlet instance = null;

    public MahjongCanvas engine;
    public GameScreen gameScreen;
    public GameLoop gameLoop;

    private boolean firstStart = true;
    public static Displayable currentDisplayable = null;

    public GameMIDlet() {
        instance = this;
    }

    public void startApp() {
        if (firstStart) {
            engine = new MahjongCanvas();
            gameScreen = new GameScreen();
            gameLoop = new GameLoop();
            MahjongCanvas.canvas = gameScreen;
            MahjongCanvas.gameHandler = gameLoop;
            gameScreen.gameState = engine;
            gameLoop.game = engine;
            gameLoop.start();
            engine.start();
            currentDisplayable = gameScreen;
            gameScreen.gameThread = new Thread(gameScreen);
            gameScreen.gameThread.start();
            // The flag is cleared only after setup, so resuming never builds a second set of
            // objects or threads.
            firstStart = false;
        }
        Display.getDisplay(this).setCurrent(currentDisplayable);
    }

    public void pauseApp() {
        currentDisplayable = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void shutdown() {
        if (engine.isChallenged) {
            engine.cancelChallenge();
            engine.challengeId = "-1";
        }

        // As with challengeId, "-1" marks an empty value here, so logout is skipped when there is
        // no session.
        if (!engine.sessionId.equals("-1")) {
            engine.logout();
        }
        engine.stopped = true;

        // instance is cleared last, after destroyApp and notifyDestroyed have used it.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

}
