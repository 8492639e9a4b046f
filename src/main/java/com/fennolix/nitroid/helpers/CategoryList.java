/*
 * Adapts CategoryInfo items to rows that show the category name on its gradient strip, with an
 * optional chosen or unchosen check icon.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.nitroid.R;

import java.util.ArrayList;

public class CategoryList extends ArrayAdapter<CategoryInfo> {
	/**
	 * Set only by the second constructor; when false the check icon is hidden and not updated.
	 */
	boolean bChoices = false;
	public CategoryList(Context par,int parentViewID, int textViewResourceId,
			ArrayList<CategoryInfo> catItems) 
	{
		super(par,parentViewID,  textViewResourceId,catItems);
	}
	public CategoryList(Context par,int parentViewID, int textViewResourceId, 
			ArrayList<CategoryInfo> catItems,boolean bChoosable) 
	{
		super(par,parentViewID,  textViewResourceId,catItems);
		bChoices = bChoosable;
	}
	/**
	 * Inflates category_info_row against parent without attaching it, since the list attaches rows
	 * itself, and reuses convertView otherwise.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{ 
		Object obj = this.getItem(position);
		View row = convertView;
		if (row == null) 
		{ 
			row = StoopidHelpers.inflateWithCatch(getContext(), R.layout.category_info_row, parent,false);
		}
		
		CategoryInfo cat = (CategoryInfo)obj;
		ImageView chkSel = (ImageView)row.findViewById(R.id.imgcatChecked);
		chkSel.setVisibility((bChoices ? View.VISIBLE : View.GONE));
		if(bChoices)
			chkSel.setImageResource(cat.bChosen ? R.drawable.btn_ok : R.drawable.btn_ok_blur);
		
		LinearLayout layCat = (LinearLayout)row.findViewById(R.id.layCatTab);
		
		// A category with no gradient gets a fully transparent background, which also clears a
		// gradient left on a reused row.
		Drawable iCatdrw = cat.getGradient();
		if(iCatdrw != null)
			layCat.setBackgroundDrawable(iCatdrw);
		else
		{
			 
			layCat.setBackgroundColor(Color.argb(0, 0, 0, 0));
		}

		TextView tv = (TextView)row.findViewById(R.id.txtCatName);
		tv.setText(cat.CatName);
		
		return row; 
	}
}
