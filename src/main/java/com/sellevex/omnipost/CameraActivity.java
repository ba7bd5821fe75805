/*
 * Hands the photo request to a camera app at once and has it save the image in the attachments
 * folder under the static CameraFileName, which the caller sets before launch. LastCameraFile
 * reports the file name back. When the camera app returns, its result code is passed to the caller
 * and this activity finishes, so it never shows a screen of its own.
 */
package com.sellevex.omnipost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

public class CameraActivity extends Activity {

    public static String CallBackID = "";
    public static String LastCameraFile = "";
    public static String CameraFileName = "";
    private File camerafile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared first, so that a stale name from an earlier capture is not left behind while
        // StartCamera runs.
        LastCameraFile = "";
        StartCamera();
    }

    private void Alert(String strMessage, String strTitle) {
        // Builds a dialog whose Dismiss button only closes it.
        AlertDialog.Builder a_builder = new AlertDialog.Builder(CameraActivity.this);
        a_builder.setTitle(strTitle);
        a_builder.setMessage(strMessage);
        a_builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog alert1 = a_builder.create();
        alert1.show();
    }

    private void StartCamera() {
        camerafile = new File(Paths.Attachments(this),
                CameraFileName);
        // Removes any older file of the same name, so a leftover photo cannot pass for a new one
        // when the user cancels.
        if (camerafile.exists()) {
            camerafile.delete();
        }
        LastCameraFile = camerafile.getName();

        Uri fileUri = Uri.fromFile(camerafile);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the full-size image to this file rather than
        // return a thumbnail.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        try {
            // Request code 1 is the only request this activity makes, so onActivityResult has no
            // need to check it.
            startActivityForResult(cameraIntent, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
            // No camera app took the request, so the caller gets a cancelled result at once.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the camera app's result code on unchanged, so the caller sees RESULT_OK only if a
        // photo was taken.
        setResult(resultCode);
        finish();
    }
}
