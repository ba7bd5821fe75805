package com.sellevex.omnipost;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base screen of the web shell. It pins the app to the screen when it starts; MainActivity.Unlock
 * releases the pin.
 */
public class KioskActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startLockTask();
    }
}
