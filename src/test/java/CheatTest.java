/*
 * Checks a key code typed on a level's aiming screen. Phone plays level 0 from the menu, and
 * keys() sends digits by their character codes, which match the KEY_NUM codes, with frames after
 * each. Private game fields are read by reflection. The second test checks that the cheat keys do
 * nothing once the result is showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CheatTest {
    @Test
    public void theCodeOnTheAimingScreenTurnsCheatsOnForFuelAndEndingTheLevel() throws Exception {
        Phone phone = Phone.level(0);
        // The 5 is the press that leaves the info box, as before launching in the other tests.
        // Typing 83927, then 27274 after a 3.1 s gap, does not unlock, so the gap breaks the
        // entry.
        phone.keys("583927");
        phone.tick(3100, phone.now += 3100);
        phone.keys("27274");
        assertFalse(((Boolean) phone.get("cheatUnlocked")).booleanValue());
        // The ten digits 8392727274 in one run unlock it.
        phone.keys("8392727274");
        assertTrue(((Boolean) phone.get("cheatUnlocked")).booleanValue());
        assertEquals(Resources.getString(121), MessageBox.text);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(1, phone.field("lastMenuState"));

        phone.launch(20000);
        // Holding 5 for 30 frames burns fuel. Key 1 fills it back to 4000, and * ends the level,
        // reaching menu state 10 with unlockedLevel raised to 1.
        phone.post(new int[] {1, Canvas.KEY_NUM5});
        phone.frames(30);
        phone.post(new int[] {2, Canvas.KEY_NUM5});
        assertTrue(phone.field("fuel") < 4000);
        phone.press(Canvas.KEY_NUM1);
        assertEquals(4000, phone.field("fuel"));
        phone.press(Canvas.KEY_STAR);
        phone.until("lastMenuState", 10);
        assertTrue(MessageBox.text.indexOf(Resources.getString(106)) > 0);
        assertEquals(1, phone.field("unlockedLevel"));
    }

    @Test
    public void theCheatKeysDoNothingOnceTheRoundIsOver() throws Exception {
        Phone phone = Phone.level(0);
        phone.keys("58392727274");
        phone.press(Canvas.KEY_NUM5);
        phone.launch(12000);
        phone.until("lastMenuState", 10);
        assertTrue(MessageBox.text.indexOf(Resources.getString(108)) > 0);
        // Neither # nor * changes the menu state after the round ends; 5 then moves on to state
        // 20.
        phone.press(Canvas.KEY_POUND);
        phone.press(Canvas.KEY_STAR);
        phone.frames(5);
        assertEquals(10, phone.field("lastMenuState"));
        phone.press(Canvas.KEY_NUM5);
        assertEquals(20, AppState.getState());
    }
}
