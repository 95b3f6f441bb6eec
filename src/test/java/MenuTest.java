/*
 * Tests the main menu through Phone: each item's screen and the way back with the right soft key,
 * Continue after a round, the box and flight restored on Continue, and the pause when the canvas
 * is hidden and the resume when it is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MenuTest {
    @Test
    public void everyItemReachesItsScreenAndContinueShowsOnlyWhileARoundIsUnderWay() throws Exception {
        Phone phone = Phone.atMenu(true);
        assertEquals(GameMIDlet.PLAY, phone.menuItems[0]);
        // Pairs of item id and the state it opens: Party 3, Scores 4, Reset 5 and Play 16.
        int[] screens = {GameMIDlet.PARTY, 3, GameMIDlet.SCORES, 4, GameMIDlet.RESET, 5, GameMIDlet.PLAY, 16};
        for (int i = 0; i < screens.length; i += 2) {
            phone.menu(screens[i]);
            assertEquals(screens[i + 1], AppState.getState());
            phone.press(-7);
            phone.frames(3);
            assertEquals(GameMIDlet.STATE_MENU, AppState.getState());
        }
        phone.menu(GameMIDlet.PLAY);
        // Once a level is picked, the right soft key brings the menu back with Continue first and
        // 7 items.
        phone.press(Canvas.KEY_NUM5);
        phone.frames(5);
        phone.press(-7);
        assertEquals(GameMIDlet.CONTINUE, phone.menuItems[0]);
        assertEquals(7, phone.menuItems.length);
        // menu() skips the release after Exit because the loop has ended; by then saveRecords has
        // written the "Car" store.
        phone.menu(GameMIDlet.EXIT);
        assertTrue(Storage.openInput("Car") != null);
    }

    @Test
    public void continueReturnsToTheSameFlightWithTheOpenBox() throws Exception {
        Phone phone = Phone.level(0);
        String info = MessageBox.text;
        phone.press(-7);
        phone.menu(GameMIDlet.CONTINUE);
        assertEquals(19, AppState.getState());
        assertEquals(info, MessageBox.text);
        assertTrue(MessageBox.visible);
        phone.press(Canvas.KEY_NUM5);
        phone.launch(30000);
        phone.until("lastMenuState", 11);
        Sprite player = (Sprite) phone.get("player");
        // Menu frames do not update the game, so after 30 of them Continue finds the player where
        // it was and hint 125 open again.
        int x = player.x;
        phone.press(-7);
        phone.frames(30);
        phone.menu(GameMIDlet.CONTINUE);
        phone.frames(1);
        assertEquals(x, player.x);
        assertEquals(11, phone.field("lastMenuState"));
        assertEquals(Resources.getString(125), MessageBox.text);
        phone.set("seed", new Long(0));
        phone.press(Canvas.KEY_NUM5);
        phone.frames(5);
        // Closing the restored hint resumes the flight: the menu state becomes 3 and the player
        // moves on.
        assertEquals(3, phone.field("lastMenuState"));
        assertTrue(player.x > x);
    }

    @Test
    public void hidingTheGamePausesItAndShowingItStopsTheMusic() throws Exception {
        Phone phone = Phone.level(0);
        phone.press(Canvas.KEY_NUM5);
        phone.launch(30000);
        phone.frames(5);
        // Making another screen current hides the canvas. The sleep lets the hide event be queued
        // before the frames handle it, and the round drops to the menu with Continue.
        Display.getDisplay(phone).setCurrent(new Form("Call"));
        Thread.sleep(300);
        phone.frames(2);
        assertEquals(GameMIDlet.STATE_MENU, AppState.getState());
        assertEquals(GameMIDlet.CONTINUE, phone.menuItems[0]);
        Display.getDisplay(phone).setCurrent(phone.canvas);
        Thread.sleep(300);
        phone.frames(2);
        // Showing the canvas again runs onEnter, after which musicState is 3.
        assertEquals(3, phone.field("musicState"));
    }

    @Test
    public void hidingTheGameBeforeAnyLevelLeavesTheLevelSelectToThePlayer() throws Exception {
        Phone phone = Phone.start(true);
        phone.frames(3);
        // A hide and show during the intro must not start a round: after the intro, Play still
        // opens the level select, state 16 with menu state 8.
        Display.getDisplay(phone).setCurrent(new Form("Call"));
        Thread.sleep(300);
        phone.frames(2);
        Display.getDisplay(phone).setCurrent(phone.canvas);
        Thread.sleep(300);
        while (AppState.getState() == GameMIDlet.STATE_INTRO) {
            phone.press(Canvas.KEY_NUM5);
        }
        phone.menu(GameMIDlet.PLAY);
        phone.frames(5);
        assertEquals(16, AppState.getState());
        assertEquals(8, phone.field("lastMenuState"));
    }
}
