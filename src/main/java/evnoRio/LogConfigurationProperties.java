/*
 * Shows a modal dialog in which the log level of four components, TPOS, fcc, host and web, is
 * picked from the same five choices. The constructor fills each combo box with those items and
 * then selects the current level. The TPOS level is parsed from the threshold filter line of
 * ./logback.xml, and the other three come from the Forecourt. Each combo's item listener sets its
 * own changed flag, and the constructor clears all four flags after loading. OK calls
 * doSaveChanges, which writes back only the flagged levels: TPOS into the file, the others through
 * the Forecourt. Levels and combo positions are translated by two index maps that must match the
 * item order.
 */
package evnoRio;

import ch.qos.logback.classic.Level;

import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class LogConfigurationProperties extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Each combo holds the five items from loadAvailableLogLevels, and its selected index is what
	 * the level maps convert.
	 */
	private JComboBox<ComboItem> comboBoxFcc = new JComboBox<ComboItem>();
	private JComboBox<ComboItem> comboBoxTpos = new JComboBox<ComboItem>();
	private JComboBox<ComboItem> comboBoxHost = new JComboBox<ComboItem>();
	private JComboBox<ComboItem> comboBoxWeb = new JComboBox<ComboItem>();

	/**
	 * Both source and target of the fcc, host and web levels: queried while loading and updated on
	 * OK.
	 */
	private Forecourt forecourt;

	/**
	 * Dirty flags, one per combo, set by that combo's item listener and read by doSaveChanges.
	 * They are reset to false after loading, so nothing is saved unless the user changes a
	 * selection.
	 */
	private boolean tposLoggingConfigurationChanged = false;
	private boolean fccLoggingConfigurationChanged = false;
	private boolean hostLoggingConfigurationChanged = false;
	private boolean webLoggingConfigurationChanged = false;

	/**
	 * Create the dialog.
	 */
	public LogConfigurationProperties(JFrame frame, Forecourt forecourt) 
	{
		super(frame);

		this.forecourt = forecourt;
		
		setModal(true);

		setResizable(false);

		setTitle("Log Configuration Properties");

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// This replaces the modality that setModal(true) set above, so the dialog blocks only the
		// windows of its own document.
		setModalityType(ModalityType.DOCUMENT_MODAL);

		// Centres the dialog on the primary screen. On systems other than Mac OS X, the first
		// screen device's bounds replace the toolkit's size. For a 1920x1080 screen, x = (1920 -
		// 562) / 2 = 679 and y = (1080 - 320) / 2 = 380.
		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		if (!System.getProperty("os.name").equalsIgnoreCase("Mac OS X")) {
			GraphicsDevice gs[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			screenWidth = gs[0].getDefaultConfiguration().getBounds().width;
			screenHeight = gs[0].getDefaultConfiguration().getBounds().height;
		}

		int width = 562;
		int height = 320;

		int x = (screenWidth - width) / 2;
		int y = (screenHeight - height) / 2;
		setBounds(x, y, width, height);

		// With a null layout, every control below is placed by its absolute setBounds coordinates.
		getContentPane().setLayout(null);
		getContentPane().setFont(new Font("Arial", Font.PLAIN, 24));

		JButton buttonOK = new JButton("OK");
		buttonOK.setBounds(229, 205, 150, 60);
		buttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A failure while saving is shown, then the dialog closes. A TPOS write that
				// throws stops the service updates after it.
				try {
					doSaveChanges();
				} catch (Exception ecc) {
					Toolkit.getDefaultToolkit().beep();
					JOptionPane.showMessageDialog(LogConfigurationProperties.this, "Error performing requested operation - " + ecc.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
				}
				// Disposing closes the modal dialog, so the caller's setVisible(true) call
				// returns.
				dispose();
				setVisible(false);
			}
		});
		buttonOK.setFont(new Font("Arial", Font.PLAIN, 24));
		getContentPane().add(buttonOK);

		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
				setVisible(false);
			}
		});
		btnCancel.setFont(new Font("Arial", Font.PLAIN, 24));
		btnCancel.setBounds(391, 205, 150, 60);
		getContentPane().add(btnCancel);

		JLabel lblTposApplication = new JLabel("TPOS Application:");
		lblTposApplication.setHorizontalAlignment(SwingConstants.RIGHT);
		lblTposApplication.setFont(new Font("Arial", Font.PLAIN, 24));
		lblTposApplication.setBounds(20, 24, 312, 32);
		getContentPane().add(lblTposApplication);

		comboBoxTpos.setMaximumRowCount(10);
		comboBoxTpos.setFont(new Font("Arial", Font.PLAIN, 24));
		comboBoxTpos.setBounds(344, 24, 201, 32);
		// An item change fires for both the deselected and the selected item, and either event
		// sets the flag. Changing away and back leaves the flag set, and the same level is written
		// again.
		comboBoxTpos.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) 
			{				
				tposLoggingConfigurationChanged = true;
			}
		});
		getContentPane().add(comboBoxTpos);

		JLabel lblFccApiService = new JLabel("FCC Api Service:");
		lblFccApiService.setHorizontalAlignment(SwingConstants.RIGHT);
		lblFccApiService.setFont(new Font("Arial", Font.PLAIN, 24));
		lblFccApiService.setBounds(20, 67, 312, 32);
		getContentPane().add(lblFccApiService);

		comboBoxFcc.setMaximumRowCount(10);
		comboBoxFcc.setFont(new Font("Arial", Font.PLAIN, 24));
		comboBoxFcc.setBounds(344, 67, 201, 32);
		comboBoxFcc.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) 
			{				
				fccLoggingConfigurationChanged = true;
			}
		});
		getContentPane().add(comboBoxFcc);

		JLabel lblHostPassthroughService = new JLabel("Host Passthrough Service:");
		lblHostPassthroughService.setHorizontalAlignment(SwingConstants.RIGHT);
		lblHostPassthroughService.setFont(new Font("Arial", Font.PLAIN, 24));
		lblHostPassthroughService.setBounds(20, 111, 312, 32);
		getContentPane().add(lblHostPassthroughService);

		comboBoxHost.setMaximumRowCount(10);
		comboBoxHost.setFont(new Font("Arial", Font.PLAIN, 24));
		comboBoxHost.setBounds(344, 111, 201, 32);
		comboBoxHost.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) 
			{				
				hostLoggingConfigurationChanged = true;
			}
		});
		
		getContentPane().add(comboBoxHost);

		JLabel lblWebConfigurationService = new JLabel("Web Configuration Service:");
		lblWebConfigurationService.setHorizontalAlignment(SwingConstants.RIGHT);
		lblWebConfigurationService.setFont(new Font("Arial", Font.PLAIN, 24));
		lblWebConfigurationService.setBounds(20, 155, 312, 32);
		getContentPane().add(lblWebConfigurationService);

		comboBoxWeb.setMaximumRowCount(10);
		comboBoxWeb.setFont(new Font("Arial", Font.PLAIN, 24));
		comboBoxWeb.setBounds(344, 155, 201, 32);
		comboBoxWeb.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) 
			{				
				webLoggingConfigurationChanged = true;
			}
		});
		getContentPane().add(comboBoxWeb);

		// The items must exist before the selections below are made. Adding the first item to an
		// empty combo also selects it, so a combo that is never set shows Off.
		loadAvailableLogLevels();
		
		// Update controls
		try {
			// The four reads share one try block. If reading the TPOS file throws, fcc, host and
			// web are not queried, and every combo not yet set stays on Off.
			comboBoxTpos.setSelectedIndex(levelToComboItemIndex(getTPOSLogConfiguration()));
			comboBoxFcc.setSelectedIndex(levelToComboItemIndex(forecourt.requestServiceLogConfiguration("fcc")));
			comboBoxHost.setSelectedIndex(levelToComboItemIndex(forecourt.requestServiceLogConfiguration("host")));
			comboBoxWeb.setSelectedIndex(levelToComboItemIndex(forecourt.requestServiceLogConfiguration("web")));
		} catch (Exception ecc) {
		}

		// Loading the items and levels above fired the item listeners: only the user's changes count.
		tposLoggingConfigurationChanged = false;
		fccLoggingConfigurationChanged = false;
		hostLoggingConfigurationChanged = false;
		webLoggingConfigurationChanged = false;
	}

	
	/**
	 * Returns the level from the first line of ./logback.xml, relative to the working directory,
	 * that contains "thresholdfilter" in any case. Returns null when no line does. Read errors
	 * propagate to the caller.
	 */
	private Level getTPOSLogConfiguration() throws Exception
	{
		Level result = null;
		
		String logConfigurationFileFolder = "./";
		String logConfigurationFileName = "logback.xml"; 
		
		List<String> loggerConfigurationFileContent = new ArrayList<String>(Files.readAllLines(Paths.get(logConfigurationFileFolder, logConfigurationFileName), StandardCharsets.UTF_8));

		for (int i = 0; i < loggerConfigurationFileContent.size(); i++)
		{
			if ( loggerConfigurationFileContent.get(i).toLowerCase().contains("thresholdfilter" ))
			{
				String thresholdFilter = loggerConfigurationFileContent.get(i);
			
				// 7 is the length of "<level>", so start points just past the tag. For a line
				// ending <level>INFO</level></filter>, the substring is INFO and Level.toLevel
				// gives Level.INFO. An unrecognised name yields logback's default of DEBUG.
				int start = thresholdFilter.indexOf("<level>") + 7;
				int end = thresholdFilter.indexOf("</level>");
				
				String level = thresholdFilter.substring(start, end);
				result = Level.toLevel(level);
				
				break;
			}
		}

		return result;
	}

	
	/**
	 * Rewrites ./logback.xml with its first line containing "thresholdfilter" (in any case)
	 * replaced. All other lines are kept. If no line matches, the file is written back unchanged.
	 */
	private void setTPOSLogConfiguration(Level logLevel) throws Exception
	{
		String logbackFileFolder = "./";
		String logConfigurationFileName =  "logback.xml";
		
		List<String> loggerConfigurationFileContent = new ArrayList<String>(Files.readAllLines(Paths.get(logbackFileFolder, logConfigurationFileName), StandardCharsets.UTF_8));

		for (int i = 0; i < loggerConfigurationFileContent.size(); i++)
		{
			if ( loggerConfigurationFileContent.get(i).toLowerCase().contains("thresholdfilter" ))
			{
				// The whole line is replaced by a complete ThresholdFilter element indented with
				// two tabs, so any other text on that line is dropped.
				loggerConfigurationFileContent.set(i,
						String.format("\t\t<filter class=\"ch.qos.logback.classic.filter.ThresholdFilter\"><level>%s</level></filter>", logLevel.toString()));
				
				break;
			}
		}

		// Without options, Files.write creates or truncates the file, so the list that was read is
		// written back in full.
		Files.write(Paths.get(logbackFileFolder, logConfigurationFileName), loggerConfigurationFileContent, StandardCharsets.UTF_8);
	}
	
	
	/**
	 * Maps a level to its combo position: ERROR 1, INFO 2, DEBUG 3, TRACE 4. Anything else,
	 * including OFF, WARN and null, gives 0 (Off). The comparison uses ==, so it matches the Level
	 * constants themselves.
	 */
	private int levelToComboItemIndex(Level level)
	{
		int result = 0;
		if (level == Level.ERROR)
		{
			result = 1;
		}
		else if (level == Level.INFO)
		{
			result = 2;
		}
		else if (level == Level.DEBUG)
		{
			result = 3;
		}
		else if (level == Level.TRACE)
		{
			result = 4;
		}
		else
		{
			result = 0;
		}
		
		return result;
	}

	
	/**
	 * The inverse of levelToComboItemIndex: 1 ERROR, 2 INFO, 3 DEBUG, 4 TRACE. Any other index,
	 * including -1 when nothing is selected, gives OFF.
	 */
	private Level comboItemIndexToLevel(int index)
	{
		Level result = Level.OFF;
		if (index ==  1)
		{
			result = Level.ERROR;
		}
		else if (index == 2)
		{
			result = Level.INFO;
		}
		else if (index == 3)
		{
			result = Level.DEBUG;
		}
		else if (index == 4)
		{
			result = Level.TRACE;
		}
		else 
		{
			result = Level.OFF;
		}
		
		return result;
	}
	
	
	/**
	 * The item order must match levelToComboItemIndex and comboItemIndexToLevel, because those
	 * two map by position, not by the ComboItem value.
	 */
	private void loadAvailableLogLevels()
	{
			comboBoxTpos.addItem( new ComboItem(0, "Off"));
			comboBoxTpos.addItem( new ComboItem(1, "Error"));
			comboBoxTpos.addItem( new ComboItem(2, "Info"));
			comboBoxTpos.addItem( new ComboItem(3, "Debug"));
			comboBoxTpos.addItem( new ComboItem(4, "Trace"));
			
			comboBoxHost.addItem( new ComboItem(0, "Off"));
			comboBoxHost.addItem( new ComboItem(1, "Error"));
			comboBoxHost.addItem( new ComboItem(2, "Info"));
			comboBoxHost.addItem( new ComboItem(3, "Debug"));
			comboBoxHost.addItem( new ComboItem(4, "Trace"));
			
			comboBoxFcc.addItem( new ComboItem(0, "Off"));
			comboBoxFcc.addItem( new ComboItem(1, "Error"));
			comboBoxFcc.addItem( new ComboItem(2, "Info"));
			comboBoxFcc.addItem( new ComboItem(3, "Debug"));
			comboBoxFcc.addItem( new ComboItem(4, "Trace"));
			
			comboBoxWeb.addItem( new ComboItem(0, "Off"));
			comboBoxWeb.addItem( new ComboItem(1, "Error"));
			comboBoxWeb.addItem( new ComboItem(2, "Info"));
			comboBoxWeb.addItem( new ComboItem(3, "Debug"));
			comboBoxWeb.addItem( new ComboItem(4, "Trace"));
			
	}

	
	/**
	 * Saves in the order TPOS, fcc, host, web. A level is written only for a combo whose item
	 * listener has fired since the dialog loaded.
	 */
	private void doSaveChanges() throws Exception
	{
		// TPOS
		if (tposLoggingConfigurationChanged)
		{
			// The combo's position, not the ComboItem's own number, chooses the level that is
			// written.
			Level logLevel = comboItemIndexToLevel(comboBoxTpos.getSelectedIndex());
			setTPOSLogConfiguration( logLevel );
		}

		// FCC
		if (fccLoggingConfigurationChanged)
		{
			Level logLevel = comboItemIndexToLevel(comboBoxFcc.getSelectedIndex());
			// The service names passed here match those used to query the levels in the
			// constructor.
			forecourt.setServiceLogConfiguration(logLevel, "fcc");
		}

		// Host
		if (hostLoggingConfigurationChanged)
		{
			Level logLevel = comboItemIndexToLevel(comboBoxHost.getSelectedIndex());
			forecourt.setServiceLogConfiguration(logLevel, "host");
		}

		// Web
		if (webLoggingConfigurationChanged)
		{
			Level logLevel = comboItemIndexToLevel(comboBoxWeb.getSelectedIndex());
			forecourt.setServiceLogConfiguration(logLevel, "web");
		}
	}
}
