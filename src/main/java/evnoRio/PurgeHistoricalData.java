/*
 * Shows a fixed 420x270 modal dialog with a day-stepping date spinner and two independent database
 * check boxes above OK and Cancel, centred as the other selection dialogs are. After it closes,
 * getModalResult tells whether OK was pressed, getSelectedDate returns the spinner value and the
 * two getters report the ticked databases. Both boxes start unticked and the date starts at today.
 */
package evnoRio;

import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;

/**
 * Modal dialog that picks the date before which historical data is purged, and the databases.
 */
public class PurgeHistoricalData extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Only the OK handler sets this to true; Cancel and the window's close button leave it false.
	 */
	private boolean modalResult = false;
	// Starts at today's midnight and steps by day, so the value is the start of the shown date.
	private JSpinner spinnerDate = new JSpinner(new SpinnerDateModel(
			Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()), null, null, Calendar.DAY_OF_MONTH));
	private JCheckBox chckbxTposDatabase = new JCheckBox("TPOS Database");
	private JCheckBox chckbxFccDatabase = new JCheckBox("FCC Database");

	/**
	 * Create the dialog.
	 */
	public PurgeHistoricalData(JFrame frame) 
	{
		super (frame);

		setModal(true);

		setResizable(false);

		setTitle("Purge Historical Data");

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		setModalityType( ModalityType.DOCUMENT_MODAL );


		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		// Outside Mac OS X the size comes from the first screen device rather than from the
		// toolkit.
		if (!System.getProperty("os.name").equalsIgnoreCase("Mac OS X")) {
			GraphicsDevice gs[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			screenWidth = gs[0].getDefaultConfiguration().getBounds().width;
			screenHeight = gs[0].getDefaultConfiguration().getBounds().height;
		}

		int width = 420;
		int height = 270;

		// On a 1920x1080 screen x = (1920 - 420) / 2 = 750 and y = (1080 - 270) / 2 = 405.
		int x = (screenWidth - width) / 2;
		int y = (screenHeight - height) / 2;
		setBounds(x, y, width, height);

		// Absolute positioning: the label and spinner share the row at y 24, the check boxes sit
		// at 74 and 112, and the buttons at 160.
		getContentPane().setLayout(null);
		getContentPane().setFont(new Font("Arial", Font.PLAIN, 24));
		
		JButton buttonOK = new JButton("OK");
		buttonOK.setBounds(82, 160, 150, 60);
		buttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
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
		btnCancel.setBounds(244, 160, 150, 60);
		getContentPane().add(btnCancel);
		
		JLabel lblDate = new JLabel("Purge Before:");
		lblDate.setHorizontalAlignment(SwingConstants.RIGHT);
		lblDate.setFont(new Font("Arial", Font.PLAIN, 24));
		lblDate.setBounds(10, 24, 170, 32);
		getContentPane().add(lblDate);
		
		// The editor shows and accepts only year, month and day, so the time part is never
		// displayed.
		spinnerDate.setEditor(new JSpinner.DateEditor(spinnerDate, "yyyy-MM-dd"));
		spinnerDate.setFont(new Font("Arial", Font.PLAIN, 24));
		spinnerDate.setBounds(190, 24, 200, 32);
		getContentPane().add(spinnerDate);
		
		chckbxTposDatabase.setBounds(26, 74, 300, 30);
		chckbxTposDatabase.setHorizontalAlignment (SwingConstants.LEFT);
		chckbxTposDatabase.setFont(new Font("Arial", Font.PLAIN, 24));
		getContentPane().add(chckbxTposDatabase);
		
		chckbxFccDatabase.setBounds(26, 112, 300, 30);
		chckbxFccDatabase.setHorizontalAlignment (SwingConstants.LEFT);
		chckbxFccDatabase.setFont(new Font("Arial", Font.PLAIN, 24));
		getContentPane().add(chckbxFccDatabase);
	}

	public boolean getModalResult()
	{
		return modalResult;
	}
	
	/**
	 * The cast holds because a date model keeps Date values, including a Timestamp set from code;
	 * the model was given a start value, so the value is not null.
	 */
	public Date getSelectedDate()
	{
		return (Date) spinnerDate.getValue();
	}
	
	/**
	 * Independent of the FCC box, so both, one or neither may be ticked; this dialog does not
	 * reject neither.
	 */
	public boolean isTposDatabaseSelected()
	{
		return chckbxTposDatabase.isSelected();
	}
	
	public boolean isFccDatabaseSelected()
	{
		return chckbxFccDatabase.isSelected();
	}
}
