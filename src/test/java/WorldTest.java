/*
 * Plays the game from its main menu through simulated key presses. It covers starting the first
 * mission and a skirmish, scrolling the cursor and view, ordering a settler and a large group, and
 * opening the build and train panels with and without resources. The game is started once for the
 * class and tests run in name order. From d onward each test works on GameEngine.instance.world,
 * which after c is the skirmish it started, and opens with closePopups. paint renders the world
 * offscreen so the HUD can be checked by its pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world's set-up, picture and the player's controls, played through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toMainMenu(true);
    }

    /**
     * Draws into a 128x149 offscreen image and returns its ARGB pixels row by row, 128 per row.
     */
    private static int[] paint(GameWorld world) {
        Image image = Image.createImage(128, 149);
        Graphics g = image.getGraphics();
        world.paint(g);
        int[] px = new int[128 * 149];
        image.getRGB(px, 0, 128, 0, 0, 128, 149);
        return px;
    }

    private static boolean hudDrawn(GameWorld world) {
        int[] px = paint(world);
        // The HUD strip is the bottom ageBarHeight rows. With a height of 10 they would be rows
        // 139 to 148.
        int hudTop = 149 - GameEngine.ageBarHeight;
        boolean drawn = false;
        for (int i = hudTop * 128; i < px.length; i++) {
            // The strip counts as drawn when any pixel differs from its first one, so a flat fill
            // returns false.
            drawn |= px[i] != px[hudTop * 128];
        }
        return drawn;
    }

    private static Unit own(GameWorld world, int kind, int type) {
        // Looks up a unit or building of this kind and type owned by player 0.
        return world.findOwned(kind, type, 0);
    }

    @Test
    public void a_firstMissionShowsTheBaseAndTheHud() throws Exception {
        GameWorld world = Phone.play(0, 0);
        assertEquals(0, Phone.get(world, "mission"));
        Unit centre = own(world, 3, 1);
        assertNotNull("town centre", centre);
        // The first mission starts with three kind-2 type-0 units and a population of 3.
        assertEquals(3, world.countOwned(2, 0, 0));
        assertEquals(3, world.population[0]);
        assertTrue(world.hasCellBits(508, 2, centre.tileX, centre.tileY));
        assertTrue("the HUD strip shows the stocks", hudDrawn(world));
        // Damaging the centre should add its health bar to the HUD while the stocks are still
        // drawn.
        centre.takeDamage(null, 100);
        assertTrue("and beside a health bar", hudDrawn(world));
        assertTrue("in-game music", GameEngine.musicTrack >= 1 && GameEngine.musicTrack <= 3);
        assertNotNull(Phone.field(GameEngine.class, "player"));
        // Leaves the mission so c starts a fresh game.
        Phone.quitGame();
    }

    @Test
    public void c_skirmishMapWithTheEnemyUnderTheFog() throws Exception {
        GameWorld world = Phone.play(-1, 1);
        // Skirmish map 1 is expected to take its width from mapList[3].
        assertEquals(GameWorld.mapList[3], world.mapWidth);
        assertEquals(2, world.players);
        Unit enemy = world.findOwned(3, 1, 1);
        // The cell bits set at the player's centre in a are clear at the enemy's centre.
        assertFalse(world.hasCellBits(2, 1, enemy.tileX, enemy.tileY));
        assertFalse(world.hasCellBits(508, 2, enemy.tileX, enemy.tileY));
    }

    @Test
    public void d_cursorScrollsTheViewToTheEdgeAndNamesWhatIsUnder() throws Exception {
        Phone.closePopups();
        GameWorld world = GameEngine.instance.world;
        int lastView = -1;
        int steps = 0;
        // Each DOWN press moves both tileX and tileY, so reaching the last column also reaches the
        // last row. The 200-press cap ends the loop if the edge is never reached.
        while (world.cursor.tileX < world.mapWidth - 1 && steps++ < 200) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(world.mapWidth - 1, world.cursor.tileX);
        assertEquals(world.mapHeight - 1, world.cursor.tileY);
        // viewY is read from GameWorld by reflection.
        int viewY = ((Integer) Phone.field(GameWorld.class, "viewY")).intValue();
        assertTrue("the view followed the cursor down", viewY > 0);
        // One more press past the corner must move neither the cursor nor the view.
        Phone.press(Phone.DOWN);
        assertEquals("the cursor stops at the edge", world.mapWidth - 1, world.cursor.tileX);
        assertEquals("the view stops at the edge", viewY, ((Integer) Phone.field(GameWorld.class, "viewY")).intValue());

        Unit centre = own(world, 3, 1);
        world.cursor.setTile(centre.tileX + 1, centre.tileY);
        // Moving away and back makes the cursor report the tile again, which refreshes infoText.
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        String info = (String) Phone.get(world, "infoText");
        assertTrue(info, info.startsWith(Phone.text(160)));
    }

    @Test
    public void e_ordersMoveASettlerAndAGroup() throws Exception {
        Phone.closePopups();
        GameWorld world = GameEngine.instance.world;
        Unit first = own(world, 2, 0);
        world.cursor.setTile(first.tileX, first.tileY);
        // findBuildingAt also returns the unit standing on a tile, so this is the settler selected
        // below.
        final Unit settler = world.findBuildingAt(first.tileX, first.tileY);
        Phone.press(Phone.FIRE);
        assertSame(settler, world.selectedUnit);
        int[] spot = world.findTileNear(settler.tileX + 4, settler.tileY + 4, 1, -1, 6, null);
        final int tx = spot[0];
        final int ty = spot[1];
        world.cursor.setTile(tx, ty);
        Phone.press(Phone.FIRE);
        assertEquals("the marker shows the target", tx, world.targetMarker.tileX);
        assertEquals(ty, world.targetMarker.tileY);
        Phone.waitFor("walk", new Phone.Check() { public boolean ok() { return settler.state == 2; } });
        // Arrival counts when the settler is within one tile of the target on each axis.
        Phone.waitFor("arrive", new Phone.Check() { public boolean ok() { return Math.abs(settler.tileX - tx) <= 1 && Math.abs(settler.tileY - ty) <= 1; } });

        Phone.press(Phone.BACK);
        // Two BACK presses clear the order and the selection before the group is built.
        Phone.press(Phone.BACK);
        // forty warriors standing together: more than 32 formation places
        GameEngine.paused = true;
        // With the engine paused and 200 ms given, the units are added while no frame runs.
        Thread.sleep(200);
        Unit other = null;
        for (int i = 0; i < 40; i++) {
            int[] free = world.findTileNear(settler.tileX - 8, settler.tileY - 8, 1, -1, 10, null);
            other = Unit.createUnit(1, 0, free[0], free[1]);
            world.addUnit(other);
        }
        GameEngine.paused = false;
        world.cursor.setTile(other.tileX, other.tileY);
        Phone.press(Phone.FIRE);
        // The first FIRE selects one warrior and the second adds the units around it.
        Phone.press(Phone.FIRE);
        Vector group = world.groups[0];
        assertEquals("select again adds the units around", 40, group.size());
        spot = world.findTileNear(other.tileX + 6, other.tileY - 6, 1, -1, 6, null);
        world.cursor.setTile(spot[0], spot[1]);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < group.size(); i++) {
            final Unit u = (Unit) group.elementAt(i);
            // Each unit must be walking or hold a path in paths[1], including those beyond the 32
            // formation places.
            Phone.waitFor("group walks", new Phone.Check() { public boolean ok() { return u.state == 2 || u.paths[1] != null; } });
        }
    }

    @Test
    public void f_buildAndTrainListsCheckCosts() throws Exception {
        Phone.closePopups();
        GameWorld world = GameEngine.instance.world;
        // Emptying the group makes the next FIRE select this settler alone.
        world.groups[0].removeAllElements();
        Unit settler = own(world, 2, 0);
        world.cursor.setTile(settler.tileX, settler.tileY);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        if (world.groups[0].size() > 1) {
            // A third press is needed only when the second one grew the group instead of opening
            // the panel.
            Phone.press(Phone.FIRE);
        }
        int[] slots = (int[]) Phone.get(world, "panelSlots");
        assertEquals("a settler offers the buildings", 8, slots.length);
        int[] stock = {world.reserves[0][0], world.reserves[0][1], world.reserves[0][2]};
        // With all stocks zero, choosing the house must fail with text 180 and leave placeType at
        // 0.
        world.reserves[0][0] = world.reserves[0][1] = world.reserves[0][2] = 0;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Phone.text(180), Phone.get(world, "message"));
        assertEquals("nothing is placed", 0, ((Integer) Phone.get(world, "placeType")).intValue());
        Phone.press(Phone.BACK);

        Unit centre = own(world, 3, 1);
        world.cursor.setTile(centre.tileX, centre.tileY);
        Phone.press(Phone.FIRE);
        slots = (int[]) Phone.get(world, "panelSlots");
        assertEquals("a town centre trains settlers", 8, slots[0]);
        // The age advance slot (16) sits second to last in the centre's list.
        assertEquals("and advances the age", 16, slots[slots.length - 2]);
        // Training with empty stocks is refused and nothing is queued.
        Phone.press(Phone.FIRE);
        assertEquals(Phone.text(180), Phone.get(world, "message"));
        assertTrue(centre.paths[0] == null || centre.paths[0].length == 0);
        world.reserves[0][0] = stock[0];
        world.reserves[0][1] = stock[1];
        world.reserves[0][2] = stock[2];
        // With the stocks restored, the same press queues a settler in slot 8.
        Phone.press(Phone.FIRE);
        assertEquals("a settler queued", 8, centre.paths[0][0]);
        Phone.press(Phone.BACK);
    }
}
