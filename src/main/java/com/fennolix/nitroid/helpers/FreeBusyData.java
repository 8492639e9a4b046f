/*
 * Holds one attendee's free/busy string for a time window and maps points in time to display
 * colours. parseXMLFB walks an XML response, and for each item element processFBItemNode pairs its
 * email with its fbdata text to build a fetched instance; the four-argument constructor makes an
 * unfetched placeholder. Each character of the string is one slot of mInterval minutes counted
 * from mStartTime. getBlockColor turns a time into a slot index, then turns that slot's code into
 * a colour through getColorForCode.
 */
package com.fennolix.nitroid.helpers;

import android.graphics.Color;

import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FreeBusyData {
	
	public static final int FB_COLOR_AVAILABLE = Color.WHITE;
	private static final int FB_COLOR_BUSY = Color.BLUE;
	private static final int FB_COLOR_TENTATIVE = Color.GRAY;
	private static final int FB_COLOR_OOF = Color.MAGENTA;
	public static final int FB_COLOR_SELECTED = Color.rgb(0, 128, 0); //DARK GREEN
	public static final int FB_COLOR_SELECTED_DANGER = Color.CYAN;
	private static final int FB_COLOR_NOTAVAIL = Color.BLACK;
	public static final int FB_COLOR_NOT_FETCHED = Color.rgb(208, 208, 208);
	
	protected Date mStartTime=null;
	protected Date mEndTime=null;
	/**
	 * Slot length in minutes, used as the divisor in getBlockColor.
	 */
	protected int mInterval=30; //interval is in minutes

	public String mSMTP=null;
	
	protected int[]mFBInformation=null;
	/**
	 * Set only by the parsing constructor. While it is false, getLabel appends a fetching note.
	 */
	boolean mbFetched=false;

	/**
	 * Placeholder with no data, for which getBlockColor returns FB_COLOR_NOT_FETCHED.
	 */
	public FreeBusyData(String smtp, Date start, Date end, int interval)
	{
		this.mSMTP=smtp;
		this.mStartTime=start;
		this.mEndTime=end;
		this.mInterval=interval;
	}
	
	public FreeBusyData(String smtp, Date start, Date end, int interval, String fbString)
	{
		this.mSMTP=smtp;
		this.mStartTime=start;
		this.mEndTime=end;
		this.mInterval=interval;
		parseFBInfo(fbString);
		mbFetched=true;
	}
	
	/**
	 * Subtracting 48, the character code of '0', turns each digit into its number, so "0221"
	 * becomes {0,2,2,1}. Characters giving codes not listed in getColorForCode end up as
	 * FB_COLOR_NOTAVAIL.
	 */
	private void parseFBInfo(String fbString)
	{
		mFBInformation=new int[fbString.length()];
		
		for(int i=0;i<fbString.length();i++)
		{
			char ch=fbString.charAt(i);
			
			mFBInformation[i]= ch-48;
		}
	}

	/**
	 * Returns one entry per item that had both an email and fbdata. If parsing throws, it returns
	 * null rather than a partial list.
	 */
	public static ArrayList<FreeBusyData> parseXMLFB(String xml, Date start, Date end, int interval)
	{
		ArrayList<FreeBusyData> fbs=new ArrayList<FreeBusyData>();
		
		ArrayList<FreeBusyData> result= null;
		
		try{
			XmlPullParserFactory parserFact= XmlPullParserFactory.newInstance();
			parserFact.setNamespaceAware(true);
			
			
			XmlPullParser xpp= parserFact.newPullParser();		    
			xpp.setInput(new StringReader(xml));
			
			int currEvent=xpp.getEventType();
		    String sEvent= xpp.getName();
		    while(currEvent!=XmlPullParser.END_DOCUMENT)
		    {
		    	// sEvent keeps the most recent start-tag name, so the START_TAG check below stops
		    	// text and end events from matching a stale name.
		    	if(currEvent==XmlPullParser.START_TAG)
		    		sEvent=xpp.getName();
			    
		    	if(currEvent==XmlPullParser.START_TAG && sEvent.equals("item"))
		    	{
		    		// processFBItemNode consumes events up to the item's end tag, so the next()
		    		// below moves past that tag.
		    		processFBItemNode(xpp, fbs, start, end, interval);
		    	}
		    	
		    	currEvent=xpp.next();
		    }	    
		    
		    CallLogger.Log("Parsed FB Information, found :" + fbs.size());
		    return fbs;
		}
		
		catch(Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Reads the children of one item. An fbdata seen before its email, or either one empty, adds
	 * nothing for that item.
	 */
	private static void processFBItemNode(XmlPullParser xpp, ArrayList<FreeBusyData> fbs, Date start, Date end, int interval) throws XmlPullParserException, IOException {

	    String sEmail=null;
	    
	    int currEvent=xpp.getEventType();
	    String sEvent= xpp.getName();
	    
	    while(currEvent!=XmlPullParser.END_TAG||!xpp.getName().equals("item"))
	    {
	    	if(currEvent==XmlPullParser.START_TAG)
	    		sEvent=xpp.getName();
	    	
	    	if(currEvent==XmlPullParser.START_TAG && sEvent.equals("email"))
	    	{
	    		sEmail= xpp.nextText();
	    	}
	    	
	    	if(currEvent==XmlPullParser.START_TAG && sEvent.equals("fbdata"))
	    	{
	    		String FBString= xpp.nextText();
	    		
	    		if(!StoopidHelpers.isNullOrEmpty(FBString)&&!StoopidHelpers.isNullOrEmpty(sEmail))
	    		{
	    			FreeBusyData fb= new FreeBusyData(sEmail,start,end,interval,FBString);
	    			fbs.add(fb);
	    		}
	    	}
	    	
	    	currEvent=xpp.next();
	    }

	}
	
	/**
	 * The slot index is the elapsed milliseconds divided by the interval in milliseconds. With a
	 * 30-minute interval, a time 95 minutes after start gives 5,700,000 / 1,800,000 = 3 by integer
	 * division, the fourth character. Times before the start or past the end of the string give
	 * black.
	 */
	public int getBlockColor(Calendar currcal)
	{
		if(mFBInformation==null||mFBInformation.length==0)
			return FB_COLOR_NOT_FETCHED;
		
		//figure out how many milliseconds between start time and current cal
		long millis =currcal.getTimeInMillis()-mStartTime.getTime();
		
		// The 60L and 1000L keep the multiplication in long arithmetic.
		int ioffs=(int)(millis /(mInterval*60L*1000L));
		
		if(ioffs<0||ioffs>=mFBInformation.length)
			//not available, so black.
			return FB_COLOR_NOTAVAIL;
		else
			return getColorForCode(mFBInformation[ioffs]);
	}
	
	/**
	 * Codes 0 to 3 and 5 have their own colours. Code 4 and any other value fall through to
	 * FB_COLOR_NOTAVAIL.
	 */
	public static int getColorForCode(int code)
	{
		switch(code)
		{
			case 0: return FB_COLOR_AVAILABLE;
			case 1: return FB_COLOR_TENTATIVE;
			case 2: return FB_COLOR_BUSY;
			case 3: return FB_COLOR_OOF;
			case 5: return FB_COLOR_NOT_FETCHED;
		}
		
		return FB_COLOR_NOTAVAIL;
	}

	public String getLabel()
	{
		if(this.mbFetched)
			return this.mSMTP;
		else
			return mSMTP+" "+MainApp.Instance.getString(R.string._fetching_);
	}
	
	/**
	 * Code 4 and any unlisted code both give the not_found string.
	 */
	public static String getNameForCode(int i)
	{
		switch(i)
		{
			case 0: return MainApp.Instance.getString(R.string.available);
			case 1: return MainApp.Instance.getString(R.string.tentative);
			case 2: return MainApp.Instance.getString(R.string.busy);
			case 3: return MainApp.Instance.getString(R.string.out_of_office);
			case 4: return MainApp.Instance.getString(R.string.not_found);
			case 5: return MainApp.Instance.getString(R.string.not_fetched);
		}
	
		return MainApp.Instance.getString(R.string.not_found);
	}
	
}
