package com.fennolix.nitroid.helpers;

/** Object reference */
public class ObjectRef {
	
	/** Supported object types */
	public static final int OBJ_TYPE_EMAIL = 1;
	/**
	 * Types are numbered 1 to 4. The default ObjectType of 0 matches none of them.
	 */
	public static final int OBJ_TYPE_CALENDAR = 2;
	public static final int OBJ_TYPE_CONTACT = 3;
	public static final int OBJ_TYPE_TASK = 4;	

	/** ObjectID of the item */
	public String ObjectID = null;
	
	/** Object type */
	public int ObjectType = 0;

}
