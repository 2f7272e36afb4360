/*
 * Lets the job resource pool use a CryptoModule: availability follows its connection, capability
 * checks and excuses go to the module, and processJob runs each job's command there and maps the
 * returned CryptoModuleStatus to a JobResponse status. The constructor registers it as the
 * module's connection listener, so a new connection tells the pool it can take jobs. Each job's
 * command must be an SCICommand; extractCommand turns anything else into a SecureCryptoException.
 */
package com.evvalio.sciconcentratorserver;

import com.evvalio.common.message.SCIMessage;
import com.evvalio.scicomms.SCICommand;
import com.evvalio.sciconcentratorserver.jobresourcebinder.Job;
import com.evvalio.sciconcentratorserver.jobresourcebinder.JobResourceBinderException;
import com.evvalio.sciconcentratorserver.jobresourcebinder.JobResponse;
import com.evvalio.sciconcentratorserver.jobresourcebinder.SharedResource;
import com.evvalio.sciconcentratorserver.jobresourcebinder.SharedResourcePool;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.SecureCryptoException;

import org.apache.log4j.Logger;

public class SharedCryptoModule extends SharedResource implements ConnectableResourceReportListener {

	private static final Logger log = Logger.getLogger(SharedCryptoModule.class);

	private final CryptoModule cryptoModule;

	public SharedCryptoModule(CryptoModule cryptoModule, int numPriorities, int initQueueCapacity,
	                          SharedResourcePool pool) {
		super(cryptoModule.toString(), numPriorities, initQueueCapacity, pool);
		this.cryptoModule = cryptoModule;
		cryptoModule.addListener(this);
	}

	public CryptoModule getCryptoModule() {
		return cryptoModule;
	}

	public String getName() {
		return cryptoModule.getName();
	}

	// Implementation required for ConnectableResourceReportListener

	public void notifyJustConnected() {
		// Let the pool know this resource can take jobs again.
		notifyNewlyAvailable();
	}

	public void notifyJustLostConnection() {
		// Fire an alert
		SCIMessage.alarm("Crypto Module is disconnected: " + cryptoModule.getName());
	}

	public void notifyConnectionRestored() {
		SCIMessage.alarm("Crypto Module has reconnected: " + cryptoModule.getName());
	}

	// ====================================
	// Implementation required for SharedResource

	protected boolean isAvailable() {
		return cryptoModule.isConnected();
	}

	/**
	 * Gives false until the module has connected once, because its test connection is unset until
	 * then.
	 */
	protected boolean isCanProcess(Job job) throws JobResourceBinderException {
		try {
			SCICommand cmd = extractCommand(job);
			return cryptoModule.isCanProcess(cmd);
		} catch (SecureCryptoException x) {
			log.warn("Error when determining whether a CryptoModule can handle a command", x);
			throw new JobResourceBinderException("Error when determining whether a CryptoModule can handle a command", x);
		}
	}

	public void addNonProcessingExcuses(Job job, NonProcessingExcuses excuses) throws SecureCryptoException {
		SCICommand cmd = extractCommand(job);
		cryptoModule.addNonProcessingExcuses(cmd, excuses);
	}

	protected JobResponse processJob(Job job) throws JobResourceBinderException {
		try {
			SCICommand cmd = extractCommand(job);
			int attemptNum = job.getPreviousAttempts() + 1;
			// The cast holds because CryptoModule.process returns a CryptoModuleStatus on every
			// path. Passing the attempt number lets the module schedule its own retry only while
			// that number is below 3.
			CryptoModuleStatus cmStatus = (CryptoModuleStatus)cryptoModule.process(cmd, attemptNum);
			JobResponse.Status retStatus;
			// The job's counter grows on each I/O error. A fresh job fails with attemptNum 1, the
			// counter becomes 1, and it gets RETRY. The third I/O failure brings the counter to 3
			// and gives FAILED.
			if (cmStatus == CryptoModuleStatus.IO_ERROR) {
				job.increasePreviousAttempts();
				if (job.getPreviousAttempts() < 3)
					retStatus = JobResponse.Status.RETRY;
				else
					retStatus = JobResponse.Status.FAILED;
			} else if (cmStatus == CryptoModuleStatus.OK || cmStatus == CryptoModuleStatus.OK_WITH_ERROR_CODE) {
				// An HSM error code still counts as complete; the code travels back in cmStatus.
				retStatus = JobResponse.Status.COMPLETE;
			} else {
				// Unsupported commands, invalid command objects and other processing exceptions
				// fail at once, with no retry.
				retStatus = JobResponse.Status.FAILED;
			}
			return new JobResponse(retStatus, cmStatus);
		} catch (SecureCryptoException x) {
			log.warn("Failed to prcoess request", x);
			throw new JobResourceBinderException("Failed to process request", x);
		}
	}

	private static SCICommand extractCommand(Job job) throws SecureCryptoException {
		Object commandObj = job.getCommand();
		if (commandObj instanceof SCICommand) {
			return (SCICommand)commandObj;
		} else {
			throw new SecureCryptoException("SCI Command is not an instance of SCICommand");
		}
	}
}
