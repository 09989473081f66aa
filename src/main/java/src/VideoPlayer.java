package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The intro screen startApp would show before the game on a first start. startApp marks the app
 * initialized first, so it is never built; it draws a black screen.
 */
final class VideoPlayer extends Canvas {
    VideoPlayer(MIDlet midlet, Displayable next, Canvas canvas, int softLeft, int softRight, int width, int height,
            String mimeType) {
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }
}
