package com.fennolix.servicemanager;

public class StringWrapper 
{
	public String Value=null;
	// Only the first message is kept; later ones are ignored.
	public void AppendMessage(String textWithError)
	{
		if (Value==null)
		{
			// A null argument throws NullPointerException here while Value is still null.
			Value=new String(textWithError);
		}
	}
	
}
