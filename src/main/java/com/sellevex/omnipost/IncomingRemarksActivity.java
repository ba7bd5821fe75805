/*
 * Lets the user enter remarks and a collect-only choice for an incoming consignment, and hands
 * them back through static fields rather than the result intent. Finish stores both and returns
 * RESULT_OK, which IncomingActivity takes as the signal to save.
 */
package com.sellevex.omnipost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class IncomingRemarksActivity extends Activity {

	/**
	 * Holds the text true or false, copied into the XML unchanged.
	 */
	public static String CollectOnly = "false";
	public static String LastRemarks = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incoming_remarks);

		// get the controls from the form
		final EditText Remarks = (EditText)findViewById(R.id.IncomingRemarksTx);

		Button B = (Button)findViewById(R.id.IncomingFinishCmd);
		B.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// capture remarks and collect only flag
				LastRemarks = Remarks.getText().toString();
				CheckBox C = (CheckBox)findViewById(R.id.CollectOnlyCheckCB);
				if (C.isChecked()) CollectOnly="true"; else CollectOnly="false";

				Bundle resultBundle = new Bundle();
				Intent result = new Intent();
				result.putExtras(resultBundle);
				setResult(RESULT_OK, result);
				finish();
			}
		});

	}
}
