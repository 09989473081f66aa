/*
 * Two tests run in name order and share saved state. a_ buys engine levels for the first car
 * through the career screens, checks the prices, the refusals and the sell price, then exits so
 * that the levels are saved. b_ starts the game again, reads the levels back and checks that a
 * career race uses the tuned top gear. The state numbers given to the CareerTest helpers name the
 * screen expected at each step.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 6: the tuning shop (states 12-14). Engine levels cost 3000, 6000, 9000 and 12000
 * (tunershop.bin, doubled on load) and multiply the car's top gear by 1.05 .. 1.20. The second
 * test starts the game again and finds what the first saved at exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TuningTest {
    /**
     * The rows are the engine levels still on offer: 4 at first, 3 after level 1, 0 once all four
     * are bought.
     */
    static int rows(GameDriver d) {
        return ((short[][]) GameDriver.get(d.screen(), "tunerRowIds"))[0].length;
    }

    @Test
    public void a_engineLevelsAreBoughtInOrderWhileTheMoneyCovers() throws Exception {
        GameDriver d = GameDriver.start();
        RaceCanvas game = d.game();
        CareerTest.openFromMenu(d, 30, 19);
        CareerTest.select(d, 20);
        CareerTest.select(d, 11);
        CareerTest.select(d, 12);
        CareerTest.select(d, 13);
        assertEquals(4, rows(d));
        // Row 2 is level 2. Buying it before level 1 is refused, so the state stays 13.
        d.press(GameDriver.DOWN);
        d.press(GameDriver.SOFT_LEFT);
        assertEquals("level 2 before level 1", 13, d.state());
        d.press(GameDriver.UP);
        CareerTest.select(d, 14);
        CareerTest.select(d, 13);
        // Level 1 costs 3000, so the money is 7000 afterwards. Level 2 at 6000 then leaves the
        // 1000 checked below.
        assertEquals(7000, game.getMoney());
        assertEquals(1, game.getTunerLevel(0, 0));
        assertEquals(3, rows(d));
        assertTrue(game.getLimit(0, 0, 1) > game.getLimit(0, 0, 0));
        CareerTest.select(d, 14);
        CareerTest.select(d, 13);
        assertEquals(1000, game.getMoney());
        // Level 3 costs 9000, more than the 1000 held, so the purchase is refused and money and
        // level stay as they were.
        d.press(GameDriver.SOFT_LEFT);
        d.press(GameDriver.FIRE);
        assertEquals("9000 is more than the 1000 held", 13, d.state());
        assertEquals(1000, game.getMoney());
        assertEquals(2, game.getTunerLevel(0, 0));
        CareerTest.setMoney(game, 100000);
        CareerTest.select(d, 14);
        CareerTest.select(d, 13);
        CareerTest.select(d, 14);
        CareerTest.select(d, 13);
        // With 100000, levels 3 and 4 cost 9000 + 12000, leaving 79000, and no rows remain.
        assertEquals(100000 - 9000 - 12000, game.getMoney());
        assertEquals(4, game.getTunerLevel(0, 0));
        assertEquals(0, rows(d));
        assertTrue(game.getString(154).startsWith(((String[]) GameDriver.get(game, "lines"))[0]));
        // The sell list prices the tuned car at half of its price and its engine level 4 price.
        CareerTest.back(d, 12);
        CareerTest.back(d, 11);
        d.press(GameDriver.DOWN);
        CareerTest.select(d, 17);
        d.press(GameDriver.DOWN);
        CareerTest.select(d, 21);
        CareerTest.select(d, 22);
        CareerTest.select(d, 18);
        CareerTest.back(d, 17);
        d.press(GameDriver.UP);
        CareerTest.select(d, 23);
        assertEquals(0, CareerTest.choice(d));
        // The sell price is (10000 + 12000) / 2 = 11000, compared as the digit bytes that
        // intToDigits gives.
        assertArrayEquals(RaceCanvas.intToDigits((10000 + 12000) / 2), ((byte[][]) GameDriver.get(d.screen(), "costText"))[1]);
        CareerTest.back(d, 17);
        CareerTest.back(d, 11);
        // Returning to the main menu before exitGame saves the bought levels for b_.
        CareerTest.back(d, 4);
        d.exitGame();
    }

    @Test
    public void b_levelsAreSavedAndScaleTheCarInACareerRace() throws Exception {
        GameDriver d = GameDriver.start();
        RaceCanvas game = d.game();
        // What a_ bought is read back: level 4 on the first row, and nothing on the row after it.
        assertEquals(4, game.getTunerLevel(0, 0));
        assertEquals(0, game.getTunerLevel(0, 1));
        CareerTest.openFromMenu(d, 29, 11);
        d.press(GameDriver.DOWN, 2);
        CareerTest.select(d, 15);
        CareerTest.select(d, 16);
        d.press(GameDriver.SOFT_LEFT);
        int[] top = game.copyGearHighRatios(0);
        // The player's sixth torque entry must be the sixth top-gear value times the tuner stat at
        // [0][3], multiplied with FixedMath.mul. The low gear ratios stay untuned.
        assertEquals(FixedMath.mul(top[5], game.getTunerStatsB()[0][3]), game.getPlayerTorque()[5]);
        assertArrayEquals(game.copyGearLowRatios(0), game.getPlayerGearRatios());
    }
}
