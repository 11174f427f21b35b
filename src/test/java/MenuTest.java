/*
 * Each test launches the MIDlet through Game, drives it with soft keys and game actions, and reads
 * private canvas fields by reflection to check the result. Screen states seen here are 0 logo, 1
 * loading, 2 title, 3 main menu and 13 text page. The @After hook ends whatever MIDlet the test
 * left running, so a failed assertion does not leave a game loop behind for the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, main menu, text pages, the sound setting and exit. */
public class MenuTest {

    private Game game;

    @After
    public void end() {
        Game.close(game);
    }

    @Test
    public void startShowsLogoThenLoadingThenTitleWithBobbyWalking() {
        // launch returns while the logo is still up, so state 0 and the loaded logo image can be
        // checked before loading begins.
        game = Game.launch();
        assertEquals(0, game.state());
        assertNotNull(game.get("logoImage"));
        // Polls every millisecond so that a short loading screen is still caught before the title
        // replaces it.
        Set<Integer> seen = new HashSet<Integer>();
        while (game.state() != 2) {
            seen.add(game.state());
            Game.sleep(1);
        }
        assertTrue("loading screen seen", seen.contains(1));
        assertEquals(100, game.num("loadPercent"));
        assertNotNull(game.get("titleImage"));
        // Bobby's pixel position is sampled once and then must change, which shows the title
        // animation is driven by the tick loop.
        int x = game.num("bobbyPixelX");
        game.waitFor("title Bobby walking", () -> game.num("bobbyPixelX") != x);
    }

    @Test
    public void mainMenuOpensMovesWrapsAndGoesBack() {
        game = Game.start();
        game.tap(Game.LEFT_SOFT);
        game.waitState(3);
        String[] items = (String[]) game.get("menuItems");
        assertEquals("Новая Игра", items[0]);
        assertEquals(7, game.num("menuCount"));
        // The cursor starts on item 0, so one DOWN gives 1; two UPs then go 1 to 0 and wrap from 0
        // to the last item, 6, of the seven.
        game.tapAction(Canvas.DOWN);
        assertEquals(1, game.num("menuCursor"));
        game.tapAction(Canvas.UP);
        game.tapAction(Canvas.UP);
        assertEquals(6, game.num("menuCursor"));
        assertTrue(game.screenText().contains("Выход"));
        game.tap(Game.RIGHT_SOFT);
        game.waitState(2);
    }

    @Test
    public void instructionsAndAboutPagesOpenScrollAndGoBack() {
        game = Game.start();
        game.tap(Game.LEFT_SOFT);
        game.choose("Инструкцыя");
        game.waitState(13);
        // There are more text lines than rows on screen, so scrolling is possible; one DOWN moves
        // textScroll from 0 to 1 and one UP brings it back.
        assertTrue(game.num("lineCount") > game.num("visibleMenuRows"));
        game.tapAction(Canvas.DOWN);
        assertEquals(1, game.num("textScroll"));
        game.tapAction(Canvas.UP);
        assertEquals(0, game.num("textScroll"));
        assertTrue(game.screenText().contains("Назад"));
        game.tap(Game.RIGHT_SOFT);
        game.waitState(3);
        game.choose("О игре");
        game.waitState(13);
        // The about item reuses the text page, state 13, with pendingText set to the about text.
        assertEquals(game.get("aboutText"), game.get("pendingText"));
        assertTrue(String.join(" ", game.screenText()).contains("Графика"));
        game.tap(Game.RIGHT_SOFT);
        game.waitState(3);
    }

    @Test
    public void soundSettingIsKeptAcrossARestart() throws Exception {
        // File record stores outlive the MIDlet; the test clears them before the game reads them.
        game = Game.launch("--rms", "file");
        deleteStores();
        // The title is awaited only after the stores are gone, so the game starts from its
        // defaults with sound on.
        game.waitState(2);
        assertTrue(game.flag("soundOn"));
        game.tap(Game.LEFT_SOFT);
        game.choose("Звук выкл.");
        assertFalse(game.flag("soundOn"));
        // The next start makes a new MIDlet; launch tells it apart from the ended one because it
        // waits for a different current MIDlet.
        game.exit();
        try {
            game = Game.start("--rms", "file");
            assertFalse(game.flag("soundOn"));
            game.tap(Game.LEFT_SOFT);
            // Index 3 now offers to turn sound on, so the off setting was read back from the
            // record store at start.
            assertEquals("Звук вкл.", ((String[]) game.get("menuItems"))[3]);
        } finally {
            deleteStores();
        }
    }

    private static void deleteStores() throws Exception {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, hence the null check before the
        // loop.
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    @Test
    public void exitEndsTheMidlet() {
        game = Game.start();
        game.tap(Game.LEFT_SOFT);
        game.choose("Выход");
        // The MIDlet counts as ended once the emulator's current MIDlet is no longer this one.
        game.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }
}
