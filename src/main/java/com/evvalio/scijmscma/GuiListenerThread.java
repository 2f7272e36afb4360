package com.evvalio.scijmscma;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * A thread that implements the server which listens for GUI clients
 */
class GuiListenerThread extends Thread {
    private static final Logger log = Logger.getLogger(GuiListenerThread.class);
    private final ServerSocket serverSocket;
    private final GuiClients guiClients;

    /**
     * Create the server socket
     *
     * @param guiPort the port we listen on
     * @param cryptoModulePool the crypto module pool
     * @throws IOException in case of failure
     */
    public GuiListenerThread(int guiPort, CryptoModulePool cryptoModulePool) throws IOException {
        log.trace("enter: GuiListenerThread(int guiPort, CryptoModulePool cryptoModulePool)");
        //make a server socket
        serverSocket = new ServerSocket(guiPort);
        // Reached only once the port is bound, because a bind failure throws IOException out of
        // the constructor.
        this.guiClients = cryptoModulePool.getGuiClients();
        log.trace("exit: GuiListenerThread(int guiPort, CryptoModulePool cryptoModulePool)");
    }

    /**
     * Runs the server
     */
    @Override
    public void run() {
        log.info("GUI server listener thread running.");
        while (true) {
            try {
                final Socket socket = serverSocket.accept();
                try {
                    //no read timeout on GUI client sockets
                    socket.setSoTimeout(0);

                    //create this client
                    GuiClient guiClient = guiClients.newClient(socket);

                    //and start it
                    guiClient.start();
                } catch (Exception x) {
                    // A client that fails while being set up is closed; the loop goes on.
                    log.warn("Problem setting up gui client", x);
                    try {
                        socket.close();
                    } catch (IOException closeX) {
                        log.warn("Error occurred closing socket", closeX);
                    }
                }
            } catch (Exception x) {
                // A failure in accept ends this loop. After that no more GUI clients are
                // accepted, and the server socket stays open.
                log.warn("Problem with gui Listener", x);
                break;
            }
        }

        log.info("GUI server listener thread exiting.");
    }
}
