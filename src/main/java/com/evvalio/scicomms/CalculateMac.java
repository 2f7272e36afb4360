/*
 * Wraps a SecureCrypto mac call over an image, with a key and settings taken from MacParams.
 * canExecuteOn and findExcuses both look up the MAC key from macParams, reject a key-caching
 * module and otherwise test that key. Unlike the Externalizable commands, this class writes no
 * custom stream layout, so its fields travel by standard Java serialization.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.MacParams;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.Serializable;

/**
 * Class CalculateMac
 * The wrapper for the mac call on SecureCrypto.
 */
public class CalculateMac extends SCICommand implements Serializable 
  {
    private byte[]    image;
    private MacParams macParams;
    private byte[]    mac;

    public CalculateMac() 
      {
      }

    public CalculateMac(byte[] image, MacParams macParams) 
      {
        this.image = image;
        this.macParams = macParams;
      }

    @Override
    public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException 
      {
        // This needs macParams to be set, so an object made by the no-argument constructor alone
        // cannot be checked.
        Key macKey = macParams.getMacKey();
        return !secureCrypto.isForKeyCaching()
            && secureCrypto.isCanUseKeys(new Key[] { macKey });
      }

    @Override
    public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException 
      {
        Key macKey = macParams.getMacKey();
        if (sc.isForKeyCaching()) 
          {
            excuses.addCmIsKeyCacherExcuse();
          } 
        else 
          {
            sc.isCanUseKeys(excuses, new Key[] { macKey });
          }
      }

    @Override
    protected void executeCommand(SecureCrypto sc) throws Throwable 
      {
        mac = sc.mac(image, macParams);
      }

    public byte[] getMac() throws SecureCryptoException {
        // Rethrow any exception raised while executing the command.
        checkException();
        return mac;
    }

    @Override
    protected String getCommandName() {
        // The name reported is "Mac", not the class name.
        return "Mac";
    }


  }
