/*
 * Supplies the Portuguese folder display names for the LanguageInfo contract. Each overriding
 * getter returns one of the public constants, so callers can ask for the inbox, contacts,
 * calendar, drafts, deleted-items or tasks folder name without knowing the language.
 */
package com.fennolix.helpers.language;

public class LangPortuguese extends LanguageInfo {

	public final static String FOLDER_INBOX = "A receber";
	public final static String FOLDER_DELETEDITEMS = "Itens Eliminados";
	public final static String FOLDER_CONTACTS = "Contactos";
	public final static String FOLDER_CALENDAR = "Calend\u00e1rio";
	public final static String FOLDER_DRAFTS = "Rascunhos";
	public final static String FOLDER_TASKS  = "Tarefas";
  
	@Override
	public String getInboxFolderName() {
		return FOLDER_INBOX;
	}
	
	@Override
	public String getContactsFolderName() {
		return FOLDER_CONTACTS;
	}

	@Override
	public String getCalendarFolderName() {
		return FOLDER_CALENDAR;
	}

	@Override
	public String getDraftsFolderName() {
		return FOLDER_DRAFTS;
	}

	@Override
	public String getDeletedsFolderName() {
		return FOLDER_DELETEDITEMS;
	}
	
	@Override
	public String getTasksFolderName() {
		return FOLDER_TASKS;
	}
}
