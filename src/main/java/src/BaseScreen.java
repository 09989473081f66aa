package src;

import javax.microedition.lcdui.Graphics;

/**
 * A screen run by RaceCanvas: the menus (CareerScreen) and the race (RacingScene). setScreen
 * stores entryArg before it calls enter; the loop then passes keys and updates while isReady.
 */
abstract class BaseScreen {
    int progress;
    byte entryArg = -1;

    boolean isReady() {
        return true;
    }

    abstract void enter();

    abstract void update(int delta);

    abstract void paint(Graphics graphics);

    abstract void handleKey(int keys, int softAction);

    abstract void dispose();

    abstract void resume();
}
