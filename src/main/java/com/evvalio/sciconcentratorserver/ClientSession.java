/*
 * Serves one client socket on the concentrator: it reads objects in a loop, sends each SCICommand
 * to a crypto module chosen by the routing algorithm, and writes the same command back to the
 * client. Session ids come from a static counter shared by all sessions. The loop ends, and the
 * socket is closed, on the first IOException.
 */
package com.evvalio.sciconcentratorserver;

import com.evvalio.common.message.SCIMessage;
import com.evvalio.scicomms.SCICommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.Socket;

import org.apache.log4j.Logger;

class ClientSession implements Runnable {
	private static final Logger log = Logger.getLogger(ClientSession.class);

	private static int nextSessionID = 1;

	private final Socket sock;
	private final SCIRoutingAlgorithm routingAlgorithm;
	private final int sessionId;
	private final ObjectInputStream ois;
	private final ObjectOutputStream oos;

	ClientSession(Socket sock, SCIRoutingAlgorithm routingAlgorithm) throws IOException, StreamCorruptedException {
		this.sock = sock;
		this.routingAlgorithm = routingAlgorithm;

		// ObjectInputStream's constructor blocks until the client's stream header arrives, and the
		// filter is set before any object is read, so only SCICommand.CLIENT_CLASSES can be
		// deserialized.
		ois = new ObjectInputStream(sock.getInputStream());
		ois.setObjectInputFilter(SCICommand.CLIENT_CLASSES);
		oos = new ObjectOutputStream(sock.getOutputStream());

		// The counter is static and shared, so the class lock keeps two sessions from taking the
		// same id; sessions get 1, 2, 3 in order.
		synchronized (ClientSession.class) {
			sessionId = nextSessionID;
			nextSessionID++;
		}

	}

	public void run() {
		SCICommand sciCmd;
		Object inObj = null;

		while (true) {
			try {
				try {
					log.info("Client session waiting for command");
					inObj = ois.readObject();
					log.info("Received something from client");
					// Objects that are not commands are read and dropped without a reply.
					if(inObj instanceof SCICommand) {
						log.info("Client session " + sessionId + " received SCI command from client");
						sciCmd = (SCICommand)inObj;
						CryptoModule cm = routingAlgorithm.getCryptoModule();
						if (cm == null) {
							// With no module connected, the command still goes back to the client,
							// carrying this exception.
							sciCmd.setException("No crypto module is connected", true);
						} else {
							log.info("Using CM " + cm.toString());
							cm.process(sciCmd, 2000, 1, false, false);
						}
						oos.writeObject(sciCmd);
						// Forget the objects written, so a long session does not keep every command
						oos.reset();
					}
				} catch (ClassNotFoundException e) {
					// An unknown class is reported and the loop goes on reading the next object.
					SCIMessage.alarm("Class not found " + e.getMessage());
				}
			} catch (IOException e) {
				// Any stream error, including the client disconnecting, ends the session.
				SCIMessage.alarm("IOException " + e.getMessage());
				try {
					SCIMessage.alarm("Socket closed stopping session");
					sock.close();
				} catch (IOException err) {
					//Ignored
				}
				break;
			}
		}
	}
}
