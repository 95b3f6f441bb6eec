/*
 * Checks that string formatting places its arguments, and that each of the twelve levels and the
 * party level loads with its objects and objective marker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ResourcesTest {
    @Test
    public void formatPutsEachArgumentInItsPlace() {
        assertEquals("Player 2: 350", Resources.format(110, new String[] {"2", "350"}));
        // A placeholder with no matching argument stays as written.
        assertEquals("Target: %0", Resources.format(88, new String[0]));
    }

    @Test
    public void everyLevelAndThePartyLevelLoadWithTheirObjectsAndObjectiveMarker() throws Exception {
        // objectives[level] is the type of each level's objective object. Levels 5, 7, 8, 10 and
        // 11 look for it among groundObjects, the others among obstacles, and a match must lie
        // within 70 of markerX[0].
        int[] objectives = {12, 17, 13, 16, 11, 28, 15, 23, 25, 14, 24, 26};
        for (int level = 0; level < 12; level++) {
            Phone phone = Phone.level(level);
            Sprite[] obstacles = (Sprite[]) phone.get("obstacles");
            Sprite[] groundObjects = (Sprite[]) phone.get("groundObjects");
            assertTrue(obstacles.length > 100 && groundObjects.length > 50);
            int marked = ((int[]) phone.get("markerX"))[0];
            boolean found = false;
            Sprite[] objects = level == 5 || level > 6 && level != 9 ? groundObjects : obstacles;
            for (int i = 0; i < objects.length; i++) {
                found |= objects[i].type == objectives[level] && Math.abs(objects[i].getCenterX() - marked) < 70;
            }
            assertTrue("level " + level, found);
        }
        // The party level, reached from the menu, loads obstacles but sets no marker, so
        // markerX[0] is 0.
        Phone phone = Phone.atMenu(true);
        phone.menu(GameMIDlet.PARTY);
        phone.press(Canvas.KEY_NUM5);
        phone.frames(5);
        assertTrue(((Sprite[]) phone.get("obstacles")).length > 100);
        assertEquals(0, ((int[]) phone.get("markerX"))[0]);
    }
}
