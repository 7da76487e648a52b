/*
 * Shows a fixed 400x220 modal dialog with two radio buttons in one group, TPOS preselected, plus
 * OK and Cancel, centred the same way as the other selection dialogs. The group keeps one button
 * selected once any is, so isTposDatabaseSelected returning false means FCC was chosen.
 * getModalResult tells whether OK was pressed.
 */
package evnoRio;

import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;

/**
 * Modal dialog that picks the one database that SQL updates are applied to.
 */
public class DatabaseSelection extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * False until OK is pressed; Cancel or the window's close button leave it false.
	 */
	private boolean modalResult = false;
	private final JRadioButton rdbtnTposDatabase = new JRadioButton("TPOS Database");
	private final JRadioButton rdbtnFccDatabase = new JRadioButton("FCC Database");

	/**
	 * Create the dialog.
	 */
	public DatabaseSelection(JFrame frame) 
	{
		super (frame);

		setModal(true);

		setResizable(false);

		setTitle("Select Database");

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		setModalityType( ModalityType.DOCUMENT_MODAL );


		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		// os.name is compared case-insensitively; on any other system the first device's bounds
		// replace the toolkit size.
		if (!System.getProperty("os.name").equalsIgnoreCase("Mac OS X")) {
			GraphicsDevice gs[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			screenWidth = gs[0].getDefaultConfiguration().getBounds().width;
			screenHeight = gs[0].getDefaultConfiguration().getBounds().height;
		}

		int width = 400;
		int height = 220;

		// Example: on a 1280x800 screen x = (1280 - 400) / 2 = 440 and y = (800 - 220) / 2 = 290.
		int x = (screenWidth - width) / 2;
		int y = (screenHeight - height) / 2;
		setBounds(x, y, width, height);

		getContentPane().setLayout(null);
		getContentPane().setFont(new Font("Arial", Font.PLAIN, 24));
		
		JButton buttonOK = new JButton("OK");
		buttonOK.setBounds(62, 110, 150, 60);
		buttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Set before dispose and hide, so the caller sees true once the modal wait ends.
				modalResult = true;
				dispose();
				setVisible(false);
			}
		});
		buttonOK.setFont(new Font("Arial", Font.PLAIN, 24));
		getContentPane().add(buttonOK);

		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modalResult = false;
				dispose();
				setVisible(false);
			}
		});
		btnCancel.setFont(new Font("Arial", Font.PLAIN, 24));
		btnCancel.setBounds(224, 110, 150, 60);
		getContentPane().add(btnCancel);
		
		// Because TPOS is preselected, pressing OK without clicking either button applies updates
		// to TPOS.
		rdbtnTposDatabase.setSelected(true);
		rdbtnTposDatabase.setFont(new Font("Arial", Font.PLAIN, 24));
		rdbtnTposDatabase.setBounds(26, 24, 300, 30);
		getContentPane().add(rdbtnTposDatabase);
		
		rdbtnFccDatabase.setFont(new Font("Arial", Font.PLAIN, 24));
		rdbtnFccDatabase.setBounds(26, 62, 300, 30);
		getContentPane().add(rdbtnFccDatabase);
		
		// Grouping makes the two buttons exclusive; the group needs no field because the buttons
		// themselves keep the selection.
		ButtonGroup buttonGroupDatabase = new ButtonGroup();
		buttonGroupDatabase.add(rdbtnTposDatabase);
		buttonGroupDatabase.add(rdbtnFccDatabase);
	}

	public boolean getModalResult()
	{
		return modalResult;
	}
	
	public boolean isTposDatabaseSelected()
	{
		return rdbtnTposDatabase.isSelected();
	}
}
