/*
 * Asks a module to generate a protected key from a list of key usages, an optional
 * RefinedKeyUsage, smType and mkIdentifier. canExecuteOn always rejects key-caching modules, then
 * applies the same null-means-default checks on mkIdentifier and smType that findExcuses reports
 * as excuses. getNewKey returns the generated key after checkException. writeExternal and
 * readExternal turn the inputs into strings, optional values and counts, and also carry either a
 * recorded exception or an optional result key.
 */
package com.evvalio.scicomms;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.Usage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GenerateRkuKey extends SCICommand  implements Externalizable
{
   /**
    * Each entry is written as two strings, its algorithm and its usage. It must be non-null when
    * written, because its length is read.
    */
   private KeyUsage[]      keyUsage    ;
   private RefinedKeyUsage rku         ;
   private String          smType      ;
   private byte[]          mkIdentifier;

   /**
    * Null until executeCommand has run.
    */
   private ProtectedKey pKey;


   public GenerateRkuKey()
   {
   }


   public GenerateRkuKey( KeyUsage[]         keyUsage
                        , RefinedKeyUsage    rku
                        , String             smType
                        , byte[]             mkIdentifier
                        )
   {
      this.keyUsage     = keyUsage     ;
      this.rku          = rku          ;
      this.smType       = smType       ;
      this.mkIdentifier = mkIdentifier ;
   }

   @Override
   protected void executeCommand(SecureCrypto sc) throws Throwable
   {
      pKey = sc.generateKey( keyUsage, rku, smType, mkIdentifier) ;
   }

   public ProtectedKey getNewKey() throws SecureCryptoException
   {
      checkException();

      return pKey ;
   }


   @Override
   public boolean canExecuteOn( SecureCrypto secureCrypto
                              ) throws SecureCryptoException
   {
      boolean canExecute ;

      // Unlike the RSA options path, there is no caching flag here, so only non-caching modules
      // qualify.
      canExecute = !secureCrypto.isForKeyCaching() ;

      if( mkIdentifier == null)
         canExecute &= secureCrypto.isMkIdentifierOkForDefaultGenKeys() ;
      else
         canExecute &= secureCrypto.isCanHandleMkId( mkIdentifier) ;


      // & evaluation runs every module query even after canExecute is already false.
      if( smType == null)
         canExecute &= secureCrypto.hasDefaultKeyGenSmType() ;
      else
         canExecute &= secureCrypto.isCanHandleSmType( smType) ;


      return canExecute ;
   }


   @Override
   public void findExcuses( SecureCrypto         sc
                          , NonProcessingExcuses excuses
                          ) throws SecureCryptoException
   {
      // A caching module is given only the key-cacher excuse; the four key checks run only for
      // other modules.
      if( sc.isForKeyCaching())
         excuses.addCmIsKeyCacherExcuse() ;
      else
      {
         if( (mkIdentifier == null) && !sc.isMkIdentifierOkForDefaultGenKeys())
            excuses.addExcuse( "GenerateRkuKey command did not contain an mkIdentifier, but this CryptoModule's mkIdentifier does not match the default MkIdentifier for key generation") ;

         if((mkIdentifier != null) && !sc.isCanHandleMkId( mkIdentifier))
            excuses.addExcuse( "This command can only be executed by a CryptoModule whose MK Identifier matches: "+ByteArrayUtilities.stringify_nospaces( mkIdentifier)) ;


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
      return "GenerateRkuKey" ;
   }


   public void writeExternal(ObjectOutput out)
                      throws IOException
   {
      int               keyUsageCount ;
      String            rkuName       ;
      boolean           hasResult     ;


      // Layout is a boolean exception flag, then either the Throwable alone, or: the usage count,
      // an algorithm/usage string pair per entry, optional smType, optional mkIdentifier, optional
      // rku name, a hasResult boolean, and the key if one is present.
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


         // For example, two usages write the int 2 followed by four UTF strings; an empty array
         // writes 0 and no strings.
         keyUsageCount = keyUsage.length ;
         out.writeInt( keyUsageCount) ;

         for( KeyUsage ku : keyUsage)
         {
            out.writeUTF( ku.getAlgorithm().toString()) ;
            out.writeUTF( ku.getUsage().toString())     ;
         }

         writeOptionalUTF( out, smType) ;

         writeOptionalByteArray( out, mkIdentifier) ;

         // rku is sent by its name() and rebuilt on read with valueOf, so a null rku becomes a
         // null optional string.
         rkuName =  (rku == null) ? null
                                  : rku.name()    ;

         writeOptionalUTF( out, rkuName) ;


         // Plumbing. Write indication of whether we have result data
         hasResult = (pKey != null) ;
         out.writeBoolean( hasResult) ;

         if( hasResult)
         {
            out.writeObject( pKey) ;
         }
      }
   }


   public void readExternal(ObjectInput in)
                     throws IOException, ClassNotFoundException
   {
      boolean           hasResult      ;
      int               keyUsageCount  ;
      Algorithm         alg         ;
      Usage             usage          ;
      String            rkuName        ;

      if( in.readBoolean())
      {
         // Only the exception is restored; the inputs and pKey are left unset.
         setException( (Throwable) in.readObject()) ;
      }
      else
      {
         // Plumbing. Read rest of data

         try
         {
            keyUsageCount = in.readInt() ;
            keyUsage = new KeyUsage[keyUsageCount] ;

            for( int i = 0; i < keyUsageCount; i++)
            {
               // Algorithm and usage are parsed back from the strings that toString produced on
               // write. A SecureCryptoException raised while parsing is turned into the
               // IOException below.
               alg  = Algorithm.getAlgorithm( in.readUTF()) ;
               usage = Usage.getUsage( in.readUTF())      ;

               keyUsage[i] = new KeyUsage( alg, usage) ;
            }

            smType      = readOptionalUTF( in) ;

            mkIdentifier = readOptionalByteArray( in) ;

            rkuName  = readOptionalUTF( in) ;
            // A null name, written when rku was null, restores null instead of being passed to
            // valueOf.
            if( rkuName == null)
              rku = null ;
            else
              rku = RefinedKeyUsage.valueOf( rkuName) ;


            // Plumbing. Read indication of whether we have result data
            hasResult = in.readBoolean() ;

            if( hasResult)
            {
               pKey = (ProtectedKey) in.readObject() ;
            }
         }
         catch( SecureCryptoException ex)
         {
            // The new IOException carries only this message; the caught exception is not attached
            // as its cause.
            throw new IOException( "Cannot read externalized GenerateKey data") ;
         }
      }
   }




}
