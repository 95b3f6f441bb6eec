/*
 * Walks the intro from the splash through the title and story pages to the main menu. The splash
 * holds introStage 0 through ten frames and gives way to stage 1 by frame 80.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashTitleAndStoryPagesLeadToTheMainMenu() throws Exception {
        Phone phone = Phone.start(true);
        phone.frames(10);
        assertEquals(0, phone.get("introStage"));
        phone.frames(70);
        assertEquals(1, phone.get("introStage"));
        int pages = ((String[][]) phone.get("introLines")).length;
        assertTrue(pages > 1);
        // The first press turns to page 1, so pages - 1 more presses pass the last page into stage
        // 2. One more press opens the six-item menu with PLAY first.
        phone.press(Canvas.KEY_NUM5);
        assertEquals(1, phone.get("introPage"));
        for (int page = 1; page < pages; page++) {
            phone.press(Canvas.KEY_NUM5);
        }
        assertEquals(2, phone.get("introStage"));
        phone.press(Canvas.KEY_NUM5);
        assertEquals(GameMIDlet.STATE_MENU, AppState.getState());
        assertEquals(6, phone.menuItems.length);
        assertEquals(GameMIDlet.PLAY, phone.menuItems[0]);
    }
}
