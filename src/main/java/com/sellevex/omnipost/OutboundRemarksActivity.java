package com.sellevex.omnipost;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Captures the remarks of a collection. CollectionsActivity reads them through LastRemarks after
 * this screen returns.
 */
public class OutboundRemarksActivity extends Activity {

    public static String LastRemarks = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbound_remarks);

        final EditText Remarks = (EditText) findViewById(R.id.OutboundRemarksTx);
        Button B = (Button) findViewById(R.id.OutboundFinishCmd);
        B.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LastRemarks = Remarks.getText().toString();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
