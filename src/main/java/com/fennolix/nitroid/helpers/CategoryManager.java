/*
 * Keeps an in-memory cache of category rows, keyed both by id and by name, which loadCategories
 * fills from the database on first lookup and clearCategories empties. The color, name and
 * drawable lookups take a comma-separated id string and resolve its first non-empty id through the
 * id table. addCategory looks a name up first, writes a new row only when the name is missing, and
 * then reloads both tables. Every load rebuilds both tables from scratch, so they stay in step
 * with each other and with the list it returns.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class CategoryManager {

	/**
	 * Id-to-category table. Null means not yet loaded, and getCategory(int) triggers a load in
	 * that case.
	 */
	public static Hashtable<Integer,CategoryInfo> mCategoryLookup = null;
	/**
	 * Name-to-category table, built in the same pass. A later row with a duplicate name replaces
	 * the earlier one here, while both stay in the id table.
	 */
	public static Hashtable<String,CategoryInfo> mCategoryLookupByName = null;

	/**
	 * Palette cycled by addCategoryToDB through the current category count modulo 6. For example,
	 * with 6 categories already stored the new one gets index 0, BLUE.
	 */
	public static int[] CatColors= new int[]{Color.BLUE, Color.RED, Color.GREEN, Color.MAGENTA, Color.CYAN, Color.DKGRAY};

	
	//adds or gets a category id
	public static Integer addCategory(String cat)
	{
		//lookup and return one that already exists.
		CategoryInfo ci= getCategory(cat);
		// getCategory has already loaded the tables at this point, which addCategoryToDB relies on
		// for its size count.
		if(ci==null)
			ci=addCategoryToDB(cat);
		
		// Null when the insert or the reload produced no row under that name.
		return ci==null?null:new Integer(ci._id);
	}
	
	/**
	 * Colour of the first non-empty id in a list such as ",4,7": the empty leading piece is
	 * skipped and id 4 is looked up. An exception or an unknown id yields null.
	 */
	public static Integer getCategoryColor(String scat)
	{
		try
		{
			if(scat!=null)
			{
				String[]scats= scat.split(",");
				
				if(scats!=null&&scats.length>0)
				{
					int i=0;
					
					//get the first one we have
					while(StoopidHelpers.isNullOrEmpty(scats[i])&&i<scats.length)
						i++;
					
					if(i<scats.length)
					{
							CategoryInfo ci=getCategory(Integer.parseInt(scats[i]));
							
							if(ci!=null)
								return new Integer(ci.CatColor);
					}
				}
			}
			
		} catch (Exception e)
		{
			
		}
		
		return null;
	}
	
	/**
	 * Same first-id scan as getCategoryColor, returning the category's name instead.
	 */
	public static String getPrimaryCategory(String scat)
	{
		try
		{
			if(scat!=null)
			{
				String[]scats= scat.split(",");
				
				if(scats!=null&&scats.length>0)
				{
					int i=0;
					
					//get the first one we have
					while(StoopidHelpers.isNullOrEmpty(scats[i])&&i<scats.length)
						i++;
					
					if(i<scats.length)
					{
							CategoryInfo ci=getCategory(Integer.parseInt(scats[i]));
							
							if(ci!=null)
								return ci.CatName;
							
							return null;
					}
				}
			}
			
		} catch (Exception e)
		{
			
		}
		
		return null;
	}
	
	/**
	 * Same first-id scan again, returning the category's gradient drawable.
	 */
	public static Drawable getCategoryDrawable(String scat)
	{
		try
		{
			if(scat!=null)
			{
				String[]scats= scat.split(",");
				
				if(scats!=null&&scats.length>0)
				{
					int i=0;
					
					//get the first one we have
					while(StoopidHelpers.isNullOrEmpty(scats[i])&&i<scats.length)
						i++;
					
					if(i<scats.length)
					{
							CategoryInfo ci=getCategory(Integer.parseInt(scats[i]));
							
							if(ci!=null)
								return ci.getGradient();
							
							return null;
					}
				}
			}
			
		} catch (Exception e)
		{
			
		}
		
		return null;
	}
	
	
	public static CategoryInfo getCategory(String cat)
	{
		if(mCategoryLookupByName==null)
			loadCategories();
		
		if(mCategoryLookupByName==null)
			return null;
		
		return mCategoryLookupByName.get(cat);
	}
	
	public static CategoryInfo getCategory(int catid)
	{
		if(mCategoryLookup==null)
			loadCategories();
		
		if(mCategoryLookup==null)
			return null;
		
		return mCategoryLookup.get(catid);
	}
	
	public static void clearCategories()
	{
		mCategoryLookup=null;
		mCategoryLookupByName=null;
	}
	
	public static boolean categoriesLoaded()
	{
		return mCategoryLookup!=null;
	}
	
	/**
	 * Replaces both tables before querying, so a missing database or a failed query leaves them
	 * empty rather than null. Lookups then won't retry until clearCategories is called. Rows come
	 * back in CatName order.
	 */
	public static ArrayList<CategoryInfo> loadCategories()
	{
		ArrayList<CategoryInfo> cats= new ArrayList<CategoryInfo>();
		
		mCategoryLookup= new Hashtable<Integer, CategoryInfo>();
		mCategoryLookupByName= new Hashtable<String, CategoryInfo>();
		
		SQLiteDatabase db= BaseServiceProvider.getDatabase(MainApp.Instance,false);
		
		try{
			if(db!=null){
					String error="";
					
					CategoryInfo ci= new CategoryInfo();
					
					// The "1=1" condition selects every row.
					ArrayList<DBBase> cis= ci.loadWhere(db, false, null, "1=1", null, null, null, "CatName ASC", null, error);
					
					if(cis!=null&&cis.size()>=1)
					{
						for(int i=0;i<cis.size();i++)
						{
							ci= (CategoryInfo) cis.get(i);
							// A row that fails to go in is skipped. For example, a null CatName
							// makes Hashtable.put throw, but by then the row is already in the id
							// table.
							try
							{
								mCategoryLookup.put(new Integer(ci._id), ci);
								mCategoryLookupByName.put(ci.CatName, ci);
								cats.add(ci);
							} catch (Exception e) {}

						}
					}
				}
		} catch(Exception ex)
		{
			
		}
		 
		
		return cats;
	}
	
	/**
	 * Picks a colour from the number of categories already loaded, saves the row, then reloads so
	 * that the database-assigned id can be read back by name. For example, 8 existing categories
	 * give index 2, GREEN.
	 */
	private static CategoryInfo addCategoryToDB(String cat)
	{
		String error="";
		
		CategoryInfo ci= new CategoryInfo();
		
		int mod6 = mCategoryLookup.size() % 6;
		
		ci.CatColor=CatColors[mod6];
		ci.CatName=cat;
		
		SQLiteDatabase db= BaseServiceProvider.getDatabase(MainApp.Instance,false);
		
		if(db!=null)
		{
			try
			{
				ci.save(db, error);
			} catch(Exception e){}
		}
		
		//reload the categories
		loadCategories();
		
		return getCategory(cat);
		
	}

	/**
	 * Always queries the database rather than the cached tables. Returns null, not an empty array,
	 * when there are no categories.
	 */
	public static String[] getCategoryNames() {
		ArrayList<CategoryInfo> CatList = loadCategories();
		if (CatList == null || CatList.size() == 0)
			return null;
		else
		{
			String[] cs = new String[CatList.size()];
			
			for (int i = 0; i < CatList.size(); i++)
				cs[i]= CatList.get(i).CatName;
			
			return cs;
		}
	}
	
	/**
	 * Turns "3,,5" into "Name3, Name5": empty pieces and unknown ids are skipped. A non-numeric
	 * piece throws NumberFormatException, because there is no catch here.
	 */
	public static String getCategoryString(String catIDs)
	{
		String scat = "";

		if (!StoopidHelpers.isNullOrEmpty(catIDs))
		{
			String[] ids= catIDs.split(",");

			for(int i=0; i<ids.length; i++)
			{
				if(!StoopidHelpers.isNullOrEmpty(ids[i]))
				{
					CategoryInfo ci= getCategory(Integer.parseInt(ids[i]));
					
					if (ci == null)
						continue;
					
					if (scat.length() > 0)
						scat += ", ";
					scat += ci.CatName;
				}
			}
		}
		
		return scat;
	}
	
	/**
	 * Deletes category rows whose _id isn't referenced in ND_CategoryData, using the "Exchange
	 * Mail" account's database, then reloads the cache. Failures are swallowed and leave the cache
	 * as it was.
	 */
	public static void cleanupCategories(Context ctx)
	{
		BaseServiceProvider bsp= BaseServiceProvider.getServiceProviderForAccount(ctx, "Exchange Mail" );
		
		try
		{
			SQLiteDatabase db=bsp.getDatabase();
			CategoryInfo cid= new CategoryInfo();
			String err="";
			cid.doQuery(db, "delete from ND_CategoryInfoData where _id not in (select distinct catid from ND_CategoryData)", err);
			
			loadCategories();
			
		} catch(Exception e)
		{
			
		}
		
		
	}

}
