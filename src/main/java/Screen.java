/*
 * Handles navigation keys for whichever MessageBox is showing. Up or 2 and down or 8 move a menu's
 * selection, wrapping round, or scroll a text box by one row. forwardKey acts at once and
 * remembers the key; update, given the elapsed and current time, blinks the selection and repeats
 * the held key. In this code, only open clears the held key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Input for the open MessageBox: kind 0 a menu of count items, kind 1 a text
public class Screen {
    static boolean blink;
    static int heldKey;
    private static int heldAction;
    private static int heldTime;
    private static int kind = -1;
    private static int count;

    // A menu opens on its first item
    public static void open(int screenKind, int items, Image img) {
        kind = screenKind;
        count = items;
        heldKey = 0;
        AppState.selectedIndex = 0;
    }

    public static void close(int n) {
        kind = -1;
        MessageBox.close();
    }

    // Blinks the selection and repeats a held key
    public static void update(int dt, int now) {
        // The phase flips every 300 ms of now.
        blink = now / 300 % 2 == 0;
        if (heldKey != 0) {
            heldTime += dt;
            // The first repeat comes after 400 ms held. Subtracting 120 leaves 280, so each
            // further repeat follows 120 ms later.
            if (heldTime > 400) {
                heldTime -= 120;
                move(heldKey, heldAction);
            }
        }
    }

    public static void forwardKey(int keyCode, int gameAction) {
        heldKey = keyCode;
        heldAction = gameAction;
        heldTime = 0;
        move(keyCode, gameAction);
    }

    private static void move(int keyCode, int gameAction) {
        int step = 0;
        if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            step = -1;
        } else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            step = 1;
        }
        if (step != 0 && kind == 0 && count > 0) {
            // Adding count before the modulo keeps the index non-negative: moving up from 0 in 5
            // items gives 4.
            AppState.selectedIndex = (AppState.selectedIndex + step + count) % count;
            MessageBox.layout(0);
        } else if (step != 0 && kind == 1) {
            MessageBox.scroll(step);
        }
    }
}
