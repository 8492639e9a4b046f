/*
 * Lists a folder's contents as chooser items. getChoiceList stores the options before listFiles
 * runs, because accept, the listing filter, reads them to keep only directories in folder mode.
 * Each entry's size is also added to the path's running total.
 */
package com.fennolix.choosers.file;

import com.fennolix.choosers.ChoiceItemBase;
import com.fennolix.choosers.ChoiceOptionBase;
import com.fennolix.choosers.ChoicePathBase;
import com.fennolix.choosers.ChoiceServer;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.FileType;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class FileChoiceServer extends ChoiceServer implements FileFilter {
	protected FileChoiceOptions mOptions=null;
	
	@Override
	public ArrayList<ChoiceItemBase> getChoiceList(ChoicePathBase path,
			ChoiceOptionBase Options) {
		FileChoicePath fcp=(FileChoicePath)path;
		FileChoiceOptions fco=(FileChoiceOptions)Options;
		mOptions=fco;
		ArrayList<FileChoiceItem> fci=new ArrayList<FileChoiceItem>();
		try
		{
			File fldr=new File(fcp.mPath);
			// A missing folder returns null, while an exception ends the loop and returns the
			// items built so far.
			if (!fldr.exists())
				return null;
			File[] files=fldr.listFiles(this);
			for (int i=0;i<files.length;i++)
			{
				File fl=files[i];
				// -1 marks no total yet: with files of 10 and 20 bytes the total goes -1, 10, 30.
				if (fcp.mTotalSize ==-1)
					fcp.mTotalSize=fl.length();
				else
					fcp.mTotalSize+=fl.length();
				FileChoiceItem fc=new FileChoiceItem();
				fc.mModified=fl.lastModified();
				fc.isFolder=fl.isDirectory();
				fc.mPath=fl.getAbsolutePath();
				fc.mDisplayName=fl.getName();
				fc.mLength =fl.length();
				if (fc.isFolder)
				{					
					fc.mIconResource= R.drawable.file_folder;
				}
				else
				{
					FileType ft=FileType.getFileType(fl.getAbsolutePath());
					// Unknown types keep the icon at -1.
					if (ft!=null)
						fc.mIconResource=ft.Icon;
				}
				fc.mParent=fcp.mPath;
				fci.add(fc);
			}	        		
		}
		catch(Exception ex)
		{
		}
		return getChoiceItems(fci);
	}

	private ArrayList<ChoiceItemBase> getChoiceItems(ArrayList<FileChoiceItem> fci) {
		if (fci==null)
			return null;
		// Copied item by item because ArrayList<FileChoiceItem> cannot be assigned to
		// ArrayList<ChoiceItemBase>.
		ArrayList<ChoiceItemBase> res=new ArrayList<ChoiceItemBase>();
		for (int i=0;i<fci.size();i++)
		{
			ChoiceItemBase cib=fci.get(i);
			res.add(cib);
		}
		return res;
	}
	@Override
	public boolean accept(File pathname) {
		if (mOptions.bFolderMode)
			return pathname.isDirectory();
		return true;
	}

}
