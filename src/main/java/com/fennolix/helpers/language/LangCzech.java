/*
 * Supplies folder names for the "Czech" key in LanguageHelpers. Contacts and drafts are plain
 * literals, while calendar, tasks and deleted items are percent-escaped. The inbox name is decoded
 * from UTF-8 bytes on every call.
 */
package com.fennolix.helpers.language;

import org.apache.http.util.EncodingUtils;

public class LangCzech extends LanguageInfo {

	/**
	 * These are raw UTF-8 bytes that EncodingUtils.getString turns into text. The inherited Real
	 * default also routes getInboxFolderNameReal to this decoded inbox name.
	 */
	public final static byte[] FOLDER_INBOX_BYTES = new byte[] { 68, 111, 114, 117, -60, -115, 101, 110, -61, -95, 32, 112, 111, -59, -95, 116, 97 };
	public final static byte[] FOLDER_CALENDAR_BYTES = new byte[] {75,97,108,101,110,100,-61,-95,-59,-103 };
   
    public final static String FOLDER_CONTACTS = "Kontakty";
    public final static String FOLDER_CALENDAR = "Kalend%C3%A1%C5%99";
    public final static String FOLDER_DRAFTS = "Koncepty";
    public final static String FOLDER_TASKS = "%C3%9Akoly";
    public final static String FOLDER_DELETEDITEMS = "Odstran%C4%9Bn%C3%A1%20po%C5%A1ta";
	
    @Override
	public String getInboxFolderName()
		{				
    		return EncodingUtils.getString(FOLDER_INBOX_BYTES,"UTF-8");
		}
    @Override
	public String getContactsFolderName()
		{
			return FOLDER_CONTACTS;
		}
    /**
     * Overrides the Real default, so the calendar name comes from the byte array while
     * getCalendarFolderName keeps returning the escaped constant.
     */
    @Override
	public String getCalendarFolderNameReal()
		{
    		return EncodingUtils.getString(FOLDER_CALENDAR_BYTES,"UTF-8");			
		}
    @Override
	public String getCalendarFolderName()
		{
			return FOLDER_CALENDAR;
		}
    @Override
	public String getDraftsFolderName()
		{
			return FOLDER_DRAFTS;
		}
	@Override
	public String getDeletedsFolderName()
		{		
			return FOLDER_DELETEDITEMS;
		}	
	@Override
	public String getTasksFolderName()
		{
			return FOLDER_TASKS;
		}
}
