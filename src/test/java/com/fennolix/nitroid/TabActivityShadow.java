package com.fennolix.nitroid;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Robolectric's own TabActivity shadow hands out a detached TabHost that has no tab content, so
 * inflating into getTabHost().getTabContentView() fails. This shadow leaves getTabHost to the
 * real TabActivity, which sets up its TabHost in the window as Android does. Tests of tab screens
 * (ComposeMessage, PgSettings) name it in @Config(shadows = ...).
 */
@Implements(TabActivity.class)
public class TabActivityShadow extends ShadowActivityGroup {
}
