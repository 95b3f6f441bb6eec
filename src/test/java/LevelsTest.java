/*
 * Tests the level select, the progress screen shown after a new unlock, and the screens shown once
 * every level is done. passWithTopScore types the cheat, leaves the info box, presses #, waits for
 * result state 10 and then presses through.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelsTest {
    // Passes the level with the cheat's top score, through its rating and results
    static void passWithTopScore(Phone phone) throws Exception {
        phone.keys("58392727274");
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_POUND);
        phone.until("lastMenuState", 10);
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM5);
        phone.frames(3);
    }

    @Test
    public void levelsPastTheUnlockedOneAreLockedAndAStarMarksAPerfectLevel() throws Exception {
        Phone phone = Phone.atMenu(true);
        // With three levels open and level 1 given 8 stars, the items run one past the level
        // index: item 4 is open (flag 0), item 5 is locked (flag 2) and item 2 carries the star
        // icon.
        phone.set("unlockedLevel", new Integer(3));
        ((int[]) phone.get("levelStars"))[1] = 8;
        phone.menu(GameMIDlet.PLAY);
        assertEquals(13, MessageBox.count);
        assertEquals(Resources.getString(51), MessageBox.itemTexts[1]);
        assertEquals(0, MessageBox.itemFlags[4]);
        assertEquals(2, MessageBox.itemFlags[5]);
        assertNull(MessageBox.itemIcons[1]);
        assertTrue(MessageBox.itemIcons[2] != null);
        for (int i = 1; i < 5; i++) {
            phone.press(Canvas.KEY_NUM8);
        }
        phone.press(Canvas.KEY_NUM5);
        phone.frames(3);
        assertEquals(16, AppState.getState());
        // Item 0 opens state 18. The right soft key steps back from 18 to 16, and then from 16 to
        // the main menu.
        AppState.selectedIndex = 0;
        phone.press(Canvas.KEY_NUM5);
        phone.frames(3);
        assertEquals(18, AppState.getState());
        phone.press(-7);
        phone.frames(3);
        assertEquals(16, AppState.getState());
        phone.press(-7);
        assertEquals(GameMIDlet.STATE_MENU, AppState.getState());
    }

    @Test
    public void theProgressScreenOpensAfterANewUnlockAndScrollsItsPages() throws Exception {
        Phone phone = Phone.level(1);
        passWithTopScore(phone);
        // Passing level 1 at the top score opens state 22 with menu state 7. Its pages carry
        // string 141, and the achievement and locked texts begin strings 72 and 78.
        assertEquals(22, AppState.getState());
        assertEquals(7, phone.field("lastMenuState"));
        String[][] pages = (String[][]) phone.get("progressPages");
        assertTrue(pages[0][0].indexOf(Resources.getString(141)) > 0);
        assertTrue(Resources.getString(72).startsWith(((String[][]) phone.get("achievementTexts"))[0][0]));
        assertTrue(Resources.getString(78).startsWith(((String[]) phone.get("lockedText"))[0]));
        // Keys 8 and 2 move progressPart forward and back, and paging on with 8 leaves state 22
        // for 21 within ten presses.
        phone.press(Canvas.KEY_NUM8);
        assertEquals(1, phone.field("progressPart"));
        phone.press(Canvas.KEY_NUM2);
        assertEquals(0, phone.field("progressPart"));
        for (int i = 0; AppState.getState() == 22 && i < 10; i++) {
            phone.press(Canvas.KEY_NUM8);
            phone.frames(2);
        }
        assertEquals(21, AppState.getState());
    }

    @Test
    public void unlockingEveryLevelAndFinishingTheGameShowTheirMessagesAndPictures() throws Exception {
        Phone phone = Phone.level(11);
        int[] best = (int[]) phone.get("levelStars");
        // Each of levels 0 to 10 gets its weight plus 3 as its best; for example, level 0 gets 5
        // and level 3 gets 10.
        int[] weights = {2, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4};
        for (int i = 0; i < weights.length; i++) {
            best[i] = weights[i] + 3;
        }
        passWithTopScore(phone);
        // State 24 shows string 47, then its picture after the left soft key. The next left key
        // opens state 25 with string 48 and its picture, and the last one returns to the main
        // menu.
        assertEquals(24, AppState.getState());
        assertEquals(Resources.getString(47), MessageBox.text);
        phone.press(-6);
        assertTrue(phone.get("unlockAllImage") != null);
        phone.press(-6);
        assertEquals(25, AppState.getState());
        assertEquals(Resources.getString(48), MessageBox.text);
        phone.press(-6);
        assertTrue(phone.get("perfectImage") != null);
        phone.press(-6);
        assertEquals(GameMIDlet.STATE_MENU, AppState.getState());
    }
}
