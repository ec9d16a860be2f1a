import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Runs the real MIDlet in MicroEmulator's headless runner and presses its keys */
class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Start the game once for this JVM and wait for its first screen */
    static void start() {
        if (GameApp.canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "GameApp"});
        }
        waitFor("the sound question", () -> GameApp.screenId == 8);
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            GameApp.canvas.keyPressed(keyCode);
            GameApp.canvas.keyReleased(keyCode);
        }
    }

    /** Run a command as a menu item does, between two ticks of the game loop */
    static void command(int command) {
        synchronized (GameApp.canvas) {
            GameApp.handleCommand(command);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
