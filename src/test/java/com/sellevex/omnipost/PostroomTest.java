package com.sellevex.omnipost;

import static com.sellevex.omnipost.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.honeywell.decodemanager.DecodeManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The postroom jobs, each run from LoginActivity on the customer database that SyncActivity
 * downloaded from the stand-in back end.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostroomTest {

    Application app;
    File files;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        BackEnd.start(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.LoginSyncCmd);
        SyncActivity sync = next(login, SyncActivity.class);
        assertTrue(BackEnd.waitFor(() -> sync.isFinishing()));
    }

    /** Logs in from a new LoginActivity and returns the OpsActivity it opens. */
    OpsActivity login(int row, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.LoginCmd);
        SelectUserActivity users = next(login, SelectUserActivity.class);
        tap((ListView) users.findViewById(R.id.UserList), row, 10);
        back(users, login);
        if (password != null) {
            ((EditText) shadowOf(dialog()).getView()).setText(password);
            press(AlertDialog.BUTTON_POSITIVE);
        }
        return next(login, OpsActivity.class);
    }

    @Test
    public void logIn() {
        OpsActivity ops = login(0, null);
        assertEquals("OmniPost: Alice Admin", ops.getTitle().toString());
        assertEquals("1", LoginActivity.UserID);

        // the search box filters the list; a user with a password is asked for it
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.LoginCmd);
        SelectUserActivity users = next(login, SelectUserActivity.class);
        ((EditText) users.findViewById(R.id.SearchUsers)).setText("bob");
        ListView list = (ListView) users.findViewById(R.id.UserList);
        assertEquals(1, list.getAdapter().getCount());
        tap(list, 0, 10);
        back(users, login);
        ((EditText) shadowOf(dialog()).getView()).setText("secret");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("OmniPost: Bob Carter", next(login, OpsActivity.class).getTitle().toString());
    }

    @Test
    public void wrongPasswordIsRefusedAndAskedAgain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.LoginCmd);
        SelectUserActivity users = next(login, SelectUserActivity.class);
        tap((ListView) users.findViewById(R.id.UserList), 1, 10);
        back(users, login);
        ((EditText) shadowOf(dialog()).getView()).setText("guess");
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Wrong password. Try again:", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void sync() throws Exception {
        Files.write(new File(files, "20261217120000_Deliveries.xml").toPath(), "<Deliveries/>".getBytes());
        Files.write(new File(files, "20261217120000_photo.jpg").toPath(), new byte[] {1, 2, 3});
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.LoginSyncCmd);
        SyncActivity sync = next(login, SyncActivity.class);
        assertTrue(BackEnd.waitFor(() -> sync.isFinishing()));
        assertEquals("Sync Complete", ((TextView) sync.findViewById(R.id.SyncStatusLbl)).getText().toString());
        File uploads = new File(BackEnd.folder, BackEnd.CUSTOMER);
        assertEquals("<Deliveries/>", new String(Files.readAllBytes(new File(uploads, "20261217120000_Deliveries.xml").toPath())));
        assertTrue(new File(uploads, "20261217120000_photo.jpg").exists());
        assertFalse(new File(files, "20261217120000_Deliveries.xml").exists());
        assertEquals(2, Database.Execute(app, "select * from tbluser").size());
    }

    /** Draws a stroke on the pad, confirms and gives the signer's name. */
    void sign(SignatureActivity sig, String name) {
        draw(sig);
        click(sig, R.id.ConfirmSignButton);
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    void draw(SignatureActivity sig) {
        sig.mSig.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        sig.mSig.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        sig.mSig.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 80, 60, 0));
    }

    /** Answers the camera app's capture intent: a JPEG at the file it asked for, then RESULT_OK. */
    void photo(Activity from) throws Exception {
        Intent camera = shadowOf(from).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream jpeg = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        }
        shadowOf(from).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        assertFalse(new File(out.getPath()).exists());
    }

    ListView rows(Activity screen, int id) {
        return (ListView) screen.findViewById(id);
    }

    /** Deliveries browser from the menu: Head Office, then the row at the given place under it. */
    LocationBrowserActivity browseDeliveries(OpsActivity ops) {
        click(ops, R.id.DeliveriesButtonCmd);
        LocationBrowserActivity browser = next(ops, LocationBrowserActivity.class);
        ListView locations = rows(browser, R.id.LocationList);
        tap(locations, 0, locations.getWidth() - 10);
        return browser;
    }

    BarcodeListActivity transferList(OpsActivity ops) {
        click(ops, R.id.TransfersMenuOptCmd);
        LocationBrowserActivity browser = next(ops, LocationBrowserActivity.class);
        tap(rows(browser, R.id.LocationList), 1, 10);
        back(browser, ops);
        return next(ops, BarcodeListActivity.class);
    }

    void finishList(BarcodeListActivity list, Activity parent) {
        click(list, R.id.FinishScanCmd);
        back(list, parent);
    }

    @Test
    public void settings() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.LoginSettingsCmd);
        AppSettings settings = next(login, AppSettings.class);
        ((EditText) settings.findViewById(R.id.CustomerID)).setText("");
        click(settings, R.id.SaveButton);
        assertFalse(settings.isFinishing());
        ((EditText) settings.findViewById(R.id.CustomerID)).setText("ACME");
        ((CheckBox) settings.findViewById(R.id.AllowBarcodeImager)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.IncomingMail)).setChecked(false);
        click(settings, R.id.SaveButton);
        assertTrue(settings.isFinishing());
        assertEquals("ACME", PreferenceManager.getDefaultSharedPreferences(app).getString("CustomerID", ""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("AllowBarcodeImager", false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("incomingmail", true));
    }

    @Test
    public void syncFailsWhenTheServerRefusesOrSendsNoDatabase() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", ex -> {
            byte[] answer = ex.getRequestURI().getQuery().startsWith("cmd=Upload") ? "NO".getBytes() : "not a database".getBytes();
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        refusing.start();
        try {
            MainActivity.SetConfig(app, "{\"ServiceURL\":\"http://127.0.0.1:" + refusing.getAddress().getPort() + "/\"}");
            Robolectric.buildActivity(LoginActivity.class).setup();
            SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
            assertTrue(BackEnd.waitFor(() -> dialog() != null && dialog().isShowing()));
            assertEquals("Sync Failed", ((TextView) sync.findViewById(R.id.SyncStatusLbl)).getText().toString());
            assertEquals("The database was not downloaded correctly.", shadowOf(dialog()).getMessage().toString());
            assertEquals(2, Database.Execute(app, "select * from tbluser").size());

            Files.write(new File(files, "1_Transfers.xml").toPath(), "<Transfers/>".getBytes());
            sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
            SyncActivity failed = sync;
            assertTrue(BackEnd.waitFor(() -> "Sync Failed".equals(((TextView) failed.findViewById(R.id.SyncStatusLbl)).getText().toString())));
            assertEquals("Transfer Failed", shadowOf(dialog()).getMessage().toString());
            assertTrue(new File(files, "1_Transfers.xml").exists());
        } finally {
            refusing.stop(0);
        }

        // the new database cannot be written where the old one was: the sync fails
        File database = new File(files, BackEnd.CUSTOMER + ".sqlite");
        database.delete();
        new File(database, "folder").mkdirs();
        BackEnd.start(app);
        Robolectric.buildActivity(LoginActivity.class).setup();
        SyncActivity blocked = Robolectric.buildActivity(SyncActivity.class).setup().get();
        assertTrue(BackEnd.waitFor(() -> "Sync Failed".equals(((TextView) blocked.findViewById(R.id.SyncStatusLbl)).getText().toString())));
    }

    @Test
    public void opsMenu() throws Exception {
        OpsActivity ops = login(0, null);
        for (int id : new int[] {R.id.PostManCmd, R.id.CollectionsButton, R.id.IncomingButtonCmd, R.id.TransfersMenuOptCmd}) {
            assertEquals(View.VISIBLE, ops.findViewById(id).getVisibility());
        }
        Files.write(new File(files, "1_Deliveries.xml").toPath(), "<Deliveries/>".getBytes());
        Files.write(new File(files, "1_photo.jpg").toPath(), new byte[] {1});
        assertTrue(BackEnd.waitFor(() -> "Files pending sync: 2".equals(((TextView) ops.findViewById(R.id.PendingSync)).getText().toString())));
        click(ops, R.id.LogoffCmd);
        assertTrue(ops.isFinishing());

        Database.Execute(app, "update tblSystem set EnableOutgoing=0, RelevanceIsDeliverer=0, EnablePDATransfers=0");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("incomingmail", false).commit();
        OpsActivity hidden = Robolectric.buildActivity(OpsActivity.class).setup().get();
        for (int id : new int[] {R.id.PostManCmd, R.id.CollectionsButton, R.id.IncomingButtonCmd, R.id.TransfersMenuOptCmd}) {
            assertEquals(View.GONE, hidden.findViewById(id).getVisibility());
        }
    }

    @Test
    public void deliveries() throws Exception {
        OpsActivity ops = login(0, null);
        LocationBrowserActivity browser = browseDeliveries(ops);
        ListView locations = rows(browser, R.id.LocationList);
        assertEquals(2, locations.getAdapter().getCount());
        enter(browser, R.id.SearchLocationText, "legal");
        assertEquals(1, locations.getAdapter().getCount());
        enter(browser, R.id.SearchLocationText, "LOC2");
        assertEquals(1, locations.getAdapter().getCount());
        click(browser, R.id.RelevantLocationsButton);
        assertEquals(3, locations.getAdapter().getCount());
        click(browser, R.id.AllLocationsButton);
        assertEquals(2, locations.getAdapter().getCount());
        tap(locations, 0, locations.getWidth() - 10);
        tap(locations, 0, 10);
        back(browser, ops);

        BarcodeListActivity list = next(ops, BarcodeListActivity.class);
        assertEquals("Scan Barcodes 0 of 2", ((TextView) list.findViewById(R.id.ActionTextBarLBL)).getText().toString());
        enter(list, R.id.BarcodeText, "pkg1001");
        tap(rows(list, R.id.BarcodeListView), 1, 10);
        choose(3);
        choose(0);
        assertEquals("1 Delivered, 1 Failed Delivery", ((TextView) list.findViewById(R.id.SubTextViewLBL)).getText().toString());
        finishList(list, ops);
        assertEquals("Signature Required?", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        press(AlertDialog.BUTTON_POSITIVE);

        String xml = saved(files, "Deliveries.xml");
        assertTrue(xml.contains("<anyType xsi:type='xsd:string'>PKG1001</anyType>"));
        assertTrue(xml.contains("FAIL|*&lt;reason&gt;Recipient absent&lt;/reason&gt;PKG1002"));
        assertTrue(xml.contains("<LocationID>2</LocationID>"));
        assertEquals(1, Database.Execute(app, "select * from tblBarcodeLocation where LocationID=2").size());
    }

    @Test
    public void barcodeListActionsAndCounts() {
        Intent intent = new Intent(app, BarcodeListActivity.class).putExtra("MODE", "DELIVERIES")
                .putExtra("LocationID", "2").putExtra("LocationName", "Floor 1");
        LoginActivity.UserID = "1";
        BarcodeListActivity list = Robolectric.buildActivity(BarcodeListActivity.class, intent).setup().get();
        settle();
        ListView view = rows(list, R.id.BarcodeListView);
        // a BAG row is delivered with the others, not added again
        enter(list, R.id.BarcodeText, "BAG9");
        tap(view, 0, 10);
        choose(2);
        assertEquals("3 Delivered, 0 Failed Delivery", ((TextView) list.findViewById(R.id.SubTextViewLBL)).getText().toString());
        tap(view, 0, 10);
        choose(0);
        tap(view, 0, 10);
        choose(0);
        assertEquals("Scan Barcodes 1 of 2", ((TextView) list.findViewById(R.id.ActionTextBarLBL)).getText().toString());

        // a barcode of another location, then an unknown one, are only added when confirmed
        enter(list, R.id.BarcodeText, "PKG2001");
        assertEquals("The scanned barcode is meant for a different location! Do you want to add the barcode anyway?",
                shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        enter(list, R.id.BarcodeText, "NEW1");
        assertEquals("The scanned barcode was not found. Do you want to add the barcode anyway?", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, view.getAdapter().getCount());

        tap(view, 0, 10);
        choose(4);
        choose(1);
        click(list, R.id.FinishScanCmd);
        Bundle counts = shadowOf(list).getResultIntent().getExtras();
        assertEquals("3", counts.getString("Barcodes"));
        assertEquals("0", counts.getString("Delivered"));
        assertEquals("3", counts.getString("Failed"));
    }

    @Test
    public void signatureModeFollowsTheLocationType() {
        OpsActivity ops = login(0, null);
        Intent counts = new Intent().putExtra("Delivered", "1").putExtra("Failed", "0");
        LocationBrowserActivity.LastLocationID = "4";
        ops.onActivityResult(6, Activity.RESULT_OK, counts);
        assertEquals(SignatureActivity.class.getName(), shadowOf(ops).getNextStartedActivity().getComponent().getClassName());
        LocationBrowserActivity.LastLocationID = "3";
        ops.onActivityResult(6, Activity.RESULT_OK, counts);
        assertEquals("Signature Required?", shadowOf(dialog()).getMessage().toString());
        Database.Execute(app, "update tblSystem set Sig_Location=0");
        ops.onActivityResult(6, Activity.RESULT_OK, counts);
        assertEquals("Finished Delivery", shadowOf(dialog()).getTitle().toString());
        assertNull(shadowOf(ops).getNextStartedActivity());
    }

    @Test
    public void transfers() throws Exception {
        OpsActivity ops = login(0, null);
        BarcodeListActivity list = transferList(ops);
        enter(list, R.id.BarcodeText, "PKG1001");
        enter(list, R.id.BarcodeText, "bag77");
        assertEquals("Transfer Barcodes 2", ((TextView) list.findViewById(R.id.ActionTextBarLBL)).getText().toString());
        finishList(list, ops);
        press(AlertDialog.BUTTON_POSITIVE);
        SignatureActivity sig = next(ops, SignatureActivity.class);
        sign(sig, "Dana");
        back(sig, ops);
        press(AlertDialog.BUTTON_POSITIVE);
        String xml = saved(files, "Transfers.xml");
        assertTrue(xml.contains("<LocationID>3</LocationID>"));
        assertTrue(xml.contains(">PKG1001<") && xml.contains(">BAG77<"));
        assertTrue(xml.contains("<MovementSignaturePerson>Dana</MovementSignaturePerson>"));
        assertTrue(xml.contains("signature.sig.jpg</MovementSignatureFile>"));
    }

    @Test
    public void transferSignatureMode() {
        OpsActivity ops = login(0, null);
        ops.EnableTransactionSignatureMode = 0;
        ops.EndTransfer();
        assertEquals("Finished Transfer", shadowOf(dialog()).getTitle().toString());
        ops.EnableTransactionSignatureMode = 1;
        ops.EndTransfer();
        assertEquals(SignatureActivity.class.getName(), shadowOf(ops).getNextStartedActivity().getComponent().getClassName());
        ops.EnableTransactionSignatureMode = 2;
        ops.EndTransfer();
        assertEquals("Transfer Signature", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void damages() throws Exception {
        OpsActivity ops = login(0, null);
        click(ops, R.id.DamagesCmd);
        BarcodeListActivity list = next(ops, BarcodeListActivity.class);
        enter(list, R.id.BarcodeText, "PKG1001");
        back(list, ops);
        photo(Robolectric.buildActivity(OpsActivity.class).setup().get());   // the menu was recreated meanwhile
        String xml = saved(files, "Damages.xml");
        assertTrue(xml.contains("<Barcode>PKG1001</Barcode>"));
        String name = xml.split("<anyType xsi:type='xsd:string'>")[1].split("<")[0];
        assertNotNull(BitmapFactory.decodeFile(new File(files, name).getPath()));
    }

    @Test
    public void incoming() throws Exception {
        OpsActivity ops = login(0, null);
        click(ops, R.id.IncomingButtonCmd);
        RecptActivity recipients = next(ops, RecptActivity.class);
        ((EditText) recipients.findViewById(R.id.RcptSearchLocationText)).setText("ann lee");
        assertEquals(1, rows(recipients, R.id.RcptLocationList).getAdapter().getCount());
        tap(rows(recipients, R.id.RcptLocationList), 0, 10);
        back(recipients, ops);

        IncomingActivity incoming = next(ops, IncomingActivity.class);
        assertEquals("Reference", ((TextView) incoming.findViewById(R.id.UDF1_Label)).getText().toString());
        assertEquals(View.GONE, incoming.findViewById(R.id.UDF3).getVisibility());
        CheckBox fragile = (CheckBox) incoming.findViewById(R.id.UDFChk1);
        fragile.setChecked(true);
        ((CheckBox) incoming.findViewById(R.id.UDFChk2)).setChecked(true);
        assertFalse(fragile.isChecked());
        ((Spinner) incoming.findViewById(R.id.RecvAt)).setSelection(1);
        click(incoming, R.id.IncomingNextCmd);
        assertEquals("You must select the Courier.", shadowOf(dialog()).getMessage().toString());
        ((Spinner) incoming.findViewById(R.id.CourierTx)).setSelection(2);
        ((EditText) incoming.findViewById(R.id.UDF1)).setText("REF-9");
        click(incoming, R.id.IncomingNextCmd);

        BarcodeListActivity list = next(incoming, BarcodeListActivity.class);
        enter(list, R.id.BarcodeText, "IN100");
        finishList(list, incoming);
        IncomingRemarksActivity remarks = next(incoming, IncomingRemarksActivity.class);
        ((EditText) remarks.findViewById(R.id.IncomingRemarksTx)).setText("Left at desk");
        ((CheckBox) remarks.findViewById(R.id.CollectOnlyCheckCB)).setChecked(true);
        click(remarks, R.id.IncomingFinishCmd);
        back(remarks, incoming);
        assertTrue(incoming.isFinishing());

        String xml = saved(files, "Incoming.xml");
        for (String part : new String[] {"<RecipientName>Ann Lee</RecipientName>", "<string>IN100</string>", "<RectAt>Post Room</RectAt>",
                "<Courier>UPS</Courier>", "<UDF1>REF-9</UDF1>", "<UDFChk2>true</UDFChk2>", "<CollectOnly>true</CollectOnly>",
                "<Remarks>Left at desk</Remarks>"}) {
            assertTrue(part, xml.contains(part));
        }
    }

    @Test
    public void collectionsByGroup() throws Exception {
        OpsActivity ops = login(0, null);
        click(ops, R.id.CollectionsButton);
        CollectionsActivity collections = next(ops, CollectionsActivity.class);
        assertEquals("From\r\nAcme Group", ((TextView) collections.findViewById(R.id.TenantLbl)).getText().toString());
        click(collections, R.id.ByGroundCmd);
        LocationBrowserActivity browser = next(collections, LocationBrowserActivity.class);
        tap(rows(browser, R.id.LocationList), 0, 10);
        back(browser, collections);
        BarcodeListActivity list = next(collections, BarcodeListActivity.class);
        enter(list, R.id.BarcodeText, "OUT1");
        finishList(list, collections);
        OutboundRemarksActivity remarks = next(collections, OutboundRemarksActivity.class);
        ((EditText) remarks.findViewById(R.id.OutboundRemarksTx)).setText("Two bags");
        click(remarks, R.id.OutboundFinishCmd);
        back(remarks, collections);
        String xml = saved(files, "Collections.xml");
        assertTrue(xml.contains("<CallType>BYGROUP</CallType>") && xml.contains("<Barcodes>OUT1;</Barcodes>"));
        assertTrue(xml.contains("<LocationID>1</LocationID>") && xml.contains("<remarks>Two bags</remarks>"));
    }

    @Test
    public void collectionsByCourier() throws Exception {
        OpsActivity ops = login(0, null);
        click(ops, R.id.CollectionsButton);
        CollectionsActivity collections = next(ops, CollectionsActivity.class);
        click(collections, R.id.CourierCmd);
        SelectFromList couriers = next(collections, SelectFromList.class);
        tap(rows(couriers, R.id.SelectionList), 0, 10);
        back(couriers, collections);
        BarcodeListActivity list = next(collections, BarcodeListActivity.class);
        enter(list, R.id.BarcodeText, "OUT2");
        SelectFromList levels = next(list, SelectFromList.class);
        assertEquals("Select Service Level", levels.getTitle().toString());
        tap(rows(levels, R.id.SelectionList), 1, 10);
        back(levels, list);
        finishList(list, collections);
        OutboundRemarksActivity remarks = next(collections, OutboundRemarksActivity.class);
        click(remarks, R.id.OutboundFinishCmd);
        back(remarks, collections);
        SignatureActivity sig = next(collections, SignatureActivity.class);
        sign(sig, "Courier Dan");
        back(sig, collections);
        String xml = saved(files, "Collections.xml");
        assertTrue(xml.contains("<Courier>DHL</Courier>") && xml.contains("<Barcodes>OUT2;</Barcodes>"));
        assertTrue(xml.contains("<ServiceLevels>Next Day;</ServiceLevels>") && xml.contains("<SignatureInital>Courier Dan</SignatureInital>"));
    }

    @Test
    public void postMan() throws Exception {
        PostManActivity refused = open(login(0, null), R.id.PostManCmd, PostManActivity.class);
        click(refused, R.id.MyDeliveriesCmd);
        assertEquals("Your user account is not assigned as a Post Man.", shadowOf(dialog()).getMessage().toString());

        OpsActivity ops = login(1, "secret");
        PostManActivity postman = open(ops, R.id.PostManCmd, PostManActivity.class);
        click(postman, R.id.MyDeliveriesCmd);
        LocationBrowserActivity browser = next(postman, LocationBrowserActivity.class);
        tap(rows(browser, R.id.LocationList), 0, 10);
        back(browser, postman);
        BarcodeListActivity list = next(postman, BarcodeListActivity.class);
        enter(list, R.id.BarcodeText, "PKG5001");
        enter(list, R.id.BarcodeText, "NEW5");
        press(AlertDialog.BUTTON_POSITIVE);
        tap(rows(list, R.id.BarcodeListView), 0, 10);
        choose(3);
        choose(0);
        finishList(list, postman);
        press(AlertDialog.BUTTON_NEGATIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        String deliveries = saved(files, "Deliveries.xml");
        assertTrue(deliveries.contains("<anyType xsi:type='xsd:string'>PKG5001</anyType>"));
        assertTrue(deliveries.contains("FAIL|*&lt;reason&gt;Recipient absent&lt;/reason&gt;NEW5"));

        click(postman, R.id.AllocateCmd);
        list = next(postman, BarcodeListActivity.class);
        enter(list, R.id.BarcodeText, "SELF1");
        finishList(list, postman);
        assertEquals("Self Allocation", shadowOf(dialog()).getTitle().toString());
        assertTrue(saved(files, "Transfers.xml").contains("<LocationID>5</LocationID>"));
        for (File f : files.listFiles()) if (f.getName().endsWith("Transfers.xml")) f.delete();

        click(postman, R.id.AllocateAnyCmd);
        browser = next(postman, LocationBrowserActivity.class);
        enter(browser, R.id.SearchLocationText, "LOC2");
        assertNull(rows(browser, R.id.LocationList).getAdapter());   // Floor 1 has no user
        enter(browser, R.id.SearchLocationText, "LOC5");
        tap(rows(browser, R.id.LocationList), 0, 10);
        back(browser, postman);
        list = next(postman, BarcodeListActivity.class);
        enter(list, R.id.BarcodeText, "ANY1");
        finishList(list, postman);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SyncActivity.class.getName(), shadowOf(postman).getNextStartedActivity().getComponent().getClassName());
        assertTrue(saved(files, "Transfers.xml").contains(">ANY1<"));
    }

    <T extends Activity> T open(Activity screen, int id, Class<T> opens) {
        click(screen, id);
        return next(screen, opens);
    }

    @Test
    public void signature() throws Exception {
        OpsActivity ops = login(0, null);
        LocationBrowserActivity browser = browseDeliveries(ops);
        ListView locations = rows(browser, R.id.LocationList);
        tap(locations, 0, locations.getWidth() - 10);
        tap(locations, 0, 10);
        back(browser, ops);
        BarcodeListActivity list = next(ops, BarcodeListActivity.class);
        enter(list, R.id.BarcodeText, "PKG2001");
        finishList(list, ops);

        SignatureActivity sig = next(ops, SignatureActivity.class);
        click(sig, R.id.ConfirmSignButton);
        assertEquals("Please draw your signature in the blue box using your index finger.", ShadowToast.getTextOfLatestToast());
        draw(sig);
        click(sig, R.id.ClearSignButton);
        assertFalse(sig.mSig.getHasDrawing());
        draw(sig);
        click(sig, R.id.ConfirmSignButton);
        Thread.sleep(1100);
        press(AlertDialog.BUTTON_POSITIVE);   // no name yet: asked again, and saved again a second later
        ((EditText) shadowOf(dialog()).getView()).setText("Tom Reed");
        press(AlertDialog.BUTTON_POSITIVE);
        saved(files, "signature.sig.jpg");
        back(sig, ops);
        press(AlertDialog.BUTTON_POSITIVE);
        String xml = saved(files, "Deliveries.xml");
        assertTrue(xml.contains("<Signatory>Tom Reed</Signatory>"));
        String name = xml.split("<SignatureFileName>")[1].split("<")[0];
        assertNotNull(BitmapFactory.decodeFile(new File(files, name).getPath()));
    }

    @Test
    public void recordPhotoOnABarcodeRow() throws Exception {
        BarcodeListActivity list = transferList(login(0, null));
        enter(list, R.id.BarcodeText, "PKG1002");
        tap(rows(list, R.id.BarcodeListView), 0, 10);
        choose(1);
        photo(list);
        assertTrue(saved(files, "Damages.xml").contains("<Barcode>PKG1002</Barcode>"));
    }

    @Test
    public void hardwareScanKey() {
        OpsActivity ops = login(0, null);
        click(ops, R.id.DeliveriesButtonCmd);
        LocationBrowserActivity browser = next(ops, LocationBrowserActivity.class);
        DecodeManager.present("LOC4");
        KeyEvent trigger = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, 0, 0, 0, 148);
        browser.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, trigger);
        idle();
        assertEquals("4", shadowOf(browser).getResultIntent().getStringExtra("LocationID"));
        back(browser, ops);

        BarcodeListActivity list = next(ops, BarcodeListActivity.class);
        DecodeManager.present("PKG2001");
        list.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, trigger);
        idle();
        assertEquals("1 Delivered, 0 Failed Delivery", ((TextView) list.findViewById(R.id.SubTextViewLBL)).getText().toString());
    }

    @Test
    public void cameraScanButton() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AllowBarcodeImager", true).commit();
        OpsActivity ops = login(0, null);
        click(ops, R.id.DeliveriesButtonCmd);
        LocationBrowserActivity browser = next(ops, LocationBrowserActivity.class);
        scan(browser, R.id.SearchLocationSCAN, "Floor");
        assertEquals(1, rows(browser, R.id.LocationList).getAdapter().getCount());
        tap(rows(browser, R.id.LocationList), 0, 10);
        back(browser, ops);
        BarcodeListActivity list = next(ops, BarcodeListActivity.class);
        scan(list, R.id.BarcodeListSCAN, "PKG1002");
        assertEquals("1 Delivered, 0 Failed Delivery", ((TextView) list.findViewById(R.id.SubTextViewLBL)).getText().toString());
    }

    /** Presses the camera scan button and answers zxing's scanner screen with the text. */
    void scan(Activity screen, int button, String text) {
        click(screen, button);
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", capture.getComponent().getClassName());
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, text));
        idle();
    }

    @Test
    public void typedSearchTextIsEscapedInSql() {
        login(0, null);
        RecptActivity recipients = Robolectric.buildActivity(RecptActivity.class).setup().get();
        ((EditText) recipients.findViewById(R.id.RcptSearchLocationText)).setText("O'Neil");
        assertNull(Database.LastError);
        Intent browse = new Intent(app, LocationBrowserActivity.class).putExtra("MODE", "DELIVERIES");
        LocationBrowserActivity browser = Robolectric.buildActivity(LocationBrowserActivity.class, browse).setup().get();
        enter(browser, R.id.SearchLocationText, "it's");
        assertNull(Database.LastError);
        SelectUserActivity users = Robolectric.buildActivity(SelectUserActivity.class).setup().get();
        ((EditText) users.findViewById(R.id.SearchUsers)).setText("d'Arcy");
        assertNull(Database.LastError);
    }
}
