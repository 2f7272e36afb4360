/*
 * Loads settings from the file named by the sci-concentrator system property and builds and
 * connects one CryptoModule per SCIModules entry. It then accepts clients on the client port,
 * giving each socket its own ClientSession thread; all sessions share one round-robin routing
 * algorithm over the module list. Before that it starts a daemon listener on the management port
 * that sends every connected performance monitor an SCIConcPerfData each polling interval. Loading
 * must finish in the constructor before run, because those threads read the ports, interval and
 * routing algorithm.
 */
package com.evvalio.sciconcentratorserver;

import com.evvalio.common.message.SCIMessage;
import com.evvalio.securecrypto.HsmConnectionParams;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Server that accepts client connections and routes their SCI commands
 * to the configured crypto modules.
 *
 */
public class SCIConcentratorServer {
	
	private final static Logger log = Logger.getLogger(SCIConcentratorServer.class);

	private final static  String PROPERTY_FILE = "sci-concentrator";
	private final static  String CLIENT_PORT   = "ClientPort";
	private final static  String MNGMNT_PORT   = "ManagementPort";
	private final static  String SYNCH_PORT    = "SynchronizationPort";
	private final static  String ALT_SERVER    = "AlternateServer";
	private final static  String SCI_MODULES   = "SCIModules";
	private final static  String POLL_INTERVAL = "PollingInterval";
	private final static  String ROUTING_ALG   = "RoutingAlgorithm";
	/**
	 * '[' and ']' are left out of the word characters, so the tokenizer returns each as a
	 * single-character token.
	 */
	private final static  int    HSM_PARAMS_START = '[';
	/**
	 * Never tested: after a port word the state is back to GET_MODULE, where the closing ']' is
	 * neither a word nor '[' and is skipped.
	 */
	private final static  int    HSM_PARAMS_END = ']';
	private final static  int    GET_MODULE = 1;
	private final static  int    GET_HSM_ADDRESS = 2;
	private final static  int    GET_HSM_PORT = 3;

	/**
	 * The same Vector is handed to RoundRobinAlgorithm, so routing cycles through modules in the
	 * order loadSCIModules added them.
	 */
	private Vector<CryptoModule> activeCryptoUnits = new Vector<CryptoModule>();
	private int clientPort;
	private int managementPort;
	private long pollingInterval;

	private SCIRoutingAlgorithm routingAlgorithm;
	
	public SCIConcentratorServer() {
		loadConfiguration();
	}

	/**
	 * This is the main thread for the program.  Anything that is to be done should be done here.
	 */
	private void run() {
		server();
	}
	
	private void loadConfiguration() {
		Properties concProperties;
		String propertyData;
		String clientPortProp;

		String propFile = System.getProperty(PROPERTY_FILE);
		if (propFile != null && ! propFile.equals("")) {
			try {
				concProperties = new Properties();
				try (FileInputStream in = new FileInputStream(propFile)) {
					concProperties.load(in);
				}
				log.info("****** Properties File loaded:" + propFile);
				propertyData = concProperties.getProperty(SCI_MODULES);
				log.debug("Read: " + SCI_MODULES + " = " + propertyData);
				loadSCIModules(propertyData);
				log.info("Loaded Hardware modules");
				// Only IOException is caught here, so a missing port, interval or SCIModules key,
				// or a non-numeric value, throws out of the constructor instead of raising an
				// alarm.
				clientPortProp = concProperties.getProperty(CLIENT_PORT).trim();
				log.info("Client port = " + clientPortProp);
				clientPort = Integer.parseInt(clientPortProp);
				log.info("Client port set to " + clientPort);
				managementPort = Integer.parseInt(concProperties.getProperty(MNGMNT_PORT).trim());
				pollingInterval = Long.parseLong(concProperties.getProperty(POLL_INTERVAL).trim());
				log.info("Management port = " + managementPort + ", polling interval = " + pollingInterval + " ms");
				// Built only after the modules are loaded; if the file cannot be read it stays
				// null.
				routingAlgorithm = new RoundRobinAlgorithm(activeCryptoUnits);
			} catch (IOException ioX) {
				SCIMessage.alarm("Invalid property file: " + propFile);
			}
		} else {
			log.info("'" + PROPERTY_FILE + "' system property is not set but should point to the " +
				PROPERTY_FILE + " .properties file - configuration cannot be loaded.");
		}
	}
	/**
	 * The module is listed before it connects, so one that fails to connect stays in the rotation,
	 * where RoundRobinAlgorithm skips it while isConnected is false.
	 */
	private void storeCryptoModule(CryptoModule cm) {
		activeCryptoUnits.add(cm);
		cm.startUp();
		cm.connect(0);
	}
	
	/**
	 * This procedure builds the list of HSMs from the SCIModules property value.
	 * Each entry is either a single connection string or an [address port] pair.
	 */
	private void loadSCIModules(String propertyData) {
		StreamTokenizer st;
		int state;
		String hsmAddress = null;
		String hsmPort;

		st = new StreamTokenizer(new StringReader(propertyData));
		st.resetSyntax();
		st.wordChars('!', '+');
		st.wordChars('-', 'Z');
		st.wordChars('\\', '\\');
		st.wordChars('^', '~');
		state = GET_MODULE;

		try {
			// ttype starts as TT_NOTHING, so the loop always reads once and also passes the final
			// TT_EOF to the switch, where no state acts on it.
			while (st.ttype != StreamTokenizer.TT_EOF) {
				int token = st.nextToken();
				switch(state) {
					case GET_MODULE: {
						if (StreamTokenizer.TT_WORD == token) {
							CryptoModule cm = new CryptoModule(new HsmConnectionParams(st.sval), null, null);
							storeCryptoModule(cm);
							log.debug("New CryptoModule added: " + st.sval);
							// Stay in state machine loop at state GET_MODULE
						} else if (HSM_PARAMS_START == token) {
							// Move to next state
							state = GET_HSM_ADDRESS;
						}
						break;
					}
					case GET_HSM_ADDRESS: {
						if (StreamTokenizer.TT_WORD == token) {
							hsmAddress = st.sval;
							// Move to next state
							state = GET_HSM_PORT;
						}
						break;
					}
					case GET_HSM_PORT: {
						if (StreamTokenizer.TT_WORD == token) {
							hsmPort = st.sval;
							// A non-numeric port throws NumberFormatException, which neither catch
							// below handles.
							CryptoModule cm = new CryptoModule(
									new HsmConnectionParams(
									hsmAddress,
									Integer.parseInt(hsmPort),
									7000),
									null, null);
							storeCryptoModule(cm);
							log.debug("New CryptoModule added: address=" + hsmAddress +
								", port=" + hsmPort);
							// Move to next state
							state = GET_MODULE;
						}
						break;
					}
				}
			}

		} catch (IOException x) {
			log.warn("Exception in loadSCIModules: " + x);
		} catch (SecureCryptoException x) {
			// Either catch ends the loop, so entries after the failing one are never loaded, while
			// modules added before it stay active.
			log.warn("Exception in loadSCIModules: " + x);
			SCIMessage.alarm("Failed to connect to crypto module " + x.getMessage());
		}
	}

	public static void main(String[] args) {
		new SCIConcentratorServer().run();
	}

	/**
	 * The management listener starts first because this accept loop only ends when the client
	 * ServerSocket fails. Client threads are not pooled, and getCryptoModule is synchronized
	 * across them.
	 */
	private void server() {
		startPerformanceData();
		try {
			ServerSocket s = new ServerSocket(clientPort);
			log.info("Listening on " + InetAddress.getLocalHost().toString() + " " + clientPort);
			while (true) {
				log.info("Waiting for connection");
				Socket sock = s.accept();
				log.info("Starting new client processing thread");
				Thread t = new Thread(new ClientSession(sock, routingAlgorithm));
				t.start();
			}
		} catch (IOException ioX) {
			log.warn(ioX);
			SCIMessage.alarm("server exception: " + ioX);
		}
	}

	/**
	 * Accepts performance monitors (SCIConcentratorServerPerfMon) on the management port and sends each
	 * one an SCIConcPerfData every polling interval.
	 */
	private void startPerformanceData() {
		// As a daemon it never keeps the JVM alive alone; the sender threads it starts are not
		// daemons.
		Thread listener = new Thread("ManagementListener") {
			public void run() {
				try (ServerSocket s = new ServerSocket(managementPort)) {
					log.info("Performance monitors accepted on port " + managementPort);
					while (true) {
						Socket monitor = s.accept();
						new Thread(() -> sendPerformanceData(monitor), "PerfData-" + monitor.getRemoteSocketAddress()).start();
					}
				} catch (IOException ioX) {
					log.warn("Management port closed: " + ioX);
				}
			}
		};
		listener.setDaemon(true);
		listener.start();
	}

	private void sendPerformanceData(Socket monitor) {
		try (ObjectOutputStream out = new ObjectOutputStream(monitor.getOutputStream())) {
			while (true) {
				// Sleeping before each write means a new monitor waits one interval for data, and
				// PerformanceDataMonitor reports online only when data arrives. Its five-minute
				// read timeout ends the connection if pollingInterval exceeds 300000 ms. A failed
				// write ends this loop, and closing the stream closes the socket.
				Thread.sleep(pollingInterval);
				out.writeObject(new SCIConcPerfData());
				out.flush();
			}
		} catch (IOException | InterruptedException x) {
			log.info("Performance monitor " + monitor.getRemoteSocketAddress() + " disconnected: " + x);
		}
	}
}
