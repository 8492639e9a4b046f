package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.settings.PgSettings;

import java.util.List;

/**
 * Adapter showing one checkbox row per folder. Ticking a box writes straight into that Folder's
 * IsEnabled field in the backing list.
 */
public class FolderSelectionList extends ArrayAdapter<Folder>
{

	/**
	 * Optional. When set, each checkbox change also enables saving on the settings page.
	 */
	public PgSettings mSettingsPage = null;
	
	public FolderSelectionList(Context context, int parentViewID, int textViewResourceId, List<Folder> objects)
	{
		super(context, parentViewID, textViewResourceId, objects);
			
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	View row=convertView;
	
			if (row==null)
			{
				//inflate the view if we have to create it
				LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row=inflater.inflate(R.layout.folder_selector_row, null);
			}
			
			TextView eml = (TextView)row.findViewById(R.id.FolderName);
			eml.setText(getItem(position).Name);
			
			CheckBox cb = (CheckBox)row.findViewById(R.id.chkSelectFolder);
			// The tag must be set before setChecked. On a reused row the previous listener is
			// detached first, so showing the new folder's state is not taken as a user change.
			cb.setOnCheckedChangeListener(null);
			cb.setTag(getItem(position));
			cb.setChecked(getItem(position).IsEnabled);
			
			// The parent has to be a ListView, or this cast throws.
			ListView lvParent = (ListView)parent;
			lvParent.setItemChecked(position, getItem(position).IsEnabled);
			
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (buttonView.getTag() != null) 
					{
						Folder fld = (Folder)buttonView.getTag();
						fld.IsEnabled = isChecked;
					
						if (mSettingsPage != null) 
							mSettingsPage.enableSaving(true, true);
					}
				}
			});
			
			return row;

	}

}
