/*
 * Splits raw recipient text such as `Name <addr>`, `addr (Name)` or a bare address into a name and
 * an address, and formats them back. The constructor splits a single entry with tryExtractName and
 * tryExtractEmail, checks the address against mMailPattern to set bSMTPStyle, and falls back to
 * the text before '@' when no name is found. ParseAddresses splits a whole list on angle brackets
 * and builds one instance per bracketed address.
 */
package com.fennolix.nitroid.helpers;

import com.fennolix.data.appobjects.Contact;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Addressee
{
	protected static Pattern mMailPattern = Pattern.compile(".+@.+\\.[a-z]+");

	public Contact tdContact = null;
	public String Name = null;
	public String Email = null;
	public boolean bSMTPStyle = true;

	public Addressee(String semail, String name)
	{
		if ((name == null) || (name.length() == 0))
		{
			name = tryExtractName(semail);
			semail = tryExtractEmail(semail);
		}

		bSMTPStyle = IsValidEmail(semail);
		Email = semail;
		Name = name;

		if ((name == null) || (name.length()<=0))
		{
			Name = extractNameFromEmail(semail);
		}
	}

	/**
	 * Returns the text after the last '=', or the input unchanged (null included) when it has no
	 * '='.
	 */
	public static String getEmailFromX400(String s)
	{
		String s1;
		if ((s != null) && s.contains("="))
		{
			int i = s.lastIndexOf('=');
			if (i < 0)
			{
				s1 = s;
			}
			else
			{
				s1 = s.substring(i + 1);
			}
		}
		else
		{
			s1 = s;
		}
		return s1;
	}


	public static String canonicalizeAddressList(String al)
	{
		// replace the comma with a semi colon
		String sAdd = "";
		String s;
		if ((al == null) || (al.length() == 0))
		{
			s = al;
		}
		else
		{
			try
			{
				al = al.replace(">,", ">;");
				boolean bExpectEmail = true;
				boolean bInEmail = false;
				for (int i = al.length() - 1; i >= 0; i--)
				{
					char ch = al.charAt(i);
					if ((ch == '>') && bExpectEmail)
					{
						sAdd = ch + sAdd;
						bExpectEmail = false;
						bInEmail = true;
					}
					else if ((ch == '>') && !bExpectEmail)
					{
						sAdd = '}' + sAdd;
					}
					else if ((ch == '<') && bInEmail)
					{
						sAdd = ch + sAdd;
						bExpectEmail = false;
						bInEmail = false;
					}
					else if ((ch == '<') && !bInEmail)
					{
						sAdd = '{' + sAdd;
						bExpectEmail = false;
						bInEmail = false;
					}
					else if ((ch == ';') && (bInEmail == false) && (bExpectEmail == false))
					{
						sAdd = ';' + sAdd;
						bExpectEmail = true;
					}
					else
					{
						sAdd = ch + sAdd;
					}

				}
			}
			catch (Exception e)
			{
				sAdd = al;
			}
			s = sAdd.replaceAll("\"", "");
		}
		return s;
	}

	public static String tryExtractEmail(String semail)
	{
		String sname;
		if (semail == null)
		{
			sname = null;
		}
		else
		{
			sname = tryExtractName(semail);
			if (!IsValidEmail(sname))
			{
				// if not, try and locate Email address between angular brackets
				int ndxPar = semail.indexOf('(');
				int ndxAng = semail.indexOf('<');

				if (ndxAng >= 0)
				{
					int ndxClose = semail.indexOf('>', ndxAng);
					if (ndxClose > ndxAng)
					{
						sname = semail.substring(ndxAng + 1, ndxClose);
						return sname;
					}
				}

				if (ndxPar > 0)
				{
					sname = semail.substring(0, ndxPar);
				}
				else
				{
					sname = semail;
				}
			}
		}
		return sname;
	}

	public static String tryExtractName(String semail)
	{
		String s;
		if (semail == null)
		{
			s = "";
		}
		else
		{
			String sName = "";
			int ndxPar = semail.indexOf('(');
			int ndxAng = semail.indexOf('<');
			if (ndxPar >= 0)
			{
				int ndxClose = semail.indexOf(')', ndxPar);
				if (ndxClose > ndxPar)
				{
					sName = semail.substring(ndxPar + 1, ndxClose);
				}
			}

			if (ndxAng > 0)
			{
				// assume this is in the format name <email address>
				sName = semail.substring(0, ndxAng);
			}
			sName = sName.trim();
			if (sName.startsWith(";") || sName.startsWith(","))
			{
				sName = sName.substring(1);
			}
			if (sName.endsWith(";") || sName.endsWith(","))
			{
				sName = sName.substring(0, sName.length()-1);
			}

			s = sName.replace("\"", "");
		}
		return s;
	}

	/**
	 * Returns "" for null, null when the address failed validation, and otherwise the text before
	 * '@'; it relies on bSMTPStyle being set first.
	 */
	private String extractNameFromEmail(String semail)
	{
		String sname;
		if (semail == null)
		{
			sname = "";
		}
		else if (!bSMTPStyle)
		{
			sname = null;
		}
		else
		{
			int i = semail.indexOf('@');
			sname = null;
			if (i > 0)
			{
				sname = semail.substring(0, i);
			}
		}
		return sname;
	}

	public static boolean IsValidEmail(String currAddr)
	{
		boolean matchFound;
		if (currAddr == null)
		{
			matchFound = false;
		}
		else
		{
			// check against the mail address pattern
			Matcher m = mMailPattern.matcher(currAddr);
			matchFound = m.matches();
		}
		return matchFound;
	}

	@Override
	public String toString()
	{
		return bSMTPStyle && (Email != null) && (Email.length()>0)? Name + "<" + Email + ">" : Name;
	}

	public static ArrayList<Addressee> ParseAddresses(String stradd)
	{
		ArrayList<Addressee> arr = new ArrayList<Addressee>();
		if ((stradd != null) && (stradd.length() != 0))
		{
			// parse the address
			String currName = "";
			String currAddr = "";
			boolean bInEmail = false;
			for (int i = 0; i < stradd.length(); i++)
			{
				char ch = stradd.charAt(i);
				if (ch == '<')
				{
					bInEmail = true;
				}
				else
				{
					if (bInEmail)
					{
						if (ch == '>')
						{
							bInEmail = false;
							if (currAddr.length() > 0)
							{
								arr.add(new Addressee(currAddr /* email */, currName.trim() /* name */ ));
							}
							currAddr = "";
							currName = "";
						}
						else
						{
							currAddr += ch;
						}
					}
					else
					{
						if ((ch != ';') && (ch != '"'))
						{
							currName += ch;
						}
					}
				}
			}
		}
		return arr;
	}

	public String getFormattedAddress()
	{
		String sadd = "";
		if (Name != null)
		{
			sadd += Name;
		}
		if (Email != null)
		{
			sadd += "<" + Email + ">";
		}
		return sadd;
	}
}
