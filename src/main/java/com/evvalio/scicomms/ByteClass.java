/*
 * Holds a byte array together with a separate int size, both set once and returned as given;
 * nothing ties size to data.length.
 */
package com.evvalio.scicomms;

import java.io.Serializable;

public class ByteClass implements Serializable
	{
	byte[] data;
	int    size;
	
	public ByteClass(byte[] data, int size)
		{
		this.data = data;
		this.size = size;
		}
	
	public byte[] getByte()
		{
		return data;
		}
	
	public int getSize()
		{
		return size;
		}
	}
