/*
 * Passes each mouse wheel event to the label's this_mouseWheelMoved, where the rotation changes
 * the font size and the image is rebuilt.
 */
package elberex;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

class ColorMapLabel_this_mouseWheelAdapter implements MouseWheelListener
{
    ColorMapLabel adaptee;

    ColorMapLabel_this_mouseWheelAdapter(ColorMapLabel adaptee)
    {
        this.adaptee = adaptee;
    }

    public void mouseWheelMoved(MouseWheelEvent e)
    {
        adaptee.this_mouseWheelMoved(e);
    }
}
