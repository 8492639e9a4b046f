/*
 * Adapter that binds Folder objects to folder_row views in a list, reusing recycled row views.
 * Each row gets a type icon chosen from the folder's type string and enabled flag, and optional
 * indentation by folder level. It also gets the name with counts, a checkbox shown or hidden for
 * the whole adapter, and grey text for disabled folders when bEnabledOnly is set.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.R;

import java.util.ArrayList;

public class FolderList extends ArrayAdapter<Folder>
{
	boolean bChecks=false;
	boolean bEnabledOnly=false;
	boolean bIndent=true;
	
	/**
	 * bShowChecks sets checkbox visibility, benabled turns on greying of disabled folders, and
	 * Indent turns on padding by level.
	 */
	public FolderList(Context par,
			int parentViewID,
			int textViewResourceId,
			ArrayList<Folder> fldrs,
			boolean bShowChecks,
			boolean benabled,
			boolean Indent) {
		
		super(par, parentViewID, textViewResourceId, fldrs);
		bChecks=bShowChecks;
		bEnabledOnly= benabled;
		bIndent=Indent;
		
	}
	
	@Override
	//Okay, this is the magical binder of the structure to the view.
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Folder obj=this.getItem(position);

		View row = convertView;

		// Inflates only when no recycled view is passed in. Recycled rows carry the previous
		// folder's state, so the fields below are set again on each call.
		if (row == null)
		{
			row= StoopidHelpers.inflateWithCatch(this.getContext(), R.layout.folder_row, parent, false);
		}

		Folder fld = obj;
		ImageView iv;

		iv = (ImageView) row.findViewById(R.id.imgFolderType);
		updateFolderIcons(iv, fld);

		
		// Pads 20 pixels per level, so level 2 gets 40. When bIndent is false, the padding of a
		// recycled row is left as it was.
		if(bIndent)
			iv.setPadding(fld.Level*20,0,0,0);

		TextView tv = (TextView) row.findViewById(R.id.txtFolderName);
		tv.setText(fld.getNameWithCounts());
		
		CheckBox cb = (CheckBox) row.findViewById(R.id.chkSelectFolder);
		
		//visible or not.
		cb.setVisibility(bChecks?View.VISIBLE:View.GONE);
		
		// Both branches set a colour so that a recycled greyed row doesn't stay grey.
		if(bEnabledOnly && !fld.IsEnabled)
			tv.setTextColor(Color.GRAY);
		else
			tv.setTextColor(Color.BLACK);

		return row;
	}
	
	/**
	 * Starts from the generic folder icon, syncing or non-syncing by IsEnabled, and overrides it
	 * for the Email, Calendar, Contacts and Tasks type strings. The null check lets callers pass a
	 * row without the icon view.
	 */
	public static void updateFolderIcons(ImageView iv, Folder fld)
	{
		if (iv != null)
		{
			int imgid;

			String stype = fld.getASFolderTypeString();

			imgid = R.drawable.folder_syncing;
			
			if (!fld.IsEnabled)
				imgid = R.drawable.folder_nonsyncing;
			
			if (stype!=null&&stype.equals("Email"))
			{
				if(fld.IsEnabled)
					imgid = R.drawable.email_syncing;
				else
					imgid = R.drawable.email_nonsyncing;
			}
			else if (stype!=null&&stype.equals("Calendar"))
			{
				if(fld.IsEnabled)
					imgid = R.drawable.calendar_syncing;
				else
					imgid = R.drawable.calendar_nonsyncing;
			}
			else if (stype!=null&&stype.equals("Contacts"))
			{
				if(fld.IsEnabled)
					imgid = R.drawable.contact_syncing;
				else
					imgid = R.drawable.contact_nonsyncing;
			}
			else if (stype!=null&&stype.equals("Tasks"))
			{	
				if(fld.IsEnabled)
					imgid = R.drawable.task_syncing;
				else
					imgid = R.drawable.task_nonsyncing;
			}
			
			iv.setImageResource(imgid);			
		}
			
	}
}
