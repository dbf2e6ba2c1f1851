package unnamed;

import javax.microedition.lcdui.Graphics;

// A car on the track, driven either by the player or by the AI.
public final class Racer {
    public static final int[] SPEED_STEPS  = {0, 4096, 6144, 8192, 10240, 12288};
    public static final int[] BRAKE_STEPS  = {0, 6144, 11264};
    public static final int[] ACCEL_DECAY  = {0, 128, 96, 64, 32, 16};
    public static final int[] BRAKE_DECAY  = {0, 96, 24};
    private GameRenderer track;
    public int difficulty;
    public int throttle;
    public int maxThrottle;
    public long lastTime;
    public boolean firstFrame = true;
    public int steerRate = 15;
    public int posX;
    public int posY;
    public int heading;
    public int speed;
    public int slowFrames;
    public int velX;
    public int velY;
    public int dx;
    public int dy;
    public int cosH;
    public int sinH;
    public int trackDx;
    public int trackDy;
    public int targetSpeed;
    public int speedMix;
    public int accelRate;
    public int brakeRate;
    public boolean boosting;
    public boolean slowing;
    public boolean surfaceType;
    public byte spinState;
    public boolean respawning;
    public boolean stuck;
    public boolean isAi;
    public boolean skidding;
    public int state;
    public int stateTimer;
    public int segIndex;
    public int segHeading;
    public int respawnTimer;
    public int blinkFrame;
    private boolean hitFront = false;
    private boolean hitRight = false;
    private boolean hitLeft = false;
    private boolean hitBack = false;
    private boolean hitCheckpoint = false;
    private boolean wallNear = false;
    private boolean hitObstacle = false;
    private short tileId;
    private int tileIndex;
    private boolean skidVisible = false;
    private long skidTime;
    public boolean finished = false;
    private short checkpointIdx = 4;
    public short cooldown;
    public int nextCheck = 0;
    public short warnTimer;
    private int rearLeftX;
    private int rearLeftY;
    private int rearRightX;
    private int rearRightY;
    private int frontLeftX;
    private int frontLeftY;
    private int frontRightX;
    private int frontRightY;
    public int rearLeftWX;
    public int rearLeftWY;
    public int rearRightWX;
    public int rearRightWY;
    public int frontLeftWX;
    public int frontLeftWY;
    public int frontRightWX;
    public int frontRightWY;
    private int screenX;
    private int screenY;
    private int pendingDx;
    private int pendingDy;
    private int skidIdx;
    private int dropIdx = 0;
    private int trailStartA;
    private int trailEndA;
    private int trailStartB;
    private int trailEndB;
    private int trailMidA = -1;
    private int trailMidB = -1;
    public byte skidMode;
    public int scoreBonus;
    public int lapTime;
    public int bounceX;
    public int direction;
    public boolean needsReset;
    public int deltaX;
    public int deltaY;
    public long velocityX;
    public long velocityY;
    public int slipAmount;
    public int lastScore;
    private int[] skidKind;
    private int[] skidPos;
    private long[] skidTimes;
    private int[] dropTile;
    private int[] dropOffset;
    private long[] dropTime;
    private int[] trailX;
    private int[] trailY;

    // Only the player's car keeps buffers for effects, dropped objects and trails.
    public Racer(int x, int y, int heading, GameRenderer track, boolean ai) {
        // Positions are fixed point with 10 fractional bits, so a tile coordinate of 5 is stored
        // as 5120 and every use shifts back with >> 10.
        this.posX = x << 10;
        this.posY = y << 10;
        setTrackBounds(this.posX, this.posY);
        this.heading = heading;
        this.track = track;
        this.difficulty = 1;
        this.throttle = 0;
        this.maxThrottle = 6;
        this.finished = false;
        this.state = 4;
        this.accelRate = 12;
        this.brakeRate = 12;
        this.targetSpeed = 1024;
        this.speedMix = 0;
        this.isAi = ai;
        if (!ai) {
            this.skidPos = new int[30];
            this.skidTimes = new long[15];
            this.skidKind = new int[15];
            this.dropOffset = new int[10];
            this.dropTile = new int[10];
            this.dropTime = new long[10];
            this.trailX = new int[80];
            this.trailY = new int[80];

            for (int i = 0; i < 15; ++i) {
                this.skidTimes[i] = -1L;
                this.skidKind[i] = 0;
            }

            for (int i = 0; i < 10; ++i) {
                this.dropTile[i] = -1;
                this.dropTime[i] = -1L;
            }

            this.skidIdx = 0;
        }

        // Corner offsets of the car's hit box, then their positions in the world.
        this.updateWheelOffsets();
        this.updateCorners();
    }

    /**
     * reset sets the same state as the constructor so a car can be reused. It also clears motion,
     * spin and checkpoint progress and allocates new effect buffers.
     */
    public final void reset(int x, int y, int heading, GameRenderer wireframe, boolean ai) {
        this.posX = x << 10;
        this.posY = y << 10;
        setTrackBounds(this.posX, this.posY);
        this.speed = 0;
        this.dx = 0;
        this.dy = 0;
        this.velocityX = 0L;
        this.velocityY = 0L;
        this.checkpointIdx = 4;
        this.nextCheck = 0;
        this.cooldown = 0;
        this.respawning = false;
        this.stuck = false;
        this.pendingDx = 0;
        this.pendingDy = 0;
        this.spinState = 0;
        this.dropIdx = 0;
        this.skidIdx = 0;
        this.boosting = false;
        this.slowing = false;
        this.targetSpeed = 1024;
        this.speedMix = 0;
        this.heading = heading;
        this.track = wireframe;
        this.difficulty = 1;
        this.throttle = 0;
        this.maxThrottle = 6;
        this.finished = false;
        this.state = 4;
        this.stateTimer = 0;
        this.accelRate = 12;
        this.brakeRate = 12;
        this.isAi = ai;

        if (!ai) {
            this.skidPos = new int[30];
            this.skidTimes = new long[15];
            this.skidKind = new int[15];
            this.dropOffset = new int[10];
            this.dropTile = new int[10];
            this.dropTime = new long[10];
            this.trailX = new int[80];
            this.trailY = new int[80];

            for (int i = 0; i < 15; ++i) {
                this.skidTimes[i] = -1L;
                this.skidKind[i] = 0;
            }

            for (int i = 0; i < 10; ++i) {
                this.dropTile[i] = -1;
                this.dropTime[i] = -1L;
            }

            this.skidIdx = 0;
        }

        this.updateWheelOffsets();
        this.updateCorners();
    }

    private void snapToTrack() {
        short segmentType = GameRenderer.segmentTable[this.segIndex];
        // The car sits at the segment origin plus half of the per-type extents, so it respawns
        // mid-segment.
        this.posX = (GameRenderer.segmentTable[this.segIndex + GameRenderer.xIndexOffset] + GameRenderer.extraTable[segmentType] / 2) << 10;
        this.posY = (GameRenderer.segmentTable[this.segIndex + GameRenderer.yIndexOffset] + GameRenderer.spawnTable[segmentType] / 2) << 10;
        this.heading = this.segHeading;
        // After a spin or a reset the car is put 90 units to one side and 80 up from the segment
        // centre. The spin direction decides the side, and the values 92160 and 81920 are 90 << 10
        // and 80 << 10.
        if (this.spinState == 1 || this.needsReset) {
            this.posX += 92160;
            this.posY -= 81920;
            this.spinState = 0;
            this.needsReset = false;
        } else if (this.spinState == 2) {
            this.posX -= 92160;
            this.posY -= 81920;
            this.spinState = 0;
            this.needsReset = false;
        }
    }

    private static void setTrackBounds(int fixedX, int fixedY) {
        int x = fixedX >> 10;
        int y = fixedY >> 10;
        // The camera snaps to the tile grid one tile before the car and leaves a margin of 120 in
        // x and 160 in y, rounded down to whole tiles. With tileSize 16 and x 300: 288 - 16 - 112
        // = 160.
        GameRenderer.cameraX = (short)(x - x % GameRenderer.tileSize - GameRenderer.tileSize - (120 - 120 % GameRenderer.tileSize));
        GameRenderer.cameraY = (short)(y - y % GameRenderer.tileSize - GameRenderer.tileSize - (160 - 160 % GameRenderer.tileSize));
        GameRenderer.tileStartX = (short)(GameRenderer.cameraX / GameRenderer.tileSize);
        GameRenderer.tileStartY = (short)(GameRenderer.cameraY / GameRenderer.tileSize);
        // The sub-tile scroll remainders start at zero because the camera was just placed on the
        // grid.
        GameRenderer.spareA = 0;
        GameRenderer.spareB = 0;
    }

    /**
     * Level 0 picks the three-step BRAKE tables in updateMovement and every other level picks the
     * six-step SPEED tables, so maxThrottle has to match the level to keep throttle a valid index.
     */
    public final void setDifficulty(int level) {
        this.difficulty = level;
        if (level == 0) {
            this.maxThrottle = 3;
        } else {
            this.maxThrottle = 6;
        }
    }

    public final void accelerate() {
        if (this.firstFrame) {
            this.firstFrame = false;
            if (!this.isAi) {
                GameStateController.playEffect(0, 1);
            }
        }
        // The throttle never goes above maxThrottle - 1. That is 5 at maxThrottle 6, the last
        // index of SPEED_STEPS and ACCEL_DECAY, and 2 at maxThrottle 3, the last index of
        // BRAKE_STEPS and BRAKE_DECAY. The table lengths and maxThrottle have to change together.
        if (this.throttle < this.maxThrottle - 1) {
            ++this.throttle;
        }
    }

    public final void brake() {
        // The throttle stops at 0, so this method never produces the -1 that update and
        // updateMovement check for.
        if (this.throttle > 0) {
            --this.throttle;
        }
    }

    public final void setSlowSurface() {
        if (Game.timeOfDay == 3) {
            this.targetSpeed = 0;
            this.speedMix = 1024;
        } else if (Game.timeOfDay != 2 && Game.timeOfDay != 1) {
            this.targetSpeed = 112;
            this.speedMix = 812;
        } else {
            this.targetSpeed = 112;
            this.speedMix = 812;
        }
        this.slowing = true;
    }

    public final void setRoadSurface() {
        if (this.skidMode == 2) {
            this.targetSpeed = 0;
            this.speedMix = 1024;
        } else if (Game.timeOfDay == 3) {
            this.targetSpeed = 0;
            this.speedMix = 1024;
        } else if (Game.timeOfDay != 2 && Game.timeOfDay != 1) {
            this.targetSpeed = 112;
            this.speedMix = 812;
        } else {
            this.targetSpeed = 112;
            this.speedMix = 812;
        }
        this.boosting = true;
    }

    public final void clearSurfaceFlags() {
        this.boosting = false;
        this.slowing = false;
    }

    /**
     * When neither surface flag is set, a heading between 40 and 120 starts the spin in one
     * direction and a heading above 300 or below 40 starts it in the other. Any other case becomes
     * a crash with a reset.
     */
    private void checkOffTrack() {
        if (!this.boosting && !this.slowing && this.heading < 120 && this.heading > 40) {
            this.spinState = 1;
            this.lastTime = Game.now;
        } else if (!this.boosting && !this.slowing && (this.heading > 300 || this.heading < 40)) {
            this.spinState = 2;
            this.lastTime = Game.now;
        } else {
            this.needsReset = true;
            this.startCrash();
        }
    }

    public final void update() {
        if (this.respawning) {
            this.finishRespawn();
        } else if (!this.hitFront && !this.hitRight && !this.hitBack && !this.hitLeft) {
            if (this.state == 4 && this.spinState == 0) {
                // A car that stays off the track until its timer passes is put back on the last
                // segment it touched.
                if (this.stuck && this.respawnTimer < Game.raceTime) {
                    this.stuck = false;
                    this.respawn();
                }
                if (this.isAi) {
                    this.scanForwardTrack();
                } else {
                    this.scanBackwardTrack();
                }
                this.updateMovement();
            } else {
                this.updateNormalMotion();
            }
        } else {
            this.handleCollision();
        }
        // A throttle of 0 keeps the last direction. A throttle of -1 flips the projected step to
        // the opposite sign.
        if (this.throttle != 0) {
            if (this.throttle == -1) {
                this.direction = 1;
            } else {
                this.direction = -1;
            }
        }
        // The motion is projected like the corners, and the y component is doubled after
        // projection.
        this.deltaX = projectX(this.direction * this.dx, this.direction * this.dy, 0);
        this.deltaY = projectY(this.direction * this.dx, this.direction * this.dy, 0) * 2;
        // Above a targetSpeed of 250, and outside a collision timer, the step is re-aimed along
        // the angle from angleToScale(heading) and keeps its projected length.
        if (this.targetSpeed > 250 && this.stateTimer < Game.raceTime) {
            int length = hypot((long)this.deltaX, (long)this.deltaY);
            int angle = angleToScale(this.heading);
            this.deltaX = length * Trig.cos(angle) >> 10;
            this.deltaX *= this.direction;
            this.deltaY = length * Trig.sin(angle) >> 10;
            this.deltaY *= this.direction;
        }

        // The position moves only after the collision scan, so this frame's hits were tested
        // against last frame's corners.
        this.posX += this.deltaX;
        this.posY += this.deltaY;

        // Offsets come first because updateCorners reads them. Both must run after heading or
        // position changes, or the collision tests use a stale box.
        this.updateWheelOffsets();
        this.updateCorners();
        if (this.skidding && (this.boosting || this.slowing) && this.throttle > 0) {
            addSkid(3, (this.frontRightWX + this.frontLeftWX >> 1) + Game.nextRandom(15), (this.frontRightWY + this.frontLeftWY >> 1) + Game.nextRandom(15), Game.now);
        }

        if (!this.isAi) {
            for (int i = 0; i < 10; ++i) {
                if (this.dropTile[i] != -1) {
                    int objectIndex = this.dropTile[i];
                    if (this.dropTime[i] <= Game.now) {
                        GameRenderer.objectList[objectIndex] = -1;
                    } else {
                        GameRenderer.objectList[objectIndex + 1] = (short)(GameRenderer.objectList[objectIndex + 1] + ((this.speed >> 10) * Trig.cos(this.dropOffset[i]) >> 10));
                        GameRenderer.objectList[objectIndex + 2] = (short)(GameRenderer.objectList[objectIndex + 2] + ((this.speed >> 10) * Trig.sin(this.dropOffset[i]) >> 10));
                    }
                }
            }
        }
        if (!this.isAi) {
            this.updateTrackPosition();
        }
    }

    /**
     * This looks up a value only for headings that are multiples of 15. Any other heading,
     * including ones reached by the 25-degree spins, gives 0.
     */
    private static int angleToScale(int angle) {
        int result = 0;
        switch (angle) {
            case 0:
                result = 26;
                break;
            case 15:
                result = 40;
                break;
            case 30:
                result = 62;
                break;
            case 45:
                result = 90;
                break;
            case 60:
                result = 119;
                break;
            case 75:
                result = 140;
                break;
            case 90:
                result = 154;
                break;
            case 105:
                result = 164;
                break;
            case 120:
                result = 173;
                break;
            case 135:
                result = 180;
                break;
            case 150:
                result = 188;
                break;
            case 165:
                result = 196;
                break;
            case 180:
                result = 206;
                break;
            case 195:
                result = 220;
                break;
            case 210:
                result = 241;
                break;
            case 225:
                result = 270;
                break;
            case 240:
                result = 298;
                break;
            case 255:
                result = 319;
                break;
            case 270:
                result = 334;
                break;
            case 285:
                result = 344;
                break;
            case 300:
                result = 352;
                break;
            case 315:
                result = 0;
                break;
            case 330:
                result = 7;
                break;
            case 345:
                result = 15;
        }

        return result;
    }

    private void scanForwardTrack() {
        this.hitFront = false;
        this.hitLeft = false;
        this.hitRight = false;
        this.hitBack = false;

        // The object list is walked downward by recordStride. Each record holds an id, then x and
        // y at the renderer's offsets. The walk stops at the first record that any corner falls
        // into, so tileId and tileIndex describe that object.
        for (int index = GameRenderer.leftIndex; index > GameRenderer.rightIndex && !this.hitFront && !this.hitLeft && !this.hitRight && !this.hitBack; index -= GameRenderer.recordStride) {
            this.tileId = GameRenderer.objectList[index];
            this.tileIndex = index;
            if (isRoadTile(this.tileId)) {
                short tileX = GameRenderer.objectList[index + GameRenderer.xIndexOffset];
                short tileY = GameRenderer.objectList[index + GameRenderer.yIndexOffset];
                // Only objects in a vertical band around the camera are tested.
                if (tileY > GameRenderer.cameraY - GameRenderer.viewportSize && tileY < GameRenderer.cameraY + GameRenderer.bufferHeight) {
                    int width = GameRenderer.spriteWidth(GameRenderer.objectList[index]);
                    int height = GameRenderer.spriteExtent(GameRenderer.objectList[index]);
                    // The hit flags do not match the corner names. hitLeft is the rear-left
                    // corner, hitRight front-left, hitFront rear-right and hitBack front-right.
                    // handleCollision depends on this mapping.
                    this.hitLeft = pointInRect(this.rearLeftWX, this.rearLeftWY, tileX, tileY, width, height);
                    this.hitRight = pointInRect(this.frontLeftWX, this.frontLeftWY, tileX, tileY, width, height);
                    this.hitFront = pointInRect(this.rearRightWX, this.rearRightWY, tileX, tileY, width, height);
                    this.hitBack = pointInRect(this.frontRightWX, this.frontRightWY, tileX, tileY, width, height);
                }
            }
        }

        int missing = 0;
        int[] segments = this.findTrackIndices();
        this.hitObstacle = false;

        for (int i = 0; i < segments.length; ++i) {
            if (segments[i] != -1) {
                short type = GameRenderer.segmentTable[segments[i]];
                short segX = GameRenderer.segmentTable[segments[i] + GameRenderer.xIndexOffset];
                short segY = GameRenderer.segmentTable[segments[i] + GameRenderer.yIndexOffset];

                int j;
                // Each hit shape is a polyline of x, y pairs relative to the segment origin.
                // Consecutive pairs form edges, and the scan stops once one edge touches the car.
                for (j = 0; j < Game.levelLinks[type].length - 2 && !this.hitObstacle; j += 2) {
                    this.hitObstacle = this.checkSegmentHit(segX + Game.levelLinks[type][j], segY + Game.levelLinks[type][j + 1], segX + Game.levelLinks[type][j + 2], segY + Game.levelLinks[type][j + 3]);
                }

                for (j = 0; j < Game.levelTriggers[type].length - 2 && !this.hitObstacle; j += 2) {
                    this.hitObstacle |= this.checkSegmentHit(segX + Game.levelTriggers[type][j], segY + Game.levelTriggers[type][j + 1], segX + Game.levelTriggers[type][j + 2], segY + Game.levelTriggers[type][j + 3]);
                }

                for (j = 0; j < Game.levelRegions[type].length - 2 && !this.hitObstacle; j += 2) {
                    this.hitObstacle |= this.checkSegmentHit(segX + Game.levelRegions[type][j], segY + Game.levelRegions[type][j + 1], segX + Game.levelRegions[type][j + 2], segY + Game.levelRegions[type][j + 3]);
                }
            } else {
                ++missing;
            }
        }

        // When all four corners are off every segment, a respawn is scheduled 20 ticks later. The
        // timer is not restarted while stuck stays set, and one corner back on track cancels it.
        if (missing == segments.length && !this.stuck) {
            this.respawnTimer = Game.raceTime + 20;
            this.stuck = true;
        } else if (missing < segments.length) {
            this.stuck = false;
        }
    }

    private void scanBackwardTrack() {
        this.hitFront = false;
        this.hitLeft = false;
        this.hitRight = false;
        this.hitBack = false;

        for (int index = GameRenderer.scanStart; index > GameRenderer.scanEnd && !this.hitFront && !this.hitLeft && !this.hitRight && !this.hitBack; index -= GameRenderer.recordStride) {
            this.tileId = GameRenderer.objectList[index];
            this.tileIndex = index;
            if (isRoadTile(this.tileId)) {
                short tileX = GameRenderer.objectList[index + GameRenderer.xIndexOffset];
                short tileY = GameRenderer.objectList[index + GameRenderer.yIndexOffset];
                if (tileY > GameRenderer.cameraY - GameRenderer.viewportSize && tileY < GameRenderer.cameraY + GameRenderer.bufferHeight) {
                    int width = GameRenderer.spriteWidth(GameRenderer.objectList[index]);
                    int height = GameRenderer.spriteExtent(GameRenderer.objectList[index]);
                    this.hitLeft = pointInRect(this.rearLeftWX, this.rearLeftWY, tileX, tileY, width, height);
                    this.hitRight = pointInRect(this.frontLeftWX, this.frontLeftWY, tileX, tileY, width, height);
                    this.hitFront = pointInRect(this.rearRightWX, this.rearRightWY, tileX, tileY, width, height);
                    this.hitBack = pointInRect(this.frontRightWX, this.frontRightWY, tileX, tileY, width, height);
                }
            }
        }

        // Checkpoint lines are stored in wallLines as four coordinates each. checkpointIdx starts
        // at 4, so checkpointIdx / 4 is the checkpoint number, and the line before the last one,
        // at unusedCounter - 4, finishes the race.
        this.hitCheckpoint = this.checkSegmentSides(GameRenderer.wallLines[this.checkpointIdx], GameRenderer.wallLines[this.checkpointIdx + 1], GameRenderer.wallLines[this.checkpointIdx + 2], GameRenderer.wallLines[this.checkpointIdx + 3]);
        // Only the car's two long sides are tested. A scored checkpoint sets cooldown to 35, and
        // further hits are ignored while it stays above 0.
        if (this.hitCheckpoint && this.cooldown <= 0) {
            if (this.checkpointIdx == GameRenderer.unusedCounter - 4) {
                this.finished = true;
                Game.computePosition(Game.raceTime, this.checkpointIdx / 4);
            } else {
                if (!this.isAi) {
                    GameStateController.playEffect(5, 1);
                }
                if (Game.difficulty == 0) {
                    Game.countdownTimer += Game.checkpointTimes[Game.circuit][this.checkpointIdx / 4];
                } else {
                    Game.countdownTimer += Game.checkpointTimesHard[Game.circuit][this.checkpointIdx / 4];
                }
                Game.computePosition(Game.raceTime, this.checkpointIdx / 4);
                if (Game.racePosition == 1) {
                    ++Game.raceCount;
                    ++Game.offTrackCount;
                    if (Game.offTrackCount > 1) {
                        Game.achievements[22] = true;
                    }
                    // The last-lap achievement here compares with the score table length. The same
                    // check in updateNormalMotion compares with unusedCounter / 4 - 2.
                    if (Game.offTrackCount == Game.checkpointTimes[Game.circuit].length - 1) {
                        Game.achievements[23] = true;
                    }
                }
                this.checkpointIdx += 4;
                this.cooldown = 35;
            }
        }

        // trackLines records are five values: a kind, then the two endpoints. The search resumes
        // after the last line that was hit, so each line is found at most once in a forward sweep.
        if (this.nextCheck <= GameRenderer.trackLines.length - 5) {
            int lineIndex = this.nextCheck + 5;
            this.wallNear = false;
            for (; lineIndex < GameRenderer.trackLines.length - 5 && !this.wallNear; lineIndex += 5) {
                this.wallNear = this.checkSegmentSides(GameRenderer.trackLines[lineIndex + 1], GameRenderer.trackLines[lineIndex + 2], GameRenderer.trackLines[lineIndex + 3], GameRenderer.trackLines[lineIndex + 4]);
                if (this.wallNear) {
                    this.nextCheck = lineIndex;
                }
            }
        }

        if (this.wallNear) {
            if (Game.gameMode == 2) {
                // In menu state 2, kind 72 shows the next tutorial text and clears the surface
                // flags. Kind 73 crashes the car. Any other line, and every line outside that
                // state, only starts a 15-frame warning.
                if (GameRenderer.trackLines[this.nextCheck] == 72) {
                    GameRenderer.titleText = Game.texts[52];
                    GameRenderer.bannerText = Game.texts[151 + Game.tutorialStep];
                    Game.changeState((byte)12, false);
                    ++Game.tutorialStep;
                    this.boosting = false;
                    this.slowing = false;
                } else if (GameRenderer.trackLines[this.nextCheck] == 73) {
                    this.startCrash();
                    this.needsReset = true;
                } else {
                    this.warnTimer = 15;
                }
            } else {
                this.warnTimer = 15;
            }
        }

        int missing = 0;
        int[] segments = this.findTrackIndices();
        this.hitObstacle = false;

        for (int i = 0; i < segments.length; ++i) {
            if (segments[i] != -1) {
                short type = GameRenderer.segmentTable[segments[i]];
                short segX = GameRenderer.segmentTable[segments[i] + GameRenderer.xIndexOffset];
                short segY = GameRenderer.segmentTable[segments[i] + GameRenderer.yIndexOffset];

                int j;
                for (j = 0; j < Game.levelLinks[type].length - 2 && !this.hitObstacle; j += 2) {
                    this.hitObstacle = this.checkSegmentHit(segX + Game.levelLinks[type][j], segY + Game.levelLinks[type][j + 1], segX + Game.levelLinks[type][j + 2], segY + Game.levelLinks[type][j + 3]);
                }

                for (j = 0; j < Game.levelTriggers[type].length - 2 && !this.hitObstacle; j += 2) {
                    this.hitObstacle |= this.checkSegmentHit(segX + Game.levelTriggers[type][j], segY + Game.levelTriggers[type][j + 1], segX + Game.levelTriggers[type][j + 2], segY + Game.levelTriggers[type][j + 3]);
                }

                for (j = 0; j < Game.levelRegions[type].length - 2 && !this.hitObstacle; j += 2) {
                    this.hitObstacle |= this.checkSegmentHit(segX + Game.levelRegions[type][j], segY + Game.levelRegions[type][j + 1], segX + Game.levelRegions[type][j + 2], segY + Game.levelRegions[type][j + 3]);
                }
            } else {
                ++missing;
            }
        }

        if (missing == segments.length && !this.stuck) {
            this.respawnTimer = Game.raceTime + 20;
            this.stuck = true;
        } else if (missing < segments.length) {
            this.stuck = false;
        }
    }

    /**
     * The ids that count are 0..45 except 6, 21..27 and -1, which marks an empty slot. isDrivable
     * applies the same rule.
     */
    private static boolean isRoadTile(int tile) {
        return tile != -1 && tile != 6 && tile != 26 && (tile < 21 || tile > 27) && tile < 46;
    }

    public static boolean isDrivable(int tile) {
        return tile != -1 && tile != 6 && tile != 26 && (tile < 21 || tile > 27) && tile < 46;
    }

    private static boolean pointInRect(int px, int py, int rectX, int rectY, int width, int height) {
        return px >= rectX && py >= rectY && px <= rectX + width && py <= rectY + height;
    }

    /**
     * Skid puffs go into a ring of 15 entries, with two coordinates each in skidPos. The AI keeps
     * no buffers, so its skids are dropped.
     */
    private void addSkid(int kind, int x, int y, long time) {
        if (!this.isAi) {
            this.skidKind[this.skidIdx] = kind;
            this.skidPos[this.skidIdx * 2] = x;
            this.skidPos[this.skidIdx * 2 + 1] = y;
            this.skidTimes[this.skidIdx] = time;
            ++this.skidIdx;
            if (this.skidIdx >= 15) {
                this.skidIdx = 0;
            }
        }
    }

    // Does this segment hit our car?
    private boolean checkSegmentHit(int x1, int y1, int x2, int y2) {
        boolean hit = false;
        // Tests the rear edge, the left side, the right side and the front edge in turn.
        if (segmentsIntersect(this.rearLeftWX << 10, this.rearLeftWY << 10, this.rearRightWX << 10, this.rearRightWY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10)) {
            hit = true;
            this.addSkid(9, (this.rearLeftWX + this.rearRightWX) / 2, (this.rearLeftWY + this.rearRightWY) / 2, Game.now);
        } else if (segmentsIntersect(this.rearLeftWX << 10, this.rearLeftWY << 10, this.frontLeftWX << 10, this.frontLeftWY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10)) {
            hit = true;
            this.addSkid(9, this.frontLeftWX, this.frontLeftWY, Game.now);
        } else if (segmentsIntersect(this.rearRightWX << 10, this.rearRightWY << 10, this.frontRightWX << 10, this.frontRightWY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10)) {
            hit = true;
            this.addSkid(9, this.frontRightWX, this.frontRightWY, Game.now);
        } else if (segmentsIntersect(this.frontLeftWX << 10, this.frontLeftWY << 10, this.frontRightWX << 10, this.frontRightWY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10)) {
            hit = true;
            this.addSkid(9, (this.frontLeftWX + this.frontRightWX) / 2, (this.frontLeftWY + this.frontRightWY) / 2, Game.now);
        }

        return hit;
    }

    private boolean checkSegmentSides(int x1, int y1, int x2, int y2) {
        boolean hit = false;
        if (segmentsIntersect(this.rearLeftWX << 10, this.rearLeftWY << 10, this.frontLeftWX << 10, this.frontLeftWY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10)) {
            hit = true;
            this.addSkid(9, this.frontLeftWX, this.frontLeftWY, Game.now);
        } else if (segmentsIntersect(this.rearRightWX << 10, this.rearRightWY << 10, this.frontRightWX << 10, this.frontRightWY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10)) {
            hit = true;
            this.addSkid(9, this.frontRightWX, this.frontRightWY, Game.now);
        }

        return hit;
    }

    /**
     * Indices follow corner order: rear left, rear right, front right, front left. An entry of -1
     * means that corner lies on no segment.
     */
    private int[] findTrackIndices() {
        int[] indices = new int[4];
        indices[0] = findTrackSegment(this.rearLeftWX, this.rearLeftWY);
        indices[1] = findTrackSegment(this.rearRightWX, this.rearRightWY);
        indices[2] = findTrackSegment(this.frontRightWX, this.frontRightWY);
        indices[3] = findTrackSegment(this.frontLeftWX, this.frontLeftWY);

        // The last corner that finds a segment sets segIndex. That segment and the current heading
        // become the respawn point. Being back on track while spinning flags a reset.
        for (int i = 0; i < indices.length; ++i) {
            if (indices[i] != -1) {
                this.segIndex = indices[i];
                this.segHeading = this.heading;
                if (this.spinState > 0) {
                    this.needsReset = true;
                }
            }
        }

        return indices;
    }

    private void clearCollisionFlags() {
        this.hitFront = false;
        this.hitLeft = false;
        this.hitRight = false;
        this.hitBack = false;
    }

    /**
     * A light skid bounces the car straight back for 7 ticks, and a heavy one for 14. A crash at
     * 750 keeps the original motion for 20 ticks and then respawns the car.
     */
    private void startSkid() {
        ++Game.wallHits;
        this.pendingDx = -this.dx;
        this.pendingDy = -this.dy;
        this.speed = 0;
        this.state = 0;
        this.stateTimer = Game.raceTime + 7;
    }

    private void startHeavySkid() {
        ++Game.wallHits;
        ++Game.bumpCount;
        this.pendingDx = -this.dx;
        this.pendingDy = -this.dy;
        this.speed = 0;
        this.state = 2;
        this.stateTimer = Game.raceTime + 14;
    }

    private void startCrash() {
        ++Game.carHits;
        this.pendingDx = this.dx;
        this.pendingDy = this.dy;
        this.state = 3;
        this.lastTime = Game.now;
        this.stateTimer = Game.raceTime + 20;
    }

    private void handleCollision() {
        // Tiles 15..20 send the car into a spin or a crash depending on the surface flags and
        // heading. Tile 12 behaves differently for each terrain mode.
        if (this.tileId >= 15 && this.tileId <= 20) {
            this.checkOffTrack();
        } else if (this.tileId == 12 && Game.timeOfDay == 3) {
            this.hitObstacle = true;
        } else if (this.tileId == 12 && (Game.timeOfDay == 0 || Game.timeOfDay == 2)) {
            if (!this.isAi && !this.skidVisible) {
                this.skidVisible = true;
                this.skidTime = Game.now;
            }
        } else if (this.tileId == 12 || this.tileId == 13 || this.tileId == 14) {
            if (!this.isAi) {
                this.addSkid(3, (this.rearRightWX + this.rearLeftWX >> 1) + Game.nextRandom(15), (this.rearRightWY + this.rearLeftWY >> 1) + Game.nextRandom(15), Game.now);
            }
        } else if (this.tileId == 45) {
            // For the player only, tiles 45 and 44 become 53 and 52 and enter the drop ring of 10.
            // dropIdx wraps, so an eleventh drop reuses the oldest slot.
            if (!this.isAi) {
                GameRenderer.objectList[this.tileIndex] = 53;
                this.dropTile[this.dropIdx] = this.tileIndex;
                // The drop flies off at the heading minus 135, plus up to 40 degrees of
                // randomness, and is removed 400 time units later.
                this.dropOffset[this.dropIdx] = this.heading - 135 + Game.nextRandom(40);
                this.dropTime[this.dropIdx] = Game.now + 400L;
                ++this.dropIdx;
                if (this.dropIdx >= 10) {
                    this.dropIdx = 0;
                }
                Game.vibrate(200);
            }
        } else if (this.tileId == 44) {
            if (!this.isAi) {
                GameRenderer.objectList[this.tileIndex] = 52;
                this.dropTile[this.dropIdx] = this.tileIndex;
                this.dropOffset[this.dropIdx] = this.heading - 135 + Game.nextRandom(40);
                this.dropTime[this.dropIdx] = Game.now + 400L;
                ++this.dropIdx;
                if (this.dropIdx >= 10) {
                    this.dropIdx = 0;
                }
                Game.vibrate(200);
            }
        } else if (this.hitFront && this.hitLeft) {
            if (this.throttle >= 0) {
                if (this.speed > 8000) {
                    this.startCrash();
                } else if (this.speed > 4000) {
                    this.startHeavySkid();
                } else {
                    this.startSkid();
                }
            }
        } else if (this.hitFront) {
            if (this.speed > 8000) {
                this.startCrash();
            } else if (this.speed > 4000) {
                this.startHeavySkid();
            } else {
                this.startSkid();
            }
        } else if (this.hitLeft) {
            if (this.speed > 8000) {
                this.startCrash();
            } else if (this.speed > 4000) {
                this.startHeavySkid();
            } else {
                this.startSkid();
            }
        } else if (this.hitRight && this.hitBack) {
            if (this.speed > 4000) {
                this.startHeavySkid();
            } else {
                this.startSkid();
            }
        } else if (this.hitRight) {
            if (this.speed > 4000) {
                this.startHeavySkid();
            } else {
                this.startSkid();
            }
        } else if (this.hitBack) {
            if (this.speed > 4000) {
                this.startHeavySkid();
            } else {
                this.startSkid();
            }
        }

        // Feedback scales with severity: state 0 vibrates 200, states 1 and 2 vibrate 500, and a
        // crash vibrates 1000.
        if (this.state == 0) {
            if (!this.isAi) {
                Game.vibrate(200);
            }

            if (!this.isAi) {
                GameStateController.playEffect(3, 1);
            }
        } else if (this.state != 1 && this.state != 2) {
            if (this.state == 3) {
                if (!this.isAi) {
                    Game.vibrate(1000);
                }

                if (!this.isAi) {
                    GameStateController.playEffect(2, 1);
                }
            }
        } else {
            if (!this.isAi) {
                Game.vibrate(500);
            }

            if (!this.isAi) {
                GameStateController.playEffect(3, 1);
            }
        }

        // The flags are cleared so the collision is handled once. The next scan sets them again if
        // the car still overlaps.
        this.clearCollisionFlags();
    }

    private void applyCollisionDamping() {
        if (this.hitObstacle) {
            this.cosH /= 2;
            this.sinH /= 2;
        }
    }

    /**
     * For 15 ticks the car stays frozen and blinking. For the player the camera and both tile
     * buffers are rebuilt, because the car may have jumped far.
     */
    public final void respawn() {
        this.respawning = true;
        this.state = 4;
        this.respawnTimer = Game.raceTime + 15;
        this.speed = 0;
        this.throttle = 0;
        this.snapToTrack();
        this.updateCorners();
        if (!this.isAi) {
            setTrackBounds(this.posX, this.posY);
            GameRenderer.renderBufferFull();
            GameRenderer.computeObjectRange();
        }
    }

    private void updateNormalMotion() {
        this.hitCheckpoint = this.checkSegmentSides(GameRenderer.wallLines[this.checkpointIdx], GameRenderer.wallLines[this.checkpointIdx + 1], GameRenderer.wallLines[this.checkpointIdx + 2], GameRenderer.wallLines[this.checkpointIdx + 3]);
        if (this.hitCheckpoint && this.cooldown <= 0) {
            if (this.checkpointIdx == GameRenderer.unusedCounter - 4) {
                this.finished = true;
                Game.computePosition(Game.raceTime, this.checkpointIdx / 4);
            } else {
                if (!this.isAi) {
                    GameStateController.playEffect(5, 1);
                }
                if (Game.difficulty == 0) {
                    Game.countdownTimer += Game.checkpointTimes[Game.circuit][this.checkpointIdx / 4];
                } else {
                    Game.countdownTimer += Game.checkpointTimesHard[Game.circuit][this.checkpointIdx / 4];
                }
                Game.computePosition(Game.raceTime, this.checkpointIdx / 4);
                if (Game.racePosition == 1) {
                    ++Game.raceCount;
                    ++Game.offTrackCount;
                    if (Game.offTrackCount > 1) {
                        Game.achievements[22] = true;
                    }
                    if (Game.offTrackCount == GameRenderer.unusedCounter / 4 - 2) {
                        Game.achievements[23] = true;
                    }
                }
                this.checkpointIdx += 4;
                this.cooldown = 35;
            }
        }
        if (this.state == 0) {
            this.dx = this.pendingDx;
            this.dy = this.pendingDy;
        } else if (this.state == 1) {
            this.dx = this.pendingDx / 2;
            this.dy = this.pendingDy / 2;
            this.heading -= 25;
            if (this.heading < 0) {
                this.heading += 360;
            }
            this.addSkid(3, this.frontRightWX + Game.nextRandom(10), this.frontRightWY + Game.nextRandom(10), Game.now);
        } else if (this.state == 2) {
            this.dx = this.pendingDx / 2;
            this.dy = this.pendingDy / 2;
            this.heading = (this.heading + 25) % 360;
            this.addSkid(3, this.frontLeftWX + Game.nextRandom(10), this.frontLeftWY + Game.nextRandom(10), Game.now);
        } else if (this.state == 3) {
            this.addSkid(3, this.rearLeftWX + Game.nextRandom(10), this.rearLeftWY + Game.nextRandom(10), Game.now);
        } else if (this.spinState > 0 && this.lastTime + 1800L <= Game.now) {
            this.spinState = 0;
        }
        // The state returns to normal once its timer has passed. A crash also respawns the car at
        // that point.
        if (this.stateTimer < Game.raceTime) {
            if (this.state == 3) {
                this.respawn();
                if (!this.isAi) {
                    Game.changeState((byte)10, false);
                }
            }
            this.state = 4;
        }
    }

    /**
     * Motion is zeroed every frame until the respawn timer runs out.
     */
    public final void finishRespawn() {
        if (!this.isAi) {
            this.updateTrackPosition();
        }
        if (this.respawning && this.respawnTimer < Game.raceTime) {
            this.respawning = false;
        }
        this.dx = 0;
        this.dy = 0;
    }

    private void updateMovement() {
        // On a surface that sets boosting the car turns by steerRate per frame and loses 128 speed
        // per frame. On one that sets slowing it turns the other way. The turn wraps to keep
        // heading in 0..359.
        if (this.boosting && this.speed > 0) {
            this.heading -= this.steerRate;
            if (this.heading < 0) {
                this.heading = 360 + this.heading;
            }
            this.speed -= 128;
            if (this.speed < 0) {
                this.speed = 0;
            }
            ++this.slowFrames;
            // The sound starts only on the fifth frame of sliding, so a brief touch stays silent.
            // slowFrames is cleared as soon as neither surface flag applies.
            if (this.slowFrames == 5 && !this.isAi) {
                GameStateController.playEffect(4, 1);
            }
        } else if (this.slowing && this.speed > 0) {
            this.heading = (this.heading + this.steerRate) % 360;
            this.speed -= 128;
            if (this.speed < 0) {
                this.speed = 0;
            }
            ++this.slowFrames;
            if (this.slowFrames == 5 && !this.isAi) {
                GameStateController.playEffect(4, 1);
            }
        } else {
            this.slowFrames = 0;
        }

        // The heading vector is rebuilt each frame from the integer heading in degrees.
        this.cosH = 1024 * Trig.cos(this.heading) >> 10;
        this.sinH = 1024 * Trig.sin(this.heading) >> 10;
        int moveLength = hypot((long)this.dx, (long)this.dy);
        if (moveLength > 0) {
            // The previous motion is reduced to a direction. The else branch keeps zero motion as
            // zero instead of dividing by it.
            this.trackDx = (this.dx << 10) / moveLength;
            this.trackDy = (this.dy << 10) / moveLength;
        } else {
            this.trackDx = this.dx;
            this.trackDy = this.dy;
        }
        // This halves the heading vector while an obstacle edge is touched, so the old travel
        // direction dominates the blend.
        this.applyCollisionDamping();
        // The new direction blends the heading vector, weighted by targetSpeed, with the previous
        // travel direction, weighted by speedMix. At 1024 and 0 the car goes exactly where it
        // points. The surface setters move the weight toward the old direction, which makes the
        // car slide.
        this.velX = this.targetSpeed * this.cosH + this.speedMix * this.trackDx >> 10;
        this.velY = this.targetSpeed * this.sinH + this.speedMix * this.trackDy >> 10;

        int minMix;
        int maxTarget;
        if (this.skidMode == 2) {
            minMix = 612;
            maxTarget = 412;
        } else if (Game.timeOfDay == 3) {
            minMix = 512;
            maxTarget = 512;
        } else if (Game.timeOfDay != 2 && Game.timeOfDay != 1) {
            minMix = 300;
            maxTarget = 700;
        } else {
            minMix = 400;
            maxTarget = 600;
        }

        // After a surface change, speedMix falls by brakeRate and targetSpeed rises by accelRate
        // each frame until they reach the limits for the current terrain. The car gradually
        // regains grip.
        if (this.speedMix > minMix) {
            this.speedMix -= this.brakeRate;
        }

        if (this.targetSpeed < maxTarget) {
            this.targetSpeed += this.accelRate;
            // skidding stays true while grip is still recovering. update uses it to emit skid
            // puffs.
            this.skidding = true;
        } else {
            this.skidding = false;
            if (!this.isAi) {
                GameStateController.stopEffect(4);
            }
        }

        // Only the direction of the blend is kept. The length of the motion comes from speed at
        // 1077.
        int velLength = hypot(this.velX, this.velY);
        if (velLength > 0) {
            this.velX = (this.velX << 10) / velLength;
            this.velY = (this.velY << 10) / velLength;
        } else {
            // A zero-length blend leaves a zero direction, which avoids a division by zero.
            this.velX = velLength;
            this.velY = velLength;
        }

        this.surfaceType = false;
        // At a throttle of -1 the speed settles around 4096 in steps of 96.
        if (this.throttle == -1) {
            if (this.speed > 4096) {
                this.speed -= BRAKE_DECAY[1];
            } else {
                this.speed += BRAKE_DECAY[1];
            }
        } else if (this.difficulty == 1) {
            // Throttle 0 has a step of 0 and an increase of 0, so a car that has stopped stays at
            // rest. A moving car still slows toward 0 by ACCEL_DECAY[1].
            if (this.speed > SPEED_STEPS[this.throttle]) {
                if (this.throttle < 5) {
                    this.speed -= ACCEL_DECAY[this.throttle + 1];
                } else {
                    this.speed -= ACCEL_DECAY[5];
                }
            } else {
                this.speed += ACCEL_DECAY[this.throttle];
            }
        } else if (this.speed > BRAKE_STEPS[this.throttle]) {
            if (this.throttle < 2) {
                this.speed -= BRAKE_DECAY[this.throttle + 1];
            } else {
                this.speed -= BRAKE_DECAY[2];
            }
        } else {
            this.speed += BRAKE_DECAY[this.throttle];
        }

        this.dx = this.velX * this.speed >> 10;
        this.dy = this.velY * this.speed >> 10;
    }

    private static int findTrackSegment(int worldX, int worldY) {
        int start;
        // Walk back to the first segment that still covers the coordinate.
        if (GameRenderer.mapOrientation == 1) {
            int found = Game.findFirstIndex(GameRenderer.segmentTable, GameRenderer.xIndexOffset, GameRenderer.recordStride, worldX);

            int index;
            // The walk stops at index 0 and never inspects the first record, and start is moved
            // one record forward from where it stopped.
            for (index = found - GameRenderer.recordStride; index > 0 && GameRenderer.segmentTable[index + GameRenderer.xIndexOffset] <= worldX && GameRenderer.extraTable[GameRenderer.segmentTable[index]] + GameRenderer.segmentTable[index + GameRenderer.xIndexOffset] >= worldX; index -= GameRenderer.recordStride) {
            }

            start = index + GameRenderer.recordStride;
        } else {
            int found = Game.findFirstIndex(GameRenderer.segmentTable, GameRenderer.yIndexOffset, GameRenderer.recordStride, worldY);

            int index;
            for (index = found - GameRenderer.recordStride; index > 0 && GameRenderer.segmentTable[index + GameRenderer.yIndexOffset] <= worldY && GameRenderer.extraTable[GameRenderer.segmentTable[index]] + GameRenderer.segmentTable[index + GameRenderer.yIndexOffset] >= worldY; index -= GameRenderer.recordStride) {
            }

            start = index + GameRenderer.recordStride;
        }

        return Game.findObject(GameRenderer.segmentTable, start, worldX, worldY);
    }

    private void updateTrackPosition() {
        short oldCameraX = GameRenderer.cameraX;
        short oldCameraY = GameRenderer.cameraY;
        // velocityX and velocityY were scaled down at 1137. This shift scales them back up before
        // they are normalised again.
        this.velocityX <<= 10;
        this.velocityY <<= 10;
        int length = hypot(this.velocityX, this.velocityY);
        if (length > 0) {
            this.velocityX = (this.velocityX << 10) / length;
            this.velocityY = (this.velocityY << 10) / length;
        }

        // The camera lead turns toward heading - 135 at 108/1024 per frame and keeps 916/1024 of
        // the old direction. The two weights sum to 1024.
        this.velocityX = (916L * this.velocityX + 108 * Trig.cos(this.heading - 135)) >> 10;
        this.velocityY = (916L * this.velocityY + 108 * Trig.sin(this.heading - 135)) >> 10;

        length = hypot(this.velocityX, this.velocityY);
        if (length > 0) {
            this.velocityX = (this.velocityX << 10) / length;
            this.velocityY = (this.velocityY << 10) / length;
        }

        // The lead distance grows by 1000 per frame while the throttle is open and shrinks by 2000
        // when it is closed. It is clamped to 0..80000, so the camera catches up twice as fast as
        // it runs ahead.
        if (this.surfaceType || this.throttle == 0) {
            this.slipAmount -= 2000;
            if (this.slipAmount < 0) {
                this.slipAmount = 0;
            }
        } else {
            this.slipAmount += 1000;
            if (this.slipAmount > 80000) {
                this.slipAmount = 80000;
            }
        }

        this.velocityX = this.velocityX * this.slipAmount >> 10;
        this.velocityY = this.velocityY * this.slipAmount >> 10;
        int lookX = (int)(this.posX + this.velocityX >> 10);
        int lookY = (int)(this.posY + this.velocityY >> 10);
        // The camera is placed relative to the car position plus the lead. It has the same tile
        // margins as setTrackBounds and an extra 20 in x, but it is not snapped to the grid.
        GameRenderer.cameraX = (short)(lookX - 20 - GameRenderer.tileSize - (120 - 120 % GameRenderer.tileSize));
        GameRenderer.cameraY = (short)(lookY - GameRenderer.tileSize - (160 - 160 % GameRenderer.tileSize));
        // spareA and spareB collect how far the camera moved since the tile buffer was last
        // shifted.
        GameRenderer.spareA += GameRenderer.cameraX - oldCameraX;
        GameRenderer.spareB += GameRenderer.cameraY - oldCameraY;
        // Clamping at zero also resets the tile start and the remainder, so the buffer never
        // scrolls past the map edge.
        if (GameRenderer.cameraY < 0) {
            GameRenderer.cameraY = 0;
            GameRenderer.tileStartY = 0;
            GameRenderer.spareB = 0;
        }

        if (GameRenderer.cameraX < 0) {
            GameRenderer.cameraX = 0;
            GameRenderer.tileStartX = 0;
            GameRenderer.spareA = 0;
        }

        // The buffer shifts at most one tile per axis per frame. A camera jump larger than one
        // tile leaves part of the distance in the remainder for later frames.
        if (GameRenderer.spareB < 0) {
            GameRenderer.scrollBufferUp();
            GameRenderer.spareB = (short)(GameRenderer.spareB + GameRenderer.tileSize);
        } else if (GameRenderer.spareB >= GameRenderer.tileSize) {
            GameRenderer.scrollBufferDown();
            GameRenderer.spareB = (short)(GameRenderer.spareB - GameRenderer.tileSize);
        }

        if (GameRenderer.spareA < 0) {
            GameRenderer.scrollBufferLeft();
            GameRenderer.spareA = (short)(GameRenderer.spareA + GameRenderer.tileSize);
        } else if (GameRenderer.spareA >= GameRenderer.tileSize) {
            GameRenderer.scrollBufferRight();
            GameRenderer.spareA = (short)(GameRenderer.spareA - GameRenderer.tileSize);
        }
    }

    // Fixed-point (10 bit) test whether segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4).
    private static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Coordinates here carry 10 fractional bits, so a difference under 1024 is less than one
        // whole unit. Such a segment is treated as vertical so that no slope is ever divided by a
        // near-zero x span.
        if (Math.abs(x2 - x1) < 1024 && Math.abs(x4 - x3) < 1024) {
            // Both segments are vertical.
            if (Math.abs(x4 - x1) < 1024) {
                int minX = Math.min(x1, x2);
                int minY = Math.min(y1, y2);
                int width = Math.max(x1, x2) - minX;
                int height = Math.max(y1, y2) - minY;
                int otherMinX = Math.min(x3, x4);
                int otherMinY = Math.min(y3, y4);
                return GameRenderer.rectsOverlap(minX, minY, width, height, otherMinX, otherMinY, Math.max(x3, x4) - otherMinX, Math.max(y3, y4) - otherMinY);
            }
            return false;
        }
        if (Math.abs(x2 - x1) < 1024) {
            // The car edge is vertical, so the other segment's line is evaluated at the car edge's
            // x to find the crossing y.
            long slope = (y4 - y3 << 10) / (x4 - x3);
            long crossX = x1;
            long crossY = (slope * (crossX - x3) >> 10) + y3;
            return Math.min(x1, x2) <= crossX && crossX <= Math.max(x1, x2) && Math.min(y1, y2) <= crossY && crossY <= Math.max(y1, y2)
                    && Math.min(x3, x4) <= crossX && crossX <= Math.max(x3, x4) && Math.min(y3, y4) <= crossY
                    && crossY <= Math.max(y3, y4);
        }
        if (Math.abs(x4 - x3) < 1024) {
            long slope = (y2 - y1 << 10) / (x2 - x1);
            long crossX = x3;
            long crossY = (slope * (crossX - x1) >> 10) + y1;
            return Math.min(x1, x2) <= crossX && crossX <= Math.max(x1, x2) && Math.min(y1, y2) <= crossY && crossY <= Math.max(y1, y2)
                    && Math.min(x3, x4) <= crossX && crossX <= Math.max(x3, x4) && Math.min(y3, y4) <= crossY
                    && crossY <= Math.max(y3, y4);
        }
        long slope = (y2 - y1 << 10) / (x2 - x1);
        long otherSlope = (y4 - y3 << 10) / (x4 - x3);
        // Equal slopes make the denominator at 1221 zero, so parallel segments must be handled
        // before that division.
        if (slope == otherSlope) {
            // Parallel: only collinear segments can overlap.
            if (y3 - y1 == slope * (x3 - x1) >> 10) {
                int minX = Math.min(x1, x2);
                int minY = Math.min(y1, y2);
                int width = Math.max(x1, x2) - minX;
                int height = Math.max(y1, y2) - minY;
                int otherMinX = Math.min(x3, x4);
                int otherMinY = Math.min(y3, y4);
                return GameRenderer.rectsOverlap(minX, minY, width, height, otherMinX, otherMinY, Math.max(x3, x4) - otherMinX, Math.max(y3, y4) - otherMinY);
            }
            return false;
        }
        // Both lines are written as y = slope * x + c and set equal. offset is the difference of
        // their intercepts, and dividing it by the slope difference gives the crossing x, still
        // with 10 fractional bits.
        long offset = y3 - y1 + (slope * x1 >> 10) - (otherSlope * x3 >> 10);
        long crossX = (offset << 10) / (slope - otherSlope);
        long crossY = (slope * (crossX - x1) >> 10) + y1;
        // The crossing point of the two infinite lines only counts if it lies inside the bounding
        // boxes of both segments.
        return Math.min(x1, x2) <= crossX && crossX <= Math.max(x1, x2) && Math.min(y1, y2) <= crossY && crossY <= Math.max(y1, y2)
                && Math.min(x3, x4) <= crossX && crossX <= Math.max(x3, x4) && Math.min(y3, y4) <= crossY && crossY <= Math.max(y3, y4);
    }

    private static int hypot(long a, long b) {
        // Each square is shifted down by 10 bits before the sum, so a pair of fixed-point
        // components is squared without the result keeping 20 fractional bits. The longs keep the
        // squares from overflowing int.
        return (int) MathUtil.sqrt((a * a >> 10) + (b * b >> 10));
    }

    private void updateWheelOffsets() {
        // The hit box spans 15 units ahead of and 20 behind the car origin, and 10 to each side.
        // That makes it 35 by 20 before rotation.
        this.frontLeftX = rotateX(15, -10, this.heading, 0, 0);
        this.frontLeftY = rotateY(15, -10, this.heading, 0, 0);
        this.frontRightX = rotateX(15, 10, this.heading, 0, 0);
        this.frontRightY = rotateY(15, 10, this.heading, 0, 0);
        this.rearRightX = rotateX(-20, 10, this.heading, 0, 0);
        this.rearRightY = rotateY(-20, 10, this.heading, 0, 0);
        this.rearLeftX = rotateX(-20, -10, this.heading, 0, 0);
        this.rearLeftY = rotateY(-20, -10, this.heading, 0, 0);
    }

    private static int rotateX(int x, int y, int angle, int originX, int originY) {
        // This is a standard 2D rotation about the origin. The >> 10 assumes Trig values carry 10
        // fractional bits, which is the scale the rest of the class uses.
        int result = (x - originX) * Trig.cos(angle) - (y - originY) * Trig.sin(angle) >> 10;
        result += originX;
        return result;
    }

    private static int rotateY(int x, int y, int angle, int originX, int originY) {
        int result = (y - originY) * Trig.cos(angle) + (x - originX) * Trig.sin(angle) >> 10;
        result += originY;
        return result;
    }

    private void updateCorners() {
        // Project the corner offsets and add the car position in whole units.
        this.rearLeftWX = projectX(this.rearLeftX, this.rearLeftY, 0) + (this.posX >> 10);
        this.rearLeftWY = projectY(this.rearLeftX, this.rearLeftY, 0) + (this.posY >> 10);
        this.rearRightWX = projectX(this.rearRightX, this.rearRightY, 0) + (this.posX >> 10);
        this.rearRightWY = projectY(this.rearRightX, this.rearRightY, 0) + (this.posY >> 10);
        this.frontLeftWX = projectX(this.frontLeftX, this.frontLeftY, 0) + (this.posX >> 10);
        this.frontLeftWY = projectY(this.frontLeftX, this.frontLeftY, 0) + (this.posY >> 10);
        this.frontRightWX = projectX(this.frontRightX, this.frontRightY, 0) + (this.posX >> 10);
        this.frontRightWY = projectY(this.frontRightX, this.frontRightY, 0) + (this.posY >> 10);
    }

    /**
     * Local x and y are combined along the diagonals, x - y here and x + y in projectY, using one
     * fixed angle. Changing the angle changes every corner and every motion step together.
     */
    private static int projectX(int x, int y, int offset) {
        int result = (x - y) * Trig.cos(26) >> 10;
        result += offset;
        return result;
    }

    private static int projectY(int x, int y, int offset) {
        int result = (y + x) * Trig.sin(26) >> 10;
        result += offset;
        return result;
    }

    public final void render(Graphics graphics) {
        if (this.isAi) {
            this.renderSimple(graphics);
        } else {
            this.renderFull(graphics);
        }
    }

    private void renderSimple(Graphics graphics) {
        this.screenX = (this.posX >> 10) - GameRenderer.cameraX - GameRenderer.tileSize;
        this.screenY = (this.posY >> 10) - GameRenderer.cameraY - GameRenderer.tileSize;
        graphics.setClip(0, 0, 240, 320);
        int frame = 0;
        if (Game.gameState == 10 && Game.phase == 0 && !this.isAi) {
            frame = 80;
        } else if (Game.gameState == 10 && Game.phase == 1 && !this.isAi) {
            frame = 81;
            if (Game.phaseTime + 800L < Game.now) {
                GameRenderer.lqaResources[0].drawAnimation(graphics, 82, Game.phaseTime + 800L - Game.now, this.screenX, this.screenY, false, 0);
            }
        } else if (this.state == 3) {
            frame = 76;
        } else if (this.spinState > 0) {
            if (this.heading > 40 && this.heading < 120) {
                frame = 2;
            } else if (this.heading < 40 || this.heading > 300) {
                frame = 83;
            }
        } else if (this.boosting) {
            // While respawning, the car is hidden when blinkFrame is 0..5 and drawn for 6..9 of
            // each 10-frame cycle.
            if (this.respawning && (!this.respawning || this.blinkFrame <= 5)) {
                frame = -1;
            } else {
                // heading / 15 picks one of 24 frames per full turn. Each surface set starts at
                // its own base frame.
                frame = 28 + this.heading / 15;
            }
        } else if (this.slowing) {
            if (this.respawning && (!this.respawning || this.blinkFrame <= 5)) {
                frame = -1;
            } else {
                frame = 52 + this.heading / 15;
            }
        } else if (this.respawning && (!this.respawning || this.blinkFrame <= 5)) {
            frame = -1;
        } else {
            frame = 4 + (this.heading / 15);
        }

        if (frame == 2 || frame == 83) {
            GameRenderer.lqaResources[6].drawAnimation(graphics, frame, Game.now - this.lastTime, this.screenX, this.screenY, false, 0);
        } else if (frame != -1) {
            GameRenderer.lqaResources[6].drawAnimation(graphics, frame, Game.now, this.screenX, this.screenY, true, 0);
        }

        this.blinkFrame = (this.blinkFrame + 1) % 10;
    }

    /**
     * A ring index one record before 0 wraps to the last 4-int record.
     */
    private static int wrapIndex(int index, int[] buffer) {
        return index == -4 ? buffer.length - 4 : index;
    }

    private void drawTrail(Graphics graphics, int start, int end) {
        int leftX = this.trailX[start] - (GameRenderer.cameraX + GameRenderer.tileSize);
        int leftY = this.trailX[start + 1] - (GameRenderer.cameraY + GameRenderer.tileSize);
        int rightX = this.trailX[start + 2] - (GameRenderer.cameraX + GameRenderer.tileSize);
        int rightY = this.trailX[start + 3] - (GameRenderer.cameraY + GameRenderer.tileSize);

		graphics.setColor(0);

        int next;
        // Trail buffers hold 20 records of four ints, the left and right points. Walking wraps at
        // 80, and records with x <= 0 are skipped without breaking the line.
        for (int index = (start + 4) % 80; index != end; index = next % 80) {
            if (this.trailX[index] > 0) {
                int nextLeftX = this.trailX[index] - (GameRenderer.cameraX + GameRenderer.tileSize);
                int nextLeftY = this.trailX[index + 1] - (GameRenderer.cameraY + GameRenderer.tileSize);
                int nextRightX = this.trailX[index + 2] - (GameRenderer.cameraX + GameRenderer.tileSize);
                int nextRightY = this.trailX[index + 3] - (GameRenderer.cameraY + GameRenderer.tileSize);
                graphics.drawLine(leftX, leftY, nextLeftX, nextLeftY);
                graphics.drawLine(rightX, rightY, nextRightX, nextRightY);
                leftX = nextLeftX;
                leftY = nextLeftY;
                rightX = nextRightX;
                rightY = nextRightY;
            }

            next = index + 4;
        }

    }

    private void drawSkids(Graphics graphics) {
        // A trail with a middle mark is drawn as two runs so that no line joins the two parts.
        if (this.trailMidA == -1) {
            if (this.trailStartA != this.trailEndA) {
                this.drawTrail(graphics, wrapIndex(this.trailStartA, this.trailX), wrapIndex(this.trailEndA - 4, this.trailX));
            }
        } else {
			if (this.trailMidA != this.trailStartA) {
				this.drawTrail(graphics, wrapIndex(this.trailStartA, this.trailX), wrapIndex(this.trailMidA - 4, this.trailX));
			}
			if (this.trailEndA != this.trailMidA) {
				this.drawTrail(graphics, wrapIndex(this.trailMidA, this.trailX), wrapIndex(this.trailEndA - 4, this.trailX));
			}
        }

        if (this.trailMidB == -1) {
            if (this.trailEndB != this.trailStartB) {
                this.drawTrail(graphics, wrapIndex(this.trailStartB, this.trailY), wrapIndex(this.trailEndB - 4, this.trailX));
            }
        } else {
			if (this.trailMidB != this.trailStartB) {
				this.drawTrail(graphics, wrapIndex(this.trailStartB, this.trailY), wrapIndex(this.trailMidB - 4, this.trailX));
			}
			if (this.trailEndB != this.trailMidB) {
				this.drawTrail(graphics, wrapIndex(this.trailMidB, this.trailY), wrapIndex(this.trailEndB - 4, this.trailX));
			}
        }

    }

    private void renderFull(Graphics graphics) {
        this.screenX = (this.posX >> 10) - GameRenderer.cameraX - GameRenderer.tileSize;
        this.screenY = (this.posY >> 10) - GameRenderer.cameraY - GameRenderer.tileSize;
        graphics.setClip(0, 0, 240, 320);
        this.drawSkids(graphics);
        if (!this.respawning || this.respawning && this.blinkFrame > 5) {
            GameRenderer.lqaResources[3].drawAnimation(graphics, this.heading / 15, Game.now, this.screenX, this.screenY, true, 0);
        }

        int frame = 0;
        graphics.setColor(255);

        long startTime;
        int i;
        for (i = 0; i < 15; ++i) {
            startTime = this.skidTimes[i];
            // Impact puffs (kind 9) are drawn under the car sprite and surface puffs (kind 3) over
            // it. Each lasts 450 time units.
            if (startTime != -1L && this.skidKind[i] == 9 && Game.now <= startTime + 450L) {
                frame = this.skidKind[i];
                GameRenderer.lqaResources[9].drawAnimation(graphics, frame, Game.now - startTime, this.skidPos[i * 2] - (GameRenderer.cameraX + GameRenderer.tileSize), this.skidPos[i * 2 + 1] - (GameRenderer.cameraY + GameRenderer.tileSize), false, 0);
            }
        }

        frame = 0;
        if (Game.gameState == 10 && Game.phase == 0) {
            frame = 80;
        } else if (Game.gameState == 10 && Game.phase == 1) {
            frame = 81;
            if (Game.phaseTime + 800L < Game.now) {
                GameRenderer.lqaResources[0].drawAnimation(graphics, 82, Game.phaseTime + 800L - Game.now, this.screenX, this.screenY, false, 0);
            }
        } else if (this.state == 3) {
            frame = 76;
        } else if (this.spinState > 0) {
            if (this.heading > 40 && this.heading < 120) {
                frame = 2;
            } else if (this.heading < 40 || this.heading > 300) {
                frame = 83;
            }
        } else if (this.boosting) {
            if (this.respawning && (!this.respawning || this.blinkFrame <= 5)) {
                frame = -1;
            } else {
                frame = 28 + this.heading / 15;
            }
        } else if (this.slowing) {
            if (this.respawning && (!this.respawning || this.blinkFrame <= 5)) {
                frame = -1;
            } else {
                frame = 52 + this.heading / 15;
            }
        } else if (this.respawning && (!this.respawning || this.blinkFrame <= 5)) {
            frame = -1;
        } else {
            frame = 4 + (this.heading / 15);
        }

        if (frame == 2 || frame == 83) {
            GameRenderer.lqaResources[0].drawAnimation(graphics, frame, Game.now - this.lastTime, this.screenX, this.screenY, false, 0);
        } else if (frame == 81) {
            GameRenderer.lqaResources[0].drawAnimation(graphics, frame, Game.now - Game.phaseTime, this.screenX, this.screenY, false, 0);
        } else if (frame != -1) {
            GameRenderer.lqaResources[0].drawAnimation(graphics, frame, Game.now, this.screenX, this.screenY, true, 0);
        }

        for (i = 0; i < 15; ++i) {
            startTime = this.skidTimes[i];
            if (startTime != -1L && this.skidKind[i] == 3 && Game.now <= startTime + 450L) {
                frame = this.skidKind[i];
                GameRenderer.lqaResources[9].drawAnimation(graphics, frame, Game.now - startTime, this.skidPos[i * 2] - (GameRenderer.cameraX + GameRenderer.tileSize), this.skidPos[i * 2 + 1] - (GameRenderer.cameraY + GameRenderer.tileSize), false, 0);
            }
        }

        if (this.skidVisible) {
            if (Game.now < this.skidTime + 650L) {
                if (this.heading < 270 && this.heading >= 90) {
                    GameRenderer.lqaResources[9].drawAnimation(graphics, 7, Game.now - this.skidTime, this.screenX, this.screenY, false, 0);
                } else {
                    GameRenderer.lqaResources[9].drawAnimation(graphics, 6, Game.now - this.skidTime, this.screenX, this.screenY, false, 0);
                }
            } else {
                this.skidVisible = false;
            }
        }

        this.blinkFrame = (this.blinkFrame + 1) % 10;
        // While the cooldown is active, the score of the checkpoint just passed is shown, which is
        // the one before checkpointIdx.
        if (this.cooldown > 0) {
            if (Game.difficulty == 0) {
                this.lastScore = Game.checkpointTimes[Game.circuit][(this.checkpointIdx - 4) / 4];
            } else {
                this.lastScore = Game.checkpointTimesHard[Game.circuit][(this.checkpointIdx - 4) / 4];
            }
		}

        if (this.warnTimer > 0) {
            --this.warnTimer;
        }

        int index;
        int tileX;
        int tileY;
        if (Game.cheatToggle) {
            GameRenderer.resetClip(graphics);
            graphics.setColor(255);
            graphics.drawLine(this.rearLeftWX - GameRenderer.cameraX - GameRenderer.tileSize, this.rearLeftWY - GameRenderer.cameraY - GameRenderer.tileSize, this.rearRightWX - GameRenderer.cameraX - GameRenderer.tileSize, this.rearRightWY - GameRenderer.cameraY - GameRenderer.tileSize);
            graphics.setColor(255);
            graphics.drawLine(this.rearRightWX - GameRenderer.cameraX - GameRenderer.tileSize, this.rearRightWY - GameRenderer.cameraY - GameRenderer.tileSize, this.frontRightWX - GameRenderer.cameraX - GameRenderer.tileSize, this.frontRightWY - GameRenderer.cameraY - GameRenderer.tileSize);
            graphics.setColor(255);
            graphics.drawLine(this.frontRightWX - GameRenderer.cameraX - GameRenderer.tileSize, this.frontRightWY - GameRenderer.cameraY - GameRenderer.tileSize, this.frontLeftWX - GameRenderer.cameraX - GameRenderer.tileSize, this.frontLeftWY - GameRenderer.cameraY - GameRenderer.tileSize);
            graphics.setColor(255);
            graphics.drawLine(this.rearLeftWX - GameRenderer.cameraX - GameRenderer.tileSize, this.rearLeftWY - GameRenderer.cameraY - GameRenderer.tileSize, this.frontLeftWX - GameRenderer.cameraX - GameRenderer.tileSize, this.frontLeftWY - GameRenderer.cameraY - GameRenderer.tileSize);
        }

        if (Game.cheatToggle) {
			for (index = GameRenderer.scanStart; index > GameRenderer.scanEnd; index -= GameRenderer.recordStride) {
                tileX = GameRenderer.objectList[index + GameRenderer.xIndexOffset];
                tileY = GameRenderer.objectList[index + GameRenderer.yIndexOffset];
                if (GameRenderer.objectList[index] != -1) {
                    int width = GameRenderer.spriteWidth(GameRenderer.objectList[index]);
                    int height = GameRenderer.spriteExtent(GameRenderer.objectList[index]);
                    graphics.fillRect(tileX - GameRenderer.cameraX - GameRenderer.tileSize, tileY - GameRenderer.cameraY - GameRenderer.tileSize, width, height);
                }
            }
        }
    }
}
