/*
 * Wraps a SecureCrypto calculateKeyCheckValue call on a single ProtectedKey. canExecuteOn and
 * findExcuses both reject a key-caching module, and otherwise test whether the key can be used.
 * executeCommand stores the check value, and getCV returns it once checkException completes
 * normally.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

/**
 * Class CalculateKeyCheckValue The wrapper for the calculateKeyCheckValue call
 * on SecureCrypto.
 */
public class CalculateKeyCheckValue extends SCICommand {
  /**
   * A fixed serialVersionUID keeps Java serialization from deriving one from the class shape, so
   * both ends agree as long as the fields match.
   */
  private static final long serialVersionUID = -8733506707404384915L;
  private final ProtectedKey pKey;
  private byte[] keyCV;

  public CalculateKeyCheckValue(ProtectedKey pKey) {
    this.pKey = pKey;
  }

  @Override
  public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException {
    return !secureCrypto.isForKeyCaching() && secureCrypto.isCanUseKeys(new Key[] {pKey});
  }

  @Override
  public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException {
    if (sc.isForKeyCaching()) {
      excuses.addCmIsKeyCacherExcuse();
    } else {
      sc.isCanUseKeys(excuses, new Key[] {pKey});
    }
  }

  public byte[] getCV() throws SecureCryptoException {
    checkException();
    // This is null if executeCommand has not run.
    return keyCV;
  }

  @Override
  protected void executeCommand(SecureCrypto sc) throws Throwable {
    keyCV = sc.calculateKeyCheckValue(pKey);
  }

  @Override
  protected String getCommandName() {
    return "CalculateKeyCheckValue";
  }
}
