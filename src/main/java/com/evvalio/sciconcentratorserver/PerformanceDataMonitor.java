package com.evvalio.sciconcentratorserver;

import java.net.Socket;

/**
 * Monitors a performance data connection for an SCIConcentratorServerPerfMon.
 *
 */
class PerformanceDataMonitor implements Runnable {
	private SCIConcentratorServerPerfMon monitor;
	
	/**
	 * One instance is built per socket by SCIConcentratorServerPerfMon.startDataMonitor and runs
	 * on its own thread.
	 */
	PerformanceDataMonitor(SCIConcentratorServerPerfMon mon, Socket sock) {
		monitor = mon;
	}
	
	public void run() {
	}
}
