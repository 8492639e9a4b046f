package com.fennolix.nitroid.helpers;

import java.io.UnsupportedEncodingException;

/**
 * Makes a URL that is partly percent-encoded and partly raw (folder names with spaces or
 * accents) acceptable to java.net.URI. Spaces, non-ASCII and the other characters a URI may not
 * hold are percent-encoded as UTF-8. Escapes already present (%XX) and the URL's structure
 * (: / ? & = and the like) are kept. '#' is encoded too, since WebDAV URLs carry no fragment.
 */
public class SpecialCharEncoder
{
	private static final String KEEP = "-._~:/?&=@!$'()*+,;";

	public static String encode(String url)
	{
		if (url == null)
			return null;
		StringBuilder sb = new StringBuilder(url.length() + 16);
		int i = 0;
		while (i < url.length())
		{
			int cp = url.codePointAt(i);
			if (cp == '%' && i + 2 < url.length() && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2)))
			{
				sb.append('%');
			}
			else if (cp < 128 && (Character.isLetterOrDigit(cp) || KEEP.indexOf(cp) >= 0))
			{
				sb.append((char) cp);
			}
			else
			{
				try
				{
					for (byte b : new String(Character.toChars(cp)).getBytes("UTF-8"))
						sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
						  .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
				}
				catch (UnsupportedEncodingException e)
				{
					sb.append((char) cp);
				}
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	private static boolean isHex(char c)
	{
		return Character.digit(c, 16) >= 0 && c < 128;
	}
}
