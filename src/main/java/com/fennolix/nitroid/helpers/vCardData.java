package com.fennolix.nitroid.helpers;

import com.fennolix.data.appobjects.Contact;

import java.util.ArrayList;

/**
 * A parsed vCard (2.1 or 3.0). Parameters are matched in both forms, "TEL;WORK;FAX" and
 * "TEL;TYPE=WORK;TYPE=FAX".
 */
public class vCardData extends BaseContentFile {

	public vCardData(ArrayList<ContentLine> lines)
	{
		mContents = lines;
	}

	/**
	 * Builds an unsaved Contact from the card. Only the first three e-mail addresses are kept.
	 */
	public Contact getContact()
	{
		Contact cnt = new Contact();

		ContentLine cl = getCommand("N");
		if(cl != null && cl.getValues() != null)
		{
			// N is Last;First;Middle;Prefix;Suffix. The parser drops empty parts, so a card with
			// no last name puts its first name in the last-name position.
			ArrayList<String> vals = cl.getValues();
			if(vals.size() > 0) cnt.LastName = unescape(vals.get(0));
			if(vals.size() > 1) cnt.FirstName = unescape(vals.get(1));
			if(vals.size() > 2) cnt.MI = unescape(vals.get(2));
		}
		cnt.FullName = getText("FN");
		if(StoopidHelpers.isNullOrEmpty(cnt.FullName))
		{
			String fn = (cnt.FirstName == null ? "" : cnt.FirstName) + " " + (cnt.LastName == null ? "" : cnt.LastName);
			cnt.FullName = fn.trim();
		}
		cnt.Organization = getText("ORG");
		cnt.Title = getText("TITLE");
		cnt.Note = getText("NOTE");

		cl = getCommand("BDAY");
		if(cl != null && cl.getValue() != null)
			cnt.Birthday = ExchangeDateFormats.parseDateOnly(cl.getValue());

		ArrayList<ContentLine> emails = getCommands("EMAIL");
		if(emails.size() > 0) cnt.Email1 = emails.get(0).getValue();
		if(emails.size() > 1) cnt.Email2 = emails.get(1).getValue();
		if(emails.size() > 2) cnt.Email3 = emails.get(2).getValue();

		ArrayList<ContentLine> tels = getCommands("TEL");
		for(int i = 0; i < tels.size(); i++)
		{
			ContentLine tel = tels.get(i);
			String no = tel.getValue();
			if(no == null)
				continue;
			if(hasParams(tel, "FAX", "WORK"))
				cnt.WFax = no;
			else if(hasParams(tel, "FAX", "HOME"))
				cnt.HFax = no;
			else if(hasParams(tel, "FAX", null))
				cnt.OFax = no;
			else if(hasParams(tel, "CELL", null))
				cnt.MPhone = no;
			else if(hasParams(tel, "WORK", null))
				cnt.WPhone = no;
			else if(hasParams(tel, "HOME", null))
				cnt.HPhone = no;
			else if(cnt.PrimaryPhone == null)
				cnt.PrimaryPhone = no;
		}

		ArrayList<ContentLine> adrs = getCommands("ADR");
		for(int i = 0; i < adrs.size(); i++)
		{
			ContentLine adr = adrs.get(i);
			// Address parts are kept one a line, as the providers store them.
			String sadr = unescape(adr.getCombinedStringValue().replace("\r\n", "\n"));
			if(hasParams(adr, "WORK", null))
				cnt.WAddress = sadr;
			else if(hasParams(adr, "HOME", null))
				cnt.HAddress = sadr;
			else
				cnt.OAddress = sadr;
		}
		return cnt;
	}

	private static boolean hasParams(ContentLine cl, String p1, String p2)
	{
		return cl.isParamsFound(p1, p2)
			|| cl.isParamsFound("TYPE=" + p1, p2 == null ? null : "TYPE=" + p2)
			|| cl.isParamsFound(p1, p2 == null ? null : "TYPE=" + p2)
			|| cl.isParamsFound("TYPE=" + p1, p2);
	}

	/**
	 * The value of the first line with the command, its parts joined again with ';', or null.
	 */
	protected String getText(String cmd)
	{
		ContentLine cl = getCommand(cmd);
		if(cl == null || cl.getValues() == null || cl.getValues().size() == 0)
			return null;
		return unescape(joinValues(cl.getValues()));
	}

	static String joinValues(ArrayList<String> vals)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < vals.size(); i++)
		{
			if(i > 0)
				sb.append(';');
			sb.append(vals.get(i));
		}
		return sb.toString();
	}

	/**
	 * Undoes the text escapes of vCard and iCalendar: \n, \, \; and \\.
	 */
	static String unescape(String s)
	{
		if(s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			if(ch == '\\' && i + 1 < s.length())
			{
				char nx = s.charAt(++i);
				sb.append(nx == 'n' || nx == 'N' ? '\n' : nx);
			}
			else
				sb.append(ch);
		}
		return sb.toString();
	}
}
