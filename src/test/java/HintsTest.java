/*
 * Checks that level 0's hints come in order. hint() waits up to 500 frames for menu state 11,
 * reads the box text, zeroes the game's seed and closes the box with 5.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HintsTest {
    // Runs frames until a hint box opens, and closes it
    static String hint(Phone phone) throws Exception {
        for (int i = 0; i < 500 && phone.field("lastMenuState") != 11; i++) {
            phone.frames(1);
        }
        phone.frames(1);
        String text = MessageBox.text;
        phone.set("seed", new Long(0));
        phone.press(Canvas.KEY_NUM5);
        return text;
    }

    @Test
    public void theTargetTappingAndFuelHintsShowInTheFirstLevel() throws Exception {
        Phone phone = Phone.level(0);
        phone.press(Canvas.KEY_NUM5);
        phone.launch(20000);
        assertEquals(Resources.getString(125), hint(phone));
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(Resources.getString(112), hint(phone));
        // This press gets no release, so key 5 stays held for the fuel hint.
        phone.post(new int[] {1, Canvas.KEY_NUM5});
        assertEquals(Resources.getString(113), hint(phone));
    }
}
