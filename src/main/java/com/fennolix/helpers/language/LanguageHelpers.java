/*
 * Keeps one process-wide current language and answers folder-name queries against it. The first
 * setLanguage or getLanguage call fills a static map with one LanguageInfo per language key.
 * setLanguage then picks the current entry, and each get...Name method either delegates to that
 * entry or returns an English literal while none is selected.
 */
package com.fennolix.helpers.language;

import java.util.HashMap;

public class LanguageHelpers {

	
	public final static String LANGUAGE_ENGLISH = "English";	
	private final static String LANGUAGE_GERMAN = "German";	
	private final static String LANGUAGE_SWEDISH = "Swedish";	
	private final static String LANGUAGE_DUTCH = "Dutch";	
	private final static String LANGUAGE_FRENCH = "French";	
	private final static String LANGUAGE_CZECH = "Czech";	
	private final static String LANGUAGE_POLISH = "Polish";
	private final static String LANGUAGE_NORWEGIAN = "Norwegian";
	private final static String LANGUAGE_SERBIAN = "Serbian";
	private final static String LANGUAGE_ITALIAN = "Italian";
    private static final String LANGUAGE_SPANISH = "Spanish";

	/**
	 * Written together with mLanguageInfo by setLanguage, so the two fields are either both set or
	 * both null.
	 */
	static String mLanguageKey = null;	
	static LanguageInfo mLanguageInfo = null;	
	static HashMap<String, LanguageInfo> mLanguages = null;	
	  
	/**
	 * The current selection is cleared before the lookup, so a key that doesn't match exactly
	 * leaves no language selected. For example, setLanguage("german") misses the "German" entry,
	 * and getInboxName() then returns "Inbox". Exceptions are swallowed, so the call never throws.
	 */
	public static void setLanguage(String languageKey)
		{			
			try
				{
                if (mLanguages == null)
                    initLanguages();
                mLanguageKey = null;
                mLanguageInfo = null;
                if (mLanguages.containsKey(languageKey))
                    {
                    mLanguageInfo = mLanguages.get(languageKey);                                        
                    mLanguageKey = languageKey;                    
                    }              
				}
			catch(Exception ex)
				{					
				}
		}	

   /**
    * Each language gets one instance, which is reused for every later lookup, so setLanguage and
    * getLanguage both hand out these shared objects.
    */
   private static void initLanguages() {
		mLanguages = new HashMap<String, LanguageInfo>();	                   
		
		mLanguages.put(LANGUAGE_ENGLISH,	new LangEnglish());
		mLanguages.put(LANGUAGE_GERMAN,		new LangGerman());
		mLanguages.put(LANGUAGE_SWEDISH,	new LangSwedish());	 	
		mLanguages.put(LANGUAGE_DUTCH,		new LangDutch());
        mLanguages.put(LANGUAGE_FRENCH,	    new LangFrench());
        mLanguages.put(LANGUAGE_CZECH,	    new LangCzech());
        mLanguages.put(LANGUAGE_POLISH,	    new LangPolish());
        mLanguages.put(LANGUAGE_NORWEGIAN,	new LangNorwegian());
        mLanguages.put(LANGUAGE_SERBIAN,	new LangSerbian());
        mLanguages.put(LANGUAGE_ITALIAN,	new LangItalian());
        mLanguages.put(LANGUAGE_SPANISH,	new LangSpanish());
		}
	
	
	public static String getInboxName()		
		{
			if (mLanguageInfo == null)
				return "Inbox";
			return mLanguageInfo.getInboxFolderName();
		}	

	/**
	 * Delegates to the Real variant, which matches getInboxName unless a LanguageInfo subclass
	 * overrides getInboxFolderNameReal.
	 */
	public static String getInboxNameReal()		
		{
			if (mLanguageInfo == null)
				return "Inbox";
			return mLanguageInfo.getInboxFolderNameReal();
		}	
	
	public static String getContactsName()		
		{
			if (mLanguageInfo == null)
				return "Contacts";
			return mLanguageInfo.getContactsFolderName();
		}	
	public static String getCalendarName()		
		{
			if (mLanguageInfo == null)
				return "Calendar";
			return mLanguageInfo.getCalendarFolderName();
		}

	public static String getCalendarNameReal()		
	{
		if (mLanguageInfo == null)
			return "Calendar";
		return mLanguageInfo.getCalendarFolderNameReal();
	}
	
	
	/**
	 * Builds a fresh array on each call, holding the same eleven keys that initLanguages
	 * registers, so every entry is accepted by setLanguage.
	 */
	public static String[] getLanguageArray()
		{
		return new String[]
			{
			LANGUAGE_CZECH,
			LANGUAGE_DUTCH,
			LANGUAGE_ENGLISH,
			LANGUAGE_GERMAN,			
			LANGUAGE_FRENCH,
			LANGUAGE_ITALIAN,
			LANGUAGE_NORWEGIAN,
			LANGUAGE_POLISH,
			LANGUAGE_SERBIAN,
            LANGUAGE_SPANISH,
			LANGUAGE_SWEDISH
			};
		}

	
	public static String getDraftsName()		
		{
			if (mLanguageInfo == null)
				return "Drafts";
			return mLanguageInfo.getDraftsFolderName();
		}
	
	/**
	 * The fallback stays percent-escaped, the same form LangEnglish uses.
	 */
	public static String getDeletedsName()		
		{
			if (mLanguageInfo == null)
				return "Deleted%20Items";
			return mLanguageInfo.getDeletedsFolderName();
		}

	/**
	 * This command path is the same for every language and does not depend on the current
	 * selection.
	 */
	private final static String GAL_CMD =  "/?Cmd=galfind";
	public static String getGalCMD()		
		{
			return GAL_CMD;
		}
	

	/**
	 * Looks up a language without changing the current selection. An unknown key returns null.
	 */
	public static LanguageInfo getLanguage(String languageKey)
		{
			try
				{
                if (mLanguages == null)
                    initLanguages();
                if (mLanguages.containsKey(languageKey))
                    return mLanguages.get(languageKey);
				}
			catch(Exception ex)
				{					
				}
			return null;
		}

	public static String getTasksName() {
		if (mLanguageInfo == null)
			return "Tasks";
		return mLanguageInfo.getTasksFolderName();
	}
}
