import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: holds the one BobbyCanvas and runs the game loop, one nextTick every 30 ms (Bobby
 * walks 1 px a tick, a 16 px tile in 16 ticks), repainting when the tick asks for it.
 */
public final class Bobby extends MIDlet implements Runnable {

    public Display display;
    private BobbyCanvas canvas;
    private volatile boolean running;
    private volatile boolean paused;

    /**
     * The first call creates the canvas and starts the loop; a call after pauseApp resumes them.
     */
    protected void startApp() {
        paused = false;
        // startApp runs again after pauseApp, so only the first call may create the canvas and the
        // loop thread; a second thread would tick the same canvas.
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new BobbyCanvas(this);
            display.setCurrent(canvas);
            canvas.setBacklight();
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        while (running) {
            long tickStart = System.currentTimeMillis();
            // While paused the loop still wakes every 30 ms but runs no tick.
            if (!paused && canvas.nextTick()) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // A tick that takes 30 ms or more gets no sleep, so the loop falls behind rather than
            // catching up.
            long wait = 30L - (System.currentTimeMillis() - tickStart);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Called by the main menu's exit item: stops the loop and ends the MIDlet.
     */
    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
