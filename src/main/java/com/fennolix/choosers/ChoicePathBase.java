package com.fennolix.choosers;

/**
 * The location a ChoiceServer lists.
 */
public class ChoicePathBase {
}
