import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements Drawable, CommandListener
{

    private int actionState = 0;

    private int[] buffer = new int[8];
    private int[] carY = new int[8];

    private int eventCount = 0;
    boolean finished = false;
    private boolean paused = false;

    private int pageCursor;
    private Image backgroundImage;
    private Image backgroundImage2;
    private Image backBuffer;
    private int scrollX;
    private boolean assetsReady;
    private boolean inGame;
    private int gameState;
    private int lastMenuState;
    private int elapsedTime;
    private int timer;
    private int tapCount;
    private boolean holdingTouch;
    private Image groundImage;
    private Image crateImage;
    private Image barrelImage;
    private Image lampImage;
    private Image signImage;
    private int cameraX;
    private int cameraY;
    private Sprite player;
    private int boostTimer;
    private Sprite companion;
    private int freezeTimer = 0;
    private int bonusTimer = 0;
    private int coinsCollected = 0;
    private Sprite[] obstacles = null;
    private Image smokeImage;
    private Image holeImage;
    private Image blinkImageA;
    private Image beaconOffImage;
    private Image bridgeImage;
    private Image barrierImage;
    private Image cone1Image;
    private Image cone2Image;
    private Image finishImage;
    private Image bannerImage;
    private Image ballImage;
    private int firstIndex;
    private int lastIndex;
    private Sprite[] coins = null;
    private Image pairImage;
    private Image pillarImage;
    private int coinStartIndex;
    private int coinEndIndex;
    private int dashTimer;
    private int bonusDelay;
    private int countdown;
    private int bestX;
    private int bestY;
    private int comboScore;
    private int totalScore;
    private int levelId;
    private int comboTimer;
    private int bonusB;
    private int comboCount;
    private int bounceX;
    private int bounceVelocity;
    private int debrisCount;
    private int[] debrisX = new int[10];
    private int[] debrisY = new int[10];
    private int[] cooldowns = new int[10];
    private int nitroLeft;
    private int nitroMax;
    private boolean ballCaptured = false;

    private boolean[] carUnlocked = new boolean[6];
    private boolean[] achievements = new boolean[6];
    private boolean landed;
    private int diceFrame;
    private int jumpVelocity;
    private int jumpPhase;
    private int diceResult;
    private short[] historyX = new short[256];
    private short[] historyY = new short[256];
    private int historyCount;
    private int historyIndex;

    private int replayRound;
    private int savedSpeed;
    private int elapsedMillis;
    private int[] charWidths = new int[128];
    private int eventWriteIndex;
    private int eventReadIndex;
    private boolean demoMode;
    private boolean ballLaunched;
    private static final int[] menuIdsC = new int[]{89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100};

    private static final int[] keyCodes = new int[]
    {
        51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 32
    };

    private int carsOwned;
    private int carsBought;

    private int introPhase = -1;
    private int attemptNumber;

    private int bonusPopupScore;
    private int bonusPopupTimer;

    private long[] lastTouchTimes = new long[3];

    private Sprite[] effects = new Sprite[5];
    private int bestStreak;
    private int lastGroup = 0;

    private void loadLevel(int levelIndex, int carsBought)
    {

        obstacles = null;
        coins = null;

        this.carsBought = carsBought;

        final boolean showInfoDice = (carsOwned < 2 && carsBought == 12) || carsBought < 1;
        final boolean showInfoRows = (carsOwned < 3 && carsBought == 12) || carsBought < 2;
        final boolean showInfoGold = (carsOwned < 4 && carsBought == 12) || carsBought < 3;
        final boolean showInfoHeart = (carsOwned < 5 && carsBought == 12) || carsBought < 4;
        final boolean showInfoVel = (carsOwned < 7 && carsBought == 12) || carsBought < 6;
        final boolean showInfoSec = (carsOwned < 10 && carsBought == 12) || carsBought < 9;

        for (int i = 0; i < 8; i++)
        {
            buffer[i] = 0;
            carY[i] = 0;
        }

        eventCount = 0;
        finished = false;

        try
        {
            DataInputStream in = Resources.openStream(-2147483551);

            in.read();
            in.skip(2 * levelIndex);
            in.skip(in.readShort());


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

            lastGroup = 0xFFFF & in.readShort();
            // load obstacles
            final int rocksQty = in.read();
            final int rockRatio = in.read();
            final int smallRocksPercent = in.read();
            final int fuelsQty = in.read();

            obstacles = new Sprite[fuelsQty + rocksQty];


            for (int i = 0, xPos = 0; i < rocksQty; i++)
            {
                xPos += rockRatio;

                final boolean big = (nextRandom(100) < smallRocksPercent);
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

                    w = blinkImageA.getWidth();
                    h = blinkImageA.getHeight();
                }
                else
                {
                    yPos = 150 + nextRandom(150);
                    vx = vy = 0;
                    active = false;
                    type = 2;
                    kind = 3;

                    w = smokeImage.getWidth();
                    h = smokeImage.getHeight();
                }

                Sprite obstacle = new Sprite(type);
                obstacle.setCenter(xPos + w / 2, yPos);
                obstacle.width = w;
                obstacle.height = h;
                obstacle.vx = vx;
                obstacle.vy = vy;
                obstacle.active = active;
                obstacle.kind = kind;

                obstacles[i] = obstacle;
            }


            advanceTimer();


            // the remaining objects are inserted in order of their left edge
            for (int i = 0, index = 0, j = rocksQty; i < fuelsQty; i++)
            {

                int type = in.read();
                final int xPos = ((int) in.readShort()) << 2;
                int yPos = in.read() << 2;
                int w = 0, h = 0, vy = 0, vx = 0;

                switch (type)
                {

                    case 11:
                        w = barrierImage.getWidth();
                        h = barrierImage.getHeight();
                        vx = -512000;
                        if (this.carsBought == 4)
                        {
                            this.addEvent(xPos - w / 2, yPos);
                        }

                        if (showInfoHeart)
                        {
                            type = 0;
                        }

                        break;


                    case 15:
                        w = bridgeImage.getWidth();
                        h = bridgeImage.getHeight();
                        vy = 256000;
                        vx = -128000;
                        if (this.carsBought == 6)
                        {
                            this.addEvent(xPos, yPos);
                        }


                        if (showInfoVel)
                        {
                            type = 0;
                        }
                        break;


                    case 13:
                        w = beaconOffImage.getWidth() + 50;
                        h = beaconOffImage.getHeight();
                        vx = 256000;
                        if (this.carsBought == 2)
                        {
                            this.addEvent(xPos, yPos);
                        }

                        if (showInfoRows)
                        {
                            type = 0;
                        }

                        break;

                    case 12:
                        w = holeImage.getWidth();
                        h = holeImage.getHeight();
                        if (Settings.get(12) == 0)
                        {
                            this.addEvent(xPos, yPos - h / 3);
                        }


                        break;

                    case 14:
                        w = ballImage.getWidth();
                        h = ballImage.getHeight();
                        vy = 153600;
                        vx = 76800;
                        if (this.carsBought == 9)
                        {
                            this.addEvent(xPos, yPos);
                        }
                        if (showInfoSec)
                        {
                            type = 0;
                        }

                        break;

                    case 16:
                        w = 47;
                        h = 125;
                        yPos = 5;
                        if (this.carsBought == 3)
                        {
                            this.addEvent(xPos, 93);
                        }
                        if (showInfoGold)
                        {
                            type = 0;
                        }

                        break;

                    case 17:
                        w = 85;
                        h = 35;
                        yPos = 5;
                        if (this.carsBought == 1)
                        {
                            this.addEvent(xPos, 10);
                        }
                        if (showInfoDice)
                        {
                            type = 0;
                        }

                        break;

                    default:
                        break;

                }


                Sprite obstacle = new Sprite(type);
                obstacle.setCenter(xPos, yPos);
                obstacle.width = w;
                obstacle.height = h;
                obstacle.vx = vx;
                obstacle.vy = vy;
                obstacle.phase = nextRandom(65536);
                obstacle.kind = 4;

                while (obstacles[index] != null)
                {
                    final int x = obstacles[index].centerX() - obstacles[index].width / 2;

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

            advanceTimer();


            // load ground objects
            int yPos, w;
            int h;
            int vx;
            final int groundQty = in.read();
            coins = new Sprite[groundQty];

            for (int i = 0; i < groundQty; i++)
            {

                yPos = 5;
                w = h = vx = 0;

                int kind = 3, type;


                type = in.read();
                final int xPos = (((int) in.readShort()) << 2);


                switch (type)
                {

                    case 18:
                        w = 29;
                        h = 94;
                        kind = 4;

                        break;

                    case 27:
                    {
                        w = pairImage.getWidth();
                        h = pairImage.getHeight();

                        Sprite coin = new Sprite(type);
                        coin.setCenter(xPos - 5, 13);
                        coin.width = w;
                        coin.height = h;
                        coin.kind = 3;

                        coins[i++] = coin;

                        coin = new Sprite(type);
                        coin.setCenter(xPos - 10, 5);
                        coin.width = w;
                        coin.height = h;
                        coin.kind = 3;
                        coins[i++] = coin;
                        break;
                    }

                    case 19:
                        w = crateImage.getWidth();
                        h = crateImage.getHeight();
                        yPos = (groundImage.getHeight() - 8) * 170 >> 8;
                        kind = 2;
                        break;

                    case 23:
                        w = 106;
                        h = 70;
                        if (carsBought > 3 && carsBought < 7)
                        {
                            type = 0;
                        }

                        if (carsBought == 7)
                        {
                            this.addEvent(xPos, 10);
                        }
                        break;

                    case 24:
                        w = finishImage.getWidth();
                        h = finishImage.getHeight();
                        vx = (2000 + nextRandom(1000)) << 8;

                        if (this.carsBought == 10)
                        {
                            this.addEvent(xPos, 10);
                        }

                        if (this.carsBought < 10)
                        {
                            type = 0;
                        }


                        break;


                    case 25:
                        w = cone1Image.getWidth();
                        h = cone1Image.getHeight();

                        if (this.carsBought == 8)
                        {
                            this.addEvent(xPos, 10);
                        }

                        break;

                    case 26:
                        w = cone2Image.getWidth();
                        h = cone2Image.getHeight();
                        kind = 4;

                        if (carsBought > 7 && carsBought < 11)
                        {
                            type = 0;
                        }

                        if (carsBought == 11)
                        {
                            this.addEvent(xPos, 10);
                        }

                        break;

                    case 20:

                        w = lampImage.getWidth();
                        h = lampImage.getHeight();
                        yPos = (groundImage.getHeight() - 7) * 170 >> 8;
                        kind = 2;


                        break;


                    case 21:
                        w = barrelImage.getWidth();
                        h = barrelImage.getHeight();
                        yPos = (groundImage.getHeight() - 9) * 170 >> 8;
                        kind = 2;
                        break;

                    case 22:
                        w = signImage.getWidth();
                        h = signImage.getHeight();
                        yPos = (groundImage.getHeight() + 12) * 170 >> 8;
                        kind = 1;
                        break;

                    case 28:
                        w = pillarImage.getWidth();
                        h = pillarImage.getHeight();
                        kind = 4;
                        vx = (4000 + nextRandom(3000)) << 8;

                        if (this.carsBought == 5)
                        {
                            this.addEvent(xPos, 10);
                        }

                        if (this.carsBought == 4)
                        {
                            type = 0;
                        }
                        break;

                    default:
                        break;
                }

                Sprite coin = new Sprite(type);
                coin.setCenter(xPos, yPos);
                coin.width = w;
                coin.height = h;
                coin.state = 0;
                coin.vx = vx;
                coin.kind = kind;
                coins[i] = coin;
            }

            advanceTimer();
        }
        catch (IOException e)
        {
        }

        companion = new Sprite(13);
        companion.active = false;
        companion.width = beaconOffImage.getWidth();

        inGame = true;
    }

    private void beginRound(boolean demoMode)
    {
        this.actionState = 0;
        sound.stopAll();
        final int currentState = this.gameState;

        this.gameState = 0;
        // load resources if needed

        if (!assetsReady)
        {
            applyFlags(7);
            loadAllImages();
        }
        else
        {
            applyFlags(2);
        }

        boolean toSwap = true;

        // retry after freeing images when memory runs out
        while (toSwap)
        {
            try
            {
                final int currentLevel = 1 + ((Settings.get(12) / 4) - (Settings.get(12) / 12) * 4);
                loadLevel(currentLevel, Settings.get(12));
                toSwap = false;
            }
            catch (Throwable t)
            {
                clearFrameImages();
                System.gc();
            }
        }


        Resources.clear();
        loadLayout();


        this.gameState = currentState;

        // init the game
        this.demoMode = demoMode;

        player.state = 3;

        if (!this.demoMode && Settings.get(12) != 12)
        {


            lastMenuState = 9;

            String levelName = Resources.getString(keyCodes[Settings.get(12)]).toUpperCase() + "\\n\\n" + Resources.getString(menuIdsC[Settings.get(12)]);
            final int infoWidth = screenWidth - 30;
            final int infoHeight = screenHeight - 60;

            TextBox.open(15, 30, infoWidth, infoHeight, 255, 1, null);
            TextBox.setText(levelName);

        }
        else if (!this.demoMode)
        {


            lastMenuState = 9;

            final String[] difficulty =
            {
                String.valueOf(attemptNumber + 1)
            };
            String levelName = Resources.getString(50).toUpperCase() + "\\n\\n" + Resources.format(109, difficulty);
            final int infoWidth = screenWidth - 30;
            final int infoHeight = screenHeight - 60;

            TextBox.open(15, 30, infoWidth, infoHeight, 255, 1, null);
            TextBox.setText(levelName);
        }


        elapsedTime = 0;
        countdown = 4000; // start delay and during game
        firstIndex = 0;
        lastIndex = 0;
        coinStartIndex = 0;
        coinEndIndex = 0;

        lastGroup = (int) System.currentTimeMillis();


        bounceX = 1024 + nextRandom(63488);
        bounceVelocity = (nextRandom(2) == 0) ? 20 : -20;
        ballCaptured = false;
        boostTimer = 0;
        freezeTimer = 0;
        bonusTimer = 0;
        comboTimer = 0;
        bonusB = 0;
        comboCount = 0;
        coinsCollected = 0;
        bonusPopupTimer = 0;

        debrisCount = 0;


        eventCount = 0;

        for (int i = 0; i < 10; i++)
        {
            cooldowns[i] = 0;
        }

        nitroLeft = 0;
        nitroMax = 0;


        cameraX = 0;

        cameraY = 0;

        ballLaunched = false;

        if (this.demoMode)
        {

            bounceX = savedSpeed;


            elapsedMillis = 0;
            historyIndex = replayRound & 0xFF;
            levelId = (replayRound - 1) * 256;

            historyCount = 0;

            int bestRound = -1;
            int bestTime = 0;

            // find the earliest recorded event after the replay start
            for (int i = eventReadIndex, r; i < eventReadIndex + 128 && (r = charWidths[i & 127]) != 0; i += (2 + getEventLength(charWidths[(i + 1) & 127])))
            {
                if (r <= levelId)
                {
                    continue;
                }

                if (bestRound == -1 || r < bestTime)
                {
                    bestRound = i;
                    bestTime = r;
                }
            }

            eventWriteIndex = bestRound;

            prepareRound();
            introPhase = 2;

            if (Settings.get(3) == 0)
            {
                sound.playMusic(89, -1);
            }

        }
        else
        {
            bestX = 0;
            bestY = 0;
            comboScore = 0;
            totalScore = 0;
            player.ax = 0;
            player.ay = 0;
            player.vx = 0;
            player.vy = 0;
            Settings.set(6, 0);
            introPhase = 2;
            onRoundStart();

        }


        bestStreak = 0;
        elapsedTime = 0;
        timer = 0;
        tapCount = 0;
        holdingTouch = false;


        for (int i = 0; i < 5; i++)
        {
            effects[i].active = false;
        }

    }

    private void prepareRound()
    {
        player.state = 2;
        lastMenuState = 3;

        final int bounceAngle = bounceX * 4096 / 262144;
        final int initialVelocity = 2400000;
        final int vx = (int) (((long) cos(bounceAngle) * initialVelocity) / 65536L);
        final int vy = (int) (((long) sin(bounceAngle) * initialVelocity) / 65536L);

        player.vx = vx;
        player.vy = vy;

        savedSpeed = bounceX;


        if (!demoMode)
        {


            levelId = 0;
            historyCount = 0;
            eventWriteIndex = 0;
            eventReadIndex = 0;

            historyIndex = 0;
            replayRound = 1;

            // the history starts with the position one step back along the launch, then the current one
            final int oldX = player.centerX(), oldY = player.centerY();
            player.vx = -vx;
            player.vy = -vy;

            player.kick(256, 0);

            historyX[historyIndex] = (short) player.centerX();
            historyY[historyIndex] = (short) player.centerY();

            player.setCenter(oldX, oldY);
            player.vx = vx;
            player.vy = vy;

            historyIndex++;

            historyX[historyIndex] = (short) oldX;
            historyY[historyIndex] = (short) oldY;

            historyIndex++;

            if (Settings.get(3) == 0)
            {
                sound.playEffect(-1, 1);
            }

        }

        bestStreak = 0;

        holdingTouch = false;
        nitroLeft = 5;
        nitroMax = 0;

        for (int k = 0; k < lastTouchTimes.length; k++)
        {
            lastTouchTimes[k] = 0;
        }

    }

    private void startJump(final int diceFrame, final int diceResult)
    {
        lastMenuState = 4;

        if (!this.demoMode)
        {
            this.diceFrame = diceFrame;
            jumpVelocity = -300 - 500 * (comboCount - 1);
            jumpPhase = 0;
            landed = false;
            bonusPopupTimer = 0;
        }
        else
        {
            jumpPhase = 1;
            jumpVelocity = 300;
        }

        this.diceResult = diceResult;

        if (Settings.get(12) != 12)
        {

            carUnlocked[diceFrame] = true;
            achievements[diceFrame] = true;

        }
    }

    private void resetLives()
    {
        debrisCount = 3;
        nitroLeft = 5;
        nitroMax = 0;
    }

    private void explode(int bonusScore, int newState, boolean instant)
    {
        if (this.gameState == 3)
        {
            dashTimer = 4000;
            player.phase = 0;
            bonusDelay = 400;
        }

        lastMenuState = 5;
        player.state = newState;

        if (bonusScore > 0)
        {
            comboScore += bonusScore * comboCount;
            bonusPopupScore = bonusScore;
            bonusPopupTimer = 1000;
        }

        if (instant)
        {
            player.vx = 0;
            player.vy = 0;
            player.ax = 0;
            player.ay = 0;
        }

        // record the explosion in the event log
        if (!this.demoMode && (instant || this.gameState != 5))
        {
            captureState();

            charWidths[eventWriteIndex++ & 127] = levelId;
            charWidths[eventWriteIndex++ & 127] = 1;
            charWidths[eventWriteIndex++ & 127] = player.state;
            charWidths[eventWriteIndex++ & 127] = player.x;
            charWidths[eventWriteIndex++ & 127] = player.y;
            charWidths[eventWriteIndex++ & 127] = player.vx;
            charWidths[eventWriteIndex++ & 127] = player.vy;
            charWidths[eventWriteIndex++ & 127] = player.ax;
            charWidths[eventWriteIndex++ & 127] = player.ay;
            charWidths[eventWriteIndex & 127] = 0;
        }

        for (int n = 0; n < 10; n++)
        {
            cooldowns[n] = 0;
        }


        nitroLeft = 0;

        for (int n = 0; n < 10; n++)
        {
            debrisX[n] = player.leftX() + player.width + nextRandom(31) - 15;
            debrisY[n] = (player.topY() - 5 + nextRandom(10)) << 10;
            cooldowns[n] = 1000 + 1000 * n / 20;
        }
        debrisCount = 3;
        // 5 effect sprites fly off from the crash
        for (int n = 0; n < 5; n++)
        {
            effects[n].active = true;
            effects[n].phase = nextRandom(1000) / 2;
            effects[n].x = player.x;
            effects[n].y = player.y;

            effects[n].vx = player.vx + ((nextRandom(6001) - 3000) << 8);
            effects[n].vy = ((nextRandom(2001) + 2000)) << 8;

            effects[n].ay = -600;
        }
        holdingTouch = false;

    }

}
