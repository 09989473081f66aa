/*
 * MIDlet entry point that wires the game canvas singleton, a splash screen and an ad manager to
 * the platform lifecycle. The constructor builds these and reads settings line by line from a
 * bundled text resource into static fields. startApp shows the splash once, then makes the game
 * canvas current in full screen, starting its thread on first entry and resuming it when paused.
 * pauseApp and destroyApp pass hide and stop on to the canvas. openStore and restartAds use the
 * addresses read from the settings.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MonkeyApp extends MIDlet
{
    private RaceCanvas gameCanvas;
    private Display display;
    private boolean initialized = false;
    public Image splashImage;
    unnamed.IndexTable adManager;
    private MonkeyApp app = null;
    /**
     * These are the store URL prefixes from the last two config lines; openStore appends APPID to
     * one of them.
     */
    private static String urlPrefixB;
    private static String urlPrefixA;
    private SplashCanvas splashCanvas;
    private static String activationStr = null;
    /**
     * The ad server address, from the third config line, is handed to the ad manager by
     * restartAds.
     */
    private static String adUrl = null;
    /**
     * Holds four config lines kept whole, key prefixes included.
     */
    private static String[] configLines = new String[4];
    public static boolean debugFlag = false;
    public static String aboutText;
    public static String helpText;
    private VideoPlayer videoPlayer;

    public static boolean splashDone = false;

    public MonkeyApp()
    {
        this.initialized = false;
        this.display = Display.getDisplay(this);
        // create builds the canvas with this app before getInstance is called. loadConfig runs
        // last, so the static config fields are filled only once construction ends.
        RaceCanvas.create(this);
        this.gameCanvas = RaceCanvas.getInstance();
        this.adManager = new unnamed.IndexTable(1);

        // openStore reads the APPID property through this reference.
        app = this;
        splashCanvas = new SplashCanvas();
        loadConfig();

    }

    public final void openStore()
    {
        try
        {
        	// Settings.storeType 1 picks urlPrefixA and any other value picks urlPrefixB; the
        	// prefix is joined to the APPID application property and passed to platformRequest.
        	if(Settings.storeType == 1){
        		System.out.println("1111111");
        		this.platformRequest(urlPrefixA + app.getAppProperty("APPID"));
        	}else{
        		System.out.println("222222");
        		this.platformRequest(urlPrefixB + app.getAppProperty("APPID"));        		
        	}
        	return;
        }
        catch (Exception ex)
        {
            // Failures from platformRequest are printed and swallowed.
            ex.printStackTrace();

            return;
        }
    }

    /*splash part*/
    private boolean splashShown = false;
    
    public final void startApp()
    {
    	// On the first call only, the splash is shown and this thread sleeps 2 s, then
    	// SplashCanvas.done is set and repainted. After 2 s more, the logo image and data
    	// references are dropped and gc is requested, so startApp does not return for about 4 s.
    	if (!splashShown)
        {
            this.display.setCurrent(splashCanvas);
            try
        	{
            	Thread.sleep(2000);
            	SplashCanvas.done = true;
                splashCanvas.serviceRepaints();
                splashCanvas.repaint();
        		Thread.sleep(2000);
        		splashCanvas.logo = null;
        		splashCanvas.logoData = null;
        		System.gc();
        	}
        	catch (InterruptedException ex)
        	{
        		ex.printStackTrace();
        	}

            this.splashShown = true;
        }
    	
    	
        this.gameCanvas = RaceCanvas.getInstance();
        this.gameCanvas.setFullScreenMode(true);
        this.display.setCurrent(this.gameCanvas);
        this.gameCanvas.setFullScreenMode(true);
        // On first entry the canvas is paused before its thread starts, and the isPaused check
        // that follows may then resume it at once through onResumeFromHide.
        if (!this.initialized)
        {
            gameCanvas.pauseGame();

            this.initialized = true;
            this.gameCanvas.startThread();
        }
        if (gameCanvas.isPaused())
        {
            gameCanvas.onResumeFromHide();
        }

        if (!this.initialized)
        {
            if(videoPlayer == null)
        		videoPlayer = new VideoPlayer(this, gameCanvas, gameCanvas, -6, -7, gameCanvas.getWidth(), 320, "audio/amr");
            this.display.setCurrent(videoPlayer);
            this.initialized = true;
            return;
        }
        if (gameCanvas.isPaused())
        {
            gameCanvas.onResumeFromHide();
        }
        this.gameCanvas.setFullScreenMode(true);
    }

    // Reads the "key:value" lines of /xjoys.txt in their fixed order
    private void loadConfig()
    {
        try
        {
            // If the resource is missing, every readLine call fails inside and returns "x", so
            // each field read here ends up as "x". It is read through this class, which sees the
            // game's resources on every class loader.
            InputStream is = getClass().getResourceAsStream("/xjoys.txt");

            // The first line is skipped, the second read and dropped, the third gives adUrl, the
            // fourth is dropped and the fifth gives activationStr; the sixth and seventh are read
            // and their values not kept.
            readLine(is);
            afterColon(readLine(is));

            adUrl = afterColon(readLine(is));
            afterColon(readLine(is));
            activationStr = afterColon(readLine(is));
            System.out.println(activationStr+"        Activation_Str");
            afterColon(readLine(is));
            afterColon(readLine(is)).equals("true");
            // The next four lines are kept whole.
            for (int i = 0; i < configLines.length; i++)
            {
                configLines[i] = readLine(is);
                System.out.println(configLines[i]+"=========");
            }
            // Four more lines are skipped before the about and help text.
            readLine(is);
            readLine(is);
            readLine(is);
            readLine(is);
            // aboutText and helpText keep the whole line; no key prefix is stripped.
            aboutText = readLine(is);
            helpText =  readLine(is);
          
            // The last two values are the store prefixes openStore chooses between.
            urlPrefixA =  afterColon(readLine(is));
            urlPrefixB = afterColon(readLine(is));
            is.close();
            System.out.println(adUrl+"         url2");
            System.out.println(urlPrefixA);
            System.out.println(urlPrefixB);

        }
        catch (Exception e)
        {
            // Any exception ends reading here, such as afterColon given the null that readLine
            // returns past the end; fields not yet reached keep their earlier values.
            e.printStackTrace();
        }
    }

    private static String afterColon(String str)
    {
        // With no colon, indexOf gives -1 and substring(0) returns the whole line; "a:b:c" gives
        // "b:c"; a null line throws.
        String afterColon = str.substring(str.indexOf(":") + 1);
        return afterColon;
    }

    private static String readLine( InputStream is)
    {
        try
        {
            ByteArrayOutputStream boStr = new ByteArrayOutputStream();
            int data;

            // Reads byte by byte up to LF or the end of the stream, dropping CR, so CRLF and LF
            // endings give the same line.
            while ((data = is.read()) != -1 && data != 0x0A)
            {
                if (data != 0x0D)
                {
                    boStr.write((char)data);
                }
            }
            boStr.close();
            byte[] line = boStr.toByteArray();

            // A non-empty line is decoded as modified UTF-8, an empty line before the end gives
            // "", and nothing read at the end gives null, which tells a blank line apart from the
            // end of the file.
            if (line.length > 0)
            {
                return decodeUtf(line);
            }
            else if (data != -1)
            {
                return "";
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            // Any exception here yields "x" rather than null.
            return "x";
        }


    }


    // Prepends a two-byte length header so the bytes can be decoded with readUTF
    private static String decodeUtf(byte[] utf)
    {
        if (utf == null)
        {
            return null;
        }

        try
        {
            int len = utf.length;
            byte hdre[] = new byte[len + 2];
            // Writes the big-endian length header that readUTF expects: a 5-byte line gets 0x00
            // 0x05.
            hdre[0] = (byte)(len >>> 8);
            hdre[1] = (byte)len;
            System.arraycopy(utf, 0, hdre, 2, len);

            ByteArrayInputStream bis = new ByteArrayInputStream(hdre);
            DataInputStream dis = new DataInputStream(bis);
            String str = dis.readUTF();
            return str;
        }
        catch (Exception e)
        {
            // Malformed modified UTF-8 makes readUTF throw, and the line becomes null.
            return null;
        }
    }


    public final void restartAds()
    {
        // Replaces the manager made in the constructor with a fresh one, set up with the display,
        // the game canvas, adUrl and the canvas size.
        this.adManager = null;
        this.adManager = new unnamed.IndexTable(1);
        this.adManager.init(this.display, this.gameCanvas, -6, -7, null, new AdCallback(this), adUrl, false, this.gameCanvas.getWidth(), this.gameCanvas.getHeight(), -1, -2);
    }

    public final void pauseApp()
    {
        // Passes the system pause to the canvas; startApp later resumes it through
        // onResumeFromHide when isPaused reports true.
        if (this.gameCanvas != null)
        {
            this.gameCanvas.onHide();
        }
    }

    public final void destroyApp(boolean bool)
    {
        // Stops the game before notifyDestroyed reports that the MIDlet has ended; without a
        // canvas, notifyDestroyed still runs.
        if (this.gameCanvas != null)
        {
        	System.out.println("a");
            this.gameCanvas.stopGame();
            System.out.println("b");
        } 
        this.notifyDestroyed();
    }
}
