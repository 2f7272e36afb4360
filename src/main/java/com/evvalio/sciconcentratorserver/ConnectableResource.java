/*
 * Base class that keeps one connection to an external resource under a state machine and lets
 * callers run work on it through process(). The public actions (connect, disconnect, reconnect,
 * shutDown) move the state using the four transition tables, and process() claims the resource by
 * moving READY to BUSY, all under the stateProt lock. A housekeeper thread started by startUp
 * makes the subclass's connectResource and disconnectResource callouts outside that lock and then
 * records their results. Blocking calls wait on one-shot notifiers that are signalled when the
 * state reaches SHUTDOWN, READY or DISCONNECTED. startUp must run first: until then the state is
 * SHUTDOWN, state-changing actions have no effect and process returns SHUT_DOWN.
 */
package com.evvalio.sciconcentratorserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class ConnectableResource {
	private static final Logger log = Logger.getLogger(ConnectableResource.class);
	
	//HSM states
	private enum State {
		/**
		 * Starting state, and the state the housekeeper sets once a shutdown completes; no
		 * transition table has an entry for it, so only startUp leaves it.
		 */
		SHUTDOWN,
		SHUTTING_DOWN,
		DISCONNECTED,
		CONNECT_FAILED,
		CONNECTING,
		/**
		 * A connect callout is in flight but a disconnect was requested; the housekeeper
		 * disconnects once the connect succeeds, or goes straight to DISCONNECTED if it failed.
		 */
		CONNECTING_PENDING_DISCONNECT,
		READY,
		BUSY,
		/**
		 * This state and the next hold a disconnect or reconnect until the running process() call
		 * releases the resource in its finally block.
		 */
		BUSY_PENDING_DISCONNECT,
		BUSY_PENDING_RECONNECT,
		DISCONNECTING_FOR_RECONNECT,
		DISCONNECTING
	}
	
	/**
	 * A state missing from a table means the action changes nothing and returns at once, e.g.
	 * connect() in READY or BUSY; here connect also turns a pending disconnect into a reconnect.
	 */
	private static final Map <State, State> CONNECT_NEXT_STATES = new HashMap<State, State>();
	static {
		CONNECT_NEXT_STATES.put(State.DISCONNECTED, State.CONNECTING);
		CONNECT_NEXT_STATES.put(State.CONNECT_FAILED, State.CONNECTING);
		CONNECT_NEXT_STATES.put(State.CONNECTING_PENDING_DISCONNECT, State.CONNECTING);
		CONNECT_NEXT_STATES.put(State.BUSY_PENDING_DISCONNECT, State.BUSY_PENDING_RECONNECT);
		CONNECT_NEXT_STATES.put(State.DISCONNECTING, State.DISCONNECTING_FOR_RECONNECT);

	}
	
	/**
	 * READY goes through DISCONNECTING_FOR_RECONNECT, so the housekeeper disconnects and then
	 * connects again; CONNECT_FAILED goes straight to CONNECTING instead of waiting out the retry
	 * period.
	 */
	private static final Map <State, State> RECONNECT_NEXT_STATES = new HashMap<State, State>();
	static {
		RECONNECT_NEXT_STATES.put(State.CONNECT_FAILED, State.CONNECTING);
		RECONNECT_NEXT_STATES.put(State.READY, State.DISCONNECTING_FOR_RECONNECT);
		RECONNECT_NEXT_STATES.put(State.BUSY, State.BUSY_PENDING_RECONNECT);
		RECONNECT_NEXT_STATES.put(State.BUSY_PENDING_DISCONNECT, State.BUSY_PENDING_RECONNECT);
	}
	
	/**
	 * Disconnect never cuts a callout or a running process short: CONNECTING and BUSY move to
	 * pending states that the housekeeper or process() settle later.
	 */
	private static final Map <State, State> DISCONNECT_NEXT_STATES = new HashMap<State, State>();
	static {
		DISCONNECT_NEXT_STATES.put(State.CONNECT_FAILED, State.DISCONNECTED);
		DISCONNECT_NEXT_STATES.put(State.CONNECTING, State.CONNECTING_PENDING_DISCONNECT);
		DISCONNECT_NEXT_STATES.put(State.READY, State.DISCONNECTING);
		//Probably not a good move. Will end up not reusing connection.
		DISCONNECT_NEXT_STATES.put(State.BUSY, State.BUSY_PENDING_DISCONNECT);
		DISCONNECT_NEXT_STATES.put(State.BUSY_PENDING_RECONNECT, State.BUSY_PENDING_DISCONNECT);
		DISCONNECT_NEXT_STATES.put(State.DISCONNECTING_FOR_RECONNECT, State.DISCONNECTING);
	}
	
	/**
	 * Every state but SHUTDOWN and SHUTTING_DOWN can start a shutdown; from those two shutDown()
	 * returns true without waiting.
	 */
	private static final Map <State, State> SHUTDOWN_NEXT_STATES = new HashMap<State, State>();
	static {
		SHUTDOWN_NEXT_STATES.put(State.DISCONNECTED, State.SHUTTING_DOWN);
		SHUTDOWN_NEXT_STATES.put(State.CONNECT_FAILED, State.SHUTTING_DOWN);
		SHUTDOWN_NEXT_STATES.put(State.CONNECTING, State.SHUTTING_DOWN);
		SHUTDOWN_NEXT_STATES.put(State.CONNECTING_PENDING_DISCONNECT, State.SHUTTING_DOWN);
		SHUTDOWN_NEXT_STATES.put(State.READY, State.SHUTTING_DOWN);
		SHUTDOWN_NEXT_STATES.put(State.BUSY, State.SHUTTING_DOWN);
		SHUTDOWN_NEXT_STATES.put(State.BUSY_PENDING_DISCONNECT, State.SHUTTING_DOWN);
		SHUTDOWN_NEXT_STATES.put(State.BUSY_PENDING_RECONNECT, State.SHUTTING_DOWN);
		SHUTDOWN_NEXT_STATES.put(State.DISCONNECTING_FOR_RECONNECT, State.SHUTTING_DOWN);
		SHUTDOWN_NEXT_STATES.put(State.DISCONNECTING, State.SHUTTING_DOWN);
	}
	
	//HSM State data
	private final Object stateProt = new Object();
    /**
     * Outside the constructor, read and written only under stateProt, including on the housekeeper
     * thread.
     */
    private State state;
    
    //---------------------------
    //Notification stuff
    //---------------------------
    //notifier set for disconnection
    private final NotifierSet disconnectedNotifierSet = new NotifierSet();
    //notifier set for shutdown
    private final NotifierSet shutdownNotifierSet = new NotifierSet();
    //notifier set for being in "ready" state
    private final NotifierSet readyNotifierSet = new NotifierSet();
    //Notifiers that want to know about this connectable resource.
    private final List<ConnectableResourceReportListener> externalNotifierList = new ArrayList<ConnectableResourceReportListener> ();
    
	//housekeeper thread
    private HouseKeeper houseKeeper;
    private final String resourceName;
    /**
     * Milliseconds the housekeeper sleeps before retrying a failed connect; it is passed to
     * Object.wait, so 0 means sleep until the next state change.
     */
    private final long retryFailedConnectionPeriod;
    //set by retry() during a process() call
    private boolean retry;
    
    
    /**
     * The housekeeper is not created here; since no transition table has a SHUTDOWN entry, no
     * state change can run before startUp creates it.
     */
    public ConnectableResource (String resourceName, long retryFailedConnectionPeriod) {
    	this.resourceName = resourceName;
    	this.retryFailedConnectionPeriod = retryFailedConnectionPeriod;
    	houseKeeper = null;
    	state = State.SHUTDOWN;
    }
    
    /**
     * Listeners are called on the housekeeper thread while it holds stateProt, so a listener that
     * blocks stalls every state change.
     */
    public void addListener (ConnectableResourceReportListener notifier) {
    	synchronized(externalNotifierList) {
    		externalNotifierList.add(notifier);
    	}
    }
    
    public void startUp() {
    	log.debug("startUp() called");
    	synchronized(stateProt) {
    		if (state == State.SHUTDOWN) {
    			// Must exist before changeToState below, which signals it; after a completed
    			// shutdown a fresh thread is built here.
    			houseKeeper = new HouseKeeper(resourceName);
    			houseKeeper.start();
    			changeToState(State.DISCONNECTED);
    		} else {
    			log.debug("Already started up so startUp() will be ignored");
    		}
    	}
    }

    /**
     * Waits up to maxTimeToWait ms for SHUTDOWN, which the housekeeper reaches after its
     * disconnectResource callout.
     */
    public boolean shutDown (long maxTimeToWait) {
    	return applyBlockingAction(SHUTDOWN_NEXT_STATES, maxTimeToWait, shutdownNotifierSet, "shutdown");
    }

    /**
     * Waits for READY; from READY or BUSY nothing changes and it returns true at once.
     */
    public boolean connect (long maxTimeToWait) {
    	return applyBlockingAction(CONNECT_NEXT_STATES, maxTimeToWait, readyNotifierSet, "connect");
    }
    
    /**
     * A disconnect requested while BUSY is only carried out after the running process() finishes,
     * so this wait can cover that work.
     */
    public boolean disconnect (long maxTimeToWait) {
    	return applyBlockingAction(DISCONNECT_NEXT_STATES, maxTimeToWait, disconnectedNotifierSet, "disconnect");
    }
    
    /**
     * Returns true when the table has no entry for the current state, else the result of waiting
     * up to maxTimeToBlock ms. A maxTimeToBlock of 0 or less does not wait: it only reports
     * whether the state change itself reached the target, without the timeout warning.
     */
    private boolean applyBlockingAction (Map<State, State> stateTransitionMap, long maxTimeToBlock, NotifierSet notifierSet, String actionName) {
    	Notifier notifier;
    	
    	if (log.isDebugEnabled()) {
    		log.debug(actionName + " action requested ... maxTimeToBlock=" + maxTimeToBlock);
    	}
    	
    	synchronized (stateProt) {
        	// Registered before the state change, which may itself reach the target state and
        	// signal (CONNECT_FAILED to DISCONNECTED), and under the same lock, so the housekeeper
        	// cannot signal before this notifier is in the set.
        	notifier = notifierSet.addNotifier();
    		if (! changeState(stateTransitionMap)) {
    			notifierSet.remove(notifier);
    			//No change in current state so nothing to wait for
    			if (log.isDebugEnabled()) {
    				log.debug(actionName + " action has no effect when state = " + state);
    			}
    			return true;
    		}
    	}
    	
    	// Waited outside stateProt so the housekeeper can take the lock and advance the state.
    	boolean succeeded = notifier.waitForNotify(maxTimeToBlock);
    	if (! succeeded && maxTimeToBlock > 0) {
    		log.warn("Timed out waiting for '" + actionName + "' action to complete");
    	}
    	return succeeded;
    }

    /**
     * Does not block; from states outside its table, such as DISCONNECTED, it does nothing.
     */
    public void reconnect() {
		changeState(RECONNECT_NEXT_STATES);
    }
    
	/**
	 * Waits up to maxMillisToWait ms in all for the resource while it is busy or still connecting,
	 * unless rejectIfBusy or rejectIfOffline ask for an immediate BUSY or NOT_CONNECTED instead;
	 * then runs the subclass callout and releases the resource.
	 */
	public ProcessingResponse process (Object objToProcess,
									   long maxMillisToWait, 
									   int attemptNum, 
									   boolean rejectIfBusy, 
									   boolean rejectIfOffline) {
		
		log.trace("entered: process() using " + resourceName);
		
		Notifier waitForConnectNotifier, waitForReadyNotifier;
		boolean gotResource = false;
		
		// One deadline covers every wait in the loop: with maxMillisToWait 500 and 200 ms already
		// spent, the next wait gets 300 ms.
		long timeLeft, startTime = System.currentTimeMillis();
		// Loops because waking does not ensure the claim: another caller may take READY first.
		while (! gotResource) {
			waitForConnectNotifier = waitForReadyNotifier = null;
			synchronized (stateProt) {
				if (log.isTraceEnabled()) {
					log.trace("Entered process sync block. state=" + state + " ... resource=" + resourceName);
				}
				switch (state) {
					case SHUTTING_DOWN: case SHUTDOWN:
						return new ProcessingResponse(ConnectableResourceStatus.SHUT_DOWN);
					
					case DISCONNECTING: case DISCONNECTED:
					case BUSY_PENDING_DISCONNECT:
					case CONNECTING_PENDING_DISCONNECT:
						//Nothing is going to happen in this call ..
						return new ProcessingResponse(ConnectableResourceStatus.NOT_CONNECTED);
					
					case CONNECT_FAILED:
						// Restarts the connect at once instead of waiting for the housekeeper's
						// retry period; stateProt is already held, and Java monitors are
						// reentrant.
						reconnect();
						if (rejectIfOffline) {
							//Nothing is going to happen in this call ..
							return new ProcessingResponse (ConnectableResourceStatus.NOT_CONNECTED);
						}
						
						// After a successful wait the loop re-reads the state rather than assuming
						// READY still holds.
						waitForConnectNotifier = readyNotifierSet.addNotifier();
						break;
						
					case READY:
						// This step and the one in the wait-for-ready block are the only places
						// process() claims the resource, and both run under stateProt.
						changeToState(State.BUSY);
						gotResource = true;
						break;
						
					case CONNECTING: case BUSY_PENDING_RECONNECT:
					case DISCONNECTING_FOR_RECONNECT:
						if (rejectIfOffline) {
							//Nothing is going to happen in this call ..
							return new ProcessingResponse(ConnectableResourceStatus.NOT_CONNECTED);
						}
						
						waitForReadyNotifier = readyNotifierSet.addNotifier();
						break;
						
					case BUSY:
						if (rejectIfBusy) {
							//Nothing is going to happen in this call ..
							return new ProcessingResponse(ConnectableResourceStatus.BUSY);
						}
						
						waitForReadyNotifier = readyNotifierSet.addNotifier();
						break;
						
					default:
						log.error("Invalid state during process(): " + state);
						return new ProcessingResponse(ConnectableResourceStatus.INTERNAL_ERROR);
				}
			}
			log.trace("Exited process sync block");
			
			if (waitForConnectNotifier != null) {
				timeLeft = startTime + maxMillisToWait - System.currentTimeMillis();
				log.trace("Waiting for a connection to an HSM");
		    	boolean connected = waitForConnectNotifier.waitForNotify(timeLeft);
		    	log.trace("Got a connection to an HSM");
		    	if (! connected) {
		    		return new ProcessingResponse(ConnectableResourceStatus.NOT_CONNECTED);
		    	}
			}
			
			if (waitForReadyNotifier != null) {
				timeLeft = startTime + maxMillisToWait - System.currentTimeMillis();
				log.trace("Waiting for a READY state");
				// The result is ignored because all waiters wake together and only the first to
				// get the lock finds READY; the state is checked again below.
				waitForReadyNotifier.waitForNotify(timeLeft);
				synchronized(stateProt) {
					// Measured after the wait, so a caller whose deadline has not passed loops
					// again and registers a new notifier.
					boolean timeUp = startTime + maxMillisToWait - System.currentTimeMillis() <= 0;
					if (log.isTraceEnabled()) {
						log.trace("Entered wait-for-ready sync block ... timeUp=" + timeUp + " ... state=" + state);
					}
					switch (state) {
					case BUSY_PENDING_DISCONNECT: case BUSY_PENDING_RECONNECT:
					case BUSY:
						if (timeUp) {
							log.debug("Time up waiting for BUSY HSM to become READY: Returning BUSY");
							return new ProcessingResponse(ConnectableResourceStatus.BUSY);
						}
						break;
					
					case READY:
						changeToState(State.BUSY);
						gotResource = true;
						break;
						
					// Other states report NOT_CONNECTED only once time is up; otherwise the loop's
					// first switch decides, e.g. DISCONNECTED returns NOT_CONNECTED at once.
					default:
						if (timeUp) {
							log.debug("Time up waiting for HSM to become connected: Returning NOT_CONNECTED");
							return new ProcessingResponse(ConnectableResourceStatus.NOT_CONNECTED);
						}
					}
				}
				log.trace("Exited wait-for-ready sync block");
			}
		}
		
		ProcessingResponse retVal;
		try {
			// Cleared before the callout so a retry() from an earlier call does not carry over.
			retry = false;
			Object response = process(objToProcess, attemptNum);
			
			ConnectableResourceStatus status = retry?ConnectableResourceStatus.RETRY:ConnectableResourceStatus.PROCESSED;
			retVal = new ProcessingResponse(status, response);
		} finally {
			synchronized (stateProt) {
				switch (state) {
				case BUSY_PENDING_DISCONNECT:
					changeToState(State.DISCONNECTING);
					break;
					
				case BUSY_PENDING_RECONNECT:
					changeToState(State.DISCONNECTING_FOR_RECONNECT);
					break;
					
				case BUSY:
					changeToState(State.READY);
					break;
					
				default:
					log.error("Invalid state following process complete: " + state);
				}
			}
		}
		
		if (log.isTraceEnabled()) {
			long timeTaken = System.currentTimeMillis() - startTime;
			log.trace("exiting: process() using " + resourceName + " ... time taken = " + timeTaken);
		}
		return retVal;
	}
    
    /**
     * Sets the flag that process() reads right after the subclass callout returns, turning
     * PROCESSED into RETRY.
     */
    protected void retry(){
    	retry = true;
    }
    
    /**
     * True in every state where a connection is held, including while a pending disconnect or
     * reconnect waits for the busy caller.
     */
    public boolean isConnected() {
     	synchronized (stateProt) {
     		return 	state == State.READY || state == State.BUSY ||
     				state == State.BUSY_PENDING_DISCONNECT ||
     				state == State.BUSY_PENDING_RECONNECT;
     	}
    }
    
    /**
     * Runs on the caller's thread, outside stateProt, after the caller has moved the state to
     * BUSY.
     */
    protected abstract Object process(Object objToProcess, int attemptNum);
    /**
     * Called only on the housekeeper thread, outside stateProt; returning false or throwing counts
     * as a failed attempt.
     */
    protected abstract boolean connectResource();
    /**
     * Called only on the housekeeper thread; exceptions are logged and the state still advances.
     */
    protected abstract void disconnectResource();
    
    
	/**
	 * Returns false, without changing the state or notifying anyone, when the table has no entry
	 * for the current state.
	 */
	private boolean changeState(Map<State, State> nextStateMap){
		boolean stateChanged = false;
		synchronized (stateProt) {
			State nextState = nextStateMap.get (state);
			if (nextState != null) {
				changeToState(nextState);
				stateChanged = true;
			}
		}
		return stateChanged;
	}
	
	/**
	 * Holding stateProt while taking the housekeeper's monitor cannot deadlock, because the
	 * housekeeper takes nothing else inside its own synchronized block.
	 */
	private void changeToState (State nextState) {
		synchronized (stateProt) {
			if (log.isTraceEnabled()) {
				log.trace("Changing state from " + state + " to " + nextState);
			}
			state = nextState;
			//Notify housekeeper
			houseKeeper.notifyNow();
			//Notify anyone waiting for this state
			notifyStateWaiters();
		}
	}
	
	/**
	 * Each set is emptied after signalling, so every notifier fires once.
	 */
	private void notifyStateWaiters() {
		synchronized (stateProt) {
			if (state == State.SHUTDOWN) {
				shutdownNotifierSet.notifyWholeSet();
			}
	    	if (state == State.READY) {
	    		readyNotifierSet.notifyWholeSet();
	    	}
	    	if (state == State.DISCONNECTED) {
	    		disconnectedNotifierSet.notifyWholeSet();
	    	}
		}
	}
	
	private void externalNotifyJustConnected() {
		synchronized (externalNotifierList) {
			for (ConnectableResourceReportListener notifier : externalNotifierList) {
				notifier.notifyJustConnected();
			}
		}
	}
	
	private void externalNotifyJustLostConnection() {
		synchronized (externalNotifierList) {
			for (ConnectableResourceReportListener notifier : externalNotifierList) {
				notifier.notifyJustLostConnection();
			}
		}
	}
	
	private void externalNotifyConnectionRestored() {
		synchronized (externalNotifierList) {
			for (ConnectableResourceReportListener notifier : externalNotifierList) {
				notifier.notifyConnectionRestored();
			}
		}
	}
    
	//--------------- inner classes --------------------------
	
	//housekeeper thread for attempting to reconnect
	private class HouseKeeper extends Thread {
		/**
		 * Set even when the thread is not waiting, so a signal that arrives during a callout makes
		 * the next wait return at once instead of being lost.
		 */
		private boolean notified;
		/**
		 * Listeners hear of a lost connection once per run of failed attempts, and of a restored
		 * one only after such a run.
		 */
		private boolean connectFailedOnLastAttempt;
		
		private HouseKeeper (String resourceName) {
			if (resourceName != null) {
				setName("HK-" + resourceName);
			} else {
				setName("HK-" + this.getName());
			}
			notified = false;
			connectFailedOnLastAttempt = false;
		}
		
		synchronized void notifyNow() {
			notified = true;
			notify();
		}
		
		@Override
		public void run() {
			boolean shutDown = false;
			
			while (! shutDown) {		
				boolean goAgain = true;
				// Keeps acting until no callout is needed, so chains such as
				// DISCONNECTING_FOR_RECONNECT to CONNECTING to READY finish without waiting for a
				// signal.
				while (goAgain) {
					ConnectableResource.State actioningState;
					synchronized (stateProt) {
						// Only a snapshot: the callout runs without the lock and the state may
						// change meanwhile, e.g. disconnect() turning CONNECTING into
						// CONNECTING_PENDING_DISCONNECT.
						actioningState = state;
					}

					boolean succeeded = true;
					switch (actioningState) {
						case SHUTTING_DOWN:
							log.trace("HouseKeeper is calling disconnectResource() for shutdown");
							try {
								// ******* Callout ********
								disconnectResource();
								
								log.trace("HouseKeeper has got a return from disconnectResource() for shutdown");
								goAgain = false;
							} catch (Throwable x) {
								log.warn("Exception during disconnect: ", x);
								goAgain = false;
							}
							break;
							
						case DISCONNECTING: case DISCONNECTING_FOR_RECONNECT:
								log.trace("HouseKeeper is calling disconnectResource()");
								try {
									// ******* Callout ********
									disconnectResource();
									
									log.trace("HouseKeeper has got a return from disconnectResource()");
								} catch (Throwable x) {
									log.warn("Exception during disconnect: ", x);
								}
							break;
							
						case CONNECTING_PENDING_DISCONNECT: 
						case CONNECTING:
							log.trace("HouseKeeper is calling connectResource()");
							try {
								// ******* Callout ********
								succeeded = connectResource();
								
								log.trace("HouseKeeper has got a return from connectResource(), succeeded = " + succeeded);
							} catch (Throwable x) {
								log.debug("Exception during connect: " + x.getMessage());
								succeeded = false;
							}
							break;
							
						default: //do nothing
							goAgain = false;
							// Null marks that no callout ran, so the result switch and waiter
							// signalling are skipped.
							actioningState = null;
					}
					
					if (actioningState != null) {
						synchronized(stateProt) {
							// Switches on the current state, not the snapshot, so a request made
							// during the callout is honoured: a connect that succeeded in
							// CONNECTING_PENDING_DISCONNECT becomes DISCONNECTING and is
							// disconnected on the next pass.
							switch (state) {
								case DISCONNECTING: 
									state = ConnectableResource.State.DISCONNECTED;
									if (log.isTraceEnabled()) {
										log.trace("Changed state to DISCONNECTED");
									}
									break;
									
								case DISCONNECTING_FOR_RECONNECT:
									state = ConnectableResource.State.CONNECTING;
									if (log.isTraceEnabled()) {
										log.trace("Changed state to CONNECTING");
									}
									break;
								
								case CONNECTING_PENDING_DISCONNECT:
									if (succeeded) {
										state = ConnectableResource.State.DISCONNECTING;
										if (log.isTraceEnabled()) {
											log.trace("Changed state to DISCONNECTING");
										}
									} else {
										state = ConnectableResource.State.DISCONNECTED;
										if (log.isTraceEnabled()) {
											log.trace("Changed state to DISCONNECTED");
										}
									}
									break;
									
								case SHUTTING_DOWN:
									state = ConnectableResource.State.SHUTDOWN;
									if (log.isTraceEnabled()) {
										log.trace("Changed state to SHUTDOWN");
									}
									shutDown = true;
									break;
									
								case CONNECTING:
									if (succeeded) {
										state = ConnectableResource.State.READY;
										externalNotifyJustConnected();
										if (connectFailedOnLastAttempt) {
											externalNotifyConnectionRestored();
										}
										connectFailedOnLastAttempt = false;
										if (log.isTraceEnabled()) {
											log.trace("Changed state to READY");
										}
									} else {
										state = ConnectableResource.State.CONNECT_FAILED;
										if (! connectFailedOnLastAttempt) {
											externalNotifyJustLostConnection();
											connectFailedOnLastAttempt = true;
										}
										if (log.isTraceEnabled()) {
											log.trace("Changed state to CONNECT_FAILED");
										}
									}
									
									break;
									
								default: //do nothing
							}
						}
						// Called after leaving the lock, waking any waiters for the state just
						// set.
						notifyStateWaiters();
					}
				}
				
				
				synchronized(this) {
					// Skips the wait after shutdown so the thread can exit, and when a signal has
					// already arrived.
					if (! notified && !shutDown) {
						try {
							wait(retryFailedConnectionPeriod);
						} catch (InterruptedException x) {
							log.debug("HK Notifier interrupted");
						}
					}
					notified = false;
				}
				
				//at end of wait period (whether or not notified)
				//if state = CONNECT_FAILED then set state to CONNECTING
				synchronized (stateProt) {
					// This is how a failed connect is retried: after the wait, a full period
					// unless a state change cut it short, the next inner loop pass calls
					// connectResource again.
					if (state == ConnectableResource.State.CONNECT_FAILED) {
						state = ConnectableResource.State.CONNECTING;
					}
				}
				
			}
			log.info("HouseKeeper is shutting down");
		}
	}
	
    
    //Multiple notifier set -- note that when notified the whole set is reset (entries are automatically removed).
    private class NotifierSet {
    	private final Set<Notifier> set = new HashSet<Notifier>();
    	
    	synchronized Notifier addNotifier() {
    		Notifier notifier = new Notifier(this); 
    		set.add(notifier);
    		return notifier;
    	}
    	
    	/**
    	 * Clearing after signalling makes each notifier one-shot; a caller wanting the next
    	 * occurrence must add a new one.
    	 */
    	synchronized void notifyWholeSet() {
    		for (Notifier n : set) {
    			n.notifyNow();
    		}
    		set.clear();
    	}
    	
    	synchronized void remove (Notifier notifier) {
    		set.remove(notifier);
    	}
    }

    //Single shot notifier. Notify to true.
    private class Notifier {
    	private final NotifierSet notifierSet;
    	private boolean notified = false;
    	
    	private Notifier(NotifierSet notifierSet) {
    		this.notifierSet = notifierSet;
    	}
    	
    	synchronized void notifyNow() {
    		notified = true;
    		notifyAll();
    	}
    	
    	/**
    	 * The timeout check matters because Object.wait(0) would block with no time limit; a
    	 * timeout of 0 or less only reports whether the signal already came.
    	 */
    	boolean waitForNotify(long timeout) {
    		synchronized (this) {
    			if (log.isTraceEnabled()) {
    				log.trace("Already notifed? " + notified + " , timeout=" + timeout);
    			}
    			if (! notified && timeout > 0) {
	        		try {
	        			wait (timeout);
	        		} catch (InterruptedException x) {
	        			log.info("Wait interrupted");
	        		}
        		}
    		}
    		// Removes a timed-out notifier from its set; after a signal the set was already
    		// cleared.
    		notifierSet.remove(this);
    		return notified;
    	}
    }
}
