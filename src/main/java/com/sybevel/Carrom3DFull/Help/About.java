/*
 * Shows a centred screen with the app name and, under it, Settings.versionName, as that static
 * stands when the screen opens.
 */
package com.sybevel.Carrom3DFull.Help;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.sybevel.Carrom3DFull.R;
import com.sybevel.Carrom3DFull.Settings.Settings;

public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(20.0f);
		tv.setText(getString(R.string.app_name) + "\n\n版本 " + Settings.versionName);
		setContentView(tv);
	}
}
