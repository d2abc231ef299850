/*
 * Models every object on the map with one class: kind 2 objects built by createUnit, kind 3
 * objects built by createBuilding, and kind 5 effects spawned for explosions, debris and shots.
 * Each object carries generic per-kind arrays (stats, values, paths, flags, linked) whose sizes
 * come from GameWorld tables. Positions are fixed-point pixels with 8 fractional bits, and the
 * tile cache follows them through setPixelX and setPixelY. Orders flow from orderMove or
 * attackOrMove into moveTo, which builds a waypoint list and hands it to the shared static world;
 * clearOrders ends a walk and picks the next action, and attackTarget deals damage through
 * takeDamage, which may end in die. The static world must be set before any behaviour method runs,
 * and toBytes and readUnit must keep the same field order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Unit
{
    /**
     * Shared by all instances: the kind-only constructor hands out its current value and then
     * increments it, while readUnit restores a saved serial through the other constructor without
     * touching the counter.
     */
    public static int idCounter;
    /**
     * Written as a 16-bit short by toBytes, so only values in -32768..32767 survive a save and
     * load unchanged.
     */
    public int serial;
    /**
     * Values the code assigns: 0 after showAt places a building, 1 once finishBuild completes it
     * or clearOrders idles an object, 3 when clearOrders finds the target tile in range, and 4 on
     * a kind 2 death; updateAnimFrame picks its moving sets 4 to 7 for state 2.
     */
    public int state;
    public int kind;

    /**
     * Fixed-point pixel position with 8 fractional bits, so pixel 96 is stored as 96 << 8 = 24576;
     * write it through setPixelY or moveY so tileY stays in step.
     */
    public int pixelY;
    public int pixelX;
    /**
     * Velocities use the same 8-bit fixed-point scale; updateVelocityTo sets them for kind 2
     * objects and the effect spawners seed them directly.
     */
    public int velY;
    public int velX;
    /**
     * Cached tile of the pixel position, refreshed by setPixelX and setPixelY and read straight
     * from the stream by readUnit; -1 until a position is set.
     */
    public int tileX;
    public int tileY;
    public boolean active;
    /**
     * One world shared by every Unit; each method that queries cells, owners or other objects
     * reads it, so it must be assigned before those methods are called.
     */
    public static GameWorld world;
    /**
     * Static, so shared by all objects: it marks that fallbackOrder is already inside its one
     * retry through autoAct.
     */
    private static boolean retrying;
    /**
     * Set at once on effects (explosions, shot particles) and on kind 2 objects when they die;
     * saved and loaded with the object.
     */
    public boolean removed;
    /**
     * stats, values, paths, flags and linked are allocated by initArrays from per-kind size tables
     * and stay null for kinds whose size is zero. Index meanings differ by kind: stats[4] is the
     * building type for kind 3 but the current waypoint x for kind 2, as setWaypoint writes it.
     */
    public byte[] stats;
    public int[] values;
    /**
     * For buildings paths[0] is the production queue, a flat list of (slot, count) pairs; for kind
     * 2 paths[1] holds the waypoint list built by moveTo, and setWaypoint reads paths[0] as the
     * active path.
     */
    public int[][] paths;
    public boolean[] flags;
    /**
     * linked[0] is the current attack target of a kind 2 object, set by attackOrMove and cleared
     * by clearTarget.
     */
    public Unit[] linked;
    /**
     * anim indexes the GameWorld animation tables and -1 makes updateAnimation and drawSprite do
     * nothing; animSet picks the sequence within it, frameIndex the position in that sequence, and
     * frameTimer the calls left before the next frame.
     */
    public int anim;
    private int animSet;
    private int frameIndex;
    private int frameTimer;
    /**
     * Colour variant passed to setAnimation; createUnit derives it from the owner.
     */
    public int palette;
    /**
     * Cleared by updateAnimation when a non-looping sequence has reached its last frame; set again
     * by setAnimSet.
     */
    public boolean animRunning;

    /**
     * Used by readUnit so a loaded object keeps its saved serial; initArrays still allocates the
     * per-kind arrays, which readUnit then replaces with stream contents.
     */
    public Unit(int serialNo, int kind)
    {
        // Sentinels: anim -1 disables animation and tile -1 means no position yet; setAnimation
        // and setPixelX or setPixelY replace them.
        anim = -1;
        animSet = -1;
        frameIndex = -1;
        frameTimer = -1;
        tileX = -1;
        tileY = -1;
        serial = serialNo;
        this.kind = kind;
        initArrays();
    }

    public Unit(int kind)
    {
        anim = -1;
        animSet = -1;
        frameIndex = -1;
        frameTimer = -1;
        tileX = -1;
        tileY = -1;
        // Post-increment: this object gets the counter's current value and the counter moves on
        // for the next one.
        serial = idCounter++;
        this.kind = kind;
        initArrays();
    }

    /**
     * y and x are whole pixels, y first. Unit(2, 96, 48) stores pixelY 24576 and pixelX 12288,
     * giving tileY (96 + 24) / 48 = 2 and tileX (48 + 24) / 48 = 1.
     */
    public Unit(int kind, int y, int x)
    {
        this(kind);
        setPixelY(y << 8);
        setPixelX(x << 8);
    }

    /**
     * Serialises the object field by field in exactly the order readUnit reads it back, so any
     * change to one must be mirrored in the other. Returns null instead of throwing if writing
     * fails.
     */
    public final byte[] toBytes()
    {
        try
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // Serial and kind go first because readUnit needs kind to build the object, which
            // allocates its per-kind arrays, before it reads the rest.
            dos.writeShort(serial);
            dos.writeByte(kind);
            dos.writeByte(state);
            dos.writeInt(pixelY);
            dos.writeInt(pixelX);
            dos.writeInt(velY);
            dos.writeInt(velX);
            dos.writeShort(tileX);
            dos.writeShort(tileY);
            dos.writeBoolean(removed);
            // anim, animSet, palette, frameIndex and frameTimer are written as single bytes, so
            // each must fit in -128..127 to round-trip; the -1 sentinels do.
            dos.writeByte(anim);
            dos.writeByte(animSet);
            dos.writeByte(palette);
            dos.writeByte(frameIndex);
            dos.writeByte(frameTimer);
            dos.writeBoolean(animRunning);
            // The variable-length arrays follow the fixed header, each through a GameEngine writer
            // paired with the matching reader in readUnit; linked objects go through writeUnits.
            GameEngine.writeByteArray(stats, dos);
            GameEngine.writeIntArray(values, dos);
            GameEngine.writeIntArray2D(paths, dos);
            GameEngine.writeBoolArray(flags, dos);
            GameEngine.writeUnits(linked, dos);
            return os.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Reads the header, constructs through the serial constructor, then overwrites the fields and
     * arrays in toBytes order. Any read error, a truncated stream included, yields null rather
     * than a half-built object.
     */
    public static Unit readUnit(DataInputStream dis)
    {
        try
        {
            int serial = dis.readShort();
            int kind = dis.readByte();
            Unit unit = new Unit(serial, kind);
            unit.state = dis.readByte();
            unit.pixelY = dis.readInt();
            unit.pixelX = dis.readInt();
            unit.velY = dis.readInt();
            unit.velX = dis.readInt();
            // Tiles are taken from the stream, not recomputed, because the pixel fields above were
            // assigned directly without setPixelX or setPixelY.
            unit.tileX = dis.readShort();
            unit.tileY = dis.readShort();
            unit.removed = dis.readBoolean();
            unit.anim = dis.readByte();
            unit.animSet = dis.readByte();
            unit.palette = dis.readByte();
            unit.frameIndex = dis.readByte();
            unit.frameTimer = dis.readByte();
            unit.animRunning = dis.readBoolean();
            unit.stats = GameEngine.readByteArrayShort(dis);
            unit.values = GameEngine.readIntArrayNullable(dis);
            unit.paths = GameEngine.readIntArray2DNullable(dis);
            unit.flags = GameEngine.readBoolArray(dis);
            unit.linked = GameEngine.readUnits(dis);
            return unit;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Makes a kind 2 object of the given type for an owner at a tile: tileY * 48 and tileX * 48
     * are whole pixels for the three-argument constructor, so tile (3, 2) becomes pixelX 144 << 8
     * and pixelY 96 << 8. Health is filled last because getMaxHealth reads owner, type and kind,
     * which must already be set.
     */
    public static Unit createUnit(int subtype, int owner, int tileX, int tileY)
    {
        Unit unit = new Unit(2, tileY * 48, tileX * 48);
        // stats[12] holds the type and stats[0] the owner; most other methods branch on these two.
        unit.stats[12] = (byte) subtype;
        unit.stats[0] = (byte) owner;
        // The palette variant is the owner, shifted by 3 for type 7: owner 2 gives palette 2, or 5
        // for type 7.
        int variant = owner;
        if (subtype == 7)
        {
            variant += 3;
        }
        unit.setAnimation(GameWorld.unitAnims[subtype], variant);
        // -1 marks none for the target tile (stats[16], stats[17]), the resource target
        // (stats[19]) and the reserved tile (stats[14], stats[15]); clearTarget, canReceiveOrder
        // and takeDamage test for it.
        unit.stats[16] = -1;
        unit.stats[17] = -1;
        unit.stats[19] = -1;
        unit.stats[14] = -1;
        unit.stats[15] = -1;
        // values[1] of -1 makes takeDamage skip its cursor-and-event step on death.
        unit.values[4] = -1;
        unit.values[1] = -1;
        // flags[1] marks objects of non-zero owners; updateVelocityTo lets them use the speed in
        // values[2], and autoAct searches wider for them.
        if (owner != 0)
        {
            unit.flags[1] = true;
        }
        unit.values[0] = unit.getMaxHealth();
        return unit;
    }

    /**
     * Makes a kind 3 object with its type in stats[4] and owner in stats[0], without a position;
     * showAt places it and finishBuild completes it. Only types with a typeSlots entry get an
     * empty queue in paths[0], which tryQueue and decrementQueue index directly.
     */
    public static Unit createBuilding(int subtype, int owner)
    {
        Unit unit = new Unit(3);
        unit.stats[4] = (byte) subtype;
        unit.stats[0] = (byte) owner;
        if (GameWorld.typeSlots[subtype] != null)
        {
            unit.paths[0] = new int[0];
        }
        unit.values[1] = -1;
        return unit;
    }

    /**
     * Places a building with its corner at a tile: marks each footprint cell on the map, records
     * the largest footprint coordinates in stats[5], stats[6] and the pivot in stats[7], stats[8],
     * and sets state 0 until finishBuild runs. While GameWorld.restoring is set, position, pivot
     * and state are kept as loaded.
     */
    public final void showAt(int tileX_, int tileY_)
    {
        byte unitTypeId = stats[4];
        if (!GameWorld.restoring)
        {
            setPixelY(tileY_ * 48 << 8);
            setPixelX(tileX_ * 48 << 8);
        }
        getMaxHealth();
        int extentX = tileX_;
        int extentY = tileY_;
        // Footprint entries come in triples (dx, dy, terrain value); here only the offsets are
        // used, and finishBuild applies the third byte.
        byte[] offsets = GameWorld.footprintOf(unitTypeId);

        for (int i = 0; i < offsets.length; i += 3)
        {
            int fx = tileX_ + offsets[i];
            int fy = tileY_ + offsets[i + 1];
            // The mask-2 bit is set only for buildings on player 0's team.
            if (isAllied(0))
            {
                world.setCellBits(2, 1, fx, fy, 1, false);
            }
            // Until finishBuild, every footprint cell gets the foundation terrain and its mask-1
            // occupancy bit, the same bit die clears.
            world.setTerrain(fx, fy, GameWorld.T_FOUNDATION);
            world.setCellBits(1, 0, fx, fy, 1, false);
            world.setCellBits(512, 9, fx, fy, 1, false);
            // Tracks the largest footprint coordinates: offsets (0,0), (1,0), (0,1), (1,1) at tile
            // (5, 7) give (6, 8).
            extentX = Math.max(extentX, fx);
            extentY = Math.max(extentY, fy);
        }

        stats[5] = (byte) extentX;
        stats[6] = (byte) extentY;
        if (!GameWorld.restoring)
        {
            // pivotOffsets holds one (dx, dy) pair per building type, hence the index type * 2.
            int pivotX = tileX_ + GameWorld.pivotOffsets[unitTypeId * 2];
            int pivotY = tileY_ + GameWorld.pivotOffsets[unitTypeId * 2 + 1];
            stats[7] = (byte) pivotX;
            stats[8] = (byte) pivotY;
            this.state = 0;
        }
        world.viewDirty = true;
    }

    /**
     * Completes a placed building: each footprint cell takes the terrain value from its triple,
     * and a building allied with player 0 adds sight. Population cap and owner-alive bookkeeping
     * run even while restoring; health, state and score updates do not. spawn true announces the
     * building for player 0, while false gives it full health instead.
     */
    public final void finishBuild(boolean spawn)
    {
        Unit building = this;
        byte owner = building.stats[0];
        byte unitTypeId = building.stats[4];
        byte[] offsets = GameWorld.footprintOf(unitTypeId);

        for (int i = 0; i < offsets.length; i += 3)
        {
            int fx = building.tileX + offsets[i];
            int fy = building.tileY + offsets[i + 1];
            byte tileFlag = offsets[i + 2];
            if (building.isAllied(0))
            {
                // Sight is added per cell here and withdrawn per cell in die, which does so only
                // for a state other than 0; finishBuild leaves state 1.
                world.changeSight(fx, fy, GameWorld.buildingSight[unitTypeId], true);
            }
            world.setTerrain(fx, fy, tileFlag);
        }

        if (!GameWorld.restoring)
        {
            // stats[3] starts at 60 only for types whose base damage is above zero.
            if (GameWorld.baseDamage[building.stats[4]] > 0)
            {
                building.stats[3] = 60;
            }
            building.state = 1;
            if (spawn)
            {
                if (owner == 0)
                {
                    String label = world.getLabel(owner, building.stats[4]);
                    world.showFloatingText(GameEngine.formatText(144, new String[]
                                           { label }), building.tileX, building.tileY);
                }
                if (owner == 0)
                {
                    world.scoreCounters[1]++;
                }
            }
            else if (!GameWorld.restoring)
            {
                building.values[0] = building.getMaxHealth();
            }
        }

        // Type 1 adds 10 to the cap and marks the owner alive, type 2 adds 5; die subtracts the
        // same amounts, but only for buildings whose state is no longer 0.
        switch (building.stats[4])
        {
            case 1:
                world.addPopulationCap(owner, 10);
                world.ownerAlive[owner] = true;
                if (owner == 0 && world.inTutorial && world.tutorialStep == 0)
                {
                    world.cancelMove();
                }
                break;

            case 2:
                world.addPopulationCap(owner, 5);
                break;
        }

        if (owner != 0)
        {
            // Non-zero owners hand the finished building to their controller.
            world.aiControllers[owner].applyEffects(building);
        }
        world.builtCounts[building.stats[4]]++;
        // stats[9] gets 25 plus GameEngine.randomIndex(15).
        building.stats[9] = (byte) (25 + GameEngine.randomIndex(15));
    }

    /**
     * True when any footprint cell has non-zero bits in mask 508 at shift 2, the same test
     * findNearestTarget applies before letting player 0's objects target something.
     */
    public final boolean isFootprintVisible()
    {
        Unit self = this;
        byte[] offsets = GameWorld.footprintOf(self.stats[4]);

        for (int i = 0; i < offsets.length; i += 3)
        {
            int fx = self.tileX + offsets[i];
            int fy = self.tileY + offsets[i + 1];
            if (world.hasCellBits(508, 2, fx, fy))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Queues one item of a slot on this building and charges its cost. Slots of stat kind 2 or 4
     * are always appended as a new (slot, 1) pair; other slots need population below the cap,
     * raise population by one and merge into an existing pair. Returns false, with a message for
     * player 0, when the cap is reached.
     */
    public final boolean tryQueue(int slot)
    {
        Unit self = this;
        // slotTable gives the cost per slot; die multiplies its first three entries by the queued
        // count to refund it.
        short[] cost = GameWorld.slotTable[slot];
        byte kind = GameWorld.statKinds[slot];

        if (kind == 2 || kind == 4)
        {
            world.spend(self.stats[0], cost);
            self.paths[0] = GameEngine.concatInts(self.paths[0],
                                                new int[]
                                                {
                                                    slot, 1
                                                }, false);
            return true;
        }
        else if (world.population[self.stats[0]] < world.populationCap[self.stats[0]])
        {
            world.spend(self.stats[0], cost);
            world.addPopulation(self.stats[0], 1);
            boolean found = false;

            // Walks the (slot, count) pairs. For stat kind 0 a matching pair grows by one until it
            // reaches maxStack[slot - 8], after which the search goes on and a new pair may start:
            // with maxStack 5 and queue {9, 5}, queueing slot 9 gives {9, 5, 9, 1}. For other
            // kinds a matching pair is left as it is.
            for (int i = 0; i < self.paths[0].length; i += 2)
            {
                if (self.paths[0][i] == slot)
                {
                    if (kind == 0)
                    {
                        if (self.paths[0][i + 1] == GameWorld.maxStack[slot - 8])
                        {
                            continue;
                        }
                        self.paths[0][i + 1]++;
                    }
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                self.paths[0] = GameEngine.concatInts(self.paths[0],
                                                    new int[]
                                                    {
                                                        slot, 1
                                                    }, false);
            }
            return true;
        }
        else
        {
            if (self.isOwnedBy(0))
            {
                world.showMessage(GameEngine.getText(135));
            }
            return false;
        }
    }

    /**
     * index is the pair number, not the array index, so pair 1 lives at paths[0][2] and [3]. When
     * count equals the pair's count the pair is removed, and removing the head pair sets state 1;
     * otherwise count is subtracted.
     */
    public final void decrementQueue(int index, int count)
    {
        if (paths[0][index * 2 + 1] == count)
        {
            paths[0] = GameEngine.removeInt(paths[0], index * 2, index * 2 + 1);
            if (index == 0)
            {
                state = 1;
            }
        }
        else
        {
            paths[0][index * 2 + 1] -= count;
        }
        // In the tutorial, when this is the selected unit and the world awaits a target, an empty
        // queue ends that wait and cancels the move, while a non-empty one refreshes move mode and
        // info text.
        if (world.inTutorial)
        {
            if (world.awaitingTarget && this == world.selectedUnit)
            {
                if (paths[0].length == 0)
                {
                    world.awaitingTarget = false;
                    world.cancelMove();
                }
                else
                {
                    world.setMoveMode(false);
                    world.refreshInfoText();
                }
            }
        }
    }

    /**
     * Spawns one kind 5 explosion at whole-pixel (y, x) using animation set variant, plus debris
     * bursts. flash raises each debris count by one; fragments, or a free tile under the
     * explosion, pick groups 16 and 17, otherwise group 18 with more pieces and smaller random
     * velocities.
     */
    private static void spawnExplosion(int pixelY, int pixelX, boolean flash, boolean fragments, int variant)
    {
        Unit proj = new Unit(5, pixelY, pixelX);
        proj.setAnimation(GameWorld.ANIM_EXPLOSION, 0);
        proj.setAnimSet(variant);
        proj.removed = true;
        // Group 15 debris starts with values[0] = 12800, which is 50 << 8, the same field fireAt
        // fills with a fixed-point height.
        spawnParticles(15, pixelY, pixelX, 12800, flash ? 1 + GameEngine.randomIndex(2) : GameEngine.randomIndex(2));

        if (fragments || world.isFreeTile(proj.tileX, proj.tileY))
        {
            spawnParticles(16, pixelY, pixelX, 0, flash ? 1 + GameEngine.randomIndex(2) : GameEngine.randomIndex(2));
            spawnParticles(17, pixelY, pixelX, 0, flash ? 1 + GameEngine.randomIndex(2) : GameEngine.randomIndex(2));
        }
        else
        {
            spawnParticles(18, pixelY, pixelX, 0, flash ? 3 + GameEngine.randomIndex(2) : 1 + GameEngine.randomIndex(2));
        }
        world.addUnit(proj);
        proj.isOnScreen(true);
    }

    /**
     * Adds count debris effects near (i, j) in whole pixels, each jittered by randomBelow(12) and
     * started on a random frame of the debris sequence. frameGroup only picks the scale: group 18
     * uses randomBelow(256) velocities and values[1] of (6 << 8) plus randomIndex(1024), every
     * other group randomBelow(768) and (5 << 8) plus randomIndex(2). values[2] is fixed at -128
     * and values[0] takes anim.
     */
    private static void spawnParticles(int frameGroup, int i, int j, int anim, int count)
    {
        for (int n = 0; n < count; n++)
        {
            int velocityY = frameGroup == 18 ? GameEngine.randomBelow(256) : GameEngine.randomBelow(768);
            int velocityX = frameGroup == 18 ? GameEngine.randomBelow(256) : GameEngine.randomBelow(768);
            int speed = frameGroup == 18 ? (6 << 8) + GameEngine.randomIndex(1024) : (5 << 8) + GameEngine.randomIndex(2);
            int pixelY = i + GameEngine.randomBelow(12);
            int pixelX = j + GameEngine.randomBelow(12);
            Unit proj = new Unit(5, pixelY, pixelX);
            proj.setAnimation(GameWorld.ANIM_DEBRIS, 0);
            proj.frameIndex = GameEngine.randomIndex(GameWorld.frameSeqs[GameWorld.ANIM_DEBRIS][0].length);
            proj.velY = velocityY;
            proj.velX = velocityX;
            proj.values[1] = speed;
            proj.values[2] = -128;
            proj.values[0] = anim;
            world.addUnit(proj);
        }
    }

    /**
     * Every position write goes through here or setPixelX, so the tile cache never lags the pixel
     * value.
     */
    private void setPixelY(int value)
    {
        pixelY = value;
        tileY = tileYAt(0);
    }

    private void setPixelX(int value)
    {
        pixelX = value;
        tileX = tileXAt(0);
    }

    // positions are fixed-point pixels (<< 8), tiles are 48 pixels wide
    public final int tileXAt(int pixelDelta)
    {
        // Adding 24, half a tile, rounds to the nearest tile: pixel 71 gives (71 + 24) / 48 = 1
        // and pixel 72 gives 2. pixelDelta shifts the sample point first, as getTileSum does with
        // 10.
        return ((pixelX >> 8) + pixelDelta + 24) / 48;
    }

    public final int tileYAt(int pixelDelta)
    {
        return ((pixelY >> 8) + pixelDelta + 24) / 48;
    }

    /**
     * The argument is a tile index; the pixel becomes that tile's corner, tile 3 giving (3 * 48)
     * << 8 = 36864.
     */
    public final void setTileX(int tilePixel)
    {
        setPixelX(tilePixel * 48 << 8);
    }

    public final void setTileY(int tilePixel)
    {
        setPixelY(tilePixel * 48 << 8);
    }

    public final void setTile(int tilePixelX, int tilePixelY)
    {
        setTileX(tilePixelX);
        setTileY(tilePixelY);
    }

    public final boolean isAt(int tileX, int tileY)
    {
        return this.tileX == tileX && this.tileY == tileY;
    }

    public final void moveY(int deltaY)
    {
        setPixelY(pixelY + deltaY);
    }

    public final void moveX(int delta)
    {
        setPixelX(pixelX + delta);
    }

    /**
     * Allocates only arrays whose per-kind size is positive; the rest stay null, so a kind must
     * have stats sized before any method reading stats[0] or stats[4] runs on it.
     */
    private void initArrays()
    {
        if (GameWorld.byteSizes[kind] > 0)
        {
            stats = new byte[GameWorld.byteSizes[kind]];
        }
        if (GameWorld.intSizes[kind] > 0)
        {
            values = new int[GameWorld.intSizes[kind]];
        }
        if (GameWorld.pathSizes[kind] > 0)
        {
            paths = new int[GameWorld.pathSizes[kind]][];
        }
        if (GameWorld.flagSizes[kind] > 0)
        {
            flags = new boolean[GameWorld.flagSizes[kind]];
        }
        if (GameWorld.linkSizes[kind] > 0)
        {
            linked = new Unit[GameWorld.linkSizes[kind]];
        }
    }

    /**
     * Only kind 2 and kind 3 objects count; die marks and cleans up just these two.
     */
    public final boolean isActor()
    {
        return kind == 2 || kind == 3;
    }

    /**
     * Compares the owner index; isAllied compares teams instead.
     */
    public final boolean isOwnedBy(int owner)
    {
        return stats[0] == owner;
    }

    /**
     * Compares team numbers through GameEngine.playerTeams, so an object is always allied with its
     * own owner and with any owner on the same team.
     */
    public final boolean isAllied(int owner)
    {
        return GameEngine.playerTeams[stats[0]] == GameEngine.playerTeams[owner];
    }

    public final int getUpgradeFactor()
    {
        Unit self = this;
        return computeUpgradeFactor(self.stats[0], self.stats[12], false);
    }

    /**
     * The level comes from the owner's attackTable row at the type's weapon class, or is fixed at
     * 3 when isOverride is set, and upgradePercent turns it into a percentage.
     */
    private static int computeUpgradeFactor(int owner, int unitTypeId, boolean isOverride)
    {
        int rangeIndex = GameWorld.weaponClass[unitTypeId];
        byte level = isOverride ? 3 : world.attackTable[owner][rangeIndex];
        return upgradePercent(level, unitTypeId);
    }

    /**
     * A zero bonus yields 100, otherwise 100 + bonus * 10: bonus 2 gives 120, bonus -3 gives 70.
     */
    public static int upgradePercent(int level, int unitTypeId)
    {
        int bonus = GameWorld.upgradeBonus[unitTypeId][level];
        return bonus == 0 ? 100 : 100 + bonus * 10;
    }

    /**
     * The type index lives in stats[12] for kind 2 and in stats[4] for every other kind.
     */
    public final int getMaxHealth()
    {
        Unit self = this;
        byte owner = self.stats[0];
        int typeId = self.kind == 2 ? self.stats[12] : self.stats[4];
        return computeMaxHealth(owner, self.kind, typeId, false);
    }

    /**
     * Kind 2: the upgrade percentage times the type's health factor over 100, so 120 percent of
     * factor 50 is 60. Other kinds: the building table, cut to 75 percent for non-zero owners at
     * difficulty 0, so 400 becomes 300. Integer division truncates throughout.
     */
    public static int computeMaxHealth(int owner, int kind, int unitTypeId, boolean param)
    {
        int result;
        if (kind == 2)
        {
            int factor = GameWorld.healthFactors[unitTypeId];
            result = computeUpgradeFactor(owner, unitTypeId, false) * factor / 100;
        }
        else
        {
            result = GameWorld.buildingHealth[unitTypeId];
            if (GameEngine.difficulty == 0)
            {
                if (owner != 0)
                {
                    result = result * 75 / 100;
                }
            }
        }
        return result;
    }

    private int getAttackPower()
    {
        Unit self = this;
        byte owner = self.stats[0];
        int typeId = self.kind == 2 ? self.stats[12] : self.stats[4];
        return computeAttackPower(owner, self.kind, typeId, false);
    }

    /**
     * Kind 2 scales the type's attack factor by the upgrade percentage; buildings use their base
     * damage, raised by half for type 3 when the owner's age level is 2. Difficulty 0 then cuts
     * any non-zero owner's power to 75 percent: base 20 becomes 30, then 30 * 75 / 100 = 22.
     */
    public static int computeAttackPower(int owner, int kind, int unitTypeId, boolean param)
    {
        int power;
        if (kind == 2)
        {
            int factor = GameWorld.attackFactors[unitTypeId];
            power = computeUpgradeFactor(owner, unitTypeId, false) * factor / 100;
        }
        else
        {
            power = GameWorld.baseDamage[unitTypeId];
            if (unitTypeId == 3 && world.ageLevels[owner] == 2)
            {
                power = power * 150 / 100;
            }
        }
        if (GameEngine.difficulty == 0)
        {
            if (owner != 0)
            {
                power = power * 75 / 100;
            }
        }
        return power;
    }

    /**
     * Uses the same upgrade percentage as health and attack, so at 120 percent the speed factor is
     * raised by a fifth.
     */
    public final int getSpeed()
    {
        Unit self = this;
        return getUpgradeFactor() * GameWorld.speedFactors[self.stats[12]] / 100;
    }

    /**
     * Scaled by the same upgrade percentage; attackTarget stores the result in values[3].
     */
    public final int getActionDelay()
    {
        Unit self = this;
        return getUpgradeFactor() * GameWorld.actionDelays[self.stats[12]] / 100;
    }

    /**
     * Sets the pixel offset pair stats[21], stats[22], y then x. A type with attack range 1 that
     * has a target tile and is on the last pair of paths[0] (stats[10] equals the pair count minus
     * 1) is offset 12 pixels toward the target, along the direction from the waypoint in stats[4],
     * stats[5]. Otherwise the offset comes from workerOffsets, chosen by the cell's mask-7168
     * counter.
     */
    public final void updateDirection()
    {
        Unit self = this;
        boolean canUseOrder = GameWorld.attackRange[self.stats[12]] == 1 && self.stats[16] != -1 && self.paths[0] != null && self.stats[10] == self.paths[0].length / 2 - 1;

        if (canUseOrder)
        {
            int direction = GameWorld.directionOf(self.stats[4], self.stats[5], self.stats[16], self.stats[17]);
            self.stats[21] = (byte) (12 * GameWorld.dirOffsets[direction * 2 + 1]);
            self.stats[22] = (byte) (12 * GameWorld.dirOffsets[direction * 2 + 0]);
        }
        else
        {
            // Counter value n picks pair (n - 1) modulo the pair count, clamped at 0: with 4 pairs
            // a counter of 6 picks pair 1, and a counter of 0 gives -1 % 4 = -1, clamped to pair
            // 0.
            int tileIndex = Math.max(0, (world.cellBits(7168, 10, self.tileX, self.tileY) - 1)
                                     % (GameWorld.workerOffsets.length / 2));
            self.stats[21] = GameWorld.workerOffsets[tileIndex * 2 + 0];
            self.stats[22] = GameWorld.workerOffsets[tileIndex * 2 + 1];
        }
    }

    /**
     * The target is in fixed-point pixels. Speed is values[2] for flagged objects when it is
     * non-zero, else getSpeed. An axis whose straight-run flag is set (flags[4] for y, flags[5]
     * for x, from setWaypoint) moves at full speed using only the sign of the gap, so the object
     * does not slow for a waypoint it passes straight through; other axes get
     * GameEngine.clampToRange of the gap and the speed.
     */
    public final void updateVelocityTo(int targetY, int targetX)
    {
        int speed;
        if (flags[1] && values[2] != 0)
        {
            speed = values[2];
        }
        else
        {
            speed = getSpeed();
        }
        if (flags[4])
        {
            velY = pixelY < targetY ? speed : pixelY > targetY ? -speed : 0;
        }
        else
        {
            velY = GameEngine.clampToRange(targetY - pixelY, speed);
        }
        if (flags[5])
        {
            velX = pixelX < targetX ? speed : pixelX > targetX ? -speed : 0;
        }
        else
        {
            velX = GameEngine.clampToRange(targetX - pixelX, speed);
        }
    }

    private boolean canReach(Unit target, int range)
    {
        return world.isReachable(this, target, range);
    }

    /**
     * Distance between the two tile positions as GameWorld.distance measures it.
     */
    private int distanceTo(Unit other)
    {
        return GameWorld.distance(tileX, tileY, other.tileX, other.tileY);
    }

    /**
     * Scans the objects of every player not allied with this one and returns the closest kind 2
     * that is alive, or any kind 3, skipping anything flags[0] marks as destroyed. Player 0 only
     * considers candidates on cells with non-zero mask-508 bits. Returns null when nothing
     * qualifies.
     */
    private Unit findNearestTarget()
    {
        Unit self = this;
        boolean isHuman = self.isOwnedBy(0);
        Unit best = null;
        int bestDist = Integer.MAX_VALUE;

        for (int teamIndex = 0; teamIndex < GameEngine.playerCount; teamIndex++)
        {
            if (self.isAllied(teamIndex))
            {
                continue;
            }

            Unit[] teamUnits = world.unitsByPlayer[teamIndex];
            for (int i = 0; i < teamUnits.length; i++)
            {
                Unit candidate = teamUnits[i];
                if (candidate == null)
                {
                    continue;
                }
                // A dead kind 2 and any kind other than 2 or 3 are skipped; a kind 3 passes
                // without an alive check.
                if (candidate.kind != 2 || !candidate.isAlive())
                {
                    if (candidate.kind != 3)
                    {
                        continue;
                    }
                }
                if (candidate.flags[0] || isHuman && !world.hasCellBits(508, 2, candidate.tileX, candidate.tileY))
                {
                    continue;
                }

                int dist = self.distanceTo(candidate);
                // Objects not owned by player 0 switch from a chosen kind 3 to a kind 2 within 3
                // tiles even when it is farther away; bestDist then takes that farther distance.
                if (best == null || dist < bestDist || !isHuman && best.kind == 3 && candidate.kind == 2 && GameWorld.withinRange(self.tileX, self.tileY, candidate.tileX, candidate.tileY, 3))
                {
                    best = candidate;
                    bestDist = dist;
                }
            }
        }

        return best;
    }

    /**
     * Picks and starts the next action on its own. A type 0 kind 2 object with a resource target
     * in stats[19] looks for that resource nearby and heads for it, or drops the target when none
     * is found. Everything else looks for the nearest enemy and, if it is in reach, engages:
     * buildings attack straight away, and kind 2 objects with attack power attack and rally nearby
     * idle allies.
     */
    public final void autoAct(boolean showIndicator)
    {
        Unit self = this;
        byte owner;
        int range;

        if (self.kind == 2 && self.stats[12] == 0 && self.stats[19] != -1)
        {
            // Non-zero owners search with range 500, others 48, in whatever unit findTileNear
            // takes.
            range = self.flags[1] ? 500 : 48;
            int[] foundAt = world.findTileNear(self.tileX, self.tileY, 2, -1, range, new int[]
                                             {
                                                 self.stats[19]
                                             });
            if (foundAt == null)
            {
                self.stats[19] = -1;
                if (self.isOwnedBy(0) && showIndicator)
                {
                    // The message appears only when showIndicator is set; fallbackOrder passes
                    // false.
                    world.showFloatingText(GameEngine.getText(145), self.tileX, self.tileY);
                }
            }
            else
            {
                self.attackOrMove(foundAt[0], foundAt[1], null);
            }
        }
        else
        {
            owner = self.stats[0];
            Unit target = self.findNearestTarget();

            if (target != null)
            {
                if (self.kind == 3)
                {
                    range = GameWorld.buildingSight[self.stats[4]];
                }
                else if (self.flags[1] && self.stats[20] == 1 && world.aiControllers[owner].busy == 0 && world.aiControllers[owner].targetRow != -1)
                {
                    range = -1;
                }
                else
                {
                    range = Math.max(GameWorld.attackRange[self.stats[12]], GameWorld.sightRange[self.stats[12]]);
                }

                if (range == -1 || self.canReach(target, range))
                {
                    if (self.kind == 3)
                    {
                        self.attackTarget(target, 0);
                    }
                    else if (self.canAttackNow())
                    {
                        self.attackOrMove(target.tileX, target.tileY, target);
                        if (range != -1)
                        {
                            self.refreshGroup();
                        }
                    }

                    // Engaging a target clears a controller's busy value of 2.
                    if (owner != 0 && world.aiControllers[owner].busy == 2)
                    {
                        world.aiControllers[owner].busy = 0;
                    }
                }
            }
        }
    }

    /**
     * Objects whose computed attack power is zero never start attacks through autoAct,
     * refreshGroup or counterattacks.
     */
    public final boolean canAttackNow()
    {
        return getAttackPower() > 0;
    }

    /**
     * Applies damage and handles the aftermath; an object already at zero health or below is left
     * alone. A killed kind 2 object becomes a dying one (death animation, state 4, removed set)
     * and gives back its tile, population and sight; a killed building spawns explosions over its
     * footprint and goes through die. A survivor may strike back, call defenders or, for AI type 0
     * objects, move away from the attacker.
     */
    public final void takeDamage(Unit attacker, int amount)
    {
        Unit self = this;
        if (self.values[0] <= 0)
        {
            return;
        }

        byte owner = self.stats[0];
        byte attackerOwner;
        if (attacker == null)
        {
            attackerOwner = -1;
        }
        else
        {
            attackerOwner = attacker.stats[0];
        }

        // Player 0 is warned about damage off screen only when there is an attacker and
        // warnCooldown is 0; it is then set to 100, blocking further warnings until it returns to
        // 0.
        if (owner == 0 && !self.isOnScreen(false) && world.warnCooldown == 0 && attacker != null)
        {
            world.warnCooldown = 100;
            world.showUnitMessage(GameEngine.getText(142), self);
        }

        self.values[0] -= amount;
        // Buildings and idle objects (state 1) rally nearby allies on every hit.
        if (self.kind == 3 || self.state == 1)
        {
            self.refreshGroup();
        }
        if (self.values[0] <= 0)
        {
            if (self.kind != 3 && self.kind == 2)
            {
                world.activeUnits[owner]--;
                world.removeFromTeam(self);
                self.flags[2] = true;
                self.clearOrders();
                self.setAnimation(GameWorld.ANIM_DEATH, owner);
                self.setAnimSet(GameEngine.randomIndex(2));
                // Starting at half the first frame's duration shortens the first death frame.
                self.frameTimer = GameWorld.frameDurations[self.anim][self.animSet][0] / 2;
                self.state = 4;
            }
            // Counters 4 and 5 count player 0's lost kind 2 and other objects, while 2 and 3 count
            // enemy kind 2 objects and buildings killed by player 0.
            if (owner == 0)
            {
                if (self.kind == 2)
                {
                    world.scoreCounters[4]++;
                }
                else
                {
                    world.scoreCounters[5]++;
                }
            }
            else if (self.kind == 2)
            {
                if (attackerOwner == 0)
                {
                    world.scoreCounters[2]++;
                }
                world.aiControllers[owner].removeItem(self);
            }
            else
            {
                if (attackerOwner == 0)
                {
                    world.scoreCounters[3]++;
                }
                world.aiControllers[owner].removeBuilding(self);
            }

            // Checked before die runs, while the building can still be found at the cursor tile.
            boolean wasSelected = world.findBuildingAt(world.cursor.tileX, world.cursor.tileY) == self;
            if (self.kind == 2)
            {
                if (self.stats[14] != -1)
                {
                    // Releases the tile reserved by clearOrders.
                    world.setCellBits(1, 0, self.stats[14], self.stats[15], 0, false);
                }
                if (owner == 0)
                {
                    world.unitTypeCounts[self.stats[12]]--;
                }
                world.addPopulation(owner, -1);
                // stats[23], stats[24] name a cell whose mask-7168 counter is lowered by one here;
                // updateDirection reads the same counter.
                if (self.stats[23] != -1)
                {
                    world.addCellBits(7168, 10, self.stats[23], self.stats[24], -1);
                }
                if (self.isAllied(0))
                {
                    world.changeSight(self.tileX, self.tileY, GameWorld.sightRange[self.stats[12]], false);
                }
                self.removed = true;
                // Objects of range type 2 leave an explosion where they fall.
                if (self.getRangeType() == 2)
                {
                    spawnExplosion(self.pixelY >> 8, self.pixelX >> 8, false, true, 1);
                }
            }
            else
            {
                byte[] footprint = GameWorld.footprintOf(self.stats[4]);
                for (int i = 0; i < footprint.length; i += 3)
                {
                    int fx = self.tileX + footprint[i];
                    int fy = self.tileY + footprint[i + 1];
                    spawnExplosion(fy * 48, fx * 48, false, false, 0);
                }
                self.die();
                world.refreshSelection();
                // Losing a type 1 building marks the owner dead only when no other type 1 building
                // of theirs remains.
                if (self.stats[4] == 1)
                {
                    boolean hasTown = world.findOwned(3, 1, owner) != null;
                    world.ownerAlive[owner] = hasTown;
                    if (world.inTutorial && world.tutorialStep == 0 && !hasTown)
                    {
                        world.cancelMove();
                    }
                }
            }
            if (wasSelected)
            {
                world.refreshCursorInfo();
                world.resetCursor();
            }
            world.refreshLayout();
            // A values[1] other than -1 turns the death into a scripted event: the cursor jumps to
            // the object, selection and alert are cleared, and the event list is replaced by {0,
            // values[1], 0}.
            if (self.values[1] != -1)
            {
                world.cursor.setTileX(self.tileX);
                world.cursor.setTileY(self.tileY);
                world.resetCursor();
                world.resetSelection();
                world.alertTile = null;
                world.events.removeAllElements();
                world.events.addElement(new short[]
                {
                    0, (short) self.values[1], 0
                });
                world.isScrolling = false;
                world.scrollTimer = 40;
            }
        }
        else
        {
            // stats[1] and stats[2] are set to 50 and 100 on every hit that does not kill.
            self.stats[1] = 50;
            self.stats[2] = 100;
            if (self.kind == 2)
            {
                // A kind 2 survivor with attack power strikes back unless flags[3] holds it to a
                // queued move, and only when it has no target, its target cannot attack, or it is
                // fighting a building while the attacker is a kind 2 object.
                if (!self.flags[3] && self.canAttackNow() && attacker != null)
                {
                    if (self.linked[0] == null || !self.linked[0].canAttackNow() || attacker.kind == 2 && self.linked[0].kind == 3)
                    {
                        self.attackOrMove(attacker.tileX, attacker.tileY, attacker);
                    }
                }
            }
            else if (self.kind == 3)
            {
                if (owner != 0 && attacker != null)
                {
                    world.aiControllers[owner].callDefenders(attacker);
                }
            }
            // AI type 0 objects stop working if they were at it (state 3), then ask findTileNear
            // for a cell within 48, passing the direction from the attacker's tile to their own,
            // and move there.
            if (owner != 0 && self.isTypeOf(0) && attacker != null)
            {
                if (self.state == 3)
                {
                    self.clearTarget();
                    self.stats[19] = -1;
                    self.clearOrders();
                }
                int[] path = world.findTileNear(self.tileX, self.tileY, 0,
                                              GameWorld.directionOf(attacker.tileX, attacker.tileY, self.tileX, self.tileY),
                                              48, null);
                if (path != null)
                {
                    self.moveTo(path[0], path[1], false);
                }
            }
        }
    }

    /**
     * Buildings report 3, the value attackTarget also uses when matching preferred targets.
     */
    public final int getRangeType()
    {
        return kind == 3 ? 3 : GameWorld.weaponClass[stats[12]];
    }

    public final boolean isTypeOf(int subtype)
    {
        return kind == 2 && stats[12] == subtype;
    }

    public final boolean isAlive()
    {
        return !flags[2];
    }

    /**
     * Recursively adds to the world's group every same-owner living object within reach 2 that is
     * not grouped yet and matches: both type 0 or both not, for type 0 both with or both without a
     * resource target, and under strictBuildingMatch the same type. Recursion ends because an
     * added object is skipped by later calls. This object itself is not added here.
     */
    public final boolean selectGroupAround(boolean strictBuildingMatch)
    {
        Unit self = this;
        boolean changed = false;
        boolean selfIsFree = self.stats[12] == 0;
        boolean selfHasTarget = self.stats[19] != -1;
        Unit[] owned = world.ownerUnits[self.stats[0]];

        for (int i = 0; i < owned.length; i++)
        {
            Unit candidate = owned[i];
            if (candidate == null || candidate == self || !candidate.isAlive() || !candidate.canReach(self, 2))
            {
                continue;
            }
            if (world.isInGroup(candidate))
            {
                continue;
            }

            boolean candFree = candidate.stats[12] == 0;
            boolean candTargeted = candidate.stats[19] != -1;
            if (strictBuildingMatch && candidate.stats[12] != self.stats[12])
            {
                continue;
            }
            if (selfIsFree != candFree)
            {
                continue;
            }
            if (selfIsFree && selfHasTarget != candTargeted)
            {
                continue;
            }

            world.addToGroup(candidate);
            candidate.selectGroupAround(strictBuildingMatch);
            changed = true;
        }

        return changed;
    }

    /**
     * Each same-owner object within reach 2 that is alive, can attack and is free to take an order
     * goes after its own nearest enemy.
     */
    private void refreshGroup()
    {
        Unit self = this;
        Unit[] owned = world.ownerUnits[self.stats[0]];

        for (int i = 0; i < owned.length; i++)
        {
            Unit other = owned[i];
            if (other == null || other == self || !other.canReach(self, 2) || !other.canAttackNow() || !other.isAlive() || !other.canReceiveOrder())
            {
                continue;
            }

            Unit target = other.findNearestTarget();
            if (target != null)
            {
                other.attackOrMove(target.tileX, target.tileY, target);
            }
        }
    }

    /**
     * Handles a move command to a tile for any object except a dead kind 2. A plain move happens
     * unless this is type 0 and the tile is a resource, or the tile holds a building not allied
     * with an object that can attack; those cases go through attackOrMove instead. isQueue keeps
     * the values[2] speed override, sets flags[3] and shows feedback for player 0.
     */
    public final void orderMove(int tileX, int tileY, boolean isQueue)
    {
        Unit self = this;
        if (self.kind != 2 || self.isAlive())
        {
            self.clearTarget();
            self.stats[19] = -1;
            if (!isQueue)
            {
                self.values[2] = 0;
            }

            boolean hostileNearby = world.hasCellBits(508, 2, tileX, tileY);
            Unit blockingBuilding = world.findBuildingAt(tileX, tileY);

            // A type 0 object ordered onto a resource tile takes the attackOrMove branch with a
            // null target, which records the resource in stats[19].
            if ((self.stats[12] != 0 || !GameWorld.isResource(world.terrainAt(tileX, tileY)))
                    && (blockingBuilding == null || self.getAttackPower() <= 0 || self.isAllied(blockingBuilding.stats[0])))
            {
                self.moveTo(tileX, tileY, true);
                if (isQueue)
                {
                    // flags[3] keeps canReceiveOrder false and blocks counterattacks until
                    // clearOrders runs with no walk path left.
                    self.flags[3] = true;
                }
                if (isQueue && self.isOwnedBy(0))
                {
                    showTargetMarker(tileX, tileY);
                }
            }
            else
            {
                self.attackOrMove(tileX, tileY, blockingBuilding);
                if (isQueue && self.isOwnedBy(0))
                {
                    boolean isTile = world.hasCellBits(2, 1, tileX, tileY);
                    // With no building, the marker appears only when the tile lacks the mask-2
                    // bit; with a kind 3 building, only when that bit is clear or the tile is not
                    // free. Otherwise setSelectionMode(1, 4) runs in place of the marker.
                    if ((blockingBuilding != null || !isTile)
                            && (blockingBuilding == null || blockingBuilding.kind != 2 || !hostileNearby)
                            && (blockingBuilding == null || blockingBuilding.kind != 3 || !isTile || !world.isFreeTile(tileX, tileY)))
                    {
                        showTargetMarker(tileX, tileY);
                        return;
                    }
                    world.setSelectionMode(1, 4);
                }
            }
        }
    }

    /**
     * Removing and re-adding the shared marker, with its animation set restarted at frame 0,
     * replays it at the new tile.
     */
    private static void showTargetMarker(int tileX, int tileY)
    {
        world.removeUnit(world.targetMarker);
        world.targetMarker.setTile(tileX, tileY);
        world.targetMarker.setAnimSet(0);
        world.addUnit(world.targetMarker);
    }

    /**
     * Stops the current walk or queue and decides what comes next. With no walk path left, an
     * object standing on a cell someone else holds steps off it; otherwise it faces a target tile
     * in attack range and enters state 3, drops a dead object's target, or sets stats[3] to 30
     * when it has none. Unless stepping off, it then reserves its cell in stats[14], stats[15] and
     * the mask-1 bit.
     */
    public final void clearOrders()
    {
        Unit self = this;
        self.state = 1;
        // Read before the queue and velocity are cleared below.
        boolean hasWalkTarget = self.paths[1] != null;
        self.paths[0] = null;
        self.velY = 0;
        self.velX = 0;
        self.updateAnimFrame();
        boolean shouldRetreat = false;

        if (!hasWalkTarget)
        {
            if (self.flags[3])
            {
                self.flags[3] = false;
            }
            shouldRetreat = self.isAtSelectionPoint();
            if (shouldRetreat)
            {
                if (self.stats[16] != -1)
                {
                    // Stepping off heads back toward the target tile through attackOrMove when
                    // there is one, else to a cell findTileNear returns within 48.
                    self.attackOrMove(self.stats[16], self.stats[17], null);
                }
                else
                {
                    int[] path = world.findTileNear(self.tileX, self.tileY, 1, -1, 48, null);
                    if (path != null)
                    {
                        self.moveTo(path[0], path[1], false);
                    }
                }
            }
            else if (self.stats[16] != -1)
            {
                if (self.isAlive())
                {
                    byte tx = self.stats[16];
                    byte ty = self.stats[17];
                    byte range = GameWorld.attackRange[self.stats[12]];
                    if (GameWorld.withinRange(self.tileX, self.tileY, tx, ty, range))
                    {
                        int direction = GameWorld.facingTo(self.tileX, self.tileY, self.stats[16], self.stats[17]);
                        self.stats[18] = (byte) direction;
                        self.updateAnimFrame();
                        // Objects with no attack power still play the action animation while
                        // facing the tile.
                        if (self.getAttackPower() == 0)
                        {
                            self.setActionAnim();
                        }
                        self.state = 3;
                    }
                }
                else
                {
                    self.clearTarget();
                }
            }
            else
            {
                self.stats[3] = 30;
            }
        }

        if (!shouldRetreat)
        {
            self.stats[14] = (byte) self.tileX;
            self.stats[15] = (byte) self.tileY;
            world.setCellBits(1, 0, self.tileX, self.tileY, 1, false);
        }

        // A damaged object sets stats[2] to 100 when it stops.
        if (self.values[0] < self.getMaxHealth())
        {
            self.stats[2] = 100;
        }
    }

    /**
     * Walks to a tile, offset into formation when inFormation; a non-idle object first goes
     * through clearOrders. The route is a straight line cut into legs, each intermediate waypoint
     * moved to a walkable cell, and the last pair is always the destination. The list goes into
     * paths[1], stats[11] resets to its start, and world.setPath takes the first leg from the
     * current tile.
     */
    public final void moveTo(int tileX, int tileY, boolean inFormation)
    {
        Unit self = this;
        if (self.state != 1)
        {
            self.clearOrders();
        }

        // Groups of up to 15 use the small formation table and larger ones the large table; row
        // stats[13] and the object's place in the group pick the (dx, dy) pair.
        byte[][] offsets = world.groups[self.stats[0]].size() <= 15 ? GameWorld.smallFormation : GameWorld.largeFormation;
        int queueIndex = inFormation ? world.groupIndexOf(self) : -1;
        byte offsetX = queueIndex == -1 ? 0 : offsets[self.stats[13]][queueIndex * 2 + 0];
        byte offsetY = queueIndex == -1 ? 0 : offsets[self.stats[13]][queueIndex * 2 + 1];
        tileX += offsetX;
        tileY += offsetY;

        // An unwalkable destination is replaced by a walkable one within 48 when found, otherwise
        // kept.
        if (!world.isWalkable(tileX, tileY))
        {
            int[] stepFound = world.findTileNear(tileX, tileY, 0, -1, 48, null);
            if (stepFound != null)
            {
                tileX = stepFound[0];
                tileY = stepFound[1];
            }
        }

        int fromX = self.tileX * 48 << 8;
        int fromY = self.tileY * 48 << 8;
        int toX = tileX * 48 << 8;
        int toY = tileY * 48 << 8;
        int dx = toX - fromX;
        int dy = toY - fromY;
        // steps is safeRatio of the longer axis gap against 144 << 8, three tiles, shifted down by
        // 8; 0 means a single pair straight to the destination.
        int steps = GameEngine.safeRatio(Math.max(Math.abs(dy), Math.abs(dx)), 144 << 8);
        steps >>= 8;
        int[] path;

        if (steps > 0)
        {
            path = new int[steps * 2];
            int stepX = dx / steps;
            int stepY = dy / steps;
            int cx = fromX;
            int cy = fromY;

            // waypoints along the straight line, each nudged onto a walkable tile
            for (int i = 0; i < steps * 2 - 2; i += 2)
            {
                // Fills steps - 1 pairs; with steps 3 the waypoints sit at one and two thirds of
                // the line and the third pair is set below to the exact destination.
                cy += stepY;
                cx += stepX;
                int targetX = GameWorld.tileXFromPixel(cx);
                int targetY = GameWorld.tileYFromPixel(cy);

                if (!world.isWalkable(targetX, targetY))
                {
                    // Intermediate waypoints search wider (500) than the destination (48).
                    int[] temp = world.findTileNear(targetX, targetY, 0, -1, 500, null);
                    if (temp != null)
                    {
                        targetX = temp[0];
                        targetY = temp[1];
                    }
                }
                path[i + 0] = targetX;
                path[i + 1] = targetY;
            }
            path[path.length - 2] = tileX;
            path[path.length - 1] = tileY;
        }
        else
        {
            path = new int[2];
            path[0] = tileX;
            path[1] = tileY;
        }

        // The old active path is dropped so the new list in paths[1] starts from index 0.
        self.paths[0] = null;
        self.paths[1] = path;
        self.stats[11] = 0;
        world.setPath(self, self.tileX, self.tileY, path[0], path[1]);
    }

    /**
     * Records the target tile in stats[16], stats[17] and the target in linked[0], then heads for
     * an approach cell; for a building the tile is first replaced by findAttackPoint. Ranged types
     * (attack range above 1) stop if tryAttackTarget handles the target, otherwise walk to the
     * tile. Melee against a building uses findAttackPoint's approach cell, and any other order
     * picks the closest free cell around the tile. With no cell found, fallbackOrder decides.
     */
    public final void attackOrMove(int tileX, int tileY, Unit target)
    {
        Unit self = this;
        if (target != null && target.kind == 3)
        {
            int[] best = world.findAttackPoint(self, target, false);
            tileX = best[0];
            tileY = best[1];
        }

        // Tiles are stored as bytes, so only coordinates in -128..127 round-trip.
        self.stats[16] = (byte) tileX;
        self.stats[17] = (byte) tileY;
        if (target != null)
        {
            self.linked[0] = target;
        }
        // A resource tile stores its position in GameWorld.resourceIds as stats[19], which autoAct
        // and canReceiveOrder read for type 0 objects.
        if (GameWorld.isResource(world.terrainAt(tileX, tileY)))
        {
            self.stats[19] = (byte) GameEngine.indexOfByte(GameWorld.resourceIds, world.terrainAt(tileX, tileY));
        }

        int[] attackPoint = null;
        if (target != null && GameWorld.attackRange[self.stats[12]] > 1)
        {
            if (self.tryAttackTarget(target))
            {
                return;
            }
            attackPoint = new int[]
            {
                tileX, tileY
            };
        }
        else if (target != null && target.kind == 3)
        {
            attackPoint = world.findAttackPoint(self, target, true);
        }
        else
        {
            // Among the 3 by 3 cells around the tile, accepts walkable ones without the mask-1
            // bit, or the object's own reserved cell, and keeps the one with the least Manhattan
            // distance: from (5, 5) toward (8, 5), cell (7, 5) at distance 2 wins when free.
            int best = Integer.MAX_VALUE;
            int[] candidate = null;
            for (int x = tileX - 1; x <= tileX + 1; x++)
            {
                for (int y = tileY - 1; y <= tileY + 1; y++)
                {
                    if (x == self.stats[14] && y == self.stats[15]
                            || world.isWalkable(x, y) && !world.hasCellBits(1, 0, x, y))
                    {
                        int dist = Math.abs(self.tileX - x) + Math.abs(self.tileY - y);
                        if (dist < best)
                        {
                            best = dist;
                            candidate = new int[]
                            {
                                x, y
                            };
                        }
                    }
                }
            }
            attackPoint = candidate;
        }

        // findAttackPoint may answer with -1 coordinates, which count as no cell.
        if (attackPoint != null && (attackPoint[0] != -1 && attackPoint[1] != -1))
        {
            self.moveTo(attackPoint[0], attackPoint[1], false);
            return;
        }

        // Without a reserved cell the object still tries a cell findTileNear returns within 48;
        // with one, it falls back at once.
        if (self.stats[14] == -1)
        {
            int[] path = world.findTileNear(tileX, tileY, 1, -1, 48, null);
            if (path == null)
            {
                self.fallbackOrder();
                return;
            }
            self.moveTo(path[0], path[1], false);
        }
        else
        {
            self.fallbackOrder();
        }
    }

    private void fallbackOrder()
    {
        Unit self = this;
        // A settler looks again once; failing again, it gives up like the others, or autoAct would
        // pick the same target without end.
        if (self.stats[12] == 0 && !retrying)
        {
            // The static flag is raised only for the nested autoAct call, so a second fallback
            // inside it takes the give-up branch.
            retrying = true;
            self.autoAct(false);
            retrying = false;
        }
        else
        {
            self.clearTarget();
            self.clearOrders();
        }
    }

    /**
     * Runs one attack in two phases. Phase 0 starts it: a kind 2 attacker sets its reload delay in
     * values[3] and hit delay in stats[25] and plays the action animation, and shot effects may
     * fire. Phase 1 lands the hit: damage, splash and impact effects. Buildings, and objects whose
     * hit delay is 0, run phase 1 straight from phase 0; otherwise phase 1 needs a separate call.
     */
    public final void attackTarget(Unit target, int phase)
    {
        Unit self = this;
        if (phase == 0 && self.kind == 2)
        {
            self.values[3] = self.getActionDelay();
        }

        // A missing target, a destroyed one (flags[0]) or a dead kind 2 ends the attack, and a
        // kind 2 attacker also drops the target and goes idle.
        if (target == null || target.flags[0] || target.kind == 2 && !target.isAlive())
        {
            if (self.kind == 2)
            {
                self.clearTarget();
                self.clearOrders();
            }
            return;
        }

        if (phase == 0)
        {
            if (self.kind == 2)
            {
                self.stats[25] = GameWorld.hitDelay[self.stats[12]];
            }
            if (target != null && !target.flags[0] && self.kind == 2)
            {
                self.setActionAnim();
            }
            // Shot effects come at the start for buildings and for ranged types other than type 3
            // and range type 2; range type 2 fires after the hit instead.
            if (self.kind == 3 || GameWorld.attackRange[self.stats[12]] > 1 && !self.isTypeOf(3) && self.getRangeType() != 2)
            {
                self.fireAt(target);
            }
        }

        if (phase == 1)
        {
            // Buildings use splash radius 1 and a random bonus below 2.
            byte splashRadius = self.kind == 2 ? GameWorld.splashRadius[self.stats[12]] : 1;
            int baseDamage = self.getAttackPower();
            byte splashBonus = self.kind == 2 ? GameWorld.damageSpread[self.stats[12]] : 2;
            int damage = baseDamage;

            if (self.kind == 2)
            {
                // Preferred-target lists hold range types, with 3 standing for buildings; a match
                // triples the damage, 12 becoming 36.
                boolean preferred = GameWorld.preferredTargets[self.stats[12]] != null;
                if (preferred)
                {
                    if (target.kind == 2)
                    {
                        int rangeType = target.getRangeType();
                        preferred = GameEngine.indexOfByte(GameWorld.preferredTargets[self.stats[12]], rangeType) != -1;
                    }
                    else
                    {
                        preferred = GameEngine.indexOfByte(GameWorld.preferredTargets[self.stats[12]], 3) != -1;
                    }
                }
                if (preferred)
                {
                    damage = damage * 300 / 100;
                }
            }

            if (splashBonus > 0)
            {
                damage += GameEngine.randomBelow(splashBonus);
            }

            // Splash hits every other living, non-destroyed object of each enemy player within the
            // radius of the target, for base damage over twice its distance from the attacker, the
            // divisor at least 1: base 20 at distance 4 gives 20 / 8 = 2.
            if (splashRadius > 0)
            {
                for (int teamIndex = 0; teamIndex < GameEngine.playerCount; teamIndex++)
                {
                    if (!self.isAllied(teamIndex))
                    {
                        Unit[] units = world.ownerUnits[teamIndex];
                        for (int i = 0; i < units.length; i++)
                        {
                            Unit other = units[i];
                            if (other != null && other != target && other.isAlive() && !other.flags[0] && other.canReach(target, splashRadius))
                            {
                                other.takeDamage(self, baseDamage / Math.max(1, self.distanceTo(other) << 1));
                            }
                        }
                    }
                }
            }

            target.takeDamage(self, damage);

            if (self.kind == 2 && self.getRangeType() == 2)
            {
                self.fireAt(target);
            }
            // Impact explosions for buildings, range type 2 and type 3 go on the target tile in
            // whole pixels; a multi-cell building shifts the point one tile on each axis before
            // jitter.
            if (self.kind == 3 || self.getRangeType() == 2 || self.stats[12] == 3)
            {
                int burstY = target.tileY * 48;
                int burstX = target.tileX * 48;
                if (target.kind == 3)
                {
                    byte[] footprint = target.getFootprint();
                    if (footprint.length > 3)
                    {
                        burstY += 48;
                        burstX += 48;
                    }
                    burstY += GameEngine.randomBelow(24);
                    burstX += GameEngine.randomBelow(24);
                }
                else
                {
                    burstY += GameEngine.randomBelow(12);
                    burstX += GameEngine.randomBelow(12);
                }
                boolean flash = self.getRangeType() == 2;
                spawnExplosion(burstY, burstX, flash, false, flash ? 0 : 1);
            }
        }

        // Phase 0 goes straight on to phase 1 for buildings and for a hit delay of 0.
        if (self.kind == 3 || self.stats[25] == 0)
        {
            if (phase == 0)
            {
                self.attackTarget(target, 1);
            }
        }
    }

    /**
     * Spawns shot particles as kind 5 effects from a muzzle point. A kind 2 object uses its stored
     * facing stats[18], a building the direction toward the target. Buildings start 25 pixels out
     * from their tile, or 49 from the next tile for multi-cell ones, at height 90 << 8; kind 2
     * objects read a (y, x, height) row of the table for their range type. Type 7 spawns 8
     * particles, others 3.
     */
    private void fireAt(Unit target)
    {
        Unit self = this;
        int direction = 0;
        if (self.kind == 2)
        {
            direction = self.stats[18];
        }
        else
        {
            direction = GameWorld.facingTo(self.tileX, self.tileY, target.tileX, target.tileY);
        }

        // dirOffsets holds (x, y) pairs per direction, x first.
        byte dirX = GameWorld.dirOffsets[direction * 2 + 0];
        byte dirY = GameWorld.dirOffsets[direction * 2 + 1];
        int spawnY;
        int spawnX;
        int height;

        if (self.kind == 3)
        {
            boolean small = self.getFootprint().length == 3;
            int baseTileY = small ? self.tileY * 48 : (self.tileY + 1) * 48;
            int baseTileX = small ? self.tileX * 48 : (self.tileX + 1) * 48;
            int spawnOffset = small ? 25 : 49;
            height = 90 << 8;
            spawnY = baseTileY + dirY * spawnOffset;
            spawnX = baseTileX + dirX * spawnOffset;
        }
        else
        {
            int rangeType = self.getRangeType();
            // one row of (y, x, height) per facing
            int row = direction == 0 ? 0 : direction == 4 ? 1 : direction == 6 ? 2 : 3;

            byte[] offset;
            if (rangeType == 2)
            {
                offset = GameWorld.siegeShotStart;
            }
            else if (rangeType == 1)
            {
                offset = GameWorld.missileShotStart;
            }
            else
            {
                offset = GameWorld.otherShotStart;
            }

            spawnY = (self.pixelY >> 8) + offset[row * 3];
            spawnX = (self.pixelX >> 8) + offset[row * 3 + 1];
            height = offset[row * 3 + 2] << 8;
        }

        int count = self.isTypeOf(7) ? 8 : 3;
        for (int i = 0; i < count; i++)
        {
            // Velocity is twice the direction component in fixed point, dirX 1 giving 512, plus
            // randomBelow(128).
            int velocityY = (dirY << 1 << 8) + GameEngine.randomBelow(128);
            int velocityX = (dirX << 1 << 8) + GameEngine.randomBelow(128);
            int speed = GameEngine.randomBelow(128);
            int variant = self.isTypeOf(7) ? GameEngine.randomIndex(2) : 0;
            Unit particle = new Unit(5, spawnY + GameEngine.randomBelow(2), spawnX + GameEngine.randomBelow(2));
            particle.setAnimation(GameWorld.ANIM_PARTICLE, variant);
            particle.setAnimSet(2);
            particle.velY = velocityY;
            particle.velX = velocityX;
            particle.values[1] = speed;
            particle.values[0] = height;
            particle.removed = true;
            world.addUnit(particle);
        }
    }

    private byte[] getFootprint()
    {
        return GameWorld.footprintOf(stats[4]);
    }

    /**
     * A kind 2 object is free for a new order when it carries no resource target (type 0) or no
     * target tile (other types) and no queued move holds it; every other kind is always free.
     */
    public final boolean canReceiveOrder()
    {
        if (kind == 2)
        {
            return (isTypeOf(0) && stats[19] == -1 || !isTypeOf(0) && stats[16] == -1) && !flags[3];
        }
        return true;
    }

    /**
     * Screen visibility test, with kinds 5 and 6 counted as visible unless force is set. A
     * building's box is one tile wide, or two for multi-cell footprints, grown upward by getSize;
     * other objects use the first sprite of layer 0, offset from the point 24 pixels into the
     * tile.
     */
    public final boolean isOnScreen(boolean force)
    {
        Unit self = this;
        int[] screen;
        if (force || self.kind != 6 && self.kind != 5)
        {
            if (self.kind == 3)
            {
                screen = GameWorld.toScreen(self.pixelY >> 8, self.pixelX >> 8, GameWorld.tileWidth, GameWorld.tileHeight);
                byte[] footprint = GameWorld.footprintOf(self.stats[4]);
                int h = self.getSize();
                if (footprint.length == 3)
                {
                    return world.isOnScreenRect(screen[0] - GameWorld.tileWidth / 2, screen[1] - h, GameWorld.tileWidth, GameWorld.tileHeight + h);
                }
                else
                {
                    return world.isOnScreenRect(screen[0] - GameWorld.tileWidth, screen[1] - h, 2 * GameWorld.tileWidth, 2 * GameWorld.tileHeight + h);

                }
            }
            else
            {
                screen = GameWorld.toScreen((self.pixelY >> 8) + 24, (self.pixelX >> 8) + 24, GameWorld.tileWidth, GameWorld.tileHeight);
                return world.isOnScreenRect(
                           screen[0] + GameWorld.spriteOffset[self.anim][0],
                           screen[1] + GameWorld.spriteOffset[self.anim][1],
                           GameWorld.frameSprites[self.anim][0][0].width,
                           GameWorld.frameSprites[self.anim][0][0].height);
            }
        }
        else
        {
            return true;
        }
    }

    public final int getSize()
    {
        return GameWorld.sizes[stats[4]];
    }

    public final void clearTarget()
    {
        Unit self = this;
        if (self.stats[16] != -1)
        {
            self.stats[16] = -1;
            self.stats[17] = -1;
            self.linked[0] = null;
        }
    }

    /**
     * For kind 2, stats[4] and stats[5] hold the current waypoint x, y. Faces it, then sets
     * straight-run flags when the following leg keeps the same direction: directions 2 and 6 set
     * flags[4] (y axis), 0 and 4 set flags[5] (x axis), any other sets both. paths[0] must be
     * non-null, and stats[10] is the current pair index.
     */
    public final void setWaypoint(int x, int y)
    {
        Unit self = this;
        self.stats[4] = (byte) x;
        self.stats[5] = (byte) y;
        self.stats[18] = (byte) GameWorld.facingTo(self.tileX, self.tileY, x, y);
        self.updateAnimFrame();
        int[] path = self.paths[0];
        self.flags[4] = false;
        self.flags[5] = false;

        // True only when a next pair exists: with 4 pairs, index 2 qualifies and index 3 does not.
        if (self.stats[10] <= path.length / 2 - 2)
        {
            int nextIndex = self.stats[10] + 1;
            int nextX = path[nextIndex * 2];
            int nextY = path[nextIndex * 2 + 1];
            int curDir = GameWorld.directionOf(self.tileX, self.tileY, x, y);
            int nextDir = GameWorld.directionOf(x, y, nextX, nextY);
            if (curDir == nextDir)
            {
                if (curDir == 6 || curDir == 2)
                {
                    self.flags[4] = true;
                }
                else if (curDir == 0 || curDir == 4)
                {
                    self.flags[5] = true;
                }
                else
                {
                    self.flags[4] = true;
                    self.flags[5] = true;
                }
            }
        }
    }

    /**
     * Keeps an attack on a moving kind 2 target current: if it has left the recorded tile, the
     * attack is reissued toward where it now stands and false is returned. Returns true with no
     * target, a building target or one that has not moved.
     */
    public final boolean isTargetInRange()
    {
        Unit self = this;
        Unit target = self.linked[0];
        if (target != null && target.kind == 2 && (self.stats[16] != target.tileX || self.stats[17] != target.tileY))
        {
            self.attackOrMove(target.tileX, target.tileY, target);
            return false;
        }
        return true;
    }

    /**
     * True when the object's cell has the mask-1 bit set but is not its own reserved cell, so
     * another object holds it.
     */
    private boolean isAtSelectionPoint()
    {
        return world.hasCellBits(1, 0, tileX, tileY)
               && (tileX != stats[14] || tileY != stats[15]);
    }

    /**
     * Returns true when the target is within attack range and handled: the object stops where it
     * is if its cell is not held by another, or moves to a cell findTileNear returns within 48.
     * Returns false when out of range, or in range with no cell found, leaving the caller to walk.
     */
    public final boolean tryAttackTarget(Unit target)
    {
        Unit self = this;
        if (target != null && self.canReach(target, GameWorld.attackRange[self.stats[12]]))
        {
            if (!self.isAtSelectionPoint())
            {
                self.clearOrders();
                return true;
            }
            int[] path = world.findTileNear(self.tileX, self.tileY, 1, -1, 48, null);
            if (path != null)
            {
                self.moveTo(path[0], path[1], false);
                return true;
            }
        }
        return false;
    }

    /**
     * Maps facing 0, 2, 4, 6 to idle sets 2, 1, 3, 0, or to sets 6, 5, 7, 4 in state 2; other
     * facings keep the current set. The set is replaced only when it differs, so a running
     * animation is not restarted on every call.
     */
    public final void updateAnimFrame()
    {
        Unit self = this;
        boolean walking = self.state == 2;
        byte animSetIndex = -1;
        int direction = self.stats[18];

        switch (direction)
        {
            case 0:
                animSetIndex = walking ? (byte) 6 : 2;
                break;

            case 2:
                animSetIndex = walking ? (byte) 5 : 1;
                break;

            case 4:
                animSetIndex = walking ? (byte) 7 : 3;
                break;

            case 6:
                animSetIndex = walking ? (byte) 4 : 0;
                break;
        }

        if (animSetIndex != -1 && animSetIndex != self.animSet)
        {
            self.setAnimSet(animSetIndex);
        }
    }

    /**
     * Action sets 10, 9, 11, 8 for facings 0, 2, 4, 6, restarted on every call even when
     * unchanged.
     */
    private void setActionAnim()
    {
        byte animSetIndex = -1;
        int direction = stats[18];

        switch (direction)
        {
            case 0:
                animSetIndex = 10;
                break;

            case 2:
                animSetIndex = 9;
                break;

            case 4:
                animSetIndex = 11;
                break;

            case 6:
                animSetIndex = 8;
                break;
        }

        if (animSetIndex != -1)
        {
            setAnimSet(animSetIndex);
        }
    }

    /**
     * Draws a bar starting 6 pixels left of x: the background sprite, then a fill 12 pixels wide
     * at 100 percent and at least 1 pixel, using sprite 1 for colour 0xFF0000 and sprite 2 for any
     * other. 50 percent gives 6 pixels, and 5 percent gives 0, raised to 1.
     */
    public static void drawHealthBar(Graphics g2d, int x, int y, int healthPercent, int healthColor)
    {
        int barX = x - 6;
        GameWorld.healthSprites[0].draw(g2d, barX, y);
        Sprite healthBar = GameWorld.healthSprites[healthColor == 0xFF0000 ? 1 : 2];
        GameEngine.drawRepeated(g2d, healthBar, barX, y, barX + Math.max(1, (healthPercent * 12) / 100));
    }

    /**
     * Takes an object out of the world. A kind 2 or 3 object is marked destroyed with flags[0]; a
     * building also lowers its counters, turns its footprint into random debris terrain, clears
     * its cell bits, withdraws sight and cap if it was finished, drops the selection and refunds
     * its queue. Every kind ends with world.removeUnit.
     */
    public final void die()
    {
        Unit self = this;
        if (self.isActor())
        {
            byte owner = self.stats[0];
            self.flags[0] = true;

            if (self.kind == 3)
            {
                world.buildingCount[owner]--;
                world.builtCounts[self.stats[4]]--;
                byte[] occupied = GameWorld.footprintOf(self.stats[4]);

                for (int i = 0; i < occupied.length; i += 3)
                {
                    int fx = self.tileX + occupied[i + 0];
                    int fy = self.tileY + occupied[i + 1];
                    world.setCellBits(1, 0, fx, fy, 0, false);
                    world.setCellBits(512, 9, fx, fy, 0, false);
                    world.setTerrain(fx, fy, GameWorld.debris[GameEngine.randomIndex(GameWorld.debris.length)]);
                    // State 0 is a building that showAt placed but finishBuild never completed, so
                    // it never added sight.
                    if (self.isAllied(0) && self.state != 0)
                    {
                        world.changeSight(fx, fy, GameWorld.buildingSight[self.stats[4]], false);
                    }
                }

                // Only a finished building gave its cap (finishBuild), so only it takes the cap away.
                if (self.stats[4] == 1 && self.state != 0)
                {
                    world.addPopulationCap(owner, -10);
                }
                else if (self.stats[4] == 2 && self.state != 0)
                {
                    world.addPopulationCap(owner, -5);
                }

                if (self == world.selectedUnit)
                {
                    world.clearSelection();
                }

                int[] path = self.paths[0];
                if (path != null)
                {
                    // refund queued items: cost times queued count
                    for (int i = 0; i < path.length; i += 2)
                    {
                        int index = path[i];
                        byte kind = GameWorld.statKinds[index];
                        int level = path[i + 1];

                        short[] baseStats = GameWorld.slotTable[index];
                        // Copied so the shared cost table stays unchanged; only the first three
                        // entries scale with the count, so cost {50, 20, 0} with count 2 refunds
                        // {100, 40, 0}.
                        short[] refund = new short[baseStats.length];
                        System.arraycopy(baseStats, 0, refund, 0, baseStats.length);
                        for (int j = 0; j < 3; j++)
                        {
                            refund[j] *= level;
                        }
                        world.addResources(owner, refund);

                        // Each stat kind 0 item raised population by one in tryQueue, so the whole
                        // count is given back.
                        if (kind == 0)
                        {
                            world.addPopulation(owner, -level);
                        }
                    }
                }
            }
        }
        world.removeUnit(self);
    }

    /**
     * Tile diagonal with a 10-pixel bias before rounding.
     */
    private int getTileSum()
    {
        return tileXAt(10) + tileYAt(10);
    }

    private int getPixelSum()
    {
        return pixelY + pixelX;
    }

    /**
     * Draw-order comparison: a lower tile diagonal (x + y) comes first, and equal diagonals fall
     * back to the raw pixel sum. Returns 0 only when both sums match, -1 when the other has a
     * larger diagonal or an equal one with an equal or larger pixel sum, and 1 otherwise: tiles
     * (2, 3) against (3, 3) give 5 < 6, so -1.
     */
    public final int compareDepth(Unit other)
    {
        Unit self = this;
        int selfTileSum = self.getTileSum();
        int selfPixelSum = self.getPixelSum();
        int otherTileSum = other.getTileSum();
        int otherPixelSum = other.getPixelSum();

        if (selfTileSum == otherTileSum && selfPixelSum == otherPixelSum)
        {
            return 0;
        }
        else
        {
            return otherTileSum > selfTileSum || otherTileSum == selfTileSum && otherPixelSum >= selfPixelSum ? -1 : 1;
        }
    }

    /**
     * Switches animation and palette and restarts at set 0, frame 0.
     */
    public final void setAnimation(int animId, int palette)
    {
        anim = animId;
        this.palette = palette;
        setAnimSet(0);
    }

    /**
     * Restarts the set at frame 0 with that frame's duration; every animation change goes through
     * here.
     */
    private void setAnimSet(int newAnimSet)
    {
        animSet = newAnimSet;
        frameIndex = 0;
        frameTimer = GameWorld.frameDurations[anim][animSet][0];
        animRunning = true;
    }

    /**
     * Advances by one call's worth of time: a frame with duration 3 moves on at the third call.
     * Past the end, looping sets (loop flag 1) wrap to frame 0, and others stay on the last frame
     * and clear animRunning. The timer reloads only when a frame was advanced.
     */
    public final void updateAnimation()
    {
        if (anim < 0)
        {
            return;
        }

        boolean frameAdvanced = false;
        if (--frameTimer <= 0)
        {
            frameIndex++;
            frameAdvanced = true;
        }

        if (frameIndex >= GameWorld.frameSeqs[anim][animSet].length)
        {
            if (GameWorld.loopFlags[anim][animSet] == 1)
            {
                frameIndex = 0;
            }
            else
            {
                frameIndex--;
                animRunning = false;
            }
        }

        if (frameAdvanced)
        {
            frameTimer = GameWorld.frameDurations[anim][animSet][frameIndex];
        }
    }

    /**
     * Draws the current frame from the given sprite layer. tileX and tileY here are the draw
     * origin, to which the animation's sprite offset is added, and offsetXY shifts the whole view.
     */
    public final void drawSprite(Graphics g2d, int[] offsetXY, int layer, int tileX, int tileY)
    {
        if (anim < 0)
        {
            return;
        }

        Sprite sprite = GameWorld.frameSprites[anim][layer][GameWorld.frameSeqs[anim][animSet][frameIndex]];
        short flags = GameWorld.frameFlags[anim][animSet][frameIndex];
        int offsetX = GameWorld.spriteOffset[anim][0];

        // mirrored frames are offset from the other side
        if (flags == 2)
        {
            // Frame flag 2 marks a mirrored frame: offset -4 on a 20-pixel sprite becomes -(20 -
            // 4) = -16.
            offsetX = -(sprite.width + offsetX);
        }

        int drawX = tileX + offsetX;
        int drawY = tileY + GameWorld.spriteOffset[anim][1];
        // The anchor 20 equals Graphics.TOP | Graphics.LEFT.
        sprite.drawTransformed(g2d, offsetXY[0] + drawX, offsetXY[1] + drawY, flags, 20);
    }
}
