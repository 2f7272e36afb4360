package com.evvalio.scijmscma;

import com.evvalio.common.message.SCIMessage;
import com.evvalio.common.message.SCITopicHandler;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 *
 * The <code>SCIJMSCryptoModuleAdapter</code> class starts listening for requests
 * from other systems and then processes and forwards the results.
 *
 */
public class SCIJMSCryptoModuleAdapter {
    private static Logger log = Logger.getLogger(SCIJMSCryptoModuleAdapter.class);

	/**
	 * Starts up an instance of the hsm gateway.
     * @param args not used.
	 */
	public static void main(String[] args) throws Exception{
		
		log.info("Starting SCIConcentrator...");
        log.debug("  debug logging switched on");
		log.trace("  trace logging switched on");

		try{
			// The constructor never returns normally: the accept loop is endless, so control comes
			// back here only when it throws.
			new SCIJMSCryptoModuleAdapter();
		}
		catch(Exception x){
			// Printed as well as logged, so the cause shows on the console.
			System.out.println("Failed to start up: "+x);
			log.fatal("Failed to start up",x);
			System.exit(1);
		}
	}

	/**
	 * Constructs a new instance of the gateway, using the ports from the SCI properties.
	 */
	public SCIJMSCryptoModuleAdapter() throws SecureCryptoException {

        SciProperties sciProperties = new SciProperties();

        // Both ports are parsed here outside any try, so a non-numeric value ends startup through
        // the catch in main.
        System.out.println("Starting SCI Concentrator on port " + sciProperties.getRouterPort());
        System.out.println("(GUI port: " + sciProperties.getRouterGuiPort()+")");

        SCITopicHandler.getInstance().setMqProperties(
                sciProperties.getTopic(),
                sciProperties.getMqBindingOrTcpIp(),
                sciProperties.getMqQueueManager(),
                sciProperties.getMqHostname(),
                sciProperties.getMqPort(),
                sciProperties.getMqChannel());

        log.info("Initializing SCIJMSCryptoModuleAdapter...");
        log.info("SCI Version: "+Version.getVersion());
        log.info(sciProperties.getLoggingString());

        //make the crypto module pool
        final CryptoModulePool cryptoModulePool = new CryptoModulePool(sciProperties);

        //now start the gui listener
        try {
            int guiPort = sciProperties.getRouterGuiPort();
            GuiListenerThread guiListener = new GuiListenerThread(guiPort, cryptoModulePool);
            guiListener.start();
        } catch (IOException x) {
            // A GUI listener failure is only logged, and the client server still starts without a
            // GUI port.
            log.error("Unable to start a gui Listener",x);
        }

		//start listening for clients
		ServerSocket serverSocket = null;
		try{
            int routerPort = sciProperties.getRouterPort();
			serverSocket = new ServerSocket(routerPort);

            log.info("server started");

            //loop forever accepting and processing clients
			while(true){
				// Per-client failures, including a failed accept, are caught here and the loop
				// carries on.
				try{
					//get the socket for the next client
					Socket socket = serverSocket.accept();

                    //create a thread to handle this client connection
                    Thread clientConnection = new ClientConnectionThread(socket, cryptoModulePool);

                    //and now start the thread running
                    clientConnection.start();
				}
				catch(Exception x){
					log.error("Unable to start processing a client connection",x);
				}
			}
		}
		catch(Exception x){
			// Reached only when the router port cannot be parsed or bound. The inner catch absorbs
			// every later failure.
			log.fatal("Unable to start server listening for clients",x);

			SCIMessage.alarm("SCI Cannot Start: "+x.getMessage());

			throw new SecureCryptoException("Unable to start listening for clients",x);
		}
	}
}
