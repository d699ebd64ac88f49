/*
 * Applet with one ColorMapLabel filling its area. init reads the url and fontSize parameters,
 * falling back to defaults. jbInit then lays out the label, loads that URL into it and applies the
 * font size, which rebuilds the map image.
 */
package elberex;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class MapApplet extends Applet
{
    private boolean isStandalone = false;
    BorderLayout borderLayout1 = new BorderLayout();
    ColorMapLabel mapLabel = new ColorMapLabel();
    String url;
    int fontSize;

    //Get a parameter value
    public String getParameter(String key, String def)
    {
        // When standalone, the value comes from system properties; otherwise it comes from the
        // applet parameter, with def used when the parameter is absent.
        return isStandalone ? System.getProperty(key, def) :
            (getParameter(key) != null ? getParameter(key) : def);
    }

    //Construct the applet
    public MapApplet()
    {
    }

    //Initialize the applet
    public void init()
    {
        try
        {
            url = getParameter("url", "http://maps.example/~mapuser/citymap_formosa_0_ansi");
            // A non-numeric fontSize throws here; the exception is caught and printed, and
            // fontSize takes the default 14.
            fontSize = Integer.parseInt(getParameter("fontSize", "14"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            fontSize = 14;
        }
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    //Component initialization
    private void jbInit() throws Exception
    {
        mapLabel.setRequestFocusEnabled(false);
        mapLabel.setVerifyInputWhenFocusTarget(false);
        this.setLayout(borderLayout1);
        this.setBackground(Color.black);
        this.add(mapLabel, BorderLayout.CENTER);
        // The text is loaded before the size is set, so the rebuild in setFontSize draws the new
        // text.
        mapLabel.setURL(url);
        mapLabel.setFontSize(fontSize);
    }
    //Get Applet information
    public String getAppletInfo()
    {
        return "Applet Information";
    }

    //Main method: the standalone start, reading url and fontSize from system properties
    public static void main(String[] args)
    {
        MapApplet applet = new MapApplet();
        applet.isStandalone = true;
        Frame frame = new Frame("MapApplet");
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                System.exit(0);
            }
        });
        frame.add(applet, BorderLayout.CENTER);
        applet.init();
        applet.start();
        frame.setSize(800, 600);
        frame.setVisible(true);
    }

    public void paint(Graphics g)
    {
        super.paint(g);
    }

    public void update(Graphics g)
    {
        // Calls paint directly, skipping the background clearing that the default update does.
        super.paint(g);
    }
}
