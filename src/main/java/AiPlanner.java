/*
 * Plans one computer player's moves through repeated step() calls. The first call picks a home
 * tile from the player's units, sizes a grid of 10-by-10-tile cells and moves to phase 1. After
 * that, each planInterval steps a plan pass rebuilds the hostile-weight grid, routes idle
 * carriers, tries the head entry of the training, building, age and request queues, and picks and
 * sends an attack squad; every step also advances the stage timer, and an active planner counts
 * resources in one more cell and moves the cycle. The world reports units and costs back through
 * addItem, removeItem, applyEffects, removeBuilding, releaseSlot and queueRequest, while write()
 * and read() save and load the state and relink() must follow read() to turn saved serials back
 * into units.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * AI opponent controller. Runs a per-player state machine that manages production,
 * unit targeting, threat assessment, and resource gathering on a fixed tick.
 */
public final class AiPlanner {

   // ── Tunable constants ──

   public static int planInterval = 100;
   /**
    * Divides a resource's demand to get how many carriers it wants, before the baseQuota + level
    * cap applies: demand 90 gives 3, and at level 1 the cap is 4, so 3 carriers are wanted.
    */
   public static int upkeepDivisor = 30;
   public static int baseQuota = 3;
   /**
    * Ticks of the first stage; stageTimer then restarts at (level + 1) times this, so level 1
    * arrives after 2000 steps and level 2 after 4000 more.
    */
   public static int stageDuration = 2000;
   /**
    * Indexed by level, caps how many units the target cell's weight can add to the wanted squad.
    */
   private static byte[] maxPerStage = {3, 10, 14};
   /**
    * Base of both the wanted squad size (slotBase + level + weight term) and the assigned pool
    * size (slotBase + level).
    */
   public static int slotBase = 2;
   /**
    * With outpostsPerLevel, sets how many type-3 buildings the player should own: level *
    * outpostsPerLevel + baseOutposts, which is 0 at level 0 with these values.
    */
   public static int baseOutposts = 0;
   public static int outpostsPerLevel = 1;
   /**
    * Threshold for the clustered-send roll: the squad is sent as it is when the roll is at most
    * chanceBase - level * chancePenalty, which is 25 at level 0, 18 at level 1 and 11 at level 2.
    */
   public static int chanceBase = 25;
   public static int chancePenalty = 7;

   // spawn weights per level for the 8 unit types
   private static byte[][] spawnWeights = {
      {0, 100, 0, 0, 0, 0, 0, 0},
      {0, 20, 24, 23, 23, 0, 10, 0},
      {0, 5, 15, 15, 24, 23, 8, 10}
   };

   /**
    * 0 until the first step() has run the setup, then 1 from then on.
    */
   private int phase;
   private final GameWorld game;
   private final int player;
   /**
    * Counts steps down to the next plan pass and is reset to planInterval each time it reaches
    * zero.
    */
   private int timer;
   /**
    * Runs from 0 to 2 and is raised by stageTimer; it indexes maxPerStage and spawnWeights and
    * raises several quotas.
    */
   public int level;
   public int stageTimer = stageDuration;
   /**
    * Any nonzero value keeps the pending squad from being sent.
    */
   public int busy;

   /**
    * Grid size in 10-tile cells: rows follow tile x (mapWidth) and cols follow tile y (mapHeight),
    * and a cell's index is row * cols + col.
    */
   private int rows;
   private int cols;
   /**
    * Hostile weight per cell, rebuilt from zero on each plan pass.
    */
   private byte[] cellWeights;
   /**
    * Resource tiles per cell, one count per resource index 0 to 2, filled one cell per step by the
    * scan.
    */
   private byte[][] cellCounts;
   /**
    * Next cell to scan; both cursors become -1 once the whole grid is done.
    */
   private int scanRow;
   private int scanCol;
   /**
    * True once every cell has been counted; carrier routing waits for it.
    */
   private boolean scanDone;

   /**
    * Items with stats[12] 0, handled as resource carriers whose goal is kept in stats[19], -1 for
    * none.
    */
   private Vector readyList = new Vector();
   private Vector allItems = new Vector();
   /**
    * Buildings this planner placed; their production queues count toward units in flight.
    */
   private Vector activeItems = new Vector();
   /**
    * Squad gathered for the next attack; the target update reads it, and it is handed to the world
    * on send.
    */
   public Vector pendingItems = new Vector();

   /**
    * Cell of the current attack target, -1 when there is none.
    */
   public int targetRow = -1;
   public int targetCol = -1;

   /**
    * Pool that answers callDefenders.
    */
   private Vector assignedItems = new Vector();
   /**
    * Home tile chosen at setup; new buildings are placed near it.
    */
   public int targetX = -1;
   public int targetY = -1;

   /**
    * Home cell, the origin for every distance measured on the grid.
    */
   private int cellRow = -1;
   private int cellCol = -1;
   /**
    * Set at setup when the player owns a qualifying unit; while it is false, the queueing and
    * demand methods do nothing.
    */
   public boolean active;
   /**
    * While true, step() returns at once.
    */
   public boolean finished;
   public boolean alarm;
   /**
    * While true, releaseSlot remaps resource types through cycleTable.
    */
   public boolean frozen;
   /**
    * Column of cycleTable, advanced once every 10 active steps and wrapping after 10.
    */
   public int cycle;
   private int tick;
   /**
    * Flat pairs of {age, demand-added flag}.
    */
   private int[] ageQueue = new int[0];
   /**
    * Highest age already ordered. It starts at the player's age, so the ages a slot needs and
    * the queued ages share one scale.
    */
   private int lastAgeQueued;
   /**
    * Flat pairs of {building type, demand-added flag}. The building's slot is type - 1.
    */
   private int[] buildingQueue = new int[0];
   /**
    * Type-2 buildings placed and not yet released by applyEffects or removeBuilding; each one lets
    * population run 5 above the cap before training has to wait.
    */
   private int heldCount = 0;
   /**
    * Flat pairs of {unit type, demand-added flag}. The training slot is type + 8.
    */
   private int[] trainQueue = new int[0];
   /**
    * Per resource, the summed costs of queued entries, lowered by releaseSlot; it sets how many
    * carriers each resource wants.
    */
   public short[] demand = new short[3];
   /**
    * Carriers per goal resource, recounted on each plan pass.
    */
   private byte[] typeCount = new byte[3];
   /**
    * One row per resource type and 10 columns walked by cycle; -1 means a release adds nothing.
    */
   private static final byte[][] cycleTable = {
      {0,0,1,2,-1,0,0,1,2,-1},
      {1,1,0,2,-1,1,1,0,2,-1},
      {2,2,2,2,2,0,0,-1,1,1}
   };
   /**
    * Flat triples of {requester type, slot, demand-added flag}.
    */
   private int[] requests = new int[0];
   /**
    * Unit serials of readyList, allItems, activeItems, pendingItems and assignedItems, kept by
    * read() until relink() turns them back into units.
    */
   private int[][] savedSerials;

   // ── Constructor ──

   public AiPlanner(GameWorld game, int player) {
      // Everything else waits for the first step(), which needs the world's units and map size.
      this.game = game;
      this.player = player;
      this.phase = 0;
   }

   // ── Internal helpers ──

   private byte[] findBestCell(int slot) {
      // Among cells holding the given resource, picks the one with the least hostile weight and
      // breaks ties by distance from home, so a lower weight wins even when that cell is farther.
      // With weight 2 at distance 1 and weight 0 at distance 5, the second cell is chosen. Returns
      // {row, col, tile count}, or null when no cell holds the resource.
      byte bestQuality = -1;
      int bestDist = Integer.MAX_VALUE;
      int bestR = -1;
      int bestC = -1;
      int bestWeight = Integer.MAX_VALUE;

      for (int r = 0; r < rows; r++) {
         for (int c = 0; c < cols; c++) {
            byte count = cellCounts[r * cols + c][slot];
            if (count > 0) {
               byte weight = cellWeights[r * cols + c];
               int dist = GameWorld.distance(cellRow, cellCol, r, c);
               byte qual;
               // bestWeight moves only on a strictly lower weight; on equal weight, only a closer
               // cell replaces the best.
               if (weight < bestWeight || (weight == bestWeight && dist < bestDist)) {
                  qual = count;
                  bestWeight = weight;
               } else {
                  qual = 0;
               }
               if (qual > 0) {
                  bestDist = dist;
                  bestR = r;
                  bestC = c;
                  bestQuality = qual;
               }
            }
         }
      }

      // bestDist is set together with the first candidate, so it stays at MAX_VALUE only when no
      // cell had the resource.
      if (bestDist < Integer.MAX_VALUE) {
         return new byte[]{(byte)bestR, (byte)bestC, bestQuality};
      }
      return null;
   }

   // ── Main update ──

   public final void step() {
      if (finished) {
         return;
      }
      switch (phase) {
      case 0:
         {
            // Setup: picks a home tile, sizes the grids and schedules the first plan pass.
            AiPlanner self = this;
            // hasTarget is read before the loop. A kind-2 unit with stats[12] 0 sets home only if
            // none is set yet, while each kind-3 unit with stats[4] 1 overwrites it, so the last
            // such unit in the array wins. Either kind makes the planner active.
            boolean hasTarget = self.targetX != -1;

            Unit[] units = self.game.unitsByPlayer[self.player];
            for (int idx = 0; idx < units.length; idx++) {
               Unit unit = units[idx];
               if (unit != null) {
                  if (unit.kind == 2) {
                     if (unit.stats[12] == 0) {
                        if (!hasTarget && self.targetX == -1) {
                           self.targetX = unit.tileX;
                           self.targetY = unit.tileY;
                        }
                        self.active = true;
                     }
                  } else if (unit.kind == 3 && unit.stats[4] == 1) {
                     if (!hasTarget) {
                        self.targetX = unit.tileX;
                        self.targetY = unit.tileY;
                     }
                     self.active = true;
                  }
               }
            }

            // With no home found, targetX is -1, and -1 / 10 truncates to 0, so cell (0, 0)
            // becomes the origin.
            self.cellRow = self.targetX / 10;
            self.cellCol = self.targetY / 10;

            // Rounds up so that partial edge cells exist: mapWidth 64 gives 7 rows.
            self.rows = self.game.mapWidth / 10;
            if (self.game.mapWidth % 10 != 0) self.rows++;
            self.cols = self.game.mapHeight / 10;
            if (self.game.mapHeight % 10 != 0) self.cols++;

            self.cellWeights = new byte[self.rows * self.cols];
            self.cellCounts = new byte[self.rows * self.cols][3];
            self.scanRow = 0;
            self.scanCol = 0;

            // The first plan pass comes after a random delay drawn from planInterval instead of at
            // once.
            self.timer = GameEngine.randomIndex(planInterval);
            self.lastAgeQueued = self.game.ageLevels[self.player];
            self.tick = 10;
            self.phase = 1;
            return;
         }
      case 1:
         {
            // Plan pass: runs once every planInterval steps, while the per-step scan and timers
            // below run on every step.
            if (--timer <= 0) {
               timer = planInterval;

               // build grid of hostile unit weights
               AiPlanner self = this;
               // Cleared first because every pass rebuilds the whole grid.
               for (int idx = 0; idx < self.cellWeights.length; idx++) {
                  self.cellWeights[idx] = 0;
               }
               for (int pid = 0; pid < GameEngine.playerCount; pid++) {
                  if (pid == self.player) continue;
                  Unit[] units = self.game.unitsByPlayer[pid];
                  for (int idx = 0; idx < units.length; idx++) {
                     Unit u = units[idx];
                     // Dead and allied units add nothing to the grid.
                     if (u != null && u.isAlive() && !u.isAllied(self.player)) {
                        int r = u.tileX / 10;
                        int c = u.tileY / 10;
                        // Units able to attack count double in the threat grid.
                        int w = u.canAttackNow() ? 2 : 1;
                        self.cellWeights[r * self.cols + c] += w;
                     }
                  }
               }

               // route idle resource carriers
               if (active) {
                  // Carrier routing counts carriers per goal, finds the resource furthest short of
                  // its quota and sends one carrier there.
                  AiPlanner s = this;
                  for (int t = 0; t < 3; t++) {
                     s.typeCount[t] = 0;
                  }
                  for (Enumeration e = s.readyList.elements(); e.hasMoreElements();) {
                     Unit u = (Unit) e.nextElement();
                     byte goal = u.stats[19];
                     if (goal != -1) {
                        s.typeCount[goal]++;
                     }
                  }

                  // find unclaimed resource node
                  AiPlanner s2 = this;
                  if (active) {
                     // Among resources with nonzero demand, picks the one whose carrier count is
                     // furthest below its quota. At level 0, demand {90, 0, 300} gives quotas of 3
                     // and 3, and carriers {1, _, 4} give surpluses of -2 and 1, so type 0 is
                     // chosen with minCount -2. With no demand at all, minCount stays at
                     // MAX_VALUE.
                     int minCount = Integer.MAX_VALUE;
                     int minType = -1;
                     for (int t = 0; t < 3; t++) {
                        if (s2.demand[t] != 0) {
                           int desired = Math.min(s2.demand[t] / upkeepDivisor, baseQuota + s2.level);
                           int surplus = s2.typeCount[t] - desired;
                           if (surplus < minCount) {
                              minCount = surplus;
                              minType = t;
                           }
                        }
                     }

                     // Only the first carrier with no goal is routed on each pass.
                     Unit idle = null;
                     for (Enumeration e = s2.readyList.elements(); e.hasMoreElements();) {
                        Unit u = (Unit) e.nextElement();
                        if (u.stats[19] == -1) {
                           idle = u;
                           break;
                        }
                     }

                     int goalType = -1;
                     if (idle != null) {
                        // When every quota is met, an idle carrier goes to the player's scarcest
                        // resource instead.
                        if (minCount >= 0) {
                           goalType = s2.game.scarcestResource(s2.player);
                        } else {
                           goalType = minType;
                        }
                     } else if (minCount < 0) {
                        // With no idle carrier and resource 0 short while its reserve is below the
                        // cost of slot 8 (training type 0), the first carrier with another goal is
                        // taken over. Otherwise one more type-0 unit is queued, unless one is
                        // already waiting.
                        if (minType == 0 && s2.game.reserves[s2.player][0] < GameWorld.slotTable[8][0]) {
                           goalType = 0;
                           for (Enumeration e = s2.readyList.elements(); e.hasMoreElements();) {
                              Unit u = (Unit) e.nextElement();
                              if (u.stats[19] != 0) {
                                 idle = u;
                                 break;
                              }
                           }
                        } else {
                           if (!containsEntry(s2.trainQueue, 0, 2)) {
                              s2.queueTraining(0, true);
                           }
                        }
                     }

                     // Waits for a finished scan so that cellCounts covers the whole map; if no
                     // cell holds the goal resource, the other types are tried in index order.
                     if (s2.scanDone && idle != null && goalType != -1) {
                        byte[] cell = s2.findBestCell(goalType);
                        if (cell == null) {
                           for (int t = 0; t < 3; t++) {
                              if (t != goalType && (cell = s2.findBestCell(t)) != null) {
                                 break;
                              }
                           }
                        }

                        if (cell != null) {
                           // Centre tile of the cell: cell (3, 4) gives tile (35, 45).
                           int tx = cell[0] * 10 + 5;
                           int ty = cell[1] * 10 + 5;
                           int[] path = s2.game.findTileNear(tx, ty, 0,
                              GameWorld.directionOf(tx, ty, idle.tileX, idle.tileY), 48, null);
                           // The carrier gets its orders and goal only when a tile is found;
                           // otherwise it stays idle and is tried again on the next pass.
                           if (path != null) {
                              idle.clearTarget();
                              idle.moveTo(path[0], path[1], false);
                              idle.stats[19] = (byte) goalType;
                           }
                        }
                     }
                  }

                  // process training queue
                  AiPlanner s3 = this;
                  // Training: only the head entry is looked at on each pass, so a blocked head
                  // holds back the rest. The entry leaves the queue only when tryQueue succeeds.
                  if (s3.trainQueue.length != 0) {
                     int buildSlot = s3.trainQueue[0] + 8;
                     boolean skip = false;

                     // The flag makes the entry's cost join demand once, however many passes it
                     // waits.
                     if (s3.trainQueue[1] == 0) {
                        s3.trainQueue[1] = 1;
                        s3.addDemand(GameWorld.slotTable[buildSlot]);
                     }

                     if (!s3.game.canAfford(s3.player, GameWorld.slotTable[buildSlot])) {
                        skip = true;
                     }
                     if (!skip) {
                        // ensureAge returns true when the age is too low, after queueing the
                        // age that covers it.
                        skip = s3.ensureAge(GameWorld.requiredAge[buildSlot]);
                     }

                     Unit builder = null;
                     if (!skip) {
                        // Any owned type whose typeSlots list this slot may train it; findUnit
                        // queues the first such type when none is owned.
                        builder = s3.findUnit(unitsOfType(buildSlot));
                        if (builder == null) {
                           skip = true;
                        }
                     }

                     // Each type-2 building still counted in heldCount allows 5 more population.
                     // When population is at that limit, a type-2 building is queued ahead of the
                     // rest and training waits.
                     if (!skip && s3.game.population[s3.player] >= s3.game.populationCap[s3.player] + s3.heldCount * 5) {
                        s3.queueBuilding(2, true);
                        skip = true;
                     }

                     if (!skip) {
                        if (builder.tryQueue(buildSlot)) {
                           s3.trainQueue = GameEngine.copyIntRange(s3.trainQueue, 2, true);
                        }
                     }
                  }

                  // process building queue
                  AiPlanner s4 = this;
                  // Buildings: as with training, only the head entry is tried on each pass.
                  if (s4.buildingQueue.length != 0) {
                     int unitSlot = s4.buildingQueue[0] - 1;
                     boolean skip = false;

                     if (s4.buildingQueue[1] == 0) {
                        s4.buildingQueue[1] = 1;
                        s4.addDemand(GameWorld.slotTable[unitSlot]);
                     }

                     if (!s4.game.canAfford(s4.player, GameWorld.slotTable[unitSlot])) {
                        skip = true;
                     }
                     // Every building type except 1 needs a finished type-1 building first, and
                     // findUnit queues one with priority when none exists.
                     if (!skip && unitSlot != 0 && s4.findUnit(new int[]{1}) == null) {
                        skip = true;
                     }
                     if (!skip) {
                        skip = s4.ensureAge(GameWorld.requiredAge[unitSlot]);
                     }
                     if (!skip) {
                        // Placement searches near the home tile; if no spot is found, the entry
                        // stays queued for the next pass.
                        int[] spawnPos = s4.game.findTileNear(s4.targetX, s4.targetY, 3, -1, 500,
                           new int[]{s4.player, s4.buildingQueue[0]});
                        if (spawnPos != null) {
                           int dropX = spawnPos[0];
                           int dropY = spawnPos[1];
                           // The cost is spent here, at placement.
                           s4.game.spend(s4.player, GameWorld.slotTable[unitSlot]);
                           int utype = s4.buildingQueue[0];
                           Unit newUnit = Unit.createBuilding(utype, s4.player);
                           s4.game.addUnit(newUnit);
                           newUnit.showAt(dropX, dropY);
                           // Tracked so that its production counts toward units in flight.
                           s4.activeItems.addElement(newUnit);
                           if (utype == 2) {
                              // Counted until applyEffects or removeBuilding frees it, which gives
                              // the population headroom used by training.
                              s4.heldCount++;
                           }
                           s4.buildingQueue = GameEngine.copyIntRange(s4.buildingQueue, 2, true);
                        }
                     }
                  }

                  // process age queue
                  AiPlanner s5 = this;
                  // Ages: there is no ensureAge check here, because the head entry is itself the
                  // age being raised.
                  if (s5.ageQueue.length != 0) {
                     int age = s5.ageQueue[0];
                     // Ages map to slots 16 onward; age 1 uses slot 16.
                     int buildSlot = age + 16 - 1;
                     boolean skip = false;

                     if (s5.ageQueue[1] == 0) {
                        s5.ageQueue[1] = 1;
                        s5.addDemand(GameWorld.slotTable[buildSlot]);
                     }

                     if (!s5.game.canAfford(s5.player, GameWorld.slotTable[buildSlot])) {
                        skip = true;
                     }

                     Unit builder = null;
                     if (!skip) {
                        // The age is ordered from any finished unit whose type lists the age's
                        // slot.
                        builder = s5.findUnit(unitsOfType(buildSlot));
                        if (builder == null) {
                           skip = true;
                        }
                     }

                     if (!skip) {
                        if (builder.tryQueue(buildSlot)) {
                           // Raising lastAgeQueued stops queueAge from queueing this age or any
                           // lower one again.
                           s5.lastAgeQueued = age;
                           s5.ageQueue = GameEngine.copyIntRange(s5.ageQueue, 2, true);
                        }
                     }
                  }

                  // process requests
                  AiPlanner s6 = this;
                  // Requests from queueRequest: the slot must be built by a unit of the requesting
                  // type itself.
                  if (s6.requests.length != 0) {
                     int reqItem = s6.requests[0];
                     int reqSlot = s6.requests[1];
                     boolean skip = false;

                     if (s6.requests[2] == 0) {
                        s6.requests[2] = 1;
                        s6.addDemand(GameWorld.slotTable[reqSlot]);
                     }

                     if (!s6.game.canAfford(s6.player, GameWorld.slotTable[reqSlot])) {
                        skip = true;
                     }
                     if (!skip) {
                        skip = s6.ensureAge(GameWorld.requiredAge[reqSlot]);
                     }

                     Unit builder = null;
                     if (!skip) {
                        builder = s6.findUnit(new int[]{reqItem});
                        if (builder == null) {
                           skip = true;
                        }
                     }

                     if (!skip) {
                        if (builder.tryQueue(reqSlot)) {
                           s6.requests = GameEngine.copyIntRange(s6.requests, 3, true);
                        }
                     }
                  }

                  int outposts = self.game.countOwned(3, 3, self.player);
                  // The outpost target grows by outpostsPerLevel per level; level 2 wants two type-3
                  // buildings.
                  int wanted = level * outpostsPerLevel + baseOutposts;
                  if (outposts < wanted) {
                     self.queueBuilding(3, false);
                  }

                  // Only one of each of these types is kept, and queueBuilding ignores types already
                  // waiting.
                  if (self.alarm && self.game.findOwned(3, 8, self.player) == null) {
                     self.queueBuilding(8, false);
                  }
                  if (self.level >= 1 && self.game.findOwned(3, 7, self.player) == null) {
                     self.queueBuilding(7, false);
                  }
               }

               // update target
               AiPlanner self2 = self;
               // This runs each plan pass, even when inactive. The target holds while its cell
               // still has hostile weight. Pending units in mode 1 with no stats[16] are sent
               // back to its centre.
               if (self2.targetRow != -1) {
                  // Once the target cell has no hostile weight, the target is dropped, so a new
                  // one is chosen below in the same pass.
                  if (self2.cellWeights[self2.targetRow * self2.cols + self2.targetCol] == 0) {
                     self2.targetRow = -1;
                     self2.targetCol = -1;
                  } else {
                     int tx = self2.targetRow * 10 + 5;
                     int ty = self2.targetCol * 10 + 5;
                     for (int idx = 0; idx < self2.pendingItems.size(); idx++) {
                        Unit u = (Unit) self2.pendingItems.elementAt(idx);
                        if (u.state == 1 && u.stats[16] == -1) {
                           u.moveTo(tx, ty, false);
                        }
                     }
                  }
               }

               // New target: the weighted cell nearest home; on equal distance, the first cell in
               // row-major order is kept.
               if (self2.targetRow == -1) {
                  AiPlanner s7 = self2;
                  int bestWeight = -1;
                  int bestDist = Integer.MAX_VALUE;
                  int bestR = -1;
                  int bestC = -1;

                  for (int r = 0; r < s7.rows; r++) {
                     for (int c = 0; c < s7.cols; c++) {
                        byte w = s7.cellWeights[r * s7.cols + c];
                        int dist = GameWorld.distance(s7.cellRow, s7.cellCol, r, c);
                        if (dist < bestDist && w > 0) {
                           bestDist = dist;
                           bestR = r;
                           bestC = c;
                           bestWeight = w;
                        }
                     }
                  }

                  byte[] cell = null;
                  if (bestDist < Integer.MAX_VALUE) {
                     // Adds one eighth of the weight of the cell itself and of the cells at row
                     // and column indexes one less, where in bounds. A cell of weight 16 with
                     // three such neighbours of weight 8 ends at 16 + 2 + 3 = 21.
                     for (int r = bestR - 1; r < bestR + 1; r++) {
                        for (int c = bestC - 1; c < bestC + 1; c++) {
                           if (GameWorld.inBounds(r, c, s7.rows, s7.cols)) {
                              bestWeight += s7.cellWeights[r * s7.cols + c] / 8;
                           }
                        }
                     }
                     cell = new byte[]{(byte)bestR, (byte)bestC, (byte)bestWeight};
                  }

                  if (cell != null) {
                     byte goalR = cell[0];
                     byte goalC = cell[1];

                     // Weight 21 at level 1 gives maxSquad = min(10, 10) = 10 and desired = 2 + 1
                     // + 10 = 13 units.
                     int maxSquad = Math.min(maxPerStage[self2.level], Math.max(1, cell[2] / 2));
                     int desired = slotBase + self2.level + maxSquad;

                     // A low roll keeps an existing squad as it is: desired becomes its size,
                     // nothing more is trained, and it can be sent at once.
                     int personality = GameEngine.randomIndex(101);
                     boolean clustered = personality <= chanceBase - self2.level * chancePenalty;
                     boolean needsMore = false;
                     int squadSize = self2.pendingItems.size();

                     if (self2.active) {
                        if (clustered && squadSize > 0) {
                           desired = squadSize;
                        } else {
                           // Counts units already on the way, so that repeated passes don't queue
                           // the same shortfall again.
                           int inFlight = 0;
                           AiPlanner s8 = self2;
                           // trainQueue holds {item, flag} pairs: only the items are read,
                           // and item 0 (slot 8) is not counted, as in the queues below.
                           for (int idx = 0; idx < s8.trainQueue.length; idx += 2) {
                              if (s8.trainQueue[idx] != 0) {
                                 inFlight++;
                              }
                           }
                           // Each placed building's paths[0] is read as pairs of slot and count;
                           // only slots whose statKinds entry is 0 count, and slot 8 is left out.
                           for (int idx = 0; idx < s8.activeItems.size(); idx++) {
                              Unit u = (Unit) s8.activeItems.elementAt(idx);
                              int[] queue = u.paths[0];
                              if (queue != null) {
                                 for (int q = 0; q < queue.length; q += 2) {
                                    byte facFlag = GameWorld.statKinds[queue[q]];
                                    if (facFlag == 0) {
                                       int unitIdx = queue[q] - 8;
                                       if (unitIdx != 0) {
                                          inFlight += queue[q + 1];
                                       }
                                    }
                                 }
                              }
                           }

                           // Each missing unit gets one roll against the level's cumulative
                           // weights. At level 1, a roll of 30 passes 20 and stops at 44, which
                           // chooses type 2. If that type's gate entry is negative, the roll falls
                           // to the next allowed type.
                           int deficit = desired - squadSize - inFlight;
                           if (deficit > 0) {
                              for (int n = 0; n < deficit; n++) {
                                 int roll = GameEngine.randomIndex(101);
                                 int cumulative = 0;
                                 for (int w = 0; w < spawnWeights[self2.level].length; w++) {
                                    cumulative += spawnWeights[self2.level][w];
                                    if (roll <= cumulative && GameWorld.gates[w + 8] >= 0) {
                                       self2.queueTraining(w, false);
                                       break;
                                    }
                                 }
                              }
                           }
                        }
                     }

                     // An active planner sends only a full squad, while an inactive one sends its
                     // squad as soon as it has at least one unit.
                     if (self2.active && squadSize < desired) {
                        needsMore = true;
                     }
                     if (!self2.active && squadSize == 0) {
                        needsMore = true;
                     }
                     // The world takes the squad, and the target cell is recorded only if a tile
                     // near its centre is found; sendGroup runs either way.
                     if (self2.busy == 0 && !needsMore) {
                        self2.game.assign(self2.pendingItems);
                        int[] target = self2.game.findTileNear(goalR * 10 + 5, goalC * 10 + 5, 0, -1, 99, null);
                        if (target != null) {
                           GameWorld.setTarget(self2.game.groupTargets[self2.player], target[0], target[1], false);
                           self2.targetRow = goalR;
                           self2.targetCol = goalC;
                        }
                        self2.game.sendGroup(self2.player);
                     }
                  }
               }

               // A plan pass restarts a finished resource scan and blocks carrier routing until it
               // finishes again; a scan still running goes on.
               if (scanRow == -1) {
                  scanRow = 0;
                  scanCol = 0;
                  scanDone = false;
               }
            }

            // Between passes, an active planner counts one grid cell per step, so a full scan of 7
            // by 7 cells takes 49 steps.
            if (active) {
               AiPlanner s = this;
               if (s.scanRow != -1) {
                  int cell = s.scanRow * s.cols + s.scanCol;
                  for (int c = 0; c < 3; c++) {
                     s.cellCounts[cell][c] = 0;
                  }

                  int startX = s.scanRow * 10;
                  int startY = s.scanCol * 10;
                  // Clamps the last cells to the map edge: with mapWidth 64, row 6 covers tiles 60
                  // to 63.
                  int endX = Math.min(s.game.mapWidth - 1, startX + 9);
                  int endY = Math.min(s.game.mapHeight - 1, startY + 9);

                  for (int tx = startX; tx <= endX; tx++) {
                     for (int ty = startY; ty <= endY; ty++) {
                        int resCode = s.game.terrainAt(tx, ty);
                        if (GameWorld.isResource(resCode)) {
                           // Counted under the resource's index in resourceIds.
                           s.cellCounts[cell][GameEngine.indexOfByte(GameWorld.resourceIds, resCode)]++;
                        }
                     }
                  }

                  s.scanCol++;
                  // Advances in row-major order; after the last cell, both cursors become -1 until
                  // the next plan pass restarts them.
                  if (s.scanCol >= s.cols) {
                     s.scanRow++;
                     if (s.scanRow >= s.rows) {
                        s.scanRow = -1;
                        s.scanCol = -1;
                        s.scanDone = true;
                     } else {
                        s.scanCol = 0;
                     }
                  }
               }

               // Every 10 active steps, cycle moves one column and wraps after 10 columns, which
               // is 100 steps.
               s.tick--;
               if (s.tick <= 0) {
                  s.cycle = (s.cycle + 1) % cycleTable[0].length;
                  s.tick = 10;
               }
            }

            // The stage timer runs whether or not the planner is active.
            if (stageTimer > 0) {
               --stageTimer;
               if (stageTimer <= 0) {
                  // A level preset by the world (a mission) may already be 2; it stays there.
                  level = Math.min(2, level + 1);
                  if (level == 2) {
                     alarm = true;
                  }
                  if (level < 2) {
                     // Level 1 waits (1 + 1) * 2000 = 4000 steps; at level 2 the timer stays at 0
                     // and stops.
                     stageTimer = (level + 1) * stageDuration;
                  }
               }
            }
            break;
         }
      }
   }

   // ── Module methods ──

   private void queueAge(int itemType, boolean priority) {
      // Queues an age above lastAgeQueued, then puts each missing lower type ahead of it
      // with priority. For example, lastAgeQueued 1 and type 4 queue 2, 3 and 4. Ignored when
      // inactive or already queued.
      if (!active) {
         return;
      }

      if (containsEntry(ageQueue, itemType, 2)) {
         return;
      }

      if (lastAgeQueued >= itemType) {
         return;
      }

      // Order for type 4 with lastAgeQueued 1: 4 is appended, then 3 and then 2 are put in front,
      // which leaves 2, 3, 4 in that order.
      ageQueue = GameEngine.concatInts(ageQueue, new int[]{itemType, 0}, priority);
      if (itemType - lastAgeQueued > 1) {
         queueAge(itemType - 1, true);
      }
   }

   /**
    * Even when the planner is inactive and queueAge does nothing, the caller is still told to
    * wait.
    */
   private boolean ensureAge(int needed) {
      // Returns true when the caller must wait for the player to reach the age.
      if (game.ageLevels[player] < needed) {
         queueAge(needed, false);
         return true;
      }
      return false;
   }

   private void queueBuilding(int itemType, boolean priority) {
      if (!active) {
         return;
      }

      // Only one waiting entry is kept per building type, and a priority entry goes to the front.
      if (containsEntry(buildingQueue, itemType, 2)) {
         return;
      }

      buildingQueue = GameEngine.concatInts(buildingQueue, new int[]{itemType, 0}, priority);
   }

   public final void applyEffects(Unit u) {
      // Reacts to a unit by its stats[4] value: 2 frees a held slot, 8 clears the alarm, and
      // 7 freezes releases.
      if (u.stats[4] == 2) {
         // Floored at zero, so a release with no matching placement leaves it at 0.
         heldCount = Math.max(0, heldCount - 1);
      }
      if (u.stats[4] == 8) {
         alarm = false;
      }
      if (u.stats[4] == 7) {
         frozen = true;
      }
   }

   public final void callDefenders(Unit attacker) {
      // Each assigned unit able to take an order heads for the attacker's tile, with the attacker
      // as its target.
      for (int idx = 0; idx < assignedItems.size(); idx++) {
         Unit u = (Unit) assignedItems.elementAt(idx);
         if (u.canReceiveOrder()) {
            u.attackOrMove(attacker.tileX, attacker.tileY, attacker);
         }
      }
   }

   public final void removeBuilding(Unit u) {
      // Removing a type-7 unit lifts the freeze set in applyEffects; a type-2 unit lost before it
      // was finished frees its held slot, as finishing it would.
      activeItems.removeElement(u);
      if (u.stats[4] == 2 && u.state == 0) {
         heldCount = Math.max(0, heldCount - 1);
      }
      if (u.stats[4] == 7) {
         frozen = false;
      }
   }

   private Unit findUnit(int[] types) {
      // Returns the first finished (state not 0) owned unit of the listed types, checked in list
      // order. If such units exist but none is finished, it returns null and queues nothing; if
      // none exists, it queues types[0], with priority only for type 1. Types {4, 5} with an
      // unfinished 4 and a finished 5 return the 5.
      Unit result = null;

      for (int idx = 0; idx < types.length; idx++) {
         Unit u = game.findOwned(3, types[idx], player);
         if (u != null) {
            result = u;
            if (u.state != 0) {
               break;
            }
         }
      }

      if (result == null) {
         queueBuilding(types[0], types[0] == 1);
      } else if (result.state != 0) {
         return result;
      }

      return null;
   }

   private void queueTraining(int itemType, boolean priority) {
      if (!active) {
         return;
      }

      // Unlike buildings, training entries are not deduplicated, so several of one type may wait
      // at once.
      trainQueue = GameEngine.concatInts(trainQueue, new int[]{itemType, 0}, priority);
   }

   private static int[] unitsOfType(int slot) {
      Vector tmp = new Vector();

      // Types come out in ascending order, once for each matching entry in their slot list.
      for (int a = 0; a < GameWorld.typeSlots.length; a++) {
         if (GameWorld.typeSlots[a] != null) {
            for (int b = 0; b < GameWorld.typeSlots[a].length; b++) {
               if (GameWorld.typeSlots[a][b] == slot) {
                  tmp.addElement(new Integer(a));
               }
            }
         }
      }

      return GameEngine.toIntArray(tmp);
   }

   public final void addItem(Unit item) {
      // Items with stats[12] 0 go to the carrier list. Others join the assigned pool while
      // active and while it holds fewer than slotBase + level items (3 at level 1); otherwise they
      // stay pending. stats[20] records the pool, 2 for assigned and 1 for pending, and an item
      // already marked 2 always rejoins assigned.
      allItems.addElement(item);

      if (item.stats[12] == 0) {
         readyList.addElement(item);
      } else {
         if (item.stats[20] == 2 || active && assignedItems.size() < slotBase + level) {
            item.stats[20] = 2;
            assignedItems.addElement(item);
         } else {
            item.stats[20] = 1;
            pendingItems.addElement(item);
         }
      }
   }

   public final void removeItem(Unit item) {
      // Carriers are recognised here by isTypeOf(0).
      allItems.removeElement(item);

      if (item.isTypeOf(0)) {
         readyList.removeElement(item);
      } else {
         assignedItems.removeElement(item);
         pendingItems.removeElement(item);

         // When the squad is emptied, the target is dropped and every remaining non-carrier item
         // outside the assigned pool becomes pending again.
         if (pendingItems.size() == 0) {
            targetRow = -1;
            targetCol = -1;

            for (int idx = 0; idx < allItems.size(); idx++) {
               Unit u = (Unit) allItems.elementAt(idx);
               if (u.stats[12] != 0 && !assignedItems.contains(u)) {
                  pendingItems.addElement(u);
               }
            }
         }
      }
   }

   private void addDemand(short[] delta) {
      if (!active) {
         return;
      }

      // Adds the first three entries of a slot's cost, one per resource.
      for (int idx = 0; idx < 3; idx++) {
         demand[idx] += delta[idx];
      }
   }

   public final void releaseSlot(int itemType, int pool) {
      // When frozen with cycle 2, type 0 becomes 1 and type 1 becomes 0; a -1 result releases
      // nothing.
      if (frozen) {
         itemType = cycleTable[itemType][cycle];
      }

      if (itemType != -1) {
         // The world is credited one unit of the type, and demand drops by one, floored at 0.
         game.adjust(player, itemType, 1);
         demand[itemType] = (short)Math.max(0, demand[itemType] - 1);
      }
   }

   public final void queueRequest(int requester, int reqType) {
      if (!active) {
         return;
      }

      // Appended without priority or deduplication; the flag starts at 0, so the cost joins demand
      // when the entry reaches the head.
      requests = GameEngine.concatInts(requests, new int[]{requester, reqType, 0}, false);
   }

   // ── Save and load ──

   /**
    * Writes the plan so that read() and relink() can continue it. The unit lists are written as
    * unit serials.
    */
   public void write(DataOutputStream dos) throws Exception {
      // The field order here must match read() exactly.
      dos.writeByte(phase);
      dos.writeInt(timer);
      // Level, busy, cycle, tick and lastAgeQueued are written as bytes and must fit a signed
      // byte; coordinates and cursors use shorts, so -1 survives the round trip.
      dos.writeByte(level);
      dos.writeInt(stageTimer);
      dos.writeByte(busy);
      dos.writeShort(rows);
      dos.writeShort(cols);
      GameEngine.writeByteArray(cellWeights, dos);
      byte[] counts = null;
      if (cellCounts != null) {
         // Flattened at three bytes per cell; read() splits it back by dividing the length by 3.
         counts = new byte[cellCounts.length * 3];
         for (int i = 0; i < cellCounts.length; i++) {
            System.arraycopy(cellCounts[i], 0, counts, i * 3, 3);
         }
      }
      GameEngine.writeByteArray(counts, dos);
      dos.writeShort(scanRow);
      dos.writeShort(scanCol);
      dos.writeBoolean(scanDone);
      // The five lists go in this order, which read() keeps as savedSerials[0] to [4] and relink()
      // matches.
      writeUnitList(readyList, dos);
      writeUnitList(allItems, dos);
      writeUnitList(activeItems, dos);
      writeUnitList(pendingItems, dos);
      writeUnitList(assignedItems, dos);
      dos.writeShort(targetRow);
      dos.writeShort(targetCol);
      dos.writeShort(targetX);
      dos.writeShort(targetY);
      dos.writeShort(cellRow);
      dos.writeShort(cellCol);
      dos.writeBoolean(active);
      dos.writeBoolean(finished);
      dos.writeBoolean(alarm);
      dos.writeBoolean(frozen);
      dos.writeByte(cycle);
      dos.writeByte(tick);
      GameEngine.writeIntArray(ageQueue, dos);
      dos.writeByte(lastAgeQueued);
      GameEngine.writeIntArray(buildingQueue, dos);
      dos.writeShort(heldCount);
      GameEngine.writeIntArray(trainQueue, dos);
      GameEngine.writeShortArray(demand, dos);
      GameEngine.writeByteArray(typeCount, dos);
      GameEngine.writeIntArray(requests, dos);
   }

   /**
    * Reads what write() wrote. The unit lists stay empty until relink() is called with the loaded
    * entities.
    */
   public void read(DataInputStream dis) throws Exception {
      // Reads in the same order that write() used.
      phase = dis.readByte();
      timer = dis.readInt();
      level = dis.readByte();
      stageTimer = dis.readInt();
      busy = dis.readByte();
      rows = dis.readShort();
      cols = dis.readShort();
      cellWeights = GameEngine.readByteArrayShort(dis);
      byte[] counts = GameEngine.readByteArrayShort(dis);
      cellCounts = null;
      if (counts != null) {
         cellCounts = new byte[counts.length / 3][3];
         for (int i = 0; i < cellCounts.length; i++) {
            System.arraycopy(counts, i * 3, cellCounts[i], 0, 3);
         }
      }
      scanRow = dis.readShort();
      scanCol = dis.readShort();
      scanDone = dis.readBoolean();
      // Five lists, each stored as a short count followed by that many short serials.
      savedSerials = new int[5][];
      for (int i = 0; i < 5; i++) {
         savedSerials[i] = new int[dis.readShort()];
         for (int j = 0; j < savedSerials[i].length; j++) {
            savedSerials[i][j] = dis.readShort();
         }
      }
      targetRow = dis.readShort();
      targetCol = dis.readShort();
      targetX = dis.readShort();
      targetY = dis.readShort();
      cellRow = dis.readShort();
      cellCol = dis.readShort();
      active = dis.readBoolean();
      finished = dis.readBoolean();
      alarm = dis.readBoolean();
      frozen = dis.readBoolean();
      cycle = dis.readByte();
      tick = dis.readByte();
      ageQueue = GameEngine.readIntArrayNullable(dis);
      lastAgeQueued = dis.readByte();
      buildingQueue = GameEngine.readIntArrayNullable(dis);
      heldCount = dis.readShort();
      trainQueue = GameEngine.readIntArrayNullable(dis);
      demand = GameEngine.readShortArrayNullable(dis);
      typeCount = GameEngine.readByteArrayShort(dis);
      requests = GameEngine.readIntArrayNullable(dis);
      // The lists are emptied so that no units from before the load remain until relink() runs.
      readyList.removeAllElements();
      allItems.removeAllElements();
      activeItems.removeAllElements();
      pendingItems.removeAllElements();
      assignedItems.removeAllElements();
   }

   /**
    * Fills the unit lists read by read() from the loaded entities, matched by serial. Serials
    * with no entity are dropped.
    */
   public void relink(Unit[] entities) {
      if (savedSerials == null) {
         return;
      }
      // Same order as savedSerials, so index i pairs each list with its own serials.
      Vector[] lists = {readyList, allItems, activeItems, pendingItems, assignedItems};
      for (int i = 0; i < lists.length; i++) {
         lists[i].removeAllElements();
         for (int j = 0; j < savedSerials[i].length; j++) {
            // Searches all entities for each serial, and the first match is used.
            for (int k = 0; k < entities.length; k++) {
               if (entities[k] != null && entities[k].serial == savedSerials[i][j]) {
                  lists[i].addElement(entities[k]);
                  break;
               }
            }
         }
      }
      // Cleared so that a second call leaves the lists as they are.
      savedSerials = null;
   }

   private static void writeUnitList(Vector list, DataOutputStream dos) throws Exception {
      // The count comes first, then one serial per unit, as read() expects.
      dos.writeShort(list.size());
      for (int i = 0; i < list.size(); i++) {
         dos.writeShort(((Unit) list.elementAt(i)).serial);
      }
   }

   private static boolean containsEntry(int[] haystack, int itemType, int width) {
      // Steps by 2 over the start of each pair, so only types are compared, never flags.
      for (int idx = 0; idx < haystack.length; idx += 2) {
         if (haystack[idx] == itemType) {
            return true;
         }
      }
      return false;
   }
}
