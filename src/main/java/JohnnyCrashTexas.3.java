import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Top-level MIDlet of the game. Implements Drawable and CommandListener.
 */
public class JohnnyCrashTexas extends GameMIDlet implements Drawable, CommandListener {
  private int difficulty;
  boolean finished = false;
  private boolean started = false;
  private Image backBuffer;
  private int scrollX;
  private int cameraVelocity;
  private Image imgArrow;
  private int elapsedTime;
  private int carsOwned;
  private int boostTimer2 = 0;
  private int freezeTimer = 0;
  private int coinsCollected = 0;
  private Image iconImage;
  private long[] lastTouchTimes = new long[3];
  private int cameraY;
  private Sprite player;
  private boolean exitRequested = false;
  private Image bannerImage;
  private Image bannerImage2;
  private Font fontBody;
  private static final int[] menuIdsB = {141, 142, 143, 144, 145, 146};

  private String[][] helpLines;
  private String[][] pageLabels = new String[6][];
  private String[] defaultLabel;
  private boolean commandSet;
  private int pageIndex;
  private int currentLap;
  private int pageCount;
  private int[] groupEnds = new int[6];
  private int[] bestLapTimes = new int[6];
  private static final int[] labelIds = {81, 82, 83, 84, 85, 86};
  private String footerText;
  private final int contentHeight = JohnnyCrashTexas.screenHeight - 54;
  private int timer;
  private int countdown;
  private boolean canScrollUp;
  private boolean canScrollDown;
  private int pendingDelta = 0;
  private static final int[] menuLabelIds = {72, 73, 74, 75, 76, 77};
  private boolean[] carUnlocked = new boolean[6];
  private Command backCommand = null;
  private Image cursorImage = null;
  private Image imgDiceSheet;
  private Command backCommand2;
  private int gameState;
  private int lastMenuState;
  private int barFill;
  private boolean holdingTouch;
  private boolean landed;
  private int jumpVelocity;
  private int jumpPhase;
  private int bestStreak;
  private boolean assetsReady;
  private boolean demoMode;
  private int flagBits;
  private long seed;
  private int boostTimer;

  public final void onPointerDrag(int x, int y) {
    if (gameState != lastMenuState) {
      elapsedTime = 0;
      gameState = lastMenuState;
    }
    if (gameState == 8) {
      if (exitRequested) {
        handleSelection();
        exitRequested = false;
      }
      Screen.update(x, y);
      return;
    }
    // accumulate time and only run a frame once at least 10 ms have passed
    pendingDelta += x;
    if (pendingDelta < 10) {
      return;
    }
    int delta = pendingDelta;
    pendingDelta = 0;
    if (gameState != 9 && gameState != 10 && gameState != 11) {
      while (elapsedTime > 0) {
        elapsedTime--;
        runPlayingState();
      }
      if (gameState == 3) {
        if (!holdingTouch && player.state == 1) {
          player.state = 2;
          player.stateTime = 0;
        }
        if (holdingTouch && player.state == 2 && barFill > 0) {
          player.state = 1;
        }
      }
    }
    switch (gameState) {
      case 0:
        if (!assetsReady) {
          applyFlags(5);
          loadAllImages();
          break;
        }
        releaseResources();
        beginRound(false);
        Display.setCommand(backCommand, cursorImage);
        break;
      case 1:
      case 3:
      case 5:
        bestStreak += delta;
        while (bestStreak >= 0) {
          applyPhysics();
          bestStreak -= 100;
        }
        updateGame(delta, y);
        break;
      case 4:
        if (jumpPhase != 2) {
          jumpVelocity += delta;
        }
        if (landed && jumpVelocity >= 1500) {
          lastMenuState = 3;
          break;
        }
        if (landed && jumpVelocity >= 500) {
          if (jumpPhase == 2) {
            if (imgDiceSheet == null) {
              clearFrameImages();
              ensureOverlayImage();
              Resources.flush();
            }
            jumpPhase = 3;
          }
          if (jumpPhase == 1) {
            jumpPhase = 2;
          }
          landed = false;
          if (demoMode) {
            lastMenuState = 3;
            jumpPhase = 1;
            break;
          }
        } else if (landed && jumpVelocity >= 300) {
          jumpPhase = 1;
          landed = false;
          break;
        }
        break;
      case 6:
        applyFlags(4);
        if (imgArrow == null) {
          flagBits++;
          imgArrow = loadImage(0);
        }
        ensureOverlayImage();
        Resources.flush();
        lastMenuState = 7;
        DialogBox.open(0, null, Resources.getText(66), 0, 0, 0, -1, -1, null);
        // the sheet holds 6 frames side by side
        int frameWidth = imgDiceSheet.getWidth() / 6;
        int frameHeight = imgDiceSheet.getHeight();
        int textWidth = screenWidth - (28 + frameWidth + 4);  // available text width
        int rowHeight;

        // Wrap each car's description into text lines
        int emojiIdx;
        for (emojiIdx = 0; emojiIdx < 6; emojiIdx++) {
          String[] entry = DialogBox.wrapText(Resources.getText(menuLabelIds[emojiIdx]), textWidth, fontBody);
          pageLabels[emojiIdx] = entry;
        }
        String[] defaultEntry = DialogBox.wrapText(Resources.getText(78), textWidth, fontBody);
        // Text shown for locked slots
        defaultLabel = defaultEntry;

        footerText = Resources.getText(79);

        int helpHeight = screenHeight - 10 - 20 - 24;
        String s = Resources.format(80, new String[] {
          Resources.getText(menuIdsB[getCompletionPercent()]),
          String.valueOf(totalStars()),
          Resources.getText(labelIds[getCompletionPercent()])
        });
        helpLines = DialogBox.wrapPages(s, helpHeight, screenWidth - 14, fontBody);

        pageIndex = 0;
        currentLap = 0; // current scroll position within the wrapped lines
        pageCount = 0;
        int totalLines = 0;
        for (emojiIdx = 0; emojiIdx < 6; emojiIdx++) {
          String[] labels;
          if (carUnlocked[emojiIdx]) {
            labels = pageLabels[emojiIdx];
          } else {
            labels = defaultLabel;
          }
          rowHeight = Math.max(frameHeight + 7, 10 + fontBody.getHeight() * labels.length);
          int newRunning = totalLines + rowHeight;
          if (newRunning <= contentHeight) {
            totalLines = newRunning;
            groupEnds[pageCount] = emojiIdx;
            bestLapTimes[pageCount] = totalLines;
            totalLines = 5 + totalLines;
          } else {
            // Start a new page with this item
            totalLines = 0;
            pageCount++;
            emojiIdx--; // re-evaluate this item on the new page
          }
        }
        emojiIdx--;
        groupEnds[pageCount] = emojiIdx;
        totalLines = totalLines - 5;
        bestLapTimes[pageCount] = totalLines;
        pageCount++;

        if (!commandSet) {
          Display.setCommand(backCommand2, null);
        }
        commandSet = false;
        break;
      case 7:
        canScrollDown = true;
        canScrollUp = true;
        if (pageIndex == 0 && currentLap == 0) {
          canScrollUp = false;
        }
        if (pageIndex == 1 && currentLap == pageCount - 1) {
          canScrollDown = false;
        }
        if (timer > 0) {
          timer--;
          if (canScrollUp) {
            currentLap--;
            if (currentLap < 0) {
              pageIndex--;
              currentLap = helpLines.length - 1;
            }
          }
        }
        if (countdown > 0) {
          countdown--;
          if (canScrollDown) {
            currentLap++;
            if (pageIndex == 0 && currentLap >= helpLines.length) {
              pageIndex++;
              currentLap = 0;
            }
          } else {
            handleBack();
          }
        }
        break;
      case 9:
      case 10:
      case 11:
        if (gameState == 11 && System.currentTimeMillis() < seed + 1000L) {
          timer = 0;
          countdown = 0;
          elapsedTime = 0;
          break;
        }
        if (timer > 0) {
          timer--;
          DialogBox.scroll(-1);
        }
        if (countdown > 0) {
          countdown--;
          if (DialogBox.isAtEnd()) {
            DialogBox.close();
            if (gameState == 9) {
              lastMenuState = 1;
            } else if (gameState == 10) {
              chooseStartScreen();
            } else if (gameState == 11) {
              boolean startsJump = RandomGen.get(12) == 3;
              if (startsJump) {
                startJump(2, 700);
              } else {
                lastMenuState = 3;
              }
            }
          } else {
            DialogBox.scroll(1);
          }
        }
        if (elapsedTime > 0) {
          elapsedTime--;
          if (DialogBox.isAtEnd()) {
            DialogBox.close();
            for (int idx = 0; idx < lastTouchTimes.length; idx++) {
              lastTouchTimes[idx] = 0L;
            }
            if (gameState == 9) {
              lastMenuState = 1;
            } else {
              if (gameState == 10) {
                chooseStartScreen();
              } else if (gameState == 11) {
                boolean startsJump = RandomGen.get(12) == 3;
                if (startsJump) {
                  startJump(2, 700);
                } else {
                  lastMenuState = 3;
                }
              }
            }
          } else {
            DialogBox.scroll(1);
          }
        }
        break;
      case 13:
        updateEndScreen();
        break;
      default:
        break;
    }
  }

  /**
   * While racing, adjusts the player's acceleration and steers by rotating its velocity.
   */
  private void applyPhysics() {
    if (gameState == 3 || gameState == 5) {
      if (player.state == 1 || player.state == 2) {
        player.accelY = -600;
        if (boostTimer2 > 0) {
          player.accelY = 0;
        }
        player.accelX = 0;
      }
      if (gameState == 3 && player.state == 1 || boostTimer > 0) {
        int playerX = player.velocityX;
        int playerY = player.velocityY;
        int terrainX = playerX >> 8;
        int terrainY = playerY >> 8;
        int steerDir = 0;
        if (player.state == 1 && playerX * 5 > playerY && terrainX * terrainX + terrainY * terrainY > 9830400) {
          steerDir++;
        } else if (holdingTouch) {
          player.state = 2;
          holdingTouch = false;
          if (carsOwned < 3 && RandomGen.get(12) != 12) {
            showMessage(Resources.getText(113));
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
        player.accelX += (finalX - playerX) / 100;
        player.accelY += (finalY - playerY) / 100;
      }
    }
  }
}
