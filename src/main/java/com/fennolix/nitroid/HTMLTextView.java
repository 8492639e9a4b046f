/*
 * Shows a local file named by the launching intent's data URI in a WebView, rereading it each time
 * the activity resumes.
 */
package com.fennolix.nitroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;

public class HTMLTextView extends BaseActivity {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vw_htmltext);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume()	{
		super.onResume();

		Intent intent = getIntent();
		if (intent != null)	{
			Uri suri = intent.getData();
			if (suri != null)	{
				String sPath = suri.getPath();
				if (sPath != null)	{
					String strMime = intent.getType();
					// Falls back to HTML when the intent carries no MIME type.
					if (strMime == null)	{
						strMime= "text/html";
					}
					try	{
						File fl = new File(sPath);
						FileInputStream fis = new FileInputStream(fl);
						// The buffer holds the whole file, so the file must fit in memory and
						// within the int range.
						byte[] buffer = new byte[(int)fl.length()];
						int iread;
						try	{
							iread = fis.read(buffer);
						}
						finally	{
							fis.close();
						}
						// A single read may return fewer bytes; the page is shown only when the
						// whole file arrived, and any exception leaves the view unchanged.
						if (iread == fl.length())	{
							String strData = new String(buffer);
							buffer = null;
							WebView wv = (WebView) findViewById(R.id.htmlBody);
							wv.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
							wv.setVisibility(View.VISIBLE);
							
							String strEncoding = "UTF-8";
							try	{
								// Uses the file.encoding property as the charset name passed to
								// the WebView; UTF-8 stays only if reading the property throws.
								strEncoding = System.getProperty("file.encoding");
							}
							catch (Exception e){}
							
							wv.loadDataWithBaseURL("http://www.vendor.example/fake", strData, strMime,strEncoding, null);
						}
					}	
					catch(Exception e)	{}
				}
			}
		}
	}

}
