/*
 * Lets the user choose or capture a photo for a contact, shrinks it, and stores it as a change for
 * the sync service to send. The picker and camera are started with startActivityForResult under
 * the REQ_ codes, so their results come back to the hosting Activity's onActivityResult.
 * resizeAndUsePhoto scales the image to at most 64 pixels per side and encodes it as JPEG.
 * savePhoto then writes the contact and a queued change copy.
 */
package com.fennolix.nitroid.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.nitroid.ImageCropView;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class ContactPhotoHelper
{

	
	/**
	 * Request codes that tell the hosting Activity which started activity is returning a result.
	 */
	public static final int REQ_CAPTURE_PHOTO = 1;
	public static final int REQ_CROP_PHOTO = 2;
	public static final int REQ_CHOOSE_PHOTO = 3;
	/**
	 * Limit in pixels that applies to both height and width.
	 */
	private static final float MAX_HEIGHT = 64;
	
	
	
	/**
	 * The button handlers cast ctx to Activity, so ctx must be an Activity.
	 */
	public static void setContactPhoto(Context ctx, Contact contact)
	{
		AlertDialog.Builder bldr = new AlertDialog.Builder(ctx);
		bldr.setTitle("Set Photo");
		bldr.setMessage("Select where you want to get the photo from.");
		final Context cont=ctx;
		
		bldr.setPositiveButton("File", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent pick = new Intent(Intent.ACTION_PICK);
				pick.setType("image/*");
				((Activity)cont).startActivityForResult(pick, ContactPhotoHelper.REQ_CHOOSE_PHOTO);					
			}
		});
		
		bldr.setNeutralButton("Camera", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				takeAndProcessPhoto(cont);
			}
		});
		
		bldr.setNegativeButton("Cancel", null);
		bldr.show();
				
	}
	
	
	
	/**
	 * If the camera intent cannot be started, an error dialog is shown instead of an exception
	 * being thrown.
	 */
	protected static void takeAndProcessPhoto(Context ctx)
	{
		
		  
		  ContentValues values = new ContentValues();
		  values.put(MediaStore.Images.Media.TITLE, "Image");
		  values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
		  Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		  try { 
			  ((Activity)ctx).startActivityForResult(i, REQ_CAPTURE_PHOTO);
			  } catch (Exception e) { 
				  UIHelpers.showMessage("Error", "Unable to start the camera", ctx);
		  }
		 
	}
	
	
	
	/**
	 * The bitmap reaches the crop screen through ImageCropView's static setter, not through the
	 * intent. A failure in that setter is ignored, and the crop activity starts anyway.
	 */
	public static void startCropPhoto(Context ctx, Bitmap bmp)
	{		
		Intent data=new Intent();
		data.setAction("windroid.CROP_PHOTO");
		
		try
		{
			ImageCropView.setPhoto(bmp);
		}
		catch (Exception e) 
		{
			
		}
		
   	    ((Activity)ctx).startActivityForResult(data, REQ_CROP_PHOTO);
	}
	
	
	
	
	/**
	 * Uses the smaller scale factor so the longer side ends at 64. For a 128 wide by 256 high
	 * bitmap the factors are 0.25 and 0.5; the min, 0.25, gives 32x64. A bitmap already within
	 * 64x64 is left as it is.
	 */
	public static void resizeAndUsePhoto(Context ctx,Contact contact, Bitmap bmp)
	{
		if (bmp == null) {
			UIHelpers.showMessage("Error", "Unable to get the cropped image", ctx);
			return;
		}
	
		float xscale = 1, yscale = 1;
		if (bmp.getHeight() > MAX_HEIGHT)
			xscale = MAX_HEIGHT / (float) bmp.getHeight();
		if (bmp.getWidth() > MAX_HEIGHT)
			yscale = MAX_HEIGHT / (float) bmp.getWidth();
	
		float scale = Math.min(xscale, yscale);
		if (scale < 1) {
			bmp = Bitmap.createScaledBitmap(bmp,
					(int) (bmp.getWidth() * scale),
					(int) (bmp.getHeight() * scale), true);
			if (bmp == null) {
				UIHelpers.showMessage("Error", "Unable to get the scaled image", ctx);
				return;
			}
		}
	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// If JPEG compression fails, nothing is saved and no message is shown.
		if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)) {
			try {
				// Closing a ByteArrayOutputStream keeps its contents, so toByteArray still returns
				// the encoded image.
				baos.close();
			} catch (IOException e) {
			}
			savePhoto(ctx,contact, baos.toByteArray());
		}
	}
	
	
	
	/**
	 * Rejects encodings over 32768 bytes. Otherwise it saves the contact with its photo, then
	 * turns the same caller-owned object into a new change row (_id -1, Operation 4, Direction 2,
	 * Status 2) and starts a refresh.
	 */
	private static void savePhoto(Context ctx, Contact contact, byte [] byteArray)
	{
		if (byteArray.length > 32768) {
			UIHelpers.showMessage("Error", "Image is too big", ctx);
			return;
		}
		
		SQLiteDatabase db=BaseServiceProvider.getDatabase(ctx, false);
		try
		{
			String error="";
			contact.Photo=byteArray;
			contact.save(db, error);
			
			// spawn a new change and let the sync service deal with it
			contact.Operation=4;
			contact._id=-1;
			// The original server ID and change key are copied only if none are set yet, so a
			// contact that is already a pending change keeps its earliest identity.
			if(StoopidHelpers.isNullOrEmpty(contact.OriginalContactID))
			{
				contact.OriginalContactID=contact.ContactID;
				contact.OriginalContactChangeKey=contact.ContactChangeKey;
			}
			contact.PhoneBookID=contact.PhoneBookID;
			// Current epoch milliseconds as a string, which gives the change row a new ContactID.
			contact.ContactID=Calendar.getInstance().getTime().getTime()+"";
			contact.Direction=2;
			contact.Status=2;
			contact.Photo=byteArray;
			contact.save(db, error);
			
			StartupReceiver.startRefreshing(ctx,null,true,false,false);
		}
		catch (Exception e) 
		{
			UIHelpers.showMessage("Error", "Unable to save the photo", ctx);
		}
		
	}
	
	
	/**
	 * Scales the same way as resizeAndUsePhoto but shows no errors. It returns the input bitmap
	 * when that already fits within 64x64.
	 */
	public static Bitmap resizePhoto(Bitmap bmp)
	{
		float xscale = 1, yscale = 1;
		if (bmp.getHeight() > MAX_HEIGHT)
			xscale = MAX_HEIGHT / (float) bmp.getHeight();
		if (bmp.getWidth() > MAX_HEIGHT)
			yscale = MAX_HEIGHT / (float) bmp.getWidth();
	
		float scale = Math.min(xscale, yscale);
		if (scale < 1)
		{
			bmp = Bitmap.createScaledBitmap(bmp,
					(int) (bmp.getWidth() * scale),
					(int) (bmp.getHeight() * scale), true);
		}
	
		return bmp;
	}
	
	
}
