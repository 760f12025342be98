/*
 * Drives a pseudo-3D road racing game on a MIDP canvas. One object holds all game state, draws
 * each frame into an off-screen image and has the host canvas copy that image to the screen with
 * HUD text on top. run calls playRace, which loads the shared sprites, builds a stage by stepping
 * advanceStage through its load phases, then loops once per frame: rivals move in updateLane,
 * drawRoad and its helpers project road bands and sprites through computeProjection, steering and
 * speed physics run, updateHalfLap advances the road band by band, and renderFrame triggers paint.
 * setViewport must run first, because it creates backBuffer and screenGraphics, which every
 * drawing helper uses. All resource loaders share one stream and one byte buffer, so loads must
 * happen one after another, and pressKey and releaseKey fill two boolean arrays that the input
 * helpers poll.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame implements Runnable {

    /**
     * Shared input stream for every resource loader. readFileSize, openStream, loadSpriteMap,
     * loadPngWithPalette and loadTrack each reassign it, so only one load can be in progress at a
     * time.
     */
    public InputStream stream;
    
    /**
     * Shared byte buffer. readFileSize replaces it with a fresh bufferSize array, and
     * loadSpriteMap, loadPngWithPalette and loadTrack then replace it with one sized to the whole
     * resource.
     */
    public byte[] buffer;
    /**
     * Chunk size, 1024, used by readFileSize to count a resource's length and by readByte to
     * refill the buffer.
     */
    public int 
    bufferSize;
    /**
     * Sequential reader state for readByte. readPos counts bytes handed out, bytesRead counts
     * bytes filled from the stream, and bufferBase grows by bufferSize on each refill. fileLength
     * keeps the size that openStream measured.
     */
    public int 
    readPos,
    fileLength,
    bytesRead,
    bufferBase;
    
    /**
     * Set by renderFrame and cleared by paint, so paint copies backBuffer only once per rendered
     * frame.
     */
    public boolean
    needsRepaint;
    
    /**
     * Image slots. The code uses 1 and 2 for landmarks, 11 to 13 for trackside objects, 16 and 17
     * for the start flags, 18 for the bar, 20 to 23 for rival cars, 30 to 37 for the player's car,
     * 40 and 41 for brake lights and sparks, 60 for the sky, 61 and 64 for backdrops, and 62 and
     * 63 for the two road strip images.
     */
    public Image[]
    sprites;
    /**
     * Seeded from the clock in setViewport; every random choice goes through randomInt.
     */
    public Random
    random;
    
    /**
     * Held flags indexed by key code. keyState covers codes of zero or above and keyStateNeg
     * covers negative codes by their magnitude, each with room for magnitudes below 100.
     */
    public boolean 
    keyState[],
    keyStateNeg[];
    
    /**
     * Graphics of backBuffer. Every drawing helper and the clip stack act on it, so it is valid
     * only after setViewport.
     */
    public Graphics 
    screenGraphics;

    /**
     * Off-screen frame image, sized to the clamped viewport; paint copies it to the screen.
     */
    public Image
    backBuffer;
    
    /**
     * Camera and projection state for computeProjection. camOrigin* is the camera position, focalX
     * and focalY scale the result, perspective stretches depth, depthOffset keeps the divisor
     * positive, horizonCenter* is the screen point straight ahead, and rel* and projected* hold
     * the last call's intermediate and output values.
     */
    public int
    perspective,
    relZ,
    relY,
    relX,
    horizonCenterX, 
    horizonCenterY,
    projectedY,
    projectedX,
    camOriginX,
    camOriginY,
    camOriginZ,
    focalX,
    focalY,
    depthOffset;
    
    /**
     * Frame pacing for throttleFrame. frameStart is when the last frame ended. frameDebt is the
     * accumulated milliseconds ahead of schedule (positive) or behind it (negative).
     */
    public long
    frameDebt,
    frameStart;
    
    /**
     * Reference screen size, 176 by 208; the viewport is clamped to it and centred within it.
     */
    public int
    baseWidth,
    baseHeight;
    
    /**
     * False while the loop runs behind schedule. drawSprite, drawSpriteTiled, paint and the frame
     * loop then skip drawing, but game logic still advances.
     */
    public boolean
    frameReady;
    
    /**
     * CRC-32 lookup table, static and shared by all instances. crcReady is per instance, so each
     * new instance rebuilds the table once before its first checksum.
     */
    private static long[]
    crcTable =  new long[256];
    
    private boolean
    crcReady;
    
    /**
     * Output of unpackColor, read right after each call.
     */
    public int colorRed,colorGreen,colorBlue;
    
    /**
     * While true, the score stops growing and drawHud counts endingFrames, ending the race after
     * 400 frames.
     */
    public boolean endingActive; 
    public boolean firstFrame = true;
    /**
     * Ends playRace's frame loop. It is set by the pound key, by paint once gameComplete passes
     * 100, and by drawHud after 400 ending frames.
     */
    public boolean exitRequested = false;
    /**
     * Hands driving to autoDrive and restricts new rival lanes to the two outer ones.
     */
    public boolean finalStage = false;
    /**
     * When set and no star-key hold is pending, the frame draws sky image 60; otherwise the sky
     * area is filled with prevSkyColor.
     */
    public boolean redrawNeeded = false;
    public boolean segmentDirty = true;
    /**
     * steerDir is the pedal state: 1 accelerates, -1 brakes and 0 coasts. With steerState at 1 the
     * keys toggle it instead of holding it, and steerLatch allows one toggle per press.
     */
    public int steerDir = 0;
    public int steerState = 0;
    public boolean steerLatch = true;
    /**
     * Pixels kept between the bottom of the road strip and the bottom edge of the view; playRace
     * sets 10.
     */
    public int cameraOffset = 0;
    /**
     * Frames counted while endingActive. A value of zero also makes playRace start from level 0
     * and clear slot 3.
     */
    public int endingFrames = 0;
    /**
     * Loop index held as a field and shared by drawRoad and updateHalfLap; the rivals use lanes 1
     * and 2.
     */
    public int droneIndex = 1;
    /**
     * Top row of the area redrawn below the sky; drawTrackside, drawBarrier and drawFinishBanner
     * clip to it.
     */
    public int clipTop = 0;
    /**
     * Derived each frame from pitchSpeed in updateSkid by halving three times. At full lock 16 the
     * three values are 8, 4 and 2, and laneOffset shifts the car sprite sideways.
     */
    public int trackHalfWidth = 0;
    public int quarterWidth = 0;
    public int laneOffset = 0;
    /**
     * Step of advanceStage, run from 1 to 15. playRace loops until it reaches 16, and updateTimer
     * sets it back to 1 when the start countdown ends, so the next stage loads one step per call.
     */
    public int phase = 1;
    /**
     * Top y of the near backdrop, placed so that its bottom meets the horizon.
     */
    public int overlayY = 0;
    /**
     * Horizontal scroll of the near backdrop (scrollX) and the far backdrop (scrollY), wrapped
     * into 0..texWidth and 0..texHeight.
     */
    public int scrollX = 0;  
    public int scrollY = 0;  
    /**
     * World z of the current road band edge; drawRoad lowers it by lapLength per band.
     */
    public int horizonY = 0;  
    /**
     * Sideways camera shift: position divided by 64.
     */
    public int zoom = 0;  
    /**
     * Selects strip image 62 or 63 for the current band. It alternates per band and starts from
     * laneParity.
     */
    public int flagAlt = 0;  
    /**
     * Screen y at which the current strip image is drawn: pitchY minus tilt.
     */
    public int lookAhead = 0;  
    public int centerX = 0;  
    public int pitchY = 0;  
    public int stripId = 0;  
    /**
     * Target tilt used by drawRoad. tilt steps one unit per row until its size drops to that of
     * slope, and then slope halves.
     */
    public int slope = 0;  
    /**
     * Rows that drawRoad may cover: the height of strip image 62.
     */
    public int stripCount = 0;  
    public int stripRow = 0;  
    public int stripIndex = 0;  
    /**
     * Curve offset of the current row. drawRoad shrinks it each row, so the far road bends more
     * than the near road. prevLateral and prevTilt hold the previous row's values so that changes
     * can be detected.
     */
    public int lateralOffset = 0;
    public int prevLateral = 0;  
    public int tilt = 0;  
    public int prevTilt = 0;  
    /**
     * Top of the rows not yet drawn; the next strip draw clips from here down to the current row.
     */
    public int stripTop = 0;  
    /**
     * Half-width of the drivable area in position units. Cars beyond it slow down, and 300 units
     * further out is a hard wall.
     */
    public int maxDistance = 0;  
    /**
     * Wrap widths for scrollX and scrollY, taken in phase 4 from the widths of slots 61 and 64.
     */
    public int texWidth = 0;  
    public int texHeight = 0;  
    public boolean segmentDone = false; 
    public int gear = 6;
    /**
     * Score shown through formatScore. updateTimer adds speed/256 + 1 per call, and advanceStage
     * adds a stage bonus.
     */
    public int distance = 0;
    /**
     * True on the start/finish stretch. updateTimer then runs the countdown instead of the sky
     * fade, and the frame loop triples the curve instead of multiplying it by 1.5.
     */
    public boolean startPhase = true;  
    /**
     * Its sign decides how updateTimer moves the countdowns and, in updateHalfLap, whether the
     * next stretch is mirrored.
     */
    public int roadState = 0; 
    public int startCountdownA = 0;
    public int startCountdownB = 0; 
    /**
     * Extra pixels that push the horizon down; updateTimer shrinks it by a quarter plus one per
     * call.
     */
    public int penalty = 0;  
    public int horizonPixel = 0; 

    /**
     * One flag per rival sprite, flipped each time that sprite reloads; when it is 0, the matching
     * palette file may be read first.
     */
    public int droneActive[] = new int[4];

    /**
     * Spacing of the bar sprites: the width of slot 18.
     */
    public int barStep = 0;

    /**
     * trackType selects the road colours in applyTrackColorsA and applyTrackColorsB; skyType
     * selects the gradient in phase 6.
     */
    public int trackType = 0;
    public int skyType = 0;

    /**
     * Resource name suffixes for the stage's sprites. An empty code means the slot is cleared
     * instead of loaded.
     */
    public String leftSpriteCode = "";  
    public String rightSpriteCode = "";  
    public String roadSpriteCode = "";  
    public String backdropCodeNear = ""; 
    public String backdropCodeFar = ""; 
    public String barSpriteCode = "";
    public String leftLandmarkCode = "";  
    public String rightLandmarkCode = "";  

    /**
     * Length of the lane arrays and the range of rival sprite slots, 20 plus 0..droneCount-1.
     */
    public int droneCount = 4;
    /**
     * Each step halves the size of the road images and the focal lengths.
     */
    public int detailShift = 0;  

    /**
     * Crash animation state. crashState 0 is normal driving, 1 is bouncing, and values above 2
     * count toward recovery. crashKind 1 is a tumble drawn with sprites 34 to 37, and 2 is a light
     * crash. skidOffset is the car's height above the road and skidVelocity its vertical speed.
     */
    public int skidTimer = 0;  
    public int skidVelocity = 0;  
    public int skidOffset = 0;  
    public int crashState = 0;  
    public int crashKind = 0; 
    /**
     * Counts band crossings between track table steps in updateHalfLap.
     */
    public int flashTimer = 0; 
    /**
     * Frames of time left, shown divided by 8; advanceStage adds to it.
     */
    public int timeRemaining = 0;  
    /**
     * Nonzero once the game is over. paint increments it on each paint and ends the race once it
     * passes 100; gameWon picks the message shown.
     */
    public int gameComplete = 0;  
    public int gameWon = 0;  
    /**
     * Paints left to show the checkpoint message; paint decrements it.
     */
    public int checkpointFlash = 0;  
    /**
     * Frames during which the car blinks after a crash.
     */
    public int flashCounter = 0;  
    /**
     * skyColor and its parts are the target sky colour set by buildSkyImage. prevSky* is the
     * displayed colour, which updateTimer fades toward the target.
     */
    public int skyColor = 0;  
    public int skyRed = 0, skyGreen = 0, skyBlue = 0;  
    public int prevSkyColor = 0, prevSkyRed = 0;
    public int prevSkyGreen = 0, prevSkyBlue = 0;  
    /**
     * Set when the half-band mark has triggered updateTimer, so that call happens once per band.
     */
    public boolean halfLapReached = false;  
    /**
     * Set by brake for the current frame so that brake lights are drawn.
     */
    public boolean brakingFlag = false; 
    /**
     * Frames of forced steering after a rival hit; its sign is the direction of the knock.
     */
    public int steerAmount = 0;  
    /**
     * Random vertical offset of the car, applied for jitterTimer frames.
     */
    public int lateralJitter = 0;  
    public int jitterTimer = 0;  
    /**
     * Random vertical offset of the skid sparks while bumpTimer runs.
     */
    public int shakeOffset = 0;  
    public int bumpTimer = 0;  
    /**
     * Sideways drift from the road curve at the current speed. It pushes yaw and scrolls the
     * backdrops.
     */
    public int sway = 0;  
    /**
     * Alternates so that skid sparks show every other frame.
     */
    public boolean skidToggle = false;  

    /**
     * World length of one road band. When distanceTotal crosses it, the road advances by one band.
     */
    public int lapLength = 2000;  
    /**
     * Flips each band so the strip images keep their alternation as bands move.
     */
    public int laneParity = 1;  

    /**
     * Counts track steps within a lap. Steps 1 to 18 read the track table, 19 and 20 are straight
     * and bare, 21 to 23 form the start area, and after 23 the start area ends.
     */
    public int roadSegTimer = 0;  
    /**
     * Track table index, from 0 to 118.
     */
    public int segIndex = 0;  
    /**
     * Lateral velocity; yawSign and yawAbs cache its sign and size.
     */
    public int yawSpeed = 0;  
    public int yawSign = 0;
    public int yawAbs = 0; 
    /**
     * Forward speed in internal units; paint shows it divided by 5 as km/h. prevSpeedSign adds one
     * unit of drag while moving.
     */
    public int speed = 0;
    public int prevSpeedSign = 0;
    /**
     * Lateral car position, 0 at the road centre; positionSign and positionAbs cache its sign and
     * size.
     */
    public int position = 0;
    public int positionSign = 0;
    public int positionAbs = 0; 
    /**
     * Progress within the current band, from 0 to lapLength.
     */
    public int distanceTotal = 0;  
    /**
     * World x of the point at which the car is projected.
     */
    public int bgX = 0;  
    /**
     * Steering rate, normally -16 to 16; yawSpeed integrates it.
     */
    public int pitchSpeed = 0;  
    /**
     * Direction steered this frame, or 0 if none.
     */
    public int steerCache = 0;  

    /**
     * Per-lane state, indexed 0 for the player and 1 and 2 for rivals. laneX is the screen x used
     * for collisions.
     */
    public int laneX[]; 
    public int laneWorldX[];
    public int laneTarget[];
    public int laneWorldY[];
    public int laneDistance[];
    public int laneSpeed[];
    public int laneKind[];
    public boolean laneDrawn[];
    /**
     * Row at which drawRoad starts the next band.
     */
    public int nextStripRow = 0;  

    /**
     * Track table from loadTrack: a curve, a width code and left and right side codes for each
     * entry.
     */
    public int trackCurve[] = new int[130];
    public int trackWidth[] = new int[130];
    public int trackSideLeft[] = new int[130];
    public int trackSideRight[] = new int[130];

    /**
     * Ten-entry queue of road bands, from far (0) to near (9). updateHalfLap shifts it one step
     * per band, and drawRoad reads it by band index.
     */
    public int segSideLeft[] = new int[10];
    public int segSideRight[] = new int[10];
    public int segOffset[] = new int[10];
    public int segLateral[] = new int[10];
    /**
     * Targets for the next band. segLateral[0] and segOffset[0] ease toward roadLateral and
     * roadOffset, and roadSide* supply new side codes.
     */
    public int roadOffset = 0;
    public int roadLateral = 0;
    public int roadSideLeft = 0;
    public int roadSideRight = 0;
    /**
     * Offsets for the brake light and spark sprites, derived from the player's sprite sizes in
     * playRace.
     */
    public int fixedOffset = 0;  
    public int markerBeyond = 0;  
    public int markerLeft = 0;  
    public int markerRight = 0;  
    /**
     * Frame counter driving blinkOn, which is true three frames out of six.
     */
    public int frameCounter = 0;  
    public boolean blinkOn = false;  
    /**
     * Frames since the start, counted up to 40; the first 20 steer the car toward the centre.
     */
    public int introFrames = 0;  
    /**
     * Race stage: 1 during the intro, 9 once the intro ends on the road, and 10 after the next
     * band crossing. A stage above 8 allows accelerating, stage 8 forces braking, and a stage
     * above 9 draws barriers.
     */
    public int stage = 0;

    /**
     * Which of six viewport sizes cycleSkin has selected.
     */
    public int skinIndex = 0; 

    /**
     * Top (1) and bottom (2) screen points from the last drawLayeredSprite call.
     */
    public int
    projX1, projY1,
    projX2, projY2;

    /**
     * Screen x of the left and right trackside sprites and y of the right one; the barrier rows
     * start there.
     */
    public int clipLeft;
    public int clipRight;
    public int clipY;

    public int level;

    /**
     * When set, renderFrame lets the star key cycle viewport sizes.
     */
    public boolean autoPlay;

    /**
     * Set by the star key so the next renderFrame restarts frame pacing.
     */
    public boolean timerPending;
    /**
     * Anchor combinations, filled in by setViewport.
     */
    public int anchorMiddleLeft = 0;
    public int anchorCenter = 0;
    public int anchorMiddleRight = 0;
    public int anchorTopLeft = 0;
    public int anchorTopCenter = 0;
    public int anchorTopRight = 0;
    public int anchorBottomLeft = 0;
    public int anchorBottomRight = 0;
    public Font currentFont = null;
    public int fontHeight = 8;
    public boolean keysEnabled = true;

    /**
     * Offsets that centre the viewport within the reference size.
     */
    public int offsetY;
    public int offsetX;
    public int viewWidth;
    public int viewHeight;
    public int halfViewWidth;
    public int halfViewHeight;
    /**
     * Target milliseconds per frame for throttleFrame.
     */
    public int frameDelay = 100;
    /**
     * While set, each sprite load ends with a rendered frame.
     */
    public boolean loadingAssets = false;
    public GameCanvas host;
    public String scoreText;

    /**
     * Saved clip rectangles for pushClip and popClip, up to clipStackMax deep.
     */
    public int clipStackDepth;
    public int clipStackMax;
    public int clipStackX[];
    public int clipStackY[];
    public int clipStackW[];
    public int clipStackH[];
    /**
     * Palette for loadPngWithPalette, 3 bytes per entry, with room for 32 entries. usePalette
     * makes loadSprite and loadSpriteMap patch PNGs with it.
     */
    public byte paletteBytes[];
    public boolean usePalette;

    public Font fonts[] = new Font[20];

    /**
     * Resets every field to its start value. The getKeyCode calls ask the host for the UP, DOWN,
     * LEFT, RIGHT and FIRE codes.
     */
    public RaceGame(GameCanvas host, MainPRG racer, Graphics graphics, Display display) {
        paletteBytes = new byte[96];
        usePalette = false;
        keysEnabled = true;
        anchorMiddleLeft = 0;
        anchorCenter = 0;
        anchorMiddleRight = 0;
        anchorTopLeft = 0;
        anchorTopCenter = 0;
        anchorTopRight = 0;
        anchorBottomLeft = 0;
        anchorBottomRight = 0;
        currentFont = null;
        fontHeight = 8;
        frameDelay = 100;
        loadingAssets = false;
        autoPlay = false;
        timerPending = false;
        clipStackDepth = 0;
        clipStackMax = 5;
        // One more slot than clipStackMax, because pushClip writes at the current depth before
        // clamping that depth to clipStackMax.
        clipStackX = new int[clipStackMax + 1];
        clipStackY = new int[clipStackMax + 1];
        clipStackW = new int[clipStackMax + 1];
        clipStackH = new int[clipStackMax + 1];
        buffer = null;
        bufferSize = 1024;
        skinIndex = 0;
        readPos = 0;
        fileLength = 0;
        bytesRead = 0;
        bufferBase = 0;
        needsRepaint = true;
        frameCounter = 0;
        fonts = new Font[20];
        random = new Random();
        keyState = new boolean[100];
        keyStateNeg = new boolean[100];
        sprites = new Image[128];
        crcReady = false;
        endingActive =false;
        firstFrame = true;
        exitRequested = false;
        finalStage = false;
        redrawNeeded = false;
        segmentDirty = true;
        steerDir = 0;
        steerState = 0;
        steerLatch = true;
        cameraOffset = 0;
        endingFrames = 0;
        droneIndex = 1;
        clipTop = 0;
        trackHalfWidth = 0;
        quarterWidth = 0;
        laneOffset = 0;
        phase = 1;
        overlayY = 0;
        scrollX = 0;  
        scrollY = 0;  
        horizonY = 0;  
        zoom = 0;  
        flagAlt = 0;  
        lookAhead = 0;  
        centerX = 0;  
        pitchY = 0;  
        stripId = 0;  
        slope = 0;  
        stripCount = 0;  
        stripRow = 0;  
        stripIndex = 0;  
        lateralOffset = 0;
        prevLateral = 0;  
        tilt = 0;  
        prevTilt = 0;  
        stripTop = 0;  
        maxDistance = 0;  
        texWidth = 0;  
        texHeight = 0;  
        segmentDone = false; 
        gear = 6;
        distance = 0;
        startPhase = true;  
        roadState = 0; 
        startCountdownA = 0;
        startCountdownB = 0; 
        penalty = 0;  
        horizonPixel = 0; 
        droneActive = new int[4];
        barStep = 0;
        trackType = 0;
        skyType = 0;
        leftSpriteCode = "";  
        rightSpriteCode = "";  
        roadSpriteCode = "";  
        backdropCodeNear = ""; 
        backdropCodeFar = ""; 
        barSpriteCode = "";
        leftLandmarkCode = "";  
        rightLandmarkCode = "";  
        droneCount = 4;
        detailShift = 0;  
        skidTimer = 0;  
        skidVelocity = 0;  
        skidOffset = 0;  
        crashState = 0;  
        crashKind = 0; 
        flashTimer = 0; 
        timeRemaining = 0;  
        gameComplete = 0;  
        gameWon = 0;  
        checkpointFlash = 0;  
        flashCounter = 0;  
        skyColor = 0;  
        skyRed = 0;
        skyGreen = 0; 
        skyBlue = 0;  
        prevSkyColor = 0;
        prevSkyRed = 0;
        prevSkyGreen = 0;
        prevSkyBlue = 0;  
        halfLapReached = false;  
        brakingFlag = false; 
        steerAmount = 0;  
        lateralJitter = 0;  
        jitterTimer = 0;  
        shakeOffset = 0;  
        bumpTimer = 0;  
        sway = 0;  
        skidToggle = false;  

        lapLength = 2000;  
        laneParity = 1;  

        roadSegTimer = 0;  
        segIndex = 0;  
        yawSpeed = 0;  
        yawSign = 0;
        yawAbs = 0; 
        speed = 0;
        prevSpeedSign = 0;
        position = 0;
        positionSign = 0;
        positionAbs = 0; 
        distanceTotal = 0;  
        bgX = 0;  
        pitchSpeed = 0;  
        steerCache = 0;  

        // Sized by droneCount, which is 4; the race uses entries 0 to 2.
        laneX = new int[droneCount]; 
        laneWorldX = new int[droneCount];
        laneTarget = new int[droneCount];
        laneWorldY = new int[droneCount];
        laneDistance = new int[droneCount];
        laneSpeed = new int[droneCount];
        laneKind = new int[droneCount];
        laneDrawn = new boolean[droneCount];
        nextStripRow = 0;  
        trackCurve = new int[130];
        trackWidth = new int[130];
        trackSideLeft = new int[130];
        trackSideRight = new int[130];
        segSideLeft = new int[10];
        segSideRight = new int[10];
        segOffset = new int[10];
        segLateral = new int[10];
        roadOffset = 0;
        roadLateral = 0;
        roadSideLeft = 0;
        roadSideRight = 0;
        fixedOffset = 0;  
        markerBeyond = 0;  
        markerLeft = 0;  
        markerRight = 0;  
        frameCounter = 0;  
        blinkOn = false;  
        introFrames = 0;  
        stage = 0;
        this.host = host;
        this.host.getKeyCode(Canvas.UP);
        this.host.getKeyCode(Canvas.DOWN);
        this.host.getKeyCode(Canvas.LEFT);
        this.host.getKeyCode(Canvas.RIGHT);
        this.host.getKeyCode(Canvas.FIRE);
    }

    /**
     * Loops playRace while the host's gameMode is nonzero. playRace sets gameMode to 0 on exit, so
     * one race runs unless the host changes it again.
     */
    public final void run() {
        while(host.gameMode != 0)
            playRace();
    }

    /**
     * Clamps the requested size to 176 by 208, rebuilds backBuffer and screenGraphics, and resets
     * the camera constants. playRace and every drawing helper need this to have run.
     */
    public final void setViewport(int w, int h) {
        viewWidth = w;
        viewHeight = h;

        baseWidth = 176;
        baseHeight = 208;
        if(baseHeight == 146)
            baseHeight = 160;
        if(baseWidth <= viewWidth)
            viewWidth = baseWidth;
        if(baseHeight <= viewHeight)
            viewHeight = baseHeight;
        // Centring offsets; for a 128 by 128 view they are 24 and 40.
        offsetX = baseWidth - viewWidth >> 1;
        offsetY = baseHeight - viewHeight >> 1;
        backBuffer = null;
        // A new image is made on each call, so screenGraphics is fetched again; the old Graphics
        // would still draw on the discarded image.
        backBuffer = Image.createImage(viewWidth, viewHeight);
        screenGraphics = backBuffer.getGraphics();
        // This needs screenGraphics, so it must stay after the buffer is created.
        setFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        random.setSeed(System.currentTimeMillis());
        halfViewWidth = viewWidth >> 1;
        halfViewHeight = viewHeight >> 1;
        needsRepaint = true;
        // The camera sits 2000 units up and 1000 units behind the origin; computeProjection uses
        // these values together with perspective and depthOffset.
        camOriginX = 0;
        camOriginY = 2000;
        camOriginZ = -1000;
        focalX = 1000;
        focalY = 1000;
        perspective =  70;
        depthOffset = 8500;
        // Vanishing point one pixel left of centre and five pixels above it; playRace later moves
        // horizonCenterY to the road strip.
        horizonCenterX = -1 + halfViewWidth;
        horizonCenterY = -5 + halfViewHeight;
        anchorTopLeft = Graphics.TOP | Graphics.LEFT;
        anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
        anchorTopRight = Graphics.TOP | Graphics.RIGHT;
        anchorMiddleLeft = Graphics.VCENTER | Graphics.LEFT;
        anchorCenter = Graphics.HCENTER | Graphics.VCENTER;
        anchorMiddleRight = Graphics.VCENTER | Graphics.RIGHT;
        anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
        anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT;
        // All 20 font slots share the one font.
        for(int slot = 0; slot < 20; slot++)
            fonts[slot] = currentFont;

    }

    /**
     * Renders one frame between asset loads so the screen keeps updating.
     */
    private void tick() {
        renderFrame();
    }

    /**
     * Must run after setViewport, because it sets the font on screenGraphics; fontHeight follows
     * the chosen font.
     */
    private void setFont(int face, int style, int size) {
        currentFont = Font.getFont(face, style, size);
        screenGraphics.setFont(currentFont);
        fontHeight = getFontHeight();
    }

    /**
     * Reads a text palette. Two header lines are skipped, the third gives the entry count, and
     * each following line gives red, green and blue as its first three space-separated fields. A
     * number that fails to parse stops reading early, and the stream is closed either way.
     */
    private void loadPalette(String path) {
        openStream(path);
        readLine();
        readLine();
        try {
            int count = Integer.parseInt(readLine());
            for(int index = 0; index < count; index++) {
                String line;
                int red = Integer.parseInt(getField(line = readLine(), 1, ' '));
                int green = Integer.parseInt(getField(line, 2, ' '));
                int blue = Integer.parseInt(getField(line, 3, ' '));
                // Entries are packed three bytes each into paletteBytes.
                paletteBytes[index * 3 + 0] = (byte)red;
                paletteBytes[index * 3 + 1] = (byte)green;
                paletteBytes[index * 3 + 2] = (byte)blue;
            }

        }
        catch(NumberFormatException e) { }
        closeStream();
    }

    /**
     * Fills a slot, preferring a tile map when a .map resource of the same name exists. Otherwise
     * it loads a PNG, patched with paletteBytes when usePalette is set. Names are lower-cased. The
     * old image is dropped first so its memory is freed before the new one is decoded.
     */
    private void loadSprite(int index, String name) {
        if(sprites[index] != null) {
            sprites[index] = null;
            System.gc();
        }
        // readFileSize doubles as an existence test; 0 means the map is missing or empty.
        if(readFileSize(new StringBuffer().append(name.toLowerCase()).append(".map").toString()) != 0) {
            loadSpriteMap(index, name.toLowerCase(), name.toLowerCase());
            return;
        }
        // If the PNG cannot be read, the slot stays null; spriteWidth and spriteHeight then report
        // 0, and drawSprite draws nothing.
        try {
            if(!usePalette)
                sprites[index] = Image.createImage(new StringBuffer().append(name.toLowerCase()).append(".png").toString());
            else
                loadSpriteWithPalette(index, name.toLowerCase(), paletteBytes);
        }
        catch(IOException e) { }
        // With loadingAssets set, a frame is rendered after each load.
        if(loadingAssets)
            tick();
    }

    /**
     * Builds an image from 8-by-8 tiles. The .map holds the column and row counts as two
     * big-endian 16-bit values, followed by one tile number per cell, row by row. The PNG is the
     * tile sheet, numbered left to right and top to bottom.
     */
    private void loadSpriteMap(int index, String name, String mapName) {
        stream = null;
        int mapLength;
        if((mapLength = readFileSize(new StringBuffer().append(mapName.toLowerCase()).append(".map").toString())) == 0)
            return;
        buffer = null;
        System.gc();
        // The whole map is read into buffer in a single read call.
        buffer = new byte[mapLength];
        Image image = null;
        try {
            if(!usePalette)
                image = Image.createImage(new StringBuffer().append(name.toLowerCase()).append(".png").toString());
            else
                image = loadPngWithPalette(name.toLowerCase(), paletteBytes);
        }
        catch(IOException e) { }
        stream = getClass().getResourceAsStream(new StringBuffer().append(mapName.toLowerCase()).append(".map").toString());
        if(stream == null)
            return;
        try {
            stream.read(buffer);
            stream.close();
        }
        catch(IOException e) {
            stream = null;
            return;
        }
        int cols = (buffer[0] << 8) + buffer[1];
        int rows = (buffer[2] << 8) + buffer[3];
        // The result's size is the cell grid times 8 pixels.
        sprites[index] = Image.createImage(cols << 3, rows << 3);
        Graphics graphics = sprites[index].getGraphics();
        int tilesPerRow = image.getWidth() >> 3;
        pushClip();
        for(int row = 0; row < rows; row++)
            for(int col = 0; col < cols; col++) {
                graphics.setClip(col << 3, row << 3, 8, 8);
                int tile;
                // Bytes are signed, so tile numbers 128 to 255 come back negative and are shifted
                // up by 256.
                if((tile = buffer[4 + col + row * cols]) < 0)
                    tile = 256 + tile;
                int tileRow = tile / tilesPerRow;
                // Draws the whole sheet, offset so the chosen tile lands in this cell. For
                // example, tile 13 from a 64-pixel-wide sheet (8 tiles per row) is in row 1,
                // column 5, so the sheet is shifted 40 pixels left and 8 pixels up relative to the
                // cell.
                graphics.drawImage(image, (col << 3) - (tile - tileRow * tilesPerRow << 3), (row << 3) - (tileRow << 3), Graphics.TOP | Graphics.LEFT);
            }

        popClip();
        System.gc();
        if(loadingAssets)
            tick();
    }

    /**
     * Negative codes are stored by magnitude in keyStateNeg.
     */
    private void clearKeyState(int key) {
        if(key >= 0) {
            keyState[key] = false;
            return;
        } else {
            keyStateNeg[-key] = false;
            return;
        }
    }

    /**
     * Returns 0 for an empty slot, so callers can size things against missing images.
     */
    private short spriteHeight(int index) {
        if(sprites[index] != null)
            return (short)sprites[index].getHeight();
        else
            return 0;
    }

    private short spriteWidth(int index) {
        if(sprites[index] != null)
            return (short)sprites[index].getWidth();
        else
            return 0;
    }

    /**
     * Draws only on frames that will be shown; an empty slot or any other drawing error is
     * ignored.
     */
    private void drawSprite(int index, int x, int y, int anchor) {
        if(frameReady)
            try {
                screenGraphics.drawImage(sprites[index], x, y, anchor);
            }
            catch(Exception e) { }
    }

    /**
     * Fits a sprite into a box of the given height centred on x. It draws the sprite four times,
     * each copy clipped to one quadrant and anchored to that quadrant's outer corner, so a sprite
     * larger than the box keeps its corners and loses its middle. For a 40 by 40 sprite in a
     * 20-pixel box, tileWidth and height become 20, halfW and halfH become 10, and offX and offY
     * become -3, so the top-left quadrant shows sprite pixels 3 to 12.
     */
    private void drawSpriteTiled(int index, int x, int top, int bottom) {
        if(frameReady) {
            pushClip();
            try {
                int height = bottom - top;
                int tileWidth;
                // The width keeps the sprite's aspect ratio at the box height but never exceeds
                // the sprite's own width; a zero sprite height throws, and the exception is caught
                // below.
                if((tileWidth = spriteWidth(index) * height / spriteHeight(index)) - spriteWidth(index) > 0)
                    tileWidth = spriteWidth(index);
                if(height - spriteHeight(index) > 0)
                    height = spriteHeight(index);
                int halfW = tileWidth >> 1;
                int halfH = height >> 1;
                // Shifts each copy inward by an eighth of the size difference; the shift is zero
                // when the box is at least as large as the sprite.
                int offX = tileWidth - spriteWidth(index) >> 3;
                int offY = height - spriteHeight(index) >> 3;
                screenGraphics.setClip(x - halfW, top, halfW, halfH);
                screenGraphics.drawImage(sprites[index], x - halfW + offX, top + offY, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(x, top, halfW, halfH);
                // One anchor per corner of the box.
                screenGraphics.drawImage(sprites[index], x + halfW - offX, top + offY, Graphics.TOP | Graphics.RIGHT);
                screenGraphics.setClip(x - halfW, top + halfH, halfW, halfH);
                screenGraphics.drawImage(sprites[index], x - halfW + offX, top + height - offY, Graphics.BOTTOM | Graphics.LEFT);
                screenGraphics.setClip(x, top + halfH, halfW, halfH);
                screenGraphics.drawImage(sprites[index], x + halfW - offX, top + height - offY, Graphics.BOTTOM | Graphics.RIGHT);
            }
            catch(Exception e) { }
            popClip();
        }
    }

    /**
     * Copies backBuffer and draws the HUD text over it, but only once per rendered frame; other
     * repaints leave the screen as it is.
     */
    public final void paint(Graphics graphics)  {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        if(frameReady && needsRepaint) { 
            try {
                needsRepaint = false;
                graphics.drawImage(backBuffer, offsetX/12, offsetY/12, Graphics.TOP | Graphics.LEFT);
                if(firstFrame) {
                    firstFrame = false;
                }
                 
                graphics.setColor(255,255,255);
                graphics.drawString("Score: "+scoreText, 105, 20, Graphics.TOP | Graphics.LEFT);
                // Time is shown while some remains, and blinks once it has run out.
                if(timeRemaining < 1 & blinkOn | timeRemaining > 0)
                    graphics.drawString("Time: "+(timeRemaining>>3), 100, 10, Graphics.TOP | Graphics.LEFT);
                // Internal speed divided by 5 is shown as km/h.
                graphics.drawString("Km/h: "+speed/5, 10, 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("Level:"+level, 5, 5, Graphics.TOP | Graphics.LEFT);
                // Once time is out or the game is complete, each paint counts gameComplete up, and
                // after 100 paints the race loop is told to stop.
                if(timeRemaining < 1 | gameComplete != 0) {
                    gameComplete++;
                    if(gameComplete > 100)
                        exitRequested = true;
                    graphics.setColor(255,255,255);
                    if(gameWon == 1)
                        graphics.drawString("Game Complete", host.getWidth()/2, host.getHeight()/2+30, Graphics.BOTTOM | Graphics.HCENTER);
                    else {
                        graphics.setColor(0,0,0);
                        graphics.drawString("Game Over", host.getWidth()/2, host.getHeight()/2+30, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawString("Your Score:"+scoreText, host.getWidth()/2-30, host.getHeight()/2+50, Graphics.TOP | Graphics.LEFT);
                    }
                }
                graphics.setColor(200,50,50);
                // Decremented on every paint; the blinking checkpoint text and the stage number
                // show while the count was still positive.
                if(checkpointFlash-- > 0) {
                    graphics.setColor(255,250,250);
                    if(blinkOn)
                        graphics.drawString("Check Point Arrives", host.getWidth()/2, host.getHeight()/2+30, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.setColor(200,50,50);
                    graphics.drawString("---Stage---"+level, host.getWidth()/2, host.getHeight()/2+50, Graphics.BOTTOM | Graphics.HCENTER);
                }
            } catch (Exception e) {
                System.out.println("i am in paint-------yyyyyyyyyyyyyy----"+backBuffer+"iiiiii"+offsetX+"---uuuuuu=="+offsetY);
            }
        }
    }
    private static int signum(int value) {
        if(value > 0)
            return 1;
        else
            return value < 0 ? -1 : 0;
    }

    private static int abs(int value) {
        if(value > 0)
            return value;
        else
            return -value;
    }

    /**
     * Accelerate accepts codes 1, 10 and 59 and their negatives; through isKeyHeld, code 1 reads
     * the Canvas.UP entry that pressKey sets.
     */
    private boolean isAccelerateHeld() {
        return isKeyHeld(-1) | isKeyHeld(-10) | isKeyHeld(-59) | isKeyHeld(1) | isKeyHeld(10) | isKeyHeld(59)|isKeyHeld(1);
    }

    /**
     * Brake; codes 2 and 6 both read the Canvas.DOWN entry.
     */
    private boolean isBrakeHeld() {
        return isKeyHeld(-2) | isKeyHeld(-11) | isKeyHeld(-60) | isKeyHeld(2) | isKeyHeld(11) | isKeyHeld(60)|isKeyHeld(6);
    }

    /**
     * Steer left; code 3 reads the Canvas.LEFT entry.
     */
    private boolean isYawLeftHeld() {
        return isKeyHeld(-3) | isKeyHeld(-12) | isKeyHeld(-61) | isKeyHeld(3) | isKeyHeld(12) | isKeyHeld(61)|isKeyHeld(3);
    }

    /**
     * Steer right; codes 4 and 5 both read the Canvas.RIGHT entry.
     */
    private boolean isYawRightHeld() {
        return isKeyHeld(-4) | isKeyHeld(-13) | isKeyHeld(-62) | isKeyHeld(4) | isKeyHeld(13) | isKeyHeld(62)|isKeyHeld(5);
    }

    /**
     * Codes 1 to 4 are remapped to the UP, DOWN, LEFT and RIGHT game actions before lookup. Other
     * codes index the arrays directly, so magnitudes must stay below 100.
     */
    private boolean isKeyHeld(int key) {
      
    // The Canvas constants are UP 1, DOWN 6, LEFT 2 and RIGHT 5, so codes 2, 3 and 4 move to other
    // entries while 1 stays where it is.
    if (key == 1) key = Canvas.UP;
    else if (key == 2) key = Canvas.DOWN;
    else if (key == 3) key = Canvas.LEFT;
    else if (key == 4) key = Canvas.RIGHT;
    
        if(key >= 0) 
            return keyState[key];
        else
            return keyStateNeg[-key];
    }

    /**
     * Clears UP, DOWN, LEFT and RIGHT only while keysEnabled is true; otherwise a key stays held.
     */
    public final  void releaseKey(int key) {
        // Each case matches a game action constant, so key is already 1, 2, 5 or 6 and indexes
        // keyState directly.
        switch(key) {
        case Canvas.UP:
            if(((key > 100 ? 1 : 0) | (key < -100 ? 1 : 0)) != 0)
                break;
            if(keysEnabled) {
                if(key >= 0)
                    keyState[key] = false;
                else
                    keyStateNeg[-key] = false;
                break;
            }
            break;

        case Canvas.DOWN:
            if(((key > 100 ? 1 : 0) | (key < -100 ? 1 : 0)) != 0)
                break;
            if(keysEnabled) {
                if(key >= 0)
                    keyState[key] = false;
                else
                    keyStateNeg[-key] = false;
                break;
            }
            break;

        case Canvas.LEFT:
            if(((key > 100 ? 1 : 0) | (key < -100 ? 1 : 0)) != 0)
                break;
            if(keysEnabled) {
                if(key >= 0)
                    keyState[key] = false;
                else
                    keyStateNeg[-key] = false;
                break;
            }
            break;

        case Canvas.RIGHT:
            if(((key > 100 ? 1 : 0) | (key < -100 ? 1 : 0)) != 0)
                break;
            if(keysEnabled) {
                if(key >= 0)
                    keyState[key] = false;
                else
                    keyStateNeg[-key] = false;
                break;
            }
            break;
        }
    }

    /**
     * Records only the Canvas UP, LEFT, RIGHT and DOWN game actions. Unlike
     * releaseKey, it ignores keysEnabled.
     */
    public final void pressKey(int key) {
        // Each case sets the held flag for the game action value itself, which is 1, 2, 5 or 6.
        switch(key) {
        case Canvas.UP:
            if(((key > 100 ? 1 : 0) | (key < -100 ? 1 : 0)) != 0)
                break;
            if(key >= 0)
                keyState[key] = true;
            else
                keyStateNeg[-key] = true;
            break;

        case Canvas.DOWN:
        if(((key > 100 ? 1 : 0) | (key < -100 ? 1 : 0)) != 0)
                break;
            if(key >= 0)
                keyState[key] = true;
            else
                keyStateNeg[-key] = true;
            break;

        case Canvas.LEFT:
            if(((key > 100 ? 1 : 0) | (key < -100 ? 1 : 0)) != 0)
                break;
            if(key >= 0)
                keyState[key] = true;
            else
                keyStateNeg[-key] = true;
            break;

        case Canvas.RIGHT:
            if(((key > 100 ? 1 : 0) | (key < -100 ? 1 : 0)) != 0)
                break;
            if(key >= 0)
                keyState[key] = true;
            else
                keyStateNeg[-key] = true;
            break;
        }
    }

    /**
     * Restarts pacing from now and forces the next frame to draw. advanceStage calls it after each
     * load step, so loading time is not counted as lag.
     */
    private void resetFrameTimer() {
        frameStart = System.currentTimeMillis();
        frameDebt = 0L;
        frameReady = true;
    }

    // Busy-waits off any spare time; skips drawing while the loop runs behind.
    private void throttleFrame(int frameMs) {
        // Example at 100 ms per frame: a 60 ms frame adds 40 to frameDebt, which is spun off, and
        // the next frame draws. A 150 ms frame leaves -50, so the next frame is computed but not
        // drawn. Once the deficit exceeds eight frames (800 ms), drawing resumes and the debt is
        // forgotten.
        long now;
        long elapsed = (now = System.currentTimeMillis()) - frameStart;
        frameDebt += frameMs - elapsed;
        if(frameDebt > 0L) {
            if(frameReady) {
                long spun;
                // The spin is measured from now, not from frameStart, and happens only when the
                // frame was being drawn.
                for(spun = 0L; frameDebt - spun > 0L; spun = System.currentTimeMillis() - now);
                frameDebt -= spun;
            }
            frameReady = true;
        } else {
            frameReady = false;
            if(frameDebt < -(frameMs << 3)) {
                frameReady = true;
                frameDebt = 0L;
            }
        }
        // Taken after the spin, so the next elapsed time excludes it.
        frameStart = System.currentTimeMillis();
    }

    /**
     * Each star press moves to the next of six viewport sizes, wrapping from 96 by 65 back to 176
     * by 208, and rebuilds the back buffer. The key flag is cleared so that one press gives one
     * step.
     */
    private void cycleSkin() {
        if(isKeyHeld(Canvas.KEY_STAR)) {
            clearKeyState(Canvas.KEY_STAR);
            int w = 0;
            int h = 0;
            skinIndex++;
            if(skinIndex == 6)
                skinIndex = 0;
            if(skinIndex == 0) {
                w = 176;
                h = 208;
            }
            if(skinIndex == 1) {
                w = 120;
                h = 160;
            }
            if(skinIndex == 2) {
                w = 128;
                h = 128;
            }
            if(skinIndex == 3) {
                w = 128;
                h = 127;
            }
            if(skinIndex == 4) {
                w = 101;
                h = 80;
            }
            if(skinIndex == 5) {
                w = 96;
                h = 65;
            }
       
            setViewport(w, h);
        }
    }

    /**
     * A pending timer reset is handled even when the frame would otherwise be skipped, and it
     * makes that frame draw.
     */
    private void renderFrame() {
        if(timerPending) {
            timerPending = false;
            resetFrameTimer();
        }
        if(!frameReady)
            return;
        needsRepaint = true;
        // repaint followed by serviceRepaints blocks until paint has copied backBuffer, so the
        // loop cannot draw over the image mid-copy.
        host.repaint(offsetX, offsetY, viewWidth, viewHeight);
     
        host.serviceRepaints();
        if(autoPlay)
            cycleSkin();
    }

    /**
     * Projects a world point relative to the camera into projectedX and projectedY. Depth is
     * scaled by perspective, divided by 8 and offset by depthOffset before the divide. For the
     * point (0, 0, 1000): relY is -2000, relZ is 2000 × 70 = 140000, the divisor is 17500 + 8500 =
     * 26000, and projectedY is horizonCenterY + 76.
     */
    private void computeProjection(int x, int y, int z) {
        relX = x - camOriginX;
        relY = y - camOriginY;
        relZ = (z - camOriginZ) * perspective;
        // Points behind the camera are treated as lying at its depth, so the divisor stays at
        // least depthOffset.
        if(relZ < 0)
            relZ = 0;
        projectedX = relX * focalX / ((relZ >> 3) + depthOffset) + horizonCenterX;
        projectedY = -(relY * focalY / ((relZ >> 3) + depthOffset)) + horizonCenterY;
    }

    /**
     * Measures a resource by reading it to the end in bufferSize chunks, and returns 0 if it is
     * missing or empty or a read fails. It leaves buffer as a fresh bufferSize array and closes
     * the stream.
     */
    private int readFileSize(String name) {
        int status = -2;
        int total = 0;
        buffer = null;
        stream = null;
        System.gc();
        buffer = new byte[bufferSize];
        stream = getClass().getResourceAsStream(name.toLowerCase());
        if(stream == null)
            return 0;
        try {
            // status starts at -2 so the loop runs at least once; the loop stops when a read
            // returns -1 or 0.
            while(((status != -1 ? 1 : 0) & (status != 0 ? 1 : 0)) != 0)
                if((status = stream.read(buffer)) != -1)
                    total += status;

            stream.close();
            return total;
        }
        catch(IOException e) {
            stream = null;
        }
        return 0;
    }

    /**
     * Builds the standard CRC-32 table for the reflected polynomial 0xEDB88320, the checksum that
     * PNG uses for its chunks.
     */
    private void initCrcTable() {
        for(int n = 0; n < 256; n++) {
            long c = n;
            for(int k = 0; k < 8; k++)
                if((c & 1L) != 0L)
                    c = 0xedb88320L ^ c >> 1;
                else
                    c >>= 1;

            crcTable[n] = c;
        }

        crcReady = true;
    }

    /**
     * Table-driven update. Each signed byte is combined with the running value and masked to 8
     * bits before the lookup.
     */
    private long crc32Update(long crc, byte[] bytes, int from, int to) {
        long value = crc;
        if(!crcReady)
            initCrcTable();
        for(int pos = from; pos < to; pos++)
            value = crcTable[(int)((value ^ bytes[pos]) & 0xffL)] ^ value >> 8;

        return value;
    }

    /**
     * Standard CRC-32 over the bytes from `from` to `to - 1`: start from all ones and invert the
     * result.
     */
    private long crc32(byte[] bytes, int from, int to) {
        return crc32Update(0xffffffffL, bytes, from, to) ^ 0xffffffffL;
    }

    // Loads a PNG, replaces its PLTE chunk with the given palette and fixes the chunk CRC.
    private Image loadPngWithPalette(String name, byte[] pal) {
        // The file is measured first and then read whole into a buffer of exactly that size.
        int pngLength;
        if((pngLength = readFileSize(new StringBuffer().append(name).append(".png").toString())) == 0)
            return null;
        buffer = new byte[pngLength];
        stream = getClass().getResourceAsStream(new StringBuffer().append(name).append(".png").toString());
        try {
            stream.read(buffer);
            stream.close();
            int markers = 0;
            int paletteSize = 0;
            int pos = 0;
            // Scans for the bytes of the chunk type PLTE, stopping with pos at the first data
            // byte. On each step paletteSize is recomputed from the two bytes before pos, so at
            // the match it holds the low 16 bits of the chunk length divided by 3; a length of 96
            // gives 32 entries.
            for(; pos < buffer.length && markers < 4; pos++) {
                if(pos > 1) {
                    paletteSize = (buffer[pos - 1] + (buffer[pos - 2] << 8)) / 3;
                }
                if(buffer[pos] == 80) {
                    markers++;
                    pos++;
                    if(buffer[pos] == 76) {
                        markers++;
                        pos++;
                        if(buffer[pos] == 84) {
                            markers++;
                            pos++;
                            if(buffer[pos] == 69)
                                markers++;
                        }
                    }
                }
            }

            int paletteStart = pos;
            if(markers < 4)
                System.out.println(new StringBuffer().append("Error, file ").append(name).append(" doesn't contain a palette!").toString());
            else
                for(int entry = 0; entry < pal.length && entry / 3 < paletteSize; entry += 3) {
                    buffer[pos] = pal[entry];
                    pos++;
                    buffer[pos] = pal[entry + 1];
                    pos++;
                    buffer[pos] = pal[entry + 2];
                    pos++;
                }

            // A chunk CRC covers the four type bytes and the data, which is why it starts 4 bytes
            // before paletteStart. The CRC is written big-endian right after the data, where the
            // chunk's CRC field sits.
            long crc = crc32(buffer, paletteStart - 4, paletteStart + paletteSize * 3);
            int end = paletteStart + paletteSize * 3;
            buffer[end + 0] = (byte)((crc & 0xffffffffff000000L) >> 24);
            buffer[end + 1] = (byte)((crc & 0xff0000L) >> 16);
            buffer[end + 2] = (byte)((crc & 0xff00L) >> 8);
            buffer[end + 3] = (byte)(crc & 0xffL);
            try {
                // Decodes the patched bytes; any decoding error yields null.
                return Image.createImage(buffer, 0, pngLength);
            }
            catch(Exception e) {
                return null;
            }
        }
        catch(IOException e) {
            return null;
        }
    }

    /**
     * Stores and returns the patched image; null on failure leaves the slot empty.
     */
    private Image loadSpriteWithPalette(int index, String name, byte[] pal) {
        sprites[index] = loadPngWithPalette(name, pal);
        return sprites[index];
    }

    /**
     * Prepares sequential reading with readByte: it measures the file, reopens it and allocates a
     * bufferSize buffer. Returns false if the file is missing or empty.
     */
    private boolean openStream(String name) {
        bytesRead = 0;
        readPos = 0;
        bufferBase = 0;
        stream = null;
        fileLength = readFileSize(name.toLowerCase());
        if(fileLength == 0)
            return false;
        stream = getClass().getResourceAsStream(name.toLowerCase());
        if(stream == null)
            return false;
        buffer = null;
        buffer = new byte[bufferSize];
        if(stream != null)
            return true;
        else
            return false;
    }

    /**
     * Closes the stream and drops the buffer; this pairs with openStream.
     */
    private void closeStream() {
        try {
            stream.close();
        }
        catch(IOException e) { }
        buffer = null;
        readPos = 0;
        bytesRead = 0;
        bufferBase = 0;
        System.gc();
    }

    /**
     * Returns the next byte as a signed value, refilling buffer from the stream when readPos
     * passes bytesRead. Returns -1 when the stream reports end of data or an empty read, and 0
     * when the index falls outside the buffer.
     */
    private int readByte() {
        int value = 0;
        readPos++;
        try {
            if(readPos <= bytesRead)
                return buffer[readPos - bufferBase + bufferSize - 1];
            value = stream.read(buffer);
        }
        catch(Exception e) { }
        if(((value == -1 ? 1 : 0) | (value == 0 ? 1 : 0)) != 0)
            return -1;
        try {
            bytesRead += value;
            bufferBase += bufferSize;
            return buffer[readPos - bufferBase + bufferSize - 1];
        }
        catch(Exception e) {
            return 0;
        }
    }

    /**
     * Collects characters until a CR, an LF, the end of data or a zero byte, then consumes one
     * more byte, which for a CRLF ending is the LF.
     */
    private String readLine() {
        String line = "";
        char c = '\0';
        int value = -2;
        while(c != '\n' && c != '\r' && value != -1 && value != 0) 
            if((c = (char)(value = readByte())) != '\n' && c != '\r' && value != -1 && value != 0)
                line = new StringBuffer().append(line).append(c).toString();

        readByte();
        return line;
    }

    /**
     * Returns the field at the given index, counting from 1, of text split on sep; the last field
     * runs to the end of the text. For "10 20 30", index 2 gives "20" and index 3 gives "30".
     * Index -1 returns the whole text, and a missing field gives an empty string.
     */
    private static String getField(String text, int index, char sep) {
        int count = 0;
        int start = 0;
        if(index == -1)
            return text;
        for(int pos = 0; pos < text.length(); pos++) {
            if(((text.charAt(pos) == sep ? 1 : 0) | (pos == text.length() - 1 ? 1 : 0)) != 0) {
                if(index == ++count) {
                    if(pos == text.length() - 1)
                        return text.substring(start, pos + 1);
                    else
                        return text.substring(start, pos);
                }
                start = pos + 1;
            }
        }

        return "";
    }

    private int getFontHeight() {
        return currentFont.getHeight();
    }

    /**
     * Saves the screenGraphics clip. Beyond clipStackMax levels, the top entry is overwritten
     * instead of the stack growing.
     */
    private void pushClip() {
        clipStackX[clipStackDepth] = screenGraphics.getClipX();
        clipStackY[clipStackDepth] = screenGraphics.getClipY();
        clipStackW[clipStackDepth] = screenGraphics.getClipWidth();
        clipStackH[clipStackDepth] = screenGraphics.getClipHeight();
        clipStackDepth++;
        if(clipStackDepth > clipStackMax)
            clipStackDepth = clipStackMax;
    }

    /**
     * Restores the last saved clip; popping an empty stack restores entry 0 again.
     */
    private void popClip() {
        clipStackDepth--;
        if(clipStackDepth < 0)
            clipStackDepth = 0;
        screenGraphics.setClip(clipStackX[clipStackDepth], clipStackY[clipStackDepth], clipStackW[clipStackDepth], clipStackH[clipStackDepth]);
    }

    /**
     * Packs a colour as 0xRRGGBB; packColor(110, 121, 93) is 0x6E795D.
     */
    private static int packColor(int red, int green, int blue) {
        return blue + (green << 8) + (red << 8 << 8);
    }

    /**
     * Inverse of packColor for components 0 to 255; it writes colorRed, colorGreen and colorBlue.
     */
    private void unpackColor(int packed) {
        colorRed = packed >> 8 >> 8;
        int rest = packed - (colorRed << 8 << 8);
        colorGreen = rest >> 8;
        colorBlue = rest - (colorGreen << 8);
    }

    /**
     * Scales the magnitude of a random int to the range 0..n by proportion; n itself comes up only
     * when the magnitude is at least 0x7fffffff. Example: n = 16 with raw = 0x40000000 gives 8.
     */
    private int randomInt(int n) {
        long max = 0x7fffffffL;
        long raw;
        if((raw = random.nextInt()) < 0L)
            raw = -raw;
        return (int)(n * raw / max);
    }

    /**
     * Projects a sprite's foot at the world point and its top at a height proportional to the
     * image height, h × (2^shift + 24) units. It then draws the sprite with drawSpriteTiled
     * between the two projected rows at their mean x. With shift 4, a 20-pixel sprite stands 800
     * units tall. offX and offY shift the result on screen, which callers use for curve and tilt.
     */
    private void drawLayeredSprite(int index, int offX, int offY, int worldX, int worldY, int worldZ, int shift) {
        computeProjection(worldX, worldY + (spriteHeight(index) << shift) + (spriteHeight(index) << 4) + (spriteHeight(index) << 3), worldZ);
        projX1 = projectedX + offX;
        projY1 = projectedY + offY;
        computeProjection(worldX, worldY, worldZ);
        projX2 = projectedX + offX;
        projY2 = projectedY + offY;
        drawSpriteTiled(index, projX1 + projX2 >> 1, projY1, projY2);
    }

    /**
     * Same projection as drawLayeredSprite, but draws the sprite unscaled, centred on the midpoint
     * between the projected top and foot.
     */
    private void drawLayeredSpriteCentred(int index, int offX, int offY, int worldX, int worldY, int worldZ, int shift) {
        computeProjection(worldX, worldY + (spriteHeight(index) << shift) + (spriteHeight(index) << 4) + (spriteHeight(index) << 3), worldZ);
        projX1 = projectedX + offX;
        projY1 = projectedY + offY;
        computeProjection(worldX, worldY, worldZ);
        projX2 = projectedX + offX;
        projY2 = projectedY + offY;
        drawSprite(index, projX1 + projX2 >> 1, projY1 + projY2 >> 1, anchorCenter);
    }

    /**
     * A hit occurs when the rival is between 500 and 1500 plus half the player's speed ahead and
     * within 32 screen pixels of the player's car. The rival is then placed 1500 ahead at the
     * player's speed, and the player loses half its speed and is pushed away for four frames. A
     * rival on the right gives steerAmount 4, which updatePitch turns into full left lock.
     */
    private void checkRivalCollision(int lane) {
        if(laneDistance[lane] > 500 && laneDistance[lane] < 1500 + (speed >> 1) && laneKind[lane] != 0 && abs(laneX[lane] - laneX[0]) < 32) {
            laneDistance[lane] = 1500;
            laneSpeed[lane] = speed;
            speed >>= 1;
            steerAmount = signum(laneX[lane] - laneX[0]) << 2;
            jitterTimer = 5;
            // Sparks appear only if the car is still moving after the hit.
            if(speed > 10)
                bumpTimer = 5;
        }
    }

    /**
     * Advances one rival. laneDistance is its distance ahead, laneSpeed its speed, laneWorldX
     * its lateral x and laneTarget the x it drifts to. laneKind is its sprite slot, 0 meaning
     * inactive. Beyond 20000 a drone is parked. Under 1000 it is dropped and respawns at 20000
     * only if the player is faster than it.
     */
    private void updateLane(int lane) {
        if(laneDistance[lane] >= 20001) {
            laneDistance[lane] = 20001;
            laneKind[lane] = 0;
        } else if(laneDistance[lane] < 1000) {
            laneKind[lane] = 0;
            // The spawn chance per frame is one in (16 - level) × 4, for example one in 60 at
            // level 1. The new rival appears only if the player is faster, so the player closes in
            // on it.
            if(randomInt(16 - level << 2) == 0) {
                if(stage < 1)
                    laneSpeed[lane] = 250 + (randomInt(10) << 3);
                if(speed > laneSpeed[lane]) {
                    laneDistance[lane] = 20000;
                    if(finalStage)
                        laneTarget[lane] = 2100 * signum((randomInt(2) << 1) - 1);
                    else
                        laneTarget[lane] = 2100 * (randomInt(3) - 1);
                    laneWorldX[lane] = laneTarget[lane];
                    laneWorldY[lane] = 200;
                    // Picks one of the rival sprite slots, from 20 up.
                    laneKind[lane] = 20 + randomInt(droneCount);
                }
            }
        }
        // Speeds above 500 lose half the excess each frame; for example, 700 becomes 600.
        if(laneSpeed[lane] > 500)
            laneSpeed[lane] -= laneSpeed[lane] - 500 >> 1;
        // While the player is crashed, slower rivals gain 10 per frame.
        if(crashState > 0 && laneSpeed[lane] < 500)
            laneSpeed[lane] += 10;
        // At stage 9, rivals below 250 close a quarter of the gap; for example, 50 becomes 100.
        if(((stage == 9 ? 1 : 0) & (laneSpeed[lane] < 250 ? 1 : 0)) != 0)
            laneSpeed[lane] += 250 - laneSpeed[lane] >> 2;
        // Above speed 100, a rival changes lane when randomInt(1000) exceeds 980 - level, roughly
        // 20 + level times per 1000 frames.
        if(((randomInt(1000) > 980 - level ? 1 : 0) & (laneSpeed[lane] > 100 ? 1 : 0)) != 0)
            if(finalStage)
                laneTarget[lane] = 2100 * signum((randomInt(2) << 1) - 1);
            else
                laneTarget[lane] = 2100 * (randomInt(3) - 1);
        // Distance changes by the speed difference, so a faster player gains on the rival.
        laneDistance[lane] += laneSpeed[lane] - speed;
        // Moves 100 units per frame toward laneTarget. Targets are multiples of 2100 and rivals
        // spawn on one, so steps of 100 land on them exactly.
        laneWorldX[lane] += 100 * signum(laneTarget[lane] - laneWorldX[lane] >> 7);
        checkRivalCollision(lane); 
    }

    /**
     * Builds road image 63 (variant 1) for the track type. The arguments are the ground, road,
     * marking and line colours, in that order.
     */
    private void applyTrackColorsA()  {
        if(trackType==1)  buildLandscapeImage(1,110,121,93,70,71,65,220,220,220,110,110,110);
        if(trackType==2)  buildLandscapeImage(1,212,196,181,95,100,87,230,230,230,230,230,230);
        if(trackType==3)  buildLandscapeImage(1,82,54,44,62,57,47,230,230,230,230,230,230);
        if(trackType==4)  buildLandscapeImage(1,150,140,95,95,100,87,230,230,230,230,230,230);
        if(trackType==5)  buildLandscapeImage(1,150,165,75,95,100,87,230,230,230,230,230,230);
        if(trackType==6)  buildLandscapeImage(1,120,140,55,95,100,87,230,230,230,230,230,230);
        if(trackType==7)  buildLandscapeImage(1,150,140,95,168,148,117,230,230,230,230,230,230);
        if(trackType==8)  buildLandscapeImage(1,130,60,35,95,100,87,230,230,230,230,230,230);
        if(trackType==8)  buildLandscapeImage(1,130,60,35,95,100,87,230,230,230,230,230,230);
        if(trackType==9)  buildLandscapeImage(1,120,130,55,95,100,87,230,230,230,230,230,230);
    }
    /**
     * Builds road image 62 (variant 0); the two images alternate per band, which gives the road
     * its stripes.
     */
    private void applyTrackColorsB()  {
        if(trackType==1)  buildLandscapeImage(0,136,134,93,88,89,83,220,50,50,190,190,190);
        if(trackType==2)  buildLandscapeImage(0,233,217,200,135,140,120,230,60,60,130,130,130);
        if(trackType==3)  buildLandscapeImage(0,62,34,22,82,67,67,230,10,10,130,130,130);
        if(trackType==4)  buildLandscapeImage(0,185,155,105,135,140,120,230,60,60,130,130,130);
        if(trackType==5)  buildLandscapeImage(0,120,130,55,135,140,120,230,60,60,130,130,130);
        if(trackType==6)  buildLandscapeImage(0,100,120,75,135,140,120,230,60,60,130,130,130);
        if(trackType==7)  buildLandscapeImage(0,185,155,105,138,118,107,230,178,157,130,130,130);
        if(trackType==8)  buildLandscapeImage(0,160,90,65,135,140,120,230,60,60,130,130,130);
        if(trackType==9)  buildLandscapeImage(0,150,165,75,135,140,120,230,50,60,130,130,130);
    }

    // Loads one part of the next stage per call, selected by phase.
    private void advanceStage() {
        // Phase 1 keeps the current sky colour as the start of the fade, moves to the next level
        // and picks that level's resource codes.
        if(phase == 1) {
            prevSkyColor = skyColor;
            prevSkyRed =  skyRed;
            prevSkyGreen = skyGreen;
            prevSkyBlue = skyBlue;
            // Past level 14 the game is won instead of advancing, so level stays at 15.
            if(level > 14)
            {
                gameWon = 1;
                gameComplete = 1;
            } else {
                level++;
            }
            // Stage bonus of level × 256 points (768 on reaching level 3) plus 12 paints of
            // checkpoint text.
            if(level > 1) {
                distance += level << 8;
                checkpointFlash = 12;
            }
            // Every level except 16 starts with no codes, so each level sets only the codes it
            // uses.
            if(level != 16) {
                leftSpriteCode = "";
                rightSpriteCode = "";
                roadSpriteCode = "";
                backdropCodeNear = ""; 
                backdropCodeFar = ""; 
                barSpriteCode = "";
                leftLandmarkCode = "";  
                rightLandmarkCode = "";
            }
            if(level == 1) {
                trackType = 1;
                skyType = 1;
                leftSpriteCode = "1";
                rightSpriteCode = "9";
                roadSpriteCode = "a";
                backdropCodeNear = "1"; 
                backdropCodeFar = "1b"; 
                barSpriteCode = "1";
                leftLandmarkCode = "1";  
                rightLandmarkCode = "1";
            }
            if(level == 2) {
                trackType = 2;
                skyType = 3;
                leftSpriteCode = "3";
                backdropCodeNear = "3"; 
                backdropCodeFar = "3b"; 
                barSpriteCode = "";
                leftLandmarkCode = "";  
                rightLandmarkCode = "";
            }
            if(level == 3) {
                trackType = 4;
                skyType = 2;
                leftSpriteCode = "2";
                backdropCodeNear = "2"; 
                backdropCodeFar = "2b"; 
                barSpriteCode = "2";
                leftLandmarkCode = "";  
                rightLandmarkCode = "";
            }
            if(level == 4) {
                trackType = 2;
                skyType = 9;
                leftSpriteCode = "";
                backdropCodeNear = "5"; 
                backdropCodeFar = "3b"; 
                barSpriteCode = "";
                leftLandmarkCode = "";  
                rightLandmarkCode = "";
            }
            if(level == 5) {
                trackType = 5;
                skyType = 6;
                leftSpriteCode = "6";
                backdropCodeNear = "3b"; 
                backdropCodeFar = "1b"; 
                barSpriteCode = "";
                leftLandmarkCode = "";  
                rightLandmarkCode = "";
            }
            if(level == 6) {
                trackType = 1;
                skyType = 3;
                leftSpriteCode = "4";
                backdropCodeNear = "3"; 
                backdropCodeFar = "4b"; 
                barSpriteCode = "";
                leftLandmarkCode = "";  
                rightLandmarkCode = "";
            }
            if(level == 7) {
                trackType = 6;
                skyType = 8;
                leftSpriteCode = "3";
                backdropCodeNear = "3"; 
                backdropCodeFar = "1b"; 
                barSpriteCode = "";
                leftLandmarkCode = "";  
                rightLandmarkCode = "";
            }
            if(level == 8) {
                trackType = 3;
                skyType = 5;
                leftSpriteCode = "5";
                backdropCodeNear = "4"; 
                backdropCodeFar = "3b"; 
                barSpriteCode = "";
            }
            if(level == 9) {
                trackType = 6;
                skyType = 6;
                leftSpriteCode = "2";
                backdropCodeNear = "2"; 
                backdropCodeFar = "2b"; 
                barSpriteCode = "";
                leftLandmarkCode = "";  
                rightLandmarkCode = "";
            }
            if(level == 10) {
                trackType = 4;
                skyType = 4;
                leftSpriteCode = "3";
                backdropCodeNear = "1"; 
                backdropCodeFar = "4b"; 
                barSpriteCode = "";
                leftLandmarkCode = "";  
                rightLandmarkCode = "";
            }
            if(level == 11) {
                trackType = 2;
                skyType = 7;
                leftSpriteCode = "1";
                backdropCodeNear = "2"; 
                backdropCodeFar = "1b"; 
                barSpriteCode = "";
                leftLandmarkCode = "";  
                rightLandmarkCode = "";
            }
            if(level == 12) {
                trackType = 4;
                skyType = 8;
                leftSpriteCode = "2";
                backdropCodeNear = "3"; 
                backdropCodeFar = "2b"; 
                barSpriteCode = "2";
                leftLandmarkCode = "";  
                rightLandmarkCode = "";
            }
            if(level == 13) {
                trackType = 1;
                skyType = 4;
                leftSpriteCode = "3";
                backdropCodeNear = "3"; 
                backdropCodeFar = "1b"; 
                barSpriteCode = "";
                leftLandmarkCode = "";  
                rightLandmarkCode = "";
            }
            if(level == 14) {
                trackType = 3;
                skyType = 5;
                leftSpriteCode = "6";
                backdropCodeNear = "2"; 
                backdropCodeFar = "3"; 
                barSpriteCode = "";
                leftLandmarkCode = "";  
                rightLandmarkCode = "";
            }
            if(level == 15) {
                trackType = 6;
                skyType = 3;
                leftSpriteCode = "5";
                backdropCodeNear = "2"; 
                backdropCodeFar = "4b"; 
                barSpriteCode = "";
                leftLandmarkCode = "";  
                rightLandmarkCode = "";
            }
            if(level == 16) {
                leftSpriteCode = "1";
                rightSpriteCode = "9";
                roadSpriteCode = "a";
                barSpriteCode = "1";
            }

            if(level == 17) {
                trackType = 1;
                skyType = 10;
                leftSpriteCode = "2";
                rightSpriteCode = "9";
                roadSpriteCode = "a";
                backdropCodeNear = "1";
                backdropCodeFar = "1b";  
                barSpriteCode = "1";
                leftLandmarkCode = "fill_01";  
            }
        }
        // Phases 2 and 3 load the near and far backdrops into slots 61 and 64.
        if(phase == 2)
            loadSprite(61, new StringBuffer().append("/fondo_0").append(backdropCodeNear).toString());
        if(phase == 3)
            loadSprite(64, new StringBuffer().append("/fondo_0").append(backdropCodeFar).toString());
        // Phase 4 takes the backdrop widths used to wrap scrolling and loads the left landmark.
        if(phase == 4) {
            texWidth = spriteWidth(61);
            texHeight = spriteWidth(64);
            if(leftLandmarkCode.compareTo("") != 0)
                loadSprite(1, new StringBuffer().append("/").append(leftLandmarkCode).toString());
            else
                sprites[1] = null; 
        }
        if(phase == 5) {
            if(rightLandmarkCode.compareTo("") != 0)
                loadSprite(2, new StringBuffer().append("/").append(rightLandmarkCode).toString());
            else
                sprites[2] = null; 
        }
        // Phase 6 rebuilds sky image 60 and sets skyColor, which starts updateTimer's fade.
        if(phase == 6) {
            finalStage = false;
            if(skyType==1)  buildSkyImage(60,50,150,255,255,255,255);
            if(skyType==2)  buildSkyImage(60,0,198,198,246,228,228);
            if(skyType==3)  buildSkyImage(60,246,168,60,255,255,200);
            if(skyType==4)  buildSkyImage(60,117,93,238,238,226,238);
            if(skyType==5)  buildSkyImage(60,77,22,238,238,150,121);
            if(skyType==6)  buildSkyImage(60,120,100,255,255,255,255);
            if(skyType==7)  buildSkyImage(60,125,125,255,255,255,155);
            if(skyType==8)  buildSkyImage(60,0,0,255,200,200,255);
            if(skyType==9)  buildSkyImage(60,0,0,255,100,100,255);
            if(skyType==10) buildSkyImage(60,255,0,0,255,255,0);
        }  
        // Phases 7 and 10 build the road images after the landmarks have loaded, because
        // buildLandscapeImage stamps the landmarks into them.
        if(phase == 7) applyTrackColorsB();  
        if(phase == 8) {
            if(leftSpriteCode.compareTo("") != 0)
                loadSprite(11, new StringBuffer().append("/ele_0").append(leftSpriteCode).toString());
            else
                sprites[11] = null;
        }
        if(phase == 9) {
            if(rightSpriteCode.compareTo("") != 0)
                loadSprite(12, new StringBuffer().append("/ele_0").append(rightSpriteCode).toString());
            else
                sprites[12] = null; 
        }
        if(phase == 10)
        {
            applyTrackColorsA(); 
        }
        
        // The landmarks were needed only for the road images, so their slots are freed before more
        // sprites load.
        if(phase == 11) {
            sprites[1] = null; 
            sprites[2] = null; 
            System.gc();
            if(roadSpriteCode.compareTo("") != 0)
                loadSprite(13, new StringBuffer().append("/ele_0").append(roadSpriteCode).toString());
            else
                sprites[13] = null; 
        }
        if(phase == 12) {
            if(barSpriteCode.compareTo("") != 0) {
                loadSprite(18, new StringBuffer().append("/bar_0").append(barSpriteCode).toString());
                // barStep follows the loaded bar's width.
                if(sprites[18] != null)
                    barStep = spriteWidth(18);
            } else {
                sprites[18] = null;
            }
        }
        // Swaps at most one rival sprite: drones are tried in order, and the first coin flip of 0
        // reloads that drone and ends the loop.
        if(phase == 13) {
            for(int drone=0; drone < 4; drone++) {
                if(randomInt(2) == 0) {
                    if(droneActive[drone] == 0) {
                        usePalette = false;
                        loadPalette(new StringBuffer().append("/drone0").append(2+drone).append("_01.pal").toString());
                    }
                    loadSprite(20 + drone, new StringBuffer().append("/drone0").append(2+drone).toString());
                    droneActive[drone] = 1 - droneActive[drone];
                    usePalette = false;
                    drone = 4;
                }
            }

        }
        if(phase == 14){
        // Adds 560 - (level - 1) × 7 frames of time; at level 3 that is 546, shown as 68.
        if(gameComplete == 0)
                timeRemaining += 560 - (level - 1) * 7;
            flashTimer = 0;
            if(level == 1) {
                prevSkyColor = skyColor;
                prevSkyRed = skyRed;
                prevSkyGreen = skyGreen;
                prevSkyBlue = skyBlue;
            }
            System.gc();
        }
        // Loading time is not charged to frame pacing.
        resetFrameTimer();
        phase++;
    }

    /**
     * Reads the track table: 130 entries of four signed bytes each, giving curve, width code, left
     * side and right side. The file is measured and then read in a single read call.
     */
    private void loadTrack(String path)  {
        int trackLength;
        if((trackLength = readFileSize(path.toLowerCase())) == 0)
            return;
        stream = null;
        System.gc();
        buffer = new byte[trackLength];
        stream = getClass().getResourceAsStream(path.toLowerCase());
        if(stream == null)
            return;
        try {
            stream.read(buffer);
            stream.close();
            for(int index = 0; index < 130; index++) {
                int cell = index << 2;
                trackCurve[index] = buffer[cell + 0];
                trackWidth[index] = buffer[cell + 1];
                trackSideLeft[index] = buffer[cell + 2];
                trackSideRight[index] = buffer[cell + 3];
            }

            System.gc();
        }
        catch(IOException e) {
            stream = null;
        }
    }

    /**
     * Called twice per band by updateHalfLap. It adds to distance and refreshes scoreText, then
     * runs one of three things: the start countdown, one step of the sky colour fade, or penalty
     * decay. While phase is below 16, it also performs one more advanceStage step.
     */
    private void updateTimer() {
        if(!endingActive)
            distance += (speed >> 8) + 1;
        scoreText = formatScore(distance);
        if(startPhase) {
            if(roadState == 0) {
                // The countdowns grow by 1 plus a 64th per call until A reaches 50. roadState then
                // becomes 1 and phase resets to 1, so the next stage starts loading.
                if(startCountdownA < 50) {
                    startCountdownA += 1 + (startCountdownA >> 6);
                    startCountdownB += 1 + (startCountdownB >> 6);
                } else {
                    if(position >= 0)
                        roadState = 1;
                    else
                        roadState = 1;
                    phase = 1;
                }
            } else if(roadState > 0) {
                startCountdownB -= 1 + (startCountdownA >> 5);
                startCountdownA += 1 + (startCountdownA >> 5);
            } else if(roadState < 0) {
                startCountdownA -= 1 + (startCountdownB >> 5);
                startCountdownB += 1 + (startCountdownB >> 5);
            }
        } else if(skyColor != prevSkyColor) {
            // Each call moves the shown colour an eighth of the way toward the target plus one
            // unit; for example, red going from 50 toward 246 becomes 74 and then 75.
            prevSkyRed += (skyRed - prevSkyRed) >> 3;
            prevSkyGreen += (skyGreen - prevSkyGreen) >> 3;
            prevSkyBlue += (skyBlue - prevSkyBlue) >> 3;
            prevSkyRed += signum(skyRed - prevSkyRed);
            prevSkyGreen += signum(skyGreen - prevSkyGreen);
            prevSkyBlue += signum(skyBlue - prevSkyBlue);
            prevSkyColor = packColor(prevSkyRed, prevSkyGreen, prevSkyBlue);
        } else {
            firstFrame = true;
            redrawNeeded = true;
            if(penalty > 0) {
                redrawNeeded = true;
                // Shrinks by a quarter plus one; for example, 10 becomes 7.
                penalty -= (penalty >> 2) + 1;
                if(penalty < 0)
                    penalty = 0;
            }
        }

        if(phase < 16)
            advanceStage();
    }

    /**
     * Left-pads with zeros and keeps the last six digits: 1234 gives 001234 and 1234567 gives
     * 234567. Negative values show as 000000.
     */
    private static String formatScore(int value) {
        if(value < 0)
            value = 0;
        String text;
        return (text = new StringBuffer().append("000000").append(value).toString()).substring(text.length() - 6, text.length());
    }

    /**
     * Handles band crossings. At half a band it calls updateTimer once. At a full band it advances
     * the road: the ten-band queue shifts one step nearer, a new far band is formed, and every
     * twelfth crossing moves to the next track table entry.
     */
    private void updateHalfLap() {
        if(distanceTotal > lapLength >> 1 && !halfLapReached) {
            updateTimer();
            halfLapReached = true;
        }
        if(distanceTotal > lapLength) {
            updateTimer();
            halfLapReached = false;
            if(stage == 9) {
                stage = 10;
                sprites[18] = null;
            }
            laneParity = 1 - laneParity;
            distanceTotal -= lapLength;
            // Each band moving nearer keeps its sides and offset but halves its curve.
            for(int shift = 9; shift > 0; shift--) {
                segSideLeft[shift] = segSideLeft[shift - 1];
                segSideRight[shift] = segSideRight[shift - 1];
                segOffset[shift] = segOffset[shift - 1];
                segLateral[shift] = segLateral[shift - 1] >> 1;
            }

            // Side codes alternate with 0 for each new far band, so trackside objects appear on
            // every other band.
            if(segSideLeft[0] == 0)
                segSideLeft[0] = roadSideLeft;
            else
                segSideLeft[0] = 0;
            if(segSideRight[0] == 0)
                segSideRight[0] = roadSideRight;
            else
                segSideRight[0] = 0;
            // flashTimer counts down by one per crossing. When it goes negative, the track
            // advances and the timer is reset to 10, so steps come every 12 crossings; the initial
            // value of 20 gives 22.
            if(flashTimer < 0) {
                roadSegTimer++;
                segIndex++;

                // Past entry 116 on the last level, the car is handed to autoDrive.
                if(segIndex>116  && level>14) finalStage=true;

                if(segIndex > 118)
                    segIndex = 0;
                // After step 23 the start area ends: startPhase is cleared and the countdowns
                // reset.
                if(roadSegTimer > 23) {
                    if(level < 16) {
                        // With roadState negative, the next stretch is mirrored and left-side
                        // rivals (laneWorldX < 0) are set to -1000; otherwise right-side ones
                        // are. updateLane treats -1000 as dropped.
                        if(roadState < 0) {
                            roadLateral = -roadLateral;
                            for(int seg = 0; seg <= 9; seg++)
                                segLateral[seg] = -segLateral[seg];

                            for(droneIndex = 1; droneIndex <= 2; droneIndex++)
                                if(laneWorldX[droneIndex] < 0)
                                    laneDistance[droneIndex] = -1000;

                        } else {
                            for(droneIndex = 1; droneIndex <= 2; droneIndex++)
                                if(laneWorldX[droneIndex] >= 0)
                                    laneDistance[droneIndex] = -1000;

                        }
                        roadSegTimer = 0;
                        roadSideLeft = 0;
                        roadSideRight = 0;
                    }
                    roadLateral = 0;
                    roadOffset = 0;
                    startPhase = false;
                    startCountdownB = 0;
                    startCountdownA = 0;
                    roadState = 0;
                } else if(roadSegTimer > 20) {
                    roadSideLeft = 0;
                    roadSideRight = 0;
                    roadLateral = 0;
                    roadOffset = 0;
                    if(level < 16) {
                        startPhase = true;
                        leftLandmarkCode = ""; 
                        rightLandmarkCode = ""; 
                        if(roadSegTimer == 21){
                            applyTrackColorsB();
                        } else {
                            applyTrackColorsA();
                        }    
                    } else {
                        stage = 8;
                        phase = 1;
                        roadSegTimer = 23;
                        segSideLeft[0] = -1;
                        segSideRight[0] = -1;
                    }
                } else if(roadSegTimer > 18) {
                    roadSideLeft = 0;
                    roadSideRight = 0;
                    roadLateral = 0;
                    roadOffset = 0;
                } else {
                    // Track bytes are centred on 5: a curve byte of 7 gives roadLateral 64, and a
                    // width byte of 3 gives roadOffset -16.
                    roadLateral = trackCurve[segIndex] - 5 << 5;
                    roadOffset = trackWidth[segIndex] - 5 << 3;
                    roadSideLeft = trackSideLeft[segIndex];
                    roadSideRight = trackSideRight[segIndex];
                }
                flashTimer = 10;
            } else {
                flashTimer--;
            }
            // Eases the far band toward the targets by a 32nd of the gap plus one; a gap of 64
            // moves 3.
            segLateral[0] += (roadLateral - segLateral[0] >> 5) + signum(roadLateral - segLateral[0]);
            segOffset[0] += (roadOffset - segOffset[0] >> 5) + signum(roadOffset - segOffset[0]);
        }
    }

    /**
     * Draws car sprite 32 at the point last projected by updateSkid and records its screen x in
     * laneX[0] for checkRivalCollision.
     */
    private void drawPlayerMarker(int x, int y) {
        drawSprite(32, projectedX - x, y + fixedOffset, anchorCenter);
        laneX[0] = projectedX;  
    }

    /**
     * Places and draws the player's car each frame. It projects the car's point at height 425 and
     * depth 2000, then either runs the crash bounce and draws the crash sprites, or draws the car,
     * brake lights and sparks. While flashCounter runs, the car shows only on blink frames.
     */
    private void updateSkid() {
        boolean blink = flashCounter > 0 & blinkOn | flashCounter == 0;
        trackHalfWidth = pitchSpeed >> 1;
        quarterWidth = trackHalfWidth >> 1;
        this.laneOffset = quarterWidth >> 1;
        // Normally the car's point follows half the position. During a tumble it moves by an
        // eighth of speed per frame, away from the side the car is on.
        if(((crashState == 0 ? 1 : 0) | (crashKind == 2 ? 1 : 0)) != 0)
            bgX = position >> 1;
        else
            bgX += -((positionSign * speed) >> 3);
        computeProjection(bgX, 425, 2000);
        int skidY = lateralJitter + projectedY + skidOffset;
        if(crashState > 0) {
            if(crashState == 1) {
                // During crashState 1, skidTimer picks the tumble frame; it wraps to 0 past 1000
                // or when speed drops below 100.
                skidTimer += (speed >> 3) + 100;
                if(((skidTimer > 1000 ? 1 : 0) | (speed < 100 ? 1 : 0)) != 0)
                    skidTimer = 0;
            }
            // States above 2 count up. Past 10 the crash ends, and position is halved each frame
            // until the car is within 100 of the centre.
            if(crashState > 2) {
                crashState++;
                if(crashState > 10) {
                    crashKind = 2;
                    position >>= 1;
                    yawSpeed = 0;
                    steerAmount = 0;
                    jitterTimer = 0;
                    bumpTimer = 0;
                    flashCounter = 30;
                    skidVelocity = 0;
                    if(positionAbs < 100)
                        crashState = 0;
                }
            } else {
                skidOffset += skidVelocity;
            }
            if(crashState >= 1) {
                int skidFlag = 0;
                // Landing (skidOffset above 0) bounces the car: vertical velocity reverses at
                // three quarters of its size, so 12 becomes -9, and speed becomes 16 times it,
                // which is 144. Below 100 the bounce ends in state 4.
                if(((skidOffset > 0 ? 1 : 0) & ((crashState == 1 ? 1 : 0) | (crashState == 3 ? 1 : 0))) != 0) {
                    skidFlag = 1;
                    skidOffset = 0;
                    skidVelocity = -(skidVelocity >> 1) - (skidVelocity >> 2);
                    speed = -(skidVelocity << 4);
                    if(speed < 200) {
                        skidTimer = 0;
                        if(speed < 100) {
                            speed = 0;
                            crashState = 4;
                        }
                    }
                }
               
                if(frameReady)
                    if(crashKind == 2) {
                        drawPlayerMarker(this.laneOffset, skidY);
                        if(skidFlag != 0)
                            drawSprite(41, projectedX + this.laneOffset, skidY + 5, anchorCenter);
                    } else if(crashKind == 1) {
                        // Tumble frames 34 to 37 come from skidTimer divided by 256.
                        int spriteId = 34 + (skidTimer >> 8);
                        drawLayeredSpriteCentred(spriteId, -(position >> 7), spriteHeight(spriteId) >> 1, bgX, -(skidOffset << 5) + 750, 1000, 4);
                        if(skidFlag != 0)
                            drawSprite(41, projectedX - (position >> 7), projectedY + 5, anchorCenter);
                    }
            }
            // Gravity: vertical velocity grows by 3 on each crash frame.
            skidVelocity += 3;
            return;
        }
        if(blink) {
            if(frameReady)
                drawPlayerMarker(this.laneOffset, skidY);
            if(frameReady) {
                // Brake lights sit to the left and right of the car's offset centre.
                if(brakingFlag) {
                    drawSprite(40, projectedX - quarterWidth - markerLeft, skidY - markerBeyond - 3, anchorCenter);
                    drawSprite(40, projectedX - quarterWidth + markerLeft, skidY - markerBeyond - 3, anchorCenter);
                }
                // While bumpTimer runs, sparks show on alternate frames; the early return leaves
                // skidToggle false for the next frame.
                if(bumpTimer > 0 & skidToggle) {
                    drawSprite(41, projectedX - quarterWidth + (randomInt(6) - 3), projectedY + markerRight + shakeOffset, anchorCenter);
                    skidToggle = false;
                    return;
                }
                skidToggle = true;
            }
        }
    }

    /**
     * Shake grows with yaw speed; at 256 the offset is randomInt(8) - 4.
     */
    private void updateBumpShake() {
        shakeOffset = 0;
        if(crashState == 0 && bumpTimer > 0) {
            bumpTimer--;
            shakeOffset = randomInt(yawSpeed >> 5) - (yawSpeed >> 6);
        }
    }

    /**
     * Applies the knock from checkRivalCollision. steerAmount falls by one per frame while
     * pitchSpeed holds full lock away from the rival. The last step leaves pitchSpeed at 0.
     */
    private void updatePitch() {
        if(crashState == 0 && steerAmount != 0) {
            steerAmount -= signum(steerAmount);
            pitchSpeed = -(signum(steerAmount) << 4);
            steerCache = -signum(steerAmount);
        }
    }

    /**
     * Gives the car a random vertical offset while jitterTimer counts down; the last value stays
     * until the next jitter.
     */
    private void updateJitter() {
        if(crashState == 0 && jitterTimer > 0) {
            jitterTimer--;
            lateralJitter = randomInt(3) - 1;
        }
    }

    /**
     * Runs one race. It loads the shared sprites, builds the first stage and resets the road and
     * car, then runs the frame loop until exitRequested, and finally tells the host the game is
     * over. Each frame updates the rivals, draws the scene, applies steering and speed physics,
     * updates the car and the band counter, then presents and paces the frame.
     */
    private int playRace()
    {
      exitRequested=false; gameComplete=0;
      if (endingFrames==0) sprites[3]=null;
      System.gc();
      // Each load below renders a frame through tick.
      loadingAssets=true;
      loadSprite(14,"/ele_08");
      loadSprite(15,"/ele_07");
      loadSprite(16,"/flag_01");
      loadSprite(17,"/flag_02");

      loadSprite(30,"/drone0100");
      loadSprite(32,"/drone0102");
      loadSprite(33,"/drone0103");
      loadSprite(34,"/drone0104");
      loadSprite(35,"/drone0105");
      loadSprite(36,"/drone0106");
      loadSprite(37,"/drone0107");

      loadSprite(40,"/stop");
      loadSprite(41,"/skid");

      loadingAssets=false;
      // The light and spark offsets come from the player's sprite sizes, which are 0 for slots
      // that are not loaded.
      fixedOffset=0; markerBeyond=spriteHeight(31)+1; markerLeft=(spriteWidth(30)>>1)-1; markerRight=spriteHeight(30)-5;
      roadOffset=0; roadLateral=0; roadSideLeft=1; roadSideRight=1;
      // Level is set to 0 so the first advanceStage step moves to level 1; in ending mode a random
      // level from 7 up is used.
      if (endingFrames==0) level=0;  else level=randomInt(4)+7;
      segIndex=0; roadSegTimer=0; timeRemaining=0; gameComplete=0; gameWon=0; checkpointFlash=0; stage=1; 
      introFrames=0; startPhase=false; startCountdownA=0; startCountdownB=0; horizonPixel=0; penalty=0;
    
      laneDistance[1]=20500; laneDistance[2]=20500;           
      
      loadTrack("/track_01.trk");
      // roadState is -1 while the stage loads and is set to 0 before racing.
      roadState=-1; timeRemaining=800; steerDir=0; 
      
      phase=1;         
      // Runs all load steps at once; during play, updateTimer spreads them over band crossings.
      while (phase<16) { advanceStage(); } 
 
      // Each rival sprite is reloaded and its droneActive flag flipped. For drones whose flag is
      // 0, a coin flip decides whether a palette file is read first.
      for (int drone=0; drone<4; drone++)
        {
          if ((droneActive[drone]==0)&(randomInt(2)==0))
          { usePalette=false;
            loadPalette("/drone0"+(2+drone)+"_01.pal");
          }
          loadSprite(20+drone,"/drone0"+(2+drone)); droneActive[drone]=(1-droneActive[drone]);
          usePalette=false;
        }    
          
      roadState=0; 
      
      cameraOffset=10;
      // Places the vanishing row so that the road strip image ends cameraOffset pixels above the
      // bottom of the view.
      horizonCenterY=viewHeight-spriteHeight(62)-cameraOffset; 
                        
      focalX=1000>>detailShift; focalY=1000>>detailShift; camOriginZ=-1000; laneParity=1;
       
      overlayY=0; scrollX=0; scrollY=0; flashTimer=20;

      // Clears curve and height for bands 0 to 8.
      for (int seg=0; seg<=8; seg++) { segLateral[seg]=0; segOffset[seg]=0; }
     
      // Starting side codes for the band queue. The -1 pair at band 8 makes drawTrackside draw the
      // start gate when a bar sprite is loaded.
      segSideRight[0]=0; segSideLeft[0]=0; segSideRight[1]=1; segSideLeft[1]=1; segSideRight[2]=0; segSideLeft[2]=0;
      segSideRight[3]=1; segSideLeft[3]=1; segSideRight[4]=3; segSideLeft[4]=2; segSideRight[5]=1; segSideLeft[5]=1; segSideRight[6]=3; segSideLeft[6]=2;
      segSideRight[7]=0; segSideLeft[7]=0; segSideRight[8]=-1; segSideLeft[8]=-1;     
      trackSideLeft[120]=-1;  trackSideRight[120]=-1;

      // The car starts 1500 units to the side, and the intro steers it back.
      gameComplete=0; position=1500; positionSign=0; positionAbs=0; 
      // Starts 1750 units into the 2000-unit band, already past the half mark.
      distanceTotal=(lapLength>>1)+(lapLength>>2)+(lapLength>>3);
      horizonY=0; zoom=0; flagAlt=0; lookAhead=0; centerX=0; pitchY=0; stripId=0; slope=0;
      stripCount=spriteHeight(62);
      stripRow=0; stripIndex=0; lateralOffset=0; prevLateral=0; tilt=0; stripTop=0; maxDistance=0;
      yawSpeed=0; speed=0; sway=0;
      screenGraphics.setColor(prevSkyColor);
      screenGraphics.setClip(0, 0, viewWidth, viewHeight);
      screenGraphics.fillRect(0, 0, viewWidth, viewHeight);
      redrawNeeded=true;
      // Rivals start 3000 ahead, one on each side, standing still.
      laneWorldX[1]=-2000; laneDistance[1]=3000; laneWorldX[2]=2000; laneDistance[2]=3000;
      laneTarget[1]=laneWorldX[1]; laneTarget[2]=laneWorldX[2];
      laneSpeed[1]=0; laneSpeed[2]=0;
      // Rival sprites come from two neighbouring slots, from 20 up.
      laneKind[1]=20+randomInt(droneCount-1); laneKind[2]=laneKind[1]+1;
      if (this.endingActive) distance=0; else distance=-1;
      scoreText=formatScore(0);
      // set for one frame after the star key to clear the whole sky area instead of drawing the sky image
      int skyHold=0;
      resetFrameTimer();
      while (!exitRequested)
      {
        // Shifts the horizon by segOffset[0] / 8, the far band's height.
        horizonCenterY=viewHeight-spriteHeight(62)-cameraOffset-(segOffset[0]>>3)+2;
        zoom=position>>6;
        flagAlt=laneParity;
        // Band edges start 18000 ahead minus the progress within the band, so they slide toward
        // the camera as distanceTotal grows.
        horizonY=18000-distanceTotal;
        updateLane(1);
        updateLane(2);
        // The backdrops scroll against the drift, the near one at sway/16 and the far one at
        // sway/32, and wrap at their widths.
        scrollX-=sway>>4;
        if (scrollX<0) scrollX+=texWidth;
        if (scrollX>texWidth) scrollX-=texWidth;
        scrollY-=sway>>5;
        if (scrollY<0) scrollY+=texHeight;
        if (scrollY>texHeight) scrollY-=texHeight;
        if (startPhase) lateralOffset=(segLateral[0]<<1)+segLateral[0];
        else lateralOffset=segLateral[0]+(segLateral[0]>>1);
        tilt=-segOffset[0];
        pitchY=horizonCenterY+cameraOffset;
        lookAhead=pitchY-tilt;
        if (frameReady)
        {
          centerX=horizonCenterX-zoom;
          slope=tilt>>1;
          stripIndex=0;
          nextStripRow=0;
          stripRow=0;
          // The horizon row, lowered by penalty.
          horizonPixel=lookAhead+penalty;
          overlayY=horizonPixel-spriteHeight(61);
          pushClip();
          // Draws sky image 60 above the horizon. On a star-key frame, or when redrawNeeded is
          // false, it fills the sky area with the fade colour instead.
          if (redrawNeeded & skyHold==0)
          {
            clipTop=horizonPixel-spriteHeight(60);
            screenGraphics.setClip(0, clipTop, viewWidth, viewHeight-clipTop);
            drawSprite(60, 0, clipTop, anchorTopLeft);
          }
          else
          {
            skyHold=0;
            clipTop=0;
            screenGraphics.setColor(prevSkyColor);
            screenGraphics.setClip(0, 0, viewWidth, horizonPixel);
            screenGraphics.fillRect(0, 0, viewWidth, horizonPixel);
          }
          // Each backdrop is drawn twice, anchored to the right and to the left of its scroll x,
          // so the two copies meet at that x and cover the width.
          drawSprite(64, scrollY, horizonPixel, anchorBottomRight);
          drawSprite(64, scrollY, horizonPixel, anchorBottomLeft);
          drawSprite(61, scrollX, overlayY, anchorTopRight);
          drawSprite(61, scrollX, overlayY, anchorTopLeft);
          maxDistance=2400;
          // Drift comes from band 3's curve times speed; curve 64 at speed 800 gives 1600.
          sway=segLateral[3]*speed>>5;
          laneDrawn[1]=false;
          laneDrawn[2]=false;
          drawRoad();
          popClip();
        }
        updatePitch();
        // Yaw gains 16 times the steering rate, then loses half of itself, one unit for its sign,
        // and the drift. Starting from 0 with full lock 16 and no drift, it reaches 256 - 128 =
        // 128.
        yawSpeed+=pitchSpeed<<4;
        yawSpeed-=(yawSpeed>>1)+yawSign+sway;
        yawSign=signum(yawSpeed);
        yawAbs=abs(yawSpeed);
        // Steering against a fast slide shakes the car.
        if (((yawAbs>40 ? 1 : 0)&(yawSign!=signum(steerCache) ? 1 : 0)&(steerCache!=0 ? 1 : 0))!=0)
          bumpTimer=3;
        position+=yawSpeed;
        positionSign=signum(position);
        positionAbs=abs(position);
        // Beyond the road's half-width the car slows by a 32nd and shakes. 300 units further out
        // it is held at the wall, and it crashes if speed is above 50 and the nearest band has a
        // nonzero side code on that side.
        if (positionAbs>maxDistance)
        {
          if (speed>0) { bumpTimer=2; jitterTimer=2; speed-=speed>>5; }
          if (positionAbs>maxDistance+300)
          {
            position=(maxDistance+300)*positionSign;
            if (speed>50 && crashState==0 && ((position>0 ? 1 : 0)&(segSideRight[9]!=0 ? 1 : 0)
                    | (position<0 ? 1 : 0)&(segSideLeft[9]!=0 ? 1 : 0))!=0)
            {
              // Above speed 800 the car tumbles. Speed 1000 gives a vertical velocity of -22,
              // capped at -15, and yaw points back toward the road.
              if (speed>800)
              {
                crashState=1; crashKind=1; skidTimer=0;
                skidVelocity=-(speed>>7)-(speed>>6);
                if (skidVelocity<-15) skidVelocity=-15;
                yawSpeed=-(position>>2);
              }
              else if (speed>10)
              {
                // Otherwise it is a light crash: the car stops and blinks for 30 frames.
                crashState=1; crashKind=2; skidTimer=0;
                skidVelocity=-(speed>>7)-(speed>>6);
                if (skidVelocity<-5) skidVelocity=-5;
                yawSpeed=0; speed=0; bumpTimer=1; jitterTimer=1; flashCounter=30;
              }
            }
          }
        }
        brakingFlag=false;
        // Player input, or autoDrive on the final stage.
        if (finalStage) autoDrive(); else handleInput();
        if (speed<0) { sway=0; speed=0; }
        // Drag is a 64th of speed plus one unit, so 1000 becomes 984. With only accelerate's 26
        // per frame acting, speed settles where (speed + 26) / 64 is 25, about 1574 to 1637, shown
        // as roughly 315 to 327 km/h.
        speed-=(speed>>6)+prevSpeedSign;
        prevSpeedSign=signum(speed);
        distanceTotal+=speed;
        updateSkid();
        if (frameReady) drawHud();
        if (flashCounter>0) flashCounter--;
        // Time runs down only while some is left, the game is not won and the host is not paused.
        if (((timeRemaining>0 ? 1 : 0)&(gameWon==0 ? 1 : 0))!=0 && !host.paused) timeRemaining--;
        // Intro: for 20 frames steering pulls the car toward the centre (position 1500 gives
        // pitchSpeed -46). At frame 40, racing starts (stage 9) unless the car is far to the left.
        if (introFrames<40)
        {
          introFrames++;
          if (introFrames<20)
          {
            pitchSpeed=-(position>>5);
            if (introFrames>20) bumpTimer=2; else yawSpeed=0;
          }
          else pitchSpeed=0;
          if (((introFrames>=40 ? 1 : 0)&(position>-100 ? 1 : 0))!=0) stage=9;
        }
        updateBumpShake();
        updateJitter();
        // Star key: restarts pacing and fills the sky with its colour for one frame.
        if (isKeyHeld(Canvas.KEY_STAR)) { timerPending=true; clearKeyState(Canvas.KEY_STAR); skyHold=1; redrawNeeded=true; }
        // Pound ends the race; frameReady is set so the final frame is shown.
        if (isKeyHeld(Canvas.KEY_POUND)) { exitRequested=true; frameReady=true; }
        updateBlink();
        updateHalfLap();
        presentFrame();
        throttleFrame(frameDelay);
      }
      // Hands control back to the host.
      host.gameMode=0;
      host.inGame=false;
      host.repaint();
      exitRequested=false;
      return -1;
    }

    private void presentFrame() {
        renderFrame();
    }

    private void handleInput() {
        steerCache = 0;
        // Steering needs some forward speed; right wins if both directions are held.
        if(speed > 1) {
            if(isYawRightHeld() | isKeyHeld(Canvas.KEY_NUM6))
                steerRight();
            else if(isYawLeftHeld() | isKeyHeld(Canvas.KEY_NUM5))
                steerLeft();
        }
        // With no steering, the rate falls back toward 0 by 4 and then by 2: 16, 12, 8, 4, 2, 0.
        if(steerCache == 0) {
            if(abs(pitchSpeed) > 4)
                pitchSpeed -= signum(pitchSpeed) << 2;
            else
                pitchSpeed -= signum(pitchSpeed) << 1;
        }
        if(crashState == 0) {
            if(steerState != 1)
                steerDir = 0;
            if(((gameComplete == 0 ? 1 : 0) & (stage > 8 ? 1 : 0)) != 0) {
                if(steerState != 1) {
                    // Accelerating needs stage > 8 and a running game.
                    if(isAccelerateHeld() | isKeyHeld(Canvas.KEY_NUM1))
                        steerDir = 1;
                } else if(isAccelerateHeld() | isKeyHeld(Canvas.KEY_NUM1)) {
                    if(steerLatch) {
                        if(steerDir != 1)
                            steerDir = 1;
                        else
                            steerDir = 0;
                        steerLatch = false;
                    }
                } else {
                    steerLatch = true;
                }
            }
            // Braking is read only while no rival knock is in progress, and it is checked after
            // accelerating, so it wins when both are held.
            if(steerAmount == 0) {
                if(steerState != 1) {
                    // Braking is forced once the game is complete or during stage 8.
                    if(gameComplete != 0 | isBrakeHeld() | isKeyHeld(Canvas.KEY_NUM4) | stage == 8)
                        steerDir = -1;
                } else if(gameComplete != 0 | isBrakeHeld() | isKeyHeld(Canvas.KEY_NUM4) | stage == 8) {
                    if(steerLatch) {
                        if(steerDir != -1)
                            steerDir = -1;
                        else
                            steerDir = 0;
                        steerLatch = false;
                    }
                } else {
                    steerLatch = true;
                }
            }
            if(steerDir == 1)
                accelerate();
            if(steerDir == -1)
                brake();
        }
    }

    /**
     * Drives on the final stage. It eases speed toward 1200 by a quarter of the gap (0, 300, 525,
     * and so on), slows toward 900 near the end, then stops the car at entry 118 and, on the last
     * level, completes the game. It steers back when the car is more than 500 from the centre.
     */
    private void autoDrive() {
        if(segIndex < 117) {
            speed += 1200 - speed >> 2;
        } else if(segIndex < 118) {
            speed += 900 - speed >> 2;
            bumpTimer = 2;
        } else if(((segIndex >= 118 ? 1 : 0) & (!halfLapReached ? 1 : 0)) != 0) {
            segIndex = 0;
            speed = 0;
            position = 0;
            sway = 0;
            if(level > 14) {
                gameComplete = 1;
                gameWon = 1;
            }
        }
        if(position > 500) {
            steerLeft();
            return;
        }
        if(position < -500) {
            steerRight();
            return;
        }
        pitchSpeed = 0;
    }

    /**
     * Adds 8 per frame while the rate is below 16, otherwise pins it at 16, and records the
     * direction.
     */
    private void steerRight() {
        if(pitchSpeed < 16)
            pitchSpeed += 8;
        else
            pitchSpeed = 16;
        steerCache = 1;
    }

    private void steerLeft() {
        if(pitchSpeed > -16)
            pitchSpeed -= 8;
        else
            pitchSpeed = -16;
        steerCache = -1;
    }

    /**
     * Adds 26 per frame; drag in the frame loop balances it at a speed of about 1600.
     */
    private void accelerate() {
        speed += 26;
    }

    /**
     * Removes 45 per frame; the loop clamps negative speed to 0.
     */
    private void brake() {
        speed -= 45;
        if(speed > 10)
            bumpTimer = 2;
        brakingFlag = true;
    }

    /**
     * Draws the objects for band stripIndex at the given depth. Side codes above 0 select slots 11
     * to 13 at x = ±4700, and their projected x values are kept for barriers. From stage 10, a
     * band beyond band 2 with code 1 on both sides gets a barrier. Before that, a band with -1 on
     * both sides gets the start gate, flags and banner when a bar sprite is loaded.
     */
    private void drawTrackside(int depth) {
        screenGraphics.setClip(0, clipTop, viewWidth, viewHeight - clipTop);
        if(sprites[10 + segSideLeft[stripIndex]] != null && segSideLeft[stripIndex] > 0) {
            drawLayeredSprite(10 + segSideLeft[stripIndex], lateralOffset - zoom, -tilt, -4700, 100, depth, 4);
            clipLeft = projX1;
        }
        if(sprites[10 + segSideRight[stripIndex]] != null && segSideRight[stripIndex] > 0) {
            drawLayeredSprite(10 + segSideRight[stripIndex], lateralOffset - zoom, -tilt, 4700, 100, depth, 4);
            clipRight = projX2;
            clipY = projY1;
        }
        if(stage > 9) {
            if(stripIndex > 2 && sprites[18] != null && segSideLeft[stripIndex] == 1 && segSideRight[stripIndex] == 1) {
                drawBarrier();
                return;
            }
        } else if(sprites[18] != null && segSideLeft[stripIndex] == -1 && segSideRight[stripIndex] == -1) {
            drawLayeredSprite(11, lateralOffset - zoom, -tilt, -3700, 100, depth + 1000, 4);
            clipLeft = projX1;
            drawLayeredSprite(12, lateralOffset - zoom, -tilt, -3700, 100, depth + 500, 4);
            drawLayeredSprite(11, lateralOffset - zoom, -tilt, 3700, 100, depth + 1000, 4);
            clipRight = projX2;
            clipY = projY1;
            drawLayeredSprite(13, lateralOffset - zoom, -tilt, 3700, 100, depth + 500, 4);
            // The flag image switches after 30 intro frames.
            if(introFrames < 30)
                drawLayeredSprite(16, lateralOffset - zoom, -tilt, -2500, 1300, depth, 4);
            else
                drawLayeredSprite(17, lateralOffset - zoom, -tilt, -2500, 1300, depth, 4);
            drawFinishBanner();
        }
    }

    /**
     * Lays bar sprites inward from both sides, barStep apart, until they meet; starting from 20
     * and 150 with a step of 16, it draws five pairs.
     */
    private void drawBarrier() {
        screenGraphics.setClip(0, clipTop, viewWidth, viewHeight - clipTop);
        while(clipLeft < clipRight) {
            drawSprite(18, clipRight, clipY, anchorMiddleRight);
            drawSprite(18, clipLeft, clipY, anchorMiddleLeft);
            clipLeft += barStep;
            clipRight -= barStep;
        }
    }

    /**
     * Like drawBarrier, but each pair sits one row lower than the last, so the row dips toward the
     * middle.
     */
    private void drawFinishBanner() {
        screenGraphics.setClip(0, clipTop, viewWidth, viewHeight - clipTop);
        while(clipLeft < clipRight) {
            drawSprite(18, clipRight, clipY, anchorMiddleRight);
            drawSprite(18, clipLeft, clipY, anchorMiddleLeft);
            clipLeft += barStep;
            clipRight -= barStep;
            clipY++;
        }
    }

    // Draws the road from the horizon down, one scanline band per road segment, with drones and trackside sprites.
    private void drawRoad() {
        stripTop = lookAhead + stripRow;
        segmentDone = false;
        while(!segmentDone) {
            stripRow++;
            // Stops at the strip image's height or at the bottom of the view.
            segmentDone = stripRow >= stripCount | stripRow + lookAhead >= viewHeight;
            // A new band starts when the row reaches the projected screen row of the next band
            // edge. The edge moves one lapLength nearer, the strip image alternates and the band
            // index grows.
            if(stripRow >= nextStripRow | segmentDone) {
                segmentDirty = true;
                horizonY -= lapLength;
                computeProjection(0, 0, horizonY);
                flagAlt = 1 - flagAlt;
                stripId = 62 + flagAlt;
                nextStripRow = projectedY - horizonCenterY - cameraOffset;
                stripIndex++;
            }
            lookAhead = pitchY - tilt;
            prevLateral = lateralOffset;
            // The curve offset shrinks to 7/8 of itself minus one unit per row: 64, 55, 47, and so
            // on.
            lateralOffset = (7 * lateralOffset >> 3) - signum(lateralOffset);
            prevTilt = tilt;
            if(abs(tilt) <= abs(slope))
                slope = tilt >> 1;
            else
                tilt -= signum(tilt);
            // Draws only when the offsets change or a band starts. Unchanged rows are covered by
            // the next draw, whose clip starts at stripTop.
            if(prevLateral != lateralOffset | prevTilt != tilt | segmentDirty) {
                screenGraphics.setClip(0, stripTop, viewWidth, lookAhead + stripRow - stripTop);
                drawSprite(stripId, centerX + lateralOffset, lookAhead, anchorTopCenter);
                droneIndex = 1;
                // Rival lanes 1 and 2. A rival is drawn at the first band whose far edge lies
                // nearer than it, or on the last row; because | binds tighter than &&, segmentDone
                // waives only that distance test.
                while(droneIndex <= 2) {
                    // Each rival is drawn once per frame, at the segment it stands in. laneX
                    // records its screen x for checkRivalCollision.
                    if(laneKind[droneIndex] != 0 && !laneDrawn[droneIndex] && laneDistance[droneIndex] > horizonY + lapLength | segmentDone) {
                        laneDrawn[droneIndex] = true;
                        screenGraphics.setClip(0, 0, viewWidth, viewHeight);
                        drawLayeredSprite(laneKind[droneIndex], prevLateral - zoom, -prevTilt, laneWorldX[droneIndex], laneWorldY[droneIndex], laneDistance[droneIndex], 3);
                        laneX[droneIndex] = projX1 + projX2 >> 1;
                    }
                    droneIndex++;
                }
                // Trackside objects for bands 1 to 8, drawn when each band starts, at the band's
                // far edge.
                if(segmentDirty && stripIndex < 9)
                    drawTrackside(horizonY + lapLength);
                segmentDirty = false;
                stripTop = lookAhead + stripRow;
            }
        }
    }

    /**
     * Builds sky image 60: solid sky colour down to 20 rows above its bottom, a 15-row blend
     * toward the bottom colour, then 5 more rows. For a 208-pixel view the image is 26 + 13 + 50 =
     * 89 rows tall.
     */
    private void buildSkyImage(int index, int red, int green, int blue, int bottomRed, int bottomGreen, int bottomBlue) {
        this.skyRed = red;
        this.skyGreen = green;
        this.skyBlue = blue;
        skyColor = packColor(red, green, blue);
        sprites[index] = null;
        sprites[index] = Image.createImage(viewWidth, (halfViewHeight >> 1) + (halfViewHeight >> 3) + 50);
        Graphics graphics = sprites[index].getGraphics();
        int fadeTop = spriteHeight(index) - 20;
        int fadeBottom = spriteHeight(index) - 5;
        graphics.setColor(skyColor);
        graphics.fillRect(0, 0, viewWidth, fadeTop);
        int bottomWeight = 0;
        int topWeight = fadeBottom - fadeTop;
        int steps = fadeBottom - fadeTop;
        // vertical gradient from the sky color to the bottom color
        for(int row = fadeTop; row < fadeBottom; row++) {
            // Row k of the blend weighs the bottom colour by k/15 and the sky colour by (15 -
            // k)/15.
            graphics.setColor(packColor((bottomRed * bottomWeight + red * topWeight) / steps, (bottomGreen * bottomWeight + green * topWeight) / steps, (bottomBlue * bottomWeight + blue * topWeight) / steps));
            graphics.drawLine(0, row, viewWidth, row);
            bottomWeight++;
            topWeight--;
        }
        // The last rows reuse the final blend colour, 14/15 of the way to the bottom colour.
        graphics.fillRect(0, fadeBottom, viewWidth, spriteHeight(index) - fadeBottom);
    }

    /**
     * Builds road strip image 62 + variant: noisy ground, a road trapezoid narrowing toward the
     * top, and lane lines. At detailShift 0 the image is 500 by 60 and roadHalf is 125 + 31 + 15 =
     * 171.
     */
    private void buildLandscapeImage(int variant, int groundRed, int groundGreen, int groundBlue, int roadRed, int roadGreen, int roadBlue,
            int markRed, int markGreen, int markBlue, int lineRed, int lineGreen, int lineBlue) {
        int index = variant + 62;
        sprites[index] = null;
        sprites[index] = Image.createImage(500 >> detailShift, 60 >> detailShift);
        Graphics graphics = sprites[index].getGraphics();
        int roadHalf = (spriteWidth(index) >> 2) + (spriteWidth(index) >> 4) + (spriteWidth(index) >> 5);
        // Ground is lifted by 10 per channel before the noise is added.
        int groundColor = packColor(groundRed + 10, groundGreen + 10, groundBlue + 10);
        int roadColor = packColor(roadRed, roadGreen, roadBlue);
        int markColor = packColor(markRed, markGreen, markBlue);
        int lineColor = packColor(lineRed, lineGreen, lineBlue);
        short height = spriteHeight(index);
        short width;
        int leftX = (width = spriteWidth(index)) >> 1;
        int rightX = width >> 1;
        graphics.setColor(groundColor);
        graphics.fillRect(0, 0, width, height);
        unpackColor(groundColor);
        int baseRed = this.colorRed;
        int baseGreen = this.colorGreen;
        int baseBlue = this.colorBlue;
        // noisy ground rows with the landmark sprites drifting outwards
        for(int row = 0; row <= height; row += 2 + randomInt(3)) {
            int red = baseRed + (randomInt(32) - 16);
            int green = baseGreen + (randomInt(32) - 16);
            int blue = baseBlue + (randomInt(32) - 16);
            if(red > 255)
                red = 255;
            if(green > 255)
                green = 255;
            if(blue > 255)
                blue = 255;
            if(red < 0)
                red = 0;
            if(green < 0)
                green = 0;
            if(blue < 0)
                blue = 0;
            graphics.setColor(red, green, blue);
            graphics.fillRect(0, row, width, 1);
            if(((leftLandmarkCode.compareTo("") != 0 ? 1 : 0) & (sprites[1] != null ? 1 : 0)) != 0)
                graphics.drawImage(sprites[1], leftX + variant, row, anchorBottomRight);
            if(((rightLandmarkCode.compareTo("") != 0 ? 1 : 0) & (sprites[2] != null ? 1 : 0)) != 0)
                graphics.drawImage(sprites[2], rightX + variant, row, anchorBottomLeft);
            leftX -= 2;
            rightX += 2;
        }
        int from = -roadHalf;
        int to = roadHalf;
        unpackColor(roadColor);
        int roadBaseRed = this.colorRed;
        int roadBaseGreen = this.colorGreen;
        int roadBaseBlue = this.colorBlue;
        // road surface, brighter towards the middle
        for(int column = from; column <= to; column++) {
            int shade = 50 - (abs(column) >> 1);
            int red = roadBaseRed + (randomInt(16) - 8) + shade;
            int green = roadBaseGreen + (randomInt(16) - 8) + shade;
            int blue = roadBaseBlue + (randomInt(16) - 8) + shade;
            if(red > 255)
                red = 255;
            if(green > 255)
                green = 255;
            if(blue > 255)
                blue = 255;
            if(red < 0)
                red = 0;
            if(green < 0)
                green = 0;
            if(blue < 0)
                blue = 0;
            graphics.setColor(red, green, blue);
            graphics.drawLine((column >> 3) + (spriteWidth(index) >> 1), 0, column + (spriteWidth(index) >> 1), height);
        }
        graphics.setColor(markColor);
        // Lane lines start 7 pixels either side of the centre at the top and spread to 57 plus the
        // line index at the bottom.
        int lineSpread = roadHalf / 3;
        graphics.setColor(lineColor);
        for(int line = 0; line < 7 >> detailShift; line++) {
            graphics.drawLine((width >> 1) - (lineSpread >> 3), 0, (width >> 1) - lineSpread - line, height);
            graphics.drawLine((width >> 1) + (lineSpread >> 3), 0, (width >> 1) + lineSpread + line, height);
        }
    }

    /**
     * Switches fonts on screenGraphics and, in ending mode, counts frames until 400 ends the race;
     * the clip is restored afterwards.
     */
    private void drawHud() {
        pushClip();
        screenGraphics.setClip(0, 0, viewWidth, viewHeight);
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        if(firstFrame) {
            firstFrame = false;
        }
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        if(endingActive) {
            endingFrames++;
            if(endingFrames > 400)
                exitRequested = true;
        }
        popClip();
    }

    /**
     * blinkOn is true for frames 0 to 2 of every 6.
     */
    private void updateBlink() {
        frameCounter++;
        blinkOn = frameCounter % 6 < 3;
        if(frameCounter > 1000)
            frameCounter = 0;
    }

}
