/*
 * Each test loads a shipped level by writing its number into the carrot save with loadSaved, walks
 * a route, and checks tile codes, key counters and Bobby's column. endGameToTitle returns to the
 * title between levels in one test, since loadSaved starts from the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The tile rules, on the shipped levels where they appear. */
public class RulesTest {

    private Game game;

    @After
    public void end() {
        Game.close(game);
    }

    @Test
    public void keysOpenOnlyLocksOfTheirColour() throws Exception {
        game = Game.start();
        game.loadSaved(false, 4, 0, 0);
        // On level 4 a step right is refused after this route and tile (4,2) stays 33.
        game.walk("DRR");
        game.walkRefused('R');
        assertEquals(33, game.tile(4, 2));
        game.endGameToTitle();

        game.loadSaved(false, 25, 0, 0);
        // On level 25 Bobby starts in column 1: two rights pick up a key at (3,1), which turns to
        // 18 with keyCountA 1, and two more open (5,1), which also turns to 18, with the count
        // back to 0.
        game.walk("RR");
        assertEquals(1, game.num("keyCountA"));
        assertEquals(18, game.tile(3, 1));
        game.walk("RR");
        assertEquals(0, game.num("keyCountA"));
        assertEquals(18, game.tile(5, 1));
        game.walk("RRRD");
        assertEquals(0, game.num("keyCountB"));
        assertEquals(18, game.tile(8, 2));
        // Key C is picked up at 1 and spent on (3,3), which turns to 18 before the route reaches
        // the exit.
        game.walk("DL");
        assertEquals(1, game.num("keyCountC"));
        game.walk("LLLL");
        assertEquals(0, game.num("keyCountC"));
        assertEquals(18, game.tile(3, 3));
        game.walk("LL");
        game.waitState(7);
    }

    @Test
    public void aTrapKillsOnTheSecondStepAndTheLevelReloads() throws Exception {
        game = Game.start();
        game.loadSaved(false, 7, 0, 0);
        // On level 7 the first crossing turns (3,1) into 30, leaving it turns it into 31, and
        // stepping back onto it kills Bobby, bobbyState 5.
        game.walk("RR");
        assertEquals(30, game.tile(3, 1));
        game.walk("R");
        assertEquals(31, game.tile(3, 1));
        game.walk("L");
        game.waitFor("death", () -> game.num("bobbyState") == 5);
        // The reload puts tile 30 back and Bobby in column 1.
        game.waitFor("the level reloaded", () -> game.tile(3, 1) == 30);
        game.waitReady();
        assertEquals(1, game.num("bobbyCol"));
    }

    @Test
    public void conveyorsCarryRefuseEntryAgainstTheFlowAndTheSwitchReversesThem() throws Exception {
        game = Game.start();
        game.loadSaved(false, 13, 0, 0);
        // On level 13 the conveyor carries Bobby on to column 6, and a step left against its flow
        // is refused.
        game.walk("DDR");
        assertEquals(6, game.num("bobbyCol"));
        game.walkRefused('L');
        // Stepping down onto the switch turns (6,4) into 39 and the conveyors at (2,3) to (5,3)
        // into 40, so the left step after UL carries him to column 1.
        game.walk("D");
        assertEquals(39, game.tile(6, 4));
        for (int col = 2; col <= 5; col++) {
            assertEquals(40, game.tile(col, 3));
        }
        game.walk("UL");
        assertEquals(1, game.num("bobbyCol"));
        game.walk("UURR");
        game.waitState(7);
    }

    @Test
    public void rotatorsAdmitFromOpenSidesTurnOnLeaveAndTheSwitchTurnsThemAll() throws Exception {
        game = Game.start();
        game.loadSaved(false, 18, 0, 0);
        // On level 18 entering (3,2) turns it into 26 and a step up from there is refused; after
        // the loop it has turned to 27.
        game.walk("RRD");
        assertEquals(26, game.tile(3, 2));
        game.walkRefused('U');
        game.walk("RRRUULLLD");
        game.walk("L");
        assertEquals(27, game.tile(3, 2));
        game.endGameToTitle();

        game.loadSaved(false, 19, 0, 0);
        // On level 19 (3,2) reads 29 after this route and a step left is refused.
        game.walk("RRR");
        assertEquals(29, game.tile(3, 2));
        game.walkRefused('L');
        game.endGameToTitle();

        game.loadSaved(false, 22, 0, 0);
        // On level 22 the first two steps turn (3,1) into 23 and (3,3) into 28 at once.
        game.walk("RR");
        assertEquals(23, game.tile(3, 1));
        assertEquals(28, game.tile(3, 3));
        game.walk("RRDDLLLL");
        game.waitState(7);
    }
}
