import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host inside the test JVM, with the game's own loop,
 * and works its keys as a player would. Private fields are read by reflection.
 */
final class Game {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final Bobby midlet;
    final BobbyCanvas canvas;

    private Game(Bobby midlet, BobbyCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts the MIDlet and returns as soon as its canvas is shown (on the logo). */
    static Game launch(String... options) {
        // Host arguments are the class-loader flag first, then the options, then the MIDlet class
        // last, so launch("--rms", "file") gives four.
        String[] args = new String[options.length + 2];
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        args[args.length - 1] = "Bobby";
        // A MIDlet still reported from an earlier test must not be taken for this one.
        Object before = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(() -> Headless.main(args));
        // The thread is a daemon, so the emulator host never keeps the test JVM alive.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Object m = MIDletBridge.getCurrentMIDlet();
            // The MIDlet's own Display, once startApp has made it: the test makes none of its own.
            Display display = m instanceof Bobby ? ((Bobby) m).display : null;
            if (m != before && display != null && display.getCurrent() instanceof BobbyCanvas) {
                return new Game((Bobby) m, (BobbyCanvas) display.getCurrent());
            }
            sleep(5);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Starts the MIDlet and waits for the title screen. */
    static Game start(String... options) {
        Game game = launch(options);
        game.waitState(2);
        return game;
    }

    void exit() {
        midlet.exitGame();
    }

    /** After a test: ends the game's MIDlet unless it has already ended. */
    static void close(Game game) {
        // A MIDlet the test has already ended is skipped, so exitGame never runs on it twice.
        if (game != null && MIDletBridge.getCurrentMIDlet() == game.midlet) {
            game.exit();
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than cutting a wait short.
            throw new RuntimeException(e);
        }
    }

    Object get(String name) {
        try {
            // Only fields declared in BobbyCanvas itself are found; a wrong name fails the test.
            Field f = BobbyCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    int num(String name) {
        // Any numeric field, byte, short or long, is read as an int.
        return ((Number) get(name)).intValue();
    }

    boolean flag(String name) {
        return (Boolean) get(name);
    }

    int state() {
        return num("screenState");
    }

    byte tile(int col, int row) {
        // The tile array is indexed by row first.
        return ((byte[][]) get("levelTiles"))[row][col];
    }

    void waitState(int state) {
        waitFor("screen state " + state, () -> state() == state);
    }

    interface Condition {
        boolean holds();
    }

    void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen state " + state() + ")");
            }
            sleep(5);
        }
    }

    /** A press long enough for the loop to read it (a tick is 30 ms), then the release. */
    void tap(int keyCode) {
        canvas.keyPressed(keyCode);
        // 100 ms spans at least three ticks. The 40 ms after the release lets a tick see the key
        // up, so the next tap is a new press.
        sleep(100);
        canvas.keyReleased(keyCode);
        sleep(40);
    }

    /** Holds a key until the game has acted on it (name entry reads keys every fourth tick). */
    void hold(int keyCode, String what, Condition done) {
        canvas.keyPressed(keyCode);
        try {
            waitFor(what, done);
        } finally {
            canvas.keyReleased(keyCode);
        }
    }

    void tapAction(int gameAction) {
        tap(canvas.getKeyCode(gameAction));
    }

    /** Moves the menu cursor to the item with this label and selects it with the left soft key. */
    void choose(String label) {
        String[] items = (String[]) get("menuItems");
        int index = -1;
        // Only the first menuCount entries count, and the last match wins.
        for (int i = 0; i < num("menuCount"); i++) {
            if (label.equals(items[i])) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("no menu item " + label);
        }
        // DOWN wraps from the last item to the first, so any index is reached.
        while (num("menuCursor") != index) {
            tapAction(Canvas.DOWN);
        }
        tap(LEFT_SOFT);
    }

    /** From the title: a new game in the mode with this label, waiting until Bobby can move. */
    void newGame(String mode) {
        tap(LEFT_SOFT);
        choose("Новая Игра");
        choose(mode);
        waitReady();
    }

    /** Waits for Bobby standing still and able to walk: spawn fade-in over, no step under way. */
    void waitReady() {
        waitFor("Bobby ready", () -> state() == 4 && num("fadeTimer") == 0 && num("bobbyState") <= 4 && num("moveRemaining") == 0);
        sleep(70);
    }

    /** The key code of the arrow named U, D, L or R. */
    private int arrowKey(char move) {
        // A letter other than U, D, L or R gives index -1 and throws.
        return canvas.getKeyCode(new int[] {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT}["UDLR".indexOf(move)]);
    }

    /**
     * Walks one step per letter (U, D, L, R): holds the arrow until the step begins, then waits until
     * Bobby stands still, conveyor rides included.
     */
    void walk(String moves) {
        for (int i = 0; i < moves.length(); i++) {
            int key = arrowKey(moves.charAt(i));
            int col = num("bobbyCol");
            int row = num("bobbyRow");
            canvas.keyPressed(key);
            try {
                waitFor("a step " + moves.charAt(i) + " from " + col + "," + row,
                    () -> num("bobbyCol") != col || num("bobbyRow") != row || num("bobbyState") > 4);
            } finally {
                canvas.keyReleased(key);
            }
            waitStill();
        }
    }

    /** Waits until Bobby has stood on one cell for a few ticks (a conveyor ride is over), or is dying. */
    void waitStill() {
        int cell;
        do {
            waitFor("Bobby standing", this::standing);
            // col * 100 + row names a cell while rows stay below 100; column 3, row 1 gives 301.
            cell = num("bobbyCol") * 100 + num("bobbyRow");
            // 100 ms is over three ticks; if a conveyor moved him meanwhile, the loop waits again.
            sleep(100);
        } while (!standing() || cell != num("bobbyCol") * 100 + num("bobbyRow"));
    }

    /** Death stops the step (bobbyState 5), though moveRemaining then counts on below 0. */
    private boolean standing() {
        return num("moveRemaining") == 0 || num("bobbyState") == 5;
    }

    /** Holds an arrow for a step's worth of ticks and checks that Bobby stays where he is. */
    void walkRefused(char move) {
        int key = arrowKey(move);
        int col = num("bobbyCol");
        int row = num("bobbyRow");
        canvas.keyPressed(key);
        // 300 ms is ten 30 ms ticks with the key held.
        sleep(300);
        canvas.keyReleased(key);
        waitStill();
        if (num("bobbyCol") != col || num("bobbyRow") != row) {
            throw new AssertionError("a step " + move + " from " + col + "," + row + " was not refused");
        }
    }

    /**
     * Writes the save record as the game's saveGame does (id 1 carrot mode, id 2 egg mode: level,
     * total ms, total moves) and, from the title, resumes it with the main menu's load item.
     */
    void loadSaved(boolean eggMode, int level, int timeMs, int moves) throws Exception {
        byte[] saved = new byte[12];
        byte[] empty = new byte[12];
        int[] values = {level, timeMs, moves};
        for (int i = 0; i < 12; i++) {
            // Big-endian: byte i is byte i % 4 of value i / 4, highest first, so 60000 ms is 00 00
            // EA 60 in bytes 4 to 7.
            saved[i] = (byte) (values[i / 4] >>> (24 - 8 * (i % 4)));
        }
        RecordStore rs = RecordStore.openRecordStore("BobbySaveGame", true);
        // A new store numbers its records from 1, so two additions make ids 1 and 2 for setRecord.
        while (rs.getNumRecords() < 2) {
            rs.addRecord(empty, 0, 12);
        }
        // The other mode's record gets level 0, as the game leaves a mode with no save.
        rs.setRecord(1, eggMode ? empty : saved, 0, 12);
        rs.setRecord(2, eggMode ? saved : empty, 0, 12);
        rs.closeRecordStore();
        tap(LEFT_SOFT);
        choose("Загрузить");
        waitReady();
    }

    /** From play: the pause menu's exit, past the top-10 list where the run enters it, to the title. */
    void endGameToTitle() {
        tap(LEFT_SOFT);
        choose("Выход");
        // State 9 is the top-10 name entry. The left soft key confirms the name and shows the list
        // (10), and the right soft key leaves it.
        waitFor("the title or the top-10 name entry", () -> state() == 2 || state() == 9);
        if (state() == 9) {
            tap(LEFT_SOFT);
            waitState(10);
            tap(RIGHT_SOFT);
            waitState(2);
        }
    }

    static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The text that the current screen draws, one entry a draw call, in order. */
    List<String> screenText() {
        final List<String> text = new ArrayList<String>();
        // Only text calls are recorded; the other overrides swallow drawing so paint can run off
        // screen.
        canvas.paint(new Graphics() {
            public void drawString(String str, int x, int y, int anchor) {
                text.add(str);
            }

            public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
                // A substring is recorded as it is drawn, so one line split over calls gives
                // separate entries.
                text.add(str.substring(offset, offset + len));
            }

            public void setColor(int rgb) {
            }

            public void setFont(Font font) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void drawImage(Image img, int x, int y, int anchor) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }
        });
        return text;
    }
}
