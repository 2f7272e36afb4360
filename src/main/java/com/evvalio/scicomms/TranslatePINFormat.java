/*
 * Carries a request to rewrite a PIN block from one block format to another under the single key
 * zpk through SecureCrypto.translatePINFormat, with an account number and an output encoding mode,
 * and keeps the result in pin. It relies on default Java serialization, so its final inputs, the
 * result and the inherited exception all travel with it.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.OutputEncMode;
import com.evvalio.securecrypto.PINBlockFormat;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

public class TranslatePINFormat extends SCICommand implements java.io.Serializable
{
  private final ProtectedKey    zpk;
  private final byte[]          inputPinBlock;
  private final PINBlockFormat  inputPinBlockFormat;
  private final String          accountNumber;
  private final PINBlockFormat  outputPinBlockFormat;
  private final OutputEncMode   outputEncMode;

  /**
   * The only field not fixed at construction; executeCommand fills it, and getTranslatedPIN
   * returns it after checkException.
   */
  private byte[] pin;

  public TranslatePINFormat(ProtectedKey  zpk, 
                       byte[]         inputPinBlock,
                       PINBlockFormat inputPinBlockFormat,
                       String         accountNumber,
                       PINBlockFormat outputPinBlockFormat,
                       OutputEncMode outputEncMode)
  {
    this.zpk                   = zpk;
    this.inputPinBlock         = inputPinBlock;
    this.inputPinBlockFormat   = inputPinBlockFormat;
    this.accountNumber         = accountNumber;
    this.outputPinBlockFormat  = outputPinBlockFormat;
    this.outputEncMode         = outputEncMode;
  }
  
  /**
   * Only zpk is checked as a key, and only after the key-caching test passes.
   */
  public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException
  {
    return (!secureCrypto.isForKeyCaching()) && 
              secureCrypto.isCanUseKeys(new Key[]{zpk});
  }

  public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException
  {
    if (sc.isForKeyCaching())
    {
      excuses.addCmIsKeyCacherExcuse();
    }
    else
    {
      sc.isCanUseKeys(excuses, new Key[]{zpk});
    }
  }
  
  protected void executeCommand(SecureCrypto sc) throws Throwable
  {
    // A failed call leaves pin unchanged, which is null for a new command, because execute catches
    // the Throwable and stores it.
    this.pin =  sc.translatePINFormat( zpk, 
                          inputPinBlock,
                          inputPinBlockFormat,
                          accountNumber,
                          outputPinBlockFormat,
                          outputEncMode);
  }
  
  public byte[] getTranslatedPIN() throws SecureCryptoException
  {
    checkException();
    return pin;
  }
  
  protected String getCommandName()
  {
    return "TranslatePINFormat";
  }

}
