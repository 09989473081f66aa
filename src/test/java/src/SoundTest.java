/*
 * Proves first that the game keeps answering keys while every player slot is empty. It then swaps
 * logging proxy Players into SoundManager's slots and checks which slot starts and stops as keys
 * are pressed and the Settings toggles change. Each logged entry is a method name plus a slot
 * index, so "start 10" counts starts of slot 10. The counts add up from the start of the test, so
 * every expected number includes the calls made by earlier steps. Last, a proxied MicroEmulator
 * Device logs the vibrate durations while Vibration is switched off and on.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Sound and vibration (issue 10). MicroEmulator gives no AMR player, so the test puts recording
 * players into SoundManager's slots and a recording device behind Display.vibrate.
 */
public class SoundTest {
    /** What the recording players and device were asked, e.g. "start 10", "stop 8", "vibrate 400". */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Every call is logged with this slot's index. start also reports endOfMedia to SoundManager
     * at once, as a short sound's player would. int and long results come back as zero because a
     * proxy that returns null for a primitive return type throws NullPointerException.
     */
    private Player recorder(final SoundManager sound, final int index) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
                new InvocationHandler() {
                    public Object invoke(Object player, Method method, Object[] args) {
                        calls.add(method.getName() + " " + index);
                        if (method.getName().equals("start")) {
                            sound.playerUpdate((Player) player, "endOfMedia", null); // a short sound
                        }
                        Class<?> type = method.getReturnType();
                        return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                    }
                });
    }

    /**
     * The list is read under its own lock because Collections.frequency iterates it, while sounds
     * can be logged from other threads such as the delayed replay.
     */
    private int count(String call) {
        synchronized (calls) {
            return Collections.frequency(calls, call);
        }
    }

    @Test
    public void failedPlayersLeaveTheGameRunningAndTheSettingsGateSoundAndVibration() throws Exception {
        GameDriver d = GameDriver.start();
        RaceCanvas game = d.game();
        SoundManager sound = game.getSoundPlayer();
        Player[] players = (Player[]) GameDriver.get(sound, "players");
        for (int i = 0; i < players.length; i++) {
            assertNull("MicroEmulator has no AMR player", players[i]);
        }
        // With the slots still empty, the move to row 1 proves that the failing sound does not
        // block input.
        MenuTest.press(d, GameDriver.DOWN, 1); // the menu still answers, its sound fails quietly
        assertEquals(1, ((Number) GameDriver.get(d.screen(), "selection")).intValue());

        for (int i = 0; i < players.length; i++) {
            players[i] = recorder(sound, i);
        }
        MenuTest.press(d, GameDriver.DOWN, 1);
        // Slot 10 is the up/down sound, started once for this single move.
        assertEquals(1, count("start 10")); // up/down
        d.display().keyPressed(-11); // DelayedLoadThread replays the last sound after 500 ms
        d.display().keyReleased(-11);
        // 800 ms leaves 300 ms beyond the 500 ms delay, so the replay is already counted.
        Thread.sleep(800);
        assertEquals(2, count("start 10"));

        // Together with the two earlier DOWN presses this reaches row 4, the Settings row.
        MenuTest.press(d, GameDriver.DOWN, 2); // Settings
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(7, 5000);
        assertEquals(1, count("start 8")); // select
        // Switching sound off plays slot 9 once before the players are stopped. The select sound,
        // slot 8, stays at its single start.
        d.press(GameDriver.FIRE); // Sound off: the toggle sound, then every player stops
        assertFalse(game.isSoundEnabled());
        assertFalse((Boolean) GameDriver.get(sound, "enabled"));
        assertEquals(1, count("start 9"));
        assertTrue(count("stop 9") > 0);
        assertEquals(1, count("start 8"));
        // A snapshot of the up/down starts: while sound is off, neither the moves nor the delayed
        // replay may add any.
        int moves = count("start 10");
        d.press(GameDriver.DOWN);
        d.press(GameDriver.UP);
        d.display().keyPressed(-11);
        d.display().keyReleased(-11);
        Thread.sleep(800);
        assertEquals(moves, count("start 10"));

        // Switching back on plays the select sound, so slot 8 reaches two starts.
        d.press(GameDriver.FIRE); // Sound on again: the select sound plays
        assertTrue((Boolean) GameDriver.get(sound, "enabled"));
        assertEquals(2, count("start 8"));

        // Vibration: a recording device behind Display.vibrate
        final Device device = DeviceFactory.getDevice();
        // Every Device call is forwarded to the saved device, and vibrate is logged first. The
        // finally block puts the saved device back even when an assertion fails.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] { Device.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            calls.add("vibrate " + args[0]);
                        }
                        return method.invoke(device, args);
                    }
                }));
        try {
            d.press(GameDriver.DOWN);
            // Switching Vibration off must not vibrate. Switching it on again vibrates once for
            // 400 ms.
            d.press(GameDriver.FIRE); // Vibration off: no vibration
            assertFalse(game.isVibrationEnabled());
            assertEquals(0, count("vibrate 400"));
            d.press(GameDriver.FIRE); // on: it vibrates 400 ms
            assertTrue(game.isVibrationEnabled());
            assertEquals(1, count("vibrate 400"));
        } finally {
            DeviceFactory.setDevice(device);
        }
        d.press(GameDriver.SOFT_RIGHT);
        d.waitState(4, 5000);
        // Slot 7 is the back sound, played once on the way to the main menu.
        assertEquals(1, count("start 7")); // back
    }
}
