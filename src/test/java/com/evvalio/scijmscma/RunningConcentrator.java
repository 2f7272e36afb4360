package com.evvalio.scijmscma;

import com.evvalio.hsm.HsmStandIn;
import com.evvalio.scicomms.GenerateRandom;
import com.evvalio.scicomms.SCICommand;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HexFormat;

/**
 * Test helper: two stand-in HSMs (the second for key caching) and a concentrator started in this JVM from
 * settings written for them, reached as clients and the console reach it.
 */
public final class RunningConcentrator {

	private static RunningConcentrator shared;

	public final int routerPort = freePort();
	public final int guiPort = freePort();
	public final int hsmPort = freePort();
	public final int kcHsmPort = freePort();
	public final File root;
	public HsmStandIn hsm;
	public HsmStandIn kcHsm;

	/** The one concentrator the tests share, with key caching of three 1024-bit pairs. */
	public static synchronized RunningConcentrator shared() throws Exception {
		if (shared == null) {
			shared = new RunningConcentrator("keyCaching=1024/65537/3\nkeyCachingThreads=1\n");
		}
		shared.useSettings();
		return shared;
	}

	public RunningConcentrator(String extraSettings) throws Exception {
		root = Files.createTempDirectory("sci").toFile();
		new File(root, "conf").mkdir();
		Files.writeString(new File(root, "conf/sci.properties").toPath(), "routerHost=localhost\nrouterPort=" + routerPort
				+ "\nrouterGuiPort=" + guiPort + "\ncryptoList=localhost/" + hsmPort + ";localhost/" + kcHsmPort + "/KC\n"
				+ "DEFAULT_KEYGEN_SMTYPE=RG7000\nDEFAULT_KEYGEN_MKID=01\nGENERATE_USING_STRONG_PRIMES=false\n"
				+ "ALARM_TOPIC=TEST.ALARM\nMQBINDING_OR_MQTCPIP=MQTCPIP\nIBMJMS_HOSTNAME=localhost\nIBMJMS_PORT=1414\n"
				+ "IBMJMS_QUEUEMANAGER=QM\nIBMJMS_CHANNEL=CH\nHEARTBEAT_PERIOD=1\n" + extraSettings);
		Files.writeString(new File(root, "conf/fixed.properties").toPath(), "PROCESSING_TIMEOUT=5000\n"
				+ "RETRY_FAILED_CONNECTION_INTERVAL=300\nSOCKET_RECONNECT_PERIOD=300\n"
				+ "SOCKET_READ_TIMEOUT=10000\nUSE_KEEPALIVE=true\nGUI_REFRESH_PERIOD=200\n");
		startHsm();
		kcHsm = startStandIn(kcHsmPort);
		useSettings();
		Thread concentrator = new Thread(() -> {
			try {
				new SCIJMSCryptoModuleAdapter();
			} catch (Exception x) {
				throw new IllegalStateException(x);
			}
		}, "Concentrator-" + routerPort);
		concentrator.setDaemon(true);
		concentrator.start();
		awaitModules();
	}

	/** Points SciProperties (the concentrator's and the console's) at this concentrator's settings. */
	public void useSettings() {
		System.setProperty("sciRoot", root.getPath());
	}

	public void startHsm() throws Exception {
		for (int attempt = 1; ; attempt++) {
			try {
				hsm = startStandIn(hsmPort);
				return;
			} catch (BindException x) {
				// The port of a stand-in just closed is free once its accepting thread has woken.
				if (attempt == 20) {
					throw x;
				}
				Thread.sleep(100);
			}
		}
	}

	private static HsmStandIn startStandIn(int port) throws IOException {
		HsmStandIn standIn = new HsmStandIn(port, "RG7000", HexFormat.of().parseHex("01"));
		Thread serving = new Thread(standIn::serve, "StandIn-" + port);
		serving.setDaemon(true);
		serving.start();
		return standIn;
	}

	/** Waits until the ordinary module executes commands. */
	public void awaitModules() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				if (!send(new GenerateRandom(1)).hasException()) {
					return;
				}
			} catch (IOException x) {
				if (System.currentTimeMillis() > end) {
					throw x;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the concentrator's modules did not connect");
			}
			Thread.sleep(200);
		}
	}

	/** Sends a command as a client does (two-byte length, then the serialized object) and reads the answer. */
	@SuppressWarnings("unchecked")
	public <T extends SCICommand> T send(T command) throws Exception {
		return (T) sendObject(command);
	}

	public Object sendObject(Object request) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(request);
		try (Socket socket = new Socket("localhost", routerPort)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeShort(bytes.size());
			bytes.writeTo(out);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] answer = new byte[in.readUnsignedShort()];
			in.readFully(answer);
			return new ObjectInputStream(new ByteArrayInputStream(answer)).readObject();
		}
	}

	/** One request line on the GUI port, as the console sends it, and the answer line. */
	public String gui(String request) throws IOException {
		try (Socket socket = new Socket("localhost", guiPort)) {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out.println(request);
			return in.readLine();
		}
	}

	/** The five counters of the GUI port's NewUpdates answer: ok, HSM error response, failed, timed out, waiting. */
	public long[] counters() throws IOException {
		String[] counters = gui("NewUpdates").split("#")[1].split(",");
		long[] values = new long[counters.length];
		for (int i = 0; i < counters.length; i++) {
			values[i] = Long.parseLong(counters[i]);
		}
		return values;
	}

	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException x) {
			throw new IllegalStateException(x);
		}
	}
}
