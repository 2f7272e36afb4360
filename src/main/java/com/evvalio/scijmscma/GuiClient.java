/*
 * Serves one connected GUI on its own thread, reading one command per line and writing one reply
 * line. "Init" returns the pool status, "Remove" and "Add" move a named module, "NewUpdates"
 * returns queued status changes with counters, utilisation and key-cache data, and "ResetCounters"
 * clears the counters. Status changes are pushed in through addUpdate by GuiClients and drained on
 * each NewUpdates poll. When the stream ends or fails, the client unregisters itself and closes
 * the socket.
 */
package com.evvalio.scijmscma;

import com.evvalio.sciconcentratorserver.CryptoModule;
import com.evvalio.securecrypto.keycache.KeyCacheReport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GuiClient extends Thread{
    
	private static final Logger log=Logger.getLogger(GuiClient.class);	

	
    private final Socket socket;
    private final CryptoModulePool cryptoModulePool;
    private final List<String> updatesList;
    
    /**
     * Hold the busy-time snapshot and the time of the previous NewUpdates poll; utilisation is the
     * share of elapsed time each module was busy between polls.
     */
    private Map<String, Long> lastCMBusyTimeMap=null;
    private long lastUtilisationCheckTime=0L;

    GuiClient(Socket socket, CryptoModulePool cryptoModulePool){
        this.socket=socket;
        this.cryptoModulePool=cryptoModulePool;
        this.updatesList=new ArrayList<String>();
    }
 
    
    @Override
    public void run(){
    	String remoteAddr=null;
    	
    	
        try{
            remoteAddr=socket.getRemoteSocketAddress().toString();
            log.info("A new GUI has connected from "+remoteAddr);
            
        	String line=null;
        	
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Autoflush sends each println reply to the GUI without an explicit flush.
            PrintWriter	out = new PrintWriter(socket.getOutputStream(), true);
            
        	// "Init" must match exactly, the other commands match by prefix, and any other line
        	// gets no reply.
        	while ((line=in.readLine())!=null){
            
            	if (line.equals("Init")){ 
        			//GUI is requesting initial states of cryptos
            		
        			out.println(cryptoModulePool.getStatusString());
            		
            	}
            	else if (line.startsWith("Remove ")){
                	      			
            		// A request is being made to remove a crypto from the pool
            		String inCrypto=line.substring(6).trim();
            		
	        		// substring(6) keeps the space after "Remove", which trim then drops, so
	        		// "Remove hsm1" yields "hsm1".
	        		CryptoModule cm=cryptoModulePool.getCrypto(inCrypto);
	        		
	        		log.info("Crypto "+inCrypto+" is manually removed from the pool");
	        		cryptoModulePool.removeFromPool(cm,true);
	        		
            		out.println("");
            	}
            	else if (line.startsWith("Add ")){
    				//GUI is requesting to add a crypto
        			
        			String inCrypto=line.substring(3).trim();
        			
        			CryptoModule cm=cryptoModulePool.getCrypto(inCrypto);
        			
        			log.info("Crypto "+inCrypto+" is manually adding back to the pool");
	        		cryptoModulePool.addToPool(cm);
	        		
	        		out.println("");
            	}
           		else if (line.startsWith("NewUpdates")){    		
        			// The reply fields are separated by '#': updates, counters, utilisation, then
        			// key-cache data.
        			out.println(getNewUpdatesString()+"#"+getCountersString()+"#"+getUtilisationString()+"#"+getKeyCacheString());
            	}
           		else if (line.startsWith("ResetCounters")){    		
        			cryptoModulePool.resetCounters();
        			out.println("");
            	}
           		
           		

            }
        }
        catch(Exception x){
            log.warn("Error in communicating with the GUI",x);
        }
        
		cryptoModulePool.getGuiClients().removeClient(this);
		 
        try{
        	socket.close();
        }
        catch(Exception x){
        	log.warn("Error occurred closing socket",x);
        }
        
        log.info("A GUI has disconnected from "+remoteAddr);

    }
    

    
    
    
    /**
     * A status string already queued is not queued twice before the next poll.
     */
    synchronized void addUpdate(String updateStr){
    	
    	if (!updatesList.contains(updateStr))
    		updatesList.add(updateStr);
    }



	/**
	 * Clears the queue, so each update is sent to this GUI only once.
	 */
	private synchronized String getNewUpdatesString(){
        StringBuffer sb=new StringBuffer();
        
    	for (String update:updatesList){
    		sb.append(update).append(";");
    	}
        
    	updatesList.clear();
    	
        return sb.toString();
    }
	
	
	
	/**
	 * Each counter is read by a separate synchronized call, so the values may come from slightly
	 * different moments. The order is ok, ok-with-error-code, failed, timed out, waiting.
	 */
	private String getCountersString(){
		final StringBuffer buff=new StringBuffer(50);
		
    	buff.append(cryptoModulePool.getCountOk()).append(',');
    	buff.append(cryptoModulePool.getCountOkWithErrorCode()).append(',');
    	buff.append(cryptoModulePool.getCountFailed()).append(',');
    	buff.append(cryptoModulePool.getCountTimedOut()).append(',');
    	buff.append(cryptoModulePool.getCountWaiting());
    	
    	return buff.toString();
	}
	
	
	
	/**
	 * Computes the percentage busy for each module since the last poll; for example, 12,000 ms
	 * busy now against 11,500 ms last time over 2,000 ms gives 500*100/2000 = 25. On the first
	 * poll, or for a module new since the last one, the result is 0. Negative values are clamped
	 * to 0, and the elapsed time is at least 1 ms so it never divides by zero.
	 */
	private String getUtilisationString(){
    	Map<String,Long> cmBusyTimeMap=cryptoModulePool.getUtilisationMap();
    	long timeNow=System.currentTimeMillis();

    	final StringBuffer buff=new StringBuffer();
    	
    	for (String cmName:cmBusyTimeMap.keySet()){
    		long totalBusyTime=cmBusyTimeMap.get(cmName);
    		long totalBusyTimeAtLastCheck;
    		long timeSinceLastCheck;
    			
    		if (lastCMBusyTimeMap==null){
    			// First check: no history yet
    			totalBusyTimeAtLastCheck=totalBusyTime;
    			timeSinceLastCheck=1L;
    		}
    		else{
    			// Subsequent checks
        		if (lastCMBusyTimeMap.containsKey(cmName)){
        			totalBusyTimeAtLastCheck=lastCMBusyTimeMap.get(cmName);
        		}
        		else{
        			// If this CM did not exist at last check then there would be no history
        			totalBusyTimeAtLastCheck=totalBusyTime;
        		}
    			
	    		timeSinceLastCheck=Math.max(1L,timeNow-lastUtilisationCheckTime);
    		}
    		
    		long busyTimeSinceLastCheck=totalBusyTime-totalBusyTimeAtLastCheck;
    		long percentageBusy=busyTimeSinceLastCheck*100/timeSinceLastCheck;
    		if (percentageBusy<0)
    			percentageBusy=0;
    		buff.append(cmName).append(",").append(percentageBusy).append(";");

    	}
    	
    	
    	lastCMBusyTimeMap=cmBusyTimeMap;
    	lastUtilisationCheckTime=timeNow;
    	
		return buff.toString();
	}
	
	
	
	
	private String getKeyCacheString(){
		
		KeyCacheReport report=cryptoModulePool.getKeyCacheReport();
		return report.toData();
	}

}
