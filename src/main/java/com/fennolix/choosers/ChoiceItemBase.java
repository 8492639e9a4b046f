package com.fennolix.choosers;

/**
 * One entry offered by a ChoiceServer.
 */
public class ChoiceItemBase {
}
