/*
 * Shows a modal dialog in which the user ticks which of four log sources to download and chooses
 * between today only and all of the last 7 days. The caller shows the dialog and then reads the
 * outcome: getModalResult reports whether OK closed it, and the is...Selected getters read the
 * current state of the check boxes and radio buttons.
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class LogFilesSelection extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * True only after OK. Cancel sets it to false, and closing the window leaves its initial
	 * false, so check it before using the selections.
	 */
	private boolean modalResult = false;
	private JCheckBox chckbxTposApplication = new JCheckBox("TPOS Application");
	private JCheckBox chckbxFccApiService = new JCheckBox("FCC Api Service");
	private final JCheckBox chckbxHostPassthroughService = new JCheckBox("Host Passthrough Service");
	private final JCheckBox chckbxWebConfigurationService = new JCheckBox("Web Configuration Service");
	/**
	 * The two scope options are joined in one ButtonGroup in the constructor, and Today Only
	 * starts selected.
	 */
	private final JRadioButton rdbtnAll = new JRadioButton("All (last 7 days)");
	private final JRadioButton rdbtnTodayOnly = new JRadioButton("Today Only");
	
	/**
	 * Create the dialog.
	 */
	public LogFilesSelection(JFrame frame) 
	{
		super (frame);

		setModal(true);

		setResizable(false);

		setTitle("Select Log Files To Download");

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		setModalityType( ModalityType.DOCUMENT_MODAL );


		// Centres the dialog on the first screen device on non-Mac systems. A 1920x1080 screen
		// gives x = (1920 - 557) / 2 = 681 and y = (1080 - 287) / 2 = 396.
		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		if (!System.getProperty("os.name").equalsIgnoreCase("Mac OS X")) {
			GraphicsDevice gs[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			screenWidth = gs[0].getDefaultConfiguration().getBounds().width;
			screenHeight = gs[0].getDefaultConfiguration().getBounds().height;
		}

		int width = 557;
		int height = 287;

		int x = (screenWidth - width) / 2;
		int y = (screenHeight - height) / 2;
		setBounds(x, y, width, height);

		getContentPane().setLayout(null);
		getContentPane().setFont(new Font("Arial", Font.PLAIN, 24));
		
		JButton buttonOK = new JButton("OK");
		buttonOK.setBounds(217, 170, 150, 60);
		buttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The result is set before dispose, so it is already true when the caller's modal
				// setVisible(true) call returns.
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
		btnCancel.setBounds(379, 170, 150, 60);
		getContentPane().add(btnCancel);
		
		// No check box starts ticked, so pressing OK without ticking any leaves all four source
		// getters false.
		chckbxTposApplication.setBounds(26, 32, 304, 23);
		chckbxTposApplication.setHorizontalAlignment (SwingConstants.LEFT);
		chckbxTposApplication.setFont(new Font("Arial", Font.PLAIN, 24));
		getContentPane().add(chckbxTposApplication);
		
		chckbxFccApiService.setBounds(26, 66, 288, 23);
		chckbxFccApiService.setHorizontalAlignment (SwingConstants.LEFT);
		chckbxFccApiService.setFont(new Font("Arial", Font.PLAIN, 24));
		getContentPane().add(chckbxFccApiService);
		
		
		chckbxHostPassthroughService.setHorizontalAlignment(SwingConstants.LEFT);
		chckbxHostPassthroughService.setFont(new Font("Arial", Font.PLAIN, 24));
		chckbxHostPassthroughService.setBounds(26, 101, 383, 23);
		getContentPane().add(chckbxHostPassthroughService);
		
		
		chckbxWebConfigurationService.setHorizontalAlignment(SwingConstants.LEFT);
		chckbxWebConfigurationService.setFont(new Font("Arial", Font.PLAIN, 24));
		chckbxWebConfigurationService.setBounds(26, 136, 383, 23);
		getContentPane().add(chckbxWebConfigurationService);
		
		rdbtnAll.setFont(new Font("Arial", Font.PLAIN, 24));
		rdbtnAll.setBounds(346, 63, 201, 30);
		getContentPane().add(rdbtnAll);
		
		rdbtnTodayOnly.setSelected(true);
		rdbtnTodayOnly.setFont(new Font("Arial", Font.PLAIN, 24));
		rdbtnTodayOnly.setBounds(346, 29, 170, 30);
		getContentPane().add(rdbtnTodayOnly);
		
		// The group makes the options exclusive, and since one starts selected, exactly one stays
		// selected.
		ButtonGroup buttonGroupDurationScope = new ButtonGroup();
		buttonGroupDurationScope.add(rdbtnAll);
		buttonGroupDurationScope.add(rdbtnTodayOnly);
		
	}

	/**
	 * Read this after the dialog closes. The getters below still return the controls' last state
	 * after dispose.
	 */
	public boolean getModalResult()
	{
		return modalResult;
	}
	
	public boolean isTposApplicationSelected()
	{
		return chckbxTposApplication.isSelected();
	}
	
	public boolean isFccApiServiceSelected()
	{
		return chckbxFccApiService.isSelected();
	}

	public boolean isHostPassthroughServiceSelected()
	{
		return chckbxHostPassthroughService.isSelected();
	}

	public boolean isWebConfigurationServiceSelected()
	{
		return chckbxWebConfigurationService.isSelected();
	}

	/**
	 * False means Today Only is chosen, because the group keeps exactly one of the two options
	 * selected.
	 */
	public boolean isAllLogFilesSelected()
	{
		return rdbtnAll.isSelected();
	}
	
}
