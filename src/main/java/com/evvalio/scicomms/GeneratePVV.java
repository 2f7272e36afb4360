/*
 * Carries a PVV generation request for a PIN block. The zpk and pvk keys, the PIN block and its
 * format, the account number and pvki are fixed at construction. A module is accepted only if it
 * is not a key cacher and can use both keys. executeCommand passes all six values to generatePVV,
 * and getPVV returns the bytes after checkException. The class relies on default Serializable
 * field serialization, so the pvv result field is written along with the inputs.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.PINBlockFormat;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.Serializable;

public class GeneratePVV extends SCICommand  implements  Serializable
{
   // Serializable fields
   private ProtectedKey           zpk            ;
   private ProtectedKey           pvk            ;
   private byte[]                 pinBlock       ;
   private PINBlockFormat         pinBlockFormat ;
   private String                 accountNumber  ;
   private int                    pvki           ;


   /**
    * Null until executeCommand has run.
    */
   private byte[] pvv ;

   public GeneratePVV()
   {
   }


   public GeneratePVV( ProtectedKey          zpk
                     , ProtectedKey          pvk
                     , byte[]                pinBlock
                     , PINBlockFormat        pinBlockFormat
                     , String                accountNumber
                     , int                   pvki
                     )
   {
      this.zpk            = zpk            ;
      this.pvk            = pvk            ;
      this.pinBlock       = pinBlock       ;
      this.pinBlockFormat = pinBlockFormat ;
      this.accountNumber  = accountNumber  ;
      this.pvki           = pvki           ;
   }

   @Override
   public boolean canExecuteOn( SecureCrypto secureCrypto
                              ) throws SecureCryptoException
   {
      // Both zpk and pvk must be usable on the module, and key-caching modules are always refused.
      return ((!secureCrypto.isForKeyCaching())
            && secureCrypto.isCanUseKeys( new Key[] {zpk, pvk})
             ) ;
   }

   @Override
   public void findExcuses( SecureCrypto secureCrypto
                          , NonProcessingExcuses excuses
                          ) throws SecureCryptoException
   {
      // A caching module gets only the key-cacher excuse. Otherwise the usability check for both
      // keys is given the excuses object; its boolean result is not used here.
      if( secureCrypto.isForKeyCaching())
         excuses.addCmIsKeyCacherExcuse() ;
      else
         secureCrypto.isCanUseKeys( excuses, new Key[] {zpk, pvk}) ;
   }

   @Override
   protected void executeCommand(SecureCrypto sc) throws Throwable
   {
      // The values are passed in the order they were given to the constructor.
      pvv = sc.generatePVV( zpk, pvk, pinBlock, pinBlockFormat, accountNumber, pvki) ;
   }

   public byte[] getPVV() throws SecureCryptoException
   {
      checkException() ;

      return pvv ;
   }

   @Override
   protected String getCommandName()
   {
      return "GeneratePVV" ;
   }
}
