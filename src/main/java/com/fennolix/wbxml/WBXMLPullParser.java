package com.fennolix.wbxml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Byte reader for the WBXML that ActiveSyncResponseBase walks: next() hands back the raw bytes
 * (header, SWITCH_PAGE and its page, END, tags) and the caller decodes them; nextText() reads an
 * inline string. An OPAQUE block is skipped here, because its caller reads only one byte after
 * the OPAQUE token: next() returns the token, and the following call returns the low byte of the
 * data length.
 */
public class WBXMLPullParser
{
	private static final int HEADER_LENGTH = 4;

	private InputStream mInput = null;
	private String mEncoding = "UTF-8";
	private int mHeaderLeft = HEADER_LENGTH;
	private boolean bPageNext = false;
	private int mPending = -1;

	public void setInput(InputStream is, String encoding) throws XmlPullParserException
	{
		if (is == null)
			throw new XmlPullParserException("no input");

		mInput = is;
		if (encoding != null)
			mEncoding = encoding;
		mHeaderLeft = HEADER_LENGTH;
		bPageNext = false;
		mPending = -1;
	}

	/**
	 * The next byte (0-255), or -1 at the end of the stream.
	 */
	public int next() throws XmlPullParserException, IOException
	{
		if (mPending >= 0)
		{
			int val = mPending;
			mPending = -1;
			return val;
		}

		int b = mInput.read();
		if (b < 0)
			return -1;

		if (mHeaderLeft > 0)
		{
			mHeaderLeft--;
		}
		else if (bPageNext)
		{
			bPageNext = false;
		}
		else if (b == WBXMLSerializer.WBX_CP_PREFIX)
		{
			bPageNext = true;
		}
		else if (b == (WBXMLSerializer.WBX_OPAQUE_PREFIX & 0xFF))
		{
			long len = readMultiByteInt();
			for (long i = 0; i < len; i++)
			{
				if (mInput.read() < 0)
					break;
			}
			mPending = (int) (len & 0xFF);
		}

		return b;
	}

	/**
	 * Reads an inline string after STR_I, up to and including its 0x00 terminator.
	 */
	public String nextText() throws XmlPullParserException, IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b;
		while ((b = mInput.read()) > 0)
		{
			bos.write(b);
		}

		return new String(bos.toByteArray(), mEncoding);
	}

	// mb_u_int32: seven bits a byte, high bit set on all but the last byte
	private long readMultiByteInt() throws IOException
	{
		long val = 0;
		int b;
		do
		{
			b = mInput.read();
			if (b < 0)
				throw new IOException("truncated WBXML length");
			val = (val << 7) | (b & 0x7F);
		}
		while ((b & 0x80) != 0);

		return val;
	}
}
