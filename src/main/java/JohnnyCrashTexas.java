import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements Drawable, CommandListener {
    private static final int INTRO_DELAY_MS = 2000;
    private static final int INTRO_TITLE_MS = 4000;
    private int actionState = 0;
    private int difficulty;
    private int bonusCount = 0;
    private int bonusTimer2;
    private int[] comboSequence = {8, 3, 9, 2, 7, 2, 7, 2, 7, 4};
    boolean cheatUnlocked = false;
    private int[] buffer = new int[8];
    private int[] carY = new int[8];
    private int eventCount = 0;
    boolean finished = false;
    private int introStage = -1;
    private int introDeadline;
    private boolean paused = false;
    private int pageCursor;
    private Image splashImage;
    private Image backgroundImage;
    private Image bgImage;
    private Image backgroundImage2;
    private Image backBuffer;
    private int scrollX;
    private int scrollY;
    private int cameraVelocity;
    private int nextScreen = 0;
    private Command backCommand = null;
    private Image cursorImage = null;
    private Command backCommand2;
    private Command cmdNext;
    private Command cmdOk;
    private Command cmdHelp;
    private Command backCommand3;
    private boolean assetsReady;
    private boolean inGame;
    private int gameState;
    private int lastMenuState;
    private int elapsedTime;
    private int timer;
    private int countdown;
    private boolean holdingTouch;
    int bgBaseY;
    int bgOffsetY;
    int bgSkyY;
    int cloudY;
    int hillY;
    int bgRowY;
    int bgScroll;
    private Image helmetImage;
    private Image iconImage;
    private Image cabinImage;
    private Image carBodyImage;
    private Image groundImage;
    private Image dashImage;
    private Image crateImage;
    private Image barrelImage;
    private Image lampImage;
    private Image signImage;
    private int cameraX;
    private int cameraY;
    private Sprite player;
    private Image[] carFramesDark = new Image[7];
    private Image[] carFrames = new Image[7];
    private Image titleImage;
    private Image crashImage;
    private Image roadImage;
    private Image bangImage;
    private int boostTimer;
    private int boostTimer2 = 0;
    private Sprite companion;
    private int freezeTimer = 0;
    private int bonusTimer = 0;
    private int coinsCollected = 0;
    private static final int[] levelSpeeds = {2, 9, 9, 11, 11, 11, 2};
    private static final int[] levelOffsets = {-13, -7, -3, -1, 3, 8, 11};
    private Sprite[] obstacles = null;
    private Image explosionImage;
    private Image smokeImage;
    private Image holeImage;
    private Image blinkImageA;
    private Image blinkImageB;
    private Image fuelImage;
    private Image beaconOnImage;
    private Image beaconOffImage;
    private Image beaconDimImage;
    private Image bridgeImage;
    private Image lampOnImage;
    private Image barrierImage;
    private Image cone1Image;
    private Image cone2Image;
    private Image doorOpenImage;
    private Image finishImage;
    private Image bannerImage;
    private Image bannerImage2;
    private Image ballImage;
    private Image arrowImage;
    private Image headImage;
    private Image handImage;
    private int firstIndex;
    private int lastIndex;
    private Sprite[] coins = null;
    private Image pairImage;
    private Image tileImage;
    private int coinStartIndex;
    private int coinEndIndex;
    private int dashTimer;
    private int bonusDelay;
    private static int[] sineTable = new int[1024];
    private int barFill;
    private int bestX;
    private int bestY;
    private int comboScore;
    private int totalScore;
    private int levelId;
    private int comboTimer;
    private int bonusAmount;
    private int comboCount;
    private int bounceX;
    private int bounceVelocity;
    private Image bannerImage3;
    private Image pitImage;
    private Image bulbImage;
    private Image mudImage;
    private Image dustPuffImage;
    private Image gateImage;
    private int debrisCount;
    private int[] debrisX = new int[10];
    private int[] debrisY = new int[10];
    private int[] cooldowns = new int[10];
    private int nitroLeft;
    private int nitroMax;
    private boolean ballCaptured = false;
    private int brakeForce;
    private int captureY;
    private int captureTime;
    private boolean crashed;
    private Image imgDiceSheet;
    private static final int[] menuLabelIds = {72, 73, 74, 75, 76, 77};
    private String[][] helpLines;
    private String[][] pageLabels = new String[6][];
    private String[] defaultLabel;
    private boolean[] carUnlocked = new boolean[6];
    private boolean[] achievements = new boolean[6];
    private String footerText;
    private int pageIndex;
    private int currentLap;
    private boolean canScrollDown;
    private boolean canScrollUp;
    private int[] groupEnds = new int[6];
    private int[] bestLapTimes = new int[6];
    private int pageCount;
    private final int contentHeight = JohnnyCrashTexas.screenHeight - 54;
    private Image imgArrow;
    private Image barBackground;
    private Image barForeground;
    private boolean landed;
    private int diceFrame;
    private int jumpVelocity;
    private int jumpPhase;
    private int diceResult;
    private Image[] digitImages = new Image[10];
    private Image colonImage;
    private Image effectImage;
    private static final int[][] catmullRomMatrix = {{2, -2, 1, 1}, {-3, 3, -2, -1}, {0, 0, 1, 0}, {1, 0, 0, 0}};
    private long[] keyHeldA = new long[4];
    private long[] keyHeldB = new long[4];
    private long[] keyHeldC = new long[4];
    private long[] keyHeldD = new long[4];
    private long[] keyPressedE = new long[4];
    private long[] keyReleasedF = new long[4];
    private long[] keyRepeatG = new long[4];
    private short[] historyX = new short[256];
    private short[] historyY = new short[256];
    private int historyCount;
    private int historyIndex;
    private int replayRound;
    private int savedSpeed;
    private int elapsedMillis;
    private String hintText;
    private Font fontBody;
    private Font fontLabel;
    private String[] titleLines;
    private String[][] introLines;
    private int[] charWidths = new int[128];
    private int eventWriteIndex;
    private int eventReadIndex;
    private boolean demoMode;
    private int animTick;
    private int flagBits;
    private boolean[] optionEnabled;
    private boolean ballLaunched;
    private boolean carFlagA = false;
    private boolean carFlagB = false;
    private static final int[] labelIds = {81, 82, 83, 84, 85, 86};
    private static final int[] menuIdsB = {141, 142, 143, 144, 145, 146};
    private static final int[] menuIdsC = {89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100};
    private static final int[] keyCodes = {51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 32};
    private static final int[] levelScoreThresholds = {3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000,
            13000, 14000, 20000};
    private static final int[] levelScoreWeights = {2, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 1};
    private int[] bestScores = new int[12];
    private int carsOwned;
    private int carsBought;
    private int introPhase = -1;
    private int attemptNumber;
    private int[] roundScores = new int[4];
    private int bestScore;
    private int bestRound;
    private int bonusPopupScore;
    private int bonusPopupTimer;
    private long[] lastTouchTimes = new long[3];
    private long seed;
    private Sprite[] effects = new Sprite[5];
    private Image[] levelIcons = new Image[4];
    private Image currentIcon;
    private boolean dirty;
    private Image helpImage;
    private Image creditsImage;
    private boolean resourcesReleased = false;
    private int bestStreak;
    private int pendingDelta = 0;
    private boolean commandSet;
    private String digitChars = "0123456789:";
    private int lastGroup = 0;
    private boolean exitRequested = false;
    private Command exitMenuCommand;

    public JohnnyCrashTexas() {
        player = new Sprite(1);
        player.width = 15;
        player.height = 15;
        int sinValue = 0;
        int cosValue = 65536;
        int spare = 0;
        // Build the sine table in 16.16 fixed point by incremental rotation
        for (int step = 0; step < 1024; step++) {
            sineTable[step] = sinValue;
            cosValue -= sinValue * 100 >> 16;
            sinValue += cosValue * 100 >> 16;
        }
        gameState = -1;
        lastMenuState = -1;
        fontBody = Font.getFont(0, 0, 8);
        fontLabel = Font.getFont(0, 1, 16);
        Storage.setDefault(6, 1);
        hintText = Resources.getString(101);
        for (int step = 0; step < 5; step++) {
            effects[step] = new Sprite(31);
        }
        bonusCount = 0;
        bonusTimer2 = 0;
        cheatUnlocked = false;
    }

    protected final void onEnter() {
        Util.setMode(0);
        introPhase = 3;
        sound.stop();
    }

    protected final void onLeave() {
        introPhase = -1;
        sound.stop();
        if (gameState != 8 && gameState != 7) {
            handleCommand(backCommand);
        }
    }

    private void resetProgress() {
        for (int i = 0; i < 12; i++) {
            bestScores[i] = 0;
        }
        carsOwned = 0;
        for (int i = 0; i < 6; i++) {
            carUnlocked[i] = false;
        }
        carFlagA = false;
        carFlagB = false;
        cheatUnlocked = false;
        saveRecords();
        Storage.setSetting(7, 1);
        Storage.setDefault(6, 1);
    }

    protected final void loadRecords() {
        try {
            DataInputStream stream;
            int read = (stream = Storage.openInput("Car")).read();
            for (int i = 0; i < 12; i++) {
                bestScores[i] = stream.read();
            }
            carsOwned = stream.read();
            carFlagA = stream.read() == 1;
            carFlagB = stream.read() == 1;
            Storage.closeStream();
            for (int i = 0; i < 6; i++) {
                carUnlocked[i] = (read & 1 << i) > 0;
            }
            Storage.setSetting(7, 0);
        } catch (Exception ex) {
            Storage.setSetting(7, 1);
            for (int i = 0; i < 12; i++) {
                bestScores[i] = 0;
            }
            carsOwned = 0;
            for (int i = 0; i < 6; i++) {
                carUnlocked[i] = false;
            }
            carFlagA = false;
            carFlagB = false;
        }
        try {
            DataInputStream stream;
            int read = (stream = Storage.openInput("Gen")).read();
            Storage.closeStream();
            for (int i = 0; i < 6; i++) {
                achievements[i] = (read & 1 << i) > 0;
            }
        } catch (Exception ex) {
            for (int i = 0; i < 6; i++) {
                achievements[i] = false;
            }
        }
    }

    protected final void saveRecords() {
        if (!cheatUnlocked) {
            try {
                if (Storage.getSetting(7) == 0) {
                    int flags = 0;
                    for (int i = 0; i < 6; i++) {
                        flags |= (carUnlocked[i] ? 1 : 0) << i;
                    }
                    DataOutputStream stream;
                    (stream = Storage.openOutput("Car")).write(flags);
                    for (int i = 0; i < 12; i++) {
                        stream.write(bestScores[i]);
                    }
                    stream.write(carsOwned);
                    stream.write(carFlagA ? 1 : 0);
                    stream.write(carFlagB ? 1 : 0);
                    Storage.closeStream();
                    DataOutputStream stream1 = Storage.openOutput("Gen");
                    int achievementBits = 0;
                    for (int j = 0; j < 6; j++) {
                        achievementBits |= (achievements[j] ? 1 : 0) << j;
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
        backgroundImage = Resources.loadImage(-2147483643);
        Resources.release();
    }

    protected final void unloadImages() {
        splashImage = null;
        backgroundImage = null;
    }

    protected final boolean updateIntro(int tick, int now) {
        if (introStage == -1) {
            introDeadline = now + INTRO_DELAY_MS;
            introStage = 0;
        }
        if (introStage == 0 && (introDeadline < now || paused)) {
            introDeadline = now + INTRO_TITLE_MS;
            titleLines = Util.wrapText(
                    Resources.getString(64), screenWidth - 30, fontLabel);
            int top = screenHeight - 45 - fontLabel.getHeight() * titleLines.length;
            introLines = Util.paginate(
                    Resources.getString(65), top, screenWidth - 30, fontBody);
            pageCursor = 0;
            introStage = 1;
            paused = false;
        }
        if (introStage == 1 && (introDeadline < now || paused)) {
            introDeadline = now + 5000;
            pageCursor++;
            if (pageCursor >= introLines.length) {
                introStage = 2;
                if (Storage.getSetting(3) == 0) {
                    sound.play(89, -1);
                    introPhase = 0;
                }
            }
            paused = false;
        }
        if (introStage == 2) {
            if (backgroundImage == null) {
                introStage = -1;
                paused = false;
                return false;
            }
            if (introDeadline < now || paused) {
                introStage = -1;
                paused = false;
                return false;
            }
        }
        return true;
    }

    protected final void paintIntro(Graphics graphics) {
        if (introStage == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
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
                graphics.drawString(titleLines[row], screenWidth / 2, y, 17);
                y += fontLabel.getHeight();
            }
            y += 15;
            graphics.setColor(16777215);
            graphics.setFont(fontBody);
            for (int col = 0; col < introLines[pageCursor].length; col++) {
                graphics.drawString(introLines[pageCursor][col], screenWidth / 2, y, 17);
                y += fontBody.getHeight();
            }
        }
        if (introStage == 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(4064256);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
            }
        }
    }

    private void advanceTimer() {
        if (gameState == 0 || gameState == 6) {
            animTick++;
            refreshScreen();
        }
    }

    private Image loadImage(int id) {
        Image image;
        return image = Resources.loadImage(id);
    }

    private void ensureOverlayImage() {
        if (imgDiceSheet == null) {
            imgDiceSheet = loadImage(-2147483599);
        }
    }

    private void clearStrings() {
        for (int i = 0; i < 6; i++) {
            pageLabels[i] = null;
        }
        defaultLabel = null;
        footerText = null;
        helpLines = (String[][]) null;
    }

    private void releaseResources() {
        if (resourcesReleased) {
            return;
        }
        Resources.release();
        resourcesReleased = true;
    }

    // Counts the loading steps still to be done for the requested resource groups
    private void applyFlags(int flags) {
        flagBits = 0;
        if ((flags & 1) > 0 && !assetsReady) {
            flagBits += 8;
        }
        if ((flags & 4) > 0 && imgDiceSheet == null) {
            flagBits += 0;
        }
        if ((flags & 2) > 0) {
            flagBits += 3;
        }
        animTick = 0;
        refreshScreen();
    }

    private void loadFrameImages() {
        for (int i = 0; i < 7; i++) {
            carFramesDark[i] = loadImage(26 + i);
            carFrames[i] = loadImage(33 + i);
        }
    }

    private void loadAllImages() {
        if (carBodyImage == null) {
            roadImage = loadImage(41);
            bangImage = loadImage(42);
            dashImage = loadImage(-2147483631);
            smokeImage = loadImage(-2147483638);
            holeImage = loadImage(-2147483637);
            carBodyImage = loadImage(-2147483633);
            groundImage = loadImage(-2147483632);
            advanceTimer();
            crashImage = loadImage(40);
            headImage = loadImage(72);
            handImage = loadImage(73);
            arrowImage = loadImage(68);
            pairImage = loadImage(74);
            tileImage = loadImage(-2147483573);
            cone1Image = loadImage(-2147483577);
            cone2Image = loadImage(-2147483579);
            bridgeImage = loadImage(-2147483572);
            pitImage = loadImage(83);
            bulbImage = loadImage(84);
            mudImage = loadImage(86);
            dustPuffImage = loadImage(87);
            barrierImage = loadImage(-2147483570);
            advanceTimer();
            bannerImage2 = loadImage(-2147483567);
            ballImage = loadImage(-2147483566);
            blinkImageA = loadImage(-2147483583);
            blinkImageB = loadImage(-2147483582);
            beaconOffImage = loadImage(-2147483585);
            beaconDimImage = loadImage(-2147483584);
            finishImage = loadImage(-2147483569);
            bannerImage = loadImage(-2147483568);
            advanceTimer();
        } else {
            advanceTimer();
            advanceTimer();
            advanceTimer();
        }
        for (int i = 0; i < 10; i++) {
            digitImages[i] = loadImage(50 + i);
        }
        bannerImage3 = loadImage(61);
        colonImage = loadImage(60);
        advanceTimer();
        ensureOverlayImage();
        advanceTimer();
        loadFrameImages();
        advanceTimer();
        gateImage = loadImage(88);
        fuelImage = loadImage(-2147483581);
        beaconOnImage = loadImage(-2147483586);
        lampOnImage = loadImage(-2147483571);
        doorOpenImage = loadImage(-2147483578);
        effectImage = loadImage(25);
        barBackground = loadImage(23);
        barForeground = loadImage(24);
        advanceTimer();
        levelIcons[0] = loadImage(45);
        levelIcons[1] = loadImage(46);
        levelIcons[2] = loadImage(47);
        levelIcons[3] = loadImage(48);
        explosionImage = loadImage(-2147483626);
        signImage = loadImage(-2147483630);
        crateImage = loadImage(-2147483627);
        barrelImage = loadImage(-2147483629);
        lampImage = loadImage(-2147483628);
        advanceTimer();
        assetsReady = true;
        Resources.release();
    }

    private void clearFrameImages() {
        for (int i = 0; i < 7; i++) {
            carFramesDark[i] = null;
            carFrames[i] = null;
        }
    }

}
