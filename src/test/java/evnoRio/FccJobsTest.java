/*
 * Tests the database backup, log download, FCC connectivity and logging level flows. It checks the
 * dialogs shown and what ends up in the drive folder, in logback.xml and in the levels the service
 * reports. drive() lists the drive folder sorted, with every underscore followed by twelve digits
 * replaced by _<stamp>, so names compare regardless of when they were written. Tests that need
 * particular settings change them before the frame starts.
 */
package evnoRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ch.qos.logback.classic.Level;

class FccJobsTest {

	MainFrame frame;

	@BeforeEach
	void setUp() throws Exception {
		Ui.reset();
		Ui.usbDrive(true);
		// logs/tpos.log exists in every test, so the TPOS log archive has an entry to copy.
		Files.writeString(Path.of("logs/tpos.log"), "today\n");
	}

	@AfterEach
	void tearDown() {
		Ui.closeAll();
	}

	List<String> drive() throws Exception {
		List<String> names = new ArrayList<>();
		try (var files = Files.list(Ui.usbDrive)) {
			// For example, name_123456789012.zip is listed as name_<stamp>.zip.
			files.forEach(file -> names.add(file.getFileName().toString().replaceAll("_\\d{12}", "_<stamp>")));
		}
		// A null comparator sorts in natural String order, which hides the file system's listing
		// order.
		names.sort(null);
		return names;
	}

	void backup(String... databases) throws Exception {
		// Starting the frame here lets a test change its setup first, as the missing-drive test
		// does.
		frame = Ui.start();
		Ui.click(frame, "Backup Database(s)");
		// The confirmation appears before the selection dialog, so it is answered first.
		Ui.answer("Confirmation", "Yes");
		Dialog dialog = Ui.dialog("Select Database(s) To Backup");
		for (String database : databases) {
			Ui.click(dialog, database);
		}
		Ui.click(dialog, "OK");
	}

	@Test
	void backupOfBothDatabasesLandsOnTheDrive() throws Exception {
		backup("FCC Database", "TPOS Database");
		assertTrue(Ui.answer("Success", "OK").startsWith("Database backups completed."));
		assertEquals(List.of("fcc-database-backup_<stamp>.zip", "tpos-database-backup_<stamp>.zip"), drive());
		// The first entry of the tpos archive must mention SYSTEM_SETTING.
		try (ZipFile zip = new ZipFile(Files.list(Ui.usbDrive).filter(f -> f.toString().contains("tpos")).findFirst().get().toFile())) {
			assertTrue(new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes()).contains("SYSTEM_SETTING"));
		}
	}

	@Test
	void backupOfOneDatabase() throws Exception {
		backup("TPOS Database");
		// Backing up one database gives a differently worded message than backing up two.
		assertTrue(Ui.answer("Success", "OK").startsWith("Database Backup completed."));
		assertEquals(List.of("tpos-database-backup_<stamp>.zip"), drive());
	}

	@Test
	void missingDriveShowsTheDeviceErrors() throws Exception {
		Ui.usbDrive(false);
		backup("FCC Database");
		// A missing drive still ends in a Success message after the device error.
		assertEquals("No USB drive detected.", Ui.answer("Device Error", "OK"));
		Ui.answer("Success", "OK");

		// Reuses the frame that backup started; each of the two log choices reports its own error,
		// with different capitalisation.
		getLogFiles("TPOS Application", "FCC Api Service");
		assertTrue(Ui.answer("Unexpected Error", "OK").endsWith("No usb drive detected"));
		assertTrue(Ui.answer("Unexpected Error", "OK").endsWith("No USB drive detected."));
		Ui.answer("Success", "OK");
	}

	@Test
	void unreachableFccShowsTheConnectionError() throws Exception {
		// Changed before the frame starts, so both the log request and the connectivity test meet
		// a refused connection.
		Ui.setting("fcc.port", "1");
		frame = Ui.start();
		Ui.click(frame, "Get Log File(s)");
		assertTrue(Ui.answer("Unexpected Error", "OK").startsWith("Error performing requested operation - Connection refused"));
		Ui.click(frame, "Terminal Configuration");
		Ui.click(Ui.dialog("Terminal Properties"), "Test API Connectivity");
		assertTrue(Ui.answer("Error", "OK").startsWith("FCC API connection error.Connection refused"));
	}

	@Test
	void testApiConnectivity() throws Exception {
		frame = Ui.start();
		Ui.click(frame, "Terminal Configuration");
		Ui.click(Ui.dialog("Terminal Properties"), "Test API Connectivity");
		assertEquals("FCC API connection established.", Ui.answer("Success", "OK"));
	}

	void getLogFiles(String... choices) throws Exception {
		Ui.click(frame, "Get Log File(s)");
		Dialog dialog = Ui.dialog("Select Log Files To Download");
		for (String choice : choices) {
			Ui.click(dialog, choice);
		}
		Ui.click(dialog, "OK");
		// Two information prompts follow OK and are answered in this order.
		Ui.answer("Log(s) Request", "OK");
		Ui.answer("log Archiving", "OK");
	}

	@Test
	void serviceLogFilesAreAskedForTheDaysPrior() throws Exception {
		Forecourt forecourt = new Forecourt("http://localhost:8088");
		forecourt.connect(1);
		forecourt.getServiceLogFiles("fcc-api-service", 7);
		try (ZipFile zip = new ZipFile(Ui.usbDrive.resolve("fcc-api-service-logs.zip").toFile())) {
			String requests = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes());
			// Only the text from the last log-files/ request is checked: the service name, then
			// the day count 7.
			assertTrue(requests.substring(requests.lastIndexOf("log-files/")).startsWith("log-files/fcc-api-service/7\n"));
		}
	}

	@Test
	void getLogFilesCopiesTheChosenLogsToTheDrive() throws Exception {
		// A second tpos log file, which only the All (last 7 days) choice should add to the
		// archive.
		Files.writeString(Path.of("logs/tpos-2026-12-01.log"), "older\n");
		frame = Ui.start();
		getLogFiles("TPOS Application", "Web Configuration Service", "All (last 7 days)");
		assertTrue(Ui.answer("Success", "OK").startsWith("Requested log files archived & copied to usb drive."));
		assertEquals(List.of("tpos-logs.zip", "web-config-service-logs.zip"), drive());
		try (ZipFile zip = new ZipFile(Ui.usbDrive.resolve("tpos-logs.zip").toFile())) {
			assertTrue(zip.getEntry("logs/tpos.log") != null && zip.getEntry("logs/tpos-2026-12-01.log") != null);
		}

		Ui.usbDrive(true);
		getLogFiles("TPOS Application", "Host Passthrough Service");
		Ui.answer("Success", "OK");
		assertEquals(List.of("host-passthrough-service-logs.zip", "tpos-logs.zip"), drive());
		try (ZipFile zip = new ZipFile(Ui.usbDrive.resolve("tpos-logs.zip").toFile())) {
			// Without All (last 7 days), the archive holds one entry instead of both logs.
			assertEquals(1, zip.size());
		}
	}

	/**
	 * Opens Logging Configuration and returns the combo boxes placed directly in its content pane,
	 * in component order; the index-based edits below rely on that order.
	 */
	List<JComboBox<?>> combos() throws Exception {
		List<JComboBox<?>> combos = new ArrayList<>();
		Ui.click(frame, "Logging Configuration");
		for (java.awt.Component component : ((JDialog) Ui.dialog("Log Configuration Properties")).getContentPane().getComponents()) {
			if (component instanceof JComboBox) {
				combos.add((JComboBox<?>) component);
			}
		}
		return combos;
	}

	static String shown(List<JComboBox<?>> combos) {
		List<String> shown = new ArrayList<>();
		// String.valueOf writes a null selection as the text null instead of throwing.
		combos.forEach(combo -> shown.add(String.valueOf(combo.getSelectedItem())));
		return String.join(" ", shown);
	}

	@Test
	void loggingConfigurationShowsAndStoresTheLevels() throws Exception {
		Forecourt forecourt = new Forecourt("http://localhost:8088");
		forecourt.connect(1);
		forecourt.setServiceLogConfiguration(Level.WARN, "fcc");
		forecourt.setServiceLogConfiguration(Level.DEBUG, "host");
		forecourt.setServiceLogConfiguration(Level.INFO, "web");
		frame = Ui.start();
		List<JComboBox<?>> combos = combos();
		// Four combos are read in component order after the three service levels were stored.
		assertEquals("Info Off Debug Info", shown(combos));
		SwingUtilities.invokeAndWait(() -> {
			// Index 1 on the first combo and index 4 on the fourth combo later read back as Error
			// and Trace.
			combos.get(0).setSelectedIndex(1);
			combos.get(3).setSelectedIndex(4);
		});
		Ui.click(Ui.dialog("Log Configuration Properties"), "OK");
		// Polls until the web service reports TRACE, since saving may finish after OK returns.
		Ui.waitFor(() -> Level.TRACE.equals(forecourt.requestServiceLogConfiguration("web")));
		// The first combo's choice lands in logback.xml as an ERROR threshold filter.
		assertTrue(Files.readString(Path.of("logback.xml")).contains("ThresholdFilter\"><level>ERROR</level>"));
		// The fcc level was not touched and stays WARN.
		assertEquals(Level.WARN, forecourt.requestServiceLogConfiguration("fcc"));
		assertEquals("Error Off Debug Trace", shown(combos()));
	}
}
