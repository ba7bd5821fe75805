/*
 * Rewrites a captured JPEG in place. It decodes the file into a mutable bitmap and turns the
 * pixels upright according to the EXIF orientation value passed in. It then draws the current date
 * and time in red near the top-left corner and re-encodes the result as JPEG over the same path.
 * Failures are printed and shown as a short toast through the given context, and the final bitmap
 * is recycled before returning.
 */
package com.sellevex.omnipost;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RapidBitmap
{
    /**
     * JPEG quality on the 0–100 scale used by Bitmap.compress when the file is rewritten.
     */
    private int CompressionLevel = 90;

    //get a current timestamp as a string for drawing on the captured image
    private String GetTimeStamp()
    {
        Calendar c = Calendar.getInstance();
        // Two-digit day and month, four-digit year, then 24-hour hours and minutes, in the
        // device's default locale and time zone.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm")
                .format(c.getTime());
    }

    // orientation is the EXIF orientation value; rotationInDegrees is not used here
    public void CompressFile(Context context, File photo, int rotationInDegrees,int orientation)
    {
        Bitmap bitmap = null;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The Canvas below draws directly into this bitmap when no rotation replaces it, which
            // needs a mutable bitmap.
            options.inMutable = true;
            bitmap = BitmapFactory.decodeFile(photo.toString(), options);


            try
            {

                // These EXIF orientations mean the stored pixels must be turned 90, 180 and 270
                // degrees clockwise to stand upright. Any other value leaves the bitmap as
                // decoded.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    // A 90 or 270 degree matrix swaps width and height in the new bitmap, so a
                    // 2592x1944 photo becomes 1944x2592; filter true smooths the resampling.
                    bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                else if(orientation==ExifInterface.ORIENTATION_ROTATE_180)
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(180);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                else if(orientation==ExifInterface.ORIENTATION_ROTATE_270)
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(270);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

            }catch (Exception ex)
            {
                // A failed rotation is only logged; the unrotated bitmap still gets the timestamp
                // and is saved.
                ex.printStackTrace();
            }


            Canvas cs = new Canvas(bitmap);
            Paint tPaint = new Paint();
            tPaint.setColor(Color.RED);
            tPaint.setStrokeWidth(48);
            tPaint.setTextSize(48);
            tPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            String timeStamp = GetTimeStamp();
            // The baseline sits at x=50, y=100 pixels in the already-rotated bitmap, so the
            // 48-pixel text lands near the top-left of the upright image.
            cs.drawText(timeStamp, 50, 100, tPaint);


            if (bitmap != null) {
                // Opening the same path truncates the original, so the re-encoded pixels replace
                // it; Bitmap.compress writes no EXIF tags, which is why the rotation is baked into
                // the pixels.
                FileOutputStream out = new FileOutputStream(photo.toString());
                bitmap.compress(Bitmap.CompressFormat.JPEG, CompressionLevel, out);
                out.close();
            }
        }
        catch (FileNotFoundException e)
        {

            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();

        } catch (IOException e) {

            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();

        }
        catch (Exception e)
        {

            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // Frees the pixels of whichever bitmap the variable last held, which is the rotated copy
        // when one was made.
        if(bitmap!=null) {bitmap.recycle();}
    }

    private Bitmap BurnToImage(Bitmap bitmap)
    {
        return  null;
    }
}
