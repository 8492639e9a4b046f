/*
 * Lists every rule in the database and lets the user add, edit, delete and reorder them.
 * refreshRules reads all rules, wraps them in a new RuleList adapter stored in mRuleList, and
 * attaches it to the list. Tapping a row or choosing Edit starts the "windroid.EDIT_RULE" action
 * with the rule's id, while Add starts it with no id. Delete (after a confirmation) and the move
 * actions change the database and then call refreshRules. onResume calls it too, so edits made on
 * another screen show up on return.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fennolix.data.appobjects.Rule;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.RuleList;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class ViewRules extends BaseActivity {
	
	static final int REQ_ADD_RULE = 1;
	int mCurrentFirstVisibleItem = 0;
	int mSelection = -1;
	int mSelectionOffset = 0;
	/**
	 * The adapter currently on screen; context-menu positions are turned into rules through it, so
	 * it must match what the list shows.
	 */
	RuleList mRuleList = null;
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle SavedInstanceState) 
	{
        super.onCreate(SavedInstanceState);
        StoopidHelpers.setContentViewWithCatch(this,R.layout.viewrules);

        mSelection = -1;
        mCurrentFirstVisibleItem = 0;
        mSelectionOffset = 0;

        
        // Registered once, because refreshRules swaps only the adapter and keeps the same
        // ListView.
        registerForContextMenu((ListView)findViewById(R.id.lstRules));
        
        View btn = this.findViewById(R.id.btnRuleClose);
        btn.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View arg0) 
			{
				ViewRules.this.finish();
			}
		   });
        
        btn = this.findViewById(R.id.btnRuleAdd);
        btn.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View arg0) 
			{
				addRule();
				
		   }
		   });

    }

	
	protected void addRule()
	{
		Intent data = new Intent();
		
		// Sent without an ITEM_ID extra, unlike the edit intents.
		data.setAction("windroid.EDIT_RULE");
		 startActivity(data);

	}



	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}
	@Override
	public void onResume()
	{
		super.onResume();
		// reloads the rules when control comes back here after editing a rule.
		refreshRules();

	}
	
	public void refreshRules()
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
		ArrayList<Rule> rules = Rule.getAllRules(true, db);
		// Each refresh builds a new adapter, so positions follow the order the database returns
		// after a move or delete.
		mRuleList = new RuleList(this, R.layout.rule_selector_row, R.id.RuleName,rules);
		ListView lstsendto = (ListView)findViewById(R.id.lstRules);
		lstsendto.setAdapter(mRuleList);
		lstsendto.setClickable(true);
		lstsendto.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) 
			{
				// Reads the rule from the adapter, not from the local list, so the lookup matches
				// the rows on screen.
				Rule rl  = mRuleList.getItem(pos);
				Intent data = new Intent();
				data.putExtra("windroid.extra.ITEM_ID", rl.RuleID);
				data.setAction("windroid.EDIT_RULE");
				 startActivity(data);

			}});

	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		try
		{
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
			
			onContextMenuRequested(menu, acmi.position, acmi.id);
		}
		catch(Exception ex)
		{}
	}
	
	protected void onContextMenuRequested(Menu mnu, int pos, long itemid)
	{
		if(!LicenseHelpers.IsLite())
		{
			// Item ids are the string resource ids, which onContextItemSelected switches on.
			mnu.add(0, R.string.cmenu_rules_edit, 1,R.string.cmenu_rules_edit);
			mnu.add(0,R.string.cmenu_rules_delete,1,R.string.cmenu_rules_delete);
			
			mnu.add(0,R.string.cmenu_rules_moveup,1,R.string.cmenu_rules_moveup);
			mnu.add(0,R.string.cmenu_rules_movedown,1,R.string.cmenu_rules_movedown);
		}
	}
		
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		try
		{
			// Any failure, such as a cast or lookup error, is swallowed, and true is returned so
			// the selection counts as handled.
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			
			switch (item.getItemId()) 
			{
		        case R.string.cmenu_rules_edit:
		        	editItem(acmi.position);
		            break;
		        case R.string.cmenu_rules_delete:
		        	deleteItem(acmi.position);
		        	break;
		        case R.string.cmenu_rules_moveup:
		        	moveItem(acmi.position,true);
		            break;
		        case R.string.cmenu_rules_movedown:
		        	moveItem(acmi.position,false);
		        	break;
			}

		}
		catch(Exception ex)
		{
			
		}
		return true;
	    }


	private void moveItem(long pos, boolean bUp) 
	{
		
		final Rule rl = mRuleList.getItem((int)pos);
		if(rl != null)
		{
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
			// The database decides the new order; the refresh then shows it.
			Rule.moveRule(db, rl, bUp);					
			refreshRules();
		}
		
	}


	private void deleteItem(long pos) 
	{
		final Rule rl = mRuleList.getItem((int)pos);
    	if(rl != null)
    	{
    	
    		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
    		bldr.setTitle(R.string.delete_);
    		bldr.setMessage(this.getString(R.string.are_you_sure_you_want_to_delete_this_rule_));
    		// The rule is deleted only on Yes; the null listener on No just closes the dialog.
    		bldr.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					deleteRule(rl);					
				}
    			
			});

			bldr.setNegativeButton(R.string.no,null);
			bldr.show();

    	}
    	
	}


	protected void deleteRule(Rule rl) 
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		// Reloads from the database so the deleted rule leaves the list.
		Rule.deleteRule(db, rl);
		refreshRules();
	}


	private void editItem(long pos)
	{
		Rule rl = mRuleList.getItem((int) pos);
		if(rl != null)
		{
			Intent data = new Intent();
			data.putExtra("windroid.extra.ITEM_ID", rl.RuleID);
			data.setAction("windroid.EDIT_RULE");
			 startActivity(data);
		}
		
	}


	
}
