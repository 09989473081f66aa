/*
 * Each test starts a fresh game with GameDriver, walks from the main menu (state 4) into Settings
 * by key presses, and checks the results through RaceCanvas getters or through fields read and
 * written by reflection. The first test relies on the toggles saved when the first game exits
 * being read back by a second GameDriver.start. Every test ends with exitGame so that the next one
 * can start its own game.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Settings (state 7): the toggles, their record store and Reset (issue 4). */
public class SettingsTest {
    /**
     * From row 0 of the seven main-menu items, three UP presses wrap through rows 6, 5 and 4, and
     * row 4 is Settings. The left soft key opens it, then the helper waits up to 5000 ms for state
     * 7.
     */
    private static void openSettings(GameDriver d) throws Exception {
        MenuTest.press(d, GameDriver.UP, 3); // Settings, third from the bottom
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(7, 5000);
    }

    @Test
    public void togglesAreSavedAndRestoredAtTheNextStart() throws Exception {
        GameDriver d = GameDriver.start();
        RaceCanvas game = d.game();
        // Both toggles are expected on at this start, so the restart below can show that they were
        // saved off.
        assertTrue(game.isVibrationEnabled());
        assertTrue(game.settingsFlag);
        openSettings(d);
        d.press(GameDriver.FIRE); // Sound
        assertFalse(game.isSoundEnabled());
        // RIGHT changes the Vibration row just as FIRE changes the Sound row.
        d.press(GameDriver.DOWN);
        d.press(GameDriver.RIGHT); // Vibration
        assertFalse(game.isVibrationEnabled());
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE); // Markers
        assertFalse(game.settingsFlag);
        // Index 2 of the screen's settingStates is the Markers row, the third row down.
        short[] states = (short[]) GameDriver.get(d.screen(), "settingStates");
        assertEquals(70, states[2]); // "Off"
        d.frame();
        d.press(GameDriver.SOFT_RIGHT);
        d.waitState(4, 5000);
        d.exitGame();

        // The new game reads the saved toggles back. Only vibration and markers are checked here,
        // not sound.
        d = GameDriver.start();
        game = d.game();
        assertFalse(game.isVibrationEnabled());
        assertFalse(game.settingsFlag);
        d.exitGame(); // the next test of this class starts its own game
    }

    @Test
    public void resetAsksFirstThenClearsTheCareer() throws Exception {
        GameDriver d = GameDriver.start();
        RaceCanvas game = d.game();
        set(game, "money", 5); // a career under way
        set(game, "carChecked", true);
        openSettings(d);
        // From row 0, one UP wraps to the last row, index 3. The check after "no" expects that row
        // to be selected again.
        d.press(GameDriver.UP); // Reset data, the last row
        d.press(GameDriver.FIRE);
        // FIRE on Reset opens the confirmation, state 36, and changes nothing by itself.
        d.waitState(36, 5000);
        d.frame();
        d.press(GameDriver.SOFT_RIGHT); // no
        d.waitState(7, 5000);
        assertEquals(3, ((Number) GameDriver.get(d.screen(), "selection")).intValue());
        // "No" leaves the career alone, so the 5 set above is still there.
        assertEquals(5, game.getMoney());
        d.press(GameDriver.FIRE);
        d.waitState(36, 5000);
        d.press(GameDriver.SOFT_LEFT); // yes
        // "Yes" leads to the main menu, not back to Settings, after resetting money to 20000 and
        // clearing carChecked.
        d.waitState(4, 5000);
        assertEquals(20000, game.getMoney());
        assertFalse(game.isCarCheckedFlag());
        d.exitGame();
    }

    /**
     * getDeclaredField looks only at the runtime class, so the field must be declared on that
     * class itself. A wrong name throws NoSuchFieldException.
     */
    private static void set(Object owner, String name, Object value) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
