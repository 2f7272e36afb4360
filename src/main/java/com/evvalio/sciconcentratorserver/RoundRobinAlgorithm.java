package com.evvalio.sciconcentratorserver;

import java.util.Vector;

/**
 * Routes commands to the connected crypto modules in turn.
 *
 */
public class RoundRobinAlgorithm implements SCIRoutingAlgorithm {
	private Vector moduleList;
	/**
	 * The index starts at 0 and carries over between calls, so each call continues after the last
	 * module it checked.
	 */
	private int nextSecureCrypto;
	
	public RoundRobinAlgorithm(Vector moduleList) {
		this.moduleList = moduleList;
	}

	public synchronized CryptoModule getCryptoModule() {
		CryptoModule selectedCM = null;
		int numChecked = 0;
		// Cycles until a connected module is found, or gives null once every module has been
		// checked with none connected. With an empty list get throws.
		while (selectedCM == null) {
			// Watch for when we move past end of list
			int numCryptoUnits = moduleList.size();
			CryptoModule cm = (CryptoModule)moduleList.get(nextSecureCrypto++);
			numChecked++;
			if (cm.isConnected()) {
				selectedCM = cm;
			}
			// Wraps after the increment, so with size 3 the order is 0, 1, 2, 0.
			if (nextSecureCrypto >= numCryptoUnits) {
				nextSecureCrypto = 0;
			}

			// Stop once all crypto units have been checked
			if (numChecked == numCryptoUnits) {
				break;
			}
		}
		return selectedCM;
	}

}
