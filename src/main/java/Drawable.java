/*
 * Callbacks a game implements so the MIDlet can tell it of state changes and hand it frames,
 * painting, keys, commands, a key remap and value text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface Drawable {
    void enterState();

    void exitState();

    void update(int dt, int now);

    void draw(Graphics g, boolean partial);

    void handleKeyPress(int keyCode, int gameAction);

    void handleKeyRelease(int keyCode, int gameAction);

    void handleCommand(Command c);

    int[][] getKeyMap();

    String formatValue(int format, int n, int value);
}
