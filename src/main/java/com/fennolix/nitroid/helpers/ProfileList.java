/*
 * Adapts a list of DBProfile objects to rows of a profile selector. Each row view is reused when
 * one is passed in and inflated otherwise, and shows the profile's name and status. The current
 * profile is marked in bold black with a selected icon.
 */
package com.fennolix.nitroid.helpers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolix.libraries.data.DBProfile;
import com.fennolix.nitroid.ProfileManager;
import com.fennolix.nitroid.R;

import java.util.ArrayList;

public class ProfileList extends ArrayAdapter<DBProfile>{
	ProfileManager mParentView = null;
	
	public ProfileList(ProfileManager par, int parentViewID, int textViewResourceId, ArrayList<DBProfile> profiles)
	{
		super(par, parentViewID, textViewResourceId, profiles);
		this.mParentView = par;
				
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    DBProfile ai = getItem(position);

	    View row = convertView;
	    // Recycled rows keep the styling they had before, so both branches below reset the
	    // typeface, colour and image rather than styling only the current profile.
	    if(row == null) {
	        row = StoopidHelpers.inflateWithCatch(getContext(), R.layout.profile_selector_row, null);       
	    }

	   TextView nameView = (TextView) row.findViewById(R.id.ProfileName);
       nameView.setText(ai.mProfileName);
       ImageView img = (ImageView)row.findViewById(R.id.imgDefaultProfile);
       try
       {
    	   // The comparison calls equals on mProfileID, so a null ID throws. The empty catch then
    	   // leaves that row's styling unchanged, whether the row was recycled or freshly
    	   // inflated.
    	   if (ai.mProfileID.equals(DBProfile.getCurrentProfileID()))
    	   {
               nameView.setTypeface(Typeface.DEFAULT,  Typeface.BOLD);    	      
    	       nameView.setTextColor(Color.BLACK);
    	       img.setImageResource(R.drawable.profile_selected);
    	   }
    	   else
    	   {
               nameView.setTypeface(Typeface.DEFAULT);    	      
    		   nameView.setTextColor(Color.DKGRAY);    		   
    		   img.setImageBitmap(null);    	      
    	   }
       }
       catch (Exception exTypeface){}
       TextView stat = (TextView)row.findViewById(R.id.ProfileStatus);
       stat.setText(ai.getStatusString());

       return row;
    }

}
