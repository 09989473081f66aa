// Stand-in for the ad service library (package "unnamed"), which no registry serves: it shows no
// ad and reports ready once init has run.
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public class IndexTable {
    private String url;
    private boolean ready;

    public IndexTable(int type) {
    }

    /**
     * Keeps the ad URL; no ad is fetched or shown, and callback is never called.
     */
    public void init(Display display, Canvas back, int softLeft, int softRight, Object unused,
            Object callback, String url, boolean flag, int width, int height, int keyUp, int keyDown) {
        this.url = url;
        this.ready = true;
    }

    public boolean isReady() {
        return ready;
    }
}
