/*
 * Serves one client socket on its own thread. Each request is a Java-serialized SCICommand framed
 * by a two-byte length; it is run as a Job through the CryptoModulePool, and the command object
 * itself (or an SCIExceptionResponse) is written back in the same framing. readRequest and
 * writeResponse share the b_data field, so each call overwrites the other's bytes. run loops until
 * a read IOException, a ClassCastException, an OutOfMemoryError or a failed write sets
 * killConnection, then closes the input stream, output stream and socket in that order.
 */
package com.evvalio.scijmscma;

import com.evvalio.common.message.SCIMessage;
import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.scicomms.SCICommand;
import com.evvalio.scicomms.SCIExceptionResponse;
import com.evvalio.sciconcentratorserver.jobresourcebinder.Job;
import com.evvalio.sciconcentratorserver.jobresourcebinder.JobResourceBinderException;
import com.evvalio.sciconcentratorserver.jobresourcebinder.JobResponse;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;

import org.apache.log4j.Logger;

class ClientConnectionThread extends Thread {

    private static final Logger log = Logger.getLogger(ClientConnectionThread.class);
    private static final String SCI_VERSION = Version.getVersion();

    private final CryptoModulePool cryptoModulePool;
    private final Socket socket;
    private final DataInputStream is;
    private final DataOutputStream os;

    /**
     * Payload of the most recent frame read or written, without its two-byte length prefix.
     */
    private byte[] b_data;
    /**
     * Responses written since the last forced System.gc.
     */
    private int count;

    public ClientConnectionThread(Socket socket, CryptoModulePool cryptoModulePool) throws Exception {

        count = 0;
        String threadName = getName();
        // A default name such as "Thread-7" loses its "Thread" prefix, giving "Client-7-" followed
        // by the remote address.
        if (threadName.indexOf("Thread") == 0) {
            threadName = threadName.substring(6);
        }
        setName("Client" + threadName + "-" + socket.getRemoteSocketAddress().toString());

        this.cryptoModulePool = cryptoModulePool;
        this.socket = socket;

        is = new DataInputStream(socket.getInputStream());
        os = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * Builds the whole frame in one array and writes it with a single write plus flush, so the
     * length and payload go out together.
     */
    private void writeResponse(SCICommand payLoad) throws Exception {

        b_data = getBytesFromObject(payLoad);

        if (log.isTraceEnabled()) {
            log.trace("Sending object as bytes: " + ByteArrayUtilities.stringify_nospaces(b_data));
        }

        // Two extra bytes for the length prefix, e.g. a 300-byte payload gives a 302-byte frame.
        byte[] t_data = new byte[b_data.length + 2];

        System.arraycopy(b_data, 0, t_data, 2, b_data.length);
        // The length is left-padded with zero bytes to exactly two bytes; getLenAsInt on the
        // reading side reverses this.
        System.arraycopy(getLenAsBytes(b_data.length), 0, t_data, 0, 2);

        os.write(t_data);
        os.flush();
    }

    private SCICommand readRequest() throws Exception {
        byte[] b_len = new byte[2];
        // readFully blocks until both bytes arrive; end of stream raises EOFException, an
        // IOException, which run treats as the end of the connection.
        is.readFully(b_len);
        int i_len = getLenAsInt(b_len);

        b_data = new byte[i_len];
        is.readFully(b_data);

        return getObjectFromBytes(b_data);
    }

    private int getLenAsInt(byte[] b) {
        return (int) ByteArrayUtilities.evaluate(b);
    }

    private byte[] getLenAsBytes(int i) {
        byte[] ret = ByteArrayUtilities.renderToBytes(i);
        ret = ByteArrayUtilities.padLeft(ret, 2, (byte) 0);
        return ret;
    }

    /**
     * A new ObjectInputStream per frame pairs with getBytesFromObject, which writes a new stream
     * header for every payload.
     */
    private static SCICommand getObjectFromBytes(byte[] data) throws Exception {

        if (log.isTraceEnabled()) {
            log.trace("Received object as bytes: " + ByteArrayUtilities.stringify_nospaces(data));
        }

        Object cmdObj;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // The filter is set before readObject, so classes outside SCICommand.CLIENT_CLASSES
            // are rejected before they are built; a rejection surfaces as InvalidClassException.
            ois.setObjectInputFilter(SCICommand.CLIENT_CLASSES);
            cmdObj = ois.readObject();
        } catch (InvalidClassException x) {
            String errMsg = "Could not convert the received bytes into a class.  Check your Affina and SCI "
                    + "versions are compatible!  SCI Version is: " + SCI_VERSION;
            log.error(errMsg, x);
            throw new SecureCryptoException(errMsg, x);
        } catch (Throwable x) {
            String errMsg = "An error occurred attempting to decode an object"
                    + " received as bytes: " + ByteArrayUtilities.stringify_nospaces(data) + " ... SCI Version is: " + SCI_VERSION;
            log.error(errMsg, x);
            throw new SecureCryptoException(errMsg);
        }

        if (log.isDebugEnabled()) {
            log.debug("Received object: " + cmdObj);
        }

        // Anything that deserializes to a non-SCICommand is refused here, before any Job is
        // created.
        if (!(cmdObj instanceof SCICommand)) {
            throw new SecureCryptoException("Received object is not a SCICommand object.  Class=" + cmdObj.getClass());
        }

        return (SCICommand) cmdObj;
    }

    private static byte[] getBytesFromObject(Serializable ser) throws Exception {
        if (log.isTraceEnabled()) {
            log.trace("Will attempt to writeObject of class: " + ser.getClass());
        }

        // A fresh ObjectOutputStream per call, so each payload starts with its own stream header
        // and carries no back-references to earlier objects.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(ser);
        return baos.toByteArray();
    }

    @Override
    public void run() {

        log.info("New connection started.");

        boolean killConnection = false;
        boolean retryMightWork;

        while (!killConnection) {

            // Read what the client wants
            SCICommand sciCommand = null;
            String errorMessageToSend = null;
            String extendedMessage = null;
            // Reset for every request so one request's retry hint never leaks into the next
            // response.
            retryMightWork = false;

            try {

                sciCommand = readRequest();

                // The request was a valid SCICommand... Now
                // send the command to a job...
                Job job = new Job(sciCommand);
                // The job holds the outcome afterwards, either as an exception or as a
                // JobResponse.
                cryptoModulePool.execute(job);

                if (job.isHasException()) {

                    Throwable x = job.getException();

                    errorMessageToSend = "Failed to process command, Reason=" + x + " ... command=" + sciCommand;
                    log.info(errorMessageToSend, x);

                    // Resource-binding failures are always marked retryable; crypto exceptions
                    // decide for themselves through retryMightWork.
                    if (x instanceof JobResourceBinderException) {
                        JobResourceBinderException ex = (JobResourceBinderException) x;
                        extendedMessage = ex.getExcusesStr();
                        if (extendedMessage != null) {
                            log.debug(extendedMessage);
                        }
                        retryMightWork = true;
                    } else if (x instanceof SecureCryptoException) {
                        SecureCryptoException ex = (SecureCryptoException) x;
                        extendedMessage = ex.getExtendedMessage();
                        if (extendedMessage != null) {
                            log.debug(extendedMessage);
                        }
                        retryMightWork = ex.retryMightWork();
                    }

                    // The command is serialized a second time only for debug logging, and a
                    // failure there is logged without affecting the response.
                    if (log.isDebugEnabled()) {
                        String serializedCommandHex;
                        try {
                            byte[] serializedCommand = getBytesFromObject(sciCommand);
                            serializedCommandHex = ByteArrayUtilities.stringify_nospaces(serializedCommand);
                        } catch (Exception e) {
                            log.warn("Failed to serialize command object in order to log it", e);
                            serializedCommandHex = "Could not serialize command object: " + e.getMessage();
                        }
                        log.debug("Serialized command object: " + serializedCommandHex);
                    }

                } else {
                    JobResponse response = job.getResponse();

                    JobResponse.Status status = response.getStatus();
                    // Only FAILED and TIMED_OUT count as errors, and only a timeout is flagged as
                    // worth retrying.
                    if ((status == JobResponse.Status.FAILED) || (status == JobResponse.Status.TIMED_OUT)) {
                        errorMessageToSend = "Failed to process command: " + status + ", Reason=" + response.getResponseObj() + " ... command=" + sciCommand;
                        log.info(errorMessageToSend);
                        retryMightWork = (status == JobResponse.Status.TIMED_OUT);
                    }
                }

            } catch (NoCryptoModuleAvailableException x) {

                // An alarm is raised as well as a log entry, but the connection stays open for
                // further requests.
                errorMessageToSend = "There were no available Crypto Modules that could process this command: " + sciCommand;
                log.warn(errorMessageToSend, x);
                SCIMessage.alarm(errorMessageToSend + " : " + x.getMessage());
                retryMightWork = true;

            } catch (IOException x) {

                // If something goes wrong that we can't send a response
                // back to the client about, we'll kill the connection...
                killConnection = true;
                // No error message is set here, so the check below skips the write and the loop
                // ends without replying.
                retryMightWork = true;

            } catch (ClassCastException x) {

                // The message is set, so the client still gets a reply before the connection
                // closes.
                errorMessageToSend = "Can not understand client language";
                log.warn(errorMessageToSend, x);
                killConnection = true;

            } catch (OutOfMemoryError x) {

                // A response is still attempted, then the loop ends because killConnection is set.
                errorMessageToSend = "OutOfMemoryError... Will perform garbage collection...";
                log.warn(errorMessageToSend, x);
                System.gc();
                killConnection = true;
                retryMightWork = true;

            } catch (Exception x) {
                log.warn("Exception", x);
                // Failures from readRequest, such as a rejected class, land here with sciCommand
                // still null and the connection kept open.
                errorMessageToSend = "Internal SCI exception occurred: " + x.getMessage();

            }

            if (errorMessageToSend != null) {
                if (sciCommand == null) {
                    // With no decoded command there is nothing to annotate, so a standalone
                    // exception response is sent instead.
                    sciCommand = new SCIExceptionResponse(errorMessageToSend);
                } else {

                    // If it's SCICommand but it doesn't know
                    // about the exception tell it now
                    if (!sciCommand.hasException()) {
                        // An exception already set on the command by the job is kept in place of
                        // this message.
                        sciCommand.setException(errorMessageToSend, extendedMessage, retryMightWork);
                    } // end if(!sciCommand.hasException())
                } // end if(sciCommand == null) ... else
            } // end if(errorMessageToSend != null)

            // A reply is written while the connection continues, and also on a killing error that
            // has a message to report; only the read-IOException case closes silently.
            if (!killConnection || (errorMessageToSend != null)) {
                try {
                    writeResponse(sciCommand);
                } catch (Exception x) {
                    log.warn("Error writing response to client", x);
                    // A failed write ends the loop, since the client can no longer be reached.
                    killConnection = true;
                }

                log.debug("Doing garbage collection");
                // Post-increment means gc runs when count was 500, i.e. on every 501st response,
                // then counting restarts at 0.
                if (count++ >= 500) {
                    count = 0;
                    System.gc();
                }
            }

        } // end while(!killConnection)

        log.info("Closing client connection...");

        try {
            // Each close has its own try, so a failure on one stream still lets the others and the
            // socket be closed.
            is.close();
        } catch (IOException x) {
            log.error("Error occurred closing input stream", x);
        }

        try {
            os.close();
        } catch (IOException x) {
            log.error("Error occurred closing output stream", x);
        }

        try {
            socket.close();
        } catch (IOException x) {
            log.error("Error occurred closing socket", x);
        }

    }

}
