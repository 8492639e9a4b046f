/*
 * Supplies fixed folder names for the "Polish" key through the six LanguageInfo getters. The
 * inherited Real getters return the same strings.
 */
package com.fennolix.helpers.language;

public class LangPolish extends LanguageInfo {

    public final static String FOLDER_INBOX = "Skrzynka odbiorcza";
    public final static String FOLDER_CONTACTS = "Kontakty";
    public final static String FOLDER_CALENDAR = "Kalendarz";
    public final static String FOLDER_DRAFTS = "Wersje robocze";
    public final static String FOLDER_TASKS = "Zadania";
    /**
     * Only the deleted-items name carries percent escapes; the other five are plain text and are
     * returned as written.
     */
    public final static String FOLDER_DELETEDITEMS = "Elementy%20usuni%C4%99te";
	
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
