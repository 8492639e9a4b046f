package com.fennolix.helpers.language;

/**
 * Norwegian (bokmål) folder names. Inbox, contacts and calendar are plain (compared with the server's folder names); the
 * drafts, tasks and deleted-items names are percent-encoded where they hold a space or an accent,
 * as they also form WebDAV URL segments.
 */
public class LangNorwegian extends LanguageInfo {

    public final static String FOLDER_INBOX = "Innboks";
    public final static String FOLDER_CONTACTS = "Kontakter";
    public final static String FOLDER_CALENDAR = "Kalender";
    public final static String FOLDER_DRAFTS = "Kladd";
    public final static String FOLDER_TASKS = "Oppgaver";
    public final static String FOLDER_DELETEDITEMS = "Slettede%20elementer";
	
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
