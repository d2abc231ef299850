/*
 * Saves and reloads games through the slot menus and checks each reloaded world against the one
 * saved, compared as the text describe builds. Tests run in name order and share state: a fills
 * slot 0 with a campaign game and slot 1 with a skirmish and keeps their descriptions in static
 * fields, b and d reload them, and c overwrites slot 1. Worlds advance by updateFrame calls with
 * the engine paused, so frame counts are exact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving and loading games through the slot menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Descriptions of the worlds a saved, for later tests to compare with.
     */
    static String campaignState;
    static String skirmishState;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
    }

    /** Everything a player can see of a world: the map, each actor, stocks and ages. */
    static String describe(GameWorld w) {
        StringBuffer b = new StringBuffer();
        b.append(w.mapWidth).append('x').append(w.mapHeight).append(" players ").append(w.players);
        for (int p = 0; p < w.players; p++) {
            b.append(" | p").append(p).append(' ').append(w.reserves[p][0]).append('/').append(w.reserves[p][1]).append('/')
                    .append(w.reserves[p][2]).append(" age ").append(w.ageLevels[p]).append(" pop ").append(w.population[p])
                    .append('/').append(w.populationCap[p]);
        }
        for (int i = 0; i < w.entities.length; i++) {
            Unit u = w.entities[i];
            if (u != null && u.isActor() && u.isAlive()) {
                b.append(" | #").append(u.serial).append(" k").append(u.kind).append(" o").append(u.stats[0])
                        .append(" @").append(u.tileX).append(',').append(u.tileY).append(" hp").append(u.values[0]);
            }
        }
        return b.toString();
    }

    /** Saves from the in-game menu; returns the world as it was saved. */
    static String saveInSlot(int slot, boolean overwrite) throws Exception {
        Phone.press(Phone.BACK);
        String state = describe(GameEngine.instance.world);
        Phone.choose(Phone.text(29));
        for (int i = 0; i < slot; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        if (overwrite) {
            assertSame(GameEngine.slotActionMenu, GameEngine.currentMenu);
            Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("saved", new Phone.Check() { public boolean ok() { return GameEngine.screenState == 0 && GameEngine.currentMenu == GameEngine.saveSlotsMenu; } });
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        Phone.closePopups();
        return state;
    }

    static String loaded;

    /** Loads a slot; loaded holds the world as it stood before play went on. */
    static GameWorld load(int slot) throws Exception {
        // Text 5 opens the slot list from the main menu; the world is described at screenState 2,
        // before fire starts play.
        Phone.choose(Phone.text(5));
        for (int i = 0; i < slot; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("press any key", new Phone.Check() { public boolean ok() { return GameEngine.screenState == 2; } });
        loaded = describe(GameEngine.instance.world);
        Phone.press(Phone.FIRE);
        Phone.closePopups();
        return GameEngine.instance.world;
    }

    @Test
    public void a_campaignAndSkirmishSavedInTwoSlots() throws Exception {
        GameWorld world = Phone.play(0, 0);
        GameEngine.paused = true;
        Thread.sleep(200);
        // 400 stepped frames give the save a play time, which the slot label must show as text 3,
        // "1" and a time from 00:20 to 00:59.
        for (int f = 0; f < 400; f++) {
            world.updateFrame();
        }
        GameEngine.paused = false;
        campaignState = saveInSlot(0, false);
        assertTrue(GameEngine.saveSlotsMenu.items[0], GameEngine.saveSlotsMenu.items[0].matches(Phone.text(3) + " 1 00:[2-5][0-9]"));
        Phone.quitGame();

        Phone.play(-1, 2);
        skirmishState = saveInSlot(1, false);
        Phone.quitGame();

        Phone.choose(Phone.text(5));
        assertTrue(GameEngine.saveSlotsMenu.items[0].startsWith(Phone.text(3) + " 1 "));
        assertTrue(GameEngine.saveSlotsMenu.items[1].startsWith(Phone.text(4) + " "));
        // The third slot still shows the very string of text 15.
        assertSame(Phone.text(15), GameEngine.saveSlotsMenu.items[2]);
        Phone.press(Phone.BACK);
    }

    @Test
    public void b_loadingGivesTheSameGameBack() throws Exception {
        GameWorld world = load(0);
        // gameMode is 0 for the campaign slot and 1 for the skirmish, and the computer player must
        // exist after loading.
        assertEquals(0, GameEngine.gameMode);
        assertEquals(0, Phone.get(world, "mission"));
        assertEquals(campaignState, loaded);
        assertNotNull(world.aiControllers[1]);
        Phone.quitGame();

        world = load(1);
        assertEquals(1, GameEngine.gameMode);
        assertEquals(skirmishState, loaded);
        // Player 1's reserve total before 1200 stepped frames; a different total afterwards shows
        // the loaded computer player still acts.
        int before = world.reserves[1][0] + world.reserves[1][1] + world.reserves[1][2];
        GameEngine.paused = true;
        Thread.sleep(200);
        for (int f = 0; f < 1200; f++) {
            world.updateFrame();
        }
        GameEngine.paused = false;
        assertTrue("the computer player carries on", before != world.reserves[1][0] + world.reserves[1][1] + world.reserves[1][2]);
        Phone.quitGame();
    }

    @Test
    public void c_overwriteAsksFirstAndNoKeepsTheOldGame() throws Exception {
        GameWorld world = load(1);
        String old = loaded;
        // Saving into slot 1 again asks first, with No preselected; fire on it returns to the slot
        // list without saving.
        Phone.press(Phone.BACK);
        Phone.choose(Phone.text(29));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertSame(GameEngine.slotActionMenu, GameEngine.currentMenu);
        assertEquals("No is preselected", 1, GameEngine.slotActionMenu.selected);
        Phone.press(Phone.FIRE);
        assertSame(GameEngine.saveSlotsMenu, GameEngine.currentMenu);
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        Phone.closePopups();
        // 200 frames change the world, yet reloading slot 1 must still give the old game.
        GameEngine.paused = true;
        Thread.sleep(200);
        for (int f = 0; f < 200; f++) {
            world.updateFrame();
        }
        GameEngine.paused = false;
        Phone.quitGame();
        load(1);
        assertEquals(old, loaded);

        // Overwrite with yes this time; the reload must match the new save.
        String saved = saveInSlot(1, true);
        Phone.quitGame();
        load(1);
        assertEquals(saved, loaded);
        Phone.quitGame();
    }

    @Test
    public void d_savesSurviveANewStart() throws Exception {
        // Clears saveSlots and reads them back through the private loadRecord, so both slots must
        // come from storage.
        GameEngine.saveSlots = new int[3][];
        Method load = GameEngine.class.getDeclaredMethod("loadRecord", new Class[]{int.class});
        load.setAccessible(true);
        load.invoke(null, new Object[]{new Integer(1)});
        assertNotNull(GameEngine.saveSlots[0]);
        assertNotNull(GameEngine.saveSlots[1]);
        // Slot 0 still loads the campaign game that a saved.
        load(0);
        assertEquals(campaignState, loaded);
    }
}
