/*
 * Tests the two network paths of the main menu. Quick race first swaps app.adManager for a ready
 * ad service, whose url comes from /xjoys.txt, and stays in the menu; only the next press enters
 * the race, state 5. The promotion row, with an APPID given through a JAD file, makes
 * MicroEmulator report a platform request for the store URL and stops the game. MicroEmulator's
 * messages are collected by a listener and are the evidence for the request.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The ad gate and the store link of the promotion items (issue 11). */
public class StoreTest {
    @Test
    public void quickRaceFirstStartsTheAdServiceThenGoesAhead() throws Exception {
        GameDriver d = GameDriver.start();
        MonkeyApp app = d.game().app;
        // The first manager is kept so the test can prove it was replaced, not merely made ready.
        unnamed.IndexTable first = app.adManager;
        assertFalse(first.isReady());
        d.press(GameDriver.SOFT_LEFT); // Quick race
        // The sleep gives the ad service time to start. The state is still 4 afterwards, so no
        // race began.
        Thread.sleep(500);
        assertEquals(4, d.state());
        assertNotSame(first, app.adManager);
        assertTrue(app.adManager.isReady());
        assertEquals("http://localhost/ads", GameDriver.get(app.adManager, "url")); // line 3 of /xjoys.txt
        assertFalse(MonkeyApp.debugFlag);
        // The second press goes ahead into the race, state 5, because the ad service is ready by
        // now.
        d.press(GameDriver.SOFT_LEFT);
        d.waitState(5, 5000);
        d.press(GameDriver.SOFT_RIGHT);
        d.waitState(4, 5000);
        d.exitGame(); // the next test of this class starts its own game
    }

    @Test
    public void aPromotionItemRequestsTheStoreUrlAndEndsTheGame() throws Exception {
        final List<String> infos = Collections.synchronizedList(new ArrayList<String>());
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                infos.add(text);
            }
        });
        GameDriver d = startWithJad("APPID: 12345\n");
        // Two DOWN presses from row 0 reach row 2, whose id 248 is the promotion item.
        MenuTest.press(d, GameDriver.DOWN, 2);
        assertEquals(248, ((short[]) GameDriver.get(d.screen(), "mainMenuItems"))[2]);
        d.press(GameDriver.SOFT_LEFT);
        // Settings.storeType 0 picks the second prefix of /xjoys.txt; the JAD gives the APPID
        String request = "MIDlet requests that the device handle the following URL: http://localhost/store/b?appid=12345";
        // The loop polls up to 100 times at 50 ms, about 5 seconds. It stops early once the canvas
        // is no longer current and the request message has arrived.
        for (int i = 0; i < 100 && (d.current() instanceof RaceCanvas || !infos.contains(request)); i++) {
            Thread.sleep(50);
        }
        assertTrue(infos.toString(), infos.contains(request));
        // The game's running flag is cleared, and the display no longer shows the game canvas.
        assertFalse((Boolean) GameDriver.get(d.game(), "running"));
        assertFalse(d.current() instanceof RaceCanvas);
    }

    /** GameDriver.start with a JAD file of the given properties (MicroEmulator's --propertiesjad). */
    private static GameDriver startWithJad(String properties) throws Exception {
        // The file is overwritten on each run, with FileWriter's default charset, and its absolute
        // path is passed to the emulator.
        java.io.File jad = new java.io.File("target/store-test.jad");
        FileWriter out = new FileWriter(jad);
        out.write(properties);
        out.close();
        return GameDriver.start("--propertiesjad", jad.getAbsolutePath());
    }
}
