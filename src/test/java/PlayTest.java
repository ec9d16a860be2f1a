/*
 * Drives the shared game through Phone's key presses and reads GameApp's fields to check whole
 * play paths: new games per difficulty, rounds that uncover pictures, lost lives, records, pause,
 * saving and continuing, the clock, and board generation. startGame launches the emulator once and
 * answers the sound question, then helpers chain the steps: newGame, showNumbers, typeRound,
 * finishLevel, loseLife and loseRun. Where the loop moves on by itself, they wait for the next
 * canvas state with Phone.waitFor, and they shorten timed phases with Phone.skip. All tests share
 * one running game and its records, so several of them clear a record or reset fields before
 * relying on them.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PlayTest {
    /**
     * References to GameApp.app and GameApp.canvas, taken once the game has started, shared by
     * every test.
     */
    static GameApp app;
    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        Phone.start();
        // LEFT_SOFT answers the sound question that Phone.start waits for, so each test begins on
        // the main menu.
        Phone.press(Phone.LEFT_SOFT);
        app = GameApp.app;
        canvas = GameApp.canvas;
    }

    /** Play from the main menu (a new game when one is saved), then choose difficulty 'difficulty' */
    static void newGame(int difficulty) {
        Phone.choose(56);
        // Screen 1 comes up only while a game is saved. DOWN and FIRE pick its second item, and
        // LEFT_SOFT confirms the question (screen 19 in continueRestoresTheSavedGame), which
        // reaches the difficulty screen 18.
        if (GameApp.screenId == 1) {
            Phone.press(Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        }
        assertEquals(18, GameApp.screenId);
        for (int i = 0; i < difficulty; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // State 6 is read straight after FIRE, before the loop has ticked; the wait then lasts
        // until state 7.
        assertEquals(6, canvas.state);
        Phone.waitFor("the first round", () -> canvas.state == 7);
    }

    /** Let the round's numbers show until the typing starts */
    static void showNumbers() {
        // State 8 is accepted too, so the call also works when typing has already begun.
        Phone.waitFor("a round", () -> canvas.state == 7 || canvas.state == 8);
        // Sixty seconds added to timeSpent end every number's display at once instead of in real
        // time.
        Phone.skip(60000);
        Phone.waitFor("typing", () -> canvas.state == 8);
    }

    static void typeRound() {
        // Each placements row is {grid index, grid index, digit 1..9}, so typing the digits in row
        // order answers the round.
        short[][] round = app.placements;
        for (int i = 0; i < round.length; i++) {
            Phone.digit(round[i][2]);
        }
    }

    static void typeWrongNumber() {
        // 'digit % 9 + 1' turns the right digit into another one in 1..9: 9 gives 1 and 3 gives 4,
        // so the key is wrong whatever the round holds.
        Phone.digit(app.placements[app.selectedPiece][2] % 9 + 1);
        assertEquals(14, canvas.state);
    }

    /** Play rounds until the picture is uncovered, then until its dialog */
    static void finishLevel() {
        // Only the round that uncovers the last cell leads to state 15, so until then every round
        // is shown and typed.
        while (canvas.state != 15) {
            showNumbers();
            typeRound();
        }
        // After state 15 ends, the loop shows state 10 when levels remain and 12 after the
        // difficulty's last level.
        Phone.skip(60000);
        Phone.waitFor("the level's end", () -> canvas.state == 10 || canvas.state == 12);
    }

    /** Lose one life; 'state' follows */
    static void loseLife(int state) {
        showNumbers();
        typeWrongNumber();
        Phone.skip(60000);
        // The expected state is 7 while lives remain and 11 after the last one.
        Phone.waitFor("state " + state, () -> canvas.state == state);
    }

    /** Lose all three lives */
    static void loseRun() {
        loseLife(7);
        loseLife(7);
        loseLife(11);
    }

    @Test
    public void newGameStartsTheFirstEasyPicture() {
        // Record 3 holds the saved game, so deleting it makes Play open difficulty screen 18
        // directly instead of screen 1.
        GameApp.deleteRecord(3);
        app.maxDifficulty = 0;
        Phone.choose(56);
        assertEquals(18, GameApp.screenId);
        // Medium and Hard are locked
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(18, GameApp.screenId);
        assertTrue(GameApp.idle);

        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitFor("the first round", () -> canvas.state == 7);
        assertFalse(GameApp.idle);
        assertEquals(4, GameApp.gridCols);
        assertEquals(0, app.level);
        assertEquals(3, app.lives);
        assertEquals(160, canvas.levelImage.getWidth());
        assertEquals(2, app.placements.length);
        for (int i = 0; i < app.placements.length; i++) {
            // Grid value 1 marks a covered cell and 0 an uncovered one.
            assertEquals("covered", 1, app.grid[app.placements[i][0]][app.placements[i][1]]);
        }
    }

    @Test
    public void roundsUncoverThePictureLevelByLevel() {
        newGame(0);
        short[][] round = app.placements;
        // One number after another, then typing
        assertEquals(0, app.selectedPiece);
        // Each second skipped moves selectedPiece on by one; after the last of the two numbers,
        // typing starts and selectedPiece is back at 0.
        Phone.skip(1000);
        Phone.waitFor("the first number", () -> app.selectedPiece == 1);
        Phone.skip(1000);
        Phone.waitFor("the second number", () -> app.selectedPiece == 2);
        Phone.skip(1000);
        Phone.waitFor("typing", () -> canvas.state == 8);
        assertEquals(0, app.selectedPiece);

        Phone.digit(round[0][2]);
        assertEquals("uncovered", 0, app.grid[round[0][0]][round[0][1]]);
        assertEquals(1, app.selectedPiece);
        Phone.digit(round[1][2]);
        assertEquals(7, canvas.state);
        // A round that is answered fully is replaced by a new placements array.
        assertNotSame("the next round", round, app.placements);

        finishLevel();
        assertEquals(10, canvas.state);
        assertEquals(1, app.level);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(7, canvas.state);
        // Level index 1 asks for 3 numbers a round against 2 at level 0.
        assertEquals("one more number a round", 3, app.placements.length);
    }

    @Test
    public void wrongNumbersCostLives() {
        newGame(0);
        showNumbers();
        short[][] round = app.placements;
        Phone.digit(round[0][2]);
        typeWrongNumber();
        Phone.skip(60000);
        // After a wrong digit the same array is replayed, and its first cell is covered again
        // although it was typed right.
        Phone.waitFor("the same round again", () -> canvas.state == 7);
        assertEquals(2, app.lives);
        assertSame(round, app.placements);
        assertEquals("covered again", 1, app.grid[round[0][0]][round[0][1]]);

        loseLife(7);
        assertEquals(1, app.lives);
        loseLife(11);
        assertEquals(0, app.lives);
        String text = app.softLabel;
        assertTrue(text.equals(GameApp.getText(65538)) || text.equals(GameApp.getText(65539)) ||
                   text.equals(GameApp.getText(65540)));
    }

    @Test
    public void lastLevelOpensTheNextDifficulty() {
        // Both the stored record and the in-memory fields are reset, so only this run's progress
        // counts.
        GameApp.deleteRecord(3);
        app.maxDifficulty = 0;
        app.progress = 0;
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            newGame(difficulty);
            // The grid side is 4 + difficulty: 4, 5 and 6.
            assertEquals(4 + difficulty, GameApp.gridCols);
            for (int level = 0; level < 2; level++) {
                finishLevel();
                assertEquals(10, canvas.state);
                Phone.press(Phone.LEFT_SOFT);
            }
            finishLevel();
            assertEquals(12, canvas.state);
            // maxDifficulty rises by one per finished difficulty, capped at 2.
            assertEquals(Math.min(difficulty + 1, 2), app.maxDifficulty);
            assertEquals(GameApp.getText(difficulty < 2 ? 65546 : 65542), app.softLabel);
        }
        // Three difficulties with three levels each give 9 pictures.
        assertEquals("every picture for the gallery", 9, app.progress);
        // Kept for the next start
        app.maxDifficulty = 0;
        // maxDifficulty is zeroed first, so the 2 read after loading can only come from record 3.
        app.loadProgress(3);
        assertEquals(2, app.maxDifficulty);
    }

    @Test
    public void aRecordRunShowsItsResult() {
        GameApp.deleteRecord(2);
        newGame(0);
        GameApp.playTime = 5000;
        loseRun();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(13, canvas.state);
        assertEquals(GameApp.getText(65541), app.softLabel);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(14, GameApp.screenId);
        assertTrue(GameApp.idle);
        // Level index 0 is shown as 1, and 5000 ms as 00 : 05.
        assertEquals("Level reached: 1 Time: 00 : 05", Phone.lines(GameApp.itemLines[0]));

        // A slower run with the same level is no record
        newGame(0);
        // The same level in 9000 ms does not beat 5000 ms, so LEFT_SOFT leads straight to the main
        // menu (screen 0).
        GameApp.playTime = 9000;
        loseRun();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, GameApp.screenId);
        app.readScores();
        assertEquals(5, app.bestTimes[0] / 1000);
    }

    @Test
    public void pauseKeepsTheBoardAndTheClock() {
        newGame(0);
        showNumbers();
        short[][] round = app.placements;
        // RIGHT_SOFT during typing opens pause screen 7 and leaves the loop idle.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, GameApp.screenId);
        assertTrue(GameApp.idle);
        long stopped = app.getTotalTime();
        // 300 ms of real time must not reach the total while paused.
        Phone.sleep(300);
        assertEquals("the clock stops", stopped, app.getTotalTime());

        // Settings and Help come back to the pause menu
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, GameApp.screenId);
        // RIGHT_SOFT returns from settings to the pause menu, and one DOWN from there reaches
        // help, screen 3.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(3, GameApp.screenId);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, GameApp.screenId);

        // Three UPs lead back from the help item to the first item, which resumes the game.
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertFalse(GameApp.idle);
        assertEquals(8, canvas.state);
        assertSame(round, app.placements);
        Phone.waitFor("the clock", () -> app.getTotalTime() > stopped);
        // The clock must go on from 'stopped', so the new total stays under one second above it.
        assertTrue("from where it stopped", app.getTotalTime() < stopped + 1000);

        // Main menu saves the game
        GameApp.deleteRecord(3);
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(0, GameApp.screenId);
        assertTrue(GameApp.recordExists(3));
    }

    @Test
    public void continueRestoresTheSavedGame() {
        newGame(0);
        finishLevel();
        Phone.press(Phone.LEFT_SOFT);
        showNumbers();
        // 42 s are added before saving so that the loaded time can be told apart.
        GameApp.playTime += 42000;
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        // Forgotten, as after a restart
        app.level = 0;
        app.steps = 2;
        app.lives = 0;
        GameApp.playTime = 0;

        Phone.choose(56);
        assertEquals(1, GameApp.screenId);
        Phone.press(Phone.FIRE);
        assertEquals(7, canvas.state);
        assertEquals(1, app.level);
        assertEquals(0, app.difficulty);
        // 3 steps at level index 1 match the 3 numbers a round of that level.
        assertEquals(3, app.steps);
        assertEquals(3, app.lives);
        assertEquals(42, app.getTotalTime() / 1000);

        // New game asks first
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        Phone.choose(56);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(19, GameApp.screenId);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(18, GameApp.screenId);

        // A run that ended leaves nothing to continue but keeps the pictures
        Phone.press(Phone.FIRE);
        loseRun();
        Phone.choose(56);
        assertEquals(18, GameApp.screenId);
        app.progress = 0;
        app.loadProgress(3);
        // Level 0 was finished earlier in this test, so at least one picture must stay stored.
        assertTrue(app.progress >= 1);
    }

    @Test
    public void clockStopsAt959AndDialogTextScrolls() {
        newGame(0);
        showNumbers();
        // 598500 ms is 1.5 s below 599000 ms (9:59), where timerRunning turns false and the total
        // stops rising.
        GameApp.playTime = 598500;
        Phone.waitFor("the clock to stop", () -> !GameApp.timerRunning);
        assertEquals(599000, app.getTotalTime());
        Phone.sleep(200);
        assertEquals(599000, app.getTotalTime());

        finishLevel();
        // initDialog runs under the canvas lock, as Phone.command does, so no tick sees a
        // half-built dialog.
        synchronized (canvas) {
            app.initDialog(GameApp.getText(65548), 1, 10);
        }
        // The test counts [4] above [5] as more text than fits, and [6] as the scroll position
        // that DOWN and UP move by one.
        assertTrue(GameApp.dialogRect[4] > GameApp.dialogRect[5]);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameApp.dialogRect[6]);
        Phone.press(Phone.UP);
        assertEquals(0, GameApp.dialogRect[6]);
    }

    @Test
    public void boardUsesEveryCoveredCellOnce() {
        // The main menu is opened first, so no round runs while the board is replaced.
        Phone.command(14);
        // Each pair is {grid side, numbers a round}.
        int[][] sizes = {{4, 2}, {4, 3}, {4, 4}, {5, 4}, {5, 5}, {5, 6}, {6, 6}, {6, 7}, {6, 8}, {6, 9}};
        synchronized (canvas) {
            for (int s = 0; s < sizes.length; s++) {
                int n = sizes[s][0];
                int steps = sizes[s][1];
                GameApp.gridCols = GameApp.gridRows = (short) n;
                // true builds a fresh board; false makes the next round on the same grid.
                app.generateBoard(n, n, steps, true);
                boolean[][] used = new boolean[n][n];
                int cells = 0;
                boolean done = false;
                while (!done) {
                    assertEquals(steps, app.placements.length);
                    for (int i = 0; i < steps; i++) {
                        short[] cell = app.placements[i];
                        assertFalse("used once", used[cell[0]][cell[1]]);
                        used[cell[0]][cell[1]] = true;
                        assertTrue(cell[2] >= 1 && cell[2] <= 9);
                        cells++;
                        done = app.clearCellAndCheck(i);
                        // done must turn true exactly when the covered cells left cannot fill a
                        // round: for 5×5 with 4 steps, 25 - 25 % 4 = 24, so the 25th cell is never
                        // used.
                        assertEquals("done with the last covered cell", cells == n * n - n * n % steps, done);
                    }
                    if (!done) {
                        app.generateBoard(n, n, steps, false);
                    }
                }
            }
        }
    }

    @Test
    public void betterResultsReplaceTheRecord() {
        GameApp.deleteRecord(2);
        // The calls build on one another: each result is compared with the record that the earlier
        // ones left.
        assertTrue("first result", result(1, 50000));
        assertFalse("lower level", result(0, 10000));
        assertFalse("same level, slower", result(1, 60000));
        assertTrue("same level, faster", result(1, 40000));
        assertTrue("higher level", result(2, 90000));
        app.readScores();
        // Level index 2 is stored as 3.
        assertEquals(3, app.bestLevels[0]);
        assertEquals(90000, app.bestTimes[0]);
    }

    /** A run of Easy that ended at level index 'level' after 'time' ms */
    private static boolean result(int level, long time) {
        app.difficulty = 0;
        app.level = (short) level;
        GameApp.playTime = time;
        // sessionAccum is cleared so that the time saved comes from playTime alone.
        GameApp.sessionAccum = 0;
        return app.saveIfBest();
    }

    @Test
    public void progressSurvivesSaveAndLoad() {
        // The main menu keeps the loop from changing these fields.
        Phone.command(14);
        app.level = 4;
        app.difficulty = 1;
        app.lives = 2;
        app.progress = 5;
        app.maxDifficulty = 1;
        app.steps = 5;
        GameApp.playTime = 125000;
        GameApp.sessionAccum = 0;
        app.saveProgress(3);
        app.level = app.progress = app.steps = 0;
        app.difficulty = app.lives = app.maxDifficulty = 0;
        GameApp.playTime = 0;
        app.loadProgress(3);
        assertEquals(4, app.level);
        assertEquals(1, app.difficulty);
        assertEquals(2, app.lives);
        assertEquals(5, app.progress);
        assertEquals(1, app.maxDifficulty);
        assertEquals(5, app.steps);
        assertEquals(125000, GameApp.playTime);
    }
}
