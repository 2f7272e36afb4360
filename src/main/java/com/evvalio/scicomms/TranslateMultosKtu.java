/*
 * Carries a request to turn a pseudo KTU into a KTU through SecureCrypto.translateMultosKtu and
 * keeps the translated result. It uses a protected enciphering key, the tkck_pk and hashModulus
 * keys, a card key certificate and a verify algorithm. canExecuteOn and findExcuses test the same
 * three keys; execute stores any failure, and getKTU rethrows it. writeExternal and readExternal
 * send either the exception or all inputs and the result, in one fixed order.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.MultosVerifyAlgorithm;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TranslateMultosKtu extends SCICommand implements Externalizable
{

  private byte[]                  pseudoKTU;
  private ProtectedKey            pseudoKTUEncipheringKey;
  private AuthenticKey             tkck_pk;
  private byte[]                  cardKeyCertificate;
  private MultosVerifyAlgorithm   multosVerifyAlgorithm;
  /**
   * Typed as a key, so it takes part in the key checks along with pseudoKTUEncipheringKey and
   * tkck_pk.
   */
  private AuthenticKey             hashModulus;
  private byte[]                  translatedKTU;

  
  public TranslateMultosKtu()
  {
  
  }
  
  public TranslateMultosKtu(byte[]                pseudoKTU,
                             ProtectedKey         pseudoKTUEncipheringKey,
                              AuthenticKey          tkck_pk,
                             byte[]                cardKeyCertificate,
                             MultosVerifyAlgorithm multosVerifyAlgorithm,
                              AuthenticKey          hashModulus)
  {
    this.pseudoKTU                = pseudoKTU;
    this.pseudoKTUEncipheringKey  = pseudoKTUEncipheringKey;
    this.tkck_pk                  = tkck_pk;
    this.cardKeyCertificate       = cardKeyCertificate;
    this.multosVerifyAlgorithm    = multosVerifyAlgorithm;
    this.hashModulus              = hashModulus;
  }

  /**
   * cardKeyCertificate and multosVerifyAlgorithm are not keys and are not checked here; only the
   * three key fields decide, and only after the key-caching test passes.
   */
  public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException
  {
    return (!secureCrypto.isForKeyCaching()) &&
             secureCrypto.isCanUseKeys(new Key[] {pseudoKTUEncipheringKey,
                                                   tkck_pk,
                                                   hashModulus});
  }

  /**
   * Mirrors canExecuteOn with the keys in the same order, but records reasons in excuses instead
   * of returning a boolean.
   */
  public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException
  {
    if (sc.isForKeyCaching())
    {
      excuses.addCmIsKeyCacherExcuse();
    }
    else
    {
      sc.isCanUseKeys(excuses, new Key[] {pseudoKTUEncipheringKey,
                                          tkck_pk,
                                          hashModulus});
    }
  }

  protected void executeCommand(SecureCrypto sc) throws Throwable
  {
    translatedKTU = sc.translateMultosKtu(pseudoKTU,
                                          pseudoKTUEncipheringKey,
                                          tkck_pk,
                                          cardKeyCertificate,
                                          multosVerifyAlgorithm,
                                          hashModulus);
  }

  /**
   * Throws any stored failure; otherwise returns null until executeCommand has run.
   */
  public byte[] getKTU() throws SecureCryptoException
  {
    checkException();
    return translatedKTU;
  }

  protected String getCommandName()
  {
    return "TranslateMultosKtu";
  }

  public void writeExternal(ObjectOutput out) throws java.io.IOException
  {
    if (hasException())
    {
      out.writeBoolean(true);
      out.writeObject(getException());
    }
    else
    {
      out.writeBoolean(false);
      writeOptionalByteArray(out, pseudoKTU);
      out.writeObject(pseudoKTUEncipheringKey);
      out.writeObject(tkck_pk);
      writeOptionalByteArray(out, cardKeyCertificate);
      // The verify algorithm is sent as its toString text and rebuilt with
      // MultosVerifyAlgorithm.getMultosVerifyAlgorithm, so that method must accept the same text.
      out.writeUTF(multosVerifyAlgorithm.toString());
      out.writeObject(hashModulus);
      // The result is written too, so a command sent back after execution carries the translated
      // KTU, while one sent before it writes -1 for the missing array.
      writeOptionalByteArray(out, translatedKTU);
    }
  }

  public void readExternal(ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    if (in.readBoolean())
    {
      setException((Throwable) in.readObject());
    }
    else
    {
      pseudoKTU               = readOptionalByteArray(in);
      pseudoKTUEncipheringKey = (ProtectedKey) in.readObject();
      tkck_pk                 = (AuthenticKey) in.readObject();
      cardKeyCertificate      = readOptionalByteArray(in);
      multosVerifyAlgorithm   = MultosVerifyAlgorithm.getMultosVerifyAlgorithm(in.readUTF());
      hashModulus             = (AuthenticKey) in.readObject();
      translatedKTU           = readOptionalByteArray(in);
    }
  }



  

}
