import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    @BeforeClass
    public static void startGame() {
        Phone.start();
    }

    @Test
    public void startsWithTheSoundQuestion() {
        assertEquals(8, GameApp.screenId);
        assertEquals("Enable sound?", GameApp.getText(26));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, GameApp.screenId);
        assertTrue(GameApp.isSetting(1));
    }
}
