/*
 * Adapter that renders each file-chooser entry as a row with its display name, a formatted size
 * for files only, and its icon. Rows passed in as convertView are reused, and every field is set
 * on each call so a recycled row keeps no values from its previous entry.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolix.choosers.ChoiceItemBase;
import com.fennolix.choosers.file.FileChoiceItem;
import com.fennolix.nitroid.FilePicker;
import com.fennolix.nitroid.R;

import java.util.ArrayList;

public class FileList extends ArrayAdapter<ChoiceItemBase> {
	FilePicker mParentView = null;
	public FileList(FilePicker par, int parentViewID, int textViewResourceId, ArrayList<ChoiceItemBase> files) {
		super(par, parentViewID, textViewResourceId, files);
		mParentView = par;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChoiceItemBase cib = getItem(position);
		// Every item must be a FileChoiceItem; any other ChoiceItemBase subclass throws
		// ClassCastException here.
		FileChoiceItem ai = (FileChoiceItem)cib;
		
		View row = convertView;
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater)this.getContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with a null parent, so the list's layout parameters are not applied to
				// the new row.
				row = inflater.inflate(R.layout.attachment_selector_row, null);
		}

		TextView eml = (TextView)row.findViewById(R.id.AttachmentName);
		eml.setText(ai.mDisplayName);
		
		TextView nm = (TextView)row.findViewById(R.id.AttachmentStatus);
		
		// Folders get an empty status instead of a size, which also clears text left in a reused
		// row.
		if (ai.isFolder==false)
			nm.setText(FileType.formatFileSize(ai.mLength));
		else
			nm.setText("");
		
		ImageView img = (ImageView)row.findViewById(R.id.imgAttachmentIcon);

		try
		{
			// An mIconResource of -1 means no icon, so the drawable is cleared rather than leaving
			// an earlier row's icon; errors while setting the image are ignored and the row is
			// still returned.
			if (ai.mIconResource!=-1)
				img.setImageResource(ai.mIconResource);					
			else
				img.setImageDrawable(null);
		}
		catch (Exception ex)
		{
			
		}
		
		return row;
	}
}
