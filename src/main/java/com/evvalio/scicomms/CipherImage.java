/*
 * Wraps a SecureCrypto cipherImage call that enciphers or deciphers an image, depending on encDec.
 * There are two ways in: a ProtectedKey with a cipher mode and IV, or any Key alone. hasExtraInfo
 * records which one was used, and it decides both the overload called in executeCommand and
 * whether iv and mode appear in the stream. writeExternal and readExternal share one field order,
 * with a leading flag that replaces everything by a held exception.
 */
package com.evvalio.scicomms;

import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.NonProcessingExcuses;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCrypto;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Class CipherImage
 * The wrapper for the cipherImage call on SecureCrypto.
 */
public class CipherImage extends SCICommand implements Externalizable {
    private byte[]        image;
    private EncDec        encDec;
    private Key         key;
    private CipherMode ciphermode;
    private byte[]        iv;
    /**
     * True only from the five-argument constructor or from a stream that carried true.
     */
    private boolean       hasExtraInfo;
    private byte[]        encipheredImage;

    /**
     * Default CipherImage
     * The no-argument constructor required for externalization.
     */
    public CipherImage() {
    }

    public CipherImage(byte[] image,
                       EncDec encDec,
                       ProtectedKey key,
                       CipherMode ciphermode,
                       byte[] iv) throws SecureCryptoException {
        this.image = image;
        this.encDec = encDec;
        this.key = key;
        this.ciphermode = ciphermode;
        this.iv = iv;
        hasExtraInfo = true;
    }

    /**
     * Accepts any Key, not only ProtectedKey; ciphermode and iv stay null, and hasExtraInfo false
     * keeps them out of the call and the stream.
     */
    public CipherImage(byte[] image,
                       EncDec encDec,
                       Key key) throws SecureCryptoException {
        this.image = image;
        this.encDec = encDec;
        this.key = key;
        hasExtraInfo = false;
    }

    @Override
    public boolean canExecuteOn(SecureCrypto secureCrypto) throws SecureCryptoException {
        return !secureCrypto.isForKeyCaching()
            && secureCrypto.isCanUseKeys(new Key[] { key });
    }

    @Override
    public void findExcuses(SecureCrypto sc, NonProcessingExcuses excuses) throws SecureCryptoException {
        if (sc.isForKeyCaching()) {
            excuses.addCmIsKeyCacherExcuse();
        } else {
            sc.isCanUseKeys(excuses, new Key[] { key });
        }
    }

    @Override
    protected void executeCommand(SecureCrypto sc) throws Throwable {
        if (hasExtraInfo) {
            // The cast relies on hasExtraInfo being true only when key arrived as a ProtectedKey.
            encipheredImage = sc.cipherImage(image, encDec, (ProtectedKey) key, ciphermode, iv);
        } else {
            encipheredImage = sc.cipherImage(image, encDec, key);
        }
    }

    public byte[] getTransformedImage() throws SecureCryptoException {
        // Rethrow any exception raised while executing the command.
        checkException();
        return encipheredImage;
    }

    @Override
    protected String getCommandName() {
        return "CipherImage";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // With an exception held, only that exception is written; the image, key and result are
        // not sent.
        if ( hasException() ){
            out.writeBoolean(true);
            out.writeObject(getException());
        }
        else{
            out.writeBoolean(false);
            writeOptionalByteArray(out,image);
            // encDec travels as its string and is rebuilt with EncDec.getEncDec; it comes before
            // the key, in the same order readExternal reads.
            out.writeUTF(encDec.toString());
            out.writeObject(key);
            out.writeBoolean(hasExtraInfo);
            if (hasExtraInfo) {
                writeOptionalByteArray(out,iv);
                out.writeUTF(ciphermode.toString());
            }
            // The result is written last, so a command that has already run carries its output
            // back.
            writeOptionalByteArray(out,encipheredImage);
        }
    } //end of writeExternal(ObjectOutput out)

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        if ( in.readBoolean() ){
            setException((Throwable)in.readObject());
        }
        else{
            image = readOptionalByteArray(in);
            encDec = EncDec.getEncDec(in.readUTF());
            key = (Key) in.readObject();
            hasExtraInfo = in.readBoolean();
            // When the flag is false, iv and ciphermode are not read and keep their current
            // values, which are null on a freshly built object.
            if (hasExtraInfo) {
                iv = readOptionalByteArray(in);
                ciphermode = CipherMode.getCipherMode(in.readUTF());
            }
            encipheredImage = readOptionalByteArray(in);
        }
    } //end of readExternal(ObjectInput in)
} //end of CipherImage
