/*
 * Encrypts and decrypts strings and file streams with one DESede key, which is loaded from a key
 * file beside the local database or created and written there. The constructor gets the key, then
 * sets up one encrypting and one decrypting cipher that all later calls share. An encrypted string
 * is the marker prefix followed by Base64 ciphertext, and decryption acts only on strings that
 * carry the prefix. File output runs beginWriting, writeBytes, endWriting in that order, and
 * stream decryption runs beginConversion, convertBytes, endConversion in that order.
 */
package com.fennolix.crypto;

import com.fennolix.libraries.data.DBProfile;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import jcifs.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDES implements ICryptor{

	/**
	 * Cached per instance, so generateOrLoadKey reads or creates the key file at most once per
	 * object.
	 */
	SecretKey mKey = null;
	protected String currentPassPhrase = null;
	/**
	 * Marker prefix for ciphertext strings; it is also the static lock object for the constructor
	 * and getCloned.
	 */
	public static String ENCRYPTION_CONSTANT="#EFT1.3#";
	
	protected  CipherOutputStream mWriteStream = null;
	protected  FileOutputStream mConversionStream = null;
	
	Cipher mDecrypt = null;
	Cipher mEncrypt = null;

	
    public TripleDES(String passPhrase)
    {
    	// The lock is one static object, so key loading or creation and cipher setup never run in
    	// two instances at once. Without it, two first-time constructors could each generate and
    	// write a key file.
    	synchronized(ENCRYPTION_CONSTANT)
    	{
            try
            {

                generateOrLoadKey();
                currentPassPhrase = passPhrase;
        		mDecrypt = Cipher.getInstance("DESede");
        		mDecrypt.init(Cipher.DECRYPT_MODE, mKey);

        		mEncrypt = Cipher.getInstance("DESede");
        		mEncrypt.init(Cipher.ENCRYPT_MODE, mKey);

            }
            catch(Exception _ex) { CallLogger.Log("Failed to initialise ciphers", _ex); }
    	}
    }
    
    private void generateOrLoadKey()
    {
    	if (mKey == null)
    	{
            String fname = getEncKeyPath();
            File fl = new File(fname);
            try {
            	// An existing file is read whole, unwrapped by postProcess and turned into a key,
            	// so every instance reading the same file gets the same key.
            	if (fl.exists())
            	{
            		DataInputStream in = new DataInputStream(new FileInputStream(fl));
            		byte[] rawkey = new byte[(int)fl.length()];
            		in.readFully(rawkey);
            		in.close();
            		rawkey = postProcess(rawkey);
            		DESedeKeySpec keyspec = new DESedeKeySpec(rawkey);
                    SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
                    mKey = keyfactory.generateSecret(keyspec);
            	}
            	else
            	{
            		// With no file, a fresh key is generated and its raw bytes are extracted
            		// through the key factory. The bytes are wrapped by preprocess and written
            		// out, so later instances load this same key.
            		KeyGenerator keygen = KeyGenerator.getInstance("DESede");
	                mKey = keygen.generateKey();
	                SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
	                DESedeKeySpec keyspec = (DESedeKeySpec)keyfactory.getKeySpec(mKey, javax.crypto.spec.DESedeKeySpec.class);
	                byte[] rawkey = keyspec.getKey();
	                rawkey = preprocess(rawkey);
                    FileOutputStream out = new FileOutputStream(fl);
                    try
                    {
		    			out.write(rawkey);
                    }
                    finally
                    {
		    			out.close();
                    }
            	}
			} catch (Exception e) {
				// Any failure here leaves mKey null.
				CallLogger.Log("Failed to load or create key", e);
			}
    	}
    }
    
    /**
     * Turns key file bytes back into a raw key. A file whose first ten bytes are 0,1,...,9 is the
     * wrapped form: the remaining bytes go to StoopidHelpers.decrypt, and the resulting text is
     * Base64-decoded. Any other start, for example a first byte of 5, marks a bare key, which is
     * returned exactly as read.
     */
    private byte[] postProcess(byte[] rawkey) {
    	if ( rawkey == null || rawkey.length == 0)
    		return rawkey;
    	int i = 0;
    	boolean bOld = false;
    	for (;i<10 && i < rawkey.length;i++)
    	{
    		if (rawkey[i] != i)
    		{
    			bOld = true;
    			break;
    		}
    	}
    	if (bOld)
    	{
    		return rawkey;
    	}
    	byte[] raw64 = new byte[rawkey.length-10];
    	for (i=10;i<rawkey.length;i++)
    	{
    		raw64[i-10] = rawkey[i];
    	}
    	String dec = StoopidHelpers.decrypt(raw64);
    	rawkey = Base64.decode(dec);
		return rawkey;
	}

	/**
	 * Inverse of postProcess. It Base64-encodes the key, passes the text to StoopidHelpers.encrypt
	 * and prepends header bytes 0..9, so a wrapped form of n bytes becomes n+10 bytes.
	 */
	private byte[] preprocess(byte[] rawkey) {
    	if ( rawkey == null || rawkey.length == 0)
    		return rawkey;
    	String sraw = Base64.encode(rawkey);
    	byte[] raw64 = StoopidHelpers.encrypt(sraw);
    	byte[] hdr = new byte[raw64.length+10];
    	for (int i=0;i<hdr.length;i++)
    	{
    		if (i < 10)
    		{
    			hdr[i] = (byte)i;
    		}
    		else
    		{
    			hdr[i] = raw64[i-10];
    		}
    	}
    	return hdr;
	}

	private String getEncKeyPath() {
		// The key file path is the local database path plus ".bak".
		return DBProfile.getDBPath(DBProfile.DB_PATH_MODE.local)+".bak";
	}

	public synchronized String encrypt(String str) {
    	if (str == null || str.length() == 0)
		{
			return str;
		}
    	// Input that already has the prefix is returned as is, so encrypting twice never wraps a
    	// value twice.
    	if (str.startsWith(ENCRYPTION_CONSTANT))
    		return str;
		String s = null;
		try
		{
			byte[] utf8 = str.getBytes("UTF8");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Closing the CipherOutputStream runs the cipher's final step and writes the last
			// padded block, so it must happen before baos is read.
			CipherOutputStream cos =new CipherOutputStream(baos,mEncrypt);
			cos.write(utf8);
			cos.flush();
			cos.close();
			baos.flush();
			
			byte[] enc = baos.toByteArray();
			baos.close();
			// Clears the plaintext byte copy once it is no longer needed.
			Arrays.fill(utf8, (byte)0);
			s = ENCRYPTION_CONSTANT+Base64.encode(enc);
		} 
		catch(Exception e)
		{
			CallLogger.Log("Exception encrypting ", e);
			// A failure here throws, whereas decrypt returns null on failure.
			throw new IllegalStateException("Encryption failed", e);
		}
		return s;
	}

    /**
     * Null, empty and unprefixed strings come back unchanged. Otherwise the prefix is stripped,
     * the rest is Base64-decoded and decrypted in one doFinal call. Any failure, such as bad
     * Base64, a different key or bad padding, is logged and yields null.
     */
    public synchronized String decrypt(String str) 
 	   {
    	String s=null;
    	if (str == null || str.length() == 0)
    		return str;
    	if (!str.startsWith(ENCRYPTION_CONSTANT))
    		return str;
    	try
    	{
    		byte[] dec = Base64.decode(str.substring(ENCRYPTION_CONSTANT.length()));
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		// doFinal also resets mDecrypt, the same cipher that convertBytes feeds between
    		// beginConversion and endConversion.
    		byte[] buffinal = mDecrypt.doFinal(dec);
    		if (buffinal != null && buffinal.length > 0)
    			baos.write(buffinal);
    		baos.flush();
    		byte[] utf8 = baos.toByteArray();
    		baos.close();
    		s= new String(utf8, "UTF8");
    	} 
    	catch(Exception e)
    	{
    		CallLogger.Log("Exception decrypting ", e);
    		s = null;
    	}
    	return s;
 	   }

	/**
	 * Compares against the phrase given at construction; the key comes from the key file, not from
	 * this phrase.
	 */
	public boolean matchesPhrase(String passPhrase) {
		return currentPassPhrase.equals(passPhrase);
	}
	/**
	 * Must be called before writeBytes; it wraps the caller's stream with the shared encrypting
	 * cipher.
	 */
	public boolean beginWriting(FileOutputStream fos)
	{
        mWriteStream = new CipherOutputStream(fos, mEncrypt);
        return true;
	}

	public boolean endWriting() 
	{
		try {
			// Closing writes the final padded block and also closes the underlying file stream.
			mWriteStream.close();
		} catch (IOException e) {
			CallLogger.Log("Failed to close encrypted stream",e);
			return false;
		}
		return true;


	}
	public boolean writeBytes(byte[] buff,int len)
	{
		try {
			// Writes the first len bytes of buff through the cipher.
			mWriteStream.write(buff, 0, len);
		} catch (IOException e) {
			CallLogger.Log("Failed to write encrypted stream",e);
			return false;
		}
		return true;
	}
	/**
	 * The new instance builds its own ciphers from the same key file, under the same static lock.
	 */
	public ICryptor getCloned()
	{
    	synchronized(ENCRYPTION_CONSTANT)
    	{
    		return new TripleDES(currentPassPhrase);
    	}
	}

	/**
	 * Only stores the destination, which convertBytes and endConversion then write to.
	 */
	public boolean beginConversion(FileOutputStream dest) {
	        mConversionStream = dest;
			return true;
	}

	public boolean convertBytes(byte[] buff, int len) throws IOException {
		// update returns output only for complete cipher blocks; leftover bytes stay buffered in
		// mDecrypt until endConversion.
		byte[] buffinal = mDecrypt.update(buff,0,len);
        if (buffinal != null && buffinal.length > 0)
        	mConversionStream.write(buffinal);
		return true;
	}
	public boolean endConversion() throws  IllegalBlockSizeException, BadPaddingException, IOException  {
		// doFinal emits the last block and strips padding, throwing BadPaddingException if the
		// data does not match the key. The destination is closed only when doFinal succeeds.
		byte[] buffinal = mDecrypt.doFinal();
        if (buffinal != null && buffinal.length > 0)
        	mConversionStream.write(buffinal);
        mConversionStream.close();
        return true;
	}
}
