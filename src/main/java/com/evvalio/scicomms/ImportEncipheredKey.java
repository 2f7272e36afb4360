/*
 * Imports an enciphered key from a byte array using a given protected key. canExecuteOn and
 * findExcuses accept only non-caching modules that can use that key. executeCommand stores the
 * resulting ProtectedKey, which getImportedKey returns after checkException.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

public class ImportEncipheredKey extends SCICommand
{
   private byte[]         data ;
   private ProtectedKey   key  ;

   /**
    * Null until executeCommand has run.
    */
   private ProtectedKey importedKey ;

   public ImportEncipheredKey(byte[] data, ProtectedKey key)
   {
      this.data = data ;
      this.key  = key  ;
   }

   @Override
   public boolean canExecuteOn( SecureCrypto secureCrypto
                              ) throws SecureCryptoException
   {
      // Only the unwrapping key is checked; data is not examined when choosing a module.
      return ((!secureCrypto.isForKeyCaching())
              && secureCrypto.isCanUseKeys( new Key[] {key})
             ) ;
   }

   @Override
   public void findExcuses( SecureCrypto secureCrypto
                          , NonProcessingExcuses excuses
                          ) throws SecureCryptoException
   {
      // A caching module gets only the key-cacher excuse. Otherwise the key-usability check is
      // given the excuses object, and its result is not used here.
      if( secureCrypto.isForKeyCaching())
         excuses.addCmIsKeyCacherExcuse() ;
      else
         secureCrypto.isCanUseKeys( excuses, new Key[] {key}) ;
   }

   @Override
   protected void executeCommand(SecureCrypto sc) throws Throwable
   {
      // Each run replaces any key imported by an earlier run.
      importedKey = sc.importEncipheredKey( data, key) ;
   }

   public ProtectedKey getImportedKey() throws SecureCryptoException
   {
      checkException() ;

      return importedKey ;
   }

   @Override
   protected String getCommandName()
   {
      return "ImportEncipheredKey" ;
   }
}
