/*
 * Drives a number-placement puzzle as a MIDP MIDlet. A level picture is cut into a grid,
 * generateBoard puts random digits 1-9 on free cells, and onPlace checks the user's digit for the
 * selected placement; cleared cells stop being shaded, so the picture shows through, while lives,
 * a clock and best scores are kept alongside. The menu half is table-driven: each screen in
 * screenTable is a run of four-int items, switchScreen and enterScreen build the texts and check
 * states, drawItems paints them, and navStack keeps screen, selection and scroll triples for going
 * back. The sound half keeps parallel arrays per channel row, filtered from a built-in table by
 * which files exist, and either plays tracks directly or hands ids to SoundThread. Texts come from
 * language files and the /mi config, and settings, scores and progress go to record stores named
 * RECSTR plus an id; the constructor has to run first, since it sets the static app and canvas
 * references the other code reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Acts as the MIDlet, a command listener and an MMAPI player listener. commandAction does nothing,
 * so key input is handled through GameCanvas, while playerUpdate reacts to media events whenever
 * player listeners have been registered.
 */
public class GameApp
        extends MIDlet
        implements CommandListener, PlayerListener {
    /**
     * Global level index across all three difficulties. -1 means no level has been chosen yet,
     * which command 22 in handleCommand tests to open screen 19 instead of the difficulty screen
     * 18.
     */
    public short level = -1;
    /**
     * Number of levels reached so far. advance raises it by at most one per call, and the picture
     * view pages through this many pictures.
     */
    public short progress = 0;
    /**
     * Set from the level picture by layoutBoard and then shrunk by twice the margins, so
     * afterwards it holds the drawn board size, not the raw picture size.
     */
    public short imageWidth = 0, imageHeight = 0;

    /**
     * restart and command 4 set it to 3. On a wrong digit, onPlace plays sound 11 while more than
     * one life remains and sound 7 on the last one.
     */
    public byte lives = 0;
    // Difficulty 0, 1 or 2
    public byte difficulty = 0;

    // Highest difficulty that may be chosen
    public byte maxDifficulty = 0;
    /**
     * Placements per board, passed to generateBoard as the part count. setStage starts it at 2, 4
     * or 6, and advance raises it to at most 4, 6 or 9.
     */
    public short steps = 0;

    // Placement margins and cell size
    public short cellWidth = 0, cellHeight = 0;
    /**
     * Pixels trimmed from each side of the picture so that whole cells fill the board; worked out
     * in layoutBoard.
     */
    public short marginX = 0, marginY = 0;

    public boolean paused = false;
    /**
     * Set after loadLevel has read a new level picture.
     */
    public boolean dirty = true;
    /**
     * Forces paintBoard to repaint the whole board. paintBoard clears it afterwards, except in
     * canvas state 7, where the placement path is drawn every frame.
     */
    public boolean redraw = true;

    /**
     * Switched together with idle by the menu commands; drawLogo paints the logo only while it is
     * true.
     */
    static boolean inputEnabled = true;

    /**
     * One counter per level, zeroed by initParts.
     */
    public short[] partCounts;
    // Cell occupancy: -1 free, 0 empty, 1 holds a number
    public short[][] grid;
    // [piece][column, row, number]
    public short[][] placements;
    // Numbers the player has matched so far
    public short[] solved;

    /**
     * Index into placements of the current digit. drawPath shows the placements before it in state
     * 7, and onPlace checks the entered digit against it.
     */
    public int selectedPiece = -1;

    /**
     * Grid size in cells, set by setGridSize to 4, 5 or 6 per side.
     */
    public static short gridCols = 0, gridRows = 0;
    /**
     * Screen position of the board's top-left corner, computed in layoutBoard and used by the
     * board drawing methods and by initDialog.
     */
    public static short originX = 0, originY = 0;

    /**
     * Cleared by onPlace when a new round of placements is generated.
     */
    public static long timeSpent = 0;
    // Levels per difficulty
    public short[] sectionSizes;

    // Characters after which text may be wrapped
    public static char[] wordSeparators = new char[]{
                                          10, 32, 44, 63, 45, 58, 59, 47, 46, 34, 33};

    // Single pseudo-random source for the session
    public static final Random rng = new Random();

    // Menu colors read from /mi
    public static int[] palette;
    // Address opened by platformRequest
    public static String url;
    // Texts read from /mi
    public static String[] strings;
    // Selects which layout of /mi was parsed
    public static int fileFormat;

    /**
     * Counts read from a format-2 /mi file: extraCount triples of strings follow strings[0], and
     * then come iconCount pairs of link text and link address.
     */
    public static int extraCount = 0, extraBase = 0, iconCount = 0;
    public static Image splashImage = null;

    // Soft-key icons image
    public static Image softKeyImage = null;

    /**
     * Number of colors read by loadColors.
     */
    int recordCount = -1;

    // Result code of the most recent record store access
    static int storeStatus = 0;

    // Language file names
    static String[] langNames = {"MAIN", "GAME"};
    /**
     * Load mode per language file. 1 loads the file through loadLanguages, 4 loads it on the first
     * getText for that file, and 0 keeps it unloaded.
     */
    static byte[] langEnabled = {1, 1};
    /**
     * Together with langEnabled, decides whether loadLanguages keeps or loads a table whose mode
     * is neither 0 nor 1.
     */
    static boolean[] langLoaded = new boolean[langNames.length];
    // [file][record] layered tables
    static String[][] langTables = new String[langNames.length][];
    // File blob backing the string records
    static byte[] langBuffer;

    /**
     * Language selection mode read from /ldf. 0 means none, 1 the default language, 2 the system
     * language as given, and 3 the system language mapped through langPairs.
     */
    static byte langType = 0;
    /**
     * Default language id read from /ldf. loadLanguage also falls back to it when currentLang is
     * null.
     */
    static String defaultLang = "";
    /**
     * Pairs of system language id and language file id, used when langType is 3.
     */
    static String[][] langPairs = null;

    // Selected language identifier
    static String currentLang = "";

    // Sound table (8 columns)
    public static int[][] channelInfo = null;

    // Active media players
    public static Object[] players;
    // Player/channel state table
    public static int[][] playerState;
    // Status per track (-1 none, 0 playing, 1 stopped,
    // 2 finished, 3 paused, 4 requested)
    public static byte[] playerStatus;
    // Track ids saved while sounds are paused
    public static int[] savedStatus;

    // End time for each player
    public static long[] stopTimes;

    // Output volume levels in percent (default/quiet)
    public static short volumeNormal = 100;
    /**
     * playTrack sets the level to 255 * volume / 125, so the default of 100 asks for 204. Tracks
     * with flag bit 5 use volumeQuiet and the others use volumeNormal.
     */
    public static short volumeQuiet = 100;

    /**
     * Indexed by channel column 2 to build sound file names, so file 0 with entry 0 becomes
     * /00.mid.
     */
    public static final String[] extensions = {".mid",
                                                    ".amr",
                                                    ".wav",
                                                    ".mp3",
                                                    ".ott",
                                                    ".mmf",
                                                    ".spf",
                                                    ".wav"
    };

    /**
     * Parallel to extensions; passed to Manager.createPlayer as the content type for the entry
     * with the same index.
     */
    public static final String[] mimeTypes = {"audio/midi",
                                              "audio/amr",
                                              "audio/x-wav", "audio/mpeg",
                                              "", "audio/mmf", "",
                                              "audio/x-wav"};

    /**
     * Number of rows in channelInfo after loadChannelTable has dropped entries whose files are
     * absent. The per-track arrays are allocated with this length.
     */
    public static int trackCount = 0;
    /**
     * Background worker, started by initPlayers or playSound when delayed playback is needed.
     */
    public static SoundThread soundThread;

    /**
     * When true, playSound ignores a request for a row that is already playing (status 0), and
     * playOrQueue leaves alone a track that is being requested again.
     */
    static boolean queueSounds = true;
    /**
     * Decides whether equal priority may interrupt. True lets a track of the same priority replace
     * a playing one; false needs a strictly higher priority.
     */
    static boolean priorityFirst = true;
    /**
     * When true, startTrack keeps one pending track for flushQueued instead of playing it at once,
     * and playOrQueue stops every track rather than only the one in the way.
     */
    static boolean stopOnPlay = true;
    /**
     * When true, players get no listener, stop times are computed from track lengths, and playback
     * goes through SoundThread.
     */
    static boolean keepPlaying = true;
    // Internal counters and flags
    static int failCount = 0;
    /**
     * Attempt counter for the prepare loop in playTrack; it is limited to three and set back to 0
     * after each call.
     */
    public static int retryCount = 0;
    /**
     * Set once initPlayers has finished.
     */
    static boolean initialized = false;
    // Queue management
    static int pendingTrack = -1;
    // Pause control
    static boolean soundsPaused = false;
    /**
     * Time at which pauseAll first paused the sounds. resumeAll adds the pause length to the
     * pending stop times.
     */
    static long pauseStart = 0;

    /**
     * Screen y of the first menu item. enterScreen sets it to panelY, and scrolling down makes it
     * smaller than panelY.
     */
    static int scrollY = 0;
    /**
     * Total item height of the current screen from measureScreen. drawArrows compares it with
     * panelHeight to decide whether the scroll arrows show.
     */
    static int contentHeight = 0;

    /**
     * Menu panel rectangle set by layoutScreen; item drawing clips to it.
     */
    static int panelX = 0;
    static int panelY = 0;
    static int panelWidth = 0;
    static int panelHeight = 0;

    // Screen definitions; each item is (text-id, arg, action, state) with
    // actions 100 = open screen, 101 = run command, 102 = toggle setting
    static int[][] screenTable = {
            {-1, -1, 51, -1, 56, 23, 101, -1, 32, 17, 101, -1, 37, 9, 100, -1, 46, 2, 100, -1, 36, 3, 100,
                    -1, 38, 5, 100, -1, 31, 2, 101, -1, 44, 24, 2, 1, -1, -10, 3, -1},
            {-1, -1, 51, -1, 56, -1, 50, -1, 49, 21, 101, -1, 40, 22, 101, -1, 44, 24, 2, 1, 27, 8, 3, 2},
            {-1, -1, 51, -1, 51, -1, 52, -1, 53, 0, 102, 1, 52, 1, 102, 1, 54, 2, 102, 1, -1, 9, 2, 1, -1, 10, 3, 0},
            {-1, -1, 51, -1, 36, -1, 50, -1, 0, 16, 100, -1, 35, 17, 100, -1, 29, 15, 100, -1},
            {-1, -1, 103, -1, 44, 5, 2, -1, 27, 7, 3, -1},
            {-1, -1, 51, -1, 38, -1, 1, -1, -1, 1, 104, -1, -1, -10, 2, -1}, {44, 5, 2, 1, 27, 7, 3, 2},
            {-1, -1, 51, -1, 49, 3, 101, -1, 48, 4, 101, -1, 46, 2, 100, -1, 36, 3, 100, -1, 44, 24, 2, 1, 27, 3, 3, 2},
            {-1, -1, 51, -1, 26, -1, 107, -1, 58, 11, 2, 1, 41, 12, 3, 0},
            {-1, -1, 51, -1, 37, -1, 50, -1, 3, 18, 101, 0, 25, 18, 101, 1, 1, 18, 101, 2},
            {-1, -1, 51, -1, 3, -1, 1, -1, -1, 3, 104, 0, 44, 19, 2, 3, 27, 8, 3, 2},
            {-1, -1, 51, -1, 25, -1, 1, 1, -1, 3, 104, -1, 44, 19, 2, 3, 27, 8, 3, 2},
            {-1, -1, 51, -1, 1, -1, 1, 2, -1, 3, 104, -1, 44, 19, 2, 3, 27, 8, 3, 2},
            {-1, -1, 51, -1, 30, -1, 103, -1, 44, 20, 2, 1, 27, 8, 3, 0},
            {-1, -1, 51, -1, 61, -1, 1, -1, -1, 3, 104, -1, -1, 14, 2, 1, 27, 14, 3, 2},
            {-1, -1, 51, -1, 29, -1, 1, -1, -1, 2, 104, -1, -1, -10, 2, -1},
            {-1, -1, 51, -1, 0, -1, 1, -1, 65549, -1, 103, -1, -1, -10, 2, -1},
            {-1, -1, 51, -1, 35, -1, 1, -1, 65548, -1, 103, -1, -1, -10, 2, -1},
            {-1, -1, 51, -1, 2, -1, 50, -1, 3, 16, 101, 0, 25, 16, 101, 1, 1, 16, 101, 2, 44, 16, 2, 1, -1, 14, 3, 2},
            {-1, -1, 51, -1, 56, -1, 1, -1, 39, -1, 103, -1, 44, 4622, 2, 1, 27, 8, 3, 2},
            {-1, -1, 51, -1, 37, -1, 1, -1, 42, -1, 103, -1, -1, -10, 2, -1}};

    /**
     * Set and cleared together with inputEnabled. Command 14 clears navStack when it is false.
     */
    static boolean idle = true;
    /**
     * Index into screenTable of the shown screen. It is -1 before the first switchScreen, which
     * drawItems treats as nothing to draw.
     */
    static int screenId = -1;
    /**
     * Item index, not array offset, of the selected item in the current screen; that item's fields
     * start at selectedItem * 4.
     */
    static int selectedItem = 0;
    /**
     * Holds Integer triples pushed in the order screen, selection, scroll; popScreen takes them
     * off in reverse.
     */
    static Stack navStack = new Stack();

    /**
     * Resolved text for each item of the current screen, filled by enterScreen.
     */
    static String[] itemTexts = null;
    /**
     * Wrapped lines of the text items (actions 103, 104 and 107) in item order. Drawing and
     * measuring walk it with their own counter, which advances at each text item.
     */
    static String[][] itemLines = null;

    // Number of items currently present
    static int itemCount = 0;
    // Check states for toggle items
    static byte[] itemChecks;

    // Actions and images used by the soft keys
    static int leftKey = -1, rightKey = -1;
    /**
     * Frame numbers in sprite sheet 5 that drawBottomBar draws for the soft keys.
     */
    static int leftKeyIcon = -1, rightKeyIcon = -1;

    /**
     * Written by drawItems when a selectable item below the selection is visible after shown text;
     * moveDown reads it.
     */
    static boolean hasHiddenBelow = false;
    /**
     * Written by drawItems when a text or icon item is visible after an item above the selection;
     * moveUp reads it.
     */
    static boolean hasHiddenAbove = false;
    static boolean hasItems = false;
    /**
     * Index of the last item that drawItems painted.
     */
    static int lastItem = 0;
    /**
     * First visible item below the selection and last text item seen, recorded by drawItems so
     * that moveDown and moveUp can jump to them.
     */
    static int firstVisible = -1, lastVisible = -1;

    /**
     * Six flags stored in record 1. setSetting keeps entries 1, 2 and 5 mutually exclusive, and
     * isSetting reports setting 0 as all three of them being 0.
     */
    private static byte[] settings = new byte[6];

    // Text shown in the game dialog
    public String softLabel = null;

    // Current page index (0-based)
    public short pageIndex = -1;

    /**
     * Seven sprite sheets, misc_00 to misc_06, in the same order as the rows of layout. Files that
     * are missing leave their slot null.
     */
    private Image[] miscIcons;

    /** Time played by the user */
    public static long playTime;

    /** Timestamp when timer started */
    public static long sessionStart;

    /** Accumulated time since last stop */
    public static long sessionAccum;

    /**
     * Cleared when a board is solved, when the clock reaches 9:59, and by pauseTimer.
     */
    public static boolean timerRunning = true;

    /**
     * Cleared by command 23 before the saved progress is read again.
     */
    public boolean loaded = false;

    // Best results per difficulty
    public long[] bestTimes = null;
    /**
     * Best level per difficulty, stored with bestTimes in record 2.
     */
    public int[] bestLevels = null;

    /** Difficulty whose scores are shown */
    public int shownDifficulty = 0;

    // Wrapped dialog lines
    static String[] messageLines = null;
    // [0] x, [1] y, [2] width, [3] height, [4] line count,
    // [5] visible lines, [6] first shown line, [7] end of shown lines
    static int[] dialogRect;

    // Per sprite sheet: index, columns, rows, frame width, frame height, two spare values
    static short[] layout =
                   {
                   0, 12, 1, 0, 0, 0, 0,
                   1, 12, 1, 0, 0, 0, 0,
                   2, 1, 1, 0, 0, 0, 0,
                   3, 1, 1, 0, 0, 0, 0,
                   4, 1, 1, 0, 0, 0, 0,
                   5, 8, 1, 0, 0, 0, 0,
                   6, 1, 1, 0, 0, 0, 0
    };

    // Reference to the running game canvas
    static GameCanvas canvas = null;
    // Reference to the running MIDlet
    static GameApp app = null;

    /** Initialize part counts and the number of levels per difficulty */
    public void initParts() {
        // Needs canvas.levelCount to be set. The section sizes computed here are the level ranges
        // that setStage, advance and getLevelNumber use for difficulties 0, 1 and 2.
        this.partCounts = new short[canvas.levelCount];
        this.sectionSizes = new short[3];
        for (int i = 0; i < this.partCounts.length; i++) {
            this.partCounts[i] = 0;
        }
        // Extra levels from an uneven split go to the first sections: 10 levels give 4, 3, 3 and
        // 11 levels give 4, 4, 3.
        short size = (short) (canvas.levelCount /
                           3);
        short remainder = (short) (canvas.levelCount %
                             3);
        if (remainder == 0) {
            this.sectionSizes[0] = size;
            this.sectionSizes[1] = size;
            this.sectionSizes[2] = size;
        } else if (remainder == 1) {
            this.sectionSizes[0] = (short) (size +
                                            remainder);
            this.sectionSizes[1] = size;
            this.sectionSizes[2] = size;
        } else if (remainder == 2) {
            this.sectionSizes[0] = (short) (size +
                                            1);
            this.sectionSizes[1] = (short) (size +
                                            1);
            this.sectionSizes[2] = size;
        }
    }

    /** Reset game data */
    public void restart(byte difficulty) {
        // Order matters here. The grid size has to be known before setStage picks the first level
        // and the step count, and both must be set before loadLevel lays out and fills the board.
        playTime = 0;
        startTimer();
        this.lives = 3;

        setGridSize((short) this.difficulty);
        setStage((short) this.difficulty);
        loadLevel(this.level, this.difficulty, true);
    }

    /** Load level */
    public void loadLevel(short level, byte difficulty, boolean reshuffle) {
        // A failed picture load is ignored; layoutBoard then sees a null picture and uses a size
        // of 0.
        try {
            canvas.loadLevelImage(level);
            this.dirty = true;
        } catch (Exception e) {
        }
        layoutBoard(reshuffle);
    }

    /** Setup pixel dimensions and on-screen origin for the board */
    public void layoutBoard(boolean reshuffle) {
        this.imageWidth = (short) ((canvas.levelImage != null) ?
                                   canvas.levelImage.getWidth() : 0);
        this.imageHeight = (short) ((canvas.levelImage != null) ?
                                    canvas.levelImage.getHeight() : 0);
        short rx, ry, bx, by;

        // Odd leftover pixels push the margin out by two more pixels. Worked case: a 130 px wide
        // picture with 4 columns leaves 2 px, which is even, so marginX is 2 / 2 = 1, cellWidth is
        // 32, and the board becomes 130 - 2 = 128 px, exactly 4 cells wide.
        rx = (short) ((this.imageWidth % gridCols) %
                      2);

        ry = (short) ((this.imageHeight % gridRows) %
                      2);

        bx = (short) ((rx == 0) ?
                      rx : rx + 1);

        by = (short) ((ry == 0) ?
                      ry : ry + 1);

        this.marginX = (short) ((this.imageWidth % gridCols / 2) + bx);

        this.marginY = (short) ((this.imageHeight % gridRows / 2) + by);

        this.cellWidth = (short) (this.imageWidth / gridCols);
        this.cellHeight = (short) (this.imageHeight / gridRows);

        if (this.marginX != 0) {
            this.imageWidth -= (this.marginX * 2);
        }
        if (this.marginY != 0) {
            this.imageHeight -= (this.marginY * 2);
        }
        // Centers the board horizontally on the screen.
        originX = (short) ((GameCanvas.screenWidth - this.imageWidth) /
                           2);

        // Centers the board in the area below the header, whose height is layout[18] + 4 (the
        // frame height of sprite sheet 2 plus 4). With a 176 px screen, a 20 px header and a 128
        // px board, originY is (176 + 20 - 128) / 2 = 34, so the board spans 34 to 162, around the
        // middle of 20 to 176.
        originY = (short) ((GameCanvas.screenHeight + (layout[18] + 4) -
                            this.imageHeight) / 2);

        // Placements are built only after the cell size is known. reshuffle decides whether the
        // occupancy grid is rebuilt as well.
        generateBoard(gridCols, gridRows, this.steps, reshuffle);
    }

    /** Return current level number within the difficulty */
    public short getLevelNumber() {
        // Converts the global level index into a 1-based number within the current difficulty.
        // With sections of 4, 3 and 3 levels, global level 5 on difficulty 1 gives 5 - 4 + 1 = 2.
        short number = 0;
        if (this.difficulty == 0) {
            number = this.level;
        } else if (this.difficulty == 1) {
            number = (short) (this.level -
                              this.sectionSizes[0]);
        } else if (this.difficulty == 2) {
            number = (short) ((this.level - this.sectionSizes[0]) -
                              this.sectionSizes[1]);
        }
        return (short) (number + 1);
    }

    /** Set stage step count and first level */
    public void setStage(short difficulty) {
        // Picks the starting step count and the first global level of the difficulty's section.
        // Difficulty 2 with sections 4, 3, 3 starts at level 7 with 6 placements.
        if (difficulty == 0) {
            this.steps = 2;
            this.level = 0;
        } else if (this.difficulty == 1) {
            this.steps = 4;
            this.level = this.sectionSizes[0];
        } else if (this.difficulty == 2) {
            this.steps = 6;
            this.level = (short) (this.sectionSizes[0] + this.sectionSizes[1]);
        }
    }

    /** Configure grid size for current difficulty */
    public void setGridSize(short difficulty) {
        // Difficulties 0, 1 and 2 give square grids of 4, 5 and 6 cells per side.
        if (difficulty == 0) {
            gridCols = 4;
            gridRows = 4;
        } else if (this.difficulty == 1) {
            gridCols = 5;
            gridRows = 5;
        } else if (this.difficulty == 2) {
            gridCols = 6;
            gridRows = 6;
        }
    }

    /** Advance to next level and update step count */
    public boolean advance() {
        // Moves to the next level inside the current difficulty's section and raises the step
        // count up to its cap. It returns false when the section's last level is already reached,
        // leaving level unchanged.
        boolean nextStage = true;
        if (this.difficulty == 0) {
            if (this.steps < 4) {
                this.steps++;
            }
            if (this.level < this.sectionSizes[0] - 1) {
                this.level++;
            } else {
                nextStage = false;
            }
        } else if (this.difficulty == 1) {
            if (this.steps < 6) {
                this.steps++;
            }
            if (this.level < this.sectionSizes[0] + this.sectionSizes[1] - 1) {
                this.level++;
            } else {
                nextStage = false;
            }
        } else if (this.difficulty == 2) {
            if (this.steps < 9) {
                this.steps++;
            }
            if (this.level < this.sectionSizes[0] + this.sectionSizes[1] +
                this.sectionSizes[2] - 1) {
                this.level++;
            } else {
                nextStage = false;
            }
        }
        // progress rises by one only while it is below the level just reached, or below level + 1
        // at the end of a section, where level did not move. For example, advancing from level 2
        // to level 3 with progress 2 raises progress to 3.
        if (this.progress < (nextStage ? this.level : this.level + 1)) {
            this.progress++;
        }
        return nextStage;
    }

    /** Clear current placement from the grid; return true when board is solved */
    public boolean clearCellAndCheck(int pieceIndex) {
        // The cell of a correct placement becomes 0, which drawGrid leaves unshaded so the picture
        // shows through.
        this.grid[this.placements[pieceIndex][0]][
                this.placements[pieceIndex][
                1]] = 0;
        // The board counts as done when no cell still holds a digit (1) or is free (-1).
        boolean isComplete = true;
        for (int x = 0; x < gridCols; x++) {
            for (int y = 0; y < gridCols; y++) {
                if (this.grid[y][x] == 1 || this.grid[y][x] == -1) {
                    isComplete = false;
                }
            }
        }
        return isComplete;
    }

    /** Mark placements as occupied */
    public void markPlacements() {
        // Sets the cell of each placement back to 1, meaning it holds a digit.
        for (int i = 0; i < this.placements.length; i++) {
            this.grid[this.placements[i][0]][this.placements[i][1]] = 1;
        }
    }

    /** Validate numeric selection against target at piece index; update progress/state */
    public void onPlace(short number) {
        // A matching digit is stored in solved and its cell is cleared; a wrong digit leads to
        // canvas state 14.
        if (number == this.placements[this.selectedPiece][2]) {
            this.solved[this.selectedPiece] = number;
            // The board is fully cleared, so the clock stops and the canvas goes to state 15.
            if (clearCellAndCheck(this.selectedPiece)) {
                timerRunning = false;
                canvas.setState(15);
            } else if (this.selectedPiece == this.solved.length - 1) {
                timeSpent = 0;
                generateBoard(gridCols, gridRows, this.steps, false);
                canvas.setState(7);
            }
        } else {
            // Sound 11 is used while more than one life remains and sound 7 on the last one; other
            // sounds are stopped first when setting 2 is on.
            if (this.lives > 1) {
                if (isSetting(2)) {
                    stopAll();
                }
                playSound(11);
            } else {
                if (isSetting(2)) {
                    stopAll();
                }
                playSound(7);
            }
            canvas.setState(14);
        }
    }

    /** Build numeric puzzle on 'cols x rows' grid with 'parts' clues; optionally regenerate layout */
    public void generateBoard(int cols, int rows, int parts, boolean regen) {
        // Each call replaces placements and solved; the grid is kept unless regen is true.
        this.placements = new short[parts][3];
        this.solved = new short[parts];

        if (regen) {
            // Cells left over after filling whole rounds are made empty (0) up front, so the free
            // cells divide evenly into rounds of parts placements. A 4x4 grid with 2 parts leaves
            // 16 % 2 = 0 such cells; a 5x5 grid with 4 parts marks 1 cell empty and leaves 24 free
            // cells for six rounds.
            int empty = ((cols * rows) % parts);
            this.grid = new short[cols][rows];

            // -1 marks a free cell that may still receive a placement.
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    this.grid[x][y] = -1;
                }
            }

            for (int i = 0; i < empty; i++) {
                int ix, iy;
                // Retries random cells until it hits a free one; this needs at least one cell
                // still at -1.
                do {
                    ix = randomInt(cols);
                    iy = randomInt(rows);
                } while (this.grid[ix][iy] != -1);
                this.grid[ix][iy] = 0;
            }
        }
        for (int i = 0; i < parts; i++) {
            this.solved[i] = -1;
            // Digits run from 1 to 9, since randomInt(9) returns 0 to 8.
            int number = randomInt(9) + 1;
            int ix, iy;
            // Each placement takes a different free cell, because the chosen cell is set to 1
            // before the next one is drawn. The loop needs at least parts free cells to be left.
            do {
                ix = randomInt(cols);
                iy = randomInt(rows);
            } while (this.grid[ix][iy] != -1);

            this.grid[ix][iy] = 1;
            this.placements[i][0] = (short) ix;
            this.placements[i][1] = (short) iy;
            this.placements[i][2] = (short) number;
        }
    }

    /** Open a resource as data stream. */
    public static DataInputStream openResource(String path) throws
            NullPointerException {
        // Turns a missing resource into a NullPointerException, so callers handle it in the same
        // catch as read errors. Their finally blocks then call close on a null stream, which their
        // own catch absorbs.
        DataInputStream stream = null;
        try {
            InputStream inputStream = app.getClass().getResourceAsStream(path);
            if (inputStream != null) {
                stream = new DataInputStream(inputStream);
            }
        } catch (Exception e) {
        }
        if (stream == null) {
            throw new NullPointerException();
        }
        return stream;
    }

    /** Wrap 'inData' to multiple lines with font 'fnt' and target width 'width' performing simple word breaking */
    public static String[] wrapText(String inData, Font fnt, int width,
                                    int spaces) {
        // Builds the wrapped text in res with '\n' between lines while counting breaks in lineCnt,
        // then splits res into an array of lineCnt + 1 lines.
        String tmp = inData;
        int curPos = 0;
        int lineCnt = 0;
        String curLine = "";
        String res = "";

        // Reserve room for the indent
        if (spaces > 0) {
            // Reserves room for the indent that is added to every line at the end.
            width -= (spaces * fnt.charWidth(' '));
        }

        while (tmp.length() > 0) {
            int nextPos = tmp.length();

            // Finds the earliest separator (newline, space, comma and similar characters) to cut
            // off the next word.
            for (int i = 0; i < wordSeparators.length; i++) {
                int charPos = tmp.indexOf(wordSeparators[i]);
                if (charPos < nextPos && charPos != -1) {
                    nextPos = charPos;
                }
            }
            // Separate the next word
            String data;
            // No separator is left, so the rest of the text is the last word.
            if (nextPos == tmp.length()) {
                data = tmp.substring(0, nextPos);
                tmp = "";
            } else {
                // The word keeps its trailing separator, so spaces and newlines stay in the built
                // text.
                data = tmp.substring(0, nextPos + 1);
                tmp = tmp.substring(nextPos + 1, tmp.length());
            }
            // Measure the word
            int wordSize;
            // Measures the word without surrounding blanks; a one-character piece, such as a lone
            // separator, is measured as it is.
            if (data.length() <= 1) {
                wordSize =
                        fnt.charsWidth(data.toCharArray(), 0, data.length());
            } else {
                wordSize =
                        fnt.charsWidth(data.trim().toCharArray(), 0,
                                       data.trim().length());
            }

            int spaceSize = 0;
            // A trailing blank adds one space width to the running position.
            if (data.trim().length() != data.length()) {
                spaceSize = fnt.charWidth(' ');
            }

            // The word fits on the current line when its width keeps the position under the limit
            // and the line has not already been ended by a newline.
            if (curPos + wordSize < width &&
                curLine.indexOf('\n') == -1) {
                curLine += data;
                curPos += wordSize + spaceSize;
            } else {
                int i = 0;
                // A word wider than a whole line is cut character by character, flushing full
                // lines until the remainder fits.
                if (wordSize > width) {
                    // Break a word that is wider than a line
                    while (true) {
                        if (i >= data.length()) {
                            break;
                        }
                        if ((curPos + fnt.charWidth(data.charAt(i))) < width) {
                            curPos += fnt.charWidth(data.charAt(i));
                            i++;
                            continue;
                        }
                        // Moves all but the last fitting character onto the current line and keeps
                        // the rest as the word.
                        if (i > 1) {
                            curLine += data.substring(0, i - 1);
                            data = data.substring(i - 1, data.length());
                            wordSize =
                                    fnt.charsWidth(data.trim().toCharArray(), 0,
                                                   data.trim().length());
                        }
                        // The remainder fits on a fresh line, so the current line is flushed and a
                        // new one is started with the remainder.
                        if (wordSize < width) {
                            if (curLine.indexOf('\n') == 0) {
                                lineCnt++;
                            }
                            res += curLine;
                            if (curLine.indexOf('\n') == -1 ||
                                curLine.indexOf('\n') == 0) {
                                res += '\n';
                            }
                            curLine = data;
                            curPos = wordSize + spaceSize;
                            lineCnt++;
                            break;
                        }
                        if (curLine.indexOf('\n') == 0) {
                            lineCnt++;
                        }
                        res += curLine;
                        if (curLine.indexOf("\n") == -1 ||
                            curLine.indexOf('\n') == 0) {
                            res += '\n';
                        }
                        curLine = "";
                        lineCnt++;
                        curPos = 0;
                        i = 0;
                    }
                } else {
                    // Normal break: flush the current line, add a newline unless one is already
                    // there or the word starts with one, and count the line.
                    if (curLine.length() > 0) {
                        res += curLine;
                        if (curLine.indexOf('\n') == -1 &&
                            data.indexOf('\n') != 0) {
                            res += '\n';
                        }
                        if (data.indexOf('\n') != 0 ||
                            tmp.indexOf('\n') == 0 && data.indexOf('\n') == 0 ||
                            curLine.indexOf('\n') != -1) {
                            lineCnt++;
                        }
                    }
                    curLine = data;
                    curPos = wordSize + spaceSize;
                }
            }
            // Appends the last line once the input is used up.
            if (tmp.length() == 0 && data.length() > 0) {
                res += curLine;
            }
        }
        // Worked case: for 'one two three' where 'three' no longer fits after 'one two ', res
        // becomes 'one two \nthree' and lineCnt is 1, so the array has two entries, 'one two' and
        // 'three'.
        String[] lines = new String[lineCnt + 1];
        String indentStr = "";
        if (spaces > 0) {
            for (int i = 0; i < spaces; i++) {
                indentStr += ' ';
            }
        }
        int result = 0;
        int i;
        // Cuts res at each newline, trims each line and adds the indent, stopping when no newline
        // is left or the array is full.
        for (i = 0; result != -1 && lineCnt + 1 != i; i++) {
            result = res.indexOf("\n");
            String line;
            if (result == -1) {
                line = res.substring(0, res.length());
            } else {
                line = res.substring(0, result);
            }
            lines[i] = line.trim();
            if (spaces > 0) {
                lines[i] = indentStr + lines[i];
            }
            if (result >= res.length() ||
                result == -1) {
                res = "";
                break;
            }
            res = res.substring(result + 1, res.length());
        }
        if (lineCnt > 0 &&
            res.length() > 0) {
            if (spaces > 0) {
                lines[i] = indentStr + res;
            } else {
                lines[i] = res;
            }
        }
        return lines;
    }

    /** Generate random int in [0,limit) */
    public static final int randomInt(int limit) {
        // A limit of 0 or less returns 0. Masking off the sign bit keeps the remainder in 0 to
        // limit - 1, so randomInt(9) gives 0 to 8.
        if (limit <= 0) {
            return 0;
        }
        return (rng.nextInt() & 0x7fffffff) %
                limit;
    }

    /** Read a string prefixed by its two-byte length */
    public static String readString(InputStream dis) {
        // Reads a big-endian two-byte length and then that many bytes, decoded with the platform's
        // default encoding. It returns null for a null stream, a zero length, a short read or any
        // exception, so callers must handle null.
        String tmp = null;
        if (dis == null) {
            return null;
        }
        try {
            byte[] buf = new byte[2];
            dis.read(buf);
            // For example, the bytes 0x00 0x05 announce a five-byte string.
            int size = (buf[0] & 0xFF) << 8 | (buf[1] & 0xFF);
            if (size > 0) {
                buf = new byte[size];
                if (dis.read(buf) == size) {
                    tmp = new String(buf);
                }
            }
        } catch (Exception e) {
            tmp = null;
        }
        return tmp;
    }

    /** Read /mi (link settings, extra texts, menu colors) and add the matching menu items */
    public static void loadConfig() {
        // Reads /mi in this layout: a length-prefixed name, then one ASCII digit for the format.
        // Format 0 follows with a link, format 1 with the name of an application property holding
        // the link, and format 2 with the extra string triples, the icon link pairs and six 4-byte
        // colors. A missing file returns early with url null and fileFormat -1, skipping the menu
        // changes below.
        InputStream inputStream = null;
        url = null;
        // getText maps text ids from 32000 upward onto this array, so id 32000 is strings[0].
        strings = new String[767];
        fileFormat = -1;
        iconCount = 0;
        try {
            inputStream = app.getClass().getResourceAsStream("/mi");
            if (inputStream == null) {
                return;
            }
            strings[0] = readString(inputStream);
            if (strings[0] == null) {
                // When the file has no name, language text 60 is used instead.
                strings[0] = getText(60);
            }
            int index = 0;
            byte[] buffer = new byte[1];
            inputStream.read(buffer);

            // The format byte is an ASCII digit, so the character '2' parses to format 2.
            fileFormat = Integer.parseInt(new String(buffer));
            switch (fileFormat) {
            case 0:
            case 1:
                if (fileFormat == 0) {
                    url = readString(inputStream);
                    break;
                }
                if (fileFormat == 1) {
                    String property = readString(inputStream);
                    url = app.getAppProperty(property);
                }
                break;
            case 2:
                buffer = new byte[1];
                inputStream.read(buffer);
                extraCount = buffer[0] & 255;
                for (int i = 0; i < extraCount; i++) {
                    // Triples fill strings[1..3], then strings[4..6], and so on.
                    index = 1 + i * 3;
                    strings[index + 0] = readString(inputStream);
                    strings[index + 1] = readString(inputStream);
                    strings[index + 2] = readString(inputStream);
                }
                buffer = new byte[1];
                inputStream.read(buffer);
                iconCount = buffer[0] & 255;
                if (iconCount != 0) {
                    // Icon link pairs follow directly after the triples, text first and link
                    // second.
                    index = 1 + extraCount * 3;
                    for (int i = 0; i < iconCount; i++) {
                        strings[index + 0] = readString(inputStream);
                        strings[index + 1] = readString(inputStream);
                        index += 2;
                    }
                }
                palette = new int[6];
                for (int i = 0; i < 6; i++) {
                    buffer = new byte[4];
                    inputStream.read(buffer);
                    // Each color is four big-endian bytes combined into one int.
                    palette[i] = (buffer[0] & 255) << 24 | (buffer[1] & 255) << 16 | (buffer[2] & 255) << 8 | buffer[3] & 255;
                }
                break;
            default:
                break;
            }
        } catch (Exception ex) {
        }
        finally {
            try {
                inputStream.close();
            }
            catch (Exception ex1) {}
        }
        try {
            softKeyImage = Image.createImage("/mg/softkeyicons.png");
        }
        catch (Exception e) {
            softKeyImage = null;
        }

        // When the file had a name, a link item with text id 32000 (strings[0]) is added to the
        // main screen after the item with text 36, or at the end if that item is absent.
        if (strings[0] != null) {
            int pos = findItem(0, 36);
            if (pos == -1) {
                // Falls back to the last item's index, so the insert below appends.
                pos = screenTable[0].length / 4 -
                      1;
            }
            if (fileFormat == 2) {
                // handleCommand splits argument 269 into command 269 & 0xff = 13 with argument 269
                // >> 8 = 1, which creates SoundChannel(canvas, 1, -1). The other formats use
                // command 5, which opens the link directly.
                insertItem(0, pos + 1, 32000, 269, 101, -1);
            } else {
                insertItem(0, pos + 1, 32000, 5, 101, -1);
            }
        }
        if (fileFormat == 2) {
            int pos = firstSelectable(4);

            // The first selectable item of screen 4 then shows strings[3] and carries 32002, so
            // launchPlatformLink later opens strings[2].
            screenTable[4][(pos << 2) + 0] = 32003;
            screenTable[4][(pos << 2) + 3] = 32002;

            // Places label 4 over the lower half of the screen, enables it, offsets it and gives
            // it action 7.
            canvas.setLabel(4, 0,
                            GameCanvas.screenHeight >> 1,
                            GameCanvas.screenWidth,
                            GameCanvas.screenHeight >> 1,
                            52);

            canvas.setLabelEnabled(4, true);
            canvas.setLabelOffset(4, 0, -2);
            canvas.setLabelAction(4, 7);
        }
        if (iconCount != 0) {
            for (int i = 0; i < iconCount; i++) {
                // Each link pair becomes a label item (action 106) at the top of screen 6. Its
                // text id points at the pair's text and its state at the pair's link, and argument
                // 5 makes command 5 open that link. With extraCount 1 and two icons, the items use
                // ids 32004/32005 and 32006/32007.
                insertItem(6, i,
                           (short) (32001 +
                                    extraCount * 3 + i * 2 +
                                    0), 5, 106,
                           (short) (32001 +
                                    extraCount * 3 + i * 2 + 1));
            }
        }
    }

    /** Open the configured link with platformRequest */
    public static boolean launchPlatformLink() {
        // Format 2 takes the link from the selected item's state field minus 32000, so 32005 gives
        // strings[5]; other formats use url. Any exception returns false, so command 5 rebuilds
        // the screen instead of exiting.
        try {
            if (fileFormat == 2) {
                int pos = screenTable[screenId][(selectedItem <<
                        2) + 3];

                pos -= 32000;
                url = strings[pos];
                app.platformRequest(url);
            } else {
                app.platformRequest(url);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /** Render the link screens: background, splash image, items or text, and soft-key icons */
    static void paintMenu(Graphics g) {
        // Draws the link screens with the palette colors from /mi: screen 6 uses palette entry 2
        // as background and the other screens use entry 0.
        g.setClip(0, 0, GameCanvas.screenWidth,
                  GameCanvas.screenHeight);

        if (screenId == 6) {
            g.setColor(palette[2]);
        } else {
            g.setColor(palette[0]);
        }
        g.fillRect(0, 0, GameCanvas.screenWidth,
                   GameCanvas.screenHeight);

        int textOffset = 0;

        switch (screenId) {
        case 6: {
            int x = GameCanvas.screenWidth >> 1;
            // On screen 6 the splash image sits one sixth of the spare width below the top edge.
            int y = (GameCanvas.screenWidth - splashImage.getWidth()) /
                    6;

            g.drawImage(splashImage, x, y, Graphics.TOP | Graphics.HCENTER);
            drawItems(g);
            drawArrows(g);

            break;
        }
        default: {
            if (splashImage == null) {
                break;
            }
            try {
                int margin = GameCanvas.screenWidth >> 1;
                // On other screens the gap is one third of the spare width, and the text starts
                // one more gap below the image.
                textOffset = (GameCanvas.screenWidth - splashImage.getWidth()) /
                             3;

                g.drawImage(splashImage, margin, textOffset,
                            Graphics.TOP | Graphics.HCENTER);

                textOffset = textOffset * 2 + splashImage.getHeight();
            } catch (Exception e) {
            }
            // The text shown is that of the first selectable item, drawn through label 4 between
            // the splash and the bottom arrows.
            int si = firstSelectable(screenId);

            Font font = GameCanvas.fonts[2];
            g.setFont(font);

            int arrowHeight = drawArrows(g);

            g.setClip(0, textOffset, GameCanvas.screenWidth,
                      GameCanvas.screenHeight - textOffset);

            g.setColor(palette[1]);

            canvas.setLabel(4, 0, textOffset,
                            GameCanvas.screenWidth,
                            GameCanvas.screenHeight -
                            textOffset - arrowHeight,
                            52);

            canvas.drawLabelText(getItemText(screenId, si), 4, font, g,
                                 palette[1], 0);
            break;
        }
        }

        // Draw soft-key icons at the side edges
        if (softKeyImage != null) {
            // The soft-key image holds six equal frames side by side. Frame 5 is shown at the left
            // edge and frame 4 at the right edge by shifting the image under a one-frame clip.
            int margin = GameCanvas.screenHeight >> 1;
            int indent = softKeyImage.getWidth() / 6;

            g.setClip(0, 0, indent,
                      GameCanvas.screenHeight);
            g.drawImage(softKeyImage,
                        0 - indent * 5, margin, Graphics.VCENTER | Graphics.LEFT);

            g.setClip(GameCanvas.screenWidth - indent, 0, indent,
                      GameCanvas.screenHeight);
            g.drawImage(softKeyImage,
                        GameCanvas.screenWidth - indent -
                        indent * 4, margin, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    /** Read the color table from resource "c" */
    public int[] loadColors() {
        // Reads resource c as an int count followed by that many ints. It returns null if the
        // resource is missing; a read error part way through leaves the rest of the array at 0.
        int[] colors = null;
        DataInputStream dis = null;
        try {
            dis = openResource("c");
            recordCount = dis.readInt();
            colors = new int[recordCount];
            for (int i = 0; i < recordCount; i++) {
                colors[i] = dis.readInt();
            }
        } catch (Exception e) {
        }
        finally {
            try {
                dis.close();
            }
            catch (Exception ex1) {}
        }
        return colors;
    }

    /** Read font definitions from resource "f" */
    public static Font[] loadFonts() {
        // Starts from three default fonts, so a missing or short f resource still leaves usable
        // entries.
        Font[] fonts = new Font[3];
        for (int i = 0; i < 3; i++) {
            fonts[i] = Font.getDefaultFont();
        }
        DataInputStream dis = null;
        try {
            dis = openResource("f");

            // At most three definitions fit. A fourth throws an exception and ends reading with
            // the first three already set.
            short count = dis.readShort();

            for (int i = 0; i < count; i++) {
                short flags = dis.readShort();

                int fnFace = 0;
                int fnSize = 0;
                int fnStyle = 0;

                // Bit 0 selects monospace and bit 2 proportional, otherwise the system face is
                // used. Bit 4 selects small and bit 5 large, otherwise medium. Bits 6, 7 and 8 add
                // bold, italic and underline. Flags 0x54 (bits 2, 4 and 6) give a small bold
                // proportional font.
                if (((flags >> 0) & 1) == 1) {
                    fnFace = Font.FACE_MONOSPACE;
                } else if (((flags >> 2) & 1) == 1) {
                    fnFace = Font.FACE_PROPORTIONAL;
                }
                if (((flags >> 4) & 1) == 1) {
                    fnSize = Font.SIZE_SMALL;
                } else if (((flags >> 5) & 1) == 1) {
                    fnSize = Font.SIZE_LARGE;
                }
                if (((flags >> 6) & 1) == 1) {
                    fnStyle = Font.STYLE_BOLD;
                }
                if (((flags >> 7) & 1) == 1) {
                    fnStyle |= Font.STYLE_ITALIC;
                }
                if (((flags >> 8) & 1) == 1) {
                    fnStyle |= Font.STYLE_UNDERLINED;
                }

                fonts[i] = Font.getFont(fnFace, fnStyle, fnSize);
            }
        } catch (Exception e) {
        }
        finally {
            try {
                dis.close();
            }
            catch (Exception ex1) {}
        }
        return fonts;
    }

    /**
     * Stores are named RECSTR plus the id: settings use 1, scores 2 and saved progress 3. Opening
     * without create fails for a missing store, and that failure returns false.
     */
    public static final boolean recordExists(int recordId) {
        RecordStore recordStore;

        try {
            recordStore =
                    RecordStore.openRecordStore(
                                    "RECSTR" + recordId, false);
        } catch (Exception e) {
            return false;
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Removes the single record first and then the whole store; errors are ignored.
     */
    public static final void deleteRecord(int recordId) {
        if (!recordExists(recordId)) {
            return;
        }
        try {
            RecordStore recordStore =
                    RecordStore.openRecordStore(
                                    "RECSTR" + recordId, false);

            if (recordStore.getNumRecords() == 1) {
                recordStore.deleteRecord(1);
            }
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore("RECSTR" + recordId);
        } catch (Exception e) {
        }
    }

    /**
     * Returns record 1 of the store, or null with storeStatus -1 when the store or the record
     * cannot be read. readScores checks storeStatus rather than the null.
     */
    public static final byte[] readRecord(int recordId) {
        storeStatus = -1;

        RecordStore recordStore = null;
        byte[] data;

        try {
            recordStore =
                    RecordStore.openRecordStore(
                                    "RECSTR" + recordId, false);
            data = recordStore.getRecord(1);
            storeStatus = 0;
        } catch (Exception e) {
            data = null;
            storeStatus = -1;
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return data;
    }

    /** Write record 1 of the store; returns 0, -1 on error or -2 when out of space */
    public static final int writeRecord(int recordId, byte[] data) {
        // storeStatus doubles as the return value.
        storeStatus = 0;

        RecordStore recordStore = null;
        int createdNewStore = 0;

        try {
            recordStore =
                    RecordStore.openRecordStore(
                                    "RECSTR" + recordId, true);
            // A fresh store gets a one-byte placeholder so that record 1 exists for setRecord;
            // createdNewStore marks this case.
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(data, 0, 1);
                createdNewStore = 1;
            }

            // Requires twice the data length in free space. A 6-byte settings record needs 12
            // bytes available; otherwise the result is -2.
            if (recordStore.getSizeAvailable() < data.length * 2) {
                storeStatus = -2;
            } else {
                recordStore.setRecord(1, data, 0, data.length);
                createdNewStore = 0;
            }
        } catch (RecordStoreNotFoundException e) {
            storeStatus = -2;
        } catch (Exception e) {
            storeStatus = -1;
        }

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
                // A store created here whose write did not happen is deleted again, so no
                // placeholder record is left behind.
                if (createdNewStore != 0) {
                    deleteRecord(recordId);
                }
            } catch (Exception e) {
            }
        }
        return storeStatus;
    }

    /** Parse language definition table (/ldf) */
    public static int loadLanguageHeader() {
        // Reads /ldf: one ignored byte, the mode byte, a length byte and the default language id,
        // then for mode 3 a count byte and that many pairs of length-prefixed ids. Returns 0 on
        // success and -1 if the file is missing or a read fails.
        InputStream inputStream;
        try {
            inputStream = app.getClass().getResourceAsStream("/ldf");
        } catch (Exception e) {
            return -1;
        }
        if (inputStream == null) {
            return -1;
        }
        try {
            inputStream.read();
            langType = (byte) inputStream.read();
            // Lengths are single signed bytes, so a name longer than 127 bytes yields a negative
            // size, which throws and returns -1.
            byte[] buffer = new byte[(byte) inputStream.read()];
            inputStream.read(buffer);
            defaultLang = new String(buffer);
            if (langType == 3) {
                byte amount = (byte) inputStream.read();
                langPairs = new String[amount][2];
                for (int i = 0; i < amount; i++) {
                    buffer = new byte[(byte) inputStream.read()];
                    inputStream.read(buffer);
                    langPairs[i][0] = new String(buffer);

                    buffer = new byte[(byte) inputStream.read()];
                    inputStream.read(buffer);
                    langPairs[i][1] = new String(buffer);
                }
            }
        } catch (Exception e) {
            return -1;
        }
        finally {
            try {
                inputStream.close();
            }
            catch (Exception ex2) {
                return -1;
            }
        }
        return 0;
    }

    /** Select language from systemLang according to langType; load language */
    public static int selectLanguage(String systemLang) {
        // Mode 0 returns -1 without loading anything. Mode 3 keeps the previous currentLang when
        // no pair matches systemLang. In the other modes the tables are then loaded with
        // loadLanguages.
        int res = 0;
        switch (langType) {
        case 0:
            res = -1;
            break;
        case 1:
            currentLang = defaultLang;
            break;
        case 2:
            currentLang = systemLang;
            break;
        case 3:
            boolean proceed = true;
            for (int i = 0; i < langPairs.length && proceed; i++) {
                    if (langPairs[i][0].compareTo(systemLang) == 0) {
                        currentLang = langPairs[i][1];
                        proceed = false;
                    }
            }
            break;
        default:
            break;
        }
        if (res != -1) {
            res = loadLanguages();
        }
        return res;
    }

    /** Load enabled language files on demand */
    public static int loadLanguages() {
        // Loads each missing table whose mode is 1, or nonzero and marked loaded, and returns -1
        // at the first failure. A table that is present but neither in mode 1 nor marked loaded is
        // dropped.
        int res = 0;
        for (int i = 0; i < langNames.length; i++) {
            if (langTables[i] == null) {
                if (langEnabled[i] == 1 ||
                    (langEnabled[i] != 0 && langLoaded[i])) {
                    if (loadLanguage(i) == -1) {
                        return -1;
                    }
                }
            } else if (langEnabled[i] != 1 &&
                       !langLoaded[i]) {
                langTables[i] = null;
            }
        }
        return res;
    }

    /** Load single language file into table and decode strings */
    public static int loadLanguage(int index) {
        InputStream is = null;
        try {
            if (currentLang == null) {
              currentLang = defaultLang;
            }
            // The file name is a slash, the language id, a dot, the file name and .lng, so
            // language xx with file MAIN opens /xx.MAIN.lng.
            String filename = "/" + currentLang + "." + langNames[index] + "." + "lng";
            is = app.getClass().getResourceAsStream(filename);
            if (is == null) {
                return -1;
            }
            byte[] buf = new byte[2];
            is.read(buf, 0, 2);
            // The first two bytes give the little-endian file size including themselves, so the
            // payload size is that value minus 2.
            int availableBytes = ((buf[1] & 0xff) << 8 | buf[0] & 0xff) - 2;
            if (availableBytes < 0) {
                return -1;
            }
            byte[] data = new byte[availableBytes];
            if (is.read(data) != availableBytes) {
                // A short read leaves an empty table, which loadLanguages will not load again
                // because the table is no longer null.
                langTables[index] = new String[0];
                return -1;
            }
            // Payload byte 0 holds the text encoding and bytes 1-2 the little-endian string count;
            // the offset table follows from byte 3.
            int arrayLength = (data[2] & 0xff) << 8 | data[1] & 0xff;
            // readLangString reads from the static langBuffer, so the buffer is set here and
            // cleared in finally once all strings are decoded.
            langBuffer = data;
            langTables[index] = new String[arrayLength];
            for (int i = 0; i < arrayLength; i++) {
                langTables[index][i] = readLangString(i);
            }
        } catch (Exception e) {
            return -1;
        }
        finally {
            try {
                is.close();
            }
            catch (Exception ex1) {}
            langBuffer = null;
        }
        return 0;
    }

    /** Extract and decode string at 'id' from loaded language record */
    public static String readLangString(int id) {
        String ret = "";
        if (langType == 0) {
            return "null_3";
        }
        // Each string lies between two consecutive 16-bit little-endian offsets. For id 0, id
        // becomes 2, so begin comes from bytes 3-4 and end from bytes 5-6; id 1 reads bytes 5-6
        // and 7-8.
        id++;
        id *= 2;
        if (id < 0 || id >= langBuffer.length) {
            return "";
        }
        int end = (langBuffer[id + 3] & 0xff |
                   (langBuffer[id + 4] & 0xff) << 8);
        int begin = (langBuffer[id + 1] & 0xff |
                     (langBuffer[id + 2] & 0xff) << 8);

        if (begin >= langBuffer.length) {
            return "";
        }
        byte[] buffer = new byte[end - begin];
        System.arraycopy(langBuffer, begin, buffer, 0, buffer.length);
        // Encoding byte 0 means bytes in the platform encoding, 1 means UTF-16 little-endian
        // pairs, and 2 means modified UTF-8 decoded by readUTF. Carriage returns become newlines,
        // which wrapText treats as line breaks.
        switch (langBuffer[0]) {
        case 0:
            ret = new String(buffer, 0, buffer.length);
            ret = ret.replace('\r', '\n');
            break;
        case 1:
            StringBuffer buf = new StringBuffer(buffer.length / 2);
            for (int i = 0; i < buffer.length - 1; i += 2) {
                buf.append( (char) ( (buffer[i + 1] & 255) << 8 |
                                    buffer[i] & 255));
            }
            ret = buf.toString();
            ret = ret.replace('\r', '\n');
            break;
        case 2:
            byte[] tmpData = new byte[buffer.length + 2];
            // readUTF expects a big-endian two-byte length ahead of the bytes, so one is built in
            // front of the copy.
            tmpData[0] = (byte) (buffer.length >>> 8);
            tmpData[1] = (byte) (buffer.length);

            System.arraycopy(buffer, 0, tmpData, 2,
                             buffer.length);

            try {
                DataInputStream dis =
                        new DataInputStream(new ByteArrayInputStream(tmpData));
                ret = dis.readUTF();
                ret = ret.replace('\r', '\n');
            } catch (Exception e) {}
            break;
        default:
            break;
        }
        return ret;
    }

    /** Resolve text identifier to string (config text or loaded language) */
    public static String getText(int textId) {
        String ret = "";

        // Low 16 bits select the string, bits 16-23 the language file
        int id = textId & 0x0000ffff;
        // For example, 65537 is 0x10001, which means id 1 from language file 1 (GAME); 60 means id
        // 60 from file 0 (MAIN).
        int lid = (textId & 0x00ff0000) >> 16;

        // A table in mode 4 is loaded on first use, and the lookup is retried once the table
        // exists. Ids 32000 to 65535 read the /mi strings, but only after the table of their file
        // index has been loaded. Unknown ids give an empty string.
        if (langTables != null && lid >= 0 && lid < langTables.length) {
            if (langTables[lid] == null) {
                if (langEnabled[lid] == 4) {
                    loadLanguage(lid);
                    if (langTables[lid] != null) {
                        ret = getText(textId);
                    }
                }
            } else if (id >= 32000 && id < 65536) {
                ret = strings[id - 32000];
            } else if (id >= 0 && id < langTables[lid].length &&
                       langTables[lid][id] != null) {
                ret = langTables[lid][id];
            }
        }
        return ret;
    }

    /** Prepare the media player for table index 'row' */
    public static void preparePlayer(int row) {
        // Columns of channelInfo: 0 track id, 1 file number, 2 entry in extensions and mimeTypes,
        // 3 priority, 4 flags, 5 random group or -1, 6 follow-up track id, 7 length in ms. Flag
        // bits: 0 prepare at start, 1 keep allocated after stop, 2 play through SoundThread, 3
        // which setting allows the track (see playSound), 4 music channel for stopOthers, 5 quiet
        // volume.
        if (row >= 0) {
            int text = channelInfo[row][0];
            int file = channelInfo[row][1];
            int entry = channelInfo[row][2];
            boolean create = true;
            // Columns of playerState: 0 track id, 1 file number, 2 index in players of the player
            // actually used. A row that is already set up keeps its player.
            if (playerState[row][1] != -1) {
                create = false;
            }
            if (create) {
                // Rows with the same file share one player: the new row points its column 2 at the
                // row that opened it.
                for (int i = 0; i < trackCount; i++) {
                    if (playerState[i][1] == file) {
                        create = false;
                        playerState[row][0] = text;
                        playerState[row][1] =
                                playerState[i][1];
                        playerState[row][2] = i;
                        break;
                    }
                }
            }

            if (create) {
                String filename = "";
                // File numbers below 10 get a leading zero, so file 0 with entry 0 opens /00.mid
                // and file 10 with entry 1 opens /10.amr.
                if (file < 10) {
                    filename = "0";
                }
                filename = "/" + filename + file + extensions[entry];

                String mime = mimeTypes[entry];
                InputStream is = null;
                try {
                    is = app.getClass().getResourceAsStream(filename);
                } catch (Exception e) {}

                // Errors in each step are swallowed, so a missing file leaves players[row] null,
                // which the check below catches.
                try {
                    is.available();
                    players[row] = Manager.createPlayer(is, mime);
                } catch (Exception e) {}
                Player player = (Player) players[row];

                try {
                    player.realize();
                } catch (Exception e) {}

                try {
                    player.prefetch();
                } catch (Exception e) {}

                // Listeners are registered only when playback is not time-driven.
                if (!keepPlaying) {
                    try {
                        player.addPlayerListener(app);
                    } catch (Exception e) {}
                }

                playerState[row][0] = text;
                playerState[row][2] = row;
                playerState[row][1] = file;
                try {
                    is.close();
                }
                catch (Exception ex3) {}
            }
            // No player came out of the steps above, so every row sharing the file is cleared and
            // preparation is retried while failCount is at most 2.
            if (players[playerState[row][2]] == null) {

                for (int i = 0; i < trackCount; i++) {
                    if (playerState[i][1] ==
                        playerState[row][1]) {
                        playerState[i][2] = -1;
                        playerState[i][1] = -1;
                        playerState[i][0] = -1;
                    }
                }
                failCount++;
                if (failCount <= 2) {
                    preparePlayer(row);
                }
            }
        }
    }

    /** Play selected track with priority checks and volume set */
    public static void playTrack(int trackId) {

        Player player = null;
        boolean canPlay = false;
        // Row of the track in the channel table, or -1 for an unknown id, which makes the call do
        // nothing.
        int next = indexOfTrack(trackId);
        int highestPri = Integer.MIN_VALUE;

        if (next >= 0) {
            // Finds the highest priority among rows playing now (status 0). With nothing playing
            // it stays at Integer.MIN_VALUE, so any track may start.
            for (int i = 0; i < trackCount; i++) {
                if (playerStatus[i] == 0) {
                    int pri = channelInfo[i][3];
                    if (highestPri < pri) {
                        highestPri = pri;
                    }
                }
            }
            if (next >= 0) {
                int pri = channelInfo[next][3];
                // For example, a priority-2 request while a priority-3 track plays is refused; at
                // equal priority, priorityFirst decides.
                if (priorityFirst) {
                    canPlay = pri >= highestPri;
                } else {
                    canPlay = pri > highestPri;
                }
            }

            if (canPlay) {
                // Lower-priority sounds are stopped before the new player is fetched.
                stopOthers(trackId);
                int playerIndex = playerState[next][2];
                boolean found = false;
                // Makes up to three attempts to reach a prefetched player, preparing one if the
                // row has none and stopping all sounds when the player is in another state.
                while (!found && retryCount < 3) {
                    if (playerIndex < 0) {
                        preparePlayer(next);
                        playerIndex = playerState[next][2];
                    }
                    if (playerIndex >= 0 && players[playerIndex] != null) {
                        player = (Player) players[playerIndex];
                        found = player.getState() == Player.PREFETCHED;
                        if (!found) {
                            stopAll();
                        }
                    }
                    retryCount++;
                }
                retryCount = 0;

                if (found) {
                    try {
                        int state = player.getState();
                        if (state != Player.PREFETCHED &&
                            state != Player.CLOSED) {
                            player.prefetch();
                        }
                    } catch (Exception e) {
                        return;
                    }

                    try {
                        // Plays the track once and marks the row as playing (0).
                        player.setLoopCount(1);
                        player.start();
                        playerStatus[next] = 0;
                    } catch (Exception e) {}

                    try {
                        VolumeControl volume =
                                (VolumeControl) player.getControl("VolumeControl");
                        boolean isSoft = (channelInfo[next][4] >> 5 & 0x1) ==
                                         1;
                        if (isSoft) {
                            // With volumeQuiet or volumeNormal at 100, this asks for 255 * 100 /
                            // 125 = 204.
                            volume.setLevel(255 * volumeQuiet / 125);
                        } else {
                            volume.setLevel(255 * volumeNormal / 125);
                        }
                    } catch (Exception e) {}
                    // Time-driven playback records when the track should end: now plus column 7 in
                    // ms, or now plus the player's duration, which MMAPI gives in microseconds,
                    // divided by 1000.
                    if (keepPlaying) {
                        int length = channelInfo[next][7];
                        if (length > 0) {
                            stopTimes[next] =
                                    System.currentTimeMillis() + length;
                        }
                        else {
                            stopTimes[next] = System.currentTimeMillis() +
                                              player.getDuration() / 1000L;
                        }
                    }
                }
            }
        }
    }

    /** Stop playback for track 'trackId' and optionally deallocate */
    public static void stopTrack(int trackId) {
        // Stops the row's player and marks the row stopped (1). Unless flag bit 1 asks to keep it,
        // the player is also deallocated or closed, and players[row] and the row's state are
        // cleared to -1, so the next play has to prepare it again.
        if (trackId >= 0) {
            int row = indexOfTrack(trackId);
            int playerIndex = playerState[row][2];

            if (playerIndex >= 0) {
                Player player = (Player) players[playerIndex];
                try {
                    if (player.getState() != Player.CLOSED) {
                        player.stop();
                    }
                } catch (Exception e) {}
                playerStatus[row] = 1;

                if ((channelInfo[row][4] >> 1 & 0x1) != 1) {
                    try {
                        if (player.getState() == Player.PREFETCHED) {
                            player.deallocate();
                        }
                        if (player.getState() == Player.REALIZED ||
                            player.getState() == Player.UNREALIZED) {
                            player.close();
                        }
                    } catch (Exception e) {}
                    players[row] = null;
                    playerState[row][0] = -1;
                    playerState[row][1] = -1;
                    playerState[row][2] = -1;
                    playerStatus[row] = -1;
                }
            }
        }
    }

    /** MMAPI event handler for stopped and finished tracks */
    public void playerUpdate(Player player, String event, Object eventData) {
        // Ignored while sounds are time-driven or paused. Finds which players slot raised the
        // event, then the playing row that uses that slot.
        if (keepPlaying || soundsPaused) {
            return;
        }
        int playerId = -1;

        for (int i = 0; i < trackCount; i++) {
            if (player == players[i]) {
                playerId = i;
                break;
            }
        }

        int target = -1;
        int targetId = -1;
        for (int i = 0; i < trackCount; i++) {
            if (playerId == playerState[i][2] &&
                playerStatus[i] == 0) {
                target = playerState[i][0];
                targetId = indexOfTrack(target);
                break;
            }
        }
        if (targetId >= 0) {
            // STOPPED only stops the row. END_OF_MEDIA also marks it finished (2) and lets
            // finishTrack start a follow-up or the next music track.
            if (event == STOPPED) {
                pauseTrack(target);
            } else if (event == END_OF_MEDIA) {
                pauseTrack(target);
                playerStatus[targetId] = 2;
                finishTrack(targetId);
            }
        }
    }

    /** Create players, apply mappings, and start background thread when needed */
    public static void initPlayers() {
        // The table is filtered first so that trackCount matches the files present. The per-track
        // arrays are created on the first call only and are reset on each call.
        loadChannelTable();
        trackCount = channelInfo.length;
        if (players == null) {
            players = new Object[trackCount];
            playerState = new int[trackCount][4];
            playerStatus = new byte[trackCount];
            savedStatus = new int[trackCount];
            stopTimes = new long[trackCount];
        }
        for (int i = 0; i < trackCount; i++) {
            playerState[i][0] = -1;
            playerState[i][1] = -1;
            playerState[i][2] = -1;
            playerStatus[i] = -1;
            savedStatus[i] = -1;
            stopTimes[i] = -1;
            players[i] = null;
        }
        System.gc();
        boolean needWorker = false;
        // Rows with flag bit 0 are prepared now. A worker thread is started when any row plays
        // through it or when playback is time-driven.
        for (int i = 0; i < trackCount; i++) {
            int flags = channelInfo[i][4];
            boolean threaded = (flags >> 2 & 0x1) == 1;
            if ( (flags >> 0 & 0x1) == 1 && players[i] == null) {
                preparePlayer(i);
            }
            if (threaded || keepPlaying) {
                needWorker = true;
            }
        }
        if (needWorker && soundThread == null) {
            soundThread = new SoundThread();
            soundThread.start();
        }
        initialized = true;
    }

    /** Queue or start a sound, respecting the sound settings */
    public static void playSound(int soundId) {
        // Negative ids and ids that are not in the table are ignored.
        if (soundId < 0) {
            return;
        }
        int row = indexOfTrack(soundId);
        if (row < 0) {
            return;
        }
        int flags = channelInfo[row][4];
        // Setting checks: setting 0 silences everything, rows with flag bit 3 need setting 1 or 5,
        // and other rows need setting 2 or 5, except row 0, which only setting 0 blocks.
        if ((flags >> 3 & 0x1) == 1 && !isSetting(1) && !isSetting(5) ||
            (flags >> 3 & 0x1) != 1 && !isSetting(2) && row != 0 && !isSetting(5) ||
            isSetting(0)) {
            return;
        }
        boolean delayed = (flags >> 2 & 0x1) == 1 || keepPlaying;

        // Choose the track actually played for this event
        int playId = soundId;
        // Rows in a random group (column 5 >= 0) pick any id of the same group, so a request for
        // id 2 of group 1 may play 2, 3 or 4.
        if (channelInfo[row][5] >= 0) {
            Vector candidates = new Vector(1, 1);
            int group = channelInfo[row][5];
            for (int i = 0; i < trackCount; i++) {
                if (channelInfo[row][5] >= 0 &&
                    channelInfo[i][5] == group) {
                    candidates.addElement(new Integer(channelInfo[i][0]));
                }
            }
            int size = candidates.size();
            if (size > 1) {
                playId = ( (Integer) candidates.elementAt(randomInt(size))).
                        intValue();
            }
        }
        boolean canQueue = true;
        // With queueSounds, a row that is already playing is not requested again.
        if (queueSounds && playerStatus[row] == 0) {
            canQueue = false;
        }

        if (canQueue) {
            // Delayed rows go to SoundThread, which is restarted if it has stopped; other rows go
            // through startTrack.
            if (delayed) {
                if (!SoundThread.running) {
                    soundThread = new SoundThread();
                    soundThread.start();
                }
                SoundThread.playSound(playId);
            } else {
                startTrack(playId);
            }
            // Marks the row as requested (4) unless it is already playing.
            if (playerStatus[row] != 0) {
                playerStatus[row] = 4;
            }
        }
    }

    /** Stop or pause tracks with lower/equal priority */
    public static void stopOthers(int exceptId) {
        // Stops rows at or below the new track's priority (strictly below without priorityFirst)
        // that are playing or requested, and also any finished rows.
        int row = indexOfTrack(exceptId);
        if (row < 0) {
            return;
        }
        int priority = channelInfo[row][3];
        boolean background = (channelInfo[row][4] >> 3 & 0x1) == 1;
        for (int j = 0; j < trackCount; j++) {
            boolean matchId;
            if (priorityFirst) {
                matchId = channelInfo[j][3] <= priority;
            } else {
                matchId = channelInfo[j][3] < priority;
            }
            if (playerStatus[j] != 0 &&
                playerStatus[j] != 4) {
                matchId = false;
            }
            if (playerStatus[j] == 2) {
                matchId = true;
            }

            if (matchId) {
                int id = playerState[j][0];
                int actFlags = channelInfo[j][4];
                boolean chBack = (actFlags >> 3 & 0x1) == 1;
                boolean chMusic = (actFlags >> 4 & 0x1) == 1;
                boolean doStop = false;
                // Music channels (flag bit 4) are stopped only when their flag bit 3 matches the
                // new track's bit 3; the other matched rows are stopped in any case.
                if (chMusic) {
                    if (chBack && background || !chBack && !background) {
                        doStop = true;
                    }
                } else {
                    doStop = true;
                }
                if (doStop) {
                    playOrQueue(id, exceptId);
                }
            }
        }
    }

    /** Stop the given track unless it is the one being played again */
    public static void playOrQueue(int id, int playingId) {
        // Row 0 and unknown ids are left alone, and so is a track requested again while it is
        // queued or playing. Otherwise stopOnPlay stops every track; without it, only this track
        // is marked stopped and then stopped.
        boolean allowNew = true;
        int row = indexOfTrack(id);

        if (row > 0) {
            if (queueSounds && id == playingId &&
                (playerStatus[row] == 0 ||
                 playerStatus[row] == 4)) {
                allowNew = false;
            }
            if (allowNew) {
                if (stopOnPlay) {
                    stopAll();
                } else {
                    playerStatus[row] = 1;
                    pauseTrack(id);
                }
            }
        }
    }

    /**
     * Direct rows are stopped here. Rows that play through SoundThread, or all rows when playback
     * is time-driven, are handed to SoundThread.stopSound.
     */
    public static void pauseTrack(int trackId) {
        if (trackId >= 0) {
            int idx = indexOfTrack(trackId);
            boolean threaded = (channelInfo[idx][4] >> 2 & 0x1) == 1;
            if (!threaded && !keepPlaying) {
                stopTrack(trackId);
            } else {
                SoundThread.stopSound(trackId);
            }
        }
    }

    /** Handle end-of-track: start the follow-up track if defined, or repeat if configured */
    public static boolean finishTrack(int row) {
        // Returns true when another track was requested. A follow-up in column 6 takes precedence:
        // in the built-in table track 0 names track 1, so track 1 is requested when track 0 ends.
        boolean result = false;
        int trackId = playerState[row][0];

        if (row >= 0) {
            boolean background = (channelInfo[row][4] >> 3 & 0x1) == 1;
            boolean finished = playerStatus[row] == 2;

            if (channelInfo[row][6] > 0) {
                playerStatus[row] = 2;
                playSound(channelInfo[row][6]);
                return true;
            }
            // A finished row with flag bit 3 moves on to another id of its random group, or
            // repeats itself when the group has no other members.
            if (background && finished) {
                int next = trackId;
                if (channelInfo[row][5] >= 0) {
                    int group = channelInfo[row][5];
                    Vector candidates = new Vector(1, 1);
                    for (int i = 0; i < trackCount; i++) {
                        if (channelInfo[row][5] >= 0 &&
                            channelInfo[i][5] == group &&
                            trackId != channelInfo[i][0]) {
                            candidates.addElement(new Integer(channelInfo[i][0]));
                        }
                    }
                    int size = candidates.size();
                    if (size > 1) {
                        // The candidate list excludes the current id, so a single draw ends the
                        // loop once there are at least two candidates.
                        while (next == trackId) {
                            next = ( (Integer) candidates.elementAt(randomInt(size))).
                                    intValue();
                        }
                    }
                }

                if (next < 0) {
                    next = channelInfo[row][0];
                }

                playerStatus[row] = 2;
                playSound(next);
                result = true;
            }
        }
        return result;
    }

    /**
     * Stops each row through pauseTrack; rows whose id is -1 are skipped by its guard.
     */
    public static void stopAll() {
        for (int i = 0; i < trackCount; i++) {
            pauseTrack(playerState[i][0]);
        }
    }

    /** Start or schedule playback according to stopOnPlay setting */
    public static void startTrack(int newId) {
        // Ignored while sounds are paused. With stopOnPlay, one pending track is kept for
        // flushQueued: a pending priority-3 track is kept over a new priority-2 one, and equal
        // priority replaces it when priorityFirst is on.
        if (soundsPaused) {
            return;
        }
        if (stopOnPlay) {
            boolean canAdd = true;
            if (pendingTrack >= 0) {
                int cidx = indexOfTrack(pendingTrack);
                int nidx = indexOfTrack(newId);
                int cpri = channelInfo[cidx][3];
                int npri = channelInfo[nidx][3];
                boolean keepCurrent;
                if (priorityFirst) {
                    keepCurrent = npri < cpri;
                } else {
                    keepCurrent = npri <= cpri;
                }
                if (keepCurrent) {
                    canAdd = false;
                }
            }
            if (canAdd) {
                pendingTrack = newId;
            }
        } else {
            playTrack(newId);
        }
    }

    /**
     * Plays the pending track and clears the slot.
     */
    public static void flushQueued() {
        if (pendingTrack >= 0) {
            playTrack(pendingTrack);
            pendingTrack = -1;
        }
    }

    /**
     * Keeps the earliest pause time when called twice. Each playing or requested row is remembered
     * in savedStatus, stopped, and marked paused (3).
     */
    public static void pauseAll() {
        if (!soundsPaused) {
            pauseStart = System.currentTimeMillis();
        }
        soundsPaused = true;
        for (int i = 0; i < trackCount; i++) {
            if (playerStatus[i] == 0 ||
                    playerStatus[i] == 4) {
                int id = playerState[i][0];
                savedStatus[i] = id;
                pauseTrack(id);
                playerStatus[i] = 3;
            }
        }
    }

    /**
     * Time-driven rows get their end time pushed back by the length of the pause. Each paused row
     * is then requested again through playSound, which applies the setting checks again.
     */
    public static void resumeAll() {
        soundsPaused = false;

        for (int i = 0; i < trackCount; i++) {
            if (playerStatus[i] == 3) {
                int id = savedStatus[i];
                if (keepPlaying) {
                    long pauseTime = System.currentTimeMillis() - pauseStart;
                    if (stopTimes[i] > 0) {
                        stopTimes[i] += pauseTime;
                    }
                }
                playSound(id);
            }
        }
    }

    /**
     * Searches the ids of prepared rows first and then column 0 of the table, returning -1 when
     * neither matches.
     */
    public static int indexOfTrack(int id) {
        int result = -1;
        for (int i = 0; i < trackCount; i++) {
            if (playerState[i][0] == id) {
                result = i;
                break;
            }
        }
        if (result == -1) {
            for (int i = 0; i < trackCount; i++) {
                if (channelInfo[i][0] == id) {
                    return i;
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Returns the status of the track's row, or -1 for an unknown id.
     */
    public static int trackStatus(int id) {
        int row = indexOfTrack(id);
        byte status = -1;
        if (row >= 0) {
            status = playerStatus[row];
        }
        return status;
    }

    /** Build the sound table from the entries whose files exist */
    private static void loadChannelTable() {
        // Keeps only the rows whose sound file exists, in table order. Once a row is dropped, row
        // numbers no longer equal track ids, so lookups go through indexOfTrack.
        int count = 0;
        int[][] table =
                new int[][] {
                {
                0, 0, 0, 0, 0, -1, 1, 7440}, {
                1, 1, 0, 0, 8, -1, -1, 35657}, {
                2, 2, 0, 0, 8, 1, -1, 46681}, {
                3, 3, 0, 0, 8, 1, -1, 51919}, {
                4, 4, 0, 0, 8, 1, -1, 56399},
                { 5, 10, 1, 2, 0, -1, -1, 1979}, {
                6, 11, 1, 2, 0, -1, -1, 2932}, {
                7, 12, 1, 2, 0, -1, -1, 2438},
                { 8, 20, 1, 3, 0, 2, -1, 1039}, {
                9, 21, 1, 3, 0, 2, -1, 833}, {
                10, 22, 1, 3, 0, 2, -1, 882},
                { 11, 23, 1, 4, 0, -1, -1,
                1437}, {
                12, 30, 1, 5, 0, -1, -1,
                1708}
        };
        int[] present = new int[table.length];
        for (int i = 0; i < table.length; i++) {
            String filename;
            // File 0 with entry 0 is checked as /00.mid, and file 30 with entry 1 as /30.amr.
            if (table[i][1] < 10) {
                filename = "/0" + table[i][1] +
                           extensions[table[i][2]];
            } else {
                filename = "/" + table[i][1] + extensions[table[i][2]];
            }
            InputStream is = ("".getClass()).getResourceAsStream(
                    filename);
            if (is == null) {
                present[i] = 0;
            } else {
                present[i] = 1;
                count++;
                try {
                    is.close();
                }
                catch (Exception ex1) {}
            }
        }
        channelInfo = new int[count][8];
        int pos = 0;
        for (int i = 0; i < table.length; i++) {
            if (present[i] == 1) {
                System.arraycopy(table[i], 0, channelInfo[pos], 0,
                                 table[i].length);
                pos++;
            }
        }
    }

    public static Image getIcon(int i) {
        return null;
    }

    /** Setup panel geometry and prepare the labels */
    public static void layoutScreen(int id) {
        // The panel runs from below the logo (frame height of sprite sheet 6 plus 6) to above the
        // bottom bar (frame height of sheet 5 plus 6), rounded down to whole item rows.
        panelX = 10;
        panelY = (layout[46] + 2 + 4);
        panelWidth = GameCanvas.screenWidth - 20;
        // Worked case: a 208 px screen, a 30 px logo and 12 px bottom frames give panelY 36 and an
        // 18 px bottom bar. With a 14 px font a row is 14 + 12 = 26 px, so the 154 px between them
        // fit 5 rows and panelHeight is 130.
        panelHeight = ((GameCanvas.screenHeight - (layout[46] + 2 + 4) -
                        (layout[39] + 4 + 2)) /
                       (GameCanvas.fonts[1].getHeight() + 4 + 5 + 3)) *
                      (GameCanvas.fonts[1].getHeight() +
                       4 + 5 + 3);
        switch (id) {
        case 6:
            try {
                // Screen 6 puts the panel under its splash image; drawArrows(null) and
                // drawButton(null, ...) are called only for their heights.
                splashImage = Image.createImage("/mg/mgsplash.png");
            } catch (Exception ex) {}
            panelX = 10;
            panelY = 20 +
                     splashImage.getHeight();
            panelWidth = GameCanvas.screenWidth - 20;
            panelHeight = GameCanvas.screenHeight - 20 -
                          panelY - drawArrows(null);
            int scrollBoxHeight = drawButton(null, null, 0, 0, false);
            int buttonsCount = countSelectable(screenId);
            // When all buttons fit, the panel shrinks to their height and is centered vertically.
            if ((scrollBoxHeight * buttonsCount) < panelHeight) {
                int buttonsHeight = scrollBoxHeight * buttonsCount;
                panelY = (GameCanvas.screenHeight >> 1) -
                         (buttonsHeight >> 1);
                panelHeight = buttonsHeight;
            }
            break;
        default:
            break;
        }
        initSoftKeys();
        // On screens other than 0, 2 and 7, label 0 starts one item row lower, leaving room for a
        // title row.
        if (screenId != 0 && screenId != 2 && screenId != 7) {
            canvas.setLabelBounds(0,
                                  panelX,
                                  panelY +
                                  (GameCanvas.fonts[1].getHeight() +
                                   4 + 5 + 3),
                                  panelWidth,
                                  panelHeight);
        } else {
            canvas.setLabelBounds(0,
                                  panelX,
                                  panelY,
                                  panelWidth,
                                  panelHeight);
        }
        canvas.setLabelBounds(1,
                              panelX,
                              panelY, panelWidth,
                              panelHeight);
        canvas.setLabelBounds(5,
                              panelX,
                              panelY, panelWidth,
                              panelHeight);
    }

    /** Draw title bar and return the space it takes */
    public static int drawTitleBar(Graphics g, String txt, int ybeg) {
        // Like the other draw helpers, a null Graphics only measures. The returned height (font
        // height + 12) is what measureScreen adds.
        Font fnt = GameCanvas.fonts[1];
        int labelHeight = fnt.getHeight() + 4;
        int labelX = panelX - 5;
        int labelWidth = panelWidth + 10;

        if (g != null) {
            g.setClip(0, 0, GameCanvas.screenWidth,
                      GameCanvas.screenHeight);

            // Draws the shadow offset by 3 px, then the border, then the face, each over the
            // previous one.
            g.setColor(GameCanvas.colors[18]);
            g.fillRect(labelX + 3,
                   ybeg + 3, labelWidth, labelHeight);
            g.setColor(GameCanvas.colors[40]);
            g.fillRect(labelX - 1,
                   ybeg - 1, labelWidth + 2, labelHeight + 2);
            g.setColor(GameCanvas.colors[8]);
            g.fillRect(labelX,
                       ybeg, labelWidth, labelHeight);

            canvas.setLabel(2,
                            panelX,
                            ybeg,
                            panelWidth,
                            labelHeight,
                            156);
            canvas.drawLabelText(txt, 2,
                                 fnt, g,
                                 GameCanvas.colors[5],
                                 GameCanvas.colors[6]);
        }
        return labelHeight + 5 + 3;
    }

    /** Draw menu item outline, label, and checkbox state */
    public static int drawMenuItem(Graphics g, String itemText, int ybeg,
                                   boolean isSelected, int itemNo) {
        // The check box is a square half the item height, centered vertically, and the text starts
        // 10 px after it.
        Font fnt = GameCanvas.fonts[1];
        int itemHeight = fnt.getHeight() + 4;
        int rectHeight = itemHeight + 5 + 3;
        int checkHeight = itemHeight >> 1;

        int checkX = panelX + 5;
        int checkY = (
                itemHeight - checkHeight >>
                1) + ybeg;
        int textX = checkX + checkHeight + 10;
        if (g != null && itemText != null) {
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            if (isSelected) {
                g.setColor(GameCanvas.colors[13]);
                g.fillRect(panelX - 1,
                        ybeg - 1, panelWidth + 2, itemHeight + 2);
                g.setColor(GameCanvas.colors[17]);
                g.fillRect(panelX,
                       ybeg, panelWidth, itemHeight);
                g.setColor(GameCanvas.colors[14]);
                g.fillRect(panelX + 2,
                           ybeg + 2, panelWidth - 4, itemHeight - 4);
                canvas.setLabel(1,
                                textX,
                                ybeg,
                                panelWidth -
                                textX,
                                itemHeight,
                                409);

                canvas.drawLabelText(itemText, 1, fnt, g,
                                     GameCanvas.colors[15],
                                     GameCanvas.colors[16]);
                // Keeps the selected item inside the panel.
                scrollTo(ybeg, rectHeight, selectedItem);
            } else {
                g.setClip(panelX, panelY, panelWidth, panelHeight);
                if (ybeg > -rectHeight && ybeg <= GameCanvas.screenHeight) {
                    g.setColor(GameCanvas.colors[7]);
                    g.fillRect(panelX - 1,
                            ybeg - 1, panelWidth + 2, itemHeight + 2);
                    g.setColor(GameCanvas.colors[9]);
                    g.fillRect(panelX,
                               ybeg, panelWidth, itemHeight);
                    canvas.setLabel(0,
                                    textX,
                                    ybeg,
                                    panelWidth -
                                    textX,
                                    itemHeight,
                                    409);
                    canvas.drawLabelText(itemText, 0, fnt, g,
                                         GameCanvas.colors[10],
                                         GameCanvas.colors[12]);
                }
            }

            if (ybeg > -rectHeight &&
                ybeg <= GameCanvas.screenHeight) {
                g.setClip(panelX, panelY, panelWidth, panelHeight);

                byte checkState = itemChecks[itemNo];
                // Boxes of 8 px or more get an outline, and a checked box gets an inner square
                // inset by 2 px. An 18 px item has a 9 px box and a 5 px inner square.
                if (checkHeight >= 8) {
                    g.setColor(GameCanvas.colors[0]);
                    g.fillRect(checkX,
                           checkY, checkHeight, checkHeight);

                    g.setColor(GameCanvas.colors[3]);
                    g.drawRect(checkX,
                               checkY, checkHeight - 1, checkHeight - 1);
                } else {
                    g.setColor(GameCanvas.colors[0]);
                    g.fillRect(checkX,
                           checkY, checkHeight, checkHeight);
                }

                if (checkState == 1) {
                    g.setColor(GameCanvas.colors[3]);
                    if (checkHeight >= 8) {
                        checkX += 2;
                        checkHeight -= 4;
                        checkY = (
                                itemHeight - checkHeight >>
                                1) + ybeg;
                    }
                    g.fillRect(checkX,
                           checkY, checkHeight, checkHeight);
                }
            }
        }
        return rectHeight;
    }

    /** Draw button-style control; locked difficulties get their own text color */
    public static int drawButton(Graphics g, String text, int ybeg, int action,
                                 boolean isSelected) {
        // Returns the row height (font height + 12) even with a null Graphics.
        Font fnt = GameCanvas.fonts[1];
        int labelHeight = fnt.getHeight() + 4;
        int yOffset = labelHeight + 5 + 3;

        int textColor = 0;

        if (g != null) {
            if (screenId != 0 && screenId != 2 && screenId != 7) {
                g.setClip(0, panelY - 1 +
                          (GameCanvas.fonts[1].getHeight() + 4 +
                           5 + 3), GameCanvas.screenWidth,
                          panelHeight);
            } else {
                g.setClip(0, panelY - 1, GameCanvas.screenWidth,
                          panelHeight);
            }

            // On screen 18 the state field holds the difficulty, and buttons above maxDifficulty
            // use color 39 to show they cannot be picked.
            if (action > app.maxDifficulty &&
                screenId == 18) {
                textColor = 39;
            }

            if (isSelected) {
                if (textColor == 0) {
                    textColor = 15;
                }
                g.setColor(GameCanvas.colors[18]);
                g.fillRect(panelX + 3,
                       ybeg + 3, panelWidth, labelHeight);
                g.setColor(GameCanvas.colors[13]);
                g.fillRect(panelX - 1,
                        ybeg - 1, panelWidth + 2, labelHeight + 2);
                g.setColor(GameCanvas.colors[17]);
                g.fillRect(panelX,
                           ybeg, panelWidth, labelHeight);
                g.setColor(GameCanvas.colors[14]);
                g.fillRect(panelX + 2,
                           ybeg + 2, panelWidth - 4, labelHeight - 4);

                canvas.setLabel(1,
                                panelX,
                                ybeg, panelWidth,
                                labelHeight,
                                412);

                canvas.drawLabelText(text, 1, fnt, g,
                                     GameCanvas.colors[textColor],
                                     GameCanvas.colors[16]);
            } else {
                if (textColor == 0) {
                    textColor = 10;
                }

                if (ybeg > - (yOffset) && ybeg <= GameCanvas.screenHeight) {
                    g.setColor(GameCanvas.colors[18]);
                    g.fillRect(panelX + 3,
                            ybeg + 3, panelWidth, labelHeight);
                    g.setColor(GameCanvas.colors[7]);
                    g.fillRect(panelX - 1,
                            ybeg - 1, panelWidth + 2, labelHeight + 2);

                    int shadowColor;
                    if (screenId != 0 && screenId != 7) {
                        g.setColor(GameCanvas.colors[9]);
                        shadowColor = 12;
                    } else {
                        g.setColor(GameCanvas.colors[8]);
                        shadowColor = 11;
                    }

                    g.fillRect(panelX,
                               ybeg, panelWidth, labelHeight);

                    canvas.setLabel(0,
                                    panelX,
                                    ybeg,
                                    panelWidth,
                                    labelHeight,
                                    412);

                    canvas.drawLabelText(text, 0, fnt, g,
                                         GameCanvas.colors[textColor],
                                         GameCanvas.colors[shadowColor]);
                }
            }
        }

        // Runs even when only measuring, so measureScreen and drawItems keep scrollY following the
        // selection.
        if (isSelected) {
            scrollTo(ybeg, yOffset, selectedItem);
        }
        return yOffset;
    }

    public static int drawIcon(Graphics g, int iconId, int yTarget) {
        Image icon = getIcon(iconId);
        int imageHeight = icon.getHeight();
        int imageWidth = icon.getWidth();
        if (g != null && yTarget > -imageHeight &&
            yTarget < GameCanvas.screenHeight) {
            g.drawImage(icon, panelX + (panelWidth - imageWidth >> 1), yTarget,
                        Graphics.TOP | Graphics.LEFT);
        }
        return imageHeight + 5;
    }

    /** Draw textual lines block */
    public static int drawLines(Graphics g, String[] lines, int yStart) {
        // The height is the number of lines times the font height, plus 4; a null list takes no
        // space.
        if (lines == null) {
            return 0;
        }

        Font fnt = GameCanvas.fonts[1];
        int lineHeight = fnt.getHeight();
        int count = lines.length;
        int yOffset = lineHeight * count + 4;

        if (g != null) {
            int lineY = yStart;
            g.setClip(0, panelY, GameCanvas.screenWidth,
                      panelHeight);
            g.setColor(GameCanvas.colors[19]);
            g.fillRect(4, panelY +
                       (GameCanvas.fonts[1].getHeight() + 4 + 5 + 3),
                       GameCanvas.screenWidth - 8, yOffset);

            g.setClip(0, panelY, GameCanvas.screenWidth,
                      panelHeight);
            g.setColor(GameCanvas.colors[20]);
            g.setFont(fnt);

            // Alignment comes from the action of the screen's item 1 (array index 6): 107 centers
            // the lines, and any other action aligns them left.
            int actFlag = screenTable[screenId][6];
            for (int i = 0; i < count; i++) {
                // Only lines that lie fully inside the panel, less one title row, are drawn; the
                // others just advance lineY.
                if (lineY >= panelY &&
                    lineY + lineHeight <=
                    panelY + panelHeight -
                    (GameCanvas.fonts[1].getHeight() + 4 + 5 + 3) - 2) {

                    if (actFlag == 107) {
                        app.drawShadowText(g,
                                           "" + lines[i],
                                           GameCanvas.screenWidth / 2,
                                           lineY +
                                           (GameCanvas.fonts[1].getHeight() + 4 + 5 + 3) +
                                           2, 36,
                                           35, Graphics.TOP | Graphics.HCENTER);
                    }
                    else {
                        app.drawShadowText(g,
                                           "" + lines[i],
                                           panelX + 4,
                                           lineY +
                                           (GameCanvas.fonts[1].getHeight() + 4 + 5 + 3) +
                                           2, 36,
                                           35, Graphics.TOP | Graphics.LEFT);
                    }
                }
                lineY += lineHeight;
            }
        }
        return yOffset;
    }

    /** Draw footer bar and return the space it takes */
    public static int drawFooter(Graphics g, String txt, int ybeg) {
        // Same look and height as the title bar, but drawn through label 5, with the panel clip
        // restored afterwards.
        Font fnt = GameCanvas.fonts[1];
        int footerHeight = fnt.getHeight() + 4;
        int footerX = panelX - 5;
        int footerWidth = panelWidth + 10;

        if (g != null) {
            g.setClip(0, panelY - 1,
                      GameCanvas.screenWidth,
                      panelHeight);

            g.setColor(GameCanvas.colors[18]);
            g.fillRect(footerX + 3,
                   ybeg + 3, footerWidth, footerHeight);
            g.setColor(GameCanvas.colors[40]);
            g.fillRect(footerX - 1,
                   ybeg - 1, footerWidth + 2, footerHeight + 2);
            g.setColor(GameCanvas.colors[8]);
            g.fillRect(footerX,
                       ybeg, footerWidth, footerHeight);
            canvas.setLabel(5,
                            panelX,
                            ybeg,
                            panelWidth,
                            footerHeight,
                            412);
            canvas.drawLabelText(txt, 5,
                                 fnt, g,
                                 GameCanvas.colors[5],
                                 GameCanvas.colors[6]);
            g.setClip(0, panelY,
                      GameCanvas.screenWidth,
                      panelHeight);
        }
        return footerHeight + 5 + 3;
    }

    /** Draw bottom bar with soft keys and scroll indicators and return its height */
    public static int drawBottomBar(Graphics g) {
        // The bar height is the frame height of sprite sheet 5 plus 6.
        int softkeyHeight = layout[39] + 4 + 2;
        int hasMoreBefore = 0;
        int hasMoreAfter = 0;
        int y = GameCanvas.screenHeight - softkeyHeight;

        if (g != null) {
            g.setClip(0, 0, GameCanvas.screenWidth,
                      GameCanvas.screenHeight);

            g.setColor(GameCanvas.colors[29]);
            g.fillRect(0, y, GameCanvas.screenWidth,
                       softkeyHeight);

            g.setColor(GameCanvas.colors[30]);
            g.drawLine(0, y, GameCanvas.screenWidth, y);
            g.setColor(GameCanvas.colors[31]);
            g.drawLine(0, y + 1, GameCanvas.screenWidth,
                       y + 1);

            g.setColor(GameCanvas.colors[0]);
            int item = selectedItem;
            int itemType = screenTable[screenId][(item << 2) + 2];

            int totalHeight = measureScreen(screenId);
            int t = screenTable[screenId][6];
            // Menu screens show arrows when the panel's row count does not exceed the last
            // selectable item's index and the selection is not at that end. Text screens (item 1
            // with action 1 or 103) instead compare scrollY with the hidden content height.
            if (t != 1 && t != 103) {
                if (panelHeight /
                    (GameCanvas.fonts[1].getHeight() +
                     4 + 5 + 3) <= lastSelectable(screenId)) {
                    if (selectedItem > firstSelectable(screenId)) {
                        hasMoreBefore = 1;
                    }
                    if (selectedItem < lastSelectable(screenId)) {
                        hasMoreAfter = 1;
                    }
                }
            } else if (totalHeight > panelHeight) {
                int hiddenPartHeight = totalHeight - panelY - panelHeight;
                if ( -scrollY < hiddenPartHeight) {
                    hasMoreAfter = 1;
                }
                if (scrollY < panelY) {
                    hasMoreBefore = 1;
                }
            }

            if (leftKey != -1 &&
                leftKeyIcon != -1) {
                int iconOffset = (layout[39] + 4 + 2 + layout[39] + 2) / 2 - 2;
                drawSprite(g, 5, GameCanvas.screenHeight - iconOffset,
                           5, leftKeyIcon);
            }

            if (rightKey != -1 &&
                rightKeyIcon != -1) {
                short iconWidth = layout[38];
                int iconOffset = (layout[39] + 4 + 2 + layout[39] + 2) / 2 - 2;
                drawSprite(g,
                           GameCanvas.screenWidth - iconWidth - 5,
                           GameCanvas.screenHeight - iconOffset, 5, rightKeyIcon);
            }

            // 0 shows the up arrow, 1 the down arrow, and 2 both arrows.
            int labelFlag = -1;
            if (hasMoreAfter != 0 &&
                hasMoreBefore != 0) {
                labelFlag = 2;
            } else if (hasMoreBefore != 0) {
                labelFlag = 0;
            } else if (hasMoreAfter != 0) {
                labelFlag = 1;
            }
            app.drawScrollIndicator(g, labelFlag, layout[39] + 4 + 2, 2);
        }
        return softkeyHeight;
    }

    /** Draw link label and return its height */
    public static int drawLabel(Graphics g, String txt, int ybeg,
                                boolean isSelected) {
        // Link items take the font height plus 5. Colors come from the /mi palette: entry 4 when
        // selected, entry 3 otherwise, and entry 5 as the second color.
        Font fnt = GameCanvas.fonts[1];
        int labelHeight = fnt.getHeight();
        int labelY = labelHeight + 5;

        if (g != null) {
            if (isSelected) {
                canvas.setLabel(1,
                                panelX,
                                ybeg, panelWidth,
                                labelHeight,
                                404);
                canvas.drawLabelText(txt, 1, fnt, g,
                                     palette[4],
                                     palette[5]);
            } else {
                canvas.setLabel(0,
                                panelX,
                                ybeg, panelWidth,
                                labelHeight,
                                276);
                canvas.drawLabelText(txt, 0, fnt, g,
                                     palette[3],
                                     palette[5]);
            }
        }
        return labelY;
    }

    /** Draw soft-key and scroll icons along the bottom and return their height */
    public static int drawArrows(Graphics g) {
        // Screens with items in the 100-149 range show arrows based on the selection position;
        // other screens base them on scrollY against contentHeight.
        boolean canShowLt = false;
        boolean canShowRt = false;

        if (countVisible(screenId) > 0) {
            if (selectedItem > firstSelectable(screenId)) {
                canShowLt = true;
            }
            if (selectedItem < lastSelectable(screenId)) {
                canShowRt = true;
            }
        } else {
            if (scrollY > -(contentHeight -
                            panelHeight)) {
                canShowRt = true;
            }

            if (scrollY < 0) {
                canShowLt = true;
            }
        }

        // Needs softKeyImage. The returned height is that image's height, which paintMenu and
        // layoutScreen use.
        int arrowsHeight = softKeyImage.getHeight();
        if (g != null) {
            int imageY = GameCanvas.screenHeight - arrowsHeight;

            g.setColor(palette[0]);
            g.fillRect(0, imageY,
                       GameCanvas.screenWidth, arrowsHeight);

            // The left soft key (frame 0) appears only if the selected item's state field names a
            // loaded string; the right key (frame 1) is drawn in any case.
            int textIndex = screenTable[screenId][ (selectedItem <<
                    2) + 3] - 32000;
            boolean hasLink = strings[textIndex] != null;
            int ih = GameCanvas.screenHeight;

            if (hasLink) {
                int iw = softKeyImage.getWidth() / 6;
                g.setClip(0, 0, iw, ih);
                g.drawImage(softKeyImage,
                            0 - iw * 0, ih,
                            Graphics.BOTTOM | Graphics.LEFT);
            }

            int iw = softKeyImage.getWidth() / 6;
            g.setClip(GameCanvas.screenWidth - iw - 0, 0, iw, ih);
            g.drawImage(softKeyImage,
                        GameCanvas.screenWidth - iw -
                        0 - iw * 1, ih,
                        Graphics.BOTTOM | Graphics.LEFT);

            // Arrow frames 2 and 3 sit just left and just right of the screen center.
            int arrowWidth = softKeyImage.getWidth() / 6;
            int centerX = GameCanvas.screenWidth >> 1;

            if (canShowLt) {
                int scrollBarX = centerX -
                                 (arrowWidth >> 1) - arrowWidth;
                g.setClip(scrollBarX, 0, arrowWidth, ih);
                g.drawImage(softKeyImage, scrollBarX -
                            arrowWidth * 2, ih,
                            Graphics.BOTTOM | Graphics.LEFT);
            }
            if (canShowRt) {
                int scrollBarX = centerX +
                                 (arrowWidth >> 1);
                g.setClip(scrollBarX, 0, arrowWidth, ih);
                g.drawImage(softKeyImage, scrollBarX -
                            arrowWidth * 3, ih,
                            Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        return arrowsHeight;
    }

    /** Draw logo at top center and return space occupied */
    public static int drawLogo(Graphics g) {
        // Returns the logo height plus 6 when the logo is drawn, otherwise 6. Drawing needs redraw
        // and inputEnabled set and sheet 6 loaded.
        short height = 0;
        if (app.redraw && inputEnabled && g != null &&
            app.miscIcons[6] != null) {
            short displayWidth = layout[45];
            short logoHeight = layout[46];
            int logoX = GameCanvas.screenWidth - displayWidth >>
                        1;
            height = logoHeight;
            drawSprite(g, logoX, 2, 6, 0);
        }
        return height + 2 + 4;
    }

    /** Handle command ids dispatched from the menu; bits 8-15 carry an argument */
    static void handleCommand(int cmdId) {
        // For example, 4622 is 0x120E, which is command 14 with argument 18, so it opens screen
        // 18.
        switch (cmdId & 0xff) {
        case 2:
            // Command 2 sets canvas state 3 and exits.
            canvas.setState(3);
            app.destroyApp(false);
            break;
        case 3:
            canvas.resume();
            app.paused = false;
            app.redraw = true;
            break;
        case 4:
            // Command 4 refills lives, restarts the clock if the game is still on the first level,
            // saves progress to record 3, and returns to the main menu with an empty history.
            app.lives = 3;
            if (app.getLevelNumber() <= 1) {
                playTime = 0;
            }
            app.saveProgress(3);
            app.softLabel = null;
            messageLines = null;
            if (canvas.paused) {
                canvas.paused = false;
            }
            app.paused = false;
            navStack.removeAllElements();
            switchScreen(0);
            break;
        case 5:
            // Command 5 exits after a link opens; otherwise the current screen is rebuilt.
            if (launchPlatformLink()) {
                app.destroyApp(false);
                break;
            }
            switchScreen(screenId);
            break;
        case 7:
            // Command 7 frees the splash image and returns to the main menu.
            splashImage = null;
            navStack.removeAllElements();
            switchScreen(0);
            break;
        case 8:
            popScreen();
            break;
        case 9:
            // Command 9 stores the settings and then matches the sound to them. With sound enabled
            // and setting 2 off, track 1 plays in the menu, or track 2 plays while paused with
            // setting 1; in the other cases all sounds stop.
            saveSettings();
            if (isSetting(2)) {
                stopAll();
            }
            if (!isSetting(0) && !isSetting(2)) {
                if (!app.paused) {
                    if (!isSetting(0)) {
                        playSound(1);
                    }
                } else if (isSetting(1)) {
                    playSound(2);
                }
            } else {
                stopAll();
            }
            popScreen();
            break;
        case 10:
            // Command 10 discards changes by reading the stored settings back.
            loadSettings();
            popScreen();
            break;
        case 11:
            // Command 11 turns on setting 1 if everything was off, then opens the main menu.
            if (isSetting(0)) {
                setSetting(1, 1);
                saveSettings();
            }
            // The main menu asks for its music; the intro, asked for last, plays first
            switchScreen(0);
            playSound(0);
            idle = true;
            inputEnabled = true;
            break;
        case 12:
            // Command 12 stops all sounds, turns every sound setting off, and opens the main menu.
            stopAll();
            setSetting(0, 1);
            saveSettings();
            switchScreen(0);
            idle = true;
            inputEnabled = true;
            break;
        case 13:
            // Command 13 creates a SoundChannel with the argument from bits 8-15.
            new SoundChannel(canvas, cmdId >> 8 & 0xff, -1);
            idle = false;
            inputEnabled = false;
            break;
        case 14:
            // Command 14 opens the screen given in bits 8-15, clearing the history first when
            // input was disabled.
            if (!idle) {
                navStack.removeAllElements();
                idle = true;
                inputEnabled = true;
            }
            switchScreen(cmdId >> 8 & 0xff);
            break;
        case 15:
            idle = false;
            inputEnabled = false;
            canvas.setState(cmdId >> 8 & 0xff);
            break;
        case 16: {
            // Command 16 reads the difficulty from the selected item's state and starts only if
            // that difficulty is unlocked, that is, not above maxDifficulty.
            int value = screenTable[screenId][(selectedItem << 2) + 3];
            if (value <= app.maxDifficulty) {
                if (canvas.paused) {
                    canvas.resume();
                }
                idle = false;
                inputEnabled = false;
                app.difficulty = (byte) value;
                app.shownDifficulty = app.difficulty;
                canvas.setState(6);
            }
            break;
        }
        case 17:
            idle = false;
            inputEnabled = false;
            // Command 17 opens the picture view at the first page when any level was reached,
            // otherwise at page -1.
            if (app.progress > 0) {
                app.pageIndex = 0;
            } else {
                app.pageIndex = -1;
            }
            GameCanvas.activeChannel = new SoundChannel(canvas, 2, 4111);
            break;
        case 18: {
            // Command 18 shows the scores of the chosen difficulty: screen 10, 11 or 12 when a
            // score exists, otherwise screen 20 with its title text (item 1's text id) set to 3,
            // 25 or 1.
            int value = screenTable[screenId][(selectedItem << 2) + 3];
            app.shownDifficulty = value;
            navStack.push(new Integer(screenId));
            navStack.push(new Integer(selectedItem));
            navStack.push(new Integer(scrollY));
            if (app.shownDifficulty == 0) {
                if (app.hasScore(app.shownDifficulty)) {
                    switchScreen(10);
                    break;
                }
                screenTable[20][4] = 3;
                switchScreen(20);
                break;
            }
            if (app.shownDifficulty == 1) {
                if (app.hasScore(app.shownDifficulty)) {
                    switchScreen(11);
                    break;
                }
                screenTable[20][4] = 25;
                switchScreen(20);
                break;
            }
            if (app.shownDifficulty == 2) {
                if (app.hasScore(app.shownDifficulty)) {
                    switchScreen(12);
                    break;
                }
                screenTable[20][4] = 1;
                switchScreen(20);
            }
            break;
        }
        case 19:
            // Command 19 opens the reset confirmation (screen 13) only when a best time exists.
            if (app.bestTimes[app.shownDifficulty] > 0) {
                navStack.push(new Integer(screenId));
                navStack.push(new Integer(selectedItem));
                navStack.push(new Integer(scrollY));
                switchScreen(13);
                idle = true;
                inputEnabled = true;
            }
            break;
        case 20:
            if (app.bestTimes[app.shownDifficulty] > 0) {
                // Command 20 clears the score, pops back past the entry pushed by command 19, and
                // shows screen 20 for the now empty difficulty.
                app.resetBest();
                popScreen();
                if (app.shownDifficulty == 0) {
                    screenTable[20][4] = 3;
                } else if (app.shownDifficulty == 1) {
                    screenTable[20][4] = 25;
                } else if (app.shownDifficulty == 2) {
                    screenTable[20][4] = 1;
                }
                switchScreen(20);
                idle = true;
                inputEnabled = true;
            }
            break;
        case 21:
            // Start the selected level
            idle = false;
            inputEnabled = false;
            app.softLabel = null;
            messageLines = null;
            // The grid size is set before loadLevel so that layoutBoard divides the picture by the
            // right cell count.
            app.setGridSize((short) app.difficulty);
            app.loadLevel(app.level, app.difficulty, true);
            if (canvas.paused) {
                canvas.resume();
            }
            if (isSetting(1)) {
                stopAll();
                playSound(2);
            }
            canvas.setState(7);
            break;
        case 22:
            // Command 22 continues a game: a chosen level opens screen 19, otherwise the
            // difficulty screen 18 opens, with the current screen pushed for going back.
            if (app.level != -1) {
                navStack.push(new Integer(screenId));
                navStack.push(new Integer(selectedItem));
                navStack.push(new Integer(scrollY));
                switchScreen(19);
            } else {
                navStack.push(new Integer(screenId));
                navStack.push(new Integer(selectedItem));
                navStack.push(new Integer(scrollY));
                switchScreen(18);
            }
            idle = true;
            inputEnabled = true;
            break;
        case 23: {
            // Command 23 reloads the saved progress. A nonzero saved time means a game is under
            // way, so screen 1 is offered; otherwise the difficulty screen opens.
            app.loaded = false;
            app.initParts();
            if (recordExists(3)) {
                app.loadProgress(3);
            } else {
                playTime = 0;
            }
            app.getLevelNumber();
            if (playTime != 0) {
                navStack.push(new Integer(screenId));
                navStack.push(new Integer(selectedItem));
                navStack.push(new Integer(scrollY));
                switchScreen(1);
            } else {
                switchScreen(18);
            }
            idle = true;
            inputEnabled = true;
            break;
        }
        case 24:
            activateItem();
            break;
        default:
            break;
        }
    }

    /** Measure the total height of the items of screen 'id' */
    static int measureScreen(int id) {
        // Adds up the heights of all items of screen id using the null-Graphics form of the draw
        // helpers. Title, soft-key and top footer items add nothing.
        int y = 0;
        int[] menu = screenTable[id];
        itemCount = countItems(id);
        int textIndex = 0;
        int checkIndex = 0;

        int tmpY = scrollY;
        for (int currentItem = 0;
             currentItem < itemCount;
             currentItem++) {
            String text = null;

            if (itemTexts != null && itemTexts[currentItem] != null) {
                text = itemTexts[currentItem];
            }

            switch (menu[(currentItem << 2) + 2]) {
            case 1:
            case 2:
            case 3:
                break;
            case 50:
                drawFooter(null, text, 0);
                break;
            case 52: {
                int labelHeight = drawFooter(null, text, 0);
                y += labelHeight;
                tmpY += labelHeight;
                break;
            }
            case 102: {
                int labelHeight = drawMenuItem(null, text, tmpY,
                                               currentItem == selectedItem, checkIndex);
                y += labelHeight;
                checkIndex++;
                tmpY += labelHeight;
                break;
            }
            case 103:
            case 104:
            case 107: {
                // Text items take their lines from itemLines in order, so this counter must
                // advance exactly as the one in drawItems does.
                String[] lines = itemLines[textIndex];
                textIndex++;
                int labelHeight = drawLines(null, lines, 0);
                y += labelHeight;
                tmpY += labelHeight;
                break;
            }
            case 105: {
                int labelHeight = drawIcon(null,
                                           menu[(currentItem << 2) + 1], 0);
                y += labelHeight;
                tmpY += labelHeight;
                break;
            }
            default: {
                boolean isSelected = currentItem == selectedItem;
                int labelHeight = drawButton(null, text, tmpY,
                                             menu[(currentItem << 2) + 3], isSelected);
                y += labelHeight;
                tmpY += labelHeight;
                break;
            }
            }
        }
        return y;
    }

    /** Reset the label offsets */
    public static void initSoftKeys() {
        // Resets the label offsets and tells the canvas that the labels changed.
        canvas.setLabelOffset(0, 0, 0);

        canvas.setLabelOffset(1, -2, 0);

        canvas.setLabelOffset(2, -2, 0);

        canvas.setLabelOffset(5, -2, 0);

        canvas.labelsChanged = true;
    }

    /** Build text lines for the given id using font and wrap width */
    public static String[] buildText(int id, Font fnt, int width) {
        // Id 1 builds the about text ending with the MIDlet-Version property, id 2 the help text
        // from language strings, and id 3 the score text of shownDifficulty; other ids give null.
        String[] result = null;
        switch (id) {
        case 1: {
            char[] buf = "02-04-2008".toCharArray();
            result = wrapText("(c) 20" + buf[8] + buf[9] + ",\n" + getText(65) +
                                      "\n" +
                                      getText(0) +
                                      "\n" +
                                      app.getAppProperty(
                                              "MIDlet-Version"), fnt, width, 0);
            break;
        }
        case 2:
            result = wrapText(getText(9) +
                              ": " + getText(65547) +
                              "\n\n" + getText(10) +
                              ": " + getText(62) +
                              "\n\n" + getText(4) +
                              ": " + getText(50) +
                              "\n\n" + getText(22) +
                              ": " + getText(28) +
                              "\n\n" + getText(23) +
                              ": " + getText(31) +
                              ", " + getText(27) +
                              "\n\n" + getText(32) +
                              ": " +
                              "\n\n" + getText(6) +
                              ", " + getText(14) +
                              ": " + getText(34) +
                              "\n\n" + getText(7) +
                              ", " + getText(16) +
                              ": " + getText(33) +
                              "\n\n" + getText(23) +
                              ": " + getText(48), fnt, width, 0);
            break;
        case 3: {
            app.readScores();
            StringBuffer text = new StringBuffer();
            if (app.bestTimes != null &&
                app.bestTimes[app.shownDifficulty] != 0) {
                text.append(getText(24) +
                          ":");
                text.append("\n");
                text.append(" " + app.bestLevels[app.shownDifficulty]);
                text.append("\n\n");
                text.append(getText(64) +
                          ":");
                text.append("\n");
                // The best time in ms is shown as mm : ss. 125000 ms is 125 s, which is 2 min and
                // 5 s, shown as ' 02 : 05'.
                long time = app.bestTimes[app.shownDifficulty] / 1000L;
                int sec = (int) (time % 60L);
                int min = (int) ( (time - sec) / 60L);
                String timeString = " " + (min < 10 ? "0" : "") + min + " : " +
                                    (sec < 10 ? "0" : "") + sec;
                text.append(timeString);
            } else {
                text.append(getText(42));
            }
            result = wrapText(text.toString(),
                              fnt,
                              panelWidth - 10, 0);
            break;
        }
        default:
            break;
        }
        return result;
    }

    /** Scroll content vertically so the item at 'y' of height 'height' fully fits inside the visible panel */
    public static void scrollTo(int y, int height, int i) {
        // Shifts scrollY so the item fits. With panelY 36 and panelHeight 130 the panel ends at
        // 166; an item at y 150 with height 26 ends at 176, so scrollY drops by 10.
        int ybottom = y + height;
        int ymaxY = panelY + panelHeight;
        if (ybottom > ymaxY) {
            scrollY -= ybottom - ymaxY;
            app.redraw = true;
        } else if (y < panelY) {
            int dy = panelY - y;
            scrollY += dy;
            app.redraw = true;
        }

        // Selecting the first selectable item snaps the content back to the top.
        if (i == firstSelectable(screenId)) {
            scrollY = panelY;
        }
    }

    public static void refreshScreen() {
    }

    /** Return check state for setting item 'key' (1 = on, 2 = off) */
    public static byte keyState(int key) {
        // Item argument 7 maps to setting 5, and arguments 0, 1 and 2 map to the settings with the
        // same number. Unknown keys read as off (2).
        int state = 2;

        switch (key) {
        case 0:
            if (isSetting(0)) {
                state = 1;
            }
            break;
        case 1:
            if (isSetting(1)) {
                state = 1;
            }
            break;
        case 2:
            if (isSetting(2)) {
                state = 1;
            }
            break;
        case 7:
            if (isSetting(5)) {
                state = 1;
            }
            break;
        default:
            break;
        }
        return (byte) state;
    }

    /** Switch on the setting behind item 'key' when 'state' is 1 */
    public static void setKeyState(int key, int state) {
        // Only switches settings on; turning the others off is left to the exclusions in
        // setSetting.
        switch (key) {
        case 0:
            if (state == 1) {
                setSetting(0, 1);
            }
            break;
        case 1:
            if (state == 1) {
                setSetting(1, 1);
            }
            break;
        case 2:
            if (state == 1) {
                setSetting(2, 1);
            }
            break;
        case 7:
            if (state == 1) {
                setSetting(5, 1);
            }
            break;
        default:
            break;
        }
    }

    static int countItems(int screenId) {
        // Equals the length of the screen's row divided by 4.
        int count = 0;
        int limit = screenTable[screenId].length / 4;
        int offset = 0;
        for (int i = 0; i < limit; i++) {
            offset += 4;
            count++;
        }
        return count;
    }

    /** Count items whose action is in 100..199 */
    static int countSelectable(int screenId) {
        int count = 0;
        int[] screen = screenTable[screenId];
        int limit = screen.length / 4;
        int offset = 0;
        for (int i = 0; i < limit; i++) {
            int type = screen[offset + 2];
            offset += 4;
            if (type > 99 &&
                type < 200) {
                count++;
            }
        }
        return count;
    }

    static String getItemText(int screenId, int itemIndex) {
        String text = "";
        int i = screenTable[screenId][ (itemIndex <<
                                        2) +
                                      0];
        // Negative text ids give an empty string; other ids go through getText, which also maps
        // 32000 and above to the /mi strings.
        if (i >= 0) {
            if (i >= 32000 && i < 4096) {
                if (i - 32000 >= 0 && i - 32000 < strings.length) {
                    text = strings[i - 32000];
                }
            } else {
                text = getText(i);
            }
        }
        return text;
    }

    static int firstSelectable(int screenId) {
        // Index of the first item with an action from 100 to 199, or -1 when there is none.
        int result = -1;
        int[] menu = screenTable[screenId];
        boolean stop = false;
        int i = 0;
        while (!stop) {
            int typeIndex = (i << 2) + 2;
            if (typeIndex <= menu.length) {
                int type = menu[typeIndex];
                if (type > 99 &&
                    type < 200) {
                    result = i;
                    stop = true;
                }
            } else {
                stop = true;
            }
            i++;
        }
        return result;
    }

    static int lastSelectable(int screenId) {
        // Scans from the end for the last item with an action from 100 to 199, returning -1 when
        // there is none.
        int result = -1;
        int[] screen = screenTable[screenId];
        for (int i = screen.length / 4 - 1; i >= 0; i--) {
            int type = screen[ (i << 2) + 2];
            if (type > 99 &&
                type < 200) {
                result = i;
                break;
            }
        }
        return result;
    }

    /** Count items whose action is in 100..149 */
    static int countVisible(int screenId) {
        int count = 0;
        int[] screen = screenTable[screenId];
        int limit = screen.length / 4;
        int offset = 0;
        for (int i = 0; i < limit; i++) {
            int type = screen[offset + 2];
            offset += 4;
            if (type > 99 &&
                type < 150) {
                count++;
            }
        }
        return count;
    }

    static int findItem(int screenId, int textId) {
        // Returns the item index (offset / 4) of the first item with that text id, or -1.
        if (screenId < 0 || screenId >= screenTable.length) {
            return -1;
        }
        int menu[] = screenTable[screenId];
        for (int offset = 0; offset < menu.length; offset += 4) {
            if (menu[offset + 0] == textId) {
                return (offset / 4);
            }
        }
        return -1;
    }

    static void insertItem(int screenId, int i, int text, int arg,
                           int action, int flag) {
        if (screenId < 0 || screenId >= screenTable.length) {
            return;
        }
        int[] menu = screenTable[screenId];
        int offset = i * 4;

        // The item index may equal the item count, which appends; larger indexes are rejected.
        if (offset < 0 || offset > menu.length) {
            return;
        }

        // Replaces the row with one that is four ints longer and places the new item at item index
        // i. Inserting at 2 into a three-item row moves the old item 2 to index 3.
        int[] tmp = new int[menu.length + 4];
        if (offset == 0) {
            System.arraycopy(menu, 0, tmp, 4, menu.length);
        } else if (offset == menu.length) {
            System.arraycopy(menu, 0, tmp, 0, menu.length);
        } else {
            System.arraycopy(menu, 0, tmp, 0, offset);
            System.arraycopy(menu, offset, tmp, offset + 4,
                             menu.length - offset);
        }

        tmp[offset + 0] = text;
        tmp[offset + 1] = arg;
        tmp[offset + 2] = action;
        tmp[offset + 3] = flag;
        screenTable[screenId] = tmp;
    }

    /** Move the selection or text down */
    static void moveDown() {
        int height;
        // The step height is a full item row on the menu screens 0, 1, 2, 7, 9 and 18, and one
        // text line elsewhere.
        if (screenId != 2 && screenId != 0 && screenId != 18 && screenId != 9 &&
            screenId != 1 && screenId != 7) {
            height = GameCanvas.fonts[1].getHeight();
        } else {
            height = GameCanvas.fonts[1].getHeight() + 4 + 5 + 3;
        }
        if (countSelectable(screenId) > 0) {
            int[] menu = screenTable[screenId];
            int kType = menu[selectedItem * 4 + 2];
            int count = menu.length / 4;

            // On a text or icon item, the text is scrolled down until its end is visible, and the
            // selection then moves to the first visible item below it if drawItems found one.
            if (kType == 103 || kType == 104 || kType == 105) {
                int y = measureScreen(screenId) -
                        panelY - panelHeight;
                if ( -scrollY < y) {
                    scrollY -= height;
                }

                if (hasHiddenBelow) {
                    if (firstVisible >= 0) {
                        selectedItem = firstVisible;
                    } else {
                        selectedItem++;
                    }
                }
                return;
            }
            // Otherwise the selection goes to the next item. Non-selectable items are skipped by
            // recursing, and the selection stops at the last selectable item.
            selectedItem++;
            if (selectedItem >= count) {
                selectedItem--;
            }

            int type = menu[selectedItem * 4 + 2];
            if (type <= 99 || type >= 200) {
                int last = lastSelectable(screenId);
                if (selectedItem >= last) {
                    selectedItem = last;
                } else {
                    moveDown();
                }
            }
        } else {
            refreshScreen();
        }
        initSoftKeys();
        // Measuring again lets the selected button pull scrollY along through scrollTo.
        measureScreen(screenId);
    }

    /** Move the selection or text up */
    static void moveUp() {
        // Mirrors moveDown. On a text item, the text scrolls up until scrollY reaches panelY
        // before the selection moves, and moving above the first selectable item restores the
        // previous selection.
        boolean selectables = countSelectable(screenId) > 0;
        int previous = selectedItem;
        int height;
        if (screenId != 2 && screenId != 0 && screenId != 18 && screenId != 9 &&
            screenId != 1 && screenId != 7) {
            height = GameCanvas.fonts[1].getHeight();
        } else {
            height = GameCanvas.fonts[1].getHeight() + 4 + 5 + 3;
        }
        if (selectables) {
            int[] menu = screenTable[screenId];
            int kType = menu[selectedItem * 4 + 2];

            if (kType != 103 && kType != 104 && kType != 105) {
                if (lastVisible >= 0 &&
                    lastVisible < selectedItem) {
                    selectedItem = lastVisible;
                } else {
                    selectedItem--;
                }
            } else {
                if (scrollY < panelY) {
                    scrollY += height;
                } else {
                    selectedItem--;
                }
                if (hasHiddenAbove && previous == selectedItem) {
                    selectedItem--;
                }
            }

            int first = firstSelectable(screenId);

            if (selectedItem < first) {
                selectedItem = previous;
            }

            int type = menu[selectedItem * 4 + 2];
            if (type <= 99 || type >= 200) {
                moveUp();
            }
        } else {
            refreshScreen();
        }
        initSoftKeys();
        measureScreen(screenId);
    }

    /** Run the action of the selected item */
    static void activateItem() {
        // Action 100 opens the screen named by the argument after saving the current one, 101 runs
        // the command named by the argument, and 102 checks a radio item.
        int count = screenTable[screenId].length / 4;
        if (selectedItem >= 0 && selectedItem < count) {
            int[] menu = screenTable[screenId];
            int idx = selectedItem * 4;
            int arg = menu[idx + 1];
            int code = menu[idx + 3];

            switch (menu[idx + 2]) {
            case 100:
                navStack.push(new Integer(screenId));
                navStack.push(new Integer(selectedItem));
                navStack.push(new Integer(scrollY));
                switchScreen(arg);
                break;
            case 101:
                handleCommand(arg);
                break;
            case 102: {
                int checkNumber = -1;
                // checkNumber is this item's position among the screen's check items, which
                // matches its index in itemChecks.
                for (int i = 0; i <= selectedItem; i++) {
                    if (screenTable[screenId][ (i << 2) + 2] == 102) {
                        checkNumber++;
                    }
                }

                int limit = countItems(screenId);

                // Clear the other items of the same group
                if (code >= 0) {
                    // Example: the three check items of screen 2 all share group 1. Choosing the
                    // second sets all three to off (2), then sets the second to on, and
                    // setKeyState switches on setting 1.
                    int c = 0;
                    for (int i = 0; i < limit; i++) {
                        if (menu[ (i << 2) + 2] == 102) {
                            if (menu[ (i << 2) + 3] == code) {
                                itemChecks[c] = 2;
                            }
                            c++;
                        }
                    }
                }

                itemChecks[checkNumber] = 1;

                setKeyState(arg, 1);
                break;
            }
            default:
                break;
            }
        }
    }

    /** Prepare texts, checks, soft keys and the first selection of screen 'id' */
    static void enterScreen(int id) {
        // Reads screenTable[screenId], so screenId must already equal id, which switchScreen
        // ensures. Item actions: 1 title, 2 and 3 left and right soft keys (argument is the
        // command, state is the icon), 50 top footer, 51 logo, 52 footer, 100-199 selectable, 102
        // check item, 103/104/107 text, 105 icon, 106 link.
        layoutScreen(id);
        scrollY = panelY;
        int[] menu = screenTable[screenId];
        itemCount = countItems(id);
        if (itemTexts == null ||
            itemTexts.length != itemCount) {
            itemTexts = new String[itemCount];
        }

        int textCount = 0;
        int checkNumber = 0;
        boolean hasSelectable = false;

        rightKey = -1;
        leftKey = -1;
        rightKeyIcon = -1;
        leftKeyIcon = -1;

        for (int j = 0; j < itemCount; j++) {
            int actionType = menu[ (j << 2) + 2];

            switch (actionType) {
            case 2:
                leftKey = menu[ (j << 2) + 1];
                leftKeyIcon = menu[ (j << 2) + 3];
                break;
            case 3:
                rightKey = menu[ (j << 2) + 1];
                rightKeyIcon = menu[ (j << 2) + 3];
                break;
            // Check items fall through to default so that they get their text too.
            case 102:
                checkNumber++;
            default:
                itemTexts[j] = getItemText(id, j);
                break;
            case 103:
            case 104:
            case 107:
                textCount++;
                break;
            }
            if (actionType > 99 && actionType < 150) {
                hasSelectable = true;
            }
        }
        if (checkNumber > 0) {
            if ( (itemChecks == null) ||
                (itemChecks.length != checkNumber)) {
                itemChecks = new byte[checkNumber];
            }

            int idx = 0;
            for (int j = 0; j < itemCount; j++) {
                if (menu[ (j << 2) + 2] == 102) {
                    int value = menu[ (j << 2) + 1];
                    // Each check item's state comes from the setting that its argument names.
                    itemChecks[idx] = keyState(value);
                    idx++;
                }
            }
        }
        if (textCount > 0) {
            itemLines =
                    new String[textCount][];
            int idx = 0;
            for (int j = 0; j < itemCount; j++) {
                int actionType = menu[ (j << 2) + 2];
                if (actionType != 103 && actionType != 107) {
                    // Items with action 104 ask buildText for the text named by their argument;
                    // items with 103 and 107 wrap their own text.
                    if (actionType == 104) {
                        int value = menu[ (j << 2) + 1];
                        itemLines[idx] = buildText(value,
                                                    GameCanvas.fonts[1],
                                                    panelWidth - 4);
                        idx++;
                    }
                } else {
                    itemLines[idx] = wrapText(getItemText(id, j),
                                              GameCanvas.fonts[1],
                                              panelWidth - 4, 0);
                    idx++;
                }
            }
        }
        contentHeight = measureScreen(id);
        // Default soft keys: the left key runs command 24 (activate) with icon 1 when anything is
        // selectable, and the right key runs command 8 (back) with icon 2 when there is history.
        if (leftKey == -1 && hasSelectable) {
            leftKey = 24;
            leftKeyIcon = 1;
        }

        if (rightKey == -1 && navStack.size() > 0) {
            rightKey = 8;
            rightKeyIcon = 2;
        }
        selectedItem = firstSelectable(id);

        // Start menu music on the main screen
        if (id == 0 && !isSetting(0) && trackStatus(1) != 0 &&
            trackStatus(0) != 0) {
            // Runs only when sound is not off and neither track 0 nor track 1 is playing, so an
            // intro or running menu music is not restarted.
            stopAll();
            playSound(1);
        }
    }

    static void clearScreen(int screenId) {
        // Drops the per-screen texts before the next screen is built.
        itemTexts = null;

        itemLines = null;

        itemCount = 0;
    }

    /** Draw all items of the active screen */
    static void drawItems(Graphics g) {
        // Walks the items with a running y that starts at scrollY. Each item is measured with a
        // null Graphics first and drawn only when it overlaps the panel or is selected.
        if (screenId == -1) {
            return;
        }
        int[] screen = screenTable[screenId];
        int tmpY = scrollY;
        int textIndex = 0;
        int checkIndex = 0;
        hasHiddenBelow = false;
        hasHiddenAbove = false;
        boolean textShown = false;
        hasItems = false;
        firstVisible = -1;
        lastVisible = -1;
        // Also records the hidden-item hints that moveUp and moveDown read.
        for (int i = 0; i < itemCount; i++) {
            int sType = screen[ (i << 2) + 2];

            if (sType >= 0) {
                String txt;
                if (itemTexts != null && itemTexts[i] != null) {
                    txt = itemTexts[i];
                } else {
                    txt = "null";
                }

                g.setClip(panelX, panelY,
                          panelWidth, panelHeight);

                switch (sType) {
                case 1:
                    drawTitleBar(g, txt, panelY);
                    break;
                case 2:
                case 3:
                    break;
                case 50:
                    drawFooter(g, txt, panelY);
                    break;
                case 51:
                    drawLogo(g);
                    break;
                case 52:
                    tmpY += drawFooter(g, txt, tmpY);
                    break;
                case 103:
                case 104:
                case 107: {
                    String[] lines = itemLines[textIndex];
                    textIndex++;
                    int iHeight = drawLines(null, lines, tmpY);
                    int bottom = tmpY + iHeight;
                    int panelBottom = panelY + panelHeight;
                    if (bottom > panelY && tmpY < panelBottom) {
                        drawLines(g, lines, tmpY);
                        textShown = true;
                        if (hasItems && lastItem < selectedItem) {
                            hasHiddenAbove = true;
                            lastVisible = i;
                        }
                    }
                    // On screen 14, text items do not push the following items down.
                    if (screenId != 14) {
                        tmpY += iHeight;
                    }
                    break;
                }
                case 105: {
                    int imageId = screen[ (i << 2) + 1];
                    int iHeight = drawIcon(null, imageId, tmpY);
                    int bottom = tmpY + iHeight;
                    int panelBottom = panelY + panelHeight;
                    if (bottom > panelY && tmpY < panelBottom) {
                        drawIcon(g, imageId, tmpY);
                        textShown = true;
                        if (hasItems && lastItem < selectedItem) {
                            hasHiddenAbove = true;
                        }
                    }
                    tmpY += iHeight;
                    break;
                }
                case 106: {
                    boolean selected = i == selectedItem;
                    int iHeight = drawLabel(null, txt, tmpY, selected);
                    int bottom = tmpY + iHeight;
                    int panelBottom = panelY + panelHeight;
                    if (bottom > panelY && tmpY < panelBottom || selected) {
                        drawLabel(g, txt, tmpY, selected);
                    }
                    tmpY += iHeight;
                    break;
                }
                default: {
                    boolean selected = i == selectedItem;
                    int iHeight;
                    if (sType == 102) {
                        iHeight = drawMenuItem(null, txt, tmpY,
                                               selected, checkIndex);
                    } else {
                        iHeight = drawButton(null, txt, tmpY,
                                             screen[ (i << 2) + 3], selected);
                    }
                    hasItems = true;
                    int bottom = tmpY + iHeight;
                    int panelBottom = panelY + panelHeight;
                    if (bottom > panelY && tmpY < panelBottom || selected) {
                        if (sType == 102) {
                            drawMenuItem(g, txt, tmpY,
                                         selected, checkIndex);
                            checkIndex++;
                        } else {
                            int overviewY = 0;
                            // Buttons on screens other than 0, 2 and 7 are drawn one item row
                            // lower, below the title bar.
                            if (screenId != 0 && screenId != 2 && screenId != 7) {
                                overviewY = GameCanvas.fonts[1].getHeight() +
                                            4 + 5 + 3;
                            }
                            if (tmpY > panelY - 1) {
                                drawButton(g, txt, tmpY + overviewY,
                                           screen[ (i << 2) + 3], selected);
                            }
                        }
                        if (textShown && i > selectedItem) {
                            hasHiddenBelow = true;
                            if (firstVisible < 0) {
                                firstVisible = i;
                            }
                        }
                        hasItems = true;
                        lastItem = i;
                    } else if (sType == 102) {
                        checkIndex++;
                    }
                    tmpY += iHeight;
                    break;
                }
                }
            }
        }
    }

    static void popScreen() {
        // Pops scroll, item and screen, the reverse of the push order. Selection and scroll are
        // restored after switchScreen, because switchScreen resets them.
        if (!navStack.empty()) {
            int scroll = ( (Integer) navStack.pop()).intValue();
            int item = ( (Integer) navStack.pop()).intValue();
            switchScreen(( (Integer) navStack.pop()).intValue());
            selectedItem = item;
            scrollY = scroll;
        }
    }

    static void switchScreen(int id) {
        // Clears the old screen's data, updates screenId, and then lets enterScreen build the new
        // screen.
        app.redraw = true;
        clearScreen(screenId);
        screenId = id;
        enterScreen(id);
    }

    public static void loadSettings() {
        // A stored record of the wrong length is replaced by zeros, which reads as all sound off.
        // With no record, setting 1 is turned on and saved.
        final int length = 6;
        if (recordExists(1)) {
            settings = readRecord(1);
            if (settings.length != length) {
                settings = new byte[length];
            }
        } else {
            settings[0] = 0;
            settings[1] = 1;
            settings[2] = 0;
            settings[5] = 0;
            settings[3] = 0;
            settings[4] = 0;
            saveSettings();
        }
    }

    public static void saveSettings() {
        // Writes the six flags to record 1.
        writeRecord(1, settings);
    }

    /** Settings 1, 2 and 5 exclude each other; setting 0 switches all three off */
    public static void setSetting(int key, int state) {
        // Turning on 1, 2 or 5 clears the other two, and key 0 clears all three; keys 3 and 4, and
        // turning anything off, just store the value.
        if (key < -1 || key >= settings.length || (state != 0 && state != 1)) {
            return;
        }
        if (key == 1 && state == 1) {
            settings[1] = 1;
            settings[2] = 0;
            settings[5] = 0;
        } else if (key == 2 && state == 1) {
            settings[1] = 0;
            settings[2] = 1;
            settings[5] = 0;
        } else if (key == 0 && state == 1) {
            settings[1] = 0;
            settings[2] = 0;
            settings[5] = 0;
        } else if (key == 5 && state == 1) {
            settings[1] = 0;
            settings[2] = 0;
            settings[5] = 1;
        } else {
            settings[key] = (byte) state;
        }
    }

    public static boolean isSetting(int key) {
        if (key < -1 || key >= settings.length) {
            return false;
        }
        // Setting 0 has no stored flag of its own; it is true when settings 1, 2 and 5 are all
        // off.
        if (key == 0) {
            return (settings[1] == 0 && settings[2] == 0 && settings[5] == 0);
        }
        return settings[key] == 1;
    }

    /** Draw frame 'id' of sprite sheet 'type' */
    public static void drawSprite(Graphics g, int x, int y, int type, int id) {
        // Frames lie side by side in one row, so frame id is shown by drawing the sheet id *
        // frameWidth to the left under a one-frame clip; frame 3 of 10 px frames is drawn at x -
        // 30. The clip is reset to the full screen afterwards, and a missing sheet draws nothing.
        Image img = app.miscIcons[type];
        if (img == null) {
            return;
        }
        short frameWidth = layout[type * 7 + 3];
        short frameHeight = layout[type * 7 + 4];
        int bCol = img.getWidth() / frameWidth;
        int bRow = img.getHeight() / frameHeight;
        g.setClip(x, y,
                  frameWidth, frameHeight);
        g.drawImage(img,
                    x -
                    id * (frameWidth), y -
                    0 *
                    (frameHeight), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth,
                  GameCanvas.screenHeight);
    }


    public void nextPage() {
        // Pages run over the reached levels. Past the last reached page, if levels remain, the
        // canvas goes to state 17 and its dialog text is set.
        if (this.pageIndex < this.progress - 1) {
            this.pageIndex++;
            GameCanvas.activeChannel = new SoundChannel(canvas, 2, 4111);
        } else if (this.progress < canvas.levelCount) {
            canvas.setState(17);
            app.updateTitle();
        }
    }

    public void prevPage() {
        if (this.pageIndex > 0) {
            this.pageIndex--;
            GameCanvas.activeChannel = new SoundChannel(canvas, 2, 4111);
        }
    }

    /** Draw "page / pages" in the header */
    public void drawPageNumbers(Graphics g) {
        // Digits come from sprite sheet 0, with frame 11 between the two numbers. The page number
        // is placed to the left of the separator and the level count to the right, so page 3 of 12
        // draws 3 on the left and 1, 2 on the right.
        short iWidth = layout[3];

        short iHeight = layout[4];
        int x = (GameCanvas.screenWidth - iWidth) / 2;
        int y = ((layout[18] + 4) - iHeight) / 2;

        int[] parts;
        if (this.pageIndex != -1) {
            parts = splitDigits(this.pageIndex + 1);
        } else {
            // Page -1 is shown as 0.
            parts = splitDigits(0);
        }
        drawSprite(g, x, y,
                   0,
                   11);

        drawSprite(g, x - iWidth, y,
                   0, parts[1]);
        if (parts[0] == 0) {
            drawSprite(g, x - iWidth, y,
                       0,
                       parts[1]);
        } else {
            drawSprite(g, x - iWidth * 2, y,
                       0,
                       parts[0]);
            drawSprite(g, x - iWidth, y,
                       0,
                       parts[1]);
        }
        parts = splitDigits(canvas.levelCount);

        if (parts[0] == 0) {
            drawSprite(g, x + iWidth, y,
                       0,
                       parts[1]);
        } else {
            drawSprite(g, x + iWidth, y,
                       0,
                       parts[0]);
            drawSprite(g, x + iWidth * 2, y,
                       0,
                       parts[1]);
        }
    }


    /** Render the picture view: header, picture or info dialog, page numbers and footer buttons */
    public void paintGame(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth,
                  GameCanvas.screenHeight);

        drawBackground(g);

        drawHeader(g);
        // Without progress or a picture, an information dialog with text 65536 (id 0 of file 1) is
        // shown and progress is set to zero.
        if (this.progress != 0 && canvas.levelImage != null) {
            drawBoardImage(g);
            drawNavArrows(g);
        } else {
            this.initDialog(getText(65536),
                            1,
                            canvas.state);
            drawDialog(g);

            this.progress = 0;
        }

        drawPageNumbers(g);
        drawFooterButtons(g);
        if (canvas.state == 17) {
            this.drawDialog(g);
        }
    }


    /** Choose the dialog text for the current canvas state and show it */
    public void updateTitle() {
        String title;
        // States 10 and 11 pick one of three consecutive texts at random; for example, 65543 +
        // randomInt(3) gives 65543, 65544 or 65545. A null title leaves the dialog as it was.
        if (canvas.state == 11) {
            title = getText(65538 + randomInt(3));
        } else if (canvas.state == 12) {
            if (this.difficulty != 2) {
                title = getText(65546);
            }
            else {
                title = getText(65542);
            }
        }
        else if (canvas.state == 13) {
            title = getText(65541);
        }
        else if (canvas.state == 10) {
            title = getText(65543 + randomInt(3));
        } else if (canvas.state == 17) {
            title = getText(65537);
        } else {
            title = null;
        }
        this.softLabel = title;
        this.initDialog(this.softLabel, 1,
                        canvas.state);
    }

    private void drawDialog(Graphics g) {
        this.drawDialogBox(g, dialogRect, messageLines);
    }

    /** Draw floor over the whole screen */
    public void drawBackground(Graphics g) {
        drawTiles(g, 0,
                  GameCanvas.screenHeight);
    }

    public void drawFloor(Graphics g) {
        drawTiles(g, 0,
                  GameCanvas.screenHeight);
    }

    /** Fill rect with floor tiles */
    public void drawTiles(Graphics g, int minY, int maxY) {
        // Tiles are frame 0 of sprite sheet 4, stepped by its frame size (layout[31] and
        // layout[32]), so loadMisc must have set nonzero sizes.
        g.setClip(0, minY,
                  GameCanvas.screenWidth, maxY);
        for (int j = 0; j < GameCanvas.screenWidth;
             j += layout[31]) {

            for (int i = minY; i < maxY;
                 i += layout[32]) {
                drawSprite(g, j, i,
                           4, 0);
            }
        }
    }

    /** Draw lines from the given cell to the board edges */
    public void drawCellMarker(Graphics g, int index, int lineWidth,
                               int lineHeight) {
        // Draws four lines in color 27 from the cell's edges, inset by a quarter of the spare
        // space, out to the board's edges along the cell's middle row and middle column.
        int insetX = (cellWidth - lineWidth) / 4;
        int insetY = (cellHeight - lineHeight) / 4;
        int middleY = cellHeight / 2;
        int middleX = cellWidth / 2;

        g.setColor(GameCanvas.colors[27]);
        // Left line
        g.drawLine(originX +
                   placements[index][0] * cellWidth +
                   insetX, originY +
                   placements[index][1] * cellHeight +
                   middleY, originX + 1,
                   originY +
                   placements[index][1] * cellHeight +
                   middleY);

        // Right line
        g.drawLine(originX +
                   (placements[index][0] + 1) * cellWidth -
                   insetX, originY +
                   placements[index][1] * cellHeight +
                   middleY, originX +
                   imageWidth - 2, originY +
                   placements[index][1] * cellHeight +
                   middleY);

        // Top line
        g.drawLine(originX +
                   placements[index][0] * cellWidth +
                   middleX, originY +
                   placements[index][1] * cellHeight +
                   insetY, originX +
                   placements[index][0] * cellWidth +
                   middleX, originY + 1);

        // Bottom line
        g.drawLine(originX +
                   placements[index][0] * cellWidth +
                   middleX, originY +
                   (placements[index][1] + 1) * cellHeight -
                   insetY, originX +
                   placements[index][0] * cellWidth +
                   middleX, originY +
                   imageHeight - 2);

    }

    /** Draw cell */
    public void drawCell(Graphics g, int index) {
        // Fills the cell in color 41 and centers its digit frame from sprite sheet 1; a 32 px cell
        // with a 10 px digit leaves 11 px on each side.
        int borderX = (cellWidth -
                       layout[10]) / 2;

        int borderY = (cellHeight -
                       layout[11]) / 2;

        g.setColor(GameCanvas.colors[41]);
        g.fillRect(originX +
                placements[index][0] * cellWidth, originY +
                placements[index][1] * cellHeight,
                cellWidth, cellHeight);

        drawSprite(g,
                originX + placements[index][0] *
                cellWidth + borderX,
                originY + placements[index][1] *
                cellHeight + borderY, 1,
                placements[index][2]);
    }

    /** Draw the numbers of the first 'index' placements and highlight the last one */
    public void drawPath(Graphics g, int index) {
        // Draws the digits of placements 0 to index - 1; the last of them also gets a highlight in
        // color 28 and marker lines.
        int borderX = (cellWidth -
                  layout[10]) / 2;
        int borderY = (cellHeight -
                  layout[11]) / 2;
        int insetWidth = 1;
        int insetHeight = 1;

        for (int i = 0; i < index; i++) {
            if (i == index - 1) {
                // The highlight is inset 1 px, or 2 px on the right or bottom when the cell lies
                // in the last column or row.
                if (placements[i][0] == gridCols - 1) {
                    insetWidth = 2;
                }
                if (placements[i][1] == gridRows - 1) {
                    insetHeight = 2;
                }
                g.setColor(GameCanvas.colors[28]);
                g.fillRect(originX +
                        placements[i][0] * cellWidth + 1, originY +
                        placements[i][1] * cellHeight + 1,
                        cellWidth - (insetWidth), cellHeight - (insetHeight));

                drawCellMarker(g, index - 1, borderX, borderY);
            }
            drawSprite(g,
                    originX + placements[i][0] *
                    cellWidth + borderX,
                    originY + placements[i][1] *
                    cellHeight + borderY, 1,
                    placements[i][2]);
        }
    }

    /** Draw occupancy */
    public void drawGrid(Graphics g) {
        // Shades each cell that is free or still holds a digit; cleared cells (0) stay unshaded,
        // so the picture below shows.
        for (int x = 0; x < gridCols; x++) {
            for (int y = 0; y < gridRows; y++) {
                if (grid[x][y] != 0) {
                    g.setColor(GameCanvas.colors[26]);
                    g.fillRect(originX + (x) * cellWidth, originY +
                               (y) * cellHeight, cellWidth,
                               cellHeight);
                }
            }
        }
        // In state 14 the selected cell is drawn together with its digit.
        if (canvas.state == 14) {
            this.drawCell(g, selectedPiece);
        }
    }

    /** Draw grid */
    public void drawGridLines(Graphics g) {
        g.setColor(GameCanvas.colors[32]);

        g.setClip(originX, originY,
                  imageWidth + 1, imageHeight + 1);

        // The closing line on the right and on the bottom is shifted 1 px inward.
        int fixW = 0, fixH = 0;
        // vertical
        for (int i = 0; i < gridRows + 1; i++) {
            if (i == gridRows) {
                fixW = 1;
            }
            g.drawLine(originX + (i) * cellWidth - fixW,
                       originY,
                       originX + (i) * cellWidth - fixW,
                       originY + imageHeight -
                       1);
        }

        // horizontal
        for (int i = 0; i < gridCols + 1; i++) {
            if (i == gridCols) {
                fixH = 1;
            }
            g.drawLine(originX, originY +
                       (i) * cellHeight - fixH,
                       originX + imageWidth - 1,
                       originY + (i) * cellHeight -
                       fixH);
        }

        g.setClip(0, 0,
                  GameCanvas.screenWidth,
                  GameCanvas.screenHeight);
    }

    /** Draw picture */
    public void drawBoardImage(Graphics g) {

        // Two one-pixel frames in colors 24 and 25 surround the picture, and the clip is widened
        // by 2 px to include them.
        g.setClip(originX - 2, originY - 2,
                  imageWidth + 4, imageHeight + 4);

        g.drawImage(canvas.levelImage,
                    originX,
                    originY, Graphics.TOP | Graphics.LEFT);

        g.setColor(GameCanvas.colors[24]);

        g.drawRect(originX -
                    1, originY -
                    1, imageWidth + 1,
                    imageHeight + 1);

        g.setColor(GameCanvas.colors[25]);

        g.drawRect(originX -
                    2, originY -
                    2, imageWidth + 3,
                    imageHeight + 3);

        g.setClip(0, 0,
                  GameCanvas.screenWidth,
                  GameCanvas.screenHeight);
    }

    /** Draw header */
    private void drawHeader(Graphics g) {
        // The header height is the frame height of sprite sheet 2 plus 4, with two separator lines
        // below it.
        g.setColor(GameCanvas.colors[21]);
        g.fillRect(0, 0, GameCanvas.screenWidth,
                   layout[18] + 4 + 1);

        g.setColor(GameCanvas.colors[22]);
        g.drawLine(0, layout[18] + 4 + 1,
                   GameCanvas.screenWidth,
                   layout[18] + 4 + 1);

        g.setColor(GameCanvas.colors[23]);
        g.drawLine(0, layout[18] + 4 + 2,
                   GameCanvas.screenWidth,
                   layout[18] + 4 + 2);
    }


    private void drawStatus(Graphics g) {
        // Draws the life icon from sheet 3, then the number of lives as a sheet 0 digit 5 px to
        // its right.
        short iWidth = layout[24];
        short iHeight = layout[25];
        drawSprite(g, 5,
                   ((layout[18] + 4) - iHeight) / 2, 3, 0);
        short digitHeight = layout[4];
        drawSprite(g,
                   5 + (iWidth + 5),
                   ((layout[18] + 4) - digitHeight) / 2, 0, this.lives);
    }

    /** Draw nav arrows */
    private void drawNavArrows(Graphics g) {
        short iWidth = layout[38];
        short iHeight = layout[39];
        int borderY = (
                (layout[18] + 4) - iHeight) / 2 +
                     0;

        // No arrows are drawn with a single page. The last page shows only the left arrow, the
        // first page only the right one, and pages in between show both.
        if (this.progress == 1) {
            return;
        }
        if (this.pageIndex == this.progress - 1) {
            drawSprite(g, 5,
                       borderY, 5, 6);
        } else if (this.pageIndex == 0) {
            drawSprite(g,
                       GameCanvas.screenWidth - iWidth - 5,
                       borderY, 5, 7);
        } else if (this.pageIndex < this.progress - 1 &&
                   this.pageIndex > 0) {
            // Left arrow
            drawSprite(g, 5,
                       borderY, 5, 6);

            drawSprite(g,
                       GameCanvas.screenWidth - iWidth - 5,
                       borderY, 5, 7);
        }
    }

    /** Draw the soft-key icons in the footer */
    private void drawFooterButtons(Graphics g) {
        final int xDiff = 2;
        final int yDiff = 2;

        // Frame 2 of sheet 5 is drawn at the bottom right unconditionally; frame 1 is drawn at the
        // bottom left only in the dialog states 10 to 13 and 17.
        int pX = GameCanvas.screenWidth - layout[38] - xDiff;
        int pY = GameCanvas.screenHeight - layout[39] - yDiff + 0;
        drawSprite(g,
                   pX, pY, 5, 2);

        if (canvas.state == 13 ||
            canvas.state == 10 ||
            canvas.state == 11 ||
            canvas.state == 17 ||
            canvas.state == 12) {
            drawSprite(g, xDiff,
                       pY, 5, 1);
        }
    }

    private void drawFrame(Graphics g) {
        // Header, lives, soft keys and clock are redrawn over the board on every call.
        this.drawHeader(g);
        this.drawStatus(g);
        this.drawFooterButtons(g);
        this.drawTimer(g);
    }

    /** Render the board: background, grid, path, and frame depending on states */
    public void paintBoard(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth,
                  GameCanvas.screenHeight);

        // The full board is repainted only when redraw is set; in state 7 the flag stays set, so
        // the path is redrawn every frame.
        if (redraw) {
            g.setColor(0);

            g.fillRect(0, 0,
                       GameCanvas.screenWidth, GameCanvas.screenHeight);

            this.drawBackground(g);
            this.drawBoardImage(g);
            this.drawGrid(g);
            // Grid lines are left out in states 15, 10 and 12.
            if (canvas.state != 15
                 && canvas.state != 10
                 && canvas.state != 12) {
                this.drawGridLines(g);
            }
            if (canvas.state == 7) {
                this.drawPath(g, selectedPiece);
            }
            if (canvas.state != 7) {
                this.redraw = false;
            }
        }

        this.drawFrame(g);
        if (canvas.state == 13 ||
            canvas.state == 10 ||
            canvas.state == 11 ||
            canvas.state == 12) {
            this.drawDialog(g);
        }
    }

    /** Load sprite sheets and compute their frame sizes */
    public void loadMisc() {
        // Each frame size is the sheet size divided by the columns and rows in layout; a 120 px
        // wide sheet 0 with 12 columns gets 10 px frames.
        this.miscIcons = this.loadImages("misc_", 7);
        for (int i = 0; i < this.miscIcons.length; i++) {
            if (this.miscIcons[i] != null) {
                layout[i * 7 + 3] =
                        (short) (this.miscIcons[i].getWidth() /
                                 layout[i * 7 + 1]);

                layout[i * 7 + 4] =
                        (short) (this.miscIcons[i].getHeight() /
                                 layout[i * 7 + 2]);
            }
        }
    }

    public Image[] loadImages(String prefix, int size) {
        // Names are a slash, the prefix, a two-digit index and .png, for example /misc_06.png; a
        // missing image leaves its slot null.
        Image[] img = null;
        try {
            img = new Image[size];
            for (int i = 0; i < size; i++) {
                try {
                    img[i] = Image.createImage("/" + prefix +
                                               ( (i < 10) ? "0" : "") + i +
                                               ".png");

                } catch (Exception ex1) {}
            }
        } catch (Exception ex) {
        }
        return img;
    }

    private int[] splitDigits(int value) {
        // Splits a value into tens and units, so 47 gives [4, 7]; a value of 100 or more keeps its
        // hundreds in the first digit, so 123 gives [12, 3].
        int[] digits = new int[2];

        digits[0] = value / 10;

        digits[1] =
                value - digits[0] * 10;
        return digits;
    }

    public long getTotalTime() {
        // Saved play time plus the time accumulated in the running session.
        return playTime + sessionAccum;
    }

    public void startTimer() {
        sessionStart = System.currentTimeMillis();
        sessionAccum = 0;
        timerRunning = true;
    }

    public byte[] getTimeBytes() {
        // Gives minutes within the hour and seconds, so 125000 ms gives [2, 5]; hours are dropped.
        byte[] time = new byte[2];
        long t = getTotalTime();
        time[0] = (byte) (t % (60 * 60 * 1000) / (60 * 1000)); //min
        time[1] = (byte) ( (t % (60 * 60 * 1000)) % (60 * 1000) / 1000); //sec
        return time;
    }

    public void pauseTimer() {
        // Folds the session time into playTime so that saveIfBest and writeState see the full
        // total.
        playTime += sessionAccum;
        sessionStart = 0;
        sessionAccum = 0;
        timerRunning = false;
    }

    private void drawTimer(Graphics g) {
        long time = getTotalTime();
        // Stop the clock at 9:59
        if (timerRunning && time > 599 * 1000) {
            playTime = 599 * 1000;
            timerRunning = false;
            sessionAccum = 0;
        }

        // Draws from right to left using sheet 0: seconds units, seconds tens, frame 10 as the
        // separator, then one minute digit and the clock icon from sheet 2. 125000 ms shows 2, the
        // separator, then 0 and 5.
        int min = (int) (time % (60 * 60 * 1000) / (60 * 1000));
        int sec = (int) ( (time % (60 * 60 * 1000)) % (60 * 1000) / 1000);

        int[] digits = splitDigits(sec);
        short digitWidth = layout[3];
        short digitHeight = layout[4];

        int pX = GameCanvas.screenWidth - digitWidth - 5;
        int pY = ( (layout[18] + 4) - digitHeight) / 2;
        drawSprite(g, pX,
                   pY, 0, digits[1]);
        pX -= digitWidth;
        drawSprite(g, pX,
                   pY, 0, digits[0]);
        pX -= digitWidth;
        drawSprite(g, pX,
                   pY, 0, 10);

        digits = splitDigits(min);

        pX -= digitWidth;

        drawSprite(g, pX,
                   pY, 0, digits[1]);

        short iconWidth = layout[17];
        short iconHeight = layout[18];
        drawSprite(g, pX -
                   (iconWidth + 5),
                   ( (
                           layout[18] + 4) - iconHeight) / 2,
                   2, 0);

    }

    public void resetBest() {
        // Clears the score of the shown difficulty and writes record 2.
        this.bestLevels[this.shownDifficulty] = 0;
        this.bestTimes[this.shownDifficulty] = 0;
        this.writeScores();
    }

    /** Store the result when it beats the best one; ties are broken by elapsed time. */
    public boolean saveIfBest() {
        // The timer is paused first so that playTime holds the whole run. A higher level wins; at
        // the same level, a shorter time or a slot with no time yet wins. Record 2 is written only
        // when something changed.
        boolean saved = false;
        short level = getLevelNumber();
        pauseTimer();
        readScores();
        if (this.bestLevels[this.difficulty] < level) {
            this.bestLevels[this.difficulty] = level;
            this.bestTimes[this.difficulty] = playTime;
            saved = true;
        }
        else if (this.bestLevels[this.difficulty] == level &&
                 (this.bestTimes[this.difficulty] > playTime ||
                  this.bestTimes[this.difficulty] == 0)) {
            this.bestTimes[this.difficulty] = playTime;
            saved = true;
        }
        if (saved) {
            this.writeScores();
        }
        return saved;
    }

    public int loadProgress(int id) {
        // Reads record id (3 for the game) into the fields via readState; a missing record leaves
        // them as they are.
        byte data[] = readRecord(id);
        if (data != null) {
            try {
                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);
                readState(new DataInputStream(byteInputStream));
            } catch (Exception ex) {}
        }
        return 0;
    }

    public int saveProgress(int id) {
        ByteArrayOutputStream byteOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            // Serializes the state with writeState into record id.
            byteOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteOutputStream);
            writeState(dataOutputStream);
            writeRecord(id, byteOutputStream.toByteArray());
        } catch (Exception ex) {} finally {
            try {
                byteOutputStream.close();
                dataOutputStream.close();
            } catch (Exception ex) {}
        }
        return 0;
    }

    /** Deserialize game state from the input stream */
    public void readState(DataInputStream dis) throws Exception {
        try {
            // The field order must match writeState: minutes, seconds, level, difficulty, lives,
            // progress, maxDifficulty, steps. Play time comes back in whole seconds, so [2, 5]
            // gives 125000 ms. A short record stops reading at the first missing field.
            playTime = dis.readByte() * 60000 + dis.readByte() * 1000;
            this.level = dis.readShort();
            this.difficulty = dis.readByte();
            this.lives = dis.readByte();
            this.progress = dis.readShort();
            this.maxDifficulty = dis.readByte();
            this.steps = dis.readShort();
        } catch (Exception ex) {}
    }

    /** Serialize current game state to the output stream */
    public void writeState(DataOutputStream dos) throws Exception {
        // Time is stored as the minute and second bytes from getTimeBytes.
        byte[] time = getTimeBytes();
        dos.writeByte(time[0]);
        dos.writeByte(time[1]);
        dos.writeShort(this.level);
        dos.writeByte(this.difficulty);
        dos.writeByte(this.lives);
        dos.writeShort(this.progress);
        dos.writeByte(this.maxDifficulty);
        dos.writeShort(this.steps);
    }

    public boolean hasScore(int difficulty) {
        // Reloads record 2 and reports whether the difficulty has a best time.
        boolean result = false;
        readScores();
        if (bestTimes[difficulty] != 0) {
            result = true;
        }
        return result;
    }

    /** Read the scores record */
    public void readScores() {
        // Record 2 holds three little-endian 8-byte times followed by three little-endian 4-byte
        // levels, 36 bytes in all; without a readable record all values stay 0.
        this.bestTimes = new long[3];
        this.bestLevels = new int[3];

        byte[] data = readRecord(2);
        try {
            if (storeStatus == 0) {
                int p = 0;

                for (int i = 0; i < bestTimes.length; i++) {
                    bestTimes[i] = (data[p + 7] & 255) << 56 | (data[p + 6] & 255) << 48
                            | (data[p + 5] & 255) << 40 | (data[p + 4] & 255) << 32
                            | (data[p + 3] & 255) << 24 | (data[p + 2] & 255) << 16
                            | (data[p + 1] & 255) << 8 | data[p + 0] & 255;
                    p += 8;
                }

                for (int i = 0; i < bestLevels.length; i++) {
                    bestLevels[i] = (data[p + 3] & 255) << 24 | (data[p + 2] & 255) << 16
                            | (data[p + 1] & 255) << 8 | data[p + 0] & 255;
                    p += 4;
                }
            }
        } catch (Exception ne) {}
    }

    /** Writes the scores record */
    public void writeScores() {
        if (bestTimes == null ||
            bestLevels == null) {
            this.bestTimes = new long[3];
            this.bestLevels = new int[3];
        }
        // Writes the same 36-byte little-endian layout that readScores expects.
        byte[] data = new byte[bestTimes.length * 8 + bestLevels.length * 4];
        int p = 0;
        for (int i = 0; i < bestTimes.length; i++) {
            data[p] = (byte) ( (bestTimes[i] >>> 0) & 0xff);
            data[p + 1] = (byte) ( (bestTimes[i] >>> 8) & 0xff);
            data[p + 2] = (byte) ( (bestTimes[i] >>> 16) & 0xff);
            data[p + 3] = (byte) ( (bestTimes[i] >>> 24) & 0xff);
            data[p + 4] = (byte) ( (bestTimes[i] >>> 32) & 0xff);
            data[p + 5] = (byte) ( (bestTimes[i] >>> 40) & 0xff);
            data[p + 6] = (byte) ( (bestTimes[i] >>> 48) & 0xff);
            data[p + 7] = (byte) ( (bestTimes[i] >>> 56) & 0xff);
            p += 8;
        }
        for (int i = 0; i < bestLevels.length; i++) {
            data[p] = (byte) ( (bestLevels[i] >>> 0) & 0xff);
            data[p + 1] = (byte) ( (bestLevels[i] >>> 8) & 0xff);
            data[p + 2] = (byte) ( (bestLevels[i] >>> 16) & 0xff);
            data[p + 3] = (byte) ( (bestLevels[i] >>> 24) & 0xff);
            p += 4;
        }
        writeRecord(2, data);
    }

    /** Draw text with an outline; the colors always come from palette entries 36 and 35 */
    public void drawShadowText(Graphics g, String text, int x, int y,
                               int color,
                               int shadowColor, int anchor) {
        g.setColor(color);

        // Draws the text at the eight positions one pixel around the point to form an outline,
        // then once more in the middle on top.
        int off = 1;
        g.setColor(GameCanvas.colors[36]);
        g.drawString(text, x - off,
                     y - off, anchor);

        g.drawString(text, x, y - off,
                     anchor);

        g.drawString(text, x + off,
                     y - off, anchor);

        g.drawString(text, x + off, y,
                     anchor);

        g.drawString(text, x + off,
                     y + off, anchor);

        g.drawString(text, x, y + off,
                     anchor);

        g.drawString(text, x - off,
                     y + off, anchor);

        g.drawString(text, x - off, y,
                     anchor);

        g.setColor(GameCanvas.colors[35]);

        g.drawString(text, x, y, anchor);
    }

    /** Scroll the dialog text with the up and down keys */
    public void adjustScroll() {
        // Key 15 moves the dialog's line window up by one line and key 20 moves it down, within
        // the wrapped lines.
        if (GameCanvas.isKeyPressed(15)) {
            if (dialogRect[6] > 0) {
                dialogRect[6]--;
                dialogRect[7]--;
                redraw = true;
            }
        } else if (GameCanvas.isKeyPressed(20) &&
                   dialogRect[7] < dialogRect[4]) {
            dialogRect[6]++;
            dialogRect[7]++;
            redraw = true;
        }
    }

    public void initDialog(String text, int fontId, int state) {
        // A null text leaves the previous dialog in place.
        if (text == null) {
            return;
        }

        dialogRect = new int[8];

        // The dialog spans the screen width minus 2 px on each side, and the text wraps 6 px
        // narrower than that.
        dialogRect[2] =
                GameCanvas.screenWidth - 4;

        dialogRect[0] = 2;

        messageLines = wrapText(text, GameCanvas.fonts[fontId],
                                dialogRect[2] - 4 - 2, 0);
        dialogRect[3] = messageLines.length *
                (GameCanvas.fonts[1].getHeight() + 2) + 2;

        // The height is capped at half the space between the header and the bottom bar. A 208 px
        // screen with a 20 px header and a 16 px bar allows (208 - 20 - 16) / 2 = 86 px, which
        // holds (86 - 2) / 14 = 6 lines of a 12 px font.
        if (dialogRect[3] >
            ((GameCanvas.screenHeight - (layout[18] + 4) -
              (layout[39] + 4)) / 2)) {
            dialogRect[3] =
                    ( (GameCanvas.screenHeight - (layout[18] + 4) -
                       (layout[39] + 4)) / 2);
        }

        // Vertical position: centered on a tall board, at the board's top otherwise, and centered
        // below the header when there is no picture.
        if (imageHeight >
            ((GameCanvas.screenHeight - (layout[18] + 4) -
              (layout[39] + 4)) / 2)) {
            dialogRect[1] = originY + (imageHeight -
                    dialogRect[3]) / 2;
        } else {
            dialogRect[1] = originY;
        }
        if (imageHeight == 0) {
            dialogRect[1] = (GameCanvas.screenHeight +
                    (layout[18] + 4) -
                    dialogRect[3]) / 2;
        }

        int displayableLines = (dialogRect[3] - 2) /
                               (GameCanvas.fonts[1].getHeight() + 2);

        dialogRect[4] = messageLines.length;
        dialogRect[5] =
                displayableLines;
        dialogRect[6] = 0;
        if (dialogRect[4] <
            dialogRect[5]) {
            dialogRect[7] =
                    dialogRect[4];
        } else {
            dialogRect[7] =
                    dialogRect[5];
        }
    }

    public void drawDialogBox(Graphics g, int[] r, String[] lines) {
        if (lines == null) {
            return;
        }
        // Draws the box and only the lines from dialogRect[6] up to dialogRect[7], then the scroll
        // arrows.
        g.setFont(GameCanvas.fonts[1]);

        g.setClip(r[0], r[1], r[2] + 1, r[3] + 1);
        g.setColor(GameCanvas.colors[33]);
        g.fillRect(r[0], r[1], r[2], r[3]);

        g.setColor(GameCanvas.colors[34]);
        g.drawRect(r[0], r[1], r[2], r[3]);

        int lineHeight = GameCanvas.fonts[1].getHeight() + 2;
        int yoff = 2;
        // Show only the lines of the scroll window
        for (int line = dialogRect[6];
             line < dialogRect[7]; line++) {
            this.drawShadowText(g,
                                "" + lines[line],
                                dialogRect[0] + 4,
                                dialogRect[1] + yoff,
                                36,
                                35,
                                Graphics.TOP | Graphics.LEFT);
            yoff += lineHeight;
        }

        // Scroll arrows: 0 up, 1 down, 2 both
        int arrowType = -1;
        // Arrow choice: with more lines below the first page it is down, when scrolled but not at
        // the end it is both, and at the end after scrolling it is up.
        if (dialogRect[6] == 0 &&
            dialogRect[4] >
            dialogRect[5]) {
            arrowType = 1;
        } else if (dialogRect[6] != 0 &&
                   dialogRect[7] !=
                   dialogRect[4]) {
            arrowType = 2;
        } else if (dialogRect[7] ==
                dialogRect[4] &&
                dialogRect[6] != 0) {
            arrowType = 0;
        }

        drawScrollIndicator(g, arrowType,
                            layout[39] + 4, 0);
    }

    private void drawScrollIndicator(Graphics g, int arrowType, int buttonHeight,
                                     int align) {
        // Nothing is drawn for -1. The up arrow (sheet 5, frame 5) goes left of center and the
        // down arrow (frame 4) right of it, centered vertically on the bottom button row.
        if (arrowType == -1) {
            return;
        }
        short arrowWidth = layout[38];
        int y = GameCanvas.screenHeight - (buttonHeight + arrowWidth) / 2 + align;
        int x = GameCanvas.screenWidth / 2;
        if (arrowType == 0 || arrowType == 2) {
            drawSprite(g, x - arrowWidth -
                       2, y, 5, 5);
        }
        if (arrowType == 1 ||
            arrowType == 2) {
            drawSprite(g,
                       x + 2, y, 5, 4);
        }
    }

    public GameApp() {
        // Sets the static app first, since the loaders below read resources through it. Only the
        // first instance initializes: it creates the canvas, loads colors and fonts before the
        // canvas thread starts, reads the settings and any saved game, and then sets canvas state
        // 1.
        app = this;
        if (canvas == null) {
            idle = false;
            inputEnabled = false;
            canvas = new GameCanvas(this);

            GameCanvas.colors = loadColors();

            GameCanvas.fonts = loadFonts();

            Display.getDisplay(this).setCurrent(canvas);

            canvas.thread = new Thread(canvas);
            canvas.thread.start();

            loadSettings();

            if (recordExists(3)) {
                app.loadProgress(3);
            }

            idle = false;
            inputEnabled = false;

            canvas.setState(1);
        }
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void pauseApp() {
        // Forwards the pause to the canvas when one exists.
        if (canvas != null) {
            canvas.pause();
        }
    }

    protected void startApp() {
    }

    public void commandAction(Command c, Displayable d) {
    }
}
