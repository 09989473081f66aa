package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu navigation, help, about and exit (issue 4), driven with a user's keys. */
public class MenuTest {
    private static int num(Object owner, String field) {
        return ((Number) GameDriver.get(owner, field)).intValue();
    }

    /** The main menu sleeps 400 ms a frame while it shows the promotion texts: one press per frame. */
    static void press(GameDriver d, int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            d.press(key);
            Thread.sleep(400);
        }
    }

    @Test
    public void menuMovesSelectsHelpAboutAndExits() throws Exception {
        GameDriver d = GameDriver.start();
        RaceCanvas game = d.game();
        // main menu: right soft key is back (7, "Exit"), left soft key selects (6, "Select")
        assertEquals(7, num(game, "leftKey"));
        assertEquals(6, num(game, "rightKey"));
        d.frame();
        press(d, GameDriver.DOWN, 1);
        assertEquals(1, num(d.screen(), "selection"));
        press(d, GameDriver.UP, 2);
        assertEquals(6, num(d.screen(), "selection")); // wraps to About

        // About (state 10): the about text of /xjoys.txt line 16, one page; back with the soft key
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(10, 5000);
        String[] lines = (String[]) GameDriver.get(game, "lines");
        assertEquals("Racing Game", lines[0]);
        assertEquals(3, num(game, "leftKey")); // "Back"
        d.frame();
        d.press(GameDriver.SOFT_RIGHT);
        d.waitState(4, 5000);

        // Help (state 9): the help text of /xjoys.txt line 17 over several pages, turned with left/right
        press(d, GameDriver.UP, 2);
        assertEquals(5, num(d.screen(), "selection"));
        d.press(GameDriver.FIRE);
        d.waitState(9, 5000);
        assertEquals("The car speeds up by itself.", lines[0]);
        int pages = num(game, "pageCount");
        assertTrue(pages > 1);
        d.press(GameDriver.LEFT);
        assertEquals(0, num(game, "pageIndex"));
        d.press(GameDriver.RIGHT);
        assertEquals(1, num(game, "pageIndex"));
        d.press(GameDriver.RIGHT, pages);
        assertEquals(pages - 1, num(game, "pageIndex"));
        d.press(GameDriver.LEFT);
        assertEquals(pages - 2, num(game, "pageIndex"));
        d.frame();
        d.press(GameDriver.SOFT_RIGHT);
        d.waitState(4, 5000);

        // Exit dialog (35): no returns to the menu, yes ends the MIDlet
        d.press(GameDriver.SOFT_RIGHT);
        d.waitState(35, 5000);
        assertEquals(10, num(game, "leftKey"));
        assertEquals(9, num(game, "rightKey"));
        d.frame();
        d.press(GameDriver.SOFT_RIGHT);
        d.waitState(4, 5000);
        d.exitGame();
        assertFalse(d.current() instanceof RaceCanvas);
        assertFalse((Boolean) GameDriver.get(game, "running"));
        // stopGame saved the settings at exit: the launch count (1) comes back and the title raises it
        assertEquals(2, GameDriver.start().game().getLaunchCount());
    }
}
