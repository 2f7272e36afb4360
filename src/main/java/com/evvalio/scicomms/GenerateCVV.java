/*
 * Carries a CVV generation request to a SecureCrypto module. The CVV type, key and card data are
 * fixed at construction. canExecuteOn and findExcuses require a module that is not a key cacher
 * and can use the CVV key. executeCommand stores the CVV string that module returns, and getCVV
 * hands it back after the run.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.CvvType;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.Serializable;

public class GenerateCVV extends SCICommand implements Serializable {
	
	// Input
	private CvvType cvvType;
	private ProtectedKey cvvKey;
	private String pan;
	private String expiryDateMMYY;
	private String serviceCode;

	// Output
	private String cvv;

	/**
	 * Default Constructor
	 */
	public GenerateCVV() {
		super();
	}

	public GenerateCVV(CvvType cvvType, ProtectedKey cvvKey, String pan, String expiryDateMMYY, String serviceCode) {
		this.cvvType = cvvType;
		this.cvvKey = cvvKey;
		this.pan = pan;
		this.expiryDateMMYY = expiryDateMMYY;
		this.serviceCode = serviceCode;
	}

	@Override
	public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException {
		// The short-circuit && skips the key check entirely for key-caching modules.
		return !secureCrypto.isForKeyCaching() &&  // Only secure crypto can generate a CVV
		        secureCrypto.isCanUseKeys(new Key[]{cvvKey});
	}

	@Override
	public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException {
		// Gives the reason behind each false outcome of canExecuteOn: either the key-cacher excuse
		// alone, or whatever isCanUseKeys records for cvvKey.
		if (sc.isForKeyCaching())
			excuses.addCmIsKeyCacherExcuse();
		else
			sc.isCanUseKeys(excuses, new Key[]{cvvKey});
	}

	@Override
	protected void executeCommand(SecureCrypto sc) throws Throwable {
		cvv = sc.generateCVV(cvvType, cvvKey, pan, expiryDateMMYY, serviceCode);
	}

	/**
	 * Get the generated CVV
	 * 
	 * @return The cvv
	 * @throws SecureCryptoException
	 *             failed to execute the command
	 */
	public String getCVV() throws SecureCryptoException {
		// checkException comes first, so a failed execution surfaces as a SecureCryptoException
		// instead of an unset cvv.
		checkException();
		return cvv;
	}

	@Override
	protected String getCommandName() {
		return "GenerateCVV";
	}
}
