/*
 * Connects the page in a WebView to device features. Methods marked @JavascriptInterface are
 * callable from page script, and AjaxRequest dispatches a command string to downloads, unzipping,
 * file reads and writes, database reads, camera and scanner launches, config storage and device
 * info. Most commands report back asynchronously through DoCallBack, which posts to the UI thread
 * and calls WebEngine.CallBackCompleted in the page with the caller's callback id, a success flag
 * and a payload. Network work runs in WebConnect subclasses whose onPostExecute treats a null
 * error as success, then checks, copies or parses the downloaded packet. UI actions on
 * MainActivity are posted to the UI thread because bridge calls arrive on the WebView's background
 * bridge thread.
 */
package com.sellevex.omnipost;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceEngine {
    /**
     * Used for app paths, system services, package info and building the alert dialog.
     */
    Context mContext;
    /**
     * Hosting activity: supplies runOnUiThread, starts the scanner and camera, and owns the
     * webView that receives callbacks.
     */
    MainActivity Main;

    Boolean isConnected = false;

    DeviceEngine(Context context, MainActivity main) {
        mContext = context;
        Main = main;
    }

    @JavascriptInterface
    public void ExitApplication() {
        // Quit touches the activity, so it is posted to the UI thread rather than run on the
        // bridge thread that called this method.
        Main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Main.Quit();
            }
        });
    }

    @JavascriptInterface
    public void UnlockApplication() {
        Main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Main.Unlock();
            }
        });

    }

    /**
     * Not annotated, so page script cannot call it directly; it is reached through the
     * InstallAPKUpdate command of AjaxRequest.
     */
    public void InstallApplication() {
        Main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Main.InstallUpdate();
            }
        });

    }

    @JavascriptInterface
    public Boolean Push_IsOnline() {
        return false;
    }

    @JavascriptInterface
    public void Scan() {


        // Cleared first so a barcode left over from an earlier scan is not read back as this
        // scan's result. Unlike StartScanner2, no callback id is stored here.
        BarcodeScanner.LastBarcode="";

        Intent intent = new Intent(Main, BarcodeScanner.class);
        // The result comes back to MainActivity's activity-result handling with request code 2.
        Main.startActivityForResult(intent,2);


    }
    @JavascriptInterface
    public void ANPR() {


    }

    @JavascriptInterface
    public void Push_Start(String url) {
    }

    @JavascriptInterface
    public void Push_SelfAllocateDeparture(String payLoad, String startTime,
            String endTime, String resourceId) {
    }

    @JavascriptInterface
    public void Push_SelfAllocateReturn(String payLoad, String startTime,
            String endTime, String resourceId) {

    }

    @JavascriptInterface
    public void Push_AcceptJob(String payLoad) {

    }

    @JavascriptInterface
    public void Push_StartJob(String payLoad) {

    }

    @JavascriptInterface
    public void Push_MeetInTransit(String payLoad) {

    }

    @JavascriptInterface
    public void Push_GreetInTransit(String payLoad) {

    }

    @JavascriptInterface
    public void Push_CompleteJob(String payLoad) {

    }

    @JavascriptInterface
    public void Push_DeleteMessage(String payLoad) {

    }

    @JavascriptInterface
    public void Push_CancelJob(String payLoad) {
    }

    @JavascriptInterface
    public String Push_GetJobData() {
        return "";
    }

    @JavascriptInterface
    public void Push_Logout() {
    }

    @JavascriptInterface
    public void Push_Login(String deviceName, String deviceNumber,
            String password) {

    }

    /**
     * Extracts every entry of zipFile under targetDirectory, creating folders as needed and
     * overwriting existing files. The first entry whose resolved path falls outside the target
     * throws IOException, and files extracted before it stay on disk.
     */
    public static void unzip(File zipFile, File targetDirectory)
            throws IOException {
        ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            // Resolved once to its canonical form, so each entry is compared after ".." segments
            // and symlinks are resolved; for example, with target /data/web, entry "../x" resolves
            // to /data/x and is rejected.
            String targetPath = targetDirectory.getCanonicalPath();
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(targetDirectory, ze.getName());
                // Refuse entries that would be written outside the target directory
                String filePath = file.getCanonicalPath();
                // Appending the separator stops a sibling such as /data/webx from passing the
                // prefix test for /data/web. The equality check admits an entry that names the
                // target itself.
                if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator))
                    throw new IOException("Zip entry outside target directory: " + ze.getName());
                File dir = ze.isDirectory() ? file : file.getParentFile();
                // mkdirs can return false when another step created the folder in the meantime, so
                // the error is raised only if the folder still does not exist.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException(
                            "Failed to ensure directory: "
                                    + dir.getAbsolutePath());
                // A directory entry needs only its folder, which the step above has already
                // created.
                if (ze.isDirectory())
                    continue;
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    // read returns bytes of the current entry only, and -1 at the end of that
                    // entry, not at the end of the archive.
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
            }
        } finally {
            zis.close();
        }
    }

    /**
     * Command picks the action and is compared case-insensitively. Data and Flags carry arguments
     * whose meaning differs per command, and CallBackID is echoed back to the page.
     * ReloadApplication, StartANPR, StartCamera, StartScanner and StartScanner2 send no callback
     * from this method; every other known command does, and an unknown command gets a false
     * result.
     */
    @JavascriptInterface
    public void AjaxRequest(String Command, final String Data, final String Flags, final String CallBackID) {
        if (Command.equalsIgnoreCase("DownloadFile")) {
            Log.d("ParkIT", "Requesting download: Data:" + Data + " flags: " + Flags + " callbackid: " + CallBackID);
            // Data = the url of the file to download
            // Flags = the local path to download the file to.


            new WebConnect() {
                // Before anything is copied, the downloaded packet is opened as a database and
                // queried against tblSystem. Any exception marks it bad, so this branch replaces
                // the local file only with a packet that passed that query.
                @Override
                protected void onPostExecute(String Error) {

                    Log.d("ParkIT", "Request Completed " + CallBackID);
                    if (Error == null) {

                        Flags.equalsIgnoreCase("database.sqlite");
                        boolean DbOk = false;
                        try {
                            // Execute a reader r to test db is good
                            Database.ExecuteReader(mContext, GetPacketFilePath(mContext), "select * from tblSystem");
                            DbOk = true;
                        } catch (Exception e) {
                            DbOk = false;
                            e.printStackTrace();
                        }

                        if (DbOk == true) {

                            // The target is Root plus "/" plus Flags; for example, Flags
                            // "database.sqlite" gives Root/database.sqlite. Error [1] means the
                            // copy failed, and error [2] means the check query failed.
                            if (CopyPacketTo(Paths.Root(mContext) + "/" + Flags)) {
                                Log.d("ParkIT", "Request Success " + CallBackID);
                                DoCallBack(CallBackID, true, "");
                            } else {
                                Log.d("ParkIT", "Request Failed " + CallBackID);
                                DoCallBack(CallBackID, false, "Error downloading database [1]");
                            }
                        } else {
                            Log.d("ParkIT", "Request Failed " + CallBackID);
                            DoCallBack(CallBackID, false, "Error downloading database [2]");
                        }

                    } else {
                        DoCallBack(CallBackID, false, Error);
                    }
                }
            }.DownloadFile(mContext, Data, Flags);

            // Logged as soon as the download is queued; the outcome is reported later from
            // onPostExecute.
            Log.d("ParkIT", "Request Queued " + CallBackID);

        } else if (Command.equalsIgnoreCase("DownloadUpdate")) {
            // Saves the fetched packet as Downloads/update.zip, the file that InstallUpdate
            // unzips, so DownloadUpdate must finish before InstallUpdate is issued.
            new WebConnect() {
                @Override
                protected void onPostExecute(String Error) {
                    if (Error == null) {
                        if (CopyPacketTo(Paths.Downloads(mContext) + "/update.zip")) {
                            DoCallBack(CallBackID, true, "");
                        } else {
                            DoCallBack(CallBackID, false, "Unable to create local file: " + Flags);
                        }
                    } else {
                        DoCallBack(CallBackID, false, Error);
                    }
                }
            }.DownloadRemoteString(mContext, Data);

        } else if (Command.equalsIgnoreCase("InstallUpdate")) {
            try {
                // Overwrites files in the web folder in place. If an entry would land outside that
                // folder, unzip stops and its message is passed to the page.
                unzip(new File( Paths.Downloads(mContext) + "/update.zip"), new File(Paths.Web(mContext)));
                DoCallBack(CallBackID, true, "");
            } catch (IOException e) {
                e.printStackTrace();
                DoCallBack(CallBackID, false, e.getLocalizedMessage());
            }
        } else if (Command.equalsIgnoreCase("InstallAPKUpdate")) {
            Log.d("InstallAPKUpdate", "Starting Install");
            // InstallApplication only posts work to the UI thread, so the true callback below
            // means the install was requested, not that it finished.
            InstallApplication();
            // Logs the same external path that DownloadAPK writes to.
            Log.d("InstallAPKUpdate", new File(Environment
                    .getExternalStorageDirectory() +
                    "/download/update.apk").toString());
            DoCallBack(CallBackID, true, "");


        } else if (Command.equalsIgnoreCase("DownloadAPK")) {

            new WebConnect() {
                @Override
                protected void onPostExecute(String Error) {
                    if (Error == null) {
                        // Writes to download/update.apk under external storage, the path logged by
                        // InstallAPKUpdate.
                        if (CopyPacketTo(new File(Environment
                            .getExternalStorageDirectory() +
                            "/download/update.apk").toString())) {
                            DoCallBack(CallBackID, true, "");
                        } else {
                            DoCallBack(CallBackID, false, "Unable to create local file: " + Flags);
                        }
                    } else {
                        DoCallBack(CallBackID, false, Error);
                    }
                }
            }.DownloadRemoteString(mContext, Data);

        } else if (Command.equalsIgnoreCase("ReloadApplication")) {

            // No callback is sent for this command.
            Main.ReloadApplication();

        } else if (Command.equalsIgnoreCase("DownloadRemoteString")) {
            new WebConnect() {
                @Override
                protected void onPostExecute(String Error) {
                    if (Error == null) {

                        // Parses the downloaded packet; a null result is reported below as an
                        // invalid response.
                        JSONObject Json = GetPacketJSON();

                        try {
                            // When the response carries an apkversion key, its value is replaced
                            // with the installed app's versionName. If the package lookup fails,
                            // the server's value is left unchanged.
                            if (Json != null && Json.has("apkversion")){

                                try {
                                    Json.put("apkversion", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
                                } catch (PackageManager.NameNotFoundException e) {
                                }

                            }

                        } catch (JSONException e) {
                            // Rethrown unchecked from onPostExecute, so no callback follows for
                            // this id.
                            throw new RuntimeException(e);
                        }

                        if (Json == null) {
                            DoCallBack(CallBackID, false, "Invalid json response from web server.");
                        } else {
                            String Payload = Json.toString();
                            DoCallBack(CallBackID, true, Payload);
                        }
                    } else {
                        DoCallBack(CallBackID, false, Error);
                    }
                }
            }.DownloadRemoteString(mContext, Data);

        } else if (Command.equalsIgnoreCase("StartANPR")) {
        } else if (Command.equalsIgnoreCase("StartCamera")) {

            // Held in static fields, so only one pending camera request is tracked at a time; a
            // second StartCamera before the first finishes overwrites the id.
            RapidCamera.CallBackID = CallBackID; // Tell the camera which callback id to use once it has finished.
            CameraActivity.CallBackID = CallBackID; // Tell the camera which callback id to use once it has finished.
            RapidCamera.DefaultCameraFileName = Data; // Data contains the filename Java should use by default.

            // Reset the photo collection
            RapidCamera.PhotoFileNames.clear();

            // Start the camera intent on the main thread
            Main.StartCamera();

        } else if (Command.equalsIgnoreCase("StartScanner2")) {

            BarcodeScanner.LastBarcode = "";
            // Stored statically so the scanner can report against this id once it returns through
            // request code 2.
            BarcodeScanner.CallBackID = CallBackID;

            Intent intent = new Intent(Main, BarcodeScanner.class);
            Main.startActivityForResult(intent, 2);



        } else if (Command.equalsIgnoreCase("StartScanner")) {
            Main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread, and the callback id is handed straight to the
                    // activity.
                    Main.StartScanner(CallBackID);
                }
            });
        } else if (Command.equalsIgnoreCase("UploadFile")) {

            // Data contains the URL to upload to
            // Flags contains the filename location
            String FilePath = Paths.Root(mContext) + Flags;

            // Check if uploading an attachment
            if (FilePath.contains("/attachments")) {
                
                // Drops the 12 characters of "/attachments"; for example, "/attachments/5/a.jpg"
                // becomes "/5/a.jpg", which is appended to the attachments folder. This assumes
                // Flags begins with that prefix; a shorter Flags throws before any callback is
                // sent.
                String SubPath = Flags.substring(12);
                FilePath = Paths.Attachments(mContext) + SubPath;

            }


            new WebConnect() {
                @Override
                protected void onPostExecute(String Error) {

                    if (Error == null) {
                        DoCallBack(CallBackID, true, "");
                    } else {
                        DoCallBack(CallBackID, false, Error);
                    }
                }
            }.UploadFile(mContext, Data, new File(FilePath));

        } else if (Command.equalsIgnoreCase("DeleteFile")) {

            // Data contains the relative path of the file to delete

            String FilePath = Paths.Root(mContext) + Data;

            // Check if deleting an attachment
            if (FilePath.contains("/attachments")) {
                // Delete local file (override)
                String SubPath = Data.substring(13);
                // Here 13 characters are removed, which include the trailing slash; for example,
                // "/attachments/5/a.jpg" becomes "5/a.jpg", resolved under the app's external
                // files folder.
                FilePath = (new File(mContext.getExternalFilesDir(null), "attachments/" + SubPath)).getAbsolutePath();

            }


            try {
                File PhysicalFile = new File(FilePath);

                if (PhysicalFile.exists()) {

                    // The boolean returned by delete becomes the success flag, with an empty
                    // payload either way.
                    DoCallBack(CallBackID, PhysicalFile.delete(), "");

                } else {
                    DoCallBack(CallBackID, false, "File Not Found");
                }
            } catch (Exception e) {
                DoCallBack(CallBackID, false, e.getLocalizedMessage());
            }

        } else if (Command.equalsIgnoreCase("GetConfig")) {

            String Config = MainActivity.GetConfig(mContext);
            DoCallBack(CallBackID, true, Config);

        } else if (Command.equalsIgnoreCase("SetConfig")) {
            // Data contains the value to store

            MainActivity.SetConfig(mContext, Data);
            DoCallBack(CallBackID, true, "");

        } else if (Command.equalsIgnoreCase("alert")) {

            Main.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Flags is the title and Data is the message. Only the positive button sends
                    // the callback, so dismissing the dialog any other way sends none.
                    new AlertDialog.Builder(mContext)
                            .setTitle(Flags)
                            .setMessage(Data)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    DoCallBack(CallBackID, true, "");
                                }
                            })

                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();


                }
            });


        } else if (Command.equalsIgnoreCase("ExecuteReader")) {

            // Runs the query in Data off the UI thread at normal priority. DoCallBack posts to the
            // UI thread itself, so it can be called from doInBackground.
            new PriorityAsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... param) {


                    JSONObject r = new JSONObject();
                    try {
                        r = Database.ExecuteReader(mContext, Data);
                    } catch (Exception e1) {
                        DoCallBack(CallBackID, false, e1.getLocalizedMessage());
                        return null;
                    }
                    // The reader's JSON result is sent to the page as a string.
                    DoCallBack(CallBackID, true, r.toString());

                    return null;
                }

                @Override
                protected int getPriority() {
                    return Thread.NORM_PRIORITY;
                }

            }.execute();


        } else if (Command.equalsIgnoreCase("SaveAttachment")) {


            // Flags = the filename of the attachment to save to

            String FilePath = Paths.Root(mContext) + Flags;

            // Check if saving an attachment
            if (FilePath.contains("/attachments")) {
                // Removes "/attachments/" (13 characters) and resolves the rest under the
                // attachments folder, as DeleteFile does.
                String SubPath = Flags.substring(13);
                FilePath = (new File(Paths.Attachments(mContext), SubPath)).getAbsolutePath();


            }

            // Data contains the base64 string of the file we are saving
            // Convert the base64 string to image and save to file
            String StrImage= Data;

            // The page sends "<" as the token "&special0!", so the token is turned back first.
            // Then the PNG data-URL prefix is removed, leaving bare base64; for example,
            // "data:image/png;base64,AAAA" becomes "AAAA".
            StrImage= StrImage.replaceAll(Pattern.quote("&special0!"),"<");
            StrImage= StrImage.replaceAll(Pattern.quote("data:image/png;base64,"),"");

            // Malformed base64 makes decode throw IllegalArgumentException, which the IOException
            // handler below does not catch.
            byte[] DecodedString = Base64.decode(StrImage, Base64.DEFAULT);

            BufferedOutputStream bos = null;
            try {
                // No parent folders are created here, so a missing folder surfaces as
                // FileNotFoundException and a false callback.
                bos = new BufferedOutputStream(new FileOutputStream(FilePath));
                bos.write(DecodedString);
                bos.flush();
                bos.close();

                DoCallBack(CallBackID, true, "");

            } catch (IOException e) {
                e.printStackTrace();
                DoCallBack(CallBackID, false, e.getLocalizedMessage());
            }


        } else if (Command.equalsIgnoreCase("CreateTransaction")) {

            // Data contains the transaction JSON text
            // Flags contains the filename of the transaction
            // Create the file

            File file = new File(Paths.Root(mContext) + Flags);
            // Parent folders are created first so that FileWriter can open the file; the boolean
            // returned by mkdirs is not checked.
            new File(file.getParent()).mkdirs();

            // Restores "<" from the token the page uses, as SaveAttachment does.
            String NewTransaction = Data.replaceAll(Pattern.quote("&special0!"), "<");
            BufferedWriter output = null;
            try {
                // Replaces any existing file of the same name and writes in the platform's default
                // charset.
                output = new BufferedWriter(new FileWriter(file));
                output.write(NewTransaction);
                output.close();

                DoCallBack(CallBackID, true, "");

            } catch (IOException e) {
                e.printStackTrace();

                DoCallBack(CallBackID, false, e.getLocalizedMessage());
            }


        } else if (Command.equalsIgnoreCase("UpdateDate")) {
            // First open date and time settings on the android device
            JSONObject Result = new JSONObject();

            Intent startTimeChangeIntent = new Intent();
            // Opens the settings component by its explicit class name. The callback that follows
            // fires immediately with an empty object, before the user changes anything.
            startTimeChangeIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.DateTimeSettingsSetupWizard"));
            mContext.startActivity(startTimeChangeIntent);

            DoCallBack(CallBackID, true, Result.toString());


        } else if (Command.equalsIgnoreCase("SetDate")) {
            JSONObject Result = new JSONObject();


            // Work out how many minutes the given time differs from the device time
            Date newTime = null;
            // Parsed in the device's default time zone. The device clock is never changed; only
            // the gap to it is reported.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                newTime = formatter.parse(Data);

                long Difference = 0L;
                // The gap is taken as an absolute value, so the page learns its size but not its
                // direction; equal times give 0. For example, a time 90 seconds ahead gives 90000
                // ms, which divides by 1000 and 60 and truncates to 1 minute.
                if (newTime.getTime() < new Date().getTime()){
                    Difference = ((new Date().getTime() - newTime.getTime()) / 1000L / 60L);
                } else if (newTime.getTime() > new Date().getTime()) {
                    Difference = ((newTime.getTime() - new Date().getTime()) / 1000L / 60L);
                }

                try {
                    // Result holds a single "minutes" entry.
                    Result.put("minutes", Difference);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (ParseException e) {
                e.printStackTrace();
                // An unparsable Data sends a false callback and returns early, so the success
                // callback below is skipped.
                DoCallBack(CallBackID, false, e.getLocalizedMessage());
                return;
            }

            DoCallBack(CallBackID, true, Result.toString());


        } else if (Command.equalsIgnoreCase("ListFiles")) {

            // Data contains the path to list. eg. /attachments/5/
            // Root to this path
            String DirPath = Paths.Root(mContext) + Data;

            // If attachments then root to external storage
            if (DirPath.contains("/attachments")) {
                // Removing 12 characters keeps the leading slash; for example, "/attachments/5/"
                // becomes the attachments folder plus "/5/".
                DirPath = Paths.Attachments(mContext) + Data.substring(12);

            }


            try {
                // listFiles returns null for a missing path or one that is not a folder; that case
                // yields an empty Items array and still reports success. Entries appear in the
                // order the file system returns them.
                File[] files = (new File(DirPath)).listFiles();

                JSONObject Result = new JSONObject();
                JSONArray Items = new JSONArray();

                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        Items.put(files[i].getName());
                    }
                }
                Result.put("Items", Items);

                DoCallBack(CallBackID, true, Result.toString());

            } catch (Exception e) {
                e.printStackTrace();
                DoCallBack(CallBackID, false, e.getLocalizedMessage());
            }


        } else if (Command.equalsIgnoreCase("GetFileURL")) {

            // Data contains the relative path of the file
            // Root to this path
            String FilePath = Paths.Root(mContext) + Data;

            try {
                // Builds a file: URL whether or not the file exists.
                DoCallBack(CallBackID, true, (new File(FilePath)).toURI().toURL().toString());
            } catch (Exception e) {
                e.printStackTrace();
                DoCallBack(CallBackID, false, e.getLocalizedMessage());
            }


        } else if (Command.equalsIgnoreCase("GetDeviceInfo")) {

            JSONObject Result = new JSONObject();

            String IP = Formatter.formatIpAddress(((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress());

            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                String VersionName = pInfo.versionName;
                int VersionCode = pInfo.versionCode;

                Result.put("DeviceIP", IP);
                Result.put("VersionName", VersionName);
                Result.put("VersionCode", VersionCode);
                Result.put("DeviceName", "");
                // Empty when the serial lookup fails.
                Result.put("SerialNumber", GetDeviceSerialNo());
                // Counts entries in the transactions and attachments folders, as described below.
                Result.put("PendingFiles", GetPendingFileCount() );


                DoCallBack(CallBackID, true, Result.toString());

            } catch (PackageManager.NameNotFoundException e) {
                DoCallBack(CallBackID, false, e.getLocalizedMessage());
            } catch (JSONException e) {
                DoCallBack(CallBackID, false, e.getLocalizedMessage());
            }


        } else {

            // Command not available on this version of the device app
            DoCallBack(CallBackID, false, "The requested command '"+ Command + "' is not available on this device. You may need to install a newer version of Park-IT android.");

        }
    }

    /**
     * Counts the entries, both files and subfolders, directly inside Root/transactions and the
     * attachments folder, without recursion; a missing folder counts as 0. For example, 3
     * transaction files and 2 attachment folders give 5.
     */
    private int GetPendingFileCount() {

        String DirPath = Paths.Root(mContext) + "/transactions/";

        File[] files = (new File(DirPath)).listFiles();

        JSONObject Result = new JSONObject();
        JSONArray Items = new JSONArray();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                Items.put(files[i].getName());
            }
        }

        DirPath = Paths.Attachments(mContext);

        files = (new File(DirPath)).listFiles();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                Items.put(files[i].getName());
            }
        }


        return Items.length();


    }

    /**
     * Calls the hidden SystemProperties.get through reflection, so the app does not depend on that
     * class at compile time. Any failure, such as a missing class or method or a denied call,
     * returns an empty string.
     */
    private String GetDeviceSerialNo() {

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // get is static, so the class object passed as the receiver is ignored.
            return (String) get.invoke(c, "ro.serialno");
        } catch (Exception ignored) {
            return "";
        }

    }

    /**
     * Can be called from any thread, since the script evaluation is posted to the UI thread.
     */
    public void DoCallBack(final String CallBackID, final boolean Result, final String Data) {
        Main.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // quote turns the id and payload into escaped JavaScript string literals,
                    // while Result is wrapped in single quotes, so the page receives the string
                    // 'true' or 'false'. For example, id "7", true and "" give
                    // WebEngine.CallBackCompleted("7",'true',"");.
                    String JavaCallBackString =  "WebEngine.CallBackCompleted(" + JSONObject.quote(CallBackID) + ",'" + Result + "'," + JSONObject.quote(Data) + ");";

                    // evaluateJavascript has to run on the UI thread; the null callback discards
                    // the script's return value.
                    Main.webView.evaluateJavascript(JavaCallBackString, null);

                } catch (Exception e) {
                    // A failure here is only printed, and the page is never told that the callback
                    // failed.
                    e.printStackTrace();
                }
            }
        });


    }

}
