/*
 * Lets the user browse a tree of locations from the local database, search them by typed,
 * camera-scanned or hardware-scanned text, and return the chosen location's ID and name to the
 * caller as an activity result. DrawListItems builds a SQL query from Mode, the relevant-only flag
 * and either a parent ID or the search box. It stores the rows in Objs and binds them to the list,
 * and item clicks and scan results read back from Objs by position. ParentIDs records the browse
 * path so Back can climb one level at a time. The hardware decoder is created in onResume, armed a
 * second later, and released in onPause.
 */
package com.sellevex.omnipost;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.honeywell.decodemanager.DecodeManager;
import com.honeywell.decodemanager.barcode.DecodeResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationBrowserActivity extends ActionBarActivity {

    /**
     * Gates the search that the search box's key listener runs; the scan handler turns it off only
     * while it fills the box itself.
     */
    Boolean AllowSearch = true;
    /**
     * Set from the MODE extra in onCreate. TRANSFERS, ALLOCATE and MYDELIVERIES each have their
     * own queries and subtitles, DELIVERIES only shows the tool bar, and any other value uses the
     * default tree queries.
     */
    String Mode = "DEFAULT";
    /**
     * Parent IDs of browse (non-search) draws, with the current level last; "" stands for the top
     * level. GoBack pops it and closes the activity once it is empty.
     */
    ArrayList<String> ParentIDs = new ArrayList<String>();
    /**
     * When true, the default mode lists only locations with packages (PackageCount > 0) and
     * refuses to open child levels; the Relevant button sets it and the All button clears it.
     */
    Boolean EnableRelevant = false;

    /**
     * Static, so these outlive the activity instance and are visible to other classes; onCreate
     * resets only LastLocationID. Item clicks and single-match scans update them.
     */
    public static String LastLocationID = "";
    public static String LastLocationName = "";
    /**
     * A type prefix plus the location ID, e.g. type "L" with ID "12" gives "LOC12".
     */
    public static String LastLocationBarcode = "";

    ////////////////////// SCAN PORTION //////////////////////////

    private final int SCANTIMEOUT = 5000;
    /**
     * Created lazily in onResume and released and nulled by StopScanner on pause, so it is null
     * between onPause and the next onResume.
     */
    private DecodeManager mDecodeManager = null;
    /**
     * True when no scan key is held. Key-down repeats are ignored until key-up sets it back, so a
     * held trigger starts only one decode per press.
     */
    private boolean mbKeyDown = true;
    private Handler mHandler = new Handler();
    /**
     * False for the first second after each onResume; DoScan does nothing until it turns true.
     */
    private boolean ScanReady = false;
    /**
     * Receives decoder results on the UI thread; only messages whose what is 4096 are acted on,
     * and their obj is taken as a DecodeResult.
     */
    private Handler ScanResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 4096) {
                DecodeResult decodeResult = (DecodeResult) msg.obj;
                try {
                    // The decoder is stopped before the result is used, so it does not keep
                    // reading while the list is redrawn or the activity finishes.
                    mDecodeManager.cancelDecode();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                String ret = decodeResult.barcodeData;

                final EditText SearchText = (EditText) findViewById(R.id.SearchLocationText);
                // AllowSearch is off only while the box is filled and the cursor moved to the end;
                // the search is then run explicitly.
                AllowSearch = false;
                SearchText.setText(ret);
                SearchText.setSelection(ret.length(),ret.length());
                AllowSearch = true;
                // A search draw; in search mode the ID argument is not pushed onto ParentIDs.
                DrawListItems(LastLocationID,true);

                // Exactly one match returns that location's ID and name to the caller at once;
                // with zero or several matches the list stays open for the user to pick.
                if (Objs.size()==1)
                {
                    Bundle conData = new Bundle();
                    JSONObject json_data = (JSONObject) Objs.get(0);
                    try {
                        String NewLocationID = json_data.getString("LocationID");
                        // LastLocationID briefly holds the parent and is then replaced by the
                        // selected ID a few lines down.
                        LastLocationID = json_data.getString("ParentID");
                        LastLocationName = json_data.getString("LocationName");

                        LastLocationID = NewLocationID;
                        conData.putString("LocationID", NewLocationID);
                        conData.putString("LocationName", json_data.getString("LocationName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent();
                    intent.putExtras(conData);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

                // The beep plays for every accepted result, whether or not it closed the activity.
                SoundManager.playSound(1, 1);

            }
        }
    };

    /**
     * Hardware scan code that, together with 87 and 88, starts a decode in onKeyDown and cancels
     * it in onKeyUp.
     */
    private final int SCANKEY = 148;
    private final int ID_SCANSETTING = 18;
    private final int ID_CLEAR_SCREEN = 19;
    long mScanAccount = 0;



    //////////////// END SCAN PORTION ////////////////////////////


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the ZXing camera-scan request is handled; any other request code does nothing.
        switch(requestCode) {
            case IntentIntegrator.REQUEST_CODE:
                // RESULT_CANCELED means the camera scan was abandoned, so nothing is searched.
                if (resultCode != RESULT_CANCELED) {
                    // The scanned text goes into the box and is searched. Unlike hardware scans, a
                    // single match is not returned automatically, so the user still picks from the
                    // list.
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                    String contents = scanResult.getContents();
                    final EditText SearchText = (EditText) findViewById(R.id.SearchLocationText);
                    SearchText.setText(contents);
                    DrawListItems(LastLocationID,true);
                }
                break;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LastLocationID = "";

        // The caller must supply extras with a MODE string, since length() is called on it; an
        // empty string falls back to DEFAULT.
        Mode = getIntent().getExtras().getString("MODE");
        if (Mode.length()==0)
        {
            Mode = "DEFAULT";
        }

        setContentView(R.layout.activity_location_browser);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The camera scan button shows only when the AllowBarcodeImager preference is on, which
        // defaults to off.
        Boolean AllowBarcodeImager = sharedPref.getBoolean("AllowBarcodeImager",false);

        Button scannerButton = (Button) findViewById(R.id.SearchLocationSCAN);
        if (!AllowBarcodeImager)
        {
            scannerButton.setVisibility(View.GONE);
        }
        else
        {
            scannerButton.setVisibility(View.VISIBLE);
        }

        scannerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                IntentIntegrator scanIntegrator = new IntentIntegrator(LocationBrowserActivity.this);
                scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                scanIntegrator.setOrientationLocked(false);
                scanIntegrator.setPrompt("Scan Barcode");
                scanIntegrator.setCameraId(0);  // Use a specific camera of the device
                scanIntegrator.initiateScan();
            }
        });

        final EditText SearchText = (EditText) findViewById(R.id.SearchLocationText);
        // Enter, or a key reported as KEYCODE_UNKNOWN, searches the box's text.
        SearchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // KEYCODE_UNKNOWN is handled like Enter.
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                    String Search = SearchText.getText().toString();
                    // Strips CR and LF that a scanner or Enter may have left in the text, e.g.
                    // "LOC12\n" becomes "LOC12".
                    Search = Search.replaceAll("\\r|\\n", "");

                    if (Search.length()>0)
                    {
                        SearchText.setText(Search);
                        // Selecting all makes the next typed or scanned entry replace the old term
                        // instead of appending to it.
                        SearchText.selectAll();
                        if (AllowSearch) { DrawListItems(LastLocationID,true); }
                        return true;
                    }
                    // An empty box still searches (like '%%' matches every non-null name) but
                    // returns false, so the key is not consumed.
                    if (AllowSearch) { DrawListItems(LastLocationID,true); }
                    return false;
                }


                return false;
            }
        });

        // Focus starts in the box so keyboard and scanner text land there.
        SearchText.requestFocus();


        // The tool bar with the All and Relevant buttons appears only in DELIVERIES mode.
        if (!Mode.equalsIgnoreCase("DELIVERIES"))
        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.LocationTools);
            layout.setVisibility(View.GONE);
        }

        Button AllBtn = (Button) findViewById(R.id.AllLocationsButton);
        Button RelBtn = (Button) findViewById(R.id.RelevantLocationsButton);

        // The null checks let a layout leave out either button.
        if (AllBtn!=null)
        {
            AllBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EnableRelevant = false;
                    // Clearing the path before drawing "" restarts at the top level, so Back from
                    // here closes the activity.
                    ParentIDs.clear();
                    DrawListItems("",false);
                }
            });
        }

        if (RelBtn!=null)
        {
            RelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EnableRelevant = true;
                    ParentIDs.clear();
                    DrawListItems("",false);
                }
            });
        }

        listView = (ListView) findViewById(R.id.LocationList);
        // The first draw at the top level pushes "" as the bottom entry of ParentIDs.
        DrawListItems("",false);
        // Stores where the finger touched, so the click handler can tell a tap at the row's right
        // edge from one elsewhere.
        listView.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                touchPositionX = (int) event.getX();
                return false; // allow other event listeners to handle the event
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final EditText SearchText = (EditText) findViewById(R.id.SearchLocationText);
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(SearchText.getWindowToken() ,0);
                // Position indexes Objs directly; this matches because the adapter is built from
                // Objs in the same order.
                JSONObject json_data = (JSONObject) Objs.get(position);

                // A missing or non-numeric Children value leaves the count at 0, so the row is
                // selected rather than opened.
                int ChildrenCount = 0;
                try {
                    ChildrenCount = json_data.getInt("Children");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A tap within 80 pixels of the right edge of a row with children opens that
                // level; any other tap selects the row. On a 480-pixel-wide row, for example, x ≥
                // 400 opens it.
                if ((touchPositionX >= view.getWidth() - 80) && (ChildrenCount>0)) {
                    try {
                        String NewLocationID = json_data.getString("LocationID");
                        LastLocationID = json_data.getString("ParentID");
                        LastLocationName = json_data.getString("LocationName");
                        String LocationType = json_data.getString("LocationType");

                        // One-letter types map to three-letter barcode prefixes; any other type is
                        // used as it is.
                        if (LocationType.equalsIgnoreCase("L")) { LocationType = "LOC"; }
                        if (LocationType.equalsIgnoreCase("M")) { LocationType = "MRP"; }
                        if (LocationType.equalsIgnoreCase("T")) { LocationType = "TEN"; }
                        if (LocationType.equalsIgnoreCase("U")) { LocationType = "USR"; }

                        LastLocationBarcode = LocationType + NewLocationID;
                        // Opens the child level, pushing its ID onto ParentIDs.
                        DrawListItems(NewLocationID,false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else
                {

                    // Returns the chosen row as RESULT_OK extras. If a JSON field is missing the
                    // bundle may be only partly filled, but the activity still finishes.
                    Bundle conData = new Bundle();
                    try {
                        String NewLocationID = json_data.getString("LocationID");
                        LastLocationID = json_data.getString("ParentID");
                        LastLocationName = json_data.getString("LocationName");
                        String LocationType = json_data.getString("LocationType");


                        if (LocationType.equalsIgnoreCase("L")) { LocationType = "LOC"; }
                        if (LocationType.equalsIgnoreCase("M")) { LocationType = "MRP"; }
                        if (LocationType.equalsIgnoreCase("T")) { LocationType = "TEN"; }
                        if (LocationType.equalsIgnoreCase("U")) { LocationType = "USR"; }

                        LastLocationBarcode = LocationType + NewLocationID;

                        LastLocationID = NewLocationID;
                        conData.putString("LocationID", NewLocationID);
                        conData.putString("LocationName", json_data.getString("LocationName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent();
                    intent.putExtras(conData);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Pops the current level and closes the activity if nothing is left. Otherwise it redraws the
     * new top. DrawListItems pushes that ID again, so the second remove drops the duplicate: ["",
     * "5", "9"] → ["", "5"] → draw "5" → ["", "5", "5"] → ["", "5"].
     */
    void GoBack()
    {
        if (ParentIDs.size()==0)
        {
            finish();
            return;
        }

        ParentIDs.remove(ParentIDs.size()-1);
        if (ParentIDs.size()==0)
        {
            finish();
            return;
        }

        DrawListItems( ParentIDs.get(ParentIDs.size()-1),false);
        ParentIDs.remove(ParentIDs.size()-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.location_browser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * X of the latest touch on the list, in the list's view coordinates, recorded before the click
     * handler runs.
     */
    private int touchPositionX;
    /**
     * Returns a location as RESULT_OK extras with the same keys as a list selection; LocationType
     * is not put in the bundle.
     */
    private void FinishWithLocationID(String NewLocationID, String LocationName,String LocationType)
    {
        Bundle conData = new Bundle();
        conData.putString("LocationID", NewLocationID);
        conData.putString("LocationName", LocationName);
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Rows of the latest query as JSONObjects, in list order.
     */
    List<Object> Objs;
    ListView listView;

    /**
     * Runs the query and rebuilds the adapter. With Search false, ParentID picks the level and is
     * pushed first; with Search true, the box text is matched instead. Returns false with the list
     * unchanged when a mode has no child level, false with the list cleared when nothing matches,
     * and true when rows are drawn.
     */
    private Boolean DrawListItems(String ParentID,boolean Search)
    {
        if (!Search) { ParentIDs.add(ParentID); }
        EditText edittext_name = (EditText) findViewById(R.id.SearchLocationText);
        // Relevant-only prefix, kept only when EnableRelevant is on.
        String Where = " (PackageCount > 0) AND ";
        if (!EnableRelevant) { Where = ""; }
        if (Search)
        {
            // Double single quotes so typed text can't break out of the SQL literals
            String SearchText = edittext_name.getText().toString().replace("'", "''");
            // Number used for ID and badge matches, with barcode prefixes removed, e.g. "LOC12" →
            // "12"; other text passes through unchanged.
            String SeachNumber = SearchText.replace("LOC","").replace("MRP","");

            // Every query is limited to offices the logged-in user can access through
            // tblPDAUserAccess. This mode searches only M and U type locations, by name fragment
            // or exact ID.
            if (Mode.equalsIgnoreCase("TRANSFERS")) {
                Objs = Database.Execute(this, "select (0) as PackageCount,(0) as Children,* from tbllocation as locationTable" +
                        " where (" + Where + " (LocationType='M' or LocationType='U') and (LocationName like '%" + SearchText + "%' or LocationID='" + SeachNumber + "')) " +
                        " and OfficeID IN (Select OfficeID FROM tblPDAUserAccess WHERE UserID = " + LoginActivity.UserID + ")");
            }
            else if (Mode.equalsIgnoreCase("ALLOCATE")) {
                // Only locations with a non-empty userid are searched.
                Objs = Database.Execute(this, "select (0) as PackageCount,(0) as Children,* from tbllocation " +
                        " where (userid<>'' " +
                        " and ((LocationName like '%" + SearchText + "%') or (LocationID='" + SeachNumber + "'))) " +
                        " and OfficeID IN (Select OfficeID FROM tblPDAUserAccess WHERE UserID = " + LoginActivity.UserID + ") ");
            }
            else if (Mode.equalsIgnoreCase("MYDELIVERIES")) {
                // PackageCount counts only this user's barcodes at each location, and only
                // locations with at least one are kept; matching is by name only.
                Objs = Database.Execute(this, "select (SELECT COUNT(*) FROM tblBarcodeLocation WHERE tblBarcodeLocation.userID=" + LoginActivity.UserID + " and tblBarcodeLocation.locationID=tblLocation.locationID) as PackageCount,(0) as Children, * from tbllocation where PackageCount>0 " +
                        " and (tblLocation.LocationName like '%" + SearchText + "%') " +
                        " and OfficeID IN (Select OfficeID FROM tblPDAUserAccess WHERE UserID = " + LoginActivity.UserID + ") order by tblLocation.locationName");
            }
            else
            {
                // Also matches locations holding a package whose recipient badge number equals the
                // search number, and computes package and child counts for each row.
                Objs = Database.Execute(this, "select   " +
                        " (select count(*) from tblBarcodeLocation where tblBarcodeLocation.LocationID=locationTable.LocationID) as PackageCount," +
                        "(select COUNT(*) from tblLocation where tblLocation.ParentID=locationTable.LocationID) as Children,* from tbllocation as locationTable" +
                        " where (" + Where + " (LocationName like '%" + SearchText + "%') or (LocationID='" + SeachNumber + "')" +
                        " OR (LocationID in (SELECT tblBarcodeLocation.LocationID FROM tblBarcodeLocation LEFT JOIN tblRecipient ON tblRecipient.RecipientID = tblBarcodeLocation.RecipientID WHERE tblRecipient.BadgeNo = '" + SeachNumber + "')))" +
                        " and OfficeID IN (Select OfficeID FROM tblPDAUserAccess WHERE UserID = " + LoginActivity.UserID + ")");
            }
        }
        else
        {
            if (Mode.equalsIgnoreCase("TRANSFERS")) {
                // These three modes are flat lists: only the top level ("") is drawn, and any
                // other parent returns false with the list unchanged.
                if (ParentID.equalsIgnoreCase("")) {

                    Objs = Database.Execute(this, "select  (0) as PackageCount,(0) as Children,* from tbllocation as locationTable where " + Where +
                            " (LocationType='M' or LocationType='U') and OfficeID IN (Select OfficeID FROM tblPDAUserAccess WHERE UserID = " + LoginActivity.UserID + ") order by LocationName  ");
                }
                else
                {
                    return false;
                }
            }
            else
                if (Mode.equalsIgnoreCase("ALLOCATE")) {
                    if (ParentID.equalsIgnoreCase("")) {
                        Objs = Database.Execute(this, "SELECT (0) as PackageCount,(0) as Children, * FROM  TBLLocation WHERE USERID <>'' and officeid" +
                                "  IN (Select OfficeID FROM tblPDAUserAccess WHERE UserID = " + LoginActivity.UserID + ") order by tblLocation.locationName");
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                    if (Mode.equalsIgnoreCase("MYDELIVERIES")) {
                    if (ParentID.equalsIgnoreCase("")) {
                        Objs = Database.Execute(this, "select (SELECT COUNT(*) FROM tblBarcodeLocation WHERE tblBarcodeLocation.userID=" + LoginActivity.UserID + " and tblBarcodeLocation.locationID=tblLocation.locationID) as PackageCount,(0) as Children, * from tbllocation where PackageCount>0" +
                                " and OfficeID IN (Select OfficeID FROM tblPDAUserAccess WHERE UserID = " + LoginActivity.UserID + ") order by tblLocation.locationName");
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    // Relevant mode is flat as well.
                    if (EnableRelevant) {
                        if (!ParentID.equalsIgnoreCase("")) {
                            return false;
                        }
                    }

                    // Relevant at the top gives "( (PackageCount > 0) AND ( ParentID =ParentID OR
                    // ParentID IS NULL OR ParentID=0))", meaning every location with packages
                    // whatever its parent. Otherwise "" gives "(( ParentID IS NULL OR
                    // ParentID=0))" (root rows), and "42" gives "(( ParentID =42))".
                    String Select = "(" + Where + "( ParentID " + ((Where.length() > 0 ? ParentID.equalsIgnoreCase("") ? "=ParentID OR ParentID IS NULL OR ParentID=0" :
                            "=ParentID" : ParentID.equalsIgnoreCase("") ? "IS NULL OR ParentID=0" :
                            "=" + ParentID)) + "))";
                    Objs = Database.Execute(this, "select " +
                            " (select count(*) from tblbarcodelocation where tblbarcodelocation.LocationID=locationTable.LocationID) as PackageCount," +
                            "(select COUNT(*) from tblLocation where tblLocation.ParentID=locationTable.LocationID) as Children,* from tbllocation as locationTable where " + Select +
                            " and OfficeID IN (Select OfficeID FROM tblPDAUserAccess WHERE UserID = " + LoginActivity.UserID + ")");
                }
            }

            // Browse and search draws both end here.
            final int count = Objs.size();
            if (count==0)
            {
                listView.setAdapter(null);
                return false;
            }

            List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
            for (int i=0;i < count;i++)
            {
                HashMap<String, String> hm = new HashMap<String, String>();
                JSONObject json_data = (JSONObject) Objs.get(i);
                try {

                    // Values are cast to String, and counts are parsed with Integer.parseInt, so
                    // the rows must hold them as text.
                    hm.put("KEY_TITLE",(String) json_data.get("LocationName"));
                    if (Mode.equalsIgnoreCase("TRANSFERS")) {
                        hm.put("KEY_SUBTITLE", (String) json_data.get("FullPath"));
                    }
                    else
                        if (Mode.equalsIgnoreCase("ALLOCATE")) {
                        hm.put("KEY_SUBTITLE",(String) json_data.get("FullPath"));
                    }
                        else
                        if (Mode.equalsIgnoreCase("MYDELIVERIES")) {
                            // MYDELIVERIES shows only this user's package count; TRANSFERS and
                            // ALLOCATE show the full path.
                            int counter = Integer.parseInt((String) json_data.get("PackageCount"));
                            hm.put("KEY_SUBTITLE",counter + " Package(s)");
                        }
                        else
                    {
                        int counter = Integer.parseInt((String)json_data.get("PackageCount"));
                        String FullPath = (String)json_data.get("FullPath");
                        if (EnableRelevant) {
                            // Default-mode rows put the full path first, then the package count
                            // when relevant or the child count otherwise, on a second line.
                            hm.put("KEY_SUBTITLE", FullPath + "\r\n" + counter + " Package(s)");
                        }
                        else
                        {
                            hm.put("KEY_SUBTITLE", FullPath + "\r\n" + (String)json_data.get("Children") + " Sub Location(s)");
                        }
                    }


                    // KEY_ICON holds a drawable resource ID as text for the four known types; any
                    // other type gets no icon key.
                    if (json_data.get("LocationType").toString().equalsIgnoreCase("L"))
                    {
                        hm.put("KEY_ICON",Integer.toString(R.drawable.l));
                    }

                    if (json_data.get("LocationType").toString().equalsIgnoreCase("U"))
                    {
                        hm.put("KEY_ICON",Integer.toString(R.drawable.user));
                    }

                    if (json_data.get("LocationType").toString().equalsIgnoreCase("T"))
                    {
                        hm.put("KEY_ICON",Integer.toString(R.drawable.t));
                    }

                    if (json_data.get("LocationType").toString().equalsIgnoreCase("M"))
                    {
                        hm.put("KEY_ICON",Integer.toString(R.drawable.m));
                    }

                    // KEY_INDICATOR "0" is set only for rows without children; rows that can be
                    // opened leave it absent.
                    if (json_data.get("Children").toString().equalsIgnoreCase("0"))
                    {
                        hm.put("KEY_INDICATOR","0");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A JSON error stops filling this row, but the partial map is still added, keeping
                // positions aligned with Objs.
                aList.add(hm);
            }

            BinderData adapter = new BinderData(LocationBrowserActivity.this, aList);
            listView.setAdapter(adapter);
            return true;
        }


    //////////////// SCANNING CODE //////////////

    private void DoScan() throws Exception {
        // Trigger presses in the first second after resume are ignored.
        if (!ScanReady) {
            return;
        }
        try {
            // The result arrives later through ScanResultHandler, not from this call.
            mDecodeManager.doDecode(SCANTIMEOUT);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // StopScanner nulls the manager on pause, so each resume creates a new one bound to
        // ScanResultHandler.
        if (mDecodeManager == null) {
            mDecodeManager = new DecodeManager(this, ScanResultHandler);
        }
        ScanReady = false;
        // ScanReady is reset first, so an early trigger is ignored. After 1000 ms the scanner is
        // marked ready and the sound manager is set up.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScanReady = true;
                SoundManager.getInstance();
                SoundManager.initSounds(getBaseContext());
                SoundManager.loadSounds();
            }
        }, 1000);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The decoder is released whenever the activity leaves the foreground.
        StopScanner();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back cancels any scan and goes up one level instead of closing.
            case KeyEvent.KEYCODE_BACK: {
                // cancelScan throws when no manager exists, and this catch absorbs it, so Back
                // still works after StopScanner.
                try {
                    cancelScan();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GoBack();
                return true;

            }
            // Enter and the three scan codes start a decode on the first key-down only; mbKeyDown
            // stays false until key-up, so auto-repeat does not restart it.
            case KeyEvent.KEYCODE_ENTER: {
                try {
                    if (mbKeyDown) {
                        DoScan();
                        mbKeyDown = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            case KeyEvent.KEYCODE_UNKNOWN: {
                if (event.getScanCode() == SCANKEY || event.getScanCode() == 87 || event.getScanCode() == 88) {
                    try {
                        if (mbKeyDown) {
                            DoScan();
                            mbKeyDown = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;

                } else {
                    // Every other KEYCODE_UNKNOWN key is consumed.
                    return true;
                }
            }
            default: {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed on key-up too, since key-down already handled it.
            case KeyEvent.KEYCODE_BACK: {
                return true;

            }
            case KeyEvent.KEYCODE_ENTER: {
                try {
                    // Releasing the trigger re-arms it for the next press and stops any decode
                    // still running.
                    mbKeyDown = true;
                    cancelScan();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            case KeyEvent.KEYCODE_UNKNOWN: {
                if (event.getScanCode() == SCANKEY || event.getScanCode() == 87 || event.getScanCode() == 88) {
                    try {
                        mbKeyDown = true;
                        cancelScan();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;

                } else {
                    return true;
                }
            }
            default: {
                return super.onKeyUp(keyCode, event);
            }
        }
    }

    /**
     * Throws if no decoder exists or the remote call fails; every caller wraps it in a catch of
     * Exception.
     */
    private void cancelScan() throws Exception {
        mDecodeManager.cancelDecode();
    }

    /**
     * Cancel and release each catch their own failure, so release still runs if cancel fails; the
     * null then makes onResume create a new manager.
     */
    private void StopScanner() {
        if (mDecodeManager != null) {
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
}
