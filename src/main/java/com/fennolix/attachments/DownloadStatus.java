/*
 * Tracks one attachment download's byte count, optional total size and completion, and shows them
 * on a ProgressBar and status TextView once setProgressBar has attached these. Each setter
 * recomputes the percentage and, when the bar is shown, posts a runnable through the Handler
 * created in setProgressBar, so view changes run on that thread. A positive maximum gives a
 * determinate bar; otherwise the bar stays indeterminate.
 */
package com.fennolix.attachments;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.FileType;

/**
 * Used to keep track of the download status for an attachment
 */
public class DownloadStatus
{
    /**
     * -1 means the total is unknown. Only setMaxSize with a value above zero makes the download
     * progressive.
     */
    public int mMaxSize = -1;
    public int mDownloaded  = 0;
    public int mPercent = 0;
    public boolean bProgressive = false;
    public boolean bCompleted = false;

    public ProgressBar mProgressBar = null;
    public TextView mStatusTextView = null;
    public String mAttID;
    
    //posts progress updates to the thread that set the progress bar
    protected Handler mHandler = null; 
    
    //the status text for the download
    public String getStatus()
    {
    	// Completion is checked first, and a completed download with zero bytes is reported as
    	// failed. An unknown total shows only the bytes so far.
    	if (bCompleted)
    	{
    		if (mDownloaded>0)
    			return String.format(MainApp.Instance.getString(R.string.download_complete_s), FileType.formatFileSize(mDownloaded));
    		else
    			return String.format(MainApp.Instance.getString(R.string.download_failed));
    	}
    	else if (!bProgressive)
    	{	
    		if (mDownloaded > 0)
        		return String.format(MainApp.Instance.getString(R.string.downloaded_s), FileType.formatFileSize(mDownloaded));
    		else
    			return String.format(MainApp.Instance.getString(R.string.downloading_));
    	}
    	else
    		return String.format(MainApp.Instance.getString(R.string.downloaded_s_of_s), FileType.formatFileSize(mDownloaded), FileType.formatFileSize(mMaxSize));
    }
    
    //construct with the att ID being downloaded
    public DownloadStatus(String AttID)
    {
    	mAttID = AttID;
    }
    
    public void setMaxSize(int nMax)
    {
    	mMaxSize = nMax;
    	// A zero or negative maximum keeps the bar indeterminate.
    	bProgressive = nMax > 0;
    	updatePercent();
    }
    public void setComplete()
    {
    	bCompleted = true;
    	updatePercent();
    }
    
    private void updatePercent()
    {	
    	//progressive
    	if (mMaxSize > 0)
    		mPercent = (int) ((long) mDownloaded * 100 / mMaxSize);
    	else
    		mPercent = 0;
    	// No update is posted unless a bar is attached and currently shown.
    	if (mProgressBar != null && mProgressBar.isShown())
    	{
    		if (bCompleted)
    		{
    			// Pending updates are removed before the final one is posted, so a queued
    			// incomplete update cannot overwrite the final status. Removing before posting
    			// also keeps at most one update of each kind queued.
    			mHandler.removeCallbacks(incompleteRunnable);
    			mHandler.removeCallbacks(completeRunnable);
    			mHandler.post(completeRunnable);
    		}
    		else
    		{
    			mHandler.removeCallbacks(incompleteRunnable);
    			mHandler.post(incompleteRunnable);
    		}    			
    	}
    	
    }
    public void setDownloaded(int n)
    {
    	mDownloaded = n;
    	updatePercent();
    	
    }
    public void setProgressBar(ProgressBar pb, TextView tvStat)
    {
    	mProgressBar = pb;
    	mStatusTextView = tvStat;
    	// The Handler binds to the calling thread's Looper, so both runnables later run on this
    	// thread.
    	mHandler = new Handler();
    }
    
    //runnable used to update the progress bar in the UI thread
    protected Runnable completeRunnable = new Runnable()
    {
            public void run() 
            {
            	mProgressBar.setVisibility(View.GONE);
            	
            	mStatusTextView.setText(getStatus());
            }
    };
    protected Runnable incompleteRunnable = new Runnable()
    {
            public void run() 
            {
            	if(bProgressive)
            	{
            		mProgressBar.setIndeterminate(false);
            		mProgressBar.setMax(100);
            		mProgressBar.setProgress(mPercent);
            	}
            	else
            	{
            		mProgressBar.setIndeterminate(true);
            		mProgressBar.setProgress(5);
            	}
            	
            	mStatusTextView.setText(getStatus());
            }
    };

}
