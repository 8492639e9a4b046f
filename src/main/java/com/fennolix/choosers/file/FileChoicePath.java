package com.fennolix.choosers.file;

import com.fennolix.choosers.ChoicePathBase;

public class FileChoicePath extends ChoicePathBase {
	/**
	 * Absolute path of the folder to list.
	 */
	public String mPath = null;
	/**
	 * Total length of the listed entries; -1 means nothing has been counted yet.
	 */
	public long mTotalSize = -1;
}
