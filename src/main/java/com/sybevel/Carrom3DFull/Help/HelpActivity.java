/*
 * Lists the help topics. A tap passes the row's position as the extra "helpidx" to
 * WebViewActivity, which shows the page at that index of its PAGES array. The order of TOPICS must
 * therefore match PAGES.
 */
package com.sybevel.Carrom3DFull.Help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The help topics; each opens its page in WebViewActivity.
 */
public class HelpActivity extends Activity implements AdapterView.OnItemClickListener {
	static final String[] TOPICS = { "游戏简介", "美式9球规则", "美式10球规则", "美式6球规则", "英式8球规则", "设置说明", "操作控制" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, TOPICS));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// Position 0 is the introduction; positions 1–4 are the rule pages.
		intent.putExtra("helpidx", position);
		intent.setClassName("com.sybevel.Carrom3DFull", "com.sybevel.Carrom3DFull.Help.WebViewActivity");
		startActivity(intent);
	}
}
