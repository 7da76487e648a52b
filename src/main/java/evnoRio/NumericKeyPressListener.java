package evnoRio;

import javax.swing.JTextField;

/**
 * The listener interface for receiving numericKeyPress events.
 * The class that is interested in processing a numericKeyPress
 * event implements this interface. When
 * the numericKeyPress event occurs, that object's appropriate
 * method is invoked.
 *
 * @see NumericKeyPressEvent
 */
public interface NumericKeyPressListener {
    
    /**
     * Key press.
     *
     * @param e the event details
     * @param control the control that has the focus
     */
    void keyPress(NumericKeyPressEvent e, int key, JTextField control);
}
