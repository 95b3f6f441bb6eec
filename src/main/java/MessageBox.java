/*
 * Draws a single framed box holding either wrapped text or a list of items, and keeps all its
 * state in static fields, so only one box exists at a time. open resets the content, openMenu then
 * sizes the item arrays that setItem fills, and setText wraps the text. paint draws only when
 * something has set changed or AppState.forceRepaint is on. The scroll position is top, the first
 * row shown: scroll, layout and the key handling in Screen change it, while paint and isAtEnd read
 * it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The one dialog: a text box or a menu, with an optional title bar; "\n" (two characters) breaks a line
public class MessageBox {
    // -1 sizes fill the screen above the soft keys' labels
    static final int SOFT_KEYS = 20;
    public static boolean hasSaved;
    public static String savedTitle;
    public static int savedStyle;
    public static int savedX;
    public static int savedY;
    public static int savedWidth;
    public static int savedHeight;
    public static String savedText;
    static boolean visible;
    static String title;
    static int style;
    static int x;
    static int y;
    static int width;
    static int height;
    static String text = "";
    // items of a menu, -1 for a text box
    static int count = -1;
    private static int alpha;
    private static Image icon;
    private static Image image;
    private static String[] lines = new String[0];
    static Image[] itemIcons;
    static String[] itemTexts;
    static int[] itemFlags;
    private static int top;
    private static boolean changed;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static void open(int boxX, int boxY, int boxWidth, int boxHeight, int boxAlpha, int boxStyle, Image img) {
        open(null, null, boxStyle, boxX, boxY, boxWidth, boxHeight, img);
        // This must come after the call, because open resets alpha to 255. Only alpha 0 changes
        // the drawing: it skips the background fill.
        alpha = boxAlpha;
    }

    public static void open(Image titleIcon, String boxTitle, int boxStyle, int boxX, int boxY, int boxWidth,
            int boxHeight, Image img) {
        visible = true;
        icon = titleIcon;
        title = boxTitle;
        style = boxStyle;
        x = boxX;
        y = boxY;
        // With -1 the box reaches the right screen edge and stops SOFT_KEYS above the bottom. At x
        // 10 and y 30 on a 240 by 320 screen, that gives width 230 and height 270.
        width = boxWidth == -1 ? GameMIDlet.screenWidth - boxX : boxWidth;
        height = boxHeight == -1 ? GameMIDlet.screenHeight - SOFT_KEYS - boxY : boxHeight;
        alpha = 255;
        image = img;
        // Clears any earlier menu or text, so a reused box starts empty, unscrolled and as a text
        // box until openMenu sets a count.
        count = -1;
        text = "";
        lines = new String[0];
        top = 0;
        changed = true;
    }

    public static void reopen(String boxTitle, int boxStyle, int boxX, int boxY, int boxWidth, int boxHeight, Image img) {
        open(null, boxTitle, boxStyle, boxX, boxY, boxWidth, boxHeight, img);
    }

    public static void openMenu(int items, Image titleIcon, String boxTitle, int boxStyle, int boxX, int boxY,
            int boxWidth, int boxHeight, Image img) {
        open(titleIcon, boxTitle, boxStyle, boxX, boxY, boxWidth, boxHeight, img);
        // This is set after open, which always resets count to -1.
        count = items;
        itemIcons = new Image[items];
        itemTexts = new String[items];
        itemFlags = new int[items];
    }

    // flag 2: locked, drawn dimmed
    public static void setItem(int i, Image itemIcon, String itemText, int flags) {
        // The index must be below the item count given to openMenu.
        itemIcons[i] = itemIcon;
        itemTexts[i] = itemText;
        itemFlags[i] = flags;
        changed = true;
    }

    public static void setText(String s) {
        text = s;
        // A new text always starts scrolled to its first line.
        top = 0;
        layout(0);
    }

    // Wraps the text again, or scrolls a menu so that the selected item shows
    public static void layout(int n) {
        if (count < 0) {
            // Subtracting 12 leaves the 6 px margin on each side that paint uses for left-aligned
            // lines.
            lines = wrapText(text, width - 12, font);
            // Clamps top so the last page stays full. With 10 lines and 4 rows shown, top is at
            // most 6; with fewer lines than rows, it is 0.
            top = Math.max(0, Math.min(top, lines.length - rowsShown()));
        } else if (AppState.selectedIndex < top) {
            top = AppState.selectedIndex;
        } else if (AppState.selectedIndex >= top + rowsShown()) {
            top = AppState.selectedIndex - rowsShown() + 1;
        }
        changed = true;
    }

    public static void paint(Graphics g) {
        // Nothing is drawn while the box is closed. An unchanged box is skipped unless a repaint
        // is forced, and clearing the flag here means one forced repaint draws only once.
        if (!visible || !AppState.forceRepaint && !changed) {
            return;
        }
        AppState.forceRepaint = false;
        changed = false;
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if (alpha > 0) {
            g.setColor(0x2D0404);
            g.fillRect(x, y, width, height);
        }
        if (image != null) {
            g.drawImage(image, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xFFCC00);
        g.drawRect(x, y, width - 1, height - 1);
        int rowY = y + 4;
        if (title != null) {
            // The title bar is filled in the frame's gold, so the title is drawn in black on it.
            g.fillRect(x, y, width, titleFont.getHeight() + 4);
            g.setColor(0);
            g.setFont(titleFont);
            g.drawString(title, x + width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
            if (icon != null) {
                g.drawImage(icon, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
            }
            rowY += titleFont.getHeight() + 4;
        }
        g.setFont(font);
        int rows = count < 0 ? lines.length : count;
        // Draws only the rows from top that fit, stopping early when the content ends.
        for (int i = top; i < rows && i < top + rowsShown(); i++) {
            if (count < 0) {
                g.setColor(0xFFFFFF);
                if (style == 1) {
                    g.drawString(lines[i], x + width / 2, rowY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(lines[i], x + 6, rowY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                if (i == AppState.selectedIndex) {
                    // The selection bar switches between two golds with the blink phase that
                    // Screen.update sets.
                    g.setColor(Screen.blink ? 0xFFCC00 : 0xC08000);
                    g.fillRect(x + 4, rowY, width - 8, rowHeight());
                }
                // A locked item stays grey even when selected. Otherwise the selected item is
                // black on the bar and the rest are white.
                g.setColor((itemFlags[i] & 2) != 0 ? 0x808080 : i == AppState.selectedIndex ? 0 : 0xFFFFFF);
                g.drawString(itemTexts[i], x + 8, rowY + 1, Graphics.TOP | Graphics.LEFT);
                if (itemIcons[i] != null) {
                    g.drawImage(itemIcons[i], x + width - 8, rowY + rowHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
                }
            }
            rowY += rowHeight();
        }
        g.setColor(0xFFCC00);
        // The up arrow shows while rows lie above top, and the down arrow below shows while rows
        // remain past the last one shown.
        if (top > 0) {
            g.fillTriangle(x + width - 10, y + height - 14, x + width - 4, y + height - 14, x + width - 7, y + height - 18);
        }
        if (top + rowsShown() < rows) {
            g.fillTriangle(x + width - 10, y + height - 10, x + width - 4, y + height - 10, x + width - 7, y + height - 6);
        }
    }

    public static void scroll(int n) {
        int rows = count < 0 ? lines.length : count;
        // Both bounds are applied, so content shorter than the box keeps top at 0. For a menu,
        // this moves the view without moving the selection.
        top = Math.max(0, Math.min(top + n, rows - rowsShown()));
        changed = true;
    }

    public static boolean isAtEnd() {
        // This is also true when all the content fits in the box.
        return top + rowsShown() >= (count < 0 ? lines.length : count);
    }

    public static void close() {
        visible = false;
    }

    public static void clear() {
        // Only the saved fields are reset; a box that is showing stays open.
        hasSaved = false;
        savedTitle = null;
        savedText = null;
    }

    public static String[] wrapText(String s, int lineWidth, Font f) {
        Vector out = new Vector();
        int start = 0;
        while (true) {
            // Breaks on the two-character sequence, and start moves past both characters.
            int end = s.indexOf("\\n", start);
            String paragraph = s.substring(start, end < 0 ? s.length() : end);
            do {
                int cut = paragraph.length();
                // While the line is too wide, it is cut back to the last space before the cut. A
                // long word with no earlier space is cut one character at a time, and at least one
                // character is kept, so each pass makes progress.
                while (cut > 1 && f.stringWidth(paragraph.substring(0, cut)) > lineWidth) {
                    int space = paragraph.lastIndexOf(' ', cut - 1);
                    cut = space > 0 ? space : cut - 1;
                }
                out.addElement(paragraph.substring(0, cut));
                // Trimming drops the space at the cut, so the next line does not begin with a
                // blank. An empty paragraph still adds one empty line, because the do loop runs
                // once.
                paragraph = paragraph.substring(cut).trim();
            } while (paragraph.length() > 0);
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    public static String[][] wrapPages(String s, int pageHeight, int lineWidth, Font f) {
        String[] all = wrapText(s, lineWidth, f);
        // Each page holds at least one line, even when pageHeight is shorter than a line.
        int perPage = Math.max(1, pageHeight / f.getHeight());
        // The page count rounds up: 10 lines at 4 per page give 3 pages, the last holding 2.
        String[][] pages = new String[(all.length + perPage - 1) / perPage][];
        for (int p = 0; p < pages.length; p++) {
            pages[p] = new String[Math.min(perPage, all.length - p * perPage)];
            System.arraycopy(all, p * perPage, pages[p], 0, pages[p].length);
        }
        return pages;
    }

    private static int rowHeight() {
        // Menu rows are 4 px taller to make room for the selection bar.
        return font.getHeight() + (count < 0 ? 0 : 4);
    }

    private static int rowsShown() {
        // The 8 px covers the 4 px padding at the top and bottom, plus the title bar when there is
        // one. At least one row is always counted, even in a box too small for one.
        int inner = height - 8 - (title != null ? titleFont.getHeight() + 4 : 0);
        return Math.max(1, inner / rowHeight());
    }
}
