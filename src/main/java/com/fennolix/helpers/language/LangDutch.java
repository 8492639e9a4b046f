/*
 * Supplies fixed folder names for the "Dutch" key in LanguageHelpers through the six LanguageInfo
 * getters. The inherited Real getters return the same strings.
 */
package com.fennolix.helpers.language;

public class LangDutch extends LanguageInfo {

    public final static String FOLDER_INBOX = "Postvak IN";
    public final static String FOLDER_CONTACTS = "Contactpersonen";
    public final static String FOLDER_CALENDAR = "Agenda";
    public final static String FOLDER_DRAFTS = "Concepten";
    public final static String FOLDER_TASKS = "Taken";
    /**
     * Only this name carries percent escapes; the rest are plain text, and callers get each form
     * exactly as written.
     */
    public final static String FOLDER_DELETEDITEMS = "Verwijderde%20items";
	
    @Override
	public String getInboxFolderName()
		{
			return FOLDER_INBOX;
		}
    @Override
	public String getContactsFolderName()
		{
			return FOLDER_CONTACTS;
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
