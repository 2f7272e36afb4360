/*
 * Asks a module for its Capability for one Function. Module selection depends only on smType;
 * there is no key-caching test. A null smType accepts any module that has a default key-generation
 * smType. A given smType must equal the module's own smType, ignoring case. findExcuses reports
 * the same two conditions, and getCapability returns the result after checkException.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.Capability;
import com.evvalio.securecrypto.Function;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.Serializable;

public class GetCapability extends SCICommand  implements  Serializable
{
   private Function     function;
   private String       smType;

   private Capability   capability;

   public GetCapability()
   {
   }


   public GetCapability( Function function, String smType)
   {
      this.function = function;
      this.smType   = smType;
   }


   @Override
   public boolean canExecuteOn( SecureCrypto secureCrypto) throws SecureCryptoException
   {
      boolean  canExecute;

      String   cmSmType;

      // A null smType defers to the module's default key-generation type.
      if( smType == null)
         canExecute = secureCrypto.hasDefaultKeyGenSmType() ;
      else
      {
         cmSmType = secureCrypto.getSmType();
         // The comparison ignores case, so "abc" matches a module whose smType is "ABC". This is a
         // direct comparison, not the isCanHandleSmType check used by the key-generation commands.
         canExecute = smType.equalsIgnoreCase( cmSmType);
      }

      return canExecute;
   }

   @Override
   public void findExcuses( SecureCrypto secureCrypto, NonProcessingExcuses excuses) throws SecureCryptoException
   {
      String   cmSmType;

      if( smType == null)
      {
         if( !secureCrypto.hasDefaultKeyGenSmType())
         {
            excuses.addExcuse( "GetCapability command did not contain an smType, but this CryptoModule's smType (%s) does not match the default smType (%s)"
                             , new Object[] {secureCrypto.getSmType(), secureCrypto.getDefaultKeyGenSmType()}
                             ) ;
         }
      }
      else
      {
         cmSmType = secureCrypto.getSmType();
         if( !smType.equalsIgnoreCase( cmSmType))
         {
            excuses.addExcuse( "GetCapability command specified an smType (%s), but this CryptoModule's smType is (%s)"
                             , new Object[] {smType, secureCrypto.getSmType()}
                  ) ;
         }
      }
   }


   @Override
   protected void executeCommand(SecureCrypto sc) throws Throwable
   {
      // smType only selects the module; it is not passed to getCapability.
      capability = sc.getCapability(function);
   }


   public Capability getCapability() throws SecureCryptoException
   {
      checkException() ;

      return capability;
   }


   @Override
   protected String getCommandName()
   {
      return "GetCapability" ;
   }
}
