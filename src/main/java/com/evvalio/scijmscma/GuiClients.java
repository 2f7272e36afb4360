/*
 * Keeps the registry of connected GUI clients, and all its methods synchronize on this object.
 * newClient creates and registers a client for a socket but leaves the caller to start its thread.
 * addUpdate fans one "name,status,inUse" line out to every registered client's queue, and each
 * client removes itself when its connection ends.
 */
package com.evvalio.scijmscma;

import com.evvalio.sciconcentratorserver.CryptoModule;

import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class GuiClients{
        
	private static final Logger log=Logger.getLogger(GuiClients.class);	
	
    
    private final CryptoModulePool cryptoModulePool;
    private final Set<GuiClient> guiClientSet;

    
    
    
    public GuiClients(CryptoModulePool cryptoModulePool){
        this.cryptoModulePool=cryptoModulePool;
        this.guiClientSet=new HashSet<GuiClient>();
    }
    
    
    public synchronized GuiClient newClient(Socket socket){
        GuiClient client=new GuiClient(socket,cryptoModulePool);
        guiClientSet.add(client);
		return client;
    }
    
    
    
    public synchronized void removeClient(GuiClient client){
        guiClientSet.remove(client);
    }


    
    public synchronized void addUpdate(CryptoModule cm, String newStatus, String inUseStr){
    	
    	String updateStr=cm.toString()+","+newStatus+","+inUseStr;
    	
    	for (GuiClient client:guiClientSet){
    		client.addUpdate(updateStr);
    	}
    }
}
