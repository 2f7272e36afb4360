/*
 * Checked exception for failures in scheduling or processing jobs. Only the constructor that takes
 * NonProcessingExcuses sets excusesStr; the other two leave it null, which callers test before
 * logging it.
 */
package com.evvalio.sciconcentratorserver.jobresourcebinder;

import com.evvalio.securecrypto.NonProcessingExcuses;

public class JobResourceBinderException extends Exception {

	private final String excusesStr;

	public JobResourceBinderException(String message) {
		super(message);
		this.excusesStr = null;
	}

	public JobResourceBinderException(String message, Throwable cause) {
		super(message, cause);
		this.excusesStr = null;
	}

	public JobResourceBinderException(String message, NonProcessingExcuses excuses) {
		super(message);
		// The excuses are rendered through string concatenation, after a header line that starts
		// with a newline.
		this.excusesStr = "\nReasons for failure:\n" + excuses;
	}

	public String getExcusesStr() {
		return excusesStr;
	}
}
