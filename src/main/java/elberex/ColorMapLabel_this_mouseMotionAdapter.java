/*
 * Passes each mouse drag event to the label's this_mouseDragged, where the drag updates the pan
 * offset and triggers a repaint.
 */
package elberex;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class ColorMapLabel_this_mouseMotionAdapter extends MouseMotionAdapter
{
    ColorMapLabel adaptee;

    ColorMapLabel_this_mouseMotionAdapter(ColorMapLabel adaptee)
    {
        this.adaptee = adaptee;
    }
    public void mouseDragged(MouseEvent e)
    {
        adaptee.this_mouseDragged(e);
    }
}
