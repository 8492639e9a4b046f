/*
 * Supplies fixed folder names for the "English" key through the six LanguageInfo getters. The
 * inherited Real getters return the same strings.
 */
package com.fennolix.helpers.language;

public class LangEnglish extends LanguageInfo {

    /**
     * These literals match the fallbacks LanguageHelpers returns when no language is selected, so
     * choosing English and choosing nothing give identical names.
     */
    public final static String FOLDER_INBOX = "Inbox";
    public final static String FOLDER_CONTACTS = "Contacts";
    public final static String FOLDER_CALENDAR = "Calendar";
    public final static String FOLDER_DRAFTS = "Drafts";
    public final static String FOLDER_TASKS = "Tasks";
    public final static String FOLDER_DELETEDITEMS = "Deleted%20Items";
	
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
