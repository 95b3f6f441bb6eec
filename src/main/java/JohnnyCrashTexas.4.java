import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements Drawable, CommandListener
{
    // =========================================================================
    // CONSTANTS
    // =========================================================================

    // Game states
    private static final int STATE_PERSONAL_CARD = 1;
    private static final int STATE_GAME = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_LEVEL_COMPLETE = 5;

    // Hermite basis matrix used to interpolate the recorded replay path
    private static final int[][] catmullRomMatrix = {{2, -2, 1, 1}, {-3, 3, -2, -1}, {0, 0, 1, 0}, {1, 0, 0, 0}};

    // Target score per level
    private static final int[] LEVEL_TARGET_SCORES = 
    {
        3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000, 13000, 14000, 20000
    };

    // Maximum rating per level
    private static final int[] SCRATCH_LEVELS = { 2, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 1 };

    // =========================================================================
    // FIELDS
    // =========================================================================

    // Timing
    private int dt;

    private int bonusCount = 0;
    private int bonusTimer2;
    boolean cheatUnlocked = false;
    boolean started = false;
    private boolean paused = false;

    // Graphics
    private Image backgroundImage;
    private Image overlayImage;
    private int counter;

    // Camera
    private int cameraVelocity;

    // Game state
    private int state;
    private int lastMenuState;
    private int elapsedTime;
    private int animFrame;
    private Image bannerImage;

    private int cameraX;
    private int cameraY;

    // Player
    private Sprite player;

    // Boost
    private int boostTimer;
    private int boostTimer2 = 0;
    private Sprite companion;
    private int freezeTimer = 0;
    private int bonusTimer = 0;
    private int coinsCollected = 0;

    // Obstacles and the visible index range
    private Sprite[] obstacles = null;
    private int firstIndex;
    private int lastIndex;

    // Coins and the visible index range
    private Sprite[] coins = null;
    private int coinStartIndex;
    private int coinEndIndex;

    private int dashTimer;
    private int bonusDelay;
    private int barFill;

    // Score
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

    // Debris particles
    private int[] debrisX = new int[10];
    private int[] debrisY = new int[10];
    private int[] cooldowns = new int[10];
    private int nitroLeft;
    private int nitroMax;

    // Ball capture
    private boolean ballCaptured = false;
    private int brakeForce;
    private int captureY;
    private int captureTime;
    private boolean crashed;

    private boolean[] achievements = new boolean[6];

    // Replay interpolation temporaries
    private long[] yA = new long[4];
    private long[] yB = new long[4];
    private long[] yC = new long[4];
    private long[] yD = new long[4];
    private long[] yE = new long[4];
    private long[] yF = new long[4];
    private long[] yG = new long[4];

    // Recorded player path, one sample every 256 ms
    private short[] replayX = new short[256];
    private short[] replayY = new short[256];
    private int historyCount;
    private int historyIndex;
    private int replayRound;
    private int elapsedMillis;

    // Timed events: time, event id, then the event's arguments
    private int[] eventQueue = new int[128];
    private int eventWriteIndex;

    private boolean demoMode;
    private boolean ballLaunched;

    private int[] bestScores = new int[12];
    private int carsOwned;
    private int introPhase = -1;
    private int bonusPopupScore;
    private int bonusPopupTimer;
    private long[] lastTouchTimes = new long[3];
    private Sprite[] effects = new Sprite[5];
    private Image[] levelIcons = new Image[4];
    private Image currentIcon;
    private boolean newUnlock;

    // =========================================================================
    // UPDATE - Main game update
    // =========================================================================

    private void updateGame(int dt, int mode)
    {
        try
        {
        this.dt = dt;

        if (demoMode && state != STATE_PAUSED)
        {
            elapsedMillis += dt;
        }

        if (state == STATE_GAME)
        {
            levelId += dt;
        }

        // Update player physics
        player.update(dt, 0);

        if (demoMode)
        {
            if (state == STATE_GAME)
            {
                historyCount += dt;
                if (historyCount >= 256)
                {
                    historyCount -= 256;
                    historyIndex++;
                }

                yB[3] = 1;
                yB[2] = yB[3] * historyCount;
                yB[1] = yB[2] * historyCount;
                yB[0] = yB[1] * historyCount;

                yC[3] = 0;
                yC[2] = 1;
                yC[1] = 2 * historyCount;
                yC[0] = 3 * historyCount * historyCount;

                yD[3] = 0;
                yD[2] = 0;
                yD[1] = 2;
                yD[0] = 6 * historyCount;

                yB[0] >>= 8;
                yC[0] >>= 8;
                yD[0] >>= 8;
                yB[1] <<= 0;
                yC[1] <<= 0;
                yD[1] <<= 0;
                yB[2] <<= 8;
                yC[2] <<= 8;
                yD[2] <<= 8;
                yB[3] <<= 16;
                yC[3] <<= 16;
                yD[3] <<= 16;

                for (int col = 0; col < 4; col++)
                {
                    yE[col] = yB[0] * catmullRomMatrix[0][col] + yB[1] * catmullRomMatrix[1][col]
                            + yB[2] * catmullRomMatrix[2][col] + yB[3] * catmullRomMatrix[3][col];
                    yF[col] = yC[0] * catmullRomMatrix[0][col] + yC[1] * catmullRomMatrix[1][col]
                            + yC[2] * catmullRomMatrix[2][col] + yC[3] * catmullRomMatrix[3][col];
                    yG[col] = yD[0] * catmullRomMatrix[0][col] + yD[1] * catmullRomMatrix[1][col]
                            + yD[2] * catmullRomMatrix[2][col] + yD[3] * catmullRomMatrix[3][col];
                }

                short appAxis0 = replayX[historyIndex & 0xFF];
                short appAxis1 = replayY[historyIndex & 0xFF];
                short appAxis2 = replayX[(historyIndex + 1) & 0xFF];
                short appAxis3 = replayY[(historyIndex + 1) & 0xFF];
                short appAxis4 = 0;
                short appAxis5 = 0;

                if (historyIndex > 0)
                {
                    appAxis4 = replayX[(historyIndex - 1) & 0xFF];
                    appAxis5 = replayY[(historyIndex - 1) & 0xFF];
                }

                short appAxis6 = replayX[(historyIndex + 2) & 0xFF];
                short appAxis7 = replayY[(historyIndex + 2) & 0xFF];

                yA[0] = appAxis0;
                yA[1] = appAxis2;
                yA[2] = (appAxis2 - appAxis4) >> 1;
                yA[3] = (appAxis6 - appAxis0) >> 1;
                int replayPosX = (int)((yA[0] * yE[0] + yA[1] * yE[1]
                            + yA[2] * yE[2] + yA[3] * yE[3]) >> 16);
                int replayVelX = (int)(yA[0] * yF[0] + yA[1] * yF[1]
                            + yA[2] * yF[2] + yA[3] * yF[3]);

                yA[0] = appAxis1;
                yA[1] = appAxis3;
                yA[2] = (appAxis3 - appAxis5) >> 1;
                yA[3] = (appAxis7 - appAxis1) >> 1;
                int replayPosY = (int)((yA[0] * yE[0] + yA[1] * yE[1]
                            + yA[2] * yE[2] + yA[3] * yE[3]) >> 16);
                int replayVelY = (int)(yA[0] * yF[0] + yA[1] * yF[1]
                            + yA[2] * yF[2] + yA[3] * yF[3]);
                int replayAccelY = (int)(yA[0] * yG[0] + yA[1] * yG[1]
                            + yA[2] * yG[2] + yA[3] * yG[3]);

                player.setPosition(replayPosX, replayPosY);
                player.velX = replayVelX >> 7;
                player.velY = replayVelY >> 7;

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
            int eventTime;
            if ((eventTime = eventQueue[eventWriteIndex & 0x7F]) != 0 && levelId >= eventTime)
            {
                eventWriteIndex++;
                switch (eventQueue[eventWriteIndex++ & 0x7F])
                {
                    case 1:
                    {
                        int newState = eventQueue[eventWriteIndex++ & 0x7F];
                        int newPosX = eventQueue[eventWriteIndex++ & 0x7F];
                        int newPosY = eventQueue[eventWriteIndex++ & 0x7F];
                        int newVelX = eventQueue[eventWriteIndex++ & 0x7F];
                        int newVelY = eventQueue[eventWriteIndex++ & 0x7F];
                        int newAccelX = eventQueue[eventWriteIndex++ & 0x7F];
                        int newAccelY = eventQueue[eventWriteIndex++ & 0x7F];

                        player.state = newState;
                        player.posX = newPosX;
                        player.posY = newPosY;
                        player.velX = newVelX;
                        player.velY = newVelY;
                        player.accelX = newAccelX;
                        player.accelY = newAccelY;

                        player.time = 0;
                        lastMenuState = 5;
                        dashTimer = 4000;
                        break;
                    }

                    case 2:
                    {
                        int index = eventQueue[eventWriteIndex++ & 0x7F];
                        Sprite coin = coins[index];
                        coin.active = false;

                        resetLives();
                        player.state = 5;
                        break;
                    }

                    case 3:
                    {
                        int index = eventQueue[eventWriteIndex++ & 0x7F];
                        Sprite coin = coins[index];
                        coin.active = false;

                        resetLives();
                        player.state = 7;
                        break;
                    }

                    case 4:
                    {
                        int index = eventQueue[eventWriteIndex++ & 0x7F];
                        Sprite coin = coins[index];
                        coin.velX = 0;
                        coin.active = false;
                        player.setCenter(coin.getCenterX() - coin.width / 6, coin.getCenterY() + (3 * coin.height) / 4);
                        player.state = 4;
                        break;
                    }

                    case 5:
                    {
                        int index = eventQueue[eventWriteIndex++ & 0x7F];
                        Sprite coin = coins[index];
                        coin.velX = eventQueue[eventWriteIndex++ & 0x7F];
                        coin.velY = eventQueue[eventWriteIndex++ & 0x7F];
                        coin.accelY = -1200;
                        coin.active = false;
                        player.velX /= 2;
                        player.setCenter(player.getCenterX(), 10);
                        player.velY = 0;
                        player.accelY = 0;
                        player.state = 4;
                        break;
                    }

                    case 6:
                    {
                        int index = eventQueue[eventWriteIndex++ & 0x7F];
                        Sprite obstacle = obstacles[index];
                        obstacle.active = false;

                        resetLives();

                        obstacle.velX = -128000;
                        obstacle.velY = -1536000;
                        player.velX += 200000;
                        startJump(3, 0);
                        break;
                    }

                    case 7:
                        resetLives();
                        coinsCollected = 1600;
                        break;

                    case 8:
                    {
                        int index = eventQueue[eventWriteIndex++ & 0x7F];
                        Sprite obstacle = obstacles[index];
                        obstacle.active = false;
                        obstacle.accelY = -1200;

                        boostTimer2 = 1500;
                        companion.active = true;
                        resetLives();
                        startJump(1, 0);
                        break;
                    }

                    case 9:
                    {
                        int index = eventQueue[eventWriteIndex++ & 0x7F];
                        Sprite obstacle = obstacles[index];
                        obstacle.active = false;

                        resetLives();
                        startJump(5, 0);

                        obstacle.velY = (obstacle.velY * 3) / 2;
                        obstacle.velX /= 2;
                        player.time = 0;
                        break;
                    }

                    case 10:
                        boostTimer = 3000;

                        resetLives();
                        startJump(4, 0);
                        break;

                    case 11:
                    {
                        int index = eventQueue[eventWriteIndex++ & 0x7F];
                        Sprite obstacle = obstacles[index];
                        obstacle.active = false;
                        resetLives();

                        player.state = 6;
                        break;
                    }

                    case 12:
                    {
                        int index = eventQueue[eventWriteIndex++ & 0x7F];
                        Sprite obstacle = obstacles[index];
                        obstacle.active = false;

                        obstacle.velX = 1000000;
                        obstacle.accelY = -685;
                        player.velX += 100000;
                        break;
                    }

                    case 13:
                    {
                        int index = eventQueue[eventWriteIndex++ & 0x7F];
                        Sprite coin = coins[index];
                        coin.active = false;

                        resetLives();
                        player.state = 6;
                        break;
                    }

                    case 14:
                    {
                        int index = eventQueue[eventWriteIndex++ & 0x7F];
                        Sprite coin = coins[index];
                        coin.active = false;
                        resetLives();
                        break;
                    }

                    case 15:
                    {
                        int index = eventQueue[eventWriteIndex++ & 0x7F];
                        Sprite coin = coins[index];
                        coin.active = false;

                        resetLives();
                        coin.velX = 0;
                        coin.frame = 4;
                        player.state = 5;
                        break;
                    }

                    case 16:
                    {
                        int index = eventQueue[eventWriteIndex++ & 0x7F];
                        Sprite coin = coins[index];
                        coin.active = false;
                        resetLives();
                        player.state = 4;
                        player.setCenter(coin.getCenterX() + coin.width / 3, coin.getCenterY() + (2 * coin.height) / 3);
                        break;
                    }

                    case 17:
                        startJump(2, 0);

                        boostTimer = 3000;
                        player.velY = 1000000;
                        player.velX = 1400000;
                        bonusTimer = 2500;
                        break;

                    case 18:
                    {
                        int index = eventQueue[eventWriteIndex++ & 0x7F];
                        obstacles[index].active = false;
                        startJump(0, 0);

                        freezeTimer = 2000;
                        break;
                    }

                    default:
                        break;
                }
            }
        }

        if (player.velX < 1)
        {
            player.velX = 1;
        }

        if (!demoMode)
        {
            if (carsOwned == 0 && lastTouchTimes[0] != 0 && lastTouchTimes[2] - lastTouchTimes[0] < 1000
                && settings.get(12) != 12)
            {
                for (int i = 0; i < 3; i++)
                {
                    lastTouchTimes[i] = 0;
                }
                showMessage(resources.getString(112));
            }

            if (state == STATE_GAME)
            {
                bestX = player.getX();
            }

            if (player.state == 1 || player.state == 2)
            {
                if (player.getY() <= 10)
                {
                    captureBallSamples();
                    player.setPosition(player.getX(), 10);
                    player.accelX = -857;
                    player.velY = 0;
                    player.accelY = 0;
                    explode(0, 4, false);
                    if (settings.get(3) == 0)
                    {
                        sound.playEffect(-1, 1);
                    }
                }
            }

            if (player.state == 4 || player.state == 5 || player.state == 6)
            {
                player.velY = 0;
                player.accelY = 0;
                if (player.velX <= 1)
                {
                    player.velX = 0;
                    player.accelX = 0;
                }
            }
        }

        int panTarget = Math.max(45, (screenWidth >> 1) - levelId / 10);
        cameraVelocity = cameraX;

        if (state == STATE_GAME)
        {
            cameraX = player.getCenterX() - panTarget + ((player.velX >> 8 << 8) / 170 >> 9);
        }
        else
        {
            cameraX = player.getCenterX() - (screenWidth / 2);
        }

        cameraVelocity = ((cameraX - cameraVelocity) * 6 << 9) / 7;
        cameraX = Math.max(0, cameraX);
        cameraY = player.getCenterY() - (screenHeight >> 1) + ((player.velY >> 8 << 8) / 170 >> 9);

        int yn = 0;
        if (demoMode) yn = -35;
        cameraY = Math.max(yn, cameraY);

        if (state == STATE_PERSONAL_CARD)
        {
            bounceX += bounceVelocity * dt;

            if (bounceX < 1024)
            {
                bounceX = 1024;
                bounceVelocity = 20;
            }

            if (bounceX > 64512)
            {
                bounceX = 64512;
                bounceVelocity = -20;
            }

            if (bonusTimer2 > 0)
            {
                bonusTimer2 -= dt;
            }

            if (bonusTimer2 < 0)
            {
                bonusTimer2 = 0;
                bonusCount = 0;
            }

            int step = 0;

            // Move the player along a circle of radius 49 around (22, 25)
            int angle = (bounceX << 12) >> 18;
            int offsetX = (cos(angle) * 49) / 65536;
            int offsetY = (sin(angle) * 49) / 65536;
            int circleX = 22 + offsetX;
            int circleY = 25 + offsetY;

            player.setCenter(circleX, circleY);

            cameraX = player.getCenterX() - (screenWidth >> 1);
            cameraY = player.getCenterY() - (screenHeight >> 1);
            cameraX = Math.max(cameraX, 0);
            cameraY = Math.max(cameraY, 0);
        }
        else if (state == STATE_GAME)
        {
            if (player.state == 1)
            {
                barFill -= dt;
                if (barFill <= 0)
                {
                    barFill = 0;
                    player.state = 2;
                }
            }
        }
        else if (state == STATE_LEVEL_COMPLETE)
        {
            levelId += dt;
        }

        int appWrapped;

        // Skip obstacles that have left the screen on the left
        do
        {
            appWrapped = 0;

            if (firstIndex < obstacles.length)
            {
                Sprite obstacle = obstacles[firstIndex];
                int obstacleWidth = obstacle.width;
                int obstacleLeft = obstacle.getCenterX() - obstacleWidth / 2;

                if (obstacle.getY() < -10 || (obstacleLeft + obstacleWidth < cameraX && firstIndex < obstacles.length - 1))
                {
                    firstIndex++;
                    appWrapped = 1;
                }
            }
        }
        while (appWrapped != 0);

        // Include obstacles that have entered the screen on the right
        do
        {
            appWrapped = 0;

            if (lastIndex < obstacles.length)
            {
                Sprite obstacle = obstacles[lastIndex];
                int obstacleWidth = obstacle.width;
                int obstacleLeft = obstacle.getCenterX() - obstacleWidth / 2;

                if (obstacleLeft < cameraX + screenWidth && lastIndex < obstacles.length)
                {
                    lastIndex++;
                    appWrapped = 1;
                }
            }
        }
        while (appWrapped != 0);

        for (int obstacleIndex = firstIndex; obstacleIndex < lastIndex; obstacleIndex++)
        {
            Sprite obstacle = obstacles[obstacleIndex];
            obstacle.update(dt, cameraVelocity);

            if (obstacle.active && (!demoMode || obstacle.type == 12))
            {
                handleBallHit(obstacle, obstacleIndex);
            }
        }

        if (companion.active)
        {
            companion.update(dt, 0);
            if (boostTimer2 <= 0 && companion.getCenterX() - cameraX + companion.width / 2 < 0)
            {
                companion.active = false;
            }
        }

        do
        {
            appWrapped = 0;

            if (coinStartIndex < coins.length)
            {
                Sprite coin = coins[coinStartIndex];
                int coinWidth = coin.width;
                int coinLeft = coin.getCenterX() - coinWidth / 2;

                if (coinLeft + coinWidth < cameraX && coinStartIndex < coins.length - 1)
                {
                    coinStartIndex++;
                    appWrapped = 1;
                }
            }
        }
        while (appWrapped != 0);

        do
        {
            appWrapped = 0;

            if (coinEndIndex < coins.length)
            {
                Sprite coin = coins[coinEndIndex];
                int coinWidth = coin.width;
                int coinLeft = coin.getCenterX() - coinWidth / 2;

                if (coinLeft < cameraX + screenWidth && coinEndIndex < coins.length)
                {
                    coinEndIndex++;
                    appWrapped = 1;
                }
            }
        }
        while (appWrapped != 0);

        for (int coinIndex = coinStartIndex; coinIndex < coinEndIndex; coinIndex++)
        {
            Sprite coin = coins[coinIndex];
            coin.update(dt, cameraVelocity);

            if (!demoMode && coin.active)
            {
                handleBallHit(coin, coinIndex);
            }
        }

        // Handle ball capture and collision
        if (ballCaptured)
        {
            int playerLeft = player.getCenterX() - player.width / 2;
            int playerTop = player.getCenterY() - player.height / 2;
            int playerWidth = player.width;
            int playerHeight = player.height;

            if (!demoMode && !crashed && rectsOverlap(playerLeft, playerTop, playerWidth, playerHeight, brakeForce, captureY - 45, 3, 30))
            {
                updateMultiplier();
                bestY += 400 * comboCount;

                bonusPopupScore = 400;
                bonusPopupTimer = 1000;

                crashed = true;
                resetLives();
                coinsCollected = 1600;

                if (settings.get(12) == 0)
                {
                    ballLaunched = true;
                }

                skipExpiredEvents();

                eventQueue[eventWriteIndex++ & 0x7F] = levelId;
                eventQueue[eventWriteIndex++ & 0x7F] = 7;
                eventQueue[eventWriteIndex & 0x7F] = 0;

                if (settings.get(3) == 0)
                {
                    sound.playEffect(-1, 1);
                }
            }

            captureTime += dt;
            if (captureTime >= 1000)
            {
                ballCaptured = false;
            }
        }

        if (boostTimer > 0)
        {
            boostTimer -= dt;
        }

        if (boostTimer2 > 0)
        {
            boostTimer2 -= dt;
            companion.posX = player.posX;
            companion.posY = player.posY;
            companion.velX = player.velX / 2;
            companion.velY = player.velY / 2;
            companion.accelX = 0;
            companion.accelY = -600;
        }

        if (freezeTimer > 0)
        {
            freezeTimer -= dt;
        }

        if (bonusTimer > 0)
        {
            bonusTimer -= dt;
        }

        if (comboTimer > 0)
        {
            comboTimer -= dt;
        }

        if (comboTimer < 1)
        {
            comboTimer = 0;
            comboCount = 0;
        }

        bonusB = Math.max(bonusB - dt, 0);

        if (coinsCollected > 0)
        {
            coinsCollected -= dt;
            barFill = Math.min(barFill + dt / 3, 4000);
        }

        // Emit one debris particle every 100 ms while any are left
        if (nitroLeft > 0)
        {
            nitroMax -= dt;
            if (nitroMax <= 0)
            {
                for (int slot = 0; slot < 10; slot++)
                {
                    if (cooldowns[slot] <= 0)
                    {
                        debrisX[slot] = player.getCenterX() + player.width;
                        debrisY[slot] = player.getCenterY() << 10;
                        cooldowns[slot] = 1000;
                        break;
                    }
                }

                nitroLeft--;
                nitroMax = 100;
            }
        }

        for (int slot = 0; slot < 10; slot++)
        {
            if (cooldowns[slot] > 0)
            {
                cooldowns[slot] -= dt;
                if (cooldowns[slot] < 1000)
                {
                    debrisY[slot] += 15 * dt;
                }
            }
        }

        for (int slot = 0; slot < 5; slot++)
        {
            if (effects[slot].active)
            {
                effects[slot].update(dt, 0);
                if (effects[slot].time >= 1000)
                {
                    effects[slot].active = false;
                }
            }
        }

        if (bonusDelay > 0)
        {
            bonusDelay -= dt;
        }

        if (state == STATE_LEVEL_COMPLETE)
        {
            dashTimer -= dt;
            if (dashTimer <= 0)
            {
                showLevelResult();
            }
        }

        if (bonusPopupTimer > 0)
        {
            bonusPopupTimer -= dt;
        }

        // Record the player's path for the replay
        if (!demoMode && state == STATE_GAME)
        {
            historyCount += dt;
            if (historyCount >= 256)
            {
                historyCount -= 256;
                replayX[historyIndex & 0xFF] = (short)player.getX();
                replayY[historyIndex & 0xFF] = (short)player.getY();
                historyIndex++;
                if (historyIndex >= 252)
                {
                    replayRound++;
                }
            }
        }
        
        if ((!demoMode && state == STATE_GAME) || state == STATE_LEVEL_COMPLETE)
        {
            totalScore = bestX + bestY + comboScore;
        }
        
        }
        catch (Exception e)
        {
        }
    }

    private void showLevelResult()
    {
        obstacles = null;
        coins = null;
        state = -1;
        System.gc();

        if (demoMode)
        {
            chooseStartScreen();
            return;
        }

        lastMenuState = 10;

        int targetIndex = settings.get(12);
        int targetScore = LEVEL_TARGET_SCORES[targetIndex];
        int scoreRatio = totalScore * 3 / targetScore;
        String resultTitle = null;
        int lineIndex = 0;

        if (settings.get(12) == 12)
        {
            int textId;
            if (!achievements[5])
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

            resultTitle = resources.getString(textId);
            if (!cheatUnlocked)
            {
                highScores.submit(0, new int[] { totalScore }, "");
            }
        }
        else
        {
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

            String ratingText = resources.getString(textId);

            if (!ballLaunched)
            {
                resultTitle = new StringBuffer().append(ratingText).append("\\n").append(resources.getString(108)).toString();
            }
            else if (settings.get(12) == carsOwned && carsOwned < 11)
            {
                resultTitle = new StringBuffer().append(ratingText).append("\\n").append(resources.getString(106)).toString();
                resultTitle = new StringBuffer().append(resultTitle).append("\\n").append(resources.getString(107)).toString();
            }
            else
            {
                resultTitle = new StringBuffer().append(ratingText).append("\\n").append(resources.getString(106)).toString();
            }

            if (ballLaunched)
            {
                introPhase = 4;
                if (settings.get(3) == 0)
                {
                    sound.stop();
                    sound.play(91, 1);
                }
            }
        }

        int imageIndex = 0;

        Object tag = null;
        if (scoreRatio > 3)
        {
            scoreRatio = 3;
        }

        currentIcon = levelIcons[scoreRatio];

        int iconWidth = currentIcon.getWidth();
        dialog.open(30 + iconWidth, 30, screenWidth - 45 - iconWidth, screenHeight - 60, 255, 1, null);
        dialog.setText(resultTitle);

        elapsedTime = 0;
        newUnlock = false;

        if (settings.get(12) != 12)
        {
            int maxRating = SCRATCH_LEVELS[settings.get(12)];
            int earnedScore = totalScore * maxRating / targetScore;
            earnedScore = Math.min(earnedScore, SCRATCH_LEVELS[settings.get(12)]);

            int bestRating = earnedScore;
            int rating = earnedScore;
            rating += ballLaunched ? 3 : 0;

            bestRating = Math.max(rating, bestScores[settings.get(12)]);

            int previousPercent = getCompletionPercent();
            bestScores[settings.get(12)] = bestRating;

            if (getCompletionPercent() > previousPercent)
            {
                newUnlock = true;
            }

            if (ballLaunched && settings.get(12) == carsOwned && carsOwned < 12)
            {
                carsOwned++;
                if (settings.get(12) == 1)
                {
                    newUnlock = true;
                }
            }
            saveRecords();
        }
    }

}
