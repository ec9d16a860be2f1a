/*
 * Checks that choosing the exit command sets canvas state 3, lets the game-loop thread end, and
 * unregisters the game as the current MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class ExitTest {
    @Test
    public void exitClosesTheMidlet() {
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        assertSame(GameApp.app, MIDletBridge.getCurrentMIDlet());
        Phone.choose(31);
        assertEquals(3, GameApp.canvas.state);
        Phone.waitFor("the game loop to end", () -> !GameApp.canvas.thread.isAlive());
        assertNotSame(GameApp.app, MIDletBridge.getCurrentMIDlet());
    }
}
