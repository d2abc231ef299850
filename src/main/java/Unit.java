import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Unit
{
    public static int idCounter;
    public int serial;
    public int state;
    public int kind;

    public int pixelY;
    public int pixelX;
    public int velX;
    public int velY;
    public int tileX;
    public int tileY;
    public boolean active;
    public static GameView world;
    public boolean removed;
    public byte[] stats;
    public int[] values;
    public int[][] paths;
    public boolean[] flags;
    public Unit[] linked;
    public int anim;
    private int animSet;
    private int frameIndex;
    private int frameTimer;
    public int facing;
    public boolean animRunning;

    public Unit(int serialNo, int kind)
    {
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
        serial = idCounter++;
        this.kind = kind;
        initArrays();
    }

    public Unit(int kind, int y, int x)
    {
        this(kind);
        setPixelY(y << 8);
        setPixelX(x << 8);
    }

    public final byte[] toBytes()
    {
        try
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeShort(serial);
            dos.writeByte(kind);
            dos.writeByte(state);
            dos.writeInt(pixelY);
            dos.writeInt(pixelX);
            dos.writeInt(velX);
            dos.writeInt(velY);
            dos.writeShort(tileX);
            dos.writeShort(tileY);
            dos.writeBoolean(removed);
            dos.writeByte(anim);
            dos.writeByte(animSet);
            dos.writeByte(facing);
            dos.writeByte(frameIndex);
            dos.writeByte(frameTimer);
            dos.writeBoolean(animRunning);
            MainApp.writeBytes(stats, dos);
            MainApp.writeInts(values, dos);
            MainApp.writeIntMatrix(paths, dos);
            MainApp.writeBooleans(flags, dos);
            MainApp.writeUnits(linked, dos);
            return os.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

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
            unit.velX = dis.readInt();
            unit.velY = dis.readInt();
            unit.tileX = dis.readShort();
            unit.tileY = dis.readShort();
            unit.removed = dis.readBoolean();
            unit.anim = dis.readByte();
            unit.animSet = dis.readByte();
            unit.facing = dis.readByte();
            unit.frameIndex = dis.readByte();
            unit.frameTimer = dis.readByte();
            unit.animRunning = dis.readBoolean();
            unit.stats = MainApp.readBytes(dis);
            unit.values = MainApp.readInts(dis);
            unit.paths = MainApp.readIntMatrix(dis);
            unit.flags = MainApp.readBooleans(dis);
            unit.linked = MainApp.readUnits(dis);
            return unit;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static Unit createUnit(int subtype, int owner, int tileX, int tileY)
    {
        Unit unit = new Unit(2, tileY * 48, tileX * 48);
        unit.stats[12] = (byte) subtype;
        unit.stats[0] = (byte) owner;
        int variant = owner;
        if (subtype == 7)
        {
            variant += 3;
        }
        unit.setAnimation(GameView.buildingOffsetX[subtype], variant);
        unit.stats[16] = -1;
        unit.stats[17] = -1;
        unit.stats[19] = -1;
        unit.stats[14] = -1;
        unit.stats[15] = -1;
        unit.values[4] = -1;
        unit.values[1] = -1;
        if (owner != 0)
        {
            unit.flags[1] = true;
        }
        unit.values[0] = unit.getMaxHealth();
        return unit;
    }

    public static Unit createBuilding(int subtype, int owner)
    {
        Unit unit = new Unit(3);
        unit.stats[4] = (byte) subtype;
        unit.stats[0] = (byte) owner;
        if (GameView.productionLists[subtype] != null)
        {
            unit.paths[0] = new int[0];
        }
        unit.values[1] = -1;
        return unit;
    }

    public final void showAt(int tileX_, int tileY_)
    {
        byte unitTypeId = stats[4];
        if (!GameView.readOnly)
        {
            setPixelY(tileY_ * 48 << 8);
            setPixelX(tileX_ * 48 << 8);
        }
        getMaxHealth();
        int extentX = tileX_;
        int extentY = tileY_;
        byte[] offsets = GameView.getDirectionTable(unitTypeId);

        for (int i = 0; i < offsets.length; i += 3)
        {
            int fx = tileX_ + offsets[i];
            int fy = tileY_ + offsets[i + 1];
            if (isAllied(0))
            {
                world.applyEffect(2, 1, fx, fy, 1, false);
            }
            world.setTileFlag(fx, fy, 33);
            world.applyEffect(1, 0, fx, fy, 1, false);
            world.applyEffect(512, 9, fx, fy, 1, false);
            extentX = Math.max(extentX, fx);
            extentY = Math.max(extentY, fy);
        }

        stats[5] = (byte) extentX;
        stats[6] = (byte) extentY;
        if (!GameView.readOnly)
        {
            int pivotX = tileX_ + GameView.pivotOffsets[unitTypeId * 2];
            int pivotY = tileY_ + GameView.pivotOffsets[unitTypeId * 2 + 1];
            stats[7] = (byte) pivotX;
            stats[8] = (byte) pivotY;
            this.state = 0;
        }
        world.dirty = true;
    }

    public final void finishBuild(boolean spawn)
    {
        Unit building = this;
        byte owner = building.stats[0];
        byte unitTypeId = building.stats[4];
        byte[] offsets = GameView.getDirectionTable(unitTypeId);

        for (int i = 0; i < offsets.length; i += 3)
        {
            int fx = building.tileX + offsets[i];
            int fy = building.tileY + offsets[i + 1];
            byte tileFlag = offsets[i + 2];
            if (building.isAllied(0))
            {
                world.showMarker(fx, fy, GameView.markerIds[unitTypeId], true);
            }
            world.setTileFlag(fx, fy, tileFlag);
        }

        if (!GameView.readOnly)
        {
            if (GameView.baseDamage[building.stats[4]] > 0)
            {
                building.stats[3] = 60;
            }
            building.state = 1;
            if (spawn)
            {
                if (owner == 0)
                {
                    String label = world.getLabel(owner, building.stats[4]);
                    world.showFloatingText(MainApp.formatString(144, new String[]
                                           { label }), building.tileX, building.tileY);
                }
                if (owner == 0)
                {
                    world.scoreCounters[1]++;
                }
            }
            else if (!GameView.readOnly)
            {
                building.values[0] = GameView.baseCosts[building.stats[4]];
            }
        }

        switch (building.stats[4])
        {
            case 1:
                world.addTimer(owner, 10);
                world.ownerAlive[owner] = true;
                if (owner == 0 && world.inTutorial && world.tutorialStep == 0)
                {
                    world.cancelMove();
                }
                break;

            case 2:
                world.addTimer(owner, 5);
                break;
        }

        if (owner != 0)
        {
            world.owners[owner].onSpawn(building);
        }
        world.killCountByKind[building.stats[4]]++;
        building.stats[9] = (byte) (25 + MainApp.randomInt(15));
    }

    public final boolean hasHostileInFootprint()
    {
        Unit self = this;
        byte[] offsets = GameView.getDirectionTable(self.stats[4]);

        for (int i = 0; i < offsets.length; i += 3)
        {
            int fx = self.tileX + offsets[i];
            int fy = self.tileY + offsets[i + 1];
            if (world.isOccupied(508, 2, fx, fy, false))
            {
                return true;
            }
        }
        return false;
    }

    public final boolean tryUseAbility(int statIndex)
    {
        Unit self = this;
        short[] statsData = GameView.statTable[statIndex];
        byte kind = GameView.statKinds[statIndex];

        if (kind == 2 || kind == 4)
        {
            world.setStats(self.stats[0], statsData);
            self.paths[0] = MainApp.appendPairs(self.paths[0],
                                                new int[]
                                                {
                                                    statIndex, 1
                                                }, false);
            return true;
        }
        else if (world.unitCounts[self.stats[0]] < world.unitLimits[self.stats[0]])
        {
            world.setStats(self.stats[0], statsData);
            world.addToSlot(self.stats[0], 1);
            boolean found = false;

            for (int i = 0; i < self.paths[0].length; i += 2)
            {
                if (self.paths[0][i] == statIndex)
                {
                    if (kind == 0)
                    {
                        if (self.paths[0][i + 1] == GameView.maxStack[statIndex - 8])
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
                self.paths[0] = MainApp.appendPairs(self.paths[0],
                                                    new int[]
                                                    {
                                                        statIndex, 1
                                                    }, false);
            }
            return true;
        }
        else
        {
            if (self.isOwnedBy(0))
            {
                world.showMessage(MainApp.getString(135));
            }
            return false;
        }
    }

    public final void decrementQueue(int index, int count)
    {
        if (paths[0][index * 2 + 1] == count)
        {
            paths[0] = MainApp.removeRange(paths[0], index * 2, index * 2 + 1);
            if (index == 0)
            {
                state = 1;
            }
        }
        else
        {
            paths[0][index * 2 + 1] -= count;
        }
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

    private static void spawnExplosion(int pixelY, int pixelX, boolean flash, boolean fragments, int variant)
    {
        Unit proj = new Unit(5, pixelY, pixelX);
        proj.setAnimation(14, 0);
        proj.setAnimSet(variant);
        proj.removed = true;
        spawnParticles(15, pixelY, pixelX, 12800, flash ? 1 + MainApp.randomInt(2) : MainApp.randomInt(2));

        if (fragments || world.isFreeTile(proj.tileX, proj.tileY))
        {
            spawnParticles(16, pixelY, pixelX, 0, flash ? 1 + MainApp.randomInt(2) : MainApp.randomInt(2));
            spawnParticles(17, pixelY, pixelX, 0, flash ? 1 + MainApp.randomInt(2) : MainApp.randomInt(2));
        }
        else
        {
            spawnParticles(18, pixelY, pixelX, 0, flash ? 3 + MainApp.randomInt(2) : 1 + MainApp.randomInt(2));
        }
        world.addUnit(proj);
        proj.isOnScreen(true);
    }

    private static void spawnParticles(int frameGroup, int i, int j, int anim, int count)
    {
        for (int n = 0; n < count; n++)
        {
            int velocityX = frameGroup == 18 ? MainApp.randomSigned(256) : MainApp.randomSigned(768);
            int velocityY = frameGroup == 18 ? MainApp.randomSigned(256) : MainApp.randomSigned(768);
            int speed = frameGroup == 18 ? (6 << 8) + MainApp.randomInt(1024) : (5 << 8) + MainApp.randomInt(2);
            int pixelY = i + MainApp.randomSigned(12);
            int pixelX = j + MainApp.randomSigned(12);
            Unit proj = new Unit(5, pixelY, pixelX);
            proj.setAnimation(18, 0);
            proj.frameIndex = MainApp.randomInt(GameView.frameSeqs[18][0].length);
            proj.velX = velocityX;
            proj.velY = velocityY;
            proj.values[1] = speed;
            proj.values[2] = -128;
            proj.values[0] = anim;
            world.addUnit(proj);
        }
    }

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
        return ((pixelX >> 8) + pixelDelta + 24) / 48;
    }

    public final int tileYAt(int pixelDelta)
    {
        return ((pixelY >> 8) + pixelDelta + 24) / 48;
    }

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

    private void initArrays()
    {
        if (GameView.byteSizes[kind] > 0)
        {
            stats = new byte[GameView.byteSizes[kind]];
        }
        if (GameView.intSizes[kind] > 0)
        {
            values = new int[GameView.intSizes[kind]];
        }
        if (GameView.pathSizes[kind] > 0)
        {
            paths = new int[GameView.pathSizes[kind]][];
        }
        if (GameView.flagSizes[kind] > 0)
        {
            flags = new boolean[GameView.flagSizes[kind]];
        }
        if (GameView.linkSizes[kind] > 0)
        {
            linked = new Unit[GameView.linkSizes[kind]];
        }
    }

    public final boolean isActor()
    {
        return kind == 2 || kind == 3;
    }

    public final boolean isOwnedBy(int owner)
    {
        return stats[0] == owner;
    }

    public final boolean isAllied(int owner)
    {
        return MainApp.teamOf[stats[0]] == MainApp.teamOf[owner];
    }

    public final int computeDamage()
    {
        Unit self = this;
        return computeBaseDamage(self.stats[0], self.stats[12], false);
    }

    private static int computeBaseDamage(int owner, int unitTypeId, boolean isOverride)
    {
        int rangeIndex = GameView.rangeOf[unitTypeId];
        byte armorType = isOverride ? 3 : world.attackTable[owner][rangeIndex];
        return getArmorFactor(armorType, unitTypeId);
    }

    public static int getArmorFactor(int armorType, int unitTypeId)
    {
        int bonus = GameView.armorTable[unitTypeId][armorType];
        return bonus == 0 ? 100 : 100 + bonus * 10;
    }

    public final int getMaxHealth()
    {
        Unit self = this;
        byte owner = self.stats[0];
        int typeId = self.kind == 2 ? (int)self.stats[12] : (int)self.stats[4];
        return computeCost(owner, self.kind, typeId, false);
    }

    public static int computeCost(int owner, int kind, int unitTypeId, boolean param)
    {
        int result;
        if (kind == 2)
        {
            int factor = GameView.spellFactors[unitTypeId];
            result = computeBaseDamage(owner, unitTypeId, false) * factor / 100;
        }
        else
        {
            result = GameView.baseCosts[unitTypeId];
            if (MainApp.difficulty == 0)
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
        int typeId = self.kind == 2 ? (int)self.stats[12] : (int)self.stats[4];
        return computeAttackPower(owner, self.kind, typeId, false);
    }

    public static int computeAttackPower(int owner, int kind, int unitTypeId, boolean param)
    {
        int power;
        if (kind == 2)
        {
            int factor = GameView.attackFactors[unitTypeId];
            power = computeBaseDamage(owner, unitTypeId, false) * factor / 100;
        }
        else
        {
            power = GameView.baseDamage[unitTypeId];
            if (unitTypeId == 3 && world.ownerRace[owner] == 2)
            {
                power = power * 150 / 100;
            }
        }
        if (MainApp.difficulty == 0)
        {
            if (owner != 0)
            {
                power = power * 75 / 100;
            }
        }
        return power;
    }

    public final int getMaxDamage()
    {
        Unit self = this;
        return computeDamage() * GameView.maxDamageFactor[self.stats[12]] / 100;
    }

    public final int getMinDamage()
    {
        Unit self = this;
        return computeDamage() * GameView.minDamageFactor[self.stats[12]] / 100;
    }

    public final void updateDirection()
    {
        Unit self = this;
        boolean canUseOrder = GameView.attackRange[self.stats[12]] == 1 && self.stats[16] != -1 && self.paths[0] != null && self.stats[10] == self.paths[0].length / 2 - 1;

        if (canUseOrder)
        {
            int direction = GameView.directionOf(self.stats[4], self.stats[5], self.stats[16], self.stats[17]);
            self.stats[21] = (byte) (12 * GameView.dirOffsets[direction * 2 + 1]);
            self.stats[22] = (byte) (12 * GameView.dirOffsets[direction * 2 + 0]);
        }
        else
        {
            int tileIndex = Math.max(0, (world.randomCount(7168, 10, self.tileX, self.tileY) - 1)
                                     % (GameView.randomOffsets.length / 2));
            self.stats[21] = GameView.randomOffsets[tileIndex * 2 + 0];
            self.stats[22] = GameView.randomOffsets[tileIndex * 2 + 1];
        }
    }

    public final void updateVelocityTo(int targetY, int targetX)
    {
        int speed;
        if (flags[1] && values[2] != 0)
        {
            speed = values[2];
        }
        else
        {
            speed = getMaxDamage();
        }
        if (flags[4])
        {
            velX = pixelY < targetY ? speed : pixelY > targetY ? -speed : 0;
        }
        else
        {
            velX = MainApp.stepToward(targetY - pixelY, speed);
        }
        if (flags[5])
        {
            velY = pixelX < targetX ? speed : pixelX > targetX ? -speed : 0;
        }
        else
        {
            velY = MainApp.stepToward(targetX - pixelX, speed);
        }
    }

    private boolean canReach(Unit target, int range)
    {
        return world.isReachable(this, target, range);
    }

    private int distanceTo(Unit other)
    {
        return GameView.tileDistance(tileX, tileY, other.tileX, other.tileY);
    }

    private Unit findNearestTarget()
    {
        Unit self = this;
        boolean isHuman = self.isOwnedBy(0);
        Unit best = null;
        int bestDist = Integer.MAX_VALUE;

        for (int teamIndex = 0; teamIndex < MainApp.unitTypeCount; teamIndex++)
        {
            if (self.isAllied(teamIndex))
            {
                continue;
            }

            Unit[] teamUnits = world.teamUnits[teamIndex];
            for (int i = 0; i < teamUnits.length; i++)
            {
                Unit candidate = teamUnits[i];
                if (candidate == null)
                {
                    continue;
                }
                if (candidate.kind != 2 || !candidate.isAlive())
                {
                    if (candidate.kind != 3)
                    {
                        continue;
                    }
                }
                if (candidate.flags[0] || isHuman && !world.isOccupied(508, 2, candidate.tileX, candidate.tileY, false))
                {
                    continue;
                }

                int dist = self.distanceTo(candidate);
                if (best == null || dist < bestDist || !isHuman && best.kind == 3 && candidate.kind == 2 && GameView.withinRange(self.tileX, self.tileY, candidate.tileX, candidate.tileY, 3))
                {
                    best = candidate;
                    bestDist = dist;
                }
            }
        }

        return best;
    }

    public final void autoAct(boolean showIndicator)
    {
        Unit self = this;
        byte owner;
        int range;

        if (self.kind == 2 && self.stats[12] == 0 && self.stats[19] != -1)
        {
            range = self.flags[1] ? 500 : 48;
            int[] foundAt = world.searchPath(self.tileX, self.tileY, 2, -1, range, new int[]
                                             {
                                                 self.stats[19]
                                             });
            if (foundAt == null)
            {
                self.stats[19] = -1;
                if (self.isOwnedBy(0) && showIndicator)
                {
                    world.showFloatingText(MainApp.getString(145), self.tileX, self.tileY);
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
                    range = GameView.markerIds[self.stats[4]];
                }
                else if (self.flags[1] && self.stats[20] == 1 && world.owners[owner].state == 0 && world.owners[owner].target != -1)
                {
                    range = -1;
                }
                else
                {
                    range = Math.max(GameView.attackRange[self.stats[12]], GameView.secondaryRange[self.stats[12]]);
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

                    if (owner != 0 && world.owners[owner].state == 2)
                    {
                        world.owners[owner].state = 0;
                    }
                }
            }
        }
    }

    public final boolean canAttackNow()
    {
        return getAttackPower() > 0;
    }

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

        if (owner == 0 && !self.isOnScreen(false) && world.warnCooldown == 0 && attacker != null)
        {
            world.warnCooldown = 100;
            world.showUnitMessage(MainApp.getString(142), self);
        }

        self.values[0] -= amount;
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
                self.setAnimation(1, owner);
                self.setAnimSet(MainApp.randomInt(2));
                self.frameTimer = GameView.frameDurations[self.anim][self.animSet][0] / 2;
                self.state = 4;
            }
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
                world.owners[owner].onKill(self);
            }
            else
            {
                if (attackerOwner == 0)
                {
                    world.scoreCounters[3]++;
                }
                world.owners[owner].onDeath(self);
            }

            boolean wasSelected = world.findBuildingAt(world.cursor.tileX, world.cursor.tileY) == self;
            if (self.kind == 2)
            {
                if (self.stats[14] != -1)
                {
                    world.applyEffect(1, 0, self.stats[14], self.stats[15], 0, false);
                }
                if (owner == 0)
                {
                    world.buildingCounts[self.stats[12]]--;
                }
                world.addToSlot(owner, -1);
                if (self.stats[23] != -1)
                {
                    world.addObject(7168, 10, self.stats[23], self.stats[24], -1);
                }
                if (self.isAllied(0))
                {
                    world.showMarker(self.tileX, self.tileY, GameView.secondaryRange[self.stats[12]], false);
                }
                self.removed = true;
                if (self.getRangeType() == 2)
                {
                    spawnExplosion(self.pixelY >> 8, self.pixelX >> 8, false, true, 1);
                }
            }
            else
            {
                byte[] footprint = GameView.getDirectionTable(self.stats[4]);
                for (int i = 0; i < footprint.length; i += 3)
                {
                    int fx = self.tileX + footprint[i];
                    int fy = self.tileY + footprint[i + 1];
                    spawnExplosion(fy * 48, fx * 48, false, false, 0);
                }
                self.die();
                world.refreshSelection();
                if (self.stats[4] == 1)
                {
                    boolean hasTown = world.findUnit(3, 1, owner) != null;
                    world.ownerAlive[owner] = hasTown;
                    if (world.inTutorial && world.tutorialStep == 0 && !hasTown)
                    {
                        world.cancelMove();
                    }
                }
            }
            if (wasSelected)
            {
                world.refreshInfoText2();
                world.resetCursor();
            }
            world.refreshLayout();
            if (self.values[1] != -1)
            {
                world.cursor.setTileX(self.tileX);
                world.cursor.setTileY(self.tileY);
                world.resetCursor();
                world.resetSelection();
                world.pendingPath = null;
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
            self.stats[1] = 50;
            self.stats[2] = 100;
            if (self.kind == 2)
            {
                if (!self.flags[3] && self.canAttackNow())
                {
                    if (self.linked[0] == null || !self.linked[0].canAttackNow() || attacker.kind == 2 && self.linked[0].kind == 3)
                    {
                        self.attackOrMove(attacker.tileX, attacker.tileY, attacker);
                    }
                }
            }
            else if (self.kind == 3)
            {
                if (owner != 0)
                {
                    world.owners[owner].onAttacked(attacker);
                }
            }
            if (owner != 0 && self.isTypeOf(0) && attacker != null)
            {
                if (self.state == 3)
                {
                    self.clearTarget();
                    self.stats[19] = -1;
                    self.clearOrders();
                }
                int[] path = world.searchPath(self.tileX, self.tileY, 0,
                                              GameView.directionOf(attacker.tileX, attacker.tileY, self.tileX, self.tileY),
                                              48, null);
                if (path != null)
                {
                    self.moveTo(path[0], path[1], false);
                }
            }
        }
    }

    public final int getRangeType()
    {
        return kind == 3 ? 3 : GameView.rangeOf[stats[12]];
    }

    public final boolean isTypeOf(int subtype)
    {
        return kind == 2 && stats[12] == subtype;
    }

    public final boolean isAlive()
    {
        return !flags[2];
    }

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
            if (world.isQueued(candidate))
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

            world.enqueueBuilding(candidate);
            candidate.selectGroupAround(strictBuildingMatch);
            changed = true;
        }

        return changed;
    }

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

            boolean hostileNearby = world.hasBoardOccupant(508, 2, tileX, tileY);
            Unit blockingBuilding = world.findBuildingAt(tileX, tileY);

            if ((self.stats[12] != 0 || !world.isSolid(tileX, tileY))
                    && (blockingBuilding == null || self.getAttackPower() <= 0 || self.isAllied(blockingBuilding.stats[0])))
            {
                self.moveTo(tileX, tileY, true);
                if (isQueue)
                {
                    self.flags[3] = true;
                }
                if (isQueue && self.isOwnedBy(0))
                {
                    setSelection(tileX, tileY);
                }
            }
            else
            {
                self.attackOrMove(tileX, tileY, blockingBuilding);
                if (isQueue && self.isOwnedBy(0))
                {
                    boolean isTile = world.hasBoardOccupant(2, 1, tileX, tileY);
                    if ((blockingBuilding != null || !isTile)
                            && (blockingBuilding == null || blockingBuilding.kind != 2 || !hostileNearby)
                            && (blockingBuilding == null || blockingBuilding.kind != 3 || !isTile || !world.isFreeTile(tileX, tileY)))
                    {
                        setSelection(tileX, tileY);
                        return;
                    }
                    world.setSelectionMode(1, 4);
                }
            }
        }
    }

    private static void setSelection(int tileX, int tileY)
    {
        world.removeUnit(world.tempUnit);
        world.tempUnit.setTile(tileX, tileY);
        world.tempUnit.setAnimSet(0);
        world.addUnit(world.tempUnit);
    }

    public final void clearOrders()
    {
        Unit self = this;
        self.state = 1;
        boolean hasWalkTarget = self.paths[1] != null;
        self.paths[0] = null;
        self.velX = 0;
        self.velY = 0;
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
                    self.attackOrMove(self.stats[16], self.stats[17], null);
                }
                else
                {
                    int[] path = world.searchPath(self.tileX, self.tileY, 1, -1, 48, null);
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
                    byte range = GameView.attackRange[self.stats[12]];
                    if (GameView.withinRange(self.tileX, self.tileY, tx, ty, range))
                    {
                        int direction = GameView.tileValueAt(self.tileX, self.tileY, self.stats[16], self.stats[17]);
                        self.stats[18] = (byte) direction;
                        self.updateAnimFrame();
                        if (self.getAttackPower() == 0)
                        {
                            self.setIdleAnim();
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
            world.applyEffect(1, 0, self.tileX, self.tileY, 1, false);
        }

        if (self.values[0] < self.getMaxHealth())
        {
            self.stats[2] = 100;
        }
    }

    public final void moveTo(int tileX, int tileY, boolean isRetreat)
    {
        Unit self = this;
        if (self.state != 1)
        {
            self.clearOrders();
        }

        byte[][] offsets = world.queues[self.stats[0]].size() <= 15 ? world.offsetsBase : world.offsetsAlt;
        int queueIndex = isRetreat ? world.queueIndexOf(self) : -1;
        byte offsetX = queueIndex == -1 ? 0 : offsets[self.stats[13]][queueIndex * 2 + 0];
        byte offsetY = queueIndex == -1 ? 0 : offsets[self.stats[13]][queueIndex * 2 + 1];
        tileX += offsetX;
        tileY += offsetY;

        if (!world.isWalkable(tileX, tileY))
        {
            int[] stepFound = world.searchPath(tileX, tileY, 0, -1, 48, null);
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
        int steps = MainApp.normalize(Math.max(Math.abs(dy), Math.abs(dx)), 144 << 8);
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
                cy += stepY;
                cx += stepX;
                int targetX = GameView.tileXFromPixel(cx);
                int targetY = GameView.tileYFromPixel(cy);

                if (!world.isWalkable(targetX, targetY))
                {
                    int[] temp = world.searchPath(targetX, targetY, 0, -1, 500, null);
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

        self.paths[0] = null;
        self.paths[1] = path;
        self.stats[11] = 0;
        world.setPath(self, self.tileX, self.tileY, path[0], path[1]);
    }

    public final void attackOrMove(int tileX, int tileY, Unit target)
    {
        Unit self = this;
        if (target != null && target.kind == 3)
        {
            int[] best = world.findAttackPoint(self, target, false);
            tileX = best[0];
            tileY = best[1];
        }

        self.stats[16] = (byte) tileX;
        self.stats[17] = (byte) tileY;
        if (target != null)
        {
            self.linked[0] = target;
        }
        if (world.isBlockedTile(tileX, tileY))
        {
            self.stats[19] = (byte) MainApp.indexOf(GameView.iconTable, world.getIconIndex(tileX, tileY));
        }

        int[] attackPoint = null;
        if (target != null && GameView.attackRange[self.stats[12]] > 1)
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
            int cursorX = tileX;
            int cursorY = tileY;
            int best = Integer.MAX_VALUE;
            int[] candidate = null;
            for (int x = cursorX - 1; x <= cursorX + 1; x++)
            {
                for (int y = cursorY - 1; y <= cursorY + 1; y++)
                {
                    if (x == self.stats[14] && y == self.stats[15]
                            || world.isWalkable(x, y) && !world.hasBoardOccupant(1, 0, x, y))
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

        if (attackPoint != null && (attackPoint[0] != -1 && attackPoint[1] != -1))
        {
            self.moveTo(attackPoint[0], attackPoint[1], false);
            return;
        }

        if (self.stats[14] == -1)
        {
            int[] path = world.searchPath(tileX, tileY, 1, -1, 48, null);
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
        if (self.stats[12] == 0)
        {
            self.autoAct(false);
        }
        else
        {
            self.clearTarget();
            self.clearOrders();
        }
    }

    public final void attackTarget(Unit target, int phase)
    {
        Unit self = this;
        if (phase == 0 && self.kind == 2)
        {
            self.values[3] = self.getMinDamage();
        }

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
                self.stats[25] = GameView.cooldownAfterHit[self.stats[12]];
            }
            if (target != null && !target.flags[0] && self.kind == 2)
            {
                self.setIdleAnim();
            }
            if (self.kind == 3 || GameView.attackRange[self.stats[12]] > 1 && !self.isTypeOf(3) && self.getRangeType() != 2)
            {
                self.fireAt(target);
            }
        }

        if (phase == 1)
        {
            byte splashRadius = self.kind == 2 ? GameView.splashRadius[self.stats[12]] : 1;
            int baseDamage = self.getAttackPower();
            byte splashBonus = self.kind == 2 ? GameView.splashDamage[self.stats[12]] : 2;
            int damage = baseDamage;

            if (self.kind == 2)
            {
                boolean preferred = GameView.preferredTargets[self.stats[12]] != null;
                if (preferred)
                {
                    if (target.kind == 2)
                    {
                        int rangeType = target.getRangeType();
                        preferred = MainApp.findIndex(GameView.preferredTargets[self.stats[12]], rangeType) != -1;
                    }
                    else
                    {
                        preferred = MainApp.findIndex(GameView.preferredTargets[self.stats[12]], 3) != -1;
                    }
                }
                if (preferred)
                {
                    damage = damage * 300 / 100;
                }
            }

            if (splashBonus > 0)
            {
                damage += MainApp.randomSigned(splashBonus);
            }

            if (splashRadius > 0)
            {
                for (int teamIndex = 0; teamIndex < MainApp.unitTypeCount; teamIndex++)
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
                    burstY += MainApp.randomSigned(24);
                    burstX += MainApp.randomSigned(24);
                }
                else
                {
                    burstY += MainApp.randomSigned(12);
                    burstX += MainApp.randomSigned(12);
                }
                boolean flash = self.getRangeType() == 2;
                spawnExplosion(burstY, burstX, flash, false, flash ? 0 : 1);
            }
        }

        if (self.kind == 3 || self.stats[25] == 0)
        {
            if (phase == 0)
            {
                self.attackTarget(target, 1);
            }
        }
    }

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
            direction = GameView.tileValueAt(self.tileX, self.tileY, target.tileX, target.tileY);
        }

        byte dirX = GameView.dirOffsets[direction * 2 + 0];
        byte dirY = GameView.dirOffsets[direction * 2 + 1];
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
                offset = GameView.offsetsA;
            }
            else if (rangeType == 1)
            {
                offset = GameView.offsetsB;
            }
            else
            {
                offset = GameView.offsetsC;
            }

            spawnY = (self.pixelY >> 8) + offset[row * 3];
            spawnX = (self.pixelX >> 8) + offset[row * 3 + 1];
            height = offset[row * 3 + 2] << 8;
        }

        int count = self.isTypeOf(7) ? 8 : 3;
        for (int i = 0; i < count; i++)
        {
            int velocityX = (dirY << 1 << 8) + MainApp.randomSigned(128);
            int velocityY = (dirX << 1 << 8) + MainApp.randomSigned(128);
            int speed = MainApp.randomSigned(128);
            int variant = self.isTypeOf(7) ? MainApp.randomInt(2) : 0;
            Unit particle = new Unit(5, spawnY + MainApp.randomSigned(2), spawnX + MainApp.randomSigned(2));
            particle.setAnimation(20, variant);
            particle.setAnimSet(2);
            particle.velX = velocityX;
            particle.velY = velocityY;
            particle.values[1] = speed;
            particle.values[0] = height;
            particle.removed = true;
            world.addUnit(particle);
        }
    }

    private byte[] getFootprint()
    {
        return GameView.getDirectionTable(stats[4]);
    }

    public final boolean canReceiveOrder()
    {
        if (kind == 2)
        {
            return (isTypeOf(0) && stats[19] == -1 || !isTypeOf(0) && stats[16] == -1) && !flags[3];
        }
        return true;
    }

    public final boolean isOnScreen(boolean force)
    {
        Unit self = this;
        int[] screen;
        if (force || self.kind != 6 && self.kind != 5)
        {
            if (self.kind == 3)
            {
                screen = GameView.toScreen(self.pixelY >> 8, self.pixelX >> 8, GameView.tileWidth, GameView.tileHeight);
                byte[] footprint = GameView.getDirectionTable(self.stats[4]);
                int h = self.getSize();
                if (footprint.length == 3)
                {
                    return world.isOnScreenRect(screen[0] - GameView.tileWidth / 2, screen[1] - h, GameView.tileWidth, GameView.tileHeight + h);
                }
                else
                {
                    return world.isOnScreenRect(screen[0] - GameView.tileWidth, screen[1] - h, 2 * GameView.tileWidth, 2 * GameView.tileHeight + h);

                }
            }
            else
            {
                byte ox = 24;
                byte oy = 24;
                screen = GameView.toScreen((self.pixelY >> 8) + ox, (self.pixelX >> 8) + oy, GameView.tileWidth, GameView.tileHeight);
                return world.isOnScreenRect(
                           screen[0] + GameView.spriteOffset[self.anim][0],
                           screen[1] + GameView.spriteOffset[self.anim][1],
                           GameView.frameSprites[self.anim][0][0].width,
                           GameView.frameSprites[self.anim][0][0].height);
            }
        }
        else
        {
            return true;
        }
    }

    public final int getSize()
    {
        return GameView.sizes[stats[4]];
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

    public final void setSubtype(int subtype, int extra)
    {
        Unit self = this;
        self.stats[4] = (byte) subtype;
        self.stats[5] = (byte) extra;
        self.stats[18] = (byte) GameView.tileValueAt(self.tileX, self.tileY, subtype, extra);
        self.updateAnimFrame();
        int[] path = self.paths[0];
        self.flags[4] = false;
        self.flags[5] = false;

        if (self.stats[10] <= path.length / 2 - 2)
        {
            int nextIndex = self.stats[10] + 1;
            int nextX = path[nextIndex * 2];
            int nextY = path[nextIndex * 2 + 1];
            int curDir = GameView.directionOf(self.tileX, self.tileY, subtype, extra);
            int nextDir = GameView.directionOf(subtype, extra, nextX, nextY);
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

    private boolean isAtSelectionPoint()
    {
        return world.isOccupied(1, 0, tileX, tileY, false)
               && (tileX != stats[14] || tileY != stats[15]);
    }

    public final boolean tryAttackTarget(Unit target)
    {
        Unit self = this;
        if (target != null && self.canReach(target, GameView.attackRange[self.stats[12]]))
        {
            if (!self.isAtSelectionPoint())
            {
                self.clearOrders();
                return true;
            }
            int[] path = world.searchPath(self.tileX, self.tileY, 1, -1, 48, null);
            if (path != null)
            {
                self.moveTo(path[0], path[1], false);
                return true;
            }
        }
        return false;
    }

    public final void updateAnimFrame()
    {
        Unit self = this;
        boolean attacking = self.state == 2;
        byte animSetIndex = -1;
        int direction = self.stats[18];

        switch (direction)
        {
            case 0:
                animSetIndex = attacking ? (byte) 6 : 2;
                break;

            case 2:
                animSetIndex = attacking ? (byte) 5 : 1;
                break;

            case 4:
                animSetIndex = attacking ? (byte) 7 : 3;
                break;

            case 6:
                animSetIndex = attacking ? (byte) 4 : 0;
                break;
        }

        if (animSetIndex != -1 && animSetIndex != self.animSet)
        {
            self.setAnimSet(animSetIndex);
        }
    }

    private void setIdleAnim()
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

    public static void drawHealthBar(Graphics g2d, int x, int y, int healthPercent, int healthColor)
    {
        int barX = x - 6;
        GameView.healthSprites[0].draw(g2d, barX, y);
        PngImage healthBar = GameView.healthSprites[healthColor == 0xFF0000 ? 1 : 2];
        MainApp.drawBar(g2d, healthBar, barX, y, barX + Math.max(1, (healthPercent * 12) / 100));
    }

    public final void die()
    {
        Unit self = this;
        if (self.isActor())
        {
            byte owner = self.stats[0];
            self.flags[0] = true;

            if (self.kind == 3)
            {
                world.ownerUnitCount[owner]--;
                world.killCountByKind[self.stats[4]]--;
                byte[] occupied = GameView.getDirectionTable(self.stats[4]);

                for (int i = 0; i < occupied.length; i += 3)
                {
                    int fx = self.tileX + occupied[i + 0];
                    int fy = self.tileY + occupied[i + 1];
                    world.applyEffect(1, 0, fx, fy, 0, false);
                    world.applyEffect(512, 9, fx, fy, 0, false);
                    world.setTileFlag(fx, fy, GameView.debris[MainApp.randomInt(GameView.debris.length)]);
                    if (self.isAllied(0) && self.state != 0)
                    {
                        world.showMarker(fx, fy, GameView.markerIds[self.stats[4]], false);
                    }
                }

                if (self.stats[4] == 1)
                {
                    world.addTimer(owner, -10);
                }
                else if (self.stats[4] == 2)
                {
                    world.addTimer(owner, -5);
                }

                Unit selection = world.selectedUnit;
                if (self == selection)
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
                        byte kind = GameView.statKinds[index];
                        int level = path[i + 1];

                        short[] baseStats = GameView.statTable[index];
                        short[] refund = new short[baseStats.length];
                        System.arraycopy(baseStats, 0, refund, 0, baseStats.length);
                        for (int j = 0; j < 3; j++)
                        {
                            refund[j] *= level;
                        }
                        world.addStats(owner, refund);

                        if (kind == 0)
                        {
                            world.addToSlot(owner, -level);
                        }
                    }
                }
            }
        }
        world.removeUnit(self);
    }

    private int getTileSum()
    {
        return tileXAt(10) + tileYAt(10);
    }

    private int getPixelSum()
    {
        return pixelY + pixelX;
    }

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

    public final void setAnimation(int animId, int facing)
    {
        anim = animId;
        this.facing = facing;
        setAnimSet(0);
    }

    private void setAnimSet(int newAnimSet)
    {
        animSet = newAnimSet;
        frameIndex = 0;
        frameTimer = GameView.frameDurations[anim][animSet][0];
        animRunning = true;
    }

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

        if (frameIndex >= GameView.frameSeqs[anim][animSet].length)
        {
            if (GameView.loopFlags[anim][animSet] == 1)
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
            frameTimer = GameView.frameDurations[anim][animSet][frameIndex];
        }
    }

    public final void drawSprite(Graphics g2d, int[] offsetXY, int layer, int tileX, int tileY)
    {
        if (anim < 0)
        {
            return;
        }

        PngImage sprite = GameView.frameSprites[anim][layer][GameView.frameSeqs[anim][animSet][frameIndex]];
        short flags = GameView.frameFlags[anim][animSet][frameIndex];
        int offsetX = GameView.spriteOffset[anim][0];

        // mirrored frames are offset from the other side
        if (flags == 2)
        {
            offsetX = -(sprite.width + offsetX);
        }

        int drawX = tileX + offsetX;
        int drawY = tileY + GameView.spriteOffset[anim][1];
        sprite.draw(g2d, offsetXY[0] + drawX, offsetXY[1] + drawY, flags, 20);
    }
}
