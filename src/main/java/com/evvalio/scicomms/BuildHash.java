/*
 * Wraps a SecureCrypto buildHash call over an image, an optional fragment set array and HashParams
 * whose key may be null. canExecuteOn accepts a null hash key as usable and refuses one module
 * type for an unkeyed hash with no fragment set. For the stream, HashParams is not written
 * directly: its algorithm name and key go inside a HashParamComm, and readExternal rebuilds
 * HashParams through one of two routes, chosen by whether that key is null.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.FragmentSetArray;
import com.evvalio.securecrypto.HashAlgorithm;
import com.evvalio.securecrypto.HashParams;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BuildHash extends SCICommand implements Externalizable 
	{

	  private byte[] image;
	  private FragmentSetArray fragSetArray;
	  private byte[] hash;
	  private HashParams hashParams;

	  public BuildHash() 
	    {
	    }

	  public BuildHash(byte[] image, FragmentSetArray fragSetArray, HashParams hashParams) 
		{
	      this.image = image;
	      this.fragSetArray = fragSetArray;
	      this.hashParams = hashParams;
		}
	@Override
    public boolean canExecuteOn(SecureCrypto secureCrypto)
        throws SecureCryptoException 
	    {
	      Key hashKey = hashParams.getKey();
	      // A null hash key counts as usable, so for an unkeyed hash only key caching and the
	      // fragment set keys decide.
	      boolean hashKeyOk = (hashKey == null || secureCrypto.isCanUseKeys(new Key[] { hashKey }));
	      boolean canExecute =
	          !secureCrypto.isForKeyCaching() && secureCrypto.isCanUseKeys(getFragSetArrayKeys(fragSetArray)) && hashKeyOk;
	      // Only a plain hash, with no key and no fragment set array, reaches this test; for
	      // example, such a command on a module whose getSmType is "PS9000" gets false, while the
	      // same command on any other type stays true.
	      if( canExecute && hashKey == null && fragSetArray == null )
	      {
	    	  String smType = secureCrypto.getSmType();
	    	  canExecute = (!smType.equals("PS9000"));
	      }
	      
	      return canExecute;
	    }

	  @Override
	  public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses)
	      throws SecureCryptoException 
	    {
	      // There is no else here: the fragment set keys and the hash key are still checked after
	      // the key-caching excuse is added.
	      if (sc.isForKeyCaching()) 
	        {
	          excuses.addCmIsKeyCacherExcuse();
	        } 
	      sc.isCanUseKeys(excuses, getFragSetArrayKeys(fragSetArray));
	      Key hashKey = hashParams.getKey();
	      if (hashKey != null) 
	        {
	          sc.isCanUseKeys(excuses, new Key[] { hashKey });
	        }
	    }

	@Override
    protected void executeCommand(SecureCrypto sc) throws Throwable 
		{
		hash = sc.buildHash(image, fragSetArray, hashParams);
		}

	  public byte[] getHash() throws SecureCryptoException 
	    {
	      checkException();
	      return hash;
	    }

	@Override
    protected String getCommandName() 
		{
	      return "BuildHash";
	    }

	@Override
    public void writeExternal(ObjectOutput out) throws IOException 
	    {
	      if (hasException()) 
	        {
	          out.writeBoolean(true);
	          out.writeObject(getException());
	        } 
	      else 
	        {
	          out.writeBoolean(false);
	          writeOptionalByteArray(out, image);
	          out.writeObject(fragSetArray);
	          // The algorithm is sent by its toString name, so that name must be one
	          // HashAlgorithm.getHashAlgorithm accepts when the stream is read back.
	          HashParamComm hashComm = new HashParamComm(hashParams.getHashAlgorithm().toString(), hashParams.getKey());
	          out.writeObject(hashComm);
	          writeOptionalByteArray(out, hash);
	        }
	    }

	  @Override
	  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	    {
	      if(in.readBoolean())
	        {
	          setException((Throwable) in.readObject());
	        } 
	      else 
	        {
	          image = readOptionalByteArray(in);
	          fragSetArray = (FragmentSetArray) in.readObject();
	          HashParamComm hashComm = (HashParamComm) in.readObject();
	          // A null key picks the HashParams.getHashParams factory; a key present picks the
	          // two-argument constructor.
	          if(hashComm.getKey() == null)
	            {
	              try 
	                {
	                  hashParams = HashParams.getHashParams(HashAlgorithm.getHashAlgorithm(hashComm.alg));
	                }
	              catch (SecureCryptoException sceex) 
	                {
	                  // readExternal may only throw IOException or ClassNotFoundException, so the
	                  // SecureCryptoException is replaced by an IOException without its cause.
	                  throw new IOException("Unable to recreate HASH");
	                }
	            }
	          else
	            {
	              try
	                {
	                  hashParams = new HashParams(HashAlgorithm.getHashAlgorithm(hashComm.alg), hashComm.getKey());
	                } 
	              catch (SecureCryptoException sceex) 
	                {
	                  throw new IOException("Unable to recreate HASH");
	                } 
	            }
	          // The hash is read last, matching its place in writeExternal.
	          hash = readOptionalByteArray(in);
	        }
	    }

	}
