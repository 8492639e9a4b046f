/*
 * Scans the installed applications for one whose lowercased package name starts with a fixed
 * prefix and returns true on the first match. A null list, or any exception while querying the
 * package manager, gives false.
 */
package com.fennolix.nitroid.helpers;

import android.content.pm.ApplicationInfo;

import com.fennolix.nitroid.MainApp;

import java.util.List;

public class IntegrationHelpers {
	public static boolean isBCRInstalled(){
		try{
			List<ApplicationInfo> apps = MainApp.Instance.getPackageManager().getInstalledApplications(0);
			for (int i=0; apps != null && i < apps.size(); i ++) {
				ApplicationInfo ai = apps.get(i);
				if ( ai.packageName.toLowerCase().startsWith("com.intsig.bcr") ){
						return true;
					} 
			}
		}catch(Exception e){
			
		}
		return false;
	}
}
