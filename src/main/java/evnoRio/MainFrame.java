/*
 * Runs a full-screen Swing maintenance console for a TPOS terminal, where each button starts one
 * operation. The operations are applying an update package, running SQL scripts, purging or
 * backing up databases, collecting logs, editing configuration, factory reset, connecting a VPN
 * and starting remote desktop. Settings are read from application.properties during construction,
 * and fcc.host serves both as the MySQL host for the TPOS and FCC schemas and as the host of the
 * forecourt HTTP service reached through a lazily created Forecourt. Long operations run on plain
 * threads, and backup completion arrives later through forecourtOperationChange, which compares
 * the shared expected and downloaded flags. An update can span two runs: the first copies in a new
 * utilities jar, records the package in the properties file and exits, and the next construction
 * resumes from the already extracted files.
 */
package evnoRio;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.samuelcampos.usbdrivedetector.USBDeviceDetectorManager;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.ibatis.jdbc.ScriptRunner;

/**
 * Registers itself with the Forecourt it creates, so backup progress events from the forecourt
 * service come back to forecourtOperationChange on this frame.
 */
public class MainFrame extends JFrame implements ForecourtOperationChangeListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Schema name placed in the TPOS JDBC URLs and passed to getDatabaseBackupArchiveFile when the
	 * TPOS backup event arrives.
	 */
	private static final String TPOSDatabase = "TPOS";
	/**
	 * Schema name for the forecourt controller database, used for the default connection in
	 * doApplySQLScriptOperation, for purging and for downloading the FCC backup.
	 */
	private static final String FCCDatabase = "FCC";
	/**
	 * User and password passed unchanged to every DriverManager.getConnection call in this class.
	 */
	private static final String dBUser = "DB_USER";
	private static final String dBPassword = "DB_PASSWORD";
	/**
	 * Seconds that executeProcess waits for reboot, VPN and remote-desktop commands; the chmod
	 * steps of an update pass 1 instead.
	 */
	private static int PROCESS_EXECUTION_TIMEOUT_SECS = 2;
	/**
	 * Taken from fcc.host, so the MySQL server and the forecourt HTTP service are assumed to be on
	 * the same host.
	 */
	private String databaseHost = "";
	/**
	 * Path of a package whose update was interrupted by the bootstrap exit; a non-null value
	 * naming an existing file makes the constructor resume that update.
	 */
	private String selectedUpdatePackage = null;
	/**
	 * Written by validateUpdatePackage and read by the SQL update loop, so validation must run
	 * before that loop; the loop stops when the database reports this exact string.
	 */
	private String updatePackageDatabaseVersion;
	/**
	 * Static progress counter shared by the static zipFile and by incrementFileIndex in the copy
	 * step; it is reset to zero before each phase so the progress bar restarts.
	 */
	private static int fileIndex = 0;
	private Properties properties = null;
	/**
	 * Relative to the working directory; the same file is read at startup and rewritten when the
	 * update package selection is stored or cleared.
	 */
	private String configurationPropertiesFileName = "./application.properties";
	/**
	 * Set only when a package in /tmp is chosen, and deleted after a successful update.
	 */
	private String localPackageFilename = "";
	/**
	 * Created on first use by the logging, log-file and backup operations, then reused for the
	 * life of the frame.
	 */
	private Forecourt forecourt = null;
	private int terminalId;
	/**
	 * Base URL of the forecourt service built in the constructor; a later configuration edit does
	 * not rebuild it.
	 */
	private String fccHost = null;
	/**
	 * The two Expected flags record which backups were requested, and the two Downloaded flags
	 * record which archives have arrived; signalDatabaseBackupOperationCompleted compares them.
	 */
	boolean tposDatabaseBackupExpected = false;
	boolean fccDatabaseBackupExpected = false;
	boolean fccDatabaseBackupDownloaded = false;
	boolean tposDatabaseBackupDownloaded = false;
	/**
	 * Set after the terminal configuration dialog is confirmed, so that doClose offers a reboot
	 * instead of exiting at once.
	 */
	boolean terminalConfigurationChanged = false;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {

		// With no arguments the console window is shown; any argument instead prints the version
		// and build date as a small JSON object on stdout and ends without a window.
		if(args.length == 0) {

			// Building the frame is queued on the Swing event thread, where Swing components must
			// be created.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					try {
						MainFrame frame = new MainFrame();
						frame.setVisible(true);
					} catch (Exception e) {
						// An exception escaping the constructor, such as a NumberFormatException
						// from a missing terminal.id, is printed here and no window is shown.
						e.printStackTrace();
					}
				}
			});
		}else {

			VersionInfo versionInfo = new VersionInfo();
			System.out.println(String.format("\n{\"version\": \"%s\",\"buildDate\": \"%s\"}\n",versionInfo.getVersion(),versionInfo.getBuildDate()));
		}
	}

	/**
	 * Create the frame.
	 */
	public MainFrame() {		

		// The UIManager keys that follow are set before any option pane or file chooser is built,
		// because these defaults are read when a component is created.
		getContentPane().setFont(new Font("Arial", Font.PLAIN, 24));	    

		//Globally set a custom font for button dialogs
		UIManager.put("OptionPane.buttonFont", new FontUIResource(new Font("Arial", Font.PLAIN, 32)));
		//Globally set a custom font for message dialogs
		UIManager.put("OptionPane.messageFont", new FontUIResource(new Font("Arial", Font.PLAIN, 24)));		
		//Globally set a custom font for selection file names
		UIManager.put("FileChooser.listFont", new FontUIResource(new Font("Arial", Font.PLAIN, 24)));

		setTitle("TPOS Utilities");
		setResizable(false);
		// setUndecorated must be called before the frame becomes displayable, so it stays ahead of
		// setVisible in main.
		setUndecorated(true);

		int screenWidth = java.awt.Toolkit.getDefaultToolkit().getScreenSize().width;
		int screenHeight = java.awt.Toolkit.getDefaultToolkit().getScreenSize().height;
		// Outside macOS the size of the first screen device replaces the toolkit size, so the
		// window is centred on that monitor.
		if(! System.getProperty("os.name").equalsIgnoreCase("Mac OS X")) {

			GraphicsDevice[] gs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

			screenWidth = gs[0].getDefaultConfiguration().getBounds().width;
			screenHeight = gs[0].getDefaultConfiguration().getBounds().height; 	   
		}

		JLabel labelTPOSLogo = new JLabel();
		// The image path is resolved against the working directory, and the label is sized from
		// the loaded icon's own width and height.
		labelTPOSLogo.setIcon(new ImageIcon("./images/tposlogo_light.png"));
		labelTPOSLogo.setBounds(275, 0, labelTPOSLogo.getIcon().getIconWidth(), labelTPOSLogo.getIcon().getIconHeight());
		getContentPane().add(labelTPOSLogo);

		// The fixed 957 by 388 window is centred: on a 1920 by 1080 screen, x = (1920 - 957) / 2 =
		// 481 and y = (1080 - 388) / 2 = 346.
		setBounds((screenWidth - 957) / 2, (screenHeight - 388) / 2, 957, 388);
		// With a null layout, every component is placed only by its setBounds call; the buttons
		// form a grid with columns at x 20, 329 and 636 and rows at y 92, 164, 236 and 308.
		getContentPane().setLayout(null);

		JButton btnApplyUpdates = new JButton("Apply Product Updates");
		btnApplyUpdates.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doApplyUpdates();
			}
		});
		btnApplyUpdates.setFont(new Font("Arial", Font.PLAIN, 24));
		btnApplyUpdates.setBounds(636, 236, 295, 60);
		getContentPane().add(btnApplyUpdates);

		JButton btnTerminalConfiguration = new JButton("Terminal Configuration");
		btnTerminalConfiguration.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doOpenTerminalConfigurationProperties();
			}
		});
		btnTerminalConfiguration.setFont(new Font("Arial", Font.PLAIN, 24));
		btnTerminalConfiguration.setBounds(20, 92, 295, 60);
		getContentPane().add(btnTerminalConfiguration);

		JButton btnPurge = new JButton("Purge Historical Data");
		btnPurge.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doPurgeHistoricalDataOperation();
			}
		});
		btnPurge.setFont(new Font("Arial", Font.PLAIN, 24));
		btnPurge.setBounds(329, 92, 295, 60);
		getContentPane().add(btnPurge);

		JButton btnApplySqlUpdates = new JButton("Apply SQL Updates");
		btnApplySqlUpdates.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				doApplySQLScriptOperation();
			}
		});
		btnApplySqlUpdates.setFont(new Font("Arial", Font.PLAIN, 24));
		btnApplySqlUpdates.setBounds(329, 236, 295, 60);
		getContentPane().add(btnApplySqlUpdates);

		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doClose();
			}
		});
		btnClose.setFont(new Font("Arial", Font.PLAIN, 24));
		btnClose.setBounds(636, 308, 295, 60);
		getContentPane().add(btnClose);

		JButton btnAbout = new JButton("About");
		btnAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doAbout();
			}
		});
		btnAbout.setFont(new Font("Arial", Font.PLAIN, 24));
		btnAbout.setBounds(329, 308, 295, 60);
		getContentPane().add(btnAbout);

		JButton btnBackupDatabase = new JButton("Backup Database(s)");
		btnBackupDatabase.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doBackupDatabaseOperation();
			}
		});
		btnBackupDatabase.setFont(new Font("Arial", Font.PLAIN, 24));
		btnBackupDatabase.setBounds(329, 164, 295, 60);
		getContentPane().add(btnBackupDatabase);

		JButton btnLaunchAnyDesk = new JButton("Start Remote Desktop");
		btnLaunchAnyDesk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doLaunchAnyDeskOperation();
			}
		});
		btnLaunchAnyDesk.setFont(new Font("Arial", Font.PLAIN, 24));
		btnLaunchAnyDesk.setBounds(20, 164, 295, 60);
		getContentPane().add(btnLaunchAnyDesk);

		JButton btnEstablishVpn = new JButton("Establish VPN");
		btnEstablishVpn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doConnectVpnOperation();
			}
		});
		btnEstablishVpn.setFont(new Font("Arial", Font.PLAIN, 24));
		btnEstablishVpn.setBounds(20, 236, 295, 60);
		getContentPane().add(btnEstablishVpn);

		JLabel lblUtilities = new JLabel("UTILITIES");
		lblUtilities.setFont(new Font("Arial Black", Font.BOLD, 30));
		lblUtilities.setBounds(498, 22, 212, 47);
		getContentPane().add(lblUtilities);

		JButton btnLoggingConfiguration = new JButton("Logging Configuration");
		btnLoggingConfiguration.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doGetLoggingConfigurationOperation();
			}
		});
		btnLoggingConfiguration.setFont(new Font("Arial", Font.PLAIN, 24));
		btnLoggingConfiguration.setBounds(636, 92, 295, 60);
		getContentPane().add(btnLoggingConfiguration);

		JButton btnGetLogFiles = new JButton("Get Log File(s)");
		btnGetLogFiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doGetLogFilesOperation();
			}
		});
		btnGetLogFiles.setFont(new Font("Arial", Font.PLAIN, 24));
		btnGetLogFiles.setBounds(636, 164, 295, 60);
		getContentPane().add(btnGetLogFiles);

		JButton btnFactoryReset = new JButton("Factory Reset");
		btnFactoryReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doFactoryResetOperation();
			}
		});
		btnFactoryReset.setFont(new Font("Arial", Font.PLAIN, 24));
		btnFactoryReset.setBounds(20, 308, 295, 60);
		getContentPane().add(btnFactoryReset);

		//Load Local Properties
		properties = new Properties();
		// The outer catch handles failures opening or reading the file; the inner finally closes
		// the stream and ignores any close error.
		try {

			InputStream inputStream = null;
			try {

				inputStream = new FileInputStream(configurationPropertiesFileName);
				// load a properties file
				properties.load(inputStream);			    	

				databaseHost = properties.getProperty("fcc.host");
				// A missing terminal.id makes parseInt throw NumberFormatException, which the
				// IOException catch does not handle, so it escapes the constructor.
				terminalId = Integer.parseInt(properties.getProperty("terminal.id"));
				selectedUpdatePackage = properties.getProperty("selected.update.package");

				fccHost = String.format("http://%s:%d",databaseHost,Integer.parseInt(properties.getProperty("fcc.port", "0").trim()));

			} finally {

				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		} catch (IOException ex) {			    	

			// On a read failure, databaseHost, terminalId, fccHost and selectedUpdatePackage keep
			// their field defaults, and the window still opens.
			java.awt.Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(this, "Error loading terminal configuration - " + ex.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
		}

		// Resumes an update that stopped at the bootstrap step, passing resuming=true so the
		// already extracted /tmp/tpos contents are reused.
		if(selectedUpdatePackage != null) {

			if(new File(selectedUpdatePackage).exists())
				doApplyTPOSUpdatePackageOperation(selectedUpdatePackage,true);
		}
	}

	/**
	 * Requires two confirmations before running tpos-factory-reset.sh from the working directory.
	 */
	protected void doFactoryResetOperation() {

		if (JOptionPane.showConfirmDialog(this, "*** WARNING *** This operation will return the terminal to the factory issued default status.\nAll configuration, historic and operational data such as Products & Discounts & Accounts etc will be deleted.\n"
				+ "Once done this data can NOT be recovered.\nIt is recommended a database backup is first performed.\n"		
				+ "Do you wish to proceed?",

				"Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

			// JOptionPane.OK_OPTION and YES_OPTION share the value 0, so pressing OK on this
			// OK/Cancel dialog passes the check.
			if (JOptionPane.showConfirmDialog(this, "This is your FINAL warning.\nPlease carefully consider the consequences of this action.\nAre you sure you wish to proceed?",

					"Factory Reset", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {

				try {

					// waitFor has no timeout here, so the event thread, and with it the whole
					// window, waits until the script exits; a non-zero exit code is reported as an
					// error.
					Process process = Runtime.getRuntime().exec("./tpos-factory-reset.sh");
					int processResult = process.waitFor();

					if(processResult != 0)
						throw new Exception(String.format("tpos-factory-reset.sh execution exception.\nResult code (%d) returned.",processResult));							
					
	    			//Successfull change
	    			JOptionPane.showMessageDialog(this, "Tpos factory reset operation completed.", "Success", JOptionPane.INFORMATION_MESSAGE);

				}catch (Exception e) {

					java.awt.Toolkit.getDefaultToolkit().beep();
					JOptionPane.showMessageDialog(this, "Error performing requested operation - " + e.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Opens the logging configuration dialog against the shared Forecourt, connecting it first if
	 * no earlier operation has done so.
	 */
	protected void doGetLoggingConfigurationOperation() {

		try {

			// This creation block is repeated in the log-file and backup operations; the listener
			// registration is what routes backup events to forecourtOperationChange.
			if(forecourt == null) {

				forecourt = new Forecourt(fccHost);
				forecourt.addForecourtOperationChangeListener(this);
				forecourt.connect(terminalId);
			}

			LogConfigurationProperties logConfigurationPropertiesDialog = new LogConfigurationProperties(this,forecourt);
			logConfigurationPropertiesDialog.setVisible(true);

		} catch (Exception e) {

			java.awt.Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(this, "Error performing requested operation - " + e.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	protected void doGetLogFilesOperation() {

		try {

			if(forecourt == null) {

				forecourt = new Forecourt(fccHost);
				forecourt.addForecourtOperationChangeListener(this);
				forecourt.connect(terminalId);
			}

			LogFilesSelection logFilesSelectionDialog = new LogFilesSelection(this);
			logFilesSelectionDialog.setVisible(true);

			// Nothing is requested unless the selection dialog was confirmed.
			if(logFilesSelectionDialog.getModalResult()) {

				//Inform user of background operation
				JOptionPane.showMessageDialog(this, "Log(s) archiving & retrieval will start in the background.\nNormal operations will resume.", "Log(s) Request", JOptionPane.INFORMATION_MESSAGE);
				JOptionPane.showMessageDialog(this, "This may take several minutes.\nPlease be patient.\nDo NOT unplug usb drive until advised", "log Archiving", JOptionPane.WARNING_MESSAGE);

				// A value of 0 limits the TPOS application logs to tpos.log, and -1 asks for every
				// file; the same value is passed to each forecourt service request.
				int logCollectionDaysPrior = 0;

				//All log files requested - no date filter
				if(logFilesSelectionDialog.isAllLogFilesSelected())
					logCollectionDaysPrior = -1;

				final int daysPrior = logCollectionDaysPrior;

				// Each selected source is requested in turn on this worker thread; a failure shows
				// its own dialog and moves on to the next source instead of stopping.
				new Thread(()->{

					if(logFilesSelectionDialog.isFccApiServiceSelected()) {

						try {

							forecourt.getServiceLogFiles("fcc-api-service",daysPrior);
						}catch(Exception e) {

							java.awt.Toolkit.getDefaultToolkit().beep();
							JOptionPane.showMessageDialog(this, "Error requesting FCC API Service Logs - " + e.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
						}
					}

					if(logFilesSelectionDialog.isTposApplicationSelected()) {

						try {

							getApplicationLogs(daysPrior);
						}catch(Exception e) {

							java.awt.Toolkit.getDefaultToolkit().beep();
							JOptionPane.showMessageDialog(this, "Error requesting TPOS ApplicAtion Logs - " + e.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
						}
					}

					if(logFilesSelectionDialog.isHostPassthroughServiceSelected()) {

						try {

							forecourt.getServiceLogFiles("host-passthrough-service",daysPrior);
						}catch(Exception e) {

							java.awt.Toolkit.getDefaultToolkit().beep();
							JOptionPane.showMessageDialog(this, "Error requesting Host-Passthrough Service Logs - " + e.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
						}
					}

					if(logFilesSelectionDialog.isWebConfigurationServiceSelected()) {

						try {

							forecourt.getServiceLogFiles("web-config-service",daysPrior);
						}catch(Exception e) {

							java.awt.Toolkit.getDefaultToolkit().beep();
							JOptionPane.showMessageDialog(this, "Error requesting Web-Configuration Service Logs - " + e.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
						}
					}

					try {
						// Waits five seconds after the last request returns, then shows the
						// completion message, whether or not any request failed.
						Thread.sleep(5000);
					} catch (InterruptedException ex) {
					}

					JOptionPane.showMessageDialog(this, "Requested log files archived & copied to usb drive.\nIt is now safe to unplug the usb drive.", "Success", JOptionPane.INFORMATION_MESSAGE);
				}).start();				
			}

		} catch (Exception e) {

			java.awt.Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(this, "Error performing requested operation - " + e.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Writes tpos-logs.zip to the root of a detected removable drive, replacing any earlier
	 * archive of that name; with no drive it throws and the caller shows the message.
	 */
	private void getApplicationLogs(int daysPrior) throws Exception {

		USBDeviceDetectorManager manager = new USBDeviceDetectorManager();

		List<USBStorageDevice> usbStorageDevices = manager.getRemovableDevices();

		if(usbStorageDevices.size() > 0) {

			String usbDevice = null;

			// The loop overwrites usbDevice each time, so when several drives are attached the
			// last one listed receives the archive.
			for (USBStorageDevice usbStorageDevice : usbStorageDevices)
				usbDevice = usbStorageDevice.getRootDirectory().toString();	

			String sourceFolder = "./logs";
			String archiveFileName = "tpos-logs.zip";

			String[] logFiles = null;

			// A negative daysPrior takes every name listed in ./logs; any other value archives
			// only tpos.log.
			if(daysPrior < 0) {

				//No date filter - include all
				logFiles = new File(sourceFolder).list();
			}else {

				//Current TPOS log only
				logFiles = new String[1];
				logFiles[0] = "tpos.log";
			}

			byte[] buffer = new byte[1024];
			FileOutputStream fileOutputStream = null;
			ZipOutputStream zipOutputStream = null;

			try {

				//delete previous zip file
				new File(String.format("%s/%s",usbDevice, archiveFileName)).delete();

				//Get the ZipOutputStream that will hold the zipped file.
				fileOutputStream = new FileOutputStream(String.format("%s/%s",usbDevice, archiveFileName));
				// Each file's bytes are streamed into the archive in 1024-byte chunks.
				zipOutputStream = new ZipOutputStream(fileOutputStream);		        
				for (String file : logFiles) {

					FileInputStream fileInputStream = null;
					// Entry names take the source folder's name as a prefix, so ./logs/tpos.log is
					// stored as logs/tpos.log.
					ZipEntry zipEntry = new ZipEntry(new File(sourceFolder).getName() + File.separator + file);
					zipOutputStream.putNextEntry(zipEntry);
					try {

						fileInputStream = new FileInputStream(sourceFolder + File.separator + file);
						int len;

						while ((len = fileInputStream.read(buffer)) > 0)
							zipOutputStream.write(buffer, 0, len);

					} finally {

						if (fileInputStream != null)
							fileInputStream.close();
					}
				}
			} finally {

				// The zip stream is closed before the file stream, because closing it writes the
				// archive's trailing directory through the file stream.
				if (zipOutputStream != null)
					zipOutputStream.close();

				if (fileOutputStream != null) 
					fileOutputStream.close();
			}

		}else {

			throw new Exception("Device Error.\nNo USB drive detected.");
		}
	}

	/**
	 * Requests database backups from the forecourt service; the archives are downloaded later,
	 * when forecourtOperationChange receives the matching backup events.
	 */
	protected void doBackupDatabaseOperation() {

		try {

			if(forecourt == null) {

				forecourt = new Forecourt(fccHost);
				forecourt.addForecourtOperationChangeListener(this);
				forecourt.connect(terminalId);
			}

			if (JOptionPane.showConfirmDialog(this, "This may take several minutes & normal operations may be impared during this time.\nEnsure USB drive is connected.\nDo you wish to proceed?",

					"Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

				DatabaseBackupSelection databaseBackupSelectionDialog = new DatabaseBackupSelection(this);
				databaseBackupSelectionDialog.setVisible(true);

				if(databaseBackupSelectionDialog.getModalResult()) {

					final boolean backupFccDatabase = databaseBackupSelectionDialog.isFccDatabaseSelected();
					final boolean backupTposDatabase = databaseBackupSelectionDialog.isTposDatabaseSelected();

					// The flags are set on this thread before the worker starts, so an event
					// arriving at any point after a request finds them; clearing the Downloaded
					// flags keeps an earlier run's downloads from counting.
					tposDatabaseBackupExpected = backupTposDatabase;
					fccDatabaseBackupExpected = backupFccDatabase;

					fccDatabaseBackupDownloaded = false;
					tposDatabaseBackupDownloaded = false;

					// The worker only sends the requests, FCC first and then TPOS; a failed
					// request shows a dialog and does not stop the other one.
					new Thread(()->{

						if(backupFccDatabase) {

							try {

								forecourt.backupDatabase("FCC");

							}catch(Exception e) {

								java.awt.Toolkit.getDefaultToolkit().beep();
								JOptionPane.showMessageDialog(this, "Error requesting FCC database backup operation - " + e.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
							}
						}
						
						if(backupTposDatabase) {

							try {

								forecourt.backupDatabase("TPOS");

							}catch(Exception e) {

								java.awt.Toolkit.getDefaultToolkit().beep();
								JOptionPane.showMessageDialog(this, "Error requesting TPOS database backup operation - " + e.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
							}
						}
					}).start();
				}
			}

		} catch (Exception e2) {

			java.awt.Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(this, "Error performing requested operation - " + e2.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void doAbout() {

		// Shows the same version and build date that main prints when it is given an argument.
		VersionInfo versionInfo = new VersionInfo();
		JOptionPane.showMessageDialog(this, String.format("version: %s\nbuildDate: %s",
				versionInfo.getVersion(),
				versionInfo.getBuildDate()), "About TPOSUtilities", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Looks for a .pkg package in /tmp first, then falls back to choosing one from a USB drive
	 * through USBDriveFileSummary.
	 */
	protected void doApplyUpdates() {

		//filter to update packages
		final List<String> filter = new ArrayList<String>();
		filter.add("pkg");

		FilenameFilter filenameFilter = new FilenameFilter() { //anonymous inner class 

			public boolean accept(File dir, String name) {

				// The extension is compared without regard to case, so update.PKG is accepted
				// while update.pkg.bak is not, because its extension is bak.
				if(filter.stream().anyMatch(FilenameUtils.getExtension(name)::equalsIgnoreCase))
					return true;

				return false;
			}		
		};

		// Only the top level of /tmp is searched, and the first entry of listFiles is offered;
		// File.listFiles does not define the order of entries.
		File[] file = new File("/tmp").listFiles(filenameFilter);
		if (file.length > 0) {


			localPackageFilename = "/tmp/" + file[0].getName();
			int confirmation = JOptionPane.showConfirmDialog(this, String.format("Local package found - %s.\nUse this file?",localPackageFilename), 

					"Update Package Found", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			// Yes applies the /tmp package and Cancel aborts; No, or closing the dialog
			// (CLOSED_OPTION), falls through to the USB selection.
			if(confirmation == JOptionPane.YES_OPTION) {

				doApplyTPOSUpdatePackageOperation(localPackageFilename,false);

			}else if (confirmation == JOptionPane.CANCEL_OPTION) {

				return;

			}else {

				try {

					USBDriveFileSummary uSBDriveFileSummary = new USBDriveFileSummary(this,false,filter);
					uSBDriveFileSummary.setVisible(true);

					if(uSBDriveFileSummary.getModalResult())
						doApplyTPOSUpdatePackageOperation(uSBDriveFileSummary.getSelectedFileName(),false);

				}catch(Exception e1) {

					java.awt.Toolkit.getDefaultToolkit().beep();
					JOptionPane.showMessageDialog(this, "Error performing requested operation - " + e1.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		} else {			

			try {

				USBDriveFileSummary uSBDriveFileSummary = new USBDriveFileSummary(this,false,filter);
				uSBDriveFileSummary.setVisible(true);

				if(uSBDriveFileSummary.getModalResult())
					doApplyTPOSUpdatePackageOperation(uSBDriveFileSummary.getSelectedFileName(),false);

			}catch(Exception e1) {

				java.awt.Toolkit.getDefaultToolkit().beep();
				JOptionPane.showMessageDialog(this, "Error performing requested operation - " + e1.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
			}
		}		
	}

	protected void doClose() {

		// The VPN is always torn down first, and any failure there is suppressed by
		// doDisconnectVpnOperation.
		this.doDisconnectVpnOperation();

		if(terminalConfigurationChanged) {

			//Request POS restart
			if (JOptionPane.showConfirmDialog(this, "Terminal configuration changed.\nRestart terminal now?","Terminal Restart Required", 

					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {

				try {

					// If the reboot command fails or times out, the error is shown and the utility
					// stays open instead of exiting.
					executeProcess("sudo reboot now",PROCESS_EXECUTION_TIMEOUT_SECS);

				} catch (Exception e) {
					JOptionPane.showMessageDialog(this,"Restart request failed - " + e.getMessage(),"Unexpected Error",JOptionPane.ERROR_MESSAGE);
				}
			}else {

				// Terminate utility now
				System.exit(0);
			}

		}else {

			System.exit(0);
		}
	}

	/**
	 * Runs a user-chosen .sql file from a USB drive against either the FCC or the TPOS schema.
	 */
	private void doApplySQLScriptOperation() {

		//get user database selection	    
		DatabaseSelection databaseSelectionDialog = new DatabaseSelection(this);
		databaseSelectionDialog.setVisible(true);

		if(databaseSelectionDialog.getModalResult()) {

			Connection databaseConnection = null;
			try {

				// The FCC connection is opened by default and replaced by a TPOS connection when
				// TPOS is selected, so either way both connection attempts must reach the server.
				databaseConnection = DriverManager.getConnection (String.format("jdbc:mysql://%s:3306/%s?useLegacyDatetimeCode=false&useSSL=false&serverTimezone=%s",databaseHost,FCCDatabase,TimeZone.getDefault().getID()),dBUser,dBPassword);
				if(databaseSelectionDialog.isTposDatabaseSelected()) {
					databaseConnection.close();
					databaseConnection = DriverManager.getConnection (String.format("jdbc:mysql://%s:3306/%s?useLegacyDatetimeCode=false&useSSL=false&serverTimezone=%s",databaseHost,TPOSDatabase,TimeZone.getDefault().getID()),dBUser,dBPassword);
				}

				//filter SQL scripts only
				final List<String> filter = new ArrayList<String>();
				filter.add("sql");

				USBDriveFileSummary uSBDriveFileSummary = new USBDriveFileSummary(this,false,filter);
				uSBDriveFileSummary.setVisible(true);

				// If file selection is cancelled, nothing runs, and the connection is closed in
				// the outer finally.
				if(uSBDriveFileSummary.getModalResult()) {

					ScriptRunner scriptRunner = new ScriptRunner(databaseConnection);

					BufferedReader bufferedReader = null;
					FileWriter fileWriter = null;

					try {

						StringWriter stringWriter = new StringWriter();
						// ScriptRunner output is collected in memory and written to
						// ./logs/sql.log, replacing its previous contents, only after runScript
						// returns.
						scriptRunner.setLogWriter(new PrintWriter(stringWriter));

						bufferedReader = new BufferedReader(new FileReader(uSBDriveFileSummary.getSelectedFileName()));
						scriptRunner.runScript(bufferedReader);

						fileWriter = new FileWriter("./logs/sql.log");

						fileWriter.write(stringWriter.toString());

					} finally {

						if (fileWriter != null) {

							try {

								fileWriter.close();

							} catch (IOException e) {
							}
						}

						if (bufferedReader != null) {

							try {

								bufferedReader.close();

							} catch (IOException e) {
							}
						}
					}

					// The success message is shown once runScript returns without throwing; any
					// exception skips it and reaches the error dialog below.
					JOptionPane.showMessageDialog(this, "SQL updates applied.", "Success", JOptionPane.INFORMATION_MESSAGE);
				}

			} catch (Exception e1) {

				java.awt.Toolkit.getDefaultToolkit().beep();
				JOptionPane.showMessageDialog(this, "Error performing requested operation.\n- " + e1.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
			} finally {

				if (databaseConnection != null) {

					try {

						databaseConnection.close();

					} catch (SQLException e) {
					}
				}
			}
		}
	}

	/**
	 * Opens the terminal configuration dialog and, when it is confirmed, re-reads
	 * application.properties; the catch exists because the dialog's constructor or calls declare
	 * SQLException.
	 */
	protected void doOpenTerminalConfigurationProperties() {

		try {

			TerminalConfigurationProperties terminalConfigurationPropertiesDialog = new TerminalConfigurationProperties(this);
			terminalConfigurationPropertiesDialog.setVisible(true);				

			if(terminalConfigurationPropertiesDialog.getModalResult()) {

				//Load TPOS properties
				
				properties = new Properties();
				try {

					InputStream inputStream = null;
					try {

						inputStream = new FileInputStream("application.properties");
						// load a properties file
						properties.load(inputStream);			    	

						// Only databaseHost and terminalId are refreshed; fccHost,
						// selectedUpdatePackage and an already connected Forecourt keep the values
						// from startup.
						databaseHost = properties.getProperty("fcc.host");
						terminalId = Integer.parseInt(properties.getProperty("terminal.id"));

					} finally {

						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
							}
						}
					}
				} catch (IOException ex) {			    	
				}			
				
				// Set even if the reload above failed, because a read error is silently ignored;
				// doClose then offers a restart.
				terminalConfigurationChanged = true;		
			}

		} catch (SQLException e) {

			JOptionPane.showMessageDialog(this, "Error performing operation.\n- " +  e.getMessage() , "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Deletes rows older than a chosen date from selected TPOS and FCC tables after two
	 * confirmations.
	 */
	private void doPurgeHistoricalDataOperation() {

		Connection tposDatabaseConnection = null;
		Connection fccDatabaseConnection = null;
		try {

			// Both connections are opened before the date dialog appears, so an unreachable
			// database ends the operation before anything is asked.
			tposDatabaseConnection = DriverManager.getConnection (String.format("jdbc:mysql://%s:3306/%s?useLegacyDatetimeCode=false&useSSL=false&serverTimezone=%s",databaseHost,TPOSDatabase,TimeZone.getDefault().getID()),dBUser,dBPassword);
			fccDatabaseConnection = DriverManager.getConnection (String.format("jdbc:mysql://%s:3306/%s?useLegacyDatetimeCode=false&useSSL=false&serverTimezone=%s",databaseHost,FCCDatabase,TimeZone.getDefault().getID()),dBUser,dBPassword);			    			    

			PurgeHistoricalData purgeHistoricalData = new PurgeHistoricalData(this);
			purgeHistoricalData.setVisible(true);

			if(purgeHistoricalData.getModalResult()) {

				Date referenceDate = purgeHistoricalData.getSelectedDate();

				if (JOptionPane.showConfirmDialog(this, "*** WARNING *** This operation will purge ALL historical data prior to the selected date.\nOperational data such as Products & Discounts & Accounts will be retained.\nOnce done, historical data can NOT be recovered.\n"
						+ "It is recommended a database backup is first performed.\n"		
						+ "Do you wish to proceed?",

						"Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

					if (JOptionPane.showConfirmDialog(this, "This is your FINAL warning.\nPlease carefully consider the consequences of this action.\nAre you sure you wish to proceed?",

							"Purge", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {

						if(purgeHistoricalData.isTposDatabaseSelected()) {

							// Only rows strictly earlier than the selected date are removed; JDBC
							// connections start in auto-commit mode, so each delete commits on its
							// own, and a later failure leaves earlier deletions in place.
							try (PreparedStatement sqlDeleteSales = tposDatabaseConnection.prepareStatement("delete from SALE where TIMESTAMP<?")) {

								sqlDeleteSales.setObject(1, referenceDate);
								sqlDeleteSales.executeUpdate();
							}

							try (PreparedStatement sqlDeleteStockAdjustments = tposDatabaseConnection.prepareStatement("delete from STOCK_ADJUSTMENT where TIMESTAMP<?")) {

								sqlDeleteStockAdjustments.setObject(1, referenceDate);
								sqlDeleteStockAdjustments.executeUpdate();
							}

							try (PreparedStatement sqlDeleteSafeDeposits = tposDatabaseConnection.prepareStatement("delete from SAFE_DEPOSIT where TIMESTAMP<?")) {

								sqlDeleteSafeDeposits.setObject(1, referenceDate);
								sqlDeleteSafeDeposits.executeUpdate();
							}

							try (PreparedStatement sqlDeleteAccountSales = tposDatabaseConnection.prepareStatement("delete from ACCOUNT_SALE where TIMESTAMP<?")) {

								sqlDeleteAccountSales.setObject(1, referenceDate);
								sqlDeleteAccountSales.executeUpdate();
							}							

							// Reconciliation periods are chosen by their start time, so a period
							// that began before the date is removed even if it ended after it.
							try (PreparedStatement sqlDeleteReconciliationPeriod = tposDatabaseConnection.prepareStatement("delete from RECONCILIATION_PERIOD where START_TIMESTAMP<?")) {

								sqlDeleteReconciliationPeriod.setObject(1, referenceDate);
								sqlDeleteReconciliationPeriod.executeUpdate();
							}
						}

						if(purgeHistoricalData.isFccDatabaseSelected()) {

							// FCC tank and fuel deliveries are chosen by their end time; forecourt
							// configuration archives are chosen by their single timestamp.
							try (PreparedStatement sqlDeleteTankDeliveries = fccDatabaseConnection.prepareStatement("delete from TANK_DELIVERY where END_TIMESTAMP<?")) {

								sqlDeleteTankDeliveries.setObject(1, referenceDate);
								sqlDeleteTankDeliveries.executeUpdate();
							}

							try (PreparedStatement sqlDeleteDispenserTransactions = fccDatabaseConnection.prepareStatement("delete from FUEL_DELIVERY where END_TIMESTAMP<?")) {

								sqlDeleteDispenserTransactions.setObject(1, referenceDate);
								sqlDeleteDispenserTransactions.executeUpdate();							
							}

							try (PreparedStatement sqlDeleteForecourtBackups = fccDatabaseConnection.prepareStatement("delete from FORECOURT_CONFIGURATION_ARCHIVE where TIMESTAMP<?")) {

								sqlDeleteForecourtBackups.setObject(1, referenceDate);
								sqlDeleteForecourtBackups.executeUpdate();
							}

						}

						JOptionPane.showMessageDialog(this, "Purge operation completed", "Success", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}

		} catch (Exception e2) {

			java.awt.Toolkit.getDefaultToolkit().beep();
			JOptionPane.showMessageDialog(this, "Error performing requested operation - " + e2.getMessage(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
		}
		finally {

			try {

				if (tposDatabaseConnection != null)
					tposDatabaseConnection.close();
				if (fccDatabaseConnection != null)
					fccDatabaseConnection.close();

			}catch (SQLException ex) {
			}
		}
	}

	/**
	 * Applies an update package on a worker thread: extract, bootstrap the utilities jar if
	 * needed, validate, archive the current install, copy new files, fix script permissions, step
	 * the database version, then record the log.
	 */
	private void doApplyTPOSUpdatePackageOperation(String filename, boolean resuming) {

		//Display progress monitor	
		new Thread(()->{		

			String progressMonitorMessage = "TPOS updates starting...";
			if(resuming)
				progressMonitorMessage = "TPOS updates resuming...";

			// The 0 to 100 range is only for the first steps; setMaximum later resets it to the
			// file counts of the archive and copy phases.
			ProgressMonitor progressMonitor = new ProgressMonitor(this,"TPOS Update", progressMonitorMessage,0,100);

			List<String> tposUpdatesLog = new ArrayList<String>();
			FileWriter fileWriter = null;

			try {

				// With both delays set to zero, the monitor appears as soon as progress is first
				// set, instead of waiting to judge the operation's length.
				progressMonitor.setMillisToDecideToPopup(0);
				progressMonitor.setMillisToPopup(0);
				progressMonitor.setProgress(0);

				String tempDeploymentFolder = "/tmp/tpos";
				
				// A resumed run skips extraction, because the run before the bootstrap exit
				// already unpacked the package into /tmp/tpos.
				if(!resuming) {
					
					progressMonitor.setNote("Extracting contents...");
					unpackUpdatePackage(filename,tposUpdatesLog);
				}
				
				Path destinationFilePath = Paths.get("/usr/share/ttfuel/tpos/tposutilities.jar");
				// Bootstrap runs when the installed jar is more than an hour old: a jar modified
				// three hours ago is copied over and the utility exits, while after a restart ten
				// minutes later the fresh jar is newer than the cut-off and this block is skipped.
				long cutOff = System.currentTimeMillis() - 3600000;
				if (Files.getLastModifiedTime(destinationFilePath).to(TimeUnit.MILLISECONDS) < cutOff) {
					
					progressMonitor.setNote("Boot-strapping...");
					
					Path sourceFilePath = Paths.get(tempDeploymentFolder + "/tposutilities.jar");
					
					//Copy T-POS Utilities Jar file from update package
					tposUpdatesLog.add(String.format("Copying %s to %s",sourceFilePath,destinationFilePath));
					
					Files.copy(
							sourceFilePath, 
							destinationFilePath, 
							StandardCopyOption.REPLACE_EXISTING);

					try {

						// The log collected so far is written before the exit, so the extraction
						// and jar copy are recorded even though the update is unfinished.
						fileWriter = new FileWriter("./logs/tposupdate.log");
						for(String logEntry : tposUpdatesLog) {

							fileWriter.write(logEntry + System.lineSeparator());
						}

					} finally {

						if (fileWriter != null) {

							try {

								fileWriter.close();

							} catch (IOException e1) {
							}
						}
					}
					
					//Inform user of background process
					JOptionPane.showMessageDialog(this, "Boot strap successfull.\nTPOS Utilities needs to close.\nPlease restart TPOS Utilities to resume update.", "Action Required", JOptionPane.INFORMATION_MESSAGE);
					
					//Cache selected update package filename 
					this.properties.setProperty("selected.update.package",filename);
					// Storing selected.update.package is what makes the next constructor call
					// resume this update.
					this.properties.store(new FileOutputStream(configurationPropertiesFileName), null);						
					
					//Terminate the Utility application				
					System.exit(0);	
				}				

				Path sourceDir = Paths.get(tempDeploymentFolder);								 
				progressMonitor.setNote("Validating package... ");

				// Validation also sets updatePackageDatabaseVersion, which the SQL loop below
				// needs as its stopping value.
				if(validateUpdatePackage(tposUpdatesLog)) { 

					//Date format for the archive file name			 
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					progressMonitor.setNote("Archiving existing files...");

					String tposInstallationFolder = "/usr/share/ttfuel/tpos";
					Path archiveDir = Paths.get(tposInstallationFolder);
					try (Stream<Path> archivePaths = Files.walk(archiveDir)) {
						// Files.walk counts the root and every directory as well as files, while
						// zipFile advances only for non-hidden files, so the bar can finish short
						// of its maximum.
						progressMonitor.setMaximum((int)archivePaths.count());
					}
					fileIndex = 0;

					// The archive name carries only the day, so a second update on the same day
					// writes over that day's archive.
					String archiveFileName = "/usr/share/ttfuel/tpos.revisions/tpos-backup-" + simpleDateFormat.format(new Date()) + ".zip";
					
					//Archive the existing installation
					tposUpdatesLog.add(String.format("Creating Archive %s",archiveFileName));					

					FileOutputStream fileOutputStream = null;
					ZipOutputStream zipOutputStream = null;

					try {

						fileOutputStream = new FileOutputStream(archiveFileName);
						zipOutputStream = new ZipOutputStream(fileOutputStream);

						File fileToZip = new File(tposInstallationFolder);
						// Entry names start from the folder's own name, so
						// /usr/share/ttfuel/tpos/images/a.png is stored as tpos/images/a.png.
						zipFile(fileToZip, fileToZip.getName(), zipOutputStream,progressMonitor,tposUpdatesLog);

					} finally {	
						if (zipOutputStream != null) {

							try {

								zipOutputStream.close();				

							} catch (IOException e) {
							}
						}

						if (fileOutputStream != null) {

							try {

								fileOutputStream.close();	

							} catch (IOException e) {
							}
						}
					}							

					// The counter and the bar restart for the copy phase, whose maximum is the
					// walk count of /tmp/tpos.
					progressMonitor.setProgress(0);				
					fileIndex = 0;
					try (Stream<Path> sourcePaths = Files.walk(sourceDir)) {
						progressMonitor.setMaximum((int)sourcePaths.count());
					}

					progressMonitor.setNote("Copying update package files...");

					//update terminal software
					Path destinationDir = Paths.get(tposInstallationFolder);			

					try (Stream<Path> sourcePaths = Files.walk(sourceDir)) {

						// Files.walk lists a directory before its contents, so each target folder
						// exists before the files inside it are copied.
						sourcePaths.forEach(sourcePath -> {

							try {

								// Maps each source path onto the install folder, so
								// /tmp/tpos/images/x.png targets
								// /usr/share/ttfuel/tpos/images/x.png.
								Path targetPath = destinationDir.resolve(sourceDir.relativize(sourcePath));

								//Exclude status images & customer logo & application & osframeworkversion files & backup folder
								if (sourcePath.toString().toLowerCase().contains("images/ready") || 
										sourcePath.toString().toLowerCase().contains("images/held") ||	
										sourcePath.toString().toLowerCase().contains("images/calling1") ||
										sourcePath.toString().toLowerCase().contains("images/calling2") ||
										sourcePath.toString().toLowerCase().contains("images/dispensing1") ||
										sourcePath.toString().toLowerCase().contains("images/dispensing2") ||
										sourcePath.toString().toLowerCase().contains("images/dispensing3") ||
										sourcePath.toString().toLowerCase().contains("images/nozzlelifted") ||
										sourcePath.toString().toLowerCase().contains("images/tempstop1") || 
										sourcePath.toString().toLowerCase().contains("images/tempstop2") || 
										sourcePath.toString().toLowerCase().contains("images/offline") ||
										sourcePath.toString().toLowerCase().contains("images/reserved") ||
										sourcePath.toString().toLowerCase().contains("images/optreserved") ||
										sourcePath.toString().toLowerCase().contains("images/closed") || 
										sourcePath.toString().toLowerCase().contains("images/attendant") || 
										sourcePath.toString().toLowerCase().contains("images/calling") ||
										sourcePath.toString().toLowerCase().contains("images/driveoff") ||
										sourcePath.toString().toLowerCase().contains("images/customerlogo") ||

										sourcePath.toString().toLowerCase().contains("application") ||
										sourcePath.toString().toLowerCase().contains("osframeworkversion") ||
										sourcePath.toString().toLowerCase().contains("images/backup")) {

									//Ignore								

								}else {

									// Reached only when the lower-cased full path contains none of
									// the excluded fragments; the match is on substrings anywhere
									// in the path, so /tmp/tpos/application.properties is kept out
									// because it contains "application".
									progressMonitor.setNote(String.format("Copying %s...",sourcePath.getFileName()));

									tposUpdatesLog.add(String.format("Copying %s to %s",sourcePath,targetPath));

									//Copying...
									Files.copy(
											sourcePath, 
											targetPath, 

											StandardCopyOption.REPLACE_EXISTING);
								}

								// Skipped paths are counted too, so the progress keeps pace with
								// the walk count set above.
								incrementFileIndex();

								progressMonitor.setProgress(fileIndex);

							} catch (IOException ex ) {

								System.out.format("I/O error: %s%n", ex);				
								// A folder already installed keeps its files, copied one by one; a file that
								// fails to copy stops the update.
								if(!Files.isDirectory(sourcePath))
									throw new UncheckedIOException(ex);
							}
						});
					}

					try {

						// Failure to delete the temporary folder is ignored, and the update
						// continues.
						progressMonitor.setNote("Cleaning up temp files...");

						//remove update files folder
						FileUtils.deleteDirectory(new File(tempDeploymentFolder));					
						tposUpdatesLog.add(String.format("Removing temp folder %s",tempDeploymentFolder));

					} catch (IOException e1) {						
					}

					// Each older script name is removed on its own; delete returns false when the
					// file is absent, and then nothing is logged.
					String shellScriptFileName = "";

					try {

						shellScriptFileName = "./networksettings.sh";

						if(new File(shellScriptFileName).delete())					
							tposUpdatesLog.add(String.format("Removing redundant shell script %s",shellScriptFileName));

					}catch(Exception e2) {}

					try {

						shellScriptFileName = "./specialupdates.sh";

						if(new File(shellScriptFileName).delete())					
							tposUpdatesLog.add(String.format("Removing redundant shell script %s",shellScriptFileName));

					}catch(Exception e2) {}

					try {

						shellScriptFileName = "./tposutilities.sh";

						if(new File(shellScriptFileName).delete())					
							tposUpdatesLog.add(String.format("Removing redundant shell script %s",shellScriptFileName));

					}catch(Exception e2) {}

					// Each chmod gets a one-second timeout; a failure throws out to the error
					// handler, so the SQL steps after it do not run.
					progressMonitor.setNote("Restoring file privileges...");
					tposUpdatesLog.add("Restoring enable-local-services.sh executable privileges.");
					executeProcess("sudo chmod 755 ./enable-local-services.sh",1);

					tposUpdatesLog.add("Restoring disable-local-services.sh executable privileges.");
					executeProcess("sudo chmod 755 ./disable-local-services.sh",1);

					tposUpdatesLog.add("Restoring install-anydesk.sh executable privileges.");
					executeProcess("sudo chmod 755 ./install-anydesk.sh",1);

					tposUpdatesLog.add("Restoring network-settings.sh executable privileges.");
					executeProcess("sudo chmod 755 ./network-settings.sh",1);

					tposUpdatesLog.add("Restoring peripherals.sh executable privileges.");
					executeProcess("sudo chmod 755 ./peripherals.sh",1);

					tposUpdatesLog.add("Restoring special-updates.sh executable privileges.");
					executeProcess("sudo chmod 755 ./special-updates.sh",1);

					tposUpdatesLog.add("Restoring tpos-factory-reset.sh executable privileges.");
					executeProcess("sudo chmod 755 ./tpos-factory-reset.sh",1);

					tposUpdatesLog.add("Restoring tpos.sh executable privileges.");
					executeProcess("sudo chmod 755 ./tpos.sh",1);

					tposUpdatesLog.add("Restoring tpos-utilities.sh executable privileges.");
					executeProcess("sudo chmod 755 ./tpos-utilities.sh",1);

					//Apply any SQL updates required
					String currentDatabaseVersion = getCurrentDatabaseVersion();
					while(currentDatabaseVersion.equals(updatePackageDatabaseVersion) == false)  {

						progressMonitor.setNote(String.format("Applying version %s SQL updates...",currentDatabaseVersion));

						tposUpdatesLog.add(String.format("Applying version %s SQL updates...",currentDatabaseVersion));

						//Generate update file for current version
						String updatesFileName = generateSQLUpdatesFile(currentDatabaseVersion);

						//Apply to database
						Connection databaseConnection;					    
						// A fresh TPOS connection is opened for each version step and closed in
						// the finally below.
						databaseConnection = DriverManager.getConnection (String.format("jdbc:mysql://%s:3306/%s?useLegacyDatetimeCode=false&useSSL=false&serverTimezone=%s",databaseHost,TPOSDatabase,TimeZone.getDefault().getID()),dBUser,dBPassword);
						ScriptRunner scriptRunner = new ScriptRunner(databaseConnection);

						Reader bufferedReader = null;
						try {

						    bufferedReader = new BufferedReader(new FileReader(updatesFileName));
							StringWriter stringWriter = new StringWriter();

							scriptRunner.setLogWriter(new PrintWriter(stringWriter));
						    scriptRunner.runScript(bufferedReader);

						    tposUpdatesLog.add(stringWriter.toString());
						    // The version is read after the script has run, so it names the
						    // version that special-updates.sh is about to follow.
						    tposUpdatesLog.add(String.format("Applying version %s Special Updates.",getCurrentDatabaseVersion()));
						    
						    // special-updates.sh runs once after each version's SQL script, and a
						    // non-zero exit ends the update.
						    executeSpecialUpdates();

						    // The loop advances only if the script changed the stored version; if
						    // it did not, the same version's file is generated and run again.
						    currentDatabaseVersion = getCurrentDatabaseVersion();

						}finally {

							if (bufferedReader != null) {

								try {

									bufferedReader.close();

								} catch (IOException e1) {
								}
							}

							try {

								databaseConnection.close();

							} catch (SQLException e1) {
							}
						}
					}

					//Remove update package					
					new File(localPackageFilename).delete();

					// Reached only after every version step has finished.
					progressMonitor.setNote("Update Completed");

					tposUpdatesLog.add("T-POS update package successfully applied.");

					//Successfull change
					JOptionPane.showMessageDialog(this, "Update applied.", "Success", JOptionPane.INFORMATION_MESSAGE);

					// The monitor stays open until the success dialog is dismissed.
					progressMonitor.close();

					try {

						fileWriter = new FileWriter("./logs/tposupdate.log");
						for(String logEntry : tposUpdatesLog) {

							fileWriter.write(logEntry + System.lineSeparator());
						}

					} finally {

						if (fileWriter != null) {

							try {

								fileWriter.close();

							} catch (IOException e1) {
							}
						}
					}

					//Clear selected update package filename 
					this.properties.setProperty("selected.update.package","");
					// Clears the resume marker so the next start does not resume the update.
					try (FileOutputStream propertiesOutputStream = new FileOutputStream(configurationPropertiesFileName)) {
						this.properties.store(propertiesOutputStream, null);
					}

				}else {

					// Validation failed: File.delete here removes the folder only if it is empty,
					// and the exception sends control to the error dialog and log below.
					new File(tempDeploymentFolder).delete();
					throw new Exception("Package validation error.");
				}

			}catch(Exception e) {

				// The error path shows the message and writes the collected log;
				// selected.update.package is not cleared, so if it was set the next start tries to
				// resume.
				JOptionPane.showMessageDialog(this,"Exception encountered applying updates.\n-" + e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				tposUpdatesLog.add("Exception encountered applying updates.\n-" + e.getMessage());
				progressMonitor.close();

				try {

					fileWriter = new FileWriter("./logs/tposupdate.log");
					for(String logEntry : tposUpdatesLog) {

						fileWriter.write(logEntry + System.lineSeparator());
					}

				} catch(IOException ex) {

					ex.printStackTrace();

				} finally {

					if (fileWriter != null) {

						try {

							fileWriter.close();

						} catch (IOException e2) {
						}
					}
				}
			}			
		}).start();
	}

	private void executeSpecialUpdates() throws Exception {

		// waitFor has no timeout, so the update thread blocks until special-updates.sh exits.
		Process process = Runtime.getRuntime().exec("./special-updates.sh");
		int processResult = process.waitFor();			    			

		if(processResult != 0)
			throw new Exception(String.format("Special updates process execution exception.\nResult code (%d) returned.",processResult));					    
	}

	/**
	 * Extracts from ./cumulativeupdates.sql the statements that move the database from
	 * currentDatabaseVersion to the next version and writes them to
	 * /tmp/post_<version>_updates.sql.
	 */
	private String generateSQLUpdatesFile(String currentDatabaseVersion) throws IOException {

		String version = "";
		String line = "";

		String result = "/tmp/post_" + currentDatabaseVersion + "_updates.sql";

		List<String> cumulativefileContents = new ArrayList<String>(Files.readAllLines(Paths.get("./", "cumulativeupdates.sql"), StandardCharsets.UTF_8));
		for(int i=0;i< cumulativefileContents.size();i++) {									

			line = cumulativefileContents.get(i).trim();
			// A marker is a line containing both the SYSTEM_SETTING update text and "WHERE ID =
			// 0", compared without regard to case; the spacing of "ID = 0" must match exactly.
			if(line.toUpperCase().contains("UPDATE SYSTEM_SETTING SET STRING_VALUE") && line.toUpperCase().contains("WHERE ID = 0")) {

				// The version is the text between the first two double quotes, so a marker ending
				// in STRING_VALUE = "2.1" WHERE ID = 0; yields 2.1.
				line = line.substring(line.indexOf("\"")+1);
				version = line.substring(0, line.indexOf("\""));

				if(version.equals(currentDatabaseVersion)) {

					// Steps past the matching marker, then reads the first candidate statement and
					// leaves i on the line after it.
					i++;

					line = cumulativefileContents.get(i++).trim();	

					List<String> sqlUpdatesToApply = new ArrayList<String>();					    
					// The generated script selects the TPOS schema first, whatever database the
					// connection opened.
					sqlUpdatesToApply.add("use TPOS;\n");							

					//Collect statements up to the next version update statement
					while((line.toUpperCase().contains("UPDATE SYSTEM_SETTING SET STRING_VALUE") && line.toUpperCase().contains("WHERE ID = 0")) == false) {

						if(line.length() > 0)
							sqlUpdatesToApply.add(line + "\n");							

						line = cumulativefileContents.get(i++).trim();								
					}

					// The next marker is included, so running the file also sets the database to
					// the following version, which lets the caller's loop advance.
					sqlUpdatesToApply.add(line + "\n");							

					//Write updates for this version to file


					FileWriter fileWriter = null;

					try {

						fileWriter = new FileWriter(result);
						for(String lineToInclude : sqlUpdatesToApply) {

							fileWriter.write(lineToInclude);
						}

					} finally {

						if (fileWriter != null) {

							try {

								fileWriter.close();

							} catch (IOException e1) {
							}
						}
					}					

					return result;
				}
			}
		}

		// When no marker names the current version, the path is returned without any file being
		// written at it.
		return result;
	}

	private void unpackUpdatePackage(String fileName, List<String> log) throws ZipException, IOException {

		String password = "ZIP_PASSWORD";
		// A password is set only when zip4j reports the archive as encrypted.
		ZipFile zipFile = new ZipFile(fileName);
		
	    if (zipFile.isEncrypted())
	    		zipFile.setPassword(password);
	        
        try {
        
			// Removing the previous /tmp/tpos stops files from an earlier package mixing with this
			// one; a failed delete is ignored.
			FileUtils.deleteDirectory(new File("/tmp/tpos"));
		} catch (IOException e) {			
		}
        
		// Later steps read /tmp/tpos, so the package's contents are expected under a top-level
		// tpos folder.
		zipFile.extractAll("/tmp");
		
		log.add(String.format("Extracting %s to /tmp",fileName));
	}

	/**
	 * Compares the package's versioninfo.txt with the installed one and with the database version,
	 * and records the package database version for the SQL loop.
	 */
	private boolean validateUpdatePackage(List<String> log) throws IOException, NumberFormatException, SQLException {

		boolean result = false;

		double packageAppVersion = 1.0;
		double currentAppVersion = 1.0;

		double packageDatabaseVersion = 1.0;
		// The current database version must parse as a double; a non-numeric value throws
		// NumberFormatException to the caller's error path.
		double currentDatabaseVersion = Double.parseDouble(getCurrentDatabaseVersion());

		String versionInfo = "";

		List<String> fileContent = new ArrayList<String>(Files.readAllLines(Paths.get("/tmp/tpos/", "versioninfo.txt"), StandardCharsets.UTF_8));
		for(int i=0;i< fileContent.size();i++) {									

			versionInfo = fileContent.get(i);

			if(versionInfo.toLowerCase().contains("pos application")) {

				// The version is read from six characters past the first colon, so the five
				// characters after the colon are skipped and the rest must parse as a double.
				String updatePackageAppVersion = versionInfo.substring(versionInfo.indexOf(":")+6);
				packageAppVersion = Double.parseDouble(updatePackageAppVersion);
			}

			if(versionInfo.toLowerCase().contains("database:")) {

				// Two characters past the colon are skipped, then the text is trimmed, so
				// "Database: 3.2" gives "3.2".
				updatePackageDatabaseVersion = versionInfo.substring(versionInfo.indexOf(":") + 2).trim();
				packageDatabaseVersion = Double.parseDouble(updatePackageDatabaseVersion);
			}					
		}

		fileContent.clear();
		versionInfo = "";

		// Only the application version is taken from the installed versioninfo.txt; the current
		// database version comes from the database.
		fileContent = new ArrayList<String>(Files.readAllLines(Paths.get("./", "versioninfo.txt"), StandardCharsets.UTF_8));
		for(int i=0;i< fileContent.size();i++) {									

			versionInfo = fileContent.get(i);

			if(versionInfo.toLowerCase().contains("pos application")) {

				String thisApplicationVersion = versionInfo.substring(versionInfo.indexOf(":")+6);
				currentAppVersion = Double.parseDouble(thisApplicationVersion);
			}
		}

		// Either version being at least the current one is enough: a package at app 1.4 against
		// installed 1.5, but with database 2.0 against 2.0, passes.
		result = (packageAppVersion >= currentAppVersion) || (packageDatabaseVersion >= currentDatabaseVersion);

		log.add(String.format("Package Application Version: %s",packageAppVersion));
		log.add(String.format("Current Application Version: %s",currentAppVersion));

		log.add(String.format("Package Database Version: %s",packageDatabaseVersion));
		log.add(String.format("Current Database Version: %s",currentDatabaseVersion));

		return result;
	}

	private String getCurrentDatabaseVersion() throws SQLException {

		// Returned unchanged when SYSTEM_SETTING has no row with ID 0.
		String version = "1.0";
		Connection databaseConnection = DriverManager.getConnection (String.format("jdbc:mysql://%s:3306/%s?useLegacyDatetimeCode=false&useSSL=false&serverTimezone=%s",databaseHost,TPOSDatabase,TimeZone.getDefault().getID()),dBUser,dBPassword);

		PreparedStatement sqlSelectStatement = databaseConnection.prepareStatement("select STRING_VALUE from SYSTEM_SETTING where ID=0");
		ResultSet queryResultSet = sqlSelectStatement.executeQuery();

		if(queryResultSet.next())
			version = queryResultSet.getString(1);	

		databaseConnection.close();
		return version;
	}

	/**
	 * Recursively adds a file or folder tree to the archive, advancing the shared fileIndex and
	 * the progress bar once for each file written.
	 */
	private static void zipFile(File fileToZip, String fileName, ZipOutputStream zipOut,final ProgressMonitor progressMonitor, List<String> log) throws IOException {

		// A hidden directory is skipped with its whole subtree.
		if (fileToZip.isHidden())
			return;

		if (fileToZip.isDirectory()) {

			// Directory entries end in "/", which marks them as folders in the zip format, so
			// empty folders are kept.
			if (fileName.endsWith("/"))
				zipOut.putNextEntry(new ZipEntry(fileName));
			else
				zipOut.putNextEntry(new ZipEntry(fileName + "/"));

			zipOut.closeEntry();

			File[] children = fileToZip.listFiles();
			for (File childFile : children)
				zipFile(childFile, fileName + "/" + childFile.getName(), zipOut,progressMonitor,log);

			return;
		}

		FileInputStream fileInputStream = null;

		try {

			fileInputStream = new FileInputStream(fileToZip);
			ZipEntry zipEntry = new ZipEntry(fileName);
			zipOut.putNextEntry(zipEntry);

			byte[] bytes = new byte[1024];
			int length;

			while ((length = fileInputStream.read(bytes)) >= 0)				
				zipOut.write(bytes, 0, length);

		} finally {

			try {

				if (fileInputStream != null)					
					fileInputStream.close();

			} catch (IOException e) {
			}
		}

		// Only files reach here, so directories never advance the count.
		fileIndex++;

		progressMonitor.setNote(String.format("Archiving %s...",Paths.get(fileName).getFileName()));

		log.add(String.format("Archiving %s",fileName));

		progressMonitor.setProgress(fileIndex);
	}

	private void incrementFileIndex() {

		// Called from the copy lambda, which does not itself modify the static counter; zipFile
		// increments the same field.
		fileIndex++;			
	}

	/**
	 * Connects the VPN, then shows the address reported by get-vpn-ip-address.sh; both scripts sit
	 * in a network folder beside the working directory.
	 */
	private void doConnectVpnOperation() {

		new Thread(()->{				

			try {

				String connectVpnCommand = "../network/connect-vpn.sh";
				// A failed or slow connect throws, so the address query is not run.
				executeProcess(connectVpnCommand,PROCESS_EXECUTION_TIMEOUT_SECS);

				//get VPN IP Address
				String ipAddressQueryCmd = "../network/get-vpn-ip-address.sh";

				Process process = Runtime.getRuntime().exec(ipAddressQueryCmd);

				// The output is read only after the query exits, within the two-second limit.
				if(process.waitFor(PROCESS_EXECUTION_TIMEOUT_SECS,TimeUnit.SECONDS) == false)
					throw new Exception(String.format("Process (%s) wait timeout exception",ipAddressQueryCmd));

				if(process.exitValue() == 0) {

					BufferedReader bufferedReader = null;				    	
					try {

						String line = "";
						String output = "";
						bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

						// Lines are joined with no separator, so output spread over several lines
						// appears run together in the dialog.
						while((line = bufferedReader.readLine()) != null)
							output += line;

						//Display result
						JOptionPane.showMessageDialog(this, output, "Success", JOptionPane.INFORMATION_MESSAGE);

					} finally {

						bufferedReader.close();
					}

				}else {

					throw new Exception(String.format("Process (%s) execution exception - result code %d", ipAddressQueryCmd, process.exitValue()));
				}					

			} catch (Exception e1) {

				java.awt.Toolkit.getDefaultToolkit().beep();
				JOptionPane.showMessageDialog(this, e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);	
			}
		}).start();
	}

	private void doLaunchAnyDeskOperation() {

		// Launching on its own thread keeps the two-second wait in executeProcess from holding the
		// window.
		new Thread(()->{				

			try {

				//Launch anydesk				
				executeProcess("/usr/bin/anydesk",PROCESS_EXECUTION_TIMEOUT_SECS);

			} catch (Exception e1) {

				java.awt.Toolkit.getDefaultToolkit().beep();
				JOptionPane.showMessageDialog(this, e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);	
			}
		}).start();
	}

	private void doDisconnectVpnOperation() {

		try {

			// Called from doClose; any failure, including having no VPN up, is ignored so that
			// closing continues.
			executeProcess("../network/disconnect-vpn.sh",PROCESS_EXECUTION_TIMEOUT_SECS);

		} catch (Exception e) {

			//Suppress exception
		}	
	}

	/**
	 * Called by Forecourt; only event types containing "backup" matter, and the fcc or tpos part
	 * of the type selects which archive to download.
	 */
	@Override
	public void forecourtOperationChange(ForecourtOperationChangeEvent e, String eventType) {

		if(eventType.toLowerCase().contains("backup")) {

			// A download starts only if that backup was requested in this frame's last backup
			// operation.
			if(fccDatabaseBackupExpected & eventType.toLowerCase().contains("fcc")) {				

				try {

					// A successful download marks the backup done and checks whether every
					// requested backup has now arrived.
					this.forecourt.getDatabaseBackupArchiveFile(FCCDatabase);	
					fccDatabaseBackupDownloaded = true;

					this.signalDatabaseBackupOperationCompleted();

				} catch (IOException e1) {

					JOptionPane.showMessageDialog(this,"Exception downloading FCC database backup file","Error",JOptionPane.ERROR_MESSAGE);
				}
			}

			if(tposDatabaseBackupExpected & eventType.toLowerCase().contains("tpos")) {

				try {

					this.forecourt.getDatabaseBackupArchiveFile(TPOSDatabase);	
					tposDatabaseBackupDownloaded = true;

					this.signalDatabaseBackupOperationCompleted();

				} catch (IOException e1) {

					JOptionPane.showMessageDialog(this,"Exception downloading TPOS database backup file","Error",JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Runtime.exec splits the command on whitespace and starts it without a shell; a timeout, a
	 * non-zero exit or a launch failure is rethrown with a message naming the command.
	 */
	private void executeProcess(String command, int waitTimeout) throws Exception {

		try {

			Process process = Runtime.getRuntime().exec(command);
			if(process.waitFor(waitTimeout,TimeUnit.SECONDS) == false)
				throw new Exception(String.format("Process (%s) wait timeout exception",command));

			if(process.exitValue() != 0)
				throw new Exception(String.format("Process (%s) execution exception - result code %d", command, process.exitValue()));		

		} catch (Exception e) {

			throw new Exception(String.format("Process (%s) exception - %s", command, e.getMessage()));
		}		
	}

	private void signalDatabaseBackupOperationCompleted() {

		//Check Database backup transfers completed
		if(fccDatabaseBackupExpected & tposDatabaseBackupExpected) {

			//Check if both transfers have completed
			if(fccDatabaseBackupDownloaded & tposDatabaseBackupDownloaded)
				//Successfull completion
				JOptionPane.showMessageDialog(this, "Database backups completed.\nIt is now safe to unplug the USB drive.", "Success", JOptionPane.INFORMATION_MESSAGE);

		}else if(fccDatabaseBackupExpected & fccDatabaseBackupDownloaded)				

			//Successfull completion
			JOptionPane.showMessageDialog(this, "Database Backup completed.\nIt is now safe to unplug the USB drive.", "Success", JOptionPane.INFORMATION_MESSAGE);

		else if(tposDatabaseBackupExpected & tposDatabaseBackupDownloaded)				

			//Successfull completion
			JOptionPane.showMessageDialog(this, "Database Backup completed.\nIt is now safe to unplug the USB drive.", "Success", JOptionPane.INFORMATION_MESSAGE);		
	}
}
