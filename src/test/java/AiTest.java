/*
 * Drives the computer players through one shared static world, in name order, created once as a
 * stepped skirmish. Each step runs whole frames and refills the player's town centre, so the match
 * cannot end mid-test. Test a waits until owner 1 has advanced an age and sent a unit near the
 * player's base. Test b plants raiders at owner 1's base, then reads private planner fields
 * through Phone.get. Test d quits and starts mission 15 in place of the skirmish, and the class
 * restores the paused flag afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The computer players, stepped frame by frame in a skirmish and on mission 15. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AiTest {
    /**
     * Shared by every test, so later tests see the state the earlier ones left, and test d
     * replaces it with a new game.
     */
    static GameWorld world;

    @BeforeClass
    public static void startGame() throws Exception {
        world = Phone.steppedSkirmish();
    }

    @AfterClass
    public static void resume() {
        GameEngine.paused = false;
    }

    /** Steps the world; the player's town centre is kept standing so the game goes on. */
    static void step(int frames) {
        // Looked up once, so the same unit is healed after each frame for the whole call.
        Unit centre = world.findOwned(3, 1, 0);
        for (int f = 0; f < frames; f++) {
            world.updateFrame();
            centre.values[0] = (short) centre.getMaxHealth();
        }
    }

    /**
     * Counts owner's units that are present, alive and have a nonzero stats[12]; null slots in the
     * owner's array are skipped.
     */
    static int soldiers(int owner) {
        int n = 0;
        Unit[] list = world.ownerUnits[owner];
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && list[i].isAlive() && list[i].stats[12] != 0) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void a_gathersBuildsTrainsAttacksAndAdvances() {
        int[] gained = new int[3];
        boolean attacked = false;
        // Only rises between samples count as gathered, so spending cannot cancel them: 100, then
        // 80, then 130 adds 0 and then 50.
        int[] last = {world.reserves[1][0], world.reserves[1][1], world.reserves[1][2]};
        Unit home = world.findOwned(3, 1, 0);
        // Up to 480 batches of 20 frames, that is 9600 frames, ending early once owner 1 is past
        // age 0 and one of its units with nonzero stats[12] has come within distance 8 of the
        // player's centre.
        for (int s = 0; s < 480 && (world.ageLevels[1] == 0 || !attacked); s++) {
            step(20);
            for (int r = 0; r < 3; r++) {
                gained[r] += Math.max(0, world.reserves[1][r] - last[r]);
                last[r] = world.reserves[1][r];
            }
            Unit[] list = world.ownerUnits[1];
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null && list[i].stats[12] != 0 && GameWorld.distance(list[i].tileX, list[i].tileY, home.tileX, home.tileY) < 8) {
                    attacked = true;
                }
            }
        }
        for (int r = 0; r < 3; r++) {
            assertTrue("resource " + r + " gathered", gained[r] > 0);
        }
        assertTrue("a house", world.countOwned(3, 2, 1) > 0);
        assertTrue("an outpost", world.countOwned(3, 3, 1) > 0);
        assertTrue("settlers trained", world.countOwned(2, 0, 1) > 3);
        assertTrue("a squad reached the player's base", attacked);
        assertTrue("the next age", world.ageLevels[1] >= 1);
    }

    @Test
    public void b_defendersAnswerAnAttackOnTheirBase() throws Exception {
        Unit base = world.findOwned(3, 1, 1);
        Vector raiders = new Vector();
        for (int i = 0; i < 3; i++) {
            int[] spot = world.findTileNear(base.tileX - 2, base.tileY - 2 + i, 1, -1, 6, null);
            // Each raider is placed on a free tile found near the base, counted in player 0's
            // population and ordered to attack the base itself.
            Unit u = Unit.createUnit(1, 0, spot[0], spot[1]);
            world.addUnit(u);
            world.addPopulation(0, 1);
            u.attackOrMove(base.tileX, base.tileY, base);
            raiders.addElement(u);
        }
        step(400);
        int hurt = 0;
        for (int i = 0; i < raiders.size(); i++) {
            Unit u = (Unit) raiders.elementAt(i);
            // A raider counts as fought when it is dead or below its full health, and all three
            // must be.
            if (!u.isAlive() || u.values[0] < u.getMaxHealth()) {
                hurt++;
            }
        }
        assertEquals("every raider is fought", 3, hurt);
        // plan passes closer together than the 16 cells of the map still let a resource scan end
        AiPlanner.planInterval = 10;
        step(120);
        boolean scanned = false;
        for (int f = 0; f < 100 && !scanned; f++) {
            step(1);
            // The private scanDone flag is polled one frame at a time, for up to 100 frames.
            scanned = (Boolean) Phone.get(world.aiControllers[1], "scanDone");
        }
        // The pass spacing is put back to 100 so later steps plan at the usual rate.
        AiPlanner.planInterval = 100;
        assertTrue("resource scan done", scanned);
        // a house razed while it is a foundation frees the planner's held slot
        AiPlanner ai = world.aiControllers[1];
        // Resources are topped up, and population is set above the cap by five for each held slot,
        // before waiting up to 4000 frames for a unit of owner 1 matching kind 3 and stats[4] 2,
        // the kind test a counts as a house, in state 0 with health above zero.
        world.addResources(1, new short[]{2000, 2000, 2000});
        world.population[1] = world.populationCap[1] + 5 * (Integer) Phone.get(ai, "heldCount");
        Unit house = null;
        for (int f = 0; f < 4000 && house == null; f++) {
            step(1);
            Unit[] list = world.unitsByPlayer[1];
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null && list[i].kind == 3 && list[i].stats[4] == 2 && list[i].state == 0 && list[i].values[0] > 0) {
                    house = list[i];
                }
            }
        }
        int held = (Integer) Phone.get(ai, "heldCount");
        house.takeDamage(null, 1000);
        // One thousand damage razes the foundation, and the held count must drop by exactly one.
        assertEquals(held - 1, ((Integer) Phone.get(ai, "heldCount")).intValue());
    }

    @Test
    public void d_onMissionFifteenBothComputerPlayersAct() throws Exception {
        GameEngine.paused = false;
        // The running skirmish is quit, missions are unlocked only while mission index 14 starts,
        // and the game is paused again so only step advances it.
        Phone.quitGame();
        GameEngine.allMissions = true;
        world = Phone.play(14, 0);
        GameEngine.allMissions = false;
        GameEngine.paused = true;
        Thread.sleep(200);
        int[] stock = new int[3];
        for (int p = 1; p < 3; p++) {
            // Each computer player's total stock is recorded, and the check only needs it to
            // differ after 1200 frames, so gathering or spending both pass.
            stock[p] = world.reserves[p][0] + world.reserves[p][1] + world.reserves[p][2];
        }
        step(1200);
        for (int p = 1; p < 3; p++) {
            assertTrue("player " + p + " builds", world.buildingCount[p] > 1);
            assertTrue("player " + p + " gathers", stock[p] != world.reserves[p][0] + world.reserves[p][1] + world.reserves[p][2]);
        }
    }
}
