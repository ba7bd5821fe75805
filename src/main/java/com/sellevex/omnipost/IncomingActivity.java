/*
 * Drives the first step of logging an incoming consignment: five drop-downs filled from local
 * tables, three optional text fields and three optional checkboxes whose labels come from the
 * tblsystem row. Each drop-down has a status light that turns green once a real entry is picked,
 * and otherwise red or amber depending on whether that field is required. Next validates the
 * selections and then chains two screens by request code, barcode capture (12) and then remarks
 * (13). Only when remarks return OK does SaveIncoming build an XML document from these fields, the
 * static barcode list and the remarks, and write it to a file. Tables keeps each drop-down's rows
 * in load order so a selection can be mapped back to its row.
 */
package com.sellevex.omnipost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingActivity extends ActionBarActivity {

	private Spinner RecvAt = null;
	private Spinner ServiceLevel = null;
	private Spinner PackageType  = null;
	private Spinner Courier = null;
	private Spinner Sender = null;
	private ImageView ImageView1 = null;
	private ImageView ImageView2 = null;
	private ImageView ImageView3 = null;
	private ImageView ImageView4 = null;
	private ImageView ImageView5 = null;
	private EditText UDF1;
	private TextView UDF1_Label;
	/**
	 * The four required flags are read from tblsystem in onCreate; they stay false if that table
	 * has no row, which makes those four fields optional.
	 */
	private Boolean CourierRequired = false;
	private Boolean ServiceLevelRequired = false;
	private Boolean PackageTypeRequired = false;
	private Boolean SenderRequired = false;
	/**
	 * One row list per LoadSpinner call, in call order: locations, couriers, service levels,
	 * package types, senders. SaveIncoming reads them by index 0 to 4, so the order of the
	 * LoadSpinner calls in onCreate must not change.
	 */
	private List<List<Object>> Tables = new ArrayList<List<Object>>();

	private EditText UDF2;
	private TextView UDF2_Label;
	private EditText UDF3;
	private TextView UDF3_Label;
	private CheckBox UDFChk1;
	private TextView UDFChk1_Label;
	private CheckBox UDFChk2;
	private TextView UDFChk2_Label;
	private CheckBox UDFChk3;
	private TextView UDFChk3_Label;
	/**
	 * Set from tblsystem; when true the three checkboxes behave like radio buttons. It stays null
	 * if tblsystem has no row, but the checkbox listeners that read it are only attached after it
	 * has been set.
	 */
	Boolean UDFChkExclusive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incoming);

		RecvAt = (Spinner)findViewById(R.id.RecvAt);
		ServiceLevel = (Spinner)findViewById(R.id.ServiceLevelTx);
		PackageType = (Spinner)findViewById(R.id.PackageTypeTx);
		Courier = (Spinner)findViewById(R.id.CourierTx);
		Sender = (Spinner)findViewById(R.id.SenderTx);
		ImageView1 = (ImageView)findViewById(R.id.imageView1);
		ImageView2 = (ImageView)findViewById(R.id.imageView2);
		ImageView3 = (ImageView)findViewById(R.id.imageView3);
		ImageView4 = (ImageView)findViewById(R.id.imageView4);
		ImageView5 = (ImageView)findViewById(R.id.imageView5);

		UDF1 = (EditText)findViewById(R.id.UDF1);
		UDF1_Label = (TextView)findViewById(R.id.UDF1_Label);
		UDF2 = (EditText)findViewById(R.id.UDF2);
		UDF2_Label = (TextView)findViewById(R.id.UDF2_Label);
		UDF3 = (EditText)findViewById(R.id.UDF3);
		UDF3_Label = (TextView)findViewById(R.id.UDF3_Label);

		UDFChk1_Label = (TextView)findViewById(R.id.UDFChk1_Label);
		UDFChk1 = (CheckBox)findViewById(R.id.UDFChk1);
		UDFChk2_Label = (TextView)findViewById(R.id.UDFChk2_Label);
		UDFChk2 = (CheckBox)findViewById(R.id.UDFChk2);
		UDFChk3_Label = (TextView)findViewById(R.id.UDFChk3_Label);
		UDFChk3 = (CheckBox)findViewById(R.id.UDFChk3);

		// Each call appends its rows to Tables even when the query returns none, so the indices
		// SaveIncoming uses stay aligned with these five calls.
		LoadSpinner(RecvAt, "select * from tblMrp where LocationName <>''", "LocationName","LocationID");
		LoadSpinner(Courier,"select * from tblCourier where CourierName <>''", "CourierName","CourierID");
		LoadSpinner(ServiceLevel,"select * from tblServiceLevel where ServiceLevelName <>''", "ServiceLevelName","ServiceLevelID");
		LoadSpinner(PackageType,"select * from tblPackageType where packagetype <>''", "PackageType","PackageTypeID");
		LoadSpinner(Sender,"select * from tblsender where sendername <>''", "SenderName","SenderID");

		RecvAt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Position 0 is the '< select >' placeholder added by LoadSpinner, so only
				// positions above 0 count as a chosen location. The received-at location is always
				// required, so it shows red rather than amber.
				if (RecvAt.getSelectedItemPosition()>0)
					{ImageView1.setImageResource(R.drawable.greenlight);} else
					{ImageView1.setImageResource(R.drawable.redlight);}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				ImageView1.setImageResource(R.drawable.redlight);
			}
		});

		Courier.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Green for a real choice; otherwise red if tblsystem marks the courier as
				// required and amber if it is optional. The service level, package type and sender
				// listeners below follow the same rule for their own lights and flags.
				if (Courier.getSelectedItemPosition()>0)
					{ImageView2.setImageResource(R.drawable.greenlight);} else {
						if (CourierRequired)
							{ImageView2.setImageResource(R.drawable.redlight);} else
							{ImageView2.setImageResource(R.drawable.amberlight);}
					}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				if (CourierRequired)
					{ImageView2.setImageResource(R.drawable.redlight);} else
					{ImageView2.setImageResource(R.drawable.amberlight);}
			}
		});

		ServiceLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (ServiceLevel.getSelectedItemPosition()>0)
				{ImageView3.setImageResource(R.drawable.greenlight);} else {
					if (ServiceLevelRequired)
					{ImageView3.setImageResource(R.drawable.redlight);} else
					{ImageView3.setImageResource(R.drawable.amberlight);}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				if (ServiceLevelRequired)
				   {ImageView3.setImageResource(R.drawable.redlight);} else
			       {ImageView3.setImageResource(R.drawable.amberlight);}
			}
		});

		PackageType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (PackageType.getSelectedItemPosition()>0) {
					ImageView4.setImageResource(R.drawable.greenlight);}
				   else {
					  if (PackageTypeRequired)
						{ImageView4.setImageResource(R.drawable.redlight);} else
					    {ImageView4.setImageResource(R.drawable.amberlight);}
				   }
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				if (PackageTypeRequired)
				  {ImageView4.setImageResource(R.drawable.redlight);} else
			 	  {ImageView4.setImageResource(R.drawable.amberlight);}
			}
		});

		Sender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (Sender.getSelectedItemPosition() > 0) {
					ImageView5.setImageResource(R.drawable.greenlight);}
				else {
					if (SenderRequired)
						{ImageView5.setImageResource(R.drawable.redlight);} else
					    {ImageView5.setImageResource(R.drawable.amberlight);}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				if (SenderRequired)
				   {ImageView5.setImageResource(R.drawable.redlight);}
			    else
				   {ImageView5.setImageResource(R.drawable.amberlight);}
			}
		});

		// read in current system parameters
		List<Object> RowCollection = Database.Execute(this,"select * from tblsystem");
		// Only the first tblsystem row is used. A JSONException stops reading at the failing
		// column: flags read before it keep their values, and the later labels, visibility changes
		// and checkbox listeners are skipped.
		if (RowCollection.size()>0)
			{
				JSONObject row_data = (JSONObject)RowCollection.get(0);
				try{
					CourierRequired = row_data.getInt("CourierRequired")==1;
					ServiceLevelRequired = row_data.getInt("ServiceLevelRequired")==1;
					PackageTypeRequired = row_data.getInt("PackageTypeRequired")==1;
					SenderRequired = row_data.getInt("SenderRequired")==1;
					String UDF1_Val = row_data.getString("UDF1");
					String UDF2_Val = row_data.getString("UDF2");
					String UDF3_Val = row_data.getString("UDF3");
					String UDFChk1_Val = row_data.getString("UDFChk1");
					String UDFChk2_Val = row_data.getString("UDFChk2");
					String UDFChk3_Val = row_data.getString("UDFChk3");
					UDFChkExclusive = row_data.getInt("UDFChkExclusive")==1;

					// An empty label in tblsystem hides both the field and its label; a non-empty
					// one becomes the label text. The other five custom fields follow the same
					// rule, and a hidden field is still written to the XML, as empty text or
					// false.
					if (UDF1_Val.length()==0)
						{UDF1.setVisibility(View.GONE); UDF1_Label.setVisibility(View.GONE);}
						else UDF1_Label.setText(UDF1_Val);

					if (UDF2_Val.length()==0)
					{UDF2.setVisibility(View.GONE); UDF2_Label.setVisibility(View.GONE);}
					else UDF2_Label.setText(UDF2_Val);

					if (UDF3_Val.length()==0)
					{UDF3.setVisibility(View.GONE); UDF3_Label.setVisibility(View.GONE);}
					else UDF3_Label.setText(UDF3_Val);

					if (UDFChk1_Val.length()==0)
					{UDFChk1.setVisibility(View.GONE); UDFChk1_Label.setVisibility(View.GONE);}
					else UDFChk1_Label.setText(UDFChk1_Val);

					if (UDFChk2_Val.length()==0)
					{UDFChk2.setVisibility(View.GONE); UDFChk2_Label.setVisibility(View.GONE);}
					else UDFChk2_Label.setText(UDFChk2_Val);

					if (UDFChk3_Val.length()==0)
					{UDFChk3.setVisibility(View.GONE); UDFChk3_Label.setVisibility(View.GONE);}
					else UDFChk3_Label.setText(UDFChk3_Val);

					// With exclusivity on, checking one box clears the other two. The cleared
					// boxes fire their own listeners, but as they are now unchecked those do
					// nothing, so no loop occurs; unchecking a box never changes the others.
					UDFChk1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							if (UDFChkExclusive)
								if (UDFChk1.isChecked()) {UDFChk2.setChecked(false); UDFChk3.setChecked(false);}
						}
					});

					UDFChk2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							if (UDFChkExclusive)
								if (UDFChk2.isChecked()) {UDFChk1.setChecked(false); UDFChk3.setChecked(false);}
						}
					});

					UDFChk3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							if (UDFChkExclusive)
								if (UDFChk3.isChecked()) {UDFChk2.setChecked(false); UDFChk1.setChecked(false);}
						}
					});

				} catch (JSONException e) {
					e.printStackTrace();
					}
			}

		// Sets the starting light for the four drop-downs that can be optional, from the flags
		// just read; with no tblsystem row every flag is false, so all four start amber.
		if (CourierRequired) {ImageView2.setImageResource(R.drawable.redlight);} else {ImageView2.setImageResource(R.drawable.amberlight);}
		if (ServiceLevelRequired) {ImageView3.setImageResource(R.drawable.redlight);} else {ImageView3.setImageResource(R.drawable.amberlight);}
		if (PackageTypeRequired) {ImageView4.setImageResource(R.drawable.redlight);} else {ImageView4.setImageResource(R.drawable.amberlight);}
		if (SenderRequired) {ImageView5.setImageResource(R.drawable.redlight);} else {ImageView5.setImageResource(R.drawable.amberlight);}

		// setup the BACK button
		Button backButton = (Button)findViewById(R.id.IncomingBackCmd);
		// Back returns RESULT_CANCELED with an empty extras bundle and saves nothing.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle resultBundle = new Bundle();
				Intent result = new Intent();
				result.putExtras(resultBundle);
				setResult(RESULT_CANCELED, result);
				finish();
			}
		});

		NextButtonHandler();
	}

	/**
	 * Checks run in screen order and stop at the first failure with a dialog. The location is
	 * always checked, the other four only when their required flag is set. On success the barcode
	 * list opens in INCOMING mode with LocationID -1, and its result comes back under request code
	 * 12.
	 */
	private void NextButtonHandler() {

		Button nextButton = (Button) findViewById(R.id.IncomingNextCmd);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RecvAt.getSelectedItemPosition()<=0) {ValidationError("You must select the Received at Location."); return;}
				if (Courier.getSelectedItemPosition()<=0)
					{ if (CourierRequired) {ValidationError("You must select the Courier."); return;}}
				if (ServiceLevel.getSelectedItemPosition()<=0)
					{ if (ServiceLevelRequired) {ValidationError("You must select the Service Level."); return;}}
				if (PackageType.getSelectedItemPosition()<=0)
					{ if (PackageTypeRequired) {ValidationError("You must select the Package Type."); return;}}
				if (Sender.getSelectedItemPosition()<=0)
					{ if (SenderRequired) {ValidationError("You must select the Sender."); return;}}

				Intent i = new Intent(IncomingActivity.this, BarcodeListActivity.class);
				i.putExtra("MODE", "INCOMING");
						i.putExtra("LocationID","-1");
						i.putExtra("LocationName","Incoming Consigments");
				startActivityForResult(i, 12);
			}
		});
	}

	/**
	 * Shows an alert titled Field Required with the given message; OK only dismisses it, leaving
	 * the user on this screen to correct the selection.
	 */
	private void ValidationError(String errorString) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Field Required.");
		alert.setMessage(errorString);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * Any cancelled child screen returns here with nothing saved. A finished barcode screen (12)
	 * opens the remarks screen under code 13, and a finished remarks screen saves the consignment
	 * and closes this activity with RESULT_OK so its caller knows a record was written.
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent intent){
		if (resultCode==RESULT_CANCELED) return;
		if ((resultCode == RESULT_OK) || (resultCode == RESULT_CANCELED)) {

			switch (requestCode) {
				default: break;

				case (12):
					// returning from barcode capture screen - go on to the remarks screen
					Intent i = new Intent(this, IncomingRemarksActivity.class);
					startActivityForResult(i, 13);
					break;

				case (13):
					// finish all the Incoming transactions and save
					SaveIncoming();

					// now stop this activity
					Bundle resultBundle = new Bundle();
					Intent result = new Intent();
					result.putExtras(resultBundle);
					setResult(RESULT_OK, result);
					finish();
					break;
			}
		}
	}

	/**
	 * Must run only after both child screens have returned, because it reads their static results:
	 * BarcodeListActivity.RowCollection for the barcodes, and IncomingRemarksActivity.CollectOnly
	 * and LastRemarks for the remarks section.
	 */
	private void SaveIncoming() {
		// save the local values and fill out the XML document
		// process the captured rows to produce the barcode list for the XML doc

		String X_Barcodes = "\r\n";
		List<HashMap<String, String>> List = BarcodeListActivity.RowCollection;
		for (int i=0; i<List.size(); i++) {
			X_Barcodes = X_Barcodes+"<string>"+OpsActivity.clean(List.get(i).get("KEY_TITLE"))+"</string>\r\n";
		}
		// These indices match the LoadSpinner call order in onCreate.
		List<Object> Locations = Tables.get(0); List<Object> Couriers = Tables.get(1); List<Object> ServiceLevels = Tables.get(2);
		List<Object> PackageTypes = Tables.get(3); List<Object> Senders = Tables.get(4);

		JSONObject row;
		String X_RectAtID = "";
		String X_RectAt = "";
		// Next only proceeds once a location is chosen, so this branch normally runs; the empty
		// defaults remain only if a column is missing from the row.
		if (RecvAt.getSelectedItemPosition()>0) {
			row = (JSONObject)Locations.get(RecvAt.getSelectedItemPosition()-1);
			try {X_RectAtID = row.getString("LocationID"); X_RectAt = row.getString("LocationName");}
				catch (JSONException e) { e.printStackTrace();}
		}
		String X_CourierID = "0"; String X_Courier = "";
		// Spinner positions are one ahead of Tables rows because of the placeholder: for example,
		// Courier position 3 maps to Couriers.get(2). An unselected optional field keeps its
		// defaults, ID "0" and an empty name, and the same holds for the three lookups below.
		if (Courier.getSelectedItemPosition()>0) {
			row = (JSONObject)Couriers.get(Courier.getSelectedItemPosition()-1);
			try {X_CourierID = row.getString("CourierID"); X_Courier = row.getString("CourierName");}
			catch (JSONException e) { e.printStackTrace();}
		}
		String X_ServiceLevelID = "0"; String X_ServiceLevelName = "";
		if (ServiceLevel.getSelectedItemPosition()>0) {
			row = (JSONObject)ServiceLevels.get(ServiceLevel.getSelectedItemPosition()-1);
			try {X_ServiceLevelID = row.getString("ServiceLevelID"); X_ServiceLevelName = row.getString("ServiceLevelName");}
			catch (JSONException e) { e.printStackTrace();}
		}
		String X_PackageType = "";String X_PackageTypeID="0";
		if (PackageType.getSelectedItemPosition()>0) {
			row = (JSONObject)PackageTypes.get(PackageType.getSelectedItemPosition()-1);
			try {X_PackageType = row.getString("PackageType"); X_PackageTypeID=row.getString("PackageTypeID");}
			catch (JSONException e) { e.printStackTrace();}
		}
		String X_Sender = ""; String X_SenderID = "0";
		if (Sender.getSelectedItemPosition()>0) {
			row = (JSONObject)Senders.get(Sender.getSelectedItemPosition()-1);
			try {X_Sender = row.getString("SenderName"); X_SenderID = row.getString("SenderID");}
			catch (JSONException e) { e.printStackTrace();}
		}
		// Free-text values pass through OpsActivity.clean before insertion, while most IDs, the
		// checkbox states and CollectOnly are inserted as they are, the checkboxes as true or
		// false. Recipient details come from static fields of RecptActivity, and the user from
		// LoginActivity.
		String XMLDoc = "<?xml version='1.0'?>\r\n<IncomingClass xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>\r\n" +
		"<Items>\r\n<IncomingItem>\r\n<RecipientID>"+RecptActivity.RcptID+"</RecipientID>\r\n"+
		"<RecipientName>"+OpsActivity.clean(RecptActivity.RcptName)+"</RecipientName>\r\n"+
		"<RecipientLocation>"+OpsActivity.clean(RecptActivity.RcptLocation)+"</RecipientLocation>\r\n"+
		"<RecipientLocationCode>"+OpsActivity.clean(RecptActivity.RcptLocationCode)+"</RecipientLocationCode>\r\n" +
		"<Tenant />\r\n<Barcodes>\r\n"+X_Barcodes+"</Barcodes>\r\n"+
		"<RectAt>"+OpsActivity.clean(X_RectAt)+"</RectAt>\r\n"+
		"<RectAtID>"+X_RectAtID+"</RectAtID>\r\n"+
		"<Courier>"+OpsActivity.clean(X_Courier)+"</Courier>\r\n"+
		"<CourierID>"+X_CourierID+"</CourierID>\r\n"+
		"<PackageType>"+OpsActivity.clean(X_PackageType)+"</PackageType>\r\n"+
		"<PackageTypeID>"+X_PackageTypeID+"</PackageTypeID>\r\n"+
		"<ServiceLevelID>"+X_ServiceLevelID+"</ServiceLevelID>\r\n<ServiceLevel>"+OpsActivity.clean(X_ServiceLevelName)+"</ServiceLevel>\r\n"+
		"<SenderID>"+OpsActivity.clean(X_SenderID)+"</SenderID>\r\n"+
		"<SenderName>"+OpsActivity.clean(X_Sender)+"</SenderName>\r\n"+
		"<UDF1>" +OpsActivity.clean(UDF1.getText().toString())+ "</UDF1>\r\n" +
		"<UDF2>" +OpsActivity.clean(UDF2.getText().toString())+ "</UDF2>\r\n" +
		"<UDF3>" +OpsActivity.clean(UDF3.getText().toString())+ "</UDF3>\r\n" +

		"<UDFChk1>" + UDFChk1.isChecked() + "</UDFChk1>\r\n" +
		"<UDFChk2>" + UDFChk2.isChecked() + "</UDFChk2>\r\n" +
		"<UDFChk3>" + UDFChk3.isChecked() + "</UDFChk3>\r\n" +

		"<CollectOnly>" + IncomingRemarksActivity.CollectOnly+"</CollectOnly>\r\n" +
		"<Dated>"+OpsActivity.GetCurrentDate()+"</Dated>\r\n" +
		"<AddedBy>"+OpsActivity.clean(LoginActivity.Username)+"</AddedBy>\r\n"+
		"<AddedByID>"+LoginActivity.UserID+"</AddedByID>\r\n" +
		"<Remarks>"+OpsActivity.clean(IncomingRemarksActivity.LastRemarks)+"</Remarks>\r\n"+
		"</IncomingItem>\r\n</Items>\r\n</IncomingClass>";

		// save the file to the filesystem
		OpsActivity.TransitID++;
		// TransitID is incremented before the file name is built; the name is
		// OpsActivity.NewFileName() followed by Incoming.xml.
		OpsActivity.writeToFile(XMLDoc, OpsActivity.NewFileName()+"Incoming.xml");
	}

	/**
	 * Runs the query, records its rows in Tables and fills the spinner with the '< select >'
	 * placeholder followed by each row's ColText value, so the array has count+1 entries. With no
	 * rows the spinner gets no adapter and false is returned.
	 */
	private Boolean LoadSpinner(Spinner s, String sql, String ColText, String ColID) {
		JSONObject row;
		List<Object> RowCollection = Database.Execute(this,sql);
		Tables.add(RowCollection);
		int count = RowCollection.size();
		if (count==0) {s.setAdapter(null); return false;}

		List<HashMap<String, String>> List = new ArrayList<HashMap<String, String>>();
		String CollectionArray[] = new String[count+1];
		CollectionArray[0]="< select >";

		for(int i=0; i<count; i++){
			HashMap<String, String> map = new HashMap<String, String>();
			row = (JSONObject)RowCollection.get(i);
			// Entry i+1 holds row i, keeping the one-place offset that SaveIncoming undoes when it
			// subtracts 1 from the selected position.
			try { CollectionArray[i+1] = (String)row.get(ColText);} catch (JSONException e) {e.printStackTrace();}
		}

		//adapting data into simple_list_item_1 layout with text1 id

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, CollectionArray);
		s.setAdapter(adapter);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.incoming, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// Any menu item closes this screen before the id is checked; no result is set here, so the
		// caller sees RESULT_CANCELED.
		this.finish();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
