/*
 * Checks the sound thread and the sound setting with proxy Players that log every start and stop
 * into 'calls' and report PREFETCHED, so chaining, repeating and stopping show in the log. Before
 * each test the game is started and its sounds stopped. Then, under the canvas lock so that no
 * tick sees half-set tables, the sound tables are swapped for three tracks with short times.
 */
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The sound thread with players that work; the test JVM's own cannot open an audio line */
public class SoundTest {
    // "start 1", "stop 0": what the players were told
    static final Vector<String> calls = new Vector<>();

    /**
     * Every other method returns 0 when its result is a long and null otherwise, so the thread's
     * calls need no audio line.
     */
    static Player player(int id) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("start") || name.equals("stop")) {
                        calls.addElement(name + " " + id);
                    }
                    if (name.equals("getState")) {
                        return Player.PREFETCHED;
                    }
                    return method.getReturnType() == long.class ? Long.valueOf(0) : null;
                });
    }

    /** Intro (follow-up: music), menu music (background) and an effect, as rows of the sound table; short times */
    @Before
    public void soundTable() {
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        synchronized (GameApp.canvas) {
            GameApp.stopAll();
            GameApp.channelInfo = new int[][] {
                    {0, 0, 0, 0, 2, -1, 1, 100}, {1, 1, 0, 0, 8 | 2, -1, -1, 150}, {5, 10, 1, 2, 2, -1, -1, 50}};
            GameApp.trackCount = 3;
            GameApp.players = new Object[] {player(0), player(1), player(5)};
            GameApp.playerState = new int[][] {{0, 0, 0, -1}, {1, 1, 1, -1}, {5, 10, 2, -1}};
            // Each of these arrays has one entry per track, matching trackCount 3.
            GameApp.playerStatus = new byte[] {-1, -1, -1};
            GameApp.savedStatus = new int[3];
            GameApp.stopTimes = new long[] {-1, -1, -1};
        }
        calls.clear();
    }

    private static int count(String call) {
        int n = 0;
        for (int i = 0; i < calls.size(); i++) {
            n += calls.elementAt(i).equals(call) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void threadChainsTracksUntilStopped() {
        // As onlyWhatTheSettingAllowsPlays shows, setting 0 is silent, 2 plays effects only and 1
        // music only.
        GameApp.setSetting(1, 1);
        GameApp.playSound(0);
        assertTrue(SoundThread.running);
        Phone.waitFor("the intro", () -> count("start 0") == 1);
        Phone.waitFor("music after the intro", () -> count("start 1") == 1);
        // A second start of 1 shows the music repeating while the intro played once.
        Phone.waitFor("the music again", () -> count("start 1") == 2);
        assertEquals(1, count("start 0"));

        GameApp.stopAll();
        assertTrue(calls.contains("stop 1"));
        // A nonzero status means the track no longer plays, as in the wait for the effect's end.
        assertFalse(GameApp.trackStatus(1) == 0);
        // 400 ms is longer than the music's 150, so a restart would have shown in the log.
        Phone.sleep(400);
        assertEquals("a stopped track does not go on", 2, count("start 1"));
    }

    @Test
    public void yesPlaysTheIntroThenTheMenuMusic() {
        // The command reopens the sound question, and LEFT_SOFT answers Yes.
        Phone.command(14 | 8 << 8);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, GameApp.screenId);
        Phone.waitFor("the intro, then the music", () -> calls.contains("start 0") &&
                      calls.lastIndexOf("start 1") > calls.indexOf("start 0"));
    }

    @Test
    public void onlyWhatTheSettingAllowsPlays() {
        GameApp.setSetting(0, 1);
        GameApp.playSound(1);
        GameApp.playSound(5);
        // 200 ms gives the thread time to start anything it would.
        Phone.sleep(200);
        assertTrue("sound off", calls.isEmpty());

        GameApp.setSetting(2, 1);
        GameApp.playSound(1);
        GameApp.playSound(5);
        Phone.waitFor("an effect", () -> calls.contains("start 5"));
        assertFalse("effects only: no music", calls.contains("start 1"));
        // The effect must end before the setting changes, or its start could fall into the next
        // part's log.
        Phone.waitFor("the effect's end", () -> GameApp.trackStatus(5) != 0);

        GameApp.setSetting(1, 1);
        calls.clear();
        GameApp.playSound(5);
        GameApp.playSound(1);
        Phone.waitFor("the music", () -> calls.contains("start 1"));
        assertFalse("music only: no effects", calls.contains("start 5"));
    }

    @Test
    public void savedSettingStartsAndStopsTheMusic() {
        GameApp.setSetting(0, 1);
        // Menu item 46 leads to the sound setting; DOWN, FIRE and LEFT_SOFT leave it at 1, and the
        // menu music starts.
        Phone.choose(46);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        assertTrue(GameApp.isSetting(1));
        Phone.waitFor("the menu music", () -> calls.contains("start 1"));

        Phone.choose(46);
        // FIRE on the first entry sets 0, which stops the playing music.
        Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
        assertTrue(GameApp.isSetting(0));
        assertTrue(calls.contains("stop 1"));
        assertFalse(GameApp.trackStatus(1) == 0);
    }
}
