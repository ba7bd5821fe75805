/*
 * Shows a settings form filled from the app's default shared preferences: a customer ID and two
 * check boxes. When the user taps Save, the values are written back under the same keys, the
 * screen returns RESULT_OK and closes. An empty customer ID blocks the save.
 */
package com.sellevex.omnipost;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class AppSettings extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_settings);
		final EditText CustomerID = (EditText)findViewById(R.id.CustomerID);
	    final CheckBox AllowBarcodeImager = (CheckBox)findViewById(R.id.AllowBarcodeImager);
	    final CheckBox incomingmail = (CheckBox)findViewById(R.id.IncomingMail);
	    final Button button = (Button) findViewById(R.id.SaveButton);
	   
	    // The load code and the Save handler share this preferences object, so the keys
	    // "CustomerID", "incomingmail" and "AllowBarcodeImager" must match on both sides.
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppSettings.this);

	    // If a key has never been saved, these defaults fill the form: "DEMO CUSTOMER", incoming
	    // mail on, barcode imager off.
	    CustomerID.setText(prefs.getString("CustomerID", "DEMO CUSTOMER"));
	    incomingmail.setChecked(prefs.getBoolean("incomingmail", true));
	    AllowBarcodeImager.setChecked(prefs.getBoolean("AllowBarcodeImager", false));

	    button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				// Only a zero-length ID is rejected, so an ID made of spaces still saves. On
				// rejection the field gets focus and the screen stays open with nothing written.
				if (CustomerID.getText().toString().length()==0) {
					CustomerID.requestFocus();
					return;
					
				}
				
	            SharedPreferences.Editor editor = prefs.edit();
	            editor.putString("CustomerID", CustomerID.getText().toString());
	            editor.putBoolean("AllowBarcodeImager", AllowBarcodeImager.isChecked());
	            editor.putBoolean("incomingmail", incomingmail.isChecked());


	            // commit() writes synchronously, so the values are stored before the caller gets
	            // RESULT_OK.
	            editor.commit();

	            setResult(RESULT_OK);
	            finish();
				
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_app_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed here and does nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
