/*
 * Supplies fixed folder names for the "German" key through the six LanguageInfo getters. The
 * inherited Real getters return the same strings.
 */
package com.fennolix.helpers.language;

public class LangGerman extends LanguageInfo {

    public final static String FOLDER_INBOX = "Posteingang";
    public final static String FOLDER_CONTACTS = "Kontakte";
    public final static String FOLDER_CALENDAR = "Kalender";
    /**
     * Drafts and deleted items are percent-escaped while the other four names are plain text.
     * Callers receive each form exactly as written.
     */
    public final static String FOLDER_DRAFTS = "Entw%C3%BCrfe";
    public final static String FOLDER_TASKS = "Aufgaben";
    public final static String FOLDER_DELETEDITEMS = "Gel%C3%B6schte%20Objekte";
	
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
