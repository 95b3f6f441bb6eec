/*
 * Tests party rounds. The Party list picks the player count, and each turn shows that player's
 * prompt and flies a launch at a fixed angle. Each turn then passes through the result (state 26)
 * and the next-turn menu (state 28). After the last turn, state 27 names the winner and the high
 * score table holds the scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PartyTest {
    @Test
    public void threePlayersTakeTurnsAndTheRankingAndScoreTableGetTheirScores() throws Exception {
        Phone phone = Phone.atMenu(true);
        phone.menu(GameMIDlet.PARTY);
        phone.press(Canvas.KEY_NUM8);
        phone.press(Canvas.KEY_NUM8);
        // Item 2 stores 3 players in value 13, and value 12 holds 12 once the game is entered.
        phone.press(Canvas.KEY_NUM5);
        phone.frames(5);
        assertEquals(12, AppState.get(12));
        int[] scores = new int[3];
        for (int turn = 0; turn < 3; turn++) {
            assertTrue(MessageBox.text.endsWith(Resources.format(109, new String[] {"" + (turn + 1)})));
            phone.press(Canvas.KEY_NUM5);
            // Each turn launches at a different angle: 6000, 15000 and 24000.
            phone.launch(6000 + 9000 * turn);
            phone.until("lastMenuState", 10);
            phone.press(Canvas.KEY_NUM5);
            assertEquals(26, AppState.getState());
            scores[turn] = phone.field("totalScore");
            phone.press(Canvas.KEY_NUM5);
            phone.frames(3);
            assertEquals(28, AppState.getState());
            // The first item reads string 71 before the last turn and string 114 after it.
            assertEquals(Resources.getString(turn < 2 ? 71 : 114), MessageBox.itemTexts[0]);
            phone.press(Canvas.KEY_NUM5);
            phone.frames(5);
        }
        assertEquals(27, AppState.getState());
        int best = Math.max(scores[0], Math.max(scores[1], scores[2]));
        // On a tie the earlier player is named, since scores[0] is checked first.
        int winner = best == scores[0] ? 1 : best == scores[1] ? 2 : 3;
        assertTrue(MessageBox.text.endsWith(Resources.format(111, new String[] {"" + winner, "" + best})));
        // All three turns go into the score table, with the best first.
        assertEquals(best, phone.highScores.scores(0)[0]);
        assertEquals(3, phone.highScores.scores(0).length);
    }

    @Test
    public void aReplayAfterTheFourthPlayerAndASecondSeriesKeepTheirOwnRanking() throws Exception {
        Phone phone = Phone.atMenu(true);
        phone.menu(GameMIDlet.PARTY);
        // Three downs pick item 3, four players. Turns 0 to 3 form the first series and turns 4 to
        // 7 the second.
        for (int i = 0; i < 3; i++) {
            phone.press(Canvas.KEY_NUM8);
        }
        phone.press(Canvas.KEY_NUM5);
        phone.frames(5);
        int[] angles = {30000, 6000, 6000, 6000, 6000, 8000, 6000, 6000};
        int best = 0;
        int winner = 0;
        for (int turn = 0; turn < 8; turn++) {
            phone.press(Canvas.KEY_NUM5);
            phone.launch(angles[turn]);
            phone.until("lastMenuState", 10);
            phone.press(Canvas.KEY_NUM5);
            // Only the second series counts toward the expected winner, numbered 1 to 4, and the
            // strict comparison keeps the first of equal scores.
            if (turn > 3 && phone.field("totalScore") > best) {
                best = phone.field("totalScore");
                winner = turn - 3;
            }
            phone.press(Canvas.KEY_NUM5);
            phone.frames(3);
            if (turn == 3) {
                // After the fourth player, the second item of the next-turn menu returns to result
                // state 26, whose next menu then reads string 114.
                phone.press(Canvas.KEY_NUM8);
                phone.press(Canvas.KEY_NUM5);
                phone.until("lastMenuState", 8);
                assertEquals(26, AppState.getState());
                phone.press(Canvas.KEY_NUM5);
                phone.frames(3);
                assertEquals(Resources.getString(114), MessageBox.itemTexts[0]);
            }
            phone.press(Canvas.KEY_NUM5);
            phone.frames(5);
            if (turn == 3) {
                assertEquals(27, AppState.getState());
                // The left soft key on the ranking, state 27, starts the second series.
                phone.press(-6);
                phone.frames(5);
            }
        }
        assertEquals(27, AppState.getState());
        assertTrue(MessageBox.text.endsWith(Resources.format(111, new String[] {"" + winner, "" + best})));
    }
}
