/*
 * Lists saved log rows for one location at a time. A spinner filled from DBAdapter.getAllLabels()
 * picks the location. Each selection stores its position under "position", the key Fragment_1 also
 * writes, then rebuilds the list adapter and restarts the cursor loader, whose query is filtered
 * by that location. onStart reloads the spinner and restores the stored position. Tapping a row
 * offers to delete that log row by its id.
 */
package lorravex.software.tip;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.util.List;

public class Fragment_2 extends SherlockListFragment 
	implements IcsAdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor>{
	
	
	private Context mContext;
	
	/**
	 * Replaced by every filldata() call; its cursor arrives later through onLoadFinished.
	 */
	private SimpleCursorAdapter mAdapter;
	private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

	/**
	 * The only loader id, and the only one onLoadFinished acts on.
	 */
	private static final int LOADER_ID = 0;
    
	private LayoutInflater mLayoutInflater;
	private ContentResolver cr;

	private DBAdapter dbAdapter;
	
	IcsSpinner spinner;
	
	/**
	 * Includes "_id", which CursorAdapter requires and which becomes the id passed to
	 * onListItemClick.
	 */
	static final String[] PROJECTION = new String[] {
		"_id",
		"location",
		"date",
		"billtotal", 
		"tpercent", 
		"tamount", 
		"people", 
		"priceperperson", 
		"finaltotal" 
		};


	/**
	 * Row id from the last list tap, read by the delete dialog.
	 */
	private Long rowid;
	ArrayAdapter<String> dataAdapter;
	/**
	 * Selected location name; onCreateLoader binds it as the query argument.
	 */
	String location;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cr = getSherlockActivity().getContentResolver();
		
		mContext = getSherlockActivity();
        
        mLayoutInflater = inflater;
        View v = mLayoutInflater.inflate(R.layout.fragment_2, container, false);
  
        ((Main) mContext).getSupportLoaderManager();
  		
  		dbAdapter = new DBAdapter(mContext);
  		
  		spinner = (IcsSpinner)v.findViewById(R.id.spinner);
  		spinner.setOnItemSelectedListener(this);
			
  		return v;
	
	}
	
	private void loadSpinnerData() {
		// get all labels
		dbAdapter.open();
		List<String> lables = dbAdapter.getAllLabels();

		// Creating adapter for spinner
		dataAdapter = new ArrayAdapter<String>(getSherlockActivity(), R.layout.my_spinner_style, lables);
				
		// Drop down layout style
		dataAdapter.setDropDownViewResource(R.layout.my_spinner_style);

		// attaching data adapter to spinner
		spinner.setAdapter(dataAdapter);
		dbAdapter.close();
	}
	
	@Override
	public void onItemSelected(
			IcsAdapterView<?> parent,
			View view, int position, long id) {
		location = parent.getItemAtPosition(position).toString();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putInt("position", position);
    	editor.commit();
    	
		// The new adapter must exist before the restart, because onLoadFinished swaps the cursor
		// into mAdapter.
		filldata();
		// initLoader in filldata() reuses an existing loader, so this restart forces a new query
		// for the new location.
		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}
	
	public void onNothingSelected(IcsAdapterView<?> parent) {
	}
	
	@Override
	public void onStart(){
		super.onStart();
		loadSpinnerData();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
	    int mposition = pref.getInt("position", 0);
		// Restores the position saved by either fragment; the resulting selection event loads the
		// list.
		spinner.setSelection(mposition);

		
	}
	
	public void filldata() {
		
		String[] dataColumns = new String[] {
				"date",
				"location",
				"billtotal",
				"tpercent",
				"tamount",
				"people",
				"priceperperson",
				"finaltotal"
				}; 
		int[] viewIDs = new int[] {
				R.id.date,
				R.id.location,
				R.id.btotalvalue,
				R.id.tpercentvalue,
				R.id.tamountvalue,
				R.id.pvalue,
				R.id.punitvalue,
				R.id.finaltotalvalue,
				};
		// Starts with no cursor; swapCursor fills it when the load finishes.
		mAdapter = new SimpleCursorAdapter(getSherlockActivity(), R.layout.row, null, dataColumns, viewIDs, 0);
		setListAdapter(mAdapter);
		mCallbacks = this;
		LoaderManager lm = getLoaderManager();
		lm.initLoader(LOADER_ID, null, mCallbacks);
		
	}
	
	public void onListItemClick(ListView l, View v, int pos, long id) {
		
		rowid = id;
        
     delentrydialog().show();    
        
      
    }
	
	 private AlertDialog delentrydialog()
	    {
	    return new AlertDialog.Builder(getSherlockActivity())
	    .setMessage("Do you want to delete this entry?")
	    .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 

	    public void onClick(DialogInterface dialog, int whichButton) {   


	    	 // Deletes the single log row whose _id was tapped.
	    	 cr.delete(DBAdapterProvider.CONTENT_URI_LOG, "_id = " + rowid, null);
	         ((Main) mContext).Toast("Entry has been deleted.");
	         filldata();
	         dialog.dismiss();
	     }   

	    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {    
	     public void onClick(DialogInterface dialog, int which) {

	        dialog.dismiss();   

	     }   
	    })
	    .create();
	    

	    
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		((Main) getSherlockActivity()).loading(true);
		
		return new CursorLoader(mContext, DBAdapterProvider.CONTENT_URI_LOG, PROJECTION, "location = ?", new String[] {String.valueOf(location)}, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		((Main) getSherlockActivity()).loading(false);
		switch (loader.getId()) {
		case LOADER_ID:
			// Update the view
			
			mAdapter.swapCursor(cursor);
			break;
		default:
			// Loader id is unknown
			break;
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor; swapCursor does not close it.
		mAdapter.swapCursor(null);
		
	}
	
	
	
}
