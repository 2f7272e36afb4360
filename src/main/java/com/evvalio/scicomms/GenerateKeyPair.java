/*
 * Wraps an RSA key-pair generation request as a command object. canExecuteOn and findExcuses
 * compare the options' key-caching flag, mkIdentifier and smType against a SecureCrypto module to
 * decide whether that module may run it. executeCommand asks the module to generate the pair and
 * keeps it, and getKeyPair returns it after calling checkException. writeExternal and readExternal
 * move either a recorded exception alone, or the options plus an optional result, through an
 * object stream, both using the same field order.
 */
package com.evvalio.scicomms;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.securecrypto.KeyPair;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.RsaKeyGenOptions;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

public class GenerateKeyPair extends SCICommand implements  Externalizable
{
   static private final transient Logger log = Logger.getLogger( GenerateKeyPair.class) ;


   /**
    * Supplies the caching flag, smType and mkIdentifier used for module matching. It must be set
    * before canExecuteOn, findExcuses or the no-exception branch of writeExternal run, since each
    * of them dereferences it.
    */
   private RsaKeyGenOptions   rsaKeyGenOptions  ;
   /**
    * Stays null until executeCommand completes; writeExternal writes it only when it is non-null.
    */
   private KeyPair            keyPair           ;

   /**
    * Externalizable needs a public no-argument constructor; readExternal then fills the fields.
    */
   public GenerateKeyPair()
   {
   }


   public GenerateKeyPair(
      RsaKeyGenOptions  rsaKeyGenOptions)
   {
      this.rsaKeyGenOptions  = rsaKeyGenOptions ;
   }


   @Override
   protected void executeCommand( SecureCrypto sc
                                ) throws SecureCryptoException
   {
      // Each run replaces any pair stored by an earlier run.
      keyPair = sc.generateKey( rsaKeyGenOptions) ;
   }


   public KeyPair getKeyPair() throws SecureCryptoException
   {
      checkException() ;

      return keyPair ;
   }


   @Override
   public boolean canExecuteOn( SecureCrypto secureCrypto
                              ) throws SecureCryptoException
   {
      boolean   canExecute          ;
      boolean   forKeyCache         ;
      String    smType              ;
      byte[]    mkIdentifier        ;

      forKeyCache            =  rsaKeyGenOptions.isForKeyCache()    ;
      smType                 =  rsaKeyGenOptions.getSmType()        ;
      mkIdentifier           =  rsaKeyGenOptions.getMkIdentifier()  ;

      // The module's caching role must equal the flag exactly: true matches only key-caching
      // modules, false matches only non-caching ones.
      canExecute = (forKeyCache == secureCrypto.isForKeyCaching()) ;

      // A null mkIdentifier means the default master key, so the module must accept the default
      // for generated keys. Otherwise it must handle the given identifier.
      if( mkIdentifier == null)
         canExecute &= secureCrypto.isMkIdentifierOkForDefaultGenKeys() ;
      else
         canExecute &= secureCrypto.isCanHandleMkId( mkIdentifier) ;


      // The same null-means-default rule applies to smType.
      if( smType == null)
         canExecute &= secureCrypto.hasDefaultKeyGenSmType() ;
      else
         canExecute &= secureCrypto.isCanHandleSmType( smType) ;


      // With &=, one failed test keeps the result false, but every module query still runs,
      // because & does not short-circuit.
      return canExecute ;
   }


   @Override
   public void findExcuses( SecureCrypto         sc
                          , NonProcessingExcuses excuses
                          ) throws SecureCryptoException
   {
      boolean   forKeyCache         ;
      String    smType              ;
      byte[]    mkIdentifier        ;

      forKeyCache            =  rsaKeyGenOptions.isForKeyCache()    ;
      smType                 =  rsaKeyGenOptions.getSmType()        ;
      mkIdentifier           =  rsaKeyGenOptions.getMkIdentifier()  ;

      // A caching-role mismatch is reported on its own and the four key checks are skipped. The
      // remaining branches mirror the conditions in canExecuteOn one for one.
      if( forKeyCache != sc.isForKeyCaching())
      {
         if( forKeyCache)
            excuses.addExcuse( "This command is for key caching, but this HSM connection is not for key caching") ;
         else
            excuses.addCmIsKeyCacherExcuse() ;
      }
      else
      {
         if( (mkIdentifier == null) && !sc.isMkIdentifierOkForDefaultGenKeys())
            excuses.addExcuse( "GenerateKeyPair command did not contain an mkIdentifier, but this CryptoModule's mkIdentifier does not match the default MkIdentifier for key generation") ;

         if((mkIdentifier != null) && !sc.isCanHandleMkId( mkIdentifier))
            excuses.addExcuse( "This command can only be executed by a CryptoModule whose MK Identifier matches: "+ByteArrayUtilities.stringify_nospaces( mkIdentifier)) ;


         // The two %s placeholders are filled with the module's smType and its default
         // key-generation smType.
         if( (smType == null) && !sc.hasDefaultKeyGenSmType())
            excuses.addExcuse( "GenerateKey command did not contain an smType, but this CryptoModule's smType (%s) does not match the default smType for key generation (%s)"
                             , new Object[] {sc.getSmType(), sc.getDefaultKeyGenSmType()}
                             ) ;

         if((smType != null) && !sc.isCanHandleSmType( smType))
            excuses.addExcuse( "This command can only be executed by a CryptoModule whose SM Type is "+smType) ;
      }
   }


   @Override
   protected String getCommandName()
   {
      return "GenerateKeyPair" ;
   }


   public void writeExternal(ObjectOutput out)
                      throws IOException
   {
      boolean   hasResult ;

      // Stream layout is a boolean flag. If it is true, only the Throwable follows. If it is
      // false, the options follow, then a boolean for hasResult, then the KeyPair when that
      // boolean is true. readExternal must read in this same order.
      if( hasException())
      {
         // Plumbing. write flag to indicate that we have an exception
         // and then externalize it

         out.writeBoolean( true) ;

         out.writeObject( getException()) ;
      }
      else
      {
         // Plumbing. Indicate that we do not have an exception
         // and then externalize rest of data
         out.writeBoolean( false) ;

         // When an exception exists the options are not written, so a rebuilt copy carries no
         // options.
         rsaKeyGenOptions.writeExternal( out) ;


         // Plumbing. Write indication of whether we have result data
         hasResult = (keyPair != null) ;
         out.writeBoolean( hasResult) ;

         if( hasResult)
         {
            out.writeObject( keyPair) ;
         }
      }
   }


   public void readExternal(ObjectInput in)
                     throws IOException, ClassNotFoundException
   {
      boolean   hasResult ;

      if( in.readBoolean())
      {
         // Only the exception is restored; rsaKeyGenOptions and keyPair keep whatever they held
         // before, null after the no-argument constructor.
         setException( (Throwable) in.readObject()) ;
      }
      else
      {
         // A fresh options object is created because, after the no-argument constructor, the field
         // is still null.
         rsaKeyGenOptions = new RsaKeyGenOptions() ;
         rsaKeyGenOptions.readExternal( in) ;

         // Plumbing. Read indication of whether we have result data
         hasResult = in.readBoolean() ;

         if( hasResult)
         {
            keyPair = (KeyPair) in.readObject() ;
         }
      }
   }


}
