/*
 * Checks that saved progress survives a restart and is cleared by reset, and that the high-score
 * screen keeps the best five. Phone.atMenu(false) starts a new phone at the main menu, so values
 * read after it come from what the game stored on exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void progressIsThereAtTheNextStartUntilResetClearsIt() throws Exception {
        // The stars, achievement flags and perfectShown are written straight into the game, then
        // the game exits through the menu. The restarted phone must read them back, and
        // AppState.get(7) must be 0.
        Phone phone = Phone.level(3);
        ((int[]) phone.get("levelStars"))[2] = 7;
        ((boolean[]) phone.get("achieved"))[4] = true;
        ((boolean[]) phone.get("everAchieved"))[5] = true;
        phone.set("perfectShown", Boolean.TRUE);
        phone.press(-7);
        phone.menu(GameMIDlet.EXIT);

        phone = Phone.atMenu(false);
        assertEquals(3, phone.field("unlockedLevel"));
        assertEquals(7, ((int[]) phone.get("levelStars"))[2]);
        assertTrue(((boolean[]) phone.get("achieved"))[4]);
        assertTrue(((boolean[]) phone.get("everAchieved"))[5]);
        assertTrue(((Boolean) phone.get("perfectShown")).booleanValue());
        assertEquals(0, AppState.get(7));

        // RESET followed by keys 8 and 5 returns to the menu. A new start then reads unlocked
        // level, stars and achievements as zero or false.
        phone.menu(GameMIDlet.RESET);
        phone.press(Canvas.KEY_NUM8);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(GameMIDlet.STATE_MENU, AppState.getState());
        phone = Phone.atMenu(false);
        assertEquals(0, phone.field("unlockedLevel"));
        assertEquals(0, ((int[]) phone.get("levelStars"))[2]);
        assertFalse(((boolean[]) phone.get("achieved"))[4]);
    }

    @Test
    public void theHighScoresScreenListsTheBestFiveSubmitted() throws Exception {
        Phone phone = Phone.start(true);
        // Six scores go to table 0 out of order, and table 1 stays empty. The screen lists table 0
        // highest first and drops 100, the lowest. The expected "\\n" is a backslash and n, not a
        // newline.
        int[] submitted = {300, 100, 500, 200, 600, 400};
        for (int i = 0; i < submitted.length; i++) {
            phone.highScores.submit(0, new int[] {submitted[i]}, "");
        }
        assertEquals(0, phone.highScores.scores(1).length);
        phone = Phone.atMenu(false);
        phone.menu(GameMIDlet.SCORES);
        assertEquals(GameMIDlet.STATE_SCORES, AppState.getState());
        assertEquals("1. 600\\n2. 500\\n3. 400\\n4. 300\\n5. 200", MessageBox.text);
    }
}
