/*
 * Drives the running game through key presses to check how missions start and end, how the
 * campaign unlocks missions, and what the in-game menu and debug list do. Each test starts at the
 * main menu, which the @Before method restores by leaving any world a failed test left open. Tests
 * run in name order and share progress: c plays mission 1, which b unlocked. Helpers wait on
 * engine statics rather than fixed sleeps, and step holds the engine paused while calling
 * updateFrame on the test thread, so frame counts are exact. Private fields are read through
 * Phone.get reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mission end, campaign, popups, tutorial, in-game menu and debug items, through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {

    /**
     * Starts the emulator once for the whole class and answers the sound question with no sound,
     * so the first test begins at the main menu.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
    }

    /** After a failed test the next starts at the main menu. */
    @Before
    public void fromTheMainMenu() throws Exception {
        // Clears flags a failed test may have left: paused holds the engine's ticks, as step
        // relies on, and an open debug list takes the keys.
        GameEngine.paused = false;
        GameEngine.debugMenuOpen = false;
        // A world still present means a test stopped mid-game: wait for the fade or for
        // screenState 2, press past the latter, then set state 40 and wait until the engine has
        // dropped the world.
        if (world() != null) {
            Phone.waitFor("fade", () -> GameEngine.fadeState == 0 || GameEngine.screenState == 2);
            if (GameEngine.screenState == 2) {
                Phone.press(Phone.FIRE);
            }
            GameEngine.state = 40;
            Phone.waitFor("menus", () -> world() == null);
        }
        // At most five backs climb out of nested menus; the bound stops the loop if the main menu
        // never shows.
        for (int i = 0; i < 5 && !Phone.atMenu(GameEngine.mainMenu); i++) {
            Phone.press(Phone.BACK);
        }
    }

    static GameWorld world() {
        return GameEngine.instance.world;
    }

    /** The popup on screen has the title and shows the text; returns its text on one line. */
    static String popup(int title, String text) throws Exception {
        Phone.waitFor("popup", () -> GameEngine.state == 10 && GameEngine.fadeState == 0);
        assertEquals(Phone.text(title), GameEngine.currentMenu.title);
        String body = norm(String.join(" ", GameEngine.currentMenu.items));
        assertTrue(body, body.contains(norm(text)));
        return body;
    }

    /**
     * Line feeds become spaces, space runs collapse and the ends are trimmed, so "a\n  b " becomes
     * "a b".
     */
    static String norm(String s) {
        return s.replace('\n', ' ').replaceAll(" +", " ").trim();
    }

    /** Past the loading screen; with close, past the start popups too. */
    static GameWorld enter(boolean close) throws Exception {
        Phone.waitFor("press any key", () -> GameEngine.screenState == 2);
        Phone.press(Phone.FIRE);
        if (close) {
            Phone.closePopups();
        }
        return world();
    }

    /**
     * At most three backs reach the in-game menu from play or a submenu; the asserts check it is
     * shown and that it paused the world.
     */
    static void inGameMenu() throws Exception {
        for (int i = 0; i < 3 && !Phone.atMenu(GameEngine.gameMenu); i++) {
            Phone.press(Phone.BACK);
        }
        assertTrue(Phone.atMenu(GameEngine.gameMenu));
        assertTrue(world().paused);
    }

    /** Key 0 over a menu opens the debug list; picks the item. */
    static void debug(int item) throws Exception {
        Phone.press(Phone.DEBUG);
        assertTrue(GameEngine.debugMenuOpen);
        // Each press moves debugMenuIndex by one, so the loop walks toward item from either side;
        // from 0 to item 4 takes four downs.
        while (GameEngine.debugMenuIndex != item) {
            Phone.press(item > GameEngine.debugMenuIndex ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("the item done", () -> !GameEngine.debugMenuOpen);
    }

    /** Steps the world with the engine held, as AiTest does, until the check holds. */
    static void step(int frames, Phone.Check until) throws Exception {
        GameEngine.paused = true;
        Thread.sleep(200);
        try {
            for (int f = 0; f < frames && !until.ok(); f++) {
                world().updateFrame();
            }
        } finally {
            GameEngine.paused = false;
        }
    }

    /**
     * The stop check for step once a town centre is destroyed; levelOver is private, hence
     * Phone.get.
     */
    static final Phone.Check OVER = () -> Phone.get(world(), "levelOver") == Boolean.TRUE;

    /**
     * Deals damage equal to values[0], the figure SaveTest's describe prints as hp, with a null
     * attacker.
     */
    static void kill(Unit u) {
        u.takeDamage(null, u.values[0]);
    }
    /**
     * Checks the engine dropped the world as well, so a game left behind fails here.
     */
    static void toMainMenu() throws Exception {
        Phone.waitFor("main menu", () -> Phone.atMenu(GameEngine.mainMenu));
        assertNull(world());
    }

    @Test
    public void a_firstMissionAsksAboutTheAdvisorShowsTheGoalAndTeaches() throws Exception {
        // Texts 3 then 12 from the main menu start mission 0, as Phone.play does; the extra fire
        // passes the screen after the choice.
        Phone.choose(Phone.text(3));
        Phone.choose(Phone.text(12));
        Phone.press(Phone.FIRE);
        GameWorld w = enter(false);
        // the chain: goal, tutorial, advisor question, then the advisor's note
        popup(183, GameEngine.formatText(184, new String[]{"1"}));
        // The popup chain pauses the world while it is shown.
        assertTrue(w.paused);
        Phone.press(Phone.FIRE);
        popup(191, Phone.text(192));
        Phone.press(Phone.FIRE);
        popup(88, Phone.text(196));
        Phone.press(Phone.FIRE);
        // The advisor question is its own menu: down then fire picks the second item, which leaves
        // AI_HELP false.
        assertSame(GameEngine.aiMenu, GameEngine.currentMenu);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(GameEngine.AI_HELP);
        popup(88, Phone.text(99));
        Phone.press(Phone.FIRE);
        // State 100 is what closePopups waits for as play running, here with the tutorial on.
        assertEquals(100, GameEngine.state);
        assertTrue(w.inTutorial);

        Unit settler = w.findOwned(2, 0, 0);
        // The cursor is set directly on the unit instead of moved by keys, so the test does not
        // depend on the map layout.
        w.cursor.setTile(settler.tileX, settler.tileY);
        Phone.press(Phone.FIRE);
        popup(191, Phone.text(193));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // A third fire is pressed only while panelSlots is still null, so the test copes whether
        // or not the first two presses already filled it.
        if (Phone.get(w, "panelSlots") == null) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("placing a house", 2, Phone.get(w, "placeType"));
        // canPlace is private, so it is called by reflection to find a spot that passes before
        // fire is pressed. The scan covers a 20 by 20 block from tile 4,4 row by row: i = 23 gives
        // x = 7, y = 5. If no tile passes, the cursor stays where it was.
        Method canPlace = GameWorld.class.getDeclaredMethod("canPlace", int.class, int.class, int.class, int.class);
        canPlace.setAccessible(true);
        for (int i = 0; i < 400; i++) {
            int x = 4 + i % 20;
            int y = 4 + i / 20;
            if (w.hasCellBits(2, 1, x, y) && canPlace.invoke(w, 2, x, y, 0) == Boolean.TRUE) {
                w.cursor.setTile(x, y);
                break;
            }
        }
        Phone.press(Phone.FIRE);
        popup(191, Phone.text(194));
        Phone.press(Phone.FIRE);
        Unit centre = w.findOwned(3, 1, 0);
        // Two fires on the unit findOwned(3, 1, 0) returns must leave awaitingTarget set before
        // any frame is stepped.
        w.cursor.setTile(centre.tileX, centre.tileY);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue("the settler is awaited", w.awaitingTarget);
        // At most 400 hand-stepped frames, stopping once tutorialStep is 3; the popup that follows
        // comes with the tutorial switched off.
        step(400, () -> w.tutorialStep == 3);
        popup(191, Phone.text(195));
        assertFalse(w.inTutorial);
        Phone.press(Phone.FIRE);

        inGameMenu();
        Phone.choose(Phone.text(6));
        // The settings menu's second item is checked after the advisor answer given above.
        assertEquals(Phone.text(43) + ": " + Phone.text(36), GameEngine.settingsMenu.items[1]);
        Phone.press(Phone.BACK);
        Phone.quitGame();
    }

    @Test
    public void b_winShowsTheResultStartsTheNextMissionAndUnlocksIt() throws Exception {
        // Debug item 4 brings the result popup with title 176.
        GameWorld w = Phone.play(0, 0);
        inGameMenu();
        debug(4);
        String body = popup(176, Phone.text(178));
        // The body must hold text 200 up to its %U followed by the first score counter; with
        // "Score %U" and a counter of 120 it must contain "Score 120".
        assertTrue("the score", body.contains(norm(Phone.text(200)).split("%U")[0] + w.scoreCounters[0]));
        assertEquals(1, GameEngine.unlockedMission);
        Phone.press(Phone.FIRE);
        // Fire on the result starts the next mission at once: a new world whose mission field is
        // 1.
        GameWorld next = enter(true);
        assertNotSame(w, next);
        assertEquals(1, Phone.get(next, "mission"));
        Phone.quitGame();

        // loadRecord is private; clearing unlockedMission before the call shows the 1 comes back
        // from the stored record.
        Method load = GameEngine.class.getDeclaredMethod("loadRecord", int.class);
        load.setAccessible(true);
        GameEngine.unlockedMission = 0; // the next start reads the record
        load.invoke(null, 0);
        assertEquals(1, GameEngine.unlockedMission);
        Phone.choose(Phone.text(3));
        Phone.choose(Phone.text(13));
        // The stage list then has two entries, the second built from text 19 with "2".
        assertEquals(2, GameEngine.stageMenu.size());
        assertEquals(GameEngine.formatText(19, new String[]{"2"}), GameEngine.stageMenu.items[1]);
        for (int i = 0; i < 4 && !Phone.atMenu(GameEngine.mainMenu); i++) {
            Phone.press(Phone.BACK);
        }
    }

    @Test
    public void c_lossShowsTheResultRestartReplaysQuitLeaves() throws Exception {
        // Debug item 5 brings the result popup with title 177, then the end menu; text 18 there
        // starts a new world of the same mission.
        GameWorld w = Phone.play(1, 0);
        inGameMenu();
        debug(5);
        popup(177, Phone.text(179));
        Phone.press(Phone.FIRE);
        assertSame(GameEngine.levelEndMenu, GameEngine.currentMenu);
        Phone.choose(Phone.text(18));
        GameWorld again = enter(true);
        assertNotSame(w, again);
        assertEquals(1, Phone.get(again, "mission"));
        assertEquals(200, again.reserves[0][1]);

        // the town centre destroyed loses too
        kill(again.findOwned(3, 1, 0));
        // Steps until levelOver is set, at most 40 frames; missionComplete false tells this result
        // apart from the win in g.
        step(40, OVER);
        assertFalse(again.missionComplete);
        popup(177, Phone.text(179));
        Phone.press(Phone.FIRE);
        // Text 2 in the end menu leads to the main menu, and the result leaves unlockedMission at
        // 1.
        Phone.choose(Phone.text(2));
        toMainMenu();
        assertEquals(1, GameEngine.unlockedMission);
    }

    @Test
    public void d_skirmishWinReturnsToTheMainMenu() throws Exception {
        int unlocked = GameEngine.unlockedMission;
        // Phone.play fixes the map seed before the skirmish starts, so a restart must rebuild
        // identical terrain.
        byte[] map = (byte[]) Phone.get(Phone.play(-1, 0), "terrain");
        inGameMenu();
        // Restart from the in-game menu: up moves off the preselected No, fire confirms.
        Phone.choose(Phone.text(18));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertArrayEquals("a restarted skirmish has the same map", map, (byte[]) Phone.get(enter(true), "terrain"));
        inGameMenu();
        debug(4);
        popup(176, Phone.text(178));
        Phone.press(Phone.FIRE);
        toMainMenu();
        assertEquals("a skirmish unlocks nothing", unlocked, GameEngine.unlockedMission);
    }

    @Test
    public void e_inGameMenuItemsDoTheirJobs() throws Exception {
        GameWorld w = Phone.play(0, 0);
        inGameMenu();
        // Text 11 sets state 100, and the next key reaches a world that is no longer paused.
        Phone.choose(Phone.text(11));
        assertEquals(100, GameEngine.state);
        Phone.press(Phone.UP);
        assertFalse(w.paused);

        inGameMenu();
        // Text 30 shows the goal popup again; closing it leaves pendingPopup null.
        Phone.choose(Phone.text(30));
        popup(183, GameEngine.formatText(184, new String[]{"1"}));
        Phone.press(Phone.FIRE);
        assertEquals(100, GameEngine.state);
        assertNull(w.pendingPopup);

        inGameMenu();
        Phone.choose(Phone.text(29));
        assertSame(GameEngine.saveSlotsMenu, GameEngine.currentMenu);
        Phone.press(Phone.BACK);
        // Restart asks first; fire on No returns to the in-game menu with the same world object.
        Phone.choose(Phone.text(18));
        assertSame(GameEngine.restartMenu, GameEngine.currentMenu);
        Phone.press(Phone.FIRE); // No is preselected
        assertTrue(Phone.atMenu(GameEngine.gameMenu));
        assertSame(w, world());
        Phone.choose(Phone.text(18));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // enter(false) leaves the popups queued so pendingPopup can be read before they are
        // closed.
        GameWorld again = enter(false);
        assertNotSame(w, again);
        assertTrue(again.inTutorial);
        // The array holds 183 and 184, then 191 and 192, the title and text ids of the first two
        // popups in test a, and no entry for the advisor question with 88 and 196.
        assertArrayEquals("a replay does not ask about the advisor again", new int[]{0, 183, 184, 0, 191, 192}, again.pendingPopup);
        Phone.closePopups();

        inGameMenu();
        Phone.choose(Phone.text(6));
        assertSame(GameEngine.settingsMenu, GameEngine.currentMenu);
        Phone.press(Phone.BACK);
        Phone.choose(Phone.text(7));
        assertSame(GameEngine.helpMenu, GameEngine.currentMenu);
        Phone.press(Phone.BACK);
        // Text 2 opens the exit question: fire alone keeps the game, up then fire leaves it.
        Phone.choose(Phone.text(2));
        assertSame(GameEngine.exitMenu, GameEngine.currentMenu);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.atMenu(GameEngine.gameMenu));
        Phone.choose(Phone.text(2));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        toMainMenu();
    }

    @Test
    public void f_debugItemsDoWhatTheySay() throws Exception {
        GameWorld w = Phone.play(-1, 0);
        inGameMenu();
        // Debug 2 must set player 0's three reserves to fixed values and leave player 1's first
        // reserve alone; debug 3 adds 500 to it.
        int aiFood = w.reserves[1][0];
        debug(2);
        assertArrayEquals(new int[]{700, 700, 600}, w.reserves[0]);
        assertEquals(aiFood, w.reserves[1][0]);
        debug(3);
        assertEquals(aiFood + 500, w.reserves[1][0]);
        // Debug 6 then 7 raise ageLevels for player 0, then player 1.
        debug(6);
        assertArrayEquals(new int[]{1, 0}, w.ageLevels);
        debug(7);
        assertArrayEquals(new int[]{1, 1}, w.ageLevels);

        // map reveal: the enemy's town centre is named under the fog
        Unit enemy = w.findOwned(3, 1, 1);
        Phone.press(Phone.BACK);
        w.cursor.setTile(enemy.tileX, enemy.tileY);
        // Up then down leave the cursor on the enemy centre, so infoText is read after a cursor
        // move; before the reveal it must not start with text 160.
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        assertFalse(String.valueOf(Phone.get(w, "infoText")).startsWith(Phone.text(160)));
        inGameMenu();
        debug(0);
        assertTrue(GameEngine.mapReveal);
        Phone.press(Phone.BACK);
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        assertTrue(String.valueOf(Phone.get(w, "infoText")).startsWith(Phone.text(160)));

        // the cheat menu's in-game items
        inGameMenu();
        // This key sequence over the in-game menu opens debugOptionsMenu, whose second item shows
        // mapReveal as true or false and toggles it.
        for (char c : "LRLLRRLLLRRR00".toCharArray()) {
            Phone.press(c == 'L' ? Phone.LEFT : c == 'R' ? Phone.RIGHT : Phone.DEBUG);
        }
        Menu m = GameEngine.debugOptionsMenu;
        assertSame(m, GameEngine.currentMenu);
        assertEquals(4, m.size());
        Phone.choose(Phone.text(299) + ": true");
        assertFalse(GameEngine.mapReveal);
        assertEquals(Phone.text(299) + ": false", m.items[1]);
        int food = w.reserves[0][0];
        aiFood = w.reserves[1][0];
        // Texts 300 and 301 each add 500 to the first reserve of player 0 and of player 1.
        Phone.choose(Phone.text(300));
        assertEquals(food + 500, w.reserves[0][0]);
        Phone.choose(Phone.text(301));
        assertEquals(aiFood + 500, w.reserves[1][0]);
        Phone.press(Phone.BACK);

        // After debug 19 no live actor may belong to anyone but player 0; empty entity slots are
        // skipped.
        debug(19);
        for (int i = 0; i < w.entities.length; i++) {
            Unit u = w.entities[i];
            assertFalse("every enemy dead", u != null && u.isActor() && u.isAlive() && !u.isOwnedBy(0));
        }
        Phone.press(Phone.BACK);
        // Back closes the list so play resumes and the victory popup can appear.
        Phone.waitFor("victory", () -> GameEngine.state == 10 && GameEngine.currentMenu.title == Phone.text(176));
        Phone.press(Phone.FIRE);
        toMainMenu();
    }

    @Test
    public void g_rulesHintsGoalAndTheCampaignsEnd() throws Exception {
        // allMissions lets play reach mission 14 from the stage list; it is cleared once the game
        // runs.
        GameEngine.allMissions = true;
        GameWorld w = Phone.play(14, 0);
        GameEngine.allMissions = false;

        // the advisor hints only while it is on
        GameEngine.AI_HELP = false;
        // The check never holds, so exactly 220 frames run each time.
        step(220, () -> false);
        assertNull(Phone.get(w, "message"));
        GameEngine.AI_HELP = true;
        step(220, () -> false);
        assertEquals(Phone.text(197), Phone.get(w, "message"));

        // won only when every enemy town centre is gone
        kill(w.findOwned(3, 1, 1));
        // Killing one of two enemy centres marks owner 1 out while the level goes on; only the
        // second ends it, as won.
        step(40, OVER);
        assertFalse(w.ownerAlive[1]);
        assertEquals(Boolean.FALSE, Phone.get(w, "levelOver"));
        kill(w.findOwned(3, 1, 2));
        step(40, OVER);
        assertTrue(w.missionComplete);
        popup(176, Phone.text(201));
        // Winning mission 14 leaves unlockedMission at 14 and sets the unlock flag for the current
        // difficulty.
        assertEquals(14, GameEngine.unlockedMission);
        assertTrue(GameEngine.unlockFlags[GameEngine.difficulty]);
        Phone.press(Phone.FIRE);
        toMainMenu();
    }
}
