/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the functions a capability can be asked for. */
package com.evvalio.securecrypto;

public enum Function {
	GENERATE_KEY, GENERATE_KEY_PAIR, CVV, PVV, TRANSLATE_PIN, EMV_DDA, MULTOS_KTU
}
