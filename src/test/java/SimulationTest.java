/*
 * Drives one shared skirmish world through its frames and its key handling to check gathering,
 * building, training, age advance, combat, tower fire and tile search. The world and the player's
 * town centre are set up once and used by every test, and the tests run in name order. Later tests
 * start from the reserves, population, cap and units that earlier ones leave behind. step advances
 * frames until a condition holds, key and click feed input that the next frame reads, and
 * reflection reaches private fields and canOrder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The simulation of a skirmish, stepped frame by frame and ordered through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SimulationTest {
    /**
     * Shared by every test, so each test starts from the state the previous one left.
     */
    static GameWorld world;
    /**
     * step refills this unit's health after every frame, so the combat tests cannot destroy it.
     */
    static Unit centre;

    @BeforeClass
    public static void startGame() throws Exception {
        world = Phone.steppedSkirmish();
        centre = world.findOwned(3, 1, 0);
    }

    @AfterClass
    public static void resume() {
        // Clears the engine's pause flag once the class finishes, so the engine is not left paused
        // for anything run afterwards.
        GameEngine.paused = false;
    }

    /**
     * A condition that step polls between frames.
     */
    interface Until {
        boolean ok();
    }

    /** Steps up to max frames until the check holds, keeping the town centre standing. */
    static boolean step(int max, Until until) {
        // The condition is checked before each frame, so one that already holds costs no frames.
        // After max frames it is checked once more. With a null condition this runs exactly max
        // frames and returns true, so step(1, null) advances one frame.
        for (int f = 0; f < max; f++) {
            if (until != null && until.ok()) {
                return true;
            }
            world.updateFrame();
            // values[0] is compared with getMaxHealth throughout these tests; setting it back each
            // frame keeps the centre at full health.
            centre.values[0] = (short) centre.getMaxHealth();
        }
        return until == null || until.ok();
    }

    /** A key press read by the next frame. */
    static void key(int code) {
        // Press and release both happen before the frame runs, so each call is one press that the
        // following single frame handles.
        GameEngine.instance.keyPressed(code);
        GameEngine.instance.keyReleased(code);
        step(1, null);
    }

    static void click(int x, int y) {
        // The cursor is moved first, so the FIRE press selects or gives an order at that tile.
        world.cursor.setTile(x, y);
        key(Phone.FIRE);
    }

    static void rich() {
        for (int r = 0; r < 3; r++) {
            // Sets all three of player 0's stocks to 2000, so the cost checks in the building and
            // training tests pass.
            world.reserves[0][r] = 2000;
        }
    }

    static Unit spawn(int type, int owner, int x, int y) {
        // Search mode 1 within radius 10 gives a free tile near the asked one, so two spawns at
        // the same point do not stack.
        int[] spot = world.findTileNear(x, y, 1, -1, 10, null);
        Unit u = Unit.createUnit(type, owner, spot[0], spot[1]);
        world.addUnit(u);
        // Population is raised by one for the new unit, and clearOrders leaves it with no orders.
        world.addPopulation(owner, 1);
        u.clearOrders();
        return u;
    }

    static boolean canOrder(int slot) throws Exception {
        // canOrder is not public, so it is looked up and opened by reflection.
        Method m = GameWorld.class.getDeclaredMethod("canOrder", int.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(world, slot);
    }

    static boolean has(Unit[] list, Unit u) {
        for (int i = 0; i < list.length; i++) {
            // Matches by identity, not equals.
            if (list[i] == u) {
                return true;
            }
        }
        return false;
    }

    static Unit settler(int i) {
        Unit[] list = world.ownerUnits[0];
        for (int k = 0; k < list.length; k++) {
            // The post-decrement counts down the matches, so i = 0 returns the first living type-0
            // unit of player 0 and i = 1 the second. The method returns null when fewer exist.
            if (list[k] != null && list[k].isTypeOf(0) && list[k].isAlive() && i-- == 0) {
                return list[k];
            }
        }
        return null;
    }

    @Test
    public void a_settlersGatherFoodWoodAndGoldUntilTheTileIsWorkedOut() throws Exception {
        // A copy is taken before gathering starts, so the stocks can be compared with their
        // starting values.
        final int[] before = (int[]) world.reserves[0].clone();
        final Unit[] s = {settler(0), settler(1), settler(2)};
        for (int r = 0; r < 3; r++) {
            int[] tile = world.findTileNear(centre.tileX, centre.tileY, 2, -1, 30, new int[]{r});
            assertNotNull("resource " + r + " near", tile);
            // Emptying the group makes the click select only this settler and not add it to
            // earlier picks.
            world.groups[0].removeAllElements();
            click(s[r].tileX, s[r].tileY);
            click(tile[0], tile[1]);
            // The ordered resource index is stored in stats[19].
            assertEquals("ordered onto resource " + r, r, s[r].stats[19]);
        }
        assertTrue("three stocks rise", step(1500, new Until() { public boolean ok() {
            // Each stock must rise by at least two, so a single stray unit does not count as
            // gathering.
            return world.reserves[0][0] > before[0] + 1 && world.reserves[0][1] > before[1] + 1 && world.reserves[0][2] > before[2] + 1; } }));

        final Unit w = s[0];
        assertTrue("working", step(200, new Until() { public boolean ok() { return w.state == 3 && w.stats[23] != -1; } }));
        final int x = w.stats[23], y = w.stats[24];
        // A nonzero count in these cell bits at the worked tile means the worker is registered
        // there.
        assertTrue("worker counted on the tile", world.cellBits(7168, 10, x, y) > 0);
        byte[] amounts = (byte[]) Phone.get(world, "amounts");
        // amounts holds one byte per tile, indexed y * mapWidth + x. Leaving two units makes the
        // tile run out within the step limit.
        amounts[y * world.mapWidth + x] = 2;
        int food = world.reserves[0][0];
        assertTrue("worked out", step(200, new Until() { public boolean ok() { return world.terrainAt(x, y) == 2; } }));
        // Food is resource 0, so the two remaining units add exactly 2.
        assertEquals("the last two units paid", food + 2, world.reserves[0][0]);
        assertEquals(0, amounts[y * world.mapWidth + x]);
        assertEquals("no worker counted", 0, world.cellBits(7168, 10, x, y));
        step(100, null);
        // After the tile is worked out, the settler's work tile in stats[23] and stats[24] has
        // moved elsewhere.
        assertFalse("no more work there", w.stats[23] == x && w.stats[24] == y);
    }

    @Test
    public void b_settlerBuildsAHouse() throws Exception {
        rich();
        final Unit s = settler(0);
        world.groups[0].removeAllElements();
        click(s.tileX, s.tileY);
        // Pressing FIRE on the selected settler opens its panel. Up to three presses are allowed
        // until panelSlots appears.
        for (int i = 0; i < 3 && Phone.get(world, "panelSlots") == null; i++) {
            key(Phone.FIRE);
        }
        // DOWN moves to the second slot, which the next assertion expects to be placeType 2.
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals("placing a house", 2, ((Integer) Phone.get(world, "placeType")).intValue());
        int[] spot = world.findTileNear(s.tileX, s.tileY, 3, -1, 10, new int[]{0, 2});
        int wood = world.reserves[0][1];
        int cap = world.populationCap[0];
        click(spot[0], spot[1]);
        final Unit house = world.findBuildingAt(spot[0], spot[1]);
        assertEquals("a foundation", 0, house.state);
        // The wood cost is read from slotTable[1][1], the table that the placement charges from.
        assertEquals("paid", wood - GameWorld.slotTable[1][1], world.reserves[0][1]);
        step(20, null);
        // After 20 frames the health has climbed past 5 while the state is still 0 (foundation).
        assertTrue("rising", house.values[0] > 5 && house.state == 0);
        assertTrue("built", step(300, new Until() { public boolean ok() { return house.state != 0; } }));
        assertEquals(house.getMaxHealth(), house.values[0]);
        // A finished house raises the cap by 5.
        assertEquals("cap grows", cap + 5, world.populationCap[0]);
        Vector texts = (Vector) Phone.get(world, "floatTexts");
        String named = GameEngine.formatText(144, new String[]{world.getLabel(0, 2)});
        boolean found = false;
        for (int i = 0; i < texts.size(); i++) {
            // Each floatTexts entry is an Object[] whose element 0 is the shown string.
            found |= named.equals(((Object[]) texts.elementAt(i))[0]);
        }
        assertTrue(named, found);
        // The builder ends within one tile of the house.
        assertTrue("a settler beside it", world.isReachable(s, house, 1));
        // a foundation razed before it stands takes no cap away
        spot = world.findTileNear(s.tileX, s.tileY, 3, -1, 10, new int[]{0, 2});
        // The building is created directly, with no settler and no cost, so only the razing path
        // is exercised.
        Unit ruin = Unit.createBuilding(2, 0);
        world.addUnit(ruin);
        ruin.showAt(spot[0], spot[1]);
        ruin.values[0] = 1;
        ruin.takeDamage(null, 1000);
        assertFalse(has(world.entities, ruin));
        assertEquals(cap + 5, world.populationCap[0]);
    }

    @Test
    public void c_townCentreTrainsSettlersQueuesThemAndRefusesWhenFull() throws Exception {
        rich();
        click(centre.tileX, centre.tileY);
        int food = world.reserves[0][0];
        int pop = world.population[0];
        final int count = world.countOwned(2, 0, 0);
        Unit[] old = (Unit[]) world.ownerUnits[0].clone();
        key(Phone.FIRE);
        // One settler costs 50 food, taken when it is queued.
        assertEquals("cost taken", food - 50, world.reserves[0][0]);
        // Population counts a unit as soon as it is queued, not only when it is trained.
        assertEquals("population counts it", pop + 1, world.population[0]);
        for (int i = 0; i < 5; i++) {
            key(Phone.FIRE);
        }
        // Queue entries are slot/count pairs. Six presses on slot 8 fill one entry to 5, and the
        // sixth opens a new entry with count 1.
        assertEquals("stacked to maxStack, then a new entry", "[8, 5, 8, 1]", Arrays.toString(centre.paths[0]));
        // BACK closes the panel so the later clicks start from no selection.
        key(Phone.BACK);
        assertTrue("trained", step(150, new Until() { public boolean ok() { return world.countOwned(2, 0, 0) > count; } }));
        // One settler finished, so the first entry drops from 5 to 4.
        assertEquals("queue counts down", "[8, 4, 8, 1]", Arrays.toString(centre.paths[0]));
        for (int i = 0; i < world.ownerUnits[0].length; i++) {
            Unit u = world.ownerUnits[0][i];
            if (u != null && !has(old, u)) {
                assertTrue("beside the centre", u.isTypeOf(0) && world.isReachable(u, centre, 2));
            }
        }
        // Removing the remaining 4 and 1 empties the queue. The 5 population they held is handed
        // back below, because queued units were already counted.
        centre.decrementQueue(0, 4);
        centre.decrementQueue(0, 1);
        assertEquals(0, centre.paths[0].length);
        world.addPopulation(0, -5);

        // Setting the cap equal to the population makes the next train request hit the limit.
        world.populationCap[0] = world.population[0];
        food = world.reserves[0][0];
        click(centre.tileX, centre.tileY);
        key(Phone.FIRE);
        assertEquals("refused", Phone.text(135), Phone.get(world, "message"));
        assertEquals(food, world.reserves[0][0]);
        assertEquals(0, centre.paths[0].length);
        key(Phone.BACK);
        // Leaves room for the units that later tests spawn.
        world.populationCap[0] += 10;
    }

    @Test
    public void d_ageAdvanceRaisesLevelsAndUnlocks() throws Exception {
        rich();
        // A type-1 unit made at age 0 gives the base values that the post-advance checks scale.
        Unit w = Unit.createUnit(1, 0, 0, 0);
        assertEquals(60, w.getMaxHealth());
        assertEquals(25, Unit.computeAttackPower(0, 2, 6, false));
        assertFalse("range needs age 1", canOrder(4));
        // A refused canOrder also sets the message, here text 186 filled with text 174.
        assertEquals(GameEngine.formatText(186, new String[]{Phone.text(174)}), Phone.get(world, "message"));
        click(centre.tileX, centre.tileY);
        // DOWN then FIRE picks the centre's second slot, which queues slot 16.
        key(Phone.DOWN);
        key(Phone.FIRE);
        key(Phone.BACK);
        assertEquals("advance queued", 16, centre.paths[0][0]);
        assertTrue("next age", step(500, new Until() { public boolean ok() { return world.ageLevels[0] == 1; } }));
        assertEquals(0, centre.paths[0].length);
        // The advance also updates attackTable[0][0], checked to be 1.
        assertEquals(1, world.attackTable[0][0]);
        assertTrue("range allowed", canOrder(4));
        // 60 * 110 / 100 = 66.
        assertEquals("HP factor 110", 66, w.getMaxHealth());
        // 25 * 110 / 100 = 27.5, truncated to 27.
        assertEquals("attack factor 110", 27, Unit.computeAttackPower(0, 2, 6, false));
    }

    @Test
    public void e_soldierChasesAndKillsAnEnemy() {
        final Unit w = spawn(1, 0, centre.tileX + 6, centre.tileY + 2);
        // An enemy type-0 unit two tiles east of the soldier, with no order given to either.
        final Unit e = spawn(0, 1, w.tileX + 2, w.tileY);
        w.takeDamage(null, 1);
        assertTrue("hit", step(1200, new Until() { public boolean ok() { return e.values[0] < e.getMaxHealth(); } }));
        final int wx = w.tileX, wy = w.tileY;
        assertTrue("chased", step(600, new Until() { public boolean ok() { return w.tileX != wx || w.tileY != wy; } }));
        assertTrue("dies", step(1200, new Until() { public boolean ok() { return !e.isAlive(); } }));
        // State 4 while the death animation plays.
        assertEquals("death animation", 4, e.state);
        // The unit leaves its owner's list at death but stays in entities until the animation
        // ends.
        assertFalse("off the team", has(world.ownerUnits[1], e));
        assertTrue("removed", step(200, new Until() { public boolean ok() { return !has(world.entities, e); } }));
        // an idle settler near an enemy with no free tile beside it gives up instead of retrying
        Unit t = spawn(1, 1, centre.tileX + 6, centre.tileY + 2);
        for (int i = 0; i < 9; i++) {
            if (i != 4) {
                // i % 3 - 1 and i / 3 - 1 give offsets from -1 to 1. Skipping i = 4 skips the
                // centre, so eight soldiers fill every tile around the enemy.
                spawn(1, 0, t.tileX + i % 3 - 1, t.tileY + i / 3 - 1);
            }
        }
        Unit s = spawn(0, 0, t.tileX + 3, t.tileY);
        s.autoAct(false);
        // With no free tile next to the target, autoAct leaves linked[0] null instead of keeping
        // the enemy as a target.
        assertEquals(null, s.linked[0]);
    }

    @Test
    public void f_raidersHitABuildingAndAnUnseenAttackWarns() throws Exception {
        final Unit base = world.findOwned(3, 1, 1);
        final int hp = base.values[0];
        Unit r = null;
        for (int i = 0; i < 3; i++) {
            // Three soldiers in a column two tiles up-left of the enemy base, each ordered onto
            // it.
            r = spawn(1, 0, base.tileX - 2, base.tileY - 2 + i);
            r.attackOrMove(base.tileX, base.tileY, base);
        }
        assertTrue("building hurt", step(400, new Until() { public boolean ok() { return base.values[0] < hp; } }));
        // Clearing the cooldown and the alert tile makes sure the next warning can fire and can be
        // seen to set both.
        world.warnCooldown = 0;
        world.alertTile = null;
        // An enemy next to the last raider starts the fight that should raise the warning.
        spawn(1, 1, r.tileX - 1, r.tileY - 1);
        assertTrue("warned", step(300, new Until() { public boolean ok() { return world.warnCooldown > 0; } }));
        assertEquals(Phone.text(142), Phone.get(world, "message"));
        assertNotNull("jump target", world.alertTile);
    }

    @Test
    public void g_outpostShootsAnEnemyInRange() {
        // Search mode 2 with {0, 3} near the top-right corner finds the tile where the outpost is
        // placed.
        int[] spot = world.findTileNear(world.mapWidth - 6, 3, 3, -1, 10, new int[]{0, 3});
        Unit post = Unit.createBuilding(3, 0);
        world.addUnit(post);
        post.showAt(spot[0], spot[1]);
        // finishBuild skips construction, so the outpost can act at once.
        post.finishBuild(false);
        final Unit e = spawn(1, 1, spot[0] + 3, spot[1]);
        e.flags[3] = true;
        final boolean[] shot = {false};
        assertTrue("hit", step(120, new Until() { public boolean ok() {
            for (int i = 0; i < world.entities.length; i++) {
                // Any entity of kind 5 seen while stepping counts as a fired projectile.
                shot[0] |= world.entities[i] != null && world.entities[i].kind == 5;
            }
            return e.values[0] < e.getMaxHealth(); } }));
        assertTrue("a projectile", shot[0]);
        // The loss is expected to be 6, give or take 1.
        assertEquals("tower damage", e.getMaxHealth() - 6, e.values[0], 1);
    }

    @Test
    public void h_searchModesFindTheAskedTileOrNothing() {
        // Mode 0 from the centre returns a walkable tile one step from its footprint.
        int[] t = world.findTileNear(centre.tileX, centre.tileY, 0, -1, 5, null);
        assertTrue(world.isWalkable(t[0], t[1]));
        assertEquals("beside the footprint", 1, GameWorld.distance(t[0], t[1], centre.tileX, centre.tileY));
        Unit s = spawn(0, 0, centre.tileX + 3, centre.tileY + 3);
        t = world.findTileNear(s.tileX, s.tileY, 0, -1, 5, null);
        // Mode 0 accepts the settler's own tile.
        assertTrue("walkable", t[0] == s.tileX && t[1] == s.tileY);
        t = world.findTileNear(s.tileX, s.tileY, 1, -1, 5, null);
        // Mode 1 skips the tile the settler occupies and returns a neighbour at distance 1.
        assertFalse("not a reserved tile", t[0] == s.tileX && t[1] == s.tileY);
        assertEquals(1, GameWorld.distance(t[0], t[1], s.tileX, s.tileY));
        t = world.findTileNear(centre.tileX, centre.tileY, 2, -1, 40, new int[]{1});
        // Mode 2 with {1} returns a tile whose terrain is 11.
        assertEquals("wood", 11, world.terrainAt(t[0], t[1]));
        // A radius of 0 finds no resource tile, so the search returns null.
        assertNull("none in range", world.findTileNear(centre.tileX, centre.tileY, 2, -1, 0, new int[]{1}));
    }
}
