package com.evvalio.sciconcentratorserver;

/**
 * This class holds the status codes for crypto module processing.
 *
 */
public class CryptoModuleStatus {
    
    /** Indicates successful processing of a command */
    public static final CryptoModuleStatus OK = new CryptoModuleStatus("PROCESSED");
    /** Indicates successful processing of a command, but an error code was returned */
    public static final CryptoModuleStatus OK_WITH_ERROR_CODE = new CryptoModuleStatus("HSM Response message contained an error code");
    /** The command cannot be executed on this HSM */
    public static final CryptoModuleStatus COMMAND_NOT_SUPPORTED = new CryptoModuleStatus("Command is not supported on this HSM");
    /** An exception was thrown while processing, but this was not an I/O error */
    public static final CryptoModuleStatus EXCEPTION_DURING_PROCESSING = new CryptoModuleStatus("Exception during processing");
    /** The command object inserted into the process() call was either null or invalid */
    public static final CryptoModuleStatus INVALID_COMMAND_OBJECT = new CryptoModuleStatus("Command object was either null or invalid");
    /** An I/O error occurred when communicating with the HSM */
    public static final CryptoModuleStatus IO_ERROR = new CryptoModuleStatus("I/O Error with HSM");
    
    /** The status contained in this object */
    private final String description;
    
    /**
     * Constructs a new CryptoModuleStatus object with the given description.
     * @param   description  The status description.
     */
    private CryptoModuleStatus(String description) {
        // The constructor is private, so the six constants are the only instances. Callers such as
        // SharedCryptoModule compare them with ==, not equals.
        this.description = description;
    }
    
    /**
     * Returns the status description.
     * 
     * @return  The description.
     */
    public String getDescription() {
        // The same text is returned by toString and is meant for logs and alarms, not for
        // comparison.
        return description;
    }
    
    /**
     * Returns the status description.
     * 
     * @return  The status description.
     */
    public String toString() {
        return description;
    }
}
