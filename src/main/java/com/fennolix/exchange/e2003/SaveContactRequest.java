/*
 * Builds a WebDAV PROPPATCH request that writes a Contact's fields to an Exchange item as one
 * propertyupdate document. The constructor stores the contact and user ID. getRequestBody then
 * asks one helper per field group (three addresses, phones, emails, company, personal dates, note)
 * for an XML fragment and joins them after the name elements in a fixed order inside a single
 * set/prop block. Helpers return an empty string when their fields are absent, so missing data
 * adds nothing. Text values pass through escapeXml before insertion, while dates go through
 * ExchangeDateFormats.
 */
package com.fennolix.exchange.e2003;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;

import java.util.Hashtable;

public class SaveContactRequest extends WebDavRequest
{
    protected static final String OPERATION = "PROPPATCH";

    protected String rootPath = null; 
    
	protected String mUserID = null;
	protected Contact mContact = null; 
	
	public SaveContactRequest(Contact ct, String userID)
    {
		mContact = ct; 
		mUserID = userID;
        // Forms the user's folder root as /<OWAFolderName>/<userID>, with the user ID inserted as
        // given.
        rootPath = "/" + AccountParameters.OWAFolderName + "/" + mUserID; 

    }


	@Override
	public String getRequestBody() {
		StringBuilder sb = new StringBuilder(); 
		
		// Every prefix used by the fragments below (g, c, e, mail) must be declared on the root
		// element here, or the body is not well-formed XML.
		String strXMLNSInfo = "xmlns:g=\"DAV:\" xmlns:c=\"urn:schemas:contacts:\" " + 
		"xmlns:e=\"http://schemas.microsoft.com/exchange/\" " + 
		"xmlns:mapi=\"http://schemas.microsoft.com/mapi/\" " +  
	 	"xmlns:x=\"xml:\" xmlns:cal=\"urn:schemas:calendar:\" xmlns:mail=\"urn:schemas:httpmail:\" "; 
	 	
		
		String strNameInfo = ""; 
		// full accumulates "Last, First MI", adding a separator only when something precedes it:
		// Doe, Jane and Q give "Doe, Jane Q", and Jane plus Q alone give "Jane Q".
		String full = ""; 
		if (mContact.LastName != null)
		{
			strNameInfo += "<c:sn>" + escapeXml(mContact.LastName) + "</c:sn>"; 
			full = mContact.LastName; 
		}
		if (mContact.FirstName != null)
		{
			strNameInfo += "<c:givenName>" + escapeXml(mContact.FirstName) + "</c:givenName>"; 
			if (full.length() != 0)
			{
				full += ", ";
			}
			full += mContact.FirstName; 
		}
		if (mContact.MI != null)
		{
			strNameInfo += "<c:middlename>" + escapeXml(mContact.MI) + "</c:middlename>"; 
			if (full.length() != 0)
			{
				full += " "; 
			}
			full += mContact.MI; 
		}
		
		// An explicit FullName wins for cn, fileas and subject. Otherwise the built name is used,
		// which is the empty string when no name part is set, so these three elements are always
		// written.
		if (mContact.FullName != null)
		{
			strNameInfo += "<c:cn>" + escapeXml(mContact.FullName) + "</c:cn>"; 
			strNameInfo += "<c:fileas>" + escapeXml(mContact.FullName) + "</c:fileas>"; 
			strNameInfo += "<mail:subject>" + escapeXml(mContact.FullName) + "</mail:subject>"; 
		}	
		else
		{
			strNameInfo += "<c:cn>" + escapeXml(full) + "</c:cn>"; 
			strNameInfo += "<c:fileas>" + escapeXml(full) + "</c:fileas>"; 
			strNameInfo += "<mail:subject>" + escapeXml(full) + "</mail:subject>"; 
		}
		
		// Business, home and other addresses share one line layout but map to different element
		// names.
		String strBusinessAddrInfo = getAddressInfo(mContact.WAddress); 
		
		String strHomeAddrInfo = getHomeAddressInfo(mContact.HAddress); 
		
		String strOtherAddrInfo = getOtherAddressInfo(mContact.OAddress); 

		String strPhoneInfo = getPhoneInfo(mContact); 
		
		String strEmailInfo = getEmailInfo(mContact); 

		String strOrganizationalInfo = getCompanyInfo(mContact); 

		String strPersonalInfo = getPersonalInfo(mContact); 
		
		String strTextDescription = getNote(mContact); 

		// contentclass and outlookmessageclass are always sent, marking the item as a person with
		// the IPM.Contact message class, whatever other fields are present.
		String sRequest = "<?xml version=\"1.0\"?>" + 
     	"<g:propertyupdate " + strXMLNSInfo + ">" + 
      	"<g:set>" + 
		"<g:prop>" +
		"<g:contentclass>urn:content-classes:person</g:contentclass>" + 
		"<e:outlookmessageclass>IPM.Contact</e:outlookmessageclass>" + 
		strNameInfo + 
		strBusinessAddrInfo + 
		strHomeAddrInfo + 
		strOtherAddrInfo + 
		strPhoneInfo + 
		strEmailInfo + 
		strOrganizationalInfo + 
		strPersonalInfo + 
		strTextDescription + 
	     "</g:prop>" + 
	     "</g:set>" +
	    "</g:propertyupdate>"; 

		return sRequest; 
	}
	
	private String getNote(Contact contact) {
		String pi = ""; 
		// Unlike most fields here, an empty note is skipped as well as a null one.
		if (contact.Note != null && contact.Note.length() > 0)
		{
			pi += "<mail:textdescription>" + escapeXml(contact.Note) +  "</mail:textdescription>"; 
		}
		return pi;
	}


	private String getPersonalInfo(Contact contact) {
		String pi = ""; 
		if (contact.SpouseName != null)
		{
			pi += "<c:spousecn>" + escapeXml(contact.SpouseName) +  "</c:spousecn>"; 
		}
		// Dates whose getTime() is 1 ms or less (the epoch or earlier) are treated as unset and
		// omitted.
		if (contact.WeddingAnniversary != null && contact.WeddingAnniversary.getTime() > 1)
		{
			pi += "<c:weddinganniversary>" + ExchangeDateFormats.convertToExchangeDate(contact.WeddingAnniversary) + "</c:weddinganniversary>";
		}
		if (contact.Birthday != null && contact.Birthday.getTime() > 1)
		{
			pi += "<c:bday>" + ExchangeDateFormats.convertToExchangeDate(contact.Birthday) + "</c:bday>";
		}
		return pi;
	}


	private String getCompanyInfo(Contact contact) {
		String co = ""; 
		// A non-null but empty string still produces an empty element, as with the email and phone
		// fields.
		if (contact.Organization != null)
		{
			co += "<c:o>" + escapeXml(contact.Organization) + "</c:o>"; 
		}
		if (contact.Title != null)
		{
			co += "<c:title>" + escapeXml(contact.Title) + "</c:title>"; 
		}
		
		return co; 
	}


	private String getEmailInfo(Contact contact) {
		String eml = ""; 
		if (contact.Email1 != null)
		{
			eml += "<c:email1>" + escapeXml(contact.Email1) + "</c:email1>"; 
		}
		if (contact.Email2 != null)
		{
			eml += "<c:email2>" + escapeXml(contact.Email2) + "</c:email2>"; 
		}
		if (contact.Email3 != null)
		{
			eml += "<c:email3>" + escapeXml(contact.Email3) + "</c:email3>"; 
		}
		return eml;
	}


	private String getPhoneInfo(Contact contact) {
		String ph = ""; 
		if (contact.HPhone != null)
		{
			ph += "<c:homePhone>" + escapeXml(contact.HPhone) + "</c:homePhone>"; 
		}
		if (contact.HFax != null)
		{
			ph += "<c:homefax>" + escapeXml(contact.HFax) + "</c:homefax>"; 
		}
		if (contact.MPhone != null)
		{
			ph += "<c:mobile>" + escapeXml(contact.MPhone) + "</c:mobile>"; 
		}
		if (contact.OFax != null)
		{
			ph += "<c:otherfax>" + escapeXml(contact.OFax) + "</c:otherfax>"; 
		}
		if (contact.WPhone != null)
		{
			ph += "<c:telephoneNumber>" + escapeXml(contact.WPhone) + "</c:telephoneNumber>"; 
		}
		if (contact.WFax != null)
		{
			ph += "<c:facsimiletelephonenumber>" + escapeXml(contact.WFax) + "</c:facsimiletelephonenumber>"; 
		}
		
		
		return ph;
	}


	/**
	 * Escapes the whole address, then splits it on "\n" and maps lines by position: street, city
	 * (c:l), state, postal code, country. Empty lines are skipped but keep their slot, and lines
	 * past the fifth are dropped. For example, "1 Main St\nSpringfield\n\n12345" yields street, l
	 * and postalcode only. Escaping first is harmless to the split because escapeXml leaves
	 * newlines untouched.
	 */
	private String getAddressInfo(String address) {
		String addr; 
		if (address == null)
		{
			addr = ""; 
		}	
		else
		{
			addr = ""; 
			String[] splat = escapeXml(address).split("\n"); 
			if (splat.length > 0 && splat[0].length() > 0){
				addr += "<c:street>" + splat[0] + "</c:street>"; 
			}
			if (splat.length > 1 && splat[1].length() > 0){
				addr += "<c:l>" + splat[1] + "</c:l>"; 
			}
			if (splat.length > 2 && splat[2].length() > 0){
				addr += "<c:st>" + splat[2] + "</c:st>"; 
			}
			if (splat.length > 3 && splat[3].length() > 0){
				addr += "<c:postalcode>" + splat[3] + "</c:postalcode>"; 
			}
			if (splat.length > 4 && splat[4].length() > 0){
				addr += "<c:co>" + splat[4] + "</c:co>"; 
			}
				
		}
		return addr;
	}

	

	/**
	 * Same five-line layout as getAddressInfo, written to the home address elements.
	 */
	private String getHomeAddressInfo(String address) {
		String addr; 
		if (address == null)
		{
			addr = ""; 
		}	
		else
		{
			addr = ""; 
			String[] splat = escapeXml(address).split("\n"); 
			if (splat.length > 0 && splat[0].length() > 0){
				addr += "<c:homestreet>" + splat[0] + "</c:homestreet>"; 
			}
			if (splat.length > 1 && splat[1].length() > 0){
				addr += "<c:homeCity>" + splat[1] + "</c:homeCity>"; 
			}
			if (splat.length > 2 && splat[2].length() > 0){
				addr += "<c:homeState>" + splat[2] + "</c:homeState>"; 
			}
			if (splat.length > 3 && splat[3].length() > 0){
				addr += "<c:homePostalCode>" + splat[3] + "</c:homePostalCode>"; 
			}
			if (splat.length > 4 && splat[4].length() > 0){
				addr += "<c:homeCountry>" + splat[4] + "</c:homeCountry>"; 
			}
				
		}
		return addr;
	}


	/**
	 * Same layout again for the other address, except the fourth line goes to otherpostofficebox
	 * instead of a postal code element.
	 */
	private String getOtherAddressInfo(String address) {
		String addr; 
		if (address == null)
		{
			addr = ""; 
		}	
		else
		{
			addr = ""; 
			String[] splat = escapeXml(address).split("\n"); 
			if (splat.length > 0 && splat[0].length() > 0){
				addr += "<c:otherstreet>" + splat[0] + "</c:otherstreet>"; 
			}
			if (splat.length > 1 && splat[1].length() > 0){
				addr += "<c:othercity>" + splat[1] + "</c:othercity>"; 
			}
			if (splat.length > 2 && splat[2].length() > 0){
				addr += "<c:otherstate>" + splat[2] + "</c:otherstate>"; 
			}
			if (splat.length > 3 && splat[3].length() > 0){
				addr += "<c:otherpostofficebox>" + splat[3] + "</c:otherpostofficebox>"; 
			}
			if (splat.length > 4 && splat[4].length() > 0){
				addr += "<c:othercountry>" + splat[4] + "</c:othercountry>"; 
			}
				
		}
		return addr;
	}

	/**
	 * Replaces the five XML special characters so field text cannot alter the element markup, e.g.
	 * "A&B" becomes "A&amp;B". Null is returned unchanged.
	 */
	private static String escapeXml(String s) {
		if (s == null)
		{
			return s; 
		}
		StringBuilder b = new StringBuilder(s.length()); 
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i); 
			switch (c)
			{
				case '&': b.append("&amp;"); break; 
				case '<': b.append("&lt;"); break; 
				case '>': b.append("&gt;"); break; 
				case '"': b.append("&quot;"); break; 
				case '\'': b.append("&apos;"); break; 
				default: b.append(c); 
			}
		}
		return b.toString(); 
	}

	@Override
	public Hashtable<String,String> getRequestHeaders()
	{
		Hashtable<String,String> hdrs = new Hashtable<String, String>(); 
		// Depth 0 limits the property update to the target resource itself, not to any children.
		hdrs.put("Depth", "0"); 
		return hdrs; 
	}

	@Override
	public String getRequestOperation() {
		return OPERATION; 
	}

}
