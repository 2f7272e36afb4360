package com.evvalio.sciconcentratorserver;

import com.evvalio.common.message.SCIMessage;
import com.evvalio.hsm.HsmErrorException;
import com.evvalio.hsm.HsmIOException;
import com.evvalio.scicomms.GetStatus;
import com.evvalio.scicomms.SCICommand;
import com.evvalio.scijmscma.CryptoModulePool;
import com.evvalio.securecrypto.HsmConnectionParams;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoFactory;
import com.evvalio.securecrypto.keycache.KeyCache;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class wraps an HSM SecureCrypto object and makes it HSM-independent.
 *
 */
public class CryptoModule extends ConnectableResource {

	/**
	 * Every CryptoModule instance shares this one logger.
	 */
	private final static Logger log = Logger.getLogger(CryptoModule.class);

	private final HsmConnectionParams connectionParams;
	private final CryptoModulePool cryptoPool;
	private final String name;
	private final BusyTimeCounter busyTimeCounter;

	private final KeyCache keyCache;

	/**
	 * sci is set on each successful connect and cleared on disconnect, a failed status check or
	 * reconnect, so it is null while disconnected.
	 */
	private SecureCrypto sci;
	/**
	 * testSci keeps the first connection object ever made and is never cleared, so capability
	 * checks and excuses still answer after sci has gone null.
	 */
	private SecureCrypto testSci;  // Used to determine if a CryptoModule can process a certain command.
	/**
	 * Set at the end of every connect attempt; the next attempt passes its negation to
	 * SecureCryptoFactory.
	 */
	private boolean connectFailedLastTime;

	private Poller poller;

	/**
	 *
	 * @param connectionParams The HsmConnectionParams object that is to be used
	 *                         to connect to the HSM
	 * @param cryptoModulePool The CryptoModulePool object which owns this object
	 * @param keyCache The KeyCache handed to the SecureCrypto connection
	 */
	public CryptoModule(HsmConnectionParams connectionParams,
	                    CryptoModulePool cryptoModulePool,
	                    KeyCache keyCache) {
		super(connectionParams.toString(), connectionParams.getRetryFailedConnectionPeriod());
		this.connectionParams = connectionParams;
		this.cryptoPool = cryptoModulePool;
		this.keyCache = keyCache;
		this.name = connectionParams.toString();

		this.busyTimeCounter = new BusyTimeCounter();

		sci = null;
		testSci = null;
		connectFailedLastTime = false;
		poller = null;
		
	}
	
	/**
	 * Determines whether a command is sufficiently supported by this
	 * crypto module.
	 * @param cmd The SCICommand to use in the check.
	 * @return true if the command is supported; false otherwise.
	 * @throws SecureCryptoException If a problem occurs when determining
	 * if the command is supported.
	 */
	public boolean isCanProcess(SCICommand cmd) throws SecureCryptoException {
		boolean canProcess = false;
		if (testSci != null)
			canProcess = cmd.canExecuteOn(testSci);
		return canProcess;
	}

	/**
	 * Adds a list of non-processing excuses to the superset of excuses that are trying
	 * to prevent job execution.
	 * @param cmd The SCICommand whose execution is about to be attempted.
	 * @param excuses The superset of non-processing excuses (as determined so far).  This
	 *                function will add to this collection, if it has any excuses to add.
	 * @throws SecureCryptoException if some problem occurs when finding the list of excuses.
	 */
	public void addNonProcessingExcuses(SCICommand cmd, NonProcessingExcuses excuses)
			throws SecureCryptoException {
		if (testSci == null)
			excuses.addExcuse("Crypto Module is not connected");
		else
			cmd.findExcuses(testSci, excuses);
	}

	public String getName() {
		return name;
	}

	/**
	 * Always returns one of the CryptoModuleStatus constants and never null. The time between
	 * startCounting and stopCounting is added to the busy total.
	 */
	protected Object process(Object sciCmd, int attemptCount) {
		busyTimeCounter.startCounting();
		if (log.isDebugEnabled())
			log.debug("Beginning processing attempt: " + attemptCount);
		CryptoModuleStatus retVal = null;  // The value to return
		if (sciCmd instanceof SCICommand) {
			SCICommand command = (SCICommand)sciCmd;
			boolean canExecuteOnThisHsm = false;
			try {
				// Support is checked against the live sci here, while isCanProcess checks testSci.
				canExecuteOnThisHsm = command.canExecuteOn(sci);
				if (!canExecuteOnThisHsm)
					retVal = CryptoModuleStatus.COMMAND_NOT_SUPPORTED;
			} catch (SecureCryptoException x) {
				log.warn("Error determining whether or not the command can be run on this HSM.  " +
						"This usually happens if the SCICommand is bad.", x);
				retVal = CryptoModuleStatus.INVALID_COMMAND_OBJECT;
			}
			if (canExecuteOnThisHsm) {
				command.execute(sci);
				Throwable ex = command.getException();
				if (ex == null)
					retVal = CryptoModuleStatus.OK;
				else if (ex instanceof HsmErrorException) {
					log.warn("HSM responded with an error code", ex);
					retVal = CryptoModuleStatus.OK_WITH_ERROR_CODE;
				} else if (ex instanceof SecureCryptoException) {
					SecureCryptoException sce = (SecureCryptoException)ex;
					String causingExceptionClass = sce.getCausingExceptionClass();
					// Causing exceptions are matched by exact class name, so a subclass of
					// HsmErrorException or IOException falls through to the generic branch.
					if (sce.hasCausingException() &&
							causingExceptionClass.equals(HsmErrorException.class.getName())) {
						log.warn("HSM responded with an error code", ex);
						retVal = CryptoModuleStatus.OK_WITH_ERROR_CODE;
					} else if (sce.hasCausingException() &&
							(causingExceptionClass.equals(HsmIOException.class.getName()) ||
							causingExceptionClass.equals(IOException.class.getName()))) {
						String errMsg = "Crypto Module " + this.name + " I/O error occurred";
						log.warn(errMsg);
						retVal = CryptoModuleStatus.IO_ERROR;
						// we get here if the crypto module has previously disconnected and is
						// only now trying to reconnect.  At this point, exceptions will be thrown
						// when sci is accessed.  Since sci is the object that fundamentally
						// controls whether we are connected to the HSM, we must destroy it and
						// attempt reconnection (even if that re-connection fails).
						reconnect();
						// Attempts 1 and 2 schedule a retry; attempt 3 and later do not.
						if (attemptCount < 3) {
							log.trace("Scheduling a retry");
							retry();
						}
					} else {
						log.warn("SecureCryptoException during processing", ex);
						retVal = CryptoModuleStatus.EXCEPTION_DURING_PROCESSING;
					}
				} else {
					log.warn("Exception during processing", ex);
					retVal = CryptoModuleStatus.EXCEPTION_DURING_PROCESSING;
					// Any non-SecureCrypto exception also forces a reconnect, but it is never
					// retried.
					reconnect();
				}
			}
		} else if (sciCmd == null) {
			log.error("sciCmd is null.");
			retVal = CryptoModuleStatus.INVALID_COMMAND_OBJECT;
		} else {
			log.error("sciCmd is not an instance of SCICommand.  sciCmd.getClass()=" + sciCmd.getClass());
			retVal = CryptoModuleStatus.INVALID_COMMAND_OBJECT;
		}
		busyTimeCounter.stopCounting();
		return retVal;
	}
	
	/**
	 * Order matters: connect, record testSci, prove the link with a status check, and only then
	 * start the poller. The GUI is told about success or failure in every case.
	 */
	protected boolean connectResource() {
		boolean succeeded = false;
		try {
			sci = SecureCryptoFactory.getSecureCrypto(this.connectionParams,
					!connectFailedLastTime, this.keyCache);
			// Only the first successful connection is kept as testSci; later reconnects do not
			// replace it.
			if (testSci == null)
				testSci = sci;
			succeeded = true;
		} catch (SecureCryptoException x) {
			log.info("Could not connect to HSM: " + connectionParams + " : " + x.getMessage());
		}
		if (succeeded) {
			try {
				// A connection that cannot answer a status check is closed and the attempt counts
				// as failed.
				sci.getStatus();
			} catch (SecureCryptoException x) {
				succeeded = false;
				log.info("Connected, but failed to do a status check on, HSM: " + connectionParams +
					" : " + x.getMessage());
				sci.close();
				sci = null;
				log.info("Closed this connection to HSM");
			}
		}
		if (succeeded) {
			poller = new Poller();
			poller.start();
		}
		// SCIConcentratorServer builds its modules with no pool.
		if (cryptoPool != null)
			cryptoPool.updateGui(this, succeeded);

		connectFailedLastTime = !succeeded;
		return succeeded;
	}

	/**
	 * Closes the SecureCrypto connection to the HSM and stops the heartbeat poller.
	 * 
	 */
	protected void disconnectResource() {
		// Expects a prior successful connect, because both sci and poller must be non-null here.
		sci.close();
		sci = null;
		poller.terminate();
		poller = null;
		log.info("Disconnected from HSM: " + connectionParams);
		if (cryptoPool != null)
			cryptoPool.updateGui(this, false);
	}
	
	/**
	 * Returns the CryptoModule's name.
	 * 
	 */
	public String toString() {
		return name;
	}
	
	public long getTotalBusyTime() {
		return busyTimeCounter.getTotalBusyTime();
	}

	/**
	 * This heartbeat thread is started on each successful connect and stopped on disconnect.
	 */
	private class Poller extends Thread {

		private final long heartbeatPeriod;
		private boolean running;

		private Poller() {
			super("Poller-" + name);
			// The configured period is in seconds, so 30 becomes 30000 ms. The long multiply keeps
			// large values from overflowing int.
			heartbeatPeriod = connectionParams.getHeartbeatPeriod() * 1000L; // convert to ms
			running = false;
		}

		public void run() {
			running = true;
			while (running) {
				log.debug("Sending heartbeat request");
				GetStatus statusCmd = new GetStatus();
				ProcessingResponse response = process(statusCmd, 2000, 1, false, false);
				ConnectableResourceStatus status = response.getResourceStatus();
				log.debug("Heartbeat status: " + status);
				if (status != ConnectableResourceStatus.PROCESSED) {
					// A BUSY heartbeat is not alarmed, because the module is working. Any other
					// status that is not PROCESSED raises an alarm.
					if (status != ConnectableResourceStatus.BUSY) {
						String errMsg = "Crypto Module " + name +
							" failed a status check.  Is your HSM available?";
						log.warn(errMsg + " : status=" + status.getDescription() +
							" ... Exception=" + statusCmd.getException());
						SCIMessage.alarm(errMsg);
					}
				}
				try {
					// terminate interrupts this sleep, so the loop ends without waiting a full
					// period.
					sleep(heartbeatPeriod);
				} catch (InterruptedException x) {
					log.info("Poller sleep interrupted");
					running = false;
				}
			}
			log.info("Poller thread exiting");
		}

		public void terminate() {
			log.info("Poller thread has been scheduled to terminate.");
			running = false;
			interrupt();
		}
	}

	/**
	 * Start time 0 means no busy period is open. getTotalBusyTime includes a period that is still
	 * running, so the value can be read during processing.
	 */
	private class BusyTimeCounter {

		private long totalBusyTime;
		private long currentBusyPeriodStartTime;

		BusyTimeCounter() {
			totalBusyTime = 0;
			currentBusyPeriodStartTime = 0;
		}

		synchronized void startCounting() {
			currentBusyPeriodStartTime = System.currentTimeMillis();
		}

		synchronized void stopCounting() {
			totalBusyTime += timeCurrentBusyPeriodHasTakenSoFar();
			currentBusyPeriodStartTime = 0;
		}

		synchronized long getTotalBusyTime() {
			return totalBusyTime + timeCurrentBusyPeriodHasTakenSoFar();
		}

		private long timeCurrentBusyPeriodHasTakenSoFar() {
			long timeTakenSoFar = 0;
			// Guards against reading an idle counter, which would otherwise add the whole epoch
			// time.
			if (currentBusyPeriodStartTime > 0) {
				long now = System.currentTimeMillis();
				timeTakenSoFar = now - currentBusyPeriodStartTime;
			}
			return timeTakenSoFar;
		}
	}
}
