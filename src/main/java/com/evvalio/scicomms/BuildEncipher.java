/*
 * Wraps a SecureCrypto buildEncipher call as a command object that can be checked against a
 * module, run on it, and sent over an object stream with its inputs and its result. The
 * constructor chosen sets hasIV. That flag picks the buildEncipher overload in executeCommand and
 * decides whether iv and mode appear in the stream. canExecuteOn and findExcuses test the same
 * conditions: the module must not be for key caching, it must accept the fragment set array, and
 * it must be able to use both the key and the fragment set keys. executeCommand fills the result,
 * and getEncipheredImage reads it back.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.FragmentSetArray;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BuildEncipher extends SCICommand implements Externalizable
   {
	  
	  private byte[] image;  
	  /**
	   * Typed as Key so it can hold either a ProtectedKey or an AuthenticKey; executeCommand casts
	   * it back according to hasIV, so the flag and the key's real type must stay in step.
	   */
	  private Key key;
	  private CipherMode mode;
	  private byte[] iv;
	  private FragmentSetArray fragmentsetarray;
	  /**
	   * True only from the ProtectedKey constructor or from a stream that carried true; it selects
	   * both the execute path and the serialized layout.
	   */
	  private boolean hasIV;
	  private byte[] encipheredImage;  

	  /**
	   * Public no-argument constructor that Externalizable needs; readExternal fills the fields
	   * afterwards.
	   */
	  public BuildEncipher() 
	    {        
	    }

	  public BuildEncipher(byte[] image, 
	                    ProtectedKey key,
	                    CipherMode mode,
	                    byte[] iv, 
	                    FragmentSetArray fragmentsetarray) 
	    {
	      this.image = image;
	      this.key = key;
	      this.mode = mode;
	      this.iv = iv;
	      this.fragmentsetarray = fragmentsetarray;
	      hasIV = true;
	    }
		  
	  /**
	   * This path leaves mode and iv null; hasIV false keeps them from being used by
	   * executeCommand or written by writeExternal.
	   */
	  public BuildEncipher(byte[] image, 
              AuthenticKey key, 
              FragmentSetArray fragmentsetarray) 
		{
		this.image = image;
		this.key = key;
		this.fragmentsetarray = fragmentsetarray;
		hasIV = false;
		}

	@Override
    protected void executeCommand(SecureCrypto sc) throws Throwable 
	    {
	      if (hasIV) 
	        {
	           // The cast relies on hasIV being true only when key arrived as a ProtectedKey;
	           // after readExternal, the key is whatever object the stream held.
	           encipheredImage = sc.buildEncipher(image, (ProtectedKey) key, mode, iv, fragmentsetarray);
	        }
	      else
	        {
	          encipheredImage = sc.buildEncipher(image, (AuthenticKey) key, fragmentsetarray);
	        }
	    }

	  public byte[] getEncipheredImage() throws SecureCryptoException 
	    {
	      // The result is returned only if checkException completes normally; before
	      // executeCommand runs, this returns null.
	      checkException();
	      return encipheredImage;
	    }

	@Override
	protected String getCommandName() 
		{
		  return "BuildEncipher";
		}

	@Override
    public void writeExternal(ObjectOutput out) throws IOException 
	  {
	    // A leading boolean selects the layout: with an exception held, only that exception is
	    // written and all inputs and results are dropped.
	    if (hasException()) 
	      {
	        out.writeBoolean(true);
	        out.writeObject(getException());
	      } 
	    else 
	      {
	        out.writeBoolean(false);
	        writeOptionalByteArray(out, image);
	        out.writeObject(key);
	        // The write order here must match readExternal exactly; mode travels as its string and
	        // is rebuilt with CipherMode.getCipherMode.
	        out.writeBoolean(hasIV);
	        if (hasIV) 
	          {
	            writeOptionalByteArray(out, iv);
	            out.writeUTF(mode.toString());
	          }
	        out.writeObject(fragmentsetarray);
	        writeOptionalByteArray(out, encipheredImage);
	      }
	  }

	@Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	    {
	      if (in.readBoolean()) 
	        {
	          setException((Throwable) in.readObject());
	        } 
	      else 
	        {
	          image = readOptionalByteArray(in);
	          key = (Key) in.readObject();
	          hasIV = in.readBoolean();
	          if (hasIV) 
	            {
	              iv = readOptionalByteArray(in);
	              mode = CipherMode.getCipherMode(in.readUTF());
	            }
	          fragmentsetarray = (FragmentSetArray) in.readObject();
	          encipheredImage = readOptionalByteArray(in);
	        }
	    }

	  @Override
	  public boolean canExecuteOn(SecureCrypto sc) throws SecureCryptoException 
	     {
	       // && short-circuits, so a key-caching module is rejected before any fragment set or key
	       // check is made.
	       return !sc.isForKeyCaching()
	            && sc.isThisHsmCanBuildEncipher(fragmentsetarray)
	            && sc.isCanUseKeys(new Key[] { key })
	            && sc.isCanUseKeys(getFragSetArrayKeys(fragmentsetarray));

	     }

	  @Override
	  public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses)
	      throws SecureCryptoException 
	    {
	      if (sc.isForKeyCaching()) 
	        {
	          excuses.addCmIsKeyCacherExcuse();
	        } 
	    else 
	        {
	          // Unlike canExecuteOn, all three checks run here in turn, and the boolean results of
	          // isCanUseKeys are ignored; the outcome is carried in excuses.
	          sc.isCanUseKeys(excuses, new Key[] { key });
	          if (!sc.isThisHsmCanBuildEncipher(fragmentsetarray)) 
	          {
	            excuses.addExcuse("This CM can not build encipher the supplied fragment set array");
	          }
	          sc.isCanUseKeys(excuses, getFragSetArrayKeys(fragmentsetarray));
	        }
	    }
   }
