/*
 * Requests a given number of random bytes from any non-caching module and hands them back through
 * getRandom after checkException.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

public class GenerateRandom extends SCICommand
{
   /**
    * Passed unchanged to generateRandom; this class does no range check on zero or negative sizes.
    */
   private int size ;

   private byte[] random ;

   public GenerateRandom( int size)
   {
      this.size = size ;
   }

   @Override
   protected void executeCommand(SecureCrypto sc) throws Throwable
   {
      random = sc.generateRandom( size) ;
   }

   public byte[] getRandom() throws SecureCryptoException
   {
      checkException() ;

      return random ;
   }


   @Override
   public boolean canExecuteOn( SecureCrypto secureCrypto
                              ) throws SecureCryptoException
   {
      // No key or smType test applies; only the module's caching role decides.
      return (!secureCrypto.isForKeyCaching()) ;
   }

   @Override
   public void findExcuses( SecureCrypto secureCrypto
                          , NonProcessingExcuses excuses
                          ) throws SecureCryptoException
   {
      if( secureCrypto.isForKeyCaching())
         excuses.addCmIsKeyCacherExcuse() ;
   }

   @Override
   protected String getCommandName()
   {
      return "GenerateRandom" ;
   }
}
