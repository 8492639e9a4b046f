package com.fennolix.servicemanager;

/**
 * Holds an int that a called method can set for its caller (an out parameter).
 */
public class IntWrapper 
{
	public int Value;

	public IntWrapper(int val)
	{
		Value = val;
	}
}
