/*
 * WebView that tells its owning ViewMessage, through onWebViewTouched, each time a finger lifts,
 * after the superclass has handled the touch. It also resets a scroll-suppression counter to 2
 * whenever its size changes.
 */
package com.fennolix.nitroid;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {
	ViewMessage parentMessageView = null;
	
	public CustomWebView(Context context,ViewMessage parent) 
	{
		super(context);
		setDrawingCacheEnabled(false);
	    parentMessageView = parent;
	}
	
	int bSuppressScrollCount = 0;

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY)
    {
    	super.onScrollChanged(x, y, oldX, oldY);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
    	boolean bTouch = super.onTouchEvent(ev);
    	// Only the up action notifies the parent, so parentMessageView must be set before any
    	// touch ends.
    	if(ev.getAction() == MotionEvent.ACTION_UP)
    	{
    		parentMessageView.onWebViewTouched(this);
    	}
    	return bTouch;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh)
    {
    	// In addition to the superclass method, set 
    	// the suppress scroll count to 2
    	bSuppressScrollCount = 2;
		super.onSizeChanged(w, h, ow, oh);
    }
}
