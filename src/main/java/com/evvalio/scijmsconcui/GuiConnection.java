package com.evvalio.scijmsconcui;

import com.evvalio.sciconcentratorserver.ConnectableResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Line-based client for the SCI GUI port: each request is one line, and each reply is one line.
 */
public class GuiConnection extends ConnectableResource {
    private static final Logger log = Logger.getLogger(GuiConnection.class);

    private final String host;
    private final int port;
    private final SCIJMSConcUI gui;

    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;

    private boolean hasBeenConnected;
    private boolean connectFailedOnLastAttempt;

    public GuiConnection(String host, int port, SCIJMSConcUI gui) {
        super("SCIGuiConnection", 5000L);
        this.host = host;
        this.port = port;
        this.gui = gui;
        hasBeenConnected = false;
        connectFailedOnLastAttempt = false;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isHasBeenConnected() {
        return hasBeenConnected;
    }

    @Override
    protected Object process(Object sendData, int attemptNum) {
        String ret = null;
        try {
            out.println(sendData);
            out.flush();

            // Null comes back both when the far end closes the stream, because readLine returns
            // null, and on an I/O failure; either way the connection is lost and is reconnected.
            ret = in.readLine();
            if (ret == null) {
                reconnect();
            }
        } catch (IOException x) {
            //in this case we will return null
            log.warn("Failed to send and receive", x);

            //and try and reconnect
            reconnect();
        }
        return ret;
    }

    @Override
    protected boolean connectResource() {
        boolean succeeded = false;

        // Stays null when the connect fails. displayInit below is called with it either way.
        InitMessage initMsg = null;
        try {
            //try and connect
            socket = new Socket(host, port);
            // Reads wait at most 4000 ms. SocketTimeoutException is an IOException, so a slow
            // reply counts as a failure both in the Init exchange and in process().
            socket.setSoTimeout(4000);

            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);

            // The Init handshake runs inside the try, so a missing or malformed reply counts as a
            // failed connect.
            initMsg = new InitMessage(in, out);

            //if we get this far then we got connected
            succeeded = true;
            // Never cleared, not even by disconnectResource.
            hasBeenConnected = true;
            connectFailedOnLastAttempt = false;

            log.info("Connected successfully to SCI GUI on host " + host + ", port " + port);
        }
        catch (IOException x) {
            // Only the first of a run of consecutive failures is logged, so retries do not repeat
            // the warning.
            if (!connectFailedOnLastAttempt) {
                log.warn("Failed to connect successfully to SCI GUI on host " + host + ", port " + port, x);
            }

            //and in this case we need to ensure that everything is reset to null
            try {
                //close everything to ensure correct actions at the socket level
                if (socket != null) {
                    socket.close();
                }

                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException x2) {
                log.warn("Failed to close down failed connection");
            }

            //and now set everything to null
            socket = null;
            in = null;
            out = null;
            connectFailedOnLastAttempt = true;
        }

        //and display the init, on the event dispatch thread that paints the tables
        InitMessage shownInitMsg = initMsg;
        SwingUtilities.invokeLater(() -> gui.displayInit(shownInitMsg));

        //and return
        return succeeded;
    }

    @Override
    protected void disconnectResource() {
        //make sure everything is closed and set to null
        try {
            // Each stream is null-checked and then nulled, so calling this after a failed connect
            // or a second time closes nothing again.
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }

            if (socket != null) {
                socket.close();
            }
        } catch (IOException x) {
            log.warn("Failed to close GUI connections to SCI");
        }

        in = null;
        out = null;
        socket = null;
    }
}
