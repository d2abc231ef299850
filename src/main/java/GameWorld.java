/*
 * Holds and runs one match of the isometric strategy game. The static tables (initData,
 * initAnimations, loadSprites) are built once per run and read by Unit and AiPlanner, while each
 * GameWorld owns the map arrays, the entity list and the per-owner stocks. The constructor
 * registers itself in GameEngine.instance.world and Unit.world, then either rebuilds a match from
 * savedState through restore or generates one through newGame and generateMap. The engine then
 * calls updateFrame once per tick (input, computer players, every entity, timers, end check) and
 * paint to draw the cached terrain, the depth-sorted entities and the HUD. save writes the same
 * fields that restore reads, in the same order, so the two must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The running game: the map with its per-tile bit fields, every entity, the players' stocks and
 * the tables that Unit and AiPlanner read. GameEngine creates it, ticks it and paints it.
 */
public final class GameWorld {

    // ------------------------------------------------------------------------------------------------
    // Statics the engine reads
    // ------------------------------------------------------------------------------------------------

    public static boolean restarting; // set by the engine before a restart fade; cleared here
    /**
     * Null means there is nothing to load. save leaves an empty array when the state is too large
     * or writing fails. The constructor still passes that array to restore, whose first read then
     * throws, so restore returns false and a new game is generated instead.
     */
    public static byte[] savedState; // serialized world, see save() and the constructor
    /** Skirmish maps as pairs {map id, map size in tiles}; the name of map m is text 209 + m. */
    public static byte[] mapList;
    /**
     * Campaign missions: {map size, map style, seed, AI start level, team of player 0, team of
     * player 1, [team of player 2]}.
     */
    public static byte[][] missions;
    /** True while loaded units are re-applied to a fresh map (showAt/finishBuild skip state). */
    public static boolean restoring;

    // ------------------------------------------------------------------------------------------------
    // Text ids
    // ------------------------------------------------------------------------------------------------

    public static final int TEXT_UNIT = 150; // 150..157 unit type names
    public static final int TEXT_BUILDING = 159; // 160..167 building type names (159 + type)
    public static final int TEXT_RESOURCE = 170; // 170..172 food, wood, gold
    public static final int TEXT_AGE = 173; // 173..175 age names
    public static final int TEXT_VICTORY = 176;
    public static final int TEXT_DEFEAT = 177;
    public static final int TEXT_WON_BODY = 178;
    public static final int TEXT_LOST_BODY = 179;
    public static final int TEXT_NOT_ENOUGH = 180;
    public static final int TEXT_AGE_REACHED = 181; // %U = age name
    public static final int TEXT_CANT_BUILD = 182;
    public static final int TEXT_OBJECTIVE = 183;
    public static final int TEXT_MISSION_BODY = 184; // %U = mission number
    public static final int TEXT_SKIRMISH_BODY = 185;
    public static final int TEXT_NEEDS_AGE = 186; // %U = age name
    public static final int TEXT_BUILD = 187;
    public static final int TEXT_TRAIN = 188;
    public static final int TEXT_UNIT_TRAINED = 189; // %U = unit name
    public static final int TEXT_QUEUE = 190; // %U = items queued
    public static final int TEXT_TUTORIAL = 191;
    public static final int TEXT_TUTORIAL_STEP = 192; // 192..195 one per tutorial step
    public static final int TEXT_ADVISOR_BODY = 196;
    public static final int TEXT_HINT_IDLE = 197;
    public static final int TEXT_HINT_HOUSES = 198;
    public static final int TEXT_HINT_AGE = 199; // %U = age name
    public static final int TEXT_SCORE = 200; // six %U: the score counters
    public static final int TEXT_CAMPAIGN_DONE = 201;
    public static final int TEXT_SAVE_TOO_LARGE = 202;
    /**
     * Title text of the advisor question popup: the kind-1 triple that newGame adds once to the
     * first mission, and that showMenu closes with action 4.
     */
    private static final int TEXT_ADVISOR = 88;

    // ------------------------------------------------------------------------------------------------
    // Geometry
    // ------------------------------------------------------------------------------------------------

    /** An isometric tile on screen; a tile is 48 world pixels each way. */
    public static int tileWidth = 32;
    /**
     * Half of tileWidth, giving the 2:1 diamond. toScreen, updateCamera and paintTerrain all work
     * with the halves, so an odd value would be truncated by the /2 in each of them.
     */
    public static int tileHeight = 16;
    /**
     * Static because toScreen is static. updateCamera is the only writer, and every screen
     * position is computed relative to these, so terrain and entities always shift together.
     */
    private static int viewX; // screen position of world pixel (0, 0) is (-viewX, -viewY)
    private static int viewY;
    /**
     * SCREEN_H minus GameEngine.ageBarHeight is the map viewport; the HUD strip fills the rest
     * below it.
     */
    private static final int SCREEN_W = 128;
    private static final int SCREEN_H = 149;

    /** {dx, dy} per direction 0..7: 0 = +x, 2 = +y, 4 = -x, 6 = -y. */
    public static final byte[] dirOffsets = {1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1, 0, -1, 1, -1};

    // ------------------------------------------------------------------------------------------------
    // Terrain codes
    // ------------------------------------------------------------------------------------------------

    private static final int T_GRASS = 0, T_GRASS2 = 1, T_DIRT = 2, T_WATER = 3, T_ROCK = 4;
    /**
     * Resource terrain codes. isWalkable treats them as solid, so workers gather from a
     * neighbouring tile (see hasFreeNeighbour).
     */
    private static final int T_FOOD = 10, T_WOOD = 11, T_GOLD = 12;
    /**
     * T_FLOOR is what footprintOf gives for every building tile; in this class T_FOUNDATION only
     * gets a terrain sheet cell.
     */
    static final int T_FOUNDATION = 33, T_FLOOR = 34;
    /** Terrain codes of the three resources; the index is the resource type. */
    public static byte[] resourceIds = {T_FOOD, T_WOOD, T_GOLD};
    /** Rubble tile codes left by destroyed buildings. */
    public static byte[] debris = {35, 36};
    /** Cell of the terrain sheet per terrain code (-1 none). */
    private static byte[] terrainCells;

    // ------------------------------------------------------------------------------------------------
    // Static game data (initData)
    // ------------------------------------------------------------------------------------------------

    // entity array sizes per kind 0..6
    public static byte[] byteSizes;
    /**
     * Like byteSizes, indexed by entity kind. In this class's checks, kind 2 is a unit, kind 3 a
     * building, kind 5 moves by velocity and kind 6 vanishes when its animation ends; kinds 0, 1
     * and 4 have size 0 in every table.
     */
    public static byte[] intSizes;
    public static byte[] pathSizes;
    public static byte[] flagSizes;
    public static byte[] linkSizes;

    // unit types 0..7 (0 = settler)
    public static short[] healthFactors; // max hit points at factor 100
    public static short[] attackFactors; // attack power at factor 100
    public static short[] speedFactors; // speed, fixed-point pixels per tick at factor 100
    public static short[] actionDelays; // ticks between attacks at factor 100
    public static byte[] attackRange;
    public static byte[] sightRange; // sight
    public static byte[] hitDelay;
    public static byte[] splashRadius;
    public static byte[] damageSpread; // random damage spread
    public static byte[] weaponClass; // weapon class 0 melee, 1 missile, 2 siege
    public static byte[][] preferredTargets;
    /**
     * initData gives every unit type the same four levels {0, 1, 2, 3}, matching the attackTable
     * levels that incrementAge caps at 3.
     */
    public static byte[][] upgradeBonus;
    public static byte[] unitAnims; // animation id per unit type
    /**
     * Every type gets 5 in initData.
     */
    public static byte[] maxStack; // per unit slot - 8
    /**
     * Seven {dx, dy} pixel pairs.
     */
    public static byte[] workerOffsets; // pixel offsets by the number of workers on a tile
    public static byte[] siegeShotStart, missileShotStart, otherShotStart;
    /**
     * Built by formation: the small table has 3 rows and the large one 5. Each row holds {dx, dy}
     * tile offsets for up to 3136 members.
     */
    public static byte[][] smallFormation, largeFormation;

    // building types 1..8 (index 0 unused)
    public static short[] buildingHealth; // max hit points
    public static short[] baseDamage;
    public static byte[] buildingSight; // sight and tower range
    public static byte[] sizes; // sprite height above the footprint
    public static byte[] pivotOffsets;
    /**
     * Indexed by building type. The centre (1) trains settlers (slot 8) and offers both age
     * advances (16, 17); types 4, 5 and 6 train two or three unit types. The other types produce
     * nothing, so select opens no list for them.
     */
    public static byte[][] typeSlots; // slots each building type produces

    // production slots 0..17: 0-7 buildings 1-8, 8-15 units 0-7, 16-17 age advances
    public static short[][] slotTable; // {food, wood, gold, build time in ticks}
    /**
     * Slots 0-7 are kind 1 (buildings, placed with the cursor), 8-15 kind 0 (units, queued) and
     * 16-17 kind 2 (age advances, queued).
     */
    public static byte[] statKinds; // 0 unit, 1 building, 2 age advance
    public static byte[] requiredAge; // age a slot needs
    /**
     * initData leaves every entry at 0, so canOrder's gate test refuses nothing until another
     * value is written.
     */
    public static byte[] gates; // negative: not available

    // animations
    public static Sprite[][][] frameSprites;
    /**
     * [animation][set][frame] cell numbers into frameSprites[animation][palette]. frameDurations
     * and frameFlags have the same shape.
     */
    public static byte[][][] frameSeqs;
    public static byte[][][] frameDurations;
    public static short[][][] frameFlags;
    /**
     * 1 when the set repeats, 0 when it plays once (death, marker, explosion and particle sets).
     */
    public static byte[][] loopFlags;
    /**
     * {dx, dy} drawing offset per animation. Units use {-8, -18}, which centres their
     * 16-pixel-wide cell on the anchor.
     */
    public static int[][] spriteOffset;
    public static Sprite[] healthSprites;
    private static Sprite[] terrainSprites;
    private static Sprite[][] buildingSprites; // [owner][type]
    private static Sprite[] hudIcons;
    private static Sprite fogSprite;
    /**
     * The sprites are static and outlive a world, so a restart or a load skips loading and tinting
     * them again.
     */
    private static boolean spritesLoaded;
    private static Image terrainCache;
    /**
     * cacheX, cacheY and cacheReveal record what terrainCache shows; paint redraws the cache when
     * any of them differs or cacheValid is false.
     */
    private static boolean cacheValid;
    private static int cacheX;
    private static int cacheY;
    private static boolean cacheReveal; // mapReveal when the cache was drawn

    /**
     * ANIM_UNIT + type fills 2..9, so the effect animations start at 10. initAnimations and
     * loadSprites size their arrays to 21 to hold ANIM_PARTICLE.
     */
    static final int ANIM_DEATH = 1, ANIM_UNIT = 2, ANIM_MARKER = 10, ANIM_EXPLOSION = 14,
            ANIM_DEBRIS = 18, ANIM_PARTICLE = 20;
    /**
     * Three colours. Units take p % 3 and buildings min(2, owner), so owners past the third reuse
     * a colour.
     */
    private static final int[] ownerColors = {0x3060F0, 0xE03030, 0xE8C020};

    // ------------------------------------------------------------------------------------------------
    // The world's state
    // ------------------------------------------------------------------------------------------------

    public int mapWidth; // tiles
    public int mapHeight;
    /**
     * Indexed y * mapWidth + x, like amounts and cells.
     */
    private byte[] terrain;
    /**
     * A signed byte. generateMap and editTile set 100, and gather counts it down by one per work
     * cycle.
     */
    private byte[] amounts; // resource left per tile
    /** Per-tile bit fields: 1 reserved, 2 explored, 508 visible counter, 512 footprint, 7168 workers. */
    private int[] cells;

    /**
     * Null slots are free. insert reuses the first one and doubles the array when none is left, so
     * the reference changes and must be reread after addUnit.
     */
    public Unit[] entities = new Unit[64];
    public Unit[][] unitsByPlayer; // every actor (units and buildings) per owner
    public Unit[][] ownerUnits; // mobile units per owner
    /**
     * Slot 0 stays null because planners are created only for players 1 and up. gather and
     * updateFrame treat a null planner as the human player.
     */
    public AiPlanner[] aiControllers;
    public int players;

    public int[][] reserves; // [owner][resource]
    public int[] population;
    public int[] populationCap;
    public int[] ageLevels;
    /**
     * Raised by incrementAge and never past 3; save and restore write and read each row whole.
     */
    public byte[][] attackTable; // [owner][weapon class] upgrade level
    public int[] activeUnits;
    public int[] buildingCount; // buildings per owner
    /**
     * Only player 0's units are counted, in addUnit.
     */
    public int[] unitTypeCounts; // player 0's units per unit type
    public int[] builtCounts; // finished buildings per building type
    public boolean[] ownerAlive;
    /**
     * Index 0 counts the units player 0 trains in produce. endLevel shows all six, and they are
     * saved as shorts.
     */
    public int[] scoreCounters = new int[6];

    /**
     * Player 0's group is the selection; for a computer player it is the squad that sendGroup
     * moves.
     */
    public Vector[] groups; // current group per owner
    public Vector events = new Vector();
    /**
     * {-1, -1} means no target, and sendGroup then does nothing.
     */
    public int[][] groupTargets; // order target per owner
    /**
     * A kind-6 entity used for its tile: the camera centres on it, and select, place and the info
     * text act on it.
     */
    public Unit cursor;
    public Unit targetMarker;
    public Unit selectedUnit;
    /**
     * Set by showUnitMessage and cleared when '#' jumps there.
     */
    public int[] alertTile;
    /** Popups to present, as triples {kind (0 info, 1 advisor question), title text, body text}. */
    public int[] pendingPopup;

    /**
     * True while a popup or menu stands in front of play; updateFrame clears it at the start of
     * every tick it is called.
     */
    public boolean paused;
    public boolean missionComplete;
    /**
     * Makes paint redraw the terrain cache; paint clears it at the end.
     */
    public boolean viewDirty;
    /**
     * Set in tutorial step 2 after a settler is queued; cancelMove clears it when that queue
     * finishes.
     */
    public boolean awaitingTarget;
    public boolean inTutorial;
    public boolean isScrolling;
    /**
     * 0 select a settler, 1 place a house, 2 train a settler, 3 done; see advanceTutorial.
     */
    public int tutorialStep;
    /**
     * This class only counts it down each tick and saves it.
     */
    public int warnCooldown;
    public int scrollTimer;

    /**
     * -1 for a skirmish, else the campaign mission index. getSaveInfo reports it, and the music
     * choice uses it.
     */
    private int mission = -1;
    private int mapStyle;
    private static int mapSeed; // kept, so a restarted skirmish gets the same map
    /**
     * Twenty ticks make a second, going by getSaveInfo's arithmetic.
     */
    private int frames; // ticks played
    private boolean levelOver;
    /**
     * A non-zero value colours the cursor red; it returns to 0 when selectionTimer runs out.
     */
    private int selectionMode;
    private int selectionTimer;
    private boolean moveMode;
    private String message;
    private int messageTimer;
    private Vector floatTexts = new Vector(); // {String, int[]{x, y, timer}}
    private String infoText;
    /**
     * Nesting depth of arrive. arrive can reach setPath, which calls arrive again when a leg has
     * no steps.
     */
    private int arriveDepth;
    /**
     * While non-null, handleInput sends every key to panelInput instead of moving the cursor.
     */
    private int[] panelSlots; // production list on screen, or null
    private Unit panelUnit;
    private int panelIndex;
    /**
     * A building slot plus one, which is the building type. panelInput sets it; place, the back
     * key and '*' clear it.
     */
    private int placeType; // building type being placed, 0 none
    /**
     * Counted down only when GameEngine.AI_HELP is set. It is reset to 20 after a try that gave no
     * hint and to 600 after a hint.
     */
    private int hintTimer = 200; // ticks to the next advisor hint

    // ------------------------------------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------------------------------------

    public GameWorld() {
        // Both statics point here before restore or newGame run, since those create and place
        // Units.
        GameEngine.instance.world = this;
        Unit.world = this;
        // mapList doubles as the marker that initData has run, so the tables are built once per
        // run.
        if (mapList == null) {
            initData();
        }
        loadSprites();
        // Read once and then cleared, so only the world built right after a restart reuses the
        // previous skirmish seed.
        boolean replay = restarting;
        restarting = false;
        boolean loaded = false;
        // A failed restore can leave partial state behind. newGame then replaces the entity array,
        // the serial counter and the per-player arrays.
        if (savedState != null) {
            loaded = restore(savedState);
        }
        if (!loaded) {
            newGame(replay);
        }
        GameEngine.setProgress(100);
        // The terrain cache is static and may still show a previous world, so it is invalidated.
        cacheValid = false;
        updateCamera();
        viewDirty = true;
    }

    /**
     * Allocates every per-owner array for count players and resets the per-type counters. restore
     * and newGame both call it before reading or generating anything that is indexed by owner.
     */
    private void setupPlayers(int count) {
        players = count;
        unitsByPlayer = new Unit[count][];
        ownerUnits = new Unit[count][];
        groups = new Vector[count];
        for (int p = 0; p < count; p++) {
            unitsByPlayer[p] = new Unit[16];
            ownerUnits[p] = new Unit[16];
            groups[p] = new Vector();
        }
        aiControllers = new AiPlanner[count];
        reserves = new int[count][3];
        population = new int[count];
        populationCap = new int[count];
        ageLevels = new int[count];
        attackTable = new byte[count][3];
        activeUnits = new int[count];
        buildingCount = new int[count];
        unitTypeCounts = new int[8];
        builtCounts = new int[9];
        ownerAlive = new boolean[count];
        // Each group starts without a target.
        groupTargets = new int[count][];
        for (int p = 0; p < count; p++) {
            groupTargets[p] = new int[]{-1, -1};
        }
    }

    /**
     * Chooses the map and teams from the mission table or the skirmish settings, then generates
     * the map. It creates the computer players before any unit exists, so that addUnit can
     * register their units with them. Finally it places every start and queues the opening popups.
     */
    private void newGame(boolean replay) {
        Unit.idCounter = 0;
        entities = new Unit[64]; // nothing left over from a save that could not be read
        restoring = false;
        int size;
        int aiLevel = 0;
        if (GameEngine.gameMode == 0) {
            // The scenario is clamped into the mission table, so any value picks a mission.
            mission = Math.max(0, Math.min(missions.length - 1, GameEngine.scenario));
            byte[] m = missions[mission];
            size = m[0];
            mapStyle = m[1];
            // Worked: mission 3 stores seed 3, which gives 3003, so a mission always builds the
            // same map.
            mapSeed = m[2] + 1000 * mission;
            aiLevel = m[3];
            // The bytes from index 4 hold one team per player. Six-byte missions give two players.
            // The last mission's seven bytes give three, with players 1 and 2 both on team 1.
            GameEngine.playerTeams = new byte[m.length - 4];
            System.arraycopy(m, 4, GameEngine.playerTeams, 0, GameEngine.playerTeams.length);
        } else {
            mission = -1;
            mapStyle = GameEngine.mapStyle;
            size = GameEngine.mapSize;
            if (!replay) {
                // A restart keeps the static mapSeed, so a replayed skirmish gets the same map;
                // otherwise the clock picks a new seed.
                mapSeed = (int) System.currentTimeMillis();
            }
            // Fewer than two teams falls back to one human against one computer, on opposing
            // teams.
            if (GameEngine.playerTeams == null || GameEngine.playerTeams.length < 2) {
                GameEngine.playerTeams = new byte[]{0, 1};
            }
        }
        // setupPlayers must run before generateMap, which reads players to clear every start area.
        GameEngine.playerCount = GameEngine.playerTeams.length;
        setupPlayers(GameEngine.playerCount);
        GameEngine.setProgress(40);
        generateMap(size, size, mapStyle, mapSeed);
        GameEngine.setProgress(70);

        cursor = new Unit(6);
        targetMarker = new Unit(6);
        targetMarker.setAnimation(ANIM_MARKER, 0);

        // Player 0 is the human. Every other player gets a planner at the mission's level, which
        // is 0 in a skirmish.
        for (int p = 1; p < players; p++) {
            aiControllers[p] = new AiPlanner(this, p);
            aiControllers[p].level = aiLevel;
        }
        for (int p = 0; p < players; p++) {
            int[] start = startTile(p);
            int amount = 200;
            // Worked: every player starts with 200 food, 200 wood and 100 gold. On difficulty 1
            // the computer players get 300, 300 and 150.
            if (p != 0 && GameEngine.difficulty == 1) {
                amount = 300;
            }
            reserves[p][0] = amount;
            reserves[p][1] = amount;
            reserves[p][2] = amount / 2;
            placeStart(p, start[0], start[1]);
        }
        // The cursor starts two tiles right and down of player 0's corner, next to the 2x2 centre
        // footprint at (4, 4).
        int[] home = startTile(0);
        cursor.setTile(home[0] + 2, home[1] + 2);
        // the goal at every start; the first mission adds its tutorial and, once, the advisor question
        pendingPopup = new int[]{0, TEXT_OBJECTIVE, mission >= 0 ? TEXT_MISSION_BODY : TEXT_SKIRMISH_BODY};
        if (mission == 0) {
            inTutorial = true;
            tutorialStep = 0;
            pendingPopup = GameEngine.concatInts(pendingPopup, new int[]{0, TEXT_TUTORIAL, TEXT_TUTORIAL_STEP}, false);
            if (!replay) {
                pendingPopup = GameEngine.concatInts(pendingPopup, new int[]{1, TEXT_ADVISOR, TEXT_ADVISOR_BODY}, false);
            }
        }
        // Tracks 1 to 3: a skirmish picks by map style and the campaign by mission number, each
        // modulo 3. restore uses the same choice.
        if (GameEngine.musicOn) {
            GameEngine.playMusic(1 + (mission < 0 ? mapStyle % 3 : mission % 3));
        }
    }

    /** Top-left tile of player p's town centre. */
    private int[] startTile(int p) {
        // Worked on a 32-tile map: far is 25, so player 0 starts at (4, 4), player 1 at (25, 25)
        // and player 2 at (25, 4). Players past the third would share player 2's corner.
        int far = mapWidth - 7;
        switch (p) {
            case 0:
                return new int[]{4, 4};
            case 1:
                return new int[]{far, mapHeight - 7};
            default:
                return new int[]{far, 4};
        }
    }

    /**
     * Creates a finished town centre, then up to three settlers. Each settler goes on the nearest
     * walkable, unreserved tile within 6 of a spot just right of the 2x2 footprint. A start with
     * no free tile simply gets fewer settlers, and population counts only those placed.
     */
    private void placeStart(int owner, int x, int y) {
        Unit centre = Unit.createBuilding(1, owner);
        addUnit(centre);
        centre.showAt(x, y);
        centre.finishBuild(false);
        for (int i = 0; i < 3; i++) {
            int[] spot = findTileNear(x + 2, y + 1 + i, 1, -1, 6, null);
            if (spot != null) {
                Unit settler = Unit.createUnit(0, owner, spot[0], spot[1]);
                addUnit(settler);
                addPopulation(owner, 1);
                settler.clearOrders();
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Map generation
    // ------------------------------------------------------------------------------------------------

    private void generateMap(int w, int h, int style, int seed) {
        // Fills the map with random ground from the seeded generator, then grows patches of water,
        // rock, forest, food and gold. It then clears each start and gives it resources nearby, so
        // the same seed, size and players always give the same map.
        mapWidth = w;
        mapHeight = h;
        terrain = new byte[w * h];
        amounts = new byte[w * h];
        cells = new int[w * h];
        Random rnd = new Random(seed);
        for (int i = 0; i < terrain.length; i++) {
            // r runs from 0 to 9: below 6 gives grass, below 9 the second grass, and 9 gives dirt.
            int r = Math.abs(rnd.nextInt() % 10);
            terrain[i] = (byte) (r < 6 ? T_GRASS : r < 9 ? T_GRASS2 : T_DIRT);
        }
        // style 0 open land, 1 forest, 2 lakes, 3 highlands
        int area = w * h;
        // Worked for 32 x 32 (area 1024): 4 lakes on style 2 (else 0), 5 rock patches on style 3
        // (else 0), 11 forests on style 1 (else 4), plus 3 food and 2 gold patches.
        int lakes = style == 2 ? area / 250 : area / 1500;
        int rocks = style == 3 ? area / 200 : area / 1200;
        int forests = style == 1 ? area / 90 : area / 220;
        // Later layers overwrite earlier ones where they meet, and the start clearing below
        // overwrites them all.
        blobs(rnd, lakes, 3, T_WATER);
        blobs(rnd, rocks, 2, T_ROCK);
        blobs(rnd, forests, 2, T_WOOD);
        blobs(rnd, area / 500 + 1, 1, T_FOOD);
        blobs(rnd, area / 700 + 1, 1, T_GOLD);
        for (int p = 0; p < players; p++) {
            // The cleared square runs from 3 tiles before to 5 tiles after the start tile on each
            // axis: 9 x 9 around the 2x2 centre.
            int[] s = startTile(p);
            // clear the start area, then give every start its own resources nearby
            for (int x = s[0] - 3; x <= s[0] + 5; x++) {
                for (int y = s[1] - 3; y <= s[1] + 5; y++) {
                    if (inBounds(x, y, w, h)) {
                        terrain[y * w + x] = T_GRASS;
                    }
                }
            }
            // Worked for player 0 at (4, 4) on a 32 map: cx and cy are both 10, giving food around
            // (5, 10), wood around (10, 5) and gold around (10, 10). A start past the middle steps
            // 6 tiles back toward the centre instead.
            int cx = s[0] + (s[0] < w / 2 ? 1 : -1) * 6;
            int cy = s[1] + (s[1] < h / 2 ? 1 : -1) * 6;
            cluster(rnd, s[0] + 1, cy, 3, T_FOOD);
            cluster(rnd, cx, s[1] + 1, 6, T_WOOD);
            cluster(rnd, cx, cy, 3, T_GOLD);
        }
        // Every resource tile begins with 100, whether it comes from a random patch or a start
        // cluster.
        for (int i = 0; i < terrain.length; i++) {
            if (isResource(terrain[i])) {
                amounts[i] = 100;
            }
        }
    }

    /**
     * Each patch asks for 3 * radius * radius tiles: 27 for water, 12 for rock and forest, 3 for
     * food and gold.
     */
    private void blobs(Random rnd, int count, int radius, int code) {
        for (int n = 0; n < count; n++) {
            int x = Math.abs(rnd.nextInt() % mapWidth);
            int y = Math.abs(rnd.nextInt() % mapHeight);
            cluster(rnd, x, y, radius * radius * 3, code);
        }
    }

    /** Grows a random patch of count tiles around (x, y). */
    private void cluster(Random rnd, int x, int y, int count, int code) {
        // A random walk that writes code at every step that lands on the map; count drops only for
        // tiles that actually change. The bound uses the shrinking count, so the walk ends once
        // its steps reach three times the tiles still wanted. Worked: with count 3, a first new
        // tile followed by five repeats stops after six steps with one tile. Steps off the map
        // move on without writing.
        for (int n = 0; n < count * 3 && count > 0; n++) {
            if (inBounds(x, y, mapWidth, mapHeight)) {
                if (terrain[y * mapWidth + x] != code) {
                    count--;
                }
                terrain[y * mapWidth + x] = (byte) code;
            }
            int d = Math.abs(rnd.nextInt() % 8);
            x += dirOffsets[d * 2];
            y += dirOffsets[d * 2 + 1];
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Static data
    // ------------------------------------------------------------------------------------------------

    public static void initData() {
        // Four skirmish maps, ids 0 to 3, with sizes 32, 40, 48 and 56.
        mapList = new byte[]{0, 32, 1, 40, 2, 48, 3, 56};
        missions = new byte[15][];
        // Missions 0-3 use 32 tiles, 4-7 40, 8-11 48 and 12-13 56. The style cycles as i % 4, the
        // seed is i and the AI level is i / 5 (0, 1 or 2). The last mission is a 56-tile map with
        // three players at level 1.
        for (int i = 0; i < 15; i++) {
            int size = 32 + (i / 4) * 8;
            if (i == 14) {
                missions[i] = new byte[]{56, (byte) (i % 4), (byte) i, 1, 0, 1, 1};
            } else {
                missions[i] = new byte[]{(byte) size, (byte) (i % 4), (byte) i, (byte) (i / 5), 0, 1};
            }
        }

        // Only kinds 2 and 3 (units and buildings) carry paths and links; kinds 5 and 6 carry one
        // byte, three ints and three flags.
        byteSizes = new byte[]{0, 0, 26, 26, 0, 1, 1};
        intSizes = new byte[]{0, 0, 5, 5, 0, 3, 3};
        pathSizes = new byte[]{0, 0, 2, 1, 0, 0, 0};
        flagSizes = new byte[]{0, 0, 6, 6, 0, 3, 3};
        linkSizes = new byte[]{0, 0, 1, 1, 0, 0, 0};

        //                          settler warrior archer raider spear crossbow catapult cannon
        healthFactors = new short[]{25, 60, 40, 80, 70, 50, 90, 120};
        attackFactors = new short[]{3, 8, 6, 10, 9, 10, 25, 35};
        speedFactors = new short[]{448, 512, 512, 768, 480, 480, 320, 288};
        actionDelays = new short[]{20, 25, 30, 20, 25, 35, 60, 70};
        // Tiles, compared with gap in engage. Archers reach 4, crossbows 5 and siege 6; the rest
        // must stand next to the target.
        attackRange = new byte[]{1, 1, 4, 1, 1, 5, 6, 6};
        // The radius passed to changeSight when a unit allied to player 0 enters the world or
        // changes tile.
        sightRange = new byte[]{4, 4, 6, 5, 4, 6, 6, 6};
        hitDelay = new byte[]{4, 4, 6, 4, 4, 6, 10, 10};
        splashRadius = new byte[]{0, 0, 0, 0, 0, 0, 1, 1};
        damageSpread = new byte[]{1, 2, 2, 3, 2, 2, 4, 5};
        weaponClass = new byte[]{0, 0, 1, 0, 0, 1, 2, 2};
        preferredTargets = new byte[][]{null, null, null, {1}, {0}, null, {3}, {3}};
        upgradeBonus = new byte[8][];
        unitAnims = new byte[8];
        maxStack = new byte[8];
        for (int t = 0; t < 8; t++) {
            upgradeBonus[t] = new byte[]{0, 1, 2, 3};
            unitAnims[t] = (byte) (ANIM_UNIT + t);
            maxStack[t] = 5;
        }
        workerOffsets = new byte[]{0, 0, -10, -10, 10, 10, -10, 10, 10, -10, 0, -14, 0, 14};
        // projectile start {y, x, height} for facings 0, 4, 6 and the rest
        siegeShotStart = new byte[]{12, 30, 8, 12, 18, 8, 6, 24, 8, 30, 24, 8};
        missileShotStart = new byte[]{14, 34, 14, 14, 14, 14, 4, 24, 14, 34, 24, 14};
        otherShotStart = new byte[]{24, 34, 10, 24, 14, 10, 14, 24, 10, 34, 24, 10};
        smallFormation = formation(3);
        largeFormation = formation(5);

        //                          -  centre house outpost barracks range workshop market fortress
        buildingHealth = new short[]{0, 600, 150, 250, 350, 300, 300, 300, 800};
        // Only outposts (3) and fortresses (8) have damage, so updateBuilding makes only those act
        // on their own.
        baseDamage = new short[]{0, 0, 0, 6, 0, 0, 0, 0, 12};
        buildingSight = new byte[]{0, 6, 3, 6, 4, 4, 4, 4, 7};
        sizes = new byte[]{0, 40, 22, 36, 32, 32, 32, 32, 44};
        pivotOffsets = new byte[]{0, 0, 2, 1, 1, 0, 1, 0, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1};
        typeSlots = new byte[][]{null, {8, 16, 17}, null, null, {9, 12}, {10, 13}, {11, 14, 15}, null, null};

        // Worked: a house (slot 1) costs 50 wood and takes 150 ticks; a settler (slot 8) costs 50
        // food and takes 100 ticks. The first age advance (slot 16) costs 300 food and 200 wood
        // and takes 400 ticks. construct reads the build time at building type - 1.
        slotTable = new short[][]{
                {0, 300, 100, 400}, {0, 50, 0, 150}, {0, 80, 40, 200}, {0, 150, 0, 250},
                {0, 150, 50, 250}, {0, 200, 100, 300}, {0, 150, 50, 250}, {0, 300, 200, 400},
                {50, 0, 0, 100}, {60, 20, 0, 120}, {40, 40, 0, 130}, {80, 0, 30, 150},
                {50, 30, 10, 130}, {50, 50, 20, 150}, {0, 150, 80, 250}, {0, 150, 150, 300},
                {300, 200, 0, 400}, {400, 300, 200, 600}};
        statKinds = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2};
        // Worked: barracks (slot 3) need nothing, the range (slot 4) needs age 1, and the fortress
        // (slot 7) and slots 13-15 need age 2, the last age.
        requiredAge = new byte[]{0, 0, 0, 0, 1, 1, 1, 2, 0, 0, 1, 1, 1, 2, 2, 2, 0, 1};
        gates = new byte[18];

        // 37 entries cover codes up to debris 36. Codes without art map to -1, which paintTerrain
        // draws as cell 0.
        terrainCells = new byte[37];
        for (int i = 0; i < terrainCells.length; i++) {
            terrainCells[i] = -1;
        }
        terrainCells[T_GRASS] = 0;
        terrainCells[T_GRASS2] = 1;
        terrainCells[T_DIRT] = 2;
        terrainCells[T_WATER] = 3;
        terrainCells[T_ROCK] = 4;
        terrainCells[T_FOOD] = 5;
        terrainCells[T_WOOD] = 6;
        terrainCells[T_GOLD] = 7;
        terrainCells[T_FOUNDATION] = 8;
        terrainCells[T_FLOOR] = 9;
        terrainCells[35] = 10;
        terrainCells[36] = 10;

        initAnimations();
    }

    /** Formation rows: row r places group member i at a spiral offset spread r / 2 + 1 tiles apart. */
    private static byte[][] formation(int rows) {
        // Each row lists places ring by ring outward from the centre, so the first member stands
        // on the target tile and the next eight stand around it.
        byte[][] table = new byte[rows][];
        for (int r = 0; r < rows; r++) {
            // a place for each tile of the largest map (56 x 56): a group has no other limit
            byte[] row = new byte[2 * 56 * 56];
            // Worked: 6272 bytes hold 3136 places. Rings 0 to 27 fill 3025 of them, and ring 28
            // stops part way when the row is full.
            int i = 0;
            for (int ring = 0; i < row.length; ring++) {
                for (int dx = -ring; dx <= ring && i < row.length; dx++) {
                    for (int dy = -ring; dy <= ring && i < row.length; dy++) {
                        if (Math.max(Math.abs(dx), Math.abs(dy)) == ring) {
                            // Spacing is r / 2 + 1: rows 0 and 1 give 1, rows 2 and 3 give 2, row
                            // 4 gives 3.
                            row[i++] = (byte) (dx * (r / 2 + 1));
                            row[i++] = (byte) (dy * (r / 2 + 1));
                        }
                    }
                }
            }
            table[r] = row;
        }
        return table;
    }

    private static void initAnimations() {
        // 21 animation slots. The slots not set here stay null, frameSprites leaves the same ones
        // null, and paintEntities skips any entity whose animation has no sprites.
        int n = 21;
        frameSeqs = new byte[n][][];
        frameDurations = new byte[n][][];
        frameFlags = new short[n][][];
        loopFlags = new byte[n][];
        spriteOffset = new int[n][];
        // unit animations: sets 0-3 stand, 4-7 walk, 8-11 attack/work, by facing 6, 2, 0, 4;
        // facings 2 and 4 face screen-left and are mirrored
        for (int t = 0; t < 8; t++) {
            // Every unit type shares the same sequences over its own five cells: cell 0 standing,
            // cells 1 and 0 walking, cells 2 and 3 working or attacking.
            int a = ANIM_UNIT + t;
            frameSeqs[a] = new byte[12][];
            frameDurations[a] = new byte[12][];
            frameFlags[a] = new short[12][];
            loopFlags[a] = new byte[12];
            for (int s = 0; s < 12; s++) {
                short mirror = (short) (s % 2 == 1 ? 2 : 0);
                if (s < 4) {
                    setAnim(a, s, new byte[]{0}, 10, mirror, true);
                } else if (s < 8) {
                    setAnim(a, s, new byte[]{1, 0}, 5, mirror, true);
                } else {
                    setAnim(a, s, new byte[]{2, 3}, 6, mirror, true);
                }
            }
            spriteOffset[a] = new int[]{-8, -18};
        }
        // Death plays cell 4 three times at 12 ticks each, once; set 1 is the mirrored one.
        newAnim(ANIM_DEATH, 2, -8, -18);
        setAnim(ANIM_DEATH, 0, new byte[]{4, 4, 4}, 12, (short) 0, false);
        setAnim(ANIM_DEATH, 1, new byte[]{4, 4, 4}, 12, (short) 2, false);
        newAnim(ANIM_MARKER, 1, -8, -12);
        setAnim(ANIM_MARKER, 0, new byte[]{9, 10, 9, 10}, 4, (short) 0, false);
        newAnim(ANIM_EXPLOSION, 2, -8, -12);
        // The explosion plays effect cells 0-3, then set 1 plays cells 4-5. Debris holds cell 6 on
        // a loop, and particles alternate cells 7 and 8.
        setAnim(ANIM_EXPLOSION, 0, new byte[]{0, 1, 2, 3}, 3, (short) 0, false);
        setAnim(ANIM_EXPLOSION, 1, new byte[]{4, 5}, 4, (short) 0, false);
        newAnim(ANIM_DEBRIS, 1, -8, -8);
        setAnim(ANIM_DEBRIS, 0, new byte[]{6}, 50, (short) 0, true);
        newAnim(ANIM_PARTICLE, 3, -8, -8);
        for (int s = 0; s < 3; s++) {
            setAnim(ANIM_PARTICLE, s, new byte[]{7, 8}, 3, (short) 0, false);
        }
    }

    /**
     * Allocates the per-set arrays of one animation; setAnim fills each set afterwards.
     */
    private static void newAnim(int a, int sets, int ox, int oy) {
        frameSeqs[a] = new byte[sets][];
        frameDurations[a] = new byte[sets][];
        frameFlags[a] = new short[sets][];
        loopFlags[a] = new byte[sets];
        spriteOffset[a] = new int[]{ox, oy};
    }

    /**
     * Every frame of a set gets the same duration and flags.
     */
    private static void setAnim(int a, int set, byte[] seq, int duration, short flags, boolean loop) {
        frameSeqs[a][set] = seq;
        frameDurations[a][set] = new byte[seq.length];
        frameFlags[a][set] = new short[seq.length];
        for (int i = 0; i < seq.length; i++) {
            frameDurations[a][set][i] = (byte) duration;
            frameFlags[a][set][i] = flags;
        }
        loopFlags[a][set] = (byte) (loop ? 1 : 0);
    }

    // ------------------------------------------------------------------------------------------------
    // Sprites: /1.pak files 51-56
    // ------------------------------------------------------------------------------------------------

    private static void loadSprites() {
        // Loads the six sheets once, cuts them into grid cells and builds per-owner copies by
        // tinting. The sheets come in this order: terrain, units, buildings, effects, health bars,
        // HUD icons.
        if (spritesLoaded) {
            return;
        }
        spritesLoaded = true;
        Sprite[] sheets = GameEngine.loadSprites(65536 + 51, 6);
        // Terrain cells are 24 pixels high, taller than a 16-pixel tile. paintTerrain aligns each
        // cell's bottom with the diamond's bottom, so tall art rises above the tile.
        terrainSprites = sheets[0].splitGrid(32, 24);
        Sprite[][] unitLayers = new Sprite[6][];
        for (int p = 0; p < 6; p++) {
            // Six tinted copies, but p % 3 repeats the colours, so palettes 3-5 match 0-2.
            unitLayers[p] = tint(sheets[1], ownerColors[p % 3]).splitGrid(16, 20);
        }
        buildingSprites = new Sprite[3][];
        for (int p = 0; p < 3; p++) {
            Sprite[] cells = tint(sheets[2], ownerColors[p]).splitGrid(64, 56);
            buildingSprites[p] = new Sprite[9];
            // The cells shift up by one, so buildingSprites[owner][type] works with types 1-8;
            // index 0 stays null.
            System.arraycopy(cells, 0, buildingSprites[p], 1, 8);
        }
        Sprite[] effects = sheets[3].splitGrid(16, 16);
        healthSprites = sheets[4].splitGrid(12, 3);
        hudIcons = sheets[5].splitGrid(8, 8);
        fogSprite = new Sprite();
        int[] fog = new int[32 * 16];
        for (int y = 0; y < 16; y++) {
            // Worked: half is 2 at rows 0 and 15 and 16 at rows 7 and 8, so the filled pixels form
            // a 32 x 16 diamond matching a tile.
            int half = y < 8 ? (y + 1) * 2 : (16 - y) * 2;
            for (int x = 16 - half; x < 16 + half; x++) {
                // Alternate pixels are black at two alpha levels, which dims the tile without
                // hiding it.
                fog[y * 32 + x] = (x + y) % 2 == 0 ? 0xC0000000 : 0x80000000;
            }
        }
        fogSprite.image = Image.createRGBImage(fog, 32, 16, true);
        fogSprite.width = 32;
        fogSprite.height = 16;

        frameSprites = new Sprite[21][][];
        for (int t = 0; t < 8; t++) {
            int a = ANIM_UNIT + t;
            // Unit type t takes cells t * 5 to t * 5 + 4 of each palette's layer.
            frameSprites[a] = new Sprite[6][];
            for (int p = 0; p < 6; p++) {
                frameSprites[a][p] = new Sprite[5];
                System.arraycopy(unitLayers[p], t * 5, frameSprites[a][p], 0, 5);
            }
        }
        frameSprites[ANIM_DEATH] = new Sprite[3][];
        // Death takes the first five cells of the first three layers only. paintEntities clamps
        // the palette to the last one available, so palettes 3-5 use layer 2.
        for (int p = 0; p < 3; p++) {
            frameSprites[ANIM_DEATH][p] = new Sprite[5];
            System.arraycopy(unitLayers[p], 0, frameSprites[ANIM_DEATH][p], 0, 5);
        }
        // Effects are not tinted: one palette (two for particles) over the same effect cells.
        frameSprites[ANIM_MARKER] = new Sprite[][]{effects};
        frameSprites[ANIM_EXPLOSION] = new Sprite[][]{effects};
        frameSprites[ANIM_DEBRIS] = new Sprite[][]{effects};
        frameSprites[ANIM_PARTICLE] = new Sprite[][]{effects, effects};
    }

    /** Replaces the key colour 0xFF00FF with a player's colour. */
    private static Sprite tint(Sprite sheet, int color) {
        // Only the RGB part of each pixel is compared and the alpha byte is kept, so transparent
        // key pixels stay transparent.
        int w = sheet.width;
        int h = sheet.height;
        int[] px = new int[w * h];
        sheet.image.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == 0xFF00FF) {
                px[i] = px[i] & 0xFF000000 | color;
            }
        }
        Sprite s = new Sprite();
        s.image = Image.createRGBImage(px, w, h, true);
        s.width = (short) w;
        s.height = (short) h;
        return s;
    }

    // ------------------------------------------------------------------------------------------------
    // Static helpers
    // ------------------------------------------------------------------------------------------------

    /** Building footprint as triples {dx, dy, tile code}; 1x1 for houses and outposts. */
    public static byte[] footprintOf(int buildingType) {
        // Callers tell the size by length: 3 bytes is one tile and 12 is 2 x 2 (see canPlace and
        // paint).
        if (buildingType == 2 || buildingType == 3) {
            return new byte[]{0, 0, T_FLOOR};
        }
        return new byte[]{0, 0, T_FLOOR, 1, 0, T_FLOOR, 0, 1, T_FLOOR, 1, 1, T_FLOOR};
    }

    /** 8-way direction from tile 1 to tile 2 (see dirOffsets). */
    public static int directionOf(int x1, int y1, int x2, int y2) {
        // Worked: from (5, 5) to (3, 9) gives sx = -1 and sy = 1, which is direction 3. The same
        // tile matches nothing and returns 0.
        int sx = x2 > x1 ? 1 : x2 < x1 ? -1 : 0;
        int sy = y2 > y1 ? 1 : y2 < y1 ? -1 : 0;
        for (int d = 0; d < 8; d++) {
            if (dirOffsets[d * 2] == sx && dirOffsets[d * 2 + 1] == sy) {
                return d;
            }
        }
        return 0;
    }

    /** 4-way facing 0/2/4/6 from tile 1 to tile 2. */
    public static int facingTo(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Ties go to the x axis, so (2, -2) faces 0; the same tile also gives 0.
        if (Math.abs(dx) >= Math.abs(dy)) {
            return dx >= 0 ? 0 : 4;
        }
        return dy > 0 ? 2 : 6;
    }

    /** Tile distance: the larger of the two axis distances. */
    public static int distance(int x1, int y1, int x2, int y2) {
        // Chebyshev distance, so a diagonal step counts 1, the same as the 8-way moves in setPath.
        return Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public static boolean withinRange(int x1, int y1, int x2, int y2, int range) {
        return distance(x1, y1, x2, y2) <= range;
    }

    /**
     * Callers pass (x, y, width, height): the first value is checked against the third and the
     * second against the fourth.
     */
    public static boolean inBounds(int r, int c, int rows, int cols) {
        return r >= 0 && r < rows && c >= 0 && c < cols;
    }

    public static boolean isResource(int code) {
        return GameEngine.indexOfByte(resourceIds, code) != -1;
    }

    public static int tileXFromPixel(int fixedPixel) {
        // Pixels are fixed point with 8 fraction bits, and adding 24 rounds to the nearest
        // 48-pixel tile. Worked: pixel 71 gives (71 + 24) / 48 = 1, pixel 72 gives 2.
        return ((fixedPixel >> 8) + 24) / 48;
    }

    public static int tileYFromPixel(int fixedPixel) {
        // Same rounding as tileXFromPixel.
        return ((fixedPixel >> 8) + 24) / 48;
    }

    /** World pixel to screen {x, y}; tile (x, y) maps to the top corner of its diamond. */
    public static int[] toScreen(int pixelY, int pixelX, int tileW, int tileH) {
        // The 4800 (100 tiles of 48 pixels) keeps the sum non-negative on maps under 100 tiles,
        // and 50 * tileW removes it again. Worked: tile (2, 1), at pixels x 96 and y 48, gives (48
        // + 4800) * 16 / 48 - 1600 = 16, which is (x - y) * 16.
        int sx = ((pixelX - pixelY + 4800) * (tileW / 2)) / 48 - 50 * tileW;
        // Worked: the same tile gives (96 + 48) * 8 / 48 = 24, which is (x + y) * 8.
        int sy = ((pixelX + pixelY) * (tileH / 2)) / 48;
        return new int[]{sx - viewX, sy - viewY};
    }

    public static void setTarget(int[] target, int x, int y, boolean keep) {
        // With keep, an existing target (first value not -1) wins; otherwise the new one replaces
        // it.
        if (keep && target[0] != -1) {
            return;
        }
        target[0] = x;
        target[1] = y;
    }

    // ------------------------------------------------------------------------------------------------
    // Per-tile bit fields
    // ------------------------------------------------------------------------------------------------

    private boolean onMap(int x, int y) {
        return inBounds(x, y, mapWidth, mapHeight);
    }

    /** Writes value into the bit field (mask, shift) of tile (x, y); refresh asks for a redraw. */
    public void setCellBits(int mask, int shift, int x, int y, int value, boolean refresh) {
        // Off-map writes are ignored. The value is shifted and then masked, so any bits above the
        // field are lost; addCellBits clamps first.
        if (onMap(x, y)) {
            int i = y * mapWidth + x;
            cells[i] = cells[i] & ~mask | (value << shift) & mask;
            if (refresh) {
                viewDirty = true;
            }
        }
    }

    public void addCellBits(int mask, int shift, int x, int y, int delta) {
        // Worked: the visible counter (mask 508, shift 2) holds 0 to 127 and the worker count
        // (mask 7168, shift 10) holds 0 to 7. A decrement at 0 stays 0.
        int v = cellBits(mask, shift, x, y) + delta;
        setCellBits(mask, shift, x, y, Math.max(0, Math.min(mask >> shift, v)), false);
    }

    public int cellBits(int mask, int shift, int x, int y) {
        // Off-map tiles read as 0: no footprint, not explored, not visible.
        if (!onMap(x, y)) {
            return 0;
        }
        return (cells[y * mapWidth + x] & mask) >> shift;
    }

    public boolean hasCellBits(int mask, int shift, int x, int y) {
        return cellBits(mask, shift, x, y) != 0;
    }

    /** Adds or removes sight of radius around a tile for player 0's team. */
    public void changeSight(int x, int y, int radius, boolean add) {
        // The counter lets several sight sources overlap: a tile stays visible until every source
        // that added it has removed itself. Each add must therefore be matched by a removal with
        // the same tile and radius. Removal leaves the explored bit set.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                // Worked for radius 4: dx² + dy² ≤ 20 takes (4, 2) but not (4, 3), which gives a
                // rounded disc.
                if (dx * dx + dy * dy <= radius * radius + radius && onMap(x + dx, y + dy)) {
                    addCellBits(508, 2, x + dx, y + dy, add ? 1 : -1);
                    if (add) {
                        setCellBits(2, 1, x + dx, y + dy, 1, false);
                    }
                }
            }
        }
        viewDirty = true;
    }

    public void setTerrain(int x, int y, int tileId) {
        if (onMap(x, y)) {
            terrain[y * mapWidth + x] = (byte) tileId;
            viewDirty = true;
        }
    }

    public int terrainAt(int x, int y) {
        // -1 off the map, which matches no terrain code.
        if (!onMap(x, y)) {
            return -1;
        }
        return terrain[y * mapWidth + x];
    }

    /** Units may stand on the tile: on the map, open ground, no building. */
    public boolean isWalkable(int x, int y) {
        if (!onMap(x, y)) {
            return false;
        }
        int code = terrain[y * mapWidth + x];
        return code != T_WATER && code != T_ROCK && !isResource(code) && (cells[y * mapWidth + x] & 512) == 0;
    }

    /** No building stands on the tile. */
    public boolean isFreeTile(int x, int y) {
        return onMap(x, y) && (cells[y * mapWidth + x] & 512) == 0;
    }

    // ------------------------------------------------------------------------------------------------
    // Entities
    // ------------------------------------------------------------------------------------------------

    private static Unit[] insert(Unit[] list, Unit u) {
        // Ignores a unit that is already present, fills the first null slot, or else returns a
        // copy twice as long; callers must keep the returned array.
        for (int i = 0; i < list.length; i++) {
            if (list[i] == u) {
                return list;
            }
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] == null) {
                list[i] = u;
                return list;
            }
        }
        Unit[] grown = new Unit[list.length * 2];
        System.arraycopy(list, 0, grown, 0, list.length);
        grown[list.length] = u;
        return grown;
    }

    private static void erase(Unit[] list, Unit u) {
        // Clears every slot that holds u; the array never shrinks.
        for (int i = 0; i < list.length; i++) {
            if (list[i] == u) {
                list[i] = null;
            }
        }
    }

    /** Puts an entity into the world; units and buildings also join their owner's lists. */
    public void addUnit(Unit u) {
        // While restoring, only entities is updated: the counters, owner lists, sight and planner
        // registration are all skipped.
        entities = insert(entities, u);
        if (!u.isActor() || restoring) {
            return;
        }
        // stats[0] is the owner here and throughout this class.
        int owner = u.stats[0];
        unitsByPlayer[owner] = insert(unitsByPlayer[owner], u);
        // Buildings are counted, but they get no sight or planner entry here.
        if (u.kind == 3) {
            buildingCount[owner]++;
            return;
        }
        ownerUnits[owner] = insert(ownerUnits[owner], u);
        // -1 means no gather tile; setPath and gather read it before touching the worker counter.
        u.stats[23] = -1;
        activeUnits[owner]++;
        if (owner == 0) {
            unitTypeCounts[u.stats[12]]++;
        }
        if (u.isAllied(0)) {
            changeSight(u.tileX, u.tileY, sightRange[u.stats[12]], true);
        }
        // A new unit of a computer player is handed to that player's planner.
        if (aiControllers[owner] != null) {
            aiControllers[owner].addItem(u);
        }
    }

    public void removeUnit(Unit u) {
        // Only entities, the team lists and the selection change; population, counters and sight
        // are not changed here.
        erase(entities, u);
        if (u.isActor()) {
            removeFromTeam(u);
            if (u == selectedUnit) {
                selectedUnit = null;
            }
        }
    }

    public void removeFromTeam(Unit u) {
        int owner = u.stats[0];
        erase(unitsByPlayer[owner], u);
        erase(ownerUnits[owner], u);
        groups[owner].removeElement(u);
    }

    public Unit findOwned(int kind, int type, int owner) {
        // Skips flagged and dead entities. Buildings match on stats[4] (building type) and units
        // on stats[12] (unit type).
        Unit[] list = unitsByPlayer[owner];
        for (int i = 0; i < list.length; i++) {
            Unit u = list[i];
            if (u != null && u.kind == kind && !u.flags[0] && u.isAlive()
                    && (kind == 3 ? u.stats[4] : u.stats[12]) == type) {
                return u;
            }
        }
        return null;
    }

    public int countOwned(int kind, int type, int owner) {
        int n = 0;
        Unit[] list = unitsByPlayer[owner];
        for (int i = 0; i < list.length; i++) {
            Unit u = list[i];
            if (u != null && u.kind == kind && !u.flags[0] && u.isAlive()
                    && (kind == 3 ? u.stats[4] : u.stats[12]) == type) {
                n++;
            }
        }
        return n;
    }

    /** The building covering the tile, else a living unit standing on it, else null. */
    public Unit findBuildingAt(int x, int y) {
        // A building covering the tile wins even if a unit on it comes earlier in entities; among
        // units, the first living one found is kept. Buildings are tested over their footprint,
        // tileX..stats[5] by tileY..stats[6].
        Unit found = null;
        for (int i = 0; i < entities.length; i++) {
            Unit u = entities[i];
            if (u == null || !u.isActor() || u.flags[0]) {
                continue;
            }
            if (u.kind == 3) {
                if (x >= u.tileX && y >= u.tileY && x <= u.stats[5] && y <= u.stats[6]) {
                    return u;
                }
            } else if (found == null && u.isAlive() && u.isAt(x, y)) {
                found = u;
            }
        }
        return found;
    }

    /** Range test in tiles between two actors; buildings count from their nearest footprint tile. */
    public boolean isReachable(Unit a, Unit b, int range) {
        return gap(a, b) <= range;
    }

    private int gap(Unit a, Unit b) {
        // Gap between two tile rectangles: 0 when they overlap and 1 when they are adjacent.
        // Worked: a unit at (3, 5) and a footprint (4, 4)-(5, 5) give dx = 1 and dy = 0, so the
        // gap is 1.
        int ax2 = a.kind == 3 ? a.stats[5] : a.tileX;
        int ay2 = a.kind == 3 ? a.stats[6] : a.tileY;
        int bx2 = b.kind == 3 ? b.stats[5] : b.tileX;
        int by2 = b.kind == 3 ? b.stats[6] : b.tileY;
        int dx = Math.max(0, Math.max(a.tileX - bx2, b.tileX - ax2));
        int dy = Math.max(0, Math.max(a.tileY - by2, b.tileY - ay2));
        return Math.max(dx, dy);
    }

    /**
     * approach false: the footprint tile nearest the attacker; true: the free tile next to the
     * footprint nearest the attacker, or {-1, -1}.
     */
    public int[] findAttackPoint(Unit attacker, Unit building, boolean approach) {
        // Ties keep the first tile found, scanning x then y. The attacker's own reserved tile
        // (stats[14], stats[15]) stays allowed, so it can keep its spot.
        int[] best = {-1, -1};
        int bestDist = Integer.MAX_VALUE;
        int m = approach ? 1 : 0;
        for (int x = building.tileX - m; x <= building.stats[5] + m; x++) {
            for (int y = building.tileY - m; y <= building.stats[6] + m; y++) {
                boolean inside = x >= building.tileX && y >= building.tileY && x <= building.stats[5] && y <= building.stats[6];
                if (approach && (inside || !isWalkable(x, y)
                        || hasCellBits(1, 0, x, y) && !(x == attacker.stats[14] && y == attacker.stats[15]))) {
                    continue;
                }
                int d = distance(attacker.tileX, attacker.tileY, x, y);
                if (d < bestDist) {
                    bestDist = d;
                    best = new int[]{x, y};
                }
            }
        }
        return best;
    }

    /**
     * Searches the rings around (x, y) out to range for a tile: mode 0 walkable, 1 walkable and
     * not reserved, 2 a resource tile of type extra[0], 3 a building spot for {owner, type}. A
     * direction moves the search centre 3 tiles that way.
     */
    public int[] findTileNear(int x, int y, int mode, int dir, int range, int[] extra) {
        // The centre is clamped onto the map after the shift, and the search never runs past the
        // map's longest side. Mode 2 reads extra[0] and mode 3 reads extra[1], so those modes need
        // extra; modes 0 and 1 accept null.
        if (dir >= 0 && dir < 8) {
            x += dirOffsets[dir * 2] * 3;
            y += dirOffsets[dir * 2 + 1] * 3;
        }
        x = Math.max(0, Math.min(mapWidth - 1, x));
        y = Math.max(0, Math.min(mapHeight - 1, y));
        int limit = Math.min(range, Math.max(mapWidth, mapHeight));
        // Rings grow outward, so the first match is at the smallest Chebyshev distance; within a
        // ring, lower dx and then lower dy wins.
        for (int ring = 0; ring <= limit; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dy = -ring; dy <= ring; dy++) {
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != ring) {
                        continue;
                    }
                    int tx = x + dx;
                    int ty = y + dy;
                    if (onMap(tx, ty) && tileMatches(tx, ty, mode, extra)) {
                        return new int[]{tx, ty};
                    }
                }
            }
        }
        return null;
    }

    private boolean tileMatches(int x, int y, int mode, int[] extra) {
        switch (mode) {
            case 0:
                return isWalkable(x, y);
            case 1:
                return isWalkable(x, y) && !hasCellBits(1, 0, x, y);
            case 2:
                // A resource tile counts only while something is left on it and a free tile lies
                // beside it, since workers cannot stand on resource tiles.
                return terrainAt(x, y) == resourceIds[extra[0]] && amounts[y * mapWidth + x] > 0 && hasFreeNeighbour(x, y);
            default:
                return canPlace(extra[1], x, y, 1);
        }
    }

    /** A worker can stand beside the tile: a walkable neighbour nobody has reserved. */
    private boolean hasFreeNeighbour(int x, int y) {
        for (int d = 0; d < 8; d++) {
            int nx = x + dirOffsets[d * 2];
            int ny = y + dirOffsets[d * 2 + 1];
            if (isWalkable(nx, ny) && !hasCellBits(1, 0, nx, ny)) {
                return true;
            }
        }
        return false;
    }

    /** The footprint and a margin of tiles around it are open ground with nobody standing there. */
    private boolean canPlace(int type, int x, int y, int margin) {
        // The footprint is one tile or 2 x 2, as footprintOf gives. Footprint tiles must be
        // walkable and unreserved; the margin ring only needs to have no building, so water, rock
        // or units there are allowed. place uses margin 0, and findTileNear's mode 3 uses 1, which
        // keeps a lane between buildings.
        byte[] fp = footprintOf(type);
        int w = fp.length == 3 ? 1 : 2;
        for (int tx = x - margin; tx < x + w + margin; tx++) {
            for (int ty = y - margin; ty < y + w + margin; ty++) {
                boolean inside = tx >= x && ty >= y && tx < x + w && ty < y + w;
                if (inside && (!isWalkable(tx, ty) || hasCellBits(1, 0, tx, ty))) {
                    return false;
                }
                if (!inside && onMap(tx, ty) && !isFreeTile(tx, ty)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the fine path of one leg into u.paths[0] (tile pairs, first step first) with a
     * breadth-first search in a window around both ends, and starts the walk.
     */
    public void setPath(Unit u, int fromX, int fromY, int toX, int toY) {
        // The search window is the rectangle spanned by both ends plus 4 tiles each way, clipped
        // to the map. A detour that needs more room is not found, and the unit heads for the
        // closest reachable tile instead.
        int x0 = Math.max(0, Math.min(fromX, toX) - 4);
        int y0 = Math.max(0, Math.min(fromY, toY) - 4);
        int x1 = Math.min(mapWidth - 1, Math.max(fromX, toX) + 4);
        int y1 = Math.min(mapHeight - 1, Math.max(fromY, toY) + 4);
        int w = x1 - x0 + 1;
        int h = y1 - y0 + 1;
        int[] prev = new int[w * h];
        // prev holds -2 for unvisited, -1 for the start, and otherwise the cell the tile was
        // reached from. open is a queue that cannot overflow, since each cell enters it at most
        // once.
        for (int i = 0; i < prev.length; i++) {
            prev[i] = -2;
        }
        int[] open = new int[w * h];
        int head = 0;
        int tail = 0;
        int start = (fromY - y0) * w + (fromX - x0);
        // -1 when the target is off the map; such a target can then only be approached.
        int goal = onMap(toX, toY) && toX >= x0 && toY >= y0 && toX <= x1 && toY <= y1 ? (toY - y0) * w + (toX - x0) : -1;
        int best = start;
        int bestDist = distance(fromX, fromY, toX, toY);
        // If the start lies outside the window, nothing is searched and the path is empty.
        if (start >= 0 && start < prev.length) {
            prev[start] = -1;
            open[tail++] = start;
        }
        while (head < tail) {
            int c = open[head++];
            if (c == goal) {
                best = c;
                break;
            }
            int cx = c % w + x0;
            int cy = c / w + y0;
            for (int d = 0; d < 8; d++) {
                int nx = cx + dirOffsets[d * 2];
                int ny = cy + dirOffsets[d * 2 + 1];
                if (nx < x0 || ny < y0 || nx > x1 || ny > y1) {
                    continue;
                }
                int n = (ny - y0) * w + (nx - x0);
                if (prev[n] != -2 || !isWalkable(nx, ny)) {
                    continue;
                }
                // no corner cutting past blocked tiles
                if (d % 2 == 1 && (!isWalkable(cx + dirOffsets[d * 2], cy) || !isWalkable(cx, cy + dirOffsets[d * 2 + 1]))) {
                    continue;
                }
                prev[n] = c;
                open[tail++] = n;
                // best tracks the explored tile nearest the target, which is used when the goal is
                // never reached.
                int nd = distance(nx, ny, toX, toY);
                if (nd < bestDist) {
                    bestDist = nd;
                    best = n;
                }
            }
        }
        int steps = 0;
        // Two walks back along prev: the first counts the steps and the second fills the path from
        // its end, so path[0..1] is the first step and the start itself is left out.
        for (int c = best; c != start && c >= 0; c = prev[c]) {
            steps++;
        }
        int[] path = new int[steps * 2];
        int i = steps;
        for (int c = best; c != start && c >= 0; c = prev[c]) {
            i--;
            path[i * 2] = c % w + x0;
            path[i * 2 + 1] = c / w + y0;
        }
        // Leaving the current tile ends gathering and releases the reservation before the new leg
        // begins.
        if (u.stats[23] != -1) {
            addCellBits(7168, 10, u.stats[23], u.stats[24], -1);
            u.stats[23] = -1;
        }
        if (u.stats[14] != -1) {
            setCellBits(1, 0, u.stats[14], u.stats[15], 0, false);
            u.stats[14] = -1;
            u.stats[15] = -1;
        }
        // Nothing to walk (already there, or no closer tile): this leg ends at once.
        if (steps == 0) {
            u.paths[0] = null;
            arrive(u);
            return;
        }
        u.paths[0] = path;
        // State 2 is walking; stats[10] is the index of the current step in paths[0].
        u.state = 2;
        u.stats[10] = 0;
        u.setWaypoint(path[0], path[1]);
        if (path.length == 2) {
            u.updateDirection();
        }
    }

    /** End of a leg: start the next leg, or stop. */
    private void arrive(Unit u) {
        // Three levels deep means leg after leg produced no steps, so the unit is stopped as idle
        // (state 1) instead of going deeper.
        if (arriveDepth > 2) {
            // a leg that cannot start again from here: stop instead of retrying
            u.paths[1] = null;
            u.state = 1;
            return;
        }
        arriveDepth++;
        try {
            nextLeg(u);
        } finally {
            arriveDepth--;
        }
    }

    private void nextLeg(Unit u) {
        int[] legs = u.paths[1];
        // paths[1] holds the legs as tile pairs and stats[11] is the current leg. Worked: with
        // three legs (length 6) and stats[11] at 1, 4 < 6 starts leg 2; at 2, 6 is not below 6, so
        // the orders end.
        if (legs != null && u.stats[11] * 2 + 2 < legs.length) {
            u.stats[11]++;
            setPath(u, u.tileX, u.tileY, legs[u.stats[11] * 2], legs[u.stats[11] * 2 + 1]);
            return;
        }
        u.paths[1] = null;
        u.clearOrders();
    }

    // ------------------------------------------------------------------------------------------------
    // Stocks, population and ages
    // ------------------------------------------------------------------------------------------------

    public boolean canAfford(int owner, short[] cost) {
        // Cost rows come from slotTable; their fourth entry (the build time) is not read here.
        for (int r = 0; r < 3; r++) {
            if (reserves[owner][r] < cost[r]) {
                return false;
            }
        }
        return true;
    }

    /** Deducts a cost vector (the callers check canAfford first). */
    public void spend(int owner, short[] cost) {
        for (int r = 0; r < 3; r++) {
            // Clamped at 0, so spending without canAfford never leaves a negative stock.
            reserves[owner][r] = Math.max(0, reserves[owner][r] - cost[r]);
        }
    }

    public void addResources(int owner, short[] amounts) {
        for (int r = 0; r < 3; r++) {
            // Not clamped, unlike spend and adjust.
            reserves[owner][r] += amounts[r];
        }
    }

    public void adjust(int owner, int resource, int amount) {
        reserves[owner][resource] = Math.max(0, reserves[owner][resource] + amount);
    }

    /** Changes the population cap. */
    public void addPopulationCap(int owner, int delta) {
        populationCap[owner] = Math.max(0, populationCap[owner] + delta);
    }

    /** Changes the population. */
    public void addPopulation(int owner, int delta) {
        population[owner] = Math.max(0, population[owner] + delta);
    }

    /** The resource an idle AI settler should gather: the one the player has least of. */
    public int scarcestResource(int owner) {
        // Ties keep the lower index, so equal stocks give food (0).
        int best = 0;
        for (int r = 1; r < 3; r++) {
            if (reserves[owner][r] < reserves[owner][best]) {
                best = r;
            }
        }
        return best;
    }

    public void incrementAge(int owner) {
        // Age 2 is the last; later calls change nothing.
        if (ageLevels[owner] >= 2) {
            return;
        }
        ageLevels[owner]++;
        // each age raises the attack level of every weapon class (Unit: +10% per level)
        for (int c = 0; c < attackTable[owner].length; c++) {
            if (attackTable[owner][c] < 3) {
                attackTable[owner][c]++;
            }
        }
        if (owner == 0) {
            showMessage(GameEngine.formatText(TEXT_AGE_REACHED, new String[]{GameEngine.getText(TEXT_AGE + ageLevels[0])}));
        }
    }

    public String getLabel(int owner, int buildingType) {
        // The owner is not used: every owner sees the same name.
        return GameEngine.getText(TEXT_BUILDING + buildingType);
    }

    // ------------------------------------------------------------------------------------------------
    // Groups and orders
    // ------------------------------------------------------------------------------------------------

    public void addToGroup(Unit u) {
        // stats[13] goes back to 0 when a unit joins; select sets it to 1 for orders given to
        // groups of more than 15.
        Vector group = groups[u.stats[0]];
        if (!group.contains(u)) {
            u.stats[13] = 0;
            group.addElement(u);
        }
    }

    public boolean isInGroup(Unit u) {
        return groups[u.stats[0]].contains(u);
    }

    public int groupIndexOf(Unit u) {
        return groups[u.stats[0]].indexOf(u);
    }

    /** Makes the units the owner's group. */
    public void assign(Vector units) {
        // The group replaced belongs to the first unit's owner, and every unit joins that group
        // whatever its own owner is.
        if (units.size() == 0) {
            return;
        }
        Vector group = groups[((Unit) units.elementAt(0)).stats[0]];
        group.removeAllElements();
        for (int i = 0; i < units.size(); i++) {
            group.addElement(units.elementAt(i));
        }
    }

    /** Sends the owner's group to the owner's target. */
    public void sendGroup(int owner) {
        int[] target = groupTargets[owner];
        if (target[0] == -1) {
            return;
        }
        if (aiControllers[owner] != null) {
            // marching: no new attack until a squad member engages (Unit resets it to 0)
            aiControllers[owner].busy = 2;
        }
        Vector group = groups[owner];
        for (int i = 0; i < group.size(); i++) {
            Unit u = (Unit) group.elementAt(i);
            // Dead and flagged members are skipped but stay in the group.
            if (u.isAlive() && !u.flags[0]) {
                u.orderMove(target[0], target[1], false);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Selection, cursor and messages
    // ------------------------------------------------------------------------------------------------

    public void clearSelection() {
        selectedUnit = null;
        groups[0].removeAllElements();
        moveMode = false;
    }

    public void refreshSelection() {
        // Drops dead or flagged units from the selection and from player 0's group, scanning
        // backwards so that a removal does not skip the next element.
        if (selectedUnit != null && (selectedUnit.flags[0] || !selectedUnit.isAlive())) {
            selectedUnit = null;
        }
        Vector group = groups[0];
        for (int i = group.size() - 1; i >= 0; i--) {
            Unit u = (Unit) group.elementAt(i);
            if (u.flags[0] || !u.isAlive()) {
                group.removeElementAt(i);
            }
        }
    }

    public void resetSelection() {
        clearSelection();
    }

    public void resetCursor() {
        selectionMode = 0;
        refreshCursorInfo();
    }

    public void setSelectionMode(int mode, int time) {
        selectionMode = mode;
        selectionTimer = time;
    }

    public void setMoveMode(boolean on) {
        moveMode = on;
    }

    /** Unit's call when an awaited event came (tutorial: town centre, production queue done). */
    public void cancelMove() {
        moveMode = false;
        awaitingTarget = false;
        if (inTutorial) {
            advanceTutorial();
        }
    }

    /** The next tutorial step, with its popup; the last step ends the tutorial. */
    private void advanceTutorial() {
        // Worked: the first mission opens with text 192. Selecting a settler gives step 1 and text
        // 193, placing a house gives step 2 and text 194, and the finished settler gives step 3
        // and text 195, which also ends the tutorial. No popup appears once the level is over or
        // player 0 is out.
        tutorialStep++;
        if (tutorialStep >= 3) {
            inTutorial = false;
        }
        if (!levelOver && ownerAlive[0]) {
            pendingPopup = new int[]{0, TEXT_TUTORIAL, TEXT_TUTORIAL_STEP + Math.min(3, tutorialStep)};
            showMenu();
        }
    }

    /** Info text for the selected building. */
    public void refreshInfoText() {
        Unit u = selectedUnit;
        if (u == null) {
            infoText = null;
            return;
        }
        infoText = describe(u);
    }

    /** Info text for what is under the cursor. */
    public void refreshCursorInfo() {
        // An entity under the cursor is described when it is allied, stands on a visible tile, or
        // the map is revealed. Otherwise an explored resource tile shows its name and amount;
        // otherwise the selected unit is described, if there is one.
        Unit u = findBuildingAt(cursor.tileX, cursor.tileY);
        if (u != null && (u.isAllied(0) || hasCellBits(508, 2, cursor.tileX, cursor.tileY) || GameEngine.mapReveal)) {
            infoText = describe(u);
        } else {
            int code = terrainAt(cursor.tileX, cursor.tileY);
            int r = GameEngine.indexOfByte(resourceIds, code);
            infoText = r >= 0 && hasCellBits(2, 1, cursor.tileX, cursor.tileY)
                    ? GameEngine.getText(TEXT_RESOURCE + r) + " " + amounts[cursor.tileY * mapWidth + cursor.tileX]
                    : selectedUnit != null && !selectedUnit.flags[0] ? describe(selectedUnit) : null;
        }
    }

    private String describe(Unit u) {
        // The name, then the health clamped at 0, then the maximum.
        String name = u.kind == 3 ? GameEngine.getText(TEXT_BUILDING + u.stats[4]) : GameEngine.getText(TEXT_UNIT + u.stats[12]);
        String text = name + " " + Math.max(0, u.values[0]) + "/" + u.getMaxHealth();
        if (u.kind == 3 && u.isOwnedBy(0) && u.paths[0] != null && u.paths[0].length > 0) {
            // For the player's buildings, paths[0] is the production queue as {slot, count} pairs.
            // Worked: {8, 2, 9, 1} gives 3 queued.
            int queued = 0;
            for (int i = 1; i < u.paths[0].length; i += 2) {
                queued += u.paths[0][i];
            }
            String queue = GameEngine.formatText(TEXT_QUEUE, new String[]{"" + queued});
            // the queue goes on a second line when one line is wider than the screen
            text += (GameEngine.stringWidth2(GameEngine.fontIndex, text + " " + queue) > SCREEN_W - 4 ? "\n" : " ") + queue;
        }
        return text;
    }

    public void refreshLayout() {
        refreshSelection();
        viewDirty = true;
    }

    public void showMessage(String text) {
        message = text;
        messageTimer = 60;
    }

    public void showUnitMessage(String text, Unit u) {
        showMessage(text);
        alertTile = new int[]{u.tileX, u.tileY};
    }

    public void showFloatingText(String text, int x, int y) {
        // x and y are tiles; paint turns them into a screen position every frame, and the 40-tick
        // timer lifts the text by up to 20 pixels.
        floatTexts.addElement(new Object[]{text, new int[]{x, y, 40}});
    }

    public boolean isOnScreenRect(int x, int y, int w, int h) {
        // True when the rectangle overlaps the map viewport above the HUD.
        return x < SCREEN_W && y < SCREEN_H - GameEngine.ageBarHeight && x + w > 0 && y + h > 0;
    }

    // ------------------------------------------------------------------------------------------------
    // Engine entry points
    // ------------------------------------------------------------------------------------------------

    /**
     * Play (re)starts: presents the pending popups, if any, as one chain (each opens the next; the
     * last closes with action 1, or asks about the advisor with action 4). The world stays paused
     * while a popup is up.
     */
    public void showMenu() {
        // pendingPopup is not cleared here, so a later call shows the same chain again unless
        // something replaces it.
        GameEngine.resetInput();
        viewDirty = true;
        paused = pendingPopup != null;
        if (pendingPopup == null) {
            return;
        }
        Menu next = null;
        // Built from the last triple to the first, so each popup can link the one built before it
        // as its next. Worked for objective, tutorial, advisor: the advisor popup gets action 4,
        // the tutorial popup links it with -1, and the objective popup, shown first, links the
        // tutorial.
        for (int i = pendingPopup.length - 3; i >= 0; i -= 3) {
            String body = pendingPopup[i + 2] == TEXT_MISSION_BODY
                    ? GameEngine.formatText(TEXT_MISSION_BODY, new String[]{"" + (mission + 1)})
                    : GameEngine.getText(pendingPopup[i + 2]);
            // An empty body becomes a single space.
            if (body == null || body.length() == 0) {
                body = " ";
            }
            Menu popup = GameEngine.createMenu(GameEngine.getText(pendingPopup[i + 1]), body, null, next);
            popup.action = next != null ? -1 : pendingPopup[i] == 1 ? 4 : 1;
            next = popup;
        }
        GameEngine.showMenu(next, true, false);
    }

    /** In-game menu item 30: show the objective again; closing it resumes play. */
    public void showObjective() {
        // Replaces any earlier chain with the objective alone.
        pendingPopup = new int[]{0, TEXT_OBJECTIVE, mission >= 0 ? TEXT_MISSION_BODY : TEXT_SKIRMISH_BODY};
        showMenu();
    }

    public void refreshView(boolean full) {
        // full is not used: every call recentres the view and redraws the whole terrain cache.
        updateCamera();
        cacheValid = false;
        viewDirty = true;
    }

    public void markDirty() {
        viewDirty = true;
    }

    public void handleFadeEvent(int event) {
        // Only fade event 5 is handled; it ends the level.
        if (event == 5) {
            endLevel();
        }
    }

    /**
     * Presents the result with the score. A won campaign mission unlocks the next one (the last
     * also marks the campaign done at this difficulty); then action 0 plays the next mission,
     * action 5 leaves to the main menu (skirmish, end of the campaign) and action 2 after a loss
     * offers Restart or Quit.
     */
    public void endLevel() {
        levelOver = true;
        paused = true;
        placeType = 0;
        panelSlots = null;
        boolean campaign = GameEngine.gameMode == 0 && mission >= 0;
        boolean last = campaign && mission == missions.length - 1;
        if (missionComplete && campaign) {
            // Clamped, so winning the last mission leaves the unlock at the last index.
            int next = Math.min(missions.length - 1, mission + 1);
            if (GameEngine.unlockedMission < next) {
                GameEngine.unlockedMission = next;
            }
            if (last && GameEngine.unlockFlags != null && GameEngine.difficulty < GameEngine.unlockFlags.length) {
                GameEngine.unlockFlags[GameEngine.difficulty] = true;
            }
            GameEngine.saveRecord(0);
        }
        String[] score = new String[6];
        for (int i = 0; i < 6; i++) {
            score[i] = "" + scoreCounters[i];
        }
        String body = GameEngine.getText(missionComplete ? (last ? TEXT_CAMPAIGN_DONE : TEXT_WON_BODY) : TEXT_LOST_BODY)
                + "\n\n" + GameEngine.formatText(TEXT_SCORE, score);
        Menu result = GameEngine.createMenu(GameEngine.getText(missionComplete ? TEXT_VICTORY : TEXT_DEFEAT), body, null, null);
        // Worked: a loss gives 2, a won mission other than the last gives 0, and a won skirmish or
        // last mission gives 5.
        result.action = !missionComplete ? 2 : campaign && !last ? 0 : 5;
        GameEngine.showMenu(result, true, false);
    }

    /** {mission or map number, minutes, seconds} of play. */
    public int[] getSaveInfo() {
        // Worked: 25,000 frames are 1250 seconds, giving 20 minutes and 50 seconds; minutes wrap
        // at 100. A skirmish reports its map style in the first place.
        int seconds = frames / 20;
        return new int[]{mission >= 0 ? mission + 1 : mapStyle, seconds / 60 % 100, seconds % 60};
    }

    // ------------------------------------------------------------------------------------------------
    // Save and load
    // ------------------------------------------------------------------------------------------------

    /**
     * Sets savedState to everything needed to continue: the game's choice, the map, the stocks,
     * ages and upgrades, score, timers and popups, every unit and building, the computer players'
     * groups and planners. Population, caps and sight are derived again when loading. A state
     * over 32767 bytes (the engine's record limit) is not saved: savedState is then empty.
     */
    public void save() {
        // Every field goes out in a fixed order that restore reads back in the same order, so
        // adding or moving a field means changing both methods.
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeByte(GameEngine.gameMode);
            dos.writeByte(GameEngine.scenario);
            dos.writeByte(GameEngine.difficulty);
            dos.writeByte(GameEngine.mapStyle);
            dos.writeByte(GameEngine.mapSize);
            GameEngine.writeByteArray(GameEngine.playerTeams, dos);
            dos.writeByte(mission);
            dos.writeByte(mapStyle);
            dos.writeInt(mapSeed);
            // Sizes and the cursor are single bytes, and restore reads them unsigned, so values up
            // to 255 survive.
            dos.writeByte(mapWidth);
            dos.writeByte(mapHeight);
            dos.writeInt(frames);
            dos.writeShort(Unit.idCounter);
            // The terrain goes first because the amounts after it are written only for resource
            // tiles, and restore can tell which tiles those are only from the terrain it has just
            // read.
            GameEngine.writeByteArray(terrain, dos);
            // resource amounts of the resource tiles only, and the explored bits packed by eight
            for (int i = 0; i < terrain.length; i++) {
                if (isResource(terrain[i])) {
                    dos.writeByte(amounts[i]);
                }
            }
            // Worked: tile 10 is bit 2 of byte 1.
            byte[] explored = new byte[(cells.length + 7) / 8];
            for (int i = 0; i < cells.length; i++) {
                if ((cells[i] & 2) != 0) {
                    explored[i / 8] |= 1 << (i % 8);
                }
            }
            GameEngine.writeByteArray(explored, dos);
            for (int p = 0; p < players; p++) {
                for (int r = 0; r < 3; r++) {
                    dos.writeInt(reserves[p][r]);
                }
                dos.writeByte(ageLevels[p]);
                GameEngine.writeByteArray(attackTable[p], dos);
            }
            for (int i = 0; i < 6; i++) {
                dos.writeShort(scoreCounters[i]);
            }
            dos.writeShort(warnCooldown);
            dos.writeShort(scrollTimer);
            dos.writeShort(hintTimer);
            dos.writeShort(selectionTimer);
            dos.writeByte(selectionMode);
            GameEngine.writeIntArray(pendingPopup, dos);
            dos.writeBoolean(inTutorial);
            dos.writeByte(tutorialStep);
            dos.writeBoolean(awaitingTarget);
            dos.writeByte(cursor.tileX);
            dos.writeByte(cursor.tileY);
            // The count comes first so restore knows how many length-prefixed records follow; both
            // passes must use the same isSaved test.
            int count = 0;
            for (int i = 0; i < entities.length; i++) {
                if (isSaved(entities[i])) {
                    count++;
                }
            }
            dos.writeShort(count);
            for (int i = 0; i < entities.length; i++) {
                if (isSaved(entities[i])) {
                    byte[] data = entities[i].toBytes();
                    dos.writeShort(data.length);
                    dos.write(data);
                }
            }
            for (int p = 0; p < players; p++) {
                // Group members are stored by serial and found again among the loaded units.
                dos.writeShort(groupTargets[p][0]);
                dos.writeShort(groupTargets[p][1]);
                Vector group = groups[p];
                dos.writeShort(group.size());
                for (int i = 0; i < group.size(); i++) {
                    dos.writeShort(((Unit) group.elementAt(i)).serial);
                }
            }
            for (int p = 1; p < players; p++) {
                dos.writeBoolean(aiControllers[p] != null);
                if (aiControllers[p] != null) {
                    aiControllers[p].write(dos);
                }
            }
            dos.flush();
            savedState = os.toByteArray();
            if (savedState.length > 32767) {
                savedState = new byte[0];
                showMessage(GameEngine.getText(TEXT_SAVE_TOO_LARGE));
            }
        } catch (Exception e) {
            // Any write failure also leaves an empty state, which the constructor's restore
            // rejects.
            savedState = new byte[0];
        }
    }

    /** Units and buildings that are alive are saved; effects, markers and the dying are not. */
    private static boolean isSaved(Unit u) {
        return u != null && u.isActor() && !u.flags[0] && u.isAlive() && u.state != 4;
    }

    /**
     * Rebuilds a world from save's bytes. Only the explored bit of each tile is stored, so the
     * sight counters, footprints, reservations, worker counts and population are rebuilt by
     * re-adding every unit and building. Any failure returns false, and the constructor then
     * starts a new game.
     */
    private boolean restore(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            GameEngine.gameMode = dis.readByte();
            GameEngine.scenario = dis.readByte();
            GameEngine.difficulty = dis.readByte();
            GameEngine.mapStyle = dis.readByte();
            GameEngine.mapSize = dis.readUnsignedByte();
            GameEngine.playerTeams = GameEngine.readByteArrayShort(dis);
            GameEngine.playerCount = GameEngine.playerTeams.length;
            mission = dis.readByte();
            mapStyle = dis.readByte();
            mapSeed = dis.readInt();
            int w = dis.readUnsignedByte();
            int h = dis.readUnsignedByte();
            frames = dis.readInt();
            // The serial counter is set only after every unit has been read, so it continues from
            // the saved value whatever reading did to it.
            int serials = dis.readShort();
            // setupPlayers runs before anything indexed by owner is filled, and it empties the
            // lists that addUnit fills again below.
            setupPlayers(GameEngine.playerCount);
            mapWidth = w;
            mapHeight = h;
            terrain = GameEngine.readByteArrayShort(dis);
            // Tiles that are not resources keep 0; the reads follow the same terrain scan as save.
            amounts = new byte[w * h];
            for (int i = 0; i < terrain.length; i++) {
                if (isResource(terrain[i])) {
                    amounts[i] = dis.readByte();
                }
            }
            byte[] explored = GameEngine.readByteArrayShort(dis);
            cells = new int[w * h];
            // Only the explored bit is restored; the visible counts come back as units are added.
            for (int i = 0; i < cells.length; i++) {
                if ((explored[i / 8] & (1 << (i % 8))) != 0) {
                    cells[i] = 2;
                }
            }
            for (int p = 0; p < players; p++) {
                for (int r = 0; r < 3; r++) {
                    reserves[p][r] = dis.readInt();
                }
                ageLevels[p] = dis.readByte();
                attackTable[p] = GameEngine.readByteArrayShort(dis);
            }
            for (int i = 0; i < 6; i++) {
                scoreCounters[i] = dis.readShort();
            }
            warnCooldown = dis.readShort();
            scrollTimer = dis.readShort();
            hintTimer = dis.readShort();
            selectionTimer = dis.readShort();
            selectionMode = dis.readByte();
            pendingPopup = GameEngine.readIntArrayNullable(dis);
            // the tutorial is set after the buildings are re-applied: a town centre moves it on
            boolean tutorial = dis.readBoolean();
            int step = dis.readByte();
            boolean awaiting = dis.readBoolean();
            int cursorX = dis.readUnsignedByte();
            int cursorY = dis.readUnsignedByte();
            // Planners exist before the units are added, so addUnit hands each computer unit to
            // its planner.
            for (int p = 1; p < players; p++) {
                aiControllers[p] = new AiPlanner(this, p);
            }
            cursor = new Unit(6);
            targetMarker = new Unit(6);
            targetMarker.setAnimation(ANIM_MARKER, 0);
            int count = dis.readShort();
            Unit[] loaded = new Unit[count];
            // Each record is read from its own length-prefixed buffer, so a unit that reads fewer
            // bytes cannot shift the records after it.
            for (int i = 0; i < count; i++) {
                byte[] bytes = new byte[dis.readShort()];
                dis.readFully(bytes);
                loaded[i] = Unit.readUnit(new DataInputStream(new ByteArrayInputStream(bytes)));
            }
            Unit.idCounter = serials;
            for (int i = 0; i < count; i++) {
                Unit u = loaded[i];
                if (u == null) {
                    continue;
                }
                // re-link saved references by serial
                for (int k = 0; u.linked != null && k < u.linked.length; k++) {
                    // readUnit leaves objects whose serial names the saved link. Each is swapped
                    // for the loaded unit with that serial, or for null when no such unit was
                    // saved.
                    if (u.linked[k] != null) {
                        u.linked[k] = bySerial(loaded, u.linked[k].serial);
                    }
                }
                addUnit(u);
                int owner = u.stats[0];
                if (u.kind == 3) {
                    // A building not in state 0 had been completed, so finishBuild runs again for
                    // it. restoring is set only around these two calls and cleared straight after.
                    restoring = true;
                    u.showAt(u.tileX, u.tileY);
                    if (u.state != 0) {
                        u.finishBuild(false);
                    }
                    restoring = false;
                } else {
                    // Each unit counts as one population, and its reserved tile and gather tile
                    // are marked again.
                    addPopulation(owner, 1);
                    if (u.stats[14] != -1) {
                        setCellBits(1, 0, u.stats[14], u.stats[15], 1, false);
                    }
                    if (u.stats[23] != -1) {
                        addCellBits(7168, 10, u.stats[23], u.stats[24], 1);
                    }
                }
                if (u.paths != null && u.kind == 3 && u.paths[0] != null) {
                    // Units waiting in a production queue also count toward population. Worked: a
                    // queue {9, 2, 16, 1} adds 2 for the units and nothing for the age advance.
                    for (int q = 0; q < u.paths[0].length; q += 2) {
                        if (statKinds[u.paths[0][q]] == 0) {
                            addPopulation(owner, u.paths[0][q + 1]);
                        }
                    }
                }
            }
            for (int p = 0; p < players; p++) {
                groupTargets[p][0] = dis.readShort();
                groupTargets[p][1] = dis.readShort();
                int n = dis.readShort();
                for (int i = 0; i < n; i++) {
                    Unit u = bySerial(loaded, dis.readShort());
                    if (u != null) {
                        groups[p].addElement(u);
                    }
                }
            }
            for (int p = 1; p < players; p++) {
                if (dis.readBoolean()) {
                    // Planners are re-linked against entities once all units are in place.
                    aiControllers[p].read(dis);
                    aiControllers[p].relink(entities);
                }
            }
            inTutorial = tutorial;
            tutorialStep = step;
            awaitingTarget = awaiting;
            // Clamped into the map in case the saved cursor lies outside it.
            cursor.setTile(Math.min(w - 1, cursorX), Math.min(h - 1, cursorY));
            if (GameEngine.musicOn) {
                GameEngine.playMusic(1 + (mission < 0 ? mapStyle % 3 : mission % 3));
            }
            return true;
        } catch (Exception e) {
            // A failure can come in the middle of a building's restore, so the flag is cleared
            // here.
            restoring = false;
            return false;
        }
    }

    private static Unit bySerial(Unit[] list, int serial) {
        // Linear search; null when no unit has the serial.
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && list[i].serial == serial) {
                return list[i];
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------------
    // Tick
    // ------------------------------------------------------------------------------------------------

    public void updateFrame() {
        // the engine ticks the world only while it plays, so no menu stands in front of it
        paused = false;
        // the tick that builds the world runs on behind the loading screen: wait for play
        if (levelOver || GameEngine.screenState != 0) {
            return;
        }
        // Each tick runs input, then the computer players, then every entity, then the timers;
        // frames counts only the ticks that get this far.
        frames++;
        handleInput();
        for (int p = 1; p < players; p++) {
            if (aiControllers[p] != null) {
                // A planner without a target row loses its busy mark, so it may start something
                // new this tick.
                if (aiControllers[p].targetRow == -1) {
                    aiControllers[p].busy = 0;
                }
                aiControllers[p].step();
            }
        }
        // The field is read on every pass. Units added during the tick into later slots, or into a
        // grown array, are ticked now; those that take an earlier free slot wait for the next
        // tick.
        for (int i = 0; i < entities.length; i++) {
            Unit u = entities[i];
            if (u != null) {
                updateEntity(u);
            }
        }
        if (warnCooldown > 0) {
            warnCooldown--;
        }
        if (scrollTimer > 0) {
            scrollTimer--;
        }
        // Messages last 60 ticks, three seconds at 20 per second.
        if (messageTimer > 0 && --messageTimer == 0) {
            message = null;
        }
        if (selectionTimer > 0 && --selectionTimer == 0) {
            selectionMode = 0;
        }
        // Scanned backwards so that a removal does not skip the next text.
        for (int i = floatTexts.size() - 1; i >= 0; i--) {
            int[] pos = (int[]) ((Object[]) floatTexts.elementAt(i))[1];
            if (--pos[2] <= 0) {
                floatTexts.removeElementAt(i);
            }
        }
        // Every 8 ticks, so the health and amounts shown under the cursor stay current.
        if ((frames & 7) == 0) {
            refreshCursorInfo();
        }
        // Worked: after a try with no hint, the next try comes 20 ticks later; after a hint, 600
        // ticks (30 seconds). A message already on screen is never replaced by a hint.
        if (GameEngine.AI_HELP && !paused && --hintTimer <= 0) {
            hintTimer = 20;
            if (message == null && giveHint()) {
                hintTimer = 600;
            }
        }
        // The end check runs every 16 ticks.
        if ((frames & 15) == 0 && !paused) {
            checkEnd();
        }
    }

    /** Won when no enemy town centre stands (ownerAlive, kept by Unit), lost when the player's falls. */
    private void checkEnd() {
        // Players on player 0's team never count as enemies, so allies need not be beaten.
        boolean enemies = false;
        for (int p = 1; p < players; p++) {
            if (GameEngine.playerTeams[p] != GameEngine.playerTeams[0] && ownerAlive[p]) {
                enemies = true;
            }
        }
        if (!ownerAlive[0] || !enemies) {
            // Losing wins over winning: with no enemy left but player 0 out, the result is a
            // defeat.
            missionComplete = ownerAlive[0];
            endLevel();
        }
    }

    /** The advisor's hint on the message line, if one fits now: full population, idle settlers, the next age. */
    private boolean giveHint() {
        if (inTutorial) {
            return false;
        }
        // Worked: population 10 with a cap of 10 asks for houses; a cap of 0 gives no hint.
        if (population[0] >= populationCap[0] && populationCap[0] > 0) {
            showMessage(GameEngine.getText(TEXT_HINT_HOUSES));
            return true;
        }
        Unit[] list = ownerUnits[0];
        for (int i = 0; i < list.length; i++) {
            Unit u = list[i];
            // An idle settler (state 1) standing by a foundation counts as building it and is not
            // reported.
            if (u != null && u.isTypeOf(0) && u.isAlive() && !u.flags[0] && u.state == 1 && !nearFoundation(u)) {
                showUnitMessage(GameEngine.getText(TEXT_HINT_IDLE), u);
                return true;
            }
        }
        // Worked: at age 0 the slot is 16 (the first advance) and at age 1 it is 17. The hint also
        // needs a town centre, the cost, and no advance already queued.
        int slot = 16 + ageLevels[0];
        Unit centre = findOwned(3, 1, 0);
        if (ageLevels[0] < 2 && centre != null && canAfford(0, slotTable[slot])
                && (centre.paths[0] == null || !queueHasSlot(centre.paths[0], slot))) {
            showMessage(GameEngine.formatText(TEXT_HINT_AGE, new String[]{GameEngine.getText(TEXT_AGE + ageLevels[0] + 1)}));
            return true;
        }
        return false;
    }

    /** A settler standing by one of its owner's foundations is building it. */
    private boolean nearFoundation(Unit s) {
        // Only foundations (state 0) of the settler's own owner within one tile count.
        Unit[] list = unitsByPlayer[s.stats[0]];
        for (int i = 0; i < list.length; i++) {
            Unit b = list[i];
            if (b != null && b.kind == 3 && b.state == 0 && !b.flags[0] && gap(s, b) <= 1) {
                return true;
            }
        }
        return false;
    }

    private void updateEntity(Unit u) {
        // Kind 5 moves by its velocity every tick. When values[2] is non-zero, values[1] is added
        // to the height values[0] and values[2] to values[1], and the entity goes once its height
        // reaches 0.
        u.updateAnimation();
        if (u.kind == 5) {
            u.moveY(u.velY);
            u.moveX(u.velX);
            if (u.values[2] != 0) {
                u.values[0] += u.values[1];
                u.values[1] += u.values[2];
                if (u.values[0] <= 0) {
                    removeUnit(u);
                    return;
                }
            }
            // A removed entity of this kind still finishes its animation before leaving the list.
            if (u.removed && !u.animRunning) {
                removeUnit(u);
            }
            return;
        }
        if (u.kind == 6) {
            if (!u.animRunning) {
                removeUnit(u);
            }
            return;
        }
        if (!u.isActor() || u.flags[0]) {
            return;
        }
        // stats[1] and stats[2] count down once per tick; paint shows a health bar while stats[1]
        // is above 0.
        if (u.stats[1] > 0) {
            u.stats[1]--;
        }
        if (u.stats[2] > 0) {
            u.stats[2]--;
        }
        if (u.kind == 3) {
            updateBuilding(u);
            return;
        }
        // State 4 is dying: die runs once the death animation has ended.
        if (u.state == 4) {
            if (!u.animRunning) {
                u.die();
            }
            return;
        }
        if (u.state == 2) {
            walk(u);
        } else if (u.state == 3) {
            engage(u);
        } else if (u.stats[3] > 0) {
            u.stats[3]--;
        } else {
            // Worked: an idle unit acts on its own every 21 ticks, 20 ticks of countdown plus the
            // tick that acts; flags[3] suppresses that.
            u.stats[3] = 20;
            if (!u.flags[3]) {
                // a settler of player 0 whose resource ran out says so
                u.autoAct(true);
            }
        }
    }

    /** A unit at its target: fight it, or gather the resource tile it stands by. */
    private void engage(Unit u) {
        // Without a linked target, the unit gathers at stats[16], stats[17] when it has a resource
        // type (stats[19]) and the tile still holds a resource. Otherwise it becomes idle and acts
        // again on the next tick.
        Unit target = u.linked[0];
        if (target == null) {
            int x = u.stats[16];
            int y = u.stats[17];
            if (u.stats[19] != -1 && x != -1 && isResource(terrainAt(x, y))) {
                gather(u, x, y);
            } else {
                u.clearTarget();
                u.state = 1;
                u.stats[3] = 0;
            }
            return;
        }
        // stats[25] delays a pending hit; the strike lands (attackTarget with 1) when it counts
        // down to 0.
        if (u.stats[25] > 0) {
            if (--u.stats[25] == 0) {
                u.attackTarget(target, 1);
            }
            return;
        }
        // values[3] is the cooldown between attacks.
        if (u.values[3] > 0) {
            u.values[3]--;
            return;
        }
        if (target.flags[0] || !target.isAlive()) {
            u.clearTarget();
            u.clearOrders();
            return;
        }
        // Out of range, the unit moves toward the target instead and attacks once it is back in
        // range.
        if (!isReachable(u, target, attackRange[u.stats[12]])) {
            u.attackOrMove(target.tileX, target.tileY, target);
            return;
        }
        u.stats[18] = (byte) facingTo(u.tileX, u.tileY, target.tileX, target.tileY);
        u.attackTarget(target, 0);
    }

    /** One work cycle on a resource tile: one unit of the resource to the owner. */
    private void gather(Unit u, int x, int y) {
        // Moving to another tile moves the worker count with it and starts a full action delay
        // before the first unit is gathered.
        if (u.stats[23] != x || u.stats[24] != y) {
            if (u.stats[23] != -1) {
                addCellBits(7168, 10, u.stats[23], u.stats[24], -1);
            }
            u.stats[23] = (byte) x;
            u.stats[24] = (byte) y;
            addCellBits(7168, 10, x, y, 1);
            u.values[3] = u.getActionDelay();
        }
        if (u.values[3] > 0) {
            u.values[3]--;
            return;
        }
        u.values[3] = u.getActionDelay();
        int owner = u.stats[0];
        int res = u.stats[19];
        // A computer player's yield goes through its planner's releaseSlot; the human's goes
        // straight into reserves.
        if (aiControllers[owner] != null) {
            aiControllers[owner].releaseSlot(res, 0);
        } else {
            adjust(owner, res, 1);
        }
        int i = y * mapWidth + x;
        // Worked: a tile of 100 gives 100 work cycles, then turns to dirt, and the worker goes
        // idle.
        if (--amounts[i] <= 0) {
            amounts[i] = 0;
            setTerrain(x, y, T_DIRT);
            addCellBits(7168, 10, x, y, -1);
            u.stats[23] = -1;
            u.clearTarget();
            u.state = 1;
            u.stats[3] = 0;
        }
    }

    private void updateBuilding(Unit b) {
        // Foundations only grow; finished buildings may act and produce.
        int type = b.stats[4];
        if (b.state == 0) {
            construct(b);
            return;
        }
        // Only types with base damage (outposts and fortresses) act on their own, every 21 ticks.
        if (baseDamage[type] > 0) {
            if (b.stats[3] > 0) {
                b.stats[3]--;
            } else {
                b.stats[3] = 20;
                b.autoAct(false);
            }
        }
        if (b.paths != null && b.paths[0] != null && b.paths[0].length > 0) {
            produce(b);
        }
    }

    /** A foundation rises by itself over its build time, twice as fast with a settler beside it. */
    private void construct(Unit b) {
        int owner = b.stats[0];
        int max = b.getMaxHealth();
        // Worked: a house (150 health, 150 ticks) grows 1 a tick and needs 150 ticks alone, about
        // 75 with a settler. A fortress (800 health, 400 ticks) grows 2 a tick, doubled to 4. The
        // build time comes from slot type - 1.
        int step = Math.max(1, max / Math.max(1, slotTable[b.stats[4] - 1][3]));
        Unit[] list = ownerUnits[owner];
        for (int i = 0; i < list.length; i++) {
            Unit s = list[i];
            // Only a settler that is not walking (state 2) and stands within one tile of the
            // footprint doubles the rate.
            if (s != null && s.isTypeOf(0) && s.isAlive() && s.state != 2 && gap(s, b) <= 1) {
                step *= 2;
                break;
            }
        }
        b.values[0] += step;
        if (b.values[0] >= max) {
            b.values[0] = max;
            b.finishBuild(true);
            if (b == selectedUnit) {
                refreshInfoText();
            }
        }
    }

    /** Advances the head of a production queue; a finished item spawns a unit or raises the age. */
    private void produce(Unit b) {
        // The head of paths[0] is the slot, and values[4] is its progress in ticks.
        int slot = b.paths[0][0];
        int owner = b.stats[0];
        if (b.state == 1) {
            b.state = 2;
        }
        // Worked: a settler (slot 8) finishes on the 100th tick.
        if (++b.values[4] < slotTable[slot][3]) {
            return;
        }
        if (statKinds[slot] == 0) {
            // The unit appears on the nearest free tile within 10 of stats[7], stats[8]. With
            // none, progress steps back one tick, so the item is retried on the next tick.
            int[] spot = findTileNear(b.stats[7], b.stats[8], 1, -1, 10, null);
            if (spot == null) {
                b.values[4]--;
                return;
            }
            Unit u = Unit.createUnit(slot - 8, owner, spot[0], spot[1]);
            addUnit(u);
            u.clearOrders();
            if (owner == 0) {
                scoreCounters[0]++;
                showMessage(GameEngine.formatText(TEXT_UNIT_TRAINED, new String[]{GameEngine.getText(TEXT_UNIT + slot - 8)}));
            }
        } else if (statKinds[slot] == 2 && ageLevels[owner] < slot - 15) {
            // slot - 15 is the age the advance reaches (16 gives 1, 17 gives 2), so an advance
            // that is no longer above the current age does nothing.
            incrementAge(owner);
        }
        // Progress resets and one item leaves the queue.
        b.values[4] = 0;
        b.decrementQueue(0, 1);
        if (awaitingTarget && owner == 0 && b != selectedUnit && b.paths[0].length == 0) {
            // the awaited queue finished while another unit was selected
            cancelMove();
        }
        if (b == selectedUnit) {
            refreshInfoText();
        }
    }

    /** Moves a walking unit one tick along its fine path. */
    private void walk(Unit u) {
        // Moves toward the current step's tile in 8-bit fixed point. At the last step of the last
        // leg, the unit's own offset (stats[22] for x, stats[21] for y) is added to the target.
        int[] path = u.paths[0];
        if (path == null) {
            arrive(u);
            return;
        }
        int step = u.stats[10];
        int tx = path[step * 2];
        int ty = path[step * 2 + 1];
        int targetX = tx * 48 << 8;
        int targetY = ty * 48 << 8;
        boolean last = step == path.length / 2 - 1;
        if (last && u.paths[1] != null && u.stats[11] * 2 + 2 >= u.paths[1].length) {
            targetY += u.stats[21] << 8;
            targetX += u.stats[22] << 8;
        }
        int oldX = u.tileX;
        int oldY = u.tileY;
        u.updateVelocityTo(targetY, targetX);
        u.moveY(u.velY);
        u.moveX(u.velX);
        // Sight moves with a unit allied to player 0 whenever it changes tile. The old disc is
        // removed before the new one is added, which keeps the counters balanced.
        if ((oldX != u.tileX || oldY != u.tileY) && u.isAllied(0)) {
            changeSight(oldX, oldY, sightRange[u.stats[12]], false);
            changeSight(u.tileX, u.tileY, sightRange[u.stats[12]], true);
        }
        // flags[5] and flags[4] let an axis count as reached when the remaining gap is no more
        // than one velocity step.
        boolean doneX = u.pixelX == targetX || u.flags[5] && Math.abs(u.pixelX - targetX) <= Math.abs(u.velX);
        boolean doneY = u.pixelY == targetY || u.flags[4] && Math.abs(u.pixelY - targetY) <= Math.abs(u.velY);
        if (doneX && doneY) {
            // A unit at its waypoint waits there while isTargetInRange is false.
            if (!u.isTargetInRange()) {
                return;
            }
            if (last) {
                arrive(u);
            } else {
                u.stats[10]++;
                u.setWaypoint(path[u.stats[10] * 2], path[u.stats[10] * 2 + 1]);
                if (u.stats[10] == path.length / 2 - 1) {
                    u.updateDirection();
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------------------------------------

    private void handleInput() {
        // While a production list is open, it takes all input.
        if (panelSlots != null) {
            panelInput();
            return;
        }
        // Key 128 first cancels placing a building; otherwise it pauses and opens the game menu.
        if (GameEngine.consumeKey(128)) {
            if (placeType != 0) {
                placeType = 0;
            } else {
                paused = true;
                GameEngine.openMenu(GameEngine.gameMenu);
            }
            return;
        }
        int dx = 0;
        int dy = 0;
        // The map is isometric. Key 1 (up) moves to (-1, -1), straight up on screen, and 4 (left)
        // to (-1, +1). Keys 256, 512, 1024 and 2048 (number keys 1, 3, 7 and 9) move along one
        // axis, which is diagonal on screen. Only one direction is taken per tick, in this order.
        if (key(1)) {
            dx = -1;
            dy = -1;
        } else if (key(2)) {
            dx = 1;
            dy = 1;
        } else if (key(4)) {
            dx = -1;
            dy = 1;
        } else if (key(8)) {
            dx = 1;
            dy = -1;
        } else if (key(256)) {
            dx = -1;
        } else if (key(512)) {
            dy = -1;
        } else if (key(1024)) {
            dy = 1;
        } else if (key(2048)) {
            dx = 1;
        }
        if (dx != 0 || dy != 0) {
            // Clamped to the map; the camera and the info text follow the cursor.
            int nx = Math.max(0, Math.min(mapWidth - 1, cursor.tileX + dx));
            int ny = Math.max(0, Math.min(mapHeight - 1, cursor.tileY + dy));
            cursor.setTile(nx, ny);
            updateCamera();
            refreshCursorInfo();
        }
        // In edit mode, the select keys change terrain instead.
        if (GameEngine.debugMode == 1 && GameEngine.consumeKey(16 | 64)) {
            editTile(cursor.tileX, cursor.tileY);
        } else if (GameEngine.consumeKey(16 | 64)) {
            if (placeType != 0) {
                place();
            } else {
                select();
            }
        } else if (GameEngine.consumeKey(4096)) {
            placeType = 0;
            clearSelection();
        } else if (GameEngine.consumeKey(8192) && alertTile != null) {
            // '#' jumps to the last place reported under attack
            cursor.setTile(alertTile[0], alertTile[1]);
            alertTile = null;
            updateCamera();
            refreshCursorInfo();
        }
    }

    /** Edit mode: select turns the tile under the cursor into the next kind of ground. */
    private void editTile(int x, int y) {
        // Only tiles without a building or a reservation are edited.
        if (!isFreeTile(x, y) || hasCellBits(1, 0, x, y)) {
            return;
        }
        byte[] order = {T_GRASS, T_DIRT, T_WATER, T_ROCK, T_FOOD, T_WOOD, T_GOLD};
        // Worked: grass becomes dirt, and gold wraps back to grass. The second grass is not in the
        // order, so indexOfByte's -1 also leads to grass.
        int next = (GameEngine.indexOfByte(order, terrainAt(x, y)) + 1) % order.length;
        setTerrain(x, y, order[next]);
        // Resource tiles get 100 and others 0, as in generateMap.
        amounts[y * mapWidth + x] = (byte) (isResource(order[next]) ? 100 : 0);
        refreshCursorInfo();
    }

    /** A fresh press, or the auto-repeat of a held key. */
    private static boolean key(int mask) {
        return GameEngine.consumeKey(mask) || GameEngine.keyJustPressed(mask);
    }

    /**
     * Select on one of the player's units selects it; again adds the units around it, and once no
     * more join, again on a settler opens the build list. Select on a building selects it and
     * opens what it produces. With units selected, select elsewhere orders them there.
     */
    private void select() {
        int x = cursor.tileX;
        int y = cursor.tileY;
        Unit there = findBuildingAt(x, y);
        Vector group = groups[0];
        if (there != null && there.isOwnedBy(0) && there.isAlive()) {
            if (there.kind == 2) {
                if (group.contains(there)) {
                    // again: the units around join; once they are in, a settler offers the buildings
                    int size = group.size();
                    // Worked: a lone selected unit pulls in the units around it. If the group did
                    // not grow, a settler then offers all eight building slots.
                    if (size == 1) {
                        there.selectGroupAround(true);
                    }
                    if (group.size() == size && there.isTypeOf(0)) {
                        openPanel(new int[]{0, 1, 2, 3, 4, 5, 6, 7}, there);
                    }
                } else {
                    group.removeAllElements();
                    addToGroup(there);
                }
                selectedUnit = there;
                if (inTutorial && tutorialStep == 0 && there.isTypeOf(0)) {
                    refreshInfoText();
                    advanceTutorial();
                    return;
                }
            } else {
                group.removeAllElements();
                selectedUnit = there;
                // A building opens its list only once it is finished (state not 0) and only if its
                // type produces something; the slots are copied from bytes into ints.
                if (there.state != 0 && typeSlots[there.stats[4]] != null) {
                    byte[] slots = typeSlots[there.stats[4]];
                    int[] list = new int[slots.length];
                    for (int i = 0; i < slots.length; i++) {
                        list[i] = slots[i];
                    }
                    openPanel(list, there);
                }
            }
            refreshInfoText();
            return;
        }
        if (group.size() > 0) {
            for (int i = 0; i < group.size(); i++) {
                Unit u = (Unit) group.elementAt(i);
                // stats[13] is 1 when more than 15 units share the order, else 0.
                u.stats[13] = (byte) (group.size() > 15 ? 1 : 0);
                u.orderMove(x, y, true);
            }
            return;
        }
        // Select on empty ground with nothing selected clears the selection.
        clearSelection();
    }

    private void openPanel(int[] slots, Unit owner) {
        // The highlight starts on the first row.
        panelSlots = slots;
        panelUnit = owner;
        panelIndex = 0;
    }

    private void panelInput() {
        // Back (128) or '*' closes the list.
        if (GameEngine.consumeKey(128) || GameEngine.consumeKey(4096)) {
            panelSlots = null;
            return;
        }
        if (key(1)) {
            // Worked: with three rows and the first chosen, up wraps to row 2.
            panelIndex = (panelIndex + panelSlots.length - 1) % panelSlots.length;
        } else if (key(2)) {
            panelIndex = (panelIndex + 1) % panelSlots.length;
        } else if (GameEngine.consumeKey(16 | 64)) {
            int slot = panelSlots[panelIndex];
            if (!canOrder(slot)) {
                return;
            }
            // A building is paid for only when it is placed; units and ages go through the unit's
            // tryQueue.
            if (statKinds[slot] == 1) {
                panelSlots = null;
                placeType = slot + 1;
            } else if (panelUnit.tryQueue(slot)) {
                // In tutorial step 2, a queued settler (slot 8) makes the tutorial wait for that
                // queue to finish.
                if (inTutorial && tutorialStep == 2 && slot == 8) {
                    // Unit's decrementQueue moves the tutorial on when this queue is done
                    selectedUnit = panelUnit;
                    awaitingTarget = true;
                }
                refreshInfoText();
            }
        }
    }

    /** Age and cost checks for player 0's orders, with a message when refused. */
    private boolean canOrder(int slot) {
        if (gates[slot] < 0) {
            return false;
        }
        if (ageLevels[0] < requiredAge[slot]) {
            showMessage(GameEngine.formatText(TEXT_NEEDS_AGE, new String[]{GameEngine.getText(TEXT_AGE + requiredAge[slot])}));
            return false;
        }
        // An age advance is refused when the player already has that age or the building's queue
        // already holds it; slot - 15 is the age it reaches.
        if (statKinds[slot] == 2 && (ageLevels[0] >= slot - 15 || panelUnit.paths[0] != null && queueHasSlot(panelUnit.paths[0], slot))) {
            return false;
        }
        if (!canAfford(0, slotTable[slot])) {
            showMessage(GameEngine.getText(TEXT_NOT_ENOUGH));
            return false;
        }
        return true;
    }

    private static boolean queueHasSlot(int[] queue, int slot) {
        for (int i = 0; i < queue.length; i += 2) {
            if (queue[i] == slot) {
                return true;
            }
        }
        return false;
    }

    /** Places the chosen building at the cursor and sends the selected settlers to build it. */
    private void place() {
        // Refuses unexplored tiles and blocked footprints. The cost is taken only after both
        // checks pass, and a refused cost also ends placing.
        int x = cursor.tileX;
        int y = cursor.tileY;
        int slot = placeType - 1;
        if (!hasCellBits(2, 1, x, y) || !canPlace(placeType, x, y, 0)) {
            showMessage(GameEngine.getText(TEXT_CANT_BUILD));
            return;
        }
        if (!canAfford(0, slotTable[slot])) {
            showMessage(GameEngine.getText(TEXT_NOT_ENOUGH));
            placeType = 0;
            return;
        }
        spend(0, slotTable[slot]);
        Unit b = Unit.createBuilding(placeType, 0);
        addUnit(b);
        b.showAt(x, y);
        // The foundation starts with 1 health; construct raises it each tick.
        b.values[0] = 1;
        placeType = 0;
        Vector group = groups[0];
        // Only settlers in the selection are sent, each to its nearest free tile beside the
        // footprint; those with no such tile stay put.
        for (int i = 0; i < group.size(); i++) {
            Unit u = (Unit) group.elementAt(i);
            if (u.isTypeOf(0)) {
                int[] spot = findAttackPoint(u, b, true);
                if (spot[0] != -1) {
                    u.orderMove(spot[0], spot[1], false);
                }
            }
        }
        selectedUnit = b;
        // Placing a house (type 2) moves tutorial step 1 on.
        if (inTutorial && tutorialStep == 1 && b.stats[4] == 2) {
            advanceTutorial();
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Paint
    // ------------------------------------------------------------------------------------------------

    private void updateCamera() {
        // Centres the viewport on the cursor's screen position and clamps it to the map's diamond.
        // Worked on a 32 map with the cursor at (6, 6): sx is 0, so viewX is max(-512, min(384,
        // -64)) = -64.
        int viewH = SCREEN_H - GameEngine.ageBarHeight;
        int sx = (cursor.tileX - cursor.tileY) * (tileWidth / 2);
        int sy = (cursor.tileX + cursor.tileY) * (tileHeight / 2) + tileHeight / 2;
        int minX = -mapHeight * (tileWidth / 2);
        int maxX = mapWidth * (tileWidth / 2) - SCREEN_W;
        int maxY = (mapWidth + mapHeight) * (tileHeight / 2) - viewH;
        viewX = Math.max(minX, Math.min(maxX, sx - SCREEN_W / 2));
        // viewY may go one tile height above 0, which leaves room above the map's top corner.
        viewY = Math.max(-tileHeight, Math.min(maxY, sy - viewH / 2));
    }

    public void paint(Graphics g) {
        // Drawing order: terrain, entities, cursor, placement outline, floating texts, info,
        // message, debug text, production list, then the HUD with a wider clip.
        int viewH = SCREEN_H - GameEngine.ageBarHeight;
        g.setClip(0, 0, SCREEN_W, viewH);
        boolean reveal = GameEngine.mapReveal;
        int hw = tileWidth / 2;
        int hh = tileHeight / 2;
        // the terrain is drawn into a cache that is redrawn when the view moves or changes
        if (GameEngine.noCache) {
            paintTerrain(g, viewH, reveal);
        } else {
            // The cache is recreated when the viewport height changes, for example when
            // ageBarHeight does.
            if (terrainCache == null || terrainCache.getHeight() != viewH) {
                terrainCache = Image.createImage(SCREEN_W, viewH);
                cacheValid = false;
            }
            // The cache is redrawn when anything drawn into it may differ; otherwise a single
            // image copy draws the terrain. Anchor 20 is TOP | LEFT.
            if (!cacheValid || viewDirty || cacheX != viewX || cacheY != viewY || cacheReveal != reveal) {
                paintTerrain(terrainCache.getGraphics(), viewH, reveal);
                cacheX = viewX;
                cacheY = viewY;
                cacheReveal = reveal;
                cacheValid = true;
            }
            g.drawImage(terrainCache, 0, 0, 20);
        }
        if (GameEngine.debugMode == 13) {
            // map cache borders: the cached area and the map's edges
            g.setColor(0xFFFF00);
            g.drawRect(0, 0, SCREEN_W - 1, viewH - 1);
            int[] n = toScreen(0, 0, tileWidth, tileHeight);
            int[] e = toScreen(0, mapWidth * 48, tileWidth, tileHeight);
            int[] sth = toScreen(mapHeight * 48, mapWidth * 48, tileWidth, tileHeight);
            int[] wst = toScreen(mapHeight * 48, 0, tileWidth, tileHeight);
            g.drawLine(n[0], n[1], e[0], e[1]);
            g.drawLine(e[0], e[1], sth[0], sth[1]);
            g.drawLine(sth[0], sth[1], wst[0], wst[1]);
            g.drawLine(wst[0], wst[1], n[0], n[1]);
        }
        paintEntities(g, reveal);
        // cursor diamond
        int[] cs = toScreen(cursor.tileY * 48, cursor.tileX * 48, tileWidth, tileHeight);
        // Red while a selection mode is set, green with a group selected, else white. The diamond
        // starts at the tile's top corner from toScreen.
        g.setColor(selectionMode != 0 ? 0xFF4040 : groups[0].size() > 0 ? 0x40FF40 : 0xFFFFFF);
        g.drawLine(cs[0], cs[1], cs[0] + hw, cs[1] + hh);
        g.drawLine(cs[0] + hw, cs[1] + hh, cs[0], cs[1] + tileHeight);
        g.drawLine(cs[0], cs[1] + tileHeight, cs[0] - hw, cs[1] + hh);
        g.drawLine(cs[0] - hw, cs[1] + hh, cs[0], cs[1]);
        if (placeType != 0) {
            // The outline grows to two tiles for 2 x 2 buildings and turns red wherever place
            // would refuse.
            boolean ok = hasCellBits(2, 1, cursor.tileX, cursor.tileY) && canPlace(placeType, cursor.tileX, cursor.tileY, 0);
            g.setColor(ok ? 0x40FF40 : 0xFF4040);
            int w = footprintOf(placeType).length == 3 ? 1 : 2;
            g.drawLine(cs[0], cs[1], cs[0] + hw * w, cs[1] + hh * w);
            g.drawLine(cs[0] + hw * w, cs[1] + hh * w, cs[0], cs[1] + tileHeight * w);
            g.drawLine(cs[0], cs[1] + tileHeight * w, cs[0] - hw * w, cs[1] + hh * w);
            g.drawLine(cs[0] - hw * w, cs[1] + hh * w, cs[0], cs[1]);
        }
        // floating texts
        for (int i = 0; i < floatTexts.size(); i++) {
            Object[] f = (Object[]) floatTexts.elementAt(i);
            int[] pos = (int[]) f[1];
            // Anchor 17 centres the text above the point, and the text rises as its timer falls.
            int[] p = toScreen(pos[1] * 48, pos[0] * 48, tileWidth, tileHeight);
            GameEngine.drawText(GameEngine.fontIndex, g, (String) f[0], p[0], p[1] - 10 - (40 - pos[2]) / 2, 17);
        }
        if (infoText != null) {
            // At most two lines: describe puts the queue on a second line when needed.
            int nl = infoText.indexOf('\n');
            GameEngine.drawText(GameEngine.fontIndex, g, nl < 0 ? infoText : infoText.substring(0, nl), 2, 2, 20);
            if (nl >= 0) {
                GameEngine.drawText(GameEngine.fontIndex, g, infoText.substring(nl + 1), 2, 2 + GameEngine.fontLineHeight[GameEngine.fontIndex], 20);
            }
        }
        if (message != null) {
            GameEngine.drawText(GameEngine.fontIndex, g, message, SCREEN_W / 2, viewH - 14, 17);
        }
        if (GameEngine.debugMode == GameEngine.DEBUG_AI_INFO && GameEngine.playerIndex > 0 && GameEngine.playerIndex < players) {
            AiPlanner ai = aiControllers[GameEngine.playerIndex];
            GameEngine.drawText(GameEngine.fontIndex, g, "AI " + GameEngine.playerIndex + " L" + ai.level + " t" + ai.stageTimer
                    + " d" + ai.demand[0] + "/" + ai.demand[1] + "/" + ai.demand[2] + " s" + ai.pendingItems.size()
                    + " r" + ai.targetRow + "," + ai.targetCol, 2, 14, 20);
        } else if (GameEngine.debugMode == 11) {
            GameEngine.drawText(GameEngine.fontIndex, g, "t" + frames + " e" + countEntities() + " c" + cursor.tileX + "," + cursor.tileY, 2, 14, 20);
        }
        if (panelSlots != null) {
            paintPanel(g, viewH);
        }
        // Set, not saved and restored: a health bar's clipped slice uses GameEngine's one saved
        // clip.
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        paintHud(g, viewH);
        viewDirty = false;
    }

    /** Terrain, one diagonal row (x + y) at a time, with fog over tiles player 0 does not see. */
    private void paintTerrain(Graphics g, int viewH, boolean reveal) {
        // Tiles share a screen row when x + y is equal, so drawing row by row paints back to
        // front. Worked: viewY 40 gives sMin = (40 - 24) / 8 - 1 = 1; the 24-pixel margin and the
        // extra row each way keep partly visible tiles in.
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_W, viewH);
        int hw = tileWidth / 2;
        int hh = tileHeight / 2;
        int sMin = Math.max(0, (viewY - 24) / hh - 1);
        int sMax = Math.min(mapWidth + mapHeight - 2, (viewY + viewH) / hh + 1);
        for (int s = sMin; s <= sMax; s++) {
            // x is limited so that y = s - x stays on the map.
            for (int x = Math.max(0, s - mapHeight + 1); x <= Math.min(mapWidth - 1, s); x++) {
                int y = s - x;
                int sx = (x - y) * hw - viewX;
                if (sx < -hw || sx > SCREEN_W + hw) {
                    continue;
                }
                int sy = s * hh - viewY;
                int c = cells[y * mapWidth + x];
                // Unexplored tiles stay black unless the map is revealed.
                if (!reveal && (c & 2) == 0) {
                    continue;
                }
                int code = terrain[y * mapWidth + x];
                int cell = code >= 0 && code < terrainCells.length ? terrainCells[code] : -1;
                if (cell < 0) {
                    cell = 0;
                }
                // Cells 5-7 are the resource art; the two GameEngine switches draw only ground or
                // only resources.
                boolean tall = cell >= 5 && cell <= 7;
                if (GameEngine.baseTiles && tall) {
                    // base tiles only: resources drawn as plain ground
                    cell = 0;
                } else if (GameEngine.tallTiles && !tall) {
                    // tall tiles only
                    continue;
                }
                Sprite t = terrainSprites[cell];
                // Drawn with its bottom on the diamond's bottom, so the 24-pixel cells overhang
                // upward.
                t.draw(g, sx - hw, sy + tileHeight - t.height);
                // Fog covers explored tiles that no sight currently reaches.
                if (!reveal && (c & 508) == 0) {
                    fogSprite.draw(g, sx - hw, sy);
                }
            }
        }
    }

    private int countEntities() {
        int n = 0;
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null) {
                n++;
            }
        }
        return n;
    }

    private void paintEntities(Graphics g, boolean reveal) {
        // One spare slot; entities with flags[0] set are never drawn.
        Unit[] list = new Unit[entities.length + 1];
        int n = 0;
        for (int i = 0; i < entities.length; i++) {
            Unit u = entities[i];
            if (u == null || u.flags != null && u.flags[0]) {
                continue;
            }
            // Enemy buildings stay drawn once their tile has been explored; enemy units are drawn
            // only while their tile is visible.
            if (u.isActor() && !u.isAllied(0) && !reveal) {
                boolean seen = u.kind == 3 ? u.isFootprintVisible() || hasCellBits(2, 1, u.tileX, u.tileY) : hasCellBits(508, 2, u.tileX, u.tileY);
                if (!seen) {
                    continue;
                }
            }
            if (!u.isOnScreen(false)) {
                continue;
            }
            // insertion by depth
            int j = n++;
            // Insertion sort on compareDepth. Equal depths keep entity order, since only a
            // positive result moves an entry.
            while (j > 0 && list[j - 1].compareDepth(u) > 0) {
                list[j] = list[j - 1];
                j--;
            }
            list[j] = u;
        }
        int[] origin = {0, 0};
        for (int i = 0; i < n; i++) {
            Unit u = list[i];
            // Buildings are drawn by paintBuilding; other entities need an animation with sprites.
            if (u.kind == 3) {
                paintBuilding(g, u);
                continue;
            }
            if (u.anim < 0 || frameSprites[u.anim] == null) {
                continue;
            }
            // 24 pixels is half a tile, which moves the anchor from the tile's top corner to its
            // centre.
            int[] p = toScreen((u.pixelY >> 8) + 24, (u.pixelX >> 8) + 24, tileWidth, tileHeight);
            // Kind 5 is lifted by a third of its height in whole pixels.
            int lift = u.kind == 5 ? (u.values[0] >> 8) / 3 : 0;
            u.drawSprite(g, origin, Math.min(u.palette, frameSprites[u.anim].length - 1), p[0], p[1] - lift);
            // Unit health bars show for selected units and while stats[1] is running.
            if (u.kind == 2 && u.isAlive() && (groups[0].contains(u) || u.stats[1] > 0)) {
                int pct = u.values[0] * 100 / Math.max(1, u.getMaxHealth());
                Unit.drawHealthBar(g, p[0], p[1] - 22, pct, u.isAllied(0) ? 0x00FF00 : 0xFF0000);
            }
        }
    }

    private void paintBuilding(Graphics g, Unit b) {
        boolean small = footprintOf(b.stats[4]).length == 3;
        // A building's position is its footprint's top-left tile; the diamond's bottom corner is
        // one or two tiles lower.
        int[] p = toScreen(b.pixelY >> 8, b.pixelX >> 8, tileWidth, tileHeight);
        int bottom = p[1] + (small ? tileHeight : tileHeight * 2);
        // A foundation shows only a small frame. Finished buildings use the owner's tinted sprite,
        // with owners past 2 sharing colour 2, anchored at 33 (HCENTER | BOTTOM).
        if (b.state == 0) {
            g.setColor(0x806040);
            g.drawRect(p[0] - 6, bottom - 12, 12, 8);
        } else {
            Sprite s = buildingSprites[Math.min(2, b.stats[0])][b.stats[4]];
            s.drawAnchored(g, p[0], bottom, 33);
        }
        if (b == selectedUnit || b.stats[1] > 0) {
            int pct = b.values[0] * 100 / Math.max(1, b.getMaxHealth());
            Unit.drawHealthBar(g, p[0], bottom - b.getSize() - 6, pct, b.isAllied(0) ? 0x00FF00 : 0xFF0000);
        }
    }

    /** The build or train list: name and cost per row, the chosen row highlighted. */
    private void paintPanel(Graphics g, int bottom) {
        // Worked: 8 slots with index 6 show rows 3 to 7, which keeps the choice in view; rows is
        // at most 5.
        int lineH = Math.max(10, GameEngine.fontLineHeight[GameEngine.fontIndex]);
        int rows = Math.min(panelSlots.length, 5);
        int first = Math.max(0, Math.min(panelIndex - rows / 2, panelSlots.length - rows));
        int top = bottom - rows * lineH - 2;
        GameEngine.drawClipped(g, 0, top - lineH, SCREEN_W, bottom - top + lineH, 0xC0000000);
        g.setColor(0xFFE080);
        GameEngine.drawText(GameEngine.fontIndex, g, GameEngine.getText(panelUnit.kind == 2 ? TEXT_BUILD : TEXT_TRAIN), SCREEN_W / 2, top - lineH / 2, 3);
        for (int r = 0; r < rows; r++) {
            int slot = panelSlots[first + r];
            int y = top + 1 + r * lineH;
            if (first + r == panelIndex) {
                g.setColor(0x606060);
                g.fillRect(0, y, SCREEN_W, lineH);
            }
            // Grey rows are not yet affordable or need a later age; they can still be chosen, and
            // canOrder explains the refusal.
            boolean ready = ageLevels[0] >= requiredAge[slot] && canAfford(0, slotTable[slot]);
            String name = slot < 8 ? GameEngine.getText(TEXT_BUILDING + slot + 1)
                    : slot < 16 ? GameEngine.getText(TEXT_UNIT + slot - 8) : GameEngine.getText(TEXT_AGE + slot - 15);
            g.setColor(ready ? 0xFFFFFF : 0x909090);
            GameEngine.drawText(GameEngine.fontIndex, g, name, 2, y + lineH / 2, 6);
            // costs right-aligned, each as resource icon and amount, closer together when they would reach the name
            int room = SCREEN_W - 6 - GameEngine.stringWidth2(GameEngine.fontIndex, name);
            for (int k = 0; k < 3; k++) {
                // Each non-zero cost takes its text width plus 12; a negative room narrows the
                // gaps to 1 pixel.
                room -= slotTable[slot][k] > 0 ? GameEngine.stringWidth2(GameEngine.fontIndex, "" + slotTable[slot][k]) + 12 : 0;
            }
            int gap = room < 0 ? 1 : 3;
            int x = SCREEN_W - 2;
            // Costs are drawn right to left, gold first, each number right-aligned (anchor 10)
            // with its icon to its left.
            for (int k = 2; k >= 0; k--) {
                if (slotTable[slot][k] > 0) {
                    String v = "" + slotTable[slot][k];
                    g.setColor(ready ? 0xFFFFFF : 0x909090);
                    GameEngine.drawText(GameEngine.fontIndex, g, v, x, y + lineH / 2, 10);
                    x -= GameEngine.stringWidth2(GameEngine.fontIndex, v) + 9;
                    hudIcons[k].draw(g, x, y + (lineH - 8) / 2);
                    x -= gap;
                }
            }
        }
    }

    /** The HUD strip: the three resources, then population/cap and the age (two rows when it fits). */
    private void paintHud(Graphics g, int top) {
        // Nothing is drawn when the HUD has no height.
        int h = GameEngine.ageBarHeight;
        if (h <= 0) {
            return;
        }
        g.setColor(0x202020);
        g.fillRect(0, top, SCREEN_W, h);
        g.setColor(0x808080);
        g.drawLine(0, top, SCREEN_W, top);
        // Worked: a height of 21 gives two rows of 10 pixels. In a single row, the strip from x 84
        // is cleared and reused for population and the age number.
        boolean twoRows = h >= 19;
        int rowH = twoRows ? (h - 1) / 2 : h - 1;
        int y = top + 1 + (rowH - 8) / 2;
        for (int r = 0; r < 3; r++) {
            hudItem(g, r, "" + reserves[0][r], 1 + r * 42, y);
        }
        if (twoRows) {
            y += rowH;
        } else {
            g.setColor(0x202020);
            g.fillRect(84, top + 1, SCREEN_W - 84, h - 1);
        }
        int x = twoRows ? 1 : 84;
        hudItem(g, 3, population[0] + "/" + populationCap[0], x, y);
        hudItem(g, 4, twoRows ? GameEngine.getText(TEXT_AGE + ageLevels[0]) : "" + (ageLevels[0] + 1), twoRows ? 50 : 115, y);
    }

    private void hudItem(Graphics g, int icon, String value, int x, int y) {
        // The 8-pixel icon, then the value 10 pixels to its right, vertically centred on the icon
        // (anchor 6 is VCENTER | LEFT).
        hudIcons[icon].draw(g, x, y);
        g.setColor(0xFFFFFF);
        GameEngine.drawText(GameEngine.fontIndex, g, value, x + 10, y + 4, 6);
    }
}
