package com.evvalio.scicomms;

import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.FragmentSetArray;
import com.evvalio.securecrypto.Key;

import java.io.Serializable;

/**
 * This class is used to encapsulate all of the data
 * fields required in the process of un-enciphering
 * an image and testing the integrity.  This is also
 * used to transport the data cross process.  Since this
 * extends a general utility capability, it extends Object
 * instead of Activity
 *
 */
public class SerialEncipher implements Serializable {
	
	// Fields for required data use in enciphering
	byte[] image;
	/**
	 * Key, CipherMode and FragmentSetArray must themselves be Serializable, or writing this object
	 * fails with NotSerializableException.
	 */
	Key key;
	CipherMode mode;
	byte[] iv;
	FragmentSetArray fragmentsetarray;
	/**
	 * Stored as given; nothing here checks it against iv being null.
	 */
	boolean hasIV;
	byte[] encipheredImage;

	/**
	 * Default constructor in case it is needed
	 */
	public SerialEncipher() {}

	/**
	 * Constructor that takes all data fields
	 */
	public SerialEncipher(byte[] _image, Key _key, CipherMode _mode, byte[] _iv,
			FragmentSetArray _fragmentsetarray, boolean _hasIV, byte[] _encipheredImage)
	    {
	    	// Arrays are kept by reference, not copied.
	    	image = _image;
	    	key = _key;
	    	mode = _mode;
	    	iv = _iv;
	    	fragmentsetarray = _fragmentsetarray;
	    	hasIV = _hasIV;
	    	encipheredImage = _encipheredImage;	}

}
