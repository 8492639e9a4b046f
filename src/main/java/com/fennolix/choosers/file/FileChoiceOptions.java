package com.fennolix.choosers.file;

import com.fennolix.choosers.ChoiceOptionBase;

public class FileChoiceOptions extends ChoiceOptionBase {
	/**
	 * True lists folders only.
	 */
	public boolean bFolderMode = false;
}
