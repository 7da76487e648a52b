package evnoRio;

import javax.swing.JTextField;

/**
 * The Class NumericKeyPressEvent, instances of this class are passed to the
 * listeners.
 */
public class NumericKeyPressEvent {
	private NumericKeyPad source;

	/**
	 * Keeps only the source pad; listeners get the key and control as keyPress arguments.
	 */
	public NumericKeyPressEvent(NumericKeyPad source, int key, JTextField control) {
		this.source = source;
	}

	/**
	 * Gets the source.
	 *
	 * @return the source
	 */
	public NumericKeyPad getSource() {
		return source;
	}
}
