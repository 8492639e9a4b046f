package com.fennolix.exchange.e2003;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the multistatus answer of an X-MS-ENUMATTS request into a MailMessage.AttachmentList:
 * one "href\tname" line per attachment. The href is what downloadAttachmentToFile fetches.
 */
public class AttachmentEnumResponse
{
	/**
	 * Returns null when the body holds no attachment or cannot be parsed, so the caller keeps the
	 * list it had.
	 */
	public String getAttachmentList(String body)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			XmlPullParserFactory parserFact = XmlPullParserFactory.newInstance();
			parserFact.setNamespaceAware(true);
			XmlPullParser xpp = parserFact.newPullParser();
			xpp.setInput(new StringReader(body));

			int currEvent = xpp.getEventType();
			while (currEvent != XmlPullParser.END_DOCUMENT)
			{
				if (currEvent == XmlPullParser.START_TAG && xpp.getName().equals("response"))
				{
					String line = processResponseNode(xpp);
					if (line != null)
					{
						if (sb.length() > 0)
							sb.append("\n");
						sb.append(line);
					}
				}
				currEvent = xpp.next();
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * Leaves the parser on the response end tag. The href must come before the propstat.
	 */
	private String processResponseNode(XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		String href = null;
		String name = null;
		int currEvent = xpp.getEventType();
		while (currEvent != XmlPullParser.END_TAG || !xpp.getName().equals("response"))
		{
			if (currEvent == XmlPullParser.START_TAG && xpp.getName().equals("href"))
			{
				href = xpp.nextText();
			}
			else if (currEvent == XmlPullParser.START_TAG && xpp.getName().equals("propstat"))
			{
				PropstatInfo psi = PropstatInfo.parsePropStat(xpp);
				if (psi != null && psi.StatusCode == 200)
					name = getName(psi);
			}
			currEvent = xpp.next();
		}
		if (href == null || href.length() == 0)
			return null;
		if (name == null || name.length() == 0)
		{
			// no name property: the last part of the href, decoded
			String last = href.endsWith("/") ? href.substring(0, href.length() - 1) : href;
			name = URLDecoder.decode(last.substring(last.lastIndexOf('/') + 1), "UTF-8");
		}
		return href + "\t" + name;
	}

	// attachment file name, long name (PR_ATTACH_LONG_FILENAME), short name, then display name
	private String getName(PropstatInfo psi)
	{
		String[] props = { "attachmentfilename", "x3707001f", "x3704001f", "cn", "displayname" };
		for (String p : props)
		{
			String s = psi.getStringProperty(p);
			if (s != null && s.length() > 0)
				return s;
		}
		return null;
	}
}
