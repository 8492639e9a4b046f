/*
 * Defines the folder names each language must supply through six abstract getters. Two Real
 * getters default to the plain names, so a subclass overrides them only when it needs a second
 * form.
 */
package com.fennolix.helpers.language;

abstract public class LanguageInfo {

	public abstract String getInboxFolderName();
	
	abstract public String getContactsFolderName();
	abstract public String getCalendarFolderName();

	abstract public String getDraftsFolderName();
	abstract public String getDeletedsFolderName();
	
	abstract public String getTasksFolderName();
	
	public String getCalendarFolderNameReal()
	{
		return getCalendarFolderName();			
	}
	
	public String getInboxFolderNameReal()
	{
		return getInboxFolderName();
	}
	
}
