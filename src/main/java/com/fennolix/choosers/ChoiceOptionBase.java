package com.fennolix.choosers;

/**
 * Options that restrict what a ChoiceServer lists.
 */
public class ChoiceOptionBase {
}
