/*
 * Shows an HTML page from res/raw in a scroll view. Accept and decline buttons appear only when
 * AsksToAccept is true. Subclasses set prefsFile, prefKey and page in their constructor and can
 * override AsksToAccept to reuse the same screen.
 */
package com.sybevel.Carrom3DFull.Help;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sybevel.Carrom3DFull.R;

import java.util.Scanner;

/**
 * The licence agreement. With the extra EulaButton it asks to accept it: accepting stores
 * EulaAccepted2 and returns RESULT_OK, anything else RESULT_CANCELED.
 */
public class Eula extends Activity implements View.OnClickListener {
	protected String prefsFile = "Carrom3DPreferences", prefKey = "EulaAccepted2";
	protected int page = R.raw.eula;
	private Button btnAccept;

	protected boolean AsksToAccept() {
		return getIntent().getBooleanExtra("com.sybevel.Carrom3DFull.EulaButton", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result starts as cancelled, so the back key and the decline button both report
		// RESULT_CANCELED. Only the accept button changes it.
		setResult(RESULT_CANCELED);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(this);
		TextView text = new TextView(this);
		text.setPadding(16, 16, 16, 16);
		try (Scanner in = new Scanner(getResources().openRawResource(page), "UTF-8")) {
			text.setText(Html.fromHtml(in.useDelimiter("\\A").next(), Html.FROM_HTML_MODE_COMPACT));
		}
		scroll.addView(text);
		// A height of 0 with weight 1 lets the scroll view take the space the buttons leave. This
		// keeps the buttons on screen even when the text is long.
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		if (AsksToAccept()) {
			LinearLayout buttons = new LinearLayout(this);
			btnAccept = new Button(this);
			btnAccept.setText("接受");
			btnAccept.setOnClickListener(this);
			Button btnDecline = new Button(this);
			btnDecline.setText("拒绝");
			btnDecline.setOnClickListener(this);
			buttons.addView(btnAccept);
			buttons.addView(btnDecline);
			root.addView(buttons);
		}
		setContentView(root);
	}

	public void onClick(View v) {
		// btnAccept stays null when no buttons were built. Any other view that reaches here, such
		// as the decline button, only finishes.
		if (v == btnAccept) {
			// commit writes the flag before finish, so the caller can read it as soon as it gets
			// RESULT_OK.
			getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit().putBoolean(prefKey, true).commit();
			setResult(RESULT_OK);
		}
		finish();
	}
}
