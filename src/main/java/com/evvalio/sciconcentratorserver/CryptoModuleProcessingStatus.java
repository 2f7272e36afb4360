package com.evvalio.sciconcentratorserver;

/**
 * This object is used to contain the processing status code of the CryptoModule
 * when a command was processed.
 *
 */
public class CryptoModuleProcessingStatus {

    /** The processing status of the CryptoModule */
    private CryptoModuleStatus status;
    
    /**
     * Constructs a default CryptoModuleProcessingStatus object.
     */
    public CryptoModuleProcessingStatus() {
        // Stays null until setStatus is called, so readers must allow for no status having been
        // recorded yet.
        status = null;
    }
    
    /**
     * Returns the processing status of the CryptoModule.
     * 
     * @return  The CryptoModuleStatus indicating the processing status.
     */
    public CryptoModuleStatus getStatus() {
        return status;
    }
    
    /**
     * Sets the CryptoModuleStatus for the result of the last processing.
     * 
     * @param   status  The CryptoModuleStatus that is to be set.
     */
    public void setStatus(CryptoModuleStatus status) {
        this.status = status;
    }
}
