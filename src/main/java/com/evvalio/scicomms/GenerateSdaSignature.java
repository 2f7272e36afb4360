/*
 * Builds an SDA signature request in one of two modes, chosen by the constructor used. The
 * fixed-DAC mode takes a ready data authentication code. The derived-DAC mode takes the PAN, PAN
 * sequence number and mkDAC key from which the module derives it. A module qualifies if it is not
 * a key cacher and can use the signing key and mkDAC. executeCommand calls the
 * generateSdaSignature overload for the chosen mode, and getSignature returns the result after
 * checkException.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.HashAlgorithm;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import org.apache.log4j.Logger;

public class GenerateSdaSignature extends SCICommand
{
   /**
    * Gives Java serialization a fixed version id for this class's serialized form.
    */
   private static final long serialVersionUID = -3746610502402647861L;

   private static final Logger logger = Logger.getLogger(GenerateSdaSignature.class);

   /**
    * Set only by the constructors; it picks the executeCommand branch and is never changed
    * afterwards.
    */
   private final boolean isFixedDac;

   /**
    * Non-null only in fixed-DAC mode, where it is used as given.
    */
   private final byte[] dataAuthenticationCode;
   private final byte[] staticAuthenticationData;
   private final ProtectedKey signingKey;
   private final HashAlgorithm hashAlgorithm;

   /**
    * The PAN fields and mkDAC are set only in derived-DAC mode, and are null in fixed-DAC mode.
    */
   private final String pan;
   private final byte[] panSequenceNumber;
   private final ProtectedKey mkDAC;

   /**
    * The only mutable field; it holds the result of the last run.
    */
   private byte[] signature;

   public GenerateSdaSignature(final byte[] staticAuthenticationData, final ProtectedKey signingKey, final HashAlgorithm hashAlgorithm, final String pan, final byte[] panSequenceNumber, final ProtectedKey mkDAC)
   {
      logger.trace("Construct GenerateSdaSignature command with derived DAC");

      // The derived-DAC mode is marked by a null DAC together with isFixedDac false.
      this.isFixedDac = false;
      this.dataAuthenticationCode = null;
      this.staticAuthenticationData = staticAuthenticationData;
      this.signingKey = signingKey;
      this.hashAlgorithm = hashAlgorithm;
      this.pan = pan;
      this.panSequenceNumber = panSequenceNumber;
      this.mkDAC = mkDAC;
   }

   public GenerateSdaSignature(final byte[] dataAuthenticationCode, final byte[] staticAuthenticationData, final ProtectedKey signingKey, final HashAlgorithm hashAlgorithm)
   {
      logger.trace("Construct GenerateSdaSignature command with fixed DAC");

      this.isFixedDac = true;
      this.dataAuthenticationCode = dataAuthenticationCode;
      this.staticAuthenticationData = staticAuthenticationData;
      this.signingKey = signingKey;
      this.hashAlgorithm = hashAlgorithm;

      this.pan = null;
      this.panSequenceNumber = null;
      this.mkDAC = null;
   }

   @Override
   public boolean canExecuteOn(final SecureCrypto secureCrypto) throws SecureCryptoException
   {
      // signingKey, and in the derived-DAC mode mkDAC, must be usable on the module; mkDAC is null
      // in the fixed-DAC mode.
      return (!secureCrypto.isForKeyCaching()) && secureCrypto.isCanUseKeys(new Key[]{this.signingKey, this.mkDAC});
   }

   @Override
   public void findExcuses(final SecureCrypto secureCrypto, final NonProcessingExcuses excuses) throws SecureCryptoException
   {
      if (secureCrypto.isForKeyCaching())
      {
         excuses.addCmIsKeyCacherExcuse();
      }
      else
      {
         // The key-cacher case gets the single excuse. Otherwise the usability check for both keys
         // is given the excuses object, and its result is not used here.
         secureCrypto.isCanUseKeys(excuses, new Key[]{this.signingKey, this.mkDAC});
      }
   }

   @Override
   protected void executeCommand(final SecureCrypto sc) throws Throwable
   {
      if (this.isFixedDac)
      {
         logger.trace("Execute sc.generateSdaSignature with fixed DAC");
         // The fixed-DAC overload takes the DAC and data first and the signing key last.
         this.signature = sc.generateSdaSignature(this.dataAuthenticationCode, this.staticAuthenticationData, this.hashAlgorithm,
               this.signingKey);
      }
      else
      {
         logger.trace("Execute sc.generateSdaSignature with derived DAC");
         // The derived-DAC overload takes mkDAC, pan and panSequenceNumber first, then the same
         // data, hash algorithm and signing key as the fixed-DAC overload.
         this.signature = sc.generateSdaSignature(this.mkDAC, this.pan, this.panSequenceNumber, this.staticAuthenticationData,
               this.hashAlgorithm, this.signingKey);
      }
   }

   public byte[] getSignature() throws SecureCryptoException
   {
      checkException();
      return this.signature;
   }

   @Override
   protected String getCommandName()
   {
      return "GenerateSdaSignature";
   }
}
