/*
 * Drives the career front end as a byte-coded state machine over the single RaceCanvas instance.
 * enter() resets the fields, builds cached digit texts and menu id arrays, and sets up two M3G
 * worlds for the turning car. update() runs timers, soft keys and the car spin each tick, paint()
 * draws whatever the current state shows, and handleKey() turns key bits and soft-key codes into
 * actions. Faded transitions store a target through setNextState and start a fade-out, and the
 * target is applied by changeState on the first handleKey call after the fade completes; other
 * transitions call changeState directly. Car models are loaded by RaceCanvas and their nodes are
 * attached lazily once isModelLoaded is true, then detached by clearNodes or dispose.
 */
package src;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

// Career menus: main menu, garage, tuning, car dealer, race results and settings.
final class CareerScreen extends BaseScreen {
	/**
	 * Counts race starts across all instances; it is incremented each time state 32 is queued from
	 * the track list, the event list or the retry menu.
	 */
	public static int raceStartCount = 0;
	/**
	 * Divides the place and drift bonuses and multiplies the best drift in the stats page, and its
	 * value is printed as an "X n" suffix on stat labels 82 and 94.
	 */
	public static int statDivisor = 1;
	private Image splashImage;
	private static boolean initialized = false;
	// States whose entry refreshes the money text (index 0 is never checked).
	private static final byte[] moneyStates = {
		18, 23, 11, 19, 21, 13
	};
	/**
	 * Both statics are set in enter() from the canvas width; screenWidth is reused as the 3D
	 * viewport width.
	 */
	private static int screenWidth;
	private static int aspectRatio;
	private RaceCanvas game;
	private boolean started = false;
	/**
	 * Mode handed to switchTo when state 33 is entered; -1 makes state 33 call onPause instead, as
	 * the quit confirmation and the exit screen require.
	 */
	private int pendingMode = -1;
	/**
	 * Current state code; -1 until the first changeState after enter(). Inside changeState it
	 * still holds the previous state until the final assignment.
	 */
	private byte state = -1;
	/**
	 * State queued by setNextState; -1 means nothing is pending, and handleKey applies it once the
	 * fade has completed.
	 */
	private byte nextState = -1;
	/**
	 * Cursor index within the list the current state shows; navigate wraps or clamps it against
	 * the list size passed in.
	 */
	private byte selection = 0;
	/**
	 * Track index handed to setRaceTrack when the fade into state 32 completes; set from the track
	 * list, an event slot or the last raced track.
	 */
	private byte raceTrack = -1;
	private byte requestedCar = -1;
	/**
	 * True while the main menu shows its "start a new career" confirmation instead of the menu
	 * list.
	 */
	private boolean confirmShown;
	/**
	 * Milliseconds left in the timed states (splash, logo and the message in state 34); update
	 * subtracts the frame time from it.
	 */
	private int timer;
	private short[] listOptions;
	private short[] mainMenuItems;
	private short[] trackNames;
	private short[] carNames;
	private short[] settingsItems;
	private short[] settingStates;
	private short[] garageItems;
	private short[] eventNames;
	/**
	 * Per event, the string ids of its slots; indexed by selectedEvent in states 16 and 27.
	 */
	private short[][] eventSubItems;
	private byte selectedEvent;
	private short[] carMenuItems;
	private short[] lockedCarNames;
	private short[] ownedCarNames;
	private short[] retryItems;
	private byte selectedCategory;
	/**
	 * Tuner data read in loadRowData: part ids and names, the icon sprite per category, and per
	 * category the rows still buyable from the car's current level upwards.
	 */
	private short[] tunerPartIds;
	private short[] tunerPartNames;
	private short[][] tunerRowIds;
	private short[] tunerIcons;
	private int[][] tunerRowValues;
	/**
	 * Car index whose model is or was last requested; setChoice reloads only when it changes, and
	 * buy, sell and stat screens read prices and stats through it.
	 */
	private short currentChoice = 0;
	/**
	 * mainWorld renders the car behind the full-screen car views, overlayWorld renders it inside
	 * the garage card; each world has its own camera and group, and the car nodes sit in only one
	 * group at a time.
	 */
	private World mainWorld;
	private World overlayWorld;
	private Group carGroup;
	private Group overlayGroup;
	private Node modelNode;
	private Node carNode;
	/**
	 * Spin angle passed as the group's orientation, kept in 16.16 fixed point; 1966080 is 30 <<
	 * 16.
	 */
	private int rotation;
	/**
	 * Two segments, the dollar sign then the money digits, drawn by drawSegmented; slot 1 is
	 * rewritten whenever money may have changed.
	 */
	private byte[][] moneyText;
	private byte[][] rankText;
	/**
	 * Indexed [category][row] and holding a two-segment price text (dollar sign, digits) per
	 * buyable row, parallel to tunerRowIds and tunerRowValues.
	 */
	private byte[][][][] tunerRowPrices;
	private byte[][] costText;
	/**
	 * Segments " ", position, "/", entry count for the results header; slots 1 and 3 start as
	 * emptyText, and that identity marks them as not yet allocated.
	 */
	private byte[][] positionText;
	private byte[][][] positionLabels;
	/**
	 * Per results row: minutes, separator, remaining seconds text; minutes and separator become
	 * EMPTY_BYTES when the time is under a minute.
	 */
	private byte[][][] lapTimeTexts;
	private byte[][] timeBText;
	private byte[][] timeAText;
	private byte[][] timeTotalText;
	/**
	 * Paging for the stats screen, state 26: page is zero-based, pageCount is the id count divided
	 * by itemsPerPage, and itemsPerPage is set to 4 in enter().
	 */
	private int page;
	private int pageCount;
	private int itemsPerPage;
	private byte[][] pageText;
	/**
	 * One segmented value per stat id and a flag choosing the highlighted row sprite (90) over the
	 * plain one (112).
	 */
	private byte[][][] statsTexts;
	private boolean[] statsHighlights;
	private byte[][] summaryValues;
	private byte[][][] summaryMoney;
	private byte[][] summaryExtras;
	/**
	 * Stat label ids for the stats page when not racing; four ids fill a single page of four.
	 */
	private static short[] basicStatIds = {
		80, 81, 82, 0
	};
	/**
	 * Stat label ids while racing: eight ids give two pages of four, the first three being the
	 * bonus rows filled in by changeState(26).
	 */
	private static short[] raceStatIds = {
		92, 205, 94, 80, 81, 82, 0, 0
	};
	private static final short[] summaryIds = {
		222, 223, 224
	};
	private static final short[] moneyIds = {
		225, 82
	};
	private static final short[] extraIds = {
		226, 227
	};
	private byte[] dollarText;
	private byte[] slashText;
	private String nameLabel;
	private byte[] emptyText;
	private byte[] spaceText;
	private Font systemFont;
	private short[] visibleRowIds;
	/**
	 * Set to 1 just before the store is opened from main menu item 248.
	 */
	static byte extraFlag;

	/**
	 * The space text and the small system font are made once here, and the font is used only by
	 * the text in state 37; game is the canvas singleton every other call goes through.
	 */
	public CareerScreen() {
		super();
		this.dollarText = null;
		this.slashText = null;
		this.nameLabel = null;
		this.emptyText = null;
		this.spaceText = RaceCanvas.encodeChars(" ");
		this.systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.game = RaceCanvas.getInstance();
	}

	/**
	 * Rebuilds the cached texts from current game data; called from enter(), after a locale change
	 * and after a new career starts, so labels and money follow the latest values. Arrays are
	 * allocated only when null and their slots overwritten in place.
	 */
	private void buildTexts() {
		this.dollarText = RaceCanvas.encodeChars("$");
		this.slashText = RaceCanvas.encodeChars("/");
		this.nameLabel = this.game.strings[103];
		if (this.emptyText == null) {
			this.emptyText = new byte[0];
		}
		if (this.moneyText == null) {
			this.moneyText = new byte[2][];
		}
		this.moneyText[0] = this.dollarText;
		this.moneyText[1] = RaceCanvas.intToDigits(this.game.getMoney());
		int n;
		if ((n = this.game.getTrackGoalTime()) == 0) {
			byte[][] array = new byte[3][];
			array[0] = RaceCanvas.encodeChars(" ");
			array[1] = this.slashText;
			array[2] = RaceCanvas.encodeChars(" ");
		} else {
			byte[][] array2 = new byte[3][];
			array2[0] = RaceCanvas.intToDigits(this.game.getTrackFlags());
			array2[1] = this.slashText;
			array2[2] = RaceCanvas.intToDigits(n);
		}
		// With no races run all three segments are slashes; otherwise wins "/" races, so 3 wins in
		// 5 races gives "3", "/", "5".
		if ((n = this.game.getRaceCount()) == 0) {
			this.rankText = new byte[][] {
				this.slashText,
				this.slashText,
				this.slashText
			};
		} else {
			this.rankText = new byte[][] {
				RaceCanvas.intToDigits(this.game.getWinCount()),
				this.slashText,
				RaceCanvas.intToDigits(this.game.getRaceCount())
			};
		}
		// The cost digits start empty and are filled when a dealer or sell list is entered or its
		// cursor moves.
		if (this.costText == null) {
			this.costText = new byte[2][];
		}
		this.costText[0] = this.dollarText;
		this.costText[1] = this.emptyText;
		if (this.positionText == null) {
			this.positionText = new byte[4][];
		}
		this.positionText[0] = this.spaceText;
		this.positionText[1] = this.emptyText;
		this.positionText[2] = this.slashText;
		this.positionText[3] = this.emptyText;
		if (this.timeBText == null) {
			this.timeBText = new byte[2][];
		}
		this.timeBText[0] = this.dollarText;
		this.timeBText[1] = RaceCanvas.intToDigits(this.game.getPlaceBonus());
		if (this.timeAText == null) {
			this.timeAText = new byte[2][];
		}
		this.timeAText[0] = this.dollarText;
		this.timeAText[1] = RaceCanvas.intToDigits(this.game.getDriftBonus());
		if (this.timeTotalText == null) {
			this.timeTotalText = new byte[2][];
		}
		this.timeTotalText[0] = this.dollarText;
		this.timeTotalText[1] = RaceCanvas.intToDigits(this.game.getPlaceBonus() + this.game.getDriftBonus());
		// Page numbers start as EMPTY_BYTES and are written when the stats screen is entered.
		if (this.pageText == null) {
			this.pageText = new byte[3][];
		}
		this.pageText[0] = RaceCanvas.EMPTY_BYTES;
		this.pageText[1] = this.slashText;
		this.pageText[2] = RaceCanvas.EMPTY_BYTES;
	}

	/**
	 * Resets all per-visit state, then builds texts, menus and tuner rows before the 3D setup,
	 * because the entry state chosen at the end may paint them at once; progress goes to 100 only
	 * after everything is loaded.
	 */
	public final void enter() {
		this.progress = 0;
		this.started = false;
		this.pendingMode = -1;
		this.state = -1;
		this.nextState = -1;
		this.selection = 0;
		this.raceTrack = -1;
		this.requestedCar = -1;
		this.confirmShown = false;
		this.timer = 0;
		this.currentChoice = 0;
		if (this.listOptions == null) {
			this.listOptions = new short[5];
		}
		// The five language options are string ids 3 to 7, and the selected index is passed to
		// setLocale in state 8.
		this.listOptions[0] = 3;
		this.listOptions[1] = 4;
		this.listOptions[2] = 5;
		this.listOptions[3] = 6;
		this.listOptions[4] = 7;
		CareerScreen.screenWidth = this.game.getWidth();
		// Divides width << 16 by 20971520, which is 320 << 16, the same 320 used as viewport
		// height; the result becomes the cameras' aspect ratio through FixedMath.toFloat.
		CareerScreen.aspectRatio = FixedMath.div(CareerScreen.screenWidth << 16, 20971520);
		this.itemsPerPage = 4;
		this.buildTexts();
		this.loadMenuItems();
		CareerScreen screen = this;
		// carNames gets one id per getTrackCount entry, reallocated only when the count changes;
		// the dealer, garage and stats screens index it by car.
		if (screen.carNames == null || screen.carNames.length != screen.game.getTrackCount()) {
			screen.carNames = new short[screen.game.getTrackCount()];
		}
		for (int i = 0; i < screen.carNames.length; ++i) {
			screen.carNames[i] = screen.game.getTrackId(i);
		}
		screen.loadTrackNames();
		if (screen.settingsItems == null || screen.settingsItems.length != 4) {
			screen.settingsItems = new short[4];
		}
		screen.settingsItems[0] = 66;
		screen.settingsItems[1] = 67;
		screen.settingsItems[2] = 68;
		screen.settingsItems[3] = 213;
		// Fills settingStates so that rows 0 to 2 of the settings list show an on (69) or off (70)
		// label; row 3, string 213, has no state.
		screen.updateOptionStates();
		if (screen.garageItems == null || screen.garageItems.length != 4) {
			screen.garageItems = new short[4];
		}
		screen.garageItems[0] = 109;
		screen.garageItems[1] = 110;
		screen.garageItems[2] = 111;
		screen.garageItems[3] = 119;
		// Only unlocked events are listed: one past the completed class count, capped at the event
		// total, so 1 of 3 completed gives 2 events and 3 of 3 gives 3.
		int min = Math.min(screen.game.getCompletedClasses() + 1, screen.game.getEventCount());
		if (screen.eventNames == null || screen.eventNames.length != min) {
			screen.eventNames = new short[min];
		}
		if (screen.eventSubItems == null || screen.eventSubItems.length != min) {
			screen.eventSubItems = new short[min][];
		}
		for (byte b2 = 0; b2 < min; ++b2) {
			screen.eventNames[b2] = screen.game.getEventId(b2);
			byte subItemCount = screen.game.getEventCountAt(b2);
			if (screen.eventSubItems[b2] == null || screen.eventSubItems[b2].length != subItemCount) {
				screen.eventSubItems[b2] = new short[subItemCount];
			}
			for (byte b4 = 0; b4 < subItemCount; ++b4) {
				screen.eventSubItems[b2][b4] = screen.game.getEventSub(b2, b4);
			}
		}
		// Retry menu: string 20 leaves, string 19 races the same track again, as handleKey state
		// 31 checks.
		screen.retryItems = new short[2];
		screen.retryItems[0] = 20;
		screen.retryItems[1] = 19;
		screen.loadCarMenus();
		this.loadRowData();
		this.game.loadImages(33554432);
		// The main world and its camera are built once and kept across visits; the car group
		// attaches resource node 11 once as well.
		if (this.mainWorld == null) {
			final Camera camera;
			(camera = new Camera()).setPerspective(60.0f, FixedMath.toFloat(CareerScreen.aspectRatio), 0.1f, 1000.0f);
			CameraController.lookAtCamera(camera, -17694, 72090, 419430, 0, 98304, 0, -524288);
			this.mainWorld = new World();
			this.mainWorld.setOrientation(FixedMath.toFloat(1966080), 0.0f, 1.0f, 0.0f);
			this.mainWorld.setActiveCamera(camera);
			this.mainWorld.addChild(camera);
		}
		if (this.carGroup == null) {
			this.carGroup = new Group();
			this.carGroup.addChild(this.game.getResourceArchive().getNode(11));
			this.mainWorld.addChild(this.carGroup);
		}
		// The overlay world is drawn over 2D content in the garage, so its background clears no
		// color and the menu art stays visible behind the car.
		if (this.overlayWorld == null) {
			final Camera camera2;
			(camera2 = new Camera()).setPerspective(60.0f, FixedMath.toFloat(CareerScreen.aspectRatio), 0.1f, 1000.0f);
			CameraController.lookAtCamera(camera2, -17694, 72090, 789430, 0, 98304, 0, 0);
			final Background background;
			(background = new Background()).setColorClearEnable(false);
			this.overlayWorld = new World();
			this.overlayWorld.setBackground(background);
			this.overlayWorld.setOrientation(FixedMath.toFloat(1966080), 0.0f, 1.0f, 0.0f);
			this.overlayWorld.setActiveCamera(camera2);
			this.overlayWorld.addChild(camera2);
		}
		if (this.overlayGroup == null) {
			this.overlayGroup = new Group();
			this.overlayWorld.addChild(this.overlayGroup);
		}
		this.game.setFadeStep(197379);
		this.game.startFadeIn();
		this.progress = 100;
		// The state named by entryArg opens directly. Otherwise, if money changed, the garage
		// (while racing) or the main menu is shown at once, and state 3 is queued behind the fade.
		if (this.entryArg != -1) {
			// Either entry path leaves a fade-out running, so the queued state waits until the
			// fade and the next key event.
			this.changeState(this.entryArg);
		} else {
			if (this.game.dirtyD) {
				if (this.game.isRacing()) {
					this.changeState((byte)11);
				} else {
					this.changeState((byte)4);
				}
			}
			this.setNextState((byte)3);
		}
		// Started only after all fields and worlds are set up, so update and paint never see a
		// half-built screen.
		this.game.startThread();
	}

	/**
	 * The car is reloaded only when the choice actually changes.
	 */
	private void setChoice(final short n) {
		// Compares against currentChoice before updating it, so a repeated choice does not restart
		// the model load.
		if (n != this.currentChoice) {
			this.currentChoice = n;
			this.loadCar(n);
		}
	}

	/**
	 * Maps list positions to track name ids through getUnlockedTrackAt, so the list shows only
	 * unlocked tracks in unlock order; state 6 maps the selection back the same way.
	 */
	private void loadTrackNames() {
		if (this.trackNames == null || this.trackNames.length != this.game.getTrackUnlockCount()) {
			this.trackNames = new short[this.game.getTrackUnlockCount()];
		}
		for (int i = 0; i < this.trackNames.length; ++i) {
			final byte trackIndex = this.game.getUnlockedTrackAt(i);
			this.trackNames[i] = this.game.getTrackNameId(trackIndex);
		}
	}

	/**
	 * Builds, for each of the four tuner categories, the rows from the current car's installed
	 * level up to the last level, so bought levels drop out of the list; with no current car
	 * (index -1) the arrays keep their previous contents.
	 */
	private void loadRowData() {
		final RaceCanvas game = this.game;
		final byte[] bytes = RaceCanvas.encodeChars("$");
		final int carIndex = game.getCurrentTrack();
		this.tunerPartIds = game.getTunerPartIds();
		this.tunerPartNames = game.getTunerPartNames();
		this.tunerIcons = game.getTunerPrices();
		if (this.tunerRowIds == null || this.tunerRowIds.length != 4) {
			this.tunerRowIds = new short[4][];
		}
		if (this.tunerRowPrices == null || this.tunerRowPrices.length != 4) {
			this.tunerRowPrices = new byte[4][][][];
		}
		if (this.tunerRowValues == null || this.tunerRowValues.length != 4) {
			this.tunerRowValues = new int[4][];
		}
		if (carIndex > -1) {
			for (int i = 0; i < 4; ++i) {
				int offset = game.getTunerLevel(carIndex, i);
				final short[] ids = game.getTunerUpgradeLevels()[i];
				final int[] costs = game.getTunerStatsA()[i];
				final int[] values = game.getTunerStatsB()[i];
				// The row count is the level count minus the installed level: with 5 levels and
				// level 2 installed, rows hold levels 2, 3 and 4.
				if (this.tunerRowIds[i] == null || this.tunerRowIds[i].length != values.length - offset) {
					this.tunerRowIds[i] = new short[values.length - offset];
				}
				if (this.tunerRowPrices[i] == null || this.tunerRowPrices[i].length != values.length - offset) {
					this.tunerRowPrices[i] = new byte[values.length - offset][][];
				}
				if (this.tunerRowValues[i] == null || this.tunerRowValues[i].length != values.length - offset) {
					this.tunerRowValues[i] = new int[values.length - offset];
				}
				int n2 = 0;
				// offset walks the game's level tables from the installed level while n2 indexes
				// the visible rows from 0, so row n2 matches level offset.
				for (; offset < values.length; ++offset) {
					this.tunerRowIds[i][n2] = ids[offset];
					if (this.tunerRowPrices[i][n2] == null || this.tunerRowPrices[i][n2].length != 2) {
						this.tunerRowPrices[i][n2] = new byte[2][];
					}
					this.tunerRowPrices[i][n2][0] = bytes;
					this.tunerRowPrices[i][n2][1] = RaceCanvas.intToDigits(costs[offset]);
					this.tunerRowValues[i][n2] = values[offset];
					++n2;
				}
			}
		}
	}

	/**
	 * Builds 7 items, or 8 when isCarCheckedFlag is set, in which case item 29 comes second; the
	 * menu is rebuilt after a purchase, a reset or leaving the dealer, since the flag can change
	 * then.
	 */
	private void loadMenuItems() {
		int n2 = 7;
		if (this.game.isCarCheckedFlag()) {
			++n2;
		}
		if (this.mainMenuItems == null || this.mainMenuItems.length != n2) {
			this.mainMenuItems = new short[n2];
		}
		int n3 = 0;
		this.mainMenuItems[n3++] = 28;
		if (this.game.isCarCheckedFlag()) {
			this.mainMenuItems[n3++] = 29;
		}
		this.mainMenuItems[n3++] = 30;
		this.mainMenuItems[n3++] = 248;
		this.mainMenuItems[n3++] = 125;
		this.mainMenuItems[n3++] = 31;
		this.mainMenuItems[n3++] = 34;
		this.mainMenuItems[n3] = 33;
	}

	/**
	 * Car menu: 128 is always first, 130 (buy) while some car is not yet owned, 127 (sell) while
	 * more than one is owned; the array has three slots only when both conditions hold.
	 */
	private void loadCarMenus() {
		int n = 0;
		if (this.game.getEquippedCount() > 1 && this.game.getEquippedCount() < this.game.getTrackCount()) {
			this.carMenuItems = new short[3];
		} else {
			this.carMenuItems = new short[2];
		}
		this.carMenuItems[n++] = 128;
		if (this.game.getEquippedCount() < this.game.getTrackCount()) {
			this.carMenuItems[n++] = 130;
		}
		if (this.game.getEquippedCount() > 1) {
			this.carMenuItems[n] = 127;
		}
		final int n2 = this.game.getTrackCount() - this.game.getEquippedCount();
		if (this.lockedCarNames == null || this.lockedCarNames.length != n2) {
			this.lockedCarNames = new short[n2];
		}
		// lockedCarNames lists unowned cars in getEquipOrder order and ownedCarNames lists owned
		// cars in getEquipped order, so list indices match the selection used by the buy and sell
		// handlers.
		for (byte b = 0; b < this.lockedCarNames.length; ++b) {
			this.lockedCarNames[b] = this.game.getTrackId(this.game.getEquipOrder(b));
		}
		if (this.ownedCarNames == null || this.ownedCarNames.length != this.game.getEquippedCount()) {
			this.ownedCarNames = new short[this.game.getEquippedCount()];
		}
		for (byte b2 = 0; b2 < this.ownedCarNames.length; ++b2) {
			this.ownedCarNames[b2] = this.game.getTrackId(this.game.getEquipped(b2));
		}
	}

	/**
	 * Called again after each toggle in settings so the on/off labels follow the saved values.
	 */
	private void updateOptionStates() {
		if (this.settingStates == null || this.settingStates.length != 3) {
			this.settingStates = new short[3];
		}
		this.settingStates[0] = this.game.isSoundEnabled() ? (short)69 : (short)70;
		this.settingStates[1] = this.game.isVibrationEnabled() ? (short)69 : (short)70;
		this.settingStates[2] = this.game.settingsFlag ? (short)69 : (short)70;
	}

	/**
	 * Sets the canvas's current car, then clearNodes detaches the old nodes and starts loading the
	 * new model.
	 */
	private void loadCar(final int car) {
		this.game.setCurrentTrack(car);
		this.clearNodes();
	}

	/**
	 * Detaches the car nodes from whichever group holds them, since an M3G node can have only one
	 * parent. Then it loads the current car's model, so the next attach picks up the new nodes.
	 */
	private void clearNodes() {
		// Removing from both groups covers whichever world last held the nodes, garage card or
		// full screen.
		if (this.modelNode != null) {
			this.carGroup.removeChild(this.modelNode);
			this.overlayGroup.removeChild(this.modelNode);
		}
		if (this.carNode != null) {
			this.carGroup.removeChild(this.carNode);
			this.overlayGroup.removeChild(this.carNode);
		}
		this.modelNode = null;
		this.carNode = null;
		this.game.loadCarModel();
	}

	/**
	 * Nothing to restore on resume; state, worlds and texts stay as they were.
	 */
	public final void resume() {}

	/**
	 * Releases the image set loaded in enter() and detaches the car nodes from both groups so the
	 * model can be collected; the worlds themselves are kept for the next visit.
	 */
	public final void dispose() {
		this.game.releaseImages(33554432);
		if (this.carGroup != null) {
			if (this.modelNode != null) {
				this.carGroup.removeChild(this.modelNode);
				this.overlayGroup.removeChild(this.modelNode);
				this.modelNode = null;
			}
			if (this.carNode != null) {
				this.carGroup.removeChild(this.carNode);
				this.overlayGroup.removeChild(this.carNode);
				this.carNode = null;
			}
		}
		this.game.requestGc(false);
	}

	/**
	 * Per-frame tick; n is the elapsed time, subtracted from timer and scaled into the car spin.
	 */
	public final void update(int n) {
		this.game.updateChannels((long)n);
		switch (this.state) {
			// Splash, logo and intro states count down timer and queue the following state when it
			// reaches zero; an already non-positive timer queues nothing.
			case 0: {
				if (this.timer > 0) {
					this.timer -= n;
					if (this.timer <= 0) {
						this.setNextState((byte)2);
						System.gc();
					}
				}
				break;
			}
			case 2: {
				if (this.timer > 0) {
					this.timer -= n;
					if (this.timer <= 0) {
						this.setNextState((byte)3);
						this.splashImage = null;
						System.gc();
					}
				}
				break;
			}
			case 3: {
				if (this.timer > 0) {
					this.timer -= n;
					if (this.timer <= 0) {
						int launchCount;
						// The launch counter is raised until it reaches 3; both branches then
						// queue the main menu.
						if ((launchCount = this.game.getLaunchCount()) < 3) {
							this.game.setLaunchCount(launchCount + 1);
							this.setNextState((byte)4);
						} else {
							this.setNextState((byte)4);
						}
					}
				}
				break;
			}
			case 4:
			case 6:
			case 7:
			case 15:
			case 16: {
				this.game.getUiGraphics().advanceSlots(n);
				break;
			}
			case 5:
			case 12:
			case 13:
			case 17:
			case 18:
			case 23:
			case 24: {
				// Tuner list: the buy soft key shows only when rows remain and the money covers
				// the price of the selected level.
				if (this.state == 13) {
					final int currentRow = this.currentRow();
					if (this.tunerRowIds[this.selectedCategory].length != 0 && this.game.getMoney() >= this.game.getTunerStatsA()[this.selectedCategory][currentRow]) {
						this.game.setSoftKeys(3, 6);
					} else {
						this.game.setSoftKeys(3, 0);
					}
				}
				this.game.getUiGraphics().advanceSlots(n);
				this.spinCar(n);
				break;
			}
			// Garage card: the car nodes go into overlayGroup instead of carGroup, so this case
			// mirrors spinCar for the overlay world.
			case 11: {
				final CareerScreen careerScreen = this;
				if (careerScreen.modelNode == null && careerScreen.game.isModelLoaded()) {
					careerScreen.modelNode = careerScreen.game.detachBackgroundGroup();
					careerScreen.overlayGroup.addChild(careerScreen.modelNode);
					careerScreen.carNode = careerScreen.game.detachCarNode();
					careerScreen.overlayGroup.addChild(careerScreen.carNode);
				} else if (careerScreen.game.isModelLoaded() && careerScreen.modelNode.isRenderingEnabled()) {
					careerScreen.rotation += FixedMath.mul(n << 16, 2949);
					careerScreen.overlayGroup.setOrientation(FixedMath.toFloat(careerScreen.rotation), 0.0f, 1.0f, 0.0f);
				}
				this.game.getUiGraphics().advanceSlots(n);
				break;
			}
			case 14:
			case 20:
			case 22:
			case 29: {
				this.spinCar(n);
				break;
			}
			case 21:
			case 19: {
				// Dealer screens: the buy soft key is dropped while the selected car's price
				// exceeds the money.
				if ((this.state == 21 || this.state == 19) && this.game.getMoney() < this.game.getTrackOffset(this.currentChoice)) {
					this.game.setSoftKeys(3, 0);
				} else {
					this.game.setSoftKeys(3, 6);
				}
				this.game.getUiGraphics().advanceSlots(n);
				this.spinCar(n);
				break;
			}
			// State 34 counts down unconditionally and returns to the main menu once the 5000 ms
			// from changeState have passed.
			case 34: {
				this.timer -= n;
				if (this.timer <= 0) {
					this.setNextState((byte)4);
				}
				break;
			}
			default:
				break;
		}
		// Once the fade into state 32 ends, raceTrack becomes the race's track and state 33 launches the
		// game with mode 1.
		if (this.state == 32 && this.game.isFadeComplete()) {
			this.game.setRaceTrack(this.raceTrack);
			this.pendingMode = 1;
			this.changeState((byte)33);
		}
	}

	/**
	 * Converts the visible row to a level index: selection plus total levels minus visible rows,
	 * so with 4 levels and 3 rows left, row 0 is level 1.
	 */
	private int currentRow() {
		return this.selection + this.game.getTunerUpgradeLevels()[this.selectedCategory].length - this.tunerRowIds[this.selectedCategory].length;
	}

	/**
	 * On the first tick after the model finishes loading, the detached model and car nodes are
	 * added to carGroup; later ticks turn the group about the y axis.
	 */
	private void spinCar(final int n) {
		if (this.modelNode == null && this.game.isModelLoaded()) {
			this.modelNode = this.game.detachBackgroundGroup();
			this.carGroup.addChild(this.modelNode);
			this.carNode = this.game.detachCarNode();
			this.carGroup.addChild(this.carNode);
		} else if (this.game.isModelLoaded() && this.modelNode.isRenderingEnabled()) {
			this.rotation += FixedMath.mul(n << 16, 2949);
			this.carGroup.setOrientation(FixedMath.toFloat(this.rotation), 0.0f, 1.0f, 0.0f);
		}
	}

	/**
	 * Draws the current state. Splash states 0 and 2 draw at once; every other state waits until
	 * the screen is ready and progress has reached 100, and until then only the background and a
	 * progress footer are drawn.
	 */
	public final void paint(final Graphics graphics) {
		if (this.isReady() && this.progress >= 100 || this.state == 2 || this.state == 0) {
			switch (this.state) {
				case 0: {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
					graphics.drawImage(this.splashImage, 33, 50, 0);
					return;
				}
				case 2: {
					this.game.getUiGraphics().setPaletteColor(graphics, 0);
					graphics.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
					this.game.getUiGraphics().drawElements(graphics, 50, 0, this.game.getHalfWidth(), this.game.getHalfHeight());
					return;
				}
				case 3: {
					graphics.setColor(0);
					graphics.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
					this.game.getUiGraphics().drawElements(graphics, 89, 0, this.game.getHalfWidth(), this.game.getHalfHeight());
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 4: {
					// While confirming a new career, the dialog with the laid-out text replaces
					// the menu list.
					if (this.confirmShown) {
						this.drawBackground(graphics);
						this.drawDialog(graphics, 30);
						this.game.drawCornerLabels(graphics);
						break;
					}
					this.drawHeader(graphics);
					// Centers the list vertically: 8 items give (8 * 18 + 15) >> 1 = 79, so the
					// list starts 79 pixels above mid-height.
					final int half = this.mainMenuItems.length * 18 + 10 + 5 >> 1;
					final int top = this.game.getHalfHeight() - half;
					this.game.drawSelectList(graphics, 0, top, this.mainMenuItems, this.selection, RaceCanvas.ITEM_WIDTH, 18, 5, 5, 5, 5, 25, true);
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 5: {
					this.render3D(graphics, true);
					this.drawTitle(graphics, (short)123, -1);
					this.drawLabelRow(graphics, this.carNames[this.selection], true);
					this.drawStats(graphics, false, false);
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 6: {
					this.drawBackground(graphics);
					this.drawTitle(graphics, (short)124, 74);
					final int half = this.trackNames.length * 18 + 10 + 5 >> 1;
					final int top = this.game.getHalfHeight() - half;
					// Scroll list of unlocked tracks, sized and centered the same way as the main
					// menu.
					this.game.drawScrollList(graphics, 0, top, this.trackNames, 8, this.selection, 144, 18, 5, 5, 5, 5, 16, true);
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 7: {
					this.drawHeader(graphics);
					final SpriteBank uiGraphics = this.game.getUiGraphics();
					final int itemWidth = uiGraphics.measureWidth(102, 0);
					final int left = this.game.getWidth() - itemWidth >> 1;
					final int textX = left + 5 + 2;
					final GlyphFont font = this.game.getFont(1);
					final int halfWidth = this.game.getHalfWidth();
					// Settings rows start at y 152 (130 plus 22) and step 18 pixels; the box
					// behind them is filled before the rows are drawn.
					int y = 130;
					uiGraphics.setPaletteColor(graphics, 0);
					graphics.fillRect(left, 130, itemWidth, 16);
					this.game.drawLabel(graphics, 31, textX, 138, 6);
					y += 22;
					final int color = graphics.getColor();
					graphics.setColor(50, 50, 50);
					graphics.fillRect(left, 145, itemWidth, 73);
					graphics.setColor(color);
					for (int i = 0; i < this.settingsItems.length; ++i) {
						if (i == this.selection) {
							uiGraphics.drawElements(graphics, 83, 0, halfWidth + 56, y);
						}
						int clipWidthText;
						// The first rows share their width with the on/off box, so their text is
						// clipped 64 pixels narrower; the last row has no box and uses all but 29.
						if (i < this.settingStates.length) {
							clipWidthText = itemWidth - 64;
						} else {
							clipWidthText = itemWidth - 29;
						}
						if (i == this.selection) {
							this.game.drawChannel(0, graphics, this.settingsItems[i], font, halfWidth - 54, y, clipWidthText, 6);
						} else {
							// Unselected rows are clipped by hand and the previous clip restored,
							// while the selected row scrolls through drawChannel with its own
							// width.
							final int clipX = graphics.getClipX();
							final int clipY = graphics.getClipY();
							final int clipWidth = graphics.getClipWidth();
							final int clipHeight = graphics.getClipHeight();
							graphics.setClip(halfWidth - 54, clipY, clipWidthText, clipHeight);
							this.game.drawLabel(graphics, this.settingsItems[i], halfWidth - 54, y, 6);
							graphics.setClip(clipX, clipY, clipWidth, clipHeight);
						}
						if (i < this.settingStates.length) {
							uiGraphics.drawElements(graphics, 72, 0, halfWidth + 46, y);
							this.game.drawLabel(graphics, this.settingStates[i], halfWidth + 46, y, 10);
						}
						y += 18;
					}
					y -= 3;
					uiGraphics.drawElements(graphics, 102, 0, halfWidth, y);
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 8: {
					this.drawBackground(graphics);
					this.game.drawMenuBox(graphics, 0, 100, this.listOptions, this.selection);
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 9: {
					this.drawBackground(graphics);
					this.game.drawPagedMenu(graphics, 34);
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 10: {
					this.drawBackground(graphics);
					this.game.drawPagedMenu(graphics, 33);
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 11: {
					this.drawBackground(graphics);
					this.drawTitle(graphics, (short)102, 74);
					final RaceCanvas raceCanvas;
					final GlyphFont font = (raceCanvas = this.game).getFont(1);
					final int halfWidth = this.game.getHalfWidth();
					final int leftX = halfWidth - 72;
					final int rightX = halfWidth + 72;
					// Garage card: money, win record and current car name in the left and right
					// columns, then the car rendered into the card and the garage menu below.
					raceCanvas.getUiGraphics().drawElements(graphics, 96, 0, halfWidth, 130);
					RaceCanvas.drawSegmented(graphics, this.moneyText, font, leftX, 87, 20);
					raceCanvas.drawLabel(graphics, 104, leftX, 98, 20);
					RaceCanvas.drawSegmented(graphics, this.rankText, font, rightX, 98, 24);
					raceCanvas.drawLabel(graphics, 108, leftX, 117, 20);
					// The car name scrolls in channel 1 within ITEM_WIDTH plus 13 pixels.
					final int nameWidth = RaceCanvas.ITEM_WIDTH + 13;
					raceCanvas.drawChannel(1, graphics, raceCanvas.getTrackId(raceCanvas.getCurrentTrack()), font, leftX, 135, nameWidth, 20);
					this.renderOverlayWorld(graphics);
					this.game.drawMenuBox(graphics, 0, 210, this.garageItems, this.selection);
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 12:
				case 13:
				case 14: {
					final RaceCanvas raceCanvas;
					final GlyphFont font = (raceCanvas = this.game).getFont(1);
					final SpriteBank uiGraphics = this.game.getUiGraphics();
					this.render3D(graphics, true);
					this.drawNameBar(graphics);
					// State 12 shows the four category icons; states 13 and 14 show the price rows
					// of the chosen category.
					if (this.state == 12) {
						this.drawTitle(graphics, (short)109, -1);
						this.drawLabelRow(graphics, this.tunerPartIds[this.selection], true);
						// Icons are 38 pixels apart starting 57 left of center, placing them at
						// -57, -19, 19 and 57, symmetric about the middle.
						for (int i = 0; i < 4; ++i) {
							final int x = this.game.getHalfWidth() - 57;
							uiGraphics.drawElements(graphics, this.tunerIcons[i], 0, x + i * 38, 60);
							if (i == this.selection) {
								uiGraphics.drawElements(graphics, 85, 0, x + i * 38, 60);
							}
						}
					} else {
						this.drawTitle(graphics, (short)109, -1);
						this.drawLabelRow(graphics, this.tunerPartNames[this.selectedCategory], false);
						final int halfWidth = this.game.getHalfWidth();
						final short[] ids = this.tunerRowIds[this.selectedCategory];
						this.visibleRowIds = ids;
						final byte[][][] prices;
						if ((prices = this.tunerRowPrices[this.selectedCategory]).length != 0) {
							final int left = halfWidth - 74;
							final int right = halfWidth + 74;
							int y = 53;
							for (int i = 0; i < prices.length; ++i) {
								this.game.getUiGraphics().drawElements(graphics, 68, 0, halfWidth, y);
								this.game.drawLabel(graphics, ids[i], left, y, 36);
								RaceCanvas.drawSegmented(graphics, prices[i], this.game.getFont(1), right, y - 2, 40);
								if (i == this.selection) {
									this.game.getUiGraphics().drawElements(graphics, 104, 0, halfWidth, y);
								}
								y += 18;
							}
							// The bar shows the stat the car would reach after buying the selected
							// level, hence currentRow() + 1.
							final int level = this.currentRow() + 1;
							final int barY = y;
							final int stat = this.game.getLimit((int)this.currentChoice, (int)this.selectedCategory, level);
							this.drawStatBar(graphics, barY + 10, this.tunerPartIds[this.selectedCategory], stat);
							// The confirmation box sits between the bar and the bottom edge; its
							// height is 17 pixels per laid-out line plus 4.
							if (this.state == 14) {
								y += 18;
								final int boxHeight = raceCanvas.getAvailableLines() * 17 + 4;
								final int boxX = halfWidth - 75;
								final int boxY = y + (this.game.getHeight() - y - 17 - boxHeight >> 1);
								graphics.setColor(0);
								graphics.fillRect(boxX - 5, boxY - 5, 160, boxHeight + 10);
								raceCanvas.getUiGraphics().setPaletteColor(graphics, 14);
								graphics.fillRect(boxX, boxY, 150, boxHeight);
								raceCanvas.drawLines(graphics, font, raceCanvas.getHalfWidth(), boxY + (boxHeight >> 1) - 10, 3);
							}
						} else {
							// With no rows left, the message laid out on entering state 13 (string
							// 154) is drawn instead.
							this.game.drawLines(graphics, font, halfWidth, 60, 17);
						}
					}
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 15: {
					this.drawBackground(graphics);
					this.drawTitle(graphics, (short)111, 74);
					final RaceCanvas raceCanvas;
					final SpriteBank uiGraphics3 = (raceCanvas = this.game).getUiGraphics();
					final GlyphFont font3 = raceCanvas.getFont(1);
					// Same count as in enter() and in handleKey state 15, so drawing, names and
					// cursor stay in step.
					final int min = Math.min(raceCanvas.getCompletedClasses() + 1, raceCanvas.getEventCount());
					for (int j = 0; j < min; ++j) {
						uiGraphics3.drawElements(graphics, raceCanvas.getEventType((byte)j), 0, 41, 119 + j * 39);
						if (j == this.selection) {
							raceCanvas.drawChannel(0, graphics, this.eventNames[j], font3, 41, 119 + j * 39, 120, 6);
						} else {
							raceCanvas.drawLabel(graphics, this.eventNames[j], 41, 119 + j * 39, 6);
						}
						if (j == this.selection) {
							uiGraphics3.drawElements(graphics, 49, 0, 41, 119 + j * 39);
						}
					}
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 16: {
					final RaceCanvas raceCanvas = this.game;
					this.drawBackground(graphics);
					this.drawTitle(graphics, (short)111, 74);
					final int x = raceCanvas.getHalfWidth() - 73;
					raceCanvas.getUiGraphics().drawElements(graphics, raceCanvas.getEventValue(this.selectedEvent), 0, raceCanvas.getHalfWidth(), 100);
					raceCanvas.drawLabel(graphics, 112, x, 100, 6);
					raceCanvas.drawMenuBox(graphics, 0, 115, this.eventSubItems[this.selectedEvent], this.selection);
					int y = 125;
					// A marker is drawn beside each unlocked slot, one ITEM_HEIGHT apart from y
					// 125, matching the menu rows drawn above.
					for (byte b = 0; b < (byte)this.eventSubItems[this.selectedEvent].length; b++) {
						if (raceCanvas.isSlotUnlocked(this.selectedEvent, b)) {
							raceCanvas.getUiGraphics().drawElements(graphics, 54, 0, x, y);
						}
						y += RaceCanvas.ITEM_HEIGHT;
					}
					raceCanvas.drawCornerLabels(graphics);
					return;
				}
				case 17: {
					this.render3D(graphics, false);
					this.drawTitle(graphics, (short)110, -1);
					// Raises the menu by one item height per extra item, so two or three items
					// stay centered.
					final int top = this.game.getHalfHeight() - (this.carMenuItems.length - 1) * RaceCanvas.ITEM_HEIGHT - RaceCanvas.ITEM_GAP - RaceCanvas.ITEM_STEP;
					this.game.drawMenuBox(graphics, 0, top, this.carMenuItems, this.selection);
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 18: {
					this.render3D(graphics, true);
					final short n34 = this.carMenuItems[0];
					this.drawTitle(graphics, n34, -1);
					// Arrows around the name show only when there is another owned car to move to.
					final boolean arrows = this.game.getEquippedCount() > 1;
					this.drawLabelRow(graphics, this.carNames[this.currentChoice], arrows);
					this.drawStats(graphics, false, true);
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 19:
				case 21: {
					this.render3D(graphics, true);
					this.drawTitle(graphics, (short)126, -1);
					this.drawLabelRow(graphics, this.carNames[this.currentChoice], true);
					this.drawStats(graphics, true, true);
					this.drawNameBar(graphics);
					// An unaffordable car is marked with sprite 55 over the scene.
					if (this.game.getMoney() < this.game.getTrackOffset(this.currentChoice)) {
						final RaceCanvas game = this.game;
						final int watermarkX = game.getWidth() >> 1;
						final int watermarkY = FixedMath.mul(game.getHeight() << 16, 41288) >> 16;
						game.getUiGraphics().drawElements(graphics, 55, 0, watermarkX, watermarkY);
					}
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 20:
				case 22: {
					this.render3D(graphics, true);
					// The confirm dialog waits for the fade to end; during it only the 3D scene is
					// drawn.
					if (!this.game.isFadeActive()) {
						this.drawDialog(graphics, 126);
						return;
					}
					break;
				}
				case 23: {
					this.render3D(graphics, true);
					this.drawTitle(graphics, (short)127, -1);
					this.drawLabelRow(graphics, this.carNames[this.currentChoice], true);
					this.drawStats(graphics, true, true);
					this.drawNameBar(graphics);
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 24: {
					this.render3D(graphics, true);
					if (!this.game.isFadeActive()) {
						this.drawDialog(graphics, 127);
						return;
					}
					break;
				}
				case 25: {
					this.drawTitleBar(graphics);
					final RaceCanvas game4;
					final SpriteBank uiGraphics4 = (game4 = this.game).getUiGraphics();
					final GlyphFont font4 = game4.getFont(1);
					final int[] waypointArray = this.game.getWaypointArray();
					// Without results a single row holds message 162, and the box is sized to that
					// text plus 10.
					final int rowCount = waypointArray == null ? 1 : waypointArray.length;
					final int bodyHeight = rowCount * 11;
					int innerWidth = 146;
					if (waypointArray == null) {
						innerWidth = game4.textWidth(162) + 10;
					}
					final int outerWidth = innerWidth + 10;
					// Centers the box: 6 rows give a body of 66, so on a 320-pixel screen top =
					// (320 - 90) >> 1 = 115.
					final int top = game4.getHeight() - (bodyHeight + 16 + 8) >> 1;
					final int bodyTop = top + 16;
					final int bottom = bodyTop + bodyHeight;
					final int left = this.game.getHalfWidth() - (innerWidth >> 1) - 5;
					final int innerLeft = left + 5;
					final int right = innerLeft + innerWidth;
					final int labelX = innerLeft + 6;
					final int timeX = right - 21;
					uiGraphics4.setPaletteColor(graphics, 0);
					graphics.fillRect(left, top, outerWidth, 16);
					graphics.fillRect(left, bodyTop, 5, bodyHeight);
					graphics.fillRect(right, bodyTop, 5, bodyHeight);
					graphics.fillRect(left, bottom, outerWidth, 8);
					uiGraphics4.setPaletteColor(graphics, 2);
					graphics.fillRect(innerLeft, bodyTop, innerWidth, bodyHeight);
					// The header shows position "/" entry count, and the player's own row is
					// marked with sprite 111.
					if (waypointArray != null) {
						RaceCanvas.drawSegmented(graphics, this.positionText, this.game.getFont(3), right - 2, top + 8, 10);
						for (int k = 0; k < waypointArray.length; ++k) {
							if (k == this.game.getTrackSelectionIndex()) {
								uiGraphics4.drawElements(graphics, 111, 0, left, bodyTop + k * 11);
							}
							final int rowY = bodyTop + k * 11 + 3;
							RaceCanvas.drawSegmented(graphics, this.positionLabels[k], font4, labelX, rowY, 20);
							RaceCanvas.drawSegmented(graphics, this.lapTimeTexts[k], font4, timeX, rowY, 24);
						}
					} else {
						game4.drawLabel(graphics, 162, this.game.getHalfWidth(), bodyTop + 3 + 2, 3);
					}
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 26: {
					this.drawTitleBar(graphics);
					final RaceCanvas raceCanvas3;
					final SpriteBank uiGraphics5 = (raceCanvas3 = this.game).getUiGraphics();
					final GlyphFont font6 = raceCanvas3.getFont(1);
					final short[] ids = this.game.isRacing() ? CareerScreen.raceStatIds : CareerScreen.basicStatIds;
					// Rows on the last page: 8 ids give 8 % 4 = 0, so 4 rows; a count that is not
					// a multiple of 4 would give the remainder.
					final int lastPageRows = ids.length % this.itemsPerPage == 0 ? this.itemsPerPage : ids.length % this.itemsPerPage;
					final int rows = this.page == this.pageCount - 1 ? lastPageRows : this.itemsPerPage;
					final int itemHeight = uiGraphics5.measureHeight(112, 0);
					final int itemWidth = uiGraphics5.measureWidth(112, 0);
					final int listHeight = rows * itemHeight;
					final int headerHeight = uiGraphics5.measureHeight(58, 0);
					final int totalHeight = headerHeight + listHeight + 21 + 8;
					final int outerWidth = itemWidth + 10;
					final int top = raceCanvas3.getHeight() - totalHeight >> 1;
					final int listTop = top + headerHeight;
					final int left = raceCanvas3.getWidth() - outerWidth >> 1;
					final int innerLeft = left + 5;
					final int centerX = innerLeft + (itemWidth >> 1);
					final int titleY = top + uiGraphics5.getAnchorY(58, 0, 0);
					final int nameY = top + uiGraphics5.getAnchorY(58, 0, 1);
					final int arrowX = innerLeft + itemWidth - 26;
					final int pageX = arrowX - 26;
					final int footerY = listTop + listHeight + 21 - 9;
					final int labelX = centerX + uiGraphics5.getAnchorX(112, 0, 0);
					final int valueX = centerX + uiGraphics5.getAnchorX(112, 0, 1);
					final int labelY = listTop + uiGraphics5.getAnchorY(112, 0, 0);
					final int valueY = listTop + uiGraphics5.getAnchorY(112, 0, 1);
					uiGraphics5.drawElements(graphics, 58, 0, centerX, top);
					uiGraphics5.setPaletteColor(graphics, 0);
					graphics.fillRect(left, listTop, 5, listHeight + 21);
					graphics.fillRect(innerLeft + itemWidth, listTop, 5, listHeight + 21);
					graphics.fillRect(left, listTop + listHeight + 21, outerWidth, 8);
					uiGraphics5.setPaletteColor(graphics, 14);
					graphics.fillRect(innerLeft, listTop + listHeight, itemWidth, 21);
					raceCanvas3.drawLabel(graphics, 79, centerX, titleY, 17);
					raceCanvas3.drawLabel(graphics, raceCanvas3.getTrackNameId(raceCanvas3.getTrackIndex()), centerX, nameY + 10, 17);
					raceCanvas3.drawLabel(graphics, 88, pageX, footerY, 10);
					if (this.page > 0) {
						uiGraphics5.drawElements(graphics, 91, 0, arrowX - 16, footerY);
					}
					if (this.page < this.pageCount - 1) {
						uiGraphics5.drawElements(graphics, 110, 0, arrowX + 16, footerY);
					}
					for (int k = 0; k < rows; ++k) {
						// Row index into ids and statsTexts, offset by four rows per page, so page
						// 1 row 0 is index 4.
						final int index = k + this.itemsPerPage * this.page;
						uiGraphics5.drawElements(graphics, this.statsHighlights[index] ? 90 : 112, 0, centerX, listTop + k * itemHeight);
						// Labels 82 and 94 get the divisor suffix, matching the values scaled by
						// statDivisor in changeState(26).
						if (ids[index] == 82) {
							raceCanvas3.drawString(graphics,
									new StringBuffer(String.valueOf(raceCanvas3.getString(82))).append("X ").append(CareerScreen.statDivisor).toString(),
									labelX, labelY + k * itemHeight, 20);
						} else if (ids[index] == 94) {
							raceCanvas3.drawString(graphics,
									new StringBuffer(String.valueOf(raceCanvas3.getString(94))).append("X ").append(CareerScreen.statDivisor).toString(),
									labelX, labelY + k * itemHeight, 20);
						} else {
							raceCanvas3.drawLabel(graphics, ids[index], labelX, labelY + k * itemHeight, 20);
						}
						RaceCanvas.drawSegmented(graphics, this.statsTexts[index], font6, valueX, valueY + k * itemHeight, 24);
					}
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 27: {
					this.drawTitleBar(graphics);
					final RaceCanvas raceCanvas;
					final SpriteBank uiGraphics = (raceCanvas = this.game).getUiGraphics();
					final GlyphFont font = raceCanvas.getFont(1);
					final int halfWidth = raceCanvas.getHalfWidth();
					final int iconX = halfWidth - 75;
					final int bottomY = raceCanvas.getHeight() - 32;
					final int nextY = bottomY - 32;
					// Class-complete screen: the finished class and the next one, each with its
					// icon from EventData.SPRITE_IDS at twice the class index.
					final byte raceClass = raceCanvas.getRaceClass();
					final int titleY = 65 + uiGraphics.getAnchorY(63, 0, 0);
					final int messageY = 65 + uiGraphics.getAnchorY(63, 0, 1);
					final int nextTitleY = bottomY + uiGraphics.getAnchorY(77, 0, 0);
					uiGraphics.drawElements(graphics, 63, 0, halfWidth, 65);
					uiGraphics.drawElements(graphics, EventData.SPRITE_IDS[raceClass << 1], 0, iconX, 115);
					raceCanvas.drawLabel(graphics, 113, halfWidth, titleY, 17);
					raceCanvas.drawLines(graphics, font, halfWidth, messageY, 17);
					raceCanvas.drawLabel(graphics, this.eventNames[raceClass], iconX, 115, 6);
					uiGraphics.drawElements(graphics, 77, 0, halfWidth, bottomY);
					// Index raceClass + 1 is the next class; this state is queued only when fewer
					// classes are completed than exist.
					uiGraphics.drawElements(graphics, EventData.SPRITE_IDS[raceClass + 1 << 1], 0, iconX, nextY);
					raceCanvas.drawLabel(graphics, 115, halfWidth, nextTitleY - 6, 17);
					raceCanvas.drawLabel(graphics, this.eventNames[raceClass + 1], iconX, nextY, 6);
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 28: {
					this.drawTitleBar(graphics);
					final int boxWidth = this.game.getWidth() - 20;
					final int boxHeight = this.game.getHeight() - 50;
					final int boxX = (this.game.getWidth() >> 1) - (boxWidth >> 1);
					final int boxY = (this.game.getHeight() >> 1) - (boxHeight >> 1);
					final int textWidth = boxWidth - 10 - 10;
					final GlyphFont font5 = this.game.getFont(1);
					final GlyphFont glyphFont2 = font5;
					final GlyphFont glyphFont3 = font5;
					// Line height is the glyph image height plus 4, used to turn each laid-out
					// paragraph into pixels.
					final int lineHeight = font5.image.getHeight() + 4;
					final int centerX = this.game.getWidth() >> 1;
					this.game.getHeight();
					final int bottomY = this.game.getHeight() - 25 - 5 - 5;
					this.game.getUiGraphics().setPaletteColor(graphics, 0);
					graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
					this.game.getUiGraphics().setPaletteColor(graphics, 14);
					graphics.fillRect(boxX + 5, boxY + 5, boxWidth - 10, boxHeight - 10);
					this.game.layoutText(228, textWidth);
					this.game.drawLines(graphics, glyphFont2, centerX, 35, 17);
					final int topTextHeight = this.game.getAvailableLines() * lineHeight;
					this.game.layoutText(229, textWidth);
					this.game.drawLines(graphics, glyphFont3, centerX, bottomY, 33);
					final int bottomTextHeight = this.game.getAvailableLines() * lineHeight;
					// Puts the rank line midway between the bottom of the top paragraph and the
					// top of the bottom paragraph.
					final int rankY = topTextHeight + 35 + (this.game.getHeight()
							- (this.game.getHeight() - bottomY + bottomTextHeight) - (topTextHeight + 35) >> 1);
					this.game.getUiGraphics().setPaletteColor(graphics, 3);
					graphics.fillRect(15, rankY - 2, boxWidth - 10, lineHeight);
					// The rank label follows the number of completed classes: 1 gives 231, 2 gives
					// 232, any other count gives 233.
					switch (this.game.getCompletedClasses()) {
						case 1: {
							this.game.drawLabel(graphics, 231, centerX, rankY, 17);
							break;
						}
						case 2: {
							this.game.drawLabel(graphics, 232, centerX, rankY, 17);
							break;
						}
						default: {
							this.game.drawLabel(graphics, 233, centerX, rankY, 17);
							break;
						}
					}
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 29: {
					this.render3D(graphics, true);
					final RaceCanvas raceCanvas;
					final SpriteBank uiGraphics2 = (raceCanvas = this.game).getUiGraphics();
					final GlyphFont font2 = raceCanvas.getFont(1);
					final int halfWidth2 = raceCanvas.getHalfWidth();
					final int titleY = 6 + uiGraphics2.getAnchorY(95, 0, 0);
					final int messageY = 6 + uiGraphics2.getAnchorY(95, 0, 1);
					final int bottomY = raceCanvas.getHeight() - 18;
					final int textY = bottomY + uiGraphics2.getAnchorY(73, 0, 0);
					uiGraphics2.drawElements(graphics, 95, 0, halfWidth2, 6);
					raceCanvas.drawLabel(graphics, 113, halfWidth2, titleY, 17);
					raceCanvas.drawLabel(graphics, 116, halfWidth2, messageY, 17);
					uiGraphics2.drawElements(graphics, 73, 0, halfWidth2, bottomY);
					raceCanvas.drawLines(graphics, font2, halfWidth2, textY - 10, 17);
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 30: {
					this.drawSummary(graphics);
					return;
				}
				case 31: {
					this.drawTitleBar(graphics);
					this.drawTitle(graphics, (short)77, -1);
					final int top = this.game.getHalfHeight() - RaceCanvas.ITEM_HEIGHT - RaceCanvas.ITEM_GAP - RaceCanvas.ITEM_STEP;
					this.game.drawMenuBox(graphics, 0, top, this.retryItems, this.selection);
					final int labelY = top - 23;
					final RaceCanvas raceCanvas;
					(raceCanvas = this.game).getUiGraphics().drawElements(graphics, 118, 0, raceCanvas.getHalfWidth(), labelY);
					raceCanvas.drawLabel(graphics, 95, raceCanvas.getHalfWidth(), labelY, 3);
					this.game.drawCornerLabels(graphics);
					return;
				}
				case 34: {
					graphics.setColor(-16777216);
					graphics.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
					this.game.drawLines(graphics, this.game.getFont(1), this.game.getHalfWidth(), this.game.getHalfHeight(), 3);
					return;
				}
				case 35: {
					this.drawBackground(graphics);
					this.drawDialog(graphics, 17);
					return;
				}
				case 36: {
					this.drawBackground(graphics);
					this.drawDialog(graphics, 213);
					return;
				}
				case 37: {
					// Exit confirmation: the image loaded on entering state 37 is drawn first,
					// then three centered lines in the system font and two soft-key labels at the
					// bottom corners.
					final int centerY = this.game.getHeight() / 2;
					graphics.setColor(0);
					graphics.setClip(0, 0, this.game.getWidth(), 320);
					graphics.fillRect(0, 0, this.game.getWidth(), 320);
					graphics.setColor(16777215);
					graphics.drawImage(this.game.app.splashImage, 0, 0, 0);
					graphics.setFont(this.systemFont);
					graphics.drawString("你确定访问", this.game.getWidth() / 2, centerY - 20, 17);
					graphics.drawString(" 游戏频道 ", this.game.getWidth() / 2, centerY, 17);
					graphics.drawString("并退出游戏吗？", this.game.getWidth() / 2, centerY + 20, 17);
					graphics.drawString("是", 0, 302, 0);
					graphics.drawString("否", 223, 302, 0);
					break;
				}
				default:
					break;
			}
			return;
		}
		// Loading view drawn until the screen is ready, with progress as the footer value.
		this.drawBackground(graphics);
		this.game.drawFooter(graphics, this.progress);
	}

	/**
	 * Sprite 103 covers the whole screen from the top-left corner; drawHeader draws the same
	 * sprite.
	 */
	private void drawBackground(final Graphics graphics) {
		this.game.getUiGraphics().drawElements(graphics, 103, 0, 0, 0);
	}

	private void drawTitleBar(final Graphics graphics) {
		this.game.getUiGraphics().drawElements(graphics, 116, 0, 0, 0);
	}

	/**
	 * -1 selects the default title height of 14; menus over a background pass 74.
	 */
	private void drawTitle(final Graphics graphics, final short n, final int n2) {
		final int n3 = n2 == -1 ? 14 : n2;
		this.game.getUiGraphics().drawElements(graphics, 118, 0, this.game.getHalfWidth(), n3);
		this.game.drawLabel(graphics, n, this.game.getHalfWidth(), n3, 3);
	}

	/**
	 * b adds the left and right arrow sprites and narrows the scrolling name so it clears them.
	 */
	private void drawLabelRow(final Graphics graphics, final short n, final boolean b) {
		final int halfWidth = this.game.getHalfWidth();
		this.game.getUiGraphics().drawElements(graphics, 118, 0, halfWidth, 32);
		int n2;
		if (b) {
			n2 = 5;
			this.game.getUiGraphics().drawElements(graphics, 83, 0, halfWidth - 66, 32);
			this.game.getUiGraphics().drawElements(graphics, 100, 0, halfWidth + 66, 32);
		} else {
			n2 = -5;
		}
		final GlyphFont glyphFont = this.game.getFont(1);
		// Text width is 132 - 2 * n2: 122 with arrows, 142 without.
		final int n4 = halfWidth + 66 - n2;
		final int width = n4 - (halfWidth - 66 + n2);
		this.game.drawChannel(0, graphics, n, glyphFont, halfWidth, 32, width, 3);
	}

	private void drawHeader(final Graphics graphics) {
		this.game.getUiGraphics().drawElements(graphics, 103, 0, 0, 0);
	}

	/**
	 * Draws label n2 at the left and a bar ending 4 pixels from the right edge; a marker is
	 * clipped to the 93-pixel span to the bar's right end.
	 */
	private void drawStatBar(final Graphics graphics, final int n, final int n2, final int n3) {
		final int n4 = this.game.getWidth() - 4;
		final int n5 = n4 - 93;
		this.game.drawLabel(graphics, n2, 4, n, 6);
		this.game.getUiGraphics().drawElements(graphics, 81, 0, n4, n);
		graphics.setClip(n5, 0, this.game.getWidth() - n5, this.game.getHeight());
		// 6094848 is 93 << 16, the same 93 as the bar span, so the stat is scaled into an offset
		// within the bar.
		final int n7 = FixedMath.mul(n3, 6094848) >> 16;
		this.game.getUiGraphics().drawElements(graphics, 97, 0, n7 + n5, n);
		graphics.setClip(0, 0, this.game.getWidth(), this.game.getHeight());
	}

	/**
	 * Draws the four stat bars at y 50, 68, 86 and 104; b2 uses the car's installed tuner levels,
	 * otherwise level 0, and b adds the price box.
	 */
	private void drawStats(final Graphics graphics, final boolean b, final boolean b2) {
		this.game.getHalfWidth();
		byte b3 = 0;
		if (b2) {
			b3 = this.game.getTunerLevel(this.currentChoice, 0);
		}
		this.drawStatBar(graphics, 50, 159, this.game.computeTopLimit(this.currentChoice, b3));
		if (b2) {
			b3 = this.game.getTunerLevel(this.currentChoice, 1);
		}
		this.drawStatBar(graphics, 68, 160, this.game.computeAccelLimit(this.currentChoice, b3));
		if (b2) {
			b3 = this.game.getTunerLevel(this.currentChoice, 2);
		}
		this.drawStatBar(graphics, 86, 161, this.game.computeGripLimit(this.currentChoice, b3));
		if (b2) {
			b3 = this.game.getTunerLevel(this.currentChoice, 3);
		}
		this.drawStatBar(graphics, 104, 163, RaceCanvas.computeBrakeLimit(b3));
		if (b) {
			final int n3 = this.game.getHalfWidth() + 50;
			this.game.getUiGraphics().drawElements(graphics, 88, 0, n3, 120);
			RaceCanvas.drawSegmented(graphics, this.costText, this.game.getFont(1), n3, 120, 33);
		}
	}

	private void render3D(final Graphics graphics, final boolean b) {
		// With b set nothing is drawn until the model is loaded, so the scene never shows a
		// half-built car.
		if (b && !this.game.isModelLoaded()) {
			return;
		}
		final Graphics3D graphics3D = this.game.getGraphics3D();
		final boolean renderingEnabled;
		// The car nodes' rendering flag is set to b for this draw only and restored afterwards.
		// State 17 passes false to show the scene without the car. Without attached nodes there
		// is nothing to switch.
		if ((renderingEnabled = this.modelNode == null ? b : this.carGroup.isRenderingEnabled()) != b) {
			this.modelNode.setRenderingEnable(b);
			this.carNode.setRenderingEnable(b);
		}
		try {
			graphics3D.bindTarget(graphics, true, 0);
			// Renders into the top 320 rows, then fills everything below row 320 with palette
			// color 0.
			graphics3D.setViewport(0, 0, CareerScreen.screenWidth, 320);
			graphics3D.render(this.mainWorld);
		} finally {
			graphics3D.releaseTarget();
		}
		if (renderingEnabled != b) {
			this.modelNode.setRenderingEnable(renderingEnabled);
			this.carNode.setRenderingEnable(renderingEnabled);
		}
		final int n = this.game.getHeight() - 320 - 1;
		this.game.getUiGraphics().setPaletteColor(graphics, 0);
		graphics.fillRect(0, 321, this.game.getWidth(), n);
	}

	/**
	 * Draws the overlay world into the garage card, shifted 5 pixels up; nothing is drawn before
	 * the model has loaded.
	 */
	private void renderOverlayWorld(final Graphics graphics) {
		if (!this.game.isModelLoaded()) {
			return;
		}
		final Graphics3D graphics3D = this.game.getGraphics3D();
		try {
			graphics3D.bindTarget(graphics);
			graphics3D.setViewport(0, -5, CareerScreen.screenWidth, 320);
			graphics3D.render(this.overlayWorld);
		} finally {
			graphics3D.releaseTarget();
		}
	}

	/**
	 * Black box above the bottom edge with the name label and the money segments.
	 */
	private void drawNameBar(final Graphics graphics) {
		final int halfWidth = this.game.getHalfWidth();
		final int n = this.game.getHeight() - 7;
		final int n3 = halfWidth - 40 - 20;
		this.game.getUiGraphics().setPaletteColor(graphics, 0);
		graphics.fillRect(n3, n - 20, 80, 20);
		this.game.drawString(graphics, this.nameLabel, halfWidth - 60, 295, 0);
		RaceCanvas.drawSegmented(graphics, this.moneyText, this.game.getFont(1), halfWidth, n - 6, 33);
	}

	/**
	 * Career summary: race counts, money values and the extra rows are laid out from the anchors
	 * of sprite 78.
	 */
	private void drawSummary(final Graphics graphics) {
		this.drawTitleBar(graphics);
		final RaceCanvas raceCanvas;
		final SpriteBank uiGraphics = (raceCanvas = this.game).getUiGraphics();
		final GlyphFont font = raceCanvas.getFont(1);
		final int halfWidth = raceCanvas.getHalfWidth();
		final int titleY = 65 + uiGraphics.getAnchorY(78, 0, 0);
		final int labelX = halfWidth + uiGraphics.getAnchorX(78, 0, 1);
		final int labelY = 65 + uiGraphics.getAnchorY(78, 0, 1);
		final int moneyX = halfWidth + uiGraphics.getAnchorX(78, 0, 2);
		final int moneyY = 65 + uiGraphics.getAnchorY(78, 0, 2);
		final int valueX = halfWidth + uiGraphics.getAnchorX(78, 0, 3);
		final int extraY = 65 + uiGraphics.getAnchorY(78, 0, 3);
		uiGraphics.drawElements(graphics, 78, 0, halfWidth, 65);
		raceCanvas.drawLabel(graphics, 118, halfWidth, titleY, 17);
		// Three count rows 11 pixels apart, then two money rows and two extra rows 10 pixels
		// apart.
		for (int i = 0; i < CareerScreen.summaryIds.length; ++i) {
			raceCanvas.drawLabel(graphics, CareerScreen.summaryIds[i], labelX, labelY + i * 11, 20);
			RaceCanvas.drawBytes(graphics, this.summaryValues[i], font, valueX, labelY + i * 11, 24);
		}
		for (int j = 0; j < CareerScreen.moneyIds.length; ++j) {
			raceCanvas.drawLabel(graphics, CareerScreen.moneyIds[j], moneyX, moneyY + j * 10, 20);
			RaceCanvas.drawSegmented(graphics, this.summaryMoney[j], font, valueX, moneyY + j * 10, 24);
		}
		for (int k = 0; k < CareerScreen.extraIds.length; ++k) {
			raceCanvas.drawLabel(graphics, CareerScreen.extraIds[k], moneyX, extraY + k * 10, 20);
			if (k == 0) {
				// Row 0 prints a number. Row 1 scrolls the label of the career rating (speedTier).
				RaceCanvas.drawBytes(graphics, this.summaryExtras[k], font, valueX, extraY + k * 10 + ((k == 1) ? 10 : 0), 24);
			} else {
				raceCanvas.drawChannel(k, graphics, TextTable.ratingLabels[raceCanvas.getSpeedTier()], font, valueX, extraY + k * 10 + ((k == 1) ? 10 : 0), 150, 24);
			}
		}
		this.game.drawCornerLabels(graphics);
	}

	/**
	 * Sized as fractions of the screen: height * 41123 >> 16 and width * 58089 >> 16, so 320 by
	 * 240 gives a box 200 high and 212 wide.
	 */
	private void drawDialog(final Graphics graphics, final int n) {
		final SpriteBank uiGraphics = this.game.getUiGraphics();
		// Border parts are filled with palette 0 around a palette 14 body, with title n and the
		// laid-out text in the middle.
		final int boxHeight = this.game.getHeight() * 41123 >> 16;
		final int boxWidth = this.game.getWidth() * 58089 >> 16;
		final int top = this.game.getHeight() - boxHeight >> 1;
		final int bodyTop = top + 16;
		final int bodyHeight = boxHeight - 16 - 8;
		final int left = this.game.getWidth() - boxWidth >> 1;
		final int innerLeft = left + 5;
		final int innerWidth = boxWidth - 10;
		final int titleX = innerLeft + 2;
		final int titleY = top + 8;
		final int centerX = innerLeft + (innerWidth >> 1);
		final int centerY = bodyTop + (bodyHeight >> 1);
		uiGraphics.setPaletteColor(graphics, 0);
		graphics.fillRect(left, top, boxWidth, 16);
		graphics.fillRect(left, bodyTop, 5, bodyHeight);
		graphics.fillRect(innerLeft + innerWidth, bodyTop, 5, bodyHeight);
		graphics.fillRect(left, bodyTop + bodyHeight, boxWidth, 8);
		uiGraphics.setPaletteColor(graphics, 14);
		graphics.fillRect(innerLeft, bodyTop, innerWidth, bodyHeight);
		this.game.drawLabel(graphics, n, titleX, titleY, 6);
		this.game.drawLines(graphics, this.game.getFont(1), centerX, centerY, 3);
		this.game.drawCornerLabels(graphics);
	}

	/**
	 * n is a bit set of pressed keys and arg1 a soft-key or command code; both drive navigate and
	 * the confirm dialogs.
	 */
	public final void handleKey(final int n, final int arg1) {
		// Applies the queued state once the fade-out has completed, starts the fade-in and drops
		// this key event.
		if (this.game.isFadeComplete() && this.nextState != -1) {
			this.changeState(this.nextState);
			this.game.startFadeIn();
			this.nextState = -1;
			return;
		}
		// Keys are ignored while any fade runs, so a transition cannot be queued twice.
		if (this.game.isFadeActive()) {
			return;
		}
		switch (this.state) {
			case 0:
			case 2: {
				return;
			}
			case 3: {
				return;
			}
			case 4: {
				// Confirming a new career plays the accept sound and queues the dealer in state
				// 19; cancelling restores the main menu soft keys.
				if (this.confirmShown) {
					if (arg1 == 9) {
						this.game.resetRaceState();
						this.game.getSoundPlayer().play(8);
						this.setNextState((byte)19);
						return;
					}
					if (arg1 == 10 || arg1 == 3) {
						this.game.resetRaceState();
						this.game.getSoundPlayer().play(7);
						this.confirmShown = false;
						this.game.setSoftKeys(7, 6);
					}
					return;
				}
				switch (this.navigate(n, arg1, this.mainMenuItems.length, 0)) {
					case 1: {
						switch (this.mainMenuItems[this.selection]) {
							case 28: {
								// Items 28, 29 and 30 are blocked until the ad manager is ready,
								// unless the debug flag is set; blocked presses restart the ads
								// instead.
								if (!this.game.app.adManager.isReady() && !MonkeyApp.debugFlag) {
									this.game.app.restartAds();
									break;
								}
								this.setNextState((byte)5);
								break;
							}
							case 29: {
								if (!this.game.app.adManager.isReady() && !MonkeyApp.debugFlag) {
									this.game.app.restartAds();
									break;
								}
								this.setNextState((byte)11);
								break;
							}
							case 30: {
								if (!this.game.app.adManager.isReady() && !MonkeyApp.debugFlag) {
									this.game.app.restartAds();
									break;
								}
								// With a car already owned, starting again asks for confirmation;
								// otherwise the dealer opens at once.
								if (this.game.isCarCheckedFlag()) {
									this.confirmShown = true;
									this.game.layoutText(122, 130);
									this.game.setSoftKeys(10, 9);
									break;
								}
								this.setNextState((byte)19);
								break;
							}
							case 31: {
								this.setNextState((byte)7);
								break;
							}
							case 33: {
								this.setNextState((byte)10);
								break;
							}
							case 34: {
								// Sets the canvas flag before queuing the help pages in state 9.
								RaceCanvas.wrapPending = true;
								this.setNextState((byte)9);
								break;
							}
							case 125: {
								this.game.app.openStore();
								this.game.onPause();
								break;
							}
							// Unlike item 125, this store entry raises extraFlag before opening
							// the store and pausing.
							case 248: {
								CareerScreen.extraFlag = 1;
								this.game.app.openStore();
								this.game.onPause();
								break;
							}
							default:
								break;
						}
						break;
					}
					case 2: {
						this.changeState((byte)35);
						break;
					}
					default:
						break;
				}
				return;
			}
			case 5: {
				// Flag 1 moves the cursor with left and right and wraps; each move previews that
				// car through setChoice.
				switch (this.navigate(n, arg1, this.game.getTrackCount(), 1)) {
					case 1: {
						this.setNextState((byte)6);
						break;
					}
					case 2: {
						this.setNextState((byte)4);
						break;
					}
					case 3: {
						// The selection is the car index itself here; changeState commits it as
						// the current car when leaving state 5.
						this.setChoice((short)this.selection);
						break;
					}
					default:
						break;
				}
				return;
			}
			case 6: {
				// Flag 2 clamps at the ends; selecting fixes the track, race order and raceTrack,
				// then queues the fade into state 32.
				switch (this.navigate(n, arg1, this.game.getTrackUnlockCount(), 2)) {
					case 1: {
						this.game.setSelectedSubMenu((byte)3);
						this.game.setRaceMode(false, (byte)(-1), (byte)(-1));
						// The list index maps through getUnlockedTrackAt. The same value becomes
						// raceTrack, which state 32 sets as the race's track.
						final byte selectedTrack = this.game.getUnlockedTrackAt(this.selection);
						this.game.setTrackSelection(selectedTrack);
						this.game.setRaceOrder((byte)this.game.findRaceOrder(selectedTrack));
						this.raceTrack = selectedTrack;
						++CareerScreen.raceStartCount;
						this.setNextState((byte)32);
						break;
					}
					case 2: {
						this.setNextState((byte)5);
						break;
					}
					default:
						break;
				}
				return;
			}
			case 7: {
				// Select in settings only reaches rows 3 and beyond; rows 0 to 2 come back from
				// navigate as side presses (4) and toggle their value.
				switch (this.navigate(n, arg1, this.settingsItems.length, 0)) {
					case 1: {
						final short n2;
						if ((n2 = this.settingsItems[this.selection]) == 213) {
							this.changeState((byte)36);
							break;
						}
						if (n2 == 2) {
							this.changeState((byte)8);
							break;
						}
						break;
					}
					case 2: {
						this.setNextState((byte)4);
						break;
					}
					// Each toggle is saved at once, and the sound and vibration toggles give
					// immediate feedback.
					case 4: {
						final short n3 = this.settingsItems[this.selection];
						if (n3 == 66) {
							this.game.setSoundEnabled(!this.game.isSoundEnabled());
							this.game.getSoundPlayer().play(8);
						} else if (n3 == 67) {
							this.game.setVibrationEnabled(!this.game.isVibrationEnabled());
							this.game.vibrate2(400);
						} else if (n3 == 68) {
							this.game.settingsFlag = !this.game.settingsFlag;
						}
						this.updateOptionStates();
						this.game.saveSettings();
						break;
					}
					default:
						break;
				}
				return;
			}
			case 8: {
				// Locale change rebuilds the cached texts so the new strings show when settings
				// reopen.
				switch (this.navigate(n, arg1, this.listOptions.length, 0)) {
					case 1: {
						this.game.setLocale(this.selection);
						this.game.saveSettings();
						this.buildTexts();
						if (this.state == 8) {
							this.changeState((byte)7);
						}
						break;
					}
					case 2: {
						if (this.state == 8) {
							this.changeState((byte)7);
						}
						break;
					}
					default:
						break;
				}
				return;
			}
			// Help and info pages turn with the key bits; the back soft key returns to the main
			// menu.
			case 9:
			case 10: {
				this.game.changePage(n);
				if (arg1 == 3) {
					this.game.resetRaceState();
					this.game.getSoundPlayer().play(7);
					this.setNextState((byte)4);
				}
				return;
			}
			case 11: {
				switch (this.navigate(n, arg1, this.garageItems.length, 0)) {
					case 1: {
						switch (this.garageItems[this.selection]) {
							case 109: {
								this.setNextState((byte)12);
								break;
							}
							case 110: {
								this.setNextState((byte)17);
								break;
							}
							case 111: {
								this.setNextState((byte)15);
								break;
							}
							case 119: {
								this.setNextState((byte)4);
								break;
							}
							default:
								break;
						}
						break;
					}
					case 2: {
						this.setNextState((byte)4);
						break;
					}
					default:
						break;
				}
				return;
			}
			case 12: {
				switch (this.navigate(n, arg1, this.tunerPartIds.length, 1)) {
					case 1: {
						this.changeState((byte)13);
						break;
					}
					case 2: {
						this.setNextState((byte)11);
						break;
					}
					default:
						break;
				}
				return;
			}
			case 13: {
				// The cursor moves over the remaining rows; with none left it stays at 0 so
				// currentRow() stays defined.
				final byte b2 = this.navigate(n, arg1, this.tunerRowIds[this.selectedCategory].length, 0);
				if (this.tunerRowIds[this.selectedCategory].length == 0) {
					this.selection = 0;
				}
				// Refreshed on every key so the money shown follows any purchase that just
				// happened.
				this.moneyText[1] = RaceCanvas.intToDigits(this.game.getMoney());
				switch (b2) {
					case 1: {
						if (this.tunerRowIds[this.selectedCategory].length != 0) {
							final int n4 = this.currentRow();
							final int cost = this.game.getTunerStatsA()[this.selectedCategory][n4];
							// Buying needs enough money and the selected row to be the next level;
							// with 4 levels that is row 0, so higher levels cannot be skipped.
							if (this.game.getMoney() >= cost && n4 == 4 - this.visibleRowIds.length) {
								this.changeState((byte)14);
							}
						}
						break;
					}
					case 2: {
						this.changeState((byte)12);
						break;
					}
					default:
						break;
				}
				return;
			}
			case 14: {
				if (arg1 == 9) {
					this.game.resetRaceState();
					// The level passed is the one shown on the selected row; changeState(13) then
					// rebuilds the rows without it.
					final byte level = (byte)(this.currentRow() + 1);
					this.game.upgradeTuner(this.game.getCurrentTrack(), this.selectedCategory, level);
					this.game.getSoundPlayer().play(8);
					this.changeState((byte)13);
					return;
				}
				if (arg1 == 10) {
					this.game.resetRaceState();
					this.game.getSoundPlayer().play(7);
					this.changeState((byte)13);
				}
				return;
			}
			case 15: {
				// The cursor limit matches the events drawn in state 15.
				switch (this.navigate(n, arg1, Math.min(this.game.getCompletedClasses() + 1, this.game.getEventCount()), 0)) {
					case 1: {
						this.setNextState((byte)16);
						break;
					}
					case 2: {
						this.setNextState((byte)11);
						break;
					}
					default:
						break;
				}
				return;
			}
			case 16: {
				switch (this.navigate(n, arg1, this.eventSubItems[this.selectedEvent].length, 0)) {
					case 1: {
						// The event and slot give the track and race order, and race mode is
						// marked before the fade into state 32.
						this.raceTrack = this.game.getEventFlag(this.selectedEvent, this.selection);
						this.game.setTrackSelection((int)this.raceTrack);
						this.game.setRaceOrder(this.game.getEventOrder(this.selectedEvent, this.selection));
						this.game.setSelectedSubMenu((byte)3);
						this.game.setRaceMode(true, this.selectedEvent, this.selection);
						++CareerScreen.raceStartCount;
						this.setNextState((byte)32);
						break;
					}
					case 2: {
						this.setNextState((byte)15);
						break;
					}
					default:
						break;
				}
				return;
			}
			case 17: {
				switch (this.navigate(n, arg1, this.carMenuItems.length, 0)) {
					case 1: {
						switch (this.carMenuItems[this.selection]) {
							case 127: {
								this.setNextState((byte)23);
								break;
							}
							case 128:
							case 129: {
								this.setNextState((byte)18);
								break;
							}
							case 130: {
								this.setNextState((byte)21);
								break;
							}
							default:
								break;
						}
						break;
					}
					case 2: {
						this.setNextState((byte)11);
						break;
					}
					default:
						break;
				}
				return;
			}
			case 18: {
				// Owned cars: moving previews a car, selecting makes it the active one unless the
				// first menu item is 129.
				switch (this.navigate(n, arg1, this.game.getEquippedCount(), 1)) {
					case 1: {
						// When the first item is 129 the list only previews, matching the soft
						// keys set on entering state 18.
						final boolean b3 = this.carMenuItems[0] == 129;
						if (!b3) {
							this.game.setDifficulty(this.game.getEquipped(this.selection));
							this.setNextState((byte)17);
						}
						break;
					}
					case 2: {
						this.setNextState((byte)17);
						break;
					}
					case 3: {
						// With one owned car there is nothing else to preview.
						final boolean b4 = this.game.getEquippedCount() == 1;
						if (!b4) {
							this.setChoice((short)this.game.getEquipped(this.selection));
						}
						break;
					}
					default:
						break;
				}
				return;
			}
			case 19:
			case 21: {
				// The unowned list holds getTrackCount minus getEquippedCount cars, matching
				// lockedCarNames.
				final byte b5 = this.navigate(n, arg1, this.game.getTrackCount() - this.game.getEquippedCount(), 1);
				this.moneyText[1] = RaceCanvas.intToDigits(this.game.getMoney());
				switch (b5) {
					case 1: {
						// Only an affordable car opens the confirmation; state 21 pairs with
						// dialog 22 and state 19 with 20.
						if (this.game.getMoney() >= this.game.getTrackOffset(this.currentChoice)) {
							this.changeState((this.state == 21) ? ((byte)22) : ((byte)20));
						}
						break;
					}
					case 2: {
						// State 19 is the new-career dealer, so leaving it goes to the main menu
						// with rebuilt items; state 21 goes back to the car menu.
						if (this.state == 19) {
							this.loadMenuItems();
							this.setNextState((byte)4);
							break;
						}
						this.setNextState((byte)17);
						break;
					}
					case 3: {
						this.setChoice((short)this.game.getEquipOrder(this.selection));
						this.costText[1] = RaceCanvas.intToDigits(this.game.getTrackOffset(this.currentChoice));
						break;
					}
					default:
						break;
				}
				return;
			}
			case 20:
			case 22: {
				if (arg1 == 9) {
					this.game.resetRaceState();
					if (this.game.getMoney() >= this.game.getTrackOffset(this.currentChoice)) {
						// The first purchase in a new career marks a car as owned and refreshes
						// texts and tracks before the car is added.
						if (this.state == 20) {
							this.game.setCarChecked(true);
							this.buildTexts();
							this.loadTrackNames();
						}
						final byte b6 = this.game.getEquipOrder(this.selection);
						this.game.addEquipped(b6);
						this.loadMenuItems();
						this.loadCarMenus();
						// With several cars the owned list opens so the player can pick; a single
						// car becomes the active one directly.
						if (this.game.getEquippedCount() > 1) {
							this.setNextState((byte)18);
							return;
						}
						this.game.setDifficulty(b6);
						this.setNextState((byte)11);
					}
					return;
				}
				if (arg1 == 10 || arg1 == 3) {
					this.game.resetRaceState();
					this.changeState((this.state == 22) ? ((byte)21) : ((byte)19));
				}
				return;
			}
			case 23: {
				switch (this.navigate(n, arg1, this.game.getEquippedCount(), 1)) {
					case 1: {
						this.changeState((byte)24);
						break;
					}
					case 2: {
						this.setNextState((byte)17);
						break;
					}
					case 3: {
						this.setChoice((short)this.game.getEquipped(this.selection));
						this.costText[1] = RaceCanvas.intToDigits(this.game.tunerCost(this.currentChoice));
						break;
					}
					default:
						break;
				}
				return;
			}
			case 24: {
				if (arg1 == 9) {
					this.game.resetRaceState();
					// Sells the car under the cursor; if one remains it becomes active and the car
					// menu opens, otherwise the owned list.
					final byte carIdAt = this.game.getEquipped(this.selection);
					this.game.sellEquipped(carIdAt);
					this.loadCarMenus();
					if (this.game.getEquippedCount() > 1) {
						this.setNextState((byte)18);
						return;
					}
					this.game.setDifficulty(this.game.getEquipped((byte)0));
					this.setNextState((byte)17);
					return;
				}
				if (arg1 == 10 || arg1 == 3) {
					this.game.resetRaceState();
					this.changeState((byte)23);
				}
				return;
			}
			case 25: {
				// Select bits or soft key 2 leave the results; after a race the flow continues
				// through continueAfterRace.
				if ((n & 0x1020) != 0x0 || arg1 == 2) {
					this.game.resetRaceState();
					RaceCanvas.clearFlags(4128);
					this.game.getSoundPlayer().play(8);
					// Otherwise, when an end is pending, the garage opens while racing and the
					// main menu when not; with neither, the stats page follows.
					if (this.game.getSelectedSubMenu() == 1) {
						this.continueAfterRace();
						return;
					}
					if (this.game.endPending) {
						if (this.game.isRacing()) {
							this.setNextState((byte)11);
							return;
						}
						this.setNextState((byte)4);
						return;
					}
					this.setNextState((byte)26);
				}
				return;
			}
			case 26: {
				// Left bits turn back a page and right bits forward, within 0 to pageCount - 1,
				// rewriting only the page digits.
				if ((n & 0x8010) != 0x0 && this.page > 0) {
					RaceCanvas.clearFlags(32784);
					--this.page;
					this.pageText[0] = RaceCanvas.intToDigits(this.page + 1);
					return;
				}
				if ((n & 0x10040) != 0x0 && this.page < this.pageCount - 1) {
					RaceCanvas.clearFlags(65600);
					++this.page;
					this.pageText[0] = RaceCanvas.intToDigits(this.page + 1);
					return;
				}
				// Back returns to the results; select continues as from the results.
				if ((n & 0x1020) == 0x0 && arg1 != 2) {
					if (arg1 == 3) {
						this.game.resetRaceState();
						this.game.getSoundPlayer().play(7);
						this.setNextState((byte)25);
					}
					return;
				}
				this.game.resetRaceState();
				RaceCanvas.clearFlags(4128);
				this.game.getSoundPlayer().play(8);
				this.continueAfterRace();
				return;
			}
			case 27: {
				// The class-complete screen calls isRaceFinished again before queuing the garage.
				if ((n & 0x1020) != 0x0 || arg1 == 4) {
					this.game.resetRaceState();
					RaceCanvas.clearFlags(4128);
					this.game.isRaceFinished();
					this.setNextState((byte)11);
				}
				return;
			}
			case 28: {
				if ((n & 0x1020) != 0x0 || arg1 == 4) {
					this.game.resetRaceState();
					RaceCanvas.clearFlags(4128);
					// When every class is done the career summary follows; otherwise the garage.
					if (this.game.getCompletedClasses() == this.game.getEventCount()) {
						this.setNextState((byte)30);
						return;
					}
					this.setNextState((byte)11);
				}
				return;
			}
			case 29: {
				if ((n & 0x1020) != 0x0 || arg1 == 4) {
					this.game.resetRaceState();
					RaceCanvas.clearFlags(4128);
					this.game.isRaceFinished();
					this.setNextState((byte)30);
				}
				return;
			}
			case 30: {
				if ((n & 0x1020) != 0x0 || arg1 == 4) {
					this.game.resetRaceState();
					RaceCanvas.clearFlags(4128);
					this.setNextState((byte)11);
				}
				return;
			}
			case 31: {
				// Retry reuses the track last raced and counts another start; leaving goes to the
				// event list while racing, or to the main menu.
				if (this.navigate(n, arg1, this.retryItems.length, 0) == 1) {
					if (this.retryItems[this.selection] == 19) {
						this.game.resetRaceState();
						this.raceTrack = (byte)this.game.getTrackIndex();
						this.game.getSoundPlayer().play(8);
						++CareerScreen.raceStartCount;
						this.setNextState((byte)32);
						return;
					}
					this.game.resetRaceState();
					this.game.getSoundPlayer().play(7);
					if (this.game.isRacing()) {
						this.returnToEventList();
						return;
					}
					this.setNextState((byte)4);
				}
				return;
			}
			case 35: {
				// Confirming quit enters state 33 with pendingMode -1, which pauses the game
				// instead of starting a mode.
				if (arg1 == 9) {
					this.game.resetRaceState();
					this.pendingMode = -1;
					this.changeState((byte)33);
					return;
				}
				if (arg1 == 10 || arg1 == 3) {
					this.game.resetRaceState();
					this.changeState((byte)4);
				}
				return;
			}
			case 36: {
				if (arg1 == 9) {
					this.game.resetRaceState();
					// Confirming the reset clears and saves game data, then rebuilds the menu
					// whose length depends on the car flag.
					this.game.resetGameState(true);
					this.game.saveGameData();
					this.loadMenuItems();
					this.setNextState((byte)4);
					return;
				}
				if (arg1 == 10 || arg1 == 3) {
					this.game.resetRaceState();
					this.changeState((byte)7);
					// Set after changeState, since entering state 7 resets the selection to 0;
					// this leaves the cursor on the reset row.
					this.selection = 3;
				}
				return;
			}
			// The exit screen opens the store on confirm; cancel drops the loaded image and
			// returns to the menu.
			case 37: {
				if (arg1 == 9) {
					this.game.resetRaceState();
					this.game.app.openStore();
					this.game.onPause();
					return;
				}
				if (arg1 != 10 && arg1 != 3) {
					return;
				}
				this.game.resetRaceState();
				this.pendingMode = -1;
				this.game.app.splashImage = null;
				this.changeState((byte)4);
				return;
			}
			default: {
				return;
			}
		}
	}

	// Returns 1 on select, 2 on back, 3 when the cursor moved, 4 on a side key and 0 otherwise.
	private byte navigate(final int n, final int n2, final int itemCount, final int flags) {
		// Select bits, or soft keys 6, 9 and 2, return 1. In state 7 select bits on rows below 3
		// are not a select: they fall through to the side mask, which includes them when flag bit
		// 0 is clear, so those rows toggle.
		if ((n & 0x1020) != 0 && !(this.state == 7 && this.selection < 3) || n2 == 6 || n2 == 9 || n2 == 2) {
			this.game.resetRaceState();
			RaceCanvas.clearFlags(4128);
			this.game.getSoundPlayer().play(8);
			return 1;
		}
		if (n2 != 3 && n2 != 10 && n2 != 7) {
			// Bit 0 of flags makes left/right move the cursor. With it set, the up/down bits move
			// into the side mask, and the other way round when it is clear.
			final int nextMask = (flags & 0x1) != 0 ? 65600 : 16640;
			final int prevMask = (flags & 0x1) != 0 ? 32784 : 8196;
			final int sideMask = (flags & 0x1) != 0 ? 24836 : 102512;
			final boolean next = (n & nextMask) != 0;
			final boolean prev = (n & prevMask) != 0;
			final boolean side = (n & sideMask) != 0;
			if (next) {
				RaceCanvas.clearFlags(nextMask);
				if (++this.selection >= itemCount) {
					// Bit 1 of flags clamps at the ends instead of wrapping. With 4 items, next
					// from 3 stays on 3 when clamped and goes to 0 when wrapping.
					if ((flags & 0x2) != 0) {
						this.selection = (byte)(itemCount - 1);
					} else {
						this.selection = 0;
					}
				}
				this.game.getSoundPlayer().play(10);
				return 3;
			}
			if (prev) {
				RaceCanvas.clearFlags(prevMask);
				if (--this.selection < 0) {
					if ((flags & 0x2) != 0) {
						this.selection = 0;
					} else {
						this.selection = (byte)(itemCount - 1);
					}
				}
				this.game.getSoundPlayer().play(10);
				return 3;
			}
			if (side) {
				RaceCanvas.clearFlags(sideMask);
				if (this.game.isSoundEnabled()) {
					this.game.getSoundPlayer().play(9);
				}
				return 4;
			}
			return 0;
		}
		// Soft keys 3, 10 and 7 all count as back, with the cancel sound.
		this.game.resetRaceState();
		this.game.getSoundPlayer().play(7);
		return 2;
	}

	/**
	 * A later call overwrites the pending target, so the last request before the fade ends wins;
	 * an ongoing fade-out is not restarted.
	 */
	private void setNextState(final byte b) {
		this.nextState = b;
		if (!this.game.isFadeOut()) {
			this.game.startFadeOut();
		}
	}

	/**
	 * Runs the entry setup for b, then records b as the state, so the cases below read this.state
	 * as the state being left.
	 */
	private void changeState(final byte b) {
		if (this.state == b) {
			return;
		}
		// Leaving the car browser commits the browsed index as the current car.
		if (this.state == 5) {
			this.game.setCurrentTrack(this.selection);
		}
		if (this.state == 2) {
			this.game.dirtyD = true;
		}
		// Scans moneyStates from the end down to index 1; a match refreshes the money digits.
		final byte[] states = CareerScreen.moneyStates;
		int n = states.length - 1;
		boolean found;
		while (true) {
			if (n == 0) {
				found = false;
				break;
			}
			if (b == states[n]) {
				found = true;
				break;
			}
			--n;
		}
		if (found) {
			this.moneyText[1] = RaceCanvas.intToDigits(this.game.getMoney());
			System.out.println(new StringBuffer("rmsGetCareerMoney: ").append(this.game.getMoney()).toString());
		}
		// Scrolling text channels restart for every new state.
		this.game.resetChannels();
		switch (b) {
			case 0: {
				this.timer = 3000;
				this.game.setSoftKeys(0, 0);
				break;
			}
			case 2: {
				this.timer = 3000;
				this.game.setSoftKeys(0, 0);
				break;
			}
			case 3: {
				this.timer = 2000;
				this.game.setSoftKeys(0, 0);
				break;
			}
			case 4: {
				this.confirmShown = false;
				this.selection = 0;
				this.game.setSoftKeys(7, 6);
				break;
			}
			case 5:
			case 6: {
				this.game.setSoftKeys(3, 6);
				if (b == 5) {
					// The browser opens on the current car and loads its model; the track list
					// resets its cursor and activates two sprite slots.
					this.selection = (byte)this.game.getCurrentTrack();
					this.clearNodes();
				} else {
					this.selection = 0;
					this.game.sprites.activateSlot(14, true, true);
					this.game.sprites.activateSlot(60, true, true);
				}
				this.rotation = 1966080;
				break;
			}
			case 7: {
				this.selection = 0;
				this.game.setSoftKeys(3, 0);
				break;
			}
			case 8: {
				this.selection = this.game.localeIndex;
				this.game.setSoftKeys(3, 6);
				break;
			}
			case 9: {
				this.game.layoutMenu();
				this.game.setSoftKeys(3, 0);
				break;
			}
			case 10: {
				this.game.layoutHud();
				this.game.setSoftKeys(3, 0);
				break;
			}
			case 11: {
				this.selection = 0;
				// The garage shows the active car: the current car is switched to it if needed,
				// its model reloaded and the spin reset.
				if (this.game.getCurrentTrack() != this.game.getDifficulty()) {
					this.game.setCurrentTrack(this.game.getDifficulty());
				}
				this.clearNodes();
				this.spinCarTo(this.game.getDifficulty());
				this.game.setSoftKeys(3, 6);
				break;
			}
			case 12: {
				this.selection = 0;
				// Returning from the rows keeps the category under the cursor; coming from the
				// garage switches back to the active car first.
				if (this.state == 13) {
					this.selection = this.selectedCategory;
				} else {
					this.game.setCurrentTrack(this.game.getDifficulty());
					this.spinCarTo(this.game.getDifficulty());
				}
				this.clearNodes();
				this.game.setSoftKeys(3, 2);
				break;
			}
			case 13: {
				this.loadRowData();
				if (this.state == 12) {
					this.selectedCategory = this.selection;
				}
				// The cursor is kept only when returning from the confirmation and the row still
				// exists; otherwise it restarts at 0.
				if (this.state != 14 || this.selection >= this.tunerRowIds[this.selectedCategory].length) {
					this.selection = 0;
				}
				// With every level bought the buy soft key is removed and message 154 is laid out
				// for the empty list.
				int b3 = 6;
				if (this.tunerRowIds[this.selectedCategory].length == 0) {
					b3 = 0;
					this.game.layoutText(154, this.game.getWidth());
				}
				this.game.setSoftKeys(3, b3);
				break;
			}
			case 14: {
				this.game.layoutText(132, 140);
				this.game.setSoftKeys(10, 9);
				break;
			}
			case 15: {
				this.selection = 0;
				this.selectedEvent = 0;
				this.game.setSoftKeys(3, 6);
				break;
			}
			case 16: {
				this.selectedEvent = this.selection;
				this.selection = 0;
				this.game.setSoftKeys(3, 6);
				break;
			}
			case 17: {
				this.game.setSoftKeys(3, 6);
				this.selection = 0;
				this.spinCarTo(this.game.getDifficulty());
				this.clearNodes();
				break;
			}
			case 18: {
				// The cursor starts on the active car's position among the owned cars, or 0 when
				// it is not found.
				if (this.carMenuItems[0] == 129) {
					this.game.setSoftKeys(3, 0);
				} else {
					this.game.setSoftKeys(3, 6);
				}
				this.selection = 0;
				for (byte b4 = 0; b4 < this.game.getEquippedCount(); ++b4) {
					if (this.game.getEquipped(b4) == this.game.getDifficulty()) {
						this.selection = b4;
					}
				}
				this.spinCarTo(this.game.getDifficulty());
				break;
			}
			// State 19 resets the career and rebuilds money and car menus, then continues into the
			// setup of state 21.
			case 19: {
				this.game.resetGameState(false);
				this.moneyText[1] = RaceCanvas.intToDigits(this.game.getMoney());
				this.loadCarMenus();
			}
			case 21: {
				this.game.setSoftKeys(3, 6);
				// Returning from a confirmation keeps cursor and car; a fresh entry moves to the
				// first unowned car and shows its price.
				if (this.state != 22 && this.state != 20) {
					this.selection = 0;
					this.spinCarTo(this.game.getEquipOrder(this.selection));
					this.costText[1] = RaceCanvas.intToDigits(this.game.getTrackOffset(this.currentChoice));
				}
				break;
			}
			case 20:
			case 22: {
				this.game.setSoftKeys(10, 9);
				this.game.layoutText(220, 114);
				break;
			}
			case 23: {
				this.game.setSoftKeys(3, 6);
				// Coming back from the sell confirmation keeps the cursor; a fresh entry selects
				// the first owned car and shows its tunerCost value.
				if (this.state != 24) {
					this.selection = 0;
					this.spinCarTo(this.game.getEquipped(this.selection));
					this.costText[1] = RaceCanvas.intToDigits(this.game.tunerCost(this.currentChoice));
				}
				break;
			}
			case 24: {
				this.game.setSoftKeys(10, 9);
				this.game.layoutText(221, 114);
				break;
			}
			case 25: {
				// Results texts are written in place where possible; positionLabels and
				// lapTimeTexts are sized by the first results list seen.
				if (this.game.getWaypointArray() != null) {
					final RaceCanvas game;
					final int[] waypointArray = (game = this.game).getWaypointArray();
					// The first visit swaps emptyText for real digit arrays; later visits
					// overwrite those arrays through writeDigits.
					if (this.positionText[1] == this.emptyText) {
						this.positionText[1] = RaceCanvas.intToDigits(game.getTrackSelectionIndex() + 1);
					} else {
						RaceCanvas.writeDigits(game.getTrackSelectionIndex() + 1, this.positionText[1]);
					}
					if (this.positionText[3] == this.emptyText) {
						this.positionText[3] = RaceCanvas.intToDigits(waypointArray.length);
					} else {
						RaceCanvas.writeDigits(waypointArray.length, this.positionText[3]);
					}
					if (this.positionLabels == null) {
						this.positionLabels = new byte[waypointArray.length][][];
					}
					if (this.lapTimeTexts == null) {
						this.lapTimeTexts = new byte[waypointArray.length][][];
					}
					for (int i = 0; i < waypointArray.length; ++i) {
						if (this.positionLabels[i] == null) {
							this.positionLabels[i] = new byte[2][];
						}
						this.positionLabels[i][0] = RaceCanvas.encodeChars(" ");
						if (this.positionLabels[i][1] == null) {
							this.positionLabels[i][1] = RaceCanvas.intToDigits(i + 1);
						} else {
							RaceCanvas.writeDigits(i + 1, this.positionLabels[i][1]);
						}
						if (this.lapTimeTexts[i] == null) {
							this.lapTimeTexts[i] = new byte[3][];
						}
						// Splits a 16.16 time into whole minutes and the rest: 75.5 seconds gives
						// 1 minute and 15.5 seconds for the remainder text.
						final int n7 = (waypointArray[i] >> 16) / 60;
						final byte[] bytes = RaceCanvas.encodeChars(FixedMath.fixedToString2DP(waypointArray[i] - (n7 * 60 << 16)));
						if (n7 > 0) {
							// Minute digits are reused when present; after a sub-minute row they
							// were EMPTY_BYTES, so new digits are made.
							if (this.lapTimeTexts[i][0] != null && this.lapTimeTexts[i][0] != RaceCanvas.EMPTY_BYTES) {
								RaceCanvas.writeDigits(n7, this.lapTimeTexts[i][0]);
							} else {
								this.lapTimeTexts[i][0] = RaceCanvas.intToDigits(n7);
							}
							// The separator depends on the remainder text: shorter than 5 bytes ("5.50")
							// takes shortFormat, otherwise longFormat.
							if (bytes.length < 5) {
								this.lapTimeTexts[i][1] = RaceCanvas.SEPARATOR_B;
							} else {
								this.lapTimeTexts[i][1] = RaceCanvas.SEPARATOR_A;
							}
						} else {
							this.lapTimeTexts[i][0] = RaceCanvas.EMPTY_BYTES;
							this.lapTimeTexts[i][1] = RaceCanvas.EMPTY_BYTES;
						}
						this.lapTimeTexts[i][2] = bytes;
					}
				}
				this.game.setSoftKeys(0, 2);
				break;
			}
			case 26: {
				final short[] ids = this.game.isRacing() ? CareerScreen.raceStatIds : CareerScreen.basicStatIds;
				this.page = 0;
				// 8 race ids give 2 pages and 4 basic ids give 1; the page text starts at "1" "/"
				// pageCount.
				this.pageCount = ids.length / this.itemsPerPage;
				this.pageText[0] = RaceCanvas.intToDigits(this.page + 1);
				this.pageText[2] = RaceCanvas.intToDigits(this.pageCount);
				final int selectedTrack = this.game.getTrackIndex();
				final byte[] noTime = RaceCanvas.encodeChars("///");
				final byte[][] speedText = {
					RaceCanvas.encodeChars(" "),
					RaceCanvas.encodeChars(FixedMath.fixedToString2DP(this.game.getRaceLength() >> 7)),
					RaceCanvas.encodeChars(" ")
				};
				final int bestTime = this.game.getStatA(selectedTrack);
				final int bestLapTime = this.game.getStatB(selectedTrack);
				final int bestDrift = this.game.getStatC(selectedTrack);
				final int driftBonus = this.game.getDriftBonus();
				final int placeBonus = this.game.getPlaceBonus();
				final int total = driftBonus + placeBonus;
				this.statsTexts = new byte[ids.length][][];
				System.out.println(new StringBuffer("m_trackStatsBytes.length ").append(this.statsTexts.length).toString());
				int offset = 0;
				// When racing the three bonus rows come first, so track records start at offset 3;
				// only rows 3 to 6 carry highlight flags.
				if (this.statsTexts.length > 4) {
					offset = 3;
					this.statsTexts[0] = new byte[][] {
						this.dollarText, RaceCanvas.intToDigits(driftBonus / CareerScreen.statDivisor)
					};
					this.statsTexts[1] = new byte[][] {
						this.dollarText, RaceCanvas.intToDigits(placeBonus / CareerScreen.statDivisor)
					};
					this.statsTexts[2] = new byte[][] {
						this.dollarText, RaceCanvas.intToDigits(total)
					};
					final boolean[] highlights = new boolean[8];
					highlights[3] = this.game.dirtyA;
					highlights[4] = this.game.dirtyB;
					highlights[5] = this.game.dirtyC;
					highlights[6] = true;
					this.statsHighlights = highlights;
				} else {
					this.statsHighlights = new boolean[] {
						this.game.dirtyA,
						this.game.dirtyB,
						this.game.dirtyC,
						true
					};
				}
				// A record of 0 means none is stored and shows the "///" text instead of a time or
				// amount.
				if (bestTime == 0) {
					this.statsTexts[offset + 0] = new byte[][] { noTime };
				} else {
					this.statsTexts[offset + 0] = RaceCanvas.formatTime(bestTime);
				}
				if (bestLapTime == 0) {
					this.statsTexts[offset + 1] = new byte[][] { noTime };
				} else {
					this.statsTexts[offset + 1] = RaceCanvas.formatTime(bestLapTime);
				}
				if (bestDrift == 0) {
					this.statsTexts[offset + 2] = new byte[][] { noTime };
				} else {
					this.statsTexts[offset + 2] = new byte[][] {
						this.dollarText, RaceCanvas.intToDigits(bestDrift * CareerScreen.statDivisor)
					};
				}
				switch (this.game.getTrackSelectionIndex()) {
					case 0:
						this.statsTexts[offset + 3] = new byte[][] { RaceCanvas.encodeChars(" "), RaceCanvas.encodeChars(" ") };
						break;
					case 1:
						this.statsTexts[offset + 3] = new byte[][] { RaceCanvas.encodeChars(" "), RaceCanvas.encodeChars(" ") };
						break;
					case 2:
						this.statsTexts[offset + 3] = new byte[][] { RaceCanvas.encodeChars(" "), RaceCanvas.encodeChars(" ") };
						break;
					default:
						this.statsTexts[offset + 3] = new byte[][] { RaceCanvas.encodeChars(" "), RaceCanvas.encodeChars(" ") };
						break;
				}
				if (offset != 0) {
					this.statsTexts[offset + 4] = new byte[][] { RaceCanvas.encodeChars(" "), RaceCanvas.encodeChars(" ") };
				}
				this.game.setSoftKeys(3, 2);
				break;
			}
			case 27: {
				this.game.layoutText(114, 140);
				this.game.setSoftKeys(0, 4);
				break;
			}
			case 29: {
				// The model is reloaded when the active car differs from the current one, or when
				// none is loaded or loading.
				boolean reload = false;
				if (this.game.getCurrentTrack() != this.game.getDifficulty()) {
					this.game.setCurrentTrack(this.game.getDifficulty());
					reload = true;
				} else if (!this.game.isModelLoaded() && !this.game.isModelLoading()) {
					reload = true;
				}
				if (reload) {
					this.clearNodes();
				}
				this.spinCarTo(this.game.getDifficulty());
				this.game.layoutText(117, 114);
				this.game.setSoftKeys(0, 4);
				break;
			}
			case 30: {
				final RaceCanvas raceCanvas = this.game;
				// Summary texts are built once on entry from the career totals; the second extra
				// row is drawn from the speed tier instead.
				this.summaryValues = new byte[][] {
					RaceCanvas.intToDigits(raceCanvas.getRaceCount()),
					RaceCanvas.intToDigits(raceCanvas.getPodiumCount()),
					RaceCanvas.intToDigits(raceCanvas.getWinCount())
				};
				this.summaryMoney = new byte[][][] {
					{ this.dollarText, RaceCanvas.intToDigits(raceCanvas.getScore()) },
					{ this.dollarText, RaceCanvas.intToDigits(raceCanvas.getTopDriftRecord()) }
				};
				this.summaryExtras = new byte[][] {
					RaceCanvas.intToDigits(raceCanvas.getEquippedCount()),
					new byte[1]
				};
				this.game.setSoftKeys(0, 4);
				break;
			}
			case 31: {
				this.selection = 0;
				this.game.setSoftKeys(0, 6);
				break;
			}
			case 32: {
				this.game.setSoftKeys(0, 0);
				break;
			}
			case 33: {
				this.game.setSoftKeys(0, 0);
				// A pending mode starts that game mode; -1 pauses instead.
				if (this.pendingMode == -1) {
					this.game.onPause();
					break;
				}
				this.game.switchTo(this.pendingMode);
				break;
			}
			case 34: {
				// The text width is the screen width scaled by 55706 in the same fixed-point form
				// used for the other sizes.
				final int width = FixedMath.mul(this.game.getWidth() << 16, 55706) >> 16;
				this.game.layoutText(202, width);
				this.timer = 5000;
				this.game.setSoftKeys(0, 0);
				break;
			}
			case 35: {
				this.game.setSoftKeys(10, 9);
				this.game.layoutText(206, 114);
				break;
			}
			case 36: {
				this.game.setSoftKeys(10, 9);
				this.game.layoutText(214, 114);
				break;
			}
			case 37: {
				// A failed image load only prints the trace; the state is still entered with its
				// soft keys.
				try {
					this.game.app.splashImage = Image.createImage("/logo/exit.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.game.setSoftKeys(10, 9);
				break;
			}
			default:
				break;
		}
		// Key flags and race state are cleared after the switch, so a key that triggered the
		// change does not act again in the new state.
		this.state = b;
		RaceCanvas.clearKeyFlags();
		this.game.resetRaceState();
	}

	/**
	 * While racing: a finished race goes to the career summary when every class is done, otherwise
	 * to the class screen; with startFlag set the event list opens, and any other case, in a race
	 * or not, shows the retry menu.
	 */
	private void continueAfterRace() {
		if (this.game.isRacing()) {
			if (this.game.isRaceFinished()) {
				if (this.game.getCompletedClasses() == this.game.getEventCount()) {
					this.setNextState((byte)29);
				} else {
					this.setNextState((byte)27);
				}
			} else if (this.game.startFlag) {
				this.returnToEventList();
			} else {
				this.setNextState((byte)31);
			}
		} else {
			this.setNextState((byte)31);
		}
	}

	/**
	 * Selection is set to the race's class because entering state 16 copies selection into
	 * selectedEvent.
	 */
	private void returnToEventList() {
		this.selectedEvent = this.game.getRaceClass();
		this.selection = this.selectedEvent;
		this.setNextState((byte)16);
	}

	/**
	 * Loads the car for b unless it is already loaded or loading for that index, then resets the
	 * spin to 30 degrees. setChoice loads again only when b differs from currentChoice.
	 */
	private void spinCarTo(final byte b) {
		// requestedCar records b before the load check, so a load of another car that is still
		// running is replaced by one for b.
		this.requestedCar = b;
		if (!this.game.isModelLoaded() && !this.game.isModelLoading()
				|| (this.game.isModelLoaded() || this.game.isModelLoading()) && this.game.getCurrentTrack() != this.requestedCar) {
			this.loadCar((int)this.requestedCar);
		}
		this.rotation = 1966080;
		this.setChoice((short)b);
	}
}
