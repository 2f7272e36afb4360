/*
 * Starts the console window in this JVM and drives its Swing components: it finds them by walking
 * the component tree and polls with await until the window shows the expected state. The first
 * test starts its own concentrator, then moves its ordinary HSM from the Concentrator Pool to the
 * Available Pool and back. It confirms each move both in the tables and in the concentrator's Init
 * answer and command results, then checks the success counter and its reset. The second test
 * points the console at a fake concentrator on a local server socket. It then closes that socket
 * and checks the lost-connection status.
 */
package com.evvalio.scijmsconcui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvalio.scicomms.GenerateRandom;
import com.evvalio.scijmscma.RunningConcentrator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

/** The console's jobs through its own window, against a running concentrator. Needs a display (Xvfb in CI). */
class ConsoleTest {

	/**
	 * Polls every 100 ms for up to 20 seconds and fails with the description; an exception thrown
	 * by the condition ends the wait at once.
	 */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Depth-first, each component before its children, so results follow layout order; the
	 * container itself is not included.
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/**
	 * First visible console frame, or null while none shows.
	 */
	private static SCIJMSConcUI visibleConsole() {
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof SCIJMSConcUI && frame.isVisible()) {
				return (SCIJMSConcUI) frame;
			}
		}
		return null;
	}

	/** The label right after the one with this text, as the status bar lays them out. */
	private static String labelAfter(Container console, String text) {
		// Relies on find's layout order; gives null when the text is absent or on the last label.
		List<JLabel> labels = find(console, JLabel.class);
		for (int i = 0; i < labels.size() - 1; i++) {
			if (text.equals(labels.get(i).getText())) {
				return labels.get(i + 1).getText();
			}
		}
		return null;
	}

	private static String connectionStatus(Container console) {
		for (JLabel label : find(console, JLabel.class)) {
			// Matches the connected, cannot-connect and lost statuses; labels with null text are
			// skipped.
			if (label.getText() != null && label.getText().matches("(Connected to|Cannot connect to|Connection to) SCI.*")) {
				return label.getText();
			}
		}
		return "";
	}

	private static TableModel pool(SCIJMSConcUI console, int columns) {
		return table(console, columns).getModel();
	}

	/** The Concentrator Pool table has 3 columns, the Available Pool table 2. */
	private static JTable table(SCIJMSConcUI console, int columns) {
		// Tables are told apart only by column count; null if none matches.
		for (JTable table : find(console, JTable.class)) {
			if (table.getColumnCount() == columns) {
				return table;
			}
		}
		return null;
	}

	private static int row(TableModel model, String module) {
		for (int r = 0; r < model.getRowCount(); r++) {
			// Module names are in column 0; -1 when the module is not listed.
			if (module.equals(model.getValueAt(r, 0))) {
				return r;
			}
		}
		return -1;
	}

	private static void click(Container container, String text) throws Exception {
		for (AbstractButton button : find(container, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				// Runs the click on the event thread and returns after its listeners finish.
				SwingUtilities.invokeAndWait(button::doClick);
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static void clickMenu(SCIJMSConcUI console, String text) throws Exception {
		for (int m = 0; m < console.getJMenuBar().getMenuCount(); m++) {
			JMenu menu = console.getJMenuBar().getMenu(m);
			for (int i = 0; i < menu.getItemCount(); i++) {
				// getItem gives null for entries that are not menu items, such as separators.
				if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) {
					// invokeLater lets the test thread go on while the item's action runs, so it
					// can then wait for the dialog.
					SwingUtilities.invokeLater(menu.getItem(i)::doClick);
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	private static JDialog openDialog() {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				return (JDialog) window;
			}
		}
		return null;
	}

	/** Fills in the open Connect to Remote SCI dialog and presses OK. */
	private static void connectDialog(String host, String port) throws Exception {
		await("the connect dialog", () -> openDialog() != null);
		JDialog dialog = openDialog();
		// The first field takes the host and the second the port.
		List<JTextField> fields = find(dialog, JTextField.class);
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText(host);
			fields.get(1).setText(port);
		});
		click(dialog, "OK");
		// A refused entry closes this dialog; dialogError then waits for it to show again.
		await("the dialog to close", () -> !dialog.isShowing());
	}

	/** The error line of the dialog shown again after a refusal. */
	private static String dialogError() throws Exception {
		await("the connect dialog again", () -> openDialog() != null);
		// The error is the first label of the reopened dialog.
		return find(openDialog(), JLabel.class).get(0).getText();
	}

	@Test
	void theConsoleShowsAndMovesModulesAndCountsCommands() throws Exception {
		// The constructor points sciRoot at this instance's settings, so the console started next
		// connects to its GUI port; it caches two pairs, not the shared instance's three.
		RunningConcentrator sci = new RunningConcentrator("keyCaching=1024/65537/2\nkeyCachingThreads=1\n");
		// Module names as listed in the settings' cryptoList, the key-caching one ending in /KC.
		String hsm = "localhost/" + sci.hsmPort, kcHsm = "localhost/" + sci.kcHsmPort + "/KC";
		SCIJMSConcUI.main(new String[0]);
		await("the console", () -> visibleConsole() != null);
		SCIJMSConcUI console = visibleConsole();
		// Three columns for the Concentrator Pool, two for the Available Pool.
		TableModel inPool = pool(console, 3), available = pool(console, 2);

		await("both modules active in the Concentrator Pool", () -> row(inPool, hsm) >= 0 && row(inPool, kcHsm) >= 0
				&& "Active".equals(inPool.getValueAt(row(inPool, hsm), 1)) && "Active".equals(inPool.getValueAt(row(inPool, kcHsm), 1)));
		await("the connected status", () -> connectionStatus(console).equals("Connected to SCI version 1.0.0: host=localhost, port=" + sci.guiPort));
		await("the key cache in the status bar", () -> console.getLatestKeyCacheReport() != null
				&& console.getLatestKeyCacheReport().toData().startsWith("1024/65537/2/2/"));
		assertTrue(find(console, JLabel.class).stream().anyMatch(l -> String.valueOf(l.getText()).startsWith("Key cache: RSA 1024/65537 2 of 2 cached")));

		// The row is selected on the event thread, then the button handler is called directly with
		// a null event.
		SwingUtilities.invokeAndWait(() -> table(console, 3).setRowSelectionInterval(row(inPool, hsm), row(inPool, hsm)));
		console.removeButton_actionPerformed(null);
		await("the module in the Available Pool", () -> row(available, hsm) >= 0 && row(inPool, hsm) < 0);
		// Once moved, the concentrator's Init answer begins with the module; after the move back
		// it begins with "#".
		await("the concentrator to move it too", () -> sci.gui("Init").startsWith(hsm + ","));
		// With the ordinary HSM out of the pool, the command comes back with an exception.
		assertTrue(sci.send(new GenerateRandom(4)).hasException(), "commands no longer go to it");

		SwingUtilities.invokeAndWait(() -> table(console, 2).setRowSelectionInterval(row(available, hsm), row(available, hsm)));
		console.addButton_actionPerformed(null);
		await("the module back in the Concentrator Pool", () -> row(inPool, hsm) >= 0 && row(available, hsm) < 0);
		await("the concentrator to take it back", () -> sci.gui("Init").startsWith("#"));
		// Waits until the returned module executes commands again before sending one.
		sci.awaitModules();
		assertEquals(4, sci.send(new GenerateRandom(4)).getRandom().length);
		await("the success counter", () -> Integer.parseInt(labelAfter(console, "Success:")) >= 1);

		clickMenu(console, "Reset Counters");
		await("the counters reset", () -> "0".equals(labelAfter(console, "Success:")));
	}

	@Test
	void theConnectDialogRefusesBadEntriesAndTheConsoleShowsALostConnection() throws Exception {
		// This also points sciRoot at the shared concentrator; a console left open by the other
		// test is reused.
		RunningConcentrator.shared();
		if (visibleConsole() == null) {
			SCIJMSConcUI.main(new String[0]);
			await("the console", () -> visibleConsole() != null);
		}
		ServerSocket fakeSci = new ServerSocket(0);
		Thread answering = new Thread(() -> {
			try (Socket socket = fakeSci.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				for (String line = in.readLine(); line != null && !fakeSci.isClosed(); line = in.readLine()) {
					// Init lists one active module fake/1 and version 9.9; NewUpdates gives five
					// zero counters; any other line gets an empty answer.
					out.println(line.equals("Init") ? "#fake/1,Active;#9.9" : line.equals("NewUpdates") ? "#0,0,0,0,0#" : "");
				}
			} catch (Exception x) {
				// the test closes the fake concentrator
			}
		});
		answering.start();

		clickMenu(visibleConsole(), "Connect to Remote SCI");
		// A blank host is refused before the port is checked.
		connectDialog(" ", "1");
		assertEquals("No hostname was specified", dialogError());
		// A port that is not a number is refused.
		connectDialog("localhost", "ninety");
		assertEquals("Invalid port was specified", dialogError());
		connectDialog("localhost", String.valueOf(fakeSci.getLocalPort()));
		await("the console connected to the other SCI",
				() -> visibleConsole() != null && connectionStatus(visibleConsole()).equals("Connected to SCI version 9.9: host=localhost, port=" + fakeSci.getLocalPort()));
		assertEquals(0, row(pool(visibleConsole(), 3), "fake/1"));

		// Closing the server socket and interrupting the answering thread ends the fake
		// concentrator.
		fakeSci.close();
		answering.interrupt();
		await("the lost connection", () -> connectionStatus(visibleConsole()).equals("Connection to SCI at host=localhost, port="
				+ fakeSci.getLocalPort() + " lost"));
		// After the loss the success counter shows "-" instead of a number.
		assertEquals("-", labelAfter(visibleConsole(), "Success:"));
	}
}
