/*
 * Empty subclass of TabActivity that adds no fields or behavior.
 */
package com.fennolix.nitroid;

import android.app.TabActivity;

public class BaseTabActivity extends TabActivity
{
}
