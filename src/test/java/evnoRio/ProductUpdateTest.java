/*
 * Builds update packages, zips whose entries all start with tpos/, and applies them from /tmp or,
 * encrypted, from the drive folder. It then checks the database version, the SALE rows, replaced
 * files, kept settings, executable scripts, a dated backup archive, the special-updates trace and
 * the update log. setUp moves any existing tposutilities.jar to target/installed-jar and writes a
 * placeholder; tearDown moves it back or deletes the placeholder, so the two work as a pair. The
 * static reset sets the version row to 1.0 and empties SALE, both before and after each test.
 */
package evnoRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

class ProductUpdateTest {

	static final Path jar = Path.of("tposutilities.jar");
	static final Path keptJar = Path.of(System.getProperty("project.dir"), "target", "installed-jar");
	static final Path tmpPackage = Path.of("/tmp/test-update.pkg");
	static final String[] scripts = { "tpos.sh", "tpos-utilities.sh", "network-settings.sh", "peripherals.sh", "special-updates.sh" };
	static final Path specialUpdates = Path.of(System.getProperty("project.dir"), "stubs", "tpos", "special-updates.sh");

	/** Puts back the install folder's settings and the database version as shipped. */
	static void reset() throws Exception {
		Ui.reset();
		try (Connection tpos = Ui.db("TPOS")) {
			// Row ID 0 holds the version string that the package SQL moves forward.
			tpos.createStatement().executeUpdate("update SYSTEM_SETTING set STRING_VALUE='1.0' where ID=0");
			tpos.createStatement().executeUpdate("delete from SALE");
		}
	}

	@BeforeEach
	void setUp() throws Exception {
		reset();
		Ui.usbDrive(true);
		if (Files.exists(jar)) {
			// REPLACE_EXISTING overwrites any copy already kept there.
			Files.move(jar, keptJar, StandardCopyOption.REPLACE_EXISTING);
		}
		Files.writeString(jar, "installed jar");
		for (String script : scripts) {
			// Removed so that the executable checks later see the files the update put in place.
			Files.deleteIfExists(Path.of(script));
		}
		Files.deleteIfExists(tmpPackage);
		Files.deleteIfExists(Path.of("logs/tposupdate.log"));
	}

	@AfterEach
	void tearDown() throws Exception {
		Ui.closeAll();
		reset();
		Files.deleteIfExists(tmpPackage);
		if (Files.exists(keptJar)) {
			Files.move(keptJar, jar, StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.deleteIfExists(jar);
		}
		// The run may replace special-updates.sh in the working folder, so the stub copy is
		// restored.
		Files.copy(specialUpdates, Path.of("special-updates.sh"), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Builds an update package: a zip holding tpos/, encrypted or not. */
	static void buildPackage(Path file, String appVersion, String databaseVersion, boolean encrypted) throws Exception {
		// Files go into a folder named tpos inside a fresh temp directory, which is deleted once
		// zipped.
		Path folder = Files.createTempDirectory("package").resolve("tpos");
		Files.createDirectories(folder.resolve("images"));
		Files.writeString(folder.resolve("versioninfo.txt"), "TPOS Application: ver " + appVersion + "\nDatabase: " + databaseVersion + "\n");
		// Version markers 1.0, 1.1 and 1.2 have one insert between each pair, so starting from 1.0
		// both inserts run and SALE ends with two rows.
		Files.writeString(folder.resolve("cumulativeupdates.sql"),
				"UPDATE SYSTEM_SETTING SET STRING_VALUE = \"1.0\" WHERE ID = 0;\n"
				+ "insert into SALE (TIMESTAMP) values ('2040-01-01 00:00:00');\n"
				+ "UPDATE SYSTEM_SETTING SET STRING_VALUE = \"1.1\" WHERE ID = 0;\n\n"
				+ "insert into SALE (TIMESTAMP) values ('2041-01-01 00:00:00');\n"
				+ "UPDATE SYSTEM_SETTING SET STRING_VALUE = \"1.2\" WHERE ID = 0;\n");
		Files.writeString(folder.resolve("tposutilities.jar"), "package jar");
		// This terminal.id must not replace the installed value, which is later checked to still
		// be 1.
		Files.writeString(folder.resolve("application.properties"), "terminal.id=99\n");
		Files.writeString(folder.resolve("images/ready.png"), "package icon");
		Files.writeString(folder.resolve("images/new.png"), "package image");
		for (String script : scripts) {
			Files.writeString(folder.resolve(script), "#!/bin/bash\n");
		}
		Files.copy(specialUpdates, folder.resolve("special-updates.sh"), StandardCopyOption.REPLACE_EXISTING);
		ZipParameters parameters = new ZipParameters();
		if (encrypted) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
			parameters.setPassword("ZIP_PASSWORD");
		}
		// Adding the folder itself makes every entry path start with tpos/.
		new ZipFile(file.toFile()).addFolder(folder.toFile(), parameters);
		FileUtils.deleteDirectory(folder.getParent().toFile());
	}

	static String databaseVersion() throws Exception {
		try (Connection tpos = Ui.db("TPOS"); ResultSet row = tpos.createStatement().executeQuery("select STRING_VALUE from SYSTEM_SETTING where ID=0")) {
			row.next();
			return row.getString(1);
		}
	}

	static String setting(String key) throws Exception {
		return Ui.settings().getProperty(key);
	}

	void assertUpdateApplied() throws Exception {
		assertEquals("Update applied.", Ui.answer("Success", "OK"));
		// Polls until selected.update.package is empty before reading the results.
		Ui.waitFor(() -> "".equals(setting("selected.update.package")));
		assertEquals("1.2", databaseVersion());
		assertEquals(2, Ui.count("TPOS.SALE"));
		assertEquals("Database: 1.2", Files.readAllLines(Path.of("versioninfo.txt")).get(1));
		assertEquals("package image", Files.readString(Path.of("images/new.png")));
		Path ready = Path.of("images/ready.png");
		// ready.png must not be the package's copy: it must be either gone or a different size
		// from the package text.
		assertFalse(Files.exists(ready) && Files.size(ready) == "package icon".length());
		assertEquals("1", setting("terminal.id"));
		for (String script : scripts) {
			assertTrue(new File(script).canExecute(), script);
		}
		// The backup archive sits one folder up in tpos.revisions and is named with today's date
		// in yyyy-MM-dd form.
		try (java.util.zip.ZipFile archive = new java.util.zip.ZipFile("../tpos.revisions/tpos-backup-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".zip")) {
			assertTrue(archive.getEntry("tpos/versioninfo.txt") != null);
		}
		// The file at Ui.trace must contain a line equal to the script name followed by one space.
		assertTrue(Files.readAllLines(Ui.trace).contains("special-updates.sh "));
		String log = Files.readString(Path.of("logs/tposupdate.log"));
		// The log must report the 1.1 step and end with the success line.
		assertTrue(log.contains("Applying version 1.1 SQL updates...") && log.endsWith("T-POS update package successfully applied.\n"), log);
	}

	/** Starts the program and applies the package found in /tmp. */
	static MainFrame applyTmpPackage() throws Exception {
		MainFrame frame = Ui.start();
		Ui.click(frame, "Apply Product Updates");
		Ui.answer("Update Package Found", "Yes");
		return frame;
	}

	@Test
	void updateFromTmpPackage() throws Exception {
		buildPackage(tmpPackage, "2.5", "1.2", false);
		applyTmpPackage();
		assertUpdateApplied();
		assertEquals("package jar", Files.readString(jar));
		// A package taken from /tmp is deleted after a successful apply.
		assertFalse(Files.exists(tmpPackage));
	}

	@Test
	void updateFromUsbDriveEncryptedPackage() throws Exception {
		// With both packages present, answering No at the /tmp prompt leads to the file selection
		// on the drive.
		buildPackage(tmpPackage, "2.5", "1.2", false);
		buildPackage(Ui.usbDrive.resolve("update.pkg"), "2.5", "1.2", true);
		MainFrame frame = Ui.start();
		Ui.click(frame, "Apply Product Updates");
		Ui.answer("Update Package Found", "No");
		Ui.click(Ui.dialog("Select File(s)"), "OK");
		assertUpdateApplied();
	}

	@Test
	void oldInstalledJarIsBootstrappedThenTheNextStartResumes() throws Exception {
		buildPackage(tmpPackage, "2.5", "1.2", false);
		// 2 * 3600000 ms moves the installed jar's modification time two hours into the past.
		Files.setLastModifiedTime(jar, FileTime.fromMillis(System.currentTimeMillis() - 2 * 3600000));
		MainFrame frame = applyTmpPackage();
		assertTrue(Ui.answer("Action Required", "OK").startsWith("Boot strap successfull."));
		Ui.waitFor(() -> Ui.exits.contains(0));
		// After bootstrap the jar is replaced and the package path is remembered, but no SQL has
		// run, so the version is still 1.0.
		assertEquals("package jar", Files.readString(jar));
		assertEquals(tmpPackage.toString(), setting("selected.update.package"));
		assertEquals("1.0", databaseVersion());
		frame.dispose();

		// The next start picks up the remembered package and completes the update.
		Ui.start();
		assertUpdateApplied();
	}

	@Test
	void terminalConfigurationSavedBeforeAnUpdateInTheSameRunIsKept() throws Exception {
		buildPackage(tmpPackage, "2.5", "1.2", false);
		MainFrame frame = Ui.start();
		Ui.click(frame, "Terminal Configuration");
		Dialog dialog = Ui.dialog("Terminal Properties");
		JTextField terminalId = Ui.field(dialog, "textFieldTerminalID");
		SwingUtilities.invokeAndWait(() -> terminalId.setText("42"));
		Ui.click(dialog, "OK");
		Ui.waitFor(() -> !dialog.isShowing());
		Ui.click(frame, "Apply Product Updates");
		Ui.answer("Update Package Found", "Yes");
		assertEquals("Update applied.", Ui.answer("Success", "OK"));
		// The value saved earlier in the same run survives the package's terminal.id.
		assertEquals("42", setting("terminal.id"));
	}

	@Test
	void aFileThatCannotBeReplacedStopsTheUpdate() throws Exception {
		buildPackage(tmpPackage, "2.5", "1.2", false);
		// As root, only an immutable file refuses to be replaced.
		new ProcessBuilder("chattr", "+i", "versioninfo.txt").start().waitFor();
		// finally clears the immutable flag so that tearDown and later tests can write the file.
		try {
			applyTmpPackage();
			assertTrue(Ui.answer("Error", "OK").startsWith("Exception encountered applying updates.\n-java.nio.file.FileSystemException"));
			// The stopped update leaves the database at 1.0.
			assertEquals("1.0", databaseVersion());
		} finally {
			new ProcessBuilder("chattr", "-i", "versioninfo.txt").start().waitFor();
		}
	}

	@Test
	void olderPackageFailsValidation() throws Exception {
		// A package with versions 2.3 and 0.9 fails validation before anything changes: the
		// database and the jar stay as they were.
		buildPackage(tmpPackage, "2.3", "0.9", false);
		applyTmpPackage();
		assertEquals("Exception encountered applying updates.\n-Package validation error.", Ui.answer("Error", "OK"));
		assertEquals("1.0", databaseVersion());
		assertEquals("installed jar", Files.readString(jar));
	}
}
