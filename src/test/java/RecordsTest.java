/*
 * Tests reach the records either by playing a route or by writing a save with Game.loadSaved, then
 * read the BobbySaveGame and BobbyHighScore stores with Game.record and decode their big-endian
 * ints with readInt. Screen states here are 7 level finished, 8 per-level best list, 9 top-10 name
 * entry, 10 top-10 list and 12 end picture. checkNameEntry is shared by the two tests that reach a
 * name screen and leaves the name as "AAAAA ".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Per-level bests, save and load, the top-10 and the end of a mode, with their record stores. */
public class RecordsTest {

    private Game game;

    @After
    public void end() {
        Game.close(game);
    }

    /**
     * Big-endian: the byte at offset is the highest; each byte is masked with 0xFF so a negative
     * byte does not spread its sign, e.g. bytes 00 00 01 2C give 300.
     */
    private static int readInt(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }

    /**
     * The name screen draws "Имя: " and the name cut around the cursor: the letter under the cursor
     * alone, at every cursor position; then the right soft key erases that letter.
     */
    private void checkNameEntry() {
        // Reflection returns the game's own array, so the letters it changes later are seen
        // through name, as the erase check relies on.
        char[] name = (char[]) game.get("playerName");
        for (int at = 0; at < 6; at++) {
            assertEquals(at, game.num("nameCursor"));
            List<String> text = game.screenText();
            // At cursor position 2 the screen must draw "Имя: " with the first two letters, then
            // letter 2 alone, then letters 3 to 5; at position 5 there is no third piece.
            int i = text.indexOf("Имя: " + new String(name, 0, at));
            assertTrue(text.toString(), i >= 0);
            assertEquals(String.valueOf(name[at]), text.get(i + 1));
            if (at < 5) {
                assertEquals(new String(name, at + 1, 5 - at), text.get(i + 2));
            }
            assertTrue(text.contains("Продолжить"));
            assertTrue(text.contains("Стереть"));
            if (at < 5) {
                int next = at + 1;
                // The right arrow is held until nameCursor has moved one place, from 0 up to 5.
                game.hold(game.canvas.getKeyCode(Canvas.RIGHT), "cursor " + next, () -> game.num("nameCursor") == next);
            }
        }
        // The cursor ends at 5, so the erase blanks the last letter.
        game.hold(Game.RIGHT_SOFT, "a letter erased", () -> name[5] == ' ');
        assertEquals("AAAAA ", new String(name));
    }

    @Test
    public void newBestAsksForANameAndTheBestListShowsItAfterAnEmptyLevel() throws Exception {
        game = Game.start();
        // Carrot mode, level 2, with zero time and moves carried in.
        game.loadSaved(false, 2, 0, 0);
        assertEquals(2, game.num("levelNumber"));
        game.walk("RRRRRRDDLLLLLL");
        game.waitState(7);
        game.tap(Game.LEFT_SOFT);
        game.waitFor("name entry", () -> game.num("finishPhase") == 1);
        checkNameEntry();
        game.tap(Game.LEFT_SOFT);
        game.waitReady();
        // bestTimes is indexed from 0, so entry 1 is level 2.
        int time = ((int[]) game.get("bestTimes"))[1];
        assertTrue(time > 0);

        // BobbyHighScore record 2: 30 levels of 14 bytes (packed time, moves, name).
        byte[] best = Game.record("BobbyHighScore", 2);
        // 30 levels of 14 bytes make 420; level 2's entry starts at 14 with its time, then its
        // moves at 18 and its six name bytes at 22.
        assertEquals(420, best.length);
        assertEquals(0, readInt(best, 0));
        assertEquals(time, readInt(best, 14));
        assertEquals(3, readInt(best, 18));
        assertEquals("AAAAA ", new String(best, 22, 6, "ISO-8859-1"));

        game.endGameToTitle();
        // The best list shows two entries a level: a row of number, time and name, then a steps
        // row; level 2's row must show a time other than zero.
        game.tap(Game.LEFT_SOFT);
        game.choose("Топ кол-во шагов уровня");
        game.choose("Морковный урожай");
        game.waitState(8);
        List<String> rows = game.screenText();
        assertEquals("01 00:00:00 ZGS   ", rows.get(0));
        assertEquals("Шаги: 0", rows.get(1));
        assertTrue(rows.get(2), rows.get(2).startsWith("02 ") && rows.get(2).endsWith(" AAAAA "));
        assertTrue(!rows.get(2).contains("00:00:00"));
        assertEquals("Шаги: 3", rows.get(3));
        game.tap(Game.RIGHT_SOFT);
        game.waitState(3);
    }

    /** Finishes level 1 of the carrot mode and moves on to level 2 without a new name. */
    private void finishFirstLevel() {
        game.newGame("Морковный урожай");
        // A route on level 1 that ends on the exit, leaving Bobby ready on level 2.
        game.walk("RRRRDLLLLDRRRR");
        game.waitState(7);
        game.tap(Game.LEFT_SOFT);
        game.waitFor("name entry", () -> game.num("finishPhase") == 1);
        game.tap(Game.LEFT_SOFT);
        game.waitReady();
    }

    @Test
    public void loadResumesAtTheLevelAfterTheFinishedOne() throws Exception {
        game = Game.start();
        finishFirstLevel();
        int moves = game.num("totalMoves");
        // Reaching level 2 writes the carrot save, record 1: level 2, then total ms at 4 and total
        // moves at 8; the egg save, record 2, keeps level 0.
        byte[] save = Game.record("BobbySaveGame", 1);
        assertEquals(12, save.length);
        assertEquals(2, readInt(save, 0));
        assertEquals(game.num("totalTimeMs"), readInt(save, 4));
        assertEquals(moves, readInt(save, 8));
        assertEquals(0, readInt(Game.record("BobbySaveGame", 2), 0));

        game.endGameToTitle();
        // Loading after going back to the title resumes level 2 in carrot mode with the saved move
        // total.
        game.tap(Game.LEFT_SOFT);
        game.choose("Загрузить");
        game.waitReady();
        assertEquals(2, game.num("levelNumber"));
        assertEquals(moves, game.num("totalMoves"));
        assertTrue(!game.flag("eggMode"));
    }

    @Test
    public void aGameThatEndsEntersItsNameInTheTop10() throws Exception {
        game = Game.start();
        finishFirstLevel();
        game.tap(Game.LEFT_SOFT);
        // Leaving a run that has finished a level goes to the top-10 name entry, state 9, rather
        // than to the title.
        game.choose("Выход");
        game.waitState(9);
        assertTrue(game.screenText().contains("Новый Рекорд!"));
        checkNameEntry();
        game.tap(Game.LEFT_SOFT);
        game.waitState(10);
        List<String> rows = game.screenText();
        assertTrue(rows.get(0), rows.get(0).startsWith("01 ") && rows.get(0).endsWith(" AAAAA "));
        assertEquals("Шаги: " + game.num("totalMoves"), rows.get(1));

        // BobbyHighScore record 4: ten entries of 15 bytes (chapter, packed time, moves, name).
        byte[] top = Game.record("BobbyHighScore", 4);
        assertEquals(150, top.length);
        assertEquals(1, top[0]);
        assertEquals(game.num("packedTotalTime"), readInt(top, 1));
        assertEquals("AAAAA ", new String(top, 9, 6, "ISO-8859-1"));
        game.tap(Game.RIGHT_SOFT);
        game.waitState(2);
    }

    @Test
    public void theLastLevelShowsTheEndPictureThenTheTop10() throws Exception {
        game = Game.start();
        // Egg mode, level 20, with 60000 ms and 40 moves already carried in.
        game.loadSaved(true, 20, 60000, 40);
        game.walk("LLLLLDDRRR");
        game.waitState(7);
        // Once this level is finished the egg save's level reads 0.
        assertEquals(0, readInt(Game.record("BobbySaveGame", 2), 0));
        game.tap(Game.LEFT_SOFT);
        game.waitFor("name entry", () -> game.num("finishPhase") == 1);
        game.tap(Game.LEFT_SOFT);
        // After the name step the end picture, state 12, comes before the top-10 entry.
        game.waitState(12);
        assertTrue(game.screenText().contains("Продолжить"));
        game.tap(Game.LEFT_SOFT);
        game.waitState(9);
        game.tap(Game.LEFT_SOFT);
        game.waitState(10);
        assertEquals(20, ((byte[]) game.get("topChapters"))[0]);
        // The top entry is chapter 20 with 43 moves: the 40 loaded plus 3 counted on this level.
        assertEquals(43, ((int[]) game.get("topMoves"))[0]);
    }
}
