/* Stub standing in for the maker's utilities (com.evvalio.common.message), which cannot be had here:
 * it keeps the settings of the MQ alarm topic. The MQ broker is not here, so nothing connects to it. */
package com.evvalio.common.message;

public class SCITopicHandler {

	private static final SCITopicHandler instance = new SCITopicHandler();

	private String topic = "SCI.ALARM";

	public static SCITopicHandler getInstance() {
		return instance;
	}

	public synchronized void setMqProperties(String topic, String bindingOrTcpIp, String queueManager, String hostname,
			int port, String channel) {
		this.topic = topic;
	}

	public synchronized String getTopic() {
		return topic;
	}
}
