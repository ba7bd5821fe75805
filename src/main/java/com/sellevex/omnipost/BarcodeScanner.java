/*
 * Full-screen activity that decodes a single barcode from the camera view and returns it to the
 * caller through the static LastBarcode, with RESULT_OK. The close button and the back key both
 * finish with RESULT_CANCELED and leave LastBarcode unchanged. The torch choice lives in the
 * static isTorchOn, so the next launch shows the same button icon.
 */
package com.sellevex.omnipost;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import android.support.v7.app.AppCompatActivity;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class BarcodeScanner extends AppCompatActivity {

    /**
     * Null until the first onCreate sets it to false; it is static, so it keeps its value between
     * launches.
     */
    public static Boolean isTorchOn;
    /**
     * The caller reads this after RESULT_OK; it is static, so it survives this activity finishing.
     */
    public static String LastBarcode = "";
    public static String CallBackID = "";
    public static final String sScanditSdkAppKey = "";
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and requestWindowFeature must be set before setContentView, or Android
        // rejects the feature request.
        super.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        // decodeSingle calls back once, for the first barcode it decodes, and then stops decoding,
        // so each launch yields at most one result.
        barcodeView.decodeSingle(new BarcodeCallback() {
            public void barcodeResult(BarcodeResult result) {
                didScanBarcode(result.getText(), result.getBarcodeFormat().toString());
            }

            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });

        Button ClosePopup = (Button) findViewById(R.id.closescan_button);
        final Button Torch = (Button) findViewById(R.id.torchscan_button);
        if (ClosePopup != null) {
            ClosePopup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The same result the back button gives.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        if (isTorchOn == null) {
            isTorchOn = false;
        }
        // Sets the button icon from the remembered state; a layout without the torch button skips
        // it.
        if (Torch != null && isTorchOn) {
            Torch.setBackgroundResource(R.drawable.light_on);
        } else if (Torch != null) {
            Torch.setBackgroundResource(R.drawable.light_off);
        }
        if (Torch != null) {
            Torch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Flips the flag, the icon and the camera torch together so that they stay in
                    // step.
                    if (!isTorchOn) {
                        isTorchOn = true;
                        Torch.setBackgroundResource(R.drawable.light_on);
                        barcodeView.setTorchOn();
                    } else {
                        isTorchOn = false;
                        Torch.setBackgroundResource(R.drawable.light_off);
                        barcodeView.setTorchOff();
                    }

                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while the activity is hidden; onResume restarts it.
        barcodeView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    public void didScanBarcode(String barcode, String symbology) {
        // Keep only printable characters
        String Barcode = "";
        for (int i = 0; i < barcode.length(); i++) {
            if (barcode.charAt(i) > 0x1E) {
                Barcode += barcode.charAt(i);
            }
        }
        // The result is set before finish, so the caller sees RESULT_OK along with the new
        // LastBarcode.
        setResult(RESULT_OK);
        LastBarcode = Barcode;
        finish();

    }

    /**
     * Stores the typed entry as it is, with no character filtering.
     */
    public void didManualSearch(String entry) {
        setResult(RESULT_OK);
        LastBarcode = entry;
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

}
