/*
 * One test for each job of the map viewer, then the ANSI rules that the rendering rests on. Maps
 * are written to temporary files and loaded through file: URLs. Needs a display (xvfb-run).
 */
package elberex;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Map;

import org.junit.Test;

public class MapAppletTest
{
    /**
     * Expected background for code 44 in the render tests, found at the pixels of cells that
     * follow E[44m.
     */
    static final Color BLUE = Color.blue.darker().darker();

    static String mapUrl(String text) throws Exception
    {
        File f = File.createTempFile("map", ".ansi");
        f.deleteOnExit();
        Files.write(f.toPath(), text.replace("E[", "\u001b[").getBytes(StandardCharsets.UTF_8));
        return f.toURI().toString();
    }

    static MapApplet hosted(Map<String, String> params)
    {
        MapApplet applet = new MapApplet();
        // The stub hands each applet parameter from the map and gives null for any name the map
        // lacks, so hosted(Map.of()) exercises every default.
        applet.setStub(new AppletStub()
        {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        // No browser runs the applet here, so init is called directly to read the parameters and
        // load the map.
        applet.init();
        return applet;
    }

    static BufferedImage render(String text) throws Exception
    {
        ColorMapLabel label = new ColorMapLabel();
        label.setURL(mapUrl(text));
        // painted once before, as at start, so that what is checked is a repaint
        label.paintImage();
        // A fresh TYPE_INT_RGB image is black everywhere, so black at a pixel means nothing was
        // painted there.
        BufferedImage img = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
        label.paintMap(img.getGraphics());
        return img;
    }

    static Color at(BufferedImage img, int x, int y)
    {
        return new Color(img.getRGB(x, y));
    }

    // Whether a glyph of colour c is drawn in the half cell at x of row 0 (size 14)
    static boolean drawn(BufferedImage img, int x, Color c)
    {
        // Scans a 7 by 14 window: columns x to x+6 and rows 3 to 16. It stops at the first pixel
        // exactly equal to c.
        for (int i = x; i < x + 7; i ++)
            for (int j = 3; j < 17; j ++)
                if (at(img, i, j).equals(c)) return true;
        return false;
    }

    @Test
    public void standaloneStartReadsSystemPropertiesAndClosingEndsTheProgram() throws Exception
    {
        System.setProperty("url", mapUrl("hello"));
        System.setProperty("fontSize", "20");
        SecurityManager old = System.getSecurityManager();
        try
        {
            MapApplet.main(new String[0]);
            // main has just opened its frame, so it is the last one in the list, and the applet is
            // its first component.
            Frame frame = Frame.getFrames()[Frame.getFrames().length - 1];
            MapApplet applet = (MapApplet) frame.getComponent(0);
            assertTrue(frame.isVisible());
            assertEquals(20, applet.mapLabel.font.getSize());
            assertEquals("hello", new String(applet.mapLabel.doc, 0, 5));
            // Exit permission is refused here, so closing the window throws SecurityException
            // instead of ending the test JVM. This proves that the close handler asks to exit.
            System.setSecurityManager(new SecurityManager()
            {
                public void checkPermission(Permission p)
                {
                    if (p.getName().startsWith("exitVM")) throw new SecurityException("exit");
                }
            });
            assertThrows(SecurityException.class,
                () -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            // The frame is disposed by hand because the exit was blocked.
            frame.dispose();
        }
        finally
        {
            // Restores the security manager and clears the properties, so that later tests start
            // unaffected.
            System.setSecurityManager(old);
            System.clearProperty("url");
            System.clearProperty("fontSize");
        }
    }

    @Test
    public void hostedStartReadsAppletParametersOrDefaults() throws Exception
    {
        MapApplet applet = hosted(Map.of("url", mapUrl("hosted"), "fontSize", "18"));
        assertEquals(18, applet.mapLabel.font.getSize());
        assertEquals("hosted", new String(applet.mapLabel.doc, 0, 6));
        assertEquals(14, hosted(Map.of()).mapLabel.font.getSize());
        assertEquals("Applet Information", applet.getAppletInfo());
    }

    @Test
    public void rendersCellsInTheirColours() throws Exception
    {
        // At size 14 a half cell is 7 pixels wide, so the four characters start at x 0, 7, 14 and
        // 21. Bold with 31 gives plain red, 44 fills cell 7 to 13, and after 7 the cell at 14
        // shows light gray. After 0 the glyph at 21 is light gray on black.
        BufferedImage img = render("E[1;31m#E[44m E[7m E[0m#");
        assertTrue(drawn(img, 0, Color.red));
        assertEquals(BLUE, at(img, 8, 4));
        assertEquals(Color.lightGray, at(img, 15, 4));
        assertTrue(drawn(img, 21, Color.lightGray));
        assertEquals(Color.black, at(img, 22, 4));
    }

    @Test
    public void dragPansTheMap() throws Exception
    {
        ColorMapLabel label = hosted(Map.of("url", mapUrl("x"))).mapLabel;
        // The press at (10, 10) and the drag to (40, 25) move the map by (30, 15), which is what x
        // and y must hold after the release.
        label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false));
        label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_DRAGGED, 0, 0, 40, 25, 0, false));
        label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_RELEASED, 0, 0, 40, 25, 1, false));
        assertEquals(30, label.x);
        assertEquals(15, label.y);
        assertTrue(label.clear);
    }

    @Test
    public void wheelZoomsWithinTwoToThirty() throws Exception
    {
        ColorMapLabel label = hosted(Map.of("url", mapUrl("x"))).mapLabel;
        // Each pair is a wheel rotation and the font size expected after it: from 14, one step up
        // gives 16, minus 20 stops at 30, and 20 stops at 2.
        int[][] steps = {{-1, 16}, {-20, 30}, {20, 2}};
        for (int[] step : steps)
        {
            label.dispatchEvent(new MouseWheelEvent(label, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, step[0]));
            assertEquals(step[1], label.font.getSize());
            if (step[1] == 16) assertEquals(-100, label.y);
        }
        // Worked value: -100 - 700 + 1400 = 600.
        assertEquals(-100 - 50 * 14 + 50 * 28, label.x);
        assertTrue(label.clear);
    }

    @Test
    public void hexDigitsAsWritten()
    {
        ColorMapLabel label = new ColorMapLabel();
        // get16 gives one hex digit, and 16 wraps to "0". getHex gives two digits, and a character
        // above 255 gives "00".
        assertEquals("9", label.get16(9));
        assertEquals("A", label.get16(10));
        assertEquals("F", label.get16(15));
        assertEquals("0", label.get16(16));
        assertEquals("41", label.getHex('A'));
        assertEquals("0A", label.getHex('\n'));
        assertEquals("00", label.getHex('\u53f0'));
    }

    @Test
    public void ansiRules() throws Exception
    {
        // ESC[m resets like ESC[0m
        BufferedImage img = render("E[1;33;44mE[m#");
        // The glyph is light gray, not yellow, and the pixel beside it is black, not blue, so the
        // bare reset cleared both bold-yellow and the blue background.
        assertTrue(drawn(img, 0, Color.lightGray));
        assertEquals(Color.black, at(img, 1, 4));
        // a bare 4 or 5 changes no colour
        img = render("E[31;4;5m#");
        // 31 without bold is red darkened twice, and the 4 and 5 after it leave that colour and
        // the background as they were.
        assertTrue(drawn(img, 0, Color.red.darker().darker()));
        assertEquals(Color.black, at(img, 1, 4));
        // a wide character takes a full cell, another a half
        img = render("\u53f0aE[44m ");
        // The wide character fills pixels 0 to 13 and a fills 14 to 20, so the blue space begins
        // at 21.
        assertEquals(BLUE, at(img, 21, 4));
        assertNotEquals(BLUE, at(img, 20, 4));
        // a newline starts a new row at x 0
        img = render("ab\nE[44m ");
        // Row 1 begins at y 20, and the space after the newline is drawn at x 0, not after ab.
        assertEquals(BLUE, at(img, 0, 20));
        assertNotEquals(BLUE, at(img, 7, 20));
        // drawing stops at the end of the stream
        img = render("E[44m ");
        // Only one blue space is drawn, at x 0 to 6, so nothing blue follows at 7.
        assertNotEquals(BLUE, at(img, 7, 4));
        // each paint starts from the default colours
        assertEquals(Color.black, at(render("#E[44m"), 1, 4));
    }

    @Test
    public void badUrlPrintsATraceAndTheLabelGoesOn() throws Exception
    {
        ColorMapLabel label = new ColorMapLabel();
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out));
        try
        {
            // A string with no scheme gives MalformedURLException and a missing file gives
            // FileNotFoundException. Both stack traces go to the captured stderr, and neither is
            // thrown.
            label.setURL("no url");
            label.setURL("file:/no/such/map");
        }
        finally
        {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("MalformedURLException"));
        assertTrue(out.toString().contains("FileNotFoundException"));
        // The same label still loads a good map after both failures.
        label.setURL(mapUrl("ok"));
        assertEquals("ok", new String(label.doc, 0, 2));
    }
}
