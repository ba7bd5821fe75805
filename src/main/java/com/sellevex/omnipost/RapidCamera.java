/*
 * Runs a full-screen camera preview that lets the user take photos one after another until the
 * done button is pressed. surfaceChanged opens the camera, sets flash, orientation and picture
 * size, and starts the preview. The capture button or key code 1015 calls TakePhoto, which focuses
 * and then calls takePicture. onPictureTaken saves the JPEG under a free name, hands it to
 * RapidBitmap.CompressFile, appends the name to the static PhotoFileNames and re-enables the
 * button. The camera is released in onPause, onStop and by the done button, and is reopened when
 * the surface changes again.
 */
package com.sellevex.omnipost;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Camera Activity
 * <p>
 * This class handles the logic required for capturing images using the {@link android.hardware.Camera} class.
 * Each photo is stamped with the time and saved to the attachments directory.
 * </p>
 */
public class RapidCamera extends AppCompatActivity implements Camera.PictureCallback, SurfaceHolder.Callback {

    private static final String KEY_IS_CAPTURING = "is_capturing";
    private static final String KEY_TOGGLE_LIGHT = "KEY_TOGGLE_LIGHT_RC";

    public static final int REQUEST_CODE = 49356;

    /**
     * The camera preview class
     */
    private SurfaceView mCameraPreview;

    /**
     * A reference to the opened {@link android.hardware.Camera}.
     */
    private Camera mCamera;

    /**
     * the names of the photos taken
     */
    public static ArrayList<String> PhotoFileNames = new ArrayList<String>();

    public static String CallBackID = "";


    /**
     * the capture button
     */
    private Button mCaptureImageButton;

    /**
     * Default photo file name and attachments directory
     */
    public static String DefaultCameraFileName = "";
    public static String AttachmentsDirectory = "";

    /**
     * Whether the flash fires when taking a photo
     */
    public static Boolean FlashEnabled = false;

    public static final String EXTRA_CAMERA_DATA = "camera_data";

    /**
     * Counts photos saved by this activity instance only, unlike the static PhotoFileNames list,
     * which keeps growing across instances; it decides the result code on done.
     */
    int PhotoCount = 0;
    /**
     * Created in onResume and released in onPause; played after each saved photo.
     */
    MediaActionSound sound;
    RapidBitmap rapidBitmap = new RapidBitmap();

    private void TakePhoto_old() {
        if (!mCaptureImageButton.isEnabled()) {
            return;
        }
        boolean useAutoFocus = false;
        mCaptureImageButton.setEnabled(false);

        //Hide the button while the photo is being taken.
        mCaptureImageButton.setVisibility(View.GONE);


        if (useAutoFocus) {
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    try {
                        mCamera.takePicture(null, null, RapidCamera.this);

                    } catch (Exception e) {
                        //Unable to start capture, handle a controlled failure.
                        mCaptureImageButton.setVisibility(View.VISIBLE);
                        mCaptureImageButton.setEnabled(true);
                    }
                }
            });
        } else {
            try {
                mCamera.takePicture(null, null, this);
            } catch (Exception e) {
                //Unable to start capture, handle a controlled failure.
                mCaptureImageButton.setVisibility(View.VISIBLE);
                mCaptureImageButton.setEnabled(true);
            }
        }
    }

    /**
     * The button's enabled flag doubles as a busy guard: it is cleared here and set back only in
     * onPictureTaken's UI runnable or on a failure path, so a second tap or key press during a
     * capture returns at once.
     */
    private void TakePhoto() {
        if (!mCaptureImageButton.isEnabled()) {
            return;
        }

        mCaptureImageButton.setEnabled(false);

        //Hide the button while the photo is being taken.
        mCaptureImageButton.setVisibility(View.GONE);

        // The focus result is ignored; the picture is taken whether or not focusing succeeded.
        final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                try {
                    mCamera.takePicture(null, null, RapidCamera.this);

                } catch (Exception e) {
                    //Unable to start capture, handle a controlled failure.
                    mCaptureImageButton.setVisibility(View.VISIBLE);
                    mCaptureImageButton.setEnabled(true);
                }
            }
        };

        try {

            Camera.Parameters parameters = mCamera.getParameters();
            String focusMode = parameters.getFocusMode();
            // In continuous-picture mode the camera is switched to single auto focus, when
            // supported, so autoFocus runs one focus pass before the shot; the switch stays on
            // this camera object, so later captures take the else branch until the camera is
            // reopened.
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                mCamera.cancelAutoFocus();
                List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    mCamera.setParameters(parameters);
                }

                // The autoFocus call is posted to run 100 ms later on this thread's looper instead
                // of straight after setParameters.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The camera may have been released by a pause or the done button meanwhile.
                        if (mCamera != null) mCamera.autoFocus(mAutoFocusCallback);
                    }
                }, 100);
            } else {
                mCamera.autoFocus(mAutoFocusCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            //Unable to start focusing, handle a controlled failure.
            mCaptureImageButton.setVisibility(View.VISIBLE);
            mCaptureImageButton.setEnabled(true);
        }
    }

    private View.OnClickListener mCaptureImageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TakePhoto();
        }
    };

    private View.OnClickListener mRecaptureImageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setupImageCapture();
        }
    };

    /**
     * Flash toggle button
     */
    Button torchButton;


    private View.OnClickListener mDoneButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Releasing before finish frees the camera immediately rather than waiting for
            // onPause.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            // RESULT_OK only when this instance saved at least one photo; the names themselves
            // stay in the static PhotoFileNames.
            setResult(PhotoCount > 0 ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_rapid_camera);
        mCameraPreview = (SurfaceView) findViewById(R.id.preview_view);
        final SurfaceHolder surfaceHolder = mCameraPreview.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mCaptureImageButton = (Button) findViewById(R.id.capture_image_button);
        mCaptureImageButton.setOnClickListener(mCaptureImageButtonClickListener);

        Button finishButton = (Button) findViewById(R.id.capture_finish_button);
        finishButton.setOnClickListener(mDoneButtonClickListener);

        //add a torch button and it's click listener
        torchButton = (Button) findViewById(R.id.capture_torch_button);
        torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is static, so the choice carries over to later instances in the same
                // process; SetFlashMode applies it now if a camera is open, otherwise
                // surfaceChanged applies it on opening.
                if (FlashEnabled) {
                    FlashEnabled = false;
                } else {
                    FlashEnabled = true;
                }
                SetFlashMode();
            }
        });
        // Labels the button from the static flag before any camera is open.
        if (FlashEnabled) {
            torchButton.setText("FLASH ON");

        } else {
            torchButton.setText("FLASH OFF");
        }
    }


    private void SetFlashMode() {
        // Without an open camera nothing is applied; surfaceChanged calls ApplyFlashMode when it
        // opens one.
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        ApplyFlashMode(params);
        mCamera.setParameters(params);
    }

    /**
     * Labels the torch button for FlashEnabled and sets the matching flash mode where the camera
     * supports it.
     */
    private void ApplyFlashMode(Camera.Parameters params) {
        if (FlashEnabled) {
            torchButton.setText("FLASH ON");
            // When the mode is not listed, or the list is null as on a camera without flash, the
            // flash mode is left as it was but the label still changes.
            if (findSettableValue(params.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_ON) != null) params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);

        } else {
            torchButton.setText("FLASH OFF");
            if (findSettableValue(params.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_OFF) != null) params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    /**
     * Returns the first desired value, in argument order, that the supported list contains, or
     * null if the list is null or nothing matches; for example supported [off, auto] with desired
     * "on" gives null.
     */
    private static String findSettableValue(Collection<String> supportedValues,
                                            String... desiredValues) {
        String result = null;
        if (supportedValues != null) {
            for (String desiredValue : desiredValues) {
                if (supportedValues.contains(desiredValue)) {
                    result = desiredValue;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause removed the surface callback and released the sound; both come back here.
        mCameraPreview.getHolder().addCallback(this);
        sound = new MediaActionSound();
    }

    @Override
    protected void onStop() {
        // Usually already null because onPause ran first; the check keeps the camera from being
        // released twice.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        // Without the callback, surface events during the pause cannot reopen the camera.
        mCameraPreview.getHolder().removeCallback(this);
        Surface surface = mCameraPreview.getHolder().getSurface();
        if (surface != null) {
            surface.release();
        }

        // onResume always runs before onPause, so the sound object exists here.
        sound.release();
        super.onPause();
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        File DefaultCameraFile = null;
        // The local copy shadows the static field, so the fallback name "Photo" is never written
        // back.
        String DefaultCameraFileName = RapidCamera.DefaultCameraFileName;
        if (DefaultCameraFileName == null) {
            DefaultCameraFileName = "";
        }
        if (DefaultCameraFileName.isEmpty()) {
            DefaultCameraFileName = "Photo";
        }
        // find the first file name that is not taken yet
        int i = 0;
        // Probes names until one is not on disk: i=0 gives "Photo.jpg", then "Photo1.jpg",
        // "Photo2.jpg"; if Photo.jpg and Photo1.jpg exist, the loop stops at Photo2.jpg.
        while (true) {
            if (DefaultCameraFile == null || DefaultCameraFile.exists()) {
                String TempFileName = DefaultCameraFileName;
                if (i != 0) {
                    TempFileName += i;
                }
                DefaultCameraFile = new File(Paths.Attachments(this), TempFileName + ".jpg");
                i++;
            } else {
                break;
            }
        }
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(DefaultCameraFile.toString());
            try {
                // The bytes are the complete JPEG from the camera's JPEG callback, written
                // unchanged before any rotation or stamping.
                outputStream.write(data, 0, data.length);
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            outputStream = null;
            // A failed write is logged and the photo is not recorded below. The EXIF read and
            // rewrite still run on that path.
            e.printStackTrace();
        }

        // Read the photo's orientation, then rotate it and burn in the timestamp
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(DefaultCameraFile.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        int orientation = 0;
        int rotationInDegrees = 0;
        if (exif != null) {
            // A missing tag falls back to 1, normal orientation, which leaves the photo unrotated.
            // setRotation in surfaceChanged lets the camera either record the turn in this tag or
            // rotate the pixels itself.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationInDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationInDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationInDegrees = 270;
                    break;
            }
        }

        // Perform a light compression to the file
        rapidBitmap.CompressFile(this, DefaultCameraFile, rotationInDegrees, orientation);
        // A non-null stream means the write succeeded; only then is the name recorded and this
        // instance's count raised.
        if (outputStream != null) {
            PhotoFileNames.add(DefaultCameraFile.getName());
            PhotoCount++;
        }

        //everything completed, so go back and allow to next capture
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                //display again
                mCaptureImageButton.setVisibility(View.VISIBLE);
                mCaptureImageButton.setEnabled(true);

                TextView messageText = (TextView) findViewById(R.id.cameraText);
                messageText.setText(PhotoFileNames.size() + " Photo(s) Taken");
                sound.play(MediaActionSound.SHUTTER_CLICK);
                //return to capturing again
                if (mCamera != null) {
                    // takePicture stops the preview, so it has to be restarted for the next shot;
                    // the camera may have been released in the meantime.
                    mCamera.startPreview();
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera is opened in surfaceChanged
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            // Return if preview surface does not exist
            return;
        }

        // Every surface change reopens the camera from scratch, so parameters set earlier, such as
        // the AUTO focus mode from TakePhoto, return to the camera's defaults.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        // Open up a instance of the camera
        if (mCamera == null) {
            try {
                // Camera.open() opens the first back-facing camera and returns null when there is
                // none; either failure ends at the null check below.
                mCamera = Camera.open();
            } catch (Exception ex) {
                Toast.makeText(this, "Unable to open camera.", Toast.LENGTH_LONG).show();
            }
        }

        if (mCamera == null) {
            return;
        }

        final Camera.Parameters parameters = mCamera.getParameters();

        TextView messageText = (TextView)findViewById(R.id.cameraText);
        messageText.setText(PhotoFileNames.size() + " Photo(s) Taken");

        ApplyFlashMode(parameters);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = window.getDefaultDisplay().getRotation();
        int degrees = 0;
        // The display rotation maps to camera degrees as 0→90, 90→0, 180→270 and 270→180; the same
        // value sets both the preview's display orientation and the rotation applied to captured
        // pictures.
        switch (rotation) {
            case Surface.ROTATION_0:
                parameters.set("orientation", "portrait");
                degrees = 90;
                break;
            case Surface.ROTATION_90:
                parameters.set("orientation", "landscape");
                break;
            case Surface.ROTATION_180:
                parameters.set("orientation", "portrait");
                degrees = 270;
                break;
            case Surface.ROTATION_270:
                parameters.set("orientation", "landscape");
                degrees = 180;
                break;
        }
        mCamera.setDisplayOrientation(degrees);
        parameters.setRotation(degrees);

        // Use 2048x1152 or 2592x1944, whichever the camera lists first
        for (Camera.Size s : parameters.getSupportedPictureSizes()) {
            if (s.width == 2048 && s.height == 1152) {
                parameters.setPictureSize(s.width, s.height);
                break;
            }
            if (s.width == 2592 && s.height == 1944) {
                parameters.setPictureSize(s.width, s.height);
                break;
            }
        }


        mCamera.setParameters(parameters);
        // Start up the camera preview
        try {

            mCamera.setPreviewDisplay(holder);

            // Start the preview.
            mCamera.startPreview();
        } catch (Exception ex) {
            Toast.makeText(this, "Unable to start camera preview.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        if (surface != null) {
            // release the surface
            surface.release();
        }
        // onResume adds the callback again, so the camera is reopened when the surface comes back.
        holder.removeCallback(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Setup the UI
     */
    private void setupImageCapture() {
        mCameraPreview.setVisibility(View.VISIBLE);
        mCaptureImageButton.setText("Take Picture");

        mCaptureImageButton.setOnClickListener(mCaptureImageButtonClickListener);

        SetFlashMode();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 1015 starts a capture exactly like the capture button; returning true consumes
        // the event.
        if (keyCode == 1015) {
            TakePhoto();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
