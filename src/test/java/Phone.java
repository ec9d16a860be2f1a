import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Runs the real MIDlet in MicroEmulator's headless runner and presses its keys */
class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Start the game once for this JVM ('args' go to MicroEmulator) and wait for its first screen */
    static void start(String... args) {
        // The game starts only once per JVM: a later call returns at once and its 'args' are
        // ignored, so every test class shares one running game.
        if (GameApp.canvas == null) {
            String[] all = new String[args.length + 2];
            System.arraycopy(args, 0, all, 0, args.length);
            // Appended after the caller's arguments, with the MIDlet class last.
            all[args.length] = "--usesystemclassloader";
            all[args.length + 1] = "GameApp";
            // Threads that the emulator has not made, as the game loop is here, find images through
            // the current MIDlet, and through none until startApp names it: name the game once made
            new Thread(() -> {
                while (GameApp.app == null) {
                    Thread.yield();
                }
                MIDletBridge.setCurrentMIDlet(GameApp.app);
            }).start();
            Headless.main(all);
            waitFor("the sound question", () -> GameApp.screenId == 8);
            synchronized (GameApp.canvas) {
                // the start-up tick has finished
            }
        }
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            GameApp.canvas.keyPressed(keyCode);
            GameApp.canvas.keyReleased(keyCode);
        }
    }

    /** Press the digit key 'n' */
    static void digit(int n) {
        // Digit keys are consecutive codes, so 3 gives KEY_NUM3. 'n' runs from 0 to 9.
        press(GameCanvas.KEY_NUM0 + n);
    }

    /** Run a command as a menu item does, between two ticks of the game loop */
    static void command(int command) {
        synchronized (GameApp.canvas) {
            GameApp.handleCommand(command);
        }
    }

    /** Open the main menu and choose its item with text 'textId' */
    static void choose(int textId) {
        command(14);
        // The text id of each item is at every fourth entry of row 0. 'textId' must be one of
        // them, or this loop never ends.
        while (GameApp.screenTable[0][GameApp.selectedItem * 4] != textId) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Let 'ms' of the current canvas state go by at once */
    static void skip(long ms) {
        synchronized (GameApp.canvas) {
            // Adding under the lock makes the timed state end on the next tick, whatever its
            // length.
            GameApp.timeSpent += ms;
        }
    }

    static String lines(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(i > 0 ? " " : "").append(lines[i]);
        }
        // Whitespace runs, line breaks inside an item included, become one space, so the expected
        // strings stay on one line.
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms and fails the test through the assertion once 10 s have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turned into an AssertionError so that callers need not declare InterruptedException.
            throw new AssertionError(e);
        }
    }
}
