/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: how to reach one HSM. The connection string is host/port[/KC][/OUT][/xN]: KC, the connection is for key caching; OUT, it starts out of the pool; xN, N connections to that HSM. */
package com.evvalio.securecrypto;

public class HsmConnectionParams {

	private final String name;
	private final String host;
	private final int port;
	private final boolean keyCaching;
	private final boolean startOutOfPool;
	private final int connections;

	private boolean useKeepAlive;
	private int socketReconnectPeriod;
	private int hsmIndex;
	private int hsmTotal;
	private int heartbeatPeriod = 30;
	private int socketReadTimeout = 10000;
	private long retryFailedConnectionPeriod = 5000;
	private boolean implementRG7000YUInSoftware;
	private String forcedThalesLmkCheckValue;
	private boolean useStrongPrimes;
	private String defaultKeygenSmType;
	private String defaultKeygenMkId;

	public HsmConnectionParams(String connectionString) throws SecureCryptoException {
		String[] parts = connectionString.trim().split("/");
		if (parts.length < 2) {
			throw new SecureCryptoException("HSM connection string is not host/port[/KC][/OUT][/xN]: " + connectionString);
		}
		host = parts[0];
		port = parsePort(parts[1], connectionString);
		boolean kc = false, out = false;
		int n = 1;
		for (int i = 2; i < parts.length; i++) {
			if (parts[i].equals("KC")) {
				kc = true;
			} else if (parts[i].equals("OUT")) {
				out = true;
			} else if (parts[i].matches("x[1-9][0-9]*")) {
				n = Integer.parseInt(parts[i].substring(1));
			} else {
				throw new SecureCryptoException("Unknown option '" + parts[i] + "' in HSM connection string " + connectionString);
			}
		}
		keyCaching = kc;
		startOutOfPool = out;
		connections = n;
		name = connectionString.trim();
	}

	public HsmConnectionParams(String address, int port, int hsmType) throws SecureCryptoException {
		this(address + "/" + port);
	}

	private HsmConnectionParams(String name, HsmConnectionParams first) {
		this.name = name;
		host = first.host;
		port = first.port;
		keyCaching = first.keyCaching;
		startOutOfPool = first.startOutOfPool;
		connections = 1;
	}

	private static int parsePort(String port, String connectionString) throws SecureCryptoException {
		try {
			return Integer.parseInt(port);
		} catch (NumberFormatException x) {
			throw new SecureCryptoException("Invalid port in HSM connection string " + connectionString);
		}
	}

	/** The N-1 extra connections that /xN asks for, each with its own name; null when there are none. */
	public HsmConnectionParams[] getExtraConnections() {
		if (connections <= 1) {
			return null;
		}
		HsmConnectionParams[] extra = new HsmConnectionParams[connections - 1];
		for (int i = 0; i < extra.length; i++) {
			extra[i] = new HsmConnectionParams(name.replaceAll("/x[0-9]+", "") + "/c" + (i + 2), this);
		}
		return extra;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isKeyCaching() {
		return keyCaching;
	}

	public boolean isStartOutOfPool() {
		return startOutOfPool;
	}

	public boolean isUseKeepAlive() {
		return useKeepAlive;
	}

	public void setUseKeepAlive(boolean useKeepAlive) {
		this.useKeepAlive = useKeepAlive;
	}

	public void setSocketReconnectPeriod(int socketReconnectPeriod) {
		this.socketReconnectPeriod = socketReconnectPeriod;
	}

	public void setHsmCount(int hsmIndex, int hsmTotal) {
		this.hsmIndex = hsmIndex;
		this.hsmTotal = hsmTotal;
	}

	public int getHeartbeatPeriod() {
		return heartbeatPeriod;
	}

	public void setHeartbeatPeriod(int heartbeatPeriod) {
		this.heartbeatPeriod = heartbeatPeriod;
	}

	public int getSocketReadTimeout() {
		return socketReadTimeout;
	}

	public void setSocketReadTimeout(int socketReadTimeout) {
		this.socketReadTimeout = socketReadTimeout;
	}

	public long getRetryFailedConnectionPeriod() {
		return retryFailedConnectionPeriod;
	}

	public void setRetryFailedConnectionPeriod(long retryFailedConnectionPeriod) {
		this.retryFailedConnectionPeriod = retryFailedConnectionPeriod;
	}

	public void setImplementRG7000YUInSoftware(boolean implementRG7000YUInSoftware) {
		this.implementRG7000YUInSoftware = implementRG7000YUInSoftware;
	}

	public String getForcedThalesLmkCheckValue() {
		return forcedThalesLmkCheckValue;
	}

	public void setForcedThalesLmkCheckValue(String forcedThalesLmkCheckValue) {
		this.forcedThalesLmkCheckValue = forcedThalesLmkCheckValue;
	}

	public void setUseStrongPrimes(boolean useStrongPrimes) {
		this.useStrongPrimes = useStrongPrimes;
	}

	public String getDefaultKeygenSmType() {
		return defaultKeygenSmType;
	}

	public void setDefaultKeygenSmType(String defaultKeygenSmType) {
		this.defaultKeygenSmType = defaultKeygenSmType;
	}

	public String getDefaultKeygenMkId() {
		return defaultKeygenMkId;
	}

	public void setDefaultKeygenMkId(String defaultKeygenMkId) {
		this.defaultKeygenMkId = defaultKeygenMkId;
	}

	@Override
	public String toString() {
		return name;
	}
}
