/*
 * Adapts a list of Rule objects to selector rows. Each recycled or newly inflated row is filled
 * with the rule's name, description and type icon.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolix.data.appobjects.Rule;
import com.fennolix.nitroid.R;

import java.util.ArrayList;

public class RuleList extends ArrayAdapter<Rule>{
	
	public RuleList(Context par, int parentViewID, int textViewResourceId, ArrayList<Rule> holders)
	{
		super(par, parentViewID, textViewResourceId, holders);
				
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    Rule ai = getItem(position);

	    View row = convertView;
	    if(row == null) {
	        row = StoopidHelpers.inflateWithCatch(getContext(), R.layout.rule_selector_row, null);       
	    }

	   TextView nameView = (TextView) row.findViewById(R.id.RuleName);
       nameView.setText(ai.RuleName);

       TextView descView = (TextView) row.findViewById(R.id.RuleDesc);
       // Concatenating with an empty string turns a null description into the text "null" rather
       // than throwing.
       descView.setText(""+ai.getDescription());
       
       ImageView img = (ImageView)row.findViewById(R.id.imgRuleType);
       // Clearing the image matters because rows are recycled: without it, a row would keep the
       // previous rule's icon. Any exception while setting the image is ignored.
       try
       {
    	    // -1 means the rule has no icon, and the image is cleared.
    	    if (ai.getRuleIconResource() != -1)
	    	    img.setImageResource(ai.getRuleIconResource());
	    	else
	    	    img.setImageDrawable(null);
       }
       catch(Exception exImg){}

       return row;
    }

}
