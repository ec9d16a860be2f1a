/*
 * Drives the game from one canvas. A thread calls tick about every 40 ms to advance the numeric
 * state and then repaints. That state covers start-up loading, numbers shown one per second,
 * typing, and the waits after a mistake or a finished picture. Key events set bits in a shared
 * mask and go either to GameApp's menu handlers, while it is idle, or to the current board state.
 * tick, paint and the key handlers are synchronized on the canvas, so key handling and the loop
 * never interleave, and SoundChannel loaders lock the same object to wait for a key handler to
 * finish. Labels are rows of an int table: the set methods fill them, and drawLabelText places,
 * moves, clips and outlines text in them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Full-screen canvas: runs the game loop, hands keys to GameApp and draws the text labels */
public class GameCanvas
        extends Canvas
        implements Runnable {
    /**
     * Set once in the constructor after full-screen mode is on; static so other classes read the
     * display size without a canvas reference.
     */
    public static int screenWidth = 0, screenHeight = 0;

    // Colors read from "c" and fonts read from "f"
    public static int[] colors;
    public static Font[] fonts;

    // Loader of the gallery picture on its way
    public static SoundChannel activeChannel = null;

    // Keys held down, one bit each: 0-9 digits, 12 left soft key,
    // 13 right soft key, 14 + game action (15 up, 16 left, 19 right, 20 down, 22 fire)
    static int keys = 0;

    // Time each number of a round is shown, and the pause after a wrong
    // number or a finished picture (ms)
    static final int SHOW_TIME = 1000;
    static final int WAIT_TIME = 1500;

    public Thread thread;

    // 1 start-up, 3 closed, 6 new run, 7 numbers shown, 8 typing, 10-13 dialogs,
    // 14 wrong number, 15 picture uncovered, 16 gallery, 17 gallery dialog
    public int state = 0;
    /**
     * Set by pause() and cleared by resume(); app.paused is set alongside it.
     */
    public boolean paused = false;
    // Whether the run that ended last set a record
    boolean record = false;

    /**
     * Number of consecutive level pictures found in the constructor, counting from level_00.
     */
    public int levelCount = 0;
    /**
     * Replaced by loadLevelImage; SoundChannel reads its width and height to centre the gallery
     * picture.
     */
    public Image levelImage = null;

    // Per label: x, y, width, height, flags, bounds x, y, width, height,
    // offset x, y, moved x, y, action, enabled
    int[][] labels = new int[6][15];
    /**
     * When true, the next drawLabelText call resets the moved position of every label, so
     * scrolling texts start again from their base place.
     */
    public boolean labelsChanged = true;

    GameApp app;

    /**
     * Every label's bounds default to the whole screen and its action to -1, so a moving label has
     * bounds even if setLabelBounds is never called.
     */
    public GameCanvas(GameApp app) {
        this.app = app;
        // Must come before getWidth and getHeight so they report the full display rather than the
        // area left beside a title and commands.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        for (int i = 0; i < labels.length; i++) {
            setLabelBounds(i, 0, 0, screenWidth, screenHeight);
            labels[i][13] = -1;
        }
        InputStream level;
        // Only existence matters, so each stream is closed at once; the count stops at the first
        // missing number, e.g. level_00 and level_01 present but level_02 absent gives 2.
        while ((level = getClass().getResourceAsStream(levelName(levelCount))) != null) {
            try {
                level.close();
            } catch (IOException e) {
            }
            levelCount++;
        }
    }

    static String levelName(int n) {
        // Pads to two digits: 3 gives "/level_03.png" and 12 gives "/level_12.png".
        return "/level_" + ((n < 10) ? "0" : "") + n + ".png";
    }

    public void loadLevelImage(int n) throws IOException {
        // If the resource is missing, createImage throws and levelImage keeps the previous
        // picture.
        levelImage = Image.createImage(levelName(n));
    }

    /**
     * Resetting timeSpent makes the timed states 7, 14 and 15 count from the switch; entering 7
     * starts the shown numbers from the first piece, and dialogs 10 to 13 refresh the title.
     */
    public void setState(int newState) {
        state = newState;
        GameApp.timeSpent = 0;
        app.redraw = true;
        if (newState == 7) {
            app.selectedPiece = 0;
        }
        if (newState >= 10 && newState <= 13) {
            app.updateTitle();
        }
    }

    /** Open the pause menu from a board state */
    public void pause() {
        // Only board states and the level dialog can pause, and only outside the menus; the timer
        // stops before the pause screen is opened through handleCommand.
        if (!GameApp.idle && (state == 7 || state == 8 || state == 10 ||
                              state == 14 || state == 15)) {
            paused = true;
            app.paused = true;
            app.pauseTimer();
            GameApp.handleCommand(14 | 7 << 8);
        }
    }

    /** Back from the pause menu to the board */
    public void resume() {
        paused = false;
        // Leaving menu mode hands keys and ticks back to the board states, and the redraw flag
        // makes the next frame repaint it in full.
        GameApp.idle = false;
        GameApp.inputEnabled = false;
        app.redraw = true;
    }

    public static boolean isKeyPressed(int key) {
        // Bit index comes from keyIndex; the highest index it can return is 14 + 12 = 26, so every
        // key fits in the int.
        return (keys & (1 << key)) != 0;
    }

    /**
     * Digits map to 0 to 9 and the codes -6 and -7 to 12 and 13. Any other key maps to 14 plus its
     * MIDP game action, e.g. UP (1) gives 15 and FIRE (8) gives 22; a key with no action gives 14.
     */
    int keyIndex(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        if (keyCode == -6) {
            return 12;
        }
        if (keyCode == -7) {
            return 13;
        }
        return 14 + getGameAction(keyCode);
    }

    protected synchronized void keyPressed(int keyCode) {
        int key = keyIndex(keyCode);
        // The bit is set before any handling, so isKeyPressed sees the key even when it only opens
        // a menu.
        keys |= 1 << key;
        // In menus, up and down move the selection. Fire or 5 on a settings item toggles it;
        // otherwise the left soft key, fire or 5 run the screen's left command and the right soft
        // key its right command. Each key then asks for a redraw and nothing else runs.
        if (GameApp.idle) {
            if (key == 15) {
                GameApp.moveUp();
            } else if (key == 20) {
                GameApp.moveDown();
            } else if ((key == 22 || key == 5) && GameApp.screenTable[GameApp.screenId][
                    (GameApp.selectedItem << 2) + 2] == 102) {
                // Fire checks the selected setting
                GameApp.handleCommand(24);
            } else if ((key == 12 || key == 22 || key == 5) && GameApp.leftKey != -1) {
                GameApp.handleCommand(GameApp.leftKey);
            } else if (key == 13 && GameApp.rightKey != -1) {
                GameApp.handleCommand(GameApp.rightKey);
            }
            app.redraw = true;
            return;
        }
        // The right soft key pauses every state but the gallery, where the switch below uses it to
        // leave; pause() itself ignores states it cannot pause.
        if (key == 13 && state != 16) {
            pause();
            return;
        }
        switch (state) {
        case 8:
            if (key >= 1 && key <= 9) {
                app.onPlace((short) key);
                // onPlace may move to another state, and then the selection is left alone; it only
                // advances while typing goes on.
                if (state == 8) {
                    app.selectedPiece++;
                }
                app.redraw = true;
            }
            break;
        case 10:
        case 11:
        case 12:
        case 13:
            // Every key scrolls the dialog text, but only the left soft key acts on it.
            app.adjustScroll();
            if (key != 12) {
                break;
            }
            // The level dialog restarts the clock and loads the next level. The record dialog
            // copies the difficulty into shownDifficulty before running its command. A lost or
            // finished run goes to the record dialog 13 only when endRun found a record.
            if (state == 10) {
                // Next level
                app.pauseTimer();
                app.startTimer();
                app.loadLevel(app.level, app.difficulty, true);
                setState(7);
            } else if (state == 13) {
                app.shownDifficulty = app.difficulty;
                GameApp.handleCommand(14 | 14 << 8);
            } else if (record) {
                setState(13);
            } else {
                GameApp.handleCommand(14);
            }
            break;
        case 16:
            // Left or 4 pages back and right or 6 forward; the right soft key runs command 14,
            // which the gallery tests show returns to the main menu.
            if (key == 16 || key == 4) {
                app.prevPage();
            } else if (key == 19 || key == 6) {
                app.nextPage();
            } else if (key == 13) {
                GameApp.handleCommand(14);
            }
            break;
        case 17:
            if (key == 12) {
                setState(16);
            }
            break;
        default:
            break;
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        // Clears the same bit keyPressed set, so a held key reads as pressed until released.
        keys &= ~(1 << keyIndex(keyCode));
    }

    protected void hideNotify() {
        // Called when the canvas is hidden; showNotify undoes it when the canvas is shown again.
        GameApp.pauseAll();
    }

    protected void showNotify() {
        GameApp.resumeAll();
    }

    public void run() {
        // Elapsed time comes from the wall clock rather than the 40 ms sleep, so slow frames still
        // advance the timers by real time.
        long last = System.currentTimeMillis();
        while (state != 3) {
            long now = System.currentTimeMillis();
            tick(now, now - last);
            last = now;
            repaint();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Update the current state; 'elapsed' ms have passed since the last tick */
    synchronized void tick(long now, long elapsed) {
        // Start-up runs once inside the first tick, since setState(0) leaves state 1; the language
        // is chosen from the device locale before the config, misc data and players are loaded.
        if (state == 1) {
            GameApp.loadLanguageHeader();
            GameApp.selectLanguage(System.getProperty("microedition.locale"));
            GameApp.loadConfig();
            app.loadMisc();
            GameApp.initPlayers();
            setState(0);
            GameApp.handleCommand(14 | 8 << 8);
            return;
        }
        // While the menus show, no time is counted and no board state advances.
        if (GameApp.idle) {
            return;
        }
        GameApp.timeSpent += elapsed;
        if (state == 7 || state == 8 || state == 14) {
            // The clock goes on where the menus stopped it
            if (GameApp.sessionStart == 0) {
                app.startTimer();
            }
            if (GameApp.timerRunning) {
                GameApp.sessionAccum = now - GameApp.sessionStart;
            }
        }
        switch (state) {
        case 6:
            app.restart(app.difficulty);
            if (GameApp.isSetting(1)) {
                GameApp.stopAll();
                GameApp.playSound(2);
            }
            setState(7);
            break;
        case 7: {
            // One number per SHOW_TIME: at 2500 ms, selectedPiece is 2. With 4 placements the
            // state stays in 7 while shown is 4 and switches to typing at 5000 ms, when shown is
            // 5.
            int shown = (int) (GameApp.timeSpent / SHOW_TIME);
            if (shown > app.placements.length) {
                setState(8);
                app.selectedPiece = 0;
            } else {
                app.selectedPiece = shown;
            }
            break;
        }
        case 14:
            // After the pause a life is lost; with lives left the placements are marked and shown
            // again, otherwise the run ends on dialog 11.
            if (GameApp.timeSpent >= WAIT_TIME) {
                app.lives--;
                if (app.lives > 0) {
                    app.markPlacements();
                    setState(7);
                } else {
                    endRun();
                    setState(11);
                }
            }
            break;
        case 15:
            if (GameApp.timeSpent >= WAIT_TIME) {
                // advance() returning false ends the run on the last level. The next difficulty
                // unlocks only below difficulty 2 and when not already open, e.g. difficulty 1
                // with maxDifficulty 1 gives 2.
                if (app.advance()) {
                    setState(10);
                } else {
                    // The next difficulty opens
                    if (app.difficulty < 2 && app.maxDifficulty <= app.difficulty) {
                        app.maxDifficulty = (byte) (app.difficulty + 1);
                    }
                    endRun();
                    setState(12);
                }
            }
            break;
        default:
            break;
        }
    }

    /** Keep the result of the run; unlocks and gallery progress stay, the game to continue goes */
    void endRun() {
        // playTime is cleared only after saveIfBest, which the records test shows reads it for the
        // saved time.
        record = app.saveIfBest();
        GameApp.playTime = 0;
        app.saveProgress(3);
    }

    protected synchronized void paint(Graphics g) {
        // Menu screens 4 and 6 use paintMenu. Other menus repaint in full only when redraw is set,
        // otherwise only the items, so moving labels animate. Board states below 7 draw nothing.
        if (GameApp.idle) {
            if (GameApp.screenId == 4 || GameApp.screenId == 6) {
                GameApp.paintMenu(g);
            } else if (app.redraw) {
                app.drawFloor(g);
                GameApp.drawItems(g);
                GameApp.drawBottomBar(g);
                app.redraw = false;
            } else {
                GameApp.drawItems(g);
            }
        } else if (state == 16 || state == 17) {
            app.paintGame(g);
        } else if (state >= 7) {
            app.paintBoard(g);
        }
    }

    /**
     * Fills slots 0 to 4, the box the text is placed and clipped in.
     */
    public void setLabel(int id, int x, int y, int width, int height, int flags) {
        int[] label = labels[id];
        label[0] = x;
        label[1] = y;
        label[2] = width;
        label[3] = height;
        label[4] = flags;
    }

    /**
     * Slots 5 to 8; a moving text restarts once it has passed the left edge or the top of this
     * box.
     */
    public void setLabelBounds(int id, int x, int y, int width, int height) {
        int[] label = labels[id];
        label[5] = x;
        label[6] = y;
        label[7] = width;
        label[8] = height;
    }

    /**
     * Pixels added to the moved position each frame, e.g. -2 moves the text two pixels left per
     * frame.
     */
    public void setLabelOffset(int id, int dx, int dy) {
        labels[id][9] = dx;
        labels[id][10] = dy;
    }

    public void setLabelAction(int id, int command) {
        // Command run each time a moving text has gone out of its bounds; -1 runs nothing.
        labels[id][13] = command;
    }

    public void setLabelEnabled(int id, boolean enabled) {
        // Stored as 1 or 0; 1 makes the label move even when its text fits.
        labels[id][14] = enabled ? 1 : 0;
    }

    /**
     * Draw 'text' in label 'id'. Flags: 1 left, 4 centred, 8 centred vertically,
     * 32 wrapped, 128 outlined, 256 a line wider than the label moves by its offset
     * each frame until it has gone out of the label's bounds, and starts again. An
     * enabled label always moves, and runs its action once its text has gone by.
     */
    public void drawLabelText(String text, int id, Font font, Graphics g,
                              int color, int shadowColor) {
        // Resets every label, not just this one, and only once per set of labelsChanged.
        if (labelsChanged) {
            for (int i = 0; i < labels.length; i++) {
                labels[i][11] = 0;
                labels[i][12] = 0;
            }
            labelsChanged = false;
        }
        int[] label = labels[id];
        int flags = label[4];
        String[] lines;
        if ((flags & 32) != 0) {
            // Wraps to the label width, so the widest line sets textWidth below.
            lines = GameApp.wrapText(text, font, label[2], 0);
        } else {
            lines = new String[] {text};
        }
        int textWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            textWidth = Math.max(textWidth, font.stringWidth(lines[i]));
        }
        int textHeight = lines.length * font.getHeight();
        int x = label[0];
        int y = label[1];
        // Centring applies only when the text fits, e.g. width 100 and text 40 gives x += 30;
        // wider text starts at the left edge.
        if ((flags & 4) != 0 && textWidth <= label[2]) {
            x += (label[2] - textWidth) / 2;
        }
        if ((flags & 8) != 0) {
            // Text taller than the label gets a negative shift and starts above its top.
            y += (label[3] - textHeight) / 2;
        }
        // && binds tighter than ||, so an enabled label always moves, and otherwise only a
        // flag-256 text wider than the label moves.
        if (label[14] == 1 || (flags & 256) != 0 && textWidth > label[2]) {
            x += label[11];
            y += label[12];
            label[11] += label[9];
            label[12] += label[10];
            // The text is drawn at the current position before the next step. For a 120-pixel text
            // at bounds x 0 with offset -2, frame 62 draws at -122, so -122 + 120 < 0 resets the
            // position and runs the action.
            if (x + textWidth < label[5] || y + textHeight < label[6]) {
                label[11] = 0;
                label[12] = 0;
                if (label[13] != -1) {
                    GameApp.handleCommand(label[13]);
                }
            }
        }
        // clipRect intersects with the clip already on g, so a label never draws outside a clip
        // the caller set.
        g.clipRect(label[0], label[1], label[2], label[3]);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            // The shadow colour is drawn at all nine one-pixel shifts, centre included, before the
            // main colour covers the middle.
            if ((flags & 128) != 0) {
                g.setColor(shadowColor);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        g.drawString(lines[i], x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            g.setColor(color);
            g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }
}
