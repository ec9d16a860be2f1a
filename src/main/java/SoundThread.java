import java.util.Vector;

/** Starts the queued sounds and ends each track when its play time is over */
public class SoundThread
        extends Thread {
    // True while a sound thread runs
    public static boolean running = false;

    // Track ids waiting to be started
    static Vector starts = new Vector(1, 1);

    public SoundThread() {
        running = true;
    }

    /**
     * Only queued here; the sound thread starts the sound within about 50 ms.
     */
    public static void playSound(int id) {
        starts.addElement(new Integer(id));
    }

    public static void stopSound(int id) {
        GameApp.stopTrack(id);
    }

    public void run() {
        while (GameApp.canvas.state != 3) {
            // Sounds start in the order they were queued, each removed only after it has started.
            while (!starts.isEmpty()) {
                GameApp.startTrack(((Integer) starts.elementAt(0)).intValue());
                starts.removeElementAt(0);
            }
            GameApp.flushQueued();

            long now = System.currentTimeMillis();
            for (int i = 0; i < GameApp.trackCount; i++) {
                // A stopTimes entry of 0 means no end time. Status 2 is set before finishTrack, so
                // a track is finished only once.
                if (GameApp.playerStatus[i] == 0 && GameApp.stopTimes[i] > 0 &&
                    GameApp.stopTimes[i] <= now) {
                    GameApp.playerStatus[i] = 2;
                    GameApp.finishTrack(i);
                }
            }
            try {
                sleep(50);
            } catch (InterruptedException e) {
            }
        }
        // Cleared only after the game state reaches 3.
        running = false;
    }
}
