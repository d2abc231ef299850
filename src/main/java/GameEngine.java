/*
 * Runs a game on a 128 by 149 pixel MIDP canvas. A thread started by the constructor calls tick
 * and then repaints in a loop until running is cleared, and paint draws whatever the state field
 * selects: the pause screen, brand images, menus, the exit step or the world. Key events set the
 * keysHeld and keysPressed bit masks, which consumeKey and keyJustPressed read and clear during
 * tick. Menus are Menu objects linked by parent and next. showMenu lays one out, and
 * handleMenuSelect or handleMenuAction reacts to a choice, often by starting a fade whose event
 * handleFadeEvent runs once the screen is covered. Settings, save slot headers and saved games
 * live in numbered records of one record store, texts come from a language file, and resources
 * come from loose .res files or whole PAK files held in memory; tick, paint and the world share
 * the static state, screenState and fadeState fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends Display2 implements Runnable, CommandListener {

    // scale factors in percent; 'd' (100) returns the value unchanged
    public static final char[] percentCodes = {'C', 'd', '\u0096'}; // 67%, 100%, 150%

    // key sequence that opens the debug options menu from a non-scrolling menu
    public static final int[] cheatKeys = {4, 8, 4, 4, 8, 8, 4, 4, 4, 8, 8, 8, 16384};
    /**
     * Counts how many entries of cheatKeys have been matched in a row; tick sets it back to 0 on a
     * wrong key and after the full sequence.
     */
    public static int cheatIndex;
    /**
     * Mask of the most recent keyPressed; tick sets it to -1 once it has been compared with
     * cheatKeys, so each press is tested only once.
     */
    public static int lastKey;

    /**
     * Debug modes are positions in DEBUG_ITEMS. Items 1, 11 and 13 have no constant and become
     * debugMode through the default case in tick.
     */
    private static final int DEBUG_NONE = -1;
    private static final int DEBUG_MAP_REVEAL = 0;
    private static final int DEBUG_GIVE_RESOURCES = 2;
    private static final int DEBUG_GIVE_RESOURCES_AI = 3;
    private static final int DEBUG_WIN = 4;
    private static final int DEBUG_LOSE = 5;
    private static final int DEBUG_ADVANCE_PLAYER_AGE = 6;
    private static final int DEBUG_ADVANCE_AI_AGE = 7;
    private static final int DEBUG_UNLOCK_ALL_MISSIONS = 8;
    static final int DEBUG_AI_INFO = 9;
    private static final int DEBUG_AI_PARAMS = 10;
    private static final int DEBUG_MEMORY = 12;
    private static final int DEBUG_FPS = 14;
    private static final int DEBUG_DST = 15;
    private static final int DEBUG_SLOW_MOTION = 16;
    private static final int DEBUG_FAST_FORWARD = 17;
    private static final int DEBUG_MAP_CACHE = 18;
    private static final int DEBUG_KILL_ENEMIES = 19;
    private static final int DEBUG_BASETILES = 20;
    private static final int DEBUG_TALLTILES = 21;

    // debugging variables
    public static boolean mapReveal;
    /**
     * Widens the stage menu to every mission; both the debug menu and the debug options menu
     * toggle it.
     */
    public static boolean allMissions;
    public static boolean debugMenuOpen;
    public static int playerIndex; // for choosing the player to show info for
    /**
     * debugMenuIndex is the highlighted row of DEBUG_ITEMS and paramMenuIndex that of PARAM_NAMES;
     * tick wraps both around at either end.
     */
    public static int debugMenuIndex;
    public static int paramMenuIndex;
    /**
     * Holds the active debug item index or DEBUG_NONE; tick and paint branch on it, and slow
     * motion or fast forward change the sleep in run.
     */
    public static int debugMode = DEBUG_NONE;
    public static boolean noCache;
    public static boolean baseTiles;
    public static boolean tallTiles;

    public int[] memoryHistory = new int[64]; // memory graph history
    /**
     * paint scales the memory graph between memMin and memMax; initStrings sets memMax to the heap
     * size at that moment.
     */
    public int memMin;
    public int memMax;
    /**
     * The last 64 fpsValue samples for the DEBUG_FPS graph, oldest first, one per pixel column.
     */
    public int[] fpsHistory;

    /**
     * Row labels of the debug menu; the position of each label is its DEBUG_ constant.
     */
    public static String[] DEBUG_ITEMS;
    public static String[] PARAM_NAMES;
    /**
     * Editable copies of AiPlanner fields, one per PARAM_NAMES row; tick writes them back every
     * tick while the editor is open.
     */
    public static int[] paramValues;

    /**
     * tick keeps this set while Display2.soundCommand(2) returns 0, trying only on the normal
     * screen and outside state 4.
     */
    public boolean musicPending;

    // status variables
    public static boolean pausePending;
    /**
     * run loops while this is true; stopRunning clears it, and the loop then sends a sound command
     * and destroys the MIDlet.
     */
    public static boolean running;
    /**
     * While set, run skips both tick and repaint, and playMusic plays nothing.
     */
    public static boolean paused;
    /**
     * tick compares each tick's time with this to detect a suspension; enterPlayState and the
     * debug menu refresh it so waiting is not mistaken for one.
     */
    private static long lastTickTime; // last time tick() was run
    public static int musicTrack = -1; // music track to resume after a pause

    // save data
    public static boolean vibrationOn = false;
    public static boolean soundOn = true;
    public static boolean musicOn = true;
    public static boolean AI_HELP = true;
    /**
     * Record 0 stores and restores this flag; the sound menus and playMusic read soundOn instead.
     */
    public static boolean sound = true;

    /**
     * Null while only menus run; state 40 and startGame clear it, and paint, updateMenuLayout and
     * the debug actions branch on it.
     */
    public GameWorld world;
    public static Display display;
    public static GameMidlet midlet;
    /**
     * Set by the constructor so static helpers can repaint and reach the world.
     */
    public static GameEngine instance;
    public static Random random = new Random();
    /**
     * Counts completed ticks; paintLoadingScreen uses bit 4 of it to blink its prompt.
     */
    public static int tickCount;

    /**
     * Time in ms, cut to int, when the current brand image appeared; updateSplash fades out 3000
     * ms later.
     */
    private int splashTime;

    public static Sprite[] uiIcons; // soft key icons
    public static Sprite[] buttonSprites;
    public static Sprite[] arrowSprites;
    public static Sprite[] menuItemSprites; // background images for menu items
    public static Sprite[] borderSprites; // menu screen border images
    public static Sprite backgroundSprite;
    public static Sprite tileSprite; // repeated tile for menu background
    /**
     * Font slot used for all menu text; setupSound switches it to 1 when Display2.bitmapFonts is
     * false.
     */
    public static int fontIndex = 0;
    /**
     * Top level screen: 0 start-up, 4 paused, 5 brand images, 10 menu, 40 leaving the game, 100
     * world running; -1 until run starts.
     */
    public static int state = -1;
    public static int previousState; // state that was active when the app was paused
    /**
     * Menu that state 40 reopens; initMenus sets it to mainMenu and state 40 sets it back to
     * mainMenu after use.
     */
    public static Menu lastMenu;

    // scenario data
    public static int gameMode;
    /**
     * 0 starts the campaign at its first scenario, 1 picks a stage from stageMenu.
     */
    public static int campaignStage;
    /**
     * Scenario or stage index; a save slot header stores it plus 1.
     */
    public static int scenario;
    /**
     * First and second byte of the chosen GameWorld.mapList pair, set from mapMenu.
     */
    public static int mapStyle;
    public static int mapSize;
    /**
     * Number of players; the debug actions and AI info loop over players 0 to playerCount - 1,
     * player 0 being the human.
     */
    public static int playerCount;
    public static int difficulty;
    /**
     * Highest stage index buildStageMenu offers; stored as a byte in record 0.
     */
    public static int unlockedMission;
    /**
     * Set to two entries for map games only, and playerCount follows its length.
     */
    public static byte[] playerTeams;

    /**
     * Written to record 0 with writeBoolArray; loadRecord replaces the array with whatever length
     * was saved.
     */
    public static boolean[] unlockFlags = new boolean[2];

    /**
     * Drawn in paintMenu only in demo mode, for menus that have a promoIndex.
     */
    public static Sprite splashSprite;

    // thread timings
    private long lastFrameStart;
    /**
     * Frames counted in the current six second window; run divides it by 6 to get fpsValue.
     */
    private int frameCounter;
    private int fpsValue;
    public boolean skipTiming;

    // menu layout
    public static int menuPadding;
    /**
     * Three border sprite heights; used as the top margin of menus, the spacing under the progress
     * bar and the position of tip text.
     */
    public static int itemBlockHeight;
    public int progressX, progressY, progressWidth, progressHeight; // progress bar
    /**
     * Height of backgroundSprite, taken in loadResources; updateMenuLayout leaves that many rows
     * at the top of the screen, where backgroundSprite or the world shows through.
     */
    public static int ageBarHeight;
    /**
     * Number of the next brandN.png file that showSplash tries.
     */
    public static int brandIndex;

    /**
     * Brand image being shown; null once the sequence ends.
     */
    private static Sprite splash;

    /**
     * Language choice offered when multi.dat is used; handleMenuSelect recognises it by identity.
     */
    private Menu langMenu;
    /**
     * File names from multi.dat in the same order as the menu labels; handleMenuSelect loads the
     * chosen one and clearLanguage drops the array.
     */
    private String[] langFiles;

    public static boolean rightToLeft; // swaps the sides of the soft keys

    private static int itemSpacing; // height of one menu item

    /**
     * Menu that tick feeds input to and paintMenu draws; only showMenu assigns it.
     */
    public static Menu currentMenu;
    /**
     * Built by initMenus and the build methods; handleMenuSelect tells them apart by identity, and
     * the build methods reuse stageMenu and saveSlotsMenu so parent links to them stay valid.
     */
    public static Menu mainMenu, settingsMenu, confirmMenu, soundMenu, gameMenu, upSellMenu, helpMenu,
            saveSlotsMenu, slotActionMenu, exitMenu, restartMenu, levelEndMenu, mapMenu, scenarioMenu,
            stageMenu, aiMenu, difficultyMenu, debugOptionsMenu;

    public static int itemSlotWidth; // width that the string portion of menu items can take
    /**
     * Wrap width for scrolling text menus, set in initLayout.
     */
    public static int menuWidthFull;
    /**
     * Bottom of the menu area as an offset; the area spans from 149 - bottomY down to the screen
     * bottom.
     */
    public static int bottomY;
    /**
     * First the height left for items, then the height the visible items take; paintMenu places
     * the lower scroll arrow with it.
     */
    public static int listHeight;
    /**
     * percentOf with index 0 scales by 67 percent, so 2 gives 67 * 2 / 100 = 1, and Math.max keeps
     * the gap at least 1 pixel.
     */
    public static int itemGap = Math.max(1, percentOf(0, 2));
    /**
     * Items drawn at once: the smaller of the menu size and maxVisible.
     */
    public static int visibleItems;
    public static int maxVisible; // max items that can fit on screen

    /**
     * Read from the ms-upSell property: 0 leaves the extra item out, 1 shows upSellMenu for it and
     * 2 opens the ms-upSellUrl link.
     */
    public static int upSellMode;

    /**
     * Slot that saveGame writes, chosen in the save slot menu.
     */
    public int selectedSave;
    /**
     * Header of each of three slots, or null when empty: gameMode, scenario + 1 and three values
     * from world.getSaveInfo. buildSaveSlotsMenu shows the last two as two digit numbers.
     */
    public static int[][] saveSlots = new int[3][];
    /**
     * True while the slot menu saves, false while it loads.
     */
    public static boolean saveMode;

    /**
     * All interface strings from the language file, indexed by number; handleMenuSelect compares
     * menu items with these very objects using ==.
     */
    public static String[] texts;

    /** label identifying the portion of code currently executing, shown in exception logs */
    public static String traceLabel;

    // debug log
    private static int logIndex;
    /**
     * Ring buffer of on-screen log lines sized to fill the screen; logIndex is both the next slot
     * to write and the oldest line, so drawLog starts there.
     */
    private static String[] logLines;

    // input
    public static int keysHeld;
    /**
     * Bits of keys pressed since the last consume; consumeKey and consumeAnyKey clear all of them
     * at once. keysHeld keeps the bits of keys that are down.
     */
    public static int keysPressed;
    /**
     * True right after a press; keyJustPressed uses it to give the first repeat the longer 400 ms
     * delay.
     */
    public static boolean keyDownFlag;
    /**
     * Milliseconds before keyJustPressed reports a held key again; tick lowers it by 50 each tick.
     */
    public static int inputCooldown;

    /**
     * 0 is the normal screen, 1 loading with a progress bar, 2 loaded and waiting for a key, 3 and
     * 4 screens showing only text 111 or 112. Any value but 0 makes paint draw the loading screen
     * and tick skip the state handlers.
     */
    public static int screenState;
    public static int progressTarget; // progress target
    /**
     * startMemCheck sets the baseline and label, and endMemCheck reports the growth against them.
     */
    public static long memBaseline;
    public static String memLabel;
    public static int progress; // current loading progress in percent
    public static String[] tipLines; // tip text shown on the loading screen

    // fade transition
    public static int fadeState;
    /**
     * Ticks counted in the current fade phase; updateFade acts on the thirteenth call, once the
     * count is above 11.
     */
    public static int fadeTimer;
    /**
     * Event number passed to handleFadeEvent; numbers of 5 and up go to the world.
     */
    public static int fadeTarget;
    /**
     * Record number for fade event 1; it is set just after startFade, which is early enough
     * because the event fires on a later tick.
     */
    public static int[] saveSlotArgs;

    /**
     * START covers the screen, ENGAGED is fully covered, TIMEDOUT uncovers it again and INACTIVE
     * means no fade; paintFade draws black for ENGAGED and Display2.paintTransition for the two
     * moving phases.
     */
    private static final int FADESTATE_INACTIVE = 0x0, FADESTATE_TIMEDOUT = 0x1, FADESTATE_START = 0x2, FADESTATE_ENGAGED = 0x3;

    /**
     * Holds one saved clip rectangle only; each setClipRect or clipRectIntersect overwrites it, so
     * restoreClip returns to the clip of the latest save.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;

    // resource packs
    private static DataInputStream pakStream;
    /**
     * Table of the open PAK and its file contents in table order; loadResource uses the low 16
     * bits of an id as the position in pakData. currentPak is -1 when none is open.
     */
    private static int[] pakIds;
    private static byte[][] pakData;
    private static int currentPak = -1;

    /**
     * Per font slot, two of them: glyph sprites and their characters in matching order, the extra
     * spacing after each glyph, and the width, line height and baseline used for layout.
     */
    private static Sprite[][] fontGlyphs = new Sprite[2][];
    private static char[][] fontChars = new char[2][];
    private static int[] fontSpacing = new int[2];
    public static int[] fontCharWidth = new int[2];
    public static int[] fontLineHeight = new int[2];
    public static int[] fontBaseline = new int[2];

    // audio resources
    private static int[] soundResIds;
    /**
     * Maps sound event ids to positions in soundResIds; events 4 to 11 map to -1 and play nothing,
     * and event 12 plays the fifth entry, the one-shot 65542.
     */
    private static int[] soundMap;
    /**
     * The single active MIDI player; stopMusic closes it before playMusic makes the next one.
     */
    private static Player player;

    static {
        // metrics of the system fonts
        for (int font = 0; font < 2; font++) {
            // Slots whose Display2.fontTypes entry is 1 take line height, baseline and the width
            // of 'W' from the system font named by fontSlots, padded with the two fontOffsets
            // values; bitmap slots get these values in loadFont instead.
            if (Display2.fontTypes[font] == 1) {
                int slot = Display2.fontSlots[(font << 1) + 0];
                int padTop = Display2.fontOffsets[(slot << 1) + 0];
                int padBottom = Display2.fontOffsets[(slot << 1) + 1];
                fontLineHeight[font] = Display2.fonts[slot].getHeight() + padBottom + padTop;
                fontBaseline[font] = Display2.fonts[slot].getBaselinePosition() + padBottom;
                fontCharWidth[font] = Display2.fonts[slot].charWidth('W');
            }
        }
        char[] accentedChars = {'\u010d', '\u010c', '\u017e', '\u017d', '\u016f', '\u016e', '\u0159', '\u0158', '\u00e9', '\u00c9',
                '\u00e0', '\u00c0', '\u00f3', '\u00d3', '\u00e7', '\u00c7', '\u00e3', '\u00c3', '\u00e1', '\u00c1',
                '\u00fa', '\u00da', '\u00ed', '\u00cd', '\u00f1', '\u00d1', '\u00e2', '\u00c2', '\u00ea', '\u00ca',
                '\u00ee', '\u00ce', '\u00f4', '\u00d4', '\u00fb', '\u00db', '\u00f6', '\u00d6', '\u00e8', '\u00c8',
                '\u00f2', '\u00d2', '\u00fc', '\u00dc', '\u00e4', '\u00c4', '\u00f5', '\u00d5', '\u00f9', '\u00d9',
                '\u00ec', '\u00cc'};
        soundResIds = new int[]{65541, 65538, 65539, 65540, 65542};
        soundMap = new int[]{0, 1, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, 4};
        System.out.println("Warning... if you're using the empty demo mode class, set DEMO_MODE to false in Constants.java!!");
    }

    /**
     * Registers this canvas as the current display and loads the debug strings before starting the
     * engine thread, so run already finds DEBUG_ITEMS and paramValues set.
     */
    public GameEngine(GameMidlet midlet) {
        GameEngine.midlet = midlet;
        instance = this;

        display = Display.getDisplay(midlet);
        display.setCurrent(this);

        // start engine thread
        Thread engineThread = new Thread(this);

        initStrings();

        engineThread.start();
    }

    /**
     * Fills the debug menu labels and seeds paramValues from the current AiPlanner fields in
     * PARAM_NAMES order; tick writes the values back by the same positions.
     */
    private void initStrings() {

        // strings used by debug menu
        DEBUG_ITEMS = new String[]{
                "Toggle map reveal",
                "Edit mode",
                "Give player resources",
                "Give AI resources",
                "Instant win",
                "Instant defeat",
                "Advance player age",
                "Advance AI age",
                "Toggle all missions",
                "Ai info",
                "AI params",
                "General info",
                "Memory",
                "Map cache borders",
                "Fps",
                "Dsst",
                "Slow motion",
                "Fast forward",
                "Toggle force no cache",
                "Kill all enemies",
                "Toggle base tiles",
                "Toggle tall tiles"
        };

        // strings used by debug menu (ai params sub-section)
        PARAM_NAMES = new String[]{
                "Update interval",
                "Resource per settler",
                "Max settlers per resource",
                "Stage duration",
                "Defense",
                "Starting outposts",
                "Outposts per stage",
                "Outpost check interval",
                "Random attack",
                "Random attack decrease"
        };

        // for ai params editor
        paramValues = new int[]{
                AiPlanner.planInterval,
                AiPlanner.upkeepDivisor,
                AiPlanner.baseQuota,
                AiPlanner.stageDuration,
                AiPlanner.slotBase,
                AiPlanner.baseOutposts,
                AiPlanner.outpostsPerLevel,
                AiPlanner.planInterval,
                AiPlanner.chanceBase,
                AiPlanner.chancePenalty
        };

        // Both graphs hold 64 samples, one per pixel column of the graph that paint draws.
        memoryHistory = new int[64];
        memMax = (int) Runtime.getRuntime().totalMemory();
        fpsHistory = new int[64];
    }

    // ------------------------------------------------------------------------------------------------
    // Game loop
    // ------------------------------------------------------------------------------------------------

    /** Main loop: updates state, redraws the screen and sleeps to keep about 20 frames per second. */
    public final void run() {

        // state 0 makes the first tick call initApp.
        running = true;
        state = 0;
        frameCounter = 0;
        fpsValue = 0;
        // Starting lastTickTime now keeps the first tick from seeing a long gap and raising
        // pausePending.
        lastTickTime = System.currentTimeMillis();

        while (running) {
            long curTime = System.currentTimeMillis();

            // A reset counter means a new fps window starts with this frame.
            if (frameCounter == 0) {
                lastFrameStart = curTime;
            }

            try {
                // tick sets pausePending when it sees a long gap between ticks. It is handled
                // at the start of the next frame, before anything updates.
                if (pausePending) {
                    onPause();
                }

                if (!paused) {
                    // timing samples, results unused
                    System.currentTimeMillis();
                    tick();
                    System.currentTimeMillis();
                    System.currentTimeMillis();
                    repaintCanvas();
                    if (!skipTiming) {
                        System.currentTimeMillis();
                    }
                }

                long frameLen = System.currentTimeMillis() - curTime;

                // Normal frames sleep so a frame lasts about 50 ms; for example a 30 ms frame
                // sleeps 20 ms. Frames of 40 ms or more still sleep 10 ms so other threads get
                // time.
                if (debugMode == DEBUG_SLOW_MOTION)
                    Thread.sleep(200L);
                else if (debugMode == DEBUG_FAST_FORWARD)
                    Thread.sleep(10L);
                else if (frameLen < 40L)
                    Thread.sleep(50L - frameLen);
                else
                    Thread.sleep(10L);

            } catch (Exception ex) {
                // An exception ends only this frame; the loop carries on with the next one.
                ex.printStackTrace();
            }

            frameCounter++;

            // average the frame rate over six seconds
            if (System.currentTimeMillis() - lastFrameStart > 6000L) {
                // For example 120 frames counted in just over six seconds give fpsValue 20.
                fpsValue = frameCounter / 6;
                frameCounter = 0;
            }
        }
        // The loop has ended: sound command 1 goes to Display2 and the MIDlet is destroyed from
        // this thread.
        Display2.soundCommand(1);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Runs one frame of logic: debug graph sampling and AI parameter editing, debug menu input,
     * then pause detection, fades, the key sequence check and the handler for the current state.
     * While the debug menu or the parameter editor is open, everything after the debug part is
     * skipped, so the game stands still.
     */
    private void tick() {

        traceLabel = "Engine.tick Start";

        // Each sample shifts the history left by one and appends the used heap after a collection,
        // so the graph scrolls one column per tick.
        if (debugMode == DEBUG_MEMORY) {
            // update memory graph
            for (int i = 1; i < memoryHistory.length; i++)
                memoryHistory[i - 1] = memoryHistory[i];

            System.gc();
            memoryHistory[memoryHistory.length - 1] = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        } else if (debugMode == DEBUG_FPS) {
            // update fps graph
            for (int i = 1; i < fpsHistory.length; i++)
                fpsHistory[i - 1] = fpsHistory[i];

            System.gc();
            fpsHistory[fpsHistory.length - 1] = fpsValue;
        } else if (debugMode == DEBUG_AI_PARAMS) {
            // Step size per row: rows 0 and 7 change by 10, row 1 by 5, row 3 by 100 and the
            // others by 1.
            int modifier;
            switch (paramMenuIndex) {
                case 0:
                case 7:
                    modifier = 10;
                    break;
                case 1:
                    modifier = 5;
                    break;
                case 3:
                    modifier = 100;
                    break;
                default:
                    modifier = 1;
                    break;
            }

            // Mask 1 moves to the previous row and mask 2 to the next, wrapping at both ends; only
            // one key is handled per tick because consumeKey clears all pressed keys.
            if (consumeKey(1)) {
                paramMenuIndex--;
                if (paramMenuIndex < 0)
                    paramMenuIndex = PARAM_NAMES.length - 1;
            } else if (consumeKey(2)) {
                paramMenuIndex++;
                if (paramMenuIndex > PARAM_NAMES.length - 1)
                    paramMenuIndex = 0;
            } else if (consumeKey(4)) { // decrease
                // Values never go below 0; for example row 0 at 5 with step 10 becomes 0.
                paramValues[paramMenuIndex] = Math.max(0, paramValues[paramMenuIndex] - modifier);
                // resetInput clears keysHeld too, so each further step needs a new press.
                resetInput();
            } else if (consumeKey(8)) { // increase
                paramValues[paramMenuIndex] += modifier;
                resetInput();
            }
            // The edits take effect in the AI; row 7 only shows planInterval and writes nothing.
            AiPlanner.planInterval = paramValues[0];
            AiPlanner.upkeepDivisor = paramValues[1];
            AiPlanner.baseQuota = paramValues[2];
            AiPlanner.stageDuration = paramValues[3];
            AiPlanner.slotBase = paramValues[4];
            AiPlanner.baseOutposts = paramValues[5];
            AiPlanner.outpostsPerLevel = paramValues[6];
            AiPlanner.chanceBase = paramValues[8];
            AiPlanner.chancePenalty = paramValues[9];
        }

        // the debug key is only read while no world is running or the world is paused
        if (world != null && !world.paused || !consumeKey(0x4000)) {
            // While the menu is open, masks 1 and 2 move the highlight and mask 16 or 64 chooses
            // the highlighted row.
            if (debugMenuOpen) {
                if (consumeKey(2)) {
                    debugMenuIndex++;
                    if (debugMenuIndex > DEBUG_ITEMS.length - 1)
                        debugMenuIndex = 0;
                } else if (consumeKey(1)) {
                    debugMenuIndex--;
                    if (debugMenuIndex < 0)
                        debugMenuIndex = DEBUG_ITEMS.length - 1;
                }

                if (consumeKey(16) || consumeKey(64)) {
                    switch (debugMenuIndex) {
                        case DEBUG_MAP_REVEAL:
                            mapReveal = !mapReveal;
                            break;
                        // Adds 500 of each of three resources to player 0.
                        case DEBUG_GIVE_RESOURCES:
                            if (world != null) {
                                world.addResources(0, new short[]{500, 500, 500});
                            }
                            break;
                        // Every player but 0 gets 500 of each resource, and that player's AI
                        // controller lowers its demand for each by the same 500, never below 0.
                        case DEBUG_GIVE_RESOURCES_AI:
                            if (world != null) {
                                for (int p = 0; p < playerCount; p++) {
                                    // player 0 is the human player
                                    if (p != 0) {
                                        world.addResources(p, new short[]{500, 500, 500});

                                        // decrease need
                                        for (int r = 0; r < 3; r++) {
                                            world.aiControllers[p].demand[r] = (short) Math.max(0, world.aiControllers[p].demand[r] - 500);
                                        }
                                    }
                                }
                            }
                            break;
                        case DEBUG_WIN:
                        case DEBUG_LOSE:
                            if (world != null) {
                                // A win sets missionComplete and a defeat clears it before the
                                // level ends.
                                world.missionComplete = debugMenuIndex == DEBUG_WIN;
                                world.endLevel();
                            }
                            break;
                        case DEBUG_ADVANCE_PLAYER_AGE:
                        case DEBUG_ADVANCE_AI_AGE:
                            if (world != null) {
                                for (int p = 0; p < playerCount; p++) {
                                    // The player item advances only player 0 and the AI item every
                                    // other player; a player whose age level is already 2 or more
                                    // is left alone.
                                    if ((debugMenuIndex == DEBUG_ADVANCE_PLAYER_AGE && p != 0) || (debugMenuIndex == DEBUG_ADVANCE_AI_AGE && p == 0))
                                        continue;
                                    if (world.ageLevels[p] < 2)
                                        world.incrementAge(p);
                                }
                            }
                            break;
                        case DEBUG_UNLOCK_ALL_MISSIONS:
                            allMissions = !allMissions;
                            break;
                        case DEBUG_AI_INFO:
                            // Cycles through players 1 to playerCount - 1; with three players it
                            // goes 1, 2, then back to 1, and the chosen index stays as debugMode.
                            playerIndex++;
                            if (playerIndex > playerCount - 1)
                                playerIndex = 1;
                            debugMode = debugMenuIndex;
                            break;
                        case DEBUG_MAP_CACHE:
                            noCache = !noCache;
                            break;
                        case DEBUG_KILL_ENEMIES:
                            for (int i = 0; world != null && i < world.entities.length; i++) {
                                if (world.entities[i] != null && world.entities[i].isAlive()) {
                                    Unit entity = world.entities[i];
                                    if (!entity.isOwnedBy(0)) {
                                        // Deals each living unit not owned by player 0 damage
                                        // equal to its values[0].
                                        world.entities[i].takeDamage(null, world.entities[i].values[0]);
                                    }
                                }
                            }
                            break;
                        case DEBUG_BASETILES:
                            baseTiles = !baseTiles;
                            break;
                        case DEBUG_TALLTILES:
                            tallTiles = !tallTiles;
                            break;
                        // Items without their own case (1, 10, 11, 12, 13, 14, 15, 16, 17) become the
                        // active debugMode until the debug key clears it.
                        default:
                            debugMode = debugMenuIndex;
                            break;
                    }
                    debugMenuOpen = false;
                    // Refreshing lastTickTime keeps the time spent in the menu from counting as a
                    // suspension.
                    lastTickTime = System.currentTimeMillis();
                }
            }
        } else if (debugMode != DEBUG_NONE) {
            debugMode = DEBUG_NONE;
        } else {
            debugMenuOpen = !debugMenuOpen;
        }

        // The rest of the tick runs only when neither the debug menu nor the parameter editor is
        // up.
        if (!debugMenuOpen && debugMode != DEBUG_AI_PARAMS) {
            try {
                long timeNow = System.currentTimeMillis();

                // a long gap between ticks means the app was suspended
                if (!pausePending && screenState == 0 && state != 4) {
                    // For example a tick 2500 ms after the previous one sets pausePending, and run
                    // calls onPause at the start of the next frame. The check is skipped on
                    // loading screens and while already in state 4.
                    pausePending = timeNow - lastTickTime > 2000L;
                }

                lastTickTime = timeNow;

                if (musicPending && screenState == 0 && state != 4)
                    musicPending = Display2.soundCommand(2) == 0;

                // The cooldown drops 50 ms per tick, matching the frame time run aims for; 400
                // takes eight ticks to run out.
                if (inputCooldown > 0)
                    inputCooldown = Math.max(0, inputCooldown - 50);

                // Loading screens take no input except screenState 2, where any key drops the tip,
                // returns to the normal screen and hands control to the world.
                if (screenState != 0) {
                    if (screenState == 2 && consumeAnyKey()) {
                        // tipLines must be cleared before enterPlayState, which would otherwise
                        // pick screenState 2 again.
                        tipLines = null;
                        enterPlayState();
                        world.showMenu();
                    }
                } else {
                    // updateFade runs before the state handler, so a fade event can change the
                    // state within this same tick.
                    updateFade();

                    // In the menu state, outside scrolling text menus, each new key is compared
                    // with the next cheatKeys entry; a wrong key resets the count to 0 without
                    // counting as a new start. The full sequence rebuilds and opens the debug
                    // options menu.
                    if (!isDemoMode() && state == 10 && currentMenu.type != 2 && lastKey != -1) {
                        if (lastKey == cheatKeys[cheatIndex]) {
                            cheatIndex++;
                            if (cheatIndex >= cheatKeys.length) {
                                cheatIndex = 0;
                                resetInput();
                                buildDebugOptionsMenu();
                                openMenu(debugOptionsMenu);
                            }
                        } else {
                            cheatIndex = 0;
                        }
                        lastKey = -1;
                    }

                    switch (state) {
                        case 0:
                            // initApp leaves state 0 through the first menu it opens, the language
                            // or sound menu, which sets state 10.
                            initApp();
                            break;
                        case 4:
                            // Any key leaves the pause screen and asks for the remembered track
                            // again.
                            if (consumeAnyKey()) {
                                state = previousState; // back to the state that was active before the pause
                                if (musicTrack != -1)
                                    Display2.soundRequest(3, new int[]{musicTrack});
                            }
                            break;
                        case 5:
                            // Splash and menu input wait while a fade runs.
                            if (!isFading())
                                updateSplash();
                            break;
                        case 10:
                            if (!isFading())
                                handleMenuInput();
                            break;
                        case 40:
                            // leave the game and go back to the menus
                            Unit.world = null;
                            world = null;
                            resetScreen();
                            backgroundSprite = new Sprite(65561);
                            setProgressTo(100, true);
                            enterPlayState();
                            showMenu(lastMenu, lastMenu == mainMenu, false);
                            Display2.soundRequest(3, new int[]{0});
                            state = 10;
                            lastMenu = mainMenu;
                            break;
                        case 100:
                            // In the running game the world updates itself; DEBUG_DST holds it
                            // still.
                            if (debugMode != DEBUG_DST)
                                world.updateFrame();
                            break;
                        default:
                            break;
                    }
                }

                tickCount++;

            } catch (Exception ex) {
                ex.printStackTrace();
                // The exception is logged with traceLabel and the state, and paint draws that log
                // on screen.
                logMessage("Ex in tick (trace=\"" + traceLabel + "\"): " + ex.toString() + "(state: " + state + ")");
            }

            traceLabel = "Engine.tick End";
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Painting
    // ------------------------------------------------------------------------------------------------

    public final void paint(Graphics g) {
        // Loading screens replace the whole picture; otherwise state picks what is drawn and an
        // active fade is drawn over it. The debug graphs, log and debug menu come after and
        // outside the try, so they still show when the main paint throws.
        traceLabel = "Engine.paint Start";
        try {
            if (screenState != 0) {
                paintLoadingScreen(g);
            } else {
                switch (state) {
                    case 4:
                        fillScreen(g, 0);
                        // Shift binds after minus, so this is (149 - line height) / 2, one line
                        // centred vertically; anchor 17 centres it horizontally on x 64.
                        drawText(fontIndex, g, texts[113], 64, 149 - fontLineHeight[fontIndex] >> 1, 17);
                        break;
                    case 5:
                        paintSplash(g);
                        break;
                    case 10:
                        paintMenu(g);
                        break;
                    case 40:
                        fillScreen(g, 0);
                        drawText(fontIndex, g, texts == null ? "..." : texts[110], 64, 149 - fontLineHeight[fontIndex] >> 1, 17);
                        break;
                    case 100:
                        world.paint(g);
                        break;
                    default:
                        break;
                }
                if (fadeState != FADESTATE_INACTIVE) {
                    paintFade(g);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logMessage("Ex in paint (trace=\"" + traceLabel + "\"): " + ex.toString());
        }

        // memory / fps graph
        if (debugMode == DEBUG_MEMORY || debugMode == DEBUG_FPS) {
            // The graph fills the bottom 37 rows, one column per sample: a value becomes a percent
            // of the range and then pixels. For example 600000 bytes with min 0 and max 1000000 is
            // 60 percent, a bar 22 pixels high.
            int[] dataArr = debugMode == DEBUG_MEMORY ? memoryHistory : fpsHistory;
            int min = debugMode == DEBUG_MEMORY ? memMin : 0;
            // The fps graph always spans 0 to 30.
            int max = debugMode == DEBUG_MEMORY ? memMax : 30;

            g.setColor(0xffffff);
            g.fillRect(0, 112, dataArr.length, 37);
            g.setColor(0xff);
            for (int i = 0; i < dataArr.length; i++) {
                int value = 100 * (dataArr[i] - min) / (max - min);
                g.drawLine(i, 149, i, 149 - value * 37 / 100);
            }

            // Anchors 68 and 20 are left and baseline, and left and top; drawText moves the text
            // only for the vertical part.
            drawText(fontIndex, g, "" + dataArr[dataArr.length - 1], 1, 148, 68);
            if (debugMode == DEBUG_MEMORY) {
                drawText(fontIndex, g, max / 1000 + "kb", dataArr.length + 1, 112, 20);
                drawText(fontIndex, g, min / 1000 + "kb", dataArr.length, 148, 68);
            } else {
                drawText(fontIndex, g, max + "fps", dataArr.length + 1, 112, 20);
                drawText(fontIndex, g, min + "fps", dataArr.length, 148, 68);
            }
        }

        // screen size
        if (debugMode == DEBUG_DST) {
            drawText(fontIndex, g, "128 x 149", 64, 74, 3);
        }

        // The on-screen log is drawn over everything but the debug menu.
        drawLog(g);

        traceLabel = "Engine.paint End";

        // debug menu or ai parameter editor
        if (debugMenuOpen || debugMode == DEBUG_AI_PARAMS) {
            String[] menuList = debugMenuOpen ? DEBUG_ITEMS : PARAM_NAMES;
            // Rows overlap by three pixels so many rows fit, and the block is centred vertically;
            // row -1 is the heading.
            int lineStep = fontLineHeight[fontIndex] - 3;
            int ih = (149 - menuList.length * lineStep) / 2;

            for (int mc = -1; mc < menuList.length; mc++) {
                if (debugMenuOpen && mc == debugMenuIndex || !debugMenuOpen && mc == paramMenuIndex)
                    g.setColor(0x535353);
                else
                    g.setColor(0x0);
                g.fillRect(0, ih + 1, 128, fontLineHeight[fontIndex]);

                drawText(fontIndex, g, mc == -1 ? (debugMenuOpen ? "Select debug mode (0 cancels)" : "Ai parameters (0 exits)")
                        : menuList[mc] + (debugMenuOpen ? "" : ": " + paramValues[mc]), 64, ih, 17);
                ih += lineStep;
            }
        }

        // Display2's paint runs last, so whatever it draws lies over all of this.
        super.paint(g);
    }

    /** Loading / saving screen with tip text and progress bar. */
    private void paintLoadingScreen(Graphics g) {
        // A tip screen keeps the tiled menu background; other loading screens are cleared to
        // black.
        if (tipLines != null) {
            paintBackground(g, 0);
        } else {
            fillScreen(g, 0);
        }

        String c = null;
        int ih = 74;
        // Without texts only "..." is shown and no bar, since every other message comes from
        // texts.
        boolean progressBar = texts != null;

        if (texts == null) {
            c = "...";
        } else if (screenState != 1 && screenState != 2) {
            if (screenState == 3) {
                c = getText(111);
                progressBar = false;
            } else {
                c = getText(112);
                progressBar = false;
            }
        } else {
            if (screenState == 2) {
                // blinking prompt
                if ((tickCount & 4) != 0)
                    c = getText(113);
            } else {
                c = getText(110);
            }

            if (tipLines != null) {
                int ty = itemBlockHeight / 2;
                for (int i = 0; i < tipLines.length; i++) {
                    drawText(fontIndex, g, tipLines[i], 64, ty, 17);
                    ty += fontLineHeight[fontIndex];
                }
            }
            // With a bar the message sits just above it; anchor 65 centres it horizontally on its
            // baseline, and anchor 3 centres it both ways.
            ih = progressY - 2;
        }

        if (c != null) {
            // Font 0 is used when its glyphs are loaded, otherwise font 1.
            drawText(hasFont(0) ? 0 : 1, g, c, 64, ih, progressBar ? 65 : 3);
        }

        if (progressBar) {
            g.setColor(0xffffff);
            g.fillRect(progressX, progressY, progressWidth, progressHeight);
            g.setColor(0x0);
            g.drawRect(progressX, progressY, progressWidth, progressHeight);

            // The bar fills the inner width progressWidth - 4. With progressWidth 98, 50 percent gives 47
            // pixels. The extra pixel in fillRect keeps a one pixel sliver visible at 0.
            int barWidth = progress * (progressWidth - 4) / 100;
            g.setColor(0xF7B600);
            g.fillRect(progressX + 2, progressY + 2, barWidth + 1, progressHeight - 3);
        }
    }

    /**
     * Repeated horizontal sprite draw.
     * @param g graphics
     * @param img sprite to repeat
     * @param x1 start x
     * @param y1 y position
     * @param x2 end x
     */
    public static void drawRepeated(Graphics g, Sprite img, int x1, int y1, int x2) {

        // Whole copies are drawn while one still fits before x2, and the last partial copy is
        // clipped at x2. For example a 40 pixel sprite from 0 to 128 draws at 0, 40 and 80, then a
        // copy at 120 of which 8 pixels show.
        int i = x1;

        while (i <= x2 - img.width) {
            img.draw(g, i, y1);
            i += img.width;
        }

        if (i < x2) {
            // The clip covers the full 149 pixel height so only x is limited; restoreClip then
            // puts back the clip saved here.
            clipRectIntersect(g, i, 0, x2 - i, 149);
            img.draw(g, i, y1);
            restoreClip(g);
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Start-up
    // ------------------------------------------------------------------------------------------------

    private void initApp() {
        // Start-up order matters: the loading screen first, then the UI sprites that initLayout
        // measures, the font whose metrics menus need, the soft key side and finally texts and
        // menus.
        instantMemCheck("Engine.initApp start");
        traceLabel = "Engine.initApp 1";
        resetScreen();
        startMemCheck("Engine images 1");
        traceLabel = "Engine.initApp 2";
        uiIcons = loadSprites(65583, 4);
        buttonSprites = new Sprite(65558).splitColumns(2);
        arrowSprites = new Sprite(65559).splitColumns(2);
        borderSprites = new Sprite[2];
        borderSprites[0] = new Sprite(65564);
        borderSprites[1] = new Sprite(65565);
        loadMenuSprites(0);
        traceLabel = "Engine.initApp 2";
        endMemCheck();
        startMemCheck("Font initialization");
        try {
            // Any exception from this device request is swallowed so start-up goes on.
            Display2.deviceRequest(1, "1");
        } catch (Exception ex) {
        }
        traceLabel = "Engine.initApp 3";
        loadFont(fontIndex);
        traceLabel = "Engine.initApp 4";
        initLayout();
        traceLabel = "Engine.initApp 5";
        endMemCheck();
        String skPos;
        // When the ms-skPos property is present, "1" sets rightToLeft and any other value clears
        // it.
        if ((skPos = getAppProp("ms-skPos")) != null) {
            rightToLeft = skPos.equals("1");
        }
        traceLabel = "Engine.initApp 6";
        initLanguage();
        traceLabel = "Engine.initApp 7";
        enterPlayState();
    }

    /** Loads count sprites from consecutive resource ids. */
    public static Sprite[] loadSprites(int resId, int count) {
        // For example resId 65583 with count 4 loads ids 65583 to 65586.
        Sprite[] sprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            sprites[i] = new Sprite(loadResource(resId + i));
        }
        return sprites;
    }

    private void initLayout() {
        // Progress bar geometry: progressX = (128 - 98) / 2 = 15, and progressY leaves half of
        // itemBlockHeight plus the bar's own 6 pixels below it. menuWidthFull = 128 - 4 - 6 = 118
        // is the wrap width of text menus.
        menuPadding = 4;
        // initLayout needs borderSprites, so initApp loads them first.
        itemBlockHeight = 3 * borderSprites[0].height;
        progressWidth = 98;
        progressHeight = 6;
        progressX = (128 - progressWidth) / 2;
        progressY = 149 - itemBlockHeight / 2 - progressHeight;
        menuWidthFull = 128 - menuPadding - 6;
    }

    private void initLanguage() {
        loadLanguage();
    }

    /** start new game */
    private void startGame() {
        // Sound command 1 is sent and the old world and menu background are dropped and collected
        // before the new world is built.
        Display2.soundCommand(1);
        backgroundSprite = null;

        // clear old world data
        if (world != null) {
            world = null;
            Unit.world = null;
            System.gc();
        }
        System.gc();

        // The debug log is dropped and AI info starts over at player 0.
        logLines = null;
        playerIndex = 0;
        // state is set to 100 before the world is built; enterPlayState afterwards either ends the
        // loading screen or, with a tip showing, moves to the wait for a key.
        state = 100;

        // the constructor sets up the new world
        new GameWorld();
        enterPlayState();
    }

    private void loadResources() {
        // setProgress makes the bar draw the old target and aim at the new one, and each
        // loadResource moves it one percent closer.
        setProgress(10);
        tileSprite = new Sprite(65566);
        loadMenuSprites(1);
        ageBarHeight = backgroundSprite.height;
        setProgress(35);
        setProgress(60);
        Display2.soundCommand(0);
        setProgress(70);
        // On first run initRecordStore writes records 0 to 4 with the current values, so the reads
        // below find records.
        initRecordStore();
        loadRecord(0);
        loadRecord(1);
        setProgress(80);
        GameWorld.initData();
        setProgress(95);
        buildMapMenu();
        setProgressTo(100, true);
    }

    /** Shows the next brand image, or the main menu once there is none left. */
    private void showSplash() {
        // Only the first call, made outside state 5, opens the loading screen and loads the
        // resources; later calls just load the next brand image.
        if (state != 5) {
            resetScreen();
        }
        boolean done = false;
        try {
            splash = null;
            byte[] data;
            // brand0.png, brand1.png and so on are tried in turn; the first missing or unreadable
            // one ends the sequence.
            if ((data = loadFile("brand" + brandIndex + ".png")) != null) {
                splash = new Sprite(data);
            }
            if (splash == null) {
                done = true;
            }
            brandIndex++;
        } catch (Exception ex) {
            ex.printStackTrace();
            done = true;
        }
        if (done) {
            // With no image left, the splash is dropped and the main menu opens.
            clearSplash();
            openMainMenu();
            return;
        }
        if (state != 5) {
            state = 5;
            loadResources();
            enterPlayState();
        }
        if (splash != null) {
            // The display time starts only after loadResources, so slow loading does not shorten
            // the first image.
            splashTime = (int) System.currentTimeMillis();
        }
        resetInput();
    }

    private void updateSplash() {
        // A press of mask 16 or 64, or 3000 ms without one, starts a fade to event 3, which shows
        // the next image; the isFading check keeps the timed fade from restarting every tick.
        if (!consumeKey(16) && !consumeKey(64)) {
            if (!isFading() && (int) System.currentTimeMillis() - splashTime > 3000) {
                startFade(false, 3);
            }
            return;
        }
        startFade(false, 3);
    }

    private static void clearSplash() {
        splash = null;
    }

    private static void paintSplash(Graphics g) {
        fillScreen(g, 0);
        if (splash != null) {
            // Centres the image; shift binds after minus, so this is (128 - width) / 2.
            splash.draw(g, 128 - splash.width >> 1, 149 - splash.height >> 1);
        }
        drawSoftKeys(g, 8);
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        // Fills only the current clip, so callers can clear part of the screen by clipping first.
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Runs once a language is loaded: sends a device request with texts[0], falls back to font 1
     * when bitmap fonts are off, builds all menus and opens the sound question with its second
     * answer, text 27, preselected.
     */
    private void setupSound() {
        traceLabel = "Engine.setSoundEnable 1";
        try {
            Display2.deviceRequest(1, texts[0]);
        } catch (Exception ex) {
        }
        traceLabel = "Engine.setSoundEnable 2";
        if (!Display2.bitmapFonts) {
            unloadFont(fontIndex);
            fontIndex = 1;
        }
        traceLabel = "Engine.setSoundEnable 3";
        initMenus();
        traceLabel = "Engine.setSoundEnable 4";
        openMenu(soundMenu);
        currentMenu.selected = 1;
        traceLabel = "Engine.setSoundEnable 5";
    }

    private static void openMainMenu() {
        // Opens the main menu at its first item and sends sound request 3 for track 0.
        showMenu(mainMenu, true, false);
        Display2.soundRequest(3, new int[]{0});
    }

    /** Loads the language file named by the JAD, or offers a choice when several are bundled. */
    private void loadLanguage() {

        String lang;
        // Without ms-multiLang, lang.dat is loaded. A value of "1" reads multi.dat and offers its
        // languages, and any other value is taken as the file name itself.
        if ((lang = getAppProp("ms-multiLang")) != null) {

            if (lang.equals("1")) {
                try {
                    byte[] data = loadFile("multi.dat");

                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

                    // read number of translations
                    int tc = dis.readInt();
                    String[] l = new String[tc];
                    langFiles = new String[tc];

                    // names, then file names
                    for (int i = 0; i < tc; i++)
                        l[i] = dis.readUTF();

                    for (int i = 0; i < tc; i++)
                        langFiles[i] = dis.readUTF();

                    // A type 0 menu without title; its choice goes through handleMenuSelect, which
                    // loads the file and fades to event 2 to run setupSound.
                    langMenu = new Menu(null, l, 0);

                    openMenu(langMenu);
                    return;

                } catch (Exception ex) {
                    // On failure no menu opens and state stays 0, so initApp runs again on the
                    // next tick.
                    ex.printStackTrace();
                    return;
                }
            }
            loadLanguageFile(lang);
            setupSound();
            return;
        }
        loadLanguageFile("lang.dat");
        setupSound();
    }

    private void clearLanguage() {
        langFiles = null;
    }

    /**
     * Loads texts from the given file at the jar root, logging memory use around it.
     */
    private static void loadLanguageFile(String file) {
        startMemCheck("initLanguage");
        traceLabel = "Engine.initLanguage 1";

        loadText("/" + file);

        traceLabel = "Engine.initLanguage 2";
        traceLabel = "Engine.initLanguage 3";

        endMemCheck();
    }

    /** Draws the soft key icons selected by the bits of keys. */
    public static void drawSoftKeys(Graphics g, int keys) {
        // Bit 1, or else bit 4, draws icon 1 or 2 on the right; bit 2, or else bit 16, draws icon
        // 0 or 3 on the left, and rightToLeft swaps the sides. For example keys 3 draws icons 1
        // and 0.
        int right = 128 - uiIcons[0].width - 1;
        int y = 149 - uiIcons[0].height - 2;
        if ((keys & 1) != 0) {
            uiIcons[1].draw(g, rightToLeft ? 1 : right, y);
        } else if ((keys & 4) != 0) {
            uiIcons[2].draw(g, rightToLeft ? 1 : right, y);
        }
        if ((keys & 2) != 0) {
            uiIcons[0].draw(g, rightToLeft ? right : 1, y);
            return;
        }
        if ((keys & 0x10) != 0) {
            uiIcons[3].draw(g, rightToLeft ? right : 1, y);
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Menus
    // ------------------------------------------------------------------------------------------------

    private void initMenus() {
        if (texts == null) {
            traceLabel = "Engine.initMenus 1 (text null)";
        } else {
            traceLabel = "Engine.initMenus 1";
        }
        // getText returns the very objects in texts, so the items built here match the ==
        // comparisons in handleMenuSelect.
        String[] yesNo = {getText(26), getText(27)};
        upSellMode = 0;
        String upSell;
        // A present ms-upSell must be a number, since parseInt throws otherwise.
        if ((upSell = getAppProp("ms-upSell")) != null) {
            upSellMode = Integer.parseInt(upSell);
        }
        if (upSellMode != 0) {
            String url = getAppProp("ms-upSellUrl");
            String message = formatText(306, new String[]{url});
            if (upSellMode == 1) {
                upSellMenu = createMenu(texts[305], message, mainMenu, null);
            }
        }
        traceLabel = "Engine.initMenus 2";
        // Main menu order: texts 3 and 4, the optional item 305, text 5, then texts 6 to 9.
        // handleMenuSelect reacts by text, not position, so the optional item can shift the rest.
        Vector items = new Vector();
        if (isDemoMode()) {
            items.addElement(getText(303));
            String demoItem;
            if ((demoItem = (String) loadDemoData()) != null) {
                items.insertElementAt(demoItem, 0);
            }
            if (upSellMode != 0) {
                items.addElement(getText(305));
            }
        } else {
            items.addElement(getText(3));
            items.addElement(getText(4));
            if (upSellMode != 0) {
                items.addElement(getText(305));
            }
            items.addElement(getText(5));
        }
        items.addElement(getText(6));
        items.addElement(getText(7));
        items.addElement(getText(8));
        items.addElement(getText(9));
        mainMenu = new Menu(isDemoMode() ? getText(302) : null, toStringArray(items), 0);
        lastMenu = mainMenu;
        traceLabel = "Engine.initMenus 3";
        items.removeAllElements();
        // The save item, text 29, is left out in demo mode.
        items.addElement(getText(11));
        items.addElement(getText(30));
        if (!isDemoMode()) {
            items.addElement(getText(29));
        }
        items.addElement(getText(18));
        items.addElement(getText(6));
        items.addElement(getText(7));
        items.addElement(getText(2));
        gameMenu = new Menu(texts[10], toStringArray(items), 0);
        traceLabel = "Engine.initMenus 4";
        // The last Menu argument is the type: showMenu never sets a parent on type 0 menus, so
        // back leaves them only in the game menu's case; type 2 is the scrolling text of
        // createMenu.
        slotActionMenu = new Menu(getText(17), yesNo, 1);
        restartMenu = new Menu(getText(18), yesNo, 1);
        confirmMenu = new Menu(getText(9), yesNo, 1);
        exitMenu = new Menu(getText(16), yesNo, 1);
        soundMenu = new Menu(texts[25], yesNo, 0);
        levelEndMenu = new Menu(getText(120), new String[]{getText(18), getText(2)}, 1);
        traceLabel = "Engine.initMenus 5";
        items.removeAllElements();
        items.addElement(getText(41));
        items.addElement(getText(43));
        items.addElement(getText(45));
        items.addElement(getText(49));
        helpMenu = new Menu(getText(7), toStringArray(items), 1);
        traceLabel = "Engine.initMenus 6";
        aiMenu = new Menu(getText(97), new String[]{getText(35), getText(36)}, 0);
        difficultyMenu = new Menu(getText(22), new String[]{getText(23), getText(24)}, 1);
        traceLabel = "Engine.initMenus 7";
        traceLabel = "Engine.initMenus 8";
        // Built now, but rebuilt when the key sequence opens it so the labels show the current
        // flags.
        buildDebugOptionsMenu();
    }

    /**
     * Without a world only the all-missions toggle is listed; in a game the map reveal toggle and
     * the two resource gifts follow. Toggle labels end in ": " and the flag value, which
     * handleMenuSelect matches with startsWith.
     */
    private void buildDebugOptionsMenu() {
        debugOptionsMenu = new Menu(getText(297),
                world == null ? new String[]{getText(298) + ": " + allMissions}
                        : new String[]{getText(298) + ": " + allMissions, getText(299) + ": " + mapReveal, getText(300), getText(301)}, 1);
    }

    private static void buildScenarioMenu() {
        // Rebuilt each time the campaign item is chosen, so new unlocks show.
        Vector items = new Vector();
        items.addElement(getText(12));
        // The second option appears once unlockedMission is above 0 or all missions are unlocked.
        if (allMissions || unlockedMission > 0) {
            items.addElement(getText(13));
        }
        scenarioMenu = new Menu(getText(3), toStringArray(items), 1);
    }

    public static void buildStageMenu() {
        Vector items = new Vector();
        // Lists stages 0 to unlockedMission, so unlockedMission 2 lists three; allMissions lists every
        // mission. Stage numbers in the text count from 1.
        for (int i = 0; i <= (allMissions ? GameWorld.missions.length - 1 : unlockedMission); i++) {
            items.addElement(formatText(19, new String[]{"" + (i + 1)}));
        }
        // Created once and afterwards only given new items, so menus pointing at it stay valid.
        if (stageMenu == null) {
            stageMenu = new Menu(getText(14), toStringArray(items), 1);
            return;
        }
        stageMenu.items = toStringArray(items);
    }

    /**
     * One entry per two byte pair in GameWorld.mapList, named by text 209 plus the pair's first
     * byte; handleMenuSelect doubles the chosen index to find the pair.
     */
    private static void buildMapMenu() {
        Vector items = new Vector();
        for (int i = 0; i < GameWorld.mapList.length; i += 2) {
            byte map = GameWorld.mapList[i];
            items.addElement(getText(208 + map + 1));
        }
        mapMenu = new Menu(getText(20), toStringArray(items), 1);
    }

    private static void buildSaveSlotsMenu() {
        // Empty slots show text 15; used ones show text 3 with the stored scenario number for
        // campaign saves or text 4 for map saves, then header fields 3 and 4 with two digits each,
        // so 5 and 7 read 05:07.
        String[] labels = new String[3];
        for (int i = 0; i < 3; i++) {
            int[] slot;
            if ((slot = saveSlots[i]) == null) {
                labels[i] = getText(15);
            } else {
                labels[i] = (slot[0] == 0 ? getText(3) + " " + slot[1] : getText(4)) + " "
                        + padLeft("" + slot[3], 2) + ":" + padLeft("" + slot[4], 2);
            }
        }
        // The menu object is reused, so parent links pointing at it stay valid; only the title
        // and the labels change.
        if (saveSlotsMenu == null) {
            saveSlotsMenu = new Menu(getText(saveMode ? 29 : 5), labels, 1);
            return;
        }
        saveSlotsMenu.title = getText(saveMode ? 29 : 5);
        saveSlotsMenu.items = labels;
    }

    /**
     * Each label shows the current setting; handleMenuSelect swaps the selected label when one is
     * toggled, and the menu is rebuilt each time it opens.
     */
    private static void buildSettingsMenu() {
        Vector items = new Vector();
        items.addElement(getText(soundOn ? 31 : 32));
        items.addElement(getText(43) + ": " + getText(AI_HELP ? 35 : 36));
        items.addElement(getText(musicOn ? 37 : 38));
        settingsMenu = new Menu(getText(6), toStringArray(items), 1);
    }

    /** Swap in the given menu, remembering the current one as its parent. */
    public static void openMenu(Menu m) {
        showMenu(m, false, true);
    }

    /**
     * Makes m current: clears input, links the parent when asked, picks item spacing by menu type,
     * measures the layout, works out how many items fit and switches to state 10. A null menu is
     * ignored with a console message.
     */
    public static void showMenu(Menu m, boolean resetSelected, boolean lastMenuWithItems) {
        if (m == null) {
            System.out.println("setMenu() :: newMenu is set to null, aborting!");
            return;
        }

        resetInput();
        // Menus of type 0 and menus with fixedParent keep the parent they have.
        if (lastMenuWithItems && m.type != 0 && !m.fixedParent)
            m.parent = currentMenu;
        currentMenu = m;

        // item height depends on the menu type
        if (m.type == 2)
            itemSpacing = fontLineHeight[fontIndex];
        else
            itemSpacing = menuItemSprites[0].height;

        if (resetSelected) {
            currentMenu.selected = 0;
            currentMenu.scroll = 0;
        }

        // updateMenuLayout needs itemSpacing from just above. For example a listHeight of 100 with
        // spacing 20 and gap 1 fits (100 + 1) / 21 = 4 items, and 4 visible items take 4 * 21 - 1
        // = 83 pixels.
        updateMenuLayout(false);
        visibleItems = Math.min(currentMenu.size(), maxVisible);
        listHeight = visibleItems * (itemSpacing + itemGap) - itemGap;

        if (m.type == 2)
            itemSlotWidth = menuWidthFull;
        else
            itemSlotWidth = 2 * menuItemSprites[0].width;

        // Every menu, even during a game, switches to state 10; back from the game menu returns to
        // state 100.
        state = 10;
    }

    /**
     * bottomY is 149 - ageBarHeight when a world exists, when backgroundSprite is set or when
     * forceLeft is given; only with none of these does the menu use the full height.
     */
    public static void updateMenuLayout(boolean forceLeft) {

        if (instance.world != null) {
            bottomY = 149 - ageBarHeight;
        } else if (!forceLeft && backgroundSprite == null) {
            bottomY = 149;
        } else {
            bottomY = 149 - ageBarHeight;
        }

        // The space for items leaves out itemBlockHeight and room for both scroll arrows.
        listHeight = bottomY - itemBlockHeight - 2 * arrowSprites[0].height;
        maxVisible = (listHeight + itemGap) / (itemSpacing + itemGap);
    }

    /** Paints the current menu over the background or the running world. */
    private void paintMenu(Graphics g) {

        setClipRect(g, 0, 0, 128, 149);

        if (isDemoMode() && currentMenu.promoIndex != -1 && splashSprite != null) {
            fillScreen(g, 0x0);
            splashSprite.drawAnchored(g, 64, 0, 17);
        } else if (instance.world == null) {
            if (backgroundSprite != null) {
                fillScreen(g, 0x0);
                backgroundSprite.drawAnchored(g, 64, 0, 17);
            }
        } else {
            instance.world.paint(g);
        }

        // Before tileSprite loads this clears the whole screen, covering whatever was drawn above.
        if (tileSprite == null) {
            fillScreen(g, 0x0);
        } else {
            paintBackground(g, 149 - bottomY);
        }

        // draw menu title
        if (currentMenu.title != null) {
            int zoom;
            // The sound question's title sits two lines above its centred list; other titles sit
            // at the top of the menu area, and none goes above y 1.
            if ((zoom = currentMenu == soundMenu ? (149 - listHeight) / 2 - 2 * fontLineHeight[fontIndex] : 149 - bottomY) < 1)
                zoom = 1;
            drawText(fontIndex, g, currentMenu.title, 64, zoom, 17);
        }

        int sh;
        // Flag 2 centres the list in the menu area; otherwise it starts half an itemBlockHeight
        // below the area's top.
        if ((currentMenu.flags & 2) != 0) {
            sh = 149 - bottomY + (bottomY - listHeight) / 2;
        } else {
            sh = 149 - bottomY + itemBlockHeight / 2;
        }

        int shBu = sh; // top of the item list
        int i = currentMenu.scroll;
        int count = 0;

        for (; i < currentMenu.size() && count < visibleItems; i++, count++) {

            // item background (not for scrolling text menus)
            if (currentMenu.type != 2) {
                // Four item sprites give the selected item its own pair, 2 and 3; with two, the
                // selected item gets a white frame instead. Anchors 24 and 20 put the two halves
                // right and left of x 64.
                if (menuItemSprites.length == 4) {
                    int bgSpriteIndex;
                    if (i == currentMenu.selected)
                        bgSpriteIndex = 2;
                    else
                        bgSpriteIndex = 0;

                    menuItemSprites[bgSpriteIndex].drawAnchored(g, 64, sh, 24);
                    menuItemSprites[bgSpriteIndex + 1].drawAnchored(g, 64, sh, 20);
                } else {
                    menuItemSprites[0].drawAnchored(g, 64, sh, 24);
                    menuItemSprites[1].drawAnchored(g, 64, sh, 20);

                    if (i == currentMenu.selected) {
                        g.setColor(0xffffff);
                        g.drawRect(64 - menuItemSprites[0].width, sh, 2 * menuItemSprites[0].width - 1, menuItemSprites[0].height - 1);
                    }
                }
            }

            // Flag 4 puts text at the left of the slot; the menu flags also serve as the drawText
            // alignment.
            int textX = (currentMenu.flags & 4) != 0 ? (128 - itemSlotWidth) / 2 : 64;
            drawText(fontIndex, g, currentMenu.items[i], textX, sh + itemSpacing / 2, currentMenu.flags);

            sh += itemSpacing + itemGap;
        }

        // Text menus show an arrow only where more lines lie; lists with more than one item always
        // show both, since they wrap around.
        if (currentMenu.type == 2) {
            if (currentMenu.scroll > 0)
                arrowSprites[0].drawAnchored(g, 64, shBu - 2, 33);
            if (currentMenu.scroll < currentMenu.size() - visibleItems)
                arrowSprites[1].drawAnchored(g, 64, shBu + listHeight + 2, 17);
        } else if (currentMenu.size() > 1) {
            arrowSprites[0].drawAnchored(g, 64, shBu - 2, 33);
            arrowSprites[1].drawAnchored(g, 64, shBu + listHeight + 2, 17);
        }

        // draw soft keys
        if (!isFading() && (!isDemoMode() || currentMenu.promoIndex == -1)) {
            int menuExtra = 0;
            // Bit 1 marks that back leads somewhere; bit 2 marks that select does something, which
            // the load menu withholds on an empty slot.
            if (currentMenu.parent != null || currentMenu == gameMenu)
                menuExtra = 1;

            if ((currentMenu.next != null || currentMenu.action != -1 || currentMenu.type != 2)
                    && (saveMode || currentMenu != saveSlotsMenu || saveSlots[currentMenu.selected] != null))
                menuExtra |= 2;

            drawSoftKeys(g, menuExtra);
        }

        restoreClip(g);
    }

    /**
     * Tiles from top down to the screen bottom, then draws the top border at top and the bottom
     * border flush with the screen bottom.
     */
    private static void paintBackground(Graphics g, int top) {
        if (tileSprite != null) {
            for (int y = top; y < 149; y += tileSprite.height) {
                drawRepeated(g, tileSprite, 0, y, 128);
            }
        }
        if (borderSprites != null) {
            drawRepeated(g, borderSprites[0], 0, top, 128);
            drawRepeated(g, borderSprites[1], 0, 149 - borderSprites[1].height, 128);
        }
    }

    private void handleMenuInput() {
        // Mask 1 moves up and mask 2 down, pressed or held with repeat; lists wrap around, while
        // scrolling text menus use selected as the first shown line and stop at both ends.
        if (!consumeKey(1) && !keyJustPressed(1)) {
            if (consumeKey(2) || keyJustPressed(2)) {
                int count = currentMenu.size();
                currentMenu.selected++;
                if (currentMenu.type == 2) {
                    // In text menus selected and scroll move together and stop once the last line
                    // shows; for example 10 lines with 4 visible stop at 6.
                    if (currentMenu.selected > count - visibleItems) {
                        currentMenu.selected = count - visibleItems;
                    } else {
                        currentMenu.scroll++;
                    }
                } else if (currentMenu.selected > count - 1) {
                    currentMenu.selected = 0;
                    currentMenu.scroll = 0;
                } else if (currentMenu.selected > currentMenu.scroll + visibleItems - 1) {
                    currentMenu.scroll++;
                }
            }
        } else {
            currentMenu.selected--;
            if (currentMenu.selected < 0) {
                if (currentMenu.type == 2) {
                    currentMenu.selected = 0;
                } else {
                    // Wrapping to the last item scrolls it to the bottom row; with 7 items and 4
                    // visible, scroll becomes 3.
                    currentMenu.selected = currentMenu.size() - 1;
                    currentMenu.scroll = currentMenu.selected - visibleItems + 1;
                }
            } else if (currentMenu.selected < currentMenu.scroll) {
                currentMenu.scroll--;
            } else if (currentMenu.type == 2) {
                currentMenu.scroll--;
            }
        }

        if (!consumeKey(16) && !consumeKey(64)) {
            if (consumeKey(128)) {
                if (isDemoMode() && currentMenu.promoIndex != -1) {
                    return;
                }
                menuBack();
            }
        } else {
            if (isDemoMode() && currentMenu.promoIndex != -1) {
                return;
            }
            // A menu with an action runs it whatever the item; a menu with next moves on to that
            // menu; otherwise handleMenuSelect handles the item.
            if (currentMenu.action != -1) {
                handleMenuAction(currentMenu.action);
                return;
            }
            if (currentMenu.next == null) {
                handleMenuSelect(currentMenu, currentMenu.selected);
                return;
            }
            showMenu(currentMenu.next, currentMenu.next == mainMenu, true);
            // The stage menu always goes back to the scenario menu.
            if (currentMenu == stageMenu) {
                currentMenu.parent = scenarioMenu;
            }
            // The next menu keeps its previous selection, so scroll is moved to bring that item
            // into view.
            if (currentMenu.selected < currentMenu.scroll) {
                currentMenu.scroll = currentMenu.selected;
                return;
            }
            if (currentMenu.selected > currentMenu.scroll + visibleItems - 1) {
                currentMenu.scroll = currentMenu.selected - visibleItems + 1;
            }
        }
    }

    /**
     * Leaving settings saves record 0. A menu with a parent returns to it and resets its own
     * selection; the parentless game menu hands control back to the running world.
     */
    private void menuBack() {
        if (currentMenu == settingsMenu) {
            saveRecord(0);
        }
        if (currentMenu.parent != null) {
            currentMenu.selected = 0;
            showMenu(currentMenu.parent, false, false);
            return;
        }
        if (currentMenu == gameMenu) {
            state = 100;
            world.showMenu();
        }
    }

    /**
     * Actions set by whoever built the menu: 0 starts the next scenario or, in map games, opens
     * the main menu; 1 closes a pending popup or opens the game menu; 2 shows the level end menu;
     * 3 starts the game; 4 asks about AI help. Cases that break end in state 40.
     */
    private void handleMenuAction(int action) {
        logLine("[Engine.handleMenuAction] " + action);
        switch (action) {
            case 0:
                if (gameMode == 1) {
                    showMenu(mainMenu, true, true);
                    return;
                }
                scenario++;
                if (isDemoMode() && scenario >= 2) {
                    break;
                }
                startFade(false, 0);
                return;
            case 1:
                // Either way state becomes 100 after openMenu had set 10, so the world keeps
                // updating.
                if (world.pendingPopup != null && world.pendingPopup[0] == 0) {
                    world.pendingPopup = null;
                } else {
                    openMenu(gameMenu);
                }
                world.viewDirty = true;
                state = 100;
                return;
            case 2:
                showMenu(levelEndMenu, true, true);
                return;
            case 3:
                startFade(false, 0);
                return;
            case 4:
                openMenu(aiMenu);
                return;
            case 5:
                break;
            default:
                return;
        }
        state = 40;
    }

    // menu items are compared by reference with the loaded texts
    private void handleMenuSelect(Menu menu, int index) {
        // Each block checks its own menu; the settings and help items, texts 6 and 7, are matched
        // by text on any menu.
        if (menu == langMenu) {
            loadLanguageFile(langFiles[langMenu.selected]);
            clearLanguage();
            startFade(false, 2);
            return;
        }
        String item = menu.items[index];
        if (menu == soundMenu) {
            // Either answer fades to event 3, which starts the brand images.
            if (item == getText(26)) {
                soundOn = true;
            } else if (item == getText(27)) {
                soundOn = false;
            }
            startFade(false, 3);
        }
        if (menu == mainMenu) {
            if (item == getText(3)) {
                gameMode = 0;
                buildScenarioMenu();
                showMenu(scenarioMenu, true, true);
            } else if (item == getText(4)) {
                gameMode = 1;
                showMenu(mapMenu, true, true);
            } else if (item == getText(5)) {
                saveMode = false;
                buildSaveSlotsMenu();
                showMenu(saveSlotsMenu, true, true);
            } else if (item == getText(8)) {
                // Text 39 gets texts[1] and the MIDlet-Version property, or "?" when that property
                // is missing.
                String version;
                if ((version = getAppProp("MIDlet-Version")) == null) {
                    version = "?";
                }
                openMenu(createMenu(texts[8], formatText(39, new String[]{texts[1], version}), menu, null));
            } else if (item == getText(9)) {
                openMenu(confirmMenu);
                currentMenu.selected = 1;
            }
        }
        if (menu == confirmMenu) {
            if (item == getText(26)) {
                stopRunning();
            } else if (item == getText(27)) {
                menuBack();
            }
        }
        if (menu == scenarioMenu) {
            // The first option starts the campaign at scenario 0 with two players; the other lists
            // the unlocked stages.
            if (item == getText(12)) {
                gameMode = 0;
                campaignStage = 0;
                scenario = 0;
                playerCount = 2;
                openMenu(difficultyMenu);
                difficultyMenu.selected = difficulty;
            } else {
                campaignStage = 1;
                buildStageMenu();
                showMenu(stageMenu, true, true);
            }
        }
        if (menu == mapMenu) {
            // mapList holds two bytes per map. The first byte also picks the map name text 209 +
            // value (see buildMapMenu), which is why the summary looks the name up with mapStyle.
            mapStyle = GameWorld.mapList[2 * index];
            mapSize = GameWorld.mapList[2 * index + 1];
            playerTeams = new byte[]{0, 1};
            // playerCount follows the length of playerTeams, which is 2 here.
            playerCount = playerTeams.length;
            openMenu(difficultyMenu);
            difficultyMenu.selected = difficulty;
        }
        if (currentMenu == levelEndMenu) {
            if (item == getText(18)) {
                GameWorld.restarting = true;
                startFade(false, 0);
            } else if (item == getText(2)) {
                state = 40;
            }
        }
        // The answer is stored in record 0, and text 99 follows as an info page whose action 1
        // returns to the game.
        if (currentMenu == aiMenu) {
            AI_HELP = index == 0;
            saveRecord(0);
            world.pendingPopup = null;
            Menu info;
            (info = createMenu(getText(88), getText(99), null, null)).action = 1;
            showMenu(info, true, false);
        }
        if (item == getText(6)) {
            buildSettingsMenu();
            openMenu(settingsMenu);
        } else if (item == getText(7)) {
            showMenu(helpMenu, true, true);
        }
        if (menu == gameMenu) {
            // texts[11] is the same object getText(11) returns, so this first game menu item goes
            // back to the game.
            if (item == texts[11]) {
                menuBack();
            } else if (item == getText(30)) {
                world.showObjective();
            } else if (item == getText(29)) {
                saveMode = true;
                buildSaveSlotsMenu();
                showMenu(saveSlotsMenu, true, true);
            } else if (item == getText(18)) {
                openMenu(restartMenu);
                currentMenu.selected = 1;
            } else if (item == getText(2)) {
                openMenu(exitMenu);
                currentMenu.selected = 1;
            }
        }
        if (menu == exitMenu) {
            if (item == getText(26)) {
                state = 40;
            } else {
                menuBack();
            }
        }
        if (menu == restartMenu) {
            if (item == getText(26)) {
                GameWorld.restarting = true;
                startFade(false, 0);
            } else {
                menuBack();
            }
        }
        if (menu == difficultyMenu) {
            // Map games with no restart pending first show a summary of map name and difficulty,
            // whose action 3 starts the game; campaign games and restarts start at once.
            difficulty = index;
            if (gameMode == 1 && !GameWorld.restarting) {
                String summary = getText(122) + getText(208 + mapStyle + 1) + "\n"
                        + getText(22) + ": " + getText(23 + difficulty);
                Menu summaryMenu;
                (summaryMenu = createMenu(getText(121), summary, null, null)).action = 3;
                openMenu(summaryMenu);
            } else {
                startFade(false, 0);
            }
        }
        if (menu == saveSlotsMenu) {
            // With saveMode set this menu saves: an empty slot is written at once, and a used one
            // asks first. With saveMode cleared it loads, and only used slots do anything; the
            // game sits in record 2 + index.
            if (saveMode) {
                selectedSave = index;
                if (saveSlots[selectedSave] != null) {
                    openMenu(slotActionMenu);
                    currentMenu.selected = 1;
                } else {
                    saveGame();
                }
            } else if (saveSlots[index] != null) {
                startFade(false, 1);
                // Set after startFade but before the fade event, which fires on a later tick.
                saveSlotArgs = new int[]{2 + index};
            }
        }
        if (menu == slotActionMenu) {
            if (item == getText(26)) {
                saveGame();
            }
            // After either answer the menu returns to its parent, the slot list that saveGame has
            // just refreshed.
            menuBack();
        }
        if (menu == stageMenu) {
            scenario = index;
            // Stage index 14 is played with three players, every other stage with two.
            playerCount = index == 14 ? 3 : 2;
            openMenu(difficultyMenu);
            difficultyMenu.selected = difficulty;
        }
        if (menu == settingsMenu) {
            // Each setting flips its flag and swaps the selected label for its opposite, so the
            // menu shows the new state without rebuilding; the AI help label carries its value
            // after ": " and is matched with endsWith.
            if (item == getText(31)) {
                soundOn = false;
                menu.setSelectedText(getText(32));
                Display2.soundCommand(1);
            } else if (item == getText(32)) {
                soundOn = true;
                menu.setSelectedText(getText(31));
                // Turning sound on sends sound command 2 in the menus, or request 3 with event 12
                // during a game.
                if (world == null) {
                    Display2.soundCommand(2);
                } else {
                    Display2.soundRequest(3, new int[]{12});
                }
            } else if (item == getText(33)) {
                vibrationOn = false;
                menu.setSelectedText(getText(34));
            } else if (item == getText(34)) {
                vibrationOn = true;
                menu.setSelectedText(getText(33));
            } else if (item.endsWith(getText(35))) {
                AI_HELP = false;
                menu.setSelectedText(getText(43) + ": " + getText(36));
            } else if (item.endsWith(getText(36))) {
                AI_HELP = true;
                menu.setSelectedText(getText(43) + ": " + getText(35));
            } else if (item == getText(37)) {
                musicOn = false;
                menu.setSelectedText(getText(38));
            } else if (item == getText(38)) {
                musicOn = true;
                menu.setSelectedText(getText(37));
            }
        }
        if (menu == helpMenu) {
            String text;
            if (item == getText(49)) {
                // all non-empty tips, separated by blank lines
                StringBuffer buffer = new StringBuffer();
                for (int i = 50; i <= 55; i++) {
                    String tip;
                    if ((tip = getText(i)).length() > 0) {
                        buffer.append(tip);
                        if (i < 55) {
                            buffer.append("\n\n");
                        }
                    }
                }
                text = buffer.toString();
            } else if (index == 1) {
                text = getText(307);
            } else {
                text = getText(40 + 2 * index + 2);
            }
            openMenu(createMenu(item, text, menu, null));
        }
        if (menu == debugOptionsMenu) {
            // Labels are matched by prefix since they end in the flag value; map reveal also
            // refreshes the world view.
            if (item.startsWith(getText(298))) {
                allMissions = !allMissions;
                menu.setSelectedText(getText(298) + ": " + allMissions);
            } else if (item.startsWith(getText(299))) {
                mapReveal = !mapReveal;
                menu.setSelectedText(getText(299) + ": " + mapReveal);
                world.refreshView(false);
            } else if (item == getText(300)) {
                if (world != null) {
                    world.addResources(0, new short[]{500, 500, 500});
                }
            } else if (item == getText(301) && world != null) {
                for (int p = 1; p < playerCount; p++) {
                    world.addResources(p, new short[]{500, 500, 500});
                }
            }
        }
        if (isDemoMode() && item == getText(303)) {
            gameMode = 0;
            campaignStage = 0;
            scenario = 0;
            playerCount = 2;
            difficulty = 0;
            startFade(false, 0);
        }
        // The up-sell item opens the ms-upSellUrl link and ends the app in mode 2, or shows
        // upSellMenu otherwise.
        if (item == texts[305]) {
            if (upSellMode == 2) {
                openUrl(getAppProp("ms-upSellUrl"));
                return;
            }
            openMenu(upSellMenu);
        }
    }

    private static void openUrl(String url) {
        // Passes the URL to Display2.deviceRequest with code 0 and then ends the engine loop;
        // nothing happens without a URL.
        if (url != null) {
            try {
                Display2.deviceRequest(0, url);
            } catch (Exception ex) {
            }
            stopRunning();
        }
    }

    /**
     * Shows screen 3, stores the slot header, writes all headers to record 1, lets the world fill
     * GameWorld.savedState and writes it to record 2 plus the slot, then shows screen 4. It runs
     * on the engine thread, so the sleep below holds the loop for a second.
     */
    private void saveGame() {
        setScreenState(3);
        int[] info = world.getSaveInfo();
        // For example a campaign save of scenario 2 stores 0, 3 and then the three values from
        // getSaveInfo.
        saveSlots[selectedSave] = new int[]{gameMode, scenario + 1, info[0], info[1], info[2]};
        saveRecord(1);
        world.save();
        saveRecord(2 + selectedSave);
        logLine("Game saved (" + GameWorld.savedState.length + " bytes)");
        // savedState is dropped once written so it does not hold memory.
        GameWorld.savedState = null;
        buildSaveSlotsMenu();
        setScreenState(4);
        try {
            Thread.sleep(1000L);
        } catch (Exception ex) {
        }
        enterPlayState();
    }

    /** Creates a scrolling text menu. */
    public static Menu createMenu(String title, String desc, Menu topMenu, Menu midMenu) {

        // The description is wrapped to menuWidthFull in the current font; topMenu becomes the
        // parent and midMenu the menu that select moves on to.
        Menu sub;

        (sub = new Menu(title, wrapText(desc, menuWidthFull, fontIndex), 2)).parent = topMenu;
        sub.next = midMenu;

        return sub;
    }

    public final void commandAction(Command c, Displayable s) {
    }

    // ------------------------------------------------------------------------------------------------
    // Record store
    // ------------------------------------------------------------------------------------------------

    private static void initRecordStore() {
        // Opens or creates the "aoe3" store and, when it is empty, writes records 0 to 4 in order
        // so that record ids 1 to 5 match indices 0 to 4.
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("aoe3", true)).getNumRecords() == 0) {
                for (int i = 0; i <= 4; i++) {
                    saveRecord(i);
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("initRMS() :: " + ex);
        }
    }

    /** Record 0 holds the settings, 1 the save slot headers, 2 and up the saved games. */
    public static boolean saveRecord(int id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("aoe3", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Record 0 layout: sound, vibrationOn, AI_HELP and musicOn as booleans, difficulty as
            // a byte, unlockFlags with a short length, then unlockedMission as a byte. loadRecord
            // reads the same fields in the same order, so both must change together.
            if (id == 0) {
                dos.writeBoolean(sound);
                dos.writeBoolean(vibrationOn);
                dos.writeBoolean(AI_HELP);
                dos.writeBoolean(musicOn);
                dos.writeByte(difficulty);
                writeBoolArray(unlockFlags, dos);
                dos.writeByte(unlockedMission);
            } else if (id == 1) {
                for (int i = 0; i < 3; i++) {
                    boolean used = saveSlots[i] != null;
                    dos.writeBoolean(used);
                    if (used) {
                        for (int j = 0; j < 5; j++) {
                            dos.writeInt(saveSlots[i][j]);
                        }
                    }
                }
            } else if (id >= 2 && GameWorld.savedState != null) {
                dos.writeShort(GameWorld.savedState.length);
                dos.write(GameWorld.savedState);
            }
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            // Record ids start at 1, so index id lives in record id + 1; a store with id records
            // or fewer gets the data appended, which lands at id + 1 only when exactly id records
            // exist.
            if (store.getNumRecords() <= id) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id + 1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            System.out.println("saveRMS(" + id + ") :: " + ex);
            // Any failure is printed, the store closed and false returned.
            closeStore(store);
            return false;
        }
    }

    /** Closes a store that a failed write or read left open. */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads back what saveRecord wrote, field for field; an index the store does not have yet
     * changes nothing. Record 1 fills only slots marked used and leaves the rest as they were.
     */
    private static void loadRecord(int id) {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("aoe3", true)).getNumRecords() > id) {
                byte[] record = store.getRecord(id + 1);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                if (id == 0) {
                    sound = dis.readBoolean();
                    vibrationOn = dis.readBoolean();
                    AI_HELP = dis.readBoolean();
                    musicOn = dis.readBoolean();
                    difficulty = dis.readByte();
                    unlockFlags = readBoolArray(dis);
                    unlockedMission = dis.readByte();
                } else if (id == 1) {
                    for (int i = 0; i < 3; i++) {
                        if (dis.readBoolean()) {
                            saveSlots[i] = new int[5];
                            for (int j = 0; j < 5; j++) {
                                saveSlots[i][j] = dis.readInt();
                            }
                        }
                    }
                } else if (id >= 2) {
                    // The length is read as a signed short, matching saveRecord's writeShort.
                    GameWorld.savedState = new byte[dis.readShort()];
                    dis.readFully(GameWorld.savedState);
                }
                dis.close();
                bais.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("loadRMS(" + id + ") :: " + ex);
            closeStore(store);
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Text
    // ------------------------------------------------------------------------------------------------

    private static void loadText(String path) {
        // Language files hold an int count followed by that many UTF strings; a failure leaves
        // texts null or with null entries and puts the error in the on-screen log.
        InputStream in = null;
        try {
            in = instance.getClass().getResourceAsStream(path);
            DataInputStream dis;
            texts = new String[(dis = new DataInputStream(in)).readInt()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = dis.readUTF();
            }
        } catch (Exception ex) {
            System.out.println("initText(" + path + ") :: " + ex);
            logMessage("ERROR: initText(" + path + ") :: " + ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    public static String getText(int id) {
        // Ids at or past the end of texts return a placeholder naming the id instead of throwing.
        if (id < texts.length) {
            return texts[id];
        }
        return "No text: " + id;
    }

    /** Replaces each "%U" in the text with the next replacement. */
    public static String formatText(int id, String[] replacements) {

        // Each replacement takes the first remaining "%U", so they fill placeholders left to
        // right; extra replacements do nothing and extra placeholders stay. For example "%U of %U"
        // with "2" and "5" gives "2 of 5".
        String str = new String(getText(id));

        if (replacements.length == 1) {
            str = replacePlaceholder(str, "%U", replacements[0]);
        } else {
            for (int i = 0; i < replacements.length; i++) {
                str = replacePlaceholder(str, "%U", replacements[i]);
            }
        }

        return str;
    }

    private static String replacePlaceholder(String str, String a, String replacement) {

        int index;
        String result;

        // Only the first occurrence is replaced.
        if ((index = str.indexOf(a)) != -1) {
            result = str.substring(0, index) + replacement + str.substring(index + a.length());
        } else {
            result = str;
        }
        return result;
    }

    /** Splits text into lines that fit width pixels in the given font. */
    public static String[] wrapText(String str, int width, int font) {

        // The outer loop makes one line per pass from pos; the inner loop adds words with
        // findLineBreak until the line would be wider than width, a line feed comes or the text
        // ends. Each line is trimmed.
        Vector strings = new Vector();

        int pos = 0;
        int len = str.length();

        String portion = null;
        int add;

        do {
            add = pos;
            int newline = str.indexOf('\n', add);

            do {
                // The line without the latest word, to fall back to when that word no longer fits.
                int lastLen = add;
                String lastPortion = portion;

                add = findLineBreak(str, add);

                // a line feed before the next break ends the line
                if (newline > -1 && newline < add) {
                    add = newline;
                }

                portion = str.substring(pos, add).trim();

                if (stringWidth2(font, portion) > width) {
                    // a single word wider than the line is cut
                    if (lastLen == pos) {
                        // It is cut one character at a time until it fits; if no prefix fits, the
                        // whole word stays on its own line.
                        int cut = portion.length() - 1;
                        while (cut > 0) {
                            String part = portion.substring(0, cut);
                            if (stringWidth2(font, part) <= width) {
                                add = lastLen + cut;
                                portion = part;
                                break;
                            }
                            cut--;
                        }
                        break;
                    }
                    // Otherwise the line ends before the word that overflowed, and the next line
                    // starts with it.
                    add = lastLen;
                    portion = lastPortion;
                    break;
                }

                if (add == newline) {
                    // The line feed is stepped over so the next line starts after it.
                    add++;
                    break;
                }
            } while (add < len);

            strings.addElement(portion);
            pos = add;

        } while (add < len);

        String[] res = new String[strings.size()];

        strings.copyInto(res);

        return res;
    }

    /** Returns the index after the next word of str starting at start. */
    private static int findLineBreak(String str, int start) {

        // CJK characters can be broken after each character
        if (isCjk(str.charAt(start))) {
            return start + 1;
        }

        int whitespaceIndex;

        // Skips a space only at the very start of the text, since only there can the first space
        // be found at index 0.
        for (; (whitespaceIndex = str.indexOf(' ', start)) == 0; start++) {
        }

        int end = whitespaceIndex;

        // The break falls just after the next space, or at the text's end; a CJK character inside
        // the word breaks before it. For example "ab cd" from 0 returns 3.
        if (end == -1)
            end = str.length();
        else
            end++;

        for (int i = start + 1; i < end; i++) {
            if (isCjk(str.charAt(i))) {
                return i;
            }
        }

        return end;
    }

    private static boolean isCjk(int ch) {
        // True for code points 11904 to 44031, 63744 to 64255 and 65280 to 65503, which wrapText
        // may break after each character.
        return ch >= 11904 && ch < 44032 || ch >= 63744 && ch < 64256 || ch >= 65280 && ch < 65504;
    }

    private static String getAppProp(String key) {
        String appProperty;
        // Returns the trimmed JAD or manifest value, or null when the property is absent.
        if ((appProperty = midlet.getAppProperty(key)) != null) {
            return appProperty.trim();
        }
        return null;
    }

    public static int randomBelow(int below) {
        // The remainder keeps the sign of nextInt, so the result lies between -(below - 1) and
        // below - 1.
        return random.nextInt() % below;
    }

    public static int randomIndex(int divisor) {
        // The absolute remainder gives 0 to divisor - 1.
        return Math.abs(random.nextInt() % divisor);
    }

    // ------------------------------------------------------------------------------------------------
    // Debug log
    // ------------------------------------------------------------------------------------------------

    private static void drawLog(Graphics g) {
        // Draws the ring from its oldest line, logIndex, wrapping round, each line on a white box
        // in the small plain system font; the clip is widened to the whole screen first and the
        // previous font restored at the end.
        if (logLines == null)
            return;

        Font defFont = g.getFont();
        Font useFont = Font.getFont(0, 0, 8);
        g.setFont(useFont);

        g.setClip(0, 0, 128, 149);
        int ih = 5;

        int id = logIndex;

        for (int lc = 0; lc < logLines.length; lc++) {
            String line;
            if ((line = logLines[id]) != null) {
                g.setColor(0xffffff);
                g.fillRect(2, ih - 1, useFont.stringWidth(line) + 2, useFont.getHeight() + 2);
                g.setColor(0x0);
                g.drawString(line, 5, ih, 20);

                ih += g.getFont().getHeight();
            }
            id++;
            if (id == logLines.length)
                id = 0;
        }

        g.setFont(defFont);
    }

    public static void logMessage(String string) {

        // Echoes to the console and adds the text to the on-screen ring, overwriting the oldest
        // lines. The ring holds as many small font lines, with 2 pixels spare each, as fit in 149
        // pixels; a 13 pixel font gives 149 / 15 = 9.
        if (string == null)
            string = "(null)";
        System.out.println("DEBUG> " + string);

        Font font = Font.getFont(0, 0, 8);

        if (logLines == null) {
            logLines = new String[149 / (font.getHeight() + 2)];
        }

        int breakIndex;

        // split into lines that fit the screen
        for (; string.length() > 0; string = string.substring(breakIndex)) {
            // breakIndex grows while the prefix one character longer stays under 124 pixels; each
            // such piece takes one slot.
            for (breakIndex = 0; breakIndex < string.length() && font.stringWidth(string.substring(0, breakIndex + 1)) < 124; breakIndex++) {
            }
            logLines[logIndex] = string.substring(0, breakIndex);
            logIndex = (logIndex + 1) % logLines.length;
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------------------------------------

    private static boolean isKeyHeld(int keyMask) {
        if ((keysHeld & keyMask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true while the key is held, repeating after a delay.
     *
     * @param keyMask the key mask to check
     * @return true if the key counts as pressed now
     */
    public static boolean keyJustPressed(int keyMask) {
        // A running cooldown hides the key. The first report after a press sets 400 ms and later
        // ones 80 ms, which tick's 50 ms steps turn into a repeat every second tick.
        if (inputCooldown != 0) {
            return false;
        }

        boolean holding;

        if ((holding = isKeyHeld(keyMask))) {
            if (keyDownFlag) {
                inputCooldown = 400;
                keyDownFlag = false;
            } else {
                inputCooldown = 80;
            }
        }

        return holding;
    }

    /**
     * This clears every pressed key, not only the matching ones. After one success, later checks
     * in the same tick see nothing pressed until a new key event arrives, so the order of the
     * checks decides which key wins. The press counts as the first one of keyJustPressed, so a
     * key still held repeats only after the 400 ms delay.
     */
    public static boolean consumeKey(int keyMask) {
        if ((keysPressed & keyMask) != 0) {
            keysPressed = 0;
            inputCooldown = 400;
            keyDownFlag = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like consumeKey for any key, but the cooldown and keyDownFlag are left alone.
     */
    private static boolean consumeAnyKey() {
        if (keysPressed != 0) {
            keysPressed = 0;
            return true;
        } else {
            return false;
        }
    }

    private static void clearKeysPressed() {
        keysPressed = 0;
    }

    /** Reset input event storage so changes of canvas are handled correctly. */
    public static void resetInput() {
        keysHeld = 0;
        keysPressed = 0;
        inputCooldown = 0;
        keyDownFlag = false;
    }

    /**
     * Called by the platform, outside the engine thread; the masks it sets wait for tick to read
     * and clear them.
     */
    public final synchronized void keyPressed(int keyCode) {
        try {
            int mask = getKeyMask(keyCode);
            keysHeld |= mask;
            lastKey = mask;
            keysPressed |= mask;
            keyDownFlag = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            logMessage("Ex in keyPressed: " + ex.toString());
        }
    }

    /**
     * Clears the key from the held mask and ends any cooldown so a new press counts at once; the
     * pressed mask stays for tick to consume.
     */
    public final synchronized void keyReleased(int keyCode) {
        try {
            int mask = getKeyMask(keyCode);
            keysHeld &= ~mask;
            inputCooldown = 0;
            keyDownFlag = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            logMessage("Ex in keyReleased: " + ex.toString());
        }
    }

    private static void repaintCanvas() {
        // serviceRepaints blocks until paint has run, so each frame is drawn before run sleeps,
        // and loading screens appear while loading runs on this thread.
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Handles a detected suspension: drops pending presses, sends sound command 1 and, once texts
     * exist, remembers the state and shows the pause screen; the world gets markDirty.
     */
    private void onPause() {
        pausePending = false;
        clearKeysPressed();

        if (state != 4 && screenState == 0) {
            Display2.soundCommand(1);
            if (texts != null) {
                previousState = state;
                state = 4;
            }
        }

        if (world != null)
            world.markDirty();
    }

    // ------------------------------------------------------------------------------------------------
    // Utilities
    // ------------------------------------------------------------------------------------------------

    /** Replaces the PLTE chunk of a PNG file with the given chunk. */
    public static byte[] spliceChunk(byte[] file, byte[] chunk) {
        // find PLTE chunk
        int pltePos = 37;

        for (int i = 0; i < file.length - 4; i++) {
            if (file[i] == 'P' && file[i + 1] == 'L' && file[i + 2] == 'T' && file[i + 3] == 'E') {
                pltePos = i;
                break;
            }
        }

        // The chunk's four byte big endian length comes just before its type tag.
        int lenPos = pltePos - 4;

        // palette chunk length
        int palLen = (file[lenPos] & 0xFF) << 24 | (file[lenPos + 1] & 0xFF) << 16 | (file[lenPos + 2] & 0xFF) << 8 | file[lenPos + 3] & 0xFF;
        palLen += 12; // length, type and crc

        // The new chunk must be complete, with its own length, type and CRC, since it is copied in
        // as it is. For example a 48 byte palette makes the old chunk span 60 bytes from lenPos,
        // and those are replaced.
        byte[] out = new byte[file.length - palLen + chunk.length];

        // copy beginning of file
        System.arraycopy(file, 0, out, 0, lenPos);

        // copy new palette
        System.arraycopy(chunk, 0, out, lenPos, chunk.length);

        // copy rest of file
        System.arraycopy(file, lenPos + palLen, out, lenPos + chunk.length, file.length - (lenPos + palLen));

        return out;
    }

    /**
     * Scales a value by one of the percentCodes.
     *
     * @param pct index into percentCodes
     * @param dstMax the value to scale
     * @return the scaled value
     */
    public static int percentOf(int pct, int dstMax) {

        // For example index 2, 150 percent, turns 10 into 15, and index 0, 67 percent, turns 3
        // into 2 by integer division.
        if (percentCodes[pct] == 'd')
            return dstMax;
        return percentCodes[pct] * dstMax / 100;
    }

    /** Joins two arrays; y goes in front when yFirst is set and x is not empty. */
    public static int[] concatInts(int[] x, int[] y, boolean yFirst) {
        // With an empty x the order does not matter, so the flag is ignored. For example x {1, 2}
        // and y {9} give {9, 1, 2} with yFirst and {1, 2, 9} without.
        int yInFront = (yFirst && x.length > 0) ? 1 : 0;

        int[] dst = new int[x.length + y.length];

        if (yInFront != 0) {
            System.arraycopy(x, 0, dst, y.length, x.length);
        } else {
            System.arraycopy(x, 0, dst, 0, x.length);
        }

        for (int i = 0; i < y.length; i++) {
            if (yInFront != 0) {
                dst[i] = y[i];
            } else {
                dst[i + x.length] = y[i];
            }
        }
        return dst;
    }

    /**
     * Drops i values from a given int[].
     *
     * @param x the reference array
     * @param i the number of values to drop
     * @param fromFront drop from the front if true, from the end otherwise
     * @return the shortened copy
     */
    public static int[] copyIntRange(int[] x, int i, boolean fromFront) {

        // For example {1, 2, 3, 4} with i 1 gives {2, 3, 4} from the front and {1, 2, 3} from the
        // end; i larger than the length throws.
        int[] newx = new int[x.length - i];

        System.arraycopy(x, fromFront ? i : 0, newx, 0, newx.length);

        return newx;
    }

    /** Removes the entries i..j (inclusive) from x. */
    public static int[] removeInt(int[] x, int i, int j) {

        // Joins the parts before i and after j; for example {5, 6, 7, 8} with i 1 and j 2 gives
        // {5, 8}.
        int[] grp0 = new int[i];
        System.arraycopy(x, 0, grp0, 0, grp0.length);
        int[] grp1 = new int[Math.max(0, x.length - j - 1)];
        System.arraycopy(x, j + 1, grp1, 0, grp1.length);

        int[] r = new int[x.length - (j - i) - 1];

        System.arraycopy(grp0, 0, r, 0, grp0.length);
        System.arraycopy(grp1, 0, r, grp0.length, grp1.length);

        return r;
    }

    public static int[] toIntArray(Vector v) {
        // Every element must be an Integer, or the cast throws.
        int[] array = new int[v.size()];
        for (int l = 0; l < array.length; l++)
            array[l] = ((Integer) v.elementAt(l)).intValue();
        return array;
    }

    private static String[] toStringArray(Vector v) {
        String[] array = new String[v.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = (String) v.elementAt(i);
        }
        return array;
    }

    public static void logLine(String line) {
        // Console only, unlike logMessage.
        System.out.println(line);
    }

    public static void startMemCheck(String label) {
        // Only one baseline is kept, so start and end calls must come in pairs without
        // overlapping.
        memLabel = label;
        Runtime.getRuntime().gc();
        memBaseline = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        logLine("[startMemCheck] " + label + ": " + memBaseline);
    }

    public static void endMemCheck() {
        Runtime.getRuntime().gc();
        long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        logLine("[endMemCheck] " + memLabel + ": " + used + " (" + (used - memBaseline) + " increase)");
    }

    private static void instantMemCheck(String label) {
        Runtime.getRuntime().gc();
        long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        logLine("[instantMemCheck] " + label + ": " + used);
    }

    /**
     * Switches to the plain loading screen, screenState 1, without tips.
     */
    private static void resetScreen() {
        if (tipLines != null) {
            tipLines = null;
        }
        setScreenState(1);
    }

    /** Picks a random non-empty tip for the loading screen. */
    private static void showRandomTip() {
        String tip;
        // Draws from texts 50 to 55 until a non-empty one turns up, so at least one of them must
        // be non-empty or this never ends.
        while ((tip = getText(50 + randomIndex(6))).length() == 0) {
        }
        // Wrapped to the screen width less menuPadding.
        tipLines = wrapText(tip, 128 - menuPadding, fontIndex);
        setScreenState(1);
    }

    /**
     * Every screen change sends sound request 1, restarts the bar at 0, marks the world for redraw
     * and repaints at once.
     */
    private static void setScreenState(int newState) {
        Display2.soundRequest(1, null);
        screenState = newState;
        progressTarget = 0;
        progress = 0;

        if (instance.world != null) {
            instance.world.markDirty();
        }

        repaintCanvas();
    }

    public static void setProgress(int percentDone) {
        setProgressTo(percentDone, false);
    }

    /** Sets the progress target; update jumps the bar straight to it. */
    public static void setProgressTo(int percentDone, boolean update) {
        // Without update the drawn value catches up with the old target and then steps toward the
        // new one through advanceProgress; with update it jumps. For example from target 35,
        // setProgress(60) draws 35 and then gains one percent per loaded resource.
        if (!update) {
            progress = progressTarget;
        }

        progressTarget = percentDone;

        if (update) {
            progress = progressTarget;
        }
        repaintCanvas();
    }

    public static void advanceProgress() {
        // Called by each loadResource; every step repaints, so the bar moves while loading runs.
        if (progress < progressTarget) {
            progress++;
            repaintCanvas();
        }
    }

    /**
     * Leaves a loading screen: with a tip it waits for a key in screenState 2, otherwise it
     * returns to the normal screen. It also closes any open PAK and refreshes lastTickTime so
     * loading time is not taken for a suspension.
     */
    private static void enterPlayState() {
        if (tipLines != null) {
            screenState = 2;
        } else {
            screenState = 0;
        }
        resetInput();
        closePak();
        lastTickTime = System.currentTimeMillis();
    }

    /** Limits int1 to the range -int2..int2. */
    public static int clampToRange(int int1, int int2) {

        // int2 is taken as non-negative; for example with 5, 7 gives 5, -9 gives -5 and 3 stays 3.
        int val = int2;
        if (int1 < 0)
            val = -int2;

        if (int1 < 0) {
            if (int1 < val) {
                return val;
            } else
                return int1;
        } else if (int1 > 0) {
            if (int1 > int2) {
                return int2;
            }
        }
        return int1;
    }

    public static String padLeft(String str, int length) {

        String iStr = str;

        // Adds leading zeros up to length, so "7" with 2 gives "07"; longer strings come back
        // unchanged.
        if (iStr.length() < length) {

            int len = length - iStr.length();

            for (int l = 0; l < len; l++)
                iStr = "0" + iStr;
        }

        return iStr;
    }

    /**
     * Read in a byte array encoded with a length byte.
     * @param dis the source stream
     * @return the byte array read in
     * @throws Exception If there is a problem decoding the DataInputStream.
     */
    public static byte[] readBytes(DataInputStream dis) throws Exception {
        return readSizedBytes(dis, false);
    }

    /** Read in a byte array encoded with a length short or byte. */
    public static byte[] readSizedBytes(DataInputStream dis, boolean shorts) throws Exception {
        short len;
        // A length byte is read signed, so the byte form covers 0 to 127; longer arrays need the
        // short form.
        byte[] arr = new byte[len = shorts ? dis.readShort() : (short) dis.readByte()];
        for (int i = 0; i < len; i++)
            arr[i] = dis.readByte();
        return arr;
    }

    public static byte[][] readByteArray2D(DataInputStream dis) throws Exception {
        // A byte row count, then for each row a byte length; rows with length 0 or less stay null.
        byte[][] x = new byte[dis.readByte()][];
        for (int i = 0; i < x.length; i++) {
            int j;
            if ((j = dis.readByte()) > 0) {
                x[i] = new byte[j];
                for (int l = 0; l < x[i].length; l++) {
                    x[i][l] = dis.readByte();
                }
            }
        }
        return x;
    }

    /** Read in an int array encoded with a length int.
     * @param dis the source stream
     * @return The int[] array read in.
     * @throws Exception If there is a problem decoding the DataInputStream.
     */
    public static int[] readIntArray(DataInputStream dis) throws Exception {
        int[] arr = new int[dis.readInt()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = dis.readInt();
        }
        return arr;
    }

    /** Read in a short array encoded with a length short.
     * @param dis the source stream
     * @return The short[] array read in.
     * @throws Exception If there is a problem decoding the DataInputStream.
     */
    public static short[] readShortArray(DataInputStream dis) throws Exception {
        short[] arr = new short[dis.readShort()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = dis.readShort();
        }
        return arr;
    }

    /** Read in a 2-dimensional short array encoded with length shorts.
     * @param dis the source stream
     * @return The short[][] array read in.
     * @throws Exception If there is a problem decoding the DataInputStream.
     */
    public static short[][] readShortArray2D(DataInputStream dis) throws Exception {
        // Rows with length 0 or less stay null.
        short[][] x = new short[dis.readShort()][];
        for (int i = 0; i < x.length; i++) {
            short j;
            if ((j = dis.readShort()) > 0) {
                x[i] = new short[j];
                for (int l = 0; l < x[i].length; l++) {
                    x[i][l] = dis.readShort();
                }
            }
        }
        return x;
    }

    /** Read in a 2-dimensional integer array encoded with length ints.
     * @param dis the source stream
     * @return The int[][] array read in.
     * @throws Exception If there is a problem decoding the DataInputStream.
     */
    public static int[][] readIntArray2D(DataInputStream dis) throws Exception {
        // Rows with length 0 or less stay null.
        int[][] x = new int[dis.readInt()][];
        for (int i = 0; i < x.length; i++) {
            int j;
            if ((j = dis.readInt()) > 0) {
                x[i] = new int[j];
                for (int l = 0; l < x[i].length; l++) {
                    x[i][l] = dis.readInt();
                }
            }
        }
        return x;
    }

    /**
     * Searches an array of [key, value] pairs.
     *
     * @param memmap [key, value, key, value, ...]
     * @param key the search key
     * @return the value paired with the key, else -1
     */
    public static int findByteValue(byte[] memmap, int key) {
        for (int i = 0; i < memmap.length; i += 2) {
            // Keys compare as signed bytes, and the paired value comes back sign-extended.
            if (key == memmap[i]) {
                return memmap[i + 1];
            }
        }
        return -1;
    }

    /**
     * @param memmap the search space
     * @param key the query
     * @return the first index of a matching byte, else -1
     */
    public static int indexOfByte(byte[] memmap, int key) {

        for (int i = 0; i < memmap.length; i++)
            if (key == memmap[i])
                return i;

        return -1;
    }

    /**
     * Returns the area of a rectangle in 16 pixel tiles.
     *
     * @param w the width of the area
     * @param h the height of the area
     * @return the amount of tiles
     */
    public static int tileArea(int w, int h) {
        // Partial tiles are dropped; for example 40 by 33 pixels is 2 by 2, so 4 tiles.
        return (w >> 4) * (h >> 4);
    }

    /**
     * Fixed point division (8 fractional bits); returns num unchanged when den >> 8 is 0.
     * @param num numerator
     * @param den denominator
     * @return the result
     */
    public static int safeRatio(int num, int den) {

        // For example num 3 and den 512 give 768 / 512 = 1; a den from 0 to 255 returns num as it
        // is.
        if (den >> 8 == 0) {
            return num;
        }

        return (num << 8) / den;
    }

    /**
     * Writes a length byte and the ints, or -1 for null; readIntArrayNullable reads the byte back
     * signed, so lengths must stay below 128.
     */
    public static void writeIntArray(int[] x, DataOutputStream dos) throws Exception {
        if (x == null) {
            dos.writeByte(-1);
        } else {
            dos.writeByte(x.length);
            for (int i = 0; i < x.length; i++) {
                dos.writeInt(x[i]);
            }
        }
    }

    /** Writes a short array with a length byte.
     * @param x The array to write.
     * @param dos The target DataOutputStream.
     * @throws Exception If there is a problem encoding the ByteArrayOutputStream.
     */
    public static void writeShortArray(short[] x, DataOutputStream dos) throws Exception {
        if (x == null) {
            dos.writeByte(-1);
        } else {
            dos.writeByte(x.length);
            for (int i = 0; i < x.length; i++) {
                dos.writeShort(x[i]);
            }
        }
    }

    /** Writes a 2-dimensional integer array with length bytes.
     * @param x The array to write.
     * @param dos The target DataOutputStream.
     * @throws Exception If there is a problem encoding the ByteArrayOutputStream.
     */
    public static void writeIntArray2D(int[][] x, DataOutputStream dos) throws Exception {
        // Rows go through writeIntArray, so a null row is a single -1 byte either way, as
        // readIntArray2DNullable expects.
        if (x == null) {
            dos.writeByte(-1);
        } else {
            dos.writeByte(x.length);
            for (int i = 0; i < x.length; i++) {
                if (x[i] == null) {
                    dos.writeByte(-1);
                } else {
                    writeIntArray(x[i], dos);
                }
            }
        }
    }

    /** Writes a boolean array with a length short.
     * @param x The array to write.
     * @param dos The target DataOutputStream.
     * @throws Exception If there is a problem encoding the ByteArrayOutputStream.
     */
    public static void writeBoolArray(boolean[] x, DataOutputStream dos) throws Exception {
        if (x == null) {
            dos.writeShort(-1);
        } else {
            dos.writeShort(x.length);
            for (int i = 0; i < x.length; i++) {
                dos.writeBoolean(x[i]);
            }
        }
    }

    /**
     * Writes the serial numbers of a unit array.
     * @param uArr The units array to write.
     * @param dos The target output stream.
     * @throws Exception If there is a problem writing the byte array.
     */
    public static void writeUnits(Unit[] uArr, DataOutputStream dos) throws Exception {
        if (uArr == null) {
            dos.writeByte(-1);
        } else {
            dos.writeByte(uArr.length);
            for (int i = 0; i < uArr.length; i++) {
                // Only serial numbers are stored, with -1 for an empty slot. readUnits builds
                // placeholders from them, which loading links to the units of those serials.
                dos.writeShort(uArr[i] == null ? -1 : uArr[i].serial);
            }
        }
    }

    /**
     * Reads an int array written by writeIntArray; a length of -1 means null.
     * @param dis The source stream.
     * @return The int[] array read in.
     * @throws Exception If there is a problem reading the byte array.
     */
    public static int[] readIntArrayNullable(DataInputStream dis) throws Exception {
        byte j;
        if ((j = dis.readByte()) == -1) return null;
        int[] values = new int[j];
        for (int i = 0; i < j; i++) {
            values[i] = dis.readInt();
        }
        return values;
    }

    /** Reads a short array written by writeShortArray; a length of -1 means null.
     * @param dis The source stream.
     * @return The short[] array read in.
     * @throws Exception If there is a problem reading the byte array.
     */
    public static short[] readShortArrayNullable(DataInputStream dis) throws Exception {
        byte l;
        if ((l = dis.readByte()) == -1) return null;
        short[] x = new short[l];
        for (int i = 0; i < l; i++) {
            x[i] = dis.readShort();
        }
        return x;
    }

    /** Reads a 2-dimensional int array written by writeIntArray2D; a length of -1 means null.
     * @param dis The source stream.
     * @return The int[][] array read in.
     * @throws Exception If there is a problem reading the byte array.
     */
    public static int[][] readIntArray2DNullable(DataInputStream dis) throws Exception {
        byte i;
        if ((i = dis.readByte()) == -1) return null;
        int[][] x = new int[i][];
        for (int k = 0; k < i; k++) {
            byte l;
            if ((l = dis.readByte()) != -1) {
                x[k] = new int[l];
                for (int j = 0; j < l; j++) {
                    x[k][j] = dis.readInt();
                }
            }
        }
        return x;
    }

    /** Reads a boolean array written by writeBoolArray.
     * @param dis A DataInputStream that contains boolean values to be read in.
     * @return The populated boolean[] array.
     * @throws Exception If there is a problem reading the DataInputStream.
     */
    public static boolean[] readBoolArray(DataInputStream dis) throws Exception {
        short f;
        if ((f = dis.readShort()) == -1) return null;
        boolean[] flagArr = new boolean[f];
        for (int i = 0; i < f; i++) {
            flagArr[i] = dis.readBoolean();
        }
        return flagArr;
    }

    /** Reads an entity array written by writeUnits. */
    public static Unit[] readUnits(DataInputStream dis) throws Exception {
        byte e;
        if ((e = dis.readByte()) == -1) return null;
        Unit[] unitArr = new Unit[e];
        for (int i = 0; i < e; i++) {
            short s;
            // Each stored serial becomes a new Unit(serial, 0); -1 leaves the slot null.
            if ((s = dis.readShort()) != -1) unitArr[i] = new Unit(s, 0);
        }
        return unitArr;
    }

    /**
     * Writes a byte array with a length short.
     * @param x The byte[] array to write.
     * @param dos The target DataOutputStream.
     * @throws Exception If there is a problem encoding the ByteArrayOutputStream.
     */
    public static void writeByteArray(byte[] x, DataOutputStream dos) throws Exception {
        if (x == null) {
            dos.writeShort(-1);
            return;
        }
        dos.writeShort(x.length);
        dos.write(x);
    }

    /** Reads a byte array written by writeByteArray.
     * @param dis The source DataInputStream.
     * @return The resulting byte[] array.
     * @throws Exception If there is a problem decoding the DataInputStream.
     */
    public static byte[] readByteArrayShort(DataInputStream dis) throws Exception {
        short f;
        if ((f = dis.readShort()) == -1) return null;
        byte[] x = new byte[f];
        dis.readFully(x);
        return x;
    }

    private static void stopRunning() {
        // run's loop ends after the current frame.
        running = false;
    }

    // ------------------------------------------------------------------------------------------------
    // Fade transitions
    // ------------------------------------------------------------------------------------------------

    /** Starts a fade; action is handled by handleFadeEvent once the screen is covered. */
    public static void startFade(boolean show, int action) {
        // With show the screen is covered at once and stays so until endFade, and the event is
        // only recorded; otherwise the covering phase starts and the event runs when it ends.
        if (show) {
            fadeState = FADESTATE_ENGAGED;
            fadeTarget = action;
            return;
        }
        fadeTimer = 0;
        fadeState = FADESTATE_START;
        fadeTarget = action;
    }

    /**
     * immediate removes the cover now; otherwise the uncovering phase runs for its usual ticks.
     */
    public static void endFade(boolean immediate) {
        if (immediate) {
            fadeState = FADESTATE_INACTIVE;
        } else {
            fadeTimer = 0;
            fadeState = FADESTATE_TIMEDOUT;
        }
        fadeTarget = -1;
    }

    /**
     * Counts ticks in the covering and uncovering phases. After covering, the event runs on a
     * black screen and uncovering begins; after uncovering the fade ends. Input is cleared at each
     * phase end, so keys pressed during a fade are dropped.
     */
    private static void updateFade() {
        if (fadeState == FADESTATE_TIMEDOUT || fadeState == FADESTATE_START) {
            if (fadeTimer > 11) {
                resetInput();
                if (fadeState == FADESTATE_TIMEDOUT) {
                    fadeState = FADESTATE_INACTIVE;
                    return;
                }
                if (fadeState == FADESTATE_START) {
                    fadeState = FADESTATE_ENGAGED;
                    // fadeState is ENGAGED while the event runs, so the engine still counts as
                    // fading.
                    instance.handleFadeEvent(fadeTarget);
                    endFade(false);
                }
                return;
            }
            fadeTimer++;
            // The world is marked to redraw on every fade step.
            if (instance.world != null) {
                instance.world.viewDirty = true;
            }
        }
    }

    private static boolean isFading() {
        return fadeState != FADESTATE_INACTIVE;
    }

    private void handleFadeEvent(int event) {
        // Events 0 to 4 are engine transitions, labelled below; 5 and up go to the world.
        if (event >= 5) {
            world.handleFadeEvent(event);
            return;
        }
        logLine("[Engine.handeFadeEvent] " + event);

        switch (event) {
            case 0: // new game
                showRandomTip();
                startGame();
                return;
            case 1: // load saved game
                showRandomTip();
                logLine("Loading slot " + saveSlotArgs[0]);
                loadRecord(saveSlotArgs[0]);
                if (GameWorld.savedState == null) {
                    // Nothing to load: the tip is dropped and the fade uncovers the slot list.
                    logLine("null save data");
                    tipLines = null;
                    screenState = 0;
                    return;
                }
                logLine("Loading game (" + GameWorld.savedState.length + " bytes)");
                // savedState stays set while startGame builds the new world and is cleared only
                // afterwards.
                startGame();
                GameWorld.savedState = null;
                return;
            case 2: // after language selection
                setupSound();
                return;
            case 3: // next brand screen
                showSplash();
                return;
            case 4:
                openMenu(mainMenu);
                break;
            default:
                break;
        }
    }

    /**
     * The covered phase paints black and the moving phases let Display2.paintTransition draw,
     * clipped to the screen.
     */
    private static void paintFade(Graphics g) {
        setClipRect(g, 0, 0, 128, 149);

        if (fadeState == FADESTATE_ENGAGED) {
            fillScreen(g, 0x0);
        } else if (fadeState == FADESTATE_TIMEDOUT || fadeState == FADESTATE_START) {
            Display2.paintTransition(g);
        }

        restoreClip(g);
    }

    // ------------------------------------------------------------------------------------------------
    // Clipping
    // ------------------------------------------------------------------------------------------------

    public static void drawClipped(Graphics g, int x, int y, int w, int h, int style) {
        Display2.drawPanel(g, style, x, y, w, h);
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        // Saves the clip, then replaces it.
        saveClip(g);
        g.setClip(x, y, w, h);
    }

    private static void clipRectIntersect(Graphics g, int x, int y, int w, int h) {
        // Saves the clip, then narrows it to its intersection with the rectangle.
        saveClip(g);
        g.clipRect(x, y, w, h);
    }

    private static void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    public static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // ------------------------------------------------------------------------------------------------
    // Resource loading
    // ------------------------------------------------------------------------------------------------

    private static void loadMenuSprites(int mode) {
        // Mode 0 loads the two item halves, 1 the menu background, and 2 both while moving the
        // loading bar to 50 and then 100.
        if (mode == 0 || mode == 2) {
            menuItemSprites = loadSprites(65581, 2);
        }
        if (mode == 2) {
            setProgress(50);
        }
        if (mode == 1 || mode == 2) {
            backgroundSprite = new Sprite(65561);
        }
        if (mode == 2) {
            setProgressTo(100, true);
        }
    }

    /** Loads a resource; the high 16 bits are the PAK number (0 for a loose .res file), the low 16 bits the file. */
    public static byte[] loadResource(int id) {
        System.out.println();
        System.gc();
        System.out.println("Getting resource " + id + " (" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + ")");
        // Each load moves the progress bar one step toward its target.
        advanceProgress();
        if (id == -1) {
            System.out.println("Attempt to load unbundled resource");
            return null;
        }
        // For example 65558 is 0x10016, entry 22 of 1.pak; a PAK other than the open one is first
        // read whole into memory in its place. Id -1 and any failure give null.
        int fileId = id & 0xffff;
        int pak = id >> 16 & 0xffff;
        try {
            if (pak == 0) {
                // Loose files are named by the low 16 bits, such as 5.res, and lose their first
                // four bytes.
                return readFile(fileId + ".res", true);
            }
            if (currentPak != pak) {
                openPak(pak);
            }
            return pakData[fileId];
        } catch (Exception ex) {
            System.out.println("Error loading fileID: " + fileId + ", PAK: " + pak);
            ex.printStackTrace();
            return null;
        }
    }

    private static byte[] loadFile(String name) {
        return readFile(name, false);
    }

    /**
     * Reads a bundled file fully.
     * @param name the name of the file
     * @param isRes skip the 4 byte header of .res files
     * @return the contents, or null on error
     */
    private static byte[] readFile(String name, boolean isRes) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads one byte at a time into a buffer; a missing resource gives a null stream,
            // whose exception turns into a null result.
            InputStream dis = midlet.getClass().getResourceAsStream("/" + name);
            if (isRes)
                dis.skip(4L);

            int c;
            while ((c = dis.read()) != -1) {
                baos.write(c);
            }

            dis.close();

            return baos.toByteArray();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Forgets the open PAK and its data so the memory can be collected; enterPlayState calls this
     * after each loading phase.
     */
    public static void closePak() {
        currentPak = -1;
        pakIds = null;
        pakData = null;
        try {
            if (pakStream != null) {
                pakStream.close();
                pakStream = null;
            }
        } catch (Exception ex) {
        }
        System.gc();
    }

    /** Reads the table and all files of a PAK into memory. */
    private static void openPak(int pak) {
        if (currentPak != -1) {
            closePak();
        }
        currentPak = pak;
        pakStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + pak + ".pak"));
        try {
            short count;
            // Layout: a short count, then for each entry an int id, an int offset and an int size,
            // then the files back to back in table order, which is how they are read here.
            int[] offsets = new int[count = pakStream.readShort()];
            int[] sizes = new int[count];
            pakIds = new int[count];
            for (int i = 0; i < count; i++) {
                pakIds[i] = pakStream.readInt();
                offsets[i] = pakStream.readInt();
                sizes[i] = pakStream.readInt();
            }
            pakData = new byte[count][];
            for (int i = 0; i < count; i++) {
                pakData[i] = new byte[sizes[i]];
                pakStream.readFully(pakData[i]);
            }
            pakStream.close();
        } catch (Exception ex) {
            System.out.println("Error initialising PAK: " + pak);
            ex.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Fonts
    // ------------------------------------------------------------------------------------------------

    private static boolean hasFont(int aFont) {
        return fontGlyphs[aFont] != null;
    }

    /**
     * Only bitmap slots, fontTypes 0, load anything, and each once: a metrics resource, then the
     * glyph sheet, optionally with a palette chunk swapped in, cut into one sprite per character.
     * A failure leaves the slot without glyphs, which drawText then marks.
     */
    private static void loadFont(int fontId) {
        if (Display2.fontTypes[fontId] == 0) {
            if (fontGlyphs[fontId] != null)
                return;

            try {
                int fontResId = Display2.fontSlots[(fontId << 1) + 0];

                byte[] chars = loadResource(Display2.fontResources[(fontResId << 1) + 1]);

                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chars));

                // Metrics: spacing, char width, line height and descent as bytes, then a character
                // count, the characters as UTF, a width byte per character and an x and y short
                // per character.
                fontSpacing[fontId] = dis.readByte();
                fontCharWidth[fontId] = dis.readByte();
                fontLineHeight[fontId] = dis.readByte();
                byte descent = dis.readByte();
                fontBaseline[fontId] = fontLineHeight[fontId] - descent;

                // read gives the count unsigned, 0 to 255.
                int numChars = dis.read();
                String symbols = dis.readUTF();

                fontChars[fontId] = symbols.toCharArray();

                byte[] widths = new byte[numChars];
                short[] posns = new short[numChars * 2];
                for (int i = 0; i < numChars; i++)
                    widths[i] = dis.readByte();
                for (int i = 0; i < numChars * 2; i++)
                    posns[i] = dis.readShort();

                byte[] imgData = loadResource(Display2.fontResources[fontResId << 1]);
                int paletteResId = Display2.fontSlots[(fontId << 1) + 1];

                Sprite fontImg;

                // A palette id of -1 uses the sheet as stored; otherwise spliceChunk swaps in that
                // palette's PLTE chunk.
                if (paletteResId == -1) {
                    fontImg = new Sprite(imgData);
                } else {
                    byte[] palette = loadResource(paletteResId);
                    fontImg = new Sprite(spliceChunk(imgData, palette));
                }

                Sprite[] glyphArr = new Sprite[numChars];
                for (int i = 0; i < glyphArr.length; i++) {
                    byte glyphWidth = widths[i];
                    short xpos = posns[i << 1];
                    short ypos = posns[(i << 1) + 1];
                    // Each glyph is a region of the sheet, its own width wide and one line high.
                    glyphArr[i] = new Sprite(fontImg, xpos, ypos, glyphWidth, fontLineHeight[fontId]);
                }

                fontGlyphs[fontId] = glyphArr;

                dis.close();

            } catch (Exception ex) {
                return;
            }
        }
    }

    private static void unloadFont(int fontIndex) {
        fontGlyphs[fontIndex] = null;
        fontChars[fontIndex] = null;
    }

    /** Binary search of the sorted glyph characters. */
    private static int findGlyph(int fontId, char ch) {
        // fontChars must be sorted ascending. min stays a candidate and max is excluded; the loop
        // ends when they are one apart and min is checked last. For example in {a, c, e} searching
        // for e: index 1 holds c, min becomes 1, then index 2 matches.
        int min = 0;
        int max = fontChars[fontId].length;
        int current;
        while ((current = min + (max - min >> 1)) != min) {
            char v1;
            if ((v1 = fontChars[fontId][current]) == ch) {
                return current;
            }
            if (v1 > ch) {
                max = current;
            } else {
                min = current;
            }
        }
        // The last entry left, at min, is compared here; index 0 is reached only this way.
        return min < max && fontChars[fontId][min] == ch ? min : -1;
    }

    public static int charWidth2(int fontId, char ch) {
        // fontTypes -1 uses the default system font; 0 with bitmap fonts on uses glyph width plus
        // spacing, or half the char width for an unknown character; any other case uses the slot's
        // Display2 system font.
        if (Display2.fontTypes[fontId] == -1)
            return Font.getDefaultFont().charWidth(ch);

        if (Display2.bitmapFonts && Display2.fontTypes[fontId] == 0) {
            int glyph;
            if ((glyph = findGlyph(fontId, ch)) != -1) {
                return fontGlyphs[fontId][glyph].width + fontSpacing[fontId];
            }
            return fontCharWidth[fontId] >> 1;
        }
        return Display2.fonts[Display2.fontSlots[(fontId << 1) + 0]].charWidth(ch);
    }

    /**
     * Calculates the length in pixels of the text.
     *
     * @param fontIndex the font to use
     * @param str the text
     * @return the length in pixels of string text
     */
    public static int stringWidth2(int fontIndex, String str) {
        // Spaces and missing characters count half a char width, and the spacing after the last
        // character is taken off; two glyphs 5 and 6 wide with spacing 1 measure 5 + 1 + 6 + 1 - 1
        // = 12.
        if (Display2.fontTypes[fontIndex] == -1)
            return Font.getDefaultFont().stringWidth(str);

        if (Display2.bitmapFonts && Display2.fontTypes[fontIndex] == 0) {
            char[] array = str.toCharArray();
            int width = 0;
            for (int i = 0; i < array.length; i++) {
                char ch;
                int glyph;
                if ((ch = array[i]) == ' ' || (glyph = findGlyph(fontIndex, ch)) == -1) {
                    width += fontCharWidth[fontIndex] >> 1;
                } else {
                    width += fontGlyphs[fontIndex][glyph].width + fontSpacing[fontIndex];
                }
            }
            return width - fontSpacing[fontIndex];
        }
        return Display2.fonts[Display2.fontSlots[(fontIndex << 1) + 0]].stringWidth(str);
    }

    /**
     * Alignment uses the MIDP anchor bits: 1 centres and 8 right-aligns horizontally, 32 means
     * bottom, 64 baseline and 2 vertical centre; left and top are the default. Slots of type -1
     * draw nothing.
     */
    public static void drawText(int fontIndex, Graphics g, String str, int x, int y, int alignment) {
        if (Display2.fontTypes[fontIndex] == -1)
            return;

        if (str == null)
            str = "null";

        if (Display2.bitmapFonts && Display2.fontTypes[fontIndex] == 0) {
            // A bitmap slot whose glyphs failed to load shows the text in red with the system font
            // instead.
            if (fontGlyphs[fontIndex] == null) {
                g.setColor(0xff0000);
                g.drawString("unrealised (" + str + ")", x, y, 20);
                return;
            }

            int strLen = str.length();
            char[] strChars = str.toCharArray();

            // alignment adjustments
            if ((alignment & 1) > 0) {
                x -= stringWidth2(fontIndex, str) >> 1;
            } else if ((alignment & 8) > 0) {
                x -= stringWidth2(fontIndex, str);
            }

            if ((alignment & 32) > 0) {
                y -= fontLineHeight[fontIndex];
            }
            if ((alignment & 64) > 0) {
                y -= fontBaseline[fontIndex];
            } else if ((alignment & 2) > 0) {
                y -= fontLineHeight[fontIndex] >> 1;
            }

            // Glyphs advance by their width plus spacing, spaces by half a char width.
            for (int i = 0; i < strLen; i++) {
                char ch;

                if ((ch = strChars[i]) == ' ') {
                    x += fontCharWidth[fontIndex] >> 1;
                } else {
                    int idx;
                    if ((idx = findGlyph(fontIndex, ch)) == -1) {
                        // missing glyph: draw it with the system font on a white box
                        g.setColor(0xffffff);
                        g.fillRect(x + 1, y + 1, (fontCharWidth[fontIndex] >> 1) - 1, fontLineHeight[fontIndex] - 1);
                        g.setColor(0x0);
                        g.drawString("" + ch, x + 1, y + 1, 20);

                        x += fontCharWidth[fontIndex] >> 1;
                    } else {
                        Sprite glyph = fontGlyphs[fontIndex][idx];

                        glyph.draw(g, x, y);

                        x += glyph.width + fontSpacing[fontIndex];
                    }
                }
            }
            return;
        }

        // System font path: the slot's font with a vertical offset from fontOffsets; a colour of
        // -2 draws black one pixel down and right, then white on top, and -1 keeps the current
        // colour.
        int fontResId = Display2.fontSlots[(fontIndex << 1) + 0];
        Font font = Display2.fonts[fontResId];

        // alignment adjustments
        if ((alignment & 1) > 0) {
            x -= font.stringWidth(str) >> 1;
        } else if ((alignment & 8) > 0) {
            x -= font.stringWidth(str);
        }

        if ((alignment & 32) > 0) {
            y -= fontLineHeight[fontIndex];
        }

        if ((alignment & 64) > 0) {
            y -= fontBaseline[fontIndex];
        } else if ((alignment & 2) > 0) {
            y -= fontLineHeight[fontIndex] >> 1;
        }

        g.setFont(font);

        int color = Display2.fontSlots[(fontIndex << 1) + 1];

        if (color == -2) { // white text with a black shadow
            g.setColor(0x0);
            g.drawString(str, x + 1, y + Display2.fontOffsets[(fontResId << 1) + 1] + 1, 20);
            g.setColor(0xffffff);
        } else if (color != -1) {
            g.setColor(color);
        }

        g.drawString(str, x, y + Display2.fontOffsets[(fontResId << 1) + 1], 20);
    }

    // ------------------------------------------------------------------------------------------------
    // Sound
    // ------------------------------------------------------------------------------------------------

    private static void playSound(int id) {
        playMusic(id);
    }

    /**
     * Plays the given sound; looping tracks are remembered for resuming after a pause.
     *
     * @param soundIndex the sound event id
     */
    public static void playMusic(int soundIndex) {

        System.out.println("player1: " + soundIndex);
        // The event id is mapped through soundMap first; unmapped events return at once without
        // touching musicTrack.
        soundIndex = soundMap[soundIndex];
        if (soundIndex == -1)
            return;

        System.out.println("player2: " + soundIndex);
        // Every track but the one-shot 65542 is remembered, even with sound off, so ensureMusic
        // can start it later.
        if (soundResIds[soundIndex] != 65542) {
            musicTrack = soundIndex;
        }

        System.out.println("player3: " + soundIndex);
        if (soundOn && !paused) {
            System.out.println("player4: " + soundIndex);
            try {
                // Only one player exists: the current one is stopped and closed before the next
                // MIDI is created from the resource bytes.
                stopMusic();
                System.out.println("player7: " + soundIndex + "res " + soundResIds[soundIndex]);
                player = Manager.createPlayer(new ByteArrayInputStream(loadResource(soundResIds[soundIndex])), "audio/midi");
                player.realize();
                player.prefetch();
                // A loop count of -1 repeats without end; the one-shot plays once.
                player.setLoopCount(soundResIds[soundIndex] == 65542 ? 1 : -1);
                System.out.println("player5: " + soundIndex);
                VolumeControl vc;

                if ((vc = (VolumeControl) player.getControl("VolumeControl")) != null) {
                    // Volume is set to 15 on the 0 to 100 scale where the player offers a
                    // VolumeControl.
                    vc.setLevel(15);
                }

                player.start();
                System.out.println("player: " + soundIndex);

            } catch (Exception ex) {
                logLine("DeviceSound.play(" + soundIndex + ") :: " + ex);
                logLine(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stops and releases the player; errors are only printed.
     */
    public static void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
        } catch (Exception ex) {
            System.out.println("DeviceSound.stop() :: " + ex);
        }
    }

    /** Restarts the remembered track if it is not playing; returns whether music is playing. */
    public static boolean ensureMusic() {
        int track = musicTrack;
        // With sound off or no remembered track it reports true, so callers see nothing to retry.
        if (soundOn && track != -1 && !isMusicPlaying()) {
            playSound(track);
            return isMusicPlaying();
        }
        return true;
    }

    private static boolean isMusicPlaying() {
        // Only Player.STARTED counts as playing.
        if (player != null && player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    private static boolean isDemoMode() {
        // Always false, so the demo branches elsewhere do not run.
        return false;
    }

    private static Object loadDemoData() {
        return null;
    }
}
