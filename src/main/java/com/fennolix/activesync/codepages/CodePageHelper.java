package com.fennolix.activesync.codepages;

import java.util.ArrayList;

/**
 * Keeps the current code page and the stack of open tag names while a WBXML response is read.
 * Names come from the CodePages enums, so a path reads like "FolderSync/Changes/Add/ServerId".
 */
public class CodePageHelper
{
	private static final byte FLAG_HAS_CONTENT = 0x40;
	private static final byte TOKEN_MASK = 0x3F;

	private byte mCodePage;
	private ArrayList<String> mStack = new ArrayList<String>();

	/**
	 * The page in force before the response's first SWITCH_PAGE.
	 */
	public CodePageHelper(byte initialCodePage)
	{
		mCodePage = initialCodePage;
	}

	public void setCodePage(byte page)
	{
		mCodePage = page;
	}

	/**
	 * A tag with content is pushed and null is returned; an empty tag is not pushed and its name
	 * is returned. A token that no page here names still gets a placeholder name, so that the
	 * END tokens stay in step.
	 */
	public String pushTag(byte token)
	{
		String name = getTagName(token & TOKEN_MASK);

		if ((token & FLAG_HAS_CONTENT) != 0)
		{
			mStack.add(name);
			return null;
		}

		return name;
	}

	public void popTag()
	{
		if (mStack.size() > 0)
			mStack.remove(mStack.size() - 1);
	}

	/**
	 * The open tag names from the root, joined by "/".
	 */
	public String getCurrentStack()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mStack.size(); i++)
		{
			if (i > 0)
				sb.append('/');
			sb.append(mStack.get(i));
		}
		return sb.toString();
	}

	private String getTagName(int code)
	{
		int page = mCodePage & 0xFF;
		if (page < CodePages.PAGES.length)
		{
			Enum<?>[] tags = CodePages.PAGES[page];
			if (tags != null && code >= 5 && code < tags.length)
				return tags[code].name();
		}

		return "Unknown_" + page + "_" + code;
	}
}
