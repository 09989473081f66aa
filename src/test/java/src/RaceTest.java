package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.m3g.World;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issues 7 and 8: a race started from the quick race and from a career event, driven with the
 * keys to the finish, a drift that scores and one that crashes, the pause menu. The tests run in
 * name order in one JVM; each race test starts the game and exits it, and b finds the markers
 * option that a switched off in the race saved with the settings. d moves the race's camera alone.
 *
 * A race runs for a minute or more of game time. The drive helpers run extra game-loop ticks of
 * 100 ms (the loop's own longest step) while holding the canvas lock, as the game loop does, so
 * game time runs faster than real time; the keys are still pressed and held through the
 * display.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /** The key the drive helpers hold down, 0 for none. */
    static Object get(Object owner, String field) {
        return GameDriver.get(owner, field);
    }

    static int intOf(Object owner, String field) {
        return ((Number) get(owner, field)).intValue();
    }

    static boolean flag(Object owner, String field) {
        return ((Boolean) get(owner, field)).booleanValue();
    }

    /**
     * Moves the main menu cursor to item and selects it; the first select only shows the ads. The
     * main menu draws the promotion texts, so each of its frames takes about 450 ms.
     */
    static void openFromMenu(GameDriver d, int item, int state) throws InterruptedException {
        while (((short[]) get(d.screen(), "mainMenuItems"))[intOf(d.screen(), "selection")] != item) {
            d.press(GameDriver.DOWN);
            Thread.sleep(450);
        }
        d.press(GameDriver.SOFT_LEFT);
        Thread.sleep(450);
        assertEquals(4, d.state());
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(state, 5000);
    }

    /** Waits for the race screen to finish loading; it opens on the intro card. */
    static RacingScene waitRace(GameDriver d) throws InterruptedException {
        for (int i = 0; i < 100 && !(d.screen() instanceof RacingScene && d.screen().progress >= 100); i++) {
            Thread.sleep(50);
        }
        assertTrue(d.screen() instanceof RacingScene);
        Thread.sleep(300);
        return (RacingScene) d.screen();
    }

    /** Fire on the intro card, then on the one-time help page: the countdown runs. */
    static void leaveIntro(GameDriver d, RacingScene race) throws InterruptedException {
        assertEquals(7, intOf(race, "uiState"));
        d.press(GameDriver.SOFT_LEFT);
        assertEquals(8, intOf(race, "uiState"));
        d.press(GameDriver.SOFT_LEFT);
        assertEquals(0, intOf(race, "uiState"));
        assertEquals(4, intOf(race, "countdown"));
    }

    static Waypoint player(RacingScene race) {
        return (Waypoint) get(race, "player");
    }

    static int bend(RacingScene race) {
        SplinePath track = (SplinePath) get(race, "track");
        return track.segments[track.getSegment(player(race).trackPos)].flag;
    }

    /** Holds the key that steers into the bend, or back toward the middle lane on a straight. */
    void steer(GameDriver d, RacingScene race, int frames) throws Exception {
        int bend = bend(race);
        int lane = player(race).lane;
        d.hold(bend < 0 || bend == 0 && lane > 20000 ? GameDriver.LEFT
                : bend > 0 || lane < -20000 ? GameDriver.RIGHT : 0);
        d.tick(frames, 100);
    }

    /** Drives on to the next bend and starts a drift there with select. */
    void driftInNextBend(GameDriver d, RacingScene race) throws Exception {
        for (int i = 0; i < 600 && bend(race) != 0; i++) {
            steer(d, race, 1);
        }
        for (int i = 0; i < 600 && (bend(race) == 0 || flag(race, "offTrack") || player(race).speed < 163840); i++) {
            steer(d, race, 1);
        }
        d.hold(0);
        d.press(GameDriver.FIRE);
        assertTrue(flag(race, "drifting"));
    }

    /** Pause menu (soft key), Quit, yes: the results screen with no result, then on. */
    static void quit(GameDriver d, RacingScene race, int next) throws InterruptedException {
        d.press(GameDriver.SOFT_LEFT);
        assertTrue(flag(race, "pauseOpen"));
        d.press(GameDriver.UP);
        assertEquals(4, intOf(race, "menuCursor"));
        d.press(GameDriver.SOFT_LEFT);
        assertEquals(5, intOf(race, "uiState"));
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(25, 5000);
        assertNull(d.game().getWaypointArray());
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(next, 5000);
    }

    @Test
    public void a_quickRaceStartsWithTheChosenCarAndTrack_andThePauseMenuRestartsAndQuits() throws Exception {
        GameDriver d = GameDriver.start();
        RaceCanvas game = d.game();
        openFromMenu(d, 28, 5);
        d.press(GameDriver.RIGHT);
        assertEquals(1, game.getCurrentTrack());
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(6, 5000);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.SOFT_LEFT);
        RacingScene race = waitRace(d);

        // the intro card: track 1 (Farm Road, 16 pieces, 3 laps), car 1, 8 opponents and one
        // opponent model for each other car of car 1's type
        assertEquals(1, game.getTrackIndex());
        assertEquals("Farm Road", game.getString(game.getTrackNameId(game.getTrackIndex())));
        assertEquals(16, intOf(race, "segmentCount"));
        assertEquals(3, intOf(race, "maxLaps"));
        assertFalse(flag(race, "quickMode"));
        Waypoint player = player(race);
        assertSame(game.getBgModel(game.getTrackStyle(1)), ((javax.microedition.m3g.Group) get(race, "carGroup")).getChild(0));
        assertEquals(game.copyGearHighRatios(1)[5], player.getMaxSpeed());
        assertEquals(9, ((Waypoint[]) get(race, "racers")).length);
        assertEquals(game.countTrack(game.getTrackCode()) - 1, ((Object[]) get(race, "tailNodes")).length);
        assertEquals(3, ((Object[]) get(race, "tailNodes")).length);
        int worldChildren = ((World) get(race, "world")).getChildCount();
        // the race's sprite 3 plays looped and reversed, as the race asks
        AnimationPlayer[] slots = (AnimationPlayer[]) get(game.getUiGraphics(), "slots");
        int slot = 0;
        while (!slots[slot].isActive() || slots[slot].getIndex() != 3) {
            slot++;
        }
        assertTrue(flag(slots[slot], "loop") && flag(slots[slot], "reverse"));
        d.frame(); // the card paints

        leaveIntro(d, race);
        for (int i = 0; i < 100 && intOf(race, "countdown") > 1; i++) {
            d.tick(2, 100);
        }
        assertEquals(1, intOf(race, "countdown"));
        assertFalse(flag(race, "raceStarted"));
        assertEquals(0, player.speed);
        d.tick(25, 100);
        assertTrue(flag(race, "raceStarted"));

        // another screen takes the display, then the game comes back: the pause menu is open
        Display display = Display.getDisplay(game.app);
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        assertTrue(game.isPaused());
        display.setCurrent(game);
        Thread.sleep(300);
        assertFalse(game.isPaused());
        assertTrue(flag(race, "pauseOpen"));
        assertEquals(1, intOf(race, "uiState"));
        d.frame();

        // Options: markers off (saved with the settings, see the next test), back
        assertTrue(game.settingsFlag);
        d.press(GameDriver.DOWN, 2);
        d.press(GameDriver.SOFT_LEFT);
        assertEquals(4, intOf(race, "uiState"));
        d.press(GameDriver.DOWN, 2);
        d.press(GameDriver.SOFT_LEFT);
        assertFalse(game.settingsFlag);
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, intOf(race, "uiState"));

        // Restart, yes: a new countdown, and the soft key still opens the pause menu
        d.press(GameDriver.DOWN);
        d.press(GameDriver.SOFT_LEFT);
        assertEquals(6, intOf(race, "uiState"));
        d.press(GameDriver.SOFT_LEFT);
        assertFalse(flag(race, "pauseOpen"));
        assertEquals(4, intOf(race, "countdown"));
        assertEquals(-1, player(race).lap);

        quit(d, race, 4);

        // the next race's world holds the same nodes: the last race's opponents were taken out
        openFromMenu(d, 28, 5);
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(6, 5000);
        d.press(GameDriver.SOFT_LEFT);
        assertSame(race, waitRace(d));
        assertEquals(worldChildren, ((World) get(race, "world")).getChildCount());
        d.press(GameDriver.SOFT_LEFT); // the help page is shown once only
        assertEquals(0, intOf(race, "uiState"));
        quit(d, race, 4);
        d.exitGame();
    }

    @Test
    public void b_careerRaceStartsWithThePlayersCar_aDriftScores_andOneTooWideCrashes() throws Exception {
        GameDriver d = GameDriver.start();
        RaceCanvas game = d.game();
        assertFalse(game.settingsFlag); // markers, switched off in the last race
        openFromMenu(d, 30, 19);
        d.press(GameDriver.RIGHT); // car 1 of the dealer costs 15000 of the 20000
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(20, 5000);
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(11, 5000);
        assertEquals(1, game.getDifficulty());
        d.press(GameDriver.DOWN, 2); // garage item 111, the career
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(15, 5000);
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(16, 5000);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.SOFT_LEFT);
        RacingScene race = waitRace(d);

        // event class 0, race 1: track 1, with the bought car and its tuned gear table
        assertTrue(game.isRacing());
        assertEquals(1, game.getTrackIndex());
        assertEquals(1, game.getCurrentTrack());
        assertEquals(9, ((Waypoint[]) get(race, "racers")).length);
        assertSame(game.getPlayerTorque(), player(race).gearSpeeds);
        leaveIntro(d, race);

        // a drift held in the zone is banked when the bend ends
        driftInNextBend(d, race);
        for (int i = 0; i < 100 && flag(race, "drifting"); i++) {
            d.hold(intOf(race, "driftAngle") > 0 ? GameDriver.LEFT : GameDriver.RIGHT);
            d.tick(1, 100);
        }
        assertFalse(flag(race, "exploding"));
        assertTrue(intOf(race, "driftTotal") > 0);

        // a drift pushed out to the side crashes: crash clip, spin clip, stop, back on the road
        Waypoint player = player(race);
        for (int bends = 0; bends < 4 && !flag(race, "exploding"); bends++) {
            driftInNextBend(d, race);
            for (int i = 0; i < 100 && flag(race, "drifting"); i++) {
                d.hold(GameDriver.RIGHT);
                d.tick(1, 100);
            }
        }
        d.hold(0);
        assertTrue(flag(race, "exploding"));
        BoneAnimation anim = (BoneAnimation) get(race, "carAnim");
        int clip = anim.currentAnimation();
        assertTrue(clip == 9 || clip == 10);
        for (int i = 0; i < 50 && anim.currentAnimation() != 11; i++) {
            d.tick(1, 100);
        }
        assertEquals(11, anim.currentAnimation());
        for (int i = 0; i < 50 && !flag(race, "crashDone"); i++) {
            d.tick(1, 100);
        }
        assertEquals(0, player.speed);
        for (int i = 0; i < 20 && flag(race, "exploding"); i++) {
            d.tick(1, 100);
        }
        assertFalse(flag(race, "exploding"));
        assertTrue(Math.abs(player.lane) < 6554); // restarted in the middle lane

        quit(d, race, 11);
        d.press(GameDriver.SOFT_RIGHT);
        d.waitState(4, 5000);
        d.exitGame();
    }

    /** The intro camera's moves end on the pose they were given. */
    @Test
    public void d_aCameraMoveEndsOnTheRequestedPositionAndLookAtPoint() {
        CameraController camera = new CameraController();
        camera.setPose(0, 0, 0, 0, 0, 0);
        camera.setTimedPose(65536, 0, 0, 0, 65536, 0, 100L, 200L);
        camera.update(60L);
        camera.update(60L);
        int[] out = new int[3];
        camera.getPosition(out);
        assertArrayEquals(new int[] { 65536, 0, 0 }, out);
        camera.update(100L);
        camera.getLookAt(out);
        assertArrayEquals(new int[] { 0, 65536, 0 }, out);
    }

    @Test
    public void c_aRaceDrivenWithTheKeysReachesTheFinishWithLapAndTotalTimes() throws Exception {
        GameDriver d = GameDriver.start();
        RaceCanvas game = d.game();
        openFromMenu(d, 28, 5);
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(6, 5000);
        d.press(GameDriver.SOFT_LEFT);
        RacingScene race = waitRace(d);
        Waypoint player = player(race);
        int laps = intOf(race, "maxLaps");
        assertEquals(3, laps);
        leaveIntro(d, race);
        for (int i = 0; i < 100 && !flag(race, "raceStarted"); i++) {
            d.tick(1, 100);
        }

        boolean braked = false;
        boolean boosted = false;
        boolean finalLap = false;
        for (int i = 0; i < 2000 && d.screen() == race; i++) {
            steer(d, race, 5);
            if (d.screen() != race || flag(race, "finishing")) {
                continue;
            }
            // HUD: position, lap, gear
            assertArrayEquals(RaceCanvas.intToDigits(player.rank + 1), ((byte[][]) get(race, "placeTexts"))[0]);
            assertArrayEquals(RaceCanvas.intToDigits(Math.max(1, player.lap + 1)), ((byte[][]) get(race, "lapTexts"))[0]);
            assertArrayEquals(RaceCanvas.intToDigits(player.getGear() + 1), (byte[]) get(race, "gearText"));
            finalLap |= flag(race, "lapFlash") && player.lap + 1 == laps;
            if (i % 50 == 0) {
                d.frame(); // the 3D view and the HUD paint
            }
            if (!braked && player.lap == 0 && bend(race) == 0 && player.speed > 5 << 16) {
                int speed = player.speed;
                d.hold(GameDriver.DOWN);
                d.tick(3, 100);
                assertTrue(player.braking);
                assertTrue(player.speed < speed);
                braked = true;
            }
            if (!boosted && intOf(race, "boostMeter") >= 1638400 && !flag(race, "drifting")) {
                d.hold(0);
                d.press(GameDriver.UP);
                assertTrue(player.isBoosting());
                int meter = intOf(race, "boostMeter");
                d.tick(2, 100);
                assertTrue(intOf(race, "boostMeter") < meter);
                boosted = true;
            }
        }
        d.hold(0);
        d.waitState(25, 5000);
        assertTrue("braked", braked);
        assertTrue("boosted", boosted);
        assertTrue("final lap announced", finalLap);
        assertTrue(player.finished);
        assertEquals(laps, player.lap);
        int bestLap = (int) ((Long) get(race, "bestLap")).longValue();
        assertTrue(bestLap > 0 && player.totalTime > bestLap);
        // every racer's total time reaches the results, in finishing order
        int[] times = game.getWaypointArray();
        assertEquals(9, times.length);
        boolean found = false;
        for (int i = 0; i < times.length; i++) {
            assertTrue(times[i] > 0 && (i == 0 || times[i] >= times[i - 1]));
            found |= times[i] == player.totalTime;
        }
        assertTrue(found);
    }
}
