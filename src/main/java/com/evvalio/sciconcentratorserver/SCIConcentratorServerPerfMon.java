package com.evvalio.sciconcentratorserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Connects to an SCIConcentratorServer to monitor its performance data.
 *
 */
public abstract class SCIConcentratorServerPerfMon {
	/**
	 * Both single-argument constructors use this port.
	 */
	private static final int DEFAULT_SERVER_PERFORMANCE_PORT = 1201;
	
	private InetAddress inetAddr;
	private int port;
	private String ipAddr;
	
	/**
	 * Listeners are kept in registration order; remove drops only the first equal entry.
	 */
	private ArrayList performanceListeners = new ArrayList();

	/**
	 * Constructor (with default port).
	 * 
	 * @param inetAddr	The InetAddress object used to connect to the SCIConcentratorServer
	 * @throws IOException If an error occurs during connection.
	 */
	public SCIConcentratorServerPerfMon(InetAddress inetAddr) throws IOException {
		this(inetAddr, DEFAULT_SERVER_PERFORMANCE_PORT);
	}

	/**
	 * Constructor (with default port).
	 * 
	 * @param ipAddr	The String containing the IP address of the SCIConcentratorServer.
	 * @throws IOException If an error occurs during connection.
	 */
	public SCIConcentratorServerPerfMon(String ipAddr) throws IOException {
		this(ipAddr, DEFAULT_SERVER_PERFORMANCE_PORT);
	}

	/**
	 * Constructor.
	 * 
	 * @param inetAddr	The InetAddress object used to connect to the SCIConcentratorServer
	 * @param port The port to use.
	 * @throws IOException If an error occurs during connection.
	 */
	public SCIConcentratorServerPerfMon(InetAddress inetAddr, int port) throws IOException {
		// The connection is made in the constructor, so a failed connect throws and no monitor
		// object exists.
		Socket sock = new Socket(inetAddr, port);
		// 5 * 60 * 1000 = 300000 ms. A read that blocks longer throws SocketTimeoutException.
		sock.setSoTimeout(5 * 60 * 1000);  // 5 min
		// The monitor thread receives this object before any subclass constructor has finished.
		startDataMonitor(sock);
	}

	/**
	 * Constructor.
	 * 
	 * @param ipAddr	The String containing the IP address of the SCIConcentratorServer.
	 * @param port The port to use.
	 * @throws IOException If an error occurs during connection.
	 */
	public SCIConcentratorServerPerfMon(String ipAddr, int port) throws IOException {
		Socket sock = new Socket(ipAddr, port);
		sock.setSoTimeout(5 * 60 * 1000);  // 5 min
		startDataMonitor(sock);
	}

	/**
	 * Adds an SCIConcPerfMonListener to this object.
	 * 
	 * @param perfListener The SCIConcPerfMonListener object to add.
	 */
	public void addPerfMonitorListener(SCIConcPerfMonListener perfListener) {
		performanceListeners.add(perfListener);
	}

	/**
	 * Removes an SCIConcPerfMonListener from this object.
	 * 
	 * @param perfListener The SCIConcPerfMonListener object to remove.
	 */
	public void removePerfMonitorListener(SCIConcPerfMonListener perfListener) {
		performanceListeners.remove(perfListener);
	}

	void firePerformanceDataEvent(SCIConcPerfData perfData) {
		fire(listener -> listener.performanceDataReceived(perfData));
	}

	void fireConcentratorOnline() {
		fire(SCIConcPerfMonListener::concentratorOnline);
	}

	void fireConcentratorOffline() {
		fire(SCIConcPerfMonListener::concentratorOffline);
	}

	private void fire(Consumer<SCIConcPerfMonListener> event) {
		for (Object listener : performanceListeners.toArray()) {
			event.accept((SCIConcPerfMonListener) listener);
		}
	}

	/**
	 * Starts the monitoring thread for connected sockets.
	 */
	private void startDataMonitor(Socket sock) {
		Thread t = new Thread(new PerformanceDataMonitor(this, sock));
		t.start();
	}

}
