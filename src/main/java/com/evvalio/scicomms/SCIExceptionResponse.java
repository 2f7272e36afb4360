/*
 * A command that only carries a failure. It is built already holding an exception, runs nothing,
 * and serializes just that exception so the receiver can read it through getSciException.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.ISCIExceptionResponse;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SCIExceptionResponse extends SCICommand implements Externalizable, ISCIExceptionResponse
{

  /**
   * Externalizable calls this constructor before readExternal, so a stream whose flag is false
   * leaves the "Unknown error" exception in place.
   */
  public SCIExceptionResponse()
  {
    this("Unknown error");  
  }
  
  public SCIExceptionResponse(String reason)
  {
    setException(new Exception(reason));
  }
  
  public boolean canExecuteOn(SecureCrypto sc) throws SecureCryptoException
  {
    return true;
  }

  public void findExcuses(SecureCrypto secureCrypto, NonProcessingExcuses excuses) throws SecureCryptoException
  {
    excuses.addExcuse("??? SCIExceptionResponse should never be set up not to be executable on any CryptoModule");
  }

  /**
   * Does nothing, so calling execute on this command sets the stored exception to null.
   */
  protected void executeCommand(SecureCrypto sc) throws Throwable
  {
  }

  protected String getCommandName()
  {
    return "SCIExceptionResponse";
  }

  public void writeExternal(ObjectOutput out) throws java.io.IOException
  {
    boolean hasException = hasException();
    out.writeBoolean(hasException);
    if (hasException)
    {
      out.writeObject(getException());
    }
  }

  public void readExternal(ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    if (in.readBoolean())
    {
      setException((Throwable) in.readObject());
    }
  }


  /**
   * @see com.evvalio.securecrypto.ISCIExceptionResponse#getSciException()
   */
  public java.lang.Throwable getSciException()
  {
    // Returns the stored Throwable as it is, without the wrapping that checkException applies.
    return getException();
  }

}
