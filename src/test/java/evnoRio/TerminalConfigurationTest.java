/*
 * Opens the Terminal Properties dialog from the main window and checks what OK saves and applies,
 * how invalid fields block saving, and how the remote desktop, hardware signature and on-screen
 * keypads behave. Text is set and buttons are clicked through invokeLater on the Swing event
 * thread, and since those tasks run in the order queued, a field's new text is in place before a
 * following OK click runs.
 */
package evnoRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TerminalConfigurationTest {

	/**
	 * The default time zone is kept here and put back in tearDown because OK changes it.
	 */
	static final TimeZone zone = TimeZone.getDefault();
	MainFrame frame;
	TerminalConfigurationProperties dialog;

	@BeforeEach
	void setUp() throws Exception {
		Ui.reset();
		// The small offline image is put in place before start, so the width of 135 checked after
		// picking the second icon size shows that the save replaced it.
		Files.copy(Ui.dist.resolve("images/small/offline.png"), Path.of("images/offline.png"), StandardCopyOption.REPLACE_EXISTING);
		frame = Ui.start();
	}

	@AfterEach
	void tearDown() {
		Ui.closeAll();
		TimeZone.setDefault(zone);
	}

	void open() throws Exception {
		Ui.click(frame, "Terminal Configuration");
		dialog = (TerminalConfigurationProperties) Ui.dialog("Terminal Properties");
	}

	void type(String field, String text) throws Exception {
		JTextField textField = Ui.field(dialog, field);
		SwingUtilities.invokeLater(() -> textField.setText(text));
	}

	@Test
	void okSavesAndAppliesTheConfiguration() throws Exception {
		open();
		type("textFieldTerminalID", "7");
		type("textFieldInactivityTimeout", "60");
		JComboBox<ComboItem> zones = Ui.field(dialog, "comboBoxTimeZones");
		JComboBox<ComboItem> sizes = Ui.field(dialog, "comboBoxDispenserIconSize");
		SwingUtilities.invokeAndWait(() -> {
			sizes.setSelectedIndex(1);
			for (int i = 0; i < zones.getItemCount(); i++) {
				// The loop does not stop at a match, so the last item whose label begins with
				// Europe/Paris is selected.
				if (zones.getItemAt(i).toString().startsWith("Europe/Paris (")) {
					zones.setSelectedIndex(i);
				}
			}
		});
		Ui.click(dialog, "Dark");
		Ui.click(dialog, "Display Clear Sale Button");
		Ui.click(dialog, "OK");
		Ui.waitFor(() -> !dialog.isShowing());

		List<String> settings = Files.readAllLines(Path.of("application.properties"));
		assertTrue(settings.containsAll(List.of("terminal.id=7", "inactivity.timeout.secs=60", "theme=dark", "clear.sale.enabled=true")), settings.toString());
		assertEquals(135, ImageIO.read(new File("images/offline.png")).getWidth());
		assertEquals("Europe/Paris", TimeZone.getDefault().getID());
		// The trace holds exactly these two lines in this order: the time zone change, then the
		// enable script.
		assertEquals(List.of("timedatectl set-timezone Europe/Paris", "enable-local-services.sh "), Files.readAllLines(Ui.trace));

		open();
		assertEquals("Medium", ((JComboBox<?>) Ui.field(dialog, "comboBoxDispenserIconSize")).getSelectedItem().toString());
		type("textFieldControllerHost", "fcc-controller");
		Ui.click(dialog, "OK");
		// Changing the controller host on a second save leads to the disable script instead of the
		// enable one.
		Ui.waitFor(() -> Files.readAllLines(Ui.trace).contains("disable-local-services.sh "));
		assertTrue(Files.readAllLines(Path.of("application.properties")).contains("fcc.host=fcc-controller"));

		Ui.click(frame, "Close");
		Ui.answer("Terminal Restart Required", "No");
		assertEquals(List.of(0), Ui.exits);
	}

	@Test
	void settingsWithoutPortOrThemeStillStartAndOpen() throws Exception {
		// The frame opened by setUp is closed so the program can start again on settings lacking
		// fcc.port and theme; the light theme button is then expected to be selected.
		Ui.closeAll();
		Files.write(Path.of("application.properties"), List.of("fcc.host=localhost", "terminal.id=1"));
		frame = Ui.start();
		open();
		assertTrue(((AbstractButton) Ui.field(dialog, "rdbtnLight")).isSelected());
	}

	@Test
	void invalidFieldsShowTheirErrorAndSaveNothing() throws Exception {
		byte[] settings = Files.readAllBytes(Path.of("application.properties"));
		open();
		String[][] cases = {
				{ "textFieldTerminalID", "x", "Invalid Terminal # field." },
				{ "textFieldInactivityTimeout", "-1", "Invalid Inactivity Timeout field.\n(must be non zero)" },
				{ "textFieldLicenseKey", "ABCDE", "Invalid License field.\n(Length must be 20 characters)" },
				{ "textFieldLicenseKey", "ABCDEFGHIJKLMNOPQRS1", "Invalid License" } };
		for (String[] invalid : cases) {
			// Each case first puts back values that pass (terminal 1, timeout 0, empty license),
			// so the error message names only the one field made invalid.
			type("textFieldTerminalID", "1");
			type("textFieldInactivityTimeout", "0");
			type("textFieldLicenseKey", "");
			type(invalid[0], invalid[1]);
			Ui.click(dialog, "OK");
			assertEquals("Error saving/applying changes.\n- " + invalid[2], Ui.answer("Error", "OK"));
		}
		Ui.click(dialog, "Cancel");
		Ui.waitFor(() -> !dialog.isShowing());
		// After four rejected OKs and a Cancel, the settings file is byte for byte as before and
		// no local-services script has run.
		assertEquals(new String(settings), Files.readString(Path.of("application.properties")));
		assertFalse(Files.readString(Ui.trace).contains("local-services"));

		Ui.click(frame, "Close");
		Ui.waitFor(() -> Ui.exits.contains(0));
	}

	@Test
	void installRemoteDesktopShowsTheRegisteredId() throws Exception {
		open();
		Ui.click(dialog, "Install Remote Desktop");
		String message = Ui.answer("Success", "OK");
		// The expected ID is the value after ad.anynet.id= in the remote desktop's system
		// configuration.
		String id = Files.readString(Path.of("/etc/anydesk/system.conf")).trim().replace("ad.anynet.id=", "");
		assertEquals("Remote Desktop installed & registered.\nID:" + id, message);
		assertFalse(id.isEmpty());
	}

	@Test
	void hardwareSignatureIsShownAndCopied() throws Exception {
		open();
		type("textFieldLicenseKey", "0010452461");
		String signature = Ui.answer("Hardware Signature", "OK");
		String serial = Files.readString(Path.of("/etc/machine-id")).substring(0, 12);
		// The signature is the first 12 characters of /etc/machine-id followed by 12 hex digits,
		// and the same text is left on the system clipboard.
		assertTrue(signature.matches(serial + "[0-9a-fA-F]{12}"), signature);
		assertEquals(signature, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	void press(JDialog keypad, String... keys) throws Exception {
		for (String key : keys) {
			// Names beginning with button are the keypad's private fields; any other key is found
			// by the text shown on it.
			AbstractButton button = key.startsWith("button") ? Ui.field(keypad, key) : Ui.find(keypad, AbstractButton.class, key);
			SwingUtilities.invokeAndWait(button::doClick);
		}
	}

	JDialog keypad(String field, String keypad) throws Exception {
		JTextField textField = Ui.field(dialog, field);
		// The keypad is opened by a mouse release on the field, sent on the event thread, then
		// read from the dialog's own field and awaited until it shows.
		SwingUtilities.invokeLater(() -> textField.dispatchEvent(new MouseEvent(textField, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false)));
		JDialog pad = Ui.field(dialog, keypad);
		Ui.waitFor(pad::isShowing);
		return pad;
	}

	@Test
	void onScreenKeypadsEditTheClickedField() throws Exception {
		open();
		Ui.click(dialog, "OsK");
		JDialog letters = keypad("textFieldLicenseKey", "alphaNumericKeyPad");
		// Trace: h i gives hi, shift X gives hiX, caps lock A B gives hiXAB, backspace leaves
		// hiXA, two lefts put the caret after hi, c gives hicXA, home then z gives zhicXA, end
		// then 1 gives zhicXA1.
		press(letters, "h", "i", "shift", "X", "caps lock", "A", "B", "caps lock", "buttonBackSpace",
				"buttonLeft", "buttonLeft", "c", "home", "z", "end", "1");
		assertEquals("zhicXA1", ((JTextField) Ui.field(dialog, "textFieldLicenseKey")).getText());
		press(letters, "Close");

		JDialog digits = keypad("textFieldTerminalID", "numericKeyPad");
		press(digits, "4", "2");
		// This button is clicked by its position in the pad; by the expected 47 below, it removes
		// the 2 typed before it.
		SwingUtilities.invokeAndWait(((AbstractButton) digits.getContentPane().getComponent(11))::doClick);
		press(digits, "7", "Close");
		assertEquals("47", ((JTextField) Ui.field(dialog, "textFieldTerminalID")).getText());
	}
}
