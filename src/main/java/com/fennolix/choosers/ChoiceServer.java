package com.fennolix.choosers;

import java.util.ArrayList;

/**
 * Source of the entries a chooser screen offers.
 */
public abstract class ChoiceServer {
	/**
	 * Returns the entries found at the path under the options, or null when the path does not
	 * exist.
	 */
	public abstract ArrayList<ChoiceItemBase> getChoiceList(ChoicePathBase path, ChoiceOptionBase options);
}
