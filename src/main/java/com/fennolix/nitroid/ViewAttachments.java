/*
 * Shows the attachments of one mail message in a list and lets the user download, open or save
 * them. onStart loads the message whose id arrives in the launching intent and takes its
 * attachment list. onResume then either closes the activity or calls refreshAttachments, which
 * recomputes each attachment's status from the files on disk and rebinds the list. Taps and
 * context-menu items lead to downloadAttachment, openFile or save. Saving opens a folder picker
 * with request code 100, and onActivityResult copies the downloaded files into the chosen folder.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fennolix.attachments.AttachmentManager;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.AttachmentList;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.FileType;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ViewAttachments extends BaseActivity {

	/**
	 * These three values are only reset in onCreate.
	 */
	int mCurrentFirstVisibleItem = 0;

	int mSelection = -1;
	int mSelectionOffset = 0;
	/**
	 * When false and no message was loaded, onResume finishes the activity instead of showing an
	 * empty list.
	 */
	protected boolean mbAddMode = false;

	protected MailMessage mMessage = null;
	protected AttachmentList mAttachmentList = null;
	/**
	 * Starts empty so the adapter always has a list; onStart replaces it with the message's own
	 * list object, so status changes made on mMessage.Attachments appear in the adapter.
	 */
	protected ArrayList<AttachmentInfo> mAttachmentArray = new ArrayList<AttachmentInfo>();
	/**
	 * Set in onResume and cleared only in onDestroy; refreshAttachments does nothing while it is
	 * false, including when the download Runnable calls it.
	 */
	protected boolean mbVisible = false;
	protected String mTempAttachmentId = null;

	@Override
	public void onCreate(Bundle SavedInstanceState) {
		super.onCreate(SavedInstanceState);
		setContentView(R.layout.viewattachments);
		mSelection = -1;
		mCurrentFirstVisibleItem = 0;
		mSelectionOffset = 0;
		// Tell the ListView to create the context menu
		ListView lv = (ListView) findViewById(R.id.lstAttachments);
		registerForContextMenu(lv);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Load the data from the intent. This will overwrite the previous data
		Intent intent = getIntent();
		if (intent != null) {
			// get the message id and go grab the appropriate mail message
			long iitem = intent.getLongExtra("windroid.extra.ITEM_ID",
					-1);
			// Without the extra, mMessage and mAttachmentArray keep whatever they held before.
			if (iitem != -1) {
				SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
				mMessage = MailMessage.getMessageForID(db, iitem);
				if (mMessage != null) {
					// we have a message, go get the message attachments
					mMessage.UpdateAttachmentInfoList();

					// A null list leaves the previous array in place, which is the empty list on
					// the first start.
					if (mMessage.Attachments != null)
						mAttachmentArray = mMessage.Attachments;
				}
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mbVisible = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		mbVisible = true;
		// refresh the attachment list to show the correct status information
		if (mbAddMode == false && mMessage == null)
			finish();
		else
			refreshAttachments();

	}

	/**
	 * Builds a new adapter and click listener on every call instead of updating the old one. A tap
	 * on an attachment that is downloaded and has a cached path opens it; any other tap starts a
	 * download.
	 */
	public void refreshAttachments() {
		if (mbVisible) {
			if (mMessage != null)
				refreshAttachmentsStatus(mMessage.Attachments);

			mAttachmentList = new AttachmentList(this,
					R.layout.attachment_selector_row, R.id.AttachmentName,
					mAttachmentArray);
			ListView lstsendto = (ListView) findViewById(R.id.lstAttachments);
			lstsendto.setAdapter(mAttachmentList);
			lstsendto.setClickable(true);

			// Kept for the dialog in downloadAttachment, because inside the listener 'this' is the
			// listener, not the activity.
			final Context attachments = this;
			lstsendto
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int pos, long arg3) {
							AttachmentInfo ai = mAttachmentList.getItem(pos);
							if (ai != null && ai.isDownloaded
									&& ai.cachedPath != null) {
								openFile(ai.cachedPath);
							} else {
								downloadAttachment(ai, attachments);
							}
						}
					});

		}
	}

	protected void downloadAttachment(final AttachmentInfo ai, final Context ctx) {
		if (AttachmentManager.isDownloading(ai.AttachmentID)) {
			AlertDialog.Builder bldr = new AlertDialog.Builder(ctx);
			bldr.setTitle("Download Again ?");
			bldr.setMessage("This attachment is already being downloaded. Do you wish to attempt downloading again?");
			bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startDownload(ai);
				}
			});
			bldr.setNegativeButton("I'll Wait", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			bldr.show();
		} else
			startDownload(ai);
	}

	protected void startDownload(final AttachmentInfo tag) {
		ArrayList<AttachmentInfo> tags = new ArrayList<AttachmentInfo>();
		tags.add(tag);
		startDownload(tags);
	}

	/**
	 * Collects the ids in list order and hands them, together with the message, to
	 * AttachmentManager along with a Runnable that calls refreshAttachments. The direct refresh
	 * afterwards recomputes the statuses right after the request is made.
	 */
	protected void startDownload(final ArrayList<AttachmentInfo> tags) {
		Toast tst = Toast.makeText(ViewAttachments.this,
				"Starting attachment download..", Toast.LENGTH_SHORT);
		tst.show();

		final Runnable runInUIThread = new Runnable() {
			public void run() {
				ViewAttachments.this.refreshAttachments();
			}
		};
		ArrayList<String> AttachmentIDs = new ArrayList<String>();
		for (int i=0;i<tags.size();i++) AttachmentIDs.add(tags.get(i).AttachmentID);
		AttachmentManager.StartDownLoad(this, runInUIThread,
				AttachmentIDs, mMessage);
		refreshAttachments();
	}

	/**
	 * An unknown file type leaves the MIME string empty, so the file goes to the generic viewer.
	 * Types starting with "text/" in any case (for example "Text/HTML") go to the app's own
	 * viewer. Failures such as no matching activity are only logged.
	 */
	protected void openFile(String cachedPath) {
		try {
			FileType ft = FileType.getFileType(cachedPath);
			String strType = "";
			if (ft != null)
				strType = ft.Mime;

			if (strType.toLowerCase().startsWith("text/")) {
				// text files are shown by the app's own viewer
				Intent data = new Intent();
				data.setDataAndType(Uri.parse("file://" + cachedPath), strType);
				data.setAction("windroid.VIEW_HTML");
				// NO_HISTORY keeps the text viewer off the back stack once the user leaves it.
				data.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

				startActivity(data);

			} else {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + cachedPath),
						strType);

				startActivity(intent);
			}
		} catch (Exception e) {
			CallLogger.Log("Starting viewer ", e);
		}

	}

	/**
	 * Clears isDownloaded on every entry first, so an entry counts as downloaded only if its file
	 * is found again now. An entry still downloading stays not downloaded. An entry with a null id
	 * keeps its old status text. An empty file at the path is treated as not downloaded, and an
	 * exception leaves the status unchanged.
	 */
	private void refreshAttachmentsStatus(ArrayList<AttachmentInfo> attachments) {
		if (attachments != null) {
			BaseServiceProvider bsp = BaseServiceProvider
					.getServiceProviderForAccount(this, "Exchange Mail");
			for (int i = 0; i < attachments.size(); i++) {
				AttachmentInfo ai = attachments.get(i);
				ai.isDownloaded = false;
				if (AttachmentManager.isDownloading(ai.AttachmentID))
					ai.statusString = "Downloading, please wait...";
				else if (ai.AttachmentID != null) {
					String pth = bsp.makeAttachmentPath(mMessage,
							ai.AttachmentID);
					try {
						File fl = new File(pth);
						if (fl.exists() && fl.length() > 0) {
							ai.statusString = "Downloaded : "
									+ FileType.formatFileSize(fl.length());
							ai.cachedPath = pth;
							ai.isDownloaded = true;
						} else
							ai.statusString = "Click once to download.";
					} catch (Exception edd) {
					}
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			// If the cast fails, the exception is swallowed and no items are added, so no usable
			// menu appears.
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			onContextMenuRequested(menu, acmi.position, acmi.id);
		} catch (Exception e) {
		}
	}

	// Override this to handle customized menu items
	protected void onContextMenuRequested(Menu mnu, int pos, long itemid) {
		// Lite builds get no items. Each item id is its string resource id, which
		// onContextItemSelected switches on.
		if (!LicenseHelpers.IsLite()) {
			mnu.add(Menu.NONE, R.string.cmenu_attachment_download, 1, R.string.cmenu_attachment_download);
			mnu.add(Menu.NONE, R.string.cmenu_attachment_download_all, 1, R.string.cmenu_attachment_download_all);
			mnu.add(Menu.NONE, R.string.cmenu_attachment_open, 2, R.string.cmenu_attachment_open);
			mnu.add(Menu.NONE, R.string.cmenu_attachment_save, 3, R.string.cmenu_attachment_save);
			mnu.add(Menu.NONE, R.string.cmenu_attachment_save_all, 4, R.string.cmenu_attachment_save_all);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// acmi.id is used directly as the position in mAttachmentList. Save all passes -1 so
			// that save checks every item.
			switch (item.getItemId()) {
			case R.string.cmenu_attachment_download:
				downloadItem(acmi.id);
				break;
			case R.string.cmenu_attachment_download_all:
				downloadAll(acmi.id);
				break;
			case R.string.cmenu_attachment_open:
				openItem(acmi.id);
				break;
			case R.string.cmenu_attachment_save:
				save(acmi.id, false);
				break;
			case R.string.cmenu_attachment_save_all:
				save(-1, true);
				break;
			}
		} catch (Exception e) {
		}
		// Returns true even for unknown ids or after a swallowed exception, so the selection is
		// always treated as handled.
		return true;
	}

	private void openItem(long id) {
		AttachmentInfo ai = mAttachmentList.getItem((int) id);
		if (ai != null && ai.isDownloaded && ai.cachedPath != null) {
			openFile(ai.cachedPath);
		} else {
			downloadAttachment(ai, this);
		}
	}

	/**
	 * The id is ignored. Non-null entries are sent in a single startDownload call, giving one
	 * toast and one request; an empty list does nothing.
	 */
	private void downloadAll(long id) {
		int cnt = mAttachmentList.getCount();
		ArrayList<AttachmentInfo> al = new ArrayList<AttachmentInfo>();
		for (int i = 0; i < cnt; i++) {
			AttachmentInfo ai = mAttachmentList.getItem(i);
			if (ai != null) {
				al.add(ai);
			}
		}
		// start the download in one shot
		if (al.size() > 0)
			startDownload(al);

	}

	private void downloadItem(long id) {
		AttachmentInfo ai = mAttachmentList.getItem((int) id);
		if (ai != null) {
			downloadAttachment(ai, this);
		}
	}

	/**
	 * Opens the picker only if the chosen item, or every item when ball is true, is downloaded.
	 * With id -1 and ball false neither check runs and the picker still opens.
	 */
	private void save(long id, boolean ball) {
		// start the file picker to a folder to save the items to
		boolean bAllDone = true;
		if (id != -1 && !ball) {
			AttachmentInfo ai = mAttachmentList.getItem((int) id);
			if (!ai.isDownloaded)
				bAllDone = false;
		} else if (ball) {
			for (int i = 0; i < mAttachmentList.getCount(); i++) {
				AttachmentInfo ai = mAttachmentList.getItem(i);
				if (!ai.isDownloaded)
					bAllDone = false;
			}
		}
		if (!bAllDone) {
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr
					.setMessage("One or more attachment(s) you selected have not yet been downloaded.");
			bldr.setTitle("Cannot Save");
			bldr.setNeutralButton("OK", null);
			bldr.show();
		} else {
			final Intent data = new Intent();
			data.addCategory(Intent.CATEGORY_DEFAULT);
			data.putExtra("windroid.extra.PICK_FOLDER", true);
			data.putExtra("windroid.extra.START_PATH",
					FilePicker.getCurrentPath());
			data.putExtra("windroid.extra.SAVE_ALL_FLAG", ball);
			// SAVE_ALL_FLAG and ITEM_ID are read back from the result intent in onActivityResult,
			// so the picker must return them.
			data.putExtra("windroid.extra.ITEM_ID", id);
			data.setAction("windroid.PICK_FILE");
			// The literal 100 must stay equal to REQ_GET_PATH, or the result is ignored.
			startActivityForResult(data, 100);
		}
	}

	private final static int REQ_GET_PATH = 100;

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// A null result intent or a bad index throws, and the exception is silently swallowed. For
		// example, in save-all with 3 attachments of which 2 are downloaded, the 2 files are
		// copied and the toast is shown.
		if (reqCode == REQ_GET_PATH) {
			try {
				// the user selected a folder, they want the attachments
				// that are downloaded to be saved to that folder
				String selFolder = data
						.getStringExtra("windroid.extra.SELECTED_PATH");
				if (selFolder != null) {
					File folder = new File(selFolder);
					if (folder.exists() && folder.isDirectory()) {
						long iitem = data.getLongExtra(
								"windroid.extra.ITEM_ID", -1);
						boolean bsaveall = data.getBooleanExtra(
								"windroid.extra.SAVE_ALL_FLAG", false);
						boolean bAllDone = true;
						if (iitem != -1 && !bsaveall) {
							AttachmentInfo ai = mAttachmentList
									.getItem((int) iitem);
							if (!ai.isDownloaded)
								bAllDone = false;
							else
								copyToPath(ai, selFolder);

						} else if (bsaveall) {
							for (int i = 0; i < mAttachmentList.getCount(); i++) {
								AttachmentInfo ai = mAttachmentList
										.getItem(i);
								if (!ai.isDownloaded)
									bAllDone = false;
								else
									copyToPath(ai, selFolder);
							}
						}
						if (!bAllDone) {
							Toast tst = Toast.makeText(ViewAttachments.this,
									"Only the downloaded attachments have been saved",
									Toast.LENGTH_SHORT);
							tst.show();
						}
					}
				}
			} catch (Exception ee) {
			}

		}
	}

	private void copyToPath(AttachmentInfo ai, String selFolder) {
		String src = ai.cachedPath;
		// AttachmentUniqueName is appended as given, so it may contain separators or "..".
		String dst = selFolder + File.separator + ai.AttachmentUniqueName;

		try {
			String folderPath = new File(selFolder).getCanonicalPath();
			String dstPath = new File(dst).getCanonicalPath();
			// The trailing separator stops a sibling such as "/sdcard/outside/x" from passing for
			// the folder "/sdcard/out". A name like "../x.pdf" resolves outside the folder and
			// raises the error dialog instead of being copied.
			if (!dstPath.startsWith(folderPath.endsWith(File.separator) ? folderPath
					: folderPath + File.separator))
				throw new IOException("Invalid attachment name: "
						+ ai.AttachmentUniqueName);
			DBHelpers.copyFile(src, dst);
		} catch (Exception e) {
			// Both a rejected name and a failed copy end here, so each file that fails gets its
			// own dialog during a save-all.
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setMessage("Exception :\n" + e.getMessage());
			bldr.setTitle("Error");
			bldr.setNeutralButton("OK", null);
			bldr.show();
		}

	}

}
