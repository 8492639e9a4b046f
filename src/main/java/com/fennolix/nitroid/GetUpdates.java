/*
 * Runs an in-app update flow as a small state machine. The check button fetches an XML reply from
 * an update server on a worker thread, and the reply's update element fills the link and version
 * fields. The download button then fetches the package to external storage and hands it to the
 * system installer. Worker threads only write mState, Status and the update fields, then post
 * UIUpdaterThread so that updateUI redraws the views on the UI thread from that shared state.
 * getDownloadPath names the file after mUpdateVersionCode, which the check sets, so the check has
 * to run before the download.
 */
package com.fennolix.nitroid;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolix.attachments.DownloadStatus;
import com.fennolix.nitroid.helpers.HTTPHelper;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.io.File;
import java.io.StringReader;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetUpdates extends BaseActivity {
	
	/**
	 * Created on the activity's thread when the activity is built; worker threads post
	 * UIUpdaterThread through it so that updateUI touches views only on that thread.
	 */
	Handler uiThreadCallback = new Handler();
	final Runnable UIUpdaterThread = new Runnable() {
	    public void run() {
	        updateUI();
	    }
	};
	
	/**
	 * Steps of the update flow; for each one, updateUI decides which buttons, status colour and
	 * progress block are shown.
	 */
	enum STATES {
		INITIAL,
		CHECKING,
		AVAILABLE,
		NOT_AVAILABLE,
		DOWNLOADING,
		DOWNLOAD_FAILED,
		DOWNLOADED,
		INSTALLING,
		COMPLETE
	}
	
	protected STATES mState = STATES.INITIAL;
	protected String Status = "";
	protected String Message = "";
	protected int mPercent = 0;
	/**
	 * These four are filled from the update element's attributes by processUpdateNode, and
	 * mUpdateVersionCode also names the downloaded file.
	 */
	protected String mUpdateLink = null;
	protected String mUpdateVersion = null;
	protected String mUpdateVersionCode = null;
	protected String mUpdateInfoLink = null;
	
    /**
     * Redraws the screen from shared state. Status goes to the status line and Message to the
     * progress line. Every button is hidden first, then the switch reveals only those that fit
     * mState, so a state change never leaves a stale button showing.
     */
    protected void updateUI()
    {
    	Button btn1 = (Button)findViewById(R.id.btnCheckUpdate);
    	Button btn2 = (Button)findViewById(R.id.btnDownloadUpdate);
    	Button btn3 = (Button)findViewById(R.id.btnMoreInfo);
		View uiProgressBlock = findViewById(R.id.ProgressBlock);
    	TextView txtStatus = (TextView)findViewById(R.id.txtUpdateStatus);
    	TextView txtProgress = (TextView)findViewById(R.id.txtUpdateProgress);

    	txtStatus.setText(Status);
    	txtProgress.setText(Message);

    	btn1.setVisibility(View.GONE);
    	btn2.setVisibility(View.GONE);
    	btn3.setVisibility(View.GONE);
   	
    	switch (mState)
    	{
	    	case INITIAL:
			{
				uiProgressBlock.setVisibility(View.GONE);
				btn1.setVisibility(View.VISIBLE);
			}
			break;
			
    		case CHECKING:
    		{
				txtStatus.setVisibility(View.VISIBLE);
				uiProgressBlock.setVisibility(View.GONE);
    		}
    		break;
    		
    		case AVAILABLE:
    		{
    			btn2.setVisibility(View.VISIBLE);
    			txtStatus.setVisibility(View.VISIBLE);
    			txtStatus.setTextColor(Color.GREEN);
				uiProgressBlock.setVisibility(View.GONE);

				// The more-info button appears only when the server sent an info link, so its
				// click handler has something to open.
				if (!StoopidHelpers.isNullOrEmpty(mUpdateInfoLink))
				{
					btn3.setVisibility(View.VISIBLE);
				}
	    	}
	    	break;
	    	
    		case NOT_AVAILABLE:
    		{
				txtStatus.setVisibility(View.VISIBLE);
				txtStatus.setTextColor(Color.RED);
				uiProgressBlock.setVisibility(View.GONE);

    		}
    		break;
    		
    		case DOWNLOADING:
    		{
				uiProgressBlock.setVisibility(View.VISIBLE);
    		}
    		break;
    		
    		case DOWNLOAD_FAILED:
    		{
				txtStatus.setVisibility(View.VISIBLE);
				txtStatus.setTextColor(Color.RED);
				uiProgressBlock.setVisibility(View.GONE);
    		}
    		break;

    		// The download button stays visible here so its handler can relaunch the installer for
    		// the file already fetched.
    		case DOWNLOADED:
    		{
    			btn2.setVisibility(View.VISIBLE);
				uiProgressBlock.setVisibility(View.GONE);
    		}
    		break;
    		
    		case INSTALLING:
    		{
				uiProgressBlock.setVisibility(View.GONE);
    		}
    		break;
    		
    		case COMPLETE:
    		{
				uiProgressBlock.setVisibility(View.GONE);
    		}
    		break;
    	}
    }
	
    @Override 
    public void onCreate(Bundle icicle){ 
        super.onCreate(icicle); 
        StoopidHelpers.setContentViewWithCatch(this, R.layout.getupdates);
   
    } 
    
    @Override 
    public void onStart() {
        super.onStart();

        final Button btn1 = (Button)findViewById(R.id.btnCheckUpdate);
        btn1.setOnClickListener(new OnClickListener() { 
            public void onClick(View v) { 
            	startUpdateCheck();
            }
        });

        final Button btn2 = (Button)findViewById(R.id.btnDownloadUpdate);
        btn2.setOnClickListener(new OnClickListener() { 
            public void onClick(View v) { 
            	
            	// runInstallation renames the .tmp file to .apk, so a finished download is looked
            	// for under the .apk name; for example, version code 42 gives
            	// /sdcard/fennolix/updates/42.apk.
            	String dldPath = getDownloadPath();
            	dldPath = dldPath.replace(".tmp", ".apk");
            	File fld = new File(dldPath);
            	
            	// The installer is relaunched only if the last download finished and the renamed
            	// file still exists; otherwise the package is fetched again.
            	if (mState == STATES.DOWNLOADED && fld.exists())
            	{
            		Log.d("WND-DBG", "Re-Launching installation");
            		runInstallation(dldPath);
            	}
            	else
            	{
            		startUpdateDownload();
            	}
            }
        });

        final Button btn3 = (Button)findViewById(R.id.btnMoreInfo);
        btn3.setOnClickListener(new OnClickListener() { 
            public void onClick(View v) { 
            	try
            	{
            		Intent i = new Intent(Intent.ACTION_VIEW);
            		i.setData(Uri.parse(mUpdateInfoLink));
            		startActivity(i);
            	}
            	catch (Exception ex)
            	{
            		// failures to open the link are ignored
            	}
            }
        });
    }
    
	/**
	 * Sets up the progress views on the UI thread, then downloads on a worker thread to the path
	 * from getDownloadPath. On success, that same worker thread starts the installation.
	 */
	protected void startUpdateDownload()
	{
        final Button btn2 = (Button)findViewById(R.id.btnDownloadUpdate);
        btn2.setVisibility(View.GONE);
        
		View uiProgressBlock = findViewById(R.id.ProgressBlock);
		uiProgressBlock.setVisibility(View.VISIBLE);
		
		final TextView txtProgress = (TextView)findViewById(R.id.txtUpdateProgress);
		txtProgress.setText(R.string.downloading_update);
		
        Status = getString(R.string.downloading_update);
        Message = getString(R.string.downloading_update);
		
		
        ProgressBar pb = (ProgressBar)findViewById(R.id.UpdateProgress);
        pb.setIndeterminate(false);
        pb.setProgress(0);
        pb.setMax(100);
        
        // ds is bound to the progress bar and the progress text, and is passed to HTTPHelper for
        // this download.
        final DownloadStatus ds = new DownloadStatus(null);
        ds.setProgressBar(pb, txtProgress);
        
    	Thread updThread = new Thread() { 
    		public void run() 
            {
				mState = STATES.DOWNLOADING;
                uiThreadCallback.post(UIUpdaterThread);

				String dldPath = getDownloadPath();
				StringBuilder sbError = new StringBuilder();

				// prepDownloadPath empties and recreates the folder; if it fails, its reason is
				// appended under the failure status.
				if (prepDownloadPath(dldPath, sbError))
				{
					HTTPHelper hh = new HTTPHelper(mUpdateLink, dldPath, ds);
					sbError = new StringBuilder(); 
					if (hh.startDownload(sbError, null))
					{
						mState = STATES.DOWNLOADED;
						Status = getString(R.string.starting_installation);
						// Posted before runInstallation so that the starting-installation status
						// is queued for display as the installer opens.
						uiThreadCallback.post(UIUpdaterThread);

						runInstallation(dldPath);
					}
					else
					{
						mState = STATES.DOWNLOAD_FAILED;
						Status = getString(R.string.download_failed);
					}
					
				}
				else
				{
					mState = STATES.DOWNLOAD_FAILED;
					Status = getString(R.string.download_failed) + "\n" + sbError.toString();
				}

                // Final redraw for every outcome, showing DOWNLOADED or DOWNLOAD_FAILED.
                uiThreadCallback.post(UIUpdaterThread);
            }
    	};
    	updThread.start();
	}
	
	/**
	 * A path ending in .tmp is renamed to .apk first; an .apk path, as the relaunch handler
	 * passes, is used as is. The file is then given to an ACTION_VIEW intent with the Android
	 * package MIME type.
	 */
	protected void runInstallation(String dldPath)
	{
		String newFile = dldPath;
		if (dldPath.endsWith(".tmp"))
		{
			File fl = new File(dldPath);
			newFile = dldPath.replace(".tmp", ".apk");
			fl.renameTo(new File(newFile));
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setDataAndType(Uri.fromFile(new File(newFile)), "application/vnd.android.package-archive"); 
	    startActivity(intent);		
	}
	
	/**
	 * Returns false, with a reason in sbError, when the parent folder can't be created or any step
	 * throws. Deleting the whole parent folder also removes earlier downloads of other versions.
	 */
	protected boolean prepDownloadPath(String dldPath, StringBuilder sbError)
	{
		boolean rv = true;
		
		try
		{
			File fl = new File(dldPath);
			File flpar = fl.getParentFile();
			
			// start from an empty download folder
			StoopidHelpers.deleteDirectory(fl.getParentFile());
			
			fl = new File(dldPath);
			flpar = fl.getParentFile();
			
			if (!flpar.exists())
			{
				if (!flpar.mkdirs())
				{
					sbError.append(getString(R.string.cannot_create_download_folder_in_sd_card));
					rv = false;
				}
			}
		}
		catch (Exception ex)
		{
			sbError.append(ex.getMessage());
			rv = false;
		}
		
		return rv;
	}
	
	/**
	 * Names the file after the target version code plus .tmp. getName keeps only the last path
	 * segment, so a code of a/b yields b.tmp. For example, code 42 gives
	 * /sdcard/fennolix/updates/42.tmp.
	 */
	protected String getDownloadPath()
	{
		String pth = "/sdcard/fennolix/updates/";
		pth = pth + new File(String.valueOf(mUpdateVersionCode)).getName() + ".tmp";
		return pth;
	}
	
	
	/**
	 * Shows the progress block, runs the licence check on the UI thread, then fetches the check
	 * URL on a worker thread. A failed request and an empty reply both end as NOT_AVAILABLE; any
	 * other reply is left to parseUpdateResult to set the state.
	 */
	protected void startUpdateCheck()
	{
        final Button btn1 = (Button)findViewById(R.id.btnCheckUpdate);
        btn1.setVisibility(View.GONE);
        
		View uiProgressBlock = findViewById(R.id.ProgressBlock);
		uiProgressBlock.setVisibility(View.VISIBLE);
		
		final TextView txtProgress = (TextView)findViewById(R.id.txtUpdateProgress);
		txtProgress.setText(R.string.checking_for_updates);
		
        Status = getString(R.string.checking_for_updates);
        Message = getString(R.string.checking_for_updates);
		
        ProgressBar pb = (ProgressBar)findViewById(R.id.UpdateProgress);
        pb.setIndeterminate(false);
        pb.setProgress(0);
        pb.setMax(100);

        // Called before the worker thread builds the URL, which reads the LicenseHelpers flags.
        LicenseHelpers.CheckLicensing(this);
       
        final DownloadStatus ds = new DownloadStatus(null);
        ds.setProgressBar(pb, txtProgress);
        
        Thread updThread = new Thread() { 
            public void run() 
            {
            	// No target file here; the reply text is read back from sbResult.
            	HTTPHelper hh = new HTTPHelper(getUpdateCheckURL(), null, ds);
            	StringBuilder sbError = new StringBuilder();
            	StringBuilder sbResult = new StringBuilder();
            	
            	if (hh.startDownload(sbError, sbResult))
            	{
            		if (sbResult.toString().length() > 0)
            		{
            			parseUpdateResult(sbResult.toString());
            		}
            		else
            		{
	            		mState = STATES.NOT_AVAILABLE;
	            		Status = getString(R.string.no_updates_available);
            		}
            	}
            	else
            	{
            		mState = STATES.NOT_AVAILABLE;
            		Status = getString(R.string.no_updates_available);
            	}
 
                uiThreadCallback.post(UIUpdaterThread);
            }
        };
        updThread.start();
	}
	
	/**
	 * Builds the query from device and app details. If package info can't be read, the package and
	 * version name stay UNKNOWN and the version code is sent as 0.
	 */
	protected String getUpdateCheckURL()
	{
		String p = "UNKNOWN";
		String v = "UNKNOWN";
		int vc = 0;
		
		try
		{
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			v = pi.versionName;
			vc = pi.versionCode;
			p = pi.packageName;
		}
		catch (Exception ex)
		{
			
		}

		
		String s = "https://www.updates.example/getupdates.aspx?";
		
		
		s = addParam(s, "DEVICE_BRAND", Build.BRAND + "");
		s = addParam(s, "DEVICE_IDKEY", StoopidHelpers.getUniqueID() + "");
		s = addParam(s, "DEVICE_MODEL", Build.MODEL + "");
		s = addParam(s, "DEVICE_OSVERSION", Build.VERSION.RELEASE + "");
		s = addParam(s, "APP_AUTOLICENSED", LicenseHelpers.mAutoLicensed ? "1" : "0");
		// A version name ending in b, such as 2.1b, marks a beta build.
		s = addParam(s, "APP_ISBETA", v.endsWith("b") ? "1" : "0");
		s = addParam(s, "APP_LICENSED", LicenseHelpers.mLicensed ? "1" : "0");
		s = addParam(s, "APP_MARKET", LicenseHelpers.mIsDynamicLicense ? "1" : "0");
		s = addParam(s, "APP_PACKAGE", p);
		s = addParam(s, "APP_VERSION", vc + "");
		return s;
	}
	
	/**
	 * Skips a null or empty value, puts & before every parameter except the first (the base ends
	 * with ?), and URL-encodes the value. For example, adding DEVICE_MODEL with A B to a base
	 * ending in ? gives ?DEVICE_MODEL=A+B.
	 */
	private String addParam(String s, String param, String val)
	{
		if (StoopidHelpers.isNullOrEmpty(val))
			 return s;
		
		String rv = s;
		if (!s.endsWith("?"))
		{
			rv = rv + "&";
		}
		rv = rv + param + "=" + URLEncoder.encode(val);
		return rv;
	}
	
	/**
	 * Walks parser events to the first update start tag, hands it to processUpdateNode and
	 * returns. A reply with no such tag, or one that fails to parse, falls through to
	 * NOT_AVAILABLE.
	 */
	protected void parseUpdateResult(String res)
	{
		try
		{
	        XmlPullParserFactory parserFact = XmlPullParserFactory.newInstance();
	        parserFact.setNamespaceAware(true);
	        XmlPullParser xpp = parserFact.newPullParser();
	        
    		xpp.setInput(new StringReader(res));
	        
	        int currEvent = xpp.getEventType();
	        String sEvent = xpp.getName();

	       
	        while (currEvent != XmlPullParser.END_DOCUMENT) {
	        	if (currEvent == XmlPullParser.START_TAG)
	        	{
	        		// sEvent keeps the name of the last start tag, and the event-type check below
	        		// keeps end tags from matching it.
	        		sEvent = xpp.getName();
	        	}
	        	
	        	if (currEvent == XmlPullParser.START_TAG && sEvent.equals("update"))
	        	{
	        		processUpdateNode(xpp);
	        		return;
	        	}
	        	currEvent = xpp.next();
	        }
		}
		catch (Exception ex)
		{
			
		}        		
		
	    mState = STATES.NOT_AVAILABLE;
	    Status = getString(R.string.no_updates_available);
	}
	
	private void processUpdateNode(XmlPullParser xpp)
	{
		mUpdateLink = xpp.getAttributeValue(null, "updatelink");
		mUpdateInfoLink = xpp.getAttributeValue(null, "updateinfolink");
		mUpdateVersion = xpp.getAttributeValue(null, "updatetargetversionname");
		mUpdateVersionCode = xpp.getAttributeValue(null, "updatetargetversion");
		
		String s = xpp.getAttributeValue(null, "available");
		if (s != null && s.equals("1") && !StoopidHelpers.isNullOrEmpty(mUpdateLink) && mUpdateLink.startsWith("https://") &&
				!StoopidHelpers.isNullOrEmpty(mUpdateVersion) &&
				!StoopidHelpers.isNullOrEmpty(mUpdateVersionCode))
		{
			mState = STATES.AVAILABLE;
    		Status = getString(R.string.update_available);
    		Status += "\n" + getString(R.string.version_) + mUpdateVersion;
    		
    		// isbeta=1 only adds a note to the status and leaves the state unchanged.
    		s = xpp.getAttributeValue(null, "isbeta");
    		if (s != null && s.equals("1"))
    		{
    			Status += "\n" + getString(R.string._this_update_is_a_beta_version_);
    		}
		}
		else
		{
			mState = STATES.NOT_AVAILABLE;
			Status = getString(R.string.no_updates_available);
		}
	}
}
