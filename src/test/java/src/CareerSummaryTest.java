package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 9: the last race of the career, driven with a user's keys to a place on the podium,
 * completes the last class and shows the career summary. Driving the eight races before it would
 * take several minutes more, so they are recorded the way a race's finish records a win
 * (onRaceResult, then setWaypoints, which pays the prize); the game is then saved and started
 * again, and its menus list the classes that opened.
 */
public class CareerSummaryTest {
    @Test
    public void theLastRaceOnThePodiumCompletesTheCareerAndShowsTheSummary() throws Exception {
        GameDriver d = GameDriver.start();
        RaceCanvas g = d.game();
        ResultsTest.newCareer(d, true);
        Waypoint winner = new Waypoint();
        winner.totalTime = 60 << 16;
        for (byte c = 0; c < 3; c++) {
            for (byte r = 0; r < 3; r++) {
                if (c < 2 || r != 1) {
                    g.setRaceMode(true, c, r);
                    g.onRaceResult(0);
                    g.setWaypoints(new Waypoint[] { winner });
                }
            }
        }
        assertEquals(2, g.getCompletedClasses());
        ResultsTest.key(d, GameDriver.SOFT_RIGHT);
        d.waitState(4, 5000);
        d.exitGame();

        d = GameDriver.start();
        g = d.game();
        Thread.sleep(300);
        ResultsTest.key(d, GameDriver.DOWN); // Garage, after the ads
        ResultsTest.key(d, GameDriver.SOFT_LEFT);
        ResultsTest.key(d, GameDriver.SOFT_LEFT);
        d.waitState(11, 5000);
        ResultsTest.chooseRace(d, 2, 1);
        ResultsTest.drive(d, 0);
        // a place on the podium completes the race, and with it the last class
        int place = g.getTrackSelectionIndex();
        assertTrue("place " + place, place <= 2);
        assertTrue(g.isRaceFinished());
        assertEquals(3, g.getCompletedClasses());
        ResultsTest.key(d, GameDriver.FIRE);
        d.waitState(26, 5000);
        ResultsTest.key(d, GameDriver.FIRE);
        d.waitState(29, 5000);
        ResultsTest.key(d, GameDriver.FIRE);
        d.waitState(30, 5000);
        // races, podiums, wins; earnings; the rating of the money earned
        byte[] nine = RaceCanvas.intToDigits(9);
        byte[] wins = RaceCanvas.intToDigits(place == 0 ? 9 : 8);
        assertArrayEquals(new byte[][] { nine, nine, wins }, (byte[][]) GameDriver.get(d.screen(), "summaryValues"));
        assertArrayEquals(RaceCanvas.intToDigits(g.getScore()), ((byte[][][]) GameDriver.get(d.screen(), "summaryMoney"))[0][1]);
        int tier = 0;
        for (int money : new int[] { 20000, 50000, 75000, 125000, 150000 }) {
            tier += g.getMoney() >= money ? 1 : 0;
        }
        assertTrue(tier > 0);
        assertEquals(TextTable.ratingLabels[tier], ((int[]) GameDriver.get(g, "channelKeys"))[1]);
        ResultsTest.key(d, GameDriver.FIRE);
        d.waitState(11, 5000);
    }
}
