package src;

/**
 * One racer of RacingScene, the player or an AI car: its slot on the track spline, lane, pace,
 * gears, boost and race state. Speeds are 16.16 track units per second, times are 16.16 seconds
 * and lanes run from -1.0 to 1.0 across the track.
 */
public final class Waypoint {
    /**
     * Boost top speed in the top gear: 1.4 times the top gear's speed.
     */
    private static final int BOOST_FACTOR = 91750;
    private static final int BRAKE_DECEL = 262144;
    private static final int ENGINE_DECEL = 131072;
    private static final int COAST_DECEL = 32768;

    public int index;
    /**
     * Slot handle in the SplinePath.
     */
    public int trackPos;
    public int lane;
    public int targetLane;
    public int laneSpeed;
    /**
     * Lane change acceleration, 2.0 lanes per second squared.
     */
    public int laneAccel = 131072;
    public int laneTimer;
    /**
     * Time between two lane decisions of an AI car, 1.0 s.
     */
    public int laneInterval = 65536;
    public boolean laneNudged;
    public int style;
    /**
     * Catch-up multiplier on every move, eased toward targetDraft.
     */
    public int draft = 65536;
    public int targetDraft = 65536;
    /**
     * Pace cap as a fraction of the top gear's speed; AI cars get less than 1.0.
     */
    public int paceFactor = 65536;
    public boolean autoShift;
    public boolean autoAccel;
    public boolean braking;
    public boolean engineBraking;
    public boolean finished;
    public boolean visible;
    public int lap;
    public int lapTime;
    /**
     * Sum of the lap times of the finished laps.
     */
    public int totalTime;
    public int rank;
    public byte segment;
    public int cornerIndex;
    public int cornerEnd = -1;
    public int speed;
    public int gearCount;
    /**
     * Top speed of each gear.
     */
    public int[] gearSpeeds;
    public int[] position = new int[3];
    public int[] velocity = new int[3];
    public int[] direction = new int[3];
    private int[] gearAccels;
    /**
     * Downshift speed of each gear: 0 for the first, 0.833 of the previous gear's top speed after.
     */
    private int[] gearRatios;
    private byte gear;
    private byte gearCap;
    private boolean boosting;
    private int boostTime;

    public final void setGearCount(int count) {
        this.gearCount = count;
        this.gear = 0;
        this.gearCap = (byte) (count - 1);
    }

    public final void setGearSpeeds(int[] speeds) {
        this.gearSpeeds = speeds;
    }

    public final void setGearAccels(int[] accels) {
        this.gearAccels = accels;
    }

    public final void setGearRatios(int[] ratios) {
        this.gearRatios = ratios;
    }

    /**
     * One step of dt seconds. Braking, engine braking, or running above the gear's limit slow the
     * car down; autoAccel accelerates it up to the limit; otherwise it rolls out slowly. With
     * autoShift the gear goes up at the gear's top speed (up to the gear cap) and down below the
     * gear's downshift speed. Returns true when the gear changed.
     */
    public final boolean advance(int dt) {
        if (this.boosting) {
            this.boostTime += dt;
        }
        int max = this.getMaxSpeed();
        int limit = this.gearSpeeds[this.gear];
        int pace = FixedMath.mul(this.paceFactor, max);
        if (this.boosting) {
            pace = FixedMath.mul(max, BOOST_FACTOR);
            if (this.gear == this.gearCount - 1) {
                limit = pace;
            }
        }
        if (limit > pace) {
            limit = pace;
        }
        if (this.braking) {
            this.speed -= FixedMath.mul(BRAKE_DECEL, dt);
        } else if (this.engineBraking) {
            this.speed -= FixedMath.mul(ENGINE_DECEL, dt);
        } else if (this.speed > limit) {
            this.speed -= FixedMath.mul(ENGINE_DECEL, dt);
            if (this.speed < limit) {
                this.speed = limit;
            }
        } else if (this.autoAccel) {
            int accel = this.gearAccels[this.gear];
            if (accel <= 0) {
                accel = 65536;
            }
            if (this.boosting) {
                accel <<= 1;
            }
            this.speed += FixedMath.mul(accel, dt);
            if (this.speed > limit) {
                this.speed = limit;
            }
        } else {
            this.speed -= FixedMath.mul(COAST_DECEL, dt);
        }
        if (this.speed < 0) {
            this.speed = 0;
        }
        if (!this.autoShift) {
            return false;
        }
        if (this.gear > this.gearCap) {
            this.gear = this.gearCap;
            return true;
        }
        if (this.gear < this.gearCap && this.speed >= this.gearSpeeds[this.gear]) {
            this.gear++;
            return true;
        }
        if (this.gear > 0 && this.speed < this.gearRatios[this.gear]) {
            this.gear--;
            return true;
        }
        return false;
    }

    public final byte getGear() {
        return this.gear;
    }

    public final void setGear(byte gear) {
        this.gear = gear;
    }

    public final byte getGearCap() {
        return this.gearCap;
    }

    /**
     * Caps the gear for a bend and drops to the cap at once; the car then slows to that gear's
     * top speed.
     */
    public final void shiftDownTo(byte gear) {
        this.gearCap = gear;
        if (this.gear > gear) {
            this.gear = gear;
        }
    }

    /**
     * Lifts the cap to the top gear; the gear itself goes up in advance.
     */
    public final void restoreGear() {
        this.gearCap = (byte) (this.gearCount - 1);
    }

    /**
     * True while the car is still above its gear's top speed (after a forced downshift or a boost),
     * so the cap is not lifted yet.
     */
    public final boolean isShiftLocked() {
        return this.speed > this.getGearLimit();
    }

    public final int getGearLimit() {
        return this.gearSpeeds[this.gear];
    }

    public final int getMaxSpeed() {
        return this.gearSpeeds[this.gearCount - 1];
    }

    public final int ratioAt(int speed) {
        return FixedMath.div(speed, this.getMaxSpeed());
    }

    public final int getSpeedRatio() {
        return this.ratioAt(this.speed);
    }

    public final void setBoost(boolean on) {
        if (!on || !this.boosting) {
            this.boostTime = 0;
        }
        this.boosting = on;
    }

    public final boolean isBoosting() {
        return this.boosting;
    }

    public final int getBoostTime() {
        return this.boostTime;
    }
}
