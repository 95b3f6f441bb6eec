/*
 * Runs the phone app around a game: the canvas queues keys and show/hide as events, and a thread
 * ticks about every 30 ms. Each tick first drains those events, then updates the intro, the
 * MIDlet's own menu screens (states below 13) or the game, then paints a frame into an offscreen
 * image that the canvas copies. The subclass must implement Drawable, and AppState routes state
 * changes from 13 up to it. Main menu choices go through select(), which opens the party, scores
 * and reset screens, toggles sound, exits, or enters the game via enterGame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet: its canvas, the loop, the intro and the main menu; states from 13 on are the game's
public abstract class GameMIDlet extends MIDlet implements Runnable {
    /**
     * The MIDlet's own states; AppState.setState calls the game's enterState and exitState only
     * for states 13 and up.
     */
    static final int STATE_INTRO = 1;
    static final int STATE_MENU = 2;
    static final int STATE_PARTY = 3;
    static final int STATE_SCORES = 4;
    static final int STATE_RESET = 5;
    // the main menu's items: their string ids
    static final int CONTINUE = 15;
    static final int PLAY = 16;
    static final int PARTY = 17;
    /**
     * SOUND + 1, that is 19, is the item's other label: showMenu picks 18 while value 3 is 0 and
     * 19 otherwise.
     */
    static final int SOUND = 18;
    static final int SCORES = 20;
    static final int RESET = 21;
    static final int EXIT = 22;

    protected static int screenWidth;
    protected static int screenHeight;
    protected Sound sound = new Sound();
    protected Commands commands;
    protected HighScores highScores = new HighScores();
    /**
     * The game sets 2 or 3 to return to the main menu; tick checks it after each game update.
     */
    protected int nextScreen = 0;
    Canvas canvas;
    /**
     * String ids of the main menu's current items, in order; select() maps AppState.selectedIndex
     * through this array.
     */
    int[] menuItems;
    private Drawable game;
    private Font softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Command selectCommand;
    private Command menuBackCommand;
    /**
     * FIFO of int[] {type, keyCode} events, where type 1 is press, 2 release, 3 shown and 4
     * hidden; handleEvent also accepts Command objects.
     */
    private Vector events = new Vector();
    private Thread thread;
    // the frames are drawn here on the loop's thread, the canvas shows the last one
    Image frameImage;
    /**
     * Counts intro frames only and is passed to updateIntro as its tick.
     */
    private int frame;

    protected GameMIDlet() {
        // Each callback only queues an event, so the handling itself happens on the loop thread in
        // tick.
        canvas = new Canvas() {
            protected void paint(Graphics g) {
                // Copies the last finished frame; no drawing happens here.
                g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            protected void keyPressed(int keyCode) {
                post(new int[] {1, keyCode});
            }

            protected void keyReleased(int keyCode) {
                post(new int[] {2, keyCode});
            }

            protected void showNotify() {
                post(new int[] {3, 0});
            }

            protected void hideNotify() {
                post(new int[] {4, 0});
            }
        };
        // Width and height are read after the switch to full screen, so the frame image and the
        // box layouts use the full-screen size.
        canvas.setFullScreenMode(true);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        frameImage = Image.createImage(screenWidth, screenHeight);
        commands = new Commands(this, canvas);
        // The concrete subclass must implement Drawable, or this cast throws ClassCastException
        // during construction.
        game = (Drawable) this;
        // AppState needs the game before any setState reaches a state from 13 up.
        AppState.game = game;
        selectCommand = new Command(Resources.getString(7), Command.OK, 1);
        menuBackCommand = new Command(Resources.getString(9), Command.BACK, 1);
    }

    protected abstract void onEnter();

    protected abstract void onLeave();

    protected abstract void loadRecords();

    protected abstract void saveRecords();

    protected abstract void loadImages();

    protected abstract void unloadImages();

    protected abstract boolean updateIntro(int tick, int now);

    protected abstract void paintIntro(Graphics g);

    protected abstract void updateSound();

    protected abstract void updateScroll(int index, int now);

    protected abstract void drawBackground(Graphics g);

    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        // startApp can run again after a pause; the null check keeps records, images and the
        // thread from being loaded or started a second time.
        if (thread == null) {
            loadRecords();
            loadImages();
            // The intro is below 13 and the state starts at 0, so the game gets no enter or exit
            // call here.
            AppState.setState(STATE_INTRO);
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing the field ends run's loop at its next check; the thread is not interrupted.
        thread = null;
    }

    public void run() {
        long start = System.currentTimeMillis();
        long last = start;
        while (thread != null) {
            long now = System.currentTimeMillis();
            tick((int) (now - last), (int) (now - start));
            last = now;
            refreshScreen();
            // Aims at one frame per 30 ms. For example, 12 ms of work leads to an 18 ms sleep,
            // while 40 ms of work still sleeps 1 ms so the loop yields every frame.
            long wait = 30 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(Math.max(1, wait));
            } catch (InterruptedException ex) {
            }
        }
    }

    protected void refreshScreen() {
        // serviceRepaints waits until paint has copied the image, so the next tick cannot draw
        // into frameImage while it is being shown.
        paintFrame(frameImage.getGraphics());
        canvas.repaint();
        canvas.serviceRepaints();
    }

    // Keys, commands and show/hide come from the phone's thread and are handled here, on the loop's
    void post(Object event) {
        // Vector's methods are synchronized, so the phone's threads can append while the loop
        // removes.
        events.addElement(event);
    }

    // One frame: dt ms since the last one, now ms since the start
    void tick(int dt, int now) {
        // Events are handled before the update, in arrival order, so a key press counts in this
        // same frame.
        while (events.size() > 0) {
            Object event = events.elementAt(0);
            events.removeElementAt(0);
            handleEvent(event);
        }
        int state = AppState.getState();
        if (state == STATE_INTRO) {
            // updateIntro returns false once the intro is over; its images are freed before the
            // menu opens.
            if (!updateIntro(frame++, now)) {
                unloadImages();
                showMenu();
            }
        } else if (state < 13) {
            // On the menu screens only the scroll and Screen are advanced; the game is not
            // updated, so a round stays frozen while a menu is up.
            updateScroll(0, now);
            Screen.update(dt, now);
        } else {
            game.update(dt, now);
            // Values 2 and 3 both copy the box and call showMenu, which switches to state 2 and so
            // runs the game's exitState.
            if (nextScreen == 2 || nextScreen == 3) {
                // keep the open text box for Continue
                MessageBox.hasSaved = MessageBox.visible && MessageBox.count < 0;
                MessageBox.savedTitle = MessageBox.title;
                MessageBox.savedStyle = MessageBox.style;
                MessageBox.savedX = MessageBox.x;
                MessageBox.savedY = MessageBox.y;
                MessageBox.savedWidth = MessageBox.width;
                MessageBox.savedHeight = MessageBox.height;
                MessageBox.savedText = MessageBox.text;
                showMenu();
            }
        }
    }

    private void handleEvent(Object event) {
        int state = AppState.getState();
        // From state 13 up every command goes to the game; below that only the MIDlet's select and
        // back commands are acted on, and others are dropped.
        if (event instanceof Command) {
            if (state >= 13) {
                game.handleCommand((Command) event);
            } else if (event == selectCommand) {
                select();
            } else if (event == menuBackCommand) {
                showMenu();
            }
            return;
        }
        int[] key = (int[]) event;
        // in full screen the soft keys come as keys: they stand for their commands
        int softKey = key[1] == -6 ? 0 : key[1] == -7 ? 1 : -1;
        // Only the press becomes the command. The release goes on below as an ordinary release,
        // and a soft key whose slot is empty is handled as a plain key.
        if (key[0] == 1 && softKey >= 0 && commands.keys[softKey] != null) {
            handleEvent(commands.keys[softKey]);
            return;
        }
        // Show and hide events carry key code 0, so they get action 0 instead of a game-action
        // lookup.
        int action = key[0] < 3 ? canvas.getGameAction(key[1]) : 0;
        // Each keyMap row is {from, to}; the first row whose from matches replaces the action, and
        // later rows are not checked.
        int[][] keyMap = game.getKeyMap();
        for (int i = 0; i < keyMap.length; i++) {
            if (action == keyMap[i][0]) {
                action = keyMap[i][1];
                break;
            }
        }
        // In the intro and the game a press goes to the game. On the menu screens FIRE or key 5
        // selects, and any other press moves through Screen.
        if (key[0] == 1 && (state == STATE_INTRO || state >= 13)) {
            game.handleKeyPress(key[1], action);
        } else if (key[0] == 1 && (action == Canvas.FIRE || key[1] == Canvas.KEY_NUM5)) {
            select();
        } else if (key[0] == 1) {
            Screen.forwardKey(key[1], action);
        } else if (key[0] == 2) {
            // Any release clears the menu screens' held key, whatever the state.
            Screen.heldKey = 0;
            if (state >= 13) {
                game.handleKeyRelease(key[1], action);
            }
        } else if (key[0] == 3) {
            // Type 3 means the canvas was shown; type 4, and any other type, runs onLeave.
            onEnter();
        } else {
            onLeave();
        }
    }

    void showMenu() {
        AppState.setState(STATE_MENU);
        // A zero in value 6 means a round can be continued, so Continue comes first and the list
        // has 7 items instead of 6.
        boolean roundOn = AppState.get(6) == 0;
        menuItems = new int[roundOn ? 7 : 6];
        int i = 0;
        if (roundOn) {
            menuItems[i++] = CONTINUE;
        }
        menuItems[i++] = PLAY;
        menuItems[i++] = PARTY;
        menuItems[i++] = AppState.get(3) == 0 ? SOUND : SOUND + 1;
        menuItems[i++] = SCORES;
        menuItems[i++] = RESET;
        menuItems[i] = EXIT;
        openMenu(14, menuItems);
        // openMenu adds the back command, but the main menu has nowhere to go back to.
        commands.remove(menuBackCommand);
        updateSound();
    }

    private void openMenu(int titleId, int[] items) {
        // The box sits 12 px in from each side and 8 px from the top, leaving 48 px below it; on a
        // 240 x 320 screen it is 216 x 264.
        MessageBox.openMenu(items.length, null, Resources.getString(titleId), 0, 12, 8, screenWidth - 24, screenHeight - 56, null);
        for (int i = 0; i < items.length; i++) {
            MessageBox.setItem(i, null, Resources.getString(items[i]), 0);
        }
        // Mode 0 lists items.length entries; the scores screen uses mode 1 with no items for its
        // text.
        Screen.open(0, items.length, null);
        MessageBox.layout(0);
        commands.add(selectCommand, null);
        commands.add(menuBackCommand, null);
    }

    private void select() {
        int state = AppState.getState();
        int item = AppState.selectedIndex;
        // Party item i stores i + 1 in value 13 (the third item stores 3), sets value 12 to 12 and
        // value 10 to 5.
        if (state == STATE_PARTY) {
            AppState.set(12, 12);
            AppState.set(13, item + 1);
            AppState.set(10, 5);
            // setState(19) calls enterState before it zeroes value 10, so the game sees 5 here and
            // 3 for Continue.
            enterGame(19);
        } else if (state == STATE_RESET) {
            // Item 1 (string 30) enters state 13 so the game's enterState runs; showMenu then
            // leaves that state at once, which runs exitState.
            if (item == 1) {
                AppState.setState(13);
            }
            showMenu();
        } else if (state == STATE_SCORES) {
            showMenu();
        } else if (state == STATE_MENU) {
            switch (menuItems[item]) {
                case CONTINUE:
                    AppState.set(10, 3);
                    enterGame(19);
                    break;
                case PLAY:
                    // State 16 is not one that setState zeroes, so value 10 stays 4 for the game.
                    AppState.set(10, 4);
                    enterGame(16);
                    break;
                case PARTY:
                    AppState.setState(STATE_PARTY);
                    openMenu(23, new int[] {24, 25, 26, 27});
                    break;
                case SOUND:
                case SOUND + 1:
                    // Flips value 3 between 0 and 1. The rebuilt menu shows the other label, and
                    // the selection is put back on this item after the rebuild.
                    AppState.set(3, 1 - AppState.get(3));
                    showMenu();
                    AppState.selectedIndex = item;
                    MessageBox.layout(0);
                    break;
                case SCORES:
                    AppState.setState(STATE_SCORES);
                    int[] scores = highScores.scores(0);
                    // With no scores the text is string 34. Otherwise each rank is one line:
                    // scores {500, 300} give "1. " with the game's text for 500, a backslash-n
                    // break, then "2. " with the text for 300.
                    StringBuffer text = new StringBuffer(scores.length == 0 ? Resources.getString(34) : "");
                    for (int rank = 0; rank < scores.length; rank++) {
                        text.append(rank == 0 ? "" : "\\n").append(rank + 1).append(". ")
                                .append(game.formatValue(0, rank, scores[rank]));
                    }
                    MessageBox.open(null, Resources.getString(20), 1, 12, 8, screenWidth - 24, screenHeight - 56, null);
                    MessageBox.setText(text.toString());
                    Screen.open(1, 0, null);
                    commands.add(menuBackCommand, null);
                    break;
                case RESET:
                    AppState.setState(STATE_RESET);
                    openMenu(28, new int[] {33, 30});
                    break;
                // EXIT and any other id save the records and end the MIDlet; destroyApp also stops
                // the loop.
                default:
                    saveRecords();
                    destroyApp(true);
                    notifyDestroyed();
                    break;
            }
        }
    }

    private void enterGame(int state) {
        // The menu's soft-key commands are removed before the state change, so the game starts
        // with neither of them.
        commands.remove(selectCommand);
        commands.remove(menuBackCommand);
        Screen.close(0);
        AppState.setState(state);
    }

    void paintFrame(Graphics g) {
        int state = AppState.getState();
        if (state == STATE_INTRO) {
            paintIntro(g);
        } else if (state < 13) {
            drawBackground(g);
            AppState.forceRepaint = true;
            MessageBox.paint(g);
        } else {
            game.draw(g, false);
        }
        // the soft keys' labels, each command's image beside its key
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(softKeyFont);
        for (int key = 0; key < 2; key++) {
            if (commands.keys[key] != null) {
                String label = commands.keys[key].getLabel();
                // Each label box is the text width plus 2 px on each side and one font height
                // tall, on the bottom edge; the right key's box ends at the right edge.
                int width = softKeyFont.stringWidth(label) + 4;
                int x = key == 0 ? 0 : screenWidth - width;
                g.setColor(0);
                g.fillRect(x, screenHeight - softKeyFont.getHeight(), width, softKeyFont.getHeight());
                g.setColor(0xFFFFFF);
                g.drawString(label, x + 2, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                if (commands.images[key] != null) {
                    // The image sits 2 px outside the label box on its inner side, centred on the
                    // strip. For a 40 px right label on a 240 px screen, the box starts at 200 and
                    // the image's right edge is at 198.
                    g.drawImage(commands.images[key], key == 0 ? width + 2 : x - 2, screenHeight - softKeyFont.getHeight() / 2,
                            (key == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.VCENTER);
                }
            }
        }
    }
}
