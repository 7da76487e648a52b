/*
 * Shows a fixed-size, undecorated, modal keypad whose buttons never edit text themselves; each
 * click is turned into an integer key code and broadcast to every registered
 * NumericKeyPressListener along with the text field last passed to setFocusedControl. Digits
 * arrive as character codes ('1' is 49), the lower-left button sends whatever code
 * enableSpecialKey last stored, and the backspace button sends KeyEvent.VK_BACK_SPACE, so
 * listeners must tell these apart and do the editing. Close only hides the dialog, so the same
 * instance and its listeners can be shown again.
 */
package evnoRio;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The Class NumericKeyPad implements a dialog to emulate a numeric key pad.
 */
public class NumericKeyPad extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Being a set, a listener added twice is called once per click, and the call order among
	 * listeners is not defined.
	 */
	private Set<NumericKeyPressListener> keyPressListeners;
	/**
	 * Key code the special button sends; it stays 0 until enableSpecialKey is first called.
	 */
	private int specialKey;
	/**
	 * May be null until setFocusedControl is called; it is passed to listeners as is.
	 */
	private JTextField focusedControl;
	/**
	 * Kept as a field, unlike the other buttons, so enableSpecialKey can change its label and
	 * enabled state after construction.
	 */
	private JButton buttonSpecialKey = new JButton("");

	/**
	 * Instantiates a new numeric key pad.
	 */
	public NumericKeyPad() {
		setModal(true);
		setResizable(false);
		setUndecorated(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		keyPressListeners = new HashSet<NumericKeyPressListener>();
	
		final int buttonFontSize = 24;

		// Absolute positioning: buttons form three 60-pixel columns at x 0, 60 and 120 and four
		// rows at y 7, 67, 127 and 187.
		getContentPane().setLayout(null);
		// The width of 180 is exactly three 60-pixel columns, and the height of 310 ends where the
		// Close button (y 250, height 60) ends.
		setSize(180, 310);

		JButton button1 = new JButton("1");
		button1.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button1.setBounds(0, 7, 60, 60);
		button1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The char widens to its code, so this listener sends 49, not 1.
				triggerKeyPressEvent('1');
			}
		});
		getContentPane().add(button1);

		JButton button2 = new JButton("2");
		button2.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button2.setBounds(60, 7, 60, 60);
		button2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				triggerKeyPressEvent('2');
			}
		});
		getContentPane().add(button2);

		JButton button3 = new JButton("3");
		button3.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button3.setBounds(120, 7, 60, 60);
		button3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				triggerKeyPressEvent('3');
			}
		});
		getContentPane().add(button3);

		JButton button4 = new JButton("4");
		button4.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button4.setBounds(0, 67, 60, 60);
		button4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				triggerKeyPressEvent('4');
			}
		});
		getContentPane().add(button4);

		JButton button5 = new JButton("5");
		button5.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button5.setBounds(60, 67, 60, 60);
		button5.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				triggerKeyPressEvent('5');
			}
		});
		getContentPane().add(button5);

		JButton button6 = new JButton("6");
		button6.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button6.setBounds(120, 67, 60, 60);
		button6.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				triggerKeyPressEvent('6');
			}
		});
		getContentPane().add(button6);

		JButton button7 = new JButton("7");
		button7.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button7.setBounds(0, 127, 60, 60);
		button7.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				triggerKeyPressEvent('7');
			}
		});
		getContentPane().add(button7);

		JButton button8 = new JButton("8");
		button8.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button8.setBounds(60, 127, 60, 60);
		button8.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				triggerKeyPressEvent('8');
			}
		});
		getContentPane().add(button8);

		JButton button9 = new JButton("9");
		button9.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button9.setBounds(120, 127, 60, 60);
		button9.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				triggerKeyPressEvent('9');
			}
		});
		getContentPane().add(button9);

		buttonSpecialKey.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonSpecialKey.setBounds(0, 187, 60, 60);
		buttonSpecialKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reads the field at click time, so a later enableSpecialKey call changes what is
				// sent without re-registering this listener.
				triggerKeyPressEvent(specialKey);
			}
		});
		getContentPane().add(buttonSpecialKey);

		JButton button0 = new JButton("0");
		button0.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button0.setBounds(60, 187, 60, 60);
		button0.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				triggerKeyPressEvent('0');
			}
		});
		getContentPane().add(button0);

		JButton buttonBackSpace = new JButton("");
		buttonBackSpace.setLayout(null);
		buttonBackSpace.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonBackSpace.setBounds(120, 187, 60, 60);
		// The button carries no text; its look comes from the icon label added below.
		buttonBackSpace.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// back space
				triggerKeyPressEvent(KeyEvent.VK_BACK_SPACE);
			}
		});
		getContentPane().add(buttonBackSpace);

		JLabel labelBackSpace = new JLabel();
		// The relative path resolves against the process working directory, not the class path.
		labelBackSpace.setIcon(new ImageIcon("./images/backspace_light.png"));
		// The label sits 10 pixels inside the button and is sized to the loaded icon.
		labelBackSpace.setBounds(10, 10, labelBackSpace.getIcon().getIconWidth(),
				labelBackSpace.getIcon().getIconHeight());
		buttonBackSpace.add(labelBackSpace);

		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hiding, rather than disposing, keeps the dialog reusable and returns control to
				// whoever made it visible.
				setVisible(false);
			}
		});
		btnClose.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		btnClose.setBounds(15, 250, 150, 60);
		getContentPane().add(btnClose);
	}

	/**
	 * Broadcast key press event.
	 *
	 * @param key
	 */
	private void triggerKeyPressEvent(int key) {
		// One event object is shared by all listeners for this click.
		NumericKeyPressEvent e = new NumericKeyPressEvent(this, key, focusedControl);

		for (NumericKeyPressListener listener : keyPressListeners) {
			listener.keyPress(e, key, focusedControl);
		}
	}

	/**
	 * Adds the key press listener.
	 *
	 * @param listener the listener
	 */
	public synchronized void addKeyPressListener(NumericKeyPressListener listener) {
		keyPressListeners.add(listener);
	}

	/**
	 * Removes the key press listener.
	 *
	 * @param listener the listener
	 */
	public synchronized void removeKeyPressListener(NumericKeyPressListener listener) {
		keyPressListeners.remove(listener);
	}

	/**
	 * Sets the focused control.
	 *
	 * @param control the new focused control
	 */
	public void setFocusedControl(JTextField control) {
		this.focusedControl = control;
	}

	/**
	 * Enables or disables the special key.
	 *
	 * @param value
	 */
	public void enableSpecialKey(boolean value, int specialKey) {
		// The code is stored even when disabling, so it is only blanked from the label.
		this.specialKey = specialKey;

		if (value) {
			// The code is shown as its character, so enableSpecialKey(true, '.') labels the button
			// "." and clicks send 46.
			buttonSpecialKey.setText(Character.toString((char)specialKey));
		} else {
			buttonSpecialKey.setText("");
		}
		buttonSpecialKey.setEnabled(value); 
	}
}
