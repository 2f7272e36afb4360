package com.evvalio.scicomms;

import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureModuleStatus;

import java.io.Serializable;

public class GetStatus  extends SCICommand  implements  Serializable
{
   private SecureModuleStatus sms ;


   @Override
   protected void executeCommand(SecureCrypto sc) throws Throwable
   {
      sms = sc.getStatus() ;
   }


   public SecureModuleStatus getModuleStatus() throws SecureCryptoException
   {
      checkException() ;

      return sms ;
   }


   /**
    * Always true, so every module is accepted, including key-caching connections.
    */
   @Override
   public boolean canExecuteOn( SecureCrypto secureCrypto
                              ) throws SecureCryptoException
   {
      // Assume that wherever a HSM is running then we
      // can get status from it
      return true  ;
   }


   /**
    * This runs only if canExecuteOn returns false, which it never does. The excuse marks that
    * unexpected state.
    */
   @Override
   public void findExcuses( SecureCrypto secureCrypto
                          , NonProcessingExcuses excuses
                          ) throws SecureCryptoException
   {
      // We should never reach here, unless someone has messed with
      // canExecuteOn() code.
      excuses.addExcuse( "??? GetStatus commands *should be* executable on any Crypto Module") ;
   }


   @Override
   protected String getCommandName()
   {
      return "GetStatus" ;
   }
}
