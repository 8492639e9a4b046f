/*
 * Holds one file or folder entry for the chooser; numeric fields stay -1 until filled.
 */
package com.fennolix.choosers.file;

import com.fennolix.choosers.ChoiceItemBase;

public class FileChoiceItem extends ChoiceItemBase {
	public String mPath=null;
	public String  mDisplayName=null;
	public long mLength =-1;
	public long mModified =-1;
	public String  mParent=null;
	public int mIconResource=-1;
	public boolean isFolder=false;
}
