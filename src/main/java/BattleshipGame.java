/*
 * Runs a two-board battleship game on a 128 by 160 screen, one frame per updateAndDraw call, which
 * dispatches on gameState to the menus, the fleet sub-menu, play, help, score and game-over
 * screens. Each frame reads GameCanvas.keyState and draws into frameGraphics. loadAssets must run
 * once first; loadMap resets a round, and placeAllShips then fills both fleets. A shot is a
 * multi-frame animation stepped by shotPhase and airPhaseBase, and registerHit and markCell record
 * its result in cellFlags, the fleet arrays and two board buffers before the turn passes. The
 * opponent's targets come from runAi's search or from packets queued in
 * LoginScreen.pendingMessages.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the fields below form one shared state that all methods read and
 * write from frame to frame.
 */
public final class BattleshipGame {
    // Game states
    private static final int STATE_HELP = 8;
    private static final int STATE_HIGHSCORES = 10;
    private static final int STATE_EXIT_YESNO = 11;
    private static final int STATE_GAMEOVER = 12;
    private static final int STATE_GAMEOVER_SCORE = 13;

    /**
     * Two text rows from the "new_game" entry: row 1 is the local-game choice and row 0 the
     * network choice, and each is drawn in font 1 while it is the selected one.
     */
    public static byte[][] newGameLabels;
    public static byte[] waitingText;
    public static byte[][] opponentWaitLabels;
    public static byte[][] joinLabels;
    public static byte[][] leftLabels;
    // choice on the new-game screen: true = local game, false = network game
    public static boolean localGame = true;
    // set while waiting for the remote player
    public static boolean waitingForOpponent = false;
    // whether the enemy fleet is drawn as well
    public static boolean enemyFleetVisible = false;
    // whether ship sprites are drawn on the boards
    public static boolean shipsVisible = true;

    // sprite anchor offsets per ship type, horizontal and vertical placement
    public static final int[] shipXOffsetH = {7, 13, 12, 11, 15};
    public static final int[] shipYOffsetH = {4, 14, 18, 21, 26};
    public static final int[] shipXOffsetV = {7, 13, 14, 17, 23};
    public static final int[] shipYOffsetV = {3, 15, 19, 20, 25};

    /**
     * Screen selector for updateAndDraw: 1 slides the main menu in, 2 slides it out and runs the
     * chosen entry, 3 is the main menu and 4 is play. States 5, 6 and 7 slide in, slide out and
     * drive the fleet sub-menu, 9 is the about page and 128 is the new-game choice. The exit entry
     * sets 0, which no case handles.
     */
    public static int gameState;
    // true while the score panel slides into view
    public static boolean hoverUp;
    /**
     * Vertical slide of the score line and the stars. drawScore moves it one pixel per frame
     * between -starHeight (hidden) and 2; the score uses it as its y at the top, and the stars
     * mirror it from the bottom edge.
     */
    public static int hoverY;
    /**
     * Score of the player's shots: registerHit adds 25 times the running hitStreak, and takes the
     * same amount back when the hit sank a mine.
     */
    public static int playerScore;
    // score shown on screen, eased toward playerScore
    public static int displayedScore;
    /**
     * Scored the same way as playerScore, but for the opponent's shots.
     */
    public static int aiScore;
    // consecutive hits, multiplies the points of each hit
    public static int hitStreak;
    /**
     * Stars of the player: one per hit, minus one for a sunk mine, minus the cost of a special
     * weapon (1 for retargetShot's salvo, 2 for the atom bomb, 3 for the air strike). It sets how
     * many stars drawScore shows and how far handleFireSelect lets the selection go.
     */
    public static int playerHits;
    /**
     * Opponent's counterpart of playerHits; runAi compares it with the next aiPattern entry to
     * decide whether a special weapon can be paid for.
     */
    public static int aiHits;
    /**
     * Counts the AI's plain random shots. Once it reaches 8 to 11 (a fresh random threshold each
     * time), runAi aims straight at a player's ship and resets it.
     */
    public static int missCount;
    /**
     * Decided once, when the score screen starts, from Settings.checkHighScore; it selects name
     * entry instead of a plain return to the menu.
     */
    public static boolean isHighScore;
    /**
     * Rows of name and score for the score table. They are loaded on the first frame that draws
     * the table and dropped by handleBackInput, so a new entry shows next time.
     */
    public static String[][] scoreTable;
    // exit confirmation choice (true = confirm)
    public static boolean yesNoSelected;
    // 1 = place the fleets anew, 2 = show the "please wait" line
    public static int pendingCommand;
    /**
     * Sheet of two stacked halves. The lost screen (state 12) shows the upper half; the score
     * screen (state 13) shifts the image up by gameOverHalfHeight to show the lower half in the
     * same clip.
     */
    public static Image gameOverImage;
    public static int gameOverWidth;
    public static int gameOverHalfHeight;
    /**
     * Two star frames side by side: starHalfWidth is one frame, and the second frame is shown for
     * the blink.
     */
    public static Image starImage;
    public static int starHalfWidth;
    public static int starHeight;
    /**
     * Slots per fleet, set by placeAllShips; the calls in this class give 16 + 8 + 4 + 2 + 1 = 31.
     */
    public static int shipCount;
    /**
     * Number of ships that drawShips draws from each fleet. The sub-menu raises it by one per
     * frame up to shipCount, so a new fleet appears ship by ship.
     */
    public static int placedShips;
    // per cell: -1 = outside the sea; bits 0/1 = miss/hit on the player's board,
    // bits 8/9 = miss/hit on the enemy's board, bits 4..7 = distance marker + 1
    public static int[] cellX;
    public static int[] cellY;
    public static int[] cellFlags;
    /**
     * Board size in cells, read from a.map. Every cell array is indexed row * mapWidth + col; for
     * example, col 3, row 2 on a 10-wide board is index 23.
     */
    public static int mapWidth;
    public static int mapHeight;
    // each ship: [0] = length | 0x100 vertical | 0x200 sunk | hit bits << 16, then col/row pairs
    public static int[][] playerShips;
    /**
     * Same layout as playerShips. Shots with isPlayer true are tested against this fleet and drawn
     * on the right board; the opponent's shots go against playerShips on the left.
     */
    public static int[][] enemyShips;
    /**
     * Aim of the player on the enemy board. It starts at the centre cell, and handleCursorMove
     * undoes any step onto a cell flagged outside the sea.
     */
    public static int cursorCol;
    public static int cursorRow;
    public static Image cursorImage;
    public static int cursorFrameW;
    public static int cursorFrameH;
    /**
     * Target of the shot being animated. Every animation method rewrites it each frame, and
     * retargetShot derives its next cell from it.
     */
    public static int lockedCol;
    public static int lockedRow;
    // set while an air strike is running
    public static boolean airStrikeActive;
    /**
     * Centre of the parked plane icon; loadAssets subtracts half a frame so it becomes the
     * sprite's top-left corner. bombX/bombY and fireX/fireY are shifted the same way.
     */
    public static int airX = 44;
    public static int airY = 26;
    public static Image airImage;
    public static int airFrameW;
    public static int airFrameH;
    public static Image air2Image;
    public static int air2FrameW;
    public static int air2FrameH;
    public static Image airStrikeImage;
    public static int airStrikeFrameW;
    public static int airStrikeFrameH;
    public static int bombX = 109;
    public static int bombY = 25;
    public static Image bombImage;
    public static int bombFrameW;
    public static int bombFrameH;
    public static Image atomBlowImage;
    public static int atomBlowFrameW;
    public static int atomBlowFrameH;
    // side to move (1 = player, 2 = opponent)
    public static int playerSide;
    /**
     * Turn rule after a mine, and registerHit sets it to 1. When that shot ends, the turn passes
     * to the other side and the value becomes 2. When that side's next shot ends, it keeps the
     * turn whatever it hit and the value wraps to 0, so the other side fires at least twice in a
     * row. Steps happen only when salvoCount is 0.
     */
    public static int shotCycle;
    // AI state after a hit (0 = random search)
    public static int huntMode;
    // set when a marker next to a ship was placed on the player's board
    public static int followUpActive;
    /**
     * Cell whose distance marker showed 1 on the player's board; runAi probes its unmarked
     * neighbours while followUpActive is set.
     */
    public static int followUpCol;
    public static int followUpRow;
    /**
     * Next entry of aiPattern; it is advanced with & 15, so it wraps after 16.
     */
    public static int aiPatternIndex;
    // weapons the AI uses in turn
    public static int[] aiPattern;
    public static Image catImage;
    public static int catWidth;
    public static int catHeight;
    public static Image catHandsImage;
    public static int catHandsWidth;
    public static int catHandsHeight;
    /**
     * Centre of the cat across both boards, picked at random each time its rise starts.
     */
    public static int catX;
    public static Image backgroundImage;
    public static Image backImage;
    public static int backHeight;
    public static int backWidth;
    /**
     * Top of the sea image: 160 minus its height puts the image on the bottom screen edge.
     */
    public static int backOffsetY;
    /**
     * Board buffers in grid coordinates, with the grid drawn at 9, 45 plus the scroll. A starts as
     * the sea under the grid and collects the opponent's markers and the player's sunk ships. B
     * starts as the grid image and collects the player's markers and the enemy's sunk ships.
     */
    public static Image backBufferA;
    public static Graphics backGraphicsA;
    public static Image backBufferB;
    public static Graphics backGraphicsB;
    public static int gridHeight;
    public static int gridWidth;
    public static Image fireImage;
    public static int fireFrameW;
    public static int fireFrameH;
    // hit explosion frames
    public static Image fireBlowImage;
    public static int fireBlowFrameW;
    public static int fireBlowFrameH;
    // miss splash frames
    public static Image fireMissImage;
    public static int fireMissFrameW;
    public static int fireMissFrameH;
    // animation step of the current shot (0 = no shot running)
    public static int shotPhase;
    /**
     * Frame counter of an air strike or atom bomb. During the climb it grows by a quarter of
     * itself per frame, afterwards by 8 per frame, and it is 0 while neither runs.
     */
    public static int airPhaseBase;
    /**
     * Value of airPhaseBase when the air strike's climb ended; the return flight measures its
     * distance from it.
     */
    public static int airPhase;
    // true if the current shot hit a ship
    public static boolean hitOnShot;
    public static int fireX = 27;
    public static int fireY = 25;
    // vertical screen shake per animation step
    public static byte[] wobbleOffsets = {3, -5, 3, -1};
    public static final int wobbleLength = wobbleOffsets.length;
    public static Image markImage;
    public static int markFrameW;
    public static int markFrameH;
    /**
     * Direction of the grid reveal: true widens bgScrollX toward gridWidth, false narrows it
     * toward 0.
     */
    public static boolean scrollingDown;
    /**
     * Visible width of the grids outside play. It changes by bgScrollStep (gridWidth / 16) per
     * frame, so a full reveal takes 16 frames.
     */
    public static int bgScrollX;
    public static int bgScrollStep;
    public static Image[] shipImages;
    public static int[] shipFrameW;
    public static int[] shipFrameH;
    /**
     * Camera shift. scrollOffsetX comes from backOffsets and moves the view between the boards;
     * scrollOffsetY shifts the scene down while menus slide and also carries the shot shake.
     */
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    // horizontal scroll positions between the two boards
    public static short[] backOffsets;
    public static int backMaxIndex;
    /**
     * Position in backOffsets, kept between 0 and backMaxIndex and moved one entry per frame by
     * scrollBack.
     */
    public static int backIndex;
    public static Image menuSubImage;
    public static int menuSubWidth;
    /**
     * Y of the sub-menu panel per slide step. scrollMax, set in loadAssets, is the last index plus
     * 4, so the slide holds at the last position for four more steps.
     */
    public static short[] menuSubOffsets;
    public static int scrollIndex;
    public static int scrollMax;
    public static Image menuImage;
    public static int menuWidth;
    public static byte[][] subMenuLabels;
    /**
     * Y of the main menu panel per slide step; menuIndex runs from 0 to menuMaxIndex.
     */
    public static short[] menuOffsets;
    public static int menuIndex;
    public static int menuMaxIndex;
    public static int subMenuIndex;
    public static int subMenuMaxIndex;
    /**
     * Highlighted row of activeMenuLabels. handleMenuInput and the slide-out add 1 to it when
     * noGameToContinue is set, to get the action number.
     */
    public static int mainMenuIndex;
    public static byte[][] menuLabels;
    /**
     * Main menu rows in use, built by ensureMenuList whenever it is null. Code sets it to null to
     * force a rebuild after the sound setting or noGameToContinue changes.
     */
    public static byte[][] activeMenuLabels;
    public static byte[][] soundLabels;
    public static byte[][] helpLabels;
    public static byte[][] aboutLabels;
    public static byte[][] exitLabels;
    public static byte[][] exitYesNoLabels;
    public static byte[][] scoreLabels;
    public static byte[][] pressLabels;
    public static byte[] pleaseWaitText;
    // first visible line of the help text
    public static int helpScrollIndex = 0;
    // name entered for the score table
    public static StringBuffer nameBuffer;
    /**
     * Real letter at userCursor, kept here while the buffer shows a blank for the blink; a space
     * means no letter is held yet.
     */
    public static char userChar;
    public static int userCursor;
    public static Image aboutImage;
    public static int aboutWidth;
    /**
     * Cell of the AI's first hit on a ship; in huntMode 4 the AI walks outward from there.
     */
    public static int firstHitCol;
    public static int firstHitRow;
    /**
     * Cell of the AI's second hit; in huntMode 3 the AI walks onward from it in sweepDirection.
     */
    public static int sweepCol;
    public static int sweepRow;
    // 0 = up, 1 = down, 2 = left, 3 = right
    public static int sweepDirection;
    // set while the weapon selection popup is open
    public static boolean fireSelectOpen;
    public static Image menuSelectImage;
    public static int menuSelectWidth;
    public static int menuSelectHeight;
    /**
     * Popup choice: 0 is the plain shot, 1 the salvo (retargetShot), 2 the atom bomb and 3 the air
     * strike.
     */
    public static int fireSelectIndex;
    public static byte[][] fireSelectLabels;
    /**
     * Shots left in a retargetShot salvo after the current one; the turn rules in animateFireShot
     * wait until it is 0.
     */
    public static int salvoCount;
    /**
     * Set when there is no round to resume; the main menu then shows one row fewer and shifts its
     * actions by one.
     */
    public static boolean noGameToContinue;
    // nonzero once one side has lost all ships
    public static int gameResult;
    public static Image tipsImage;
    public static int tipsWidth;
    public static int tipsHeight;
    /**
     * Banner shown by updateTips: 1 when the player sank a mine, 2 when the opponent did, and 3
     * shows leftLabels and ends the round when it expires; 0 shows nothing.
     */
    public static int resultBanner;
    /**
     * Frames left for the banner, reset to 30 each time one expires.
     */
    public static int bannerTicks;
    public static byte[][] tipsMineLabels;
    public static byte[][] tipsDoubleLabels;
    /**
     * Advanced once per updateAndDraw call; masks of it pick animation frames and blink phases.
     */
    public static int frameCounter;
    // number of frames a key has been held
    public static int keyHoldCount;
    /**
     * Graphics of the current frame, stored by updateAndDraw for every draw method.
     */
    public static Graphics frameGraphics;
    public static Random random;
    /**
     * Countdown in frames after the opponent has joined and a message has appeared. It is kept at
     * 50 while waiting, and at 0 it sends the screen back to state 2.
     */
    public static long timeoutTicks;
    // set while an atom bomb is running
    public static boolean atomBombActive;
    /**
     * Frame of the nine-frame atom blast, from 0 to 8.
     */
    public static int atomBlowIndex;

    /**
     * Loads text entries, images and offset tables once, seeds the shared Random, resets the board
     * with loadMap and starts the main-menu slide (gameState 1). An exception at any step is
     * caught here, so every field assigned after that step keeps its default value.
     */
    public static void loadAssets() {
        try {
            TextRenderer.selectFont(0);
            newGameLabels = TextRenderer.splitEntries("new_game");
            waitingText = TextRenderer.decodeEntry("waiting");
            opponentWaitLabels = TextRenderer.splitEntries("w_opponent");
            joinLabels = TextRenderer.splitEntries("join");
            leftLabels = TextRenderer.splitEntries("left");
            // No round exists yet, so the menu starts without its resume row.
            noGameToContinue = true;
            pendingCommand = 0;
            random = null;
            // One generator seeded from the clock serves fleet placement, the AI, the cat and
            // aiPattern.
            random = new Random(System.currentTimeMillis());
            gameState = 1;
            // Must come before bgScrollStep below, which needs the gridWidth that loadMap reads.
            loadMap();
            System.gc();
            tipsImage = SplashScreen.loadImage("tips.png");
            tipsWidth = tipsImage.getWidth();
            tipsHeight = tipsImage.getHeight();
            gameOverImage = SplashScreen.loadImage("game_over.png");
            gameOverWidth = gameOverImage.getWidth();
            gameOverHalfHeight = gameOverImage.getHeight() >> 1;
            backgroundImage = SplashScreen.loadImage("background.png");
            scrollingDown = false;
            bgScrollX = 0;
            bgScrollStep = gridWidth >> 4;
            // horizontal scroll offsets between the boards
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(SplashScreen.readResource("back.h")));
            // One short for every two bytes of SplashScreen.resourceSize, read right after the
            // readResource call it belongs to; DataInputStream reads each short big-endian.
            backOffsets = new short[SplashScreen.resourceSize >> 1];
            backMaxIndex = backOffsets.length - 1;
            backIndex = 0;
            int i = 0;
            // The do-while reads before it tests, so the table must hold at least one entry.
            do {
                backOffsets[i++] = dis.readShort();
                if (i >= backOffsets.length)
                    break;
            } while (true);
            dis.close();
            // ship sprites
            int shipType = 5;
            // Loads ship1.png to ship5.png into slots 0 to 4, indexed by ship length minus 1. Each
            // sheet has 5 frames across and 2 rows: frames 0 to 3 animate ships still afloat and
            // frame 4 is the sunk look. The top row is used for vertical ships and the bottom row
            // for horizontal ones.
            shipImages = new Image[5];
            shipFrameW = new int[5];
            shipFrameH = new int[5];
            while (--shipType >= 0) {
                shipImages[shipType] = SplashScreen.loadImage("ship" + (shipType + 1) + ".png");
                shipFrameW[shipType] = shipImages[shipType].getWidth() / 5;
                shipFrameH[shipType] = shipImages[shipType].getHeight() >> 1;
            }
            menuImage = SplashScreen.loadImage("menu.png");
            menuWidth = menuImage.getWidth();
            // please_wait is decoded in font 3, then font 0 is selected again for the menu texts.
            TextRenderer.selectFont(3);
            pleaseWaitText = TextRenderer.decodeEntry("please_wait");
            TextRenderer.selectFont(0);
            menuLabels = TextRenderer.splitEntries("menu");
            soundLabels = TextRenderer.splitEntries("sound");
            helpLabels = TextRenderer.splitEntries("help");
            aboutLabels = TextRenderer.splitEntries("about");
            exitLabels = TextRenderer.splitEntries("exit");
            exitYesNoLabels = TextRenderer.splitEntries("exit_yesno");
            scoreLabels = TextRenderer.splitEntries("score");
            pressLabels = TextRenderer.splitEntries("press");
            tipsMineLabels = TextRenderer.splitEntries("tips_mine");
            tipsDoubleLabels = TextRenderer.splitEntries("tips_double");
            mainMenuIndex = 0;
            // vertical positions of the main menu panel
            DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(SplashScreen.readResource("menu.h")));
            menuOffsets = new short[SplashScreen.resourceSize >> 1];
            menuMaxIndex = menuOffsets.length - 1;
            menuIndex = 0;
            int i2 = 0;
            do {
                menuOffsets[i2++] = dis2.readShort();
                if (i2 >= menuOffsets.length)
                    break;
            } while (true);
            dis2.close();
            subMenuLabels = TextRenderer.splitEntries("sub_menu");
            menuSubImage = SplashScreen.loadImage("menu_sub.png");
            menuSubWidth = menuSubImage.getWidth();
            // vertical positions of the sub-menu panel
            DataInputStream dis3 = new DataInputStream(new ByteArrayInputStream(SplashScreen.readResource("menu_sub.h")));
            menuSubOffsets = new short[SplashScreen.resourceSize >> 1];
            // Four extra steps hold the panel at its last position; drawSubMenu and
            // drawWaitingLine clamp the index to scrollMax - 4.
            scrollMax = menuSubOffsets.length - 1 + 4;
            int i3 = 0;
            do {
                menuSubOffsets[i3++] = dis3.readShort();
                if (i3 >= menuSubOffsets.length)
                    break;
            } while (true);
            dis3.close();
            subMenuIndex = 0;
            subMenuMaxIndex = subMenuLabels.length - 1;
            scrollOffsetX = 0;
            // The scene starts shifted down by the full menu slide, and tickTransition steps it
            // back to 0 as the panel slides in.
            scrollOffsetY = menuMaxIndex;
            playerSide = 1;
            cursorImage = SplashScreen.loadImage("cursor.png");
            // Cursor sheet of 8 frames, cycled by frameCounter & 7 in drawCursor.
            cursorFrameW = cursorImage.getWidth() >> 3;
            cursorFrameH = cursorImage.getHeight();
            fireImage = SplashScreen.loadImage("fire.png");
            // Cannon fire frames; animateFireShot shows frames 0 to 5 during shot phases 2 to 7.
            fireFrameW = fireImage.getWidth() / 8;
            fireFrameH = fireImage.getHeight();
            // Turns the fixed launch point into the sprite's top-left corner.
            fireX -= fireFrameW >> 1;
            fireY -= fireFrameH >> 1;
            fireBlowImage = SplashScreen.loadImage("fire_blow.png");
            fireBlowFrameW = fireBlowImage.getWidth() >> 3;
            fireBlowFrameH = fireBlowImage.getHeight();
            fireMissImage = SplashScreen.loadImage("fire_miss.png");
            fireMissFrameW = fireMissImage.getWidth() >> 3;
            fireMissFrameH = fireMissImage.getHeight();
            markImage = SplashScreen.loadImage("mark.png");
            // Four marker frames, for distances 0 to 3, picked by markCell.
            markFrameW = markImage.getWidth() >> 2;
            markFrameH = markImage.getHeight();
            starImage = SplashScreen.loadImage("star.png");
            starHalfWidth = starImage.getWidth() >> 1;
            starHeight = starImage.getHeight();
            hoverUp = false;
            // Starts one star height above the screen, hidden until play slides it in.
            hoverY = -starHeight;
            fireSelectOpen = false;
            menuSelectImage = SplashScreen.loadImage("menu_select.png");
            menuSelectWidth = menuSelectImage.getWidth();
            menuSelectHeight = menuSelectImage.getHeight();
            TextRenderer.selectFont(3);
            fireSelectLabels = TextRenderer.splitEntries("fire_select");
            fireSelectIndex = 0;
            airImage = SplashScreen.loadImage("air.png");
            // Plane sheets are 4 frames wide and cycled by frameCounter & 3; the strike strip
            // image is a single frame.
            airFrameW = airImage.getWidth() >> 2;
            airFrameH = airImage.getHeight();
            air2Image = SplashScreen.loadImage("air2.png");
            air2FrameW = air2Image.getWidth() >> 2;
            air2FrameH = air2Image.getHeight();
            airStrikeImage = SplashScreen.loadImage("air_strike.png");
            airStrikeFrameW = airStrikeImage.getWidth();
            airStrikeFrameH = airStrikeImage.getHeight();
            airX -= airFrameW >> 1;
            airY -= airFrameH >> 1;
            bombImage = SplashScreen.loadImage("atom_bomb.png");
            // Bomb sheet of 8 frames: the rise cycles frames 0 to 3, and the fall picks its frame
            // from its height.
            bombFrameW = bombImage.getWidth() >> 3;
            bombFrameH = bombImage.getHeight();
            atomBlowImage = SplashScreen.loadImage("atom_blow.png");
            // Atom blast sheet of 9 frames, matching atomBlowIndex 0 to 8.
            atomBlowFrameW = atomBlowImage.getWidth() / 9;
            atomBlowFrameH = atomBlowImage.getHeight();
            bombX -= bombFrameW >> 1;
            bombY -= bombFrameH >> 1;
            catImage = SplashScreen.loadImage("cat.png");
            catWidth = catImage.getWidth();
            catHeight = catImage.getHeight();
            catHandsImage = SplashScreen.loadImage("cat_hands.png");
            catHandsWidth = catHandsImage.getWidth();
            catHandsHeight = catHandsImage.getHeight();
            // Keeps the cat off to the left until drawBackground picks a position at the start of
            // a rise.
            catX = -128;
            aiPatternIndex = 0;
            aiPattern = null;
            aiPattern = new int[16];
            // Sixteen weapon choices, each (nextInt & 0xffff) % 3, so 0, 1 or 2. runAi treats each
            // value both as the weapon and as the star count it needs.
            int k = 16;
            while (--k >= 0) {
                aiPattern[k] = (random.nextInt() & 0xffff) % 3;
            }
            aboutImage = SplashScreen.loadImage("about.png");
            aboutWidth = aboutImage.getWidth();
            System.gc();
        } catch (Exception exception) {
        }
    }

    /**
     * Starts a round from scratch: reads the cell table from a.map, recreates both board buffers
     * so earlier markers and sunk ships are gone, and zeroes every per-round counter. It places no
     * ships; drawMenu's pendingCommand 1 path calls placeAllShips for both fleets right after it.
     * Exceptions are swallowed as in loadAssets.
     */
    private static void loadMap() {
        try {
            System.gc();
            waitingForOpponent = false;
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(SplashScreen.readResource("a.map")));
            // a.map starts with width and height bytes, then holds two big-endian shorts per cell
            // (screen x and y of its centre), read from the last index back to the first.
            mapWidth = data.readUnsignedByte();
            mapHeight = data.readUnsignedByte();
            cellX = new int[mapWidth * mapHeight];
            cellY = new int[mapWidth * mapHeight];
            cellFlags = new int[mapWidth * mapHeight];
            int v = mapWidth * mapHeight;
            while (--v >= 0) {
                cellX[v] = data.readShort();
                cellY[v] = data.readShort();
                // An x of -1 marks a cell outside the sea. Its flag of -1 keeps the cursor off it
                // (flag < 0), keeps placement and the AI search off it (flag != 0), and makes
                // runAi reject packets aimed at it.
                cellFlags[v] = cellX[v] != -1 ? 0 : -1;
            }
            data.close();
            backImage = SplashScreen.loadImage("back.png");
            backHeight = backImage.getHeight();
            backWidth = backImage.getWidth();
            backOffsetY = 160 - backHeight;
            Image backGrid = SplashScreen.loadImage("back_grid.png");
            gridHeight = backGrid.getHeight();
            gridWidth = backGrid.getWidth();
            // Both buffers are mutable images of grid size, so markers drawn into them stay from
            // frame to frame.
            backBufferA = Image.createImage(gridWidth, gridHeight);
            backBufferB = Image.createImage(gridWidth, gridHeight);
            backGraphicsA = backBufferA.getGraphics();
            backGraphicsB = backBufferB.getGraphics();
            // Copies the sea area that lies under the grid (grid drawn at 9, 45, sea at
            // backOffsetY) into buffer A; B gets the grid image.
            backGraphicsA.drawImage(backImage, -9, -(45 - backOffsetY), 0);
            backGraphicsB.drawImage(backGrid, 0, 0, 0);
            placedShips = 0;
            huntMode = 0;
            followUpActive = 0;
            cursorCol = mapWidth >> 1;
            cursorRow = mapHeight >> 1;
            shotCycle = 0;
            airStrikeActive = false;
            isHighScore = false;
            gameResult = 0;
            atomBlowIndex = 0;
            salvoCount = 0;
            playerScore = 0;
            displayedScore = 0;
            aiScore = 0;
            hitStreak = 0;
            playerHits = 0;
            aiHits = 0;
            shotPhase = 0;
            airPhaseBase = 0;
            resultBanner = 0;
            // Each banner lasts 30 frames.
            bannerTicks = 30;
            nameBuffer = null;
            // Three-letter name for the score table, edited in place by handleNameInput.
            nameBuffer = new StringBuffer("AAA");
            userCursor = 0;
            userChar = ' ';
            pendingCommand = 0;
            // Drops a key still held from the menu, so it does not act in the new round.
            GameCanvas.clearKeys();
        } catch (Exception exception) {
        }
    }

    /**
     * One frame: stores g, advances frameCounter, then lets the current gameState read keys,
     * update and draw. Each case ends the frame, and a state change takes effect on the next call.
     */
    public static void updateAndDraw(Graphics g) {
        frameGraphics = g;
        frameCounter++;
        switch (gameState) {
            case 1:
                // The menu slides in over several frames; state 3 takes keys only once
                // tickTransition reports the menu fully shown.
                if (tickTransition()) {
                    gameState = 3;
                }
                return;
            case 2: {
                // main menu slides away, then the chosen entry is carried out
                scrollIndex = 0;
                // Action number of the highlighted row: with noGameToContinue set, the first row
                // means action 1 (new game). While a new game is starting, the scene shifts down
                // along with the slide-out.
                int action = noGameToContinue ? mainMenuIndex + 1 : mainMenuIndex;
                if (scrollOffsetY < menuMaxIndex && action == 1) {
                    scrollOffsetY++;
                }
                // menuIndex counts the panel back out; below 0 it is gone and the action runs.
                // Action 0 resumes play, and 1 opens the fleet sub-menu for a local game, or for a
                // network one once GameCanvas.tickEnabled is set (else back to state 1). Action 6
                // sets GameCanvas.stopRequested.
                if (--menuIndex < 0) {
                    switch (action) {
                        case 0:
                            gameState = 4;
                            return;
                        case 1: {
                            int next;
                            if (localGame) {
                                noGameToContinue = false;
                                next = 5;
                            } else {
                                noGameToContinue = true;
                                activeMenuLabels = null;
                                ensureMenuList();
                                if (GameCanvas.tickEnabled) {
                                    noGameToContinue = false;
                                    next = 5;
                                } else {
                                    next = 1;
                                }
                            }
                            gameState = next;
                            return;
                        }
                        case 6:
                            gameState = 0;
                            GameCanvas.stopRequested = true;
                            return;
                        default:
                            break;
                    }
                }
                drawMenu();
                return;
            }
            case 3:
                handleMenuInput();
                drawMenu();
                return;
            case 4:
                // The opponent moves only on its turn, once scrollBack has brought backIndex to 0
                // and no shot runs; key 0x20 can still leave to the menu meanwhile.
                if (playerSide == 2 && backIndex == 0 && shotPhase == 0) {
                    runAi();
                    leaveToMenu(false);
                }
                // During play the score panel stays slid in, and the camera follows playerSide.
                hoverUp = true;
                scrollBack();
                drawBackground();
                drawShips();
                if (GameCanvas.tickEnabled) {
                    drawWaitingLine();
                }
                // A running shot is stepped again each frame at its locked target, on behalf of
                // the side whose turn it is. A salvo's next shot starts in the frame its current
                // one ends, since retargetShot only acts at shotPhase 0.
                if (shotPhase != 0) {
                    boolean isPlayer = playerSide == 1;
                    if (airStrikeActive) {
                        animateAirStrike(lockedCol, lockedRow, isPlayer);
                    } else if (atomBombActive) {
                        animateAtomBomb(lockedCol, lockedRow, isPlayer);
                    } else {
                        animateFireShot(lockedCol, lockedRow, isPlayer);
                        if (salvoCount != 0) {
                            retargetShot(lockedCol, lockedRow, isPlayer);
                        }
                    }
                } else if (playerSide == 1) {
                    // On the player's turn, either the weapon popup or the cursor takes the keys.
                    if (fireSelectOpen) {
                        handleFireSelect();
                        drawSelectList();
                    } else {
                        leaveToMenu(false);
                        // In a network game the cursor stays idle until LoginScreen.opponentShips
                        // is set.
                        if (LoginScreen.opponentShips != null || !GameCanvas.tickEnabled) {
                            waitingForOpponent = false;
                            handleCursorMove();
                            drawCursor();
                        }
                    }
                }
                updateTips();
                return;
            case 5:
                // State 5 slides the fleet sub-menu in over scrollMax frames, then state 7 takes
                // keys. playerSide 2 makes scrollBack step backIndex toward 0 meanwhile.
                if (++scrollIndex == scrollMax) {
                    gameState = 7;
                }
                scrollingDown = true;
                hoverUp = false;
                subMenuIndex = 0;
                playerSide = 2;
                scrollBack();
                drawSubMenu();
                return;
            case 6:
                // State 6 slides the sub-menu out. When done, the player moves first, and in a
                // network game playerShips is passed to LoginScreen.sendData.
                if (scrollOffsetY > 0) {
                    scrollOffsetY--;
                }
                if (--scrollIndex < 0) {
                    GameCanvas.clearKeys();
                    scrollOffsetY = 0;
                    gameState = 4;
                    playerSide = 1;
                    if (GameCanvas.tickEnabled) {
                        LoginScreen.sendData(playerShips);
                    }
                    return;
                }
                scrollingDown = false;
                drawSubMenu();
                return;
            case 7:
                handleSubMenuInput();
                drawSubMenu();
                return;
            // Help, about, score table and exit question share the menu panel and differ only in
            // key handler and drawMenu content.
            case STATE_HELP:
                handleHelpInput();
                drawMenu();
                return;
            case 9:
                handleBackInput();
                drawMenu();
                return;
            case STATE_HIGHSCORES:
                handleBackInput();
                drawMenu();
                return;
            case STATE_EXIT_YESNO:
                handleYesNoInput();
                drawMenu();
                return;
            case STATE_GAMEOVER:
                // Game-over states first slide the menu panel in, and take keys only once it is
                // shown.
                if (!tickTransition()) {
                    return;
                }
                handleBackInput();
                drawMenu();
                return;
            case STATE_GAMEOVER_SCORE:
                // gameResult is nonzero only on the first frame here, because it is cleared at
                // once, so the high-score check runs a single time.
                if (gameResult != 0) {
                    gameResult = 0;
                    GameCanvas.clearKeys();
                    isHighScore = Settings.checkHighScore(playerScore);
                }
                if (!tickTransition()) {
                    return;
                }
                if (isHighScore) {
                    handleNameInput();
                } else {
                    handleBackInput();
                }
                drawMenu();
                return;
            // New-game choice between local and network play.
            case 128:
                handleNewGameMenu();
                drawMenu();
                return;
            default:
                return;
        }
    }

    // slides the menu panel in; true once it is fully shown
    private static boolean tickTransition() {
        // Returns true without drawing once the panel is fully shown, so the caller draws.
        // Otherwise it moves one step, eases scrollOffsetY back to 0 and rebuilds activeMenuLabels
        // if needed, before drawing.
        if (menuIndex == menuMaxIndex) {
            return true;
        }
        menuIndex++;
        if (scrollOffsetY > 0) {
            scrollOffsetY--;
        }
        ensureMenuList();
        scrollingDown = false;
        hoverUp = false;
        drawMenu();
        return false;
    }

    /**
     * Draws the scene back to front with a clip per layer: the sky at half the scroll, the sea
     * once per board, the cat, the parked plane and bomb icons, both grids and the score. The
     * right board's copy of each layer is offset by backWidth.
     */
    private static void drawBackground() {
        frameGraphics.setClip(0, 0, 128, 160);
        frameGraphics.drawImage(backgroundImage, scrollOffsetX >> 1, (scrollOffsetY >> 1) - 16, 0);
        int backY = backOffsetY + scrollOffsetY;
        frameGraphics.drawImage(backImage, scrollOffsetX, backY, 0);
        frameGraphics.drawImage(backImage, scrollOffsetX + backWidth, backY, 0);
        // the cat peeks out from behind the sea now and then
        int catRise = (frameCounter & 0x1ff) << 1;
        // catRise runs from 0 to 1022 in steps of 2, and the cat shows only while it is below 4 *
        // catHeight. With catHeight 20, the cat rises for catRise 0 to 20 and holds at 20 up to
        // 39. After that, 60 - catRise brings it down to 0 at 60, and below that the clip hides
        // it.
        if (catRise < catHeight << 2) {
            if (catRise == 0) {
                // New centre for each rise, between catWidth and 2 * backWidth - catWidth - 1,
                // across both boards.
                catX = (random.nextInt() & 0xffff) % ((backWidth << 1) - (catWidth << 1)) + catWidth;
            }
            if (catRise > catHeight && catRise < catHeight << 1) {
                catRise = catHeight;
            }
            if (catRise >= catHeight << 1) {
                catRise = catHeight * 3 - catRise;
            }
            // The clip ends at the sea line, so only the part above it shows. The hands are drawn
            // afterwards, without that clip, at the waterline over the sea.
            frameGraphics.setClip(0, 0, 128, backY);
            frameGraphics.drawImage(catImage, catX - (catWidth >> 1) + scrollOffsetX, backY - catRise, 0);
            frameGraphics.setClip(0, 0, 128, 160);
            frameGraphics.drawImage(catHandsImage, catX - (catHandsWidth >> 1) + scrollOffsetX, backY - (catHandsHeight >> 2), 0);
        }
        // Each parked icon is hidden while its weapon's animation draws its own sprite. The bomb
        // clip shows only the upper half of its first frame.
        if (!airStrikeActive) {
            frameGraphics.setClip(airX + scrollOffsetX, airY + scrollOffsetY, airFrameW, airFrameH);
            frameGraphics.drawImage(airImage, airX + scrollOffsetX, airY + scrollOffsetY, 0);
            frameGraphics.setClip(airX + scrollOffsetX + backWidth, airY + scrollOffsetY, airFrameW, airFrameH);
            frameGraphics.drawImage(airImage, airX + scrollOffsetX + backWidth, airY + scrollOffsetY, 0);
        }
        if (!atomBombActive) {
            frameGraphics.setClip(bombX + scrollOffsetX, bombY + scrollOffsetY, bombFrameW, bombFrameH >> 1);
            frameGraphics.drawImage(bombImage, bombX + scrollOffsetX, bombY + scrollOffsetY, 0);
            frameGraphics.setClip(bombX + scrollOffsetX + backWidth, bombY + scrollOffsetY, bombFrameW, bombFrameH >> 1);
            frameGraphics.drawImage(bombImage, bombX + scrollOffsetX + backWidth, bombY + scrollOffsetY, 0);
        }
        // Outside play, the grids are revealed or hidden by bgScrollStep per frame, clamped to 0
        // and gridWidth.
        if (!scrollingDown) {
            bgScrollX -= bgScrollStep;
            if (bgScrollX <= 0) {
                bgScrollX = 0;
            }
        } else {
            bgScrollX += bgScrollStep;
            if (bgScrollX >= gridWidth) {
                bgScrollX = gridWidth;
            }
        }
        // In play both grids are full width, and the left board shows buffer A with the opponent's
        // shots. Elsewhere both boards show buffer B, cut to bgScrollX.
        int clipW = gameState == 4 ? gridWidth : bgScrollX;
        int gridX = 9 + scrollOffsetX;
        int gridY = 45 + scrollOffsetY;
        frameGraphics.setClip(gridX, gridY, clipW, gridHeight);
        frameGraphics.drawImage(gameState == 4 ? backBufferA : backBufferB, gridX, gridY, 0);
        int gridX2 = gridX + backWidth;
        frameGraphics.setClip(gridX2, gridY, clipW, gridHeight);
        frameGraphics.drawImage(backBufferB, gridX2, gridY, 0);
        drawScore();
    }

    /**
     * Slides the score panel one pixel per frame toward hoverUp's target, eases the shown number
     * and draws it right-aligned at the top. One blinking star per playerHits goes at the bottom,
     * and both move with half the horizontal scroll.
     */
    private static void drawScore() {
        if (hoverUp) {
            if (hoverY < 2) {
                hoverY++;
            }
        } else if (hoverY > -starHeight) {
            hoverY--;
        }
        // Example: with score 100 and 0 shown, the first step is (100 + 15) >> 4 = 7, then (93 +
        // 15) >> 4 = 6, and so on; a gap of 1 still gives (1 + 15) >> 4 = 1.
        if (displayedScore < playerScore) {
            // Eases by a sixteenth of the gap, rounded up so that it reaches the real score.
            displayedScore += (playerScore - displayedScore + 15) >> 4;
        } else {
            displayedScore = playerScore;
        }
        StringBuffer scoreStr = new StringBuffer();
        scoreStr.append(displayedScore);
        TextRenderer.selectFont(2);
        // Right-aligned with one glyph of margin: x is 128 minus (digits + 1) glyphs, shifted by
        // half of scrollOffsetX + backWidth.
        int x = 128 - (scoreStr.length() + 1) * TextRenderer.glyphWidth + ((scrollOffsetX + backWidth) >> 1);
        TextRenderer.drawBuffer(scoreStr, x, hoverY, frameGraphics);
        // one star per special weapon available
        int blink = frameCounter & 0x7f;
        // blink runs from 0 to 127. Star k shows its second frame only on the frame where blink
        // equals k, so the stars flash one after another once every 128 frames.
        for (int k = playerHits; --k >= 0; ) {
            int starX = 128 - (k + 1) * starHalfWidth + ((scrollOffsetX + backWidth) >> 1);
            int starY = 160 - hoverY - starHeight;
            frameGraphics.setClip(starX, starY, starHalfWidth, starHeight);
            frameGraphics.drawImage(starImage, starX - (blink == k ? starHalfWidth : 0), starY, 0);
        }
    }

    /**
     * Draws the scene with the menu panel at menuOffsets[menuIndex] and its content 44 pixels
     * lower, chosen by gameState, within a 9-row area. The default branch draws the main menu list
     * and also runs the deferred new-game setup driven by pendingCommand.
     */
    private static void drawMenu() {
        drawBackground();
        drawShips();
        int textY = menuOffsets[menuIndex];
        frameGraphics.setClip(0, 0, 128, 160);
        frameGraphics.drawImage(menuImage, (128 - menuWidth) >> 1, textY, 0);
        textY += 44;
        switch (gameState) {
            case STATE_HELP:
                TextRenderer.selectFont(0);
                // Nine lines of help, starting at helpScrollIndex.
                TextRenderer.drawLinesRange(helpLabels, 64, textY, helpScrollIndex, 9, frameGraphics);
                return;
            case 9:
                frameGraphics.drawImage(aboutImage, (128 - aboutWidth) >> 1, textY, 0);
                TextRenderer.selectFont(0);
                // The version line sits right above the about lines, and both end at row 9. With 3
                // about lines, the version is on row 5 and the lines on rows 6 to 8.
                TextRenderer.drawText("VERSION " + MainMidlet.version, 64, textY + (9 - aboutLabels.length - 1) * TextRenderer.rowStep, frameGraphics);
                TextRenderer.drawLines(aboutLabels, 64, textY + (9 - aboutLabels.length) * TextRenderer.rowStep, frameGraphics);
                return;
            case STATE_HIGHSCORES: {
                // Nine rows: names start four glyphs left of centre, and scores one glyph right of
                // it.
                if (scoreTable == null) {
                    scoreTable = Settings.loadScoreRows();
                }
                TextRenderer.selectFont(0);
                int counter = 9;
                while (--counter >= 0) {
                    String name = scoreTable[counter][0];
                    TextRenderer.drawStringAdvance(name, 64 - TextRenderer.glyphWidth * 4, textY + counter * TextRenderer.rowStep, frameGraphics);
                    String score = scoreTable[counter][1];
                    TextRenderer.drawStringAdvance(score, 64 + TextRenderer.glyphWidth, textY + counter * TextRenderer.rowStep, frameGraphics);
                }
                return;
            }
            case STATE_EXIT_YESNO: {
                TextRenderer.selectFont(0);
                // Question and answer row are centred in 9 rows: with 3 question lines, (9 - 5) >>
                // 1 = 2 rows of space above. exitYesNoLabels[1] sits left of centre and uses font
                // 1 when yesNoSelected; [0] sits to the right and uses font 1 when it is not.
                int questionY = textY + ((9 - (exitLabels.length + 2)) >> 1) * TextRenderer.rowStep;
                TextRenderer.drawLines(exitLabels, 64, questionY, frameGraphics);
                questionY += exitLabels.length * TextRenderer.rowStep;
                TextRenderer.selectFont(yesNoSelected ? 1 : 0);
                TextRenderer.drawBytesAdvance(exitYesNoLabels[1], 64 - (exitYesNoLabels[1].length + 1) * TextRenderer.glyphWidth, questionY, frameGraphics);
                TextRenderer.selectFont(!yesNoSelected ? 1 : 0);
                TextRenderer.drawBytesAdvance(exitYesNoLabels[0], 64 + TextRenderer.glyphWidth, questionY, frameGraphics);
                return;
            }
            case STATE_GAMEOVER:
                // State 12 clips to the upper half of the game-over sheet.
                frameGraphics.setClip(0, textY, 128, gameOverHalfHeight);
                frameGraphics.drawImage(gameOverImage, (128 - gameOverWidth) >> 1, textY, 0);
                TextRenderer.selectFont(0);
                TextRenderer.drawLines(pressLabels, 64, textY + 7 * TextRenderer.rowStep, frameGraphics);
                return;
            case STATE_GAMEOVER_SCORE:
                frameGraphics.setClip(0, textY, 128, gameOverHalfHeight);
                // State 13 shifts the sheet up by half its height, to show the lower half in the
                // same clip.
                frameGraphics.drawImage(gameOverImage, (128 - gameOverWidth) >> 1, textY - gameOverHalfHeight, 0);
                TextRenderer.selectFont(0);
                if (isHighScore) {
                    TextRenderer.drawLines(scoreLabels, 64, textY + (9 - aboutLabels.length) * TextRenderer.rowStep, frameGraphics);
                    TextRenderer.drawText(nameBuffer.toString(), 64, textY + 8 * TextRenderer.rowStep, frameGraphics);
                    return;
                }
                TextRenderer.drawLines(pressLabels, 64, textY + 7 * TextRenderer.rowStep, frameGraphics);
                return;
            case 128: {
                // Without an opponent nickname, this shows either the local/network choice or,
                // while waitingForOpponent, the waiting text. Once a nickname exists, it shows the
                // name and the join text.
                if (LoginScreen.opponentNickname == null) {
                    if (!waitingForOpponent) {
                        int choiceY = textY + ((9 - (newGameLabels.length + 2)) >> 1) * TextRenderer.rowStep;
                        TextRenderer.selectFont(localGame ? 1 : 0);
                        TextRenderer.drawBytes(newGameLabels[1], 64, choiceY, frameGraphics);
                        TextRenderer.selectFont(!localGame ? 1 : 0);
                        TextRenderer.drawBytes(newGameLabels[0], 64, choiceY + TextRenderer.rowStep, frameGraphics);
                        return;
                    }
                    // Kept full while waiting, so the countdown after the join starts from 50.
                    timeoutTicks = 50L;
                    TextRenderer.selectFont(0);
                    int waitY = textY + TextRenderer.rowStep;
                    // Every fourth frame, the third-to-last waiting line rotates right by one byte
                    // inside the shared label array (A B C becomes C A B), which makes a running
                    // marker.
                    if ((frameCounter & 3) == 0) {
                        // rotate the waiting line by one character
                        int markerLine = opponentWaitLabels.length - 3;
                        int pos = opponentWaitLabels[markerLine].length;
                        byte last = opponentWaitLabels[markerLine][--pos];
                        while (--pos >= 0) {
                            opponentWaitLabels[markerLine][pos + 1] = opponentWaitLabels[markerLine][pos];
                        }
                        opponentWaitLabels[markerLine][0] = last;
                    }
                    TextRenderer.drawLines(opponentWaitLabels, 64, waitY, frameGraphics);
                    if (LoginScreen.lastMessage != null) {
                        TextRenderer.drawText(LoginScreen.lastMessage, 64, waitY + opponentWaitLabels.length * TextRenderer.rowStep, frameGraphics);
                    }
                    return;
                }
                TextRenderer.selectFont(0);
                int nameY = textY + TextRenderer.rowStep;
                TextRenderer.drawText(LoginScreen.opponentNickname.toUpperCase(), 64, nameY, frameGraphics);
                int joinY = nameY + TextRenderer.rowStep;
                TextRenderer.drawLines(joinLabels, 64, joinY, frameGraphics);
                if (LoginScreen.lastMessage != null) {
                    TextRenderer.drawText(LoginScreen.lastMessage, 64, joinY + joinLabels.length * TextRenderer.rowStep, frameGraphics);
                    // Counts down only once the join message exists; at 0 the menu slides out for
                    // the new game.
                    timeoutTicks -= 1L;
                    if (timeoutTicks <= 0L) {
                        gameState = 2;
                    }
                }
                return;
            }
            default: {
                // The list is centred in 9 rows: with 7 entries, ((9 - 7) >> 1) - 1 = 0, so rows
                // start one row below textY. The highlighted row is drawn again over it in font 1.
                int listY = textY + (((9 - activeMenuLabels.length) >> 1) - 1) * TextRenderer.rowStep;
                TextRenderer.selectFont(0);
                TextRenderer.drawLines(activeMenuLabels, 64, listY + TextRenderer.rowStep, frameGraphics);
                TextRenderer.selectFont(1);
                TextRenderer.drawLinesRange(activeMenuLabels, 64, listY + TextRenderer.rowStep + mainMenuIndex * TextRenderer.rowStep, mainMenuIndex, 1, frameGraphics);
                // pendingCommand 2, set when a new game is chosen, draws "please wait" in one
                // frame and drops to 1. The next frame reaches this test and runs loadMap (which
                // sets it to 0) and the blocking placement, so the text was shown the frame
                // before.
                if (pendingCommand == 1) {
                    loadMap();
                    // Each fleet is retried until placeAllShips succeeds, since a group gives up
                    // after 48 failed tries; the player fleet goes first, then the enemy fleet.
                    while (!placeAllShips(16, 8, 4, 2, 1, true)) {
                    }
                    while (!placeAllShips(16, 8, 4, 2, 1, false)) {
                    }
                }
                if (pendingCommand == 2) {
                    pendingCommand--;
                    TextRenderer.selectFont(0);
                    int j = listY + 8 * TextRenderer.rowStep;
                    TextRenderer.selectFont(3);
                    TextRenderer.drawBytes(pleaseWaitText, 64, j, frameGraphics);
                }
                return;
            }
        }
    }

    /**
     * Main menu keys, compared with ==, so only a single key counts: 1 or 4 move to the previous
     * row, 2 or 8 to the next, and 16 chooses. Each action first needs SoundPlayer.playSound(0) to
     * return true; if it does not, the key is not cleared and is tried again next frame.
     */
    private static void handleMenuInput() {
        switch (GameCanvas.keyState) {
            case 1:
            case 4:
                if (mainMenuIndex > 0 && SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    mainMenuIndex--;
                    return;
                }
                break;
            case 2:
            case 8:
                if (mainMenuIndex < activeMenuLabels.length - 1 && SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    mainMenuIndex++;
                    return;
                }
                break;
            case 16:
                if (SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    int next;
                    // Actions: 0 resumes via the slide-out and 1 opens the new-game screen with
                    // the please-wait step armed. 2 is the score table, 3 toggles and saves the
                    // sound and rebuilds the labels, 4 is help, 5 about and 6 the exit question.
                    // In a network game, choosing a new game first settles the current result and
                    // logs out.
                    switch (noGameToContinue ? mainMenuIndex + 1 : mainMenuIndex) {
                        case 0:
                            next = 2;
                            break;
                        case 1:
                            gameState = 128;
                            pendingCommand = 2;
                            if (GameCanvas.tickEnabled) {
                                if (decideResultOnLeave()) {
                                    if (gameResult == STATE_GAMEOVER_SCORE) {
                                        LoginScreen.requestSync();
                                    } else {
                                        LoginScreen.requestRefresh();
                                    }
                                }
                                LoginScreen.logout();
                            }
                            return;
                        case 2:
                            next = STATE_HIGHSCORES;
                            break;
                        case 3:
                            GameCanvas.soundOn = !GameCanvas.soundOn;
                            Settings.setSoundOn(GameCanvas.soundOn);
                            activeMenuLabels = null;
                            ensureMenuList();
                            return;
                        case 4:
                            next = STATE_HELP;
                            break;
                        case 5:
                            next = 9;
                            break;
                        case 6:
                            yesNoSelected = false;
                            next = STATE_EXIT_YESNO;
                            break;
                        default:
                            return;
                    }
                    gameState = next;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Edits the three-letter name. 1 and 2 step the letter through A to Z with wrap-around (below
     * A comes Z), and 4 and 8 move between letters. 16 or 32 move on, or, on the last letter, save
     * the score and open the score table.
     */
    private static void handleNameInput() {
        // the edited letter blinks
        if (userChar == ' ' || (frameCounter & 0xf) == 0) {
            userChar = nameBuffer.charAt(userCursor);
            nameBuffer.setCharAt(userCursor, ' ');
        }
        // The letter is blank for phases 0 to 8 of every 16 frames and shown again for 9 to 15;
        // userChar holds it meanwhile.
        if ((frameCounter & 0xf) > 8) {
            nameBuffer.setCharAt(userCursor, userChar);
        }
        switch (GameCanvas.keyState) {
            case 1:
                GameCanvas.clearKeys();
                // Steps from userChar, not from the buffer, because the buffer may hold the blink
                // blank.
                nameBuffer.setCharAt(userCursor, userChar == 'A' ? 'Z' : (char) (userChar - 1));
                userChar = nameBuffer.charAt(userCursor);
                return;
            case 2:
                GameCanvas.clearKeys();
                nameBuffer.setCharAt(userCursor, userChar == 'Z' ? 'A' : (char) (userChar + 1));
                userChar = nameBuffer.charAt(userCursor);
                return;
            case 4:
                if (userCursor > 0 && SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    // Writes the real letter back before moving, so no blink blank stays in the
                    // name.
                    nameBuffer.setCharAt(userCursor--, userChar);
                    userChar = nameBuffer.charAt(userCursor);
                    return;
                }
                break;
            case 8:
                if (userCursor < nameBuffer.length() - 1 && SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    nameBuffer.setCharAt(userCursor++, userChar);
                    userChar = nameBuffer.charAt(userCursor);
                    return;
                }
                break;
            case 16:
            case 32:
                if (SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    if (userCursor < nameBuffer.length() - 1) {
                        nameBuffer.setCharAt(userCursor++, userChar);
                        userChar = nameBuffer.charAt(userCursor);
                        return;
                    }
                    nameBuffer.setCharAt(userCursor, userChar);
                    Settings.saveHighScore(nameBuffer.toString(), playerScore);
                    // The round is over once the score is saved, so the menu loses its resume row.
                    noGameToContinue = true;
                    activeMenuLabels = null;
                    ensureMenuList();
                    gameState = STATE_HIGHSCORES;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scrolls between 0 and helpLabels.length - 9, so the nine shown lines stay filled; 16 or 32
     * return to the menu.
     */
    private static void handleHelpInput() {
        switch (GameCanvas.keyState) {
            case 1:
            case 4:
                if (helpScrollIndex > 0) {
                    GameCanvas.clearKeys();
                    helpScrollIndex--;
                    return;
                }
                break;
            case 2:
            case 8:
                if (helpScrollIndex < helpLabels.length - 9) {
                    GameCanvas.clearKeys();
                    helpScrollIndex++;
                    return;
                }
                break;
            case 16:
            case 32:
                if (SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    gameState = 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 16 or 32 return to the main menu and drop scoreTable, so it is reloaded next time.
     */
    private static void handleBackInput() {
        switch (GameCanvas.keyState) {
            case 16:
            case 32:
                if (SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    gameState = 3;
                    scoreTable = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 1 or 4 set yesNoSelected and 2 or 8 clear it. Confirming slides the menu out (state 2),
     * where the still-highlighted exit row maps to action 6; declining returns to state 3.
     */
    private static void handleYesNoInput() {
        switch (GameCanvas.keyState) {
            case 1:
            case 4:
                if (!yesNoSelected && SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    yesNoSelected = !yesNoSelected;
                    return;
                }
                break;
            case 2:
            case 8:
                if (yesNoSelected && SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    yesNoSelected = !yesNoSelected;
                    return;
                }
                break;
            case 16:
            case 32:
                if (SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    int next;
                    if (yesNoSelected) {
                        // In a network game, leaving first settles a result if decideResultOnLeave
                        // finds one, then logs out.
                        if (GameCanvas.tickEnabled) {
                            if (decideResultOnLeave()) {
                                if (gameResult == STATE_GAMEOVER_SCORE) {
                                    LoginScreen.requestSync();
                                } else {
                                    LoginScreen.requestRefresh();
                                }
                            }
                            LoginScreen.logout();
                        }
                        next = 2;
                    } else {
                        next = 3;
                    }
                    gameState = next;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the scene and the two-entry sub-menu panel at its slide position, with entry 0 taken
     * from subMenuLabels[1] in the first row. Raising placedShips by one per frame makes a freshly
     * placed fleet appear ship by ship behind it.
     */
    private static void drawSubMenu() {
        drawBackground();
        drawShips();
        if (placedShips < shipCount) {
            placedShips++;
        }
        short offset = scrollIndex < scrollMax - 4 ? menuSubOffsets[scrollIndex] : menuSubOffsets[scrollMax - 4];
        frameGraphics.setClip(0, 0, 128, 160);
        frameGraphics.drawImage(menuSubImage, (128 - menuSubWidth) >> 1, offset, 0);
        TextRenderer.selectFont(subMenuIndex != 0 ? 0 : 1);
        TextRenderer.drawBytes(subMenuLabels[1], 64, offset + 34, frameGraphics);
        TextRenderer.selectFont(subMenuIndex == 0 ? 0 : 1);
        TextRenderer.drawBytes(subMenuLabels[0], 64, offset + 34 + TextRenderer.rowStep, frameGraphics);
    }

    /**
     * Entry 0 places the player's fleet anew and sets placedShips to 0, so the fleet is drawn in
     * again. Entry 1 accepts the fleet, shows all of it and slides the sub-menu out (state 6).
     */
    private static void handleSubMenuInput() {
        switch (GameCanvas.keyState) {
            case 1:
            case 4:
                if (subMenuIndex > 0 && SoundPlayer.playSound(0)) {
                    subMenuIndex--;
                    GameCanvas.clearKeys();
                    return;
                }
                break;
            case 2:
            case 8:
                if (subMenuIndex < subMenuMaxIndex && SoundPlayer.playSound(0)) {
                    subMenuIndex++;
                    GameCanvas.clearKeys();
                    return;
                }
                break;
            case 16:
            case 32:
                if (SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    int next;
                    switch (subMenuIndex) {
                        case 0:
                            // place the player's fleet anew
                            while (!placeAllShips(16, 8, 4, 2, 1, true)) {
                            }
                            next = 0;
                            break;
                        case 1:
                            gameState = 6;
                            next = shipCount;
                            break;
                        default:
                            return;
                    }
                    placedShips = next;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the aim with key repeat: keyHoldCount 1 acts, 2 and 3 pause, and from 4 on every frame
     * acts. Direction bits are tested separately, so two keys move diagonally. A step off the
     * board or onto a cell outside the sea is undone at once; the bounds test comes first, so
     * cellFlags is only read for cells in range.
     */
    private static void handleCursorMove() {
        if (GameCanvas.keyState != 0) {
            keyHoldCount++;
        } else {
            keyHoldCount = 0;
        }
        // short pause before a held key repeats
        if (keyHoldCount < 2 || keyHoldCount >= 4) {
            if ((GameCanvas.keyState & 1) != 0 && (++cursorRow >= mapHeight || cellFlags[cursorRow * mapWidth + cursorCol] < 0)) {
                cursorRow--;
            }
            if ((GameCanvas.keyState & 2) != 0 && (--cursorRow < 0 || cellFlags[cursorRow * mapWidth + cursorCol] < 0)) {
                cursorRow++;
            }
            if ((GameCanvas.keyState & 4) != 0 && (--cursorCol < 0 || cellFlags[cursorRow * mapWidth + cursorCol] < 0)) {
                cursorCol++;
            }
            if ((GameCanvas.keyState & 8) != 0 && (++cursorCol >= mapWidth || cellFlags[cursorRow * mapWidth + cursorCol] < 0)) {
                cursorCol--;
            }
            // Fires only at a cell the player has not shot (no 0x300 bits). With no stars, the
            // plain shot starts at once and, in a network game, is passed to sendPacket; otherwise
            // the weapon popup opens.
            if ((GameCanvas.keyState & 0x10) != 0) {
                GameCanvas.clearKeys();
                if (isCellOpen(cursorCol, cursorRow, true)) {
                    if (playerHits == 0) {
                        animateFireShot(cursorCol, cursorRow, true);
                        if (GameCanvas.tickEnabled) {
                            LoginScreen.sendPacket(cursorCol, cursorRow, 0);
                            return;
                        }
                    } else {
                        fireSelectOpen = true;
                    }
                }
            }
        }
    }

    /**
     * Key 0x20, or forced, slides the main menu in with its first row highlighted; the round
     * itself is kept.
     */
    private static void leaveToMenu(boolean forced) {
        if ((GameCanvas.keyState & 0x20) != 0 || forced) {
            GameCanvas.clearKeys();
            mainMenuIndex = 0;
            activeMenuLabels = null;
            gameState = 1;
        }
    }

    /**
     * Draws the ships still afloat in the player's fleet, then, only with enemyFleetVisible, the
     * enemy fleet shifted by backWidth; placedShips limits both. Sunk ships are skipped because
     * their sprite is already in a board buffer. Each ship's frame is the incremented flash &
     * mask, so neighbouring ships show different frames among 0 to 3. The player's frames change
     * every frame; the enemy's start from a fixed value, so each enemy ship keeps one frame.
     */
    private static void drawShips() {
        if (!shipsVisible) {
            return;
        }
        int mask = 3;
        int xOff = 0;
        int flash = frameCounter & 3;
        int sideIdx = 2;
        int[][] currentShips = playerShips;
        do {
            for (int shipIdx = -1; ++shipIdx < placedShips; ) {
                int info = currentShips[shipIdx][0];
                if ((info & 0x200) == 0) {
                    int typeIdx = (info & 0xff) - 1;
                    int frameW = shipFrameW[typeIdx];
                    int frameH = shipFrameH[typeIdx];
                    int cellIdx = currentShips[shipIdx][2] * mapWidth + currentShips[shipIdx][1];
                    int destX;
                    int destY;
                    if ((info & 0x100) != 0) {
                        destX = cellX[cellIdx] - shipXOffsetV[typeIdx] + scrollOffsetX + xOff;
                        destY = cellY[cellIdx] - shipYOffsetV[typeIdx] + scrollOffsetY;
                    } else {
                        destX = cellX[cellIdx] - shipXOffsetH[typeIdx] + scrollOffsetX + xOff;
                        destY = cellY[cellIdx] - shipYOffsetH[typeIdx] + scrollOffsetY;
                    }
                    frameGraphics.setClip(destX, destY, frameW, frameH);
                    flash++;
                    frameGraphics.drawImage(shipImages[typeIdx], destX - frameW * (flash & mask), ((info & 0x100) != 0 ? destY : destY - frameH), 0);
                }
            }
            xOff = backWidth;
            currentShips = enemyShips;
            // The enemy fleet is drawn only when enemyFleetVisible; its frame mask then has no
            // effect on the loop count.
            mask = enemyFleetVisible ? mask : 256;
            flash = 65280;
        } while (--sideIdx != 0 && enemyFleetVisible);
    }

    // draws a sunk ship into the board buffer
    private static void drawShipSprite(int[] ship, boolean isPlayer) {
        // Player shots sink enemy ships into buffer B, and the opponent's shots sink player ships
        // into A. The sprite is sheet frame 4 (x shifted by 4 frames), and subtracting 9 and 45
        // turns screen coordinates into buffer coordinates.
        Graphics panel = backGraphicsA;
        int panelOffset = 0;
        if (isPlayer) {
            panel = backGraphicsB;
            panelOffset = backWidth;
        }
        int index = (ship[0] & 0xff) - 1;
        int w = shipFrameW[index];
        int h = shipFrameH[index];
        int gridIdx = ship[2] * mapWidth + ship[1];
        int dx;
        int dy;
        if ((ship[0] & 0x100) != 0) {
            dx = cellX[gridIdx] - shipXOffsetV[index] + scrollOffsetX + panelOffset - 9;
            dy = cellY[gridIdx] - shipYOffsetV[index] + scrollOffsetY - 45;
        } else {
            dx = cellX[gridIdx] - shipXOffsetH[index] + scrollOffsetX + panelOffset - 9;
            dy = cellY[gridIdx] - shipYOffsetH[index] + scrollOffsetY - 45;
        }
        panel.setClip(dx, dy, w, h);
        panel.drawImage(shipImages[index], dx - w * 4, ((ship[0] & 0x100) != 0) ? dy : dy - h, 0);
    }

    /**
     * Creates a fresh fleet array and places its groups from 5-long down to single cells, so the
     * longest ships go in while the board is emptiest. If any group fails, it returns false and
     * the caller retries the whole fleet. Single cells use distance 1, which only forbids sharing
     * a cell; longer ships use 2.
     */
    private static boolean placeAllShips(int oneCellCount, int twoCellCount, int threeCellCount, int fourCellCount, int fiveCellCount, boolean playerFleet) {
        shipCount = oneCellCount + twoCellCount + threeCellCount + fourCellCount + fiveCellCount;
        if (playerFleet) {
            playerShips = null;
            playerShips = new int[shipCount][];
        } else {
            enemyShips = null;
            enemyShips = new int[shipCount][];
        }
        if (!placeShipGroup(fiveCellCount, 5, 2, playerFleet)) {
            return false;
        }
        if (!placeShipGroup(fourCellCount, 4, 2, playerFleet)) {
            return false;
        }
        if (!placeShipGroup(threeCellCount, 3, 2, playerFleet)) {
            return false;
        }
        if (!placeShipGroup(twoCellCount, 2, 2, playerFleet)) {
            return false;
        }
        if (!placeShipGroup(oneCellCount, 1, 1, playerFleet)) {
            return false;
        }
        return true;
    }

    // places ships of one length at random; false after too many failed tries
    private static boolean placeShipGroup(int count, int length, int distance, boolean playerFleet) {
        // All ships of the group share 48 tries, and a failed ship raises shipIdx back so the same
        // ship is tried again. Each try picks a random start and direction, then tests the parts
        // from the far end back to the start; only when part 0 passes is the ship recorded. Parts
        // past the board edge fail isFreeCell.
        int tries = 48;
        for (int shipIdx = count; --shipIdx >= 0; ) {
            if (--tries < 0) {
                return false;
            }
            int startX = (random.nextInt() & 0xffff) % mapWidth;
            int startY = (random.nextInt() & 0xffff) % mapHeight;
            int stepW;
            int stepH;
            if ((random.nextInt() & 1) == 0) {
                stepW = 1;
                stepH = 0;
            } else {
                stepW = 0;
                stepH = 1;
            }
            for (int partIdx = length; --partIdx >= 0; ) {
                if (!canPlaceShip(startX + stepW * partIdx, startY + stepH * partIdx, distance, playerFleet)) {
                    shipIdx++;
                    break;
                }
                if (partIdx == 0) {
                    recordShip(length | (stepH == 0 ? 0 : 0x100), startX, startY, playerFleet);
                }
            }
        }
        return true;
    }

    /**
     * True only for a cell in range whose flags are exactly 0: inside the sea, never shot by
     * either side and without a marker.
     */
    private static boolean isFreeCell(int col, int row) {
        if (col >= 0 && col <= mapWidth - 1 && row >= 0 && row <= mapHeight - 1) {
            return cellFlags[row * mapWidth + col] == 0;
        }
        return false;
    }

    /**
     * Range check only: cells outside the sea (flag -1) still pass.
     */
    private static boolean isInBounds(int col, int row) {
        if (col >= 0 && col <= mapWidth - 1 && row >= 0 && row <= mapHeight - 1) {
            return true;
        }
        return false;
    }

    /**
     * Player shots are tested against the enemy-board bits 0x300, opponent shots against bits 0
     * and 1. Markers in bits 4 to 7 do not close a cell.
     */
    private static boolean isCellOpen(int col, int row, boolean isPlayer) {
        if (col >= 0 && col <= mapWidth - 1 && row >= 0 && row <= mapHeight - 1) {
            return (cellFlags[row * mapWidth + col] & (isPlayer ? 0x300 : 3)) == 0;
        }
        return false;
    }

    // free cell at least `size` steps away from every ship placed so far
    private static boolean canPlaceShip(int col, int row, int distance, boolean playerFleet) {
        if (!isFreeCell(col, row)) {
            return false;
        }
        int[][] targets = playerFleet ? playerShips : enemyShips;
        int idx = shipCount;
        while (--idx >= 0) {
            if (targets[idx] != null) {
                // Scans every slot, skipping ones not yet filled, and each part pair from last to
                // first. Example with distance 2: a part at (3, 4) refuses (3, 3), since 0 + 1 = 1
                // < 2.
                for (int dist = (targets[idx][0] & 0xff) << 1; (dist -= 2) >= 0; ) {
                    int cellCol = targets[idx][1 + dist] - col;
                    int cellRow = targets[idx][2 + dist] - row;
                    if (cellCol < 0) {
                        cellCol = -cellCol;
                    }
                    if (cellRow < 0) {
                        cellRow = -cellRow;
                    }
                    // Manhattan distance rule: with distance 2, ships keep at least one empty cell
                    // between them, diagonals included through the sum.
                    if (cellCol + cellRow < distance) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Stores the ship in the highest empty slot, so the 5-long ship lands in slot shipCount - 1
     * and the single cells fill the low slots. The low byte of length is the size, and 0x100 means
     * vertical. Example: horizontal length 3 from (2, 5) gives {3, 2, 5, 3, 5, 4, 5}.
     */
    private static void recordShip(int length, int startCol, int startRow, boolean playerFleet) {
        int idx = shipCount;
        int[][] targets = playerFleet ? playerShips : enemyShips;
        while (--idx >= 0) {
            if (targets[idx] == null) {
                targets[idx] = new int[((length & 0xff) << 1) + 1];
                targets[idx][0] = length;
                int stepX;
                int stepY;
                if ((length & 0x100) == 0) {
                    stepX = 1;
                    stepY = 0;
                } else {
                    stepX = 0;
                    stepY = 1;
                }
                int stepW = 0;
                int partIdx = targets[idx].length - 1;
                do {
                    targets[idx][1 + stepW] = startCol;
                    targets[idx][2 + stepW] = startRow;
                    startCol += stepX;
                    startRow += stepY;
                    stepW += 2;
                } while (stepW < partIdx);
                return;
            }
        }
    }

    /**
     * On the player's turn backIndex steps toward backMaxIndex; on the opponent's turn it steps
     * toward 0.
     */
    private static void scrollBack() {
        if (playerSide == 1) {
            if (backIndex < backMaxIndex) {
                backIndex++;
            }
        } else if (backIndex > 0) {
            backIndex--;
        }
        scrollOffsetX = backOffsets[backIndex];
    }

    // opponent's move: the next received packet in a network game, else the AI
    private static void runAi() {
        // In a network game, one queued packet is taken per call: byte 0 is the column and byte 1
        // the row (both unsigned), byte 2 the weapon, with the codes handleFireSelect passes to
        // sendPacket. Short packets, cells off the board or outside the sea, and unknown weapons
        // are dropped without a shot.
        if (GameCanvas.tickEnabled) {
            if (!LoginScreen.pendingMessages.empty()) {
                byte[] packet = (byte[]) LoginScreen.pendingMessages.elementAt(0);
                LoginScreen.pendingMessages.removeElementAt(0);
                if (packet != null && packet.length >= 3) {
                    int col = packet[0] & 0xff;
                    int row = packet[1] & 0xff;
                    if (isInBounds(col, row) && cellFlags[row * mapWidth + col] >= 0) {
                        switch (packet[2]) {
                            case 0:
                                animateFireShot(col, row, false);
                                break;
                            case 1:
                                retargetShot(col, row, false);
                                break;
                            case 2:
                                animateAtomBomb(col, row, false);
                                break;
                            case 3:
                                animateAirStrike(col, row, false);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // With the queue empty, the waiting line slides away.
                if (LoginScreen.pendingMessages.empty()) {
                    waitingForOpponent = false;
                }
            }
            return;
        }
        // Local AI, using the first rule that applies: probe around a distance-1 marker, finish a
        // hunt, use a special weapon when aiPattern allows, fire a random shot, and after a run of
        // misses fire straight at a player's ship.
        try {
            int targetCol = 0;
            int targetRow = 0;
            // followUpCell is only used as an index after isInBounds checks on the neighbour, so a
            // stale follow-up cell cannot index outside the board.
            int followUpCell = followUpRow * mapWidth + followUpCol;
            // Each neighbour's marker is read from bits 4 to 7 (marker + 1, 0 = none). A value of
            // 1 means distance 0, so that neighbour is a ship part: the follow-up ends and nothing
            // fires this frame, and the next call chooses again. targetCol/targetRow start at 0, 0
            // and take the last unmarked neighbour in the order column -1, column +1, row -1, row
            // +1. If that cell is not open, resetAiTurn shoots at random.
            if (followUpActive != 0) {
                // a marker said a ship is next to this cell: try unmarked neighbours
                if (isInBounds(followUpCol - 1, followUpRow)) {
                    int neighbour = cellFlags[followUpCell - 1] >> 4 & 0xf;
                    if (neighbour == 1) {
                        followUpActive = 0;
                        return;
                    }
                    if (neighbour == 0) {
                        targetCol = followUpCol - 1;
                        targetRow = followUpRow;
                    }
                }
                if (isInBounds(followUpCol + 1, followUpRow)) {
                    int neighbour = cellFlags[followUpCell + 1] >> 4 & 0xf;
                    if (neighbour == 1) {
                        followUpActive = 0;
                        return;
                    }
                    if (neighbour == 0) {
                        targetCol = followUpCol + 1;
                        targetRow = followUpRow;
                    }
                }
                if (isInBounds(followUpCol, followUpRow - 1)) {
                    int neighbour = cellFlags[followUpCell - mapWidth] >> 4 & 0xf;
                    if (neighbour == 1) {
                        followUpActive = 0;
                        return;
                    }
                    if (neighbour == 0) {
                        targetCol = followUpCol;
                        targetRow = followUpRow - 1;
                    }
                }
                if (isInBounds(followUpCol, followUpRow + 1)) {
                    int neighbour = cellFlags[followUpCell + mapWidth] >> 4 & 0xf;
                    if (neighbour == 1) {
                        followUpActive = 0;
                        return;
                    }
                    if (neighbour == 0) {
                        targetCol = followUpCol;
                        targetRow = followUpRow + 1;
                    }
                }
                if (isCellOpen(targetCol, targetRow, false)) {
                    animateFireShot(targetCol, targetRow, false);
                    return;
                }
                resetAiTurn();
                return;
            }
            if (huntMode != 0) {
                missCount = 0;
                if (huntMode == 1) {
                    // one hit so far: try the four neighbours in random order
                    int seenMask = 0;
                    do {
                        if (seenMask == 15) {
                            resetAiTurn();
                            return;
                        }
                        switch (random.nextInt() & 3) {
                            case 0:
                                if (isCellOpen(firstHitCol, firstHitRow - 1, false)) {
                                    animateFireShot(firstHitCol, firstHitRow - 1, false);
                                    return;
                                }
                                seenMask |= 1;
                                break;
                            case 1:
                                if (isCellOpen(firstHitCol, firstHitRow + 1, false)) {
                                    animateFireShot(firstHitCol, firstHitRow + 1, false);
                                    return;
                                }
                                seenMask |= 2;
                                break;
                            case 2:
                                if (isCellOpen(firstHitCol - 1, firstHitRow, false)) {
                                    animateFireShot(firstHitCol - 1, firstHitRow, false);
                                    return;
                                }
                                seenMask |= 4;
                                break;
                            case 3:
                                if (isCellOpen(firstHitCol + 1, firstHitRow, false)) {
                                    animateFireShot(firstHitCol + 1, firstHitRow, false);
                                    return;
                                }
                                seenMask |= 8;
                                break;
                            default:
                                break;
                        }
                    } while (true);
                }
                // Direction from the second hit onward. Example: first hit (4, 5) and second (4,
                // 6) differ in row, and 5 > 6 fails, so the direction is 1 (row + 1). Mode 3 then
                // fires at (4, 7), (4, 8) and so on, until it is blocked or misses (registerHit
                // moves mode 3 to 4). Mode 4 walks from (4, 5) the other way, to (4, 4).
                if (huntMode == 2) {
                    // two hits: continue along the line they form
                    sweepDirection = (firstHitRow != sweepRow ? (firstHitRow > sweepRow ? 0 : 1) : (firstHitCol > sweepCol ? 2 : 3));
                    huntMode++;
                }
                if (huntMode == 3) {
                    switch (sweepDirection) {
                        case 0:
                            if (isCellOpen(sweepCol, --sweepRow, false)) {
                                animateFireShot(sweepCol, sweepRow, false);
                                return;
                            }
                            huntMode++;
                            break;
                        case 1:
                            if (isCellOpen(sweepCol, ++sweepRow, false)) {
                                animateFireShot(sweepCol, sweepRow, false);
                                return;
                            }
                            huntMode++;
                            break;
                        case 2:
                            if (isCellOpen(--sweepCol, sweepRow, false)) {
                                animateFireShot(sweepCol, sweepRow, false);
                                return;
                            }
                            huntMode++;
                            break;
                        case 3:
                            if (isCellOpen(++sweepCol, sweepRow, false)) {
                                animateFireShot(sweepCol, sweepRow, false);
                                return;
                            }
                            huntMode++;
                            break;
                        default:
                            break;
                    }
                }
                // Reached in the same call when mode 3 was blocked, so no frame is lost. When this
                // way is blocked too, the hunt ends and nothing fires this frame.
                if (huntMode == 4) {
                    // then the other way from the first hit
                    switch (sweepDirection) {
                        case 0:
                            if (isCellOpen(firstHitCol, ++firstHitRow, false)) {
                                animateFireShot(firstHitCol, firstHitRow, false);
                                return;
                            }
                            huntMode = 0;
                            break;
                        case 1:
                            if (isCellOpen(firstHitCol, --firstHitRow, false)) {
                                animateFireShot(firstHitCol, firstHitRow, false);
                                return;
                            }
                            huntMode = 0;
                            break;
                        case 2:
                            if (isCellOpen(++firstHitCol, firstHitRow, false)) {
                                animateFireShot(firstHitCol, firstHitRow, false);
                                return;
                            }
                            huntMode = 0;
                            break;
                        case 3:
                            if (isCellOpen(--firstHitCol, firstHitRow, false)) {
                                animateFireShot(firstHitCol, firstHitRow, false);
                                return;
                            }
                            huntMode = 0;
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            // prefer a free cell whose neighbours are all free as well
            int clearCellTries = 16;
            // Sixteen tries for a free cell whose eight neighbours are free too; neighbours off
            // the board fail isFreeCell, so edge cells never qualify. Failing that, up to mapWidth
            // * mapHeight tries for any free cell. clearCellTries below 0 after both means no
            // target was found.
            while (--clearCellTries >= 0) {
                targetCol = (random.nextInt() & 0xffff) % mapWidth;
                targetRow = (random.nextInt() & 0xffff) % mapHeight;
                if (isFreeCell(targetCol, targetRow) && isFreeCell(targetCol - 1, targetRow) && isFreeCell(targetCol + 1, targetRow) && isFreeCell(targetCol, targetRow - 1) && isFreeCell(targetCol, targetRow + 1) && isFreeCell(targetCol - 1, targetRow - 1) && isFreeCell(targetCol + 1, targetRow - 1) && isFreeCell(targetCol - 1, targetRow + 1) && isFreeCell(targetCol + 1, targetRow + 1)) {
                    break;
                }
            }
            if (clearCellTries < 0) {
                clearCellTries = mapWidth * mapHeight;
                while (--clearCellTries >= 0) {
                    targetCol = (random.nextInt() & 0xffff) % mapWidth;
                    targetRow = (random.nextInt() & 0xffff) % mapHeight;
                    if (isFreeCell(targetCol, targetRow)) {
                        break;
                    }
                }
            }
            // A pattern value is the weapon's star cost (1 salvo, 2 atom bomb, 3 air strike), so
            // the weapon is used once aiHits covers it. A 0 entry fires nothing and only advances
            // the index, so the next frame chooses again.
            if (aiHits >= aiPattern[aiPatternIndex] && clearCellTries >= 0) {
                switch (aiPattern[aiPatternIndex]) {
                    case 1:
                        retargetShot(targetCol, targetRow, false);
                        break;
                    case 2:
                        animateAtomBomb(targetCol, targetRow, false);
                        break;
                    case 3:
                        animateAirStrike(targetCol, targetRow, false);
                        break;
                    default:
                        break;
                }
                aiPatternIndex = aiPatternIndex + 1 & 15;
                return;
            }
            // Plain shot while missCount stays under 8 to 11; the threshold is drawn anew on each
            // call that reaches this test.
            if (++missCount < 8 + (random.nextInt() & 3) && clearCellTries >= 0) {
                animateFireShot(targetCol, targetRow, false);
                return;
            }
            // after a run of misses the AI aims straight at a player's ship
            missCount = 0;
            int shipIdx = 0;
            do {
                // Scans from slot 0, which recordShip fills last, so single-cell ships are tried
                // first; the target is the first part not yet shot.
                if (playerShips[shipIdx] != null) {
                    int partDist = (playerShips[shipIdx][0] & 0xff) << 1;
                    while ((partDist -= 2) >= 0) {
                        int col = playerShips[shipIdx][1 + partDist];
                        int row = playerShips[shipIdx][2 + partDist];
                        if (isCellOpen(col, row, false)) {
                            animateFireShot(col, row, false);
                            return;
                        }
                    }
                }
                shipIdx++;
            } while (shipIdx < shipCount);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Gives up the hunt and the follow-up, counts a miss and fires at a random free cell. If none
     * turns up in mapWidth * mapHeight tries, nothing fires and the next frame's runAi call tries
     * again.
     */
    private static void resetAiTurn() {
        missCount++;
        followUpActive = 0;
        huntMode = 0;
        int tries = mapWidth * mapHeight;
        while (--tries >= 0) {
            int col = (random.nextInt() & 0xffff) % mapWidth;
            int row = (random.nextInt() & 0xffff) % mapHeight;
            if (isFreeCell(col, row)) {
                animateFireShot(col, row, false);
                return;
            }
        }
    }

    /**
     * Animated cursor on the right board; x includes backWidth because the enemy board is drawn
     * there.
     */
    private static void drawCursor() {
        int cell = cursorRow * mapWidth + cursorCol;
        int x = cellX[cell] - (cursorFrameW >> 1) + scrollOffsetX + backWidth;
        int y = cellY[cell] - (cursorFrameH >> 1);
        frameGraphics.setClip(x, y, cursorFrameW, cursorFrameH);
        frameGraphics.drawImage(cursorImage, x - (frameCounter & 7) * cursorFrameW, y, 0);
    }

    /**
     * Air strike, called each frame until done: a climb while airPhaseBase < 512, a return flight
     * dropping a strip toward the target, then an impact that hits the target and four neighbours
     * and plays their explosions. shotPhase -1 during the climb keeps animateFireShot idle. The
     * strike costs 3 stars when it ends.
     */
    private static void animateAirStrike(int col, int row, boolean isPlayer) {
        airStrikeActive = true;
        lockedCol = col;
        lockedRow = row;
        int originX = isPlayer ? backWidth : 0;
        if (++airPhaseBase < 512) {
            // the plane takes off
            if (airPhaseBase == 1) {
                while (!SoundPlayer.playSound(4)) {
                }
            }
            shotPhase = -1;
            hitOnShot = false;
            // Growth after the ++ is a quarter per frame: 1, 2, 3, 5, 7, 10, 13 and so on, so the
            // plane speeds away.
            airPhaseBase += airPhaseBase >> 2;
            airPhase = airPhaseBase;
            int jetX = airX + scrollOffsetX + airPhaseBase + originX;
            int jetY = airY + scrollOffsetY - (airPhaseBase >> 2);
            frameGraphics.setClip(jetX, jetY, airFrameW, airFrameH);
            frameGraphics.drawImage(airImage, jetX - (frameCounter & 3) * airFrameW, jetY, 0);
            return;
        }
        // the plane comes back across the board
        int missileX = scrollOffsetX + originX + 128 - ((airPhaseBase += 8) - airPhase);
        frameGraphics.setClip(missileX, 2, air2FrameW, air2FrameH);
        frameGraphics.drawImage(air2Image, missileX - (frameCounter & 3) * air2FrameW, 2, 0);
        int cell = lockedRow * mapWidth + lockedCol;
        int targetY = cellY[cell] + scrollOffsetY;
        int targetX = cellX[cell] + scrollOffsetX + originX + ((targetY - air2FrameH) >> 2);
        // Once the plane is at or past the target's x (shifted by a quarter of its height), the
        // strip falls one pixel per pixel of travel. When it reaches the target row, the impact
        // runs.
        int distance = targetX - missileX;
        if (distance >= 0) {
            if (targetY > air2FrameH + distance) {
                int stripX = targetX - (distance >> 2);
                int k = 5;
                while (--k >= 0) {
                    frameGraphics.setClip(stripX + k * airStrikeFrameW, air2FrameH + distance, airStrikeFrameW, airStrikeFrameH);
                    frameGraphics.drawImage(airStrikeImage, stripX + k * airStrikeFrameW, air2FrameH + distance, 0);
                }
            } else {
                // shotPhase goes from -1 to 0 only on the impact frame. The target always
                // registers; each neighbour (column +1, column -1, and the diagonal pair column +1
                // row -1 and column -1 row +1) registers only if the shooting side has not shot it
                // before. shotPhase 7 makes the next animateFireShot start the explosion at 8.
                if (++shotPhase == 0) {
                    if (registerHit(col, row, isPlayer)) {
                        hitOnShot = true;
                    }
                    if (isCellOpen(col + 1, row, isPlayer) && registerHit(col + 1, row, isPlayer)) {
                        hitOnShot = true;
                    }
                    if (isCellOpen(col - 1, row, isPlayer) && registerHit(col - 1, row, isPlayer)) {
                        hitOnShot = true;
                    }
                    if (isCellOpen(col + 1, row - 1, isPlayer) && registerHit(col + 1, row - 1, isPlayer)) {
                        hitOnShot = true;
                    }
                    if (isCellOpen(col - 1, row + 1, isPlayer) && registerHit(col - 1, row + 1, isPlayer)) {
                        hitOnShot = true;
                    }
                    shotPhase = 7;
                    if (hitOnShot) {
                        while (!SoundPlayer.playSound(3)) {
                        }
                    } else {
                        while (!SoundPlayer.playSound(2)) {
                        }
                    }
                }
                // Each frame, the ++shotPhase above and this call each add 1, and the decrement
                // below takes 1 back, so the phase rises by one per frame. Every neighbour call is
                // paired with a decrement, so all cells show the same explosion frame, of the kind
                // hitOnShot chooses.
                animateFireShot(col, row, isPlayer);
                // Shake while the explosion shows its frames 0 to 3.
                if (shotPhase - 8 >= 0 && shotPhase - 8 < wobbleLength) {
                    scrollOffsetY += wobbleOffsets[shotPhase - 8];
                }
                // Phase 0 here means animateFireShot passed its last frame and ended the shot. The
                // target is already marked, the neighbours are marked below and the strike is paid
                // for.
                if (shotPhase == 0) {
                    airPhaseBase = 0;
                    airStrikeActive = false;
                    hitStreak = 0;
                    if (isPlayer) {
                        playerHits -= 3;
                    } else {
                        aiHits -= 3;
                    }
                    if (isInBounds(col + 1, row)) {
                        markCell(lockedCol + 1, lockedRow, isPlayer);
                    }
                    if (isInBounds(col - 1, row)) {
                        markCell(lockedCol - 1, lockedRow, isPlayer);
                    }
                    if (isInBounds(col + 1, row - 1)) {
                        markCell(lockedCol + 1, lockedRow - 1, isPlayer);
                    }
                    if (isInBounds(col - 1, row + 1)) {
                        markCell(lockedCol - 1, lockedRow + 1, isPlayer);
                    }
                    return;
                }
                shotPhase--;
                if (isInBounds(col + 1, row)) {
                    animateFireShot(col + 1, row, isPlayer);
                    shotPhase--;
                }
                if (isInBounds(col - 1, row)) {
                    animateFireShot(col - 1, row, isPlayer);
                    shotPhase--;
                }
                if (isInBounds(col + 1, row - 1)) {
                    animateFireShot(col + 1, row - 1, isPlayer);
                    shotPhase--;
                }
                if (isInBounds(col - 1, row + 1)) {
                    animateFireShot(col - 1, row + 1, isPlayer);
                    shotPhase--;
                }
                // The neighbour calls moved lockedCol/lockedRow; the target is restored for the
                // next frame.
                lockedCol = col;
                lockedRow = row;
            }
        }
    }

    /**
     * Steps a plain shot by one phase per call. Phase 1 registers the hit at once, 2 to 7 show the
     * cannon fire with the shake, 8 to 16 show the explosion or splash, and the next call ends the
     * shot with the marker, the game-end check and the turn change. A negative phase (air strike
     * or atom bomb in progress) makes it do nothing, and a huge one such as 65535 jumps straight
     * to the end.
     */
    private static void animateFireShot(int col, int row, boolean isPlayer) {
        lockedCol = col;
        lockedRow = row;
        int originX = isPlayer ? backWidth : 0;
        if (shotPhase < 0) {
            return;
        }
        shotPhase++;
        if (shotPhase == 1) {
            hitOnShot = registerHit(col, row, isPlayer);
            return;
        }
        // cannon fire with screen shake
        if (shotPhase < 8) {
            // If the sound cannot start, the phase is stepped back and tried again next frame.
            if (shotPhase == 2 && !SoundPlayer.playSound(1)) {
                shotPhase--;
                return;
            }
            // Shake on phases 2 to 5. The offsets 3, -5, 3, -1 sum to 0, so scrollOffsetY ends
            // where it began.
            if (shotPhase <= wobbleLength + 1) {
                scrollOffsetY += wobbleOffsets[shotPhase - 2];
            }
            int missileX = fireX + scrollOffsetX + originX;
            int missileY = fireY - scrollOffsetY;
            frameGraphics.setClip(missileX, missileY, fireFrameW, fireFrameH);
            frameGraphics.drawImage(fireImage, missileX - (shotPhase - 2) * fireFrameW, missileY, 0);
            return;
        }
        // explosion or splash on the target cell
        if (shotPhase <= 16) {
            int cell = row * mapWidth + col;
            int blastX;
            int blastY;
            if (hitOnShot) {
                // The air strike plays its own impact sound, so this one is skipped during it.
                if (shotPhase == 8 && !airStrikeActive && !SoundPlayer.playSound(3)) {
                    shotPhase--;
                    return;
                }
                blastX = cellX[cell] - (fireBlowFrameW >> 1) + scrollOffsetX + originX;
                blastY = cellY[cell] - fireBlowFrameH + 2 - scrollOffsetY;
                frameGraphics.setClip(blastX, blastY, fireBlowFrameW, fireBlowFrameH);
                frameGraphics.drawImage(fireBlowImage, blastX - (shotPhase - 8) * fireBlowFrameW, blastY, 0);
            } else {
                if (shotPhase == 8 && !airStrikeActive && !SoundPlayer.playSound(2)) {
                    shotPhase--;
                    return;
                }
                blastX = cellX[cell] - (fireMissFrameW >> 1) + scrollOffsetX + originX;
                blastY = cellY[cell] - fireMissFrameH + 2 - scrollOffsetY;
                frameGraphics.setClip(blastX, blastY, fireMissFrameW, fireMissFrameH);
                frameGraphics.drawImage(fireMissImage, blastX - (shotPhase - 8) * fireMissFrameW, blastY, 0);
            }
            return;
        }
        shotPhase = 0;
        markCell(lockedCol, lockedRow, isPlayer);
        // Game over: gameResult 1 (the player's fleet is gone) opens state 12, and 2 opens the
        // score screen 13; either way the round can no longer be resumed.
        if (gameResult != 0) {
            activeMenuLabels = null;
            noGameToContinue = true;
            gameState = gameResult == 1 ? STATE_GAMEOVER : STATE_GAMEOVER_SCORE;
            if (gameState == STATE_GAMEOVER) {
                LoginScreen.requestRefresh();
            } else {
                LoginScreen.requestSync();
            }
        }
        // The turn is decided only after the last shot of a salvo. A hit normally keeps the turn
        // and a miss passes it; after a hit in a network game, waitingForOpponent shows whether
        // the remote side moves.
        if (salvoCount == 0) {
            if (shotCycle == 0) {
                // a hit keeps the turn
                int side;
                if (isPlayer) {
                    side = !hitOnShot ? 2 : 1;
                } else {
                    side = hitOnShot ? 2 : 1;
                }
                playerSide = side;
                if (GameCanvas.tickEnabled && hitOnShot) {
                    if (playerSide == 1) {
                        waitingForOpponent = false;
                        return;
                    }
                    waitingForOpponent = true;
                    return;
                }
            } else {
                if (shotCycle == 1) {
                    playerSide = isPlayer ? 2 : 1;
                }
                if (shotCycle == 2) {
                    waitingForOpponent = playerSide == 2;
                }
                if (++shotCycle == 3) {
                    shotCycle = 0;
                }
            }
        }
    }

    /**
     * Looks for a part of the targeted fleet on (col, row). On a hit it sets that board's hit bit
     * and adds 25 times the growing hitStreak (25, 50, then 75 in a row). It also adds a star and
     * sets the part's bit at 16 + part index, and for the AI it records the first and second hits
     * for hunting. On a miss it sets the miss bit and ends the streak, except during an air
     * strike.
     */
    private static boolean registerHit(int col, int row, boolean isPlayer) {
        int[][] targets = isPlayer ? enemyShips : playerShips;
        int cell = row * mapWidth + col;
        int shipIdx = shipCount;
        while (--shipIdx >= 0) {
            if (targets[shipIdx] != null) {
                int partDist = (targets[shipIdx][0] & 0xff) << 1;
                while ((partDist -= 2) >= 0) {
                    if (col == targets[shipIdx][1 + partDist] && row == targets[shipIdx][2 + partDist]) {
                        if (isPlayer) {
                            cellFlags[cell] |= 0x200;
                            playerScore += ++hitStreak * 25;
                            playerHits++;
                        } else {
                            cellFlags[cell] |= 2;
                            aiScore += ++hitStreak * 25;
                            aiHits++;
                            if (huntMode == 1) {
                                huntMode++;
                                sweepCol = col;
                                sweepRow = row;
                            }
                            if (huntMode == 0) {
                                huntMode++;
                                firstHitCol = col;
                                firstHitRow = row;
                            }
                        }
                        // Part k sets bit 16 + k. The ship is sunk when these bits equal (1 <<
                        // length) - 1, for example 7 for a 3-long ship.
                        targets[shipIdx][0] |= (1 << (partDist >> 1)) << 16;
                        // all parts hit: the ship is sunk
                        if ((1 << (targets[shipIdx][0] & 0xff)) - 1 == (targets[shipIdx][0] >> 16 & 0xff)) {
                            targets[shipIdx][0] |= 0x200;
                            if ((targets[shipIdx][0] & 0xff) == 1) {
                                // a single-cell ship is a mine: the shot costs its points
                                shotCycle = 1;
                                // Taking off hitStreak * 25 after the increment refunds exactly
                                // the points just added. The star is taken back too, and shotCycle
                                // 1 starts the lost-turn rule.
                                if (isPlayer) {
                                    playerScore -= hitStreak * 25;
                                    playerHits--;
                                    resultBanner = 1;
                                } else {
                                    aiScore -= hitStreak * 25;
                                    aiHits--;
                                    resultBanner = 2;
                                }
                            }
                            // A sinking ends the AI's hunt. The cell is marked, the sunk sprite is
                            // drawn into the board buffer and the fleet is checked for the end of
                            // the game.
                            huntMode = 0;
                            markCell(col, row, isPlayer);
                            drawShipSprite(targets[shipIdx], isPlayer);
                            checkSideSunk(isPlayer);
                        }
                        return true;
                    }
                }
            }
        }
        cellFlags[cell] |= isPlayer ? 0x100 : 1;
        if (!airStrikeActive) {
            hitStreak = 0;
        }
        // A miss while sweeping onward switches to the other direction from the first hit.
        if (huntMode == 3) {
            huntMode++;
        }
        return false;
    }

    // draws the distance marker (0..3) to the nearest ship part
    private static void markCell(int col, int row, boolean isPlayer) {
        // Distance from (col, row) to the nearest part of any ship in the targeted fleet, sunk
        // ships and mines included, capped at 3. It picks the marker frame and is stored as
        // (distance + 1) << 4, so that 0 means unmarked. Example: a nearest part 2 columns and 1
        // row away gives 3, frame 3 and bits 0x40. Every fleet slot must be filled, as after a
        // successful placeAllShips.
        Graphics panel;
        int[][] targets;
        if (isPlayer) {
            panel = backGraphicsB;
            targets = enemyShips;
        } else {
            panel = backGraphicsA;
            targets = playerShips;
        }
        int idx = shipCount;
        int minDist = 65535;
        while (--idx >= 0) {
            for (int partDist = (targets[idx][0] & 0xff) << 1; (partDist -= 2) >= 0; ) {
                int dx = targets[idx][1 + partDist] - col;
                int dy = targets[idx][2 + partDist] - row;
                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                int dist = dx + dy;
                if (dist < minDist) {
                    minDist = dist;
                }
            }
        }
        if (minDist > 3) {
            minDist = 3;
        }
        int cellIdx = row * mapWidth + col;
        int drawX = cellX[cellIdx] - (markFrameW >> 1) - 9;
        int drawY = cellY[cellIdx] - (markFrameH >> 1) - 45;
        panel.setClip(drawX, drawY, markFrameW, markFrameH);
        panel.drawImage(markImage, drawX - minDist * markFrameW, drawY, 0);
        // On the player's board, a distance of 1 starts the AI's follow-up unless one is already
        // running; an active hunt cancels it.
        if (!isPlayer && followUpActive == 0 && minDist == 1) {
            followUpActive = minDist;
            followUpCol = col;
            followUpRow = row;
        }
        if (huntMode != 0) {
            followUpActive = 0;
        }
        cellFlags[cellIdx] |= (minDist + 1) << 4;
    }

    /**
     * Draws the weapon popup at the cursor, moved left so it fits on screen. It has one row per
     * label, from the last label at the top down to label 0, and popup index 0 is the top row.
     * Font 4 marks the selection, font 3 an entry whose index is within playerHits and font 5 the
     * rest; with 2 stars, entries 0 to 2 use font 3 and entry 3 uses font 5.
     */
    private static void drawSelectList() {
        TextRenderer.selectFont(3);
        int cell = cursorRow * mapWidth + cursorCol;
        int bx = cellX[cell] - (cursorFrameW >> 1) + scrollOffsetX + backWidth;
        int by = cellY[cell] - (cursorFrameH >> 1);
        if (bx > 128 - menuSelectWidth) {
            bx = 128 - menuSelectWidth;
        }
        int textOffset = (menuSelectHeight - TextRenderer.glyphHeight) >> 1;
        int entry = fireSelectLabels.length;
        int lastEntry = entry - 1;
        while (--entry >= 0) {
            frameGraphics.setClip(0, 0, 128, 160);
            frameGraphics.drawImage(menuSelectImage, bx, by, 0);
            // selected entry, available weapon or unavailable weapon
            TextRenderer.selectFont(lastEntry - fireSelectIndex == entry ? 4 : (lastEntry - entry <= playerHits ? 3 : 5));
            TextRenderer.drawBytesAdvance(fireSelectLabels[entry], bx + 2, by + textOffset, frameGraphics);
            by += menuSelectHeight;
        }
    }

    /**
     * 1 or 4 move the selection toward index 0; 2 or 8 move it up to at most min(playerHits, last
     * index), so with 2 stars the air strike (index 3) is out of reach. 16 passes the choice to
     * sendPacket in a network game, starts the weapon and falls through to 32. 32 closes the popup
     * without firing.
     */
    private static void handleFireSelect() {
        boolean keyHandled = false;
        switch (GameCanvas.keyState) {
            case 1:
            case 4:
                if (fireSelectIndex > 0) {
                    fireSelectIndex--;
                    keyHandled = true;
                }
                break;
            case 2:
            case 8: {
                int limit = ((playerHits < fireSelectLabels.length - 1) ? playerHits : (fireSelectLabels.length - 1));
                if (fireSelectIndex < limit) {
                    fireSelectIndex++;
                    keyHandled = true;
                }
                break;
            }
            case 16:
                switch (fireSelectIndex) {
                    case 0:
                        if (GameCanvas.tickEnabled) {
                            LoginScreen.sendPacket(cursorCol, cursorRow, 0);
                        }
                        animateFireShot(cursorCol, cursorRow, true);
                        break;
                    case 1:
                        if (GameCanvas.tickEnabled) {
                            LoginScreen.sendPacket(cursorCol, cursorRow, 1);
                        }
                        retargetShot(cursorCol, cursorRow, true);
                        break;
                    case 2:
                        if (GameCanvas.tickEnabled) {
                            LoginScreen.sendPacket(cursorCol, cursorRow, 2);
                        }
                        animateAtomBomb(cursorCol, cursorRow, true);
                        break;
                    case 3:
                        if (GameCanvas.tickEnabled) {
                            LoginScreen.sendPacket(cursorCol, cursorRow, 3);
                        }
                        animateAirStrike(cursorCol, cursorRow, true);
                        break;
                    default:
                        break;
                }
                // fall through: close the popup
            case 32:
                fireSelectIndex = 0;
                fireSelectOpen = false;
                keyHandled = true;
                break;
            default:
                break;
        }
        if (keyHandled) {
            GameCanvas.clearKeys();
        }
    }

    // shot that jumps on to further pseudo-random cells
    private static void retargetShot(int col, int row, boolean isPlayer) {
        // A salvo of three shots. Called while no salvo runs (salvoCount 0), it pays one star,
        // sets the count to 2 and fires at the chosen cell. Each later call at shotPhase 0 takes
        // one from salvoCount and fires at a cell derived from the last target. Calls during a
        // running shot do nothing.
        if (shotPhase == 0) {
            if (--salvoCount == -1) {
                salvoCount = 2;
                if (isPlayer) {
                    playerHits--;
                } else {
                    aiHits--;
                }
                animateFireShot(col, row, isPlayer);
                return;
            }
            // The next cell scrambles the last target's index with a multiplier times the attempt
            // number, keeps 16 bits and wraps by the cell count. The attempt number rises until
            // the cell is open for the shooting side.
            int cycle = 0;
            do {
                int linear = lockedRow * mapWidth + lockedCol;
                cycle++;
                linear = ((linear * (0x499602d2 * cycle) + cycle) & 0xffff) % (mapWidth * mapHeight);
                lockedRow = linear / mapWidth;
                lockedCol = linear % mapWidth;
            } while (!isCellOpen(lockedCol, lockedRow, isPlayer));
            animateFireShot(lockedCol, lockedRow, isPlayer);
        }
    }

    /**
     * Atom bomb, called each frame until done: the bomb rises from its icon while airPhaseBase <
     * 640, falls onto the target 8 pixels per frame and plays nine blast frames with shake. It
     * then hits the target and its four orthogonal neighbours, costs 2 stars and ends through
     * animateFireShot's final step.
     */
    private static void animateAtomBomb(int col, int row, boolean isPlayer) {
        atomBombActive = true;
        lockedCol = col;
        lockedRow = row;
        int originX = isPlayer ? backWidth : 0;
        if (++airPhaseBase < 640) {
            // the bomb rises
            if (airPhaseBase == 1) {
                while (!SoundPlayer.playSound(4)) {
                }
            }
            shotPhase = -1;
            hitOnShot = false;
            // Same quarter-per-frame growth as the plane's climb.
            airPhaseBase += airPhaseBase >> 2;
            int riseX = bombX + scrollOffsetX + originX;
            int riseY = bombY + scrollOffsetY - (airPhaseBase >> 2);
            frameGraphics.setClip(riseX, riseY, bombFrameW, bombFrameH);
            frameGraphics.drawImage(bombImage, riseX - (frameCounter & 3) * bombFrameW, riseY, 0);
            return;
        }
        int cell = lockedRow * mapWidth + lockedCol;
        int targetY = cellY[cell] + scrollOffsetY + 4;
        int targetX = cellX[cell] + scrollOffsetX + originX;
        int dropX = targetX - (bombFrameW >> 1);
        // the bomb falls onto the target
        int dropY = (airPhaseBase += 8) - 800;
        // y is airPhaseBase - 800 and grows 8 per frame, and the drawn frame changes with it.
        if (dropY < targetY - (bombFrameH >> 1)) {
            frameGraphics.setClip(dropX, dropY, bombFrameW, bombFrameH);
            frameGraphics.drawImage(bombImage, dropX - (dropY / (targetY >> 2) + 4) * bombFrameW, dropY, 0);
            return;
        }
        if (atomBlowIndex < 9) {
            if (atomBlowIndex == 0) {
                while (!SoundPlayer.playSound(3)) {
                }
            }
            if (atomBlowIndex < wobbleLength) {
                scrollOffsetY += wobbleOffsets[atomBlowIndex];
            }
            frameGraphics.setClip(targetX - (atomBlowFrameW >> 1), targetY - atomBlowFrameH, atomBlowFrameW, atomBlowFrameH);
            frameGraphics.drawImage(atomBlowImage, targetX - (atomBlowFrameW >> 1) - atomBlowIndex++ * atomBlowFrameW, targetY - atomBlowFrameH, 0);
            return;
        }
        // the blast covers the target and its four neighbours
        if (registerHit(col, row, isPlayer)) {
            hitOnShot = true;
        }
        // Neighbours count only if the shooting side has not shot them. Each one gets its marker
        // here; the target is marked by animateFireShot below.
        if (isCellOpen(col + 1, row, isPlayer)) {
            markCell(col + 1, row, isPlayer);
            if (registerHit(col + 1, row, isPlayer)) {
                hitOnShot = true;
            }
        }
        if (isCellOpen(col - 1, row, isPlayer)) {
            markCell(col - 1, row, isPlayer);
            if (registerHit(col - 1, row, isPlayer)) {
                hitOnShot = true;
            }
        }
        if (isCellOpen(col, row - 1, isPlayer)) {
            markCell(col, row - 1, isPlayer);
            if (registerHit(col, row - 1, isPlayer)) {
                hitOnShot = true;
            }
        }
        if (isCellOpen(col, row + 1, isPlayer)) {
            markCell(col, row + 1, isPlayer);
            if (registerHit(col, row + 1, isPlayer)) {
                hitOnShot = true;
            }
        }
        if (isPlayer) {
            playerHits -= 2;
        } else {
            aiHits -= 2;
        }
        // 65535 makes animateFireShot skip its animation and run only its end step: target marker,
        // game-end check and turn change.
        shotPhase = 65535;
        animateFireShot(col, row, isPlayer);
        airPhaseBase = 0;
        airStrikeActive = false;
        atomBombActive = false;
        hitStreak = 0;
        atomBlowIndex = 0;
    }

    /**
     * Builds the menu rows when the list is null: the first menuLabels.length - offset rows,
     * sharing menuLabels' byte arrays, with row 3 replaced by the sound label for the current
     * setting.
     */
    private static void ensureMenuList() {
        if (activeMenuLabels == null) {
            // One entry fewer when noGameToContinue is set; menu choices are then shifted by one, see
            // the +1 in handleMenuInput.
            int offset = noGameToContinue ? 1 : 0;
            activeMenuLabels = new byte[menuLabels.length - offset][];
            int k = activeMenuLabels.length;
            while (--k >= 0) {
                activeMenuLabels[k] = menuLabels[k];
            }
            activeMenuLabels[3] = soundLabels[GameCanvas.soundOn ? 1 : 0];
        }
    }

    // records the end of the game once all ships of a side except mines are sunk
    private static void checkSideSunk(boolean isPlayer) {
        // With isPlayer true it checks the enemy fleet and sets gameResult 2; otherwise it checks
        // the player's fleet and sets 1. Single-cell ships do not count, and animateFireShot acts
        // on the result when the shot ends.
        int[][] targets = isPlayer ? enemyShips : playerShips;
        int idx = shipCount;
        while (--idx >= 0) {
            if (targets[idx] != null && (targets[idx][0] & 0xff) != 1 && (targets[idx][0] & 0x200) == 0) {
                return;
            }
        }
        gameResult = (isPlayer ? 2 : 1);
    }

    /**
     * Shows the banner chosen by resultBanner for 30 frames over the play screen, with one tips
     * background per text line from y 80. When a banner of kind 3 expires, the round ends: with a
     * result from decideResultOnLeave the game-over state follows, otherwise the menu slides in.
     * Either way the round can no longer be resumed, and LoginScreen.logout is called.
     */
    private static void updateTips() {
        if (resultBanner == 0) {
            return;
        }
        if (--bannerTicks == 0) {
            bannerTicks = 30;
            if (resultBanner == 3) {
                if (!decideResultOnLeave()) {
                    leaveToMenu(true);
                } else {
                    activeMenuLabels = null;
                    gameState = gameResult;
                    if (gameResult == STATE_GAMEOVER_SCORE) {
                        LoginScreen.requestSync();
                    } else {
                        LoginScreen.requestRefresh();
                    }
                }
                noGameToContinue = true;
                LoginScreen.logout();
            }
            resultBanner = 0;
            return;
        }
        byte[][] tips = null;
        switch (resultBanner) {
            case 1:
                tips = tipsMineLabels;
                break;
            case 2:
                tips = tipsDoubleLabels;
                break;
            case 3:
                tips = leftLabels;
                break;
            default:
                break;
        }
        frameGraphics.setClip(0, 0, 128, 160);
        for (int j = tips.length; --j >= 0; ) {
            frameGraphics.drawImage(tipsImage, (128 - tipsWidth) >> 1, 80 + tipsHeight * j, 0);
        }
        TextRenderer.selectFont(0);
        // Wider line spacing for the banner only, restored right after.
        TextRenderer.spacing = 2;
        TextRenderer.drawLines(tips, 64, 81, frameGraphics);
        TextRenderer.spacing = 0;
    }

    // new-game screen: local or network game
    private static void handleNewGameMenu() {
        // While waiting for an opponent, only key 0x20 works: it turns network play off, calls
        // LoginScreen.logout and slides the menu out. Otherwise 1 or 4 pick local play, 2 or 8
        // network play, 16 confirms and 32 returns to the menu. A local game goes to state 2,
        // where drawMenu's pendingCommand steps set up the round and the slide-out opens the fleet
        // sub-menu; a network game calls LoginScreen.showLogin.
        if (waitingForOpponent) {
            if ((GameCanvas.keyState & 0x20) != 0) {
                GameCanvas.tickEnabled = false;
                LoginScreen.logout();
                gameState = 2;
            }
            return;
        }
        int next;
        switch (GameCanvas.keyState) {
            case 1:
            case 4:
                if (!localGame && SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    localGame = !localGame;
                    return;
                }
                return;
            case 2:
            case 8:
                if (localGame && SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    localGame = !localGame;
                    return;
                }
                return;
            case 16:
                if (SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    GameCanvas.tickEnabled = false;
                    if (!localGame) {
                        LoginScreen.opponentNickname = null;
                        GameCanvas.tickEnabled = true;
                        waitingForOpponent = false;
                        LoginScreen.showLogin();
                        return;
                    }
                    next = 2;
                    break;
                }
                return;
            case 32:
                next = 3;
                break;
            default:
                return;
        }
        gameState = next;
    }

    // slides the "waiting" line in while the remote player moves
    private static void drawWaitingLine() {
        // Reuses scrollIndex and the sub-menu offsets to slide the waiting text in while
        // waitingForOpponent and out otherwise; once the text is fully out, it resets
        // scrollOffsetY.
        if (waitingForOpponent) {
            if (scrollIndex < scrollMax) {
                scrollIndex++;
            }
        } else {
            if (scrollIndex <= 0) {
                scrollOffsetY = 0;
                return;
            }
            scrollIndex--;
            if (scrollOffsetY > 0) {
                scrollOffsetY--;
            }
        }
        short bottom = scrollIndex < scrollMax - 4 ? menuSubOffsets[scrollIndex] : menuSubOffsets[scrollMax - 4];
        frameGraphics.setClip(0, 0, 128, 160);
        TextRenderer.selectFont(1);
        TextRenderer.drawBytes(waitingText, 64, bottom + 34, frameGraphics);
    }

    // when a game is left early, decides the result by the ships still afloat
    private static boolean decideResultOnLeave() {
        // Counts the ships still afloat in both fleets, mines excluded. Shift binds looser than
        // minus, so the limit is (shipCount - 16) >> 1, which is 7 for 31 ships; if both sides
        // have more than 7 afloat, there is no result. Otherwise, fewer enemy ships afloat gives
        // the score screen 13, and a tie or fewer player ships gives 12.
        int enemyAfloat = 0;
        int shipIdx = shipCount;
        while (--shipIdx >= 0) {
            if (enemyShips[shipIdx] != null && (enemyShips[shipIdx][0] & 0xff) != 1 && (enemyShips[shipIdx][0] & 0x200) == 0) {
                enemyAfloat++;
            }
        }
        int playerAfloat = 0;
        int shipIdx2 = shipCount;
        while (--shipIdx2 >= 0) {
            if (playerShips[shipIdx2] != null && (playerShips[shipIdx2][0] & 0xff) != 1 && (playerShips[shipIdx2][0] & 0x200) == 0) {
                playerAfloat++;
            }
        }
        if (enemyAfloat > shipCount - 16 >> 1 && playerAfloat > shipCount - 16 >> 1) {
            return false;
        }
        gameResult = (enemyAfloat < playerAfloat ? STATE_GAMEOVER_SCORE : STATE_GAMEOVER);
        return true;
    }
}
