/*
 * Fetches text containing ANSI colour escape sequences from a URL and draws it as a grid of
 * coloured character cells on an off-screen image, which the user can pan by dragging and zoom
 * with the mouse wheel. setURL fills the doc buffer, and paintImage then builds bi through
 * paintMap. paintMap walks doc, hands each escape sequence to ANSIdecoder to update the shared
 * fcode, bcode and light fields, and draws each other character in the resulting colours. paint
 * draws bi shifted by the pan offset x, y, building it first if it is null.
 */
package elberex;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.JLabel;

class ColorMapLabel extends JLabel
{
    /**
     * Whole rendered map; null until paintImage runs, and paint rebuilds it whenever it is null.
     */
    private BufferedImage bi;
    /**
     * x, y is the pan offset applied in paint; x0, y0 is the press point measured relative to that
     * offset, used while dragging.
     */
    public int x = 0, y = 0, x0 = 0, y0 = 0;
    public Font font = new Font("細明體", Font.PLAIN, 14);
    public String[] symbol = new String[200];
    private Color foreground = Color.white;
    private Color background = Color.black;
    /**
     * Sixteen colours: indexes 0-7 are the normal shades and 8-15 the bright ones, and
     * setForeground adds 8 when light is set.
     */
    private Color[] color = new Color[16];
    public String errormessage = "";
    public boolean light = false;
    public boolean reverse = false;
    public boolean clear = false;
    /**
     * Current foreground and background indexes (0-7) set by ANSIdecoder and read by paintMap for
     * each drawn character.
     */
    public int fcode=7, bcode=0;
    char ESC = 27;
    char bracket = '[';
    /**
     * Holds up to 65536 characters of fetched text; a value of 65535 (read's -1 cast to char)
     * marks the end of the stream.
     */
    char[] doc = new char[256 * 256];

    public ColorMapLabel()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Applies an ANSI SGR sequence (ESC [ ... m) to the current colour state
    private void ANSIdecoder(char[] code)
    {
        // Starts at index 2 to skip the ESC and '[' characters. For example, "ESC[1;31m" sets
        // light at '1', then '3' consumes '1' to give fcode 1, so text is drawn in color[9].
        for (int j = 2; j < code.length; j ++)
        {
            switch (code[j])
            {
                case '0':
                    light = false;
                    fcode=7; bcode=0;
                    break;
                case '1':
                    light = true;
                    break;
                case '3':
                    // The colour digit is consumed here, so in "ESC[37m" the '7' sets fcode 7 and
                    // never reaches the '7' case below.
                    j ++;
                    switch(code[j])
                    {
                        case '0': fcode=0; break;
                        case '1': fcode=1; break;
                        case '2': fcode=2; break;
                        case '3': fcode=3; break;
                        case '4': fcode=4; break;
                        case '5': fcode=5; break;
                        case '6': fcode=6; break;
                        case '7': fcode=7; break;
                    }
                    break;
                case '4':
                    // A bare '4' parameter, followed by ';' or 'm', changes no colour.
                    if (code[j+1] == ';' || code[j+1] == 'm') break;
                    j ++;
                    switch (code[j])
                    {
                        case '0': bcode=0; break;
                        case '1': bcode=1; break;
                        case '2': bcode=2; break;
                        case '3': bcode=3; break;
                        case '4': bcode=4; break;
                        case '5': bcode=5; break;
                        case '6': bcode=6; break;
                        case '7': bcode=7; break;
                    }
                    break;
                case '5':
                    if (code[j+1]==';' || code[j+1]=='m') break;
                    break;
                case '7':
                    // A bare '7' gives black text on a light grey background.
                    if (code[j + 1] == ';' || code[j + 1] == 'm')
                    {
                        fcode = 0;
                        bcode = 7;
                    }
                    break;
                case 'm':
                    // An 'm' straight after '[' or ';' is an empty parameter and resets the
                    // colours, as in "ESC[m". Any other 'm' ends the sequence.
                    if (code[j - 1] != '[' && code[j - 1] != ';') return;
                    light = false;
                    fcode = 7; bcode = 0;
                    break;
            }

        }
    }

    /**
     * Maps 0-15 to one hex digit; any other value yields "0".
     */
    public String get16(int i)
    {
        switch(i)
        {
            case 10: return "A";
            case 11: return "B";
            case 12: return "C";
            case 13: return "D";
            case 14: return "E";
            case 15: return "F";
            case 0: case 1: case 2: case 3: case 4:
            case 5: case 6: case 7: case 8: case 9:
                return i+"";
            default: return "0";
        }
    }

    public String getHex(char c)
    {
        // For 'A' (65): 65/16 = 4 and 65%16 = 1, giving "41". For chars above 255 the high digit
        // comes out as "0".
        return get16(c / 16) + get16(c % 16);
    }

    private void jbInit() throws Exception
    {
        color[0] = Color.black;
        color[1] = Color.red.darker().darker();
        color[2] = Color.green.darker().darker();
        color[3] = Color.yellow.darker().darker();
        color[4] = Color.blue.darker().darker();
        color[5] = Color.magenta.darker().darker();
        color[6] = Color.cyan.darker().darker();
        // Index 7 is the default foreground, which matches the initial fcode.
        color[7] = Color.lightGray;
        color[8] = Color.darkGray;
        color[9] = Color.red;
        color[10] = Color.green;
        color[11] = Color.yellow;
        color[12] = Color.blue;
        color[13] = Color.magenta;
        color[14] = Color.cyan;
        color[15] = Color.white;

        this.addMouseListener(new ColorMapLabel_this_mouseAdapter(this));
        this.addMouseMotionListener(new ColorMapLabel_this_mouseMotionAdapter(this));
        this.setCursor(new Cursor(Cursor.HAND_CURSOR));
        this.addMouseWheelListener(new ColorMapLabel_this_mouseWheelAdapter(this));

        // Loads a default map during construction; a later setURL call overwrites doc.
        setURL("http://maps.example/~mapuser/citymap_formosa_0_ansi");
    }

    /**
     * Empty body, so a call to update draws nothing.
     */
    public void update(Graphics g)
    {
    }

    public void paint(Graphics g)
    {
        // Set after a drag or zoom, so the area is wiped before the image is drawn at its new
        // offset.
        if (clear)
        {
            clear = false;
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        g.translate(x, y);
        try
        {
            if (bi != null)
            {
                g.drawImage(bi, 0, 0, bi.getWidth(), bi.getHeight(), this);
            }
            else
            {
                // Builds the image on demand and schedules another repaint to draw it.
                paintImage();
                repaint();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void paintImage()
    {
        // A square of 101 font-size cells; at size 14 it is 1414 by 1414 pixels.
        bi = new BufferedImage(101 * font.getSize(), 101 * font.getSize(), BufferedImage.TYPE_3BYTE_BGR);
        Graphics g = bi.getGraphics();
        paintMap(g);
    }

    public void paintMap(Graphics g)
    {
        g.setFont(font);
        int x = 0, y = 0, w;
        light = false;
        fcode = 7; bcode = 0;

        for (int i = 0; i < doc.length; i ++)
        {
            if (doc[i] == ESC)
            {
                // Collects up to 15 characters after ESC, stopping at 'm'.
                char[] colorcode = new char[16];
                colorcode[0] = doc[i];
                for (int j = 1; j < colorcode.length; j ++)
                {
                    // Advances the outer index as well, so the characters of the sequence are
                    // never drawn.
                    colorcode[j] = doc[++i];
                    if (colorcode[j] == 'm') break;
                }
                ANSIdecoder(colorcode);
            }
            else if (doc[i] == '\n')
            {
                // Rows are font.getSize() pixels tall, and each line starts again at column 0.
                x = 0;
                y ++;
            }
            else
            {
                // end of the stream read in setURL
                if (doc[i] == 65535) break;
                // wide characters take a full cell, others half
                if (doc[i] > 256)
                    w = font.getSize(); 
                else
                    w = font.getSize() / 2;
                setForeground(fcode, light);
                setBackground(bcode);
                g.setColor(background);
                // The cell is drawn 3 pixels below the row top so it covers the glyph around its
                // baseline. At size 14, row 0 fills pixels 3 to 17, and the baseline is at 14.
                g.fillRect(x, y * font.getSize() + 3, w, font.getSize());
                g.setColor(foreground);
                g.drawString(doc[i] + "", x, (y + 1) * font.getSize());
                // At size 14, a wide character advances 14 pixels and any other character 7.
                x += w;
            }
        }
    }

    private void setBackground(int i)
    {
        background = color[i];
    }

    public void setFontSize(int size)
    {
        // Rebuilds the image immediately at the new size.
        font = new Font("細明體", Font.PLAIN, size);
        paintImage();
        repaint();
    }

    private void setForeground(int i, boolean light)
    {
        // With light set, fcode 1 selects color[9] rather than color[1].
        if (light)
            foreground = color[i+8];
        else
            foreground = color[i];
    }

    public void setURL(String url)
    {
        try
        {
            URL u = new URL(url);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(u.openStream())))
            {
                for (int i = 0; i < doc.length; i ++)
                {
                    // Reads one character at a time until the stream ends or the buffer is full.
                    doc[i] = (char)br.read();
                    // Returns before paintImage; the marker stays in doc, so paintMap stops there.
                    if (doc[i] == 65535) return;
                }
            }
            paintImage();
        }
        catch (Exception en)
        {
            en.printStackTrace();
        }
    }

    void this_mouseDragged(MouseEvent e)
    {
        // Subtracting the press anchor keeps the grabbed point under the cursor.
        x = e.getX() - x0;
        y = e.getY() - y0;
        repaint();
    }

    void this_mousePressed(MouseEvent e)
    {
        x0 = e.getX() - x;
        y0 = e.getY() - y;
    }

    void this_mouseReleased(MouseEvent e)
    {
        clear = true;
        repaint();
    }

    void this_mouseWheelMoved(MouseWheelEvent e)
    {
        int oldfontsize = font.getSize();
        // Each wheel notch changes the size by 2, and rotating towards the user enlarges it:
        // rotation -1 at size 14 gives 16.
        int newfontsize = oldfontsize - 2 * e.getWheelRotation();
        // Limits the size to the range 2 to 30.
        if (newfontsize < 2) newfontsize = 2;
        if (newfontsize > 30) newfontsize = 30;
        // Moves the offset by 50 pixels for each pixel of size change, which keeps the grid's
        // middle cell roughly in place. Going from 14 to 16 moves x and y by -100.
        x -= 50 * (newfontsize - oldfontsize);
        y -= 50 * (newfontsize - oldfontsize);
        clear = true;
        setFontSize(newfontsize);
    }
}
