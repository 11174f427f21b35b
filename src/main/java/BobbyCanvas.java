/*
 * Runs a tile-based puzzle game on one full-screen canvas: asset loading, title and menus, level
 * play, result and score screens, and storage in record stores. nextTick and paint both switch on
 * screenState, so each screen is an update method paired with a draw method. Moving between
 * screens means setting screenState, usually followed by an immediate repaint. Key events only set
 * flags, which the update methods read and often clear so that a press acts once. During play the
 * level grid in levelTiles is loaded from a resource, changed by useTile as Bobby steps, and
 * mirrored into a wrap-around tile cache image that drawPlayfield copies to the screen; options,
 * save games and high scores live in three record stores with fixed record ids.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every screen shares these fields. Methods switch screens by setting screenState, usually
 * repainting at once with repaint plus serviceRepaints.
 */
public final class BobbyCanvas extends FullCanvas {

    /**
     * Owning object; only its display (for the error alert) and exitGame are used here.
     */
    private Bobby game;

    /**
     * Freed once the logo state ends, so its memory is available for loading.
     */
    private Image logoImage;
    /**
     * loadTitleImage and loadEndImage drop the other large pictures, including the playfield
     * cache, before loading their own. switchToPlayfield drops titleImage before it builds the
     * cache.
     */
    private Image titleImage;
    private Image endImage;
    /**
     * Level tile sheet with eight 16x16 tiles per row, addressed by tile code in drawTile and
     * drawHelp.
     */
    private Image tilesetImage;
    /**
     * Frame strip for the exit tile, 16 px per frame selected by exitPhase; used only once every
     * target tile is done.
     */
    private Image finishImage;
    /**
     * 32x32 pattern that fillBackground tiles behind menus.
     */
    private Image blendImage;
    private Image clearedImage;

    // {[0,bobby_left],[1,bobby_right],[2,bobby_up],[3,bobby_down],[4,bobby_idle],[5,bobby_death],[6,bobby_fade]}
    private Image[] bobbyFrames = null;
    /**
     * Conveyor frame strips indexed by tile code minus 40; the frame within a strip is chosen by
     * conveyorPhase.
     */
    private Image[] conveyorImages;
    /**
     * Working copy of the current level, indexed [row][col]. Tile effects rewrite cells in place,
     * so restarting a level must reload it from the resource.
     */
    private byte[][] levelTiles;

    private int screenHeight;
    private int screenWidth;
    /**
     * Selects both the paint branch and the nextTick update; the values are listed above paint.
     */
    private int screenState;
    /**
     * State the pause menu returns to: 4 when opened from play, 5 when opened from the paused
     * view.
     */
    private int previousState;

    /**
     * Source for the title-screen walker's wait times and walk targets.
     */
    private Random random;

    /**
     * Stored in the BobbyOptions record; every playSound call in the game logic is guarded by it.
     */
    private boolean soundOn;
    private Sound carrotSound;
    private Sound lockSound;
    private Sound deathSound;

    /**
     * Set by keyPressed and cleared by keyReleased. Many update methods also clear a flag after
     * acting on it, so one press acts once even while the key stays down.
     */
    private boolean upHeld;
    private boolean downHeld;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean fireHeld;
    /**
     * Flags for key codes -6 and -7. The update methods treat left as select or continue, and
     * right as back or erase.
     */
    private boolean leftSoftPressed;
    private boolean rightSoftPressed;

    /**
     * Progress read from the BobbySaveGame store, one set per mode: the level to resume (0 means
     * no save), total milliseconds and total moves.
     */
    private int savedLevelNormal;
    private int savedLevelEgg;
    private int savedTimeNormal;
    private int savedTimeEgg;
    private int savedMovesNormal;
    private int savedMovesEgg;

    /**
     * Per-level best results indexed by level number minus one. Times are packTime values, and a
     * time of 0 marks an empty entry. The arrays are sized for the 30 normal levels, so the 20 egg
     * levels fit too.
     */
    private int[] bestTimes;
    private int[] bestMoves;
    private char[][] bestNames;

    /**
     * Top-ten table of whole runs in rank order: levels completed, packed total time, total moves
     * and name. A chapter value of 0 marks an empty slot.
     */
    private byte[] topChapters;
    private int[] topTimes;
    private int[] topMoves;
    private char[][] topNames;

    /**
     * Largest scroll offsets, equal to the level size in pixels minus the viewport size. viewX and
     * viewY are the level pixel shown at the screen's top-left corner.
     */
    private int maxViewX;
    private int maxViewY;
    private int viewX;
    private int viewY;

    /**
     * Sprite row and direction in one value: 0 left, 1 right, 2 up, 3 down, 4 idle, 5 death, and 6
     * for the fade used when appearing and when leaving. advanceMove maps 0 to 3 onto pixel
     * motion.
     */
    private int bobbyState;
    /**
     * Direction kept while state 6 plays at the exit, so advanceMove can finish the step under
     * way.
     */
    private int savedBobbyState;
    /**
     * Grid cell Bobby occupies or is moving into; tryAutoMove updates it at the start of a step.
     */
    private int bobbyCol;
    private int bobbyRow;
    /**
     * Pixel centre of Bobby, col * 16 + 8 when at rest; advanceMove carries it toward the new cell
     * one pixel per tick.
     */
    private int bobbyPixelX;
    private int bobbyPixelY;
    /**
     * Pixels left in the current 16-pixel step. 0 means Bobby stands still and a new step may
     * start.
     */
    private int moveRemaining;
    /**
     * totalMoves sums levelMoves over the completed levels of the run. levelMoves only grows when
     * a manual step faces a new direction.
     */
    private int totalMoves;
    private int levelMoves;

    /**
     * Keys held for the three lock colours: tiles 32, 34 and 36 add one, and 33, 35 and 37 use
     * one.
     */
    private int keyCountA;
    private int keyCountB;
    private int keyCountC;
    /**
     * Ticks spent standing still; reaching the limit switches Bobby to the idle animation.
     */
    private int idleTimer;
    /**
     * While above zero, updateGame only animates tiles and counts down; at zero it runs
     * nextAction.
     */
    private int fadeTimer;
    /**
     * Action after the fade: 0 reloads the level, 1 goes to the top-ten check, -1 does nothing.
     */
    private int nextAction;

    /**
     * Cells whose change waits until Bobby steps off them. A trap, a rotator and an egg nest each
     * store their column (or -1) and row, and useTile applies the change on the next step.
     */
    private int pendingTrapCol;
    private int pendingTrapRow;
    private int rotatorCol;
    private int rotatorRow;
    private int pendingEggCol;
    private int pendingEggRow;
    /**
     * turnPending is true while a conveyor carries Bobby. eggPending means the current step still
     * has to call useTile at its midpoint.
     */
    private boolean turnPending;
    private boolean eggPending;

    /**
     * 1-based level number; resource names and best-score indexes are derived from it.
     */
    private int levelNumber;
    /**
     * Targets left in the level: tiles 19 in normal mode, 45 in egg mode. The exit only works and
     * animates when this is 0.
     */
    private int carrotsLeft;
    /**
     * Set on reaching the exit; it hides the HUD for the rest of that level.
     */
    private boolean inputLocked;
    /**
     * When true, the arrow keys scroll the view instead of moving Bobby; fire toggles it.
     */
    private boolean freeCam;
    /**
     * Chooses the level resources, the target tile, the level count (20 egg, 30 normal) and which
     * score records are used.
     */
    private boolean eggMode;
    /**
     * Controls the soft-key arrow and whether the left soft key may open the pause menu during
     * play. It is cleared on death, at the exit and while paused.
     */
    private boolean showHints;
    /**
     * Keeps the level caption on screen until 2500 ms after startTime.
     */
    private boolean showLevelTitle;
    /**
     * Set when a level of the run is completed; checkHighScore only enters the top ten when it is
     * set.
     */
    private boolean finishedLevel;

    /**
     * Frame within the current sprite strip. animForward gives the direction for the ping-pong and
     * fade strips, and animSkip makes updateAnimation advance only on every other call.
     */
    private int animFrame;
    private boolean animForward;
    private boolean animSkip;

    /**
     * Frame indexes 0 to 3 for conveyors and the exit; blinkPhase halves the rate at which
     * advanceBlink steps them.
     */
    private int conveyorPhase;
    private boolean blinkPhase;
    private int exitPhase;

    /**
     * Play time is elapsedMs plus the time since startTime. Pausing banks the running part into
     * elapsedMs, and resuming resets startTime.
     */
    private long startTime;
    private long elapsedMs;
    /**
     * Packed time of the level just finished, shown on the finish screen and compared with
     * bestTimes.
     */
    private int lastLevelTime;
    /**
     * Raw milliseconds for the whole run; packedTotalTime is the same total in packTime form, used
     * for display and ranking.
     */
    private int totalTimeMs;
    private int packedTotalTime;

    /**
     * Digit strip, 5 px per glyph, cut by drawNumber.
     */
    private Image numbersImage;
    private Image hudImage;
    /**
     * Reused scratch buffer; the drawing methods empty it before building each string.
     */
    private StringBuffer textBuffer;

    private final int defaultCols = 16;
    private final int defaultRows = 16;
    private final int borderCols = 4;
    private final int borderRows = 4;
    /**
     * Level size in tiles; loadLevelData reads exactly levelRows rows of levelCols bytes.
     */
    private int levelCols = defaultCols;
    private int levelRows = defaultRows;

    /**
     * Tile cache geometry. The cache is a wrap-around ring of cacheCols by cacheRows tiles, larger
     * than the visible area, so scrolling only redraws newly exposed cells.
     */
    private int viewportWidth;
    private int viewportHeight;
    private int visibleCols;
    private int visibleRows;
    private int cacheWidth;
    private int cacheHeight;
    private int cacheCols;
    private int cacheRows;
    /**
     * Tile code last drawn into each cache slot, or -1 when the slot is unknown; refreshTile
     * compares against it to skip redraws.
     */
    private byte[][] cachedTiles;
    private Image cacheImage;
    private Graphics cacheGraphics;
    /**
     * With a border, the cache holds one spare tile each way, and three without one. Without it,
     * refreshTiles also reads one more level cell before the view.
     */
    private boolean tileBorder;

    /**
     * Loading screen state: the bar is redrawn when loadPercent changes, and loadFrame, the
     * running sprite's frame, advances every other tick through frameToggle.
     */
    private int lastLoadPercent;
    private int loadPercent;
    private int loadFrame;
    private boolean frameToggle = true;

    /**
     * Title walker: spawnTimer counts down the wait before the next walk, with -1 meaning a walk
     * just ended; spawnX is the walk target.
     */
    private int spawnTimer;
    private int spawnX;
    private Font font;
    /**
     * Cursor, first visible row, item count and rows that fit on screen; drawMenuItems and
     * pollMenuSelection share them.
     */
    private int menuCursor;
    private int menuScroll;
    private int menuCount;
    private int visibleMenuRows;
    private String[] menuItems;
    private Image arrowDownImage;
    private Image arrowUpImage;
    private Image arrowLeftImage;
    private Image arrowRightImage;

    /**
     * 0 shows the level result, 1 the name entry for a new per-level best.
     */
    private int finishPhase;
    /**
     * nameCursor is the edited character (0 to 5). blinkCounter cycles 0 to 3 to pace key repeat
     * and cursor blinking.
     */
    private int nameCursor;
    private int blinkCounter;
    private char[] playerName;
    /**
     * scrollMax counts display rows, two per record, and scrollTimer allows one scroll step every
     * fourth tick.
     */
    private int scrollPos;
    private int scrollMax;
    private int scrollTimer;
    /**
     * Top-ten slot the current run will take, found by checkHighScore.
     */
    private int insertIndex;
    /**
     * What the mode menu leads to: 0 new game, 1 top ten, 2 per-level bests, 3 load.
     */
    private int menuAction;

    private String controlsText;
    private String aboutText;
    /**
     * Text shown on the text and help screens. wrapText stores the end index of each wrapped line
     * in lineBreaks, and drawTextLines draws textChars between those indexes.
     */
    private String pendingText;
    private char[] textChars;
    private Vector lineBreaks;
    private int textScroll;
    private int lineCount;

    /**
     * After the top-ten list, true returns to the main menu and false to the title screen.
     */
    private boolean finishToMenu;
    private boolean exitRequested = false;

    /**
     * Help page 0 to 9 and the number of tile icons that page shows.
     */
    private int helpPage;
    private int helpKeyCount;
    private byte[][] helpKeys;
    private String[] helpTexts;

    /**
     * Screen size is read once here, and all layout code uses the stored values. Only the logo is
     * loaded now; everything else waits for initGame.
     */
    public BobbyCanvas(Bobby g) {
        game = g;
        loadPercent = 0;
        loadFrame = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            logoImage = Image.createImage("/logo.png");
        } catch (Exception e) {
            showError("BobbyCanvas(): " + e.toString());
        }
        screenState = 0;
    }

    /**
     * Asks for light 0 at level 100; any failure is ignored.
     */
    public final void setBacklight() {
        try {
            DeviceControl.setLights(0, 100);
        } catch (Exception e) {
        }
    }

    /**
     * Called from the catch blocks throughout the class, with a description of the failing call.
     */
    public final void showError(String msg) {
        Alert alert = new Alert("Program error", "Произошла ошибка. Пожалуйста, закройте и перезапустите игру.", null, AlertType.ERROR);
        // The alert stays until dismissed, then this canvas returns.
        alert.setTimeout(Alert.FOREVER);
        game.display.setCurrent(alert, this);
    }

    /**
     * Loads everything the game needs and raises loadPercent by about four after each stage, so
     * the loading bar in state 1 can follow. It ends by showing the title screen.
     */
    public final void initGame() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        loadPercent = 4;
        soundOn = true;

        carrotSound = loadSound("/carrot.wav");
        lockSound = loadSound("/lock.wav");
        deathSound = loadSound("/death.wav");

        random = new Random();
        loadPercent = 8;

        textBuffer = new StringBuffer(128);
        // The same StringBuffer later serves as the drawing scratch buffer; here it collects the
        // intro and controls text before being copied into controlsText.
        textBuffer.append(
          	"Шаг в роли Bobby Carrot - новая звезда. Исследуйте 50 классных уровней и соберите всю морковь, чтобы выиграть. Но берегитесь ловушек, которые сложно будет преодолеть на вашем пути , не давая шансов вернуться! И если вы думаете, что это легко, то попробуйте себя в самом трудном режыме игры \"Яйца - режим\". Но не волнуйтесь - каждый уровень может быть перезапущен так часто , как вам нравится. Игра будет сохранятся автоматически . Получатйте удовольствие!\n\n"
		);
        textBuffer.append("Управление:\nУправляйте Бобби таким способом \n");
        // The names come from the device's key mapping.
        textBuffer.append(getKeyName(getKeyCode(Canvas.UP)));
        textBuffer.append(", ");
        textBuffer.append(getKeyName(getKeyCode(Canvas.DOWN)));
        textBuffer.append(", ");
        textBuffer.append(getKeyName(getKeyCode(Canvas.LEFT)));
        textBuffer.append(" и ");
        textBuffer.append(getKeyName(getKeyCode(Canvas.RIGHT)));
        textBuffer.append(".\n");
        textBuffer.append("Нажмите ");
        textBuffer.append(getKeyName(getKeyCode(Canvas.FIRE)));
        textBuffer.append(
           	"Если ваш телефон имеет джойстик, вы можете двигаться как с цифровыми клавишами ( как правило, 2, 8, 4, 6 и 5), так и с помощью джойстика. \n"
		);
        controlsText = textBuffer.toString();

        aboutText =
           	"Bobby Carrot (c) ZGS, www.zgs.example\n\nГрафика: Anna Beispiel\nМузыка и Ефекты: Jon Muster\nПрограмисты: Max Probe\nПеревод на русский язык :\nTranslator (Иван Петров)";

        // Menu and text rows that fit above the soft-key line. With a 208 px screen and a 14 px
        // font, (208 - 20) / 16 = 11, and one less gives 10.
        visibleMenuRows = (screenHeight - 20) / (font.getHeight() + 2);
        visibleMenuRows -= 1;
        loadPercent = 12;

        menuItems = new String[12];
        bobbyFrames = new Image[7];
        conveyorImages = new Image[4];
        levelTiles = new byte[levelRows][levelCols];
        playerName = new char[6];

        // One array serves both modes, so it is sized for the larger level count.
        bestMoves = new int[Math.max(30, 20)];
        bestTimes = new int[Math.max(30, 20)];
        bestNames = new char[Math.max(30, 20)][6];
        topChapters = new byte[10];
        topMoves = new int[10];
        topTimes = new int[10];
        topNames = new char[10][6];

        // For each help page, up to four tile codes are drawn as icons above the text, with -1
        // ending the list. The row order matches helpTexts.
        helpKeys = new byte[][]{{19, 20, -1, -1}, {46, 45, -1, -1}, {44, -1, -1, -1}, {34, 35, -1, -1}, {30, 31, -1, -1}, {40, 41, 42, 43}, {38, 39, -1, -1}, {24, 25, 26, 27}, {28, 29, -1, -1}, {22, 23, -1, -1}};

        helpTexts = new String[]{
			"Морковь: перебегайте морковь, чтобы подобрать её. Вам необходимо собрать всю морковь, чтобы пройти уровень и получить бонусные очки . ",
			"Пасхальное яйцо: нужно перебегать пустые гнезда и Бобби будет заполнять их, начиная с маленьких пасхальных яиц . Вам необходимо заполнить все из них , в противном случае выход не будет включен . Но будьте осторожны, так как вам не будет разрешено вернутся назад эсли вы заполнили пустое гнездо , т.е. назад по этому пути не вернёшся .",
			"Выход: После сбора всей моркови, вам нужно поставить все пасхальные яйца в пустые гнезда , выход будет включен. Приступить, запустив в поперечнике.",
			"Ключ и замок: Для того чтобы пройти заблокированые области, Бобби необходимо иметь ключ , который подходит к цвету замка.",
			"Ловушка: Если вам посчастливилось пройти через ловушку, она будет активирована. После этого вы не должны проходить поле снова ... ",
			"Конвейер пояса: как только коснётесь, Бобби будет двигаться автоматически в сигнале направления . Оно может быть оставлено только за счет сторон или в конце . Обратите внимание, что вы также не можете двигаться в обратном направлении.",
			"Конвейер выключателя: При нажатии, все конвейера будут изменять направление движения . Ничего не случится, если коснутся кнопки, когда она уже была нажата.",
			"Ротари камня: Вы можете ходить через эти камни только от конкретного направления . Вы заметите это, проверяя границы поля. После оставления камня, он станет на 90 градусов по часовой стрелке .",
			"Ротари камня: Вы можете ходить через эти камни только от конкретного направления . Вы заметите это, проверяя границы поля. После оставления камня, он станет на 90 градусов по часовой стрелке .",
			"Поворотные переключатели: Эти красные переключатели повернут все Ротари камней в игровом поле на один шаг (90 градусов). В то же время, все другие красные переключатели в игровом поле будут переключать их статус , в зависимости от предыдущей конфигурации . Бег по неактивным выключателям ничего не вызовет ."
        };

        loadPercent = 16;

        // One try covers every image, so a failed load leaves that image and all later ones null.
        try {
            bobbyFrames[1] = Image.createImage("/bobby_right.png");
            loadPercent = 20;

            bobbyFrames[0] = Image.createImage("/bobby_left.png");
            loadPercent = 24;

            bobbyFrames[2] = Image.createImage("/bobby_up.png");
            loadPercent = 28;

            bobbyFrames[3] = Image.createImage("/bobby_down.png");
            loadPercent = 32;

            blendImage = Image.createImage("/blend.png");
            loadPercent = 36;

            bobbyFrames[4] = Image.createImage("/bobby_idle.png");
            loadPercent = 40;

            bobbyFrames[5] = Image.createImage("/bobby_death.png");
            loadPercent = 44;

            bobbyFrames[6] = Image.createImage("/bobby_fade.png");
            loadPercent = 48;

            conveyorImages[0] = Image.createImage("/tile_conveyor_left.png");
            loadPercent = 52;

            conveyorImages[1] = Image.createImage("/tile_conveyor_right.png");
            loadPercent = 56;

            conveyorImages[2] = Image.createImage("/tile_conveyor_up.png");
            loadPercent = 60;

            conveyorImages[3] = Image.createImage("/tile_conveyor_down.png");
            loadPercent = 64;

            finishImage = Image.createImage("/tile_finish.png");
            loadPercent = 68;

            arrowDownImage = Image.createImage("/arrow_d.png");
            arrowUpImage = Image.createImage("/arrow_u.png");
            arrowLeftImage = Image.createImage("/arrow_l.png");
            arrowRightImage = Image.createImage("/arrow_r.png");

            numbersImage = Image.createImage("/numbers.png");
            loadPercent = 72;

            hudImage = Image.createImage("/hud.png");
            loadPercent = 76;

            tilesetImage = Image.createImage("/tileset.png");
            clearedImage = Image.createImage("/cleared.png");
            loadPercent = 80;

        } catch (Exception e) {
            e.printStackTrace();
            showError("init(): " + e.toString());
        }

        // Full-screen viewport with the border layout, so the cache is one tile wider and taller
        // than the screen's tile count.
        setViewport(screenWidth, screenHeight, true);
        // Example: 16 columns are 256 px, so on a 176 px wide screen the view can scroll 80 px.
        maxViewX = (levelCols << 4) - viewportWidth;
        maxViewY = (levelRows << 4) - viewportHeight;
        loadPercent = 84;

        // The options record is read if it exists; otherwise it is written with the default of
        // sound on.
        if (hasRecordStore("BobbyOptions")) {
            loadOptions();
        } else {
            createOptions();
        }

        loadPercent = 88;
        System.gc();
        loadPercent = 92;
        loadTitleImage();
        loadPercent = 96;
        loadPercent = 100;
        enterGame(true);
    }

    /**
     * Returns early when the title is loaded and no playfield cache exists. Otherwise it drops the
     * cache, end and title pictures, collects garbage, and loads the title again.
     */
    private final void loadTitleImage() {
        if ((cacheImage == null) && (titleImage != null)) {
            return;
        }
        cacheImage = null;
        cacheGraphics = null;
        endImage = null;
        titleImage = null;
        System.gc();
        try {
            titleImage = Image.createImage("/title.png");
        } catch (Exception e) {
            showError("destroyPlayfieldAndCreateTitle(): " + e.toString());
        }
    }

    /**
     * Same pattern as loadTitleImage for the end picture; the early return keeps an end image that
     * is already loaded while no cache exists.
     */
    private final void loadEndImage() {
        if ((cacheImage == null) && (endImage != null)) {
            return;
        }
        cacheImage = null;
        cacheGraphics = null;
        endImage = null;
        titleImage = null;
        System.gc();
        try {
            endImage = Image.createImage("/end.png");
        } catch (Exception e) {
            showError("destroyPlayfieldAndCreateEnd(): " + e.toString());
        }
    }

    /**
     * Returns early when the cache exists and the title is gone; otherwise it frees the title and
     * builds an empty cache. This must run before initLevelState, which draws into cacheGraphics.
     */
    private final void switchToPlayfield() {
        if ((titleImage == null) && (cacheImage != null)) {
            return;
        }
        titleImage = null;
        System.gc();
        try {
            createPlayfieldImage();
        } catch (Exception e) {
            showError("destroyTitleAndCreatePlayfield(): " + e.toString());
        }
    }

    /**
     * Only records flags; the state update methods read them on the next tick. The soft-key codes
     * are checked before game actions, so a soft key never counts as a direction.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == 0) {
            return;
        }
        int gameAction = getGameAction(keyCode);
        if (keyCode == -6) {
            leftSoftPressed = true;
            return;
        }
        if (keyCode == -7) {
            rightSoftPressed = true;
            return;
        }
        if (gameAction == Canvas.UP) {
            upHeld = true;
        } else if (gameAction == Canvas.DOWN) {
            downHeld = true;
        } else if (gameAction == Canvas.LEFT) {
            leftHeld = true;
        } else if (gameAction == Canvas.RIGHT) {
            rightHeld = true;
        } else if (gameAction == Canvas.FIRE) {
            fireHeld = true;
        }
    }

    /**
     * Clears the flags keyPressed set; a flag an update method has already cleared stays cleared.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == 0) {
            return;
        }
        int gameAction = getGameAction(keyCode);
        if (keyCode == -6) {
            leftSoftPressed = false;
            return;
        }
        if (keyCode == -7) {
            rightSoftPressed = false;
            return;
        }
        if (gameAction == Canvas.UP) {
            upHeld = false;
        } else if (gameAction == Canvas.DOWN) {
            downHeld = false;
        } else if (gameAction == Canvas.LEFT) {
            leftHeld = false;
        } else if (gameAction == Canvas.RIGHT) {
            rightHeld = false;
        } else if (gameAction == Canvas.FIRE) {
            fireHeld = false;
        }
    }

    /**
     * screenState values: 0 logo, 1 loading, 2 title, 3 main menu, 4 play, 5 frozen pause view, 6
     * pause menu, 7 level finished, 8 per-level best list, 9 top-10 name entry, 10 top-10 list, 11
     * mode choice, 12 end picture, 13 text page, 14 help. nextTick runs the update for the same
     * values.
     */
    public final void paint(Graphics g) {
        switch (screenState) {
            case 0:
                if (logoImage != null) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 1:
                drawLoading(g);
                break;
            case 2:
                drawTitleScreen(g, true);
                break;
            // The menu is drawn over its background. The clip is reset first so earlier clipped
            // drawing cannot cut the menu off.
            case 3:
                drawTitleScreen(g, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                drawMenu(g, false);
                break;
            case 4:
            // Play and the paused view share their drawing; paintGame adds the paused caption in
            // state 5.
            case 5:
                paintGame(g, true);
                break;
            case 6:
                paintGame(g, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                drawMenu(g, false);
                break;
            case 7:
                drawFinishScreen(g);
                break;
            case 8:
                drawScoresBoard(g);
                break;
            case 9:
                drawNewRecord(g);
                break;
            case 10:
                drawScoreScreen(g);
                break;
            case 11:
                drawTitleScreen(g, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                drawMenu(g, false);
                break;
            case 12:
                drawEndScreen(g);
                break;
            case 13:
                drawTextScreen(g);
                break;
            case 14:
                drawHelp(g);
                break;
        }
    }

    /**
     * With showHud false, which is used under the pause menu, the playfield is covered by the
     * blend pattern so the menu stands on a plain background.
     */
    private final void paintGame(Graphics g, boolean showHud) {
        drawPlayfield(g, viewX, viewY);
        if (showHud) {
            drawBobby(g, viewX, viewY);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (!inputLocked) {
                drawHud(g);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            if (screenState == 5) {
                drawPausedText(g);
            } else if (showLevelTitle) {
                drawLevelTitle(g);
                // The caption is switched off from paint itself, so it disappears on the first
                // repaint after 2.5 s.
                if (System.currentTimeMillis() - startTime > 2500L) {
                    showLevelTitle = false;
                }
            }
            if (showHints) {
                g.drawImage(arrowDownImage, 2, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            fillBackground(g);
        }
    }

    /**
     * Builds the resource name from the mode and a two-digit number: egg mode level 7 gives
     * /egg07.blm and normal level 12 gives /normal12.blm. It then skips a 4-byte header and reads
     * the rows straight into levelTiles.
     */
    private final boolean loadLevelData() {
        try {
            InputStream in = this.getClass().getResourceAsStream(
                (eggMode ? "/egg" : "/normal") +
                (levelNumber < 10 ? ("0" + levelNumber) : ("" + levelNumber)) +
                ".blm"
            );
            DataInputStream dataIn = new DataInputStream(in);
            dataIn.skip(4L);
            for (int row = 0; row < levelRows; row++) {
                dataIn.readFully(levelTiles[row]);
            }
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            showError("loadCurrentLevel(): " + e.toString());
            return false;
        }
    }

    /**
     * Finds the start tile 21 and centres Bobby on it, and counts the mode's target tiles into
     * carrotsLeft, which initLevelState sets to 0 first. If there are several 21 tiles, the last
     * in row order wins.
     */
    private final void scanLevel() {
        for (int row = 0; row < levelRows; row++) {
            for (int col = 0; col < levelCols; col++) {
                byte tile = levelTiles[row][col];
                if (tile == 21) {
                    bobbyCol = col;
                    bobbyRow = row;
                    bobbyPixelX = (bobbyCol << 4) + 8;
                    bobbyPixelY = (bobbyRow << 4) + 8;
                } else if (!eggMode && tile == 19) {
                    carrotsLeft++;
                } else if (eggMode && tile == 45) {
                    carrotsLeft++;
                }
            }
        }
    }

    /**
     * listRecordStores returns null when no stores exist, which counts as absent.
     */
    private final boolean hasRecordStore(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names == null) {
            return false;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Big-endian: 0x01020304 is written as bytes 01, 02, 03, 04.
     */
    private final void writeInt(byte[] array, int offset, int value) {
        int shift = 24;
        for (int i = 0; i < 4; i++) {
            array[offset + i] = (byte)(0xFF & (value >>> shift));
            shift -= 8;
        }
    }

    /**
     * Reverses writeInt. Java bytes are signed, so a negative byte shifted left carries one bits
     * above its lane; masking with 255 shifted to the same lane removes them. Bytes FF 00 00 01
     * give 0xFF000001.
     */
    private final int readInt(byte[] array, int offset) {
        int shift = 24;
        int value = 0;
        int mask = 255;
        for (int i = 0; i < 4; i++) {
            value |= (mask << shift) & (array[offset + i] << shift);
            shift -= 8;
        }
        return value;
    }

    /**
     * Each mode's save is one 12-byte record holding the level, total milliseconds and total
     * moves; normal mode uses record 1 and egg mode record 2. On the first save both records are
     * added in id order, with the other one zeroed, so the ids line up. offset is added to the
     * level; showFinishScreen passes 1 so the save resumes at the next level.
     */
    private final void saveGame(int offset) {
        try {
            byte[] tmp = new byte[12];
            RecordStore rs = RecordStore.openRecordStore("BobbySaveGame", true);
            writeInt(tmp, 0, levelNumber + offset);
            writeInt(tmp, 4, totalTimeMs);
            writeInt(tmp, 8, totalMoves);
            if (rs.getNumRecords() == 0) {
                byte[] empty = new byte[12];
                if (!eggMode) {
                    rs.addRecord(tmp, 0, tmp.length);
                    rs.addRecord(empty, 0, empty.length);
                } else {
                    rs.addRecord(empty, 0, empty.length);
                    rs.addRecord(tmp, 0, tmp.length);
                }
            } else {
                rs.setRecord(eggMode ? 2 : 1, tmp, 0, tmp.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            showError("saveGame(): " + e.toString());
        }
    }

    /**
     * Zeroes the current mode's record; openMainMenu reads a saved level of 0 as no save.
     */
    private final void removeSaveGame() {
        try {
            byte[] blank = new byte[12];
            RecordStore rs = RecordStore.openRecordStore("BobbySaveGame", true);
            rs.setRecord(eggMode ? 2 : 1, blank, 0, blank.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            showError("removeSaveGame(): " + e.toString());
        }
    }

    /**
     * Reads both records so the main menu can offer loading for either mode.
     */
    private final void loadGame() {
        try {
            byte[] tmp = new byte[12];
            RecordStore rs = RecordStore.openRecordStore("BobbySaveGame", true);
            rs.getRecord(1, tmp, 0);
            savedLevelNormal = readInt(tmp, 0);
            savedTimeNormal = readInt(tmp, 4);
            savedMovesNormal = readInt(tmp, 8);
            rs.getRecord(2, tmp, 0);
            savedLevelEgg = readInt(tmp, 0);
            savedTimeEgg = readInt(tmp, 4);
            savedMovesEgg = readInt(tmp, 8);
            rs.closeRecordStore();
            packedTotalTime = packTime(totalTimeMs);
        } catch (Exception e) {
            showError("loadGame(): " + e.toString());
        }
    }

    /**
     * Creates the store with empty tables on first use. Record 1 holds the 6-byte player name, 2
     * and 3 the per-level bests for normal and egg mode (14 bytes per level: time, moves, name),
     * and 4 and 5 the top ten (15 bytes per row: levels completed, time, moves, name). Characters
     * are stored as single bytes, which holds for the ASCII letters, digits and space the name
     * editor produces.
     */
    private final void loadHighScores() {
        try {
            if (!hasRecordStore("BobbyHighScore")) {
                createHighScores();
            }
            RecordStore rs = RecordStore.openRecordStore("BobbyHighScore", true);
            byte[] nameBuf = new byte[6];
            rs.getRecord(1, nameBuf, 0);
            for (int i = 0; i < 6; i++) {
                playerName[i] = (char) nameBuf[i];
            }

            int offset = 0;
            int bestRecord;
            int topRecord;
            int count;
            if (eggMode) {
                bestRecord = 3;
                topRecord = 5;
                count = 20;
            } else {
                bestRecord = 2;
                topRecord = 4;
                count = 30;
            }
            byte[] bestBuf = new byte[14 * count];
            rs.getRecord(bestRecord, bestBuf, 0);
            for (int row = 0; row < count; row++) {
                bestTimes[row] = readInt(bestBuf, offset);
                bestMoves[row] = readInt(bestBuf, offset + 4);
                for (int k = 0; k < 6; k++) {
                    bestNames[row][k] = (char) bestBuf[offset + 4 + 4 + k];
                }
                offset += 14;
            }

            offset = 0;
            byte[] topBuf = new byte[150];
            rs.getRecord(topRecord, topBuf, 0);
            for (int row = 0; row < 10; row++) {
                topChapters[row] = topBuf[offset];
                topTimes[row] = readInt(topBuf, offset + 1);
                topMoves[row] = readInt(topBuf, offset + 1 + 4);
                for (int k = 0; k < 6; k++) {
                    topNames[row][k] = (char) topBuf[offset + 1 + 4 + 4 + k];
                }
                offset += 15;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            showError("loadHighScore(): " + e.toString());
        }
    }

    /**
     * Writes back the name and the current mode's per-level bests and top ten, in the layout
     * loadHighScores reads. The store must already exist.
     */
    private final void saveHighScores() {
        try {
            RecordStore rs = RecordStore.openRecordStore("BobbyHighScore", false);
            byte[] nameBuf = new byte[6];
            for (int i = 0; i < 6; i++) {
                nameBuf[i] = (byte) playerName[i];
            }
            rs.setRecord(1, nameBuf, 0, 6);

            int offset = 0;
            int bestRecord;
            int topRecord;
            int count;
            if (eggMode) {
                bestRecord = 3;
                topRecord = 5;
                count = 20;
            } else {
                bestRecord = 2;
                topRecord = 4;
                count = 30;
            }
            byte[] bestBuf = new byte[14 * count];
            for (int row = 0; row < count; row++) {
                writeInt(bestBuf, offset, bestTimes[row]);
                writeInt(bestBuf, offset + 4, bestMoves[row]);
                for (int k = 0; k < 6; k++) {
                    bestBuf[offset + 4 + 4 + k] = (byte) bestNames[row][k];
                }
                offset += 14;
            }
            rs.setRecord(bestRecord, bestBuf, 0, bestBuf.length);

            offset = 0;
            byte[] topBuf = new byte[150];
            for (int row = 0; row < 10; row++) {
                topBuf[offset] = topChapters[row];
                writeInt(topBuf, offset + 1, topTimes[row]);
                writeInt(topBuf, offset + 1 + 4, topMoves[row]);
                for (int k = 0; k < 6; k++) {
                    topBuf[offset + 1 + 4 + 4 + k] = (byte) topNames[row][k];
                }
                offset += 15;
            }
            rs.setRecord(topRecord, topBuf, 0, topBuf.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            showError("saveHighScore(): " + e.toString());
        }
    }

    /**
     * Adds the five records in id order with an all-'A' name and zeroed scores. The same zeroed
     * buffer supplies 300 bytes for the 30 normal levels and 200 for the 20 egg levels.
     */
    private final void createHighScores() {
        try {
            RecordStore rs = RecordStore.openRecordStore("BobbyHighScore", true);
            byte[] nameBuf = new byte[6];
            nameBuf[0] = nameBuf[1] = nameBuf[2] = nameBuf[3] = nameBuf[4] = nameBuf[5] = 65;
            rs.addRecord(nameBuf, 0, 6);

            int offset = 0;
            int count = Math.max(30, 20);
            byte[] scoreBuf = new byte[14 * count];
            int emptyTime = 0;
            int emptyMove = 0;
            for (int row = 0; row < count; row++) {
                writeInt(scoreBuf, offset, emptyTime);
                writeInt(scoreBuf, offset + 4, emptyMove);
                System.arraycopy(nameBuf, 0, scoreBuf, offset + 4 + 4, 6);
                offset += 14;
            }
            rs.addRecord(scoreBuf, 0, 300);
            rs.addRecord(scoreBuf, 0, 200);

            offset = 0;
            byte[] topBuf = new byte[150];
            for (int row = 0; row < 10; row++) {
                topBuf[offset] = 0;
                writeInt(topBuf, offset + 1, emptyTime);
                writeInt(topBuf, offset + 5, emptyMove);
                System.arraycopy(nameBuf, 0, topBuf, offset + 1 + 4 + 4, 6);
                offset += 15;
            }
            rs.addRecord(topBuf, 0, topBuf.length);
            rs.addRecord(topBuf, 0, topBuf.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            showError("createHighScore(): " + e.toString());
        }
    }

    /**
     * One byte in record 1, set to 1 for sound on; saveOptions and loadOptions use the same
     * layout.
     */
    private final void createOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("BobbyOptions", true);
            byte[] flag = new byte[1];
            flag[0] = soundOn ? (byte)1 : (byte)0;
            rs.addRecord(flag, 0, 1);
            rs.closeRecordStore();
        } catch (Exception e) {
            showError("createOptions(): " + e.toString());
        }
    }

    private final void saveOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("BobbyOptions", false);
            byte[] flag = new byte[1];
            flag[0] = soundOn ? (byte)1 : (byte)0;
            rs.setRecord(1, flag, 0, 1);
            rs.closeRecordStore();
        } catch (Exception e) {
            showError("saveOptions(): " + e.toString());
        }
    }

    private final void loadOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("BobbyOptions", false);
            byte[] flag = new byte[1];
            rs.getRecord(1, flag, 0);
            if (flag[0] == 1) {
                soundOn = true;
            } else {
                soundOn = false;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            showError("loadOptions(): " + e.toString());
        }
    }

    /**
     * Resets the run totals and starts at level 1.
     */
    private final void newGame() {
        levelNumber = 1;
        totalTimeMs = 0;
        totalMoves = 0;
        initLevelState();
    }

    /**
     * The order matters. The grid must be loaded before scanLevel places Bobby, and clampView
     * needs his position. The cache is cleared before refreshTiles because refreshTile skips slots
     * whose stored code already matches, which after a level change could leave old pictures
     * showing.
     */
    private final void initLevelState() {
        levelMoves = 0;
        carrotsLeft = 0;
        inputLocked = false;
        freeCam = false;
        loadLevelData();
        scanLevel();
        clampView();
        System.gc();

        // Bobby starts in the fade state running backwards from frame 9, and updateAnimation ends
        // that by facing him down. fadeTimer 16 with nextAction -1 first holds the level still for
        // 16 ticks.
        bobbyState = 6;
        animForward = false;
        animSkip = false;
        animFrame = 9;
        moveRemaining = 0;
        turnPending = false;
        eggPending = false;
        idleTimer = 0;
        fadeTimer = 16;
        nextAction = -1;

        keyCountA = 0;
        keyCountB = 0;
        keyCountC = 0;
        pendingTrapCol = -1;
        rotatorCol = -1;
        pendingEggCol = -1;

        // Starts at 3 so the first advanceBlink wraps it to 0.
        conveyorPhase = 3;
        exitPhase = 0;
        blinkPhase = false;

        clearTileCache();
        refreshTiles(viewX, viewY);

        // The clock starts last, after loading and drawing are done.
        elapsedMs = 0L;
        startTime = System.currentTimeMillis();
        showHints = true;
        showLevelTitle = true;
    }

    /**
     * One tick of active play. A fade freezes play until it ends. Otherwise a step may start, the
     * animation advances, the step moves one pixel and the view follows, then the free camera and
     * tile animation run and newly exposed cache cells are drawn.
     */
    private final void updateGame() {
        // The fade follows the start of a level (16 ticks from initLevelState) and death (32 from
        // updateAnimation). Pause-menu restart and exit also end this way.
        if (fadeTimer > 0) {
            advanceBlink();
            fadeTimer--;
            if (fadeTimer == 0) {
                switch (nextAction) {
                    case 0:
                        initLevelState();
                        break;
                    case 1:
                        checkHighScore();
                        break;
                    default:
                        break;
                }
            }
            return;
        }

        int prevViewX = viewX;
        int prevViewY = viewY;

        // The pause soft key is honoured only while hints show, so it is ignored during the death
        // and exit sequences.
        if (showHints && leftSoftPressed) {
            leftSoftPressed = false;
            pauseGame();
            return;
        }

        // A new step starts only when Bobby is walking or idle and the previous step is done.
        // animFrame 3 starts the walk cycle mid-stride.
        if ((bobbyState <= 4) && (moveRemaining == 0) && tryAutoMove()) {
            eggPending = true;
            animFrame = 3;
        }
        updateAnimation();

        if (moveRemaining != 0) {
            // The entered tile takes effect when 8 of the 16 pixels remain, as Bobby crosses the
            // cell boundary; eggPending makes this happen once per step.
            if (eggPending && (moveRemaining == 8)) {
                eggPending = false;
                useTile();
            }
            idleTimer = 0;
            advanceMove(false);
            clampView();
        } else if (bobbyState < 4) {
            idleTimer++;
            if (idleTimer >= 160) {
                bobbyState = 4;
                animFrame = 0;
                animForward = true;
            }
        }

        updateFreeCam();
        advanceBlink();

        // Only the edge cells of the new view can be missing from the cache, so refreshTilesWithin
        // is enough. The edges of a 16 by 16 grid hold far fewer than 999 cells.
        if (viewX != prevViewX || viewY != prevViewY) {
            refreshTilesWithin(viewX, viewY, 999);
        }
    }

    /**
     * Centres the view on Bobby's pixel and clamps it to 0..maxViewX and 0..maxViewY. Example:
     * Bobby at x 24 with a 176 px viewport gives 24 - 88 = -64, which is clamped to 0. In free
     * camera the view is left alone.
     */
    private final void clampView() {
        if (!freeCam) {
            viewX = bobbyPixelX - (viewportWidth >> 1);
            viewY = bobbyPixelY - (viewportHeight >> 1);
            if (viewX < 0) {
                viewX = 0;
            } else if (viewX > maxViewX) {
                viewX = maxViewX;
            }
            if (viewY < 0) {
                viewY = 0;
            } else if (viewY > maxViewY) {
                viewY = maxViewY;
            }
        }
    }

    /**
     * Prints value right-aligned with leading zeros, one 5 px glyph every 6 px. For 47 with 2
     * digits, 7 is drawn at x + 6 and 4 at x. Digits beyond the count are dropped, so 123 in 2
     * digits shows 23.
     */
    private final void drawNumber(Graphics g, int x, int y, int value, int digits) {
        int divisor = 10;
        int place = 1;
        x += 6 * (digits - 1);
        for (int i = 0; i < digits; i++) {
            g.setClip(x, y, 5, 8);
            // (value % divisor) / place extracts one digit, and the strip is shifted left by digit
            // * 5 so that digit lands inside the 5x8 clip.
            g.drawImage(numbersImage, x - ((value % divisor) / place) * 5, y, Graphics.TOP | Graphics.LEFT);
            x -= 6;
            place = divisor;
            divisor *= 10;
        }
    }

    /**
     * Icons are cut from hudImage by offset: 23 px at 0 (normal-mode counter), 17 px at 23
     * (egg-mode counter), 21 px at 40 (free camera), then three 11 px icons for keyCountA/B/C,
     * laid out right to left 13 px apart.
     */
    private final void drawHud(Graphics g) {
        // In play the clock runs live; when paused, elapsedMs already holds the banked time.
        long time;
        if (screenState == 4) {
            time = (System.currentTimeMillis() - startTime) + elapsedMs;
        } else {
            time = elapsedMs;
        }
        int minutes = (int) time / 60000;
        time %= 60000L;
        drawNumber(g, 2, 2, minutes, 2);
        int seconds = (int) time / 1000;
        drawNumber(g, 20, 2, seconds, 2);
        // In play the separator glyph blinks, showing on even seconds only; otherwise it stays on.
        if (screenState != 4 || seconds % 2 == 0) {
            g.setClip(14, 2, 5, 8);
            g.drawImage(numbersImage, -36, 2, Graphics.TOP | Graphics.LEFT);
        }
        int x;
        if (!eggMode) {
            x = screenWidth - 23 - 2;
            g.setClip(x, 2, 23, 22);
            g.drawImage(hudImage, x, 2, Graphics.TOP | Graphics.LEFT);
        } else {
            x = screenWidth - 17 - 2;
            g.setClip(x, 2, 17, 22);
            g.drawImage(hudImage, x - 23, 2, Graphics.TOP | Graphics.LEFT);
        }
        // The target counter sits 14 px left of the counter icon.
        x -= 14;
        drawNumber(g, x, 2 + 8, carrotsLeft, 2);
        if (freeCam) {
            x = (screenWidth - 21) >> 1;
            g.setClip(x, 2, 21, 19);
            g.drawImage(hudImage, x - 23 - 17, 2, Graphics.TOP | Graphics.LEFT);
        }
        // Key icons fill a second row from the right; an icon appears only while its count is
        // above zero.
        x = screenWidth - 11 - 2;
        int y = 2 + 24;
        if (keyCountA > 0) {
            g.setClip(x, y, 11, 18);
            g.drawImage(hudImage, x - 23 - 17 - 21, y, Graphics.TOP | Graphics.LEFT);
            x -= 13;
        }
        if (keyCountB > 0) {
            g.setClip(x, y, 11, 18);
            g.drawImage(hudImage, x - 23 - 17 - 21 - 11, y, Graphics.TOP | Graphics.LEFT);
            x -= 13;
        }
        if (keyCountC > 0) {
            g.setClip(x, y, 11, 18);
            g.drawImage(hudImage, x - 23 - 17 - 21 - 11 - 11, y, Graphics.TOP | Graphics.LEFT);
            x -= 13;
        }
    }

    /**
     * Packs minutes, seconds and hundredths into one int. 83456 ms gives 1 min, 23 s and 45
     * hundredths, so the result is (1 << 16) | (23 << 8) | 45. Each field stays below its lane
     * limit, so comparing packed values as ints orders the times; the score checks depend on this.
     * Milliseconds below one hundredth are dropped.
     */
    private final int packTime(int ms) {
        int minutes = ms / 60000;
        ms %= 60000;
        int seconds = ms / 1000;
        ms %= 1000;
        int hundredths = ms / 10;
        return (minutes << 16) | (seconds << 8) | hundredths;
    }

    /**
     * Walking, idle and fade frames are 18x25, cut from the strip at animFrame * 18 (written as <<
     * 4 plus << 1) and placed 9 px left of and 17 px above the centre point. Death frames are
     * 22x27, cut at animFrame * 22 and placed 11 left and 19 above.
     */
    private final void drawBobby(Graphics g, int x, int y) {
        if (bobbyState != 5) {
            int dx = bobbyPixelX - 9 - x;
            int dy = bobbyPixelY - 17 - y;
            g.setClip(dx, dy, 18, 25);
            g.drawImage(bobbyFrames[bobbyState], dx - ((animFrame << 4) + (animFrame << 1)), dy, Graphics.TOP | Graphics.LEFT);
        } else {
            int dx = bobbyPixelX - 11 - x;
            int dy = bobbyPixelY - 19 - y;
            g.setClip(dx, dy, 22, 27);
            g.drawImage(bobbyFrames[bobbyState], dx - ((animFrame << 4) + (animFrame << 3) - (animFrame << 1)), dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Runs once per step at its midpoint, when bobbyCol and bobbyRow already name the entered
     * cell. It first finishes the cell being left, using whichever marker is set; each marker is
     * cleared when applied, and at most one is set per step. Then it applies the entered tile.
     */
    private final void useTile() {
        byte tile = levelTiles[bobbyRow][bobbyCol];
        // Leaving a nest counts it. The cell becomes 46, which canMove refuses, so a filled nest
        // cannot be crossed again.
        if (pendingEggCol != -1) {
            if (soundOn) {
                playSound(carrotSound);
            }
            carrotsLeft--;
            levelTiles[pendingEggRow][pendingEggCol] = 46;
            refreshTiles(viewX, viewY);
            pendingEggCol = -1;
        } else if (pendingTrapCol != -1) {
            // A used trap turns into 31, and stepping on 31 kills Bobby (see the 31 branch
            // below).
            levelTiles[pendingTrapRow][pendingTrapCol] = 31;
            refreshTiles(viewX, viewY);
            pendingTrapCol = -1;
        } else if (rotatorCol != -1) {
            // Leaving a rotator turns it one step, by the same rule rotateAllTiles uses.
            byte rotated = rotateTileCode(levelTiles[rotatorRow][rotatorCol]);
            levelTiles[rotatorRow][rotatorCol] = rotated;
            refreshTiles(viewX, viewY);
            rotatorCol = -1;
        }
        // The chain below handles the entered tile, and only one branch runs.
        if (tile == 22) {
            rotateAllTiles();
        } else if (tile == 38) {
            mirrorAllTiles();
        } else if (tile >= 32 && tile <= 37) {
            useKeyOrLock(tile);
        } else if (tile == 19) {
            if (soundOn) {
                playSound(carrotSound);
            }
            carrotsLeft--;
            levelTiles[bobbyRow][bobbyCol] = 20;
            refreshTiles(viewX, viewY);
        } else if (tile == 45) {
            pendingEggCol = bobbyCol;
            pendingEggRow = bobbyRow;
        } else if (tile == 30) {
            pendingTrapCol = bobbyCol;
            pendingTrapRow = bobbyRow;
        } else if (tile >= 24 && tile <= 29) {
            rotatorCol = bobbyCol;
            rotatorRow = bobbyRow;
        } else if (tile == 31) {
            showHints = false;
            moveRemaining = 0;
            bobbyState = 5;
            nextAction = 0;
            animFrame = -1;
            if (soundOn) {
                playSound(deathSound);
            }
        } else if ((carrotsLeft == 0) && (tile == 44)) {
            showHints = false;
            int levelTime = (int)((System.currentTimeMillis() - startTime) + elapsedMs);
            lastLevelTime = packTime(levelTime);
            totalTimeMs += levelTime;
            packedTotalTime = packTime(totalTimeMs);
            totalMoves += levelMoves;
            finishedLevel = true;
            inputLocked = true;
            savedBobbyState = bobbyState;
            bobbyState = 6;
            animFrame = -1;
            animForward = true;
        }
    }

    /**
     * Applied to every cell, then the visible cells are redrawn; codes that rotateTileCode does
     * not handle stay unchanged.
     */
    private final void rotateAllTiles() {
        for (int row = 0; row < levelRows; row++) {
            for (int col = 0; col < levelCols; col++) {
                levelTiles[row][col] = rotateTileCode(levelTiles[row][col]);
            }
        }
        refreshTiles(viewX, viewY);
    }

    /**
     * 22 and 23 swap, 28 and 29 swap, and 24 to 27 advance by one with 27 wrapping to 24; other
     * codes come back unchanged. rotateAllTiles applies this to the whole level and useTile to a
     * single cell.
     */
    private final byte rotateTileCode(byte tile) {
        if (tile == 23) {
            return 22;
        }
        if (tile == 22) {
            return 23;
        }
        if (tile == 28) {
            return 29;
        }
        if (tile == 29) {
            return 28;
        }
        if (tile >= 24 && tile <= 27) {
            byte rotated = (byte)(tile + 1);
            if (rotated > 27) {
                rotated = 24;
            }
            return rotated;
        }
        return tile;
    }

    /**
     * Swaps 38 with 39 and each conveyor code with its opposite (40 with 41, 42 with 43), so every
     * conveyor reverses. tryAutoMove moves Bobby left on 40, right on 41, up on 42 and down on 43.
     */
    private final void mirrorAllTiles() {
        for (int row = 0; row < levelRows; row++) {
            for (int col = 0; col < levelCols; col++) {
                byte tile = levelTiles[row][col];
                if (tile == 39) {
                    levelTiles[row][col] = 38;
                } else if (tile == 38) {
                    levelTiles[row][col] = 39;
                } else if (tile == 40) {
                    levelTiles[row][col] = 41;
                } else if (tile == 41) {
                    levelTiles[row][col] = 40;
                } else if (tile == 42) {
                    levelTiles[row][col] = 43;
                } else if (tile == 43) {
                    levelTiles[row][col] = 42;
                }
            }
        }
        refreshTiles(viewX, viewY);
    }

    /**
     * 32/34/36 add one to keyCountA/B/C; 33/35/37 take one and play the lock sound. Either way
     * the cell becomes 18, so each pickup or lock acts once.
     */
    private final void useKeyOrLock(byte tile) {
        boolean consume = false;
        if (tile == 32) {
            keyCountA++;
        } else if (tile == 34) {
            keyCountB++;
        } else if (tile == 36) {
            keyCountC++;
        } else if (tile == 33) {
            keyCountA--;
            consume = true;
        } else if (tile == 35) {
            keyCountB--;
            consume = true;
        } else if (tile == 37) {
            keyCountC--;
            consume = true;
        }
        if (consume && soundOn) {
            playSound(lockSound);
        }
        levelTiles[bobbyRow][bobbyCol] = 18;
        refreshTiles(viewX, viewY);
    }

    /**
     * Tests whether Bobby may step by (dx, dy) from his cell. The target index is not
     * range-checked, so the cell must lie inside levelTiles. Codes below 18 always block; from 18
     * up, the rules below run in turn and any failing one refuses the step.
     */
    private final boolean canMove(int dx, int dy) {
        boolean allowed = true;
        byte tile = levelTiles[bobbyRow + dy][bobbyCol + dx];
        if (tile >= 18) {
            byte current = levelTiles[bobbyRow][bobbyCol];
            // Entering rotator tiles: 28 only horizontally, 29 only vertically, and 24 to 27 each
            // from two directions; for example, 24 only while moving left or up.
            if (tile == 28) {
                allowed = dx != 0;
            } else if (tile == 29) {
                allowed = dy != 0;
            } else if (tile == 24) {
                allowed = (dx == -1) || (dy == -1);
            } else if (tile == 25) {
                allowed = (dx == 1) || (dy == -1);
            } else if (tile == 26) {
                allowed = (dx == 1) || (dy == 1);
            } else if (tile == 27) {
                allowed = (dx == -1) || (dy == 1);
            }
            if (!allowed) {
                return false;
            }
            // Leaving the current cell if it is a rotator: 28 and 29 follow their entry rule, and
            // 24 to 27 allow only the two directions opposite their entry rule; for example, 24
            // only right or down.
            if (current == 28) {
                allowed = dx != 0;
            } else if (current == 29) {
                allowed = dy != 0;
            } else if (current == 24) {
                allowed = (dx == 1) || (dy == 1);
            } else if (current == 25) {
                allowed = (dx == -1) || (dy == 1);
            } else if (current == 26) {
                allowed = (dx == -1) || (dy == -1);
            } else if (current == 27) {
                allowed = (dx == 1) || (dy == -1);
            }
            if (!allowed) {
                return false;
            }
            // A conveyor cannot be entered against its flow: moving right onto 40, left onto 41,
            // down onto 42 or up onto 43 is refused.
            if (tile == 40) {
                allowed = dx != 1;
            } else if (tile == 41) {
                allowed = dx != -1;
            } else if (tile == 42) {
                allowed = dy != 1;
            } else if (tile == 43) {
                allowed = dy != -1;
            }
            if (!allowed) {
                return false;
            }
            // 32/34/36 add to keyCountA/B/C when picked up and 33/35/37 each use one up
            // (useKeyOrLock).
            if (tile == 33) {
                allowed = keyCountA > 0;
            } else if (tile == 35) {
                allowed = keyCountB > 0;
            }
            if (tile == 37) {
                allowed = keyCountC > 0;
            }
            if (!allowed) {
                return false;
            }
            // A filled nest always blocks.
            if (tile == 46) {
                allowed = false;
            }
            return allowed;
        }
        return false;
    }

    /**
     * In free camera, one held arrow scrolls the view 4 px per tick, with left taking priority,
     * then right, up and down, and the same clamps as clampView. Fire toggles the mode and is
     * consumed; leaving free camera snaps the view back to Bobby and redraws the cache.
     */
    private final void updateFreeCam() {
        if (freeCam) {
            int oldViewX = viewX;
            int oldViewY = viewY;
            int step = 4;
            if (leftHeld) {
                viewX -= step;
            } else if (rightHeld) {
                viewX += step;
            } else if (upHeld) {
                viewY -= step;
            } else if (downHeld) {
                viewY += step;
            }
            if (viewX < 0) {
                viewX = 0;
            } else if (viewX > maxViewX) {
                viewX = maxViewX;
            }
            if (viewY < 0) {
                viewY = 0;
            } else if (viewY > maxViewY) {
                viewY = maxViewY;
            }
            if (oldViewX != viewX || oldViewY != viewY) {
                refreshTiles(viewX, viewY);
            }
        }
        if (fireHeld) {
            fireHeld = false;
            freeCam = !freeCam;
            if (!freeCam) {
                clampView();
                refreshTiles(viewX, viewY);
            }
        }
    }

    /**
     * Starts the next step if one is due, conveyors first: on a conveyor whose flow is open, Bobby
     * is carried one cell. He may turn off sideways by holding a perpendicular open direction, but
     * only when the previous check also carried him, which is never the case on the first conveyor
     * cell. Turning clears turnPending and falls through to the manual step below. Manual steps
     * are refused in free camera. Returns true with moveRemaining 16 when a step starts.
     */
    private final boolean tryAutoMove() {
        byte tile = levelTiles[bobbyRow][bobbyCol];
        // turned is the previous check's carry flag; turnPending is set now and cleared below
        // unless a carry happens.
        boolean turned = turnPending;
        turnPending = true;
        if ((tile == 40) && canMove(-1, 0)) {
            if (turned && upHeld && canMove(0, -1)) {
                turnPending = false;
            } else if (turned && downHeld && canMove(0, 1)) {
                turnPending = false;
            } else {
                bobbyCol--;
                bobbyState = 0;
            }
        } else if ((tile == 41) && canMove(1, 0)) {
            if (turned && upHeld && canMove(0, -1)) {
                turnPending = false;
            } else if (turned && downHeld && canMove(0, 1)) {
                turnPending = false;
            } else {
                bobbyCol++;
                bobbyState = 1;
            }
        } else if ((tile == 42) && canMove(0, -1)) {
            if (turned && leftHeld && canMove(-1, 0)) {
                turnPending = false;
            } else if (turned && rightHeld && canMove(1, 0)) {
                turnPending = false;
            } else {
                bobbyRow--;
                bobbyState = 2;
            }
        } else if ((tile == 43) && canMove(0, 1)) {
            if (turned && leftHeld && canMove(-1, 0)) {
                turnPending = false;
            } else if (turned && rightHeld && canMove(1, 0)) {
                turnPending = false;
            } else {
                bobbyRow++;
                bobbyState = 3;
            }
        } else {
            turnPending = false;
        }
        if (turnPending) {
            moveRemaining = 16;
            return true;
        }
        if (!freeCam) {
            if (leftHeld) {
                if (canMove(-1, 0)) {
                    // A step in the direction Bobby already faces is not counted, so a straight
                    // run of cells costs one move; a step from idle (state 4) always counts.
                    if (bobbyState != 0) {
                        levelMoves++;
                    }
                    bobbyCol--;
                    bobbyState = 0;
                    moveRemaining = 16;
                    return true;
                }
            } else if (rightHeld) {
                if (canMove(1, 0)) {
                    if (bobbyState != 1) {
                        levelMoves++;
                    }
                    bobbyCol++;
                    bobbyState = 1;
                    moveRemaining = 16;
                    return true;
                }
            } else if (upHeld) {
                if (canMove(0, -1)) {
                    if (bobbyState != 2) {
                        levelMoves++;
                    }
                    bobbyRow--;
                    bobbyState = 2;
                    moveRemaining = 16;
                    return true;
                }
            } else if (downHeld) {
                if (canMove(0, 1)) {
                    if (bobbyState != 3) {
                        levelMoves++;
                    }
                    bobbyRow++;
                    bobbyState = 3;
                    moveRemaining = 16;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves Bobby's pixel by 1, or by 2 when fast, in his direction and lowers moveRemaining by
     * the same amount. In state 6 the saved direction is used so the exit step finishes; in states
     * 4 and 5 only moveRemaining changes.
     */
    private final void advanceMove(boolean fast) {
        int dir = bobbyState;
        int speed = fast ? 2 : 1;
        moveRemaining -= speed;
        if (bobbyState == 6) {
            dir = savedBobbyState;
        }
        switch (dir) {
            case 0:
                bobbyPixelX -= speed;
                break;
            case 1:
                bobbyPixelX += speed;
                break;
            case 2:
                bobbyPixelY -= speed;
                break;
            case 3:
                bobbyPixelY += speed;
                break;
            default:
                break;
        }
    }

    /**
     * Does its work on every other call, halving the rate. Walking cycles eight frames, but only
     * while moving and not carried by a conveyor, so conveyor rides slide in place. Idle
     * ping-pongs between frames 0 and 2. Death runs frames 0 to 7, then holds 7 while arming a
     * 32-tick fade. The fade counts up to frame 9 and opens the finish screen when leaving, or
     * counts down and ends facing down at frame 3 when appearing.
     */
    private final void updateAnimation() {
        if (!animSkip) {
            switch (bobbyState) {
                case 0:
                case 1:
                case 2:
                case 3:
                    if (moveRemaining != 0 && !turnPending) {
                        animFrame = (animFrame + 1) & 7;
                    }
                    break;
                case 4:
                    if (animForward) {
                        animFrame++;
                        if (animFrame >= 3) {
                            animFrame = 1;
                            animForward = false;
                        }
                    } else {
                        animFrame--;
                        if (animFrame < 0) {
                            animFrame = 1;
                            animForward = true;
                        }
                    }
                    break;
                case 5:
                    animFrame++;
                    if (animFrame >= 8) {
                        animFrame = 7;
                        fadeTimer = 32;
                    }
                    break;
                case 6:
                    if (animForward) {
                        animFrame++;
                        if (animFrame >= 9) {
                            showFinishScreen();
                        }
                    } else {
                        animFrame--;
                        if (animFrame < 0) {
                            bobbyState = 3;
                            animFrame = 3;
                        }
                    }
                    break;
                default:
                    break;
            }
            animSkip = true;
        } else {
            animSkip = false;
        }
    }

    /**
     * Every other call steps conveyorPhase and redraws cached conveyor tiles; exit tiles animate
     * the same way, but only once carrotsLeft is 0. refreshTileType is needed because the codes
     * themselves do not change, so refreshTile would skip them.
     */
    private final void advanceBlink() {
        if (!blinkPhase) {
            conveyorPhase = (conveyorPhase + 1) & 3;
            refreshTileType((byte)42);
            refreshTileType((byte)43);
            refreshTileType((byte)41);
            refreshTileType((byte)40);
            if (carrotsLeft == 0) {
                exitPhase = (exitPhase + 1) & 3;
                refreshTileType((byte)44);
            }
            blinkPhase = true;
        } else {
            blinkPhase = false;
        }
    }

    /**
     * Draws one 16x16 tile into the cache at (x, y). The tileset has eight tiles per row, so tile
     * 19 is row 2, column 3, and the sheet is shifted by (-48, -32) under the clip.
     */
    private final void drawTile(byte tile, int x, int y) {
        cacheGraphics.setClip(x, y, 16, 16);
        // Exit tiles use the animated strip only when all targets are done; otherwise they use
        // their tileset picture.
        if (tile == 44 && carrotsLeft == 0) {
            int offset = exitPhase << 4;
            cacheGraphics.drawImage(finishImage, x - offset, y, Graphics.TOP | Graphics.LEFT);
        } else if (tile >= 40 && tile <= 43) {
            int offset = conveyorPhase << 4;
            cacheGraphics.drawImage(conveyorImages[tile - 40], x - offset, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int row = tile >> 3;
            cacheGraphics.drawImage(tilesetImage, x - (((tile - (row << 3)) << 4)), y - (row << 4), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Rounds the viewport up to whole tiles: 176 px gives (176 + 15) >> 4 = 11 columns. It then
     * adds one spare tile with a border or three without, so 12 columns make a 192 px cache.
     */
    private final void setViewport(int width, int height, boolean border) {
        viewportWidth = width;
        viewportHeight = height;
        tileBorder = border;
        visibleCols = (width + 16 - 1) >> 4;
        visibleRows = (height + 16 - 1) >> 4;
        int extra;
        if (!tileBorder) {
            extra = 3;
        } else {
            extra = 1;
        }
        cacheCols = visibleCols + extra;
        cacheRows = visibleRows + extra;
        cacheWidth = cacheCols << 4;
        cacheHeight = cacheRows << 4;
    }

    /**
     * Allocates the cache image and marks every slot -1 so the first refresh draws them all.
     */
    private final void createPlayfieldImage() {
        cacheImage = Image.createImage(cacheWidth, cacheHeight);
        cacheGraphics = cacheImage.getGraphics();
        cachedTiles = new byte[cacheRows][cacheCols];
        for (int row = 0; row < cacheRows; row++) {
            for (int col = 0; col < cacheCols; col++) {
                cachedTiles[row][col] = -1;
            }
        }
    }

    /**
     * Needed on each level load because refreshTile only redraws slots whose stored code differs.
     */
    private final void clearTileCache() {
        for (int row = 0; row < cacheRows; row++) {
            for (int col = 0; col < cacheCols; col++) {
                cachedTiles[row][col] = -1;
            }
        }
    }

    /**
     * Redraws, where changed, every level cell in view into its ring slot at (col mod cacheCols,
     * row mod cacheRows). With the border layout the range is visibleCols + 1 cells wide, exactly
     * cacheCols; without it the range starts one cell earlier. The range is clipped to the grid.
     * Example: viewX 40 gives startCol 2, endCol 13 and first slot column 2.
     */
    private final void refreshTiles(int viewX, int viewY) {
        int border;
        if (!tileBorder) {
            border = 1;
        } else {
            border = 0;
        }
        int startCol = (viewX >> 4) - border;
        int startRow = (viewY >> 4) - border;
        int endCol = startCol + visibleCols + border;
        int endRow = startRow + visibleRows + border;
        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol >= levelCols) {
            endCol = levelCols - 1;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endRow >= levelRows) {
            endRow = levelRows - 1;
        }
        // Slot indexes wrap, so scrolling reuses the slots that left the view.
        int cacheX = startCol % cacheCols;
        int cacheY = startRow % cacheRows;
        for (int row = startRow; row <= endRow; row++) {
            int cacheXX = cacheX;
            for (int col = startCol; col <= endCol; col++) {
                refreshTile(col, row, cacheXX, cacheY);
                cacheXX++;
                if (cacheXX >= cacheCols) {
                    cacheXX = 0;
                }
            }
            cacheY++;
            if (cacheY >= cacheRows) {
                cacheY = 0;
            }
        }
    }

    /**
     * Like refreshTiles, but visits only the first and last row and column of the range, where a
     * scroll of a few pixels exposes new cells. Edge lines outside the grid are skipped. It stops
     * once maxUpdates tiles have actually been drawn, since refreshTile returns 1 only on a
     * redraw.
     */
    private final void refreshTilesWithin(int viewX, int viewY, int maxUpdates) {
        int border;
        if (!tileBorder) {
            border = 1;
        } else {
            border = 0;
        }
        int startCol = (viewX >> 4) - border;
        int startRow = (viewY >> 4) - border;
        int endCol = startCol + visibleCols + border;
        int endRow = startRow + visibleRows + border;
        int startCol2 = (startCol >= 0) ? startCol : 0;
        int endCol2 = (endCol < levelCols) ? endCol : (levelCols - 1);
        int cacheY1 = startRow % cacheRows;
        int cacheY2 = endRow % cacheRows;
        int cacheX = startCol2 % cacheCols;
        int updates = 0;
        for (int col = startCol2; col <= endCol2; col++) {
            if (startRow >= 0) {
                updates += refreshTile(col, startRow, cacheX, cacheY1);
            }
            if (updates >= maxUpdates) {
                return;
            }
            if (endRow < levelRows) {
                updates += refreshTile(col, endRow, cacheX, cacheY2);
            }
            if (updates >= maxUpdates) {
                return;
            }
            cacheX++;
            if (cacheX >= cacheCols) {
                cacheX = 0;
            }
        }
        if (updates >= maxUpdates) {
            return;
        }
        int startRow2 = (startRow >= 0) ? startRow : 0;
        int endRow2 = (endRow < levelRows) ? endRow : (levelRows - 1);
        int cacheX1 = startCol % cacheCols;
        int cacheX2 = endCol % cacheCols;
        int cacheY = startRow2 % cacheRows;
        for (int row = startRow2; row <= endRow2; row++) {
            if (startCol >= 0) {
                updates += refreshTile(startCol, row, cacheX1, cacheY);
            }
            if (updates >= maxUpdates) {
                return;
            }
            if (endCol < levelCols) {
                updates += refreshTile(endCol, row, cacheX2, cacheY);
            }
            if (updates >= maxUpdates) {
                return;
            }
            cacheY++;
            if (cacheY >= cacheRows) {
                cacheY = 0;
            }
        }
    }

    /**
     * Returns 1 when it drew, 0 when the slot already held the code.
     */
    private final int refreshTile(int col, int row, int cacheX, int cacheY) {
        byte tile = levelTiles[row][col];
        if (cachedTiles[cacheY][cacheX] == tile) {
            return 0;
        }
        cachedTiles[cacheY][cacheX] = tile;
        drawTile(tile, cacheX << 4, cacheY << 4);
        return 1;
    }

    /**
     * Redraws every cache slot that holds the given code, for animated tiles whose code stays the
     * same.
     */
    private final void refreshTileType(byte tile) {
        for (int row = 0; row < cacheRows; row++) {
            for (int col = 0; col < cacheCols; col++) {
                if (cachedTiles[row][col] == tile) {
                    drawTile(tile, col << 4, row << 4);
                }
            }
        }
    }

    /**
     * Shows the ring cache so that level pixel viewX lands at the screen's left edge. The offset
     * is the view's position inside the ring; when the viewport runs past the ring's right or
     * bottom edge, more copies are drawn to the right, below and diagonally to show the wrapped
     * slots. Example: cacheWidth 192, viewX 80 and width 176 give offsetX 80, and since 256 > 192
     * a second copy is drawn at x 112.
     */
    private final void drawPlayfield(Graphics g, int viewX, int viewY) {
        if (cacheImage != null) {
            boolean splitX = false;
            boolean splitY = false;
            int offsetX = viewX % cacheWidth;
            int offsetY = viewY % cacheHeight;
            if (offsetX + viewportWidth > cacheWidth) {
                splitX = true;
            }
            if (offsetY + viewportHeight > cacheHeight) {
                splitY = true;
            }
            g.drawImage(cacheImage, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
            if (splitX) {
                g.drawImage(cacheImage, cacheWidth - offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
            }
            if (splitY) {
                g.drawImage(cacheImage, -offsetX, cacheHeight - offsetY, Graphics.TOP | Graphics.LEFT);
            }
            if (splitX && splitY) {
                g.drawImage(cacheImage, cacheWidth - offsetX, cacheHeight - offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Per-tick dispatcher on screenState. Returns true for states 0, 2, 4, 7 and 9 and false for
     * the rest. Any exception from an update is reported through showError and yields false.
     */
    public final boolean nextTick() {
        try {
            switch (screenState) {
                case 0:
                    // State 0 paints the logo at once and holds it for 2 s. It then frees the
                    // logo, switches to the loading state and starts a LoadThread with this
                    // canvas.
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(2000L);
                    } catch (Exception e) {
                        showError("GS_STARTINIT sleep(): " + e.toString());
                    }
                    screenState = 1;
                    logoImage = null;
                    System.gc();
                    new LoadThread(this).start();
                    return true;
                case 1:
                    updateLoading();
                    return false;
                case 2:
                    updateTitleSpawns();
                    return true;
                case 3:
                    handleMainMenu();
                    return false;
                case 4:
                    updateGame();
                    return true;
                case 5:
                    updatePausedView();
                    return false;
                case 6:
                    updatePause();
                    return false;
                case 7:
                    updateLevelComplete();
                    return true;
                case 8:
                    updateHighScoreList();
                    return false;
                case 9:
                    updateHighScoreEntry();
                    return true;
                case 10:
                    updateEndScores();
                    return false;
                case 11:
                    handleModeMenu();
                    return false;
                case 12:
                    updateEndScreen();
                    return false;
                case 13:
                    updateText();
                    return false;
                case 14:
                    updateHelp();
                    return false;
                default:
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError("nextTick(): " + e.toString());
            return false;
        }
    }

    /**
     * The left soft key confirms. Entries from insertIndex down shift one place, dropping the
     * tenth, and the run is stored with levelNumber - 1 as its level count; the table is then
     * saved and the top-ten list shown. Other keys reach updateNameEntry only on every fourth
     * tick, which paces repeats.
     */
    private final void updateHighScoreEntry() {
        if (leftSoftPressed) {
            leftSoftPressed = false;
            for (int i = 9; i > insertIndex; i--) {
                topChapters[i] = topChapters[i - 1];
                topTimes[i] = topTimes[i - 1];
                topMoves[i] = topMoves[i - 1];
                System.arraycopy(topNames[i - 1], 0, topNames[i], 0, 6);
            }
            topChapters[insertIndex] = (byte)(levelNumber - 1);
            topTimes[insertIndex] = packedTotalTime;
            topMoves[insertIndex] = totalMoves;
            System.arraycopy(playerName, 0, topNames[insertIndex], 0, 6);
            saveHighScores();
            openEndScores(false);
        } else {
            if (blinkCounter == 0) {
                updateNameEntry();
            }
        }
        blinkCounter++;
        if (blinkCounter >= 4) {
            blinkCounter = 0;
        }
    }

    /**
     * The sprite frame advances, and the screen repaints, every other tick, or at once when
     * loadPercent has changed.
     */
    private final void updateLoading() {
        if (!frameToggle) {
            loadFrame = (loadFrame + 1) & 7;
        }
        if (!frameToggle || loadPercent != lastLoadPercent) {
            lastLoadPercent = loadPercent;
            repaint();
            serviceRepaints();
        }
        frameToggle = !frameToggle;
    }

    /**
     * Title-screen walker. Once Bobby stands still, a spawnTimer of -1 starts a wait, and any
     * other expired timer picks a new target to walk to. The left soft key opens the main menu.
     */
    private final void updateTitleSpawns() {
        if (leftSoftPressed) {
            leftSoftPressed = false;
            openMainMenu();
        } else {
            updateAnimation();
            if (bobbyState <= 4) {
                if (moveRemaining != 0) {
                    advanceMove(false);
                } else {
                    if (spawnTimer <= 0) {
                        if (spawnTimer == -1) {
                            // nextInt() % 6 lies in -5..5, so the wait is (that + 1) * 32 ticks,
                            // made positive: -3 gives -2, then -64, then 64 ticks.
                            spawnTimer = (random.nextInt() % 6) + 1;
                            spawnTimer <<= 5;
                            if (spawnTimer < 0) {
                                spawnTimer = -spawnTimer;
                            }
                            animFrame = 3;
                            bobbyState = 3;
                        } else {
                            // A random even x, made positive: on a 176 px screen, a remainder of
                            // -30 gives -60 + 10 = -50, then 50. moveRemaining is the pixel
                            // distance, walked one pixel per tick.
                            spawnX = ((random.nextInt() % ((screenWidth - 20) >> 1)) << 1) + 10;
                            if (spawnX < 0) {
                                spawnX = -spawnX;
                            }
                            if (bobbyPixelX < spawnX) {
                                bobbyState = 1;
                                moveRemaining = spawnX - bobbyPixelX;
                            } else {
                                bobbyState = 0;
                                moveRemaining = bobbyPixelX - spawnX;
                            }
                            animFrame = 3;
                            spawnTimer = -1;
                            idleTimer = 0;
                        }
                    } else {
                        spawnTimer--;
                        if (bobbyState != 4) {
                            idleTimer++;
                            if (idleTimer >= 64) {
                                bobbyState = 4;
                                animFrame = 0;
                                animForward = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the two mode choices; action records what choosing leads to, as handled in
     * handleModeMenu.
     */
    private final void openModeMenu(int action) {
        menuAction = action;
        menuItems[0] = "Морковный урожай";
        menuItems[1] = "Пасхальные яйца";
        menuScroll = 0;
        menuCursor = 0;
        menuCount = 2;
        screenState = 11;
        repaint();
        serviceRepaints();
    }

    /**
     * The mode is taken from the chosen item's text. Starting or loading a game builds the
     * playfield cache first, since initLevelState draws into it, and loads the mode's score tables
     * for the finish checks.
     */
    private final void handleModeMenu() {
        int selection = pollMenuSelection();
        if (selection == -1) {
            openMainMenu();
        } else if (selection >= 0) {
            if (menuItems[selection].equals("Морковный урожай")) {
                eggMode = false;
            } else {
                eggMode = true;
            }
            switch (menuAction) {
                case 0:
                    finishedLevel = false;
                    switchToPlayfield();
                    loadHighScores();
                    newGame();
                    screenState = 4;
                    break;
                case 1:
                    openEndScores(true);
                    break;
                case 2:
                    openHighScoreList();
                    break;
                case 3:
                    if (!eggMode) {
                        levelNumber = savedLevelNormal;
                        totalTimeMs = savedTimeNormal;
                        totalMoves = savedMovesNormal;
                    } else {
                        levelNumber = savedLevelEgg;
                        totalTimeMs = savedTimeEgg;
                        totalMoves = savedMovesEgg;
                    }
                    finishedLevel = false;
                    switchToPlayfield();
                    loadHighScores();
                    initLevelState();
                    screenState = 4;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the item list. The load item is prepended only when a save with a nonzero level
     * exists in either mode, and the sound label names the opposite of the current setting.
     * Without a save there are 7 items, with one there are 8.
     */
    private final void openMainMenu() {
        int offset = 0;
        if (hasRecordStore("BobbySaveGame")) {
            loadGame();
            if (savedLevelNormal != 0 || savedLevelEgg != 0) {
                menuItems[0] = "Загрузить";
                offset = 1;
            }
        }
        menuItems[0 + offset] = "Новая Игра";
        menuItems[1 + offset] = "Топ 10 Рекордов";
        menuItems[2 + offset] = "Топ кол-во шагов уровня";
        menuItems[3 + offset] = soundOn ? "Звук выкл." : "Звук вкл.";
        // offset is raised by one here so the remaining items follow the sound item; without a
        // save they land at 4, 5 and 6.
        offset++;
        menuItems[3 + offset] = "Инструкцыя";
        menuItems[4 + offset] = "О игре";
        menuItems[5 + offset] = "Выход";
        menuScroll = 0;
        menuCursor = 0;
        menuCount = 6 + offset;
        screenState = 3;
        repaint();
        serviceRepaints();
    }

    /**
     * Items are matched by their text. Back returns to the title without resetting the walker.
     */
    private final void handleMainMenu() {
        int selection = pollMenuSelection();
        if (selection == -1) {
            enterGame(false);
        } else if (selection >= 0) {
            // If only one mode has a save it loads at once; if both do, the mode menu asks
            // (openModeMenu action 3).
            if (menuItems[selection].equals("Загрузить")) {
                if ((savedLevelNormal == 0) || (savedLevelEgg == 0)) {
                    if (savedLevelNormal != 0) {
                        eggMode = false;
                        levelNumber = savedLevelNormal;
                        totalTimeMs = savedTimeNormal;
                        totalMoves = savedMovesNormal;
                    } else {
                        eggMode = true;
                        levelNumber = savedLevelEgg;
                        totalTimeMs = savedTimeEgg;
                        totalMoves = savedMovesEgg;
                    }
                    finishedLevel = false;
                    switchToPlayfield();
                    loadHighScores();
                    initLevelState();
                    screenState = 4;
                } else {
                    openModeMenu(3);
                }
            } else if (menuItems[selection].equals("Новая Игра")) {
                openModeMenu(0);
            } else if (menuItems[selection].equals("Топ 10 Рекордов")) {
                openModeMenu(1);
            } else if (menuItems[selection].equals("Топ кол-во шагов уровня")) {
                openModeMenu(2);
            } else if (menuItems[selection].startsWith("Звук")) {
                // The sound toggle is saved immediately and its item relabelled in place.
                soundOn = !soundOn;
                saveOptions();
                menuItems[selection] = soundOn ? "Звук выкл." : "Звук вкл.";
                repaint();
                serviceRepaints();
            } else if (menuItems[selection].equals("Инструкцыя")) {
                openTextScreen(controlsText);
            } else if (menuItems[selection].equals("О игре")) {
                openTextScreen(aboutText);
            } else if (menuItems[selection].equals("Выход")) {
                game.exitGame();
            }
        }
    }

    /**
     * Returns -2 when nothing was chosen, -1 for the right soft key, and the cursor index for the
     * left soft key or fire, which is turned into a left soft press. Up and down wrap around and
     * are consumed, so each press moves one row. The scroll keeps the cursor visible: with 10 rows
     * and cursor 12, menuScroll becomes 3.
     */
    private final int pollMenuSelection() {
        int prev = menuCursor;
        if (upHeld) {
            if (menuCursor > 0) {
                menuCursor--;
            } else {
                menuCursor = menuCount - 1;
            }
            upHeld = false;
        } else if (downHeld) {
            if (menuCursor < menuCount - 1) {
                menuCursor++;
            } else {
                menuCursor = 0;
            }
            downHeld = false;
        } else if (leftSoftPressed || rightSoftPressed || fireHeld) {
            if (fireHeld) {
                fireHeld = false;
                leftSoftPressed = true;
            }
            if (leftSoftPressed) {
                leftSoftPressed = false;
                return menuCursor;
            }
            rightSoftPressed = false;
            return -1;
        }
        if (menuCursor < menuScroll) {
            menuScroll = menuCursor;
        } else if (menuCursor >= menuScroll + visibleMenuRows) {
            menuScroll = menuCursor - visibleMenuRows + 1;
        }
        if (menuCursor != prev) {
            repaint();
            serviceRepaints();
        }
        return -2;
    }

    /**
     * Banks the running time only when leaving active play; from the paused view it is already
     * banked. The first item reads as pause when coming from play and as continue when coming from
     * the paused view.
     */
    private final void pauseGame() {
        if (screenState == 4) {
            elapsedMs += System.currentTimeMillis() - startTime;
        }
        showHints = false;
        if (screenState == 4) {
            menuItems[0] = "Пауза";
        } else {
            menuItems[0] = "Продолжить";
        }
        menuItems[1] = "Рестарт";
        menuItems[2] = "Помощь";
        menuItems[3] = soundOn ? "Звук выкл." : "Звук вкл.";
        menuItems[4] = "Выход";
        menuScroll = 0;
        menuCursor = 0;
        menuCount = 5;
        previousState = screenState;
        screenState = 6;
        repaint();
        serviceRepaints();
    }

    /**
     * Back returns to the previous state. The first item moves from play to the frozen view, or
     * from there back to play. Restart and exit reuse the death sequence: state 5, the death
     * sound, and play state 4 so the animation runs. nextAction 0 then reloads the level, while 1
     * ends the run through checkHighScore.
     */
    private final void updatePause() {
        int selection = pollMenuSelection();
        if (selection == -1) {
            showHints = true;
            if (previousState == 4) {
                // startTime restarts because the elapsed part was banked when pausing.
                startTime = System.currentTimeMillis();
            }
            screenState = previousState;
            repaint();
            serviceRepaints();
        } else if (selection >= 0) {
            if (menuItems[selection].equals("Пауза") || menuItems[selection].equals("Продолжить")) {
                showHints = true;
                if (previousState == 4) {
                    screenState = 5;
                    repaint();
                    serviceRepaints();
                } else {
                    startTime = System.currentTimeMillis();
                    screenState = 4;
                }
            } else if (menuItems[selection].equals("Рестарт")) {
                bobbyState = 5;
                animFrame = -1;
                moveRemaining = 0;
                nextAction = 0;
                if (previousState == 4) {
                    startTime = System.currentTimeMillis();
                }
                if (soundOn) {
                    playSound(deathSound);
                }
                screenState = 4;
            } else if (menuItems[selection].equals("Помощь")) {
                openHelp();
            } else if (menuItems[selection].startsWith("Звук")) {
                soundOn = !soundOn;
                saveOptions();
                menuItems[selection] = soundOn ? "Звук выкл." : "Звук вкл.";
                repaint();
                serviceRepaints();
            } else if (menuItems[selection].equals("Выход")) {
                bobbyState = 5;
                animFrame = -1;
                moveRemaining = 0;
                nextAction = 1;
                if (previousState == 4) {
                    startTime = System.currentTimeMillis();
                }
                if (soundOn) {
                    playSound(deathSound);
                }
                screenState = 4;
            }
        }
    }

    /**
     * The clock stays stopped here; only the left soft key reopens the pause menu.
     */
    private final void updatePausedView() {
        if (leftSoftPressed) {
            leftSoftPressed = false;
            pauseGame();
        }
    }

    /**
     * Phase 0 waits for continue, then either starts name entry for a new per-level best or moves
     * on. A best is new when the slot is empty, the packed time is lower, or the time is equal
     * with fewer moves. After the mode's last level (20 egg, 30 normal) the end screen follows;
     * otherwise the next level loads.
     */
    private final void updateLevelComplete() {
        switch (finishPhase) {
            case 0:
                if (leftSoftPressed) {
                    waitForSound();
                    leftSoftPressed = false;
                    if ((bestTimes[levelNumber - 1] == 0) || (bestTimes[levelNumber - 1] > lastLevelTime) ||
                        ((bestTimes[levelNumber - 1] == lastLevelTime) && (bestMoves[levelNumber - 1] > levelMoves))) {
                        finishPhase = 1;
                        blinkCounter = 0;
                        nameCursor = 0;
                    } else {
                        levelNumber++;
                        int total;
                        if (eggMode) {
                            total = 20;
                        } else {
                            total = 30;
                        }
                        if (levelNumber > total) {
                            showEndScreen();
                        } else {
                            initLevelState();
                            screenState = 4;
                        }
                    }
                }
                break;
            case 1:
                if (leftSoftPressed) {
                    // Stores the best under the entered name, saves it, and advances the same way
                    // phase 0 does.
                    waitForSound();
                    leftSoftPressed = false;
                    bestTimes[levelNumber - 1] = lastLevelTime;
                    bestMoves[levelNumber - 1] = levelMoves;
                    System.arraycopy(playerName, 0, bestNames[levelNumber - 1], 0, 6);
                    saveHighScores();
                    levelNumber++;
                    int total;
                    if (eggMode) {
                        total = 20;
                    } else {
                        total = 30;
                    }
                    if (levelNumber > total) {
                        showEndScreen();
                    } else {
                        initLevelState();
                        screenState = 4;
                    }
                } else {
                    if (blinkCounter == 0) {
                        updateNameEntry();
                    }
                }
                blinkCounter++;
                if (blinkCounter >= 4) {
                    blinkCounter = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Left and right move the cursor within 0..5 and are consumed. Up and down cycle the character
     * and are not consumed, so holding repeats at the fourth-tick pace. Up runs A..Z, 0..9, a..z,
     * space and back to A; down runs the other way. The right soft key deletes the character at
     * the cursor, shifting the rest left and padding with a space.
     */
    private final void updateNameEntry() {
        if (leftHeld) {
            if (nameCursor > 0) {
                nameCursor--;
            }
            leftHeld = false;
        } else if (rightHeld) {
            if (nameCursor < 5) {
                nameCursor++;
            }
            rightHeld = false;
        } else if (downHeld) {
            char c = playerName[nameCursor];
            if (c == ' ') {
                c = 'z';
            } else if (c == 'a') {
                c = '9';
            } else if (c == '0') {
                c = 'Z';
            } else if (c == 'A') {
                c = ' ';
            } else {
                c = (char)(c - 1);
            }
            playerName[nameCursor] = c;
        } else if (upHeld) {
            char c = playerName[nameCursor];
            if (c == 'Z') {
                c = '0';
            } else if (c == '9') {
                c = 'a';
            } else if (c == 'z') {
                c = ' ';
            } else if (c == ' ') {
                c = 'A';
            } else {
                c = (char)(c + 1);
            }
            playerName[nameCursor] = c;
        } else if (rightSoftPressed) {
            rightSoftPressed = false;
            int i = nameCursor;
            while (i < 5) {
                playerName[i] = playerName[i + 1];
                i++;
            }
            playerName[5] = ' ';
        }
    }

    /**
     * Loads the end picture, which frees the playfield cache, and shows it.
     */
    private final void showEndScreen() {
        loadEndImage();
        screenState = 12;
        repaint();
        serviceRepaints();
    }

    /**
     * Continue leads to the top-ten check.
     */
    private void updateEndScreen() {
        if (leftSoftPressed) {
            leftSoftPressed = false;
            checkHighScore();
        }
    }

    /**
     * Wraps the text once up front; drawing then reuses the stored breaks.
     */
    private final void openTextScreen(String text) {
        pendingText = text;
        wrapText();
        screenState = 13;
        repaint();
        serviceRepaints();
    }

    /**
     * Back releases the wrapped text and returns to the main menu.
     */
    private final void updateText() {
        if (rightSoftPressed) {
            rightSoftPressed = false;
            textChars = null;
            lineBreaks = null;
            openMainMenu();
        }
        scrollText();
    }

    /**
     * Up and down are consumed per press; the last scroll position leaves the final
     * visibleMenuRows lines on screen.
     */
    private final void scrollText() {
        int prev = textScroll;
        if (upHeld) {
            upHeld = false;
            if (textScroll > 0) {
                textScroll--;
            }
        } else if (downHeld) {
            downHeld = false;
            if (textScroll < lineCount - visibleMenuRows) {
                textScroll++;
            }
        }
        if (textScroll != prev) {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Text starts at y 16 inside the frame; the arrows appear only when more lines lie above or
     * below.
     */
    private final void drawTextScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBorderFrame(0, 0, screenWidth - 1, screenHeight - 1, 0xFF, 0x80, 0x00, 0x40, 0x20, 0x00, g);
        drawTextLines(g, 16, visibleMenuRows);
        if (textScroll > 0) {
            g.drawImage(arrowUpImage, screenWidth >> 1, 6, Graphics.TOP | Graphics.HCENTER);
        }
        if (textScroll < lineCount - visibleMenuRows) {
            g.drawImage(arrowDownImage, screenWidth >> 1, screenHeight - 7, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.setColor(16777215);
        g.drawString("Назад", screenWidth - 6, screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Breaks pendingText into lines at most screenWidth - 24 px wide and records the end index of
     * each line. Leading spaces are skipped, and the next break is the nearer space or newline. A
     * word wider than the line is cut character by character. Otherwise words are added while the
     * line fits and no newline comes, and the last word is dropped again if it overflowed.
     */
    private final void wrapText() {
        if (lineBreaks == null) {
            System.gc();
            lineBreaks = new Vector(100, 50);
        } else {
            lineBreaks.removeAllElements();
        }
        textChars = pendingText.toCharArray();
        lineCount = 0;
        textScroll = 0;
        int start = 0;
        int maxWidth = screenWidth - 24;
        boolean running = true;
        if (pendingText.length() <= 0) {
            lineCount = lineBreaks.size();
            return;
        }
        while (running) {
            for (; start < pendingText.length() && pendingText.charAt(start) == ' '; start++) {
            }
            if (start >= pendingText.length()) {
                return;
            }
            boolean hyphenated = false;
            int i = pendingText.indexOf(" ", start);
            int j = pendingText.indexOf("\n", start);
            // indexOf gives -1 when nothing is found, so min picks the nearer break only if both
            // exist. max then takes whichever was found, and if neither was found the line runs to
            // the end of the text.
            int end = Math.min(i, j);
            if (end < 0) {
                end = Math.max(i, j);
            }
            if (end < 0) {
                end = pendingText.length();
            }
            int width = font.substringWidth(pendingText, start, end - start);
            if (width > maxWidth) {
                hyphenated = true;
                end--;
                width = font.substringWidth(pendingText, start, end - start);
                while (width > maxWidth) {
                    end--;
                    width = font.substringWidth(pendingText, start, end - start);
                }
            } else if (end < pendingText.length() && pendingText.charAt(end) != '\n') {
                int old = end;
                while (width < maxWidth && end < pendingText.length() && pendingText.charAt(end) != '\n') {
                    old = end;
                    i = pendingText.indexOf(" ", end + 1);
                    j = pendingText.indexOf("\n", end + 1);
                    end = Math.min(i, j);
                    if (end < 0) {
                        end = Math.max(i, j);
                    }
                    if (end < 0) {
                        end = pendingText.length();
                    }
                    width = font.substringWidth(pendingText, start, end - start);
                }
                if (width > maxWidth) {
                    end = old;
                }
            }
            lineBreaks.addElement(new Integer(end));
            // The separator at a normal break is skipped. A cut word has no separator after it, so
            // the next line starts at end itself.
            if (!hyphenated) {
                end++;
            }
            start = end;
            if (end >= pendingText.length()) {
                running = false;
            }
        }
        lineCount = lineBreaks.size();
    }

    /**
     * Draws up to maxLines lines from textScroll, each running from the previous break to its own,
     * with lines font height + 2 px apart. A newline or space at the start of a line is skipped.
     */
    private final void drawTextLines(Graphics g, int top, int maxLines) {
        int line = 0;
        int index = textScroll;
        int x = 6;
        int lineHeight = font.getHeight();
        int start = 0;
        if (index >= lineCount) {
            return;
        }
        if (index > 0) {
            start = ((Integer) lineBreaks.elementAt(index - 1)).intValue();
        }
        g.setColor(16777215);
        g.setFont(font);
        while (index < lineCount && line < maxLines) {
            int end = ((Integer) lineBreaks.elementAt(index)).intValue();
            char ch = pendingText.charAt(start);
            if (ch == '\n' || ch == ' ') {
                start++;
            }
            if (end > start) {
                g.drawChars(textChars, start, end - start, x, top, Graphics.TOP | Graphics.LEFT);
            }
            top += lineHeight + 2;
            line++;
            index++;
            start = end;
        }
    }

    /**
     * Each record takes two display rows, so 30 levels give 60 rows.
     */
    private final void openHighScoreList() {
        loadHighScores();
        scrollPos = 0;
        if (eggMode) {
            scrollMax = 20;
        } else {
            scrollMax = 30;
        }
        scrollMax <<= 1;
        scrollTimer = 0;
        screenState = 8;
        repaint();
        serviceRepaints();
    }

    private final void updateHighScoreList() {
        if (rightSoftPressed) {
            rightSoftPressed = false;
            openMainMenu();
        }
        scrollHighScores();
    }

    /**
     * Scrolls at most one row every fourth tick; the keys are not consumed, so holding one scrolls
     * steadily.
     */
    private final void scrollHighScores() {
        if (scrollTimer == 0) {
            int prev = scrollPos;
            if (upHeld) {
                if (scrollPos > 0) {
                    scrollPos--;
                }
            } else if (downHeld) {
                if (scrollPos < scrollMax - visibleMenuRows) {
                    scrollPos++;
                }
            }
            if (scrollPos != prev) {
                repaint();
                serviceRepaints();
            }
        }
        scrollTimer++;
        if (scrollTimer >= 4) {
            scrollTimer = 0;
        }
    }

    /**
     * The top ten fills 20 display rows, two per entry.
     */
    private final void openEndScores(boolean toMenu) {
        finishToMenu = toMenu;
        loadHighScores();
        scrollPos = 0;
        scrollMax = 20;
        scrollTimer = 0;
        screenState = 10;
        repaint();
        serviceRepaints();
    }

    /**
     * Each record takes a pair of rows: the even row holds the number, time and name, and the odd
     * row the moves, indented by the width of two digits and a space. If the full row is wider
     * than the screen less 12 px, the name moves to the odd row after an S: count. Empty records
     * print zeros and a placeholder name. Per-level rows are numbered rec + 1; top-ten rows show
     * the level count.
     */
    private final void drawScoreRows(Graphics g, boolean best) {
        int rec = 0;
        boolean empty = false;
        boolean shortLayout = false;
        g.setFont(font);
        int rowHeight = font.getHeight();
        int width = font.stringWidth("88 88:88:88 XXXXXX");
        if (width > screenWidth - 12) {
            shortLayout = true;
            width = font.stringWidth("88 88:88:88 XXX");
        }
        int idWidth = font.stringWidth("88 ");
        int x = (screenWidth - width) / 2;
        if (x < 6) {
            x = 6;
        }
        int rows;
        if (visibleMenuRows > scrollMax) {
            rows = scrollMax;
        } else {
            rows = visibleMenuRows;
        }
        // The block is centred vertically; rows is capped by scrollMax so short lists are not
        // padded.
        int y = (screenHeight - (rows * (rowHeight + 2))) >> 1;
        g.setColor(16681216);
        for (int i = 0; i < rows; i++) {
            rec = (scrollPos + i) >> 1;
            empty = false;
            textBuffer.delete(0, textBuffer.length());
            if (((scrollPos + i) & 1) == 0) {
                if (best) {
                    if (bestTimes[rec] == 0) {
                        empty = true;
                    }
                    if (rec + 1 < 10) {
                        textBuffer.append('0');
                    }
                    textBuffer.append(rec + 1);
                } else {
                    if (topChapters[rec] > 0) {
                        if (topChapters[rec] < 10) {
                            textBuffer.append('0');
                        }
                        textBuffer.append(topChapters[rec]);
                    } else {
                        empty = true;
                        textBuffer.append("00");
                    }
                }
                textBuffer.append(" ");
                if (!empty) {
                    appendTime(best ? bestTimes[rec] : topTimes[rec], false);
                } else {
                    textBuffer.append("00:00:00");
                }
                textBuffer.append(" ");
                if (!empty) {
                    if (!shortLayout) {
                        char[] name = best ? bestNames[rec] : topNames[rec];
                        textBuffer.append(name);
                    }
                } else if (!shortLayout) {
                    textBuffer.append("ZGS   ");
                }
                g.drawString(textBuffer.toString(), x, y + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                if (best) {
                    if (bestTimes[rec] == 0) {
                        empty = true;
                    }
                } else if (topChapters[rec] == 0) {
                    empty = true;
                }
                if (!empty) {
                    if (!shortLayout) {
                        textBuffer.append("Шаги: ");
                        int moves = best ? bestMoves[rec] : topMoves[rec];
                        textBuffer.append(moves);
                    } else {
                        textBuffer.append("S:");
                        int moves = best ? bestMoves[rec] : topMoves[rec];
                        textBuffer.append(moves);
                        textBuffer.append(' ');
                        char[] name = best ? bestNames[rec] : topNames[rec];
                        textBuffer.append(name);
                    }
                } else {
                    if (!shortLayout) {
                        textBuffer.append("Шаги: 0");
                    } else {
                        textBuffer.append("S:0 ZGS   ");
                    }
                }
                g.drawString(textBuffer.toString(), x + idWidth, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            y += rowHeight + 2;
        }
        if (scrollPos > 0) {
            g.drawImage(arrowUpImage, screenWidth >> 1, 6, Graphics.TOP | Graphics.HCENTER);
        }
        if (scrollPos + rows < scrollMax) {
            g.drawImage(arrowDownImage, screenWidth >> 1, screenHeight - 7, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Formats a packTime value as mm:ss and adds :hh unless hideHundredths is set. Minutes are not
     * capped at two digits.
     */
    private final void appendTime(int packed, boolean hideHundredths) {
        int minutes = packed >> 16;
        if (minutes < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(minutes);
        textBuffer.append(":");
        int seconds = (packed & 65535) >> 8;
        if (seconds < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(seconds);
        if (!hideHundredths) {
            textBuffer.append(":");
            int hundredths = packed & 255;
            if (hundredths < 10) {
                textBuffer.append('0');
            }
            textBuffer.append(hundredths);
        }
    }

    /**
     * first = true resets the title walker: Bobby at a quarter of the screen width rounded down to
     * even, 10 px above the bottom, fading in from frame 9. With false only the state changes, so
     * the walker continues where it was.
     */
    private final void enterGame(boolean first) {
        if (first) {
            loadTitleImage();
            viewY = 0;
            viewX = 0;
            spawnX = (screenWidth >> 2) << 1;
            bobbyPixelY = screenHeight - 10;
            bobbyPixelX = spawnX;
            spawnTimer = -1;
            bobbyState = 6;
            animForward = false;
            animSkip = false;
            animFrame = 9;
            moveRemaining = 0;
            idleTimer = 0;
        }
        screenState = 2;
    }

    /**
     * Opens page 0 and counts its icons, stopping at -1 or at four.
     */
    private final void openHelp() {
        helpPage = 0;
        pendingText = helpTexts[helpPage];
        wrapText();
        helpKeyCount = 0;
        while (helpKeyCount < 4 && helpKeys[helpPage][helpKeyCount] != -1) {
            helpKeyCount++;
        }
        screenState = 14;
        repaint();
        serviceRepaints();
    }

    /**
     * Up and down scroll and left and right change page within 0..9, each consumed per press; the
     * right soft key returns to the pause menu. A page change rewraps the text, which resets the
     * scroll. The scroll limit uses visibleMenuRows - 1 because the icon row takes one line.
     */
    private final void updateHelp() {
        int prevPage = helpPage;
        int prevScroll = textScroll;
        if (downHeld) {
            downHeld = false;
            if (textScroll < lineCount - (visibleMenuRows - 1)) {
                textScroll++;
            }
        } else if (upHeld) {
            upHeld = false;
            if (textScroll > 0) {
                textScroll--;
            }
        } else if (rightHeld) {
            rightHeld = false;
            if (helpPage < 9) {
                helpPage++;
            }
        } else if (leftHeld) {
            leftHeld = false;
            if (helpPage > 0) {
                helpPage--;
            }
        } else if (rightSoftPressed) {
            rightSoftPressed = false;
            screenState = 6;
            repaint();
            serviceRepaints();
            return;
        }
        if (prevPage != helpPage) {
            pendingText = helpTexts[helpPage];
            wrapText();
            helpKeyCount = 0;
            while (helpKeyCount < 4 && helpKeys[helpPage][helpKeyCount] != -1) {
                helpKeyCount++;
            }
            repaint();
            serviceRepaints();
        } else {
            if (prevScroll != textScroll) {
                repaint();
                serviceRepaints();
            }
        }
    }

    private final void drawHelp(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBorderFrame(0, 0, screenWidth - 1, screenHeight - 1, 0xFF, 0x80, 0x00, 0x40, 0x20, 0x00, g);
        // Icons are 16 px with 2 px gaps, 18 px each, centred as a group; tile positions in the
        // sheet follow the same rule as drawTile.
        int iconsWidth = (helpKeyCount << 4) + (helpKeyCount << 1);
        int x = (screenWidth - iconsWidth) >> 1;
        int y = 7;
        for (int i = 0; i < helpKeyCount; i++) {
            byte tile = helpKeys[helpPage][i];
            g.setClip(x, y, 16, 16);
            int row = tile >> 3;
            g.drawImage(tilesetImage, x - (((tile - (row << 3)) << 4)), y - (row << 4), Graphics.TOP | Graphics.LEFT);
            x += 18;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawTextLines(g, 30 + 3, visibleMenuRows - 1);
        if (textScroll > 0) {
            g.drawImage(arrowUpImage, screenWidth >> 1, 24, Graphics.TOP | Graphics.HCENTER);
        }
        if (textScroll < lineCount - (visibleMenuRows - 1)) {
            g.drawImage(arrowDownImage, screenWidth >> 1, screenHeight - 7, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (helpPage > 0) {
            g.drawImage(arrowLeftImage, 6, 15, Graphics.VCENTER | Graphics.LEFT);
        }
        if (helpPage < 9) {
            g.drawImage(arrowRightImage, screenWidth - 7, 15, Graphics.VCENTER | Graphics.RIGHT);
        }
        g.setColor(16777215);
        g.drawString("Назад", screenWidth - 6, screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Blocks the calling thread in 25 ms sleeps while the death sound reports state 0; with sound
     * off it returns at once.
     */
    private final void waitForSound() {
        if (!soundOn) {
            return;
        }
        try {
            while (deathSound.getState() == 0) {
                Thread.sleep(25L);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves progress for the next level unless the mode's last level was finished, in which case
     * the save is cleared. It paints the result without the continue label, waits for the sound,
     * then enables the label for the next repaint.
     */
    private final void showFinishScreen() {
        finishPhase = 0;
        int total;
        if (eggMode) {
            total = 20;
        } else {
            total = 30;
        }
        if (levelNumber < total) {
            saveGame(1);
        } else {
            removeSaveGame();
        }
        screenState = 7;
        showHints = false;
        repaint();
        serviceRepaints();
        waitForSound();
        showHints = true;
    }

    /**
     * Ranks the run against the top ten, with levelNumber - 1 as its level count, and opens name
     * entry at the first slot it beats.
     */
    private final void checkHighScore() {
        waitForSound();
        int slot;
        // find the first top-10 slot the finished run outranks
        for (slot = 0; slot < 10 && levelNumber - 1 <= topChapters[slot]
                && (levelNumber - 1 != topChapters[slot] || packedTotalTime >= topTimes[slot])
                && (levelNumber - 1 != topChapters[slot] || packedTotalTime != topTimes[slot] || totalMoves >= topMoves[slot]); slot++) {
        }
        // A slot is beaten by more levels, or by equal levels and a lower packed time, or by both
        // equal and fewer moves; a run through 5 levels stops at the first slot holding 4 or
        // fewer. Entry also needs a finished level and a nonzero total time; otherwise the title
        // screen follows.
        if (finishedLevel && totalTimeMs != 0 && slot < 10) {
            insertIndex = slot;
            nameCursor = 0;
            blinkCounter = 0;
            screenState = 9;
            return;
        }
        enterGame(true);
    }

    private final void updateEndScores() {
        if (rightSoftPressed) {
            rightSoftPressed = false;
            if (finishToMenu) {
                openMainMenu();
            } else {
                enterGame(true);
            }
        }
        scrollHighScores();
    }

    /**
     * The rows are drawn first so the frame drawn after them overlays their edges.
     */
    private final void drawScoresBoard(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawScoreRows(g, true);
        drawBorderFrame(0, 0, screenWidth - 1, screenHeight - 1, 0xFF, 0x80, 0x00, 0x40, 0x20, 0x00, g);
        g.setColor(16777215);
        g.drawString("Назад", screenWidth - 6, screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Phase 0 shows the result over the playfield, and phase 1 shows the name editor. Text gets a
     * 1 px black shadow by drawing it offset first. nameStr starts with a 5-character label, so
     * name character i sits at index 5 + i. The cursor character blinks and is underlined, and the
     * rest of the name is drawn in two parts around it.
     */
    private final void drawFinishScreen(Graphics g) {
        int y;
        int lineHeight = font.getHeight();
        g.setFont(font);
        switch (finishPhase) {
            case 0:
                drawPlayfield(g, viewX, viewY);
                y = (screenHeight - ((lineHeight + 4) << 2)) >> 1;
                g.drawImage(clearedImage, screenWidth >> 1, y, Graphics.BOTTOM | Graphics.HCENTER);
                y += (lineHeight + 4) << 1;
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append("Время: ");
                appendTime(lastLevelTime, false);
                g.setColor(0);
                g.drawString(textBuffer.toString(), (screenWidth >> 1) + 1, y + 1, Graphics.BASELINE | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString(textBuffer.toString(), screenWidth >> 1, y, Graphics.BASELINE | Graphics.HCENTER);
                y += lineHeight + 4;
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append("Шаги: ");
                textBuffer.append(levelMoves);
                g.setColor(0);
                g.drawString(textBuffer.toString(), (screenWidth >> 1) + 1, y + 1, Graphics.BASELINE | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString(textBuffer.toString(), screenWidth >> 1, y, Graphics.BASELINE | Graphics.HCENTER);
                if (showHints) {
                    g.setFont(font);
                    g.setColor(0);
                    g.drawString("Продолжить", 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                    g.setColor(16777215);
                    g.drawString("Продолжить", 2, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 1:
                y = (screenHeight >> 1) - lineHeight - (lineHeight >> 1);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16681216);
                g.drawString("Новое Лутшое Время!", screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y = (screenHeight >> 1) + lineHeight - (lineHeight >> 1);
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append("Имя: ");
                textBuffer.append(playerName);
                String nameStr = textBuffer.toString();
                int nameWidth = font.stringWidth(nameStr);
                int x = (screenWidth - nameWidth) >> 1;
                int cursorX = x + font.substringWidth(nameStr, 0, 5 + nameCursor);
                g.drawSubstring(nameStr, 0, 5 + nameCursor, x, y, Graphics.TOP | Graphics.LEFT);
                if (blinkCounter < 2) {
                    g.setColor(16777215);
                } else {
                    g.setColor(12018432);
                }
                g.drawSubstring(nameStr, 5 + nameCursor, 1, cursorX, y, Graphics.TOP | Graphics.LEFT);
                g.drawLine(cursorX, y + lineHeight, cursorX + font.charWidth(playerName[nameCursor]) - 1, y + lineHeight);
                if (nameCursor < 5) {
                    int rightX = cursorX + font.charWidth(playerName[nameCursor]);
                    g.setColor(16681216);
                    g.drawSubstring(nameStr, 6 + nameCursor, 5 - nameCursor, rightX, y, Graphics.TOP | Graphics.LEFT);
                }
                g.setFont(font);
                g.setColor(0);
                g.drawString("Продолжить", 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(16777215);
                g.drawString("Продолжить", 2, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
                g.setFont(font);
                g.setColor(0);
                g.drawString("Стереть", screenWidth - 4, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(16777215);
                g.drawString("Стереть", screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            default:
                break;
        }
    }

    private final void drawPausedText(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        g.drawString("Приостановлено", (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, Graphics.BASELINE | Graphics.HCENTER);
        g.setColor(16777215);
        g.drawString("Приостановлено", screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }

    private final void drawLevelTitle(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        g.drawString("Уровень " + levelNumber, (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, Graphics.BASELINE | Graphics.HCENTER);
        g.setColor(16777215);
        g.drawString("Уровень " + levelNumber, screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Soft-key labels get a shadow: black offset first, then white.
     */
    private final void drawMenu(Graphics g, boolean clearFirst) {
        if (clearFirst) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        drawMenuItems(g, menuItems);
        g.setColor(0);
        g.drawString("Выбрать", 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Назад", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(16777215);
        g.drawString("Выбрать", 2, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Назад", screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws up to visibleMenuRows items from menuScroll, centred vertically. The selected row gets
     * a filled bar with a light top-left edge and a dark bottom-right edge; other rows get a
     * shadowed label. Arrows show when items lie above or below.
     */
    private final void drawMenuItems(Graphics g, String[] items) {
        g.setFont(font);
        int lineHeight = font.getHeight();
        int rows;
        if (visibleMenuRows > menuCount) {
            rows = menuCount;
        } else {
            rows = visibleMenuRows;
        }
        int y = (screenHeight - (rows * (lineHeight + 2))) >> 1;
        int index = menuScroll;
        for (int row = 0; row < rows; row++) {
            if (menuCursor == index) {
                g.setColor(16681216);
                g.fillRect(1, y - 1, screenWidth - 2, lineHeight + 2);
                g.setColor(16758884);
                g.drawLine(1, y - 1, screenWidth - 2, y - 1);
                g.drawLine(1, y - 1, 1, y + lineHeight + 1);
                g.setColor(12018432);
                g.drawLine(2, y + lineHeight + 1, screenWidth - 2, y + lineHeight + 1);
                g.drawLine(screenWidth - 2, y, screenWidth - 2, y + lineHeight + 1);
                g.setColor(0);
            } else {
                g.setColor(0);
                g.drawString(items[index], (screenWidth >> 1) + 1, y + 2, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
            }
            g.drawString(items[index], screenWidth >> 1, y + 1, Graphics.TOP | Graphics.HCENTER);
            index++;
            y += lineHeight + 2;
        }
        if (menuScroll > 0) {
            g.drawImage(arrowUpImage, screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER);
        }
        if (index < menuCount) {
            g.drawImage(arrowDownImage, screenWidth >> 1, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private final void drawScoreScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawScoreRows(g, false);
        drawBorderFrame(0, 0, screenWidth - 1, screenHeight - 1, 0xFF, 0x80, 0x00, 0x40, 0x20, 0x00, g);
        g.setColor(16777215);
        g.drawString("Назад", screenWidth - 6, screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private final void drawEndScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (endImage != null) {
            g.drawImage(endImage, screenWidth >> 1, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.setFont(font);
        g.setColor(0);
        g.drawString("Продолжить", 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString("Продолжить", 2, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * With showHud true, the plain title screen draws the walker and the soft-key arrow; the menu
     * screens pass false and get the blend pattern drawn over the picture.
     */
    private final void drawTitleScreen(Graphics g, boolean showHud) {
        if (titleImage != null) {
            g.drawImage(titleImage, screenWidth >> 1, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (showHud) {
            drawBobby(g, viewX, viewY);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(arrowDownImage, 2, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
        } else {
            fillBackground(g);
        }
    }

    /**
     * Tiles blendImage every 32 px over the whole screen.
     */
    private final void fillBackground(Graphics g) {
        for (int y = 0; y < screenHeight; y += 32) {
            for (int x = 0; x < screenWidth; x += 32) {
                g.drawImage(blendImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The bar length is (screenWidth - 18) * loadPercent / 100, leaving 18 px for the sprite
     * running at its end; 176 px at 50 % gives 79. The sprite is skipped until its frames are
     * loaded.
     */
    private final void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int progress = ((screenWidth - 18) * loadPercent) / 100;
        int barY = (screenHeight - 25) >> 1;
        g.setColor(16758884);
        g.drawLine(0, barY + 17, progress - 1, barY + 17);
        g.setColor(16681216);
        g.fillRect(0, barY + 18, progress, 6);
        if (font != null) {
            g.setFont(font);
            g.drawString("Загрузка...", screenWidth >> 1, barY - 5, Graphics.BASELINE | Graphics.HCENTER);
        }
        g.setColor(12018432);
        g.drawLine(0, barY + 24, progress - 1, barY + 24);
        if (bobbyFrames == null || bobbyFrames[1] == null) {
            return;
        }
        g.setClip(progress, barY, 18, 25);
        g.drawImage(bobbyFrames[1], progress - ((loadFrame << 4) + (loadFrame << 1)), barY, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawNewRecord(Graphics g) {
        int y;
        int lineHeight = font.getHeight();
        g.setFont(font);
        y = (screenHeight - ((lineHeight + 4) * 5)) >> 1;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16681216);
        g.drawString("Новый Рекорд!", screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += lineHeight + 4;
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append("Время: ");
        appendTime(packedTotalTime, false);
        g.drawString(textBuffer.toString(), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += lineHeight + 4;
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append("Шаги: ");
        textBuffer.append(totalMoves);
        g.drawString(textBuffer.toString(), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += (lineHeight + 4) << 1;
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append("Имя: ");
        textBuffer.append(playerName);
        String nameStr = textBuffer.toString();
        int nameWidth = font.stringWidth(nameStr);
        int x = (screenWidth - nameWidth) >> 1;
        int cursorX = x + font.substringWidth(nameStr, 0, 5 + nameCursor);
        g.drawSubstring(nameStr, 0, 5 + nameCursor, x, y, Graphics.TOP | Graphics.LEFT);
        if (blinkCounter < 2) {
            g.setColor(16777215);
        } else {
            g.setColor(12018432);
        }
        g.drawSubstring(nameStr, 5 + nameCursor, 1, cursorX, y, Graphics.TOP | Graphics.LEFT);
        g.drawLine(cursorX, y + lineHeight, cursorX + font.charWidth(playerName[nameCursor]) - 1, y + lineHeight);
        if (nameCursor < 5) {
            int rightX = cursorX + font.charWidth(playerName[nameCursor]);
            g.setColor(16681216);
            g.drawSubstring(nameStr, 6 + nameCursor, 5 - nameCursor, rightX, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(font);
        g.setColor(0);
        g.drawString("Продолжить", 3, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString("Продолжить", 2, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0);
        g.drawString("Стереть", screenWidth - 4, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(16777215);
        g.drawString("Стереть", screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Reads the resource twice. A first pass only counts the bytes, since the stream length is not
     * known ahead, and then an exact-size array is filled. Returns null on failure, and playSound
     * ignores null.
     */
    private final Sound loadSound(String path) {
        DataInputStream dataIn = null;
        Sound sound = null;
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            int size = 0;
            int read;
            byte[] buf = new byte[1024];
            do {
                read = in.read(buf);
                if (read > -1) {
                    size += read;
                    continue;
                }
            } while (read != -1);
            in.close();
            in = this.getClass().getResourceAsStream(path);
            dataIn = new DataInputStream(in);
            byte[] data = new byte[size];
            dataIn.readFully(data);
            in.close();
            sound = new Sound(data, 5); // FORMAT_WAV
        } catch (Exception e) {
            e.printStackTrace();
            showError("createSFXSound(): " + e.toString());
        }
        return sound;
    }

    /**
     * Stops the sound first so a repeat restarts it, then plays it once.
     */
    private final void playSound(Sound snd) {
        if (snd != null) {
            try {
                snd.stop();
                snd.play(1);
            } catch (Exception e) {
                e.printStackTrace();
                showError("playSFX(): " + e.toString());
            }
        }
    }

    /**
     * Draws five nested 1 px rectangles, each inset by one, shading from the second colour toward
     * the first and back. With FF,80,00 and 40,20,00 the red goes 64, 159, 254, 159, 64, so the
     * middle ring is the brightest.
     */
    private final void drawBorderFrame(int left, int top, int right, int bottom, int r, int g, int b, int r2, int g2, int b2, Graphics graphics) {
        int rStep = (r - r2) / 2;
        int gStep = (g - g2) / 2;
        int bStep = (b - b2) / 2;
        int rr = r2;
        int gg = g2;
        int bb = b2;
        for (int i = 0; i < 5; i++) {
            graphics.setColor(rr, gg, bb);
            graphics.drawRect(left, top, right - left, bottom - top);
            if (i < 2) {
                rr += rStep;
                gg += gStep;
                bb += bStep;
            } else {
                rr -= rStep;
                gg -= gStep;
                bb -= bStep;
            }
            left++;
            top++;
            right--;
            bottom--;
        }
    }
}
