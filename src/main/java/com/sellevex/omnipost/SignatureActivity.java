package com.sellevex.omnipost;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Captures a drawn signature, stamps the date and the signer's name on it, and writes a JPEG
 * followed by the signature bytes to a file under getFilesDir(); the path is kept in SigFile and
 * SignatureFileName.
 */
public class SignatureActivity extends ActionBarActivity {

    public static File SigFile;
    public static String SignatureFileName;
    public static String SignaturePerson = "Unknown";

    CaptureSignatureView mSig;
    LinearLayout mContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Save replaces the file that this screen saved last, and no earlier screen's file.
        SigFile = null;

        setContentView(R.layout.activity_signature);

        mContent = (LinearLayout) findViewById(R.id.linearLayout);
        mSig = new CaptureSignatureView(this, null, null);
        mContent.addView(mSig, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Bundle bundle = getIntent().getExtras();
        // Callers must start this with extras; without any, getExtras() returns null.
        String SignatureText = bundle.getString("TEXT");

        ((TextView)findViewById(R.id.SignatureText)).setText(SignatureText);

        Button clearButton = (Button) findViewById(R.id.ClearSignButton);
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mSig.ClearCanvas();
                }
            });
        }

        Button saveButton = (Button) findViewById(R.id.ConfirmSignButton);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!mSig.getHasDrawing()) {
                        Toast.makeText(SignatureActivity.this, "Please draw your signature in the blue box using your index finger.", 5).show();
                    } else {
                        // The dialog does not block, so this second Save runs before a name is
                        // entered; SaveName later reads whichever file the last Save named.
                        CollectSignaturePersonName();
                        Save();
                    }
                }
            });
        }

    }

    void CollectSignaturePersonName() {

        // Writes the unnamed image first so SaveName has a file to decode and draw onto.
        Save();

        // open up a text box for user to enter their name
        final EditText input = new EditText(this);

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Signature"); // title
        ad.setMessage("Enter your name in the box provided:"); // message
        ad.setView(input); // set view widget

        ad.setPositiveButton("Continue", new DialogInterface.OnClickListener() { // button option
            public void onClick(DialogInterface dialog, int which) {
                Editable result = input.getText();
                // An empty name reopens the dialog, which also calls Save again and may point
                // SigFile at a new timestamped file.
                if (result.length() == 0) {
                    CollectSignaturePersonName(); // recurse
                    return;
                }
                // return the name
                SignaturePerson = result.toString();

                // merge the signature and name on the image
                SaveName();

                Bundle bundle = new Bundle();
                Intent mIntent = new Intent();
                mIntent.putExtras(bundle);
                setResult(SignatureActivity.RESULT_OK, mIntent);
                finish();
            }
        });
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() { // capture close event of this dialog
            public void onCancel(DialogInterface dialog) {
                // Cancelling also reopens the dialog, so it can only be left with a non-empty
                // name.
                CollectSignaturePersonName(); // recurse
            }
        });

        // open a soft keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        input.requestFocus();

        AlertDialog alert = ad.show();
        alert.setCanceledOnTouchOutside(false); // user cannot tap outside of the input box
    }

    void Save() {
        // Saves in the same second reuse the name and overwrite. A save in a later second gets a
        // new name, so the unnamed file saved before it is removed.
        if (SigFile != null) SigFile.delete();
        SignatureFileName = NewFileName()+"signature.sig.jpg";
        SigFile = new File(getFilesDir(), "/" + SignatureFileName);

        try {
            // mContent must already be laid out; a zero width or height makes createBitmap throw,
            // which is not caught here.
            Bitmap bitmap = getBitmapFromView(mContent);


            // draw date/time on image
            Canvas canvas = new Canvas(bitmap);
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String formattedDate = df.format(c.getTime());

            Paint newPaint = new Paint();
            newPaint.setColor(Color.GRAY);
            newPaint.setStrokeWidth(48); // set stroke width
            newPaint.setTextSize(48); // set text size
            newPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            float altW = newPaint.measureText(formattedDate) + 50;
            // Right-aligned with a 50 px margin: width 1000 and text width 300 gives x = 1000 -
            // 350 = 650; baseline 50 px above the bottom.
            canvas.drawText(formattedDate, canvas.getWidth() - altW, canvas.getHeight() - 50, newPaint);

            FileOutputStream ostream = new FileOutputStream(SigFile); // save the image
            // The JPEG data is written first and the signature bytes follow it, the same layout
            // SaveName writes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, ostream);



            // append the signature data to this file
            ostream.write(mSig.getBytes());
            ostream.flush();
            ostream.close();

        }
        catch (FileNotFoundException e) {e.printStackTrace();}
        catch (IOException e) {e.printStackTrace();}
    }

    void SaveName() {

        try
        {
            // new stream to image
            Bitmap bitmap = BitmapFactory.decodeFile(getFilesDir()+"/" + SignatureFileName);
            // If the file cannot be decoded the name is not drawn, the file stays as Save left it,
            // and the activity still finishes.
            if (bitmap != null) {
                // Decoded bitmaps are immutable and a Canvas needs a mutable one, hence the copy.
                Bitmap DrawOnBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

                // draw name on image
                Canvas canvas = new Canvas(DrawOnBitmap);

                Paint newPaint = new Paint();
                newPaint.setColor(Color.GRAY);
                newPaint.setStrokeWidth(48); // set stroke width
                newPaint.setTextSize(48); // set text size
                newPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                float altW = newPaint.measureText("Signed:" + SignaturePerson) + 50;
                // The name line sits 100 px above the bottom, 50 px above the date line drawn in
                // Save.
                float altH = canvas.getHeight() - 100;
                float altX = canvas.getWidth() - altW;
                canvas.drawText("Signed: "+SignaturePerson, altX, altH, newPaint);

                // Opened without append, so the whole file is replaced and the signature bytes are
                // written again.
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(SigFile)); // overwrite the image
                DrawOnBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);

                // append the signature data to this file
                bos.write(mSig.getBytes());
                bos.flush();
                bos.close();
            }
        }
        catch (FileNotFoundException e) {e.printStackTrace();}
        catch (IOException e) {e.printStackTrace();}
        catch (Exception e) { e.getMessage(); }

    }

    /**
     * Draws the view's background (or white) and then the view itself into a new bitmap of the
     * view's size.
     */
    public Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    String NewFileName() { // timestamp prefix for unique file names
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentDateandTime = sdf.format(new Date());

        return currentDateandTime + "_";
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.signature, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
