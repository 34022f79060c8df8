/*
 * Tip calculator screen: it reads a bill amount, a whole-number tip percent and a people count
 * from three fields, and writes the tip, total and per-person share into three labels. Button
 * clicks, the Enter key on the bill field and onResume all run inputvalid() and then inputerror()
 * before calculate(). inputerror() runs inputcommacheck(), which parses the bill into the shared
 * field billvalue that calculate() reads. Locations are rows inserted and deleted through the
 * content resolver and listed in a spinner, whose chosen name is held in location. Save stores the
 * on-screen texts, that location and today's date as one log row.
 */
package lorravex.software.tip;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Fragment_1 extends SherlockFragment implements View.OnClickListener {
	
	/**
	 * Resolver used for every location and log insert or delete; insertdata() fetches it again
	 * before its insert.
	 */
	private ContentResolver cr;
	/**
	 * Opened only around a single rowcount() or getAllLabels() call and closed right after each
	 * one.
	 */
	private DBAdapter dbAdapter;
		
	SharedPreferences pref;
	/**
	 * Shared editor, written by the spinner listener and by onResume().
	 */
	SharedPreferences.Editor editor;
	
	public Context mContext;
	
	private View v;
	
	IcsSpinner spinner;

	
	EditText bvalue;
	EditText tvalue;
	EditText pvalue;
	
	Button tdown;
	Button tup;
	Button pdown;
	Button pup;
	
	TextView tipamount;
	TextView totalamount;
	TextView eachpvalue;
	
	Button calculate;
	Button reset;
	Button save;
	
	Button addlocation;
	Button dellocation;
	
	/**
	 * Set only by inputcommacheck(), and read by calculate() and inputerror() after that call has
	 * run.
	 */
	Float billvalue;
	
	ArrayAdapter<String> dataAdapter;
	
	/**
	 * Last bill text read, overwritten by inputvalid() and inputcommacheck().
	 */
	String bv;
	/**
	 * Name of the selected spinner item, or null until the spinner has reported a selection; save
	 * and delete both use it.
	 */
	String location;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		

		v = inflater.inflate(R.layout.fragment_1, container, false);
			
		// Host activity, cast to Main wherever its toast, premium flag or upgrade call is needed.
		mContext = getSherlockActivity();
		
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = pref.edit();
	   	
    	cr = mContext.getContentResolver();
		dbAdapter = new DBAdapter(mContext);
		
		tipamount = (TextView)v.findViewById(R.id.tipamountvalue);
		totalamount = (TextView)v.findViewById(R.id.totalamountvalue);
		
		eachpvalue = (TextView)v.findViewById(R.id.eachpvalue);
	
		bvalue = (EditText)v.findViewById(R.id.bvalue);
			bvalue.setBackgroundColor(Color.parseColor("#33B5E5"));
		tvalue = (EditText)v.findViewById(R.id.tvalue);
			tvalue.setBackgroundColor(Color.parseColor("#33B5E5"));
		pvalue = (EditText)v.findViewById(R.id.pvalue);
			pvalue.setBackgroundColor(Color.parseColor("#33B5E5"));
		
		tdown = (Button)v.findViewById(R.id.tvaluedown);
		tdown.setOnClickListener(this);
		tup = (Button)v.findViewById(R.id.tvalueup);
		tup.setOnClickListener(this);
		pdown = (Button)v.findViewById(R.id.pvaluedown);
		pdown.setOnClickListener(this);
		pup = (Button)v.findViewById(R.id.pvalueup);
		pup.setOnClickListener(this);
		addlocation = (Button)v.findViewById(R.id.addlocation);
		addlocation.setOnClickListener(this);
		dellocation = (Button)v.findViewById(R.id.dellocation);
		dellocation.setOnClickListener(this);		
		reset = (Button)v.findViewById(R.id.reset);
		reset.setOnClickListener(this);
		save = (Button)v.findViewById(R.id.save);
		save.setOnClickListener(this);
		
		
		
		spinner = (IcsSpinner)v.findViewById(R.id.spinner);
		spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(
					IcsAdapterView<?> parent,
					View view, int position, long id) {
				location = parent.getItemAtPosition(position).toString();
				// Stored under "position", the same key Fragment_2 writes and restores its spinner
				// from.
				editor.putInt("position", position);
				editor.commit();
			
				
			}
			@Override
			public void onNothingSelected(
					IcsAdapterView<?> parent) {
			}
			
		});
		
		// Filling the spinner can trigger the selection listener above, which sets location.
		loadSpinnerData();
		
		// Puts the default tip into tvalue before anything parses it.
		setpercentage();
		
	
			bvalue.setOnKeyListener(new View.OnKeyListener(){

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean isenterslected = false;
					// Only the key-down of Enter is acted on and consumed, so one press calculates
					// once; other keys return false and reach the field.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_ENTER)){
						
						// The order matters: inputvalid() rejects non-numeric text first, because
						// inputerror() runs inputcommacheck(), whose Float.valueOf would throw on
						// it.
						if (inputvalid() && !inputerror() ){
							calculate();
						}
						isenterslected = true;
					}
					
					return isenterslected;
				}
				
			});
		
			bvalue.setOnTouchListener(new View.OnTouchListener() {
		
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Every touch event clears the bill; returning false lets the EditText still
					// take focus and handle the touch.
					bvalue.setText("");
					return false;
				}
			});
		return v;
	}

	/**
	 * Both fields are parsed before the switch, for every button including reset and save. Text
	 * that is not an integer leaves the values at 0; inputvalid() rejects it before they are used.
	 */
	@Override
	public void onClick(View v) {
		String stipvalue = tvalue.getText().toString();
		String spvalue = pvalue.getText().toString();
		int tipvalue = 0;
		int peoplenumber = 0;
		try {
			tipvalue = Integer.valueOf(stipvalue);
			peoplenumber = Integer.valueOf(spvalue);
		} catch (NumberFormatException e) {
		}
		
	switch(v.getId()){
		
		case R.id.tvaluedown:
			bvalue.clearFocus();
			// The tip > 1 test keeps the button from going below 1: at 1 nothing changes. The up
			// button has no upper bound.
			if (inputvalid() && !inputerror() && tipvalue > 1){
			int newtip = tipvalue - 1;
			String newtipv = String.valueOf(newtip);
			tvalue.setText(newtipv);
			calculate();
			}
		break;
		
		case R.id.tvalueup:
			bvalue.clearFocus();
			if (inputvalid() && !inputerror() ){
			int newtip = tipvalue + 1;
			String newtipv = String.valueOf(newtip);
			tvalue.setText(newtipv);
			calculate();
			}
		break;
		
		case R.id.pvalueup:
			bvalue.clearFocus();
			if (inputvalid() && !inputerror() ){
			int newnumber = peoplenumber + 1;
			String newpeoplenumber = String.valueOf(newnumber);
			pvalue.setText(newpeoplenumber);
			calculate();
			}
		break;
		
		case R.id.pvaluedown:
			bvalue.clearFocus();
			// The people > 1 test keeps the divisor used by calculate() at 1 or more through this
			// button.
			if (inputvalid() && !inputerror() && peoplenumber > 1){
			int newnumber = peoplenumber - 1;
			String newpeoplenumber = String.valueOf(newnumber);
			pvalue.setText(newpeoplenumber);
			calculate();
			}
		break;
		
		case R.id.addlocation:
			bvalue.clearFocus();
			// Adding is allowed below 3 spinner entries or when Main.mIsPremium is set; at 3 the
			// upgrade dialog is shown instead.
			if (spinner.getCount()< 3 || ((Main) mContext).mIsPremium ){
			newlocationdialog();
			}else {
				upgradeoption("Max (3) Locations Reached", "Pro required for unlimited locations! Upgrade to Pro?").show();
				return;
			}
		break;
		
		case R.id.dellocation:
			bvalue.clearFocus();
			// With an empty spinner there is no selected name to delete.
			if (spinner.getCount()== 0){
				((Main) mContext).Toast("No location to delete.");
				return;
			}
			// The dialog deletes whatever name is in location when Yes is pressed.
			dellocationdialog().show();

			
		break;
		
		case R.id.reset:
			reset();
		break;
		
		
		case R.id.save:
				
				dbAdapter.open();
				// Row count of the log table as reported by DBAdapter; compared against 5 below.
				float rowcount = dbAdapter.rowcount();
			
				dbAdapter.close();
			
				
				// "0.00" is what reset() leaves in the total, since a 0 bill gives 0 in either
				// rounding mode, so it marks a form with no calculation yet.
				if (totalamount.getText().toString().equals("0.00")){
				((Main) mContext).Toast("You must calculate before saving.");
				return;
				}
			     else if (rowcount >= 5 && !((Main) mContext).mIsPremium) {
					
					upgradeoption("Max (5) Saves Reached", "Pro version required for unlimited saving to Data Log. Upgrade to Pro?").show();
					return;	
					}
				else if (spinner.getCount()== 0){
					((Main) mContext).Toast("Add a 'Location' to save to Data Log.");
					// Runs the addlocation case above, which opens the new-location dialog because
					// the count is 0.
					addlocation.performClick();
					return;
				}
				else if (inputvalid() && !inputerror()){
					// calculate() brings the results in line with the fields, and insertdata reads
					// the on-screen texts, so it must run before reset() overwrites them.
					calculate();
					insertdata();
					reset();
				}
			break;
		}

	}
	
	/**
	 * Builds one log row from the texts currently shown, so the caller must bring the labels up to
	 * date first.
	 */
	public void insertdata(){
		  // get a Calendar object with current time
	    Calendar c = Calendar.getInstance();
	    // Calendar months are zero-based
	    String date = (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.DAY_OF_MONTH) + "." + c.get(Calendar.YEAR);
		// All values are stored as the formatted strings on screen, not as numbers.
		String billtotal = bvalue.getText().toString();
		String percent = tvalue.getText().toString();
		String tipamountvalue = tipamount.getText().toString();
		String people = pvalue.getText().toString();
		String ppp = eachpvalue.getText().toString();
		String total = totalamount.getText().toString();

		Toast.makeText(getActivity(), "Data has been saved to log!", Toast.LENGTH_LONG).show();
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("location", location);
		values.put("billtotal", billtotal);
		values.put("tpercent", percent);
		values.put("tamount", tipamountvalue);
		values.put("people", people);
		values.put("priceperperson", ppp);
		values.put("finaltotal", total);
	
		cr = getSherlockActivity().getContentResolver();
		cr.insert(DBAdapterProvider.CONTENT_URI_LOG, values);
}
	
	
	
	/**
	 * Only builds the dialog; callers call show(). Yes calls Main.proupgrade(), No just dismisses.
	 */
	private AlertDialog upgradeoption(String title, String message) {
		return new AlertDialog.Builder(getActivity())
		//set message, title, and icon
		.setTitle(title)
		.setMessage(message)
		.setIcon(R.drawable.ic_dialog_alert_holo_light)
		
		.setPositiveButton("Yes, Upgrade!", new DialogInterface.OnClickListener() { 

		public void onClick(DialogInterface dialog, int whichButton) {
			((Main) getSherlockActivity()).proupgrade();
		    dialog.dismiss();
		 }   

		})
		.setNegativeButton("No, Cancel!", new DialogInterface.OnClickListener() {   
		public void onClick(DialogInterface dialog, int which) {
		 
		    dialog.dismiss();   

		 }   
		})
		.create();
	
	}

	/**
	 * Back to bill "0.00", one person and the default tip; calculate() then writes 0.00 into all
	 * three labels.
	 */
	public void reset() {
		bvalue.setText("0.00");
		pvalue.setText("1");
		setpercentage();
		calculate();
	}

	
	/**
	 * Trace with bill 50.00, tip 15, two people: tip = 50/100*15 = 7.50, total 57.50, each 28.75.
	 * With "roundtotal" on, the total becomes 58.00, the tip 58 - 50 = 8.00, and each 29.00.
	 */
	public void calculate() {
		// Local copy that shadows the field; it is read fresh on every call.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean value = pref.getBoolean("roundtotal", false);
		//checking numbers with commas
		inputcommacheck();
		String tpercents = tvalue.getText().toString();
		// Locale.US with no grouping gives text with a "." separator, so the Float.valueOf calls
		// below can parse what was just displayed.
		NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
		
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		format.setGroupingUsed(false);
		
		// Throws on non-integer text, which is why callers run inputvalid() first.
		int tpercent = Integer.valueOf(tpercents);
		
	    float tipamountv = (billvalue/100) * tpercent;
	  
		float totalamountv = billvalue + tipamountv;
		
		if(value == false){
			String tipamountvalue = format.format(tipamountv);
			tipamount.setText(tipamountvalue);
			String totalamountvalue = format.format(totalamountv);
			totalamount.setText(totalamountvalue);
		} 
		else if (value == true){
			
			// Math.round(float) rounds half up to an int, which is widened back to float.
			float roundedtotal = Math.round(totalamountv);
			String totalamountvalue = format.format(roundedtotal);
			totalamount.setText(totalamountvalue);
			// The tip is taken from the displayed two-decimal total, so tip plus bill matches what
			// is shown.
			float newtotalvalue = Float.valueOf(totalamountvalue);
			float newtip = (newtotalvalue - billvalue);
			String newtipvalue = format.format(newtip);
			tipamount.setText(newtipvalue);
		}
		
		// The per-person share divides the displayed total, so in rounding mode it uses the
		// rounded one.
		String newtotala = totalamount.getText().toString();
		float newtotalv = Float.valueOf(newtotala);
		String numberofpeoples = pvalue.getText().toString();
		
		int people = Integer.valueOf(numberofpeoples);
		
		float eachpersonvalue = newtotalv / people;
		String personv = format.format(eachpersonvalue);
		eachpvalue.setText(personv);
		
		
	}

	/**
	 * The tip percent comes from the preference "percentage", with "20" when it is unset or empty.
	 */
	public void setpercentage() {
		
		SharedPreferences p1 = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String value = p1.getString("percentage", "20");
		if (TextUtils.isEmpty(value)) value = "20";
		tvalue.setText(value);
	}

	
	/**
	 * Each Ok with bad text shows a toast and opens a new dialog through recursion; valid text is
	 * inserted as a location.
	 */
	public void newlocationdialog(){
		// only letters and digits are accepted
		InputFilter charfilter = new InputFilter(){   
			@Override
	        public CharSequence filter(CharSequence src, int start,   
	                                   int end, Spanned dst, int dstart, int dend) {   
	            // If any character in the inserted chunk is not a letter or digit, the whole chunk
	            // is dropped by returning ""; returning null keeps it as typed.
	            for (int i = start; i < end; i++) {   
	                if (!Character.isLetterOrDigit(src.charAt(i))) {   
	                    return "";   
	                }   
	            }   
	            return null;   
	        }   
	    };   
	    
        final EditText input = new EditText(getSherlockActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setFilters(new InputFilter[] {charfilter, new InputFilter.LengthFilter(20) });
		// This second call replaces the input type set two lines above.
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
  
        
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
        .setTitle("Add New Location")
        .setView(input)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

               
                               public void onClick(DialogInterface dialog, int whichButton) {
                                       
                                       String value = input.getText().toString();
                                       
                                       if (TextUtils.isEmpty(value)){

                               			((Main) mContext).Toast("Please enter a location.");

                                   		// Opens a fresh dialog so the user can try again; the old
                                   		// one closes with its button.
                                   		newlocationdialog();
                                   		
	                                   }
                                       else if (value.contains("'")){

                              			((Main) mContext).Toast(" The use of \' is not permitted. Try again.");

                                  		newlocationdialog();
                                   }
                                       
                                       
                     			   else{
                     				   
                     				   ContentValues values = new ContentValues();
                     				   values.put("name", value);
                     				   
                     				  
                     				   // Inserts through the provider, and then rebuilds the
                     				   // spinner so the new name appears.
                     				   cr.insert(DBAdapterProvider.CONTENT_URI_LOCATIONS, values);
                     				   loadSpinnerData();
									} 
                            }
                });
        
                alert.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
               
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                     
                                         
									}
                                });
               
                alert.show();
              
         }
         
         /**
          * Yes deletes the location row whose name equals location, and then every log row with
          * that location, and reloads the spinner.
          */
         private AlertDialog dellocationdialog() {
     		return new AlertDialog.Builder(getSherlockActivity())
     		.setMessage("Do you want to delete this location and all data associated with it?")
     		.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
     		public void onClick(DialogInterface dialog, int whichButton) {
     			cr.delete(DBAdapterProvider.CONTENT_URI_LOCATIONS, "name = ?", new String[] {String.valueOf(location)});
     			cr.delete(DBAdapterProvider.CONTENT_URI_LOG, "location = ?", new String[] {String.valueOf(location)});
     		    dialog.dismiss();
     		    ((Main) getSherlockActivity()).Toast(location + " has been deleted.");
     		   loadSpinnerData();
     		   			 }   

     			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {    
     			
     			public void onClick(DialogInterface dialog, int whichButton) {   
     				dialog.dismiss();   
     			}   
     		})
     		.create();
     		

     		
     	}
         /**
          * Builds a new adapter from the current labels on every call, which replaces the
          * spinner's list.
          */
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
	
         /**
          * Rejects an empty bill, a lone separator, a bill that is not a number, and tip or people
          * text that is not an integer, and resets the form when it does.
          */
         public boolean inputvalid(){
    		 boolean valid = true;
    			
    			bv = bvalue.getText().toString();
    		
    			if (TextUtils.isEmpty(bv)){

    			((Main) mContext).Toast("Enter a 'Bill Total' value.");
    			// reset() runs calculate() on "0.00", which parses, so the form ends in a
    			// consistent zero state.
    			reset();
    			valid = false;
    			}
    			else if (bv.equals(".") || bv.equals(",") ){
    			((Main) mContext).Toast("Invalid value '" + bv + "'");
    			reset();
    			valid = false;
    			}
    			else {
    				try {
    					// A comma is read as the decimal separator here, so "12,5" passes as 12.5.
    					Float.valueOf(bv.replace(',', '.'));
    					Integer.valueOf(tvalue.getText().toString());
    					Integer.valueOf(pvalue.getText().toString());
    				} catch (NumberFormatException e) {
    					((Main) mContext).Toast("Invalid value.");
    					reset();
    					valid = false;
    				}
    			}
    		return valid;
         }
         
         /**
          * Parses the bill into billvalue, reading a comma as ".", and writes it back with two
          * decimals: "12,5" becomes 12.5 and is shown as "12.50". It throws NumberFormatException
          * on text that is not a number.
          */
         public void inputcommacheck(){
         	NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
     		
     		format.setMinimumFractionDigits(2);
     		format.setMaximumFractionDigits(2);
     		format.setGroupingUsed(false);
 
     		bv = bvalue.getText().toString();
     		if (bv.contains(",")) {
     			//convert comma to '.'
     			
     			String newdv = bv.replace(',', '.');
     			
     			billvalue = Float.valueOf(newdv);
     			bvalue.setText(format.format(billvalue));
     			
     			
     		}
     		else {
     		//checking that input is a number
     		bv = bvalue.getText().toString();
     		billvalue = Float.valueOf(bv);
     		bvalue.setText(format.format(billvalue));			
     		}
     		
         }
         
         /**
          * Returns true and resets the form when the bill is zero. As a side effect it reformats
          * the bill field through inputcommacheck().
          */
         public boolean inputerror(){
        	 inputcommacheck();
        	 	boolean state = false;
     		// Unboxes billvalue; "0", "0.00" and "0,0" all land here.
     		if ( billvalue == 0){
     			
     			((Main) mContext).Toast("'Bill Total' must be greater than 0.");
     			reset();
     			state = true;
     		}
     		
			return state;
         }

         @Override
 	    public void onResume() {
 	        super.onResume();
 	        // When the flag is false the && stops before inputvalid(), so no validation toasts
 	        // appear.
 	        boolean prefchanged = pref.getBoolean("prefchanged", false);
 	        if (prefchanged && inputvalid() && !inputerror()){
 	        	calculate();
 	      	}
 	        else{
 	        	// The flag is cleared only in this branch; after a successful recalculation it
 	        	// stays true.
 	        	editor.putBoolean("prefchanged", false);
 	        	editor.commit();
 	        	
 	        }
 			
 	    }
}
