/*
 * Base for commands that are built by a requester, serialized, run against a SecureCrypto and read
 * back. execute wraps the subclass's executeCommand so that a failure is stored in the exception
 * field instead of thrown; the subclasses' result getters call checkException to raise it later.
 * The static helpers give subclasses a shared wire layout for optional strings and optional byte
 * arrays, and a way to collect the keys of a FragmentSetArray.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.FragmentSet;
import com.evvalio.securecrypto.FragmentSetArray;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class SCICommand implements Serializable {

    private final static Logger log = Logger.getLogger(SCICommand.class);

    /** The classes a command received from a client may be made of; any other class is refused. */
    public static final ObjectInputFilter CLIENT_CLASSES =
            ObjectInputFilter.Config.createFilter("com.evvalio.**;java.lang.*;java.util.*;!*");

    private Throwable exception = null;

    protected SCICommand() {
    }

    protected abstract void executeCommand(SecureCrypto sc) throws Throwable;

    protected abstract String getCommandName();

    /**
     * Catches every Throwable, logs it as a warning and keeps it; a successful run sets the
     * exception back to null, so running a command again clears an earlier failure.
     */
    public void execute(SecureCrypto secureCrypto) {
        try {
            this.executeCommand(secureCrypto);
            this.setException(null);
        } catch (Throwable x) {
            log.warn("Failed to execute SCI Command", x);
            this.setException(x);
        }
    }

    public boolean hasException() {
        return this.exception != null;
    }

    public final Throwable getException() {
        return this.exception;
    }

    public abstract boolean canExecuteOn(SecureCrypto sc) throws SecureCryptoException;

    public abstract void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException;

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public void setException(String reason, boolean retryMightWork) {
        this.exception = new SecureCryptoException(reason, null, retryMightWork);
    }

    public void setException(String reason, String extendedReason, boolean retryMightWork) {
        this.exception = new SecureCryptoException(reason, extendedReason, null, retryMightWork);
    }

    /**
     * A stored SecureCryptoException is rethrown unchanged, and anything else is wrapped with the
     * command name. For example, an IllegalStateException stored by SignMessage becomes "SCI
     * command exception: command = SignMessage" with that exception as its cause.
     */
    protected void checkException() throws SecureCryptoException {
        if (this.exception != null) {
            if (this.exception instanceof SecureCryptoException) {
                throw (SecureCryptoException) this.exception;
            } else {
                throw new SecureCryptoException("SCI command exception: command = " + this.getCommandName(), this.exception);
            }
        }
    }

    /**
     * Reads the layout writeOptionalUTF writes: a presence flag, then the UTF text only when the
     * flag is true.
     */
    protected static String readOptionalUTF(ObjectInput in) throws IOException {
        boolean present = in.readBoolean();
        return present ? in.readUTF() : null;
    }

    protected static void writeOptionalUTF(ObjectOutput out, String str) throws IOException {
        boolean present = str != null;
        out.writeBoolean(present);
        if (present) {
            out.writeUTF(str);
        }

    }

    /**
     * A null array is written as length -1 with nothing after it; otherwise the length is followed
     * by a ByteClass object, so a 16-byte array becomes 16 and then the object.
     */
    protected static void writeOptionalByteArray(ObjectOutput out, byte[] value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
        } else {
            ByteClass valueBC = new ByteClass(value, value.length);
            out.writeInt(value.length);
            out.writeObject(valueBC);
        }

    }

    protected static byte[] readOptionalByteArray(ObjectInput in) throws IOException, ClassNotFoundException {
        int length = in.readInt();
        byte[] retVal;
        if (length == -1) {
            retVal = null;
        } else {
            // Only -1 stands for null, and any other negative length ends the read with an
            // IOException; the array returned is the one inside the ByteClass object.
            if (length < 0) {
                throw new IOException("Failed to read optional byte array, length: " + length);
            }

            ByteClass bc = (ByteClass) in.readObject();
            retVal = bc.getByte();
        }

        return retVal;
    }

    @Override
    public String toString() {
        return this.getCommandName();
    }

    /**
     * Collects the key of each non-null FragmentSet in list order, and a null array or null list
     * gives an empty array. For example, sets [A, null, B] give the keys of A and B.
     */
    protected static Key[] getFragSetArrayKeys(FragmentSetArray fragSetArray) {
        List<Key> allKeys = new ArrayList<>();
        if (fragSetArray != null) {
            List<FragmentSet> fragmentSets = fragSetArray.getFragmentSets();
            if (fragmentSets != null) {
                for (FragmentSet fs : fragmentSets) {
                    if (fs != null) {
                        Key key = fs.getKey();
                        allKeys.add(key);
                    }
                }
            }
        }

        return allKeys.toArray(new Key[allKeys.size()]);
    }

}
