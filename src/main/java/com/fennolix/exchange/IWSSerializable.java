package com.fennolix.exchange;

import org.xmlpull.v1.XmlPullParser;

/**
 * Implemented by the objects that WebServiceProxyBase puts into or reads out of a SOAP body.
 */
public interface IWSSerializable
{
	/**
	 * Appends this object as the element elementName (with its attributes and children) to sb.
	 * Returns false when nothing was written.
	 */
	boolean serialize(StringBuilder sb, String elementName, boolean bMessageLevel);

	/**
	 * Reads this object from the parser, which stands on the object's start tag, and leaves the
	 * parser on the object's end tag.
	 */
	void deserialize(XmlPullParser xpp, String elementName) throws Exception;
}
