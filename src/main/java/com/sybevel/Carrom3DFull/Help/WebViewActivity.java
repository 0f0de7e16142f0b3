package com.sybevel.Carrom3DFull.Help;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page of the topic in the extra "helpidx" (6 is the controls page).
 */
public class WebViewActivity extends Activity {
	static final String[] PAGES = { "help_intro", "rules_9ball", "rules_10ball", "rules_6ball", "rules_uk8ball",
			"help_settings", "help_controls" };

	protected int PageIndex() {
		return getIntent().getIntExtra("helpidx", 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView wv = new WebView(this);
		Helpers.DisableWebViewHardwareAccel(wv);
		int idx = PageIndex();
		wv.loadUrl(Helpers.PageUrl(PAGES[idx >= 0 && idx < PAGES.length ? idx : 0]));
		setContentView(wv);
	}
}
