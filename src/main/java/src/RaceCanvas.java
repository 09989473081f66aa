/*
 * Serves as the game's canvas and central state holder for a racing game. The constructor loads
 * the car, track, tuner and event tables, fonts, sprites, sounds and 3D models from a
 * ResourceArchive, then restores settings and career progress from two record stores. A tick
 * thread turns buffered key events into a key bitmask, advances the fade and drives whichever of
 * the two cached screens is current, then repaints. Other classes reach the instance through
 * getInstance to read or change money, unlocks, tuner levels and race results, and saveSettings
 * and saveGameData write that state back. create must run before getInstance returns anything.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Runnable because the canvas itself is the body of the tick thread started by startThread; run
 * and paint share the canvas lock.
 */
public final class RaceCanvas extends Canvas implements Runnable, ControlCodes, GearTable, EventData, CarData, TrackData {
    /**
     * Zero-length glyph string. The first and last pageTexts entries start as this until
     * layoutMenu or layoutHud fills in page numbers, and both separators hold it until the
     * constructor encodes them.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Glyph strings that formatTime puts between minutes and seconds. The constructor sets A to
     * ":" and B to ":0", and B is used when the seconds need a leading zero.
     */
    public static byte[] SEPARATOR_A = EMPTY_BYTES,
            SEPARATOR_B = EMPTY_BYTES;
    // Pairs of (image id, load group mask), terminated by -1
    private static int[] loadFlags = new int[] { 28, 64 << 20, 37, 64 << 20, 27, 64 << 20, 32, 64 << 20, 29, 64 << 20,
            36, 64 << 20, 23, 64 << 20, 33, 64 << 20, 31, 64 << 20, 24, 64 << 20, 30, 64 << 20, 35, 64 << 20, 39,
            64 << 20, 40, 64 << 20, 25, 64 << 20, 23, 64 << 20, 34, 64 << 20, 38, 32 << 20, -1, };

    /**
     * Three glyph strings that drawPagedMenu shows as the page counter: the current page, a "/"
     * and the page total. They are set by layoutMenu, layoutHud and changePage.
     */
    private byte[][] pageTexts;
    /**
     * The zero-based page that drawPagedMenu shows, and the number of pages from the last layout.
     * changePage keeps pageIndex between 0 and pageCount - 1.
     */
    private int pageIndex, pageCount;
    /**
     * Lines per page, set to 6 by the constructor. A page is a slice of the static lines array.
     */
    private int pageSize;

    /**
     * Archive resource ids indexed by locale. This has one entry, so setLocale keeps only index 0
     * and falls back to it for any other index.
     */
    private static final short[] LOCALE_SPRITES = new short[] { 17, };

    // Normalisation ranges for the tuner stat bars
    private static int minRatioA;
    /**
     * Set once by computeGearLimits. Each minRatio is 0.9 of the smallest base value over all
     * entries, and each range is the fixed-point reciprocal of the span from that floor up to the
     * largest fully tuned value. This lets computeTopLimit, computeAccelLimit and computeGripLimit
     * map a stat onto roughly 0 to 65536.
     */
    private static int rangeA;
    private static int minRatioB;
    private static int rangeB;
    private static int minRatioC;
    private static int rangeC;
    /**
     * Fixed scale for the brake bar, set by computeGearLimits. baseGear is -32768, which is -0.5
     * when 65536 counts as one, and gearRange is 1 / 4.5, so computeBrakeLimit maps levels 0 to 4
     * onto about 0.11 to 1.0.
     */
    private static int baseGear;
    private static int gearRange;

    /**
     * Geometry that drawMenuBox passes to drawSelectList. The box is 130 pixels wide with 18-pixel
     * rows and a 3-pixel frame (ITEM_GAP at top and bottom, PADDING_X at the sides). PADDING_Y is
     * the text's left inset and ITEM_STEP its top inset. ITEM_SPAN is the width of the filled
     * block on the selected row.
     */
    public static int ITEM_WIDTH = 130;
    public static int ITEM_HEIGHT = 18;
    public static int ITEM_GAP = 3;
    private static int PADDING_X = 3;
    private static int PADDING_Y = 4;
    public static int ITEM_STEP = 4;
    private static int MENU_WIDTH = ITEM_WIDTH - (PADDING_X << 1);
    private static int ITEM_SPAN = 10;

    /**
     * Bitmask of the keys currently held, using the masks keyCodeToMask returns. It is static so
     * clearFlags and clearKeyFlags work without the instance, and run rebuilds it from the queued
     * events once per tick.
     */
    private static int keyState = 0;
    /**
     * Soft-key action passed to the screen along with keyState. It is 3 while keycode -8 is held,
     * leftKey for -7 and rightKey for -6, and it drops to 0 when any of those keys is released.
     */
    private static int keyPayload = 0;
    /**
     * Key events queued by keyPressed and keyReleased between ticks. Presses are stored as
     * positive masks and releases as negated masks. The buffer holds 8 events, so further events
     * in the same tick are dropped; keyCount says how many are queued.
     */
    private int[] keyBuffer;
    private int keyCount;
    /**
     * Soft-key actions set by setSoftKeys. softKeyCode turns them into label string ids for
     * drawCornerLabels and drawBottomBar.
     */
    private int leftKey, rightKey;
    public MonkeyApp app;

    /**
     * True while the tick loop should run. run sets it and onPause and stopGame clear it. When the
     * loop exits with this false, the MIDlet is destroyed.
     */
    private boolean running;
    /**
     * The screen that receives key input, ticks and paint calls. It is changed only through
     * setScreen.
     */
    private BaseScreen currentScreen;

    /**
     * Cache of the two screens setScreen can create: index 0 holds a CareerScreen and index 1 a
     * RacingScene. Each is made once and then reused.
     */
    private BaseScreen[] screens = new BaseScreen[2];

    private Random random;

    /**
     * Set by onHide. It ends the tick loop, and showNotify restarts the loop only while this is
     * set.
     */
    private boolean suspended;
    public boolean tickFlag;

    /**
     * Tuner shop tables from loadTunerData, one row per part: a text id, a name id and an id from
     * ControlCodes.ICON_IDS. For each level there is a text id, a price in tunerStatsA (doubled on
     * load) and a stat multiplier in tunerStatsB, where 65536 stands for one.
     */
    private short[] tunerPartIds;
    private short[] tunerPartNames;
    private short[][] tunerUpgradeLevels;
    private short[] tunerPrices;
    private int[][] tunerStatsA;
    private int[][] tunerStatsB;
    /**
     * Both are kept in the settings record. setSoundEnabled also forwards soundEnabled to the
     * SoundManager, and vibrationEnabled gates vibrate2.
     */
    private boolean soundEnabled = true, vibrationEnabled;
    public boolean settingsFlag;
    public byte localeIndex;
    private byte launchCount;
    private boolean carChecked;
    private byte difficulty;
    /**
     * money starts at 20000 when the career is reset with resetMoney. addMoney adds to score as
     * well, so score sums every amount passed to addMoney, while purchases lower only money.
     */
    private int money;
    private int score;
    /**
     * onRaceResult sets completedClasses to one more than the event row whose slots have all been
     * unlocked. highestUnlock keeps the largest such value and decides which cars
     * getTrackUnlockCount lists.
     */
    private byte completedClasses;
    private byte highestUnlock;
    /**
     * One row per event and one flag per slot in that row, sized from eventCounts. A flag is set
     * the first time a race in that slot counts in onRaceResult.
     */
    private boolean[][] carUnlocked;
    /**
     * Indices of owned entries, packed at the front in purchase order and padded with -1.
     * equipOrder lists the entries not owned, in shop order, also padded with -1. addEquipped and
     * sellEquipped move an index from one array to the other.
     */
    private byte[] equippedSlots;
    /**
     * Number of entries before the first -1 in equippedSlots.
     */
    private byte equippedCount;
    private byte[] equipOrder;
    /**
     * Installed level of each of the four tuner parts for each entry; 0 means no part. Level n
     * selects column n - 1 of tunerStatsA and tunerStatsB.
     */
    private byte[][] tunerLevels;
    /**
     * Counter per entry that onRaceResult raises for currentTrack on each career race. bestIndex
     * is the entry with the highest count, and getDriveCount returns it.
     */
    private int[] bestTimes;
    private byte bestIndex;
    private byte speedTier;

    /**
     * Records per car, indexed by trackSelection. statA and statB keep the lowest value submitted,
     * statC keeps the highest, and 0 means no record yet.
     */
    private int[] statA;
    private int[] statB;
    private int[] statC;

    /**
     * Career counters updated by onRaceResult and saved with the game data. Which of the two
     * groups of three a race counts into depends on selectedSubMenu.
     */
    private int winCount;
    private int trackFlags;
    private int raceCount;
    private int trackGoalTime;
    private int podiumCount;
    private int trackIndex;

    public boolean dirtyD;
    private int raceLength;
    /**
     * Whether the last call to setStatA, setStatB or setStatC stored a new record.
     * setWaypoints(null) clears all three.
     */
    public boolean dirtyA = false;
    public boolean dirtyB = false;
    public boolean dirtyC = false;

    private boolean raceFinished;

    /**
     * Money thresholds at which addMoney raises speedTier to 1, 2, 3, 4 and 5.
     */
    private int tierMoney1 = 20000;
    private int tierMoney2 = 50000;
    private int tierMoney3 = 75000;
    private int tierMoney4 = 125000;
    private int tierMoney5 = 150000;

    private int raceOrder = 0;

    /**
     * Money that setWaypoints pays for the finishing place of the last career race; 0 otherwise.
     */
    private int placeBonus = 0;
    private int driftBonus;

    private byte selectedMenu;
    private byte selectedSubMenu;

    /**
     * Total times of the racers from the last setWaypoints, after ties have been spread. It is
     * null after setWaypoints(null).
     */
    private int[] waypointArray = null;

    /**
     * Result of the last race as passed to onRaceResult. Results 0, 1 and 2 earn a place bonus in
     * setWaypoints.
     */
    private int trackSelectionIndex = 0;

    private Graphics3D graphics3D = Graphics3D.getInstance();

    private int lineCount;

    /**
     * Bitmap fonts from archive resources 41 to 44. getFont maps index 0 to fontC, 1 to fontA, 2
     * to fontB and 3 to fontD.
     */
    private GlyphFont fontA, fontB, fontC, fontD;

    private ResourceArchive archive = null;

    public SpriteBank sprites = null;

    private AnimationData animations = null;

    private SoundManager sound;

    /**
     * Selected record of the car-prefixed arrays, read by getTrackFileId, getLapCount,
     * isCarUnlocked and getTrackSkyId and set by setRaceTrack.
     */
    private byte carIndex = 0;

    /**
     * Record slot that setStatA, setStatB and setStatC write to; set by setTrackSelection.
     */
    private int trackSelection;

    /**
     * Number of records in archive resource 20. It sizes the car-prefixed arrays and the three
     * record arrays statA, statB and statC.
     */
    private byte carCount;

    private short[] carIds;
    private short[] carAccels;
    private short[] carTopSpeeds;
    private int[] carWeights;
    private byte[] carUnlockFlags;
    /**
     * The entry whose tables, gears and tuner levels the race uses. setCurrentTrack must run
     * before setRaceMode or loadCarModel.
     */
    private int currentTrack = 0;

    /**
     * Raised and lowered around the work in loadCarModel so callers can poll its progress.
     */
    private boolean modelLoaded = false;
    private boolean modelLoading = false;
    private Group backgroundGroup;
    private Node carNode;

    /**
     * Tables that loadCarData reads from archive resource 18, one element per entry.
     * trackIds.length is the entry count that sizes equippedSlots, equipOrder, tunerLevels and
     * bestTimes.
     */
    private short[] trackIds;
    private int[] trackOffsets;
    private short[] trackStyles;
    private short[] trackCodes;
    private short[] trackLayouts;
    private int[][] trackSegments;
    private int[] trackLengths;
    private int[] trackWidths;
    private int[] trackCurves;
    private int[] trackHills;
    private int[] bumps;
    private int[] flags;
    private int[] startTimes;
    private int[] goalTimes;
    private int[] topSpeeds;
    private int[] accels;
    private int[] grips;
    private int[] brakes;
    private byte[] gearCounts;
    /**
     * Gear tables per entry. gearLowRatios and gearHighRatios hold the values as read, and
     * gearFactors is derived from the high ratio of the previous gear.
     */
    private int[][] gearLowRatios;
    private int[][] gearHighRatios;
    private int[][] gearFactors;
    /**
     * Race copies of the currentTrack stats made by setRaceMode and, in a career race, scaled by
     * the installed tuner levels. The arrays are fresh copies, so changing them leaves the loaded
     * tables as they are.
     */
    private int playerTopSpeed;
    private int playerAccel;
    private int playerGrip;
    private int playerBrake;
    private int[] gearRatiosArr;
    private int[] torqueArr;
    private int[] steerArr;
    private int torqueBase;

    /**
     * Whether setRaceMode was last called for a career race; this decides whether onRaceResult and
     * setWaypoints update the career. raceClass and raceMode are the event row and slot of that
     * race.
     */
    private boolean racing;
    private byte raceClass;
    private byte raceMode;

    /**
     * startFlag becomes true after a result below 1, and endPending becomes true after
     * setWaypoints(null); both are public for other classes to read.
     */
    public boolean startFlag;
    public boolean endPending;

    /**
     * Event tables from loadEventData, one row per event: a text id, two sprite ids and a slot
     * count. For each slot there is an order byte, a text id, a car index in eventFlags and a
     * reward value in eventTimes.
     */
    private byte eventCount;
    private short[] eventIds;
    private short[] eventTypes;
    private short[] eventValues;
    private byte[] eventCounts;
    private byte[][] eventOrders;
    private short[][] eventSubs;
    private byte[][] eventFlags;
    private short[][] eventTimes;

    /**
     * Full-screen quad that paint renders over the frame with a modulating blend, tinted with
     * fadeValue, while a fade runs.
     */
    private BackgroundQuad backgroundQuad = new BackgroundQuad();

    /**
     * fadeValue is a packed RGB colour from 0 to 0xFFFFFF that run steps each tick. fadeDir is +1
     * or -1, and fadeStep is the change per 8 ms of elapsed time.
     */
    private boolean fadeActive;
    private int fadeValue;
    private int fadeDir;
    private int fadeStep;

    /**
     * Set by requestGc(false). The next tick runs System.gc and clears it, so the collection
     * happens on the tick thread between frames.
     */
    private boolean gcPending;

    private static RaceCanvas instance = null;

    private Thread thread = null;

    /**
     * True while paint runs; run processes a tick only when this is false.
     */
    private boolean painting = false;

    /**
     * First visible row, which drawScrollList keeps between calls so the selected row stays on
     * screen.
     */
    private int scrollTop = 0;

    /**
     * Localised strings that loadStrings reads from /lang.data, indexed by the string ids used
     * throughout.
     */
    String[] strings = null;

    /**
     * Small plain system font that drawString uses for every label. The glyph fonts only supply
     * line heights in drawLines and drawPagedMenu.
     */
    private Font font = Font.getFont(0, 0, 8);

    private int textColor = (255 << 16) | (255 << 8) | (255 << 0);

    /**
     * Horizontal positions of the two scrolling literal texts that drawLabel shows for ids 248 and
     * 125. Each moves 1 pixel left per draw and restarts at 65 once it drops below -35.
     */
    private int scrollA = 65;
    private int scrollB = 65;

    /**
     * Set whenever drawLabel draws one of the two scrolling texts. The next tick then sleeps 400
     * ms and clears it.
     */
    private boolean pauseFlag;

    /**
     * When set, the next wrapText call wraps MonkeyApp.helpText instead of its argument and then
     * clears the flag.
     */
    static boolean wrapPending;

    /**
     * Wrapped text lines shared by wrapText, drawLines and drawPagedMenu. The array holds 130
     * lines, and lineCount says how many are valid.
     */
    private static String[] lines = new String[130];

    private static Font lineFont = Font.getFont(0, 0, 8);

    /**
     * State of the two marquee channels used by drawChannel: the string id shown, its estimated
     * width, the time since it was set, the current scroll offset, and byte data that
     * resetChannels clears.
     */
    private int[] channelKeys = new int[2];
    private int[] channelWidths = new int[2];
    private long[] channelTimes = new long[2];
    private int[] channelOffsets = new int[2];
    private byte[][][] channelData = new byte[2][][];

    /**
     * Model sets loaded on first use: carModels from resource 10 with two duplicates appended,
     * bgModels from resource 8 and extraModels from resource 2.
     */
    private Object3D[] carModels = null;
    private Object3D[] bgModels = null;
    private Object3D[] extraModels = null;
    /**
     * Two-slot cache used by getNode. nodeKeys holds the resource id loaded in each slot (-1 when
     * empty), and nodeNext is the slot to replace next.
     */
    private Object3D[][] nodeCache = null;
    private int[] nodeKeys = null;
    private int nodeNext = 0;
    /**
     * One-slot image cache used by getImage, keyed the same way as the node cache.
     */
    private Image2D[] imageCache = null;
    private int[] imageKeys = null;
    private int imageNext = 0;

    public final short[] getTunerPartIds() {
        return tunerPartIds;
    }

    public final short[] getTunerPartNames() {
        return tunerPartNames;
    }

    public final short[][] getTunerUpgradeLevels() {
        return tunerUpgradeLevels;
    }

    public final short[] getTunerPrices() {
        return tunerPrices;
    }

    public final int[][] getTunerStatsA() {
        return tunerStatsA;
    }

    public final int[][] getTunerStatsB() {
        return tunerStatsB;
    }

    public final int getLaunchCount() {
        return launchCount;
    }

    /**
     * Stored as a byte, so values outside -128 to 127 wrap around.
     */
    public final void setLaunchCount(int value) {
        launchCount = (byte) value;
    }

    public final boolean isSoundEnabled() {
        return soundEnabled;
    }

    public final boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * Also passes the value to the SoundManager. It persists only once saveSettings runs.
     */
    public final void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        sound.setEnabled(this.soundEnabled);
    }

    public final void setVibrationEnabled(boolean vibrationEnabled) {
        this.vibrationEnabled = vibrationEnabled;
    }

    public final boolean isCarCheckedFlag() {
        return carChecked;
    }

    public final void setCarChecked(boolean checked) {
        carChecked = checked;
    }

    public final byte getDifficulty() {
        return difficulty;
    }

    public final void setDifficulty(byte value) {
        difficulty = value;
    }

    public final int getMoney() {
        return money;
    }

    public final int getScore() {
        return score;
    }

    public final int getStatA(int index) {
        return statA[index];
    }

    public final int getStatB(int index) {
        return statB[index];
    }

    public final int getStatC(int index) {
        return statC[index];
    }

    public final int getWinCount() {
        return winCount;
    }

    public final int getTrackFlags() {
        return trackFlags;
    }

    public final int getRaceCount() {
        return raceCount;
    }

    public final int getTrackGoalTime() {
        return trackGoalTime;
    }

    public final int getPodiumCount() {
        return podiumCount;
    }

    /**
     * Returns bestIndex, the entry raced most often in career races.
     */
    public final int getDriveCount() {
        return bestIndex;
    }

    /**
     * Largest statC record over all cars; returns 0 when no record is positive.
     */
    public final int getTopDriftRecord() {
        int value = 0;
        int[] statsC = statC;
        for (int tierIdx = statC.length - 1; tierIdx >= 0; tierIdx--) {
            int c = statsC[tierIdx];
            if (c > value) {
                value = c;
            }
        }
        return value;
    }

    public final void setRaceLength(int value) {
        this.raceLength = value;
    }

    public final int getRaceLength() {
        return raceLength;
    }

    /**
     * Keeps the lower value for the car at trackSelection. The value is stored when there is no
     * record yet (0) or when it is below the stored one. For example, with 5000 stored, 4800 is
     * stored and sets dirtyA, while 5200 leaves 5000 and clears dirtyA.
     */
    public final void setStatA(int value) {
        int limit;
        if ((limit = statA[trackSelection]) == 0 || value < limit) {
            statA[trackSelection] = value;
            dirtyA = true;
        } else {
            dirtyA = false;
        }
    }

    /**
     * Same rule as setStatA, for statB and dirtyB.
     */
    public final void setStatB(int value) {
        int limit;
        if ((limit = statB[trackSelection]) == 0 || value < limit) {
            statB[trackSelection] = value;
            dirtyB = true;
        } else {
            dirtyB = false;
        }
    }

    /**
     * Opposite rule to setStatA: the value is stored when there is no record or it is higher, so
     * 300 replaces 250 and sets dirtyC.
     */
    public final void setStatC(int value) {
        int limit;
        if ((limit = statC[trackSelection]) == 0 || value > limit) {
            statC[trackSelection] = value;
            dirtyC = true;
        } else {
            dirtyC = false;
        }
    }

    /**
     * Zeroes all three record arrays. They share statA's length because resetGameState sizes all
     * three from carCount.
     */
    public final void clearRecords() {
        int tierIdx, statsLen;
        statsLen = statA.length;
        for (tierIdx = 0; tierIdx < statsLen; tierIdx++) {
            statA[tierIdx] = 0;
            statB[tierIdx] = 0;
            statC[tierIdx] = 0;
        }
    }

    /**
     * Adds the amount to both score and money, then raises speedTier to the highest tier whose
     * threshold money now reaches; this method never lowers the tier. For example, tier 0 with
     * money 80000 fails the 150000 and 125000 checks and gets tier 3 from the 75000 check.
     */
    public final void addMoney(int amount) {
        score += amount;
        money += amount;
        if (money >= tierMoney5 && speedTier < 5) {
            speedTier = 5;
        } else if (money >= tierMoney4 && speedTier < 4) {
            speedTier = 4;
        } else if (money >= tierMoney3 && speedTier < 3) {
            speedTier = 3;
        } else if (money >= tierMoney2 && speedTier < 2) {
            speedTier = 2;
        } else if (money >= tierMoney1 && speedTier < 1) {
            speedTier = 1;
        }
    }

    /**
     * Charges the price of level value of part level, which is column value - 1 of tunerStatsA,
     * and installs it on entry trackIdx. value must be at least 1.
     */
    public final void upgradeTuner(int trackIdx, int level, byte value) {
        money -= tunerStatsA[level][value - 1];
        tunerLevels[trackIdx][level] = value;
    }

    /**
     * Buys entry slot. Its base price is deducted with money clamped at 0, the index goes into the
     * first -1 of equippedSlots, and it is then removed from the unowned list.
     */
    public final void addEquipped(byte slot) {
        money -= trackOffsets[slot];
        if (money < 0) {
            money = 0;
        }
        int free = 0;
        while (equippedSlots[free] != -1 && free < equippedSlots.length) {
            free++;
        }
        equippedSlots[free] = slot;
        equippedCount++;
        // remove slot from equipOrder if present
        int index = -1, tmpLen;
        tmpLen = trackIds.length;
        // The last match in equipOrder is removed. Later entries shift left and the end is padded
        // with -1, so the unowned list stays packed.
        for (int tierIdx = 0; tierIdx < tmpLen; tierIdx++) {
            if (equipOrder[tierIdx] == slot) {
                index = tierIdx;
            }
        }
        if (index >= 0) {
            for (int tierIdx = index; tierIdx < equipOrder.length - 1; ++tierIdx) {
                equipOrder[tierIdx] = equipOrder[tierIdx + 1];
            }
            equipOrder[(equipOrder.length - 1)] = -1;
        }
    }

    /**
     * Linear search of equippedSlots, used when equipOrder is rebuilt after loading.
     */
    private boolean containsByte(byte value) {
        for (int i = 0; i < equippedSlots.length; i++) {
            if (equippedSlots[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sells entry slot. The resale price is taken before the tuner levels are reset, so installed
     * parts count toward it. The index leaves equippedSlots with the gap closed, and it is
     * appended at the first -1 of equipOrder, after the unowned entries already listed.
     */
    public final void sellEquipped(byte slot) {
        int price = tunerCost(slot);
        money += price;
        int index = -1, tmpLen;
        tmpLen = trackIds.length;
        for (int tierIdx = 0; tierIdx < tmpLen; tierIdx++) {
            if (equippedSlots[tierIdx] == slot) {
                index = tierIdx;
            }
        }
        if (index >= 0) {
            for (int tierIdx = index; tierIdx < equippedSlots.length - 1; ++tierIdx) {
                equippedSlots[tierIdx] = equippedSlots[tierIdx + 1];
            }
            equippedSlots[equippedSlots.length - 1] = -1;
            equippedCount--;
        }
        // Reset after tunerCost has priced them, so buying the entry again starts with no parts.
        byte[] levels = tunerLevels[slot];
        for (int tierIdx = 0; tierIdx < levels.length; tierIdx++) {
            levels[tierIdx] = 0;
        }
        int free = 0;
        while (equipOrder[free] != -1 && free < equipOrder.length) {
            free++;
        }
        equipOrder[free] = slot;
    }

    public final byte getEquippedCount() {
        return equippedCount;
    }

    public final byte getEquipped(byte index) {
        return equippedSlots[index];
    }

    public final byte getEquipOrder(byte index) {
        return equipOrder[index];
    }

    /**
     * Index of the first -1 in equippedSlots. Because owned indices are packed at the front, this
     * equals the owned count; it is the full length when no slot is free.
     */
    private byte firstFreeSlot() {
        byte idx;
        for (idx = 0; idx < equippedSlots.length; idx++) {
            if (equippedSlots[idx] == -1) {
                return idx;
            }
        }
        return (byte) equippedSlots.length;
    }

    public final boolean isRaceFinished() {
        return raceFinished;
    }

    public final byte getCompletedClasses() {
        return completedClasses;
    }

    public final boolean isSlotUnlocked(byte tier, byte slot) {
        return carUnlocked[tier][slot];
    }

    public final byte getTunerLevel(int track, int part) {
        return tunerLevels[track][part];
    }

    public final void setSelectedMenu(byte menu) {
        selectedMenu = menu;
    }

    public final byte getSelectedMenu() {
        return selectedMenu;
    }

    /**
     * The career rating 0 to 5 that addMoney raises; the summary shows its label.
     */
    public final byte getSpeedTier() {
        return speedTier;
    }

    public final void setSelectedSubMenu(byte subMenu) {
        selectedSubMenu = subMenu;
    }

    public final byte getSelectedSubMenu() {
        return selectedSubMenu;
    }

    public final void setRaceOrder(int order) {
        raceOrder = order;
    }

    public final int getRaceOrder() {
        return raceOrder;
    }

    /**
     * Keeps the drift money of the career race just run, for the results page.
     */
    public final void setDriftBonus(int amount) {
        driftBonus = amount;
    }

    public final int getDriftBonus() {
        return driftBonus;
    }

    public final int getPlaceBonus() {
        return placeBonus;
    }

    // Looks the value up in the event track table and returns the matching event order entry
    public final int findRaceOrder(int value) {
        // Scans eventFlags row by row and column by column and stops at the first equal car index.
        // On a match the inner loop exits without advancing j, so i and j point at the match.
        // Returns -1 when the value is in no row.
        int i = 0;
        int j = 0;
        int found = 0;
        while (found == 0 && i < eventFlags.length) {
            j = 0;
            while (found == 0 && j < eventFlags[i].length) {
                if (eventFlags[i][j] == value) {
                    found = 1;
                    continue;
                }
                j++;
            }
            if (found == 0) {
                i++;
            }
        }
        if (found != 0) {
            return eventOrders[i][j];
        }
        return -1;
    }

    /**
     * A null argument ends the race state: the record flags, raceFinished and startFlag are
     * cleared and endPending is set. Otherwise it stores the racers' total times and, for a career
     * race, pays the place bonus from trackSelectionIndex, so onRaceResult must come first.
     */
    public final void setWaypoints(Waypoint[] waypoints) {
        if (waypoints == null) {
            waypointArray = null;
            dirtyA = false;
            dirtyB = false;
            dirtyC = false;
            raceFinished = false;
            startFlag = false;
            endPending = true;
            return;
        }
        // spread out racers that share the same total time
        for (int i = waypoints.length - 1; i > 0; i--) {
            if (waypoints[i].totalTime == waypoints[i - 1].totalTime) {
                if (i == waypoints.length - 1) {
                    waypoints[i].totalTime += 4096;
                } else {
                    int gap = waypoints[i + 1].totalTime - waypoints[i].totalTime;
                    waypoints[i].totalTime += gap >> 1;
                }
            }
        }
        waypointArray = new int[waypoints.length];
        for (int i = 0; i < waypointArray.length; i++) {
            waypointArray[i] = waypoints[i].totalTime;
        }
        if (racing) {
            // The event reward is shifted into the upper 16 bits and scaled by about 0.6, 0.3 or
            // 0.1 (39322, 19661 or 6554 over 65536) for results 0, 1 and 2; any other result pays
            // nothing. A reward of 1000 with result 0 gives a placeBonus of about 600.
            int reward = eventTimes[this.raceClass][this.raceMode] << 16;
            int bonus = 0;
            if (this.trackSelectionIndex == 0) {
                bonus = FixedMath.mul(reward, 39322);
            } else if (this.trackSelectionIndex == 1) {
                bonus = FixedMath.mul(reward, 19661);
            } else if (this.trackSelectionIndex == 2) {
                bonus = FixedMath.mul(reward, 6554);
            }
            this.placeBonus = (bonus >> 16);
            if (this.placeBonus > 0) {
                this.addMoney(this.placeBonus);
            }
        } else {
            this.placeBonus = 0;
        }
    }

    public final int[] getWaypointArray() {
        return waypointArray;
    }

    public final int getTrackSelectionIndex() {
        return trackSelectionIndex;
    }

    public final int getTrackIndex() {
        return trackSelection;
    }

    public final void setTrackSelection(int selection) {
        trackSelection = selection;
    }

    public final short getTrackNameId(int index) {
        return carIds[index];
    }

    /**
     * Must run once before getInstance is used. The constructor does all the loading, so this call
     * blocks until the assets are read.
     */
    public static void create(MonkeyApp app) {
        instance = new RaceCanvas(app);
    }

    public static RaceCanvas getInstance() {
        return instance;
    }

    /**
     * Loads in a fixed order. The data tables come before computeGearLimits, which reads both the
     * car and tuner tables. All tables come before resetGameState, which sizes the career arrays
     * from carCount, eventCounts and trackIds.
     */
    private RaceCanvas(MonkeyApp app) {
        this.app = app;
        running = false;
        keyBuffer = new int[8];
        keyCount = 0;
        gcPending = false;
        archive = new ResourceArchive("");
        sprites = new SpriteBank();
        sound = new SoundManager(this.archive);
        sound.setEnabled(true);
        random = new Random();
        pageSize = 6;
        if (!sprites.loadFrames(archive)) {
            System.out.println("Error reading subimage data");
        }
        if (!sprites.loadTables(archive)) {
            System.out.println("Error reading anim data");
        }
        sprites.loadPalette(archive);
        if (this.animations == null) {
            this.animations = new AnimationData();
            this.animations.load(this.archive.openStream(62));
        }
        fontA = GlyphFont.load(this.archive, 42, 1, false);
        fontB = GlyphFont.load(this.archive, 41, 1, false);
        fontC = GlyphFont.load(this.archive, 43, 1, false);
        fontD = GlyphFont.load(this.archive, 44, 1, false);
        loadTrackData();
        loadCarData();
        loadTunerData();
        computeGearLimits();
        loadEventData();
        // Reads record 1 of the "gamesett" store. A version other than 185 resets the settings and
        // rewrites them. A missing store only resets the fields and leaves the write to
        // saveSettings, and any other failure keeps the field defaults.
        RecordStore store = null;
        ByteArrayInputStream byteInStream = null;
        DataInputStream dataInStream = null;
        try {
            store = RecordStore.openRecordStore("gamesett", false);
            byte[] data = store.getRecord(1);
            byteInStream = new ByteArrayInputStream(data);
            dataInStream = new DataInputStream(byteInStream);
            int vers = dataInStream.readInt();
            if (vers == 185) {
                soundEnabled = dataInStream.readBoolean();
                if (!soundEnabled) {
                    soundEnabled = true;
                }
                System.out.println(soundEnabled + "m_rmsSoundEnabled");
                System.out.println("\u58f0\u97f31");
                vibrationEnabled = dataInStream.readBoolean();
                settingsFlag = dataInStream.readBoolean();
                launchCount = dataInStream.readByte();
                localeIndex = dataInStream.readByte();
            } else {
                System.out.println("Different settings version (" + vers + "): resetting AppSettings ("
                        + 185 + ")");
                resetSettings();
                saveSettings();
            }
        } catch (RecordStoreNotFoundException e) {
            resetSettings();
        } catch (Exception e) {
        }
        // Each close has its own guard, since the streams or the store are still null when opening
        // failed.
        try {
            dataInStream.close();
        } catch (Exception e) {
        }
        try {
            byteInStream.close();
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        if (soundEnabled) {
            System.out.println("SoundEnabled");
        } else {
            System.out.println("SoundUnEnabled ");
        }
        // Allocates and clears the career arrays first, so getGameState has arrays to read into
        // and a missing record leaves a fresh career.
        resetGameState(true);
        getGameState();
        loadStrings("/lang.data");
        // The separators and the page counter's "/" are stored as glyph indices for the bitmap
        // fonts.
        SEPARATOR_A = encodeChars(":");
        SEPARATOR_B = encodeChars(":0");
        encodeChars("$");
        pageTexts = new byte[][] { EMPTY_BYTES, encodeChars("/"), EMPTY_BYTES };
        sound.loadPlayer(8, 100);
        sound.loadPlayer(7, 100);
        sound.loadPlayer(9, 100);
        sound.loadPlayer(10, 100);
        sound.loadPlayer(2, 99);
        sound.loadPlayer(3, 99);
        sound.loadPlayer(4, 99);
        sound.loadPlayer(5, 99);
        sound.loadPlayer(6, 99);
        sound.loadPlayer(0, 99);
        sound.loadPlayer(1, 99);
        // Loads every image whose loadFlags mask includes 1 << 26, then asks getBgModel for an
        // entry, which loads and caches the whole background model set.
        loadImages(1 << 26);
        getBgModel(6);
    }

    public final Graphics3D getGraphics3D() {
        return graphics3D;
    }

    public final int getHalfWidth() {
        return getWidth() >> 1;
    }

    public final int getHalfHeight() {
        return getHeight() >> 1;
    }

    public final ResourceArchive getResourceArchive() {
        return archive;
    }

    public final SpriteBank getUiGraphics() {
        return sprites;
    }

    public final AnimationData getAnimManager() {
        return animations;
    }

    public final SoundManager getSoundPlayer() {
        return sound;
    }

    /**
     * Switches to screen 0 and clears suspended.
     */
    public synchronized final void pauseGame() {
        this.setScreen(0, (byte) -1);
        suspended = false;
    }

    /**
     * Waits in 20 ms steps until the current screen reports ready, releasing the lock while
     * waiting, then disposes it. After that it saves settings and career, collects garbage and
     * releases sounds. An exception during the wait stops waiting.
     */
    public synchronized final void stopGame() {
        running = false;
        if (currentScreen != null) {
            boolean waiting = !currentScreen.isReady();
            while (waiting) {
                try {
                    wait(20);
                    waiting = !currentScreen.isReady();
                } catch (Exception e) {
                    waiting = false;
                }
            }
            currentScreen.dispose();
        }
        saveSettings();
        saveGameData();
        requestGc(true);
        sound.releaseAll();
    }

    /**
     * Defaults used when no settings record exists or its version differs. localeIndex -1 makes
     * setLocale detect the language.
     */
    private void resetSettings() {
        soundEnabled = true;
        vibrationEnabled = true;
        settingsFlag = true;
        launchCount = 0;
        localeIndex = -1;
    }

    /**
     * Restores a new career. Arrays are allocated only on first use and cleared on later calls, so
     * references held elsewhere stay valid. Passing resetMoney false keeps the current money.
     */
    public final void resetGameState(boolean resetMoney) {
        carChecked = false;
        difficulty = 0;
        if (resetMoney) {
            money = 20000;
        }
        score = 0;
        speedTier = 0;
        completedClasses = 0;
        if (statA == null) {
            statA = new int[carCount];
        }
        if (statB == null) {
            statB = new int[carCount];
        }
        if (statC == null) {
            statC = new int[carCount];
        }
        winCount = 0;
        trackFlags = 0;
        raceCount = 0;
        trackGoalTime = 0;
        podiumCount = 0;
        trackIndex = 0;
        for (int tierIdx = 0; tierIdx < statA.length; tierIdx++) {
            statA[tierIdx] = 0;
            statB[tierIdx] = 0;
            statC[tierIdx] = 0;
        }
        if (carUnlocked == null) {
            carUnlocked = new boolean[eventCount][];
        }
        for (byte tier = 0; tier < carUnlocked.length; tier++) {
            if (carUnlocked[tier] == null) {
                carUnlocked[tier] = new boolean[eventCounts[tier]];
            }
            for (byte slot = 0; slot < eventCounts[tier]; slot++) {
                carUnlocked[tier][slot] = false;
            }
        }
        if (equippedSlots == null) {
            equippedSlots = new byte[trackIds.length];
        }
        if (equipOrder == null) {
            equipOrder = new byte[trackIds.length];
        }
        // Every entry starts unowned: equippedSlots is all -1 and equipOrder lists 0, 1, 2 and so
        // on in index order.
        for (byte i = 0; i < equippedSlots.length; i++) {
            equippedSlots[i] = -1;
            equipOrder[i] = i;
        }
        equippedCount = 0;
        if (tunerLevels == null) {
            tunerLevels = new byte[trackIds.length][4];
        }
        for (int i = 0; i < trackIds.length; i++) {
            for (int j = 0; j < 4; j++) {
                tunerLevels[i][j] = 0;
            }
        }
        if (bestTimes == null) {
            bestTimes = new int[trackIds.length];
        }
        for (int i = 0; i < bestTimes.length; i++) {
            bestTimes[i] = 0;
        }
        bestIndex = 0;
        dirtyD = false;
    }

    /**
     * Reads record 1 of the "gamedata" store in exactly the order saveGameData writes it. The two
     * CareerScreen ints come before the version, so they are applied even when a version other
     * than 185 resets and rewrites the rest. A missing store only resets the career.
     */
    private void getGameState() {
        RecordStore store = null;
        ByteArrayInputStream byteInStream = null;
        DataInputStream dataInStream = null;
        try {
            store = RecordStore.openRecordStore("gamedata", false);
            byte[] data = store.getRecord(1);
            byteInStream = new ByteArrayInputStream(data);
            dataInStream = new DataInputStream(byteInStream);
            CareerScreen.raceStartCount = dataInStream.readInt();
            CareerScreen.statDivisor = dataInStream.readInt();
            int vers = dataInStream.readInt();
            if (vers == 185) {
                carChecked = dataInStream.readBoolean();
                difficulty = dataInStream.readByte();
                money = dataInStream.readInt();
                score = dataInStream.readInt();
                speedTier = dataInStream.readByte();
                completedClasses = dataInStream.readByte();
                highestUnlock = dataInStream.readByte();
                for (int i = 0; i < carCount; i++) {
                    statA[i] = dataInStream.readInt();
                }
                for (int i = 0; i < carCount; i++) {
                    statB[i] = dataInStream.readInt();
                }
                for (int i = 0; i < carCount; i++) {
                    statC[i] = dataInStream.readInt();
                }
                winCount = dataInStream.readInt();
                trackFlags = dataInStream.readInt();
                raceCount = dataInStream.readInt();
                trackGoalTime = dataInStream.readInt();
                podiumCount = dataInStream.readInt();
                trackIndex = dataInStream.readInt();
                for (byte row = 0; row < carUnlocked.length; row++) {
                    for (byte col = 0; col < carUnlocked[row].length; col++) {
                        carUnlocked[row][col] = dataInStream.readBoolean();
                    }
                }
                for (byte i = 0; i < trackIds.length; i++) {
                    equippedSlots[i] = dataInStream.readByte();
                }
                // Rebuilds derived state rather than reading it: equippedCount comes from the
                // packed equippedSlots, and equipOrder becomes every unowned index in ascending
                // order.
                equippedCount = firstFreeSlot();
                byte next = 0;
                for (byte i = 0; i < trackIds.length; i++) {
                    if (!containsByte(i)) {
                        equipOrder[next++] = i;
                    }
                }
                // Pads the rest of equipOrder with -1; next counts on from the number of unowned
                // indices.
                for (byte i = next; i < trackIds.length; i++) {
                    equipOrder[next++] = -1;
                }
                if (tunerLevels == null) {
                    tunerLevels = new byte[trackIds.length][4];
                }
                for (int i = 0; i < tunerLevels.length; i++) {
                    for (int j = 0; j < 4; j++) {
                        tunerLevels[i][j] = dataInStream.readByte();
                    }
                }
                if (bestTimes == null) {
                    bestTimes = new int[trackIds.length];
                }
                for (int i = 0; i < bestTimes.length; i++) {
                    bestTimes[i] = dataInStream.readInt();
                }
                bestIndex = dataInStream.readByte();
                dirtyD = dataInStream.readBoolean();
            } else {
                System.out.println("Different settings version (" + vers + "): resetting GameData (" + 185
                        + ")");
                resetGameState(true);
                saveGameData();
            }
        } catch (RecordStoreNotFoundException e) {
            resetGameState(true);
        } catch (Exception e) {
        }
        try {
            dataInStream.close();
        } catch (Exception e) {
        }
        try {
            byteInStream.close();
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns false if writing or any close failed. The first save adds a record, which is record
     * 1 in a new store, and later saves overwrite record 1.
     */
    public final boolean saveSettings() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream dataOutStream = new DataOutputStream(outStream);
        try {
            // Settings record: version 185, three booleans, launchCount, localeIndex. The
            // constructor reads them back in this order.
            dataOutStream.writeInt(185);
            dataOutStream.writeBoolean(soundEnabled);
            dataOutStream.writeBoolean(vibrationEnabled);
            dataOutStream.writeBoolean(settingsFlag);
            dataOutStream.writeByte(launchCount);
            dataOutStream.writeByte(localeIndex);
            byte[] data = outStream.toByteArray();
            store = RecordStore.openRecordStore("gamesett", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            failed = true;
        }
        try {
            dataOutStream.close();
        } catch (Exception e) {
            failed = true;
        }
        try {
            outStream.close();
        } catch (Exception e) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }
        if (failed) {
            return false;
        }
        return true;
    }

    /**
     * Writes the career in the layout getGameState reads. The record carries no lengths, so its
     * size follows carCount, the event slot counts and the number of entries, and any change to
     * the fields must be made in both methods together. Returns false on any failure.
     */
    public final boolean saveGameData() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream dataOutStream = new DataOutputStream(outStream);
        try {
            dataOutStream.writeInt(CareerScreen.raceStartCount);
            dataOutStream.writeInt(CareerScreen.statDivisor);
            dataOutStream.writeInt(185);
            dataOutStream.writeBoolean(carChecked);
            dataOutStream.writeByte(difficulty);
            dataOutStream.writeInt(money);
            dataOutStream.writeInt(score);
            dataOutStream.writeByte(speedTier);
            dataOutStream.writeByte(completedClasses);
            dataOutStream.writeByte(highestUnlock);
            for (int i = 0; i < carCount; i++) {
                dataOutStream.writeInt(statA[i]);
            }
            for (int i = 0; i < carCount; i++) {
                dataOutStream.writeInt(statB[i]);
            }
            for (int i = 0; i < carCount; i++) {
                dataOutStream.writeInt(statC[i]);
            }
            dataOutStream.writeInt(winCount);
            dataOutStream.writeInt(trackFlags);
            dataOutStream.writeInt(raceCount);
            dataOutStream.writeInt(trackGoalTime);
            dataOutStream.writeInt(podiumCount);
            dataOutStream.writeInt(trackIndex);
            for (byte row = 0; row < carUnlocked.length; row++) {
                for (byte col = 0; col < carUnlocked[row].length; col++) {
                    dataOutStream.writeBoolean(carUnlocked[row][col]);
                }
            }
            for (byte i = 0; i < trackIds.length; i++) {
                dataOutStream.writeByte(equippedSlots[i]);
            }
            for (int i = 0; i < trackIds.length; i++) {
                for (int j = 0; j < 4; j++) {
                    dataOutStream.writeByte(tunerLevels[i][j]);
                }
            }
            for (int i = 0; i < bestTimes.length; i++) {
                dataOutStream.writeInt(bestTimes[i]);
            }
            dataOutStream.writeByte(bestIndex);
            dataOutStream.writeBoolean(dirtyD);
            byte[] data = outStream.toByteArray();
            store = RecordStore.openRecordStore("gamedata", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            failed = true;
        }
        try {
            dataOutStream.close();
        } catch (Exception e) {
            failed = true;
        }
        try {
            outStream.close();
        } catch (Exception e) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }
        if (failed) {
            return false;
        }
        return true;
    }

    /**
     * Restarts the tick loop only when onHide has suspended it.
     */
    public final void showNotify() {
        if (suspended) {
            onResumeFromHide();
            startThread();
        }
    }

    protected final void hideNotify() {
        onHide();
    }

    /**
     * Starts a new tick thread only when none is alive, so repeated calls do not run two loops.
     */
    public final void startThread() {
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this);
            thread.setPriority(5);
            thread.start();
            thread.setPriority(5);
        }
    }

    /**
     * Holds the canvas lock except while inside wait, so paint, which is also synchronized, runs
     * during the 40 ms wait after each repaint request. Each tick sleeps 15 ms, applies the queued
     * key events, advances the fade and the current screen by the elapsed time, then repaints.
     */
    public synchronized final void run() {
        running = true;
        long lastTime = System.currentTimeMillis();
        while (running && !suspended) {
            try {
                Thread.sleep(15);
            } catch (Exception e) {
            }
            if (!painting) {
                long now = System.currentTimeMillis();
                // Elapsed milliseconds since the last tick. It is 1 when the clock has not moved
                // and is capped at 100 below, so a stall cannot cause one huge step.
                int delta = (int) (now > lastTime ? now - lastTime : 1L);
                lastTime = now;
                // releases first, then presses
                for (int i = keyCount - 1; i >= 0; i--) {
                    // Presses are applied after releases, so a key pressed and released within one
                    // tick is still set when the screen handles keys. clearFlags(released) removes
                    // it after the update.
                    if (keyBuffer[i] < 0) {
                        keyState &= ~(-keyBuffer[i]);
                        if (-keyBuffer[i] == 131072 || -keyBuffer[i] == 262144
                                || -keyBuffer[i] == 524288) {
                            keyPayload = 0;
                        }
                    }
                }
                for (int i = keyCount - 1; i >= 0; i--) {
                    if (keyBuffer[i] > 0) {
                        keyState |= keyBuffer[i];
                        // The soft keys also set keyPayload: -8 gives 3, -7 gives leftKey and -6
                        // gives rightKey.
                        if (keyBuffer[i] == 524288) {
                            keyPayload = 3;
                        } else if (keyBuffer[i] == 262144) {
                            keyPayload = leftKey;
                        } else if (keyBuffer[i] == 131072) {
                            keyPayload = rightKey;
                        }
                    }
                }
                // Collects the masks of the queued releases into released and zeroes the buffer.
                // Only the first pass of the outer loop sees nonzero entries.
                int released = 0;
                for (int bit = 1; bit <= 18; bit++) {
                    for (int i = 0; i < keyCount; i++) {
                        if (keyBuffer[i] < 0) {
                            released |= -keyBuffer[i];
                        } else if (released == (1 << bit) && keyBuffer[i] > 0) {
                            released &= ~(keyBuffer[i]);
                        }
                        keyBuffer[i] = 0;
                    }
                }
                keyCount = 0;
                delta = (delta > 100 ? 100 : delta);
                if (currentScreen != null) {
                    if (fadeActive) {
                        // The colour grows or shrinks by fadeStep for every full 8 ms of delta and
                        // is clamped at its end value. With fadeStep 0x010101 and delta 40, each
                        // tick adds 0x050505, and a delta under 8 changes nothing.
                        fadeValue += fadeDir * fadeStep * (delta >> 3);
                        if (fadeDir > 0 && fadeValue >= 16777215) {
                            fadeValue = 16777215;
                        } else if (fadeDir < 0 && fadeValue <= 0) {
                            fadeValue = 0;
                        }
                    }
                    // Keys and time reach the screen only once it reports ready, so a screen still
                    // loading receives no input.
                    if (currentScreen != null && currentScreen.isReady()) {
                        currentScreen.handleKey(keyState, keyPayload);
                        currentScreen.update(delta);
                    }
                }
                clearFlags(released);
                if (gcPending) {
                    System.gc();
                    gcPending = false;
                }
                // One pause per tick after a scrolling literal was drawn; it slows that tick by
                // 400 ms.
                if (pauseFlag) {
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    pauseFlag = false;
                }
                repaint();
                try {
                    wait(40);
                    continue;
                } catch (InterruptedException e) {
                    continue;
                }
            }
            try {
                wait(5);
            } catch (InterruptedException e) {
            }
            break;
        }
        // The loop also ends when suspended is set; only when running was cleared does it destroy
        // the MIDlet.
        if (!running) {
            app.destroyApp(true);
        }
    }

    /**
     * Stops all sounds and ends the tick loop, which then destroys the MIDlet.
     */
    public final void onPause() {
        sound.stopAll();
        running = false;
    }

    /**
     * Clears the key state, starts a DelayedInitThread and sets suspended, which ends the tick
     * loop at its next check.
     */
    public final void onHide() {
        resetRaceState();
        keyState = 0;
        new DelayedInitThread(this).start();
        suspended = true;
    }

    /**
     * Lets a ready screen resume, and discards any key events queued while hidden, before clearing
     * suspended.
     */
    public final void onResumeFromHide() {
        if (currentScreen != null && currentScreen.isReady()) {
            currentScreen.resume();
        }
        resetRaceState();
        keyState = 0;
        keyCount = 0;
        suspended = false;
    }

    public final boolean isPaused() {
        return suspended;
    }

    /**
     * Inclusive at both ends. Masking off the sign bit keeps the remainder non-negative, so for 3
     * and 5 it returns 3 plus 0, 1 or 2. high must be at least low.
     */
    public final int randomInRange(int low, int high) {
        return low + (random.nextInt() & Integer.MAX_VALUE) % (high - low + 1);
    }

    /**
     * Multiplies by 5760. Values above 372827 overflow int.
     */
    public static int toAngle(int value) {
        return value * 5760;
    }

    /**
     * Does nothing unless vibrationEnabled; errors from the display are ignored.
     */
    public final void vibrate2(int duration) {
        if (vibrationEnabled) {
            try {
                Display.getDisplay(app).vibrate(duration);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Paints the current screen only while the loop runs. While a fade is running it renders
     * backgroundQuad over the frame with blending 66, which is M3G CompositingMode.MODULATE, so
     * the frame is multiplied by fadeValue: 0xFFFFFF leaves it as is and 0 makes it black.
     * notifyAll wakes run from its wait.
     */
    public synchronized final void paint(Graphics graphics) {
        painting = true;
        if (currentScreen != null && running) {
            if (currentScreen != null) {
                currentScreen.paint(graphics);
            } else {
                sprites.setPaletteColor(graphics, 0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                drawLabel(graphics, 42, getWidth() >> 1, (getHeight() >> 1) + 2, 3);
            }
        }
        if (fadeActive && !isFadeComplete()) {
            backgroundQuad.appearance.getCompositingMode().setBlending(66);
            backgroundQuad.vertices.setDefaultColor(fadeValue);
            Graphics3D g3d = graphics3D;
            try {
                g3d.bindTarget(graphics, false, 0);
                g3d.setCamera(backgroundQuad.camera, null);
                g3d.render(backgroundQuad.vertices, backgroundQuad.indices, backgroundQuad.appearance, null);
            } finally {
                // releaseTarget in finally keeps the Graphics usable even if rendering throws.
                g3d.releaseTarget();
            }
        }
        painting = false;
        notifyAll();
    }

    /**
     * Draws a drawSelectList box at height y, centred horizontally, using the fixed item geometry
     * fields.
     */
    public final void drawMenuBox(Graphics graphics, int x, int y, short[] items, byte selected) {
        drawSelectList(graphics, 0, y, items, selected, ITEM_WIDTH, ITEM_HEIGHT, PADDING_X, ITEM_GAP, PADDING_Y,
                ITEM_STEP, ITEM_SPAN, false);
    }

    /**
     * Draws a box centred on the screen. It has a frame in palette colour 13, gap pixels high at
     * top and bottom and padX wide at the sides, a body in colour 14, and one row per item. The
     * selected row gets an outline and a filled block arrowSize wide in colour 15, and its label
     * scrolls through marquee channel 0; other labels are clipped.
     */
    public final void drawSelectList(Graphics g, int offsetX, int offsetY, short[] items, byte selected, int itemWidth,
            int itemHeight, int padX, int gap, int labelWidth, int labelOffsetX, int arrowSize, boolean flagA) {
        int innerWidth = itemWidth - (padX << 1);
        int rowWidth = innerWidth - 1;
        if (flagA) {
            rowWidth += padX;
        }
        GlyphFont rowFont = getFont(1);
        // The shifts cancel, so this is itemHeight - 1: 17 for 18-pixel rows.
        int rowHeight = (itemHeight + 1 << 1 >> 1) - 2;
        // With a 240-pixel-wide screen, a 130-wide box and offsetX 0, left is 120 - 65 = 55.
        int left = offsetX + ((getWidth() >> 1) - (itemWidth >> 1));
        // labelOffsetX is both the text's top inset and extra body height, so 3 items of 18 with
        // an inset of 4 make a 58-pixel body.
        int bodyHeight = items.length * itemHeight + labelOffsetX;
        sprites.setPaletteColor(g, 13);
        g.fillRect(left, offsetY, itemWidth, gap);
        int bodyY = offsetY + gap;
        g.fillRect(left, bodyY + bodyHeight, itemWidth, gap);
        g.fillRect(left, bodyY, padX, bodyHeight);
        int bodyX = left + padX;
        g.fillRect(bodyX + innerWidth, bodyY, padX, bodyHeight);
        sprites.setPaletteColor(g, 14);
        g.fillRect(bodyX, bodyY, innerWidth, bodyHeight);
        int textX = bodyX + labelWidth;
        int textY = bodyY + labelOffsetX;
        // The selected label scrolls within the row minus the block and 6 pixels. Other labels are
        // clipped 10 pixels short of the row, and the caller's clip is restored after each one.
        int scrollWidth = rowWidth - arrowSize - 6;
        int plainWidth = rowWidth - 10;
        for (int i = 0; i < items.length; i++) {
            if (i == selected) {
                sprites.setPaletteColor(g, 15);
                g.drawRect(textX - labelWidth, textY, rowWidth, rowHeight);
                g.fillRect(textX + rowWidth - arrowSize - labelWidth, textY, arrowSize, rowHeight);
                drawChannel(0, g, items[i], rowFont, textX, textY, scrollWidth, 20);
            } else {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.setClip(textX, clipY, plainWidth, clipHeight);
                drawLabel(g, items[i], textX, textY, 20);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            textY += itemHeight;
        }
    }

    /**
     * Draws a fixed 144-pixel-wide list of up to 8 rows of 18 pixels at height y, centred
     * horizontally. scrollTop moves up to a selection above it, and down just enough when the
     * selection is 8 or more rows below. For scrollTop 0 and selected 9, top becomes 2 and rows 2
     * to 9 are shown.
     */
    public final void drawScrollList(Graphics graphics, int x, int y, short[] items, int firstVisible, int selected,
            int itemWidth, int itemHeight, int padX, int gap, int labelWidth, int labelOffsetX, int arrowSize,
            boolean flagA) {
        GlyphFont rowFont = getFont(1);
        int left = 0 + ((getWidth() >> 1) - 72);
        int top = scrollTop;
        if (top >= selected) {
            top = selected;
        } else if (selected >= top + 8) {
            top = selected - 8 + 1;
        }
        int visible = items.length;
        if (visible > 8) {
            visible = 8;
        }
        int bodyHeight = visible * 18 + 5;
        sprites.setPaletteColor(graphics, 13);
        graphics.fillRect(left, y, 144, 5);
        // The up and down arrow sprites appear only when rows are hidden above or below.
        if (top > 0) {
            sprites.drawActive(graphics, 14, getWidth() >> 1, y);
        }
        y += 5;
        graphics.fillRect(left, y + bodyHeight, 144, 5);
        if (top + visible < items.length) {
            sprites.drawActive(graphics, 60, getWidth() >> 1, y + bodyHeight + 5);
        }
        graphics.fillRect(left, y, 5, bodyHeight);
        left += 5;
        graphics.fillRect(left + 134, y, 5, bodyHeight);
        sprites.setPaletteColor(graphics, 14);
        graphics.fillRect(left, y, 134, bodyHeight);
        left += 5;
        y += 5;
        for (int i = top; i < items.length && i - top < 8; i++) {
            if (i == selected) {
                sprites.setPaletteColor(graphics, 15);
                graphics.drawRect(left - 5, y, 138, 17);
                graphics.fillRect(left + 138 - 16 - 5, y, 16, 17);
                drawChannel(0, graphics, items[i], rowFont, left, y, 116, 20);
            } else {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.setClip(left, clipY, 128, clipHeight);
                drawLabel(graphics, items[i], left, y, 20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            y += 18;
        }
        scrollTop = top;
    }

    /**
     * Text width for the paged box: about 0.886 of the screen width (58089 / 65536), less the
     * 10-pixel frame and 12 pixels of margin. A 240-pixel-wide screen gives 212 - 10 - 12 = 190.
     */
    private int wrapWidth() {
        int width = getWidth() * 58089 >> 16;
        int height = width - 10;
        return height - 12;
    }

    /**
     * Draws a framed box with a title, a page counter with previous and next arrows, and the
     * current page of the wrapped lines. layoutMenu or layoutHud must have filled the lines and
     * page fields first.
     */
    public final void drawPagedMenu(Graphics graphics, int titleId) {
        SpriteBank sprites = this.sprites;
        int boxHeight = getHeight() * 41123 >> 16;
        int boxWidth = getWidth() * 58089 >> 16;
        // Shift binds after addition, so this is (height - boxHeight - 10) >> 1. On a
        // 320-pixel-high screen the box is 200 high and top is 55.
        int top = -10 + (getHeight() - boxHeight) >> 1;
        int bodyY = top + 26;
        int bodyHeight = boxHeight - 26 - 13;
        // Also a shift of the whole difference, (width - boxWidth) >> 1: 14 on a 240-wide screen.
        int left = getWidth() - boxWidth >> 1;
        int bodyX = left + 5;
        int bodyWidth = boxWidth - 10;
        int titleX = bodyX + 2;
        int titleY = top + 13;
        int counterX = bodyX + bodyWidth - 26;
        int pageLabelX = counterX - 26;
        int navY = bodyY + bodyHeight - 9;
        int textX = bodyX + 6;
        int textY = bodyY + 6;

        // background and panels
        sprites.setPaletteColor(graphics, 0);
        graphics.fillRect(left, top, boxWidth, 26);
        graphics.fillRect(left, bodyY, 5, bodyHeight);
        graphics.fillRect(bodyX + bodyWidth, bodyY, 5, bodyHeight);
        graphics.fillRect(left, bodyY + bodyHeight, boxWidth, 13);

        sprites.setPaletteColor(graphics, 14);
        graphics.fillRect(bodyX, bodyY, bodyWidth, bodyHeight);

        // heading + page indicator
        drawLabel(graphics, titleId, titleX, titleY, 6);
        drawSegmented(graphics, pageTexts, getFont(3), counterX, navY, 3);
        drawLabel(graphics, 88, pageLabelX, navY, 10);

        // previous arrow
        if (pageIndex > 0) {
            sprites.drawElements(graphics, 91, 0, counterX - 16, navY);
        }

        // next arrow
        if (pageIndex < pageCount - 1) {
            sprites.drawElements(graphics, 110, 0, counterX + 16, navY);
        }

        // lines of the current page
        GlyphFont bodyFont = getFont(1);
        // Page p shows lines p * pageSize up to the next page start or lineCount. Lines outside
        // the clip are skipped, and drawing stops at the first line wholly below the clip.
        int first = pageIndex * pageSize;
        if (lineCount > 0) {
            int lineY = textY;
            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int height = bodyFont.image.getHeight();
            int end = first + pageSize;
            if (end > lineCount) {
                end = lineCount;
            }
            for (int i = first; i < end; i++) {
                if (lineY + height > clipY && lineY - height < clipY + clipHeight) {
                    drawString(graphics, lines[i], textX, lineY, 20);
                }
                if (lineY - height > clipY + clipHeight) {
                    return;
                }
                lineY += height;
            }
        }
    }

    /**
     * Wraps string 36 into lines and resets paging. pageCount is lineCount divided by pageSize,
     * rounded up, so 14 lines at 6 per page make 3 pages and no lines make 0.
     */
    public final void layoutMenu() {
        layoutText(36, wrapWidth());
        pageIndex = 0;
        pageCount = lineCount / pageSize;
        if (lineCount % pageSize != 0) {
            pageCount++;
        }
        pageTexts[0] = intToDigits(pageIndex + 1);
        pageTexts[2] = intToDigits(pageCount);
    }

    /**
     * Paging as in layoutMenu, but the lines come from MonkeyApp.aboutText, or from
     * MonkeyApp.helpText when wrapPending is set.
     */
    public final void layoutHud() {
        int width = wrapWidth();
        lineCount = 0;
        String appProperty = ((MIDlet) app).getAppProperty("MIDlet-Version");
        String s = getString(216);
        new StringBuffer(String.valueOf(appProperty)).append(s).toString();
        String title = MonkeyApp.aboutText;
        lineCount += wrapText(title, width, lineCount);
        pageIndex = 0;
        pageCount = lineCount / pageSize;
        if (lineCount % pageSize != 0) {
            pageCount++;
        }
        pageTexts[0] = intToDigits(pageIndex + 1);
        pageTexts[2] = intToDigits(pageCount);
    }

    /**
     * Steps one page and consumes the key by clearing its mask from keyState, so a held key moves
     * only one page until it is pressed again. A step past the first or last page is ignored.
     */
    public final void changePage(int keys) {
        // left or 4
        if ((keys & 0x8010) != 0 && pageIndex > 0) {
            // 32784 is 0x8010, the same masks as the test above.
            clearFlags(32784);
            pageIndex--;
            pageTexts[0] = intToDigits(pageIndex + 1);
            return;
        }
        // right or 6
        if ((keys & 0x10040) != 0 && pageIndex < pageCount - 1) {
            clearFlags(65600);
            pageIndex++;
            pageTexts[0] = intToDigits(pageIndex + 1);
        }
    }

    /**
     * Maps MIDP key codes to one bit each. 0 to 9, * and # go to low bits; keycodes -6, -7 and -8
     * go to 131072, 262144 and 524288; other keys go through getGameAction to the direction and
     * fire bits. Unknown keys and -11 give 0 and are not queued.
     */
    private int keyCodeToMask(int code) {
        switch (code) {
            case -11:
                return 0;
            case -8:
                return 524288;
            case -7:
                return 262144;
            case -6:
                return 131072;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                int action = getGameAction(code);
                switch (action) {
                    case Canvas.UP:
                        return 8192;
                    case Canvas.LEFT:
                        return 32768;
                    case Canvas.RIGHT:
                        return 65536;
                    case Canvas.DOWN:
                        return 16384;
                    case Canvas.FIRE:
                        return 4096;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Queues the press for the next tick instead of changing keyState, so keyState changes only on
     * the tick thread. Keycode -11 starts a DelayedLoadThread instead.
     */
    public final void keyPressed(int keyCode) {
        int keyMask;
        keyMask = keyCodeToMask(keyCode);
        if (keyMask != 0 && keyCount < keyBuffer.length) {
            keyBuffer[keyCount++] = keyMask;
        }
        if (keyCode == -11) {
            new DelayedLoadThread(this).start();
        }
    }

    /**
     * Queues the release as a negated mask; run applies it before the presses of the same tick.
     */
    public final void keyReleased(int keyCode) {
        int keyMask;
        keyMask = keyCodeToMask(keyCode);
        if (keyMask != 0 && keyCount < keyBuffer.length) {
            keyBuffer[keyCount++] = -keyMask;
        }
    }

    public static void clearFlags(int mask) {
        keyState &= ~mask;
    }

    public static void clearKeyFlags() {
        keyState = 0;
    }

    /**
     * Drops the soft-key payload and the bit for keycode -8.
     */
    public final void resetRaceState() {
        keyPayload = 0;
        clearFlags(524288);
    }

    public final void setSoftKeys(int left, int right) {
        if (left != leftKey) {
            leftKey = left;
        }
        if (right != rightKey) {
            rightKey = right;
        }
    }

    // Maps a soft key action to the string id of its label
    private static int softKeyCode(int index) {
        // Action 0 and any unlisted action give -1, which the bar drawers treat as no label.
        switch (index) {
            case 0:
                return -1;
            case 1:
                return 8;
            case 2:
                return 9;
            case 3:
                return 10;
            case 4:
                return 14;
            case 5:
                return 15;
            case 6:
                return 16;
            case 7:
                return 17;
            case 8:
                return 18;
            case 9:
                return 19;
            case 10:
                return 20;
            case 11:
                return 21;
            case 12:
                return 22;
            default:
                return -1;
        }
    }

    /**
     * Draws several glyph strings side by side with the font's spacing between them. For centre
     * (1) or right (8) alignment it first sums the widths and switches the anchor to left (4).
     * With widths 10, 6 and 12 and spacing 2 the total is 32, so centred at x 100, drawing starts
     * at 84.
     */
    static void drawSegmented(Graphics graphics, byte[][] texts, GlyphFont font, int x, int y, int align) {
        int space = font.getSpacing();
        int drawX = x;
        if ((align & 1) != 0 || (align & 8) != 0) {
            int total = -space;
            for (int i = 0; i < texts.length; i++) {
                byte[] text = texts[i];
                total += font.measure(text, 0, text.length) + space;
            }
            if ((align & 1) != 0) {
                drawX = x - (total >> 1);
                align = (align & -2) | 4;
            } else if ((align & 8) != 0) {
                drawX = x - total;
                align = (align & -9) | 4;
            }
        }
        for (int i = 0; i < texts.length; i++) {
            byte[] text = texts[i];
            font.draw(graphics, text, 0, text.length, drawX, y, align);
            drawX += font.measure(text, 0, text.length) + space;
        }
    }

    static void drawBytes(Graphics graphics, byte[] text, GlyphFont font, int x, int y, int align) {
        font.draw(graphics, text, 0, text.length, x, y, align);
    }

    /**
     * Reads a little-endian 16-bit count, then for each string a little-endian 16-bit byte length
     * followed by that many UTF-8 bytes. An I/O error leaves strings null or only partly filled.
     */
    private void loadStrings(String path) {
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream(path);
            int len = bytesToInt(stream.read(), stream.read());
            strings = new String[len];
            DataInputStream in = new DataInputStream(stream);
            for (int i = 0; i < len; i++) {
                byte[] data = new byte[bytesToInt(stream.read(), stream.read())];
                in.readFully(data);
                strings[i] = new String(data, "UTF-8");
            }
        } catch (IOException e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Combines two bytes, low byte first, into an unsigned 16-bit value, adding 256 to a negative
     * part. Bytes 0x2C and 0x01 give 0x012C, which is 300.
     */
    private static int bytesToInt(int lo, int hi) {
        if (hi < 0) {
            hi += 256;
        }
        int value = hi << 8;
        value += lo;
        if (lo < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Out-of-range ids give an empty string instead of throwing.
     */
    public final String getString(int index) {
        if (index < 0 || index >= strings.length) {
            return "";
        }
        return strings[index];
    }

    /**
     * Draws string id through drawString. strings[id] is read directly, without getString's bounds
     * check.
     */
    public final void drawLabel(Graphics graphics, int id, int x, int y, int align) {
        // two ids are replaced by scrolling red promotion texts
        if (id == 248) {
            pauseFlag = true;
            // Each draw moves the text 1 pixel left and restarts it at x 65 once it passes -35. It
            // is drawn inside a clip starting at x 65, five wide characters plus 2 pixels wide,
            // and the clip is then set to 0, 0, 240, 320.
            scrollA = --scrollA < -35 ? 65 : scrollA;
            graphics.setClip(65, 0, font.charWidth('\u7f8e') * 5 + 2, 320);
            drawString(graphics, "\u6027\u611f\u7f8e\u5973\u65e0\u95f4\u98ce\u4e91", scrollA, y, align);
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        if (id == 125) {
            pauseFlag = true;
            scrollB = --scrollB < -35 ? 65 : scrollB;
            graphics.setClip(65, 0, font.charWidth('\u7f8e') * 5 + 2, 320);
            drawString(graphics, "NEW!\u6781\u54c1\u98de\u8f66\u53d8\u901f\u51b2\u51fb", scrollB, y, align);
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        drawString(graphics, strings[id], x, y, align);
    }

    /**
     * Applies the alignment bits itself: 2 centres vertically, 1 centres horizontally, 8
     * right-aligns and 32 bottom-aligns, using the system font's metrics; it then draws with
     * anchor 0. Text is white except the two scrolling literals, which are red, and the previous
     * colour is restored.
     */
    public final void drawString(Graphics graphics, String text, int x, int y, int align) {
        if ((align & 2) != 0) {
            y -= font.getHeight() / 2;
        }
        if ((align & 1) != 0) {
            x -= font.stringWidth(text) / 2;
        }
        if ((align & 8) != 0) {
            x -= font.stringWidth(text);
        }
        if ((align & 32) != 0) {
            y -= font.getHeight();
        }
        int previousColor = graphics.getColor();
        graphics.setFont(font);
        if (!text.equals("\u6027\u611f\u7f8e\u5973\u65e0\u95f4\u98ce\u4e91")
                && !text.equals("NEW!\u6781\u54c1\u98de\u8f66\u53d8\u901f\u51b2\u51fb")) {
            graphics.setColor(textColor);
        } else {
            graphics.setColor(255, 0, 0);
        }
        graphics.drawString(text, x, y, 0);
        graphics.setColor(previousColor);
    }

    /**
     * Draws all lineCount lines from y, spaced by the glyph font's image height, skipping lines
     * outside the clip and stopping at the first one below it.
     */
    public final void drawLines(Graphics graphics, GlyphFont font, int x, int y, int align) {
        if (lineCount <= 0) {
            return;
        }
        int yPos = y;
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int height = font.image.getHeight();
        for (int i = 0; i < lineCount; i++) {
            if (yPos + height > clipY && yPos - height < clipY + clipHeight) {
                drawString(graphics, lines[i], x, yPos, align);
            }
            if (yPos - height > clipY + clipHeight) {
                return;
            }
            yPos += height;
        }
    }

    // Splits text into lines at "||" or where it gets wider than maxWidth
    private static int wrapText(String text, int maxWidth, int startIndex) {
        String rest;
        // When wrapPending is set, the given text is ignored and MonkeyApp.helpText is
        // wrapped instead, once; the flag is cleared on return. Lines go into the static lines
        // array from startIndex. "||" is dropped from the output, and a width break comes before
        // the character that overflows, measured with lineFont. Text of 2 characters or fewer
        // becomes one line as is. Returns the number of lines written.
        if (wrapPending) {
            rest = MonkeyApp.helpText;
        } else {
            rest = text;
        }
        // For "ab||cd" the pair ending at end 4 emits "ab" and restarts on "cd"; that text remains
        // at the end and becomes the last line, so 2 lines are returned.
        int count = 0;
        if (rest.length() > 2) {
            for (int end = 1; end <= rest.length(); end++) {
                if (end > 1 && rest.substring(end - 2, end).equals("||")) {
                    String line = rest.substring(0, end - 2);
                    lines[startIndex + count++] = line;
                    rest = rest.substring(end);
                    // Setting end to 0 skips the width check, and the loop increment makes it 1,
                    // so scanning restarts at the first character of what is left.
                    end = 0;
                }
                if (end != 0 && lineFont.stringWidth(rest.substring(0, end)) > maxWidth) {
                    String line = rest.substring(0, end - 1);
                    lines[startIndex + count++] = line;
                    rest = rest.substring(end - 1);
                    end = 0;
                }
            }
            System.out.println("currentline==" + count);
            System.out.println("str==" + rest);
            if (rest.length() > 0) {
                lines[startIndex + count++] = rest;
            }
        } else {
            lines[startIndex + count++] = rest;
        }
        System.out.println("str==" + rest);
        wrapPending = false;
        return count;
    }

    public final int layoutText(int index, int maxWidth) {
        return lineCount = wrapText(strings[index], maxWidth, 0);
    }

    public final String getLine(int index) {
        return strings[index];
    }

    /**
     * Estimates the width as 17 pixels per character rather than measuring it; drawChannel and the
     * soft-key bars use this.
     */
    public final int textWidth(int index) {
        return strings[index].length() * 17;
    }

    /**
     * Splits a time whose upper 16 bits are whole seconds into minutes, and seconds with two
     * decimals, as glyph strings. Under a minute it returns the seconds alone. SEPARATOR_B (":0")
     * replaces ":" when the seconds text has fewer than five glyphs, adding a leading zero. For 75
     * seconds, minutePart is 1 and 15 seconds remain.
     */
    public static byte[][] formatTime(int fixed) {
        int minutePart = (fixed >> 16) / 60;
        byte[] stringArray = encodeChars(FixedMath.fixedToString2DP(fixed - (minutePart * 60 << 16)));
        System.out.println("MathExt.fixedToString2DP((int)secondsF - ((minutePart * 60) << 16)): "
                + FixedMath.fixedToString2DP(fixed - (minutePart * 60 << 16)));
        byte[][] result;
        if (minutePart > 0) {
            result = new byte[3][];
            result[0] = intToDigits(minutePart);
            if (stringArray.length < 5) {
                result[1] = SEPARATOR_B;
            } else {
                result[1] = SEPARATOR_A;
            }
            result[2] = stringArray;
        } else {
            result = new byte[][] { stringArray };
        }
        return result;
    }

    /**
     * Digit glyphs are indexed by value, since encodeChars maps '0' to '9' onto 0 to 9, so 305
     * becomes 3, 0, 5. value must not be negative.
     */
    public static byte[] intToDigits(int value) {
        String s = String.valueOf(value);
        byte[] dest = new byte[s.length()];
        for (int i = dest.length - 1; i >= 0; i--) {
            dest[i] = (byte) (s.charAt(i) - 48);
        }
        return dest;
    }

    /**
     * Writes value right-aligned into digits and leaves earlier slots untouched. It returns the
     * index of its first digit if any digit changed, else -1, so callers can skip a redraw. For
     * digits 0, 0, 4, 2 and value 57 it writes 5 and 7 into the last two slots and returns 2. The
     * array must have room for every digit.
     */
    public static int writeDigits(int value, byte[] digits) {
        int changed = 0;
        int pos = digits.length - 1;
        do {
            byte digit = (byte) (value % 10);
            value /= 10;
            if (digits[pos] != digit) {
                changed = 1;
            }
            digits[pos--] = digit;
        } while (value > 0);
        if (changed != 0) {
            return pos + 1;
        }
        return -1;
    }

    // Converts text to glyph indices of the bitmap fonts
    public static byte[] encodeChars(String text) {
        byte code;
        // Digits map to 0 to 9, space and punctuation to 10 to 31, 'A' to 'Z' to 32 to 57 and 'a'
        // to 'z' to 82 to 107. Any other character becomes 0, the same glyph as '0'.
        byte[] dest = new byte[text.length()];
        for (int i = dest.length - 1; i >= 0; i--) {
            switch (text.charAt(i)) {
                case '0':
                    code = 0;
                    break;
                case '1':
                    code = 1;
                    break;
                case '2':
                    code = 2;
                    break;
                case '3':
                    code = 3;
                    break;
                case '4':
                    code = 4;
                    break;
                case '5':
                    code = 5;
                    break;
                case '6':
                    code = 6;
                    break;
                case '7':
                    code = 7;
                    break;
                case '8':
                    code = 8;
                    break;
                case '9':
                    code = 9;
                    break;
                case ' ':
                    code = 10;
                    break;
                case '!':
                    code = 11;
                    break;
                case '#':
                    code = 12;
                    break;
                case '$':
                    code = 13;
                    break;
                case '%':
                    code = 14;
                    break;
                case '&':
                    code = 15;
                    break;
                case '\'':
                    code = 16;
                    break;
                case '(':
                    code = 17;
                    break;
                case ')':
                    code = 18;
                    break;
                case '*':
                    code = 19;
                    break;
                case '+':
                    code = 20;
                    break;
                case ',':
                    code = 21;
                    break;
                case '-':
                    code = 22;
                    break;
                case '.':
                    code = 23;
                    break;
                case '/':
                    code = 24;
                    break;
                case ':':
                    code = 25;
                    break;
                case ';':
                    code = 26;
                    break;
                case '<':
                    code = 27;
                    break;
                case '=':
                    code = 28;
                    break;
                case '>':
                    code = 29;
                    break;
                case '?':
                    code = 30;
                    break;
                case '@':
                    code = 31;
                    break;
                case 'A':
                    code = 32;
                    break;
                case 'B':
                    code = 33;
                    break;
                case 'C':
                    code = 34;
                    break;
                case 'D':
                    code = 35;
                    break;
                case 'E':
                    code = 36;
                    break;
                case 'F':
                    code = 37;
                    break;
                case 'G':
                    code = 38;
                    break;
                case 'H':
                    code = 39;
                    break;
                case 'I':
                    code = 40;
                    break;
                case 'J':
                    code = 41;
                    break;
                case 'K':
                    code = 42;
                    break;
                case 'L':
                    code = 43;
                    break;
                case 'M':
                    code = 44;
                    break;
                case 'N':
                    code = 45;
                    break;
                case 'O':
                    code = 46;
                    break;
                case 'P':
                    code = 47;
                    break;
                case 'Q':
                    code = 48;
                    break;
                case 'R':
                    code = 49;
                    break;
                case 'S':
                    code = 50;
                    break;
                case 'T':
                    code = 51;
                    break;
                case 'U':
                    code = 52;
                    break;
                case 'V':
                    code = 53;
                    break;
                case 'W':
                    code = 54;
                    break;
                case 'X':
                    code = 55;
                    break;
                case 'Y':
                    code = 56;
                    break;
                case 'Z':
                    code = 57;
                    break;
                case 'a':
                    code = 82;
                    break;
                case 'b':
                    code = 83;
                    break;
                case 'c':
                    code = 84;
                    break;
                case 'd':
                    code = 85;
                    break;
                case 'e':
                    code = 86;
                    break;
                case 'f':
                    code = 87;
                    break;
                case 'g':
                    code = 88;
                    break;
                case 'h':
                    code = 89;
                    break;
                case 'i':
                    code = 90;
                    break;
                case 'j':
                    code = 91;
                    break;
                case 'k':
                    code = 92;
                    break;
                case 'l':
                    code = 93;
                    break;
                case 'm':
                    code = 94;
                    break;
                case 'n':
                    code = 95;
                    break;
                case 'o':
                    code = 96;
                    break;
                case 'p':
                    code = 97;
                    break;
                case 'q':
                    code = 98;
                    break;
                case 'r':
                    code = 99;
                    break;
                case 's':
                    code = 100;
                    break;
                case 't':
                    code = 101;
                    break;
                case 'u':
                    code = 102;
                    break;
                case 'v':
                    code = 103;
                    break;
                case 'w':
                    code = 104;
                    break;
                case 'x':
                    code = 105;
                    break;
                case 'y':
                    code = 106;
                    break;
                case 'z':
                    code = 107;
                    break;
                default:
                    code = 0;
            }
            dest[i] = code;
        }
        return dest;
    }

    /**
     * Any index other than 0 to 3 gives null.
     */
    public final GlyphFont getFont(int index) {
        switch (index) {
            case 0:
                return fontC;
            case 1:
                return fontA;
            case 2:
                return fontB;
            case 3:
                return fontD;
            default:
                return null;
        }
    }

    /**
     * Locale -1 picks a language: the Force-Locale application property if it starts with a
     * supported code or "menu", otherwise the device's microedition.locale, otherwise the text
     * after "auto-". de, en, es, fr and it map to 3, 0, 4, 1 and 2. An index outside
     * LOCALE_SPRITES falls back to entry 0 and stores -1, so "fr-FR" ends with localeIndex -1.
     */
    public final void setLocale(byte locale) {
        if (locale == -1) {
            String language = null;
            try {
                language = ((MIDlet) app).getAppProperty("Force-Locale").toLowerCase();
            } catch (NullPointerException e) {
            }
            if (language == null || language.length() == 0) {
                language = "auto";
            }
            if (language.startsWith("auto") || !language.startsWith("de") && !language.startsWith("en")
                    && !language.startsWith("es") && !language.startsWith("fr") && !language.startsWith("it")
                    && !language.startsWith("menu")) {
                String systemLocale = System.getProperty("microedition.locale");
                if (systemLocale != null && (systemLocale = systemLocale.toLowerCase()).length() != 0) {
                    language = systemLocale;
                } else if (language.startsWith("auto-")) {
                    language = language.substring(5);
                } else {
                    language = null;
                }
            }
            if (language != null && language.length() != 0) {
                if (language.startsWith("de")) {
                    locale = 3;
                } else if (language.startsWith("en")) {
                    locale = 0;
                } else if (language.startsWith("es")) {
                    locale = 4;
                } else if (language.startsWith("fr")) {
                    locale = 1;
                } else if (language.startsWith("it")) {
                    locale = 2;
                }
            }
        }
        if (locale >= 0 && locale < LOCALE_SPRITES.length) {
            archive.openStream(LOCALE_SPRITES[locale]);
            localeIndex = locale;
            return;
        }
        archive.openStream(LOCALE_SPRITES[0]);
        localeIndex = -1;
    }

    final int getAvailableLines() {
        return lineCount;
    }

    /**
     * Marks both marquee channels empty, so the next drawChannel call restarts its scroll.
     */
    public final void resetChannels() {
        for (int i = 0; i < channelKeys.length; i++) {
            channelKeys[i] = -1;
            channelData[i] = null;
        }
    }

    // Advances the marquee offsets of the scrolling text channels
    public final void updateChannels(long delta) {
        for (int i = 0; i < channelKeys.length; i++) {
            if (channelKeys[i] != -1 || channelData[i] != null) {
                // Text stays still for the first 1500 ms, then moves 20 pixels per 1024 ms. When
                // the offset reaches the width plus the 20-pixel gap, both offset and time wrap by
                // that span. For a width of 100 the span is 120, so 6144 ms after the delay the
                // offset is 0 again and the time is back at 1500.
                channelTimes[i] += delta;
                if (channelTimes[i] > 1500L) {
                    long adv = channelTimes[i] - 1500L;
                    channelOffsets[i] = (int) (adv * 20L >> 10);
                    int span = channelWidths[i] + 20;
                    if (channelOffsets[i] >= span) {
                        channelOffsets[i] -= span;
                        channelTimes[i] -= (long) ((span << 10) / 20);
                    }
                }
            }
        }
    }

    /**
     * Draws string key in channel index; a new key restarts the channel's scroll and width. Text
     * that fits within width is drawn in place. Wider text is clipped to width, measured from x
     * according to the align bits, and drawn twice, 20 pixels apart, so one copy follows the other
     * as it scrolls.
     */
    public final void drawChannel(int index, Graphics graphics, int key, GlyphFont font, int x, int y, int width,
            int align) {
        if (index >= channelKeys.length) {
            return;
        }
        if (channelKeys[index] != key) {
            if (index < channelKeys.length) {
                channelTimes[index] = 0L;
                channelKeys[index] = key;
                channelData[index] = null;
                if (channelKeys[index] != -1) {
                    channelWidths[index] = textWidth(key);
                    channelOffsets[index] = 0;
                }
            }
        }
        if (channelWidths[index] <= width) {
            drawLabel(graphics, key, x, y, align);
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int left = x;
        if ((align & 1) != 0) {
            left = x - (width >> 1);
        } else if ((align & 8) != 0) {
            left = x - width;
        }
        graphics.setClip(left, clipY, width, clipHeight);
        drawLabel(graphics, channelKeys[index], x - channelOffsets[index], y, align);
        drawLabel(graphics, channelKeys[index], (x - channelOffsets[index]) + channelWidths[index] + 20, y, align);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Fades from 0xFFFFFF down to 0, darkening the screen. startFadeIn runs the other way,
     * from 0 up to 0xFFFFFF. The speed comes from setFadeStep.
     */
    public final void startFadeOut() {
        fadeValue = 16777215;
        fadeDir = -1;
        fadeActive = true;
    }

    public final void startFadeIn() {
        fadeValue = 0;
        fadeDir = 1;
        fadeActive = true;
    }

    /**
     * True once the value has reached the end for its direction. With fadeDir 0, as before any
     * fade starts, it is false.
     */
    public final boolean isFadeComplete() {
        if (fadeDir > 0 && fadeValue >= 16777215 || fadeDir < 0 && fadeValue <= 0) {
            return true;
        }
        return false;
    }

    public final boolean isFadeActive() {
        return fadeActive && !isFadeComplete();
    }

    public final boolean isFadeOut() {
        return isFadeActive() && fadeDir == -1;
    }

    /**
     * Amount added to the packed colour per 8 ms; 0x010101 moves all three channels together.
     */
    public final void setFadeStep(int step) {
        fadeStep = step;
    }

    public final void switchTo(int index) {
        setScreen(index, (byte) -1);
    }

    /**
     * Only indices 0 and 1 can create a screen; any other index with nothing cached leaves
     * currentScreen null. Screens are created once and reused. entryArg is stored before enter()
     * runs, so enter() sees this switch's argument. keyState and the soft-key payload are
     * cleared so a key held across the switch does not act on the new screen.
     */
    public final void setScreen(int index, byte entryArg) {
        if (currentScreen != null) {
            currentScreen.dispose();
        }
        currentScreen = null;
        // Sets the fade to the fade-out start but inactive, so the new screen begins without an
        // overlay until it starts a fade.
        fadeValue = 16777215;
        fadeDir = -1;
        fadeActive = false;
        currentScreen = screens[index];
        if (currentScreen == null) {
            switch (index) {
                case 0:
                    screens[index] = new CareerScreen();
                    break;
                case 1:
                    screens[index] = new RacingScene(this);
                    break;
                default:
                    break;
            }
            currentScreen = screens[index];
        }
        currentScreen.entryArg = entryArg;
        currentScreen.enter();
        keyState = 0;
        resetRaceState();
    }

    /**
     * Re-enters the cached RacingScene: setScreen disposes it and then calls enter on the same
     * object. Outside a race it does nothing.
     */
    public final void restartRace() {
        if (currentScreen instanceof RacingScene) {
            setScreen(1, (byte) -1);
        }
    }

    /**
     * true collects garbage now; false defers the collection to the next tick.
     */
    public final void requestGc(boolean immediate) {
        if (immediate) {
            System.gc();
            gcPending = false;
            return;
        }
        gcPending = true;
    }

    /**
     * Draws soft-key labels in sprite boxes at the bottom corners: the left one for rightKey,
     * which keycode -6 sends as payload, and the right one for leftKey. Both boxes are as wide as
     * the wider label, at least 35, plus 4. Each box is a left cap (76), two fill pieces (65) and
     * a right cap (113), with the fills overlapping as needed.
     */
    public final void drawCornerLabels(Graphics graphics) {
        SpriteBank sprites = this.sprites;
        int leftLabel = softKeyCode(rightKey);
        int rightLabel = softKeyCode(leftKey);
        int width = getWidth();
        int height = getHeight();
        // This works out to height - 31.
        int textY = height - 1 + 10 - 25 - 25 + 10;
        int capWidth = sprites.measureWidth(76, 0);
        int fillWidth = sprites.measureWidth(65, 0);
        int labelWidth = Math.max(Math.max(leftLabel != -1 ? textWidth(leftLabel) : 0,
                rightLabel != -1 ? textWidth(rightLabel) : 0), 35);
        int boxWidth = labelWidth + 4;
        int leftCenter = boxWidth >> 1;
        int rightCenter = width - leftCenter - 1;
        int rightCapX = width - capWidth;
        if (leftLabel != -1) {
            sprites.drawElements(graphics, 76, 0, 0, height);
            sprites.drawElements(graphics, 65, 0, capWidth, height);
            sprites.drawElements(graphics, 65, 0, boxWidth - capWidth - fillWidth, height);
            sprites.drawElements(graphics, 113, 0, boxWidth - capWidth, height);
            drawLabel(graphics, leftLabel, leftCenter, textY, 33);
        }
        if (rightLabel != -1) {
            sprites.drawElements(graphics, 76, 0, width - boxWidth, height);
            sprites.drawElements(graphics, 65, 0, width - boxWidth + capWidth, height);
            sprites.drawElements(graphics, 65, 0, rightCapX - fillWidth, height);
            sprites.drawElements(graphics, 113, 0, rightCapX, height);
            drawLabel(graphics, rightLabel, rightCenter, textY, 33);
        }
    }

    /**
     * Plain variant of drawCornerLabels. It draws bars 18 pixels high in palette colour 0, as wide
     * as the wider label (at least 37) plus 6, with the labels bottom-aligned 3 pixels in from
     * each edge. Nothing is drawn while a fade runs.
     */
    public final void drawBottomBar(Graphics graphics) {
        if (isFadeActive()) {
            return;
        }
        int leftLabel = softKeyCode(rightKey);
        int rightLabel = softKeyCode(leftKey);
        // This works out to height + 5; with bottom alignment the text's top lands one font height
        // above it.
        int textY = getHeight() - 3 + 10 - 2;
        int barY = getHeight() - 18;
        int barWidth = Math.max(Math.max(leftLabel != -1 ? textWidth(leftLabel) : 0,
                rightLabel != -1 ? textWidth(rightLabel) : 0), 37) + 6;
        sprites.setPaletteColor(graphics, 0);
        if (leftLabel != -1) {
            graphics.fillRect(0, barY, barWidth, 18);
            drawLabel(graphics, leftLabel, 3, textY, 36);
        }
        if (rightLabel != -1) {
            graphics.fillRect(getWidth() - barWidth, barY, barWidth, 18);
            drawLabel(graphics, rightLabel, getWidth() - 3, textY, 40);
        }
    }

    /**
     * Draws a loading bar around string 42. Progress acts roughly as a percentage: width *
     * progress * 41 / 4096, so on 240 pixels, 50 fills 120 and 100 fills the whole width. Lines in
     * colour 26 above and below mark the filled part, and the rest is in colour 14.
     */
    public final void drawFooter(Graphics graphics, int progress) {
        int centerY = getHeight() - 19;
        int width = getWidth();
        int filled = width * progress * 41 >> 12;
        int top = centerY - 9;
        sprites.setPaletteColor(graphics, 0);
        graphics.fillRect(0, top, width, 18);
        drawLabel(graphics, 42, width >> 1, centerY + 2, 3);
        sprites.setPaletteColor(graphics, 26);
        graphics.fillRect(0, top - 2, filled, 2);
        graphics.fillRect(0, top + 18, filled, 2);
        sprites.setPaletteColor(graphics, 14);
        graphics.fillRect(filled, top - 2, width - filled, 2);
        graphics.fillRect(filled, top + 18, width - filled, 2);
    }

    /**
     * Reads resource 20 twice: first for the record count that sizes the arrays, then from the
     * start again, skipping the count, for the records. Each record is a name index into
     * TrackData.NAME_IDS, two shorts mapped through VALUE_IDS and INFO_IDS, an int and an unlock
     * byte. An I/O error leaves the arrays partly filled.
     */
    private void loadTrackData() {
        try {
            InputStream stream = archive.openStream(20);
            DataInputStream in = new DataInputStream(stream);
            carCount = in.readByte();
            in.close();
            System.gc();
            carIds = new short[carCount];
            carAccels = new short[carCount];
            carWeights = new int[carCount];
            carTopSpeeds = new short[carCount];
            carUnlockFlags = new byte[carCount];
            stream = archive.openStream(20);
            in = new DataInputStream(stream);
            in.readByte();
            for (int i = 0; i < carCount; i++) {
                carIds[i] = TrackData.NAME_IDS[in.readByte()];
                carAccels[i] = TrackData.VALUE_IDS[in.readShort()];
                carWeights[i] = in.readInt();
                carTopSpeeds[i] = TrackData.INFO_IDS[in.readShort()];
                carUnlockFlags[i] = in.readByte();
            }
        } catch (IOException e) {
            System.out.println("Error reading track resource data");
        }
    }

    public final void setRaceTrack(byte value) {
        carIndex = value;
    }

    /**
     * Counts cars that appear in no event row, or whose first row index is at most highestUnlock.
     * With highestUnlock 1, a car first listed in row 2 is left out.
     */
    public final byte getTrackUnlockCount() {
        byte count = 0;
        for (byte i = 0; i < carCount; i++) {
            byte tier;
            if ((tier = findCarTierByCar(i)) != -1 && highestUnlock < tier) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Returns the car index of the index-th car that getTrackUnlockCount would count, in ascending
     * car order.
     */
    public final byte getUnlockedTrackAt(int index) {
        byte count = 0;
        for (byte i = 0; i < carCount; i++) {
            byte tier;
            if ((tier = findCarTierByCar(i)) != -1 && highestUnlock < tier) {
                continue;
            }
            if (count++ == index) {
                return i;
            }
        }
        return count;
    }

    /**
     * First event row whose eventFlags contains the car, or -1 if none does.
     */
    private byte findCarTierByCar(byte car) {
        for (int tier = 0; tier < eventCount; tier++) {
            for (int j = 0; j < eventFlags[tier].length; j++) {
                if (eventFlags[tier][j] == car) {
                    return (byte) tier;
                }
            }
        }
        return -1;
    }

    public final short getTrackFileId() {
        return carTopSpeeds[carIndex];
    }

    /**
     * Low byte of the int field of the selected car record.
     */
    public final byte getLapCount() {
        return (byte) carWeights[carIndex];
    }

    public final boolean isCarUnlocked() {
        return carUnlockFlags[carIndex] != (byte) 0;
    }

    public final int getTrackSkyId() {
        return carAccels[carIndex];
    }

    /**
     * Reads resource 18 in two passes, like loadTrackData. Each record has a name index, an int
     * that is doubled and stored in trackOffsets as the price, a code, two model indices, four
     * segment ints and twelve ints of track and handling values. A gear count follows, then three
     * ints per gear.
     */
    private void loadCarData() {
        try {
            InputStream stream = archive.openStream(18);
            DataInputStream in = new DataInputStream(stream);
            byte count = in.readByte();
            in.close();
            System.gc();
            trackIds = new short[count];
            trackOffsets = new int[count];
            trackCodes = new short[count];
            trackStyles = new short[count];
            trackLayouts = new short[count];
            trackSegments = new int[count][4];
            startTimes = new int[count];
            goalTimes = new int[count];
            bumps = new int[count];
            flags = new int[count];
            trackCurves = new int[count];
            trackHills = new int[count];
            trackLengths = new int[count];
            trackWidths = new int[count];
            topSpeeds = new int[count];
            accels = new int[count];
            grips = new int[count];
            brakes = new int[count];
            gearCounts = new byte[count];
            gearLowRatios = new int[count][];
            gearFactors = new int[count][];
            gearHighRatios = new int[count][];
            stream = archive.openStream(18);
            in = new DataInputStream(stream);
            byte entries = in.readByte();
            for (int i = 0; i < entries; i++) {
                trackIds[i] = CarData.NAME_IDS[in.readByte()];
                trackOffsets[i] = in.readInt() << 1;
                trackCodes[i] = in.readByte();
                trackStyles[i] = CarData.MODEL_IDS[in.readByte()];
                trackLayouts[i] = CarData.MODEL_IDS[in.readByte()];
                for (int j = 0; j < 4; j++) {
                    trackSegments[i][j] = in.readInt();
                }
                startTimes[i] = in.readInt();
                goalTimes[i] = in.readInt();
                bumps[i] = in.readInt();
                flags[i] = in.readInt();
                trackCurves[i] = in.readInt();
                trackHills[i] = in.readInt();
                trackLengths[i] = in.readInt();
                trackWidths[i] = in.readInt();
                topSpeeds[i] = in.readInt();
                accels[i] = in.readInt();
                grips[i] = in.readInt();
                brakes[i] = in.readInt();
                gearCounts[i] = in.readByte();
                gearLowRatios[i] = new int[gearCounts[i]];
                gearFactors[i] = new int[gearCounts[i]];
                gearHighRatios[i] = new int[gearCounts[i]];
                for (int gear = 0; gear < gearCounts[i]; gear++) {
                    gearLowRatios[i][gear] = in.readInt();
                    gearFactors[i][gear] = in.readInt();
                    gearHighRatios[i][gear] = in.readInt();
                    // The factor read from the file is replaced: 0 for the first gear, otherwise
                    // the previous gear's high ratio times 54613 / 65536, about 0.833. A previous
                    // ratio of 60000 gives about 50000.
                    if (gear == 0) {
                        gearFactors[i][gear] = 0;
                    } else {
                        gearFactors[i][gear] = FixedMath.mul(gearHighRatios[i][gear - 1], 54613);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Failed to load car data");
            e.printStackTrace();
        }
    }

    /**
     * Reads resource 19 in two passes, like the other loaders. The fields are assigned only after
     * every record is read, so a failure leaves them as they were, which is null at startup.
     */
    private void loadTunerData() {
        try {
            InputStream stream = archive.openStream(19);
            DataInputStream in = new DataInputStream(stream);
            byte count = in.readByte();
            in.close();
            System.gc();
            short[] partIds = new short[count];
            short[] partNames = new short[count];
            short[] prices = new short[count];
            short[][] upgradeLevels = new short[count][];
            int[][] statsA = new int[count][];
            int[][] statsB = new int[count][];
            stream = archive.openStream(19);
            in = new DataInputStream(stream);
            byte entries = in.readByte();
            for (int i = 0; i < entries; i++) {
                partIds[i] = ControlCodes.TEXT_IDS[in.readByte()];
                partNames[i] = ControlCodes.TEXT_IDS[in.readByte()];
                prices[i] = ControlCodes.ICON_IDS[in.readByte()];
                byte levels = in.readByte();
                upgradeLevels[i] = new short[levels];
                statsA[i] = new int[levels];
                statsB[i] = new int[levels];
                for (int j = 0; j < levels; j++) {
                    upgradeLevels[i][j] = ControlCodes.TEXT_IDS[in.readByte()];
                    statsA[i][j] = in.readInt() << 1;
                    statsB[i][j] = in.readInt();
                }
            }
            tunerPartIds = partIds;
            tunerPartNames = partNames;
            tunerPrices = prices;
            tunerUpgradeLevels = upgradeLevels;
            tunerStatsA = statsA;
            tunerStatsB = statsB;
        } catch (Exception e) {
            System.out.println("Failed to load tuner shop data");
            e.printStackTrace();
        }
    }

    /**
     * Needs loadCarData and loadTunerData done, and at least four levels for parts 0 to 2. For
     * each stat the floor is 0.9 (58982 / 65536) of the smallest base value and the ceiling is the
     * largest base value times the level-4 multiplier. For a smallest 100, a largest 200 and a
     * multiplier of 1.5, the floor is 90, the ceiling 300, and a base-200 car maps to about 0.52.
     */
    private void computeGearLimits() {
        int count = trackIds.length;
        int maxTop = 0;
        int maxAccel = 0;
        int maxGrip = 0;
        minRatioA = Integer.MAX_VALUE;
        minRatioB = Integer.MAX_VALUE;
        minRatioC = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            // Top speed uses the last gear's high ratio, acceleration the first gear's low ratio,
            // and grip topSpeeds.
            maxTop = Math.max(maxTop, gearHighRatios[i][gearCounts[i] - 1]);
            minRatioA = Math.min(minRatioA, gearHighRatios[i][gearCounts[i] - 1]);
            maxAccel = Math.max(maxAccel, gearLowRatios[i][0]);
            minRatioB = Math.min(minRatioB, gearLowRatios[i][0]);
            maxGrip = Math.max(maxGrip, topSpeeds[i]);
            minRatioC = Math.min(minRatioC, topSpeeds[i]);
        }
        int topLimit = FixedMath.mul(maxTop, tunerStatsB[0][3]);
        int accelLimit = FixedMath.mul(maxAccel, tunerStatsB[1][3]);
        int gripLimit = FixedMath.mul(maxGrip, tunerStatsB[2][3]);
        minRatioA = FixedMath.mul(minRatioA, 58982);
        minRatioB = FixedMath.mul(minRatioB, 58982);
        minRatioC = FixedMath.mul(minRatioC, 58982);
        rangeA = FixedMath.div(65536, topLimit - minRatioA);
        rangeB = FixedMath.div(65536, accelLimit - minRatioB);
        rangeC = FixedMath.div(65536, gripLimit - minRatioC);
        baseGear = -32768;
        gearRange = FixedMath.div(65536, 262144 - baseGear);
    }

    /**
     * Loads each loadFlags image whose mask shares a bit with mask. It retries every 16 ms, with a
     * garbage collection, until SpriteBank accepts the image, so the call blocks until memory
     * allows.
     */
    final void loadImages(int mask) {
        ResourceArchive archive = this.archive;
        SpriteBank sprites = this.sprites;
        for (int slot = 0; loadFlags[(slot << 1)] != -1; slot++) {
            if ((loadFlags[(slot << 1) + 1] & mask) != 0) {
                while (!sprites.acquireImage(archive, loadFlags[(slot << 1)])) {
                    try {
                        Thread.sleep(16);
                        System.gc();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        System.gc();
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Releases each loadFlags image whose mask shares a bit with mask, then collects garbage.
     */
    final void releaseImages(int mask) {
        SpriteBank uiGraph = sprites;
        int slot = 0;
        while (loadFlags[slot * 2] != -1) {
            if ((loadFlags[slot * 2 + 1] & mask) != 0) {
                uiGraph.releaseImage(loadFlags[slot * 2]);
            }
            slot++;
        }
        System.gc();
        try {
            Thread.sleep(16L);
        } catch (InterruptedException ex) {
        }
    }

    public final int getTrackCount() {
        return trackIds.length;
    }

    /**
     * Takes the bgModels node at trackStyles[currentTrack] and loads group resource 9 only once.
     * The two flags bracket the work for code that polls them.
     */
    public final void loadCarModel() {
        modelLoaded = false;
        modelLoading = true;
        carNode = getBgModel(trackStyles[currentTrack]);
        if (backgroundGroup == null) {
            backgroundGroup = archive.loadGroup(9);
        }
        modelLoaded = true;
        modelLoading = false;
    }

    public final boolean isModelLoaded() {
        return modelLoaded;
    }

    public final boolean isModelLoading() {
        return modelLoading;
    }

    /**
     * Removes the node from its parent group first, since an M3G node can belong to only one
     * group; the caller can then add it to a new scene.
     */
    public final Node detachCarNode() {
        if (carNode.getParent() != null) {
            ((Group) carNode.getParent()).removeChild(carNode);
        }
        return carNode;
    }

    public final Group detachBackgroundGroup() {
        if (backgroundGroup.getParent() != null) {
            ((Group) backgroundGroup.getParent()).removeChild(backgroundGroup);
        }
        return backgroundGroup;
    }

    public final short getTrackId(int index) {
        return trackIds[index];
    }

    public final int getTrackOffset(int index) {
        return trackOffsets[index];
    }

    /**
     * Resale value: the entry's price plus, for each of the four parts, the price of only its
     * installed level, all halved. With a price of 10000 and part 0 at level 2 costing 3000, it
     * returns 6500.
     */
    public final int tunerCost(int index) {
        int changedPrice = trackOffsets[index];
        for (int shopLevel = 0; shopLevel < 4; shopLevel++) {
            int partPrice = 0;
            byte stat = tunerLevels[index][shopLevel];
            for (int j = 0; j < tunerStatsB[shopLevel].length; j++) {
                if (j + 1 == stat) {
                    partPrice = tunerStatsA[shopLevel][j];
                    break;
                }
            }
            changedPrice += partPrice;
        }
        return changedPrice * 50 / 100;
    }

    public final short getTrackStyle(int index) {
        return trackStyles[index];
    }

    public final short getTrackLayout() {
        return trackLayouts[currentTrack];
    }

    public final short getTrackCode() {
        return trackCodes[currentTrack];
    }

    public final int countTrack(short code) {
        int count = 0;
        for (int i = 0; i < trackCodes.length; i++) {
            if (trackCodes[i] == code) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the index of the nth entry (from 0) with this code, skipping index exclude unless
     * exclude is -1, or -1 when there are fewer matches. For codes 5, 7, 5, 5 with nth 1 and
     * exclude 2, it returns 3.
     */
    public final int findTrackIndexOf(short code, int nth, int exclude) {
        int seen = 0;
        for (int i4 = 0; i4 < trackCodes.length; i4++) {
            if (trackCodes[i4] != code) {
                continue;
            }
            if (exclude != -1 && exclude == i4) {
                continue;
            }
            if (seen++ == nth) {
                return i4;
            }
        }
        return -1;
    }

    public final int[] getTrackSegments() {
        return trackSegments[currentTrack];
    }

    public final int getTrackLength() {
        return trackLengths[currentTrack];
    }

    public final int getTrackWidth() {
        return trackWidths[currentTrack];
    }

    public final int getTrackCurves() {
        return trackCurves[currentTrack];
    }

    public final int getTrackHills() {
        return trackHills[currentTrack];
    }

    public final int getTrackBumps() {
        return bumps[currentTrack];
    }

    public final int getTrackFlagsAt() {
        return flags[currentTrack];
    }

    public final int getTrackStartTimeAt() {
        return startTimes[currentTrack];
    }

    public final int getTrackGoalTimeAt() {
        return goalTimes[currentTrack];
    }

    public final byte getTrackGearCount() {
        return gearCounts[currentTrack];
    }

    public final byte getGearCountAt(int index) {
        return gearCounts[index];
    }

    /**
     * Returns a new copy so setRaceMode can scale it without altering the loaded table.
     */
    public final int[] copyGearLowRatios(int index) {
        int[] result = new int[gearLowRatios[index].length];
        System.arraycopy(gearLowRatios[index], 0, result, 0, result.length);
        return result;
    }

    public final int[] copyGearFactors(int index) {
        int[] result = new int[gearFactors[index].length];
        System.arraycopy(gearFactors[index], 0, result, 0, result.length);
        return result;
    }

    public final int[] copyGearHighRatios(int index) {
        int[] result = new int[gearHighRatios[index].length];
        System.arraycopy(gearHighRatios[index], 0, result, 0, result.length);
        return result;
    }

    public final void setCurrentTrack(int track) {
        currentTrack = track;
    }

    public final int getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Loads resource 10 on the first call and appends duplicates of entries 11 and 15, so the set
     * needs at least 16 entries. Indices past the end give null.
     */
    public final Group getCarModel(int index) {
        if (carModels == null) {
            Object3D[] models = archive.loadObjects(10);
            carModels = new Object3D[models.length + 2];
            System.arraycopy(models, 0, carModels, 0, models.length);
            carModels[carModels.length - 2] = carModels[11].duplicate();
            carModels[carModels.length - 1] = carModels[15].duplicate();
        }
        return index >= carModels.length ? null : (Group) carModels[index];
    }

    /**
     * Loads resource 8 on the first call; indices past the end give null.
     */
    public final Group getBgModel(int index) {
        if (bgModels == null) {
            bgModels = archive.loadObjects(8);
        }
        return index >= bgModels.length ? null : (Group) bgModels[index];
    }

    public final Group getExtraModel(int index) {
        if (extraModels == null) {
            extraModels = archive.loadObjects(2);
        }
        return (Group) extraModels[index];
    }

    // Two-slot cache of loaded object sets; high byte selects the set, low byte the node
    public final Node getNode(int index) {
        if (nodeKeys == null) {
            nodeKeys = new int[2];
            nodeCache = new Object3D[2][];
            for (int i = 0; i < nodeKeys.length; i++) {
                nodeKeys[i] = -1;
            }
        }
        // For index 0x0305 the set is MODEL_RESOURCES[3] and the node is its entry 5. A set not in
        // the cache replaces the slot nodeNext points at, and the two slots alternate, so asking
        // for a third set drops one of the two held.
        short resource = GearTable.MODEL_RESOURCES[index >> 8 & 0xFF];
        int child = index & 0xFF;
        int slot = -1;
        for (int i = 0; i < nodeKeys.length; i++) {
            if (nodeKeys[i] == resource) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            slot = nodeNext;
            nodeNext = (nodeNext + 1) % nodeKeys.length;
        }
        if (nodeKeys[slot] == -1 || nodeKeys[slot] != resource) {
            nodeCache[slot] = null;
            nodeCache[slot] = archive.loadObjects(resource);
            nodeKeys[slot] = resource;
        }
        return (Node) nodeCache[slot][child];
    }

    /**
     * With a single slot, a key different from the last one loads again and drops the previous
     * image from the cache.
     */
    public final Image2D getImage(int key) {
        if (imageKeys == null) {
            imageKeys = new int[1];
            imageCache = new Image2D[1];
            for (int i = 0; i < imageKeys.length; i++) {
                imageKeys[i] = -1;
            }
        }
        int hashCode = -1;
        for (int i = 0; i < imageKeys.length; i++) {
            if (imageKeys[i] == key) {
                hashCode = i;
                break;
            }
        }
        if (hashCode == -1) {
            hashCode = imageNext;
            imageNext = (imageNext + 1) % imageKeys.length;
        }
        if (imageKeys[hashCode] == -1 || imageKeys[hashCode] != key) {
            imageCache[hashCode] = null;
            imageCache[hashCode] = archive.loadImage2D(key);
            imageKeys[hashCode] = key;
        }
        return imageCache[hashCode];
    }

    /**
     * Reads resource 21 in two passes. eventFlags holds car indices mapped through TRACK_INDICES,
     * which findCarTierByCar and findRaceOrder search, and eventTimes holds the reward that
     * setWaypoints scales.
     */
    private void loadEventData() {
        try {
            InputStream stream = archive.openStream(21);
            DataInputStream in = new DataInputStream(stream);
            eventCount = in.readByte();
            in.close();
            System.gc();
            eventIds = new short[eventCount];
            eventTypes = new short[eventCount];
            eventValues = new short[eventCount];
            eventCounts = new byte[eventCount];
            eventOrders = new byte[eventCount][];
            eventSubs = new short[eventCount][];
            eventFlags = new byte[eventCount][];
            eventTimes = new short[eventCount][];
            stream = archive.openStream(21);
            in = new DataInputStream(stream);
            in.readByte();
            for (int i = 0; i < eventCount; i++) {
                eventIds[i] = EventData.TEXT_IDS[in.readByte()];
                eventTypes[i] = EventData.SPRITE_IDS[in.readByte()];
                eventValues[i] = EventData.SPRITE_IDS[in.readByte()];
                byte entries = in.readByte();
                eventCounts[i] = entries;
                eventOrders[i] = new byte[entries];
                eventSubs[i] = new short[entries];
                eventFlags[i] = new byte[entries];
                eventTimes[i] = new short[entries];
                for (int j = 0; j < entries; j++) {
                    eventOrders[i][j] = in.readByte();
                    eventSubs[i][j] = EventData.TEXT_IDS[in.readByte()];
                    eventFlags[i][j] = (byte) EventData.TRACK_INDICES[in.readByte()];
                    eventTimes[i][j] = in.readShort();
                }
            }
        } catch (Exception e) {
            System.out.println("Failed to load event hub data");
            e.printStackTrace();
        }
    }

    public final byte getEventCount() {
        return eventCount;
    }

    public final short getEventId(byte index) {
        return eventIds[index];
    }

    public final short getEventType(byte index) {
        return eventTypes[index];
    }

    public final short getEventValue(byte index) {
        return eventValues[index];
    }

    public final byte getEventCountAt(byte index) {
        return eventCounts[index];
    }

    public final byte getEventOrder(byte event, byte index) {
        return eventOrders[event][index];
    }

    public final short getEventSub(byte event, byte index) {
        return eventSubs[event][index];
    }

    public final byte getEventFlag(byte event, byte index) {
        return eventFlags[event][index];
    }

    /**
     * Copies the currentTrack stats and gear tables for the race. In a career race they are scaled
     * by the installed tuner multipliers, with a missing part counting as 65536: top speed by part
     * 2, capped at 65536; low ratios by part 1; high ratios by part 0; torqueBase by part 3. The
     * factors stay unscaled. For example, 62000 at multiplier 72090 becomes about 68200 and is
     * capped.
     */
    public final void setRaceMode(boolean racing, byte raceClass, byte raceMode) {
        this.racing = racing;
        playerTopSpeed = topSpeeds[currentTrack];
        playerAccel = accels[currentTrack];
        playerGrip = grips[currentTrack];
        playerBrake = brakes[currentTrack];
        gearRatiosArr = copyGearLowRatios(currentTrack);
        steerArr = copyGearFactors(currentTrack);
        torqueArr = copyGearHighRatios(currentTrack);
        torqueBase = 0x10000;
        if (racing) {
            playerTopSpeed = FixedMath.mul(playerTopSpeed, getGearRatioLimit(2));
            if (playerTopSpeed > 0x10000) {
                playerTopSpeed = 65536;
            }
            int lowScale = getGearRatioLimit(1);
            int highScale = getGearRatioLimit(0);
            byte gears = getTrackGearCount();
            for (int i = 0; i < gears; i++) {
                gearRatiosArr[i] = FixedMath.mul(gearRatiosArr[i], lowScale);
                torqueArr[i] = FixedMath.mul(torqueArr[i], highScale);
            }
            torqueBase = FixedMath.mul(torqueBase, getGearRatioLimit(3));
            this.raceClass = raceClass;
            this.raceMode = raceMode;
            for (int row = 0; row < carUnlocked.length; row++) {
                for (int col = 0; col < carUnlocked[row].length; col++) {
                    System.out.print((carUnlocked[row][col]) + ", ");
                }
                System.out.println();
            }
        }
    }

    public final int getPlayerTopSpeed() {
        return playerTopSpeed;
    }

    public final int getPlayerAccel() {
        return playerAccel;
    }

    public final int getPlayerGrip() {
        return playerGrip;
    }

    public final int getPlayerBrake() {
        return playerBrake;
    }

    public final int[] getPlayerGearRatios() {
        return gearRatiosArr;
    }

    public final int[] getPlayerSteer() {
        return steerArr;
    }

    public final int[] getPlayerTorque() {
        return torqueArr;
    }

    /**
     * Multiplier for the installed level of part index on currentTrack, or 65536 when no part is
     * installed; level n reads column n - 1.
     */
    private int getGearRatioLimit(int index) {
        byte level;
        if ((level = tunerLevels[currentTrack][index]) > 0) {
            return tunerStatsB[index][level - 1];
        }
        return 0x10000;
    }

    /**
     * Bar value for top speed: the entry's last-gear high ratio, scaled by the part-0 multiplier
     * at level, then mapped with the floor and range from computeGearLimits. It reaches 65536 for
     * the entry with the largest ratio at level 4.
     */
    public final int computeTopLimit(int track, int level) {
        byte last = (byte) (getGearCountAt(track) - 1);
        int ratio = gearHighRatios[track][last];
        if (level > 0) {
            ratio = FixedMath.mul(ratio, tunerStatsB[0][level - 1]);
        }
        return FixedMath.mul(ratio - minRatioA, rangeA);
    }

    /**
     * Same mapping for acceleration, using the first-gear low ratio and part 1.
     */
    public final int computeAccelLimit(int track, int level) {
        int i0 = 0;
        i0 = gearLowRatios[track][0];
        if (level > 0) {
            i0 = FixedMath.mul(i0, tunerStatsB[1][level - 1]);
        }
        return FixedMath.mul(i0 - minRatioB, rangeB);
    }

    /**
     * Same mapping for grip, using topSpeeds and part 2.
     */
    public final int computeGripLimit(int track, int level) {
        int i0 = 0;
        i0 = topSpeeds[track];
        if (level > 0) {
            i0 = FixedMath.mul(i0, tunerStatsB[2][level - 1]);
        }
        return FixedMath.mul(i0 - minRatioC, rangeC);
    }

    /**
     * Does not depend on the car: (level + 0.5) / 4.5 with 65536 as one, so level 0 gives about
     * 7282 and level 4 gives 65536.
     */
    public static int computeBrakeLimit(int level) {
        int i0 = 0;
        if (level > 0) {
            i0 += level << 16;
        }
        return FixedMath.mul(i0 - baseGear, gearRange);
    }

    /**
     * Kinds 0, 1 and 2 are top speed, acceleration and grip; any other kind gives the brake value.
     */
    public final int getLimit(int track, int kind, int level) {
        switch (kind) {
            case 0:
                return computeTopLimit(track, level);
            case 1:
                return computeAccelLimit(track, level);
            case 2:
                return computeGripLimit(track, level);
            default:
                return computeBrakeLimit(level);
        }
    }

    public final void onRaceResult(int result) {
        // Stored for setWaypoints, and startFlag is set only for a result below 1. Outside a
        // career race nothing else changes.
        trackSelectionIndex = result;
        startFlag = result < 1;
        endPending = false;
        if (racing) {
            // Counts this race for the car and keeps bestIndex on the car with the most races; a
            // tie keeps the earlier holder.
            bestTimes[currentTrack]++;
            if (bestTimes[currentTrack] > bestTimes[bestIndex]) {
                bestIndex = (byte) currentTrack;
            }
            // Sub-menu 1 counts into trackGoalTime, trackIndex and trackFlags; any other sub-menu
            // counts into raceCount, podiumCount and winCount.
            if (selectedSubMenu == 1) {
                trackGoalTime++;
            } else {
                raceCount++;
            }
            // Results of 3 and above, and any nonzero result in sub-menu 1, stop here after the
            // race count, with no podium, win or unlock. In other sub-menus, results 1 and 2 still
            // count as podiums and can unlock a slot.
            if (result != 0) {
                if (result >= 3) {
                    raceFinished = false;
                    return;
                }
                if (selectedSubMenu == 1) {
                    raceFinished = false;
                    return;
                }
            }
            if (selectedSubMenu == 1) {
                trackIndex++;
                if (result == 0) {
                    trackFlags++;
                }
            } else {
                podiumCount++;
                if (result == 0) {
                    winCount++;
                }
            }
            // The first completion of this class and mode unlocks it. When that completes the
            // whole row, completedClasses becomes the next class and highestUnlock is raised, never
            // lowered. raceFinished is true only for the race that completed the row.
            if (!isSlotUnlocked(raceClass, raceMode)) {
                carUnlocked[raceClass][raceMode] = true;
                boolean allUnlocked = true;
                for (int slot = 0; slot < carUnlocked[raceClass].length; slot++) {
                    allUnlocked = allUnlocked && carUnlocked[raceClass][slot];
                }
                if (allUnlocked) {
                    completedClasses = (byte) (raceClass + 1);
                    if (completedClasses > highestUnlock) {
                        highestUnlock = completedClasses;
                    }
                }
                raceFinished = allUnlocked;
                return;
            }
            raceFinished = false;
            return;
        }
        raceFinished = false;
    }

    public final boolean isRacing() {
        return racing;
    }

    public final byte getRaceClass() {
        return raceClass;
    }
}
