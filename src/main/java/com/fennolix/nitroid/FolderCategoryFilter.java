/*
 * Shows a tabbed filter screen whose tab set depends on the request type passed in the launching
 * intent. Folders and Categories tabs are always added, and a third Other tab is added only for
 * task filters.
 */
package com.fennolix.nitroid;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.fennolix.nitroid.helpers.StoopidHelpers;

public class FolderCategoryFilter extends TabActivity
{
	public static int REQ_CONTACT_FILTERS = 1;
	public static int REQ_EVENT_FILTERS = 2;
	public static int REQ_TASK_FILTERS = 3;
	
	protected int mDataType = REQ_CONTACT_FILTERS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		StoopidHelpers.setContentViewWithCatch(this, R.layout.folder_cat_filter);
		
		TabHost mTabHost = getTabHost();

		Intent data = getIntent();

		// If the intent has no such extra, the type falls back to contact filters.
		mDataType = data.getIntExtra("windroid.extra.ACTION_TYPE", REQ_CONTACT_FILTERS);
		mTabHost.addTab(mTabHost.newTabSpec("tab_folder")
				.setIndicator("Folders", getResources().getDrawable(R.drawable.btnfolder))
				.setContent(R.id.textview1));
				
		mTabHost.addTab(mTabHost.newTabSpec("tab_categories")
				.setIndicator("Categories", getResources().getDrawable(R.drawable.btncategories))
				.setContent(R.id.textview2));

		// Only task filters get the Other tab, so the screen has three tabs for tasks and two for
		// contacts or events.
		if (mDataType == REQ_TASK_FILTERS)
		{
			mTabHost.addTab(mTabHost.newTabSpec("tab_other")
					.setIndicator("Other", getResources().getDrawable(R.drawable.btn_filter))
					.setContent(R.id.textview3));
		}
		
		// Folders, the first tab added, is always selected on open.
		mTabHost.setCurrentTab(0);

	}

}
