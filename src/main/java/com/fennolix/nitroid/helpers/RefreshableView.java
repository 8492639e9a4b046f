package com.fennolix.nitroid.helpers;

import android.os.Handler;

/**
 * A screen that RefreshManager can refresh from a background thread: the refresher is posted to
 * the screen's Handler, so doRefreshView runs on the UI thread.
 */
public interface RefreshableView
{
	public enum VIEW_TYPE { MainScreen, EmailList, ContactsList, Calendar, Tasks }

	public Handler getHandler();

	public Runnable getRefresher();

	public VIEW_TYPE getViewType();

	public void doRefreshView();
}
