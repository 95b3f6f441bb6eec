/*
 * Tests MessageBox wrapping and paging, scrolling a text to its end and back, and moving a menu
 * selection with keys and with a held key over time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

public class MessageBoxTest {
    @Test
    public void textWrapsAtSpacesAndBreaksAtTheTwoCharacterNewline() {
        Phone.start(true);
        Font font = Font.getDefaultFont();
        // The two characters backslash and n break a line, and two such breaks in a row leave an
        // empty line. At the width of "one two", the words wrap at spaces.
        assertArrayEquals(new String[] {"one two", "three", "", "four"},
                MessageBox.wrapText("one two three\\n\\nfour", font.stringWidth("one two"), font));
        // A word wider than the line is cut into pieces that each fit and together keep every
        // character.
        String[] pieces = MessageBox.wrapText("abcdefghij", font.stringWidth("abc"), font);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < pieces.length; i++) {
            assertTrue(font.stringWidth(pieces[i]) <= font.stringWidth("abc"));
            joined.append(pieces[i]);
        }
        assertEquals("abcdefghij", joined.toString());
        // A page two lines tall splits five lines into pages of 2, 2 and 1.
        String[][] pages = MessageBox.wrapPages("a\\nb\\nc\\nd\\ne", font.getHeight() * 2, 100, font);
        assertArrayEquals(new String[][] {{"a", "b"}, {"c", "d"}, {"e"}}, pages);
    }

    @Test
    public void aTextScrollsLineByLineToItsEnd() {
        Phone.start(true);
        MessageBox.open(0, 0, 100, 50, 255, 1, null);
        MessageBox.setText("1\\n2\\n3\\n4\\n5\\n6\\n7\\n8");
        Screen.open(1, 0, null);
        assertFalse(MessageBox.isAtEnd());
        int presses = 0;
        while (!MessageBox.isAtEnd()) {
            Screen.forwardKey(Canvas.KEY_NUM8, 0);
            presses++;
        }
        // Another 8 at the end stays at the end, and UP as a game action scrolls back. The NUM2
        // presses go past the top and stop there, so the same number of scroll(1) steps reaches
        // the end again.
        Screen.forwardKey(Canvas.KEY_NUM8, 0);
        Screen.forwardKey(0, Canvas.UP);
        assertFalse(MessageBox.isAtEnd());
        for (int i = 0; i < presses + 2; i++) {
            Screen.forwardKey(Canvas.KEY_NUM2, 0);
        }
        for (int i = 0; i < presses; i++) {
            MessageBox.scroll(1);
        }
        assertTrue(MessageBox.isAtEnd());
    }

    @Test
    public void theSelectionMovesOverLockedItemsWrapsAndStaysInView() {
        Phone.start(true);
        MessageBox.openMenu(12, null, "Menu", 0, 0, 0, 100, 80, null);
        for (int i = 0; i < 12; i++) {
            // Item 1 has flag 2, yet the selection still lands on it.
            MessageBox.setItem(i, null, "item " + i, i == 1 ? 2 : 0);
        }
        Screen.open(0, 12, null);
        Screen.forwardKey(0, Canvas.DOWN);
        assertEquals(1, AppState.selectedIndex);
        // Up from item 1 goes to 0, then wraps to the last item, 11, which is at the end; down
        // from 11 wraps back to 0.
        Screen.forwardKey(Canvas.KEY_NUM2, 0);
        Screen.forwardKey(Canvas.KEY_NUM2, 0);
        assertEquals(11, AppState.selectedIndex);
        assertTrue(MessageBox.isAtEnd());
        Screen.forwardKey(Canvas.KEY_NUM8, 0);
        assertEquals(0, AppState.selectedIndex);
        assertFalse(MessageBox.isAtEnd());
        // No release follows the last 8. Then 30 ms of Screen.update leave the selection in place,
        // while 500 ms move it one item down.
        Screen.update(30, 30);
        assertEquals(0, AppState.selectedIndex);
        Screen.update(500, 530);
        assertEquals(1, AppState.selectedIndex);
    }
}
