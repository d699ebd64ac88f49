/*
 * Passes each mouse press and release to the label's this_mousePressed and this_mouseReleased,
 * where the press anchors a drag and the release clears and repaints the panned map.
 */
package elberex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ColorMapLabel_this_mouseAdapter extends MouseAdapter
{
    ColorMapLabel adaptee;

    ColorMapLabel_this_mouseAdapter(ColorMapLabel adaptee)
    {
        this.adaptee = adaptee;
    }

    public void mousePressed(MouseEvent e)
    {
        adaptee.this_mousePressed(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        adaptee.this_mouseReleased(e);
    }
}
