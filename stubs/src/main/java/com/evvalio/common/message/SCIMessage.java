/* Stub standing in for the maker's utilities (com.evvalio.common.message), which cannot be had here:
 * an alarm is written through log4j at ERROR under the alarm topic's name, in place of the MQ topic. */
package com.evvalio.common.message;

import org.apache.log4j.Logger;

public class SCIMessage {

	private static final Logger log = Logger.getLogger(SCIMessage.class);

	public static void alarm(String message) {
		log.error("ALARM [" + SCITopicHandler.getInstance().getTopic() + "] " + message);
	}
}
