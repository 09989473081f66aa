/*
 * Checks the start path: the splash finishes, then the main menu (state 4) holds seven item ids
 * whose first resolves through getString to "Quick race". Hiding the canvas behind a Form pauses
 * it, and showing it again resumes it so that it takes keys.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenTitleThenMainMenuWithItsItems() throws Exception {
        GameDriver driver = GameDriver.start();
        assertTrue(SplashCanvas.done);
        assertEquals(4, driver.state());
        short[] items = (short[]) GameDriver.get(driver.screen(), "mainMenuItems");
        // The order of these ids is the row order that the other tests count key presses against.
        assertArrayEquals(new short[] { 28, 30, 248, 125, 31, 34, 33 }, items);
        assertEquals("Quick race", driver.game().getString(items[0]));

        // Hidden, the canvas stops its loop; shown again, it resumes and takes keys.
        driver.display().setCurrent(new Form(""));
        // The 300 ms sleeps give the game time to react to the display change before isPaused is
        // read.
        Thread.sleep(300);
        assertTrue(driver.game().isPaused());
        driver.display().setCurrent(driver.game());
        Thread.sleep(300);
        assertFalse(driver.game().isPaused());
        driver.press(GameDriver.DOWN);
        assertEquals(1, ((Number) GameDriver.get(driver.screen(), "selection")).intValue());
    }
}
