/*
 * Drives the gallery in the emulated phone. Each test sets the unlocked progress, opens the
 * gallery and waits for the loader thread to finish before checking the page, the loaded picture
 * and where it sits. Pictures are compared by one pixel at (80, 80) against the same resource
 * loaded directly. All tests share one started game.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GalleryTest {
    static GameApp app;
    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        app = GameApp.app;
        canvas = GameApp.canvas;
    }

    /** Gallery from the main menu, until its picture is loaded */
    static void openGallery() {
        Phone.choose(32);
        // SoundChannel clears activeChannel after loading and running its follow-up command, so
        // null means the picture and state are ready.
        Phone.waitFor("the gallery", () -> GameCanvas.activeChannel == null);
        assertEquals(16, canvas.state);
        assertFalse(GameApp.idle);
    }

    /** Press 'key' and wait for page 'page' */
    static void page(int key, int page) {
        Phone.press(key);
        // Both conditions are needed, since the loader may not have started when the key returns.
        Phone.waitFor("page " + page, () -> GameCanvas.activeChannel == null && app.pageIndex == page);
    }

    @Test
    public void emptyGalleryAsksForAFinishedLevel() {
        app.progress = 0;
        openGallery();
        assertEquals(-1, app.pageIndex);
        Phone.waitFor("its message", () -> GameApp.messageLines != null &&
                      Phone.lines(GameApp.messageLines).equals(GameApp.getText(65536)));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GameApp.idle);
        assertEquals(0, GameApp.screenId);
    }

    @Test
    public void finishedPicturesPageBothWays() {
        assertEquals("no game played since the start", 0, GameApp.gridCols);
        // Progress as a saved game brings it
        app.progress = 3;
        // Saving progress 3 and loading it back after zeroing the field shows the value comes from
        // the saved game.
        app.saveProgress(3);
        app.progress = 0;
        app.loadProgress(3);

        openGallery();
        assertEquals(0, app.pageIndex);
        assertEquals(160, app.imageWidth);
        // The screen is 176 by 220, so the 160-pixel picture gives originX 8, and originY follows
        // SoundChannel's centring below the header.
        assertEquals((176 - 160) / 2, GameApp.originX);
        assertEquals((220 + GameApp.layout[18] + 4 - 160) / 2, GameApp.originY);
        assertEquals(color("/level_00.png"), color(canvas.levelImage));

        page(Phone.RIGHT, 1);
        assertEquals(color("/level_01.png"), color(canvas.levelImage));
        page(GameCanvas.KEY_NUM6, 2);
        page(GameCanvas.KEY_NUM4, 1);
        page(Phone.LEFT, 0);
        // Going left from the first page keeps page 0 and the gallery state.
        Phone.press(Phone.LEFT);
        assertEquals(0, app.pageIndex);
        assertEquals(16, canvas.state);
    }

    private static int color(String picture) {
        try {
            return color(Image.createImage(picture));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static int color(Image image) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 80, 80, 1, 1);
        return pixel[0];
    }

    @Test
    public void pagingPastTheUnlockedPicturesAsksForMoreLevels() {
        app.progress = 2;
        openGallery();
        page(Phone.RIGHT, 1);
        // With progress 2 only pages 0 and 1 are open, so going right from page 1 shows the
        // gallery dialog 17 instead.
        Phone.press(Phone.RIGHT);
        assertEquals(17, canvas.state);
        assertEquals(GameApp.getText(65537), app.softLabel);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(16, canvas.state);
        assertEquals(1, app.pageIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameApp.screenId);
    }
}
