/*
 * Declares two call sequences for an implementation. The first is beginWriting, writeBytes,
 * endWriting, which produces output into a file stream. The second is beginConversion,
 * convertBytes, endConversion, which turns input chunks into a destination stream.
 */
package com.fennolix.crypto;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public interface ICryptor {
	
	public abstract boolean beginWriting(FileOutputStream fos);
	public abstract boolean endWriting();
	public abstract boolean writeBytes(byte[] buff,int len);

	public abstract boolean beginConversion(FileOutputStream dest);
	public abstract boolean convertBytes(byte[] buff, int len) throws IOException ;
	public abstract boolean endConversion() throws IllegalBlockSizeException, BadPaddingException, IOException ;

}
