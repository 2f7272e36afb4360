package com.evvalio.sciconcentratorserver;

/**
 * An SCIRoutingAlgorithm defines an algorithm to route SCI commands
 * to CryptoModule objects.
 *
 */
public interface SCIRoutingAlgorithm {
	/**
	 * Returns the module for the next command; the round-robin implementation returns only
	 * connected modules.
	 */
	CryptoModule getCryptoModule();
}
