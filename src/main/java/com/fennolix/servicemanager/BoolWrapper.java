package com.fennolix.servicemanager;

/**
 * Holds a boolean that a called method can set for its caller (an out parameter).
 */
public class BoolWrapper 
{
	public boolean Value;
}
