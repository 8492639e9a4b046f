package com.fennolix.servicemanager;

/**
 * Holds a long that a called method can set for its caller (an out parameter).
 */
public class LongWrapper 
{
	public long Value;

	public LongWrapper(long val)
	{
		Value = val;
	}
}
