/*
 * Runs the post man menu, with three entry points: My Deliveries, Allocate to any location, and
 * self Allocate to the user's own location. Each button starts a browser or barcode list screen
 * with a request code. onActivityResult then chains the next screen by that code: 2 to 3 to
 * optionally 9 for deliveries, 99 to 98 for any-location allocation, and 1 for self allocation.
 * The save methods read static state left by other screens (BarcodeListActivity.RowCollection,
 * LocationBrowserActivity.LastLocationID/LastLocationName, SignatureActivity, LoginActivity). They
 * write an XML file through OpsActivity.writeToFile and increment OpsActivity.TransitID after each
 * file.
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
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostManActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_man);
		
		// The null checks let a layout without one of these buttons load without wiring it; this
		// button just finishes the screen and returns to the caller.
		ImageButton GB=(ImageButton) findViewById(R.id.GoBackCollections);
		if(GB!=null){
			GB.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {

					finish();
				}
			});
		}
		
		ImageButton MyDeliveriesButton=(ImageButton) findViewById(R.id.MyDeliveriesCmd);
		
		if(MyDeliveriesButton!=null){
			MyDeliveriesButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Any tbllocation row for the logged-in user marks the account as a post man;
					// with none, the dialog shows and the browser is never opened.
					String sql="SELECT * FROM tbllocation WHERE USERID=" + LoginActivity.UserID;
					List<Object> Items=Database.Execute(PostManActivity.this, sql);
					int numItems=Items.size();
					if(numItems==0){
						  AlertDialog.Builder alertDialog = new AlertDialog.Builder(PostManActivity.this);
						  alertDialog.setTitle("Post Man");
						  alertDialog.setMessage("Your user account is not assigned as a Post Man.");
						  alertDialog.setNegativeButton("Dismiss",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
						  });									 
						  alertDialog.show();
						return;
					}
					
					//We can perform deliveries
					Intent myIntent=new Intent(PostManActivity.this,LocationBrowserActivity.class);
					myIntent.putExtra("MODE", "MYDELIVERIES");
					
					// Request code 2 means a location browser in delivery mode; an OK result opens
					// the barcode list for the chosen location under code 3.
					startActivityForResult(myIntent,2);
				}});
		}
		


		ImageButton AllocateAnyButton=(ImageButton) findViewById(R.id.AllocateAnyCmd);
		
		if(AllocateAnyButton!=null){
			AllocateAnyButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {//LocationBrowserActivity
								
					Intent myIntent=new Intent(PostManActivity.this,LocationBrowserActivity.class);
					myIntent.putExtra("MODE", "ALLOCATE");
					// Code 99: an OK result opens the barcode list in ALLOCATE mode under code 98,
					// for the location the browser left in LocationBrowserActivity.LastLocationID.
					startActivityForResult(myIntent,99);
				}});
		}
		

		ImageButton AllocateButton=(ImageButton) findViewById(R.id.AllocateCmd);
		
		if(AllocateButton!=null){
			AllocateButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String sql="SELECT * FROM tbllocation WHERE USERID=" + LoginActivity.UserID;
					List<Object> Items=Database.Execute(PostManActivity.this, sql);
					int numItems=Items.size();
					if(numItems==0){
						  AlertDialog.Builder alertDialog = new AlertDialog.Builder(PostManActivity.this);
						  alertDialog.setTitle("Post Man");
						  alertDialog.setMessage("Your user account is not assigned as a Post Man.");
						  alertDialog.setNegativeButton("Dismiss",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
						  });									 
						  alertDialog.show();
						return;
					}
					
					//We can perform allocations
					Intent myIntent=new Intent(PostManActivity.this,BarcodeListActivity.class);
					JSONObject RR;
					// Only the first tbllocation row is used, and its LocationID becomes the
					// allocation target while the user name is passed as the location name; if
					// LocationID cannot be read, the trace is printed and the list opens without
					// that extra.
					RR=(JSONObject)Items.get(0);
					myIntent.putExtra("MODE", "ALLOCATE");
					myIntent.putExtra("LocationName", LoginActivity.Username);
					try
					{
						myIntent.putExtra("LocationID", RR.getString("LocationID"));
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
					// Code 1: an OK result runs SaveAllocate; cancelling the list saves nothing
					// and stays on this menu.
					startActivityForResult(myIntent,1);
				}});
		}

		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.post_man, menu);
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

	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		Bundle extras;

		// Cancelling a barcode list reopens the browser it came from: 3 maps to 2 (delivery
		// browser) and 98 to 99 (allocate browser). Every other code maps to 0 and just returns,
		// so backing out of a browser (2, 99), the signature screen (9) or sync (100) ends on this
		// menu.
		if(resultCode==RESULT_CANCELED){
			// Cancelled screens go back to the matching browser
			int Mode=requestCode;
			if(Mode==3){
				//Back to MyDeliveries
				Mode=2;
			}else if (Mode==98){
				Mode=99;
			}else if(Mode==1){
				Mode=1;
			}else{
				Mode=0;
			}
			if(Mode!=0){
				Intent myIntent;
				switch(Mode){
				case 1:
					break;
				case 2: //My Delivery
					myIntent=new Intent(PostManActivity.this,LocationBrowserActivity.class);
					myIntent.putExtra("MODE", "MYDELIVERIES");
					startActivityForResult(myIntent,2);
					break;
				case 99:
					myIntent=new Intent(PostManActivity.this,LocationBrowserActivity.class);
					myIntent.putExtra("MODE", "ALLOCATE");
					startActivityForResult(myIntent,99);
					break;
				}
			}
			return;
		}
		// Cancelled results have already returned above, so this switch runs for RESULT_OK; any
		// other result code is ignored.
		if (resultCode == RESULT_OK || resultCode==RESULT_CANCELED){
			Intent myIntent;
			switch(requestCode){
			case 1: //Allocate
		    	SaveAllocate();
				break;
			case 2: //Browser
				try{
					// A missing result intent makes getExtras throw; it is caught and the flow
					// stops on this menu.
					extras = data.getExtras();
				}
				catch(Exception e)
				{
					return;
				}

				if(extras==null){
					return;
				}
				
				myIntent=new Intent(PostManActivity.this,BarcodeListActivity.class);
				// An empty LocationID means no location was picked, so nothing further opens.
				if(extras.getString("LocationID").length()==0){
					//Ignore
					return;
				}else{
					myIntent.putExtra("MODE", "MYDELIVERIES");
					myIntent.putExtra("LocationID", extras.getString("LocationID"));
					myIntent.putExtra("LocationName", extras.getString("LocationName"));
					// Code 3 results carry Delivered and Failed count strings, read in the case
					// below.
					startActivityForResult(myIntent,3); //RE-LOAD MY DELIVERY SCREEN
				}			
				break;
			case 3:
				try{
					extras = data.getExtras();
				}
				catch(Exception e)
				{
					return;
				}
				if(extras==null){
					return;
				}
				
				final Bundle pack=extras;
				String Delivered=pack.getString("Delivered");
				String Failed=pack.getString("Failed");
				
				// This condition reduces to Delivered being "0". With nothing delivered (e.g.
				// Delivered "0", Failed "2") it saves without asking for a signature. Any other
				// value, e.g. Delivered "3", Failed "0", asks first.
				if((Delivered.equalsIgnoreCase("0") && Failed.equalsIgnoreCase("0")) || (Delivered.equalsIgnoreCase("0") && (!Failed.equalsIgnoreCase("0")))){
					//Save Now
					
			    	SaveAndNextDelivery();
				}else{	
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(PostManActivity.this);
					alertDialog.setTitle("Deliveries");
					 alertDialog.setMessage("Signature Required?");
					 
					alertDialog.setNegativeButton("No",new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        		// Clearing the signature statics makes SaveDelivery write an empty
				        		// Signatory and SignatureFileName rather than values from an
				        		// earlier signature.
				        		SignatureActivity.SignatureFileName="";
				        		SignatureActivity.SignaturePerson="";
				    			SaveAndNextDelivery();
				        }
				    });
					 
					alertDialog.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				    		Intent myIntent=new Intent(PostManActivity.this,SignatureActivity.class);
				    		myIntent.putExtra("MODE", "DELIVERIES");
				    		myIntent.putExtra("TEXT", "Sign for " + pack.getString("Delivered") + " delivered and " + pack.getString("Failed") + " failed deliveries.");
				    		// Code 9: an OK result from the signature screen leads to
				    		// SaveAndNextDelivery, while a cancel maps to 0 above and nothing is
				    		// saved.
				    		startActivityForResult(myIntent,9);
				        }
				    });
					 alertDialog.show();
				}
				break;
			case 9:
				SaveAndNextDelivery();
				break;
			case 98:
		    	SaveAnyAllocate();
				break;
			case 99:
				myIntent=new Intent(PostManActivity.this,BarcodeListActivity.class);
				myIntent.putExtra("MODE", "ALLOCATE");
				// The location comes from statics the browser left behind, not from the result
				// intent's extras.
				myIntent.putExtra("LocationName", LocationBrowserActivity.LastLocationName);
				myIntent.putExtra("LocationID", LocationBrowserActivity.LastLocationID);
				startActivityForResult(myIntent,98);
				break;
			}
		}
		
	}
	
	/**
	 * Both buttons save the current delivery. "Next Location" then reopens the delivery browser
	 * under code 2, so the browse, list and save loop repeats until "Done" is chosen.
	 */
	public void SaveAndNextDelivery(){

		 AlertDialog.Builder alertDialog = new AlertDialog.Builder(PostManActivity.this);
		 alertDialog.setTitle("Finished Delivery");
				 
		 alertDialog.setNegativeButton("Next Location", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
		    	SaveDelivery();
				
				Intent myIntent=new Intent(PostManActivity.this,LocationBrowserActivity.class);
				myIntent.putExtra("MODE", "MYDELIVERIES");
				startActivityForResult(myIntent,2);  
			}
		});
		
				
		 alertDialog.setPositiveButton("Done", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
				
		    	SaveDelivery();
			}
		});
				 
	
		alertDialog.show();		
	}
	
	/**
	 * Builds one Deliveries XML document for the location in
	 * LocationBrowserActivity.LastLocationID from the rows in BarcodeListActivity.RowCollection.
	 * It also deletes delivered barcodes from the local table, then writes the result to a new
	 * file.
	 */
	void SaveDelivery(){
	    List<HashMap<String, String>> dr=BarcodeListActivity.RowCollection;
	    
	    int limit=dr.size();

		String Barcodes="<?xml version='1.0'?>\r\n<Deliveries xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>\r\n";
		Barcodes+="<Items>\r\n<Delivery>\r\n";	    
		
			Barcodes+="<LocationID>" + LocationBrowserActivity.LastLocationID + "</LocationID>\r\n";
			
		Barcodes+="<isBadge>false</isBadge>\r\n";
		Barcodes+="<RcptIDs><anyType xsi:type='xsd:string' /></RcptIDs>\r\n";
		
		Barcodes+="<Barcodes>\r\n";		
		int i=0;
		
		// Rows A (fail reason "damaged"), B (delivered "1") and C (delivered "0", no reason) give
		// a FAIL entry for A and a plain entry for B, and C is left out of Barcodes.
		for(i=0;i<limit;i++){
			String FailReason=dr.get(i).get(BarcodeListActivity.KEY_FAILREASON);
			String MyDelivery=dr.get(i).get(BarcodeListActivity.KEY_DELIVERED);
			// The fail reason is checked first, so a row with a reason is reported as failed even
			// if its delivered flag is "1", and it is not deleted locally.
			if(FailReason.length()>0){

				// The reason tags are entity-escaped, so they stay text inside anyType and parse
				// to "FAIL|*<reason>...</reason>" followed by the barcode.
				Barcodes+="<anyType xsi:type='xsd:string'>" + "FAIL|*&lt;reason&gt;" + OpsActivity.clean(FailReason) + "&lt;/reason&gt;" + OpsActivity.clean(dr.get(i).get("KEY_TITLE")) + "</anyType>\r\n";
			}else{
				// Delivered barcodes are also removed from TBLBARCODELOCATION, with single quotes
				// doubled so the barcode stays inside the SQL literal.
				if(MyDelivery.equalsIgnoreCase("1")){
					Barcodes+="<anyType xsi:type='xsd:string'>" + OpsActivity.clean(dr.get(i).get("KEY_TITLE")) + "</anyType>\r\n";
					//DELETE FROM TBL BARCODELOCATION
					Database.Execute(PostManActivity.this, "DELETE FROM TBLBARCODELOCATION WHERE BARCODE='" + OpsActivity.clean(dr.get(i).get("KEY_TITLE")).replace("'", "''") + "';");
				}
			}
		}
		Barcodes+="</Barcodes>\r\n";
		Barcodes+="<ScanDeliveries>\r\n";
		// ScanDeliveries lists the subtitle of every row, whatever its delivered or failed status.
		for(i=0;i<limit;i++){
			Barcodes+="<anyType xsi:type='xsd:string'>" + OpsActivity.clean(dr.get(i).get("KEY_SUBTITLE")) + "</anyType>\r\n";		
		}
		
		Barcodes+="</ScanDeliveries>\r\n";		
		Barcodes+="<DeliveredBy>" + OpsActivity.clean(LoginActivity.Username) + "</DeliveredBy>\r\n";
		Barcodes+="<DeliveredAt>" + OpsActivity.GetCurrentDate() + "</DeliveredAt>\r\n";

		Barcodes+="<Signatory>" + OpsActivity.clean(SignatureActivity.SignaturePerson) + "</Signatory>\r\n";
		Barcodes+="<DateDelivered>" + OpsActivity.GetCurrentDate() + "</DateDelivered>\r\n";
		Barcodes+="<TimeDelivered>" + OpsActivity.GetCurrentDate() + "</TimeDelivered>\r\n";
		Barcodes+="<SignatureFileName>" + SignatureActivity.SignatureFileName + "</SignatureFileName>\r\n";
		// The current TransitID is written here and incremented only after the document is
		// complete, so the next saved file gets the next number.
		Barcodes+="<TransactionGUID>" + OpsActivity.TransitID + "</TransactionGUID>\r\n";
		Barcodes+="<ResolveLocationName>" + OpsActivity.clean(LocationBrowserActivity.LastLocationName) + "</ResolveLocationName>\r\n";

		Barcodes+="</Delivery>\r\n</Items>\r\n";
		
		Barcodes+="<DeliverLocations>\r\n<DeliveryLocation>\r\n<LastLocationID>" + LocationBrowserActivity.LastLocationID + "</LastLocationID>\r\n";
		Barcodes+="<LastLocation>" + OpsActivity.clean(LocationBrowserActivity.LastLocationName) + "</LastLocation>\r\n";
		
		Barcodes+="<DelivererName>" + OpsActivity.clean(LoginActivity.Username) + "</DelivererName>\r\n";
		Barcodes+="<DeliveryDate>" + OpsActivity.GetCurrentDate() + "</DeliveryDate>\r\n";
		Barcodes+="</DeliveryLocation>\r\n</DeliverLocations>\r\n";		

		Barcodes+="<Visits>\r\n<Visit>\r\n<VisitDate>" + OpsActivity.GetCurrentDate() + "</VisitDate>\r\n";
		Barcodes+="<VisitedByID>" + LoginActivity.UserID + "</VisitedByID>\r\n";
		Barcodes+="<VisitedByName>" + OpsActivity.clean(LoginActivity.Username) + "</VisitedByName>\r\n";
		Barcodes+="<VisitedLocationID>" + LocationBrowserActivity.LastLocationID + "</VisitedLocationID>\r\n";
		Barcodes+="<VisitedLocationName>" + OpsActivity.clean(LocationBrowserActivity.LastLocationName) + "</VisitedLocationName>\r\n";
		Barcodes+="<VisitedDeliveryCount>1</VisitedDeliveryCount>\r\n";

		Barcodes+="<VisitedBarcodes>\r\n";
		for(i=0;i<limit;i++){
			String barcodeScan=OpsActivity.clean(dr.get(i).get("KEY_TITLE"));
			String DeliveryFlag=dr.get(i).get(BarcodeListActivity.KEY_DELIVERED);
			
			if(DeliveryFlag.equalsIgnoreCase("1")){
				// Only rows flagged "1" are listed; each is followed by a double-escaped ampersand
				// and a line break, so the parsed text reads like "B&amp;".
				Barcodes+=barcodeScan + "&amp;amp;\r\n";
			}
		}
		Barcodes+="</VisitedBarcodes>\r\n";

		Barcodes+="</Visit>\r\n</Visits>\r\n";


		
		Barcodes+="</Deliveries>\r\n";

		OpsActivity.TransitID++;
		// The file name is whatever OpsActivity.NewFileName returns, with "Deliveries.xml"
		// appended.
		OpsActivity.writeToFile(Barcodes,OpsActivity.NewFileName() + "Deliveries.xml");
	}
	
	/**
	 * Writes a Transfers XML listing every row's title, with no check of delivered or fail flags.
	 * The rows go to the location chosen in the browser (LastLocationID), and a sync is then
	 * offered.
	 */
	void SaveAnyAllocate(){

	    List<HashMap<String, String>> dr=BarcodeListActivity.RowCollection;
	    
	    int limit=dr.size();
	    
		String Barcodes="";
		
		
		
		int i=0;
		
		for(i=0;i<limit;i++){
			Barcodes+="<anyType xsi:type='xsd:string'>" + OpsActivity.clean(dr.get(i).get("KEY_TITLE")) + "</anyType>\r\n";
		}


		String OutputFile="<?xml version='1.0'?>\r\n<Transfers xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>\r\n";
		OutputFile+="<Items>\r\n<TransferItem>\r\n";		

		
		OutputFile+="<LocationID>" + LocationBrowserActivity.LastLocationID + "</LocationID>\r\n";
		OutputFile+="<Barcodes>\r\n" + Barcodes + "</Barcodes>\r\n";
		OutputFile+="<DeliveredBy>" + OpsActivity.clean(LoginActivity.Username) + "</DeliveredBy>\r\n";
		OutputFile+="<DateReceived>" + OpsActivity.GetCurrentDate() + "</DateReceived>\r\n";
		OutputFile+="<TimeReceived>" + OpsActivity.GetCurrentDate() + "</TimeReceived>\r\n";
		OutputFile+="<LoggedBy>" + OpsActivity.clean(LoginActivity.Username) + "</LoggedBy>\r\n";
			// TransitID is written, then incremented at the next step, as in SaveDelivery.
			OutputFile+="<TransitID>" + OpsActivity.TransitID + "</TransitID>\r\n";
		OutputFile+="</TransferItem>\r\n</Items>\r\n</Transfers>";

		OpsActivity.TransitID++;
		OpsActivity.writeToFile(OutputFile,OpsActivity.NewFileName() + "Transfers.xml");
		
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(PostManActivity.this);
		 alertDialog.setTitle("Allocation");
		 alertDialog.setMessage("A sync is now recommended. Sync Device Now?");
		 alertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int which) {
   				}
   		});
		 
		 alertDialog.setPositiveButton("Sync",new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int which) {
   					Intent myIntent=new Intent(PostManActivity.this,SyncActivity.class);
   					// Code 100 has no case in onActivityResult; an OK result does nothing, and a
   					// cancel maps to 0, so the user ends back on this menu.
   					startActivityForResult(myIntent,100);
   				}
   		});
   		 
   		alertDialog.show();		
		
	}
	
	
	/**
	 * Same output as SaveAnyAllocate, except that LocationID comes from
	 * BarcodeListActivity.LocationID and the dialog title differs; it runs after the
	 * self-allocation list returns OK under code 1.
	 */
	void SaveAllocate(){
	    List<HashMap<String, String>> dr=BarcodeListActivity.RowCollection;
	    
	    int limit=dr.size();
	    
		String Barcodes="";
		
		
		
		int i=0;
		
		for(i=0;i<limit;i++){
			Barcodes+="<anyType xsi:type='xsd:string'>" + OpsActivity.clean(dr.get(i).get("KEY_TITLE")) + "</anyType>\r\n";
		}


		String OutputFile="<?xml version='1.0'?>\r\n<Transfers xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>\r\n";
		OutputFile+="<Items>\r\n<TransferItem>\r\n";		

		
		OutputFile+="<LocationID>" + BarcodeListActivity.LocationID + "</LocationID>\r\n";
		OutputFile+="<Barcodes>\r\n" + Barcodes + "</Barcodes>\r\n";
		OutputFile+="<DeliveredBy>" + OpsActivity.clean(LoginActivity.Username) + "</DeliveredBy>\r\n";
		OutputFile+="<DateReceived>" + OpsActivity.GetCurrentDate() + "</DateReceived>\r\n";
		OutputFile+="<TimeReceived>" + OpsActivity.GetCurrentDate() + "</TimeReceived>\r\n";
		OutputFile+="<LoggedBy>" + OpsActivity.clean(LoginActivity.Username) + "</LoggedBy>\r\n";
			OutputFile+="<TransitID>" + OpsActivity.TransitID + "</TransitID>\r\n";
		OutputFile+="</TransferItem>\r\n</Items>\r\n</Transfers>";

		OpsActivity.TransitID++;
		OpsActivity.writeToFile(OutputFile,OpsActivity.NewFileName() + "Transfers.xml");
		
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(PostManActivity.this);
		 alertDialog.setTitle("Self Allocation");
		 alertDialog.setMessage("A sync is now recommended. Sync Device Now?");
		 alertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int which) {
   				}
   		});
		 
		 alertDialog.setPositiveButton("Sync",new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int which) {
   					Intent myIntent=new Intent(PostManActivity.this,SyncActivity.class);
   					startActivityForResult(myIntent,100);
   				}
   		});
   		 
   		alertDialog.show();		
		
	}

}
