/*
 * Builds and manages the HSM connections that shared commands run on, split between an in-use pool
 * and an out-of-pool list. In the pool, each module is wrapped in a SharedCryptoModule that takes
 * jobs by priority; the out-of-pool list holds modules in reserve. The constructor reads the
 * properties and may set up a key cache whose RSA pairs are generated through this same pool at
 * low priority. It then creates, starts and places one CryptoModule per connection. Jobs pass
 * through execute or the background path, which update counters under this object's lock, and pool
 * moves, status strings and counters feed the GUI clients through GuiClients.
 */
package com.evvalio.scijmscma;

import com.evvalio.scicomms.GenerateKeyPair;
import com.evvalio.sciconcentratorserver.CryptoModule;
import com.evvalio.sciconcentratorserver.CryptoModuleStatus;
import com.evvalio.sciconcentratorserver.SharedCryptoModule;
import com.evvalio.sciconcentratorserver.jobresourcebinder.Job;
import com.evvalio.sciconcentratorserver.jobresourcebinder.JobResourceBinderException;
import com.evvalio.sciconcentratorserver.jobresourcebinder.JobResponse;
import com.evvalio.sciconcentratorserver.jobresourcebinder.SharedResourcePool;
import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.HsmConnectionParams;
import com.evvalio.securecrypto.KeyPair;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RG7000AuthenticKey;
import com.evvalio.securecrypto.RG7000ProtectedKey;
import com.evvalio.securecrypto.RsaKeyGenOptions;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.Usage;
import com.evvalio.securecrypto.keycache.KeyCache;
import com.evvalio.securecrypto.keycache.KeyCacheReport;
import com.evvalio.securecrypto.keycache.RsaKeyGenerator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class CryptoModulePool{
	
	private static final Logger log=Logger.getLogger(CryptoModulePool.class);	
	
	private static final String VERSION_STR=Version.getVersion();
	
	/**
	 * Shared modules get two priority levels: background key generation uses the lower one, and
	 * every command submitted through execute uses the higher one.
	 */
	private static final int NUM_OF_PRIORITIES=2;
	private static final int LOW_PRIORITY=0;
    private static final int NORMAL_PRIORITY=1;
    
    private static final int INITIAL_QUEUE_CAPACITY=100;
    

	
	
	/**
	 * Modules currently taking jobs, keyed by module name; adds, removes and scans over its names
	 * synchronize on this object.
	 */
	private final SharedResourcePool inPool;

	/**
	 * Modules held outside the pool, such as those configured to start out of it or removed from
	 * the GUI; every change made here locks its own monitor.
	 */
	private final Vector<CryptoModule> outOfPool;
	
	private final GuiClients guiClients;
	
	private final KeyCache keyCache;
	private final long processingTimeout;

    
    /**
     * Counts completed jobs only to print a progress dot on every 25th completion. The other
     * counters tally job outcomes and jobs in flight, and all of them are updated and read under
     * this object's lock.
     */
    private long dotCounter=0;
    private long countOk=0;
    private long countOkWithErrorCode=0;
    private long countFailed=0;
    private long countTimedOut=0;
    private long countWaiting=0;


    /**
     * Reads all settings first, then builds the key cache, then the connections, since each
     * CryptoModule is given the cache when it is created. Throws SecureCryptoException when no
     * connection at all is configured.
     */
    public CryptoModulePool(SciProperties sciProperties) throws SecureCryptoException{
    	log.trace("enter: CryptoModulePool(SciProperties sciProperties)");
		
		inPool=new SharedResourcePool();
		outOfPool=new Vector<CryptoModule>();
		
		guiClients=new GuiClients(this);
				

		sciProperties.getRouterPort();  
		final boolean useKeepAlive=sciProperties.isUseKeepAlive();
		
		final int reconnectionPeriod=sciProperties.getReconnectPeriod();
		final int heartbeatPeriod=sciProperties.getHeartbeatPeriod();
		final int socketReadTimeout=sciProperties.getSocketReadTimeout();
		final String cryptoList=sciProperties.getCryptoList();
		
		final String defaultKeygenSmType=sciProperties.getDefaultKeygenSMType();
		final String defaultKeygenMkId=sciProperties.getDefaultKeygenMkId();
		
		String keyCaching=sciProperties.getKeyCaching();
		final int keyCachingThreads=sciProperties.getKeyCachingThreads();
		final long retryFailedConnectionPeriod=sciProperties.getRetryFailedConnectionPeriod();
		final boolean implementRG7000YUInSoftware=sciProperties.isImplementRG7000YUInSoftware();
		final String forcedThalesLmkCheckValue=sciProperties.getForcedThalesLmkCheckValue();
		final boolean useStrongPrimes=sciProperties.isGenerateRsaKeysUsingStrongPrimes();
		
		processingTimeout=sciProperties.getProcessingTimeout();

		 // ========Create the key caching object ============

        	// If keyCaching is null, then it is turned off
        	
        
        if (keyCaching==null){
        		keyCache=null;
        	
        		// Give a warning if keyCaching threads have been configured
        		if (keyCachingThreads!=0)
        			log.warn("Configuration warning: keyCaching is turned off, but keyCachingThreads is not zero.  No key caching will take place");
        	}
        	else{
        		keyCaching=keyCaching.trim();	// Case is left unchanged
        	
        		// The generator handed to the cache submits RSA key generation back through this
        		// pool, so cache fills compete for the same HSMs as normal jobs, at the lower
        		// priority.
        		keyCache=new KeyCache(keyCaching,keyCachingThreads,new BackgroundRsaKeyGenerator());
        		
            	// Give a warning if there are no key caching threads but a key caching value has been configured.
            	if (keyCachingThreads<=0)
            		log.warn("Configuration warning: keyCaching is turned on, but keyCachingThreads="+keyCachingThreads+" ... no key caching will therefore take place");
        	}

		// Extract the semicolon/colon delimitered list of crypto connect strings
		StringTokenizer tokenizer = new StringTokenizer(cryptoList, ";:");
		// Each ';' or ':' character separates entries, so neither can appear inside one connection
		// string; for example "a;b:c" yields three entries. numOfHsms counts only these top-level
		// entries.
		int numOfHsms=tokenizer.countTokens();
		// Running index over every connection created, including the extra connections attached to
		// an entry. For example, one entry with two extras plus a second entry gives indices 0 to
		// 3 against a total of 2.
		int hsmCount=0;
		// Set if any connection, extra or not, is configured for key caching; it decides below
		// whether the cache is started.
		boolean keyCacherSCExists=false;

		//while there are connection strings, create a cm object for each one
		while (tokenizer.hasMoreTokens()){
				String nextConnectionParams=tokenizer.nextToken().trim();
	
				HsmConnectionParams connectionParams=new HsmConnectionParams(nextConnectionParams);
				HsmConnectionParams[] extraConnectionParams=connectionParams.getExtraConnections();
								
				HsmConnectionParams[] allConnectionParams;
				// An entry's own parameters always come first in allConnectionParams, followed by
				// its extra connections in their given order.
				if (extraConnectionParams==null)
					allConnectionParams=new HsmConnectionParams[] {connectionParams};
				else{
					allConnectionParams=new HsmConnectionParams[extraConnectionParams.length+1];
					allConnectionParams[0]=connectionParams;
					System.arraycopy(extraConnectionParams, 0, allConnectionParams, 1, extraConnectionParams.length);
				}
				
				
				
				for (HsmConnectionParams oneConnectionParams:allConnectionParams){
										
					// The same global settings are stamped onto every connection, extras included,
					// before its module is built.
					oneConnectionParams.setUseKeepAlive(useKeepAlive);
					oneConnectionParams.setSocketReconnectPeriod(reconnectionPeriod);
					oneConnectionParams.setHsmCount(hsmCount,numOfHsms);
					oneConnectionParams.setHeartbeatPeriod(heartbeatPeriod);
					oneConnectionParams.setSocketReadTimeout(socketReadTimeout);
					oneConnectionParams.setRetryFailedConnectionPeriod(retryFailedConnectionPeriod);
					oneConnectionParams.setImplementRG7000YUInSoftware(implementRG7000YUInSoftware);
					oneConnectionParams.setForcedThalesLmkCheckValue(forcedThalesLmkCheckValue);
					oneConnectionParams.setUseStrongPrimes(useStrongPrimes);
					oneConnectionParams.setDefaultKeygenSmType(defaultKeygenSmType);
					oneConnectionParams.setDefaultKeygenMkId(defaultKeygenMkId);
					
					keyCacherSCExists|=oneConnectionParams.isKeyCaching();
								    	
					
			    	//create a new cryptoModule
					CryptoModule cm=new CryptoModule(oneConnectionParams,this,keyCache);
	
					//start up the crypto module
					cm.startUp();		
				
					// Each module is started before it is placed. A start-out-of-pool module is
					// only listed, while addToPool also connects it and wraps it for job
					// processing.
					if (oneConnectionParams.isStartOutOfPool()){
						synchronized(outOfPool){
							outOfPool.add(cm);
						}
					}
					else{
						addToPool(cm);
					}
					
					hsmCount++;
				}
		}

    	
    		// Construction fails only when no connection was configured at all; having every
    		// connection start out of the pool is allowed and only logged.
    		if (inPool.size()+outOfPool.size()==0)
    			throw new SecureCryptoException("No HSMs are configured");
    		
    		if (inPool.size()==0)
    			log.warn("No HSMs are configured to be in the pool at start-up.  They will need adding manually.");
    			
		
        	if (keyCache==null){
        		
        		// Give a warning if some HSMs are configured for key caching, but key caching is not switched on
        		if (keyCacherSCExists)
            			log.warn("One or more HSM connections are configured for key caching, but key caching is not switched on.  These HSM connections will be made but will never be used.");
        	}
        	else{
	        		// The cache is started only when caching is on and at least one connection
	        		// accepts key-caching work; otherwise its threads are never started.
	        		if (keyCacherSCExists){
	            		log.info("Starting up key cacher...");
	        			keyCache.startUp();
	        		}
	        		else{
	            		log.warn("No HSM is configured to allow key caching.  No key caching will take place");
	        		}
        	}
		
		
		log.info("Cryptos configured > "+inPool);



        log.info("Initialization completed..");
    	
		log.trace("exit: CryptoModulePool(SciProperties sciProperties)");
	}

    
    
    
	
    /**
     * If the module is in the pool, its shared wrapper is shut down and dropped first, and the
     * connection is closed only when disconnect is true. The module is then listed out of pool
     * unless already present, so repeated calls leave a single entry, and the GUI is told of its
     * state either way.
     */
    public void removeFromPool(CryptoModule cryptoModule, boolean disconnect) {

		synchronized(inPool){
			String cmName = cryptoModule.getName();
			
	    	if (inPool.contains(cmName)){
	    		
		    	log.info("Removing Crypto "+cryptoModule+" from the pool");
				SharedCryptoModule scm=(SharedCryptoModule)inPool.getResource(cmName);
		    	scm.shutDown();
				inPool.removeFromPool(cmName);
				
				if (disconnect)
					cryptoModule.disconnect(0);
	    	}
		}
		
		synchronized(outOfPool){
			if (!outOfPool.contains(cryptoModule)){
				outOfPool.add(cryptoModule);	
			}
		}
    	
		updateGui(cryptoModule,cryptoModule.isConnected());
	}

    
	
    /**
     * A module not yet in the pool is connected and wrapped in a new SharedCryptoModule registered
     * under its name; for a pooled module nothing changes there. One out-of-pool entry is then
     * removed, since Vector.remove drops only the first match. The constructor uses this for
     * modules that start in the pool.
     */
    public synchronized void addToPool(CryptoModule cryptoModule) {
		
		synchronized(inPool){
			if (!inPool.contains(cryptoModule.getName())){
				cryptoModule.connect(0);
		    	log.info("Adding Crypto "+cryptoModule+" to the pool");

		    	SharedCryptoModule scm=new SharedCryptoModule(cryptoModule,NUM_OF_PRIORITIES,INITIAL_QUEUE_CAPACITY,inPool);
		    	
				inPool.addToPool(cryptoModule.getName(), scm);
			}
		}
		
		synchronized(outOfPool){
			if (outOfPool.contains(cryptoModule)){
				// Remove once, allowing multiple entries
				outOfPool.remove(cryptoModule);	
			}
		}
    				
		updateGui(cryptoModule, cryptoModule.isConnected());
   	}
    
   
    
    
    /**
    	Retrieves a crypto module object by a (String) name
    */
    public synchronized CryptoModule getCrypto(String cryptoName) {
		

		// Look in the in-pool list, then in the out-of-pool list
		synchronized(inPool){
	        // Pooled modules match on getName and out-of-pool modules on toString. The first match
	        // wins, and null is returned when neither list holds the name.
	        String []resourceNames=inPool.getResourceNames();
	        for (String resourceName:resourceNames){
	        	SharedCryptoModule scm=(SharedCryptoModule)inPool.getResource(resourceName);
	        	CryptoModule cm=scm.getCryptoModule();
	        	if (cm.getName().equals(cryptoName))
	        		return cm;
	        }
		}
		synchronized(outOfPool){
		       Iterator iterator=outOfPool.iterator();
	
		       while (iterator.hasNext()){
		    	   	CryptoModule cm=(CryptoModule)iterator.next();
		    	   	if (cm.toString().equals(cryptoName)){
		    	   		return cm;
		    	   	}
		       }
		}
		
		return null;
    }
    

	

    /**
     * Hands the command to inPool.process at normal priority with processingTimeout. A
     * JobResourceBinderException, or a response that did not complete, is recorded as the job's
     * exception, so callers must check job.getException(). countWaiting is decremented in finally,
     * so failed jobs still balance it.
     */
    public void execute(Job sciCommandjob)throws NoCryptoModuleAvailableException{
       	synchronized(this){
       		countWaiting++;
       	}
    	try{
    		// All SciComands are processed at normal priority
    		inPool.process(sciCommandjob,NORMAL_PRIORITY,processingTimeout);
        	JobResponse jobResponse=sciCommandjob.getResponse();
        	
        	updateCounters(jobResponse);
        	
        	// The counter is incremented and tested under the lock, so each count is seen by one
        	// thread only and exactly one dot is printed per 25 completions.
        	if (jobResponse.isCompleted()){
	            boolean writeDot;
				synchronized(this){
					dotCounter++;
					writeDot=(dotCounter%25)==0;
				}
				if (writeDot)
					System.out.print(".");
            }
            else{
            		// The job did not complete.  Possibly because the HSM got disconnected
            	
            		String errMsg="Job did not complete.  Possible cause: HSM got disconnected";
            		log.warn(errMsg);
                sciCommandjob.setException(new SecureCryptoException(errMsg,null,true));
            }
    	}
    	catch(JobResourceBinderException x){
    		log.warn("SCI Command failed",x);
    		if (x.getExcusesStr()!=null)
    			log.debug(x.getExcusesStr());
    		
    		sciCommandjob.setException(x);
    	}
    	finally{
        	synchronized(this){
        		countWaiting--;
        	}
    	}
    }

    
    
    
    // Processes the job at low priority; an incomplete job is not reported as an exception
    private void executeInBackground(Job sciCommandjob)throws NoCryptoModuleAvailableException{
       	// Uses the same accounting as execute; generateKey then detects an incomplete job from the
       	// response status instead.
       	synchronized(this){
       		countWaiting++;
       	}
    	try{
    		// Background processing is only processed in lower priority
    		inPool.process(sciCommandjob,LOW_PRIORITY,processingTimeout);
        	JobResponse jobResponse=sciCommandjob.getResponse();
        	
        	updateCounters(jobResponse);
        	
        	if (jobResponse.isCompleted()){
	            boolean writeDot;
				synchronized(this){
					dotCounter++;
					writeDot=(dotCounter%25)==0;
				}
				if (writeDot)
					System.out.print(".");
            }
    	}
    	catch(JobResourceBinderException x){
    		log.warn("SCI Command failed",x);
    		if (x.getExcusesStr()!=null)
    			log.debug(x.getExcusesStr());
    		
    		sciCommandjob.setException(x);
    	}
    	finally{
        	synchronized(this){
        		countWaiting--;
        	}
    	}
    }

    
    
    
    /**
     * A complete job counts as OK-with-error-code only when the response object is
     * CryptoModuleStatus.OK_WITH_ERROR_CODE, and as plain OK for any other response object. Failed
     * and timed-out jobs have their own counters, and any other status is not counted.
     */
    private void updateCounters(JobResponse jobResponse){
        JobResponse.Status status=jobResponse.getStatus();
        switch (status){
        case COMPLETE:    
        	CryptoModuleStatus cms=(CryptoModuleStatus)jobResponse.getResponseObj();
        	if (cms==CryptoModuleStatus.OK_WITH_ERROR_CODE){
        		synchronized(this){
        			countOkWithErrorCode++;
        		}
        	}
        	else{
        		synchronized(this){
        			countOk++;
        		}
        	}
        	break;
            	
        case FAILED:
			synchronized(this){
				countFailed++;
			}
            	break;
            
        case TIMED_OUT:
			synchronized(this){
				countTimedOut++;
			}
            	break;
        }
    }
    
 
    public GuiClients getGuiClients() {
        return guiClients;
    }

    
    
    
    
    /**
     * Returns an empty report when caching is off, so the GUI poll still gets key-cache data.
     */
    public KeyCacheReport getKeyCacheReport(){
    	return keyCache==null?new KeyCacheReport():keyCache.generateReport();
    }
    
    
    
    
    
    
    
    /**
     * Produces the reply to "Init": out-of-pool modules as name,Active; or name,Inactive; pairs,
     * then '#', the same for pooled modules, then '#' and the version. For example,
     * "hsm2,Inactive;#hsm1,Active;#" followed by the version text.
     */
    public synchronized String getStatusString() {

       StringBuffer buf=new StringBuffer();
       
       synchronized(outOfPool){
    	   writeAvailablePoolStatus(buf,outOfPool);
       }
       buf.append("#");
       synchronized(inPool){
    	   writeConcPoolStatus(buf,inPool);
       }
       buf.append('#').append(VERSION_STR);
       return buf.toString();
    }

    
    
    
    
    /**
     * Both labels are derived at call time: "InUse" means registered in the pool, otherwise
     * "Available". The caller supplies whether the connection is active, and the update is queued
     * to every connected GUI client.
     */
    public void updateGui(CryptoModule cm, boolean active) {
    	String inUseStr=inPool.contains(cm.getName())?"InUse":"Available";
    	String statusStr=active?"Active":"Inactive";
    	
    	guiClients.addUpdate(cm, statusStr, inUseStr);
    }



	synchronized long getCountOk() {
		return countOk;
	}



	synchronized long getCountOkWithErrorCode() {
		return countOkWithErrorCode;
	}



	synchronized long getCountFailed() {
		return countFailed;
	}


	synchronized long getCountTimedOut() {
		return countTimedOut;
	}



	synchronized long getCountWaiting() {
		return countWaiting;
	}
	


	/**
	 * countWaiting is left alone, so the decrements in the finally blocks still match the
	 * increments of jobs already in flight.
	 */
	synchronized void resetCounters() {
		countOk=0;
		countOkWithErrorCode=0;
		countFailed=0;
		countTimedOut=0;
	}





	/**
	 * Takes a snapshot of each pooled module's total busy time, keyed by name, under the pool
	 * lock; GuiClient turns successive snapshots into percentages.
	 */
	Map<String,Long> getUtilisationMap(){
		Map<String,Long> map=new HashMap<String,Long>(inPool.size());
		
		synchronized(inPool){
	        String []resourceNames=inPool.getResourceNames();
	        for (String cmName:resourceNames){
	        	SharedCryptoModule scm=(SharedCryptoModule)inPool.getResource(cmName);
	        	CryptoModule cm=scm.getCryptoModule();
	        	
	        	map.put(cmName, cm.getTotalBusyTime());
	        }
		}
		
		return map;
	}
	
	
	
	/**
	 * Writes name,Active; or name,Inactive; for each module; the caller holds the list's monitor
	 * while this iterates it.
	 */
	private static void writeAvailablePoolStatus(StringBuffer sb, Vector<CryptoModule> pool) {
		for (CryptoModule cm:pool){
			String status=cm.isConnected()?"Active":"Inactive";
			sb.append(cm.toString()).append(",").append(status).append(";");
		}
	}
	
	
	
	/**
	 * Uses the same format for pooled modules, read through each shared wrapper.
	 */
	private static void writeConcPoolStatus(StringBuffer sb, SharedResourcePool pool){
        String []resourceNames=pool.getResourceNames();
        for (String resourceName:resourceNames){
        	SharedCryptoModule scm=(SharedCryptoModule)pool.getResource(resourceName);
        	CryptoModule cm=scm.getCryptoModule();
        	String status=cm.isConnected()?"Active":"Inactive";
			sb.append(cm.toString()).append(",").append(status).append(";");
        }
		
	}





	/**
	 * Key generator used by the key cache; it runs each generation as a GenerateKeyPair job
	 * through the pool at low priority.
	 */
	private class BackgroundRsaKeyGenerator implements RsaKeyGenerator{



		/**
		 * Throws SecureCryptoException when no HSM is available, when the job carries an
		 * exception, or when the response is not COMPLETE. The pair is read from the command only
		 * after all three checks pass.
		 */
		@Override
		public KeyPair generateKey(RsaKeyGenOptions rsaKeyGenOptions) throws SecureCryptoException {
			
			// Generate a RSA key pair in real time
			GenerateKeyPair cmd=new GenerateKeyPair(rsaKeyGenOptions);
			Job job=new Job(cmd);
			
	    	try {
				executeInBackground(job);
			}
	    	catch (NoCryptoModuleAvailableException x) {
				throw new SecureCryptoException("No HSM available",x);
			}
	    	
	    	if (job.getException()!=null)
	    		throw new SecureCryptoException("Failed to generate RSA key pair",job.getException());
	    	
	    	JobResponse resp=job.getResponse();
	    	if (resp.getStatus()!=JobResponse.Status.COMPLETE)
		    	throw new SecureCryptoException("Failed to generate RSA key pair: "+resp);
	    	
	    	return cmd.getKeyPair();
		}



		// Re-creates the cached RG7000 key pair with the requested usage
		@Override
		public KeyPair adjustKeyUsage(KeyPair keyPair, Usage usage)
				throws SecureCryptoException {
			
        	AuthenticKey publicKey=keyPair.getAuthenticKey();
        	ProtectedKey privateKey=keyPair.getProtectedKey();
        	
        	// Both halves must be RG7000 key types, since the usage is changed by building new
        	// RG7000 keys from the cached ones; any other type fails here.
        	if (!(publicKey instanceof RG7000AuthenticKey))
        		throw new SecureCryptoException("Cached public key is not an RG7000AuthenticKey. It is: "+publicKey.getClass());
        	if (!(privateKey instanceof RG7000ProtectedKey))
        		throw new SecureCryptoException("Cached privateKey key is not an RG7000ProtectedKey. It is: "+privateKey.getClass());
        	
        	publicKey=new RG7000AuthenticKey((RG7000AuthenticKey)publicKey,usage);
        	privateKey=new RG7000ProtectedKey((RG7000ProtectedKey)privateKey,usage);
        	
        	return new KeyPair(privateKey,publicKey);
		}
		
	}
}
