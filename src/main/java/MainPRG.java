import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The suite's MIDlet. The first startApp shows the race and runs it on its own thread. A won race
 * is played once more as the ending replay; then the MIDlet ends.
 */
public final class MainPRG extends MIDlet implements Runnable {

    public GameCanvas canvas;
    public RaceGame game;

    protected void startApp() {
        if(game != null) {
            canvas.paused = false;
            return;
        }
        canvas = new GameCanvas();
        game = new RaceGame(canvas, this, null, Display.getDisplay(this));
        canvas.game = game;
        Display.getDisplay(this).setCurrent(canvas);
        game.setViewport(canvas.getWidth(), canvas.getHeight());
        canvas.gameMode = 1;
        canvas.inGame = true;
        new Thread(this).start();
    }

    public void run() {
        game.run();
        if(game.gameWon == 1) {
            // RaceGame adds no score in the replay and ends it after 400 frames. A non-zero
            // endingFrames makes playRace keep sprite 3 and pick the replay's level.
            game.endingActive = true;
            game.endingFrames = 1;
            canvas.gameMode = 1;
            canvas.inGame = true;
            game.run();
        }
        notifyDestroyed();
    }

    protected void pauseApp() {
        canvas.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        if(game != null)
            game.exitRequested = true;
    }
}
