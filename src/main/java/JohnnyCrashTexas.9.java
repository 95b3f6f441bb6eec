import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements Drawable, CommandListener {
	private int actionState = 0;
	private int clockTime;
	private int bonusCount = 0;
	private int bonusTimer2;
	private int[] comboSequence = {8, 3, 9, 2, 7, 2, 7, 2, 7, 4};
	boolean cheatUnlocked = false;
	private int[] buffer = new int[8];
	private int[] carY = new int[8];
	private int eventCount = 0;
	boolean finished = false;
	private int introStage = -1;
	private boolean paused = false;
	
	private Image backgroundImage;
	private Image bgImage;
	private Image backgroundImage2;
	private Image backBuffer;
	private int scrollX;
	private int scrollY;

	private int nextScreen = 0;
	private Command backCommand = null;

	private Image cursorImage = null;
	private Command backCommand2;
	private Command cmdNext;
	private Command cmdOk;
	private Command cmdHelp;
	private Command backCommand3;
	private boolean inGame;
	private int gameState;
	private int lastMenuState;
	private int elapsedTime;
	private int timer;
	private int countdown;
	private boolean holdingTouch;
	private Image iconImage;
	private int cameraX;
	private int cameraY;
	private Sprite player;
	private int coinsCollected = 0;

	private Image doorOpenImage;
	private Image finishImage;
	private Image bannerImage2;
	private Image ballImage;

	// One quadrant of a sine wave; a full turn is 4096 units
	private static int[] sineTable = new int[1024];
	private int barFill;
	private int bestX;
	private int bestY;
	private int bonusValue;
	private int totalScore;
	private int comboScore;
	private int comboCount;

	private Image barBackground;
	private Image barForeground;
	private Image[] digitImages = new Image[10];
	private Image colonImage;
	private Image effectImage;

	private int elapsedMillis;
	private String hintText;
	private Font fontBody;

	private boolean demoMode;
	private boolean[] optionEnabled;
	private boolean ballLaunched;
	private int carsOwned;
	private int carsBought;
	private int attemptNumber;
	private int bonusPopupScore;
	private int bonusPopupTimer;
	private long[] lastTouchTimes = new long[3];
	private long seed;
	private boolean dirty;

	private Image helpImage;
	private Image creditsImage;

	private String digitChars = "0123456789:";

	private int lastGroup = 0;

	private boolean exitRequested = false;

	private Command exitMenuCommand; // Track last command

	private void drawDigits(Graphics g, int n, int x, int y, int anchor) {
		int hundreds = 1;
		int dao = 0;
		if ((anchor & 4) == 0) {
			int digits = 0;
			int a0 = 1;
			int n0 = n;
			while (a0 > 0) {
				int digit = n0 / a0;
				if (digit >= 10) {
					hundreds = (a0 *= 10);

				} else {
					if (digit > 0 || a0 == 1) dao = 1;
					if (dao != 0) {
						digits += 8;
						n0 -= digit * a0;
					}
					a0 /= 10;
				}
			}
			if ((anchor & 8) > 0) x -= digits;
			if ((anchor & 1) > 0) x -= digits / 2;
		}
		if ((anchor & 32) > 0) y -= 9;
		if ((anchor & 2) > 0) y -= 4;
		while (hundreds > 0) {
			int digit = n / hundreds;
			if (digit >= 10) {
				hundreds *= 10;
			} else {
				if (digit > 0 || hundreds == 1) dao = 1;
				if (dao != 0) {
					g.drawImage(digitImages[digit], x, y, 20);
					x += digitImages[digit].getWidth() + 1;
					n -= digit * hundreds;
				}
				hundreds /= 10;
			}
		}
	}

	private void drawProgressBar(Graphics g) {
		int x;
		int y;

		drawDigits(g, totalScore, screenWidth - 7, 7, 24);

		x = 7;
		y = 7;
		g.drawImage(barBackground, x, y, 0);
		
		int maxW = barBackground.getWidth();
		int fill = barFill;
		int barWidth = -4 + fill * maxW / 4000;
		if (barWidth < 0) {
			barWidth = 0;
		}
		g.setClip(x + 2, y + 2, barWidth, 5);
		g.drawImage(barForeground, x + 2, y + 2, 0);
		
		// Tint the filled part, blinking between green and yellow
		if (coinsCollected > 0 && coinsCollected % 300 > 150) {
			g.setColor(0x00FF00); // GREEN
			g.fillRect(x + 2, y + 2, barWidth, 5);
		} else if (coinsCollected > 0) {
			g.setColor(0xFFFF00); // YELLOW
			g.fillRect(x + 2, y + 2, barWidth, 5);
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);

		if (eventCount != -1) {
			if (buffer[eventCount] < player.getDistance() && gameState == 3) {
				eventCount++;
				if (buffer[eventCount] == 0) eventCount = -1;
			} else if (buffer[eventCount] - player.getDistance() > 25 && buffer[eventCount] - player.getDistance() < 499 && buffer[eventCount] > 0 && !ballLaunched) {
				x = buffer[eventCount] - player.getDistance();
				x = (player.getX() - cameraX) + (x << 8) / 170;
				y = -(carY[eventCount] << 8) / 170 + (cameraY + screenHeight);
				x = Math.min(x, screenWidth - 14);
				y = Math.max(y, 12);
				y = Math.min(y, screenHeight - 22);
				g.setColor(0xFF0000);
				g.fillArc(x, y, 14, 14, 0, 360);
				drawDigits(g, (buffer[eventCount] - player.getDistance()) / 50, x + 4, y + 2, 0);
				if (eventCount == 0 && !finished && random.getValue(12) == 0 && carsOwned < 1 && gameState == 3) {
					finished = true;
					showMessage(resources.getString(125));
				}
			}
		}

		if (bonusPopupTimer > 0) {
			x = player.getX() - cameraX;
			y = screenHeight - (player.getY() - cameraY + screenHeight * ( 1000 - bonusPopupTimer) / 2000);
			if (comboCount < 2) {
				drawDigits(g, bonusPopupScore, x, y, 36);

			} else {
				drawDigits(g, comboCount, x, y, 36);
				g.drawImage(colonImage, x + 7 + 2, y, 36);
				drawDigits(g, bonusPopupScore, x + 7 + 9 + 4, y, 36);
			}
		}

		if (comboScore > 0 && gameState == 4) {
			int width, height, i, j;

			width = effectImage.getWidth() / 3;
			height = effectImage.getHeight() / 3;
			i = screenWidth / 2 - width - 1;
			j = (screenHeight * 4 / 5) - 56;
			g.setClip(i, j, width, height);
			g.drawImage(effectImage, i - (comboCount - 1) % 3 * width, j - (comboCount - 1) / 3 * height, 0);
			g.setClip(i + width + 2, j, width, height);
			g.drawImage(effectImage, i - width + 2, j - 2 * height, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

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

		int xPos = screenWidth - 2 - 6 - totalWidth;

		g.drawSubstring(digitChars, mH, 1, xPos, clockHeight + 6, 20); xPos += w0;
		g.drawSubstring(digitChars, mL, 1, xPos, clockHeight + 6, 20); xPos += w0;
		g.drawSubstring(digitChars, 10, 1, xPos, clockHeight + 6, 20); xPos += w10;

		g.drawSubstring(digitChars, sH, 1, xPos, clockHeight + 6, 20); xPos += w0;
		g.drawSubstring(digitChars, sL, 1, xPos, clockHeight + 6, 20); xPos += w0;
		g.drawSubstring(digitChars, 10, 1, xPos, clockHeight + 6, 20); xPos += w10;

		g.drawSubstring(digitChars, fH, 1, xPos, clockHeight + 6, 20); xPos += w0;
		g.drawSubstring(digitChars, fL, 1, xPos, clockHeight + 6, 20);

		if ((elapsedMillis & 1024) == 0) {
			g.drawString(hintText, 8, clockHeight + 6, 20);
		}
	}

	private int nextRandom(int n) {
		lastGroup = -1644122275 * lastGroup - 1644122275;
		return (n * (lastGroup & 0xffff)) >>> 16;
	}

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

	public static final int cos(int i) {
		return sin(i + 1024);
	}

	private void handleSelection() {
		switch (random.getState()) {
			case 16:
			case 17:
				int level = random.selected;
				if (optionEnabled[level]) return;
				
				releaseCommands();
				if (level == 0) {
						if (random.getState() == 16) {
								showPanel(1);
								return;
						}
						showPanel(4);
						return;
				}
				
				// Starting Level
				soundPlayer.stop();
				inGame = false;
				random.setValue(12, level - 1);
				carsBought = level - 1;
				nextScreen = 1;
				random.setMode(19);
				gameState = -1;
				lastMenuState = 0;
				display.setCommand(backCommand, cursorImage);
				return;
				
			case 20:
				releaseCommands();
				checkSpecialEnding();
				return;
				
			case 21:
				level = random.selected;
				if (optionEnabled[level]) return;
				
				releaseCommands();
				if (random.getValue(12) == 11) level++;
				if (level > 1) level++;
				
				if (level == 0) {
				    random.setValue(12, Math.min(11, random.getValue(12) + 1));
				    gameState = -1;
				    beginRound(false);
				    random.setMode(19);
				    display.setCommand(backCommand, cursorImage);
				    return;
				}
				
				if (level == 1) {
					beginRound(false);
					random.setMode(19);
				    display.setCommand(backCommand, cursorImage);
					return;
				}
				
				if (level == 3) {
				    beginRound(true);
				    random.setMode(19);
				    display.setCommand(backCommand, cursorImage);
				    return;
				}

				if (level == 4) {
					showPanel(2);
					return;
				}
				
				if (level == 5) {
					screen.setScreen(17);
					loadResources();
					return;
				}
				break;
				
			case 22:
				releaseCommands();
				clearStrings();
				showScreen(1);
				gameState = -1;
				return;

			case 23:
				releaseCommands();
				clearStrings();
				screen.setScreen(17);
				loadResources();
				return;

			case 24:
				if (!dirty) {
					helpImage = loadImage(-2147483605);
					dirty = true;
					screen.setScreenOptions(1, 0, null);
					dialog.show(null, resources.getString(45), 1, 0, 0, -1, -1, null);
					dialog.setText("");
					return;
				}
				helpImage = null;
				releaseCommands();
				checkFinalEnding();
				return;

			case 25:
				if (!dirty) {
					creditsImage = loadImage(-2147483604);
					dirty = true;
					screen.setScreenOptions(1, 0, null);
					dialog.show(null, resources.getString(45), 1, 0, 0, -1, -1, null);
					dialog.setText("");
					return;
				}
				creditsImage = null;
				releaseCommands();
				nextScreen = 2;
				return;

			case 26:
				releaseCommands();
				if (!demoMode) attemptNumber++;
				if (random.getValue(13) == 1) showScreen(2);
				else showScreen(3);
				return;

			case 27:
				releaseCommands();
				beginRound(false);
				random.setMode(19);
				display.setCommand(backCommand, cursorImage);
				return;

			case 28:
				level = random.selected;
				releaseCommands();
				if (level == 0) {
					if (random.getValue(13) == 1) attemptNumber = 0;
					else if (attemptNumber >= random.getValue(13)) {
						showLevelResult(3);
						attemptNumber = 0;
						return;
					}
					beginRound(false);
					random.setMode(19);
					display.setCommand(backCommand, cursorImage);
					return;
				}
				if (level == 1) {
					beginRound(true);
					random.setMode(19);
					display.setCommand(backCommand, cursorImage);
					return;
				}
				break;

			case 30:
				releaseCommands();
				nextScreen = 3;
				return;

			default:
				handleState();
				break;
		}
	}

	private void handleBack() {
		releaseCommands();
		switch (random.getState()) {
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
				showScreen(1);
				return;
				
			case 18:
				clearStrings();
				screen.setScreen(16);
				loadResources();
				gameState = -1;
				return;
				
			case 23:
				clearStrings();
				screen.setScreen(17);
				loadResources();
				gameState = -1;
				return;
				
			case 30:
				showLevelResult(2);
				break;

			default:
				break;
		}
	}

	public final void handleKeyPress(int keyCode, int gameAction) {
		if (gameState != lastMenuState) return;
		
		// Map keys
		int key = mapKey(keyCode, gameAction);
		
		if (gameState == 8) {
			if (key == 1) {
				boolean b = false;
				switch (random.getState()) {
					case 15: case 18: case 20: case 24: case 25: case 26: case 27:
						b = true;
						break;
				}
				if (b && !dialog.isDismissed()) {
					screen.forwardKey(Canvas.KEY_NUM8, Canvas.DOWN);
				} else if (random.getState() != 24 && random.getState() != 25) {
					exitRequested = true;
				}
			} else {
				screen.forwardKey(keyCode, gameAction);
			}
			return;
		}

		if (introStage == -1) {
			if (key == 1) {
				elapsedTime++;
				if (gameState == 3 || gameState == 4) {
					holdingTouch = true;
					int i;
					for (i = 0; i < lastTouchTimes.length - 1; i++) {
						lastTouchTimes[i] = lastTouchTimes[i + 1];
					}
					lastTouchTimes[i] = System.currentTimeMillis();
				}
				if (gameState == 7) countdown++;
			} else if (key == 5 && cheatUnlocked && !demoMode && !ballLaunched && random.getValue(12) != 12) {
				ballLaunched = true;
				bestX = 8000;
				bestY = 20000;
				bonusValue = 2000;
				totalScore = 30000;
				explode(0, 4, true);
			} else if (key == 4 && cheatUnlocked && !demoMode && !ballLaunched && random.getValue(12) != 12) {
				ballLaunched = true;
				explode(0, 4, true);
			} else if (key > 11 && gameState == 1) {
				// Cheat code entered on the number keys
				if (key - 10 == comboSequence[bonusCount] && random.getValue(12) != 12) {
					bonusCount++;
					bonusTimer2 = 3000;
				}
				if (bonusCount == 10) {
					cheatUnlocked = true;
					bonusCount = 0;
					lastMenuState = 9;
					String msg = resources.getString(121);
					dialog.setValues(15, 30, screenWidth - 30, screenHeight - 60, 0xFF, 1, null);
					dialog.setText(msg);
				}
			} else if (key == 11 && cheatUnlocked && !demoMode && !ballLaunched && random.getValue(12) != 12 && bestX < 10000) {
				barFill = 4000;
			}
			if (key == 2) timer++;
			else if (key == 3) countdown++;
		} else {
			paused = true;
		}
	}

	public final void handleKeyRelease(int keyCode, int gameAction) {
		int key = mapKey(keyCode, gameAction);
		if (gameState == 8) return;
		if (key == 1) {
			holdingTouch = false;
		}
	}

	public final void handleCommand(Command cmd) {
		if (gameState == 0 || gameState == 6) return;
		
		if (gameState != lastMenuState) return;
		
		if (cmd == cmdHelp) handleSelection();
		if (cmd == backCommand3) handleBack();
		if (cmd == backCommand) nextScreen = 2;
		if (cmd == backCommand2) handleBack();
		if (cmd == cmdNext) exitRequested = true;
		if (cmd == cmdOk) handleSelection();
		
		exitMenuCommand = cmd;
	}

	public final void commandAction(Command c, Displayable d) {
	}

	public final int[][] getKeyMap() {
		return new int[][]{{5, 6}};
	}

	// Maps key codes and game actions to the game's own key numbers
	private int mapKey(int keyCode, int gameAction) {
		int key = -1;
		
		// Standard Keys
		if (keyCode == Canvas.KEY_NUM5) key = 1;
		else if (keyCode == Canvas.KEY_NUM2 && gameState != 1) key = 2;
		else if (keyCode == Canvas.KEY_NUM8 && gameState != 1) key = 3;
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

	protected final void updateScroll(int index, int x) {
		if (bgImage == null) {
			bgImage = resources.getImage(-2147483641);
			backgroundImage2 = resources.getImage(-2147483640);
			backBuffer = resources.getImage(9);
		}
		if (random.getState() != 19) {
			scrollX = x % (backgroundImage2.getWidth() << 6);
			scrollY = x % (backBuffer.getWidth() << 4);
			random.ready = true;
		}
	}

	protected final void drawBackground(Graphics g) {
		if (random.ready) {
			g.setColor(0x8E0606);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(bgImage, 0, screenHeight - backgroundImage2.getHeight() - backBuffer.getHeight(), 36);
			g.drawImage(backgroundImage2, -(scrollX >> 6), screenHeight - backBuffer.getHeight(), 36);
			g.drawImage(backBuffer, -(scrollY >> 4), screenHeight, 36);
			g.drawImage(backgroundImage2, backgroundImage2.getWidth() - (scrollX >> 6), screenHeight - backBuffer.getHeight(), 36);
			g.drawImage(backBuffer, backBuffer.getWidth() - (scrollY >> 4), screenHeight, 36);
		}
	}

	private void drawBackgroundGradient(Graphics g) {
		int n = screenHeight / 4;
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < n + 1; ++i) {
			g.setColor(45 + i * 97 / n, 4 + i * 2 / n, 4 + i * 2 / n);
			g.fillRect(0, i * 4, screenWidth, 4);
		}
	}

	public final void addEvent(int bufferValue, int carYValue) {
		buffer[eventCount] = bufferValue;
		carY[eventCount] = carYValue;
		eventCount++;
	}

	public final void showMessage(String message) {
		if (gameState != 3 || demoMode) return;
		lastMenuState = 11;
		dialog.setValues(15, 30, screenWidth - 30, screenHeight - 60, 0xFF, 1, null);
		dialog.setText(message);
		elapsedTime = 0;
		seed = System.currentTimeMillis();
	}

	public final void playLevelMusic() {
		int musicRes = -1;
		switch (random.getValue(12)) {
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
		if (random.getValue(3) == 0) {
			soundPlayer.play(musicRes, -1);
		}
	}

	public final String formatValue(int format, int n, int value) {
		return "" + value;
	}

	public final void releaseCommands() {
		display.removeCommand(backCommand2);
		display.removeCommand(cmdNext);
		display.removeCommand(cmdOk);
		display.removeCommand(backCommand3);
		display.removeCommand(cmdHelp);
	}

	final void handleState() {
		if (actionState == 0) return;
		
		if (actionState == 1) {
			random.setMode(20);
			handleSelection();
			return;
		}
		
		if (actionState == 2) {
			random.setMode(26);
			handleSelection();
		}
	}
}
