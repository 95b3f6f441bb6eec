/*
 * Drives the game through the Phone harness to check a whole round: the level intro, the launch,
 * the flight steered by posted keys, the landing, the score summary and the menu after it. It also
 * covers hitting the marked objective, replaying the last flight, and how long a target obstacle
 * stays in play. Each test builds its Phone with Phone.level, then only presses keys, runs frames
 * and reads or writes game fields by name. The assertions therefore depend on those field names
 * and state numbers. AppState and MessageBox are static, so each read shows whatever the last call
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
    @Test
    public void aLaunchFliesLandsAndLeadsToTheAfterLevelMenu() throws Exception {
        Phone phone = Phone.level(0);
        // The level opens in menu state 9 with the level's intro text. Pressing 5 moves it to
        // state 1, where the needle angle must differ before and after ten frames.
        assertEquals(9, phone.field("lastMenuState"));
        assertTrue(MessageBox.text.startsWith("EL PASO"));
        phone.press(Canvas.KEY_NUM5);
        assertEquals(1, phone.field("lastMenuState"));
        int needle = phone.field("needleAngle");
        phone.frames(10);
        assertTrue(needle != phone.field("needleAngle"));

        // After launch(12000) the player is in state 2. Posting key 5 with 1 leads to player state
        // 1 and fuel below 4000 within 20 frames. Posting it with 2 leaves the camera past x 300.
        phone.launch(12000);
        Sprite player = (Sprite) phone.get("player");
        assertEquals(3, phone.field("lastMenuState"));
        assertEquals(2, player.state);
        phone.post(new int[] {1, Canvas.KEY_NUM5});
        phone.frames(20);
        assertEquals(1, player.state);
        assertTrue(phone.field("fuel") < 4000);
        phone.post(new int[] {2, Canvas.KEY_NUM5});
        phone.frames(20);
        assertTrue(phone.field("cameraX") > 300);

        // At lastMenuState 10 the player's y is at most 10 and the distance score is above 1000.
        // The message must contain string 108.
        phone.until("lastMenuState", 10);
        assertTrue(player.getY() <= 10);
        assertTrue(phone.field("distanceScore") > 1000);
        assertTrue(MessageBox.text.indexOf(Resources.getString(108)) > 0);
        // The first press shows state 20, with string 87 filled in with the distance, bonus, combo
        // and total scores in that order. The second press and three frames reach state 21 with
        // index 1 selected.
        phone.press(Canvas.KEY_NUM5);
        assertEquals(20, AppState.getState());
        assertTrue(MessageBox.text.startsWith(Resources.format(87, new String[] {"" + phone.field("distanceScore"),
                "" + phone.field("bonusScore"), "" + phone.field("comboScore"), "" + phone.field("totalScore")})));
        phone.press(Canvas.KEY_NUM5);
        phone.frames(3);
        assertEquals(21, AppState.getState());
        assertEquals(1, AppState.selectedIndex);
    }

    @Test
    public void hittingTheMarkedTargetCompletesTheObjectiveAndUnlocksTheNextLevel() throws Exception {
        Phone phone = Phone.level(1);
        phone.press(Canvas.KEY_NUM5);
        Sprite[] obstacles = (Sprite[]) phone.get("obstacles");
        Sprite target = null;
        // The loop has no bound, so it relies on the level holding a type 17 obstacle. Without
        // one, the array access throws. markerX[0] must equal that target's center x.
        for (int i = 0; target == null; i++) {
            target = obstacles[i].type == 17 ? obstacles[i] : null;
        }
        assertEquals(target.getCenterX(), ((int[]) phone.get("markerX"))[0]);
        phone.launch(12000);
        Sprite player = (Sprite) phone.get("player");
        // Putting the player on the target's center at height 60, with large velocities, must
        // produce a hit within five frames. The hit sets ballLaunched, moves to state 4 and adds
        // at least 500 bonus.
        player.setCenter(target.getCenterX(), 60);
        player.vx = 100000;
        player.vy = -300000;
        phone.frames(5);
        assertTrue(((Boolean) phone.get("ballLaunched")).booleanValue());
        assertEquals(4, phone.field("lastMenuState"));
        assertTrue(phone.field("bonusScore") >= 500);

        phone.until("lastMenuState", 10);
        assertTrue(MessageBox.text.indexOf(Resources.getString(107)) > 0);
        assertEquals(2, phone.field("unlockedLevel"));
        // Keys 5 and -6 are pressed, with seed set back to 0 before each pair, until state 21 is
        // reached.
        while (AppState.getState() != 21) {
            phone.set("seed", new Long(0));
            phone.press(Canvas.KEY_NUM5);
            phone.press(-6);
            phone.frames(5);
        }
        // Choosing item 0 in state 21 sets AppState.get(12) to 2, the level just unlocked, whose
        // intro starts with "LUBBOCK".
        AppState.selectedIndex = 0;
        phone.press(Canvas.KEY_NUM5);
        phone.frames(5);
        assertEquals(2, AppState.get(12));
        assertTrue(MessageBox.text.startsWith("LUBBOCK"));
    }

    @Test
    public void theReplayShowsTheLastFlightWithItsClock() throws Exception {
        Phone phone = Phone.level(0);
        phone.press(Canvas.KEY_NUM5);
        // The player's x and roundTime are taken 20 frames after the launch. After the flight
        // ends, 5, 5, three frames, 8 and 5 start the replay. Single frames then run until
        // roundTime catches up, so the replayed x must lie within 60 of the recorded one.
        phone.launch(30000);
        phone.frames(20);
        Sprite player = (Sprite) phone.get("player");
        int flownX = player.getX();
        int flownTime = phone.field("roundTime");
        phone.until("lastMenuState", 10);
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM5);
        phone.frames(3);
        phone.press(Canvas.KEY_NUM8);
        phone.press(Canvas.KEY_NUM5);
        while (phone.field("roundTime") < flownTime) {
            phone.frames(1);
        }
        assertTrue(((Boolean) phone.get("replayMode")).booleanValue());
        assertTrue(Math.abs(player.getX() - flownX) < 60);
        assertTrue(phone.field("elapsedMillis") >= flownTime);
        // The top-left pixel of the last frame must be black once alpha is masked off.
        int[] pixel = new int[1];
        phone.frameImage.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
        // The replay ends at lastMenuState 8 and returns to state 20.
        phone.until("lastMenuState", 8);
        assertEquals(20, AppState.getState());
    }

    @Test
    public void aTargetStandingOnTheGroundStaysInPlayUntilThePlayerHasPassedIt() throws Exception {
        Phone phone = Phone.level(1);
        phone.press(Canvas.KEY_NUM5);
        phone.launch(4000);
        Sprite[] obstacles = (Sprite[]) phone.get("obstacles");
        int target = 0;
        // While the player's center is left of the first type 17 obstacle's center, firstObstacle
        // must never pass that obstacle's index. This is checked after every frame.
        while (obstacles[target].type != 17) {
            target++;
        }
        Sprite player = (Sprite) phone.get("player");
        while (player.getCenterX() < obstacles[target].getCenterX()) {
            phone.frames(1);
            assertTrue(phone.field("firstObstacle") <= target);
        }
    }
}
