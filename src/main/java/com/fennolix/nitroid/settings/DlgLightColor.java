package com.fennolix.nitroid.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.fennolix.nitroid.R;

/**
 * Cancelable popup for the light color setting. The close button dismisses it, and the set button
 * currently has no action.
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
		setButtonHandlers();
	}
	
	
    public void setColor(int color)
    {
    	mColor = color;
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
				}
			}
    	);
    }
}
