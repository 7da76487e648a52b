/*
 * Shows a fixed 400x220 modal dialog with two independent check boxes and OK and Cancel buttons.
 * Outside Mac OS X it is centred on the first screen device, and on Mac OS X on the toolkit screen
 * size. The result is read after the dialog closes: getModalResult tells whether OK was pressed,
 * and the two selection getters read the check boxes, which keep their state after dispose.
 */
package evnoRio;

import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingConstants;

/**
 * Modal dialog that picks the databases to back up.
 */
public class DatabaseBackupSelection extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays false unless OK is pressed; closing the window leaves it false, as Cancel does.
	 */
	private boolean modalResult = false;
	private JCheckBox chckbxFccDatabase = new JCheckBox("FCC Database");
	private JCheckBox chckbxTposDatabase = new JCheckBox("TPOS Database");

	/**
	 * Create the dialog.
	 */
	public DatabaseBackupSelection(JFrame frame) 
	{
		super (frame);

		setModal(true);

		setResizable(false);

		setTitle("Select Database(s) To Backup");

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// Document modality replaces the plain modal flag set above, blocking the other windows
		// under the same top-level owner.
		setModalityType( ModalityType.DOCUMENT_MODAL );


		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		if (!System.getProperty("os.name").equalsIgnoreCase("Mac OS X")) {
			// Only element 0 is read, so on several monitors the dialog centres on the first
			// device's bounds.
			GraphicsDevice gs[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			screenWidth = gs[0].getDefaultConfiguration().getBounds().width;
			screenHeight = gs[0].getDefaultConfiguration().getBounds().height;
		}

		int width = 400;
		int height = 220;

		// On a 1920x1080 screen x = (1920 - 400) / 2 = 760 and y = (1080 - 220) / 2 = 430; a
		// screen smaller than the dialog gives negative values.
		int x = (screenWidth - width) / 2;
		int y = (screenHeight - height) / 2;
		setBounds(x, y, width, height);

		// With no layout manager, each child needs the absolute bounds set below.
		getContentPane().setLayout(null);
		getContentPane().setFont(new Font("Arial", Font.PLAIN, 24));
		
		JButton buttonOK = new JButton("OK");
		buttonOK.setBounds(62, 110, 150, 60);
		buttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The flag is set before the dialog goes away, so it is already true when the
				// caller's modal wait ends.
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
		
		chckbxFccDatabase.setBounds(26, 24, 300, 30);
		chckbxFccDatabase.setHorizontalAlignment (SwingConstants.LEFT);
		chckbxFccDatabase.setFont(new Font("Arial", Font.PLAIN, 24));
		getContentPane().add(chckbxFccDatabase);
		
		chckbxTposDatabase.setBounds(26, 62, 300, 30);
		chckbxTposDatabase.setHorizontalAlignment (SwingConstants.LEFT);
		chckbxTposDatabase.setFont(new Font("Arial", Font.PLAIN, 24));
		getContentPane().add(chckbxTposDatabase);
	}

	public boolean getModalResult()
	{
		return modalResult;
	}
	
	public boolean isFccDatabaseSelected()
	{
		return chckbxFccDatabase.isSelected();
	}
	
	public boolean isTposDatabaseSelected()
	{
		return chckbxTposDatabase.isSelected();
	}
}
