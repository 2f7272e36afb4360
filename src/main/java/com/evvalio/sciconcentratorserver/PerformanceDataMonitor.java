package com.evvalio.sciconcentratorserver;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Monitors a performance data connection for an SCIConcentratorServerPerfMon.
 *
 */
class PerformanceDataMonitor implements Runnable {
	private static final Logger log = Logger.getLogger(PerformanceDataMonitor.class);

	private SCIConcentratorServerPerfMon monitor;
	private final Socket sock;
	
	/**
	 * One instance is built per socket by SCIConcentratorServerPerfMon.startDataMonitor and runs
	 * on its own thread.
	 */
	PerformanceDataMonitor(SCIConcentratorServerPerfMon mon, Socket sock) {
		monitor = mon;
		this.sock = sock;
	}
	
	/**
	 * The concentrator counts as online once its first data arrives, by when the monitor's constructor has
	 * returned and its listeners are registered; it is offline when the connection ends.
	 */
	public void run() {
		boolean online = false;
		try (Socket s = sock) {
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				SCIConcPerfData perfData = (SCIConcPerfData) in.readObject();
				if (!online) {
					online = true;
					monitor.fireConcentratorOnline();
				}
				monitor.firePerformanceDataEvent(perfData);
			}
		} catch (IOException | ClassNotFoundException x) {
			log.info("Performance data connection ended: " + x);
		}
		monitor.fireConcentratorOffline();
	}
}
