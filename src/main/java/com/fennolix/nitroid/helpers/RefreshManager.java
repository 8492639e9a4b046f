package com.fennolix.nitroid.helpers;

import android.os.Handler;

import java.util.EnumSet;

/**
 * Holds the screen in the foreground (registered on resume, cleared on pause) and the view types
 * that background code has changed data for. performRefresh refreshes the registered screen if
 * its type was requested, and clears the requests: screens not shown reload when they resume.
 */
public class RefreshManager
{
	private static RefreshableView mView = null;
	private static final EnumSet<RefreshableView.VIEW_TYPE> mRequested = EnumSet.noneOf(RefreshableView.VIEW_TYPE.class);

	public static synchronized void registerRefresher(RefreshableView view)
	{
		mView = view;
	}

	public static synchronized void RequestViewRefresh(RefreshableView.VIEW_TYPE type)
	{
		if (type != null)
			mRequested.add(type);
	}

	public static void performRefresh()
	{
		Handler handler = null;
		Runnable refresher = null;
		synchronized (RefreshManager.class)
		{
			if (mView != null && mView.getViewType() != null && mRequested.contains(mView.getViewType()))
			{
				handler = mView.getHandler();
				refresher = mView.getRefresher();
			}
			mRequested.clear();
		}
		if (handler != null && refresher != null)
			handler.post(refresher);
	}
}
