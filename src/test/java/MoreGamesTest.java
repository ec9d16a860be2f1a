/*
 * Checks the extra main-menu item that opens a list of links to other games. It checks the list's
 * items, keys and colour, then that choosing a link sends a browser request and closes the game.
 * It also checks every field the config file supplies. Messages the emulator shows the user are
 * gathered to see the request.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class MoreGamesTest {
    // What MicroEmulator told the user
    static final Vector<String> messages = new Vector<>();

    @BeforeClass
    public static void startGame() {
        // Every message the emulator reports is kept, so the link test can wait for the address it
        // was asked to open.
        Message.addListener((level, title, text, throwable) -> messages.addElement(text));
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
    }

    static void openLinks() {
        Phone.choose(32000);
        Phone.waitFor("the link list", () -> GameApp.screenId == 6);
        assertTrue(GameApp.idle);
    }

    @Test
    public void mainMenuHasTheItemAfterHelp() {
        Phone.command(14);
        // The item sits right after the help item; its row in screenTable starts at item * 4, with
        // its command in the next slot.
        int item = GameApp.findItem(0, 36) + 1;
        assertEquals(32000, GameApp.screenTable[0][item * 4]);
        assertEquals(13 | 1 << 8, GameApp.screenTable[0][item * 4 + 1]);
        assertEquals("More games", GameApp.itemTexts[item]);
    }

    @Test
    public void linkListShowsBothLinks() {
        openLinks();
        assertEquals("Puzzle Pictures", GameApp.itemTexts[0]);
        assertEquals("Memory Cards", GameApp.itemTexts[1]);
        assertEquals(0, GameApp.selectedItem);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(1, GameApp.selectedItem);
        Phone.press(Phone.UP);
        assertEquals(0, GameApp.selectedItem);

        Image screen = Image.createImage(176, 220);
        synchronized (GameApp.canvas) {
            GameApp.paintMenu(screen.getGraphics());
        }
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 88, 2, 1, 1);
        // The pixel at (88, 2) lies in the list's background, which must be palette entry 2 read
        // from the config.
        assertEquals("the list's colour from /mi", GameApp.palette[2], pixel[0] & 0xffffff);
    }

    @Test
    public void softKeysGoBackOrOpenTheLink() {
        openLinks();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameApp.screenId);

        openLinks();
        // Down then the left soft key opens the second link; the game asks the platform to open it
        // and then leaves.
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitFor("the browser request", () -> messages.toString().contains("http://localhost/games/2"));
        Phone.waitFor("the game to close", () -> MIDletBridge.getCurrentMIDlet() != GameApp.app);
        assertNotSame(GameApp.app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void configReadsEveryField() {
        // Each value read from the config: file format, counts, the strings in order with null
        // after the last, and the palette colours.
        assertEquals(2, GameApp.fileFormat);
        assertEquals(1, GameApp.extraCount);
        assertEquals(2, GameApp.iconCount);
        String[] strings = {"More games", "More games", "http://localhost/more",
                            "More games are waiting at http://localhost/more", "Puzzle Pictures",
                            "http://localhost/games/1", "Memory Cards", "http://localhost/games/2", null};
        for (int i = 0; i < strings.length; i++) {
            assertEquals(strings[i], GameApp.strings[i]);
        }
        assertArrayEquals(new int[] {0x102040, 0xffffff, 0x102040, 0xc0d0ff, 0xffd040, 0x000000}, GameApp.palette);
    }
}
