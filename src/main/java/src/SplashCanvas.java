package src;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The start-up splash: the logo centred on white, then, once done is set, a plain white screen.
 * MonkeyApp drops logo and logoData when it hands the display to the game.
 */
final class SplashCanvas extends Canvas {
    static boolean done;
    Image logo;
    byte[] logoData;

    SplashCanvas() {
        setFullScreenMode(true);
        try {
            InputStream in = new ResourceArchive("").openStream(0);
            logoData = new byte[in.available()];
            in.read(logoData);
            logo = Image.createImage(logoData, 0, logoData.length);
        } catch (Exception e) {
            logo = null;
        }
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (!done && logo != null) {
            graphics.drawImage(logo, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
