/*
 * Drives the game end to end by pushing keys through the canvas handlers and polling RaceGame's
 * public fields and the emulator's display until a condition holds or two minutes pass.
 * startMidlet boots a fresh MainPRG and keeps the canvas and game it built, so each test follows
 * one order: start, act and wait, then endMidlet presses # until the MIDlet is gone. The helpers
 * below the tests overwrite road and rival state on each poll, count frames, read pixels, and feed
 * every wait through waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * One test a job of shared/JOBS.md, then the rules they rest on. Each test starts MainPRG in
 * MicroEmulator headless as the phone does, sends keys through the canvas and reads the game's
 * fields and the screen. Fields are set only to reach a state that would take long to drive to.
 */
public class RaceGameTest {

    // Colours of the placeholder images and of the texts RaceGame draws.
    static final int SKY = 0x3296ff, NEAR_BACKDROP = 0x286e28, FAR_BACKDROP = 0x6e7896, TRACKSIDE = 0xe68c1e,
            BAR = 0xf0f0f0, FLAG = 0xdc1e1e, RIVAL = 0x1e3cdc, CAR = 0xf0dc00, BRAKE_LIGHT = 0xff0000,
            HUD_TEXT = 0xffffff, GAME_OVER_TEXT = 0x000000, CHECKPOINT_TEXT = 0xfffafa;

    /**
     * Lets a wait condition be a lambda that may throw, so an assertion failing inside a check
     * ends the test at once instead of being retried.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Set in startMidlet from the emulator's current MIDlet and reused by every helper and test.
     */
    MainPRG midlet;
    GameCanvas canvas;
    RaceGame game;
    /**
     * Device key codes for the four arrows, found from their game actions, so keyPressed maps them
     * back to UP, DOWN, LEFT and RIGHT through getGameAction.
     */
    int up, down, left, right;

    @Before
    public void startMidlet() throws Exception {
        // Runs the MIDlet in-process with the system class loader, so the test sees the same
        // MainPRG, GameCanvas and RaceGame objects the emulator drives.
        Headless.main(new String[] {"--appclassloader", "system", "MainPRG"});
        waitFor("MainPRG to start", () -> MIDletBridge.getCurrentMIDlet() instanceof MainPRG
                && ((MainPRG)MIDletBridge.getCurrentMIDlet()).game != null);
        midlet = (MainPRG)MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        game = midlet.game;
        // Waiting for the first frame means the race loop is already running before frameDelay is
        // changed and keys are sent.
        waitFor("the first frame", () -> game.introFrames > 0);
        game.frameDelay = 5;
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
    }

    @After
    public void endMidlet() throws Exception {
        // A test that ended the MIDlet itself is skipped; otherwise # is sent, which the race loop
        // reads through keyState, and teardown waits for the MIDlet to go.
        if(!ended()) {
            canvas.keyPressed(Canvas.KEY_POUND);
            waitFor("the MIDlet to end", this::ended);
        }
    }

    @Test
    public void startLoadsStageOneAndDrawsEveryPartOfTheFrame() throws Exception {
        // Each slot must hold an image once stage one has loaded; the numbers are indexes into
        // game.sprites as the test expects them.
        int[] slots = {60, 62, 63, 61, 64, 11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 30, 32, 33, 34, 35, 36, 37, 40, 41};
        for(int index = 0; index < slots.length; index++)
            assertNotNull("sprite slot " + slots[index], game.sprites[slots[index]]);
        assertEquals(1, game.level);
        // Each colour is polled separately in screen rows 0 to 207, since the animated frame need
        // not show every part at the same moment.
        int[] parts = {SKY, NEAR_BACKDROP, FAR_BACKDROP, TRACKSIDE, BAR, FLAG, RIVAL, CAR};
        for(int index = 0; index < parts.length; index++) {
            int colour = parts[index];
            waitFor("colour " + Integer.toHexString(colour) + " on screen", () -> shown(colour, 0, 208) > 0);
        }
        // A count above 100 asks for drawn text, not a few stray pixels, in the top 40 rows.
        waitFor("the HUD", () -> shown(HUD_TEXT, 0, 40) > 100);
    }

    @Test
    public void upAcceleratesAfterTheIntroAndDownBrakesWithoutSteering() throws Exception {
        straightEmptyRoad();
        canvas.keyPressed(up);
        waitFor("stage 9", () -> {
            int speed = game.speed;
            // UP is held from the start, but the speed must stay 0 until the intro reaches stage
            // 9.
            if(game.stage < 9)
                assertEquals("speed during the intro", 0, speed);
            return game.stage >= 9;
        });
        // Top speed: the push of 26 and the drag of speed / 64 + 1 cancel from 1574 on. Between the
        // two, within a frame, the speed reads up to 26 more. So a first reading of 1574 may be
        // 1548, which climbs by 1 a frame: the band holds from 26 frames on.
        waitFor("top speed", () -> {
            parkRivals();
            return game.speed >= 1574;
        });
        // Checked only from the 27th frame on, which leaves time for the slow climb from a low
        // first reading; the band is 1574 up to 1625.
        for(int frame = 0; frame < 46; frame++) {
            parkRivals();
            frames(1);
            if(frame >= 26)
                assertTrue("top speed " + game.speed, game.speed >= 1574 && game.speed < 1600 + 26);
        }
        // At top speed the drag is 1574 / 64 + 1 = 25 a frame, so three frames without UP take
        // roughly 75 away and leave the speed between 1400 and 1574.
        canvas.keyReleased(up);
        parkRivals();
        frames(3);
        assertTrue("coasting", game.speed < 1574 && game.speed > 1400);
        canvas.keyPressed(down);
        waitFor("the brake lights", () -> shown(BRAKE_LIGHT, 0, 208) > 0);
        waitFor("a stop", () -> {
            parkRivals();
            // Asserted on each poll, so any sideways motion while DOWN is held fails the test.
            assertEquals("steering while braking", 0, game.pitchSpeed);
            return stopped();
        });
        canvas.keyReleased(down);
        // Keys 1 and 4 reach the loop only through keyState, so they show the raw-code path
        // working alongside the game-action path.
        canvas.keyPressed(Canvas.KEY_NUM1);
        waitFor("key 1 to accelerate", () -> game.speed > 300);
        canvas.keyReleased(Canvas.KEY_NUM1);
        canvas.keyPressed(Canvas.KEY_NUM4);
        waitFor("key 4 to brake", this::stopped);
    }

    @Test
    public void arrowsAndKeysFiveAndSixSteerWhileMovingAndCurvesPushOutwards() throws Exception {
        straightEmptyRoad();
        waitFor("stage 9", () -> game.stage >= 9);
        // Taken after stage 9 with no key yet pressed, so RIGHT alone at a standstill must leave
        // it unchanged.
        int start = game.position;
        canvas.keyPressed(right);
        frames(5);
        assertEquals("steering at a standstill", start, game.position);
        canvas.keyPressed(up);
        waitFor("RIGHT", () -> game.position > 1000);
        canvas.keyReleased(right);
        canvas.keyPressed(Canvas.KEY_NUM5);
        waitFor("key 5", () -> game.position < -1000);
        canvas.keyReleased(Canvas.KEY_NUM5);
        canvas.keyPressed(Canvas.KEY_NUM6);
        waitFor("key 6", () -> game.position > 1000);
        canvas.keyReleased(Canvas.KEY_NUM6);
        canvas.keyPressed(left);
        // LEFT is only required to bring the car back past the centre, not to the far side.
        waitFor("LEFT", () -> game.position < 0);
        canvas.keyReleased(left);
        // The bend is set up only after both sideways speeds reach zero, so any later drift comes
        // from the curve alone.
        waitFor("the car to run straight", () -> {
            parkRivals();
            return game.pitchSpeed == 0 && game.yawSpeed == 0;
        });
        // A right bend from the next entry on: the car drifts to the left, out of the bend.
        for(int index = 0; index < 130; index++)
            game.trackCurve[index] = 9;
        waitFor("the bend", () -> {
            parkRivals();
            return game.segLateral[3] > 2;
        });
        int before = game.position;
        waitFor("the push outwards", () -> {
            parkRivals();
            return game.position < before - 500;
        });
    }

    @Test
    public void theRoadFollowsTheTrackFileOneEntryEveryTwelveLaps() throws Exception {
        // The file holds 130 four-byte entries: curve, width, left objects and right objects.
        DataInputStream file = new DataInputStream(getClass().getResourceAsStream("/track_01.trk"));
        byte[] track = new byte[520];
        file.readFully(track);
        file.close();
        for(int index = 0; index < 130; index++) {
            assertEquals(track[index * 4], game.trackCurve[index]);
            assertEquals(track[index * 4 + 1], game.trackWidth[index]);
            // Entry 120's object bytes are not compared with the loaded arrays.
            if(index != 120) {
                assertEquals(track[index * 4 + 2], game.trackSideLeft[index]);
                assertEquals(track[index * 4 + 3], game.trackSideRight[index]);
            }
        }
        // A larger delay than the 5 set in startMidlet, so the one-millisecond poll sees each
        // laneParity flip and segIndex change.
        game.frameDelay = 20;
        canvas.keyPressed(up);
        // Laps show as flips of laneParity. An entry's values are checked one lap after it is read.
        // seen: parity, entry, laps since that entry, entry still to check, laps from entry 1 to 2.
        int[] seen = {game.laneParity, game.segIndex, 0, 0, 0};
        waitFor("entries 1 and 2", () -> {
            parkRivals();
            if(game.laneParity != seen[0]) {
                seen[0] = game.laneParity;
                seen[2]++;
                int entry = seen[3];
                if(entry != 0) {
                    // Subtraction binds tighter than the shift: a curve byte of 9 gives (9 - 5) <<
                    // 5 = 128, and 5 gives 0.
                    assertEquals("curve", track[entry * 4] - 5 << 5, game.roadLateral);
                    assertEquals("hill", track[entry * 4 + 1] - 5 << 3, game.roadOffset);
                    assertEquals("left objects", track[entry * 4 + 2], game.roadSideLeft);
                    assertEquals("right objects", track[entry * 4 + 3], game.roadSideRight);
                    seen[3] = 0;
                }
            }
            // A new entry is queued for checking one lap later, the laps counted since the
            // previous entry are kept in seen[4], and the count restarts.
            if(game.segIndex != seen[1]) {
                seen[1] = game.segIndex;
                seen[3] = seen[1];
                seen[4] = seen[2];
                seen[2] = 0;
            }
            // Ends only once entry 2 has been reached and its values compared a lap later.
            return seen[1] == 2 && seen[3] == 0;
        });
        assertEquals("laps from entry 1 to entry 2", 12, seen[4]);
        // Entry 2 has objects on the right, which the new strip takes on every other lap.
        int[] strips = {game.segSideRight[0], 0, 0};
        // Index 11 is entry 2's right-object byte (2 * 4 + 3), the only value the nearest strip
        // may take besides 0.
        waitFor("six laps", () -> {
            int now = game.segSideRight[0];
            assertTrue(now == 0 || now == track[11]);
            if(now != strips[0]) {
                strips[0] = now;
                strips[1]++;
            }
            if(game.laneParity != seen[0]) {
                seen[0] = game.laneParity;
                strips[2]++;
            }
            return strips[2] == 6;
        });
        // Counts changes of the nearest strip over six lap flips; at least five are needed to show
        // the strip alternating.
        assertTrue("object strips " + strips[1], strips[1] >= 5);
    }

    @Test
    public void rivalsComeBackAheadChangeLanesAndACollisionHalvesTheSpeedAndKnocksTheCarAside() throws Exception {
        straightEmptyRoad();
        game.frameDelay = 20;
        canvas.keyPressed(up);
        waitFor("speed", () -> game.stage >= 9 && game.speed > 600);
        // Putting the rival 900 away is expected to drop it (kind 0) and bring it back more than
        // 5000 ahead.
        game.laneDistance[1] = 900;
        waitFor("the rival dropped", () -> game.laneKind[1] == 0);
        waitFor("the rival ahead again", () -> game.laneKind[1] != 0);
        assertTrue(game.laneDistance[1] > 5000);
        waitFor("a rival changing lanes", () -> game.laneKind[1] != 0 && game.laneWorldX[1] != game.laneTarget[1]
                || game.laneKind[2] != 0 && game.laneWorldX[2] != game.laneTarget[2]);
        waitFor("speed", () -> {
            parkRivals();
            return game.speed > 1400;
        });
        canvas.keyReleased(up);
        // A rival just right of the car, closing in. A collision sets its speed to the car's.
        game.laneSpeed[1] = 0;
        // Each poll puts the rival back at 3000 ahead and 400 right of a centred car and parks the
        // other rival, until the rival's speed jumps above 300.
        waitFor("a collision", () -> {
            if(game.laneSpeed[1] > 300)
                return true;
            game.laneKind[2] = 0;
            game.laneDistance[2] = 20001;
            game.laneKind[1] = 20;
            game.laneWorldX[1] = 400;
            game.laneTarget[1] = 400;
            game.laneDistance[1] = 3000;
            game.laneSpeed[1] = 0;
            game.position = 0;
            return false;
        });
        // The car was above 1400 before the hit, so a speed below 800 shows roughly half was lost.
        assertTrue("halved speed " + game.speed + " from " + game.laneSpeed[1], game.speed < 800);
        waitFor("the knock to the left", () -> game.position < -300);
    }

    /**
     * A fresh game shows six zeros; later the text must match the distance padded to six digits.
     */
    @Test
    public void distanceAddsToTheSixDigitScore() throws Exception {
        assertEquals("000000", game.scoreText);
        canvas.keyPressed(up);
        waitFor("a score", () -> game.distance > 100);
        waitFor("the score text", () -> game.scoreText.equals(sixDigits(game.distance)));
        waitFor("the last six digits", () -> {
            if(game.distance < 1000000)
                game.distance = 1234500;
            return game.scoreText.startsWith("2345") && game.scoreText.length() == 6;
        });
    }

    @Test
    public void aCheckpointStreamsTheNextStageAndAddsLevelTimeAndScore() throws Exception {
        straightEmptyRoad();
        // These values are set so the level-4 checkpoint comes within a short drive.
        game.level = 4;
        game.roadSegTimer = 20;
        game.flashTimer = 0;
        canvas.keyPressed(up);
        int[] before = new int[1];
        waitFor("level 5", () -> {
            parkRivals();
            int distance = game.distance;
            if(game.level == 4)
                before[0] = distance;
            return game.level == 5;
        });
        // Paused, the time moves only by the bonus, which comes a dozen stage phases later.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        frames(1);
        int time = game.timeRemaining;
        // Measured from the last distance seen at level 4, so the bonus for reaching level 5 is
        // expected from 1280 (5 * 256) up to 1379.
        int bonus = game.distance - before[0];
        assertTrue("score bonus " + bonus, bonus >= 5 * 256 && bonus < 5 * 256 + 100);
        waitFor("Check Point Arrives", () -> shown(CHECKPOINT_TEXT, 0, 208) > 0);
        waitFor("the stage loaded", () -> {
            parkRivals();
            return game.phase == 16;
        });
        // With the game paused, the time can change only by the bonus, which at level 5 is 560 - 4
        // * 7 = 532.
        assertEquals("time bonus", 560 - (5 - 1) * 7, game.timeRemaining - time);
        assertEquals("sky", 0x7864ff, game.skyColor);
        assertEquals("backdrop fondo_03b", 40, game.sprites[61].getHeight());
        assertNull("no right trackside", game.sprites[12]);
    }

    @Test
    public void atTimeZeroTheCarBrakesGameOverShowsAndTheMidletEnds() throws Exception {
        straightEmptyRoad();
        canvas.keyPressed(up);
        waitFor("speed", () -> game.speed > 400);
        waitFor("time out", () -> {
            parkRivals();
            // Pushed down to 3 only while above 10, so the real countdown takes it through the
            // last steps to 0.
            if(game.timeRemaining > 10)
                game.timeRemaining = 3;
            return game.timeRemaining == 0;
        });
        waitFor("the car to stop", () -> {
            parkRivals();
            // The race must not end before the car has braked to a stop on its own.
            assertFalse("the race ended first", ended());
            return stopped();
        });
        waitFor("Game Over", () -> shown(GAME_OVER_TEXT, 120, 180) > 0);
        waitFor("the MIDlet to end", this::ended);
        assertEquals(0, canvas.gameMode);
        assertFalse(canvas.inGame);
        assertTrue(game.gameComplete > 100);
    }

    /**
     * Level 15 is set after the intro, and segIndex is moved to 116 so the final stretch comes
     * quickly.
     */
    @Test
    public void pastLevelFourteenTheFinalStretchWinsThenTheEndingReplayRunsAndTheMidletEnds() throws Exception {
        waitFor("stage 9", () -> game.stage >= 9);
        game.level = 15;
        canvas.keyPressed(up);
        waitFor("the final stretch", () -> {
            if(game.segIndex < 100)
                game.segIndex = 116;
            return game.finalStage;
        });
        canvas.keyReleased(up);
        waitFor("the win", () -> game.gameWon == 1);
        // Game Complete is told apart from Game Over by white pixels in rows 120 to 144 with none
        // of the black Game Over colour in rows 120 to 179.
        waitFor("Game Complete", () -> shown(HUD_TEXT, 120, 145) > 0 && shown(GAME_OVER_TEXT, 120, 180) == 0);
        waitFor("the ending replay", () -> game.endingActive && game.endingFrames > 1);
        // playRace picks level 7 to 11 for the replay, and its first stage adds one.
        assertTrue("replay level " + game.level, game.level >= 8 && game.level <= 12);
        canvas.keyPressed(up);
        waitFor("a lap", () -> game.stage == 10);
        assertEquals("score in the replay", 0, game.distance);
        waitFor("the MIDlet to end", this::ended);
        assertTrue(game.endingFrames > 400);
    }

    /**
     * Paints the top four rows of the back buffer magenta, then checks that normal frames leave
     * them alone and only * repaints them.
     */
    @Test
    public void starClearsTheSkyAreaAndPoundEndsTheRace() throws Exception {
        Graphics graphics = game.backBuffer.getGraphics();
        graphics.setColor(0xff00ff);
        graphics.fillRect(0, 0, 176, 4);
        frames(3);
        assertEquals(0xff00ff, pixel(game.backBuffer, 0, 0));
        canvas.keyPressed(Canvas.KEY_STAR);
        // The race loop clears the * entry of keyState once it acts on it, so the key is seen as
        // taken without a release.
        waitFor("* to be taken", () -> !game.keyState[Canvas.KEY_STAR]);
        waitFor("the sky area cleared", () -> pixel(game.backBuffer, 0, 0) == game.prevSkyColor);
        canvas.keyReleased(Canvas.KEY_STAR);
        canvas.keyPressed(Canvas.KEY_POUND);
        waitFor("the MIDlet to end", this::ended);
        assertEquals(0, canvas.gameMode);
    }

    /**
     * Pausing and resuming go through the emulator, which calls pauseApp and startApp and so sets
     * and clears canvas.paused.
     */
    @Test
    public void timeStandsWhileTheMidletIsPaused() throws Exception {
        waitFor("stage 9", () -> game.stage >= 9);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // Two frames pass first so the loop has seen the pause before the time is read.
        frames(2);
        int time = game.timeRemaining;
        frames(20);
        assertEquals(time, game.timeRemaining);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        frames(20);
        assertTrue(game.timeRemaining < time);
    }

    @Test
    public void theRoadEdgeSlowsTheCarAndAnObjectThereCrashesItByItsSpeed() throws Exception {
        straightEmptyRoad();
        canvas.keyPressed(up);
        waitFor("speed", () -> {
            parkRivals();
            return game.speed > 1000;
        });
        canvas.keyPressed(right);
        waitFor("the edge", () -> {
            parkRivals();
            clearStrips();
            // Holding RIGHT is expected to stop the car at position 2700, where the edge slows it
            // below 600; strips are emptied so nothing there can crash it yet.
            return game.position == 2700 && game.speed < 600;
        });
        frames(10);
        assertEquals("no object, no crash", 0, game.crashState);
        assertTrue(game.speed < 600);
        // A crash below 600 must be the stop kind (2), while the one at 1200 or more below must be
        // a tumble (1).
        crashOnTheRight();
        assertEquals("stop crash at speed " + game.speed, 2, game.crashKind);
        canvas.keyReleased(right);
        canvas.keyReleased(up);
        waitFor("recovery", () -> game.crashState == 0);
        // After recovery the car is expected to be blinking and placed back near the centre.
        assertTrue("blinking", game.flashCounter > 0);
        assertTrue(Math.abs(game.position) < 100);
        canvas.keyPressed(up);
        waitFor("speed", () -> {
            parkRivals();
            clearStrips();
            return game.speed > 1200;
        });
        canvas.keyPressed(right);
        crashOnTheRight();
        assertEquals("tumble", 1, game.crashKind);
        canvas.keyReleased(right);
        canvas.keyReleased(up);
        waitFor("recovery", () -> game.crashState == 0);
    }

    /**
     * Fills all ten right strips with object 1 on each poll until a crash starts, then returns
     * without changing them again.
     */
    void crashOnTheRight() throws Exception {
        waitFor("a crash", () -> {
            if(game.crashState != 0)
                return true;
            parkRivals();
            for(int strip = 0; strip < 10; strip++)
                game.segSideRight[strip] = 1;
            return false;
        });
    }

    /**
     * Curve and width bytes of 5 give (5 - 5) shifted, which is 0 for both, so every entry is
     * straight and level with no objects on either side.
     */
    void straightEmptyRoad() {
        for(int index = 0; index < 130; index++) {
            game.trackCurve[index] = 5;
            game.trackWidth[index] = 5;
            game.trackSideLeft[index] = 0;
            game.trackSideRight[index] = 0;
        }
    }

    /**
     * Empties all ten near strips on both sides, so a car at the edge finds nothing to hit.
     */
    void clearStrips() {
        for(int strip = 0; strip < 10; strip++) {
            game.segSideLeft[strip] = 0;
            game.segSideRight[strip] = 0;
        }
    }

    // Keeps both rivals out of reach for the next dozen frames.
    void parkRivals() {
        for(int lane = 1; lane <= 2; lane++) {
            game.laneKind[lane] = 0;
            game.laneDistance[lane] = 20001;
        }
    }

    // Braking at a standstill leaves the speed at 1 or -1 (Km/h 0).
    boolean stopped() {
        return Math.abs(game.speed) <= 1;
    }

    /**
     * True once MainPRG is no longer the emulator's current MIDlet, which happens after it calls
     * notifyDestroyed.
     */
    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /**
     * Pads with six zeros and keeps the last six characters: 42 gives "000042", and 1234500 gives
     * "234500".
     */
    static String sixDigits(int value) {
        String text = "000000" + value;
        return text.substring(text.length() - 6);
    }

    /**
     * The alpha byte is masked off so the result compares with the six-digit colour constants.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // Pixels of the given colour in rows from to to - 1 of the phone's screen.
    static int shown(int colour, int from, int to) {
        // Reads the emulator's display image rather than the back buffer, so it sees what was last
        // shown on the phone.
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int width = screen.getWidth();
        int[] rgb = new int[width * (to - from)];
        screen.getRGB(rgb, 0, width, 0, from, width, to - from);
        int count = 0;
        for(int index = 0; index < rgb.length; index++)
            if((rgb[index] & 0xffffff) == colour)
                count++;
        return count;
    }

    /**
     * Counts changes of frameCounter seen between polls, so at least count frames have passed by
     * the time it returns, and possibly more.
     */
    void frames(int count) throws Exception {
        int[] seen = {0, game.frameCounter};
        waitFor(count + " frames", () -> {
            if(game.frameCounter != seen[1]) {
                seen[1] = game.frameCounter;
                seen[0]++;
            }
            return seen[0] >= count;
        });
    }

    /**
     * Checks the condition at once, then every millisecond, and fails the test after 120 seconds.
     */
    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while(!check.holds()) {
            if(System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(1);
        }
    }
}
