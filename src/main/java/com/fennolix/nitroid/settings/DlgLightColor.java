/*
 * Builds one coloured radio button per entry of CategoryManager.CatColors, in array order, so a
 * button's child index in the group is also its colour's index; setColor and the set handler both
 * map through that index.
 */
package com.fennolix.nitroid.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.CategoryManager;

/**
 * Cancelable popup for the light color setting. The close button dismisses it, and the set button
 * hands the picked colour back in mColor and dismisses it.
 */
public class DlgLightColor extends Dialog{
	public boolean Cancelled = false;
	/**
	 * The colour shown and returned; set by the caller before showing.
	 */
	public int mColor = 0;
	
	public DlgLightColor(Context context) {
		super(context);		
		setContentView(R.layout.pop_lightcolor);
		this.setCancelable(true);
		RadioGroup grp = (RadioGroup)findViewById(R.id.rgLightColors);
		for (int i = 0; i < CategoryManager.CatColors.length; i++)
		{
			RadioButton rb = new RadioButton(context);
			rb.setBackgroundColor(CategoryManager.CatColors[i]);
			grp.addView(rb);
		}
		setButtonHandlers();
	}
	
	
    /**
     * Clears the group, then checks each button whose colour equals color; if none matches,
     * nothing is checked, though mColor still takes the given value.
     */
    public void setColor(int color)
    {
    	mColor = color;
    	RadioGroup grp = (RadioGroup)findViewById(R.id.rgLightColors);
    	grp.clearCheck();
    	for (int i = 0; i < CategoryManager.CatColors.length; i++)
    		if (CategoryManager.CatColors[i] == color)
    			((RadioButton)grp.getChildAt(i)).setChecked(true);
    }

    private void setButtonHandlers()
    {
    	Button btn = (Button)findViewById(R.id.btnClose);
    	btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					DlgLightColor.this.dismiss();
				}
			}
    	);
    	
    	btn = (Button)findViewById(R.id.btnSet);
    	btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					RadioGroup grp = (RadioGroup)findViewById(R.id.rgLightColors);
					// With nothing checked the lookup yields no view and mColor keeps its previous
					// value; the dialog is dismissed either way.
					View rb = findViewById(grp.getCheckedRadioButtonId());
					if (rb != null)
						mColor = CategoryManager.CatColors[grp.indexOfChild(rb)];
					DlgLightColor.this.dismiss();
				}
			}
    	);
    }
}
