/*
 * Shows an image-cropping screen: each time the activity resumes, it rebuilds an ImageCropView
 * inside the layCanvas layout and wires four buttons to it. The zoom buttons forward to the view.
 * OK and Cancel both end the activity with RESULT_OK: OK returns the launching Intent as its data,
 * and Cancel returns no data.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class CropPhoto extends Activity {
	
	/**
	 * Stays null until onResume builds the view; the button handlers read it when clicked.
	 */
	ImageCropView mCropper = null;
		
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);
        this.setContentView(R.layout.cropphoto);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	try{
	    	this.getIntent();
	    	
	    	LinearLayout canv = (LinearLayout) this.findViewById(R.id.layCanvas); 
			// onResume runs on every return to the foreground, so clearing first keeps a second
			// crop view from stacking on the old one; each resume therefore starts with a fresh
			// view.
			canv.removeAllViews();
			
			// The view is given a 64 by 64 rectangle starting at the origin.
			mCropper = new ImageCropView(this,new RectF(0,0,64,64));
			LinearLayout.LayoutParams layp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			mCropper.setLayoutParams(layp);
			canv.addView(mCropper);
		}catch(Exception ex){
			this.finish();
		}
		
    	// setOnClickListener replaces any earlier listener, so re-adding the handlers on every
    	// resume does not stack duplicates.
    	addHandlers();
    }
    
    private void addHandlers()
	{
		ImageButton btnZoomin=(ImageButton)this.findViewById(R.id.btnZoomIn);
		btnZoomin.setOnClickListener(
			new View.OnClickListener(){
				public void onClick(View v) {
					mCropper.zoomIn();
				}							
			}
		);

		ImageButton btnZoomout=(ImageButton)this.findViewById(R.id.btnZoomOut);
		btnZoomout.setOnClickListener(
			new View.OnClickListener(){
				public void onClick(View v) {
					mCropper.zoomOut();
				}							
			}
		);

		ImageButton btnCancel=(ImageButton)this.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(
			new View.OnClickListener(){
				public void onClick(View v) {
					// Cancel also reports RESULT_OK, so a caller can tell it from OK only by the
					// null data.
					setResult(RESULT_OK,null);
					finish();
				}							
			}
		);

		ImageButton btnOK=(ImageButton)this.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(
			new View.OnClickListener(){
				public void onClick(View v) {
					mCropper.getCrop();
					Intent intent = getIntent();
					
					setResult(RESULT_OK,intent);
					finish();
				}							
			}
		);
	}    
    
}
