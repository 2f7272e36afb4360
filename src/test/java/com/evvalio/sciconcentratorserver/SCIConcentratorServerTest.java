/*
 * Runs SCIConcentratorServer as a separate JVM, configured through a temporary properties file and
 * backed by HSM servers that run on threads of the test JVM. Clients reach the server with Java
 * object streams on the client port; SCIConcentratorServerPerfMon reaches it on the management
 * port. The first test checks that two GetStatus commands reach modules of both SM types, and that
 * the monitor reports online, then only data, then offline. The second test names a module port
 * where nothing listens, and checks that the command comes back carrying the refusal.
 */
package com.evvalio.sciconcentratorserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvalio.hsm.HsmStandIn;
import com.evvalio.scicomms.GetStatus;
import com.evvalio.scijmscma.RunningConcentrator;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** The older server, started as its own program on two stand-in HSMs of different SM types. */
class SCIConcentratorServerTest {

	/**
	 * Serves on a daemon thread so the HSM never keeps the test JVM alive, and returns the port to
	 * put in the module list.
	 */
	private static int standIn(String smType) throws IOException {
		int port = RunningConcentrator.freePort();
		HsmStandIn hsm = new HsmStandIn(port, smType, new byte[] {1});
		Thread serving = new Thread(hsm::serve);
		serving.setDaemon(true);
		serving.start();
		return port;
	}

	private static Socket connect(int port) throws Exception {
		// The server process needs time to open its port: this tries 102 times with 100 ms sleeps,
		// about ten seconds, before it rethrows the last failure.
		for (int attempt = 0; ; attempt++) {
			try {
				return new Socket("localhost", port);
			} catch (IOException x) {
				if (attempt > 100) {
					throw x;
				}
				Thread.sleep(100);
			}
		}
	}

	private static Process startServer(int clientPort, String modules, int managementPort) throws IOException {
		File settings = File.createTempFile("sci-concentrator", ".properties");
		// The file's path reaches the child as the sci-concentrator system property.
		Files.writeString(settings.toPath(), "ClientPort=" + clientPort + "\nSCIModules=" + modules
				+ "\nManagementPort=" + managementPort + "\nPollingInterval=200\n");
		// Uses the same java executable and class path as the test JVM; inheritIO sends the
		// server's output to the test output.
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dsci-concentrator=" + settings,
				SCIConcentratorServer.class.getName()).inheritIO().start();
	}

	@Test
	void commandsGoToTheModulesInTurnAndMonitorsGetPerformanceData() throws Exception {
		int clientPort = RunningConcentrator.freePort(), managementPort = RunningConcentrator.freePort();
		// The two modules are written in the two forms the settings accept, one with a slash and
		// one in brackets with a space.
		Process server = startServer(clientPort, "localhost/" + standIn("RG7000") + " [localhost " + standIn("RG8000") + "]",
				managementPort);
		try {
			Set<String> smTypes = new HashSet<String>();
			try (Socket client = connect(clientPort)) {
				ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
				// Flushing sends the stream header first, because the ObjectInputStream
				// constructor blocks until it reads the peer's header.
				out.flush();
				ObjectInputStream in = new ObjectInputStream(client.getInputStream());
				// Gives the server time to connect both modules before any command is sent.
				Thread.sleep(1000);
				for (int i = 0; i < 2; i++) {
					out.writeObject(new GetStatus());
					out.flush();
					// Two commands answered by both SM types shows that the commands went to the
					// modules in turn.
					smTypes.add(((GetStatus) in.readObject()).getModuleStatus().getSmType());
				}
			}
			assertEquals(Set.of("RG7000", "RG8000"), smTypes);

			List<String> events = new CopyOnWriteArrayList<String>();
			SCIConcentratorServerPerfMon monitor = new SCIConcentratorServerPerfMon("localhost", managementPort) {
			};
			monitor.addPerfMonitorListener(new SCIConcPerfMonListener() {
				public void performanceDataReceived(SCIConcPerfData perfData) {
					events.add("data");
				}

				public void concentratorOnline() {
					events.add("online");
				}

				public void concentratorOffline() {
					events.add("offline");
				}
			});
			// Lets performance data arrive for 700 ms. The server is then killed and waited for,
			// and another 300 ms lets the monitor report offline.
			Thread.sleep(700);
			server.destroy();
			server.waitFor();
			Thread.sleep(300);

			assertEquals("online", events.get(0));
			assertTrue(events.size() >= 4, "data each interval: " + events);
			// Every event between the first and the last must be data.
			assertEquals(Set.of("data"), new HashSet<String>(events.subList(1, events.size() - 1)));
			assertEquals("offline", events.get(events.size() - 1));
		} finally {
			// Kills the server again here so that it does not outlive the test when an assertion
			// fails.
			server.destroy();
		}
	}

	@Test
	void aCommandComesBackRefusedWhenNoModuleIsConnected() throws Exception {
		int clientPort = RunningConcentrator.freePort();
		// Each port is newly free, so no module answers and the server has nothing to forward the
		// command to.
		Process server = startServer(clientPort, "localhost/" + RunningConcentrator.freePort(), RunningConcentrator.freePort());
		try (Socket client = connect(clientPort)) {
			// The 10 s timeout makes the test fail instead of hanging when no answer comes.
			client.setSoTimeout(10000);
			ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
			out.writeObject(new GetStatus());
			out.flush();

			// The refusal travels inside the returned command and is thrown only when its result
			// is read.
			GetStatus answer = (GetStatus) new ObjectInputStream(client.getInputStream()).readObject();
			SecureCryptoException x = assertThrows(SecureCryptoException.class, answer::getModuleStatus);
			assertEquals("No crypto module is connected", x.getMessage());
		} finally {
			server.destroy();
		}
	}
}
