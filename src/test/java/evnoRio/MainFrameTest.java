/*
 * Checks the main window's title, width and number of buttons, the JSON line that main prints when
 * given an argument, and the version text shown by About.
 */
package evnoRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MainFrameTest {

	@BeforeEach
	void setUp() throws Exception {
		Ui.reset();
	}

	@AfterEach
	void tearDown() {
		Ui.closeAll();
	}

	@Test
	void startOpensTheMainWindowWithItsTwelveButtons() throws Exception {
		MainFrame frame = Ui.start();
		assertEquals("TPOS Utilities", frame.getTitle());
		assertEquals(957, frame.getWidth());
		int buttons = 0;
		for (java.awt.Component component : frame.getContentPane().getComponents()) {
			// Counts only the JButtons placed directly in the content pane, not nested ones.
			buttons += component instanceof JButton ? 1 : 0;
		}
		assertEquals(12, buttons);
	}

	@Test
	void anArgumentPrintsTheVersion() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so output is put back even
		// if main fails.
		System.setOut(new PrintStream(printed));
		try {
			MainFrame.main(new String[] { "--version" });
		} finally {
			System.setOut(out);
		}
		// trim drops surrounding whitespace such as a line ending.
		assertEquals("{\"version\": \"2.4.125\",\"buildDate\": \"2024-05-02\"}", printed.toString().trim());
	}

	@Test
	void aboutShowsVersionAndBuildDate() throws Exception {
		MainFrame frame = Ui.start();
		Ui.click(frame, "About");
		String message = Ui.answer("About TPOSUtilities", "OK");
		assertTrue(message.contains("version: 2.4.125\nbuildDate: 2024-05-02"), message);
	}
}
