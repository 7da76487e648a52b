package evnoRio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;

/**
 * Drives the program's windows as a user does: the tests run in the install folder, with
 * stubs/setup.sh run before them.
 */
final class Ui {

	static final Path dist = Path.of(System.getProperty("project.dir"), "src", "main", "dist");
	static final Path usbDrive = Path.of(System.getenv("USB_DRIVE"));
	static final Path trace = Path.of("/tmp/tpos-stubs.log");
	static final List<Integer> exits = new ArrayList<>();

	/** Thrown in place of System.exit, so the test JVM goes on. */
	static final class Exited extends Error {
		private static final long serialVersionUID = 1L;
	}

	static {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			// Only the program's own exits are stopped; the test runner's goes through.
			public void checkExit(int status) {
				for (StackTraceElement frame : new Throwable().getStackTrace()) {
					if (frame.getClassName().startsWith("evnoRio.MainFrame")) {
						exits.add(status);
						throw new Exited();
					}
				}
			}
		});
	}

	/** Puts back the install folder's settings as shipped and empties the stand-ins' trace. */
	static void reset() throws IOException {
		for (String name : new String[] { "application.properties", "logback.xml", "versioninfo.txt" }) {
			Files.copy(dist.resolve(name), Path.of(name), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.deleteIfExists(trace);
		exits.clear();
	}

	/** The install folder's application.properties, as saved now. */
	static Properties settings() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(Path.of("application.properties"))) {
			properties.load(in);
		}
		return properties;
	}

	/** Changes one setting in the install folder's application.properties. */
	static void setting(String key, String value) throws IOException {
		Properties properties = settings();
		properties.setProperty(key, value);
		try (OutputStream out = Files.newOutputStream(Path.of("application.properties"))) {
			properties.store(out, null);
		}
	}

	/** A connection to one of the program's databases, with the program's login. */
	static Connection db(String name) throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/" + name, "DB_USER", "DB_PASSWORD");
	}

	static int count(String table) throws SQLException {
		try (Connection connection = db(table.substring(0, table.indexOf('.')));
				ResultSet rows = connection.createStatement().executeQuery("select count(*) from " + table)) {
			rows.next();
			return rows.getInt(1);
		}
	}

	/** Plugs in the USB drive stand-in, empty, or with plugged false leaves it out. */
	static void usbDrive(boolean plugged) throws IOException {
		FileUtils.deleteDirectory(usbDrive.toFile());
		if (plugged) {
			Files.createDirectories(usbDrive);
		}
	}

	/** Starts the program as its start script does and returns its main window. */
	static MainFrame start(String... args) throws Exception {
		MainFrame.main(args);
		return waitFor(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof MainFrame && frame.isShowing()) {
					return (MainFrame) frame;
				}
			}
			return null;
		});
	}

	/** Closes the program's windows and ends its event stream subscriptions. */
	static void closeAll() {
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			for (StackTraceElement frame : stack) {
				if (frame.getMethodName().contains("subscribeUnsolicitedEvents")) {
					thread.interrupt();
				}
			}
		});
	}

	static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for the showing dialog with this title. */
	static Dialog dialog(String title) throws Exception {
		return waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())) {
					return (Dialog) window;
				}
			}
			return null;
		});
	}

	/** Clicks the button with this text, as the user would, without waiting for what it opens. */
	static void click(Container container, String text) throws Exception {
		AbstractButton button = find(container, AbstractButton.class, text);
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits for the message box with this title, clicks its button and returns its message. */
	static String answer(String title, String button) throws Exception {
		Dialog dialog = dialog(title);
		String message = String.valueOf(find(dialog, JOptionPane.class, null).getMessage());
		click(dialog, button);
		waitFor(() -> !dialog.isShowing());
		return message;
	}

	/** A private field of one of the program's windows, such as one of its text fields. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	static String textOf(Component component) {
		if (component instanceof AbstractButton) {
			return ((AbstractButton) component).getText();
		}
		return component instanceof JTextComponent ? ((JTextComponent) component).getText() : null;
	}

	/** Finds the component of this type showing this text (any text where it is null). */
	static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (text == null || text.equals(textOf(component)))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
