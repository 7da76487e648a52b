package evnoRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TerminalCommandsTest {

	static final Path anydesk = Path.of("/usr/bin/anydesk");
	static final Path factoryReset = Path.of("tpos-factory-reset.sh");
	MainFrame frame;

	@BeforeEach
	void setUp() throws Exception {
		Ui.reset();
		frame = Ui.start();
	}

	@AfterEach
	void tearDown() {
		Ui.closeAll();
	}

	static List<String> trace() throws Exception {
		// A missing trace file means nothing has run since Ui.reset deleted it, so it reads as an
		// empty list instead of throwing.
		return Files.exists(Ui.trace) ? Files.readAllLines(Ui.trace) : List.of();
	}

	/** Runs the job with the script at this path failing with result code 3, then puts the script back. */
	interface Job {
		void run() throws Exception;
	}

	static void failing(Path script, Job job) throws Exception {
		// The script's bytes are kept first so the finally block can restore them even when an
		// assertion inside the job fails.
		byte[] kept = Files.readAllBytes(script);
		Files.writeString(script, "#!/bin/bash\nexit 3\n");
		try {
			job.run();
		} finally {
			Files.write(script, kept);
		}
	}

	@Test
	void startRemoteDesktopRunsAnydesk() throws Exception {
		Ui.click(frame, "Start Remote Desktop");
		// Each expected trace entry is a command name followed by a space, so the trailing space
		// is part of the match.
		Ui.waitFor(() -> trace().contains("anydesk "));

		assumeTrue(Files.readString(anydesk).contains("Stand-in"));
		failing(anydesk, () -> {
			Ui.click(frame, "Start Remote Desktop");
			assertTrue(Ui.answer("Error", "OK").contains("Process (/usr/bin/anydesk) execution exception - result code 3"));
		});
	}

	@Test
	void establishVpnShowsTheVpnAddress() throws Exception {
		Process address = new ProcessBuilder("../network/get-vpn-ip-address.sh").start();
		String expected = new String(address.getInputStream().readAllBytes()).trim();
		Ui.click(frame, "Establish VPN");
		assertEquals(expected, Ui.answer("Success", "OK"));
		assertEquals(List.of("connect-vpn.sh "), trace());
	}

	@Test
	void factoryResetRunsTheResetScriptAfterBothWarnings() throws Exception {
		Ui.click(frame, "Factory Reset");
		Ui.answer("Confirmation", "No");
		Ui.click(frame, "Factory Reset");
		Ui.answer("Confirmation", "Yes");
		Ui.answer("Factory Reset", "Cancel");
		// After Cancel there is no message box to wait on, so a fixed pause gives the program time
		// to act before checking that the reset script did not run.
		Thread.sleep(500);
		assertFalse(trace().contains("tpos-factory-reset.sh "));

		Ui.click(frame, "Factory Reset");
		Ui.answer("Confirmation", "Yes");
		Ui.answer("Factory Reset", "OK");
		assertEquals("Tpos factory reset operation completed.", Ui.answer("Success", "OK"));
		assertEquals(List.of("tpos-factory-reset.sh "), trace());

		failing(factoryReset, () -> {
			Ui.click(frame, "Factory Reset");
			Ui.answer("Confirmation", "Yes");
			Ui.answer("Factory Reset", "OK");
			assertTrue(Ui.answer("Unexpected Error", "OK").endsWith("Result code (3) returned."));
		});
	}

	@Test
	void closeDisconnectsTheVpnAndExits() throws Exception {
		Ui.click(frame, "Close");
		// Ui's security manager records the exit status and throws instead of exiting, so the test
		// polls the recorded list.
		Ui.waitFor(() -> Ui.exits.contains(0));
		assertEquals(List.of("disconnect-vpn.sh "), trace());
	}

	@Test
	void closeAfterSavedConfigurationRestartsOnYes() throws Exception {
		Ui.click(frame, "Terminal Configuration");
		Ui.click(Ui.dialog("Terminal Properties"), "OK");
		Ui.waitFor(() -> trace().contains("enable-local-services.sh "));
		Ui.click(frame, "Close");
		Ui.answer("Terminal Restart Required", "Yes");
		// After a saved configuration, Yes on the restart prompt leads to a reboot rather than a
		// System.exit, so no exit status is recorded.
		Ui.waitFor(() -> trace().contains("reboot now"));
		assertTrue(trace().contains("disconnect-vpn.sh "));
		assertTrue(Ui.exits.isEmpty());
	}
}
