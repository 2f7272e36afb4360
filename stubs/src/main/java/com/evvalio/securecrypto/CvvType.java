/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the card verification values. */
package com.evvalio.securecrypto;

public enum CvvType {
	CVV, CVV2, ICVV
}
