/*
 * Runs a barcode-scanning screen whose behaviour is picked by the MODE extra: delivery-style modes
 * preload the parcels held at a location from tblBarcodeLocation, while INCOMING, ALLOCATE,
 * TRANSFERS, DAMAGES and COLLECTIONS start with an empty list. Codes arrive from the text box on
 * Enter, from the hardware decoder through ScanResultHandler, from the camera scan button or from
 * a separate scanner screen, and each of these paths feeds AddBarcode. In COURIER mode AddBarcode
 * may first detour through SelectFromList; AddBarcodeStep2 then marks a listed row delivered or
 * adds a new one. Rows are string maps in the static RowCollection, the same list the BinderData
 * adapter shows, so each change is followed by notifyDataSetChanged and a recount of the header
 * labels. A row menu removes, delivers or fails rows, and can take a photo that is date-stamped
 * and logged in a damage XML file; Finish returns the counts with RESULT_OK.
 */
package com.sellevex.omnipost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.honeywell.decodemanager.DecodeManager;
import com.honeywell.decodemanager.barcode.DecodeResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state that must outlive one method call is static (location, mode, row list, photo
 * barcode), so it is shared by every instance of this screen and stays readable after the screen
 * finishes.
 */
public class BarcodeListActivity extends ActionBarActivity {


    /**
     * Filled from the LocationID extra only in DELIVERIES, MYDELIVERIES, ALLOCATE and INCOMING;
     * every other mode sets it to an empty string. The preload query in onCreate then filters on
     * that empty value.
     */
    public static String LocationID;
    public static String LastLocationName;
    /**
     * Each row maps string keys to string values, and every flag is stored as "1" or "0". onCreate
     * replaces this list on every launch, so rows from an earlier visit are dropped before the
     * adapter is built. The adapter holds the same list object, so code that changes it must call
     * notifyDataSetChanged to refresh the view.
     */
    public static List<HashMap<String, String>> RowCollection = new ArrayList<HashMap<String, String>>();
    /**
     * Row keys. KEY_DELIVERED "1" means the row was handled, whether it was delivered or failed.
     * KEY_FAILREASONID "0" separates a good delivery from a failed one. KEY_ADDED "1" marks rows
     * created on this screen rather than loaded from the database. KEY_ISUNKNOWN is "1" on every
     * row AddNewBarcode creates.
     */
    public static String KEY_SCANNED = "KEY_SCANNED";
    public static String KEY_DELIVERED = "KEY_DELIVERED";
    public static String KEY_SERVICELEVEL = "KEY_SERVICELEVEL";
    public static String KEY_FAILREASONID = "KEY_FAILREASONID";
    public static String KEY_FAILREASON = "KEY_FAILREASON";
    public static String KEY_ISUNKNOWN = "KEY_ISUNKNOWN";
    public static String KEY_ADDED = "KEY_ADDED";

    private BinderData bindingData;
    /**
     * Set when "Record Photo" is chosen, and read back in onActivityResult when the damage XML is
     * written. Being static, it keeps its value while the camera app is in front.
     */
    public static String CurrentDamagePhotoBarcode = "";
    /**
     * Compared case-insensitively everywhere. The values tested are DEFAULT, DELIVERIES,
     * MYDELIVERIES, ALLOCATE, INCOMING, TRANSFERS, DAMAGES, COLLECTIONS, COURIER and BYGROUP. Any
     * other value takes the same paths as DEFAULT.
     */
    private static String Mode = "DEFAULT";
    // Static, like CurrentDamagePhotoBarcode, so the path survives the screen being recreated
    // while the camera app is open.
    private static File camerafile = null;
    /**
     * Cache for ValidateBarcodes. -1 means tblsystem has not been read yet for this instance;
     * after the first call it holds 0 or 1.
     */
    private int _ValidateBarcodes = -1;

    /**
     * Cleared at the start of every AddBarcode call. It is filled only from SelectFromList in
     * COURIER mode, then copied into KEY_SERVICELEVEL on the row that gets marked or added.
     */
    String ServiceLevelName = "";
    String ServiceLevelID = "";



    /*
    Main Menu Items.
    */
    private final int ID_SCANSETTING = 18;
    private final int ID_CLEAR_SCREEN = 19;

    /**
     * Created in onResume and released and set to null in StopScanner. Each return to the screen
     * therefore builds a fresh decoder.
     */
    private DecodeManager mDecodeManager = null;
    /**
     * One of the hardware scan codes that onKeyDown and onKeyUp treat as a scan trigger, together
     * with the other literal scan codes listed there.
     */
    private final int SCANKEY = 148;
    /**
     * The timeout handed to doDecode on each trigger press. Releasing the trigger cancels the
     * decode earlier.
     */
    private final int SCANTIMEOUT = 5000;
    long mScanAccount = 0;

    /**
     * True while no trigger press is in progress. onKeyDown clears it after starting a decode, so
     * auto-repeated key-down events for one held key start only one decode; onKeyUp sets it again.
     */
    private boolean mbKeyDown = true;
    private Handler mHandler = new Handler();
    /**
     * False for the first second after onResume. During that time DoScan returns without decoding.
     */
    private boolean ScanReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list must be reset before the adapter is created below. Otherwise rows from a
        // previous use of this screen would show again, because the field is static.
        BarcodeListActivity.RowCollection = new ArrayList<HashMap<String, String>>();
        setContentView(R.layout.activity_barcode_list);

        Bundle extras = getIntent().getExtras();
        EditText txtBox = (EditText) findViewById(R.id.BarcodeText);
        // Focus goes to the box so typed input lands there, and so its key listener sees Enter
        // before the activity's onKeyDown does.
        txtBox.requestFocus();

        // An empty MODE string falls back to DEFAULT.
        Mode = extras.getString("MODE");
        if(Mode.length() == 0) {
            Mode = "DEFAULT";
        }


        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The camera scan button appears only when this preference is true; it defaults to false.
        Boolean AllowBarcodeImager = sharedPrefs.getBoolean("AllowBarcodeImager", false);

        Button BarcodeListSCAN = (Button) findViewById(R.id.BarcodeListSCAN);
        if(AllowBarcodeImager == false) {
            BarcodeListSCAN.setVisibility(View.GONE);
        } else {
            BarcodeListSCAN.setVisibility(View.VISIBLE);
        }
        BarcodeListSCAN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera scan result comes back to onActivityResult under
                // IntentIntegrator.REQUEST_CODE and is fed into AddBarcode there.
                IntentIntegrator integrator = new IntentIntegrator(BarcodeListActivity.this);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);

                integrator.setOrientationLocked(false);

                integrator.setPrompt("Scan Barcode");
                /* optional Camera ID */
                integrator.setCameraId(0);

                integrator.initiateScan();
            }
        });


        TextView BarcodeLocationText = (TextView) findViewById(R.id.BarcodeLocationText);
        // The four location modes run the same three steps. Any other mode clears the static
        // location fields, so values from a previous location do not carry over, and it hides the
        // label.
        if(Mode.equalsIgnoreCase("DELIVERIES") == true){
            LocationID = extras.getString("LocationID");
            LastLocationName = extras.getString("LocationName");
            BarcodeLocationText.setText(extras.getString("LocationName"));
        } else if(Mode.equalsIgnoreCase("MYDELIVERIES") == true){
            LocationID = extras.getString("LocationID");
            LastLocationName = extras.getString("LocationName");
            BarcodeLocationText.setText(extras.getString("LocationName"));
        } else if(Mode.equalsIgnoreCase("ALLOCATE") == true){
            LocationID = extras.getString("LocationID");
            LastLocationName = extras.getString("LocationName");
            BarcodeLocationText.setText(extras.getString("LocationName"));
        } else if(Mode.equalsIgnoreCase("INCOMING") == true){
            LocationID = extras.getString("LocationID");
            LastLocationName = extras.getString("LocationName");
            BarcodeLocationText.setText(extras.getString("LocationName"));
        } else {
            LocationID = "";
            LastLocationName = "";
            BarcodeLocationText.setVisibility(View.INVISIBLE);
        }

        Button btnGoBack = (Button) findViewById(R.id.GoBackCmd);
        Button btnFinish = (Button) findViewById(R.id.FinishScanCmd);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GoBackRoutine();
            }
        });
        // Pending text in the box is added before finishing. AddBarcode returns false for a code
        // already delivered and for any code that reaches the unknown-code path, even when that
        // path adds the row at once. In those cases Finish only clears the box and the screen
        // stays open, so the user has to press Finish again.
        if(btnFinish != null) {
            btnFinish.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    EditText txtBox = (EditText) findViewById(R.id.BarcodeText);
                    String txt = txtBox.getText().toString();
                    if (txt.length() > 0) {
                        Boolean ValidBarcode = AddBarcode(txt, false, false, true);
                        if (ValidBarcode == false) {
                            txtBox.setText("");
                            return;
                        }
                        txtBox.setText("");
                        if (Mode.equalsIgnoreCase("DAMAGES") == false) {
                            txtBox.setText("");
                        }
                    }
                    EndScanning();
                }
            });
        }

        ListView ListBox = (ListView) findViewById(R.id.BarcodeListView);

        List<Object> Locations = null;
        // These modes accept any code and so start with an empty list. In DAMAGES the Finish
        // button and the list are hidden; the first code not already listed ends the screen
        // through AddBarcodeStep2.
        if(Mode.equalsIgnoreCase("INCOMING") || Mode.equalsIgnoreCase("ALLOCATE") || Mode.equalsIgnoreCase("TRANSFERS") || Mode.equalsIgnoreCase("DAMAGES") || Mode.equalsIgnoreCase("COLLECTIONS") ){
            ListBox.setAdapter(bindingData = new BinderData(this, BarcodeListActivity.RowCollection));
            CountScannedBarcodes();
            AttachHandlers();
            if(Mode.equalsIgnoreCase("DAMAGES")) {
                btnFinish.setVisibility(View.INVISIBLE);
                ListBox.setVisibility(View.INVISIBLE);
            }
        } else {

            // MYDELIVERIES also keeps only rows assigned to the logged-in user. Both queries keep
            // only rows whose office appears in tblPDAUserAccess for that user. LocationID is
            // quoted with sqlEscapeString; UserID is concatenated as it is.
            if(Mode.equalsIgnoreCase("MYDELIVERIES")){

                String sql = "";
                sql = sql + "SELECT BL.*, (R.FirstName || \" \" || R.LastName) AS RecipientName ";
                sql = sql + "FROM tblBarcodeLocation BL ";
                sql = sql + "LEFT JOIN tblRecipient R ON R.RecipientID = BL.RecipientID ";
                sql = sql + "WHERE LocationID=" + DatabaseUtils.sqlEscapeString(String.valueOf(LocationID));
                sql = sql + " AND BL.UserID=" + LoginActivity.UserID;
                sql = sql + " AND BL.OfficeID IN (Select P.OfficeID FROM tblPDAUserAccess P WHERE P.UserID = " + LoginActivity.UserID + ")";

                Locations = Database.Execute(BarcodeListActivity.this, sql);
            } else {
                String sql = "";
                sql = sql + "SELECT BL.*, (R.FirstName || \" \" || R.LastName) AS RecipientName ";
                sql = sql + "FROM tblBarcodeLocation BL ";
                sql = sql + "LEFT JOIN tblRecipient R ON R.RecipientID = BL.RecipientID ";
                sql = sql + "WHERE BL.LocationID=" + DatabaseUtils.sqlEscapeString(String.valueOf(LocationID));
                sql = sql + " AND BL.OfficeID IN (Select P.OfficeID FROM tblPDAUserAccess P WHERE P.UserID = " + LoginActivity.UserID + ")";
                Locations = Database.Execute(BarcodeListActivity.this, sql);
            }

            // Each result row becomes a list row with every flag at "0", so preloaded parcels
            // start out not delivered and not added. The subtitle joins package type, recipient
            // name and current location with CRLF.
            for(int i = 0; i < Locations.size(); i++){
                HashMap<String, String> temp = new HashMap<String, String>();
                JSONObject oParams = (JSONObject)Locations.get(i);
                try {
                    temp.put("KEY_TITLE", (String) oParams.get("BarCode"));
                    temp.put("KEY_SUBTITLE", (String) oParams.get("PackageType") + "\r\n" + (String) oParams.get("RecipientName") + "\r\n" + (String) oParams.get("CurrentLocation"));
                    temp.put("KEY_ICON", Integer.toString(R.drawable.off));
                    temp.put("KEY_INDICATOR", "0");
                    temp.put(KEY_DELIVERED, "0");
                    temp.put(KEY_SCANNED, "0");
                    temp.put(KEY_FAILREASONID, "0");
                    temp.put(KEY_FAILREASON, "");
                    temp.put(KEY_ISUNKNOWN, "0");
                    temp.put(KEY_ADDED, "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If reading a column throws, the map is still added, holding only the keys put
                // before the failure.
                BarcodeListActivity.RowCollection.add(temp);
            }

            // Both branches bind the adapter to the same static list and then run the same recount
            // and handler setup.
            ListBox.setAdapter(bindingData = new BinderData(this, BarcodeListActivity.RowCollection));
            CountScannedBarcodes();
            AttachHandlers();

        }
    }

    /**
     * The negative button is the one that leaves the screen; "Cancel" on the positive button keeps
     * it open. Leaving returns RESULT_CANCELED, with every count set to "0".
     */
    private void GoBackRoutine(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle("Go back without saving.");
        // set dialog message
        alertDialogBuilder
                .setMessage("Are you sure you want to go back?");
        alertDialogBuilder.setNegativeButton("Go Back",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {

                Bundle bundle = new Bundle();
                bundle.putString("Barcodes", "0");
                bundle.putString("Delivered", "0");
                bundle.putString("Failed", "0");
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_CANCELED,intent);
                finish();
            }
        });
        alertDialogBuilder.setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            }
        });
        AlertDialog endAlert = alertDialogBuilder.create();
        endAlert.show();
    }

    /**
     * The decoder is released first, because finish() follows. Barcodes counts every row,
     * including untouched preloaded ones. Delivered and Failed count only rows with KEY_DELIVERED
     * "1", split by fail id "0". Example: 5 rows, two delivered, one failed and two untouched give
     * Barcodes 5, Delivered 2, Failed 1. The keys match the zero bundle that GoBackRoutine
     * returns.
     */
    private void EndScanning(){
        StopScanner();
        int ScannedBarcodes = 0;
        int ItemsDelivered = 0;
        int ItemsFailed = 0;
        for (int i = 0; i < BarcodeListActivity.RowCollection.size(); i++) {
            HashMap<String, String> temp = BarcodeListActivity.RowCollection.get(i);
            ScannedBarcodes = ScannedBarcodes + 1;
            if (temp.get(KEY_DELIVERED).equalsIgnoreCase("1") == true) {
                if (temp.get(KEY_FAILREASONID).equalsIgnoreCase("0") == true) {
                    ItemsDelivered = ItemsDelivered + 1;
                } else {
                    ItemsFailed = ItemsFailed + 1;
                }
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("Barcodes", String.valueOf(ScannedBarcodes));
        bundle.putString("Delivered", String.valueOf(ItemsDelivered));
        bundle.putString("Failed", String.valueOf(ItemsFailed));
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * BYGROUP and COURIER never validate. Other modes read SyncDeliveries from the first tblsystem
     * row once per instance and cache it in _ValidateBarcodes. Only a value of 1 turns validation
     * on; a different value, an empty table or a JSON error leaves it at 0.
     */
    private Boolean ValidateBarcodes(){
        if(Mode.equalsIgnoreCase("BYGROUP") == true ) return false;
        if(Mode.equalsIgnoreCase("COURIER") == true ) return false;

        if(_ValidateBarcodes == -1) {
            List<Object> SystemSettings = Database.Execute(BarcodeListActivity.this, "select SyncDeliveries from tblsystem");
            _ValidateBarcodes = 0;
            if (SystemSettings.size() > 0) {
                JSONObject SysSettings = (JSONObject) SystemSettings.get(0);
                try {
                    if (SysSettings.getInt("SyncDeliveries") == 1) {
                        _ValidateBarcodes = 1;
                    } else {
                        _ValidateBarcodes = 0;
                    }
                } catch (JSONException e) {
                    _ValidateBarcodes = 0;
                    e.printStackTrace();
                }
            }
        }
        if(_ValidateBarcodes  == 1){
            return true;
        }
        return false;
    }

    /**
     * These hold the arguments of a COURIER AddBarcode call while SelectFromList is open.
     * onActivityResult replays them into AddBarcodeStep2 under request code 99.
     */
    String _BarcodeTx;
    Boolean _Scanned;
    Boolean _isContext;
    Boolean _Reorder;

    /**
     * Commas are stripped and the code is uppercased, so "ab,12" becomes "AB12" before any
     * comparison. In COURIER mode a code already on the list goes straight to step 2 with no
     * service level. A new code opens SelectFromList and returns true at once, before anything is
     * added; the row is only marked or added later in onActivityResult, and only if a choice was
     * made. Other modes go straight to step 2.
     */
    private Boolean AddBarcode(String BarCode, Boolean Scanned, Boolean isContext, Boolean Reorder){

        //remove commas before adding barcode
        BarCode = BarCode.replaceAll(",","");
        BarCode= BarCode.toUpperCase();
        ServiceLevelName = "";
        ServiceLevelID = "";

        if(Mode.equalsIgnoreCase("COURIER") == true){
            for (int i = 0; i < BarcodeListActivity.RowCollection.size(); i++) {
                HashMap<String, String> temp = BarcodeListActivity.RowCollection.get(i);
                if(temp.get("KEY_TITLE").equalsIgnoreCase(BarCode)){
                    return AddBarcodeStep2(BarCode, Scanned, isContext, Reorder);
                }
            }

            Intent intent = new Intent(BarcodeListActivity.this, SelectFromList.class);
            SelectFromList.ListType = 0;

            _BarcodeTx = BarCode;
            _Scanned = Scanned;
            _isContext = isContext;
            _Reorder = Reorder;
            startActivityForResult(intent, 99);
            return true;
        } else {
            return AddBarcodeStep2(BarCode, Scanned, isContext, Reorder);
        }
    }

    /**
     * The code is normalised again because onActivityResult calls this with the stored value;
     * repeating the strip and uppercase changes nothing. The returned Boolean is true when a
     * listed row was marked delivered or a new row was added by a mode that accepts any code. It
     * is false when the code was already delivered or went to the unknown-code path.
     */
    private Boolean AddBarcodeStep2(String RawBarCode, Boolean Scanned, Boolean isContext, Boolean Reorder){
        //remove commas before adding barcode
        String BarCode = RawBarCode.replaceAll(",","").toUpperCase();

        //Check if Barcode is for a Delivery BAG on the transfers and deliveries screens
        if(Mode.equalsIgnoreCase("TRANSFERS") == true || Mode.equalsIgnoreCase("DELIVERIES") == true || Mode.equalsIgnoreCase("MYDELIVERIES") == true ) {
            // In these modes, any scanned or typed code longer than three characters that starts
            // with BAG becomes a new "Delivery BAG" row before the list is searched. Row menu
            // actions (isContext) act on the BAG row that is already listed.
            if (BarCode.length() > 3 && isContext == false) {
                if (BarCode.indexOf("BAG") == 0 || BarCode.indexOf("bag") == 0) {
                    // Because this runs before the list search, scanning the same BAG code twice
                    // adds two rows.
                    return AddNewBarcode(Scanned, BarCode, "Delivery BAG");
                }
            }
        }

        // Titles are matched case-insensitively and the first match wins.
        ListView ListBox = (ListView) findViewById(R.id.BarcodeListView);
        for (int i = 0; i < BarcodeListActivity.RowCollection.size(); i++) {
            HashMap<String, String> temp = BarcodeListActivity.RowCollection.get(i);
            if(temp.get("KEY_TITLE").equalsIgnoreCase(BarCode)){
                // A repeat scan of a delivered code changes nothing but its position. With Reorder
                // it moves to the top; sound 1 plays and the row at position 0 is clicked, which
                // opens its menu. Row menu actions (isContext) skip this branch, so they can mark
                // a delivered or failed row again.
                if(temp.get(KEY_DELIVERED).equalsIgnoreCase("1") == true && isContext == false){
                    if(Reorder) {
                        BarcodeListActivity.RowCollection.remove(i);
                        BarcodeListActivity.RowCollection.add(0, temp);
                        bindingData.notifyDataSetChanged();
                    }
                    SoundManager.playSound(1, 1);
                    ListBox.performItemClick(ListBox.getChildAt(0), 0, ListBox.getItemIdAtPosition(0));
                    return false;
                }

                // Marking clears any earlier fail reason, so a failed row scanned again becomes a
                // good delivery. Reorder moves it to index 0, which puts the latest scan first.
                HashMap<String, String> item = temp;
                item.put(KEY_SERVICELEVEL, ServiceLevelName);
                item.put(KEY_FAILREASONID, "0");
                item.put(KEY_FAILREASON, "");
                if(Scanned == true) {
                    item.put(KEY_SCANNED, "1");
                } else {
                    item.put(KEY_SCANNED, "0");
                }
                item.put(KEY_DELIVERED, "1");
                item.put("KEY_ICON", Integer.toString(R.drawable.m));
                if(Reorder) {
                    BarcodeListActivity.RowCollection.remove(i);
                    BarcodeListActivity.RowCollection.add(0, item);
                }
                CountScannedBarcodes();
                bindingData.notifyDataSetChanged();
                // Menu actions pass isContext true, so bulk actions such as "Deliver all Items"
                // give no toast or sound per row.
                if(isContext == false){
                    Toast.makeText(getApplicationContext(), "Delivered Item: " + BarCode, 5).show();
                    SoundManager.playSound(1, 1);
                }
                EditText txtBox = (EditText) findViewById(R.id.BarcodeText);
                txtBox.requestFocus();
                return true;
            }
        }

        // Codes not on the list are accepted without checks in these modes, each with its own
        // subtitle. DAMAGES calls EndScanning first, which sets the result and calls finish(); the
        // screen only closes after this method returns, so the row is still added.
        if(Mode.equalsIgnoreCase("TRANSFERS") == true) {
            return this.AddNewBarcode(Scanned, BarCode, "scanned for transfer");
        }
        if(Mode.equalsIgnoreCase("DAMAGES") == true) {
            EndScanning();
            return this.AddNewBarcode(Scanned, BarCode, "scanned for damage photo");
        }
        if(Mode.equalsIgnoreCase("ALLOCATE") == true) {
            return this.AddNewBarcode(Scanned, BarCode, "Scanned for Allocation");
        }
        if(Mode.equalsIgnoreCase("INCOMING") == true) {
            return this.AddNewBarcode(Scanned, BarCode, "New Consignment");
        }
        if(Mode.equalsIgnoreCase("COLLECTIONS") == true) {
            return this.AddNewBarcode(Scanned, BarCode, "scanned for collection");
        }

        // Only the remaining modes get here (DELIVERIES, MYDELIVERIES, COURIER, BYGROUP, DEFAULT
        // and any other value). Sound 2 marks a code that is not on the list.
        SoundManager.playSound(2, 1);

        //CODE TO DETERMINE IF WE HAVE ADDED THE WRONG BARCODE.
        if(ValidateBarcodes()){
            List<Object> Items = Database.Execute(BarcodeListActivity.this, "select * from tblbarcodelocation where upper(barcode)='" + BarCode.toUpperCase().replace("'", "''") + "'");
            if(Items.size() > 0){

                AlertDialog.Builder altDia = new AlertDialog.Builder(BarcodeListActivity.this);
                altDia.setTitle(BarCode);
                altDia.setMessage("The scanned barcode is meant for a different location! Do you want to add the barcode anyway?");

                altDia.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                altDia.setPositiveButton("Add Barcode", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        JSONObject Item = (JSONObject) Items.get(0);
                        String PackageType = "";
                        try {
                            PackageType = Item.getString("PackageType");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ShowDetailsForBarcode(Scanned, BarCode, PackageType);

                    }
                });
                altDia.show();

                return false;
            }
        }

        // Still with validation on, a code found nowhere needs the user's confirmation before it
        // is added as "Unknown Package". With validation off it is added at once. This path
        // returns false either way.
        if(ValidateBarcodes()) {

            AlertDialog.Builder altDia = new AlertDialog.Builder(BarcodeListActivity.this);
            altDia.setTitle(BarCode);
            altDia.setMessage("The scanned barcode was not found. Do you want to add the barcode anyway?");

            altDia.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            altDia.setPositiveButton("Add Barcode", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ShowDetailsForBarcode(Scanned, BarCode, "Unknown Package");
                }
            });
            altDia.show();

        } else {
            ShowDetailsForBarcode(Scanned, BarCode, "Unknown Package");
        }

        return false;
    }

    /**
     * Only passes the values on; Message becomes the new row's subtitle.
     */
    private void ShowDetailsForBarcode(Boolean Scanned, String BarCode, String Message){
        this.AddNewBarcode(Scanned, BarCode, Message);
    }

    /**
     * New rows are always inserted at index 0 whatever Reorder says, with delivered, unknown and
     * added all "1". KEY_ADDED "1" is what lets "Remove Barcode" delete them outright in delivery
     * modes. This method always returns true.
     */
    private Boolean AddNewBarcode(Boolean Scanned, String BarCode, String SubTitle){

        HashMap<String, String> item = new HashMap<String, String>();
        item.put("KEY_TITLE", BarCode);
        item.put("KEY_SUBTITLE", SubTitle);
        item.put("KEY_ICON", Integer.toString(R.drawable.m));
        item.put("KEY_INDICATOR", "0");
        item.put(KEY_SERVICELEVEL, ServiceLevelName);
        item.put(KEY_DELIVERED, "1");
        if(Scanned == true) {
            item.put(KEY_SCANNED, "1");
        } else {
            item.put(KEY_SCANNED, "0");
        }
        item.put(KEY_FAILREASONID, "0");
        item.put(KEY_FAILREASON, "");
        item.put(KEY_ISUNKNOWN, "1");
        item.put(KEY_ADDED, "1");

        BarcodeListActivity.RowCollection.add(0, item);
        bindingData.notifyDataSetChanged();
        SoundManager.playSound(1, 1);

        Toast.makeText(getApplicationContext(), "Added Item: " + BarCode, 5).show();

        CountScannedBarcodes();
        return true;
    }

    /**
     * Only the first row whose title matches is changed, and a code with no match changes nothing.
     * KEY_DELIVERED is set to "1" as well, so the row counts as handled. It then counts as failed
     * only if FailReasonID is not 0; an id of 0 makes it count as delivered.
     */
    private void AddBarcodeFailed(String BarCode, Boolean Scanned, int FailReasonID, String FailReason){

        for (int i = 0; i < BarcodeListActivity.RowCollection.size(); i++) {
            HashMap<String, String> temp = BarcodeListActivity.RowCollection.get(i);
            if(temp.get("KEY_TITLE").equalsIgnoreCase(BarCode)){
                HashMap<String, String> item = temp;
                item.put(KEY_FAILREASONID, String.valueOf(FailReasonID));
                item.put(KEY_FAILREASON, FailReason);
                if(Scanned == true) {
                    item.put(KEY_SCANNED, "1");
                } else {
                    item.put(KEY_SCANNED, "0");
                }
                item.put(KEY_DELIVERED, "1");
                item.put("KEY_ICON", Integer.toString(R.drawable.t));
                CountScannedBarcodes();

                bindingData.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Counts rows with KEY_DELIVERED "1", failed rows included. The default label shows the total
     * too: 3 handled out of 10 rows gives "Scan Barcodes 3 of 10". It always calls
     * CountAllBarcodes, so the two labels are refreshed together.
     */
    private void CountScannedBarcodes(){
        int ScannedBarcodes = 0;
        for (int i = 0; i < BarcodeListActivity.RowCollection.size(); i++) {
            HashMap<String, String> temp = BarcodeListActivity.RowCollection.get(i);
            if(temp.get(KEY_DELIVERED).equalsIgnoreCase("1") == true){
                ScannedBarcodes = ScannedBarcodes + 1;
            }
        }
        TextView ActionTextBarLBL = (TextView) findViewById(R.id.ActionTextBarLBL);
        TextView SubTextBarLBL = (TextView) findViewById(R.id.SubTextViewLBL);

        if(Mode.equalsIgnoreCase("TRANSFERS") == true) {
            ActionTextBarLBL.setText("Transfer Barcodes " + ScannedBarcodes);
        } else if (Mode.equalsIgnoreCase("DAMAGES") == true) {
            ActionTextBarLBL.setText("Image Item Barcode");
            SubTextBarLBL.setVisibility(View.INVISIBLE);
        } else if (Mode.equalsIgnoreCase("INCOMING") == true) {
            ActionTextBarLBL.setText("New Barcodes " + ScannedBarcodes);
        } else if (Mode.equalsIgnoreCase("COLLECTIONS") == true) {
            ActionTextBarLBL.setText("Collection Barcodes " + ScannedBarcodes);
        } else if (Mode.equalsIgnoreCase("ALLOCATE") == true) {
            ActionTextBarLBL.setText("Allocated Barcodes " + ScannedBarcodes);
        } else {
            ActionTextBarLBL.setText("Scan Barcodes " + ScannedBarcodes + " of " + BarcodeListActivity.RowCollection.size());
        }
        this.CountAllBarcodes();
    }

    /**
     * Splits handled rows by fail id: "0" counts as delivered, any other value as failed. Example:
     * four good and one failed row show "4 Delivered, 1 Failed Delivery". In DAMAGES the text
     * falls to the last branch but the label is hidden.
     */
    private void CountAllBarcodes(){
        int ScannedBarcodes = 0;
        int ScannedFailed = 0;

        for (int i = 0; i < BarcodeListActivity.RowCollection.size(); i++) {
            HashMap<String, String> temp = BarcodeListActivity.RowCollection.get(i);
            if(temp.get(KEY_DELIVERED).equalsIgnoreCase("1") == true){
                if(temp.get(KEY_FAILREASONID).equalsIgnoreCase("0") == true){
                    ScannedBarcodes = ScannedBarcodes + 1;
                } else {
                    ScannedFailed = ScannedFailed + 1;
                }
            }
        }

        TextView SubTextViewLBL = (TextView) findViewById(R.id.SubTextViewLBL);
        if(Mode.equalsIgnoreCase("TRANSFERS") == true) {
            SubTextViewLBL.setText(ScannedBarcodes + " Scanned for Transfer");
        } else if(Mode.equalsIgnoreCase("INCOMING") == true) {
            SubTextViewLBL.setText(ScannedBarcodes + " New Barcode(s)");
        } else if(Mode.equalsIgnoreCase("COLLECTIONS") == true) {
            SubTextViewLBL.setText(ScannedBarcodes + " Scanned for Collection");
        } else if(Mode.equalsIgnoreCase("ALLOCATE") == true) {
            SubTextViewLBL.setText("Allocated Barcodes " + ScannedBarcodes);
        } else {
            SubTextViewLBL.setText(ScannedBarcodes + " Delivered, " + ScannedFailed + " Failed Delivery");
        }
    }

    /**
     * Wires the text box and the list. It is called once from onCreate, after the adapter is
     * bound.
     */
    private void AttachHandlers(){

        EditText txtBox = (EditText) findViewById(R.id.BarcodeText);

        txtBox.setSingleLine(true);
        txtBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });
        txtBox.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                EditText txtBox = (EditText) findViewById(R.id.BarcodeText);
                // onKey fires for key-down and key-up alike. The first event with text adds it and
                // clears the box, so the second event finds the box empty and only refocuses.
                // Returning true consumes the key, so the activity's onKeyDown, which starts a
                // hardware decode on Enter, does not also run. In DAMAGES the text is left in the
                // box.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        ||(keyCode == KeyEvent.KEYCODE_UNKNOWN)) {
                    String txt = txtBox.getText().toString();
                    if(txt.length() > 0){

                        AddBarcode(txt, false, false, true);

                        if(Mode.equalsIgnoreCase("DAMAGES") == true) {
                            txtBox.requestFocus();
                            return true;
                        }

                        txtBox.setText("");
                        txtBox.requestFocus();
                        return true;
                    } else {
                        txtBox.requestFocus();
                        return true;
                    }
                } else {
                    // Other keys return false so the box still handles normal typing.
                    txtBox.requestFocus();
                }
                return false;
            }
        });
        txtBox.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

        });

        ListView ListBox = (ListView) findViewById(R.id.BarcodeListView);
        ListBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position is captured for the chosen option below, which reads the row again by
                // that index when the option is picked.
                HashMap<String, String> SelectedRow = BarcodeListActivity.RowCollection.get(position);

                final CharSequence[] items;
                if(Mode.equalsIgnoreCase("TRANSFERS") == true) {
                    items = new CharSequence[] {"Remove Barcode", "Record Photo", "Cancel"};
                } else if(Mode.equalsIgnoreCase("INCOMING") == true) {
                    items = new CharSequence[] {"Remove Barcode", "Record Photo", "Cancel"};
                } else if(Mode.equalsIgnoreCase("COLLECTIONS") == true) {
                    items = new CharSequence[] {"Remove Barcode", "Record Photo", "Cancel"};
                } else if(Mode.equalsIgnoreCase("ALLOCATE") == true) {
                    items = new CharSequence[] {"Remove Barcode", "Record Photo", "Cancel"};
                } else if(Mode.equalsIgnoreCase("DAMAGES") == true) {
                    items = new CharSequence[] {"Remove Barcode", "Cancel"};
                } else {
                    // Both branches build the same options, so known and unknown rows get the same
                    // menu in the delivery modes.
                    if(SelectedRow.get(KEY_ISUNKNOWN).equalsIgnoreCase("0")){
                        items = new CharSequence[] {"Remove Barcode", "Deliver Item", "Deliver all Items", "Cannot Deliver Item", "Cannot Deliver all Items", "Record Photo", "Cancel"};
                    } else {
                        items = new CharSequence[] {"Remove Barcode", "Deliver Item", "Deliver all Items", "Cannot Deliver Item", "Cannot Deliver all Items", "Record Photo", "Cancel"};
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BarcodeListActivity.this);
                builder.setTitle(SelectedRow.get("KEY_TITLE")).setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();
                                // In DELIVERIES and MYDELIVERIES a row added on this screen is
                                // deleted. A preloaded row is reset to not delivered and stays
                                // listed, so the "of N" total in the header does not change. All
                                // other modes delete the row. The header is recounted in every
                                // case.
                                if (items[item] == "Remove Barcode") {
                                    HashMap<String, String> temp = BarcodeListActivity.RowCollection.get(position);
                                    if(Mode.equalsIgnoreCase("DELIVERIES") == true || Mode.equalsIgnoreCase("MYDELIVERIES") == true) {
                                        if(temp.get(KEY_ADDED).equalsIgnoreCase("1") == true) {
                                            BarcodeListActivity.RowCollection.remove(position);
                                            bindingData.notifyDataSetChanged();
                                            SoundManager.playSound(2, 1);
                                            Toast.makeText(getApplicationContext(), "Item Removed", 5).show();
                                        } else {
                                            temp.put("KEY_ICON", Integer.toString(R.drawable.off));
                                            temp.put("KEY_INDICATOR", "0");
                                            temp.put(KEY_DELIVERED, "0");
                                            temp.put(KEY_SCANNED, "0");
                                            temp.put(KEY_FAILREASONID, "");
                                            temp.put(KEY_FAILREASON, "");
                                            bindingData.notifyDataSetChanged();
                                        }
                                    } else {
                                        BarcodeListActivity.RowCollection.remove(position);
                                        bindingData.notifyDataSetChanged();
                                        SoundManager.playSound(2, 1);
                                        Toast.makeText(getApplicationContext(), "Item Removed", 5).show();
                                    }
                                    CountScannedBarcodes();
                                } else  if (items[item] == "Record Photo") {
                                    // The decoder is released while the camera app is in front;
                                    // onResume creates a new one on return. The photo is written
                                    // to a fresh file in the external storage root, named from
                                    // OpsActivity.NewFileName plus "photo.jpg". Any file already
                                    // at that name is deleted first. EXTRA_OUTPUT tells the camera
                                    // to write there, and the result comes back under request code
                                    // 8.
                                    StopScanner();
                                    BarcodeListActivity.CurrentDamagePhotoBarcode = BarcodeListActivity.RowCollection.get(position).get("KEY_TITLE");
                                    File mainDirectory = Environment.getExternalStorageDirectory();
                                    if (mainDirectory.exists() == false) {
                                        ThrowError("No External Storage was Found. You must insert a memory card before taking a photo", "Camera Storage Missing.");
                                        return;
                                    }
                                    camerafile = new File(mainDirectory, OpsActivity.NewFileName() + "photo.jpg");
                                    if (camerafile.exists() == true) {
                                        camerafile.delete();
                                    }
                                    Uri uri = Uri.fromFile(camerafile);
                                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                    cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);
                                    startActivityForResult(cameraIntent, 8);
                                } else if (items[item] == "Deliver Item") {
                                    HashMap<String, String> temp = BarcodeListActivity.RowCollection.get(position);
                                    // isContext true skips the BAG check and the repeat-scan
                                    // branch; Reorder false leaves the row in place. In COURIER
                                    // mode the row is already listed, so no service-level list
                                    // opens.
                                    AddBarcode(temp.get("KEY_TITLE"), false, true, false);
                                    bindingData.notifyDataSetChanged();
                                    Toast.makeText(getApplicationContext(), "Delivered Item: " + temp.get("KEY_TITLE"), 5).show();
                                } else if (items[item] == "Deliver all Items") {

                                    // Reorder is false, so rows stay at their indexes and the loop
                                    // visits each one once. Rows already failed get their fail
                                    // reason cleared and become delivered.
                                    for (int i = 0; i < BarcodeListActivity.RowCollection.size(); i++) {
                                        HashMap<String, String> temp = BarcodeListActivity.RowCollection.get(i);
                                        AddBarcode(temp.get("KEY_TITLE"), false, true, false);
                                    }
                                    Toast.makeText(getApplicationContext(), "Delivered " + BarcodeListActivity.RowCollection.size() + " Items", 5).show();
                                    bindingData.notifyDataSetChanged();
                                } else if (items[item] == "Cannot Deliver Item") {

                                    // Reasons come from tblFailReason. An empty table gets one
                                    // "Other" entry with id "-1". getInt on org.json turns that
                                    // string into -1, so such rows count as failed.
                                    List<Object> FailRows = Database.Execute(BarcodeListActivity.this, "select * from tblFailReason");
                                    if(FailRows.size() == 0){
                                        JSONObject FailItem = new JSONObject();
                                        try {
                                            FailItem.putOpt("failreasonid", "-1");
                                            FailItem.putOpt("failreason", "Other");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        FailRows.add(FailItem);
                                    }

                                    List<CharSequence> FailReasonsList = new ArrayList<CharSequence>();
                                    for (int i = 0; i < FailRows.size(); i++) {
                                        JSONObject FailRow = (JSONObject) FailRows.get(i);
                                        try {
                                            CharSequence FailReason = "";
                                            FailReason = FailRow.getString("failreason");
                                            FailReasonsList.add(FailReason);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    final CharSequence[] FailReasons = FailReasonsList.toArray(new CharSequence[FailReasonsList.size()]);

                                    AlertDialog.Builder altDia = new AlertDialog.Builder(BarcodeListActivity.this);
                                    altDia.setTitle("Select reason for failed delivery").setItems(FailReasons, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The id is found by matching the chosen text against
                                            // the rows case-insensitively. When two reasons share
                                            // a text, the first one's id is used; with no match
                                            // the id stays 0.
                                            String SelectedFailedReason = FailReasons[which].toString();
                                            int FailedReasonID = 0;
                                            for(int i = 0; i < FailRows.size(); i++){
                                                JSONObject FailRow = (JSONObject) FailRows.get(i);
                                                try {
                                                    String Reason = FailRow.get("failreason").toString();
                                                    if(Reason.equalsIgnoreCase(SelectedFailedReason)){
                                                        FailedReasonID = FailRow.getInt("failreasonid");
                                                        break;
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            HashMap<String, String> temp = BarcodeListActivity.RowCollection.get(position);
                                            AddBarcodeFailed(temp.get("KEY_TITLE"), false, FailedReasonID, SelectedFailedReason);
                                            Toast.makeText(getApplicationContext(), "Failed Delivered: " + SelectedFailedReason + ", " + temp.get("KEY_TITLE"), 5).show();
                                        }
                                    });
                                    altDia.show();

                                } else if (items[item] == "Cannot Deliver all Items") {

                                    // Same reason lookup as "Cannot Deliver Item", including the
                                    // "Other" fallback.
                                    List<Object> FailRows = Database.Execute(BarcodeListActivity.this, "select * from tblFailReason");
                                    if(FailRows.size() == 0){
                                        JSONObject FailItem = new JSONObject();
                                        try {
                                            FailItem.putOpt("failreasonid", "-1");
                                            FailItem.putOpt("failreason", "Other");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        FailRows.add(FailItem);
                                    }

                                    List<CharSequence> FailReasonsList = new ArrayList<CharSequence>();
                                    for (int i = 0; i < FailRows.size(); i++) {
                                        JSONObject FailRow = (JSONObject) FailRows.get(i);
                                        try {
                                            CharSequence FailReason = "";
                                            FailReason = FailRow.getString("failreason");
                                            FailReasonsList.add(FailReason);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    final CharSequence[] FailReasons = FailReasonsList.toArray(new CharSequence[FailReasonsList.size()]);

                                    AlertDialog.Builder altDia = new AlertDialog.Builder(BarcodeListActivity.this);
                                    altDia.setTitle("Select reason for failed delivery").setItems(FailReasons, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            String SelectedFailedReason = FailReasons[which].toString();
                                            int FailedReasonID = 0;
                                            for(int i = 0; i < FailRows.size(); i++){
                                                JSONObject FailRow = (JSONObject) FailRows.get(i);
                                                try {
                                                    String Reason = FailRow.get("failreason").toString();
                                                    if(Reason.equalsIgnoreCase(SelectedFailedReason)){
                                                        FailedReasonID =  FailRow.getInt("failreasonid");
                                                        break;
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // Each row is failed through its title.
                                            // AddBarcodeFailed changes only the first row with a
                                            // matching title, so a duplicated title marks the same
                                            // row twice and leaves the later copy alone.
                                            for (int i = 0; i < BarcodeListActivity.RowCollection.size(); i++) {
                                                HashMap<String, String> temp = BarcodeListActivity.RowCollection.get(i);
                                                AddBarcodeFailed(temp.get("KEY_TITLE"), false, FailedReasonID, SelectedFailedReason);
                                            }

                                            Toast.makeText(getApplicationContext(), "Failed Deliveries " + BarcodeListActivity.RowCollection.size() + " Items, " + SelectedFailedReason, 5).show();
                                        }
                                    });
                                    altDia.show();

                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the options menu shows no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed and does nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Presses are ignored until ScanReady turns true. doDecode starts a hardware decode whose
     * result arrives in ScanResultHandler. RemoteException is handled here; other exceptions reach
     * the caller's catch in onKeyDown.
     */
    private void DoScan() throws Exception {

        if (ScanReady == false)
            return;


        try {
            mDecodeManager.doDecode(SCANTIMEOUT);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread through the Handler given to DecodeManager in onResume.
     */
    private Handler ScanResultHandler = new Handler() {
        @Override
        public void handleMessage(Message aMsg) {
            // 4096: decoder finished with a result
            if (aMsg.what == 4096) {
                DecodeResult decodeResult = (DecodeResult) aMsg.obj;
                try {
                    // The decode is cancelled before the code is processed, so a held trigger does
                    // not keep decoding while the row is updated.
                    mDecodeManager.cancelDecode();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                String Barcode = decodeResult.barcodeData;
                EditText txtBox = (EditText) findViewById(R.id.BarcodeText);

                // Hardware reads pass Scanned true; this is the only caller that does, so only
                // these rows get KEY_SCANNED "1".
                AddBarcode(Barcode, true, false, true);

                if(Mode.equalsIgnoreCase("DAMAGES") == false) {
                    txtBox.setText("");
                }

            }
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
        // StopScanner sets the field to null in onPause, so a new decoder is built on each resume.
        if (mDecodeManager == null)
            mDecodeManager = new DecodeManager(this, ScanResultHandler);
        // Scans are blocked for 1000 ms after resume. Sound setup runs inside the same delayed
        // task, so the sounds are loaded by the time the first scan is accepted.
        ScanReady = false;
        mHandler.postDelayed(new Runnable() {
            public void run() {

                ScanReady = true;
                SoundManager.getInstance();
                SoundManager.initSounds(BarcodeListActivity.this.getBaseContext());
                SoundManager.loadSounds();
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the decoder whenever the screen leaves the foreground, including when the
        // camera app opens.
        StopScanner();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_UNKNOWN:
                // hardware scan trigger keys
                if (event.getScanCode() == SCANKEY || event.getScanCode() == 87 || event.getScanCode() == 88) {
                    try {
                        if (mbKeyDown) {
                            DoScan();
                            mbKeyDown = false;
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            // Hardware Back is swallowed, so the screen can only be left through the Go Back and
            // Finish buttons.
            case KeyEvent.KEYCODE_BACK:
                return true;
            // Enter reaches here only when the text box does not consume it, and then starts a
            // decode like the trigger does.
            case KeyEvent.KEYCODE_ENTER:
                try {
                    if (mbKeyDown) {
                        DoScan();
                        mbKeyDown = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_UNKNOWN:
                // Scan code 82 is checked on release only. Releasing re-arms mbKeyDown and cancels
                // the decode, so a decode lasts while the trigger is held or until SCANTIMEOUT.
                if (event.getScanCode() == SCANKEY
                        || event.getScanCode() == 82 || event.getScanCode() == 87 || event.getScanCode() == 88) {
                    try {
                        //stop scan
                        mbKeyDown = true;
                        cancelScan();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_ENTER:
                try {
                    //stop scan
                    mbKeyDown = true;
                    cancelScan();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }

    }

    /**
     * Only shows a dialog with a single OK button; nothing is thrown. The dialog does not block,
     * so callers return on their own after calling it.
     */
    public void ThrowError (String Message, String Title){

        AlertDialog.Builder altDia = new AlertDialog.Builder(BarcodeListActivity.this);
        altDia.setTitle(Title);
        altDia.setMessage(Message);
        altDia.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        altDia.show();

        return;
    }

    private void cancelScan() throws Exception
    {
        // Unlike StopScanner, this keeps the decoder for the next press and does not check for
        // null.
        mDecodeManager.cancelDecode();
    }

    private void StopScanner(){
        // After the first call the field is null, so calling this again from onPause, EndScanning
        // or Record Photo does nothing.
        if(mDecodeManager != null){
            try {
                mDecodeManager.cancelDecode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                mDecodeManager.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mDecodeManager = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request 99 is the COURIER service-level list. On cancel the stored arguments are dropped
        // and the code is never added. Otherwise the chosen name is read from SelectFromList's
        // static field and step 2 is replayed.
        if(requestCode == 99) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }

            ServiceLevelName = SelectFromList.SelectedItemName;
            this.AddBarcodeStep2(_BarcodeTx, _Scanned, _isContext, _Reorder);
            return;
        } else if(requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }

            // The camera-scan result is shown in the box, added, and the box is cleared whatever
            // AddBarcode returns.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            String Barcode = scanResult.getContents();

            EditText txtBox = (EditText) findViewById(R.id.BarcodeText);
            txtBox.setText(Barcode);
            Boolean ValidBarcode = this.AddBarcode(Barcode, false, false, true);
            if(ValidBarcode == false){

                txtBox.setText("");
                return;
            }
            txtBox.setText("");

        } else if(requestCode == 111){
            // barcode scanner activity
            if (resultCode == RESULT_CANCELED) {
                return;
            } else if (resultCode == RESULT_OK) {
                // Request 111 reads the code from BarcodeScanner's static LastBarcode; null or
                // empty is ignored.
                if (BarcodeScanner.LastBarcode == null) return;
                if (BarcodeScanner.LastBarcode.length() == 0) return;

                EditText txtBox = (EditText) findViewById(R.id.BarcodeText);
                txtBox.setText(BarcodeScanner.LastBarcode);
                Boolean ValidBarcode = this.AddBarcode(BarcodeScanner.LastBarcode, false, false, true);
                if(ValidBarcode == false){

                    txtBox.setText("");
                    return;
                }
                txtBox.setText("");
            }
        } else {
            if (resultCode == RESULT_CANCELED) {
                return;
            } else if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {

                if (requestCode == 8) {
                    //DAMAGES PHOTO
                    if (camerafile.exists() == false) {
                        ThrowError("The camera could not create the photo.", "Camera");
                        return;
                    }
                    File targetFile = new File(BarcodeListActivity.this.getFilesDir(), camerafile.getName());
                    try {
                        OpsActivity.copyDirectoryOneLocationToAnotherLocation(camerafile, targetFile);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        ThrowError("Error: " + e1.getMessage(), "Camera");
                        return;
                    }
                    if (camerafile.exists() == true) camerafile.delete();

                    // decodeFile gives an immutable bitmap, and Canvas needs a mutable one, so it
                    // is copied as ARGB_8888 before drawing.
                    Bitmap bitmap = BitmapFactory.decodeFile(targetFile.toString());
                    //now add the watermark;
                    // Convert Bitmap to Mutable Bitmap.
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                    Canvas cs = new Canvas(bitmap);
                    Calendar cal = Calendar.getInstance();
                    // Calendar.MONTH counts from 0, hence the + 1. A photo taken at 14:05 in March
                    // is stamped with month 3 and time 14:05.
                    String DateStamp = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", cal.get(Calendar.MINUTE));

                    Paint paint = new Paint();
                    paint.setColor(Color.GRAY);
                    paint.setStrokeWidth(48);
                    paint.setTextSize(48);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                    // The 50 added to the width leaves a 50-pixel margin on the right, and the
                    // baseline sits 50 pixels above the bottom. On a 3000-pixel-wide photo with
                    // text 400 pixels wide, x = 3000 - 450 = 2550.
                    float txtWidth = paint.measureText(DateStamp) + 50;

                    cs.drawText(DateStamp, cs.getWidth() - txtWidth, cs.getHeight() - 50, paint);

                    try {
                        // The stamped image overwrites the private copy as JPEG at quality 80. An
                        // IOException here is only logged, and the XML is still written.
                        FileOutputStream out = new FileOutputStream(targetFile);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        }
                        finally{
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    String DamageXML = "";
                    DamageXML = DamageXML + "<?xml version='1.0'?>\r\n";
                    DamageXML = DamageXML + "<Damages xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>\r\n";
                    DamageXML = DamageXML + "<Items>\r\n";
                    DamageXML = DamageXML + "<DamagePhoto>\r\n";
                    // The barcode is HTML-escaped so characters such as & or < keep the XML well
                    // formed. ImagesPath holds only the file name; getName still works after the
                    // external file was deleted because it reads only the stored path.
                    DamageXML = DamageXML + "<Barcode>" + TextUtils.htmlEncode(CurrentDamagePhotoBarcode) + "</Barcode>\r\n";
                    DamageXML = DamageXML + "<ImagesPath>\r\n";
                    DamageXML = DamageXML + " <anyType xsi:type='xsd:string'>" + camerafile.getName() + "</anyType>\r\n";
                    DamageXML = DamageXML + "</ImagesPath>\r\n";
                    DamageXML = DamageXML + "</DamagePhoto>\r\n";
                    DamageXML = DamageXML + "</Items>\r\n";
                    DamageXML = DamageXML + "</Damages>";

                    // The XML goes to a new file whose name comes from a second NewFileName call
                    // and ends in "Damages.xml".
                    OpsActivity.writeToFile(DamageXML, OpsActivity.NewFileName() + "Damages.xml");
                }
            }
        }
    }

}
