/*
 * Drives the app in one Robolectric run with native graphics on a fixed 360x640dp xhdpi screen.
 * The single test starts BackEnd, builds the login and main screens from a launcher intent, and
 * passes each to show, which prints the visible non-empty texts depth-first and renders the decor
 * view to a PNG. It then sends a fixed sequence of commands through page, which calls the
 * DeviceEngine object registered on main's WebView. The main field must be set before any page
 * call, and each page call blocks until that WebView has evaluated the callback carrying its
 * request id.
 */
package com.sellevex.omnipost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (README: the start command; not part of the tests). It prepares
 * and starts the stand-in back end, points the service setting at it, launches both launchers,
 * prints what each screen shows and writes a PNG of each to target/screens/. On MainActivity it
 * then calls DeviceEngine as the page would and prints each callback the WebView was given.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Set in start before any page call, because page reads this screen's WebView.
     */
    MainActivity main;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackEnd.start(app);
        System.out.println("Stand-in back end: " + BackEnd.url + " serving " + BackEnd.folder);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        show(Robolectric.buildActivity(LoginActivity.class, launcher).setup().get(), "login");
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        show(main, "main");

        System.out.println("== The page's part: DeviceEngine commands and their callbacks");
        // SetConfig runs first so the service setting names BackEnd.url before the later commands
        // run.
        page("SetConfig", "{\"ServiceURL\":\"" + BackEnd.url + "\",\"Depot\":\"North\"}", "");
        page("GetConfig", "", "");
        page("CreateTransaction", "{\"Barcode\":\"PKG1001\",\"Status\":\"Delivered\"}", "/transactions/delivery1.json");
        page("ListFiles", "/transactions/", "");
        page("DownloadFile", BackEnd.url + "Demo%20Customer.sqlite", "database.sqlite");
        page("ExecuteReader", "select UserName, LocationName from tbluser, tblLocation where tblLocation.UserID = tbluser.UserID", "");
    }

    void page(String command, String data, String flags) throws Exception {
        // The id is the command plus "1", e.g. "GetConfig1". Each command is sent once, so ids
        // stay distinct within the run.
        String id = command + "1";
        DeviceEngine engine = (DeviceEngine) shadowOf(main.webView).getJavascriptInterface("DeviceEngine");
        engine.AjaxRequest(command, data, flags, id);
        // The check matches the id as a quoted first argument, e.g. ("GetConfig1", so it only
        // passes once the callback for this request has been evaluated.
        BackEnd.waitFor(() -> String.valueOf(shadowOf(main.webView).getLastEvaluatedJavascript()).contains("(\"" + id + "\","));
        System.out.println(command + " -> " + shadowOf(main.webView).getLastEvaluatedJavascript());
    }

    void show(Activity screen, String name) throws Exception {
        Screens.idle();
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
        print(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        // Uses the decor view's laid-out size, fixed by the qualifiers. A zero width or height
        // would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target/screens/" + name + ".png");
        // Creates target/screens, resolved against the working directory, if it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (picture: " + png + ")");
    }

    void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts extend TextView, so their texts are printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
