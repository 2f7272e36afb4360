/*
 * Wraps a SecureCrypto createRealMultosKTU call that takes an image, a fragment set array, two
 * AuthenticKeys, a card certificate and a MultosVerifyAlgorithm, and stores the byte result. It
 * runs only on a module whose name is exactly "RG7000" and that is not for key caching.
 * findExcuses reports the first of these conditions that fails, and it tests the keys only when
 * both pass. The stream layout is a leading exception flag followed by every input in a fixed
 * order and then the result, and readExternal reads back in the same order.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.FragmentSetArray;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.MultosVerifyAlgorithm;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CreateRealMultosKTU extends SCICommand implements Externalizable
  {
    private byte[]                 image;
    private FragmentSetArray       fragSetArray;
    private AuthenticKey           tkck_pk;
    private byte[]                 cardCertificate;
    private MultosVerifyAlgorithm  multosVerifyAlgorithm;
    private AuthenticKey           authenticKey;
    private byte[]                 realMultosKTU;

    public CreateRealMultosKTU() 
      {
      }

    public CreateRealMultosKTU(byte[] image,
                               FragmentSetArray fragSetArray,
                               AuthenticKey tkck_pk,
                               byte[] cardCertificate,
                               MultosVerifyAlgorithm multosVerifyAlgorithm,
                               AuthenticKey authenticKey) 
      {
        this.image = image;
        this.fragSetArray = fragSetArray;
        this.tkck_pk = tkck_pk;
        this.cardCertificate = cardCertificate;
        this.multosVerifyAlgorithm = multosVerifyAlgorithm;
        this.authenticKey = authenticKey;
      }

    @Override
    public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException
      {
        // The name test is an exact, case-sensitive String.equals. Both AuthenticKeys are checked
        // in one isCanUseKeys call, then the fragment set keys in a second.
        return (!secureCrypto.isForKeyCaching() &&
                secureCrypto.getModuleName().equals("RG7000")
                && secureCrypto.isCanUseKeys(new Key[] {tkck_pk, authenticKey}) &&
                secureCrypto.isCanUseKeys(getFragSetArrayKeys(fragSetArray)));
      }

    public void findExcuses(SecureCrypto sc,
                            NonProcessingExcuses excuses) throws SecureCryptoException
      {
        if (sc.isForKeyCaching())
          {
            excuses.addCmIsKeyCacherExcuse();
          }
        else if (!sc.getModuleName().equals("RG7000"))
          {
            excuses.addExcuse("This command is only supported for RG7000 HSMs");
          }
        else
          {
            sc.isCanUseKeys(excuses, new Key[] {tkck_pk, authenticKey});
            sc.isCanUseKeys(excuses, getFragSetArrayKeys(fragSetArray));
          }
      }

    protected void executeCommand(SecureCrypto sc) throws Throwable
      {
        realMultosKTU = sc.createRealMultosKTU(image, fragSetArray, tkck_pk, cardCertificate, multosVerifyAlgorithm, authenticKey);
      }

    public byte[] getRealMultosKTU() throws SecureCryptoException
      {
        checkException();
        return realMultosKTU;
      }

    public void writeExternal(ObjectOutput out) throws IOException
      {
        // As in the other commands, a held exception replaces the whole body of the stream.
        if (hasException())
          {
            out.writeBoolean(true);
            out.writeObject(getException());
          }
        else
          {
            out.writeBoolean(false);
            writeOptionalByteArray(out,image);
            out.writeObject(fragSetArray);
            out.writeObject(tkck_pk);
            writeOptionalByteArray(out, cardCertificate);
            // The verify algorithm travels as its toString name and is rebuilt with
            // getMultosVerifyAlgorithm, so that name must round-trip.
            out.writeUTF(multosVerifyAlgorithm.toString());
            out.writeObject(authenticKey);
            writeOptionalByteArray(out,realMultosKTU);
          }
      }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
      {
        if (in.readBoolean())
          {
            setException((Throwable) in.readObject());
          }
        else
          {
            image = readOptionalByteArray(in);
            fragSetArray = (FragmentSetArray) in.readObject();
            // tkck_pk is read before cardCertificate and authenticKey after it, mirroring
            // writeExternal; reordering either side breaks the other.
            tkck_pk = (AuthenticKey) in.readObject();
            cardCertificate = readOptionalByteArray(in);
            multosVerifyAlgorithm = MultosVerifyAlgorithm.getMultosVerifyAlgorithm(in.readUTF());
            authenticKey = (AuthenticKey) in.readObject();
            realMultosKTU = readOptionalByteArray(in);
          }
      }

    @Override
    protected String getCommandName()
      {
        return "CreateRealMultosKTU";
      }

  }
