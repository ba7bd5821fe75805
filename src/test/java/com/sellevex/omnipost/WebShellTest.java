package com.sellevex.omnipost;

import static com.sellevex.omnipost.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The web shell's jobs: MainActivity started as the launcher does, DeviceEngine called on the
 * instance MainActivity registered as the page's interface, and each answer read from the
 * WebEngine.CallBackCompleted script handed to the WebView.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebShellTest {

    Application app;
    String root;
    MainActivity main;
    DeviceEngine engine;
    int calls;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = app.getFilesDir().getPath();
        BackEnd.start(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = (DeviceEngine) shadowOf(main.webView).getJavascriptInterface("DeviceEngine");
    }

    /** Sends a command as the page does and waits for its callback: "true:data" or "false:error". */
    String ajax(String command, String data, String flags) throws Exception {
        String id = "cb" + (++calls);
        engine.AjaxRequest(command, data, flags, id);
        assertTrue(command + " gave no callback", BackEnd.waitFor(() -> callback().contains("(\"" + id + "\",")));
        return answer();
    }

    String callback() {
        String js = shadowOf(main.webView).getLastEvaluatedJavascript();
        return js == null ? "" : js;
    }

    /** The last callback as "result:data". */
    String answer() throws Exception {
        String js = callback();
        assertTrue(js, js.startsWith("WebEngine.CallBackCompleted("));
        int result = js.indexOf(",'") + 2;
        String flag = js.substring(result, js.indexOf('\'', result));
        String data = js.substring(js.indexOf('\'', result) + 2, js.length() - 2);
        return flag + ":" + new JSONTokener(data).nextValue();
    }

    void serve(String path, byte[] content) throws Exception {
        File file = new File(BackEnd.folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    byte[] zip(String entry, String text) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void opensThePageWithItsInterface() throws Exception {
        assertSame(main.webView, ((android.view.ViewGroup) main.findViewById(R.id.webViewPlaceholder)).getChildAt(0));
        assertTrue(main.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(engine);
        assertNull(shadowOf(main.webView).getLastLoadedUrl());
        Files.write(new File(Paths.Web(app), "index.html").toPath(), "<html></html>".getBytes());
        MainActivity withPage = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Uri.fromFile(new File(Paths.Web(app), "index.html")).toString(), shadowOf(withPage.webView).getLastLoadedUrl());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(BootReceiver.GetAllowBoot(app));
        BootReceiver.SetAllowBoot(app, false);
        assertFalse(BootReceiver.GetAllowBoot(app));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void configAndFiles() throws Exception {
        assertEquals("true:", ajax("SetConfig", "{\"Theme\":\"dark\"}", ""));
        assertEquals("true:{\"Theme\":\"dark\"}", ajax("GetConfig", "", ""));
        assertEquals("true:", ajax("CreateTransaction", "&special0!Delivery/>", "/transactions/t1.xml"));
        assertEquals("<Delivery/>", new String(Files.readAllBytes(new File(root, "transactions/t1.xml").toPath())));
        assertEquals("true:{\"Items\":[\"t1.xml\"]}", ajax("ListFiles", "/transactions/", ""));
        assertEquals("true:" + new File(root + "/transactions/t1.xml").toURI().toURL(), ajax("GetFileURL", "/transactions/t1.xml", ""));
        assertEquals("true:", ajax("SaveAttachment", "data:image/png;base64,AAEC", "/attachments/sig.png"));
        assertArrayEquals(new byte[] {0, 1, 2}, Files.readAllBytes(new File(Paths.Attachments(app), "sig.png").toPath()));
        assertEquals("true:{\"Items\":[\"sig.png\"]}", ajax("ListFiles", "/attachments/", ""));
        JSONObject info = new JSONObject(ajax("GetDeviceInfo", "", "").substring(5));
        assertEquals("1.48", info.getString("VersionName"));
        assertEquals(48, info.getInt("VersionCode"));
        assertEquals(2, info.getInt("PendingFiles"));
        assertEquals("true:", ajax("DeleteFile", "/attachments/sig.png", ""));
        assertEquals("false:File Not Found", ajax("DeleteFile", "/attachments/sig.png", ""));
        new File(Paths.Attachments(app), "5").mkdirs();
        Files.write(new File(Paths.Attachments(app), "5/dent.jpg").toPath(), new byte[] {1});
        assertEquals("true:{\"Items\":[\"dent.jpg\"]}", ajax("ListFiles", "/attachments/5/", ""));

        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new Date().getTime() + 90 * 60000L + 30000L));
        assertEquals(90, new JSONObject(ajax("SetDate", later, "").substring(5)).getInt("minutes"));
        assertEquals("true:{}", ajax("UpdateDate", "", ""));
        assertEquals("com.android.settings.DateTimeSettingsSetupWizard", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        engine.AjaxRequest("alert", "Parcel waiting", "Post Room", "alert1");
        idle();
        assertEquals("Parcel waiting", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(callback().startsWith("WebEngine.CallBackCompleted(\"alert1\",'true'"));

        assertEquals("false:The requested command 'Fly' is not available on this device. You may need to install a newer version of Park-IT android.",
                ajax("Fly", "", ""));
    }

    @Test
    public void database() throws Exception {
        assertEquals("false:Local database not found. Please sync the device.", ajax("ExecuteReader", "select * from tbluser", ""));
        assertEquals("true:", ajax("DownloadFile", BackEnd.url + "Demo%20Customer.sqlite", "database.sqlite"));
        assertEquals("true:{\"Columns\":[\"UserName\"],\"Rows\":[{\"Values\":[\"Alice Admin\"]},{\"Values\":[\"Bob Carter\"]}]}",
                ajax("ExecuteReader", "select UserName from tbluser order by UserID", ""));
        serve("notes/readme.txt", "just text".getBytes());
        assertEquals("false:Error downloading database [2]", ajax("DownloadFile", BackEnd.url + "notes/readme.txt", "database.sqlite"));
        assertEquals("false:File not found: /missing.sqlite", ajax("DownloadFile", BackEnd.url + "missing.sqlite", "database.sqlite"));
    }

    @Test
    public void network() throws Exception {
        serve("app/settings.json", "{\"apkversion\":\"0\",\"Depot\":\"North\"}".getBytes());
        JSONObject settings = new JSONObject(ajax("DownloadRemoteString", BackEnd.url + "app/settings.json", "").substring(5));
        assertEquals("1.48", settings.getString("apkversion"));
        assertEquals("North", settings.getString("Depot"));
        serve("app/plain.txt", "hello".getBytes());
        assertEquals("false:Invalid json response from web server.", ajax("DownloadRemoteString", BackEnd.url + "app/plain.txt", ""));

        ajax("CreateTransaction", "{\"id\":1}", "/transactions/t1.json");
        assertEquals("true:", ajax("UploadFile", BackEnd.url + "received/t1.json", "/transactions/t1.json"));
        assertEquals("{\"id\":1}", new String(Files.readAllBytes(new File(BackEnd.folder, "received/t1.json").toPath())));

        serve("app/update.zip", zip("index.html", "<html>v2</html>"));
        assertEquals("true:", ajax("DownloadUpdate", BackEnd.url + "app/update.zip", ""));
        assertEquals("true:", ajax("InstallUpdate", "", ""));
        assertEquals("<html>v2</html>", new String(Files.readAllBytes(new File(Paths.Web(app), "index.html").toPath())));
        engine.AjaxRequest("ReloadApplication", "", "", "reload");
        idle();
        assertEquals(Uri.fromFile(new File(Paths.Web(app), "index.html")).toString(), shadowOf(main.webView).getLastLoadedUrl());

        serve("app/update.apk", new byte[] {80, 75, 3, 4});
        new File(Environment.getExternalStorageDirectory(), "download").mkdirs();   // the device's download folder
        assertEquals("true:", ajax("DownloadAPK", BackEnd.url + "app/update.apk", ""));
        assertEquals("true:", ajax("InstallAPKUpdate", "", ""));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void zipEntryOutsideThePageFolderIsRefused() throws Exception {
        serve("app/evil.zip", zip("../evil.txt", "x"));
        ajax("DownloadUpdate", BackEnd.url + "app/evil.zip", "");
        assertEquals("false:Zip entry outside target directory: ../evil.txt", ajax("InstallUpdate", "", ""));
        assertFalse(new File(root, "evil.txt").exists());
    }

    @Test
    public void attachmentsPathMapsIntoTheAttachmentsFolder() throws Exception {
        Files.write(new File(Paths.Attachments(app), "dent.jpg").toPath(), new byte[] {9, 8, 7});
        assertEquals("true:", ajax("UploadFile", BackEnd.url + "received/dent.jpg", "/attachments/dent.jpg"));
        assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(new File(BackEnd.folder, "received/dent.jpg").toPath()));
    }

    @Test
    public void resultHeadersAndHashDecideTheAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = "Account locked".getBytes();
            ex.getResponseHeaders().add("result", path.equals("/one") ? "1" : path.equals("/corrupt") ? "200" : "503");
            if (path.equals("/exception")) ex.getResponseHeaders().add("exception", "Maintenance");
            if (path.equals("/corrupt")) ex.getResponseHeaders().add("Hash", "00000000000000000000000000000000");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/echo", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            ArrayList<NameValuePair> form = new ArrayList<>();
            form.add(new BasicNameValuePair("name", "Zo\u00eb"));
            assertEquals("name=Zo%C3%AB", new WebConnect().RequestStringSync(app, url + "/echo", form, null));
            assertEquals("false:Account locked", ajax("DownloadUpdate", url + "/one", ""));
            assertEquals("false:Maintenance", ajax("DownloadUpdate", url + "/exception", ""));
            assertEquals("false:Server Error! [503]", ajax("DownloadUpdate", url + "/code", ""));
            assertEquals("false:The download was corrupt during transfer. Please try again.", ajax("DownloadUpdate", url + "/corrupt", ""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void camera() throws Exception {
        engine.AjaxRequest("StartCamera", "Dent", "", "cam");
        idle();
        RapidCamera camera = next(main, RapidCamera.class);
        click(camera, R.id.capture_torch_button);
        assertTrue(RapidCamera.FlashEnabled);
        click(camera, R.id.capture_torch_button);
        assertFalse(RapidCamera.FlashEnabled);

        File shot = new File(app.getCacheDir(), "shot.jpg");
        Bitmap white = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            white.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        byte[] jpeg = Files.readAllBytes(shot.toPath());
        camera.onPictureTaken(jpeg, null);
        camera.onPictureTaken(jpeg, null);
        idle();
        assertEquals("2 Photo(s) Taken", ((TextView) camera.findViewById(R.id.cameraText)).getText().toString());
        RapidCamera.DefaultCameraFileName = "missing/Dent";   // a photo that cannot be written is not counted
        camera.onPictureTaken(jpeg, null);
        idle();
        assertEquals("2 Photo(s) Taken", ((TextView) camera.findViewById(R.id.cameraText)).getText().toString());
        click(camera, R.id.capture_image_button);   // no camera to focus: the button comes back
        assertEquals(View.VISIBLE, camera.findViewById(R.id.capture_image_button).getVisibility());
        assertTrue(camera.findViewById(R.id.capture_image_button).isEnabled());

        Bitmap saved = BitmapFactory.decodeFile(new File(Paths.Attachments(app), "Dent.jpg").getPath());
        assertEquals(480, saved.getWidth());
        assertEquals(640, saved.getHeight());
        boolean stamped = false;
        for (int x = 50; x < 300 && !stamped; x++) {
            for (int y = 60; y < 100 && !stamped; y++) {
                int p = saved.getPixel(x, y);
                stamped = Color.red(p) > 180 && Color.green(p) < 90 && Color.blue(p) < 90;
            }
        }
        assertTrue("no time stamp", stamped);
        assertTrue(new File(Paths.Attachments(app), "Dent1.jpg").exists());

        click(camera, R.id.capture_finish_button);
        back(camera, main);
        assertEquals("true:[\"Dent.jpg\",\"Dent1.jpg\"]", answer());

        // back from the background the preview is watched again; Back leaves
        ActivityController<RapidCamera> again = Robolectric.buildActivity(RapidCamera.class).setup().pause().resume();
        SurfaceView preview = (SurfaceView) again.get().findViewById(R.id.preview_view);
        assertTrue(shadowOf(preview).getFakeSurfaceHolder().getCallbacks().contains(again.get()));
        again.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        again.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void cameraActivityReturnsTheCameraAppsResult() {
        CameraActivity.CameraFileName = "receipt.jpg";
        CameraActivity screen = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals(new File(Paths.Attachments(app), "receipt.jpg").getPath(),
                ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals("receipt.jpg", CameraActivity.LastCameraFile);
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        shadowOf(app).checkActivities(true);   // no camera app is installed
        CameraActivity none = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }

    BarcodeScanner scanner() {
        BarcodeScanner scanner = next(main, BarcodeScanner.class);
        assertNotNull(scanner.findViewById(R.id.zxing_barcode_scanner));
        return scanner;
    }

    /** Hands a decoded barcode to the scanner view the way its decoder thread does. */
    void decode(BarcodeScanner scanner, String text) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.CODE_128), null);
        ((Handler) handler.get(view)).obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        idle();
    }

    @Test
    public void scanning() throws Exception {
        engine.AjaxRequest("StartScanner2", "", "", "scan2");
        idle();
        BarcodeScanner scanner = scanner();
        decode(scanner, "12\r34\t5");
        back(scanner, main);
        assertEquals("true:12345", answer());

        engine.Scan();
        idle();
        scanner = scanner();
        click(scanner, R.id.torchscan_button);
        assertTrue(BarcodeScanner.isTorchOn);
        click(scanner, R.id.torchscan_button);
        assertFalse(BarcodeScanner.isTorchOn);
        click(scanner, R.id.closescan_button);
        back(scanner, main);
        assertEquals("false:", answer());

        engine.Scan();
        idle();
        scanner = scanner();
        scanner.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());

        engine.AjaxRequest("StartScanner", "", "", "scan3");
        idle();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", capture.getComponent().getClassName());
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "QR-77"));
        idle();
        assertEquals("true:QR-77", answer());

        app.sendBroadcast(new Intent("com.dwexample.ACTION").putExtra("com.symbol.datawedge.data_string", "DW-1"));
        idle();
        assertEquals("true:DW-1", answer());
        assertEquals("DW-1", BarcodeScanner.LastBarcode);
    }

    @Test
    public void scannerDropsControlCharacters() throws Exception {
        engine.Scan();
        idle();
        BarcodeScanner scanner = scanner();
        scanner.didScanBarcode("\u0002AB\u001e\u001fC\n", "CODE_128");
        assertEquals("AB\u001fC", BarcodeScanner.LastBarcode);
        scanner.didManualSearch("A\tB");
        assertEquals("A\tB", BarcodeScanner.LastBarcode);
    }

    @Test
    public void exitUnlockAndCameraLayout() {
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, manager.getLockTaskModeState());
        engine.UnlockApplication();
        idle();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, manager.getLockTaskModeState());
        engine.ExitApplication();
        idle();
        assertTrue(main.isFinishing());
        UICameraActivity ui = Robolectric.buildActivity(UICameraActivity.class).setup().get();
        assertNotNull(ui.findViewById(android.R.id.content));
        assertEquals(1, ((android.view.ViewGroup) ui.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void transactionFilesNeedAServiceUrl() throws Exception {
        MainActivity.SetConfig(app, "{}");
        new File(root, "transactions").mkdirs();
        Files.write(new File(root, "transactions/t9.json").toPath(), "{}".getBytes());
        assertEquals(0, main.GetTransactionFiles().length);
        BackEnd.start(app);
        File[] files = main.GetTransactionFiles();
        assertEquals(1, files.length);
        assertEquals("t9.json", files[0].getName());
    }
}
