package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenTitleThenMainMenuWithItsItems() throws Exception {
        GameDriver driver = GameDriver.start();
        assertEquals(4, driver.state());
        short[] items = (short[]) GameDriver.get(driver.screen(), "mainMenuItems");
        assertArrayEquals(new short[] { 28, 30, 248, 125, 31, 34, 33 }, items);
        assertEquals("Quick race", driver.game().getString(items[0]));
    }
}
