/*
 * Each test starts a game from the title and walks Bobby along routes fitted to the shipped first
 * level of a mode, checking tile codes, counters and screen states after each stretch. Screen
 * states here are 4 play, 5 paused, 6 pause menu, 7 level finished and 14 help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Playing: both modes, the free camera and the pause menu. */
public class PlayTest {

    private Game game;

    @After
    public void end() {
        Game.close(game);
    }

    @Test
    public void carrotLevelPlayedToTheEndLeadsToTheNextLevel() {
        game = Game.start();
        game.newGame("Морковный урожай");
        assertEquals(1, game.num("levelNumber"));
        assertEquals(5, game.num("carrotsLeft"));
        // Bobby starts in column 1, so two rights put him on (3,1); its tile turns from 19 to 20
        // and carrotsLeft drops from 5 to 4.
        game.walk("RR");
        assertEquals(20, game.tile(3, 1));
        assertEquals(4, game.num("carrotsLeft"));
        game.walk("RRDLLLLDRR");
        assertEquals(0, game.num("carrotsLeft"));
        game.walk("RR");
        game.waitState(7);
        assertTrue(game.screenText().contains("Шаги: 5"));
        // On the finish screen the first left soft key moves finishPhase to 1 and the second
        // continues to level 2, which starts with 4 carrots.
        game.tap(Game.LEFT_SOFT);
        game.waitFor("name entry", () -> game.num("finishPhase") == 1);
        game.tap(Game.LEFT_SOFT);
        game.waitReady();
        assertEquals(2, game.num("levelNumber"));
        assertEquals(4, game.num("carrotsLeft"));
    }

    @Test
    public void eggLevelFillsEveryNestThenTheExitFinishes() {
        game = Game.start();
        game.newGame("Пасхальные яйца");
        assertTrue(game.flag("eggMode"));
        assertEquals(5, game.num("carrotsLeft"));
        // In egg mode carrotsLeft counts what is still to fill: the third step left turns (12,1)
        // from 45 to 46 and the count drops from 5 to 4.
        game.walk("LL");
        assertEquals(45, game.tile(12, 1));
        game.walk("L");
        assertEquals(46, game.tile(12, 1));
        assertEquals(4, game.num("carrotsLeft"));
        // A step right from here must leave Bobby in place before the rest of the route reaches
        // the exit.
        game.walkRefused('R');
        game.walk("LDRRRRDLLLL");
        game.waitState(7);
    }

    @Test
    public void fireFreesTheViewArrowsScrollItFireReturns() {
        game = Game.start();
        game.newGame("Морковный урожай");
        assertEquals(0, game.num("viewX"));
        // FIRE switches to the free camera, where held arrows scroll viewX instead of moving
        // Bobby, who stays in column 1; a second FIRE puts the view back at 0.
        game.tapAction(Canvas.FIRE);
        assertTrue(game.flag("freeCam"));
        int key = game.canvas.getKeyCode(Canvas.RIGHT);
        game.canvas.keyPressed(key);
        // 300 ms is about ten 30 ms ticks, enough for the view to move.
        Game.sleep(300);
        game.canvas.keyReleased(key);
        assertTrue(game.num("viewX") > 0);
        assertEquals(1, game.num("bobbyCol"));
        game.tapAction(Canvas.FIRE);
        assertFalse(game.flag("freeCam"));
        assertEquals(0, game.num("viewX"));
    }

    @Test
    public void pauseMenuContinuesRestartsHelpsTogglesSoundAndExits() {
        game = Game.start();
        game.newGame("Морковный урожай");
        game.walk("RR");
        // During play the left soft key opens the pause menu; its pause item shows the paused
        // screen, whose left soft key reopens the menu for continue.
        game.tap(Game.LEFT_SOFT);
        game.waitState(6);
        game.choose("Пауза");
        game.waitState(5);
        assertTrue(game.screenText().contains("Приостановлено"));
        game.tap(Game.LEFT_SOFT);
        game.choose("Продолжить");
        game.waitState(4);

        game.tap(Game.LEFT_SOFT);
        game.choose("Помощь");
        game.waitState(14);
        // RIGHT turns to help page 1, which lists two keys; LEFT turns back, and the right soft
        // key returns to the pause menu rather than to play.
        game.tapAction(Canvas.RIGHT);
        assertEquals(1, game.num("helpPage"));
        assertEquals(2, game.num("helpKeyCount"));
        game.tapAction(Canvas.DOWN);
        assertEquals(1, game.num("textScroll"));
        game.tapAction(Canvas.LEFT);
        assertEquals(0, game.num("helpPage"));
        game.tap(Game.RIGHT_SOFT);
        game.waitState(6);

        // The menu stays open after the toggle, and its item 3 now offers sound on.
        game.choose("Звук выкл.");
        assertFalse(game.flag("soundOn"));
        assertEquals("Звук вкл.", ((String[]) game.get("menuItems"))[3]);

        game.choose("Рестарт");
        // Waiting for the eaten carrot at (3,1) to be back as tile 19 makes sure the reload has
        // happened, since waitReady alone could pass on the old level.
        game.waitFor("the level reloaded", () -> game.tile(3, 1) == 19);
        game.waitReady();
        assertEquals(5, game.num("carrotsLeft"));
        assertEquals(1, game.num("bobbyCol"));

        game.tap(Game.LEFT_SOFT);
        // Here exit from the pause menu is expected to lead straight to the title.
        game.choose("Выход");
        game.waitState(2);
    }
}
