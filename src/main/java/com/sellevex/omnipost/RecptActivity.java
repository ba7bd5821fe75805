/*
 * Lets the user pick a recipient from tblRecipient, limited to offices the logged-in user can
 * reach through tblPDAUserAccess. DrawRecipients fills the list at start and reruns the query on
 * each edit of the search box, keeping the raw rows in Objs. A tap reads the row at the same
 * position, stores it in the static Rcpt fields and returns RecptID, FirstName and LastName as the
 * result before finishing.
 */
package com.sellevex.omnipost;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecptActivity extends ActionBarActivity {
	/**
	 * Holds the rows of the latest query; DrawRecipients adds one list item per row in order, so a
	 * tapped position indexes straight into it.
	 */
	List<Object> Objs;
	
	/**
	 * These statics are set on selection and stay readable by other screens after this one
	 * finishes.
	 */
	public static String RcptName = "";
	public static String RcptLocation = "";
	public static String RcptLocationCode = "";
	public static int RcptID = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recpt);
		
		DrawRecipients(false);
		
		EditText ET=(EditText) findViewById(R.id.RcptSearchLocationText);
		ET.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke reruns the filtered query and replaces the adapter.
				DrawRecipients(true);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});
		
		ListView MainList=(ListView) findViewById(R.id.RcptLocationList);

		MainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {
				EditText locationSearch=(EditText) findViewById(R.id.RcptSearchLocationText);

				// The keyboard is hidden before the screen closes.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(locationSearch.getWindowToken(), 0);

				JSONObject RR;
				RR=(JSONObject)Objs.get(position);


				try {
		        Bundle conData = new Bundle();
		        // RecipientID arrives as a string and is parsed to int for RcptID, but it is
		        // returned as the original string in the result bundle.
		        RcptID = Integer.parseInt(RR.getString("RecipientID"));
		        RcptName = RR.getString("FirstName") + " " + RR.getString("LastName");
		        RcptLocation = RR.getString("Location");
		        RcptLocationCode = RR.getString("LocationCode");
		        
		        conData.putString("RecptID",RR.getString("RecipientID"));
		        conData.putString("FirstName",RR.getString("FirstName"));
		        conData.putString("LastName",RR.getString("LastName"));
		        Intent intent = new Intent().putExtras(conData);
		        setResult(RESULT_OK, intent);
		        finish();
				} catch (JSONException e) {
					e.printStackTrace();
				} 
		    } 
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recpt, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    
	/**
	 * Runs the recipient query, unfiltered or built from the search text. It rebuilds the list
	 * adapter from the rows and returns false when no rows match.
	 */
	private Boolean DrawRecipients(boolean UseFilter){
		ListView MainList=(ListView) findViewById(R.id.RcptLocationList);
		EditText locationSearch=(EditText) findViewById(R.id.RcptSearchLocationText);
		
		// Quotes are doubled so typed text stays inside the SQL string literals
		String Filter=	locationSearch.getText().toString().replace("'", "''");
		
		if(UseFilter){
			// With a space, the first word matches firstname and the second matches lastname, e.g.
			// "jo sm" gives firstname like '%jo%' and lastname like '%sm%'; any further words are
			// ignored.
			if(Filter.indexOf(" ")>-1){
				String[] parts = Filter.split(" ");
				String part1 = parts[0]; 
				String part2 = "";
				// String.split drops trailing empty parts, so "jo " yields one part and falls to
				// the lastname-only query with "jo".
				if(Filter.split(" ").length>1){
					part2=Filter.split(" ")[1];
					
					Objs=Database.Execute(this,"select RecipientID,FirstName,LastName,LocationCode,Location from tblRecipient where "
							+ "(firstname like '%" + part1 + "%' and lastname like '%" + part2 + "%') "
							+ " and OfficeID IN (Select OfficeID FROM tblPDAUserAccess WHERE UserID = " + LoginActivity.UserID + ")");
				}else{
						Objs=Database.Execute(this,"select RecipientID,FirstName,LastName,LocationCode,Location from tblRecipient where "
								+ "(lastname like '%" + part1 + "%') "
								+ " and OfficeID IN (Select OfficeID FROM tblPDAUserAccess WHERE UserID = " + LoginActivity.UserID + ")");
				}
			}else{
					// Without a space, the text may match the last name, the first name, or the
					// last and first names joined with a space.
					Objs=Database.Execute(this,"select RecipientID,FirstName,LastName,LocationCode,Location from tblRecipient where "
						+ "((lastname like '%" + Filter + "%') or (firstname like '%" + Filter + "%') or (lastname+' '+firstname) like '%"
						+ Filter + "%') "
						+ " and OfficeID IN (Select OfficeID FROM tblPDAUserAccess WHERE UserID = " + LoginActivity.UserID + ")");
				
			}
				
		}else{
			Objs=Database.Execute(this,"select  RecipientID,FirstName,LastName,LocationCode,Location from tblRecipient where OfficeID IN (Select OfficeID FROM tblPDAUserAccess WHERE UserID = " + LoginActivity.UserID + ")");
		}

		
		int RowCount=Objs.size();

		// With no rows the adapter is cleared; Objs is then empty, so there is nothing to tap.
		if(RowCount==0){
			MainList.setAdapter(null);
			return false;
		}

		List<HashMap<String, String>> items=new ArrayList<HashMap<String, String>>();

		JSONObject RR;
		HashMap<String, String> r;


		for(int k=0;k<RowCount;k++){
			r = new HashMap<String, String>();
			RR=(JSONObject)Objs.get(k);
			
			try
			{
				r.put("KEY_INDICATOR", "0");
				// An empty first name leaves the title as just the last name; otherwise it reads
				// like "Smith, Jo".
				if(RR.get("FirstName").toString().length()>0){
					r.put("KEY_TITLE",((String)RR.get("LastName")) + ", " + ((String)RR.get("FirstName")));
				}else{
					r.put("KEY_TITLE",((String)RR.get("LastName")));
				}

				// The subtitle puts the location and the location code on separate lines.
				r.put("KEY_SUBTITLE",((String)RR.get("Location")) + "\r\n" + ((String)RR.get("LocationCode")));

				r.put("KEY_ICON", Integer.toString(R.drawable.user));
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

			items.add(r);
		}
		
		// updating listview
		MainList.setAdapter(new BinderData(this, items));
	    return true;
	}
	
}
