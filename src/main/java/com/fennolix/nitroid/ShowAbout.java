/*
 * Fills the about page each time it becomes visible: a version line from the package manager, link
 * and licensing text from LicenseHelpers, and click handlers that open the purchase link in
 * whatever app handles an ACTION_VIEW URI.
 */
package com.fennolix.nitroid;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fennolix.nitroid.helpers.LicenseHelpers;

public class ShowAbout extends BaseActivity {
 
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.aboutpage);
	}
	
	  /**
	   * The work is done in onStart rather than onCreate, so the text is reset and the listeners
	   * are attached again on every return to the screen.
	   */
	  @Override
	    public void onStart() {       
	       super.onStart();
	       
	       TextView txtVersion = (TextView)findViewById(R.id.txtVersionInfo);
	       try {
	           PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);  
	           String currentVersion = pi.versionName;
	           txtVersion.setText("Version : " + currentVersion);
	       }
	       catch(Exception e) {
	           ;
	       }
	       
	       TextView lnk = (TextView)findViewById(R.id.txtSiteLink);
	       lnk.setText(LicenseHelpers.getPurchaseLink());
	       lnk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(LicenseHelpers.getPurchaseLink()));
					startActivity(myIntent);
				}
			});
	       
	       lnk = (TextView)findViewById(R.id.txtPurchaseLink);
	       lnk.setText(LicenseHelpers.getPurchaseLocationMessage());
	       // This label shows the purchase-location message but opens the same purchase link as
	       // the site-link label above.
	       lnk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(LicenseHelpers.getPurchaseLink()));
					startActivity(myIntent);
				}
			});   
	       
	       lnk = (TextView)findViewById(R.id.txtLicenseInfo);
	       lnk.setText(LicenseHelpers.getLicensingMessage());
	  }	
}
