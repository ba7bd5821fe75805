package com.sellevex.omnipost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

public class ScanIntentActivity extends KioskActivity {

    /*
    The following are the values defined in the DataWedge app for
    the intent action and intent extra strings.
    */
    private String activity_intent_filter_action = "com.dwexample.ACTION";
    private String datawedge_intent_key_data  = "com.symbol.datawedge.data_string";

    /*
    The BroadcastReceiver that listens for scanned data from
    DataWedge through the Intent broadcast mechanism.
    */
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //  Get the source of the data
            String source = intent.getAction();

            //  Check if the data has come from the correct action
            if (source.equals(activity_intent_filter_action)) {
                try {
                    displayScanResult(intent, "via Broadcast");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /*
        Register our Broadcast Receiver to receive intents (broadcast mechanism)
        from DataWedge at the scan of a barcode.
        */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        intentFilter.addAction(activity_intent_filter_action);

        // The broadcast comes from the DataWedge app, so the receiver has to be exported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(myBroadcastReceiver, intentFilter , RECEIVER_EXPORTED);
        } else {
            registerReceiver(myBroadcastReceiver, intentFilter);
        }

    }

    /*
    You should unregister the receiver when the view is no longer available
    */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myBroadcastReceiver);
    }

    /*
    This function reads the scanned data from the received intent and
    passes it on to BarcodeScanned.
    */
    private void displayScanResult(Intent initiatingIntent, String howDataReceived) {

        //  Store the intent extra value against the name
        //  defined in the DataWedge app (e.g. "com.symbol.datawedge.data_string")
        //  The value is set using an Intent Output action within the app profile.
        String decodedData = initiatingIntent.getStringExtra(datawedge_intent_key_data);
        BarcodeScanned(decodedData);
    }

    public void BarcodeScanned(String barcode) {
    }
}
