/*
 * Checks which sound id plays in each phase of the game, and that switching sound off through the
 * menu stops any further plays from being recorded. A Recorder replaces the Phone's Sound so that
 * each played id can be read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundTest {
    /**
     * Records the id only while enabled is true, then always calls the real play. The list
     * therefore stops growing once sound is off.
     */
    static class Recorder extends Sound {
        Vector played = new Vector();

        public void play(int id, int loops) {
            if (enabled) {
                played.addElement(new Integer(id));
            }
            super.play(id, loops);
        }
    }

    @Test
    public void musicFollowsThePhasesAndSoundOffSilencesTheGame() throws Exception {
        Phone phone = Phone.start(true);
        Recorder sound = new Recorder();
        phone.sound = sound;
        while (AppState.getState() == GameMIDlet.STATE_INTRO) {
            phone.press(Canvas.KEY_NUM5);
        }
        // The expected last ids run in order: 89 after the intro, 93 at level start, -1 after the
        // launch, 91 once the flight ends, and 96 after key -7.
        assertEquals(new Integer(89), sound.played.lastElement());
        phone.menu(GameMIDlet.PLAY);
        phone.press(Canvas.KEY_NUM5);
        phone.frames(5);
        assertEquals(new Integer(93), sound.played.lastElement());
        phone.keys("58392727274");
        phone.press(Canvas.KEY_NUM5);
        phone.launch(20000);
        assertEquals(new Integer(-1), sound.played.lastElement());
        phone.press(Canvas.KEY_POUND);
        phone.until("lastMenuState", 10);
        assertEquals(new Integer(91), sound.played.lastElement());
        phone.press(-7);
        assertEquals(new Integer(96), sound.played.lastElement());

        // SOUND sets AppState.get(3) to 1 and moves the selection to the SOUND + 1 item. A second
        // full round then adds no ids.
        phone.menu(GameMIDlet.SOUND);
        assertEquals(1, AppState.get(3));
        assertEquals(GameMIDlet.SOUND + 1, phone.menuItems[AppState.selectedIndex]);
        int count = sound.played.size();
        phone.menu(GameMIDlet.PLAY);
        phone.press(Canvas.KEY_NUM5);
        phone.frames(5);
        phone.press(Canvas.KEY_NUM5);
        phone.launch(20000);
        phone.until("lastMenuState", 10);
        assertEquals(count, sound.played.size());
        assertTrue(!sound.enabled);
    }
}
