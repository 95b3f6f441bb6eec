/*
 * Runs a side-scrolling launch-and-fly game: intro, loading bar, aiming needle, flight with fuel
 * and steering, collisions, a rated round end, achievement pop-ups, level and results menus, and
 * progress kept in two record stores. update() is a state machine on gameState; any code requests
 * a new state by setting lastMenuState, which update() adopts on its next call, and draw() paints
 * the current state. A live flight samples the player's position every 256 ms into ring buffers
 * and logs each collision, so beginRound(true) can replay it by spline interpolation plus the
 * logged events. Game y grows upward from the road; drawing flips it against screenHeight and the
 * camera.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements Drawable, CommandListener {
    /**
     * Milliseconds the splash image stays up before updateIntro moves to the text pages, unless a
     * key press sets introSkipped first.
     */
    private static final int INTRO_DELAY_MS = 2000;
    /**
     * Milliseconds the first text page stays up; every later page gets a fixed 5000 ms from
     * updateIntro.
     */
    private static final int INTRO_TITLE_MS = 4000;
    /**
     * Set by showResults to 1 for a level result or 2 for a free-play result, and cleared by
     * beginRound and showNextMenu; handleState reads it to re-enter handleSelection under the
     * matching results state.
     */
    private int resultsMode = 0;
    private int frameTime;
    /**
     * Number of leading cheatSequence entries matched so far on the aiming screen; handleKeyPress
     * compares the next entry, and updateGame clears the count once cheatTimer runs out, 3000 ms
     * after the last match.
     */
    private int cheatProgress = 0;
    private int cheatTimer;
    private int[] cheatSequence = {8, 3, 9, 2, 7, 2, 7, 2, 7, 4};
    /**
     * While true, saveRecords writes nothing and free-play scores are not submitted, and
     * handleKeyPress gives the star, pound and 1 keys their extra actions.
     */
    boolean cheatUnlocked = false;
    /**
     * Up to eight target positions registered by addMarker while loadLevel reads the level;
     * drawHud walks them in order with markerIndex, treats an x of 0 as the end of the list and
     * then sets markerIndex to -1.
     */
    private int[] markerX = new int[8];
    private int[] markerY = new int[8];
    private int markerIndex = 0;
    /**
     * Makes the first-marker hint in drawHud appear only once per level load.
     */
    boolean firstHintShown = false;
    /**
     * -1 when no intro runs and keys go to the game, 0 for the splash, 1 for the wrapped text
     * pages, 2 for the title image; updateIntro advances it by time or by introSkipped.
     */
    private int introStage = -1;
    private int introDeadline;
    private boolean introSkipped = false;
    private int introPage;
    private Image splashImage;
    private Image titleImage;
    private Image menuBackImage;
    private Image menuMiddleImage;
    private Image menuFrontImage;
    /**
     * Menu background offsets scaled by 64 and 16; updateScroll derives them from the clock and
     * drawBackground shifts them back down to pixels.
     */
    private int middleScroll;
    private int frontScroll;
    /**
     * The camera's horizontal change for the current frame, scaled by 6·512/7 in updateGame, and
     * passed into every obstacle's and ground object's update.
     */
    private int cameraVelocity;
    private Command cmdPause = null;
    private Image softKeyMarker = null;
    private Command cmdBack;
    private Command cmdSelect;
    private Command cmdOk;
    private Command cmdSelect2;
    private Command cmdBack2;
    /**
     * Becomes true only at the end of loadAllImages; draw() shows the playfield only when this and
     * inGame are both set.
     */
    private boolean assetsReady;
    private boolean inGame;
    /**
     * Current mode: -1 idle, 0 loading, 1 aiming, 3 flying, 4 achievement pop-up, 5 round ending,
     * 6 building the progress screen, 7 progress screen, 8 menu or result screen run by Screen, 9
     * level info box, 10 level result box, 11 in-game hint, 13 building the level menu.
     */
    private int gameState;
    /**
     * Requested next mode; update() copies it into gameState and drops pending fire presses, and
     * handleKeyPress and handleCommand ignore input while the two differ, so a key cannot act on a
     * state that is about to be left.
     */
    private int lastMenuState;
    /**
     * Key presses counted by handleKeyPress and consumed one at a time in update(), so presses
     * arriving between frames are not lost.
     */
    private int firePresses;
    private int upPresses;
    private int downPresses;
    /**
     * True while the fire key is down; update() switches the flying player between state 1, which
     * burns fuel, and state 2 from this flag.
     */
    private boolean fireHeld;
    /**
     * Sky colours set by initBackdrop; drawSky blends from the first triple to the second and then
     * from the second to the grey level in skyGrey.
     */
    int skyTopRed;
    int skyTopGreen;
    int skyTopBlue;
    int skyBottomRed;
    int skyBottomGreen;
    int skyBottomBlue;
    int skyGrey;
    private Image backdropMidImage;
    private Image backdropLateImage;
    private Image backdropEarlyImage;
    private Image groundTileImage;
    private Image roadImage;
    private Image launchBannerImage;
    private Image crateImage;
    private Image barrelImage;
    private Image lampImage;
    private Image signImage;
    /**
     * Camera origin in game units: screen x is world x minus cameraX, and screen y is screenHeight
     * minus world y plus cameraY.
     */
    private int cameraX;
    private int cameraY;
    private Sprite player;
    private Image[] carFramesDark = new Image[7];
    private Image[] carFrames = new Image[7];
    private Image carSheetImage;
    private Image carAimImage;
    private Image carGroundImage;
    private Image carFallingImage;
    /**
     * Millisecond countdowns decremented in updateGame; boostTimer also drives the alternating
     * steering in applyPhysics, and liftTimer makes applyPhysics cancel gravity.
     */
    private int boostTimer;
    private int liftTimer = 0;
    /**
     * Beacon sprite that travels with the player during the lift after a type 13 hit;
     * drawObstacles paints it whenever it is active.
     */
    private Sprite companion;
    private int markTimer = 0;
    private int flameTimer = 0;
    private int refuelTimer = 0;
    /**
     * Offsets, indexed by the car frame direction 0 to 6 chosen in drawPlayer, at which the mark
     * and flame overlays are drawn relative to the car's centre.
     */
    private static final int[] markOffsetX = {2, 9, 9, 11, 11, 11, 2};
    private static final int[] markOffsetY = {-13, -7, -3, -1, 3, 8, 11};
    /**
     * Flying obstacles of the level, kept sorted by left edge by loadLevel so the visible part can
     * be tracked with two indices.
     */
    private Sprite[] obstacles = null;
    private Image shadowImage;
    private Image cloudImage;
    private Image holeImage;
    private Image birdImage;
    private Image birdFlapImage;
    private Image birdHitImage;
    private Image beaconOnImage;
    private Image beaconOffImage;
    private Image beaconDimImage;
    private Image helicopterImage;
    private Image helicopterImage2;
    private Image trainImage;
    private Image cowImage;
    private Image tornadoImage;
    private Image tornadoImage2;
    private Image carImage;
    private Image carImage2;
    private Image basketImage;
    private Image balloonImage;
    private Image markImage;
    private Image pumpHeadImage;
    private Image pumpHeadImage2;
    /**
     * Half-open range [firstObstacle, obstacleEnd) of obstacles that have come onto the screen and
     * not yet left it; updateGame moves both ends forward, and only that range is updated,
     * hit-tested and drawn.
     */
    private int firstObstacle;
    private int obstacleEnd;
    /**
     * Road-level objects of the level, stored in file order, with their own visible range
     * [firstGroundObject, groundObjectEnd) kept by the same two-pass scheme.
     */
    private Sprite[] groundObjects = null;
    private Image pairImage;
    private Image truckImage;
    private int firstGroundObject;
    private int groundObjectEnd;
    /**
     * Milliseconds left before an ended round shows its result; the next field is the milliseconds
     * of screen shake left.
     */
    private int endTimer;
    private int shakeTimer;
    /**
     * Quarter sine wave of 1024 entries in 16.16 fixed point, filled once in the constructor and
     * read only through sin and cos.
     */
    private static int[] sineTable = new int[1024];
    /**
     * Milliseconds of thrust left, 4000 on a full tank; thrust burns one per millisecond and
     * refuelling adds a third of each frame's time back, up to 4000.
     */
    private int fuel;
    /**
     * distanceScore is the player's x while flying; bonusScore and comboScore collect points
     * multiplied by comboCount; totalScore is their sum, refreshed every live frame and during the
     * round end.
     */
    private int distanceScore;
    private int bonusScore;
    private int comboScore;
    private int totalScore;
    private int roundTime;
    /**
     * comboTimer gives each hit a 1000 ms window in which the next hit raises comboCount;
     * comboShowTime keeps the combo graphic up for two frame times.
     */
    private int comboTimer;
    private int comboShowTime;
    private int comboCount;
    /**
     * Needle angle scaled by 64 relative to the 4096-units-per-turn sine scale, bounced between
     * 1024 and 64512 by needleSpeed, which is ±20 per millisecond.
     */
    private int needleAngle;
    private int needleSpeed;
    private Image starImage;
    private Image puffImage;
    private Image bigPuffImage;
    private Image smokeImage;
    private Image flameImage;
    private Image sparkImage;
    private int sparkCount;
    /**
     * Ten puff slots: x in game units, y shifted left by 10 bits, and remaining life in ms;
     * puffsLeft and puffDelay release one new puff every 100 ms.
     */
    private int[] puffX = new int[10];
    private int[] puffY = new int[10];
    private int[] puffTime = new int[10];
    private int puffsLeft;
    private int puffDelay;
    /**
     * Bolt created when the player passes a type 12 obstacle; it lasts 1000 ms, and struck keeps
     * it from scoring more than once.
     */
    private boolean lightningActive = false;
    private int lightningX;
    private int lightningY;
    private int lightningTime;
    private boolean struck;
    private Image achievementSheet;
    private static final int[] achievementTextIds = {72, 73, 74, 75, 76, 77};
    private String[][] progressPages;
    private String[][] achievementTexts = new String[6][];
    private String[] lockedText;
    /**
     * achieved belongs to the saved game and is cleared with it; everAchieved is stored in its own
     * record and keeps every achievement ever earned.
     */
    private boolean[] achieved = new boolean[6];
    private boolean[] everAchieved = new boolean[6];
    private String lockedMarker;
    private int progressPart;
    private int progressPage;
    private boolean canScrollDown;
    private boolean canScrollUp;
    /**
     * Layout of the achievement pages on the progress screen: last achievement index and total
     * height of each page, plus how many pages there are.
     */
    private int[] pageLastItems = new int[6];
    private int[] pageHeights = new int[6];
    private int pageCount;
    /**
     * Height left for page content once 54 pixels of header and footer are taken off the screen.
     */
    private final int contentHeight = JohnnyCrashTexas.screenHeight - 54;
    private Image arrowImage;
    private Image barBackground;
    private Image barForeground;
    private boolean achievementDrawn;
    private int achievementIndex;
    private int achievementTime;
    /**
     * Pop-up timeline: 0 waiting, 1 white flash, 2 box requested, 3 box drawn with its icon;
     * achievementTime counts up from a start that may be negative, and achievementDrawn makes each
     * step wait until draw() has painted the previous one.
     */
    private int achievementPhase;
    private int achievementPoints;
    private Image[] digitImages = new Image[10];
    private Image colonImage;
    private Image comboImage;
    /**
     * Cubic Hermite basis; fed with tangents equal to half the difference of the neighbouring
     * samples it yields a Catmull-Rom curve through the recorded positions.
     */
    private static final int[][] catmullRomMatrix = {{2, -2, 1, 1}, {-3, 3, -2, -1}, {0, 0, 1, 0}, {1, 0, 0, 0}};
    /**
     * Scratch arrays for one interpolation step: control values, powers of time and their first
     * and second derivatives, and each of those multiplied by the basis.
     */
    private long[] splinePoints = new long[4];
    private long[] positionTerms = new long[4];
    private long[] velocityTerms = new long[4];
    private long[] accelTerms = new long[4];
    private long[] positionWeights = new long[4];
    private long[] velocityWeights = new long[4];
    private long[] accelWeights = new long[4];
    /**
     * Ring buffers of 256 recorded positions; any index i is read through i & 0xFF, so old samples
     * are overwritten after 256 steps.
     */
    private short[] historyX = new short[256];
    private short[] historyY = new short[256];
    /**
     * historyTime counts milliseconds inside the current 256 ms sample interval, historyIndex is
     * the next sample slot, and replayStart is the first sample a replay begins from.
     */
    private int historyTime;
    private int historyIndex;
    private int replayStart;
    /**
     * Needle angle at the live launch, restored by a replay so both start in the same direction.
     */
    private int launchAngle;
    /**
     * Replay clock in milliseconds, shown by drawClock as minutes, seconds and hundredths.
     */
    private int elapsedMillis;
    private String replayLabel;
    private Font fontBody;
    private Font fontLabel;
    private String[] titleLines;
    private String[][] introLines;
    /**
     * Ring of 128 ints holding records [roundTime, kind, payload...] followed by a 0 time that
     * marks the end; getEventLength gives the payload size of each kind.
     */
    private int[] eventLog = new int[128];
    /**
     * While recording, eventWriteIndex is where the next record goes; during a replay it is the
     * read cursor. eventReadIndex marks the oldest record still kept.
     */
    private int eventWriteIndex;
    private int eventReadIndex;
    private boolean replayMode;
    /**
     * Steps done and steps expected, drawn as the loading bar in states 0 and 6.
     */
    private int loadProgress;
    private int loadTotal;
    /**
     * Per menu item, whether handleSelection must ignore a selection of it.
     */
    private boolean[] itemLocked;
    /**
     * Set when the current level's objective is met, by the matching branch of checkHit or by the
     * lightning strike; it opens the next level and adds 3 to the level's rating.
     */
    private boolean ballLaunched;
    /**
     * Keep the all-levels-open and full-rating screens from showing more than once; both flags are
     * saved with the game.
     */
    private boolean allLevelsShown = false;
    private boolean perfectShown = false;
    private static final int[] rankTextIds = {81, 82, 83, 84, 85, 86};
    private static final int[] rankNameIds = {141, 142, 143, 144, 145, 146};
    private static final int[] objectiveIds = {89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100};
    private static final int[] levelNameIds = {51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 32};
    /**
     * Score that gives the full score rating for each level index; index 12 is free play.
     */
    private static final int[] levelScoreThresholds = {3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000,
            13000, 14000, 20000};
    /**
     * Highest score-based rating of levels 0 to 11; these add up to 64, and with the 3 objective
     * points on each of the 12 levels the best total is 100, the value checkFullCompletion looks
     * for.
     */
    private static final int[] levelScoreStars = {2, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 1};
    /**
     * Best rating reached per level: the score part plus 3 when the objective was met.
     */
    private int[] levelStars = new int[12];
    /**
     * Highest level index that may be played; meeting the objective on that level raises it by
     * one.
     */
    private int unlockedLevel;
    private int resumeLevel;
    /**
     * Music bookkeeping: -1 none, 0 intro music 89 started, 1 menu music 96 playing, 2 level
     * music, 3 stopped, 4 a one-shot jingle; updateSound restarts 96 unless the value is 0, 1 or
     * -1, and showResults unless it is 1.
     */
    private int musicState = -1;
    /**
     * Free-play player whose turn it is, an index into playerScores, which has room for four
     * players.
     */
    private int currentPlayer;
    private int[] playerScores = new int[4];
    private int bestScore;
    private int bestPlayer;
    /**
     * Points and remaining milliseconds of the number that rises from the player after a hit.
     */
    private int bonusPopupScore;
    private int bonusPopupTimer;
    /**
     * Times of the last three fire presses in flight, oldest first; three inside 1000 ms while
     * only the first level is open bring up a hint.
     */
    private long[] lastTouchTimes = new long[3];
    /**
     * Clock time at which the current hint opened; update() ignores keys for 1000 ms after it.
     */
    private long seed;
    /**
     * Five star sprites flung out by explode; each is switched off once its timer reaches 1000.
     */
    private Sprite[] effects = new Sprite[5];
    private Image[] ratingIcons = new Image[4];
    private Image ratingIcon;
    private boolean unlockImageShown;
    private Image unlockAllImage;
    private Image perfectImage;
    private boolean resourcesReleased = false;
    /**
     * physicsTime meters applyPhysics to about one call per 100 ms; pendingDelta collects frame
     * time until at least 10 ms are available for a step.
     */
    private int physicsTime;
    private int pendingDelta = 0;
    /**
     * Set when the rank grew or the objective of level index 1 opened the next level, so the
     * progress screen comes before the next menu.
     */
    private boolean progressPending;
    /**
     * Characters drawn by drawClock; index 10 is the colon.
     */
    private String digitChars = "0123456789:";
    /**
     * State of the generator in nextRandom; loadLevel seeds it from the level data, beginRound
     * from the clock, and some drawing code reseeds it to hold random jitter still.
     */
    private int randomSeed = 0;
    /**
     * Set by the select command and handled on the next update() in state 8, so handleSelection
     * runs inside the update loop rather than in the command callback.
     */
    private boolean selectRequested = false;
    private Command lastCommand;

    public JohnnyCrashTexas() {
        // The player sprite is type 1 with a fixed 15 by 15 box used by every collision test.
        player = new Sprite(1);
        player.width = 15;
        player.height = 15;
        int sinValue = 0;
        int cosValue = 65536;
        // Build the sine table in 16.16 fixed point by incremental rotation
        for (int step = 0; step < 1024; step++) {
            sineTable[step] = sinValue;
            // Rotates the (cos, sin) pair by 100/65536 radian per step, with sin using the freshly
            // updated cos, which keeps the amplitude from drifting; 1024 steps cover about 1.5625
            // radians, close to the quarter turn of 1.5708, so index 1023 is near the peak.
            cosValue -= sinValue * 100 >> 16;
            sinValue += cosValue * 100 >> 16;
        }
        // No state is active until enterState or a menu action sets lastMenuState.
        gameState = -1;
        lastMenuState = -1;
        fontBody = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontLabel = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        AppState.set(6, 1);
        replayLabel = Resources.getString(101);
        // The five star sprites are made once here and reused by every explode.
        for (int step = 0; step < 5; step++) {
            effects[step] = new Sprite(31);
        }
        cheatProgress = 0;
        cheatTimer = 0;
        cheatUnlocked = false;
    }

    /**
     * Lays out the message box and stops sound; musicState 3 lets updateSound start the menu music
     * when sound is on.
     */
    protected final void onEnter() {
        MessageBox.layout(0);
        musicState = 3;
        sound.stop();
    }

    protected final void onLeave() {
        musicState = -1;
        sound.stop();
        // Leaving during play raises the pause command, except on the progress screen (7) and the
        // menu screens (8); handleCommand still ignores it while loading or while a state switch
        // is pending.
        if (gameState != 8 && gameState != 7 && cmdPause != null) {
            handleCommand(cmdPause);
        }
    }

    /**
     * Clears ratings, unlocks, achievements, shown flags and cheat mode, and saves the empty game.
     */
    private void resetProgress() {
        for (int i = 0; i < 12; i++) {
            levelStars[i] = 0;
        }
        unlockedLevel = 0;
        for (int i = 0; i < 6; i++) {
            achieved[i] = false;
        }
        allLevelsShown = false;
        perfectShown = false;
        cheatUnlocked = false;
        // Saved while flag 7 still has its old value; flag 7 is then set to 1, which makes later
        // saveRecords calls write nothing until loadRecords succeeds or enterState sub-state 4
        // sets it back to 0.
        saveRecords();
        AppState.set(7, 1);
        AppState.set(6, 1);
    }

    protected final void loadRecords() {
        try {
            // Record "Car" holds one byte of achievement bits (bit i for achieved[i]), twelve
            // rating bytes, unlockedLevel, and the two shown flags as 1 or 0, in that order.
            DataInputStream stream = Storage.openInput("Car");
            int flags = stream.read();
            for (int i = 0; i < 12; i++) {
                levelStars[i] = stream.read();
            }
            unlockedLevel = stream.read();
            allLevelsShown = stream.read() == 1;
            perfectShown = stream.read() == 1;
            Storage.closeStream();
            for (int i = 0; i < 6; i++) {
                // Example: a stored byte of 5, binary 101, marks achievements 0 and 2.
                achieved[i] = (flags & 1 << i) > 0;
            }
            AppState.set(7, 0);
        } catch (Exception ex) {
            // A missing or unreadable record starts a fresh game and sets flag 7 to 1, so
            // saveRecords writes nothing.
            AppState.set(7, 1);
            for (int i = 0; i < 12; i++) {
                levelStars[i] = 0;
            }
            unlockedLevel = 0;
            for (int i = 0; i < 6; i++) {
                achieved[i] = false;
            }
            allLevelsShown = false;
            perfectShown = false;
        }
        try {
            // Record "Gen" is a single byte of everAchieved bits; if it cannot be read, all are
            // cleared.
            DataInputStream stream = Storage.openInput("Gen");
            int achievementBits = stream.read();
            Storage.closeStream();
            for (int i = 0; i < 6; i++) {
                everAchieved[i] = (achievementBits & 1 << i) > 0;
            }
        } catch (Exception ex) {
            for (int i = 0; i < 6; i++) {
                everAchieved[i] = false;
            }
        }
    }

    protected final void saveRecords() {
        // Nothing is written in cheat mode or while flag 7 is non-zero; any write error is dropped
        // and the game goes on.
        if (!cheatUnlocked) {
            try {
                if (AppState.get(7) == 0) {
                    // Packs achieved into one byte, bit i for achievement i, the layout
                    // loadRecords expects; everAchieved is packed the same way into "Gen".
                    int flags = 0;
                    for (int i = 0; i < 6; i++) {
                        flags |= (achieved[i] ? 1 : 0) << i;
                    }
                    DataOutputStream stream = Storage.openOutput("Car");
                    stream.write(flags);
                    for (int i = 0; i < 12; i++) {
                        stream.write(levelStars[i]);
                    }
                    stream.write(unlockedLevel);
                    stream.write(allLevelsShown ? 1 : 0);
                    stream.write(perfectShown ? 1 : 0);
                    Storage.closeStream();
                    DataOutputStream stream1 = Storage.openOutput("Gen");
                    int achievementBits = 0;
                    for (int j = 0; j < 6; j++) {
                        achievementBits |= (everAchieved[j] ? 1 : 0) << j;
                    }
                    stream1.write(achievementBits);
                    Storage.closeStream();
                }
            } catch (Exception ex) {
            }
        }
    }

    protected final void loadImages() {
        splashImage = Resources.loadImage(-2147483644);
        titleImage = Resources.loadImage(-2147483643);
        // The resource cache is released once both intro images are held; unloadImages drops them
        // again.
        Resources.release();
    }

    protected final void unloadImages() {
        splashImage = null;
        titleImage = null;
    }

    /**
     * Advances the intro by time and key skips and returns false once it is over, resetting
     * introStage to -1 so keys reach the game again. Stage 0 lasts 2000 ms, stage 1 shows the text
     * pages, and stage 2 shows the title image until its deadline.
     */
    protected final boolean updateIntro(int tick, int now) {
        if (introStage == -1) {
            introDeadline = now + INTRO_DELAY_MS;
            introStage = 0;
        }
        if (introStage == 0 && (introDeadline < now || introSkipped)) {
            introDeadline = now + INTRO_TITLE_MS;
            titleLines = MessageBox.wrapText(
                    Resources.getString(64), screenWidth - 30, fontLabel);
            // Text pages get the height left below the title: screenHeight less 45 less one
            // label-font line per title row.
            int top = screenHeight - 45 - fontLabel.getHeight() * titleLines.length;
            introLines = MessageBox.wrapPages(
                    Resources.getString(65), top, screenWidth - 30, fontBody);
            introPage = 0;
            introStage = 1;
            introSkipped = false;
        }
        // Each page after the first gets 5000 ms; after the last page the intro music starts if
        // sound is on.
        if (introStage == 1 && (introDeadline < now || introSkipped)) {
            introDeadline = now + 5000;
            introPage++;
            if (introPage >= introLines.length) {
                introStage = 2;
                if (AppState.get(3) == 0) {
                    sound.play(89, -1);
                    musicState = 0;
                }
            }
            introSkipped = false;
        }
        if (introStage == 2) {
            // Without a title image the intro ends at once.
            if (titleImage == null) {
                introStage = -1;
                introSkipped = false;
                return false;
            }
            if (introDeadline < now || introSkipped) {
                introStage = -1;
                introSkipped = false;
                return false;
            }
        }
        return true;
    }

    /**
     * Paints the stage chosen by updateIntro; stage 1 draws the title rows centred from y 15 and
     * the current page 15 pixels below them.
     */
    protected final void paintIntro(Graphics graphics) {
        if (introStage == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER|Graphics.HCENTER);
            }
        }
        if (introStage == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(3158064);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16711680);
            graphics.setFont(fontLabel);
            int y = 15;
            for (int row = 0; row < titleLines.length; row++) {
                graphics.drawString(titleLines[row], screenWidth / 2, y, Graphics.TOP|Graphics.HCENTER);
                y += fontLabel.getHeight();
            }
            y += 15;
            graphics.setColor(16777215);
            graphics.setFont(fontBody);
            for (int col = 0; col < introLines[introPage].length; col++) {
                graphics.drawString(introLines[introPage][col], screenWidth / 2, y, Graphics.TOP|Graphics.HCENTER);
                y += fontBody.getHeight();
            }
        }
        if (introStage == 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(4064256);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (titleImage != null) {
                graphics.drawImage(titleImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER|Graphics.HCENTER);
            }
        }
    }

    private void advanceLoading() {
        // Only states 0 and 6 show the loading bar, so steps taken in any other state are not
        // counted or drawn.
        if (gameState == 0 || gameState == 6) {
            loadProgress++;
            refreshScreen();
        }
    }

    private Image loadImage(int id) {
        return Resources.loadImage(id);
    }

    private void loadAchievementSheet() {
        if (achievementSheet == null) {
            achievementSheet = loadImage(-2147483599);
        }
    }

    private void clearStrings() {
        for (int i = 0; i < 6; i++) {
            achievementTexts[i] = null;
        }
        lockedText = null;
        lockedMarker = null;
        progressPages = null;
    }

    private void releaseResources() {
        if (resourcesReleased) {
            return;
        }
        Resources.release();
        resourcesReleased = true;
    }

    // Counts the loading steps still to be done for the requested resource groups
    private void countLoadSteps(int flags) {
        loadTotal = 0;
        // The image load in loadAllImages makes 8 advanceLoading calls and loadLevel makes 3, so
        // flags 7 on a cold start expect 11 steps.
        if ((flags & 1) > 0 && !assetsReady) {
            loadTotal += 8;
        }
        if ((flags & 4) > 0 && achievementSheet == null) {
            loadTotal += 0;
        }
        if ((flags & 2) > 0) {
            loadTotal += 3;
        }
        loadProgress = 0;
        refreshScreen();
    }

    private void loadFrameImages() {
        // Seven car frames by flight direction, each in a plain and a dark version that drawPlayer
        // alternates while thrusting.
        for (int i = 0; i < 7; i++) {
            carFramesDark[i] = loadImage(26 + i);
            carFrames[i] = loadImage(33 + i);
        }
    }

    private void loadAllImages() {
        // When the scenery images are still loaded the first three groups are skipped, but their
        // three steps still advance the bar so the count stays at 8.
        if (groundTileImage == null) {
            carGroundImage = loadImage(41);
            carFallingImage = loadImage(42);
            launchBannerImage = loadImage(-2147483631);
            cloudImage = loadImage(-2147483638);
            holeImage = loadImage(-2147483637);
            groundTileImage = loadImage(-2147483633);
            roadImage = loadImage(-2147483632);
            advanceLoading();
            carAimImage = loadImage(40);
            pumpHeadImage = loadImage(72);
            pumpHeadImage2 = loadImage(73);
            markImage = loadImage(68);
            pairImage = loadImage(74);
            truckImage = loadImage(-2147483573);
            cowImage = loadImage(-2147483577);
            tornadoImage = loadImage(-2147483579);
            helicopterImage = loadImage(-2147483572);
            puffImage = loadImage(83);
            bigPuffImage = loadImage(84);
            smokeImage = loadImage(86);
            flameImage = loadImage(87);
            trainImage = loadImage(-2147483570);
            advanceLoading();
            basketImage = loadImage(-2147483567);
            balloonImage = loadImage(-2147483566);
            birdImage = loadImage(-2147483583);
            birdFlapImage = loadImage(-2147483582);
            beaconOffImage = loadImage(-2147483585);
            beaconDimImage = loadImage(-2147483584);
            carImage = loadImage(-2147483569);
            carImage2 = loadImage(-2147483568);
            advanceLoading();
        } else {
            advanceLoading();
            advanceLoading();
            advanceLoading();
        }
        for (int i = 0; i < 10; i++) {
            digitImages[i] = loadImage(50 + i);
        }
        starImage = loadImage(61);
        colonImage = loadImage(60);
        advanceLoading();
        loadAchievementSheet();
        advanceLoading();
        loadFrameImages();
        advanceLoading();
        sparkImage = loadImage(88);
        birdHitImage = loadImage(-2147483581);
        beaconOnImage = loadImage(-2147483586);
        helicopterImage2 = loadImage(-2147483571);
        tornadoImage2 = loadImage(-2147483578);
        comboImage = loadImage(25);
        barBackground = loadImage(23);
        barForeground = loadImage(24);
        advanceLoading();
        ratingIcons[0] = loadImage(45);
        ratingIcons[1] = loadImage(46);
        ratingIcons[2] = loadImage(47);
        ratingIcons[3] = loadImage(48);
        shadowImage = loadImage(-2147483626);
        signImage = loadImage(-2147483630);
        crateImage = loadImage(-2147483627);
        barrelImage = loadImage(-2147483629);
        lampImage = loadImage(-2147483628);
        advanceLoading();
        // assetsReady lets draw() show the playfield and stops update() state 0 from loading
        // again.
        assetsReady = true;
        Resources.release();
    }

    private void clearFrameImages() {
        // Frees memory when loading runs short; drawPlayer draws nothing for a flight frame that
        // is null.
        for (int i = 0; i < 7; i++) {
            carFramesDark[i] = null;
            carFrames[i] = null;
        }
    }

    // Game states
    private static final int STATE_AIMING = 1;
    /**
     * Other gameState values appear as literals: -1 idle, 0 loading, 6 and 7 progress screen, 8
     * menus, 9 to 11 message boxes, 13 level menu.
     */
    private static final int STATE_GAME = 3;
    private static final int STATE_ACHIEVEMENT = 4;
    private static final int STATE_ROUND_END = 5;

    /**
     * Advances one frame of aiming, flight or round end by dt milliseconds: replays or records the
     * flight, applies ground and speed rules, moves the camera and needle, burns fuel, updates the
     * visible windows and their collisions, runs the timers and puffs, and hands over to the
     * result when the round end runs out.
     */
    private void updateGame(int dt, int now)
    {
        // Any exception ends the frame silently, leaving the rest of this frame's updates undone.
        try
        {
        this.frameTime = dt;

        // The replay clock stops while an achievement pop-up holds the game.
        if (replayMode && gameState != STATE_ACHIEVEMENT)
        {
            elapsedMillis += dt;
        }

        if (gameState == STATE_GAME)
        {
            // roundTime is the time stored with every logged event and also paces the camera lead
            // below.
            roundTime += dt;
        }

        // Update player physics
        player.update(dt, 0);

        if (replayMode)
        {
            if (gameState == STATE_GAME)
            {
                // In a replay the player follows the recorded path; every 256 ms the interpolation
                // moves on to the next pair of samples.
                historyTime += dt;
                if (historyTime >= 256)
                {
                    historyTime -= 256;
                    historyIndex++;
                }

                // Powers of u = historyTime/256 in 16.16: t³>>8, t², t<<8 and 1<<16 equal u³, u²,
                // u and 1 times 65536.
                positionTerms[3] = 1;
                positionTerms[2] = positionTerms[3] * historyTime;
                positionTerms[1] = positionTerms[2] * historyTime;
                positionTerms[0] = positionTerms[1] * historyTime;

                // Derivatives of those terms with respect to milliseconds, so the velocity comes
                // out in units per millisecond times 65536.
                velocityTerms[3] = 0;
                velocityTerms[2] = 1;
                velocityTerms[1] = 2 * historyTime;
                velocityTerms[0] = 3 * historyTime * historyTime;

                // Second derivatives with respect to milliseconds; only the sign of the vertical
                // one is used.
                accelTerms[3] = 0;
                accelTerms[2] = 0;
                accelTerms[1] = 2;
                accelTerms[0] = 6 * historyTime;

                positionTerms[0] >>= 8;
                velocityTerms[0] >>= 8;
                accelTerms[0] >>= 8;
                positionTerms[1] <<= 0;
                velocityTerms[1] <<= 0;
                accelTerms[1] <<= 0;
                positionTerms[2] <<= 8;
                velocityTerms[2] <<= 8;
                accelTerms[2] <<= 8;
                positionTerms[3] <<= 16;
                velocityTerms[3] <<= 16;
                accelTerms[3] <<= 16;

                // Each weight is a term row multiplied by one column of the Hermite basis, one
                // weight per control value.
                for (int col = 0; col < 4; col++)
                {
                    positionWeights[col] = positionTerms[0] * catmullRomMatrix[0][col] + positionTerms[1] * catmullRomMatrix[1][col]
                            + positionTerms[2] * catmullRomMatrix[2][col] + positionTerms[3] * catmullRomMatrix[3][col];
                    velocityWeights[col] = velocityTerms[0] * catmullRomMatrix[0][col] + velocityTerms[1] * catmullRomMatrix[1][col]
                            + velocityTerms[2] * catmullRomMatrix[2][col] + velocityTerms[3] * catmullRomMatrix[3][col];
                    accelWeights[col] = accelTerms[0] * catmullRomMatrix[0][col] + accelTerms[1] * catmullRomMatrix[1][col]
                            + accelTerms[2] * catmullRomMatrix[2][col] + accelTerms[3] * catmullRomMatrix[3][col];
                }

                // Samples are read modulo 256; before the second sample the point before the
                // current one is taken as 0.
                short pointX = historyX[historyIndex & 0xFF];
                short pointY = historyY[historyIndex & 0xFF];
                short nextX = historyX[(historyIndex + 1) & 0xFF];
                short nextY = historyY[(historyIndex + 1) & 0xFF];
                short prevX = 0;
                short prevY = 0;

                if (historyIndex > 0)
                {
                    prevX = historyX[(historyIndex - 1) & 0xFF];
                    prevY = historyY[(historyIndex - 1) & 0xFF];
                }

                short afterNextX = historyX[(historyIndex + 2) & 0xFF];
                short afterNextY = historyY[(historyIndex + 2) & 0xFF];

                // Control vector [P1, P2, T1, T2] with Catmull-Rom tangents. Example: samples 0,
                // 10, 20, 30 and historyTime 128 give u = 0.5 and a position of 15, halfway
                // between 10 and 20.
                splinePoints[0] = pointX;
                splinePoints[1] = nextX;
                splinePoints[2] = (nextX - prevX) >> 1;
                splinePoints[3] = (afterNextX - pointX) >> 1;
                int replayPosX = (int)((splinePoints[0] * positionWeights[0] + splinePoints[1] * positionWeights[1]
                            + splinePoints[2] * positionWeights[2] + splinePoints[3] * positionWeights[3]) >> 16);
                int replayVelX = (int)(splinePoints[0] * velocityWeights[0] + splinePoints[1] * velocityWeights[1]
                            + splinePoints[2] * velocityWeights[2] + splinePoints[3] * velocityWeights[3]);

                splinePoints[0] = pointY;
                splinePoints[1] = nextY;
                splinePoints[2] = (nextY - prevY) >> 1;
                splinePoints[3] = (afterNextY - pointY) >> 1;
                int replayPosY = (int)((splinePoints[0] * positionWeights[0] + splinePoints[1] * positionWeights[1]
                            + splinePoints[2] * positionWeights[2] + splinePoints[3] * positionWeights[3]) >> 16);
                int replayVelY = (int)(splinePoints[0] * velocityWeights[0] + splinePoints[1] * velocityWeights[1]
                            + splinePoints[2] * velocityWeights[2] + splinePoints[3] * velocityWeights[3]);
                int replayAccelY = (int)(splinePoints[0] * accelWeights[0] + splinePoints[1] * accelWeights[1]
                            + splinePoints[2] * accelWeights[2] + splinePoints[3] * accelWeights[3]);

                // Velocity is shifted right by 7 before it goes into the player sprite.
                player.setPosition(replayPosX, replayPosY);
                player.vx = replayVelX >> 7;
                player.vy = replayVelY >> 7;

                // A negative vertical acceleration shows the car in state 2, otherwise in state 1,
                // the thrust state.
                if (replayAccelY < 0)
                {
                    player.state = 2;
                }
                else
                {
                    player.state = 1;
                }
            }

            // Play back the next recorded event once its time has come
            int eventTime = eventLog[eventWriteIndex & 0x7F];
            // During a replay eventWriteIndex reads the log; a 0 time marks the end, and a record
            // is applied once roundTime reaches its time.
            if (eventTime != 0 && roundTime >= eventTime)
            {
                // Steps over the time slot; the kind and then the payload follow in the order
                // getEventLength describes.
                eventWriteIndex++;
                switch (eventLog[eventWriteIndex++ & 0x7F])
                {
                    // Kind 1 is the snapshot written by explode: the full player state is restored
                    // and the 4000 ms round end starts.
                    case 1:
                    {
                        int newState = eventLog[eventWriteIndex++ & 0x7F];
                        int newPosX = eventLog[eventWriteIndex++ & 0x7F];
                        int newPosY = eventLog[eventWriteIndex++ & 0x7F];
                        int newVelX = eventLog[eventWriteIndex++ & 0x7F];
                        int newVelY = eventLog[eventWriteIndex++ & 0x7F];
                        int newAccelX = eventLog[eventWriteIndex++ & 0x7F];
                        int newAccelY = eventLog[eventWriteIndex++ & 0x7F];

                        player.state = newState;
                        player.x = newPosX;
                        player.y = newPosY;
                        player.vx = newVelX;
                        player.vy = newVelY;
                        player.ax = newAccelX;
                        player.ay = newAccelY;

                        player.timer = 0;
                        lastMenuState = STATE_ROUND_END;
                        endTimer = 4000;
                        break;
                    }

                    // Kinds 2 and 3 come from the type 25 and type 26 branches of checkHit and end
                    // in crash states 5 and 7.
                    case 2:
                    {
                        int index = eventLog[eventWriteIndex++ & 0x7F];
                        Sprite object = groundObjects[index];
                        object.active = false;

                        startPuffs();
                        player.state = 5;
                        break;
                    }

                    case 3:
                    {
                        int index = eventLog[eventWriteIndex++ & 0x7F];
                        Sprite object = groundObjects[index];
                        object.active = false;

                        startPuffs();
                        player.state = 7;
                        break;
                    }

                    // Kind 4, from a type 28 hit: the object stops and the player is placed over
                    // its upper left part.
                    case 4:
                    {
                        int index = eventLog[eventWriteIndex++ & 0x7F];
                        Sprite object = groundObjects[index];
                        object.vx = 0;
                        object.active = false;
                        player.setCenter(object.getCenterX() - object.width / 6, object.getCenterY() + (3 * object.height) / 4);
                        player.state = 4;
                        break;
                    }

                    // Kind 5, from a type 27 hit: the logged velocities are reused so the object
                    // flies off exactly as it did live.
                    case 5:
                    {
                        int index = eventLog[eventWriteIndex++ & 0x7F];
                        Sprite object = groundObjects[index];
                        object.vx = eventLog[eventWriteIndex++ & 0x7F];
                        object.vy = eventLog[eventWriteIndex++ & 0x7F];
                        object.ay = -1200;
                        object.active = false;
                        player.vx /= 2;
                        player.setCenter(player.getCenterX(), 10);
                        player.vy = 0;
                        player.ay = 0;
                        player.state = 4;
                        break;
                    }

                    // Kind 6, from a type 11 hit; the achievement is shown with 0 points because a
                    // replay never adds score.
                    case 6:
                    {
                        int index = eventLog[eventWriteIndex++ & 0x7F];
                        Sprite obstacle = obstacles[index];
                        obstacle.active = false;

                        startPuffs();

                        obstacle.vx = -128000;
                        obstacle.vy = -1536000;
                        player.vx += 200000;
                        showAchievement(3, 0);
                        break;
                    }

                    // Kind 7 is the lightning strike, which has no payload.
                    case 7:
                        startPuffs();
                        refuelTimer = 1600;
                        break;

                    // Kind 8, from a type 13 hit: the 1500 ms lift starts with the companion
                    // beacon.
                    case 8:
                    {
                        int index = eventLog[eventWriteIndex++ & 0x7F];
                        Sprite obstacle = obstacles[index];
                        obstacle.active = false;
                        obstacle.ay = -1200;

                        liftTimer = 1500;
                        companion.active = true;
                        startPuffs();
                        showAchievement(1, 0);
                        break;
                    }

                    // Kind 9, from a type 14 hit: the object speeds up vertically and slows
                    // horizontally.
                    case 9:
                    {
                        int index = eventLog[eventWriteIndex++ & 0x7F];
                        Sprite obstacle = obstacles[index];
                        obstacle.active = false;

                        startPuffs();
                        showAchievement(5, 0);

                        obstacle.vy = (obstacle.vy * 3) / 2;
                        obstacle.vx /= 2;
                        player.timer = 0;
                        break;
                    }

                    // Kind 10, from a type 15 hit: a 3000 ms boost, which applyPhysics turns into
                    // alternating steering.
                    case 10:
                        boostTimer = 3000;

                        startPuffs();
                        showAchievement(4, 0);
                        break;

                    // Kind 11, from the crash branch of type 16, ending in state 6.
                    case 11:
                    {
                        int index = eventLog[eventWriteIndex++ & 0x7F];
                        Sprite obstacle = obstacles[index];
                        obstacle.active = false;
                        startPuffs();

                        player.state = 6;
                        break;
                    }

                    // Kind 12, from a type 3 hit: the object is knocked forward and the player
                    // gains 100000 of vx.
                    case 12:
                    {
                        int index = eventLog[eventWriteIndex++ & 0x7F];
                        Sprite obstacle = obstacles[index];
                        obstacle.active = false;

                        obstacle.vx = 1000000;
                        obstacle.ay = -685;
                        player.vx += 100000;
                        break;
                    }

                    // Kind 13 is the crash branch of type 18; kind 14 below is its launching base
                    // branch.
                    case 13:
                    {
                        int index = eventLog[eventWriteIndex++ & 0x7F];
                        Sprite object = groundObjects[index];
                        object.active = false;

                        startPuffs();
                        player.state = 6;
                        break;
                    }

                    case 14:
                    {
                        int index = eventLog[eventWriteIndex++ & 0x7F];
                        Sprite object = groundObjects[index];
                        object.active = false;
                        startPuffs();
                        break;
                    }

                    // Kind 15, from a type 24 hit: the object stops and shows its wrecked state 4.
                    case 15:
                    {
                        int index = eventLog[eventWriteIndex++ & 0x7F];
                        Sprite object = groundObjects[index];
                        object.active = false;

                        startPuffs();
                        object.vx = 0;
                        object.state = 4;
                        player.state = 5;
                        break;
                    }

                    // Kind 16, from a type 23 hit: the player is placed on the object in state 4.
                    case 16:
                    {
                        int index = eventLog[eventWriteIndex++ & 0x7F];
                        Sprite object = groundObjects[index];
                        object.active = false;
                        startPuffs();
                        player.state = 4;
                        player.setCenter(object.getCenterX() + object.width / 3, object.getCenterY() + (2 * object.height) / 3);
                        break;
                    }

                    // Kind 17, the plume branch of type 16: boost, flame and fixed velocities.
                    case 17:
                        showAchievement(2, 0);

                        boostTimer = 3000;
                        player.vy = 1000000;
                        player.vx = 1400000;
                        flameTimer = 2500;
                        break;

                    // Kind 18, from a type 17 hit: the mark overlay shows for 2000 ms.
                    case 18:
                    {
                        int index = eventLog[eventWriteIndex++ & 0x7F];
                        obstacles[index].active = false;
                        showAchievement(0, 0);

                        markTimer = 2000;
                        break;
                    }

                    default:
                        break;
                }
            }
        }

        // Keeps vx at least 1 so the slope in drawPlayer, which divides by vx + 1, never divides
        // by zero.
        if (player.vx < 1)
        {
            player.vx = 1;
        }

        if (!replayMode)
        {
            // Three fire presses within 1000 ms while only the first level is open, outside free
            // play, show hint 112; clearing the times keeps it from repeating at once.
            if (unlockedLevel == 0 && lastTouchTimes[0] != 0 && lastTouchTimes[2] - lastTouchTimes[0] < 1000
                && AppState.get(12) != 12)
            {
                for (int i = 0; i < 3; i++)
                {
                    lastTouchTimes[i] = 0;
                }
                showHint(Resources.getString(112));
            }

            if (gameState == STATE_GAME)
            {
                distanceScore = player.getX();
            }

            // A flying car that comes down to height 10 crashes on the road: recordPathAhead first
            // stores the coming samples for the replay, then the car is clamped and slowed by ax
            // -857 in ground state 4.
            if (player.state == 1 || player.state == 2)
            {
                if (player.getY() <= 10)
                {
                    recordPathAhead();
                    player.setPosition(player.getX(), 10);
                    player.ax = -857;
                    player.vy = 0;
                    player.ay = 0;
                    explode(0, 4, false);
                    if (AppState.get(3) == 0)
                    {
                        sound.play(-1, 1);
                    }
                }
            }

            // Ground states 4, 5 and 6 have no vertical motion and stop completely once vx is 1 or
            // less.
            if (player.state == 4 || player.state == 5 || player.state == 6)
            {
                player.vy = 0;
                player.ay = 0;
                if (player.vx <= 1)
                {
                    player.vx = 0;
                    player.ax = 0;
                }
            }
        }

        // The player's screen position starts at half the width and slides left by one pixel per
        // 10 ms of roundTime down to 45. Example: with screenWidth 176 it reaches 45 at roundTime
        // 430.
        int panTarget = Math.max(45, (screenWidth >> 1) - roundTime / 10);
        cameraVelocity = cameraX;

        if (gameState == STATE_GAME)
        {
            // Adds a lead that grows with vx so the view looks further ahead of a fast car.
            cameraX = player.getCenterX() - panTarget + ((player.vx >> 8 << 8) / 170 >> 9);
        }
        else
        {
            cameraX = player.getCenterX() - (screenWidth / 2);
        }

        // Example: a camera step of 7 units gives 7·6·512/7 = 3072.
        cameraVelocity = ((cameraX - cameraVelocity) * 6 << 9) / 7;
        cameraX = Math.max(0, cameraX);
        cameraY = player.getCenterY() - (screenHeight >> 1) + ((player.vy >> 8 << 8) / 170 >> 9);

        // Replays allow 35 units below 0, the height of the black bars drawClock paints at top and
        // bottom.
        int minCameraY = 0;
        if (replayMode) minCameraY = -35;
        cameraY = Math.max(minCameraY, cameraY);

        if (gameState == STATE_AIMING)
        {
            // The needle bounces between 1024 and 64512, reversing direction at each end.
            needleAngle += needleSpeed * dt;

            if (needleAngle < 1024)
            {
                needleAngle = 1024;
                needleSpeed = 20;
            }

            if (needleAngle > 64512)
            {
                needleAngle = 64512;
                needleSpeed = -20;
            }

            // The cheat entry resets once its 3000 ms window expires.
            if (cheatTimer > 0)
            {
                cheatTimer -= dt;
            }

            if (cheatTimer < 0)
            {
                cheatTimer = 0;
                cheatProgress = 0;
            }

            // Move the player along a circle of radius 49 around (22, 25)
            int angle = (needleAngle << 12) >> 18;
            // angle = needleAngle/64 in 4096-per-turn units, 16 to 1008, about 1.4° to 88.6°; the
            // car sits 49 units from the pivot (22, 25), the same pivot drawNeedle uses.
            int offsetX = (cos(angle) * 49) / 65536;
            int offsetY = (sin(angle) * 49) / 65536;
            int circleX = 22 + offsetX;
            int circleY = 25 + offsetY;

            player.setCenter(circleX, circleY);

            // While aiming the camera centres on the car, never going below 0 on either axis.
            cameraX = player.getCenterX() - (screenWidth >> 1);
            cameraY = player.getCenterY() - (screenHeight >> 1);
            cameraX = Math.max(cameraX, 0);
            cameraY = Math.max(cameraY, 0);
        }
        else if (gameState == STATE_GAME)
        {
            if (player.state == 1)
            {
                // State 1 burns one fuel unit per millisecond; an empty tank drops the car into
                // state 2.
                fuel -= dt;
                if (fuel <= 0)
                {
                    fuel = 0;
                    player.state = 2;
                }
            }
        }
        else if (gameState == STATE_ROUND_END)
        {
            // roundTime keeps running during the round end, so replay events logged there keep
            // their timing.
            roundTime += dt;
        }

        boolean moved;

        // Skip obstacles that have left the screen on the left
        do
        {
            moved = false;

            // First pass: drops obstacles off the front of the window once they are wholly left of
            // the camera or below -10, never past the last element.
            if (firstObstacle < obstacles.length)
            {
                Sprite obstacle = obstacles[firstObstacle];
                int obstacleWidth = obstacle.width;
                int obstacleLeft = obstacle.getCenterX() - obstacleWidth / 2;

                if (obstacle.getCenterY() < -10 || (obstacleLeft + obstacleWidth < cameraX && firstObstacle < obstacles.length - 1))
                {
                    firstObstacle++;
                    moved = true;
                }
            }
        }
        while (moved);

        // Include obstacles that have entered the screen on the right
        do
        {
            moved = false;

            // Second pass: takes in further obstacles whose left edge is already left of the
            // screen's right edge; this works only because loadLevel sorted them by left edge.
            if (obstacleEnd < obstacles.length)
            {
                Sprite obstacle = obstacles[obstacleEnd];
                int obstacleWidth = obstacle.width;
                int obstacleLeft = obstacle.getCenterX() - obstacleWidth / 2;

                if (obstacleLeft < cameraX + screenWidth && obstacleEnd < obstacles.length)
                {
                    obstacleEnd++;
                    moved = true;
                }
            }
        }
        while (moved);

        for (int obstacleIndex = firstObstacle; obstacleIndex < obstacleEnd; obstacleIndex++)
        {
            Sprite obstacle = obstacles[obstacleIndex];
            obstacle.update(dt, cameraVelocity);

            // Replays do not re-test hits, which come from the log, except type 12: the bolt's
            // appearance is not logged, so passing the obstacle must set it off again.
            if (obstacle.active && (!replayMode || obstacle.type == 12))
            {
                checkHit(obstacle, obstacleIndex);
            }
        }

        if (companion.active)
        {
            companion.update(dt, 0);
            // The companion lives until the lift has ended and it has left the screen on the left.
            if (liftTimer <= 0 && companion.getCenterX() - cameraX + companion.width / 2 < 0)
            {
                companion.active = false;
            }
        }

        do
        {
            moved = false;

            // The same two-pass window for ground objects, without the below-screen test.
            if (firstGroundObject < groundObjects.length)
            {
                Sprite object = groundObjects[firstGroundObject];
                int objectWidth = object.width;
                int objectLeft = object.getCenterX() - objectWidth / 2;

                if (objectLeft + objectWidth < cameraX && firstGroundObject < groundObjects.length - 1)
                {
                    firstGroundObject++;
                    moved = true;
                }
            }
        }
        while (moved);

        do
        {
            moved = false;

            // Extends the ground window to the right edge of the screen in the same way.
            if (groundObjectEnd < groundObjects.length)
            {
                Sprite object = groundObjects[groundObjectEnd];
                int objectWidth = object.width;
                int objectLeft = object.getCenterX() - objectWidth / 2;

                if (objectLeft < cameraX + screenWidth && groundObjectEnd < groundObjects.length)
                {
                    groundObjectEnd++;
                    moved = true;
                }
            }
        }
        while (moved);

        for (int objectIndex = firstGroundObject; objectIndex < groundObjectEnd; objectIndex++)
        {
            Sprite object = groundObjects[objectIndex];
            object.update(dt, cameraVelocity);

            if (!replayMode && object.active)
            {
                checkHit(object, objectIndex);
            }
        }

        // The lightning strikes a player who flies into the bolt
        if (lightningActive)
        {
            // The bolt's hit area is 3 units wide and 30 tall, from 45 to 15 units below
            // lightningY.
            int playerLeft = player.getCenterX() - player.width / 2;
            int playerTop = player.getCenterY() - player.height / 2;
            int playerWidth = player.width;
            int playerHeight = player.height;

            if (!replayMode && !struck && rectsOverlap(playerLeft, playerTop, playerWidth, playerHeight, lightningX, lightningY - 45, 3, 30))
            {
                // The strike pays 400 times the combo, refuels for 1600 ms, meets the objective of
                // level index 0, and is logged as kind 7 so the replay repeats it.
                updateMultiplier();
                bonusScore += 400 * comboCount;

                bonusPopupScore = 400;
                bonusPopupTimer = 1000;

                struck = true;
                startPuffs();
                refuelTimer = 1600;

                if (AppState.get(12) == 0)
                {
                    ballLaunched = true;
                }

                // Frees old records so the new one does not overwrite data still ahead of the
                // oldest pointer.
                skipExpiredEvents();

                eventLog[eventWriteIndex++ & 0x7F] = roundTime;
                eventLog[eventWriteIndex++ & 0x7F] = 7;
                eventLog[eventWriteIndex & 0x7F] = 0;

                if (AppState.get(3) == 0)
                {
                    sound.play(-1, 1);
                }
            }

            lightningTime += dt;
            if (lightningTime >= 1000)
            {
                lightningActive = false;
            }
        }

        if (boostTimer > 0)
        {
            boostTimer -= dt;
        }

        if (liftTimer > 0)
        {
            liftTimer -= dt;
            // The companion takes the player's position and half its velocity each frame and falls
            // under -600, the gravity applyPhysics gives a flying player, while applyPhysics keeps
            // the player's own ay at 0.
            companion.x = player.x;
            companion.y = player.y;
            companion.vx = player.vx / 2;
            companion.vy = player.vy / 2;
            companion.ax = 0;
            companion.ay = -600;
        }

        if (markTimer > 0)
        {
            markTimer -= dt;
        }

        if (flameTimer > 0)
        {
            flameTimer -= dt;
        }

        if (comboTimer > 0)
        {
            comboTimer -= dt;
        }

        // When the 1000 ms combo window closes with no new hit, the combo count drops back to 0.
        if (comboTimer < 1)
        {
            comboTimer = 0;
            comboCount = 0;
        }

        comboShowTime = Math.max(comboShowTime - dt, 0);

        if (refuelTimer > 0)
        {
            // Example: 1600 ms of refuelling adds about 533 fuel, capped at the full 4000.
            refuelTimer -= dt;
            fuel = Math.min(fuel + dt / 3, 4000);
        }

        // Emit one puff every 100 ms while any are left
        if (puffsLeft > 0)
        {
            puffDelay -= dt;
            if (puffDelay <= 0)
            {
                // A new puff goes into the first free slot; if all ten are busy it is skipped but
                // still counted off.
                for (int slot = 0; slot < 10; slot++)
                {
                    if (puffTime[slot] <= 0)
                    {
                        puffX[slot] = player.getCenterX() + player.width;
                        puffY[slot] = player.getCenterY() << 10;
                        puffTime[slot] = 1000;
                        break;
                    }
                }

                puffsLeft--;
                puffDelay = 100;
            }
        }

        for (int slot = 0; slot < 10; slot++)
        {
            // Puffs rise 15 units per millisecond in the 10-bit shifted y, about 15 units per
            // second, starting one frame after birth.
            if (puffTime[slot] > 0)
            {
                puffTime[slot] -= dt;
                if (puffTime[slot] < 1000)
                {
                    puffY[slot] += 15 * dt;
                }
            }
        }

        for (int slot = 0; slot < 5; slot++)
        {
            if (effects[slot].active)
            {
                effects[slot].update(dt, 0);
                // Each star sprite is switched off once its own timer passes 1000.
                if (effects[slot].timer >= 1000)
                {
                    effects[slot].active = false;
                }
            }
        }

        if (shakeTimer > 0)
        {
            shakeTimer -= dt;
        }

        if (gameState == STATE_ROUND_END)
        {
            endTimer -= dt;
            // The round end lasts as long as endTimer, usually 4000 ms set by explode, then the
            // result shows.
            if (endTimer <= 0)
            {
                showLevelResult();
            }
        }

        if (bonusPopupTimer > 0)
        {
            bonusPopupTimer -= dt;
        }

        // Record the player's path for the replay
        if (!replayMode && gameState == STATE_GAME)
        {
            // A sample is stored each 256 ms, so sample k is taken at roundTime (k − 1)·256,
            // counting from the launch point stored at index 1.
            historyTime += dt;
            if (historyTime >= 256)
            {
                historyTime -= 256;
                historyX[historyIndex & 0xFF] = (short)player.getX();
                historyY[historyIndex & 0xFF] = (short)player.getY();
                historyIndex++;
                // From index 252 on, the first replayable sample moves up with each new one,
                // keeping the replay inside the 256 slots with room for the neighbours the spline
                // reads: about 250 samples, some 64 seconds.
                if (historyIndex >= 252)
                {
                    replayStart++;
                }
            }
        }
        
        if ((!replayMode && gameState == STATE_GAME) || gameState == STATE_ROUND_END)
        {
            // In a replay the scores stay as the live flight left them.
            totalScore = distanceScore + bonusScore + comboScore;
        }
        
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Ends a round: frees the level arrays and, for a live round, rates the score, opens the
     * result box beside a rating icon, stores the better rating, and opens the next level when the
     * objective was met. Replays go straight to the results screen.
     */
    private void showLevelResult()
    {
        obstacles = null;
        groundObjects = null;
        gameState = -1;
        System.gc();

        if (replayMode)
        {
            showRoundResults();
            return;
        }

        lastMenuState = 10;

        int targetIndex = AppState.get(12);
        int targetScore = levelScoreThresholds[targetIndex];
        // Example: target 3000 and total 6500 give 6500·3/3000 = 6, later capped to icon index 3.
        int scoreRatio = totalScore * 3 / targetScore;
        String resultTitle = null;

        if (AppState.get(12) == 12)
        {
            int textId;
            // In free play the text depends first on whether achievement 5 was ever earned, then
            // on the ratio.
            if (!everAchieved[5])
            {
                textId = 119;
            }
            else if (scoreRatio == 0)
            {
                textId = 115;
            }
            else if (scoreRatio == 1)
            {
                textId = 116;
            }
            else if (scoreRatio == 2)
            {
                textId = 117;
            }
            else
            {
                textId = 118;
            }

            resultTitle = Resources.getString(textId);
            if (!cheatUnlocked)
            {
                // Free-play scores go to the high score table unless cheat mode is on.
                highScores.submit(0, new int[] { totalScore }, "");
            }
        }
        else
        {
            // Without the objective a level rates at most 1 of the 0 to 3 ratio steps.
            if (scoreRatio > 1 && !ballLaunched)
            {
                scoreRatio = 1;
            }

            int textId;
            if (scoreRatio == 0)
            {
                textId = 102;
            }
            else if (scoreRatio == 1)
            {
                textId = 103;
            }
            else if (scoreRatio == 2)
            {
                textId = 104;
            }
            else
            {
                textId = 105;
            }

            String ratingText = Resources.getString(textId);

            // The text adds a line on the objective, and on the highest open level below 11 one
            // more line (string 107).
            if (!ballLaunched)
            {
                resultTitle = ratingText + "\\n" + Resources.getString(108);
            }
            else if (AppState.get(12) == unlockedLevel && unlockedLevel < 11)
            {
                resultTitle = ratingText + "\\n" + Resources.getString(106);
                resultTitle += "\\n" + Resources.getString(107);
            }
            else
            {
                resultTitle = ratingText + "\\n" + Resources.getString(106);
            }

            if (ballLaunched)
            {
                musicState = 4;
                if (AppState.get(3) == 0)
                {
                    sound.stop();
                    sound.play(91, 1);
                }
            }
        }

        if (scoreRatio > 3)
        {
            scoreRatio = 3;
        }

        ratingIcon = ratingIcons[scoreRatio];

        int iconWidth = ratingIcon.getWidth();
        // The box starts right of the rating icon, which draw() paints at the bottom left in state
        // 10.
        MessageBox.open(30 + iconWidth, 30, screenWidth - 45 - iconWidth, screenHeight - 60, 255, 1, null);
        MessageBox.setText(resultTitle);

        firePresses = 0;
        progressPending = false;

        if (AppState.get(12) != 12)
        {
            int maxRating = levelScoreStars[AppState.get(12)];
            // Example: level index 1 with max 5, target 4000 and total 6000 gives 7, capped to 5;
            // with the objective met the rating becomes 8.
            int earnedScore = totalScore * maxRating / targetScore;
            earnedScore = Math.min(earnedScore, levelScoreStars[AppState.get(12)]);

            int rating = earnedScore;
            rating += ballLaunched ? 3 : 0;

            int bestRating = Math.max(rating, levelStars[AppState.get(12)]);

            // A rank increase sets progressPending so the progress screen comes before the next
            // menu.
            int previousRank = getRank();
            levelStars[AppState.get(12)] = bestRating;

            if (getRank() > previousRank)
            {
                progressPending = true;
            }

            // Meeting the objective on the highest open level opens the next one; doing so on
            // level index 1 also shows the progress screen.
            if (ballLaunched && AppState.get(12) == unlockedLevel && unlockedLevel < 12)
            {
                unlockedLevel++;
                if (AppState.get(12) == 1)
                {
                    progressPending = true;
                }
            }
            saveRecords();
        }
    }

    /**
     * Reads one level layout from the level data resource and builds the obstacles and ground
     * objects. Features not yet introduced become type 0, which no draw or hit branch handles, and
     * the markers for the current level's target are registered along the way.
     */
    private void loadLevel(int layoutIndex, int resumeLevel)
    {

        obstacles = null;
        groundObjects = null;

        this.resumeLevel = resumeLevel;

        // Example: hideBeacons is true on levels 0 and 1, and in free play (index 12) until
        // unlockedLevel reaches 3.
        final boolean hideTrampolines = (unlockedLevel < 2 && resumeLevel == 12) || resumeLevel < 1;
        final boolean hideBeacons = (unlockedLevel < 3 && resumeLevel == 12) || resumeLevel < 2;
        final boolean hideGushers = (unlockedLevel < 4 && resumeLevel == 12) || resumeLevel < 3;
        final boolean hideTrains = (unlockedLevel < 5 && resumeLevel == 12) || resumeLevel < 4;
        final boolean hideHelicopters = (unlockedLevel < 7 && resumeLevel == 12) || resumeLevel < 6;
        final boolean hideBalloons = (unlockedLevel < 10 && resumeLevel == 12) || resumeLevel < 9;

        for (int i = 0; i < 8; i++)
        {
            markerX[i] = 0;
            markerY[i] = 0;
        }

        markerIndex = 0;
        firstHintShown = false;

        try
        {
            // After one header byte, a table of shorts is skipped up to this layout's entry, whose
            // value is the number of bytes then skipped to reach its data.
            DataInputStream in = Resources.openStream(-2147483551);

            in.read();
            in.skip(2 * layoutIndex);
            in.skip(in.readShort());

            // Three packed 0xRRGGBB values come next in the layout, each split into components.
            int rgb = in.readInt();
            final int bgColor1[] =
            {
                (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, (rgb) & 0xFF
            };

            rgb = in.readInt();
            final int bgColor2[] =
            {
                (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, (rgb) & 0xFF
            };

            rgb = in.readInt();
            final int bgColor3[] =
            {
                (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, (rgb) & 0xFF
            };

            // Seeding from the level data gives the filler obstacles the same pattern on every
            // load of this layout.
            randomSeed = 0xFFFF & in.readShort();
            // load obstacles
            final int rocksQty = in.read();
            final int rockSpacing = in.read();
            final int bigRocksPercent = in.read();
            final int obstaclesQty = in.read();

            obstacles = new Sprite[obstaclesQty + rocksQty];

            // Filler obstacles every rockSpacing units: with bigRocksPercent percent chance a
            // moving type 3 at height 100 to 199, otherwise a still, inactive type 2 at height 150
            // to 299.
            for (int i = 0, xPos = 0; i < rocksQty; i++)
            {
                xPos += rockSpacing;

                final boolean big = (nextRandom(100) < bigRocksPercent);
                int type, w, h, vx, vy, yPos, kind;
                boolean active;

                if (big)
                {
                    yPos = 100 + nextRandom(100);
                    vx = -307200;
                    vy = 0;
                    active = true;
                    type = 3;
                    kind = 4;

                    w = birdImage.getWidth();
                    h = birdImage.getHeight();
                }
                else
                {
                    yPos = 150 + nextRandom(150);
                    vx = vy = 0;
                    active = false;
                    type = 2;
                    kind = 3;

                    w = cloudImage.getWidth();
                    h = cloudImage.getHeight();
                }

                Sprite obstacle = new Sprite(type);
                obstacle.setCenter(xPos + w / 2, yPos);
                obstacle.width = w;
                obstacle.height = h;
                obstacle.vx = vx;
                obstacle.vy = vy;
                obstacle.active = active;
                obstacle.layer = kind;

                obstacles[i] = obstacle;
            }

            // First of the three loading steps counted by countLoadSteps.
            advanceLoading();

            // the remaining objects are inserted in order of their left edge
            for (int i = 0, index = 0, j = rocksQty; i < obstaclesQty; i++)
            {

                int type = in.read();
                // Positions in the file are stored divided by 4.
                final int xPos = in.readShort() << 2;
                int yPos = in.read() << 2;
                int w = 0, h = 0, vy = 0, vx = 0;

                switch (type)
                {

                    // Train: markers for level 4, hidden before it.
                    case 11:
                        w = trainImage.getWidth();
                        h = trainImage.getHeight();
                        vx = -512000;
                        if (this.resumeLevel == 4)
                        {
                            this.addMarker(xPos - w / 2, yPos);
                        }

                        if (hideTrains)
                        {
                            type = 0;
                        }

                        break;

                    case 15:
                        w = helicopterImage.getWidth();
                        h = helicopterImage.getHeight();
                        vy = 256000;
                        vx = -128000;
                        if (this.resumeLevel == 6)
                        {
                            this.addMarker(xPos, yPos);
                        }

                        if (hideHelicopters)
                        {
                            type = 0;
                        }
                        break;

                    case 13:
                        w = beaconOffImage.getWidth() + 50;
                        h = beaconOffImage.getHeight();
                        vx = 256000;
                        if (this.resumeLevel == 2)
                        {
                            this.addMarker(xPos, yPos);
                        }

                        if (hideBeacons)
                        {
                            type = 0;
                        }

                        break;

                    // Type 12 is never hidden; on level index 0 it is the target.
                    case 12:
                        w = holeImage.getWidth();
                        h = holeImage.getHeight();
                        if (AppState.get(12) == 0)
                        {
                            this.addMarker(xPos, yPos - h / 3);
                        }

                        break;

                    case 14:
                        w = balloonImage.getWidth();
                        h = balloonImage.getHeight();
                        vy = 153600;
                        vx = 76800;
                        if (this.resumeLevel == 9)
                        {
                            this.addMarker(xPos, yPos);
                        }
                        if (hideBalloons)
                        {
                            type = 0;
                        }

                        break;

                    case 16:
                        w = 47;
                        h = 125;
                        yPos = 5;
                        if (this.resumeLevel == 3)
                        {
                            this.addMarker(xPos, 93);
                        }
                        if (hideGushers)
                        {
                            type = 0;
                        }

                        break;

                    case 17:
                        w = 85;
                        h = 35;
                        yPos = 5;
                        if (this.resumeLevel == 1)
                        {
                            this.addMarker(xPos, 10);
                        }
                        if (hideTrampolines)
                        {
                            type = 0;
                        }

                        break;

                    default:
                        break;

                }

                // Each obstacle's timer starts at a random 0 to 65535, so timer-driven animations
                // and the type 16 plume window differ between objects.
                Sprite obstacle = new Sprite(type);
                obstacle.setCenter(xPos, yPos);
                obstacle.width = w;
                obstacle.height = h;
                obstacle.vx = vx;
                obstacle.vy = vy;
                obstacle.timer = nextRandom(65536);
                obstacle.layer = 4;

                // Insertion keeps the array sorted by left edge: skip entries that start further
                // left, then shift the rest one slot up (j is the filled count) and place the new
                // object.
                while (obstacles[index] != null)
                {
                    final int x = obstacles[index].getCenterX() - obstacles[index].width / 2;

                    if (x < xPos - w / 2)
                    {
                        index++;
                        continue;
                    }

                    for (int l = j; l > index; l--)
                    {
                        obstacles[l] = obstacles[l - 1];
                        obstacles[l - 1] = null;
                    }
                }

                obstacles[index++] = obstacle;

                j++;
            }

            advanceLoading();

            // load ground objects
            int yPos, w;
            int h;
            int vx;
            final int groundQty = in.read();
            groundObjects = new Sprite[groundQty];

            for (int i = 0; i < groundQty; i++)
            {

                yPos = 5;
                w = h = vx = 0;

                int kind = 3, type;

                type = in.read();
                // Ground x is also stored divided by 4; most ground objects sit at height 5.
                final int xPos = (in.readShort() << 2);

                switch (type)
                {

                    case 18:
                        w = 29;
                        h = 94;
                        kind = 4;

                        break;

                    // Type 27 stores two extra sprites at fixed heights 13 and 5 and steps i past
                    // them; the common code below then adds a third at the next slot, so it takes
                    // three of groundQty's entries.
                    case 27:
                    {
                        w = pairImage.getWidth();
                        h = pairImage.getHeight();

                        Sprite object = new Sprite(type);
                        object.setCenter(xPos - 5, 13);
                        object.width = w;
                        object.height = h;
                        object.layer = 3;

                        groundObjects[i++] = object;

                        object = new Sprite(type);
                        object.setCenter(xPos - 10, 5);
                        object.width = w;
                        object.height = h;
                        object.layer = 3;
                        groundObjects[i++] = object;
                        break;
                    }

                    case 19:
                        w = crateImage.getWidth();
                        h = crateImage.getHeight();
                        // Road props sit at a height from the road image times 170/256; drawHud
                        // uses the inverse factor 256/170 when it places markers.
                        yPos = (roadImage.getHeight() - 8) * 170 >> 8;
                        kind = 2;
                        break;

                    case 23:
                        w = 106;
                        h = 70;
                        // Some types are hidden on some levels by becoming type 0.
                        if (resumeLevel > 3 && resumeLevel < 7)
                        {
                            type = 0;
                        }

                        if (resumeLevel == 7)
                        {
                            this.addMarker(xPos, 10);
                        }
                        break;

                    case 24:
                        w = carImage.getWidth();
                        h = carImage.getHeight();
                        // Moving ground objects start at a random forward speed of 2000 to 2999
                        // shifted left by 8.
                        vx = (2000 + nextRandom(1000)) << 8;

                        if (this.resumeLevel == 10)
                        {
                            this.addMarker(xPos, 10);
                        }

                        if (this.resumeLevel < 10)
                        {
                            type = 0;
                        }

                        break;

                    case 25:
                        w = cowImage.getWidth();
                        h = cowImage.getHeight();

                        if (this.resumeLevel == 8)
                        {
                            this.addMarker(xPos, 10);
                        }

                        break;

                    case 26:
                        w = tornadoImage.getWidth();
                        h = tornadoImage.getHeight();
                        kind = 4;

                        if (resumeLevel > 7 && resumeLevel < 11)
                        {
                            type = 0;
                        }

                        if (resumeLevel == 11)
                        {
                            this.addMarker(xPos, 10);
                        }

                        break;

                    case 20:

                        w = lampImage.getWidth();
                        h = lampImage.getHeight();
                        yPos = (roadImage.getHeight() - 7) * 170 >> 8;
                        kind = 2;

                        break;

                    case 21:
                        w = barrelImage.getWidth();
                        h = barrelImage.getHeight();
                        yPos = (roadImage.getHeight() - 9) * 170 >> 8;
                        kind = 2;
                        break;

                    case 22:
                        w = signImage.getWidth();
                        h = signImage.getHeight();
                        yPos = (roadImage.getHeight() + 12) * 170 >> 8;
                        kind = 1;
                        break;

                    case 28:
                        w = truckImage.getWidth();
                        h = truckImage.getHeight();
                        kind = 4;
                        vx = (4000 + nextRandom(3000)) << 8;

                        if (this.resumeLevel == 5)
                        {
                            this.addMarker(xPos, 10);
                        }

                        if (this.resumeLevel == 4)
                        {
                            type = 0;
                        }
                        break;

                    default:
                        break;
                }

                Sprite object = new Sprite(type);
                object.setCenter(xPos, yPos);
                object.width = w;
                object.height = h;
                object.state = 0;
                object.vx = vx;
                object.layer = kind;
                groundObjects[i] = object;
            }

            advanceLoading();
        }
        catch (IOException e)
        {
        }

        // The companion beacon is made fresh for each level and stays inactive until a type 13
        // hit.
        companion = new Sprite(13);
        companion.active = false;
        companion.width = beaconOffImage.getWidth();

        // inGame, with assetsReady, lets draw() show the playfield.
        inGame = true;
    }

    /**
     * Starts a live round, or a replay of the last one when replayMode is true. It loads images
     * and the level under loading state 0 so the bar is drawn, then resets timers and puffs; a
     * live round opens the level info box (state 9), a replay restores the launch and event cursor
     * and launches at once.
     */
    private void beginRound(boolean replayMode)
    {
        this.resultsMode = 0;
        sound.stop();
        final int currentState = this.gameState;

        // Temporary state 0 lets advanceLoading redraw the bar; the old state returns after
        // loading.
        this.gameState = 0;
        // load resources if needed

        if (!assetsReady)
        {
            countLoadSteps(7);
            loadAllImages();
        }
        else
        {
            countLoadSteps(2);
        }

        boolean retry = true;

        // retry after freeing images when memory runs out
        while (retry)
        {
            try
            {
                // Layout 1 for indices 0 to 3, 2 for 4 to 7, 3 for 8 to 11; free play, index 12,
                // gives 1 + 3 − 4 = 0.
                final int layout = 1 + ((AppState.get(12) / 4) - (AppState.get(12) / 12) * 4);
                loadLevel(layout, AppState.get(12));
                retry = false;
            }
            catch (Throwable t)
            {
                // On any Throwable, such as running out of memory, the car frames are dropped and
                // the level load is tried again.
                clearFrameImages();
                System.gc();
            }
        }

        Resources.release();
        initBackdrop();

        // Restores the mode that was active before loading.
        this.gameState = currentState;

        // init the game
        this.replayMode = replayMode;

        player.state = 3;

        if (!this.replayMode && AppState.get(12) != 12)
        {

            // The info box is dismissed in update() state 9, which then asks for the aiming state.
            lastMenuState = 9;

            String levelName = Resources.getString(levelNameIds[AppState.get(12)]).toUpperCase() + "\\n\\n" + Resources.getString(objectiveIds[AppState.get(12)]);
            final int infoWidth = screenWidth - 30;
            final int infoHeight = screenHeight - 60;

            MessageBox.open(15, 30, infoWidth, infoHeight, 255, 1, null);
            MessageBox.setText(levelName);

        }
        else if (!this.replayMode)
        {

            lastMenuState = 9;

            final String[] playerArgs =
            {
                String.valueOf(currentPlayer + 1)
            };
            String levelName = Resources.getString(50).toUpperCase() + "\\n\\n" + Resources.format(109, playerArgs);
            final int infoWidth = screenWidth - 30;
            final int infoHeight = screenHeight - 60;

            MessageBox.open(15, 30, infoWidth, infoHeight, 255, 1, null);
            MessageBox.setText(levelName);
        }

        firePresses = 0;
        fuel = 4000; // a full tank
        firstObstacle = 0;
        obstacleEnd = 0;
        firstGroundObject = 0;
        groundObjectEnd = 0;

        randomSeed = (int) System.currentTimeMillis();

        // The needle starts at a random angle from 1024 to 64511 and moves either way.
        needleAngle = 1024 + nextRandom(63488);
        needleSpeed = (nextRandom(2) == 0) ? 20 : -20;
        lightningActive = false;
        boostTimer = 0;
        markTimer = 0;
        flameTimer = 0;
        comboTimer = 0;
        comboShowTime = 0;
        comboCount = 0;
        refuelTimer = 0;
        bonusPopupTimer = 0;

        sparkCount = 0;

        markerIndex = 0;

        for (int i = 0; i < 10; i++)
        {
            puffTime[i] = 0;
        }

        puffsLeft = 0;
        puffDelay = 0;

        cameraX = 0;

        cameraY = 0;

        ballLaunched = false;

        if (this.replayMode)
        {

            // Replay timing: sample k was recorded at (k − 1)·256 ms, so starting from replayStart
            // gives this roundTime. Example: replayStart 1 gives 0, the launch point.
            needleAngle = launchAngle;

            elapsedMillis = 0;
            historyIndex = replayStart & 0xFF;
            roundTime = (replayStart - 1) * 256;

            historyTime = 0;

            int firstEvent = -1;
            int firstTime = 0;

            // find the earliest recorded event after the replay start
            for (int i = eventReadIndex, r; i < eventReadIndex + 128 && (r = eventLog[i & 127]) != 0; i += (2 + getEventLength(eventLog[(i + 1) & 127])))
            {
                // Finds the record with the smallest time after the start by walking records from
                // the oldest; each record is 2 + getEventLength slots long and a 0 time stops the
                // walk.
                if (r <= roundTime)
                {
                    continue;
                }

                if (firstEvent == -1 || r < firstTime)
                {
                    firstEvent = i;
                    firstTime = r;
                }
            }

            // The replay reads events from this record on.
            eventWriteIndex = firstEvent;

            launchPlayer();
            musicState = 2;

            if (AppState.get(3) == 0)
            {
                sound.play(89, -1);
            }

        }
        else
        {
            // A live round clears scores and motion; flag 6 is 0 while playing and set back to 1
            // by showRoundResults.
            distanceScore = 0;
            bonusScore = 0;
            comboScore = 0;
            totalScore = 0;
            player.ax = 0;
            player.ay = 0;
            player.vx = 0;
            player.vy = 0;
            AppState.set(6, 0);
            musicState = 2;
            playLevelMusic();

        }

        physicsTime = 0;
        firePresses = 0;
        upPresses = 0;
        downPresses = 0;
        fireHeld = false;

        for (int i = 0; i < 5; i++)
        {
            effects[i].active = false;
        }

    }

    /**
     * Fires the car along the needle at speed 2400000 and starts the puffs; a live round also
     * resets the clock, event log and history and seeds the first two samples.
     */
    private void launchPlayer()
    {
        player.state = 2;
        lastMenuState = STATE_GAME;

        // Example: needleAngle 32768 gives angle 512, 45°; sin and cos are then roughly 46000, so
        // vx and vy both come to about 1.7 million.
        final int angle = needleAngle * 4096 / 262144;
        final int initialVelocity = 2400000;
        final int vx = (int) (((long) cos(angle) * initialVelocity) / 65536L);
        final int vy = (int) (((long) sin(angle) * initialVelocity) / 65536L);

        player.vx = vx;
        player.vy = vy;

        launchAngle = needleAngle;

        if (!replayMode)
        {

            roundTime = 0;
            historyTime = 0;
            eventWriteIndex = 0;
            eventReadIndex = 0;

            historyIndex = 0;
            replayStart = 1;

            // the history starts with the position one step back along the launch, then the current one
            final int oldX = player.getCenterX(), oldY = player.getCenterY();
            // The car is run back 256 ms along the reversed velocity to get sample 0, then put
            // back; sample 1 is the launch point, giving the spline a neighbour before the start.
            player.vx = -vx;
            player.vy = -vy;

            player.update(256, 0);

            historyX[historyIndex] = (short) player.getCenterX();
            historyY[historyIndex] = (short) player.getCenterY();

            player.setCenter(oldX, oldY);
            player.vx = vx;
            player.vy = vy;

            historyIndex++;

            historyX[historyIndex] = (short) oldX;
            historyY[historyIndex] = (short) oldY;

            historyIndex++;

            if (AppState.get(3) == 0)
            {
                sound.play(-1, 1);
            }

        }

        physicsTime = 0;

        fireHeld = false;
        puffsLeft = 5;
        puffDelay = 0;

        for (int k = 0; k < lastTouchTimes.length; k++)
        {
            lastTouchTimes[k] = 0;
        }

    }

    /**
     * Queues the achievement pop-up (state 4) and marks the achievement, except in free play.
     * Live, the clock starts at -300 − 500·(combo − 1), so each extra combo step adds 500 ms
     * before the flash at 300; a replay starts at the flash.
     */
    private void showAchievement(final int achievementIndex, final int achievementPoints)
    {
        lastMenuState = STATE_ACHIEVEMENT;

        if (!this.replayMode)
        {
            this.achievementIndex = achievementIndex;
            // Example: combo 3 starts at -1300, so the flash comes 1600 ms later.
            achievementTime = -300 - 500 * (comboCount - 1);
            achievementPhase = 0;
            achievementDrawn = false;
            bonusPopupTimer = 0;
        }
        else
        {
            achievementPhase = 1;
            achievementTime = 300;
        }

        this.achievementPoints = achievementPoints;

        if (AppState.get(12) != 12)
        {

            achieved[achievementIndex] = true;
            everAchieved[achievementIndex] = true;

        }
    }

    /**
     * Releases five puffs at 100 ms intervals and makes drawPlayer show three sparks while any
     * puff lives.
     */
    private void startPuffs()
    {
        sparkCount = 3;
        puffsLeft = 5;
        puffDelay = 0;
    }

    /**
     * Ends the flight: sets the crash state, starts a 4000 ms round end with shake when in flight,
     * adds points times combo, scatters ten puffs and five stars, and logs a kind 1 snapshot for
     * the replay.
     */
    private void explode(int points, int newState, boolean instant)
    {
        if (this.gameState == STATE_GAME)
        {
            endTimer = 4000;
            player.timer = 0;
            shakeTimer = 400;
        }

        lastMenuState = STATE_ROUND_END;
        player.state = newState;

        if (points > 0)
        {
            comboScore += points * comboCount;
            bonusPopupScore = points;
            bonusPopupTimer = 1000;
        }

        // An instant crash stops all motion at once; otherwise the car keeps sliding or falling.
        if (instant)
        {
            player.vx = 0;
            player.vy = 0;
            player.ax = 0;
            player.ay = 0;
        }

        // record the explosion in the event log
        if (!this.replayMode && (instant || this.gameState != STATE_ROUND_END))
        {
            // The snapshot is logged for instant crashes and for the first crash of a round; a
            // later non-instant one during the round end is not.
            skipExpiredEvents();

            eventLog[eventWriteIndex++ & 127] = roundTime;
            eventLog[eventWriteIndex++ & 127] = 1;
            eventLog[eventWriteIndex++ & 127] = player.state;
            eventLog[eventWriteIndex++ & 127] = player.x;
            eventLog[eventWriteIndex++ & 127] = player.y;
            eventLog[eventWriteIndex++ & 127] = player.vx;
            eventLog[eventWriteIndex++ & 127] = player.vy;
            eventLog[eventWriteIndex++ & 127] = player.ax;
            eventLog[eventWriteIndex++ & 127] = player.ay;
            eventLog[eventWriteIndex & 127] = 0;
        }

        for (int n = 0; n < 10; n++)
        {
            puffTime[n] = 0;
        }

        puffsLeft = 0;

        for (int n = 0; n < 10; n++)
        {
            // Puff lives run from 1000 to 1450, so those at 1000 or more stay invisible in
            // drawPlayer until their life drops below 1000, which staggers them.
            puffX[n] = player.getX() + player.width + nextRandom(31) - 15;
            puffY[n] = (player.getY() - 5 + nextRandom(10)) << 10;
            puffTime[n] = 1000 + 1000 * n / 20;
        }
        sparkCount = 3;
        // 5 effect sprites fly off from the crash
        for (int n = 0; n < 5; n++)
        {
            // Stars start at the player with random extra sideways speed and an upward speed, then
            // fall under -600.
            effects[n].active = true;
            effects[n].timer = nextRandom(1000) / 2;
            effects[n].x = player.x;
            effects[n].y = player.y;

            effects[n].vx = player.vx + ((nextRandom(6001) - 3000) << 8);
            effects[n].vy = ((nextRandom(2001) + 2000)) << 8;

            effects[n].ay = -600;
        }
        fireHeld = false;

    }

  /**
   * Per frame: adopts the requested state, hands menu screens to Screen, and otherwise runs one
   * step per 10 ms or more of collected time: fire presses, the thrust switch, then the work of
   * the current state.
   */
  public final void update(int dt, int now) {
    // Pending fire presses belong to the old state and are dropped.
    if (gameState != lastMenuState) {
      firePresses = 0;
      gameState = lastMenuState;
    }
    if (gameState == 8) {
      if (selectRequested) {
        handleSelection();
        selectRequested = false;
      }
      Screen.update(dt, now);
      return;
    }
    // accumulate time and only run a frame once at least 10 ms have passed
    pendingDelta += dt;
    if (pendingDelta < 10) {
      return;
    }
    int delta = pendingDelta;
    pendingDelta = 0;
    // While a message box is up, presses are left for the box handling below.
    if (gameState != 9 && gameState != 10 && gameState != 11) {
      while (firePresses > 0) {
        firePresses--;
        handleFire();
      }
      if (gameState == STATE_GAME) {
        // Thrust follows the key: releasing stops it, holding restarts it while fuel is left.
        if (!fireHeld && player.state == 1) {
          player.state = 2;
          player.timer = 0;
        }
        if (fireHeld && player.state == 2 && fuel > 0) {
          player.state = 1;
        }
      }
    }
    switch (gameState) {
      case 0:
        // Loading continues until assets are ready; the round then starts and the pause command
        // appears.
        if (!assetsReady) {
          countLoadSteps(5);
          loadAllImages();
          break;
        }
        releaseResources();
        beginRound(false);
        commands.add(cmdPause, softKeyMarker);
        break;
      case STATE_AIMING:
      case STATE_GAME:
      case STATE_ROUND_END:
        // Physics runs about once per 100 ms. Example: with 30 ms frames physicsTime goes 30 (run,
        // −70), −40, −10, 20 (run, −80), so about every fourth frame.
        physicsTime += delta;
        while (physicsTime >= 0) {
          applyPhysics();
          physicsTime -= 100;
        }
        updateGame(delta, now);
        break;
      case STATE_ACHIEVEMENT:
        // Phase 2 holds the clock while the icon sheet is loaded.
        if (achievementPhase != 2) {
          achievementTime += delta;
        }
        // Once the box has been painted and 1500 ms have passed, the game resumes.
        if (achievementDrawn && achievementTime >= 1500) {
          lastMenuState = STATE_GAME;
          break;
        }
        // At 500 ms: phase 1 becomes 2, phase 2 loads the sheet if needed and becomes 3; a replay
        // shows only the flash and resumes.
        if (achievementDrawn && achievementTime >= 500) {
          if (achievementPhase == 2) {
            if (achievementSheet == null) {
              clearFrameImages();
              loadAchievementSheet();
              Resources.release();
            }
            achievementPhase = 3;
          }
          if (achievementPhase == 1) {
            achievementPhase = 2;
          }
          achievementDrawn = false;
          if (replayMode) {
            lastMenuState = STATE_GAME;
            achievementPhase = 1;
            break;
          }
        } else if (achievementDrawn && achievementTime >= 300) {
          // At 300 ms the white flash starts.
          achievementPhase = 1;
          achievementDrawn = false;
          break;
        }
        break;
      case 6:
        // Builds the progress screen: loads the arrow and icon sheet, wraps each achievement text
        // and the rank text, and paginates the achievement rows.
        countLoadSteps(4);
        if (arrowImage == null) {
          loadTotal++;
          arrowImage = loadImage(0);
        }
        loadAchievementSheet();
        Resources.release();
        lastMenuState = 7;
        MessageBox.openMenu(0, null, Resources.getString(66), 0, 0, 0, -1, -1, null);
        // the sheet holds 6 frames side by side
        int frameWidth = achievementSheet.getWidth() / 6;
        int frameHeight = achievementSheet.getHeight();
        // Text width is the screen less 28 pixels of margin, one icon frame and 4 pixels.
        int textWidth = screenWidth - (28 + frameWidth + 4);  // available text width
        int rowHeight;

        // Wrap each achievement's description into text lines
        int achievement;
        for (achievement = 0; achievement < 6; achievement++) {
          achievementTexts[achievement] = MessageBox.wrapText(Resources.getString(achievementTextIds[achievement]), textWidth, fontBody);
        }
        // Text shown for locked slots
        lockedText = MessageBox.wrapText(Resources.getString(78), textWidth, fontBody);

        lockedMarker = Resources.getString(79);

        // Rank text pages get the screen height less 10, 20 and 24 pixels.
        int progressHeight = screenHeight - 10 - 20 - 24;
        String progressText = Resources.format(80, new String[] {
          Resources.getString(rankNameIds[getRank()]),
          String.valueOf(totalStars()),
          Resources.getString(rankTextIds[getRank()])
        });
        progressPages = MessageBox.wrapPages(progressText, progressHeight, screenWidth - 14, fontBody);

        progressPart = 0;
        progressPage = 0; // current scroll position within the wrapped lines
        pageCount = 0;
        int pageHeight = 0;
        for (achievement = 0; achievement < 6; achievement++) {
          String[] labels;
          if (achieved[achievement]) {
            labels = achievementTexts[achievement];
          } else {
            labels = lockedText;
          }
          // A row is as tall as the icon plus 7 or its text plus 10, whichever is more; rows are 5
          // pixels apart.
          rowHeight = Math.max(frameHeight + 7, 10 + fontBody.getHeight() * labels.length);
          int withRow = pageHeight + rowHeight;
          // Example: with contentHeight 150 and rows of 60, two rows fit (60, then 125) and the
          // third starts a new page, giving three pages for six achievements.
          if (withRow <= contentHeight) {
            pageHeight = withRow;
            pageLastItems[pageCount] = achievement;
            pageHeights[pageCount] = pageHeight;
            pageHeight = 5 + pageHeight;
          } else {
            // Start a new page with this item
            pageHeight = 0;
            pageCount++;
            achievement--; // re-evaluate this item on the new page
          }
        }
        // After the loop achievement is 6; the last page ends at 5 and loses its trailing 5-pixel
        // gap.
        achievement--;
        pageLastItems[pageCount] = achievement;
        pageHeight = pageHeight - 5;
        pageHeights[pageCount] = pageHeight;
        pageCount++;

        // When a rank change pushed this screen, Back is not offered; the OK added by
        // showProgress(3) leads on instead.
        if (!progressPending) {
          commands.add(cmdBack, null);
        }
        progressPending = false;
        break;
      case 7:
        // Rank text pages come first (part 0), then the achievement pages (part 1); pressing down
        // on the last page leaves the screen.
        canScrollDown = true;
        canScrollUp = true;
        if (progressPart == 0 && progressPage == 0) {
          canScrollUp = false;
        }
        if (progressPart == 1 && progressPage == pageCount - 1) {
          canScrollDown = false;
        }
        if (upPresses > 0) {
          upPresses--;
          if (canScrollUp) {
            progressPage--;
            if (progressPage < 0) {
              progressPart--;
              progressPage = progressPages.length - 1;
            }
          }
        }
        if (downPresses > 0) {
          downPresses--;
          if (canScrollDown) {
            progressPage++;
            if (progressPart == 0 && progressPage >= progressPages.length) {
              progressPart++;
              progressPage = 0;
            }
          } else {
            handleBack();
          }
        }
        break;
      case 9:
      case 10:
      case 11:
        // A hint ignores keys for its first 1000 ms so a held fire key does not close it.
        if (gameState == 11 && System.currentTimeMillis() < seed + 1000L) {
          upPresses = 0;
          downPresses = 0;
          firePresses = 0;
          break;
        }
        if (upPresses > 0) {
          upPresses--;
          MessageBox.scroll(-1);
        }
        if (downPresses > 0) {
          downPresses--;
          // Scrolling down past the end closes the box the same way fire does.
          if (MessageBox.isAtEnd()) {
            MessageBox.close();
            if (gameState == 9) {
              lastMenuState = STATE_AIMING;
            } else if (gameState == 10) {
              showRoundResults();
            } else if (gameState == 11) {
              // On level index 3, closing the box shows achievement 2 with 700 points, the pop-up
              // that checkHit's plume branch queued just before showHint replaced it.
              if (AppState.get(12) == 3) {
                showAchievement(2, 700);
              } else {
                lastMenuState = STATE_GAME;
              }
            }
          } else {
            MessageBox.scroll(1);
          }
        }
        if (firePresses > 0) {
          firePresses--;
          if (MessageBox.isAtEnd()) {
            MessageBox.close();
            // Clearing the press times keeps the closing press from counting toward the
            // rapid-press hint.
            for (int idx = 0; idx < lastTouchTimes.length; idx++) {
              lastTouchTimes[idx] = 0L;
            }
            if (gameState == 9) {
              lastMenuState = STATE_AIMING;
            } else {
              if (gameState == 10) {
                showRoundResults();
              } else if (gameState == 11) {
                if (AppState.get(12) == 3) {
                  showAchievement(2, 700);
                } else {
                  lastMenuState = STATE_GAME;
                }
              }
            }
          } else {
            MessageBox.scroll(1);
          }
        }
        break;
      case 13:
        showLevelMenu();
        break;
      default:
        break;
    }
  }

  /**
   * While flying, adjusts the player's acceleration and steers by rotating its velocity.
   */
  private void applyPhysics() {
    if (gameState == STATE_GAME || gameState == STATE_ROUND_END) {
      if (player.state == 1 || player.state == 2) {
        // Gravity is -600 for a flying car, cancelled while the lift runs.
        player.ay = -600;
        if (liftTimer > 0) {
          player.ay = 0;
        }
        player.ax = 0;
      }
      if (gameState == STATE_GAME && player.state == 1 || boostTimer > 0) {
        int playerX = player.vx;
        int playerY = player.vy;
        int terrainX = playerX >> 8;
        int terrainY = playerY >> 8;
        int steerDir = 0;
        // Thrust steers upward only while vy is below 5·vx and the speed exceeds √9830400 ≈ 3135
        // in velocity shifted right by 8; otherwise holding fire cuts the thrust and, on early
        // levels, shows hint 113.
        if (player.state == 1 && playerX * 5 > playerY && terrainX * terrainX + terrainY * terrainY > 9830400) {
          steerDir++;
        } else if (fireHeld) {
          player.state = 2;
          fireHeld = false;
          if (unlockedLevel < 3 && AppState.get(12) != 12) {
            showHint(Resources.getString(113));
          }
        }
        if (boostTimer > 0) {
          // alternate the steering direction every 256 ticks
          if ((boostTimer & 511) < 256) {
            steerDir++;
          } else {
            steerDir--;
          }
        }
        int finalX;
        int finalY;
        if (steerDir != 0) {
          // cosine/sine pairs in 4096 fixed point
          long steerFactor = 4096L;
          long steerOffset = 0L;
          // Each pair rotates by a fixed angle: 4035 and 715 give about 10°, 3850 and 1405 about
          // 20°, 3550 and 2050 about 30°, counterclockwise for positive steerDir.
          if (steerDir == -2) {
            steerFactor = 3850L;
            steerOffset = -1405L;
          } else if (steerDir == -1) {
            steerFactor = 4035L;
            steerOffset = -715L;
          } else if (steerDir == 1) {
            steerFactor = 4035L;
            steerOffset = 715L;
          } else if (steerDir == 2) {
            steerFactor = 3850L;
            steerOffset = 1405L;
          } else if (steerDir == 3) {
            steerFactor = 3550L;
            steerOffset = 2050L;
          }
          finalX = (int) (playerX * steerFactor - playerY * steerOffset >> 12);
          finalY = (int) (playerY * steerFactor + playerX * steerOffset >> 12);
        } else {
          finalX = playerX;
          finalY = playerY;
        }
        // Only a hundredth of the turn is applied, as acceleration, so the path bends gradually.
        player.ax += (finalX - playerX) / 100;
        player.ay += (finalY - playerY) / 100;
      }
    }
  }

      /**
       * Free play (index 12) gets the player score screen, every other level the screen with its
       * target.
       */
      private void showRoundResults() {
          AppState.set(6, 1);
          gameState = -1;
          if (AppState.get(12) == 12) {
              showResults(2);
              return;
          }
          showResults(1);
      }

      /**
       * Sums the twelve level ratings; the highest possible total is 100.
       */
      private int totalStars() {
        int total = 0;
        for (int kind = 0; kind < levelScoreStars.length; kind++) {
            total += levelStars[kind];
        }
        return total;
    }

      /**
       * Example: 50 rating points give rank 2; the full 100 gives rank 5, the last of the six rank
       * texts.
       */
      private int getRank() {
        return totalStars() / 17;
    }

      /**
       * Payload slots after time and kind: 0 for kinds 7, 10 and 17, 3 for kind 5 (index and two
       * velocities), 7 for the kind 1 snapshot, and 1, an index, for the rest.
       */
      private int getEventLength(int kind) {
        switch (kind) {
            case 7:
            case 10:
            case 17:
                return 0;
            case 5:
                return 3;
            case 1:
                return 7;
            default:
                return 1;
        }
    }

      private void skipExpiredEvents() {
        // Moves the oldest-record pointer on until at least 10 free slots lie ahead of the writer,
        // room for the longest record (2 + 7) and its 0 terminator; a 0 slot is stepped over one
        // at a time.
        while (eventReadIndex + eventLog.length - 10 < eventWriteIndex) {
            int kind = eventLog[eventReadIndex & 0x7f];
            int length = 1;
            if (kind != 0) {
                length = 2 + getEventLength(eventLog[(eventReadIndex + 1) & 0x7f]);
            }
            eventReadIndex += length;
        }
    }

      /**
       * Before a crash moves or stops the car, fills the current and next history slots with where
       * it would be at the end of this 256 ms interval and 256 ms after that, then restores it, so
       * the replay spline has points to aim at. Example: historyTime 100 runs a 156 ms step.
       */
      private void recordPathAhead() {
        if (gameState == STATE_GAME) {
            int savedX = player.x;
            int savedY = player.y;
            int savedVx = player.vx;
            int savedVy = player.vy;
            int savedAx = player.ax;
            int savedAy = player.ay;
            player.update(256 - historyTime, 0);
            historyX[historyIndex & 0xff] = (short) player.getX();
            historyY[historyIndex & 0xff] = (short) player.getY();
            player.update(256, 0);
            historyX[(historyIndex + 1) & 0xff] = (short) player.getX();
            historyY[(historyIndex + 1) & 0xff] = (short) player.getY();
            player.x = savedX;
            player.y = savedY;
            player.vx = savedVx;
            player.vy = savedVy;
            player.ax = savedAx;
            player.ay = savedAy;
        }
    }

      /**
       * Fire only launches from the aiming state; in flight the held key drives thrust instead.
       */
      private void handleFire() {
        if (gameState == STATE_AIMING) {
            launchPlayer();
        }
    }

      /**
       * Tests the player against one obstacle or ground object and applies its type's effect:
       * score times combo, speed changes or a crash, achievements, the level objective, sound, and
       * a log record for the replay.
       */
      private void checkHit(Sprite target, int index) {
        // Slow frames widen the player box: 60 ms gives 2 extra units, capped at half the player's
        // width, so a fast car is less likely to pass a thin target between frames.
        int pad = Math.max(0, (frameTime - 20) / 20);
        int pad2 = Math.min(pad, player.width / 2);
        int px = player.getCenterX() - (player.width + pad2) / 2;
        int py = player.getCenterY() - (player.height + pad2) / 2;
        int pw = player.width + pad2;
        int ph = player.height + pad2;
        int tx = target.getCenterX() - target.width / 2;
        int ty = target.getCenterY() - target.height / 2;
        int tw = target.width;
        int th = target.height;
        int kind = target.type;
        // Outside flight only types 27 and 24 still collide.
        if (gameState != STATE_GAME && kind != 27 && kind != 24) {
            kind = 0;
        }
        switch (kind) {
            // Type 3: knocked forward with 100 points times the combo.
            case 3:
                if (rectsOverlap(px, py, pw, ph, tx, ty, tw, th)) {
                    updateMultiplier();
                    target.vx = (player.vx * 3) / 4;
                    target.ay = -685;
                    target.active = false;
                    player.vx = player.vx + 100000;
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 12;
                    eventLog[(eventWriteIndex++) & 0x7f] = index;
                    eventLog[eventWriteIndex & 0x7f] = 0;
                    bonusScore += 100 * comboCount;
                    bonusPopupScore = 100;
                    bonusPopupTimer = 1000;
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            // Type 11: hit area is the middle three quarters; 800 points and achievement 3; on
            // level index 4 the objective needs a combo.
            case 11:
                if (rectsOverlap(px, py, pw, ph, tx + tw / 8, ty + th / 8, tw * 3 / 4, th * 3 / 4)) {
                    updateMultiplier();
                    target.active = false;
                    showAchievement(3, 800);
                    bonusScore += 800 * comboCount;
                    target.vx = -128000;
                    target.vy = -1536000;
                    startPuffs();
                    player.vx += 200000;
                    target.timer = 0;
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 6;
                    eventLog[(eventWriteIndex++) & 0x7f] = index;
                    eventLog[eventWriteIndex & 0x7f] = 0;
                    if (AppState.get(12) == 4 && comboCount > 1) {
                        ballLaunched = true;
                    }
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            // Type 12: passing through an area from two heights below it to its top, shifted left,
            // sets off the lightning bolt.
            case 12:
                if (rectsOverlap(px, py, pw, ph, tx - tw * 2 / 3, ty - th * 2, tw, th * 3)) {
                    lightningX = target.getCenterX();
                    lightningY = target.getCenterY();
                    lightningActive = true;
                    lightningTime = 0;
                    struck = false;
                    target.active = false;
                }
                break;
            // Type 13: uses the image width, not the widened width from loadLevel; starts a 1500
            // ms lift and caps vy at 150000 after a 300000 push.
            case 13: {
                int width = beaconOffImage.getWidth();
                if (rectsOverlap(px, py, pw, ph, target.getCenterX() - width / 2, ty, width, th)) {
                    updateMultiplier();
                    target.active = false;
                    target.ay = -1200;
                    liftTimer = 1500;
                    companion.active = true;
                    showAchievement(1, 600);
                    bonusScore += 600 * comboCount;
                    player.vy = Math.min(150000, player.vy + 300000);
                    player.vx = player.vx + 200000;
                    player.ay = player.ay + 20000;
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 8;
                    eventLog[(eventWriteIndex++) & 0x7f] = index;
                    eventLog[eventWriteIndex & 0x7f] = 0;
                    if (AppState.get(12) == 2) {
                        ballLaunched = true;
                    }
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            }
            // Type 14: the hit area starts two thirds of a height below; 1000 points.
            case 14:
                if (rectsOverlap(px, py, pw, ph, tx + tw / 8, ty - 2 * th / 3, (tw * 3) / 4, (3 * th) / 4)) {
                    updateMultiplier();
                    target.active = false;
                    showAchievement(5, 1000);
                    bonusScore += 1000 * comboCount;
                    target.vy = (target.vy * 3) / 2;
                    player.timer = 0;
                    target.vx /= 2;
                    startPuffs();
                    player.vy += 200000;
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 9;
                    eventLog[(eventWriteIndex++) & 0x7f] = index;
                    eventLog[eventWriteIndex & 0x7f] = 0;
                    if (AppState.get(12) == 9) {
                        ballLaunched = true;
                    }
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            // Type 15: throws the car up from the helicopter with a 3000 ms boost.
            case 15:
                if (rectsOverlap(px, py, pw, ph, tx, ty, tw, th)) {
                    updateMultiplier();
                    target.active = false;
                    bonusScore += 900 * comboCount;
                    boostTimer = 3000;
                    showAchievement(4, 900);
                    startPuffs();
                    player.vy = 2000000;
                    player.vx = 1500000;
                    player.y = target.y + th * 150;
                    player.x = target.x;
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 10;
                    if (AppState.get(12) == 6) {
                        ballLaunched = true;
                    }
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            // Type 16: the left half of the tower crashes the car; a 35-unit band a full height
            // above its centre, in its middle half, boosts it, but only while the timer is between
            // 400 and 1600 of each 2000 and no flame burns.
            case 16: {
                int baseY = target.getCenterY();
                if (rectsOverlap(px, py, pw, ph, tx, baseY, tw / 2, th)
                        && target.active) {
                    updateMultiplier();
                    recordPathAhead();
                    target.active = false;
                    target.timer = 0;
                    player.setPosition(tx + tw / 4, py);
                    explode(350, 6, true);
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 11;
                    eventLog[(eventWriteIndex++) & 0x7f] = index;
                    eventLog[eventWriteIndex & 0x7f] = 0;
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                } else if (rectsOverlap(px, py, pw, ph, tx + (tw >> 2), baseY + th, tw >> 1, 35)
                        && flameTimer < 1 && target.timer % 2000 > 400 && target.timer % 2000 < 1600) {
                    updateMultiplier();
                    flameTimer = 2500;
                    bonusScore += 700 * comboCount;
                    boostTimer = 3000;
                    showAchievement(2, 700);
                    player.vy = 1000000;
                    player.vx = 1400000;
                    if (unlockedLevel == 3 && !ballLaunched) {
                        showHint(Resources.getString(126));
                    }
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 17;
                    if (AppState.get(12) == 3) {
                        ballLaunched = true;
                    }
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            }
            // Type 17: only a falling car bounces: vx at least 350000 then doubled, vy reversed,
            // halved and at least 500000.
            case 17:
                if (player.state == 2 && target.active
                        && rectsOverlap(px, py, pw, ph, tx + tw / 8, ty + th / 3, (3 * tw) / 4, th)) {
                    updateMultiplier();
                    target.active = false;
                    bonusScore += 500 * comboCount;
                    markTimer = 2000;
                    showAchievement(0, 500);
                    player.vx = Math.max(player.vx, 350000);
                    player.vx = player.vx * 2;
                    player.vy = player.vy / -2;
                    player.vy = Math.max(player.vy, 500000);
                    player.y = (player.y * 4) / 3;
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 18;
                    eventLog[(eventWriteIndex++) & 0x7f] = index;
                    eventLog[eventWriteIndex & 0x7f] = 0;
                    if (AppState.get(12) == 1) {
                        ballLaunched = true;
                    }
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            // Type 18: the front half of the car against the tower crashes it; the zone at the
            // base's left launches it at vx 2200000.
            case 18: {
                int baseY = target.getCenterY();
                if (rectsOverlap(px + pw / 2, py, pw / 2, ph, tx, baseY, tw, (5 * th) / 6)
                        && target.active) {
                    updateMultiplier();
                    recordPathAhead();
                    target.active = false;
                    target.timer = 0;
                    player.setPosition(tx - tw / 4, py);
                    explode(250, 6, true);
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 13;
                    eventLog[(eventWriteIndex++) & 0x7f] = index;
                    eventLog[eventWriteIndex & 0x7f] = 0;
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                } else if (rectsOverlap(px, py, pw, ph, tx - tw / 4, baseY + 5 * th / 6, tw / 3, th / 3 + 2)) {
                    updateMultiplier();
                    target.active = false;
                    player.timer = 0;
                    target.timer = 0;
                    startPuffs();
                    player.vy = 400000;
                    player.vx = 2200000;
                    player.setPosition(tx - tw / 8, baseY + th);
                    bonusScore += 500 * comboCount;
                    bonusPopupScore = 500;
                    bonusPopupTimer = 1000;
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 14;
                    eventLog[(eventWriteIndex++) & 0x7f] = index;
                    eventLog[eventWriteIndex & 0x7f] = 0;
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            }
            // Type 23: a 600-point crash into ground state 4, then the car moves on at vx 1500000.
            case 23:
                if (rectsOverlap(px, py, pw, ph, tx + tw / 4, ty, (tw * 2) / 3, (th * 4) / 3)) {
                    updateMultiplier();
                    recordPathAhead();
                    target.timer = 0;
                    player.setPosition(tx + target.width / 3, ty + (target.height * 2) / 3);
                    explode(600, 4, true);
                    player.vx = 1500000;
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 16;
                    eventLog[(eventWriteIndex++) & 0x7f] = index;
                    eventLog[eventWriteIndex & 0x7f] = 0;
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                    target.active = false;
                    if (AppState.get(12) == 7) {
                        ballLaunched = true;
                    }
                }
                break;
            // Type 24: an 800-point crash into state 5, the object stops and turns into its wreck
            // state 4.
            case 24: {
                int baseY = target.getCenterY();
                if (rectsOverlap(px + pw / 2, py, pw / 2, ph, tx, baseY, tw, th)
                        && target.active) {
                    updateMultiplier();
                    recordPathAhead();
                    target.active = false;
                    target.vx = 0;
                    target.state = 4;
                    player.setPosition(tx + tw / 2, th);
                    explode(800, 5, true);
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 15;
                    eventLog[(eventWriteIndex++) & 0x7f] = index;
                    eventLog[eventWriteIndex & 0x7f] = 0;
                    if (AppState.get(12) == 10) {
                        ballLaunched = true;
                    }
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            }
            // Type 25: a 700-point crash into state 5.
            case 25: {
                int baseY = target.getCenterY();
                if (rectsOverlap(px + pw / 2, py, pw / 2, ph, tx + tw / 6, baseY, (tw * 2) / 3, (5 * th) / 6)
                        && target.active) {
                    updateMultiplier();
                    recordPathAhead();
                    player.setPosition(tx, baseY + th / 2);
                    target.active = false;
                    explode(700, 5, true);
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 2;
                    eventLog[(eventWriteIndex++) & 0x7f] = index;
                    eventLog[eventWriteIndex & 0x7f] = 0;
                    if (AppState.get(12) == 8) {
                        ballLaunched = true;
                    }
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            }
            // Type 26: a 900-point crash into state 7; drawPlayer later throws the car up out of
            // it.
            case 26: {
                int baseY = target.getCenterY();
                if (rectsOverlap(px, py, pw, ph, tx, baseY, (tw * 3) / 4, th)
                        && target.active) {
                    updateMultiplier();
                    recordPathAhead();
                    target.active = false;
                    player.setPosition(tx + 1, baseY + (3 * th) / 4);
                    explode(900, 7, true);
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 3;
                    eventLog[(eventWriteIndex++) & 0x7f] = index;
                    eventLog[eventWriteIndex & 0x7f] = 0;
                    if (AppState.get(12) == 11) {
                        ballLaunched = true;
                    }
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            }
            // Type 27: the object is flung up at a partly random speed and the car loses half its
            // vx; the crash is not instant, so the car keeps sliding.
            case 27:
                if (rectsOverlap(px, py, pw, ph, tx, ty, tw, th) && target.active) {
                    updateMultiplier();
                    recordPathAhead();
                    target.ay = -1200;
                    target.vy = Math.min((4 + nextRandom(4) + ty) * 51200, Math.max(player.vx, -player.vy)) - player.vy / 5;
                    target.active = false;
                    player.vx /= 2;
                    player.vy = Math.min(player.vy, 0);
                    target.vx = (nextRandom(10) + 5) * player.vx / 8;
                    explode(100, 2, false);
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 5;
                    eventLog[(eventWriteIndex++) & 0x7f] = index;
                    eventLog[(eventWriteIndex++) & 0x7f] = target.vx;
                    eventLog[(eventWriteIndex++) & 0x7f] = target.vy;
                    eventLog[eventWriteIndex & 0x7f] = 0;
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            // Type 28: a 500-point crash into state 4, with the truck stopped.
            case 28: {
                int baseY = target.getCenterY();
                if (rectsOverlap(px, py, pw, ph, tx, baseY, (4 * tw) / 5, th) && target.active) {
                    updateMultiplier();
                    recordPathAhead();
                    player.setPosition(tx + tw / 3, baseY + (3 * th) / 4);
                    target.vx = 0;
                    target.active = false;
                    explode(500, 4, true);
                    target.timer = 0;
                    if (AppState.get(12) == 5) {
                        ballLaunched = true;
                    }
                    if (AppState.get(3) == 0) {
                        sound.play(-1, 1);
                    }
                    skipExpiredEvents();
                    eventLog[(eventWriteIndex++) & 0x7f] = roundTime;
                    eventLog[(eventWriteIndex++) & 0x7f] = 4;
                    eventLog[(eventWriteIndex++) & 0x7f] = index;
                    eventLog[eventWriteIndex & 0x7f] = 0;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

      /**
       * Strict comparisons, so rectangles that only touch do not overlap. Example: a at x 0 width
       * 10 and b at x 10 give 0 > 0, false.
       */
      private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if ((ax > bx - aw) && (ax < bx + bw) && (ay > by - ah) && (ay < by + bh)) {
            return true;
        }
        return false;
    }

      /**
       * Combos count only once level index 3 is passed or its objective met; before that every hit
       * counts once. The count is capped at 8 and each hit opens a 1000 ms window for the next.
       */
      private void updateMultiplier() {
        if (unlockedLevel > 3 || (unlockedLevel == 3 && ballLaunched)) {
            comboCount = Math.min(8, comboCount + 1);
        } else {
            comboCount = 1;
        }
        if (comboCount > 1) {
            comboShowTime = 2 * frameTime;
        }
        comboTimer = 1000;
    }

    /**
     * Applies the sound setting: on, it starts the menu music unless intro or menu music is marked
     * or nothing is; off, it stops everything and marks the music stopped.
     */
    protected final void updateSound() {
        sound.setEnabled(AppState.get(3) == 0);
        if (AppState.get(3) == 0 && musicState != 0 && musicState != 1
                && musicState != -1) {
            sound.stop();
            sound.play(96, -1);
            musicState = 1;
        }
        if (AppState.get(3) != 0) {
            sound.stop();
            musicState = 3;
        }
    }

      /**
       * Builds the level menu: item 0 opens progress, items 1 to 12 are the levels, locked above
       * unlockedLevel and marked with a star at full rating (max plus 3).
       */
      private void showLevelMenu() {
        try {
            Resources.release();
            int savedState = gameState;
            // Temporary state 0 lets advanceLoading redraw the bar over the 14 steps.
            gameState = 0;

            countLoadSteps(0);
            loadTotal = 14;
            Screen.open(0, 13, null);
            MessageBox.openMenu(13, null, Resources.getString(31), 0, 0, 0, -1, -1, null);
            itemLocked = new boolean[13];
            advanceLoading();
            if (starImage == null) {
                starImage = Resources.loadImage(61);
            }
            MessageBox.setItem(0, null, Resources.getString(66), 0);
            advanceLoading();
            itemLocked[0] = false;
            for (int s = 0; s < 12; s++) {
                try {
                    int flags = 0;
                    itemLocked[s + 1] = false;
                    if (s > unlockedLevel) {
                        flags = 2;
                        itemLocked[s + 1] = true;
                    }
                    if (levelStars[s] == levelScoreStars[s] + 3) {
                        MessageBox.setItem(s + 1, starImage, Resources.getString(levelNameIds[s]), flags);
                    } else {
                        MessageBox.setItem(s + 1, null, Resources.getString(levelNameIds[s]), flags);
                    }
                    advanceLoading();
                } catch (Exception ex) {
                    // A failing item is built again.
                    s--;
                    continue;
                }
            }
            lastMenuState = 8;
            commands.add(cmdSelect, null);
            commands.add(cmdBack, null);
            Resources.release();
            gameState = savedState;
            AppState.set(6, 1);
            AppState.selectedIndex = 1;
            MessageBox.layout(0);
        } catch (Exception ex) {
            // Any other failure builds the whole menu again.
            showLevelMenu();
        }
    }

    /**
     * Opens a results screen: mode 1 the level score with its target, mode 2 a free-play score,
     * stored for the current player and compared with the best, mode 3 the ranking of all
     * free-play players.
     */
    private void showResults(int mode) {
        commands.remove(cmdPause);
        commands.remove(cmdBack);
        if (mode == 1) {
            resultsMode = 1;
            AppState.setState(20);
            Screen.open(1, 0, null);
            MessageBox.open(null, Resources.getString(43), 1, 0, 0, -1, -1, null);
            totalScore = distanceScore + bonusScore + comboScore;
            int target = levelScoreThresholds[AppState.get(12)];
            String summary = Resources.format(87,
                    new String[]{String.valueOf(distanceScore), String.valueOf(bonusScore), String.valueOf(comboScore), String.valueOf(totalScore)});
            String[] targetArgs = {String.valueOf(target)};
            MessageBox.setText(summary + "\\n\\n" + Resources.format(88, targetArgs));
        } else if (mode == 2) {
            resultsMode = 2;
            AppState.setState(26);
            Screen.open(1, 0, null);
            MessageBox.open(null, Resources.getString(43), 1, 0, 0, -1, -1, null);
            totalScore = distanceScore + bonusScore + comboScore;
            if (!replayMode) playerScores[currentPlayer] = totalScore;
            if (totalScore > bestScore) {
                bestScore = totalScore;
                bestPlayer = currentPlayer;
            }
            MessageBox.setText(Resources.format(87,
                    new String[]{String.valueOf(distanceScore), String.valueOf(bonusScore), String.valueOf(comboScore), String.valueOf(totalScore)}));
        } else if (mode == 3) {
            if (AppState.get(13) == 1) {
                showNextMenu(2);
                return;
            }
            AppState.setState(27);
            Screen.open(1, 0, null);
            MessageBox.open(null, Resources.getString(46), 1, 0, 0, -1, -1, null);
            // Sorts the player order by score, highest first, swapping in place. Example: scores
            // 5, 9, 7 give order 1, 0, 2 after i = 1 and 1, 2, 0 after i = 2.
            int[] order = {0, 1, 2, 3};
            // order the players by score, highest first
            for (int i = 1; i < AppState.get(13); i++) {
                for (int j = 0; j < i; j++) {
                    if (playerScores[order[i]] > playerScores[order[j]]) {
                        order[i] ^= order[j];
                        order[j] ^= order[i];
                        order[i] ^= order[j];
                    }
                }
            }
            String text = Resources.getString(120).toUpperCase() + "\\n";
            for (int i = 0; i < AppState.get(13); i++) {
                if (i != 0) {
                    text += "\\n";
                }
                int playerIndex = order[i];
                int score = playerScores[playerIndex];
                String[] args = {String.valueOf(playerIndex + 1), String.valueOf(score)};
                text += Resources.format(110, args);
            }
            String[] bestArgs = {String.valueOf(bestPlayer + 1), String.valueOf(bestScore)};
            MessageBox.setText(text + "\\n\\n" + Resources.format(111, bestArgs));
        }
        lastMenuState = 8;
        commands.add(cmdOk, null);
        commands.add(cmdPause, null);
        // The menu music starts unless it is already playing.
        if (AppState.get(3) == 0 && musicState != 1) {
            sound.stop();
            sound.play(96, -1);
            musicState = 1;
        }
    }

    /**
     * Opens the menu after a result, unless a rank change first needs the progress screen. Mode 1
     * follows a level, mode 2 a single-player free play, mode 3 a multi-player free play.
     */
    private void showNextMenu(int mode) {
        resultsMode = 0;
        if (progressPending) {
            showProgress(3);
            return;
        }
        if (mode == 1) {
            boolean hasNext = true;
            if (AppState.get(12) == 11) {
                hasNext = false;
            }
            // Five items, or four after the last level, which has no Next; handleSelection maps
            // positions back to fixed actions.
            int count = hasNext ? 6 : 5;
            count--;
            MessageBox.openMenu(count, null, Resources.getString(44), 0, 0, 0, -1, -1, null);
            itemLocked = new boolean[count];
            Screen.open(0, count, null);
            AppState.selectedIndex = 0;
            int item = 0;
            if (hasNext) {
                int flags = 0;
                // Next is locked while this level is the highest open one, and the cursor then
                // starts on the item after it.
                if (AppState.get(12) == unlockedLevel) {
                    flags = 2;
                    itemLocked[0] = true;
                }
                item++;
                MessageBox.setItem(0, null, Resources.getString(67), flags);
            }
            if (hasNext && AppState.get(12) == unlockedLevel) {
                AppState.selectedIndex = 1;
                MessageBox.layout(0);
            } else {
                AppState.selectedIndex = 0;
                MessageBox.layout(0);
            }
            MessageBox.setItem(item++, null, Resources.getString(68), 0);
            MessageBox.setItem(item++, null, Resources.getString(69), 0);
            MessageBox.setItem(item++, null, Resources.getString(63), 0);
            MessageBox.setItem(item, null, Resources.getString(70), 0);
            MessageBox.layout(0);
            lastMenuState = 8;
            AppState.setState(21);
        }
        if (mode == 2) {
            MessageBox.openMenu(2, null, Resources.getString(44), 0, 0, 0, -1, -1, null);
            Screen.open(0, 2, null);
            itemLocked = new boolean[2];
            MessageBox.setItem(0, null, Resources.getString(68), 0);
            MessageBox.setItem(1, null, Resources.getString(69), 0);
            lastMenuState = 8;
            AppState.setState(28);
        }
        commands.add(cmdSelect, null);
        commands.add(cmdPause, null);
        if (mode == 3) {
            MessageBox.openMenu(2, null, Resources.getString(44), 0, 0, 0, -1, -1, null);
            Screen.open(0, 2, null);
            itemLocked = new boolean[2];
            int textId = 71;
            // Once every player has had a turn, the first item leads to the ranking instead.
            if (currentPlayer >= AppState.get(13)) {
                textId = 114;
            }
            MessageBox.setItem(0, null, Resources.getString(textId), 0);
            MessageBox.setItem(1, null, Resources.getString(69), 0);
            lastMenuState = 8;
            AppState.setState(28);
        }
        commands.add(cmdSelect, null);
        commands.add(cmdPause, null);
    }

    /**
     * Asks update() to build the progress screen (state 6). The AppState state chosen here decides
     * where Back returns: 18 and 23 to the level menu, 22 to the next menu; mode 3 adds OK because
     * Back is withheld.
     */
    private void showProgress(int mode) {
        gameState = -1;
        lastMenuState = 6;
        if (mode == 1) {
            AppState.setState(18);
        }
        if (mode == 4) {
            AppState.setState(23);
        }
        if (mode == 2) {
            AppState.setState(22);
        }
        if (mode == 3) {
            AppState.setState(22);
            commands.add(cmdOk, null);
        }
    }

    /**
     * After a level result, shows the all-levels-open screen once, otherwise moves on to
     * checkFullCompletion.
     */
    private void checkAllLevelsUnlocked() {
        commands.remove(cmdPause);
        commands.remove(cmdBack);
        if (unlockedLevel == 12 && !allLevelsShown) {
            allLevelsShown = true;
            Screen.open(1, 0, null);
            MessageBox.open(null, Resources.getString(45), 1, 0, 0, -1, -1, null);
            MessageBox.setText(Resources.getString(47));
            lastMenuState = 8;
            AppState.setState(24);
            commands.add(cmdOk, null);
            if (AppState.get(3) == 0) {
                sound.stop();
                sound.play(90, 1);
                musicState = 4;
            }
            unlockImageShown = false;
            return;
        }
        checkFullCompletion();
    }

    /**
     * Shows the full-rating screen once, otherwise opens the next menu.
     */
    private void checkFullCompletion() {
        if (totalStars() == 100 && !perfectShown) {
            perfectShown = true;
            Screen.open(1, 0, null);
            MessageBox.open(null, Resources.getString(45), 1, 0, 0, -1, -1, null);
            MessageBox.setText(Resources.getString(48));
            lastMenuState = 8;
            AppState.setState(25);
            commands.add(cmdOk, null);
            if (AppState.get(3) == 0) {
                sound.stop();
                sound.play(90, 1);
                musicState = 4;
            }
            unlockImageShown = false;
            return;
        }
        showNextMenu(1);
    }

    /**
     * Sets up the commands on entering this screen and acts on the AppState state: resuming a
     * paused round, resetting progress, opening the level menu, or starting a level or free-play
     * round.
     */
    public final void enterState() {
        nextScreen = 0;
        softKeyMarker = Resources.loadImage(3);
        cmdPause = new Command(Resources.getString(29), Command.BACK, 1);
        cmdBack = new Command(Resources.getString(9), Command.BACK, 1);
        cmdSelect = new Command(Resources.getString(7), Command.OK, 1);
        cmdOk = new Command(Resources.getString(8), Command.OK, 1);
        cmdSelect2 = new Command(Resources.getString(12), Command.OK, 1);
        cmdBack2 = new Command(Resources.getString(13), Command.BACK, 1);
        // Resuming (sub-state 3): reload assets if needed, reopen the dialog saved when the round
        // was left, and cut a running round end to 50 ms.
        if (AppState.get(10) == 3) {
            sound.stop();
            gameState = 0;
            if (!assetsReady) {
                countLoadSteps(7);
                loadAllImages();
            } else {
                countLoadSteps(2);
            }
            // bring back the dialog that was open before the interruption
            if (MessageBox.hasSaved) {
                MessageBox.reopen(MessageBox.savedTitle, MessageBox.savedStyle, MessageBox.savedX, MessageBox.savedY, MessageBox.savedWidth, MessageBox.savedHeight, null);
                MessageBox.setText(MessageBox.savedText);
            } else {
                MessageBox.clear();
            }
            // The current level is restored from resumeLevel.
            AppState.set(12, resumeLevel);
            markerIndex = 0;
            if (endTimer > 0) {
                endTimer = 50;
            }
            commands.add(cmdPause, softKeyMarker);
        }
        switch (AppState.getState()) {
            case 13:
                // State 13 resets all progress and leaves for screen 1.
                resetProgress();
                gameState = -1;
                lastMenuState = -1;
                nextScreen = 1;
                return;
            case 16:
            case 17:
                // The level menu is built by update() through state 13.
                lastMenuState = 13;
                gameState = -1;
                return;
            case 19:
                switch (AppState.get(10)) {
                    case 3:
                        commands.add(cmdPause, softKeyMarker);
                        if (AppState.get(3) == 0) {
                            sound.stop();
                            musicState = 2;
                            if (!replayMode) {
                                playLevelMusic();
                                return;
                            }
                        }
                        return;
                    // Sub-state 4 starts a level through loading state 0 and sets save flag 7 back
                    // to 0.
                    case 4:
                        gameState = -1;
                        lastMenuState = 0;
                        inGame = false;
                        saveRecords();
                        commands.add(cmdPause, softKeyMarker);
                        AppState.set(7, 0);
                        return;
                    case 5:
                        // Sub-state 5 starts free play with the first player and no best score.
                        gameState = -1;
                        lastMenuState = 0;
                        inGame = false;
                        bestScore = 0;
                        commands.add(cmdPause, softKeyMarker);
                        currentPlayer = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Hands over to the next screen chosen elsewhere: 1 removes commands and frees the level, 2
     * removes commands and closes through Screen, 3 restores the menu state.
     */
    public final void exitState() {
        switch (nextScreen) {
            case 1:
                commands.remove(cmdPause);
                commands.remove(cmdBack);
                Screen.close(1);
                obstacles = null;
                groundObjects = null;
                System.gc();
                break;
            case 2:
                commands.remove(cmdPause);
                commands.remove(cmdBack);
                Screen.close(2);
                break;
            case 3:
                AppState.restoreState(STATE_MENU);
                break;
            default:
                break;
        }
        nextScreen = 0;
    }

    /**
     * Paints the current state: game states draw the scene back to front with overlays, the
     * progress screen its pages and arrows, and menus and boxes go through MessageBox.
     */
    public final void draw(Graphics graphics, boolean partial) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (gameState) {
            case 0:
            case 6:
                {
                    if (loadTotal == 0) {
                        return;
                    }
                    graphics.setColor(9307654);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Example: progress 4 of 8 on a 176-wide screen fills 4·160/8 = 80 pixels.
                    int barWidth = loadProgress * (screenWidth - 14 - 2) / loadTotal;
                    graphics.setColor(16777215);
                    graphics.drawRect(7, screenHeight - 7 - 4, screenWidth - 14 - 1, 4);
                    graphics.setColor(16776960);
                    graphics.fillRect(8, screenHeight - 7 - 3, barWidth, 3);
                    return;
                }
            case STATE_AIMING:
            case STATE_GAME:
            case STATE_ACHIEVEMENT:
            case STATE_ROUND_END:
            case 11:
                if (assetsReady && inGame) {
                    // Phase 1 of the pop-up is a plain white flash.
                    if (gameState == STATE_ACHIEVEMENT && achievementPhase == 1) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    } else {
                        if (shakeTimer > 0) {
                            // Shake moves the whole scene by −2, 0 or 2 pixels on each axis.
                            graphics.translate((nextRandom(3) - 1) * 2, (nextRandom(3) - 1) * 2);
                        }
                        // Order: scenery, back obstacles, ground layers 1 to 3, car, needle near
                        // the start, then front layer 4.
                        drawScenery(graphics);
                        drawObstacles(graphics, 3);
                        drawObjects(graphics, 1);
                        drawObjects(graphics, 2);
                        drawObjects(graphics, 3);
                        drawPlayer(graphics);
                        // The needle is drawn only while the camera is within the launch banner's
                        // width of the start.
                        if (cameraX < launchBannerImage.getWidth()) {
                            drawNeedle(graphics);
                        }
                        drawObstacles(graphics, 4);
                        drawObjects(graphics, 4);
                        if (!replayMode) {
                            drawHud(graphics);
                        }
                    }
                    if (gameState == STATE_ACHIEVEMENT) {
                        if (achievementPhase == 2 || achievementPhase == 3) {
                            // A 51 by 56 box four fifths down the screen, not above y 15, with one
                            // sixth of the icon sheet clipped into it.
                            int boxX = (screenWidth - 51) / 2;
                            int boxY = screenHeight * 4 / 5 - 56;
                            if (boxY < 15) {
                                boxY = 15;
                            }
                            graphics.setColor(16777215);
                            graphics.fillRect(boxX + 1, boxY + 1, 49, 54);
                            graphics.setColor(7169638);
                            graphics.drawRect(boxX, boxY, 50, 55);
                            Image icon = achievementSheet;
                            if (icon != null) {
                                int frameWidth = icon.getWidth() / 6;
                                int inset = (51 - frameWidth) / 2;
                                graphics.setClip(boxX + inset, boxY + inset, frameWidth, icon.getHeight());
                                graphics.drawImage(icon, boxX + inset - achievementIndex * frameWidth, boxY + inset, Graphics.TOP|Graphics.LEFT);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                            // With a combo the line reads count, colon, points.
                            if (comboCount > 1) {
                                int comboX = (screenWidth >> 1) - 25;
                                drawDigits(graphics, comboCount, comboX, boxY - 1, Graphics.BOTTOM|Graphics.LEFT);
                                graphics.drawImage(colonImage, comboX + 2 + 7, boxY - 1, Graphics.BOTTOM|Graphics.LEFT);
                                drawDigits(graphics, achievementPoints, comboX + 4 + 9 + 7, boxY - 1, Graphics.BOTTOM|Graphics.LEFT);
                            } else {
                                drawDigits(graphics, achievementPoints, screenWidth >> 1, boxY - 1, Graphics.BOTTOM|Graphics.HCENTER);
                            }
                        }
                        achievementDrawn = true;
                    }
                    if (gameState == 11) {
                        AppState.forceRepaint = true;
                        MessageBox.layout(0);
                        MessageBox.paint(graphics);
                    }
                    if (replayMode) {
                        drawClock(graphics);
                        return;
                    }
                    break;
                }
                return;
            case 7:
                {
                    drawBackgroundGradient(graphics);
                    if (progressPart == 0) {
                        String[] lines = progressPages[progressPage];
                        graphics.setColor(16777215);
                        graphics.setFont(fontBody);
                        // Text pages are centred vertically in contentHeight below the 17-pixel
                        // header.
                        int y = 17 + (contentHeight - lines.length * fontBody.getHeight()) / 2;
                        int centerX = screenWidth / 2;
                        for (int line = 0; line < lines.length; line++) {
                            graphics.drawString(lines[line], centerX, y, Graphics.TOP|Graphics.HCENTER);
                            y += fontBody.getHeight();
                        }
                    } else {
                        // Achievement pages are centred by their stored height.
                        int y = 17 + (contentHeight - pageHeights[progressPage]) / 2;
                        int first = 0;
                        if (progressPage > 0) {
                            // A page starts one item after the previous page's last item.
                            first = pageLastItems[progressPage - 1] + 1;
                        }
                        int last = pageLastItems[progressPage];
                        for (int item = first; item <= last; item++) {
                            boolean isUnlocked = achieved[item];
                            String[] lines;
                            if (isUnlocked) {
                                lines = achievementTexts[item];
                            } else {
                                lines = lockedText;
                            }
                            int itemWidth = screenWidth - 14;
                            int iconWidth = achievementSheet.getWidth() / 6;
                            int iconHeight = achievementSheet.getHeight();
                            // Same row height as the pagination in update(), so the rows fit their
                            // page.
                            int rowHeight = Math.max(iconHeight + 7, 10 + fontBody.getHeight() * lines.length);
                            graphics.setColor(16777215);
                            graphics.drawRoundRect(7, y, itemWidth - 1, rowHeight - 1, 2, 2);
                            graphics.fillRect(8, y + 1, iconWidth + 3, rowHeight - 2);
                            if (isUnlocked) {
                                graphics.setClip(9, y + 2, iconWidth, iconHeight);
                                graphics.drawImage(achievementSheet, 9 - item * iconWidth, y + 2, Graphics.TOP|Graphics.LEFT);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            } else {
                                graphics.setColor(9868950);
                                graphics.fillRect(9, y + 2, iconWidth, iconHeight);
                                graphics.setColor(0);
                                graphics.setFont(fontLabel);
                                graphics.drawString(lockedMarker, 9 + iconWidth / 2, y + 2 + (iconHeight - fontLabel.getHeight()) / 2, Graphics.TOP|Graphics.HCENTER);
                            }
                            graphics.setColor(10885131);
                            int textOffset = iconWidth + 4;
                            graphics.fillRect(7 + textOffset, y + 1, itemWidth - textOffset - 1, rowHeight - 2);
                            graphics.setColor(16777215);
                            graphics.setFont(fontBody);
                            int textY = y + 1 + 5;
                            for (int line = 0; line < lines.length; line++) {
                                graphics.drawString(lines[line], 7 + textOffset + 7, textY, Graphics.TOP|Graphics.LEFT);
                                textY += fontBody.getHeight();
                            }
                            y += rowHeight + 5;
                        }
                    }
                    if (canScrollUp) {
                        // The upper 12 pixels of the arrow image hold the up arrow.
                        int arrowX = screenWidth / 2 - 6;
                        graphics.setClip(arrowX, 5, 12, 12);
                        graphics.drawImage(arrowImage, arrowX, 5, Graphics.TOP|Graphics.LEFT);
                    }
                    if (canScrollDown) {
                        int arrowX = screenWidth / 2 - 6;
                        int arrowY = screenHeight - 20 - 5 - 12;
                        // the lower half of the arrow image holds the downward arrow
                        graphics.setClip(arrowX, arrowY, 12, 12);
                        graphics.drawImage(arrowImage, arrowX, arrowY - 12, Graphics.TOP|Graphics.LEFT);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    return;
                }
            case 8:
                drawBackgroundGradient(graphics);
                AppState.forceRepaint = true;
                MessageBox.paint(graphics);
                // After the first select on the unlock screens the picture shows: drawn from y 30
                // when tall, otherwise centred.
                if (unlockImageShown) {
                    Image image = null;
                    if (AppState.getState() == 24) {
                        image = unlockAllImage;
                    } else if (AppState.getState() == 25) {
                        image = perfectImage;
                    }
                    if (image != null) {
                        if (image.getHeight() > screenHeight - 30 - 1) {
                            graphics.drawImage(image, screenWidth / 2, 30, Graphics.TOP|Graphics.HCENTER);
                            return;
                        }
                        graphics.drawImage(image, screenWidth / 2, screenHeight / 2, Graphics.VCENTER|Graphics.HCENTER);
                        return;
                    }
                }
                break;
            case 9:
                // The level info box sits over the scenery and needle.
                drawScenery(graphics);
                drawNeedle(graphics);
                AppState.forceRepaint = true;
                MessageBox.layout(0);
                MessageBox.paint(graphics);
                return;
            case 10:
                {
                    drawScenery(graphics);
                    AppState.forceRepaint = true;
                    MessageBox.layout(0);
                    MessageBox.paint(graphics);
                    int logoY = screenHeight - 7;
                    // The rating icon sits at the bottom left, beside the result box.
                    graphics.drawImage(ratingIcon, 15, logoY, Graphics.BOTTOM|Graphics.LEFT);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Picks the sky and backdrop for the level group and tiles backdrop, ground and road. Levels 0
     * to 3 use style 0, 4 to 7 style 1, 8 to 11 style 2; free play chooses by unlockedLevel.
     */
    private void drawScenery(Graphics graphics) {
        int roadY = screenHeight + cameraY;
        int groundY = roadY - roadImage.getHeight();
        int backdropY = groundY - groundTileImage.getHeight();
        // Free play uses the early style until unlockedLevel reaches 4.
        if (AppState.get(12) >= 4 && (AppState.get(12) != 12 || unlockedLevel >= 4)) {
            if (AppState.get(12) > 3 && AppState.get(12) < 8 || AppState.get(12) == 12 && unlockedLevel < 8 && unlockedLevel > 3) {
                drawSky(graphics, 1);
            } else if (AppState.get(12) > 7 && AppState.get(12) < 12 || AppState.get(12) == 12 && unlockedLevel > 7) {
                drawSky(graphics, 2);
            }
        } else {
            drawSky(graphics, 0);
        }
        int groundWidth = groundTileImage.getWidth();
        int roadWidth = roadImage.getWidth();
        int backdropX = 0;
        // the ground scrolls at a seventh of the road's speed
        int groundX = -(cameraX / 7 % groundWidth);
        // The road scrolls with the camera; the backdrop does not scroll.
        int roadX = -(cameraX % roadWidth);
        if (AppState.get(12) >= 4 && (AppState.get(12) != 12 || unlockedLevel >= 4)) {
            if (AppState.get(12) > 3 && AppState.get(12) < 8 || AppState.get(12) == 12 && unlockedLevel < 8 && unlockedLevel > 3) {
                for (; backdropX < screenWidth; backdropX += backdropMidImage.getWidth()) {
                    graphics.drawImage(backdropMidImage, backdropX, backdropY, Graphics.BOTTOM|Graphics.LEFT);
                }
            } else if (AppState.get(12) > 7 && AppState.get(12) < 12 || AppState.get(12) == 12 && unlockedLevel > 7) {
                for (; backdropX < screenWidth; backdropX += backdropLateImage.getWidth()) {
                    graphics.drawImage(backdropLateImage, backdropX, backdropY, Graphics.BOTTOM|Graphics.LEFT);
                }
            }
        } else {
            for (; backdropX < screenWidth; backdropX += backdropEarlyImage.getWidth()) {
                graphics.drawImage(backdropEarlyImage, backdropX, backdropY, Graphics.BOTTOM|Graphics.LEFT);
            }
        }
        for (; groundX < screenWidth; groundX += groundWidth) {
            graphics.drawImage(groundTileImage, groundX, groundY, Graphics.BOTTOM|Graphics.LEFT);
        }
        for (; roadX < screenWidth; roadX += roadWidth) {
            graphics.drawImage(roadImage, roadX, roadY, Graphics.BOTTOM|Graphics.LEFT);
        }
    }

    /**
     * Sets the level group's sky colours and loads only that group's backdrop, dropping the other
     * two to save memory.
     */
    private void initBackdrop() {
        if (AppState.get(12) >= 4 && (AppState.get(12) != 12 || unlockedLevel >= 4)) {
            if (AppState.get(12) > 3 && AppState.get(12) < 8 || AppState.get(12) == 12 && unlockedLevel < 8) {
                skyTopRed = 43;
                skyTopGreen = 50;
                skyTopBlue = 63;
                skyBottomRed = 25;
                skyBottomGreen = 35;
                skyBottomBlue = 40;
                backdropLateImage = null;
                backdropEarlyImage = null;
                if (backdropMidImage == null) {
                    backdropMidImage = loadImage(-2147483636);
                }
            } else {
                skyTopRed = 157;
                skyTopGreen = 81;
                skyTopBlue = 75;
                skyBottomRed = 85;
                skyBottomGreen = 25;
                skyBottomBlue = 25;
                backdropMidImage = null;
                backdropEarlyImage = null;
                if (backdropLateImage == null) {
                    backdropLateImage = loadImage(-2147483635);
                }
            }
        } else {
            skyTopRed = 205;
            skyTopGreen = 237;
            skyTopBlue = 243;
            skyBottomRed = 100;
            skyBottomGreen = 195;
            skyBottomBlue = 230;
            backdropMidImage = null;
            backdropLateImage = null;
            if (backdropEarlyImage == null) {
                backdropEarlyImage = loadImage(-2147483634);
            }
        }
        // The sky fades to black above the gradient.
        skyGrey = 0;
    }

    // sky gradient: first colour to second colour, then second colour to grey
    private void drawSky(Graphics graphics, int style) {
        // The gradient starts at the top of the backdrop.
        int y = (roadImage.getHeight() + groundTileImage.getHeight());
        if(style == 0) {
           y += backdropEarlyImage.getHeight();
        } else
        if(style == 1) {
           y += backdropMidImage.getHeight();
        } else {
           y += backdropLateImage.getHeight();
        }
        int d = y - cameraY;
        // 100 bands of 4 pixels blend the first colour, nearest the backdrop, into the second;
        // only bands on screen are filled. Band i goes i/100 of the way.
        for(int i = 0; i < 100; i++) {
           if((d += 4) > 0 && d < screenHeight + 4) {
              graphics.setColor(skyTopRed + (i * (skyBottomRed - skyTopRed)) / 100
                       , skyTopGreen + (i * (skyBottomGreen - skyTopGreen)) / 100
                       , skyTopBlue + (i * (skyBottomBlue - skyTopBlue)) / 100);
              graphics.fillRect(0, screenHeight - d, screenWidth, 4);
           }
        }
        // The next 100 bands blend the second colour into the grey level.
        for(int i = 0; i < 100; i++) {
           if((d += 4) > 0 && d < screenHeight + 4) {
              graphics.setColor(skyBottomRed + (i * (skyGrey - skyBottomRed)) / 100
                       , skyBottomGreen + (i * (skyGrey - skyBottomGreen)) / 100
                       , skyBottomBlue + (i * (skyGrey - skyBottomBlue)) / 100);
              graphics.fillRect(0, screenHeight - d, screenWidth, 4);
           }
        }
        // Anything above the 800 pixels of gradient is plain grey.
        if(d < screenHeight) {
           graphics.setColor(skyGrey, skyGrey, skyGrey);
           graphics.fillRect(0, 0, screenWidth, screenHeight - d);
        }
    }

    /**
     * Draws the car for its state and direction, the mark and flame overlays, puffs, sparks and
     * crash stars; in crash states 6 and 7 it also moves the car and sets timers as part of their
     * animation.
     */
    private void drawPlayer(Graphics graphics) {
        int y;
        int x;
        x = player.getCenterX();
        y = screenHeight - player.getCenterY();
        player.vx = Math.max(1, player.vx);

        Image image = null;
        int direction = 0;
        // car frame chosen from the slope of the movement
        int slope = 100 * player.vy / (player.vx + 1);
        // Example: vy equal to vx gives about 100, frame 1; level flight gives 0, frame 3.
        if (slope > 200) direction = 0;
        else if (slope > 60) direction = 1;
        else if (slope > 30) direction = 2;
        else if (slope > -10) direction = 3;
        else if (slope > -60) direction = 4;
        else if (slope > -200) direction = 5;
        else direction = 6;

        if(player.state == 1 || player.state == 2) {
            image = carFrames[direction];
            // Thrust alternates plain and dark frames every 200 ms.
            if (player.state == 1 && ((player.timer / 200) & 1) == 0) image = carFramesDark[direction];
        }

        if(player.state == 3) {
            image = carAimImage;
        } else
        if(player.state == 4) {
            image = carGroundImage;
        } else
        if(player.state == 7) {
            // State 7: for 2000 ms the car blinks in frame 4; it is then thrown up with vy 500000,
            // its timer jumps to 8000 and the round ends 1000 ms later; from then on it falls and
            // is pushed left by its timer.
            if(player.timer > 7999) {
               player.x -=  player.timer - 8000 + Math.max(0, (frameTime - 20) * 100);
               image = carFallingImage;
            } else if(player.timer > 2000) {
               gameState = STATE_GAME;
               player.vy = 500000;
               player.timer = 8000;
               startPuffs();
               endTimer = 1000;
               shakeTimer = 400;
            } else {
                direction = 4;
                image = ((player.timer % 500) > 250 ? carFramesDark[4] : carFrames[4]);
            }
        } else
        if(player.state == 5) {
            image = carFallingImage;
        } else
        if(player.state == 6) {
            image = carFallingImage;
            // State 6: after 1000 ms the car sinks, faster with frame time, until it lands at 15
            // with puffs and a 4000 ms end; timer 4500 keeps the landing from repeating.
            if(player.getY() > 15 && player.timer > 1000) {
                player.y -= (player.timer / 2) + Math.max(0, (frameTime - 20) * 100);
            } else if(player.getY() < 16 && player.timer < 4000) {
                startPuffs();
                player.setPosition(player.getX(), 15);
                player.timer = 4500;
                endTimer = 4000;
                shakeTimer = 400;
            }
        }
        if (image != null) {
            if (image != carSheetImage) graphics.drawImage(image, x - cameraX, y + cameraY, Graphics.VCENTER|Graphics.HCENTER);
            else {
                // one 25x25 cell of the sprite sheet
                graphics.setClip(x - cameraX - 12, y - 12 + cameraY, 25, 25);
                graphics.drawImage(image
                         , x - 12 - cameraX - 25 * (direction / 7)
                         , y - 12 + cameraY - 25 * (direction % 7)
                         , 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                direction %= 7;
            }

            // The mark shows for 2000 ms; in the last 500 it slides up to 50 units left and 25
            // down.
            if(markTimer > 500) {
                graphics.drawImage(markImage, x - cameraX + markOffsetX[direction], y + cameraY + markOffsetY[direction], Graphics.VCENTER|Graphics.HCENTER);
            } else
            if(markTimer > 0) {
                graphics.drawImage(markImage, x - cameraX + markOffsetX[direction] - 50 + markTimer / 10, y + cameraY + markOffsetY[direction] + 25 - markTimer / 20, Graphics.VCENTER|Graphics.HCENTER);
            } else
            if(flameTimer > 500) {
                // During the flame the two smoke puffs cycle over 50 units every 1000 ms; a
                // falling car carries the flame on top and burns longer.
                graphics.drawImage(flameImage, x - cameraX + markOffsetX[direction], y + cameraY + markOffsetY[direction], Graphics.VCENTER|Graphics.HCENTER);
                graphics.drawImage(smokeImage, x - cameraX + markOffsetX[direction] - player.timer / 20 % 50, y + cameraY + markOffsetY[direction] + 2 * (player.timer / 20 % 50), Graphics.VCENTER|Graphics.HCENTER);
                graphics.drawImage(smokeImage, x - cameraX + markOffsetX[direction] - (player.timer + 500) / 20 % 50, y + cameraY + markOffsetY[direction] + 2 * ((player.timer + 500) / 20 % 50), Graphics.VCENTER|Graphics.HCENTER);
            } else
            if(flameTimer > 0) {
                if(image == carFallingImage) {
                   graphics.drawImage(flameImage, x - cameraX, y + cameraY - image.getHeight() / 2, Graphics.VCENTER|Graphics.HCENTER);
                   flameTimer += frameTime / 2;
                } else {
                  graphics.drawImage(flameImage, x - cameraX + markOffsetX[direction] + flameTimer / 10 - 50, y + cameraY + markOffsetY[direction] - flameTimer / 10 + 50, Graphics.VCENTER|Graphics.HCENTER);
                }
            }
        }

        boolean puffsShown = false;

        for(int i = 0; i < 10; i++) {
           if(puffTime[i] > 0) {
              // Phase from remaining life: 999 to 667 small, 666 to 334 big, below that small;
              // 1000 or more draws nothing yet.
              int phase = (puffTime[i] * 3) / 1000;
              Image puff = null;
              if(phase == 1)
                 puff = bigPuffImage;
              if(phase == 0 || phase == 2)
                 puff = puffImage;
              if(puff != null) {
                 graphics.drawImage(puff
                          , puffX[i] - cameraX
                          , screenHeight - (puffY[i] >> 10) + cameraY
                          , Graphics.VCENTER|Graphics.HCENTER);
              }
              puffsShown = true;
           }
        }
        if(puffsShown) {
           for(int i = 0; i < sparkCount; i++) {
               int sx = player.getCenterX() + player.width / 2 + nextRandom(21) - 10;
               int sy = player.getCenterY() + nextRandom(21) - 10;
               int px = sx - cameraX;
               int py = screenHeight - sy + cameraY;
               graphics.drawImage(starImage, px, py, Graphics.VCENTER|Graphics.HCENTER);
           }
        }

        for(int i = 0; i < 5; i++) {
           if(effects[i].active) {
              int px = effects[i].getCenterX() - cameraX;
              int py = screenHeight - effects[i].getCenterY() + cameraY;
              graphics.drawImage(starImage, px, py, Graphics.VCENTER|Graphics.HCENTER);
           }
        }
    }

    /**
     * Draws the bolt and the obstacles of one layer (0 for all) from the end of the window back,
     * then the companion beacon.
     */
    private void drawObstacles(Graphics graphics, int layer) {
        // lightning bolt
        if(lightningActive && layer != 3) {
          // During a pop-up the bolt's randomness is seeded from the player's y so it holds still,
          // and the seed is restored after.
          int savedSeed = randomSeed;
          if(gameState == STATE_ACHIEVEMENT)
             randomSeed = player.y;
          int ix = lightningX - cameraX;
          int iy = screenHeight - lightningY + cameraY;
          graphics.setColor(0x00ffff00);
          int ix1 = ix + nextRandom(9);
          int iy1 = iy + 45;
          int ix2 = ((ix + ix1) >> 1) + nextRandom(13) - 6;
          int iy2 = ((iy + iy1) >> 1) + nextRandom(13) - 6;
          int ixm1 = (ix1 + ix2) >> 1;
          int iym1 = (iy1 + iy2) >> 1;
          int ixm2 = ixm1 + nextRandom(23) - 11;
          int iym2 = iym1 + nextRandom(23) - 11;
          graphics.drawLine(ix, iy, ix2, iy2);
          graphics.drawLine(ix2, iy2, ix1, iy1);
          graphics.drawLine(ixm1, iym1, ixm2, iym2);
          graphics.drawLine(ix + 1, iy, ix2 + 1, iy2);
          graphics.drawLine(ix2 + 1, iy2, ix1 + 1, iy1);
          graphics.drawLine(ixm1 + 1, iym1, ixm2 + 1, iym2);
          if(gameState == STATE_ACHIEVEMENT)
             randomSeed = savedSeed;
       }

       for(int i = obstacleEnd - 1; i >= firstObstacle; i--) {
           Sprite e = obstacles[i];
           if(e.layer == layer || layer == 0) {
              int x = e.getCenterX() - cameraX;
              int y = screenHeight - e.getCenterY() + cameraY;
              int h = e.height;
              int w = e.width;
              int type = e.type;
              Image img = null;
              switch(type) {
               case 2:
                  img = cloudImage;
                  // Only some clouds, chosen by height, cast a shadow on the road.
                  if(e.getCenterY() % 10 < 5) graphics.drawImage(shadowImage, x, screenHeight - 3 + cameraY, Graphics.BOTTOM|Graphics.HCENTER);
                  break;
               case 3:
                  img = birdImage;
                  if(e.timer % 400 > 200) img = birdFlapImage;
                  if(!e.active) img = birdHitImage;
                  break;
               case 11: {
                              y = y - 1 + nextRandom(3);

                              graphics.setColor(0);
                              // Train puffs follow its x in a 15000 cycle; once hit, its timer
                              // drives puffs and a falling line.
                              if(e.active) {
                                 if((15000 - e.x % 15000) < 6000)
                                    graphics.drawImage(puffImage, x + (w * 15) / 30 - 1 + nextRandom(3), y - (h * 15) / 40 + nextRandom(3), 0);
                                 if((15000 - e.x % 15000) < 7500 && (15000 - e.x % 15000) > 1500)
                                    graphics.drawImage(puffImage, x + (w * 19) / 30 - 1 + nextRandom(3), y - (h * 14) / 40 + nextRandom(3), 0);
                                 if((15000 - e.x % 15000) < 9000 && (15000 - e.x % 15000) > 3000)
                                    graphics.drawImage(puffImage, x + (w * 23) / 30 - 1 + nextRandom(3), y - (h * 13) / 40 + nextRandom(3), 0);
                                 if((15000 - e.x % 15000) < 10500 && (15000 - e.x % 15000) > 4500)
                                    graphics.drawImage(bigPuffImage, x + (w * 29) / 30 - 1 + nextRandom(3), y - (h * 13) / 40 + nextRandom(3), 0);
                                 int yl = Math.abs(16 - (e.timer / 3) % 16 * 2);
                                 graphics.drawLine(x - w / 2 + 1, y - h / 2 + 16 - yl - 1, x - w / 2 + 1, y - h / 2 + 16 + yl + 1);
                            } else {
                                 if((e.timer % 100) < 37)
                                    graphics.drawImage(puffImage, x - (w * 13) / 30 + 1 + nextRandom(3), y - (h * 38) / 40 - nextRandom(3), 0);
                                 if((e.timer % 100) < 48 && (e.timer % 100) > 10)
                                    graphics.drawImage(puffImage, x - (w * 11) / 30 + 1 + nextRandom(3), y - (h * 47) / 40 - nextRandom(3), 0);
                                 if((e.timer % 100) < 60 && (e.timer % 100) > 20)
                                    graphics.drawImage(puffImage, x - (w * 9) / 30 + 1 + nextRandom(3), y - (h * 55) / 40 - nextRandom(3), 0);
                                 if((e.timer % 100) < 70 && (e.timer % 100) > 30)
                                    graphics.drawImage(bigPuffImage, x - (w * 6) / 30 + 1 + nextRandom(3), y - (h * 65) / 40 - nextRandom(3), 0);
                                 graphics.drawLine(x - w / 2 + e.timer / 50, y - h / 2 + e.timer / 40, x - w / 2 + e.timer / 50 + 16, y - h / 2 + e.timer / 40 - 1 + nextRandom(3));
                            }
                            graphics.drawImage(trainImage, x, y, Graphics.VCENTER|Graphics.HCENTER);
                  break; }
               case 12:
                  img = holeImage;
                  break;
               case 13:
                  if(e.active) {
                     // Beacon cycle of 800: bright from 320 to 480, off from 160 to 640 otherwise,
                     // dim in the rest.
                     if(e.timer % 800 > 320 && e.timer % 800 < 480)  graphics.drawImage(beaconOnImage, x, y, Graphics.VCENTER|Graphics.HCENTER);
                     else if(e.timer % 800 <= 640 && e.timer % 800 >= 160)  graphics.drawImage(beaconOffImage, x, y, Graphics.VCENTER|Graphics.HCENTER);
                     else  graphics.drawImage(beaconDimImage, x, y, Graphics.VCENTER|Graphics.HCENTER);
                  }
                  break;
               case 14:
                  graphics.setColor(0x00404040);
                  // A hit balloon drops its basket with the player's timer.
                  if(!e.active) {
                     graphics.drawLine(x - (w >> 2), y + (h >> 1), x - (w >> 2) - 1 + nextRandom(3), y + (h * 7) / 10);
                     graphics.drawLine(x + (w >> 2), y + (h >> 1), x + (w >> 2) - 1 + nextRandom(3), y + (h * 7) / 10);
                     graphics.setColor(0);
                     graphics.fillRect(x - 1 + player.timer / 30, y + (h >> 1) + player.timer / 15, 3, h / 10);
                     graphics.fillRect(x - (w >> 3) + player.timer / 15, y + (h * 7) / 10 + player.timer / 10, w >> 2, 2);
                     graphics.drawImage(basketImage, x, y + ((h << 3) / 10) + player.timer / 15, Graphics.TOP|Graphics.HCENTER);
                     graphics.drawImage(balloonImage, x, y, Graphics.VCENTER|Graphics.HCENTER);
                  } else {
                     graphics.drawLine(x - (w >> 2), y + (h >> 1), x - (w >> 3), y + (h * 7) / 10);
                     graphics.drawLine(x + (w >> 2), y + (h >> 1), x + (w >> 3), y + (h * 7) / 10);
                     graphics.drawLine(x - (w >> 3) + 2, y + (h * 7) / 10 + 2, x - (w >> 3) + 2, y + ((h << 3) / 10) + 3);
                     graphics.drawLine(x + (w >> 3) - 2, y + (h * 7) / 10 + 2, x + (w >> 3) - 2, y + ((h << 3) / 10) + 3);
                     graphics.setColor(0);
                     graphics.fillRect(x - 1, y + (3 * h) / 5, 3, h / 10);
                     graphics.fillRect(x - (w >> 3), y + (7 * h) / 10, w >> 2, 2);
                     graphics.drawImage(basketImage, x, y + ((h << 3) / 10), Graphics.TOP|Graphics.HCENTER);
                     graphics.drawImage(balloonImage, x, y, Graphics.VCENTER|Graphics.HCENTER);
                  }
                  break;
               case 15:
                  if(e.timer % 200 > 100) {
                     graphics.drawImage(helicopterImage2, x - 1 + nextRandom(3), y, Graphics.VCENTER|Graphics.HCENTER);
                  } else {
                     graphics.drawImage(helicopterImage, x - 1 + nextRandom(3), y, Graphics.VCENTER|Graphics.HCENTER);
                  }
                  graphics.setColor(0x006d6666);
                  randomSeed = e.timer / 200; // same random lines until the timer moves on
                  for(int n = 0; n < 10; n++) {
                     // Ten short rotor streaks around the helicopter.
                     int x_ = x - 3 * w / 4 + nextRandom(3 * w / 2);
                     int y_ = y - 3 * h / 4 + nextRandom(h);
                     graphics.drawLine(x_, y_, x_ - 3 + nextRandom(7), y_ - 1 + nextRandom(3));
                  }
                  break;
               case 16:
                  graphics.setColor(0x00643200);
                  graphics.fillArc(x - 24, y - 2, w, 4, 0, 360);
                  // The pipe and smoke stay while the tower is active or until 5000 ms into the
                  // player's crash.
                  if(e.active || player.timer < 5000) {
                     graphics.setColor(0x00404040);
                     graphics.fillRect(x - 2, y - h - 3, 5, h + 3);
                     drawSmoke(graphics, x, y - h - 3, 2, e.timer);
                  }
                  graphics.setColor(0);
                  graphics.drawLine(x - 2, y - 125, x - 24, y - 2);
                  graphics.drawLine(x - 2 - 1, y - 125, x - 24 - 1, y - 2);
                  graphics.drawLine(x + 2, y - 125, x + 24, y - 2);
                  graphics.drawLine(x + 2 + 1, y - 125, x + 24 + 1, y - 2);
                  graphics.drawLine(x - 9, y - 83, x + 9, y - 83);
                  graphics.drawLine(x - 9, y - 83 + 1, x + 9, y - 83 + 1);
                  graphics.drawLine(x - 16, y - 42, x + 16, y - 42);
                  graphics.drawLine(x - 16, y - 42 + 1, x + 16, y - 42 + 1);
                  graphics.drawLine(x - 6, y - 110, x + 9, y - 83 + 1);
                  graphics.drawLine(x + 6, y - 110, x - 9, y - 83 + 1);
                  graphics.drawLine(x - 9, y - 83, x + 16, y - 42 + 1);
                  graphics.drawLine(x + 9, y - 83, x - 16, y - 42 + 1);
                  graphics.drawLine(x - 16, y - 42, x + 19, y - 25 + 1);
                  graphics.drawLine(x + 16, y - 42, x - 19, y - 25 + 1);
                  // Example: after 5000 ms the tower tips by (timer − 5000)/15 degrees, turned
                  // into 4096 units; at timer 6350 it reaches 90° and is then drawn lying, with
                  // puffs after 6200 and 7000.
                  if(!e.active && player.timer > 5000 && ((player.timer - 5000) / 15) < 90) {
                     // tipping over, angle in degrees
                     int a = (player.timer - 5000) / 15;
                     int lean = sin((a * 4096) / 360) * h / 65536;
                     graphics.setColor(0x00404040);
                     graphics.drawLine(x + 1, y - 4, x + lean + 1, y - h + lean - 4);
                     graphics.drawLine(x + 1, y - 3, x + lean + 1, y - h + lean - 3);
                     graphics.drawLine(x + 2, y - 3, x + lean + 2, y - h + lean - 3);
                     graphics.drawLine(x + 2, y - 2, x + lean + 2, y - h + lean - 2);
                     graphics.drawLine(x + 3, y - 2, x + lean + 3, y - h + lean - 2);
                     graphics.drawLine(x + 3, y - 1, x + lean + 3, y - h + lean - 1);
                     graphics.drawLine(x + 4, y - 1, x + lean + 4, y - h + lean - 1);
                  } else if(!e.active && player.timer > 5000) {
                          graphics.setColor(0x00404040);
                          graphics.fillRect(x + 4, y - 1 - 4, h, 5);
                          graphics.fillRect(x - 2, y - 1 - 4, 5, 5);
                          drawSmoke(graphics, x - 1, y - 16, 2, e.timer);
                          if(player.timer > 7000)
                             for (int n = 0; n < 6; n++)
                                  graphics.drawImage(bigPuffImage, x + (n * h) / 6 + nextRandom(3) + 3, y - 40 - (player.timer - 7100) / 30, 0);
                          else if(player.timer > 6200)
                                  for (int n = 0; n < 6; n++)
                                       graphics.drawImage(puffImage, x + (n * h) / 6 + nextRandom(3) + 3, y - (player.timer - 6200) / 20, 0);
                  }
                  break;
               case 17:
                  graphics.setColor(0x00404040);
                  graphics.fillRect(x - w / 2 - 3, y - h - 5, 3, h + 5);
                  graphics.fillRect(x + w / 2, y - h - 5, 3, h + 5);
                  if(!e.active) {
                     graphics.setColor(0);
                     // The hit net swings with its timer; a zero arc height is replaced by 1.
                     int yl_ = h / 4 - (e.timer / 10) % (h / 2);
                     if(yl_ == 0) yl_ = 1;
                     graphics.drawArc(x - w / 2 - 5, y - h - 2, w + 8, Math.abs(yl_), 180, 180);
                  } else {
                     graphics.setColor(0);
                     graphics.drawArc(x - w / 2 - 3, y - h - 2, w + 5, h / 5, 180, 180);
                     graphics.drawImage(markImage, x - w / 8, y - h + 3, 0);
                  }
                  break;
               default:
                  break;
               }
              if(img != null) graphics.drawImage(img, x, y, Graphics.VCENTER|Graphics.HCENTER);
           }
       }
       // The companion beacon blinks every 200 ms.
       if(companion != null && companion.active) {
          int x = companion.getCenterX() - cameraX;
          int y = screenHeight - companion.getCenterY() + cameraY;
          if(companion.timer % 200 > 100)
             graphics.drawImage(beaconOnImage, x, y - beaconOnImage.getHeight() / 2, Graphics.VCENTER|Graphics.HCENTER);
          else
             graphics.drawImage(beaconOffImage, x, y - beaconOffImage.getHeight() / 2, Graphics.VCENTER|Graphics.HCENTER);
       }
    }

    /**
     * Draws rising smoke, flames and sparks above the given point; the puffs cycle every 2000 time units.
     * A size of 2 adds the larger burst.
     */
    private void drawSmoke(Graphics graphics, int x, int y, int size, int time) {
        // Each image has its own window of 400 to 500 units in the 2000 cycle, so the puffs seem
        // to rise one after another.
        int phase = time % 2000;
        if (phase < 400) {
            graphics.drawImage(smokeImage, x, y - 3 - nextRandom(2) - 1, 0);
        }
        if (phase < 500 && phase > 100) {
            graphics.drawImage(smokeImage, x - 1 + nextRandom(3), y - 10 - nextRandom(2) - 1, 0);
        }
        if (phase < 600 && phase > 200) {
            graphics.drawImage(smokeImage, x - 1 + nextRandom(3), y - 16 - nextRandom(2) - 1, 0);
        }
        if (phase < 700 && phase > 300) {
            graphics.drawImage(smokeImage, x - 1 + nextRandom(3), y - 21 - nextRandom(2) - 2, 0);
        }
        if (size == 2) {
            if (phase < 900 && phase > 400) {
                graphics.drawImage(flameImage, x - 1 + nextRandom(3), y - 25 - nextRandom(2) - 3, 0);
            }
            if (phase < 1000 && phase > 500) {
                graphics.drawImage(flameImage, x - 1 + nextRandom(3), y - 28 - nextRandom(2) - 3, 0);
            }
            if (phase < 1100 && phase > 600) {
                graphics.drawImage(flameImage, x - 7 + nextRandom(3), y - 31 - nextRandom(2) - 3, 0);
            }
            if (phase < 1200 && phase > 700) {
                graphics.drawImage(flameImage, x + 6 + nextRandom(3), y - 32 - nextRandom(2) - 4, 0);
            }
            if (phase < 1500 && phase > 1000) {
                graphics.drawImage(smokeImage, x - 10 + nextRandom(3), y - 18 - nextRandom(2), 0);
            }
            if (phase < 1750 && phase > 1250) {
                graphics.drawImage(smokeImage, x - 13 + nextRandom(3), y - nextRandom(2), 0);
            }
            if (phase < 1500 && phase > 1000) {
                graphics.drawImage(smokeImage, x + 10 + nextRandom(3), y - 18 - nextRandom(2), 0);
            }
            if (phase < 1750 && phase > 1250) {
                graphics.drawImage(smokeImage, x + 13 + nextRandom(3), y - nextRandom(2), 0);
            }
        } else {
            if (phase < 900 && phase > 400) {
                graphics.drawImage(smokeImage, x - 5 + nextRandom(3), y - 15 - nextRandom(2), 0);
            }
            if (phase < 900 && phase > 400) {
                graphics.drawImage(smokeImage, x + 5 + nextRandom(3), y - 16 - nextRandom(2), 0);
            }
        }
        if (phase < 650 && phase > 150) {
            graphics.drawImage(sparkImage, x + 1 + nextRandom(3), y - 13 - nextRandom(2), 0);
        }
        if (phase < 750 && phase > 250) {
            graphics.drawImage(sparkImage, x - 3 + nextRandom(3), y - 18 - nextRandom(2), 0);
        }
        if (phase < 1050 && phase > 550) {
            graphics.drawImage(sparkImage, x - 1 + nextRandom(3), y - 30 - nextRandom(2), 0);
        }
        if (phase < 1400 && phase > 900) {
            graphics.drawImage(sparkImage, x - 10 + nextRandom(3), y - 28 - nextRandom(2) - 2, 0);
        }
        if (phase < 1400 && phase > 900) {
            graphics.drawImage(sparkImage, x + 9 + nextRandom(3), y - 27 - nextRandom(2) - 2, 0);
        }
    }

    /**
     * Draws the level objects of the given layer (0 draws all layers), back to front.
     */
    private void drawObjects(Graphics graphics, int layer) {
        for (int index = groundObjectEnd - 1; index >= firstGroundObject; index--) {
            Sprite object = groundObjects[index];
            if (object.layer == layer || layer == 0) {
                int x = object.getCenterX() - cameraX;
                // Ground objects are anchored at their bottom, hence getY rather than the centre.
                int y = screenHeight - object.getY() + cameraY;
                int width = object.width;
                int height = object.height;
                int type = object.type;
                Image image = null;
                switch (type) {
                    // Type 18: the tower is drawn as lines; once hit, its parts drop with the
                    // player's timer after 5000 ms.
                    case 18:
                        graphics.setColor(6566400);
                        graphics.fillRect(x - 14, y - 3, width + 1, 3);
                        graphics.drawLine(x - 2, y - 94, x - 14, y - 3);
                        graphics.drawLine(x - 2 - 1, y - 94, x - 14 - 1, y - 3);
                        graphics.drawLine(x + 2, y - 94, x + 14, y - 3);
                        graphics.drawLine(x + 2 + 1, y - 94, x + 14 + 1, y - 3);
                        graphics.drawLine(x - 9, y - 47, x + 9, y - 47);
                        graphics.drawLine(x - 9, y - 47 + 1, x + 9, y - 47 + 1);
                        graphics.drawLine(x - 6, y - 75, x + 6, y - 75);
                        graphics.drawLine(x - 6, y - 75 + 1, x + 6, y - 75 + 1);
                        graphics.drawLine(x - 12, y - 24, x + 12, y - 24);
                        graphics.drawLine(x - 12, y - 24 + 1, x + 12, y - 24 + 1);
                        graphics.drawLine(x - 6, y - 75, x + 9, y - 47 + 1);
                        graphics.drawLine(x + 6, y - 75, x - 9, y - 47 + 1);
                        graphics.drawLine(x - 9, y - 47, x + 12, y - 24 + 1);
                        graphics.drawLine(x + 9, y - 47, x - 12, y - 24 + 1);
                        graphics.drawLine(x - 12, y - 24, x + 14, y - 3 + 1);
                        graphics.drawLine(x + 12, y - 24, x - 14, y - 3 + 1);
                        if (object.active || player.timer < 5000) {
                            graphics.setColor(3158064);
                            graphics.fillRect(x - 1, y - 120, 3, 36);
                            graphics.fillArc(x - 4, y - 84 - 4, 8, 8, 180, 180);
                            graphics.fillRect(x - 7, y - 108, 14, 2);
                            graphics.fillRect(x - 7, y - 108 - 1, 2, 4);
                            graphics.fillRect(x + 7, y - 108 - 1, 2, 4);
                            int swing = height / 6 - object.timer / 3 % (height / 3);
                            if (object.active) {
                                graphics.setColor(0);
                                graphics.drawLine(x - 7 + 1, y - 108 - 1, x - 7 + 1, y - 108 - 1 - Math.abs(swing));
                                graphics.drawLine(x - 7 + 1, y - 108 + 1, x - 7 + 1, y - 108 + 1 + Math.abs(swing));
                                graphics.setColor(3158064);
                                graphics.drawLine(x, y - 120, x + 7, y - 108 - 1);
                                graphics.drawLine(x, y - 94, x + 7, y - 108 + 1);
                                if (swing < 0) {
                                    graphics.drawLine(x - 7, y - 108 - 4, x - 7, y - 108 - 1 - Math.abs(swing));
                                    graphics.drawLine(x - 7 + 2, y - 108 + 4, x - 7 + 2, y - 108 + 1 + Math.abs(swing));
                                } else {
                                    graphics.drawLine(x - 7 + 2, y - 108 - 4, x - 7 + 2, y - 108 - 1 - Math.abs(swing));
                                    graphics.drawLine(x - 7, y - 108 + 4, x - 7, y - 108 + 1 + Math.abs(swing));
                                }
                                graphics.setColor(11291207);
                                for (int row = 0; row < 14; row++) {
                                    graphics.drawLine(x + 7 + 1 + row, y - 108 - (row + 1 >> 1), x + 7 + 1 + row,
                                            y - 108 + (row + 1 >> 1));
                                }
                            }
                        }
                        if (!object.active) {
                            int swing = height / 6 - object.timer / 3 % (height / 3);
                            graphics.drawLine(x - 7 + (object.timer >> 3), y - 108 - 1 - Math.abs(swing) + object.timer / 20,
                                    x - 7 + (object.timer >> 3), y - 108 + 2 * Math.abs(swing) + object.timer / 20);
                            int drop = 0;
                            if (player.timer > 5000 && (player.timer - 5000) / 5 < height) {
                                drop = (player.timer - 5000) / 5;
                            } else if (player.timer > 5000) {
                                drop = height;
                            }
                            graphics.setColor(3158064);
                            graphics.fillRect(x - 1, y - 120 + drop, 3, 36);
                            graphics.fillArc(x - 4, y - 84 - 4 + drop, 8, 8, 180, 180);
                            graphics.fillRect(x - 7, y - 108 + drop, 14, 2);
                            graphics.fillRect(x - 7, y - 108 - 1 + drop, 2, 4);
                            graphics.fillRect(x + 7, y - 108 - 1 + drop, 2, 4);
                            graphics.setColor(3158064);
                            graphics.drawLine(x, y - 120 + drop, x + 7, y - 108 - 1 + drop);
                            graphics.drawLine(x, y - 94 + drop, x + 7, y - 108 + 1 + drop);
                            graphics.setColor(11291207);
                            graphics.drawLine(x + 7 + 1, y - 108 + 1 + drop, x + 7 + 1, y - 108 + 14 + 1 + drop);
                            graphics.drawLine(x + 7 + 1, y - 108 + 1 + drop, x + 7, y - 108 + 14 + 1 + drop);
                            graphics.drawLine(x + 7 + 1, y - 108 + 1 + drop, x + 7 + 2, y - 108 + 14 + 1 + drop);
                        }
                        break;
                    case 19:
                        image = crateImage;
                        break;
                    case 20:
                        image = lampImage;
                        break;
                    case 21:
                        image = barrelImage;
                        break;
                    case 22:
                        image = signImage;
                        break;
                    // Type 23: the pump arm rocks with the object's timer while active.
                    case 23:
                        graphics.setColor(3158064);
                        graphics.drawLine(x + width / 6, y - 3 * height / 4, x, y);
                        graphics.drawLine(x + width / 6, y - 3 * height / 4, x + width / 3, y);
                        graphics.drawLine(x + width / 6 - 1, y - 3 * height / 4, x - 1, y);
                        graphics.drawLine(x + width / 6 + 1, y - 3 * height / 4, x + width / 3 + 1, y);
                        graphics.setColor(4210752);
                        graphics.fillRect(x + width / 6 - 1, y - 3 * height / 4, 3, 3 * height / 4);
                        graphics.setColor(3158064);
                        graphics.drawLine(x - width / 6, y - height / 4, x + 5 * width / 18 + 1, y - height / 4);
                        graphics.drawLine(x + width / 9, y - 2 * height / 4, x + width / 9, y - height / 4);
                        graphics.drawLine(x + 2 * width / 9, y - 2 * height / 4, x + 2 * width / 9, y - height / 4);
                        graphics.drawLine(x + width / 18, y - height / 4, x + 2 * width / 9, y);
                        graphics.drawLine(x + 5 * width / 18 + 1, y - height / 4, x + width / 9, y);
                        graphics.fillRect(x - width / 6 - 3, y - height / 4, width / 12, height / 4);
                        graphics.fillRect(x - width / 2, y, 9 * width / 10, 4);
                        graphics.fillRect(x - 2 * width / 5, y - 3, width / 5, 3);
                        graphics.setColor(4210752);
                        graphics.fillRect(x - width / 2, y - 2, 9 * width / 10, 2);
                        graphics.drawLine(x - width / 4, y - 2, x - width / 4, y + 1);
                        graphics.drawLine(x, y - 2, x, y + 1);
                        graphics.drawLine(x + width / 4, y - 2, x + width / 4, y + 1);
                        if (object.active) {
                            graphics.setColor(3158064);
                            int stroke = Math.abs(height / 4 - object.timer / 50 % height / 2);
                            for (int line = 0; line < height / 13; line++) {
                                graphics.drawLine(x - width / 3 + Math.abs(stroke) / 2, y - 3 * height / 4 + stroke - 1 - line,
                                        x + 5 * width / 12 - Math.abs(stroke) / 4 + 2, y - 3 * height / 5 - stroke / 2 - 1 - line);
                            }
                            graphics.drawImage(flameImage, x - flameImage.getWidth() / 2 + width / 2 - 1 + nextRandom(3),
                                    y - flameImage.getHeight() / 2, 0);
                            graphics.setColor(4210752);
                            graphics.drawLine(x + 5 * width / 12 - Math.abs(stroke) / 4 + pumpHeadImage2.getWidth(),
                                    y - 3 * height / 5 - stroke / 2 - 2, x + width / 2, y);
                            graphics.fillRect(x - width / 6, y - 3 * height / 4 + stroke / 2, 2, height / 2 - stroke / 2 + 2);
                            graphics.fillArc(x - width / 6 - 2, y - 3 * height / 4 + stroke / 2 - 2, 6, 6, 0, 360);
                            graphics.drawImage(pumpHeadImage, x - width / 3 + Math.abs(stroke) / 2 - pumpHeadImage.getWidth() / 2,
                                    y - 3 * height / 4 + stroke - 2 - pumpHeadImage.getHeight() / 2, 0);
                            graphics.drawImage(pumpHeadImage2, x + 5 * width / 12 - Math.abs(stroke) / 4,
                                    y - 3 * height / 5 - stroke / 2 - 2 - pumpHeadImage2.getHeight() / 2, 0);
                            drawSmoke(graphics, x - flameImage.getWidth() / 2 + width / 2, y, 1, object.timer);
                            break;
                        }
                        // destroyed: the beam falls down, then the player is carried along with it
                        graphics.setColor(0);
                        if (object.timer / 30 < 3 * height / 4 - 5) {
                            graphics.fillRect(x - width / 3, y - 3 * height / 4 + object.timer / 30, 3 * width / 4, 3);
                            graphics.drawImage(pumpHeadImage, x - width / 3 - pumpHeadImage.getWidth() / 2,
                                    y - 3 * height / 4 + object.timer / 30 - pumpHeadImage.getHeight() / 2, 0);
                            graphics.drawImage(pumpHeadImage2, x + 5 * width / 12, y - 3 * height / 5 + object.timer / 30 - pumpHeadImage2.getHeight() / 2, 0);
                            drawSmoke(graphics, x - flameImage.getWidth() / 2 + width / 2, y, 1, object.timer);
                            // While the beam falls the round end is held at 4000 ms, and a car
                            // past the pump is stopped.
                            endTimer = 4000;
                            if (player.getCenterX() > object.getCenterX() + width / 2 - 3) {
                                player.vx = 0;
                            }
                            break;
                        }
                        graphics.fillRect(x - width / 2, y - 5, width, 2);
                        graphics.drawImage(pumpHeadImage, x - width / 2 - pumpHeadImage.getWidth() / 2, y - 5 - pumpHeadImage.getHeight() / 2, 0);
                        graphics.drawImage(pumpHeadImage2, x + width / 2 - pumpHeadImage2.getWidth(), y - 5 - pumpHeadImage2.getHeight() / 2, 0);
                        drawSmoke(graphics, x - flameImage.getWidth() / 2 + width / 2, y, 2, object.timer);
                        // Afterwards the car is held on the pump and bobs with the pump's timer.
                        player.vx = 0;
                        player.setPosition(player.getX(), object.getY() + 38 - Math.abs((1000 - object.timer % 2000) / 30));
                        break;
                    case 24:
                        if (object.active) {
                            image = carImage;
                            if (object.timer % 300 > 150) {
                                image = carImage2;
                            }
                            break;
                        }
                        // Wreck jitter is seeded by the player's timer so it changes every 200 ms;
                        // the car is pinned to the wreck and puffs restart once the last slot has
                        // run out.
                        randomSeed = player.timer / 200;
                        graphics.drawImage(carImage2, x - 3 + nextRandom(10), y - 7 + nextRandom(10), Graphics.BOTTOM|Graphics.HCENTER);
                        graphics.drawImage(bigPuffImage, x - 6 + nextRandom(10), y - 4 + nextRandom(7), Graphics.BOTTOM|Graphics.HCENTER);
                        graphics.drawImage(bigPuffImage, x - 6 + nextRandom(10), y - height / 2 - 4 + nextRandom(10), Graphics.BOTTOM|Graphics.HCENTER);
                        graphics.drawImage(bigPuffImage, x - width / 3 - 6 + nextRandom(10), y - height / 4 - 4 + nextRandom(10), Graphics.BOTTOM|Graphics.HCENTER);
                        graphics.drawImage(bigPuffImage, x + width / 3 - 6 + nextRandom(10), y - height / 4 - 4 + nextRandom(10), Graphics.BOTTOM|Graphics.HCENTER);
                        graphics.drawImage(starImage, x - width / 3 - 3 + nextRandom(10), y - height / 2 - 4 + nextRandom(7), Graphics.BOTTOM|Graphics.HCENTER);
                        graphics.drawImage(starImage, x + width / 3 - 6 + nextRandom(10), y - height / 2 - 4 + nextRandom(7), Graphics.BOTTOM|Graphics.HCENTER);
                        player.setPosition(object.getX() + 1 - nextRandom(4), object.getY() + height / 2 + nextRandom(10));
                        if (puffTime[9] < 0) {
                            startPuffs();
                        }
                        break;
                    case 25:
                        image = cowImage;
                        // After a hit a flier crosses the screen as endTimer falls, drops a spark
                        // from 1900 to 1000, and below 1000 puts endTimer/4 into liftTimer.
                        if (!object.active) {
                            int lift = 0;
                            if (struck) {
                                lift = 35;
                            }
                            if (object.timer % 300 > 150) {
                                graphics.drawImage(birdImage, screenWidth * endTimer / 4000, screenHeight / 2 - 3 - lift, 0);
                            } else {
                                graphics.drawImage(birdFlapImage, screenWidth * endTimer / 4000, screenHeight / 2 - 3 - lift, 0);
                            }
                            if (endTimer < 1900 && endTimer > 1000) {
                                graphics.drawImage(sparkImage, screenWidth / 2 - 2, screenHeight / 2 + screenHeight * (2000 - endTimer) / 4000 - lift, 0);
                                break;
                            }
                            if (endTimer < 1000) {
                                liftTimer = endTimer >> 2;
                            }
                        }
                        break;
                    case 26:
                        image = tornadoImage;
                        if (tornadoImage2 != null && player.timer > 1000) {
                            image = tornadoImage2;
                        }
                        break;
                    case 27:
                        image = pairImage;
                        break;
                    case 28:
                        {
                            image = truckImage;
                            // A moving truck trails puffs; a stopped one smokes from the top and
                            // is drawn 2 pixels lower.
                            int phase = object.timer >> 4;
                            if (object.active) {
                                y = y - 1 + nextRandom(2);
                                graphics.drawImage(puffImage, x - width / 2 - phase % (width / 3) - 1 + nextRandom(3),
                                        y - height / 4 + phase % (width / 3) / 4 - 1 + nextRandom(3), 0);
                                break;
                            }
                            graphics.drawImage(puffImage, x + width / 4 + nextRandom(3), y - 3 * height / 4 - phase % height - nextRandom(2), 0);
                            if (phase % height < height / 5) {
                                graphics.drawImage(bigPuffImage, x + width / 4 + nextRandom(3), y - 3 * height / 4 - height - nextRandom(10), 0);
                            }
                            y += 2;
                            break;
                        }
                    default:
                        break;
                }
                if (image != null) {
                    graphics.drawImage(image, x, y, Graphics.BOTTOM|Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Draws the rotated needle as a quad filled line by line with a white-to-black gradient,
     * using 16.16 fixed-point sine and cosine.
     */
    private void drawNeedle(Graphics graphics) {
        int angle;
        int cosLong = cos(angle = needleAngle * 4096 / 262144) * 45;
        int sinLong = sin(angle) * 45;
        int sinWide = sin(angle) * 7;
        int cosWide = cos(angle) * 7;
        int pivotX = 22 - cameraX;
        int pivotY = screenHeight - 25 + cameraY;
        // The base points lie 7 units either side of the pivot, the tips 45 units out along the
        // angle.
        int baseX = pivotX - sinWide / 65536;
        int baseY = pivotY - cosWide / 65536;
        int tipLeftX = pivotX + (cosLong - sinWide) / 65536;
        int tipLeftY = pivotY - (sinLong + cosWide) / 65536;
        int tipRightX = pivotX + (cosLong + sinWide) / 65536;
        int tipRightY = pivotY - (sinLong - cosWide) / 65536;
        int spanX = tipRightX - tipLeftX;
        int spanY = tipRightY - tipLeftY;
        int lineX = tipLeftX;
        int lineY = tipLeftY;
        int lineBaseX = baseX;
        int lineBaseY = baseY;
        int red = 255;
        int green = 255;
        int blue = 255;
        // One line per unit step of the tip edge, each darker by 255/steps. Example: a span of 10
        // by 4 gives 14 lines, 18 darker each.
        int steps = Math.abs(spanX) + Math.abs(spanY);
        int redStep = -255 / steps;
        int greenStep = -255 / steps;
        int blueStep = -255 / steps;
        for (int step = 0; step < steps; step++) {
            graphics.setColor(red, green, blue);
            red += redStep;
            green += greenStep;
            blue += blueStep;
            graphics.drawLine(lineX, lineY, lineBaseX, lineBaseY);
            int remainingX = tipRightX - lineX;
            int remainingY = tipRightY - lineY;
            // The cross product keeps the stepping point on the line to the right tip, as
            // Bresenham's algorithm does.
            int crossA = spanX * remainingY;
            int crossB = remainingX * spanY;
            if (crossA < crossB) {
                lineX++;
                lineBaseX++;
            } else if (crossA > crossB) {
                lineY++;
                lineBaseY++;
            } else if (remainingX > remainingY) {
                lineX++;
                lineBaseX++;
            } else {
                lineY++;
                lineBaseY++;
            }
        }
        graphics.drawImage(launchBannerImage, pivotX, pivotY + 8, Graphics.VCENTER|Graphics.HCENTER);
    }

	/**
	 * Draws n with the digit images at x, y; other than for left anchors it first measures 8
	 * pixels per digit to shift x, and it raises y by 9 for bottom and 4 for vcenter anchors.
	 */
	private void drawDigits(Graphics g, int n, int x, int y, int anchor) {
		int place = 1;
		boolean started = false;
		if ((anchor & Graphics.LEFT) == 0) {
			int width = 0;
			int unit = 1;
			int rest = n;
			// Finds the highest decimal place by growing unit while the quotient is 10 or more.
			// Example: 305 gives unit 100, then widths 8, 16 and 24, so HCENTER shifts x by 12.
			while (unit > 0) {
				int digit = rest / unit;
				if (digit >= 10) {
					place = (unit *= 10);

				} else {
					if (digit > 0 || unit == 1) started = true;
					if (started) {
						width += 8;
						rest -= digit * unit;
					}
					unit /= 10;
				}
			}
			if ((anchor & Graphics.RIGHT) > 0) x -= width;
			if ((anchor & Graphics.HCENTER) > 0) x -= width / 2;
		}
		if ((anchor & Graphics.BOTTOM) > 0) y -= 9;
		if ((anchor & Graphics.VCENTER) > 0) y -= 4;
		// Leading zeros are skipped; n of 0 still draws one 0 because place 1 always starts.
		while (place > 0) {
			int digit = n / place;
			if (digit >= 10) {
				place *= 10;
			} else {
				if (digit > 0 || place == 1) started = true;
				if (started) {
					g.drawImage(digitImages[digit], x, y, Graphics.TOP|Graphics.LEFT);
					x += digitImages[digit].getWidth() + 1;
					n -= digit * place;
				}
				place /= 10;
			}
		}
	}

	/**
	 * Draws the score, fuel bar, target marker, rising bonus and combo graphic.
	 */
	private void drawHud(Graphics g) {
		int x;
		int y;

		drawDigits(g, totalScore, screenWidth - 7, 7, Graphics.TOP|Graphics.RIGHT);

		x = 7;
		y = 7;
		g.drawImage(barBackground, x, y, 0);
		
		int maxW = barBackground.getWidth();
		// Example: a 50-pixel bar with 2000 fuel fills −4 + 2000·50/4000 = 21 pixels.
		int barWidth = -4 + fuel * maxW / 4000;
		if (barWidth < 0) {
			barWidth = 0;
		}
		g.setClip(x + 2, y + 2, barWidth, 5);
		g.drawImage(barForeground, x + 2, y + 2, 0);
		
		// Tint the filled part, blinking between green and yellow
		if (refuelTimer > 0 && refuelTimer % 300 > 150) {
			g.setColor(0x00FF00); // GREEN
			g.fillRect(x + 2, y + 2, barWidth, 5);
		} else if (refuelTimer > 0) {
			g.setColor(0xFFFF00); // YELLOW
			g.fillRect(x + 2, y + 2, barWidth, 5);
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);

		if (markerIndex != -1) {
			// Passed markers are skipped; a 0 x after them ends the list.
			if (markerX[markerIndex] < player.getX() && gameState == STATE_GAME) {
				markerIndex++;
				if (markerX[markerIndex] == 0) markerIndex = -1;
			} else if (markerX[markerIndex] - player.getX() > 25 && markerX[markerIndex] - player.getX() < 499 && markerX[markerIndex] > 0 && !ballLaunched) {
				// A marker more than 25 and less than 499 units ahead shows as a red disc with the
				// distance divided by 50, placed by scaling the offset by 256/170 and kept on
				// screen.
				x = markerX[markerIndex] - player.getX();
				x = (player.getX() - cameraX) + (x << 8) / 170;
				y = -(markerY[markerIndex] << 8) / 170 + (cameraY + screenHeight);
				x = Math.min(x, screenWidth - 14);
				y = Math.max(y, 12);
				y = Math.min(y, screenHeight - 22);
				g.setColor(0xFF0000);
				g.fillArc(x, y, 14, 14, 0, 360);
				drawDigits(g, (markerX[markerIndex] - player.getX()) / 50, x + 4, y + 2, 0);
				// The first marker on level index 0 brings one hint while nothing is unlocked.
				if (markerIndex == 0 && !firstHintShown && AppState.get(12) == 0 && unlockedLevel < 1 && gameState == STATE_GAME) {
					firstHintShown = true;
					showHint(Resources.getString(125));
				}
			}
		}

		if (bonusPopupTimer > 0) {
			x = player.getX() - cameraX;
			// The bonus rises half a screen over its 1000 ms.
			y = screenHeight - (player.getY() - cameraY + screenHeight * ( 1000 - bonusPopupTimer) / 2000);
			if (comboCount < 2) {
				drawDigits(g, bonusPopupScore, x, y, Graphics.BOTTOM|Graphics.LEFT);

			} else {
				drawDigits(g, comboCount, x, y, Graphics.BOTTOM|Graphics.LEFT);
				g.drawImage(colonImage, x + 7 + 2, y, Graphics.BOTTOM|Graphics.LEFT);
				drawDigits(g, bonusPopupScore, x + 7 + 9 + 4, y, Graphics.BOTTOM|Graphics.LEFT);
			}
		}

		if (comboShowTime > 0 && gameState == STATE_ACHIEVEMENT) {
			int width, height, i, j;

			// The combo image is a 3 by 3 grid: cell comboCount − 1 is shown, then the last cell,
			// row 2 column 2.
			width = comboImage.getWidth() / 3;
			height = comboImage.getHeight() / 3;
			i = screenWidth / 2 - width - 1;
			j = (screenHeight * 4 / 5) - 56;
			g.setClip(i, j, width, height);
			g.drawImage(comboImage, i - (comboCount - 1) % 3 * width, j - (comboCount - 1) / 3 * height, 0);
			g.setClip(i + width + 2, j, width, height);
			g.drawImage(comboImage, i - width + 2, j - 2 * height, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Draws the replay's black bars, corner marks, elapsed time and blinking label.
	 */
	private void drawClock(Graphics g) {
		int clockHeight = 35; // Height of the black border panels

		g.setColor(0x000000);
		g.drawRect(0, clockHeight, 1, screenHeight - (clockHeight * 2) - 1);
		g.drawRect(screenWidth - 2, clockHeight, 1, screenHeight - (clockHeight * 2) - 1);
		g.fillRect(0, 0, screenWidth, clockHeight);
		g.fillRect(0, screenHeight - clockHeight, screenWidth, clockHeight);
		
		g.setFont(fontBody);
		g.drawLine(2, clockHeight, 5, clockHeight);
		g.drawLine(2, clockHeight + 1, 2, clockHeight + 3);
		g.drawLine(screenWidth - 3, clockHeight, screenWidth - 6, clockHeight);
		g.drawLine(screenWidth - 3, clockHeight + 1, screenWidth - 3, clockHeight + 3);
		g.drawLine(2, screenHeight - clockHeight - 1, 5, screenHeight - clockHeight - 1);
		g.drawLine(2, screenHeight - clockHeight - 2, 2, screenHeight - clockHeight - 4);
		g.drawLine(screenWidth - 3, screenHeight - clockHeight - 1, screenWidth - 6, screenHeight - clockHeight - 1);
		g.drawLine(screenWidth - 3, screenHeight - clockHeight - 2, screenWidth - 3, screenHeight - clockHeight - 4);

		// Calculate Time parts
		int mins = elapsedMillis / 60000;
		// Example: 83450 ms shows 01:23:45.
		int secs = (elapsedMillis % 60000) / 1000;
		int frac = (elapsedMillis % 1000) / 10;

		int mH = mins / 10;
		int mL = mins % 10;
		int sH = secs / 10;
		int sL = secs % 10;
		int fH = frac / 10;
		int fL = frac % 10;

		int w0 = fontBody.substringWidth(digitChars, 0, 1);
		int w10 = fontBody.substringWidth(digitChars, 10, 1);
		int totalWidth = 6 * w0 + 2 * w10;

		// The time is right-aligned 8 pixels from the screen's right edge.
		int xPos = screenWidth - 2 - 6 - totalWidth;

		g.drawSubstring(digitChars, mH, 1, xPos, clockHeight + 6, Graphics.TOP|Graphics.LEFT); xPos += w0;
		g.drawSubstring(digitChars, mL, 1, xPos, clockHeight + 6, Graphics.TOP|Graphics.LEFT); xPos += w0;
		g.drawSubstring(digitChars, 10, 1, xPos, clockHeight + 6, Graphics.TOP|Graphics.LEFT); xPos += w10;

		g.drawSubstring(digitChars, sH, 1, xPos, clockHeight + 6, Graphics.TOP|Graphics.LEFT); xPos += w0;
		g.drawSubstring(digitChars, sL, 1, xPos, clockHeight + 6, Graphics.TOP|Graphics.LEFT); xPos += w0;
		g.drawSubstring(digitChars, 10, 1, xPos, clockHeight + 6, Graphics.TOP|Graphics.LEFT); xPos += w10;

		g.drawSubstring(digitChars, fH, 1, xPos, clockHeight + 6, Graphics.TOP|Graphics.LEFT); xPos += w0;
		g.drawSubstring(digitChars, fL, 1, xPos, clockHeight + 6, Graphics.TOP|Graphics.LEFT);

		// The label is shown for 1024 ms and hidden for the next 1024.
		if ((elapsedMillis & 1024) == 0) {
			g.drawString(replayLabel, 8, clockHeight + 6, Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
	 * Linear congruential step; the low 16 bits scaled by n give 0 to n − 1. The product fits 32
	 * unsigned bits for n up to 65536 and >>> reads it unsigned, so nextRandom(65536) yields 0 to
	 * 65535. Example: low bits 32768 and n 100 give 50.
	 */
	private int nextRandom(int n) {
		randomSeed = -1644122275 * randomSeed - 1644122275;
		return (n * (randomSeed & 0xffff)) >>> 16;
	}

	/**
	 * Sine in 16.16 with 4096 units per turn: the quadrant is i/1024, kept non-negative by adding
	 * 4096 for i ≥ -4096, and the table is mirrored or negated per quadrant. Example: sin(1024)
	 * reads sineTable[1023], near 65536.
	 */
	public static final int sin(int i) {
		int q = (i + 4096) * 4 / 4096 & 3;
		int x = i & 1023;
		switch (q) {
			case 0: return sineTable[x];
			case 1: return sineTable[1023 - x];
			case 2: return -sineTable[x];
			case 3: return -sineTable[1023 - x];
		}
		return 0;
	}

	/**
	 * Cosine as the sine a quarter turn further on.
	 */
	public static final int cos(int i) {
		return sin(i + 1024);
	}

	/**
	 * Acts on the selected item or OK for the current AppState state, moving between the level
	 * menu, rounds, progress, results and unlock screens.
	 */
	private void handleSelection() {
		switch (AppState.getState()) {
			case 16:
			case 17:
				// Item 0 opens progress; the others start level item − 1 through loading state 0.
				int level = AppState.selectedIndex;
				if (itemLocked[level]) return;
				
				releaseCommands();
				if (level == 0) {
						if (AppState.getState() == 16) {
								showProgress(1);
								return;
						}
						showProgress(4);
						return;
				}
				
				// Starting Level
				sound.stop();
				inGame = false;
				AppState.set(12, level - 1);
				resumeLevel = level - 1;
				nextScreen = 1;
				AppState.setState(19);
				gameState = -1;
				lastMenuState = 0;
				commands.add(cmdPause, softKeyMarker);
				return;
				
			// After a level result the unlock screens come first.
			case 20:
				releaseCommands();
				checkAllLevelsUnlocked();
				return;
				
			case 21:
				level = AppState.selectedIndex;
				if (itemLocked[level]) return;
				
				releaseCommands();
				// Maps positions to actions 0 Next, 1 Retry, 3 Replay, 4 progress, 5 level menu;
				// without Next the positions shift by one. Example: with Next, position 2 becomes
				// 3 and starts the replay.
				if (AppState.get(12) == 11) level++;
				if (level > 1) level++;
				
				if (level == 0) {
				    AppState.set(12, Math.min(11, AppState.get(12) + 1));
				    gameState = -1;
				    beginRound(false);
				    AppState.setState(19);
				    commands.add(cmdPause, softKeyMarker);
				    return;
				}
				
				if (level == 1) {
					beginRound(false);
					AppState.setState(19);
				    commands.add(cmdPause, softKeyMarker);
					return;
				}
				
				if (level == 3) {
				    beginRound(true);
				    AppState.setState(19);
				    commands.add(cmdPause, softKeyMarker);
				    return;
				}

				if (level == 4) {
					showProgress(2);
					return;
				}
				
				if (level == 5) {
					AppState.setState(17);
					showLevelMenu();
					return;
				}
				break;
				
			case 22:
				releaseCommands();
				clearStrings();
				showNextMenu(1);
				gameState = -1;
				return;

			case 23:
				releaseCommands();
				clearStrings();
				AppState.setState(17);
				showLevelMenu();
				return;

			// The first select shows the picture, the second moves on to the full-rating check.
			case 24:
				if (!unlockImageShown) {
					unlockAllImage = loadImage(-2147483605);
					unlockImageShown = true;
					Screen.open(1, 0, null);
					MessageBox.open(null, Resources.getString(45), 1, 0, 0, -1, -1, null);
					MessageBox.setText("");
					return;
				}
				unlockAllImage = null;
				releaseCommands();
				checkFullCompletion();
				return;

			case 25:
				if (!unlockImageShown) {
					perfectImage = loadImage(-2147483604);
					unlockImageShown = true;
					Screen.open(1, 0, null);
					MessageBox.open(null, Resources.getString(45), 1, 0, 0, -1, -1, null);
					MessageBox.setText("");
					return;
				}
				perfectImage = null;
				releaseCommands();
				nextScreen = 2;
				return;

			// After a free-play result the turn passes to the next player.
			case 26:
				releaseCommands();
				if (!replayMode) currentPlayer++;
				if (AppState.get(13) == 1) showNextMenu(2);
				else showNextMenu(3);
				return;

			case 27:
				releaseCommands();
				beginRound(false);
				AppState.setState(19);
				commands.add(cmdPause, softKeyMarker);
				return;

			case 28:
				// Item 0 starts the next player's round, or once all have played shows the ranking
				// and resets for a new game.
				level = AppState.selectedIndex;
				releaseCommands();
				if (level == 0) {
					if (AppState.get(13) == 1) currentPlayer = 0;
					else if (currentPlayer >= AppState.get(13)) {
						showResults(3);
						currentPlayer = 0;
						bestScore = 0;
						return;
					}
					beginRound(false);
					AppState.setState(19);
					commands.add(cmdPause, softKeyMarker);
					return;
				}
				if (level == 1) {
					beginRound(true);
					AppState.setState(19);
					commands.add(cmdPause, softKeyMarker);
					return;
				}
				break;

			case 30:
				releaseCommands();
				nextScreen = 3;
				return;

			// Other states go through handleState, which reroutes a pending result.
			default:
				handleState();
				break;
		}
	}

	/**
	 * Leaves the current screen: menus go to screen 2, progress returns to the next menu or level
	 * menu.
	 */
	private void handleBack() {
		releaseCommands();
		switch (AppState.getState()) {
			case 16:
			case 20:
			case 21:
			case 24:
			case 25:
				nextScreen = 2;
				return;
				
			case 17:
			case 22:
				clearStrings();
				gameState = -1;
				lastMenuState = -1;
				showNextMenu(1);
				return;
				
			case 18:
				clearStrings();
				AppState.setState(16);
				showLevelMenu();
				gameState = -1;
				return;
				
			case 23:
				clearStrings();
				AppState.setState(17);
				showLevelMenu();
				gameState = -1;
				return;
				
			case 30:
				showResults(2);
				break;

			default:
				break;
		}
	}

	/**
	 * Turns a key press into counters and flags for update(); menu screens go to Screen, intro
	 * keys skip, and in play fire, scrolling and the cheat keys are handled.
	 */
	public final void handleKeyPress(int keyCode, int gameAction) {
		if (gameState != lastMenuState) return;
		
		// Map keys
		int key = mapKey(keyCode, gameAction);
		
		if (gameState == 8) {
			// On text screens fire scrolls until the end, then selects; the two unlock screens
			// select only by command.
			if (key == 1) {
				boolean scrolls = false;
				switch (AppState.getState()) {
					case 15: case 18: case 20: case 24: case 25: case 26: case 27:
						scrolls = true;
						break;
				}
				if (scrolls && !MessageBox.isAtEnd()) {
					Screen.forwardKey(Canvas.KEY_NUM8, Canvas.DOWN);
				} else if (AppState.getState() != 24 && AppState.getState() != 25) {
					selectRequested = true;
				}
			} else {
				Screen.forwardKey(keyCode, gameAction);
			}
			return;
		}

		if (introStage == -1) {
			if (key == 1) {
				firePresses++;
				// Records the press time for the rapid-press hint.
				if (gameState == STATE_GAME || gameState == STATE_ACHIEVEMENT) {
					fireHeld = true;
					int i;
					for (i = 0; i < lastTouchTimes.length - 1; i++) {
						lastTouchTimes[i] = lastTouchTimes[i + 1];
					}
					lastTouchTimes[i] = System.currentTimeMillis();
				}
				if (gameState == 7) downPresses++;
			} else if (key == 5 && cheatUnlocked && !replayMode && !ballLaunched && AppState.get(12) != 12 && obstacles != null) {
				// With cheat mode on, pound ends the level with the objective met and fixed scores
				// totalling 30000; star ends it with the objective met and scores kept.
				ballLaunched = true;
				distanceScore = 8000;
				bonusScore = 20000;
				comboScore = 2000;
				totalScore = 30000;
				explode(0, 4, true);
			} else if (key == 4 && cheatUnlocked && !replayMode && !ballLaunched && AppState.get(12) != 12 && obstacles != null) {
				ballLaunched = true;
				explode(0, 4, true);
			} else if (key > 11 && gameState == STATE_AIMING) {
				// Cheat code entered on the number keys
				if (key - 10 == cheatSequence[cheatProgress] && AppState.get(12) != 12) {
					// Keys 12 to 19 stand for digits 2 to 9 (key − 10); digit 5 is always fire in
					// mapKey, so it never reaches the sequence. Each match renews the 3000 ms
					// window.
					cheatProgress++;
					cheatTimer = 3000;
				}
				if (cheatProgress == 10) {
					cheatUnlocked = true;
					cheatProgress = 0;
					lastMenuState = 9;
					String msg = Resources.getString(121);
					MessageBox.open(15, 30, screenWidth - 30, screenHeight - 60, 0xFF, 1, null);
					MessageBox.setText(msg);
				}
			} else if (key == 11 && cheatUnlocked && !replayMode && !ballLaunched && AppState.get(12) != 12 && distanceScore < 10000) {
				// In cheat mode the 1 key refills the tank while distance is below 10000.
				fuel = 4000;
			}
			if (key == 2) upPresses++;
			else if (key == 3) downPresses++;
		} else {
			// Any key during the intro sets introSkipped.
			introSkipped = true;
		}
	}

	public final void handleKeyRelease(int keyCode, int gameAction) {
		int key = mapKey(keyCode, gameAction);
		if (gameState == 8) return;
		// Releasing fire stops thrust on the next update.
		if (key == 1) {
			fireHeld = false;
		}
	}

	public final void handleCommand(Command cmd) {
		// Commands are ignored while loading or while a state switch is pending; select is
		// deferred to update() through selectRequested.
		if (gameState == 0 || gameState == 6) return;
		
		if (gameState != lastMenuState) return;
		
		if (cmd == cmdSelect2) handleSelection();
		if (cmd == cmdBack2) handleBack();
		if (cmd == cmdPause) nextScreen = 2;
		if (cmd == cmdBack) handleBack();
		if (cmd == cmdSelect) selectRequested = true;
		if (cmd == cmdOk) handleSelection();
		
		lastCommand = cmd;
	}

	public final void commandAction(Command c, Displayable d) {
	}

	public final int[][] getKeyMap() {
		return new int[][]{{Canvas.RIGHT, Canvas.DOWN}};
	}

	// Maps key codes and game actions to the game's own key numbers
	private int mapKey(int keyCode, int gameAction) {
		// Key numbers: 1 fire, 2 up, 3 down, 4 star, 5 pound, 10 to 19 digits; on the aiming
		// screen 2 and 8 become digits for the code entry. Key codes are checked first, so game
		// actions apply only to other keys.
		int key = -1;
		
		// Standard Keys
		if (keyCode == Canvas.KEY_NUM5) key = 1;
		else if (keyCode == Canvas.KEY_NUM2 && gameState != STATE_AIMING) key = 2;
		else if (keyCode == Canvas.KEY_NUM8 && gameState != STATE_AIMING) key = 3;
		// Numbers for cheats
		else if (keyCode == Canvas.KEY_NUM0) key = 10; // 0
		else if (keyCode == Canvas.KEY_NUM1) key = 11; // 1
		else if (keyCode == Canvas.KEY_NUM2) key = 12; // 2
		else if (keyCode == Canvas.KEY_NUM3) key = 13; // 3
		else if (keyCode == Canvas.KEY_NUM4) key = 14; // 4
		else if (keyCode == Canvas.KEY_NUM6) key = 16; // 6
		else if (keyCode == Canvas.KEY_NUM7) key = 17; // 7
		else if (keyCode == Canvas.KEY_NUM8) key = 18; // 8
		else if (keyCode == Canvas.KEY_NUM9) key = 19; // 9
		else if (keyCode == Canvas.KEY_STAR) key = 4;
		else if (keyCode == Canvas.KEY_POUND) key = 5;
		
		else if (gameAction == Canvas.FIRE) key = 1;
		else if (gameAction == Canvas.UP) key = 2;
		else if (gameAction == Canvas.DOWN) key = 3;
		
		return key;
	}

	protected final void updateScroll(int index, int now) {
		// Loads the three menu layers on first use.
		if (menuBackImage == null) {
			menuBackImage = Resources.loadImage(-2147483641);
			menuMiddleImage = Resources.loadImage(-2147483640);
			menuFrontImage = Resources.loadImage(9);
		}
		if (AppState.getState() != 19) {
			// The middle layer moves one pixel per 64 ms and the front layer one per 16 ms, each
			// wrapping after its width.
			middleScroll = now % (menuMiddleImage.getWidth() << 6);
			frontScroll = now % (menuFrontImage.getWidth() << 4);
			AppState.ready = true;
		}
	}

	protected final void drawBackground(Graphics g) {
		if (AppState.ready) {
			g.setColor(0x8E0606);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(menuBackImage, 0, screenHeight - menuMiddleImage.getHeight() - menuFrontImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
			// Each scrolling layer is drawn twice side by side so the wrap shows no gap.
			g.drawImage(menuMiddleImage, -(middleScroll >> 6), screenHeight - menuFrontImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
			g.drawImage(menuFrontImage, -(frontScroll >> 4), screenHeight, Graphics.BOTTOM|Graphics.LEFT);
			g.drawImage(menuMiddleImage, menuMiddleImage.getWidth() - (middleScroll >> 6), screenHeight - menuFrontImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
			g.drawImage(menuFrontImage, menuFrontImage.getWidth() - (frontScroll >> 4), screenHeight, Graphics.BOTTOM|Graphics.LEFT);
		}
	}

	private void drawBackgroundGradient(Graphics g) {
		// Rows of 4 pixels from (45, 4, 4) at the top to (142, 6, 6) at the bottom, the same red
		// as drawBackground's fill.
		int n = screenHeight / 4;
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < n + 1; ++i) {
			g.setColor(45 + i * 97 / n, 4 + i * 2 / n, 4 + i * 2 / n);
			g.fillRect(0, i * 4, screenWidth, 4);
		}
	}

	public final void addMarker(int x, int y) {
		// Called in level data order; markerX and markerY hold eight positions.
		markerX[markerIndex] = x;
		markerY[markerIndex] = y;
		markerIndex++;
	}

	public final void showHint(String message) {
		// Only a live flight can show a hint; it opens state 11 and starts the 1000 ms key
		// lockout.
		if (gameState != STATE_GAME || replayMode) return;
		lastMenuState = 11;
		MessageBox.open(15, 30, screenWidth - 30, screenHeight - 60, 0xFF, 1, null);
		MessageBox.setText(message);
		firePresses = 0;
		seed = System.currentTimeMillis();
	}

	public final void playLevelMusic() {
		// Music by level group: 0 to 3, 4 to 7, 8 to 11, and free play.
		int musicRes = -1;
		switch (AppState.get(12)) {
			case 0: case 1: case 2: case 3:
				musicRes = 93;
				break;
			case 4: case 5: case 6: case 7:
				musicRes = 94;
				break;
			case 8: case 9: case 10: case 11:
				musicRes = 92;
				break;
			case 12:
				musicRes = 95;
				break;
		}
		if (AppState.get(3) == 0) {
			sound.play(musicRes, -1);
		}
	}

	public final String formatValue(int format, int n, int value) {
		return "" + value;
	}

	public final void releaseCommands() {
		// Removes the menu commands; the pause command is left in place.
		commands.remove(cmdBack);
		commands.remove(cmdSelect);
		commands.remove(cmdOk);
		commands.remove(cmdBack2);
		commands.remove(cmdSelect2);
	}

	final void handleState() {
		// Re-enters the results screen's selection when a result was left pending.
		if (resultsMode == 0) return;
		
		if (resultsMode == 1) {
			AppState.setState(20);
			handleSelection();
			return;
		}
		
		if (resultsMode == 2) {
			AppState.setState(26);
			handleSelection();
		}
	}
}
