/*
 * Simulates one car on the track in 10-bit fixed point and draws it. The public steering and gear
 * methods set flags that updateMovement turns into heading, grip, slide and speed. update then
 * projects the resulting step onto screen axes, moves the car, rebuilds its four hit-box corners
 * and, for a non-ghost car, scrolls the shared camera. Each normal frame first scans the
 * renderer's object list and the nearby track segment edges with those corners; corner hits are
 * handled by handleCollision in the next update, which starts a skid, heavy skid, crash or spin
 * that updateHitMotion plays out until stateTimer passes. Checkpoint and trigger lines use the
 * same segment test and feed timing, race position, tutorial steps and achievements held in Game.
 * Camera, object lists and timers are static fields of GameRenderer and Game, and a ghost car
 * skips sounds, vibration, effect buffers and camera scrolling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// A car on the track, driven either by the player or replayed as the ghost.
public final class Racer {
    /**
     * Top speed for each manual gear, in the same fixed-point units as speed; gear 0 is neutral,
     * with a target of 0.
     */
    public static final int[] MANUAL_GEAR_SPEEDS  = {0, 4096, 6144, 8192, 10240, 12288};
    /**
     * Top speed for each gear of the three-step tables, used whenever gearbox is not 1.
     */
    public static final int[] AUTO_GEAR_SPEEDS  = {0, 6144, 11264};
    /**
     * Speed change per frame for each manual gear. Entry 0 is 0, so neutral never adds speed.
     */
    public static final int[] MANUAL_GEAR_ACCEL  = {0, 128, 96, 64, 32, 16};
    public static final int[] AUTO_GEAR_ACCEL  = {0, 96, 24};
    /**
     * Selects the speed tables in updateMovement: 1 uses the six-entry MANUAL tables and any other
     * value the three-entry AUTO tables. setGearbox keeps gearCount in step with it.
     */
    public int gearbox;
    /**
     * Current gear, used directly as an index into the gear tables. Neutral (0) adds no
     * acceleration and shrinks the camera lead. A gear of -1 gives a fixed cruise speed and flips
     * the step sign in update, but no method here sets it.
     */
    public int gear;
    /**
     * Number of selectable gears; shiftUp keeps gear below it.
     */
    public int gearCount;
    /**
     * Game.now when the current spin or crash began. The spin animations are timed from it, and
     * updateHitMotion ends a spin 1800 ms later.
     */
    public long spinStartTime;
    /**
     * Cleared by the first shiftUp, so effect 0 plays at most once per Racer.
     */
    public boolean engineSoundPending = true;
    /**
     * Degrees added to or taken from heading in each steering frame. With 15, a heading that
     * starts on a multiple of 15 stays on one, which screenAngle and the heading / 15 sprite
     * frames depend on. screenAngle returns 0 for any other heading.
     */
    public int steerRate = 15;
    /**
     * Position in world units shifted left by 10 bits. posX >> 10 gives the whole units used for
     * corners, camera and drawing.
     */
    public int posX;
    public int posY;
    /**
     * Facing in degrees, kept in 0..359 by the wrap in each turning step.
     */
    public int heading;
    /**
     * Length of the per-frame step in fixed point. The gear tables set it each frame, skids,
     * respawn and reset zero it, and each steering frame costs 128.
     */
    public int speed;
    public int steerFrames;
    /**
     * Direction of travel after the grip and slide blend. updateMovement divides it by its length
     * before applying speed.
     */
    public int velX;
    public int velY;
    /**
     * Unprojected step for this frame: the travel direction times speed, shifted down 10 bits.
     * update projects it onto screen axes before moving the car, and a skid stores its negation in
     * pendingDx.
     */
    public int dx;
    public int dy;
    /**
     * Heading vector from Trig. updateMovement recomputes it each time and applyCollisionDamping
     * halves it when a track edge was hit.
     */
    public int cosH;
    public int sinH;
    /**
     * Direction of the previous step divided by its length, or the raw zero step when the car was
     * still. It supplies the slide part of the blend.
     */
    public int prevDirX;
    public int prevDirY;
    /**
     * Weights of the heading vector (grip) and the previous direction (slide) in the velocity
     * blend, where 1024 is full weight. Steering drops grip to 112 or 0 and raises slide, and
     * updateMovement moves both back toward the terrain limits.
     */
    public int grip;
    public int slide;
    /**
     * Per-frame amounts by which grip rises and slide falls after a steering input.
     */
    public int gripRecovery;
    public int slideDecay;
    /**
     * Set by steerLeft and steerRight and cleared by stopSteering, a tutorial trigger or reset.
     * They turn the car each frame in updateMovement, pick the steering sprite sets and decide
     * between spin and crash.
     */
    public boolean steeringLeft;
    public boolean steeringRight;
    /**
     * 0 when the car is not spinning; 1 and 2 are the two spin directions that startSpinOrCrash
     * picks from the heading. While it is set, update runs updateHitMotion instead of driving, and
     * snapToTrack uses the value to pick the side offset of the respawn point.
     */
    public byte spinState;
    /**
     * True for 15 race ticks after respawn. During that time update only calls finishRespawn,
     * which holds the car still, and the sprite blinks.
     */
    public boolean respawning;
    /**
     * Set when no corner lies on any track segment. respawnTimer then gives 20 ticks before update
     * respawns the car.
     */
    public boolean stuck;
    public boolean isGhost;
    /**
     * True while grip is still climbing toward its terrain limit. With steering in a forward gear,
     * it adds front puffs each frame.
     */
    public boolean skidding;
    /**
     * Hit state: 4 is normal driving, 0 a light skid, 2 a heavy skid and 3 a crash. In
     * updateHitMotion, states 1 and 2 turn the car 25 degrees per frame in opposite directions.
     * Any state other than 4 makes update run updateHitMotion.
     */
    public int state;
    /**
     * Race tick at which the hit state ends. Until raceTime passes it, update also skips the
     * heading re-aim of the step, so the replayed skid motion is not turned back toward the
     * heading.
     */
    public int stateTimer;
    /**
     * Last track segment record found under a corner, and the heading at that moment. snapToTrack
     * uses them as the respawn place and direction.
     */
    public int segIndex;
    public int segHeading;
    /**
     * Race tick deadline with two uses: the 20-tick stuck delay and the 15-tick respawn blink.
     */
    public int respawnTimer;
    /**
     * Counts 0..9, once per drawn frame. While respawning, values 0..5 hide the car, so it blinks
     * on a 10-frame cycle.
     */
    public int blinkFrame;
    /**
     * Corners that the last scan found inside a solid object. If any is set, the next update calls
     * handleCollision instead of driving.
     */
    private boolean hitRearRight = false;
    private boolean hitFrontLeft = false;
    private boolean hitRearLeft = false;
    private boolean hitFrontRight = false;
    /**
     * Results of the last checkpoint line, trigger line and track edge tests. hitObstacle is set
     * when a corner edge crosses an edge of a segment under the car, and it halves the heading
     * vector in updateMovement.
     */
    private boolean hitCheckpoint = false;
    private boolean hitTriggerLine = false;
    private boolean hitObstacle = false;
    /**
     * Id and list index of the last record the object scan visited. The scan stops on the first
     * record that holds a corner, so when a corner flag is set these name that object.
     */
    private short hitObjectId;
    private int hitObjectIndex;
    /**
     * An effect drawn over the car for 650 ms after it touches object 12 on surface 0 or 2. While
     * one is showing, another cannot start.
     */
    private boolean tileEffectVisible = false;
    private long tileEffectTime;
    public boolean finished = false;
    /**
     * Offset into checkpointLines of the next line to cross, advancing by 4 per checkpoint.
     */
    private short checkpointIdx = 4;
    /**
     * While positive, a crossed checkpoint line is ignored and renderFull refreshes lastTimeBonus.
     * Each checkpoint sets it to 35.
     */
    public short cooldown;
    /**
     * Start of the last trigger line record that was hit, in steps of 5. The next search begins
     * one record after it.
     */
    public int triggerLineIndex = 0;
    /**
     * Set to 15 when a trigger line is hit, and lowered by one in each renderFull call.
     */
    public short warnTimer;
    /**
     * Hit-box corner offsets from the car centre, rotated by heading but not yet projected.
     * updateCornerOffsets recomputes them.
     */
    private int rearLeftX;
    private int rearLeftY;
    private int rearRightX;
    private int rearRightY;
    private int frontLeftX;
    private int frontLeftY;
    private int frontRightX;
    private int frontRightY;
    /**
     * Corner positions in whole world units, after projection and adding the car position. All
     * object, track, checkpoint and trigger tests use these.
     */
    public int rearLeftWX;
    public int rearLeftWY;
    public int rearRightWX;
    public int rearRightWY;
    public int frontLeftWX;
    public int frontLeftWY;
    public int frontRightWX;
    public int frontRightWY;
    /**
     * Top-left drawing position of the car sprite: the whole-unit position minus the camera and
     * one tile.
     */
    private int screenX;
    private int screenY;
    /**
     * Motion replayed during a hit state: the negated step for skids, the unchanged step for a
     * crash.
     */
    private int pendingDx;
    private int pendingDy;
    /**
     * Next slot to write in the 15-entry puff ring and in the 10-entry drop ring; both wrap to 0.
     */
    private int puffIdx;
    private int dropIdx = 0;
    /**
     * Offsets into the 80-entry trail buffers, in steps of 4. drawSkids draws each trail from
     * start to end, or as two pieces split at the mid offset when that is not -1.
     */
    private int trailStartA;
    private int trailEndA;
    private int trailStartB;
    private int trailEndB;
    private int trailMidA = -1;
    private int trailMidB = -1;
    /**
     * A value of 2 makes steerLeft drop grip to 0 and selects the lowest grip ceiling in
     * updateMovement.
     */
    public byte tyreWear;
    public int tyreType;
    public int tyreWearTime;
    /**
     * Sign applied to dx and dy before projection. It is -1 in forward gears and 1 in gear -1, and
     * neutral leaves it unchanged, so a coasting car keeps its sign.
     */
    public int direction;
    /**
     * Requests the side-offset respawn point in snapToTrack. It is set when startSpinOrCrash
     * crashes, when a tutorial line of kind 73 is hit, and when a corner of a spinning car finds
     * track.
     */
    public boolean needsReset;
    /**
     * Projected step that was added to the position this frame.
     */
    public int deltaX;
    public int deltaY;
    /**
     * Camera lead vector and its length, carried from one updateCamera call to the next.
     */
    public long leadX;
    public long leadY;
    public int leadDistance;
    /**
     * Time bonus of the last checkpoint, refreshed by renderFull while cooldown is positive.
     */
    public int lastTimeBonus;
    /**
     * Effect buffers, left null for a ghost: puff kinds, positions (two per puff) and start times;
     * dropped object indices, travel angles and expiry times; and trail coordinates.
     */
    private int[] puffKind;
    private int[] puffPos;
    private long[] puffTimes;
    private int[] dropObject;
    private int[] dropAngle;
    private long[] dropTime;
    private int[] trailX;
    private int[] trailY;

    // Only the player's car keeps buffers for effects, dropped objects and trails.
    public Racer(int x, int y, int heading, GameRenderer track, boolean ghost) {
        // Arguments are whole world units, shifted here into fixed point. snapCamera moves the
        // shared camera for a ghost too, so building a ghost after the player car also moves the
        // view.
        this.posX = x << 10;
        this.posY = y << 10;
        snapCamera(this.posX, this.posY);
        this.heading = heading;
        // The car starts in neutral on the manual gearbox, in normal state, with full grip and no
        // slide, so it stays put until shiftUp.
        this.gearbox = 1;
        this.gear = 0;
        this.gearCount = 6;
        this.finished = false;
        this.state = 4;
        this.gripRecovery = 12;
        this.slideDecay = 12;
        this.grip = 1024;
        this.slide = 0;
        this.isGhost = ghost;
        if (!ghost) {
            this.puffPos = new int[30];
            this.puffTimes = new long[15];
            this.puffKind = new int[15];
            this.dropAngle = new int[10];
            this.dropObject = new int[10];
            this.dropTime = new long[10];
            this.trailX = new int[80];
            this.trailY = new int[80];

            // -1 marks an unused puff time or an empty drop slot; renderFull and update skip those
            // entries.
            for (int i = 0; i < 15; ++i) {
                this.puffTimes[i] = -1L;
                this.puffKind[i] = 0;
            }

            for (int i = 0; i < 10; ++i) {
                this.dropObject[i] = -1;
                this.dropTime[i] = -1L;
            }

            this.puffIdx = 0;
        }

        // Corner offsets of the car's hit box, then their positions in the world.
        this.updateCornerOffsets();
        this.updateCorners();
    }

    /**
     * Puts the car back at a start point as the constructor does, and also clears motion, camera
     * lead, checkpoint and trigger progress, and spin and hit state. New effect buffers are
     * allocated, so earlier puffs and drops are no longer tracked.
     */
    public final void reset(int x, int y, int heading, GameRenderer track, boolean ghost) {
        this.posX = x << 10;
        this.posY = y << 10;
        snapCamera(this.posX, this.posY);
        this.speed = 0;
        this.dx = 0;
        this.dy = 0;
        this.leadX = 0L;
        this.leadY = 0L;
        this.checkpointIdx = 4;
        this.triggerLineIndex = 0;
        this.cooldown = 0;
        this.respawning = false;
        this.stuck = false;
        this.pendingDx = 0;
        this.pendingDy = 0;
        this.spinState = 0;
        this.dropIdx = 0;
        this.puffIdx = 0;
        this.steeringLeft = false;
        this.steeringRight = false;
        this.grip = 1024;
        this.slide = 0;
        this.heading = heading;
        this.gearbox = 1;
        this.gear = 0;
        this.gearCount = 6;
        this.finished = false;
        this.state = 4;
        this.stateTimer = 0;
        this.gripRecovery = 12;
        this.slideDecay = 12;
        this.isGhost = ghost;

        if (!ghost) {
            this.puffPos = new int[30];
            this.puffTimes = new long[15];
            this.puffKind = new int[15];
            this.dropAngle = new int[10];
            this.dropObject = new int[10];
            this.dropTime = new long[10];
            this.trailX = new int[80];
            this.trailY = new int[80];

            for (int i = 0; i < 15; ++i) {
                this.puffTimes[i] = -1L;
                this.puffKind[i] = 0;
            }

            for (int i = 0; i < 10; ++i) {
                this.dropObject[i] = -1;
                this.dropTime[i] = -1L;
            }

            this.puffIdx = 0;
        }

        this.updateCornerOffsets();
        this.updateCorners();
    }

    /**
     * Places the car at the centre of the piece of segment segIndex, the last segment found under
     * a corner, and gives it segHeading.
     */
    private void snapToTrack() {
        short segmentType = GameRenderer.segmentTable[this.segIndex];
        this.posX = (GameRenderer.segmentTable[this.segIndex + GameRenderer.xIndexOffset] + GameRenderer.pieceWidths[segmentType] / 2) << 10;
        this.posY = (GameRenderer.segmentTable[this.segIndex + GameRenderer.yIndexOffset] + GameRenderer.pieceHeights[segmentType] / 2) << 10;
        this.heading = this.segHeading;
        // After spin 1 or a needsReset, the car lands 90 units toward +x and 80 toward -y of the
        // centre; 92160 and 81920 are those amounts shifted 10 bits. After spin 2 it lands 90
        // toward -x and 80 toward -y. Both flags are then cleared.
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

    private static void snapCamera(int fixedX, int fixedY) {
        int x = fixedX >> 10;
        int y = fixedY >> 10;
        // The camera snaps to the tile grid one tile before the car and leaves a margin of 120 in
        // x and 160 in y, rounded down to whole tiles. With tileSize 32 and x 300: 288 - 32 - 96
        // = 160.
        GameRenderer.cameraX = (short)(x - x % GameRenderer.tileSize - GameRenderer.tileSize - (120 - 120 % GameRenderer.tileSize));
        GameRenderer.cameraY = (short)(y - y % GameRenderer.tileSize - GameRenderer.tileSize - (160 - 160 % GameRenderer.tileSize));
        // cameraX is a multiple of tileSize here for non-negative positions, so the division gives
        // the first tile exactly and the scroll remainders start at 0.
        GameRenderer.tileStartX = (short)(GameRenderer.cameraX / GameRenderer.tileSize);
        GameRenderer.tileStartY = (short)(GameRenderer.cameraY / GameRenderer.tileSize);
        GameRenderer.scrollRemainderX = 0;
        GameRenderer.scrollRemainderY = 0;
    }

    /**
     * Gearbox 1 (manual) picks the six-step MANUAL tables in updateMovement and any other gearbox
     * the three-step AUTO tables, so gearCount has to match the gearbox to keep gear a valid index.
     */
    public final void setGearbox(int gearbox) {
        this.gearbox = gearbox;
        if (gearbox == 0) {
            this.gearCount = 3;
        } else {
            this.gearCount = 6;
        }
    }

    public final void shiftUp() {
        if (this.engineSoundPending) {
            this.engineSoundPending = false;
            if (!this.isGhost) {
                SoundPlayer.playEffect(0, 1);
            }
        }
        // The gear never goes above gearCount - 1. That is 5 at gearCount 6, the last
        // index of MANUAL_GEAR_SPEEDS and MANUAL_GEAR_ACCEL, and 2 at gearCount 3, the last index of
        // AUTO_GEAR_SPEEDS and AUTO_GEAR_ACCEL. The table lengths and gearCount have to change together.
        if (this.gear < this.gearCount - 1) {
            ++this.gear;
        }
    }

    public final void shiftDown() {
        // The gear stops at 0, so this method never produces the -1 that update and
        // updateMovement check for.
        if (this.gear > 0) {
            --this.gear;
        }
    }

    /**
     * Starts a slide to the right. On surface 3 the car keeps only its old direction (grip 0,
     * slide 1024). Example on surface 0 with the default rates: slide falls 12 a frame and stays
     * above 300 for 43 frames, and grip climbs from 112 to 700 in 49 frames, so skidding lasts
     * that long if steering is not applied again.
     */
    public final void steerRight() {
        if (Game.surface == 3) {
            this.grip = 0;
            this.slide = 1024;
        } else {
            this.grip = 112;
            this.slide = 812;
        }
        this.steeringRight = true;
    }

    /**
     * Same slide as steerRight, except that worn tyres (tyreWear 2) also force the full slide.
     */
    public final void steerLeft() {
        if (this.tyreWear == 2 || Game.surface == 3) {
            this.grip = 0;
            this.slide = 1024;
        } else {
            this.grip = 112;
            this.slide = 812;
        }
        this.steeringLeft = true;
    }

    /**
     * Only clears the flags. Grip and slide keep recovering in updateMovement at their own rates.
     */
    public final void stopSteering() {
        this.steeringLeft = false;
        this.steeringRight = false;
    }

    /**
     * When the car is not steering, a heading between 40 and 120 starts the spin in one
     * direction and a heading above 300 or below 40 starts it in the other. Any other case becomes
     * a crash with a reset.
     */
    private void startSpinOrCrash() {
        // Example with no steering: heading 90 gives spin 1 and heading 330 gives spin 2. Heading
        // 200, a heading of exactly 40, or any steering input gives a crash.
        if (!this.steeringLeft && !this.steeringRight && this.heading < 120 && this.heading > 40) {
            this.spinState = 1;
            this.spinStartTime = Game.now;
        } else if (!this.steeringLeft && !this.steeringRight && (this.heading > 300 || this.heading < 40)) {
            this.spinState = 2;
            this.spinStartTime = Game.now;
        } else {
            this.needsReset = true;
            this.startCrash();
        }
    }

    /**
     * Runs one frame. Hit flags come from the previous frame's scan, so a collision is handled one
     * frame after it is found, and the car still moves in the frame it was found.
     */
    public final void update() {
        if (this.respawning) {
            this.finishRespawn();
        } else if (!this.hitRearRight && !this.hitFrontLeft && !this.hitFrontRight && !this.hitRearLeft) {
            // In normal driving the scan runs before updateMovement, so a track edge touched after
            // the previous move already damps this frame's heading.
            if (this.state == 4 && this.spinState == 0) {
                // A car off the track respawns once raceTime passes the 20-tick deadline set by
                // the scan.
                if (this.stuck && this.respawnTimer < Game.raceTime) {
                    this.stuck = false;
                    this.respawn();
                }
                if (this.isGhost) {
                    this.scanGhostCollisions();
                } else {
                    this.scanPlayerCollisions();
                }
                this.updateMovement();
            } else {
                this.updateHitMotion();
            }
        } else {
            this.handleCollision();
        }
        // A gear of 0 keeps the last direction. A gear of -1 flips the projected step to
        // the opposite sign.
        if (this.gear != 0) {
            if (this.gear == -1) {
                this.direction = 1;
            } else {
                this.direction = -1;
            }
        }
        // projectX and projectY map dx and dy onto screen axes, and the y step is doubled.
        this.deltaX = projectX(this.direction * this.dx, this.direction * this.dy, 0);
        this.deltaY = projectY(this.direction * this.dx, this.direction * this.dy, 0) * 2;
        // Above a grip of 250, and outside a collision timer, the step is re-aimed along
        // the angle from screenAngle(heading) and keeps its projected length.
        if (this.grip > 250 && this.stateTimer < Game.raceTime) {
            int length = hypot(this.deltaX, this.deltaY);
            int angle = screenAngle(this.heading);
            this.deltaX = length * Trig.cos(angle) >> 10;
            this.deltaX *= this.direction;
            this.deltaY = length * Trig.sin(angle) >> 10;
            this.deltaY *= this.direction;
        }

        this.posX += this.deltaX;
        this.posY += this.deltaY;

        // Corners follow the new heading and position before the next scan reads them.
        this.updateCornerOffsets();
        this.updateCorners();
        if (this.skidding && (this.steeringLeft || this.steeringRight) && this.gear > 0) {
            addPuff(3, (this.frontRightWX + this.frontLeftWX >> 1) + Game.nextRandom(15), (this.frontRightWY + this.frontLeftWY >> 1) + Game.nextRandom(15), Game.now);
        }

        // Each dropped object slides along its angle by (speed >> 10) times the angle's cosine and
        // sine, shifted 10 bits, so it moves faster when the car is faster; at speed 8192 the
        // factor speed >> 10 is 8. When its 400 ms are over, its id becomes -1.
        if (!this.isGhost) {
            for (int i = 0; i < 10; ++i) {
                if (this.dropObject[i] != -1) {
                    int objectIndex = this.dropObject[i];
                    if (this.dropTime[i] <= Game.now) {
                        GameRenderer.objectList[objectIndex] = -1;
                    } else {
                        GameRenderer.objectList[objectIndex + GameRenderer.xIndexOffset] = (short)(GameRenderer.objectList[objectIndex + GameRenderer.xIndexOffset] + ((this.speed >> 10) * Trig.cos(this.dropAngle[i]) >> 10));
                        GameRenderer.objectList[objectIndex + GameRenderer.yIndexOffset] = (short)(GameRenderer.objectList[objectIndex + GameRenderer.yIndexOffset] + ((this.speed >> 10) * Trig.sin(this.dropAngle[i]) >> 10));
                    }
                }
            }
        }
        if (!this.isGhost) {
            this.updateCamera();
        }
    }

    /**
     * Maps a heading in 15-degree steps to the angle that update uses to re-aim the step, for
     * example 45 to 90 and 315 to 0. A heading that is not a multiple of 15 matches no case and
     * gives 0.
     */
    private static int screenAngle(int angle) {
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

    /**
     * Runs the same object and track tests as scanPlayerCollisions over the ghost's own object
     * range, but without checkpoint or trigger lines.
     */
    private void scanGhostCollisions() {
        this.hitRearRight = false;
        this.hitRearLeft = false;
        this.hitFrontLeft = false;
        this.hitFrontRight = false;

        // The object list is walked downward by recordStride. Each record holds an id, then x and
        // y at the renderer's offsets. The walk stops at the first record that any corner falls
        // into, so hitObjectId and hitObjectIndex describe that object.
        for (int index = GameRenderer.ghostScanStart; index > GameRenderer.ghostScanEnd && !this.hitRearRight && !this.hitRearLeft && !this.hitFrontLeft && !this.hitFrontRight; index -= GameRenderer.recordStride) {
            this.hitObjectId = GameRenderer.objectList[index];
            this.hitObjectIndex = index;
            if (isSolid(this.hitObjectId)) {
                short tileX = GameRenderer.objectList[index + GameRenderer.xIndexOffset];
                short tileY = GameRenderer.objectList[index + GameRenderer.yIndexOffset];
                // Only objects whose y lies between objectClipSize above the camera and
                // bufferHeight below it are tested.
                if (tileY > GameRenderer.cameraY - GameRenderer.objectClipSize && tileY < GameRenderer.cameraY + GameRenderer.bufferHeight) {
                    int width = GameRenderer.spriteWidth(GameRenderer.objectList[index]);
                    int height = GameRenderer.spriteExtent(GameRenderer.objectList[index]);
                    // All four corners are tested against the same record, so one object can set
                    // several flags; handleCollision uses them to tell rear, front and two-corner
                    // hits apart.
                    this.hitRearLeft = pointInRect(this.rearLeftWX, this.rearLeftWY, tileX, tileY, width, height);
                    this.hitFrontLeft = pointInRect(this.frontLeftWX, this.frontLeftWY, tileX, tileY, width, height);
                    this.hitRearRight = pointInRect(this.rearRightWX, this.rearRightWY, tileX, tileY, width, height);
                    this.hitFrontRight = pointInRect(this.frontRightWX, this.frontRightWY, tileX, tileY, width, height);
                }
            }
        }

        // For each corner's segment, the levelLinks, levelTriggers and levelRegions of its type
        // are read as polylines of x,y pairs relative to the segment, and each pair of consecutive
        // points forms one edge. Testing stops at the first edge that crosses a car edge, and
        // missing counts the corners that have no segment.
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

        // When all four corners are off the track, the 20-tick deadline is set only once, so later
        // frames keep the first deadline. A single corner back on a segment cancels it.
        if (missing == segments.length && !this.stuck) {
            this.respawnTimer = Game.raceTime + 20;
            this.stuck = true;
        } else if (missing < segments.length) {
            this.stuck = false;
        }
    }

    /**
     * Tests the player's corners against solid objects in the renderer's scan range, then against
     * the next checkpoint line, the trigger lines and the track edges under the car. It sets the
     * hit flags, hitObstacle and the stuck state that update uses.
     */
    private void scanPlayerCollisions() {
        this.hitRearRight = false;
        this.hitRearLeft = false;
        this.hitFrontLeft = false;
        this.hitFrontRight = false;

        for (int index = GameRenderer.scanStart; index > GameRenderer.scanEnd && !this.hitRearRight && !this.hitRearLeft && !this.hitFrontLeft && !this.hitFrontRight; index -= GameRenderer.recordStride) {
            this.hitObjectId = GameRenderer.objectList[index];
            this.hitObjectIndex = index;
            if (isSolid(this.hitObjectId)) {
                short tileX = GameRenderer.objectList[index + GameRenderer.xIndexOffset];
                short tileY = GameRenderer.objectList[index + GameRenderer.yIndexOffset];
                if (tileY > GameRenderer.cameraY - GameRenderer.objectClipSize && tileY < GameRenderer.cameraY + GameRenderer.bufferHeight) {
                    int width = GameRenderer.spriteWidth(GameRenderer.objectList[index]);
                    int height = GameRenderer.spriteExtent(GameRenderer.objectList[index]);
                    this.hitRearLeft = pointInRect(this.rearLeftWX, this.rearLeftWY, tileX, tileY, width, height);
                    this.hitFrontLeft = pointInRect(this.frontLeftWX, this.frontLeftWY, tileX, tileY, width, height);
                    this.hitRearRight = pointInRect(this.rearRightWX, this.rearRightWY, tileX, tileY, width, height);
                    this.hitFrontRight = pointInRect(this.frontRightWX, this.frontRightWY, tileX, tileY, width, height);
                }
            }
        }

        // Checkpoint lines are stored in checkpointLines as four coordinates each. checkpointIdx starts
        // at 4, so checkpointIdx / 4 is the checkpoint number, and the last line, at
        // checkpointLinesLength - 4, finishes the race.
        this.hitCheckpoint = this.checkSegmentSides(GameRenderer.checkpointLines[this.checkpointIdx], GameRenderer.checkpointLines[this.checkpointIdx + 1], GameRenderer.checkpointLines[this.checkpointIdx + 2], GameRenderer.checkpointLines[this.checkpointIdx + 3]);
        // A crossing counts only when cooldown is not positive, so the same line cannot register
        // again while cooldown is set.
        if (this.hitCheckpoint && this.cooldown <= 0) {
            if (this.checkpointIdx == GameRenderer.checkpointLinesLength - 4) {
                this.finished = true;
                Game.computePosition(Game.raceTime, this.checkpointIdx / 4);
            } else {
                if (!this.isGhost) {
                    SoundPlayer.playEffect(5, 1);
                }
                // The bonus for checkpoint number checkpointIdx / 4 comes from the easy or the
                // hard table. Example: checkpointIdx 8 adds entry 2 of the circuit's row.
                if (Game.difficulty == 0) {
                    Game.timeLeft += Game.checkpointTimes[Game.circuit][this.checkpointIdx / 4];
                } else {
                    Game.timeLeft += Game.checkpointTimesHard[Game.circuit][this.checkpointIdx / 4];
                }
                Game.computePosition(Game.raceTime, this.checkpointIdx / 4);
                if (Game.racePosition == 1) {
                    ++Game.checkpointsLedTotal;
                    ++Game.checkpointsLed;
                    if (Game.checkpointsLed > 1) {
                        Game.achievements[22] = true;
                    }
                    // The every-checkpoint achievement here compares with the time bonus table
                    // length. The same check in updateHitMotion compares with
                    // checkpointLinesLength / 4 - 2.
                    if (Game.checkpointsLed == Game.checkpointTimes[Game.circuit].length - 1) {
                        Game.achievements[23] = true;
                    }
                }
                // Only non-final lines advance checkpointIdx and arm the cooldown; the final line
                // leaves checkpointIdx in place and sets finished.
                this.checkpointIdx += 4;
                this.cooldown = 35;
            }
        }

        // triggerLines records are five values: a kind, then the two endpoints. The search resumes
        // after the last line that was hit, so each line is found at most once in a forward sweep.
        if (this.triggerLineIndex <= GameRenderer.triggerLines.length - 5) {
            // With triggerLineIndex 0 the search starts at record 5; after a hit at 15 it starts
            // at 20.
            int lineIndex = this.triggerLineIndex + 5;
            this.hitTriggerLine = false;
            for (; lineIndex < GameRenderer.triggerLines.length - 5 && !this.hitTriggerLine; lineIndex += 5) {
                this.hitTriggerLine = this.checkSegmentSides(GameRenderer.triggerLines[lineIndex + 1], GameRenderer.triggerLines[lineIndex + 2], GameRenderer.triggerLines[lineIndex + 3], GameRenderer.triggerLines[lineIndex + 4]);
                if (this.hitTriggerLine) {
                    this.triggerLineIndex = lineIndex;
                }
            }
        }

        if (this.hitTriggerLine) {
            if (Game.gameMode == 2) {
                // In the tutorial, kind 72 shows the next tutorial text and clears the steering
                // flags. Kind 73 crashes the car. Any other line, and every line outside the
                // tutorial, only starts a 15-frame warning.
                if (GameRenderer.triggerLines[this.triggerLineIndex] == 72) {
                    // The text at 151 + tutorialStep is shown before tutorialStep advances, so
                    // each kind-72 line shows the following message.
                    GameRenderer.titleText = Game.texts[52];
                    GameRenderer.messageText = Game.texts[151 + Game.tutorialStep];
                    Game.changeState((byte)12, false);
                    ++Game.tutorialStep;
                    this.steeringLeft = false;
                    this.steeringRight = false;
                } else if (GameRenderer.triggerLines[this.triggerLineIndex] == 73) {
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
     * The ids that count are 0..45 except 6, 21..27 and -1, which marks an empty slot.
     */
    public static boolean isSolid(int tile) {
        return tile != -1 && tile != 6 && tile != 26 && (tile < 21 || tile > 27) && tile < 46;
    }

    /**
     * Inclusive on all four edges, so a corner lying exactly on rectX + width still counts.
     */
    private static boolean pointInRect(int px, int py, int rectX, int rectY, int width, int height) {
        return px >= rectX && py >= rectY && px <= rectX + width && py <= rectY + height;
    }

    /**
     * Skid puffs go into a ring of 15 entries, with two coordinates each in puffPos. The ghost keeps
     * no buffers, so its puffs are dropped.
     */
    private void addPuff(int kind, int x, int y, long time) {
        if (!this.isGhost) {
            this.puffKind[this.puffIdx] = kind;
            this.puffPos[this.puffIdx * 2] = x;
            this.puffPos[this.puffIdx * 2 + 1] = y;
            this.puffTimes[this.puffIdx] = time;
            ++this.puffIdx;
            if (this.puffIdx >= 15) {
                this.puffIdx = 0;
            }
        }
    }

    // Does this segment hit our car?
    private boolean checkSegmentHit(int x1, int y1, int x2, int y2) {
        boolean hit = false;
        // Tests the rear edge, the left side, the right side and the front edge in turn.
        if (segmentsIntersect(this.rearLeftWX << 10, this.rearLeftWY << 10, this.rearRightWX << 10, this.rearRightWY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10)) {
            hit = true;
            this.addPuff(9, (this.rearLeftWX + this.rearRightWX) / 2, (this.rearLeftWY + this.rearRightWY) / 2, Game.now);
        } else if (segmentsIntersect(this.rearLeftWX << 10, this.rearLeftWY << 10, this.frontLeftWX << 10, this.frontLeftWY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10)) {
            hit = true;
            this.addPuff(9, this.frontLeftWX, this.frontLeftWY, Game.now);
        } else if (segmentsIntersect(this.rearRightWX << 10, this.rearRightWY << 10, this.frontRightWX << 10, this.frontRightWY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10)) {
            hit = true;
            this.addPuff(9, this.frontRightWX, this.frontRightWY, Game.now);
        } else if (segmentsIntersect(this.frontLeftWX << 10, this.frontLeftWY << 10, this.frontRightWX << 10, this.frontRightWY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10)) {
            hit = true;
            this.addPuff(9, (this.frontLeftWX + this.frontRightWX) / 2, (this.frontLeftWY + this.frontRightWY) / 2, Game.now);
        }

        return hit;
    }

    /**
     * Only the two long sides are tested, so a line counts as crossed when it cuts the car's left
     * or right side. Each crossing also adds a kind-9 puff at the front corner of that side.
     */
    private boolean checkSegmentSides(int x1, int y1, int x2, int y2) {
        boolean hit = false;
        if (segmentsIntersect(this.rearLeftWX << 10, this.rearLeftWY << 10, this.frontLeftWX << 10, this.frontLeftWY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10)) {
            hit = true;
            this.addPuff(9, this.frontLeftWX, this.frontLeftWY, Game.now);
        } else if (segmentsIntersect(this.rearRightWX << 10, this.rearRightWY << 10, this.frontRightWX << 10, this.frontRightWY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10)) {
            hit = true;
            this.addPuff(9, this.frontRightWX, this.frontRightWY, Game.now);
        }

        return hit;
    }

    /**
     * Finds the segment under each corner in the order rear-left, rear-right, front-right,
     * front-left, with -1 for none. The last corner with a segment sets segIndex, and finding
     * track while spinning sets needsReset, so the respawn point is offset.
     */
    private int[] findTrackIndices() {
        int[] indices = new int[4];
        indices[0] = findTrackSegment(this.rearLeftWX, this.rearLeftWY);
        indices[1] = findTrackSegment(this.rearRightWX, this.rearRightWY);
        indices[2] = findTrackSegment(this.frontRightWX, this.frontRightWY);
        indices[3] = findTrackSegment(this.frontLeftWX, this.frontLeftWY);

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
        this.hitRearRight = false;
        this.hitRearLeft = false;
        this.hitFrontLeft = false;
        this.hitFrontRight = false;
    }

    /**
     * A light skid bounces the car straight back for 7 ticks. A heavy one halves the reversed
     * motion and turns the car for 14. A crash (speed above 8000) keeps the original motion for
     * 20 ticks and then respawns the car.
     */
    private void startSkid() {
        ++Game.obstacleHits;
        // The stored step is reversed so the car bounces back; updateHitMotion copies it into dx
        // and dy each frame until stateTimer passes.
        this.pendingDx = -this.dx;
        this.pendingDy = -this.dy;
        this.speed = 0;
        this.state = 0;
        this.stateTimer = Game.raceTime + 7;
    }

    private void startHeavySkid() {
        ++Game.obstacleHits;
        ++Game.bumpCount;
        this.pendingDx = -this.dx;
        this.pendingDy = -this.dy;
        this.speed = 0;
        this.state = 2;
        this.stateTimer = Game.raceTime + 14;
    }

    /**
     * speed is kept, so the car carries on along its dx and dy while state 3 lasts; respawn then
     * zeroes speed and gear.
     */
    private void startCrash() {
        ++Game.crashCount;
        this.pendingDx = this.dx;
        this.pendingDy = this.dy;
        this.state = 3;
        this.spinStartTime = Game.now;
        this.stateTimer = Game.raceTime + 20;
    }

    /**
     * Turns the hit found by the last scan into a response. The object id is checked first, so
     * objects 12..20, 44 and 45 never cause a skid even when corners are set; only other solid
     * objects reach the corner cases.
     */
    private void handleCollision() {
        // Tiles 15..20 send the car into a spin or a crash depending on the steering flags and
        // heading. Tile 12 behaves differently for each road surface.
        if (this.hitObjectId >= 15 && this.hitObjectId <= 20) {
            this.startSpinOrCrash();
        } else if (this.hitObjectId == 12 && Game.surface == 3) {
            this.hitObstacle = true;
        } else if (this.hitObjectId == 12 && (Game.surface == 0 || Game.surface == 2)) {
            if (!this.isGhost && !this.tileEffectVisible) {
                this.tileEffectVisible = true;
                this.tileEffectTime = Game.now;
            }
        } else if (this.hitObjectId == 12 || this.hitObjectId == 13 || this.hitObjectId == 14) {
            if (!this.isGhost) {
                this.addPuff(3, (this.rearRightWX + this.rearLeftWX >> 1) + Game.nextRandom(15), (this.rearRightWY + this.rearLeftWY >> 1) + Game.nextRandom(15), Game.now);
            }
        } else if (this.hitObjectId == 45) {
            if (!this.isGhost) {
                GameRenderer.objectList[this.hitObjectIndex] = 53;
                this.dropObject[this.dropIdx] = this.hitObjectIndex;
                this.dropAngle[this.dropIdx] = this.heading - 135 + Game.nextRandom(40);
                this.dropTime[this.dropIdx] = Game.now + 400L;
                ++this.dropIdx;
                if (this.dropIdx >= 10) {
                    this.dropIdx = 0;
                }
                Game.vibrate(200);
            }
        } else if (this.hitObjectId == 44) {
            if (!this.isGhost) {
                GameRenderer.objectList[this.hitObjectIndex] = 52;
                this.dropObject[this.dropIdx] = this.hitObjectIndex;
                this.dropAngle[this.dropIdx] = this.heading - 135 + Game.nextRandom(40);
                this.dropTime[this.dropIdx] = Game.now + 400L;
                ++this.dropIdx;
                if (this.dropIdx >= 10) {
                    this.dropIdx = 0;
                }
                Game.vibrate(200);
            }
        } else if (this.hitRearRight && this.hitRearLeft) {
            if (this.gear >= 0) {
                if (this.speed > 8000) {
                    this.startCrash();
                } else if (this.speed > 4000) {
                    this.startHeavySkid();
                } else {
                    this.startSkid();
                }
            }
        } else if (this.hitRearRight) {
            if (this.speed > 8000) {
                this.startCrash();
            } else if (this.speed > 4000) {
                this.startHeavySkid();
            } else {
                this.startSkid();
            }
        } else if (this.hitRearLeft) {
            if (this.speed > 8000) {
                this.startCrash();
            } else if (this.speed > 4000) {
                this.startHeavySkid();
            } else {
                this.startSkid();
            }
        } else if (this.hitFrontLeft && this.hitFrontRight) {
            if (this.speed > 4000) {
                this.startHeavySkid();
            } else {
                this.startSkid();
            }
        } else if (this.hitFrontLeft) {
            if (this.speed > 4000) {
                this.startHeavySkid();
            } else {
                this.startSkid();
            }
        } else if (this.hitFrontRight) {
            if (this.speed > 4000) {
                this.startHeavySkid();
            } else {
                this.startSkid();
            }
        }

        // Feedback follows the resulting state: a 200 ms vibration and effect 3 for a light skid,
        // 500 ms and effect 3 for states 1 and 2, and 1000 ms and effect 2 for a crash. State 4
        // gets none.
        if (this.state == 0) {
            if (!this.isGhost) {
                Game.vibrate(200);
            }

            if (!this.isGhost) {
                SoundPlayer.playEffect(3, 1);
            }
        } else if (this.state != 1 && this.state != 2) {
            if (this.state == 3) {
                if (!this.isGhost) {
                    Game.vibrate(1000);
                }

                if (!this.isGhost) {
                    SoundPlayer.playEffect(2, 1);
                }
            }
        } else {
            if (!this.isGhost) {
                Game.vibrate(500);
            }

            if (!this.isGhost) {
                SoundPlayer.playEffect(3, 1);
            }
        }

        // Clearing the flags lets the next update return to scanning, or go to updateHitMotion if
        // a hit state was started.
        this.clearCollisionFlags();
    }

    /**
     * velX and velY are divided by their length afterwards, so halving the heading vector changes
     * only the direction, turning it toward prevDir, and not the speed.
     */
    private void applyCollisionDamping() {
        if (this.hitObstacle) {
            this.cosH /= 2;
            this.sinH /= 2;
        }
    }

    /**
     * Puts the car back on the last segment found under a corner, stopped and in neutral, and
     * starts the 15-tick respawn period in which update only calls finishRespawn. For a non-ghost
     * car the camera is re-snapped and the tile buffer and object range are rebuilt, because the
     * car may have moved any distance.
     */
    public final void respawn() {
        this.respawning = true;
        this.state = 4;
        this.respawnTimer = Game.raceTime + 15;
        this.speed = 0;
        this.gear = 0;
        this.snapToTrack();
        this.updateCorners();
        if (!this.isGhost) {
            snapCamera(this.posX, this.posY);
            GameRenderer.renderBufferFull();
            GameRenderer.computeObjectRange();
        }
    }

    /**
     * Runs in place of driving while a hit state or spin lasts. The checkpoint test is repeated
     * here, so a line crossed while skidding or crashing still counts.
     */
    private void updateHitMotion() {
        this.hitCheckpoint = this.checkSegmentSides(GameRenderer.checkpointLines[this.checkpointIdx], GameRenderer.checkpointLines[this.checkpointIdx + 1], GameRenderer.checkpointLines[this.checkpointIdx + 2], GameRenderer.checkpointLines[this.checkpointIdx + 3]);
        if (this.hitCheckpoint && this.cooldown <= 0) {
            if (this.checkpointIdx == GameRenderer.checkpointLinesLength - 4) {
                this.finished = true;
                Game.computePosition(Game.raceTime, this.checkpointIdx / 4);
            } else {
                if (!this.isGhost) {
                    SoundPlayer.playEffect(5, 1);
                }
                if (Game.difficulty == 0) {
                    Game.timeLeft += Game.checkpointTimes[Game.circuit][this.checkpointIdx / 4];
                } else {
                    Game.timeLeft += Game.checkpointTimesHard[Game.circuit][this.checkpointIdx / 4];
                }
                Game.computePosition(Game.raceTime, this.checkpointIdx / 4);
                if (Game.racePosition == 1) {
                    ++Game.checkpointsLedTotal;
                    ++Game.checkpointsLed;
                    if (Game.checkpointsLed > 1) {
                        Game.achievements[22] = true;
                    }
                    if (Game.checkpointsLed == GameRenderer.checkpointLinesLength / 4 - 2) {
                        Game.achievements[23] = true;
                    }
                }
                this.checkpointIdx += 4;
                this.cooldown = 35;
            }
        }
        // A light skid replays the reversed step unchanged. Turning examples: in state 1, heading
        // 10 minus 25 is -15, wrapped to 345; in state 2, heading 350 plus 25 becomes 15 through
        // the modulo.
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
            this.addPuff(3, this.frontRightWX + Game.nextRandom(10), this.frontRightWY + Game.nextRandom(10), Game.now);
        } else if (this.state == 2) {
            this.dx = this.pendingDx / 2;
            this.dy = this.pendingDy / 2;
            this.heading = (this.heading + 25) % 360;
            this.addPuff(3, this.frontLeftWX + Game.nextRandom(10), this.frontLeftWY + Game.nextRandom(10), Game.now);
        } else if (this.state == 3) {
            this.addPuff(3, this.rearLeftWX + Game.nextRandom(10), this.rearLeftWY + Game.nextRandom(10), Game.now);
        } else if (this.spinState > 0 && this.spinStartTime + 1800L <= Game.now) {
            this.spinState = 0;
        }
        // Once stateTimer has passed, state returns to 4. A crash first respawns the car and, for
        // a non-ghost car, changes the game state to 10, whose recovery frames render draws.
        if (this.stateTimer < Game.raceTime) {
            if (this.state == 3) {
                this.respawn();
                if (!this.isGhost) {
                    Game.changeState((byte)10, false);
                }
            }
            this.state = 4;
        }
    }

    /**
     * Called each frame while respawning. Zeroing dx and dy makes update add a zero step, so the
     * car waits at the respawn point while the camera keeps following a non-ghost car.
     */
    public final void finishRespawn() {
        if (!this.isGhost) {
            this.updateCamera();
        }
        if (this.respawning && this.respawnTimer < Game.raceTime) {
            this.respawning = false;
        }
        this.dx = 0;
        this.dy = 0;
    }

    /**
     * Computes this frame's dx and dy from steering, grip, terrain and gear, in a fixed order:
     * heading is turned first, then the blend direction is found, then speed is adjusted, and only
     * then the step is built.
     */
    private void updateMovement() {
        // While steeringLeft is set the car turns by steerRate per frame and loses 128 speed per
        // frame. While steeringRight is set it turns the other way. The turn wraps to keep
        // heading in 0..359.
        if (this.steeringLeft && this.speed > 0) {
            this.heading -= this.steerRate;
            if (this.heading < 0) {
                this.heading = 360 + this.heading;
            }
            this.speed -= 128;
            if (this.speed < 0) {
                this.speed = 0;
            }
            ++this.steerFrames;
            // The sound starts only on the fifth frame of sliding, so a brief touch stays silent.
            // steerFrames is cleared as soon as the car stops steering.
            if (this.steerFrames == 5 && !this.isGhost) {
                SoundPlayer.playEffect(4, 1);
            }
        } else if (this.steeringRight && this.speed > 0) {
            this.heading = (this.heading + this.steerRate) % 360;
            this.speed -= 128;
            if (this.speed < 0) {
                this.speed = 0;
            }
            ++this.steerFrames;
            if (this.steerFrames == 5 && !this.isGhost) {
                SoundPlayer.playEffect(4, 1);
            }
        } else {
            this.steerFrames = 0;
        }

        this.cosH = Trig.cos(this.heading);
        this.sinH = Trig.sin(this.heading);
        // prevDir is the old step divided by its length. A zero step stays zero, so a car at rest
        // has no slide direction.
        int moveLength = hypot(this.dx, this.dy);
        if (moveLength > 0) {
            this.prevDirX = (this.dx << 10) / moveLength;
            this.prevDirY = (this.dy << 10) / moveLength;
        } else {
            this.prevDirX = this.dx;
            this.prevDirY = this.dy;
        }
        this.applyCollisionDamping();
        // The new direction blends the heading vector, weighted by grip, with the previous
        // travel direction, weighted by slide. At 1024 and 0 the car goes exactly where it
        // points. The steering methods move the weight toward the old direction, which makes the
        // car slide.
        this.velX = this.grip * this.cosH + this.slide * this.prevDirX >> 10;
        this.velY = this.grip * this.sinH + this.slide * this.prevDirY >> 10;

        // These are the slide floor and grip ceiling for the terrain, and worn tyres override the
        // surface. Example on surface 0: after a steer, slide settles at or just under 300 and
        // grip at 700, so the heading carries most of the weight but some of the old direction
        // remains.
        int minMix;
        int maxTarget;
        if (this.tyreWear == 2) {
            minMix = 612;
            maxTarget = 412;
        } else if (Game.surface == 3) {
            minMix = 512;
            maxTarget = 512;
        } else if (Game.surface != 2 && Game.surface != 1) {
            minMix = 300;
            maxTarget = 700;
        } else {
            minMix = 400;
            maxTarget = 600;
        }

        // After a steering change, slide falls by slideDecay and grip rises by gripRecovery
        // each frame until they reach the limits for the current terrain. The car gradually
        // regains grip.
        if (this.slide > minMix) {
            this.slide -= this.slideDecay;
        }

        // skidding marks frames in which grip is still below its ceiling, and effect 4 stops once
        // grip reaches it. Grip never falls in this method, so a car that has not steered keeps
        // grip 1024.
        if (this.grip < maxTarget) {
            this.grip += this.gripRecovery;
            this.skidding = true;
        } else {
            this.skidding = false;
            if (!this.isGhost) {
                SoundPlayer.stopEffect(4);
            }
        }

        // Only the direction of the blend is kept. The length of the motion comes from speed at
        // the end of updateMovement.
        int velLength = hypot(this.velX, this.velY);
        if (velLength > 0) {
            this.velX = (this.velX << 10) / velLength;
            this.velY = (this.velY << 10) / velLength;
        } else {
            this.velX = velLength;
            this.velY = velLength;
        }

        // At a gear of -1 the speed settles around 4096 in steps of 96.
        if (this.gear == -1) {
            if (this.speed > 4096) {
                this.speed -= AUTO_GEAR_ACCEL[1];
            } else {
                this.speed += AUTO_GEAR_ACCEL[1];
            }
        } else if (this.gearbox == 1) {
            // Throttle 0 has a step of 0 and an increase of 0, so a car that has stopped stays at
            // rest. A moving car still slows toward 0 by MANUAL_GEAR_ACCEL[1].
            if (this.speed > MANUAL_GEAR_SPEEDS[this.gear]) {
                if (this.gear < 5) {
                    this.speed -= MANUAL_GEAR_ACCEL[this.gear + 1];
                } else {
                    this.speed -= MANUAL_GEAR_ACCEL[5];
                }
            } else {
                // Example in manual gear 1 starting at 4000: adding 128 gives 4128, which is above
                // 4096, so 96 is taken off to give 4032, then 128 is added again. Speed hovers
                // around the target rather than settling on it.
                this.speed += MANUAL_GEAR_ACCEL[this.gear];
            }
        } else if (this.speed > AUTO_GEAR_SPEEDS[this.gear]) {
            if (this.gear < 2) {
                this.speed -= AUTO_GEAR_ACCEL[this.gear + 1];
            } else {
                this.speed -= AUTO_GEAR_ACCEL[2];
            }
        } else {
            this.speed += AUTO_GEAR_ACCEL[this.gear];
        }

        this.dx = this.velX * this.speed >> 10;
        this.dy = this.velY * this.speed >> 10;
    }

    /**
     * Finds the track segment record that covers a whole-unit point; callers treat -1 as off the
     * track. With mapOrientation 1 it searches along x, otherwise along y, starting from
     * Game.findFirstIndex on that axis. The walk back moves start to the earliest record that
     * still covers the coordinate, and Game.findObject searches from there.
     */
    private static int findTrackSegment(int worldX, int worldY) {
        int start;
        // Walk back to the first segment that still covers the coordinate.
        if (GameRenderer.mapOrientation == 1) {
            int found = Game.findFirstIndex(GameRenderer.segmentTable, GameRenderer.xIndexOffset, GameRenderer.recordStride, worldX);

            int index;
            for (index = found - GameRenderer.recordStride; index > 0 && GameRenderer.segmentTable[index + GameRenderer.xIndexOffset] <= worldX && GameRenderer.pieceWidths[GameRenderer.segmentTable[index]] + GameRenderer.segmentTable[index + GameRenderer.xIndexOffset] >= worldX; index -= GameRenderer.recordStride) {
            }

            start = index + GameRenderer.recordStride;
        } else {
            int found = Game.findFirstIndex(GameRenderer.segmentTable, GameRenderer.yIndexOffset, GameRenderer.recordStride, worldY);

            int index;
            for (index = found - GameRenderer.recordStride; index > 0 && GameRenderer.segmentTable[index + GameRenderer.yIndexOffset] <= worldY && GameRenderer.pieceWidths[GameRenderer.segmentTable[index]] + GameRenderer.segmentTable[index + GameRenderer.yIndexOffset] >= worldY; index -= GameRenderer.recordStride) {
            }

            start = index + GameRenderer.recordStride;
        }

        return Game.findObject(GameRenderer.segmentTable, start, worldX, worldY);
    }

    /**
     * Moves the camera toward a point ahead of the car and shifts the tile buffer by whole tiles
     * as the camera moves.
     */
    private void updateCamera() {
        short oldCameraX = GameRenderer.cameraX;
        short oldCameraY = GameRenderer.cameraY;
        // leadX and leadY were scaled down by leadDistance in the previous call. This shift scales them back up before
        // they are normalised again.
        this.leadX <<= 10;
        this.leadY <<= 10;
        int length = hypot(this.leadX, this.leadY);
        if (length > 0) {
            this.leadX = (this.leadX << 10) / length;
            this.leadY = (this.leadY << 10) / length;
        }

        // The lead direction keeps 916/1024 of its old value and takes 108/1024 of the direction
        // heading - 135, and is then divided by its length again, so it swings toward that
        // direction over several frames.
        this.leadX = (916L * this.leadX + 108 * Trig.cos(this.heading - 135)) >> 10;
        this.leadY = (916L * this.leadY + 108 * Trig.sin(this.heading - 135)) >> 10;

        length = hypot(this.leadX, this.leadY);
        if (length > 0) {
            this.leadX = (this.leadX << 10) / length;
            this.leadY = (this.leadY << 10) / length;
        }

        // The lead distance grows by 1000 per frame while in gear and shrinks by 2000 in
        // neutral (gear 0). It is clamped to 0..80000, so the camera catches up twice as fast as
        // it runs ahead.
        if (this.gear == 0) {
            this.leadDistance -= 2000;
            if (this.leadDistance < 0) {
                this.leadDistance = 0;
            }
        } else {
            // Example: from 0, 80 frames in gear reach the 80000 cap, and 40 frames in neutral
            // bring it back to 0.
            this.leadDistance += 1000;
            if (this.leadDistance > 80000) {
                this.leadDistance = 80000;
            }
        }

        this.leadX = this.leadX * this.leadDistance >> 10;
        this.leadY = this.leadY * this.leadDistance >> 10;
        int lookX = (int)(this.posX + this.leadX >> 10);
        int lookY = (int)(this.posY + this.leadY >> 10);
        // The camera is placed relative to the car position plus the lead. It has the same tile
        // margins as snapCamera and an extra 20 in x, but it is not snapped to the grid.
        GameRenderer.cameraX = (short)(lookX - 20 - GameRenderer.tileSize - (120 - 120 % GameRenderer.tileSize));
        GameRenderer.cameraY = (short)(lookY - GameRenderer.tileSize - (160 - 160 % GameRenderer.tileSize));
        // scrollRemainderX and scrollRemainderY collect how far the camera moved since the tile buffer was last
        // shifted.
        GameRenderer.scrollRemainderX += GameRenderer.cameraX - oldCameraX;
        GameRenderer.scrollRemainderY += GameRenderer.cameraY - oldCameraY;
        // At the top or left map edge the camera is clamped to 0 and that axis's scroll state is
        // reset.
        if (GameRenderer.cameraY < 0) {
            GameRenderer.cameraY = 0;
            GameRenderer.tileStartY = 0;
            GameRenderer.scrollRemainderY = 0;
        }

        if (GameRenderer.cameraX < 0) {
            GameRenderer.cameraX = 0;
            GameRenderer.tileStartX = 0;
            GameRenderer.scrollRemainderX = 0;
        }

        // At most one tile per axis is scrolled per call, so a move of more than a tile leaves a
        // remainder that later calls use up.
        if (GameRenderer.scrollRemainderY < 0) {
            GameRenderer.scrollBufferUp();
            GameRenderer.scrollRemainderY = (short)(GameRenderer.scrollRemainderY + GameRenderer.tileSize);
        } else if (GameRenderer.scrollRemainderY >= GameRenderer.tileSize) {
            GameRenderer.scrollBufferDown();
            GameRenderer.scrollRemainderY = (short)(GameRenderer.scrollRemainderY - GameRenderer.tileSize);
        }

        if (GameRenderer.scrollRemainderX < 0) {
            GameRenderer.scrollBufferLeft();
            GameRenderer.scrollRemainderX = (short)(GameRenderer.scrollRemainderX + GameRenderer.tileSize);
        } else if (GameRenderer.scrollRemainderX >= GameRenderer.tileSize) {
            GameRenderer.scrollBufferRight();
            GameRenderer.scrollRemainderX = (short)(GameRenderer.scrollRemainderX - GameRenderer.tileSize);
        }
    }

    // Fixed-point (10 bit) test whether segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4).
    private static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // A difference under 1024, one whole unit, counts as a vertical segment, which avoids
        // dividing by a tiny run. Two vertical segments meet only when their x values are within a
        // unit of each other and their bounding boxes overlap.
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
        // Only one segment is vertical here, so the other's run is at least 1024 and the division
        // cannot be by zero. The crossing is at the vertical segment's x and must lie inside both
        // bounding boxes.
        if (Math.abs(x2 - x1) < 1024) {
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
        // Equal slopes make the denominator slope - otherSlope zero, so parallel segments must be handled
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
        // Example: (0,0)-(10240,10240) against (0,10240)-(10240,0) gives slopes 1024 and -1024 and
        // offset 10240. Then crossX is (10240 << 10) / 2048 = 5120 and crossY is 5120, which lies
        // inside both boxes, so the segments cross.
        long offset = y3 - y1 + (slope * x1 >> 10) - (otherSlope * x3 >> 10);
        long crossX = (offset << 10) / (slope - otherSlope);
        long crossY = (slope * (crossX - x1) >> 10) + y1;
        return Math.min(x1, x2) <= crossX && crossX <= Math.max(x1, x2) && Math.min(y1, y2) <= crossY && crossY <= Math.max(y1, y2)
                && Math.min(x3, x4) <= crossX && crossX <= Math.max(x3, x4) && Math.min(y3, y4) <= crossY && crossY <= Math.max(y3, y4);
    }

    /**
     * Length of (a, b): each square is shifted down 10 bits before MathUtil.sqrt, and the long
     * parameters let the squares of large int values fit.
     */
    private static int hypot(long a, long b) {
        return (int) MathUtil.sqrt((a * a >> 10) + (b * b >> 10));
    }

    /**
     * The hit box is 35 units long and 20 wide: the front corners are 15 ahead of the centre, the
     * rear corners 20 behind, and each is 10 to one side. All are rotated by heading about the
     * centre.
     */
    private void updateCornerOffsets() {
        this.frontLeftX = rotateX(15, -10, this.heading, 0, 0);
        this.frontLeftY = rotateY(15, -10, this.heading, 0, 0);
        this.frontRightX = rotateX(15, 10, this.heading, 0, 0);
        this.frontRightY = rotateY(15, 10, this.heading, 0, 0);
        this.rearRightX = rotateX(-20, 10, this.heading, 0, 0);
        this.rearRightY = rotateY(-20, 10, this.heading, 0, 0);
        this.rearLeftX = rotateX(-20, -10, this.heading, 0, 0);
        this.rearLeftY = rotateY(-20, -10, this.heading, 0, 0);
    }

    /**
     * Rotates (x, y) about (originX, originY) by angle using Trig values, with the product shifted
     * down 10 bits; rotateY gives the matching y.
     */
    private static int rotateX(int x, int y, int angle, int originX, int originY) {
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
     * Projects a ground vector onto screen x as (x - y) times Trig.cos(26), shifted 10 bits;
     * projectY uses (x + y) and Trig.sin(26). Unit steps along +x and along +y therefore move the
     * same distance on screen x, but in opposite directions.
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

    /**
     * A ghost is drawn from resource 6 with no skids, puffs or overlays; any other car gets the
     * full set.
     */
    public final void render(Graphics graphics) {
        if (this.isGhost) {
            this.renderSimple(graphics);
        } else {
            this.renderFull(graphics);
        }
    }

    /**
     * Picks one sprite frame from game state, crash, spin, steering and heading, with the first
     * match winning, and draws it from resource 6. Example at heading 90: frame 10 when driving
     * straight, 34 when steering left and 58 when steering right. Frame -1 hides the car for the
     * blink.
     */
    private void renderSimple(Graphics graphics) {
        this.screenX = (this.posX >> 10) - GameRenderer.cameraX - GameRenderer.tileSize;
        this.screenY = (this.posY >> 10) - GameRenderer.cameraY - GameRenderer.tileSize;
        GameRenderer.resetClip(graphics);
        int frame = 0;
        if (Game.gameState == 10 && Game.recoveryPhase == 0 && !this.isGhost) {
            frame = 80;
        } else if (Game.gameState == 10 && Game.recoveryPhase == 1 && !this.isGhost) {
            frame = 81;
            if (Game.recoveryPhaseTime + 800L < Game.now) {
                GameRenderer.lqaResources[0].drawAnimation(graphics, 82, Game.recoveryPhaseTime + 800L - Game.now, this.screenX, this.screenY, false, 0);
            }
        } else if (this.state == 3) {
            frame = 76;
        } else if (this.spinState > 0) {
            if (this.heading > 40 && this.heading < 120) {
                frame = 2;
            } else if (this.heading < 40 || this.heading > 300) {
                frame = 83;
            }
        } else if (this.steeringLeft) {
            if (this.respawning && this.blinkFrame <= 5) {
                frame = -1;
            } else {
                // heading / 15 picks one of 24 frames per full turn. Each steering set starts at
                // its own base frame.
                frame = 28 + this.heading / 15;
            }
        } else if (this.steeringRight) {
            if (this.respawning && this.blinkFrame <= 5) {
                frame = -1;
            } else {
                frame = 52 + this.heading / 15;
            }
        } else if (this.respawning && this.blinkFrame <= 5) {
            frame = -1;
        } else {
            frame = 4 + (this.heading / 15);
        }

        // Spin frames are timed from spinStartTime, the others from Game.now.
        if (frame == 2 || frame == 83) {
            GameRenderer.lqaResources[6].drawAnimation(graphics, frame, Game.now - this.spinStartTime, this.screenX, this.screenY, false, 0);
        } else if (frame != -1) {
            GameRenderer.lqaResources[6].drawAnimation(graphics, frame, Game.now, this.screenX, this.screenY, true, 0);
        }

        this.blinkFrame = (this.blinkFrame + 1) % 10;
    }

    /**
     * Turns -4, which end - 4 gives when end is 0, into the last record of the buffer. Example:
     * with 80 entries, -4 becomes 76.
     */
    private static int wrapIndex(int index, int[] buffer) {
        return index == -4 ? buffer.length - 4 : index;
    }

    /**
     * Draws two lines from the record at start, four values per record, through each later record
     * up to but not including end, stepping by 4 modulo 80. Records whose first value is 0 or less
     * are skipped, and the line continues past them.
     */
    private void drawTrail(Graphics graphics, int start, int end) {
        int leftX = this.trailX[start] - (GameRenderer.cameraX + GameRenderer.tileSize);
        int leftY = this.trailX[start + 1] - (GameRenderer.cameraY + GameRenderer.tileSize);
        int rightX = this.trailX[start + 2] - (GameRenderer.cameraX + GameRenderer.tileSize);
        int rightY = this.trailX[start + 3] - (GameRenderer.cameraY + GameRenderer.tileSize);

		graphics.setColor(0);

        int next;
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

    /**
     * Draws trails A and B, each from its start to the record before its end, in two pieces when
     * its mid offset is set. A trail whose start equals its end draws nothing.
     */
    private void drawSkids(Graphics graphics) {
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

    /**
     * Draws in layers: skid trails, the heading sprite from resource 3, kind-9 puffs, the car
     * frame from resource 0 chosen as in renderSimple, kind-3 puffs, the object 12 effect, and
     * then the optional collision overlay. Each call also advances blinkFrame, lowers warnTimer
     * and refreshes the shown time bonus.
     */
    private void renderFull(Graphics graphics) {
        this.screenX = (this.posX >> 10) - GameRenderer.cameraX - GameRenderer.tileSize;
        this.screenY = (this.posY >> 10) - GameRenderer.cameraY - GameRenderer.tileSize;
        GameRenderer.resetClip(graphics);
        this.drawSkids(graphics);
        if (!this.respawning || this.blinkFrame > 5) {
            GameRenderer.lqaResources[3].drawAnimation(graphics, this.heading / 15, Game.now, this.screenX, this.screenY, true, 0);
        }

        int frame = 0;
        graphics.setColor(255);

        long startTime;
        int i;
        for (i = 0; i < 15; ++i) {
            startTime = this.puffTimes[i];
            // A puff is drawn for 450 ms from its start time. Older entries stay in the ring until
            // they are overwritten.
            if (startTime != -1L && this.puffKind[i] == 9 && Game.now <= startTime + 450L) {
                frame = this.puffKind[i];
                GameRenderer.lqaResources[9].drawAnimation(graphics, frame, Game.now - startTime, this.puffPos[i * 2] - (GameRenderer.cameraX + GameRenderer.tileSize), this.puffPos[i * 2 + 1] - (GameRenderer.cameraY + GameRenderer.tileSize), false, 0);
            }
        }

        frame = 0;
        if (Game.gameState == 10 && Game.recoveryPhase == 0) {
            frame = 80;
        } else if (Game.gameState == 10 && Game.recoveryPhase == 1) {
            frame = 81;
            if (Game.recoveryPhaseTime + 800L < Game.now) {
                GameRenderer.lqaResources[0].drawAnimation(graphics, 82, Game.recoveryPhaseTime + 800L - Game.now, this.screenX, this.screenY, false, 0);
            }
        } else if (this.state == 3) {
            frame = 76;
        } else if (this.spinState > 0) {
            if (this.heading > 40 && this.heading < 120) {
                frame = 2;
            } else if (this.heading < 40 || this.heading > 300) {
                frame = 83;
            }
        } else if (this.steeringLeft) {
            if (this.respawning && this.blinkFrame <= 5) {
                frame = -1;
            } else {
                frame = 28 + this.heading / 15;
            }
        } else if (this.steeringRight) {
            if (this.respawning && this.blinkFrame <= 5) {
                frame = -1;
            } else {
                frame = 52 + this.heading / 15;
            }
        } else if (this.respawning && this.blinkFrame <= 5) {
            frame = -1;
        } else {
            frame = 4 + (this.heading / 15);
        }

        if (frame == 2 || frame == 83) {
            GameRenderer.lqaResources[0].drawAnimation(graphics, frame, Game.now - this.spinStartTime, this.screenX, this.screenY, false, 0);
        } else if (frame == 81) {
            GameRenderer.lqaResources[0].drawAnimation(graphics, frame, Game.now - Game.recoveryPhaseTime, this.screenX, this.screenY, false, 0);
        } else if (frame != -1) {
            GameRenderer.lqaResources[0].drawAnimation(graphics, frame, Game.now, this.screenX, this.screenY, true, 0);
        }

        for (i = 0; i < 15; ++i) {
            startTime = this.puffTimes[i];
            if (startTime != -1L && this.puffKind[i] == 3 && Game.now <= startTime + 450L) {
                frame = this.puffKind[i];
                GameRenderer.lqaResources[9].drawAnimation(graphics, frame, Game.now - startTime, this.puffPos[i * 2] - (GameRenderer.cameraX + GameRenderer.tileSize), this.puffPos[i * 2 + 1] - (GameRenderer.cameraY + GameRenderer.tileSize), false, 0);
            }
        }

        if (this.tileEffectVisible) {
            if (Game.now < this.tileEffectTime + 650L) {
                // Headings 90..269 use effect frame 7 and all others frame 6. The first call after
                // 650 ms turns the effect off.
                if (this.heading < 270 && this.heading >= 90) {
                    GameRenderer.lqaResources[9].drawAnimation(graphics, 7, Game.now - this.tileEffectTime, this.screenX, this.screenY, false, 0);
                } else {
                    GameRenderer.lqaResources[9].drawAnimation(graphics, 6, Game.now - this.tileEffectTime, this.screenX, this.screenY, false, 0);
                }
            } else {
                this.tileEffectVisible = false;
            }
        }

        this.blinkFrame = (this.blinkFrame + 1) % 10;
        // While the cooldown is active, the time bonus of the checkpoint just passed is shown, which is
        // the one before checkpointIdx.
        if (this.cooldown > 0) {
            if (Game.difficulty == 0) {
                this.lastTimeBonus = Game.checkpointTimes[Game.circuit][(this.checkpointIdx - 4) / 4];
            } else {
                this.lastTimeBonus = Game.checkpointTimesHard[Game.circuit][(this.checkpointIdx - 4) / 4];
            }
		}

        if (this.warnTimer > 0) {
            --this.warnTimer;
        }

        int index;
        int tileX;
        int tileY;
        // The collision overlay draws the four edges of the hit box in screen space, then a filled
        // rectangle for each non-empty object in the scan range, solid or not.
        if (Game.showCollisionDebug) {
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

        if (Game.showCollisionDebug) {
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
