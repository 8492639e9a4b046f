/*
 * Lets the user pick files to attach, building on ViewAttachments in add mode; chosen paths pass
 * through the static string mSelectedAttachments, one path per line. onResume shows a warning when
 * any listed attachment has no cached path, then adds each path from the string that is not listed
 * yet and exists on disk. The add button or menu item starts a file picker whose result is
 * appended to the string, and onResume turns it into a list entry. Confirming rebuilds the string
 * from the list and returns RESULT_OK; the discard and clear actions keep string and list in step.
 */
package com.fennolix.nitroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.nitroid.helpers.FileType;
import com.fennolix.nitroid.helpers.LicenseHelpers;

import java.io.File;

public class AddAttachments extends ViewAttachments {
	/**
	 * Static, so its value outlives this activity and is what the caller reads after RESULT_OK; it
	 * is null until first set.
	 */
	public static String mSelectedAttachments = null;
	private static final int REQ_GET_PATH = 100;
	
	@Override
	public void onCreate(Bundle SavedInstanceState) {
		super.onCreate(SavedInstanceState);
		mbAddMode = true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		boolean bUncachedMessages = false;
		// A null cachedPath means the item has no local file; one such item is enough to show the
		// warning, hence the break.
		for (int i = 0; i < mAttachmentList.getCount(); i++) {
			AttachmentInfo attachment = mAttachmentList.getItem(i);
			if (attachment.cachedPath == null) {
				bUncachedMessages = true;
				break;
			}
		}
		findViewById(R.id.originalMsgWarning).setVisibility(bUncachedMessages ? View.VISIBLE : View.GONE);
		
		if (mSelectedAttachments != null && mSelectedAttachments.length() > 0) {
			// Example: "a/x.pdf\n\nb/y.txt" splits into three entries, and the empty middle one is
			// skipped by the length check below.
			String[] sAtts = mSelectedAttachments.split("\n");
			if (sAtts == null || sAtts.length == 0) {
				
			}
			else {
				for (int i = 0; i < sAtts.length; i++) {
					boolean bDup = false;
					if (sAtts[i].length() != 0) {
						// Duplicates are found by exact string comparison with each listed
						// cachedPath.
						for (int j = 0; j < mAttachmentList.getCount(); j++) {
							AttachmentInfo attachment = mAttachmentList.getItem(j);
							if (attachment.cachedPath != null && attachment.cachedPath.equals(sAtts[i])) {
								bDup = true;
								break;
							}
						}
						if (!bDup) {
							try {
								File f = new File(sAtts[i]);
								// A path whose file no longer exists gets no list entry, though it
								// stays in the string until the string is rebuilt.
								if (f.exists()) {
									AttachmentInfo attachment = new AttachmentInfo();
									attachment.cachedPath = sAtts[i];
									attachment.AttachmentUniqueName = f.getName();
									attachment.statusString = "Selected : " + FileType.formatFileSize(f.length());
									attachment.isDownloaded = true;
									mAttachmentList.add(attachment);
								}
							}
							catch (Exception ex) {
								
							}
						}
					}
				}
			}
		}

		findViewById(R.id.llBottomBar).setVisibility(View.VISIBLE);
		ImageButton b = (ImageButton)findViewById(R.id.btnAttsSelect);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rebuilding from the list means removals made on this screen reach the caller.
				mSelectedAttachments = getAttachmentListString();
				setResult(RESULT_OK);
				finish();
			}				
		});

		b = (ImageButton)findViewById(R.id.btnFileAdd);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickAttachment();
			}				
		});

		b = (ImageButton)findViewById(R.id.btnAttsCancel);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}				
		});

	}
	
	/**
	 * Overwrites the static string with the cached path of each listed item, newline-separated,
	 * skipping items with no path, and also returns it.
	 */
	protected String getAttachmentListString() {
		mSelectedAttachments = "";
		for (int i = 0; i < mAttachmentList.getCount(); i++) {
			AttachmentInfo attachment = mAttachmentList.getItem(i);
			if (attachment.cachedPath != null) {
				if (i > 0)
					mSelectedAttachments += "\n";
				mSelectedAttachments += attachment.cachedPath;				
			}
		}
		return mSelectedAttachments;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater imenu = getMenuInflater();
		imenu.inflate(R.menu.addattachments, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.mnuAttachmentNew:
			pickAttachment();
			break;
		case R.id.mnuAttachmentsClear:
			mAttachmentList.clear();
			mSelectedAttachments = "";
			break;
		}
		return true;
	}
		
	private void pickAttachment() {
		Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// PICK_FOLDER false asks the picker for a file, starting from FilePicker's current path.
		intent.putExtra("windroid.extra.PICK_FOLDER", false);
		intent.putExtra("windroid.extra.START_PATH", FilePicker.getCurrentPath());

		intent.setAction("windroid.PICK_FILE");
		startActivityForResult(intent, REQ_GET_PATH);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		
		switch (requestCode) {
		case REQ_GET_PATH:
			try {
				// Only the string is updated here; the list entry is created by onResume, which
				// Android calls after onActivityResult when the picker returns. A cancelled pick
				// may deliver null data, and the resulting exception is caught with nothing added.
				String sFolder = data.getStringExtra("windroid.extra.SELECTED_PATH");
				if (sFolder != null) {
					boolean bDup = false;
					for (int j = 0; j < mAttachmentList.getCount(); j++) {
						AttachmentInfo attachment = mAttachmentList.getItem(j);
						if (attachment.cachedPath != null && attachment.cachedPath.equals(sFolder)) {
							bDup = true;
							break;
						}
					}
					if (!bDup) {
						if (mSelectedAttachments == null)
							mSelectedAttachments = "";
						if (mSelectedAttachments.length() > 0)
							mSelectedAttachments += "\n";
						mSelectedAttachments += sFolder;
					}
				}				
			}
			catch (Exception ex) {
				
			}
			break;
		default:
			break;
		}
		
	}
	
	

	@Override
	protected void onContextMenuRequested(Menu menu, int pos, long itemid) {
		// The discard items use string resource ids as menu ids, which onContextItemSelected
		// matches; lite builds get no items.
		if (!LicenseHelpers.IsLite()) {
			menu.add(0,R.string.cmenu_attachment_discard,1,R.string.cmenu_attachment_discard);
			menu.add(0,R.string.cmenu_attachment_discard_all,2,R.string.cmenu_attachment_discard_all);
		}
	}	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			switch (item.getItemId()) {
			case R.string.cmenu_attachment_discard:
				AttachmentInfo attachment = mAttachmentList.getItem(menuInfo.position);
				mAttachmentList.remove(attachment);
				// Called for its side effect: rewriting the string keeps the removed path from
				// being added back on the next onResume.
				getAttachmentListString();
				break;

			case R.string.cmenu_attachment_discard_all:
				// The string is cleared too, or the next onResume would add every path back.
				mAttachmentList.clear();
				mSelectedAttachments = "";
				break;
			}			
		}
		catch (Exception ex) {
			
		}
		return true;
	}
}
