/*
 * Runs the menus in the emulated phone, started with a JAD that supplies the name and version the
 * about screen shows. It checks moving and choosing items, the settings stored in record 1, the
 * help, about and records screens, and the key mapping. It also checks drawLabelText's placement,
 * wrapping, clipping, outline and scrolling by reading pixels back from off-screen images. Drawing
 * calls hold the canvas lock, so the game loop cannot tick or paint between them.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    @BeforeClass
    public static void startWithJad() throws IOException {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Picture Memory,,GameApp\nMIDlet-Name: Picture Memory\nMIDlet-Version: 2.5.1\n");
        out.close();
        Phone.start("--propertiesjad", jad.getPath());
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void mainMenuMovesAndChooses() {
        Phone.command(14);
        String[] items = {"Play", "Gallery", "Records", "Settings", "Help", "More games", "About", "Exit"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], GameApp.itemTexts[i + 1]);
        }
        assertEquals(1, GameApp.selectedItem);
        int top = GameApp.scrollY;
        // Seven downs take item 1 to the last item 8; the list follows by lowering scrollY.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(8, GameApp.selectedItem);
        assertTrue("the list scrolls up", GameApp.scrollY < top);
        // At the last item a further down keeps it, so the list does not wrap.
        Phone.press(Phone.DOWN);
        assertEquals(8, GameApp.selectedItem);
        Phone.press(Phone.UP);
        assertEquals(7, GameApp.selectedItem);

        // Left soft key, fire and 5 choose; the right soft key goes back
        Phone.command(14);
        // Two downs from item 1 select item 3, whose screen is 9; fire and key 5 are checked to
        // choose too.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(9, GameApp.screenId);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameApp.screenId);
        assertEquals(3, GameApp.selectedItem);
        Phone.press(Phone.FIRE);
        assertEquals(9, GameApp.screenId);
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN);
        Phone.digit(5);
        assertEquals(2, GameApp.screenId);
    }

    @Test
    public void wideItemTextScrollsSideways() {
        Phone.command(14);
        assertFalse("a short text stays", labelMoves("Play"));
        assertTrue("a wide text moves", labelMoves("Play, then look at the pictures in the gallery"));
    }

    /** Whether the selected item looks different after some frames */
    private static boolean labelMoves(String text) {
        // Compares the first frame after a reset with the sixth; only a moving label makes them
        // differ.
        Image first = Image.createImage(176, 220);
        Image later = Image.createImage(176, 220);
        // paint is synchronized on the canvas, so holding the lock keeps the game loop from
        // drawing items and moving labels between these frames.
        synchronized (GameApp.canvas) {
            GameApp.itemTexts[1] = text;
            GameApp.canvas.labelsChanged = true;
            GameApp.drawItems(first.getGraphics());
            for (int i = 0; i < 5; i++) {
                GameApp.drawItems(later.getGraphics());
            }
        }
        int[] a = new int[176 * 220];
        int[] b = new int[176 * 220];
        first.getRGB(a, 0, 176, 0, 0, 176, 220);
        later.getRGB(b, 0, 176, 0, 0, 176, 220);
        return !java.util.Arrays.equals(a, b);
    }

    @Test
    public void settingsSaveOneChoice() {
        Phone.choose(46);
        assertEquals(2, GameApp.screenId);
        // Off, Music, Effects: fire checks the selected one only
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Fire on the third item changes only that item's check value; the other two stay as they
        // were.
        assertArrayEquals(new byte[] {2, 2, 1}, GameApp.itemChecks);
        assertTrue(GameApp.isSetting(2));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, GameApp.screenId);
        // The left soft key writes the choice, so record 1 holds it at index 2.
        assertEquals(1, GameApp.readRecord(1)[2]);

        // The right soft key leaves the saved choice
        Phone.choose(46);
        Phone.press(Phone.FIRE);
        assertTrue(GameApp.isSetting(0));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameApp.screenId);
        assertTrue(GameApp.isSetting(2));

        // Kept across restarts: read back from the record store
        GameApp.setSetting(1, 1);
        GameApp.loadSettings();
        assertTrue(GameApp.isSetting(2));
        assertFalse(GameApp.isSetting(1));
    }

    @Test
    public void helpShowsDescriptionHowToPlayAndControls() {
        Phone.choose(36);
        assertEquals(3, GameApp.screenId);
        Phone.press(Phone.FIRE);
        assertEquals(16, GameApp.screenId);
        // The help items show their texts wrapped into lines; spaces are dropped for the second
        // because wrapping moves them.
        assertEquals(GameApp.getText(65549), Phone.lines(GameApp.itemLines[0]));
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(17, GameApp.screenId);
        assertEquals(GameApp.getText(65548).replaceAll(" ", ""),
                     Phone.lines(GameApp.itemLines[0]).replaceAll(" ", ""));
        int top = GameApp.scrollY;
        Phone.press(Phone.DOWN);
        assertTrue("long text scrolls", GameApp.scrollY < top);
        Phone.press(Phone.UP);
        assertEquals(top, GameApp.scrollY);
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(15, GameApp.screenId);
        assertTrue(Phone.lines(GameApp.itemLines[0]).startsWith(
                "Keys 1-9: type the numbers in the order shown Up, down: scroll the text"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameApp.screenId);
    }

    @Test
    public void aboutShowsCompanyNameAndVersion() {
        Phone.choose(38);
        assertEquals(5, GameApp.screenId);
        assertEquals("(c) 2008, Picture Memory developers Picture Memory 2.5.1",
                     Phone.lines(GameApp.itemLines[0]));
    }

    @Test
    public void recordsShowAndResetAResult() {
        // With the scores record gone, Easy shows no result.
        GameApp.deleteRecord(2);
        Phone.choose(37);
        assertEquals(9, GameApp.screenId);
        Phone.press(Phone.FIRE);
        assertEquals(20, GameApp.screenId);
        assertEquals("Easy", GameApp.itemTexts[1]);
        assertEquals("No result yet", Phone.lines(GameApp.itemLines[0]));

        // A run of Easy that reached level 2 in 1:05
        GameApp.app.difficulty = 0;
        GameApp.app.level = 1;
        GameApp.playTime = 65000;
        assertTrue(GameApp.app.saveIfBest());
        Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
        assertEquals(10, GameApp.screenId);
        assertEquals("Level reached: 2 Time: 01 : 05", Phone.lines(GameApp.itemLines[0]));

        // On the result screen the left soft key opens the reset dialog 13, and confirming it
        // clears the Easy score and returns to screen 20.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(13, GameApp.screenId);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(20, GameApp.screenId);
        assertFalse(GameApp.app.hasScore(0));
    }

    @Test
    public void settingsExcludeEachOther() {
        // Record 1 is saved first and written back at the end, so the other tests keep their
        // settings.
        byte[] saved = GameApp.readRecord(1);
        GameApp.setSetting(2, 1);
        assertTrue(GameApp.isSetting(2));
        assertFalse(GameApp.isSetting(1) || GameApp.isSetting(5) || GameApp.isSetting(0));
        GameApp.setSetting(1, 1);
        assertTrue(GameApp.isSetting(1));
        assertFalse(GameApp.isSetting(2));
        GameApp.setSetting(0, 1);
        assertTrue(GameApp.isSetting(0));
        assertFalse(GameApp.isSetting(1) || GameApp.isSetting(2) || GameApp.isSetting(5));
        GameApp.writeRecord(1, saved);
        GameApp.loadSettings();
    }

    @Test
    public void labelsPlaceTheirText() {
        GameCanvas canvas = GameApp.canvas;
        synchronized (canvas) {
            labelsIn(canvas);
        }
    }

    private static void labelsIn(GameCanvas canvas) {
        javax.microedition.lcdui.Font font = GameCanvas.fonts[1];
        // Bounds 100 by 60 with an offset of 2 pixels left per frame, used by the scrolling check
        // at the end.
        canvas.setLabelBounds(3, 0, 0, 100, 60);
        canvas.setLabelOffset(3, -2, 0);

        canvas.setLabel(3, 0, 0, 100, 60, 4 | 8);
        int[] box = drawLabel(canvas, "ab", font);
        // The midpoint of the black pixels must be within 3 pixels of the label's centre
        // horizontally and 4 vertically.
        assertEquals("centred", 50, (box[0] + box[2]) / 2, 3);
        assertEquals("centred vertically", 30, (box[1] + box[3]) / 2, 4);

        canvas.setLabel(3, 0, 0, 100, 60, 1);
        box = drawLabel(canvas, "ab", font);
        assertTrue("left", box[0] < 3 && box[1] < 4);

        canvas.setLabel(3, 0, 0, 100, 60, 1 | 32);
        box = drawLabel(canvas, "one two three four five six seven", font);
        // More than one font height of black pixels shows the text went over several lines.
        assertTrue("wrapped over lines", box[3] - box[1] > font.getHeight());
        assertTrue(box[2] < 100);

        canvas.setLabel(3, 0, 0, 40, 60, 1);
        box = drawLabel(canvas, "one two three four five", font);
        assertTrue("clipped to the label", box[2] < 40);

        canvas.setLabel(3, 0, 0, 100, 60, 4 | 8 | 128);
        Image image = Image.createImage(100, 60);
        // Black text with a red shadow; any red pixel proves the outline was drawn.
        canvas.drawLabelText("ab", 3, font, image.getGraphics(), 0x000000, 0xff0000);
        int[] pixels = new int[100 * 60];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 60);
        boolean outlined = false;
        for (int i = 0; i < pixels.length; i++) {
            outlined |= (pixels[i] & 0xffffff) == 0xff0000;
        }
        assertTrue("outlined", outlined);

        // A wide line moves until it has left the bounds, then starts again
        canvas.setLabel(3, 0, 0, 40, 20, 1 | 256);
        int[] first = frame(canvas, font);
        assertFalse("moves", java.util.Arrays.equals(first, frame(canvas, font)));
        int frames = 2;
        while (!java.util.Arrays.equals(first, frame(canvas, font))) {
            assertTrue("starts again", ++frames < 200);
        }
        assertTrue("gone out of the bounds first", frames > font.stringWidth("one two three four five") / 2);
    }

    private static int[] frame(GameCanvas canvas, javax.microedition.lcdui.Font font) {
        Image image = Image.createImage(100, 60);
        canvas.drawLabelText("one two three four five", 3, font, image.getGraphics(), 0, 0);
        int[] pixels = new int[100 * 60];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 60);
        return pixels;
    }

    /** Draw black 'text' in label 3 on white; returns the box of black pixels: left, top, right, bottom */
    private static int[] drawLabel(GameCanvas canvas, String text, javax.microedition.lcdui.Font font) {
        Image image = Image.createImage(100, 60);
        Graphics g = image.getGraphics();
        canvas.drawLabelText(text, 3, font, g, 0x000000, 0x000000);
        int[] pixels = new int[100 * 60];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 60);
        // Starts inverted so the first black pixel sets every side; a new mutable image is white,
        // so only the text is black.
        int[] box = {100, 60, -1, -1};
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == 0) {
                box[0] = Math.min(box[0], i % 100);
                box[1] = Math.min(box[1], i / 100);
                box[2] = Math.max(box[2], i % 100);
                box[3] = Math.max(box[3], i / 100);
            }
        }
        assertNotEquals("text drawn", -1, box[2]);
        return box;
    }

    @Test
    public void keysMapToGameKeys() {
        // Expected indexes from keyIndex: game actions give 14 plus their action, soft keys 12 and
        // 13, and digits their value.
        int[][] keys = {{Phone.UP, 15}, {Phone.DOWN, 20}, {Phone.LEFT, 16}, {Phone.RIGHT, 19},
                        {Phone.FIRE, 22}, {Phone.LEFT_SOFT, 12}, {Phone.RIGHT_SOFT, 13},
                        {GameCanvas.KEY_NUM0 + 7, 7}};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i][1], GameApp.canvas.keyIndex(keys[i][0]));
        }
        Phone.command(14);
        // In menu mode keyPressed sets the bit before moving the selection, and keyReleased clears
        // it.
        GameApp.canvas.keyPressed(Phone.UP);
        assertTrue(GameCanvas.isKeyPressed(15));
        assertFalse(GameCanvas.isKeyPressed(20));
        GameApp.canvas.keyReleased(Phone.UP);
        assertFalse(GameCanvas.isKeyPressed(15));
    }
}
