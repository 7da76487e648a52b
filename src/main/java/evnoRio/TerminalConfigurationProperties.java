/*
 * Builds and runs a modal settings dialog for a terminal, loading values from a local properties
 * file into Swing fields and saving them back when OK is pressed. The same Properties object holds
 * the loaded keys and the edited ones, so keys this dialog does not edit are written back
 * unchanged. OK then applies side effects: it copies dispenser icon images, sets the system time
 * zone and runs a local-services script chosen by the controller host. Two on-screen keypads call
 * back into the keyPress methods to edit whichever text field last opened them. Buttons also test
 * database and HTTP connectivity to the controller and install remote desktop software on a
 * background thread.
 */
package evnoRio;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/*
 * Requires 'hardware signature' utility for software licensing.
 * sudo apt-get install hdparm
 */

@SuppressWarnings("unused")
public class TerminalConfigurationProperties extends JDialog implements KeyPressListener, NumericKeyPressListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Seconds executeProcess waits for a shell command before it reports a timeout and moves on.
	 */
	private static int PROCESS_EXECUTION_TIMEOUT_SECS = 10;
	/**
	 * The keypads are created once in the constructor and shared by every text field; each field's
	 * mouse handler points the keypad at itself before showing it.
	 */
	private AlphaNumericKeyPad alphaNumericKeyPad;
	private NumericKeyPad numericKeyPad;
	private static final String dBName = "TPOS";
    private static final String dBUser= "posuser";
    private static final String dBPassword = "<DB_PASSWORD>";
	/**
	 * Set to true only after doOKAction finishes every step; the caller reads it through
	 * getModalResult once the modal dialog returns.
	 */
	private boolean modalResult = false;
	/**
	 * A relative name, so the file is read and written in the process's working directory.
	 */
	private String configurationPropertiesFileName = "application.properties";
	/**
	 * Filled by the constructor and reused by doOKAction, so keys not edited here, such as
	 * fcc.port, survive a save; if loading fails, only the keys set in doOKAction are written.
	 */
	private Properties properties = new Properties();
	private JTextField textFieldControllerHost = new JTextField();
	private JTextField textFieldTerminalID = new JTextField();
	private JTextField textFieldLicenseKey = new JTextField();
	private JTextField textFieldInactivityTimeout =  new JTextField();
	private JCheckBox checkBoxOsK = new JCheckBox("OsK");
	private JCheckBox chckbxTwebtposAccountCard = new JCheckBox("T-Web/T-POS Account Card Payment Terminal");
	private JCheckBox chckbxClearSale = new JCheckBox("Display Clear Sale Button");
	private JCheckBox chckbxStartDayOverride = new JCheckBox("Start Day Over-ride");
	private JComboBox<ComboItem> comboBoxTimeZones = new JComboBox<ComboItem>();
	private JComboBox<ComboItem> comboBoxDispenserIconSize = new JComboBox<ComboItem>();
	private JRadioButton rdbtnLight = new JRadioButton("Light");
	private JRadioButton rdbtnDark = new JRadioButton("Dark");
	private JTextField textFieldCallingInterval;
	private JTextField textFieldDriveOffInterval;
	/**
	 * Pixel widths of the offline icon for the Large, Medium and Small sets, in the same order as
	 * the items added by loadDispenserIconSizes, so an index into this array matches a combo box
	 * index.
	 */
	private int[] iconWidths = {180, 135, 90};
	/**
	 * Stays 0 unless the properties file loads; used only as the port of the API connectivity
	 * test.
	 */
	private int fccServerPort;

	/**
	 * Create the dialog.
	 */
	public TerminalConfigurationProperties(JFrame frame) throws SQLException {
		// Builds the whole layout with absolute bounds, then fills the fields from the properties
		// file, then loads the time zone list.
		super(frame);
		setModal(true);
		setResizable(false);
		setTitle("Terminal Properties");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Being modal, setVisible(true) blocks the caller until the dialog is disposed, after
		// which getModalResult gives the outcome.
		setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		
		//Center window top/bottom/left/right
		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height; 
		// Outside macOS, the size of the first screen device replaces the toolkit size, so the
		// dialog centres on that screen.
		if (!System.getProperty("os.name").equalsIgnoreCase("Mac OS X")) {
			GraphicsDevice[] gs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			screenWidth = gs[0].getDefaultConfiguration().getBounds().width;
			screenHeight = gs[0].getDefaultConfiguration().getBounds().height;
		}
		// Centres the fixed 769x487 dialog; on a 1920x1080 screen the origin is ((1920-769)/2,
		// (1080-487)/2) = (575, 296).
		setBounds((screenWidth - 769) / 2, (screenHeight - 487) / 2, 769, 487);
		// end center window
		
		getContentPane().setLayout(null);
		
		// Both keypads report to this dialog: the alphanumeric one through
		// keyPress(KeyPressEvent,...), the numeric one through keyPress(NumericKeyPressEvent,...).
		alphaNumericKeyPad = new AlphaNumericKeyPad();
        alphaNumericKeyPad.addKeyPressListener(this);
        numericKeyPad = new NumericKeyPad();
        numericKeyPad.addKeyPressListener(this);
		getContentPane().setFont(new Font("Arial", Font.PLAIN, 24));
		
		// Grouping makes Light and Dark mutually exclusive, which doOKAction relies on when it
		// saves the theme from rdbtnLight alone.
		ButtonGroup buttonGroupTheme = new ButtonGroup();
		buttonGroupTheme.add(rdbtnLight);
		buttonGroupTheme.add(rdbtnDark);
		{
			JButton buttonOK = new JButton("OK");
			buttonOK.setBounds(439, 367, 150, 60);
			buttonOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doOKAction();
				}
			});
			buttonOK.setFont(new Font("Arial", Font.PLAIN, 24));
			getContentPane().add(buttonOK);
		}
		{
			checkBoxOsK.setSelected(false);
			checkBoxOsK.setHorizontalAlignment(SwingConstants.RIGHT);
			checkBoxOsK.setFont(new Font("Arial", Font.PLAIN, 24));
			checkBoxOsK.setBounds(0, 395, 97, 32);
			getContentPane().add(checkBoxOsK);
		}
		{
			// Cancel keeps modalResult false and writes nothing; listeners are removed before the
			// keypads are disposed so they stop calling back into this dialog.
			JButton btnCancel = new JButton("Cancel");
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					modalResult = false;
					removeEventListeners();
					alphaNumericKeyPad.dispose();
					numericKeyPad.dispose();
					dispose();
					setVisible(false);
				}
			});
			btnCancel.setFont(new Font("Arial", Font.PLAIN, 24));
			btnCancel.setBounds(601, 367, 150, 60);
			getContentPane().add(btnCancel);
		
		
			JButton btnInstallAnydesk = new JButton("Install Remote Desktop");
			btnInstallAnydesk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doAnyDeskInstallation();
				}
			});
			btnInstallAnydesk.setFont(new Font("Arial", Font.PLAIN, 24));
			btnInstallAnydesk.setBounds(109, 367, 305, 60);
			getContentPane().add(btnInstallAnydesk);
		}
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setFont(new Font("Arial", Font.PLAIN, 24));
		tabbedPane.setBounds(0, 0, 763, 355);
		getContentPane().add(tabbedPane);
		
		JPanel panelGeneral = new JPanel();
		tabbedPane.addTab("General", null, panelGeneral, null);
		panelGeneral.setLayout(null);
		
		JLabel lblLicenseKey = new JLabel("License Key:");
		lblLicenseKey.setBounds(28, 17, 150, 32);
		panelGeneral.add(lblLicenseKey);
		lblLicenseKey.setHorizontalAlignment(SwingConstants.RIGHT);
		lblLicenseKey.setFont(new Font("Arial", Font.PLAIN, 24));
		
		textFieldLicenseKey.setBounds(182, 17, 538, 32);
		panelGeneral.add(textFieldLicenseKey);
		// With the on-screen keyboard option ticked, a release hides the keypad, selects the whole
		// text so the next key replaces it, and shows the keypad 40 pixels below the field; the
		// position sums the dialog, tab pane, panel and field offsets.
		textFieldLicenseKey.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if (checkBoxOsK.isSelected()) {
					alphaNumericKeyPad.setVisible(false);
					textFieldLicenseKey.select(0, textFieldLicenseKey.getText().length());
					alphaNumericKeyPad.setFocusedControl(textFieldLicenseKey);
					alphaNumericKeyPad.setLocation(
							getLocation().x + textFieldLicenseKey.getLocation().x + panelGeneral.getLocation().x + tabbedPane.getLocation().x,
							getLocation().y + textFieldLicenseKey.getLocation().y + textFieldLicenseKey.getHeight() + 40 +  panelGeneral.getLocation().y + tabbedPane.getLocation().y);
					alphaNumericKeyPad.setEnabled(true);
			        alphaNumericKeyPad.setVisible(true);
				}
			}
		});
		textFieldLicenseKey.setHorizontalAlignment(SwingConstants.LEFT);
		textFieldLicenseKey.setFont(new Font("Arial", Font.PLAIN, 24));
		
		JLabel lblTerminalId = new JLabel("Terminal #:");
		lblTerminalId.setBounds(-16, 67, 198, 32);
		panelGeneral.add(lblTerminalId);
		lblTerminalId.setHorizontalAlignment(SwingConstants.RIGHT);
		lblTerminalId.setFont(new Font("Arial", Font.PLAIN, 24));
		
		textFieldTerminalID.setBounds(182, 67, 103, 32);
		panelGeneral.add(textFieldTerminalID);
		textFieldTerminalID.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (checkBoxOsK.isSelected()) {
					numericKeyPad.setVisible(false);
					textFieldTerminalID.select(0, textFieldTerminalID.getText().length());
					
					numericKeyPad.setFocusedControl(textFieldTerminalID);
					// The period key is switched off for this field because the value must parse
					// as an integer in validateFields.
					numericKeyPad.enableSpecialKey(false, KeyEvent.VK_PERIOD);
					numericKeyPad.setLocation(
							getLocation().x + textFieldTerminalID.getLocation().x + panelGeneral.getLocation().x + tabbedPane.getLocation().x, 
							getLocation().y + textFieldTerminalID.getLocation().y + textFieldTerminalID.getHeight() + 40 +  panelGeneral.getLocation().y + tabbedPane.getLocation().y);
		            numericKeyPad.setEnabled(true);
		            numericKeyPad.setVisible(true);
				}
			}
		});		
		textFieldTerminalID.setFont(new Font("Arial", Font.PLAIN, 24));
		
		JLabel labelInactivityTimeout = new JLabel("Inactivity Timeout:");
		labelInactivityTimeout.setBounds(338, 67, 222, 32);
		panelGeneral.add(labelInactivityTimeout);
		labelInactivityTimeout.setHorizontalAlignment(SwingConstants.RIGHT);
		labelInactivityTimeout.setFont(new Font("Arial", Font.PLAIN, 24));
		
		textFieldInactivityTimeout.setBounds(566, 67, 97, 32);
		panelGeneral.add(textFieldInactivityTimeout);
		textFieldInactivityTimeout.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Unlike the other fields, this one also checks isEnabled, so a disabled timeout
				// field never opens the keypad.
				if (checkBoxOsK.isSelected() && textFieldInactivityTimeout.isEnabled()) {
					numericKeyPad.setVisible(false);
					textFieldInactivityTimeout.select(0, textFieldInactivityTimeout.getText().length());
					
					numericKeyPad.setFocusedControl(textFieldInactivityTimeout);
					numericKeyPad.enableSpecialKey(false, KeyEvent.VK_PERIOD);
					numericKeyPad.setLocation(
							getLocation().x + textFieldInactivityTimeout.getLocation().x + panelGeneral.getLocation().x + tabbedPane.getLocation().x, 
							getLocation().y + textFieldInactivityTimeout.getLocation().y + textFieldInactivityTimeout.getHeight() + 40 +  panelGeneral.getLocation().y + tabbedPane.getLocation().y);
		            numericKeyPad.setEnabled(true);
		            numericKeyPad.setVisible(true);
				}
			}
		});		
		textFieldInactivityTimeout.setFont(new Font("Arial", Font.PLAIN, 24));
		
		JLabel labelTimezone = new JLabel("Time Zone:");
		labelTimezone.setBounds(4, 167, 176, 32);
		panelGeneral.add(labelTimezone);
		labelTimezone.setHorizontalAlignment(SwingConstants.RIGHT);
		labelTimezone.setFont(new Font("Arial", Font.PLAIN, 24));
		
		comboBoxTimeZones.setBounds(182, 167, 519, 32);
		panelGeneral.add(comboBoxTimeZones);
		// Only popupMenuWillBecomeVisible does anything: it widens the list's vertical scroll bar
		// to 50 pixels so it is easier to touch.
		comboBoxTimeZones.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
                // widen the vertical scroll bar of the drop-down list
                JComboBox<?> comboBox = (JComboBox<?>) e.getSource();
                // The first accessible child of the combo UI is taken as the popup and its first
                // component as the scroll pane; when that component is not a JScrollPane, nothing
                // changes.
                Object popup = comboBox.getUI().getAccessibleChild(comboBox, 0);
                Component c = ((Container) popup).getComponent(0);
                if (c instanceof JScrollPane) {
                    JScrollPane scrollpane = (JScrollPane) c;
                    JScrollBar scrollBar = scrollpane.getVerticalScrollBar();
                    scrollBar.setPreferredSize(new Dimension(50, scrollBar.getPreferredSize().height));
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(final PopupMenuEvent e) {
            }
        });
		comboBoxTimeZones.setMaximumRowCount(10);
		comboBoxTimeZones.setFont(new Font("Arial", Font.PLAIN, 24));
		
		JLabel lblInactivityTimeoutSeconds = new JLabel("(s)");
		lblInactivityTimeoutSeconds.setBounds(675, 67, 35, 32);
		panelGeneral.add(lblInactivityTimeoutSeconds);
		lblInactivityTimeoutSeconds.setHorizontalAlignment(SwingConstants.LEFT);
		lblInactivityTimeoutSeconds.setFont(new Font("Arial", Font.PLAIN, 24));
		
		chckbxTwebtposAccountCard.setBounds(62, 219, 536, 23);
		panelGeneral.add(chckbxTwebtposAccountCard);
		chckbxTwebtposAccountCard.setHorizontalAlignment(SwingConstants.LEFT);
		chckbxTwebtposAccountCard.setFont(new Font("Arial", Font.PLAIN, 24));
		chckbxStartDayOverride.setBounds(62, 266, 266, 23);
		
		panelGeneral.add(chckbxStartDayOverride);
		chckbxStartDayOverride.setHorizontalAlignment(SwingConstants.LEFT);
		chckbxStartDayOverride.setFont(new Font("Arial", Font.PLAIN, 24));
		
		JLabel lblCallingInterval = new JLabel("Calling Interval:");
		lblCallingInterval.setHorizontalAlignment(SwingConstants.RIGHT);
		lblCallingInterval.setFont(new Font("Arial", Font.PLAIN, 24));
		lblCallingInterval.setBounds(-42, 115, 222, 32);
		panelGeneral.add(lblCallingInterval);
		
		textFieldCallingInterval = new JTextField();
		textFieldCallingInterval.setFont(new Font("Arial", Font.PLAIN, 24));
		textFieldCallingInterval.setBounds(182, 115, 97, 32);
		textFieldCallingInterval.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (checkBoxOsK.isSelected()) {
					numericKeyPad.setVisible(false);
					textFieldCallingInterval.select(0, textFieldCallingInterval.getText().length());
					
					numericKeyPad.setFocusedControl(textFieldCallingInterval);
					numericKeyPad.enableSpecialKey(false, KeyEvent.VK_PERIOD);
					numericKeyPad.setLocation(
							getLocation().x + textFieldCallingInterval.getLocation().x + panelGeneral.getLocation().x + tabbedPane.getLocation().x, 
							getLocation().y + textFieldCallingInterval.getLocation().y + textFieldCallingInterval.getHeight() + 40 +  panelGeneral.getLocation().y + tabbedPane.getLocation().y);
		            numericKeyPad.setEnabled(true);
		            numericKeyPad.setVisible(true);
				}
			}
		});
		panelGeneral.add(textFieldCallingInterval);
		
		JLabel lblCallingIntervalSeconds = new JLabel("(s)");
		lblCallingIntervalSeconds.setHorizontalAlignment(SwingConstants.LEFT);
		lblCallingIntervalSeconds.setFont(new Font("Arial", Font.PLAIN, 24));
		lblCallingIntervalSeconds.setBounds(295, 115, 35, 32);
		panelGeneral.add(lblCallingIntervalSeconds);
		
		JLabel lblDriveOffInterval = new JLabel("Drive-Off Interval:");
		lblDriveOffInterval.setHorizontalAlignment(SwingConstants.RIGHT);
		lblDriveOffInterval.setFont(new Font("Arial", Font.PLAIN, 24));
		lblDriveOffInterval.setBounds(330, 115, 230, 32);
		panelGeneral.add(lblDriveOffInterval);
		
		textFieldDriveOffInterval = new JTextField();
		textFieldDriveOffInterval.setFont(new Font("Arial", Font.PLAIN, 24));
		textFieldDriveOffInterval.setBounds(566, 115, 97, 32);
		textFieldDriveOffInterval.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (checkBoxOsK.isSelected()) {
					numericKeyPad.setVisible(false);
					textFieldDriveOffInterval.select(0, textFieldDriveOffInterval.getText().length());
					
					numericKeyPad.setFocusedControl(textFieldDriveOffInterval);
					numericKeyPad.enableSpecialKey(false, KeyEvent.VK_PERIOD);
					numericKeyPad.setLocation(
							getLocation().x + textFieldDriveOffInterval.getLocation().x + panelGeneral.getLocation().x + tabbedPane.getLocation().x, 
							getLocation().y + textFieldDriveOffInterval.getLocation().y + textFieldDriveOffInterval.getHeight() + 40 +  panelGeneral.getLocation().y + tabbedPane.getLocation().y);
		            numericKeyPad.setEnabled(true);
		            numericKeyPad.setVisible(true);
				}
			}
		});
		panelGeneral.add(textFieldDriveOffInterval);
		
		JLabel lblDriveOffIntervalSeconds = new JLabel("(s)");
		lblDriveOffIntervalSeconds.setHorizontalAlignment(SwingConstants.LEFT);
		lblDriveOffIntervalSeconds.setFont(new Font("Arial", Font.PLAIN, 24));
		lblDriveOffIntervalSeconds.setBounds(675, 115, 35, 32);
		panelGeneral.add(lblDriveOffIntervalSeconds);
		
		// Every edit of the license field, typed, from the keypad or from setText during loading,
		// calls licenseKeyChange.
		textFieldLicenseKey.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				licenseKeyChange();
			}
			public void removeUpdate(DocumentEvent e) {
				licenseKeyChange();
			}
			public void changedUpdate(DocumentEvent e) {
				licenseKeyChange();
			}
		});

		JPanel panelFCC = new JPanel();
		tabbedPane.addTab("FCC", null, panelFCC, null);
		panelFCC.setLayout(null);
		
		textFieldControllerHost.setBounds(178, 18, 292, 32);
		panelFCC.add(textFieldControllerHost);
		textFieldControllerHost.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if (checkBoxOsK.isSelected()) {
					alphaNumericKeyPad.setVisible(false);
					textFieldControllerHost.select(0, textFieldControllerHost.getText().length());
					alphaNumericKeyPad.setFocusedControl(textFieldControllerHost);
					alphaNumericKeyPad.setLocation(
							getLocation().x + textFieldControllerHost.getLocation().x + panelFCC.getLocation().x + tabbedPane.getLocation().x, 
							getLocation().y + textFieldControllerHost.getLocation().y + textFieldControllerHost.getHeight() + 40 + panelFCC.getLocation().y + tabbedPane.getLocation().y);
		            alphaNumericKeyPad.setEnabled(true);
		            alphaNumericKeyPad.setVisible(true);
				}
			}
		});
		textFieldControllerHost.setFont(new Font("Arial", Font.PLAIN, 24));
		
		JLabel labelHost = new JLabel("Host:");
		labelHost.setBounds(77, 18, 97, 32);
		panelFCC.add(labelHost);
		labelHost.setHorizontalAlignment(SwingConstants.RIGHT);
		labelHost.setFont(new Font("Arial", Font.PLAIN, 24));
		
		JPanel panelDisplay = new JPanel();
		tabbedPane.addTab("Display", null, panelDisplay, null);
		panelDisplay.setLayout(null);
		
		JLabel lblUiTheme = new JLabel("UI Theme:");
		lblUiTheme.setOpaque(true);
		lblUiTheme.setHorizontalAlignment(SwingConstants.RIGHT);
		lblUiTheme.setFont(new Font("Arial", Font.PLAIN, 24));
		lblUiTheme.setBounds(27, 26, 128, 32);
		panelDisplay.add(lblUiTheme);
		
		chckbxClearSale.setBounds(16, 131, 340, 23);
		panelDisplay.add(chckbxClearSale);
		chckbxClearSale.setHorizontalAlignment(SwingConstants.LEFT);
		chckbxClearSale.setFont(new Font("Arial", Font.PLAIN, 24));
		
		JPanel panelTheme = new JPanel();
		panelTheme.setBorder(new LineBorder(new Color(0, 0, 0)));
		panelTheme.setBounds(16, 41, 332, 66);
		panelDisplay.add(panelTheme);
		panelTheme.setLayout(null);		
		rdbtnLight.setSelected(true);
		
		rdbtnLight.setFont(new Font("Arial", Font.PLAIN, 24));
		rdbtnLight.setBounds(6, 25, 141, 30);
		panelTheme.add(rdbtnLight);
		
		rdbtnDark.setFont(new Font("Arial", Font.PLAIN, 24));
		rdbtnDark.setBounds(159, 25, 141, 30);
		panelTheme.add(rdbtnDark);
		
		JLabel lblDispenserIcons = new JLabel("Dispenser Icon Size:");
		lblDispenserIcons.setHorizontalAlignment(SwingConstants.LEFT);
		lblDispenserIcons.setFont(new Font("Arial", Font.PLAIN, 24));
		lblDispenserIcons.setBounds(16, 165, 230, 32);
		panelDisplay.add(lblDispenserIcons);
		
		comboBoxDispenserIconSize.setMaximumRowCount(10);
		comboBoxDispenserIconSize.setFont(new Font("Arial", Font.PLAIN, 24));
		comboBoxDispenserIconSize.setBounds(245, 166, 340, 32);
		panelDisplay.add(comboBoxDispenserIconSize);
		// The size items must exist before the icon width check below selects an index, or
		// setSelectedIndex would fail on an empty combo box.
		loadDispenserIconSizes();
		
		// The inner try closes the stream; the outer catch swallows IOException, so a missing or
		// unreadable file leaves the fields empty, Light selected and the port at 0.
		try {
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(configurationPropertiesFileName);
				properties.load(inputStream);
				
				textFieldControllerHost.setText(properties.getProperty("fcc.host"));
				textFieldTerminalID.setText(properties.getProperty("terminal.id"));
				// The two test buttons are added only here, after a successful load, so they are
				// absent when the properties file cannot be read.
				JButton btnTestDatabaseConnection = new JButton("Test Database Connectivity");
				btnTestDatabaseConnection.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						doTestFCCDatabaseConnectivity();
					}
				});
				btnTestDatabaseConnection.setFont(new Font("Arial", Font.PLAIN, 24));
				btnTestDatabaseConnection.setBounds(36, 85, 329, 60);
				panelFCC.add(btnTestDatabaseConnection);
				
				JButton btnTestApiConnectivity = new JButton("Test API Connectivity");				
				btnTestApiConnectivity.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						doTestFCCAPIConnectivity();
					}
				});
				btnTestApiConnectivity.setFont(new Font("Arial", Font.PLAIN, 24));
				btnTestApiConnectivity.setBounds(377, 85, 329, 60);
				panelFCC.add(btnTestApiConnectivity);
				
				textFieldLicenseKey.setText(properties.getProperty("license.key"));
				textFieldInactivityTimeout.setText(properties.getProperty("inactivity.timeout.secs"));
				// Boolean.parseBoolean returns false for a missing key, so absent flags show as
				// unticked.
				chckbxClearSale.setSelected(Boolean.parseBoolean(properties.getProperty("clear.sale.enabled")));
				chckbxStartDayOverride.setSelected(Boolean.parseBoolean(properties.getProperty("start.day.override")));
				chckbxTwebtposAccountCard.setSelected(Boolean.parseBoolean(properties.getProperty("indoor.account.payment.terminal.enabled")));
				textFieldDriveOffInterval.setText(properties.getProperty("drive.off.sound.period.secs"));
				textFieldCallingInterval.setText(properties.getProperty("calling.sound.period.secs"));
				// fcc.port is read only here and feeds the API connectivity test URL; a missing key
				// leaves port 0, as a failed load does.
				fccServerPort = Integer.parseInt(properties.getProperty("fcc.port", "0"));
			
				// Any theme value other than light selects Dark; a missing key keeps Light, as a
				// failed load does.
				if (properties.getProperty("theme", "light").toLowerCase().equals("light")) {
					rdbtnLight.setSelected(true);
				}
				else {
					rdbtnDark.setSelected(true);
				}
				/* 
				 * The width of one of the dispenser icons identifies
				 * the current set of icons (small, medium, large).
				 * createImage reads the file anew, where a cached image would keep the old width.
				 */
				int dispenserIconWidth = new ImageIcon(Toolkit.getDefaultToolkit().createImage("./images/offline.png")).getIconWidth();
				// Large and Medium are picked by exact width; any other width, including -1 from
				// an image that fails to load, selects Small.
				if (dispenserIconWidth == iconWidths[0]) {
					comboBoxDispenserIconSize.setSelectedIndex(0);
				}
				else if  (dispenserIconWidth == iconWidths[1]) {
					comboBoxDispenserIconSize.setSelectedIndex(1);
				}
				else {
					comboBoxDispenserIconSize.setSelectedIndex(2);
				}
			} finally {
				if (inputStream != null) {
					try { inputStream.close(); } catch (IOException e) {}
				} // end if
			} // end try
			} catch (IOException e){ }
	
		// Runs after loading because the list is built from the JVM default time zone, not from
		// the properties file.
		loadTimezones();
	} // end constructor

	/**
	 * When the field text equals one fixed value (case ignored), the hardware signature is
	 * computed, shown in a dialog and placed on the system clipboard; any error shows a generic
	 * message instead.
	 */
	protected void licenseKeyChange() {
		if (textFieldLicenseKey.getText().equalsIgnoreCase("0010452461")) {
			try {
				String hardwareSignature = getHardwareSignature();
				JOptionPane.showMessageDialog(this, hardwareSignature, "Hardware Signature", JOptionPane.INFORMATION_MESSAGE);
				StringSelection data = new StringSelection(hardwareSignature);
	            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
	            cb.setContents(data, data);
			}
			catch (Exception e1) {
				JOptionPane.showMessageDialog(this, "Error generating hardware signature", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Checks fields in order and throws at the first failure, with a message that doOKAction shows
	 * to the user; the controller host and the interval fields are not checked.
	 */
	private void validateFields() throws Exception {
		try {
			Integer.parseInt(textFieldTerminalID.getText());
		}
		catch (Exception e) {
			throw new Exception("Invalid Terminal # field.");
		}
		
		// An empty license is allowed; a non-empty one must be exactly 20 characters and pass
		// License.isValid.
		if (textFieldLicenseKey.getText().length() > 0) {
			if (textFieldLicenseKey.getText().length() == 20) {
				License license = new  License(textFieldLicenseKey.getText());
				if (!license.isValid()) {
					throw new Exception("Invalid License");
				}
			}
			else {
				throw new Exception("Invalid License field.\n(Length must be 20 characters)");
			}
		}
		// The inner throw on a negative value is caught by this try's own catch, so a negative
		// number and non-numeric text both produce the same message; zero is accepted.
		try {
			int intValue = Integer.parseInt(textFieldInactivityTimeout.getText());
			if (intValue < 0) {
				throw new Exception("");
			}
		}
		catch (Exception e) {
			throw new Exception("Invalid Inactivity Timeout field.\n(must be non zero)");
		}
	}

	
	/**
	 * Opens a JDBC connection to port 3306 on the host typed in the field, using the JVM default
	 * zone id as the server time zone, and closes it at once; any exception's message is appended
	 * to the error dialog.
	 */
	private void doTestFCCDatabaseConnectivity() {
		try {
			DriverManager.getConnection(String.format("jdbc:mysql://%s:3306/%s?connectTimeout=1000&useLegacyDatetimeCode=false&useSSL=false&serverTimezone=%s",
																			   textFieldControllerHost.getText(), dBName, TimeZone.getDefault().getID()), dBUser, dBPassword).close();
			JOptionPane.showMessageDialog(this, "Database connection established.", "Success", JOptionPane.INFORMATION_MESSAGE);
	 	}
		catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Database connection error." + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);	
		}
	}
	
	/**
	 * Posts a JSON login body to /api/connection on the typed host and the port loaded from the
	 * file; only HTTP 200 counts as success, and the connection is always disconnected in finally.
	 */
	private void doTestFCCAPIConnectivity() {
		URL url = null;
		HttpURLConnection httpURLConnection = null;
		try {
			url = new URL(String.format("http://%s:%d/api/connection", textFieldControllerHost.getText(), fccServerPort));
			httpURLConnection = (HttpURLConnection) url.openConnection();
			
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Accept", "application/json");
			httpURLConnection.setRequestProperty("Content-Type", "application/json");
			httpURLConnection.setDoOutput(true);
			
			OutputStream outputStream = httpURLConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			// clientId is the Terminal # parsed as an integer; non-numeric text throws
			// NumberFormatException, which the catch below reports as a connection error.
			String requestBody = String.format("{\"clientId\": %d,\"password\": \"%s\",\"username\": \"%s\"}", Integer.parseInt(textFieldTerminalID.getText()), "<API_PASSWORD>", "system");
			writer.write(requestBody);
			writer.write("");
			writer.flush();
			writer.close();
			outputStream.close();
			
			// getResponseCode sends the request and waits for the reply, so the body must already
			// be written and closed.
			int response = httpURLConnection.getResponseCode();
			if (response != HttpURLConnection.HTTP_OK) {
				throw new Exception("Unexpected response - " + response);
			}
			JOptionPane.showMessageDialog(this, "FCC API connection established.", "Success", JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Exception e1) {
			JOptionPane.showMessageDialog(this, "FCC API connection error." + e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);	
		}
		finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
	}
	
	/**
	 * Validation runs first, so invalid input changes nothing; any later exception shows an error
	 * and leaves the dialog open, with steps already done kept.
	 */
	protected void doOKAction() {
		try {
			validateFields();
			String fccHost = textFieldControllerHost.getText();
			properties.setProperty("fcc.host", fccHost);
			properties.setProperty("terminal.id", textFieldTerminalID.getText());
			properties.setProperty("license.key", textFieldLicenseKey.getText());
			properties.setProperty("inactivity.timeout.secs", textFieldInactivityTimeout.getText());
			properties.setProperty("clear.sale.enabled", String.valueOf(chckbxClearSale.isSelected()));
			properties.setProperty("start.day.override", String.valueOf(chckbxStartDayOverride.isSelected()));
			properties.setProperty("indoor.account.payment.terminal.enabled", String.valueOf(chckbxTwebtposAccountCard.isSelected()));
			
			if (rdbtnLight.isSelected()) {
				properties.setProperty("theme", "light");
			}
			else {
				 properties.setProperty("theme", "dark");
			}
			
			// Copy dispenser icons if the icon size has changed.
			int currentDispenserIconWidth = new ImageIcon(Toolkit.getDefaultToolkit().createImage("./images/offline.png")).getIconWidth();
			if (currentDispenserIconWidth != iconWidths[comboBoxDispenserIconSize.getSelectedIndex()]) {
				copyDispenserIcons(comboBoxDispenserIconSize.getSelectedItem().toString());
			}
			properties.setProperty("drive.off.sound.period.secs", textFieldDriveOffInterval.getText());
			properties.setProperty("calling.sound.period.secs", textFieldCallingInterval.getText());
			// The properties are stored after the icon copy, so a failed copy leaves the file as
			// it was.
			try (FileOutputStream outputStream = new FileOutputStream(configurationPropertiesFileName)) {
				properties.store(outputStream, null);
			}
			// Takes the zone id from the display text before the first "("; displayTimeZone always
			// includes one, so "Asia/Kolkata (GMT +5:30)" gives "Asia/Kolkata".
			String selectedTimeZone =  comboBoxTimeZones.getSelectedItem().toString().substring(0, comboBoxTimeZones.getSelectedItem().toString().indexOf("(")).trim();
			setSelectedTimeZone(selectedTimeZone);
			if ((fccHost.equalsIgnoreCase("localhost") | (fccHost.equals("127.0.0.1")))) {
				executeProcess("./enable-local-services.sh");
			} else {
				executeProcess("./disable-local-services.sh");
			}
			
			// Reached only when no earlier step threw; executeProcess reports its own failures
			// without throwing, so a failing script does not stop the dialog from closing.
			modalResult = true;
			removeEventListeners();
			alphaNumericKeyPad.dispose();
			numericKeyPad.dispose();
			dispose();
			setVisible(false);
		} catch (Exception e2) {
			Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(this, "Error saving/applying changes.\n- " + e2.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);	
		} // end try	
	} // end function doOKAction
	
	/**
	 * The JVM default zone is changed even if the system command fails, since executeProcess does
	 * not report back to this method.
	 */
	protected void setSelectedTimeZone(String timezone) {
		executeProcess(String.format("sudo timedatectl set-timezone %s", timezone));
		TimeZone.setDefault(TimeZone.getTimeZone(timezone));
	}
	
	/**
	 * Runs a command, waits up to PROCESS_EXECUTION_TIMEOUT_SECS, and shows an error for a
	 * non-zero exit, a timeout or an exception, returning normally in every case.
	 */
	private void executeProcess(String command) {
		try {
			// Runtime.exec(String) splits the command on whitespace, so arguments containing
			// spaces cannot be passed this way.
			Process process = Runtime.getRuntime().exec(command);
			if (process.waitFor(PROCESS_EXECUTION_TIMEOUT_SECS, TimeUnit.SECONDS)) {
				if (process.exitValue() != 0) {
					Toolkit.getDefaultToolkit().beep();
					JOptionPane.showMessageDialog(this, String.format("Process (%s) execution exception - result code %d", command, process.exitValue()),
					    "Error", JOptionPane.ERROR_MESSAGE);	
				}
			}
			else {
				Toolkit.getDefaultToolkit().beep();
				JOptionPane.showMessageDialog(this, String.format("Process (%s) wait timeout exception", command), "Error", JOptionPane.ERROR_MESSAGE);	
			}
		}
		catch (Exception e) {
			Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(this, String.format("Process (%s) exception - %s", command, e.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);	
		}
	}
	
	/**
	 * Runs on a new thread so the installer and the polling loop do not block the dialog; progress
	 * moves 10, 50, 75 and 100 as the steps pass.
	 */
	protected void doAnyDeskInstallation() {
		new Thread(() -> {
			try {
				ProgressMonitor progressMonitor = new ProgressMonitor(this, "Remote Desktop Installation", "Installing...", 0, 100);
				progressMonitor.setMillisToDecideToPopup(10);
				progressMonitor.setMillisToPopup(10);
				progressMonitor.setProgress(10);
				Process process = Runtime.getRuntime().exec("./install-anydesk.sh");
				// Waits with no time limit for the installer; a non-zero exit becomes the
				// exception reported below.
				if (process.waitFor() == 0) {				
					progressMonitor.setProgress(50);
					progressMonitor.setNote("Registering...");
					String anydeskID = "";
					// Re-reads /etc/anydesk/system.conf about once a second until a line
					// containing ANYNET.ID= (case ignored) gives the id, or the user cancels; on
					// cancel the success message still appears with an empty ID.
					while (!progressMonitor.isCanceled() && anydeskID.length() == 0) {
						String line = "";
						List<String> anydeskConfigurationFileContents =
							    new ArrayList<String>(Files.readAllLines(Paths.get("/etc/anydesk", "system.conf"), StandardCharsets.UTF_8));
						for (int i = 0; i < anydeskConfigurationFileContents.size(); i++) {
						    line = anydeskConfigurationFileContents.get(i); 
							line = line.trim();
						    // The id is everything after the first "=" on the trimmed line, so
						    // "ad.anynet.id=123" yields "123".
						    if (line.toUpperCase().contains("ANYNET.ID=")) {
						    	anydeskID = line.substring(line.indexOf("=") + 1);
						    	break;
						    }
						}
						progressMonitor.setProgress(75);
						Thread.sleep(1000);		
					}
				    JOptionPane.showMessageDialog(this, String.format("Remote Desktop installed & registered.\nID:%s", anydeskID), "Success", JOptionPane.INFORMATION_MESSAGE);		
				    progressMonitor.setProgress(100);
				} // end if
				else {
					throw new Exception("Remote Desktop installer package process execution exception");
				}
			}
			catch (Exception e1) {
				Toolkit.getDefaultToolkit().beep();
				JOptionPane.showMessageDialog(this, "Exception performing requested operation.\n- "
						+ e1.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
			} // end try
		}).start();
	} // end method doAnyDeskInstallation

	/**
	 * Detaches this dialog from both keypads; both close paths call it before disposing the
	 * keypads.
	 */
	private void removeEventListeners() {
		alphaNumericKeyPad.removeKeyPressListener(this);
		numericKeyPad.removeKeyPressListener(this);
	}
	
	/**
	 * Meaningful once the modal dialog has closed: true after a completed OK, false after Cancel
	 * or closing the window.
	 */
	public boolean getModalResult() {
		return(modalResult);
	}
	
	/**
	 * Adds one entry per available zone id and selects the entry whose id equals the JVM default;
	 * if none matches, the first entry stays selected.
	 */
	private void loadTimezones(){
		String currentTimezoneId = TimeZone.getDefault().getID();
		String[] availableTimezoneIds = TimeZone.getAvailableIDs();
		int index = 0;
		int currentTimeZoneIndex = 0;
		// index counts only non-matching ids up to the match, so at the match it equals the number
		// of entries already added, which is the new entry's position.
		for (String timezoneId: availableTimezoneIds){
			comboBoxTimeZones.addItem(new ComboItem(0, displayTimeZone(TimeZone .getTimeZone(timezoneId))));
			if (timezoneId.equals(currentTimezoneId)) {
				currentTimeZoneIndex = index;
			}
			else {
				index += 1;
			}
			comboBoxTimeZones.setSelectedIndex(currentTimeZoneIndex);
		}
	}
	
	/**
	 * Item order must match iconWidths, and the item text, lowercased, names the image subfolder
	 * used by copyDispenserIcons.
	 */
	private void loadDispenserIconSizes() {
		comboBoxDispenserIconSize.addItem(new ComboItem(0, "Large"));
		comboBoxDispenserIconSize.addItem(new ComboItem(1, "Medium"));
		comboBoxDispenserIconSize.addItem(new ComboItem(2, "Small"));
	}
		
	/**
	 * Formats the zone id with its raw offset, ignoring daylight saving; for -12600000 ms the
	 * hours truncate to -3 and the minutes to -210 - (-180) = -30, shown as 30, giving "GMT
	 * -3:30".
	 */
	private String displayTimeZone(TimeZone timeZone) {
	    long hours = TimeUnit.MILLISECONDS.toHours(timeZone.getRawOffset());
	    long minutes = TimeUnit.MILLISECONDS.toMinutes(timeZone.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours);
	    minutes = Math.abs(minutes);
	    String result = "";
	    // Only positive hours get an explicit plus sign; negative hours carry their own minus, and
	    // zero shows as "GMT 0:00".
	    if (hours > 0) {
	        result = String.format("%s (GMT +%d:%02d)", timeZone.getID(), hours, minutes);
	    } else {
	        result = String.format("%s (GMT %d:%02d)", timeZone.getID(), hours, minutes);
	    }
	    return result;
	}

	/**
	 * Copies each icon of the chosen set from ./images/<set>/ over the matching file in ./images;
	 * the first failing copy throws and stops the rest, leaving earlier copies in place.
	 */
	private void copyDispenserIcons(String sourceFolder) throws IOException {
		// attendant icon.
		copyFile(String.format("./images/%s/attendant.png", sourceFolder.toLowerCase()), "./images/attendant.png");	
		// calling icon.
		copyFile(String.format("./images/%s/calling1.png", sourceFolder.toLowerCase()), "./images/calling1.png");
		copyFile(String.format("./images/%s/calling2.png", sourceFolder.toLowerCase()), "./images/calling2.png");
		// closed icon.
		copyFile(String.format("./images/%s/closed.png", sourceFolder.toLowerCase()), "./images/closed.png");
		// dispensing icon.
		copyFile(String.format("./images/%s/dispensing1.png", sourceFolder.toLowerCase()), "./images/dispensing1.png");
		copyFile(String.format("./images/%s/dispensing2.png", sourceFolder.toLowerCase()), "./images/dispensing2.png");
		copyFile(String.format("./images/%s/dispensing3.png", sourceFolder.toLowerCase()), "./images/dispensing3.png");
		// held icon.
		copyFile(String.format("./images/%s/held.png", sourceFolder.toLowerCase()), "./images/held.png");
		// lifted icon.
		copyFile(String.format("./images/%s/nozzlelifted.png", sourceFolder.toLowerCase()), "./images/nozzlelifted.png");
		// offline icon.
		copyFile(String.format("./images/%s/offline.png", sourceFolder.toLowerCase()), "./images/offline.png");
		// opt reserved icon.
		copyFile(String.format("./images/%s/optreserved.png", sourceFolder.toLowerCase()), "./images/optreserved.png");
		// ready icon.
		copyFile(String.format("./images/%s/ready.png", sourceFolder.toLowerCase()), "./images/ready.png");
		// reserved icon.
		copyFile(String.format("./images/%s/reserved.png", sourceFolder.toLowerCase()), "./images/reserved.png");
		// temporary stop icon.
		copyFile(String.format("./images/%s/tempstop1.png", sourceFolder.toLowerCase()), "./images/tempstop1.png");
		copyFile(String.format("./images/%s/tempstop2.png", sourceFolder.toLowerCase()), "./images/tempstop2.png");
	}

	/**
	 * Overwrites the destination with a byte copy of the source in 1024-byte chunks; errors while
	 * closing either stream are ignored.
	 */
	public void copyFile(String sourceFileName, String destinationFileName) throws IOException {
		InputStream inputStream = null;
	    OutputStream outputStream = null;
	    
	    try {
	        inputStream = new FileInputStream(sourceFileName);
	        outputStream = new FileOutputStream(destinationFileName);
	  
	        byte[] buffer = new byte[1024];
	  
	        int length;
	  
	        // read returns -1 at end of file, which ends the loop; for a non-empty buffer it never
	        // returns 0.
	        while ((length = inputStream.read(buffer)) > 0) {
	            outputStream.write(buffer, 0, length);
	        }
	    }
	    finally {
	    	try {if (inputStream != null ) inputStream.close(); } catch(IOException e) {}
	    	try {if (outputStream != null ) outputStream.close(); } catch(IOException e) {}
	    }

	}
	
	/**
	 * Edits the field the alphanumeric keypad is pointed at: navigation keys move the caret, a
	 * whole selection is replaced, and other keys insert or delete at the caret.
	 */
	public void keyPress(KeyPressEvent e, int key, JTextField control) {
		// The navigation branch clears any selection before moving the caret, and Left or Right
		// beeps and stops at either end of the text.
		int caretPosition = control.getCaretPosition();
		// keypad navigation codes: 2 home, 3 end, 16 right, 17 left
		if (key == 16 || key == 17 || key == 2 || key == 3) {
			control.setSelectionStart(0);
			control.setSelectionEnd(0);
			switch(key) {
				case 2:
					caretPosition = 0;
					break;
				case 3:
					caretPosition = control.getText().length();
					break;
				case 16:
					caretPosition += 1;
					if (caretPosition > control.getText().length()) {
						caretPosition =	control.getText().length();
						Toolkit.getDefaultToolkit().beep();
					}
					break;
				case 17:
					caretPosition -= 1;
					if (caretPosition < 0 ) {
						caretPosition = 0;
						Toolkit.getDefaultToolkit().beep();
					}
					break;
			}
			control.setCaretPosition(caretPosition);		
		}
		else if (control.getSelectionStart() == 0 && control.getSelectionEnd() == control.getText().length() && control.getText().length() > 0) {
			control.setText("");
			if (key != KeyEvent.VK_BACK_SPACE) {
				String fieldValue = control.getText();
				fieldValue += (char) key;
				control.setText(fieldValue);
			}
		}
		else {
			// For "ABC" with the caret at 1, key X gives "AXBC" with the caret at 2; backspace
			// with the caret at 2 gives "AC" with the caret at 1; backspace at position 0 only
			// beeps.
			String fieldValue = control.getText();
			
        	if (key == KeyEvent.VK_BACK_SPACE ) {
        		if (fieldValue.length() > 0 && caretPosition > 0) {
        			if (caretPosition == fieldValue.length()) {
        				fieldValue = fieldValue.substring(0, fieldValue.length() - 1);
        			}
        			else {
        				fieldValue = fieldValue.substring(0, caretPosition - 1) + fieldValue.substring(caretPosition, fieldValue.length());
        			}
        			caretPosition -= 1;
        		}
        		else {
        			Toolkit.getDefaultToolkit().beep();
        		}
        	}
        	else {
        		if (caretPosition == fieldValue.length()) {
            		fieldValue += (char) key;
        		}
        		else {
        			fieldValue = fieldValue.substring(0, caretPosition) + (char) key + fieldValue.substring(caretPosition, fieldValue.length());
        		}
        		caretPosition += 1;
        	}
		
        	control.setText(fieldValue);
        	control.setCaretPosition(caretPosition);
        } // end overall if
	} // end keypress function
	
	/**
	 * Builds the signature from a disk serial number followed by an Ethernet MAC address without
	 * colons; either part is empty when its line is not found.
	 */
	protected String getHardwareSignature() throws Exception {
        BufferedReader bufferedReader = null;
        String ssID = "";
        String macAddress = "";
        String line = null;
        Process process = Runtime.getRuntime().exec("sudo hdparm -i /dev/sda");
        // The disk query gets two seconds; a timeout or non-zero exit throws, and the caller turns
        // any exception into an error dialog.
        if (process.waitFor(2, TimeUnit.SECONDS)) {
        	if (process.exitValue() == 0) {
        		try {
        			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        	        while ((line = bufferedReader.readLine()) != null) {
        	        	if (line.contains("SerialNo=")) {
        	    			// The serial is everything after "SerialNo=" to the end of that line,
        	    			// including any spaces it contains.
        	    			ssID = line.substring(line.indexOf("SerialNo=") + 9, line.length());
        	        		break;
        	        	}
        	        }
        		}
        		finally {
        			if (bufferedReader != null) {
        				try {bufferedReader.close(); } catch (IOException e) {}
        			}
        		}
        		line = null;
        		bufferedReader = null;
        		process = null;
		        // Unlike the disk query, this command is waited on with no time limit.
		        process = Runtime.getRuntime().exec("sudo nmcli");
		        if (process.waitFor() == 0) {
		        	try {
		        		bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		        		while ((line = bufferedReader.readLine()) != null) {
		        			if (line.contains("), ") && line.toLowerCase().contains("ethernet")) {
		        	        	// Takes the 17 characters after the first "), " on the first line
		        	        	// mentioning ethernet, the length of a colon-separated MAC
		        	        	// address; removing the colons leaves 12.
		        	        	macAddress = line.substring(line.indexOf("), ") + 3, line.indexOf("), ") + 20);
		        	        	macAddress = macAddress.replace(":", "");
		        	        	break;
		        			}
		        		}
		        	}
		        	finally {
		        		bufferedReader.close();
		        	}
		        }
		        else {
		        	throw new Exception("Shell command (2) proess execution exception");
		        }
        	}	
        	else {
        		throw new Exception("Shell command (1) process execution exception");
        	}
        }
        else {
        	throw new Exception("Shell command (1) process wait timeout exception");
        }
		// Both parts are concatenated with no separator.
		return ssID + macAddress;    
    } // end method getHardwareSignature

	@Override
	public void keyPress(NumericKeyPressEvent e, int key, JTextField control) {
		// A selection spanning the whole text clears it first, even for empty text, so setText
		// leaves the caret at 0 before the key is applied.
		if (control.getSelectionStart() == 0 && control.getSelectionEnd() == control.getText().length() ) {
			control.setText("");	
		}
		// Same insert and backspace rules as the alphanumeric handler: a key is inserted at the
		// caret and the caret moves right, while backspace removes the character left of the caret
		// or beeps at position 0.
		int cursorPosition = control.getCaretPosition();
		String fieldValue = control.getText();
    	if (key == KeyEvent.VK_BACK_SPACE ) {
    		if (fieldValue.length() > 0 && cursorPosition > 0) {
    			if (cursorPosition == fieldValue.length()) {
    				fieldValue = fieldValue.substring(0, fieldValue.length() - 1);
    			}
    			else {
    				fieldValue = fieldValue.substring(0, cursorPosition - 1) + fieldValue.substring(cursorPosition, fieldValue.length());
    			}
    			cursorPosition -= 1;
    		}
    		else {
   				Toolkit.getDefaultToolkit().beep();
    		}
    	}
    	else {
    		if (cursorPosition == fieldValue.length()) {
        		fieldValue += (char) key;
    		}
    		else {
    			fieldValue = fieldValue.substring(0, cursorPosition) + (char) key + fieldValue.substring(cursorPosition, fieldValue.length());
    		}
    		cursorPosition += 1;
    	}
    	control.setText(fieldValue);
    	control.setCaretPosition(cursorPosition);
	} // end method keyPress
} // end class TerminalConfigurationProperties
