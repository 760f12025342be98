import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Hosts one RaceGame full screen. Paints go to RaceGame.paint. A key goes in twice: its game
 * action to pressKey and releaseKey, and its raw code (0 to 99) to keyState, which the race loop
 * reads for #, *, 1, 4, 5 and 6.
 */
public final class GameCanvas extends Canvas {

    public RaceGame game;

    /**
     * 0 ends RaceGame.run. playRace clears it and inGame when a race ends.
     */
    public int gameMode;
    public boolean inGame;

    /**
     * Set while the MIDlet is paused. The race loop does not count time down then.
     */
    public boolean paused;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics graphics) {
        game.paint(graphics);
    }

    protected void keyPressed(int keyCode) {
        if(keyCode >= 0 && keyCode < 100)
            game.keyState[keyCode] = true;
        game.pressKey(getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        if(keyCode >= 0 && keyCode < 100)
            game.keyState[keyCode] = false;
        game.releaseKey(getGameAction(keyCode));
    }
}
