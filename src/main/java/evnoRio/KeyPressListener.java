/*
 * Callback for key presses; it receives the key code and the target text field.
 */
package evnoRio;

import javax.swing.JTextField;

/**
 * KeyPressListener.
 *
 */
public interface KeyPressListener {
	abstract void keyPress(KeyPressEvent e, final int keycode, final JTextField control);
}
