/*
 * Drives the game with key presses through GameDriver and waits for each screen by its state
 * number. It reads and sets private fields by reflection to check money, owned cars, prices and
 * the chosen car. Test a starts a career and buys a car; test b needs what a saved at exit, then
 * buys, chooses and sells cars and starts a new career over the held one. Each test calls exitGame
 * so the next start loads the saved career.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 5: new career, the dealer, the garage's car menu, the career kept across restarts. The
 * tests run in name order in one JVM; the second starts the game again and finds what the first
 * saved at exit. Car prices (cars.bin, doubled on load): 10000, 15000, 20000,
 * 25000, ...; a career starts with 20000.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /** The main menu draws the promotion texts, so each of its frames takes about 450 ms. */
    static void menuPress(GameDriver d, int key) throws InterruptedException {
        d.press(key);
        Thread.sleep(450);
    }

    /** Moves to a main-menu item and selects it; while the ads are not ready a select only starts them. */
    static void openFromMenu(GameDriver d, int item, int state) throws InterruptedException {
        // Compares the item id under the current selection, not a fixed position, so this works
        // wherever the item sits in the menu list.
        while (((short[]) GameDriver.get(d.screen(), "mainMenuItems"))[((Number) GameDriver.get(d.screen(), "selection")).intValue()] != item) {
            menuPress(d, GameDriver.DOWN);
        }
        // While the ads are not ready, the first select only starts them and the game stays on the
        // main menu, state 4; the second select then opens the item.
        if (!d.game().app.adManager.isReady()) {
            menuPress(d, GameDriver.SOFT_LEFT);
            assertEquals(4, d.state());
        }
        menuPress(d, GameDriver.SOFT_LEFT);
        // A negative state skips the wait, for a select that opens a dialog on the menu instead of
        // a new screen.
        if (state >= 0) {
            d.waitState(state, 5000);
        }
    }

    static void select(GameDriver d, int state) throws InterruptedException {
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(state, 5000);
    }

    static void back(GameDriver d, int state) throws InterruptedException {
        d.press(GameDriver.SOFT_RIGHT);
        d.waitState(state, 5000);
    }

    static void setMoney(RaceCanvas game, int money) throws Exception {
        // money is a private field, so reflection sets it directly without any purchase or race.
        java.lang.reflect.Field field = RaceCanvas.class.getDeclaredField("money");
        field.setAccessible(true);
        field.setInt(game, money);
        Thread.sleep(300); // one update sets the soft keys for the new amount
    }

    static byte[] owned(RaceCanvas game) {
        byte[] cars = new byte[game.getEquippedCount()];
        for (byte i = 0; i < cars.length; i++) {
            cars[i] = game.getEquipped(i);
        }
        return cars;
    }

    static int choice(GameDriver d) {
        return ((Number) GameDriver.get(d.screen(), "currentChoice")).intValue();
    }

    static int selectKey(RaceCanvas game) {
        return ((Number) GameDriver.get(game, "rightKey")).intValue();
    }

    @Test
    public void a_newCareerBuysOnlyACarTheMoneyCovers() throws Exception {
        GameDriver d = GameDriver.start();
        RaceCanvas game = d.game();
        openFromMenu(d, 30, 19);
        assertEquals(20000, game.getMoney());
        assertEquals(0, game.getEquippedCount());
        // The cheapest car, at choice 0, costs 10000, which the starting 20000 covers.
        assertEquals(10000, game.getTrackOffset(choice(d)));
        assertArrayEquals(RaceCanvas.intToDigits(10000), ((byte[][]) GameDriver.get(d.screen(), "costText"))[1]);
        // Three moves right reach car 3 at 25000, more than the 20000 held, so the select soft key
        // is gone (0).
        d.press(GameDriver.RIGHT, 3);
        assertEquals(3, choice(d));
        assertArrayEquals(RaceCanvas.intToDigits(25000), ((byte[][]) GameDriver.get(d.screen(), "costText"))[1]);
        assertEquals("no select soft key on a car the money does not cover", 0, selectKey(game));
        d.press(GameDriver.SOFT_LEFT);
        d.press(GameDriver.FIRE);
        assertEquals(19, d.state());
        // Two moves left reach car 1 at 15000, which the money covers, and the select key comes
        // back as 6.
        d.press(GameDriver.LEFT, 2);
        assertEquals(6, selectKey(game));
        select(d, 20);
        select(d, 11);
        // 20000 - 15000 = 5000 left, and car 1 is the only owned car.
        assertEquals(5000, game.getMoney());
        assertArrayEquals(new byte[] { 1 }, owned(game));
        assertEquals(1, game.getDifficulty());
        assertTrue(game.isCarCheckedFlag());
        Thread.sleep(200);
        Object car = GameDriver.get(d.screen(), "carNode");
        // The car shown is the background model for car 1's style, placed under the screen's
        // overlay group.
        assertSame(game.getBgModel(game.getTrackStyle(1)), car);
        assertSame(GameDriver.get(d.screen(), "overlayGroup"), ((javax.microedition.m3g.Node) car).getParent());
        back(d, 4);
        d.exitGame();
    }

    @Test
    public void b_afterARestartTheGarageChoosesBuysAndSellsCars() throws Exception {
        GameDriver d = GameDriver.start();
        RaceCanvas game = d.game();
        assertEquals(29, ((short[]) GameDriver.get(d.screen(), "mainMenuItems"))[1]);
        assertEquals(5000, game.getMoney());
        assertArrayEquals(new byte[] { 1 }, owned(game));
        assertEquals(1, game.getDifficulty());
        openFromMenu(d, 29, 11);
        d.press(GameDriver.DOWN);
        select(d, 17);
        assertArrayEquals(new short[] { 128, 130 }, (short[]) GameDriver.get(d.screen(), "carMenuItems"));
        d.press(GameDriver.DOWN);
        select(d, 21);
        assertEquals(0, choice(d));
        d.press(GameDriver.SOFT_LEFT);
        d.press(GameDriver.FIRE);
        // Choice 0 costs 10000, more than the 5000 held, so the dealer stays open.
        assertEquals("10000 is more than the 5000 held", 21, d.state());
        d.press(GameDriver.RIGHT);
        assertEquals(2, choice(d));
        // With 25000, car 2 at 20000 is affordable and leaves 25000 - 20000 = 5000.
        setMoney(game, 25000);
        select(d, 22);
        select(d, 18);
        assertEquals(5000, game.getMoney());
        assertArrayEquals(new byte[] { 1, 2 }, owned(game));
        assertEquals(1, game.getDifficulty());
        d.press(GameDriver.RIGHT);
        assertEquals("the car under the cursor is shown", 2, game.getCurrentTrack());
        select(d, 17);
        // Selecting an owned car in the garage makes it the current one, which getDifficulty
        // reports.
        assertEquals(2, game.getDifficulty());
        d.press(GameDriver.UP);
        assertEquals(127, ((short[]) GameDriver.get(d.screen(), "carMenuItems"))[2]);
        select(d, 23);
        assertEquals(1, choice(d));
        // Car 1 sells for 7500, half its 15000 price, so the money goes from 5000 to 12500.
        assertArrayEquals(RaceCanvas.intToDigits(7500), ((byte[][]) GameDriver.get(d.screen(), "costText"))[1]);
        d.press(GameDriver.SOFT_LEFT);
        assertEquals(24, d.state());
        select(d, 17);
        assertEquals(12500, game.getMoney());
        assertArrayEquals(new byte[] { 2 }, owned(game));
        assertEquals(2, game.getDifficulty());
        back(d, 11);
        back(d, 4);
        // New Career with a career held asks first (message 122): no keeps it, yes opens the dealer.
        openFromMenu(d, 30, -1);
        assertTrue((Boolean) GameDriver.get(d.screen(), "confirmShown"));
        assertTrue(game.getString(122).startsWith(((String[]) GameDriver.get(game, "lines"))[0]));
        // The right soft key answers no, which keeps the career and its cars.
        menuPress(d, GameDriver.SOFT_RIGHT);
        assertFalse((Boolean) GameDriver.get(d.screen(), "confirmShown"));
        assertEquals(4, d.state());
        assertArrayEquals(new byte[] { 2 }, owned(game));
        // Answering yes on the second ask reaches the dealer with no cars and the car-checked flag
        // cleared.
        menuPress(d, GameDriver.SOFT_LEFT);
        menuPress(d, GameDriver.SOFT_LEFT);
        d.waitState(19, 5000);
        assertEquals(0, game.getEquippedCount());
        assertFalse(game.isCarCheckedFlag());
    }
}
