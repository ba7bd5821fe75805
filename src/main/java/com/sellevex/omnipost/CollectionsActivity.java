/*
 * Runs two collection workflows as chains of startActivityForResult, and onActivityResult routes
 * each step by request code. By group: location browser (3), then barcode list in COLLECTIONS mode
 * (6), then remarks (7), then save. By courier: courier list (100), then barcode list in COURIER
 * mode (101), then remarks (102), then signature (103), then save. Each save builds an XML string
 * from static fields of the other activities and writes it as NewFileName() + "Collections.xml".
 * It then advances OpsActivity.TransitID and offers a Next Batch dialog that restarts the same
 * workflow.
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
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CollectionsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collections);
		
		
		ImageButton BackImageButton = (ImageButton)findViewById(R.id.GoBackCollections);
    	if (BackImageButton != null )
    		BackImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
    	
	    ImageButton ByGroupImageButton = (ImageButton)findViewById(R.id.ByGroundCmd);
	    ImageButton ByCourierImageButton = (ImageButton)findViewById(R.id.CourierCmd);

	    // Stays "" if tblSystem has no rows or the query throws, which makes the label read
	    // "Group".
	    String TenantName="";

	    try { 
			List<Object> SystemList = Database.Execute(this, "select GroupName from tblSystem");
			if (SystemList.size()>0) {
				JSONObject obj = (JSONObject)SystemList.get(0);
			    TenantName = obj.getString("GroupName");
			}
	    }
	    catch (Exception ex){}
	    
	    
	    
	 	  
		if (ByCourierImageButton != null ) {
	    	ByCourierImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					StartByCourier();
					
				}
		    });
		}
    	
    	if (ByGroupImageButton != null ) {
    		
    		TextView TenantNameTextView = (TextView)findViewById(R.id.TenantLbl);
    		// For example, a GroupName of "North" gives "From\r\nNorth" and an empty name gives
    		// "From\r\nGroup".
    		if (TenantName != null) 
    			TenantNameTextView.setText("From\r\n" + ((TenantName.length()==0)?"Group":TenantName));
    		
    		ByGroupImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
 
                	StartByGroup();
                	
                }
    		});
        	
    	}
    	
	}
	
	
    /**
     * Also re-entered from Next Batch and when the barcode list for a group is cancelled.
     */
    private void StartByGroup()  {
		
	    Intent intent = new Intent(this, LocationBrowserActivity.class);
	    intent.putExtra("MODE", "BYGROUP");
	    startActivityForResult(intent, 3);
	    
    }
    
    /**
     * ListType is static, so the courier value stays set for any later SelectFromList launch until
     * it is changed.
     */
    private void StartByCourier()  {
    	
	    Intent intent = new Intent(this, SelectFromList.class);
	    // 1 selects the courier list
	    SelectFromList.ListType = 1;
	    startActivityForResult(intent, 100);
    	
    } 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.collections, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A result code other than OK or CANCELED is ignored for every request code.
	    if ((resultCode != RESULT_OK) && (resultCode != RESULT_CANCELED))
		       return;

		switch (requestCode) {
		    case 3: {
		       
		    	// Cancelling the location browser ends the group flow. So does an empty
		    	// LocationID, before the barcode list is opened.
		    	if (resultCode == RESULT_CANCELED) return;
		    	
				Bundle bundle = data.getExtras();
				if (bundle==null) return;
				
		        Intent intent = new Intent(this, BarcodeListActivity.class);
		        
		        if (bundle.getString("LocationID").length()==0) return;
		        intent.putExtra("MODE", "COLLECTIONS");
		        intent.putExtra("LocationID", bundle.getString("LocationID"));
		        intent.putExtra("LocationName", bundle.getString("LocationName"));
		        startActivityForResult(intent, 6);
		        
		        return;

		    }
		    // Backing out of the group barcode list reopens the location browser. On OK, the
		    // remarks are cleared first so the previous batch's text does not carry over.
		    case 6: {
		    	
				if (resultCode == RESULT_CANCELED) {
					StartByGroup();
					return;
					
				}
				else {
					 OutboundRemarksActivity.LastRemarks="";
					 startActivityForResult(new Intent(this, OutboundRemarksActivity.class), 7);
		       
		    	}
		    }
		    	break;
		    
		    // A chosen courier leads to the barcode list in COURIER mode, and a cancel ends the
		    // flow.
		    case 100:
		    	
		    	if (resultCode == RESULT_CANCELED) 
		    		return;
		    	    
		    	Intent intent = new Intent(this, BarcodeListActivity.class);
			    intent.putExtra("MODE", "COURIER");
			    startActivityForResult(intent, 101);
			    
		    	break;
		    	
		      case 101:
		    	
		    	
		    	if (resultCode == RESULT_CANCELED) 
		    		return;
		    	    
		    	// The remarks are cleared before the courier remarks screen opens, for the same
		    	// reason as in the group flow.
		    	OutboundRemarksActivity.LastRemarks="";
		    	Intent intent2 = new Intent(this, OutboundRemarksActivity.class);
			    startActivityForResult(intent2, 102);
			    
		    	break;
		    	
		    // There is no cancel check here, so leaving the remarks screen either way moves on to
		    // the signature.
		    case 102:
		    	
		    	
		    	Intent intent3 = new Intent(this, SignatureActivity.class);
			    intent3.putExtra("MODE", "TRANSFER");
				intent3.putExtra("TEXT", "Please sign for the collected items.");
		    	startActivityForResult(intent3, 103);
		    	
		    	break;
		    	
		    	
		    case 103:
		    	
		    	// A cancelled signature reopens the same signature screen, so the courier flow
		    	// reaches the save only on RESULT_OK.
		    	if (resultCode == RESULT_CANCELED) {
		    		Intent intent4 = new Intent(this, SignatureActivity.class);
				    intent4.putExtra("MODE", "TRANSFER");
					intent4.putExtra("TEXT", "Please sign for the collected items.");
			    	startActivityForResult(intent4, 103);
			    	
		    		
		    		return;
		    	}
		    	   
		    	SaveCollectionByCourier();
		     	break;
		    	
		    // Any result that gets this far (OK or CANCELED) from the group remarks screen saves
		    // the batch.
		    case 7:
		    		
		    	 SaveCollectionByGroup();
			        		
		    	break;
		}
	}
	/**
	 * Reads the rows BarcodeListActivity left in its static RowCollection, so it must run after
	 * that screen has filled it. Barcodes and service levels are written as parallel
	 * semicolon-terminated lists in row order. For example, rows "A1"/"X" and "B2"/"Y" (if clean
	 * leaves them unchanged) give <Barcodes>A1;B2;</Barcodes> and
	 * <ServiceLevels>X;Y;</ServiceLevels>. LocationID is fixed at 0 in this variant.
	 */
	private void SaveCollectionByCourier() {
		List<HashMap<String, String>> RowCollection = BarcodeListActivity.RowCollection;
        String s = 
        	"<?xml version='1.0'?>\r\n" +
        	"<Collections xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>\r\n" +
        	"<Items>\r\n" +
        	"<CollectionItem>\r\n" +
        	"<CallType>BYCOURIER</CallType>\r\n" +
        	"<LocationBarcode>" + LocationBrowserActivity.LastLocationBarcode + "</LocationBarcode>\r\n" +
        	"<Courier>" + OpsActivity.clean(SelectFromList.SelectedItemCourier) + "</Courier>\r\n" +
        	"<SignatureInital>" + OpsActivity.clean(SignatureActivity.SignaturePerson) + "</SignatureInital>\r\n" +
        	"<Signature>" + OpsActivity.clean(SignatureActivity.SignatureFileName) + "</Signature>\r\n" +
        	"<Barcodes>"; 

        int i=0;
        for (; i<RowCollection.size(); i++)
        	s+=OpsActivity.clean(OpsActivity.clean(RowCollection.get(i).get("KEY_TITLE"))) + ";"; 
        
        
        s+="</Barcodes>\r\n" +
        	"<ServiceLevels>";
        
        
        for (i=0; i<RowCollection.size(); i++)
        	s+=OpsActivity.clean(OpsActivity.clean(RowCollection.get(i).get(BarcodeListActivity.KEY_SERVICELEVEL))) + ";";

        s+= "</ServiceLevels>\r\n";
        s+= "<LoggedBy>" + OpsActivity.clean(LoginActivity.Username) + "</LoggedBy>\r\n";
        s+= "<remarks>" + OpsActivity.clean(OutboundRemarksActivity.LastRemarks) + "</remarks>\r\n";
        s+= "<DateEntered>" + OpsActivity.GetCurrentDate() + "</DateEntered>\r\n" +
            "<TimeEntered>" + OpsActivity.GetCurrentDate() +"</TimeEntered>\r\n" +
            "<isBadge>" + "false" + "</isBadge>\r\n" +
            "<TransGUID>" + OpsActivity.TransitID + "</TransGUID>\r\n" +
            "<LocationID>0</LocationID>\r\n" +
            "</CollectionItem>\r\n" +
            "</Items>\r\n" +
            "</Collections>\r\n";
        
        
        // The current TransitID was embedded above. Incrementing it now gives the next document a
        // new TransGUID.
        OpsActivity.TransitID++;
        OpsActivity.writeToFile(s, OpsActivity.NewFileName() +"Collections.xml");
        
		// Next Batch restarts at the courier list. Done only dismisses the dialog and leaves this
		// screen open.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle( "Finished" );
		dialog.setNegativeButton("Next Batch", new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int which) {
				StartByCourier();

			}
			
		});
		dialog.setPositiveButton("Done", new DialogInterface.OnClickListener() {
	 			
			public void onClick(DialogInterface dialog, int which) {
				
		
			}
				
		});
			
		dialog.show();
		
		
	}
	/**
	 * Builds the group variant. It has no courier, signature or service levels, takes LocationID
	 * from LocationBrowserActivity.LastLocationID, and places remarks last.
	 */
	public void SaveCollectionByGroup() {
		List<HashMap<String, String>> RowCollection = BarcodeListActivity.RowCollection;
        
	    String s = 
	        	"<?xml version='1.0'?>\r\n" +
	        	"<Collections xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>\r\n" +
	        	"<Items>\r\n" +
	        	"<CollectionItem>\r\n" +
	        	"<CallType>BYGROUP</CallType>\r\n" +
	        	"<LocationBarcode>" + LocationBrowserActivity.LastLocationBarcode + "</LocationBarcode>\r\n" +
	        	"<Barcodes>"; 
	        
        
        for (int i=0; i<RowCollection.size(); i++)
        	s += OpsActivity.clean(OpsActivity.clean(RowCollection.get(i).get("KEY_TITLE"))) + ";";

        
        s+=	"</Barcodes>\r\n" +
        	"<LoggedBy>" + OpsActivity.clean(LoginActivity.Username) + "</LoggedBy>\r\n" +
            "<DateEntered>" + OpsActivity.GetCurrentDate() + "</DateEntered>\r\n" +
            "<TimeEntered>" + OpsActivity.GetCurrentDate() +"</TimeEntered>\r\n" +
            "<isBadge>" + "false" + "</isBadge>\r\n" +
            "<TransGUID>" + OpsActivity.TransitID + "</TransGUID>\r\n" +
            "<LocationID>" + LocationBrowserActivity.LastLocationID + "</LocationID>\r\n" +
            "<remarks>" + OpsActivity.clean(OutboundRemarksActivity.LastRemarks) + "</remarks>\r\n" +
            "</CollectionItem>\r\n" +
            "</Items>\r\n" +
            "</Collections>\r\n";
            
        // TransitID is advanced after being written into this document, as in the courier save.
        OpsActivity.TransitID++;
        OpsActivity.writeToFile(s, OpsActivity.NewFileName() +"Collections.xml");
        
		// Next Batch reopens the location browser. Done only dismisses the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle( "Finished" );
		dialog.setNegativeButton("Next Batch", new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int which) {
				StartByGroup();

			}
			
		});
		dialog.setPositiveButton("Done", new DialogInterface.OnClickListener() {
	 			
			public void onClick(DialogInterface dialog, int which) {
				
		
			}
				
		});
			
		dialog.show();
	}

}
