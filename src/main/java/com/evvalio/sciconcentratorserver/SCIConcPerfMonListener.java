package com.evvalio.sciconcentratorserver;

/**
 * Listener for performance events of the SCIConcentratorServer.
 *
 */
public interface SCIConcPerfMonListener {
	/**
	 * Implementations are registered through SCIConcentratorServerPerfMon.addPerfMonitorListener.
	 */
	void performanceDataReceived(SCIConcPerfData perfData);
	void concentratorOffline();
	void concentratorOnline();
}
