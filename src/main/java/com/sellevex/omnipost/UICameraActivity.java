/*
 * Displays the activity_uicamera layout when created and adds no other behaviour.
 */
package com.sellevex.omnipost;

import android.app.Activity;
import android.os.Bundle;

@SuppressWarnings("unused")
public class UICameraActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uicamera);
	}
}
