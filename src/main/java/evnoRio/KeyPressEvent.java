/*
 * Event object for key presses on an AlphaNumericKeyPad; it keeps only the key pad as its source.
 */
package evnoRio;

import javax.swing.JTextField;

/**
 * KeyPressEvent.
 *
 */
public class KeyPressEvent {
	
	private AlphaNumericKeyPad source;
	
	//--------------------------------------------------------------------------------------
	// PUBLIC INTERFACE
	//--------------------------------------------------------------------------------------
	public KeyPressEvent(final AlphaNumericKeyPad source, final int keycode, final JTextField control) {
		// keycode and control are not stored; listeners receive them as separate keyPress
		// arguments.
		this.source = source;
	}
	
	public AlphaNumericKeyPad getSource() {
		return this.source;
	}
}
