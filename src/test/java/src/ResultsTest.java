package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 9: what follows a career race driven with a user's keys: the results, the prize, the
 * records, the retry menu and the progress saved with the career. The race runs in game time
 * faster than real time (GameDriver.tick); after the player's finish the game runs the rest of
 * the field at once.
 */
public class ResultsTest {
    static void key(GameDriver d, int code) throws InterruptedException {
        d.press(code);
        Thread.sleep(300);
    }

    /**
     * New Career: buys the first car (the one the starting money covers), then with tune the
     * first level of each of its four parts; ends in the garage.
     */
    static void newCareer(GameDriver d, boolean tune) throws InterruptedException {
        Thread.sleep(300);
        key(d, GameDriver.DOWN);
        key(d, GameDriver.SOFT_LEFT); // the first choice shows the ads, the second goes ahead
        key(d, GameDriver.SOFT_LEFT);
        d.waitState(19, 5000);
        key(d, GameDriver.SOFT_LEFT);
        key(d, GameDriver.SOFT_LEFT);
        d.waitState(11, 5000);
        if (tune) {
            key(d, GameDriver.SOFT_LEFT);
            d.waitState(12, 5000);
            for (int part = 0; part < 4; part++) {
                key(d, GameDriver.SOFT_LEFT); // the part, its first level, yes
                key(d, GameDriver.SOFT_LEFT);
                key(d, GameDriver.SOFT_LEFT);
                key(d, GameDriver.SOFT_RIGHT);
                key(d, GameDriver.RIGHT);
            }
            key(d, GameDriver.SOFT_RIGHT);
            d.waitState(11, 5000);
        }
    }

    /** From the garage: Career, then the class and the race by their places in the lists. */
    static void chooseRace(GameDriver d, int eventClass, int race) throws InterruptedException {
        key(d, GameDriver.DOWN);
        key(d, GameDriver.DOWN);
        key(d, GameDriver.SOFT_LEFT);
        d.waitState(15, 5000);
        for (int i = 0; i < eventClass; i++) {
            key(d, GameDriver.DOWN);
        }
        key(d, GameDriver.SOFT_LEFT);
        d.waitState(16, 5000);
        for (int i = 0; i < race; i++) {
            key(d, GameDriver.DOWN);
        }
        key(d, GameDriver.SOFT_LEFT);
    }

    /**
     * Drives as a player watching the screen: past the intro cards, brakes for brakeFrames ticks
     * after the start, then steers back toward the middle of the track and boosts when the meter
     * allows. Returns at the results (state 25).
     */
    static void drive(GameDriver d, int brakeFrames) throws InterruptedException {
        for (int i = 0; i < 200 && !(d.screen() instanceof RacingScene && d.screen().progress >= 100); i++) {
            Thread.sleep(50);
        }
        RacingScene race = (RacingScene) d.screen();
        Thread.sleep(300);
        for (int i = 0; i < 5 && ((Integer) GameDriver.get(race, "uiState")).intValue() != 0; i++) {
            d.press(GameDriver.SOFT_LEFT); // the intro card, then the help page once per session
        }
        while (!((Boolean) GameDriver.get(race, "raceStarted")).booleanValue()) {
            d.tick(1, 40);
        }
        if (brakeFrames > 0) {
            d.hold(GameDriver.DOWN);
            d.tick(brakeFrames, 40);
        }
        Waypoint player = (Waypoint) GameDriver.get(race, "player");
        for (int i = 0; i < 10000 && d.screen() == race; i++) {
            d.hold(player.lane > 6000 ? GameDriver.LEFT : player.lane < -6000 ? GameDriver.RIGHT : 0);
            if (!player.isBoosting() && ((Integer) GameDriver.get(race, "boostMeter")).intValue() >= 1638400) {
                d.press(GameDriver.UP);
            }
            d.tick(1, 40);
        }
        d.hold(0);
        d.waitState(25, 10000);
    }

    @Test
    public void lostCareerRaceOffersRetryThenWonRetryPaysMarksDoneAndKeepsRecords() throws Exception {
        GameDriver d = GameDriver.start();
        RaceCanvas g = d.game();
        newCareer(d, true);
        int money = g.getMoney();
        chooseRace(d, 0, 1);
        drive(d, 600); // 24 s on the brake after the start
        // A loss: the results list the nine times in finishing order; no prize, the race not done.
        int[] times = g.getWaypointArray();
        assertEquals(9, times.length);
        for (int i = 1; i < times.length; i++) {
            assertTrue(times[i - 1] < times[i]);
        }
        int place = g.getTrackSelectionIndex();
        assertTrue("place " + place, place >= 3);
        assertEquals(0, g.getPlaceBonus());
        assertEquals(money + g.getDriftBonus(), g.getMoney());
        assertFalse(g.isSlotUnlocked((byte) 0, (byte) 1));
        // The first result on the track is its record, shown as new.
        assertEquals(times[place], g.getStatA(1));
        assertTrue(g.dirtyA && g.dirtyB && g.dirtyC);
        key(d, GameDriver.FIRE);
        d.waitState(26, 5000);
        key(d, GameDriver.FIRE);
        d.waitState(31, 5000);
        assertArrayEquals(new short[] { 20, 19 }, (short[]) GameDriver.get(d.screen(), "retryItems"));
        // Retry (yes) runs the same race again, as often as it takes to win it.
        int best;
        for (int attempt = 0;; attempt++) {
            money = g.getMoney();
            best = g.getStatA(1);
            key(d, GameDriver.DOWN);
            key(d, GameDriver.SOFT_LEFT);
            drive(d, 0);
            assertEquals(1, g.getTrackIndex());
            if (g.getTrackSelectionIndex() == 0 || attempt == 2) {
                break;
            }
            key(d, GameDriver.FIRE);
            d.waitState(26, 5000);
            key(d, GameDriver.FIRE);
            d.waitState(31, 5000);
        }
        // A win pays 60 % of the event's 6000 plus the drift money; the race is done.
        assertEquals(0, g.getTrackSelectionIndex());
        assertEquals(3600, g.getPlaceBonus());
        RacingScene race = (RacingScene) ((BaseScreen[]) GameDriver.get(g, "screens"))[1];
        int drift = ((Integer) GameDriver.get(race, "driftTotal")).intValue() * CareerScreen.statDivisor;
        assertEquals(drift, g.getDriftBonus());
        assertEquals(money + 3600 + drift, g.getMoney());
        assertTrue(g.isSlotUnlocked((byte) 0, (byte) 1));
        // The best time is kept, and marked new when this race beat it.
        int time = g.getWaypointArray()[0];
        assertEquals(Math.min(best, time), g.getStatA(1));
        assertEquals(time < best, g.dirtyA);
        int[] records = { g.getStatA(1), g.getStatB(1), g.getStatC(1) };
        key(d, GameDriver.FIRE);
        d.waitState(26, 5000);
        key(d, GameDriver.FIRE);
        // Won and the class not complete: back to the class's races.
        d.waitState(16, 5000);
        key(d, GameDriver.SOFT_RIGHT);
        d.waitState(15, 5000);
        key(d, GameDriver.SOFT_RIGHT);
        d.waitState(11, 5000);
        key(d, GameDriver.SOFT_RIGHT);
        d.waitState(4, 5000);
        money = g.getMoney();
        int races = g.getRaceCount();
        d.exitGame();

        d = GameDriver.start();
        g = d.game();
        assertEquals(money, g.getMoney());
        assertTrue(g.isSlotUnlocked((byte) 0, (byte) 1));
        assertArrayEquals(records, new int[] { g.getStatA(1), g.getStatB(1), g.getStatC(1) });
        assertEquals(races, g.getRaceCount());
        assertEquals(1, g.getWinCount()); // wins
    }
}
