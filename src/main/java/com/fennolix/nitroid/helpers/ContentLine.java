/*
 * Holds one parsed line as parallel lists of command parts and value parts, and works out a
 * command name at construction. For a "BEGIN" line the first value becomes the command, and the
 * first entry of both lists is removed. Otherwise the command is the text before the first colon
 * of the first command part.
 */
package com.fennolix.nitroid.helpers;

import java.util.ArrayList;

public class ContentLine
{
	ArrayList <String>mCmdParts;
	ArrayList <String>mValParts;
	
	String mCommand;
	
	/**
	 * The lists are kept as passed rather than copied, so the removals in the BEGIN case also
	 * change the caller's lists.
	 */
	public ContentLine(ArrayList <String>cmdlines, ArrayList <String>vallines)
	{
		mCmdParts=null;
		mValParts=null;
		mCommand=null;
		
		mCmdParts=cmdlines;
		mValParts=vallines;
		
		if(cmdlines.size()>0&&cmdlines.get(0).equalsIgnoreCase("BEGIN")&&mValParts.size()>0)
		{
			this.mCommand= mValParts.get(0);
			mCmdParts.remove(0);
			mValParts.remove(0);
		}
		else
		{
			if(cmdlines.size()>0)
			{
				String[]splat=cmdlines.get(0).split(":");
				
				if(splat!=null&&splat.length>0)
				{
					this.mCommand=splat[0];
				}
			}
		}
	}

	public String getValue() {
		if(mValParts!=null&&mValParts.size()>0)
			return mValParts.get(0);
		else
			return null;
	}
	
	public ArrayList<String> getValues() {
			return mValParts;
	}

	/**
	 * Compares each name case-insensitively against every command part. A null name counts as
	 * already found, so isParamsFound(null, null) is true.
	 */
	public boolean isParamsFound(String dp1, String dp2) {
		
		boolean bFound1=false;
		boolean bFound2=false;
		
		if(dp1==null)
			bFound1=true;
		
		if(dp2==null)
			bFound2=true;
		
		if(this.mCmdParts!=null&&mCmdParts.size()>0)
		{
			for(int i=0; i<mCmdParts.size();i++)
			{
				if(!StoopidHelpers.isNullOrEmpty(dp1)&&mCmdParts.get(i).equalsIgnoreCase(dp1))
					bFound1=true;
				
				if(!StoopidHelpers.isNullOrEmpty(dp2)&&mCmdParts.get(i).equalsIgnoreCase(dp2))
					bFound2=true;
			}
		}
		
		return bFound1&&bFound2;
	}

	/**
	 * Joins the value parts with CRLF between them, skipping those that isNullOrEmpty rejects.
	 */
	public String getCombinedStringValue() {

		String res="";
		
		if(mValParts!=null&&mValParts.size()>0)
		{
			for (int i = 0; i < mValParts.size(); i++)
			{
				if (!StoopidHelpers.isNullOrEmpty(mValParts.get(i)))
				{
					if (!StoopidHelpers.isNullOrEmpty(res))
						res += "\r\n";
					res += mValParts.get(i);
				}
			}
		}
				
		return res;
	}
}
