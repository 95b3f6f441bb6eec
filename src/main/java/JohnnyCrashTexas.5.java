import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements Drawable, CommandListener {
    private int difficulty;
    boolean finished = false;
    private boolean paused = false;
    private int pageCursor;
    private Image backgroundImage2;
    private Image backBuffer;
    private Command backCommand2;
    private Command cmdNext;
    private int gameState;
    private int lastMenuState;
    private int elapsedTime;
    private int timer;
    private int cameraY;
    private Sprite player;
    private int boostTimer;
    private int boostTimer2 = 0;
    private Sprite companion;
    private int freezeTimer = 0;
    private int bonusTimer = 0;
    private int coinsCollected = 0;
    private Image beaconOffImage;
    private int bestY;
    private int levelId;
    private int comboTimer;
    private int bonusB;
    private int comboCount;
    private Image bannerImage3;
    private boolean ballCaptured = false;
    private int brakeForce;
    private int captureY;
    private int captureTime;
    private boolean crashed;
    private short[] historyX = new short[256];
    private short[] historyY = new short[256];
    private int historyCount;
    private int historyIndex;
    private int[] charWidths = new int[128];
    private int eventWriteIndex;
    private int eventReadIndex;
    private int flagBits;
    private boolean[] optionEnabled;
    private boolean ballLaunched;
    private static final int[] keyCodes = {
        51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 32
    };
    private static final int[] levelScoreWeights = {
        2, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 1
    };
    private int[] bestScores = new int[12];
    private int carsOwned;
    private int introPhase = -1;
    private int bonusPopupScore;
    private int bonusPopupTimer;

      private void chooseStartScreen() {
          RandomGen.init(6, 1);
          gameState = -1;
          if (RandomGen.next(12) == 12) {
              showLevelResult(2);
              return;
          }
          showLevelResult(1);
      }

      private int totalStars() {
        int total = 0;
        for (int kind = 0; kind < levelScoreWeights.length; kind++) {
            total += bestScores[kind];
        }
        return total;
    }

      private int getCompletionPercent() {
        return totalStars() / 17;
    }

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
        while (eventReadIndex + charWidths.length - 10 < eventWriteIndex) {
            int kind = charWidths[eventReadIndex & 0x7f];
            int length = 1;
            if (kind != 0) {
                length = 2 + getEventLength(charWidths[(eventReadIndex + 1) & 0x7f]);
            }
            eventReadIndex += length;
        }
    }

      private void captureBallSamples() {
        if (gameState == 3) {
            int savedX = player.x;
            int savedY = player.y;
            int savedVx = player.vx;
            int savedVy = player.vy;
            int savedAx = player.ax;
            int savedAy = player.ay;
            player.advance(256 - historyCount, 0);
            historyX[historyIndex & 0xff] = (short) player.sampleX();
            historyY[historyIndex & 0xff] = (short) player.sampleY();
            player.advance(256, 0);
            historyX[(historyIndex + 1) & 0xff] = (short) player.sampleX();
            historyY[(historyIndex + 1) & 0xff] = (short) player.sampleY();
            player.x = savedX;
            player.y = savedY;
            player.vx = savedVx;
            player.vy = savedVy;
            player.ax = savedAx;
            player.ay = savedAy;
        }
    }

      private void runPlayingState() {
        if (gameState == 1) {
            prepareRound();
        }
    }

      private void handleBallHit(Sprite target, int tick) {
        int pad = Math.max(0, (difficulty - 20) / 20);
        int pad2 = Math.min(pad, player.width / 2);
        int px = player.centerX() - (player.width + pad2) / 2;
        int py = player.centerY() - (player.height + pad2) / 2;
        int pw = player.width + pad2;
        int ph = player.height + pad2;
        int tx = target.centerX() - target.width / 2;
        int ty = target.centerY() - target.height / 2;
        int tw = target.width;
        int th = target.height;
        int kind = target.kind;
        if (gameState != 3 && kind != 27 && kind != 24) {
            kind = 0;
        }
        switch (kind) {
            case 3:
                if (rectsOverlap(px, py, pw, ph, tx, ty, tw, th)) {
                    updateMultiplier();
                    target.vx = (player.vx * 3) / 4;
                    target.ay = -685;
                    target.active = false;
                    player.vx = player.vx + 100000;
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 12;
                    charWidths[(eventWriteIndex++) & 0x7f] = tick;
                    charWidths[eventWriteIndex & 0x7f] = 0;
                    bestY += 100 * comboCount;
                    bonusPopupScore = 100;
                    bonusPopupTimer = 1000;
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            case 11:
                if (rectsOverlap(px, py, pw, ph, tx + tw / 8, ty + th / 8, tw * 3 / 4, th * 3 / 4)) {
                    updateMultiplier();
                    target.active = false;
                    startJump(3, 800);
                    bestY += 800 * comboCount;
                    target.vx = -128000;
                    target.vy = -1536000;
                    resetLives();
                    player.vx += 200000;
                    target.time = 0;
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 6;
                    charWidths[(eventWriteIndex++) & 0x7f] = tick;
                    charWidths[eventWriteIndex & 0x7f] = 0;
                    if (RandomGen.next(12) == 4 && comboCount > 1) {
                        ballLaunched = true;
                    }
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            case 12:
                if (rectsOverlap(px, py, pw, ph, tx - tw * 2 / 3, ty - th * 2, tw, th * 3)) {
                    brakeForce = target.centerX();
                    captureY = target.centerY();
                    ballCaptured = true;
                    captureTime = 0;
                    crashed = false;
                    target.active = false;
                }
                break;
            case 13: {
                int width = beaconOffImage.getWidth();
                if (rectsOverlap(px, py, pw, ph, target.centerX() - width / 2, ty, width, th)) {
                    updateMultiplier();
                    target.active = false;
                    target.ay = -1200;
                    boostTimer2 = 1500;
                    companion.active = true;
                    startJump(1, 600);
                    bestY += 600 * comboCount;
                    player.vy = Math.min(150000, player.vy + 300000);
                    player.vx = player.vx + 200000;
                    player.ay = player.ay + 20000;
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 8;
                    charWidths[(eventWriteIndex++) & 0x7f] = tick;
                    charWidths[eventWriteIndex & 0x7f] = 0;
                    if (RandomGen.next(12) == 2) {
                        ballLaunched = true;
                    }
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            }
            case 14:
                if (rectsOverlap(px, py, pw, ph, tx + tw / 8, ty - 2 * th / 3, (tw * 3) / 4, (3 * th) / 4)) {
                    updateMultiplier();
                    target.active = false;
                    startJump(5, 1000);
                    bestY += 1000 * comboCount;
                    target.vy = (target.vy * 3) / 2;
                    player.time = 0;
                    target.vx /= 2;
                    resetLives();
                    player.vy += 200000;
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 9;
                    charWidths[(eventWriteIndex++) & 0x7f] = tick;
                    charWidths[eventWriteIndex & 0x7f] = 0;
                    if (RandomGen.next(12) == 9) {
                        ballLaunched = true;
                    }
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            case 15:
                if (rectsOverlap(px, py, pw, ph, tx, ty, tw, th)) {
                    updateMultiplier();
                    target.active = false;
                    bestY += 900 * comboCount;
                    boostTimer = 3000;
                    startJump(4, 900);
                    resetLives();
                    player.vy = 2000000;
                    player.vx = 1500000;
                    player.y = target.y + th * 150;
                    player.x = target.x;
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 10;
                    if (RandomGen.next(12) == 6) {
                        ballLaunched = true;
                    }
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            case 16: {
                int baseY = target.centerY();
                if (rectsOverlap(px, py, pw, ph, tx, baseY, tw / 2, th)
                        && target.active) {
                    updateMultiplier();
                    captureBallSamples();
                    target.active = false;
                    target.time = 0;
                    player.placeAt(tx + tw / 4, py);
                    explode(350, 6, true);
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 11;
                    charWidths[(eventWriteIndex++) & 0x7f] = tick;
                    charWidths[eventWriteIndex & 0x7f] = 0;
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                } else if (rectsOverlap(px, py, pw, ph, tx + (tw >> 2), baseY + th, tw >> 1, 35)
                        && bonusTimer < 1 && target.time % 2000 > 400 && target.time % 2000 < 1600) {
                    updateMultiplier();
                    bonusTimer = 2500;
                    bestY += 700 * comboCount;
                    boostTimer = 3000;
                    startJump(2, 700);
                    player.vy = 1000000;
                    player.vx = 1400000;
                    if (carsOwned == 3 && !ballLaunched) {
                        showMessage(Resources.getString(126));
                    }
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 17;
                    if (RandomGen.next(12) == 3) {
                        ballLaunched = true;
                    }
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            }
            case 17:
                if (player.mode == 2 && target.active
                        && rectsOverlap(px, py, pw, ph, tx + tw / 8, ty + th / 3, (3 * tw) / 4, th)) {
                    updateMultiplier();
                    target.active = false;
                    bestY += 500 * comboCount;
                    freezeTimer = 2000;
                    startJump(0, 500);
                    player.vx = Math.max(player.vx, 350000);
                    player.vx = player.vx * 2;
                    player.vy = player.vy / -2;
                    player.vy = Math.max(player.vy, 500000);
                    player.y = (player.y * 4) / 3;
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 18;
                    charWidths[(eventWriteIndex++) & 0x7f] = tick;
                    charWidths[eventWriteIndex & 0x7f] = 0;
                    if (RandomGen.next(12) == 1) {
                        ballLaunched = true;
                    }
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            case 18: {
                int baseY = target.centerY();
                if (rectsOverlap(px + pw / 2, py, pw / 2, ph, tx, baseY, tw, (5 * th) / 6)
                        && target.active) {
                    updateMultiplier();
                    captureBallSamples();
                    target.active = false;
                    target.time = 0;
                    player.placeAt(tx - tw / 4, py);
                    explode(250, 6, true);
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 13;
                    charWidths[(eventWriteIndex++) & 0x7f] = tick;
                    charWidths[eventWriteIndex & 0x7f] = 0;
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                } else if (rectsOverlap(px, py, pw, ph, tx - tw / 4, baseY + 5 * th / 6, tw / 3, th / 3 + 2)) {
                    updateMultiplier();
                    target.active = false;
                    player.time = 0;
                    target.time = 0;
                    resetLives();
                    player.vy = 400000;
                    player.vx = 2200000;
                    player.placeAt(tx - tw / 8, baseY + th);
                    bestY += 500 * comboCount;
                    bonusPopupScore = 500;
                    bonusPopupTimer = 1000;
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 14;
                    charWidths[(eventWriteIndex++) & 0x7f] = tick;
                    charWidths[eventWriteIndex & 0x7f] = 0;
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            }
            case 23:
                if (rectsOverlap(px, py, pw, ph, tx + tw / 4, ty, (tw * 2) / 3, (th * 4) / 3)) {
                    updateMultiplier();
                    captureBallSamples();
                    target.time = 0;
                    player.placeAt(tx + target.width / 3, ty + (target.height * 2) / 3);
                    explode(600, 4, true);
                    player.vx = 1500000;
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 16;
                    charWidths[(eventWriteIndex++) & 0x7f] = tick;
                    charWidths[eventWriteIndex & 0x7f] = 0;
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                    target.active = false;
                    if (RandomGen.next(12) == 7) {
                        ballLaunched = true;
                    }
                }
                break;
            case 24: {
                int baseY = target.centerY();
                if (rectsOverlap(px + pw / 2, py, pw / 2, ph, tx, baseY, tw, th)
                        && target.active) {
                    updateMultiplier();
                    captureBallSamples();
                    target.active = false;
                    target.vx = 0;
                    target.frameIndex = 4;
                    player.placeAt(tx + tw / 2, th);
                    explode(800, 5, true);
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 15;
                    charWidths[(eventWriteIndex++) & 0x7f] = tick;
                    charWidths[eventWriteIndex & 0x7f] = 0;
                    if (RandomGen.next(12) == 10) {
                        ballLaunched = true;
                    }
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            }
            case 25: {
                int baseY = target.centerY();
                if (rectsOverlap(px + pw / 2, py, pw / 2, ph, tx + tw / 6, baseY, (tw * 2) / 3, (5 * th) / 6)
                        && target.active) {
                    updateMultiplier();
                    captureBallSamples();
                    player.placeAt(tx, baseY + th / 2);
                    target.active = false;
                    explode(700, 5, true);
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 2;
                    charWidths[(eventWriteIndex++) & 0x7f] = tick;
                    charWidths[eventWriteIndex & 0x7f] = 0;
                    if (RandomGen.next(12) == 8) {
                        ballLaunched = true;
                    }
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            }
            case 26: {
                int baseY = target.centerY();
                if (rectsOverlap(px, py, pw, ph, tx, baseY, (tw * 3) / 4, th)
                        && target.active) {
                    updateMultiplier();
                    captureBallSamples();
                    target.active = false;
                    player.placeAt(tx + 1, baseY + (3 * th) / 4);
                    explode(900, 7, true);
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 3;
                    charWidths[(eventWriteIndex++) & 0x7f] = tick;
                    charWidths[eventWriteIndex & 0x7f] = 0;
                    if (RandomGen.next(12) == 11) {
                        ballLaunched = true;
                    }
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            }
            case 27:
                if (rectsOverlap(px, py, pw, ph, tx, ty, tw, th) && target.active) {
                    updateMultiplier();
                    captureBallSamples();
                    target.ay = -1200;
                    target.vy = Math.min((4 + nextRandom(4) + ty) * 51200, Math.max(player.vx, -player.vy)) - player.vy / 5;
                    target.active = false;
                    player.vx /= 2;
                    player.vy = Math.min(player.vy, 0);
                    target.vx = (nextRandom(10) + 5) * player.vx / 8;
                    explode(100, 2, false);
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 5;
                    charWidths[(eventWriteIndex++) & 0x7f] = tick;
                    charWidths[(eventWriteIndex++) & 0x7f] = target.vx;
                    charWidths[(eventWriteIndex++) & 0x7f] = target.vy;
                    charWidths[eventWriteIndex & 0x7f] = 0;
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                }
                break;
            case 28: {
                int baseY = target.centerY();
                if (rectsOverlap(px, py, pw, ph, tx, baseY, (4 * tw) / 5, th) && target.active) {
                    updateMultiplier();
                    captureBallSamples();
                    player.placeAt(tx + tw / 3, baseY + (3 * th) / 4);
                    target.vx = 0;
                    target.active = false;
                    explode(500, 4, true);
                    target.time = 0;
                    if (RandomGen.next(12) == 5) {
                        ballLaunched = true;
                    }
                    if (RandomGen.next(3) == 0) {
                        sound.play(-1, 1);
                    }
                    skipExpiredEvents();
                    charWidths[(eventWriteIndex++) & 0x7f] = levelId;
                    charWidths[(eventWriteIndex++) & 0x7f] = 4;
                    charWidths[(eventWriteIndex++) & 0x7f] = tick;
                    charWidths[eventWriteIndex & 0x7f] = 0;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

      private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if ((ax > bx - aw) && (ax < bx + bw) && (ay > by - ah) && (ay < by + bh)) {
            return true;
        }
        return false;
    }

      private void updateMultiplier() {
        if (carsOwned > 3 || (carsOwned == 3 && ballLaunched)) {
            comboCount = Math.min(8, comboCount + 1);
        } else {
            comboCount = 1;
        }
        if (comboCount > 1) {
            bonusB = 2 * difficulty;
        }
        comboTimer = 1000;
    }

    protected final void updateSound() {
        int mode = RandomGen.next(3);
        sound.setMuted(mode == 0);
        if (RandomGen.next(3) == 0 && introPhase != 0 && introPhase != 1
                && introPhase != -1) {
            sound.stopAll();
            int thirdIndex = 0x60;
            sound.playTone(thirdIndex, -1);
            introPhase = 1;
        }
        if (RandomGen.next(3) != 0) {
            sound.stopAll();
            introPhase = 3;
        }
    }

      private void loadResources() {
        try {
            Resources.flush();
            int savedState = gameState;
            int u = 0;
            gameState = u;

            applyFlags(u);
            flagBits = 14;
            screen.setup(0, 13, null);
            DialogBox.show(13, null, Resources.getString(31), 0, 0, 0, -1, -1, null);
            optionEnabled = new boolean[13];
            u = 0;
            advanceTimer();
            Image starStrip = null;
            if (bannerImage3 == null) {
                bannerImage3 = Resources.getImage(61);
            }
            starStrip = bannerImage3;
            DialogBox.show(u, null, Resources.getString(66), u);
            advanceTimer();
            optionEnabled[u] = false;
            for (int s = 0; s < 12; s++) {
                try {
                    u = 0;
                    optionEnabled[s + 1] = false;
                    if (s > carsOwned) {
                        u = 2;
                        optionEnabled[s + 1] = true;
                    }
                    if (bestScores[s] == levelScoreWeights[s] + 3) {
                        DialogBox.show(s + 1, starStrip, Resources.getString(keyCodes[s]), u);
                    } else {
                        DialogBox.show(s + 1, null, Resources.getString(keyCodes[s]), u);
                    }
                    advanceTimer();
                } catch (Exception ex) {
                    s--;
                    continue;
                }
            }
            lastMenuState = 8;
            display.bindCommand(cmdNext, null);
            display.bindCommand(backCommand2, null);
            Resources.flush();
            gameState = savedState;
            RandomGen.init(6, 1);
            int k = 1;
            RandomGen.seed = k;
            DialogBox.close(0);
        } catch (Exception ex) {
            loadResources();
        }
    }
}
