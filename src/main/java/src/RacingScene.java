/*
 * Runs one race in a 3D world: enter() reads the track stream into path points, segment nodes and
 * segment boxes, creates the racers, gear tables and HUD texts, and leaves the screen on a record
 * card. Each update(int) moves every racer along the shared spline path, re-sorts them by progress
 * and by standing, then applies AI lane choices, player steering, drifts, collisions, boost,
 * corner gearing, camera and finish handling. paint(Graphics) renders the sky, track, car and
 * opponents in separate passes and then redraws only the HUD parts whose flags were set during
 * update. handleKey(int, int) drives the pause menu and intro screens, or sets steering, braking,
 * boost and drift input that the next update reads. uiState and pauseOpen decide which of these
 * paths run, and progress must reach 100 before any race logic or race drawing happens.
 */
package src;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * One race screen. Most instance fields are per-race state that enter() resets. The static layout
 * fields and scratch vectors are shared by every instance. boostMeter is static as well, so it
 * keeps its value between instances until enter() zeroes it.
 */
final class RacingScene extends BaseScreen
{
    /**
     * Values for uiState. enter() opens on UI_RESULT_SCREEN, where paint() draws the track's
     * record card and update() skips the race. UI_RESULT_INFO is the paged screen shown after that
     * card once per session. UI_NONE is the live race, and the remaining values are pause-menu
     * pages that only matter while pauseOpen is true.
     */
    private static final int UI_NONE = 0;
    private static final int UI_MAIN_MENU = 1;
    private static final int UI_INFO_SCREEN = 2;
    private static final int UI_OPTION_SCREEN = 3;
    private static final int UI_OPTION_LIST = 4;
    private static final int UI_EXIT_CONFIRM = 5;
    private static final int UI_RESTART_CONFIRM = 6;
    private static final int UI_RESULT_SCREEN = 7;
    private static final int UI_RESULT_INFO = 8;

    private RaceCanvas canvas;
    private boolean exitRequested = false;
    private static boolean running = false;
    /**
     * Height in pixels of the bottom HUD band. enter() subtracts it from the 3D viewport height,
     * and paint() places the behind-racer marker just above it.
     */
    private static int footerHeight = 34;
    /**
     * HUD origin at the bottom centre of the screen (originX = halfWidth - 1, originY = screen
     * height). The gear box, speed digits and rev needle are placed by the offsets below, relative
     * to this point.
     */
    private static int originX;
    private static int originY;
    /**
     * The 3D viewport starts 26 pixels down, leaving room for the top HUD strip, and spans the
     * full screen width. enter() fills these values in.
     */
    private static int viewY;
    private static int viewX;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Viewport width divided by height in 16.16 fixed point, used as the camera aspect ratio. A
     * 240x320 screen gives a 240x259 viewport, so the ratio is about 0.927.
     */
    private static int aspect;
    /**
     * HUD layout offsets in pixels. gaugeX, barOffsetY, labelOffsetY, barWidth, barHeight and
     * valueOffsetX place the gear box. indicatorX, indicatorOffsetY, indicatorW and indicatorH
     * place the speed digits. boostBarX and boostBarOffsetY place the boost bar, and compassX and
     * compassOffsetY place the rev needle pivot.
     */
    private static int gaugeX = -119;
    private static int indicatorX = 82;
    private static int hudX0 = 82;
    private static int boostBarX = 146;
    /**
     * Y of the drift gauge row. The sliding icon is drawn 18 pixels below it.
     */
    private static int labelY = 88;
    private static int compassX = 121;
    private static int labelOffsetY = -22;
    private static int barOffsetY = -31;
    private static int barWidth = 26;
    private static int barHeight = 18;
    private static int valueOffsetX = 21;
    private static int rightX;
    private static int indicatorOffsetY = -22;
    private static int indicatorW = 17;
    private static int indicatorH = 6;
    private static int boostBarOffsetY = -25;
    private static int centerX;
    /**
     * Y centre of the message tab row used by drawTab() and drawMessage().
     */
    private static int rowY = 20;
    private static int compassOffsetY = -8;
    /**
     * Rev needle size in 16.16 fixed point. compassScaleX (25.0) is the tip length and
     * compassScaleY (2.0) is the half-width of the base, both in pixels. The base angle and angle
     * scale set the sweep that revLevel is mapped onto.
     */
    private static int compassScaleX = 1638400;
    private static int compassScaleY = 131072;
    private static int compassBaseAngle = 212321;
    private static int compassAngleScale = 77208;
    /**
     * Added to originY when clipping for the needle, so the needle never paints over the lowest 9
     * pixels of the screen.
     */
    private static int clipPad = -9;
    /**
     * Anchor for HUD sprites 26 and 31: the right screen edge, 9 pixels above the bottom.
     */
    private static int hudIconX;
    private static int hudIconY;
    /**
     * Width in pixels of the wider of texts 170 and 171, so a single message tab fits either
     * warning.
     */
    private static int warningWidth;
    /**
     * Milliseconds the brake lights stay lit after a collision. update() sets it to 300 and counts
     * it down by the frame time.
     */
    private int flashTimer;
    private static int offsetX;
    private static int offsetY;
    private static int screenWidth;
    private static int screenHeight;
    private static int halfWidth;
    /**
     * frameDelta is the last frame time in milliseconds. scaledDelta is that time multiplied by
     * 66/65536, roughly one thousandth, so it is close to seconds in 16.16: a 50 ms frame gives
     * 3300, about 0.05. Every rate written as a per-second constant is multiplied by scaledDelta.
     */
    private int frameDelta;
    private int scaledDelta;
    private boolean raceStarted;
    private boolean finishPending;
    /**
     * True while the pause menu is showing. update() then returns before any race logic runs.
     */
    private boolean pauseOpen;
    /**
     * Highlighted row in the current menu list. It resets to 0 whenever the list changes.
     */
    private int menuCursor;
    private short menuItemsA[];
    private short menuItemsB[];
    private int uiState;
    /**
     * Set by enter() for the single-opponent mode: one lap, one AI racer, manual gears, no lateral
     * steering, no brake key and no side skid effects.
     */
    private boolean quickMode;
    private boolean spareFlag;
    private int timeOffset;
    private boolean reserveFlag;
    /**
     * overtakeReady is on while the player holds a full slipstream, meaning slipTime is at least
     * 0.5. sideWarning is on while the car sits in the outer quarter of a bend or warningHold is
     * still running. Either one turns on the alarm effect.
     */
    private boolean overtakeReady;
    private boolean sideWarning;
    /**
     * Time, in scaledDelta units, that the side warning lasts after the car leaves the outer
     * quarter of a bend. It is copied from turnTimeD and then counted down.
     */
    private int warningHold;
    /**
     * Milliseconds after the start during which both wheel effects are forced on. Set to 500 when
     * the race begins.
     */
    private int penaltyTimer;
    private World world = null;
    /**
     * Clears depth only. paint() clears with it between the sky render and the world render, so
     * the sky never hides the track.
     */
    private Background background = null;
    private Group trackGroup = null;
    private Camera camera = null;
    /**
     * Moves the camera through poses and timed poses before the race. Once racing, updateCamera()
     * writes the pose directly.
     */
    private CameraController cameraController = null;
    /**
     * Number of track segments, read from the stream as a signed byte. findSegment() returns -1
     * for "none", so valid indices stay within 0..126.
     */
    private byte segmentCount;
    /**
     * One Group per track segment. updateVisibleSegments() switches rendering on and off for these
     * around the camera.
     */
    private Node segmentNodes[];
    /**
     * Sky model. It is rendered alone with viewTransform before the world, so it stays centred on
     * the camera.
     */
    private Node viewNode;
    private Transform viewTransform;
    private Group carGroup;
    /**
     * Car footprint rectangle taken from the first four track segment values, in 16.16 units.
     * buildHitbox() turns it into a rotated quad for collision tests.
     */
    private Rect bounds = new Rect();
    /**
     * Eight values from track data, with the even entries negated. loadEffects() reads the first
     * four as (x, z) pairs for the left and right effect nodes.
     */
    private int cameraOffsets[] = new int[8];
    /**
     * carHeading is the angle the car is drawn at: trackHeading (from the player's path tangent)
     * plus steerLean plus steerAngle. headingVec and trackVec cache the sine and cosine of these
     * two headings.
     */
    private int carHeading;
    private int trackHeading;
    private int headingVec[] = new int[2];
    private int trackVec[] = new int[2];
    /**
     * Brake light model. loadEffects() replaces it on each enter() with the model chosen by the
     * track layout.
     */
    private Node brakeLights;
    /**
     * Set when the player is auto-downshifted before a corner, which keeps the brake lights on.
     * Cleared when a gear is restored.
     */
    private boolean penaltyFlag;
    private BoneAnimation carAnim;
    private BoneAnimation wheelAnim;
    /**
     * Step sizes for choosing the car's lean clip. gearStepNorm is a quarter of accelMax (for
     * steering input), gearStepSlide is a quarter of driftSteer (about 12868), and gearStepDrift
     * is 0.2 (for the drift angle).
     */
    private int gearStepNorm;
    private int gearStepDrift = 13107;
    private int gearStepSlide;
    /**
     * Effect models attached under carGroup. Each node is created on the first enter() and then
     * kept, while its BoneAnimation is rebuilt each time. A node's rendering is switched on only
     * while its effect runs.
     */
    private Node boostNode;
    private BoneAnimation boostAnim;
    private Node skidNode;
    private BoneAnimation skidAnim;
    private Node alarmNode;
    private BoneAnimation alarmAnim;
    private Node wheelNodes[] = new Node[2];
    private BoneAnimation wheelAnims[] = new BoneAnimation[2];
    private Node sideNodes[] = new Node[2];
    private BoneAnimation sideAnims[] = new BoneAnimation[2];
    /**
     * True while boosting, while the view is not zooming back to its normal field of view, and
     * while brakeTimer is not pausing the boost. It enables camera shake and the skid effect node.
     */
    private boolean boostReady;
    private boolean skidOn = false;
    /**
     * Smoothed camera eye (camPos) and look-at point (camLook) in 16.16 world units. camOffset is
     * a random shake added to the eye only.
     */
    private int camPos[] = new int[3];
    private int camLook[] = new int[3];
    private int lookHeading = 0;
    private int camOffset[] = new int[3];
    /**
     * Camera shake. shakeAmp grows from 0 to shakeMax over the first 3.0 of boost time, and each
     * frame camOffset gets a random value between -shakeAmp and shakeAmp on each axis.
     */
    private int shakeAmp = 0;
    private int shakeMax = 2500;
    private int hudTimerA = 0;
    private int hudTimerB = 0;
    /**
     * Reusable collision quads. buildHitbox() fills polyA with the rear racer and polyB with the
     * racer ahead of it.
     */
    private Polygon polyA;
    private Polygon polyB;
    /**
     * Scratch node in the world. It is used only to turn a racer's heading and position into a
     * world transform for buildHitbox().
     */
    private Group pivotGroup;
    /**
     * racers[0] is the player, and aiRacers[k] is racers[k + 1]. orderedRacers is sorted by
     * lap-free track progress, lowest first. renderOrder is sorted by lap and then progress,
     * lowest first. finishOrder is filled in the order racers finish.
     */
    private Waypoint racers[];
    private Waypoint player;
    private Waypoint orderedRacers[];
    private Waypoint renderOrder[];
    private Waypoint finishOrder[];
    private int finishCount;
    private Waypoint aiRacers[];
    /**
     * Opponent models, one per entry of the track's opponent set. paint() renders them one at a
     * time with tailTransform, so they stay disabled during the normal world render.
     */
    private Transform tailTransform;
    private Node tailNodes[];
    private int rankA;
    /**
     * AI lane settings. A racer reacts to a neighbour whose distance gap is between overtakeMin
     * (0.5) and overtakeMax (1.5) path units. overtakeStep (0.5) is both the lane gap that counts
     * as blocking and the sideways distance of a dodge.
     */
    private int overtakeStep;
    private int overtakeMax;
    private int overtakeMin;
    /**
     * Milliseconds after the start before the boost meter begins to refill; 5000 at the start.
     */
    private int boostCooldown;
    /**
     * Boost meter in 16.16, from 0 to 100.0 (6553600). Starting a boost needs at least 25.0
     * (1638400). Drift bonuses and time without boost refill it, and boosting drains it.
     */
    private static int boostMeter;
    private boolean boostActive;
    /**
     * Total milliseconds spent without boost, added every frame. Starting a boost also requires
     * this to be at least zero.
     */
    private int idleTime;
    /**
     * Flash chains. A positive count shows the matching node in the car pass. paint() counts it
     * down once per frame, and when it reaches zero it hides that node and starts the next node in
     * the chain with a count of 2.
     */
    private int flashCountA[];
    private Group flashNodesA[];
    private int flashCountB[];
    private Group flashNodesB[];
    /**
     * Field-of-view zoom. fov moves from zoomStartFov to zoomTarget over zoomDuration
     * milliseconds, and zoomTime is the time elapsed. 796 is the resting value.
     */
    private boolean zoomActive;
    private int zoomTarget;
    private int zoomDuration;
    private int zoomTime;
    private int fov;
    private int zoomStartFov;
    /**
     * Last known segment of the camera and of the player. They serve as search hints for
     * findSegment() and as the centre of the visible range.
     */
    private byte cameraSegment;
    private byte playerSegment;
    /**
     * lapTime is the player's last completed lap and bestLap the best one, -1 until a lap is
     * completed. Each flash timer runs for 4000 ms after a new lap or a new best lap.
     */
    private long lapTime;
    private long bestLap;
    private int lapFlashTimer;
    private boolean lapFlash;
    private int bestFlashTimer;
    private boolean bestFlash;
    /**
     * Number of laps, taken from the canvas. Quick mode forces it to 1.
     */
    private byte maxLaps;
    /**
     * Set once the player crosses the line on the final lap. When finishTimer reaches 5000 ms, the
     * rest of the race is simulated and the results are sent.
     */
    private boolean finishing;
    private int finishTimer;
    /**
     * The player's index counted from the end of orderedRacers, so 0 means furthest along the lap.
     * paint() uses it to decide where to start drawing opponents.
     */
    private int playerPlace;
    /**
     * Highest points earned from a single drift, stored as statistic C at the finish.
     */
    private int bestDrift;
    private SplinePath track;
    private Rect segmentBounds[];
    /**
     * z coordinate, in 16.16, of the start segment, and the z distance from it to the end segment.
     * The distance is the race length shown in quick mode.
     */
    private int startSegment;
    private int lapSegments;
    /**
     * Distance before a corner at which a racer shifts down: rangeDefault for the player,
     * rangeSide for style 1 AI, rangeFront for style 0 AI and rangeBack for style 2 AI.
     */
    private int rangeDefault;
    private int rangeSide;
    private int rangeFront;
    private int rangeBack;
    /**
     * driftSteer is the steering angle held during a drift. steerRate and counterSteerRate are how
     * fast steerAngle moves toward its target, in angle units per millisecond.
     */
    private int driftSteer;
    private int steerRate;
    private int counterSteerRate;
    /**
     * Racers directly ahead of and behind the player in renderOrder. They get the special draft
     * targets set in sortByStanding().
     */
    private Waypoint nextRacer;
    private Waypoint prevRacer;
    /**
     * steerAccel is the player's lateral steering input, limited to plus or minus accelMax.
     * steerLean is minus one eighth of it and turns the car model. steerTarget and steerAngle are
     * the eased drift steering.
     */
    private int steerAccel;
    private int steerLean;
    private int steerTarget;
    private int steerAngle;
    /**
     * Player handling values from the canvas. accelRate is how fast steerAccel builds per second,
     * accelMax is its limit and gripRate is how fast it returns to zero. accelA holds the top
     * speed value.
     */
    private int accelA;
    private int accelRate;
    private int accelMax;
    private int gripRate;
    /**
     * gripFactor (2.0) scales both the steering push and the corner force in computeCornerForce().
     */
    private int gripFactor;
    /**
     * Car roll in a bend. rollTarget comes from computeCornerForce(), and rollAngle eases toward
     * it at 1.5 per second.
     */
    private int rollAngle;
    private int rollTarget;
    private int startHeading;
    private int startSteer;
    /**
     * Per-gear speed bands for the rev needle. startPos[g] is the lower speed of the band and
     * startSpeed[g] is one over its width. startRefs holds one over each gear's top speed.
     */
    private int startPos[];
    private int startSpeed[];
    private int startRefs[];
    /**
     * True when the player's lane is beyond plus or minus 1.0.
     */
    private boolean offTrack;
    /**
     * leanAmount is how far the player sits across the lane in the current bend, from 0 to 1.
     * lateralVel is the eased corner slide and lateralDelta is this frame's steering shift, both
     * in lane units.
     */
    private int leanAmount;
    private int lateralVel;
    private int lateralDelta;
    /**
     * Sprite slot for the drift gauge animation. It advances only while drifting and after the
     * grace time has ended.
     */
    private AnimationPlayer driftAnim;
    /**
     * turnFlag is set while leanAmount is at least 0.75. turnTimeA to turnTimeD add up the time
     * spent in each quarter of leanAmount during a bend. They are cleared while off track and when
     * a bend is entered from a straight.
     */
    private boolean turnFlag;
    private int turnTimeA;
    private int turnTimeB;
    private int turnTimeC;
    private int turnTimeD;
    /**
     * Set to 1 when a bend is entered, and raised each time a drift carries straight into a bend
     * of the opposite sign. Stages 2 to 4 choose the sliding icon.
     */
    private int spinStage;
    /**
     * Time, in scaledDelta units, that the player has stayed in the current slipstream. The speed
     * bonus only grows once this reaches 0.5.
     */
    private int slipTime;
    /**
     * Slipstream state. followTarget is the racer being followed. boostBonus is the extra speed
     * fraction, up to 0.15. targetAhead is true when that racer is less than 2.0 ahead during a
     * full slipstream.
     */
    private boolean followActive;
    private Waypoint followTarget;
    private int boostBonus;
    private boolean targetAhead;
    /**
     * Corner speed factor range. In a bend the player's speed is scaled from accelMin (0.6) at one
     * lane edge to accelTop (1.4) at the other; the side depends on the sign of the bend.
     */
    private int accelMin;
    private int accelTop;
    /**
     * Left and right steering keys held in the last key event. Both are cleared during a crash and
     * when a drift starts.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    /**
     * Automatic gear changes for the player; false in quick mode.
     */
    private boolean autoGears;
    /**
     * Countdown stage, from 4 down to 0, then -1 once the race starts. countdownTimer is the
     * milliseconds left in the current stage.
     */
    private int countdown;
    private int countdownTimer;
    private boolean extraFlag;
    /**
     * Text ids for the three record rows on the card. They match rowTexts rows 0 to 2, which hold
     * statistics A, B and C: total time, best lap and best drift, as written at the finish.
     */
    private static final short LAP_TEXT_IDS[] = {
        80, 81, 82
    };
    /**
     * Pre-encoded HUD strings. Each array of byte arrays is drawn as consecutive segments by
     * drawSegmented(). When a value changes, single entries are swapped instead of rebuilding the
     * whole string.
     */
    private byte labelTexts[][];
    private byte rowTexts[][][];
    private byte rankTexts[][];
    private byte lapTexts[][];
    private byte placeTexts[][];
    private byte gearText[];
    /**
     * Four-digit speed buffer written by writeDigits(). digitOffset is the first index in use, and
     * the digits from there to the end of the buffer are drawn.
     */
    private byte speedDigits[];
    private int digitOffset;
    private byte bonusTexts[][];
    private byte infoTexts[][][];
    /**
     * Drift state. driftAngle swings every frame and the player steers it with left and right.
     * driftSide is true while the angle is within 0.5 of driftTarget. driftDir is the current
     * swing direction, plus or minus 1.
     */
    private int driftDir;
    private int driftAngle;
    private int driftTarget;
    private boolean drifting;
    private boolean driftLeft;
    private boolean driftRight;
    private boolean driftSide;
    /**
     * driftScore builds up during a drift: 1 per second, or 6 per second inside the target zone.
     * driftBonus is the score times 16, computed when the drift is settled.
     */
    private int driftScore;
    private int driftBonus;
    /**
     * Left and right x of the message tabs. rowLeft and rowRight serve slots 0, 1 and 3; rowLeft2
     * and rowRight2 serve the bonus slot 2.
     */
    private int rowLeft;
    private int rowRight;
    private int rowLeft2;
    private int rowRight2;
    /**
     * While positive, boost draining pauses and this timer counts down. When it reaches zero the
     * boost ends.
     */
    private int brakeTimer;
    /**
     * bonusTimer runs for 3000 ms after a drift bonus and drives the blinking bonus text and bar.
     * bonusBar is the bonus length in pixels.
     */
    private int bonusTimer;
    private int bonusBar;
    /**
     * driftBlink cycles the drift message on and off. driftGrace is the first 800 ms of a drift,
     * during which the swing and scoring wait.
     */
    private int driftBlink;
    private int driftGrace;
    private int pushScale;
    /**
     * Sum of all drift points in this race. At the finish it is multiplied into prize money.
     */
    private int driftTotal;
    /**
     * Chase camera shape in 16.16. The look-at point is camDistance ahead of the player, the eye
     * is camBack behind and camHeight up. camLerp is the share of the remaining distance closed
     * per millisecond.
     */
    private int camDistance;
    private int camBack;
    private int camHeight;
    private int camLerp;
    /**
     * Scratch buffers reused every frame: polyBuf for the overlap test, matrix and matrixFlat for
     * hitbox corners and rotation, and trigVec, idealLook and idealEye for the camera.
     */
    private byte polyBuf[];
    private float matrix[][];
    private int trigVec[];
    private int idealLook[];
    private int idealEye[];
    private float matrixFlat[];
    private Transform tmpXform;
    private Transform mapXform;
    /**
     * The player's position inside the current gear band, computed in update(). It drives the rev
     * needle.
     */
    private int revLevel;
    /**
     * Sprite animation drawn behind the boost bar. It uses index 56 when idle and 34 while
     * boosting.
     */
    private AnimationPlayer animMain;
    /**
     * Boost bar size in pixels, set to 97 by 9 in enter().
     */
    private int barW;
    private int barH;
    /**
     * Repaint requests for HUD parts. redraw repaints the whole bottom panel and sets all the
     * others. Each part clears its own flag after drawing.
     */
    private boolean redraw;
    private boolean redrawDigits;
    private boolean redrawGear;
    private boolean redrawLabels;
    private boolean redrawHud;
    private boolean redrawBottom;
    /**
     * 1/100 in 16.16 (655). It turns the 0..100 boost meter into a 0..1 fill fraction.
     */
    private int bonusScale;
    /**
     * Number of AI racers: 8 normally, 1 in quick mode.
     */
    private int aiCount;
    /**
     * Crash sequence flags. exploding covers the whole crash, crashSpin is set once the first clip
     * has ended, and crashDone once the second clip has ended. crashTimer counts the 900 ms pause
     * before recovery.
     */
    private boolean exploding;
    private boolean crashSpin;
    private boolean crashDone;
    private int crashTimer;
    /**
     * Sliding icon shown for S-turn drifts. shockX is its x position in 16.16 pixels, shockTimer
     * is how long it has held at the centre, and shockIcon is its sprite id.
     */
    private boolean shockActive;
    private int shockX;
    private int shockTimer;
    private int shockIcon;
    /**
     * Shared text pieces, encoded once in enter() and reused in the HUD arrays.
     */
    private byte bytesDollar[];
    private byte bytesSlash[];
    private byte bytesEmpty[];
    private byte bytesCar[];
    private byte bytesSpeedA[];
    private byte bytesSpeedB[];
    private byte bytesTriple[];
    private byte bytesTable[][];
    /**
     * Static scratch vectors for camera, path and projection math, shared by all instances.
     */
    private int scratchPos[];
    private float vertArr[];
    private static int tmpA[] = new int[3];
    private static int tmpB[] = new int[3];
    private static int tmpC[] = new int[3];
    private static int tmpD[] = new int[3];
    private static int tmpE[] = new int[3];
    private static int tmpF[] = new int[2];
    private Transform rotTransform;
    private static int tmpG[] = new int[2];
    private static int tmpH[] = new int[2];
    private static int tmpI[] = new int[3];
    private static int tmpJ[] = new int[2];
    private static int tmpK[] = new int[2];
    /**
     * Cache of digit strings for places 1 to 9, indexed by place minus one. A race has at most 9
     * racers.
     */
    private static byte frameCache[][] = new byte[9][];

    /**
     * Sets the tuning defaults. Scene objects are built in enter(), which also resets most of
     * these values again.
     */
    public RacingScene(RaceCanvas canvas1)
    {
        (new short[3])[1] = 16384;
        new Polygon((byte)4);
        polyA = new Polygon((byte)4);
        polyB = new Polygon((byte)4);
        pivotGroup = new Group();
        finishCount = 0;
        tailTransform = new Transform();
        overtakeStep = 32768;
        overtakeMax = 98304;
        overtakeMin = 32768;
        flashCountA = new int[3];
        flashNodesA = new Group[3];
        flashCountB = new int[4];
        flashNodesB = new Group[4];
        fov = 796;
        bestLap = -1L;
        lapFlashTimer = 0;
        lapFlash = false;
        bestFlashTimer = 0;
        bestFlash = false;
        rangeDefault = 655360;
        rangeSide = 589824;
        rangeFront = 655360;
        rangeBack = 720896;
        driftSteer = 51472;
        steerRate = 200;
        counterSteerRate = 80;
        gripFactor = 131072;
        offTrack = false;
        leanAmount = 0;
        lateralVel = 0;
        lateralDelta = 0;
        turnTimeA = 0;
        turnTimeB = 0;
        turnTimeC = 0;
        turnTimeD = 0;
        spinStage = 0;
        followActive = false;
        followTarget = null;
        boostBonus = 0;
        accelMin = 39322;
        accelTop = 91750;
        autoGears = true;
        driftDir = 0;
        driftAngle = 0;
        driftTarget = 0;
        drifting = false;
        driftLeft = false;
        driftRight = false;
        driftSide = false;
        driftScore = 0;
        driftBonus = 0;
        pushScale = 0;
        driftTotal = 0;
        camDistance = 206091;
        camBack = 42998;
        camHeight = 20388;
        camLerp = 163;
        polyBuf = new byte[10];
        matrix = new float[4][4];
        trigVec = new int[2];
        idealLook = new int[3];
        idealEye = new int[3];
        matrixFlat = new float[16];
        tmpXform = new Transform();
        mapXform = new Transform();
        barW = 0;
        barH = 0;
        exploding = false;
        crashSpin = false;
        crashDone = false;
        crashTimer = 0;
        shockActive = false;
        shockX = 0;
        shockTimer = 0;
        bytesDollar = null;
        bytesSlash = null;
        bytesEmpty = null;
        bytesCar = null;
        bytesSpeedA = null;
        bytesSpeedB = null;
        bytesTriple = null;
        bytesTable = null;
        scratchPos = new int[3];
        vertArr = new float[16];
        rotTransform = null;
        canvas = canvas1;
    }

    /**
     * Prepares a fresh race and leaves the screen on the record card. The steps run in a fixed
     * order: racers and gear tables, then images and sprite slots, then the world and camera, then
     * the track (which builds the path), then HUD texts, car models and effects, grid placement,
     * opponent models and the camera. progress rises from 5 to 100 along the way, and update() and
     * paint() ignore the race until it reaches 100.
     */
    public final void enter()
    {
        // Soft keys are blank while loading; the card's soft keys are set at the end.
        canvas.setSoftKeys(0, 0);
        exitRequested = false;
        frameDelta = 0;
        scaledDelta = 0;
        flashTimer = 0;
        raceStarted = false;
        finishPending = false;
        pauseOpen = false;
        menuCursor = 0;
        uiState = UI_NONE;
        quickMode = false;
        spareFlag = false;
        timeOffset = 0;
        reserveFlag = false;
        overtakeReady = false;
        sideWarning = false;
        warningHold = 0;
        penaltyTimer = 0;
        segmentCount = 0;
        boostReady = false;
        skidOn = false;
        lookHeading = 0;
        shakeAmp = 0;
        shakeMax = 2500;
        hudTimerA = 0;
        hudTimerB = 0;
        finishCount = 0;
        rankA = 0;
        boostCooldown = 0;
        boostMeter = 0;
        boostActive = false;
        idleTime = 0;
        zoomActive = false;
        zoomTarget = 0;
        zoomDuration = 0;
        zoomTime = 0;
        fov = 796;
        zoomStartFov = 0;
        cameraSegment = 0;
        playerSegment = 0;
        lapTime = 0L;
        bestLap = -1L;
        lapFlashTimer = 0;
        lapFlash = false;
        bestFlashTimer = 0;
        bestFlash = false;
        maxLaps = 0;
        finishing = false;
        finishTimer = 0;
        playerPlace = 0;
        bestDrift = 0;
        startSegment = 0;
        lapSegments = 0;
        steerAccel = 0;
        steerLean = 0;
        steerTarget = 0;
        steerAngle = 0;
        accelA = 0;
        accelRate = 0;
        accelMax = 0;
        gripRate = 0;
        gripFactor = 131072;
        rollAngle = 0;
        rollTarget = 0;
        startHeading = 0;
        startSteer = 0;
        offTrack = false;
        leanAmount = 0;
        lateralVel = 0;
        lateralDelta = 0;
        driftAnim = null;
        turnFlag = false;
        turnTimeA = 0;
        turnTimeB = 0;
        turnTimeC = 0;
        turnTimeD = 0;
        spinStage = 0;
        slipTime = 0;
        followActive = false;
        followTarget = null;
        boostBonus = 0;
        targetAhead = false;
        accelMin = 39322;
        accelTop = 91750;
        leftHeld = false;
        rightHeld = false;
        autoGears = true;
        countdown = 0;
        countdownTimer = 0;
        extraFlag = false;
        driftDir = 0;
        driftAngle = 0;
        driftTarget = 0;
        drifting = false;
        driftLeft = false;
        driftRight = false;
        driftSide = false;
        driftScore = 0;
        driftBonus = 0;
        rowLeft = 0;
        rowRight = 0;
        brakeTimer = 0;
        bonusTimer = 0;
        bonusBar = 0;
        driftBlink = 0;
        pushScale = 0;
        driftTotal = 0;
        revLevel = 0;
        barW = 0;
        barH = 0;
        redraw = false;
        redrawDigits = false;
        redrawGear = false;
        redrawLabels = false;
        redrawHud = false;
        redrawBottom = false;
        bonusScale = 0;
        aiCount = 0;
        exploding = false;
        crashSpin = false;
        crashDone = false;
        crashTimer = 0;
        shockActive = false;
        shockX = 0;
        shockTimer = 0;
        shockIcon = 0;
        // The screen opens on the record card. update() skips all race logic until a key changes
        // uiState.
        uiState = UI_RESULT_SCREEN;
        offsetX = 0;
        offsetY = 0;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        halfWidth = 0 + (screenWidth >> 1);
        viewY = 26;
        viewX = 0;
        viewWidth = screenWidth;
        // Viewport height is the screen height minus the footer, the 26-pixel top strip and one
        // spare line. Example: 320 - 34 - 26 - 1 = 259.
        viewHeight = screenHeight - footerHeight - 26 - 1;
        aspect = FixedMath.div(viewWidth << 16, viewHeight << 16);
        originX = halfWidth - 1;
        originY = 0 + screenHeight;
        hudIconX = canvas.getWidth();
        hudIconY = canvas.getHeight() - 9;
        warningWidth = Math.max(canvas.textWidth(170), canvas.textWidth(171));
        barW = 97;
        barH = 9;
        rightX = screenWidth - 1;
        centerX = screenWidth >> 1;
        maxLaps = canvas.getLapCount();
        // Loading progress, an inherited field. update() and paint() only run the race once it
        // reaches 100.
        progress = 5;
        raceStarted = false;
        bonusScale = FixedMath.div(65536, 6553600);
        // Quick mode is chosen when sub menu 1 is selected or the car is unlocked. Otherwise the
        // race has a full field of eight AI racers with automatic gears.
        if(canvas.getSelectedSubMenu() != 1 && !canvas.isCarUnlocked())
        {
            quickMode = false;
            aiCount = 8;
            autoGears = true;
        } else
        {
            quickMode = true;
            maxLaps = 1;
            aiCount = 1;
            autoGears = false;
            timeOffset = 102944;
        }
        track = new SplinePath();
        // One Waypoint per racer, each with its own handle on the shared spline path.
        racers = new Waypoint[aiCount + 1];
        orderedRacers = new Waypoint[racers.length];
        renderOrder = new Waypoint[racers.length];
        for(int i = 0; i < racers.length; i++)
        {
            racers[i] = new Waypoint();
            racers[i].index = i;
            racers[i].trackPos = track.allocate();
        }

        player = racers[0];
        aiRacers = new Waypoint[racers.length - 1];
        for(int i = 0; i < aiRacers.length; i++)
            aiRacers[i] = racers[i + 1];

        finishOrder = new Waypoint[racers.length];
        progress = 10;
        // The player starts in last place; sortByDistance() corrects this before the first frame.
        playerPlace = aiRacers.length;
        gearStepSlide = FixedMath.div(driftSteer, 262144);
        redrawGear = true;
        accelA = canvas.getPlayerTopSpeed();
        accelRate = canvas.getPlayerAccel();
        accelMax = canvas.getPlayerGrip();
        gripRate = canvas.getPlayerBrake();
        gearStepNorm = FixedMath.div(accelMax, 262144);
        // The car footprint is shared by every racer's hitbox.
        bounds.minX = canvas.getTrackSegments()[0];
        bounds.minY = canvas.getTrackSegments()[1];
        bounds.maxX = canvas.getTrackSegments()[2];
        bounds.maxY = canvas.getTrackSegments()[3];
        // spacing = 9100 / aiCount, and each AI's paceFactor is 42000 + i * spacing. With 8 AI
        // racers the spacing is 1137, so racer 1 gets 43137 and racer 8 gets 51096.
        int spacing = FixedMath.div(9100, aiCount << 16);
        for(int i = 0; i < racers.length; i++)
        {
            // The player takes gear data from its own car. Every AI uses gear set 0 and always
            // shifts automatically.
            if(i == 0)
            {
                racers[i].autoShift = autoGears;
                racers[i].setGearCount(canvas.getTrackGearCount());
                racers[i].setGearSpeeds(canvas.getPlayerTorque());
                racers[i].setGearAccels(canvas.getPlayerGearRatios());
                racers[i].setGearRatios(canvas.getPlayerSteer());
                startRefs = new int[canvas.getTrackGearCount()];
                // startRefs[g] = 1 / top speed of gear g.
                for(int gear = 0; gear < startRefs.length; gear++)
                    startRefs[gear] = FixedMath.div(65536, racers[i].gearSpeeds[gear]);

            } else
            {
                racers[i].autoShift = true;
                // Random starting lane between -1.4 and 1.4. Grid placement overwrites it later in
                // enter().
                racers[i].lane = canvas.randomInRange(0, 183500) - 91750;
                racers[i].setGearCount(canvas.getGearCountAt(0));
                racers[i].setGearSpeeds(canvas.copyGearHighRatios(0));
                racers[i].setGearAccels(canvas.copyGearLowRatios(0));
                racers[i].setGearRatios(canvas.copyGearFactors(0));
                racers[i].paceFactor = 42000 + FixedMath.mul(i << 16, spacing);
                int roll;
                // Style from a roll of 1..100: below 10 gives style 2, 10 to 19 gives style 1, and
                // the rest give style 0. Style 1 blocks a racer behind, style 2 moves away from
                // one, and the style also chooses the downshift range.
                racers[i].style = (roll = canvas.randomInRange(1, 100)) < 10 ? 2 : roll < 20 ? 1 : 0;
                // Initial catch-up multiplier of 1.3, eased toward targetDraft during the race.
                racers[i].draft = 85196;
                // laneTimer starts at i / (aiCount / 2) minus a random 3..12, so each AI waits a
                // different time before its first lane decision.
                racers[i].laneTimer = FixedMath.div(i << 16, aiCount << 15) - (canvas.randomInRange(3, 12) << 16);
            }
        }

        startHeading = player.gearSpeeds[1];
        startSteer = FixedMath.mul(player.getMaxSpeed(), 91750);
        // Lower edges of the rev bands. Gears 0 and 1 start at speed 0, and gear g from 2 upward
        // starts at the top speed of gear g - 2, so neighbouring bands overlap.
        startPos = new int[canvas.getTrackGearCount()];
        startPos[0] = 0;
        startPos[1] = 0;
        for(int i = 2; i < startPos.length; i++)
            startPos[i] = player.gearSpeeds[i - 2];

        startSpeed = new int[canvas.getTrackGearCount()];
        // startSpeed[g] = 1 / (top - bottom) of that gear's band, so revLevel is 0 at the lower
        // edge and 1 at the gear's top speed. Each gear's top speed must differ from its lower
        // edge.
        for(int i = 0; i < startSpeed.length; i++)
            startSpeed[i] = FixedMath.div(65536, player.gearSpeeds[i] - startPos[i]);

        // pushScale = 1 / (0.5 * max speed). In a collision the push is speed * pushScale, so at
        // half of top speed the push factor is 1.0 before being capped at accelMax.
        pushScale = FixedMath.div(65536, FixedMath.mul(player.getMaxSpeed(), 32768));
        cameraOffsets[0] = -canvas.getTrackStartTimeAt();
        cameraOffsets[1] = canvas.getTrackGoalTimeAt();
        cameraOffsets[2] = -canvas.getTrackBumps();
        cameraOffsets[3] = canvas.getTrackFlagsAt();
        cameraOffsets[4] = -canvas.getTrackCurves();
        cameraOffsets[5] = canvas.getTrackHills();
        cameraOffsets[6] = -canvas.getTrackLength();
        cameraOffsets[7] = canvas.getTrackWidth();
        // loadImages() must precede the sprite animation setup below.
        canvas.loadImages(255);
        // Two sprite slots: animMain behind the boost bar, and driftAnim for the drift gauge.
        animMain = canvas.getUiGraphics().createSlot();
        animMain.setIndex(56, true, false);
        driftAnim = canvas.getUiGraphics().createSlot();
        canvas.getUiGraphics().activateSlot(3, true, true);
        progress = 12;
        // The world, background and camera are built on the first enter() only and reused after
        // that. The world's own background clears neither colour nor depth, because paint() does
        // its clearing explicitly.
        if(world == null)
        {
            world = new World();
            world.addChild(pivotGroup);
            Background worldBackground;
            (worldBackground = new Background()).setColorClearEnable(false);
            worldBackground.setDepthClearEnable(false);
            world.setBackground(worldBackground);
            cameraController = new CameraController();
            cameraController.setWorld(world);
        }
        if(background == null)
        {
            background = new Background();
            background.setColorClearEnable(false);
            background.setDepthClearEnable(true);
        }
        if(camera == null)
        {
            camera = new Camera();
            // Field of view comes from 796 through toAngle. The near and far planes are 520 and
            // 2293760 in 16.16, about 0.008 and 35.0. Later setPerspective calls repeat these
            // planes with the current fov.
            float fovy = FixedMath.toFloat(RaceCanvas.toAngle(796));
            camera.setPerspective(fovy, FixedMath.toFloat(aspect), FixedMath.toFloat(520), FixedMath.toFloat(2293760));
            world.addChild(camera);
            world.setActiveCamera(camera);
            cameraController.setCamera(camera);
        }
        progress = 15;
        // Any read error ends the race: it is printed and rethrown as an unchecked exception.
        try
        {
            loadTrack(canvas.getTrackFileId());
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            throw new RuntimeException("IOException loading track data.");
        }
        progress = 45;
        // Fixed text pieces for the HUD. bytesTriple is shown for any record that is zero.
        bytesDollar = RaceCanvas.encodeChars("$");
        bytesEmpty = new byte[0];
        bytesSlash = RaceCanvas.encodeChars("/");
        bytesCar = canvas.getString(71).getBytes();
        bytesCar = RaceCanvas.encodeChars(" ");
        bytesSpeedA = canvas.getString(73).getBytes();
        bytesSpeedA = RaceCanvas.encodeChars(" ");
        bytesSpeedB = canvas.getString(72).getBytes();
        bytesSpeedB = RaceCanvas.encodeChars(" ");
        bytesTriple = RaceCanvas.encodeChars("///");
        bytesTable = new byte[][] {
            bytesTriple
        };
        // Total racers shown in the place text; quick mode shows 2.
        byte racerCount[] = RaceCanvas.intToDigits(quickMode ? 2 : renderOrder.length);
        int trackIndex = canvas.getTrackIndex();
        int bestTime = canvas.getStatA(trackIndex);
        int bestLapTime = canvas.getStatB(trackIndex);
        int bestScore = canvas.getStatC(trackIndex);
        // Record rows for the card, reusing the array from an earlier race when one exists. A zero
        // statistic shows bytesTable instead of a value.
        byte rows[][][];
        if((rows = rowTexts) == null)
            rows = new byte[LAP_TEXT_IDS.length][][];
        if(bestTime == 0)
            rows[0] = bytesTable;
        else
            rows[0] = RaceCanvas.formatTime(bestTime);
        if(bestLapTime == 0)
            rows[1] = bytesTable;
        else
            rows[1] = RaceCanvas.formatTime(bestLapTime);
        if(bestScore == 0)
            rows[2] = bytesTable;
        else
            rows[2] = new byte[][] {
                bytesDollar, RaceCanvas.intToDigits(bestScore)
            };
        rowTexts = rows;
        // Race length shown on the card: the start-to-end z distance in quick mode, otherwise the
        // full path length. It is shifted right by 7 before formatting, so the displayed value is
        // the length divided by 128.
        int trackLength = quickMode ? lapSegments : track.totalLength;
        labelTexts = null;
        byte labels[][];
        (labels = new byte[3][])[0] = canvas.getString(27).getBytes();
        labels[0] = RaceCanvas.encodeChars(" ");
        labels[2] = canvas.getString(99).getBytes();
        labels[2] = RaceCanvas.encodeChars(" ");
        labels[1] = RaceCanvas.encodeChars(FixedMath.fixedToString2DP(trackLength >> 7));
        labelTexts = labels;
        canvas.setRaceLength(trackLength);
        // HUD text arrays are allocated once and their entries refreshed for each race.
        if(rankTexts == null)
            rankTexts = new byte[2][];
        rankTexts[0] = bytesCar;
        rankTexts[1] = bytesEmpty;
        if(lapTexts == null)
            lapTexts = new byte[3][];
        // The lap counter shows "1/maxLaps"; moveRacers() swaps in new lap digits.
        lapTexts[0] = RaceCanvas.intToDigits(1);
        lapTexts[1] = bytesSlash;
        lapTexts[2] = RaceCanvas.intToDigits(maxLaps);
        if(placeTexts == null)
            placeTexts = new byte[3][];
        // The place counter starts as "n/n" with the field size. update() replaces the first part
        // whenever the player's rank changes.
        placeTexts[0] = racerCount;
        placeTexts[1] = bytesSlash;
        placeTexts[2] = racerCount;
        gearText = RaceCanvas.intToDigits(1);
        if(speedDigits == null)
            speedDigits = new byte[4];
        // With the four-digit buffer and an offset of 3, only the last digit is drawn until
        // writeDigits() reports a new offset.
        digitOffset = 3;
        if(bonusTexts == null)
            bonusTexts = new byte[2][];
        bonusTexts[0] = bytesDollar;
        bonusTexts[1] = RaceCanvas.intToDigits(0);
        if(infoTexts == null)
        {
            infoTexts = new byte[2][][];
            infoTexts[0] = new byte[4][];
            infoTexts[1] = new byte[2][];
        }
        // Lap info panel. Row 0 is a text, the place and "/total"; row 1 is a text and the last
        // lap time. moveRacers() fills the empty entries.
        infoTexts[0][0] = bytesSpeedA;
        infoTexts[0][1] = bytesEmpty;
        infoTexts[0][2] = bytesSlash;
        infoTexts[0][3] = RaceCanvas.intToDigits(racers.length);
        infoTexts[1][0] = bytesSpeedB;
        infoTexts[1][1] = bytesEmpty;
        if(!canvas.isModelLoaded())
            canvas.loadCarModel();
        // Car container scaled to 0.1 and created once. The driver node and car model from the
        // canvas are attached on each enter(), and dispose() removes the nodes the canvas returns
        // again.
        if(carGroup == null)
        {
            carGroup = new Group();
            carGroup.setScale(0.1F, 0.1F, 0.1F);
            world.addChild(carGroup);
        }
        progress = 50;
        Node driver = canvas.detachCarNode();
        carGroup.addChild(driver);
        Group carModel;
        // The car model gets its compositing set before it is attached. Both nodes are then driven
        // by clip tracks on the animation manager, starting with clip 0.
        SceneUtil.applyCompositing(carModel = canvas.detachBackgroundGroup(), 66, true, true, 0.0F, 0.0F);
        carGroup.addChild(carModel);
        carAnim = canvas.getAnimManager().createTrack(5, driver);
        carAnim.play(0, true, true);
        wheelAnim = canvas.getAnimManager().createTrack(5, carModel);
        wheelAnim.play(0, true, true);
        // Effects are attached after the car, so they share carGroup's transform.
        loadEffects();
        progress = 80;
        // Sky model for this track. viewTransform is reset so an earlier race's rotation does not
        // carry over.
        int skyId = canvas.getTrackSkyId();
        viewNode = canvas.getExtraModel(skyId);
        SceneUtil.applyCompositing(viewNode, 68, false, false, 0.0F, 0.0F);
        if(viewTransform == null)
            viewTransform = new Transform();
        else
            viewTransform.setIdentity();
        progress = 85;
        // Grid placement. The player (racer 0) gets the highest slot and starts at the back.
        for(int i = 0; i < racers.length; i++)
        {
            int slot = racers.length - i - 1;
            // staggered grid: two cars per row, rows one unit apart
            int startDistance = FixedMath.div(track.totalLength - (((slot & ~1) << 16) + ((slot & 1) << 14)), track.totalLength);
            track.setProgress(racers[i].trackPos, startDistance);
            // Even slots sit at lane -0.7 and odd slots at +0.7. Example: slot 3 is placed 2.0 +
            // 0.25 = 2.25 units before the line, beside slot 2 at 2.0.
            racers[i].lane = slot % 2 == 0 ? -45875 : 45875;
            racers[i].targetLane = racers[i].lane;
            // Lap -1 puts the grid before the line. Crossing the line at the start makes it lap 0,
            // and the time run from the grid carries into the first lap.
            racers[i].lap = -1;
        }

        // A move with frameDelta 0 places every racer on the path without writing velocities. The
        // sorts then set the starting order, ranks and draft targets.
        moveRacers();
        initOrder();
        sortByDistance();
        sortByStanding();
        // Find the player's segment with a full search, then align the car heading with the track.
        playerSegment = findSegment(player.position[0], player.position[2], (byte)-1);
        trackHeading = FixedMath.atan2(player.direction[0], player.direction[2]);
        carHeading = trackHeading;
        updateCarTransform();
        updateTrackVec();
        updateHeadingVec();
        // One opponent model per entry of the track's opponent set, minus one. Each is a copy of
        // the car model plus that entry's style model, and it stays disabled so only paint()'s
        // explicit render shows it.
        short opponentSet = canvas.getTrackCode();
        int tailCount = canvas.countTrack(opponentSet) - 1;
        tailNodes = new Node[tailCount];
        for(int i = 0; i < tailCount; i++)
        {
            Group tail;
            (tail = new Group()).addChild((Node)carModel.duplicate());
            tail.setScale(0.1F, 0.1F, 0.1F);
            tail.setRenderingEnable(false);
            tailNodes[i] = tail;
            world.addChild(tail);
            int entry = canvas.findTrackIndexOf(opponentSet, i, canvas.getCurrentTrack());
            short modelId = canvas.getTrackStyle(entry);
            tail.addChild((Node)canvas.getBgModel(modelId).duplicate());
        }

        progress = 95;
        // Place the camera once and record its segment before the first frame.
        updateCamera();
        // scratchPos is only used as a three-int scratch buffer here.
        int ai[] = scratchPos;
        cameraController.getPosition(ai);
        cameraSegment = findSegment(ai[0], ai[2], (byte)-1);
        canvas.getSoundPlayer().stopAll();
        progress = 100;
        // Everyone holds still with the brakes on until the countdown ends. Countdown stage 4 is
        // the intro camera move.
        player.autoAccel = false;
        player.braking = true;
        raceStarted = false;
        countdown = 4;
        redraw = true;
        updateCountdown();
        // The camera is reused across races, so its projection is reset to the resting field of
        // view.
        camera.setPerspective(FixedMath.toFloat(RaceCanvas.toAngle(796)), FixedMath.toFloat(aspect), FixedMath.toFloat(520), FixedMath.toFloat(2293760));
        // Soft keys for the card; soft key 4 there dismisses it.
        canvas.setSoftKeys(0, 4);
        running = false;
    }

    /**
     * Attaches the effect models to carGroup and rebuilds their animation tracks. It must run
     * after carGroup and cameraOffsets are set. Nodes are created only once and left hidden; only
     * the brake lights are replaced each time, because that model depends on the track layout.
     */
    private void loadEffects()
    {
        if(boostNode == null)
        {
            boostNode = canvas.getCarModel(12);
            carGroup.addChild(boostNode);
        }
        boostNode.setRenderingEnable(false);
        boostAnim = canvas.getAnimManager().createTrack(0, boostNode);
        progress = 55;
        if(brakeLights != null)
            carGroup.removeChild(brakeLights);
        brakeLights = canvas.getCarModel(canvas.getTrackLayout());
        carGroup.addChild(brakeLights);
        brakeLights.setRenderingEnable(true);
        progress = 60;
        for(int i = 0; i < flashCountA.length; i++)
        {
            flashCountA[i] = 0;
            if(flashNodesA[i] == null)
            {
                // Flash chain A uses car models 0, 1 and 2.
                flashNodesA[i] = canvas.getCarModel(i + 0);
                carGroup.addChild(flashNodesA[i]);
            }
            flashNodesA[i].setRenderingEnable(false);
        }

        progress = 65;
        progress = 70;
        if(skidNode == null)
        {
            skidNode = canvas.getCarModel(14);
            carGroup.addChild(skidNode);
        }
        skidNode.setRenderingEnable(false);
        skidAnim = canvas.getAnimManager().createTrack(2, skidNode);
        progress = 75;
        if(alarmNode == null)
        {
            alarmNode = canvas.getCarModel(13);
            carGroup.addChild(alarmNode);
        }
        alarmNode.setRenderingEnable(false);
        alarmAnim = canvas.getAnimManager().createTrack(3, alarmNode);
        // Index 0 is switched by the left flag in updateEffects() and index 1 by the right flag.
        // Each side gets a skid node (models 11 and 16) and a wheel-effect node (models 15 and
        // 17), both placed at (cameraOffsets[2j], cameraOffsets[2j + 1]).
        for(int j = 0; j < 2; j++)
        {
            if(sideNodes[j] == null)
            {
                int k = j == 0 ? 11 : 16;
                sideNodes[j] = canvas.getCarModel(k);
                carGroup.addChild(sideNodes[j]);
            }
            sideNodes[j].setRenderingEnable(false);
            sideNodes[j].setTranslation(FixedMath.toFloat(cameraOffsets[j << 1]), 0.0F, FixedMath.toFloat(cameraOffsets[(j << 1) + 1]));
            sideAnims[j] = canvas.getAnimManager().createTrack(1, sideNodes[j]);
            if(wheelNodes[j] == null)
            {
                int l = j == 0 ? 15 : 17;
                wheelNodes[j] = canvas.getCarModel(l);
                carGroup.addChild(wheelNodes[j]);
            }
            wheelNodes[j].setRenderingEnable(false);
            wheelNodes[j].setTranslation(FixedMath.toFloat(cameraOffsets[j << 1]), 0.0F, FixedMath.toFloat(cameraOffsets[(j << 1) + 1]));
            wheelAnims[j] = canvas.getAnimManager().createTrack(4, wheelNodes[j]);
        }

    }

    /**
     * Builds the track from a binary resource stream and fills segmentNodes, segmentBounds and the
     * path points. The stream holds, in order: start and end segment indices; shapes (four int
     * bounds, then points of three ints plus a bend byte); one skipped byte; a texture index; mesh
     * indices; and, for each segment, x, z, rotation, mirror flag, shape index and its mesh
     * pieces.
     */
    private void loadTrack(short trackId) throws IOException
    {
        trackGroup = new Group();
        world.addChild(trackGroup);
        InputStream inputstream = canvas.getResourceArchive().openStream(trackId);
        DataInputStream datainputstream;
        // Counts and indices are read as signed bytes, so each must stay below 128.
        byte startIndex = (datainputstream = new DataInputStream(inputstream)).readByte();
        byte endIndex = datainputstream.readByte();
        byte shapeCount;
        int shapeBounds[][] = new int[shapeCount = datainputstream.readByte()][4];
        int shapePoints[][][] = new int[shapeCount][][];
        for(byte shape = 0; shape < shapeCount; shape++)
        {
            shapeBounds[shape][0] = datainputstream.readInt();
            shapeBounds[shape][1] = datainputstream.readInt();
            shapeBounds[shape][2] = datainputstream.readInt();
            shapeBounds[shape][3] = datainputstream.readInt();
            byte pointCount = datainputstream.readByte();
            shapePoints[shape] = new int[pointCount][4];
            for(byte point = 0; point < pointCount; point++)
            {
                shapePoints[shape][point][0] = datainputstream.readInt();
                shapePoints[shape][point][1] = datainputstream.readInt();
                shapePoints[shape][point][2] = datainputstream.readInt();
                shapePoints[shape][point][3] = datainputstream.readByte();
            }

        }

        // One byte is skipped before the texture index.
        datainputstream.readByte();
        short textureId = ResourceIds.textures[datainputstream.readShort()];
        Image2D image = canvas.getImage(textureId);
        byte meshCount;
        Object3D meshes[] = new Object3D[meshCount = datainputstream.readByte()];
        for(byte mesh = 0; mesh < meshCount; mesh++)
        {
            // Mesh entries are indices into ResourceIds.meshes. A missing geometry is reported and
            // its slot is left null.
            short meshId = ResourceIds.meshes[datainputstream.readShort()];
            meshes[mesh] = canvas.getNode(meshId);
            if(meshes[mesh] == null)
                System.err.println(new StringBuffer("Error: Missing geom at index ").append(mesh).toString());
        }

        // The same texture image is applied to every mesh.
        SceneUtil.setTextureImage(meshes, image, true);
        // Cache of mirrored copies per mesh index, filled on first use and shared by all mirrored
        // segments.
        Object3D mirrored[] = new Object3D[meshCount];
        segmentCount = datainputstream.readByte();
        segmentBounds = new Rect[segmentCount];
        segmentNodes = new Node[segmentCount];
        for(int seg = 0; seg < segmentCount; seg++)
        {
            float x = FixedMath.toFloat(datainputstream.readInt());
            float z = FixedMath.toFloat(datainputstream.readInt());
            short rotation = datainputstream.readShort();
            byte mirror = datainputstream.readByte();
            byte shape = datainputstream.readByte();
            // Record the z of the start segment and the z distance to the end segment, used as the
            // quick-mode length.
            if(seg == startIndex)
                startSegment = FixedMath.toFixed(z);
            if(seg == endIndex)
                lapSegments = FixedMath.toFixed(z) - startSegment;
            Transform transform;
            (transform = new Transform()).postTranslate(x, 0.0F, z);
            if(mirror != 0)
                transform.postScale(-1F, 1.0F, 1.0F);
            transform.postRotate(-rotation, 0.0F, 1.0F, 0.0F);
            Group group;
            (group = new Group()).setTransform(transform);
            for(byte pieces = datainputstream.readByte(); pieces-- > 0;)
            {
                short meshIndex = datainputstream.readShort();
                Object3D object3d = meshes[meshIndex];
                if(mirror != 0)
                {
                    // Scaling by -1 reverses triangle facing, so the mirrored copy has its winding
                    // flipped once and is then shared.
                    if(mirrored[meshIndex] == null)
                    {
                        mirrored[meshIndex] = object3d.duplicate();
                        SceneUtil.flipWinding((Node)mirrored[meshIndex]);
                    }
                    object3d = mirrored[meshIndex];
                }
                // Each piece is duplicated so the segment owns its own node, because an M3G node
                // can have only one parent.
                group.addChild((Node)object3d.duplicate());
            }

            trackGroup.addChild(group);
            segmentNodes[seg] = group;
            int points[][] = shapePoints[shape];
            // Shape points become homogeneous world coordinates through the segment transform and
            // are appended to the path in stream order. Mirroring negates the bend, so left and
            // right turns swap.
            float af[] = new float[4 * points.length];
            for(int i = 0; i < points.length; i++)
            {
                af[i << 2] = FixedMath.toFloat(points[i][0]);
                af[(i << 2) + 1] = FixedMath.toFloat(points[i][1]);
                af[(i << 2) + 2] = FixedMath.toFloat(points[i][2]);
                af[(i << 2) + 3] = 1.0F;
            }

            transform.transform(af);
            for(int i = 0; i < points.length; i++)
            {
                int bend = points[i][3];
                if(mirror != 0)
                    bend = -bend;
                track.addPoint(FixedMath.toFixed(af[i << 2]), FixedMath.toFixed(af[(i << 2) + 1]), FixedMath.toFixed(af[(i << 2) + 2]), bend);
            }

            // Segment bounds: the shape box's four corners (x from box[0] or box[2], z from box[1]
            // or box[3]) are transformed, and an axis-aligned box is taken around them. The y
            // slots of vertArr are not written here; only x and z are read back.
            int box[] = shapeBounds[shape];
            float corners[];
            (corners = vertArr)[0] = FixedMath.toFloat(box[0]);
            corners[2] = FixedMath.toFloat(box[1]);
            corners[3] = 1.0F;
            corners[4] = FixedMath.toFloat(box[0]);
            corners[6] = FixedMath.toFloat(box[3]);
            corners[7] = 1.0F;
            corners[8] = FixedMath.toFloat(box[2]);
            corners[10] = FixedMath.toFloat(box[1]);
            corners[11] = 1.0F;
            corners[12] = FixedMath.toFloat(box[2]);
            corners[14] = FixedMath.toFloat(box[3]);
            corners[15] = 1.0F;
            transform.transform(corners);
            segmentBounds[seg] = new Rect();
            segmentBounds[seg].minX = FixedMath.toFixed(Math.min(Math.min(corners[0], corners[4]), Math.min(corners[8], corners[12])));
            segmentBounds[seg].minY = FixedMath.toFixed(Math.min(Math.min(corners[2], corners[6]), Math.min(corners[10], corners[14])));
            segmentBounds[seg].maxX = FixedMath.toFixed(Math.max(Math.max(corners[0], corners[4]), Math.max(corners[8], corners[12])));
            segmentBounds[seg].maxY = FixedMath.toFixed(Math.max(Math.max(corners[2], corners[6]), Math.max(corners[10], corners[14])));
        }
        // Tangents need every point, so they are computed after the whole stream has been read.
        datainputstream.close();

        track.computeTangents();
    }

    /**
     * Bend value of path point i. It is 0 on straights; the sign gives the turn direction and the
     * magnitude chooses the corner gear through gearForBend().
     */
    private int bendAt(int i)
    {
        return track.segments[i].flag;
    }

    /**
     * Starts the current countdown stage: it sets the camera move and the stage time, then plays
     * sound 0 for stages above 0 and sound 1 at stage 0. No sound is played unless uiState is
     * UI_NONE, so the card stays silent.
     */
    private void updateCountdown()
    {
        Waypoint waypoint;
        // Offsets are in world axes, not along the track. The eye sits at (+0.28, +0.2, +0.4) from
        // the player, and the look point moves from z - 0.2 to z + 0.076, both 0.07 up.
        int i1 = (waypoint = player).position[0] + 18350;
        int i2 = waypoint.position[1] + 13107;
        int i3 = waypoint.position[2] + 26214;
        int j2 = waypoint.position[0];
        int i = waypoint.position[1] + 4588;
        int j = waypoint.position[2] - 13107;
        int k2 = waypoint.position[0];
        int k = waypoint.position[1] + 4588;
        int l = waypoint.position[2] + 5000;
        switch(countdown)
        {
        // Stage 3 switches to the race camera. It starts 0.1 above the chase eye and eases down
        // over 3000 ms, then falls through to the normal 1000 ms stage time.
        case 3:
            {
                int al[] = idealLook;
                int ai[] = idealEye;
                computeViewPoints(al, ai);
                cameraController.setPose(ai[0], ai[1] + 6554, ai[2], al[0], al[1], al[2]);
                cameraController.setTimedPose(ai[0], ai[1], ai[2], al[0], al[1], al[2], 3000L, 3000L);
            }
            // fall through

        case 0:
        case 1:
        case 2:
            countdownTimer = 1000;
            break;

        // Stage 4 is the intro. The car plays clip 12 at speed 128, and the stage lasts the
        // computed delta plus 800 ms while the camera eases between the two poses.
        case 4:
            {
                int k1 = (int)canvas.getAnimManager().computeDelta(5, 12);
                cameraController.setPose(i1, i2, i3, j2, i, j);
                cameraController.setTimedPose(i1, i2, i3, k2, k, l, 0L, k1 + 800);
                carAnim.setSpeed(128);
                carAnim.play(12, true, false);
                wheelAnim.play(12, true, false);
                countdownTimer = k1 + 800;
                break;
            }

        default:
            break;
        }
        if(uiState == UI_NONE)
        {
            SoundManager sound = canvas.getSoundPlayer();
            if(countdown > 0)
            {
                sound.play(0);
                return;
            }
            sound.play(1);
        }
    }

    /**
     * Forces a full HUD repaint. During a live race that is not paused, it also opens the pause
     * menu and stops all sound.
     */
    public final void resume()
    {
        redraw = true;
        if(!pauseOpen && uiState == UI_NONE)
        {
            pauseOpen = true;
            uiState = UI_MAIN_MENU;
            canvas.setSoftKeys(3, 6);
            canvas.getSoundPlayer().stopAll();
            buildMenus();
        }
    }

    /**
     * Releases the race. It stops sound, frees images, removes the canvas's returned car nodes,
     * opponent models and segment nodes from the scene, and drops references so they can be
     * collected. The world, camera and effect nodes stay for the next enter().
     */
    public final void dispose()
    {
        canvas.getSoundPlayer().stopAll();
        canvas.releaseImages(255);
        if(carGroup != null)
        {
            Node node;
            if((node = canvas.detachCarNode()) != null)
                carGroup.removeChild(node);
            Group group;
            if((group = canvas.detachBackgroundGroup()) != null)
                carGroup.removeChild(group);
        }
        if(tailNodes != null)
        {
            for(int i = 0; i < tailNodes.length; i++)
                if(tailNodes[i] != null)
                {
                    world.removeChild(tailNodes[i]);
                    tailNodes[i] = null;
                }

            tailNodes = null;
        }
        viewNode = null;
        if(trackGroup != null)
        {
            if(segmentNodes != null)
            {
                for(int j = 0; j < segmentNodes.length; j++)
                    trackGroup.removeChild(segmentNodes[j]);

            }
            if(world != null)
                world.removeChild(trackGroup);
            trackGroup = null;
        }
        if(segmentBounds != null)
            segmentBounds = null;
        if(track != null)
            track = null;
        carAnim = null;
        wheelAnim = null;
        boostAnim = null;
        skidAnim = null;
        alarmAnim = null;
        if(sideAnims != null)
        {
            for(int k = 0; k < sideAnims.length; k++)
                sideAnims[k] = null;

        }
        if(wheelAnims != null)
        {
            for(int l = 0; l < wheelAnims.length; l++)
                wheelAnims[l] = null;

        }
        tailNodes = null;
        orderedRacers = null;
        renderOrder = null;
        racers = null;
        finishOrder = null;
        player = null;
        nextRacer = null;
        prevRacer = null;
        startPos = null;
        startSpeed = null;
        startRefs = null;
        followTarget = null;
        driftAnim = null;
        canvas.requestGc(false);
    }

    /**
     * Advances the race by i milliseconds. The steps run in order: timers and effects, the
     * countdown (which returns early), slipstream, path movement and sorting, AI lane choice and
     * motion, crash or car animation, steering and drift, collisions, boost, effects, camera,
     * finish handling, corner gears, HUD text and engine sound. When the guard fails (not ready,
     * still loading, or a card is up) only canvas.updateChannels() runs; while paused, nothing
     * runs.
     */
    public final void update(int i)
    {
        if(isReady() && progress >= 100 && uiState != UI_RESULT_SCREEN && uiState != UI_RESULT_INFO)
        {
            // A finished or abandoned race returns the car to its idle clip and switches to screen
            // 0.
            if(exitRequested)
            {
                carAnim.play(0, true, false);
                wheelAnim.play(0, true, false);
                canvas.setScreen(0, (byte)25);
                return;
            }
            if(pauseOpen)
                return;
            frameDelta = i;
            scaledDelta = FixedMath.mul(frameDelta << 16, 66);
            revLevel = 0;
            Waypoint self;
            // revLevel is the player's position inside the current gear's speed band, from 0 to
            // 1, capped at 72090 (1.1). It only drives the rev needle in paint(). startPos and
            // startSpeed must have an entry for every gear the player can select.
            if((self = player).speed > startPos[self.getGear()])
                revLevel = FixedMath.mul(self.speed - startPos[self.getGear()], startSpeed[self.getGear()]);
            if(revLevel > 72090)
                revLevel = 72090;
            // The sliding icon moves left by 30000/65536 pixels per millisecond, about 9 pixels in
            // a 20 ms frame. When it crosses the screen centre it snaps there and waits 700 ms,
            // then moves on, and it is switched off once it is fully past the left edge.
            if(shockActive)
            {
                int shockPos;
                if((shockPos = shockX >> 16) == canvas.getHalfWidth() && shockTimer < 700)
                {
                    shockTimer += i;
                } else
                {
                    int step = FixedMath.mul(30000, i << 16);
                    shockX -= step;
                    int newPos = shockX >> 16;
                    if(shockPos > canvas.getHalfWidth() && newPos < canvas.getHalfWidth())
                    {
                        shockX = canvas.getHalfWidth() << 16;
                    } else
                    {
                        int iconWidth;
                        if(newPos < -((iconWidth = canvas.getUiGraphics().measureWidth(shockIcon, 0)) >> 1))
                            shockActive = false;
                    }
                }
            }
            if(flashTimer > 0)
                flashTimer -= i;
            if(boostCooldown > 0)
                boostCooldown -= i;
            if(penaltyTimer > 0)
                penaltyTimer -= i;
            // Once the player finishes, every racer brakes and boost ends. The 5-second finish
            // timer below then fast-forwards the AI.
            if(player.finished)
            {
                for(int k = 0; k < racers.length; k++)
                    racers[k].braking = true;

                player.braking = true;
                player.setBoost(false);
            }
            // Brake lights show while braking, while engine braking, after an auto downshift, or
            // after a collision. A crash forces them off.
            boolean brakeLit = !(!player.braking && !player.engineBraking && !penaltyFlag && flashTimer <= 0 || exploding);
            if(brakeLit && !brakeLights.isRenderingEnabled())
                brakeLights.setRenderingEnable(true);
            else if(!brakeLit && brakeLights.isRenderingEnabled())
                brakeLights.setRenderingEnable(false);
            // Before the start only the countdown, effects, car animation and camera run. The
            // countdown waits while a screen fade is active.
            if(!raceStarted)
            {
                if(!canvas.isFadeActive())
                {
                    countdownTimer -= frameDelta;
                    if(countdownTimer <= 0)
                        if(--countdown < 0)
                        {
                            // Start of the race: every racer begins accelerating, wheel effects
                            // are forced on for 500 ms, and the boost refill waits 5000 ms.
                            raceStarted = true;
                            wheelAnim.play(0, true, false);
                            penaltyTimer = 500;
                            boostCooldown = 5000;
                            for(int k = 0; k < racers.length; k++)
                                racers[k].autoAccel = true;

                            camera.setPerspective(FixedMath.toFloat(RaceCanvas.toAngle(796)), FixedMath.toFloat(aspect), FixedMath.toFloat(520), FixedMath.toFloat(2293760));
                            brakeLights.setRenderingEnable(false);
                        } else
                        {
                            updateCountdown();
                        }
                    updateAlarm(frameDelta);
                    updateEffects();
                    updateCarAnimation(frameDelta);
                    updateCamera();
                    updateVisibleSegments();
                }
                return;
            }
            // Rank before this frame's sorting, so the place text is refreshed only when the rank
            // changes.
            int oldRank = player.rank;
            int step = scaledDelta;
            // Slipstream: keep or drop the current target, otherwise look for a new one, then
            // decay the bonus whenever there is no full slipstream.
            slipstream:
            {
                if(followActive)
                {
                    // The target must still be within 4.0 ahead and within about a third of a
                    // lane. The first 0.5 of following only counts up slipTime; after that
                    // boostBonus grows by 0.1 per second, up to 0.15.
                    if(player.speed > 0 && isCloseAhead(followTarget) && isSameLane(followTarget))
                    {
                        if(slipTime < 32768)
                        {
                            slipTime += step;
                            break slipstream;
                        }
                        boostBonus += FixedMath.mul(6554, step);
                        if(boostBonus > 9830)
                            boostBonus = 9830;
                        break slipstream;
                    }
                    followActive = false;
                    targetAhead = false;
                }
                if(player.speed > 0)
                {
                    // The search starts at the racer just ahead of the player in progress order
                    // and wraps around. It stops at the first racer that is not close ahead.
                    int own = 0;
                    for(int k = 0; k < orderedRacers.length; k++)
                        if(orderedRacers[k] == player)
                        {
                            own = k;
                            break;
                        }

                    int next;
                    if((next = own + 1) >= orderedRacers.length)
                        next = 0;
                    do
                    {
                        if(!isCloseAhead(orderedRacers[next]))
                            break;
                        if(isSameLane(orderedRacers[next]))
                        {
                            followActive = true;
                            followTarget = orderedRacers[next];
                            slipTime = 0;
                            if(drifting && !exploding)
                                break slipstream;
                            // The warning tab is re-centred for the new slipstream message, unless
                            // a drift message is using the row.
                            setMessage(warningWidth, 3);
                            break slipstream;
                        }
                        next++;
                        if(next >= orderedRacers.length)
                            next = 0;
                    } while(next != own);
                }
                // The bonus fades at a quarter of its growth rate, 0.025 per second.
                if((!followActive || slipTime < 32768) && boostBonus > 0)
                {
                    boostBonus -= FixedMath.mul(6554, step >> 2);
                    if(boostBonus < 0)
                        boostBonus = 0;
                }
            }
            // Move along the path, then re-sort: orderedRacers by progress for neighbour checks,
            // and renderOrder by lap for ranks and draft targets.
            moveRacers();
            sortByDistance();
            sortByStanding();
            // Each racer's draft eases toward its target by 0.01 per second of scaledDelta,
            // without overshooting.
            for(int k = 0; k < renderOrder.length; k++)
            {
                Waypoint racer = renderOrder[k];
                if(racer.draft < racer.targetDraft)
                {
                    racer.draft += FixedMath.mul(655, scaledDelta);
                    if(racer.draft > racer.targetDraft)
                        racer.draft = racer.targetDraft;
                } else
                if(racer.draft > racer.targetDraft)
                {
                    racer.draft -= FixedMath.mul(655, scaledDelta);
                    if(racer.draft < racer.targetDraft)
                        racer.draft = racer.targetDraft;
                }
            }

            // AI lane choice, made each time laneTimer passes laneInterval. In priority order:
            // dodge a close racer ahead that is within half a lane; react by style to a close
            // racer behind; otherwise pick a lane from the bend.
            for(int k = 0; k < orderedRacers.length; k++)
            {
                Waypoint racer;
                if((racer = orderedRacers[k]) == player)
                    continue;
                racer.laneTimer += scaledDelta;
                if(racer.laneTimer <= racer.laneInterval)
                    continue;
                racer.laneTimer = 0;
                int ahead;
                // For the leader, the wrap makes "ahead" the lowest-progress racer. Since the
                // array is sorted, that gap is never positive, so the dodge test fails.
                if((ahead = k + 1) >= orderedRacers.length)
                    ahead = 0;
                Waypoint front = orderedRacers[ahead];
                int distance = FixedMath.mul(track.getProgress(racer.trackPos), track.totalLength);
                int frontDistance;
                int gap;
                // Distances are progress fractions multiplied by the path length, so gaps are in
                // path units.
                if((gap = (frontDistance = FixedMath.mul(track.getProgress(front.trackPos), track.totalLength)) - distance) > overtakeMin && gap < overtakeMax)
                {
                    int laneGap;
                    if((laneGap = front.lane - racer.lane) < 0)
                        laneGap = -laneGap;
                    if(laneGap < overtakeStep)
                    {
                        racer.targetLane = computeDodgeLane(racer, front);
                        continue;
                    }
                }
                int behind;
                // For the last racer the wrap makes "behind" the highest-progress racer, whose gap
                // is never positive, so the style reaction is skipped.
                if((behind = k - 1) < 0)
                    behind = orderedRacers.length - 1;
                Waypoint back = orderedRacers[behind];
                int backGap;
                if((backGap = distance - FixedMath.mul(track.getProgress(back.trackPos), track.totalLength)) > overtakeMin && backGap < overtakeMax)
                {
                    // Style 1 moves into the follower's lane to block it. Style 2 moves half a
                    // lane away from the follower, clamped to the road.
                    if(racer.style == 1)
                    {
                        racer.targetLane = back.lane;
                        continue;
                    }
                    if(racer.style == 2)
                    {
                        int lane;
                        if(back.lane < racer.lane)
                        {
                            if((lane = racer.lane + overtakeStep) > 65536)
                                lane = 65536;
                        } else
                        if((lane = racer.lane - overtakeStep) < -65536)
                            lane = -65536;
                        racer.targetLane = lane;
                        continue;
                    }
                }
                // On a straight, an unlocked racer aims for the lane of the upcoming corner
                // instead. The target is a quarter lane per bend step: bend -2 gives -0.5.
                int bend;
                if((bend = bendAt(track.getSegment(racer.trackPos))) == 0 && !racer.isShiftLocked())
                    bend = bendAt(racer.cornerIndex);
                racer.targetLane = bend << 14;
                // With no bend to follow, racers are spread once per straight across four lanes
                // (+0.6, +0.3, -0.3, -0.6), chosen by index plus point. laneNudged blocks another
                // spread until a bend sets a non-zero target.
                if(racer.targetLane == 0 && !racer.laneNudged)
                {
                    int point = track.getSegment(racer.trackPos);
                    switch(racer.index + point & 3)
                    {
                    case 0:
                        racer.targetLane = 39322;
                        break;

                    case 1:
                        racer.targetLane = 19661;
                        break;

                    case 2:
                        racer.targetLane = -19661;
                        break;

                    default:
                        racer.targetLane = -39322;
                        break;
                    }
                    racer.laneNudged = true;
                } else
                if(racer.targetLane != 0)
                    racer.laneNudged = false;
                // Random jitter of about 0.1 either way on every choice.
                racer.targetLane += canvas.randomInRange(0, 13107) - 6554;
            }

            // AI lane motion. A racer up to 3.0 behind a drifting or crashing player jumps
            // straight to its dodge lane. Others accelerate toward targetLane, with laneSpeed
            // reset to zero whenever the direction reverses, and every lane is clamped to plus or
            // minus 1.
            for(int k = 0; k < aiRacers.length; k++)
            {
                Waypoint racer = aiRacers[k];
                int distance = FixedMath.mul(track.getProgress(racer.trackPos), track.totalLength);
                int playerDistance;
                int gap;
                boolean closeBehind = (gap = (playerDistance = FixedMath.mul(track.getProgress(player.trackPos), track.totalLength)) - distance) > 0 && gap < 196608;
                if(closeBehind && (drifting || exploding))
                {
                    int lane = computeDodgeLane(racer, player);
                    racer.laneSpeed = 0;
                    racer.lane = lane;
                    continue;
                }
                if(racer.lane < racer.targetLane)
                {
                    if(racer.laneSpeed < 0)
                        racer.laneSpeed = 0;
                    else
                        racer.laneSpeed += FixedMath.mul(racer.laneAccel, scaledDelta);
                    racer.lane += FixedMath.mul(racer.laneSpeed, scaledDelta);
                } else
                if(racer.lane > racer.targetLane)
                {
                    if(racer.laneSpeed > 0)
                        racer.laneSpeed = 0;
                    else
                        racer.laneSpeed -= FixedMath.mul(racer.laneAccel, scaledDelta);
                    racer.lane += FixedMath.mul(racer.laneSpeed, scaledDelta);
                }
                if(racer.lane < -65536)
                    racer.lane = -65536;
                else
                if(racer.lane > 65536)
                    racer.lane = 65536;
            }

            trackHeading = FixedMath.atan2(player.direction[0], player.direction[2]);
            updateTrackVec();
            updateAlarm(frameDelta);
            updateEffects();
            // Crash in three phases: the spin clip from startCrash() plays out, then clip 11
            // plays, then the car sits at speed 0 for 900 ms. After that the idle clip returns and
            // the player is put back on lane 0.
            if(exploding)
            {
                int d = frameDelta;
                if(!crashSpin)
                {
                    if(!carAnim.isEnabled())
                    {
                        crashSpin = true;
                        crashDone = false;
                        carAnim.play(11, true, false);
                        wheelAnim.play(11, true, false);
                    } else
                    {
                        carAnim.update((long)d);
                        wheelAnim.update((long)d);
                    }
                } else
                if(!crashDone)
                {
                    if(!carAnim.isEnabled())
                    {
                        crashDone = true;
                        crashTimer = 0;
                        carAnim.setEnabled(false);
                        wheelAnim.setEnabled(false);
                        player.speed = 0;
                    } else
                    {
                        carAnim.update((long)d);
                        wheelAnim.update((long)d);
                    }
                } else
                if(crashTimer < 900)
                {
                    crashTimer += d;
                } else
                {
                    exploding = false;
                    carAnim.play(0, true, true);
                    wheelAnim.play(0, true, false);
                    player.lane = 0;
                    player.targetLane = 0;
                }
            } else
            {
                updateCarAnimation(frameDelta);
            }
            // Steering target: driftSteer while drifting (negated in bends with a positive bend
            // value) or while braking at the finish; otherwise straight ahead.
            if(finishing && player.braking)
                steerTarget = driftSteer;
            else
            if(drifting)
            {
                steerTarget = driftSteer;
                if(bendAt(track.getSegment(player.trackPos)) > 0)
                    steerTarget = -steerTarget;
            } else
            {
                steerTarget = 0;
            }
            // steerAngle moves toward the target at steerRate, or at the slower counterSteerRate
            // when it returns from an angle outside a drift, and it never overshoots. At steerRate
            // 200 a 20 ms frame moves 4000, so a full 51472 takes about 13 frames.
            int diff = steerTarget - steerAngle;
            int rate;
            if(steerAngle != 0 && !drifting)
            {
                rate = counterSteerRate;
                if(diff < 0)
                    rate = -rate;
            } else
            {
                rate = steerRate;
                if(diff < 0)
                    rate = -rate;
            }
            int change = FixedMath.mul(rate, frameDelta << 16);
            if(rate > 0 && change > diff || rate < 0 && change < diff)
                change = diff;
            steerAngle += change;
            carHeading = trackHeading + steerLean + steerAngle;
            updateHeadingVec();
            // Drift update. For the first 800 ms (driftGrace) the angle holds still and only the
            // message blinks, every 300 ms. After that the angle sways and the blink period
            // becomes 750 ms.
            if(drifting)
            {
                driftBlink -= frameDelta;
                if(driftGrace > 0)
                {
                    driftGrace -= frameDelta;
                    if(driftBlink <= 0)
                        driftBlink = 300;
                } else
                {
                    if(driftBlink <= 0)
                        driftBlink = 750;
                    // Called for its side effects: it refreshes rollTarget and leanAmount, and
                    // rollTarget sets the key push below.
                    computeCornerForce();
                    int driftStep = scaledDelta;
                    // The swing direction always points away from driftTarget, so the angle drifts
                    // off on its own at 0.5 + 0.45 x distance per second. Only held left or right
                    // brings it back, at 1.0 + 0.75 x |rollTarget| per second.
                    if(driftAngle < driftTarget && driftDir == 1)
                        driftDir = -1;
                    else
                    if(driftAngle > driftTarget && driftDir == -1)
                        driftDir = 1;
                    int sway = FixedMath.mul(65536, 32768 + FixedMath.mul(29491, Math.abs(driftAngle - driftTarget)));
                    driftAngle += driftDir * FixedMath.mul(sway, driftStep);
                    int push = 65536 + FixedMath.mul(49152, Math.abs(rollTarget));
                    if(driftLeft)
                        driftAngle -= FixedMath.mul(push, driftStep);
                    else
                    if(driftRight)
                        driftAngle += FixedMath.mul(push, driftStep);
                    // Inside the zone (within 0.5 of the target) the score grows six times as
                    // fast. Crossing the zone edge swaps the message between texts 106 and 166.
                    boolean wasInside = driftSide;
                    driftSide = Math.abs(driftAngle - driftTarget) <= 32768;
                    boolean changed = !wasInside && driftSide || wasInside && !driftSide;
                    driftScore += driftStep;
                    if(driftSide)
                        driftScore += FixedMath.mul(327680, driftStep);
                    if(changed)
                        setMessage(canvas.textWidth(driftSide ? 106 : 166), driftSide ? 0 : 1);
                    // An angle of plus or minus 1.0 spins the car out: the drift ends with no
                    // bonus and the crash starts.
                    if(Math.abs(driftAngle) >= 65536)
                    {
                        spinStage = 1;
                        stopDrift();
                        startCrash();
                    }
                    driftAnim.advance(frameDelta);
                }
            } else
            if(!quickMode)
            {
                // Lateral steering outside drifts. maxSteer limits steerAccel. During a full
                // slipstream, the target counts as close when it is less than 2.0 ahead.
                int maxSteer = accelMax;
                if(followActive && slipTime >= 32768)
                {
                    Waypoint target = followTarget;
                    int own = track.getProgress(player.trackPos);
                    int other;
                    int gap;
                    if((gap = FixedMath.mul((other = track.getProgress(target.trackPos)) - own, track.totalLength)) < 0 && target.lap > player.lap)
                        for(; gap < 0; gap += track.totalLength) ;
                    if(gap < 131072)
                        targetAhead = true;
                    else
                        targetAhead = false;
                }
                // Holding one side builds steerAccel at accelRate per second, eight times faster
                // when chasing a close slipstream target. Holding neither key or both keys brings
                // it back to zero at gripRate.
                if(leftHeld && !rightHeld)
                {
                    int amount = FixedMath.mul(accelRate, scaledDelta);
                    if(followActive && targetAhead)
                        amount <<= 3;
                    steerAccel -= amount;
                    if(steerAccel < -maxSteer)
                        steerAccel = -maxSteer;
                }
                if(rightHeld && !leftHeld)
                {
                    int amount = FixedMath.mul(accelRate, scaledDelta);
                    if(followActive && targetAhead)
                        amount <<= 3;
                    steerAccel += amount;
                    if(steerAccel > maxSteer)
                        steerAccel = maxSteer;
                }
                if(!leftHeld && !rightHeld || leftHeld && rightHeld)
                    if(steerAccel > 0)
                    {
                        steerAccel -= FixedMath.mul(gripRate, scaledDelta);
                        if(steerAccel < 0)
                            steerAccel = 0;
                    } else
                    if(steerAccel < 0)
                    {
                        steerAccel += FixedMath.mul(gripRate, scaledDelta);
                        if(steerAccel > 0)
                            steerAccel = 0;
                    }
                // Near standstill, with speed between -2.0 and about 0.94, steering has no effect.
                if(player.speed > -131072 && player.speed < 61440)
                    steerAccel = 0;
                steerLean = -(steerAccel >> 3);
                int laneStep = scaledDelta;
                Waypoint self2 = player;
                lateralDelta = 0;
                // Steering shift per frame: sin(steerAccel) x gripFactor, reduced by up to half at
                // top speed through getSpeedRatio(), multiplied by the frame time.
                if(!drifting)
                {
                    int sine;
                    int push = FixedMath.mul(sine = FixedMath.sin(steerAccel), gripFactor);
                    lateralDelta = FixedMath.mul(FixedMath.mul(65536 - FixedMath.mul(32768, self2.getSpeedRatio()), push), laneStep);
                }
                // Corner push, 20% stronger when the player is not holding the key that matches
                // the bend's sign.
                int corner = FixedMath.mul(computeCornerForce(), laneStep);
                if(drifting)
                    corner = 0;
                int bend;
                if((bend = bendAt(track.getSegment(self2.trackPos))) < 0 && !leftHeld || bend > 0 && !rightHeld)
                    corner = FixedMath.mul(corner, 78643);
                boolean wasTurning = turnFlag;
                turnFlag = false;
                // Time is sorted by how far across the lane the car sits: each quarter of
                // leanAmount feeds one of turnTimeA to turnTimeD, and the outer quarter raises
                // turnFlag. All four reset while off track.
                if(bend != 0)
                    if(offTrack)
                    {
                        turnTimeA = 0;
                        turnTimeB = 0;
                        turnTimeC = 0;
                        turnTimeD = 0;
                    } else
                    if(leanAmount < 16384)
                        turnTimeA += laneStep;
                    else
                    if(leanAmount < 32768)
                        turnTimeB += laneStep;
                    else
                    if(leanAmount < 49152)
                    {
                        turnTimeC += laneStep;
                    } else
                    {
                        turnTimeD += laneStep;
                        turnFlag = true;
                    }
                // Leaving the outer quarter keeps the warning alive for turnTimeD, counted down in
                // warningHold.
                if(!turnFlag && wasTurning)
                    warningHold = turnTimeD;
                else
                if(!turnFlag && warningHold > 0)
                    warningHold -= scaledDelta;
                // lateralVel eases toward the corner push at 0.125 per second, so the car slides
                // out gradually.
                if(lateralVel < corner)
                {
                    lateralVel += FixedMath.mul(8192, laneStep);
                    if(lateralVel > corner)
                        lateralVel = corner;
                } else
                if(lateralVel > corner)
                {
                    lateralVel -= FixedMath.mul(8192, laneStep);
                    if(lateralVel < corner)
                        lateralVel = corner;
                }
                // The lane may reach plus or minus 1.4. Beyond plus or minus 1.0 counts as off
                // track, which turns a drift into a crash.
                self2.lane += lateralDelta;
                self2.lane += lateralVel;
                if(self2.lane > 91750)
                    self2.lane = 91750;
                else
                if(self2.lane < -91750)
                    self2.lane = -91750;
                offTrack = self2.lane < -65536 || self2.lane > 65536;
                if(offTrack && drifting)
                {
                    spinStage = 1;
                    stopDrift();
                    startCrash();
                }
                // Roll eases toward rollTarget at 1.5 per second.
                if(rollAngle < rollTarget)
                {
                    rollAngle += FixedMath.mul(98304, laneStep);
                    if(rollAngle > rollTarget)
                        rollAngle = rollTarget;
                } else
                if(rollAngle > rollTarget)
                {
                    rollAngle -= FixedMath.mul(98304, laneStep);
                    if(rollAngle < rollTarget)
                        rollAngle = rollTarget;
                }
            }
            // Collisions between neighbours in progress order; the last racer is checked against
            // the first, with the gap wrapped by one path length. Cheap distance (0.52) and lane
            // (about 0.23) tests run before the quad overlap test.
            for(int k = 0; k < orderedRacers.length; k++)
            {
                int j;
                if((j = k + 1) == orderedRacers.length)
                    j = 0;
                Waypoint rear = orderedRacers[k];
                Waypoint front = orderedRacers[j];
                int rearDistance = track.getProgress(rear.trackPos);
                int frontDistance;
                int gap;
                if((gap = FixedMath.mul((frontDistance = track.getProgress(front.trackPos)) - rearDistance, track.totalLength)) < 0)
                    gap += track.totalLength;
                if(gap > 34078)
                    continue;
                int laneGap;
                if((laneGap = front.lane - rear.lane) < 0)
                    laneGap = -laneGap;
                if(laneGap > 15256)
                    continue;
                buildHitbox(rear, polyA);
                buildHitbox(front, polyB);
                if(!Polygon.overlaps(polyA, polyB, polyBuf))
                    continue;
                // On contact the rear car drops to three quarters of the front car's speed.
                rear.speed = FixedMath.mul(front.speed, 49152);
                if(rear == player)
                {
                    // For the player, the gear drops to the lowest gear whose top speed covers the
                    // new speed, or 0 if none does. A drifting player crashes; otherwise sound 5
                    // plays and the brake lights flash.
                    int newSpeed = rear.speed;
                    byte gear = 0;
                    for(byte g = 0; g < canvas.getTrackGearCount(); g++)
                        if(newSpeed <= player.gearSpeeds[g])
                        {
                            gear = g;
                            break;
                        }

                    player.setGear(gear);
                    redrawGear = true;
                    gearText = RaceCanvas.intToDigits(player.getGear() + 1);
                    if(drifting)
                    {
                        spinStage = 1;
                        stopDrift();
                        startCrash();
                    } else
                    {
                        SoundManager sound;
                        if(!(sound = canvas.getSoundPlayer()).isStarted(5))
                            sound.play(5);
                        flashTimer = 300;
                    }
                }
                if(rear == player || front == player)
                {
                    int force;
                    int impact;
                    // Side push = rear speed * pushScale * accelMax, capped at accelMax, applied
                    // away from the other car. It is written into steerAccel, so it decays like
                    // normal steering.
                    if((impact = FixedMath.mul(force = FixedMath.mul(rear.speed, pushScale), accelMax)) > accelMax)
                        impact = accelMax;
                    if(rear.lane > front.lane)
                        steerAccel = impact;
                    else
                        steerAccel = -impact;
                    canvas.vibrate2(250);
                }
            }

            // Boost state changes. Starting a boost restores the gear (unless shifting is locked)
            // and moves the field of view to 1024 over 1000 ms. Ending one clears the shake and
            // moves back to 796 over 3000 ms.
            if(player.isBoosting() && !boostActive)
            {
                boostActive = true;
                if(!player.isShiftLocked())
                {
                    player.restoreGear();
                    penaltyFlag = false;
                }
                startZoom(1024, 1000);
            } else
            if(!player.isBoosting())
            {
                if(boostActive)
                {
                    boostActive = false;
                    for(int k = 0; k < 3; k++)
                        camOffset[k] = 0;

                    startZoom(796, 3000);
                    animMain.setIndex(56, true, false);
                }
                // Without boost, the meter refills at 37 per millisecond in 16.16, about 0.56 per
                // second, once boostCooldown has run out. It is capped at 100.0.
                idleTime += frameDelta;
                if(boostCooldown <= 0 && (boostMeter += FixedMath.mul(37, frameDelta << 16)) >= 6553600)
                    boostMeter = 6553600;
            } else
            if(boostActive)
                if(brakeTimer <= 0)
                {
                    // Boosting drains 2400 per millisecond, about 36.6 per second, so a full meter
                    // lasts about 2.7 s and the minimum of 25.0 about 0.7 s. An empty meter ends
                    // the boost.
                    if((boostMeter -= FixedMath.mul(2400, frameDelta << 16)) < 0)
                    {
                        boostMeter = 0;
                        player.setBoost(false);
                        animMain.setIndex(56, true, false);
                    }
                    if(boostReady)
                    {
                        shakeAmp = FixedMath.mul(FixedMath.progress(0, 196608, player.getBoostTime()), shakeMax);
                        for(int k = 0; k < 3; k++)
                            camOffset[k] = canvas.randomInRange(0, shakeAmp << 1) - shakeAmp;

                    }
                } else
                {
                    brakeTimer -= frameDelta;
                    if(brakeTimer <= 0)
                        player.setBoost(false);
                }
            int effectDelta = frameDelta;
            boolean boosting = player.isBoosting();
            boostReady = boosting && (!zoomActive || zoomTarget != 796) && brakeTimer <= 0;
            // The boost and skid effect nodes follow their flags: the clip starts when a node is
            // shown, stops when it is hidden, and advances otherwise.
            if(boosting && !boostNode.isRenderingEnabled())
            {
                boostNode.setRenderingEnable(true);
                boostAnim.play(0, true, true);
            } else
            if(!boosting && boostNode.isRenderingEnabled())
            {
                boostNode.setRenderingEnable(false);
                boostAnim.setEnabled(false);
            } else
            if(boosting)
                boostAnim.update((long)effectDelta);
            if(boostReady && !skidNode.isRenderingEnabled())
            {
                skidNode.setRenderingEnable(true);
                skidAnim.play(0, true, true);
            } else
            if(!boostReady && skidNode.isRenderingEnabled())
            {
                skidNode.setRenderingEnable(false);
                skidAnim.setEnabled(false);
            } else
            if(boostReady)
                skidAnim.update((long)effectDelta);
            // The last segment is kept when the player is outside every segment box.
            byte seg;
            if((seg = findSegment(player.position[0], player.position[2], playerSegment)) != -1)
                playerSegment = seg;
            updateCarTransform();
            updateCamera();
            updateVisibleSegments();
            int finishDelta = frameDelta;
            // Five seconds after the player finishes, the AI are released and the rest of the race
            // runs in steps 32 times larger until every racer has finished. moveRacers() reports
            // completion only when every racer had already finished at the start of that call.
            if(finishing)
            {
                finishTimer += finishDelta;
                if(finishTimer >= 5000)
                {
                    canvas.setSoftKeys(0, 0);
                    for(int k = 0; k < aiRacers.length; k++)
                        aiRacers[k].braking = false;

                    frameDelta <<= 5;
                    scaledDelta <<= 5;
                    while(!moveRacers()) ;
                    // When canvas.isRacing() is true, the drift total times
                    // CareerScreen.statDivisor is added as money and recorded as the drift bonus.
                    if(canvas.isRacing())
                    {
                        int reward = driftTotal * CareerScreen.statDivisor;
                        canvas.addMoney(reward);
                        canvas.setDriftBonus(reward);
                    }
                    // finishCount is reused to hold the player's finishing index. A tie in total
                    // time with the racer ahead moves the player in front; as the loop continues
                    // downward, this repeats through a run of ties.
                    finishCount = 0;
                    for(int k = finishOrder.length - 1; k >= 1; k--)
                        if(finishOrder[k] == player)
                        {
                            finishCount = k;
                            if(player.totalTime == finishOrder[k - 1].totalTime)
                            {
                                finishOrder[k] = finishOrder[k - 1];
                                finishOrder[k - 1] = player;
                                finishCount = k - 1;
                            }
                        }

                    // Results, finishing order and the three statistics are passed to the canvas.
                    // update() then leaves the screen on the next frame.
                    canvas.onRaceResult(finishCount);
                    canvas.setWaypoints(finishOrder);
                    canvas.setStatB((int)bestLap);
                    canvas.setStatA(player.totalTime);
                    canvas.setStatC(bestDrift);
                    exitRequested = true;
                }
            }
            int flashDelta = frameDelta;
            if(lapFlash)
            {
                lapFlashTimer += flashDelta;
                if(lapFlashTimer >= 4000)
                    lapFlash = false;
            }
            if(bestFlash)
            {
                bestFlashTimer += flashDelta;
                if(bestFlashTimer >= 4000)
                    bestFlash = false;
            }
            // When the bonus display ends, the tab is re-centred for any pending warning and the
            // strip is repainted.
            if(bonusTimer > 0)
            {
                bonusTimer -= frameDelta;
                if(bonusTimer <= 0)
                {
                    if(!drifting && !exploding && (overtakeReady || sideWarning))
                        setMessage(warningWidth, 3);
                    redrawHud = true;
                }
            }
            // Corner gearing for every racer. The next corner is the first bent point after the
            // current bend, or after the current straight. Within its range, a racer shifts down
            // to gearForBend() and remembers the corner; elsewhere, on a straight and not locked,
            // its gear is restored.
            for(int k = 0; k < racers.length; k++)
            {
                int point = track.getSegment(racers[k].trackPos);
                int bend = bendAt(point);
                int next = findStraight(point);
                next++;
                if(next >= track.pointCount)
                    next = 0;
                while(bendAt(next) == 0)
                {
                    next++;
                    if(next >= track.pointCount)
                        next = 0;
                }
                int corner = next;
                if(racers[k].cornerIndex == corner)
                    continue;
                // The player with automatic gears, unlocked, whose remembered corner is the point
                // it is on, skips the range check and restores the gear at once.
                if(racers[k].cornerIndex != point || racers[k] != player || !autoGears || player.isShiftLocked())
                {
                    int cornerEnd;
                    if((cornerEnd = findStraight(corner)) == racers[k].cornerEnd)
                        continue;
                    int cornerBend = bendAt(corner);
                    // Distance to the corner start, wrapping by a full lap (1.0 of progress) when
                    // the corner lies past the line.
                    int cornerStart = track.getDistanceAt(corner);
                    int position = track.getProgress(racers[k].trackPos);
                    int ahead;
                    if((ahead = cornerStart - position) < 0)
                        ahead = cornerStart + 65536 - position;
                    int distance = FixedMath.mul(ahead, track.totalLength);
                    // The player uses rangeDefault; AI racers use the range for their style.
                    int range = rangeDefault;
                    if(k != 0)
                        if(racers[k].style == 1)
                            range = rangeSide;
                        else
                        if(racers[k].style == 0)
                            range = rangeFront;
                        else
                            range = rangeBack;
                    if(distance <= range)
                    {
                        byte gear = gearForBend(cornerBend);
                        // No downshift while the player is boosting, or when the racer is already
                        // at or below the corner gear.
                        if(racers[k].getGearCap() > gear && (racers[k] != player || !boostActive))
                        {
                            racers[k].shiftDownTo(gear);
                            redrawGear = true;
                            gearText = RaceCanvas.intToDigits(player.getGear() + 1);
                            if(racers[k] == player)
                                penaltyFlag = true;
                        }
                        racers[k].cornerIndex = corner;
                        racers[k].cornerEnd = findStraight(corner);
                        continue;
                    }
                    // Out of range, a locked racer, a racer in a bend, or a player with manual
                    // gears keeps its gear.
                    if(racers[k].isShiftLocked() || bend != 0 || racers[k] == player && !autoGears)
                        continue;
                }
                racers[k].restoreGear();
                penaltyFlag = false;
            }

            animMain.advance(frameDelta);
            if(player.rank != oldRank)
                placeTexts[0] = RaceCanvas.intToDigits(player.rank + 1);
            // The shown speed includes the slipstream bonus. Shifting right by 12 gives 16 per
            // unit of speed, so speed 10.0 displays as 160.
            int shownSpeed = player.speed;
            if(boostBonus > 0)
                shownSpeed += FixedMath.mul(shownSpeed, boostBonus);
            int offset;
            // writeDigits reports -1 when there is nothing new to show. Only other results update
            // digitOffset and the speed digits.
            if((offset = RaceCanvas.writeDigits(shownSpeed >> 12, speedDigits)) != -1)
            {
                redrawDigits = true;
                digitOffset = offset;
            }
            // Engine sounds start only when sounds 5, 1 and 0 are all silent and the car is not
            // crashing. Sound 4 plays during drifts, sound 3 while accelerating below the top gear
            // cap or braking while moving, and sound 2 at the top gear cap. Each play returns, so
            // at most one sound starts per frame.
            if(raceStarted)
            {
                SoundManager sound = canvas.getSoundPlayer();
                if(!exploding && !sound.isStarted(5) && !sound.isStarted(1) && !sound.isStarted(0))
                    if(drifting)
                    {
                        if(!sound.isStarted(4))
                        {
                            System.out.println("\u58f0\u97f322222");
                            sound.play(4);
                            return;
                        }
                    } else
                    if(!player.braking)
                    {
                        if(player.getGearCap() < player.gearCount - 1)
                        {
                            if(!sound.isStarted(3) && player.speed > 0)
                            {
                                sound.play(3);
                                return;
                            }
                        } else
                        if(!sound.isStarted(2))
                        {
                            sound.play(2);
                            return;
                        }
                    } else
                    if(player.braking && !sound.isStarted(3) && player.speed > 0)
                        sound.play(3);
            }
            return;
        }
        canvas.updateChannels((long)i);
    }

    /**
     * Places carGroup at the player's x and z (y stays 0) and turns it about y by carHeading,
     * converted from radians to degrees.
     */
    private void updateCarTransform()
    {
        carGroup.setTranslation(FixedMath.toFloat(player.position[0]), 0.0F, FixedMath.toFloat(player.position[2]));
        carGroup.setOrientation((float)Math.toDegrees(FixedMath.toFloat(carHeading)), 0.0F, 1.0F, 0.0F);
    }

    /**
     * Returns the first point at or after i with bend 0, wrapping at the end of the path; i itself
     * is returned when it is straight. The track needs at least one straight point, or this never
     * returns.
     */
    private int findStraight(int i)
    {
        int k1 = i;
        while(bendAt(k1) != 0) 
        {
            k1++;
            if(k1 >= track.pointCount)
                k1 = 0;
        }
        return k1;
    }

    /**
     * Writes a racer's footprint into polygon as a world-space quad. The bounds corners go in the
     * order (maxX,maxY), (minX,maxY), (minX,minY), (maxX,minY) at y 0. The player's quad follows
     * the drawn car heading and an AI's quad follows its path tangent. Rotation and position are
     * set on pivotGroup so M3G composes them into tmpXform, which then transforms each corner in
     * place.
     */
    private void buildHitbox(Waypoint waypoint, Polygon polygon)
    {
        matrix[0][0] = FixedMath.toFloat(bounds.maxX);
        matrix[0][1] = 0.0F;
        matrix[0][2] = FixedMath.toFloat(bounds.maxY);
        matrix[0][3] = 1.0F;
        matrix[3][0] = FixedMath.toFloat(bounds.maxX);
        matrix[3][1] = 0.0F;
        matrix[3][2] = FixedMath.toFloat(bounds.minY);
        matrix[3][3] = 1.0F;
        matrix[2][0] = FixedMath.toFloat(bounds.minX);
        matrix[2][1] = 0.0F;
        matrix[2][2] = FixedMath.toFloat(bounds.minY);
        matrix[2][3] = 1.0F;
        matrix[1][0] = FixedMath.toFloat(bounds.minX);
        matrix[1][1] = 0.0F;
        matrix[1][2] = FixedMath.toFloat(bounds.maxY);
        matrix[1][3] = 1.0F;
        int i;
        int j;
        if(waypoint == player)
        {
            i = headingVec[0];
            j = headingVec[1];
        } else
        {
            int k;
            i = FixedMath.sin(k = FixedMath.atan2(waypoint.direction[0], waypoint.direction[2]));
            j = FixedMath.cos(k);
        }
        float f = FixedMath.toFloat(i);
        float f1 = FixedMath.toFloat(j);
        // Row-major 4x4 matrix built from the heading's sine f and cosine f1, with y left
        // unchanged and a negated cosine in the first row.
        matrixFlat[0] = -f1;
        matrixFlat[4] = 0.0F;
        matrixFlat[8] = f;
        matrixFlat[1] = 0.0F;
        matrixFlat[5] = 1.0F;
        matrixFlat[9] = 0.0F;
        matrixFlat[2] = f;
        matrixFlat[6] = 0.0F;
        matrixFlat[10] = f1;
        matrixFlat[3] = 0.0F;
        matrixFlat[7] = 0.0F;
        matrixFlat[11] = 0.0F;
        matrixFlat[12] = 0.0F;
        matrixFlat[13] = 0.0F;
        matrixFlat[14] = 0.0F;
        matrixFlat[15] = 1.0F;
        mapXform.set(matrixFlat);
        pivotGroup.setTransform(mapXform);
        pivotGroup.setTranslation(FixedMath.toFloat(waypoint.position[0]), FixedMath.toFloat(0), FixedMath.toFloat(waypoint.position[2]));
        tmpXform.setIdentity();
        pivotGroup.getTransformTo(world, tmpXform);
        for(byte corner = 0; corner < 4; corner++)
        {
            tmpXform.transform(matrix[corner]);
            polygon.setVertex(corner, matrix[corner]);
        }

    }

    /**
     * Ideal chase camera along the track heading. ai gets the look point camDistance (about 3.14)
     * ahead at height 0; ai1 gets the eye camBack (about 0.66) behind and camHeight (about 0.31)
     * up.
     */
    private void computeViewPoints(int ai[], int ai1[])
    {
        int heading = trackHeading;
        trigVec[0] = FixedMath.sin(heading);
        trigVec[1] = FixedMath.cos(heading);
        ai[0] = player.position[0] + FixedMath.mul(trigVec[0], camDistance);
        ai[1] = 0;
        ai[2] = player.position[2] + FixedMath.mul(trigVec[1], camDistance);
        ai1[0] = player.position[0] - FixedMath.mul(trigVec[0], camBack);
        ai1[1] = 0 + camHeight;
        ai1[2] = player.position[2] - FixedMath.mul(trigVec[1], camBack);
    }

    /**
     * Once racing, the eye and look point first move with the player's velocity, then close part
     * of their gap to the ideal points. That part is camLerp x milliseconds, about 0.05 for a 20
     * ms frame, and no axis moves past its target. A frame time of zero snaps both. Before the
     * race, the controller's own timed move runs instead.
     */
    private void updateCamera()
    {
        if(world == null)
            return;
        int ai[] = camPos;
        int ai1[] = camLook;
        if(raceStarted)
        {
            int i = frameDelta;
            int ai2[] = idealLook;
            int ai4[] = idealEye;
            computeViewPoints(ai2, ai4);
            if(i != 0)
            {
                Waypoint waypoint1 = player;
                ai1[0] += waypoint1.velocity[0];
                ai1[2] += waypoint1.velocity[2];
                int ai5[];
                (ai5 = tmpA)[0] = ai2[0] - ai1[0];
                ai5[1] = ai2[1] - ai1[1];
                ai5[2] = ai2[2] - ai1[2];
                int i1 = FixedMath.length(ai5);
                int ai6[];
                (ai6 = tmpB)[0] = ai5[0];
                ai6[1] = ai5[1];
                ai6[2] = ai5[2];
                if(i1 > 0)
                    FixedMath.normalize(ai5, ai6, i1);
                int i2 = FixedMath.mul(i1, FixedMath.mul(i << 16, camLerp));
                for(int j = 0; j < ai1.length; j++)
                {
                    int k;
                    if(Math.abs(k = FixedMath.mul(ai6[j], i2)) > Math.abs(ai5[j]))
                        k = ai5[j];
                    ai1[j] += k;
                }

                ai[0] += waypoint1.velocity[0];
                ai[2] += waypoint1.velocity[2];
                int ai7[];
                (ai7 = tmpC)[0] = ai4[0] - ai[0];
                ai7[1] = ai4[1] - ai[1];
                ai7[2] = ai4[2] - ai[2];
                int j1 = FixedMath.length(ai7);
                int ai8[];
                (ai8 = tmpD)[0] = ai7[0];
                ai8[1] = ai7[1];
                ai8[2] = ai7[2];
                if(j1 > 0)
                    FixedMath.normalize(ai7, ai8, j1);
                int k1 = FixedMath.mul(j1, FixedMath.mul(i << 16, camLerp));
                for(int l = 0; l < ai.length; l++)
                {
                    int i3;
                    if(Math.abs(i3 = FixedMath.mul(ai8[l], k1)) > Math.abs(ai7[l]))
                        i3 = ai7[l];
                    ai[l] += i3;
                }

            } else
            {
                ai[0] = ai4[0];
                ai[1] = ai4[1];
                ai[2] = ai4[2];
                ai1[0] = ai2[0];
                ai1[1] = ai2[1];
                ai1[2] = ai2[2];
            }
            // Shake is added to the eye only.
            cameraController.setPose(ai[0] + camOffset[0], ai[1] + camOffset[1], ai[2] + camOffset[2], ai1[0], ai1[1], ai1[2]);
            updateSkyTransform();
            byte byte0;
            if((byte0 = findSegment(ai[0], ai[2], cameraSegment)) != -1)
                cameraSegment = byte0;
            int i4 = frameDelta;
            // Zoom easing, where some targets chain into the next: 850 while boosting goes on to
            // 683 over 3000 ms, 915 or 677 go back to 796 over 1800 ms, and the crash target 1138
            // goes back to 796 over 1300 ms. A chain returns early and leaves zoomActive set.
            if(zoomActive)
            {
                zoomTime += i4;
                int l2 = FixedMath.progress(0, zoomDuration, zoomTime);
                fov = zoomStartFov + FixedMath.mul(zoomTarget - zoomStartFov, l2);
                camera.setPerspective(FixedMath.toFloat(RaceCanvas.toAngle(fov)), FixedMath.toFloat(aspect), FixedMath.toFloat(520), FixedMath.toFloat(2293760));
                if(zoomTime >= zoomDuration)
                {
                    if(boostActive && zoomTarget == 850)
                    {
                        startZoom(683, 3000);
                        return;
                    }
                    if(zoomTarget == 915 || zoomTarget == 677)
                    {
                        startZoom(796, 1800);
                        return;
                    }
                    if(zoomTarget == 1138)
                    {
                        startZoom(796, 1300);
                        return;
                    }
                    zoomActive = false;
                }
            }
            return;
        }
        cameraController.update(frameDelta);
        cameraController.getLookAt(ai1);
        cameraController.getPosition(ai);
        updateSkyTransform();
        byte byte1;
        if((byte1 = findSegment(ai[0], ai[2], cameraSegment)) != -1)
            cameraSegment = byte1;
    }

    /**
     * Sky transform: a camera-relative look-at built from the chase offsets and shake, then turned
     * about y by lookHeading, the angle of the current look direction on the ground plane. The sky
     * therefore turns with the camera but does not follow its position.
     */
    private void updateSkyTransform()
    {
        int ai[] = idealLook;
        int ai1[] = idealEye;
        computeViewPoints(ai, ai1);
        int ai3[];
        (ai3 = tmpE)[0] = ai1[0] - camPos[0];
        ai3[1] = ai1[1] - camPos[1];
        ai3[2] = ai1[2] - camPos[2];
        int ai4[];
        (ai4 = tmpF)[0] = camLook[0] - camPos[0];
        ai4[1] = camLook[2] - camPos[2];
        lookHeading = -FixedMath.angleOf(ai4[0], ai4[1]);
        CameraController.buildLookAt(viewTransform, 0 + camOffset[0], camHeight + camOffset[1], -camBack + camOffset[2], 0, 0, camDistance, 0);
        viewTransform.postRotate(FixedMath.toFloat(lookHeading), 0.0F, 1.0F, 0.0F);
    }

    /**
     * Chooses the car's lean clip, 0 to 8: 0 is centred, 1 to 4 lean one way and 5 to 8 the other,
     * in steps of the matching gearStep value. The source is driftAngle during a drift, steerAngle
     * while it is non-zero, and steerAccel otherwise. Example: a steerAccel of 2.5 steps gives
     * clip 3.
     */
    private void updateCarAnimation(int i)
    {
        if(!raceStarted)
        {
            if(carAnim.isEnabled())
            {
                carAnim.update((long)i);
                wheelAnim.update((long)i);
            }
            return;
        }
        // Switching the track on or off uses up the whole frame; the clip is chosen from the next
        // frame on.
        if(player.speed > 0 && !carAnim.isEnabled())
        {
            carAnim.setEnabled(true);
            return;
        }
        if(player.speed == 0 && carAnim.isEnabled())
        {
            carAnim.setEnabled(false);
            return;
        }
        if(carAnim.isEnabled())
        {
            short current = carAnim.currentAnimation();
            int j;
            if(drifting)
            {
                if(Math.abs(driftAngle) < gearStepDrift)
                    j = 0;
                else
                if(driftAngle < 0)
                {
                    if(driftAngle > -gearStepDrift)
                        j = 5;
                    else
                    if(driftAngle > -(gearStepDrift << 1))
                        j = 6;
                    else
                    if(driftAngle > -(gearStepDrift * 3))
                        j = 7;
                    else
                        j = 8;
                } else
                if(driftAngle < gearStepDrift)
                    j = 1;
                else
                if(driftAngle < gearStepDrift << 1)
                    j = 2;
                else
                if(driftAngle < gearStepDrift * 3)
                    j = 3;
                else
                    j = 4;
            } else
            if(steerAngle != 0)
            {
                if(Math.abs(steerAngle) < gearStepSlide)
                    j = 0;
                else
                if(steerAngle < 0)
                {
                    if(steerAngle > -gearStepSlide)
                        j = 5;
                    else
                    if(steerAngle > -(gearStepSlide << 1))
                        j = 6;
                    else
                    if(steerAngle > -(gearStepSlide * 3))
                        j = 7;
                    else
                        j = 8;
                } else
                if(steerAngle < gearStepSlide)
                    j = 1;
                else
                if(steerAngle < gearStepSlide << 1)
                    j = 2;
                else
                if(steerAngle < gearStepSlide * 3)
                    j = 3;
                else
                    j = 4;
            } else
            {
                int i1;
                if((i1 = steerAccel) == 0)
                    j = 0;
                else
                if(i1 < 0)
                {
                    if(i1 > -gearStepNorm)
                        j = 5;
                    else
                    if(i1 > -(gearStepNorm << 1))
                        j = 6;
                    else
                    if(i1 > -(gearStepNorm * 3))
                        j = 7;
                    else
                        j = 8;
                } else
                if(i1 < gearStepNorm)
                    j = 1;
                else
                if(i1 < gearStepNorm << 1)
                    j = 2;
                else
                if(i1 < gearStepNorm * 3)
                    j = 3;
                else
                    j = 4;
            }
            // A new clip replaces the old one. Otherwise playback speed follows the speed ratio,
            // 128 at full speed, and the clip advances.
            if(current != j)
            {
                carAnim.play(j, false, true);
                return;
            }
            carAnim.setSpeed(player.getSpeedRatio() >> 9);
            carAnim.update((long)i);
        }
    }

    /**
     * True when the racer is more than 0 and at most 4.0 path units ahead of the player. A
     * negative gap is wrapped forward by whole laps only when the racer is on a later lap.
     */
    private boolean isCloseAhead(Waypoint waypoint)
    {
        int i = track.getProgress(player.trackPos);
        int k;
        int j;
        if((j = FixedMath.mul((k = track.getProgress(waypoint.trackPos)) - i, track.totalLength)) < 0 && waypoint.lap > player.lap)
            for(; j < 0; j += track.totalLength) ;
        return j > 0 && j <= 262144;
    }

    /**
     * True when the racer's lane is within 21823, about a third of a lane unit, of the player's
     * lane.
     */
    private boolean isSameLane(Waypoint waypoint)
    {
        return Math.abs(waypoint.lane - player.lane) <= 21823;
    }

    /**
     * Keeps overtakeReady and sideWarning current and shows the alarm node while either is set,
     * starting its clip when it appears. A new side warning re-centres the tab for the warning
     * text.
     */
    private void updateAlarm(int delta)
    {
        if(followActive && slipTime >= 32768 && !overtakeReady)
            overtakeReady = true;
        else
        if((!followActive || slipTime < 32768) && overtakeReady)
            overtakeReady = false;
        boolean wasWarning = sideWarning;
        sideWarning = !exploding && !drifting && (turnFlag || warningHold > 0);
        if(sideWarning && !wasWarning)
            setMessage(warningWidth, 3);
        boolean alarm = overtakeReady || sideWarning;
        if(alarm && !alarmAnim.isEnabled())
        {
            alarmNode.setRenderingEnable(true);
            alarmAnim.play(0, true, true);
            return;
        }
        if(!alarm && alarmAnim.isEnabled())
        {
            alarmNode.setRenderingEnable(false);
            alarmAnim.setEnabled(false);
            return;
        }
        if(alarm)
            alarmAnim.update(delta);
    }

    /**
     * Drives the wheel and side effect nodes. Both wheel effects run for the 500 ms after the
     * start, while braking at the finish if the car is moving, and during drifts; off track only
     * one side runs; otherwise none do. Side effects show in a bend outside a drift when the
     * lateral slide is not against the bend's sign.
     */
    private void updateEffects()
    {
        boolean left;
        boolean right;
        if(penaltyTimer <= 0 && (!finishing || !player.braking) || player.speed <= 0)
        {
            if(drifting)
            {
                left = true;
                right = true;
            } else
            if(offTrack)
            {
                if(player.lane < 0)
                {
                    left = true;
                    right = false;
                } else
                {
                    left = false;
                    right = true;
                }
            } else
            {
                left = false;
                right = false;
            }
        } else
        {
            left = true;
            right = true;
        }
        BoneAnimation animations[] = wheelAnims;
        Node nodes[] = wheelNodes;
        if(left && !animations[0].isEnabled())
        {
            animations[0].play(0, true, true);
            nodes[0].setRenderingEnable(true);
        } else
        if(!left && animations[0].isEnabled())
        {
            animations[0].setEnabled(false);
            nodes[0].setRenderingEnable(false);
        } else
        if(left)
            animations[0].update((long)frameDelta);
        if(right && !animations[1].isEnabled())
        {
            animations[1].play(0, true, true);
            nodes[1].setRenderingEnable(true);
        } else
        if(!right && animations[1].isEnabled())
        {
            animations[1].setEnabled(false);
            nodes[1].setRenderingEnable(false);
        } else
        if(right)
            animations[1].update((long)frameDelta);
        boolean skid = false;
        if(!quickMode && !exploding && player.speed > 0)
        {
            int bend = bendAt(track.getSegment(player.trackPos));
            int drift = lateralVel + lateralDelta;
            if(bend != 0 && !drifting)
                skid = !(drift < 0 && bend > 0 || drift > 0 && bend < 0);
        }
        BoneAnimation sideAnimations[] = sideAnims;
        Node sides[] = sideNodes;
        if(skid && !skidOn)
        {
            skidOn = true;
            sideAnimations[0].play(0, true, true);
            sideAnimations[1].play(0, true, true);
            sides[0].setRenderingEnable(true);
            sides[1].setRenderingEnable(true);
        } else
        if(!skid && skidOn)
        {
            skidOn = false;
            sideAnimations[1].setEnabled(false);
            sideAnimations[0].setEnabled(false);
            sides[1].setRenderingEnable(false);
            sides[0].setRenderingEnable(false);
        }
        // rotTransform is created on first use and stays identity for that frame; after that it is
        // reset and rotated by -steerAngle before use. setTransform sets the general matrix, which
        // M3G composes with the translation set in loadEffects().
        Transform transform = rotTransform;
        boolean rotated = false;
        for(int i = 0; i < sideAnimations.length; i++)
        {
            if(sideAnimations[i].isEnabled())
            {
                sideAnimations[i].update((long)frameDelta);
                if(transform == null)
                {
                    rotTransform = new Transform();
                    transform = rotTransform;
                } else
                if(!rotated)
                {
                    transform.setIdentity();
                    transform.postRotate(FixedMath.toFloat(FixedMath.angleToDegrees(-steerAngle)), 0.0F, 1.0F, 0.0F);
                    rotated = true;
                }
                sides[0].setTransform(transform);
                sides[1].setTransform(transform);
            }
            if(animations[i].isEnabled())
            {
                if(transform == null)
                {
                    rotTransform = new Transform();
                    transform = rotTransform;
                } else
                if(!rotated)
                {
                    transform.setIdentity();
                    transform.postRotate(FixedMath.toFloat(FixedMath.angleToDegrees(-steerAngle)), 0.0F, 1.0F, 0.0F);
                }
                nodes[i].setTransform(transform);
            }
        }

    }

    /**
     * Sideways push for the player's corner, plus the roll and lean it causes. limit is the top
     * speed of the bend's gear, and limitRatio and speedRatio are half the speed ratios. Below the
     * limit rollTarget is 0; above it, rollTarget is -(i1 - k1)/(i1 - j1), mirrored for negative
     * bends. Example with gripFactor 2.0, limitRatio 0.4 and speedRatio 0.45: i1 = 1.2, j1 = 1.0,
     * k1 = 1.1, so rollTarget = -0.5.
     */
    private int computeCornerForce()
    {
        int bend;
        if((bend = bendAt(track.getSegment(player.trackPos))) == 0)
        {
            rollTarget = 0;
            leanAmount = 0;
            return 0;
        }
        byte gear = gearForBend(bend);
        int limit = player.gearSpeeds[gear];
        int limitRatio = FixedMath.mul(32768, player.ratioAt(limit));
        int speedRatio = FixedMath.mul(32768, player.getSpeedRatio());
        int i1 = FixedMath.mul(65536 - limitRatio, gripFactor);
        int j1 = FixedMath.mul(32768, gripFactor);
        int k1 = FixedMath.mul(65536 - speedRatio, gripFactor);
        if(player.speed < limit)
        {
            rollTarget = 0;
        } else
        {
            rollTarget = -FixedMath.div(i1 - k1, i1 - j1);
            if(bend < 0)
                rollTarget = -rollTarget;
        }
        // The push grows with speedRatio / limitRatio. center maps the lane from -1..1 to 0..1.
        // side is measured from lane -1 for positive bends and from lane +1 for negative bends, so
        // leanAmount runs from 0 to 1 across the road. Example: a positive bend at lane 0 gives
        // side -0.5 and a push of (-0.5 - 0.2) x 0.833 x l1.
        int l1 = FixedMath.mul(i1, FixedMath.div(speedRatio, limitRatio));
        int center = player.lane + 65536 >> 1;
        int side;
        if(bend < 0)
            side = 65536 - center;
        else
            side = -center;
        leanAmount = Math.abs(side);
        return FixedMath.mul(FixedMath.mul(side + (bend < 0 ? 13107 : -13107), 54613), l1);
    }

    /**
     * Corner gear from the size of the bend: 5 - |bend|. Bend plus or minus 1 allows gear 4 and
     * plus or minus 4 allows gear 1; |bend| above 5 would give a negative gear.
     */
    private static byte gearForBend(int i)
    {
        if(i < 0)
            i = -i;
        return (byte)(5 - i);
    }

    /**
     * Advances every racer along the path by one frame and updates lap, finish, drift and
     * sliding-icon state for the player. Returns true only when every racer had already finished
     * at the start of the call, which the finish fast-forward loops on.
     */
    private boolean moveRacers()
    {
        Waypoint self = player;
        SplinePath path = track;
        boolean allFinished = true;
        int scale = path.invLength;
        // Distance advanced = scaledDelta * invLength * speed * draft, with an extra corner
        // factor for the player. draft is the catch-up multiplier eased in update().
        int step = FixedMath.mul(scaledDelta, scale);
        for(int k = 0; k < racers.length; k++)
        {
            Waypoint racer;
            // Lap time runs only for racers still in the race.
            if(!(racer = racers[k]).finished)
            {
                racer.lapTime += scaledDelta;
                if(allFinished)
                    allFinished = false;
            }
            // advance() returns true on a gear change. For the player with automatic gears, that
            // refreshes the gear text and, outside a crash, starts flash chain A.
            boolean shifted = racer.advance(scaledDelta);
            if(racer == self && autoGears && shifted)
            {
                redrawGear = true;
                gearText = RaceCanvas.intToDigits(self.getGear() + 1);
                if(!exploding)
                    flashCountA[0] = 2;
            }
            int speed = racer.speed;
            if(racer == self && slipTime > 0)
                speed += FixedMath.mul(speed, boostBonus);
            int move = FixedMath.mul(speed, racer.draft);
            int bend = bendAt(path.getSegment(racer.trackPos));
            // Drifting below speed 2.5 ends the drift with its bonus. Otherwise the player's
            // corner factor goes from accelMin to accelTop across the lane; for example, lane 0
            // gives 0.6 + 0.5 x 0.8 = 1.0.
            if(racer == self && bend != 0)
                if(drifting)
                {
                    if(racer.speed < 163840)
                        settleDrift();
                } else
                {
                    int range = accelTop - accelMin;
                    int side = racer.lane + 65536 >> 1;
                    if(bend < 0)
                        side = 65536 - side;
                    move = FixedMath.mul(move, accelMin + FixedMath.mul(side, range));
                }
            int advance = FixedMath.mul(step, move);
            int handle = racer.trackPos;
            int before = path.getProgress(handle);
            path.advance(handle, advance);
            int oldBend = bend;
            int newBend;
            // Bend transitions for the player. Entering a bend while boosting on the road starts a
            // drift. A drift that runs straight into a bend of the other sign raises spinStage and
            // sends the sliding icon in from the right edge.
            if((newBend = bendAt(path.getSegment(self.trackPos))) != oldBend && racer == self)
            {
                if(newBend != 0)
                    if(player.isBoosting() && !offTrack)
                        startDrift();
                    else
                    if(drifting && player.lap != -1 && (newBend > 0 && oldBend < 0 || newBend < 0 && oldBend > 0))
                    {
                        spinStage++;
                        shockActive = true;
                        shockTimer = 0;
                        int iconWidth = canvas.getUiGraphics().measureWidth(7, 0);
                        // Starting position: half an icon width past the right edge, measured with
                        // icon 7, in 16.16 pixels.
                        shockX = canvas.getWidth() + (iconWidth >> 1) << 16;
                        switch(spinStage)
                        {
                        case 2:
                            shockIcon = 17;
                            break;

                        case 3:
                            shockIcon = 13;
                            break;

                        case 4:
                            shockIcon = 7;
                            break;

                        default:
                            shockIcon = -1;
                            break;
                        }
                    }
                // Leaving a bend for a straight settles the drift. Arriving in a bend from a
                // straight resets the lean timers and spinStage.
                if(!racer.finished && racer.lap != -1 && oldBend != 0 && newBend == 0)
                {
                    if(drifting)
                        settleDrift();
                } else
                if(oldBend == 0)
                {
                    System.currentTimeMillis();
                    turnTimeA = 0;
                    turnTimeB = 0;
                    turnTimeC = 0;
                    turnTimeD = 0;
                    spinStage = 1;
                }
            }
            // A lap is counted when progress wraps back past the start. The shown lap is lap + 1,
            // at least 1 and at most maxLaps.
            if(!racer.finished && before > path.getProgress(handle))
            {
                racer.lap++;
                if(!quickMode && racer == player)
                {
                    int lapShown;
                    if((lapShown = racer.lap + 1) == 0)
                        lapShown = 1;
                    else
                    if(lapShown > maxLaps)
                        lapShown = maxLaps;
                    lapTexts[0] = RaceCanvas.intToDigits(lapShown);
                    rankTexts[1] = lapTexts[0];
                    infoTexts[0][1] = placeTexts[0];
                    redrawLabels = true;
                }
                // From lap 1 on, totalTime gets the lap time and lapTime resets. A racer finishes
                // once lap reaches maxLaps.
                if(racer.lap > 0)
                    racer.totalTime += racer.lapTime;
                if(racer.lap >= maxLaps)
                {
                    racer.finished = true;
                    finishOrder[finishCount++] = racer;
                }
                // A completed player lap records and shows its time, flashes the lap panel,
                // flashes any new best lap, and starts the finish timer on the last lap.
                if(racer == player && racer.lap != 0)
                {
                    lapTime = racer.lapTime;
                    infoTexts[1][1] = RaceCanvas.encodeChars(FixedMath.fixedToString2DP((int)lapTime));
                    if(bestLap == -1L || lapTime < bestLap)
                    {
                        bestLap = lapTime;
                        bestFlashTimer = 0;
                        bestFlash = true;
                    }
                    lapFlashTimer = 0;
                    lapFlash = true;
                    if(racer.finished)
                    {
                        finishing = true;
                        finishTimer = 0;
                    }
                }
                if(racer.lap > 0)
                    racer.lapTime = 0;
            }
            // World position is the path point plus the lane times the ground-plane perpendicular
            // of the tangent. Velocity is the step from the last position; when frameDelta is 0
            // the previous velocity is kept.
            int point[] = path.getPosition(handle);
            int direction[] = path.getTangent(handle);
            int flat[];
            (flat = tmpG)[0] = direction[0];
            flat[1] = direction[2];
            FixedMath.normalize2D(flat);
            int side[] = tmpH;
            FixedMath.perpendicular(flat, side);
            int y = point[1];
            int x;
            int z;
            if(racer.lane != 0)
            {
                x = point[0] + FixedMath.mul(side[0], racer.lane);
                z = point[2] + FixedMath.mul(side[1], racer.lane);
            } else
            {
                x = point[0];
                z = point[2];
            }
            if(frameDelta > 0)
            {
                racer.velocity[0] = x - racer.position[0];
                racer.velocity[1] = y - racer.position[1];
                racer.velocity[2] = z - racer.position[2];
            }
            racer.position[0] = x;
            racer.position[1] = y;
            racer.position[2] = z;
            racer.direction[0] = direction[0];
            racer.direction[1] = direction[1];
            racer.direction[2] = direction[2];
        }

        return allFinished;
    }

    /**
     * Fills both order arrays with racers in reverse index order, matching the grid, where higher
     * indices start further ahead.
     */
    private void initOrder()
    {
        for(int i = 0; i < racers.length; i++)
        {
            orderedRacers[i] = racers[racers.length - i - 1];
            renderOrder[i] = racers[racers.length - i - 1];
        }

    }

    /**
     * Bubble sort of orderedRacers by lap-free progress, lowest first; any swap repaints the
     * labels. playerPlace is then the player's count from the end, 0 when furthest along.
     */
    private void sortByDistance()
    {
        boolean sorted = false;
        for(int j = orderedRacers.length - 1; !sorted; j--)
        {
            sorted = true;
            for(int i = 0; i < j; i++)
            {
                int i1 = orderedRacers[i].trackPos;
                int j1 = orderedRacers[i + 1].trackPos;
                int k1 = track.getProgress(i1);
                int l1;
                if((l1 = track.getProgress(j1)) < k1)
                {
                    Waypoint waypoint = orderedRacers[i];
                    orderedRacers[i] = orderedRacers[i + 1];
                    orderedRacers[i + 1] = waypoint;
                    sorted = false;
                    redrawLabels = true;
                }
            }

        }

        for(int k = 0; k < orderedRacers.length; k++)
            if(orderedRacers[k] == player)
                playerPlace = orderedRacers.length - k - 1;

    }

    /**
     * Bubble sort of renderOrder by lap and then by progress, lowest first; rank 0 is the leader.
     * The racer just ahead of the player gets a draft target of 0.9, the one just behind gets
     * 1.15, and everyone else gets 1.0.
     */
    private void sortByStanding()
    {
        boolean sorted = false;
        for(int j = renderOrder.length - 1; !sorted; j--)
        {
            sorted = true;
            for(int i = 0; i < j; i++)
            {
                int i1 = renderOrder[i].trackPos;
                int j1 = renderOrder[i + 1].trackPos;
                int k1 = track.getProgress(i1);
                int l1 = track.getProgress(j1);
                int i2 = renderOrder[i].lap;
                int j2;
                if((j2 = renderOrder[i + 1].lap) < i2 || j2 == i2 && l1 < k1)
                {
                    Waypoint waypoint = renderOrder[i];
                    renderOrder[i] = renderOrder[i + 1];
                    renderOrder[i + 1] = waypoint;
                    sorted = false;
                }
            }

        }

        for(int k = 0; k < renderOrder.length; k++)
        {
            renderOrder[k].rank = renderOrder.length - k - 1;
            if(renderOrder[k] == player)
            {
                nextRacer = null;
                // The leader has no racer ahead, and the last racer has none behind.
                if(renderOrder[k].rank > 0)
                    nextRacer = renderOrder[k + 1];
                prevRacer = null;
                if(k > 0)
                    prevRacer = renderOrder[k - 1];
            }
            renderOrder[k].targetDraft = 65536;
        }

        if(nextRacer != null)
            nextRacer.targetDraft = 58982;
        if(prevRacer != null)
            prevRacer.targetDraft = 75366;
    }

    /**
     * Lane for waypoint to pass waypoint1. When passing a drifting or crashing player, it goes to
     * the edge on the far side from the player. Otherwise it goes half a lane past the obstacle on
     * the mover's side, or on the other side if that would leave the road. Example: obstacle at
     * 0.7 and mover at 0.9 give 1.2, which is too far, so the result is 0.2.
     */
    private int computeDodgeLane(Waypoint waypoint, Waypoint waypoint1)
    {
        int i;
        if(waypoint1 == player && (drifting || exploding))
        {
            if(waypoint1.lane < 0)
                i = 65536;
            else
                i = -65536;
        } else
        if(waypoint1.lane < waypoint.lane)
        {
            if((i = waypoint1.lane + overtakeStep) > 65536)
                i = waypoint1.lane - overtakeStep;
        } else
        if((i = waypoint1.lane - overtakeStep) < -65536)
            i = waypoint1.lane + overtakeStep;
        return i;
    }

    /**
     * Normally the camera's segment and the next two are shown, plus one more when the player is
     * in a different segment. Before the start, outside quick mode, the camera's segment, the next
     * one and the two before it are shown. Every other segment is hidden, and nothing changes
     * while the camera is outside every segment.
     */
    private void updateVisibleSegments()
    {
        if(cameraSegment != -1)
        {
            int count = 3;
            int behind = 0;
            if(cameraSegment != playerSegment)
                count++;
            if(!raceStarted && !quickMode)
            {
                behind = 2;
                count--;
            }
            int shown = 0;
            byte seg;
            if((seg = (byte)(cameraSegment - behind)) < 0)
                seg += segmentCount;
            while(shown < count) 
            {
                int back;
                if((back = cameraSegment - seg) > 0 && back <= behind)
                {
                    segmentNodes[seg].setRenderingEnable(true);
                } else
                {
                    segmentNodes[seg].setRenderingEnable(true);
                    shown++;
                }
                if(++seg >= segmentCount)
                    seg = 0;
            }
            while(seg != cameraSegment) 
            {
                int back = cameraSegment - seg;
                if(behind == 0 || back < 0 || back > behind)
                    segmentNodes[seg].setRenderingEnable(false);
                if(++seg >= segmentCount)
                    seg = 0;
            }
            // AI racers are marked visible when they are in the camera's segment or the next one;
            // the player just takes playerSegment.
            for(int l = 0; l < racers.length; l++)
                if(racers[l] != player)
                {
                    racers[l].segment = findSegment(racers[l].position[0], racers[l].position[2], racers[l].segment);
                    int k1;
                    if((k1 = racers[l].segment - cameraSegment) < 0)
                        k1 += segmentCount;
                    racers[l].visible = k1 < 2;
                } else
                {
                    racers[l].segment = playerSegment;
                }

        }
    }

    /**
     * Starts an fov ease from the current value to i over j milliseconds; updateCamera() runs it.
     */
    private void startZoom(int i, int j)
    {
        zoomActive = true;
        zoomTarget = i;
        zoomStartFov = fov;
        zoomDuration = j;
        zoomTime = 0;
    }

    private void updateHeadingVec()
    {
        headingVec[0] = FixedMath.sin(carHeading);
        headingVec[1] = FixedMath.cos(carHeading);
    }

    private void updateTrackVec()
    {
        trackVec[0] = FixedMath.sin(trackHeading);
        trackVec[1] = FixedMath.cos(trackHeading);
    }

    /**
     * Draws the race view, or the record card while the card is up or the race is still loading.
     * The race view draws the 3D passes, opponents and the next-racer marker, then the HUD parts
     * whose flags are set, message tabs, the lap panel, the countdown, the behind-racer marker,
     * the sliding icon and any pause overlay.
     */
    public final void paint(Graphics g)
    {
        if(isReady() && progress >= 100 && uiState != UI_RESULT_SCREEN)
        {
            if(camera != null)
            {
                Graphics3D graphics3d = canvas.getGraphics3D();
                try
                {
                    // The sky is drawn first with its own transform, then a depth-only clear puts
                    // it behind everything else.
                    graphics3d.bindTarget(g, true, 0);
                    graphics3d.setViewport(viewX, viewY, viewWidth, viewHeight);
                    graphics3d.setCamera(camera, null);
                    graphics3d.render(viewNode, viewTransform);
                    graphics3d.clear(background);
                    // Two world passes: the track with the car hidden, then the car and its
                    // effects with the track hidden. The active flash nodes are enabled only for
                    // the second pass.
                    trackGroup.setRenderingEnable(true);
                    carGroup.setRenderingEnable(false);
                    graphics3d.render(world);
                    boolean flashA = false;
                    for(int i = 0; i < flashCountA.length; i++)
                        if(flashCountA[i] > 0)
                        {
                            flashA = true;
                            break;
                        }

                    boolean flashB = false;
                    for(int i = 0; i < flashCountB.length; i++)
                        if(flashCountB[i] > 0)
                        {
                            flashB = true;
                            break;
                        }

                    if(flashA)
                    {
                        for(int i = 0; i < flashCountA.length; i++)
                            if(flashCountA[i] > 0)
                            {
                                flashNodesA[i].setRenderingEnable(true);
                                break;
                            }

                    }
                    if(flashB)
                    {
                        for(int i = 0; i < flashCountB.length; i++)
                            if(flashCountB[i] > 0)
                            {
                                flashNodesB[i].setRenderingEnable(true);
                                break;
                            }

                    }
                    trackGroup.setRenderingEnable(false);
                    carGroup.setRenderingEnable(true);
                    graphics3d.render(world);
                    // Flash counts drop once per painted frame. At zero the node is hidden and the
                    // next node in the chain gets 2.
                    if(flashA)
                    {
                        for(int i = 0; i < flashCountA.length; i++)
                            if(flashCountA[i] > 0 && --flashCountA[i] == 0)
                            {
                                flashNodesA[i].setRenderingEnable(false);
                                if(i < flashCountA.length - 1)
                                    flashCountA[i + 1] = 2;
                                break;
                            }

                    }
                    if(flashB)
                    {
                        for(int i = 0; i < flashCountB.length; i++)
                            if(flashCountB[i] > 0 && --flashCountB[i] == 0)
                            {
                                flashNodesB[i].setRenderingEnable(false);
                                if(i < flashCountB.length - 1)
                                    flashCountB[i + 1] = 2;
                                break;
                            }

                    }
                    // Opponents are drawn in a separate pass because their models stay disabled in
                    // the world. From the player's slot, the scan skips visible racers ahead,
                    // steps back two, then walks backwards once around orderedRacers, rendering
                    // each visible AI at its position and heading with 0.1 scale.
                    int start;
                    if((start = orderedRacers.length - playerPlace - 1) >= orderedRacers.length)
                        start = 0;
                    while(orderedRacers[start] != player && orderedRacers[start].visible) 
                    {
                        start++;
                        if(start >= orderedRacers.length)
                            start = 0;
                    }
                    start--;
                    if(--start < 0)
                        start = orderedRacers.length - 1;
                    int idx = start;
                    do
                    {
                        if(orderedRacers[idx] != player && orderedRacers[idx].visible)
                        {
                            // index - 1 maps a racer to aiRacers. Models are shared modulo the
                            // model count, which must be non-zero.
                            int ai = orderedRacers[idx].index - 1;
                            int nodeIndex = ai % tailNodes.length;
                            tailTransform.setIdentity();
                            tailTransform.postTranslate(FixedMath.toFloat(aiRacers[ai].position[0]), FixedMath.toFloat(aiRacers[ai].position[1]), FixedMath.toFloat(aiRacers[ai].position[2]));
                            int heading = FixedMath.angleOf(aiRacers[ai].direction[0], aiRacers[ai].direction[2]);
                            tailTransform.postRotate(FixedMath.toFloat(heading), 0.0F, 1.0F, 0.0F);
                            tailTransform.postScale(0.1F, 0.1F, 0.1F);
                            tailNodes[nodeIndex].setRenderingEnable(true);
                            graphics3d.render(tailNodes[ai % tailNodes.length], tailTransform);
                            tailNodes[nodeIndex].setRenderingEnable(false);
                        }
                        if(--idx < 0)
                            idx += orderedRacers.length;
                    } while(idx != start);
                }
                finally
                {
                    // The render target is released even if rendering throws.
                    graphics3d.releaseTarget();
                }
                // With settingsFlag on outside quick mode, the racer just ahead gets a marker and
                // its place, projected from 0.25 above its position, when the projection lands
                // inside the viewport.
                if(!quickMode && raceStarted && canvas.settingsFlag)
                {
                    g.setColor(16776960);
                    int worldPoint[] = tmpI;
                    int projected[] = tmpJ;
                    int screen[] = tmpK;
                    for(int i = renderOrder.length - 1; i >= 0; i--)
                    {
                        Waypoint racer = renderOrder[i];
                        if(renderOrder[i] != nextRacer || !racer.visible || racer == player)
                            continue;
                        worldPoint[0] = racer.position[0];
                        worldPoint[1] = racer.position[1] + 16384;
                        worldPoint[2] = racer.position[2];
                        int place = racer.rank + 1;
                        SceneUtil.projectToScreen(worldPoint, null, world, camera, projected);
                        SceneUtil.offsetScreenPoint(projected, screen, viewX, viewY, viewWidth, viewHeight);
                        if(screen[0] >= 0 && screen[1] >= 0 && screen[0] < viewWidth && screen[1] <= viewHeight)
                        {
                            byte text[];
                            if((text = frameCache[place - 1]) == null)
                            {
                                frameCache[place - 1] = RaceCanvas.intToDigits(place);
                                text = frameCache[place - 1];
                            }
                            canvas.getUiGraphics().drawElements(g, 19, 0, screen[0], screen[1]);
                            RaceCanvas.drawBytes(g, text, canvas.getFont(1), screen[0], screen[1] - 8, 3);
                        }
                    }

                }
            }
            // A full repaint draws the bottom panel image and marks every HUD part dirty.
            if(redraw)
            {
                canvas.getUiGraphics().drawElements(g, 52, 0, originX, originY);
                redraw = false;
                redrawDigits = false;
                redrawGear = true;
                redrawLabels = true;
                redrawHud = true;
                redrawBottom = true;
                redrawDigits = true;
            }
            RaceCanvas c = canvas;
            SpriteBank sprites;
            (sprites = c.getUiGraphics()).drawElements(g, 26, 0, hudIconX, hudIconY);
            // Sprite 31 blinks every 128 ms while the speed is within 30000 of the gear limit and
            // a higher gear exists.
            if(player.speed > player.getGearLimit() - 30000 && player.getGear() < player.gearCount - 1 && (System.currentTimeMillis() >> 7 & 1L) == 1L)
                sprites.drawElements(g, 31, 0, hudIconX, hudIconY);
            if(raceStarted)
            {
                // rev needle: angle follows the engine load with a small random jitter
                int angle = compassBaseAngle + FixedMath.mul(compassAngleScale, revLevel);
                // Needle angle is base + scale * revLevel, with a random ±3072 jitter.
                int jittered = angle + (c.randomInRange(0, 6144) - 3072);
                int cosine = FixedMath.cos(jittered);
                int sine = FixedMath.sin(jittered);
                // The tip is 25 pixels along the angle, and the base corners are 2 pixels to
                // either side across it, all rounded to the nearest pixel.
                int tipX = FixedMath.mul(cosine, compassScaleX) + 32768 >> 16;
                int tipY = FixedMath.mul(sine, compassScaleX) + 32768 >> 16;
                g.setColor(-1);
                int baseX = FixedMath.mul(sine, compassScaleY) + 32768 >> 16;
                int baseY = FixedMath.mul(cosine, compassScaleY) + 32768 >> 16;
                // The clip is saved and restored around the needle so the rest of the HUD is
                // unaffected.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.clipRect(0, 0, screenWidth, originY + clipPad);
                g.fillTriangle(originX + compassX + tipX, originY + compassOffsetY + tipY, originX + compassX + baseX, originY + compassOffsetY - baseY, originX + compassX - baseX, originY + compassOffsetY + baseY);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            // The speed digits are drawn right- and bottom-anchored after their box is cleared.
            if(redrawDigits)
            {
                int x = indicatorX;
                int y = indicatorOffsetY;
                canvas.getUiGraphics().setPaletteColor(g, 0);
                g.fillRect(originX + x - indicatorW, originY + y - indicatorH, indicatorW, indicatorH);
                canvas.getFont(1).draw(g, speedDigits, digitOffset, speedDigits.length - digitOffset, originX + x, originY + y, 40);
                redrawDigits = false;
            }
            int barX = boostBarX;
            int barY = canvas.getHeight() + boostBarOffsetY;
            int barLeft = barX - barW;
            int width = barW;
            int height = barH;
            int level;
            // Fill width = meter x 1/100 x bar width, rounded; a meter of 50.0 fills 48 of 97
            // pixels. The colour fill is drawn only below 25.0, the boost threshold; above it, the
            // animation painted first shows through. The empty part is painted over.
            int fill = FixedMath.mul(level = FixedMath.mul(boostMeter, bonusScale), width << 16) + 32768 >> 16;
            animMain.paint(g, barX, barY);
            if(boostMeter < 1638400)
            {
                canvas.getUiGraphics().setPaletteColor(g, 20);
                g.fillRect(barLeft, barY, fill, height);
            }
            if(fill < width)
            {
                int rest = width - fill;
                canvas.getUiGraphics().setPaletteColor(g, 0);
                g.fillRect(barLeft + width - rest, barY, rest, height);
            }
            // The bonus slice blinks on for 120 ms of every 300 and ends at the fill's end, never
            // longer than the fill.
            if(bonusTimer > 0 && bonusTimer % 300 > 180)
            {
                if(bonusBar > fill)
                    bonusBar = fill;
                canvas.getUiGraphics().setPaletteColor(g, 9);
                g.fillRect(barLeft + fill - bonusBar, barY, bonusBar, height);
            }
            // Gear box: a black background, the gear sprite frame for the gear index, and the gear
            // number.
            if(redrawGear)
            {
                g.setColor(0);
                g.fillRect(originX + gaugeX, originY + barOffsetY, barWidth, barHeight);
                canvas.getUiGraphics().drawElements(g, 39, player.getGear(), originX + gaugeX, originY + labelOffsetY);
                RaceCanvas.drawBytes(g, gearText, canvas.getFont(1), originX + gaugeX + valueOffsetX, originY + labelOffsetY, 3);
                redrawGear = false;
            }
            if(!redrawHud && (redrawBottom || redrawLabels || drifting))
                redrawHud = true;
            redrawHud = true;
            redrawLabels = true;
            redrawBottom = true;
            // Top strip: the background band and separator lines in palette colours 33, 34 and 3.
            if(redrawHud)
            {
                int screenW = canvas.getWidth();
                SpriteBank hud;
                (hud = canvas.getUiGraphics()).setPaletteColor(g, 0);
                g.fillRect(0, 2, screenW, 26);
                hud.setPaletteColor(g, 33);
                g.drawLine(0, 0, screenW, 0);
                g.drawLine(0, 28, screenW, 28);
                hud.setPaletteColor(g, 34);
                g.drawLine(0, 1, screenW, 1);
                g.drawLine(0, 29, screenW, 29);
                hud.setPaletteColor(g, 3);
                g.drawLine(0, 30, screenW, 30);
                redrawHud = false;
            }
            // The place is drawn as "n/total" on the left and the lap as "n/laps" at the right
            // edge.
            if(redrawLabels)
            {
                GlyphFont font = canvas.getFont(1);
                canvas.drawLabel(g, 98, 1, 24, 36);
                RaceCanvas.drawSegmented(g, placeTexts, font, 1, 21, 20);
                GlyphFont font2 = canvas.getFont(1);
                canvas.drawLabel(g, 97, rightX, 24, 40);
                RaceCanvas.drawSegmented(g, lapTexts, font2, rightX, 21, 24);
                redrawLabels = false;
            }
            // Drift gauge, hidden during the off half of the grace blink. The marker sits half a
            // gauge width from centre per 1.0 of driftAngle, so 0.5 on an 80-pixel gauge is 20
            // pixels right. Sprite 8 is used inside the zone and 48 outside it.
            if(drifting)
            {
                if(driftGrace <= 0 || driftBlink > 150)
                {
                    int frame = driftSide ? 8 : 48;
                    int gaugeWidth = canvas.getUiGraphics().measureWidth(12, 0);
                    canvas.getUiGraphics().drawElements(g, 12, 0, centerX, labelY);
                    int markerX = centerX + (FixedMath.mul(gaugeWidth << 15, driftAngle) >> 16);
                    canvas.getUiGraphics().drawElements(g, frame, 0, markerX, labelY);
                }
                // The message text shows while driftBlink is above 380 and only the tab shows
                // below that, so the text blinks.
                if(driftSide)
                {
                    if(driftBlink > 380)
                        drawMessage(g, (byte)0, (short)106);
                    else
                        drawMessage(g, (byte)0, (short)-1);
                } else
                if(driftBlink > 380)
                    drawMessage(g, (byte)1, (short)166);
                else
                    drawMessage(g, (byte)1, (short)-1);
            }
            // The bonus row alternates between text 165 (about 450 ms of each second) and the
            // points earned. Without a bonus, and outside drifts, a pending warning fills the row.
            if(bonusTimer > 0)
            {
                if(bonusTimer % 1000 > 550)
                {
                    drawMessage(g, (byte)2, (short)165);
                } else
                {
                    byte texts[][] = bonusTexts;
                    drawTab(g, (byte)2);
                    if(texts != null)
                        RaceCanvas.drawSegmented(g, texts, canvas.getFont(1), canvas.getHalfWidth(), rowY, 3);
                }
            } else
            if(!drifting)
                if(overtakeReady)
                    drawMessage(g, (byte)3, (short)170);
                else
                if(sideWarning)
                    drawMessage(g, (byte)3, (short)171);
            canvas.drawCornerLabels(g);
            // Lap panel for 4 s after each lap: text 76 on the last lap, text 90 once finished,
            // otherwise the lap text, followed by the place and lap time rows.
            if((raceStarted || countdown < 1) && lapFlash)
            {
                RaceCanvas c2 = canvas;
                GlyphFont font = c2.getFont(1);
                int cx = c2.getHalfWidth();
                c2.getUiGraphics().drawElements(g, 25, 0, cx, 91);
                if(player.lap + 1 == maxLaps)
                    c2.drawLabel(g, 76, cx, 94, 17);
                else
                if(player.lap == maxLaps)
                    c2.drawLabel(g, 90, cx, 94, 17);
                else
                    RaceCanvas.drawSegmented(g, rankTexts, font, cx, 94, 17);
                RaceCanvas.drawSegmented(g, infoTexts[0], font, cx, 111, 17);
                RaceCanvas.drawSegmented(g, infoTexts[1], font, cx, 123, 17);
            }
            // Countdown frame is 3 - countdown: stages 3 to 0 show frames 0 to 3, and stage 4
            // shows nothing. After the start, countdown is -1, giving frame 4, which is drawn only
            // in quick mode.
            if(!raceStarted || quickMode)
            {
                int digit;
                if((digit = 3 - countdown) != -1)
                    canvas.getUiGraphics().drawElements(g, 10, digit, canvas.getHalfWidth(), 59);
            }
            // With settingsFlag on, the racer just behind gets a marker near the bottom when it is
            // within 1311 of lap progress (0.02 of a lap). The marker is offset sideways by half
            // the screen width per lane unit of difference and clamped to the screen.
            if(canvas.settingsFlag)
            {
                int markerY = originY - footerHeight - canvas.getUiGraphics().measureHeight(19, 0);
                if(prevRacer != null)
                {
                    int other = track.getProgress(prevRacer.trackPos);
                    int gap;
                    if((gap = track.getProgress(player.trackPos) - other) < 0)
                        gap += 65536;
                    if(gap <= 1311)
                    {
                        int laneGap = prevRacer.lane - player.lane;
                        int offset = FixedMath.mul(screenWidth << 15, laneGap) + 32768 >> 16;
                        int markerX;
                        if((markerX = (screenWidth >> 1) + offset) < 0)
                            markerX = 0;
                        else
                        if(markerX >= 0 + screenWidth)
                            markerX = (0 + screenWidth) - 1;
                        canvas.getUiGraphics().drawElements(g, 19, 0, markerX, markerY);
                        byte text[];
                        if((text = frameCache[prevRacer.rank]) == null)
                        {
                            frameCache[prevRacer.rank] = RaceCanvas.intToDigits(prevRacer.rank + 1);
                            text = frameCache[prevRacer.rank];
                        }
                        RaceCanvas.drawBytes(g, text, canvas.getFont(1), markerX, markerY - 8, 3);
                    }
                }
            }
            if(shockActive)
            {
                int iconY = labelY + 18;
                canvas.getUiGraphics().drawElements(g, shockIcon, 0, shockX >> 16, iconY);
            }
            // Overlays are drawn last so they cover the race view. The paged screen and the menus
            // return right after drawing.
            if(uiState == UI_RESULT_INFO)
            {
                canvas.drawPagedMenu(g, 39);
                return;
            }
            if(pauseOpen)
                switch(uiState)
                {
                case UI_MAIN_MENU:
                    drawMenuList(g, menuItemsA, 32);
                    return;

                case UI_INFO_SCREEN:
                    RaceCanvas.wrapPending = true;
                    canvas.drawPagedMenu(g, 34);
                    canvas.drawCornerLabels(g);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, canvas.getHeight() - 8, canvas.getHalfWidth() / 2, 9);
                    return;

                case UI_OPTION_SCREEN:
                    canvas.drawPagedMenu(g, 33);
                    canvas.drawCornerLabels(g);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, canvas.getHeight() - 8, canvas.getHalfWidth() / 2, 9);
                    return;

                case UI_OPTION_LIST:
                    drawMenuList(g, menuItemsB, 31);
                    return;

                // Confirm box: a frame 146 pixels wide around the centred text lines, sized from
                // the font height plus 3 pixels per line.
                case UI_EXIT_CONFIRM:
                case UI_RESTART_CONFIRM:
                    {
                        RaceCanvas c2 = canvas;
                        SpriteBank box = c2.getUiGraphics();
                        GlyphFont font = c2.getFont(1);
                        int lineHeight = font.image.getHeight() + 3;
                        int boxHeight = c2.getAvailableLines() * lineHeight;
                        int boxCenterX = canvas.getHalfWidth();
                        int textY;
                        int top = (textY = canvas.getHalfHeight() - (boxHeight >> 1)) - 3;
                        int left = boxCenterX - 68;
                        box.setPaletteColor(g, 0);
                        g.fillRect(left - 5, top - 8, 146, 8);
                        g.fillRect(left - 5, top, 5, boxHeight + 3);
                        g.fillRect(left + 136, top, 5, boxHeight + 3);
                        g.fillRect(left - 5, top + boxHeight + 3, 146, 8);
                        box.setPaletteColor(g, 14);
                        g.fillRect(left, top, 136, boxHeight + 3);
                        c2.drawLines(g, font, boxCenterX, textY, 17);
                        break;
                    }

                default:
                    break;
                }
            return;
        }
        // Record card: background, title, track name, the three record rows, and, when racing, a
        // race-kind icon with its note. The loading footer shows until progress reaches 100.
        RaceCanvas c = canvas;
        SpriteBank sprites = c.getUiGraphics();
        GlyphFont font = c.getFont(1);
        int cx;
        int labelX = (cx = c.getHalfWidth()) + sprites.getAnchorX(112, 0, 0);
        int valueX = cx + sprites.getAnchorX(112, 0, 1);
        int labelTop = 138 + sprites.getAnchorY(112, 0, 0);
        int valueTop = 138 + sprites.getAnchorY(112, 0, 1);
        int noteX = cx + sprites.getAnchorX(21, 0, 0);
        int noteY = 233 + sprites.getAnchorY(21, 0, 0);
        int listHeight = 20 * LAP_TEXT_IDS.length;
        int half = sprites.measureWidth(112, 0) >> 1;
        canvas.getUiGraphics().drawElements(g, 116, 0, 0, 0);
        sprites.drawElements(g, 108, 0, cx, 84);
        sprites.setPaletteColor(g, 0);
        g.fillRect(cx - half - 5, 138, 5, listHeight);
        g.fillRect(cx + half, 138, 5, listHeight);
        g.fillRect(cx - half - 5, listHeight + 138, half + 5 << 1, 8);
        c.drawLabel(g, 79, cx, 84 + sprites.getAnchorY(108, 0, 0), 17);
        int nameY = 84 + sprites.getAnchorY(108, 0, 1);
        c.drawLabel(g, c.getTrackNameId(c.getTrackIndex()), cx, nameY + 10, 17);
        byte rows[][][] = rowTexts;
        for(int i = 0; i < LAP_TEXT_IDS.length; i++)
        {
            sprites.drawElements(g, 112, 0, cx, 138 + i * 20);
            c.drawLabel(g, LAP_TEXT_IDS[i], labelX, labelTop + i * 20, 20);
            if(rows != null && rows[i] != null)
                RaceCanvas.drawSegmented(g, rows[i], font, valueX, valueTop + i * 20, 24);
        }

        if(c.isRacing())
        {
            int icon = -1;
            // Race kinds 1, 15 and 20 map to icons 43, 21 and 35; any other kind shows no icon.
            switch(RaceInfo.raceKinds[c.getRaceOrder() << 1])
            {
            case 1:
                icon = 43;
                break;

            case 15:
                icon = 21;
                break;

            case 20:
                icon = 35;
                break;

            default:
                break;
            }
            if(icon != -1)
            {
                sprites.drawElements(g, icon, 0, cx, 233);
                c.drawLabel(g, 84, noteX, noteY - 8, 24);
            }
        }
        if(progress < 100)
            c.drawFooter(g, progress);
        c.drawBottomBar(g);
    }

    /**
     * Draws a pause list centred on screen with a yellow cursor box. The whole vertical offset
     * expression is halved: for a 320-pixel screen and five items, top = (320 - 11 - 122) >> 1 =
     * 93, and the list runs from 117 to 207. Toggle rows show label 69 when on and 70 when off.
     */
    private void drawMenuList(Graphics graphics, short menu[], int titleId)
    {
        RaceCanvas c;
        SpriteBank sprites = (c = canvas).getUiGraphics();
        int listHeight = menu.length * 18;
        int top;
        int listTop;
        int bottom = (listTop = (top = c.getHeight() - 11 - (listHeight + 24 + 8) >> 1) + 24) + listHeight;
        int frameLeft = (c.getWidth() - 10 - 146) / 2;
        int innerLeft;
        int frameRight = (innerLeft = (c.getWidth() - 10 - 146) / 2 + 5) + 146;
        int textX = innerLeft + 6;
        int valueX = frameRight - 21;
        sprites.setPaletteColor(graphics, 0);
        graphics.fillRect(frameLeft, top, 156, 24);
        graphics.fillRect(frameLeft, listTop, 5, listHeight);
        graphics.fillRect(frameRight, listTop, 5, listHeight);
        graphics.fillRect(frameLeft, bottom, 156, 8);
        sprites.setPaletteColor(graphics, 2);
        graphics.fillRect(innerLeft, listTop, 146, listHeight);
        int color = graphics.getColor();
        graphics.setColor(255, 255, 0);
        int x = frameLeft;
        // Cursor outline around row menuCursor, 18 pixels per row, with a filled block at its
        // right.
        int y = listTop + menuCursor * 18 + 2;
        graphics.fillRect(frameLeft, y, 150, 2);
        y += 2;
        graphics.fillRect(frameLeft, y + 18, 150, 2);
        graphics.fillRect(frameLeft, y, 2, 18);
        x += 2;
        graphics.fillRect(x + 130, y, 20, 18);
        graphics.setColor(color);
        c.drawLabel(graphics, titleId, innerLeft + 2, top + 12, 6);
        for(int i = menu.length - 1; i >= 0; i--)
        {
            int rowTop = listTop + i * 18 + 3;
            c.drawLabel(graphics, menu[i], textX, rowTop, 20);
            if(menu[i] == 66)
                c.drawLabel(graphics, c.isSoundEnabled() ? 69 : 70, valueX, rowTop, 24);
            else
            if(menu[i] == 67)
                c.drawLabel(graphics, c.isVibrationEnabled() ? 69 : 70, valueX, rowTop, 24);
            else
            if(menu[i] == 68)
                c.drawLabel(graphics, c.settingsFlag ? 69 : 70, valueX, rowTop, 24);
        }

    }

    /**
     * Menu contents as text ids. handleKey() acts on these ids, so the two must match. Items 66 to
     * 68 are toggles, and item 10 returns to the main list.
     */
    private void buildMenus()
    {
        menuItemsA = (new short[] {
            11, 12, 31, 34, 13
        });
        menuItemsB = (new short[] {
            66, 67, 68, 10
        });
    }

    /**
     * Key bits as used here: 0x2004 moves up, 0x4100 down, 0x1020 selects, 0x8010 left, 0x10040
     * right. clearFlags() gets the same bits in decimal, e.g. 8196 = 0x2004, so a held key acts
     * only once.
     */
    public final void handleKey(int i, int j)
    {
        if(canvas.isFadeActive())
            return;
        // While paused, keys only drive the active menu page. Soft key 3 backs out, and soft key 6
        // or the select bits choose.
        if(pauseOpen)
        {
            switch(uiState)
            {
            case UI_MAIN_MENU:
                if((i & 0x2004) != 0)
                {
                    RaceCanvas.clearFlags(8196);
                    menuCursor = (menuCursor + menuItemsA.length - 1) % menuItemsA.length;
                    return;
                }
                if((i & 0x4100) != 0)
                {
                    RaceCanvas.clearFlags(16640);
                    menuCursor = (menuCursor + 1) % menuItemsA.length;
                    return;
                }
                // Soft key 3 on the main list resumes the race.
                if(j == 3)
                {
                    canvas.resetRaceState();
                    canvas.setSoftKeys(0, 1);
                    uiState = UI_NONE;
                    redraw = true;
                    pauseOpen = false;
                    return;
                }
                if((i & 0x1020) == 0 && j != 6)
                    break;
                RaceCanvas.clearFlags(4128);
                canvas.resetRaceState();
                // Main list actions: 11 resumes, 12 and 13 open the restart and exit
                // confirmations, 31 opens the options list and 34 opens the paged info screen.
                switch(menuItemsA[menuCursor])
                {
                case 11:
                    canvas.setSoftKeys(0, 1);
                    uiState = UI_NONE;
                    redraw = true;
                    pauseOpen = false;
                    return;

                case 12:
                    canvas.layoutText(218, 136);
                    canvas.setSoftKeys(10, 9);
                    uiState = UI_RESTART_CONFIRM;
                    redraw = true;
                    return;

                case 13:
                    canvas.layoutText(219, 136);
                    canvas.setSoftKeys(10, 9);
                    uiState = UI_EXIT_CONFIRM;
                    redraw = true;
                    return;

                case 31:
                    canvas.setSoftKeys(3, 6);
                    menuCursor = 0;
                    uiState = UI_OPTION_LIST;
                    redraw = true;
                    return;

                case 33:
                    canvas.setSoftKeys(3, 0);
                    canvas.layoutHud();
                    uiState = UI_OPTION_SCREEN;
                    redraw = true;
                    break;

                case 34:
                    RaceCanvas.wrapPending = true;
                    canvas.setSoftKeys(3, 0);
                    canvas.layoutMenu();
                    uiState = UI_INFO_SCREEN;
                    redraw = true;
                    return;

                default:
                    break;
                }
                return;

            // Paged screens turn pages with the keys and return to the main list on soft key 3.
            case UI_INFO_SCREEN:
            case UI_OPTION_SCREEN:
                canvas.changePage(i);
                if(j == 3)
                {
                    canvas.resetRaceState();
                    canvas.setSoftKeys(3, 6);
                    uiState = UI_MAIN_MENU;
                    redraw = true;
                }
                RaceCanvas.wrapPending = false;
                return;

            case UI_OPTION_LIST:
                {
                    if((i & 0x2004) != 0)
                    {
                        RaceCanvas.clearFlags(8196);
                        menuCursor = (menuCursor + menuItemsB.length - 1) % menuItemsB.length;
                        return;
                    }
                    if((i & 0x4100) != 0)
                    {
                        RaceCanvas.clearFlags(16640);
                        menuCursor = (menuCursor + 1) % menuItemsB.length;
                        return;
                    }
                    if(j == 3)
                    {
                        canvas.resetRaceState();
                        canvas.setSoftKeys(3, 6);
                        menuCursor = 0;
                        uiState = UI_MAIN_MENU;
                        redraw = true;
                        return;
                    }
                    short item;
                    switch(item = menuItemsB[menuCursor])
                    {
                    case 10:
                        if((i & 0x1020) == 0 && j != 6)
                            return;
                        RaceCanvas.clearFlags(4128);
                        canvas.resetRaceState();
                        canvas.setSoftKeys(3, 6);
                        menuCursor = 0;
                        uiState = UI_MAIN_MENU;
                        redraw = true;
                        break;

                    // Toggles react to left, right or select. Sound plays sound 6 as feedback, and
                    // vibration vibrates for 400 ms.
                    case 66:
                    case 67:
                    case 68:
                        if((i & 0x8010) == 0 && (i & 0x10040) == 0 && (i & 0x1020) == 0 && j != 6)
                            return;
                        // 102512 clears left, right and select together: 0x8010 | 0x10040 |
                        // 0x1020.
                        RaceCanvas.clearFlags(102512);
                        canvas.resetRaceState();
                        if(item == 66)
                        {
                            System.out.println("\u58f0\u97f3");
                            canvas.setSoundEnabled(!canvas.isSoundEnabled());
                            canvas.getSoundPlayer().play(6);
                            return;
                        }
                        if(item == 67)
                        {
                            canvas.setVibrationEnabled(!canvas.isVibrationEnabled());
                            canvas.vibrate2(400);
                            return;
                        }
                        if(item == 68)
                        {
                            canvas.settingsFlag = !canvas.settingsFlag;
                            return;
                        }
                        return;

                    default:
                        break;
                    }
                    return;
                }

            // Soft key 9 confirms and soft key 10 cancels. Exit clears the results and leaves on
            // the next update.
            case UI_EXIT_CONFIRM:
                if(j == 9)
                {
                    canvas.resetRaceState();
                    canvas.setWaypoints((Waypoint[])null);
                    exitRequested = true;
                    return;
                }
                if(j == 10)
                {
                    canvas.resetRaceState();
                    canvas.setSoftKeys(3, 6);
                    uiState = UI_MAIN_MENU;
                    redraw = true;
                }
                break;

            // Restart reloads the race through the canvas and goes straight back to racing.
            case UI_RESTART_CONFIRM:
                if(j == 9)
                {
                    canvas.resetRaceState();
                    canvas.setSoftKeys(0, 0);
                    canvas.restartRace();
                    // enter() left the intro card's soft keys; the restarted race skips the card.
                    canvas.setSoftKeys(0, 1);
                    running = false;
                    uiState = UI_NONE;
                    redraw = true;
                    pauseOpen = false;
                    return;
                }
                if(j == 10)
                {
                    canvas.resetRaceState();
                    canvas.setSoftKeys(3, 6);
                    uiState = UI_MAIN_MENU;
                    redraw = true;
                    return;
                }
                break;

            default:
                break;
            }
            return;
        }
        // In the race view, soft key 1 pauses. Otherwise keys steer, brake, boost, and start or
        // end drifts.
        if(uiState != UI_RESULT_SCREEN && uiState != UI_RESULT_INFO)
        {
            if(j == 1)
            {
                pauseOpen = true;
                uiState = UI_MAIN_MENU;
                canvas.setSoftKeys(3, 6);
                redraw = true;
                canvas.getSoundPlayer().stopAll();
                buildMenus();
                return;
            }
            // During a drift, select settles it. Otherwise left and right counter the swing once
            // the grace time is over, and releasing down stops braking.
            if(raceStarted)
                if(drifting)
                {
                    if((i & 0x1020) == 0)
                    {
                        if(driftGrace <= 0)
                        {
                            driftLeft = (i & 0x8010) != 0;
                            driftRight = (i & 0x10040) != 0;
                        }
                        if((i & 0x4100) == 0 && player.braking)
                            player.braking = false;
                        return;
                    }
                    settleDrift();
                    RaceCanvas.clearFlags(4128);
                } else
                if(!finishing)
                {
                    boolean coast = false;
                    if(exploding)
                    {
                        leftHeld = false;
                        rightHeld = false;
                        coast = true;
                    } else
                    {
                        // A drift starts on select in a bend, at speed 2.5 or more, while on the
                        // road.
                        int bend;
                        if((bend = bendAt(track.getSegment(player.trackPos))) != 0 && (i & 0x1020) != 0 && player.speed >= 163840 && !offTrack)
                        {
                            startDrift();
                            RaceCanvas.clearFlags(4128);
                            return;
                        }
                        if(!raceStarted || offTrack && player.speed > 196608)
                            coast = true;
                        leftHeld = (i & 0x8010) != 0;
                        rightHeld = (i & 0x10040) != 0;
                        // Up toggles boost: it cancels a running boost, or starts one when the
                        // meter holds at least 25.0.
                        if((i & 0x2004) != 0)
                        {
                            if(player.isBoosting())
                            {
                                brakeTimer = 0;
                                player.setBoost(false);
                                animMain.setIndex(56, true, false);
                            } else
                            if(idleTime >= 0 && boostMeter >= 1638400)
                            {
                                player.setBoost(true);
                                animMain.setIndex(34, true, true);
                            }
                            RaceCanvas.clearFlags(8196);
                        }
                    }
                    // Coasting: off the road above speed 3.0 only engine braking applies;
                    // otherwise, as in a crash, full brakes.
                    if(coast)
                    {
                        player.autoAccel = false;
                        if(offTrack && player.speed > 196608)
                        {
                            player.braking = false;
                            player.engineBraking = true;
                            return;
                        }
                        player.braking = true;
                        player.engineBraking = false;
                        return;
                    }
                    // Normal driving: down brakes outside quick mode. The throttle is automatic
                    // only when not braking and either slow or not steering, so holding a steering
                    // key at speed lifts off the throttle.
                    boolean slow = player.speed > -131072 && player.speed < 61440;
                    boolean noSteer = !leftHeld && !rightHeld;
                    player.braking = !quickMode && (i & 0x4100) != 0;
                    player.engineBraking = false;
                    player.autoAccel = !player.braking && (slow || noSteer);
                }
            return;
        }
        switch(uiState)
        {
        case UI_RESULT_SCREEN:
            // The help card after the intro shows once per session (tickFlag); after that the race
            // view opens directly.
            if(progress >= 100 && ((i & 0x1020) != 0 || j == 4))
            {
                RaceCanvas.clearFlags(4128);
                canvas.resetRaceState();
                canvas.layoutMenu();
                if(canvas.tickFlag)
                {
                    uiState = UI_NONE;
                    redraw = true;
                    pauseOpen = false;
                    canvas.setSoftKeys(0, 1);
                    return;
                }
                canvas.tickFlag = true;
                uiState = UI_RESULT_INFO;
                return;
            }
            break;

        // The paged screen turns pages until select or soft key 4 starts the race.
        case UI_RESULT_INFO:
            canvas.changePage(i);
            if((i & 0x1020) == 0 && j != 4)
                break;
            RaceCanvas.clearFlags(4128);
            canvas.resetRaceState();
            uiState = UI_NONE;
            redraw = true;
            pauseOpen = false;
            canvas.setSoftKeys(0, 1);
            break;

        default:
            break;
        }
    }

    /**
     * Draws a tab and, unless text is -1, its centred label. -1 leaves an empty tab, which is how
     * the messages blink.
     */
    private void drawMessage(Graphics g, byte tab, short text)
    {
        drawTab(g, tab);
        if(text != -1)
            canvas.drawLabel(g, text, canvas.getHalfWidth(), rowY, 3);
    }

    /**
     * Frames and colour per slot: slots 0 and 1 are used by the drift messages, and slots 2 and 3
     * share a style, with slot 2 using its own bounds. The outline is 21 pixels tall, starting at
     * rowY - 11.
     */
    private void drawTab(Graphics g, byte tab)
    {
        int leftFrame = -1;
        int rightFrame = 0;
        int color = 0;
        int l = rowLeft;
        int r = rowRight;
        switch(tab)
        {
        case 0:
            leftFrame = 37;
            rightFrame = 6;
            color = 23;
            break;

        case 1:
            leftFrame = 59;
            rightFrame = 22;
            color = 28;
            break;

        case 2:
        case 3:
            leftFrame = 5;
            rightFrame = 33;
            color = 26;
            if(tab == 2)
            {
                l = rowLeft2;
                r = rowRight2;
            }
            break;

        default:
            break;
        }
        if(leftFrame != -1)
        {
            SpriteBank spritebank;
            (spritebank = canvas.getUiGraphics()).drawElements(g, leftFrame, 0, l, rowY);
            spritebank.drawElements(g, rightFrame, 0, r, rowY);
            spritebank.setPaletteColor(g, color);
            g.drawRect(l, rowY - 11, r - l - 1, 21);
        }
    }

    /**
     * Returns the segment whose bounds contain (i, j) in x and z. The hint is tested first, then
     * every segment in order; -1 means none contains the point, and callers keep their previous
     * segment in that case.
     */
    private byte findSegment(int i, int j, byte hint)
    {
        if(hint != -1 && segmentBounds[hint].contains(i, j))
            return hint;
        for(byte seg = 0; seg < segmentCount; seg++)
            if(segmentBounds[seg].contains(i, j))
                return seg;

        return -1;
    }

    /**
     * Centres a message tab for the given text width plus 3 pixels on each side. Slot 2 has its
     * own bounds, and every other slot shares the first pair.
     */
    private void setMessage(int width, int slot)
    {
        int half = (width >> 1) + 3;
        if(slot == 2)
        {
            rowLeft2 = canvas.getHalfWidth() - half;
            rowRight2 = canvas.getHalfWidth() + half;
            return;
        }
        rowLeft = canvas.getHalfWidth() - half;
        rowRight = canvas.getHalfWidth() + half;
    }

    /**
     * Enters a drift. Boost and any bonus display end, steering input resets, the swing direction
     * is picked at random (0 becomes -1), and an 800 ms grace period starts with the inside-zone
     * message.
     */
    private void startDrift()
    {
        driftGrace = 800;
        driftBlink = 300;
        driftSide = true;
        bonusTimer = 0;
        lapFlash = false;
        redrawHud = true;
        player.setBoost(false);
        brakeTimer = 0;
        player.autoAccel = false;
        drifting = true;
        driftDir = canvas.randomInRange(0, 1);
        if(driftDir == 0)
            driftDir = -1;
        driftAngle = 0;
        driftLeft = false;
        driftRight = false;
        leftHeld = false;
        rightHeld = false;
        steerAccel = 0;
        driftTarget = 0;
        driftAnim.setIndex(51, true, true);
        setMessage(canvas.textWidth(106), 0);
        driftScore = 0;
    }

    /**
     * Ends a drift without scoring. The throttle returns to automatic and the warning tab width is
     * restored.
     */
    private void stopDrift()
    {
        player.autoAccel = true;
        drifting = false;
        driftAnim.deactivate(false);
        setMessage(warningWidth, 3);
    }

    /**
     * Ends a drift and scores it. Example: a driftScore of 3.0 gives driftBonus 48 and 24 points;
     * the meter gains 48 x 5243 = 251664 (about 3.84, capped at 100), and the bonus bar rounds to
     * 4 of 95 pixels, shown for 3000 ms. A zero bonus shows nothing.
     */
    private void settleDrift()
    {
        stopDrift();
        driftBonus = driftScore >> 12;
        int points;
        if((points = driftBonus >> 1) > bestDrift)
            bestDrift = points;
        driftTotal += points;
        bonusTexts[1] = RaceCanvas.intToDigits(points);
        if((boostMeter += driftBonus * 5243) >= 6553600)
            boostMeter = 6553600;
        if(driftBonus > 0)
        {
            GlyphFont font = canvas.getFont(1);
            // The bonus tab is wide enough for text 165 or for "$" plus the points, whichever is
            // wider.
            setMessage(Math.max(canvas.textWidth(165), font.measure(bonusTexts[0], 0, bonusTexts[0].length) + font.measure(bonusTexts[1], 0, bonusTexts[1].length)), 2);
            int maxBar = barW - 2;
            bonusBar = FixedMath.mul(FixedMath.mul(driftBonus * 5243, bonusScale), maxBar << 16) + 32768 >> 16;
            if(bonusBar > maxBar)
                bonusBar = maxBar;
            bonusTimer = 3000;
        }
    }

    /**
     * Starts the crash: sound 6, spin clip 9 for a positive steerAngle or clip 10 otherwise, a 600
     * ms vibration, and a quick zoom to 1138 that updateCamera() later eases back.
     */
    private void startCrash()
    {
        SoundManager sound;
        (sound = canvas.getSoundPlayer()).play(6);
        exploding = true;
        crashSpin = false;
        crashDone = false;
        carAnim.setSpeed(128);
        int anim;
        if(steerAngle > 0)
            anim = 9;
        else
            anim = 10;
        carAnim.play(anim, true, false);
        wheelAnim.play(anim, true, false);
        canvas.vibrate2(600);
        startZoom(1138, 800);
    }

}
