/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: it opens the connection to an HSM (here the stand-in HSM, com.evvalio.hsm.HsmStandIn). */
package com.evvalio.securecrypto;

import com.evvalio.hsm.HsmIOException;
import com.evvalio.securecrypto.keycache.KeyCache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SecureCryptoFactory {

	private static final Logger log = Logger.getLogger(SecureCryptoFactory.class);

	/** Connects, asks the HSM's status once and returns the connection; a failure is logged as a warning only when reportFailure. */
	public static SecureCrypto getSecureCrypto(HsmConnectionParams params, boolean reportFailure, KeyCache keyCache)
			throws SecureCryptoException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(params.getHost(), params.getPort()), params.getSocketReadTimeout());
			socket.setSoTimeout(params.getSocketReadTimeout());
			socket.setKeepAlive(params.isUseKeepAlive());
			return new SecureCrypto(socket, params, keyCache);
		} catch (IOException | SecureCryptoException x) {
			try {
				socket.close();
			} catch (IOException ignored) {
				// the connection failed already
			}
			if (reportFailure) {
				log.warn("Failed to connect to HSM " + params + ": " + x.getMessage());
			}
			throw new SecureCryptoException("Failed to connect to HSM " + params, new HsmIOException(x.getMessage(), x), true);
		}
	}
}
