/*
 * Carries a request to move a PIN block from one protected key and block format to another, using
 * an account number, through SecureCrypto.translatePin, and keeps the new block. Unlike the
 * Externalizable commands, it uses default Java serialization, which writes every instance field,
 * including the result and the exception inherited from SCICommand.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.PINBlockFormat;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

public class TranslatePIN extends SCICommand implements java.io.Serializable
{
  private final ProtectedKey   sourceKey;
  private final ProtectedKey   destKey;
  private final PINBlockFormat sourcePinBlockFormat;
  private final PINBlockFormat destPinBlockFormat;

  private final byte[]         sourcePinBlock;
  private final String         accountNumber;
  private       byte[]         destPinBlock;

  /**
   * Default deserialization does not call this constructor, so the null it gives destPinBlock
   * applies only to new commands; a received command keeps whatever value was sent.
   */
  public TranslatePIN(ProtectedKey   sourceKey, 
                       ProtectedKey   destKey, 
                       PINBlockFormat sourcePinBlockFormat,
                       PINBlockFormat destPinBlockFormat,
                       byte[]         sourcePinBlock,
                       String         accountNumber)
  {
    this.sourceKey             = sourceKey;
    this.destKey               = destKey;
    this.sourcePinBlockFormat  = sourcePinBlockFormat;
    this.destPinBlockFormat    = destPinBlockFormat;
    this.sourcePinBlock        = sourcePinBlock;
    this.accountNumber         = accountNumber;
    this.destPinBlock          = null;
  }

  
  public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException
  {
    return (!secureCrypto.isForKeyCaching()) && 
              secureCrypto.isCanUseKeys(new Key[]{sourceKey, destKey});
  }
  
  public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException
  {
    if (sc.isForKeyCaching())
    {
      excuses.addCmIsKeyCacherExcuse();
    }
    else
    {
      sc.isCanUseKeys(excuses, new Key[]{sourceKey, destKey});
    }
  }

  protected void executeCommand(SecureCrypto sc) throws Throwable
  {
    // The argument order here differs from the constructor's: the PIN block comes before its
    // format, and the account number comes before the destination format.
    destPinBlock = sc.translatePin(sourceKey, 
                                   destKey, 
                                   sourcePinBlock,
                                   sourcePinBlockFormat,
                                   accountNumber,
                                   destPinBlockFormat);
  }
  
  /**
   * Throws any stored failure; otherwise returns null until executeCommand has run.
   */
  public byte[] getTranslatedPIN() throws SecureCryptoException
  {
    checkException();
    return destPinBlock;
  }
  
  protected String getCommandName()
  {
    return "TranslatePIN";
  }
}
