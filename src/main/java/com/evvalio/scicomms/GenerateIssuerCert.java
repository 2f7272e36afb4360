package com.evvalio.scicomms;

import com.evvalio.securecrypto.CardScheme;
import com.evvalio.securecrypto.HashAlgorithm;
import com.evvalio.securecrypto.IssuerCertRequest;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.PrimeStrength;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SignatureAlgorithm;

/**
 * Generates a Issuer Cert request and returns the new Issuer Key pair.
 * 
 */
public class GenerateIssuerCert extends SCICommand
{
    private static final long serialVersionUID = -3976377573455592673L;

    // Input
    private final byte[] serviceIdentifier;
    private final CardScheme cardScheme;
    private final int modulusLength;
    private final byte[] certificateExpirationDate;
    private final SignatureAlgorithm signatureAlgorithm;
    private final String bin;
    private final HashAlgorithm hashAlgorithm;
    private final byte[] trackingNumber;
    private final byte[] publicExponent;
    private final PrimeStrength primeStrength;

    // Output
    private IssuerCertRequest returnData;

    /**
     * Generates a Issuer cert Request and returns the new Issuer Key Pair.
     * 
     * @param serviceIdentifier
     *            The Service Identifier, to be signed as part of the Issuer cert
     * @param cardScheme
     *            The Card Scheme.
     * @param modulusLength
     *            The modulus length.
     * @param certificateExpirationDate
     *            The expiry date for the certificates.
     * @param signatureAlgorithm
     *            The signature algorithm configuration to use for the Card Issuer Certificate.
     * @param bin
     *            The BIN, as required by the Card Issuer Certificate.
     * @param hashAlgorithm
     *            The Issuer hash algorithm
     * @param trackingNumber
     *            The tracking Number, to be signed as part of the EMV cert
     * @param publicExponent
     *            The public exponent
     * @param primeStrength
     *            The strength of the prime security of the RSA key to generate
     */
    public GenerateIssuerCert(byte[] serviceIdentifier, CardScheme cardScheme, int modulusLength, byte[] certificateExpirationDate,
            SignatureAlgorithm signatureAlgorithm, String bin, HashAlgorithm hashAlgorithm, byte[] trackingNumber,
            byte[] publicExponent, PrimeStrength primeStrength)
    {
        this.serviceIdentifier = serviceIdentifier;
        this.cardScheme = cardScheme;
        this.modulusLength = modulusLength;
        this.certificateExpirationDate = certificateExpirationDate;
        this.signatureAlgorithm = signatureAlgorithm;
        this.bin = bin;
        this.hashAlgorithm = hashAlgorithm;
        this.trackingNumber = trackingNumber;
        this.publicExponent = publicExponent;
        this.primeStrength = primeStrength;
    }

    @Override
    protected void executeCommand(SecureCrypto sc) throws Throwable
    {
        // The module generates the issuer RSA pair from modulusLength, publicExponent and
        // primeStrength and builds the request around it. No caller key is involved.
        returnData = sc.generateIssuerCertRequest(modulusLength, publicExponent, cardScheme, hashAlgorithm, signatureAlgorithm, bin,
                certificateExpirationDate, serviceIdentifier, trackingNumber, primeStrength);
    }

    /**
     * Returns the Public key request
     * 
     * @return the issuer data
     * @throws SecureCryptoException
     *             failed to execute the command
     */

    public IssuerCertRequest getIssuerData() throws SecureCryptoException
    {
        checkException();
        return returnData;
    }

    @Override
    public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException
    {
        // With no input keys to check, the module must instead be a non-cacher whose MK identifier
        // and SM type are the defaults for key generation. && stops at the first failing test.
        return !secureCrypto.isForKeyCaching() && // Only secure crypto can generate keys
                secureCrypto.isMkIdentifierOkForDefaultGenKeys() && secureCrypto.hasDefaultKeyGenSmType();
    }

    @Override
    public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException
    {
        // There is no else here, so a key cacher also gets the SM type and MKID excuses when those
        // fail. One module can report up to three reasons.
        if(sc.isForKeyCaching())
            excuses.addCmIsKeyCacherExcuse();
        if(!sc.hasDefaultKeyGenSmType())
        {
            excuses.addExcuse("Command involves generating a key, and this HSM does not have the default SMType for generating keys");
        }
        if(!sc.isMkIdentifierOkForDefaultGenKeys())
        {
            excuses.addExcuse("Command involves generating a key, and this HSM does not have the default MKID for generating keys");
        }
    }

    @Override
    protected String getCommandName()
    {
        return "GenerateIssuerCert";
    }
}
