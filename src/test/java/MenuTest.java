/*
 * Plays the screens outside a game through simulated key presses, in name order, on one running
 * game started once. Each test starts at the main menu and returns there through backToMainMenu,
 * so a test that strands the game on another screen breaks the tests after it. Results are read
 * from GameEngine's static fields, and private ones through Phone.field or reflection. The last
 * test answers yes to exit and waits for the host to drop the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens outside a game, played through the keys in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    private static void backToMainMenu() throws Exception {
        // Up to six BACK presses, stopping as soon as the main menu shows; the assertion fails if
        // it is deeper than that.
        for (int i = 0; i < 6 && !Phone.atMenu(GameEngine.mainMenu); i++) {
            Phone.press(Phone.BACK);
        }
        assertTrue(Phone.atMenu(GameEngine.mainMenu));
    }

    /**
     * Rows are joined with a space after each, so text wrapped over several rows compares as
     * words.
     */
    private static String body(Menu m) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < m.size(); i++) {
            b.append(m.items[i]).append(' ');
        }
        return b.toString();
    }

    @Test
    public void a_startAsksSoundShowsBrandThenMenuWithMusic() throws Exception {
        Phone.waitFor("sound question", new Phone.Check() { public boolean ok() { return GameEngine.soundMenu != null && Phone.atMenu(GameEngine.soundMenu); } });
        assertEquals("No is preselected", 1, GameEngine.soundMenu.selected);
        assertEquals(Phone.text(25), GameEngine.soundMenu.title);
        // UP moves from the preselected No to Yes, so SELECT turns sound on.
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        // The private splash field is read by reflection to tell the brand screen from other
        // states numbered 5.
        Phone.waitFor("brand screen", new Phone.Check() { public boolean ok() throws Exception { return GameEngine.state == 5 && GameEngine.screenState == 0 && Phone.field(GameEngine.class, "splash") != null; } });
        assertTrue(GameEngine.soundOn);
        assertNotNull("resources loaded behind the brand", GameEngine.tileSprite);
        Phone.waitFor("main menu", new Phone.Check() { public boolean ok() { return Phone.atMenu(GameEngine.mainMenu); } });
        assertEquals(0, GameEngine.musicTrack);
        assertNotNull("menu music player", Phone.field(GameEngine.class, "player"));
        // a fade's second frame covers half of the first column and nothing of the second
        GameEngine.fadeTimer = 1;
        // Only the top row of a 128-pixel-wide image is read: black at pixel 14 and opaque white
        // at 15 puts the covered half of the first column at pixels 0 to 14.
        Image image = Image.createImage(128, 149);
        Display2.paintTransition(image.getGraphics());
        int[] row = new int[128];
        image.getRGB(row, 0, 128, 0, 0, 128, 1);
        assertEquals(0xff000000, row[14]);
        assertEquals(0xffffffff, row[15]);
        assertEquals(0xffffffff, row[40]);
    }

    @Test
    public void b_mainMenuWrapsSelectsAndGoesBack() throws Exception {
        Menu m = GameEngine.mainMenu;
        int[] ids = {3, 4, 5, 6, 7, 8, 9};
        assertEquals(ids.length, m.size());
        for (int i = 0; i < ids.length; i++) {
            assertSame(Phone.text(ids[i]), m.items[i]);
        }
        Phone.press(Phone.UP);
        // Seven items, so up from row 0 wraps to row 6.
        assertEquals("up from the first item wraps to the last", 6, m.selected);
        Phone.press(Phone.DOWN);
        assertEquals(0, m.selected);
        // a key held for 200 ms moves one step: the first repeat waits 400 ms
        GameEngine.instance.keyPressed(Phone.DOWN);
        Thread.sleep(200);
        GameEngine.instance.keyReleased(Phone.DOWN);
        Thread.sleep(100);
        // A press-and-release 200 ms apart moves one row, because the first repeat would come only
        // after 400 ms.
        assertEquals(1, m.selected);
        // Back on row 0, SELECT opens the first entry, the campaign list.
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertSame(GameEngine.scenarioMenu, GameEngine.currentMenu);
        Phone.press(Phone.BACK);
        assertTrue(Phone.atMenu(m));
    }

    @Test
    public void c_settingsToggleAndAreStored() throws Exception {
        Phone.choose(Phone.text(6));
        Menu s = GameEngine.settingsMenu;
        assertSame(s, GameEngine.currentMenu);
        assertSame(Phone.text(31), s.items[0]);
        assertEquals(Phone.text(43) + ": " + Phone.text(35), s.items[1]);
        assertSame(Phone.text(37), s.items[2]);
        // Each SELECT flips the row under the cursor, so rows 0, 1 and 2 are toggled in turn and
        // their labels switch text.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertFalse(GameEngine.soundOn);
        assertFalse(GameEngine.AI_HELP);
        assertFalse(GameEngine.musicOn);
        assertSame(Phone.text(32), s.items[0]);
        assertEquals(Phone.text(43) + ": " + Phone.text(36), s.items[1]);
        assertSame(Phone.text(38), s.items[2]);
        Phone.press(Phone.BACK);
        assertTrue(Phone.atMenu(GameEngine.mainMenu));

        // record 0: sound, vibrationOn, AI_HELP, musicOn, difficulty, ...
        RecordStore store = RecordStore.openRecordStore("aoe3", false);
        // RMS record ids start at 1, so id 1 holds what the game and loadRecord call record 0.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The first two flags are skipped, and the third and fourth are the AI_HELP and music
        // flags just turned off.
        in.readBoolean();
        in.readBoolean();
        assertFalse(in.readBoolean());
        assertFalse(in.readBoolean());

        // the next start reads them back before the menus are built
        GameEngine.AI_HELP = true;
        GameEngine.musicOn = true;
        Method load = GameEngine.class.getDeclaredMethod("loadRecord", new Class[]{int.class});
        load.setAccessible(true);
        // loadRecord is static, so it is invoked with a null target after being made accessible.
        load.invoke(null, new Object[]{new Integer(0)});
        assertFalse(GameEngine.AI_HELP);
        assertFalse(GameEngine.musicOn);
        Phone.choose(Phone.text(6));
        // The settings labels are rebuilt from the loaded flags, not from the values set just
        // before.
        assertEquals(Phone.text(43) + ": " + Phone.text(36), GameEngine.settingsMenu.items[1]);
        assertSame(Phone.text(38), GameEngine.settingsMenu.items[2]);
        backToMainMenu();
    }

    @Test
    public void d_helpTopicsOpenScrollingPages() throws Exception {
        Phone.choose(Phone.text(7));
        Menu help = GameEngine.helpMenu;
        assertSame(help, GameEngine.currentMenu);
        // Text ids of the first three topics' pages; the fourth topic holds tips 50 to 55.
        int[] bodies = {42, 307, 46};
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.SELECT);
            Menu page = GameEngine.currentMenu;
            assertEquals(2, page.type);
            assertSame(help.items[i], page.title);
            if (i < 3) {
                // Newlines and runs of spaces are flattened on both sides, because the page splits
                // the text into rows that body joins with spaces.
                assertEquals(Phone.text(bodies[i]).replace('\n', ' ').replaceAll(" +", " ").trim(), body(page).replaceAll(" +", " ").trim());
            } else {
                for (int t = 50; t <= 55; t++) {
                    // Only each tip's first word is sought, since wrapping may split the rest of
                    // the tip across rows.
                    assertTrue("tip " + t, body(page).replaceAll(" +", " ").indexOf(Phone.text(t).split(" ")[0]) >= 0);
                }
                assertTrue("tips need scrolling", page.size() > GameEngine.visibleItems);
                // On a page, DOWN scrolls by one row, taking scroll from 0 to 1, and UP brings it
                // back.
                Phone.press(Phone.DOWN);
                assertEquals(1, page.scroll);
                Phone.press(Phone.UP);
                assertEquals(0, page.scroll);
            }
            Phone.press(Phone.BACK);
            assertSame(help, GameEngine.currentMenu);
            // DOWN moves the help cursor to the next topic before the next SELECT.
            Phone.press(Phone.DOWN);
        }
        backToMainMenu();
    }

    @Test
    public void e_aboutShowsTitleAndJadVersion() throws Exception {
        Phone.choose(Phone.text(8));
        String about = body(GameEngine.currentMenu);
        assertTrue(about, about.indexOf(Phone.text(1)) >= 0);
        assertTrue(about, about.indexOf("Version 1.0.0") >= 0);
        backToMainMenu();
    }

    @Test
    public void f_campaignSkirmishAndLoadReachTheWorldStart() throws Exception {
        Phone.choose(Phone.text(3));
        // With no mission unlocked the campaign list has one entry, which starts scenario 0 at the
        // difficulty choice.
        assertEquals(1, GameEngine.scenarioMenu.size());
        Phone.choose(Phone.text(12));
        assertSame(GameEngine.difficultyMenu, GameEngine.currentMenu);
        assertEquals(0, GameEngine.scenario);
        backToMainMenu();

        // Unlocking mission 2 lists three missions, the third labelled by text 19 with %U replaced
        // by 3, and UP from row 0 wraps to it.
        GameEngine.unlockedMission = 2;
        Phone.choose(Phone.text(3));
        Phone.choose(Phone.text(13));
        assertSame(GameEngine.stageMenu, GameEngine.currentMenu);
        assertEquals("missions 1 to 3 unlocked", 3, GameEngine.stageMenu.size());
        assertEquals(Phone.text(19).replace("%U", "3"), GameEngine.stageMenu.items[2]);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals(2, GameEngine.scenario);
        assertSame(GameEngine.difficultyMenu, GameEngine.currentMenu);
        GameEngine.unlockedMission = 0;
        backToMainMenu();

        Phone.choose(Phone.text(4));
        assertSame(GameEngine.mapMenu, GameEngine.currentMenu);
        // mapList holds two values per map, so it has half as many rows, and the first row's name
        // is text 209 plus its first value.
        assertEquals(GameWorld.mapList.length / 2, GameEngine.mapMenu.size());
        assertEquals(Phone.text(209 + GameWorld.mapList[0]), GameEngine.mapMenu.items[0]);
        // SELECT picks the first map, then DOWN and SELECT pick difficulty 1, which opens a
        // summary with action 3 naming the map.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(1, GameEngine.difficulty);
        Menu summary = GameEngine.currentMenu;
        assertEquals(3, summary.action);
        assertSame(Phone.text(121), summary.title);
        String text = body(summary);
        assertTrue(text, text.indexOf(Phone.text(209 + GameWorld.mapList[0])) >= 0 && text.indexOf(Phone.text(24)) >= 0);
        backToMainMenu();

        Phone.choose(Phone.text(5));
        assertSame(GameEngine.saveSlotsMenu, GameEngine.currentMenu);
        // All three slots show the empty label, and selecting one stays on the slot list.
        for (int i = 0; i < 3; i++) {
            assertSame(Phone.text(15), GameEngine.saveSlotsMenu.items[i]);
        }
        Phone.press(Phone.SELECT);
        assertSame("an empty slot loads nothing", GameEngine.saveSlotsMenu, GameEngine.currentMenu);
        backToMainMenu();
    }

    @Test
    public void g_pauseStopsMusicAndAKeyResumes() throws Exception {
        GameEngine.soundOn = true;
        GameEngine.playMusic(0);
        assertNotNull(Phone.field(GameEngine.class, "player"));
        // hideNotify pauses the game into state 4 and drops the music player; showNotify alone
        // keeps it paused until a key is pressed.
        GameEngine.instance.hideNotify();
        Phone.waitFor("pause screen", new Phone.Check() { public boolean ok() { return GameEngine.state == 4; } });
        assertNull("music stopped", Phone.field(GameEngine.class, "player"));
        GameEngine.instance.showNotify();
        Thread.sleep(200);
        assertEquals(4, GameEngine.state);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menu again", new Phone.Check() { public boolean ok() { return Phone.atMenu(GameEngine.mainMenu); } });
        Phone.waitFor("music again", new Phone.Check() { public boolean ok() throws Exception { return Phone.field(GameEngine.class, "player") != null; } });
    }

    @Test
    public void h_debugListAndCheat() throws Exception {
        Phone.press(Phone.DEBUG);
        assertTrue(GameEngine.debugMenuOpen);
        // Debug list entries 12 and 14 are each opened; selecting closes the list and sets
        // debugMode to the entry's index.
        final int[] modes = {12, 14};
        for (int i = 0; i < modes.length; i++) {
            while (GameEngine.debugMenuIndex != modes[i]) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.SELECT);
            assertFalse(GameEngine.debugMenuOpen);
            assertEquals(modes[i], GameEngine.debugMode);
            // The wait gives the memory graph time to fill its last sample slot.
            Thread.sleep(300);
            if (modes[i] == 12) {
                assertTrue("memory graph sampled", GameEngine.instance.memoryHistory[63] > 0);
            }
            // The first DEBUG press clears the mode to -1 and the second reopens the list for the
            // next entry.
            Phone.press(Phone.DEBUG);
            assertEquals(-1, GameEngine.debugMode);
            Phone.press(Phone.DEBUG);
        }
        // Entry 8 turns on allMissions, after which the campaign's stage list shows every mission.
        while (GameEngine.debugMenuIndex != 8) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.SELECT);
        assertTrue(GameEngine.allMissions);
        Phone.choose(Phone.text(3));
        Phone.choose(Phone.text(13));
        assertEquals(GameWorld.missions.length, GameEngine.stageMenu.size());
        backToMainMenu();

        // This key sequence, ending in two DEBUG presses, opens the debug options menu, whose
        // first row shows allMissions as true, and SELECT there turns it off.
        int[] cheat = {Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.LEFT,
                Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DEBUG, Phone.DEBUG};
        for (int i = 0; i < cheat.length; i++) {
            Phone.press(cheat[i]);
        }
        assertSame(GameEngine.debugOptionsMenu, GameEngine.currentMenu);
        assertEquals(Phone.text(298) + ": true", GameEngine.debugOptionsMenu.items[0]);
        Phone.press(Phone.SELECT);
        assertFalse(GameEngine.allMissions);
        backToMainMenu();
    }

    @Test
    public void i_exitNoReturnsYesEnds() throws Exception {
        Phone.choose(Phone.text(9));
        assertSame(GameEngine.confirmMenu, GameEngine.currentMenu);
        // No is preselected, so the first SELECT returns to the main menu.
        assertEquals(1, GameEngine.confirmMenu.selected);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.atMenu(GameEngine.mainMenu));
        Phone.choose(Phone.text(9));
        // UP moves to Yes, which stops the game loop, and the host then lets go of the MIDlet.
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertFalse(GameEngine.running);
        Phone.waitFor("the host ends the MIDlet", new Phone.Check() { public boolean ok() { return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMidlet); } });
    }
}
