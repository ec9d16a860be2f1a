/** Loads what a screen needs once the command that asked for it has finished, then runs the command that follows */
public class SoundChannel
        implements Runnable {
    GameCanvas canvas;
    // 1 the link list, 2 the gallery picture app.pageIndex
    int type;
    // Command run when loaded, -1 for none
    int command;

    public SoundChannel(GameCanvas canvas, int type, int command) {
        this.canvas = canvas;
        this.type = type;
        this.command = command;
        // The thread starts in the constructor, so the loader runs as soon as it is made.
        new Thread(this).start();
    }

    public void run() {
        // Key handling holds the canvas: wait for the command that made this loader
        synchronized (canvas) {
            GameApp app = GameApp.app;
            if (type == 1) {
                GameApp.handleCommand(14 | 6 << 8);
            } else if (type == 2 && app.pageIndex >= 0) {
                try {
                    canvas.loadLevelImage(app.pageIndex);
                } catch (Exception e) {
                }
                // The whole picture, centred below the header
                app.imageWidth = (short) canvas.levelImage.getWidth();
                app.imageHeight = (short) canvas.levelImage.getHeight();
                // A 160-wide picture on a 176-wide screen gives originX 8.
                GameApp.originX = (short) ((GameCanvas.screenWidth - app.imageWidth) / 2);
                GameApp.originY = (short) ((GameCanvas.screenHeight + (GameApp.layout[18] + 4) -
                                            app.imageHeight) / 2);
            }
            if (command != -1) {
                GameApp.handleCommand(command);
            }
            // Cleared last, so null means both the loading and the command have finished.
            GameCanvas.activeChannel = null;
        }
    }
}
