/*
 * Checks the first screen after start-up: its size and sound question, and that Yes and No each
 * open the main menu with the matching setting in memory and in record 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartUpTest {
    @Test
    public void asksForSoundThenOpensTheMainMenu() {
        Phone.start();
        assertEquals(176, GameCanvas.screenWidth);
        assertEquals(220, GameCanvas.screenHeight);
        assertEquals("Enable sound?", Phone.lines(GameApp.itemLines[0]));

        // Yes switches the sound on
        GameApp.setSetting(0, 1);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, GameApp.screenId);
        assertTrue(GameApp.idle);
        assertTrue(GameApp.isSetting(1));
        assertEquals(1, GameApp.readRecord(1)[1]);

        // No switches it off and saves that
        Phone.command(14 | 8 << 8);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameApp.screenId);
        assertTrue(GameApp.isSetting(0));
        assertEquals(0, GameApp.readRecord(1)[1]);
    }
}
