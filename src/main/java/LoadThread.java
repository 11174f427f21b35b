/**
 * Loads the game's resources off the game loop, so the loading screen can draw the progress.
 */
public final class LoadThread extends Thread {

    private BobbyCanvas canvas;

    public LoadThread(BobbyCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        // initGame runs here while the loop thread keeps calling nextTick.
        canvas.initGame();
    }
}
