package com.evvalio.scicomms;

import com.evvalio.securecrypto.FragmentSetArray;
import com.evvalio.securecrypto.HashParams;

import java.io.Serializable;

/**
 * This class is used to encapsulate all of the data
 * fields required in the process of hashing an
 * image.  This is also used to transport the data
 * cross process.  Since this extends a general
 * utility capability, it extends Object instead of Activity
 *
 */
public class SerialHash implements Serializable {
	
	// Fields for required data use in hashing
	byte[] image;
	/**
	 * FragmentSetArray and HashParams must themselves be Serializable, or writing this object
	 * fails.
	 */
	FragmentSetArray fragSetArray;
	HashParams hashParams;
	byte[] hash;
	
	/**
	 * Default constructor in case it is needed
	 */
	public SerialHash() {}
	
	/**
	 * Constructor that takes all data fields
	 */
	public SerialHash(byte[] _image, FragmentSetArray _fragSetArray,
			HashParams _hashParams, byte[] _hash)
    {
    	// Arrays are kept by reference, so later changes by the caller show up here.
    	image = _image;
    	fragSetArray = _fragSetArray;
    	hashParams = _hashParams;
    	hash = _hash;
    }

}
