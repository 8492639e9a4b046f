/*
 * Writes a WBXML token stream to an OutputStream, using part of the XmlSerializer interface plus
 * its own integer-token methods. setOutput(OutputStream, String) must be called first, because
 * every writing method uses mOutput and that field starts as null. After that, a caller writes the
 * header with startDocument, switches code pages with setCodePage or setCodePageIfChanged, and
 * emits startTag(int, boolean), text(String) and endTag() in nesting order. Most of the other
 * interface methods write nothing and return null, 0 or false.
 */
package com.fennolix.wbxml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

public class WBXMLSerializer implements XmlSerializer 
{

	/**
	 * Set only by setOutput(OutputStream, String); the Writer overload leaves it untouched.
	 */
	protected OutputStream mOutput=null;
    public static final byte WBX_CP_PREFIX              = 0x00;
    public static final byte WBX_OPAQUE_PREFIX          = (byte) 0xC3;
             
    /**
     * ORed into a tag token to mark that the element has content, as startTag(int, boolean) does.
     */
    public static final byte WBX_FLAG_HAS_CONTENT       = 0x40;
    public static final byte WBX_END_TAG                = 0x01;
    
    /**
     * Inline strings are written as this marker, then the UTF-8 bytes, then WBX_INLINE_STRING_END.
     */
    public static final byte WBX_INLINE_STRING		= 0x03;
    public static final byte WBX_INLINE_STRING_END                = 0x00;

    public static final byte WBX_DOC_ENDED              = (byte) 0xFF;
    /**
     * Header bytes, written by startDocument in the order version, UPI, charset, string table
     * length; a zero table length means no string table follows.
     */
    public static final byte HDR_WBXML_VERSION_13    		= 0x03;
    public static final byte HDR_STRING_TABLE_LEN      = 0x0;
    public static final byte HDR_CHARSET_UTF8      = 0x6A;
    public static final byte HDR_WBXML_UPI      = 0x01;

  
	@Override
	public XmlSerializer attribute(String arg0, String arg1, String arg2)
			throws IOException, IllegalArgumentException, IllegalStateException {
		return null;
	}

	@Override
	public void cdsect(String arg0) throws IOException,
			IllegalArgumentException, IllegalStateException {

	}

	@Override
	public void comment(String arg0) throws IOException,
			IllegalArgumentException, IllegalStateException {

	}

	@Override
	public void docdecl(String arg0) throws IOException,
			IllegalArgumentException, IllegalStateException {

	}

	@Override
	public void endDocument() throws IOException, IllegalArgumentException,
			IllegalStateException {

	}

	@Override
	public XmlSerializer endTag(String arg0, String arg1) throws IOException,
			IllegalArgumentException, IllegalStateException {
		// Writes the same end token as endTag() and ignores the namespace and name.
		mOutput.write(WBX_END_TAG);
		return this;
	}

	@Override
	public void entityRef(String arg0) throws IOException,
			IllegalArgumentException, IllegalStateException {

	}

	@Override
	public void flush() throws IOException {

	}

	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public boolean getFeature(String arg0) {
		return false;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public String getPrefix(String arg0, boolean arg1)
			throws IllegalArgumentException {
		return null;
	}

	@Override
	public Object getProperty(String arg0) {
		return null;
	}

	@Override
	public void ignorableWhitespace(String arg0) throws IOException,
			IllegalArgumentException, IllegalStateException {

	}

	@Override
	public void processingInstruction(String arg0) throws IOException,
			IllegalArgumentException, IllegalStateException {

	}

	@Override
	public void setFeature(String arg0, boolean arg1)
			throws IllegalArgumentException, IllegalStateException {

	}

	@Override
	public void setOutput(Writer arg0) throws IOException,
			IllegalArgumentException, IllegalStateException {

	}

	@Override
	public void setOutput(OutputStream arg0, String arg1) throws IOException,
			IllegalArgumentException, IllegalStateException {
		// The encoding argument is ignored, since text(String) always encodes UTF-8.
		mOutput=arg0;

	}

	@Override
	public void setPrefix(String arg0, String arg1) throws IOException,
			IllegalArgumentException, IllegalStateException {

	}

	@Override
	public void setProperty(String arg0, Object arg1)
			throws IllegalArgumentException, IllegalStateException {

	}

	@Override
	public XmlSerializer startTag(String arg0, String arg1) throws IOException,
			IllegalArgumentException, IllegalStateException {
		return null;
	}

	/**
	 * Tracks the last page written by setCodePage or setCodePageIfChanged and starts at 0.
	 */
	byte mCurrentCodePage=0;
	public XmlSerializer text(char[] arg0, int arg1, int arg2)
			throws IOException, IllegalArgumentException, IllegalStateException {
		return null;
	}
	@Override
	public void startDocument(String encoding, Boolean standalone)
			throws IOException, IllegalArgumentException, IllegalStateException {
        mOutput.write(HDR_WBXML_VERSION_13);
        mOutput.write(HDR_WBXML_UPI);
        mOutput.write(HDR_CHARSET_UTF8);
        mOutput.write(HDR_STRING_TABLE_LEN);

	}

	/**
	 * Only the low eight bits of the int reach the stream, so tag codes must fit in a byte. For
	 * example, iCode 0x05 writes 0x45 when hasText is true and 0x05 when it is false.
	 */
	public XmlSerializer startTag(int iCode,boolean hasText) throws IOException
	{
		if(hasText)
		{
			mOutput.write(iCode|WBX_FLAG_HAS_CONTENT);
		}
		else
		{
			mOutput.write(iCode);
		}
        return this;
	}
	
	public XmlSerializer endTag( ) throws IOException
	{		
			mOutput.write(WBX_END_TAG);
			return this;			
	}
	
	public XmlSerializer text(String value) throws IOException,
			IllegalArgumentException, IllegalStateException {
		// Null or empty text writes nothing at all, not even the inline string markers, so an
		// element flagged as having content gets no string token.
		if(value==null || value.length()==0)
			return this;
		mOutput.write(WBX_INLINE_STRING);
		mOutput.write(value.getBytes("UTF-8"));
		mOutput.write(WBX_INLINE_STRING_END);
		return this;
	}
	/**
	 * Always writes the switch, even when the page is already current.
	 */
	public void setCodePage(byte codePageId) throws IOException
	{
       mOutput.write(WBX_CP_PREFIX);
       mOutput.write(codePageId);
       mCurrentCodePage=codePageId;
    	   
	}
	public void setCodePageIfChanged(byte codePageId) throws IOException
	{
		// Skips the write when the page is unchanged. Because the field starts at 0, a first call
		// with 0 writes nothing, while a first call with 1 writes 0x00 0x01.
		if(mCurrentCodePage!=codePageId)
		{
			mOutput.write(WBX_CP_PREFIX);
			mOutput.write(codePageId);
			mCurrentCodePage=codePageId;
		}
	}
	


}
