package com.fennolix.helpers.language;

/**
 * Italian folder names. Inbox, contacts and calendar are plain (compared with the server's folder names); the
 * drafts, tasks and deleted-items names are percent-encoded where they hold a space or an accent,
 * as they also form WebDAV URL segments.
 */
public class LangItalian extends LanguageInfo {

    public final static String FOLDER_INBOX = "Posta in arrivo";
    public final static String FOLDER_CONTACTS = "Contatti";
    public final static String FOLDER_CALENDAR = "Calendario";
    public final static String FOLDER_DRAFTS = "Bozze";
    public final static String FOLDER_TASKS = "Attivit%C3%A0";
    public final static String FOLDER_DELETEDITEMS = "Posta%20eliminata";
	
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
