/*
 * Checked exception that carries only a message and no other state.
 */
package com.evvalio.scijmscma;

class NoCryptoModuleAvailableException extends Exception {
    NoCryptoModuleAvailableException(String message) {
        super(message);
    }
}
