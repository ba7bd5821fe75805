/*
 * Acts as the main operations menu after login. It reads feature flags from the first tblSystem
 * row and the "incomingmail" preference to show or hide menu buttons. Each button opens another
 * screen with startActivityForResult, and onActivityResult uses the request code to chain the
 * steps of a workflow: deliveries go 3, 6, optionally 9, then a save dialog; transfers go 4, 5,
 * optionally 51; damages go 7 then 8; incoming goes 10 then 11. Finished work is written as
 * timestamp-named XML files in the app files directory. The XML is built from static state held by
 * the barcode list, location browser, signature and login screens, plus the shared TransitID
 * counter.
 */
package com.sellevex.omnipost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class OpsActivity extends ActionBarActivity {
	/**
	 * Assigned in onCreate from getFilesDir(). writeToFile resolves every output file against it,
	 * so it has to be set before any save runs.
	 */
	public static File FilesDirectory;
	
	/**
	 * These defaults stay in force when tblSystem has no rows or LoadSettings fails early.
	 * EnableTransfers changes only when the column holds exactly "0" or "1".
	 */
	Boolean EnableCollections=false, EnablePostMan=false, EnableTransfers=true ;
	/**
	 * EndTransfer reads this value: 1 forces a signature, 2 asks the user, and any other value
	 * skips the signature.
	 */
	int EnableTransactionSignatureMode=0;
	
	/**
	 * Only the first row of tblSystem is read. Any exception, such as getInt on a missing column,
	 * is swallowed, so fields assigned before the failing line keep their new values and the rest
	 * keep their previous ones. For example, if EnableOutgoing reads fine but RelevanceIsDeliverer
	 * is missing, only EnableCollections changes.
	 */
	private void LoadSettings() {
		List<Object> records=null;
		try {
			records = Database.Execute(this, "select * from tblSystem");
			if (records.size()>0){
				JSONObject rec = (JSONObject) records.get(0);
				
				EnableCollections =rec.getInt("EnableOutgoing")==1;
				EnablePostMan =rec.getInt("RelevanceIsDeliverer")==1;
				
				if (rec.has("Sig_Transfer"))
				 	EnableTransactionSignatureMode=rec.getInt("Sig_Transfer");
				
				if (rec.has("EnablePDATransfers")){
					String opt = rec.getString("EnablePDATransfers");
					if (opt.equals("0"))
						EnableTransfers = false;
					else if (opt.equals("1"))
						EnableTransfers = true;
				}
			}
			
		} catch (Exception e) {
		}
	}
	
	// Static, so the path survives the activity being recreated while the camera app is open.
	static File camerafile=null;
	Timer myTimer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ops);
		
		// This must run before any workflow can call writeToFile, which depends on this static.
		FilesDirectory = this.getFilesDir();
		
		setTitle("OmniPost: " + LoginActivity.Username);
		// The flags have to be loaded before the visibility decisions below, which read them.
		LoadSettings();
		
		ImageButton btSync = (ImageButton) findViewById(R.id.SyncCmd);
		if (btSync!=null)
			btSync.setOnClickListener( new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	Intent i = new Intent(OpsActivity.this, SyncActivity.class);
					// Request code 2 is shared by sync, postman and collections. Their return only
					// reloads settings.
					startActivityForResult(i, 2);
			    }
			});
		
		ImageButton btLogoff  =(ImageButton) findViewById(R.id.LogoffCmd);
		if (btLogoff!=null)
			btLogoff.setOnClickListener( new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	OpsActivity.this.finish();
			    }
			});
		
		ImageButton btdamage =(ImageButton) findViewById(R.id.DamagesCmd);
		if (btdamage!=null)
			btdamage.setOnClickListener( new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
						Intent i = new Intent(OpsActivity.this, BarcodeListActivity.class);
						i.putExtra("MODE", "DAMAGES");
						// When the barcode list returns under request 7, the camera is launched
						// for a damage photo.
						startActivityForResult(i, 7);
			    }
			});
		
		ImageButton btDelivery  =(ImageButton) findViewById(R.id.DeliveriesButtonCmd);
		if (btDelivery!=null)
			btDelivery.setOnClickListener( new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	Intent i = new Intent(OpsActivity.this, LocationBrowserActivity.class);
					i.putExtra("MODE", "DELIVERIES");
					startActivityForResult(i, 3);
			    }
			});
		
		ImageButton btPostMan =(ImageButton) findViewById(R.id.PostManCmd);
		TextView postmanlbl =(TextView) findViewById(R.id.PostManLbl);
		
		// Visibility follows the relevance-is-deliverer flag from tblSystem.
		if (EnablePostMan){
			btPostMan.setVisibility(View.VISIBLE);
			postmanlbl.setVisibility(View.VISIBLE);
		}
		else{
			btPostMan.setVisibility(View.GONE);
			postmanlbl.setVisibility(View.GONE);
		}
		
		if (btPostMan!=null){
			btPostMan.setOnClickListener( new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
						Intent i = new Intent(OpsActivity.this, PostManActivity.class);
						startActivityForResult(i, 2);
			    }
			});
			
			// The task gets this context, a Handler bound to the main looper and the PendingSync
			// label. It runs on the Timer's own thread immediately and then every 1500 ms until
			// onDestroy cancels it.
			MyTimerTask myTask = new  MyTimerTask();
			myTask.CTX=this;
			myTask.handler = new Handler(getMainLooper());
			myTask.Header=(TextView) findViewById(R.id.PendingSync);
			myTimer = new Timer();
		    myTimer.schedule(myTask, 0, 1500);//1500 is the repeat delay
		}
		
		ImageButton btCollection =(ImageButton) findViewById(R.id.CollectionsButton);
		TextView lblCollection =(TextView) findViewById(R.id.CollectionsLabel);
		
		if (EnableCollections){
			btCollection.setVisibility(View.VISIBLE);
			lblCollection.setVisibility(View.VISIBLE);
		}
		else{
			btCollection.setVisibility(View.GONE);
			lblCollection.setVisibility(View.GONE);
		}
		
		btCollection.setOnClickListener( new View.OnClickListener() {
		@Override
		    public void onClick(View v) {
				Intent i = new Intent(OpsActivity.this, CollectionsActivity.class);
				startActivityForResult(i, 2);
		    }
		});
		
		boolean IncomingMail=true;
		// Reads the "incomingmail" preference, defaulting to true, so the incoming button is shown
		// unless the setting was explicitly turned off.
		IncomingMail = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("incomingmail", true);
		
		ImageButton btIncoming  =(ImageButton) findViewById(R.id.IncomingButtonCmd);
		TextView lblIncoming =(TextView) findViewById(R.id.IncomingLbl);
		
		if(IncomingMail) {
			btIncoming.setVisibility(View.VISIBLE);
			lblIncoming.setVisibility(View.VISIBLE);
		}
		else {
			btIncoming.setVisibility(View.GONE);
			lblIncoming.setVisibility(View.GONE);
		}
		
		if (btIncoming!=null)
			btIncoming.setOnClickListener( new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	Intent i = new Intent(OpsActivity.this, RecptActivity.class);
					i.putExtra("MODE", "INCOMING");
					startActivityForResult(i, 10);
			    }
			});
		
		//Transfers
		ImageButton btTransfers =(ImageButton) findViewById(R.id.TransfersMenuOptCmd);
		TextView lblTransfers =(TextView) findViewById(R.id.TransfersLbl);
		
		if (EnableTransfers){
			btTransfers.setVisibility(View.VISIBLE);
			lblTransfers.setVisibility(View.VISIBLE);
		}
		else{
			btTransfers.setVisibility(View.GONE);
			lblTransfers.setVisibility(View.GONE);
		}
		
		// When neither collections nor postman is enabled, the transfers button is given fixed
		// 80x80 dp layout params with a 28 dp left margin.
		if (!EnableCollections && !EnablePostMan){
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(getPixels(80), getPixels(80));
			lp.setMargins(getPixels(28), 0, 0, 0);
			btTransfers.setLayoutParams(lp);
		}
		
		if (btTransfers!=null)
			btTransfers.setOnClickListener( new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	Intent i = new Intent(OpsActivity.this, LocationBrowserActivity.class);
					i.putExtra("MODE", "TRANSFERS");
					startActivityForResult(i, 4);
			    }
			});
	}
	
	/**
	 * Converts density-independent pixels to physical pixels for the current screen and truncates
	 * the result to an int. For example, 80 dp at density 2.0 gives 160 px, and at 1.5 it gives
	 * 120 px.
	 */
	private int getPixels(int dipValue)
	{
	    Resources r = getResources();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling stops the repeating task from firing after the activity is gone.
		if (myTimer != null) myTimer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelling a step's detail screen goes back one step instead of ending the flow.
		// Cancelling 11 reopens the incoming receipt list, cancelling 6 reopens the delivery
		// location browser, and cancelling 5 reopens the transfer location browser. Other
		// cancelled requests are dropped.
		if (resultCode==RESULT_CANCELED){
			if (requestCode==11){
				Intent i = new Intent(OpsActivity.this, RecptActivity.class);
				i.putExtra("MODE", "INCOMING");
				startActivityForResult(i, 10);
			}
			else if (requestCode==6){
				Intent i = new Intent(OpsActivity.this, LocationBrowserActivity.class);
				i.putExtra("MODE", "DELIVERIES");
				startActivityForResult(i, 3);
			}
			else if (requestCode==5){
				Intent i = new Intent(OpsActivity.this, LocationBrowserActivity.class);
				i.putExtra("MODE", "TRANSFERS");
				startActivityForResult(i, 4);
			}
		}
		else if( resultCode==RESULT_OK ||  resultCode==RESULT_CANCELED){
			
			// Request 51 is the signature screen returning for a transfer, which leads to the
			// transfer save dialog.
			if (requestCode==51){
				SaveAndNextTransfer();
			}
			else
			switch (requestCode){
				case 9:
					// Request 9 is the signature screen returning for a delivery. SaveDelivery
					// later reads the signature name and person from SignatureActivity's statics.
					SaveAndNextDelivery();
					break;
				case 5://End Transfer
					// The transfer barcode list has finished, so the signature policy is applied
					// next.
					EndTransfer();
					break;
				case 4://transfers location screen
				{
					Bundle b;
					try{
						// The returned intent can be null when the screen set no data; the catch
						// turns that case into a silent return.
						b = intent.getExtras();
					}catch(Exception ex){
						return;
					}
					if (b==null) return;
					
					// Empty location values are passed on; SaveTransfer takes the location from
					// LocationBrowserActivity.LastLocationID instead.
					String LocationID = "";
					String LocationName = "";
					Intent i = new Intent(OpsActivity.this, BarcodeListActivity.class);
					
					i.putExtra("MODE", "TRANSFERS");
					i.putExtra("LocationID", LocationID);
					i.putExtra("LocationName", LocationName);
					startActivityForResult(i, 5);
				}
					break;
				case 6: //end delivery
				{
					String Delivered ="";
					String Failed ="";
					
					Bundle b;
					try{
						b = intent.getExtras();
					}catch(Exception ex){
						return;
					}
					if (b==null) return;
					
					// The counts arrive as strings. When nothing was delivered, with zero or some
					// failures, the save dialog opens directly with no signature step. For
					// example, Delivered "0" and Failed "3" goes straight to SaveAndNextDelivery.
					Delivered = b.getString("Delivered");
					Failed = b.getString("Failed");
					
					if (Delivered.equalsIgnoreCase("0") && Failed.equalsIgnoreCase("0")){
						SaveAndNextDelivery();
					}
					else if (Delivered.equalsIgnoreCase("0") && !Failed.equalsIgnoreCase("0")){
						SaveAndNextDelivery();
					}
					else {
						// "L" is the fallback when the location row or its LocationType column is
						// missing.
						String Location="L";
						
						List<Object> LocationTypes = Database.Execute(OpsActivity.this, "select * from tblLocation Where LocationID="+LocationBrowserActivity.LastLocationID);
						
						if (LocationTypes.size()>0){
							JSONObject rec = (JSONObject) LocationTypes.get(0);
							
							try {
								Location = rec.getString("LocationType");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						List<Object> records=null;
						
						// The setting is chosen by location type. T reads Sig_TenantLocation, L
						// and M read Sig_Location, and B reads Sig_Individual. A value of "1" or
						// "2" is used as is, and anything else means 0. A matching type breaks on
						// the first row; any other type leaves SIGMODE at 2 (ask). For example,
						// type B with Sig_Individual "1" gives 1, so the signature screen opens.
						int SIGMODE = 2;//0:No 1:Yes 2:Optional
						records = Database.Execute(this, "select * from tblsystem");
						
						for(int i=0; i<records.size(); i++){
							JSONObject rec = (JSONObject) records.get(i);
							
							try {
								if (Location.equalsIgnoreCase("T")){
									if(rec.getString("Sig_TenantLocation").equalsIgnoreCase("1") || 
									   rec.getString("Sig_TenantLocation").equalsIgnoreCase("2")	){
									   
										SIGMODE = Integer.parseInt(rec.getString("Sig_TenantLocation"));
										break;
									}
									else{
										SIGMODE = 0;
										break;
									}
								}
								else if (Location.equalsIgnoreCase("L")){
									if(rec.getString("Sig_Location").equalsIgnoreCase("1") || 
									   rec.getString("Sig_Location").equalsIgnoreCase("2")	){
									   
										SIGMODE = Integer.parseInt(rec.getString("Sig_Location"));
										break;
									}
									else{
										SIGMODE = 0;
										break;
									}
								}
								else if (Location.equalsIgnoreCase("M")){
									if(rec.getString("Sig_Location").equalsIgnoreCase("1") || 
									   rec.getString("Sig_Location").equalsIgnoreCase("2")	){
									   
										SIGMODE = Integer.parseInt(rec.getString("Sig_Location"));
										break;
									}
									else{
										SIGMODE = 0;
										break;
									}
								}
								else if (Location.equalsIgnoreCase("B")){
									if(rec.getString("Sig_Individual").equalsIgnoreCase("1") || 
									   rec.getString("Sig_Individual").equalsIgnoreCase("2")	){
									   
										SIGMODE = Integer.parseInt(rec.getString("Sig_Individual"));
										break;
									}
									else{
										SIGMODE = 0;
										break;
									}
								}
							} catch (JSONException e) {
								// A missing column is logged here and the loop moves on to the
								// next row with SIGMODE unchanged.
								e.printStackTrace();
							}
						}
						
						
						if (SIGMODE==0){ //No Signature
							SaveAndNextDelivery();
											
						}
						else if (SIGMODE==1){ //Signature required
							Intent i = new Intent(OpsActivity.this, SignatureActivity.class);
							i.putExtra("MODE", "DELIVERIES");
							// The prompt shows the raw counts, for example "Sign for 5 delivered
							// and 2 failed deliveries." Request 9 brings control back to the save
							// dialog.
							i.putExtra("TEXT", "Sign for " + b.getString("Delivered") + " delivered and " + b.getString("Failed") + " failed deliveries.");
							startActivityForResult(i, 9);
						}
						else if (SIGMODE==2){ //show yes no
							// The anonymous Yes listener can only capture a final local, so the
							// bundle is copied into one.
							final Bundle result=b;
							
							android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
							alert.setTitle("Deliveries");
							alert.setMessage("Signature Required?");
						
							alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Answering No clears the shared signature name and person, so
									// the saved delivery has empty signature fields.
									SignatureActivity.SignatureFileName="";
									SignatureActivity.SignaturePerson="";
									
									SaveAndNextDelivery();
								}
							});
							
							alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent i = new Intent(OpsActivity.this, SignatureActivity.class);
									i.putExtra("MODE", "DELIVERIES");
									i.putExtra("TEXT", "Sign for " + result.getString("Delivered") + " delivered and " + result.getString("Failed") + " failed deliveries.");
									startActivityForResult(i, 9);
								}
							});
							alert.show();
						}
					}
				}
					break;
				case 3://delivery
				{
					Bundle b;
					try{
						b = intent.getExtras();
					}catch(Exception ex){
						return;
					}
					if (b==null) return;
					String LocationID = b.getString("LocationID");
					String LocationName = b.getString("LocationName");
					
					// An empty LocationID means no location was picked, so the flow stops here.
					if(LocationID.length()==0)
						return;
					
					Intent i = new Intent(OpsActivity.this, BarcodeListActivity.class);
					i.putExtra("MODE", "DELIVERIES");
					i.putExtra("LocationID", LocationID);
					i.putExtra("LocationName", LocationName);
					// Request 6 brings the barcode list's Delivered and Failed counts back to the
					// end-of-delivery branch.
					startActivityForResult(i, 6);
				}
					break;
				case 7://Damages Take Photo
					// The photo is staged on external storage, so that root has to exist first.
					if (!Environment.getExternalStorageDirectory().exists()){
						ThrowError("No External Storage was Found. You must insert a memory card before taking a photo","Camera Storage Missing.");
						return;
					}
					
					//Attempt to create camerafile
					camerafile = new File(Environment.getExternalStorageDirectory(), NewFileName()+ "photo.jpg");
					// Any stale file with this name is removed, so a later exists() check proves
					// that the camera wrote a new one.
					if (camerafile.exists())
						camerafile.delete();
					
					Uri photoUri = Uri.fromFile(camerafile);
					
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// EXTRA_OUTPUT asks the camera app to write the full image to this file;
					// request 8 handles what it returns.
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				    startActivityForResult(cameraIntent, 8);
				    return;
				case 8://damages delivered
					// The photo is linked to the first row of the barcode list; if the list is
					// empty, the barcode stays empty.
					String Barcode="";
					
					List<HashMap<String, String>> Collection = BarcodeListActivity.RowCollection;
					if (Collection.size()>0){
						Barcode=Collection.get(0).get("KEY_TITLE");
					}	
					
					// camerafile is static, so this check still works after the activity is
					// recreated while the camera is open.
					if (!camerafile.exists()){
						ThrowError("The camera could not create the photo.", "Camera");
						return;
					}
					
					// The photo is moved into the app's private files directory under the same
					// name, and the external copy is then deleted.
					File dest = new File(getFilesDir(), camerafile.getName());
					
					try {
						copyDirectoryOneLocationToAnotherLocation(camerafile, dest);
					}catch(IOException ex){
						ex.printStackTrace();
						ThrowError("Error: "+ex.getMessage(), "Camera");
						return;
					}
					
					if (camerafile.exists())
						camerafile.delete();
					
					// The copy is decoded and re-encoded over itself as JPEG at quality 80.
					Bitmap bmp = BitmapFactory.decodeFile(dest.toString());
					
					OutputStream fOut = null;
					try {
						fOut = new FileOutputStream(dest);
						bmp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					finally{
						try {
							if (fOut!=null)
								fOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					
					}
					
					// The damage record links one barcode to one image file name. Both values go
					// through clean so they are escaped as XML text.
					String xml="<?xml version='1.0'?>\r\n"+     
					"<Damages xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>\r\n" +
					"<Items>\r\n"+
					"<DamagePhoto>\r\n"+
					"<Barcode>" + clean(Barcode) + "</Barcode>\r\n"+
					"<ImagesPath>\r\n"+
					" <anyType xsi:type='xsd:string'>" + clean(camerafile.getName()) + "</anyType>\r\n"+
					"</ImagesPath>\r\n"+
					"</DamagePhoto>\r\n"+
					"</Items>\r\n"+
					"</Damages>";
					
					// The XML is written before the dialog is shown, so the record is saved
					// whatever button is pressed next.
					writeToFile(xml, NewFileName()+"Damages.xml");
					SaveAndNextDamage();
					break;
				case 2://return From Sync. Activity
					// The sync screen may have updated tblSystem, so the flags are read again.
					LoadSettings();
					break;
				case 10: //Incoming
					// Request 11 shows the incoming details; cancelling it returns to the receipt
					// list through the cancel branch.
					Intent i = new Intent(OpsActivity.this, IncomingActivity.class);
					i.putExtra("MODE", "INCOMING");
					i.putExtra("LocationID", "");
					i.putExtra("LocationName", "");
					startActivityForResult(i, 11);
					break;
			}
		}
	}
	
	/**
	 * Copies a single file, or copies a directory tree by recursion, creating each missing target
	 * directory. A file copy overwrites the target and moves data in 1 KB chunks until read()
	 * reports end of stream.
	 */
	public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation) 
	        throws IOException {

	        if (sourceLocation.isDirectory()) {
	            if (!targetLocation.exists()) {
	                targetLocation.mkdir();
	            }

	            String[] children = sourceLocation.list();
	            for (int i = 0; i < sourceLocation.listFiles().length; i++) {

	                copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
	                        new File(targetLocation, children[i]));
	            }
	        } else {

	            InputStream in = new FileInputStream(sourceLocation);
	            OutputStream out = new FileOutputStream(targetLocation);

	            // Copy the bits from instream to outstream
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	            in.close();
	            out.close();
	        }
	    }
	
	/**
	 * Only shows a dialog with an OK button that dismisses it and never throws. Because the dialog
	 * is non-blocking, callers return right after calling it to stop their flow.
	 */
	public void ThrowError(String Msg, String Title){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(Title);
		alert.setMessage(Msg);
		
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    }
		  });
		alert.show();
		
		return;
	}
	
	/**
	 * Both buttons save the delivery, and "Next Location" also reopens the location browser under
	 * request 3 to start the next stop. The save runs only from a button, so dismissing the dialog
	 * any other way writes nothing.
	 */
	public void SaveAndNextDelivery(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Finished Delivery");
		
		alert.setNegativeButton("Next Location", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		      
		      SaveDelivery();
		      Intent i = new Intent(OpsActivity.this, LocationBrowserActivity.class);
					i.putExtra("MODE", "DELIVERIES");
					startActivityForResult(i, 3);
		    }
		  });
		
		alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			SaveDelivery();
		  }
		});
		alert.show();
		
		return;
	}
	
	public void EndTransfer(){
		// The signature statics are cleared first, so a signature left over from an earlier flow
		// is not written into this transfer.
		SignatureActivity.SignatureFileName="";
		SignatureActivity.SignaturePerson="";
		
		if (EnableTransactionSignatureMode==1){//SIG REQUIRED
			Intent i = new Intent(OpsActivity.this, SignatureActivity.class);
			i.putExtra("MODE", "TRANSFER");
			i.putExtra("TEXT", "Sign for transfer.");
			startActivityForResult(i, 51);
		}
		else if (EnableTransactionSignatureMode==2){//SHOW YES|NO
			android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
			alert.setTitle("Transfer Signature");
			alert.setMessage("Do you want to record a signature for the transfer?");
		
			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						
					SaveAndNextTransfer();
				}
			});
			
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent i = new Intent(OpsActivity.this, SignatureActivity.class);
					i.putExtra("MODE", "TRANSFER");
					i.putExtra("TEXT", "Sign for transfer.");
					startActivityForResult(i, 51);
				}
			});
			alert.show();
		}
		else {//NO SIG
			SaveAndNextTransfer();
		}
	}
	
	/**
	 * Both buttons save the transfer, and "Next Location" also reopens the transfer location
	 * browser under request 4.
	 */
	public void SaveAndNextTransfer(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Finished Transfer");
		
		alert.setNegativeButton("Next Location", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		      
		    	SaveTransfer();
		      	Intent i = new Intent(OpsActivity.this, LocationBrowserActivity.class);
		      	i.putExtra("MODE", "TRANSFERS");
		      	startActivityForResult(i, 4);
		    }
		  });
		
		alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			SaveTransfer();
		  }
		});
		alert.show();
		
		return;
	}
	
	/**
	 * Every row in the barcode list is written as one TransferItem for the last browsed location,
	 * whatever its delivered or fail flags say.
	 */
	void SaveTransfer(){
		List<HashMap<String, String>> ItemList = BarcodeListActivity.RowCollection;

		String xml="<?xml version='1.0'?>\r\n" +
				"<Transfers xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>\r\n" +
				"<MovementSignatureFile>" + SignatureActivity.SignatureFileName + "</MovementSignatureFile>\r\n" +
				"<MovementSignaturePerson>" + clean(SignatureActivity.SignaturePerson) + "</MovementSignaturePerson>\r\n" +
				"<Items>\r\n" +
				"<TransferItem>\r\n" +
				"<LocationID>"+LocationBrowserActivity.LastLocationID+"</LocationID>\r\n" +
				"<Barcodes>\r\n";
		
		for (int i=0; i<ItemList.size();i++){
			xml = xml + "<anyType xsi:type='xsd:string'>" + clean(ItemList.get(i).get("KEY_TITLE")) +"</anyType>\r\n";
		}
		
		xml = xml + 
				"</Barcodes>\r\n" +
				"<DeliveredBy>" + clean(LoginActivity.Username) + "</DeliveredBy>\r\n" +
				"<DateReceived>" + GetCurrentDate() + "</DateReceived>\r\n" +
				"<TimeReceived>" + GetCurrentDate() + "</TimeReceived>\r\n" +
				"<LoggedBy>" + clean(LoginActivity.Username) + "</LoggedBy>\r\n" +
				"<TransitID>" + TransitID + "</TransitID>\r\n" + 
				"</TransferItem>\r\n" +
				"</Items>\r\n" +
				"</Transfers>";
		
		// The record uses the current TransitID and then moves the shared counter on. For example,
		// the first save in a process writes 1000 and the next transfer or delivery writes 1001.
		TransitID = TransitID+1;
		
		writeToFile(xml,NewFileName()+"Transfers.xml");
	}
	
	/**
	 * Builds one delivery record from the barcode list and the last browsed location. Each row is
	 * classed by its fields: a non-empty fail reason counts as failed even if the delivered flag
	 * is "1", a delivered flag of "1" counts as delivered, and all other rows are left out.
	 */
	void SaveDelivery(){
		List<HashMap<String, String>> ItemList = BarcodeListActivity.RowCollection;

		String xml="<?xml version='1.0'?>\r\n" +
			"<Deliveries xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>\r\n" +
			"<Items>\r\n" +
			"<Delivery>\r\n" +
			"<LocationID>" + LocationBrowserActivity.LastLocationID + "</LocationID>\r\n" +
			"<isBadge>false</isBadge>\r\n" +
			"<RcptIDs><anyType xsi:type='xsd:string' /></RcptIDs>\r\n" +
			"<Barcodes>\r\n";

			//failed and delivered barcodes
		for (int i=0; i<ItemList.size();i++){
			String FailReason = ItemList.get(i).get(BarcodeListActivity.KEY_FAILREASON);
			String Delivered = ItemList.get(i).get(BarcodeListActivity.KEY_DELIVERED);
			// A failed barcode is written as FAIL|* followed by an escaped reason tag and then the
			// barcode. After XML decoding, the text reads like FAIL|*<reason>No
			// access</reason>AB123.
			if (FailReason.length()>0)
				xml = xml + "<anyType xsi:type='xsd:string'>FAIL|*&lt;reason&gt;" + clean(FailReason) +"&lt;/reason&gt;"+ clean(ItemList.get(i).get("KEY_TITLE")) + "</anyType>\r\n";
			else if (Delivered.equalsIgnoreCase("1")){
				xml = xml + "<anyType xsi:type='xsd:string'>" + clean(ItemList.get(i).get("KEY_TITLE")) +"</anyType>\r\n";
				// Delivered barcodes are deleted from TBLBARCODELOCATION here, before the file is
				// written. Single quotes in the escaped barcode are doubled so they fit inside the
				// SQL string literal.
				Database.Execute(this,"DELETE FROM TBLBARCODELOCATION WHERE BARCODE='"+clean(ItemList.get(i).get("KEY_TITLE")).replace("'", "''")+"';");
			}
		}	
		
		xml = xml + "</Barcodes>\r\n<ScanDeliveries>\r\n";
		
		//failed and delivered scans
		for (int i=0; i<ItemList.size();i++){
			// This loop picks the same failed and delivered rows as the Barcodes loop but writes
			// their KEY_SUBTITLE value instead.
			String FailReason = ItemList.get(i).get(BarcodeListActivity.KEY_FAILREASON);
			String Delivered   = ItemList.get(i).get(BarcodeListActivity.KEY_DELIVERED);
			if (FailReason.length()>0)
				xml = xml + "<anyType xsi:type='xsd:string'>" + clean(ItemList.get(i).get("KEY_SUBTITLE")) +"</anyType>\r\n";
			else if(Delivered.equalsIgnoreCase("1"))
				xml = xml + "<anyType xsi:type='xsd:string'>" + clean(ItemList.get(i).get("KEY_SUBTITLE")) +"</anyType>\r\n";
		}
		
		xml = xml + "</ScanDeliveries>\r\n" +
		"<DeliveredBy>"+clean(LoginActivity.Username)+"</DeliveredBy>\r\n" +
		"<DeliveredAt>"+GetCurrentDate()+"</DeliveredAt>\r\n" +
		"<Signatory>"+clean(SignatureActivity.SignaturePerson)+"</Signatory>\r\n" +
		"<DateDelivered>"+GetCurrentDate()+"</DateDelivered>\r\n" +
		"<TimeDelivered>"+GetCurrentDate()+"</TimeDelivered>\r\n" +
		"<SignatureFileName>" + clean(SignatureActivity.SignatureFileName) + "</SignatureFileName>\r\n" +
		"<TransactionGUID>" + TransitID +  "</TransactionGUID>\r\n" +
		"<ResolveLocationName>"+clean(LocationBrowserActivity.LastLocationName)+"</ResolveLocationName>\r\n" +
		"</Delivery>\r\n" +
		"</Items>\r\n" +
		"<DeliverLocations>\r\n" +
		"<DeliveryLocation>\r\n" +
		"<LastLocationID>" + LocationBrowserActivity.LastLocationID + "</LastLocationID>\r\n" +
		"<LastLocation>" + clean(LocationBrowserActivity.LastLocationName) + "</LastLocation>\r\n" +
		"<DelivererName>" + clean(LoginActivity.Username) + "</DelivererName>\r\n" + 
		"<DeliveryDate>" + GetCurrentDate() + "</DeliveryDate>\r\n" +
		"</DeliveryLocation>\r\n" +
		"</DeliverLocations>\r\n" +
		"<Visits>\r\n" + 
		"<Visit>\r\n" + 
		"<VisitDate>"+GetCurrentDate()+"</VisitDate>\r\n" +
		"<VisitedByID>" + LoginActivity.UserID + "</VisitedByID>\r\n" +
		"<VisitedByName>" + clean(LoginActivity.Username) + "</VisitedByName>\r\n" +
		"<VisitedLocationID>" + LocationBrowserActivity.LastLocationID + "</VisitedLocationID>\r\n" + 
		"<VisitedLocationName>" + clean(LocationBrowserActivity.LastLocationName) + "</VisitedLocationName>\r\n" + 
		"<VisitedDeliveryCount>1</VisitedDeliveryCount>\r\n" +
		"<VisitedBarcodes>\r\n"; 
		
		// After one round of XML decoding, each delivered barcode in VisitedBarcodes is followed
		// by the literal text "&amp;".
		String Barcode="";
		// Only delivered rows are listed. For example, delivered barcodes A1 and B2 produce the
		// raw text A1&amp;amp;B2&amp;amp;.
		for (int i=0; i<ItemList.size();i++){
			Barcode = clean(ItemList.get(i).get("KEY_TITLE"));
			if (ItemList.get(i).get(BarcodeListActivity.KEY_DELIVERED).equalsIgnoreCase("1"))
				xml = xml + Barcode + "&amp;amp;";
		}
		
		xml = xml + 
		"</VisitedBarcodes>\r\n" +
		"</Visit>\r\n" +  
		"</Visits>\r\n" +  
		"</Deliveries>\r\n";
		
		// Both transfers and deliveries draw on and advance the same counter.
		TransitID = TransitID+1;
		writeToFile(xml,NewFileName()+"Deliveries.xml");
		
		return;
	}

	/**
	 * Produces a prefix that is a timestamp to the second in Europe/London time, followed by an
	 * underscore. Two files with the same suffix written in the same second get the same name, and
	 * writeToFile then appends the second document to the first.
	 */
	public static String NewFileName(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		return sdf.format(new Date()) + "_";
	}
	/**
	 * Formats the time as yyyy-MM-dd'T'HH:mm:ss in Europe/London time with no zone offset. The
	 * space is swapped for "T", so a value reads like 2000-01-31T09:05:00 in layout.
	 */
	public static String GetCurrentDate(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		
		String NewDate = sdf.format(new Date());
		
		//replace the space
		NewDate=NewDate.replace(" ", "T");
		return NewDate;
	}
	/**
	 * Writes to a file under FilesDirectory in append mode; createNewFile does nothing if the file
	 * already exists. IOExceptions are only logged, so callers are never told that a save failed.
	 */
	public static void writeToFile(String data, String FileName) {
		try {
			 File myFile = new File(FilesDirectory, "/" + FileName);
			 myFile.createNewFile();
			 				 				
			 FileOutputStream fOut = new FileOutputStream(myFile, true);  
			 OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			 myOutWriter.write(data);
			 myOutWriter.close();  
			 fOut.close();	
		} catch (IOException e) {
			    Log.e("write csv error", e.toString());
		}
	}
	
	/**
	 * The damage XML has already been written when this runs. "Scan Another" restarts the damage
	 * flow at request 7, and "Done" simply closes the dialog.
	 */
	public void SaveAndNextDamage(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Finished Image Record");
		
		alert.setNegativeButton("Scan Another", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	
		    	Intent i = new Intent(OpsActivity.this, BarcodeListActivity.class);
				i.putExtra("MODE", "DAMAGES");
				startActivityForResult(i, 7);
		    }
		  });
		
		alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			// do nothing
		  }
		});
		alert.show();
		
		return;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ops, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * XML-escapes text by serializing it as a VALUE element and cutting out the element body. For
	 * example, "a<b" gives "a&lt;b", and null gives "".
	 */
	public static String clean(String value){
		if (value==null) return "";
		
		XmlSerializer x = Xml.newSerializer();
		java.io.StringWriter w = new java.io.StringWriter();
		
		try {
			x.setOutput(w);
			// Passing true for standalone makes the serializer emit an XML declaration ahead of
			// the element.
			x.startDocument("UTF-8", true);
			x.startTag("", "VALUE");
			x.text(value);
			x.endTag("","VALUE");
			x.endDocument();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String Xml = w.toString();
		// After splitting on ">", parts[0] is the declaration, parts[1] is the opening VALUE tag
		// and parts[2] is the escaped text followed by the closing tag. Splitting that piece on
		// "<" leaves just the text.
		String[] parts = Xml.split(">");
		String[] out = parts[2].split("<");
		return out[0];
	}
	
	/**
	 * The shared sequence number starts at 1000 for each process and goes up by one with each
	 * saved transfer or delivery.
	 */
	public static int TransitID=1000;
}
