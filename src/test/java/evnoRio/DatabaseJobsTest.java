/*
 * Tests the purge, SQL update and connectivity flows of the main window against the two seeded
 * databases. Before each test every table in dated is emptied and given three rows: one a minute
 * before the cutoff that purge picks, one exactly on it and one later. A purged table therefore
 * keeps two rows, and an untouched one keeps three.
 */
package evnoRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatabaseJobsTest {

	/**
	 * Keys are schema.table names and values the date column that the seed rows fill; the schema
	 * part also chooses the connection.
	 */
	static final Map<String, String> dated = Map.of("TPOS.SALE", "TIMESTAMP", "TPOS.STOCK_ADJUSTMENT", "TIMESTAMP",
			"TPOS.SAFE_DEPOSIT", "TIMESTAMP", "TPOS.ACCOUNT_SALE", "TIMESTAMP", "TPOS.RECONCILIATION_PERIOD", "START_TIMESTAMP",
			"FCC.TANK_DELIVERY", "END_TIMESTAMP", "FCC.FUEL_DELIVERY", "END_TIMESTAMP", "FCC.FORECOURT_CONFIGURATION_ARCHIVE", "TIMESTAMP");

	MainFrame frame;

	@BeforeEach
	void setUp() throws Exception {
		Ui.reset();
		Ui.usbDrive(true);
		for (Map.Entry<String, String> table : dated.entrySet()) {
			// The text before the first dot, such as TPOS from TPOS.SALE, names the database
			// passed to Ui.db.
			try (Connection connection = Ui.db(table.getKey().substring(0, table.getKey().indexOf('.')))) {
				// Emptying the table first keeps each count exact no matter what earlier tests
				// left behind.
				connection.createStatement().executeUpdate("delete from " + table.getKey());
				// These are the seed rows; the purge cutoff set below equals the middle one.
				for (String date : new String[] { "2024-12-31 23:59:00", "2025-01-01 00:00:00", "2025-06-01 12:00:00" }) {
					try (PreparedStatement insert = connection.prepareStatement(
							"insert into " + table.getKey() + " (" + table.getValue() + ") values (?)")) {
						insert.setString(1, date);
						insert.executeUpdate();
					}
				}
			}
		}
		frame = Ui.start();
	}

	@AfterEach
	void tearDown() {
		Ui.closeAll();
	}

	void purge(boolean tpos, boolean fcc) throws Exception {
		Ui.click(frame, "Purge Historical Data");
		java.awt.Dialog dialog = Ui.dialog("Purge Historical Data");
		JSpinner date = Ui.find(dialog, JSpinner.class, null);
		// Set on the event dispatch thread; a Timestamp is a Date, which the date model accepts.
		SwingUtilities.invokeAndWait(() -> date.setValue(java.sql.Timestamp.valueOf("2025-01-01 00:00:00")));
		// Both boxes start unticked, so a single click ticks each chosen database.
		if (tpos) {
			Ui.click(dialog, "TPOS Database");
		}
		if (fcc) {
			Ui.click(dialog, "FCC Database");
		}
	}

	static void confirmPurge() throws Exception {
		Ui.click(Ui.dialog("Purge Historical Data"), "OK");
		Ui.answer("Confirmation", "Yes");
		Ui.answer("Purge", "OK");
	}

	@Test
	void purgeDeletesTheChosenDatabasesRowsBeforeTheDate() throws Exception {
		purge(true, true);
		confirmPurge();
		assertEquals("Purge operation completed", Ui.answer("Success", "OK"));
		for (String table : dated.keySet()) {
			// Two rows left in every table shows that the row before the cutoff goes and the row
			// on it stays.
			assertEquals(2, Ui.count(table), table);
		}
	}

	@Test
	void purgeOfOneDatabaseKeepsTheOther() throws Exception {
		purge(false, true);
		confirmPurge();
		Ui.answer("Success", "OK");
		// TPOS was not ticked, so TPOS.SALE keeps all three rows.
		assertEquals(3, Ui.count("TPOS.SALE"));
		assertEquals(2, Ui.count("FCC.FUEL_DELIVERY"));
	}

	@Test
	void purgeCancelledOrDeclinedDeletesNothing() throws Exception {
		// Each of the three ways out (Cancel in the dialog, No at the confirmation, Cancel at the
		// final prompt) must leave every table full.
		purge(true, true);
		Ui.click(Ui.dialog("Purge Historical Data"), "Cancel");
		purge(true, true);
		Ui.click(Ui.dialog("Purge Historical Data"), "OK");
		Ui.answer("Confirmation", "No");
		purge(true, true);
		Ui.click(Ui.dialog("Purge Historical Data"), "OK");
		Ui.answer("Confirmation", "Yes");
		Ui.answer("Purge", "Cancel");
		// The pause gives any late deletion time to show up in the counts.
		Thread.sleep(500);
		for (String table : dated.keySet()) {
			assertEquals(3, Ui.count(table), table);
		}
	}

	void applySql(String database, String script) throws Exception {
		Files.writeString(Ui.usbDrive.resolve("update.sql"), script);
		Ui.click(frame, "Apply SQL Updates");
		java.awt.Dialog dialog = Ui.dialog("Select Database");
		Ui.click(dialog, database);
		Ui.click(dialog, "OK");
		Ui.click(Ui.dialog("Select File(s)"), "OK");
	}

	@Test
	void sqlUpdatesRunAgainstTheChosenDatabase() throws Exception {
		applySql("TPOS Database", "insert into SALE (TIMESTAMP) values ('2030-01-01 00:00:00');\n"
				+ "insert into SALE (TIMESTAMP) values ('2030-01-02 00:00:00');\n");
		assertEquals("SQL updates applied.", Ui.answer("Success", "OK"));
		// Three seeded rows plus the two inserted rows make five.
		assertEquals(5, Ui.count("TPOS.SALE"));
		// The log must hold the second statement without its semicolon.
		assertTrue(Files.readString(Path.of("logs/sql.log")).contains("insert into SALE (TIMESTAMP) values ('2030-01-02 00:00:00')"));

		applySql("FCC Database", "delete from FUEL_DELIVERY;\n");
		Ui.answer("Success", "OK");
		assertEquals(0, Ui.count("FCC.FUEL_DELIVERY"));
		// The FCC script emptied FUEL_DELIVERY without touching TPOS.SALE.
		assertEquals(5, Ui.count("TPOS.SALE"));
	}

	@Test
	void sqlUpdatesWithoutUsbDriveShowTheDeviceError() throws Exception {
		Ui.usbDrive(false);
		Ui.click(frame, "Apply SQL Updates");
		// OK is pressed with the preselected database; the missing drive is reported only after
		// this choice.
		Ui.click(Ui.dialog("Select Database"), "OK");
		assertTrue(Ui.answer("Unexpected Error", "OK").contains("No USB drive detected"));
	}

	@Test
	void testDatabaseConnectivity() throws Exception {
		Ui.click(frame, "Terminal Configuration");
		java.awt.Dialog dialog = Ui.dialog("Terminal Properties");
		Ui.click(dialog, "Test Database Connectivity");
		assertEquals("Database connection established.", Ui.answer("Success", "OK"));

		JTextField host = Ui.find(dialog, JTextField.class, "localhost");
		// Moving the host off localhost makes the same button report a connection error.
		SwingUtilities.invokeAndWait(() -> host.setText("127.0.0.2"));
		Ui.click(dialog, "Test Database Connectivity");
		assertTrue(Ui.answer("Error", "OK").startsWith("Database connection error."));
		Ui.click(dialog, "Cancel");
	}
}
