/*
 * Supplies fixed folder names for the "French" key through the six LanguageInfo getters. The
 * inherited Real getters return the same strings.
 */
package com.fennolix.helpers.language;

public class LangFrench extends LanguageInfo {

    /**
     * No name here uses percent escapes; accented letters sit directly in the literals, so they
     * rely on the source being compiled with its own encoding.
     */
    public final static String FOLDER_INBOX = "Boîte de réception";
    public final static String FOLDER_CONTACTS = "Contacts";
    public final static String FOLDER_CALENDAR = "Calendrier";
    public final static String FOLDER_DRAFTS = "Brouillons";
    public final static String FOLDER_TASKS = "Tâches";
    public final static String FOLDER_DELETEDITEMS = "Éléments supprimés";
	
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
