import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JohnnyCrashTexas extends GameMIDlet implements Drawable, CommandListener {
    private int m_nResultType = 0;

    private int[] m_nSlots = new int[8];

    private int[] m_nSlotValues = new int[8];

    private int frameDelay = 0;

    private int m_nCounter;

    private boolean m_bActive = false;

    private Image m_imgSplash;

    private Image m_imgTitle;

    private int m_nSpeed;

    private int m_nLeaveMode = 0;

    private Command m_cmdBack = null;

    private Image m_imgBtnCursor = null;

    private Command m_cmdBack2;

    private Command m_cmdNext;

    private Command m_cmdOk;

    private Command m_cmdHelp;

    private Command m_cmdExit;

    private boolean m_bResourcesLoaded;

    private boolean m_bInGame;

    private int gameState;

    private int nextGameState;

    // Sky gradient colours of the current level theme: top and bottom RGB components
    int skyTopRed;

    int skyTopGreen;

    int skyTopBlue;

    int skyBottomRed;

    int skyBottomGreen;

    int skyBottomBlue;

    int skyStep;

    private Image imgBackdropMid;

    private Image imgBackdropLate;

    private Image imgBackdropEarly;

    private Image imgGroundTile;

    private Image imgBackGround_Road;

    private Image imgStartBanner;

    private int cam_x;

    private int cam_y;

    private Sprite[] m_nailBoxs = null;

    private Image imgDoorCloseTile;

    private Image imgDoorOpen;

    private Image imgTrophy;

    private Sprite[] m_carCoins = null;

    private int m_nNoHitTimer;

    private int m_nShakeTimer;

    private int m_nCoinScore;

    private int m_nBonusScore;

    private int m_nFlipScore;

    private int m_nRoundScore;

    private int m_nDiceCombo;

    private Image diceImg;

    private String[][] helpString;

    private String[][] strCars = new String[6][];

    private String[] strDefaultHelp;

    private boolean[] unlocked = new boolean[6];

    private String strBuyPrompt;

    private int m_nMenu;

    private int topModelNum;

    private boolean down;

    private boolean up;

    private int[] buttomY = new int[6];

    private int[] liftY = new int[6];

    private final int helpHeight = JohnnyCrashTexas.screenHeight - 54;

    private Image imgArrow;

    private boolean landed;

    private int currentDice;

    private int m_nJohnnyFrame;

    private int m_nDiceScore;

    private Image m_imgColon;

    private Font fontNumber;

    private Font fontNormal;

    private boolean isDemo;

    private int loadProgress;

    private int loadTotal;

    private boolean[] menuItemMarked;

    private boolean m_bAllLevelsShown = false;

    private boolean m_bPerfectShown = false;

    private static final int[] m_levelScore = {3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000, 13000, 14000,
            20000};

    private int m_nUnlockedLevel;

    private int m_nResumeLevel;

    private int m_nMusic = -1;

    private int m_nPlayer;

    private int[] m_nPlayerScores = new int[4];

    private int m_nBestScore;

    private int m_nBestPlayer;

    private Image m_imgLogo;

    private boolean m_bShowUnlockImage;

    private Image m_imgUnlockAll;

    private Image m_imgUnlockPerfect;

    private boolean m_bSkipMenu;

    private void showResults(int mode) {
        commands.remove(m_cmdBack);
        commands.remove(m_cmdBack2);
        if (mode == 1) {
            m_nResultType = 1;
            AppState.setState(20);
            panels.open(1, 0, null);
            MessageBox.open(null, Resources.getText(43), 1, 0, 0, -1, -1, null);
            m_nRoundScore = m_nCoinScore + m_nBonusScore + m_nFlipScore;
            int target = m_levelScore[AppState.get(12)];
            String summary = Resources.format(87,
                    new String[]{String.valueOf(m_nCoinScore), String.valueOf(m_nBonusScore), String.valueOf(m_nFlipScore), String.valueOf(m_nRoundScore)});
            String[] targetArgs = {String.valueOf(target)};
            MessageBox.setText(new StringBuffer().append(summary).append("\\n\\n").append(Resources.format(88, targetArgs)).toString());
        } else if (mode == 2) {
            m_nResultType = 2;
            AppState.setState(26);
            panels.open(1, 0, null);
            MessageBox.open(null, Resources.getText(43), 1, 0, 0, -1, -1, null);
            m_nRoundScore = m_nCoinScore + m_nBonusScore + m_nFlipScore;
            m_nPlayerScores[m_nPlayer] = m_nRoundScore;
            if (m_nRoundScore > m_nBestScore) {
                m_nBestScore = m_nRoundScore;
                m_nBestPlayer = m_nPlayer;
            }
            MessageBox.setText(Resources.format(87,
                    new String[]{String.valueOf(m_nCoinScore), String.valueOf(m_nBonusScore), String.valueOf(m_nFlipScore), String.valueOf(m_nRoundScore)}));
        } else if (mode == 3) {
            if (AppState.get(13) == 1) {
                showNextMenu(2);
                return;
            }
            AppState.setState(27);
            panels.open(1, 0, null);
            MessageBox.open(null, Resources.getText(46), 1, 0, 0, -1, -1, null);
            int[] order = {0, 1, 2, 3};
            // order the players by score, highest first
            for (int i = 1; i < AppState.get(13); i++) {
                for (int j = 0; j < i; j++) {
                    if (m_nPlayerScores[order[i]] > m_nPlayerScores[order[j]]) {
                        order[i] ^= order[j];
                        order[j] ^= order[i];
                        order[i] ^= order[j];
                    }
                }
            }
            String text = new StringBuffer().append(Resources.getText(120).toUpperCase()).append("\\n").toString();
            for (int i = 0; i < AppState.get(13); i++) {
                if (i != 0) {
                    text = new StringBuffer().append(text).append("\\n").toString();
                }
                int player = order[i];
                int score = m_nPlayerScores[player];
                String[] args = {String.valueOf(player + 1), String.valueOf(score)};
                text = new StringBuffer().append(text).append(Resources.format(110, args)).toString();
            }
            String[] bestArgs = {String.valueOf(m_nBestPlayer + 1), String.valueOf(m_nBestScore)};
            MessageBox.setText(new StringBuffer().append(text).append("\\n\\n").append(Resources.format(111, bestArgs)).toString());
        }
        nextGameState = 8;
        commands.add(m_cmdOk, null);
        commands.add(m_cmdBack, null);
        if (AppState.get(3) == 0 && m_nMusic != 1) {
            sound.stop();
            sound.play(96, -1);
            m_nMusic = 1;
        }
    }

    private void showNextMenu(int mode) {
        m_nResultType = 0;
        if (m_bSkipMenu) {
            startLoading(3);
            return;
        }
        if (mode == 1) {
            int hasNext = 1;
            if (AppState.get(12) == 11) {
                hasNext = 0;
            }
            int count = hasNext != 0 ? 6 : 5;
            count--;
            MessageBox.openMenu(count, null, Resources.getText(44), 0, 0, 0, -1, -1, null);
            menuItemMarked = new boolean[count];
            panels.open(0, count, null);
            AppState.selectedIndex = 0;
            int item = 0;
            if (hasNext != 0) {
                int flags = 0;
                if (AppState.get(12) == m_nUnlockedLevel) {
                    flags = 2;
                    menuItemMarked[0] = true;
                }
                item++;
                MessageBox.setItem(0, null, Resources.getText(67), flags);
            }
            if (hasNext != 0 && AppState.get(12) == m_nUnlockedLevel) {
                AppState.selectedIndex = 1;
                MessageBox.layout(0);
            } else {
                AppState.selectedIndex = 0;
                MessageBox.layout(0);
            }
            MessageBox.setItem(item++, null, Resources.getText(68), 0);
            MessageBox.setItem(item++, null, Resources.getText(69), 0);
            MessageBox.setItem(item++, null, Resources.getText(63), 0);
            MessageBox.setItem(item, null, Resources.getText(70), 0);
            MessageBox.layout(0);
            nextGameState = 8;
            AppState.setState(21);
        }
        if (mode == 2) {
            MessageBox.openMenu(2, null, Resources.getText(44), 0, 0, 0, -1, -1, null);
            panels.open(0, 2, null);
            menuItemMarked = new boolean[2];
            MessageBox.setItem(0, null, Resources.getText(68), 0);
            MessageBox.setItem(1, null, Resources.getText(69), 0);
            nextGameState = 8;
            AppState.setState(28);
        }
        commands.add(m_cmdNext, null);
        commands.add(m_cmdBack, null);
        if (mode == 3) {
            MessageBox.openMenu(2, null, Resources.getText(44), 0, 0, 0, -1, -1, null);
            panels.open(0, 2, null);
            menuItemMarked = new boolean[2];
            int textId = 71;
            if (m_nPlayer >= AppState.get(13)) {
                textId = 114;
            }
            MessageBox.setItem(0, null, Resources.getText(textId), 0);
            MessageBox.setItem(1, null, Resources.getText(69), 0);
            nextGameState = 8;
            AppState.setState(28);
        }
        commands.add(m_cmdNext, null);
        commands.add(m_cmdBack, null);
    }

    private void startLoading(int mode) {
        gameState = -1;
        nextGameState = 6;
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
            commands.add(m_cmdOk, null);
        }
    }

    private void checkAllLevelsUnlocked() {
        commands.remove(m_cmdBack);
        commands.remove(m_cmdBack2);
        if (m_nUnlockedLevel == 12 && !m_bAllLevelsShown) {
            m_bAllLevelsShown = true;
            panels.open(1, 0, null);
            MessageBox.open(null, Resources.getText(45), 1, 0, 0, -1, -1, null);
            MessageBox.setText(Resources.getText(47));
            nextGameState = 8;
            AppState.setState(24);
            commands.add(m_cmdOk, null);
            if (AppState.get(3) == 0) {
                sound.stop();
                sound.play(90, 1);
                m_nMusic = 4;
            }
            m_bShowUnlockImage = false;
            return;
        }
        checkFullCompletion();
    }

    private void checkFullCompletion() {
        if (getProgressPercent() == 100 && !m_bPerfectShown) {
            m_bPerfectShown = true;
            panels.open(1, 0, null);
            MessageBox.open(null, Resources.getText(45), 1, 0, 0, -1, -1, null);
            MessageBox.setText(Resources.getText(48));
            nextGameState = 8;
            AppState.setState(25);
            commands.add(m_cmdOk, null);
            if (AppState.get(3) == 0) {
                sound.stop();
                sound.play(90, 1);
                m_nMusic = 4;
            }
            m_bShowUnlockImage = false;
            return;
        }
        showNextMenu(1);
    }

    public final void enterState() {
        m_nLeaveMode = 0;
        m_imgBtnCursor = Resources.getImage(3);
        m_cmdBack = new Command(Resources.getText(29), 2, 1);
        m_cmdBack2 = new Command(Resources.getText(9), 2, 1);
        m_cmdNext = new Command(Resources.getText(7), 4, 1);
        m_cmdOk = new Command(Resources.getText(8), 4, 1);
        m_cmdHelp = new Command(Resources.getText(12), 4, 1);
        m_cmdExit = new Command(Resources.getText(13), 2, 1);
        if (AppState.get(10) == 3) {
            sound.stop();
            int loadStep = 0;
            gameState = 0;
            int loadSteps = 0;
            if (!m_bResourcesLoaded) {
                applyFlags(7);
                loadAllImages();
            } else {
                applyFlags(2);
            }
            // bring back the dialog that was open before the interruption
            if (MessageBox.hasSaved) {
                MessageBox.reopen(MessageBox.savedTitle, MessageBox.savedStyle, MessageBox.savedX, MessageBox.savedY, MessageBox.savedWidth, MessageBox.savedHeight, null);
                MessageBox.setText(MessageBox.savedText);
            } else {
                MessageBox.clear();
            }
            AppState.set(12, m_nResumeLevel);
            frameDelay = 0;
            if (m_nNoHitTimer > 0) {
                m_nNoHitTimer = 50;
            }
            commands.add(m_cmdBack, m_imgBtnCursor);
        }
        switch (AppState.getState()) {
            case 13:
                initRace();
                gameState = -1;
                nextGameState = -1;
                m_nLeaveMode = 1;
                return;
            case 16:
            case 17:
                nextGameState = 13;
                gameState = -1;
                return;
            case 19:
                switch (AppState.get(10)) {
                    case 3:
                        commands.add(m_cmdBack, m_imgBtnCursor);
                        if (AppState.get(3) == 0) {
                            sound.stop();
                            m_nMusic = 2;
                            if (!isDemo) {
                                playLevelMusic();
                                return;
                            }
                        }
                        return;
                    case 4:
                        gameState = -1;
                        nextGameState = 0;
                        m_bInGame = false;
                        saveGame();
                        commands.add(m_cmdBack, m_imgBtnCursor);
                        AppState.set(7, 0);
                        return;
                    case 5:
                        gameState = -1;
                        nextGameState = 0;
                        m_bInGame = false;
                        m_nBestScore = 0;
                        commands.add(m_cmdBack, m_imgBtnCursor);
                        m_nPlayer = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public final void exitState() {
        switch (m_nLeaveMode) {
            case 1:
                commands.remove(m_cmdBack);
                commands.remove(m_cmdBack2);
                panels.close(1);
                m_nailBoxs = null;
                m_carCoins = null;
                System.gc();
                break;
            case 2:
                commands.remove(m_cmdBack);
                commands.remove(m_cmdBack2);
                panels.close(2);
                break;
            case 3:
                AppState.restoreState(2);
                break;
            default:
                break;
        }
        m_nLeaveMode = 0;
    }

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
                    int barWidth = loadProgress * (screenWidth - 14 - 2) / loadTotal;
                    graphics.setColor(16777215);
                    graphics.drawRect(7, screenHeight - 7 - 4, screenWidth - 14 - 1, 4);
                    graphics.setColor(16776960);
                    graphics.fillRect(8, screenHeight - 7 - 3, barWidth, 3);
                    return;
                }
            case 1:
            case 3:
            case 4:
            case 5:
            case 11:
                if (m_bResourcesLoaded && m_bInGame) {
                    if (gameState == 4 && m_nJohnnyFrame == 1) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    } else {
                        if (m_nShakeTimer > 0) {
                            graphics.translate((randInt(3) - 1) * 2, (randInt(3) - 1) * 2);
                        }
                        drawBackground2(graphics);
                        drawTrack(graphics, 3);
                        drawObjects(graphics, 1);
                        drawObjects(graphics, 2);
                        drawObjects(graphics, 3);
                        drawPlayer(graphics);
                        if (cam_x < imgStartBanner.getWidth()) {
                            drawFadingLines(graphics);
                        }
                        drawTrack(graphics, 4);
                        drawObjects(graphics, 4);
                        if (!isDemo) {
                            drawProgressBar(graphics);
                        }
                    }
                    if (gameState == 4) {
                        if (m_nJohnnyFrame == 2 || m_nJohnnyFrame == 3) {
                            int boxX = (screenWidth - 51) / 2;
                            int boxY;
                            if ((boxY = screenHeight * 4 / 5 - 56) < 15) {
                                boxY = 15;
                            }
                            graphics.setColor(16777215);
                            graphics.fillRect(boxX + 1, boxY + 1, 49, 54);
                            graphics.setColor(7169638);
                            graphics.drawRect(boxX, boxY, 50, 55);
                            Image icon;
                            if ((icon = diceImg) != null) {
                                int frameWidth = icon.getWidth() / 6;
                                int insetX;
                                int insetY = insetX = (51 - frameWidth) / 2;
                                graphics.setClip(boxX + insetX, boxY + insetY, frameWidth, icon.getHeight());
                                graphics.drawImage(icon, boxX + insetX - currentDice * frameWidth, boxY + insetY, 20);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                            if (m_nDiceCombo > 1) {
                                int comboX = (screenWidth >> 1) - 25;
                                drawDigits(graphics, m_nDiceCombo, comboX, boxY - 1, 36);
                                graphics.drawImage(m_imgColon, comboX + 2 + 7, boxY - 1, 36);
                                drawDigits(graphics, m_nDiceScore, comboX + 4 + 9 + 7, boxY - 1, 36);
                            } else {
                                drawDigits(graphics, m_nDiceScore, screenWidth >> 1, boxY - 1, 33);
                            }
                        }
                        landed = true;
                    }
                    if (gameState == 11) {
                        AppState.forceRepaint = true;
                        MessageBox.layout(0);
                        MessageBox.paint(graphics);
                    }
                    if (isDemo) {
                        drawClock(graphics);
                        return;
                    }
                    break;
                }
                return;
            case 7:
                {
                    drawBackgroundGradient(graphics);
                    int lineIndex = 0;
                    if (m_nMenu == 0) {
                        String[] lines = helpString[topModelNum];
                        graphics.setColor(16777215);
                        graphics.setFont(fontNumber);
                        int y = 17 + (helpHeight - lines.length * fontNumber.getHeight()) / 2;
                        int centerX = screenWidth / 2;
                        for (int line = 0; line < lines.length; line++) {
                            graphics.drawString(lines[line], centerX, y, 17);
                            y += fontNumber.getHeight();
                        }
                    } else {
                        int y = 17 + (helpHeight - liftY[topModelNum]) / 2;
                        int first = 0;
                        if (topModelNum > 0) {
                            first = buttomY[topModelNum - 1] + 1;
                        }
                        int last = buttomY[topModelNum];
                        for (int item = first; item <= last; item++) {
                            boolean isUnlocked;
                            String[] lines;
                            if (isUnlocked = unlocked[item]) {
                                lines = strCars[item];
                            } else {
                                lines = strDefaultHelp;
                            }
                            int itemX = 0;
                            int itemWidth = screenWidth - 14;
                            int iconWidth = diceImg.getWidth() / 6;
                            int iconHeight;
                            int minHeight;
                            int rowHeight = Math.max(minHeight = (iconHeight = diceImg.getHeight()) + 7, 10 + fontNumber.getHeight() * lines.length);
                            graphics.setColor(16777215);
                            graphics.drawRoundRect(7, y, itemWidth - 1, rowHeight - 1, 2, 2);
                            graphics.fillRect(8, y + 1, iconWidth + 3, rowHeight - 2);
                            if (isUnlocked) {
                                graphics.setClip(9, y + 2, iconWidth, iconHeight);
                                graphics.drawImage(diceImg, 9 - item * iconWidth, y + 2, 20);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            } else {
                                graphics.setColor(9868950);
                                graphics.fillRect(9, y + 2, iconWidth, iconHeight);
                                graphics.setColor(0);
                                graphics.setFont(fontNormal);
                                graphics.drawString(strBuyPrompt, 9 + iconWidth / 2, y + 2 + (iconHeight - fontNormal.getHeight()) / 2, 17);
                            }
                            graphics.setColor(10885131);
                            int textOffset = iconWidth + 4;
                            graphics.fillRect(7 + textOffset, y + 1, itemWidth - textOffset - 1, rowHeight - 2);
                            graphics.setColor(16777215);
                            graphics.setFont(fontNumber);
                            int textY = y + 1 + 5;
                            for (int line = 0; line < lines.length; line++) {
                                graphics.drawString(lines[line], 7 + textOffset + 7, textY, 20);
                                textY += fontNumber.getHeight();
                            }
                            y += rowHeight + 5;
                        }
                    }
                    if (up) {
                        int arrowX = screenWidth / 2 - 6;
                        graphics.setClip(arrowX, 5, 12, 12);
                        graphics.drawImage(imgArrow, arrowX, 5, 20);
                    }
                    if (down) {
                        int arrowX = screenWidth / 2 - 6;
                        int arrowY = screenHeight - 20 - 5 - 12;
                        // the lower half of the arrow image holds the downward arrow
                        graphics.setClip(arrowX, arrowY, 12, 12);
                        graphics.drawImage(imgArrow, arrowX, arrowY - 12, 20);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    return;
                }
            case 8:
                drawBackgroundGradient(graphics);
                AppState.forceRepaint = true;
                MessageBox.paint(graphics);
                if (m_bShowUnlockImage) {
                    Image image = null;
                    if (AppState.getState() == 24) {
                        image = m_imgUnlockAll;
                    } else if (AppState.getState() == 25) {
                        image = m_imgUnlockPerfect;
                    }
                    if (image != null) {
                        if (image.getHeight() > screenHeight - 30 - 1) {
                            graphics.drawImage(image, screenWidth / 2, 30, 17);
                            return;
                        }
                        graphics.drawImage(image, screenWidth / 2, screenHeight / 2, 3);
                        return;
                    }
                }
                break;
            case 9:
                drawBackground2(graphics);
                drawFadingLines(graphics);
                AppState.forceRepaint = true;
                MessageBox.layout(0);
                MessageBox.paint(graphics);
                return;
            case 10:
                {
                    drawBackground2(graphics);
                    AppState.forceRepaint = true;
                    MessageBox.layout(0);
                    MessageBox.paint(graphics);
                    int logoX = 0;
                    int logoY = screenHeight - 7;
                    graphics.drawImage(m_imgLogo, 15, logoY, 36);
                    break;
                }
            default:
                break;
        }
    }

    private void drawBackground2(Graphics graphics) {
        int roadY;
        int groundY;
        int backdropY = (groundY = (roadY = screenHeight + cam_y) - imgBackGround_Road.getHeight()) - imgGroundTile.getHeight();
        if (AppState.get(12) >= 4 && (AppState.get(12) != 12 || m_nUnlockedLevel >= 4)) {
            if (AppState.get(12) > 3 && AppState.get(12) < 8 || AppState.get(12) == 12 && m_nUnlockedLevel < 8 && m_nUnlockedLevel > 3) {
                drawSkyGradient(graphics, 1);
            } else if (AppState.get(12) > 7 && AppState.get(12) < 12 || AppState.get(12) == 12 && m_nUnlockedLevel > 7) {
                drawSkyGradient(graphics, 2);
            }
        } else {
            drawSkyGradient(graphics, 0);
        }
        int groundWidth = imgGroundTile.getWidth();
        int roadWidth = imgBackGround_Road.getWidth();
        int backdropX = 0;
        // the ground scrolls at a seventh of the road's speed
        int groundX = -(cam_x / 7 % groundWidth);
        int roadX = -(cam_x % roadWidth);
        if (AppState.get(12) >= 4 && (AppState.get(12) != 12 || m_nUnlockedLevel >= 4)) {
            if (AppState.get(12) > 3 && AppState.get(12) < 8 || AppState.get(12) == 12 && m_nUnlockedLevel < 8 && m_nUnlockedLevel > 3) {
                for (; backdropX < screenWidth; backdropX += imgBackdropMid.getWidth()) {
                    graphics.drawImage(imgBackdropMid, backdropX, backdropY, 36);
                }
            } else if (AppState.get(12) > 7 && AppState.get(12) < 12 || AppState.get(12) == 12 && m_nUnlockedLevel > 7) {
                for (; backdropX < screenWidth; backdropX += imgBackdropLate.getWidth()) {
                    graphics.drawImage(imgBackdropLate, backdropX, backdropY, 36);
                }
            }
        } else {
            for (; backdropX < screenWidth; backdropX += imgBackdropEarly.getWidth()) {
                graphics.drawImage(imgBackdropEarly, backdropX, backdropY, 36);
            }
        }
        for (; groundX < screenWidth; groundX += groundWidth) {
            graphics.drawImage(imgGroundTile, groundX, groundY, 36);
        }
        for (; roadX < screenWidth; roadX += roadWidth) {
            graphics.drawImage(imgBackGround_Road, roadX, roadY, 36);
        }
    }

    private void initStatusSize() {
        if (AppState.get(12) >= 4 && (AppState.get(12) != 12 || m_nUnlockedLevel >= 4)) {
            if (AppState.get(12) > 3 && AppState.get(12) < 8 || AppState.get(12) == 12 && m_nUnlockedLevel < 8) {
                skyTopRed = 43;
                skyTopGreen = 50;
                skyTopBlue = 63;
                skyBottomRed = 25;
                skyBottomGreen = 35;
                skyBottomBlue = 40;
                imgBackdropLate = null;
                imgBackdropEarly = null;
                if (imgBackdropMid == null) {
                    imgBackdropMid = loadImage(-2147483636);
                }
            } else {
                skyTopRed = 157;
                skyTopGreen = 81;
                skyTopBlue = 75;
                skyBottomRed = 85;
                skyBottomGreen = 25;
                skyBottomBlue = 25;
                imgBackdropMid = null;
                imgBackdropEarly = null;
                if (imgBackdropLate == null) {
                    imgBackdropLate = loadImage(-2147483635);
                }
            }
        } else {
            skyTopRed = 205;
            skyTopGreen = 237;
            skyTopBlue = 243;
            skyBottomRed = 100;
            skyBottomGreen = 195;
            skyBottomBlue = 230;
            imgBackdropMid = null;
            imgBackdropLate = null;
            if (imgBackdropEarly == null) {
                imgBackdropEarly = loadImage(-2147483634);
            }
        }
        skyStep = 0;
    }
}
